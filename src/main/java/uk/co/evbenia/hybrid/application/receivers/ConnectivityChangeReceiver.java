package uk.co.evbenia.hybrid.application.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.mail.ClaimSender;
import uk.co.evbenia.hybrid.application.utils.AppUtils;

/**
 * Switched on by ClaimSender after a claim failed to send while offline. When the network is back,
 * the stored claim is sent again; ClaimSender switches this receiver off once it is sent.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppUtils.isNetworkAvailable()) {
            ClaimData data = new ClaimData().loadPersistedData();
            if (data != null) {
                ClaimSender.submitClaim(data);
            }
        }
    }
}
