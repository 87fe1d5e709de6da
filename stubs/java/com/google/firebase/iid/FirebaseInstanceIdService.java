// Stand-in for Firebase's FirebaseInstanceIdService: a service told when the instance token
// changes. Started with the token event (com.google.firebase.INSTANCE_ID_EVENT), as Firebase
// starts it, it calls onTokenRefresh; the local token itself never changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(intent.getAction())) {
            onTokenRefresh();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
