package app.helper;

import android.content.Context;

import org.json.JSONObject;

import shop.model.BoughtProduct;

import util.CategoryRepository;

/**
 * The texts of a bought product's history rows: amount paid, valid from, valid to and the
 * validity period.
 */
public class HistoryModel {
    private final String amount;
    private final String validFrom;
    private final String validTo;
    private final String validity;

    private HistoryModel(String amount, String validFrom, String validTo, String validity) {
        this.amount = amount;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.validity = validity;
    }

    /**
     * The amount and currency come from json (the product's own JSON when null), the times from
     * the product's start and time to live. Missing values give "". Null without a product.
     */
    public static HistoryModel create(Context context, JSONObject json, BoughtProduct product) {
        if (product == null) return null;
        if (json == null) json = product.getJson();
        String amount = "";
        if (json != null && json.has("amount")) {
            amount = FormatUtils.formatPrice(json.optString("amount"), CategoryRepository.getCurrency(json));
        }
        String validFrom = product.getStartTime() > 0 ? FormatUtils.formatDate(context, product.getStartTime()) : "";
        String validTo = "";
        String validity = "";
        if (product.getTtlSeconds() > 0) {
            validTo = FormatUtils.formatDate(context, product.getEndTime());
            validity = FormatUtils.formatTimeDiff(context, "", product.getEndTime() - product.getStartTime());
        }
        return new HistoryModel(amount, validFrom, validTo, validity);
    }

    public String getAmount() {
        return amount;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public String getValidity() {
        return validity;
    }
}
