/*
 * Shows a previously bought product passed in the "PRODUCT" extra and lets the user buy it again,
 * send feedback or open its receipt. onCreate reads the extras, looks up the views and fills in
 * the name, HTML description, price, VAT, history rows and receipt button. It also computes the
 * merchant logo URL, which onResume then loads. A purchase click runs checkConnection, then
 * requestPurchase shows a progress dialog and asks the product manager to load the product. The
 * reply arrives in onPurchaseResponse, which either hands off to openPurchase or shows an error
 * through handlePurchaseError. The fields product, productJson and progressDialog are shared by
 * these steps.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.helper.FormatUtils;
import app.helper.ErrorHandler;
import app.helper.HistoryModel;
import app.helper.UrlImageLoader;
import app.helper.LanguageHelper;
import app.helper.StatusBarColorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.valdeza.turunjoukkoliikenne.activities.ui.consumer_webview.ConsumerGetFileWebViewActivity;
import net.payiq.korsisaari.R;

import org.json.JSONObject;

import shop.model.ApiResponse;
import user.data.AppConfig;
import shop.model.BoughtProduct;
import shop.model.Product;

import purchase.PurchaseObject;

import session.AppSession;
import errors.LoginErrorBuilder;
import util.CategoryRepository;
import utils.ForegroundTracker;
import config.ConfigProvider;
import broadcast.BroadcastSender;
import features.FeatureFlags;
import androidx.core.text.HtmlCompat;

public class RePurchaseActivity extends AppCompatActivity {

//------------------------------------------------------------------------------
//	Variables
//------------------------------------------------------------------------------

    private ImageView leftIcon;
    /**
     * Found in onCreate before updatePrice runs, so both are set by the time the price is written.
     */
    private TextView  priceText;
    private TextView  vatText;

    /**
     * Looked up again in bindViews; showHistory makes it visible only when loadHistory produces a
     * model.
     */
    private TableLayout historyTable;
    private ImageView validFromIcon;
    private ImageView validToIcon;
    private ImageView validityIcon;
    private ImageView amountIcon;

    /**
     * validFrom and amount texts keep their layout visibility unless showHistory receives a
     * non-empty value for them.
     */
    private TextView  validFromText;
    private TextView  validToText;
    private TextView  validityText;

    private TextView  amountText;

    private TextView descriptionText;

    /**
     * Read from the "TRANSACTION_ID" extra and passed on as the "id" extra of the feedback screen;
     * getStringExtra gives null when the extra is absent.
     */
    private String transactionId = "";

    /**
     * Non-null only while a progress dialog is shown, so showProgressDialog never stacks a second
     * one.
     */
    private DialogFragment progressDialog = null;

    /**
     * Both stay null if the extras are missing or unreadable; productJson is set only when product
     * is non-null, and updatePrice and loadHistory depend on it.
     */
    private BoughtProduct product = null;
    private JSONObject productJson = null;

    /**
     * Created lazily by createLogoDownloader; stays null if UrlImageLoader.create throws.
     */
    private UrlImageLoader merchantLogoDownloader = null;

    /**
     * Empty until onCreate builds it from the order's merchant and logo ids; while empty,
     * loadMerchantLogo shows the default icon.
     */
    private String merchantLogoUrl = "";

