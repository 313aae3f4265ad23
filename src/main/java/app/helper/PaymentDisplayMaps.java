/*
 * Maps payment instrument codes and purchase-block error codes to drawable and string resources.
 * The four tables are filled once, when the eagerly created singleton is built. Lookups try an
 * exact code first and then fall back by prefix: codes starting with "CREDITCARD" use the generic
 * card entry, and codes starting with "FPS_" use the FPS entry. Unknown codes get a fixed default.
 * setFormattedText is a separate static helper that renders HTML into a TextView.
 */
package app.helper;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.HashMap;

import androidx.core.text.HtmlCompat;
import net.payiq.korsisaari.R;

public class PaymentDisplayMaps {

    /**
     * Created at class load, so getInstance needs no locking.
     */
    private final static PaymentDisplayMaps instance = new PaymentDisplayMaps();

    @NonNull
    private final HashMap<String,Integer> logoResIds = new HashMap<>();

    @NonNull
    private final HashMap<String, Integer> nameResIds = new HashMap<>();

    @NonNull
    private final HashMap<String, Integer> descriptionResIds = new HashMap<>();


    /**
     * Maps server error codes to messages. Several codes share one string; for example, both email
     * verification codes show the pending message, and "meta_product" shows the not-buyable text.
     */
    @NonNull
    private final HashMap<String, Integer> errorResIds = new HashMap<>();

    private PaymentDisplayMaps()
    {
        logoResIds.put("CREDITCARD", R.drawable.payment_logo_creditcard);
        logoResIds.put("CREDITCARD_ACQUIROPAY", R.drawable.payment_logo_creditcard);
        logoResIds.put("IQ_BILLING", R.drawable.payment_logo_iq_billing);
        logoResIds.put("OPERATOR", R.drawable.payment_logo_sonera);
        logoResIds.put("IQ_BONUS", R.drawable.payment_logo_payiq);
        logoResIds.put("MASTERPASS", R.drawable.payment_logo_masterpass);
        logoResIds.put("PH_MOBILEPAY", R.drawable.payment_logo_danske_mobilepay);
        logoResIds.put("PIVO", R.drawable.payment_logo_pivo);
        logoResIds.put("CREDITCARD_EDENRED", R.drawable.payment_logo_edenred);
        logoResIds.put("FPS", R.drawable.payment_logo_sbp);
        logoResIds.put("PLUSID", R.drawable.payment_logo_plusid);

        nameResIds.put("CREDITCARD", R.string.account_name_creditcard);
        nameResIds.put("CREDITCARD_ACQUIROPAY", R.string.account_name_acquiropay);
        nameResIds.put("PH_MOBILEPAY", R.string.account_name_danske_bank_mobilepay);
        nameResIds.put("IQ_BILLING", R.string.account_name_iqbilling);
        nameResIds.put("OPERATOR", R.string.account_name_operator);
        nameResIds.put("IQ_BONUS", R.string.account_name_iqbonus);
        nameResIds.put("MASTERPASS", R.string.account_name_masterpass);
        nameResIds.put("PIVO", R.string.account_name_pivo);
        nameResIds.put("CREDITCARD_EDENRED", R.string.account_name_edenred);
        nameResIds.put("FPS", R.string.account_name_fps);
        nameResIds.put("PLUSID", R.string.account_name_plusid);

        descriptionResIds.put("PIVO", R.string.pay_type_choose_pivo);
        descriptionResIds.put("CREDITCARD", R.string.pay_type_choose_creditcard_desc);
        descriptionResIds.put("CREDITCARD_ACQUIROPAY", R.string.pay_type_choose_acquiropay_desc);
        descriptionResIds.put("OPERATOR", R.string.pay_type_choose_mobileoperator_desc);
        descriptionResIds.put("MASTERPASS", R.string.pay_type_choose_masterpass_desc);
        descriptionResIds.put("PH_MOBILEPAY", R.string.pay_type_choose_danske_bank_mobilepay_desc);
        descriptionResIds.put("CREDITCARD_EDENRED", R.string.pay_type_choose_edenred_desc);
        descriptionResIds.put("FPS", R.string.pay_type_choose_fps_desc);
        descriptionResIds.put("PLUSID", R.string.pay_type_choose_plusid_desc);

        errorResIds.put("require_real_user", R.string.require_real_user);
        errorResIds.put("require_virtual_user", R.string.not_buyable_now);
        errorResIds.put("require_travelcard", R.string.product_requires_travelcard);
        errorResIds.put("emailverify_pending", R.string.common_emailverify_pending);
        errorResIds.put("emailverify_expired", R.string.common_emailverify_pending);
        errorResIds.put("require_address", R.string.require_address);
        errorResIds.put("address_recheck", R.string.require_address);
        errorResIds.put("require_app_update", R.string.require_app_update);
        errorResIds.put("not_buyable_now", R.string.not_buyable_now);
        errorResIds.put("too_many_active", R.string.too_many_active);
        errorResIds.put("meta_product", R.string.not_buyable_now);
    }

