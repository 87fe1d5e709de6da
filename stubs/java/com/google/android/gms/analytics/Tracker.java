// Stand-in for Play services analytics' Tracker: a tracker's settings and fields; sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Only stores the flags; the real Tracker's exception reporting installs an uncaught-exception
 * handler that reports crashes.
 */
public final class Tracker {
    private final Map<String, String> fields = new HashMap<>();
    boolean exceptionReporting, advertisingIdCollection, autoActivityTracking;

    Tracker(String clientId) {
        fields.put("&cid", clientId);
    }

    public String get(String key) {
        return fields.get(key);
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        advertisingIdCollection = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }
}