//------------------------------------------------------------------------------
//	Methods
//------------------------------------------------------------------------------

    private void bindViews(){

        // Looks up the history icons and texts and tints the icons grey; it needs setContentView
        // to have run first.
        int iconGrey = ContextCompat.getColor(this, R.color.app_icons_tint_color);

        historyTable = findViewById(R.id.historyTable);

        validFromIcon =    findViewById(R.id.validFromIcon);
        validToIcon =      findViewById(R.id.validToIcon);
        validityIcon =     findViewById(R.id.validityIcon);
        amountIcon =       findViewById(R.id.amountIcon);

        // The images are set before the tint below so that getDrawable() returns these drawables.
        validFromIcon.setImageResource(R.drawable.validfrom);
        validToIcon.setImageResource(R.drawable.validto);
        validityIcon.setImageResource(R.drawable.validity);
        amountIcon.setImageResource(R.drawable.amount);

        validFromText = findViewById(R.id.validFromText);
        amountText =    findViewById(R.id.amountText);
        validToText =   findViewById(R.id.validToText);
        validityText =  findViewById(R.id.validityText);

        // SRC_IN keeps each icon's shape (its alpha) and replaces its colours with the grey tint.
        validFromIcon.getDrawable().setColorFilter(new PorterDuffColorFilter(iconGrey, PorterDuff.Mode.SRC_IN));
        validToIcon.getDrawable().setColorFilter(new PorterDuffColorFilter(iconGrey, PorterDuff.Mode.SRC_IN));
        validityIcon.getDrawable().setColorFilter(new PorterDuffColorFilter(iconGrey, PorterDuff.Mode.SRC_IN));
        amountIcon.getDrawable().setColorFilter(new PorterDuffColorFilter(iconGrey, PorterDuff.Mode.SRC_IN));
    }

    /**
     * Does nothing without productJson. The VAT, currency and price come back from
     * CategoryRepository as strings.
     */
    private void updatePrice(){
        if (productJson != null){
            String s_vat = CategoryRepository.getVat(productJson);
            String s_userCurrencyCodeString = CategoryRepository.getCurrency(productJson);

            String s_price = CategoryRepository.getPrice(productJson);

            // An empty price string is shown as zero; for example "3.5" becomes 3.5 and is
            // formatted with the product's currency code.
            double d_price = 0;
            if (s_price.length() > 0){
                d_price = Double.valueOf(s_price).doubleValue();
            }
            String s_totalPrice = FormatUtils.formatAmount(this, d_price, s_userCurrencyCodeString);
            priceText.setText(s_totalPrice);

            // The VAT line is shown only for a non-empty VAT value with the HIDE_VAT_ELEMENTS flag
            // off, and is cleared otherwise so no stale text remains. The raw value replaces the
            // {vat} placeholder, e.g. "10" in place of {vat}.
            if(s_vat.length() > 0 && !FeatureFlags.getInstance().isEnabled("HIDE_VAT_ELEMENTS")) {
                String s_vat_string = getString(R.string.vat_string).replace("{vat}", s_vat);
                vatText.setText(s_vat_string);
            } else {
                vatText.setText("");
            }
        }
    }

    /**
     * Callers stop when this returns false. If the dialog cannot be shown, the failure is only
     * logged and false is still returned.
     */
    private boolean checkConnection(){
        if (!AppSession.getInstance().isConnected()){
            try {
                MessageDialog dlg = MessageDialog.showMessage(getSupportFragmentManager(),
                        R.string.dlg_bad_connection_title, R.string.dlg_bad_connection_message);
                dlg.setDismissListener(dialog -> onConnectionDialogDismiss(dialog));
            }
            catch (Exception xx){
                Log.e("RePurchaseActivity", xx.getMessage());
            }
            return false;
        }
        return true;
    }

    /**
     * Creates the downloader only once; any exception is swallowed, leaving the field null.
     */
    private void createLogoDownloader(Context a_context){
        if (merchantLogoDownloader == null){
            Log.w("RePurchaseActivity", "MerchantLogoDownloader is not created, creating...");
            try {
                merchantLogoDownloader = UrlImageLoader.create(a_context);
            }
            catch (Exception xx){}
        }
    }

    /**
     * Passed to the loader from onResume; onLogoLoaded is empty, so finishing a load triggers
     * nothing further here.
     */
    final UrlImageLoader.LoadCallback logoCallback = () -> onLogoLoaded();

    /**
     * These dismiss handlers are empty, so closing any of the dialogs leaves the screen as it is.
     */
    private static void onConnectionDialogDismiss(DialogInterface dialog){
    }

    private static void onRejectedDialogDismiss(DialogInterface dialog){
    }

    private static void onNotBuyableDialogDismiss(DialogInterface dialog){
    }

    /**
     * The progress dialog is dismissed first so it disappears on both the success and error paths.
     * The return value is always false.
     */
    private boolean onPurchaseResponse(BoughtProduct boughtProduct, PurchaseObject purchase_obj, ApiResponse response){
        // API responded, so hide the progress dialog
        dismissProgressDialog();
        if (response.getStatus() == ApiResponse.STATUS_OK) // YAY!
        {
            // The bought product's code is copied into the purchase object before openPurchase
            // places that object in the next activity's extras.
            purchase_obj.setCode( boughtProduct.getCode() );
            openPurchase(purchase_obj);
        }
        else
        {
            // handle error codes from the API
            handlePurchaseError(response);
        }
        return false;
    }

    private static void onLogoLoaded(){
    }

    private static void onPurchaseFallbackDismiss(DialogInterface dialog){
    }

    /**
     * The progress dialog is shown before the asynchronous request, and onPurchaseResponse
     * dismisses it. Only note1 is sent, as a one-element list; onCreate and onPurchaseClick treat
     * an empty note1 as not buyable.
     */
    synchronized private void requestPurchase(final BoughtProduct boughtProduct) {
        // Show a fancy progress bar
        showProgressDialog();

        List<String> s_products = new ArrayList<String>();
        s_products.add( boughtProduct.getNote1() );

        // Ask the shopping cart API if we can buy this
        AppSession.getInstance().getProductManager().loadProducts(s_products, (purchase, apiResponse) -> onPurchaseResponse(boughtProduct, purchase, apiResponse));
    }

