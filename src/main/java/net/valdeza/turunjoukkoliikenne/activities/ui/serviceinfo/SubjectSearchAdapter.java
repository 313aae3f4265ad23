/*
 * Builds a checkable, filterable RecyclerView list of subject tags from the cached alerts JSON.
 * The constructor reads its "tag_groups" object, turns each requested group's "values" entries
 * into (key, label) pairs, sorts them by label and stores them in allItems. filteredItems is the
 * list actually shown, and the Filter replaces it with each search result. Each row shows the
 * label on a check box and keeps the key in a hidden text view, which the click handler reports
 * through OnSubjectClickListener. The caller's selectedSubjects list is held by reference, not
 * copied, so rows read its current contents whenever they are bound.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.serviceinfo;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.helper.DefaultLanguage;

import androidx.core.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.payiq.korsisaari.R;

import org.json.JSONObject;

import cache.CacheManager;

public class SubjectSearchAdapter extends RecyclerView.Adapter<SubjectSearchAdapter.SubjectSearchViewHolder> implements Filterable {

    /**
     * Keys that count as selected. They limit which keys are listed when several groups are
     * requested, and they decide each row's tick.
     */
    private List<String> selectedSubjects;

    /**
     * Receives the key of a row whose check box was tapped. The adapter itself never adds to or
     * removes from selectedSubjects.
     */
    public interface OnSubjectClickListener{
        public abstract void onSubjectSelected(String subject);
    }
    private OnSubjectClickListener listener;

    /**
     * Rows currently displayed. It starts as the same list object as allItems and is replaced by a
     * new list in publishResults.
     */
    private List<Pair<String, String>> filteredItems = new ArrayList<>();
    private List<Pair<String,String>> allItems = new ArrayList<>();
    /**
     * Parsed alerts JSON, filled lazily by getTagData.
     */
    private JSONObject tagData;

    /**
     * subjects names the tag groups to read. With exactly one group, every value key in it is
     * listed. With several groups, only keys already in selectedSubjects are listed: groups A and
     * B with selection [x] list x only if A or B holds it.
     */
    public SubjectSearchAdapter(OnSubjectClickListener listener, @NonNull List<String> subjects, @NonNull List<String> selectedSubjects) {
        this.selectedSubjects = selectedSubjects;
        this.listener = listener;
        // Fills the tagData cache. When this read succeeds, the second getTagData call below
        // returns the same object without reading the file again.
        tagData = getTagData();
        String language = DefaultLanguage.getDefaultLanguage();
        JSONObject tags = getTagData(); // loaded alerts from alerts.json file. Includes "tag_groups".
        JSONObject tagGroups = tags == null ? null : tags.optJSONObject("tag_groups");
        if (tagGroups == null)
            tagGroups = new JSONObject(); // no alerts cached yet: nothing to list

        boolean showAllSubjects = false;
        if( subjects.size() == 1)
            showAllSubjects = true;
        for(String subject : subjects) {
            JSONObject subjectsTag = tagGroups.optJSONObject(subject);
            if( subjectsTag != null) {
                try {
                    JSONObject subjectValues = subjectsTag.optJSONObject("values");
                    // If a group has no "values" object, subjectValues is null and the exception
                    // is caught below, so that group adds nothing.
                    for (Iterator<String> iter = subjectValues.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        if( showAllSubjects) {
                            JSONObject tagJson = subjectValues.getJSONObject(key);
                            // Labels are looked up in the default language, then under the first
                            // language key the object yields, then the key itself is used.
                            // Example: {"sv":"Buss"} with language "fi" gives "Buss", and {} gives
                            // the key.
                            String tag = tagJson.optString(
                                    language,
                                    "" // Default value if key not found
                            );
                            if( tag.isEmpty() ) {
                                // tag to string in default language was not found. We need to find tag string for some supported language.
                                Iterator<String> langKeyIt = tagJson.keys();
                                if( langKeyIt.hasNext() ) {
                                    String langKey = langKeyIt.next();
                                    tag = tagJson.optString(langKey);
                                }
                            }
                            if( tag.isEmpty() ) {
                                tag = key; // Fall back to the key itself.
                            }
                            allItems.add(new Pair<>(key,tag));
                        } else {
                            // Same label rules as the branch above, applied only to keys that are
                            // already selected.
                            if(selectedSubjects.contains(key)) {
                                JSONObject tagJson = subjectValues.getJSONObject(key);
                                String tag = tagJson.optString(
                                        language,
                                        "" // Default value if key not found
                                );
                                if( tag.isEmpty() ) {
                                    // tag to string in default language was not found. We need to find tag string for some supported language.
                                    Iterator<String> langKeyIt = tagJson.keys();
                                    if( langKeyIt.hasNext() ) {
                                        String langKey = langKeyIt.next();
                                        tag = tagJson.optString(langKey);
                                    }
                                }
                                if( tag.isEmpty() ) {
                                    tag = key; // Fall back to the key itself.
                                }
                                allItems.add(new Pair<>(key,tag));
                            }
                        }
                    }
                } catch(Exception e) {
                    // A failure inside one group is logged and skips that group's remaining keys.
                    // Pairs added before the failure stay in the list.
                    Log.e("SiSearchAdapter",""+e);
                }
            }
        }
        // Sort them with custom comparator.
        Collections.sort(allItems, (a, b) -> {
            return compareByLabel(a, b);
        });
        // filteredItems shares the allItems list here, so the first display shows every built pair
        // in label order.
        filteredItems = allItems;
        notifyDataSetChanged();
    }

    private JSONObject loadTagData() {
        return CacheManager.getInstance().readJson(getAlertsFile());
    }

    /**
     * A null read leaves tagData null, so the next call tries the file again.
     */
    private JSONObject getTagData() {
        if( tagData == null) {
            // Load tag data from file...
            JSONObject data = loadTagData();
            if(data != null) {
                tagData = data;
            }
        }
        return tagData;
    }

    private File getAlertsFile() {
        return CacheManager.getInstance().getFile("alerts.json");
    }

    /**
     * Compare two pairs by their second values.
     * @param a First pair
     * @param b Second pair
     * @return Comparison result (negative, zero, positive)
     */
    private static int compareByLabel(Pair<String, String> a, Pair<String, String> b) {
        // Labels are compared with String.compareTo, which orders by UTF-16 code unit. Uppercase
        // therefore sorts before lowercase, e.g. "Z" before "b".
        if (b != null || a != null) {
            String valB = b.second;
            if (valB != null || a.second != null) {
                // Compare "second" values
                return a.second.compareTo(valB);
            }
        }
        return 0;
    }

    @Override
    public Filter getFilter() {
        // Each call creates a new Filter. Android runs performFiltering on a worker thread and
        // publishResults on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<Pair<String, String>> filteredList = new ArrayList<>();
                if (allItems == null) {
                    allItems = new ArrayList<>(filteredItems); // Backup all items
                }

                if (constraint != null && constraint.length() != 0) {
                    // Matching is a case-insensitive substring test on the label only. For
                    // example, "bu" matches the label "Bussi", but keys are never searched.
                    String filterPattern = constraint.toString().toLowerCase();
                    for (Pair<String, String> item : allItems) {
                        if (item.second.toLowerCase(Locale.getDefault()).contains(filterPattern.toString())) {
                            filteredList.add(item);
                        }
                    }
                    results.count = filteredList.size();
                    results.values = filteredList;
                } else {
                    // A null or empty constraint restores the full sorted list.
                    results.count = allItems.size();
                    results.values = allItems;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The result replaces the displayed list as a whole. allItems keeps the unfiltered
                // pairs for the next search.
                filteredItems = (List<Pair<String, String>>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one row so that onBindViewHolder can show the no-content
        // message in it.
        if (filteredItems.size() == 0) {
            // 1 for "no content" or whatever is set
            return 1;
        }
        return filteredItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses this one layout. Its resource id doubles as the view type that
        // onCreateViewHolder inflates.
        return R.layout.list_item_si_subject_search_item;
    }

    @Override
    public void onBindViewHolder(@NonNull SubjectSearchViewHolder holder, int position) {
        if (filteredItems.size() == 0) {
            holder.showEmptyState();
        } else {
            holder.bind(filteredItems.get(position));
        }
    }

    @NonNull
    @Override
    public SubjectSearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        // Rows are forced to full width and wrapped height, whatever the layout file declares.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        );

        view.setLayoutParams(params);
        return new SubjectSearchViewHolder(view);
    }

    /****************************************************************************************
     * Subject item
     ****************************************************************************************/
    public class SubjectSearchViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the row's key and is hidden while data is shown, so the click handler can read the
         * key. It is visible only for the empty-state message.
         */
        final TextView            keyText;
        final CheckBox            checkBox;

        public SubjectSearchViewHolder(@NonNull View itemView) {
            super(itemView);
            keyText = itemView.findViewById(R.id.key);
            // The check box carries the visible label text.
            checkBox = itemView.findViewById(R.id.title);
            checkBox.setChecked((selectedSubjects.contains(keyText.getText().toString())));
            // The key is read at click time, so a recycled holder reports whichever item it was
            // last bound to.
            checkBox.setOnClickListener(v ->{
                onCheckClicked(v);
            });
        }

        private void onCheckClicked(View v) {
            if (listener != null) {
                listener.onSubjectSelected((keyText.getText().toString()));
            }
        }

        /**
         * The empty state reuses keyText for its message. bind() reverses this visibility swap
         * when the holder shows data again.
         */
        public void showEmptyState() {
            keyText.setText(itemView.getContext().getString(R.string.no_content));
            keyText.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
        }

        public void bind(@NonNull Pair<String,String> item) {
            checkBox.setVisibility(View.VISIBLE);
            keyText.setVisibility(View.GONE);
            String name = item.first;
            String tag  = item.second;
            keyText.setText(name);
            checkBox.setText(tag);
            // The tick mirrors selectedSubjects at bind time. A click toggles the box on screen,
            // but the adapter does not change the list itself.
            checkBox.setChecked(selectedSubjects.contains(name));
        }
    }
}
