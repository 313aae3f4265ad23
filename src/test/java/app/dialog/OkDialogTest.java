/*
 * Robolectric tests of OkDialog. A title-only dialog hides its message, reports OK once as
 * BUTTON_POSITIVE and closes. Recreating the activity keeps the dialog showing and reports no
 * button.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import net.payiq.korsisaari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OkDialogTest {
    @Test
    public void titleOnlyDialogReportsButtonOnce() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        List<Integer> clicks = new ArrayList<>();
        OkDialog.showTitledWithListener(activity.getSupportFragmentManager(), "Number changed", (d, which) -> clicks.add(which));
        shadowOf(Looper.getMainLooper()).idle();
        // Found under the class name, the tag used because showTitledWithListener takes none.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(OkDialog.class.getName())).getDialog();

        assertEquals("Number changed", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        // No message was given, so the message view is GONE rather than empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.text_message).getVisibility());

        // The tap must reach the listener exactly once and close the dialog.
        dialog.findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rotationIsNoAnswer() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        List<Integer> clicks = new ArrayList<>();
        OkDialog.showTitledWithListener(controller.get().getSupportFragmentManager(), "Number changed", (d, which) -> clicks.add(which));
        shadowOf(Looper.getMainLooper()).idle();

        // The recreation rebuilds the fragment: clicks stays empty and the restored dialog is
        // showing again.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), clicks);
        assertTrue(((DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(OkDialog.class.getName())).getDialog().isShowing());
    }
}
