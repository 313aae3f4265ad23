/*
 * Shows one product, or a group of variants, for purchase, lets the user pick a payment account
 * and option values, and runs a two-step purchase. onCreate reads the PurchaseObject and any
 * account from the intent and fills the screen. refreshPaymentUi, updateProductDisplay and
 * updatePriceDisplay redraw it from the shared fields selectedProduct, productDescription, prices,
 * selectedAccount and buyable. Tapping purchase opens AcceptPurchaseActivity, and an OK there
 * leads startPayment to open ProcessingPaymentActivity, whose outcome arrives as a result or a
 * local broadcast, both going to handlePurchaseResult. While started, a main-thread handler
 * reloads the product when the purchase object expires, and each successful reload redraws the
 * screen and schedules the next one.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import user.data.AppConfig;

import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;

import display.DisplayItem;

import features.FeatureFlags;

import app.fragment.PurchaseOptionFragment;

import app.helper.FormatUtils;
import app.helper.ErrorHandler;
import app.helper.UrlImageLoader;
import app.helper.LanguageHelper;
import app.helper.NetworkStatusHelper;
import app.helper.PaymentDisplayMaps;
import app.helper.StatusBarColorHelper;

import shop.model.ApiResponse;
import shop.model.PaymentAccount;
import shop.model.Product;

import payment.PaymentSession;

import purchase.PurchaseObject;

import session.AppSession;

import util.CategoryRepository;
import util.Clock;
import utils.ForegroundTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.valdeza.turunjoukkoliikenne.activities.ui.help.HelpActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment.ProcessingPaymentActivity;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayImageLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayLineLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayTextLayout;
import net.valdeza.turunjoukkoliikenne.views.OptionView;
import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends AppCompatActivity {

    private Button purchaseButton;
    private TextView paymentMethodTitle = null;
    private ImageView leftIcon;
    private TextView shopName;
    private TextView price;
    private TextView vat;
    private TextView productDesc;
    private LinearLayout validityLayout;
    private TextView validFromText;
    private ImageView tintedIcon;
    private LinearLayout displayExtrasLayout;
    private LinearLayout usesLayout;
    private TextView durationText;
    private LinearLayout durationLayout;
    private TextView notBuyableMessage;
    private ImageView paymentMethodIcon = null;
    private TextView paymentMethodDescription = null;
    /**
     * Account the purchase will be charged to. refreshPaymentUi sets it back to null when prices
     * has no entry for its type, and the purchase button stays disabled while it is null.
     */
    private PaymentAccount selectedAccount = null;
    /**
     * Text passed to the payment selection screen as "MessageText". It comes from the intent, or
     * buildPurchaseMessage makes it when the intent has none.
     */
    private String messageText = null;
    private Product selectedProduct = null;
    private ScrollView scrollView;
    JSONObject selectedProductJson = null;

    /**
     * Set to true only by the ready-to-pay branch of refreshPaymentUi. onPurchaseClick does
     * nothing while it is false.
     */
    private boolean canPay = false;
    private boolean purchaseInFlight = false;
    /**
     * Set by startPayment and cleared by handlePurchaseResult. It stops a second payment from
     * starting, and it makes handlePurchaseResult ignore outcomes that arrive when no payment is
     * running.
     */
    private boolean paymentStarted = false;
    private DialogFragment progressDialog = null;
    private JSONObject productDescription = null;
    /**
     * Stays true until the user picks an account or the intent supplies a usable one. While true,
     * chooseDefaultAccount first tries the account the session finds for the product's price text.
     */
    private boolean autoSelectAccount = true;
    private UrlImageLoader merchantLogoDownloader = null;
    /**
     * Stays empty until a key is built from the product JSON. loadMerchantLogo returns at once
     * while it is empty.
     */
    private String logoKey = "";
    private PurchaseObject purchaseObject;
    /**
     * Clock time of the last product load, kept in the same units as the purchase object's expiry
     * time. scheduleProductRefresh treats the difference as milliseconds for postDelayed, and 0
     * means no load has been recorded.
     */
    private long lastRefreshTime = 0L;
    /**
     * Read from the product JSON field "buyable", which counts as false when it is missing. When
     * it is false the purchase button is disabled and the reason is shown.
     */
    private boolean buyable = true;
    /**
     * Price for each account type, taken from the selected product. An account can only be chosen
     * if its type is a key here.
     */
    private HashMap<String, Number> prices;
    private LinearLayout variantOptionsLayout;
    private final ArrayList<OptionView> optionViews = new ArrayList<>();
    /**
     * Chosen value object for each option key. The map is kept when the option views are rebuilt,
     * so createOptionView can show the user's earlier choices again instead of the defaults.
     */
    private final HashMap<String, JSONObject> selectedOptions = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The single reload that is currently scheduled. It is null when nothing is pending, and
     * cancelPendingRefresh removes it from mainHandler.
     */
    private Runnable pendingRefresh;
    /**
     * Makes the automatic scroll to the bottom run only once, on the first onStart.
     */
    private boolean productDetailsScrolled = false;
    final UrlImageLoader.LoadCallback merchantLogoCallback = () -> doNothing();
    /**
     * The three launchers are registered in field initializers, which run during construction. The
     * Activity Result API needs registration to happen before the activity starts.
     */
    private final ActivityResultLauncher<Intent> accountResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onAccountSelected(result));
    private final ActivityResultLauncher<Intent> paymentResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onPaymentResult(result));
    private final ActivityResultLauncher<Intent> acceptResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onAcceptResult(result));

    /**
     * Registered with LocalBroadcastManager at the end of onCreate and unregistered in onDestroy.
     * It forwards the completed-purchase action to handlePurchaseResult.
     */
    private BroadcastReceiver purchaseCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("WebShopFragment.ACTION_ON_PURCHASE_COMPLETED")) {
                    handlePurchaseResult(intent);
                }
            }
        }
    };

    /**
     * Dismiss handler for the no-connection dialog in checkConnection, so closing that dialog also
     * closes this screen.
     */
    private void finishOnDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * Opens the value picker for the option that was tapped, with its current value preselected.
     */
    private void onOptionClick(View v) {
        final OptionView view = (OptionView) v;
        showOptionDialog(view.option, view.selectedValue);
    }

    private static void doNothing() {
    }

    /**
     * On OK with extras, takes the returned account, turns auto-selection off and reads
     * messageText again from the launching intent. A null account in the extras also clears the
     * selection. On cancel or missing data, a default account is chosen only if none is set. In
     * every case the screen is redrawn.
     */
    private void onAccountSelected(ActivityResult result) {
        if (result.getData() != null && result.getResultCode() == RESULT_OK) {
            Bundle extras = result.getData().getExtras();
            if (extras != null) {
                PaymentAccount account = (PaymentAccount) extras.getSerializable("SELECTED_ACCOUNT");
                autoSelectAccount = false;
                messageText = getIntent().getStringExtra("MessageText");
                selectedAccount = account;
            }
        } else if (selectedAccount == null) {
            chooseDefaultAccount();
        }
        refreshPaymentUi();
    }

    /**
     * The returned data may be null. handlePurchaseResult then keeps its default state, which
     * matches neither outcome.
     */
    private void onPaymentResult(ActivityResult result) {
        final Intent intent = result.getData();
        handlePurchaseResult(intent);
    }

    /**
     * Clears the in-flight flag whatever the result, so a cancelled confirmation lets the user tap
     * purchase again. Only OK goes on to the payment step.
     */
    private void onAcceptResult(ActivityResult result) {
        purchaseInFlight = false;
        if (result.getResultCode() == RESULT_OK) {
            startPayment();
        }
    }

    private void openHelp(View v) {
        final Intent intent = new Intent(this, HelpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("HELP_TOPIC", "purchase");
        startActivity(intent);
    }

    private void onPaymentMethodClick(View v) {
        openPaymentSelection();
    }

    /**
     * Animates scrollY to the scroll view's bottom position over 1000 ms. The flag stops later
     * onStart calls from scrolling again.
     */
    private void scrollToBottom() {
        ObjectAnimator animation = ObjectAnimator.ofInt(scrollView, "scrollY", scrollView.getBottom());
        animation.setDuration(1000);
        animation.start();
        productDetailsScrolled = true;
    }

    /**
     * Wraps the base context before any resource is loaded, so strings and layouts resolve in the
     * language the app has chosen.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    /**
     * Removes the scheduled product reload so it cannot fire after the user has left this screen.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        cancelPendingRefresh();
        super.onBackPressed();
    }

    /**
     * Reads the intent extras before any view is bound, because buildPurchaseMessage and the
     * redraw below need the account and the product. If parsing fails, the error is logged and the
     * fields stay null, which skips the product redraw block.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);

        try {
            lastRefreshTime = Clock.getInstance().now();
            messageText = getIntent().getStringExtra("MessageText");

            // Runs before messageText is built further down, since the account it sets decides
            // which price goes into the message.
            loadAccountFromExtras();

            purchaseObject = (PurchaseObject) getIntent().getSerializableExtra("PURCHASEOBJECT");

            if (purchaseObject != null) {
                selectedProduct = purchaseObject.getProduct();
                if (purchaseObject.getMainProduct() != null)
                    selectedProductJson = purchaseObject.getMainProduct().getJson();
            }
            if (selectedProduct != null) {
                productDescription = selectedProduct.getJson();
            }
        } catch (Exception e) {
            Log.e("PurchaseActivity", "Exception parsing params", e);
        }

        scrollView = findViewById(R.id.scrollView);
        purchaseButton = findViewById(R.id.purchaseButton);
        purchaseButton.setOnClickListener(this::onPurchaseClick);

        paymentMethodTitle = findViewById(R.id.paymentMethodTitle);
        leftIcon = findViewById(R.id.left_icon);
        shopName = findViewById(R.id.shop_detail_name);

        LinearLayout helpButton = findViewById(R.id.help_button);
        if (helpButton != null) {
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(this::openHelp);
        }

        LinearLayout secondaryLogoLayout = findViewById(R.id.secondaryProductLogo);
        if (FeatureFlags.getInstance().isEnabled("SHOW_PARTNER_LOGO")) {
            secondaryLogoLayout.setVisibility(View.VISIBLE);
        } else {
            secondaryLogoLayout.setVisibility(View.GONE);
        }


        // The header hides its left icon and centres the product name, which shrinks uniformly to
        // fit its box.
        leftIcon.setVisibility(View.GONE);
        shopName.setGravity(Gravity.CENTER);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(shopName,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        price = findViewById(R.id.shop_detail_price);
        vat = findViewById(R.id.shop_detail_vat);
        productDesc = findViewById(R.id.product_desc);

        validityLayout = findViewById(R.id.validityLayout);
        ImageView validFromIcon = findViewById(R.id.validFromIcon);
        validFromText = findViewById(R.id.validFromText);
        displayExtrasLayout = findViewById(R.id.display_extras_layout);

        usesLayout = findViewById(R.id.usesLayout);
        TextView usesText = findViewById(R.id.usesText);
        durationLayout = findViewById(R.id.durationLayout);
        ImageView durationIcon = findViewById(R.id.durationIcon);
        durationText = findViewById(R.id.durationText);
        notBuyableMessage = findViewById(R.id.not_buyable_message);
        variantOptionsLayout = findViewById(R.id.variantOptionsLayout);

        productDesc.setLinksClickable(true);
        productDesc.setMovementMethod(LinkMovementMethod.getInstance());

        if (validFromIcon != null) {
            validFromIcon.setColorFilter(new PorterDuffColorFilter(
                    ContextCompat.getColor(this, R.color.app_icons_tint_color),
                    PorterDuff.Mode.SRC_IN));
        }

        if (tintedIcon != null) {
            tintedIcon.setColorFilter(new PorterDuffColorFilter(
                    ContextCompat.getColor(this, R.color.app_icons_tint_color),
                    PorterDuff.Mode.SRC_IN));
        }

        if (durationIcon != null) {
            durationIcon.setColorFilter(new PorterDuffColorFilter(
                    ContextCompat.getColor(this, R.color.app_icons_tint_color),
                    PorterDuff.Mode.SRC_IN));
        }

        validityLayout.setVisibility(View.GONE);
        usesLayout.setVisibility(View.GONE);
        durationLayout.setVisibility(View.GONE);

        if (selectedProduct != null)
            prices = selectedProduct.getPrices();

        View accountLayout = findViewById(R.id.accountLayout);

        paymentMethodIcon = findViewById(R.id.paymentMethodIcon);
        paymentMethodDescription = findViewById(R.id.paymentMethodDescription);

        // Built here only when the intent gave no text. By this point loadAccountFromExtras has
        // already set or left selectedAccount.
        if (messageText == null) {
            messageText = buildPurchaseMessage();
        }

        accountLayout.setOnClickListener(this::onPaymentMethodClick);
        ensureLogoDownloader(this);

        // The order matters. A default account is chosen before refreshPaymentUi reads it, and
        // buildOptionViews fills selectedOptions before applyOptionSelection narrows the variants
        // with them.
        if (productDescription != null && purchaseObject != null) {
            logoKey = UrlImageLoader.buildKey(
                    CategoryRepository.getLogoKey(productDescription),
                    CategoryRepository.getLogoVariant(productDescription));

            chooseDefaultAccount();
            refreshPaymentUi();
            updateProductDisplay();
            buildOptionViews();
            applyOptionSelection();
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseCompletedReceiver, new IntentFilter("WebShopFragment.ACTION_ON_PURCHASE_COMPLETED"));
    }

    @Override
    public void onDestroy() {
        // Set to null after unregistering so a repeated onDestroy does not unregister it twice.
        if (purchaseCompletedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseCompletedReceiver);
            purchaseCompletedReceiver = null;
        }
        cancelPendingRefresh();

        Log.i("PurchaseActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * Returns quietly unless there is a connection, an account, a payable state and no payment
     * already running. A lost session connection instead shows a dialog that closes the screen.
     */
    public synchronized void onPurchaseClick(View view) {
        if (!checkConnection()) {
            return;
        }

        if (selectedAccount == null) {
            return;
        }
        if (!canPay) {
            return;
        }
        if (paymentStarted) {
            return;
        }

        // OPERATOR accounts also need the device to be on a network. Without one, an error dialog
        // is shown.
        if ("OPERATOR".equals(selectedAccount.getAccountType())) {
            if (!NetworkStatusHelper.isNetworkConnected(this)) {
                MessageDialog.showMessage(getSupportFragmentManager(), R.string.loan_dlg_error_title, R.string.dlg_operator_bad_network_message);
                return;
            }
        }

        if (purchaseInFlight) {
            return;
        }

        // Set before launching so repeated taps are ignored until onAcceptResult clears it.
        purchaseInFlight = true;
        // Stops the scheduled reload so the product cannot be replaced while the purchase is being
        // confirmed. A new payment session id is then stored on the product as its group name.
        cancelPendingRefresh();
        PaymentSession.reset();
        String groupId = PaymentSession.createId();
        selectedProduct.setGroupName(groupId);

        final Intent intent = new Intent();
        intent.setClass(this, AcceptPurchaseActivity.class);
        intent.putExtra("selected_account", selectedAccount);
        intent.putExtra("PURCHASEOBJECT", purchaseObject);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        acceptResultLauncher.launch(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshPaymentUi();
    }

    /**
     * Keeps at most one progress dialog. If showing it throws, the field stays null, so the next
     * call tries again.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            try {
                progressDialog = ProgressDialog.showProgress(getSupportFragmentManager());
            } catch (Exception e) {
                Log.e("PurchaseActivity", "Exception with progressDialog", e);
            }
        }
    }

    /**
     * Returns at once when no logo key has been built yet.
     */
    public void loadMerchantLogo(UrlImageLoader loader, UrlImageLoader.LoadCallback onLogoLoaded) {
        final String key = logoKey;
        if (key.isEmpty()) {
            return;
        }
        onPaymentPrepared();
    }

    private void onPaymentPrepared() {
    }

    /**
     * Each start redraws the screen and schedules a new reload, because onBackPressed and purchase
     * clicks may have removed the old one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.e("PurchaseActivity", "onStart");
        ForegroundTracker.getInstance().refresh();
        refreshPaymentUi();
        scheduleProductRefresh();

        if (!productDetailsScrolled) {
            // The 200 ms delay lets the layout be measured first, since getBottom() is read when
            // the animation is created.
            scrollView.postDelayed(() -> scrollToBottom(), 200);
        }
    }

    /**
     * Always clears the field, even when no dialog was showing, so the next show creates a new
     * dialog.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    private void cancelPendingRefresh() {
        if (pendingRefresh != null) {
            mainHandler.removeCallbacks(pendingRefresh);
            pendingRefresh = null;
        }
    }

    /**
     * Runs at most once until handlePurchaseResult clears paymentStarted. Without an account it
     * opens account selection instead of paying. The button is disabled before the processing
     * screen is launched.
     */
    private synchronized void startPayment() {
        if (paymentStarted) {
            return;
        }
        if (selectedAccount == null) {
            openPaymentSelection();
            return;
        }
        purchaseButton.setEnabled(false);
        paymentStarted = true;

        final Intent intent = new Intent();
        intent.setClass(this, ProcessingPaymentActivity.class);
        intent.putExtra("SELECTED_ACCOUNT", selectedAccount);
        intent.putExtra("SELECTED_PRODUCTS", selectedProduct);
        paymentResultLauncher.launch(intent);
    }

    /**
     * Does nothing without a product. The current account, product and purchase object are passed
     * along, and the chosen account comes back through onAccountSelected.
     */
    void openPaymentSelection() {

        if (messageText == null) {
            messageText = buildPurchaseMessage();
        }

        if (selectedProduct == null) {
            return;
        }

        final Intent intent = new Intent();
        intent.setClass(this, SelectPaymentPrePurchaseActivity.class);
        intent.putExtra("ReturnToCaller", true);
        intent.putExtra("MessageText", messageText);
        intent.putExtra("SELECTED_ACCOUNT", selectedAccount);
        intent.putExtra("SELECTED_PRODUCTS", selectedProduct);
        intent.putExtra("PURCHASEOBJECT", purchaseObject);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        accountResultLauncher.launch(intent);
    }


    /**
     * Uses the price for the selected account's type, or for the session default account's type
     * when none is selected, or for an empty type when there is neither. It replaces "[price]" in
     * the purchase reason string with the formatted price, for example "Pay [price]" with price
     * 2.50 becomes "Pay" plus the formatted 2.50. Returns "" when there is no product or product
     * JSON.
     */
    private String buildPurchaseMessage() {
        String accountType = "";
        if (selectedProduct != null) {
            JSONObject productJson = selectedProduct.getJson();
            if (productJson != null) {
                String desc = getString(R.string.pin_reason_purchase);
                PaymentAccount payAccount = selectedAccount;
                if (payAccount == null)
                    payAccount = AppSession.getInstance().getDefaultAccount();
                if (payAccount != null)
                    accountType = payAccount.getAccountType();
                String currency = CategoryRepository.getCurrency(productJson);
                String priceStr = FormatUtils.formatPrice(CategoryRepository.getPriceForAccount(productJson, accountType), currency);
                return desc.replace("[price]", priceStr);
            }
        }
        return "";
    }

    /**
     * Needs selectedProduct to be set whenever productDescription is. The code keeps this true
     * everywhere except the else branch of applyOptionSelection, which clears both.
     */
    private void updateProductDisplay() {
        if (productDescription == null) return;

        buyable = productDescription.optBoolean("buyable", false);
        if (!buyable) {
            purchaseButton.setEnabled(false);
            String reason = productDescription.optString("buyable_reason", "");
            if (!reason.isEmpty()) {
                String reasonMsg = PaymentDisplayMaps.getInstance().getErrorMessage(reason, this);
                setVisibleText(notBuyableMessage, reasonMsg);
            }
        } else {
            hideText(notBuyableMessage);
            purchaseButton.setEnabled(true);
        }

        // The logo key and prices are rebuilt from the product now selected, because a variant
        // switch or a reload may have replaced it.
        JSONObject productJson = selectedProduct.getJson();

        logoKey = UrlImageLoader.buildKey(
                CategoryRepository.getLogoKey(productJson),
                CategoryRepository.getLogoVariant(productJson));
        prices = selectedProduct.getPrices();

        loadMerchantLogo(merchantLogoDownloader, merchantLogoCallback);

        if (productDescription != null) {
            PaymentDisplayMaps.setFormattedText(productDescription.optString("name", ""), shopName);

            String desc = CategoryRepository.getDescriptionText(productDescription);
            if (desc.length() > 0) {
                productDesc.setVisibility(View.VISIBLE);
                // Newlines become <br/> tags so that line breaks survive the formatted-text
                // rendering.
                PaymentDisplayMaps.setFormattedText(desc.replace("\n", "<br/>"), productDesc);
            } else {
                hideText(productDesc);
            }

            // A new product can have a different price table, so the account is checked again
            // before the redraw.
            chooseDefaultAccount();
            refreshPaymentUi();
        }
    }

    private void hideText(TextView textView) {
        if (textView == null) return;
        textView.setText("");
        textView.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the extra rows from the "payment_display" array. Each entry is turned into a view
     * by its "type": "image", "text" or "line". Entries with any other type, and entries that are
     * not objects, are skipped. When the array is missing, the container is hidden.
     */
    private void showPaymentDisplayItems(JSONObject json) {
        displayExtrasLayout.removeAllViews();
        JSONArray array = json.optJSONArray("payment_display");
        if (array == null) {
            displayExtrasLayout.setVisibility(View.GONE);
            return;
        }

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DisplayItem displayEl;
        View inflatedView;
        displayExtrasLayout.setVisibility(View.VISIBLE);

        for (int j = 0; j < array.length(); j++) {
            // The parameter is reused as the current entry. The array was already taken from the
            // product JSON above.
            json = array.optJSONObject(j);
            if (json != null && inflater != null) {
                String elementType = json.optString("type", "");
                displayEl = null;
                inflatedView = null;
                switch (elementType) {

                    case "image":
                        inflatedView = inflater.inflate(R.layout.display_image, displayExtrasLayout, false);
                        displayEl = (DisplayImageLayout) inflatedView;
                        ((DisplayImageLayout) displayEl).applyConfig(json, merchantLogoDownloader, null);
                        break;
                    case "text":
                        inflatedView = inflater.inflate(R.layout.display_text, displayExtrasLayout, false);
                        displayEl = (DisplayTextLayout) inflatedView;
                        ((DisplayTextLayout) displayEl).bindItem(json, selectedProduct, merchantLogoDownloader, null);
                        break;
                    case "line":
                        inflatedView = inflater.inflate(R.layout.display_line, displayExtrasLayout, false);
                        displayEl = (DisplayLineLayout) inflatedView;
                        break;
                }
                if (displayEl != null) {
                    inflatedView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

                    displayExtrasLayout.addView(inflatedView);
                    displayEl.show();
                }
            }
        }
    }

    /**
     * Starts by hiding every price field, so the product description alone decides what shows
     * again. An empty base price hides the whole payment block, including validity and extra rows.
     */
    private void updatePriceDisplay() {
        hideText(price);
        hideText(vat);
        hideText(validFromText);
        hideText(durationText);
        hideText(price);
        hideText(vat);
        if (productDescription == null)
            return;

        String priceStr = CategoryRepository.getPrice(productDescription);
        String currency = CategoryRepository.getCurrency(productDescription);
        String vatString = CategoryRepository.getVat(productDescription);

        if (priceStr.length() > 0 ) {
            // With an account, shows the price for that account type. Without one, shows the
            // "choose payment type" title in place of the account name.
            if (selectedAccount != null) {
                String account = selectedAccount.getAccountType();
                priceStr = CategoryRepository.getPriceForAccount(productDescription, account);
                priceStr = FormatUtils.formatPrice(priceStr, currency);
                setVisibleText(price, priceStr);
                if (!vatString.isEmpty() && !FeatureFlags.getInstance().isEnabled("HIDE_VAT_ELEMENTS")) {
                    // The VAT figure replaces the "{vat}" placeholder, unless a feature flag hides
                    // VAT.
                    String vatText = getString(R.string.vat_string).replace("{vat}", vatString);
                    setVisibleText(vat, vatText);
                } else {
                    hideText(vat);
                }
            } else {
                String payType = getString(R.string.pay_type_choice_title);
                setVisibleText(paymentMethodTitle, payType);
                hideText(price);
                hideText(vat);
            }
            // Validity is shown only for products that are not open-ended and have a positive
            // number of seconds.
            if (!CategoryRepository.isOpenEnded(productDescription)) {
                long validityPeriod = CategoryRepository.getValiditySeconds(productDescription);
                if (validityPeriod > 0) {
                    String txt = FormatUtils.formatValidity(this, validityPeriod);
                    setVisibleText(validFromText, txt);
                    validityLayout.setVisibility(View.VISIBLE);
                }
            }
            showPaymentDisplayItems(productDescription);
        } else {
            // no payment info, hide prices
            displayExtrasLayout.removeAllViews();

            hideText(price);
            hideText(vat);

            validityLayout.setVisibility(View.GONE);
            usesLayout.setVisibility(View.GONE);
            durationLayout.setVisibility(View.GONE);
        }
    }


    private void setVisibleText(TextView textView, String text) {
        if (textView == null) return;
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Narrows the variant list by each selected option value in turn, so the result is the
     * intersection and does not depend on the map's order. Example: variants a{size:S,colour:red}
     * and b{size:S,colour:blue}. Size S keeps both, and colour blue then keeps only b. Exactly one
     * match selects the product with that id. Zero or several matches clear the selection and
     * productDescription.
     */
    private void applyOptionSelection() {
        final Product mainProduct = purchaseObject.getMainProduct();
        if (mainProduct == null) return;

        final JSONObject json = mainProduct.getJson();
        final JSONArray optionData = CategoryRepository.getOptions(json);
        final JSONArray variants = CategoryRepository.getOptionValues(json);
        if (optionData == null) return;
        if (variants == null) return;

        Product productFound = null;
        JSONArray selectedVariants = null;

        for (final String key : selectedOptions.keySet()) {
            final JSONObject variant = selectedOptions.get(key);
            if (variant == null) continue;
            final String variantValue = variant.optString("value");

            // Updates the matching option view so it shows the value now stored in
            // selectedOptions.
            for (final OptionView opt : optionViews) {
                if (key.equals(opt.option.optString("key"))) {
                    opt.selectedValue = variant;
                    opt.refresh();
                    break;
                }
            }

            if (selectedVariants == null) {
                selectedVariants = filterOptionsByValue(key, variantValue, variants);
            } else {
                selectedVariants = filterOptionsByValue(key, variantValue, selectedVariants);
            }
        }

        if (selectedVariants != null && selectedVariants.length() == 1) {
            final JSONObject selection = selectedVariants.optJSONObject(0);
            String productId = selection.optString("id");
            for (Product subProduct : purchaseObject.getProducts()) {
                if (subProduct.getProductId().equals(productId)) {
                    purchaseObject.setSelectedProduct(subProduct);
                    productDescription = subProduct.getJson();
                    productFound = subProduct;
                    break;
                }
            }
            // the selected variant has no matching product: keep the current state
            if (productFound == null) return;
        } else {
            purchaseObject.setSelectedProduct(null);
            productDescription = null;
        }

        // On the no-match branch productFound is still null, so the selected product is cleared
        // too, and the redraw shows no price or account.
        selectedProduct = productFound;
        chooseDefaultAccount();
        refreshPaymentUi();
        updateProductDisplay();
    }

    /**
     * A product and an account whose type has no price clears the account. The ready-to-pay branch
     * needs an account, a product and a buyable product. Otherwise a tinted wallet icon replaces
     * the account logo and the account texts are hidden. The final check disables purchase
     * whenever no account remains.
     */
    public void refreshPaymentUi() {
        loadMerchantLogo(merchantLogoDownloader, merchantLogoCallback);

        if (selectedAccount != null && selectedProduct != null) {
            String accountLabelText = PaymentDisplayMaps.getInstance().getAccountName(selectedAccount.getAccountType(), this);
            setVisibleText(paymentMethodTitle, accountLabelText);

            Number accountPrice = prices.get(selectedAccount.getAccountType());
            if (accountPrice == null) {
                selectedAccount = null;
            }
        }

        if (selectedAccount != null && selectedProduct != null && buyable) {
            int logoId = PaymentDisplayMaps.getInstance().getLogoResId(selectedAccount.getAccountType());

            Drawable icon = null;
            // A logo id of 0 means this account type has no logo, and the icon is cleared.
            if (logoId != 0) {
                icon = ContextCompat.getDrawable(this, logoId);
            }

            paymentMethodIcon.setImageDrawable(icon);
            paymentMethodIcon.clearColorFilter();

            setVisibleText(paymentMethodTitle, PaymentDisplayMaps.getInstance().getAccountName(selectedAccount.getAccountType(), this));

            final String desc = PaymentDisplayMaps.getInstance().getDescription(selectedAccount.getAccountType(), this);
            if (desc.isEmpty()) {
                hideText(paymentMethodDescription);
            } else {
                setVisibleText(paymentMethodDescription, desc);
            }
            canPay = true;
            purchaseButton.setEnabled(true);

            updatePriceDisplay();
        } else {
            final Drawable walletIcon = ContextCompat.getDrawable(this, R.drawable.ic_wallet);
            paymentMethodIcon.setImageDrawable(walletIcon);
            paymentMethodIcon.setColorFilter(ContextCompat.getColor(this, R.color.app_icons_tint_color));

            hideText(paymentMethodTitle);
            hideText(paymentMethodDescription);

            purchaseButton.setEnabled(false);
            canPay = false;

            updatePriceDisplay();

            if (!buyable) {
                purchaseButton.setEnabled(false);
                // No description when the options chosen match no variant.
                String reason = productDescription != null ? productDescription.optString("buyable_reason", "") : "";
                if (!reason.isEmpty()) {
                    String reasonMsg = PaymentDisplayMaps.getInstance().getErrorMessage(reason, this);
                    setVisibleText(notBuyableMessage, reasonMsg);
                }
            } else {
                notBuyableMessage.setVisibility(View.GONE);
                purchaseButton.setEnabled(true);
            }
        }

        if (selectedAccount == null) {
            purchaseButton.setEnabled(false);
        }
    }

    /**
     * Sets the delay to the purchase object's expiry time minus now, so a product that expires in
     * 60000 waits 60000 ms. When it has already expired, the delay is 2000 ms if the last load was
     * more than 30000 ms ago, and 30000 ms otherwise. A value of 0 for lastRefreshTime counts as
     * 100000 ms ago, so the delay is 2000 ms.
     */
    private synchronized void scheduleProductRefresh() {
        if (purchaseObject == null) return;
        cancelPendingRefresh();

        final long now = Clock.getInstance().now();
        long delay = purchaseObject.getExpiryTime() - now;
        if (delay <= 0L) {
            // already expired: refresh soon unless the last refresh was less than 30 s ago
            long sinceLastRefresh = lastRefreshTime > 0L ? now - lastRefreshTime : 100000L;
            if (sinceLastRefresh > 30000L) {
                delay = 2000L;
            } else {
                delay = 30000L;
            }
        }

        // The main product's id wins. The first product's id is used only when there is no main
        // product.
        final Product mainProduct = purchaseObject.getMainProduct();
        final ArrayList<Product> products = purchaseObject.getProducts();
        String productId = "";
        if (products != null && products.size() > 0) {
            productId = products.get(0).getProductId();
        }
        if (mainProduct != null) {
            productId = mainProduct.getProductId();
        }

        final ArrayList<String> productIds = new ArrayList<>();
        productIds.add(productId);
        // Runs on the main looper. cancelPendingRefresh removes it when a purchase starts, on
        // back, on a new schedule and on destroy.
        pendingRefresh = () -> loadProducts(productIds);
        mainHandler.postDelayed(pendingRefresh, delay);
    }

    /**
     * Works in three steps. With auto-selection on, it takes the account the session finds for the
     * product's price text, if it has a price, has enough balance and is not isSelected. Next it
     * keeps the current account if it passes the same checks and is not IQ_BONUS, and clears it
     * otherwise. Last, it takes the first session account, in list order, that passes all checks.
     */
    private void chooseDefaultAccount() {
        if (autoSelectAccount && selectedProduct != null) {
            PaymentAccount account = AppSession.getInstance().getConsumer().findAccount(selectedProduct.getPriceText());
            if (account != null) {
                Number accountPrice = prices.get(account.getAccountType());
                if (accountPrice != null) {
                    double price = accountPrice.doubleValue();
                    if (account.hasEnough(price) && !account.isSelected()) {
                        selectedAccount = account;
                        return;
                    }
                }
            }
        }

        boolean select = true;
        // An account whose type is missing from prices is neither kept nor cleared here. The
        // search below may still replace it.
        if (selectedAccount != null && selectedProduct != null && prices.containsKey(selectedAccount.getAccountType())) {
            Number accountPrice = prices.get(selectedAccount.getAccountType());
            if (accountPrice != null) {
                double price = accountPrice.doubleValue();
                if (selectedAccount.hasEnough(price) && !selectedAccount.isSelected()
                        && !"IQ_BONUS".equals(selectedAccount.getAccountType())) {
                    select = false;
                } else {
                    selectedAccount = null;
                    select = true;
                }
            }
        }

        if (select && selectedProduct != null) {
            List<PaymentAccount> accounts = AppSession.getInstance().getConsumer().getPaymentAccounts();
            // A consumer with no account list leaves selectedAccount as the steps above left it.
            if (accounts == null) return;
            for (PaymentAccount account : accounts) {
                if (prices.containsKey(account.getAccountType())) {
                    if (!"IQ_BONUS".equals(account.getAccountType())) {
                        Number accountPrice = prices.get(account.getAccountType());
                        if (accountPrice != null) {
                            double price = accountPrice.doubleValue();
                            if (account.hasEnough(price) && !account.isSelected()) {
                                selectedAccount = account;
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the session's connection state, not the device network. When disconnected, the dialog
     * shown here closes the activity when it is dismissed.
     */
    private boolean checkConnection() {
        if (!AppSession.getInstance().isConnected()) {
            MessageDialog.showMessage(getSupportFragmentManager(),
                    R.string.dlg_bad_connection_title, R.string.dlg_bad_connection_message)
                    .setDismissListener(dialog -> finishOnDismiss(dialog));
            return false;
        } else {
            return true;
        }
    }

    /**
     * On success, redraws in the same order as onCreate and schedules the next reload. On failure,
     * shows the error and schedules nothing, so automatic reloading stops until the next onStart.
     * The progress dialog is dismissed on both paths.
     */
    private boolean onPurchaseObjectLoaded(PurchaseObject obj, ApiResponse response) {
        // An answer that comes after this screen closed schedules no further reload.
        if (isDestroyed()) return true;
        if (response.isSuccess()) {
            purchaseObject = obj;
            // The fresh product replaces the one shown, and a ride's trip legs, which the app
            // added to it, go along.
            Product fresh = obj.getProduct();
            if (fresh != null) {
                // The trip legs are read from the product shown before the reload. The fresh
                // product is rebuilt with them only when that product had a "location" array.
                JSONArray legs = selectedProduct != null ? selectedProduct.getJson().optJSONArray("location") : null;
                if (legs != null) {
                    try {
                        fresh = Product.fromJson(fresh.getJson().put("location", legs));
                        obj.setSelectedProduct(fresh);
                    } catch (JSONException e) {
                        Log.e("PurchaseActivity", "Could not keep the trip", e);
                    }
                }
                selectedProduct = fresh;
                productDescription = fresh.getJson();
            }
            lastRefreshTime = Clock.getInstance().now();
            chooseDefaultAccount();
            refreshPaymentUi();
            updateProductDisplay();
            buildOptionViews();
            applyOptionSelection();
            scheduleProductRefresh();
            dismissProgressDialog();
        } else {
            dismissProgressDialog();
            ErrorHandler.showErrorDialog(getSupportFragmentManager(), this, response);
        }
        return true;
    }

    /**
     * The progress dialog stays up until onPurchaseObjectLoaded runs.
     */
    private void loadProducts(ArrayList<String> productIds) {
        showProgressDialog();
        AppSession.getInstance().getProductManager().loadProducts(productIds,
                (obj, response) -> onPurchaseObjectLoaded(obj, response));
    }

    /**
     * The picker receives only the variants that fit the other options' current values, so it can
     * offer just the combinations that exist.
     */
    private void showOptionDialog(JSONObject option, JSONObject selectedValue) {
        PurchaseOptionFragment f = new PurchaseOptionFragment();
        f.setData(option, selectedValue, getAvailableOptions(option.optString("key")));
        f.setOnOptionSelectedListener((selectedOption, variant) -> onOptionSelected(selectedOption, variant));
        f.show(getSupportFragmentManager(), "options");
    }

    /**
     * Stores the picked value under the option's key, replacing any earlier choice, and then
     * selects the matching variant again.
     */
    private void onOptionSelected(JSONObject option, JSONObject selectedVariantId) {
        final String key = option.optString("key");
        selectedOptions.put(key, selectedVariantId);

        applyOptionSelection();
    }

    /**
     * With a single option, returns every variant. With several, filters by the selected values of
     * all other options, so with size S chosen, the colour list holds only size S variants. If no
     * other option has a value, selectedOpts stays null and the method returns it.
     */
    public JSONArray getAvailableOptions(String key) {
        final Product mainProduct = purchaseObject.getMainProduct();
        if (mainProduct == null) return new JSONArray();

        final JSONObject json = mainProduct.getJson();
        JSONArray variants = CategoryRepository.getOptionValues(json);
        JSONArray optionData = CategoryRepository.getOptions(json);
        JSONArray selectedOpts = null;
        // with several options, only variants matching the other selected options are available
        if (optionData.length() > 1) {
            HashMap<String, JSONObject> temp = new HashMap<>(selectedOptions);
            temp.remove(key);
            for (String other : temp.keySet()) {
                JSONObject selection = temp.get(other);
                if (selection != null) {
                    String value = selection.optString("value");
                    if (selectedOpts == null) {
                        selectedOpts = filterOptionsByValue(other, value, variants);
                    } else {
                        selectedOpts = filterOptionsByValue(other, value, selectedOpts);
                    }
                }
            }
            variants = selectedOpts;
        }
        return variants;
    }

    /**
     * Each variant carries every option key as a field. A variant is kept when its field for key
     * equals value, and a missing field compares as "". Returns a new array and leaves the input
     * unchanged.
     */
    public JSONArray filterOptionsByValue(String key, String value, JSONArray optionDataSet) {
        JSONArray arr = new JSONArray();
        for (int j = 0; j < optionDataSet.length(); j++) {
            JSONObject option = optionDataSet.optJSONObject(j);
            if (option != null) {
                final String optValue = option.optString(key, "");
                if (optValue.equals(value)) {
                    arr.put(option);
                }
            }
        }
        return arr;
    }

    /**
     * Clears the old views before the null checks, so the options from a previous product
     * disappear even when the new one has none.
     */
    public void buildOptionViews() {
        final Product mainProduct = purchaseObject.getMainProduct();
        if (mainProduct == null) return;

        final JSONObject json = mainProduct.getJson();
        final JSONArray optionData = CategoryRepository.getOptions(json);
        final JSONArray variants = CategoryRepository.getOptionValues(json);

        variantOptionsLayout.removeAllViews();
        optionViews.clear();
        if (optionData == null) return;
        if (variants == null) return;

        JSONObject foundVariant = null;
        // The purchase object's selected id, when it names a variant, gives the starting values.
        // Every option must find that variant's value among its "values", or the starting set is
        // discarded and each option falls back to its first value.
        final String selectedVariantId = purchaseObject.getSelectedId();
        if (selectedVariantId != null && !selectedVariantId.isEmpty()) {
            for (int j = 0; j < variants.length(); j++) {
                JSONObject variant = variants.optJSONObject(j);
                if (variant == null) continue;
                final String id = variant.optString("id");
                if (selectedVariantId.equals(id)) {
                    foundVariant = variant;
                }
            }
        }

        HashMap<String, JSONObject> initialSelection = new HashMap<>();
        boolean allValuesFound = true;

        if (foundVariant != null) {

            for (int j = 0; j < optionData.length(); j++) {
                final JSONObject optionWrapper = optionData.optJSONObject(j);
                if (optionWrapper == null) continue;
                final String optionKey = optionWrapper.optString("key");
                final JSONArray values = optionWrapper.optJSONArray("values");
                boolean valueFound = false;
                if (values != null) {
                    final String value = foundVariant.optString(optionKey);
                    if (!value.isEmpty()) {
                        for (int k = 0; k < values.length(); k++) {
                            final JSONObject optionValue = values.optJSONObject(k);
                            final String initialValue = optionValue.optString("value");
                            if (!initialValue.isEmpty() && initialValue.equals(value)) {
                                initialSelection.put(optionKey, optionValue);
                                valueFound = true;
                                break;
                            }
                        }
                    }
                }
                if (!valueFound) {
                    allValuesFound = false;
                    break;
                }
            }
        }

        if (!allValuesFound) initialSelection.clear();

        for (int i = 0; i < optionData.length(); i++) {
            final JSONObject optionWrapper = optionData.optJSONObject(i);
            if (optionWrapper == null) continue;
            OptionView optionView = createOptionView(optionWrapper, initialSelection);
            variantOptionsLayout.addView(optionView);
            optionViews.add(optionView);
        }
    }

    /**
     * A value the user already picked for this key wins. Otherwise the starting selection is used
     * when it has entries, or else the first listed value, and that value is also stored in
     * selectedOptions. Returns null when nothing could be inflated.
     */
    OptionView createOptionView(JSONObject optionWrapper, HashMap<String, JSONObject> initialSelection) {
        final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        OptionView optionView = null;
        if (inflater != null) {
            optionView = (OptionView) inflater.inflate(R.layout.view_variant_option, variantOptionsLayout, false);
        }
        if (optionView == null) return null;
        optionView.option = optionWrapper;

        final String optionKey = optionWrapper.optString("key");
        if (!selectedOptions.containsKey(optionKey)) {
            JSONArray values = optionWrapper.optJSONArray("values");
            if (values != null && values.length() > 0) {
                JSONObject currentOption;
                if (initialSelection.size() > 0)
                    currentOption = initialSelection.get(optionKey);
                else
                    currentOption = values.optJSONObject(0);

                if (currentOption != null) {
                    optionView.selectedValue = currentOption;
                    selectedOptions.put(optionKey, currentOption);
                }
            }
        } else {
            optionView.selectedValue = selectedOptions.get(optionKey);
        }
        optionView.refresh();
        optionView.setOnClickListener(v -> onOptionClick(v));

        return optionView;
    }

    /**
     * A failure to create the loader is ignored and leaves the field null. The next call tries
     * again.
     */
    private void ensureLogoDownloader(Context context) {
        if (merchantLogoDownloader == null) {
            Log.w("PurchaseActivity", "MerchantLogoDownloader is not created, creating...");
            try {
                merchantLogoDownloader = UrlImageLoader.create(context);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * An account in the extras is used, and auto-selection is turned off unless its type is
     * IQ_BONUS. With no account, and either a single allowed type or two types including IQ_BONUS,
     * a placeholder account of the first type with number "ADD" is created, unless the app config
     * is restricted. Any exception falls back to the session default account.
     */
    private void loadAccountFromExtras() {
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                selectedAccount = (PaymentAccount) extras.getSerializable("SELECTED_ACCOUNT");
                if (selectedAccount != null) {
                    if (selectedAccount.getAccountType().equals("IQ_BONUS")) {
                        return;
                    }
                } else {
                    List<String> types = AppSession.getInstance().getPaymentOptions().getAllowedTypesList();
                    if (types.size() == 1 || (types.size() == 2 && types.contains("IQ_BONUS"))) {
                        if (AppConfig.getInstance().isRestricted()) return;
                        PaymentAccount account = new PaymentAccount();
                        account.setAccountType(types.get(0));
                        account.setAccountNumber("ADD");
                        selectedAccount = account;
                    } else {
                        return;
                    }
                }
                autoSelectAccount = false;
            }
        } catch (Exception e) {
            Log.e("PurchaseActivity", "exception when loading extras", e);
            selectedAccount = AppSession.getInstance().getDefaultAccount();
        }
    }

    /**
     * OK forwards the data as this activity's result and closes the screen. For state -666, the
     * error codes 5 and 30 go to ErrorHandler, and other codes show the generic failure dialog
     * with the returned message. Any other state only ends the payment.
     */
    public void handlePurchaseResult(Intent data) {
        // The outcome comes both as the broadcast and as the result: only the first one counts.
        if (!paymentStarted) return;
        // Used when the data or its extras are missing, and it matches neither branch below.
        int resultState = -123;
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                resultState = extras.getInt("PurchaseResultState", -123);
            }
        }

        if (resultState == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
        // -666: the purchase failed with a server response
        if (resultState == -666) {
            ApiResponse response = (ApiResponse) data.getSerializableExtra("PURCHASE_RESPONSE");
            String errorMsg = data.getStringExtra("PURCHASE_MESSAGE");
            if (response != null) {
                if (response.getErrorCode() == 5 || response.getErrorCode() == 30) {
                    ErrorHandler.showErrorDialog(getSupportFragmentManager(), this, response);
                } else {
                    showBuyFailedDialog(errorMsg);
                }
            }
        }
        // Cleared on every outcome, so a failed payment can be started again and a second copy of
        // the same outcome is ignored.
        paymentStarted = false;
    }

    /**
     * Shows the fixed buy-failed text together with the message from the payment step.
     */
    private void showBuyFailedDialog(String error) {
        String msg = getString(R.string.details_dlg_buy_failed_message);
        MessageDialog.showTitled(getSupportFragmentManager(), msg, error);
    }

}
