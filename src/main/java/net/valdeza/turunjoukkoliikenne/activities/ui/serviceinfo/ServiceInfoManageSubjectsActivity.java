/*
 * Lists up to five alert tag groups from the cached alerts.json as buttons, and opens the search
 * screen for one group or for all of them. onCreate looks up the views and calls populateButtons.
 * That method shows a button, with its localized title and icon, for each group present under
 * tag_groups, and closes the screen when that object is absent. onStart then picks the hint text
 * according to which buttons are visible. Saved selections under the cache key srvInfoSelections
 * are shared with ServiceInfoSearchActivity, and the clear dialog here removes them.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.serviceinfo;

import app.dialog.MessageDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.NetworkPolicy;

import app.helper.DefaultLanguage;
import app.helper.FormatUtils;
import app.helper.ImageLoader;
import app.helper.LanguageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.payiq.korsisaari.R;

import org.json.JSONObject;

import cache.CacheManager;

public class ServiceInfoManageSubjectsActivity extends AppCompatActivity {


    Button subjectButton;
    Button categoryButton;
    Button stopButton;
    Button lineButton;
    Button areaButton;
    TextView hintText;

    /**
     * Parsed alerts file, kept after the first successful read; it stays null while the read
     * returns nothing.
     */
    private JSONObject alertsJson = null;

    /**
     * A subject not listed below leaves icon null. Lines and categories share the bus icon.
     */
    private void setTagIcon(Button btn, String subject) {
        Drawable icon = null;
        if (subject.equals("tags_lines"))
            icon = ContextCompat.getDrawable(this, R.drawable.ic_directions_bus);
        else if (subject.equals("tags_stops"))
            icon = ContextCompat.getDrawable(this, R.drawable.ic_replay);
        else if (subject.equals("tags_subjects"))
            icon = ContextCompat.getDrawable(this, R.drawable.ic_info_square);
        else if (subject.equals("tags_categories"))
            icon = ContextCompat.getDrawable(this, R.drawable.ic_directions_bus);
        else if (subject.equals("tags_areas"))
            icon = ContextCompat.getDrawable(this, R.drawable.ic_location_on);

        // The button receives the drawable that the ScaleDrawable wraps, at its intrinsic bounds,
        // and is then tinted with the app icon colour.
        ScaleDrawable scaleDrawable = new ScaleDrawable(icon, 0, 150f, 150f);
        Drawable drawable = scaleDrawable.getDrawable();

        btn.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        FormatUtils.tint(
                btn.getCompoundDrawables(),
                ContextCompat.getColor(this, R.color.app_button_icon_color));
    }

    private JSONObject loadAlerts() {
        return CacheManager.getInstance().readJson(getAlertsFile());
    }

    /**
     * Returns the title in the default language, falling back to the first title found and then to
     * an empty string. Example: a title object of fi "Linjat" and en "Lines" gives "Lines" for en;
     * a language with no entry gets whichever key the iterator yields first. A null object or a
     * missing title gives an empty string.
     */
    private String getLocalizedTitle(JSONObject jsonObject) {
        String title = "";
        if (jsonObject != null) {
            String defaultLanguage = DefaultLanguage.getDefaultLanguage();
            StringBuilder sb = new StringBuilder();
            sb.append("language ").append(defaultLanguage);
            JSONObject titles = jsonObject.optJSONObject("title");
            if (titles == null)
                return title;
            title = titles.optString(defaultLanguage, "");
            title = titles.optString(defaultLanguage);
            if (title.isEmpty()) {
                // keys() is called twice and each call returns a fresh iterator, so next() still
                // returns the first key.
                if (titles.keys().hasNext())
                    title = titles.optString(titles.keys().next());
            }
        }
        return title;
    }

    private JSONObject getAlertsJson() {
        // A null read is not stored, so the next call reads the file again.
        if (alertsJson == null) {
            JSONObject alertsJsonRoot = loadAlerts();
            if (alertsJsonRoot != null) {
                alertsJson = alertsJsonRoot;
            }
        }
        return alertsJson;
    }

    private File getAlertsFile() {
        return CacheManager.getInstance().getFile("alerts.json");
    }

    /**
     * Only the yes button clears anything. An open search screen keeps its own list and writes it
     * back to the cache in its onStop.
     */
    private static void onClearConfirmed(DialogInterface dlg, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            CacheManager.getInstance().remove("srvInfoSelections");
        }
    }

    private void onClearClick(View v) {
        MessageDialog.showTitledFull(
            getSupportFragmentManager(), getString(R.string.clear), getString(R.string.clear_all_selections),
            R.string.dlg_common_button_yes, R.string.dlg_common_button_cancel,
            (dlg, which) -> onClearConfirmed(dlg, which));
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    private void updateEmptyState() {
        // If all five buttons are gone, the no-messages text is shown; a single visible button is
        // enough for the explanation text.
        if (areaButton.getVisibility() == View.GONE && lineButton.getVisibility() == View.GONE &&
            stopButton.getVisibility() == View.GONE && subjectButton.getVisibility() == View.GONE && categoryButton.getVisibility() == View.GONE)
            hintText.setText(getString(R.string.no_messages_available_at_the_moment));
        else
            hintText.setText(getString(R.string.edit_interests_explanation));
    }

    private void populateButtons() {

        JSONObject root = getAlertsJson();

        // A missing file and a missing tag_groups object both end the activity here, before any
        // button is set up.
        JSONObject subRoot = root == null ? null : root.optJSONObject("tag_groups");

        if (subRoot == null) {
            finish();
            return;
        }
        // Each group that is present gets its title, icon and visibility. A group that is absent
        // leaves its button as the layout set it.
        JSONObject areas = subRoot.optJSONObject("tags_areas");
        if (areas != null) {
            String title = getLocalizedTitle(areas);
            areaButton.setText(title);
            setTagIcon(areaButton, "tags_areas");
            areaButton.setVisibility(View.VISIBLE);
        }

        JSONObject lines = subRoot.optJSONObject("tags_lines");
        if (lines != null) {
            String title = getLocalizedTitle(lines);
            lineButton.setText(title);
            setTagIcon(lineButton, "tags_lines");
            lineButton.setVisibility(View.VISIBLE);
        }

        JSONObject stops = subRoot.optJSONObject("tags_stops");
        if (stops != null) {
            String title = getLocalizedTitle(stops);
            stopButton.setText(title);
            setTagIcon(stopButton, "tags_stops");
            stopButton.setVisibility(View.VISIBLE);
        }


        JSONObject subjects = subRoot.optJSONObject("tags_subjects");
        if (subjects != null) {

            String title = getLocalizedTitle(subjects);
            subjectButton.setText(title);
            setTagIcon(subjectButton, "tags_subjects");
            subjectButton.setVisibility(View.VISIBLE);
        }

        JSONObject categories = subRoot.optJSONObject("tags_categories");
        if (categories != null) {
            String title = getLocalizedTitle(categories);
            categoryButton.setText(title);
            setTagIcon(categoryButton, "tags_categories");
            categoryButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the select text, a space and the group's button label. Example: tags_stops with the
     * stop button reading "Stops" gives the select text followed by " Stops". A null or unknown
     * subject gives an empty string, which openSearch treats as no hint.
     */
    private String buildHint(String subject) {
        String hint = getResources().getString(R.string.select);
        Button button = null;
        StringBuilder sb = new StringBuilder();
        if (subject != null) {
            if (subject.equals("tags_lines")) {
                sb.append(hint).append(" ");
                button = lineButton;
            } else if (subject.equals("tags_stops")) {
                sb.append(hint).append(" ");
                button = stopButton;
            } else if (subject.equals("tags_subjects")) {
                sb.append(hint).append(" ");
                button = subjectButton;
            } else if (subject.equals("tags_categories")) {
                sb.append(hint).append(" ");
                button = categoryButton;
            } else if (subject.equals("tags_areas")) {
                sb.append(hint).append(" ");
                button = areaButton;
            } else
                return "";
            sb.append(button.getText().toString());
            return sb.toString();
        }
        return "";
    }

    /**
     * Sends a one-item subject list. SINGLE_TOP reuses a search screen already on top of the stack
     * instead of stacking another one.
     */
    private void openSearch(String subject) {
        Intent intent = new Intent(this, ServiceInfoSearchActivity.class);
        ArrayList<String> subjectArray = new ArrayList(Arrays.asList(subject));
        intent.putStringArrayListExtra("SI_SUBJECT", subjectArray);
        String hint = buildHint(subject);
        if (!hint.isEmpty())
            intent.putExtra("SI_HINT", hint);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Button numbers map to groups as in onCreate: 1 areas, 2 lines, 3 stops, 4 subjects and 5
     * categories. A tap on a hidden button does nothing.
     */
    public void OnClickBtn1(View view) {
        if (areaButton.getVisibility() == View.VISIBLE)
            openSearch("tags_areas");
    }

    public void OnClickBtn2(View view) {
        if (lineButton.getVisibility() == View.VISIBLE)
            openSearch("tags_lines");
    }

    public void OnClickBtn3(View view) {
        if (stopButton.getVisibility() == View.VISIBLE)
            openSearch("tags_stops");
    }

    public void OnClickBtn4(View view) {
        if (subjectButton.getVisibility() == View.VISIBLE)
            openSearch("tags_subjects");
    }

    public void OnClickBtn5(View view) {
        if (categoryButton.getVisibility() == View.VISIBLE)
            openSearch("tags_categories");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added to the menu.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //LanguageHelper related
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that string resources resolve in the current app language.
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_info_manage_subjects);
        ImageView bgImgView = findViewById(R.id.serviceInfoBackgroundImage);
        // OfFLINE policy means the background only uses an image already in Picasso's cache, with
        // no network request.
        ImageLoader.loadImage(this, bgImgView, "background_main", NetworkPolicy.OFFLINE);

        areaButton = findViewById(R.id.subj_button1);
        lineButton = findViewById(R.id.subj_button2);
        stopButton = findViewById(R.id.subj_button3);
        subjectButton = findViewById(R.id.subj_button4);
        categoryButton = findViewById(R.id.subj_button5);
        Button selectDelete = findViewById(R.id.select_delete);
        // Tints the select-delete button's start and end icons with the same colour as the group
        // icons.
        FormatUtils.tint(
            selectDelete.getCompoundDrawablesRelative(), ContextCompat.getColor(this, R.color.app_button_icon_color));
        LinearLayout clearButton = findViewById(R.id.delete_button);
        clearButton.setVisibility(View.VISIBLE);
        clearButton.setOnClickListener((v) -> onClearClick(v));
        hintText = findViewById(R.id.textViewForBtns);
        LinearLayout backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener((v) -> onBackClick(v));

        // Runs after all buttons are looked up. It may call finish, and updateEmptyState in
        // onStart reads the visibility it sets.
        populateButtons();
    }

    /**
     * Opens search over all five groups with no SI_HINT extra.
     */
    public void onSelectDeleteClick(View view) {

        Intent intent = new Intent(this, ServiceInfoSearchActivity.class);
        ArrayList<String> subjectArray = new ArrayList(
            Arrays.asList("tags_subjects", "tags_lines", "tags_areas", "tags_stops", "tags_categories"));
        intent.putStringArrayListExtra("SI_SUBJECT", subjectArray);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recomputed each time the screen becomes visible.
        updateEmptyState();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
