// Stand-in for the key-store/AES library's key store. AndroidKeyStore is absent under
// Robolectric, so each named AES key is kept (Base64) in the app's SharedPreferences.
package com.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class KeyStoreHelper {
    private final SharedPreferences store;

    public KeyStoreHelper(Context context) {
        store = context.getSharedPreferences("crypto_keys", Context.MODE_PRIVATE);
    }

    public boolean hasKey(String alias) {
        return store.contains(alias);
    }

    /** The stored key, or null when none exists under the alias. The spec is not used. */
    public SecretKey getKey(String alias, AlgorithmParameterSpec spec) {
        String encoded = store.getString(alias, null);
        return encoded == null ? null : new SecretKeySpec(Base64.getDecoder().decode(encoded), "AES");
    }

    /** The stored key, made (AES-256) and stored first when none exists. The spec is not used. */
    public synchronized SecretKey getOrCreateKey(String alias, AlgorithmParameterSpec spec) {
        if (!hasKey(alias)) {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                store.edit().putString(alias, Base64.getEncoder().encodeToString(generator.generateKey().getEncoded())).commit();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return getKey(alias, spec);
    }
}
