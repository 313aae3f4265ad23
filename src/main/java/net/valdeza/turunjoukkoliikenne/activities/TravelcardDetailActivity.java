/*
 * Shows a form to add or edit a saved travel card (type, name, number) and saves or deletes it
 * through the session's travel card store. The intent's card id chooses the mode: null, empty or
 * "ADD_CARD" means a new card and hides the delete button, while other ids are looked up in cached
 * cards in onStart, loading them from the store when not found, after which populateForm fills the
 * fields. Save, delete and load are asynchronous; a progress dialog shows while they run, success
 * finishes the activity and failure shows an error dialog. The card number can also be filled from
 * a scanner activity, offered only when a feature flag is on and the device has NFC.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import app.helper.ErrorHandler;
import app.helper.FormatUtils;
import app.helper.KeyboardHelper;
import app.helper.LanguageHelper;
import app.helper.StatusBarColorHelper;

import session.AppSession;
import catalog.ProductCatalog;
import features.FeatureFlags;

import java.util.ArrayList;
import java.util.List;

import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.json.JSONObject;

import shop.model.ApiResponse;

public class TravelcardDetailActivity extends AppCompatActivity {

    private String cardId = null;
    private Spinner typeSpinner;
    private EditText nameEdit;
    private EditText numberEdit;
    private TextView invalidText;
    /**
     * Null for a new card and until the lookup finds the card; onSaveClicked sends its id, or null
     * when absent, to saveCard.
     */
    private JSONObject cardJson;

    /**
     * Non-null only while a dialog is shown, so repeated showProgress calls keep a single dialog.
     */
    private androidx.fragment.app.DialogFragment progressDialog;

    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::onScanResult);

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travelcard_detail);

        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);

        final Intent intent = getIntent();
        cardId = intent.getStringExtra("SELECTED_CARD_ID");

        typeSpinner = findViewById(R.id.travelcard_type_spinner);
        nameEdit = findViewById(R.id.travelcard_name_edit);
        numberEdit = findViewById(R.id.travelcard_number_edit);
        AppCompatButton saveButton = findViewById(R.id.button_save);
        AppCompatButton deleteButton = findViewById(R.id.button_delete);
        LinearLayout scanButton = findViewById(R.id.button_scan_tc);


        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // getDefaultAdapter returns null on devices without NFC, so the scan button also stays
        // hidden there.
        if (FeatureFlags.getInstance().isEnabled("TRAVELCARD_NFC_READING") && nfcAdapter != null) {
            scanButton.setVisibility(View.VISIBLE);
        }else{
            scanButton.setVisibility(View.GONE);
        }
        invalidText = findViewById(R.id.travelcard_invalid);
        ((TextView) findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.add_travel_card_title));
        numberEdit.requestFocus();
        // The delete button is hidden for new cards; onStart uses a narrower test, so an empty id
        // still goes through the card lookup.
        if (cardId == null || cardId.length() == 0 || cardId.equals("ADD_CARD")) {
            deleteButton.setVisibility(View.GONE);
        }

        scanButton.setOnClickListener(this::onScanClicked);
        saveButton.setOnClickListener(this::onSaveClicked);
        deleteButton.setOnClickListener(this::onDeleteClicked);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // At this point cardJson is still null, so only the type spinner is filled; onStart calls
        // populateForm again once the card is known.
        populateForm();

        numberEdit.setOnEditorActionListener(this::onEditorAction);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (cardId != null && !cardId.equals("ADD_CARD")) {
            final JSONArray cards = AppSession.getInstance().getTravelCardStore().getCards();
            boolean needsLoad = true;
            // Cached cards are tried first; a load is needed when the cache is empty or does not
            // contain this id.
            if (cards.length() > 0) {
                cardJson = ProductCatalog.findCard(cardId, cards);
                if (cardJson != null) {
                    populateForm();
                    needsLoad = false;
                }
            }

            if (needsLoad) {
                // get the data first
                showProgress();
                AppSession.getInstance().getTravelCardStore().loadCards(this::onCardsLoaded);
            }
        }
    }

    /**
     * Spinner positions follow the order of getCardTypes, which onSaveClicked relies on to map the
     * selected position back to a type.
     */
    private void populateForm() {

        final ArrayList<String> types =
                AppSession.getInstance().getTravelCardStore().getCardTypes();

        if (typeSpinner != null) {

            // fill spinner with display names of the card types
            final List<String> displayItems = new ArrayList<>();
            for (String cardType : types) {
                displayItems.add(FormatUtils.lookupCardType(cardType, this));
            }

            ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_layout_item, displayItems);

            typeSpinner.setAdapter(adapter);
        }

        // With at most one card type there is nothing to choose, so the spinner is locked to its
        // first entry and hidden.
        if (types.size() <= 1 && typeSpinner != null) {
            // auto select the first item and disable controls
            typeSpinner.setSelection(0);
            typeSpinner.setEnabled(false);
            typeSpinner.setVisibility(View.GONE);
        }

        if (cardJson == null) {
            return;
        }

        // The shown name comes from the store by id rather than from the card JSON.
        final String id = cardJson.optString("id", "");
        final String name = AppSession.getInstance().getTravelCardStore().getCardName(id);
        final String type = cardJson.optString("type", "");
        final String number = cardJson.optString("number", "");

        // clear focus when a card number already exists
        if (!number.isEmpty()) {
            numberEdit.clearFocus();
        }
        numberEdit.setText(number);
        nameEdit.setText(name);

        // When the card's type is in the list, the spinner is set to it and locked; a type not in
        // the list leaves the spinner as it was.
        for (int i = 0; i < types.size(); i++) {
            String cardType = types.get(i);
            if (cardType.contentEquals(type)) {
                typeSpinner.setSelection(i);
                typeSpinner.setEnabled(false);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.showProgress(getSupportFragmentManager());
        }
    }

    /**
     * Clearing the reference lets the next showProgress create a new dialog.
     */
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    void deleteCard(String id) {
        showProgress();
        AppSession.getInstance().getTravelCardStore().deleteCard(id, this::onDeleteResult);
    }

    /**
     * Checks if given error indicates card is invalid or not.
     *
     * @param response Response to check.
     * @return True if card is invalid, otherwise false.
     */
    private boolean isInvalidCardError(final ApiResponse response) {
        // Error codes 5, 30 and 8193 are treated as an invalid card; other codes only get the
        // error dialog.
        final int error = response.getErrorCode();
        return error == 5 ||
                error == 30 ||
                error == 8193;
    }

    private void launchCardReader() {
        final Intent intent = new Intent(this, FoliTravelCardReaderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        scanLauncher.launch(intent);
    }

    /**
     * A failure without a response closes nothing and shows no dialog.
     */
    private void onDeleteResult(final boolean result, final ApiResponse response) {
        hideProgress();

        if (result) {
            finish();
        } else {
            if (response != null) {
                ErrorHandler.showErrorDialog(getSupportFragmentManager(), this, response);
            }
        }
    }

    /**
     * Only an OK result with a card_number extra overwrites the number field; a cancelled scan
     * keeps what was typed.
     */
    private void onScanResult(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            final Intent data = result.getData();
            if (data != null) {
                final String number = data.getStringExtra("card_number");
                if (number != null) {
                    numberEdit.setText(number);
                }
            }
        }
    }

    private void onScanClicked(final View view) {
        launchCardReader();
    }

    /**
     * The invalid-card label is hidden first so a flag from an earlier attempt is cleared, then
     * shown again only for the listed error codes.
     */
    private void onSaveResult(final boolean result, final ApiResponse response) {
        hideProgress();

        if (result) {
            finish();
        } else {
            invalidText.setVisibility(View.GONE);
            if (response != null) {
                if (isInvalidCardError(response)) {
                    invalidText.setVisibility(View.VISIBLE);
                }
                ErrorHandler.showErrorDialog(getSupportFragmentManager(), this, response);
            }
        }
    }

    private void onSaveClicked(View view) {
        final String name = nameEdit.getText().toString();
        final String number = numberEdit.getText().toString();
        // A position of -1 means nothing is selected, and saving then does nothing.
        final int selectedType = typeSpinner.getSelectedItemPosition();
        final ArrayList<String> types =
                AppSession.getInstance().getTravelCardStore().getCardTypes();

        if (selectedType < 0) {
            // ignore
            return;
        }

        final String type;
        // The spinner position is used as an index into a fresh copy of the type list; a position
        // beyond its size makes saving do nothing.
        if (types.size() > selectedType) {
            type = types.get(selectedType);
        } else {
            // should not happen
            type = null;
        }

        if (type == null) {
            return;
        }

        showProgress();
        // Existing cards are saved under their id; a null id is used for a new card.
        AppSession.getInstance().getTravelCardStore().saveCard(cardJson != null ? cardJson.optString("id") : null, name, number, type, this::onSaveResult);
    }

    /**
     * Delete works only once the card has been found; the user must confirm first.
     */
    private void onDeleteClicked(View view) {
        if (cardJson == null) {
            return;
        }

        final String id = cardJson.optString("id", "");
        if (id != null) {
            confirmDelete(id);
        }
    }

    /**
     * Done, Next, or an Enter key-down hides the keyboard and clears focus; returning true
     * consumes the action so the keyboard does not move focus on its own.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT) {
            handled = true;
        } else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            handled = true;
        }

        if (handled) {
            KeyboardHelper.hideKeyboard(this, numberEdit);
            numberEdit.clearFocus();
        }
        return handled;
    }

    /**
     * A non-null response means the load failed and only the error is shown; otherwise the card is
     * looked up, and when it is still not found populateForm fills only the spinner.
     */
    private void onCardsLoaded(final JSONArray cards, final ApiResponse response) {
        hideProgress();
        if (response != null) {
            ErrorHandler.showErrorDialog(getSupportFragmentManager(), this, response);
        } else {
            cardJson = ProductCatalog.findCard(cardId, cards);
            populateForm();
        }
    }

    /**
     * Only the positive button deletes; any other button just closes the dialog.
     */
    private void onDeleteConfirmed(final String id, final DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            deleteCard(id);
        }
    }

    private void confirmDelete(final String id) {
        MessageDialog.showMessageWithListener(
                getSupportFragmentManager(),
                R.string.dialog_are_you_sure,
                0,
                (dialog, which) -> onDeleteConfirmed(id, dialog, which));
    }
}
