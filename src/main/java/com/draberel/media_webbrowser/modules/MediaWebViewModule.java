/*
 * Abstract base for the media detectors: each one holds an opaque mediaInfo object from
 * construction, starts detection with detect, and reports through a Delegate either a playlist or
 * nothing.
 */
package com.draberel.media_webbrowser.modules;

import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;

public abstract class MediaWebViewModule {

    public interface Delegate {
        void onReceivePlaylist(MediaDetectorPlaylist playlist);
        void onReceiveNothing();
    }

    /**
     * Set once in the constructor; the subclasses shown read it only through getMediaInfo.
     */
    private Object mediaInfo = null;

    public MediaWebViewModule(Object mediaInfo) {
        super();
        this.mediaInfo = mediaInfo;
    }

    public abstract String description();
    public abstract void detect(Delegate delegate);
    public abstract void stop();
    public abstract boolean isPlaylist();


    public Object getMediaInfo() { return mediaInfo; }

}
