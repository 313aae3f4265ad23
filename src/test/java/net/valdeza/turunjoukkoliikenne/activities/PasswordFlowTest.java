/*
 * Tests the password flows against the backend server. In the lost password path,
 * LostPasswordActivity requests a temporary password, shows the success message and returns the
 * email. Logging in with the mailed password marks the consumer as having a temporary password.
 * ChangePasswordActivity then hides the old-password field, stores the new password and starts
 * AppStartActivity in a new, cleared task. Other tests cover a normal change followed by a login
 * with the new password, local and server refusals, email validation with the unknown-account
 * message, and the way back to login from the account tab.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import backend.BackendServer;
import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import session.AppSession;
import session.MainLooper;
import session.TestLogin;
import shop.model.ApiResponse;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Lost password: the stand-in mails a temporary one; after the login with it ChangePasswordActivity replaces it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordFlowTest {
    /**
     * The ids name TextInputLayouts, so the text is set on the EditText inside each one.
     */
    private static void type(Activity a, int id, String text) {
        ((TextInputLayout) a.findViewById(id)).getEditText().setText(text);
    }

    @Test
    public void lostPasswordSendsATemporaryOneThatIsReplaced() throws Exception {
        // Starts the server once and resets it, so the consumer has a known password and no
        // temporary one.
        BackendServer.startOnce();
        BackendServer.reset();
        // The "email" extra fills the field in advance, so one click sends the request.
        LostPasswordActivity lost = Robolectric.buildActivity(LostPasswordActivity.class,
                new Intent().putExtra("email", "anna@example.com")).setup().get();
        lost.findViewById(R.id.buttonOk).performClick();
        // The request is asynchronous. The wait covers both the result screen showing its cancel
        // button and the server having recorded a password mailed to the address.
        MainLooper.idleUntil(() -> lost.findViewById(R.id.buttonCancel).isShown() && BackendServer.sentPassword("anna@example.com") != null);
        assertEquals(lost.getString(R.string.lost_password_dlg_success_message), ((TextView) lost.findViewById(R.id.messageText)).getText().toString());
        lost.findViewById(R.id.buttonCancel).performClick();
        // Cancel on the result screen returns the email to the caller as a result extra.
        assertEquals("anna@example.com", shadowOf(lost).getResultIntent().getStringExtra("email"));
        // Reads back the password the server mailed, so the test can log in with it as the user
        // would.
        String temp = BackendServer.sentPassword("anna@example.com");
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        // The callback only marks completion; hasTemporaryPassword below shows the login
        // succeeded.
        AppSession.getInstance().login(r -> { done.set(true); return true; }, "anna@example.com", temp, null);
        MainLooper.idleUntil(done::get);
        assertTrue(AppSession.getInstance().getConsumer().hasTemporaryPassword());

        // A temporary password needs no old password, so the old field is hidden and only the new
        // one is filled.
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        assertFalse(a.findViewById(R.id.edOldPasswordInput).isShown());
        type(a, R.id.edNewPasswordInput, "newpass1");
        a.findViewById(R.id.buttonOk).performClick();
        // Success shows as the OK button's text turning into the Back label.
        MainLooper.idleUntil(() -> a.getString(R.string.nav_common_button_back).equals(((Button) a.findViewById(R.id.buttonOk)).getText().toString()));
        // After the change, getUserData().getOtp() returns the new password.
        assertEquals("newpass1", AppSession.getInstance().getUserData().getOtp());
        // The server has cleared its temporary_password flag for the consumer.
        assertFalse(BackendServer.consumer("anna@example.com").optBoolean("temporary_password"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AppStartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(6, next.getIntExtra("appStartActivityNextStage", 0));
        // the start screen replaces this one, whose task AppStartActivity started
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masks the intent's flags to just these two so that other flags don't matter; both must
        // be set.
        assertEquals(task, next.getFlags() & task);
    }

    /**
     * Reads a TextView's text as a String.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void changedPasswordIsTheOneTheNextLoginTakes() throws Exception {
        TestLogin.logIn("anna@example.com", "secret1");
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(a, R.id.edOldPasswordInput, "secret1");
        type(a, R.id.edNewPasswordInput, "secret9");
        // Enter on the new password's field
        ((TextInputLayout) a.findViewById(R.id.edNewPasswordInput)).getEditText().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        MainLooper.idleUntil(() -> a.getString(R.string.nav_common_button_back).equals(text(a, R.id.buttonOk)));

        AtomicReference<ApiResponse> login = new AtomicReference<>();
        // The callback keeps the first response and returns true only for that first one.
        AppSession.getInstance().login(r -> login.getAndSet(r) == null, "anna@example.com", "secret9", null);
        MainLooper.idleUntil(() -> login.get() != null);
        // The server's login now accepts the new password.
        assertTrue(login.get().isSuccess());
    }

    @Test
    public void shortNewPasswordIsNotSentAndAWrongOldOneClearsTheFields() throws Exception {
        TestLogin.logIn("anna@example.com", "secret1");
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(a, R.id.edOldPasswordInput, "wrong12");
        // "abc" is too short and is refused before any request, with an error on the new
        // password's field.
        type(a, R.id.edNewPasswordInput, "abc");
        a.findViewById(R.id.buttonOk).performClick();
        assertNotNull(((TextInputLayout) a.findViewById(R.id.edNewPasswordInput)).getError());

        // With a valid new password, the wrong old one is sent and the server refuses it.
        type(a, R.id.edNewPasswordInput, "secret9");
        a.findViewById(R.id.buttonOk).performClick();
        // startsWith lets the message carry more text after the invalid-password wording.
        MainLooper.idleUntil(() -> text(a, R.id.text_message).startsWith(a.getString(R.string.change_password_dlg_invalid_message)));
        assertEquals("", ((TextInputLayout) a.findViewById(R.id.edOldPasswordInput)).getEditText().getText().toString());
        assertEquals("", ((TextInputLayout) a.findViewById(R.id.edNewPasswordInput)).getEditText().getText().toString());
        // The server still holds the old password after the refusal.
        assertEquals("secret1", BackendServer.consumer("anna@example.com").getString("password"));
    }

    @Test
    public void emptyBadAndUnknownEmailsAreRefused() throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
        LostPasswordActivity a = Robolectric.buildActivity(LostPasswordActivity.class).setup().get();
        TextInputLayout email = a.findViewById(R.id.edEmailInput);
        a.findViewById(R.id.buttonOk).performClick();
        // An empty field is refused locally with the field_empty error.
        assertEquals(a.getString(R.string.text_validator_field_empty), email.getError());
        type(a, R.id.edEmailInput, "anna.example.com");
        a.findViewById(R.id.buttonOk).performClick();
        // A text without "@" is refused locally as an invalid email.
        assertEquals(a.getString(R.string.text_validator_invalid_email), email.getError());

        // A well-formed but unknown address goes to the server, which answers that no account
        // exists.
        type(a, R.id.edEmailInput, "nobody@example.com");
        a.findViewById(R.id.buttonOk).performClick();
        MainLooper.idleUntil(() -> a.findViewById(R.id.buttonCancel).isShown());
        assertEquals(a.getString(R.string.dlg_account_not_found_message), text(a, R.id.messageText));
    }

    @Test
    public void fromTheAccountTabTheResetLeadsBackToTheLogin() throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
        // "goto_login" changes where the result screen's cancel button leads.
        LostPasswordActivity a = Robolectric.buildActivity(LostPasswordActivity.class,
                new Intent().putExtra("goto_login", true).putExtra("email", "anna@example.com")).setup().get();
        a.findViewById(R.id.buttonOk).performClick();
        MainLooper.idleUntil(() -> a.findViewById(R.id.buttonCancel).isShown());
        a.findViewById(R.id.buttonCancel).performClick();

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AppStartActivity.class.getName(), next.getComponent().getClassName());
        // Instead of returning a result, cancel starts AppStartActivity with stage 13 and the
        // loginLostPasswordUsed flag.
        assertEquals(13, next.getIntExtra("appStartActivityNextStage", 0));
        assertTrue(next.getBooleanExtra("loginLostPasswordUsed", false));
        // The temporary password was still sent in this path.
        assertNotNull(BackendServer.sentPassword("anna@example.com"));
    }
}
