/*
 * Shows a list of regions, each a Properties object, and binds every row together with whether it
 * is the selected region. Rows are reused when Android passes a convertView.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Properties;

import net.valdeza.turunjoukkoliikenne.adapters.RegionSelectLayout;
import net.payiq.korsisaari.R;

public class RegionListAdapter extends BaseAdapter {
  private final Properties preferredRegion;
  private final Properties selectedRegion;
  private final ArrayList<Properties> regions;
  private final LayoutInflater inflater;

  public RegionListAdapter(
      Context context,
      ArrayList<Properties> regions,
      Properties preferredRegion,
      Properties selectedRegion) {
    this.regions = regions;
    inflater = LayoutInflater.from(context);
    this.preferredRegion = preferredRegion;
    this.selectedRegion = selectedRegion;
  }

  @Override
  public Properties getItem(int position) {
    return regions.get(position);
  }

  @Override
  public int getCount() {
    // There is no null check here, so regions must not be null.
    return regions.size();
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    RegionSelectLayout view;

    if (convertView == null) {
      // The layout's root view has to be a RegionSelectLayout for this cast to work.
      view = (RegionSelectLayout) inflater.inflate(R.layout.list_item_region, parent, false);
    } else {
      view = (RegionSelectLayout) convertView;
    }

    Properties item = getItem(position);
    // Compares identity: only the same Properties object passed to the constructor is marked
    // selected, and an equal copy is not.
    boolean isSelected = item == this.selectedRegion;
    view.bind(item, isSelected);
    return view;
  }
}
