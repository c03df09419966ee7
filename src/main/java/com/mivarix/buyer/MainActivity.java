package com.mivarix.buyer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

public class MainActivity extends Activity {
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        Lang.english = getSharedPreferences("sixtysip_buyer", Context.MODE_PRIVATE).getBoolean("english", false);
        SixtySipBuyerFirebaseMessagingService.syncNotificationChannel(this);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        status.setText(getString(R.string.app_name));
    }
}
