/*
 * Holds one timestamped amount with its currency, plus an optional description and reference id
 * that start null. It is Serializable and offers setters only, so values are written here and read
 * elsewhere through serialization or not at all.
 */
package shop.model;

import java.io.Serializable;

public class Transaction implements Serializable {

    private long timestamp;
    private double amount;
    private String currency;
    private String description=null;
    /**
     * Referenced id.
     */
    private String referenceId=null;

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
