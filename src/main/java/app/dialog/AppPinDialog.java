package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.helper.PinLockManager;
import broadcast.BroadcastSender;
import net.payiq.korsisaari.R;
import session.AppSession;

/**
 * The app's PIN dialog, shown under the tag "AppPinDialog", which the main screen looks for to
 * close it before it shows a new one. Cancelable (the account tab's "App lock" row), it turns the
 * lock on with a timeout in minutes or off. Not cancelable (the lock has timed out), it asks the
 * PIN; the right one reads the consumer's data (accounts, tickets) again from the server
 * (AppSession.reload) while it shows the loading text, and it closes when the server has answered;
 * a done answer asks the screens for the tickets again (ProductsListFragment.ACTION_ON_REFRESH_TICKET).
 */
public class AppPinDialog extends DialogFragment {
    public static final String TAG = "AppPinDialog";

    public AppPinDialog() {
    }

    /**
     * activity: the screen it shows over; cancelable: the App lock row's dialog, which the user
     * may close, else the lock's PIN.
     */
    public AppPinDialog(Activity activity, boolean cancelable) {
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
    }

    private void setLock(EditText minutes) {
        if (!minutes.getText().toString().isEmpty()) {
            PinLockManager.getInstance().setLockTimeout(requireContext(), Integer.parseInt(minutes.getText().toString()));
            close();
        }
    }

    private void clearLock() {
        PinLockManager.getInstance().clearLock(requireContext());
        close();
    }

    private void checkPin(Dialog dialog, EditText pin) {
        TextView text = dialog.findViewById(R.id.text);
        if (AppSession.getInstance().getUserData().checkPin(pin.getText().toString()) != 0) {
            pin.setText("");
            text.setText(R.string.app_lock_pin_wrong);
            return;
        }
        ((TextView) dialog.findViewById(R.id.text_header)).setText(R.string.dlg_loading_title);
        text.setText(R.string.dlg_loading_message);
        pin.setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonOk).setVisibility(View.GONE);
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
        dialog.setContentView(R.layout.app_pin_dialog);
        TextView text = dialog.findViewById(R.id.text);
        EditText input = dialog.findViewById(R.id.pin_input);
        Button ok = dialog.findViewById(R.id.buttonOk);
        Button off = dialog.findViewById(R.id.buttonCancel);
        if (isCancelable()) {
            text.setText(R.string.app_lock_timeout_message);
            int timeout = PinLockManager.getInstance().getLockTimeout();
            input.setText(timeout > -1 ? String.valueOf(timeout) : "");
            ok.setText(R.string.app_lock_on);
            ok.setOnClickListener(v -> setLock(input));
            off.setOnClickListener(v -> clearLock());
        } else {
            text.setText(R.string.app_lock_pin_message);
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
            off.setVisibility(View.GONE);
            ok.setOnClickListener(v -> checkPin(dialog, input));
        }
        return dialog;
    }
}
