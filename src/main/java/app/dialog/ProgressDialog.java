/*
 * Shows a loading dialog with fixed header and message texts, added under the tag
 * "ProgressDialog". The user cannot cancel it. dismiss() is overridden: a close requested while
 * the fragment is not resumed is stored in pendingDismiss and carried out later by onResume, so
 * the request is kept rather than run while paused.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.payiq.korsisaari.R;

public class ProgressDialog extends DialogFragment
{

	private static final FragmentTransaction transaction = null;
	private static final FragmentManager manager = null;
	private static final ProgressCancelListener callback = null;

	/**
	 * Acts only on the release of the back key. Returning true consumes the key; false lets the
	 * dialog's default handling run.
	 */
	private static boolean onBackKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		Log.e("ProgressDialog", "onKey");
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
		{
			if (manager != null && transaction != null)
			{
				if (callback != null)
				{
					Log.e("ProgressDialog", "back");
					Fragment inProgressDialog = manager.findFragmentByTag("ProgressDialog");
					manager.popBackStack("ProgressDialog", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					transaction.remove(inProgressDialog);
					callback.onProgressCancelled();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The tag used here is the one onBackKey looks up and pops. Callers keep the returned fragment
	 * to dismiss it later.
	 */
	public static DialogFragment showProgress(FragmentManager manager)
	{
		ProgressDialog dialog = new ProgressDialog();
		manager.beginTransaction().add(dialog, "ProgressDialog").commitAllowingStateLoss();
		return dialog;
	}

	/**
	 * Set by dismiss() when the fragment is not resumed; read and acted on by onResume.
	 */
	private boolean pendingDismiss = false;

	// Dismissal is postponed until the fragment is resumed
	@Override
	public void dismiss()
	{
		if (isResumed())
		{
			super.dismiss();
		}
		else
		{
			pendingDismiss = true;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Dialog dialog = new Dialog(getActivity(), R.style.AppCompatDialogStyle);
		try
		{
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		catch (Exception err)
		{

		}
		// Key events go to onBackKey before the dialog's default handling.
		dialog.setOnKeyListener((di, keyCode, event) -> onBackKey(di, keyCode, event));
		dialog.setContentView(R.layout.progress_dialog);

		((TextView)dialog.findViewById(R.id.text_header)).setText(R.string.dlg_loading_title);
		((TextView)dialog.findViewById(R.id.text)).setText(R.string.dlg_loading_message);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Because it is not cancelable, neither the back key nor an outside touch closes the
		// dialog, so it closes only through dismiss().
		setCancelable(false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Replays a dismissal requested while paused. isResumed() is now true, so dismiss() goes through
		// and does not set the flag again.
		if (pendingDismiss)
		{
			dismiss();
		}
	}
}
