/*
 * Reads two serializable extras, fills three text fields, and reports only a result code: the
 * caller keeps the account and product itself, so no data intent is returned. The price shown is
 * the product JSON's price for the account's type, formatted with the currency from the same JSON.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.helper.FormatUtils;
import app.helper.PaymentDisplayMaps;

import net.payiq.korsisaari.R;

import purchase.PurchaseObject;

import shop.model.PaymentAccount;
import shop.model.Product;

import util.CategoryRepository;

/**
 * Asks the user to confirm the purchase ("selected_account", "PURCHASEOBJECT"): the product, its
 * price for the account's type and the payment method. Accept returns RESULT_OK, cancel or back
 * RESULT_CANCELED.
 */
public class AcceptPurchaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_purchase);
        PaymentAccount account = (PaymentAccount) getIntent().getSerializableExtra("selected_account");
        PurchaseObject purchase = (PurchaseObject) getIntent().getSerializableExtra("PURCHASEOBJECT");
        Product product = purchase != null ? purchase.getProduct() : null;
        // A missing account, product or product JSON ends the screen at once as canceled, so the
        // fields below never read a null.
        if (account == null || product == null || product.getJson() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((TextView) findViewById(R.id.acceptProductName)).setText(product.getJson().optString("name"));
        ((TextView) findViewById(R.id.acceptPrice)).setText(FormatUtils.formatPrice(
                CategoryRepository.getPriceForAccount(product.getJson(), account.getAccountType()),
                CategoryRepository.getCurrency(product.getJson())));
        ((TextView) findViewById(R.id.acceptAccount)).setText(
                PaymentDisplayMaps.getInstance().getAccountName(account.getAccountType(), this));
        findViewById(R.id.acceptButton).setOnClickListener(this::onAccept);
        // Cancel goes through onBackPressed, so the button and the system back key both set
        // RESULT_CANCELED the same way.
        findViewById(R.id.acceptCancelButton).setOnClickListener(v -> onBackPressed());
    }

    private void onAccept(View view) {
        // The result is set before finish so that RESULT_OK is the code the caller receives.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // This is set before super, which finishes the activity, so the canceled code is the one
        // delivered.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
