/*
 * Pairs one media URL with a quality name and stores a null name as an empty string.
 */
package com.draberel.media_webbrowser.parsing_result;

public class MediaDetectorQualityItem {
    private String url;
    private String name;

    public MediaDetectorQualityItem(String url, String name)
    {
        this.url = url;
        this.name = (name != null) ? name : "";
    }

    public String getUrl() { return url; }
    public String getName() { return name; }
}
