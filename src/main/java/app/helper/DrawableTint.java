package app.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;

/**
 * Formatting of dates, prices and amounts for display.
 */
public class DrawableTint {

    /**
     * Tints each drawable given (a view's compound drawables; empty places are null) in the colour.
     */
    public static void tint(Drawable[] drawables, int color) {
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                androidx.core.graphics.drawable.DrawableCompat.setTint(drawable.mutate(), color);
            }
        }
    }

    /** Weekday, date and clock time of an epoch-millisecond time, in the device's formats. */
    public static String formatDate(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }
}
