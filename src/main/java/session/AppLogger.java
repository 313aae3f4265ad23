package session;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's own log of events, for support: with the user's app logger on (UserData), each event
 * goes on a line of app.log in the app's files; it always goes to the system log.
 */
public class AppLogger {

    public synchronized void log(String event, String message) {
        Log.i("AppLogger", event + ": " + message);
        AppSession session = AppSession.getInstance();
        if (!session.getUserData().isAppLoggerEnabled()) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        try (FileWriter out = new FileWriter(session.getContext().getFileStreamPath("app.log"), true)) {
            out.write(time + " " + event + " " + message + "\n");
        } catch (IOException e) {
            Log.e("AppLogger", "could not write the log", e);
        }
    }
}
