/*
 * Turns a Vimeo video id into a one-item playlist through the player's config endpoint.
 * videoIdFromURL extracts the numeric id. detect requests the config asynchronously, and
 * parseResponse reads the title, the page URL and the HLS address from it. Bad JSON or a missing
 * key reports nothing.
 */
package com.draberel.media_webbrowser.modules;

import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;
import com.draberel.android_tools.HttpRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaWebViewModuleVimeo extends MediaWebViewModule {

    private static final String API_URL_TEMPLATE = "https://player.vimeo.com/video/%s/config";

    private MediaWebViewModule.Delegate delegate = null;
    private HttpRequest httpRequest = null;

    public MediaWebViewModuleVimeo(Object mediaInfo) {
        super(mediaInfo);
    }

    /**
     * Lowercase path segments may come before the id, so "vimeo.com/channels/staff/123456" gives
     * "123456". The last group is always the digits, and null is returned when there is no match.
     */
    public static String videoIdFromURL(String url) {
        String pattern = "(https?://)?(www\\.)?(player\\.)?vimeo\\.com/([a-z]+/)*([0-9]+)";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(url);
        if(m.find()){
            return m.group(m.groupCount());
        }
        return null;
    }

    @Override
    public void detect(MediaWebViewModule.Delegate delegate) {
        this.delegate = delegate;
        Object info = getMediaInfo();
        // Non-string mediaInfo, including null, reports nothing and sends no request.
        if (!(info instanceof String)) {
            sendNothing();
            return;
        }

        String videoId = (String)info;
        String url = String.format(API_URL_TEMPLATE, videoId);
        httpRequest = new HttpRequest(url);
        httpRequest.sendAsynchronously(new HttpRequest.HttpResponseEvent() {
            @Override
            public void responseDidReceive(HttpRequest.HttpResponse response) {
                parseResponse(response);
            }
        });
    }

    /**
     * Cancels the config request if detect has started one; otherwise it does nothing.
     */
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
        return "vimeo.com";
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

        JSONObject info;
        try {
            info = new JSONObject(json);

            // Each getJSONObject or getString throws JSONException on a missing key, so the config
            // must hold video.title, video.url and request.files.hls.all.
            JSONObject videoInfo = info.getJSONObject("video");

            JSONObject requestInfo = info.getJSONObject("request");

            JSONObject fileInfo = requestInfo.getJSONObject("files");

            JSONObject hls = fileInfo.getJSONObject("hls");

            String videoTitle = videoInfo.getString("title");
            String videoUrl = videoInfo.getString("url");
            String mediaUrl = hls.getString("all");


            // The single entry is the HLS "all" address, and video.title becomes the item's title.
            MediaDetectorItem newItem = new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, mediaUrl, videoTitle);
            // video.url from the config serves as the restore URL.
            newItem.setRestoreURL(videoUrl);
            MediaDetectorPlaylist playlist = new MediaDetectorPlaylist(newItem);
            sendPlaylist(playlist);
        } catch (JSONException e) {
            e.printStackTrace();
            // Any parse failure ends with one report of nothing, as long as a delegate is set.
            sendNothing();
        }
    }
}
