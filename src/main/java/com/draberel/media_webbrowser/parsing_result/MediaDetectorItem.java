/*
 * Holds one detected piece of content: its content type, a display name that is never null, an
 * optional restore URL and a list of quality variants. Each variant pairs a URL with a name. The
 * two URL-taking constructors wrap the single URL in a new one-element variant list, which is the
 * case where getMediaUrl returns a URL.
 */
package com.draberel.media_webbrowser.parsing_result;

import java.util.ArrayList;

public class MediaDetectorItem {

    public enum ContentType {
        UNKNOWN,
        MEDIA,
        PLAYLIST,
        LINK,
        IMAGE
    }

    private ContentType contentType;
    private String name;
    private ArrayList<MediaDetectorQualityItem> qualityItems;
    private String restoreURL;

    public MediaDetectorItem(ContentType contentType, ArrayList<MediaDetectorQualityItem> qualityItems, String name)
    {
        super();
        this.contentType = contentType;
        this.qualityItems = qualityItems;
        setName(name);
    }

    /**
     * Uses the same name for the item and its only quality variant; a null name becomes an empty
     * string in both.
     */
    public MediaDetectorItem(ContentType contentType, String url, String name)
    {
        super();
        this.contentType = contentType;

        setName(name);

        MediaDetectorQualityItem current = new MediaDetectorQualityItem(url, name);

        ArrayList<MediaDetectorQualityItem> array = new ArrayList<>();
        array.add(current);
        qualityItems = array;
    }

    /**
     * Leaves both the item name and its single variant's name empty.
     */
    public MediaDetectorItem(ContentType contentType, String url)
    {
        super();
        this.contentType = contentType;

        setName("");

        MediaDetectorQualityItem current = new MediaDetectorQualityItem(url, "");

        ArrayList<MediaDetectorQualityItem> array = new ArrayList<>();
        array.add(current);
        qualityItems = array;
    }

    public ContentType getContentType() {return contentType;}
    public ArrayList<MediaDetectorQualityItem> getQualityItems() {return qualityItems;}

    public void setQualityItems(ArrayList<MediaDetectorQualityItem> qualityItems)
    {
        this.qualityItems = qualityItems;
    }


    public String getName() {return name;}
    public void setName(String name)
    {
        // Null is stored as an empty string, so getName never returns null.
        if (null == name)
        {
            name = "";
        }
        this.name = name;
    }


    public String getRestoreURL() {return restoreURL;}
    public void setRestoreURL(String restoreURL) {this.restoreURL = restoreURL;}

    // Only defined when there is exactly one quality variant
    public String getMediaUrl()
    {
        String url = null;
        // Returns null for an empty list and for several variants; for example, two qualities give
        // null rather than one of them.
        if (qualityItems.size() == 1)
        {
            url = qualityItems.get(0).getUrl();
        }
        return url;
    }
}
