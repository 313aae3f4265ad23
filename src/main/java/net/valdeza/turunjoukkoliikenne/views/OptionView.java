package net.valdeza.turunjoukkoliikenne.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.payiq.korsisaari.R;

import org.json.JSONObject;

/**
 * One option of a product's variants ({"key", "name", "values": [{"name", "value"}]}) and the
 * value chosen for it, as a row: the option's name and the chosen value's name.
 */
public class OptionView extends LinearLayout {
    public JSONObject option;
    public JSONObject selectedValue;

    public OptionView(Context context) {
        super(context);
    }

    public OptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the option and its value; a value without a name shows its value.
     */
    public void refresh() {
        ((TextView) findViewById(R.id.optionName)).setText(option != null ? option.optString("name") : "");
        String value = "";
        if (selectedValue != null) {
            value = selectedValue.optString("name", selectedValue.optString("value"));
        }
        ((TextView) findViewById(R.id.optionValue)).setText(value);
    }
}
