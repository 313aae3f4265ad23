/*
 * Checks the launcher start of the start activity under Robolectric. It builds the activity from a
 * MAIN/LAUNCHER intent and waits on the view model's last fragment tag until the permission screen
 * shows. It then presses Allow and hands a granted result back to the activity. Finally it waits
 * until the login choice screen is visible.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.lifecycle.ViewModelProvider;

import backend.BackendServer;
import net.payiq.korsisaari.R;
import session.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartActivityTest {
    @Test
    public void launcherStartAsksForLocationThenOffersTheLogins() throws Exception {
        // The server must be running before reset is called on it; reset gives this test the
        // server's reset state.
        BackendServer.startOnce();
        BackendServer.reset();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        AppStartActivity activity = Robolectric.buildActivity(AppStartActivity.class, launch).setup().get();
        // ViewModelProvider scoped to the activity returns the instance already stored for it, so
        // the tag read here is the one the activity's screens set.
        AppStartViewModel vm = new ViewModelProvider(activity).get(AppStartViewModel.class);
        MainLooper.idleUntil(() -> "permission".equals(vm.getLastFragment()));

        activity.findViewById(R.id.permissionAllowButton).performClick();
        // Robolectric records the permission request instead of showing a system dialog, so the
        // test has to answer it itself.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        Application app = RuntimeEnvironment.getApplication();
        // Granting on the shadow application alone does not call the activity back.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The callback is made by hand with the recorded request code and an all-granted array of
        // the same length as the permission list.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        MainLooper.idleUntil(() -> "loginSelect".equals(vm.getLastFragment()));
        assertTrue(activity.findViewById(R.id.loginSelectLogin).isShown());
    }
}
