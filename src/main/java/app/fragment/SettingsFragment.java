package app.fragment;

import android.os.Bundle;

/**
 * The account tab in the demo, which has no account to manage: the backend's settings page.
 */
public class SettingsFragment extends BaseWebFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() == null) {
            Bundle args = new Bundle();
            args.putString("command", "settings");
            setArguments(args);
        }
        super.onCreate(savedInstanceState);
    }
}
