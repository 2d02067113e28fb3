/*
 * Starts another app's activity to show a video or image URI through ACTION_VIEW with a wildcard
 * MIME type. The two open-with-other-app helpers log and ignore the case where no app can handle
 * the intent. playVideoWithApp reports that case as false, so the caller can react.
 */
package com.draberel.android_tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MediaTools {

    public static void playVideoWithOtherApp(Uri uri, Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*"));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void openImageWithOtherApp(Uri uri, Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*"));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the given player is not installed.
     */
    public static boolean playVideoWithApp(Uri uri, String packageName, Context context) {
        // setPackage limits resolution to that one package, so other video apps are never chosen.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*").setPackage(packageName);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
