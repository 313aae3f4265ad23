/*
 * Asks for the camera permission and reports the outcome as the activity result. onCreate fills
 * the explanation texts and sets RESULT_CANCELED as the default. The continue button goes through
 * AppSession.requestPermission; its callback's onSuccess reads the permission name from the
 * response and starts the system request with the code from PermissionRequestCodes.
 * onRequestPermissionsResult maps that code back to a permission. When the camera is granted it
 * returns RESULT_OK; when it is denied with no rationale it offers the app settings page; in every
 * other case it closes or stays open, still cancelled.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import app.dialog.MessageDialog;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.helper.LanguageHelper;
import app.helper.StatusBarColorHelper;

import net.payiq.korsisaari.R;

import callback.ApiResponseCallback;
import shop.model.ApiResponse;
import session.AppSession;
import session.PermissionRequestCodes;

public class PermissionsCameraActivity extends AppCompatActivity
{
	/**
	 * The layout may not contain this view, hence the null check before it is used.
	 */
	TextView toolbarTitle = null;

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(LanguageHelper.applyCurrentLanguage(base));
	}
	
    // OnClickListener for the continue-button
	private void onContinueButtonClick(Button button, View view)
	{
		// The button itself is passed on as the view; the clicked view argument is ignored.
		onContinueClick(button);
	}

	// Called from click-action after the user has responded to the opt-out dialog
	private void onPermissionDialogResult(DialogInterface dlg, int id)
	{
		// Both buttons close the activity with the default RESULT_CANCELED; the positive one also
		// opens the system settings page.
		if (id == DialogInterface.BUTTON_POSITIVE)
		{
			// Respond to positive button press
			finish();

		    // Open the app-settings page in the Android Settings application
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The settings page starts in its own task because this activity is already finishing.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		else if (id == DialogInterface.BUTTON_NEGATIVE)
		{
			// Respond to negative button press
			finish();
		}
	}

	public synchronized void onContinueClick(View view)
	{
		// The system dialog isn't shown here; it starts only if AppSession answers through the
		// callback's onSuccess.
		AppSession.getInstance().requestPermission(this, new PermissionRequestCallback(), Manifest.permission.CAMERA);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_camera_permission);

		StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayShowTitleEnabled(false);

		// Set as the default so that every exit except a granted permission, including back,
		// reports a cancel.
		setResult(RESULT_CANCELED);

		TextView permissionText = findViewById(R.id.permissionText);
		TextView permissionHeader = findViewById(R.id.permissionHeader);
		Button button = findViewById(R.id.continueButton);

		String permissionInfoText = getResources().getString(R.string.permissions_camera);
		String permissionHeaderText = getResources().getString(R.string.permissions_header_camera);
		
		permissionText.setText(permissionInfoText);
		permissionHeader.setText(permissionHeaderText);

		toolbarTitle = findViewById(R.id.toolbar_title);
		
		if (toolbarTitle != null)
		{
			toolbarTitle.setVisibility (View.VISIBLE);
			toolbarTitle.setText(R.string.app_name);
		}
		
		// The lambda captures the button so the listener receives it instead of the clicked view.
		button.setOnClickListener((view) -> onContinueButtonClick(button, view));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without inflating anything, so no menu items are shown.
		return true;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Make sure that the callback is actually for PermissionsCameraActivity
		String permission = PermissionRequestCodes.permissionsByRequestCode.get(requestCode);
		
		// Request codes that don't map to the camera permission are ignored.
		if (Manifest.permission.CAMERA.equals(permission))
		{
			// An empty result array, as when the request is interrupted, leaves the activity open
			// and unchanged.
			if (grantResults.length > 0)
			{
				// Should we show an explanation?
			    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) 
			    {
			        // Close without showing our explanation
			    	finish();
			    } 
			    else
			    {
					// Only one permission was requested, so the first entry is the only result.
					int status = grantResults[0];
	
					if (status == PackageManager.PERMISSION_DENIED)
					{
						// Show explanation and open the app-settings page when pressing the positive button
						MessageDialog.showMessageFull(
								getSupportFragmentManager(), 
								R.string.permissions_camera, 
								R.string.camera_rights_required_scanning_message,
								R.string.dlg_common_button_ok, R.string.dlg_common_button_cancel,
								(dlg, id) -> onPermissionDialogResult(dlg, id));					
					}
					else if (status == PackageManager.PERMISSION_GRANTED)
					{
						// The only path that reports RESULT_OK to the caller.
						setResult(RESULT_OK);
						finish();
					}
			    }
			}
		}
	}

	// Callback for the permission request started through AppSession.requestPermission
	private class PermissionRequestCallback implements ApiResponseCallback
	{

		@Override
		public boolean onSuccess(ApiResponse result)
		{
			// Start camera permission request process in this activity, because all permission requests have to be run from the activity
			String permission = result.getData(String.class);
			// The permission must have an entry in requestCodesByPermission, because intValue() is
			// called on the looked-up value.
			ActivityCompat.requestPermissions(PermissionsCameraActivity.this, new String[] { permission }, PermissionRequestCodes.requestCodesByPermission.get(permission).intValue());
			return false;
		}

		@Override
		public boolean onError(ApiResponse result)
		{
			// Errors are ignored, so the activity stays open and the user can press continue
			// again.
			return false;
		}
	}
	
}
