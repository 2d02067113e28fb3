/*
 * Holds a download's URL, target path, byte counters and last error, and leaves the transfer
 * itself to subclasses through downloadFileFromUrl. start() raises the downloading flag, clears
 * the previous error and runs the transfer on the calling thread, returning its result, while
 * stop() only lowers the flag.
 */
package com.draberel.download_manager.downloaders;

public abstract class Downloader {

    private String url;
    private String filePath;

    protected int downloaded;
    protected int size;

    /**
     * Volatile so that a stop() from another thread is seen by subclass code reading this flag
     * during a transfer.
     */
    protected volatile boolean downloading;

    private String lastError;

    public Downloader(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
        downloaded = 0;
        size = 0;
        lastError = null;
    }

    public int getDownloadedSize() {
        return downloaded;
    }

    public int getAllSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    protected void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public String getLastError() {
        return lastError;
    }

    public boolean start() {
        downloading = true;
        setLastError(null);
        return downloadFileFromUrl(url, filePath);
    }

    public void stop() {
        downloading = false;
    }

    protected abstract boolean downloadFileFromUrl(String url, String filePath);

}
