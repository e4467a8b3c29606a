/*
 * Stand-in for Firebase Cloud Messaging, whose client library is not served and whose servers cannot
 * be reached from here. See README.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The push service starts it with the action com.google.firebase.INSTANCE_ID_EVENT when the
 * device's token changes.
 */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
