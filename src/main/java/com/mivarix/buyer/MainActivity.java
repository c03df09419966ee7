/*
 * An activity with one status line and a language button that signs the buyer in from a sign-in
 * redirect or opens the target a tapped notification carries, loading it through ApiClient.
 * onCreate and onNewIntent both pass their intent to handle, which either calls signIn or picks
 * one load by the extras it finds. Every text goes through show as a Supplier kept in statusText,
 * so drawLabels can rebuild the current status after switchLanguage flips Lang.english. ApiClient
 * callbacks post their work with runOnUiThread before touching the view or ApiClient.buyerToken.
 */
package com.mivarix.buyer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private TextView status;
    private Button language;
    /**
     * The default status before any sign-in or load; as a Supplier it is translated each time it
     * is drawn, so a language switch redraws it in the new language.
     */
    private Supplier<String> statusText = () -> Lang.t("ยังไม่ได้เข้าสู่ระบบ");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase is set up and the saved language read before the channel sync and the first
        // draw, so the channel name and the labels come out in the saved language.
        FirebaseApp.initializeApp(this);
        // The same file and key that switchLanguage writes; a missing key means false, which is
        // Thai.
        Lang.english = getSharedPreferences("sixtysip_buyer", Context.MODE_PRIVATE).getBoolean("english", false);
        SixtySipBuyerFirebaseMessagingService.syncNotificationChannel(this);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        language = findViewById(R.id.language);
        language.setOnClickListener(view -> switchLanguage());
        // Labels are drawn before handle, so the default status shows until a sign-in or a load
        // replaces it.
        drawLabels();
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the launch intent, so a later getIntent returns this newest one.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null
            && "sixtysipbuyer".equals(data.getScheme()) && "auth-callback".equals(data.getHost())) {
            // The sign-in service returns the access token in the fragment, like a query string.
            signIn(new Uri.Builder().encodedQuery(data.getEncodedFragment()).build().getQueryParameter("access_token"));
            return;
        }
        // The notification's target, in the order that the service picks its request code.
        String orderCode = intent.getStringExtra("order_code");
        String contactId = intent.getStringExtra("contact_id");
        String destination = intent.getStringExtra("admin_destination");
        // An order code wins over a contact id, which wins over a destination; an intent with none
        // of them leaves the current status on screen.
        if (orderCode != null) {
            load("สถานะคำสั่งซื้อ", orderCode, cb -> ApiClient.fetchOrderStatus(ApiClient.buyerToken, orderCode, cb));
        } else if (contactId != null) {
            try {
                int id = Integer.parseInt(contactId);
                load("ข้อความในแชท", contactId, cb -> ApiClient.fetchContactMessages(id, cb));
            } catch (NumberFormatException tooLarge) {
                // An id that does not fit an int opens the app without a target.
            }
        } else if ("points".equals(destination)) {
            // The subject is empty here, so the trim in load drops the space that follows the
            // label.
            load("แต้มสะสม", "", cb -> ApiClient.fetchBuyerPoints(ApiClient.buyerToken, cb));
        } else if ("promotions".equals(destination)) {
            load("โปรโมชั่น", "", ApiClient::fetchRewards);
        } else if ("home".equals(destination)) {
            load("เมนู", "", cb -> ApiClient.fetchMenu(null, null, cb));
        }
    }

    /**
     * The request gets a callback and starts the fetch; the label is translated at draw time but
     * the subject is not. With label สถานะคำสั่งซื้อ and subject SX-7 the screen reads that
     * heading, a newline, then the loading text, and on an answer the JSON text or the error code
     * replaces the loading line.
     */
    private void load(final String label, final String subject, Consumer<ApiClient.Callback> request) {
        final Supplier<String> heading = () -> (Lang.t(label) + " " + subject).trim();
        show(() -> heading.get() + "\n" + Lang.t("กำลังโหลด…"));
        request.accept(new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                runOnUiThread(() -> show(() -> heading.get() + "\n" + data));
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> show(() -> heading.get() + "\n" + error));
            }
        });
    }

    /**
     * A null or empty token shows the cancelled text and sends nothing; otherwise the token is
     * synced with the backend before it is stored.
     */
    private void signIn(final String accessToken) {
        if (accessToken == null || accessToken.isEmpty()) {
            show(() -> Lang.keyed(Lang.Key.AUTH_CANCELLED));
            return;
        }
        show(() -> Lang.t("กำลังเข้าสู่ระบบ…"));
        ApiClient.syncBuyerAuth(accessToken, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                runOnUiThread(() -> {
                    // The token is stored only after a successful sync, so a failed sync leaves
                    // buyerToken as it was; it is set before syncCurrentToken, because push-token
                    // registration fails with not_logged_in while no token is stored.
                    ApiClient.buyerToken = accessToken;
                    SixtySipBuyerFirebaseMessagingService.syncCurrentToken();
                    show(() -> Lang.t("เข้าสู่ระบบแล้ว"));
                });
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> show(() -> Lang.keyed(Lang.Key.AUTH_FAILED)));
            }
        });
    }

    /**
     * Flips the language, saves it with apply, updates Lang, renames the notification channel and
     * redraws both the button and the stored status.
     */
    private void switchLanguage() {
        boolean english = !Lang.english;
        getSharedPreferences("sixtysip_buyer", Context.MODE_PRIVATE).edit().putBoolean("english", english).apply();
        Lang.english = english;
        SixtySipBuyerFirebaseMessagingService.syncNotificationChannel(this);
        drawLabels();
    }

    /** The button names the other language. */
    private void drawLabels() {
        language.setText(Lang.english ? "ภาษาไทย" : "English");
        show(statusText);
    }

    /** The text is kept as a supplier so that a language switch can draw it again. */
    private void show(Supplier<String> text) {
        statusText = text;
        status.setText(text.get());
    }
}