    public static PaymentDisplayMaps getInstance()
    {
        return instance;
    }


    /**
     * Flags 0 selects legacy HTML parsing, and the SPANNABLE buffer type stores the text as a
     * Spannable.
     */
    public static void setFormattedText(String value, TextView txt) {
        txt.setText(HtmlCompat.fromHtml(value, 0), TextView.BufferType.SPANNABLE);
    }
    /**
     * Any code missing from the table shows the generic not-buyable message, so an unknown code
     * still yields readable text.
     */
    public String getErrorMessage(@NonNull String errorCode, @NonNull Context context)
    {
        int resId;
        if (errorResIds.containsKey(errorCode))
        {
            resId = errorResIds.get(errorCode);
        } else {
            resId = R.string.not_buyable_now;
        }
        return context.getResources().getString(resId);
    }

    /**
     * Tries an exact match first. For example, "CREDITCARD_VISA" has no entry of its own and gets
     * the generic card description, while a code starting with "FPS_" gets the FPS one. Other
     * unknown instruments yield an empty string.
     */
    @NonNull
    public String getDescription(@NonNull String instrument, @NonNull Context context)
    {
        int resId;
        if (descriptionResIds.containsKey(instrument)) {
            resId = descriptionResIds.get(instrument);
        } else if(instrument.startsWith("CREDITCARD")) {
            resId = descriptionResIds.get("CREDITCARD");
        } else if(instrument.startsWith("FPS_")) {
            resId = descriptionResIds.get("FPS");
        }else{
            return "";
        }
        return context.getString(resId);
    }

    /**
     * Uses the same fallback order as getDescription, but unknown instruments get the
     * payment_logo_payiq drawable.
     */
    public int getLogoResId(@NonNull String instrument)
    {
        int resId;
        if (logoResIds.containsKey(instrument)) {
            resId = logoResIds.get(instrument);
        } else if(instrument.startsWith("CREDITCARD")) {
            resId = logoResIds.get("CREDITCARD");
        } else if(instrument.startsWith("FPS_")) {
            resId = logoResIds.get("FPS");
        } else {
            return R.drawable.payment_logo_payiq;
        }
        return resId;
    }

    /**
     * Unknown card codes are named from their suffix: "CREDITCARD_VISA" becomes "visa", then
     * "Visa", giving the card name followed by " (Visa)". Any other unknown code is returned as
     * given.
     */
    @NonNull
    public String getAccountName(@NonNull String instrument, @NonNull Context context)
    {
        if (nameResIds.containsKey(instrument)) {
            return context.getString(nameResIds.get(instrument));
        }
        if(instrument.startsWith("CREDITCARD"))
        {
            String cardType = instrument.replace("CREDITCARD_","").toLowerCase();
            cardType = cardType.substring(0, 1).toUpperCase() + cardType.substring(1);
            return context.getString(nameResIds.get("CREDITCARD")) + " ("+cardType+")";
        }
        if(instrument.startsWith("FPS_")) {
            return context.getString(nameResIds.get("FPS"));
        }
        return instrument;
    }
}
