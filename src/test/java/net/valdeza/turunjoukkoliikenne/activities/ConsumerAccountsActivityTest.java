/*
 * Drives the payment account list against the backend server, logged in as one consumer who has
 * two accounts. Tapping a row makes that account the server's default and returns it as the
 * result. Delete mode removes an account on the server and shrinks the list. Add starts
 * AddConsumerAccountActivity, whose web form registers a card, and its OK result also closes the
 * list with OK. The assertions read the server's consumer record, so they check what the server
 * stored and not only what the screen shows.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendServer;
import session.MainLooper;
import session.TestLogin;
import shop.model.PaymentAccount;

@RunWith(RobolectricTestRunner.class)
public class ConsumerAccountsActivityTest {

    /**
     * Runs before every test, so each one starts logged in as the consumer whose accounts the
     * assertions read back.
     */
    @Before
    public void logIn() throws Exception {
        TestLogin.logIn("anna@example.com", "secret1");
    }

    /** As NativeSettingsFragment opens it: no extras. */
    private ConsumerAccountsActivity start() {
        // No extras are given, so the screen starts in its plain list mode.
        Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return Robolectric.buildActivity(ConsumerAccountsActivity.class, intent).setup().get();
    }

    /**
     * A RecyclerView creates no view holders until it is measured and laid out, and Robolectric
     * does neither on its own. Without this step findViewHolderForAdapterPosition returns null.
     * The 1000 by 2000 area holds both rows.
     */
    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * Fetches the accounts array fresh from the server's record on every call, so a call made
     * after an action sees that action's effect.
     */
    private static JSONArray serverAccounts() throws Exception {
        return BackendServer.consumer("anna@example.com").getJSONArray("accounts");
    }

    @Test
    public void tapMakesTheAccountTheDefaultAndReturnsIt() throws Exception {
        ConsumerAccountsActivity activity = start();
        RecyclerView list = list(activity);
        // The two rows are the consumer's two server accounts; the assertions below show that
        // position 1 is the Mastercard one.
        assertEquals(2, list.getAdapter().getItemCount());

        // The default change goes through the server, so the test waits until the screen finishes
        // before it reads the result.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        MainLooper.idleUntil(activity::isFinishing);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        PaymentAccount selected = (PaymentAccount) shadow.getResultIntent().getSerializableExtra("SELECTED_ACCOUNT");
        assertEquals("CREDITCARD_MASTERCARD", selected.getAccountType());
        // The default flag has moved: the tapped account at index 1 is now the default and the one
        // at index 0 no longer is.
        assertTrue(serverAccounts().getJSONObject(1).getBoolean("default"));
        assertFalse(serverAccounts().getJSONObject(0).getBoolean("default"));
    }

    @Test
    public void deleteModeRemovesTheAccountAndTheListFollows() throws Exception {
        ConsumerAccountsActivity activity = start();
        // Delete mode must be switched on first, so that each row's deleteButton acts instead of a
        // tap selecting the account.
        activity.findViewById(R.id.accounts_delete_icon).performClick();
        RecyclerView list = list(activity);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deleteButton).performClick();
        // The list drops to one item only after the server has answered and the list has reloaded.
        MainLooper.idleUntil(() -> list.getAdapter().getItemCount() == 1);

        // Deleting row 0 left only the Mastercard, so row 0 was the other account.
        assertEquals(1, serverAccounts().length());
        assertEquals("CREDITCARD_MASTERCARD", serverAccounts().getJSONObject(0).getString("type"));
        // A delete keeps the screen open, unlike a tap in normal mode, which finishes it.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void addRegistersAnAccountOnThePageAndItsOkComesBack() throws Exception {
        ConsumerAccountsActivity activity = start();
        activity.findViewById(R.id.btnAdd).performClick();
        // Robolectric only records activities started for a result, so the test takes the recorded
        // intent and builds the add screen from it by hand.
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AddConsumerAccountActivity.class.getName(), add.getComponent().getClassName());

        ActivityController<AddConsumerAccountActivity> adding = Robolectric.buildActivity(AddConsumerAccountActivity.class, add).setup();
        WebView web = adding.get().findViewById(R.id.webView);
        // The add screen loads a server page into its WebView. Fetching that page directly shows
        // it offers the account types, PIVO among them.
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(read(page).contains("<option value=\"PIVO\">"));
        // The user picks the type and gives the number on the page; the form sends them back.
        String sent = page + "&type=CREDITCARD_VISA&number=4111111111119999";
        // Requesting the page URL with the form fields appended does what submitting the form
        // would do: the server adds the account and answers with a confirmation.
        assertTrue(read(sent).contains("was added"));
        // Robolectric's WebView loads nothing, so the test calls onPageFinished with the submitted
        // URL itself. This makes the screen react as it would to the form's reply.
        shadowOf(web).getWebViewClient().onPageFinished(web, sent);
        MainLooper.idleUntil(adding.get()::isFinishing);

        ShadowActivity addShadow = shadowOf(adding.get());
        assertEquals(Activity.RESULT_OK, addShadow.getResultCode());
        // The returned account keeps only the last four digits of 4111111111119999; the rest are
        // masked.
        assertEquals("************9999", ((PaymentAccount) addShadow.getResultIntent()
                .getSerializableExtra("SELECTED_ACCOUNT")).getAccountNumber());
        // The two earlier accounts plus the new one make three on the server.
        assertEquals(3, serverAccounts().length());
        // Delivering the add screen's result to the list screen makes the list finish with
        // RESULT_OK as well.
        shadowOf(activity).receiveResult(add, addShadow.getResultCode(), addShadow.getResultIntent());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * Does a plain GET of the URL and decodes the whole body as UTF-8.
     */
    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
