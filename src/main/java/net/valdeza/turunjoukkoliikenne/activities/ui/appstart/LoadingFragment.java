package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import base.BaseFragment;
import net.payiq.korsisaari.R;

/**
 * The wait screen ("loading") shown while a login is cancelled and the session logs out; the view
 * model's answer to the logout takes the start-up on.
 */
public class LoadingFragment extends BaseFragment {

    public static LoadingFragment newInstance() {
        return new LoadingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }
}
