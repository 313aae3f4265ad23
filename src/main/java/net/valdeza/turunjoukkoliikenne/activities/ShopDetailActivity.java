/*
 * Shows one shop product passed as JSON text in the "Product" extra, with its name, price for the
 * default account's type, VAT and detail rows, and runs the buy flow from its button. buy turns
 * the JSON into a Product and calls startPurchase. A logged-in user goes to the payment selection
 * screen, and a user who is not logged in is asked to add an account or sent to the purchase
 * screen. When the product has no JSON, the server checks it first and handleBuyResponse either
 * opens the purchase screen or reports the error through handleBuyError. Three result launchers
 * decide afterwards whether this screen closes or retries the purchase.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;
import app.helper.FormatUtils;
import app.helper.ErrorHandler;
import app.helper.LanguageHelper;
import app.helper.StatusBarColorHelper;

import session.AppSession;

import errors.LoginErrorBuilder;

import shop.model.ApiResponse;
import shop.model.PaymentAccount;
import shop.model.Product;

import util.CategoryRepository;

import user.data.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.json.JSONObject;

import broadcast.BroadcastSender;

import purchase.PurchaseObject;

import features.FeatureFlags;

/**
 * Shows the details of a single shop product and starts its purchase.
 */
public class ShopDetailActivity extends AppCompatActivity {
	/**
	 * Parsed in onCreate; buy, buildPurchaseReason and the detail rows all read it.
	 */
	private JSONObject product = null;
	private Button buyButton = null;

	/**
	 * Non-null only while the progress dialog is showing; showLoadingDialog and hideLoadingDialog
	 * keep it paired.
	 */
	private DialogFragment loadingDialog = null;

