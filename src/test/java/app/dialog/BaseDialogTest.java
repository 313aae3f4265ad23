/*
 * Robolectric test of BaseDialog through a minimal subclass that shows the progress_dialog layout.
 * The dialog ignores a full back press, then removes itself from the fragment manager with no
 * outside call.
 */
package app.dialog;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import net.payiq.korsisaari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import session.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class BaseDialogTest {
    /**
     * The smallest concrete BaseDialog: it only supplies the layout, one that holds a text_header
     * view.
     */
    public static class LoadingDialog extends BaseDialog {
        @Override
        protected int getLayoutResId() {
            return R.layout.progress_dialog;
        }
    }

    @Test
    public void backIsIgnoredAndTheDialogClosesItself() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        LoadingDialog dialog = new LoadingDialog();
        dialog.show(activity.getSupportFragmentManager(), "base");
        shadowOf(Looper.getMainLooper()).idle();
        // Proves the subclass's layout was inflated into the shown dialog.
        assertTrue(dialog.getDialog().findViewById(R.id.text_header) != null);

        // A down and an up event make one complete back press; after the looper runs, the dialog
        // must still be showing.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getDialog().isShowing());

        // Waits until the fragment tagged base has left the manager, after which its dialog is
        // released and getDialog() is null.
        MainLooper.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("base") == null);
        assertNull(dialog.getDialog());
    }
}
