package app.helper;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import net.payiq.korsisaari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAssetIsReadAndDecoded() {
        AssetsPropertyReader reader = AssetsPropertyReader.getInstance();
        reader.loadConfigs(context.getAssets(), "config**.properties", "config.properties");
        assertEquals("http://127.0.0.1:18080/", reader.getApiUrl());
        assertEquals("+358", reader.getPhonePrefix());
        assertEquals(1, reader.getConfigs().size());
        assertEquals("FI", reader.findConfigForRegion("FI").getProperty("region"));
    }

    @Test
    public void paymentMethodsFallBackByPrefix() {
        PaymentDisplayMaps maps = PaymentDisplayMaps.getInstance();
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
        assertEquals("", new CurrencySymbols().getCurrencySymbol(""));
    }

    @Test
    public void smsCodeIsTakenBeforeItsMarker() {
        assertEquals("123456", new SmsCodeParser().extractVerificationCode("Your code 123456 SFEpO3c3L+D"));
        assertEquals("", new SmsCodeParser().extractVerificationCode("Your code 123456"));
    }
}
