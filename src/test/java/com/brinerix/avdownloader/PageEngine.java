package com.brinerix.avdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

/**
 * Plays the page engine's part, which Robolectric's WebView does not run: it calls the view's own
 * WebViewClient and the object the view registered as "Android", as a page and its script would.
 */
public class PageEngine {

    /** A page load from start to finish. */
    public static void load(WebView view, String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The start is reported before the finish, in the order a real load reports them. No
        // favicon is given.
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        AppHost.idle();
    }

    public static void error(WebView view, String url) {
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net error", url);
        AppHost.idle();
    }

    /** The page script's call of Android.method(args). */
    public static void js(WebView view, String method, String... args) {
        try {
            // The name has to match the one the view registered its script interface under.
            // Otherwise this is null and the lookup below fails.
            Object android = shadowOf(view).getJavascriptInterface("Android");
            Class<?>[] types = new Class<?>[args.length];
            // Every parameter is looked up as String. A method with any other parameter type is
            // not found, and the test fails with an AssertionError.
            java.util.Arrays.fill(types, String.class);
            Method m = android.getClass().getMethod(method, types);
            // This lets a method on a non-public interface class be invoked.
            m.setAccessible(true);
            m.invoke(android, (Object[]) args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppHost.idle();
    }

    /** The script's answer: Android.didDetectInfo(cmd, {"longTouch": .., "info": ..}). */
    public static void answer(WebView view, String cmd, boolean longTouch, String infoJson) {
        // infoJson is spliced in as it stands, so it must be valid JSON itself. longTouch prints
        // as true or false.
        js(view, "didDetectInfo", cmd, "{\"longTouch\": " + longTouch + ", \"info\": " + infoJson + "}");
    }

    /** A page that the script finds the given media object on. */
    public static void loadWithMedia(WebView view, String url, String infoJson) {
        load(view, url);
        // The script reports its load only after onPageFinished, as on a real page.
        js(view, "jsDidLoad", url, "Page");
        answer(view, "media", false, infoJson);
    }
}
