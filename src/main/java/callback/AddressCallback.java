package callback;

import android.location.Address;

/**
 * A trip wizard's step that shows the trip's start and destination: told of both whenever it comes
 * to the screen or one of them changes. Either may be null while it is not chosen yet.
 */
public interface AddressCallback {
    void onAddressesChanged(Address fromAddress, Address toAddress);
}
