/*
 * Drives a detector script inside a WebView. init loads the script from a raw resource and wraps
 * it so it is evaluated only while its global object is undefined; the other methods call that
 * object's functions, or the Android interface's testHtml, as javascript: URLs. Every call is
 * posted through one static Handler, so init must run first and on a thread with a Looper.
 */
package com.draberel.media_webbrowser;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Base64;
import android.webkit.WebView;

import com.draberel.android_tools.FileTools;

import java.util.Locale;

public class JsHelper {
    /*
    Api
     */

    public static final String JS_MODULE_DETECTED_CMD       = "module";

    public static final String JS_FRAME_DETECTED_CMD        = "frame";

    public static final String JS_OBJECTS_DETECTED_CMD      = "media";

    public static final String JS_NOTHING_DETECTED_CMD      = "nothing";

    public static final String JS_AJAX_URL_CHANGED_CMD      = "ajax_url_changed";

    /*
    Internals
     */

    public static final String JS_INTERFACE_NAME = "Android";

    private static final String JS_DID_LOAD_VAR = "com_draberel_detector";

    private static final String JS_START_DETECT = JS_DID_LOAD_VAR + ".findMedia();";

    private static final String JS_GET_HTML_FUNC = JS_INTERFACE_NAME + ".testHtml(window.location.href, document.body.parentElement.outerHTML);";

    private static final String JS_LONG_TOUCH_FUNC = JS_DID_LOAD_VAR + ".longTouch(%d, %d)";

    private static final String JS_STOP_MEDIA_FUNC = JS_DID_LOAD_VAR + ".stopMedia()";

    private static Handler handler;

    /**
     * Stays null if the resource could not be read; tryToRunMediaDetectorJS then does nothing.
     */
    private static String mediaDetectorJS = null;

    public static void init(Context context) {
        handler = new Handler();

        String js = FileTools.loadTextFileFromRaw(Config.JS_FILENAME_RAW_ID, context);
        if(js != null) {
            // Base64 lets the script, quotes and newlines included, sit inside a single-quoted JS
            // literal; atob decodes it in the page.
            String b64encoded = Base64.encodeToString(js.getBytes(), Base64.NO_WRAP);
            // The typeof guard makes repeated injection into the same page a no-op once the script
            // has defined its global.
            mediaDetectorJS = "if (typeof " + JS_DID_LOAD_VAR + " == 'undefined') eval( window.atob('" + b64encoded + "') )";
        }
    }

    public static void tryToRunMediaDetectorJS(WebView webView) {
        if(mediaDetectorJS != null) {
            runJS(webView, mediaDetectorJS);
        }
    }

    public static void startDetectMedia(WebView webView) {
        runJS(webView, JS_START_DETECT);
    }

    public static void longTouch(WebView webView, Point point) {
        // The coordinates are formatted as integers, so they must be in the same coordinate space
        // the detector script expects; Locale.US keeps their digits ASCII for the script.
        String js = String.format(Locale.US, JS_LONG_TOUCH_FUNC, point.x, point.y);
        runJS(webView, js);
    }

    public static void stopMedia(final WebView webView) {
        runJS(webView, JS_STOP_MEDIA_FUNC);
    }

    public static void getHTML(WebView webView) {
        runJS(webView, JS_GET_HTML_FUNC);
    }

    private static void runJS(final WebView webView, final String js) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The javascript: prefix makes loadUrl evaluate the code in the current page
                // instead of navigating.
                webView.loadUrl("javascript: " + js);
            }
        });
    }
}
