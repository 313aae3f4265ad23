package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;

import app.helper.PermissionUtils;
import net.payiq.korsisaari.R;

/**
 * Asks for the location ("permission", navigation code 5): tells why the app wants it and asks
 * the system for the permissions still needed (listed in the view model). Once the request is
 * answered (AppStartActivity.onRequestPermissionsResult), or the user goes on without it, the
 * consumer login follows (6).
 */
public class PermissionFragment extends StartScreenFragment {
    private boolean requested = false;

    public static PermissionFragment newInstance() {
        return new PermissionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permission, container, false);
        Button allowButton = view.findViewById(R.id.permissionAllowButton);
        allowButton.setOnClickListener(v -> requestLocation());
        Button skipButton = view.findViewById(R.id.permissionSkipButton);
        skipButton.setOnClickListener(v -> goOn());
        viewModel.getLocationPermissionAllowed().observe(getViewLifecycleOwner(), this::onPermissionAnswered);
        return view;
    }

    private void requestLocation() {
        List<String> needed = viewModel.getNeededPermissions().getValue();
        if (needed == null || needed.isEmpty()) {
            goOn();
            return;
        }
        requested = true;
        PermissionUtils.requestPermissions(requireActivity(), needed);
    }

    /**
     * Only the answer to this screen's own request, while it shows, takes the start-up on.
     */
    private void onPermissionAnswered(Boolean allowed) {
        if (requested && allowed != null && getTag() != null && getTag().equals(viewModel.getLastFragment())) {
            requested = false;
            goOn();
        }
    }

    private void goOn() {
        viewModel.getNavigationCode().setValue(6);
    }

    @Override
    public void prepareLogin() {
        goOn();
    }
}
