/*
 * A dialog fragment that shows one option group's choices in a list and hands the tapped choice
 * back to a listener. setData stores the group, the currently selected value and the values still
 * available, and updateView copies the group's "values" array into options and refreshes the
 * adapter. updateView does nothing until onCreateView has built the adapter and the title view, so
 * setData may come before or after the view exists, and onCreateView calls updateView again. The
 * adapter's colouring and the click handler use the same availability test: an option is available
 * when its "value" equals, in some availableValues entry, the field named by the group's "key".
 */
package app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog that lists the "values" array of an option group and reports the tapped option to the
 * listener, then dismisses itself. If availableValues is non-empty, only options whose value
 * matches one of its entries keep their normal colours and accept taps. The rest are greyed out
 * and ignore taps.
 */
public class PurchaseOptionFragment extends DialogFragment {

    /**
     * Created in onCreateView; while it is null the view does not exist yet, and updateView uses
     * that as its guard.
     */
    private OptionAdapter adapter = null;
    /**
     * Starts empty so getCount returns 0 before any data arrives; updateView replaces the whole
     * array rather than changing it.
     */
    private JSONArray options = new JSONArray();
    private JSONObject optionGroup = null;
    /**
     * Option whose "value" marks the row with the filled check circle; null leaves every row with
     * the empty circle.
     */
    private JSONObject currentValue = null;
    /**
     * An empty array means no filtering, so every option keeps its colours and accepts taps.
     */
    private JSONArray availableValues = new JSONArray();
    private OnOptionSelectedListener listener = null;

    private TextView titleView;

    private class OptionAdapter extends BaseAdapter {

        /**
         * Zero means "not captured yet". Each colour is read once, from the first row rendered
         * while availableValues is non-empty, before that row is greyed. Recycled rows may already
         * carry the disabled colour, so later rows must not be read.
         */
        int selectedTitleColor = 0;
        int selectedMetaColor = 0;

        @Override
        public int getCount() {
            return options.length();
        }

        @Override
        public Object getItem(int position) {
            return options.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; the click handler looks options up by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Rows are recycled, so a reused convertView still shows the previous option's
            // content; the text, description visibility and check icon are therefore set again
            // below for each position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_option, parent, false);
            }
            TextView titleView = convertView.findViewById(R.id.title);
            TextView metaView = convertView.findViewById(R.id.meta);
            ImageView checkImg = convertView.findViewById(R.id.checkImage);
            Context context = PurchaseOptionFragment.this.getContext();
            Drawable checkCircleEmpty = ContextCompat.getDrawable(context, R.drawable.ic_circle);
            Drawable checkCircleFull = ContextCompat.getDrawable(context, R.drawable.ic_check_circle);
            String cardSelectedAccessibilityText = PurchaseOptionFragment.this.getResources().getString(R.string.card_selected_text);
            JSONObject option = PurchaseOptionFragment.this.options.optJSONObject(position);

            if (option != null) {
                String titleText = option.optString("name", "");
                String metaText = option.optString("description", "");
                titleView.setText(titleText);

                // An empty description hides the meta line with GONE, so the row shrinks to the
                // title alone.
                if (!metaText.isEmpty()) {
                    metaView.setText(metaText);
                    metaView.setVisibility(View.VISIBLE);
                } else {
                    metaView.setVisibility(View.GONE);
                }
            }
            // Reset to the empty circle first, so a recycled row that showed the check for another
            // option is cleared even when currentValue is null.
            checkImg.setImageDrawable(checkCircleEmpty);
            checkImg.setContentDescription("");

            if (currentValue != null) {
                String value = option.optString("value");
                String selectedValue = currentValue.optString("value");

                // Options are matched by their "value" strings, not by object identity. For
                // example, a current value of {value:"2"} checks only the row whose value is "2".
                if (selectedValue.equals(value)) {
                    checkImg.setImageDrawable(checkCircleFull);
                    checkImg.setContentDescription(cardSelectedAccessibilityText);
                } else {
                    checkImg.setImageDrawable(checkCircleEmpty);
                    checkImg.setContentDescription("");
                }
            }

            // Every row is greyed with the disabled colour first and restored only if some
            // available entry matches it, so only matching rows keep the captured normal colours.
            if (availableValues.length() > 0) {
                if (selectedTitleColor == 0) {
                    selectedTitleColor = titleView.getCurrentTextColor();
                }
                if (selectedMetaColor == 0) {
                    selectedMetaColor = metaView.getCurrentTextColor();
                }
                int disabledColor = ContextCompat.getColor(parent.getContext(), R.color.app_disabled_element);

                titleView.setTextColor(disabledColor);
                metaView.setTextColor(disabledColor);

                for (int ci = 0; ci < availableValues.length(); ci++) {
                    JSONObject value = availableValues.optJSONObject(ci);
                    // key names the field inside each availableValues entry that is compared with
                    // this option's "value". For example, key "zone" and entry {zone:"B"} enable
                    // the option whose value is "B".
                    String key = optionGroup.optString("key", "");

                    if (option.optString("value").equals(value.optString(key))) {
                        titleView.setTextColor(selectedTitleColor);
                        metaView.setTextColor(selectedMetaColor);
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * Repeats the adapter's availability test so greyed rows ignore taps. An available option is
     * passed to the listener together with its group, and the dialog closes. With no listener set,
     * nothing happens and the dialog stays open.
     */
    private void onOptionClicked(AdapterView parent, View view, int position, long id) {
        JSONObject option = options.optJSONObject(position);

        if (availableValues.length() > 0) {
            boolean matched = false;

            for (int ci = 0; ci < availableValues.length(); ci++) {
                JSONObject value = availableValues.optJSONObject(ci);
                String key = optionGroup.optString("key", "");
                if (option.optString("value").equals(value.optString(key))) {
                    matched = true;
                    break;
                }
            }

            if (!matched) {
                return;
            }
        }
        if (listener != null) {
            listener.onSelected(optionGroup, option);
            dismiss();
        }
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener l) {
        listener = l;
    }

    /**
     * Stores the given objects as they are and calls updateView. That call has no effect until
     * onCreateView has run, which then applies the stored data itself.
     */
    public void setData(JSONObject group, JSONObject current, JSONArray availableValues) {
        optionGroup = group;
        currentValue = current;
        this.availableValues = availableValues;

        updateView();
    }

    public void updateView() {
        // Needs both the adapter from onCreateView and a group from setData; until then the title
        // and list keep what they show.
        if (adapter == null || optionGroup == null) return;

        // title
        String name = optionGroup.optString("name", "");
        titleView.setText(name);

        // list
        JSONArray values = optionGroup.optJSONArray("values");
        // A group without a "values" array shows an empty list instead of keeping the old options.
        options = values != null ? values : new JSONArray();
        adapter.notifyDataSetChanged();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.AppCompatDialogStyle);
        // Any error while styling the window is ignored, so the dialog is still returned, just
        // with the default window look.
        try {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); // transparent window background
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ex) {

        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_purchase_option, container, false);
        titleView = view.findViewById(R.id.title);
        ListView list = view.findViewById(R.id.list);
        // Assigning the adapter here is what lets later updateView calls go through.
        list.setAdapter(adapter = new OptionAdapter());
        list.setOnItemClickListener((parent, row, position, id) -> {
            onOptionClicked(parent, row, position, id);
        });
        // Applies data that setData stored before the view existed.
        updateView();
        return view;
    }

    public interface OnOptionSelectedListener {
        void onSelected(JSONObject group, JSONObject option);
    }
}
