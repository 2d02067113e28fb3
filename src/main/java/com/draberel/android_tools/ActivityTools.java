/*
 * Static helpers that act on an Activity: they hide the soft keyboard, pin or release the screen
 * orientation, and tell large screens from small ones.
 */
package com.draberel.android_tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ActivityTools {

    /**
     * Uses the focused view's window, or the decor view's when focus was just cleared.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The flags are 0 rather than HIDE_IMPLICIT_ONLY, so a keyboard the user opened explicitly
        // is hidden as well.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void lockOrientation(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        // Any orientation other than landscape is locked as portrait. unlockOrientation undoes the
        // lock.
        activity.setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static boolean isTablet(Activity activity) {
        // The mask keeps only the size bits. LARGE and XLARGE both pass the >= test, so a
        // SCREENLAYOUT_SIZE_XLARGE device counts as a tablet.
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
