package com.draberel.download_manager.tasks.m3u8;

/**
 * One fragment of a sub list: its resolved URL, the local file name, and its #EXTINF line.
 */
public class SubListInfoItem {

    /**
     * These are set only in the constructor and there are no setters, so an item never changes.
     */
    private String url;
    private String fileName;
    private String description;

    public SubListInfoItem(String url, String fileName, String description) {
        this.url = url;
        this.fileName = fileName;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDescription() {
        return description;
    }
}
