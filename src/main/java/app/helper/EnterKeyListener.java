/*
 * Calls onEnterPressed when Enter is pressed down on a view and consumes that key-down event; all
 * other keys and actions pass through unhandled.
 */
package app.helper;

import android.view.KeyEvent;
import android.view.View;

public abstract class EnterKeyListener implements View.OnKeyListener {

    public abstract void onEnterPressed(View v);

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            onEnterPressed(v);
            return true;
        }
        return false;
    }

}
