package net.valdeza.turunjoukkoliikenne.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.helper.AssetsPropertyReader;

import java.util.Properties;

import net.payiq.korsisaari.R;

/**
 * Row of the region list: the region's name (a country name in the app's language) with a radio
 * mark on the selected region.
 */
public class RegionSelectLayout extends LinearLayout {
    private RadioButton regionRadio;

    public RegionSelectLayout(Context context) {
        super(context);
    }

    public RegionSelectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        regionRadio = findViewById(R.id.regionRadio);
    }

    public void bind(Properties region, boolean selected) {
        String language = getResources().getConfiguration().getLocales().get(0).getLanguage();
        regionRadio.setText(AssetsPropertyReader.getInstance()
                .getCountryName(getContext(), region.getProperty("filename"), language));
        regionRadio.setChecked(selected);
    }
}
