/*
 * Robolectric tests of SettingsUserInfoActivity, with a consumer logged in through TestLogin
 * before each test. One test checks the shown login, phone number and consumer number, and that
 * the phone row starts PhoneChangeActivity for a result. The other confirms the delete-account
 * dialog and waits for the activity to finish. It then checks that BackendServer no longer knows
 * the consumer and that the session key is empty.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.payiq.korsisaari.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import session.AppSession;
import session.MainLooper;
import session.TestLogin;

@RunWith(RobolectricTestRunner.class)
public class SettingsUserInfoActivityTest {

    @Before
    public void logIn() throws Exception {
        TestLogin.logIn("anna@example.com", "secret1");
    }

    /** As NativeSettingsFragment opens it: no extras. */
    private SettingsUserInfoActivity start() {
        // Only FLAG_ACTIVITY_SINGLE_TOP is set and no extras are put, so the activity must get
        // everything it shows from the logged-in session.
        Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return Robolectric.buildActivity(SettingsUserInfoActivity.class, intent).setup().get();
    }

    private static String text(SettingsUserInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheConsumerAndThePhoneRowOpensPhoneChange() {
        SettingsUserInfoActivity activity = start();
        assertEquals("anna@example.com", text(activity, R.id.settings_user_login_edit));
        assertEquals("+358401234567", text(activity, R.id.settings_phone_number_edit));
        assertEquals("100001", text(activity, R.id.consumer_number));
        assertEquals("Change", text(activity, R.id.phone_edit_icon));

        activity.findViewById(R.id.phone_edit_icon).performClick();

        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The target is compared by its class name as a string.
        assertEquals("net.valdeza.turunjoukkoliikenne.activities.ui.phonechange.PhoneChangeActivity",
                next.getComponent().getClassName());
    }

    @Test
    public void deleteAccountAsksThenDeletesTheConsumer() throws Exception {
        SettingsUserInfoActivity activity = start();
        activity.findViewById(R.id.btnDeleteAccount).performClick();
        // The dialog fragment is added through a transaction that runs on the main looper, so the
        // looper is idled before the fragment list is read. get(0) takes it as the only fragment.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);

        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the account answers asynchronously, and the activity finishes only when it has,
        // so the looper runs until then.
        MainLooper.idleUntil(activity::isFinishing);

        assertNull(BackendServer.consumer("anna@example.com"));
        // An empty session key shows the session was logged out after the deletion.
        assertTrue(AppSession.getInstance().getSessionKey().isEmpty());
    }
}
