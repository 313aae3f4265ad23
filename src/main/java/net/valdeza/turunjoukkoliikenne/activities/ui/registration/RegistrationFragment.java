/*
 * Shows a login progress screen for the registration page and runs a session login through one
 * reusable task, with a retry button when it fails. startLogin puts the views into the loading
 * state and posts the task to the main looper. The task's callbacks update its inProgress and
 * failed flags and then post either a listener notification or the no-network message to the
 * activity's main looper. onCreateView must have run before startLogin or the failure path, since
 * both use the views it looks up. The page title goes into the activity-scoped
 * RegistrationViewModel obtained in onCreate.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.registration;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import shop.model.ApiResponse;
import net.payiq.korsisaari.R;
import callback.RequestCallback;
import session.AppSession;

public class RegistrationFragment extends PagedFragment {
    /**
     * Receives a call on the main thread after each successful login. A success changes nothing
     * else on screen, so with no listener set the loading views stay as they are.
     */
    public interface RegistrationListener {
        void onRegistrationStateChanged();
    }

    private ProgressBar progressBar = null;
    private TextView loadingText = null;
    private Button retryButton;

    private RegistrationListener listener;
    private RegistrationViewModel viewModel;
    /**
     * One task instance is reused for every attempt, so its two flags carry the state of the
     * latest attempt between startLogin calls.
     */
    private final LoginTask loginTask = new LoginTask();

    /**
     * Failure view: hides the spinner, shows the retry button and puts the no-network text in the
     * loading label. It runs through the handler that onFailure posts to.
     */
    private void showNoNetworkMessage() {
        showMessage(getResources().getString(R.string.startup_no_network_no_user_msg));
        progressBar.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
    }

    private void onRetryClick(View v) {
        startLogin();
    }

    private class LoginTask implements Runnable {
        boolean inProgress = false;
        boolean failed = false;

        @Override
        public void run() {
            // The callbacks write the flags at once but do not touch views or the listener
            // directly; that work is posted to the activity's main looper.
            AppSession.getInstance().login(new RequestCallback() {
                @Override
                public void onSuccess() {
                    failed = false;
                    inProgress = false;
                    // With no activity attached, the flags are still updated but the listener is
                    // not told.
                    if (getActivity() != null) {
                        Handler uiHandler = new Handler(getActivity().getMainLooper());
                        uiHandler.post(() -> { notifyListener(); });
                    }
                }

                private void notifyListener() {
                    if (listener != null)
                        listener.onRegistrationStateChanged();
                }

                @Override
                public boolean onFailure(ApiResponse response) {
                    failed = true;
                    inProgress = false;
                    // Without an activity the failure is recorded in the flags only, and no retry
                    // button appears until the views are set up again.
                    if (getActivity() != null) {
                        Handler uiHandler = new Handler(getActivity().getMainLooper());
                        uiHandler.post(() -> showNoNetwork(RegistrationFragment.this));
                    }
                    return true;
                }

                private void showNoNetwork(RegistrationFragment fragment) {
                    fragment.showNoNetworkMessage();
                }
            });
        }
    }

    private void showMessage(String message) {
        loadingText.setText(message);
        loadingText.setVisibility(View.VISIBLE);
    }

    void startLogin() {
        // A new attempt starts when none is running or the last one failed, so a call while a
        // login is pending is ignored. Example: the first call sets inProgress to true, and a
        // retry tap before the callback sees failed false and inProgress true, so nothing is
        // posted.
        if (loginTask.failed || !loginTask.inProgress) {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            // The flags are set before posting, so a call that arrives before the task runs is
            // already refused.
            loginTask.inProgress = true;
            loginTask.failed = false;
            loadingText.setText(R.string.app_loading_login);
            retryButton.setVisibility(View.GONE);
            loadingText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // The task runs on a later pass of the main looper, after this method has finished
            // updating the views.
            uiHandler.post(loginTask);
        }
    }

    void setListener(RegistrationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Scoped to the activity, so fragments of the same activity share one
            // RegistrationViewModel and see the title set in onCreateView.
            ViewModelProvider viewModelProvider = new ViewModelProvider(activity);
            viewModel = viewModelProvider.get(RegistrationViewModel.class);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_consumer_login, container, false);
        String title = getResources().getString(R.string.login_btn_registration);
        viewModel.getPageTitle().setValue(title);
        retryButton = view.findViewById(R.id.noNetworkRetryButton);
        loadingText = view.findViewById(R.id.loadingText);
        // This is the initial text; startLogin replaces it with the login text.
        loadingText.setText(R.string.app_loading_registering);
        progressBar = view.findViewById(R.id.progressSpinner);
        retryButton.setOnClickListener((v) -> onRetryClick(v));
        return view;
    }

    @Override
    public void onPause() {
        Log.e("RegFragRegistering", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.e("RegFragRegistering", "onResume");
        super.onResume();
    }
}
