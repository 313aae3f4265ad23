package net.valdeza.turunjoukkoliikenne.activities.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import backend.BackendServer;
import net.payiq.korsisaari.R;
import session.AppSession;
import session.MainLooper;
import shop.model.ApiResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void showsTheShopAndItsTabs() throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
        AppSession session = AppSession.getInstance();
        AtomicReference<ApiResponse> answer = new AtomicReference<>();
        session.fetchServerInfo(info -> {
            session.login(r -> { answer.set(r); return true; }, "anna@example.com", "secret1", null);
            return true;
        }, null);
        MainLooper.idleUntil(() -> answer.get() != null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).topActivityResumed(true).get();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        TextView title = activity.findViewById(R.id.toolbar_title);
        for (int i = 0; i < 100 && !"Shop".equals(title.getText().toString()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("Shop", title.getText().toString());
        assertEquals("Tickets", nav.getMenu().findItem(R.id.menu_products).getTitle().toString());
        nav.setSelectedItemId(R.id.menu_account);
        assertEquals("Account", title.getText().toString());
    }
}
