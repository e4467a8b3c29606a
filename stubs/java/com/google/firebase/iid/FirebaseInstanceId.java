/*
 * Stand-in for Firebase Cloud Messaging, whose client library is not served and whose servers cannot
 * be reached from here. See README.
 */
package com.google.firebase.iid;

import java.security.SecureRandom;

/**
 * Issues this device's push token on first use and keeps it for the life of the process.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                builder.append(String.format("%02x", b));
            }
            token = builder.toString();
        }
        return token;
    }
}
