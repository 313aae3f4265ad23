package session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import backend.BackendServer;
import callback.ApiResponseCallback;
import shop.model.ApiResponse;
import user.data.UserData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {
    private final AppSession session = AppSession.getInstance();
    private final AtomicReference<ApiResponse> answer = new AtomicReference<>();

    @Before
    public void startBackend() throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
    }

    /**
     * Serves as the body of every callback here: it keeps the answer and returns true.
     */
    private boolean take(ApiResponse response) {
        answer.set(response);
        return true;
    }

    private ApiResponse awaitAnswer() throws InterruptedException {
        MainLooper.idleUntil(() -> answer.get() != null);
        // Clears the answer as it takes it, so the next awaitAnswer waits for a new response
        // rather than returning this one.
        return answer.getAndSet(null);
    }

    @Test
    public void loginStartsTheSessionAndSavesTheLogin() throws Exception {
        session.login(this::take, "anna@example.com", "secret1", null);
        ApiResponse response = awaitAnswer();

        assertEquals(1, response.getStatus());
        assertFalse(session.getSessionKey().isEmpty());
        assertEquals("+358401234567", session.getConsumer().getSessionState().getPhone());
        assertEquals("CREDITCARD_VISA", session.getDefaultAccount().getAccountType());
        // saved encrypted; the next start's UserData decrypts it for the auto-login
        Context context = session.getContext();
        // The app's default preferences file, named after its package.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        assertFalse(prefs.getString("password", "").contains("secret1"));
        assertEquals("secret1", new UserData(prefs).getOtp());
    }

    @Test
    public void settingIsUpdatedAndReadBack() throws Exception {
        session.login(this::take, "anna@example.com", "secret1", null);
        awaitAnswer();

        session.getConsumer().updateSetting("consumer_str_language", "sv", this::take);
        assertEquals(1, awaitAnswer().getStatus());
        // The read is passed "force_skip_cache". The first assert below checks the settings in the
        // server's answer; the second checks the value the session's consumer now holds.
        session.consumerGet(new ApiResponseCallback() {
            @Override
            public boolean onSuccess(ApiResponse response) {
                return take(response);
            }

            @Override
            public boolean onError(ApiResponse response) {
                return take(response);
            }
        }, new HashMap<>(), "force_skip_cache", false);
        ApiResponse read = awaitAnswer();

        assertEquals("sv", read.getJson().getJSONObject("consumer").getJSONObject("settings").getString("consumer_str_language"));
        assertEquals("sv", session.getConsumer().getLanguage());
    }

    @Test
    public void pinIsCheckedAndFailuresCounted() {
        session.setPin("1234");
        UserData data = session.getUserData();

        assertEquals(0, data.checkPin("1234"));
        // Each wrong PIN raises the returned failure count by one; the right PIN returns 0.
        assertEquals(1, data.checkPin("0000"));
        assertEquals(2, data.checkPin("4321"));
        assertEquals(0, data.checkPin("1234"));
    }
}
