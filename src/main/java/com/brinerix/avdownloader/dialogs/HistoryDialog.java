/*
 * Static helpers that show two alerts: a plain notice that a media file was deleted, and a notice
 * about playing downloaded stream video that can open the store page of the package in
 * MXPlayer.FREE_PACKAGE_NAME. The second alert is limited by a counter kept in Settings.
 */
package com.brinerix.avdownloader.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brinerix.avdownloader.R;
import com.brinerix.avdownloader.common.Settings;
import com.brinerix.avdownloader.logic.MXPlayer;
import com.draberel.android_tools.MarketTools;

public class HistoryDialog {
    /**
     * Upper bound on how many times showM3u8PlayerMessage shows its alert.
     */
    private static final int MAX_COUNT_ALERT = 3;

    public static void showNotExistsMediaFileMessage(Context context)
    {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);
        dlgAlert.setMessage(context.getString(R.string.file_was_deleted));
        dlgAlert.setPositiveButton(android.R.string.ok,null);
        dlgAlert.setCancelable(true);

        AlertDialog alert = dlgAlert.create();
        alert.show();
    }

    public static void showM3u8PlayerMessage(Context context)
    {
        int num = Settings.getInstance().getPlayDownloadedStreamVideoAlertNum();
        if (num < MAX_COUNT_ALERT) {
            // The count is raised before the alert is built, so stored values 0, 1 and 2 each show
            // it once, and from 3 on nothing is shown.
            Settings.getInstance().setPlayDownloadedStreamVideoAlertNum(num + 1);
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);
            dlgAlert.setMessage(context.getString(R.string.play_stream_video_alert));

            dlgAlert.setNegativeButton(R.string.install_mx_player,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    MarketTools.openAppPageInPlayStore(context, MXPlayer.FREE_PACKAGE_NAME);
                }});
            dlgAlert.setPositiveButton("OK",null);
            dlgAlert.setCancelable(false);

            AlertDialog alert = dlgAlert.create();
            alert.show();
        }
    }
}