//------------------------------------------------------------------------
//	Html description handling
//------------------------------------------------------------------------

    @SuppressWarnings("deprecation")
    private void setDescription(String html)
    {
        // From API 24 (N) the flags overload is used; older devices go through the one-argument
        // overload.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            descriptionText.setText( Html.fromHtml( html, Html.FROM_HTML_MODE_LEGACY ), TextView.BufferType.SPANNABLE );
        } else {
            setDescriptionLegacy(html);
        }
    }

    /**
     * Keeps the deprecated one-argument call in its own method under the suppression.
     */
    @SuppressWarnings("deprecation")
    private void setDescriptionLegacy(String html) {
        descriptionText.setText( Html.fromHtml( html ), TextView.BufferType.SPANNABLE );
    }

//------------------------------------------------------------------------------------
//	Layout setup
//------------------------------------------------------------------------------------

    private void setDefaultIcon()
    {
        // The launcher icon stands in whenever no usable merchant logo is available.
        Drawable drawable = ContextCompat.getDrawable( this, R.drawable.ic_launcher );
        leftIcon.setImageDrawable(drawable);
    }

    /**
     * HistoryModel builds the amount and validity strings from the JSON and the product. If it
     * returns null or throws, nothing is shown and the table keeps its layout visibility.
     */
    private void loadHistory(){
        try{
            HistoryModel hm = HistoryModel.create(this, productJson, product);
            if (hm != null) {
                showHistory(hm.getAmount(), hm.getValidFrom(), hm.getValidTo(), hm.getValidity());
            }
        } catch (Exception xx){}
    }

    /**
     * Shows the table, then shows valid-to and validity together only when the period is non-empty
     * and hides them otherwise. Valid-from and amount are only ever shown here, never hidden. A
     * null argument throws, and the exception is caught and logged.
     */
    public void showHistory(String amount, String validFromStr, String validToStr, String periodStr){
        historyTable.setVisibility(View.VISIBLE);
        try{
            if (!periodStr.isEmpty()) {
                validToText.setText(validToStr);
                validityText.setText(periodStr);
                validToText.setVisibility(View.VISIBLE);
                validityText.setVisibility(View.VISIBLE);
                validToIcon.setVisibility(View.VISIBLE);
                validityIcon.setVisibility(View.VISIBLE);
            } else {
                validToText.setVisibility(View.GONE);
                validityText.setVisibility(View.GONE);
                validToIcon.setVisibility(View.GONE);
                validityIcon.setVisibility(View.GONE);
            }

            if (!validFromStr.isEmpty()) {
                validFromText.setText(validFromStr);
                validFromText.setVisibility(View.VISIBLE);
                validFromIcon.setVisibility(View.VISIBLE);
            }

            if (!amount.isEmpty()) {
                amountText.setText(amount);
                amountText.setVisibility(View.VISIBLE);
                amountIcon.setVisibility(View.VISIBLE);
            }
        }
        catch(Exception xx){
            Log.e("RePurchaseActivity", "Exception in showHistory", xx);
        }
    }

    /**
     * With no URL the default icon is shown. Otherwise loadImage may return a bitmap at once; a
     * null result or one with zero width or height also falls back to the default icon.
     */
    public void loadMerchantLogo(UrlImageLoader downloader, UrlImageLoader.LoadCallback callback){
        if (!(merchantLogoUrl.isEmpty()))
            {
                final Bitmap bitmap = downloader.loadImage(merchantLogoUrl, leftIcon, 0l, callback);
                if (  (bitmap == null)
                        ||(bitmap.getWidth() <= 0)
                        ||(bitmap.getHeight() <= 0)){
                    setDefaultIcon();
                } else {
                    leftIcon.setImageBitmap(bitmap);
                }
            } else
            {
                setDefaultIcon();
            }
    }

    /**
     * Failures to show the dialog are logged and the field stays null, so a later call can try
     * again.
     */
    public void showProgressDialog(){
        if (progressDialog == null) {
            try {
                progressDialog = ProgressDialog.showProgress(getSupportFragmentManager());
            }
            catch (Exception xx) {
                Log.e("RePurchaseActivity", "Exception with progressDialog", xx);
            }
        }
    }

    @Override
    protected void attachBaseContext( Context base_context ){
        // Wraps the base context with the current language so resources load in the language the
        // app has chosen.
        super.attachBaseContext( LanguageHelper.applyCurrentLanguage( base_context ) );
    }

    /**
     * Clears the field even when nothing was shown, so the next showProgressDialog creates a fresh
     * dialog.
     */
    public void dismissProgressDialog(){
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Chooses the reaction from the numeric error code. No network goes through checkConnection.
     * Code 27 shows the API's own message, and only when that message is non-empty. Code 5 goes
     * only to ErrorHandler. Any other code goes to ErrorHandler and may also show a not-buyable
     * dialog.
     */
    public void handlePurchaseError(ApiResponse response){
        LoginErrorBuilder.ApiError apiError = response.getError();
        final int errorCode = response.getErrorCode();
        switch (errorCode) {
            case LoginErrorBuilder.NO_NETWORK:
                // Got no reply, probably no connection to network
                Log.e("RePurchaseActivity", "No connection " + errorCode);
                // The return value is ignored; the connection dialog appears only if the session
                // also reports no connection.
                this.checkConnection();
                break;

            case 27:
                Log.e("RePurchaseActivity", "rejected with message");
                if (apiError.getMessage() != null && ! "".equals(apiError.getMessage()) ) {
                    String sRejectReason = apiError.getMessage();
                    try {
                        MessageDialog dlg = MessageDialog.showTitled(
                                getSupportFragmentManager(),
                                getString(R.string.not_buyable_now),
                                sRejectReason);
                        dlg.setDismissListener(dialog -> onRejectedDialogDismiss(dialog));
                    } catch (Exception xx) {
                        Log.e("RePurchaseActivity", xx.getMessage());
                    }
                }
                break;


            case 5:
                ErrorHandler.handleError(getSupportFragmentManager(),
                        this, response);
                break;
            default:
                Log.e("RePurchaseActivity", "Error code " + errorCode);
                try {
                    ErrorHandler.handleError(getSupportFragmentManager(),
                            this, response);
                    // For the default case the ErrorHandler reaction and this not-buyable dialog
                    // can both appear for the same response.
                    String sNotBuyable = ErrorHandler.getNotBuyableMessage(apiError, this);
                    if (sNotBuyable != null && !"".equals(sNotBuyable)) {
                        MessageDialog dlg = MessageDialog.showTitled(getSupportFragmentManager(),
                                getString(R.string.not_buyable_now), sNotBuyable);
                        dlg.setDismissListener(dialog -> onNotBuyableDialogDismiss(dialog));
                    }
                } catch (Exception e) {
                    Log.e("RePurchaseActivity", e.getMessage());
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED overrides the RESULT_OK set in onCreate.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The layout must be set before any findViewById below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repurchase);

        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor );

        try{
            // If reading the extras fails the error is logged and product and productJson stay
            // null, which leaves the buy button disabled and the price and history empty.
            transactionId = getIntent().getStringExtra("TRANSACTION_ID");
            product = (BoughtProduct) getIntent().getSerializableExtra("PRODUCT");
            if (product != null) {
                productJson = product.getJson();
            }
        }
        catch(Exception xx){
            Log.e("RePurchaseActivity", "Exception when getting Activity params", xx );
        }

        leftIcon =      findViewById(R.id.left_icon);
        historyTable =      findViewById(R.id.historyTable);

        // A placeholder until onResume loads the merchant logo or the default icon.
        leftIcon.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.tickets_tab_icon));

        TextView tv =   findViewById(R.id.shop_detail_name);
        String sName = product != null ? product.getName() : "";
        // The name is rendered as HTML; without a product an empty string is shown.
        tv.setText( HtmlCompat.fromHtml( sName, HtmlCompat.FROM_HTML_MODE_LEGACY ), TextView.BufferType.SPANNABLE );
        priceText =     findViewById(R.id.shop_detail_price);
        vatText =     findViewById(R.id.shop_detail_vat);
        descriptionText =  findViewById(R.id.product_desc);

        // The product's category string is used as the HTML description.
        String sHTML = product != null ? product.getCategory() : "";
        setDescription( sHTML );

        // Click button
        LinearLayout buyLayout = findViewById(R.id.repurchase_button);
        final ImageView iconPurchase = findViewById(R.id.repurchase_button_icon);
        buyLayout.setOnClickListener(this::onPurchaseClick);

        // Feedback button
        LinearLayout btnFeedbackLayout = findViewById(R.id.feedback_button);
        final ImageView btnFeedbackIcon = findViewById(R.id.feedback_button_icon);
        btnFeedbackLayout.setOnClickListener(this::onFeedbackClick);

        // Receipt button
        LinearLayout btnOpenReceiptLayout = findViewById(R.id.open_receipt_button);
        final ImageView btnOpenReceiptIcon = findViewById(R.id.open_receipt_button_icon);

        // The receipt button is shown only when the order has a receipt and note2 or note3 is
        // non-empty. Both branches attach the same listener, and onReceiptClick prefers note3.
        if(product != null && product.getOrder() != null && product.getOrder().hasReceipt()) {
            if (product.getNote2() != null && product.getNote2().length() > 0) {
                btnOpenReceiptLayout.setVisibility(View.VISIBLE);
                btnOpenReceiptLayout.setEnabled(true);
                btnOpenReceiptLayout.setOnClickListener(this::onReceiptClick);
            } else if (product.getNote3() != null && product.getNote3().length() > 0) {
                btnOpenReceiptLayout.setVisibility(View.VISIBLE);
                btnOpenReceiptLayout.setEnabled(true);
                btnOpenReceiptLayout.setOnClickListener(this::onReceiptClick);
            } else {
                btnOpenReceiptLayout.setVisibility(View.GONE);
                btnOpenReceiptLayout.setEnabled(false);
            }
        } else {
            btnOpenReceiptLayout.setVisibility(View.GONE);
            btnOpenReceiptLayout.setEnabled(false);
        }

        // Without note1 there is nothing to look up, so the buy button is disabled;
        // onPurchaseClick repeats this check.
        if (product == null || product.getNote1() == null || product.getNote1().length() == 0) {
            buyLayout.setEnabled(false);
        }

        // All three button icons get the same tint colour.
        int tintColor = ContextCompat.getColor(this, R.color.app_button_icon_color);
        Drawable purchaseDrawable = iconPurchase.getDrawable();
        FormatUtils.tint( purchaseDrawable, tintColor);

        Drawable feedbackDrawable = btnFeedbackIcon.getDrawable();
        FormatUtils.tint( feedbackDrawable, tintColor);

        Drawable receiptDrawable = btnOpenReceiptIcon.getDrawable();
        FormatUtils.tint( receiptDrawable, tintColor);

        // bindViews must run before loadHistory, which writes to the views it finds; updatePrice
        // needs priceText and vatText found above.
        bindViews();
        loadHistory();
        createLogoDownloader(this);
        updatePrice(); //set new price to the price label
        // Without order data the default icon is shown
        if (product != null && product.getOrder() != null) {
            // Only the URL is computed here; the image itself is loaded in onResume, which runs
            // after onCreate.
            merchantLogoUrl = UrlImageLoader.getLogoUrl(
                    product.getOrder().getMerchantId(),
                    product.getOrder().getLogoId()
                    );
        }

        // OK is the default result; onBackPressed replaces it with RESULT_CANCELED.
        setResult(RESULT_OK);
    }

    @Override
    public void onDestroy() {
        Log.i("RePurchaseActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * Opens the feedback screen with the transaction id. When the config yields both a "url" and a
     * "description", either the URL is added to that intent (when old feedback is hidden) or the
     * intent is replaced by the multi-feedback screen. Any exception is swallowed and no screen
     * opens.
     */
    public void onFeedbackClick(View view){
        if (!checkConnection()){
            return;
        }

        try {
            Intent intent;
            intent = new Intent(this, CustomerFeedbackActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("id", transactionId);

            AppConfig config = ConfigProvider.getConfig();
            String email = AppSession.getInstance().getEmail();

            boolean hide_old = CategoryRepository.hideOldFeedback(config);
            HashMap<String, String> urlData =
                    CategoryRepository.getFeedbackUrlData(config, email);

            if (urlData != null && urlData.containsKey("url") && urlData.containsKey("description")){
                if (hide_old) {
                    intent.putExtra("ext_url", urlData.get("url"));
                } else {
                    // This replacement intent carries neither the "id" extra nor the SINGLE_TOP
                    // flag set above.
                    intent = new Intent(this, CustomerMultiFeedbackActivity.class);
                    intent.putExtra("ext_url", urlData.get("url"));
                    intent.putExtra("ext_description", urlData.get("description"));
                }
            }

            startActivity(intent);
        }
        catch (Exception xx){
        }
    }

    /**
     * Synchronized with requestPurchase; returns quietly when offline, when no product was loaded
     * or when note1 is empty.
     */
    synchronized public void onPurchaseClick(View view) {
        if (!checkConnection()){
            return;
        }

        if( product == null ) return;                       // Not ready, maybe still loading

        // A bit trivial way to notice if product is not buyable
        if ((product.getNote1() == null)||(product.getNote1().length()==0)) return;

        requestPurchase( product );
    }

    /**
     * A non-empty note3 is opened as a URL by any app that handles ACTION_VIEW. Otherwise note2
     * becomes a file id, e.g. "ABC" gives "receipt:ABC", shown in a web view with a print button.
     * Nothing happens without a product.
     */
    public void onReceiptClick(View view){
        if (product != null){
            // open the receipt URL with a browser
            if(product.getNote3() != null && product.getNote3().length() > 0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(product.getNote3()));
                startActivity(i);
            }
            else {
                // otherwise show the receipt file in a web view
                String note2 = product.getNote2();
                String ref;
                ref = "receipt:" + note2;

                Intent intent = new Intent(this, ConsumerGetFileWebViewActivity.class);
                intent.putExtra("WEB_FRAG_TAG_ID", "ExtHtmlReceipt");
                intent.putExtra("FILE_ID", ref);
                intent.putExtra("SHOW_PRINT_BUTTON", true);
                // setFlags replaces any flags already on the intent rather than adding to them.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs on every resume, so the logo is reloaded each time the screen comes back to the
        // front.
        loadMerchantLogo(merchantLogoDownloader, logoCallback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("RePurchaseActivity", "onStart");
        // Refreshes the app-wide foreground tracker each time the screen starts.
        ForegroundTracker.getInstance().refresh();
    }

    /**
     * Needs a purchase object with a non-empty products list. In simple mode PurchaseActivity is
     * the default target, replaced by payment selection when the payment method is missing. In the
     * other mode only the VINKA check applies. Without products the webshop is told to reload and
     * a not-buyable dialog is shown.
     */
    public void openPurchase( PurchaseObject purchase_obj ){
        if (purchase_obj != null && purchase_obj.getProducts().size() != 0){
            if (AppConfig.getInstance().isSimpleMode()){
                Intent i = new Intent();
                i.setClass(this, PurchaseActivity.class);

                // If payment method data is missing
                boolean b_paymentMethodChooser = (purchase_obj.getPaymentMethod() == null);
                if(b_paymentMethodChooser)
                    i.setClass(this, SelectPaymentPrePurchaseActivity.class);

                // Is this purchase for VINKA
                boolean b_vinkaPurchase = purchase_obj.getProduct().getFlags().contains("VINKA");
                // The last setClass wins, so a VINKA product without a payment method still goes
                // to the travel order wizard.
                if(b_vinkaPurchase)
                    i.setClass(this, TravelOrderWizardActivity.class);

                i.putExtra("PURCHASEOBJECT", purchase_obj);
                i.putExtra("MessageText", purchase_obj.getProduct().getUniqueKey());
                i.putExtra("SELECTED_PRODUCTS", purchase_obj.getProduct());
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // This screen finishes as the next one starts, so pressing back there does not
                // return here.
                finish();
                startActivity(i);
            }
            else{
                Intent intent = new Intent();
                intent.setClass(this, PurchaseActivity.class);
                intent.putExtra("PURCHASEOBJECT", purchase_obj);

                Product selectedProduct = purchase_obj.getProduct();
                if (selectedProduct != null) {
                    // Is this purchase for VINKA
                    boolean b_vinkaPurchase = purchase_obj.getProduct().getFlags().contains("VINKA");
                    if (b_vinkaPurchase) {
                        // SELECTED_PRODUCTS is added only for the wizard on this path;
                        // PurchaseActivity gets the purchase object alone.
                        intent.setClass(this, TravelOrderWizardActivity.class);
                        intent.putExtra("SELECTED_PRODUCTS", purchase_obj.getProduct());
                    }
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                finish();
                startActivity(intent);
            }
        }
        else{
            // Broadcast so that any registered webshop listener reloads its product list.
            Intent msgIntent = new Intent("RELOAD_WEBSHOP");
            BroadcastSender.getInstance(this).sendBroadcast(msgIntent);
            MessageDialog dlg = MessageDialog.showMessage(
                    getSupportFragmentManager(),
                    R.string.not_buyable_now, 0);
            dlg.setDismissListener(dialog -> onPurchaseFallbackDismiss(dialog));
        }
    }

}
