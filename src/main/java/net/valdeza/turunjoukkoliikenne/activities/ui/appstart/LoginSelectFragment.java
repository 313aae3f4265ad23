package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.payiq.korsisaari.R;

/**
 * The choice of login ("loginSelect", navigation code 7): log in with an account (13), register
 * one, after the terms of use (9), or go on as a guest (14). Back here leaves the app.
 */
public class LoginSelectFragment extends StartScreenFragment {

    public static LoginSelectFragment newInstance() {
        return new LoginSelectFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_select, container, false);
        view.findViewById(R.id.loginSelectLogin).setOnClickListener(v -> viewModel.getNavigationCode().setValue(13));
        view.findViewById(R.id.loginSelectRegister).setOnClickListener(v -> viewModel.getNavigationCode().setValue(9));
        view.findViewById(R.id.loginSelectVirtual).setOnClickListener(v -> viewModel.getNavigationCode().setValue(14));
        return view;
    }

    /**
     * Back leaves the app only from this screen: AppStartActivity does its default Back when
     * shouldRetry is true.
     */
    @Override
    public void onActivate(boolean start) {
        viewModel.getShouldRetry().setValue(false);
    }

    @Override
    public void prepareLogin() {
        viewModel.getShouldRetry().setValue(true);
    }
}
