/*
 * Hosts one feedback screen in a single container. An empty or missing ext_url extra shows
 * FeedbackFragment built from the id extra. A non-empty URL shows ExternalLinkWebFragment with
 * target_url and the urlFeedback tag. onStart marks the web fragment active.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.fragment.FeedbackFragment;
import app.fragment.ExternalLinkWebFragment;

import app.helper.LanguageHelper;

import net.payiq.korsisaari.R;

public class CustomerFeedbackActivity extends AppCompatActivity {

    private String feedbackId = "";
    private String externalUrl = "";
    /**
     * The tag the fragment is added under. onStart uses it to tell the web variant apart.
     */
    private String feedbackTag = "appFeedback";
    private Fragment feedbackFragment = null;



    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Missing extras default to empty strings, so an intent without extras gets the in-app
            // feedback form with an empty id.
            feedbackId = extras.getString("id", "");
            externalUrl = extras.getString("ext_url", "");
        }

        if (externalUrl.isEmpty()) {
            feedbackFragment = FeedbackFragment.newInstance(feedbackId);

        } else {
            feedbackTag = "urlFeedback";
            Bundle bundle = new Bundle();
            bundle.putString("target_url", externalUrl);
            feedbackFragment = new ExternalLinkWebFragment();
            feedbackFragment.setArguments(bundle);
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.container, feedbackFragment, feedbackTag).commit();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (feedbackFragment != null) {
            String tag = feedbackFragment.getTag();
            // Only the web variant is marked active; the cast is safe because only
            // ExternalLinkWebFragment is added under urlFeedback.
            if (tag != null && tag.equals("urlFeedback"))
                ((ExternalLinkWebFragment)feedbackFragment).setActive(true);
        }
    }

}
