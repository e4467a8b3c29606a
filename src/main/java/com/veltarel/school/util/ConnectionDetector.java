/*
 * Tells whether the device has an active network that is connected or still connecting, as the
 * system ConnectivityManager reports it.
 */
package com.veltarel.school.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {

    /**
     * Checks whether an active network is connected or connecting.
     */
    public static boolean isConnectingToInternet(Context context) {

        // A null context fails with an exception instead of counting as offline.
        if (context == null) {
            throw new IllegalArgumentException("context can not be null.");
        }

        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both give false.
        if (connectivity != null) {
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            boolean isNetworkAvailable = (networkInfo != null && networkInfo
                    .isConnectedOrConnecting());
            if (isNetworkAvailable) {
                return true;
            }
        }
        return false;
    }
}
