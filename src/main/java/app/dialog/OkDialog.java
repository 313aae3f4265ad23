/*
 * Shows a message dialog in a fragment with a single working button. Text comes from strings or
 * from string resource ids, which static factories set before the fragment transaction runs.
 * onCreateDialog reads those fields into the ok_dialog layout and hides the title or message view
 * when it has no text. A click listener, when given, receives BUTTON_POSITIVE from the button or
 * BUTTON_NEGATIVE from onDismiss on any other close, never both. The retained instance keeps the
 * listener across configuration changes.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import net.payiq.korsisaari.R;

public class OkDialog extends DialogFragment
{

	private static final String TAG = OkDialog.class.getName();

	private boolean hasTitle;
	private String title;
	private String message;
	private int titleRes;
	private int messageRes;
	/**
	 * Zero selects dlg_common_button_ok; a non-zero value is read as a string resource id.
	 */
	private int buttonTextRes = 0;
	private DialogInterface.OnClickListener listener;
	private DialogInterface.OnDismissListener dismissListener;

	public static void showMessage(FragmentManager manager, int titleRes, int messageRes)
	{
		showMessageWithListener(manager, titleRes, messageRes, null);
	}

	/**
	 * With a null listener the button only closes the dialog. With a listener it reports
	 * BUTTON_POSITIVE, or BUTTON_NEGATIVE when the dialog is closed another way.
	 */
	public static void showMessageWithListener(FragmentManager manager, int titleRes, int messageRes, DialogInterface.OnClickListener listener)
	{
		OkDialog dialog = new OkDialog();
		dialog.hasTitle = false;
		dialog.titleRes = titleRes;
		dialog.messageRes = messageRes;
		dialog.listener = listener;
		try
		{
			// The add is committed allowing state loss, so it works after the state was saved but
			// may not survive a restore. Failures are only logged.
			manager.beginTransaction().add(dialog, OkDialog.TAG).commitAllowingStateLoss();
		}
		catch (Exception err)
		{
			Log.e(OkDialog.TAG, "Exception", err);
		}
	}

	/**
	 * Only a title is taken; message stays null, so its view is hidden.
	 */
	public static void showTitledWithListener(FragmentManager manager, String title, DialogInterface.OnClickListener listener)
	{
		OkDialog dialog = new OkDialog();
		dialog.hasTitle = true;
		dialog.title = title;
		dialog.listener = listener;
		try
		{
			manager.beginTransaction().add(dialog, OkDialog.TAG).commitAllowingStateLoss();
		}
		catch (Exception err)
		{
			Log.e(OkDialog.TAG, "Exception", err);
		}
	}

	/**
	 * Reached only without a listener, so nothing is reported.
	 */
	private void onOkClicked(View view)
	{
		listener = null;
		dismiss();
	}

	/**
	 * Clearing the listener before dismiss() keeps onDismiss from also reporting BUTTON_NEGATIVE.
	 */
	private void onPositiveClicked(Dialog dialog, View view)
	{
		listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
		listener = null;
		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Dialog dialog = new Dialog(getActivity(), R.style.AppCompatDialogStyle);
		dialog.setCanceledOnTouchOutside(false);
		try
		{
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		catch (Exception err)
		{

		}
		dialog.setContentView(R.layout.ok_dialog);

		int actualButtonRes = R.string.dlg_common_button_ok;
		if (buttonTextRes != 0)
		{
			actualButtonRes = buttonTextRes;
		}

		TextView title = dialog.findViewById(R.id.text_title);
		TextView message = dialog.findViewById(R.id.text_message);
		// The string path hides the title or message view when the text is null or empty; the
		// resource path hides it when the id is 0.
		if (hasTitle)
		{
			if (this.title == null || this.title.isEmpty())
			{
				title.setVisibility(View.GONE);
			}
			else
			{
				title.setVisibility(View.VISIBLE);
				title.setText(this.title);
			}
			if (this.message == null || this.message.isEmpty())
			{
				message.setVisibility(View.GONE);
			}
			else
			{
				message.setVisibility(View.VISIBLE);
				message.setText(this.message);
			}
		}
		else
		{
			if (titleRes != 0)
			{
				title.setText(getResources().getString(titleRes));
			}
			else
			{
				title.setVisibility(View.GONE);
			}
			if (messageRes != 0)
			{
				// An id that fails to load is ignored and the message view is left unchanged.
				try
				{
					message.setText(getResources().getString(messageRes));
				}
				catch (Exception err)
				{
				}
			}
			else
			{
				message.setVisibility(View.GONE);
			}

			if (buttonTextRes != 0)
			{
				actualButtonRes = buttonTextRes;
			}
		}
		String ok = getResources().getString(actualButtonRes);

		Button buttonOk = dialog.findViewById(R.id.buttonOk);
		// The layout has a cancel button. It is hidden when there is no listener; when a listener
		// is set, this code leaves it as the layout defines it.
		Button buttonCancel = dialog.findViewById(R.id.buttonCancel);

		try
		{
			if (listener == null)
			{
				buttonOk.setOnClickListener(v -> onOkClicked(v));
				buttonOk.setText(ok);
				buttonCancel.setVisibility(View.GONE);
			}
			else
			{
				String positiveText = getResources().getString(actualButtonRes);
				buttonOk.setOnClickListener(v -> onPositiveClicked(dialog, v));
				buttonOk.setText(positiveText);
			}
		}
		catch (Exception err)
		{

		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	/**
	 * Listener exceptions are not caught here, unlike MessageDialog. Each listener fires at most
	 * once. The dismissal of a configuration change, after which the retained fragment shows the
	 * dialog again, is no answer.
	 */
	@Override
	public void onDismiss(DialogInterface di)
	{
		super.onDismiss(di);
		if (dismissListener != null)
		{
			dismissListener.onDismiss(di);
			dismissListener = null;
		}
		// Example: a back-key close with a listener and no rotation sends BUTTON_NEGATIVE once and
		// clears the listener.
		if (listener != null && !getActivity().isChangingConfigurations())
		{
			listener.onClick(di, DialogInterface.BUTTON_NEGATIVE);
			listener = null;
			dismiss();
		}
	}
}
