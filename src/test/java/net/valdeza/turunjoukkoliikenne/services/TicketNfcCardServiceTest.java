/*
 * Drives TicketNfcCardService's APDU handler with hex commands while MainActivity shows the
 * logged-in user's tickets. Tickets are bought through AppSession.startPurchase and then marked
 * paid on BackendServer. MainActivity is brought up with window focus and as the top resumed
 * activity, and the test waits until its products list has the expected number of rows. A SELECT
 * by the app's AID is then answered with the bytes of the ticket's code plus "_0" and 9000, or
 * with 9000 alone when no ticket is shown. Other commands, and the case of the p4 ticket, get
 * 0000.
 */
package net.valdeza.turunjoukkoliikenne.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.helper.FormatUtils;
import backend.BackendServer;
import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import session.AppSession;
import session.MainLooper;
import session.TestLogin;
import shop.model.ApiResponse;

@RunWith(RobolectricTestRunner.class)
public class TicketNfcCardServiceTest {
    private final AppSession session = AppSession.getInstance();
    private TicketNfcCardService service;

    @Before
    public void setUp() throws Exception {
        // Every test starts logged in as the same user, before the service is created.
        TestLogin.logIn("anna@example.com", "secret1");
        service = Robolectric.setupService(TicketNfcCardService.class);
    }

    private String buy(String product) throws Exception {
        AtomicReference<ApiResponse> answer = new AtomicReference<>();
        // The callback stores every response but returns true only for the first, when the
        // previous value is still null.
        session.startPurchase(r -> answer.getAndSet(r) == null, session.getDefaultAccount(), new JSONArray().put(new JSONObject().put("id", product)));
        MainLooper.idleUntil(() -> answer.get() != null);
        // The purchase's query code is what the test pays on the backend, and it is what the
        // SELECT answer later carries.
        String code = answer.get().getJson().getString("queryCode");
        assertTrue(BackendServer.pay(code));
        return code;
    }

    private static void awaitTickets(MainActivity activity, int count) throws InterruptedException {
        MainLooper.idleForUntil(() -> {
            LinearLayout list = activity.findViewById(R.id.products_list);
            // The list can be null before the tickets fragment has inflated, so null counts as not
            // ready.
            return list != null && list.getChildCount() == count;
        });
    }

    /** What the phone's NFC stack hands on from a reader, as hex. */
    private String reply(String apdu) {
        // Hex in and hex out. The extras argument is passed as null.
        return FormatUtils.bytesToHex(service.processCommandApdu(FormatUtils.hexToBytes(apdu), null));
    }

    private String select() {
        String aid = service.getString(R.string.nfc_aid);
        // Builds an ISO 7816 SELECT by AID: header 00 A4 04 00, then the length in bytes, which is
        // hex characters / 2, as two hex digits, then the AID. A 14-character AID gives "07".
        return "00A40400" + String.format("%02X", aid.length() / 2) + aid;
    }

    @Test
    public void selectAnswersTheIdOfTheTicketMainActivityHandedOn() throws Exception {
        String code = buy("p1");
        AtomicReference<ApiResponse> answer = new AtomicReference<>();
        // Reloading puts the paid ticket into the session before MainActivity lists it.
        session.reload(r -> { answer.set(r); return true; }, null);
        MainLooper.idleUntil(() -> answer.get() != null);
        // Focus and top-resumed state are what MainActivity has when it hands its ticket on to the
        // service.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).topActivityResumed(true).get();
        awaitTickets(activity, 1);
        // The answer is the hex of the code plus "_0", followed by the status bytes 9000.
        assertEquals(FormatUtils.bytesToHex((code + "_0").getBytes()) + "9000", reply(select()));
    }

    @Test
    public void noTicketOtherCommandsAndOtherNfcModesAnswerAsTheCodeSays() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).topActivityResumed(true).get();
        awaitTickets(activity, 0);
        // With no ticket shown, SELECT gets only 9000.
        assertEquals("9000", reply(select()));
        // One extra trailing byte makes the SELECT unrecognised, and it gets 0000.
        assertEquals("0000", reply(select() + "00"));
        // A READ BINARY command gets 0000 as well.
        assertEquals("0000", reply("00B0000000"));

        buy("p4");
        // The broadcast tells MainActivity the purchase succeeded, so it reloads and lists the p4
        // ticket.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("WebShopFragment.ACTION_ON_PURCHASE_COMPLETED")
                .putExtra("PurchaseResultState", Activity.RESULT_OK));
        awaitTickets(activity, 1);
        // Even with the p4 ticket listed, SELECT gets 0000, unlike the p1 ticket in the test
        // above.
        assertEquals("0000", reply(select()));
    }
}
