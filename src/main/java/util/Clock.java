package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's one clock.
 */
public class Clock {
    private static final Clock INSTANCE = new Clock();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    public static Clock getInstance() {
        return INSTANCE;
    }

    /**
     * Current time in epoch milliseconds.
     */
    public long now() {
        return System.currentTimeMillis();
    }

    /**
     * The format of the times in the server's data, "yyyy-MM-dd HH:mm:ss".
     */
    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * Epoch milliseconds of a time in the server's format; 0 when empty or not a time.
     */
    public synchronized long parseTime(String time) {
        try {
            return dateFormat.parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * The time of epoch milliseconds in the server's format, "yyyy-MM-dd HH:mm:ss".
     */
    public synchronized String formatTimestamp(long millis) {
        return dateFormat.format(new Date(millis));
    }
}
