/*
 * Robolectric test that ProgressDialog defers a dismiss made while its activity is paused. The
 * dialog stays shown until the activity resumes; after that, the fragment tagged ProgressDialog is
 * gone.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import net.payiq.korsisaari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogTest {
    @Test
    public void dismissWhilePausedIsDoneOnResume() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        DialogFragment progress = ProgressDialog.showProgress(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = progress.getDialog();
        assertTrue(dialog.isShowing());
        // The header carries the loading title string.
        assertEquals(activity.getString(R.string.dlg_loading_title),
                ((TextView) dialog.findViewById(R.id.text_header)).getText().toString());

        // A dismiss between pause and resume leaves the dialog visible, even after the looper has
        // run.
        controller.pause();
        progress.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        // Resuming carries out the held dismiss, and the fragment leaves the manager.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
    }
}
