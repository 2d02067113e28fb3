/*
 * Holds app-wide constants: the browser start page, analytics and ad keys, support mail details,
 * and format templates for the error-report and host-statistic request URLs.
 */
package com.brinerix.avdownloader.common;

public class Config {

    public static final String WEBBROWSER_START_URL = "http://google.com";

    //Flurry config:
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    //AdMob config:
    public static final String GOOGLE_AD_BANNER_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public static final String GOOGLE_FULLSCREEN_AD_BANNER_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY";

    //Support email:
    public static final String SUPPORT_EMAIL = "support@app-support.example";
    /**
     * The single %s is filled with the app version.
     */
    public static final String SUPPORT_EMAIL_SUBJECT = "Android AVDownloader (version %s)";

    //Error report api:
    public static final String SEND_ERROR_LINK_URL = "http://api.example/avd/error_links/add_link.php?app=%s&url=%s&version=%s&reason=%s&error=%s";
    /**
     * Also sent as the app name in error reports.
     */
    public static final String SEND_MEDIA_STATISTIC_APP = "Android AVDownloader";
    /**
     * Filled in order with the app name, then the host.
     */
    public static final String SEND_MEDIA_STATISTIC_URL = "http://api.example/avd/statistic/inc_host_visit_count.php?app=%s&host=%s";
}
