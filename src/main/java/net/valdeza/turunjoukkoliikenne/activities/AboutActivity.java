/*
 * Shows the app's name and its installed version, with resources resolved in the language the app
 * is set to rather than the device's; the version is read from the package manager once, when the
 * screen is created.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.helper.LanguageHelper;
import app.helper.StatusBarColorHelper;

import net.payiq.korsisaari.R;

/**
 * About the app (the account tab's "About" row): its name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context before the activity attaches it makes the layout and every
        // string this screen loads, including the version line, come out in the chosen language.
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);

        ((TextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package manager cannot find the package, the version is left blank inside the
            // about_version text instead of failing the screen.
            version = "";
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
    }
}
