/*
 * Checks the service-message subject screens against an alerts.json written into the CacheManager
 * cache. ServiceInfoManageSubjectsActivity makes a button for each tag group, labelled with the
 * group title, and starts ServiceInfoSearchActivity with the group key and a hint. The search
 * screen lists the group's values and filters them by the search query. Ticking a row stores the
 * value keys under "srvInfoSelections". The manage screen's delete button removes them after a
 * MessageDialog confirmation. Without the alerts file the manage screen finishes at once.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.serviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.MessageDialog;
import cache.CacheManager;
import net.payiq.korsisaari.R;
import session.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceInfoSubjectsTest {
    // as the app's sync stores it: the tag groups of the service messages, labels per language
    private static final String ALERTS = "{\"tag_groups\": {"
            + "\"tags_lines\": {\"title\": {\"fi\": \"Linjat\", \"en\": \"Lines\"}, \"values\": {"
            + "\"1\": {\"en\": \"Line 1 Harbour\"}, \"2\": {\"en\": \"Line 2 Airport\"}, \"51\": {\"fi\": \"Linja 51 Kauppatori\"}}},"
            + "\"tags_stops\": {\"title\": {\"en\": \"Stops\"}, \"values\": {\"T1\": {\"en\": \"Market square\"}}}}}";

    @Test
    public void subjectsOfAGroupAreSearchedTickedSavedAndCleared() throws Exception {
        // The activity reads the groups from this cache file when it starts, so the file must be
        // written before setupActivity.
        Files.write(CacheManager.getInstance().getFile("alerts.json").toPath(), ALERTS.getBytes(StandardCharsets.UTF_8));
        ServiceInfoManageSubjectsActivity manage = Robolectric.setupActivity(ServiceInfoManageSubjectsActivity.class);
        // With this data the lines group's English title lands on subj_button2, and subj_button1
        // stays hidden.
        Button lines = manage.findViewById(R.id.subj_button2);
        assertEquals("Lines", lines.getText().toString());
        assertEquals(View.GONE, manage.findViewById(R.id.subj_button1).getVisibility());
        assertEquals(manage.getString(R.string.edit_interests_explanation),
                ((TextView) manage.findViewById(R.id.textViewForBtns)).getText().toString());

        lines.performClick();
        Intent intent = shadowOf(manage).getNextStartedActivity();
        // The started intent carries the group key as a one-element list in SI_SUBJECT and the
        // hint in SI_HINT.
        assertEquals(List.of("tags_lines"), intent.getStringArrayListExtra("SI_SUBJECT"));
        assertEquals("Select Lines", intent.getStringExtra("SI_HINT"));

        // The search screen is started with the exact intent the manage screen produced.
        ActivityController<ServiceInfoSearchActivity> search =
                Robolectric.buildActivity(ServiceInfoSearchActivity.class, intent).setup();
        RecyclerView list = search.get().findViewById(R.id.si_list_view);
        // All three line values are listed, including "51", which has only a Finnish label. The
        // stops group is not listed.
        assertEquals(3, list.getAdapter().getItemCount());
        search.get().searchView.setQuery("airport", false);
        MainLooper.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // Measuring and laying out the list makes RecyclerView bind its rows. Without this,
        // findViewHolderForAdapterPosition would find no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        CheckBox row = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title);
        assertEquals("Line 2 Airport", row.getText().toString());
        row.performClick();
        // The stored selection is only read after pause and stop.
        search.pause().stop();

        // The value key "2" is stored, not its label.
        assertEquals(List.of("2"), CacheManager.convert(CacheManager.getInstance().get("srvInfoSelections"), ArrayList.class));

        manage.findViewById(R.id.delete_button).performClick();
        // Idling lets the dialog fragment be added, so it can be found by its class name as tag.
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialog confirm = (MessageDialog) manage.getSupportFragmentManager().findFragmentByTag(MessageDialog.class.getName());
        confirm.getDialog().findViewById(R.id.buttonOk).performClick();
        assertNull(CacheManager.getInstance().get("srvInfoSelections"));
    }

    @Test
    public void withoutCachedAlertsTheScreenClosesAndTheSearchListsNothing() throws Exception {
        // Deleting the file makes the test independent of whatever an earlier test left in the
        // cache.
        Files.deleteIfExists(CacheManager.getInstance().getFile("alerts.json").toPath());
        ServiceInfoManageSubjectsActivity manage = Robolectric.setupActivity(ServiceInfoManageSubjectsActivity.class);
        assertTrue(manage.isFinishing());
        Intent intent = new Intent(manage, ServiceInfoSearchActivity.class).putStringArrayListExtra("SI_SUBJECT", new ArrayList<>(List.of("tags_lines")));
        RecyclerView list = Robolectric.buildActivity(ServiceInfoSearchActivity.class, intent).setup().get().findViewById(R.id.si_list_view);
        // With no cached groups the list still has one item, the empty-state row.
        assertEquals(1, list.getAdapter().getItemCount()); // the "no content" row
    }

    @Test
    public void categoriesGroupWithoutATitleGetsItsButton() throws Exception {
        // A group without a "title" still gets a button: for tags_categories that is subj_button5.
        String alerts = "{\"tag_groups\": {\"tags_categories\": {\"values\": {\"c1\": {\"en\": \"Road works\"}}}}}";
        Files.write(CacheManager.getInstance().getFile("alerts.json").toPath(), alerts.getBytes(StandardCharsets.UTF_8));
        ServiceInfoManageSubjectsActivity manage = Robolectric.setupActivity(ServiceInfoManageSubjectsActivity.class);
        manage.findViewById(R.id.subj_button5).performClick();
        assertEquals(List.of("tags_categories"), shadowOf(manage).getNextStartedActivity().getStringArrayListExtra("SI_SUBJECT"));
    }
}
