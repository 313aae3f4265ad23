package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import broadcast.BroadcastSender;
import net.payiq.korsisaari.R;
import session.AppSession;

/**
 * A loading dialog over a screen while the consumer's data (accounts, tickets) is read again from
 * the server (AppSession.reload). It closes itself when the server has answered; a done answer
 * asks the screens for the tickets again (ProductsListFragment.ACTION_ON_REFRESH_TICKET). Shown
 * under the tag "AppPinDialog", which the main screen looks for to close it before it shows a new
 * one.
 */
public class ProgressDialogFragment extends DialogFragment {
    public static final String TAG = "AppPinDialog";

    public ProgressDialogFragment() {
    }

    /**
     * activity: the screen it shows over; cancelable: whether the user may close it.
     */
    public ProgressDialogFragment(Activity activity, boolean cancelable) {
        Bundle args = new Bundle();
        args.putBoolean("cancelable", cancelable);
        setArguments(args);
    }

    /**
     * Shows the dialog (this one) with the manager.
     */
    public void showDialog(FragmentManager manager, DialogFragment dialog) {
        manager.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(getArguments() != null && getArguments().getBoolean("cancelable"));
        AppSession.getInstance().reload(response -> {
            if (response.isSuccess()) {
                Intent intent = new Intent("ProductsListFragment.ACTION_ON_REFRESH_TICKET");
                intent.putExtra("ProductsListFragment.CACHE_POLICY_ID", "force_skip_cache");
                BroadcastSender.getInstance(AppSession.getInstance().getContext()).sendBroadcast(intent);
            }
            close();
            return true;
        }, "force_skip_cache");
    }

    private void close() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireActivity(), R.style.AppCompatDialogStyle);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setContentView(R.layout.progress_dialog);
        ((TextView) dialog.findViewById(R.id.text_header)).setText(R.string.dlg_loading_title);
        ((TextView) dialog.findViewById(R.id.text)).setText(R.string.dlg_loading_message);
        return dialog;
    }
}
