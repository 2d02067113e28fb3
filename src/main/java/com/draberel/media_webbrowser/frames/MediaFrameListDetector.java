/*
 * Loads each URL from a list in its own MediaWebView, acting as the delegate of all of them, and
 * folds their reports into one outcome for its own Delegate: a playlist, or nothing once every
 * frame has come back empty. start stores the delegate, discards the frames of any earlier run,
 * and then creates and loads the new ones. frameLevel is given to each view it creates and
 * prefixes its log lines. After a result, a stop is posted through a main-looper handler rather
 * than run inside the callback.
 */
package com.draberel.media_webbrowser.frames;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draberel.media_webbrowser.Config;
import com.draberel.media_webbrowser.MediaWebView;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;

import java.util.ArrayList;

public class MediaFrameListDetector implements MediaWebView.Delegate
{
    /**
     * onReceivePlaylist is called for each non-empty playlist a frame detects. onReceiveNothing is
     * called once all frames have come back empty. shouldStartLoadPage lets the owner refuse a
     * navigation in any frame, and a refusal counts as nothing for that frame.
     */
    public interface Delegate
    {
        void onReceivePlaylist(MediaDetectorPlaylist playlist);
        void onReceiveNothing();
        boolean shouldStartLoadPage(MediaWebView webBrowser, String url);
    }

    private Context context;
    private int frameLevel;
    /**
     * Counts frames of the current run that reported an error, nothing, an empty playlist or a
     * refused load; reset in loadFrames.
     */
    private int framesNothingCounter;
    private ArrayList<MediaFrameListItem> frames;
    private Delegate delegate;
    /**
     * Used only for posted stops; start clears it so a stop left over from an earlier run is
     * dropped.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private static int uses = 0;

    public MediaFrameListDetector(Context context, int frameLevel)
    {
        this.context = context;
        this.frameLevel = frameLevel;
        this.frames = new ArrayList<>();
    }

    public void start(ArrayList<String> frameUrlList, Delegate delegate)
    {
        this.delegate = delegate;
        startAfterLicenseChecking(frameUrlList);
    }

    public void stop()
    {
        stopFrames();
    }

    /**
     * Only views created after this call and later log lines see the new level, since createFrames
     * copies it into each view.
     */
    public void setFrameLevel(int frameLevel)
    {
        this.frameLevel = frameLevel;
    }

    private void log(String info)
    {
        Log.i(Config.LOG_TAG, "#" + frameLevel + ": " + info);
    }

    /**
     * Stopping first drops the frames of any earlier run, so their callbacks are not counted
     * against the new list; a stop still posted for that run is dropped too, so it can't stop the
     * new frames.
     */
    private void startAfterLicenseChecking(ArrayList<String> frameUrlList)
    {
        uses++;
        handler.removeCallbacksAndMessages(null);
        stopFrames();
        createFrames(frameUrlList);
        loadFrames();
    }

    /**
     * Appends to frames, which stopFrames has just emptied, so the list holds only this run's
     * views.
     */
    private void createFrames(ArrayList<String> frameUrlList)
    {
        for(String frameUrl : frameUrlList){
            MediaWebView mediaWebView = new MediaWebView(context);
            mediaWebView.setDelegate(this);
            mediaWebView.setFrameLevel(frameLevel);
            MediaFrameListItem frameItem = new MediaFrameListItem(mediaWebView, frameUrl);
            frames.add(frameItem);
        }
    }

    private void loadFrames()
    {
        // Reset before any view starts loading, so each run counts from zero.
        framesNothingCounter = 0;
        for(MediaFrameListItem frameItem : frames){
            MediaWebView mediaWebView = frameItem.getMediaWebView();
            String url = frameItem.getUrl();
            mediaWebView.loadUrl(url);
        }
    }

    private void stopFrames()
    {
        // Views are stopped and then forgotten; a new run always builds fresh ones.
        for(MediaFrameListItem frameItem : frames){
            MediaWebView mediaWebView = frameItem.getMediaWebView();
            mediaWebView.stopLoading();
        }
        frames.clear();
    }

    /**
     * A null or empty playlist counts as nothing for that frame only, like a frame that detects
     * nothing.
     */
    private void sendResult(MediaDetectorPlaylist playlist)
    {
        if(playlist == null || playlist.getItems().size() == 0){
            incNothingCounter();
        }else{
            sendPlaylist(playlist);
        }
    }

    private void sendPlaylist(MediaDetectorPlaylist playlist)
    {
        // Frames keep running until this message runs, so other frames may still report in the
        // meantime.
        handler
                .post(new Runnable()
                {
                    @Override
                    public void run() {
                        stop();
                    }
                });
        if(delegate != null){
            delegate.onReceivePlaylist(playlist);
        }
    }

    private void sendNothing()
    {
        handler
                .post(new Runnable()
                {
                    @Override
                    public void run() {
                        stop();
                    }
                });
        if(delegate != null){
            delegate.onReceiveNothing();
        }
    }

    // Reports nothing once every frame has come back empty
    private void incNothingCounter()
    {
        framesNothingCounter++;
        // Equality rather than >= fires sendNothing at most once while the list size is unchanged.
        // With an empty URL list no frame ever reports, so neither delegate callback fires.
        if(framesNothingCounter == frames.size()){
            sendNothing();
        }
    }

    @Override
    public void mediaWebBrowserDidStartLoadPage(MediaWebView webBrowser)
    {
    }

    @Override
    public void mediaWebBrowserDidFinishLoadPage(MediaWebView webBrowser)
    {

    }

    /**
     * A load error counts the same as a frame that detected nothing.
     */
    @Override
    public void mediaWebBrowserDidError(MediaWebView webBrowser)
    {
        incNothingCounter();
    }

    @Override
    public void mediaWebBrowserDidDetectMedia(MediaWebView webBrowser, MediaDetectorPlaylist playlist, boolean longTouch)
    {
        sendResult(playlist);
    }

    @Override
    public void mediaWebBrowserDidDetectNothing(MediaWebView webBrowser, boolean longTouch)
    {
        incNothingCounter();
    }

    @Override
    public boolean mediaWebBrowserShouldStartLoadFrames(MediaWebView webBrowser, boolean longTouch)
    {
        return true;
    }

    @Override
    public boolean mediaWebBrowserShouldStartParsePlaylist(MediaWebView webBrowser)
    {
        return true;
    }

    @Override
    public void mediaWebBrowserDidLongTouch(MediaWebView webBrowser)
    {

    }

    @Override
    public boolean mediaWebBrowserShouldStartLoadPage(MediaWebView webBrowser, String url)
    {
        // With no delegate set, every navigation is allowed.
        if(delegate == null || delegate.shouldStartLoadPage(webBrowser, url)){
            return true;
        }else{
            incNothingCounter();
            return false;
        }
    }

}
