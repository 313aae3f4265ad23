package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import net.payiq.korsisaari.R;

/**
 * Subclasses give only the layout; every dialog closes the back key and schedules dismiss() after a
 * timeout.
 */
abstract public class BaseDialog extends DialogFragment
{

	/**
	 * Returning true for KEYCODE_BACK consumes the key, so back does not close the dialog.
	 */
	private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Started on every onCreateDialog; each run calls dismiss() once about 8000 ms later.
		BaseDialog.TimeoutThread timeoutThread = new BaseDialog.TimeoutThread(); // Убить через некоторое время
		timeoutThread.start();
		final Dialog dialog = new Dialog(getActivity(), R.style.AppCompatDialogStyle);
		configureKeyListener(dialog);

		// The window feature must be requested before setContentView, or Android throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		DialogWindowHelper.beforeContent(dialog);
		dialog.setContentView(getLayoutResId());
		DialogWindowHelper.afterContent(dialog);
		return dialog;
	}

	abstract protected int getLayoutResId(); // Получить ресурс макета

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * If the sleep is interrupted, dismiss() still runs right away. It is skipped when the fragment is
	 * no longer attached to an activity.
	 */
	protected class TimeoutThread extends Thread
	{

		private final DialogFragment fragment;

		protected TimeoutThread()
		{
			fragment = BaseDialog.this;
		}

		@Override
		public void run()
		{
			try
			{
				Thread.sleep(8000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			if (fragment != null)
			{
				Activity activity = fragment.getActivity();
				if (activity != null)
				{
					activity.runOnUiThread(fragment::dismiss);
				}
			}
		}

	}

	void configureKeyListener(Dialog dialog)
	{
		dialog.setOnKeyListener((di, keyCode, event) -> isBackKey(di, keyCode, event));
	}
}
