package base;

import androidx.fragment.app.Fragment;

import shop.model.BoughtProduct;
import shop.model.Catalog;

/**
 * A screen of an activity that keeps several screens and shows one at a time (AppStartActivity's
 * start-up screens, MainActivity's tabs): the activity tells it when it is shown or hidden, and
 * when Back is pressed while it shows. A tab of the main screen is known by its menu item id, is
 * handed the user's tickets (the Catalog) and is asked first about a back press; each screen
 * overrides what it takes part in.
 */
public class BaseFragment extends Fragment {

    /**
     * The activity shows (true) or hides (false) this screen.
     */
    public void onActivate(boolean start) {
    }

    /**
     * Back was pressed while this screen showed: the screen goes back its own way (AppStartActivity
     * leaves only when its view model's shouldRetry is true).
     */
    public void prepareLogin() {
    }

    /**
     * Told by a tab when the user wants the host to move on (the tickets tab: to the shop).
     */
    public interface RefreshCallback {
        void onRefresh();
    }

    private int menuId;
    private RefreshCallback refreshCallback;

    public int getMenuId() {
        return menuId;
    }

    public void setMenuId(int menuId) {
        this.menuId = menuId;
    }

    /**
     * The host shows (true) or hides the tab.
     */
    public void setUserVisible(boolean visible) {
    }

    public RefreshCallback getRefreshCallback() {
        return refreshCallback;
    }

    public void setRefreshCallback(RefreshCallback refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    /**
     * The tab is shown with its content brought up to date; reload asks for new data as well.
     * reason tells why (the host's own codes).
     */
    public void refresh(boolean reload, int reason) {
        setUserVisible(true);
        refreshView();
        if (reload) {
            reloadData();
        }
    }

    /**
     * Draws the content again from what the tab holds.
     */
    public void refreshView() {
    }

    /**
     * Loads the content again.
     */
    public void reloadData() {
    }

    /**
     * Forgets what the tab has stored of its content.
     */
    public void clearCache() {
    }

    /**
     * True when the tab took the back press (e.g. went back a page).
     */
    public boolean handleBackPress() {
        return false;
    }

    /**
     * The host lets the tab go: it drops what it was told.
     */
    public void release() {
        refreshCallback = null;
    }

    public void setCatalog(Catalog catalog) {
    }

    public void clearCatalog() {
        setCatalog(null);
    }

    /**
     * The ticket the tab shows first; null when it shows none.
     */
    public BoughtProduct getFirstProduct() {
        return null;
    }
}
