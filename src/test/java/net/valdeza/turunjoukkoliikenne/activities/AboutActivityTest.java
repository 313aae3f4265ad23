/*
 * Starts AboutActivity through its full lifecycle with Robolectric and checks the name and version
 * text views against fixed strings, so these strings must change whenever the app's name or
 * version changes.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import net.payiq.korsisaari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheAppsNameAndVersion() {
        // setup runs create, start, resume and visible, so views filled in during any of those
        // steps are ready to read.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("City Transport", ((TextView) activity.findViewById(R.id.about_app_name)).getText().toString());
        assertEquals("Version 3.2.7", ((TextView) activity.findViewById(R.id.about_version)).getText().toString());
    }
}
