/*
 * Drives the real app start flow screen by screen and checks that it ends in MainActivity with the
 * Tickets tab. Screens of AppStartActivity are told apart by the tag of the fragment in its
 * appStartFragment container. Each wait runs the main looper with its clock moving on, so delayed
 * posts and animations also run, until the wanted screen shows. Robolectric does not launch the
 * next activity itself, so the test takes the Intent that AppStartActivity started and builds
 * MainActivity from it.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;

import backend.BackendServer;
import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start command (README, "Start"): starts the backend stand-in and the launcher, AppStartActivity,
 * as the launcher starts it; logs in with the stand-in's user, sets a PIN and reaches MainActivity with
 * its tabs, printing each screen it reaches. With -Dscreens=DIR (and Robolectric's native graphics,
 * -Drobolectric.graphicsMode=NATIVE) it saves a PNG of each screen in DIR. In the test run it is the
 * login-run test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartRunTest {
    /**
     * Counts the screens reached; it numbers the printed lines and the PNG file names.
     */
    private int shot = 0;

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 100 ms looper time, 20 s on the app's clock. Each round also
        // sleeps 10 ms of real time so backend answers from other threads can arrive.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("the screen did not come", done.getAsBoolean());
    }

    private static String screen(AppStartActivity activity) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.appStartFragment);
        // Empty when no fragment is shown yet, so comparing it with a screen name fails until a
        // screen appears.
        return shown == null ? "" : shown.getTag();
    }

    private void reached(Activity activity, String name) {
        shot++;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen's slide-in ends
        System.out.println("Screen " + shot + ": " + name);
        String dir = System.getProperty("screens");
        if (dir == null || dir.isEmpty()) return;
        // For example, shot 3 named "login" gives 03-login.png.
        File file = new File(dir, String.format("%02d-%s.png", shot, name));
        try {
            View root = activity.getWindow().getDecorView();
            // Bitmap.createBitmap rejects a zero width or height, so a window not yet measured
            // still gives a 1 by 1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  saved " + file);
        } catch (Throwable e) {
            System.out.println("  the screenshot could not be taken: " + e);
        }
    }

    private void await(AppStartActivity activity, String name) throws InterruptedException {
        idleUntil(() -> name.equals(screen(activity)));
        reached(activity, name);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextInputLayout) activity.findViewById(id)).getEditText().setText(text);
    }

    @Test
    public void loginRunReachesMainActivityWithItsTabs() throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Started with the launcher Intent, then created, resumed and made visible so its views
        // can be clicked and drawn.
        AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class, launch).setup().visible().get();

        await(start, "permission");
        // Skipping the permission screen must lead to the login choice.
        start.findViewById(R.id.permissionSkipButton).performClick();
        await(start, "loginSelect");
        start.findViewById(R.id.loginSelectLogin).performClick();
        await(start, "login");
        type(start, R.id.loginUsername, "anna@example.com");
        type(start, R.id.loginPassword, "secret1");
        start.findViewById(R.id.loginButton).performClick();
        await(start, "newPin");
        // Enters 5555 as the new PIN, one digit in each box.
        for (int id : new int[]{R.id.otp_edit_box1, R.id.otp_edit_box2, R.id.otp_edit_box3, R.id.otp_edit_box4}) {
            ((EditText) start.findViewById(id)).setText("5");
        }
        start.findViewById(R.id.new_pin_ok_btn).performClick();
        // peekNextStartedActivity leaves the Intent queued; getNextStartedActivity below then
        // takes it.
        idleUntil(() -> shadowOf(start).peekNextStartedActivity() != null);

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Window focus and the top-resumed state are given so the activity behaves as the one in
        // front.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().windowFocusChanged(true).topActivityResumed(true).visible().get();
        TextView title = main.findViewById(R.id.toolbar_title);
        // The "Shop" title shows that MainActivity has opened its first tab.
        idleUntil(() -> "Shop".equals(title.getText().toString()));
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        StringBuilder names = new StringBuilder();
        // Joins the tab titles with commas for the printed line.
        for (int i = 0; i < tabs.getMenu().size(); i++) names.append(i == 0 ? "" : ", ").append(tabs.getMenu().getItem(i).getTitle());
        reached(main, "main");
        System.out.println("MainActivity shows the tab " + title.getText() + "; tabs: " + names);
        assertTrue(tabs.isShown());
        assertEquals("Tickets", tabs.getMenu().findItem(R.id.menu_products).getTitle().toString());
    }
}
