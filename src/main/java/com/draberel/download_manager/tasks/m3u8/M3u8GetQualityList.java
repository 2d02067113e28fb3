package com.draberel.download_manager.tasks.m3u8;

import com.draberel.android_tools.HttpRequest;

import java.util.ArrayList;

/**
 * Subclasses receive the variants of a main playlist through onQualityListReceived.
 */
public abstract class M3u8GetQualityList {

    /**
     * Get list of information about video qualities from m3u8 playlist
     *
     * @param url url of m3u8 playlist
     */
    public void getFromUrl(final String url) {
        HttpRequest req = new HttpRequest(url);
        req.sendAsynchronously(new HttpRequest.HttpResponseEvent() {
            @Override
            public void responseDidReceive(HttpRequest.HttpResponse response) {

                // Stays null for a failed request, empty text or a playlist that is not a main
                // list.
                ArrayList<MainListInfoItem> qualityList = null;

                if (response != null) {
                    String responseText = response.getText();

                    if (responseText != null) {
                        M3u8Parser.M3u8Type type = M3u8Parser.getListType(responseText);

                        if (type == M3u8Parser.M3u8Type.MAIN_LIST) {
                            // Variant URLs are resolved against the URL of this request.
                            qualityList = M3u8Parser.getMainListInfo(responseText, url);
                        }
                    }
                }

                onQualityListReceived(qualityList);
            }
        });
    }

    /**
    * Called after the list of qualities is received (null if the playlist could not be loaded or is not a main list)
     *
     * @param qualityList list of quality info items
    */
    protected abstract void onQualityListReceived(ArrayList<MainListInfoItem> qualityList);
}
