/*
 * Checks two entry points declared in the manifest by driving them the way Android would. The
 * token-refresh service is built and started with its event intent, and the install-referral
 * broadcast is sent through the application. Each test then compares what Localytics recorded with
 * what was delivered.
 */
package uk.co.evbenia.hybrid.core;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.localytics.android.Localytics;
import com.localytics.android.ReferralReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.evbenia.hybrid.application.messaging.AppFirebaseInstanceIDService;

import static org.junit.Assert.assertEquals;

/** The manifest's push-token service and install-referral receiver hand what they get to Localytics. */
@RunWith(RobolectricTestRunner.class)
public class PushAndReferralTest {

    /**
     * Localytics should end up with exactly the token the Firebase instance reports once the
     * service's start command has run.
     */
    @Test
    public void aRefreshedPushTokenGoesToLocalytics() {
        // Android starts the manifest's service for the token event
        Robolectric.buildService(AppFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Localytics.getPushRegistrationId());
    }

    @Test
    public void theInstallReferralBroadcastIsHandedOn() {
        Intent referral = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=core-test");
        RuntimeEnvironment.getApplication().sendBroadcast(referral);
        // Robolectric queues the broadcast, so the test waits briefly before reading the last
        // referral that Localytics' receiver kept.
        CoreTests.idle(10);
        assertEquals("utm_source=core-test", ReferralReceiver.getLastReferral().getStringExtra("referrer"));
    }
}
