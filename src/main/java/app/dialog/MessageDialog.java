/*
 * Shows a message in a fragment dialog with an OK button and, when a click listener is given, a
 * second cancel-style button. The static factories fill the fields of a new instance and add it by
 * tag in a fragment transaction. onCreateDialog later reads those fields into the message_dialog
 * layout, so they must be set before the transaction runs. The listener gets at most one answer: a
 * button handler reports POSITIVE or NEGATIVE and clears it, and onDismiss reports NEGATIVE for
 * any other close while it is still set.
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

public class MessageDialog extends DialogFragment
{

	/**
	 * Fully qualified class name, used as the log tag and as the fragment tag by every factory
	 * except showTitledTaggedListener, which takes the caller's tag.
	 */
	private static final String TAG = MessageDialog.class.getName();

	/**
	 * Picks the text source in onCreateDialog: true uses the title and message strings, false uses
	 * titleRes and messageRes. Each factory sets it, so it does not depend on whether a title is
	 * present.
	 */
	private boolean hasTitle;
	private String title;
	private String message;
	private int titleRes;
	private int messageRes;
	/**
	 * Zero means the default button text (OK for positive, cancel for negative); any other value
	 * is read as a string resource id.
	 */
	private int positiveTextRes = 0;
	private int negativeTextRes = 0;
	/**
	 * Null shows only the OK button; non-null shows both buttons, gets at most one answer and is
	 * then cleared.
	 */
	private DialogInterface.OnClickListener listener;
	private DialogInterface.OnDismissListener dismissListener;

	/**
	 * Only wired when a listener was set at creation, so listener is non-null on the first click.
	 * Clearing it before dismiss() keeps onDismiss from calling it again with BUTTON_NEGATIVE.
	 */
	private void onNegativeClicked(Dialog dialog, View view)
	{
		listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
		listener = null;
		dismiss();
	}

	/**
	 * Without a listener only the OK button is shown and no answer is reported.
	 */
	public static MessageDialog showMessage(FragmentManager manager, int titleRes, int messageRes)
	{
		return showMessageWithListener(manager, titleRes, messageRes, null);
	}

	public static MessageDialog showMessageWithListener(FragmentManager manager, int titleRes, int messageRes, DialogInterface.OnClickListener listener)
	{
		MessageDialog dialog = new MessageDialog();
		dialog.hasTitle = false;
		dialog.titleRes = titleRes;
		dialog.messageRes = messageRes;
		dialog.listener = listener;
		// commitAllowingStateLoss lets the add go through after the activity state was saved, but
		// then the dialog may be missing after a restore. Any exception is logged and the instance
		// is still returned.
		try
		{
			manager.beginTransaction().add(dialog, MessageDialog.TAG).commitAllowingStateLoss();
		}
		catch (Exception err)
		{
			Log.e(MessageDialog.TAG, "Exception", err);
		}
		return dialog;
	}

	/**
	 * Same as showMessageWithListener with titleRes 0, so the title view is hidden.
	 */
	public static MessageDialog showMessageWithTextRes(FragmentManager manager, int messageRes, DialogInterface.OnClickListener listener)
	{
		MessageDialog dialog = new MessageDialog();
		dialog.hasTitle = false;
		dialog.titleRes = 0;
		dialog.messageRes = messageRes;
		dialog.listener = listener;
		try
		{
			manager.beginTransaction().add(dialog, MessageDialog.TAG).commitAllowingStateLoss();
		}
		catch (Exception err)
		{
			Log.e(MessageDialog.TAG, "Exception", err);
		}
		return dialog;
	}


	public static MessageDialog showTitled(FragmentManager manager, String title, String message)
	{
		return showTitledWithListener(manager, title, message, null);
	}

	public static MessageDialog showTitledWithListener(FragmentManager manager, String title, String message, DialogInterface.OnClickListener listener)
	{
		MessageDialog dialog = new MessageDialog();
		dialog.hasTitle = true;
		dialog.title = title;
		dialog.message = message;
		dialog.listener = listener;
		try
		{
			manager.beginTransaction().add(dialog, MessageDialog.TAG).commitAllowingStateLoss();
		}
		catch (Exception err)
		{
			Log.e(MessageDialog.TAG, "Exception", err);
		}
		return dialog;
	}

	/**
	 * The only factory that takes a caller tag, so several of these dialogs can be told apart with
	 * findFragmentByTag.
	 */
	public static MessageDialog showTitledTaggedListener(FragmentManager manager, String title, String message, DialogInterface.OnClickListener listener, final String tag)
	{
		MessageDialog dialog = new MessageDialog();
		dialog.hasTitle = true;
		dialog.title = title;
		dialog.message = message;
		dialog.listener = listener;
		try
		{
			manager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
		}
		catch (Exception err)
		{
			Log.e(MessageDialog.TAG, "Exception", err);
		}
		return dialog;
	}

	/**
	 * Unlike the other factories, this one and showTitledFull return nothing, so a dismiss
	 * listener cannot be set on the dialogs they create.
	 */
	public static void showMessageFull(FragmentManager manager, int titleRes, int messageRes, int positiveTextRes, int negativeTextRes, DialogInterface.OnClickListener listener)
	{
		MessageDialog dialog = new MessageDialog();
		dialog.hasTitle = false;
		dialog.titleRes = titleRes;
		dialog.messageRes = messageRes;
		dialog.positiveTextRes = positiveTextRes;
		dialog.negativeTextRes = negativeTextRes;
		dialog.listener = listener;
		try
		{
			manager.beginTransaction().add(dialog, MessageDialog.TAG).commitAllowingStateLoss();
		}
		catch (Exception err)
		{
			Log.e(MessageDialog.TAG, "Exception", err);
		}
	}

	public static void showTitledFull(FragmentManager manager, String title, String message, int positiveTextRes, int negativeTextRes, DialogInterface.OnClickListener listener)
	{
		MessageDialog dialog = new MessageDialog();
		dialog.hasTitle = true;
		dialog.title = title;
		dialog.message = message;
		dialog.positiveTextRes = positiveTextRes;
		dialog.negativeTextRes = negativeTextRes;
		dialog.listener = listener;
		try
		{
			manager.beginTransaction().add(dialog, MessageDialog.TAG).commitAllowingStateLoss();
		}
		catch (Exception err)
		{
			Log.e(MessageDialog.TAG, "Exception", err);
		}
	}

	/**
	 * Reached only when listener is null, so nothing is reported; clearing it changes nothing.
	 */
	private void onOkClicked(View view)
	{
		listener = null;
		dismiss();
	}

	/**
	 * Same rule as the negative button: clear the listener before dismiss() so onDismiss does not also
	 * report BUTTON_NEGATIVE.
	 */
	private void onPositiveClicked(Dialog dialog, View view)
	{
		listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
		listener = null;
		dismiss();
	}

	/**
	 * Runs once in onDismiss for any close, before the click listener. Set it on the instance a
	 * factory returns.
	 */
	public void setDismissListener(DialogInterface.OnDismissListener listener)
	{
		dismissListener = listener;
	}

	/**
	 * Ignores this instance and creates a separate dialog with no click listener.
	 */
	public MessageDialog showTitledTagged(String title, String message, String tag, FragmentManager manager)
	{
		return showTitledTaggedListener(manager, title, message, null, tag);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Dialog dialog = new Dialog(getActivity(), R.style.AppCompatDialogStyle);
		// A touch outside does not close it, but the back key can, and with a listener set that
		// close reaches onDismiss as BUTTON_NEGATIVE.
		dialog.setCanceledOnTouchOutside(false);
		try
		{
			// Window setup failures are swallowed so the dialog still gets its content view.
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		catch (Exception err)
		{

		}
		dialog.setContentView(R.layout.message_dialog);

		// Defaults come first: positiveTextRes 0 keeps dlg_common_button_ok, and a non-zero id
		// replaces it. The later check in the resource branch repeats this with the same result.
		int actualPositiveRes = R.string.dlg_common_button_ok;
		if (positiveTextRes != 0)
		{
			actualPositiveRes = positiveTextRes;
		}
		int actualNegativeRes = R.string.dlg_common_button_cancel;
		if (negativeTextRes != 0)
		{
			actualNegativeRes = negativeTextRes;
		}

		TextView title = dialog.findViewById(R.id.text_title);
		TextView message = dialog.findViewById(R.id.text_message);
		if (hasTitle)
		{
			// A null or empty title hides the title view; the message is set as given, even when
			// it is null.
			if (this.title == null || this.title.isEmpty())
			{
				title.setVisibility(View.GONE);
			}
			else
			{
				title.setVisibility(View.VISIBLE);
				title.setText(this.title);
			}
			message.setText(this.message);
		}
		else
		{
			// titleRes 0 hides the title; messageRes 0 leaves the message view unchanged, and an
			// id that fails to load is ignored.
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
				try
				{
					message.setText(getResources().getString(messageRes));
				}
				catch (Exception err)
				{
				}
			}

			if (positiveTextRes != 0)
			{
				actualPositiveRes = positiveTextRes;
			}
			if (negativeTextRes != 0)
			{
				actualNegativeRes = negativeTextRes;
			}
		}
		String ok = getResources().getString(actualPositiveRes);

		Button buttonOk = dialog.findViewById(R.id.buttonOk);
		Button buttonCancel = dialog.findViewById(R.id.buttonCancel);

		buttonCancel.setText(getResources().getString(actualNegativeRes));
		try
		{
			// With no listener there is one OK button that only closes. With a listener, both
			// buttons report and close; the cancel text set above is set again with the same
			// value.
			if (listener == null)
			{
				buttonOk.setOnClickListener(v -> onOkClicked(v));
				buttonOk.setText(ok);
				buttonCancel.setVisibility(View.GONE);
			}
			else
			{
				String positiveText = getResources().getString(actualPositiveRes);
				buttonOk.setOnClickListener(v -> onPositiveClicked(dialog, v));
				buttonOk.setText(positiveText);

				String negativeText = getResources().getString(actualNegativeRes);
				buttonCancel.setOnClickListener(v -> onNegativeClicked(dialog, v));
				buttonCancel.setText(negativeText);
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
		// As in OkDialog, the fragment object is kept across configuration changes, so the texts and
		// the listener set by the factories remain.
		setRetainInstance(true);
	}

	/**
	 * Any close that leaves a listener set is reported as BUTTON_NEGATIVE, so callers see a plain
	 * dismissal as a cancel, except the one of a configuration change, after which the retained
	 * fragment shows the dialog again. Both listeners fire at most once.
	 */
	@Override
	public void onDismiss(DialogInterface di)
	{
		// super runs first. An exception from either listener, or from a null activity, is logged
		// and not thrown.
		super.onDismiss(di);
		try
		{
			if (dismissListener != null)
			{
				dismissListener.onDismiss(di);
				dismissListener = null;
			}
			// Example: a back-key close with a listener set and no rotation sends BUTTON_NEGATIVE
			// once. During a rotation the listener is kept for the recreated dialog.
			if (listener != null && !getActivity().isChangingConfigurations())
			{
				listener.onClick(di, DialogInterface.BUTTON_NEGATIVE);
				listener = null;
				dismiss();
			}
		}
		catch (Exception err)
		{
			Log.e(TAG, "exception onDismiss", err);
		}
	}
}
