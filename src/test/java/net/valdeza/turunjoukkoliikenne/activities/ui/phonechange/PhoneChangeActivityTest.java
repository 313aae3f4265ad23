/*
 * Tests changing the logged-in consumer's phone number over two pages. The number page sends a
 * code to the normalised number, and the code page, filled by typing or by an SMS retriever
 * broadcast, confirms it. Each test logs in against a freshly reset backend and opens the
 * activity. Helpers type into a field's EditText, press Next or Enter, and wait on the main looper
 * until the server holds a code for the number and the code page exists, or until the OK dialog is
 * shown. Results are read from the dialog, the activity result, the session's phone and the
 * backend's consumer record and request log.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.phonechange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;

import app.dialog.OkDialog;
import backend.BackendServer;
import net.payiq.korsisaari.R;
import session.AppSession;
import session.MainLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class PhoneChangeActivityTest {
    private PhoneChangeActivity activity;

    @Before
    public void logInAndOpen() throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
        AtomicBoolean answered = new AtomicBoolean();
        // The callback sets the flag and returns true, and the test waits on the flag.
        AppSession.getInstance().login(r -> { answered.set(true); return true; }, "anna@example.com", "secret1", null);
        MainLooper.idleUntil(answered::get);
        activity = Robolectric.buildActivity(PhoneChangeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fields are TextInputLayouts: the helpers reach the text through getEditText and read errors
     * from the layout.
     */
    private TextInputLayout field(int id) {
        return activity.findViewById(id);
    }

    /** Types into the field and presses the page's Next. */
    private void enter(int id, String text) {
        field(id).getEditText().setText(text);
        activity.findViewById(R.id.btnNext).performClick();
    }

    /** Types the number and presses Enter on the keyboard. */
    private void sendNumber(String typed, String sentTo) throws InterruptedException {
        EditText number = field(R.id.phone_validator_input_layout).getEditText();
        number.setText(typed);
        // Both the down and the up event of Enter are dispatched, so the number is sent from the
        // keyboard, not through Next.
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Waits for both conditions: the backend holds a code for the normalised number, and the
        // code page's layout is in the activity.
        MainLooper.idleUntil(() -> BackendServer.sentCode(sentTo) != null && activity.findViewById(R.id.code_input_layout) != null);
    }

    private void awaitOkDialog() throws InterruptedException {
        // OkDialog is looked up by its class name as tag, and it shows up for both a success and a
        // refusal.
        MainLooper.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(OkDialog.class.getName()) != null);
    }

    @Test
    public void typedCodeChangesThePhone() throws Exception {
        // otp_pending starts set, so the last assertion can show it cleared once the code is
        // accepted.
        BackendServer.consumer("anna@example.com").put("otp_pending", true);
        // A local number typed with spaces must reach the server as +358409998887.
        sendNumber("040 999 8887", "+358409998887");
        enter(R.id.code_input_layout, BackendServer.sentCode("+358409998887"));
        awaitOkDialog();

        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(OkDialog.class.getName())).getDialog();
        assertEquals(activity.getString(R.string.phone_number_changed), ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        // The success dialog has only OK, with Cancel hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonCancel).getVisibility());
        dialog.findViewById(R.id.buttonOk).performClick();
        // The idle lets the OK click's work run before finishing, the result and the stored phone
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("+358409998887", AppSession.getInstance().getConsumer().getSessionState().getPhone());
        assertFalse(BackendServer.consumer("anna@example.com").getBoolean("otp_pending"));
    }

    @Test
    public void smsCodeReachesTheCodePage() throws Exception {
        // The app gets the retriever's send permission before the SMS broadcast below is sent.
        shadowOf(activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        sendNumber("+358409998887", "+358409998887");
        // Status(0) is the success status code. The message carries the code the server sent,
        // which the activity has to pick out of the text.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(0))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your code is " + BackendServer.sentCode("+358409998887") + "\nSFEpO3c3L+D");
        activity.sendBroadcast(sms);
        awaitOkDialog();

        // The phone changes without anything typed on the code page, so the code came from the
        // SMS.
        assertEquals("+358409998887", AppSession.getInstance().getConsumer().getSessionState().getPhone());
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        sendNumber("+358409998887", "+358409998887");
        String code = BackendServer.sentCode("+358409998887");
        // Enters whichever of two six-digit strings differs from the sent code, so the code is
        // wrong in every run.
        enter(R.id.code_input_layout, code.equals("000000") ? "111111" : "000000");
        MainLooper.idleUntil(() -> field(R.id.code_input_layout).getError() != null);

        assertFalse(activity.isFinishing());
        // The session keeps the phone it had after login.
        assertEquals("+358401234567", AppSession.getInstance().getConsumer().getSessionState().getPhone());
    }

    @Test
    public void emptyNumberIsNotSent() {
        // Next with an empty field puts an error on the field, and no phone_verify request reaches
        // the backend.
        enter(R.id.phone_validator_input_layout, "");
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(field(R.id.phone_validator_input_layout).getError());
        assertTrue(BackendServer.requests().stream().noneMatch(r -> r.command.equals("phone_verify")));
    }

    @Test
    public void numberTheServerRefusesShowsItsReason() throws Exception {
        // A too-short number still reaches the server. Its refusal text becomes the dialog title,
        // and the number page stays.
        enter(R.id.phone_validator_input_layout, "040 12");
        awaitOkDialog();

        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(OkDialog.class.getName())).getDialog();
        assertEquals("invalid phone number", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        assertNotNull(activity.findViewById(R.id.phone_validator_input_layout));
    }
}
