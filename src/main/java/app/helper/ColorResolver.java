package app.helper;

import android.content.Context;

import net.payiq.korsisaari.R;

public class ColorResolver {

    /**
     * Names are matched exactly and case-sensitively. An unknown name returns 0, a fully
     * transparent color int. A null name makes the switch throw NullPointerException. Colors
     * resolve through the given context, so its configuration picks resource variants such as
     * night colors.
     */
    public static int getNamedColor(Context context, String color) {
        int result = 0;
        switch (color) {
            case "main":
                return androidx.core.content.ContextCompat.getColor(context, R.color.app_main_text_tint);
            case "success":
                return androidx.core.content.ContextCompat.getColor(context, R.color.success);
            case "highlight":
                return androidx.core.content.ContextCompat.getColor(context, R.color.highlight);
            case "secondary":
                return androidx.core.content.ContextCompat.getColor(context, R.color.secondary);
            case "green":
                return androidx.core.content.ContextCompat.getColor(context, R.color.green);
            case "white":
                return androidx.core.content.ContextCompat.getColor(context, R.color.white);
            case "yellow":
                return androidx.core.content.ContextCompat.getColor(context, R.color.yellow);
            case "black":
                return androidx.core.content.ContextCompat.getColor(context, R.color.black);
            case "red":
                return androidx.core.content.ContextCompat.getColor(context, R.color.red);
            case "critical":
                return androidx.core.content.ContextCompat.getColor(context, R.color.critical);
            case "warning":
                return androidx.core.content.ContextCompat.getColor(context, R.color.warning);
            case "blue":
                return androidx.core.content.ContextCompat.getColor(context, R.color.blue);
        }

        return result;
    }
}
