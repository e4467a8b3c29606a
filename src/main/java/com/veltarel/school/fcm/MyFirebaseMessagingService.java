/*
 * Turns incoming Firebase messages into local notifications, but only while the user is logged in.
 * Messages with a data map use its "title" and "body" keys with vehicle-related defaults. Messages
 * without one use the notification payload. Both paths post through the same channel with
 * notification id 0, so each new notification replaces the previous one, and tapping it opens
 * LoginActivity.
 */
package com.veltarel.school.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.veltarel.school.R;
import com.veltarel.school.activity.LoginActivity;
import com.veltarel.school.util.Util;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * The same channel id is attached to every notification and registered on Android O and later.
     */
    final String ANDROID_CHANNEL_ID = "com.kps.ANDROID";
    final String ANDROID_CHANNEL_NAME = "com.kps.ANDROID_CHANNEL";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if(Util.isLoggedIn(this)){
            // A message with no data goes to the notification payload, which is read without a
            // null check.
            if (remoteMessage.getData() == null  || remoteMessage.getData().isEmpty()) {
                sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
            } else {
                Map<String, String> params = remoteMessage.getData();
                if (params != null) {
                    if (params.size() > 0) {
                        sendExtraNotification(params);
                    }
                }
            }
        }
    }

    private void sendNotification(String title, String messageBody) {

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is a random number from 0 to 99 (for example 0.537 gives 53), so two
        // pending intents can share a code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) (Math.random() * 100), intent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                        R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title == null ? "Notification" : title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setChannelId(ANDROID_CHANNEL_ID)
                .setContentIntent(pendingIntent);

        // Priority affects only pre-O devices; on O and later, the channel importance set below
        // decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                    ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel that already exists with this id does not reset it, so this can
            // run on every message.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The fixed id 0 makes each notification replace the last one instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }



    private void sendExtraNotification(Map<String, String> data) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                        R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(data.get("title") != null ? data.get("title") : "Vehicle")
                .setContentText(data.get("body") != null ? data.get("body") : "Vehicle Message")
                .setAutoCancel(true)
                .setChannelId(ANDROID_CHANNEL_ID)
                .setSound(defaultSoundUri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // No intent flags are added here, unlike sendNotification.
        Intent intent = new Intent(getBaseContext(), LoginActivity.class);
        // FLAG_UPDATE_CURRENT lets a reused request code update the extras of an existing pending
        // intent instead of creating a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), (int) (Math.random() * 100), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                    ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(0, notificationBuilder.build());

    }
}
