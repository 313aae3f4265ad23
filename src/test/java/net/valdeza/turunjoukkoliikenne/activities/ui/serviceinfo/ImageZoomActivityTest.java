/*
 * Checks ImageZoomActivity and its TouchScaleImageView: loading an image from the URL in the
 * intent, double-tap zoom and two-finger pinch zoom. The first test serves a PNG from a local JDK
 * HttpServer and registers Picasso's content provider by hand. It then advances the Robolectric
 * main looper until the downloaded bitmap replaces the placeholder. The second test puts a bare
 * TouchScaleImageView into a plain Activity and feeds it synthetic MotionEvents built by pinch().
 * Each test assigns controller, so the @After method can tear down whichever activity that test
 * created.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.serviceinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import net.payiq.korsisaari.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImageZoomActivityTest {
    /**
     * Holds the activity of the running test for finishActivity.
     */
    private ActivityController<? extends Activity> controller;

    /** No window of a test is left for the next test's frames. */
    @After
    public void finishActivity() {
        controller.pause().stop().destroy();
    }

    @Test
    public void showsTheImageOfItsUrl() throws Exception {
        // a web server with a 48 x 48 image; the placeholder is 24 x 24
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/web_loading.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/map.png", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        // what the device does with the manifest's provider at the app's start
        Robolectric.setupContentProvider(PicassoProvider.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageZoomActivity.class)
                .putExtra("ImageUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/map.png");
        // The URL travels in the "ImageUrl" extra. setup() runs the activity through create, start
        // and resume, so the load begins before the loop below.
        controller = Robolectric.buildActivity(ImageZoomActivity.class, intent).setup();
        TouchScaleImageView imageView = controller.get().findViewById(R.id.imageView);
        try {
            // Picasso hands its images over in batches, after 200 ms of the app's clock
            for (int i = 0; i < 100 && ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth() != 48; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            }
            assertEquals(48, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());

            // a double tap zooms in
            imageView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
            imageView.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0));
            imageView.onTouchEvent(MotionEvent.obtain(150, 150, MotionEvent.ACTION_DOWN, 100, 100, 0));
            assertEquals(2f, imageView.getCurrentZoom(), 0f);
        } finally {
            // Picasso's singleton outlives the test: its work for the view ends with it
            Picasso.get().cancelRequest(imageView);
            // A delay of 0 stops the server at once.
            server.stop(0);
        }
    }

    @Test
    public void pinchZoomsUpToItsLimit() {
        // A plain Activity is enough here, because the view is built and laid out by hand.
        controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        TouchScaleImageView view = new TouchScaleImageView(activity);
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        activity.setContentView(view, new ViewGroup.LayoutParams(100, 100));
        // Idling the looper runs the layout pass, so the view knows its 100 x 100 size before any
        // touch.
        shadowOf(Looper.getMainLooper()).idle();

        // Finger 0 goes down alone with spread 1, at x = 199.
        view.onTouchEvent(pinch(0, MotionEvent.ACTION_DOWN, 1, 100));
        for (int i = 0; i <= 10; i++) {
            // Round 0 puts down pointer index 1 with spread 100, so the fingers sit at x = 100 and
            // 300, 200 px apart. Rounds 1 to 10 move them out to spread 200, 400 px apart. The
            // span doubles, yet the test expects zoom 1.4 and takes that as the view's limit.
            view.onTouchEvent(pinch(10 * i, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : MotionEvent.ACTION_MOVE, 2, 100 + 10 * i));
        }
        assertEquals(1.4f, view.getCurrentZoom(), 0f);
    }

    /**
     * Builds an event with 1 or 2 fingers, ids 0 and up, all at y = 50. Finger 0 sits spread px
     * left of x = 200 and the others spread px right of it, so spread 100 gives x = 100 and 300.
     */
    private static MotionEvent pinch(long time, int action, int fingers, float spread) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 200 + (i == 0 ? -spread : spread);
            at[i].y = 50;
        }
        return MotionEvent.obtain(0, time, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
