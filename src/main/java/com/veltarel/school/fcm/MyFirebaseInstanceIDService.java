/*
 * When the Firebase instance token changes, the device info is resent through Util if a token is
 * available.
 */
package com.veltarel.school.fcm;

import com.veltarel.school.util.Util;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    @Override
    public void onTokenRefresh() {
        // A null token means none has been issued yet, so nothing is sent.
        String token = FirebaseInstanceId.getInstance().getToken();
        if(token != null) {
            Util.updateDeviceInfo(getApplicationContext());
        }
    }
}
