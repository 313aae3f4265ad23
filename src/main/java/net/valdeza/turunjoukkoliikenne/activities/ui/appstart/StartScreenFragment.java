package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import base.BaseFragment;

/**
 * A start-up screen of AppStartActivity, working through the activity's AppStartViewModel: its
 * navigation codes take the start-up from screen to screen.
 */
abstract class StartScreenFragment extends BaseFragment {
    AppStartViewModel viewModel;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        viewModel = new ViewModelProvider(requireActivity()).get(AppStartViewModel.class);
    }
}
