package net.valdeza.turunjoukkoliikenne.activities.ui.folix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.fragment.TravelOrderFragment;
import app.ui.adapters.PickUpTimeAdapter;
import net.payiq.korsisaari.R;
import util.Clock;

/**
 * The order wizard's last step: the pickup times the server offers; the one tapped goes to the
 * listener (epoch ms).
 */
public class ConfirmFragment extends Fragment {
    private final List<Long> times = new ArrayList<>();
    private PickUpTimeAdapter adapter;
    private TravelOrderFragment.PickupTimeListener listener;

    public static ConfirmFragment newInstance() {
        return new ConfirmFragment();
    }

    public void setListener(TravelOrderFragment.PickupTimeListener listener) {
        this.listener = listener;
    }

    /**
     * The times in the server's format, "yyyy-MM-dd HH:mm:ss"; may come before the list is shown.
     */
    public void setAvailableTimes(List<String> availableTimes) {
        times.clear();
        for (String time : availableTimes) {
            times.add(Clock.getInstance().parseTime(time));
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folix_confirm, container, false);
        adapter = new PickUpTimeAdapter(getActivity(), times, position -> {
            if (listener != null) {
                listener.onTimeSelected(times.get(position));
            }
        });
        ((ListView) view.findViewById(R.id.pickup_time_list)).setAdapter(adapter);
        return view;
    }
}
