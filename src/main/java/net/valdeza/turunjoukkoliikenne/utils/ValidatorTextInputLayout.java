/*
 * A TextInputLayout that keeps its EditText background's color filter across drawable-state
 * changes and setError. Each override reads the current filter before calling super, which may
 * re-tint the background, and then puts the saved filter back.
 */
package net.valdeza.turunjoukkoliikenne.utils;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.textfield.TextInputLayout;

public class ValidatorTextInputLayout extends TextInputLayout {
    public ValidatorTextInputLayout(Context context) {
        super(context);
    }

    public ValidatorTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValidatorTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing when there is no EditText or it has no background.
     */
    private void applyColorFilter(ColorFilter colorFilter) {
        if(getEditText() != null && getEditText().getBackground() != null) {
            getEditText().getBackground().setColorFilter(colorFilter);
        }
    }

    /**
     * Returns null when there is nothing to read; passing that null to applyColorFilter then
     * clears any filter super set.
     */
    private ColorFilter getBackgroundDefaultColorFilter() {
        return getEditText() != null && getEditText().getBackground() != null ?
                DrawableCompat.getColorFilter(getEditText().getBackground()) :
                null;
    }

    @Override
    protected void drawableStateChanged() {
        // The filter must be read before super runs, because super is what may replace it.
        ColorFilter colorFilter = getBackgroundDefaultColorFilter();
        super.drawableStateChanged();
        applyColorFilter(colorFilter);
    }

    @Override
    public void setError(CharSequence error) {
        ColorFilter colorFilter = getBackgroundDefaultColorFilter();
        super.setError(error);
        applyColorFilter(colorFilter);
    }
}
