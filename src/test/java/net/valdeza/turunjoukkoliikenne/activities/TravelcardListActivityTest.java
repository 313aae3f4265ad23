/*
 * Checks the travel card list screen end to end. After logging in and saving a second card, the
 * test waits for the list and reads its rows, then makes the other card active. It follows the
 * edit, add and shop links and checks that stopping the screen broadcasts "RELOAD_WEBSHOP". Rows
 * are read from laid-out view holders, so row() lays the list out before each lookup.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.helper.FormatUtils;
import backend.BackendServer;
import broadcast.BroadcastSender;
import session.AppSession;
import session.MainLooper;
import session.TestLogin;

@RunWith(RobolectricTestRunner.class)
public class TravelcardListActivityTest {

    /**
     * Robolectric draws no real screen, so the list is measured and laid out by hand. The 4000 px
     * height leaves room for every row, since findViewHolderForAdapterPosition returns null for
     * rows that were not laid out.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, list.getWidth(), 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCardsAndUseMakesOneTheActiveOne() throws Exception {
        TestLogin.logIn("anna@example.com", "secret1");
        AtomicBoolean saved = new AtomicBoolean();
        // A null id saves a new card, so the consumer has two cards and the list has three rows.
        // The last row holds the add and shop buttons.
        AppSession.getInstance().getTravelCardStore().saveCard(null, "Work", "123456789012345678", "REGIONCARD", (d, e) -> saved.set(true));
        MainLooper.idleUntil(saved::get);
        ActivityController<TravelcardListActivity> controller = Robolectric.buildActivity(TravelcardListActivity.class).setup();
        TravelcardListActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.travelcard_list);
        MainLooper.idleUntil(() -> list.getAdapter().getItemCount() == 3);

        View first = row(list, 0);
        assertEquals("My card", text(first, R.id.card_name_label));
        assertEquals("1234567890", text(first, R.id.card_number));
        assertEquals(FormatUtils.lookupCardType("CITYCARD", activity), text(first, R.id.card_type));
        // The first row is the active card, which needs no use button.
        assertEquals(View.GONE, first.findViewById(R.id.use_button).getVisibility());
        RecyclerView lines = first.findViewById(R.id.card_lines);
        // the end before noon shows as the day before, without the time; the dates wrap within the screen
        assertEquals("Wed, January 1, 2025 - Thu, January 30, 2025", text(row(lines, 0), R.id.card_time_text));
        assertTrue(((TableLayout) row(lines, 0)).isColumnShrinkable(1));
        // The card's second line shows its value.
        assertEquals("12.50 €", text(row(lines, 1), R.id.card_value_text));

        row(list, 1).findViewById(R.id.use_button).performClick();
        // Using a card moves it to the top of the list, and the backend's first card becomes that
        // card too.
        MainLooper.idleUntil(() -> "Work".equals(text(row(list, 0), R.id.card_name_label)));
        JSONObject active = BackendServer.travelCards("c1").getJSONObject(0);
        assertEquals("123456789012345678", active.getString("number"));

        row(list, 0).findViewById(R.id.edit_details).performClick();
        assertEquals(active.getString("id"), shadowOf(activity).getNextStartedActivity().getStringExtra("SELECTED_CARD_ID"));
        // The row after the cards opens the detail screen in add mode.
        row(list, 2).findViewById(R.id.add_new_card).performClick();
        assertEquals("ADD_CARD", shadowOf(activity).getNextStartedActivity().getStringExtra("SELECTED_CARD_ID"));
        row(list, 2).findViewById(R.id.shop_link_button).performClick();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), shop.getComponent().getClassName());
        // The shop link opens MainActivity with FAST_LOGIN set.
        assertTrue(shop.getBooleanExtra("FAST_LOGIN", false));

        AtomicBoolean reload = new AtomicBoolean();
        BroadcastSender.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reload.set(true);
            }
        }, new IntentFilter("RELOAD_WEBSHOP"));
        // Stopping the screen sends "RELOAD_WEBSHOP". The 200 ms of looper time lets a delayed
        // send run before the flag is checked.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(reload.get());
    }
}
