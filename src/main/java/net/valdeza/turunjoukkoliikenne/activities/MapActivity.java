/*
 * Shows a web map that fills the whole screen. The target URL comes from the "url" extra and is
 * handed to a MapWebFragment as its "target_url" argument. The fragment goes into the generic
 * single-fragment layout with its app bar hidden. It is added only on first creation, because
 * after a recreation the fragment manager restores the existing fragment and its arguments, so
 * adding another would stack a second copy.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.fragment.MapWebFragment;
import app.helper.LanguageHelper;
import app.helper.StatusBarColorHelper;

import net.payiq.korsisaari.R;

public class MapActivity extends AppCompatActivity
{
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Null if the extra is missing; it is passed on unchanged.
        String url = getIntent().getStringExtra("url");

        setContentView(R.layout.activity_single_fragment);

        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);

        // Hide the app bar
        findViewById(R.id.appbar).setVisibility(View.GONE);

        // Add the map fragment with the given URL
        if (savedInstanceState == null)
        {
            Fragment fragment = new MapWebFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();

            // commit() only schedules the transaction, so arguments set right afterwards are in
            // place before the fragment is created.
            Bundle bundle = new Bundle();
            bundle.putString("target_url", url);
            fragment.setArguments(bundle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true without inflating anything leaves the options menu empty.
        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }
}
