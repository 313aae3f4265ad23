/*
 * Runs one purchase for a selected product and payment account by driving a PaymentViewModel and
 * turning its LiveData into screen updates and a final result. onStart starts the payment, and
 * showPaymentState draws each observed state. A query code that arrives in state 2 sends the user
 * to an external app or an in-app web page. A purchase result goes through finishWithResult, which
 * sets the activity result, animates a mark, broadcasts the outcome and finishes. The
 * paymentStarted and resultDelivered flags stop the payment from starting twice, and the result
 * from being delivered twice, across lifecycle callbacks and recreation.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment;

import app.dialog.MessageDialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.squareup.picasso.NetworkPolicy;

import app.helper.ImageLoader;
import app.helper.LanguageHelper;
import app.helper.NetworkStatusHelper;
import app.helper.StatusBarColorHelper;

import java.util.ArrayList;
import java.util.List;

import net.payiq.korsisaari.R;

import org.json.JSONObject;

import shop.model.Product;
import shop.model.ApiResponse;
import shop.model.PaymentAccount;

import payment.PaymentViewModelFactory;
import payment.WebPaymentFragment;

import errors.LoginErrorBuilder;

import session.AppSession;
import utils.ForegroundTracker;
import broadcast.BroadcastSender;

import product.ProductItem;

public class ProcessingPaymentActivity extends AppCompatActivity{

    /**
     * Obtained from ViewModelProvider, so it outlives recreation of the activity; onCreate and
     * onStart replay the values it already holds.
     */
    private PaymentViewModel viewModel;
    private PaymentAccount selectedAccount=null;
    private List<ProductItem> products=null;
    private String productTitle=null;
    private String productId=null;
    /**
     * Mirrored from the view model's checking-sign LiveData and carried across recreation in the
     * saved instance state.
     */
    private boolean checkingSign=false;
    /**
     * Guards startPayment. Any non-negative state shown sets it, as do the restored or live state
     * in onCreate and startPayment itself; finishWithResult clears it. While it is true, back
     * presses do not close the activity.
     */
    private boolean paymentStarted=false;
    /**
     * Set in onStart and cleared only in onDestroy; query codes are acted on only while it is
     * true.
     */
    private boolean active=false;
    /**
     * Holds the first query code passed to paymentStatusAccepted; it is replaced only while it is
     * still null or empty.
     */
    private String queryCode="";

    private RelativeLayout progressLayout;
    private TextView progressText;
    private TextView checkMark;
    private ProgressBar progressSpinner;
    private Animation moveAnimation;
    private Animation fadeAnimation;
    private LinearLayout webContainer;
    private CardView paymentLogo;
    /**
     * Latest server response from a purchase result; it is passed back as the failure response
     * when the user leaves with back.
     */
    private ApiResponse lastResponse=null;
    private boolean paymentStatusAccepted = false;
    /**
     * View model state restored from the saved bundle, 0 when there was none; onCreate uses it
     * only when the view model holds no state.
     */
    private int savedState = 0;

    /**
     * Set on the first finishWithResult call, so the result, broadcast and finish happen once even
     * though onCreate, onStart and the LiveData observer can each deliver the same purchase
     * result.
     */
    private boolean resultDelivered = false;

    /**
     * Sets the activity result to code -666, with the response and message as extras, without
     * finishing; onBackPressed uses it just before closing.
     */
    private void setPurchaseResult(ApiResponse response, String errormessage) {
        Intent intent = new Intent();
        intent.putExtra("PURCHASE_RESPONSE", response);
        intent.putExtra("PURCHASE_MESSAGE", errormessage);
        setResult(-666, intent);
    }

    /**
     * Updates the progress text and mark for a view model state. Any state of 0 or more marks the
     * payment as started. States outside 1 to 5 keep the generic failure text. A non-empty message
     * goes on its own line, so state 4 with message M shows the failure text, a newline, then M.
     */
    private void showPaymentState(int state, String message) {
        String text = getString(R.string.details_dlg_buy_failed_message);
        if (state >=0) {
            paymentStarted = true;
        }
        switch (state) {
            // payment is being processed
            case 1:
            case 2:
                text = getString(R.string.processing_payment_text);
                progressSpinner.setVisibility(View.VISIBLE);
                break;
            // purchase succeeded
            case 3:
                showProgressLayout();
                text = getString(R.string.payment_successful_text);
                String checkMarkText = getString(R.string.Check_mark);
                checkMark.setText(checkMarkText);
                break;
            // purchase failed
            case 4:
                showProgressLayout();
                text = getString(R.string.details_dlg_buy_failed_message);
                String xMarkText = getString(R.string.X_mark);
                // Only the failure case recolours the mark; the success case keeps the layout's
                // colour.
                checkMark.setTextColor(ContextCompat.getColor(this, R.color.red));
                checkMark.setText(xMarkText);
                break;
            // no connection
            case 5:
                showProgressLayout();
                text = getString(R.string.dlg_bad_connection_title);
                break;
        }
        if (message == null || message.isEmpty()) {
            progressText.setText(text);
        }
        else {
            progressText.setText(text+"\n"+message);
        }
    }

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        Log.e("ProcessingPayment", "onCreate");

        // Runs before setContentView, so the views are still null and handleIntent only logs; its
        // view changes take effect for intents that arrive later through onNewIntent.
        handleIntent(getIntent());

        if(instance != null) {
            paymentStarted = instance.getBoolean("mPaymentStarted", false);
            paymentStatusAccepted = instance.getBoolean("mPaymentStatusAccept", false);
            checkingSign = instance.getBoolean("isCheckingSign", false);
            savedState = instance.getInt("mState", 0);
        }
        else {
            checkingSign = false;
        }
        setContentView(R.layout.activity_processing_payment);
        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);
        ImageLoader.loadImage(this, findViewById(R.id.processingPaymentBackgroundImage), "background_main", NetworkPolicy.OFFLINE);
        selectedAccount = (PaymentAccount)getIntent().getSerializableExtra("SELECTED_ACCOUNT");
        Product selectedProduct = (Product) getIntent().getSerializableExtra("SELECTED_PRODUCTS");
        // Without a product, products stays null and onStart never starts a payment.
        if (selectedProduct!=null) {
            setProducts(selectedProduct);
        }

        progressLayout = findViewById(R.id.progressLayout);
        paymentLogo =  findViewById(R.id.payment_logo);
        progressText = findViewById(R.id.progressText);
        checkMark= findViewById(R.id.checkMark);
        webContainer= findViewById(R.id.webContainer);
        moveAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move);
        fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
        progressSpinner = findViewById(R.id.progressSpinner);

        String mobilePayUri = getString(R.string.mobilepay_call_uri);
        PaymentViewModelFactory factory = new PaymentViewModelFactory(selectedAccount,selectedProduct,mobilePayUri);
        // The factory is used only when no view model exists yet for this activity; on recreation
        // the existing one is returned with its current state.
        viewModel = new ViewModelProvider(this, factory).get(PaymentViewModel.class);

        viewModel.getQueryData().observe(this, jsonObject -> {
            onQueryCodeChanged(jsonObject);
        });

        viewModel.getPurchaseResult().observe(this, purchaseResult -> {
            onPurchaseResult(purchaseResult);
        });

        viewModel.getState().observe(this, state -> {
            onStateChanged(state);
        });

        viewModel.getCheckingSign().observe(this, checking -> {
            onCheckingSignChanged(checking);
        });
        try {
            if (viewModel.getState().getValue()!=null) {
                // showPaymentState sets paymentStarted for any non-negative state; the lines below
                // then set the flag again from the live or saved state.
                showPaymentState(viewModel.getState().getValue(), null);
            }
            // A current or saved state of 1 or more means the payment is already under way
            if (viewModel.getState().getValue()!=null && viewModel.getState().getValue()>=1) {
                paymentStarted = true;
            }
            else {
                // With no live state the saved one decides: a saved 2 keeps startPayment from
                // running again, while 0 lets onStart start the payment.
                paymentStarted = savedState >= 1;
            }

            PurchaseResult pr = viewModel.getPurchaseResult().getValue();
            if (pr!=null) {
                lastResponse = pr.response;
                LoginErrorBuilder.ApiError error = LoginErrorBuilder.build(lastResponse);
                String msg = errorMessageFor(error);
                // Delivers a result that arrived while nothing was observing; resultDelivered
                // keeps the observer and onStart from delivering it again.
                finishWithResult(pr.success, lastResponse, msg);
            }
        } catch (Exception e) {
            Log.e("ProcessingPayment", " "+e);
        }
    }

    /**
     * Maps an API error code to the text shown under the failure state; codes not listed get the
     * generic failure text.
     */
    private String errorMessageFor(LoginErrorBuilder.ApiError error) {
        Log.e("ProcessingPayment", "error:" + error.getMessage() + " error code: "+error.getCode());
        switch(error.getCode()) {
            case -1:
            case 8194:
                // For -1 and 8194 the server's message is used when it has text; otherwise the
                // no-network text is used.
                if (error.getMessage()!=null && !error.getMessage().isEmpty()) {
                    return error.getMessage();
                } else {
                    return getString(R.string.startup_no_network_no_user_msg);
                }
            case 1:
                return getString(R.string.startup_no_network_no_user_msg);
            case 15:
                String invalidProductMessage = getString(R.string.details_dlg_invalid_product_message);
                // Side effect: an invalid-product error forces the session to reload, skipping its
                // cache, before the message is returned.
                AppSession.getInstance().reload(null, "force_skip_cache");
                return invalidProductMessage;
            case 23:
                return getString(R.string.error_in_payment_method);
            case 30:
                return getString(R.string.dlg_bad_connection_title);
            case 20:
                return getString(R.string.details_dlg_buy_account_no_reservation_message);
            case 19:
                return getString(R.string.details_dlg_buy_merchant_mismatch_message);
            case 14:
                return getString(R.string.details_dlg_buy_no_money_message);
            case 27:
                // Code 27 passes the server's message through as it is, with no fallback text.
                return error.getMessage();
            default:
                return getString(R.string.details_dlg_buy_failed_message);
        }
    }

    /**
     * Opens the payment URL in an external app and then shows a PaymentTimeoutFragment whose
     * cancel button cancels the payment. Each early return skips the timeout screen and cancels
     * the payment through the view model instead.
     */
    private void openPaymentApp(String url) {
        Uri paymentUri = Uri.parse(url);
        Intent launchIntent = new Intent(Intent.ACTION_VIEW, paymentUri);
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> handlers = packageManager.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY counts only activities that accept the implicit launch.
        boolean isIntentSafe = handlers.size() > 0;
        // The "http" prefix also matches https, so web URLs never get the install dialog and take
        // the browsable path below instead.
        if (!isIntentSafe && !url.startsWith("http")) {
            // The payment app is missing: offer to install it
            int messageid = R.string.danske_bank_mobilepay_not_installed_install_now;
            String storeUrl;
            if ("PIVO".equals(selectedAccount.getAccountType())) {
                messageid = R.string.pivo_not_installed_install_now;
                storeUrl = "http://play.google.com/store/search?q=pivo&c=apps";
            }
            else {
                storeUrl = "http://play.google.com/store/search?q=mobilepay&c=apps";
            }
            MessageDialog.showMessageWithListener(getSupportFragmentManager(), R.string.pay_operator_add_dlg_accept_title, messageid, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(storeUrl));
                    startActivity(intent);
                }
                // The payment is cancelled whichever button is pressed; the store search opens
                // only for the positive button.
                viewModel.cancelPayment(getString(R.string.cancel_purchase_message));
            });
            return;
        }
        else {
            if (isIntentSafe) {
                startActivity(launchIntent);
            } else {
                // A web URL has no default handler, so the search widens to browsable activities,
                // using MATCH_ALL on API 23 and later so that non-default handlers also count.
                launchIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                int size;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    size = packageManager.queryIntentActivities(launchIntent,PackageManager.MATCH_ALL).size();
                }
                else {
                    size = packageManager.queryIntentActivities(launchIntent, 0).size();
                }
                boolean isIntentForWeb = size > 0;
                if (isIntentForWeb) {
                    startActivity(launchIntent);
                } else {
                    // Last attempt, in a new task; if no activity can open the URL, the progress
                    // layout comes back and the payment is cancelled.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(launchIntent);
                    } catch (ActivityNotFoundException e) {
                        if (e.getMessage() != null)
                            Log.e("ProcessingPayment", e.getMessage());
                        showProgressLayout();
                        viewModel.cancelPayment(getString(R.string.cancel_purchase_message));
                        return;
                    }
                }
            }
        }

        // Reached only after a launch has started; the waiting fragment replaces whatever views
        // the container held.
        webContainer.removeAllViews();
        String defaultTitle = getString(R.string.waiting_for_mobilepay_app);
        if ("PIVO".equals(selectedAccount.getAccountType())) {
            defaultTitle = getString(R.string.waiting_for_pivo);
        }
        // Checked after the other account type, so any type with the FPS_ prefix ends up with its
        // own waiting text.
        if (selectedAccount.getAccountType().startsWith("FPS_")) {
            defaultTitle = getString(R.string.waiting_for_payment_FPS);
        }
        PaymentTimeoutFragment paymentTimeout = new PaymentTimeoutFragment(defaultTitle);
        progressLayout.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().add(R.id.webContainer, paymentTimeout).commit();
        // The intent extras become the fragment's arguments, but the constructor title wins; a
        // "title" extra applies only when that title is empty.
        paymentTimeout.setArguments(getIntent().getExtras());
        webContainer.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        paymentLogo.setVisibility(View.GONE);
        // Cancelling from the fragment shows the progress layout and cancels through the view
        // model.
        paymentTimeout.setCancelListener(() -> onCancelPaymentTimeout());
    }

    /**
     * For a VIEW intent whose data string contains both marker strings checked below, hides the
     * web container and shows the progress layout; every other intent is only logged.
     */
    private void handleIntent(Intent intent){
        // PH-Mobilepay
        try {
            if (intent != null) {
                Log.e("ProcessingPayment", "handleIntent");
                String action = intent.getAction();
                if (action != null && action.equals(Intent.ACTION_VIEW)) {
                    String data = intent.getDataString();
                    if (data != null && data.contains("SessionToken") && data.contains("PH_MOBILEPAY")) {
                        // The views are null until setContentView, so this step is skipped when
                        // the call comes from onCreate.
                        if (webContainer != null && progressLayout != null) {
                            webContainer.setVisibility(View.GONE);
                            progressLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ProcessingPayment", "Exception handling intent!", e);
        }
    }

    private void onCancelPaymentTimeout() {
        showProgressLayout();
        String cancelTitle = getString(R.string.cancel_purchase_message);
        viewModel.cancelPayment(cancelTitle);
    }

    /**
     * Acts only while the view model is in state 2 and the activity is active; the query code and
     * URL are read from the JSON, defaulting to empty strings.
     */
    private void onQueryCodeChanged(JSONObject response) {
        try {
            if (viewModel!=null && viewModel.getState().getValue() == 2) {
                if (response != null) {
                    if (active) {
                        paymentStatusAccepted(response.optString("queryCode", ""), response.optString("url", ""));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ProcessingPayment", "onChanged exception", e);
        }
    }

    /**
     * Every purchase result ends the activity through finishWithResult; an error message is built
     * only for failures, so a success passes an empty message.
     */
    private void onPurchaseResult(PurchaseResult result) {
        try {
            lastResponse = result.response;
            String msg = "";
            if (!result.success) {
                LoginErrorBuilder.ApiError error = LoginErrorBuilder.build(lastResponse);
                msg = errorMessageFor(error);
            }
            finishWithResult(result.success, lastResponse, msg);
        } catch (Exception e) {
            Log.e("ProcessingPayment", " ", e);
        }
    }

    private void onStateChanged(Integer state) {
        try {
            showPaymentState(state, null);
        } catch (Exception e) {
            Log.e("ProcessingPayment", " ", e);
        }
    }

    private void onCheckingSignChanged(Boolean value) {
        try {
            checkingSign = value;
        } catch (Exception e) {
            Log.e("ProcessingPayment", " ", e);
        }
    }

    private static void logPaymentStarted(Boolean started) {
        // The start result is not used any further
    }

    /**
     * Delivers the outcome once. It sets the result and a completion intent, shows state 3 or 4
     * and animates the mark; after the animation and a delay it broadcasts the intent and
     * finishes. Success uses RESULT_OK and waits 1000 ms; failure logs the message, uses code -666
     * and waits 4000 ms.
     */
    private void finishWithResult(boolean result, ApiResponse response, String errormsg) {
        // Cleared even on repeated calls, so from here on back presses close the activity instead
        // of being ignored.
        paymentStarted = false;
        if (resultDelivered) return;
        resultDelivered = true;
        Intent intent;
        int postDelay = 1000;
        intent = new Intent("WebShopFragment.ACTION_ON_PURCHASE_COMPLETED");
        final int res ;
        if (result) {
            showPaymentState(3, null);
            res = Activity.RESULT_OK;
            intent.putExtra("WebShopFragment.PURCHASE_PRODUCT_ID", productId);
            intent.putExtra("WebShopFragment.PURCHASE_INTENT_ID", "WebShopFragment.PURCHASE_ID");
        }
        else {
            AppSession.getInstance().getLogger().log("payment_error", errormsg);
            res = -666;
            postDelay = 4000;
            showPaymentState(4, errormsg);
            intent.putExtra("PURCHASE_RESPONSE", response);
            intent.putExtra("PURCHASE_MESSAGE", errormsg);
        }
        intent.putExtra("PurchaseResultState", res);
        setResult(res, intent);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(moveAnimation);
        animationSet.addAnimation(fadeAnimation);
        // Copied to a final local so the listener's lambda can use it.
        final int delay = postDelay;
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (progressSpinner!=null) {
                    progressSpinner.setVisibility(View.GONE);
                }
                checkMark.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The broadcast and finish run on the main looper once the animation has ended and
                // the delay has passed.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    BroadcastSender.getInstance(AppSession.getInstance().getContext()).sendBroadcast(intent);
                    ProcessingPaymentActivity.this.finish();
                }, delay);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        checkMark.startAnimation(animationSet);
    }

    /**
     * Clears the container's views and shows the progress layout and payment logo.
     */
    private void showProgressLayout() {
        webContainer.removeAllViews();
        webContainer.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        paymentLogo.setVisibility(View.VISIBLE);
    }

    /**
     * Routes an accepted payment: the three account types checked below go to openPaymentApp, and
     * every other type loads the URL in a WebPaymentFragment inside the container.
     */
    private void paymentStatusAccepted(String querycode, String url) {
        if (queryCode==null || queryCode.isEmpty()) {
            queryCode = querycode;
        }

        if ("PH_MOBILEPAY".equals(selectedAccount.getAccountType()) ||
                "PIVO".equals(selectedAccount.getAccountType()) ||
                selectedAccount.getAccountType().startsWith("FPS_")
        ) {
            openPaymentApp(url);
        }
        else {
            webContainer.removeAllViews();
            WebPaymentFragment webFragment = new WebPaymentFragment();
            progressLayout.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().add(R.id.webContainer, webFragment).commit();
            webFragment.setArguments(getIntent().getExtras());
            webContainer.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            webFragment.loadUrl(url);
        }
    }

    /**
     * Stores the title and id and wraps the product in a one-item list; the item gets the number
     * of locations as its leg count, so a product with two locations gives 2.
     */
    private void setProducts(Product selectedProduct) {
        if (selectedProduct!=null) {
            productTitle = selectedProduct.getTitle();
            products = new ArrayList<>();
            productId = selectedProduct.getProductId();
            int numberOfLegs = selectedProduct.getLocations().size();
            ProductItem item = new ProductItem(selectedProduct, numberOfLegs);
            products.add(item);
        }
    }

    /**
     * Starts the payment only while paymentStarted is false. For an operator account with no
     * network, it shows state 1 and finishes at once with a failure, without calling the view
     * model.
     */
    private synchronized void startPayment() {
        if (paymentStarted) {
            return;
        }
        paymentStarted = true;
        if ("OPERATOR".equals(selectedAccount.getAccountType())) {
            if (!NetworkStatusHelper.isNetworkConnected(this)) {
                showPaymentState(1, null);
                finishWithResult(false, null, getString(R.string.dlg_operator_bad_network_message));
                return;
            }
        }
        // The boolean from the returned LiveData goes to logPaymentStarted, which ignores it.
        viewModel.startPayment().observe(this, started -> logPaymentStarted(started));
    }

    @Override
    public void onBackPressed() {
        if (!paymentStarted) {
            if (!paymentStatusAccepted) {
                showProgressLayout();
                setPurchaseResult(lastResponse, getString(R.string.details_dlg_buy_failed_message));
            }
            super.onBackPressed();
        }
        else {
            // Integer.valueOf(2).equals handles a null state without unboxing it.
            if (viewModel!=null && Integer.valueOf(2).equals(viewModel.getState().getValue())) {
                if (webContainer.getVisibility() == View.VISIBLE) {
                    viewModel.cancelPayment(getString(R.string.cancel_purchase_message));
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Apply the app's language to the base context
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mPaymentStarted", paymentStarted);
        outState.putBoolean("mPaymentStatusAccept", paymentStatusAccepted);
        outState.putBoolean("isCheckingSign", checkingSign);
        try {
            if (viewModel != null) {
                // The Integer from the LiveData is unboxed here; the try keeps any failure from
                // escaping the save.
                outState.putInt("mState", viewModel.getState().getValue());
            }
        } catch (Exception e) {
            Log.e("ProcessingPayment", " "+e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("ProcessingPayment", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("ProcessingPayment", "onResume");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("ProcessingPayment", "onNewIntent");
        handleIntent(intent);
    }

    @Override
    protected synchronized void onStart() {
        super.onStart();

        Log.e("ProcessingPayment", "onStart");
        active = true;
        ForegroundTracker.getInstance().refresh();
        // All three inputs come from the intent extras read in onCreate; without them no payment
        // starts.
        if (!paymentStarted && products != null && selectedAccount != null && productTitle != null) {
            startPayment();
        }
        if (viewModel!=null) {
            viewModel.setActive(true);
            try {
                if (viewModel.getState().getValue()==2) {
                    viewModel.checkPaymentStatus();
                    // Returning here skips the replay of a stored purchase result while the status
                    // is being checked.
                    return;
                }
            } catch (Exception e) {
                Log.e("ProcessingPayment", " "+e);
            }
            PurchaseResult pr = viewModel.getPurchaseResult().getValue();
            if (pr!=null) {
                try {
                    lastResponse = pr.response;
                    LoginErrorBuilder.ApiError error = LoginErrorBuilder.build(lastResponse);
                    String msg = errorMessageFor(error);
                    finishWithResult(pr.success, lastResponse, msg);
                } catch (Exception e) {
                    Log.e("ProcessingPayment", " ", e);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("ProcessingPayment", "onStop");
        // Paired with setActive(true) in onStart; the activity's own active flag stays set until
        // onDestroy.
        if (viewModel!=null) {
            viewModel.setActive(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("ProcessingPayment", "onDestroy");
        active = false;
    }


}
