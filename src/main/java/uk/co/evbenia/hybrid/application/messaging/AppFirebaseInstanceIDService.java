package uk.co.evbenia.hybrid.application.messaging;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.localytics.android.Localytics;

/**
 * Runs whenever the instance ID token changes.
 */
public class AppFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Called when the InstanceID token is updated; passes the new token on to Localytics.
     */
    @Override
    public void onTokenRefresh() {
        // The token is passed on as returned, with no null check here.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Localytics.setPushRegistrationId(refreshedToken);
    }

}
