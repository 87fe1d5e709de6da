// Stand-in for the Flurry analytics SDK: no network, nothing to record.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void init(Context context, String apiKey) {
    }
}
