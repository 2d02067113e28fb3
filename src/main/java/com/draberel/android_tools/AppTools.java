package com.draberel.android_tools;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppTools {

    /**
     * Returns null when the package info can't be read.
     */
    public static String getAppVersionName(Context context) {
        try {
            // Flags 0 ask only for basic info; versionName may still be null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
