/*
 * Confirms deleting the account and, on a successful server answer, relaunches the app's launcher
 * activity in a fresh task with a start-stage extra. Delete passes the hosting activity to static
 * helpers. The answer is then handled with that activity alone, since the dialog closes as soon as
 * the button is tapped.
 */
package dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.helper.ErrorHandler;
import net.payiq.korsisaari.R;
import session.AppSession;
import shop.model.ApiResponse;

/**
 * Asks whether the consumer's account is to be deleted; Delete deletes it on the server, and the
 * app starts again at its login choice. A refusal is shown and the user stays where they were.
 */
public class DeleteAccountDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_account_title)
                .setMessage(R.string.delete_account_message)
                .setPositiveButton(R.string.delete_account_confirm, (dialog, which) -> deleteAccount(requireActivity()))
                .setNegativeButton(R.string.dlg_common_button_cancel, null)
                .create();
    }

    private static void deleteAccount(FragmentActivity activity) {
        AppSession.getInstance().deleteConsumer(response -> onDeleted(activity, response));
    }

    private static boolean onDeleted(FragmentActivity activity, ApiResponse response) {
        if (!response.isSuccess()) {
            ErrorHandler.showErrorDialog(activity.getSupportFragmentManager(), activity, response);
            return false;
        }
        Intent start = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // getLaunchIntentForPackage can return null. In that case the activities are only finished
        // and nothing is started.
        if (start != null) {
            start.putExtra("appStartActivityNextStage", 7);
            // CLEAR_TASK together with NEW_TASK removes every activity of the old task, so Back
            // cannot lead into the deleted account's screens.
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(start);
        }
        activity.finishAffinity();
        return true;
    }
}
