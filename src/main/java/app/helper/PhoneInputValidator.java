/*
 * Normalises a phone number typed into a TextInputLayout, writes it back into the field and
 * validates it. Each instance builds a validation chain and reads the country code and dialling
 * prefix from the session and assets at construction, so AppSession must already hold a context.
 * normalizePhone rewrites only Finnish and Russian national formats; other numbers just lose their
 * separators.
 */
package app.helper;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.google.android.material.textfield.TextInputLayout;

import validation.EmptyFieldRule;
import validation.InvalidPhoneRule;
import validation.ValidatorChain;

import session.AppSession;

import net.payiq.korsisaari.R;

public class PhoneInputValidator {

    private final ValidatorChain validator;
    private String phonePrefix="+358";
    private String countryCode="fi";


    {
        // Runs as part of every constructor; the invalid-phone rule is added before the
        // empty-field rule.
        AppSession session = AppSession.getInstance();
        Context context = session.getContext();
        InvalidPhoneRule invalidPhoneRule = new InvalidPhoneRule( context.getResources().getString(R.string.text_validator_invalid_phone));
        EmptyFieldRule emptyFieldRule = new EmptyFieldRule(context.getResources().getString(R.string.text_validator_field_empty));
        this.validator = new ValidatorChain();
        this.validator.add(invalidPhoneRule);
        this.validator.add(emptyFieldRule);

        updatePhonePrefix();
    }

    private boolean runValidation(TextInputLayout source) {
        return this.validator.validate(source);
    }

    private void applyNormalization(TextInputLayout source) {
        if (source.getEditText() != null) {
            source.getEditText().setText(normalizePhone(source.getEditText().getText().toString()));
        }
    }


    private void updatePhonePrefix() {
        countryCode = AppSession.getInstance().getCountryCode();
        String prefix = AssetsPropertyReader.getInstance().getPhonePrefix();
        // Keeps the default +358 unless the assets supply a non-empty prefix.
        if(prefix!=null && !prefix.isEmpty())
            phonePrefix = prefix;
    }

    public String normalizePhone(String input) {

        // stripSeparators drops separators such as spaces, dashes and brackets, so the length
        // checks below count only dialable characters.
        StringBuffer phoneNumber = new StringBuffer(PhoneNumberUtils.stripSeparators(input));

        if(countryCode.equals("fi")) {

            if (phoneNumber.length() > 0 && phoneNumber.charAt(0) != '+' && phoneNumber.length() == 10) {
                // Example: 0401234567 has ten characters and a leading 0, so the 0 is replaced and
                // it becomes +358401234567.
                if (!phoneNumber.substring(0, phonePrefix.length()).equals(phonePrefix) && phoneNumber.charAt(0) == '0') {
                    phoneNumber.replace(0, 1, phonePrefix);
                }
            }

        }else if(countryCode.equals("ru")) {

            // An 11-digit number starting with 8 loses the 8 and gets the prefix, so the result is
            // the prefix plus the remaining ten digits.
            if (phoneNumber.length() == 11 && phoneNumber.charAt(0) == '8') {
                phoneNumber.deleteCharAt(0);
                phoneNumber = phoneNumber.insert(0, phonePrefix);
            }

        }

        return phoneNumber.toString();
    }

    public String getPhonePrefix() {
        return phonePrefix;
    }

    public boolean validate(TextInputLayout source) {
        // Normalising first means the user sees the rewritten number and the rules check that text
        // rather than the raw input.
        applyNormalization(source);

        return this.runValidation(source);
    }
}
