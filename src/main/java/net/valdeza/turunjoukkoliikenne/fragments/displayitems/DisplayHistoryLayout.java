/*
 * Renders a purchase history as a table of amount, valid-from, valid-to and validity rows, each
 * with a tinted icon. onFinishInflate binds the child views and tints the icons. update stores the
 * field, config and product, and for a "history" field builds a HistoryModel whose four strings go
 * to showHistory, which shows or hides the rows. show replays update with the stored arguments.
 * Both hide and show switch the table and the layout itself, and isScheduledVisible reads the
 * "show" section of the stored field.
 */
package net.valdeza.turunjoukkoliikenne.fragments.displayitems;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import display.DisplayItem;

import app.helper.HistoryModel;

import shop.model.BoughtProduct;

import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.json.JSONObject;

import util.Clock;

public class DisplayHistoryLayout extends LinearLayout implements DisplayItem {
	final private String logTag = DisplayHistoryLayout.class.getSimpleName();
    private TableLayout historyTable;
    private ImageView amountIcon, validFromIcon, validToIcon, validityIcon;
    private TextView amountText, validFromText, validToText, validityText;
    /**
     * Starts at 5 and showHistory sets it to 5 again; getCurrentType reports it.
     */
    private int type = 5;
    /**
     * config, displayField and product hold the arguments of the last update call and stay null
     * until then; calling show first passes a null field to update, which fails inside its try
     * block and logs.
     */
    private JSONObject config = null;
    private JSONObject displayField = null;
    private BoughtProduct product;

    public DisplayHistoryLayout(Context context) {
        super(context);
    }

    public DisplayHistoryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayHistoryLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void hide() {
        // getCurrentTarget returns historyTable, which is null until onFinishInflate has run,
        // hence the check.
        View target = getCurrentTarget();
        if (target != null)
            target.setVisibility(View.GONE);

        this.setVisibility(View.GONE);
    }

    @Override
    public void show() {
        View target = getCurrentTarget();
        if (target != null)
            target.setVisibility(View.VISIBLE);

        // Replays the last stored field, config and product, so the table is rebuilt from
        // HistoryModel each time the item is shown.
        update(displayField, config, product);

        this.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean shouldShow() {
        return isScheduledVisible();
    }

    /**
     * Starts from the "initial" value and flips once per "toggle_at" time earlier than
     * Clock.now(). For example, initial "true" with three toggle times, two already past, flips
     * twice and gives true. Without a displayField or a "show" section the item is visible.
     */
    public boolean isScheduledVisible() {
        boolean toggle = true;
        final JSONObject showSection = displayField != null ? displayField.optJSONObject("show") : null;
        if (showSection == null)
            return true;

        // optString returns "" for a missing key, and Boolean.valueOf("") is false, so a "show"
        // section without "initial" starts from hidden.
        String initialStr = showSection.optString("initial");
        JSONArray toggleAt = showSection.optJSONArray("toggle_at");
        if (initialStr != null)
            toggle = Boolean.valueOf(initialStr);

        // Visibility flips once for every toggle time already passed
        if (toggleAt != null) {
            long now = Clock.getInstance().now();
            for (int i = 0; i < toggleAt.length(); i++) {
                String toggleTime = toggleAt.optString(i);
                long millis = Clock.getInstance().parseTime(toggleTime);
                if (millis < now)
                    toggle = !toggle;
            }
        }

        return toggle;
    }

    /**
     * Called only after inflation, since historyTable is used before the try block. A null
     * argument throws at isEmpty and is logged, after the table has already been made visible.
     */
    public void showHistory(String amount, String validFrom, String validTo, String validTimeInfo){
        type = 5;
        historyTable.setVisibility(VISIBLE);
        try {
            // The valid-to row is tied to the validity text: an empty validTimeInfo hides both
            // rows and both icons even when validTo has text.
            if(!validTimeInfo.isEmpty()){
                validToText.setText(validTo);
                validityText.setText(validTimeInfo);
                validToText.setVisibility(VISIBLE);
                validityText.setVisibility(VISIBLE);
                validToIcon.setVisibility(VISIBLE);
                validityIcon.setVisibility(VISIBLE);
            } else {
                validToText.setVisibility(GONE);
                validityText.setVisibility(GONE);
                validToIcon.setVisibility(GONE);
                validityIcon.setVisibility(GONE);
            }
            // There is no else branch for valid-from or amount, so a row made visible by an
            // earlier call keeps its old visibility and text when its new value is empty.
            if(!validFrom.isEmpty()){
                validFromText.setText(validFrom);
                validFromText.setVisibility(VISIBLE);
                validFromIcon.setVisibility(VISIBLE);
            }
            if(!amount.isEmpty()){
                amountText.setText(amount);
                amountText.setVisibility(VISIBLE);
                amountIcon.setVisibility(VISIBLE);
            }
        }catch(Exception e) {Log.e(logTag, "Execption in showHistory", e);}
    }

    /**
     * The arguments are stored before the type check so that show() can replay them. Only the
     * "history" type fills the table. Any exception is logged, and a null displayField throws
     * before anything is stored.
     */
    public void update(final JSONObject displayField, final JSONObject config, final BoughtProduct product) {
		try {
			// This local string shadows the int field type, which keeps its value.
			String type = displayField.optString("type");
            this.config = config;
            this.product = product;
            this.displayField = displayField;

            if(type.equals("history")){
                // A null model leaves the table as it was.
                HistoryModel hm = HistoryModel.create(this.getContext(), config, product);
                if(hm != null)
                    showHistory(hm.getAmount(), hm.getValidFrom(), hm.getValidTo(), hm.getValidity());
            }
		} catch (Exception e) {
			Log.e(logTag, "Exception in update", e);
		}
	}

	public View getCurrentTarget() {
		return historyTable;
	}

	public int getCurrentType() { return type; }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // SRC_IN keeps each icon's shape (its alpha) and replaces its colours with this tint.
        final int tintColor = ContextCompat.getColor(this.getContext(), R.color.app_icons_tint_color);
        historyTable = findViewById(R.id.historyTable);
        validFromIcon = findViewById(R.id.validFromIcon);
        validToIcon = findViewById(R.id.validToIcon);
        validityIcon = findViewById(R.id.validityIcon);
        amountIcon = findViewById(R.id.amountIcon);
        validFromIcon.setImageResource(R.drawable.validfrom);
        validToIcon.setImageResource(R.drawable.validto);
        validityIcon.setImageResource(R.drawable.validity);
        amountIcon.setImageResource(R.drawable.amount);

        validFromText = findViewById(R.id.validFromText);
        amountText = findViewById(R.id.amountText);
        validToText = findViewById(R.id.validToText);
        validityText = findViewById(R.id.validityText);

        validFromIcon.getDrawable().setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        validToIcon.getDrawable().setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        validityIcon.getDrawable().setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        amountIcon.getDrawable().setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
    }

    @Override
    public void setDisplayField(JSONObject fieldInfo) {
        // Only stores the field; the table is rebuilt on the next show or update, and
        // isScheduledVisible reads this value at once.
        this.displayField = fieldInfo;
    }
}
