/*
 * Draws a single line whose background colour comes from a field's "color" entry. The name is
 * tried first through ColorResolver, then as a colour string through Color.parseColor; if both
 * fail, the app main colour captured at inflation is used. shouldShow always returns true, and
 * hide and show only switch the layout's visibility.
 */
package net.valdeza.turunjoukkoliikenne.fragments.displayitems;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import display.DisplayItem;

import app.helper.ColorResolver;

import net.payiq.korsisaari.R;

import org.json.JSONObject;

public class DisplayLineLayout extends LinearLayout implements DisplayItem {
	private View lineView;
	/**
	 * -1 marks the colour as not yet read; onFinishInflate fills it once.
	 */
	private int defaultColor = -1;
	
	public DisplayLineLayout(Context context) {
		super(context);
	}

	public DisplayLineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DisplayLineLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void hide() {
		this.setVisibility(View.GONE);
	}

	@Override
	public void show() {
		this.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean shouldShow() {
		return true;
	}

	public int getCurrentType() {
		return 10;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		lineView = findViewById(R.id.line);
		if(defaultColor == -1) defaultColor = ContextCompat.getColor(getContext(), R.color.app_main_color);
	}

	@Override
	public void setDisplayField(JSONObject fieldInfo) {
		Log.d("lajiToString1", "display"+fieldInfo.toString());
		final String colorName = fieldInfo.optString("color", "");
		if(!colorName.isEmpty()) {
			int color = ColorResolver.getNamedColor(getContext(),colorName);
			// A result of 0 means not found, and a parse failure also leaves 0. Transparent black
			// therefore cannot be chosen: "#00000000" parses to 0 and the line gets the default
			// colour.
			if(color == 0) {
				try { color = Color.parseColor(colorName); } catch(Exception ex) { };
			}
			if(color != 0) lineView.setBackgroundColor(color);
			else lineView.setBackgroundColor(defaultColor);
		} else {
			lineView.setBackgroundColor(defaultColor);
		}
	}
}
