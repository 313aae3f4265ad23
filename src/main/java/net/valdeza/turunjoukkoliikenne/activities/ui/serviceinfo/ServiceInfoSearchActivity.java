/*
 * Search screen for alert tag selections. It lists the subjects passed in SI_SUBJECT through
 * SubjectSearchAdapter, filters them as the query text changes, and toggles entries in a
 * selections list through a callback it gives the adapter. The list is loaded from the
 * srvInfoSelections cache entry in onCreate, changed by toggleSelection and the clear dialog, and
 * written back to the cache in onStop, so choices are kept after leaving the screen. Closing the
 * search widget finishes the activity.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.serviceinfo;

import app.dialog.MessageDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.NetworkPolicy;

import app.helper.ImageLoader;
import app.helper.LanguageHelper;

import java.util.ArrayList;

import net.payiq.korsisaari.R;

import cache.CacheManager;

public class ServiceInfoSearchActivity extends AppCompatActivity {

    public SearchView searchView;
    private SubjectSearchAdapter adapter = null;
    private final String TAG = "SISearchActivity";
    /**
     * Passed to the adapter in onCreate. The clear dialog empties it in place instead of replacing
     * it.
     */
    private ArrayList<String> selections;


    private void closeActivity() {
        finish();
    }

    private static void onFabClick(View v) {

    }

    private void onClearConfirmed(DialogInterface dlg, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The list is emptied in place and the cache entry removed; onStop later writes the
            // empty list back.
            selections.clear();
            CacheManager.getInstance().remove("srvInfoSelections");
            if (null != adapter)
                adapter.notifyDataSetChanged();
        }
    }

    private void onClearClick(View v) {
        if (null != selections) {
            MessageDialog.showTitledFull(
                getSupportFragmentManager(), "", getString(R.string.clear_all_selections),
                R.string.dlg_common_button_yes, R.string.dlg_common_button_cancel,
                (dlg, which) -> onClearConfirmed(dlg, which));
        }
    }

    private void onBackClick(View v) {
        onBackPressed();
    }


    /**
     * Adds a missing entry and removes a present one. remove(Object) drops only the first match,
     * so a duplicate loaded from the cache would need two taps to disappear.
     */
    private void toggleSelection(String text) {
        if (selections.contains(text))
            selections.remove(text);
        else selections.add(text);
    }

    private static void onFocusChanged(View view, boolean focus) {

    }

    /**
     * Returning true tells the widget the close was handled, and the screen then finishes.
     */
    private boolean onSearchClosed() {
        closeActivity();
        return true;
    }

    //LanguageHelper related
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_service_search);
        ImageView bgImgView = findViewById(R.id.serviceSearchBackgroundImage);
        ImageLoader.loadImage(this, bgImgView, "background_main", NetworkPolicy.OFFLINE);

        RecyclerView searchListView = findViewById(R.id.si_list_view);
        FloatingActionButton fab = findViewById(R.id.store_subjects_fab);
        fab.setOnClickListener((v) -> onFabClick(v));
        // Starts empty so that a missing cache entry still gives a list; a cached value replaces
        // it after conversion to ArrayList.
        selections = new ArrayList<String>();
        CacheManager cacheManager = CacheManager.getInstance();
        Object cached = cacheManager.get("srvInfoSelections");
        if (cached != null)
            selections = CacheManager.convert(cached, ArrayList.class);
        LinearLayout clearButton = findViewById(R.id.delete_button);
        clearButton.setVisibility(View.VISIBLE);
        LinearLayout backButton = findViewById(R.id.back_button);
        clearButton.setOnClickListener((v) -> onClearClick(v));
        backButton.setOnClickListener((v) -> onBackClick(v));
        searchView = findViewById(R.id.siSearchWidget);
        // Either extra may be absent. For example, the all-groups entry point sends no SI_HINT,
        // and useSubjects goes to the adapter unchanged.
        ArrayList<String> useSubjects = getIntent().getStringArrayListExtra("SI_SUBJECT");
        String useHint = getIntent().getStringExtra("SI_HINT");

            {
                StringBuilder sb = new StringBuilder();
                sb.append("use subject ").append(useSubjects);
            // toggleSelection is the adapter's callback for choosing an item.
            adapter = new SubjectSearchAdapter(this::toggleSelection, useSubjects, selections);
            }

        searchListView.setLayoutManager(new LinearLayoutManager(this));
        searchListView.setAdapter(adapter);
        // Only an empty hint gets the default select-interests text. A null hint, as when SI_HINT
        // is absent, goes to the else branch and is passed on as null.
        if ((useHint != null) && useHint.isEmpty())
            searchView.setQueryHint(getString(R.string.select_interests));
        else
            searchView.setQueryHint(useHint);
        searchView.setOnCloseListener(this::onSearchClosed);
        searchView.setOnQueryTextFocusChangeListener((v, f) -> onFocusChanged(v, f));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                StringBuilder logBld= new StringBuilder();
                logBld.append("onQueryTextSubmit ").append(query);
                // Submit is reported as handled and does nothing more, since filtering already
                // follows each change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String search) {
                StringBuilder logBld= new StringBuilder();
                logBld.append("onQueryTextChange ").append(search);
                // Each text change refilters the adapter with the full current query.
                if (null != adapter)
                    adapter.getFilter().filter(search);
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Saved on every stop, including when another screen covers this one, so the next onCreate
        // starts from the latest choices.
        super.onStop();

        // save selections
        if (null != selections)
            CacheManager.getInstance().put("srvInfoSelections", selections);
    }

}
