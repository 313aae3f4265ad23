/*
 * Holds the account, product and MobilePay address of one payment so that ViewModelProvider can
 * build a PaymentViewModel with them, since that model has no no-argument constructor.
 */
package payment;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment.PaymentViewModel;

import shop.model.PaymentAccount;
import shop.model.Product;

/**
 * Makes the PaymentViewModel of one payment: the account, the product and the address MobilePay is
 * called at.
 */
public class PaymentViewModelFactory implements ViewModelProvider.Factory {
    private final PaymentAccount account;
    private final Product product;
    private final String mobilePayUri;

    public PaymentViewModelFactory(PaymentAccount account, Product product, String mobilePayUri) {
        this.account = account;
        this.product = product;
        this.mobilePayUri = mobilePayUri;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // A PaymentViewModel is built whatever class is asked for; cast throws ClassCastException
        // when that class cannot hold it.
        return modelClass.cast(new PaymentViewModel(account, product, mobilePayUri));
    }
}
