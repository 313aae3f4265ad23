package app.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsCodeParserTest {
    @Test
    public void codeBeforeMarkerIsFound() {
        assertEquals("123456", new SmsCodeParser().extractVerificationCode("Your code 123456 SFEpO3c3L+D"));
        assertEquals("", new SmsCodeParser().extractVerificationCode("Your code 123456"));
    }
}
