/*
 * Resolves an ok.ru video id into a playlist using one or two requests. videoIdFromURL pulls the
 * id from a page URL. detect fetches the video page, and parseResponse finds the player's
 * data-options attribute, unescapes it to JSON and reads its flashvars. If flashvars carries
 * inline metadata, that is parsed at once. Otherwise metadataUrl is decoded and fetched, and
 * parseMetadataResponse passes the body to the same parseMetadata. detect sets videoId and
 * pageUrl, which the later steps read, so it has to run first.
 */
package com.draberel.media_webbrowser.modules;

import android.text.Html;

import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;
import com.draberel.android_tools.HttpRequest;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaWebViewModuleOK_RU extends MediaWebViewModule {

    private static final String VIDEO_URL_TEMPLATE = "http://ok.ru/video/%s";

    private MediaWebViewModule.Delegate delegate = null;
    private HttpRequest httpRequest = null;
    /**
     * Set in detect; the attribute pattern in parseResponse searches for it.
     */
    private String videoId;
    /**
     * Set in detect; parseMetadata uses it as the item's restore URL.
     */
    private String pageUrl;

    public MediaWebViewModuleOK_RU(Object mediaInfo) {
        super(mediaInfo);
    }

    public static String videoIdFromURL(String url) {
        String pattern = "(https?://)?(www\\.|m\\.)?ok\\.ru/video/([0-9-]+)";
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

        videoId = (String) info;
        pageUrl = String.format(VIDEO_URL_TEMPLATE, videoId);
        httpRequest = new HttpRequest(pageUrl);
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
        return "ok.ru";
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
        String html = response.getText();
        if (html == null) {
            sendNothing();
            return;
        }
        // The player's HTML-escaped JSON options that mention this video
        String pattern = "data-options=\"(.+?" + videoId + ".+?)\"";

        // Because . does not cross line breaks, videoId must appear on the same line as the
        // attribute's opening, and the captured value ends at the first quote after the id.
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(html);
        if(!m.find()){
            sendNothing();
            return;
        }

        // The pattern has one group, so this is the captured attribute text.
        String dataOptions = m.group(m.groupCount());
        // Html.fromHtml turns entities such as &quot; back into plain characters, so the value can
        // parse as JSON.
        String json = Html.fromHtml(dataOptions).toString();
        try {
            JSONObject info = new JSONObject(json);
            JSONObject flashVars = info.getJSONObject("flashvars");
            // optString returns an empty string when the key is absent, so the length check
            // chooses between inline metadata and fetching metadataUrl.
            String metadata = flashVars.optString("metadata");

            if ((metadata != null) && (metadata.length() > 0)) {
                parseMetadata(metadata);
            } else  {
                String metadataUrl = flashVars.getString("metadataUrl");
                // metadataUrl is stored percent-encoded; decoding gives the address to request.
                String fixedMetadataUrl = URLDecoder.decode (metadataUrl, "UTF-8");
                loadMetadata(fixedMetadataUrl);
            }

            // From here parseMetadata or the metadata request does the reporting; an exception
            // above falls through to sendNothing instead.
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendNothing();
    }

    /**
     * Builds one item from the metadata JSON: the title comes from movie.title, and each entry of
     * videos gives one quality item from its name and url. Bad JSON, a missing key or an empty
     * videos array reports nothing.
     */
    private void parseMetadata(String metadata) {
        JSONObject info;
        try {
            info = new JSONObject(metadata);
            JSONObject movie = info.getJSONObject("movie");
            JSONArray videos = info.getJSONArray("videos");
            String title = movie.getString("title");

            ArrayList<MediaDetectorQualityItem> qualityItems = new ArrayList<>();
            for (int i=0; i<videos.length(); i++) {
                JSONObject video = videos.getJSONObject(i);
                String name = video.getString("name");
                String url = video.getString("url");
                MediaDetectorQualityItem item = new MediaDetectorQualityItem(url, name);
                qualityItems.add(item);
            }
            if (qualityItems.size() > 0) {
                MediaDetectorItem item = new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, qualityItems, title);
                // The restore URL is the ok.ru page address built in detect.
                item.setRestoreURL(pageUrl);
                MediaDetectorPlaylist playlist = new MediaDetectorPlaylist(item);
                sendPlaylist(playlist);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendNothing();
    }

    private void loadMetadata(String metadataUrl) {
        // Held in the field in place of the page request, so stop cancels this one too.
        httpRequest = new HttpRequest(metadataUrl);
        httpRequest.sendAsynchronously(new HttpRequest.HttpResponseEvent() {
            @Override
            public void responseDidReceive(HttpRequest.HttpResponse response) {
                parseMetadataResponse(response);
            }
        });
    }

    /**
     * Runs from the metadata request's callback. A null response or body reports nothing;
     * otherwise the body has the same shape as the inline flashvars metadata.
     */
    private void parseMetadataResponse(HttpRequest.HttpResponse response) {
        if (response == null) {
            sendNothing();
            return;
        }
        String json = response.getText();
        if (json == null) {
            sendNothing();
            return;
        }
        parseMetadata(json);
    }
}
