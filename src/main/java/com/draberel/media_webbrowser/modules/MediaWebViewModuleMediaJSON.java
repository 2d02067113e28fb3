/*
 * Fetches a URL given as mediaInfo and turns the response body into a one-item playlist. detect
 * stores the delegate and starts an asynchronous request, and the callback hands the response to
 * parseResponse. parseResponse reads a "results" array of media URLs from the JSON and makes one
 * quality entry per URL. On a JSONException it scans the raw text for a media URL instead. stop
 * cancels the pending request.
 */
package com.draberel.media_webbrowser.modules;

import com.draberel.media_webbrowser.MediaWebViewParsing;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;
import com.draberel.android_tools.HttpRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaWebViewModuleMediaJSON extends MediaWebViewModule {

    /**
     * Kept so the asynchronous callback can report back; the send helpers skip the call while it
     * is null.
     */
    private MediaWebViewModule.Delegate delegate = null;
    /**
     * Holds the latest request, so stop can cancel it; before detect runs, stop does nothing.
     */
    private HttpRequest httpRequest = null;

    public MediaWebViewModuleMediaJSON(Object mediaInfo) {
        super(mediaInfo);
    }

    @Override
    public void detect(MediaWebViewModule.Delegate delegate) {
        this.delegate = delegate;
        Object info = getMediaInfo();
        // mediaInfo must be the URL string; any other type, including null, reports nothing at
        // once and sends no request.
        if (!(info instanceof String)) {
            sendNothing();
            return;
        }

        String url = (String)info;
        httpRequest = new HttpRequest(url);
        httpRequest.sendAsynchronously(new HttpRequest.HttpResponseEvent() {
            @Override
            public void responseDidReceive(HttpRequest.HttpResponse response) {
                parseResponse(response);
            }
        });
    }

    @Override
    public void stop() {
        if(httpRequest != null) {
            httpRequest.cancel();
        }
    }

    @Override
    public boolean isPlaylist() {
        return false;
    }

    @Override
    public String description() {
        return "media JSON";
    }

    private void sendPlaylist(MediaDetectorPlaylist playlist) {
        if (delegate != null) {
            delegate.onReceivePlaylist(playlist);
        }
    }

    private void sendNothing() {
        if (delegate != null) {
            delegate.onReceiveNothing();
        }
    }

    /**
     * A null response or a null body reports nothing before any parsing is tried.
     */
    private void parseResponse(HttpRequest.HttpResponse response) {
        if (response == null) {
            sendNothing();
            return;
        }
        String json = response.getText();
        if (json == null) {
            sendNothing();
            return;
        }

        try {
            JSONObject info = new JSONObject(json);
            // Valid JSON without a "results" array also throws JSONException here, so it too takes
            // the text fallback below.
            JSONArray qualityList = info.getJSONArray("results");

            ArrayList<MediaDetectorQualityItem> qualityItems = new ArrayList<>();

            // Each entry becomes one quality item with its URL and no name; for example
            // {"results":["a.m3u8","b.mp4"]} gives two items.
            for (int i=0; i<qualityList.length(); i++) {
                String url = qualityList.getString(i);
                MediaDetectorQualityItem qualityItem = new MediaDetectorQualityItem(url, null);
                qualityItems.add(qualityItem);
            }
            // An empty results array reports nothing rather than an empty playlist.
            if (qualityItems.size() > 0) {
                // The title is empty because the JSON carries none.
                MediaDetectorItem item = new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, qualityItems, "");
                MediaDetectorPlaylist playlist = new MediaDetectorPlaylist(item);
                sendPlaylist(playlist);
            } else {
                sendNothing();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Not JSON: fall back to searching the raw text for a media URL
            String text = MediaWebViewParsing.parseMediaUrlInText(json);
            // A null result means no media URL was found in the text.
            if (text != null) {
                MediaDetectorItem item = new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, text);
                MediaDetectorPlaylist playlist = new MediaDetectorPlaylist(item);
                sendPlaylist(playlist);
            } else {
                sendNothing();
            }
        }



    }
}
