package net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import errors.LoginErrorBuilder;
import product.ProductItem;
import session.AppSession;
import shop.model.ApiResponse;
import shop.model.PaymentAccount;
import shop.model.Product;

/**
 * Runs one payment with the server: starting it reserves the product and opens an order (state 1),
 * then the order waits for the payment provider (state 2, queryData {queryCode, url} tells where
 * to pay), and a paid order ends in success (3), anything else in failure (4), as purchaseResult.
 */
public class PaymentViewModel extends ViewModel {
    private final PaymentAccount account;
    private final Product product;
    private final String mobilePayUri;
    private final MutableLiveData<Integer> state = new MutableLiveData<>();
    private final MutableLiveData<JSONObject> queryData = new MutableLiveData<>();
    private final MutableLiveData<PurchaseResult> purchaseResult = new MutableLiveData<>();
    private final MutableLiveData<Boolean> checkingSign = new MutableLiveData<>(false);
    private String orderId = "";
    private boolean active;

    public PaymentViewModel(PaymentAccount account, Product product, String mobilePayUri) {
        this.account = account;
        this.product = product;
        this.mobilePayUri = mobilePayUri;
    }

    public LiveData<JSONObject> getQueryData() {
        return queryData;
    }

    public LiveData<PurchaseResult> getPurchaseResult() {
        return purchaseResult;
    }

    public LiveData<Integer> getState() {
        return state;
    }

    /**
     * True while the server is asked whether the order is paid.
     */
    public LiveData<Boolean> getCheckingSign() {
        return checkingSign;
    }

    /**
     * Whether the screen is showing; the payment status is only asked while it is.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Starts the payment; the answer tells whether the server opened the order.
     */
    public LiveData<Boolean> startPayment() {
        MutableLiveData<Boolean> started = new MutableLiveData<>();
        state.setValue(1);
        JSONArray items = new JSONArray();
        try {
            items.put(new ProductItem(product, product.getLocations().size()).toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        AppSession.getInstance().startPurchase(response -> {
            started.setValue(response.isSuccess());
            if (!response.isSuccess()) {
                finish(false, response);
                return true;
            }
            JSONObject data = response.getJson();
            orderId = data.optJSONObject("order").optString("id");
            String queryCode = data.optString("queryCode");
            String url = data.optString("url");
            // MobilePay is called by the app itself with the payment's code
            if ("PH_MOBILEPAY".equals(account.getAccountType())) {
                url = mobilePayUri + queryCode;
            }
            state.setValue(2);
            try {
                queryData.setValue(new JSONObject().put("queryCode", queryCode).put("url", url));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }, account, items);
        return started;
    }

    /**
     * Asks the server whether the order waiting for its provider is paid: paid ends in success, a
     * cancelled order or a refusal in failure; an unpaid order, or no answer, keeps waiting.
     */
    public void checkPaymentStatus() {
        if (!active || orderId.isEmpty() || !Integer.valueOf(2).equals(state.getValue())
                || Boolean.TRUE.equals(checkingSign.getValue())) {
            return;
        }
        checkingSign.setValue(true);
        AppSession.getInstance().getPurchaseStatus(response -> {
            checkingSign.setValue(false);
            onOrderAnswer(response, false);
            return true;
        }, orderId);
    }

    /**
     * Cancels the order for the reason given; an order paid in the meantime still succeeds.
     */
    public void cancelPayment(String reason) {
        if (orderId.isEmpty() || !Integer.valueOf(2).equals(state.getValue())) {
            return;
        }
        AppSession.getInstance().cancelPurchase(response -> {
            onOrderAnswer(response, true);
            return true;
        }, orderId, reason);
    }

    private void onOrderAnswer(ApiResponse response, boolean cancelled) {
        if (!Integer.valueOf(2).equals(state.getValue())) {
            return;
        }
        String status = response.isSuccess() ? response.getJson().optJSONObject("order").optString("status") : "";
        if (status.equals("paid")) {
            finish(true, response);
        } else if (cancelled || status.equals("cancelled")
                || !response.isSuccess() && response.getErrorCode() != LoginErrorBuilder.NO_NETWORK) {
            finish(false, response);
        }
    }

    private void finish(boolean success, ApiResponse response) {
        state.setValue(success ? 3 : 4);
        PurchaseResult result = new PurchaseResult();
        result.success = success;
        result.response = response;
        result.error = LoginErrorBuilder.build(response);
        purchaseResult.setValue(result);
    }
}
