/*
 * An empty display item: hide, show and setDisplayField do nothing, shouldShow returns false, and
 * getCurrentType reports 0.
 */
package net.valdeza.turunjoukkoliikenne.fragments.displayitems;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import display.DisplayItem;

import org.json.JSONObject;

public class DisplayPlaceholderLayout extends LinearLayout implements DisplayItem {
	public DisplayPlaceholderLayout(Context context) {
		super(context);
	}
	public DisplayPlaceholderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DisplayPlaceholderLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void hide() {
	}

	@Override
	public void show() {
	}

	/**
	 * Always false, so a caller that checks this never shows the placeholder.
	 */
	@Override
	public boolean shouldShow() {
		return false;
	}

	public int getCurrentType() {
		return 0;
	}

    @Override
    public void setDisplayField(JSONObject fieldInfo) {

    }

}
