/*
 * Turns each incoming Firebase data message into a system notification: the data pairs are copied
 * into a Bundle, which becomes the extras of an intent that opens the Zentaro activity when the
 * notification is tapped.
 */
package com.zentaro.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zentaro.main.R;
import com.zentaro.main.Zentaro;

import java.util.Map;

public class PushListenerService extends FirebaseMessagingService {

    public static int getNotificationIcon() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)?R.drawable.ic_notif:R.drawable.ic_launcher;
    }

    private NotificationManager mNotificationManager;

    /**
     * The id serves as both the notification id and the PendingIntent request code, so each
     * notification keeps its own intent and extras instead of sharing one.
     */
    private void sendNotification(Bundle extras, int id) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent contentIntent = new Intent(this, Zentaro.class);
        contentIntent.putExtras(extras);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, id,
                contentIntent, 0);

        Resources res = getResources();
        String title = res.getString(R.string.title_activity);
        // The text comes from the "message" data key; a missing key gives null text.
        String message = extras.getString("message");

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setColor(Color.WHITE)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        // Text over 38 characters gets the big text style so the whole message shows when
        // expanded; shorter text keeps the single-line layout.
        if (message != null && message.length() > 38) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(message);
            mBuilder.setStyle(style);
        }
        Notification notification = mBuilder.build();

        try {
            mNotificationManager.notify(id, notification);
        } catch (SecurityException e) {
            // Retry without vibration
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
            // A second SecurityException is not caught and leaves this method.
            mNotificationManager.notify(id, notification);
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> map = remoteMessage.getData();
        Bundle extras = new Bundle();
        for (int i=0;i < map.entrySet().size();i++)
        {
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        // The id is the current time in milliseconds truncated to int, so messages arriving in
        // different milliseconds get separate notifications rather than replacing each other.
        sendNotification(extras, (int) System.currentTimeMillis());
    }
}
