/*
 * Builds payment display items from JSON in the way PurchaseActivity does: each "type" picks a
 * layout, which is inflated, bound, added to a LinearLayout and then shown. The items share one
 * UrlImageLoader, so a second binding can reuse an image the first one loaded. Times in the JSON
 * are made with at(), which formats the app Clock's now plus an offset. The tests check images,
 * HTML text, timers, icons given as a JSON string and visibility toggles at passed times.
 */
package net.valdeza.turunjoukkoliikenne.fragments.displayitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.helper.UrlImageLoader;
import display.DisplayItem;

import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import session.MainLooper;
import util.Clock;

@RunWith(RobolectricTestRunner.class)
public class DisplayItemsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One loader for the whole test object, so a later showPaymentDisplay can find images an
     * earlier one loaded.
     */
    private final UrlImageLoader loader = UrlImageLoader.create(context);
    /**
     * A file: URL to a PNG in the source tree, which the loader opens directly.
     */
    private static final String PNG = "file:src/main/res/drawable/validfrom.png";

    /**
     * Formats the clock's current time plus offsetMillis with the clock's date format. For
     * example, at(-60_000L) is one minute ago.
     */
    private static String at(long offsetMillis) {
        return Clock.getInstance().getDateFormat().format(Clock.getInstance().now() + offsetMillis);
    }

    /** Inflates and binds each entry as PurchaseActivity.showPaymentDisplayItems does. */
    private LinearLayout showPaymentDisplay(JSONArray array) {
        LinearLayout extras = new LinearLayout(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int j = 0; j < array.length(); j++) {
            JSONObject json = array.optJSONObject(j);
            View inflated = null;
            // Only "image", "text" and "line" are handled, and every entry the tests pass has one
            // of these types.
            switch (json.optString("type", "")) {
                case "image":
                    inflated = inflater.inflate(R.layout.display_image, extras, false);
                    ((DisplayImageLayout) inflated).applyConfig(json, loader, null);
                    break;
                case "text":
                    inflated = inflater.inflate(R.layout.display_text, extras, false);
                    ((DisplayTextLayout) inflated).bindItem(json, null, loader, null);
                    break;
                case "line":
                    inflated = inflater.inflate(R.layout.display_line, extras, false);
                    break;
            }
            extras.addView(inflated);
            ((DisplayItem) inflated).show();
        }
        return extras;
    }

    @Test
    public void ticketPaymentDisplayShowsEachItem() throws Exception {
        // The timer ends 90 min 30 s ahead and uses the "timediff" format.
        JSONArray display = new JSONArray()
                .put(new JSONObject("{\"type\":\"image\",\"content-type\":\"localfile\",\"value\":\"productplaceholder\",\"style\":\"security\"}"))
                .put(new JSONObject("{\"type\":\"text\",\"value\":\"<b>Zone</b> AB\",\"style\":\"heading1\"}"))
                .put(new JSONObject().put("type", "text").put("value", "Valid {timer}")
                        .put("timer", new JSONObject().put("to", at(90 * 60_000L + 30_000L)).put("format", "timediff")))
                .put(new JSONObject("{\"type\":\"line\"}"));

        LinearLayout extras = showPaymentDisplay(display);

        assertEquals(4, extras.getChildCount());
        ImageView image = extras.getChildAt(0).findViewById(R.id.image);
        assertNotNull(image.getDrawable());
        // An image with the "security" style gets the QR code size as its width.
        assertEquals(context.getResources().getDimensionPixelOffset(R.dimen.qr_code_image_size), image.getLayoutParams().width);
        TextView heading = extras.getChildAt(1).findViewById(R.id.text_name);
        // The HTML in the value is rendered, so the bold tag is gone from the text.
        assertEquals("Zone AB", heading.getText().toString());
        assertEquals(View.VISIBLE, heading.getVisibility());
        TextView timer = extras.getChildAt(2).findViewById(R.id.text_name);
        // 90 min 30 s shows as 1:30:30. The pattern accepts 1:30:20 to 1:30:39, because time
        // passes between at() and binding.
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("Valid 1:30:[23]\\d"));
        assertEquals(View.VISIBLE, extras.getChildAt(3).getVisibility());
    }

    @Test
    public void timerWithoutADatePatternShowsTheTextWithoutTime() throws Exception {
        // "today" is not a date pattern. The first item has no end time, and its copy gets one a
        // minute ahead. In both, the placeholder becomes empty text, leaving "Valid ".
        JSONObject timer = new JSONObject().put("type", "text").put("value", "Valid {timer}")
                .put("timer", new JSONObject().put("format", "today"));
        JSONObject countdown = new JSONObject(timer.toString());
        countdown.getJSONObject("timer").put("to", at(60_000L));

        LinearLayout extras = showPaymentDisplay(new JSONArray().put(timer).put(countdown));

        assertEquals("Valid ", ((TextView) extras.getChildAt(0).findViewById(R.id.text_name)).getText().toString());
        assertEquals("Valid ", ((TextView) extras.getChildAt(1).findViewById(R.id.text_name)).getText().toString());
    }

    @Test
    public void textIconGivenAsAFileStringKeepsItsLoadedImage() throws Exception {
        // The right icon is given as a JSON string rather than an object, and it points at the
        // local PNG.
        JSONArray display = new JSONArray().put(new JSONObject().put("type", "text").put("value", "Zone AB")
                .put("icon-right", "{\"content-type\":\"x-consumergetfile\",\"value\":\"" + PNG + "\"}"));
        ImageView first = showPaymentDisplay(display).findViewById(R.id.iconRight);
        // The first binding loads the file in the background, so the test waits for the drawable.
        MainLooper.idleUntil(() -> first.getDrawable() != null);

        // shown again, as the tickets list is, the loader has the image at once
        ImageView icon = showPaymentDisplay(display).findViewById(R.id.iconRight);

        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNotNull(icon.getDrawable());
    }

    @Test
    public void showFlipsOncePerPassedToggleTime() throws Exception {
        // Starts hidden, with one toggle a minute ago and one an hour ahead. One toggle has
        // passed, so it flips once, and refresh() is asserted to return true.
        JSONObject untilLater = new JSONObject().put("type", "text").put("value", "Night line")
                .put("show", new JSONObject().put("initial", "false")
                        .put("toggle_at", new JSONArray().put(at(-60_000L)).put(at(3_600_000L))));
        // Starts shown, with toggles two minutes and one minute ago. Two flips bring it back to
        // shown.
        JSONObject afterBoth = new JSONObject().put("type", "image").put("content-type", "localfile").put("value", "amount")
                .put("show", new JSONObject().put("initial", "true")
                        .put("toggle_at", new JSONArray().put(at(-120_000L)).put(at(-60_000L))));
        JSONObject afterOne = new JSONObject(afterBoth.toString());
        // Removing index 1 keeps only the toggle two minutes ago, so one flip leaves the item
        // hidden.
        afterOne.getJSONObject("show").getJSONArray("toggle_at").remove(1);

        LinearLayout extras = showPaymentDisplay(new JSONArray().put(untilLater).put(afterBoth).put(afterOne));

        assertTrue(((DisplayItem) extras.getChildAt(0)).refresh());
        assertTrue(((DisplayItem) extras.getChildAt(1)).shouldShow());
        assertFalse(((DisplayItem) extras.getChildAt(2)).shouldShow());
    }
}
