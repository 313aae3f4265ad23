/*
 * Turns navigation in the web shop page into native actions: logout, a user-switch dialog, the
 * travelcard list, share codes and product purchases, while URLs for a matching host segment open
 * in an external viewer. Purchase links go through beginOrder, which loads products and then
 * either opens a purchase or wizard activity or shows an error dialog. The flags
 * navigationInProgress, userSelectOpen and cartScheduled keep repeated links from starting the
 * same work twice. Failures and unbuyable products broadcast RELOAD_WEBSHOP so the page can
 * refresh.
 */
package app.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import user.data.AppConfig;
import app.dialog.MessageDialog;
import errors.LoginErrorBuilder;
import app.helper.ErrorHandler;
import shop.model.ApiResponse;
import shop.model.Product;
import callback.RequestCallback;
import purchase.PurchaseObject;
import session.AppSession;

import java.util.ArrayList;
import java.util.Collections;

import net.valdeza.turunjoukkoliikenne.activities.PurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.SelectPaymentPrePurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.TravelOrderWizardActivity;
import net.valdeza.turunjoukkoliikenne.activities.TravelcardListActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.folix.FolixOrderWizardActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.shareable.ShareableActivity;
import net.payiq.korsisaari.R;

import org.json.JSONObject;

public class WebShopFragment extends BaseWebFragment {

  private androidx.fragment.app.DialogFragment dialogFragment = null;
  /**
   * Set when an order starts, so repeated links do not start a second load. It is cleared on
   * error, on an empty purchase and in onResume.
   */
  private boolean navigationInProgress = false;
  /**
   * Prevents stacked user-select dialogs. openLoginSelection clears it after logout completes,
   * restartOnConfirm on any other answer.
   */
  private boolean userSelectOpen = false;
  /**
   * Keeps scheduleCartPurchase to one pending session refresh; the cart listener clears it on
   * result or failure.
   */
  private boolean cartScheduled = false;
  private LinearLayout loadingBar = null;
  private boolean sharecodeOpen = false;

