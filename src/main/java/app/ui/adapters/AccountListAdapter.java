/*
 * Shows payment accounts as rows in a RecyclerView and passes row taps and delete presses to a
 * listener. The constructor filters the given list once and reads every color it needs, and
 * setAccounts filters again and redraws all rows. On each bind, the row's look comes from
 * selectedAccount, selectionMode, isSelectable and the optional per-type price map.
 * setSelectedAccount and setSelectionMode only store a value, so a row shows the change only when
 * it is next bound.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.helper.FormatUtils;
import app.helper.PaymentDisplayMaps;

import session.AppSession;

import java.util.ArrayList;
import java.util.HashMap;

import net.payiq.korsisaari.R;

import shop.model.PaymentAccount;

/** Adapter for account list in consumer account page. */
public class AccountListAdapter
    extends RecyclerView.Adapter<AccountListAdapter.AccountViewHolder> {

  /**
   * When true, every row is drawn enabled with its delete button shown and its default indicator
   * hidden.
   */
  private boolean selectionMode = false;
  private ArrayList<PaymentAccount> visibleAccounts;
  private final Context context;
  private final OnAccountActionListener listener;
  /**
   * The account whose row shows the default indicator, matched with equals when a row is bound;
   * may be null.
   */
  private PaymentAccount selectedAccount;
  /**
   * Null means no payment-method restriction, which changes the rules used by both filterAccounts
   * and isSelectable.
   */
  private final String[] allowedTypes;
  private final boolean allowIqBonus;
  /**
   * The colors are read from resources once here, not on every bind.
   */
  private final int primaryTextColor;
  private final int secondaryTextColor;
  private final int disabledTextColor;
  private final int enabledTextColor;
  private final int disabledBackgroundColor;
  private final int enabledBackgroundColor;
  private final int transparentColor;
  /**
   * Price for each account type, keyed by getAccountType(); a null map hides every price label.
   */
  private final HashMap<String, Number> prices;

  public AccountListAdapter(
      Context context,
      ArrayList<PaymentAccount> visibleAccounts,
      String[] allowedPaymentMethods,
      PaymentAccount defaultAccount,
      boolean allowIqBonus,
      HashMap<String, Number> typePriceMap,
      OnAccountActionListener adapterListener) {

    // A null defaultAccount falls back to the session's default account, which may itself be null.
    PaymentAccount selectedAccount =
        defaultAccount == null ? AppSession.getInstance().getDefaultAccount() : defaultAccount;
    listener = adapterListener;
    // allowedTypes has to be set before filterAccounts runs below, because filtering reads it.
    allowedTypes = allowedPaymentMethods;

    this.visibleAccounts = filterAccounts(visibleAccounts);
    this.context = context;
    this.selectedAccount = selectedAccount;
    this.allowIqBonus = allowIqBonus;
    prices = typePriceMap;
    disabledTextColor = ContextCompat.getColor(context, R.color.list_account_disabled_color);
    disabledBackgroundColor =
        ContextCompat.getColor(context, R.color.list_account_disabled_background_color);
    enabledTextColor = ContextCompat.getColor(context, R.color.list_account_enabled_color);
    primaryTextColor = ContextCompat.getColor(context, R.color.primaryTextColor);
    transparentColor = ContextCompat.getColor(context, R.color.transparent);
    secondaryTextColor = ContextCompat.getColor(context, R.color.secondaryTextColor);
    enabledBackgroundColor =
        ContextCompat.getColor(context, R.color.list_account_enabled_background_color);
  }

  /**
   * Returns a new list in the same order, so later changes to the caller's list are not seen. With
   * allowedTypes null, "IQ_BONUS" accounts are dropped; with any allowedTypes array they stay.
   * Accounts flagged selected are always dropped. Example: [CARD (selected), IQ_BONUS, CARD] gives
   * [CARD] without restrictions and [IQ_BONUS, CARD] with {"CARD"}. A null list throws
   * NullPointerException.
   */
  private ArrayList<PaymentAccount> filterAccounts(
      ArrayList<PaymentAccount> visibleAccounts) {
    ArrayList<PaymentAccount> filteredList =
        new ArrayList<PaymentAccount>(visibleAccounts.size());
    boolean restrictionsExist = allowedTypes != null;

    for (PaymentAccount account : visibleAccounts) {
      // Calling equals on the constant means a null account type counts as visible.
      boolean visible = !"IQ_BONUS".equals(account.getAccountType());

      // Bonus accounts are only hidden when no payment methods are restricted
      if (restrictionsExist && !visible) {
        visible = true;
      }

      if (account.isSelected()) {
        visible = false;
      }

      if (visible) {
        filteredList.add(account);
      }
    }
    return filteredList;
  }

  /**
   * Swaps in a newly filtered list and redraws every row.
   */
  public void setAccounts(ArrayList<PaymentAccount> visibleAccounts) {
    this.visibleAccounts = filterAccounts(visibleAccounts);
    notifyDataSetChanged();
  }

  public boolean isSelectionMode() {
    return selectionMode;
  }

  /**
   * The position indexes the filtered list, not the list the caller gave.
   */
  public PaymentAccount getAccount(int position) {
    return visibleAccounts.get(position);
  }

  /**
   * Decides whether a row is greyed out. Without restrictions, any account except "IQ_BONUS" is
   * selectable, even one flagged selected. With restrictions, a bonus account needs allowIqBonus,
   * a selected account is rejected, and the type must exactly match an entry. Example:
   * allowedTypes {"CARD"} with allowIqBonus true still rejects "IQ_BONUS", because it is not in
   * the array.
   */
  public boolean isSelectable(PaymentAccount account) {
    if (account == null) return false;

    if (allowedTypes == null) {
      return !"IQ_BONUS".equals(account.getAccountType());
    }

    if (account.getAccountType().equals("IQ_BONUS") && !this.allowIqBonus) {
      return false;
    }

    if (account.isSelected()) {
      return false;
    }

    // Exact, case-sensitive string match; an empty array rejects every account.
    for (String type : allowedTypes) {
      if (account.getAccountType().equals(type)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Holders are reused for other rows, so each visibility, color and alpha set in one branch is
   * set again in the other, and no old state carries over.
   */
  @Override
  public void onBindViewHolder(AccountViewHolder holder, int position) {
    PaymentAccount account = this.visibleAccounts.get(position);
    holder.account = account;

    if (account != null) {
      // The name, description and logo are all looked up by account type.
      holder.nameText.setText(PaymentDisplayMaps.getInstance().getAccountName(account.getAccountType(), context));
      holder.nameText.setTextColor(primaryTextColor);

      String description = PaymentDisplayMaps.getInstance().getDescription(account.getAccountType(), context);
      // An empty description uses GONE, so the view takes no space.
      if (holder.descriptionText != null && description.length() > 0) {
        holder.descriptionText.setText(description);
        holder.descriptionText.setTextColor(secondaryTextColor);
        holder.descriptionText.setVisibility(View.VISIBLE);
      } else {
        holder.descriptionText.setText("");
        holder.descriptionText.setVisibility(View.GONE);
      }
    }

    if (selectedAccount != null && selectedAccount.equals(account)) {
      holder.defaultIndicator.setVisibility(View.VISIBLE);
    } else {
      // INVISIBLE keeps the indicator's space in the layout, where GONE would remove it.
      holder.defaultIndicator.setVisibility(View.INVISIBLE);
    }

    if (account.isEnabled()) {
      holder.noSignedText.setVisibility(View.GONE);
    } else {
      // Shown for accounts whose isEnabled() is false.
      holder.noSignedText.setVisibility(View.VISIBLE);
    }

    // Outside selection mode, a non-selectable row is greyed out and its indicator is hidden, even
    // when it is the selected account; a selectable one (perhaps a recycled grey row) is enabled.
    if (!selectionMode) {
      if (!isSelectable(account)) {
        holder.rootView.setEnabled(false);
        holder.defaultIndicator.setVisibility(View.INVISIBLE);
        holder.nameText.setTextColor(disabledTextColor);
        holder.rootView.setBackgroundColor(disabledBackgroundColor);
        holder.paymentIcon.setAlpha(0.5f);
      } else {
        holder.rootView.setEnabled(true);
        holder.paymentIcon.setAlpha(1f);
      }
    } else {
      // In selection mode every row is enabled, whatever isSelectable returns, and the default
      // indicator is removed with GONE.
      holder.rootView.setEnabled(true);
      holder.defaultIndicator.setVisibility(View.GONE);
      holder.nameText.setTextColor(enabledTextColor);
      holder.rootView.setBackgroundColor(enabledBackgroundColor);
      holder.paymentIcon.setAlpha(1f);
      holder.descriptionText.setTextColor(enabledTextColor);
    }
    // Hidden first, so a reused row drops an old price when this type has none.
    holder.priceText.setVisibility(View.GONE);
    if (this.prices != null) {
      Number typePrice = this.prices.get(account.getAccountType());
      if (typePrice != null) {
        // Two decimals in the app's locale: 4.5 becomes "4.50", or "4,50" where the comma is the
        // decimal separator, and the label then reads "<price label> : 4.50".
        String price = String.format(FormatUtils.getLocale(context), "%.2f", typePrice.doubleValue());
        String label = context.getString(R.string.price);
        String priceText = label + " : " + price;
        holder.priceText.setText(priceText);
        holder.priceText.setVisibility(View.VISIBLE);
      }
    }

    holder.paymentIcon.setImageResource(
        PaymentDisplayMaps.getInstance().getLogoResId(account.getAccountType()));

    // Runs after the background set above, so outside selection mode the row always ends with a
    // transparent background, even a greyed-out one.
    if (selectionMode) {
      holder.deleteButton.setVisibility(View.VISIBLE);
    } else {
      holder.rootView.setBackgroundColor(transparentColor);
      holder.deleteButton.setVisibility(View.GONE);
    }
  }

  /**
   * The second argument is the view type, which getItemViewType sets to a layout resource id, so
   * it is inflated directly; the row is then made full width with its height wrapping the content.
   */
  @Override
  public AccountViewHolder onCreateViewHolder(ViewGroup parent, int layout) {
    View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    view.setLayoutParams(new RecyclerView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return new AccountViewHolder(view);
  }

  @Override
  public int getItemCount() {
    // A null list gives zero rows.
    return this.visibleAccounts != null ? this.visibleAccounts.size() : 0;
  }

  @Override
  public int getItemViewType(int position) {
    // One view type for all rows; returning the layout id lets onCreateViewHolder inflate it.
    return R.layout.list_item_consumer_account;
  }

  /**
   * Stores the value only; the indicator moves when rows are bound again.
   */
  public void setSelectedAccount(PaymentAccount selectedAccount) {
    this.selectedAccount = selectedAccount;
  }

  public void setSelectionMode(boolean selectionMode) {
    this.selectionMode = selectionMode;
  }

  /**
   * Finds its child views once; account is reset on each bind, so the click handlers report the
   * row's current account.
   */
  public class AccountViewHolder extends RecyclerView.ViewHolder {

    final TextView nameText;
    final View defaultIndicator;
    final View rootView;
    PaymentAccount account;
    final Button deleteButton;
    final ImageView paymentIcon;
    final View noSignedText;
    final TextView priceText;
    final TextView descriptionText;

    public AccountViewHolder(View itemView) {
      super(itemView);

      rootView = itemView;
      this.nameText = itemView.findViewById(R.id.txtName);
      this.defaultIndicator = itemView.findViewById(R.id.defaultIndicator);
      this.noSignedText = itemView.findViewById(R.id.txtNoSigned);
      this.paymentIcon = itemView.findViewById(R.id.paymentMethodIcon);
      this.priceText = itemView.findViewById(R.id.priceText);
      this.descriptionText = itemView.findViewById(R.id.description);
      this.deleteButton = itemView.findViewById(R.id.deleteButton);

      // Both handlers pass the row's root view to the listener, the delete button's handler
      // included.
      itemView.setOnClickListener(this::onItemClicked);
      this.deleteButton.setOnClickListener(this::onDeleteClicked);
    }

    private void onItemClicked(View view) {
      if (listener != null) listener.onSelect(account, rootView);
    }

    private void onDeleteClicked(View view) {
      if (listener != null) {
        listener.onDelete(account, rootView);
      }
    }
  }

  /**
   * Callbacks for a row tap and a delete press, each given the bound account and the row's root
   * view.
   */
  public interface OnAccountActionListener {
    public void onSelect(PaymentAccount account, View view);

    void onDelete(PaymentAccount account, View view);
  }
}
