package app.fragment;

/**
 * Hears the page of a BaseWebFragment: each change of its state, and the end of each load.
 */
public interface WebViewCallback {
    int STATE_LOADING = 1;
    int STATE_FAILED = 2;
    int STATE_LOADED = 3;

    void onStateChanged(int state);

    /**
     * The load is over, loaded or failed.
     */
    void onComplete();
}
