package com.app.cellc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric (README): launches MainActivity from its launcher
 * intent and prints what it shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        MainActivity activity = MainActivityTest.launch(MainActivityTest.launcher()).get();
        System.out.println("Page: " + MainActivityTest.page(activity));
        System.out.printf("Status bar: #%08X%n", activity.getWindow().getStatusBarColor());
    }
}
