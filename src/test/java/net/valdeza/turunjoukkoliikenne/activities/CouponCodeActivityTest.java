/*
 * Tests the coupon code screen against the backend server. A known code typed in lower case is
 * accepted: the success text appears, the button becomes "Back", and the server stores the code
 * upper-cased under consumer_str_coupon. An unknown code shows the failure text and stores
 * nothing. A last test checks that a keyboard action sent without a key event leaves the screen
 * open.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import net.payiq.korsisaari.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import session.MainLooper;
import session.TestLogin;

@RunWith(RobolectricTestRunner.class)
public class CouponCodeActivityTest {

    @Before
    public void logIn() throws Exception {
        TestLogin.logIn("anna@example.com", "secret1");
    }

    /** As NativeSettingsFragment opens it, then the code typed and sent. */
    private CouponCodeActivity submit(String code) {
        // Starts the screen the way the settings screen does, then types the code and presses the
        // button. The server answers asynchronously, so callers wait for a result text to become
        // visible.
        Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        CouponCodeActivity activity = Robolectric.buildActivity(CouponCodeActivity.class, intent).setup().get();
        EditText field = ((TextInputLayout) activity.findViewById(R.id.settings_coupon_textlayout)).getEditText();
        field.setText(code);
        activity.findViewById(R.id.coupon_code_button).performClick();
        return activity;
    }

    @Test
    public void knownCodeIsAccepted() throws Exception {
        CouponCodeActivity activity = submit("spring10");
        MainLooper.idleUntil(() -> activity.findViewById(R.id.settings_coupon_success_textview).getVisibility() == View.VISIBLE);

        assertEquals("Back", ((Button) activity.findViewById(R.id.coupon_code_button)).getText().toString());
        // The code was typed as "spring10" and stored as "SPRING10", so the stored value is
        // upper-cased.
        assertEquals("SPRING10", BackendServer.consumer("anna@example.com").getJSONObject("settings").getString("consumer_str_coupon"));
    }

    @Test
    public void unknownCodeIsRefusedWithTheFailureText() throws Exception {
        CouponCodeActivity activity = submit("NOSUCH");
        MainLooper.idleUntil(() -> activity.findViewById(R.id.settings_coupon_failed_textview).getVisibility() == View.VISIBLE);

        // After a refusal only the failure text shows; the success text stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.settings_coupon_success_textview).getVisibility());
        // The settings object has no coupon key at all after a refusal, not even an empty one.
        assertFalse(BackendServer.consumer("anna@example.com").getJSONObject("settings").has("consumer_str_coupon"));
    }

    @Test
    public void keyboardsGoKeyWithoutAKeyEventIsLeftToTheKeyboard() {
        // The GO action is sent with no KeyEvent attached; the screen must not treat it as a
        // submit that closes it.
        CouponCodeActivity activity = Robolectric.buildActivity(CouponCodeActivity.class, new Intent()).setup().get();
        ((TextInputLayout) activity.findViewById(R.id.settings_coupon_textlayout)).getEditText().onEditorAction(EditorInfo.IME_ACTION_GO);
        assertFalse(activity.isFinishing());
    }
}
