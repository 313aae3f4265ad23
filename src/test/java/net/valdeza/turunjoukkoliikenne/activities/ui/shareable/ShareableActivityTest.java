/*
 * Covers ShareableActivity, which redeems a share code passed in the SHARECODE extra, against
 * BackendServer for a logged-in TestLogin user. The first test keeps MainActivity stopped behind
 * the share screen and registers a LocalBroadcastManager receiver for the purchase-completed
 * action. It submits the code and checks the success text and the backend's shared tickets. After
 * the screen closes, it restarts MainActivity and expects the new ticket on the tickets tab. The
 * other tests cover an unknown code and a user whose email is not yet verified, where the submit
 * button is disabled.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.shareable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.payiq.korsisaari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import session.MainLooper;
import session.TestLogin;

@RunWith(RobolectricTestRunner.class)
public class ShareableActivityTest {
    /**
     * Collects every purchase-completed broadcast the receiver gets, so a test can wait until at
     * least one arrives.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /** As MainActivity opens it for the share code of a deep link. */
    private ShareableActivity start(String shareCode) {
        Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("SHARECODE", shareCode);
        return Robolectric.buildActivity(ShareableActivity.class, intent).setup().get();
    }

    /** MainActivity, stopped behind the share code screen, then shows the shared ticket on its tickets tab. */
    @Test
    public void sharedTicketIsFetchedAndThePurchaseAnnounced() throws Exception {
        TestLogin.logIn("anna@example.com", "secret1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the products fragment exists, so MainActivity is fully set up before it is
        // stopped.
        MainLooper.idleForUntil(() -> main.get().getSupportFragmentManager().findFragmentByTag("fragmentProducts") != null);
        main.pause().stop();
        // The receiver is registered before the code is submitted, so the broadcast sent after a
        // successful redemption is caught.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("WebShopFragment.ACTION_ON_PURCHASE_COMPLETED"));
        ShareableActivity activity = start("GIFT123");

        activity.findViewById(R.id.submit_code_button).performClick();
        MainLooper.idleUntil(() -> !broadcasts.isEmpty());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.code_success_textview).getVisibility());
        // The backend now lists ticket st1 for consumer c1.
        assertEquals("st1", BackendServer.sharedTickets("c1").getJSONObject(0).getString("id"));
        // The success text stays 1.5 s, then the screen closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(activity.isFinishing());

        // Restarting and resuming MainActivity is what shows the ticket: the list must reach one
        // row, and the web shop fragment must be hidden.
        main.restart().resume();
        LinearLayout list = main.get().findViewById(R.id.products_list);
        MainLooper.idleForUntil(() -> list.getChildCount() == 1);
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("fragmentWebShop").isHidden());
        assertEquals("Single ticket AB", ((TextView) list.getChildAt(0).findViewById(R.id.bought_product_name)).getText().toString());
    }

    @Test
    public void invalidCodeShowsInvalidShareCode() throws Exception {
        TestLogin.logIn("anna@example.com", "secret1");
        ShareableActivity activity = start("NOPE42");

        activity.findViewById(R.id.submit_code_button).performClick();
        TextView failure = activity.findViewById(R.id.code_failed_textview);
        // The failure text may be set after a posted callback, so the test waits for it to become
        // visible.
        MainLooper.idleUntil(() -> failure.getVisibility() == View.VISIBLE);

        assertEquals(activity.getString(R.string.invalid_share_code), failure.getText().toString());
        // An unknown code leaves the consumer with no shared tickets.
        assertEquals(0, BackendServer.sharedTickets("c1").length());
    }

    @Test
    public void userWaitingForEmailVerificationCannotSubmit() throws Exception {
        // This account is refused before any click: the button is already disabled when the screen
        // opens, and the failure text mentions verification.
        TestLogin.logIn("eva@example.com", "secret4");
        ShareableActivity activity = start("GIFT123");

        assertFalse(activity.findViewById(R.id.submit_code_button).isEnabled());
        assertTrue(((TextView) activity.findViewById(R.id.code_failed_textview)).getText().toString().contains("verif"));
    }
}
