/*
 * Models one purchased item from an order: price and VAT figures, barcode settings, notes, and a
 * validity window built from a start time plus a time to live. parseBarcode fills the barcode
 * fields from JSON, and getPayload turns them into barcode text. getEndTime, remainingMillisAt and
 * isValidAt decide whether the item is still usable, and activeProducts applies that test across a
 * Catalog. The owning Order, when set, supplies the prefix and code in the payload and the list
 * index used by getUniqueId. The raw JSON text is kept and parsed lazily into a transient cache.
 */
package shop.model;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import util.Clock;

/**
 * A product bought as part of an order.
 */
public class BoughtProduct implements Purchasable {
    /**
     * Shared formatter for payload timestamps, written as 14 digits from year to second with no
     * separators; getPayload sets it to UTC before each use.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

    private boolean active;
    private double amount;
    private double amountNoVat;
    private double vatAmount;
    private double vatPercent;
    private String category;
    private String groupCode;
    private String productId;
    private String code;
    private String name;
    private int units;
    private String reference;
    /**
     * Start timestamp of this bought product.
     */
    private long startTime;
    /**
     * Time to live in seconds.
     */
    private double ttlSeconds = -1;
    /**
     * Millisecond copies of the three second-based fields below. Their setters keep the pairs in
     * step, and the plus...Millis methods add them to a caller's timestamp.
     */
    private long durationMillis;
    private long validityMillis;
    private long expiryMillis;
    private double durationSeconds;
    private double validitySeconds;
    private double expirySeconds;
    /**
     * Numeric barcode kind set by parseBarcode: 1 QR, 2 Aztec, 3 Code39, 4 Code128, 10 hidden; it
     * stays 0 until a recognised type is parsed.
     */
    private int barcodeType = 0;
    private String barcodeTypeName = "";
    private boolean enabled;
    private String note1 = "";
    private String note2 = "";
    private String note3 = "";
    private String serialNumber;
    private int quantity;
    private String nfc = "";
    private String jsonText;
    private String uniqueId;
    private transient JSONObject json; //cache of parsed jsonText
    /**
     * Explicit barcode text; when it is non-null, getPayload returns it unchanged and builds
     * nothing.
     */
    private String payload = null;
    private Order order;

    /**
     * Builds a new list of the catalog's products that are enabled and not yet ended, reading the
     * clock's current time once per product. A null catalog, or one whose orders were never set,
     * gives an empty list.
     */
    public static ArrayList<BoughtProduct> activeProducts(Catalog catalog) {
        ArrayList<BoughtProduct> products = productsOf(catalog);
        ArrayList<BoughtProduct> res = new ArrayList<>();

        if (products != null && products.size() > 0) {
            BoughtProduct p;

            for (int i = 0; i < products.size(); i++) {
                p = products.get(i);
                if (p.isValidAt(Clock.getInstance().now())) {
                    res.add(p);
                }
            }
        }
        return res;
    }

    /**
     * Returns the catalog's own product list rather than a copy, so edits to it reach the catalog;
     * a null catalog gives a fresh empty list.
     */
    public static ArrayList<BoughtProduct> productsOf(Catalog catalog) {
        if (catalog != null) {
            return catalog.getProducts();
        } else {
            return new ArrayList<>();
        }
    }

    public BoughtProduct() {
    }

    /**
     * False only when expirySeconds is NaN; the field starts at 0.0, so a product reports an
     * expiry until NaN is set.
     */
    public boolean hasExpiry() {
        return !(Double.isNaN(expirySeconds));
    }

    /**
     * Without a 'barcode' object nothing changes. A missing type reads as an empty string, and an
     * unknown type keeps the previous barcodeType. nfc is overwritten on every call, with an empty
     * string if absent, while the payload is replaced only by a non-empty value.
     */
    public void parseBarcode(JSONObject input) {
        JSONObject barCode = input.optJSONObject("barcode");
        if (barCode != null) {
            this.barcodeTypeName = barCode.optString("type");

            if (barcodeTypeName.equals("QR")) {
                this.barcodeType = 1;
            } else if (barcodeTypeName.equals("Aztec")) {
                this.barcodeType = 2;
            } else if (barcodeTypeName.equals("Code39")) {
                this.barcodeType = 3;
            } else if (barcodeTypeName.equals("Code128")) {
                this.barcodeType = 4;
            } else if (barcodeTypeName.equals("hidden")) {
                this.barcodeType = 10;
            }
            this.nfc = barCode.optString("nfc");
            String payload = barCode.optString("payload");
            if (payload != null && payload.length() > 0) {
                this.payload = payload;
            }
        }
    }

