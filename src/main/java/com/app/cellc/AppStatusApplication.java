package com.app.cellc;

import android.app.Application;

/**
 * Remembers that the app's UI went to the background, so that MainActivity can tell when the app
 * comes back to the foreground.
 */
public class AppStatusApplication extends Application {

    public static boolean wasInBackground = false;

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            wasInBackground = true;
        }
    }
}
