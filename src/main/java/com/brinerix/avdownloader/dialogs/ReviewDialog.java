/*
 * Asks for a store review on every fifth call while Settings says no review was added, counting
 * the calls in Settings; once the user accepts, later calls do nothing.
 */
package com.brinerix.avdownloader.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brinerix.avdownloader.R;
import com.brinerix.avdownloader.common.Settings;
import com.draberel.android_tools.MarketTools;

public class ReviewDialog {

    private static final int ALERT_COUNT = 5;

    public static void show(Context context) {
        if (Settings.getInstance().getReviewAdded() == false) {
            int count = Settings.getInstance().getDownloadMediaCount();
            count++;
            boolean showAlertFlag;
            // For example, a stored count of 4 becomes 5, which shows the prompt and stores 0; a
            // stored 0 becomes 1 and is saved with no prompt.
            if (count < ALERT_COUNT) {
                showAlertFlag = false;
            } else {
                showAlertFlag = true;
                count = 0;
            }

            Settings.getInstance().setDownloadMediaCount(count);

            if (showAlertFlag) {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
                dlgAlert.setTitle(context.getString(R.string.review_title));
                dlgAlert.setMessage(context.getString(R.string.review_msg));

                // Declining leaves the flag unset, so counting goes on from 0 and the prompt
                // returns five calls later.
                dlgAlert.setNegativeButton(R.string.review_no, null);
                dlgAlert.setPositiveButton(R.string.review_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before the store page is opened, so the prompt never appears again.
                        Settings.getInstance().setReviewAdded();
                        String appId = context.getApplicationContext().getPackageName();
                        MarketTools.openAppPageInPlayStore(context, appId);
                    }
                });
                dlgAlert.setCancelable(false);

                AlertDialog alert = dlgAlert.create();
                alert.show();
            }
        }
    }
}
