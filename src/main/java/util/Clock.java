package util;

/**
 * The app's one clock.
 */
public class Clock {
    private static final Clock INSTANCE = new Clock();

    public static Clock getInstance() {
        return INSTANCE;
    }

    /**
     * Current time in epoch milliseconds.
     */
    public long now() {
        return System.currentTimeMillis();
    }
}
