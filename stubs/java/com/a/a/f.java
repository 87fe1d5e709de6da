// Stand-in for the key-store/AES library's key store under its shrunk name; the work is done by
// com.security.crypto.KeyStoreHelper.
package com.a.a;

import android.content.Context;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

import com.security.crypto.KeyStoreHelper;

public class f extends KeyStoreHelper {
    public f(Context context) {
        super(context);
    }

    public boolean a(String alias) {
        return hasKey(alias);
    }

    public SecretKey a(String alias, AlgorithmParameterSpec spec) {
        return getOrCreateKey(alias, spec);
    }
}
