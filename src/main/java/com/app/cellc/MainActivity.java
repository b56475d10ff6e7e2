/*
 * Hosts the Cordova web app and connects it to Android lifecycle events, deep links and a shared
 * preferences file named LocalFile. On start it registers the widget receiver and records the
 * device's IPv4 address and a foreground marker in LocalFile. On pause, stop and destroy it
 * dismisses any dialogs the Notification plugin keeps open. onCreate and onNewIntent both pass
 * their intent to handleIntent, which either opens or offers an external app or loads a bundled
 * HTML page into the web view. isPackageExisted reports through the installed field, which
 * handleIntent reads right after the call.
 */
package com.app.cellc;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.dialogs.Notification;

public class MainActivity extends CordovaActivity {
    Context context;
    /**
     * Set by isPackageExisted as a side effect. handleIntent reads this field instead of the
     * method's return value, so the call must come before the read.
     */
    boolean installed = false;

    @Override
    protected void onStart() {
        super.onStart();
        context = getApplicationContext();
        // Registered once on the application context, for the life of the process.
        MyWidgetIntentReceiver.register(context);

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {

                        String ip = inetAddress.getHostAddress();
                        System.out.println("IP is :" + ip);

                        //------- SharedPref -- //
                        SharedPreferences getPrefs = context.getSharedPreferences("LocalFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = getPrefs.edit();
                        editor.putString("ipAddr", ip);
                        // commit writes synchronously, so the address is stored before the loop
                        // moves on.
                        editor.commit();

                    }
                }
            }

        } catch (SocketException ex) {
            // A failure to list interfaces only skips the address update; the rest of onStart
            // still runs.
            ex.printStackTrace();
        }

// Check if the application was in background.
        if (AppStatusApplication.wasInBackground)

        {
            // The flag is static state on AppStatusApplication. This branch consumes it once per
            // return to the foreground and leaves a SUCCESS marker under the foreground key in
            // LocalFile.
            Log.d("Firebase123>>>>>>>>>>>>", "Application came to foreground");

            // Reset the boolean flag back to false for next time
            AppStatusApplication.wasInBackground = false;
            SharedPreferences getPrefs = getSharedPreferences("LocalFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = getPrefs.edit();
            editor.putString("foreground", "SUCCESS");
            editor.commit();
            getPrefs.getString("foreground", "PPP");
        } else

        {
            Log.d("Firebase123>>>>>>>>>>>>", "Application came to background");
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The Notification plugin keeps its dialogs in static fields, so they can outlive this
        // activity's window unless they are dismissed here. Each field is null-checked because
        // only some of them may have been created.
        if (Notification.isDialogrunning) {
            //----------- Dismiss any open dialogs ------//
            if (Notification.progressDialog != null) {
                Notification.progressDialog.dismiss();
            }
            if (Notification.spinnerDialog != null) {
                Notification.spinnerDialog.dismiss();
            }
            if (Notification.dialog != null) {
                Notification.dialog.dismiss();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Resume Called..", "The Application is in foreground");
    }

    @Override
    protected void onStop() {
        Log.v(getClass().getName(), "onStop() called...........");
        super.onStop();
        Log.d("Firebase>>>>>>>>>>>>", "onStop");
        getIntent();
        if (Notification.isDialogrunning) {
            //----------- Dismiss any open dialogs ------//
            if (Notification.progressDialog != null) {
                Notification.progressDialog.dismiss();
            }
            if (Notification.spinnerDialog != null) {
                Notification.spinnerDialog.dismiss();
            }
            if (Notification.dialog != null) {
                Notification.dialog.dismiss();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.v(getClass().getName(), "onDestroy() called...........");
        super.onDestroy();
        Log.d("Firebase>>>>>>>>>>>>", "onDestroy");
        if (Notification.isDialogrunning) {
            //----------- Dismiss any open dialogs ------//
            if (Notification.progressDialog != null) {
                Notification.progressDialog.dismiss();
            }
            if (Notification.spinnerDialog != null) {
                Notification.spinnerDialog.dismiss();
            }
            if (Notification.dialog != null) {
                Notification.dialog.dismiss();
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the activity to portrait before any content loads.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Loads the configured start page first; handleIntent, called next, may replace it with a
        // page named in a deep link.
        super.loadUrl(launchUrl);

        Intent intent = getIntent();
        handleIntent(intent);
        // setStatusBarColor exists only from Lollipop on. The color is drawn only when
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and translucent status is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // draw the status bar background and clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.cell_c_orange));
        }




    }

    public void updateBadgeCount(int receivedData) {
        WebView webView = new WebView(this);
        this.setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("javascript:updateCount()");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }


    public void logSentFriendRequestEvent() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Routes deep links that arrive while this activity already exists through the same
        // handling as onCreate.
        super.onNewIntent(intent);
        handleIntent(intent);
    }


    /**
     * Acts only on VIEW intents that carry a URI; any other intent leaves the current page
     * unchanged.
     */
    private void handleIntent(final Intent intent) {
        final String action = intent.getAction();
        final Uri uri = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && uri != null) {
            final String segment = uri.getLastPathSegment();
            String uriPath = uri.toString();
            // Compares the whole URI string, ignoring case, with the bare package name or its
            // market: form. Every other URI falls through to the page branch.
            if (uriPath.equalsIgnoreCase("za.gov.health.covidconnect") || uriPath.equalsIgnoreCase("market://za.gov.health.covidconnect")) {
                String externalPackageName = "za.gov.health.covidconnect";
                isPackageExisted(externalPackageName);
                // If the package is installed, its launcher activity is started. Otherwise its
                // store details page is opened through a market: URI, and if no app handles that,
                // through the https store page.
                if (installed) {
                    Intent i = getPackageManager().getLaunchIntentForPackage(externalPackageName);
                    startActivity(i);
                } else {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=" + externalPackageName));
                        startActivity(i);
                    } catch (ActivityNotFoundException anfe) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + externalPackageName));
                        startActivity(i);
                    }
                }
            } else {
                if (segment != null && segment.contains(".html")) {
                    //------------ extract the file name from URI --------//
                    uriPath = uriPath.replaceAll("%20", " ");
                    if (uriPath != null) {
                        String[] urlPathSegment = uriPath.split("/");
                        String extractedfileName = urlPathSegment[urlPathSegment.length - 1];
                        if(segment.equalsIgnoreCase("index.html")){
                            MainActivity.super.loadUrl("file:///android_asset/www/" + extractedfileName);
                        }else{
                            MainActivity.super.loadUrl("file:///android_asset/www/pages/" + extractedfileName);
                        }

                    } else {
                        MainActivity.super.loadUrl("file:///android_asset/www/index.html");

                    }

                }
            }
        }

    }

    /**
     * Asks the package manager for the package's info; a NameNotFoundException means the package
     * is not installed. The result is both returned and kept in installed.
     */
    public boolean isPackageExisted(String targetPackage) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(targetPackage, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

}
