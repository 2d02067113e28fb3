/*
 * Reports a failed media link by URL-encoding the app name, link, version, reason and error text
 * into the configured template, then sending the request without waiting for a reply.
 */
package com.brinerix.avdownloader.common;

import android.content.Context;

import com.draberel.android_tools.AppTools;
import com.draberel.android_tools.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ErrorStatistic {

    public static void sendErrorStatistic(Context context, String url, String reason, String error)
    {
        // Nothing is sent without a URL or a readable app version; a null error is sent as empty
        // text.
        if(url == null)
            return;

        if(error == null)
            error = "";

        String version = AppTools.getAppVersionName(context);

        if(version == null)
            return;

        try {
            String enc_app = URLEncoder.encode (Config.SEND_MEDIA_STATISTIC_APP, "utf-8");
            String encoded_url = URLEncoder.encode (url, "utf-8");
            String encoded_reason = URLEncoder.encode (reason, "utf-8");
            String encoded_version = URLEncoder.encode (version, "utf-8");
            String encoded_error = URLEncoder.encode (error, "utf-8");

            // Arguments follow the template order app, url, version, reason, error, which differs
            // from the encoding order above.
            String string_url = String.format(Config.SEND_ERROR_LINK_URL, enc_app, encoded_url, encoded_version, encoded_reason, encoded_error);

            (new HttpRequest(string_url)).sendAsynchronously(null);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
