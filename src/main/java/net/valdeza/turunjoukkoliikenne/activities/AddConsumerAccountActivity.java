package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import analytics.AnalyticsEvents;
import session.AppSession;
import shop.model.ApiResponse;
import shop.model.PaymentAccount;

/**
 * Adds a payment account through the server's card registration page, of one of the types in
 * ALLOWED_ACCOUNTS (all the region's when none are given). Each time a page is ready the consumer
 * is read again; once a new account of an allowed type is there, the screen closes with RESULT_OK
 * and the account in SELECTED_ACCOUNT.
 */
public class AddConsumerAccountActivity extends WebViewActivity {

    private String[] allowedAccounts;
    private ArrayList<PaymentAccount> knownAccounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allowedAccounts = getIntent().getStringArrayExtra("ALLOWED_ACCOUNTS");
        knownAccounts = new ArrayList<>(AppSession.getInstance().getConsumer().getPaymentAccounts());
        setResult(RESULT_CANCELED);
        loadUrl(AppSession.getInstance().getAddAccountPageUrl(allowedAccounts));
    }

    @Override
    public void onPageReady() {
        AppSession.getInstance().getConsumer().refreshUserData(this::onUserData, "force_skip_cache",
                AnalyticsEvents.createParams("user_update", "payment account added"), Boolean.FALSE);
    }

    private boolean onUserData(ApiResponse response) {
        if (!response.isSuccess() || isFinishing()) {
            return false;
        }
        for (PaymentAccount account : AppSession.getInstance().getConsumer().getPaymentAccounts()) {
            boolean allowed = allowedAccounts == null || allowedAccounts.length == 0
                    || Arrays.asList(allowedAccounts).contains(account.getAccountType());
            if (allowed && !knownAccounts.contains(account)) {
                Intent result = new Intent();
                result.putExtra("SELECTED_ACCOUNT", account);
                setResult(RESULT_OK, result);
                finish();
                return true;
            }
        }
        return false;
    }
}
