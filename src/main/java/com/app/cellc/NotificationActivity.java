/*
 * Shows the page a notification points to in a Cordova web view. onStart reads the click_action
 * extra as the URL, sets NotificationCalled to Y in LocalFile and loads that URL. A load error
 * swaps in the bundled notification.html page. Back navigates up to the parent activity declared
 * for this one rather than simply finishing.
 */
package com.app.cellc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NavUtils;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

public class NotificationActivity extends CordovaActivity {
    Context context;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // Any load failure, whatever its code, shows the bundled fallback page.
        super.loadUrl("file:///android_asset/www/pages/notification.html");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // click_action is taken as a full URL and is loaded at the end of onStart, after the flag
        // is written.
        String url = getIntent().getExtras().getString("click_action");
          CordovaWebView cWV =  this.appView;
        //---- Add Boolean for notification called ---//
        Context con = super.getApplicationContext();
        SharedPreferences getPrefs = con.getSharedPreferences("LocalFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = getPrefs.edit();
        editor.putString("NotificationCalled", "Y");
        editor.commit();
        // mark the parent activity intent as opened from a notification
        try {

            Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            upIntent.putExtra("NotificationCalled2", true);

            Log.d("ForegroundNotification", "Extra inserted in parent intent" + cWV.getUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.loadUrl(url);
    }
    @Override
    public void onBackPressed()
    {
        NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
    }
}
