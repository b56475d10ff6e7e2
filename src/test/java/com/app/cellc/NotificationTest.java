/*
 * Sends push messages to FirebasePluginMessagingService and checks both the notification it posts
 * and the NotificationActivity that notification opens. post() builds a message with the title,
 * body, id, badge and click_action data fields and delivers it directly through onMessageReceived.
 * It then looks the notification up by the message id, so every id passed in must parse as an int.
 * The tap path is followed by building NotificationActivity from the intent saved inside the
 * notification's PendingIntent. FirebaseApp has to be initialized in setUp, before any service is
 * created.
 */
package com.app.cellc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.app.NavUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The host's part: on a device Firebase's init provider starts the app.
        FirebaseApp.initializeApp(context);
    }

    /** Hands the messaging service a push message; gives the posted notification with that id. */
    Notification post(String id, String clickAction, String badge) {
        // setupService runs the service's onCreate before the message is handed over.
        FirebasePluginMessagingService service = Robolectric.setupService(FirebasePluginMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("title", "Offer")
                .addData("body", "Double data").addData("id", id).addData("badge", badge)
                .addData("click_action", clickAction).build());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts under the message id parsed as an int. A non-numeric id would make
        // parseInt throw here.
        return shadowOf(manager).getNotification(Integer.parseInt(id));
    }

    static Intent tapIntent(Notification notification) {
        // The intent wrapped in the content PendingIntent, which is what a tap on the notification
        // would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void messagePostsNotificationThatOpensItsPage() {
        Notification notification = post("7", "offers.html", "3");
        assertEquals("Offer", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double data", notification.extras.getString(Notification.EXTRA_TEXT));
        // The badge field "3" becomes Notification.number 3.
        assertEquals(3, notification.number);
        Intent tap = tapIntent(notification);
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        // click_action "offers.html" is expanded to a full asset URL under www/pages/.
        assertEquals("file:///android_asset/www/pages/offers.html", tap.getStringExtra("click_action"));

        // Starts the activity exactly as a tap would. The idle runs its page load before the URL
        // is read.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = MainActivityTest.findWebView(activity.getWindow().getDecorView());
        assertEquals("file:///android_asset/www/pages/offers.html", shadowOf(webView).getLastLoadedUrl());
        // Opening from a notification records "Y" under NotificationCalled in the LocalFile
        // preferences.
        assertEquals("Y", context.getSharedPreferences("LocalFile", 0).getString("NotificationCalled", null));

        // Error -2 for the requested page makes the activity fall back to the local
        // notification.html page.
        activity.onReceivedError(-2, "net::ERR_FILE_NOT_FOUND", "file:///android_asset/www/pages/offers.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/www/pages/notification.html", shadowOf(webView).getLastLoadedUrl());

        // Back navigates up to the parent the manifest names; the host records no navigation.
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
    }

    @Test
    public void clickActionMapsToPage() {
        // "index.html" maps to the www root rather than under pages/, unlike other page names.
        assertEquals("file:///android_asset/www/index.html", tapIntent(post("8", "index.html", "1")).getStringExtra("click_action"));
        // A message without a badge still posts its notification.
        Notification noBadge = post("9", "N", null);
        // A missing badge leaves number at its default of 0. A click_action that does not name a
        // page, such as "N", falls back to notification.html.
        assertEquals(0, noBadge.number);
        assertEquals("file:///android_asset/www/pages/notification.html", tapIntent(noBadge).getStringExtra("click_action"));
    }

    @Test
    public void newTokenReachesTokenRefresh() {
        boolean[] reached = {false};
        // The subclass only records whether the service's onTokenRefresh ran after a new token
        // arrived.
        FirebasePluginMessagingService service = new FirebasePluginMessagingService() {
            @Override
            public void onTokenRefresh() {
                super.onTokenRefresh();
                reached[0] = true;
            }
        };
        // handleIntent with the NEW_TOKEN action is how a messaging service is given a fresh
        // token. The assertion shows the service passes it on to onTokenRefresh.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "new-token"));
        assertTrue(reached[0]);
    }
}
