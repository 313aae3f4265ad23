/*
 * Drives the travel card detail screen through Robolectric against the test backend. Each test
 * logs in, loads the session's card store, and opens the screen for an existing card id or for
 * "ADD_CARD". It then acts on the screen and checks the cards the backend holds. Saving and
 * deleting end with the screen finishing, so those tests wait for isFinishing before reading the
 * server. The scan test also runs the reader activity and hands its result back to the detail
 * screen as the system would.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.dialog.MessageDialog;
import backend.BackendServer;
import callback.RequestCallback;
import features.FeatureFlags;
import session.AppSession;
import session.MainLooper;
import session.TestLogin;

@RunWith(RobolectricTestRunner.class)
public class TravelcardDetailActivityTest {

    @Before
    public void logIn() throws Exception {
        // Runs before each test, so every screen opens with a logged-in session.
        TestLogin.logIn("anna@example.com", "secret1");
    }

    /** As TravelcardListActivity opens it, after it has loaded the cards: the card's id or "ADD_CARD". */
    private TravelcardDetailActivity start(String cardId) throws Exception {
        // The callback sets the flag whether or not the load reported an error, so this only waits
        // for the load to end.
        AtomicBoolean loaded = new AtomicBoolean();
        AppSession.getInstance().getTravelCardStore().loadCards((cards, error) -> loaded.set(true));
        MainLooper.idleUntil(loaded::get);
        Intent intent = new Intent().putExtra("SELECTED_CARD_ID", cardId);
        // setup() runs create, start and resume, so the screen's views are filled and ready when
        // this returns.
        return Robolectric.buildActivity(TravelcardDetailActivity.class, intent).setup().get();
    }

    /**
     * The fields are set before the click so that the save reads these values. The type is a
     * spinner position, and the add test shows position 1 saved as "REGIONCARD".
     */
    private static void fill(TravelcardDetailActivity activity, int type, String name, String number) {
        ((Spinner) activity.findViewById(R.id.travelcard_type_spinner)).setSelection(type);
        ((EditText) activity.findViewById(R.id.travelcard_name_edit)).setText(name);
        ((EditText) activity.findViewById(R.id.travelcard_number_edit)).setText(number);
        activity.findViewById(R.id.button_save).performClick();
    }

    /**
     * Cards the backend holds for consumer id "c1"; tests read them after the screen finishes to
     * see what the save or delete sent.
     */
    private static JSONArray serverCards() throws Exception {
        return BackendServer.travelCards("c1");
    }

    @Test
    public void addedCardIsStoredOnTheServer() throws Exception {
        TravelcardDetailActivity activity = start("ADD_CARD");
        // A card being added has nothing to delete, so the delete button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.button_delete).getVisibility());

        fill(activity, 1, "Work", "123456789012345678");
        MainLooper.idleUntil(activity::isFinishing);

        // Index 1 is used because the consumer already has one card at index 0, as the
        // invalid-number test's count of 1 shows.
        JSONObject added = serverCards().getJSONObject(1);
        assertEquals("REGIONCARD", added.getString("type"));
        assertEquals("Work", added.getString("name"));
        assertEquals("123456789012345678", added.getString("number"));
    }

    @Test
    public void consumerRegisteredNowAddsItsFirstCard() throws Exception {
        AppSession session = AppSession.getInstance();
        // Map.of gives an immutable map, so the fields are copied into the HashMap that
        // registerConsumer takes.
        HashMap<String, Object> fields = new HashMap<>(Map.of("consumer_str_email", "new.rider@example.com", "consumer_str_password", "rider-pass"));
        AtomicBoolean registered = new AtomicBoolean();
        // as the registration does: the device's login, then the new consumer
        session.login(new RequestCallback() {
            @Override
            public void onSuccess() {
                // The consumer is registered only after the device login succeeds.
                session.registerConsumer(r -> { registered.set(true); return true; }, fields, "force_skip_cache");
            }
        });
        MainLooper.idleUntil(registered::get);
        // The added card is expected under the new consumer's id, at index 0, since that consumer
        // has no other cards.
        TravelcardDetailActivity activity = start("ADD_CARD");

        fill(activity, 0, "First", "1234567890");
        MainLooper.idleUntil(activity::isFinishing);

        // The new consumer's id is known only to the backend, so it is looked up by email.
        String id = BackendServer.consumer("new.rider@example.com").getString("id");
        assertEquals("1234567890", BackendServer.travelCards(id).getJSONObject(0).getString("number"));
    }

    @Test
    public void editChangesThatCardAndAddsNone() throws Exception {
        TravelcardDetailActivity activity = start("tc1");
        // Opening "tc1" fills the fields from the stored card before any edit.
        assertEquals("1234567890", ((EditText) activity.findViewById(R.id.travelcard_number_edit)).getText().toString());
        assertEquals("My card", ((EditText) activity.findViewById(R.id.travelcard_name_edit)).getText().toString());

        fill(activity, 0, "Holiday card", "1234567899");
        MainLooper.idleUntil(activity::isFinishing);

        // Still one card, because saving an existing id replaces that card instead of adding one.
        assertEquals(1, serverCards().length());
        assertEquals("Holiday card", serverCards().getJSONObject(0).getString("name"));
        assertEquals("1234567899", serverCards().getJSONObject(0).getString("number"));
    }

    @Test
    public void invalidNumberIsRefusedWithTheInvalidText() throws Exception {
        TravelcardDetailActivity activity = start("ADD_CARD");

        fill(activity, 0, "Short", "12");
        // A refused number shows travelcard_invalid instead of finishing the screen, so the test
        // waits for that view and then checks that nothing was saved.
        MainLooper.idleUntil(() -> activity.findViewById(R.id.travelcard_invalid).getVisibility() == View.VISIBLE);

        assertFalse(activity.isFinishing());
        assertEquals(1, serverCards().length());
    }

    @Test
    public void keyboardsGoKeyWithoutAKeyEventIsLeftToTheKeyboard() throws Exception {
        TravelcardDetailActivity activity = start("ADD_CARD");
        ((EditText) activity.findViewById(R.id.travelcard_number_edit)).onEditorAction(EditorInfo.IME_ACTION_GO);
        // onEditorAction passes no KeyEvent here, and the screen leaves such an action to the
        // keyboard, so nothing is saved and the screen stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deleteAsksThenRemovesTheCard() throws Exception {
        TravelcardDetailActivity activity = start("tc1");
        activity.findViewById(R.id.button_delete).performClick();
        // Runs the pending fragment transaction so the confirm dialog is added and can be found by
        // its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MessageDialog.class.getName());
        // Asking alone removes nothing.
        assertEquals(1, serverCards().length());

        // Only the dialog's OK confirms the delete.
        ask.getDialog().findViewById(R.id.buttonOk).performClick();
        MainLooper.idleUntil(activity::isFinishing);

        assertEquals(0, serverCards().length());
    }

    @Test
    public void scanReadsTheNumberFromTheCardsNfcTag() throws Exception {
        // NFC hardware and the TRAVELCARD_NFC_READING flag are both set before the screen opens so
        // that scanning is offered.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        FeatureFlags.getInstance().setFeatures(new JSONObject().put("TRAVELCARD_NFC_READING", true));
        TravelcardDetailActivity activity = start("ADD_CARD");
        activity.findViewById(R.id.button_scan_tc).performClick();
        // The reader is started for a result, which carries the scanned number back.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FoliTravelCardReaderActivity.class.getName(), scan.getComponent().getClassName());

        ActivityController<FoliTravelCardReaderActivity> reader = Robolectric.buildActivity(FoliTravelCardReaderActivity.class, scan).setup();
        // The phone hands the tag of the card held to it to the screen in the foreground.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{0x04, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC}),
                ClassParameter.from(int[].class, new int[]{1}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 0L));
        // newIntent delivers the tag. The reader then sets the number as its "card_number" result
        // and finishes.
        reader.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));

        assertTrue(reader.get().isFinishing());
        Intent result = shadowOf(reader.get()).getResultIntent();
        assertEquals("1145915905186492", result.getStringExtra("card_number"));
        // Robolectric does not pass results between activities by itself, so the reader's result
        // code and intent are handed to the detail screen here.
        shadowOf(activity).receiveResult(scan, shadowOf(reader.get()).getResultCode(), result);
        assertEquals("1145915905186492", ((EditText) activity.findViewById(R.id.travelcard_number_edit)).getText().toString());
    }
}
