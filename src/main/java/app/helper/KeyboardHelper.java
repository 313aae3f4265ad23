/*
 * Hides or shows the soft keyboard with one code path for API 30 and up and another for older
 * versions. Newer versions act through the view's WindowInsetsController. Older versions use
 * InputMethodManager, which needs a view with a window token. Any failure is swallowed, so callers
 * get no error and the keyboard may just stay as it was.
 */
package app.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {

    public static void hideKeyboard(Activity activity, View anchorView) {
        try {
            // On API 30 and up, only anchorView is used and activity is ignored. A null anchor or
            // a null controller means nothing happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // For API 30 (Android R) or higher
                if (anchorView != null) {
                    WindowInsetsController controller = anchorView.getWindowInsetsController();
                    if (controller != null) {
                        controller.hide(WindowInsets.Type.ime());
                    }
                }
            } else {
                // For API below 30
                if (activity != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        View focusView = activity.getCurrentFocus();
                        // The window token comes from the first view that has one: the focused
                        // view, then anchorView, then the activity's content view.
                        if (focusView == null || focusView.getWindowToken() == null) {
                            focusView = anchorView;
                        }
                        if (focusView == null || focusView.getWindowToken() == null) {
                            focusView = activity.findViewById(android.R.id.content);
                        }
                        Window window = activity.getWindow();
                        if (window != null) {
                            // The window is switched to resize mode before hiding, so the layout
                            // fills the space the keyboard leaves.
                            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        }
                        imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static void showKeyboard(Activity activity, View targetView) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // For API 30 (Android R) or higher
                if (targetView != null) {
                    // Focus is requested first so that the keyboard that opens types into this
                    // view.
                    targetView.requestFocus();
                    WindowInsetsController controller = targetView.getWindowInsetsController();
                    if (controller != null) {
                        controller.show(WindowInsets.Type.ime());
                    }
                }
            } else {
                // For API below 30
                if (activity != null) {
                    // A null targetView throws here and ends in the NullPointerException catch, so
                    // nothing is shown.
                    targetView.requestFocus();
                    showSoftInputLegacy(activity, targetView);
                }
            }
        } catch (NullPointerException ignored) {
        }
    }

    private static void showSoftInputLegacy(Activity activity, View targetView) {
        Window window = activity.getWindow();
        if (window != null) {
            // ALWAYS_VISIBLE keeps the keyboard open for this window, and ADJUST_RESIZE shrinks
            // the layout to make room for it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it open.
            imm.showSoftInput(targetView, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
