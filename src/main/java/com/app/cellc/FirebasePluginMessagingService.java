/*
 * Turns each incoming Firebase data message into a system notification that opens
 * NotificationActivity. The title, body, id, badge and click_action fields are read, and
 * click_action is mapped to a local asset page passed to that activity. The id serves as both the
 * notification id and the PendingIntent request code, so a later message with the same id replaces
 * the earlier notification.
 */
package com.app.cellc;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class FirebasePluginMessagingService extends FirebasePluginInstanceIDService {

    private static final String TAG = "FirebasePlugin";

    @SuppressLint("WrongThread")
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        System.out.println("inside message onRecieve" + remoteMessage);
        Intent newintent = null;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.getIntents();
        String notificationClassName = null;

        Log.d("debug", "Stop to check");


        String title = null;
        String body = null;
        String id = null;
        String badge = null;
        String url = null;
        NotificationCompat.Builder defaultBuilder = null;
        Map<String, String> remoteData = remoteMessage.getData();

        if (remoteData != null) {
            Log.d(TAG, "GetDataBase" + remoteMessage.getData());
            title = remoteMessage.getData().get("title");


            body = remoteMessage.getData().get("body");
            id = remoteMessage.getData().get("id");
            badge = remoteMessage.getData().get("badge");
            url = remoteMessage.getData().get("click_action");

            notificationClassName = "com.app.cellc.NotificationActivity";

            // An empty, missing or "N" action falls back to the default notification page. A value
            // starting with "index" goes directly under the www asset folder; any other goes under
            // its pages folder, so "offers.html" becomes www/pages/offers.html.
            if (url == null || url.equalsIgnoreCase("") || url.isEmpty() || url.equalsIgnoreCase("N")) {
                url = "file:///android_asset/www/pages/notification.html";

            } else {
                if (url.startsWith("index")) {
                    url = "file:///android_asset/www/" + url;
                } else {
                    url = "file:///android_asset/www/" + "pages/" + url;
                }

            }
        } else {
            // With no data, the empty class name makes the lookup below fail, so c stays null.
            url = "";
            title = "";
            notificationClassName = "";
            body = "";
            id = "";
            badge = "";
        }


        Log.d(TAG, "Notification task: " + defaultBuilder);
        if (TextUtils.isEmpty(id)) {
            Random rand = new Random();
            // nextInt(50) returns 0 to 49, so the id falls between 1 and 50. Two messages without
            // an id can therefore share one notification slot.
            int n = rand.nextInt(50) + 1;
            id = Integer.toString(n);
        }

        String NOTIFICATION_CHANNEL_ID = "";
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26 on. The channel id here is the same empty string that the
        // builder below uses, so the two match.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Log.d(TAG, "Foreground");
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Default channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Class c = null;
        try {
            c = Class.forName(notificationClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        newintent = new Intent(getApplicationContext(), c);
        // The extras give the activity the notification id, the resolved page URL and a
        // custom_notification flag.
        newintent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        newintent.putExtra("notificationID", id);
        newintent.putExtra("click_action", url);
        newintent.putExtra("custom_notification", true);
        stackBuilder.addNextIntentWithParentStack(newintent);

        // id must be a numeric string, since it is parsed both here and at notify.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent that has the same
        // request code.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), Integer.parseInt(id), newintent, PendingIntent.FLAG_UPDATE_CURRENT);
        defaultBuilder = new NotificationCompat.Builder(getApplicationContext(), "");
        defaultBuilder.setSmallIcon(R.drawable.notification_icon);
        defaultBuilder.setContentTitle(title);
        defaultBuilder.setContentText(body);
        defaultBuilder.setDefaults(23);
        defaultBuilder.setAutoCancel(true);
        defaultBuilder.setContentIntent(contentIntent);
        // The priority applies below API 26. From API 26 on, the channel's importance governs
        // instead.
        defaultBuilder.setPriority(Notification.PRIORITY_HIGH);
        // The expanded view shows the full body, not just one line.
        defaultBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        // A missing badge leaves the number unset; a given one must be a numeric string.
        if (!TextUtils.isEmpty(badge)) {
            defaultBuilder.setNumber(Integer.parseInt(badge));
        }
        // This replaces the earlier defaults value, so only the default sound remains in effect.
        defaultBuilder.setDefaults(Notification.DEFAULT_SOUND);
        Notification defaultNotification = defaultBuilder.build();

        // Posting with the same id again replaces the notification instead of adding another.
        notificationManager.notify(Integer.parseInt(id), defaultNotification);
    }

    private void handleNotificationOpen(Intent intent) {
    }
}
