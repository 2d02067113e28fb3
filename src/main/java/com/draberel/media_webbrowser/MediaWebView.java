/*
 * Loads pages in a WebView and reports the media found on them to a Delegate, either automatically
 * after each page or on a long press at the last touch point. Each load first passes the
 * delegate's veto and a check for a direct media file URL, which is reported at once without
 * loading. When a page finishes, a module chosen from its URL detects media; otherwise the
 * injected script runs and calls back through the JS interface with a command and JSON, which is
 * dispatched to media, frame, AJAX-URL or module parsing. Frame URLs go to frame-list detectors
 * one level deeper. The automatic result is sent at most once per page, gated by
 * autoDetectInfoDidSend and reopened by sendDidStartLoad, while long-touch results bypass the
 * gate; delegate results are posted to the main looper because bridge calls and timers arrive on
 * other threads.
 */
package com.draberel.media_webbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draberel.media_webbrowser.frames.MediaFrameListDetector;
import com.draberel.media_webbrowser.modules.MediaWebViewModule;
import com.draberel.media_webbrowser.modules.MediaWebViewModuleFactory;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;
import com.draberel.android_tools.UrlTools;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MediaWebView extends WebView implements View.OnTouchListener, View.OnLongClickListener {

    /**
     * Last fallback of getUrl, so callers get a string even before anything has loaded.
     */
    static private final String EMPTY_URL = "about:blank";

    public interface Delegate {
        void mediaWebBrowserDidStartLoadPage(MediaWebView webView);
        void mediaWebBrowserDidFinishLoadPage(MediaWebView webView);
        void mediaWebBrowserDidLongTouch(MediaWebView webView);

        boolean mediaWebBrowserShouldStartLoadPage(MediaWebView webView, String url);
        boolean mediaWebBrowserShouldStartParsePlaylist(MediaWebView webView);
        boolean mediaWebBrowserShouldStartLoadFrames(MediaWebView webView, boolean longTouch);

        void mediaWebBrowserDidDetectMedia(MediaWebView webView, MediaDetectorPlaylist playlist, boolean longTouch);
        void mediaWebBrowserDidDetectNothing(MediaWebView webView, boolean longTouch);
        void mediaWebBrowserDidError(MediaWebView webView);
    }

    private Delegate delegate = null;
    /**
     * Nesting depth: 0 is the top-level page, and frame detectors get one more. It is also the log
     * prefix, and it decides resource filtering and item-name fixing.
     */
    private int frameLevel = 0;
    /**
     * Last http(s) URL that was loaded or clicked. Its host is the only host allowed for
     * non-script resources when loadResources is false.
     */
    private String startUrl;
    /**
     * Overrides the WebView URL in getUrl. It is set on page start and finish, for direct media
     * URLs and on AJAX URL changes.
     */
    private String curUrl;
    private String mediaTitle;
    private boolean isJsLoaded;
    /**
     * True once the automatic result (media or nothing) went out for the current page. stopLoading
     * also sets it so a late onPageFinished does not start detection.
     */
    private boolean autoDetectInfoDidSend;
    /**
     * Set on ACTION_DOWN and passed to the script on long press.
     */
    private Point lastTouchPoint;
    private MediaFrameListDetector autoFrameListDetector;
    private MediaFrameListDetector longTouchFrameListDetector;
    /**
     * While non-null, automatic script callbacks for the page are dropped in didDetectInfo.
     */
    private MediaWebViewModule autoModuleDetector;
    private MediaWebViewModule longTouchModuleDetector;
    private Timer jsTimeOutTimer;
    private Timer onPageFinishedTimer;

    private MediaWebViewClient mediaWebViewClient;
    /**
     * When false, shouldInterceptRequest blanks http(s) resources that are not .js files and are
     * on a host other than startUrl's.
     */
    private boolean loadResources;
    private static int uses = 0;

    public MediaWebView(Context context) {
        super(context);
        init(context);
    }

    public MediaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MediaWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MediaWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        init(context);
    }

    @Override
    public void loadUrl (String url) {
        loadWebPageWithLicenseChecking(url, null);
    }

    @Override
    public void loadUrl (String url, Map<String, String> additionalHttpHeaders) {
        loadWebPageWithLicenseChecking(url, additionalHttpHeaders);
    }

    @Override
    public void stopLoading () {
        autoDetectInfoDidSend = true;
        super.stopLoading();
        stopAllExceptWebView();
    }

    @Override
    public String getUrl() {
        // Precedence is curUrl, then the WebView's own URL, then about:blank.
        return curUrl != null ? curUrl : super.getUrl() != null ? super.getUrl() : EMPTY_URL;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int x = (int) event.getX();
                int y = (int) event.getY();
                lastTouchPoint = new Point(x, y);
                break;
        }

        // Returning false leaves the event unconsumed, so scrolling, clicks and long-press
        // detection still work.
        return false;
    }

    @Override
    public boolean onLongClick(View view) {
        // Until jsDidLoad the script cannot answer, so the long press is swallowed (returns true)
        // with no callback.
        if (isJsLoaded) {
            log("onLongClick");
            if (delegate != null) {
                delegate.mediaWebBrowserDidLongTouch(this);
            }
            JsHelper.longTouch(this, lastTouchPoint);
        }
        return true;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * For example, level 0 gives child detectors level 1 and full resource loading; level 2 gives
     * them level 3 and filtered resources.
     */
    public void setFrameLevel(int frameLevel) {
        this.frameLevel = frameLevel;
        autoFrameListDetector.setFrameLevel(frameLevel + 1);
        longTouchFrameListDetector.setFrameLevel(frameLevel + 1);
        setLoadResources(frameLevel == 0);
    }

    public int getFrameLevel() {
        return frameLevel;
    }

    public String getMediaTitle() {
        // mediaTitle comes from jsDidLoad or from a direct media URL's file name; otherwise the
        // page title is used.
        return mediaTitle != null ? mediaTitle : super.getTitle();
    }

    public void setLoadResources(boolean loadResources) {
        this.loadResources = loadResources;
        // Images follow the same switch, so nested frame views load no images automatically.
        this.getSettings().setLoadsImagesAutomatically(loadResources);
    }

    //
    // MARK: Private
    //

    private void init(Context context) {
        delegate = null;
        curUrl = null;
        mediaTitle = null;
        isJsLoaded = false;
        autoDetectInfoDidSend = false;
        startUrl = null;
        // The detectors must exist before setFrameLevel below, which calls into them. frameLevel
        // is still 0 here, so they start at level 1.
        autoFrameListDetector = new MediaFrameListDetector(context, frameLevel + 1);
        longTouchFrameListDetector = new MediaFrameListDetector(context, frameLevel + 1);

        setFrameLevel(0);

        JsHelper.init(context);

        final WebSettings webSettings = getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        setScrollbarFadingEnabled(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // javaScript
        getSettings().setJavaScriptEnabled(true);
        // The injected script reaches log, testHtml, jsDidLoad and didDetectInfo under this name.
        addJavascriptInterface(new MediaWebViewJsInterface(), JsHelper.JS_INTERFACE_NAME);

        // notifications
        mediaWebViewClient = new MediaWebViewClient();
        // Kept in a field so the page-finished timeout can call its onPageFinished directly.
        this.setWebViewClient(mediaWebViewClient);
        this.setWebChromeClient(new MediaWebChromeClient());

        // The touch listener supplies lastTouchPoint for the long-press listener set just below.
        setOnTouchListener(this);
        setLongClickable(true);
        setOnLongClickListener(this);
    }

    private void log(String info) {
        // For example, a top-level view logs "#0: run js".
        Log.i(Config.LOG_TAG, "#" + frameLevel + ": " + info);
    }

    private void loadWebPageWithLicenseChecking(String url, Map<String, String> additionalHttpHeaders) {
        loadWebPage(url, additionalHttpHeaders);
    }

    private void loadWebPage(String url, Map<String, String> additionalHttpHeaders) {
        // Null, invalid or vetoed URLs are dropped without any callback.
        if (url == null || !URLUtil.isValidUrl(url) || (delegate != null && !delegate.mediaWebBrowserShouldStartLoadPage(this, url))) {
            return;
        }

        uses += 1;

        // A direct media URL is reported by checkMediaUrl and never loaded, and startUrl stays as
        // it was.
        if (!checkMediaUrl(url)) {
            initStartUrl(url);
            if (additionalHttpHeaders == null) {
                super.loadUrl(url);
            } else {
                super.loadUrl(url, additionalHttpHeaders);
            }
        }
    }

    private void initStartUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Only http and https URLs replace startUrl; other schemes keep the previous one.
        if (scheme == null || !(scheme.equals("http") || scheme.equals("https"))) {
            return;
        }

        startUrl = url;
    }

    private boolean canLoadResource(String url) {
        if (startUrl == null) {
            return true;
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equals("http") || scheme.equals("https"))) {
            return true;
        }

        String ext = UrlTools.getFileNameExtensionFromUrl(url);

        if (ext != null && ext.toLowerCase().equals("js")) {
            return true;
        }

        Uri webViewURI = Uri.parse(startUrl);

        return webViewURI.getHost().equals(uri.getHost());
    }

    private boolean checkMediaUrl(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }

        String ext = UrlTools.getFileNameExtensionFromUrl(url);

        // The extension is lower-cased before the lookup, so ".MP4" matches an "mp4" entry.
        if (ext == null || ext.length() == 0 || !Arrays.asList(Config.mediaFormats).contains(ext.toLowerCase())) {
            return false;
        }

        // Fakes a full page cycle for the media file: start (which resets state and stops
        // detectors), then finish, then the result.
        curUrl = url;
        sendDidStartLoad();
        sendDidFinishLoad();
        // Set after sendDidStartLoad, which clears mediaTitle. A URL with no file name gives "",
        // so getMediaTitle does not fall back to the page title.
        mediaTitle = UrlTools.getFileNameFromUrl(url);
        if (mediaTitle == null) {
            mediaTitle = "";
        }

        MediaDetectorItem mediaItem = new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, url);
        ArrayList<MediaDetectorItem> mediaItems = new ArrayList<MediaDetectorItem>();
        mediaItems.add(mediaItem);
        // Sent as automatic, so it takes this page's single automatic slot.
        sendMedia(mediaItems, false);

        return true;
    }

    private void stopAllExceptWebView() {
        // Cancels the script timeout first, so no "nothing" result arrives for the page being
        // left.
        jsTimeOutTimerStop();

        // Frame detectors are stopped on the main thread, since this may run on the bridge or
        // timer threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                autoFrameListDetector.stop();
                longTouchFrameListDetector.stop();
            }
        });

        // The fields are cleared here, so a detector set for the next page is not stopped by the
        // thread below.
        final MediaWebViewModule autoModule = autoModuleDetector;
        final MediaWebViewModule longTouchModule = longTouchModuleDetector;
        autoModuleDetector = null;
        longTouchModuleDetector = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (autoModule != null) {
                    autoModule.stop();
                }
                if (longTouchModule != null) {
                    longTouchModule.stop();
                }
            }
        }).start();
    }

    /**
     * Cancels any earlier timer, so at most one is pending. If no real onPageFinished arrives
     * within Config.ON_PAGE_FINISHED_TIMEOUT, the finish path runs with curUrl.
     */
    private void onPageFinishedTimerStart() {
        onPageFinishedTimerStop();

        onPageFinishedTimer = new Timer();
        onPageFinishedTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                log("onPageFinished timeout");
                // The web view and its delegate are used on the main thread only.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Goes through the same handler as a real finish, including its
                        // once-per-page guard and delegate veto.
                        mediaWebViewClient.onPageFinished(MediaWebView.this, curUrl);
                    }
                });
            }
        }, Config.ON_PAGE_FINISHED_TIMEOUT);
    }

    private void onPageFinishedTimerStop() {
        if (onPageFinishedTimer != null) {
            onPageFinishedTimer.cancel();
            onPageFinishedTimer = null;
        }
    }

    private void runJS() {
        log("run js");
        // The timeout is armed before injection, so a script that never calls back still ends in a
        // "nothing" result.
        jsTimeOutTimerStart();
        JsHelper.tryToRunMediaDetectorJS(this);
    }

    private void jsTimeOutTimerStart() {
        jsTimeOutTimerStop();

        jsTimeOutTimer = new Timer();
        jsTimeOutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                log("js timeout");
                // Runs on the Timer thread. sendNothing does nothing if an automatic result was
                // already sent.
                sendNothing(false);
            }
        }, Config.JS_TIMEOUT);
    }

    private void jsTimeOutTimerStop() {
        if (jsTimeOutTimer != null) {
            jsTimeOutTimer.cancel();
            jsTimeOutTimer = null;
        }
    }

    private void sendDidStartLoad() {
        // Resets per-page state, which reopens the automatic result slot and disables long press
        // until the script loads again.
        isJsLoaded = false;
        autoDetectInfoDidSend = false;
        mediaTitle = null;
        stopAllExceptWebView();

        log("start load: " + getUrl());

        if (delegate != null) {
            delegate.mediaWebBrowserDidStartLoadPage(this);
        }
    }

    private void sendDidFinishLoad() {
        log("finish load: " + getUrl());

        if (delegate != null) {
            delegate.mediaWebBrowserDidFinishLoadPage(this);
        }
    }

    private void sendMedia(ArrayList<MediaDetectorItem> items, boolean longTouch) {
        MediaDetectorPlaylist playlist = new MediaDetectorPlaylist(items);
        sendPlaylist(playlist, longTouch);
    }

    /**
     * Synchronized because it is called from the bridge thread, the timer thread and main-thread
     * detector callbacks. The check-and-set of autoDetectInfoDidSend must be atomic so only one
     * automatic result is sent. Long-touch results skip the gate and leave the timer running.
     */
    private synchronized void sendPlaylist(final MediaDetectorPlaylist playlist, final boolean longTouch) {
        if (!longTouch) {
            if (autoDetectInfoDidSend) {
                return;
            }
            autoDetectInfoDidSend = true;
            jsTimeOutTimerStop();
        }

        if (delegate != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Runs at delivery time on the main thread, so it uses the URL current then.
                    // Only the top-level view renames items from the page URL and title.
                    playlist.setRestoreURL(getUrl());
                    if (frameLevel == 0) {
                        MediaWebViewParsing.fixMediaItemsName(playlist.getItems(), getUrl(), getMediaTitle());
                    }
                    delegate.mediaWebBrowserDidDetectMedia(MediaWebView.this, playlist, longTouch);
                }
            });
        }
    }

    /**
     * Same once-per-page gating as sendPlaylist, for the empty result.
     */
    private synchronized void sendNothing(final boolean longTouch) {
        if (!longTouch) {
            if (autoDetectInfoDidSend) {
                return;
            }
            autoDetectInfoDidSend = true;
            jsTimeOutTimerStop();
        }

        if (delegate != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    delegate.mediaWebBrowserDidDetectNothing(MediaWebView.this, longTouch);
                }
            });
        }
    }

    private void sendError(int errorCode, String errorDescription) {
        log("loading error: code=" + errorCode + ", description=" + errorDescription + ", url=" + getUrl());
        // stopLoading marks the automatic result as sent and stops timers and detectors, so no
        // detection result follows the error.
        stopLoading();

        if (delegate != null) {
            delegate.mediaWebBrowserDidError(this);
        }
    }

    private void parseMedia(MediaWebViewJsInfo jsInfo) {
        ArrayList<MediaDetectorItem> items = MediaWebViewParsing.parseMedia(jsInfo, getUrl());

        // A null or empty list gives a "nothing" result with the same long-touch flag.
        if (items == null || items.size() == 0) {
            sendNothing(jsInfo.isLongTouch());
        } else {
            sendMedia(items, jsInfo.isLongTouch());
        }
    }

    private void parseFrames(MediaWebViewJsInfo jsInfo) {
        // Reached from the nothing-detected command, so the page's frames are searched as a
        // fallback.
        ArrayList<String> frameUrlList = MediaWebViewParsing.parseFrames(jsInfo, getUrl());

        if (frameUrlList == null || frameUrlList.size() == 0) {
            sendNothing(jsInfo.isLongTouch());
        } else {
            loadFrames(frameUrlList, jsInfo.isLongTouch());
        }
    }

    private void parseFrame(MediaWebViewJsInfo jsInfo) {
        String frameUrl = MediaWebViewParsing.parseFrame(jsInfo, getUrl());
        if (frameUrl == null) {
            sendNothing(jsInfo.isLongTouch());
        } else {
            // Wrapped in a one-item list so a single frame uses the same frame-list detector.
            ArrayList<String> frameUrlList = new ArrayList<>();
            frameUrlList.add(frameUrl);
            loadFrames(frameUrlList, jsInfo.isLongTouch());
        }
    }

    private void parseAjaxUrlChanged(MediaWebViewJsInfo jsInfo) {
        String newUrl = MediaWebViewParsing.parseAjaxUrlChanged(jsInfo);
        if (newUrl != null) {
            // Treats an in-page URL change as a new page: reset, finish, then detect again.
            curUrl = newUrl;
            sendDidStartLoad();
            sendDidFinishLoad();
            // Set after sendDidStartLoad, which clears it. The script is already in the page, so
            // detection restarts without reinjection.
            isJsLoaded = true;
            JsHelper.startDetectMedia(this);
        }
    }

    private void parseModule(MediaWebViewJsInfo jsInfo) {
        MediaWebViewModule moduleDetector = MediaWebViewParsing.parseModule(jsInfo);
        if (moduleDetector != null) {
            // Storing the module makes didDetectInfo drop later automatic script callbacks for
            // this page.
            autoModuleDetector = moduleDetector;
            detectWithModule(moduleDetector, false);
        }
    }

    /**
     * Returns true when the factory recognises the URL and detection has started; onPageFinished
     * then skips the script.
     */
    private boolean parseModuleFromCurrentUrl() {
        boolean result = false;

        MediaWebViewModule moduleDetector = MediaWebViewModuleFactory.moduleWithURL(getUrl());

        if (moduleDetector != null) {
            autoModuleDetector = moduleDetector;
            log("cur url module: " + moduleDetector.description());
            detectWithModule(moduleDetector, false);
            result = true;
        }

        return result;
    }

    private void loadFrames(final ArrayList<String> frameUrlList, final boolean longTouch) {
        // Frames are loaded only when a delegate exists and allows it for this trigger.
        if (delegate == null || !delegate.mediaWebBrowserShouldStartLoadFrames(this, longTouch)) {
            return;
        }

        // Posted because this may be called on the bridge thread, and the detectors are driven
        // from the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (longTouch) {
                    // Long-touch and automatic requests use separate detectors, and each routes
                    // its results with its own flag, so long-touch results bypass the
                    // once-per-page gate.
                    longTouchFrameListDetector.start(frameUrlList, new MediaFrameListDetector.Delegate() {

                        @Override
                        public void onReceivePlaylist(MediaDetectorPlaylist playlist) {
                            sendPlaylist(playlist, true);
                        }

                        @Override
                        public void onReceiveNothing() {
                            sendNothing(true);
                        }

                        @Override
                        public boolean shouldStartLoadPage(MediaWebView webView, String url) {
                            // Nested views ask the same delegate for each load, and they are
                            // allowed when the delegate has since been cleared.
                            return delegate != null ? delegate.mediaWebBrowserShouldStartLoadPage(webView, url) : true;
                        }
                    });

                } else {
                    autoFrameListDetector.start(frameUrlList, new MediaFrameListDetector.Delegate() {
                        @Override
                        public void onReceivePlaylist(MediaDetectorPlaylist playlist) {
                            sendPlaylist(playlist, false);
                        }

                        @Override
                        public void onReceiveNothing() {
                            sendNothing(false);
                        }

                        @Override
                        public boolean shouldStartLoadPage(MediaWebView webView, String url) {
                            return delegate != null ? delegate.mediaWebBrowserShouldStartLoadPage(webView, url) : true;
                        }
                    });
                }
            }
        });
    }

    private void detectWithModule(final MediaWebViewModule moduleDetector, final boolean longTouch) {
        if (moduleDetector != null) {
            // A playlist module needs delegate permission; with no delegate, or on refusal, the
            // result is "nothing".
            if (moduleDetector.isPlaylist() && (delegate == null || !delegate.mediaWebBrowserShouldStartParsePlaylist(this))) {
                sendNothing(longTouch);
            } else {
                moduleDetector.detect(new MediaWebViewModule.Delegate() {
                    @Override
                    public void onReceivePlaylist(MediaDetectorPlaylist playlist) {
                        sendPlaylist(playlist, longTouch);
                    }

                    @Override
                    public void onReceiveNothing() {
                        sendNothing(longTouch);
                    }
                });
            }
        }
    }

    //
    // MARK: MediaWebViewJsInterface
    //
    private class MediaWebViewJsInterface {
        /**
         * The bridge invokes these methods on a WebView background thread, not on the main thread.
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void log(String str) {
            MediaWebView.this.log("js log: " + str);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void testHtml(String url, String str) {
            MediaWebView.this.log("test html for url: " + url);

            int maxSize = 1000;
            // Logs the text in 1000-character slices. For example, length 2500 gives pageCount 2
            // and slices 0–1000, 1000–2000 and 2000–2500.
            int pageCount = (str.length() / maxSize);

            for (int i = 0; i <= pageCount; ++i) {
                int start = i * maxSize;
                int end = (i + 1) * maxSize;
                if (end > str.length()) {
                    end = str.length();
                }
                MediaWebView.this.log(str.substring(start, end));
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void jsDidLoad(String url, String title) {
            MediaWebView.this.log("js did load: " + url + ", title: " + title);
            // Enables long press and provides the title that getMediaTitle prefers.
            isJsLoaded = true;
            mediaTitle = title;
            JsHelper.startDetectMedia(MediaWebView.this);
        }


        @JavascriptInterface
        @SuppressWarnings("unused")
        public void didDetectInfo(String cmd, String jsonInfo) {
            MediaWebView.this.log("js cmd: " + cmd + ": " + jsonInfo);

            // Malformed messages are dropped silently, because parse returns null.
            MediaWebViewJsInfo info = MediaWebViewJsInfo.parse(jsonInfo);
            if (info == null) {
                return;
            }

            // For automatic messages, any reply stops the timeout. The message is then dropped if
            // a module owns the page, or if the result was already sent, unless it reports an AJAX
            // URL change that starts a new cycle. Long-touch messages skip all three checks.
            if (!info.isLongTouch()) {
                jsTimeOutTimerStop();
                if (autoModuleDetector != null) {
                    // a module detector is already handling this page
                    return;
                }
                if (autoDetectInfoDidSend && !cmd.equals(JsHelper.JS_AJAX_URL_CHANGED_CMD)) {
                    return;
                }
            }

            // Unknown commands are ignored.
            if (cmd.equals(JsHelper.JS_OBJECTS_DETECTED_CMD)) {
                parseMedia(info);
            } else if (cmd.equals(JsHelper.JS_FRAME_DETECTED_CMD)) {
                parseFrame(info);
            } else if (cmd.equals(JsHelper.JS_AJAX_URL_CHANGED_CMD)) {
                parseAjaxUrlChanged(info);
            } else if (cmd.equals(JsHelper.JS_MODULE_DETECTED_CMD)) {
                parseModule(info);
            } else if (cmd.equals(JsHelper.JS_NOTHING_DETECTED_CMD)) {
                // js found no media links - try to parse all iframes
                parseFrames(info);
            }
        }
    }

    //
    // MARK: MediaWebViewClient
    //

    private class MediaWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Refused requests get an empty body with empty MIME type and encoding in place of a
            // network fetch.
            if (!loadResources && !canLoadResource(url)) {
                return new WebResourceResponse("", "",  new ByteArrayInputStream("".getBytes()));
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (delegate != null && !delegate.mediaWebBrowserShouldStartLoadPage(MediaWebView.this, url)) {
                // Returning true cancels the navigation. Otherwise startUrl moves to the clicked
                // URL so the resource filter follows the new host.
                return true;
            }

            log("click: " + url);
            initStartUrl(url);

            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // A vetoed URL leaves curUrl, detection state and the timers untouched.
            if (delegate != null && !delegate.mediaWebBrowserShouldStartLoadPage(MediaWebView.this, url)) {
                return;
            }

            initStartUrl(url);

            curUrl = url;
            sendDidStartLoad();

            // Covers pages whose onPageFinished arrives late or never.
            onPageFinishedTimerStart();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            onPageFinishedTimerStop();

            if (autoDetectInfoDidSend) {
                // detection result already sent
                return;
            }

            // Vetoed pages get neither a finish callback nor detection.
            if (delegate != null && !delegate.mediaWebBrowserShouldStartLoadPage(MediaWebView.this, url)) {
                return;
            }

            curUrl = url;
            sendDidFinishLoad();
            // A URL-specific module takes priority; the script runs only when none matches.
            boolean hasModule = parseModuleFromCurrentUrl();
            if (!hasModule) {
                runJS();
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Stopped first so the timeout cannot run the finish path after the error.
            onPageFinishedTimerStop();
            sendError(errorCode, description);
        }
    }

    //
    // MARK: MediaWebChromeClient
    //
    private class MediaWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            super.onConsoleMessage(consoleMessage);

            log("onConsoleMessage: " + consoleMessage.message());

            return false;
        }
    }
}
