package com.mivarix.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import backend.BuyerBackend;
import keystore.AndroidKeyStoreStandIn;

import com.google.firebase.FirebaseApp;

import java.security.Security;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private BuyerBackend backend;
    private SixtySipBuyerFirebaseMessagingService service;
    private Context app;

    @Before
    public void startApp() throws Exception {
        Security.addProvider(new AndroidKeyStoreStandIn());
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
        service.onNewToken("fcm-waiting");
        assertEquals("fcm-waiting", SecurePrefs.get(app, "sixty_sip_buyer_push").getString("pending_fcm_token", ""));
        for (String name : new String[] {"sixty_sip_buyer_push", "sixty_sip_buyer_push_encrypted", "sixtysip_buyer"}) {
            assertFalse(name, app.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().toString().contains("fcm-waiting"));
        }
        assertTrue(backend.requests().isEmpty());

        MainActivity activity = signIn("buyer-a");
        await(() -> status(activity).equals("เข้าสู่ระบบแล้ว"));
        assertEquals("buyer-a", ApiClient.buyerToken);
        await(() -> pushTokenRequests() == 1);
        BuyerBackend.Request registration = backend.requests().get(1);
        assertEquals("Bearer buyer-a", registration.authorization);
        assertEquals("{\"fcm_token\":\"fcm-waiting\"}", registration.body);
        await(() -> SecurePrefs.get(app, "sixty_sip_buyer_push").getString("pending_fcm_token", "").isEmpty());
    }

    @Test
    public void transientFailureIsRetriedAndPermanentOneIsNot() throws Exception {
        MainActivity activity = signIn("buyer-b");
        await(() -> status(activity).equals("เข้าสู่ระบบแล้ว"));
        backend.stop();
        service.onNewToken("fcm-retried");
        await(() -> logged("network_error") && retryQueued());
        backend.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        await(() -> pushTokenRequests() == 1);
        assertEquals("{\"fcm_token\":\"fcm-retried\"}", backend.requests().get(1).body);

        ApiClient.buyerToken = "never-synced";
        service.onNewToken("fcm-refused");
        await(() -> logged("buyer_not_synced"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(2, pushTokenRequests());
    }

    @Test
    public void failedOrCancelledSignInLeavesTheBuyerSignedOut() {
        backend.stop();
        MainActivity failed = signIn("buyer-c");
        await(() -> status(failed).equals(Lang.keyed(Lang.Key.AUTH_FAILED)));
        assertNull(ApiClient.buyerToken);

        MainActivity cancelled = launch("sixtysipbuyer://auth-callback#error=access_denied");
        assertEquals(Lang.keyed(Lang.Key.AUTH_CANCELLED), status(cancelled));
    }

    @Test
    public void withoutTheKeystoreTheTokenWaitsInPlainFallbackPreferences() {
        Security.removeProvider("AndroidKeyStore");
        service.onNewToken("fcm-plain");
        SharedPreferences fallback = app.getSharedPreferences("sixty_sip_buyer_push", Context.MODE_PRIVATE);
        assertEquals("fcm-plain", fallback.getString("pending_fcm_token", ""));
    }

    private MainActivity signIn(String accessToken) {
        return launch("sixtysipbuyer://auth-callback#access_token=" + accessToken + "&token_type=bearer");
    }

    private static MainActivity launch(String redirect) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private long pushTokenRequests() {
        return backend.requests().stream().filter(request -> request.pathAndQuery.equals("/api/buyer/push-token")).count();
    }

    private static boolean retryQueued() {
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0;
    }

    private static boolean logged(String error) {
        return ShadowLog.getLogsForTag("SixtySipBuyerFCM").stream()
            .anyMatch(entry -> entry.msg.equals("Buyer FCM token registration failed: " + error));
    }

    /** ApiClient answers on its own thread; the app's answers to it run on the main looper. */
    static void await(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }
}
