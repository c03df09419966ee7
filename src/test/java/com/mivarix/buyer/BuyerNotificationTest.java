/*
 * Robolectric tests of the messaging service's onMessageReceived. Each test builds a RemoteMessage
 * from key and value pairs, lets the service post, and reads back the notification's channel,
 * title, text and the intent its content PendingIntent would start. The cases cover which text
 * wins for each message type, how order statuses group into texts, the English preference, and
 * which target extras survive cleaning.
 */
package com.mivarix.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuyerNotificationTest {
    private SixtySipBuyerFirebaseMessagingService service;
    private NotificationManager manager;

    @Before
    public void startApp() {
        // Launching MainActivity runs its onCreate, which initializes Firebase and syncs the
        // notification channel before the service is built.
        Robolectric.buildActivity(MainActivity.class).setup();
        service = Robolectric.buildService(SixtySipBuyerFirebaseMessagingService.class).create().get();
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void orderStatusMessagePostsNotificationThatOpensTheOrder() {
        // The order code arrives as "ab-12" and comes back upper-cased in the extra that
        // MainActivity reads.
        Notification notification = deliver("type", "order_status", "order_code", "ab-12", "lalamove_status", "PICKED_UP");
        assertEquals("sixtysip_buyer_chat", notification.getChannelId());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("AB-12", opened.getStringExtra("order_code"));
    }

    @Test
    public void chatMessageTakesTheDataBodyThenTheNotificationBody() {
        // A data body is used as given; an empty data body gives the generic chat text even though
        // the notification body is set; with no data body the notification body is used.
        assertText("ข้อความใหม่", "ถึงแล้วค่ะ", deliver("type", "chat_message", "body", "ถึงแล้วค่ะ"));
        // The gcm.n keys give the RemoteMessage a notification payload, which RemoteMessage reads
        // from the bundle.
        assertText("ข้อความใหม่", "คุณมีข้อความใหม่จากร้าน", deliver("type", "chat_message", "body", "", "gcm.n.e", "1", "gcm.n.body", "ignored"));
        assertText("ข้อความใหม่", "from the notification", deliver("type", "chat_message", "gcm.n.e", "1", "gcm.n.body", "from the notification"));
    }

    @Test
    public void orderStatusPicksTheTextOfItsGroupWithTheOrderCode() {
        // Each row is a status, its title key and its body key; "on_going" in lower case still
        // lands in the driver group, and an unknown status uses the generic order keys.
        String[][] statuses = {
            {"ASSIGNING_DRIVER", Lang.Key.NOTIFICATION_ORDER_ASSIGNING_TITLE, Lang.Key.NOTIFICATION_ORDER_ASSIGNING_BODY},
            {"on_going", Lang.Key.NOTIFICATION_ORDER_DRIVER_TITLE, Lang.Key.NOTIFICATION_ORDER_DRIVER_BODY},
            {"PICKED_UP", Lang.Key.NOTIFICATION_ORDER_PICKED_UP_TITLE, Lang.Key.NOTIFICATION_ORDER_PICKED_UP_BODY},
            {"COMPLETED", Lang.Key.NOTIFICATION_ORDER_DELIVERED_TITLE, Lang.Key.NOTIFICATION_ORDER_DELIVERED_BODY},
            {"CANCELED", Lang.Key.NOTIFICATION_ORDER_CHANGED_TITLE, Lang.Key.NOTIFICATION_ORDER_CHANGED_BODY},
            {"REJECTED", Lang.Key.NOTIFICATION_ORDER_RETRYING_TITLE, Lang.Key.NOTIFICATION_ORDER_RETRYING_BODY},
            {"SOMETHING_NEW", Lang.Key.NOTIFICATION_ORDER_TITLE, Lang.Key.NOTIFICATION_ORDER_BODY},
        };
        for (String[] status : statuses) {
            // The Thai title, and the body with the upper-cased code "SX-9" formatted into it.
            assertText(Lang.keyed(false, status[1]), Lang.formatKey(false, status[2], "SX-9"),
                deliver("type", "order_status", "order_code", "sx-9", "lalamove_status", status[0]));
        }
        assertText("คนขับรับสินค้าแล้ว", "คำสั่งซื้อ SX-9 กำลังเดินทางไปหาคุณ",
            deliver("type", "order_status", "order_code", "sx-9", "lalamove_status", "PICKED_UP"));
        // Without an order code the generic update title and tap-to-open text are used.
        assertText("อัปเดตคำสั่งซื้อ", "แตะเพื่อเปิดแอป", deliver("type", "order_status", "lalamove_status", "PICKED_UP"));
    }

    @Test
    public void adminAndUnknownMessagesFallBackToTheGenericText() {
        // An admin message takes the notification's title and body; without them, or for an
        // unknown type such as "survey", the generic text is used and the notification title is
        // ignored.
        assertText("โปรใหม่", "ลด 20%", deliver("type", "admin_message", "gcm.n.e", "1", "gcm.n.title", "โปรใหม่", "gcm.n.body", "ลด 20%"));
        assertText("แจ้งเตือนจาก SixtySip", "แตะเพื่อเปิดแอป", deliver("type", "admin_message"));
        assertText("แจ้งเตือนจาก SixtySip", "แตะเพื่อเปิดแอป", deliver("type", "survey", "gcm.n.e", "1", "gcm.n.title", "ignored"));
    }

    @Test
    public void englishPreferenceSwitchesTheNotificationText() {
        // commit writes at once, so the service reads English on the next message.
        RuntimeEnvironment.getApplication().getSharedPreferences("sixtysip_buyer", Context.MODE_PRIVATE)
            .edit().putBoolean("english", true).commit();
        assertText("Order picked up", "Order SX-9 is on its way to you.",
            deliver("type", "order_status", "order_code", "sx-9", "lalamove_status", "PICKED_UP"));
    }

    @Test
    public void contentIntentCarriesOnlyValidTargets() {
        // The contact id " 42 " is trimmed to "42", and the destination "Points" is lower-cased
        // and carried as admin_destination.
        Intent valid = opened(deliver("type", "admin_message", "contact_id", " 42 ", "destination", "Points"));
        assertEquals("42", valid.getStringExtra("contact_id"));
        assertEquals("points", valid.getStringExtra("admin_destination"));
        // A contact id with a letter, an order code with a space and an unlisted destination are
        // all left off the intent.
        Intent invalid = opened(deliver("type", "order_status", "contact_id", "4x2", "order_code", "SX 9", "destination", "settings"));
        assertFalse(invalid.hasExtra("contact_id"));
        assertFalse(invalid.hasExtra("order_code"));
        assertFalse(invalid.hasExtra("admin_destination"));
    }

    private Notification deliver(String... keysAndValues) {
        // Clears earlier notifications, so get(0) is the one posted for this message.
        manager.cancelAll();
        service.onMessageReceived(new RemoteMessage(MainActivityTest.bundle(keysAndValues)));
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static Intent opened(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static void assertText(String title, String text, Notification notification) {
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
