package validation;

import android.telephony.PhoneNumberUtils;

/**
 * A typed number must be a phone number (digits, an optional leading +, separators). An empty
 * field is left to EmptyFieldRule.
 */
public class InvalidPhoneRule extends ValidatorChain.Rule {

    public InvalidPhoneRule(String message) {
        super(message);
    }

    @Override
    public boolean isValid(String text) {
        return text.isEmpty() || PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(text));
    }
}
