/*
 * Runs the app's main screen: a bottom navigation bar whose menu item ids key a SparseArray of
 * BaseFragment tabs, all stacked in one container and shown or hidden by fragment transactions.
 * The tabs are the web shop and the products list, plus timetables, service info, map and perille
 * when enabled, plus an account tab. initializeApp drives startup; its first pass builds the tabs
 * and a MainViewModel and observes its LiveData, and later passes only refresh the session and
 * catalog. Catalog responses flow from the view model through refreshFragments into the products
 * tab, the shop tab, a ticket notification and a badge on the products menu item. Local broadcasts
 * from BroadcastSender trigger reloads and tab switches, or defer them through the pendingRestart
 * flag. Lifecycle callbacks handle the PIN dialog, the preferred NFC card emulation service and
 * screenshot blocking.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import base.BaseFragment;

import broadcast.BroadcastSender;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.squareup.picasso.NetworkPolicy;

import user.data.AppConfig;

import app.dialog.AppPinDialog;

import exit.AppExit;

import features.FeatureFlags;

import app.fragment.BaseWebFragment;
import app.fragment.MapWebFragment;
import app.fragment.NativeSettingsFragment;
import app.fragment.SettingsFragment;
import app.fragment.WebShopFragment;

import app.helper.BrightnessHelper;
import app.helper.DpConverter;
import app.helper.ErrorHandler;
import app.helper.ImageLoader;
import app.helper.LanguageHelper;
import app.helper.PinLockManager;
import app.helper.StatusBarColorHelper;
import app.helper.ToastManager;

import java.util.ArrayList;
import java.util.List;

import errors.LoginErrorBuilder;

import shop.model.ApiResponse;
import shop.model.BoughtProduct;
import shop.model.Catalog;

import navigation.Navigator;

import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.NotificationProcessActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.help.HelpActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.shareable.ShareableActivity;
import net.valdeza.turunjoukkoliikenne.services.TicketNfcCardService;
import net.payiq.korsisaari.R;

import perille.PerilleFragment;

import util.Clock;
import utils.ForegroundTracker;

import serviceinfo.ServiceInfoFragment;

import session.AppSession;

import sync.DataSyncUtils;

import timetables.TimetablesFragment;

public class MainActivity extends AppCompatActivity {
    /**
     * Static, so one list is shared by every instance of this activity; registerReceivers records
     * each receiver here and unregisterReceivers only unregisters receivers it still finds in the
     * list, then removes them, so a second call skips them.
     */
    private final static List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Static, so the reference outlives a single instance; onCreate replaces it with a newly
     * acquired lock each time and attachWebShop releases it when it is still held.
     */
    private static PowerManager.WakeLock wakeLock = null;

    // Handler + Runnable field
    private Handler handler;
    /**
     * Both are created in onCreate. scheduleReload clears every pending post on handler before
     * posting startRunnable, so at most one delayed PIN dialog start is queued at a time.
     */
    private Runnable startRunnable;

    /**
     * Set to null when the HIDE_MAIN_TITLE flag hides the toolbar title; updateTitleAndSelection
     * checks for null before writing to it.
     */
    private TextView titleView;
    private BottomNavigationView bottomNavigation;
    /**
     * Toolbar buttons whose visibility activateFragment sets per tab: search and help for the
     * perille tab, reload for the map tab. The visibility setters for search, reload and help
     * tolerate a layout without them.
     */
    private LinearLayout searchButton;
    private LinearLayout reloadButton;
    private LinearLayout helpButton;
    private LinearLayout alertButton;
    private ViewGroup container;
    /**
     * Keyed by menu item id, so each tab has at most one fragment and one id selects both the menu
     * item and its fragment. Shop, products and account use resource ids; timetables, service
     * info, map and perille use 42002 to 42005, assigned in their add methods.
     */
    private final SparseArray<BaseFragment> fragments = new SparseArray<>();

    /**
     * Stays null until the first initializeApp call runs initViewModel; onDestroy releases it only
     * if it was created.
     */
    private MainViewModel viewModel = null;

    /**
     * Passed as the redraw flag into refreshFragments. The user reload and ticket refresh
     * broadcasts set it, and it returns to false only after the products tab has actually redrawn
     * with new data.
     */
    private boolean forceRefresh = false;
    private boolean dataLoaded = false;
    /**
     * Keeps the pending email verification toast to one showing per activity instance.
     */
    private boolean emailVerifyShown = false;

    /**
     * currentFragment is the visible tab and the reference for transitions, back handling and the
     * skip check in activateFragment; previousFragment receives the outgoing tab on each user
     * switch and both are cleared in onDestroy.
     */
    private BaseFragment currentFragment = null;
    private BaseFragment previousFragment = null;
    /**
     * Built once in initViewModel and shown by onBackPressed when the current tab does not consume
     * the back press.
     */
    private Dialog exitDialog = null;
    /**
     * Set when a shop or perille reload broadcast arrives before that tab exists, or after a login
     * error; initViewModel applies the deferred shop and perille reloads and then clears it.
     */
    private boolean pendingRestart = false;
    /**
     * Guards initViewModel so only the first initializeApp call builds the tabs and view model;
     * later calls reuse them.
     */
    private boolean initialized = false;
    /**
     * Read from the RELOAD_TRANSACTIONS start extra; when true every initializeApp pass issues an
     * extra cache_rules refresh.
     */
    private boolean reloadTransactions = false;
    /**
     * Taken from the FAST_LOGIN start extra and handed to the view model before loadUser.
     */
    private boolean fastLogin = false;
    /**
     * Once ten logo taps set it, switching away from the map tab no longer re-adds FLAG_SECURE.
     */
    private boolean screenshotsEnabled = false;
    /**
     * Never reset, so every tap from the tenth onward repeats the toast and clears FLAG_SECURE
     * again.
     */
    private int tapCount = 0;

    /**
     * On RELOAD_USER it reopens the session for the current login and requests a fetch with the
     * force_skip_cache policy. forceRefresh is set first so that the later null-policy call from
     * onUserChanged also redraws the products tab.
     */
    private final BroadcastReceiver userReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each receiver ignores an intent without an action instead of calling equals on null.
            if (action == null)
                return;
            if (action.equals("RELOAD_USER")) {
                String userId = AppSession.getInstance().getUserData().getLogin();
                Navigator.openUserSession(MainActivity.this, userId);
                forceRefresh = true;
                refreshFragments("force_skip_cache", forceRefresh);
            }
        }
    };
    /**
     * On RELOAD_WEBSHOP it clears the shop's cache, redraws it and reloads data when the shop is a
     * BaseWebFragment. If the shop tab does not exist yet, the reload is deferred to initViewModel
     * through pendingRestart.
     */
    private final BroadcastReceiver webShopReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            if (action.equals("RELOAD_WEBSHOP")) {
                if (getShopFragment() != null) {
                    getShopFragment().clearCache();
                    getShopFragment().refreshView();
                    if (getShopFragment() instanceof BaseWebFragment) {
                        ((BaseWebFragment)getShopFragment()).reloadData();
                    }
                } else {
                    // reload it once the fragments are created
                    pendingRestart = true;
                }
            }
        }
    };

    /**
     * On RELOAD_PERILLE it reloads the perille tab, or defers the reload through pendingRestart
     * when that tab has not been created.
     */
    private final BroadcastReceiver perilleReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            if (action.equals("RELOAD_PERILLE")) {
                if (getPerilleFragment() != null) {
                    getPerilleFragment().reloadData();
                } else {
                    // reload it once the fragments are created
                    pendingRestart = true;
                }
            }
        }
    };

    private final BroadcastReceiver pinLockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            if (action.equals("APP_PIN_LOCK")) {
                boolean enabled = intent.getBooleanExtra("APP_PIN_LOCK_ENABLED", false);
            }
        }
    };

    /**
     * On a completed purchase it pushes the view model's current catalog into the products tab,
     * redraws the shop and then moves to the products tab when the result state is -1. An intent
     * without PurchaseResultState also yields -1 through the default, so it moves to products as
     * well.
     */
    private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            if (action.equals("WebShopFragment.ACTION_ON_PURCHASE_COMPLETED")) {
                int resultState = intent.getIntExtra("PurchaseResultState", -1);
                // The current response is read directly rather than from the LiveData; when it is
                // null nothing is pushed, but the tab switch below can still happen.
                ApiResponse response = viewModel.getCurrentResponse();
                if (response != null) {
                    Catalog catalog = (Catalog)response.getData();
                    getProductsFragment().setCatalog(catalog);
                    if (getShopFragment() != null) {
                        getShopFragment().refreshView();
                    }
                }

                // go back to tickets on successful purchase
                if (resultState == -1) {
                    showProducts();
                }
            }
        }
    };

    /**
     * Handles product list refresh requests. forceRefresh is overwritten from REFRESH_VIEW_ID, and
     * a missing extra gives false. The cache policy goes to refreshFragments, and
     * SCROLL_TO_PRODUCTS_ID moves to the products tab or refreshes it.
     */
    private BroadcastReceiver ticketRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            if (action.equals("ProductsListFragment.ACTION_ON_REFRESH_TICKET")) {
                boolean scrollToProducts = intent.getBooleanExtra("ProductsListFragment.SCROLL_TO_PRODUCTS_ID", false);
                forceRefresh = intent.getBooleanExtra("ProductsListFragment.REFRESH_VIEW_ID", false);
                new StringBuilder().append("scroll to products: ").append(scrollToProducts);
                // A missing CACHE_POLICY_ID gives null, which makes refreshFragments redraw from
                // data already held rather than request a fetch; cache_rules is turned into null
                // inside refreshFragments only after the fetch path has been chosen.
                String policy = intent.getStringExtra("ProductsListFragment.CACHE_POLICY_ID");
                refreshFragments(policy, forceRefresh);
                if (scrollToProducts)
                    showProducts();
            }
        }
    };

    /**
     * Runs on each scheduleBackgroundRefresh. firstStart is computed before initialized is set, so
     * setupMainContent receives true only on the first pass, and only then may it switch to the
     * products tab. The two try blocks are separate so a startup failure still lets the background
     * image load.
     */
    private void initializeApp() {
        try {
            boolean firstStart = !initialized;
            if (!initialized) {
                initViewModel();
                initialized = true;
            }
            setupMainContent(firstStart);
            if (reloadTransactions) {
                // This refresh is in addition to the ones setupMainContent already requests.
                viewModel.refresh("cache_rules");
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Exception in starting app");
        }

        try {
            // Picasso's OFFLINE policy serves the background only from cache, with no network
            // request; the HIDE_BACKGROUND flag skips loading entirely.
            ImageLoader.init(this);
            ImageView backgroundImage = findViewById(R.id.mainBackgroundImage);
            if (!FeatureFlags.getInstance().isEnabled("HIDE_BACKGROUND"))
                ImageLoader.loadImage(this, backgroundImage, "background_main", NetworkPolicy.OFFLINE);
        } catch (Exception e) {
            Log.e("MainActivity", "exception in reloading bg", e);
        }
    }

    /**
     * The fragment manager is captured once, when onCreate builds the runnable, and every later
     * post shows the PIN dialog through that same manager.
     */
    private Runnable createStartRunnable() {
        FragmentManager fm = getSupportFragmentManager();
        return () -> {
            startAppInBackground(this, fm);
        };
    }

    /**
     * Builds the tab set and view model in an order the helpers depend on. The shop is added first
     * so currentFragment is set before another tab is attached. The products tab comes after the
     * view model, because attachProductsFragment reads its response LiveData and may hide the
     * current tab. Deferred reloads run only once all tabs exist.
     */
    private synchronized void initViewModel() {
        // Starts from an empty map and container, releasing any tab fragments left over.
        clearFragments();
        addShopFragment();
        setupNavigationMenu();
        // TicketNfcCardService asks this provider which ticket to present.
        TicketNfcCardService.setTicketProvider(new NfcTicketProvider());

        viewModel = new ViewModelProvider(this).get(MainViewModel.class);
        viewModel.setLoginEnabled(false);
        viewModel.setFastLogin(fastLogin);
        viewModel.loadUser();

        // Observers bound to this activity's lifecycle. Response changes redraw the tabs, login
        // requests schedule an error dialog, and status changes map accept, pending, reject and
        // error to actions.
        viewModel.getResponseLiveData().observe(this, this::onUserChanged);
        viewModel.getLoginRequestLiveData().observe(this, this::onLoginRequested);

        viewModel.getStatusLiveData().observe(this, this::onLoginStateChanged);
        addProductsFragment();
        exitDialog = createExitDialog();
        createNotificationChannel();
        if (pendingRestart) {
            // Apply reloads that were requested before the fragments existed
            BaseFragment shopFragment = getShopFragment();
            if (shopFragment != null) {
                BaseWebFragment webFragment = (BaseWebFragment)shopFragment;
                webFragment.clearCache();
                webFragment.reloadData();
            }
            BaseFragment perilleFragment = getPerilleFragment();
            if (perilleFragment != null) {
                perilleFragment.reloadData();
            }

            pendingRestart = false;
        }

        // The session starts only after the observers are registered; a stored share code then
        // opens ShareableActivity on top.
        viewModel.startSession();
        openShareable();
        viewModel.refreshState();
    }

    /**
     * Registers each of the six receivers with BroadcastSender for its single action and records
     * it in the static list that unregisterReceivers consults.
     */
    private void registerReceivers() {
        BroadcastSender.getInstance(this).registerReceiver(purchaseReceiver, new IntentFilter("WebShopFragment.ACTION_ON_PURCHASE_COMPLETED"));
        receivers.add(purchaseReceiver);

        BroadcastSender.getInstance(this).registerReceiver(ticketRefreshReceiver, new IntentFilter("ProductsListFragment.ACTION_ON_REFRESH_TICKET"));
        receivers.add(ticketRefreshReceiver);

        BroadcastSender.getInstance(this).registerReceiver(userReloadReceiver, new IntentFilter("RELOAD_USER"));
        receivers.add(userReloadReceiver);

        BroadcastSender.getInstance(this).registerReceiver(webShopReloadReceiver, new IntentFilter("RELOAD_WEBSHOP"));
        receivers.add(webShopReloadReceiver);

        BroadcastSender.getInstance(this).registerReceiver(perilleReloadReceiver, new IntentFilter("RELOAD_PERILLE"));
        receivers.add(perilleReloadReceiver);

        BroadcastSender.getInstance(this).registerReceiver(pinLockReceiver, new IntentFilter("APP_PIN_LOCK"));
        receivers.add(pinLockReceiver);
    }

    /**
     * Builds an AppPinDialog for the activity and shows it through the given manager; any
     * exception is logged and swallowed so the posted runnable cannot crash the main thread.
     */
    private static void startAppInBackground(FragmentActivity activity, FragmentManager fragmentManager) {
        try {
            AppPinDialog dialog = new AppPinDialog(activity, false);
            dialog.showDialog(fragmentManager, dialog);
        } catch (Exception e) {
            Log.e("MainActivity", "Exception in starting app");
        }
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void dismissAndOpenSettings(Dialog dialog, View v) {
        dialog.dismiss();
        openDataSettings();
    }

    /**
     * The checkbox state becomes the stored preference: checked hides the alert button and stores
     * true.
     */
    private void onGoAwayChecked(CheckBox goAway, View v) {
        setRestrictedDataSetting(goAway.isChecked());
    }

    /**
     * Has two modes. A non-null policy only asks the view model to fetch. A null policy redraws
     * from data already held, and that is the call onUserChanged makes whenever the response
     * LiveData changes. For example, the ticket broadcast with cache_rules leads to
     * viewModel.refresh(null), while onUserChanged reaches the catalog branch.
     */
    private void refreshFragments(String cachePolicy, boolean refreshProductView) {
        if (cachePolicy != null) {
            if (cachePolicy.equals("cache_rules")) {
                // The default cache rule is passed on as null
                cachePolicy = null;
            }
            viewModel.refresh(cachePolicy);
        } else {
            // With no response at all, the products catalog is cleared, the shop redrawn and the
            // login error dialog shown with a null response.
            ApiResponse response = viewModel.getResponseLiveData().getValue();
            if (response != null) {
                Catalog catalog = null;
                try {
                    // Tries the typed getter on the LiveData value first, then falls back to the
                    // view model's current response. Any exception leaves catalog null, which
                    // updateTicketNotifications treats as nothing to do.
                    catalog = viewModel.getResponseLiveData().getValue().getData(Catalog.class);
                    if (catalog == null) {
                        ApiResponse r = viewModel.getCurrentResponse();
                        if (r != null)
                            catalog = (Catalog) r.getData();
                    }
                } catch (Exception e) {
                    Log.e("MainActivity", " " + e);
                }

                // Notifications update whenever a catalog could be read, even if the response is
                // not a success.
                updateTicketNotifications(catalog);
                // Only a successful response replaces the products catalog. forceRefresh is
                // cleared only after the products tab actually redraws, so a requested forced
                // redraw survives a call in which the tab is missing.
                if (response.isSuccess()) {
                    if (getProductsFragment() != null) {
                        getProductsFragment().setCatalog(catalog);
                        if (refreshProductView) {
                            getProductsFragment().refresh(true, ProductsListFragment.REASON_NEW_DATA);
                            forceRefresh = false;
                        }
                    }

                    if (getShopFragment() != null)
                        getShopFragment().refreshView();
                }
            } else {
                if (getProductsFragment() != null)
                    getProductsFragment().clearCatalog();

                if (getShopFragment() != null)
                    getShopFragment().refreshView();

                showLoginError(response);
            }
        }
    }

    /**
     * Called from the bottom navigation listener. It does nothing when no tab is current or the
     * selected id is already current. The map tab (42004) shows reload and allows screenshots, and
     * the perille tab (42005) shows search and help. Every other tab hides those three buttons and
     * re-adds FLAG_SECURE unless screenshots were unlocked.
     */
    private void activateFragment(MenuItem item) {
        final int menuId = item.getItemId();
        String title = item.getTitle().toString();
        BaseFragment current = getCurrentFragment();
        if (current != null && current.getMenuId() != menuId) {
            new StringBuilder().append("activateFragment ").append(menuId).append(": ").append(title);
            if (menuId == 42004) {
                setSearchButtonVisible(false);
                setReloadButtonVisible(true);
                setHelpButtonVisible(false);
                updateScreenshotFlags(true);
            } else {
                if (menuId == 42005) {
                    setSearchButtonVisible(true);
                    setHelpButtonVisible(true);
                } else {
                    setSearchButtonVisible(false);
                    setHelpButtonVisible(false);
                }

                setReloadButtonVisible(false);
                updateScreenshotFlags(false);
            }

            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                BaseFragment show = fragments.get(menuId);
                // The outgoing tab is capped at STARTED and the incoming one allowed to reach
                // RESUMED, so only the visible tab is resumed while hidden tabs keep their state.
                current.setUserVisible(false);
                transaction.setMaxLifecycle(current, Lifecycle.State.STARTED);
                transaction.setMaxLifecycle(show, Lifecycle.State.RESUMED);
                // The animation direction is chosen while currentFragment still points at the
                // outgoing tab.
                setFragmentTransition(show, transaction);
                transaction.hide(current);
                transaction.show(show);
                // A purchase or share code may switch tabs while the activity is stopped behind it.
                transaction.commitAllowingStateLoss();
                // The products tab is told to refresh with reason code 2 instead of only being
                // marked visible.
                if (show instanceof ProductsListFragment) {
                    show.refresh(true, 2);
                } else {
                    show.setUserVisible(true);
                }

                // Reads the outgoing tab because currentFragment is updated only on the next line.
                previousFragment = getCurrentFragment();
                currentFragment = show;
                // false because the user's tap already changed the menu selection; true would call
                // setSelectedItemId and fire this listener again.
                updateTitleAndSelection(show, false);
            } catch (Exception e) {
                Log.e("MainActivity", "Exception when switching fragments", e);
            }
        }
    }

    /**
     * SINGLE_TOP reuses a HelpActivity already on top instead of stacking another. The topic is
     * fixed to perille, and only the perille tab shows the help button.
     */
    private void openHelp() {
        Intent intent = new Intent(MainActivity.this, HelpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("HELP_TOPIC", "perille");
        startActivity(intent);
    }

    private void openDataSettings() {
        // API 28 and later open data usage settings; older versions fall back to wireless
        // settings.
        if (Build.VERSION.SDK_INT >= 28) {
            startActivity(new Intent(Settings.ACTION_DATA_USAGE_SETTINGS));
        } else {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * Adds the products tab and picks its first state from the response already held. With at
     * least one active BoughtProduct it becomes the visible, resumed tab and the menu moves to it.
     * Otherwise it is added hidden and capped at STARTED. Other fragment types are ignored.
     */
    private void attachProductsFragment(BaseFragment fragment) {
        if (fragment instanceof ProductsListFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, fragment, "fragmentProducts");
            // catalog stays null when no response is held or reading it fails.
            Catalog catalog = null;
            if (viewModel.getResponseLiveData().getValue() != null)
                try {
                    catalog = (Catalog) viewModel.getResponseLiveData().getValue().getData();
                } catch (Exception e) {
                    Log.e("MainActivity", " " + e);
                }

            ArrayList<BoughtProduct> activeProducts = BoughtProduct.activeProducts(catalog);
            if (activeProducts.size() > 0) {
                transaction.setMaxLifecycle(fragment, Lifecycle.State.RESUMED);
                transaction.show(fragment);
                setFragmentTransition(fragment, transaction);
                BaseFragment current = getCurrentFragment();
                transaction.hide(current);
                transaction.setMaxLifecycle(current, Lifecycle.State.STARTED);

                // If we have BoughtProducts, show them instead of the shop
                currentFragment = fragment;
                switchToFragment(fragment);
            } else {
                transaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED);
                transaction.hide(fragment);
            }

            // An asynchronous commit, unlike addFragment's commitNow, so the products tab is
            // attached on a later main-thread pass.
            transaction.commit();
        }
    }

    /**
     * Adds a tab hidden and capped at STARTED, committing synchronously so the fragment is
     * attached before the caller continues.
     */
    private void addFragment(BaseFragment fragment, String targetTag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, fragment, targetTag);
        transaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED);
        transaction.hide(fragment);
        transaction.commitNow();
    }

    /**
     * Adds the shop as the visible, resumed tab and makes it current. It also releases the wake
     * lock taken in onCreate and clears the keep-screen-on flag, but only while the lock is still
     * held.
     */
    private void attachWebShop(BaseFragment fragment) {
        if (fragment instanceof WebShopFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, fragment, "fragmentWebShop");
            transaction.setMaxLifecycle(fragment, Lifecycle.State.RESUMED);
            transaction.show(fragment);

            currentFragment = fragment;
            // Release wake lock
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            transaction.commit();
        }
    }

    /**
     * Compares the positions of the two tabs in the bottom menu: moving right slides in from the
     * right, otherwise from the left. getMenuItemIndex gives 0 for an id not in the menu. So a
     * current tab at index 2 and a missing next tab compare 2 < 0, false, and slide left; equal
     * positions slide left too.
     */
    private void setFragmentTransition(BaseFragment next, FragmentTransaction transaction) {
        BaseFragment curr = getCurrentFragment();
        int currentIndex = getMenuItemIndex(curr.getMenuId());
        int nextIndex = getMenuItemIndex(next.getMenuId());
        if (currentIndex < nextIndex)
            transaction.setCustomAnimations(R.anim.switch_right_in, R.anim.switch_right_out);
        else
            transaction.setCustomAnimations(R.anim.switch_left_in, R.anim.switch_left_out);
    }

    public void showLoginError(ApiResponse response) {
        ErrorHandler.showErrorDialog(getSupportFragmentManager(), this, response);
    }

    /**
     * Keeps the products badge and one notification in line with the catalog. Any active product
     * shows the badge, but the notification needs at least one product that is valid now and whose
     * isActive is false. Its when-time is now plus the longest remaining validity. If none
     * qualifies, all of the app's notifications are cancelled and the badge hidden, even one just
     * set above.
     */
    private void updateTicketNotifications(Catalog catalog) {
        // null if the call didn't have a successful reponse
        if (catalog == null)
            return;
        final List<BoughtProduct> boughtProducts = BoughtProduct.activeProducts(catalog);
        boolean haveTransactions = false;
        String msgText = "";
        int msgCount = boughtProducts.size();
        if (msgCount > 0) {
            updateProductsBadge(msgCount);
            // Create an explicit intent for an Activity in your app
            Intent intent = new Intent(this, NotificationProcessActivity.class);
            // From Android 12 (S) a PendingIntent must declare mutability, so FLAG_IMMUTABLE is
            // passed there and no flags on older versions.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE : 0);

            List<BoughtProduct> validProducts = new ArrayList<>();
            long maxValid = 0L;
            for (BoughtProduct product : boughtProducts) {
                // The clock is read per product, so each product is checked against a slightly
                // different instant.
                if (product.isValidAt(Clock.getInstance().now()) && !product.isActive()) {
                    validProducts.add(product);
                }
            }

            for (BoughtProduct product : validProducts) {
                // maxValid keeps the largest remaining time: products with 5 and 20 minutes left
                // end with 20 minutes.
                long remaining = product.remainingMillisAt(Clock.getInstance().now());
                if (maxValid < remaining)
                    maxValid = remaining;

                // msgText names a product only when exactly one product qualifies.
                if (validProducts.size() == 1)
                    msgText = product.getName();
            }

            new StringBuilder().append("time left :").append(maxValid);
            if (validProducts.size() > 0) {
                String activeText = getString(R.string.show_tickets);
                // One qualifying product gives the show string followed by its name; several keep
                // the generic show_tickets text.
                if (!msgText.isEmpty() && validProducts.size() == 1)
                    activeText = getString(R.string.show) + " " + msgText;

                // Posted on ProductsChannel, created in createNotificationChannel. On API 26 and
                // later the channel's low importance and silence apply, and the builder's priority
                // and sound matter only on older versions.
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(this, "ProductsChannel")
                                .setSmallIcon(R.drawable.logo_notification)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(activeText)
                                .setPriority(NotificationCompat.PRIORITY_LOW)
                                .setContentIntent(pendingIntent)
                                .setWhen(Clock.getInstance().now() + maxValid)
                                .setNumber(0)
                                .setSound(null)
                                .setAutoCancel(false);

                // notificationId is a unique int for each notification that you must define
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                // The fixed id 0 makes each call replace the previous notification rather than add
                // another.
                notificationManager.notify(0, builder.build());
                haveTransactions = true;
            }
        }

        if (!haveTransactions) {
            // remove old notification and badge
            cancelNotifications();
            clearProductsBadge();
        }
    }

    private void clearProductsBadge() {
        BadgeDrawable badge = bottomNavigation.getOrCreateBadge(R.id.menu_products);
        badge.setVisible(false);
    }

    private void setHelpButtonVisible(boolean visible) {
        if (helpButton != null)
            helpButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setSearchButtonVisible(boolean visible) {
        if (this.searchButton != null)
            this.searchButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setReloadButtonVisible(boolean visible) {
        if (this.reloadButton != null)
            this.reloadButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A stored true preference always suppresses the warning; otherwise AppSession.hasDataWarning
     * decides.
     */
    private boolean shouldShowDataWarning() {
        if (AppSession.getInstance().getUserData().isShowDataSavingAlert())
            return false;

        return AppSession.getInstance().hasDataWarning(this);
    }

    /**
     * enabled means the user chose to stop seeing the alert. It hides the button and stores the
     * flag that shouldShowDataWarning checks.
     */
    private void setRestrictedDataSetting(boolean enabled) {
        alertButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        AppSession.getInstance().getUserData().setShowDataSavingAlert(enabled);
    }
    /**
     * Runs on every initializeApp pass, after initViewModel on the first. It refreshes session
     * state, schedules the NFC preference and redraws tabs from held data. On the first pass it
     * switches to products when active products exist. It then requests a fetch and updates the
     * data-warning button.
     */
    private void setupMainContent(boolean reloadData) {
        AppSession.getInstance().refreshSession(viewModel);
        if (viewModel != null) {
            viewModel.refreshState();
        }

        // setNfcPreferredService does nothing without window focus, so it runs 500 ms later rather
        // than immediately.
        new Handler(getMainLooper()).postDelayed(() -> {
            setNfcPreferredService();
        }, 500);

        BrightnessHelper.getInstance().apply(this);
        try {
            // A later pass re-adds a missing products tab; this relies on the view model, which
            // exists only after initViewModel.
            if (getProductsFragment() == null) {
                addProductsFragment();
            }

            // With the cache_rules policy this call only requests a fetch; forceRefresh is not
            // consumed here.
            refreshFragments("cache_rules", forceRefresh);
            Catalog catalog = null;
            if (viewModel.getCurrentResponse() != null)
                try {
                    catalog = viewModel.getCurrentResponse().getData(Catalog.class);
                } catch (Exception e) {
                    Log.e("MainActivity", " ", e);
                }

            // re-activate products menu if there is atleast one card
            if (catalog != null && BoughtProduct.activeProducts(catalog).size() > 0 && reloadData) {
                showProducts();
            }
            // This fetch passes the literal cache_rules, whereas refreshFragments above passed
            // null for the same rule. Notifications and the products catalog are then set from the
            // catalog read above, which may be null.
            viewModel.refresh("cache_rules");
            updateTicketNotifications(catalog);
            getProductsFragment().setCatalog(catalog);
        } catch (Exception e) {
            // Any exception, including one from a missing products tab, is logged, and the rest of
            // the method still runs.
            Log.e("MainActivity", "Exception when scrolling to view ", e);
        }

        // A pending message containing emailverify shows the toast once per activity instance;
        // other messages are left alone.
        if (!emailVerifyShown) {
            String pendingMessage = AppSession.getInstance().getPendingMessage();
            if (!pendingMessage.isEmpty()) {
                if (pendingMessage.contains("emailverify")) {
                    showToast(getString(R.string.common_emailverify_pending));
                    emailVerifyShown = true;
                }
            }
        }

        alertButton.setVisibility(shouldShowDataWarning() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns early when a shop tab already exists. Otherwise it clears the map first, so it must
     * be the first tab added; initViewModel calls it right after clearFragments. The shop gets the
     * product command with user login set, becomes the visible tab and is selected in the menu.
     */
    private void addShopFragment() {
        if (getShopFragment() != null) {
            return;
        }

        fragments.clear();
        Bundle args = new Bundle();
        BaseFragment shopFragment = new WebShopFragment();
        args.putString("command", "product");
        args.putBoolean("set_user_login", true);
        shopFragment.setArguments(args);
        shopFragment.setMenuId(R.id.menu_shop);
        fragments.put(shopFragment.getMenuId(), shopFragment);
        attachWebShop(shopFragment);
        // attachWebShop already made the shop current, so the listener fired by this selection
        // finds nothing to switch; only the title and menu highlight change.
        switchToFragment(shopFragment);
    }

    private BaseFragment getProductsFragment() {
        return fragments.get(R.id.menu_products);
    }

    private void addProductsFragment() {
        if (getProductsFragment() != null) {
            return;
        }
        BaseFragment fragment = new ProductsListFragment();
        fragment.setMenuId(R.id.menu_products);
        fragments.put(fragment.getMenuId(), fragment);
        attachProductsFragment(fragment);
        // The callback is set after attaching; when the products tab fires it, the activity moves
        // to the shop through onStartupReady.
        fragment.setRefreshCallback(refreshCallback);
    }

    private BaseFragment getShopFragment() {
        return fragments.get(R.id.menu_shop);
    }

    /**
     * The fragment is created before the URL check, but it is stored and attached only when the
     * timetables URL is non-empty.
     */
    private void addTimetablesFragment() {
        if (getTimetablesFragment() != null) {
            return;
        }

        BaseFragment fragment = new TimetablesFragment();
        String serviceUrl = AppSession.getInstance().getTimetablesUrl();
        if (serviceUrl != null && serviceUrl.length() > 0) {
            Bundle args = new Bundle();
            args.putString("target_url", serviceUrl);
            fragment.setArguments(args);
            fragment.setMenuId(42002);
            fragments.put(fragment.getMenuId(), fragment);
            addFragment(fragment, "fragmentTimetables");
        }
    }

    private BaseFragment getTimetablesFragment() {
        return fragments.get(42002);
    }

    private void addServiceInfoFragment() {
        if (getServiceInfoFragment() != null) {
            return;
        }

        // The service info tab receives no arguments and is added only when its URL is non-empty.
        String serviceUrl = AppSession.getInstance().getServiceInfoUrl();
        if (serviceUrl != null && serviceUrl.length() > 0) {
            BaseFragment fragment = new ServiceInfoFragment();
            fragment.setMenuId(42003);
            fragments.put(fragment.getMenuId(), fragment);
            addFragment(fragment, "fragmentServiceInfo");
        }
    }

    private BaseFragment getServiceInfoFragment() {
        return fragments.get(42003);
    }

    private void addMapFragment() {
        if (getMapFragment() != null) {
            return;
        }

        BaseFragment fragment = new MapWebFragment();
        Bundle args = new Bundle();
        String serviceUrl = AppSession.getInstance().getMapUrl();
        if (serviceUrl != null && serviceUrl.length() > 0) {
            args.putString("target_url", serviceUrl);
            fragment.setArguments(args);
            fragment.setMenuId(42004);
            fragments.put(fragment.getMenuId(), fragment);
            addFragment(fragment, "fragmentMap");
        }
    }

    private BaseFragment getMapFragment() {
        return fragments.get(42004);
    }

    /**
     * setupNavigationMenu has already checked that the URL is non-empty.
     */
    private void addPerilleFragment(String url) {
        if (getPerilleFragment() != null) {
            return;
        }

        BaseFragment fragment = new PerilleFragment();
        Bundle args = new Bundle();
        args.putString("target_url", url);
        fragment.setArguments(args);
        fragment.setMenuId(42005);
        fragments.put(fragment.getMenuId(), fragment);
        addFragment(fragment, "fragmentPerille");
    }

    private BaseFragment getPerilleFragment() {
        return fragments.get(42005);
    }

    private BaseFragment getAccountFragment() {
        return fragments.get(R.id.menu_account);
    }

    /**
     * NativeSettingsFragment and SettingsFragment share the account menu id and the
     * fragmentSettings tag, so whichever is added first occupies the account tab and the other add
     * method returns early.
     */
    private void addLoginFragment() {
        if (getAccountFragment() != null) {
            return;
        }

        BaseFragment fragment = new NativeSettingsFragment();
        fragment.setMenuId(R.id.menu_account);
        fragments.put(fragment.getMenuId(), fragment);
        addFragment(fragment, "fragmentSettings");
    }

    private void addSettingsFragment() {
        if (getAccountFragment() != null) {
            return;
        }

        BaseFragment fragment = new SettingsFragment();
        fragment.setMenuId(R.id.menu_account);
        fragments.put(fragment.getMenuId(), fragment);
        addFragment(fragment, "fragmentSettings");
    }

    /**
     * A single product shows a plain dot through clearNumber, while two or more show the count.
     * Offset and colours are reapplied on every call.
     */
    private void updateProductsBadge(int notificationCount) {
        BadgeDrawable badge = bottomNavigation.getOrCreateBadge(R.id.menu_products);
        badge.setVisible(true);
        if (notificationCount > 1) {
            badge.setNumber(notificationCount);
        } else
            badge.clearNumber();

        badge.setHorizontalOffset((int)DpConverter.dpToPx(this, 8.0F));
        badge.setBackgroundColor(getResources().getColor(R.color.badge_bg_color));
        badge.setBadgeTextColor(getResources().getColor(R.color.badge_text_color));
    }

    /**
     * When products is already current, a switch would do nothing, so the tab is asked to refresh
     * with reason code 2 instead.
     */
    private void showProducts() {
        if (getProductsFragment() != null) {
            if (getProductsFragment() != getCurrentFragment())
                switchToFragment(getProductsFragment());
            else {
                getProductsFragment().refresh(true, 2);
            }
        }
    }

    private void showShop() {
        if (getShopFragment() != null) {
            switchToFragment(getShopFragment());
        }
    }

    /**
     * Switches tabs indirectly: setSelectedItemId fires the navigation listener, and
     * activateFragment there runs the fragment transaction. If the target is already
     * currentFragment, activateFragment returns without one.
     */
    private void switchToFragment(BaseFragment target) {
        updateTitleAndSelection(target, true);
    }

    /**
     * The title comes from the menu item, so a fragment whose id is not in the menu leaves the
     * title unchanged.
     */
    private void updateTitleAndSelection(BaseFragment fragment, boolean updateMenu) {
        MenuItem target = bottomNavigation.getMenu().findItem(fragment.getMenuId());
        if (titleView != null && target != null && target.getTitle() != null) {
            titleView.setText(target.getTitle());
        }

        if (updateMenu)
            bottomNavigation.setSelectedItemId(fragment.getMenuId());
    }

    private BaseFragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Detaches the listener from web fragments and releases each tab before dropping all
     * references and the container's child views.
     */
    public void clearFragments() {
        BaseFragment fragment;
        for (int i = 0; i < fragments.size(); i++) {
            fragment = fragments.valueAt(i);
            if (fragment != null) {
                if (fragment instanceof BaseWebFragment)
                    ((BaseWebFragment)fragment).setListener(null);
                fragment.release();
            }
        }

        fragments.clear();
        container.removeAllViews();
    }

    public void cancelNotifications() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // cancelAll removes every notification this app posted, not only the ticket notification
        // with id 0.
        notificationManager.cancelAll();
    }

    /**
     * The channel is built at default importance, lowered to IMPORTANCE_LOW before registration,
     * and has no sound, vibration or lights; VISIBILITY_PUBLIC shows its full content on the lock
     * screen.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel("ProductsChannel", name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("");
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Adds each optional tab only when its feature flag is on and its URL is present. The fragment
     * is added first, then a menu item with the same id, so selection and lookup agree. Menu order
     * values are 3 for timetables, 5 for service info and map, and 1 for perille. Service info
     * needs a URL longer than 3 characters; the others accept any non-empty URL.
     */
    public void setupNavigationMenu() {
        if (FeatureFlags.getInstance().isEnabled("SHOW_TIMETABLES")) {
            String serviceUrl = AppSession.getInstance().getTimetablesUrl();
            if (serviceUrl != null && serviceUrl.length() > 0) {
                addTimetablesFragment();
                bottomNavigation.getMenu().add(0, 42002, 3, R.string.navigation_timetables);
                bottomNavigation.getMenu().findItem(42002).setIcon(R.drawable.tab_timetables);
                bottomNavigation.getMenu().findItem(42002).setVisible(true);
            }
        }

        if (FeatureFlags.getInstance().isEnabled("SHOW_SERVICE_INFO")) {
            String serviceUrl = AppSession.getInstance().getServiceInfoUrl();
            if (serviceUrl != null && serviceUrl.length() > 3) {
                addServiceInfoFragment();
                bottomNavigation.getMenu().add(0, 42003, 5, R.string.navigation_traffic);
                bottomNavigation.getMenu().findItem(42003).setIcon(R.drawable.tab_info);
                bottomNavigation.getMenu().findItem(42003).setVisible(true);
            }
        }

        if (FeatureFlags.getInstance().isEnabled("SHOW_MAP_VIEW")) {
            String mapUrl = AppSession.getInstance().getMapUrl();
            if (mapUrl != null && mapUrl.length() > 0) {
                addMapFragment();
                bottomNavigation.getMenu().add(0, 42004, 5, R.string.main_page_map_title);
                bottomNavigation.getMenu().findItem(42004).setIcon(R.drawable.tab_map);
                bottomNavigation.getMenu().findItem(42004).setVisible(true);
            }
        }

        if (FeatureFlags.getInstance().isEnabled("SHOW_PERILLE")) {
            String perilleUrl = AppSession.getInstance().getPerilleUrl();
            if (perilleUrl != null && perilleUrl.length() > 0) {
                addPerilleFragment(perilleUrl);
                bottomNavigation.getMenu().add(0, 42005, 1, "Perille");
                bottomNavigation.getMenu().findItem(42005).setIcon(R.drawable.tab_perille);
                bottomNavigation.getMenu().findItem(42005).setVisible(true);
            }
        }

        // Demo builds put SettingsFragment in the account slot; all others use
        // NativeSettingsFragment.
        if (AppConfig.getInstance().isDemo()) {
            addSettingsFragment();
        } else {
            addLoginFragment();
        }
    }

    /**
     * Makes TicketNfcCardService the preferred card emulation service while this activity is in
     * front, and onPause unsets it. The platform honours this only for a foreground activity,
     * hence the focus check, and the API exists from Lollipop.
     */
    private void setNfcPreferredService() {
        try {
            if (hasWindowFocus() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(MainActivity.this);
                if (nfcAdapter != null) {
                    CardEmulation cardEmulation = CardEmulation.getInstance(nfcAdapter);
                    cardEmulation.setPreferredService(MainActivity.this,
                            new ComponentName(MainActivity.this, TicketNfcCardService.class));
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error setting NFC default", e);
        }
    }

    public void showToast(String message) {
        ToastManager.getInstance().show(this, message, -1, -1);
    }

    /**
     * Runs initializeApp 100 ms later on the main thread. onResume calls this below API 29 and
     * onTopResumedActivityChanged from API 29, so only one callback drives it on any API level.
     */
    public void scheduleBackgroundRefresh() {
        new Handler(getMainLooper()).postDelayed(this::initializeApp, 100);
    }

    // Only when not in demo mode and the PIN lock has timed out
    public void scheduleReloadIfNeeded() {
        if (!AppConfig.getInstance().isDemo() && PinLockManager.getInstance().isTimedOut()) {
            scheduleReload();
        }
    }

    /**
     * Removes any PIN dialog already shown and every pending post on handler, then shows a fresh
     * PIN dialog 500 ms later; the null token clears all posts on this handler, not only
     * startRunnable.
     */
    private void scheduleReload() {
        dismissPinDialogs();
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(startRunnable, 500);
    }

    private Dialog createExitDialog() {
        Dialog dialog = new Dialog(this, R.style.AppCompatDialogStyle);
        try {
            // Window changes come before setContentView because requestFeature must precede
            // setting content; failures here are ignored and the dialog is still built.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {

        }
        dialog.setContentView(R.layout.dialog_app_exit);
        TextView header = dialog.findViewById(R.id.exit_header);
        header.setText(R.string.close_application);
        TextView message = dialog.findViewById(R.id.exit_message);
        message.setText(R.string.dlg_exit_message);
        Button cancelButton = dialog.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(v -> {
            dismissExitDialog(dialog, v);
        });

        Button okButton = dialog.findViewById(R.id.buttonOk);
        okButton.setText(getResources().getString(R.string.dlg_exit_title));
        okButton.setOnClickListener(v -> {
            confirmExit(dialog, v);
        });
        return dialog;
    }

    private static void dismissExitDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Calls the superclass back handling directly, bypassing this class's onBackPressed and its
     * dialog, and then exits through AppExit.
     */
    private void confirmExit(Dialog dialog, View v) {
        dialog.dismiss();
        super.onBackPressed();
        AppExit.exit(null);
    }

    /**
     * Removes each DialogFragment tagged AppPinDialog from this activity's fragment manager,
     * committing each removal asynchronously; the local list shadows the tab map field.
     */
    public synchronized void dismissPinDialogs() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof DialogFragment) {
                String tag = fragment.getTag();
                if (tag != null && tag.equals("AppPinDialog")) {
                    fragmentManager.beginTransaction().remove(fragment).commit();
                }
            }
        }
    }

    /**
     * A stored share code opens ShareableActivity with it; SINGLE_TOP avoids stacking a second
     * copy when one is already on top.
     */
    public void openShareable() {
        String url = AppSession.getInstance().getUserData().getShareCode();
        if (url != null && !url.isEmpty()) {
            Intent intent = new Intent();
            intent.setClass(this, ShareableActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("SHARECODE", url);
            startActivity(intent);
        }
    }

    /**
     * Only a true value acts: 500 ms later it marks pendingRestart and shows the error dialog for
     * the current response.
     */
    private void onLoginRequested(Boolean restartApp) {
        if (restartApp != null && restartApp) {
            new Handler(getMainLooper()).postDelayed(this::onLoginComplete, 500);
        }
    }

    private void onLoginComplete() {
        pendingRestart = true;
        ApiResponse response = viewModel.getResponseLiveData().getValue();
        ErrorHandler.showErrorDialog(getSupportFragmentManager(), this, response);
    }

    /**
     * Maps the status key to a state and acts on it. Accept (0) and pending (1) do nothing, and
     * reject (2) logs and shows the error dialog. Error (3) also sets pendingRestart, and any
     * other key stays -1 and is only logged. A null key makes the string switch throw, which the
     * catch logs.
     */
    private void onLoginStateChanged(ApiResponse response) {
        try {
            String key = MainViewModel.statusKey(response);
            int state = -1;
            switch (key) {
                case "accept":
                    state = 0;
                    break;
                case "pending":
                    state = 1;
                    break;
                case "reject":
                    state = 2;
                    break;
                case "error":
                    state = 3;
                    break;
            }

            switch (state) {
                case 0:
                case 1:
                    break;
                case 2: {
                    Log.e("MainActivity", "callback reject: " + LoginErrorBuilder.build(response).getMessage());
                    ErrorHandler.showErrorDialog(getSupportFragmentManager(), this, response);
                    break;
                }
                case 3: {
                    // Error code 5 adds a log line; the dialog is shown either way.
                    if (response.getErrorCode() == 5) {
                        Log.e("MainActivity", "onComplete. Invalid login");
                    }
                    pendingRestart = true;
                    ErrorHandler.showErrorDialog(getSupportFragmentManager(), this, response);
                    break;
                }
                default:
                    Log.e("MainActivity", "Error, in middle state.. ? ");
                    break;
            }
        } catch (Exception e) {
            Log.e("MainActivity", "onChanged exception", e);
        }
    }

    /**
     * refreshFragments reads the same value back from the LiveData, so the response is not passed
     * on; forceRefresh decides whether the products tab redraws.
     */
    private void onUserChanged(ApiResponse response) {
        try {
            refreshFragments(null, forceRefresh);
        } catch (Exception e) {
            Log.e("MainActivity", "onChanged exception", e);
        }
    }

    /**
     * Chooses the ticket the NFC service presents. It prefers the products tab's first product.
     * Only when that tab does not exist does it take the first active product from the session
     * catalog. Any exception, or no product, gives null.
     */
    private class NfcTicketProvider extends TicketNfcCardService.TicketProvider {
        @Override
        public BoughtProduct getTicket() {
            try {
                ArrayList<BoughtProduct> boughtProducts = null;
                Catalog catalog = AppSession.getInstance().getCatalog();
                boughtProducts = BoughtProduct.activeProducts(catalog);
                if (getProductsFragment() != null) {
                    return getProductsFragment().getFirstProduct();
                } else
                    if (boughtProducts.size() > 0) {
                        return boughtProducts.get(0);
                }
            } catch (Exception e) {
                Log.e("MainActivity", "Exception in NFCProvider!", e);
            }

            return null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the chosen language before anything reads resources, so this
        // activity's strings and layouts use it.
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    @Override
    public void onBackPressed() {
        // inform fragments to handle back-event
        try {
            // The current tab gets the first chance at the back press; if it does not consume it,
            // the exit confirmation dialog is shown instead of finishing.
            if (getCurrentFragment() != null && getCurrentFragment().handleBackPress())
                return;
            exitDialog.show();
        } catch (Exception e) {
            Log.e("MainActivity", "Exception " + e.getMessage());
        }
    }

    /**
     * Given to the products tab; when it fires, the activity moves to the shop tab.
     */
    final BaseFragment.RefreshCallback refreshCallback = () -> {
        onStartupReady();
    };

    private void onStartupReady() {
        showShop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up views, listeners, receivers and the PIN handler but builds no tabs; that waits for
     * initializeApp, scheduled from onResume or onTopResumedActivityChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);
        // Keeps the screen on; attachWebShop clears this flag again when it releases a still-held
        // wake lock.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // With this flag, ten taps on the toolbar logo unlock screenshots.
        if (FeatureFlags.getInstance().isEnabled("ALLOW_DEMO_SCREENSHOTS")) {
            ImageView logo = findViewById(R.id.toolbar_logo);
            logo.setOnClickListener(v -> {
                onLogoTapped(v);
            });
        }

        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock acquired with a timeout, so the system drops it after that many
            // milliseconds even if attachWebShop never releases it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    "TransitApp::MainWLTag");
            if (wakeLock != null) {
                wakeLock.acquire(60000000L);
            } else Log.e("MainActivity", "Acquiring a lock failed");
        } catch (Exception e) {
            Log.e("MainActivity", "Acquiring power manager for a lock failed. " + e.getMessage());
        }

        searchButton = findViewById(R.id.main_search_button);
        reloadButton = findViewById(R.id.reload_button);
        helpButton = findViewById(R.id.help_button);
        alertButton = findViewById(R.id.alert_button);
        container = findViewById(R.id.container);
        DataSyncUtils.startSync(this);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        // The listener must exist before any tab is added, because every switch made through
        // switchToFragment runs through it.
        bottomNavigation.setOnNavigationItemSelectedListener(this::onNavigationItemSelected);
        Intent startIntent = getIntent();
        boolean languageChange = false;
        if (startIntent != null) {
            fastLogin = startIntent.getBooleanExtra("FAST_LOGIN", false);
            languageChange = startIntent.getBooleanExtra("LANGUAGE_CHANGE_RESTART", false);
        }
        BrightnessHelper.getInstance().apply(this);
        // Screens start with FLAG_SECURE unless screenshots are already unlocked; activateFragment
        // lifts it only on the map tab.
        if (!screenshotsEnabled)
            preventScreenshots();

        if (reloadButton != null) {
            reloadButton.setOnClickListener(v -> {
                onReloadClicked(v);
            });
        }

        if (searchButton != null) {
            searchButton.setOnClickListener(v -> {
                onSearchClicked(v);
            });
        }

        if (helpButton != null) {
            helpButton.setOnClickListener(v -> {
                onHelpClicked(v);
            });
        }

        if (alertButton != null) {
            alertButton.setOnClickListener(v -> {
                onAlertClicked(v);
            });
        }

        registerReceivers();
        if (FeatureFlags.getInstance().isEnabled("HIDE_MAIN_TITLE")) {
            LinearLayout titleContainer = findViewById(R.id.layout_toolbar_title);
            titleContainer.setVisibility(View.INVISIBLE);
            titleView = null;
        } else {
            titleView = findViewById(R.id.toolbar_title);
        }

        if (startIntent != null) {
            reloadTransactions = startIntent.getBooleanExtra("RELOAD_TRANSACTIONS", false);
            new StringBuilder().append("RELOAD_TRANSACTIONS ").append(reloadTransactions);
        }

        handler = new Handler(getMainLooper());
        startRunnable = createStartRunnable();
        // A restart for a language change skips the PIN check; otherwise the PIN dialog is
        // scheduled only outside demo mode and when the lock has timed out.
        if (!languageChange)
            scheduleReloadIfNeeded();
    }

    /**
     * The reload button only acts when a map tab exists; activateFragment shows it only on that
     * tab.
     */
    private void onReloadClicked(View v) {
        if (getMapFragment() != null) {
            getMapFragment().reloadData();
        }
    }

    /**
     * The search button reloads the perille tab rather than opening a search.
     */
    private void onSearchClicked(View v) {
        if (getPerilleFragment() != null) {
            getPerilleFragment().reloadData();
        }
    }

    private void onHelpClicked(View v) {
        if (getPerilleFragment() != null) {
            openHelp();
        }
    }

    private void onAlertClicked(View v) {
        showRestrictedDataDialog();
    }

    /**
     * The checkbox starts from the stored preference and writes it back on every click, hiding the
     * alert button when checked.
     */
    private void showRestrictedDataDialog() {
        Dialog dialog = new Dialog(this, R.style.AppCompatDialogStyle);
        try {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (Exception e) {

        }
        dialog.setContentView(R.layout.dialog_restricted_background_data);
        Button closeButton = dialog.findViewById(R.id.buttonClose);
        closeButton.setOnClickListener(v -> {
            dismissDialog(dialog, v);
        });

        Button settingsButton = dialog.findViewById(R.id.buttonPhoneSettings);
        settingsButton.setOnClickListener(v -> {
            dismissAndOpenSettings(dialog, v);
        });

        CheckBox goingAwayCheckbox = dialog.findViewById(R.id.checkboxGoAway);
        boolean restricted = AppSession.getInstance().getUserData().isShowDataSavingAlert();
        goingAwayCheckbox.setChecked(restricted);
        goingAwayCheckbox.setOnClickListener(v -> {
            onGoAwayChecked(goingAwayCheckbox, v);
        });
        dialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            ImageLoader.init(this);
            ImageView backgroundImage = findViewById(R.id.mainBackgroundImage);
            // Repeats the offline background load that initializeApp also performs, so the image
            // is refreshed on every start.
            if (!FeatureFlags.getInstance().isEnabled("HIDE_BACKGROUND"))
                ImageLoader.loadImage(this, backgroundImage, "background_main", NetworkPolicy.OFFLINE);
        } catch (Exception e) {
            Log.e("MainActivity", "exception in reloading bg", e);
        }

        // ForegroundTracker is refreshed on both start and stop.
        ForegroundTracker.getInstance().refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ForegroundTracker.getInstance().refresh();
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
        // From API 29 the refresh runs each time this activity becomes top resumed; onResume
        // covers older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isTopResumedActivity) {
            scheduleBackgroundRefresh();
        }
    }

    private boolean onNavigationItemSelected(MenuItem item) {
        // item is in menu -> FragmentList item fragment also exists
        activateFragment(item);
        return true;
    }

    /**
     * Unregisters only receivers still recorded in the static list and removes them from it. The
     * purchase and ticket refresh fields are also set to null, while the other four are final and
     * keep their values.
     */
    private void unregisterReceivers() {
        try {
            if (purchaseReceiver != null && receivers.contains(purchaseReceiver)) {
                BroadcastSender.getInstance(this).unregisterReceiver(purchaseReceiver);
                receivers.remove(purchaseReceiver);
                purchaseReceiver = null;
            }

            if (ticketRefreshReceiver != null && receivers.contains(ticketRefreshReceiver)) {
                BroadcastSender.getInstance(this).unregisterReceiver(ticketRefreshReceiver);
                receivers.remove(ticketRefreshReceiver);
                ticketRefreshReceiver = null;
            }

            if (pinLockReceiver != null && receivers.contains(pinLockReceiver)) {
                BroadcastSender.getInstance(this).unregisterReceiver(pinLockReceiver);
                receivers.remove(pinLockReceiver);
            }

            for (BroadcastReceiver receiver : new BroadcastReceiver[] {userReloadReceiver, webShopReloadReceiver, perilleReloadReceiver}) {
                if (receivers.contains(receiver)) {
                    BroadcastSender.getInstance(this).unregisterReceiver(receiver);
                    receivers.remove(receiver);
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "onDestroy unregister Exception", e);
        }
    }

    @Override
    protected void onDestroy() {
        // Receivers are removed first so no broadcast reaches the activity while the view model
        // and tabs are released; references are dropped before the superclass call.
        unregisterReceivers();
        if (viewModel != null)
            viewModel.release();

        clearFragments();
        currentFragment = null;
        previousFragment = null;
        super.onDestroy();
    }

    private void onLogoTapped(View v) {
        tapCount++;
        if (tapCount >= 10) {
            Toast.makeText(this, "Screenshots are now enabled!", Toast.LENGTH_LONG).show();
            screenshotsEnabled = true;
            allowScreenshots();
        }
    }

    /**
     * Switching to a non-map tab re-adds FLAG_SECURE only while screenshots have not been
     * unlocked.
     */
    private void updateScreenshotFlags(boolean allowShot) {
        if (allowShot) {
            allowScreenshots();
        } else {
            if (!screenshotsEnabled)
                preventScreenshots();
        }
    }

    private void preventScreenshots() {
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception e) {
            Log.e("MainActivity", "Could not set window flags", e);
        }
    }

    private void allowScreenshots() {
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception e) {
            Log.e("MainActivity", "Could not set window flags", e);
        }
    }

    /**
     * Searches the menu in display order. An id that is not found and a missing navigation view
     * both give 0, the same as the first item.
     */
    private int getMenuItemIndex(int menuId) {
        if (bottomNavigation != null) {
            Menu rootMenu = bottomNavigation.getMenu();
            MenuItem menuItem;

            for (int i = 0; i < rootMenu.size(); i++) {
                menuItem = rootMenu.getItem(i);
                if (menuItem.getItemId() == menuId)
                    return i;
            }
        }
        return 0;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Outside demo mode, it records when the app left the foreground; scheduleReloadIfNeeded
        // later asks PinLockManager whether that timed out.
        if (!AppConfig.getInstance().isDemo())
            PinLockManager.getInstance().updateTimeStamp();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(MainActivity.this);
                if (nfcAdapter != null) {
                    CardEmulation cardEmulation = CardEmulation.getInstance(nfcAdapter);
                    // Undoes the preferred service that setNfcPreferredService set while the
                    // activity was in front.
                    cardEmulation.unsetPreferredService(MainActivity.this);
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error setting NFC default", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Below API 29 each resume schedules initializeApp; newer versions rely on
        // onTopResumedActivityChanged, so only one path fires.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            scheduleBackgroundRefresh();
        }
    }
}
