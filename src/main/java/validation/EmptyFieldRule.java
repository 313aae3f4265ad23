package validation;

/**
 * The field must hold more than blanks.
 */
public class EmptyFieldRule extends ValidatorChain.Rule {

    public EmptyFieldRule(String message) {
        super(message);
    }

    @Override
    public boolean isValid(String text) {
        return !text.trim().isEmpty();
    }
}
