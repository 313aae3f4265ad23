/*
 * Tests the feedback screen against the backend server, with a session logged in by phone number,
 * so the consumer has no email yet. The native form sends a "feedback" request with the purchase
 * id from the "id" extra, the chosen category key and the text. When an email is typed it also
 * sends a "profile_update" that sets the consumer's email, and a thanks dialog then closes the
 * screen. A failed send re-enables the button so the user can retry, and invalid input is flagged
 * on the fields with nothing sent. An "ext_url" extra shows that page in ExternalLinkWebFragment
 * instead of the form.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.textfield.TextInputLayout;

import app.dialog.OkDialog;
import app.fragment.ExternalLinkWebFragment;
import backend.BackendServer;
import net.payiq.korsisaari.R;
import session.AppSession;
import session.MainLooper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CustomerFeedbackActivityTest {
    /**
     * The shared session instance: setup logs it in, and the tests read its consumer state.
     */
    private final AppSession session = AppSession.getInstance();

    // the app has the server's settings and a login of a consumer without an email, as after its start
    @Before
    public void logIn() throws Exception {
        // Starting the server once and resetting it gives every test the same fresh server data.
        BackendServer.startOnce();
        BackendServer.reset();
        // Each callback counts its answer and returns true, because incrementAndGet from zero is
        // always above zero. Waiting for a count of 2 means both server info and login have
        // answered before any screen opens.
        AtomicInteger answers = new AtomicInteger();
        session.fetchServerInfo(response -> answers.incrementAndGet() > 0, null);
        // Logging in by phone number leaves the consumer without an email, which is why the email
        // typed later must be sent as a profile update.
        session.login(response -> answers.incrementAndGet() > 0, "+358409876543", "secret3", null);
        MainLooper.idleUntil(() -> answers.get() == 2);
    }

    // as RePurchaseActivity opens it for a purchase
    private CustomerFeedbackActivity open() {
        // The "id" extra holds the purchase id that the feedback request carries.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerFeedbackActivity.class)
                .putExtra("id", "T-1001");
        return Robolectric.buildActivity(CustomerFeedbackActivity.class, intent).setup().get();
    }

    /**
     * Returns the body of the first logged request with the given command, or null when none was
     * sent. Tests use the null to assert that nothing went out.
     */
    private JSONObject received(String command) {
        return BackendServer.requests().stream().filter(r -> r.command.equals(command))
                .map(r -> r.body).findFirst().orElse(null);
    }

    @Test
    public void feedbackWithCategoryAndEmailIsSentAndTheThanksCloseTheScreen() throws Exception {
        CustomerFeedbackActivity activity = open();
        Spinner categories = activity.findViewById(R.id.category_spinner);
        // The spinner holds readable labels, yet picking index 1 sends the category
        // "lost_property", so each label maps to a key.
        assertEquals("Customer service", categories.getItemAtPosition(0));
        categories.setSelection(1);
        // Idling lets the spinner's selection callback run before the click reads the chosen
        // category.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextInputLayout) activity.findViewById(R.id.edFeedbackEmail)).getEditText().setText("carl@example.com");
        ((EditText) activity.findViewById(R.id.feedback)).setText("The 6.40 bus left early");

        activity.findViewById(R.id.buttonOk).performClick();
        // Both requests finish asynchronously, so the wait covers the email being confirmed in the
        // session and the thanks dialog, tagged with OkDialog's class name, being shown.
        MainLooper.idleUntil(() -> session.isEmailConfirmed()
                && activity.getSupportFragmentManager().findFragmentByTag(OkDialog.class.getName()) != null);

        JSONObject feedback = received("feedback");
        assertEquals("T-1001", feedback.getString("id"));
        assertEquals("The 6.40 bus left early", feedback.getString("text"));
        assertEquals("lost_property", feedback.getString("category"));
        assertEquals("carl@example.com", received("profile_update").getString("email"));
        // The new email lands in the session's own state as well as on the server.
        assertEquals("carl@example.com", session.getConsumer().getSessionState().getEmail());

        DialogFragment thanks = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(OkDialog.class.getName());
        // OK on the thanks dialog is what finishes the screen.
        thanks.getDialog().findViewById(R.id.buttonOk).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackThatFailedCanBeSentAgain() throws Exception {
        CustomerFeedbackActivity activity = open();
        // Resetting the server after the screen has opened drops the session, so every send from
        // now on fails.
        BackendServer.reset(); // the session has expired
        ((TextInputLayout) activity.findViewById(R.id.edFeedbackEmail)).getEditText().setText("carl@example.com");
        ((EditText) activity.findViewById(R.id.feedback)).setText("The 6.40 bus left early");
        // Presses the button twice. Each wait needs exactly that many feedback requests logged and
        // the button enabled again, which shows a failure does not leave the button disabled.
        for (int sent = 1; sent <= 2; sent++) {
            activity.findViewById(R.id.buttonOk).performClick();
            // The loop counter is copied into an effectively final local so the lambda can capture
            // it.
            int expected = sent;
            MainLooper.idleUntil(() -> BackendServer.requests().stream().filter(r -> r.command.equals("feedback")).count() == expected
                    && activity.findViewById(R.id.buttonOk).isEnabled());
        }
    }

    @Test
    public void emptyTextIsIgnoredAndBadEmailAndBlankTextAreRefusedOnTheirFields() {
        CustomerFeedbackActivity activity = open();
        TextInputLayout email = activity.findViewById(R.id.edFeedbackEmail);
        EditText text = activity.findViewById(R.id.feedback);
        email.getEditText().setText("carl at example.com");

        // With the feedback text empty the click does nothing at all; not even the malformed email
        // gets an error.
        activity.findViewById(R.id.buttonOk).performClick();
        assertNull(email.getError());

        // Text of spaces only gets past the empty check, so validation runs: the email is flagged
        // as invalid and the blank text is rejected with dispute_validation.
        text.setText("   ");
        activity.findViewById(R.id.buttonOk).performClick();
        assertEquals(activity.getString(R.string.text_validator_invalid_email), email.getError());
        assertEquals(activity.getString(R.string.dispute_validation), text.getError());
        // Neither the feedback nor the profile update is sent while any field fails validation.
        assertNull(received("feedback"));
        assertNull(received("profile_update"));
    }

    @Test
    public void anExternalFormOpensInTheWebFragment() {
        // as NativeSettingsFragment opens it when the operator has one external feedback form
        String form = BackendServer.BASE_URL + "pages/feedback";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerFeedbackActivity.class)
                .putExtra("ext_url", form);
        CustomerFeedbackActivity activity = Robolectric.buildActivity(CustomerFeedbackActivity.class, intent).setup().get();

        // With "ext_url" set, the screen adds ExternalLinkWebFragment under the tag "urlFeedback"
        // in place of the native form.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("urlFeedback") instanceof ExternalLinkWebFragment);
        WebView webView = activity.findViewById(R.id.webView);
        // The WebView loads the given URL unchanged.
        assertEquals(form, shadowOf(webView).getLastLoadedUrl());
    }
}
