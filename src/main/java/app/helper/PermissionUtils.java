/*
 * Finds which location permissions the app still has to ask for. It reads the permissions the
 * package declares, keeps only those not yet granted, not flagged as never-ask and matching fine
 * or coarse location, then requests them. Never-ask flags live in a private SharedPreferences file
 * named PERMISSIONS, keyed by permission name.
 */
package app.helper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    public static String[] getRequestedPermissions(Application application) {
        PackageInfo info;
        // Stays empty if the lookup throws; requestedPermissions itself can be null when nothing
        // is declared, which the next method accepts.
        String[] permissions = new String[0];
        try {
            info = application.getPackageManager().getPackageInfo(
                    application.getPackageName(), PackageManager.GET_PERMISSIONS);
            permissions = info.requestedPermissions;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return permissions;
    }

    public static List<String> getNeededPermissions(Application application, String[] permissions) {
        List<String> permissionsList = new ArrayList<>();

        // Null or empty input yields an empty list rather than an error.
        if (permissions == null || permissions.length <= 0) return permissionsList;

        for (String permission : permissions) {

            if (permission.isEmpty()) continue;

            // Permissions the user marked as never-ask are skipped even when not granted.
            if (isNeverAskPermission(application, permission)) {
                continue;
            }

            if (ContextCompat.checkSelfPermission(application, permission)
                    != PackageManager.PERMISSION_GRANTED) {

                ArrayList<String> locationPermissions = new ArrayList<String>() {{
                    add(Manifest.permission.ACCESS_FINE_LOCATION);
                    add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }};

                // Any other ungranted permission is ignored; only the two location permissions are
                // ever returned.
                if (locationPermissions.contains(permission)) {
                    permissionsList.add(permission);
                }
            }

        }
        return permissionsList;
    }

    public static void requestPermissions(Activity activity, List<String> permissions) {

        if (permissions.size() > 0) {
            String[] permissionsArray = new String[permissions.size()];

            for (int i = 0; i < permissions.size(); i++) {
                permissionsArray[i] = permissions.get(i);
            }

            // Request code 1 identifies this request in the activity's permission result callback;
            // an empty list sends no request.
            ActivityCompat.requestPermissions(
                    activity,
                    permissionsArray,
                    1);
        }
    }

    public static boolean isNeverAskPermission(Application application, String permission) {
        SharedPreferences sharedPreferences = application.getSharedPreferences("PERMISSIONS", Context.MODE_PRIVATE);
        // Unset entries read as false, so every permission is askable until flagged.
        return sharedPreferences.getBoolean(permission, false);
    }

    public static void setNeverAskPermission(Application application, String permission, boolean value) {
        SharedPreferences sharedPreferences = application.getSharedPreferences("PERMISSIONS", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(permission, value).apply();
    }

}
