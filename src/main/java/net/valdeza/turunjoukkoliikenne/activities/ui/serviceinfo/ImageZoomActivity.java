/*
 * Full-screen viewer that loads one image from a URL extra into a zoomable view and switches
 * between normal and double zoom on a double tap. A timestamp shared across gesture events keeps
 * one double tap from switching the zoom more than once.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.serviceinfo;

import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import net.payiq.korsisaari.R;

public class ImageZoomActivity extends AppCompatActivity {

    private TouchScaleImageView imageView;
    /**
     * Time of the last zoom switch in milliseconds. It starts at 0, so the first double tap always
     * passes the 500 ms check.
     */
    private long lastTapTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoom);

        imageView = findViewById(R.id.imageView);

        Bundle extras = getIntent().getExtras();

        // With no extras at all, nothing is loaded, not even the placeholder.
        if (extras != null)
            Picasso.get().load(Uri.parse(extras.getString("ImageUrl", ""))).placeholder(R.drawable.image_zoom_placeholder).into(imageView);

        imageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // onDoubleTapEvent fires for each event inside a double tap, so only the first
                // event within 500 ms switches the zoom. Example: events at 10000 and 10120 ms;
                // the first is more than 500 ms after the last switch and switches, while the
                // second is 120 ms later and is ignored.
                long currentTime = System.currentTimeMillis();
                long timeDifference = Math.abs(currentTime - lastTapTime);

                if (timeDifference > 500)
                {
                    lastTapTime = currentTime;

                    // Any zoom above 1, such as a pinch level of 1.4, goes back to 1; at 1 or
                    // below it goes to 2.
                    if (imageView.getCurrentZoom() > 1)
                        imageView.setZoom(1);
                    else
                        imageView.setZoom(2);
                }
                return false;
            }
        });

    }
}
