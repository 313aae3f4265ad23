/*
 * Drives the login stage of the app start flow from a start-step value held in an
 * AppStartViewModel that is shared with the host activity. onCreateView binds the views, sets
 * viewCreated and observes the step, and onVmStateChanged turns each step into a navigation code,
 * an error panel or the loading card. Steps are handled only while the view model's last fragment
 * equals this fragment's tag. onActivate(true) clears the error code and starts login. The retry
 * button restarts monitoring, and the error OK button reruns startLogin.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.helper.StatusBarColorHelper;
import session.AppSession;
import navigation.Navigator;
import base.BaseFragment;
import model.LoadResult;
import net.payiq.korsisaari.R;
import user.data.AppConfig;

public class ConsumerLoginFragment extends BaseFragment {
    /**
     * Obtained in onAttach from the activity's ViewModelProvider; it stays null if no activity is
     * attached at that point.
     */
    private AppStartViewModel viewModel;
    private Button retryButton;
    private ProgressBar progressSpinner = null;
    private TextView loadingText = null;
    /**
     * Set true once views are bound in onCreateView and reset only in onDestroy; it guards the
     * entry points that touch the views.
     */
    private boolean viewCreated = false;
    private FrameLayout errorView = null;
    private TextView errorDesc = null;
    private CardView loadingScreen;

    /**
     * Does nothing without a context or bound views; otherwise turns the loading card into a
     * no-network notice with a retry button and no spinner.
     */
    private void showNoNetworkError() {
        if(getContext() != null) {
            if(viewCreated) {
                String msg = getContext().getResources().getString(R.string.startup_no_network_no_user_msg);
                loadingText.setText(msg);
                loadingText.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                progressSpinner.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                showLoadingScreen();
            }
        }
    }

    private void showLoadingScreen() {
        loadingScreen.setVisibility(View.VISIBLE);
    }

    private void hideLoadingScreen() {
        loadingScreen.setVisibility(View.GONE);
    }

    private void onErrorOkClicked(View view) {
        startLogin();
    }

    private void onRetryClicked(View view) {
        retryLogin();
    }

    /**
     * Step values handled: -1 (failure), 1 (network result) and 2 (start login); any other value
     * or null leaves the screen unchanged.
     */
    private void onVmStateChanged(Integer state) {
        new StringBuilder().append("VM state ").append(state);
        if(viewModel.getLastFragment().equals(getTag())) { // react only while this fragment is the current one
            if (state != null) {
                boolean propagateError = false;
                switch (state) {
                    // With no credentials result, or login type 0, and ticket sales enabled,
                    // navigation code 18 is set and the method returns before error handling;
                    // every other -1 case shows the view model's error message.
                    case -1:
                        LoadResult result = viewModel.getAccountCredentials().getValue();
                        boolean noLoginType = (result == null || (result != null && result.getLoginType() == 0)); // true if there is no result or its code is 0
                        if(noLoginType) {
                            if(AppConfig.getInstance().isTicketSalesEnabled()) {
                                viewModel.getNavigationCode().setValue(18);
                                return;
                            }
                            else {
                                propagateError = true;
                            }
                        }
                        else {
                            propagateError = true;
                        }
                        break;
                    // With ticket sales enabled, step 1 always shows the no-network notice.
                    case 1:
                        if (AppConfig.getInstance().isTicketSalesEnabled()) {
                            showNoNetworkError();
                            break;
                        }
                        String userPhone = AppSession.getInstance().getUser().getPhone();
                        String accountId = viewModel.getAccountIdentifier();
                        // The account identifier must be non-null and either empty or equal to the
                        // user's phone; e.g. an empty identifier passes, while null falls through
                        // to the no-network notice.
                        if(accountId != null && (userPhone.equals(accountId) || accountId.isEmpty())) {
                            // Needs at least one payment account; navigation code 16 is set only
                            // if checkLoginReady also holds, otherwise the screen stays as it is.
                            // Without accounts, the account error is shown instead.
                            if(AppSession.getInstance().getUser().getPaymentAccounts() != null && AppSession.getInstance().getUser().getPaymentAccounts().size() > 0) {
                                if(viewModel.checkLoginReady()) {
                                    viewModel.getNavigationCode().setValue(16);
                                }
                                break;
                            }
                            showError(viewModel.getAccountErrorMessage());
                            break;
                        }
                        showNoNetworkError();
                        break;
                    case 2:
                        showLoading();
                        viewModel.startLogin();
                        break;
                }

                // An empty or null message leaves the screen unchanged, so a failure without text
                // shows nothing.
                if (propagateError) {
                    String errorMsg = viewModel.getErrorMessage();
                    if(errorMsg != null && !errorMsg.isEmpty()) {
                        showError(errorMsg);
                    }
                }
            }
        }
    }

    public static ConsumerLoginFragment newInstance() {
        ConsumerLoginFragment fragment = new ConsumerLoginFragment();
        Bundle args = new Bundle();
        args.putString("name", "consuLogin");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the region's screen and then sets navigation code 13 in every branch, so neither the
     * Google sign-in state nor the ticket sales setting changes the outcome.
     */
    private synchronized void startLogin() {
        Navigator.openScreen(getContext(), AppSession.getInstance().getRegionName());
        if (viewModel.getGoogleSignedIn().getValue() == Boolean.TRUE) {
            if (!AppConfig.getInstance().isTicketSalesEnabled()) {
                viewModel.getNavigationCode().setValue(13);
            }
            else {
                viewModel.getNavigationCode().setValue(13);
            }
        }
        else {
            viewModel.getNavigationCode().setValue(13);
        }
    }

    /**
     * Requires bound views; it hides the retry button and the loading card so that only the error
     * panel is visible.
     */
    private void showError(String message) {
        retryButton.setVisibility(View.GONE);
        hideLoadingScreen();
        errorView.setVisibility(View.VISIBLE);
        errorDesc.setText(message);
    }

    /**
     * Resets the loading card to its login text with the spinner, hiding the error panel and the
     * retry button.
     */
    private void showLoading() {
        errorView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        loadingText.setText(R.string.app_loading_login);
        loadingText.setVisibility(View.VISIBLE);
        progressSpinner.setVisibility(View.VISIBLE);
        showLoadingScreen();
    }

    /**
     * Only resets the UI and restarts the network check. It does nothing until the view exists.
     */
    private void retryLogin() {
        if(viewCreated) {
            showLoading();
            if (viewModel != null) {
                viewModel.restartMonitoring();
            }
        }
    }

    @Override
    public void onActivate(boolean start) {
        // Acts only when starting with views bound; the error code is set to 0 before login
        // starts.
        if (start && viewCreated) {
            viewModel.getErrorCode().setValue(0);
            showLoading();
            viewModel.startLogin();
        }
    }

    @Override
    public void prepareLogin() {
        try {
            // A null step throws on unboxing and is caught below, so nothing happens in that case;
            // only step 1 reruns startLogin.
            if(viewModel.getStartStep().getValue() == 1) {
                startLogin();
            }
        } catch (Exception ex) {
            new StringBuilder().append("").append(ex);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            viewModel = new ViewModelProvider(activity).get(AppStartViewModel.class);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewCreated = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consumer_login, container, false);
        Button okButton;
        // Sets the status bar colour each time the view is created.
        StatusBarColorHelper.setStatusBarColor(getActivity(), R.color.statusBarColor);

        loadingScreen = view.findViewById(R.id.loadingScreenLayout);
        errorView = view.findViewById(R.id.error_view);
        errorDesc = view.findViewById(R.id.errorDesc);
        okButton = view.findViewById(R.id.errorOkButton);
        okButton.setOnClickListener(this::onErrorOkClicked);
        retryButton = view.findViewById(R.id.noNetworkRetryButton);
        retryButton.setOnClickListener(this::onRetryClicked);
        loadingText = view.findViewById(R.id.loadingText);
        loadingText.setText(R.string.app_loading_login);
        progressSpinner = view.findViewById(R.id.progressSpinner);
        viewCreated = true;
        // The card stays hidden until a step or an activation shows it.
        hideLoadingScreen();
        // Bound to the view lifecycle, so the observer is dropped with the view, and LiveData
        // delivers the current step once the view becomes active.
        viewModel.getStartStep().observe(getViewLifecycleOwner(), this::onVmStateChanged);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
