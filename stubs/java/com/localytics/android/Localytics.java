// Stand-in for the Localytics analytics/push SDK: no network; it records what the app hands it.
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

/**
 * Keeps each argument in static fields and makes no network calls, unlike the Localytics SDK,
 * which tracks sessions and registers the device for push through its servers.
 */
public class Localytics {
    private static Application integratedApp;
    private static MessagingListenerV2Adapter messagingListener;
    private static boolean pushRegistered;
    private static Intent lastIntent;
    private static String pushRegistrationId;
    private static String customerId;

    public static void autoIntegrate(Application app) {
        integratedApp = app;
    }

    public static void setMessagingListener(MessagingListenerV2Adapter listener) {
        messagingListener = listener;
    }

    public static void registerPush() {
        pushRegistered = true;
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        lastIntent = intent;
    }

    public static void setPushRegistrationId(String id) {
        pushRegistrationId = id;
    }

    public static String getPushRegistrationId() {
        return pushRegistrationId;
    }

    public static void setCustomerId(String id) {
        customerId = id;
    }

    public static boolean isIntegrated() {
        return integratedApp != null;
    }
}
