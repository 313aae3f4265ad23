/*
 * Drives a settings screen whose values all come from the shared AppSession singleton and its
 * consumer record: it shows the default payment method and any bonus balance, the language and
 * receipt preferences and theme controls, and it opens further screens. Language and receipt
 * changes go through the consumer's updateSetting call, guarded by the requestPending flag and a
 * loading dialog, and each response updates the consumer before the screen is redrawn or the app
 * is restarted. Redraws happen in updateContent, which runs only while userVisible is set by
 * onResume or setUserVisible. Most navigation first passes requireLogin, which schedules a delayed
 * session refresh when logged out, and then the email verification check. Returning from the
 * travelcard, payment account, coupon and sharing screens refreshes data or sends refresh
 * broadcasts.
 */
package app.fragment;

import app.dialog.MessageDialog;
import app.dialog.OkDialog;
import app.dialog.ProgressDialog;
import app.dialog.AppPinDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.helper.FormatUtils;
import app.helper.ErrorHandler;
import app.helper.PaymentDisplayMaps;
import app.helper.ToastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.valdeza.turunjoukkoliikenne.activities.AboutActivity;
import net.valdeza.turunjoukkoliikenne.activities.ChangePasswordActivity;
import net.valdeza.turunjoukkoliikenne.activities.ConsumerAccountsActivity;
import net.valdeza.turunjoukkoliikenne.activities.CouponCodeActivity;
import net.valdeza.turunjoukkoliikenne.activities.CustomerFeedbackActivity;
import net.valdeza.turunjoukkoliikenne.activities.CustomerMultiFeedbackActivity;
import net.valdeza.turunjoukkoliikenne.activities.LostPasswordActivity;
import net.valdeza.turunjoukkoliikenne.activities.SettingsUserInfoActivity;
import net.valdeza.turunjoukkoliikenne.activities.TermsOfUseActivity;
import net.valdeza.turunjoukkoliikenne.activities.TravelcardListActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.ProductsListFragment;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import base.BaseFragment;
import net.valdeza.turunjoukkoliikenne.activities.ui.changepin.ChangePinActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.shareable.ShareableActivity;
import net.payiq.korsisaari.R;

import org.json.JSONObject;

import shop.model.ApiResponse;
import user.data.AppConfig;
import shop.model.PaymentAccount;

import user.data.ResponseListener;
import user.data.UserPreferences;

import session.AppSession;
import navigation.Navigator;
import callback.ApiResponseCallback;
import callback.RequestCallback;
import catalog.ProductCatalog;
import analytics.AnalyticsEvents;
import util.CategoryRepository;
import config.ConfigProvider;
import broadcast.BroadcastSender;
import features.FeatureFlags;

public class NativeSettingsFragment extends BaseFragment {

    /**
     * Set by scheduleReloadSession and cleared by the session callback on success or failure, so
     * at most one delayed session refresh is queued at a time.
     */
    private boolean reloadPending = false;
    /**
     * True from onResume until onStop, or as set through setUserVisible; updateContent does
     * nothing while this is false.
     */
    private boolean userVisible = false;
    /**
     * Filled from a string resource in onCreateView and shown as a toast by requireLogin; it stays
     * empty if requireLogin runs before the view is created.
     */
    private String webErrorMessage = "";
    /**
     * True between onAttach and onDetach; setUserVisible redraws only while this is set, because
     * updateContent needs the hosting activity.
     */
    private boolean attached = false;

    /**
     * Theme views: darkModeComponent holds the sun and moon buttons and is shown only for modes 2
     * and 3, and the save layout appears only after the user changes the mode.
     */
    private TableLayout darkModeComponent;
    private TableLayout darkModeSwitchLayout;
    private TableLayout darkModeSaveLayout;
    /**
     * Mirrors the consumer's receipt flag; its change listener saves any value that differs from
     * the stored flag.
     */
    private SwitchCompat sendReceiptSwitch;
    private SwitchCompat darkModeSystemSwitch;
    private ImageView currentPaymentIcon;
    private ImageView darkModeIcon;
    private TextView currentPaymentTitle;
    private TextView currentPaymentDescription;
    private TextView iqBonusLeftText;
    private Spinner languageSpinner;
    private ToggleButton darkModeSunButton;
    private ToggleButton darkModeMoonButton;
    private Button darkModeSaveButton;
    private TextView darkModeSystemText;
    private TextView darkModeAppText;

