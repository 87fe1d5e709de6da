package uk.co.evbenia.hybrid.application.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.mail.ClaimSender;
import uk.co.evbenia.hybrid.application.utils.AppUtils;

/**
 * Switched on by ClaimSender after a claim failed to send while offline. When the network is back
 * and a claim is still outstanding, the stored claim is sent again, as AppSession does at start.
 * The flag is cleared first so that one broadcast sends it once (ClaimSender sets it again if the
 * send fails); ClaimSender switches this receiver off once the claim is sent.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppUtils.isNetworkAvailable() && AppUser.getInstance().getBoolean("legal_claim_outstanding")) {
            AppUser.getInstance().putField("legal_claim_outstanding", "0");
            ClaimData data = new ClaimData().loadPersistedData();
            if (data != null) {
                ClaimSender.submitClaim(data);
            }
        }
    }
}