  /**
   * Launchers are registered at field initialisation, as the Activity Result API requires
   * registration before the fragment is created.
   */
  private final ActivityResultLauncher<Intent> travelcardLauncher =
          registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onTravelcardResult);

  private final ActivityResultLauncher<Intent> sharecodeLauncher =
          registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSharecodeResult);

  /**
   * Exceptions while showing the dialog are logged only, so userSelectOpen may stay set.
   */
  private void showUserSelectDialog() {
    try {

      confirmValidTickets(this::restartOnConfirm);

    } catch (Exception e) {
      Log.e("WebShopFragment", "Exception " + e.getMessage());
    }
  }

  /**
   * With valid tickets, a warning dialog is shown and its button is passed to ok. Otherwise ok
   * runs at once as if the positive button was pressed, so restartOnConfirm logs out straight
   * away.
   */
  private void confirmValidTickets(DialogInterface.OnClickListener ok) {
    boolean dialogShown = false;

    if (AppSession.getInstance().hasValidTickets()) {
      dialogShown = true;

      MessageDialog.showMessageWithListener(
              getActivity().getSupportFragmentManager(),
              R.string.you_have_valid_tickets_title,
              R.string.you_have_valid_tickets_message,
              (dialog, which) -> forwardDialogClick(ok, dialog, which));

    }
    if (!dialogShown) {
      ok.onClick(null, DialogInterface.BUTTON_POSITIVE);
    }
  }

  /**
   * Shows the bad-connection dialog only while the session reports no connection.
   */
  private void showConnectionError() {
    if (!AppSession.getInstance().isConnected()) {
      try {
        MessageDialog
                .showMessage(getActivity().getSupportFragmentManager(), R.string.dlg_bad_connection_title, R.string.dlg_bad_connection_message)
                .setDismissListener(WebShopFragment::onConnectionDialogDismissed);
      } catch (Exception e) {
        Log.e("WebShopFragment", e.getMessage());
      }
    }
  }

  /**
   * Passes null as the dialog, so a listener must rely only on the button code; the dialog is
   * dismissed afterwards.
   */
  private static void forwardDialogClick(DialogInterface.OnClickListener ok, DialogInterface dialog, int which) {
    ok.onClick(null, which);
    dialog.dismiss();
  }

  private static void onConnectionDialogDismissed(DialogInterface dialog) {
  }

  /**
   * Used as the logout completion callback. It opens the start screen at stage 7 and clears
   * userSelectOpen so the next link can show the dialog again.
   */
  private boolean openLoginSelection() {
    final Intent appStartActivity = new Intent(getActivity(), AppStartActivity.class);
    appStartActivity.putExtra("appStartActivityNextStage", 7);
    appStartActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(appStartActivity);
    userSelectOpen = false;
    return true;
  }

  private void restartOnConfirm(DialogInterface dialog, int which) {

    // Only the positive button logs out. Any other choice lets the link open the dialog again.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      AppSession.getInstance().logout(this::openLoginSelection);
    } else {
      userSelectOpen = false;
    }
  }

  private static void onNotBuyableDismissed(DialogInterface dialog) {
  }

  private static void onRejectDismissed(DialogInterface dialog) {
  }

  /**
   * Always returns false. On success it opens the purchase; otherwise it reloads the page, allows
   * new orders and reports the error.
   */
  private boolean handleCartResponse(PurchaseObject purchaseObject, ApiResponse apiResponse) {
    hideLoadingBar();
    if (apiResponse.getStatus() == ApiResponse.STATUS_OK) {
      openPurchase(purchaseObject);
    } else {
      broadcastReload();
      navigationInProgress = false;
      handleOrderError(apiResponse);
    }
    return false;
  }

  /**
   * Any result from the travelcard list, cancelled or not, reloads the web shop.
   */
  private void onTravelcardResult(ActivityResult result) {
    Intent i = new Intent("RELOAD_WEBSHOP");
    if (getActivity() != null) {
      androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }
  }

  private void onSharecodeResult(ActivityResult result) {
    sharecodeOpen = false;

  }

  private boolean openManualLogin() {
    final Intent appStartActivity = new Intent(getActivity(), AppStartActivity.class);
    appStartActivity.putExtra("appStartActivityNextStage", 13);
    // Clearing the task makes the start screen at stage 13 replace every activity on the stack.
    appStartActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(appStartActivity);
    return true;
  }

  private void startCartPurchase() {
    AppSession.getInstance().refreshSession(createCartListener());
  }

  private static void onNotBuyableNowDismissed(DialogInterface dialog) {

  }

  /**
   * The loading bar is shown here and hidden in handleCartResponse when products have loaded.
   */
  private void loadProductsForOrder(ArrayList<String> products) {
    showLoadingBar();
    AppSession.getInstance().getProductManager().loadProducts(products, (PurchaseObject purchaseObject, ApiResponse apiResponse) -> handleCartResponse(purchaseObject, apiResponse));
  }

  private void logoutAndRestart() {
    AppSession.getInstance().logout(this::openManualLogin);
  }

  private void openShareCode() {
    final Intent shareCodeActivity = new Intent(getActivity(), ShareableActivity.class);
    shareCodeActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(shareCodeActivity);
  }

  private void openTravelcardList() {
    if (!AppConfig.getInstance().isSimpleMode()) {
      final Intent listActivity = new Intent(getActivity(), TravelcardListActivity.class);
      listActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      travelcardLauncher.launch(listActivity);
    }
  }

  /**
   * Both outcomes clear cartScheduled, so a later order can schedule another refresh.
   */
  private RequestCallback createCartListener() {
    return (new RequestCallback() {
      @Override
      public boolean onResult(ApiResponse apiResponse) {
        cartScheduled = false;
        return true;
      }

      @Override
      public void onFailure() {
        cartScheduled = false;
      }
    });
  }

  /**
   * Returns true when the URL was handled natively, false to leave it to the web view. Null, empty
   * and about:blank URLs are never handled. Checks run in order, so a URL containing both n-logout
   * and a shop marker only logs out.
   */
  @Override
  protected synchronized boolean handleUrl(String url) {
    if (url == null) {
      return false;
    }
    if (url.isEmpty()) {
      return false;
    }
    // ignore blank page
    if (url.equals("about:blank")) {
      return false;
    }
    String[] segments = url.split("/");
    if (url.contains("n-logout")) {
      logoutAndRestart();
      return true;
    } else if (url.contains("n-goto-userselect")) {
      // Only one user-select dialog is open at a time; the link counts as handled even when
      // ignored.
      if (!userSelectOpen) {
        userSelectOpen = true;
        showUserSelectDialog();
      }
      return true;
    } else if (url.contains("n-travelcard")) {
      openTravelcardList();
      return true;
    } else if (url.contains("n-sharecode")) {
      openShareCode();
      return true;
    } else if (url.contains("shop") && url.contains("n-kutsubussi")) {
      beginOrder(parseUrlArgs(segments));
      return true;
    } else if (segments.length >= 9 && url.contains("shop") && url.contains("n-product")) {
      beginOrder(parseProductList(segments));
      return true;
    } else if (url.contains("shop") && url.contains("n-buy")) {
      beginOrder(parseUrlArgs(segments));
      return true;
    } else {
      // Any other URL is handled only if one slash-separated segment equals this host string
      // exactly; it then opens in an external viewer via ACTION_VIEW.
      boolean foundShopUrl = false;
      for (String segment : segments) {
        if (segment.equals("app.webshop.example")) {
          foundShopUrl = true;
          break;
        }
      }
      if (!foundShopUrl) {
        return false;
      }
      Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      startActivity(viewIntent);
      return true;
    }
  }

  /**
   * Offline, a session refresh is scheduled 500 ms later, but products are still requested
   * straight away.
   */
  protected synchronized void beginOrder(ArrayList<String> products) {
    if (navigationInProgress) {
      return;
    }
    navigationInProgress = true;
    if (!AppSession.getInstance().isConnected()) {
      scheduleCartPurchase();
    }
    loadProductsForOrder(products);
  }

  @Override
  public void onDataChanged() {
    if (AppSession.getInstance().getProductCatalog() == null) {
      showLoadingBar();
    } else {
      hideLoadingBar();
    }
  }

  /**
   * Keeps every other '+'-separated token of segment 7, starting with the first. "a+1+b+2" gives
   * [a, b]; an odd count such as "a+1+b" gives [a], because the loop stops before the unpaired
   * last token.
   */
  public ArrayList<String> parseProductList(String[] args) {

    ArrayList<String> argList = new ArrayList<>();
    Collections.addAll(argList, args);

    // The preset segment lists products and values alternately, separated by '+'
    String presetsStr = args[7];
    ArrayList<String> productSelections = new ArrayList<>();
    String[] parts = presetsStr.split("\\+");
    for (int i = 0; i < parts.length - 1; i += 2) {
      productSelections.add(parts[i]);
    }
    return productSelections;
  }

  public ArrayList<String> parseUrlArgs(String[] args) {
    ArrayList<String> argList = new ArrayList<String>();
    Collections.addAll(argList, args);
    // Keeps segments from index 5 on: 8 segments give the last 3. With fewer than 5, Math.min
    // makes the start equal the size, giving an empty list.
    ArrayList<String> subList = new ArrayList<String>(argList.subList(Math.min(5, argList.size()), argList.size()));
    return subList;
  }

  public void scheduleCartPurchase() {
    if (cartScheduled) {
      return;
    }
    cartScheduled = true;
    new Handler(Looper.getMainLooper())
            .postDelayed(
                    () -> startCartPurchase(),
                    500);
  }

  /**
   * A null purchase or one with no products shows the not-buyable dialog, reloads the page and
   * frees navigationInProgress. A product marked as not buyable only triggers a reload, and the
   * purchase still opens.
   */
  public void openPurchase(PurchaseObject purchase) {

    if (purchase == null) {
      broadcastReload();
      MessageDialog
              .showMessage(getActivity().getSupportFragmentManager(), R.string.not_buyable_now, 0)
              .setDismissListener(WebShopFragment::onNotBuyableNowDismissed);
      navigationInProgress = false;
      return;
    } else if (purchase.getProducts().size() == 0) {
      broadcastReload();
      MessageDialog
              .showMessage(getActivity().getSupportFragmentManager(), R.string.not_buyable_now, 0)
              .setDismissListener(WebShopFragment::onNotBuyableNowDismissed);
      navigationInProgress = false;
      return;
    }
    Product product = purchase.getProduct();
    if (product != null) {
      JSONObject json = product.getJson();
      if (json != null) {
        if (!json.optBoolean("buyable", false)) {
          broadcastReload();
        }
      }
    }
    // In simple mode, each later setClass overrides the earlier one. A product flagged both VINKA
    // and SEMEL with no payment method opens FolixOrderWizardActivity.
    if (AppConfig.getInstance().isSimpleMode()) {
      Intent intent = new Intent();
      intent.setClass(getActivity(), PurchaseActivity.class);
      if (purchase.getPaymentMethod() == null) {
        intent.setClass(getActivity(), SelectPaymentPrePurchaseActivity.class);
      }
      if (purchase.getProduct().getFlags().contains("VINKA")) {
        intent.setClass(getActivity(), TravelOrderWizardActivity.class);
      }
      if (purchase.getProduct().getFlags().contains("SEMEL")) {
        intent.setClass(getActivity(), FolixOrderWizardActivity.class);
      }
      intent.putExtra("PURCHASEOBJECT", purchase);
      intent.putExtra("MessageText", purchase.getProduct().getUniqueKey());
      intent.putExtra("SELECTED_PRODUCTS", purchase.getProduct());
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      getActivity().startActivity(intent);
    } else {
      // Outside simple mode there is no payment-method step. SELECTED_PRODUCTS is added only when
      // a wizard activity is chosen.
      Intent intent = new Intent();
      intent.setClass(getActivity(), PurchaseActivity.class);
      intent.putExtra("PURCHASEOBJECT", purchase);
      Product productItem = purchase.getProduct();
      if (productItem != null) {
        if (productItem.getFlags().contains("VINKA")) {
          intent.setClass(getActivity(), TravelOrderWizardActivity.class);
          intent.putExtra("SELECTED_PRODUCTS", purchase.getProduct());
        }
        if (productItem.getFlags().contains("SEMEL")) {
          intent.setClass(getActivity(), FolixOrderWizardActivity.class);
          intent.putExtra("SELECTED_PRODUCTS", purchase.getProduct());
        }
      }
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      getActivity().startActivity(intent);
    }
  }

  protected void broadcastReload() {
    FragmentActivity fragmentActivity = getActivity();
    if (fragmentActivity != null) {
      Intent reloadIntent = new Intent("RELOAD_WEBSHOP");
      androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(fragmentActivity).sendBroadcast(reloadIntent);
    }
  }

  public void handleOrderError(ApiResponse orderResponse) {

    int error = 0;

    LoginErrorBuilder.ApiError apiError = orderResponse.getError();
    error = orderResponse.getErrorCode();

    // Code 5 goes only to ErrorHandler. Code 27 shows the API message in a dialog, but only when
    // it is non-empty. All other codes go to ErrorHandler and also show its message, if non-empty.
    switch (error) {
      case LoginErrorBuilder.NO_NETWORK: // No connection
        Log.e("WebShopFragment", "No connection " + error);
        showConnectionError();
        break;
      case 5:
        ErrorHandler.handleError(getActivity().getSupportFragmentManager(), getActivity(), orderResponse);
        break;
      case 27:
        Log.e("WebShopFragment", "rejected with message");
        if (apiError.getMessage() != null) {
          if (!"".equals(apiError.getMessage())) {

            String message = apiError.getMessage();

            try {
              MessageDialog
                      .showTitled(getActivity().getSupportFragmentManager(), getString(R.string.not_buyable_now), message)
                      .setDismissListener(WebShopFragment::onRejectDismissed);
            } catch (Exception e) {
              Log.e("WebShopFragment", e.getMessage());
            }
          }
        }
        break;
      default:
        Log.e("WebShopFragment", "Error code " + error);
        try {
          ErrorHandler.handleError(getActivity().getSupportFragmentManager(), getActivity(), orderResponse);

          String message = ErrorHandler.getErrorMessage(apiError, getActivity());

          if (message != null) {
            if (!message.isEmpty()) {
              MessageDialog
                      .showTitled(getActivity().getSupportFragmentManager(), getString(R.string.not_buyable_now), message)
                      .setDismissListener(WebShopFragment::onNotBuyableDismissed);
            }
          }
        } catch (Exception e) {
          Log.e("WebShopFragment", e.getMessage());
        }

        break;
    }
  }

  /**
   * Null-safe because loadingBar is assigned only in onCreateView.
   */
  public void showLoadingBar() {
    if (loadingBar != null) {
      loadingBar.setVisibility(View.VISIBLE);
    }
  }

  public void hideLoadingBar() {
    if (loadingBar != null) {
      loadingBar.setVisibility(View.GONE);
    }
  }

  @Override
  public void onVisibilityChanged(boolean visible) {
    super.onVisibilityChanged(visible);
  }

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    // The bar comes from the layout built by the base class.
    loadingBar = view.findViewById(R.id.loading_products_bar);
    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Returning from a purchase or wizard activity lets a new order start.
    navigationInProgress = false;
  }

  @Override
  public void onStop() {
    super.onStop();
  }
}
