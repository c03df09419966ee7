package com.mivarix.buyer;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Encrypted preferences under a master key held in the Android keystore. They live in a file of
 * their own, apart from the plain preferences of the same name.
 */
final class SecurePrefs {
    private SecurePrefs() {
    }

    /**
     * Nothing is cached: each call builds the master key and opens the file again.
     */
    static SharedPreferences get(Context context, String name) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
            return EncryptedSharedPreferences.create(
                context,
                name + "_encrypted",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException | IOException error) {
            // A missing keystore surfaces as this unchecked exception, so callers must catch it to
            // use the plain preferences instead.
            throw new IllegalStateException("Encrypted preferences unavailable", error);
        }
    }
}
