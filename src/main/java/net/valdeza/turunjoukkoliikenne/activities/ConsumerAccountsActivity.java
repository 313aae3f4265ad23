/*
 * Lists the consumer's payment accounts so one can be chosen, added or deleted. The list is
 * reduced to the types allowed by the caller's ALLOWED_ACCOUNTS extra and the session's payment
 * options. A special IQ_BONUS account is shown only when the caller allows it and findBonusAccount
 * finds one that covers BONUSPRICE. Choosing an account either returns it directly
 * (DONT_CHANGE_DEFAULT) or first makes it the session default on the server. Either way it is
 * passed back as the SELECTED_ACCOUNT result. Deletions go through the session, then a forced
 * user-data refresh rebuilds the list. A single progress dialog field is shared by every network
 * step.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.helper.ErrorHandler;
import app.helper.LanguageHelper;
import app.helper.StatusBarColorHelper;
import app.helper.ToastManager;

import app.ui.adapters.AccountListAdapter;

import session.AppSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import callback.ApiResponseCallback;

import net.payiq.korsisaari.R;

import org.json.JSONObject;

import shop.model.ApiResponse;
import shop.model.PaymentAccount;
import shop.model.PaymentOptions;
import shop.model.UserAccount;

import analytics.AnalyticsEvents;

import network.NetworkUtils;

public class ConsumerAccountsActivity extends AppCompatActivity implements ApiResponseCallback {

    /**
     * From the DONT_CHANGE_DEFAULT extra. When true, a selection is returned without calling the
     * server to change the default account.
     */
    private boolean dontChangeDefault = false;
    /**
     * True only if the caller listed IQ_BONUS and a qualifying bonus account exists. onStart may
     * still turn it off if the account no longer qualifies.
     */
    private boolean includesBonus = false;
    /**
     * Balance the bonus account must reach; -1 when the caller sent no BONUSPRICE.
     */
    private double bonusPrice = -1;
    private String[] allowedAccounts = null;
    private HashMap<String, Number> paymentMethodPrices = null;
    private AccountListAdapter accountsAdapter;
    private PaymentAccount selectedAccount = null;
    /**
     * Non-null exactly while a progress dialog is shown; showProgress and hideProgress keep this
     * so repeated calls open at most one dialog.
     */
    private androidx.fragment.app.DialogFragment progressDialog;
    private TextView titleText;
    private Button addButton;
    private CharSequence deleteTitle;
    private CharSequence listTitle;
    private ImageView deleteIcon;
    /**
     * Set when the add screen is launched and cleared when it returns, so a second tap on the add
     * button does nothing meanwhile.
     */
    private boolean addingAccount = false;

    /**
     * Registered in a field initializer, so the launcher exists before the activity is created, as
     * the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> accountAddLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                onAddAccountResult(result);
            });

    /**
     * Walks the session's accounts until the first IQ_BONUS entry. It returns that account only if
     * another non-null account came before it in a list of more than one, and its balance is at
     * least amount. Example: [card, bonus with balance 5] and amount 3 returns the bonus. [bonus,
     * card] returns null, since nothing precedes it. Any exception is logged and null is returned.
     */
    private PaymentAccount findBonusAccount(double amount) {
        try {
            ArrayList<PaymentAccount> consumerAccounts = AppSession.getInstance().getConsumer().getPaymentAccounts();
            PaymentAccount bonusAccount = null;
            boolean hasOtherAccounts = false;
            if ((consumerAccounts != null)) {
                for (PaymentAccount consumerAccount : consumerAccounts) {
                    if (consumerAccount != null) {
                        if ("IQ_BONUS".equals(consumerAccount.getAccountType())) {
                            // Found the account!!!
                            bonusAccount = consumerAccount;
                            break;
                        } else if (consumerAccounts.size() > 1) {
                            // Another account precedes the bonus account
                            hasOtherAccounts = true;
                        }
                    }
                }
            }

            // Also null when no bonus account exists or its balance is below amount.
            if ((bonusAccount != null) && hasOtherAccounts && bonusAccount.getBalance() >= amount) {
                return bonusAccount;
            }

        } catch (Exception e) {
            Log.e("AccountsActivity", "Exception on getBonusAccount!", e);
        }

        return null;
    }

    /**
     * Works on a copy, so the caller's list is not modified. With includesBonus, the bonus account
     * from the session, if it still qualifies, is appended when the given list lacks one.
     * Otherwise every IQ_BONUS entry is removed.
     */
    private ArrayList<PaymentAccount> filterAccounts(ArrayList<PaymentAccount> allAccounts) {
        ArrayList<PaymentAccount> accounts = new ArrayList<PaymentAccount>(allAccounts);

        if (includesBonus) {
            boolean hasBonus = false;
            Iterator<PaymentAccount> iter = accounts.iterator();
            while (iter.hasNext()) {
                PaymentAccount item = iter.next();
                if (item.getAccountType().equals("IQ_BONUS")) {
                    hasBonus = true;
                    break;
                }
            }

            if (!hasBonus) {
                PaymentAccount bonusAccount = findBonusAccount(bonusPrice);
                if (bonusAccount != null) {
                    accounts.add(bonusAccount);
                }
            }

        } else {
            // Matches are collected first and removed after the loop, so the list is not changed
            // while it is being iterated.
            ArrayList<PaymentAccount> removable = new ArrayList<>();
            Iterator<PaymentAccount> iter = accounts.iterator();
            while (iter.hasNext()) {
                PaymentAccount item = iter.next();
                if (item.getAccountType().equals("IQ_BONUS")) {
                    removable.add(item);
                }
            }
            accounts.removeAll(removable);
        }
        return accounts;
    }

    /**
     * Clearing selectedAccount makes onBackPressed fall back to the session default if the deleted
     * account was the chosen one. showProgress is guarded, so calling it again after
     * onRemoveConfirmed still shows one dialog.
     */
    private void deleteAccount(PaymentAccount accountToRemove) {
        if (accountToRemove == selectedAccount) {
            selectedAccount = null;
        }
        showProgress();
        AppSession.getInstance().deletePaymentAccount(resp -> {
            return this.onDeleteResult(resp);
        }, accountToRemove, null);
    }

    /**
     * Runs after the forced user-data refresh that follows a delete. It updates the consumer from
     * the returned JSON, refilters the list and reselects the session default. Returns false on
     * any status other than STATUS_OK.
     */
    private boolean onAccountRemoved(ApiResponse response) {
        if (response.getStatus() == ApiResponse.STATUS_OK) {
            JSONObject cardList = response.getJson();
            AppSession.getInstance().getConsumer().updateFromJson(cardList);
            // Refresh list of cards!
            ArrayList<PaymentAccount> displayedAccounts = filterAccounts(AppSession.getInstance().getConsumer().getPaymentAccounts());
            accountsAdapter.setAccounts(displayedAccounts);

            PaymentAccount account = AppSession.getInstance().getDefaultAccount();

            accountsAdapter.setSelectedAccount(account);
            // When nothing is left to delete, delete mode is switched off and the icon tag, title
            // and add button are reset, as onDeleteIconClick does when leaving delete mode.
            if (displayedAccounts != null && displayedAccounts.size() == 0) {
                accountsAdapter.setSelectionMode(false);
                accountsAdapter.notifyDataSetChanged();
                Drawable deleteDrawable = ContextCompat.getDrawable(ConsumerAccountsActivity.this, R.drawable.ic_delete);
                deleteIcon.setImageDrawable(deleteDrawable);

                deleteIcon.setTag(R.drawable.ic_delete);
                addButton.setVisibility(View.VISIBLE);
                titleText.setText(listTitle);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * STATUS_OK hides the progress dialog and asks for a fresh copy of the user data (skipping the
     * cache), handled by onAccountRemoved. Status 0 is passed to onError. Any other status returns
     * false without touching the progress dialog.
     */
    private boolean onDeleteResult(ApiResponse response) {
        if (response.getStatus() == ApiResponse.STATUS_OK) {
            hideProgress();
            AppSession.getInstance().getConsumer().refreshUserData(resp -> {
                return this.onAccountRemoved(resp);
            }, "force_skip_cache", AnalyticsEvents.createParams("user_update", "delete payment account"), Boolean.FALSE);
            return true;
        } else if (response.getStatus() == 0) {
            hideProgress();
            onError(response);
        }
        return false;
    }

    /**
     * Any result re-enables the add button. RESULT_OK also closes this screen with RESULT_OK and
     * no extras, so the caller gets no SELECTED_ACCOUNT in that case.
     */
    private void onAddAccountResult(ActivityResult result) {
        addingAccount = false;

        if (result.getResultCode() == RESULT_OK) {
            // All good!!!
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Only the dialog's positive button deletes; any other button leaves the list unchanged.
     */
    private void onRemoveConfirmed(PaymentAccount accountToRemove, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Remove selected payment account
            showProgress();
            deleteAccount(accountToRemove);
        }
    }

    private void onAddButtonClick(View v) {
        if (!addingAccount) {
            onAddClick(v);
        }
    }

    /**
     * Toggles delete mode. The current state is read from the tag, which holds the resource id of
     * the shown drawable (onAccountRemoved shows a new delete drawable instance).
     */
    private void onDeleteIconClick(Drawable deleteDrawable, Drawable doneDrawable, View v) {
        // Delete mode in the adapter and the icon tag flip together on every click, so they stay
        // in step only while both start in the same state.
        accountsAdapter.setSelectionMode(!accountsAdapter.isSelectionMode());
        accountsAdapter.notifyDataSetChanged();
        if (Integer.valueOf(R.drawable.ic_delete).equals(deleteIcon.getTag())) {
            deleteIcon.setImageDrawable(doneDrawable);
            deleteIcon.setTag(R.drawable.ic_done);
            titleText.setText(deleteTitle);
            addButton.setVisibility(View.GONE);
        } else {
            deleteIcon.setImageDrawable(deleteDrawable);
            deleteIcon.setTag(R.drawable.ic_delete);
            addButton.setVisibility(View.VISIBLE);
            titleText.setText(listTitle);
        }
    }

    /**
     * Hands the account back in the SELECTED_ACCOUNT extra with RESULT_OK and closes the screen.
     */
    private void returnSelectedAccount(PaymentAccount selectedAccount) {
        Intent returnData = new Intent();
        returnData.putExtra("SELECTED_ACCOUNT", selectedAccount);
        setResult(RESULT_OK, returnData);
        finish();
    }

    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.showProgress(getSupportFragmentManager());
        }
    }

    /**
     * Callback for a user-data response: the account list comes from the response's UserAccount,
     * the session consumer is updated from the same JSON, and the default account is marked. A
     * failed response goes to onError.
     */
    @Override
    public boolean onSuccess(ApiResponse response) {
        hideProgress();
        if (response.isSuccess()) {
            final UserAccount consumerAccounts = response.getData(UserAccount.class);
            JSONObject cardList = response.getJson();
            AppSession.getInstance().getConsumer().updateFromJson(cardList);
            ArrayList<PaymentAccount> accounts = filterAccounts(consumerAccounts.getAccounts());
            accountsAdapter.setAccounts(accounts);
            PaymentAccount account = AppSession.getInstance().getDefaultAccount();
            accountsAdapter.setSelectedAccount(account);
        } else {
            // Show error
            return onError(response);
        }
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    @Override
    public boolean onError(ApiResponse response) {
        return ErrorHandler.handleError(getSupportFragmentManager(), this, response);
    }


    /**
     * Always clears the field, so the next showProgress opens a new dialog.
     */
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = null;
    }

    /**
     * The caller's allowed types are passed on, so the add screen can offer only those types.
     */
    public void onAddClick(View view) {
        addingAccount = true;
        Intent intent = new Intent(this, AddConsumerAccountActivity.class);
        intent.putExtra("ALLOWED_ACCOUNTS", allowedAccounts);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        accountAddLauncher.launch(intent);
    }

    @Override
    public void onBackPressed() {
        Intent returnData = new Intent();
        // Returns the account picked here, or the session default when none was picked or it was
        // deleted.
        returnData.putExtra("SELECTED_ACCOUNT", (selectedAccount == null) ? AppSession.getInstance().getDefaultAccount() : selectedAccount);
        setResult(RESULT_OK, returnData);
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_remove) {
            // The clicked row's position in the menu info identifies the account; deletion happens
            // only after the confirmation dialog.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final PaymentAccount accountToRemove = accountsAdapter.getAccount(info.position);

            MessageDialog.showMessageWithTextRes(getSupportFragmentManager(),
                    R.string.pay_accounts_list_dlg_remowe_message, (dialog, which) -> this.onRemoveConfirmed(accountToRemove, dialog, which));
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("PAYMENT_METHODS_WITH_PRICES")) {
            paymentMethodPrices = (HashMap<String, Number>) getIntent().getSerializableExtra("PAYMENT_METHODS_WITH_PRICES");
        }

        dontChangeDefault = getIntent().getBooleanExtra("DONT_CHANGE_DEFAULT", false);

        // If the caller sends types, the list becomes their intersection with the session's
        // allowed types, in the caller's order. Example: sent [A, IQ_BONUS] and allowed [IQ_BONUS,
        // B] give [IQ_BONUS]. includesBonus is set by IQ_BONUS being sent, before that check.
        // Without the extra, every session-allowed type is used, includesBonus stays false and
        // bonusPrice stays -1.
        String[] sentAccounts = getIntent().getStringArrayExtra("ALLOWED_ACCOUNTS");
        String[] allAllowedAccounts = new String[]{};
        PaymentOptions options = AppSession.getInstance().getPaymentOptions();


        if (options != null) {
            allAllowedAccounts = options.getAllowedTypes();
        }

        if ((sentAccounts != null)) {
            // Filter out accounts that are not allowed!
            allowedAccounts = sentAccounts;
            includesBonus = false;

            bonusPrice = getIntent().getDoubleExtra("BONUSPRICE", -1);

            ArrayList<String> availableAccounts = new ArrayList<>();
            for (String type : sentAccounts) {
                if (type.equals("IQ_BONUS")) {
                    includesBonus = true;
                }
                // Check that the user has this in its own settings!
                if (allAllowedAccounts != null) {
                    for (String allowedType : allAllowedAccounts) {
                        if (type.equals(allowedType)) {
                            availableAccounts.add(type);
                            break;
                        }
                    }
                }
            }
            allowedAccounts = availableAccounts.toArray(new String[]{});
        } else {
            allowedAccounts = allAllowedAccounts;
        }

        // Bonus mode is kept only if a bonus account that covers bonusPrice exists at this point.
        if (includesBonus) {
            // Check if the bonus account is available?
            if (findBonusAccount(bonusPrice) == null) {
                includesBonus = false;
            }
        }

        setContentView(R.layout.activity_consumer_accounts);
        titleText = findViewById(R.id.payment_method_title);
        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);
        deleteTitle = getResources().getString(R.string.delete_payment_account_title);
        listTitle = getResources().getString(R.string.pay_accounts_list_title);
        addButton = findViewById(R.id.btnAdd);
        addButton.setOnClickListener(view -> onAddButtonClick(view));
        deleteIcon = findViewById(R.id.accounts_delete_icon);
        Drawable doneDrawable = ContextCompat.getDrawable(ConsumerAccountsActivity.this, R.drawable.ic_done);
        Drawable deleteDrawable = ContextCompat.getDrawable(ConsumerAccountsActivity.this, R.drawable.ic_delete);
        deleteIcon.setImageDrawable(deleteDrawable);
        // The tag records which drawable is shown, so onDeleteIconClick can tell delete mode from
        // done mode.
        deleteIcon.setTag(R.drawable.ic_delete);

        if (deleteIcon != null) {
            deleteIcon.setOnClickListener(v -> onDeleteIconClick(deleteDrawable, doneDrawable, v));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.consumer_accounts, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        PaymentAccount accountToRemove = accountsAdapter.getAccount(info.position);
        // Disabled accounts get the extra sign_account menu on top of the remove action.
        if (!accountToRemove.isEnabled()) {
            inflater.inflate(R.menu.sign_account, menu);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a network the screen shows a toast and finishes.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastManager.getInstance().show(this, getString(R.string.no_network_message), -1, 0);
            finish();
        }

        ArrayList<PaymentAccount> accounts = AppSession.getInstance().getConsumer().getPaymentAccounts();

        // The adapter is created in onStart, so this refresh applies only after onStart has built
        // it; it picks up account changes made while the screen was in the background.
        if (accountsAdapter != null) {
            if (accounts != null) {
                accountsAdapter.setAccounts(filterAccounts(accounts));
                PaymentAccount account = AppSession.getInstance().getDefaultAccount();
                accountsAdapter.setSelectedAccount(account);
            }
            accountsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a new adapter on every start. In bonus mode the bonus account is preselected, falling
     * back to the session default if it no longer qualifies.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ArrayList<PaymentAccount> accounts = AppSession.getInstance().getConsumer().getPaymentAccounts();
        if (accounts == null) return;
        PaymentAccount account = AppSession.getInstance().getDefaultAccount();
        int bonusCount = 0;
        // Set bonus account as the selected one!
        if (includesBonus) {
            account = findBonusAccount(bonusPrice);
            if (account == null) {
                includesBonus = false;
                account = AppSession.getInstance().getDefaultAccount();
            }
        }

        selectedAccount = account;

        try {
            for (PaymentAccount consumerAccount : accounts) {
                if (consumerAccount.getAccountType().equals("IQ_BONUS")) {
                    bonusCount++;
                }
            }

            try {
                // With no accounts, or only a single bonus account, the add screen is opened and
                // this screen finishes. An exception on that path also finishes it.
                if ((accounts.size() == 0) ||
                        (accounts.size() == 1 && (bonusCount == 1))) {
                    onAddClick(null);
                    this.finish();
                }
            } catch (Exception e) {
                this.finish();
            }

            accountsAdapter = new AccountListAdapter(this, filterAccounts(accounts), allowedAccounts, account, includesBonus, paymentMethodPrices, createAccountActionListener());

        } catch (Exception e) {
            Log.e("AccountsActivity", "Exception in filtering the list!", e);
        }

        try {
            if (accountsAdapter != null) {
                RecyclerView view = findViewById(R.id.list);
                if (view != null) {
                    view.setLayoutManager(new LinearLayoutManager(this));
                }
                view.setAdapter(accountsAdapter);
                accountsAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e("AccountsActivity", "Exception when settings the adapter!", e);
        }
    }

    /**
     * Row actions from the adapter. Delete runs at once, without the confirmation dialog used by
     * the context menu. Select is ignored for rows the adapter marks as not selectable and while
     * delete mode is on.
     */
    public AccountListAdapter.OnAccountActionListener createAccountActionListener() {
        return new AccountListAdapter.OnAccountActionListener() {

            // Status 0 goes to onError with the progress dialog hidden. Any other status returns
            // the chosen account as the result. An exception while returning it is only logged.
            private boolean onSelectResult(PaymentAccount currentAccount, ApiResponse response) {
                if (response.getStatus() == 0) {
                    hideProgress();
                    return onError(response);
                } else {
                    try {
                        returnSelectedAccount(currentAccount);
                    } catch (Exception e) {
                        Log.e("AccountsActivity", "Exception", e);
                    }
                }

                hideProgress();
                return true;
            }

            @Override
            public void onDelete(PaymentAccount currentAccount, View v) {

                showProgress();
                deleteAccount(currentAccount);
            }

            @Override
            public void onSelect(PaymentAccount currentAccount, View v) {
                if (accountsAdapter.isSelectable(currentAccount) && !accountsAdapter.isSelectionMode()) {
                    if (dontChangeDefault) {
                        // Just return this payment account option!!!
                        Intent returnData = new Intent();
                        selectedAccount = currentAccount;
                        returnData.putExtra("SELECTED_ACCOUNT", currentAccount);
                        setResult(RESULT_OK, returnData);
                        finish();
                    } else {
                        showProgress();
                        AppSession.getInstance().setDefaultPaymentAccount(response -> {
                            return this.onSelectResult(currentAccount, response);
                        }, currentAccount, "force_skip_cache");
                    }
                }
            }
        };
    }

}
