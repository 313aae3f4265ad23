/*
 * Builds a row of icon-and-text entries from a JSON object's "values" array. addIcons inflates one
 * display_iconset_single view per entry, sets its text from "value" and hands its "icon-left"
 * object to loadIcon. loadIcon takes the image either from a drawable resource, tinted with the
 * app icon colour, or through a UrlImageLoader. The DisplayItem hooks hide, show and
 * setDisplayField do nothing, and shouldShow returns false.
 */
package net.valdeza.turunjoukkoliikenne.fragments.displayitems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import display.DisplayItem;

import app.helper.UrlImageLoader;

import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class DisplayIconSetLayout extends LinearLayout implements DisplayItem {
    /**
     * Starts as a fresh empty object, so the first addIcons call always passes the identity check.
     */
    private JSONObject currentValues = new JSONObject();

    public DisplayIconSetLayout(Context context) {
        super(context);
    }

    public DisplayIconSetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayIconSetLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void loadIcon(ImageView imageView, JSONObject icon, UrlImageLoader imageLoader, UrlImageLoader.LoadCallback callback) {
        String contentType = icon.optString("content-type");
        String value = icon.optString("value");
        // optString returns "" for a missing key, which matches neither branch below, so the icon
        // is left empty.
        if (contentType == null) contentType = "localfile";

        if (contentType.equals("localfile")) {
            try {
                imageView.setImageDrawable(loadDrawable(value));
            } catch (Exception e) {
                Log.e("DisplayTextLayout", "Exception setting right image", e);
            }
        } else if (contentType.equals("x-consumergetfile")) {
            // The bitmap returned now is set at once; the loader also receives the view and the
            // callback.
            Bitmap bitmap = imageLoader.loadImage(value, imageView, 0L, callback);
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void hide() {

    }

    @Override
    public void show() {

    }

    @Override
    public boolean shouldShow() {
        return false;
    }

    public Drawable loadDrawable(String fileName) {
        // getIdentifier returns 0 for an unknown name, so the method returns null and
        // setImageDrawable(null) leaves the view without an image.
        int id = getContext().getResources().getIdentifier(fileName, "drawable", getContext().getPackageName());
        if (id > 0) {
            Drawable drawable = ContextCompat.getDrawable(getContext(), id);
            final int tintColor = ContextCompat.getColor(getContext(), R.color.app_icons_tint_color);
            if (drawable != null)
                drawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
            return drawable;
        }
        return null;
    }

    public void addIcons(JSONObject data, UrlImageLoader imageLoader, UrlImageLoader.LoadCallback callback) {
        // Compares references, not contents: the same object skips the rebuild, while an equal
        // copy rebuilds it. Views added by earlier calls are kept, so a new object appends its
        // entries after them.
        if (currentValues == data)
            return;

        currentValues = data;
        // data must hold a "values" array, and each entry an "icon-left" object; otherwise a
        // NullPointerException is thrown below.
        JSONArray values = data.optJSONArray("values");
        for (int i = 0; i < values.length(); i++) {
            JSONObject displayItem = values.optJSONObject(i);
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            // Inflated with attachToRoot false and then added, so the child gets this layout's
            // LayoutParams.
            View viewInflated = layoutInflater.inflate(R.layout.display_iconset_single, this, false);
            ImageView icon = viewInflated.findViewById(R.id.display_iconset_single_icon);
            TextView text = viewInflated.findViewById(R.id.display_iconset_single_text);
            addView(viewInflated);

            loadIcon(icon, displayItem.optJSONObject("icon-left"), imageLoader, callback);
            text.setText(displayItem.optString("value"));
            requestLayout();
        }
    }

    /**
     * Always 1.
     */
    public int getCurrentType() {
        return 1;
    }

    @Override
    public void setDisplayField(JSONObject fieldInfo) {

    }
}
