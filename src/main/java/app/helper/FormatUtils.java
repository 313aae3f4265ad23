package app.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.os.ConfigurationCompat;

import net.payiq.korsisaari.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formatting of dates, prices and amounts for display.
 */
public class FormatUtils {

    /**
     * Tints each drawable given (a view's compound drawables; empty places are null) in the colour.
     */
    public static void tint(Drawable[] drawables, int color) {
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                DrawableCompat.setTint(drawable.mutate(), color);
            }
        }
    }

    /** Weekday, date and clock time of an epoch-millisecond time, in the device's formats. */
    public static String formatDate(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    /** Weekday and date of an epoch-millisecond time, without the clock time. */
    public static String formatDay(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
    }

    /** The locale of the context's configuration, i.e. the app's language. */
    public static Locale getLocale(Context context) {
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }

    /** A price text with two decimals and the currency symbol; a non-number is returned as it is. */
    public static String formatPrice(String price, String currency) {
        try {
            return formatMoney(Locale.getDefault(), Double.parseDouble(price), currency);
        } catch (NumberFormatException e) {
            return price;
        }
    }

    /** An amount with two decimals in the app's locale and the currency symbol. */
    public static String formatAmount(Context context, double amount, String currency) {
        return formatMoney(getLocale(context), amount, currency);
    }

    private static String formatMoney(Locale locale, double amount, String currency) {
        return (String.format(locale, "%.2f", amount) + " " + new CurrencySymbols().getCurrencySymbol(currency)).trim();
    }

    /** The clock time with seconds of an epoch-millisecond time, in the default locale. */
    public static String formatLongTime(long millis) {
        return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(millis));
    }

    /**
     * A time span: as hours, minutes and seconds ("1:02:03") when format is empty, "timediff" or
     * "{longtime}", else through the date pattern format (for spans under a day); "" when format is
     * not a date pattern.
     */
    public static String formatTimeDiff(Context context, String format, long diffMillis) {
        if (format == null || format.isEmpty() || format.equals("timediff") || format.equals("{longtime}")) {
            return DateUtils.formatElapsedTime(diffMillis / 1000);
        }
        try {
            SimpleDateFormat pattern = new SimpleDateFormat(format, getLocale(context));
            pattern.setTimeZone(TimeZone.getTimeZone("UTC"));
            return pattern.format(new Date(diffMillis));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * The name of a travel card type to show (string travelcard_type_{type in lower case}); the
     * type itself when the app has no name for it.
     */
    public static String lookupCardType(String type, Context context) {
        int name = context.getResources().getIdentifier("travelcard_type_" + type.toLowerCase(Locale.ROOT),
                "string", context.getPackageName());
        return name != 0 ? context.getString(name) : type;
    }

    /**
     * A validity given in seconds as days, hours and minutes, leaving out the parts that are 0,
     * e.g. "1 h 30 min"; under a minute gives "0 min".
     */
    public static String formatValidity(Context context, long seconds) {
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        StringBuilder text = new StringBuilder();
        if (days > 0) {
            text.append(context.getString(R.string.validity_days, days)).append(' ');
        }
        if (hours > 0) {
            text.append(context.getString(R.string.validity_hours, hours)).append(' ');
        }
        if (minutes > 0 || text.length() == 0) {
            text.append(context.getString(R.string.validity_minutes, minutes));
        }
        return text.toString().trim();
    }

    /**
     * Tints the drawable (e.g. a button's icon) in the colour; null is left alone.
     */
    public static void tint(Drawable drawable, int color) {
        if (drawable != null) {
            DrawableCompat.setTint(drawable.mutate(), color);
        }
    }

    // Bytes of the NFC ticket's APDUs (TicketNfcCardService)

    /**
     * The bytes of a hex string of even length, e.g. "9000" gives {0x90, 0x00}.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * The first array followed by each of the others.
     */
    public static byte[] concat(byte[] first, byte[][] rest) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(first, 0, first.length);
        for (byte[] part : rest) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
