package validation;

import android.util.Patterns;

/**
 * A typed address must look like an e-mail address. An empty field is left to EmptyFieldRule.
 */
public class EmailValidator extends ValidatorChain.Rule {

    public EmailValidator(String message) {
        super(message);
    }

    @Override
    public boolean isValid(String text) {
        return text.trim().isEmpty() || Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }
}
