/*
 * A runnable walkthrough written as one test. It launches MainActivity as the launcher would,
 * delivers the sign-in redirect, hands the messaging service a new FCM token, posts an
 * order-status and a chat message, taps each notification, then switches the language and posts
 * another message. After each step it prints the screen, the backend's requests or the posted
 * notifications. It asserts nothing itself beyond MainActivityTest.await, which fails after 10
 * seconds, and it borrows that class's bundle, tap and await helpers.
 */
package com.mivarix.buyer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import backend.BuyerBackend;
import keystore.AndroidKeyStoreStandIn;

import com.google.firebase.messaging.RemoteMessage;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the buyer app in Robolectric, doing the host's part: the launcher, the sign-in service's
 * redirect, Firebase's delivery of a new token and of push messages, the taps on notifications, and
 * the device's keystore. Run it with {@code mvn test -Dtest=StartBuyerApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartBuyerApp {
    @Test
    public void start() throws Exception {
        // The device's keystore and the buyer backend, both stand-ins.
        Security.addProvider(new AndroidKeyStoreStandIn());
        // The backend runs before the launch, so the sign-in sync has somewhere to go.
        BuyerBackend backend = new BuyerBackend().start();

        // A launcher intent carries no data and no extras, so handle does nothing and the default
        // status shows.
        ActivityController<MainActivity> launched = Robolectric.buildActivity(
            MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        printScreen(launched.get());

        // This fragment has no token_type, and the access_token is still read from it.
        launched.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sixtysipbuyer://auth-callback#access_token=buyer-start-token")));
        // buyerToken is set only after the sync succeeds, on the UI thread.
        MainActivityTest.await(() -> ApiClient.buyerToken != null);
        System.out.println("After the sign-in redirect:");
        printScreen(launched.get());

        SixtySipBuyerFirebaseMessagingService service =
            Robolectric.buildService(SixtySipBuyerFirebaseMessagingService.class).create().get();
        service.onNewToken("fcm-token-start-1");
        System.out.println("Handed the service a new FCM token: fcm-token-start-1");
        // Two requests: the auth sync and the push-token registration that follows the new token.
        MainActivityTest.await(() -> backend.requests().size() >= 2);
        System.out.println("The backend received:");
        for (BuyerBackend.Request request : backend.requests()) System.out.println("  " + request);

        service.onMessageReceived(message("type", "order_status", "order_code", "sx-1042", "lalamove_status", "ON_GOING"));
        // The service ids each notification by the millisecond clock: a later message comes later.
        Thread.sleep(5);
        service.onMessageReceived(message("type", "chat_message", "contact_id", "77", "body", "ถึงหน้าร้านแล้วค่ะ"));
        printNotifications(launched.get());

        // Each tap goes to the running activity through newIntent, so it loads that notification's
        // target.
        for (Notification notification : shadowOf(notificationManager(launched.get())).getAllNotifications()) {
            System.out.println("Tapped: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            launched.newIntent(MainActivityTest.tap(notification));
            // Waits until the loading line, in the current language, has been replaced by data or
            // an error.
            MainActivityTest.await(() -> !status(launched.get()).endsWith(Lang.t("กำลังโหลด…")));
            printScreen(launched.get());
        }

        Button language = launched.get().findViewById(R.id.language);
        System.out.println("Pressed the language button: " + language.getText());
        // The button switches to English and the status is redrawn in it.
        language.performClick();
        printScreen(launched.get());
        // Earlier notifications are cleared, so only the English one posted next is printed.
        notificationManager(launched.get()).cancelAll();
        service.onMessageReceived(message("type", "order_status", "order_code", "sx-1042", "lalamove_status", "COMPLETED"));
        printNotifications(launched.get());
        backend.stop();
    }

    private static RemoteMessage message(String... keysAndValues) {
        return new RemoteMessage(MainActivityTest.bundle(keysAndValues));
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private static void printScreen(MainActivity activity) {
        // Each status line is indented under the button's label.
        System.out.println("Screen [" + ((Button) activity.findViewById(R.id.language)).getText() + "]\n  "
            + status(activity).replace("\n", "\n  "));
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void printNotifications(Context context) {
        NotificationManager manager = notificationManager(context);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // The intent the PendingIntent would start, whose extras show the target the tap
            // opens.
            Intent target = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.println("Notification on channel " + notification.getChannelId()
                + " (" + manager.getNotificationChannel(notification.getChannelId()).getName() + ")"
                + "\n  title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "\n  text:  " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + "\n  opens: " + target.getComponent().getClassName() + " " + target.getExtras());
        }
    }
}
