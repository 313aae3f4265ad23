package net.valdeza.turunjoukkoliikenne.activities.ui.changepin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.helper.LanguageHelper;
import app.helper.StatusBarColorHelper;

import net.payiq.korsisaari.R;

import session.AppSession;

/**
 * Changes the app's PIN (the account tab's "Change PIN" row): the current PIN must be right, the
 * new one has four digits. Done, it says so and closes with RESULT_OK.
 */
public class ChangePinActivity extends AppCompatActivity {

    private static final int PIN_LENGTH = 4;

    private EditText oldPin;
    private EditText newPin;
    private TextView message;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);
        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);

        oldPin = findViewById(R.id.change_pin_old);
        newPin = findViewById(R.id.change_pin_new);
        message = findViewById(R.id.change_pin_message);
        findViewById(R.id.change_pin_ok).setOnClickListener(v -> changePin());
        findViewById(R.id.change_pin_cancel).setOnClickListener(v -> finish());
    }

    /**
     * A wrong current PIN counts as a failed PIN (UserData.checkPin) and changes nothing.
     */
    private void changePin() {
        String pin = newPin.getText().toString();
        if (pin.length() != PIN_LENGTH || !pin.matches("[0-9]+")) {
            message.setText(R.string.change_pin_new_invalid);
            return;
        }
        if (AppSession.getInstance().getUserData().checkPin(oldPin.getText().toString()) != 0) {
            oldPin.setText("");
            message.setText(R.string.change_pin_wrong);
            return;
        }
        AppSession.getInstance().setPin(pin);
        Toast.makeText(this, R.string.change_pin_done, Toast.LENGTH_SHORT).show();
        setResult(Activity.RESULT_OK);
        finish();
    }
}
