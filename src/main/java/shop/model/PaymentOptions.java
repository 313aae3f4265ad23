/*
 * Configures which payment types a payment screen offers, along with its titles. The allowed and
 * excluded type lists both pass through filterTypes on assignment, so they hold only CREDITCARD-
 * or FPS_-prefixed types or exact KNOWN_TYPES entries. containsType then checks the allowed list.
 * Primary and secondary titles and subtitles each fall back to the shared defaults unless an
 * override is set.
 */
package shop.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PaymentOptions implements Serializable {

    /**
     * Also read by Product.removePaymentKeys. Entries here are matched exactly, while the
     * CREDITCARD and FPS_ prefixes are accepted separately by both callers.
     */
    public static transient String[] KNOWN_TYPES = {
            "CREDITCARD",
            "IQ_BILLING",
            "IQ_BONUS",
            "OPERATOR",
            "CREDITCARD_ACQUIROPAY",
            "TESTPAY1",
            "TESTPAY3",
            "TESTPAY4",
            "MASTERPASS",
            "PH_MOBILEPAY",
            "CREDITCARD_EDENRED",
            "PIVO",
            "FPS_OPENBANK",
            "FPS_GAZPROM",
            "PLUSID"
    };

    private String tag = "";
    private String title;
    private String hint;
    private String[] allowedTypes = new String[0];
    private String[] excludedTypes = new String[0];

    private String defaultTitle = "";
    private String defaultSubtitle = "";

    private String primaryTitleOverride;
    private String primarySubtitleOverride;
    private String secondaryTitleOverride;
    private String secondarySubtitleOverride;


    /**
     * Keeps input order and duplicates; for example, {CREDITCARD_X, FOO, PLUSID} becomes
     * {CREDITCARD_X, PLUSID}. Matching is case-sensitive, and a null array or null element throws.
     */
    private String[] filterTypes(String[] types) {
        ArrayList<String> filteredTypes = new ArrayList<>();
        for (String type : types) {
            if (type.startsWith("CREDITCARD") || type.startsWith("FPS_")) {
                filteredTypes.add(type);
                continue;
            }
            for (String knownType : KNOWN_TYPES) {
                if (knownType.equals(type)) {
                    filteredTypes.add(type);
                    break;
                }
            }
        }
        return filteredTypes.toArray(new String[filteredTypes.size()]);
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    public String getDefaultSubtitle() {
        return defaultSubtitle;
    }

    public String getPrimaryTitle() {
        // Only null selects the default; an empty override string is returned as it is.
        return primaryTitleOverride == null ? defaultTitle : primaryTitleOverride;
    }

    public String getPrimarySubtitle() {
        return primarySubtitleOverride == null ? defaultSubtitle : primarySubtitleOverride;
    }

    public String getTitle() {
        return title;
    }

    public String getSecondaryTitle() {
        return secondaryTitleOverride == null ? defaultTitle : secondaryTitleOverride;
    }

    public String getSecondarySubtitle() {
        return secondarySubtitleOverride == null ? defaultSubtitle : secondarySubtitleOverride;
    }

    public String[] getAllowedTypes() {
        return allowedTypes;
    }

    public List<String> getAllowedTypesList() {
        // Arrays.asList gives a fixed-size view backed by the stored array, so add and remove
        // throw and element writes show through.
        return Arrays.asList(allowedTypes);
    }

    public String[] getExcludedTypes() {
        return excludedTypes;
    }

    public List<String> getExcludedTypesList() {
        return Arrays.asList(excludedTypes);
    }

    /**
     * Exact, case-sensitive match against the allowed list only; excluded types are not consulted.
     */
    public boolean containsType(String optionValue) {
        for (String allowedType : allowedTypes) {
            if (allowedType.equals(optionValue)) {
                return true;
            }
        }
        return false;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    public void setDefaultSubtitle(String defaultSubtitle) {
        this.defaultSubtitle = defaultSubtitle;
    }

    public void setPrimaryTitleOverride(String primaryTitleOverride) {
        this.primaryTitleOverride = primaryTitleOverride;
    }

    public void setPrimarySubtitleOverride(String primarySubtitleOverride) {
        this.primarySubtitleOverride = primarySubtitleOverride;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSecondaryTitleOverride(String secondaryTitleOverride) {
        this.secondaryTitleOverride = secondaryTitleOverride;
    }

    public void setSecondarySubtitleOverride(String secondarySubtitleOverride) {
        this.secondarySubtitleOverride = secondarySubtitleOverride;
    }

    public void setAllowedTypes(String[] allowedTypes) {
        this.allowedTypes = filterTypes(allowedTypes);
    }

    public void setExcludedTypes(String[] excludedTypes) { this.excludedTypes = filterTypes(excludedTypes); }

}
