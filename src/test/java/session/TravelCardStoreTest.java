package session;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TravelCardStoreTest {
    private final TravelCardStore store = AppSession.getInstance().getTravelCardStore();

    @Before
    public void logIn() throws Exception {
        TestLogin.logIn("anna@example.com", "secret1");
    }

    private void await(java.util.function.Consumer<TravelCardStore.ResultCallback> request) throws InterruptedException {
        AtomicBoolean heard = new AtomicBoolean();
        // The callback only records that the store answered; whether the request succeeded is left
        // to the asserts.
        request.accept((done, error) -> heard.set(true));
        MainLooper.idleUntil(heard::get);
    }

    /** The list's "Use" on the second card: it becomes the first, the active one, here and on the server. */
    @Test
    public void usedCardBecomesTheActiveOne() throws Exception {
        await(cb -> store.saveCard(null, "Work", "123456789012345678", "REGIONCARD", cb));
        assertEquals("tc1", store.getCards().getJSONObject(0).getString("id"));

        await(cb -> store.useCard("Work", "123456789012345678", "REGIONCARD", cb));

        JSONArray server = BackendServer.travelCards("c1");
        assertEquals("123456789012345678", server.getJSONObject(0).getString("number"));
        assertEquals("tc1", server.getJSONObject(1).getString("id"));
        assertEquals("123456789012345678", store.getCards().getJSONObject(0).getString("number"));
        assertEquals(2, store.getCards().length());
    }
}
