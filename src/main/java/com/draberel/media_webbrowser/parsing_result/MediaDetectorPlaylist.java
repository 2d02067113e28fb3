/*
 * Groups detected items into an ordered list, together with the position of the current item and
 * an optional restore URL. The single-item constructors wrap the item in a new one-element list.
 * Constructors given no position store -1. getItemsWithContentType keeps the items whose type
 * equals the given enum value, in list order, in a new list.
 */
package com.draberel.media_webbrowser.parsing_result;

import java.util.ArrayList;

public class MediaDetectorPlaylist {

    private ArrayList<MediaDetectorItem> items;

    /**
     * Index into items; -1 is the default when no position is given, and any value is stored as
     * given without a range check.
     */
    private int curItemPosition;

    private String restoreURL;

    public MediaDetectorPlaylist(ArrayList<MediaDetectorItem> items, int curItemPosition) {
        this.items = items;
        this.curItemPosition = curItemPosition;
    }
    public MediaDetectorPlaylist(ArrayList<MediaDetectorItem> items) {this(items, -1);}
    public MediaDetectorPlaylist(MediaDetectorItem item, int curItemPosition) {
        ArrayList<MediaDetectorItem> array = new ArrayList<>();
        array.add(item);
        this.items = array;
        this.curItemPosition = curItemPosition;
    }
    public MediaDetectorPlaylist(MediaDetectorItem item) {this(item, -1);}

    public ArrayList<MediaDetectorItem> getItems() {return items;}


    public ArrayList<MediaDetectorItem> getItemsWithContentType(MediaDetectorItem.ContentType contentType) {
        ArrayList<MediaDetectorItem> array = new ArrayList<>();
        for (MediaDetectorItem mediaDetectorItem : items) {
            if (mediaDetectorItem.getContentType() == contentType) {
                array.add(mediaDetectorItem);
            }
        }
        return array;
    }

    public int getCurItemPosition() {return curItemPosition;}

    public String getRestoreURL() {return restoreURL;}
    public void setRestoreURL(String restoreURL) {this.restoreURL = restoreURL;}
}
