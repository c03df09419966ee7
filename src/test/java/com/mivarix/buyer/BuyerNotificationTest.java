package com.mivarix.buyer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuyerNotificationTest {
    @Test
    public void orderStatusMessagePostsNotificationThatOpensTheOrder() {
        Robolectric.buildActivity(MainActivity.class).setup();
        SixtySipBuyerFirebaseMessagingService service =
            Robolectric.buildService(SixtySipBuyerFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("type", "order_status");
        data.putString("order_code", "ab-12");
        data.putString("lalamove_status", "PICKED_UP");
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("sixtysip_buyer_chat", notification.getChannelId());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("AB-12", opened.getStringExtra("order_code"));
    }
}
