package com.draberel.android_tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MarketTools {

    /**
     * Opens the Play Store app; every caller passes an Activity.
     */
    public static void openAppPageInPlayStore(Context context, String appId) {
        // Without an app for market: URIs, startActivity throws; nothing here catches it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
        context.startActivity(intent);
    }
}
