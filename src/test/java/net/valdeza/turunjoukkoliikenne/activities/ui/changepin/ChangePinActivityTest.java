/*
 * Tests the PIN change screen against the PIN held in AppSession's user data. Each test first
 * stores 1234, then builds the activity, types the old and new PIN and presses OK. The asserts use
 * checkPin as returning 0 for the stored PIN and a positive value for any other.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.changepin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import net.payiq.korsisaari.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import session.AppSession;
import user.data.UserData;

@RunWith(RobolectricTestRunner.class)
public class ChangePinActivityTest {
    /**
     * Read from the singleton, so it sees the PIN that setPin and the activity store.
     */
    private final UserData userData = AppSession.getInstance().getUserData();

    @Before
    public void createPin() {
        AppSession.getInstance().setPin("1234");
    }

    /** As the account tab opens it, then both PINs typed and OK pressed. */
    private static ChangePinActivity change(String oldPin, String newPin) {
        ChangePinActivity activity = Robolectric.buildActivity(ChangePinActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.change_pin_old)).setText(oldPin);
        ((EditText) activity.findViewById(R.id.change_pin_new)).setText(newPin);
        activity.findViewById(R.id.change_pin_ok).performClick();
        return activity;
    }

    @Test
    public void newPinReplacesTheOld() {
        ChangePinActivity activity = change("1234", "5678");

        // A good change finishes with RESULT_OK. After it, 5678 matches and 1234 no longer does.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, userData.checkPin("5678"));
        assertTrue(userData.checkPin("1234") > 0);
    }

    @Test
    public void wrongCurrentPinIsRefused() {
        ChangePinActivity activity = change("4321", "5678");

        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.change_pin_wrong),
                ((TextView) activity.findViewById(R.id.change_pin_message)).getText().toString());
        // A wrong current PIN keeps the screen open and shows the wrong-PIN message. It empties
        // the old-PIN field and leaves 1234 stored.
        assertEquals("", ((EditText) activity.findViewById(R.id.change_pin_old)).getText().toString());
        assertEquals(0, userData.checkPin("1234"));
    }

    @Test
    public void newPinAfterWrongOnesStartsTheNextRunWithoutFails() {
        // A refused change first; the setPin that follows must leave the fail count at 0.
        change("4321", "5678");
        // the new-PIN screen after a login
        AppSession.getInstance().setPin("5678");

        Context context = AppSession.getInstance().getContext();
        // A fresh UserData over the same preferences file (package name plus "_preferences") reads
        // what was written to storage rather than state held in the session's instance.
        assertEquals(0, new UserData(context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE)).getPinFails());
    }

    @Test
    public void newPinOfOtherThanFourDigitsIsRefused() {
        // 12a4 has a letter, so it is refused with the invalid-PIN message and 1234 stays stored.
        ChangePinActivity activity = change("1234", "12a4");

        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.change_pin_new_invalid),
                ((TextView) activity.findViewById(R.id.change_pin_message)).getText().toString());
        assertEquals(0, userData.checkPin("1234"));
    }
}
