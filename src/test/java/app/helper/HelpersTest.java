/*
 * Robolectric tests for several app.helper utilities, each building its object against the
 * application context or a freshly set-up Activity and asserting what it returns. Two tests move
 * the main looper's clock with idleFor so that delayed work runs without real waiting: one for the
 * keep-awake timeout and one for a smooth scroll followed by a snap. The config test uses
 * AssetsPropertyReader's singleton, so its second loadConfigs call must replace whatever the
 * failed first call left behind.
 */
package app.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.payiq.korsisaari.R;

import net.valdeza.turunjoukkoliikenne.utils.ViewUtilsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Application context from Robolectric, used for assets and string resources, so the expected
     * strings come from the same resources the code under test reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAssetIsReadAndDecoded() {
        AssetsPropertyReader reader = AssetsPropertyReader.getInstance();
        // a main file that fails to load, then the settings again
        reader.loadConfigs(context.getAssets(), "none**", "missing.properties");
        // After a load whose files are missing, the API URL is expected to be an empty string, not
        // null and not a leftover value.
        assertEquals("", reader.getApiUrl());
        // Reloading the same singleton must overwrite the empty state from the failed load;
        // afterwards exactly one config is expected, and its region property reads FI.
        reader.loadConfigs(context.getAssets(), "config**.properties", "config.properties");
        assertEquals("http://127.0.0.1:18080/", reader.getApiUrl());
        assertEquals("+358", reader.getPhonePrefix());
        assertEquals(1, reader.getConfigs().size());
        assertEquals("FI", reader.findConfigForRegion("FI").getProperty("region"));
    }

    @Test
    public void paymentMethodsFallBackByPrefix() {
        PaymentDisplayMaps maps = PaymentDisplayMaps.getInstance();
        // Keys with a suffix resolve through their prefix, e.g. CREDITCARD_MC gets the card logo
        // and FPS_BANK the FPS description. Unknown keys get the fallbacks asserted below: the key
        // itself as the name, an empty description, a default logo and a generic error message.
        assertEquals("Payment card (Visa)", maps.getAccountName("CREDITCARD_VISA", context));
        assertEquals("UNKNOWN", maps.getAccountName("UNKNOWN", context));
        assertEquals(context.getString(R.string.pay_type_choose_fps_desc), maps.getDescription("FPS_BANK", context));
        assertEquals("", maps.getDescription("IQ_BONUS", context));
        assertEquals(R.drawable.payment_logo_creditcard, maps.getLogoResId("CREDITCARD_MC"));
        assertEquals(R.drawable.payment_logo_payiq, maps.getLogoResId("UNKNOWN"));
        assertEquals(context.getString(R.string.require_address), maps.getErrorMessage("address_recheck", context));
        assertEquals(context.getString(R.string.not_buyable_now), maps.getErrorMessage("other", context));
    }

    @Test
    public void currencySymbols() {
        assertEquals("€", new CurrencySymbols().getCurrencySymbol("EUR"));
        // An empty currency code gives an empty symbol, not null.
        assertEquals("", new CurrencySymbols().getCurrencySymbol(""));
    }

    @Test
    public void smsCodeIsTakenBeforeItsMarker() {
        // Only digits that come before the trailing token count as the code; without that token,
        // or with digits only after a token, the result is empty.
        assertEquals("123456", new SmsCodeParser().extractVerificationCode("Your code 123456 SFEpO3c3L+D"));
        assertEquals("", new SmsCodeParser().extractVerificationCode("Your code 123456"));
        assertEquals("", new SmsCodeParser().extractVerificationCode("Code sent SFEpO3c3L+D help 0401234567"));
        assertEquals("", new SmsCodeParser().extractVerificationCode("Code sent pLdgKzfH/Q+ help 0401234567"));
    }

    @Test
    public void screenStaysOnForThreeMinutes() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ScreenKeepAwake awake = new ScreenKeepAwake();
        awake.attachActivity(activity);
        awake.keepScreenOn();
        // Masking with the flag checks only that one bit, whatever else the window has set.
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(flag, activity.getWindow().getAttributes().flags & flag);
        // Advancing the paused main looper by three minutes runs the delayed clear without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(0, activity.getWindow().getAttributes().flags & flag);
    }

    @Test
    public void listSnapsAnItemToTheTopWhenThatIsTheShorterMove() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = ViewUtilsTest.shownList(activity, new LinearLayoutManager(activity));
        new CenterSnapHelper().attachToRecyclerView(list);

        // item 3 is nearest the centre, but item 2 is 50 px off the top
        list.scrollBy(0, 600);
        // The instant scrollBy leaves the list between items; the smooth scroll ends with the list
        // going idle, which is when a snap helper picks its target. Five seconds of looper time
        // lets both the scroll and the snap finish.
        list.smoothScrollBy(0, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A top of 0 means item 2 was aligned to the list's top rather than item 3 to its centre.
        assertEquals(0, list.getLayoutManager().findViewByPosition(2).getTop());
    }
}
