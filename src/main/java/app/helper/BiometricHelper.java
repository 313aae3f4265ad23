package app.helper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Whether the device can identify its user by biometrics (a fingerprint, a face), so that the PIN
 * may be given that way. Uses the platform's BiometricManager (API 29 and later), its
 * FingerprintManager before that; below API 23 no biometrics are used.
 */
public class BiometricHelper {
    private BiometricManager biometricManager;
    private FingerprintManager fingerprintManager;

    public void init(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            biometricManager = activity.getSystemService(BiometricManager.class);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = activity.getSystemService(FingerprintManager.class);
        }
    }

    /**
     * True when the device has biometric hardware with a biometric enrolled and the app may use it;
     * false before init.
     */
    @SuppressWarnings("deprecation")
    public boolean canUseBiometric(Activity activity) {
        if (biometricManager != null) {
            int result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    : biometricManager.canAuthenticate();
            return result == BiometricManager.BIOMETRIC_SUCCESS;
        }
        if (fingerprintManager != null && activity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT)
                == PackageManager.PERMISSION_GRANTED) {
            return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        }
        return false;
    }
}
