package app.dialog;

import android.app.Dialog;
import android.view.ViewGroup;

/**
 * Window set-up for dialogs drawn from their own layout: a transparent window before the content
 * is set, and a full-width window once it is.
 */
final class DialogWindowHelper
{
	private DialogWindowHelper()
	{
	}

	static void beforeContent(Dialog dialog)
	{
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}

	static void afterContent(Dialog dialog)
	{
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
