package session;

import android.Manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * The request code of each runtime permission that the app asks for through
 * AppSession.requestPermission, both ways. Code 1 is the location request of PermissionUtils.
 */
public final class PermissionRequestCodes {
    public static final Map<String, Integer> requestCodesByPermission = new HashMap<>();
    public static final Map<Integer, String> permissionsByRequestCode = new HashMap<>();

    static {
        add(Manifest.permission.CAMERA, 2);
    }

    private PermissionRequestCodes() {
    }

    private static void add(String permission, int requestCode) {
        requestCodesByPermission.put(permission, requestCode);
        permissionsByRequestCode.put(requestCode, permission);
    }
}
