/*
 * Picks a concrete module for its input. moduleWithURL tries the Vimeo URL pattern and then the
 * ok.ru pattern, and passes the extracted id as mediaInfo. moduleWithName selects a module by
 * name. Both return null when nothing matches.
 */
package com.draberel.media_webbrowser.modules;

public class MediaWebViewModuleFactory {

    public static MediaWebViewModule moduleWithURL(String url) {
        MediaWebViewModule result = null;

        // Vimeo is checked first, so a URL that matches both patterns gets the Vimeo module.
        String videoId = MediaWebViewModuleVimeo.videoIdFromURL(url);
        if (videoId != null) {
            result = new MediaWebViewModuleVimeo(videoId);
        } else {
            videoId = MediaWebViewModuleOK_RU.videoIdFromURL(url);
            if (videoId != null) {
                result = new MediaWebViewModuleOK_RU(videoId);
            }
        }
        return result;

    }

    public static MediaWebViewModule moduleWithName(String moduleName, Object mediaInfo) {
        MediaWebViewModule result = null;
        // moduleName must be non-null, or equals throws NullPointerException.
        if (moduleName.equals("mediaJSON")) {
            result = new MediaWebViewModuleMediaJSON(mediaInfo);
        }
        return result;

    }
}
