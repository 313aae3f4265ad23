package net.valdeza.turunjoukkoliikenne.activities.ui.folix;

import android.location.Address;

import fragment.TravelOrderSearchFragment;

/**
 * The order wizard's pickup time, as the trip wizard's time step sets it. Its start button asks
 * for step 2 and its destination button for step 3; search only tells the time listener, which
 * starts the query.
 */
public class DateTimeFragment extends TravelOrderSearchFragment {

    public DateTimeFragment() {
        fromStep = 2;
        toStep = 3;
        searchStep = NO_STEP;
    }

    public static DateTimeFragment newInstance(Address fromAddress, Address toAddress) {
        DateTimeFragment fragment = new DateTimeFragment();
        fragment.onAddressesChanged(fromAddress, toAddress);
        return fragment;
    }
}
