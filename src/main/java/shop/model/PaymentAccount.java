/*
 * Describes one payment account identified by its type and number, with an optional balance limit,
 * enabled, selected and sort-order flags, and a display label. Equality uses type and number
 * alone, and addAccountParams writes those two into request parameters. hasEnough checks an amount
 * against the balance when limiting is on. setBalance takes effect only once limiting is enabled,
 * so setBalanceLimited must be called first.
 */
package shop.model;

import java.io.Serializable;

import base.BaseModel;
import base.Params;

public class PaymentAccount extends BaseModel implements Serializable {
    /**
     * Payment account type.
     */
    private String accountType;
    /**
     * Account number.
     */
    private String accountNumber;
    private double balance = 0.0;
    private double maxAmount;
    /**
     * If true balance checking is enabled.
     */
    private boolean balanceLimited;
    /**
     * Accounts can be disabled.
     */
    private boolean enabled = true;

    private int sortOrder;

    private String label="";
    private boolean selected=false;

    public PaymentAccount() {
    }

    public PaymentAccount(String accountType, String accountNumber) {
        this.accountType = accountType;
        this.accountNumber = accountNumber;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object obj) {
        // An account with a null type or number equals only itself. Otherwise any PaymentAccount
        // with the same type and number matches, whatever its balance, label or flags.
        if (this == obj) {
            return true;
        }
        String type = getAccountType();
        String number = getAccountNumber();
        if (type != null && number != null) {
            if (!(obj instanceof PaymentAccount)) {
                return false;
            }
            PaymentAccount a = (PaymentAccount) obj;
            if (type.equals(a.getAccountType()) && number.equals(a.getAccountNumber())) {
                return true;
            }
        }
        return false;
    }

    public void addAccountParams(Params<?> params) {
        putParam(params, "account_type", getAccountType());
        putParam(params, "account_number", getAccountNumber());
    }

    /**
     * Zero always passes, as does any amount while limiting is off. Otherwise the balance must be
     * at least the value: a balance of 5 covers 5 but not 7.
     */
    public boolean hasEnough(double value) {
        if (value != 0.0 && isBalanceLimited()) {
            if (balance < value) {
                return false;
            }
        }
        return true;
    }


    public String getLabel() { return label; }

    public int getSortOrder() {
        return sortOrder;
    }

    public double getBalance() {
        return balance;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAccountType() {
        return accountType;
    }

    public boolean isBalanceLimited() {
        return balanceLimited;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setLabel(String label) { this.label = label; }

    public void setBalanceLimited(boolean balanceLimited) {
        this.balanceLimited = balanceLimited;
    }

    @Override
    public String toString() {
        // Falls back to the account type, which may be null, when the label is null or empty.
        if(label!=null && !"".equals(label)){
            return label;
        }
        return accountType;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setBalance(double balance) {
        // Ignored while limiting is off, so the balance keeps its last accepted value, 0.0 by
        // default.
        if (isBalanceLimited()) {
            this.balance = balance;
        }
    }

    public void setMaxAmount(double maxAmount) {
        this.maxAmount = maxAmount;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

}
