package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import backend.BackendServer;
import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import session.AppSession;
import session.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Lost password: the stand-in mails a temporary one; after the login with it ChangePasswordActivity replaces it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordFlowTest {
    private static void type(Activity a, int id, String text) {
        ((TextInputLayout) a.findViewById(id)).getEditText().setText(text);
    }

    @Test
    public void lostPasswordSendsATemporaryOneThatIsReplaced() throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
        LostPasswordActivity lost = Robolectric.buildActivity(LostPasswordActivity.class,
                new Intent().putExtra("email", "anna@example.com")).setup().get();
        lost.findViewById(R.id.buttonOk).performClick();
        MainLooper.idleUntil(() -> lost.findViewById(R.id.buttonCancel).isShown() && BackendServer.sentPassword("anna@example.com") != null);
        assertEquals(lost.getString(R.string.lost_password_dlg_success_message), ((TextView) lost.findViewById(R.id.messageText)).getText().toString());
        lost.findViewById(R.id.buttonCancel).performClick();
        assertEquals("anna@example.com", shadowOf(lost).getResultIntent().getStringExtra("email"));
        String temp = BackendServer.sentPassword("anna@example.com");
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        AppSession.getInstance().login(r -> { done.set(true); return true; }, "anna@example.com", temp, null);
        MainLooper.idleUntil(done::get);
        assertTrue(AppSession.getInstance().getConsumer().hasTemporaryPassword());

        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        assertFalse(a.findViewById(R.id.edOldPasswordInput).isShown());
        type(a, R.id.edNewPasswordInput, "newpass1");
        a.findViewById(R.id.buttonOk).performClick();
        MainLooper.idleUntil(() -> a.getString(R.string.nav_common_button_back).equals(((Button) a.findViewById(R.id.buttonOk)).getText().toString()));
        assertEquals("newpass1", AppSession.getInstance().getUserData().getOtp());
        assertFalse(BackendServer.consumer("anna@example.com").optBoolean("temporary_password"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AppStartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(6, next.getIntExtra("appStartActivityNextStage", 0));
    }
}
