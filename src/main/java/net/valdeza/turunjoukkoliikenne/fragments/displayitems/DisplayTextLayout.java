/*
 * Renders one text row with optional left and right icons, a progress bar, styling (headings,
 * link, info, button, alignment, color) and an optional live timer, all driven by one JSON object.
 * bindItem stores that object, loads remote icons and calls updateContent, which makes the views
 * visible, applies the style, sets HTML text and settles the icons. show and refresh go through
 * updateTimer, which substitutes a formatted time or countdown for {timer} whenever the item is
 * not hidden. onFinishInflate finds the views and records the base text size and color that
 * applyStyle resets to.
 */
package net.valdeza.turunjoukkoliikenne.fragments.displayitems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import display.DisplayItem;

import app.helper.ColorResolver;
import app.helper.FormatUtils;
import app.helper.UrlImageLoader;

import androidx.core.text.HtmlCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.SimpleTimeZone;

import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.json.JSONObject;

import shop.model.Purchasable;

import util.CategoryRepository;
import util.Clock;

public class DisplayTextLayout extends LinearLayout implements DisplayItem {

	private TextView textView;
	private ImageView rightIcon;
	private ImageView leftIcon;
        private LinearLayout textArea;
        private ProgressBar progressBar;
        /**
         * The JSON last passed to bindItem; show, updateTimer, shouldShow and the timer check in
         * updateContent all read it, and setDisplayField does not set it.
         */
        private JSONObject data;
	
	private String style = "";
	/**
	 * Text color and size come from the inflated layout in onFinishInflate; applyStyle restores
	 * the size on every call so an earlier heading or button style does not carry over.
	 */
	private int textColor = Color.WHITE;
	private float textSize = 0;
	private final String logTag = "DisplayTextLayout";
	/**
	 * Only ever set to 1 in this class, so the type-1 branches of updateTimer always run.
	 */
	private int type = 1;
        private boolean buttonMode = false;
        /**
         * Starts true, so updateTimer does not redraw text until show clears it; hide sets it
         * again.
         */
        private boolean hidden = true;

	public DisplayTextLayout(Context context) {
		super(context);
	}

	public DisplayTextLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DisplayTextLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

        /**
         * Maps "heading1" to "heading3" to levels 1 to 3; null or any other style gives 0.
         */
        private int headingLevel(String style) {
            if (style == null) return 0;
            if (style.equals("heading1")) return 1;
            if (style.equals("heading2")) return 2;
            if (style.equals("heading3")) return 3;
            return 0;
        }

