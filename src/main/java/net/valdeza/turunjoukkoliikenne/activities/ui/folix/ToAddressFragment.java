package net.valdeza.turunjoukkoliikenne.activities.ui.folix;

import android.location.Address;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONObject;

import app.fragment.TravelOrderToFragment;

/**
 * The order wizard's destination address on the map, as the trip wizard's destination page picks
 * it, with the product's area drawn on it.
 */
public class ToAddressFragment extends TravelOrderToFragment {
    private Address fromAddress;
    private Address toAddress;

    public static ToAddressFragment newInstance(LatLngBounds bounds, Address fromAddress) {
        ToAddressFragment fragment = new ToAddressFragment();
        fragment.setBounds(bounds);
        fragment.fromAddress = fromAddress;
        return fragment;
    }

    public void setListener(AddressCallback listener) {
        setAddressListener(listener);
    }

    /**
     * Only the start button's step (0) goes on: a picked destination moves the wizard on through
     * the address listener alone.
     */
    @Override
    public void setStepListener(StepListener listener) {
        super.setStepListener(step -> {
            if (step == 0) {
                listener.onStep(step);
            }
        });
    }

    public void setProductJson(JSONObject productJson) {
        applyData(productJson);
    }

    /**
     * The start and a destination chosen before; shown once the map is there.
     */
    public void setAddresses(Address fromAddress, Address toAddress) {
        this.fromAddress = fromAddress;
        this.toAddress = toAddress;
        if (getView() != null) {
            onAddressesChanged(fromAddress, toAddress);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onAddressesChanged(fromAddress, toAddress);
    }
}
