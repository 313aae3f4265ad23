/*
 * onCreate builds the list of accounts that have a price for the product, and each tap arrives in
 * onAccountChosen. From there a purchase runs through onAccepted, then onPaid. chosenAccount is
 * the shared state: it is set when a purchase starts, blocks further taps, and is cleared when the
 * confirmation is declined or the payment returns. Both result launchers are fields, so they are
 * registered before the activity starts, as the Activity Result API requires.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.ui.adapters.AccountListAdapter;

import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment.ProcessingPaymentActivity;

import payment.PaymentSession;

import purchase.PurchaseObject;

import session.AppSession;

import shop.model.PaymentAccount;
import shop.model.PaymentOptions;
import shop.model.Product;

/**
 * Lets the user choose the payment account for the product ("SELECTED_PRODUCTS") before buying:
 * the consumer's accounts and the shop's other account types that have a price for it. With
 * "ReturnToCaller" the chosen account goes back as "SELECTED_ACCOUNT" (RESULT_OK). Otherwise the
 * purchase goes on from here: AcceptPurchaseActivity confirms it, ProcessingPaymentActivity pays,
 * and its result is this screen's result.
 */
public class SelectPaymentPrePurchaseActivity extends AppCompatActivity {
    private Product product;
    /**
     * Non-null from the tap that starts a purchase until confirmation is declined or payment
     * returns.
     */
    private PaymentAccount chosenAccount;
    private AccountListAdapter adapter;

    /**
     * Registering at construction keeps result delivery working after the activity is recreated.
     */
    private final ActivityResultLauncher<Intent> acceptLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onAccepted);
    private final ActivityResultLauncher<Intent> paymentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onPaid);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_payment_pre_purchase);
        product = (Product) getIntent().getSerializableExtra("SELECTED_PRODUCTS");
        PurchaseObject purchase = (PurchaseObject) getIntent().getSerializableExtra("PURCHASEOBJECT");
        // SELECTED_PRODUCTS takes precedence; the product inside PURCHASEOBJECT is used only when
        // that extra is absent.
        if (product == null && purchase != null) {
            product = purchase.getProduct();
        }
        if (product == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String message = getIntent().getStringExtra("MessageText");
        TextView messageText = findViewById(R.id.selectPaymentMessage);
        messageText.setText(message != null ? message : "");
        // A null or empty message hides the text view instead of leaving an empty gap.
        messageText.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);

        // The consumer's accounts, then a new account of each other priced type of the shop
        ArrayList<PaymentAccount> accounts = new ArrayList<>();
        ArrayList<String> types = new ArrayList<>();
        // Example: the consumer has accounts of types A and B, the product has prices for A and C,
        // and the shop allows A, B and C. The list then holds the A account, followed by a new C
        // entry. B is left out because it has no price, and A is not added twice.
        for (PaymentAccount account : AppSession.getInstance().getConsumer().getPaymentAccounts()) {
            if (product.getPrices().containsKey(account.getAccountType())) {
                accounts.add(account);
                types.add(account.getAccountType());
            }
        }
        PaymentOptions options = AppSession.getInstance().getPaymentOptions();
        // Null payment options add no extra types.
        for (String type : options != null ? options.getAllowedTypes() : new String[0]) {
            if (product.getPrices().containsKey(type) && !types.contains(type)) {
                // This new account stands in the list for a priced type the consumer has no
                // account of yet.
                accounts.add(new PaymentAccount(type, "ADD"));
            }
        }
        RecyclerView list = findViewById(R.id.accountList);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the priced types, the caller's preselected account and the prices; only
        // selection is acted on here, since the delete callback does nothing.
        adapter = new AccountListAdapter(this, accounts, product.getPrices().keySet().toArray(new String[0]),
                (PaymentAccount) getIntent().getSerializableExtra("SELECTED_ACCOUNT"), true, product.getPrices(),
                new AccountListAdapter.OnAccountActionListener() {
                    @Override
                    public void onSelect(PaymentAccount account, View view) {
                        onAccountChosen(account);
                    }

                    @Override
                    public void onDelete(PaymentAccount account, View view) {
                    }
                });
        list.setAdapter(adapter);
    }

    private void onAccountChosen(PaymentAccount account) {
        // Unselectable rows and taps during a purchase are ignored, so a double tap cannot open
        // two confirmations.
        if (!adapter.isSelectable(account) || chosenAccount != null) {
            return;
        }
        if (getIntent().getBooleanExtra("ReturnToCaller", false)) {
            setResult(RESULT_OK, new Intent().putExtra("SELECTED_ACCOUNT", account));
            finish();
            return;
        }
        chosenAccount = account;
        // Each attempt resets the payment session and gives the product a fresh id from it as its
        // group name, before the product goes to confirmation and payment.
        PaymentSession.reset();
        product.setGroupName(PaymentSession.createId());
        ArrayList<Product> products = new ArrayList<>();
        products.add(product);
        Intent intent = new Intent(this, AcceptPurchaseActivity.class);
        intent.putExtra("selected_account", account);
        intent.putExtra("PURCHASEOBJECT", new PurchaseObject(products, account, 0));
        acceptLauncher.launch(intent);
    }

    private void onAccepted(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            // Clearing the account after a decline lets the user tap another.
            chosenAccount = null;
            return;
        }
        Intent intent = new Intent(this, ProcessingPaymentActivity.class);
        // The payment screen gets the chosen account and the product directly, not the
        // PurchaseObject built for confirmation.
        intent.putExtra("SELECTED_ACCOUNT", chosenAccount);
        intent.putExtra("SELECTED_PRODUCTS", product);
        paymentLauncher.launch(intent);
    }

    /**
     * A paid purchase ends this screen with the payment's result; after a failed one another
     * account may be chosen.
     */
    private void onPaid(ActivityResult result) {
        chosenAccount = null;
        if (result.getResultCode() == RESULT_OK) {
            // The payment's own data intent is passed through unchanged as this screen's result.
            setResult(RESULT_OK, result.getData());
            finish();
        }
    }
}
