/*
 * Builds and shows the help message box. Line breaks in the help string become HTML breaks, the
 * contact address fills the format placeholder, and the text is shown as HTML under the app name
 * with one OK button.
 */
package com.brinerix.avdownloader.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;

import com.brinerix.avdownloader.R;

/**
 * Static helpers for app-wide message boxes.
 */
public class AppDialog {

    public static void showHelp(Activity activity)
    {
        // Newlines become <br> because Html.fromHtml ignores plain line breaks.
        String template = activity.getString(R.string.help).replace("\n", "<br>");
        String text = String.format(template, "support@mail.example");

        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(activity);
        dlgAlert.setTitle(R.string.app_name);
        dlgAlert.setMessage(Html.fromHtml(text));
        dlgAlert.setPositiveButton(android.R.string.ok, null);
        dlgAlert.setCancelable(true);

        AlertDialog alert = dlgAlert.create();
        alert.show();
    }
}