    /**
     * Shared guard for changeLanguage and saveSetting, so only one settings update is in flight;
     * both response handlers clear it before doing anything else.
     */
    private boolean requestPending = false;
    /**
     * At most one loading dialog exists: showLoadingDialog creates it only when this is null, and
     * hideLoadingDialog dismisses it and resets it to null.
     */
    private androidx.fragment.app.DialogFragment loadingDialog = null;
    /**
     * Replaced on each lock PIN click; the previous dialog is dismissed first so two never stack.
     */
    private AppPinDialog syncProgressDialog;
    /**
     * The three launchers are field initializers so they are registered before the fragment is
     * started, as the Activity Result API requires; each routes the returned result to one handler
     * below.
     */
    private final ActivityResultLauncher<Intent> travelcardLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            result -> onTravelcardResult(result)
    );
    private final ActivityResultLauncher<Intent> consumerAccountsLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            result -> onConsumerAccountsResult(result)
    );
    /**
     * Used by both the sharing screen and the coupon screen, so a RESULT_OK from either ends in
     * onShareResult's product refresh broadcast.
     */
    private final ActivityResultLauncher<Intent> shareableLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            result -> onShareResult(result)

    );
    /**
     * The click handlers here and further down are thin wrappers that onCreateView attaches to the
     * rows of the layout.
     */
    private void onChangeUserClick(View view){
        openUserSelection();
    }
    private void onManageUserInfoClick(View view){
        openUserInfoScreen();
        // goto to 'userinfo page'
    }
    /**
     * Flipping the switch from its row fires onReceiptSwitchChanged, which saves the new value, so
     * the row and the switch save the same way.
     */
    private void onSendReceiptClick(View view){
        sendReceiptSwitch.setChecked(!sendReceiptSwitch.isChecked());
    }
    private void onTicketCodeClick(View view){
        openShareableScreen();
        // goto to 'ticketcode page'
    }
    /**
     * The callback from createSessionCallback clears reloadPending on either outcome, which lets a
     * later requireLogin schedule another refresh.
     */
    private void reloadSession(){
        AppSession.getInstance().refreshSession(createSessionCallback());
    }
    /**
     * Clears the pending flag and hides the dialog before the callback runs, so the callback may
     * start a new request. Consumer data is updated from the response before the callback sees it.
     * A failed update shows its error and redraws the screen from the stored data instead.
     */
    private boolean applyConsumerResponse(ResponseListener callback, ApiResponse response){
        requestPending = false;
        hideLoadingDialog();
        if(!response.isSuccess()){
            ErrorHandler.showErrorDialog(getParentFragmentManager(), getActivity(), response);
            updateContent();
            // Returning false here means the language callback never runs, so a failed language
            // update never restarts the app.
            return false;
        }
        JSONObject jsonData = response.getData();
        AppSession.getInstance().getConsumer().updateFromJson(jsonData);
        callback.onResponse(response);
        return true;
    }
    /**
     * Response handler for saveSetting, whatever key was saved. On success the consumer is updated
     * and the screen redrawn so the switch matches the stored value; on failure only the error
     * dialog is shown and the screen is not redrawn. It returns false on both paths.
     */
    private boolean handleReceiptResponse(ApiResponse response){
        requestPending = false;
        hideLoadingDialog();
        if(response.isSuccess()){
            JSONObject jsonData = response.getData();
            AppSession.getInstance().getConsumer().updateFromJson(jsonData);
            updateContent();
        }
        else{
            ErrorHandler.showErrorDialog(getParentFragmentManager(), getActivity(), response);
        }
        return false;
    }

    /**
     * Stores the language through Navigator, then starts AppStartActivity with extras that mark a
     * language change and a transaction reload; the stage value is passed as it stands.
     */
    private boolean restartAppWithLanguage(String language){
        Navigator.setLanguage(getActivity(), language);
        Intent appStartActivity = new Intent(getActivity(), AppStartActivity.class);
        appStartActivity.putExtra("appStartActivityNextStage", 3);
        appStartActivity.putExtra("reloadTransactions", true);
        appStartActivity.putExtra("languageChange", true);
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task, this
        // fragment's host included, before the start screen opens, so all screens are rebuilt
        // under the new language.
        appStartActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(appStartActivity);
        return true;
    }

    /**
     * Success callback for changeLanguage: it hands the restart to AppSession.runTask, logs any
     * exception that call throws, and returns true in every case.
     */
    private boolean restartAfterLanguageChange(String language, ApiResponse response){
        try {
            AppSession.getInstance().runTask(() -> restartAppWithLanguage(language));
        } catch (Exception ex) {
            Log.e("NativeSettingsFragment",  "Exception " + ex.getMessage());
        }
        return true;
    }

    /**
     * Positive answer: the language is saved first and the app restarts only after a successful
     * response. Any other answer restores the spinner; e.g. codes [fi, sv, en], stored fi, user
     * picked en and cancelled, so index 0 is selected again, and the resulting onItemSelected
     * finds the stored language unchanged and opens no dialog.
     */
    private void onLanguageChangeDialogResult(final String newLanguage, final ArrayList<String> languageCodes, final String prevLanguage, DialogInterface dialog, int whichButton){
        if(whichButton == DialogInterface.BUTTON_POSITIVE){
            // Reload application
            changeLanguage((ApiResponse response) -> restartAfterLanguageChange(newLanguage, response), newLanguage);
        }
        else{
            int index = languageCodes.indexOf(prevLanguage);
            if(index >= 0 && index < languageCodes.size()){
                languageSpinner.setSelection(index);
            }
        }
    }


    /**
     * Creates the fragment with an empty argument bundle; nothing in this class reads arguments.
     */
    public static NativeSettingsFragment newInstance() {
        NativeSettingsFragment fragment = new NativeSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public NativeSettingsFragment() {
    }
    /**
     * Synchronized so overlapping calls cannot both replace the field. It shows nothing while
     * verification is pending or when no activity is attached, and it uses
     * dismissAllowingStateLoss so dismissing the old dialog does not throw after the state is
     * saved.
     */
    private synchronized void showSyncProgressDialog(){
        if(isEmailVerificationPending()){
            return;
        }
        if(syncProgressDialog != null){
            syncProgressDialog.dismissAllowingStateLoss();
        }
        if(getActivity() != null){
            syncProgressDialog = new AppPinDialog(getActivity(), true);
            syncProgressDialog.showDialog(getActivity().getSupportFragmentManager(), syncProgressDialog);
        }
    }
    /**
     * The guards run in order: logged out shows a toast and schedules a refresh, unverified shows
     * the verification dialog when that is the reason, and a missing activity silently aborts. The
     * PIN, sharing and coupon screens use the same chain.
     */
    private void openChangePasswordScreen(){
        if(requireLogin()){
            return;
        }
        if(isEmailVerificationPending()){
            return;
        }
        if(getActivity() == null){
            return;
        }
        Intent activityCreate = new Intent();
        activityCreate.setClass(getActivity(), ChangePasswordActivity.class);
        activityCreate.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(activityCreate);
    }

    private synchronized void openChangePinScreen(){
        if(requireLogin()){
            return;
        }
        if(isEmailVerificationPending()){
            return;
        }
        if(getActivity() == null){
            return;
        }
        Intent activityCreate = new Intent();
        activityCreate.setClass(getActivity(), ChangePinActivity.class);
        activityCreate.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(activityCreate);
    }

    /**
     * Has no login or verification check, so the user selection can be opened while logged out;
     * the stage extra is passed as it stands.
     */
    private void openUserSelection(){
        Intent appStartActivity = new Intent(getActivity(), AppStartActivity.class);
        appStartActivity.putExtra("appStartActivityNextStage", 7);
        appStartActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(appStartActivity);
    }

    /**
     * Launched through shareableLauncher rather than startActivity so that its result reaches
     * onShareResult.
     */
    private void openShareableScreen(){
        if(requireLogin()){
            return;
        }
        if(isEmailVerificationPending()){
            return;
        }
        if(getActivity() == null){
            return;
        }
        Intent activityCreate = new Intent();
        activityCreate.setClass(getActivity(), ShareableActivity.class);
        activityCreate.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        shareableLauncher.launch(activityCreate);
    }

    private void openCouponCodeScreen(){
        if(requireLogin()){
            return;
        }
        if(isEmailVerificationPending()){
            return;
        }
        if(getActivity() == null){
            return;
        }
        Intent activityCreate = new Intent();
        activityCreate.setClass(getActivity(), CouponCodeActivity.class);
        activityCreate.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        shareableLauncher.launch(activityCreate);
    }

    /**
     * Defaults to the single feedback screen without extras. When the configured map holds both
     * url and description, the multi-feedback screen gets both, unless hideOldFeedback is true, in
     * which case the single screen gets only the url. Any exception while building or starting the
     * intent is caught and nothing opens.
     */
    private void openCustomerFeedbackScreen(){
        if(requireLogin()){
            return;
        }
        try {
            Intent feedbackIntent = new Intent(getActivity(), CustomerFeedbackActivity.class);
            AppConfig appConfig = ConfigProvider.getConfig();
            String email = AppSession.getInstance().getEmail();
            boolean singleExternalFeedback = CategoryRepository.hideOldFeedback(appConfig);
            HashMap<String, String> feedbackMap = CategoryRepository.getFeedbackUrlData(appConfig, email);
            if(feedbackMap != null && feedbackMap.containsKey("url") && feedbackMap.containsKey("description")){
                if(!singleExternalFeedback){
                    feedbackIntent = new Intent(getActivity(), CustomerMultiFeedbackActivity.class);
                    feedbackIntent.putExtra("ext_url", feedbackMap.get("url"));
                    feedbackIntent.putExtra("ext_description", feedbackMap.get("description"));
                }
                else{
                    feedbackIntent.putExtra("ext_url", feedbackMap.get("url"));
                }
            }
            feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(feedbackIntent);
        } catch (Exception ex) {
        }
    }

    /**
     * Skips the verification check, since password recovery does not need a verified email. The
     * email extra is added only when non-null and non-empty, while goto_login is always true.
     */
    private void openLostPasswordScreen(){
        if(requireLogin()){
            return;
        }
        if(getActivity() == null){
            return;
        }
        Intent activityCreate = new Intent();
        activityCreate.setClass(getActivity(), LostPasswordActivity.class);
        String email = AppSession.getInstance().getEmail();
        if(email != null && !email.isEmpty()){
            activityCreate.putExtra("email", email);
        }
        activityCreate.putExtra("goto_login", true);
        activityCreate.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(activityCreate);
    }

    /**
     * Unlike the other openers there is no null check on the activity here; the result goes to
     * onTravelcardResult.
     */
    private void openTravelcardListScreen( ){
        if(requireLogin()){
            return;
        }
        if(isEmailVerificationPending()){
            return;
        }
        Intent travelcardListIntent = new Intent(getActivity(), TravelcardListActivity.class);
        travelcardListIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        travelcardLauncher.launch(travelcardListIntent);
    }

    /**
     * The result goes to onConsumerAccountsResult, which redraws the payment method from the
     * stored data.
     */
    private void openConsumerAccountsScreen(){
        if(requireLogin()){
            return;
        }
        if(isEmailVerificationPending()){
            return;
        }
        Intent consumerAccountsIntent = new Intent(getActivity(), ConsumerAccountsActivity.class);
        consumerAccountsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        consumerAccountsLauncher.launch(consumerAccountsIntent);
    }

    /**
     * About and terms screens open without any login or verification check.
     */
    private void openAboutScreen(){
        Intent about = new Intent(getActivity(), AboutActivity.class);
        startActivity(about);
    }

    private void openTermsOfUseScreen(){
        Intent termsOfUseActivity = new Intent(getActivity(), TermsOfUseActivity.class);
        startActivity(termsOfUseActivity);
    }

    private void openUserInfoScreen(){
        if(requireLogin()){
            return;
        }
        if(isEmailVerificationPending()){
            return;
        }
        Intent settingsUserInfo = new Intent(getActivity(), SettingsUserInfoActivity.class);
        settingsUserInfo.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(settingsUserInfo);
    }

    /**
     * Both outcomes clear reloadPending; onResult returns true for every response.
     */
    private RequestCallback createSessionCallback(){
         return new RequestCallback() {
            @Override
            public boolean onResult(ApiResponse response) {
                reloadPending = false;
                return true;
            }
            @Override
            public void onFailure() {
                reloadPending = false;
            }
        };
    }

    /**
     * Calls made while a refresh is queued or running return at once, so e.g. three quick clicks
     * while logged out lead to a single refreshSession about 500 ms after the first.
     */
    private void scheduleReloadSession(){
        if(reloadPending){
            return;
        }
        reloadPending = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> reloadSession(), 500);
    }

    /**
     * Ignored while another update is pending, and no dialog or message is shown then. The
     * response passes through applyConsumerResponse, which runs the callback only on success.
     */
    private void changeLanguage(ResponseListener callback, String newLanguage){
        if(requestPending){
            return;
        }
        showLoadingDialog();
        requestPending = true;
        AppSession.getInstance().getConsumer().updateSetting("consumer_str_language", newLanguage, (ApiResponse response) -> applyConsumerResponse(callback, response));
    }

    /**
     * Same guard as changeLanguage; a call made while a request is pending is dropped without
     * saving.
     */
    private void saveSetting(String key,String value){
        if(requestPending){
            return;
        }
        showLoadingDialog();
        requestPending = true;
        AppSession.getInstance().getConsumer().updateSetting(key, value, (ApiResponse response) -> handleReceiptResponse(response));
    }



    /**
     * Fetches the consumer again and updates it from the response, with the loading dialog shown
     * meanwhile. It neither touches requestPending nor calls updateContent, so the screen shows
     * the new data on its next redraw. The analytics reference is sent in the extra fields of the
     * request.
     */
    private void reloadUserData(){
        showLoadingDialog();
        String reference = AnalyticsEvents.createParams("user_update", "Normal user settings reload userdata").get("reference");
        HashMap<String, Object> additionalFields = new HashMap<>();
        additionalFields.put("reference", reference);
        Log.i("NativeSettingsFragment", "doUpdateConsu sending consumerGet");
        AppSession.getInstance().consumerGet(new ApiResponseCallback() {
            @Override
            public boolean onSuccess(ApiResponse apiResponse) {
                JSONObject jsonData = apiResponse.getData();
                AppSession.getInstance().getConsumer().updateFromJson(jsonData);
                hideLoadingDialog();
                return true;
            }

            @Override
            public boolean onError(ApiResponse apiResponse) {
                ErrorHandler.showErrorDialog(getParentFragmentManager(), getActivity(), apiResponse);
                hideLoadingDialog();
                return false;
            }
        }, additionalFields, "force_skip_cache", false);
    }

    /**
     * Also fires when updateContent sets an adapter or a selection, not only on user picks. If the
     * picked code differs from the stored language a restart dialog opens; otherwise the stored
     * index is selected again. E.g. codes [fi, en], stored fi: position 1 asks for a restart,
     * position 0 only reselects 0.
     */
    private void onLanguageSelected(int pos) {
        if(requireLogin()){
            return;
        }
        if(getActivity() == null){
            return;
        }
        ArrayList<String> languageCodes = AppSession.getInstance().getLanguageCodes();
        // Positions outside the list and a null list are ignored, as the listener may report any
        // position.
        if(languageCodes != null && pos >= 0 && pos < languageCodes.size()){
            final String pendingNewLanguage = languageCodes.get(pos);
            final String prevLanguage = AppSession.getInstance().getConsumer().getLanguage();
            // An empty stored language opens no dialog, and its indexOf is normally -1, so the
            // spinner is not reset either.
            if (!prevLanguage.isEmpty() && !prevLanguage.equals(pendingNewLanguage)) {
                MessageDialog.showMessageWithListener(getActivity().getSupportFragmentManager(),
                        R.string.app_name, R.string.change_reboot_txt,(DialogInterface dialog, int whichButton) -> onLanguageChangeDialogResult(pendingNewLanguage, languageCodes, prevLanguage, dialog, whichButton));
            }
            else{
                int index = languageCodes.indexOf(prevLanguage);
                if(index >= 0 && index < languageCodes.size()){
                    languageSpinner.setSelection(index);
                }
            }
        }
    }

    /**
     * Shows, without saving, a payment method when exactly one type is allowed, or two of which
     * one is the bonus type, and the preference has not disabled defaults. The type at index 0 is
     * shown, whichever it is. True tells updatePaymentMethodView to stop there.
     */
    private boolean selectDefaultPaymentMethod(){
        List<String> accountTypes = AppSession.getInstance().getPaymentOptions().getAllowedTypesList();
        if ((accountTypes.size() == 1 || (accountTypes.size() == 2 && accountTypes.contains("IQ_BONUS")))
                && !UserPreferences.getInstance().isDefaultPaymentDisabled()) {
            PaymentAccount account = new PaymentAccount();
            account.setAccountType(accountTypes.get(0));
            showPaymentMethod(account);
            return true;
        }
        return false;
    }

    /**
     * The boolean is stored as the text "true" or "false" under the receipt key.
     */
    private void saveReceiptState(boolean enabled){
        String newState = String.valueOf(enabled);
        saveSetting("consumer_bool_receipt", newState);
    }

    /**
     * Uses the bonus type's logo as the icon; a resource id of 0 leaves the drawable null, which
     * clears the icon. The description is emptied but its visibility is left as it was.
     */
    private void showNoPaymentMethod(){
        final PaymentDisplayMaps        paymentDisplayMaps        = PaymentDisplayMaps.getInstance();
        int                             completeIconId;
        Drawable                        paymentDrawable           = null;
        String                          description;

        completeIconId = paymentDisplayMaps.getLogoResId("IQ_BONUS");
        if(completeIconId != 0){
            paymentDrawable = ContextCompat.getDrawable(getActivity(), completeIconId);
        }
        currentPaymentIcon.setImageDrawable(paymentDrawable);
        description = getString(R.string.no_payment_method_selected_text);
        currentPaymentTitle.setText(description);
        currentPaymentDescription.setText("");
    }

    /**
     * Payment method first, then the language spinner is rebuilt with a fresh adapter on each
     * call, then the receipt switch is set from the consumer. Both the new selection and
     * setChecked reach listeners, which stay quiet because the values match the stored ones.
     */
    private void updateContent(){
        if(!userVisible){
            return;
        }
        int languageIndex = 0;
        updatePaymentMethodView();
        if(getActivity() == null){
            return;
        }
        ArrayList<String> languageCodes = AppSession.getInstance().getLanguageCodes();
        if(languageSpinner != null) {
            ArrayList<String> languageNames = new ArrayList<>();
            for (String language : languageCodes) {
                // Each name is shown in its own language, e.g. "en" becomes "English" and "fi"
                // becomes "suomi".
                Locale locale = new Locale(language);
                String languageDisplayName = locale.getDisplayLanguage(locale);
                languageNames.add(languageDisplayName);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout_item, languageNames);
            languageSpinner.setAdapter(adapter);
            // With one language or none, position 0 is selected and the spinner is disabled, so no
            // other choice is possible.
            if(languageCodes.size() <= 1){
                languageSpinner.setSelection(0);
                languageSpinner.setEnabled(false);
            }
        }
        // A stored language missing from the list gives -1, and the selection is left as it is.
        languageIndex = languageCodes.indexOf(AppSession.getInstance().getConsumer().getLanguage());
        if(languageIndex >= 0 && languageIndex < languageCodes.size()){
            languageSpinner.setSelection(languageIndex);
        }
        boolean receiptEnabled = AppSession.getInstance().getConsumer().isReceiptEnabled();
        sendReceiptSwitch.setChecked(receiptEnabled);
    }
    /**
     * Callers abort when this returns true; the toast shows webErrorMessage and
     * scheduleReloadSession tries to restore the session in the background.
     */
    private boolean requireLogin(){
        if(!AppSession.getInstance().isLoggedIn()){
            ToastManager.getInstance().show(getActivity(), webErrorMessage, -1, 0);
            scheduleReloadSession();
            return true; // Abort because user needs to login to show further information
        }
        return false;
    }

    /**
     * A stored default is shown and the bonus line is computed; without one, the automatic choice
     * or the no-method view is shown and the bonus line keeps its last visibility.
     */
    private void updatePaymentMethodView(){
        int                             creditAccountCount = 0;
        if(getActivity() == null){
            return;
        }
        final PaymentAccount defaultPaymentMethod = AppSession.getInstance().getDefaultAccount();
        if(defaultPaymentMethod == null){
            if(selectDefaultPaymentMethod()){
                // No default payment method saved but only valid payment method available
                return;
            }
            showNoPaymentMethod();
        }
        else{
            showPaymentMethod(defaultPaymentMethod);
            PaymentAccount bestIqBonusAccount = null;
            List<PaymentAccount> accounts = AppSession.getInstance().getConsumer().getPaymentAccounts();
            // Counts the bonus-type accounts and keeps the one with the highest balance; on ties
            // the first stays. E.g. balances 3.0, 5.0, 5.0 keep the second, with a count of 3.
            for(PaymentAccount account : accounts){
                if("IQ_BONUS".equals(account.getAccountType())){
                    creditAccountCount++;
                    // Skips an account unless none is kept yet or its balance is strictly greater.
                    if (bestIqBonusAccount != null && !(bestIqBonusAccount.getBalance() < account.getBalance())) {
                        continue;
                    }
                    bestIqBonusAccount = account;
                }
            }
            // The bonus line appears only for a positive balance, and the account label is
            // appended only when exactly one bonus account exists; e.g. one account with balance
            // 2.5 shows the description followed by its label.
            if(bestIqBonusAccount != null && bestIqBonusAccount.getBalance() > 0.0) {
                String description = getString(R.string.bonus_left_description);
                String bonusDescription = bestIqBonusAccount.getLabel();
                if (creditAccountCount == 1 && bonusDescription != null) {
                    description = String.format("%s %s", description, bonusDescription);
                }
                iqBonusLeftText.setText(description);
                iqBonusLeftText.setVisibility(View.VISIBLE);
            }
            else{
                iqBonusLeftText.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Returns true for any unverified account status, but shows the dialog only when the reason
     * mentions email verification, so other reasons block callers without a message.
     */
    private boolean isEmailVerificationPending(){
        if(!AppSession.getInstance().getConsumer().getAccountStatus().isVerified()){
            String reason = AppSession.getInstance().getConsumer().getAccountStatus().getReason();
            if(reason.contains("emailverify")){
                String txt = getString(R.string.common_emailverify_pending);
                OkDialog.showTitledWithListener(getParentFragmentManager(), txt, (DialogInterface dialog, int whichButton) -> ignoreDialogResult(dialog, whichButton));
            }
            return true;
        }
        return false;
    }
    /**
     * A logo id of 0 clears the icon, and an empty description hides its view so the row does not
     * keep an empty gap.
     */
    private void showPaymentMethod(PaymentAccount paymentAccount){
        final PaymentDisplayMaps        paymentDisplayMaps        = PaymentDisplayMaps.getInstance();
        int                             completeIconId;
        Drawable                        paymentDrawable           = null;
        String                          txt;

        completeIconId = paymentDisplayMaps.getLogoResId(paymentAccount.getAccountType());
        if(completeIconId != 0){
            paymentDrawable = ContextCompat.getDrawable(getActivity(), completeIconId);
        }
        currentPaymentIcon.setImageDrawable(paymentDrawable);
        txt = paymentDisplayMaps.getAccountName(paymentAccount.getAccountType(), getActivity());
        currentPaymentTitle.setText(txt);
        txt = paymentDisplayMaps.getDescription(paymentAccount.getAccountType(), getActivity());
        if(txt.length() > 0){
            currentPaymentDescription.setText(txt);
            currentPaymentDescription.setVisibility(View.VISIBLE);
        }
        else{
            currentPaymentDescription.setText("");
            currentPaymentDescription.setVisibility(View.GONE);

        }
    }

    /**
     * Resetting the field to null lets the next showLoadingDialog create a new dialog; a second
     * call does nothing.
     */
    private void hideLoadingDialog(){
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    /**
     * Does nothing while a dialog exists or when no activity is attached, in which case a later
     * hide finds null and also does nothing.
     */
    private void showLoadingDialog(){
        if (loadingDialog == null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                loadingDialog = ProgressDialog.showProgress(activity.getSupportFragmentManager());
            }
        }
    }

    /**
     * No-op listener for the verification dialog, which only needs to be closed.
     */
    private static void ignoreDialogResult(DialogInterface dialog, int whichButton){
    }
    /**
     * Sends RELOAD_WEBSHOP through BroadcastSender; when the fragment is already detached the
     * broadcast is skipped.
     */
    private void sendReloadWebshopBroadcast() {
        Intent intent = new Intent("RELOAD_WEBSHOP");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            BroadcastSender.getInstance(activity).sendBroadcast(intent);
        }
    }
    /**
     * Runs for every result code: the consumer is fetched again at once and the reload broadcast
     * follows 200 ms later; the activity is checked only when the delayed send runs.
     */
    private void onTravelcardResult(ActivityResult result) {
        reloadUserData();
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = () -> sendReloadWebshopBroadcast();
        handler.postDelayed(runnable, 200);

    }
    /**
     * Sends the same RELOAD_WEBSHOP broadcast as sendReloadWebshopBroadcast, with the same check
     * for an attached activity.
     */
    private void sendReloadWebshopBroadcastAfterReturn() {
        Intent intent = new Intent("RELOAD_WEBSHOP");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            BroadcastSender.getInstance(activity).sendBroadcast(intent);
        }
    }
    /**
     * Redraws from the consumer data already held, with no fetch, then sends the reload broadcast
     * after 200 ms.
     */
    private void onConsumerAccountsResult(ActivityResult result){
        updateContent();
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = () -> sendReloadWebshopBroadcastAfterReturn();
        handler.postDelayed(runnable, 200);
    }
    /**
     * Only a RESULT_OK return sends the products-list refresh intent.
     */
    private static void onShareResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Log.e("NativeSettingsFragment", "goto the products page");
            // The extras ask the products list to scroll to its products and name the cache policy
            // to use for the refresh.
            Intent intent = new Intent(ProductsListFragment.ACTION_ON_REFRESH_TICKET);
            intent.putExtra("ProductsListFragment.SCROLL_TO_PRODUCTS_ID", true);
            intent.putExtra("ProductsListFragment.CACHE_POLICY_ID", "cache_rules");
            // Uses the session's context because this static method has no fragment to get an
            // activity from.
            BroadcastSender.getInstance(AppSession.getInstance().getContext()).sendBroadcast(intent);
        }
    }

    private void onCouponClick(View view){
        openCouponCodeScreen();
    }
    private void onTravelcardClick(View view){
        openTravelcardListScreen();
    }
    private void onFeedbackClick(View view){
        openCustomerFeedbackScreen();
    }
    private void onPinClick(View view){
        openChangePinScreen();
    }
    private void onLockPinClick(View view){
        showSyncProgressDialog();
    }
    private void onChangePasswordClick(View view){
        openChangePasswordScreen();
    }
    private void onLostPasswordClick(View view){
        openLostPasswordScreen();
    }
    private void onPaymentMethodsClick(View view){
        openConsumerAccountsScreen();
    }
    private void onAppInfoClick(View view){
        openAboutScreen();
    }
    private void onTermsClick(View view){
        openTermsOfUseScreen();
    }
    /**
     * Fires on user toggles and on setChecked from code alike; comparing with the stored flag
     * means only real changes are saved. E.g. stored false and updateContent sets false gives no
     * request, while a user toggle to true saves "true".
     */
    private void onReceiptSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        boolean consumerReceiptState = AppSession.getInstance().getConsumer().isReceiptEnabled();

        if (consumerReceiptState == isChecked) {
            return;
        }
        saveReceiptState(isChecked);
    }

    /**
     * Redraws only when the fragment is both visible and attached, as updateContent needs the
     * activity.
     */
    @Override
    public void setUserVisible(boolean isVisibleToUser){
        userVisible = isVisibleToUser;
        if(userVisible && attached){
            updateContent();
        }
    }

    @Override
    public void onAttach(Context context) {
        // Marks the fragment as attached so setUserVisible may redraw from now on.
        super.onAttach(context);
        attached = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before inflating so that requireLogin has its toast text from the first click on.
        webErrorMessage = getString(R.string.web_page_error);
        View rootView = inflater.inflate(R.layout.fragment_native_settings, container, false);

        View settingsChangePaymentMethods = rootView.findViewById(R.id.settings_payment_methods_button);
        currentPaymentIcon = rootView.findViewById(R.id.current_payment_method_icon);
        currentPaymentTitle = rootView.findViewById(R.id.current_payment_method_title);
        currentPaymentDescription= rootView.findViewById(R.id.current_payment_method_description);
        iqBonusLeftText = rootView.findViewById(R.id.settings_iqbonus_left_text);
        View            manageUserInfo                = rootView.findViewById(R.id.settings_manage_user_info);
        View            settingsChangePinCode              = rootView.findViewById(R.id.settings_change_pin_button);
        View            appLockPinCode              = rootView.findViewById(R.id.app_lock_pin_button);
        View            changePassword              = rootView.findViewById(R.id.settings_change_password_button);
        View            lostPassword              = rootView.findViewById(R.id.settings_lost_password_button);
        View            customerFeedback              = rootView.findViewById(R.id.settings_feedback_button);
        View            manageTravelcard              = rootView.findViewById(R.id.settings_manage_travelcards_button);
        sendReceiptSwitch = rootView.findViewById(R.id.settings_send_receipt_switch);
        View            sendReceipt = rootView.findViewById(R.id.settings_send_receipt_button);
        View            settingsAbout              = rootView.findViewById(R.id.settings_app_info_button);
        View            settingsTermsOfUse              = rootView.findViewById(R.id.settings_terms_of_use_button);
        languageSpinner = rootView.findViewById(R.id.settings_language_spinner);
        darkModeSystemSwitch = rootView.findViewById(R.id.settings_dark_mode_switch_system);
        darkModeSunButton = rootView.findViewById(R.id.settings_dark_mode_button_sun);
        darkModeMoonButton = rootView.findViewById(R.id.settings_dark_mode_button_moon);
        darkModeSaveButton = rootView.findViewById(R.id.settings_dark_mode_save_button);
        darkModeSystemText = rootView.findViewById(R.id.settings_dark_mode_system_text);
        darkModeAppText = rootView.findViewById(R.id.settings_dark_mode_app_text);
        darkModeComponent = rootView.findViewById(R.id.dark_mode_component);
        darkModeSaveLayout = rootView.findViewById(R.id.dark_mode_save_button);
        darkModeSwitchLayout = rootView.findViewById(R.id.dark_mode_switch);
        darkModeIcon=rootView.findViewById(R.id.dark_mode_icon);

        // Attached before any setChecked from code; onReceiptSwitchChanged compares with the
        // stored flag, so later redraws do not trigger saves.
        sendReceiptSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onReceiptSwitchChanged(buttonView, isChecked));
        // Accounts without a password get neither the change password row nor the lost password
        // row.
        if(!AppSession.getInstance().getConsumer().getAccountStatus().hasPassword()){
            changePassword.setVisibility(View.GONE);
            lostPassword.setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.settings_change_user).setOnClickListener(v -> onChangeUserClick(v));
        manageUserInfo.setOnClickListener(v -> onManageUserInfoClick(v));
        sendReceipt.setOnClickListener(v -> onSendReceiptClick(v));
        View            ticketCode              = rootView.findViewById(R.id.settings_ticket_code_button);

        // Rows hidden by a feature flag get no click listener, so they cannot act even if shown
        // later.
        if(FeatureFlags.getInstance().isEnabled("HIDE_TICKET_CODE_SETTING")) {
            ticketCode.setVisibility(View.GONE);
        }
        else{
            ticketCode.setOnClickListener(v -> onTicketCodeClick(v));
            ticketCode.setVisibility(View.VISIBLE);
        }

        View            couponCode              = rootView.findViewById(R.id.settings_coupon_code_button);

        if(FeatureFlags.getInstance().isEnabled("HIDE_COUPON_CODE_SETTING")) {
            couponCode.setVisibility(View.GONE);
        }
        else{
            couponCode.setOnClickListener(v -> onCouponClick(v));
            couponCode.setVisibility(View.VISIBLE);
        }



        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                onLanguageSelected(pos);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        String darkModeActiveText = getString(R.string.settings_dark_mode_text);
        String lightModeActiveText =  getString(R.string.settings_light_mode_text);

        // Night bits of the app's current configuration, read once here; the save handler below
        // keeps using this value.
        int currentNightMode =  (AppSession.getInstance().getContext().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK);
        // Devices at API 28 or lower get the theme rows hidden; the mode code below still runs on
        // them.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
            darkModeSwitchLayout.setVisibility(View.GONE);
            darkModeComponent.setVisibility(View.GONE);
            darkModeSaveLayout.setVisibility(View.GONE);
        }
        // The icon reflects the theme now shown, not the stored mode.
        if (currentNightMode == Configuration.UI_MODE_NIGHT_NO) {
            darkModeIcon.setImageResource(R.drawable.ic_sun_icon);

        }
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            darkModeIcon.setImageResource(R.drawable.ic_moon);
        }
        
        // A missing stored mode defaults to 1, which follows the system; it is not saved here.
        if (!(AppSession.getInstance().getConsumer().hasThemeMode())) {
            AppSession.getInstance().getConsumer().setThemeMode(1);
        }
        // Mode 1 follows the system: the default night mode is flipped only when it contradicts
        // the current configuration, e.g. light configuration with MODE_NIGHT_YES becomes
        // MODE_NIGHT_NO.
        if(AppSession.getInstance().getConsumer().getThemeMode() ==1){
                darkModeComponent.setVisibility(View.GONE);
                darkModeSaveLayout.setVisibility(View.GONE);
                darkModeSystemSwitch.setChecked(true);
            if (currentNightMode == Configuration.UI_MODE_NIGHT_NO
                    && AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            if (currentNightMode == Configuration.UI_MODE_NIGHT_YES
                    && AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            }
        }
        // Mode 2 is light: the sun button is checked and disabled so it cannot be unchecked, and
        // the moon button is dimmed but clickable.
        if(AppSession.getInstance().getConsumer().getThemeMode() ==2){
            darkModeComponent.setVisibility(View.VISIBLE);
            darkModeSaveLayout.setVisibility(View.GONE);
            darkModeSunButton.setChecked(true);
            darkModeMoonButton.setChecked(false);
            darkModeSystemSwitch.setChecked(false);
            darkModeSunButton.setEnabled(false);
            darkModeMoonButton.setEnabled(true);
            darkModeMoonButton.setAlpha(0.5f);
            darkModeAppText.setText(lightModeActiveText);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // Mode 3 is dark, the mirror image of mode 2 with the moon button checked and disabled.
        if(AppSession.getInstance().getConsumer().getThemeMode() ==3){
            darkModeComponent.setVisibility(View.VISIBLE);
            darkModeSaveLayout.setVisibility(View.GONE);
            darkModeMoonButton.setChecked(true);
            darkModeSunButton.setChecked(false);
            darkModeSystemSwitch.setChecked(false);
            darkModeMoonButton.setEnabled(false);
            darkModeSunButton.setEnabled(true);
            darkModeSunButton.setAlpha(0.5f);
            darkModeAppText.setText(darkModeActiveText);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        // The switch, sun and moon handlers only change the chosen mode and show the save button.
        // The theme itself is applied and stored when Save is pressed.
        darkModeSystemSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(darkModeSystemSwitch.isChecked()){
                    AppSession.getInstance().getConsumer().setThemeMode(1);
                    darkModeSaveLayout.setVisibility(View.VISIBLE);
                    darkModeComponent.setVisibility(View.GONE);

                }
                else if(!darkModeSystemSwitch.isChecked()){
                    darkModeSaveLayout.setVisibility(View.VISIBLE);
                    darkModeComponent.setVisibility(View.VISIBLE);
                    if(AppSession.getInstance().getConsumer().getThemeMode() ==1){
                        AppSession.getInstance().getConsumer().setThemeMode(2);
                        darkModeSunButton.setChecked(true);
                        darkModeMoonButton.setChecked(false);
                        darkModeMoonButton.setAlpha(0.5f);
                        darkModeSunButton.setAlpha(1);
                        darkModeAppText.setText(lightModeActiveText);
                    }
                }
            }
        });
        darkModeSunButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click that unchecks the sun button changes nothing, so the stored mode is not
                // left empty; the moon handler below works the same way.
                if(darkModeSunButton.isChecked()) {
                    AppSession.getInstance().getConsumer().setThemeMode(2);
                    darkModeSaveLayout.setVisibility(View.VISIBLE);
                    darkModeSystemSwitch.setChecked(false);
                    darkModeMoonButton.setChecked(false);
                    darkModeMoonButton.setAlpha(0.5f);
                    darkModeSunButton.setAlpha(1);
                    darkModeMoonButton.setEnabled(true);
                    darkModeAppText.setText(lightModeActiveText);
                }
            }

        });
        darkModeMoonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(darkModeMoonButton.isChecked()){
                    AppSession.getInstance().getConsumer().setThemeMode(3);
                    darkModeSaveLayout.setVisibility(View.VISIBLE);
                    darkModeSystemSwitch.setChecked(false);
                    darkModeSunButton.setChecked(false);
                    darkModeSunButton.setAlpha(0.5f);
                    darkModeMoonButton.setAlpha(1);
                    darkModeSunButton.setEnabled(true);
                    darkModeAppText.setText(darkModeActiveText);
                }
            }
        });

        // Applies the chosen mode the same way as the code above, stores it, then starts
        // AppStartActivity so screens are rebuilt with the new theme.
        darkModeSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each stored mode selects the night mode with the same rules used when the view
                // was created, using the configuration read then.
                if(darkModeSaveButton.isPressed() & AppSession.getInstance().getConsumer().getThemeMode() ==1) {
                    if (currentNightMode == Configuration.UI_MODE_NIGHT_NO
                            && AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    }
                    if (currentNightMode == Configuration.UI_MODE_NIGHT_YES
                            && AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

                    }
                }
                if (darkModeSaveButton.isPressed()&AppSession.getInstance().getConsumer().getThemeMode() ==2) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

                }
                if (darkModeSaveButton.isPressed()&AppSession.getInstance().getConsumer().getThemeMode() ==3) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }

                // The chosen mode is stored before AppStartActivity starts, so the start screen
                // can read it.
                AppSession.getInstance().getConsumer().saveThemeMode();
                Intent appStartAct = new Intent(getActivity(),AppStartActivity.class);
                startActivity(appStartAct);
            }
        });
        manageTravelcard.setOnClickListener(v -> onTravelcardClick(v));
        customerFeedback.setOnClickListener(v -> onFeedbackClick(v));

        settingsChangePinCode.setOnClickListener(v -> onPinClick(v));

        appLockPinCode.setOnClickListener(v -> onLockPinClick(v));

        changePassword.setOnClickListener(v -> onChangePasswordClick(v));

        lostPassword.setOnClickListener(v -> onLostPasswordClick(v));

        settingsChangePaymentMethods.setOnClickListener(v -> onPaymentMethodsClick(v));

        settingsAbout.setOnClickListener(v -> onAppInfoClick(v));

        settingsTermsOfUse.setOnClickListener(v -> onTermsClick(v));

        // Without a product catalog or with no travelcards in it, the travelcard management row is
        // hidden.
        ProductCatalog productCatalog = AppSession.getInstance().getProductCatalog();
        if(productCatalog != null){
            ArrayList<String> travelcards = productCatalog.getTravelcards();
            if(travelcards == null || travelcards.size() == 0){
                //No travelcards->disabled travelcard management
                manageTravelcard.setVisibility(View.GONE);
            }
        }
        else{
            manageTravelcard.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so setUserVisible no longer redraws once the activity is gone.
        attached = false;
    }
    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed here; a response that arrives later calls hideLoadingDialog
        // again and finds null.
        hideLoadingDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the redraw because updateContent returns early while it is false.
        userVisible = true;
        // A logged-out user gets a background session refresh; the redraw below still runs with
        // the data at hand.
        if(!AppSession.getInstance().isLoggedIn()){
            scheduleReloadSession();
        }
        updateContent();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared so that callbacks arriving while the screen is hidden do not redraw it.
        userVisible = false;
    }

}
