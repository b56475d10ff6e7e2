/*
 * Drives MainActivity under Robolectric and checks what it loads into its WebView, what it writes
 * to the "LocalFile" preferences and what it starts. Each test opens the activity through
 * launch(), which runs the whole create-to-resume lifecycle and then drains the main looper, so
 * posted work such as the first page load has run before anything is read. page() then searches
 * the decor view for the WebView and returns the last URL it was told to load. setUp resets two
 * static flags because they outlive each test's activity and would otherwise carry over into the
 * next test. AppHost and NotificationTest reuse the static helpers.
 */
package com.app.cellc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.apache.cordova.dialogs.Notification;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package id named by the market links below; it stays uninstalled until the test adds a
     * launcher activity under it.
     */
    static final String HEALTH_APP = "za.gov.health.covidconnect";

    Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // AppStatusApplication.wasInBackground and MyWidgetIntentReceiver.registered are static,
        // so a value set by an earlier test would change how the next launch behaves.
        AppStatusApplication.wasInBackground = false;
        MyWidgetIntentReceiver.registered = false;
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in order. The idle that
        // follows runs whatever the activity posted to the main looper, such as its page load,
        // before the caller looks at the result.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The intent the launcher starts the app with. */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.app.cellc", MainActivity.class.getName());
    }

    /**
     * A VIEW intent that carries the URI as its data, addressed to MainActivity the way a followed
     * link would arrive.
     */
    static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName("com.app.cellc", MainActivity.class.getName());
    }

    static String page(MainActivity activity) {
        // The shadow WebView keeps the argument of the latest loadUrl call. This includes
        // javascript: URLs, which badgeCountRunsUpdateCount relies on.
        return shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl();
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. This is the same file the app reads and writes, so tests can
        // read its keys directly.
        return context.getSharedPreferences("LocalFile", 0);
    }

    @Test
    public void launcherOpensStartPage() throws Exception {
        MainActivity activity = launch(launcher()).get();
        assertEquals("file:///android_asset/www/index.html", page(activity));
        assertEquals(context.getColor(R.color.cell_c_orange), activity.getWindow().getStatusBarColor());
        InetAddress ip = InetAddress.getByName(prefs().getString("ipAddr", null));
        assertEquals(4, ip.getAddress().length);
        assertFalse(ip.isLoopbackAddress());
        // "foreground" is written only when the app returns from the background, so a first launch
        // leaves it unset.
        assertNull(prefs().getString("foreground", null));

        // Places a MyWidget instance inflated from R.layout.main and returns its new widget id.
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(MyWidget.class, R.layout.main);
        Intent refresh = new Intent("changeProgressBar").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Only this app can send to the widget's receivers.
        WidgetTest.otherApp(context).sendBroadcast(refresh);
        // The idle lets any receiver that accepted the other app's broadcast run before the text
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The text is unchanged, so the broadcast from the other package was dropped. The
        // receivers the launch registered require the app's own permission, as registerReceivers
        // in WidgetTest shows.
        assertFalse(widgetText(widgetId).startsWith("Please login"));
        context.sendBroadcast(refresh);
        shadowOf(Looper.getMainLooper()).idle();
        // The same intent sent from this app reaches MyWidgetIntentReceiver. With no login keys in
        // prefs, the receiver writes the login prompt.
        assertTrue(widgetText(widgetId).startsWith("Please login"));
    }

    String widgetText(int widgetId) {
        View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
        // R.id.MSISDN is the widget's first text line. It holds prompts and error messages as well
        // as the number.
        return ((TextView) widget.findViewById(R.id.MSISDN)).getText().toString();
    }

    @Test
    public void backToForegroundIsStored() {
        ActivityController<MainActivity> controller = launch(new Intent());
        // Delivering TRIM_MEMORY_UI_HIDDEN to the application sets
        // AppStatusApplication.wasInBackground, as a device does when the app's UI is hidden.
        context.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // restart() calls onRestart and then onStart. MainActivity sees the flag there, records
        // the return and clears the flag, as the next two asserts show.
        controller.pause().stop().restart();
        assertEquals("SUCCESS", prefs().getString("foreground", null));
        assertFalse(AppStatusApplication.wasInBackground);
        // The widget's receivers were registered once, not again on the restart.
        assertEquals(1, shadowOf(context).getReceiversForIntent(new Intent("changeProgressBar")).size());
    }

    @Test
    public void pageLinksLoadTheirPage() {
        ActivityController<MainActivity> controller = launch(link("https://www.carrier.example/app/pages/My%20Offers.html"));
        assertEquals("file:///android_asset/www/pages/My Offers.html", page(controller.get()));
        // newIntent hands the second link to the running activity without recreating it. The idle
        // lets the resulting load run.
        controller.newIntent(link("https://www.carrier.example/app/index.html"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/www/index.html", page(controller.get()));
    }

    @Test
    public void healthLinkOpensTheAppOrItsStorePage() {
        // With checkActivities on, startActivity throws when no installed activity resolves the
        // intent. The test therefore passes only if the app starts an intent that something can
        // handle.
        shadowOf(context).checkActivities(true);
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + HEALTH_APP));
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        // A fake browser that views https URIs is installed so the store-page fallback has a
        // handler.
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https"));

        // With the target package not installed, the market link becomes a VIEW of the https store
        // page for that package id.
        ActivityController<MainActivity> controller = launch(link("market://" + HEALTH_APP));
        assertEquals(store.getData(), shadowOf(context).getNextStartedActivity().getData());

        ComponentName healthApp = new ComponentName(HEALTH_APP, HEALTH_APP + ".Main");
        // Once the package has a MAIN/LAUNCHER activity, the same link starts that activity
        // instead of the store page.
        packages.addActivityIfNotPresent(healthApp);
        packages.addIntentFilterForActivity(healthApp, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null));
        controller.newIntent(link("market://" + HEALTH_APP));
        assertEquals(healthApp, shadowOf(context).getNextStartedActivity().getComponent());
    }

    /**
     * A null scheme adds no data scheme. The filter then matches only intents without data, such
     * as launcher intents.
     */
    static IntentFilter filter(String action, String category, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        return filter;
    }

    @Test
    public void pauseDismissesPluginDialogs() {
        ActivityController<MainActivity> controller = launch(new Intent());
        // The dialogs plugin keeps its open dialogs in static fields of Notification. The test
        // fills those fields directly to mimic a plugin dialog being up.
        Notification.isDialogrunning = true;
        Notification.dialog = new AlertDialog.Builder(controller.get()).create();
        Notification.progressDialog = new ProgressDialog(controller.get());
        Notification.dialog.show();
        Notification.progressDialog.show();
        // Pausing the activity has to dismiss both the alert and the progress dialog.
        controller.pause();
        assertFalse(Notification.dialog.isShowing());
        assertFalse(Notification.progressDialog.isShowing());
    }

    @Test
    public void badgeCountRunsUpdateCount() {
        MainActivity activity = launch(new Intent()).get();
        // The count 3 does not appear in the loaded URL. The activity only tells the page to run
        // updateCount().
        activity.updateBadgeCount(3);
        assertEquals("javascript:updateCount()", page(activity));
    }

    @Test
    public void downloadImageDecodesOrGivesNull() throws Exception {
        // A 6 by 4 PNG is served from a local HTTP server. Port 0 lets the system pick a free
        // port, which is read back below.
        BufferedImage image = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Bitmap bitmap = AsyncGettingBitmapFromUrl.downloadImage(base + "/logo.png");
            assertEquals(6, bitmap.getWidth());
            assertEquals(4, bitmap.getHeight());
            // No context matches /missing.png, so the server answers 404, and downloadImage
            // returns null instead of throwing.
            assertNull(AsyncGettingBitmapFromUrl.downloadImage(base + "/missing.png"));
        } finally {
            server.stop(0);
        }
        // Nothing listens on port 1, so the connection fails and the result is null as well.
        assertNull(AsyncGettingBitmapFromUrl.downloadImage("http://127.0.0.1:1/logo.png"));
    }

    /**
     * Depth-first search of the view tree. It returns the first WebView found, or null if there is
     * none.
     */
    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
