/*
 * Settings for the media-detecting web view: log tag, timeouts, the detector script resource and
 * the file extensions treated as media or playlists.
 */
package com.draberel.media_webbrowser;

public class Config {
    public static final boolean TEST_HTML = false; // false: default condition

    public static final String LOG_TAG = "MediaWebView";

    public static final long JS_TIMEOUT = 10000;
    public static final long ON_PAGE_FINISHED_TIMEOUT = 120000;

    /**
     * Raw resource that JsHelper.init reads and injects as the detector script.
     */
    public static final int JS_FILENAME_RAW_ID = R.raw.media_detector;

    public static final String mediaFormats[] = { "mp4", "m3u8", "avi", "flv", "mov", "qt", "3g2", "3gp", "3gpp", "m4v", "mpg", "mts", "mkv", "wmv", "mp3", "m4a", "caf", "wav", "aif", "aiff", "aac", "au", "ape", "flac", "wma"
    };

    public static final String playlistFormats[] = {
            "m3u"
    };
}
