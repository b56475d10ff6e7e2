package org.apache.cordova.dialogs;

import android.app.AlertDialog;
import android.app.ProgressDialog;

/**
 * Stand-in for the Cordova dialogs plugin: only the static members that MainActivity reads to
 * dismiss the plugin's open dialogs. The served plugin has none of them.
 */
public class Notification {
    public static boolean isDialogrunning = false;
    public static ProgressDialog progressDialog;
    public static ProgressDialog spinnerDialog;
    public static AlertDialog dialog;
}
