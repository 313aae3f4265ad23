/*
 * Tests the camera permission screen. Its continue button requests only CAMERA. A grant finishes
 * the screen with RESULT_OK. A denial shows a MessageDialog whose OK opens this app's details page
 * in the system settings and finishes with RESULT_CANCELED. Robolectric records the request
 * without asking anyone, so the tests deliver onRequestPermissionsResult themselves.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import app.dialog.MessageDialog;
import net.payiq.korsisaari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsCameraActivityTest {
    /**
     * JUnit makes a new instance for each test, so this field initializer gives every test its own
     * freshly set-up activity.
     */
    private final PermissionsCameraActivity activity = Robolectric.setupActivity(PermissionsCameraActivity.class);

    /**
     * Presses continue, runs the posted work, checks that exactly CAMERA was requested and returns
     * the request, so the test can answer with its request code.
     */
    private ShadowActivity.PermissionsRequest askCamera() {
        activity.findViewById(R.id.continueButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        return request;
    }

    @Test
    public void grantedCameraReturnsOk() {
        ShadowActivity.PermissionsRequest request = askCamera();

        // The recorded request code is passed back so the activity can match the answer to its
        // request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void refusedCameraOffersTheAppSettings() {
        ShadowActivity.PermissionsRequest request = askCamera();

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by the tag MessageDialog's class name; idling first lets the
        // fragment transaction that shows it run.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MessageDialog.class.getName())).getDialog();
        dialog.findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app through a "package:" URI of its own package name.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
