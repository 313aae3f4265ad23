/*
 * Robolectric tests of MessageDialog's static show methods. They check that the texts reach their
 * views and that a button or a cancel reaches the listener once, as BUTTON_POSITIVE or
 * BUTTON_NEGATIVE. They also check that a tagged dialog survives an activity recreation. Each test
 * collects listener calls in clicks and idles the main looper after every show or click, so
 * pending fragment transactions complete first.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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
public class MessageDialogTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own activity and an empty
     * clicks list.
     */
    private final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
    private final List<Integer> clicks = new ArrayList<>();

    /**
     * Idles the looper so the pending show transaction commits and the dialog exists before it is
     * returned.
     */
    private Dialog shown(MessageDialog dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getDialog();
    }

    @Test
    public void textsShownAndPositiveButtonReportedOnce() {
        Dialog dialog = shown(MessageDialog.showTitledWithListener(activity.getSupportFragmentManager(),
                "Delete card", "Remove this card?", (d, which) -> clicks.add(which)));
        assertEquals("Delete card", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        assertEquals("Remove this card?", ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());

        // OK must report BUTTON_POSITIVE exactly once, close the dialog and remove the fragment,
        // which is tagged with the class name when no tag is given.
        dialog.findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);
        assertFalse(dialog.isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(MessageDialog.class.getName()));
    }

    @Test
    public void taggedDialogKeepsItsTextsAndListenerThroughARotation() {
        // Builds its own controller because recreate needs one; the activity field is not used in
        // this test.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        MessageDialog.showTitledTaggedListener(controller.get().getSupportFragmentManager(),
                "Delete card", "Remove this card?", (d, which) -> clicks.add(which), "delete-card");
        shadowOf(Looper.getMainLooper()).idle();

        // After the recreation the fragment is found again under its tag with its message, and the
        // recreation alone reported no button.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((MessageDialog) controller.get().getSupportFragmentManager().findFragmentByTag("delete-card")).getDialog();
        assertEquals("Remove this card?", ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());
        assertEquals(List.of(), clicks);
        // The tap is asserted without idling: the listener carried over to the recreated fragment
        // is called straight from the click.
        dialog.findViewById(R.id.buttonOk).performClick();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);
    }

    @Test
    public void closingWithoutButtonReportsNegative() {
        Dialog dialog = shown(MessageDialog.showMessageWithListener(activity.getSupportFragmentManager(),
                R.string.dlg_loading_title, R.string.dlg_loading_message, (d, which) -> clicks.add(which)));
        assertEquals(activity.getString(R.string.dlg_loading_message),
                ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());

        // Closing without a button, through cancel(), reaches the listener as BUTTON_NEGATIVE.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE), clicks);
    }

    @Test
    public void emptyTitleAndNoListenerShowMessageWithOkOnly() {
        // An empty title hides the title view, and with no listener no Cancel button is shown; OK
        // alone still closes the dialog.
        Dialog dialog = shown(MessageDialog.showTitled(activity.getSupportFragmentManager(), "", "Saved"));
        assertEquals(View.GONE, dialog.findViewById(R.id.text_title).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonCancel).getVisibility());

        dialog.findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
