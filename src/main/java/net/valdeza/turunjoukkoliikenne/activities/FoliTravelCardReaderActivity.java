package net.valdeza.turunjoukkoliikenne.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigInteger;

import net.payiq.korsisaari.R;

/**
 * Reads a travel card's number with the phone's NFC reader: while the screen is shown, an IsoDep or
 * NfcA card held to the phone comes here (foreground dispatch, or the TECH/TAG_DISCOVERED intent
 * that started the screen). The number is the card's serial (UID) read as one unsigned decimal
 * number; it is returned in card_number with RESULT_OK.
 */
public class FoliTravelCardReaderActivity extends AppCompatActivity {

    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travelcard_reader);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        setResult(RESULT_CANCELED);
        readCard(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent pending = PendingIntent.getActivity(this, 0, intent, flags);
            IntentFilter[] filters = {new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                    new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
            String[][] techs = {{IsoDep.class.getName()}, {NfcA.class.getName()}};
            nfcAdapter.enableForegroundDispatch(this, pending, filters, techs);
        }
    }

    @Override
    protected void onPause() {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readCard(intent);
    }

    private void readCard(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            return;
        }
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null || tag.getId() == null || tag.getId().length == 0
                || IsoDep.get(tag) == null && NfcA.get(tag) == null) {
            return;
        }
        Intent result = new Intent();
        result.putExtra("card_number", new BigInteger(1, tag.getId()).toString());
        setResult(RESULT_OK, result);
        finish();
    }
}
