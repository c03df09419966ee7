package com.mivarix.buyer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import java.util.function.Supplier;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private TextView status;
    private Supplier<String> statusText = () -> Lang.t("ยังไม่ได้เข้าสู่ระบบ");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        Lang.english = getSharedPreferences("sixtysip_buyer", Context.MODE_PRIVATE).getBoolean("english", false);
        SixtySipBuyerFirebaseMessagingService.syncNotificationChannel(this);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        show(statusText);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null
            && "sixtysipbuyer".equals(data.getScheme()) && "auth-callback".equals(data.getHost())) {
            // The sign-in service returns the access token in the fragment, like a query string.
            signIn(new Uri.Builder().encodedQuery(data.getEncodedFragment()).build().getQueryParameter("access_token"));
        }
    }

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

    /** The text is kept as a supplier so that a language switch can draw it again. */
    private void show(Supplier<String> text) {
        statusText = text;
        status.setText(text.get());
    }
}