        private void applyStyle(JSONObject data) {
                int textColorToUse = textColor;

                // textSize comes from getTextSize in pixels, so the pixel unit is needed to
                // restore it exactly.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                textView.setTypeface(null, Typeface.NORMAL);

                // Remaps a white base color to the app text tint, the same as onFinishInflate
                // does.
                if (textColor == Color.WHITE) {
                    textColor = ContextCompat.getColor(getContext(), R.color.app_main_text_tint);
                }

                String styleString = data.optString("style", "");
        	style = styleString;

                buttonMode = false;

                // Alignment is applied first; the info style and the fallback for an empty align
                // below may override it.
                String align = data.optString("align", "");
                switch(align) {
                    case "right":
                            textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                            break;
                    case "left":
                            textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            break;
                    default:
                            textView.setGravity(Gravity.CENTER);
                }

	        if (!styleString.isEmpty()) {
        	    textView.setTypeface(null, Typeface.NORMAL);

                    // Heading appearances replace size and color, and the text is then forced
                    // bold.
                    if (headingLevel(styleString) > 0) {
                        switch (headingLevel(styleString)) {
                            case 1:
                                TextViewCompat.setTextAppearance(textView, R.style.Heading1);
                                break;
                            case 2:
                                TextViewCompat.setTextAppearance(textView, R.style.Heading2);
                                break;
                            case 3:
                                TextViewCompat.setTextAppearance(textView, R.style.Heading3);
                                break;
                        }

                        textView.setTypeface(null, Typeface.BOLD);	                    
                    }

                    if (styleString.equals("link")) {
                    	int linkColor = ContextCompat.getColor(this.getContext(), R.color.app_link_color);	                    
			textView.setTextColor(linkColor);
        	    }

                    // Info text is start-aligned and drops the right icon, but updateContent
                    // decides the icon's final visibility again afterwards.
                    if (styleString.equals("info")) {
                        	textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

				this.rightIcon.setVisibility(View.GONE);
	            } else {
	                    if (align.isEmpty()) 	 {           		
                        	textView.setGravity(Gravity.CENTER);
                    	    }
        	    }

                    // Runs for every non-empty style, so switching away from "button" clears the
                    // button background and margins.
                    applyButtonStyle(data, styleString.equals("button"));

        	    // Keeps whatever color the appearance and style steps left, as the fallback for
        	    // the color step below.
        	    textColorToUse = textView.getCurrentTextColor();
	        } else {
        	        style = "";
                        applyButtonStyle(data, false);

	                textView.setTypeface(null, Typeface.NORMAL);
        	        
                        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.app_main_text_tint));
	        }

        	// A "color" entry is first looked up as a named color and then parsed as a color
        	// string, and an unparseable value is ignored. A result of 0, including a parsed fully
        	// transparent black, counts as no color, so the style color stays.
        	String colorString = data.optString("color");

	        int colorValue = 0;

                if (colorString != null) {
                   colorValue = ColorResolver.getNamedColor(getContext(), colorString);
                   if (colorValue == 0) {
			try {
                        	colorValue = Color.parseColor(colorString);
            		   } catch (Exception e) {
                	   }
                    }

                    if (colorValue != 0) textView.setTextColor(colorValue);

                } else {
	                textView.setTextColor(ContextCompat.getColor(getContext(), textColorToUse));
                }
        }

        private void applyButtonStyle(JSONObject data, boolean buttonMode) {

	        this.buttonMode = buttonMode;

                if (buttonMode) {
                        TextViewCompat.setTextAppearance(textView, R.style.Heading1);
	                textView.setTypeface(null, Typeface.BOLD);
                        textView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.app_button));

                        int padding = getResources().getDimensionPixelOffset(R.dimen.display_button_padding);
                        textView.setPadding(padding,padding,padding,padding);
                        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                        String iconRight = data.optString("icon-right", "");
                        String iconLeft = data.optString("icon-left", "");

                        // The text view's params are cast to the LinearLayout kind, which holds
                        // only while its parent is a LinearLayout.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)textView.getLayoutParams();
                        int leftRightMargin = getResources().getDimensionPixelOffset(R.dimen.display_icon_size);
                        
                        // With an icon on either side the margins drop to zero; without icons, a
                        // margin of one icon size is kept on each side.
                        if (!iconRight.isEmpty() || !iconLeft.isEmpty()) leftRightMargin = 0;
                        
                        params.setMargins(leftRightMargin, 0, leftRightMargin, 0);

                        textView.setLayoutParams(params);
                        
		} else {
        		// Plain text uses the icon margin and no background.
        		int leftRightMargin = getResources().getDimensionPixelOffset(R.dimen.display_icon_margin);

                        textView.setBackgroundResource(0);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)textView.getLayoutParams();
                        params.setMargins(leftRightMargin, 0, leftRightMargin, 0);
		}
        }
        
        private void setText(String text) {
        	// Every text update marks the item as type 1, even when the text is null and nothing
        	// is drawn.
        	type = 1;

                if (text == null) return;

		// The value is read as HTML in legacy mode, so markup in the JSON is rendered as spans
		// rather than shown literally.
		textView.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        }

	@Override
	public void hide() {

                // Hides the container and each child, so the children must be made visible again
                // later; updateContent does that.
                hidden = true;
                setVisibility(View.GONE);
        	textView.setVisibility(View.GONE);
        	textArea.setVisibility(View.GONE);
		rightIcon.setVisibility(View.GONE);
                leftIcon.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void show() {

                hidden = false;
		// Order matters: hidden is cleared before updateContent and refresh, because updateTimer
		// skips its redraw while hidden.
		hideProgress();

                updateContent(data);
		refresh();
		this.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean refresh() {
                // Visibility is computed but not applied, and updateTimer redraws the timer text
                // as a side effect.
                boolean visible = shouldShow();
                updateTimer();
                return visible;
	}

	public int getCurrentType() {
		return type;
	}

        /**
         * Clears the text and icons so the row can be reused; the stored data and the hidden flag
         * are kept.
         */
        public void reset() {
		hideProgress();
                textView.setText("");
                leftIcon.setImageBitmap(null);
                rightIcon.setImageBitmap(null);
                rightIcon.setVisibility(View.GONE);
                leftIcon.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
        }

        public Drawable loadDrawable(String value) {
                // Resolves a drawable by its resource name in the app package; an unknown name
                // gives id 0 and a null result.
                int id = getContext().getResources().getIdentifier(value, "drawable", getContext().getPackageName());
                if (id > 0) {
                        Drawable icon = ContextCompat.getDrawable(getContext(), id);
                        int contentTint = ContextCompat.getColor(getContext(), R.color.app_icons_tint_color);
                        if (icon != null)
	                        icon.setColorFilter(new PorterDuffColorFilter(contentTint, PorterDuff.Mode.SRC_IN));
                        return icon;
                }

                return null;
        }

        public ImageView getLeftIconImageView() {
            return leftIcon;
        }

        public ImageView getRightIconImageView() {
            return rightIcon;
        }

	public void hideProgress() {
	       progressBar.setVisibility(View.GONE);
	}

        public void updateTimer() {
                if (data == null) return;

            	JSONObject timer = data.optJSONObject("timer");

                if (timer != null) {
                        String format = timer.optString("format");
                        long from = Clock.getInstance().parseTime(timer.optString("from"));
                        long to = Clock.getInstance().parseTime(timer.optString("to"));
                        long timestamp = Clock.getInstance().parseTime(timer.optString("timestamp"));
                        
                        long now = Clock.getInstance().now();

			// A timestamp that Clock parses to zero or less is replaced by the current time.
			if (timestamp <= 0) timestamp = now;

                        String timestampString = "";

                        if (type == 1) {
                                if ((format != null)) {
					Locale locale = FormatUtils.getLocale(getContext());
                                        // Sets the device's default time zone on the Clock's date
                                        // format before any formatting.
                                        Clock.getInstance().getDateFormat().setTimeZone(SimpleTimeZone.getDefault());

                                        // Countdowns (from/to) are formatted below
                                        if ((from == 0) && (to == 0)) {
                                                // Without from and to, "{longtime}", "timediff" or
                                                // an empty format use the long-time formatter. Any
                                                // other format is a SimpleDateFormat pattern, and an
                                                // invalid pattern leaves the string empty.
                                                if ((format.equals("{longtime}")) || (format.equals("timediff")) || format.isEmpty()) {
                                                        timestampString = FormatUtils.formatLongTime(timestamp);
                                                } else {
						        try {
	        		                                SimpleDateFormat displayFormat = new SimpleDateFormat(format, locale);
	        		                                timestampString = displayFormat.format( new Date(timestamp));
						        } catch (Exception e) {
						        }
                                                }
                                        }
                                } else {
                                        timestampString = FormatUtils.formatLongTime(timestamp);
                                }
                        }

                        // A countdown runs from now to the target and is clamped at zero once the
                        // target has passed; when both are set, the to countdown replaces the from
                        // one. Example: a to value 90000 ms ahead gives a diff of 90000, and a
                        // past one gives 0.
                        if (from > 0) {
                                long rightNow = Clock.getInstance().now();
				long fromDiff = (from - rightNow);
				if (fromDiff < 0) fromDiff = 0;
				timestampString = FormatUtils.formatTimeDiff(this.getContext(), format, fromDiff);
                        }

                        if (to > 0) {
                                long rightNow = Clock.getInstance().now() ;
                                long toDiff = (to - rightNow);
				if (toDiff < 0) toDiff = 0;
				timestampString = FormatUtils.formatTimeDiff(this.getContext(), format, toDiff);
                        }

                        if (type == 1) {
                                // Restyles and redraws the icons first, then sets the text;
                                // updateContent skips setText when a timer exists, so it does not
                                // overwrite this timer text.
                                if (!hidden) updateContent(data);

                                if (hidden) return;

                                // The value is read again from data on each call, so the {timer}
                                // placeholder is still there to replace.
                                String newText = data.optString("value");

				if (newText != null) {
		                                newText = newText.replace("{timer}", timestampString);
				}
                 	        setText(newText); 
                        }
                }
        }

        /**
         * Unlike DisplayPriceLayout, an empty or missing "initial" keeps the default true; only a
         * non-empty string is parsed, and only "true" in any case gives true.
         */
        public boolean shouldShow() {
                boolean retval = true;
                JSONObject showObj = null;
                
                if (data != null) {
                    showObj = data.optJSONObject("show");
                }

                if (showObj == null) return true;

                String initialValueString = showObj.optString("initial");
                JSONArray toggleAt = showObj.optJSONArray("toggle_at");
                Boolean initial = null;

                if (initialValueString != null) {
                    if ((initialValueString != null) && (initialValueString.length() > 0)) {
                        initial = new Boolean(initialValueString);
                    }

                    if (initial != null) retval = initial;
                }

                if (toggleAt != null) {
                    long now = Clock.getInstance().now();

                    // Each past toggle time flips the result. Example: initial "false" with one
                    // past time shows the item, and with two past times it is hidden again.
                    for (int i = 0; i<toggleAt.length(); i++) {
                        String timestring = toggleAt.optString(i);
                        if (timestring != null) {
                            long time = Clock.getInstance().parseTime(timestring);

                            if (time < now) retval = !retval; //Toggle
                        }
                    }
                }

                return retval;
        }

        /**
         * The progress bar replaces the text and both icons; hideProgress only hides the bar, and
         * updateContent restores the rest.
         */
        public void showProgress() {
	       progressBar.setVisibility(View.VISIBLE);
               textView.setVisibility(View.GONE);
               leftIcon.setVisibility(View.GONE);
               rightIcon.setVisibility(View.GONE);
        }
        
        public void updateContent(JSONObject currentValue) {

		hideProgress();

                try {
                        // Icons come as JSON objects or as strings; both are read through parseIcon,
                        // as bindItem reads them.
                        String iconRight = currentValue.optString("icon-right");
                        String iconLeft = currentValue.optString("icon-left");
                        // parseIcon's map is wrapped as JSON here; an empty string means there is
                        // no icon on that side.
                        JSONObject rightIconJson = iconRight.isEmpty() ? null : new JSONObject(CategoryRepository.parseIcon(iconRight));
                        JSONObject leftIconJson = iconLeft.isEmpty() ? null : new JSONObject(CategoryRepository.parseIcon(iconLeft));
                        
                        String iconRightContentType = "";
                        String iconLeftContentType = "";

                        String iconRightValue = "";
                        String iconLeftValue = "";

                        if (rightIconJson != null) {
                                iconRightContentType = rightIconJson.optString("content-type", "");
                                iconRightValue = rightIconJson.optString("value", "");
                        }

                        if (leftIconJson != null) {
                                iconLeftValue = leftIconJson.optString("value", "");
                                iconLeftContentType = leftIconJson.optString("content-type", "");
                        }

                        // These are made visible again because hide and showProgress set them to
                        // GONE.
                        textArea.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.VISIBLE);

                        // Style comes before the text and icons, since the info style changes
                        // right-icon visibility, which is settled below.
                        applyStyle(currentValue);

                        // With a timer, the text is left to updateTimer so that this call does not
                        // put the raw placeholder back.
                        JSONObject timer = data.optJSONObject("timer");

                        if (timer == null) setText(currentValue.optString("value", ""));
                        
                        // Icons without a content type are treated as local drawables
                        if (iconRightContentType.isEmpty() && !iconRightValue.isEmpty()) 
                        	iconRightContentType = "localfile";

                        if (iconLeftContentType.isEmpty() && !iconLeftValue.isEmpty()) 
                        	iconLeftContentType = "localfile";

                        // Only local drawables are loaded here; "x-consumergetfile" icons are
                        // loaded in bindItem.
                        if (iconRightContentType.equals("localfile")) {
                                try {
                                        rightIcon.setImageDrawable(loadDrawable(iconRightValue));
                                } catch (Exception ex) {
                                        Log.e(logTag, "Exception setting right image", ex);
                                }
                        }

                        if (iconLeftContentType.equals("localfile")) {
                                try {
                                        leftIcon.setImageDrawable(loadDrawable(iconLeftValue));
                                } catch (Exception ex) {
                                        Log.e(logTag, "Exception setting right image", ex);
                                }
                        }

        		// A missing left icon is INVISIBLE when a right icon value exists, so both sides
        		// take the same space; otherwise it is GONE. The right icon follows the same rule,
        		// except that the info style makes an absent right icon GONE.
        		if (leftIconJson != null) leftIcon.setVisibility(View.VISIBLE);
        		else if (iconRightValue.length() > 0) leftIcon.setVisibility(View.INVISIBLE);
                        else leftIcon.setVisibility(View.GONE);

        		if (rightIconJson != null) rightIcon.setVisibility(View.VISIBLE);
        		else if ((iconLeftValue.length() > 0) && !style.equals("info")) rightIcon.setVisibility(View.INVISIBLE);
        		else rightIcon.setVisibility(View.GONE);

                } catch (Exception e) {
                        Log.e(logTag, Log.getStackTraceString(e));
                }

        }

        public void bindItem(JSONObject currentValue, Purchasable purchasable, UrlImageLoader imageLoader, UrlImageLoader.LoadCallback loadCallback) {
	   	// Must run before show or updateTimer, since both read this stored object.
	   	data = currentValue;

		hideProgress();
		try {
			String itemType = currentValue.optString("type");

                        // Icons are strings (or JSON objects) parsed by parseIcon, as in updateContent.
                        String iconLeft = currentValue.optString("icon-left");
                        String iconRight = currentValue.optString("icon-right");

                        String iconLeftValue = "";
                        String iconLeftContentType = "";

                        if ((iconLeft != null) && (iconLeft.length() > 0)) {
                                HashMap<String, String> iconMap = CategoryRepository.parseIcon(iconLeft);
                                iconLeftValue = iconMap.get("value");
                                iconLeftContentType = iconMap.get("content-type");
                        }

                        String iconRightValue = "";
                        String iconRightContentType = "";

                        if ((iconRight != null) && (iconRight.length() > 0)) {
                                HashMap<String, String> iconMap = CategoryRepository.parseIcon(iconRight);
                                iconRightValue = iconMap.get("value");
                                iconRightContentType = iconMap.get("content-type");
                        }

			// Only items of type "text" are bound; for any other type only the stored data and the
			// hidden progress bar change.
			if (itemType.equals("text")) {
                                if ((iconLeftContentType != null) && (iconLeftContentType.equals("x-consumergetfile"))) {
                    		        // Whatever bitmap the loader returns right away is set on the
                    		        // view; the view and callback are passed along to the loader
                    		        // as well.
                    		        Bitmap bmap = imageLoader.loadImage(iconLeftValue, this.getLeftIconImageView(), 0, loadCallback);				
        	            	        this.getLeftIconImageView().setImageBitmap(bmap);
        	        	}

                                if ((iconRightContentType != null) && (iconRightContentType.equals("x-consumergetfile"))) {
                                        Bitmap bmap  = imageLoader.loadImage(iconRightValue, this.getRightIconImageView(), 0, loadCallback);
        	                	this.getRightIconImageView().setImageBitmap(bmap);
        	        	}

                                updateContent(currentValue);
       			}
		} catch (Exception e) {
			Log.e(logTag, Log.getStackTraceString(e));
		}
   		
        }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		textView = findViewById(R.id.text_name);

		// The base color and size are captured before any style is applied, and applyStyle resets
		// to them.
		textColor = textView.getCurrentTextColor();
		textSize = textView.getTextSize();

                textArea = findViewById(R.id.text_area);

		rightIcon = findViewById(R.id.iconRight);

		// Setting the image first gives getDrawable below a drawable to tint.
		rightIcon.setImageResource(R.drawable.feedback);
		
		final int contentTint = ContextCompat.getColor(getContext(), R.color.app_icons_tint_color);
		textView.setTypeface(null, Typeface.NORMAL);
		
		if (textColor == Color.WHITE) {
			textColor = ContextCompat.getColor(getContext(), R.color.app_main_text_tint);
		}
		
		rightIcon.getDrawable().setColorFilter(new PorterDuffColorFilter(contentTint, PorterDuff.Mode.SRC_IN));
                
                leftIcon = findViewById(R.id.iconLeft);

                progressBar = findViewById(R.id.display_item_progress);
	}

        @Override
        public void setDisplayField(JSONObject value) {
        }
}
