/*
 * Offers the two ways to start an order. Each button hands its constant to the listener given
 * through setListener; with no listener set, the tap is dropped.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.folix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import net.payiq.korsisaari.R;

/**
 * The order wizard's first step: the trip starts at an address (ADDRESS) or at a bus stop
 * (BUS_STOP); the listener hears the choice.
 */
public class ChoiceFragment extends Fragment {
    /**
     * These are the values passed to onChoice, which tell the listener the two starts apart.
     */
    public static final int ADDRESS = 1;
    public static final int BUS_STOP = 2;

    public interface ChoiceListener {
        void onChoice(int choice);
    }

    /**
     * A plain field, so a fragment rebuilt by the system has no listener until setListener is
     * called again.
     */
    private ChoiceListener listener;

    public static ChoiceFragment newInstance() {
        return new ChoiceFragment();
    }

    public void setListener(ChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folix_choice, container, false);
        view.findViewById(R.id.btnStartAddress).setOnClickListener(v -> choose(ADDRESS));
        view.findViewById(R.id.btnStartBusStop).setOnClickListener(v -> choose(BUS_STOP));
        return view;
    }

    private void choose(int choice) {
        if (listener != null) {
            listener.onChoice(choice);
        }
    }
}
