package exit;

import android.app.Activity;
import android.os.Process;

/**
 * Ends the app when the user confirms the exit: the activity's task (when one is given) is
 * finished, then the app's process.
 */
public class AppExit {

    public static void exit(Activity activity) {
        if (activity != null) {
            activity.finishAffinity();
        }
        Process.killProcess(Process.myPid());
    }
}
