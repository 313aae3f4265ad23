/*
 * Turns incoming Firebase Cloud Messaging pushes into system notifications. onMessageReceived
 * passes the notification payload's title and body to showNotification. showNotification wraps a
 * launch of AppStartActivity in a one-shot PendingIntent and posts it on the "fcm_default_channel"
 * channel, creating that channel first on Android 8.0 and later. onNewToken only defers to the
 * superclass, so the token is not kept anywhere in this class.
 */
package net.valdeza.turunjoukkoliikenne.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import net.payiq.korsisaari.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Only messages where getNotification() is non-null produce a notification; all others are dropped
        // without any output.
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    private void showNotification(String title, String body) {

        Intent intent = new Intent(this, AppStartActivity.class);
        // If AppStartActivity is already in the task, the activities above it are closed instead
        // of a second copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int flags = PendingIntent.FLAG_ONE_SHOT;
        // From Android 12 a PendingIntent must state its mutability, or creating it throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE; // use PendingIntent.FLAG_MUTABLE if you need it to be mutable
        }
        // FLAG_ONE_SHOT lets the intent fire only once, which fits a notification that
        // auto-cancels on tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "fcm_default_channel")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(body)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notifications posted on Android 8.0+ to a channel that does not exist are not shown, so
        // the channel is registered first; re-creating an existing id does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("fcm_default_channel", "General", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means each new push replaces the previous notification instead of adding
        // another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
