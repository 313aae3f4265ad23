/*
 * Hosts a single BaseWebFragment in the container layout with the action bar title hidden. The
 * "url" intent extra is passed to the fragment as its "target_url" argument.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.fragment.BaseWebFragment;

import app.helper.LanguageHelper;

import net.payiq.korsisaari.R;

/**
 * Activity containing the web fragment.
 */
public class WebFragmentActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        String  url = getIntent().getStringExtra("url");

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        setContentView(R.layout.activity_single_fragment);

        // On recreation the fragment manager restores the existing fragment with its arguments, so
        // a new one is only added on first creation.
        if (savedInstanceState == null) {

            // create and add fragment
            Fragment fragment = new BaseWebFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();

            Bundle args = new Bundle();
            args.putString("target_url", url);
            fragment.setArguments(args);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items; returning true only lets the menu be displayed.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
