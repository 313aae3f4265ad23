/*
 * Catches SMS Retriever broadcasts and reports the outcome to one SmsCallback. The caller sets the
 * listener, then calls register, which starts the retriever and registers this receiver. onReceive
 * maps the broadcast's status code to onTimeout, to onError with a fixed text, or to
 * onCodeReceived with the code SmsCodeParser pulls from the message text. Each callback is skipped
 * while no listener is set.
 */
package net.valdeza.turunjoukkoliikenne.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import app.helper.SmsCodeParser;

public class SmsReceiver extends BroadcastReceiver {

    /**
     * May be null; each branch of onReceive checks it before calling.
     */
    private SmsCallback listener;

    public void setListener(SmsCallback listener) {
        this.listener = listener;
    }

    /**
     * Starts the SMS Retriever and listens for its broadcast, which only Google Play services may
     * send, while a screen waits for a code.
     */
    public void register(Context context) {
        // The Task result is not awaited. If no matching SMS arrives within the retriever's
        // five-minute window, a TIMEOUT broadcast follows.
        SmsRetriever.getClient(context).startSmsRetriever();
        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Android 13 (API 33) requires runtime receivers to declare whether they are exported.
        // This one must be exported because the broadcast comes from the Google Play services
        // process.
        if (Build.VERSION.SDK_INT >= 33)
            context.registerReceiver(this, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        else
            context.registerReceiver(this, filter, SmsRetriever.SEND_PERMISSION, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, such as missing extras or a failed cast, ends handling silently and calls
        // no callback.
        try {
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();

                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                // Codes not listed here fall through to default and are ignored.
                switch (status.getStatusCode()) {
                    case CommonStatusCodes.TIMEOUT:
                        if (listener != null)
                            listener.onTimeout();
                        break;
                    case CommonStatusCodes.API_NOT_CONNECTED:
                        if (listener != null)
                            listener.onError("API NOT CONNECTED");
                        break;
                    case CommonStatusCodes.NETWORK_ERROR:
                        if (listener != null)
                            listener.onError("NETWORK ERROR");
                        break;
                    case CommonStatusCodes.SUCCESS:
                        // The extra holds the full SMS text; picking the code out of it is left to
                        // SmsCodeParser.
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        String verifycode = new SmsCodeParser().extractVerificationCode(message);
                        if (listener != null)
                            listener.onCodeReceived(verifycode);
                        break;
                    case CommonStatusCodes.ERROR:
                        if (listener != null)
                            listener.onError("SOME THING WENT WRONG");
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    public interface SmsCallback {
        void onCodeReceived(String code);
        void onTimeout();
        void onError(String message);
    }

}
