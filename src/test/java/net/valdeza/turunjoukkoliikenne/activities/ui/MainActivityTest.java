/*
 * Runs the main screen against the test backend with a logged-in session. Each test builds
 * MainActivity focused and resumed, drives its bottom tabs, broadcasts and dialogs, and checks
 * titles, lists and started intents. setUp resets the backend and logs in after fetching server
 * info. buyTicket places and pays a purchase on the backend without the screen knowing, so tests
 * then trigger a refresh through a broadcast or a reload. The session and feature flags are shared
 * singletons, so the flags test restores the flags when it ends.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.AppPinDialog;
import features.FeatureFlags;
import app.helper.PinLockManager;
import backend.BackendServer;
import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.RePurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.NotificationProcessActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.shareable.ShareableActivity;
import session.AppSession;
import session.MainLooper;
import shop.model.ApiResponse;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the same session singleton the screen uses, so logging in or buying through it here
     * changes what the screen shows.
     */
    private final AppSession session = AppSession.getInstance();

    @Before
    public void setUp() throws Exception {
        // The backend starts once for the whole run but is reset before each test, so every test
        // begins from the same data.
        BackendServer.startOnce();
        BackendServer.reset();
        AtomicReference<ApiResponse> answer = new AtomicReference<>();
        // The login is sent from inside the server-info callback, so it runs only after server
        // info has arrived.
        session.fetchServerInfo(info -> {
            session.login(r -> { answer.set(r); return true; }, "anna@example.com", "secret1", null);
            return true;
        }, null);
        // Waits for the login answer, whatever it is.
        MainLooper.idleUntil(() -> answer.get() != null);
    }

    private void buyTicket() throws Exception {
        AtomicReference<ApiResponse> answer = new AtomicReference<>();
        // The callback keeps the first answer and returns true only for that one. Any later answer
        // returns false and is not kept.
        session.startPurchase(r -> answer.getAndSet(r) == null, session.getDefaultAccount(), new JSONArray().put(new JSONObject().put("id", "p1")));
        MainLooper.idleUntil(() -> answer.get() != null);
        // The purchase answer carries a query code. Paying it on the backend completes the
        // purchase, and the assertion fails the test if pay returns false.
        assertTrue(BackendServer.pay(answer.get().getJson().getString("queryCode")));
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void showsTheShopAndTabsAndTheBoughtTicketAfterPurchase() throws Exception {
        // windowFocusChanged and topActivityResumed make the screen act as the focused top
        // activity, which a plain setup does not report.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).topActivityResumed(true).get();
        MainLooper.idleForUntil(() -> "Shop".equals(title(activity)));
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        assertEquals("Tickets", nav.getMenu().findItem(R.id.menu_products).getTitle().toString());
        // Tab items 42004 and 42005 are present by default. The map test shows them as the Map tab
        // and the tab with the search button.
        assertNotNull(nav.getMenu().findItem(42004));
        assertNotNull(nav.getMenu().findItem(42005));

        buyTicket();
        Intent done = new Intent("WebShopFragment.ACTION_ON_PURCHASE_COMPLETED").putExtra("PurchaseResultState", Activity.RESULT_OK);
        // This is the purchase-completed broadcast. With RESULT_OK, the screen switches to Tickets
        // and its list fills with the bought ticket.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(done);
        LinearLayout list = activity.findViewById(R.id.products_list);
        MainLooper.idleForUntil(() -> list != null && list.getChildCount() == 1);
        assertEquals("Tickets", title(activity));
        View row = list.getChildAt(0);
        assertEquals("Single ticket", ((TextView) row.findViewById(R.id.bought_product_name)).getText().toString());
        LinearLayout display = row.findViewById(R.id.bought_product_display);
        assertEquals(2, display.getChildCount());
        // Tapping a bought ticket opens RePurchaseActivity with the product passed as the
        // Serializable "PRODUCT" extra.
        row.performClick();
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(RePurchaseActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("Single ticket", ((shop.model.BoughtProduct) history.getSerializableExtra("PRODUCT")).getName());
    }

    @Test
    public void destroyedMainLeavesNoReceiverBehind() throws Exception {
        // The private receiver map of LocalBroadcastManager is read by reflection. The same map
        // object is held across the screen's life, so its size after destroy can be compared with
        // the count before.
        java.lang.reflect.Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        field.setAccessible(true);
        java.util.Map<?, ?> registered = (java.util.Map<?, ?>) field.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()));
        int before = registered.size();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        // Equal sizes mean the screen unregistered on destroy every local receiver it registered
        // during setup.
        assertEquals(before, registered.size());
    }

    @Test
    public void startsOnTheTicketsTabWithAValidTicket() throws Exception {
        // The ticket is bought and the session reloaded before the screen opens, so the screen
        // starts with a valid ticket.
        buyTicket();
        AtomicReference<ApiResponse> answer = new AtomicReference<>();
        session.reload(r -> { answer.set(r); return true; }, null);
        MainLooper.idleUntil(() -> answer.get() != null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).topActivityResumed(true).get();
        MainLooper.idleForUntil(() -> ((LinearLayout) activity.findViewById(R.id.products_list)) != null
                && ((LinearLayout) activity.findViewById(R.id.products_list)).getChildCount() == 1);
        assertEquals("Tickets", title(activity));
        // A valid ticket also shows a badge on the Tickets tab and posts a notification that opens
        // NotificationProcessActivity.
        assertTrue(((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getBadge(R.id.menu_products).isVisible());
        android.app.Notification note = shadowOf(activity.getSystemService(android.app.NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Show Single ticket", note.extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals(NotificationProcessActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void userReloadAndTicketCodeResultRefreshTheTicketsTab() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).topActivityResumed(true).get();
        // One second of looper time lets start-up loading finish before the purchase, so the list
        // is still empty afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        buyTicket();
        LinearLayout list = activity.findViewById(R.id.products_list);
        assertEquals(0, list.getChildCount());
        // The purchase alone does not update the list. RELOAD_USER refreshes it, while the Shop
        // tab stays selected.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("RELOAD_USER"));
        MainLooper.idleForUntil(() -> list.getChildCount() == 1);
        assertEquals("Shop", title(activity));

        // Counts the login requests so far, so the wait below can see a new one caused by the
        // account tab.
        long logins = BackendServer.requests().stream().filter(r -> r.command.equals("login")).count();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.menu_account);
        // the account tab renews the session it finds logged out; then the user is logged in
        MainLooper.idleForUntil(() -> BackendServer.requests().stream().filter(r -> r.command.equals("login")).count() > logins);
        // A real wall-clock pause, unlike idleFor, which only moves the looper clock, before the
        // pending main-looper work is run.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The session is marked logged in only around the click, which then starts
        // ShareableActivity for a result.
        session.setLoggedIn(true);
        activity.findViewById(R.id.settings_ticket_code_button).performClick();
        session.setLoggedIn(false);
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShareableActivity.class.getName(), share.getComponent().getClassName());
        // An OK result from that screen switches the main screen to the Tickets tab.
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tickets", title(activity));
    }

    @Test
    public void flagsTurnOnTheTimetablesAndServiceInfoTabs() throws Exception {
        // Flags are global. The finally block puts back the server's own flags so that later tests
        // see the defaults.
        FeatureFlags.getInstance().setFeatures(new JSONObject().put("SHOW_TIMETABLES", true).put("SHOW_SERVICE_INFO", true));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).topActivityResumed(true).get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
            // With these flags on, item 42004 is absent from the bar.
            assertNull(nav.getMenu().findItem(42004));
            // Items 42002 and 42003 open web fragments whose "target_url" is the session's
            // timetables URL and service-info URL.
            nav.setSelectedItemId(42002);
            assertEquals("Timetables", title(activity));
            assertEquals(session.getTimetablesUrl(), activity.getSupportFragmentManager().findFragmentByTag("fragmentTimetables").getArguments().getString("target_url"));
            nav.setSelectedItemId(42003);
            assertEquals("Traffic info", title(activity));
            assertEquals(session.getServiceInfoUrl(), activity.getSupportFragmentManager().findFragmentByTag("fragmentServiceInfo").getArguments().getString("target_url"));
        } finally {
            FeatureFlags.getInstance().setFeatures(session.getServerInfo().optJSONObject("features"));
        }
    }

    @Test
    public void emptyTicketsTabLeadsToTheShop() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).topActivityResumed(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        // With no tickets, the tab shows its empty view, and that view's shop button leads back to
        // the Shop tab.
        nav.setSelectedItemId(R.id.menu_products);
        MainLooper.idleForUntil(() -> activity.findViewById(R.id.products_empty) != null && activity.findViewById(R.id.products_empty).getVisibility() == View.VISIBLE);
        assertEquals("Tickets", title(activity));
        activity.findViewById(R.id.products_shop_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Shop", title(activity));
    }

    @Test
    public void backShowsTheExitDialog() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).topActivityResumed(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Pressing back on the main screen asks before leaving. Cancel closes the dialog, and the
        // screen stays open.
        activity.onBackPressed();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Close the app", ((TextView) dialog.findViewById(R.id.exit_header)).getText().toString());
        dialog.findViewById(R.id.buttonCancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void dataSaverShowsTheAlertUntilTheUserSaysGoAway() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The data saver is on before the screen opens, so the alert button appears during
        // start-up.
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).topActivityResumed(true).get();
        View alert = activity.findViewById(R.id.alert_button);
        MainLooper.idleForUntil(() -> alert.getVisibility() == View.VISIBLE);
        alert.performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox goAway = dialog.findViewById(R.id.checkboxGoAway);
        // Ticking "go away" hides the alert at once and records the choice in the user data.
        goAway.performClick();
        assertEquals(View.GONE, alert.getVisibility());
        assertTrue(session.getUserData().isShowDataSavingAlert());
    }

    @Test
    public void pinLockWithinItsTimeoutAsksNoPin() throws Exception {
        // The timestamp is set just before launch, so opening falls within the timeout and no pin
        // dialog is added.
        PinLockManager.getInstance().setLockTimeout(RuntimeEnvironment.getApplication(), 5);
        PinLockManager.getInstance().updateTimeStamp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).topActivityResumed(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(AppPinDialog.TAG));
    }

    @Test
    public void refusedSessionTellsTheUser() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).topActivityResumed(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Waits for the screen's first consumer_get so that the reset below comes after start-up
        // loading.
        MainLooper.idleForUntil(() -> BackendServer.requests().stream().filter(r -> r.command.equals("consumer_get")).count() >= 1);
        // The backend is reset under the open screen. The forced refresh that follows must end in
        // a message dialog with non-empty text.
        BackendServer.reset();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ProductsListFragment.ACTION_ON_REFRESH_TICKET)
                .putExtra("ProductsListFragment.CACHE_POLICY_ID", "force_skip_cache"));
        MainLooper.idleForUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(app.dialog.MessageDialog.class.getName()) != null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(((TextView) dialog.findViewById(R.id.text_message)).getText().toString().isEmpty());
    }

    @Test
    public void mapAndPerilleTabsShowTheirButtons() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).topActivityResumed(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(42004);
        assertEquals("Map", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reload_button).getVisibility());
        // The map tab must leave FLAG_SECURE off, so the window can be captured while that tab
        // shows.
        assertEquals(0, activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // Item 42005 swaps the reload button for the search button, and its help button opens help
        // on the "perille" topic.
        nav.setSelectedItemId(42005);
        assertEquals(View.GONE, activity.findViewById(R.id.reload_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_search_button).getVisibility());
        activity.findViewById(R.id.help_button).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals("perille", help.getStringExtra("HELP_TOPIC"));
        // The account tab sets its own title.
        nav.setSelectedItemId(R.id.menu_account);
        assertEquals("Account", title(activity));
    }
}
