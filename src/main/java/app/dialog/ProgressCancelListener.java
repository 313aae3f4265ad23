package app.dialog;

/**
 * Told when the user backs out of a ProgressDialog.
 */
public interface ProgressCancelListener
{
	void onProgressCancelled();
}
