package validation;

import android.widget.EditText;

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

        /**
         * The same for a plain text field: the message goes on the field itself.
         */
        public boolean validate(EditText field) {
            boolean valid = isValid(field.getText().toString());
            field.setError(valid ? null : message);
            return valid;
        }

        /**
         * Shows this rule's message on the field when its text breaks the rule, else clears it.
         */
        public boolean validate(TextInputLayout field) {
            String text = field.getEditText() != null ? field.getEditText().getText().toString() : "";
            boolean valid = isValid(text);
            field.setError(valid ? null : message);
            return valid;
        }
    }

    private final ArrayList<Rule> rules = new ArrayList<>();

    public void add(Rule rule) {
        rules.add(rule);
    }

    public boolean validate(TextInputLayout field) {
        for (Rule rule : rules) {
            if (!rule.validate(field)) {
                return false;
            }
        }
        return true;
    }
}
