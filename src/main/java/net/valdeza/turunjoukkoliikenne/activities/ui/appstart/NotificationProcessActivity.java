/*
 * Shows the loading screen and forwards at once to the right start point: MainActivity with
 * FAST_LOGIN when the session is logged in, otherwise a fresh AppStartActivity in a cleared task.
 * It then finishes itself. AppStartActivity starts it for code -1, after a successful phone
 * change.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.NetworkPolicy;

import app.helper.ImageLoader;
import session.AppSession;

import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import net.payiq.korsisaari.R;

public class NotificationProcessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_layout);
        ImageView imageView = findViewById(R.id.loadingBackgroundImage);
        ImageLoader.loadImage(this,imageView, "background_login", NetworkPolicy.OFFLINE);
        Intent intent;
        if(AppSession.getInstance().isLoggedIn()){
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("FAST_LOGIN",true);
        } else {
            intent = new Intent(this, AppStartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
        // Finishing right after startActivity keeps this activity out of the back stack.
        finish();
    }
}
