package validation;

import android.content.res.Resources;

import net.payiq.korsisaari.R;

/**
 * Checks a password field: it must not be empty and must hold at least MIN_PASSWORD_LENGTH characters.
 */
public class FieldValidator extends ValidatorChain {
    public static final int MIN_PASSWORD_LENGTH = 6;

    public FieldValidator(Resources resources) {
        add(new EmptyFieldRule(resources.getString(R.string.text_validator_field_empty)));
        add(new LengthInputValidator(resources.getString(R.string.text_validator_password_short, MIN_PASSWORD_LENGTH),
                MIN_PASSWORD_LENGTH));
    }
}
