// Stand-in for Play services' GoogleAnalytics: makes trackers that share one client id (a random
// id kept in the app's SharedPreferences); hits are neither queued nor sent.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;
    private final Logger logger = new Logger();
    int localDispatchPeriod = 1800;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /** The tracker configuration resource holds only settings the stand-in does not use. */
    public Tracker newTracker(int configResId) {
        SharedPreferences prefs = context.getSharedPreferences("analytics_standin", Context.MODE_PRIVATE);
        String cid = prefs.getString("cid", null);
        if (cid == null) {
            cid = UUID.randomUUID().toString();
            prefs.edit().putString("cid", cid).apply();
        }
        return new Tracker(cid);
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    /** Nothing is queued, so there is nothing to send. */
    public void dispatchLocalHits() {
    }
}
