/*
 * Asks a remote verification endpoint whether a serial key is valid for an app id and maps the
 * reply to a CheckStatus. licenseCheck builds a GET URL from Config's endpoint and product id,
 * reads the whole body through getStringFromInputStream, and matches it against the literal words
 * true and false. Any I/O failure or other body yields UNKNOWN, so callers cannot tell a network
 * error from an unexpected reply.
 */
package com.draberel.license_manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LicenseCheckRequest {
    public static LicenseManager.CheckStatus licenseCheck(String appId, String serialKey) {

        final String urlStr = String.format("%s?product_id=%s&serial_key=%s&unique1=%s", Config.API_URL,
                Config.PRODUCT_ID, serialKey, appId);

        try {
            final URL url = new URL(urlStr);
            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            final InputStream inputStream = urlConnection.getInputStream();
            final String json = getStringFromInputStream(inputStream);

            LicenseManager.CheckStatus ret = LicenseManager.CheckStatus.UNKNOWN;

            if (json == null) {
                ret = LicenseManager.CheckStatus.UNKNOWN;
            } else {
                // Lines are rejoined with newlines and their terminators dropped, so a body of
                // true followed by one line break still matches; a multi-line or padded body falls
                // to UNKNOWN.
                switch (json) {
                    case "true":
                        ret = LicenseManager.CheckStatus.VALID;
                        break;
                    case "false":
                        ret = LicenseManager.CheckStatus.NOT_VALID;
                        break;
                    default:
                        ret = LicenseManager.CheckStatus.UNKNOWN;
                        break;
                }
            }

            return ret;

        } catch (IOException e) {
            e.printStackTrace();
            return LicenseManager.CheckStatus.UNKNOWN;
        }
    }


    /**
     * Returns null only for a null stream; a read error returns whatever lines were read before
     * it.
     */
    private static String getStringFromInputStream(InputStream stream){

        if(stream==null) {
            return null;
        }

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            br = new BufferedReader(new InputStreamReader(stream));
            while ((line = br.readLine()) != null) {
                if(sb.toString().length() != 0) {
                    sb.append("\n");
                }
                sb.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            if(br != null){
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }
}
