/*
 * Checks that ApiResponse reads the backend's answer fields and keeps attached data. A failure
 * gives its error code and args, a success its activation status and options, and the data JSON
 * survives Java serialization.
 */
package shop.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import errors.LoginErrorBuilder;

@RunWith(RobolectricTestRunner.class)
public class ApiResponseTest {
    @Test
    public void carriesErrorAndData() throws Exception {
        ApiResponse failed = new ApiResponse(new JSONObject("{\"status\":0,\"error\":{\"code\":27,"
                + "\"message\":\"exists\",\"args\":[\"consumer_str_email\"]}}"));
        assertFalse(failed.isSuccess());
        assertEquals(27, failed.getError().getCode());
        assertArrayEquals(new String[]{"consumer_str_email"}, failed.getError().getArgs());
        assertEquals(LoginErrorBuilder.NO_NETWORK, LoginErrorBuilder.build(null).getCode());

        ApiResponse ok = new ApiResponse(new JSONObject("{\"status\":16,\"options\":[\"smsverify\"],"
                + "\"data\":{\"consumer_str_telephone\":\"+358401\"}}"));
        assertTrue(ok.isActivationRequired() && ok.hasOption("smsverify"));
        Catalog catalog = new Catalog();
        ok.setData(catalog);
        assertSame(catalog, ok.getData(Catalog.class));
        // getData returns the attached object only when asked for its own class; any other class
        // gives null.
        assertNull(ok.getData(UserAccount.class));

        // As an intent extra the response is serialized; the data JSON must survive it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(ok);
        // A round trip through a byte array, as when the response is serialized as an Intent
        // extra.
        ApiResponse copy = (ApiResponse) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("+358401", copy.getJson().optString("consumer_str_telephone"));
    }
}
