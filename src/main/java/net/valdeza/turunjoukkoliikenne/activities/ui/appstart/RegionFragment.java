package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Locale;
import java.util.Properties;

import app.helper.AssetsPropertyReader;
import app.ui.adapters.RegionListAdapter;
import net.payiq.korsisaari.R;
import session.AppSession;
import sync.DataSyncUtils;

/**
 * The region picker ("region", navigation codes 1 and 12): lists the regions of the settings
 * assets; the one picked becomes the device's region and the start-up goes on (2).
 */
public class RegionFragment extends StartScreenFragment {

    public static RegionFragment newInstance() {
        return new RegionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_region, container, false);
        AssetsPropertyReader reader = AssetsPropertyReader.getInstance();
        // The region of the device's country is the preferred one; the device's region, once
        // chosen, is marked.
        Properties preferred = reader.findConfigForRegion(Locale.getDefault().getCountry());
        String current = AppSession.getInstance().getRegionName();
        Properties selected = current != null && !current.isEmpty() ? reader.findConfigForRegion(current) : null;
        ListView regionList = view.findViewById(R.id.regionList);
        regionList.setAdapter(new RegionListAdapter(requireContext(), reader.getConfigs(), preferred, selected));
        regionList.setOnItemClickListener(this::onRegionClicked);
        return view;
    }

    private void onRegionClicked(AdapterView<?> parent, View view, int position, long id) {
        Properties region = (Properties) parent.getItemAtPosition(position);
        DataSyncUtils.setRegion(requireContext(), region.getProperty("region"));
        viewModel.getNavigationCode().setValue(2);
    }
}