    /**
     * Reverses parseBarcode's mapping for types 1 to 4 only; 10, 0 and any other value give
     * 'undefined'. It uses the argument, not the field.
     */
    public String barcodeTypeName(int barcodeType) {
        if (barcodeType == 1) {
            return "QR";
        } else if (barcodeType == 2) {
            return "Aztec";
        } else if (barcodeType == 3) {
            return "Code39";
        } else if (barcodeType == 4) {
            return "Code128";
        } else {
            return "undefined";
        }
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setVatPercent(double vatPercent) {
        this.vatPercent = vatPercent;
    }

    public void setVatAmount(double vatAmount) {
        this.vatAmount = vatAmount;
    }

    public void setAmountNoVat(double amountNoVat) {
        this.amountNoVat = amountNoVat;
    }

    public void setUnits(int units) {
        this.units = units;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Set the product duration in seconds.
     */
    public void setDurationSeconds(double durationSeconds) {
        this.durationSeconds = durationSeconds;
        // The cast truncates toward zero: 2.5 s gives 2500 ms and 0.0009 s gives 0.
        this.durationMillis = (long) (durationSeconds * 1000);
    }

    public void setJsonText(String jsonText) {
        this.jsonText = jsonText;
    }

    public void setNote1(String note1) {
        this.note1 = note1;
    }

    public void setNote2(String note2) {
        this.note2 = note2;
    }

    public void setNote3(String note3) {
        this.note3 = note3;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Set the validity in seconds.
     */
    public void setValiditySeconds(double validitySeconds) {
        this.validitySeconds = validitySeconds;
        // Same truncating conversion as setDurationSeconds.
        this.validityMillis = (long) (validitySeconds * 1000);
    }

    /**
     * Set the expiry in seconds.
     */
    public void setExpirySeconds(double expirySeconds) {
        this.expirySeconds = expirySeconds;
        // Same truncating conversion; a NaN expiry turns expiryMillis into 0.
        this.expiryMillis = (long) (expirySeconds * 1000);
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getBarcodeType() {
        return barcodeType;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public String getBarcodeTypeName() {
        return barcodeTypeName;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getCategory() {
        return category;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getProductId() {
        return productId;
    }

    public void setTtlSeconds(double ttlSeconds) {
        this.ttlSeconds = ttlSeconds;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getNfc() {
        return nfc;
    }

    public double getDurationSeconds() {
        return durationSeconds;
    }

    /**
     * Adds the duration to a caller's millisecond timestamp; for example, 10000 plus a 2.5 s
     * duration gives 12500.
     */
    public long plusDurationMillis(long value) {
        return value + durationMillis;
    }

    /**
     * Lazy initialized parsed json object from jsonText.
     */
    public JSONObject getJson() {
        // The transient cache is null after deserialization, so the text is parsed again on first
        // use. A parse failure is logged and leaves the cache null, so each later call retries and
        // returns null.
        if (json != null) {
            return json;
        }
        if (jsonText != null) {
            try {
                json = new JSONObject(jsonText);
            } catch (JSONException jex) {
                Log.e("BoughtProduct", "could not make product json object");
            }
        }
        return json;
    }

    /**
     * An explicit payload always wins. Types 3 and 4 return a code. Every other type joins prefix,
     * order code (without an order, no prefix and the product code), name, UTC start, UTC end and
     * serial with ':'.
     */
    public String getPayload() {
        if (this.payload != null) {
            return payload;
        }

        int barcodeType = getBarcodeType();
        // Code39 and Code128 barcodes carry the order code, or the product code without an order
        if (barcodeType == 3 || barcodeType == 4) {
            if (this.order != null) {
                return order.getCode();
            } else {
                return getCode();
            }
        }

        // The zone is set on the shared formatter on every call so both timestamps below come out
        // in UTC.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date start = new Date(getStartTime());
        Date end = new Date(getEndTime());

        // Example: prefix 'P', order code 'C1', name 'Day' and serial '7' give
        // 'P:C1:Day:<start>:<end>:7:iqt'. Without an order the text begins with ':' and uses the
        // product code.
        return (order != null ? order.getPrefix() : "") + ":" + (order != null ? order.getCode() : getCode()) + ":" + getName() + ":" + DATE_FORMAT.format(start) + ":" + DATE_FORMAT.format(end) + ":" + getSerialNumber() + ":iqt";
    }

    public String getNote1() {
        return note1;
    }

    public String getNote2() {
        return note2;
    }

    public String getNote3() {
        return note3;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public double getTtlSeconds() {
        return ttlSeconds;
    }

    public long getStartTime() {
        return startTime;
    }
    /**
     * Remaining time relative to the passed in 'timestamp' argument.
     *
     * @param timeStamp Relative to timestamp.
     * @return Remaining millis, which can be negative, or the timestamp itself when it is not positive.
     */
    public long remainingMillisAt(long timeStamp) {
        // Example: start 1000 with a 5 s TTL ends at 6000, so timestamp 4000 leaves 2000 and 7000
        // gives -1000.
        return timeStamp > 0 ? getEndTime() - timeStamp : timeStamp;
    }

    public boolean isValidAt(long time) {
        // Needs the enabled flag, which is separate from the active flag, and a strictly positive
        // remainder. A product whose end equals time is therefore not valid, and a non-positive
        // time never passes.
        return enabled && remainingMillisAt(time) > 0;
    }

    public boolean isActive() {
        return active;
    }

    public long getEndTime() {
        // The TTL is converted with truncation, so 1.5 s adds 1500 ms. The default TTL of -1 puts
        // the end one second before the start.
        return getStartTime() + (long) (getTtlSeconds() * 1000);
    }

    public long plusValidityMillis(long value) {
        return value + validityMillis;
    }

    public long plusExpiryMillis(long value) {
        return value + expiryMillis;
    }

    public int getQuantity() {
        return this.quantity;
    }

    public Order getOrder() {
        return order;
    }

    /**
     * A stored non-empty id wins. Otherwise the id is built from the order code and this object's
     * position in the order's list; with no equals override here, indexOf matches this exact
     * instance. For example, code 'A12' at index 2 gives 'A12_2', which is cached. With no order,
     * or when the product is not in the order's list, it returns an empty string and caches
     * nothing.
     */
    public String getUniqueId() {
        if (uniqueId != null && uniqueId.length() > 0) {
            return uniqueId;
        }
        if (order != null) {
            ArrayList<BoughtProduct> products = order.getProducts();
            if (products != null && products.size() > 0) {
                int index = products.indexOf(this);
                if (index >= 0) {
                    uniqueId = order.getCode() + "_" + index;
                    return uniqueId;
                }
            }
        }
        return "";
    }
}
