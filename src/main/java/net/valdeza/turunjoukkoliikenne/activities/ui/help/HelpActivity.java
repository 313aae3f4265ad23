/*
 * Shows help content for a topic in a single ExternalLinkWebFragment. The topic comes from the
 * HELP_TOPIC extra and is combined with the current session key into the fragment's arguments.
 * That happens only on first creation; the fragment is then made active in onStart. Each context
 * the activity uses is wrapped with the app's current language.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import app.fragment.ExternalLinkWebFragment;

import app.helper.LanguageHelper;

import session.AppSession;

import net.payiq.korsisaari.R;

/**
 * Hosts a single ExternalLinkWebFragment opened with the "help" command for the topic passed in the
 * HELP_TOPIC extra.
 */
public class HelpActivity extends AppCompatActivity
{
    private ExternalLinkWebFragment helpFragment = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here, before onCreate, makes resources and strings load in the
        // language LanguageHelper selects rather than the system default.
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String helpTopic = intent.getStringExtra("HELP_TOPIC");
        if (helpTopic == null)
            helpTopic = "topic";
        setContentView(R.layout.activity_single_fragment);
        // On recreation the fragment manager restores the fragment and its arguments itself, so
        // adding another here would stack a second copy in the container.
        if (savedInstanceState == null)
        {
            helpFragment = new ExternalLinkWebFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, helpFragment).commit();
            String sessionKey = AppSession.getInstance().getSessionKey();
            Bundle bundle = new Bundle();
            bundle.putString("command", "help");
            bundle.putBoolean("set_user_login", false);
            // A topic "fares" with session key "abc" gives the parameter string "fares/abc".
            bundle.putString("command_params", helpTopic + "/" + sessionKey);
            // commit() only schedules the transaction, so arguments set right after it are still
            // in place before the fragment is attached and created.
            helpFragment.setArguments(bundle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // the fragment is only referenced when it was created by this instance
        if (helpFragment != null)
            helpFragment.setActive(true);
    }
}
