/*
 * Checks that SmsReceiver, registered for the SMS Retriever broadcast, turns the status in each
 * broadcast into a call on its SmsCallback. A timeout status reaches onTimeout, and a network
 * error reaches onError with a message.
 */
package net.valdeza.turunjoukkoliikenne.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
    @Test
    public void timeoutAndErrorReachTheCallbacks() {
        Context context = RuntimeEnvironment.getApplication();
        // Records each callback in arrival order, so the final assert checks both which callbacks
        // ran and in what order.
        List<String> heard = new ArrayList<>();
        SmsReceiver receiver = new SmsReceiver();
        receiver.setListener(new SmsReceiver.SmsCallback() {
            @Override
            public void onCodeReceived(String code) {
                heard.add("code " + code);
            }

            @Override
            public void onTimeout() {
                heard.add("timeout");
            }

            @Override
            public void onError(String message) {
                heard.add("error " + message);
            }
        });
        context.registerReceiver(receiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), Context.RECEIVER_EXPORTED);

        // 15 and 7 are the Play services CommonStatusCodes TIMEOUT and NETWORK_ERROR; sending only
        // queues the broadcasts.
        for (int code : new int[] {15, 7}) {
            context.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(code)));
        }
        // Delivers the queued broadcasts on the main looper; until then no callback has run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("timeout", "error NETWORK ERROR"), heard);
    }
}
