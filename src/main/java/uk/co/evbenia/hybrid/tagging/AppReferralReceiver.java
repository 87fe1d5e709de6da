/*
 * Forwards each broadcast it receives, with the same context and intent, to a newly created
 * Localytics ReferralReceiver, which does the actual referral handling.
 */
package uk.co.evbenia.hybrid.tagging;

import android.content.Context;
import android.content.Intent;

public class AppReferralReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        (new com.localytics.android.ReferralReceiver()).onReceive(context, intent);
    }
}
