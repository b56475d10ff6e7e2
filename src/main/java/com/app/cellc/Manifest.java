/*
 * Holds the app's custom broadcast permission name as a constant.
 */
package com.app.cellc;

public final class Manifest
{
    public static final class permission
    {
        public static final String BROADCAST = "com.app.cellc.permission.BROADCAST";
    }
}
