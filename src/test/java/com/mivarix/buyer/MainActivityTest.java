/*
 * Robolectric tests of the buyer app against BuyerBackend: sign-in through the redirect, an FCM
 * token that waits encrypted until sign-in and is then registered, retries of failed registrations
 * on the main looper, plain-preference fallback without a keystore provider, notification taps,
 * and the language button. Setup registers AndroidKeyStoreStandIn, which the removals by the name
 * "AndroidKeyStore" take out again, clears Firebase instances and the static buyerToken, and
 * starts the backend; teardown stops it and removes the provider. ApiClient answers on other
 * threads, so await polls each condition while running the main looper.
 */
package com.mivarix.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import backend.BuyerBackend;
import keystore.AndroidKeyStoreStandIn;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.security.Security;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private BuyerBackend backend;
    private SixtySipBuyerFirebaseMessagingService service;
    private Context app;

    @Before
    public void startApp() throws Exception {
        Security.addProvider(new AndroidKeyStoreStandIn());
        // Each test starts with no FirebaseApp left from the previous one.
        FirebaseApp.clearInstancesForTest();
        ApiClient.buyerToken = null;
        backend = new BuyerBackend().start();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(SixtySipBuyerFirebaseMessagingService.class).create().get();
    }

    @After
    public void stopBackend() {
        backend.stop();
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void tokenWaitsEncryptedUntilSignInThenIsRegistered() {
        // No buyer is signed in yet, so the token is stored as pending and not sent.
        service.onNewToken("fcm-waiting");
        assertEquals("fcm-waiting", pendingToken());
        // The plain push file, its encrypted twin and the app's own preferences are checked as raw
        // text, so none of them may hold the token in the clear.
        for (String name : new String[] {"sixty_sip_buyer_push", "sixty_sip_buyer_push_encrypted", "sixtysip_buyer"}) {
            assertFalse(name, app.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().toString().contains("fcm-waiting"));
        }
        assertTrue(backend.requests().isEmpty());

        MainActivity activity = signIn("buyer-a");
        await(() -> status(activity).equals("เข้าสู่ระบบแล้ว"));
        assertEquals("buyer-a", ApiClient.buyerToken);
        await(() -> pushTokenRequests() == 1);
        // Index 1, because index 0 is the auth sync made by the sign-in.
        BuyerBackend.Request registration = backend.requests().get(1);
        assertEquals("Bearer buyer-a", registration.authorization);
        assertEquals("{\"fcm_token\":\"fcm-waiting\"}", registration.body);
        // The pending token is cleared once registration succeeds.
        await(() -> pendingToken().isEmpty());
    }

    @Test
    public void transientFailureIsRetriedAndPermanentOneIsNot() throws Exception {
        MainActivity activity = signIn("buyer-b");
        await(() -> status(activity).equals("เข้าสู่ระบบแล้ว"));
        // With the backend down, registration fails with network_error, which the service logs
        // before queuing a retry on the main looper.
        backend.stop();
        service.onNewToken("fcm-retried");
        await(() -> logged("network_error") && retryQueued());
        backend.start();
        // Advancing the main looper by 15 seconds runs the queued retry against the restarted
        // backend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        await(() -> pendingToken().isEmpty() && apiClientThreadsDone());
        // Index 1 again: the failed attempt never reached the backend, so only the auth sync comes
        // before the retry.
        assertEquals("{\"fcm_token\":\"fcm-retried\"}", backend.requests().get(1).body);

        // A token the backend never synced gets buyer_not_synced, which is not retried, so the
        // push-token count stays at two.
        ApiClient.buyerToken = "never-synced";
        service.onNewToken("fcm-refused");
        await(() -> logged("buyer_not_synced") && apiClientThreadsDone());
        assertFalse(retryQueued());
        assertEquals(2, pushTokenRequests());
    }

    @Test
    public void failedOrCancelledSignInLeavesTheBuyerSignedOut() {
        // With the backend down the auth sync fails, so the status shows the failure text and
        // buyerToken stays null.
        backend.stop();
        MainActivity failed = signIn("buyer-c");
        await(() -> status(failed).equals(Lang.keyed(Lang.Key.AUTH_FAILED)));
        assertNull(ApiClient.buyerToken);

        // The fragment holds an error and no access_token, so the cancelled text shows at once,
        // with no backend call to wait for.
        MainActivity cancelled = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("sixtysipbuyer://auth-callback#error=access_denied"))).setup().get();
        assertEquals(Lang.keyed(Lang.Key.AUTH_CANCELLED), status(cancelled));
    }

    @Test
    public void withoutTheKeystoreTheTokenWaitsInPlainFallbackPreferences() {
        // Without the provider the pending token lands in the plain sixty_sip_buyer_push file
        // under pending_fcm_token.
        Security.removeProvider("AndroidKeyStore");
        service.onNewToken("fcm-plain");
        SharedPreferences fallback = app.getSharedPreferences("sixty_sip_buyer_push", Context.MODE_PRIVATE);
        assertEquals("fcm-plain", fallback.getString("pending_fcm_token", ""));
    }

    @Test
    public void tappingAnOrderNotificationShowsTheOrderStatusFromTheBackend() {
        // The controller keeps the running activity, so newIntent delivers the tap through
        // onNewIntent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, redirect("buyer-d")).setup();
        await(() -> "buyer-d".equals(ApiClient.buyerToken));
        service.onMessageReceived(new RemoteMessage(bundle("type", "order_status", "order_code", "sx-7", "lalamove_status", "COMPLETED")));
        controller.newIntent(tap(lastNotification()));
        // "sx-7" comes back as "SX-7" in the heading, followed by the JSON the backend echoed.
        await(() -> status(controller.get()).startsWith("สถานะคำสั่งซื้อ SX-7\n{"));
        assertTrue(status(controller.get()).contains("\"query\":{\"order_code\":\"SX-7\"}"));
    }

    @Test
    public void languageButtonSwitchesTheAppAndItsNotificationsToEnglish() {
        // Thai is the default, so the button offers English.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button language = activity.findViewById(R.id.language);
        assertEquals("English", language.getText().toString());
        language.performClick();
        assertEquals("ภาษาไทย", language.getText().toString());
        // The status is redrawn from its stored Supplier, now in English.
        assertEquals("Not signed in", status(activity));
        assertTrue(app.getSharedPreferences("sixtysip_buyer", Context.MODE_PRIVATE).getBoolean("english", false));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Orders and chat", manager.getNotificationChannel("sixtysip_buyer_chat").getName().toString());
        // A chat message with no body gets the generic chat text, in English after the switch.
        service.onMessageReceived(new RemoteMessage(bundle("type", "chat_message", "contact_id", "5")));
        assertEquals("You have a new message from the seller.",
            lastNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private Notification lastNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        return posted.get(posted.size() - 1);
    }

    /** What the launcher does with a tapped notification: its intent reaches the running activity. */
    static Intent tap(Notification notification) {
        try {
            // Firing the PendingIntent records the started intent, which getNextStartedActivity
            // hands back for newIntent.
            notification.contentIntent.send();
        } catch (PendingIntent.CanceledException canceled) {
            throw new AssertionError(canceled);
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Bundle bundle(String... keysAndValues) {
        Bundle data = new Bundle();
        // Reads the arguments in pairs; an odd count throws when it reaches the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        return data;
    }

    private static MainActivity signIn(String accessToken) {
        return Robolectric.buildActivity(MainActivity.class, redirect(accessToken)).setup().get();
    }

    private static Intent redirect(String accessToken) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("sixtysipbuyer://auth-callback#access_token=" + accessToken + "&token_type=bearer"));
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private String pendingToken() {
        // Reads through SecurePrefs, which opens the encrypted file; an empty string means no
        // token is pending.
        return SecurePrefs.get(app, "sixty_sip_buyer_push").getString("pending_fcm_token", "");
    }

    private long pushTokenRequests() {
        return backend.requests().stream().filter(request -> request.pathAndQuery.equals("/api/buyer/push-token")).count();
    }

    /** ApiClient runs each request and its callback in a Runnable of its own, so a callback has returned once no thread runs one. */
    private static boolean apiClientThreadsDone() {
        // A frame whose class name starts with ApiClient and a "$" belongs to one of its nested or
        // anonymous classes.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
            .noneMatch(frame -> frame.getClassName().startsWith(ApiClient.class.getName() + "$"));
    }

    private static boolean retryQueued() {
        // A nonzero time to the next scheduled main-looper task is taken to mean a delayed retry
        // is waiting.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0;
    }

    private static boolean logged(String error) {
        // Matches the tag and message the service logs for a failed registration.
        return ShadowLog.getLogsForTag("SixtySipBuyerFCM").stream()
            .anyMatch(entry -> entry.msg.equals("Buyer FCM token registration failed: " + error));
    }

    /** ApiClient answers on its own thread; the app's answers to it run on the main looper. */
    static void await(BooleanSupplier condition) {
        // 10_000_000_000 nanoseconds is a 10-second deadline.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            // Idling runs the work that callbacks posted with runOnUiThread, and the 10 ms sleep
            // gives background threads time to move on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }
}
