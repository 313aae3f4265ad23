package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.payiq.korsisaari.R;

/**
 * The first start-up screen ("splash", navigation code 3): shown while the app starts; each time
 * it is shown the start-up goes on to setting the app up (4).
 */
public class SplashFragment extends StartScreenFragment {

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onActivate(boolean start) {
        if (start) {
            viewModel.getNavigationCode().setValue(4);
        }
    }
}
