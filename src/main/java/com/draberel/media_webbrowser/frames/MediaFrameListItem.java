/*
 * Pairs a frame's MediaWebView with the URL it is to load, so MediaFrameListDetector can load and
 * stop each frame later.
 */
package com.draberel.media_webbrowser.frames;

import com.draberel.media_webbrowser.MediaWebView;

public class MediaFrameListItem
{
    private MediaWebView mediaWebView;
    private String url;

    public MediaFrameListItem(MediaWebView mediaWebView, String url)
    {
        this.mediaWebView = mediaWebView;
        this.url = url;
    }

    public MediaWebView getMediaWebView()
    {
        return mediaWebView;
    }

    public String getUrl()
    {
        return url;
    }

}
