/*
 * A display item that shows nothing: hide, show and setDisplayField do nothing, shouldShow returns
 * false, and getCurrentType reports 0.
 */
package net.valdeza.turunjoukkoliikenne.fragments.displayitems;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import display.DisplayItem;

import org.json.JSONObject;

public class DisplayNoneLayout extends LinearLayout implements DisplayItem {
	public DisplayNoneLayout(Context context) {
		super(context);
	}
	public DisplayNoneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DisplayNoneLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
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

	/**
	 * 0 is also the type reported by DisplayPlaceholderLayout, so the two cannot be told apart by
	 * type.
	 */
	public int getCurrentType() {
		return 0;
	}

	@Override
	public void setDisplayField(JSONObject fieldInfo) {

	}

}
