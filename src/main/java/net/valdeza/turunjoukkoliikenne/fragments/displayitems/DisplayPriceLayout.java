/*
 * Shows a product's price, an optional VAT line and an optional surplus line for a payment
 * account, as one display item. The owner passes layout JSON through setDisplayField, and
 * shouldShow later reads it to decide visibility from an initial flag and a list of toggle times.
 * bindPrices fills the three text views from the product data only when the item's own "value" is
 * empty. The child views exist only after onFinishInflate, so bindPrices must run after inflation.
 */
package net.valdeza.turunjoukkoliikenne.fragments.displayitems;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import display.DisplayItem;

import app.helper.FormatUtils;
import app.helper.PaymentDisplayMaps;

import session.AppSession;

import java.util.ArrayList;
import java.util.HashMap;

import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.json.JSONObject;

import shop.model.PaymentAccount;

import util.CategoryRepository;
import util.Clock;

import features.FeatureFlags;

public class DisplayPriceLayout extends LinearLayout implements DisplayItem {

	private TextView nameView;
	private TextView detailsView;
	private TextView surplusView;
        /**
         * Layout JSON from setDisplayField, of which only the "show" object is read. While it is
         * null the item is always visible.
         */
        private JSONObject displayData;

	public DisplayPriceLayout(Context context) {
		super(context);
	}

	public DisplayPriceLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DisplayPriceLayout(Context context, AttributeSet attrs, int defStyle) {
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
	public boolean refresh() {
                return shouldShow();
	}

        public boolean shouldShow() {
                boolean retval = true;
                JSONObject showObj = null;
                
                if (displayData != null) {
                    showObj = displayData.optJSONObject("show");
                }

                if (showObj == null) return true;

                // optString yields an empty string when "initial" is missing, and Boolean.valueOf
                // of that is false, so a "show" object without "initial" starts hidden; only a
                // case-insensitive "true" starts visible.
                String initialValueString = showObj.optString("initial");
                JSONArray toggleAt = showObj.optJSONArray("toggle_at");

                if (initialValueString != null) {
                    retval = Boolean.valueOf(initialValueString);
                }

                long now = Clock.getInstance().now();

                if (toggleAt != null) {
                    // Each listed time that is already past flips the result once. Example:
                    // initial "true" with toggle_at [past, future] gives false, and with two past
                    // times it gives true again.
                    for (int i = 0; i<toggleAt.length(); i++) {
                            String timestring = toggleAt.optString(i); 
                            long time = Clock.getInstance().parseTime(timestring);

                            if (time < now) retval = !retval; //Toggle
                    }
                }

                return retval;
        }

	public void bindPrices(JSONObject currentValue, JSONObject data) {
		try {
			// A non-empty "value" means the item carries its own content, and then none of the
			// views are touched.
			String valueString = currentValue.optString("value");
                        
                        if (valueString.isEmpty()) {
                                String productPrice = AppSession.getInstance().getProductManager().getProductPrice(data);
                                String currency = CategoryRepository.getCurrency(data);
                                String vat = CategoryRepository.getVat(data);
                                HashMap<String, Number> surplus = CategoryRepository.parseExtraAmounts(data);
                                ArrayList<String> keys = new ArrayList<String>(surplus.keySet());
                                // Only the first payment account matching a key of the
                                // extra-amount map is used for the surplus line.
                                ArrayList<PaymentAccount> accounts = AppSession.getInstance().getProductManager().getPaymentAccounts(keys);
                                PaymentAccount account = null;
                                
                                if (accounts.size() > 0) account = accounts.get(0);
                                
                                if (productPrice != null) {
		        		nameView.setText(FormatUtils.formatPrice(productPrice, currency));
                                } else
                                        nameView.setText("");

				String detailsString = "";
				// The VAT line is shown only when a VAT value exists and the HIDE_VAT_ELEMENTS
				// flag is off; otherwise the view is cleared so no earlier text stays.
				if (vat.length() > 0) {
	                                if (!FeatureFlags.getInstance().isEnabled("HIDE_VAT_ELEMENTS")) {
				        	String vatString = this.getContext().getString(R.string.vat_string);
					        
        	                                detailsString = vatString.replace("{vat}", vat);
                	                        detailsView.setText(detailsString);
                                        } else {
                                                detailsView.setText("");   
                                        }
				} else {					
                		        detailsView.setText("");
				}

				String surplusString = "";
	                        if (account != null) {
		                        // The surplus amount is looked up by the chosen account's type;
		                        // only a positive amount fills the {surplus} and {paymentmethod}
		                        // placeholders, otherwise the line is set empty.
		                        Number amountSurplus = surplus.get(account.getAccountType());
		                        if (amountSurplus.doubleValue() > 0.0) {
		                                surplusString = this.getContext().getString(R.string.surplus_string);
	                                        String surplusMoneyWithCurrency = FormatUtils.formatAmount(this.getContext(), amountSurplus.doubleValue(), currency);                                    
                                                String paymentMethodName = PaymentDisplayMaps.getInstance().getAccountName(account.getAccountType(), this.getContext());
                        		        surplusString = surplusString.replace("{surplus}", surplusMoneyWithCurrency).replace("{paymentmethod}", paymentMethodName);
		                        }
                        	}
                		surplusView.setText(surplusString);			
            		}
		} catch (Exception e) {
			// Any failure, including views that are not yet inflated, is only logged, and views
			// not yet reached keep their earlier text.
			Log.e("DisplayPriceLayout", Log.getStackTraceString(e));
		}
	}
	
	public int getCurrentType() {
		// A fixed type code, unlike the text layout, which returns a field.
		return 8;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// These child views stay null until this runs.
		nameView = findViewById(R.id.text_name);
		detailsView = findViewById(R.id.text_price_details);
		surplusView = findViewById(R.id.text_price_surplus);
	}

        @Override
        public void setDisplayField(JSONObject displayData) {
            this.displayData = displayData;
        }
}
