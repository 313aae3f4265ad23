package validation;

/**
 * The field must hold at least the given number of characters, blanks at the ends left out.
 */
public class LengthInputValidator extends ValidatorChain.Rule {
    private final int minLength;

    public LengthInputValidator(String message, int minLength) {
        super(message);
        this.minLength = minLength;
    }

    @Override
    public boolean isValid(String text) {
        return text.trim().length() >= minLength;
    }
}
