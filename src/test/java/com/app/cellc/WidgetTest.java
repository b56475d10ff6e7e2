/*
 * Tests the home-screen balance widget end to end against BalanceServer, which setUp starts for
 * each test as an HTTPS server on local port 443, loading its answers from stubs/subscribers.json.
 * Each test places a fresh widget and writes login keys into LocalFile through login(). It then
 * drives the widget through its configure activity, its refresh PendingIntent or an
 * APPWIDGET_UPDATE broadcast. Answers arrive on Volley's network threads, so await() keeps idling
 * the main looper until the widget's views show the expected state, or fails after 20 seconds.
 * Tests that send requests end by waiting for Volley's threads to stop, so no request is still
 * running when the next test starts. tearDown skips tests that already stopped the server and set
 * the field to null.
 */
package com.app.cellc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import carrier.BalanceServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * The number the tests log in with. The configure spinner lists it first, labelled "My
     * Number".
     */
    static final String OWN = "0841000001";

    Application context;
    ShadowAppWidgetManager widgets;
    HttpsServer server;
    int widgetId;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        server = BalanceServer.start("stubs/subscribers.json", "target/stub/server.p12");
        widgetId = widgets.createWidget(MyWidget.class, R.layout.main);
        // The registered flag is static, so it is cleared for each test, as MainActivityTest does.
        MyWidgetIntentReceiver.registered = false;
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    void login(String appKey) {
        // The server accepts "session-" plus the number as the valid appKey; the tests use any
        // other key as an expired session. commit() returns only after the write is done, so the
        // widget reads these keys.
        prefs().edit().putString("namekey", OWN).putString("appkey", appKey)
                .putString("appToken", "token").putString("subscriberId", "5001").commit();
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences("LocalFile", Context.MODE_PRIVATE);
    }

    /** The receivers MainActivity.onStart registers. */
    void registerReceivers() {
        // Both receivers need the sender to hold the app's own Manifest.permission.BROADCAST. That
        // is why broadcasts from another package are dropped.
        context.registerReceiver(new MyWidgetIntentReceiver(), new IntentFilter("changeProgressBar"), Manifest.permission.BROADCAST, null);
        context.registerReceiver(new MyWidgetIntentReceiver(), new IntentFilter(MyWidget.WIDGET_RECHARGE), Manifest.permission.BROADCAST, null);
    }

    /**
     * Taps the widget's refresh button and waits until its first line starts with shown and the
     * request's queue has stopped its threads.
     */
    void refresh(String msisdn, String name, String shown) throws Exception {
        // Fires the same PendingIntent the widget's refresh button carries, with the number and
        // name the widget should show.
        MyWidget.buildButtonPendingIntent(context, msisdn, name, widgetId).send();
        await(() -> text(R.id.MSISDN).startsWith(shown));
        // The loading overlay must also be gone, which shows the request actually finished and not
        // only that the first line changed.
        assertEquals(View.GONE, shown(R.id.layoutLoading).getVisibility());
        awaitNoVolleyThreads();
    }

    static void awaitNoVolleyThreads() throws InterruptedException {
        // Volley's worker threads are recognized by the package prefix of their class. The wait
        // ends only when none are left.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().startsWith("com.android.volley.")));
    }

    View shown(int id) {
        // getViewFor returns the view built from the widget's latest RemoteViews, so every call
        // sees the newest update.
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    String text(int id) {
        return ((TextView) shown(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms with a 20000 ms deadline. On timeout it fails the test instead of
        // returning.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            // Each round drains the main looper. Results Volley posts there would otherwise never
            // reach the widget.
            idle();
        }
    }

    /** The context of another app installed beside this one. */
    static Context otherApp(Application context) throws Exception {
        // Installs an extra package in the shadow PackageManager so createPackageContext can
        // return a context that sends as "org.other".
        PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = "org.other";
        shadowOf(context.getPackageManager()).installPackage(otherApp);
        return context.createPackageContext("org.other", 0);
    }

    ActivityController<ConfigureWidgetActivity> configure() {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Opens the configure activity the way the launcher does when a widget is added, with the
        // new widget's id.
        return Robolectric.buildActivity(ConfigureWidgetActivity.class, intent).setup();
    }

    @Test
    public void addingWidgetListsNumbersAndShowsTheChosenBalance() throws Exception {
        login("session-" + OWN);
        ConfigureWidgetActivity activity = configure().get();
        Spinner spinner = activity.findViewById(R.id.msisdn_spinner);
        // The spinner is shown only after the linked-numbers answer arrives. Each item is a
        // number, two spaces, then its name.
        await(() -> spinner.getVisibility() == View.VISIBLE);
        assertEquals(4, spinner.getCount());
        assertEquals(OWN + "  My Number", spinner.getItemAtPosition(0));
        assertEquals("0841000002  Tablet", spinner.getItemAtPosition(1));

        // Another app neither hears the chosen number nor can send the widget an update.
        Context other = otherApp(context);
        List<Intent> overheard = new ArrayList<>();
        // This receiver is registered without a permission, so it would hear any changeProgressBar
        // broadcast sent without one.
        other.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                overheard.add(intent);
            }
        }, new IntentFilter("changeProgressBar"));

        spinner.setSelection(1);
        activity.findViewById(R.id.btSetWidget).performClick();
        // The choice is stored per widget under a key ending in the widget id, so several widgets
        // can show different numbers.
        assertEquals("0841000002", prefs().getString("WidBalMsisdn" + widgetId, null));
        assertEquals("Tablet", prefs().getString("WidMsisdnName" + widgetId, null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        idle();
        // Finishing the activity starts a balance request for the chosen number. The overlay
        // disappears once the answer is drawn.
        await(() -> shown(R.id.layoutLoading).getVisibility() == View.GONE);
        assertEquals("0841000002", text(R.id.MSISDN));
        assertEquals("Tablet", text(R.id.deviceName));
        assertEquals("Airtime : R 115", text(R.id.airtimeBill));
        // The broadcast carrying the chosen number reached no receiver in the other package.
        assertTrue(overheard.isEmpty());
        // A forged update from the other package asks for a different number. The widget keeps the
        // old one because the receivers require the app's permission.
        other.sendBroadcast(new Intent("changeProgressBar").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra("selMsisdn", "0841000003"));
        idle();
        assertEquals(View.GONE, shown(R.id.layoutLoading).getVisibility());
        assertEquals("0841000002", text(R.id.MSISDN));
        awaitNoVolleyThreads();
    }

    @Test
    public void refreshRendersEachKindOfSubscriber() throws Exception {
        login("session-" + OWN);
        registerReceivers();
        refresh(OWN, "My Number", OWN);
        assertEquals(View.VISIBLE, shown(R.id.layoutProgressbarData).getVisibility());
        assertEquals(OWN, text(R.id.MSISDN));
        assertEquals("45.45/58.25", text(R.id.firstSlash));
        assertEquals("800/1200", text(R.id.secondSlash));
        // The unit label follows the account: MB for this number, GB for the tablet below.
        assertEquals("MB REMAINING", text(R.id.airtimeText));
        assertEquals("20/25", text(R.id.thirdSlash));
        assertEquals("Airtime : R 100", text(R.id.airtimeBill));
        // The date shows as two digits, a month word, a four-digit year and a comma. The time
        // shows as hours and minutes.
        assertTrue(text(R.id.idDate).matches("\\d\\d \\w+ \\d{4},"));
        assertTrue(text(R.id.idTime).matches("\\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, shown(R.id.rechargeBtn).getVisibility());

        refresh("0841000002", "Tablet", "0841000002");
        assertEquals("2/3", text(R.id.secondSlash));
        assertEquals("GB REMAINING", text(R.id.airtimeText));
        assertEquals("Airtime : R 115", text(R.id.airtimeBill));

        refresh("0841000003", "Office", "0841000003");
        // This number's account is shown as a bill so far rather than airtime.
        assertEquals("Bill so far : R 250.5", text(R.id.airtimeBill));

        refresh("0841000004", "Grandmother's phone", "0841000004");
        assertEquals("Bill so far : R 99.99", text(R.id.airtimeBill));
        // Names longer than 15 characters are cut to their first 15 characters plus "...". A
        // 19-character name becomes "Grandmother's p...".
        assertEquals("Grandmother's p...", text(R.id.deviceName));
    }

    @Test
    public void expiredSessionAsksToLoginAgain() throws Exception {
        // "stale-key" does not match the server's session key. The server answers responseCode
        // "2", which the widget shows as an expired session with its progress bars hidden.
        login("stale-key");
        registerReceivers();
        refresh(OWN, "My Number", "Session has expired.");
        assertEquals(View.GONE, shown(R.id.layoutProgressbarData).getVisibility());
    }

    @Test
    public void notLoggedInShowsLoginPrompt() throws Exception {
        ConfigureWidgetActivity activity = configure().get();
        // With no login keys in prefs, the configure activity shows the login prompt and turns its
        // button into CLOSE, which cancels the setup.
        assertTrue(((TextView) activity.findViewById(R.id.generic_text)).getText().toString().startsWith("Please login"));
        Button close = activity.findViewById(R.id.btSetWidget);
        assertEquals("CLOSE", close.getText().toString());
        close.performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        registerReceivers();
        refresh(OWN, "My Number", "Please login or refresh to \nview your account balances.");

        // A second widget is placed so validateLogin can be called on a receiver given that id
        // directly. It writes the prompt without sending any request.
        widgetId = widgets.createWidget(MyWidget.class, R.layout.main);
        MyWidgetIntentReceiver receiver = new MyWidgetIntentReceiver();
        receiver.setWidgetId(widgetId);
        receiver.validateLogin(context);
        assertEquals("Please login or refresh to \nview your account balances.", text(R.id.MSISDN));
    }

    @Test
    public void serviceDownShowsOfflineText() throws Exception {
        // The server is stopped before the activity asks for numbers, so the request fails and the
        // offline text is shown. The null keeps tearDown from stopping it again.
        server.stop(0);
        server = null;
        login("session-" + OWN);
        ConfigureWidgetActivity activity = configure().get();
        TextView generic = activity.findViewById(R.id.generic_text);
        await(() -> generic.getText().toString().startsWith("There is no internet connection"));

        registerReceivers();
        refresh(OWN, "My Number", "There is no internet connection");
    }

    @Test
    public void periodicUpdateRefreshesPlacedWidgets() throws Exception {
        login("session-" + OWN);
        // These per-widget keys are what a periodic update reads to know which number and name a
        // placed widget shows.
        prefs().edit().putString("WidBalMsisdn" + widgetId, "0841000003")
                .putString("WidMsisdnName" + widgetId, "Office").commit();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context, MyWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId});
        // An explicit APPWIDGET_UPDATE to MyWidget listing the widget id, as the system sends on
        // its update schedule.
        context.sendBroadcast(update);
        await(() -> text(R.id.MSISDN).equals("0841000003"));
        assertEquals("Office", text(R.id.deviceName));
        assertEquals("500/1100", text(R.id.secondSlash));
        assertEquals("Bill so far : R 250.5", text(R.id.airtimeBill));

        server.stop(0);
        server = null;
        // The same update with the server down replaces the shown balance with the offline text.
        context.sendBroadcast(update);
        await(() -> text(R.id.MSISDN).startsWith("There is no internet connection"));
        awaitNoVolleyThreads();
    }

    @Test
    public void rechargeButtonOpensTheApp() throws Exception {
        login("session-" + OWN);
        registerReceivers();
        refresh("0841000002", "Tablet", "0841000002");
        // The recharge PendingIntent records the source and the number in prefs, then starts
        // MainActivity.
        MyWidget.buildRechargeButtonPendingIntent(context, widgetId, "0841000002").send();
        idle();
        assertEquals("widget_recharge_btn", prefs().getString("appOpenSource", null));
        assertEquals("0841000002", prefs().getString("widgetRechargeMSISDN", null));
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
