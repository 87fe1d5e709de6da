// Stand-in for the Facebook SDK's initialisation: no network, nothing to record.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
