// Stand-in for the Localytics SDK's install-referrer receiver: records the last referral broadcast.
package com.localytics.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver {
    private static Intent lastReferral;

    @Override
    public void onReceive(Context context, Intent intent) {
        lastReferral = intent;
    }

    public static Intent getLastReferral() {
        return lastReferral;
    }
}
