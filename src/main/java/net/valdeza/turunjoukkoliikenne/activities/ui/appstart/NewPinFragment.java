/*
 * Collects a four-digit PIN in four single-character boxes, stores it in AppSession, and on OK
 * marks the session logged in and sets navigation code 16. Each box has a PinTextWatcher that
 * keeps one character, moves focus forward or back, and rebuilds the PIN once all boxes are
 * filled; a PinKeyListener moves focus back when delete is pressed in an empty box.
 * onActivate(true) may show a description dialog, then wires the OK button and the fingerprint
 * switch, which writes the fingerprint mode to AppSession. onActivate(false) hides the keyboard
 * and removes those listeners. The view model is shared with the activity and obtained in
 * onAttach.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.dialog.MessageDialog;
import app.helper.BiometricHelper;
import app.helper.DrawableTouchListener;
import app.helper.KeyboardHelper;
import session.AppSession;
import base.BaseFragment;
import net.valdeza.turunjoukkoliikenne.activities.ui.help.HelpActivity;
import net.payiq.korsisaari.R;
import user.data.AppConfig;

public class NewPinFragment extends BaseFragment {
    /**
     * Initialised with the activity each time setupFingerprintSwitch runs.
     */
    private final BiometricHelper biometricHelper = new BiometricHelper();

    private SwitchCompat fingerprintSwitch;
    private TextView helpText = null;
    EditText pinDigit1;
    EditText pinDigit2;
    private ImageView visibilityToggle;
    EditText pinDigit3;
    EditText pinDigit4;
    private Button okButton;
    /**
     * Gates onOkClicked; it is set true only when a full PIN has just been stored in AppSession.
     */
    private boolean pinValid = false;
    /**
     * Filled in onAttach; when it stays empty no dialog is shown.
     */
    private String pinDescription = "";
    private boolean viewCreated = false;
    private AppStartViewModel viewModel;
    /**
     * Static, so its value is shared by every instance; set before the dialog is shown and reset
     * to false by refreshLayout.
     */
    private static boolean dialogShown = false;
    private TextWatcher pinWatcher = null;
    private EditText[] pinDigits;
    private int visibilityMode = 1; // 1 = digits hidden, 0 = digits shown

    /**
     * Dismissing the dialog relayouts the view and brings the keyboard back.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        refreshLayout();
    }

    private void showKeyboard() {
        if (getView() != null && getActivity() != null) {
            KeyboardHelper.showKeyboard(getActivity(), getView());
        }
    }

    /**
     * Checked maps to mode 1 and unchecked to mode 0.
     */
    private static void onFingerprintToggled(CompoundButton button, boolean checked) {
        AppSession.getInstance().setFingerprintMode(checked ? 1 : 0);
    }

    public static NewPinFragment newInstance() {
        NewPinFragment fragment = new NewPinFragment();
        Bundle args = new Bundle();
        args.putString("name", "newPin");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without a valid PIN a tap is ignored; without a user holding credentials it only logs, and
     * navigation does not happen.
     */
    private void onOkClicked(View view) {
        if(pinValid) {
            if(AppSession.getInstance().getUser().hasCredentials()) {
                AppSession.getInstance().setLoggedIn(true);
                KeyboardHelper.hideKeyboard(getActivity(), getView());
                viewModel.getNavigationCode().setValue(16);
            }
            else {
                Log.e("EnterNewPinFragment", "Login user missing. getting pin failed.");
            }
        }
    }

    /**
     * The keyboard is requested 300 ms later on the main looper; showKeyboard skips it if the view
     * or activity is gone by then.
     */
    private void refreshLayout() {
        if(getView() != null)
            getView().requestLayout();
        dialogShown = false;

        new Handler(Looper.getMainLooper()).postDelayed(() -> showKeyboard(), 300);
    }

    /**
     * When biometrics are unavailable the switch is hidden; otherwise it shows the stored mode, or
     * mode 1, which is saved as the default when no setting exists.
     */
    private void setupFingerprintSwitch() {
        biometricHelper.init(getActivity());
        boolean canUse = biometricHelper.canUseBiometric(getActivity());

        if(!canUse) {
            fingerprintSwitch.setVisibility(View.GONE);
        }
        else {
            int mode = 0;
            if(AppSession.getInstance().hasFingerprintSetting()) {
                mode = AppSession.getInstance().getFingerprintMode();
            }
            else {
                // fingerprint is default by first login unless changed
                mode = 1;
                AppSession.getInstance().setFingerprintMode(mode);
            }
            fingerprintSwitch.setChecked(mode == 1);
        }
        // Attached after setChecked, so setting the initial state does not write the mode again.
        fingerprintSwitch.setOnCheckedChangeListener(NewPinFragment::onFingerprintToggled);
    }

    /**
     * Treats any text of four or more characters as a complete PIN and stores it whole.
     */
    private TextWatcher createPinWatcher() {
        return new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() >= 4) {
                    pinValid = true;
                    AppSession.getInstance().setPin(s.toString());
                    Log.e("EnterNewPinFragment", "Pin created!");
                    okButton.setEnabled(true);
                } else {
                    pinValid = false;
                    okButton.setEnabled(false);
                }
            }
        };
    }

    @Override
    public void onActivate(boolean start) {
        new StringBuilder().append("activate ").append(start);
        if (start) {
            if (viewCreated) {
                pinWatcher = createPinWatcher();

                if (pinDescription != null && !pinDescription.isEmpty()) {
                    // The static flag keeps a second activation from opening another dialog while
                    // it is set.
                    if(!dialogShown) {
                        dialogShown = true;
                        MessageDialog dialog = MessageDialog.showTitled(getParentFragmentManager(), null, pinDescription);
                        dialog.setDismissListener(this::onDialogDismissed);
                    }
                }

                // OK starts disabled; the box watchers enable it once all four boxes are filled.
                okButton.setEnabled(false);
                okButton.setOnClickListener(this::onOkClicked);
                setupFingerprintSwitch();
                refreshLayout();
            }
        } else {
            // Null checks cover deactivation before onCreateView has bound the views.
            KeyboardHelper.hideKeyboard(getActivity(), getView());
            if(okButton != null)
                okButton.setOnClickListener(null);
            if(fingerprintSwitch != null)
               fingerprintSwitch.setOnCheckedChangeListener(null);
        }
    }

    @Override
    public void prepareLogin() {
        // Always sets navigation code 18, whatever PIN state exists.
        viewModel.getNavigationCode().setValue(18);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            viewModel = new ViewModelProvider(activity).get(AppStartViewModel.class);

            try {
                String description = getString(R.string.registration_p_pin_desc);
                String emailReceipt = getString(R.string.email_for_receipt_app_settings);
                // With ticket sales enabled, the receipt-email text is appended after a space; if
                // getString throws, pinDescription keeps its previous value, initially empty.
                if(AppConfig.getInstance().isTicketSalesEnabled()) {
                    pinDescription = description + " " + emailReceipt;
                }
                else {
                    pinDescription = description;
                }
            }
            catch (Exception ex) {}
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_new_pin_demo, container, false);

        fingerprintSwitch = view.findViewById(R.id.switchUseFingerprintSensor);
        helpText = view.findViewById(R.id.help_text);
        pinDigit1 = view.findViewById(R.id.otp_edit_box1);
        pinDigit2 = view.findViewById(R.id.otp_edit_box2);
        pinDigit3 = view.findViewById(R.id.otp_edit_box3);
        pinDigit4 = view.findViewById(R.id.otp_edit_box4);
        visibilityToggle = view.findViewById(R.id.img_visibility);
        okButton = view.findViewById(R.id.new_pin_ok_btn);

        // Enter or Done on the last box acts like the OK button; returning false lets the default
        // editor handling continue.
        pinDigit4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                if( ( keyEvent != null
                        && ( keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER ) )
                        || ( actionId == EditorInfo.IME_ACTION_DONE ) ) {
                    onOkClicked(view);
                }
                return false;
            }
        });

        // Touching the right drawable opens help on the "login" topic, with single-top and
        // clear-task flags.
        helpText.setOnTouchListener(new DrawableTouchListener.RightDrawableTouchListener(helpText) {
            @Override
            public boolean onDrawableTouched() {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                intent.putExtra("HELP_TOPIC", "login");
                startActivity(intent);
                return true;
            }
        });

        visibilityToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 1 switches all four boxes to plain numbers and sets mode 0; mode 0 restores
                // the numeric password variation and sets mode 1.
                if(visibilityMode == 1) { // reveal password
                    visibilityToggle.setImageResource(R.drawable.ic_baseline_visibility_off_24);
                    pinDigit1.setInputType(InputType.TYPE_CLASS_NUMBER);
                    pinDigit2.setInputType(InputType.TYPE_CLASS_NUMBER);
                    pinDigit3.setInputType(InputType.TYPE_CLASS_NUMBER);
                    pinDigit4.setInputType(InputType.TYPE_CLASS_NUMBER);
                    visibilityMode = 0;
                }
                else { // hide password
                    visibilityToggle.setImageResource(R.drawable.ic_baseline_visibility_24);
                    pinDigit1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    pinDigit2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    pinDigit3.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    pinDigit4.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    visibilityMode = 1;
                }

                // Places each cursor after its digit once the input types change.
                pinDigit1.setSelection(pinDigit1.length());
                pinDigit2.setSelection(pinDigit2.length());
                pinDigit3.setSelection(pinDigit3.length());
                pinDigit4.setSelection(pinDigit4.length());
            }
        });

        // Must precede the watcher constructors, which read pinDigits.length to mark the last box.
        pinDigits = new EditText[]{pinDigit1, pinDigit2, pinDigit3, pinDigit4};
        pinDigit1.addTextChangedListener(new PinTextWatcher(0));
        pinDigit2.addTextChangedListener(new PinTextWatcher(1));
        pinDigit3.addTextChangedListener(new PinTextWatcher(2));
        pinDigit4.addTextChangedListener(new PinTextWatcher(3));

        // Listeners on indexes 0 to 3 match the order of pinDigits.
        pinDigit1.setOnKeyListener(new PinKeyListener(0));
        pinDigit2.setOnKeyListener(new PinKeyListener(1));
        pinDigit3.setOnKeyListener(new PinKeyListener(2));
        pinDigit4.setOnKeyListener(new PinKeyListener(3));
        viewCreated = true;

        return view;
    }

    public class PinTextWatcher implements TextWatcher {

        private int index;
        private boolean first = false, last = false;
        private String insertedText = "";

        /**
         * Index 0 is marked first and index 3 (length minus one) last; with four boxes, indexes 1
         * and 2 are neither.
         */
        PinTextWatcher(int index) {
            this.index = index;
            if (index == 0)
                this.first = true;
            else if (index == pinDigits.length - 1)
                this.last = true;
        }

        /**
         * Hiding Keyboard
         */
        private void hideKeyboard() {
            // Uses the focused view's window token; nothing happens when no view has focus.
            if (getActivity().getCurrentFocus() != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        }

        /**
         * A box holding only whitespace counts as empty.
         */
        private boolean allFilled() {
            for (EditText digit : pinDigits) {
                if (digit.getText().toString().trim().length() == 0)
                    return false;
            }
            return true;
        }

        private void moveToNext() {
            if (!last) {
                pinDigits[index + 1].requestFocus();
            }
        }

        private void moveToPrevious() {
            if (!first) {
                pinDigits[index - 1].requestFocus();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Captures only the characters this edit inserted, trimmed; e.g. typing 7 into a box
            // holding 3 gives start 1, count 1 and so "7", and a deletion gives count 0 and so "".
            insertedText = s.subSequence(start, start + count).toString().trim();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Working from the inserted text lets a new key replace the old digit: box "3" plus
            // typed "7" becomes "7", and a paste of "1234" keeps "1".
            String txt = insertedText;
            editable.toString();
            // keep only one character per box
            if (txt.length() > 1) {
                txt = String.valueOf(txt.charAt(0));
            }
            // The watcher is removed while the text is rewritten, so setText does not re-enter
            // afterTextChanged. The box is rewritten before the PIN is read from the boxes.
            pinDigits[index].removeTextChangedListener(this);
            pinDigits[index].setText(txt);
            pinDigits[index].setSelection(txt.length());
            pinDigits[index].addTextChangedListener(this);
            boolean isFilled = allFilled();

            // Once all four boxes are filled, the keyboard is hidden and the PIN is joined in box
            // order, e.g. 1,2,3,4 gives "1234".
            if (isFilled) {
                hideKeyboard();
                pinDigits[index].clearFocus();

                StringBuilder pin = new StringBuilder();
                for (EditText digit : pinDigits) {
                    pin.append(digit.getText().toString());
                }

                pinValid = true;
                AppSession.getInstance().setPin(pin.toString());
                Log.e("EnterNewPinFragment", "Pin created!");
                // OK is made visible as well as enabled here.
                okButton.setVisibility(View.VISIBLE);
                okButton.setEnabled(true);
            } else {
                pinValid = false;
                Log.e("EnterNewPinFragment", "Pin false!");
                okButton.setEnabled(false);
            }
            // One character advances focus (no-op in the last box); an empty box moves focus back
            // (no-op in the first), so deleting a digit also steps back.
            if (txt.length() == 1) {
                moveToNext();
            } else if (txt.length() == 0) {
                moveToPrevious();
            }
        }
    }

    /**
     * Handles backspace in an already empty box, which produces no text change for the watcher to
     * see; returning false lets the key be processed normally.
     */
    public class PinKeyListener implements View.OnKeyListener {
        private int index;

        PinKeyListener(int index) {
            this.index = index;
        }

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // Acts on key down only, so each press moves focus back just once.
                    if (pinDigits[index].getText().toString().isEmpty()) {
                        if (index != 0)
                            pinDigits[index - 1].requestFocus();
                    }
                }
            }
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
