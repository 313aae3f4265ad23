/*
 * Delivers a RemoteMessage built from a Bundle of gcm.n.* keys to MyFirebaseMessagingService. It
 * then checks through Robolectric's shadows that a notification was posted with the message's
 * title and body, and that its content intent opens AppStartActivity.
 */
package net.valdeza.turunjoukkoliikenne.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Test
    public void pushNotificationIsShownAndOpensTheApp() {
        // create() runs the service's onCreate before a message is delivered.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Traffic");
        data.putString("gcm.n.body", "Line 1 is late");
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The first posted notification is the one checked.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Traffic", shadowOf(notification).getContentTitle().toString());
        assertEquals("Line 1 is late", shadowOf(notification).getContentText().toString());
        // The PendingIntent's saved Intent shows which activity a tap opens.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppStartActivity.class.getName(), opened.getComponent().getClassName());
    }
}