	/**
	 * The purchase screen closes this one only when it returns RESULT_OK.
	 */
	private final ActivityResultLauncher<Intent> purchaseLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPurchaseFinished);
	/**
	 * Any result from the payment selection screen closes this screen, whatever its code.
	 */
	private final ActivityResultLauncher<Intent> paymentLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::finishOnResult);
	/**
	 * After an account is added successfully, the purchase is retried with the new default
	 * account.
	 */
	private final ActivityResultLauncher<Intent> addAccountLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onAccountAdded);

    private void finishOnResult(ActivityResult result){
        finish();
    }

	private void onAccountAdded(ActivityResult result){
        if (result.getResultCode() == Activity.RESULT_OK) {
            buy();
        }
	}

    private void onHeadingClick(View v) {
        onBackPressed();
    }

    private void onBuyClick(View view) {
        buy();
    }

	/**
	 * The product's price keys go to the account screen as the allowed account types. The screen
	 * opens only for the positive button; any other button does nothing.
	 */
	private void onAddAccountConfirmed(final Product product,
									   DialogInterface dialog, int button){
		Intent intent = new Intent(ShopDetailActivity.this, AddConsumerAccountActivity.class);
		Set<String> keyset = product.getPrices().keySet();
		intent.putExtra("ALLOWED_ACCOUNTS", keyset.toArray(new String[keyset.size()]));
		if (button == DialogInterface.BUTTON_POSITIVE){
			addAccountLauncher.launch(intent);
		}
	}

	/**
	 * The loading dialog is shown before the asynchronous check, and handleBuyResponse hides it
	 * when the response arrives.
	 */
	private void validateProducts(ArrayList<String> productIds, PaymentAccount account, String message){
		showLoadingDialog();
		AppSession.getInstance()
                .checkProducts(null, productIds,
                        (response) -> handleBuyResponse(this, message, account, response));
	}

	/**
	 * Only applies to logged-in users. The button stays enabled if any allowed account type other
	 * than IQ_BONUS has a price. For example, allowed types {IQ_BONUS, CARD} with a price only
	 * under IQ_BONUS leave canbuy false, which disables the button and changes its text.
	 */
	private void updateBuyButtonState(JSONObject product){
		//
		// Check if buy is possible, set button to inactive
		//
		if (AppSession.getInstance().isLoggedIn()) {
			HashMap<String, Number> amounts = CategoryRepository.parsePrices(product);
			String[] accounttypes = AppSession.getInstance().getPaymentOptions().getAllowedTypes();
			boolean canbuy = false;
			for (String atype : accounttypes) {
				if (!atype.equals("IQ_BONUS")) {
					Number amount = amounts.get(atype);
					if (amount != null)
						canbuy = true;
				}
			}
			if (!canbuy) {
				buyButton.setEnabled(false);
				buyButton.setText(getString(R.string.requires_login_registration));
			}
		}
	}

	/**
	 * Three outcomes: logged in goes to payment selection; not logged in without a default account
	 * asks to add one; not logged in with an account goes to the purchase screen or server
	 * validation.
	 */
	private synchronized void startPurchase(PaymentAccount account, Product product) {
		String message = buildPurchaseReason();
		if (AppSession.getInstance().isLoggedIn()){
			Intent intent = new Intent();
			intent.setClass(ShopDetailActivity.this, SelectPaymentPrePurchaseActivity.class);
			intent.putExtra("MessageText", message);
			intent.putExtra("SELECTED_ACCOUNT", account);
			intent.putExtra("SELECTED_PRODUCTS", product);
			paymentLauncher.launch(intent);
		}else{
			if (account == null){
				MessageDialog.showMessageFull(getSupportFragmentManager(), 0,
						R.string.details_dlg_buy_no_accounts_message, R.string.dlg_common_button_yes, R.string.dlg_common_button_cancel,
						(dialog, button) -> onAddAccountConfirmed(product, dialog, button));
			}else{
				Intent intent = new Intent();
				intent.setClass(ShopDetailActivity.this, PurchaseActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("MessageText", message);
				intent.putExtra("SELECTED_ACCOUNT", account);
				JSONObject productJson = product.getJson();
				if (productJson != null){
					// A product that has JSON is wrapped with the account into a purchase object
					// right here. Otherwise its id is checked on the server first.
					intent.putExtra("PURCHASEOBJECT", new PurchaseObject(new ArrayList<>(List.of(product)), account, 0));
					purchaseLauncher.launch(intent);
				}else {
					ArrayList<String> productIds = new ArrayList<>();
					productIds.add(product.getProductId());
					validateProducts(productIds, account, message);
				}
			}
		}
	}

	/**
	 * Builds a fresh Product on every call and uses the session's default account, which may be
	 * null.
	 */
	private void buy(){
		Product product = Product.fromJson(this.product);
		PaymentAccount account = AppSession.getInstance().getDefaultAccount();
		startPurchase(account, product);
	}

	/**
	 * Rows are added in this order: description, validity, start date. An empty description or a
	 * negative validity adds no row, and a start date is shown only when the product has a date
	 * range and the value is not negative.
	 */
	private void addDetailRows(LinearLayout layout, JSONObject product) {
		String description = product.optString("description", "");
		if (description.length() > 0) {
			layout.addView(createDetailView(description, R.drawable.ic_info_black_24dp));
		}
		long validitySeconds = CategoryRepository.getValiditySeconds(this.product);
		if (validitySeconds >= 0) {
			try {
				layout.addView(createDetailView(FormatUtils.formatValidity(this, validitySeconds), R.drawable.validity));
			} catch (Exception e){
				Log.e("ShopDetailActivity", "Exception parsing validitysecs");
			}

		}
		//
		// add date range rows
		//
		if (CategoryRepository.hasDateRange(product)){
			long startDateValue = CategoryRepository.getStartDate(this.product);
			if (startDateValue >= 0) {
				try {
					layout.addView(createDetailView(FormatUtils.formatDate(this, startDateValue), R.drawable.ic_date_range));
				} catch (Exception e) {
					Log.e("ShopDetailActivity", "Exception parsing validitysecs");
				}
			}
		}
	}

	/**
	 * Shows a dialog only when the session reports no connection; in any other case nothing
	 * appears.
	 */
	private void showConnectionError(){
		if (!AppSession.getInstance().isConnected()){
			try {
				MessageDialog.showMessage(getSupportFragmentManager(), R.string.dlg_bad_connection_title,
						R.string.dlg_bad_connection_message)
						.setDismissListener(
								ShopDetailActivity::onConnectionDialogDismissed);
			}catch (Exception e){
				Log.e("ShopDetailActivity", e.getMessage());
			}
		}
	}

	private View createDetailView(String value, int iconId) {
        // Inflated with no parent; addDetailRows attaches each row to the details layout.
        View rowView = getLayoutInflater().inflate(R.layout.list_item_shop_single_detail, null);
        TextView textView = rowView.findViewById(R.id.shop_detail_description);
        ImageView imgView = rowView.findViewById(R.id.shop_detail_icon);

        textView.setText(value);
        Drawable icon = ContextCompat.getDrawable(this, iconId);
        imgView.setImageDrawable(icon);

        return rowView;
	}

	/**
	 * Replaces the "[price]" placeholder in the PIN reason text with the formatted price. The
	 * pricing category is the default account's type, or "" when there is no default account.
	 */
	private String buildPurchaseReason(){
		String reason = getString(R.string.pin_reason_purchase);
		PaymentAccount account = AppSession.getInstance().getDefaultAccount();
		String pricingCategory = "";
		if (account != null){
			pricingCategory = account.getAccountType();
		}
		String currency = CategoryRepository.getCurrency(product);
		String price = CategoryRepository.getPriceForAccount(product, pricingCategory);
		String formattedPrice = FormatUtils.formatPrice(price, currency);
		return reason.replace("[price]", formattedPrice);
	}

	private static void onConnectionDialogDismissed(DialogInterface dialog){
		// Do nothing here.
	}

	private static void onNotBuyableDismissed(DialogInterface dialog) {
		// Nothing to do here.
	}

	private static void onRejectedDialogDismissed(DialogInterface dialog){

	}

	private static void onRejectedMessageDismissed(DialogInterface dialog){

	}

	/**
	 * Returns true when the response was handled here. An OK response with an empty product array
	 * broadcasts RELOAD_WEBSHOP and shows "not buyable". A non-empty array opens the purchase
	 * screen. Any other status, empty data or a parsing exception goes to handleBuyError and
	 * returns false.
	 */
	private boolean handleBuyResponse(Context context, String message,
									  PaymentAccount account, ApiResponse response){
		this.hideLoadingDialog();
		if (response.getStatus() == ApiResponse.STATUS_OK){
			JSONObject responseData = response.getData();
			if (responseData.length() > 0) {
				try {
					JSONArray products = responseData.getJSONArray("product");
					if (products.length() == 0) {
						try {
							Intent intent = new Intent("RELOAD_WEBSHOP");
							BroadcastSender.getInstance(context).sendBroadcast(intent);
							MessageDialog.showMessage(getSupportFragmentManager(), R.string.not_buyable_now, 0)
									.setDismissListener(
											ShopDetailActivity::onNotBuyableDismissed);
						} catch (Exception e) {
							Log.e("ShopDetailActivity", e.getMessage());
						}
						return true;
					}
					Intent intent = new Intent();
					intent.setClass(context, PurchaseActivity.class);
					intent.putExtra("PURCHASEOBJECT", PurchaseObject.fromResponse(response, account));
					intent.putExtra("MessageText", message);
					intent.putExtra("SELECTED_ACCOUNT", account);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Closing this screen as the purchase screen opens removes it from the back
                    // stack, so going back from the purchase screen does not return here.
                    finish();
					startActivity(intent);
					return true;
				} catch (Exception e) {
					Log.e("ShopDetailActivity", e.getMessage());
				}
			}
		}
        handleBuyError(response);
        return false;
    }

	private void onPurchaseFinished(ActivityResult result){
		if (result.getResultCode() == Activity.RESULT_OK){
			finish();
		}
	}

	/**
	 * Does nothing if a dialog is already tracked, so repeated calls do not stack dialogs.
	 */
	public void showLoadingDialog(){
		if (this.loadingDialog == null) {
			try {
				this.loadingDialog = ProgressDialog.showProgress(getSupportFragmentManager());
			}catch (Exception e){
				Log.e("ShopDetailActivity", e.getMessage());
			}
		}
	}

	@Override
	protected void attachBaseContext(Context newBase){
		super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_detail);
		StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);

		// A missing extra or invalid JSON is logged here and leaves product unchanged.
		try {
			Bundle extras = getIntent().getExtras();
			String productString = extras.getString("Product", "");
			product = new JSONObject(productString);
		} catch (Exception e) {
			Log.e("ShopDetailActivity", "error when parsing product!", e);
		}

		TextView nameTextView = findViewById(R.id.shop_detail_name);
		TextView headingTextView = findViewById(R.id.shop_details_heading);
		TextView priceTextView = findViewById(R.id.shop_detail_price);
		TextView vatTextView = findViewById(R.id.shop_detail_vat);
		LinearLayout headingLayout = findViewById(R.id.shop_details_heading_layout);
		headingLayout.setOnClickListener(this::onHeadingClick);

		LinearLayout detailsLayout = findViewById(R.id.shop_product_details_layout);

		String name = product.optString("name", "");
		nameTextView.setText(name);
		headingTextView.setText(name);

		String price = CategoryRepository.getPrice(product);
		String currency = CategoryRepository.getCurrency(product);
		String vatStr = CategoryRepository.getVat(product);

		// The price is shown for the default account's pricing category, but only when the product
		// has a general price string; otherwise the field is blanked.
		if (price.length() > 0) {
			PaymentAccount account = AppSession.getInstance().getDefaultAccount();
			String pricingCategory = "";
			if (account != null){
				pricingCategory = account.getAccountType();
			}
			String priceForAccount = CategoryRepository.getPriceForAccount(product, pricingCategory);
			priceTextView.setText(FormatUtils.formatPrice(priceForAccount, currency));
		} else {
			priceTextView.setText("");
		}
		// "{vat}" in the template is replaced with the VAT value, and the text is blanked when
		// there is no VAT or the HIDE_VAT_ELEMENTS flag is on.
		if (vatStr.length() > 0 &&
				!FeatureFlags.getInstance().isEnabled("HIDE_VAT_ELEMENTS")) {
			vatTextView.setText(getString(R.string.vat_string).replace("{vat}", vatStr));
		} else {
			vatTextView.setText("");
		}
		buyButton = findViewById(R.id.shop_detail_buy_button);
		buyButton.setOnClickListener(this::onBuyClick);
		addDetailRows(detailsLayout, product);
        // Runs after buyButton is bound, because it may disable the button and change its text.
        updateBuyButtonState(product);
	}

	/**
	 * The field is cleared even when nothing was showing, so the next showLoadingDialog always
	 * creates a new dialog.
	 */
	public void hideLoadingDialog(){
		if (loadingDialog != null){
			loadingDialog.dismiss();
		}
		loadingDialog = null;
	}

	/**
	 * A code of 27 with a null or empty message shows nothing. For other codes, ErrorHandler runs
	 * first, and a titled dialog follows if the error carries a message.
	 */
	public void handleBuyError(ApiResponse response){
        LoginErrorBuilder.ApiError error = response.getError();
        int errorCode = response.getErrorCode();
        // 1: no connection, 27: rejected with a message from the server
        if (errorCode == LoginErrorBuilder.NO_NETWORK) {
            Log.e("ShopDetailActivity", "No connection " + errorCode);
            showConnectionError();
        }else if (errorCode == 27){
            Log.e("ShopDetailActivity", "rejected with message");
			if (error.getMessage() != null && !"".equals(error.getMessage())) {
				String message = error.getMessage();
				try {
					MessageDialog.showTitled(getSupportFragmentManager(),
							getString(R.string.not_buyable_now), message)
							.setDismissListener(ShopDetailActivity::onRejectedDialogDismissed);
				} catch (Exception e) {
					Log.e("ShopDetailActivity", e.getMessage());
				}
			}
        }else{
            Log.e("ShopDetailActivity", "Error code " + errorCode);
            try {
				ErrorHandler.handleError(getSupportFragmentManager(), this, response);
				if (error.getMessage() != null && !"".equals(error.getMessage())) {
					String message = error.getMessage();
					MessageDialog.showTitled(getSupportFragmentManager(),
							getString(R.string.not_buyable_now), message)
							.setDismissListener(ShopDetailActivity::onRejectedMessageDismissed);
				}
            } catch (Exception e) {
                Log.e("ShopDetailActivity", e.getMessage());
            }
        }
    }
}
