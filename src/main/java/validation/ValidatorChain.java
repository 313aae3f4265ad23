package validation;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

/**
 * Checks a field's text against its rules in the order they were added. The first rule the text
 * breaks shows its message on the field; when all hold, the field's error is cleared.
 */
public class ValidatorChain {

    /**
     * One check of a field's text, with the message shown when the text breaks it.
     */
    public abstract static class Rule {
        private final String message;

        protected Rule(String message) {
            this.message = message;
        }

        public abstract boolean isValid(String text);
    }

    private final ArrayList<Rule> rules = new ArrayList<>();

    public void add(Rule rule) {
        rules.add(rule);
    }

    public boolean validate(TextInputLayout field) {
        String text = field.getEditText() != null ? field.getEditText().getText().toString() : "";
        for (Rule rule : rules) {
            if (!rule.isValid(text)) {
                field.setError(rule.message);
                return false;
            }
        }
        field.setError(null);
        return true;
    }
}
