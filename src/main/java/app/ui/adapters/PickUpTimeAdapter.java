/*
 * Lists pickup times, each row holding a select button whose click reports the row position
 * through ResultCallback. A time is shown with FormatUtils.formatDate, or as only a clock time
 * when it falls on today.
 */
package app.ui.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import app.helper.FormatUtils;
import app.helper.ResultCallback;

import java.util.List;

import net.valdeza.turunjoukkoliikenne.adapters.PickUpTimeLayout;
import net.payiq.korsisaari.R;

public class PickUpTimeAdapter extends BaseAdapter {
  /**
   * Epoch milliseconds, as DateUtils.isToday and the time formatter read them; null gives zero
   * rows.
   */
  private final List<Long> timestamps;
  private final LayoutInflater inflater;
  private final ResultCallback listener;

  public PickUpTimeAdapter(
      Context context, List<Long> timestamps, ResultCallback listener) {
    this.timestamps = timestamps;
    inflater = LayoutInflater.from(context);
    this.listener = listener;
  }

  @Override
  public Long getItem(int position) {
    return timestamps.get(position);
  }

  @Override
  public int getCount() {
    if (timestamps != null) {
      return timestamps.size();
    } else {
      return 0;
    }
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    PickUpTimeLayout view;

    if (convertView == null) {
      // The layout's root view has to be a PickUpTimeLayout for this cast to work.
      view = (PickUpTimeLayout) inflater.inflate(R.layout.list_item_pickup_time, parent, false);

    } else {
      view = (PickUpTimeLayout) convertView;
    }

    long timestamp = getItem(position);
    String text = FormatUtils.formatDate(view.getContext(), timestamp);

    // Times of today show only the clock time
    if (DateUtils.isToday(timestamp)) {
      // The clock format follows the device's 12- or 24-hour setting.
      text = DateFormat.getTimeFormat(view.getContext()).format(timestamp);
    }

    Button btn = view.findViewById(R.id.selectBtn);
    // The position is kept in the tag so the one shared handler knows which row was clicked; it is
    // set on every bind because rows are reused.
    btn.setTag(position);
    btn.setOnClickListener(this::onTimeClicked);

    view.setTime(text);
    return view;
  }

  private void onTimeClicked(View v) {
    if (listener != null) {
      // Unboxes the Integer position stored by getView.
      listener.onResult((Integer) v.getTag());
    }
  }
}
