package net.valdeza.turunjoukkoliikenne.activities.ui.folix;

import android.location.Address;
import android.location.Location;

import com.google.android.gms.maps.model.LatLngBounds;

import app.fragment.TravelOrderFromFragment;

/**
 * The order wizard's start address on the map, as the trip wizard's start page picks it: select
 * tells the listener the address at once.
 */
public class FromStopFragment extends TravelOrderFromFragment {

    public static FromStopFragment newInstance(LatLngBounds bounds, Location location) {
        FromStopFragment fragment = new FromStopFragment();
        fragment.setBounds(bounds);
        fragment.updateLocation(location);
        return fragment;
    }

    public void setListener(OnAddressListener listener) {
        setAddressListener(listener);
        setConfirmListener(() -> { });
    }

    /**
     * A start chosen before opens the map there; the destination is not shown on this step.
     */
    public void setAddresses(Address fromAddress, Address toAddress) {
        if (fromAddress != null) {
            Location location = new Location("USER");
            location.setLatitude(fromAddress.getLatitude());
            location.setLongitude(fromAddress.getLongitude());
            updateLocation(location);
        }
    }
}
