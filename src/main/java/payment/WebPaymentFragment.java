package payment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment.PaymentViewModel;

/**
 * The payment provider's web page of a payment. The provider's pages are web pages; when the page
 * leaves the web (a link back to the app), the payment step is over and the payment's status is
 * asked.
 */
public class WebPaymentFragment extends Fragment {
    private String url = "";
    private WebView webView;

    /**
     * Loads the page, now or as soon as the fragment has its view.
     */
    public void loadUrl(String url) {
        this.url = url;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_payment, container, false);
        webView = view.findViewById(R.id.paymentWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new PaymentPageClient());
        if (!url.isEmpty()) {
            webView.loadUrl(url);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        webView = null;
        super.onDestroyView();
    }

    private boolean onNavigate(String target) {
        if (target.startsWith("http://") || target.startsWith("https://")) {
            return false;
        }
        new ViewModelProvider(requireActivity()).get(PaymentViewModel.class).checkPaymentStatus();
        return true;
    }

    private class PaymentPageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return onNavigate(request.getUrl().toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String target) {
            return onNavigate(target);
        }
    }
}
