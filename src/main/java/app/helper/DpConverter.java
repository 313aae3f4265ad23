package app.helper;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent pixels to the screen's pixels.
 */
public class DpConverter {

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
