/*
 * Serializable record of one history entry: an optional file path, a media name, a media URL, a
 * restore URL and a content type kept as an int code. The enum constructor encodes the type
 * through contentTypeToInt, and the int constructor takes a stored code unchanged. getContentType
 * decodes the code back, so rows read from the database and items built in code share one
 * representation.
 */
package com.draberel.download_manager.history;

import java.io.File;
import java.io.Serializable;

public class HistoryItem implements Serializable {

    public enum ContentType {
        UNKNOWN, MEDIA, IMAGE, LINK, PLAYLIST
    }

    private String filePath;    // Can be null
    private String mediaName;
    private String restoreUrl;
    private String mediaUrl;
    /**
     * Stored codes are 0 unknown, 1 media, 2 image, 3 playlist and 4 link; they do not follow the
     * enum's declaration order, where LINK comes before PLAYLIST.
     */
    private int contentType;

    public HistoryItem(String filePath, String mediaName, String restoreUrl, String mediaUrl, ContentType contentType) {
        this.filePath = filePath;
        this.mediaName = mediaName;
        this.restoreUrl = restoreUrl;
        this.mediaUrl = mediaUrl;
        this.contentType = contentTypeToInt(contentType);
    }

    public HistoryItem(String filePath, String mediaName, String restoreUrl, String mediaUrl, int contentType) {
        this.filePath = filePath;
        this.mediaName = mediaName;
        this.restoreUrl = restoreUrl;
        this.mediaUrl = mediaUrl;
        this.contentType = contentType;
    }

    /**
     * Identity is the restore URL alone, so two items with different file paths or names are equal
     * if their restore URLs match.
     */
    @Override
    public boolean equals(Object object) {
        return object != null && object instanceof HistoryItem
                ? restoreUrl.equals(((HistoryItem)object).restoreUrl)
                : false;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Needs a non-null filePath, since new File(null) throws NullPointerException.
     */
    public String getFileName() {
        return new File(filePath).getName();
    }

    public String getMediaName() {
        return mediaName;
    }

    public String getRestoreUrl() {
        return restoreUrl;
    }

    public String getMediaUrl() { return mediaUrl; }

    public int getContentTypeInt() { return contentType; }

    public ContentType getContentType() {
        ContentType type;
        // Any code outside 1..4 decodes to UNKNOWN, so an unexpected stored value never fails
        // here.
        switch (contentType) {
            case 1:
                type = ContentType.MEDIA;
                break;
            case 2:
                type = ContentType.IMAGE;
                break;
            case 3:
                type = ContentType.PLAYLIST;
                break;
            case 4:
                type = ContentType.LINK;
                break;
            default:
                type = ContentType.UNKNOWN;
                break;
        }
        return type;
    }

    private int contentTypeToInt(ContentType contentType) {
        int i;
        switch (contentType) {
            case MEDIA:
                i = 1;
                break;
            case IMAGE:
                i = 2;
                break;
            case PLAYLIST:
                i = 3;
                break;
            case LINK:
                i = 4;
                break;
            default:
                i = 0;
                break;
        }
        return i;
    }

}
