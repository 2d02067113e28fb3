/*
 * Base for a download job run as a Runnable, tracking its state, last error, history item and a
 * type set by subclasses. Subclasses report sizes and call complete() or error(), which set the
 * state and then notify the delegate on the calling thread. pause() and cancel() act only while
 * DOWNLOADING. getProgressString turns the state, sizes and a sampled speed into display text,
 * using message formats from app resources.
 */
package com.draberel.download_manager.tasks;

import android.content.Context;

import com.draberel.download_manager.R;
import com.draberel.download_manager.history.HistoryItem;

public abstract class DownloadTask implements Runnable {

    /**
     * Shortest window, in ms, over which getSpeed recomputes the speed; shorter intervals reuse
     * the last value.
     */
    private static final long MIN_DT_FOR_SPEED = 2000;    // 2 sec

    public enum State {
        DOWNLOADING, COMPLETE, PAUSE, CANCEL, ERROR
    }

    public enum Type {
        UNKNOWN, STREAM_LIVE, STREAM_NOT_LIVE, SINGLE_FILE
    }

    // Обратный вызов из закачки
    public interface DownloadTaskDelegate {
        void downloadTaskDidFinish(DownloadTask downloadTask);    // ok
        void downloadTaskDidError(DownloadTask downloadTask);    // error
    }


    private String url;
    private String filePath;

    private String lastError;
    protected DownloadTaskDelegate delegate;
    protected State state;
    private HistoryItem historyItem;

    protected Type type;

    /**
     * Zero means no sample has been taken yet; pause, cancel and error reset it, so the next
     * getSpeed starts a fresh window.
     */
    private long curTimeForSpeed;
    private int downloadedForSpeed;
    private int oldSpeed;


    public DownloadTask(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
        lastError = null;
        delegate = null;
        state = State.DOWNLOADING;
        historyItem = null;
        curTimeForSpeed = 0;
    }

    public void setDelegate(DownloadTaskDelegate delegate) {
        this.delegate = delegate;
    }

    public void setHistoryItem(HistoryItem historyItem) {
        this.historyItem = historyItem;
    }

    public String getLastError() {
        return lastError;
    }

    /**
     * Each call can advance the sampling window, so this is stateful rather than a plain getter.
     */
    public int getSpeed() {
        int speed=0;

        if (curTimeForSpeed == 0) {
            // The first call after a reset only records the time and byte count and returns 0.
            curTimeForSpeed = System.currentTimeMillis();
            downloadedForSpeed = getDownloadedSizeInBytes();
            oldSpeed = 0;
        }
        else {
            long ldt = System.currentTimeMillis() - curTimeForSpeed;
            // Example: after 2500 ms with 500000 new bytes, secs is 2.5 and speed is 200000 bytes
            // per second, which is also cached in oldSpeed.
            if (ldt >= MIN_DT_FOR_SPEED) {
                // Seconds
                float secs = ldt / 1000f;
                float sizeF = getDownloadedSizeInBytes() - downloadedForSpeed;  // Bytes
                curTimeForSpeed = System.currentTimeMillis();
                downloadedForSpeed = getDownloadedSizeInBytes();

                if (secs != 0.0)
                    speed = (int)(sizeF / secs);
                oldSpeed = speed;
            }
            else {
                speed = oldSpeed;
            }
        }

        return speed;
    }

    /**
     * CANCEL matches none of the branches below and yields an empty string.
     */
    public String getProgressString(Context ctx) {
        String resStr = "";

        if (state == State.ERROR) {
            // A null last error is shown as an empty string inside the error template.
            String error="";
            if (getLastError() != null)
                error = getLastError();
            String errorTmpl = ctx.getString(R.string.download_manager_loading_error);
            resStr = String.format(errorTmpl, error);
        }
        else if (state == State.COMPLETE) {
            resStr = ctx.getString(R.string.download_manager_loading_completed);
        }
        else if (state == State.DOWNLOADING || state == State.PAUSE) {
            String speedBytesPerSecFormat = ctx.getString(R.string.download_manager_speed_bytes_per_sec_format);
            String speedKbPerSecFormat = ctx.getString(R.string.download_manager_speed_kb_per_sec_format);
            String speedMbPerSecFormat = ctx.getString(R.string.download_manager_speed_mb_per_sec_format);

            int size = getDownloadedSizeInBytes();
            int allSize = getAllSize();
            int speedNumber = 0;
            // A paused task shows a speed of 0 and leaves the sampler untouched.
            if (state == State.DOWNLOADING)
                speedNumber = getSpeed();

            float sizeMb = size / (1024*1024f);
            float allSizeMb = allSize / (1024*1024f);

            String speed;
            // Units switch at 1024: 200000 bytes per second goes to the KB format as 195.3125, and
            // 2097152 goes to the MB format as 2.0.
            if (speedNumber < 1024)
                speed = String.format(speedBytesPerSecFormat, speedNumber);
            else if (speedNumber < 1024*1024)
                speed = String.format(speedKbPerSecFormat, speedNumber/1024f);
            else
                speed = String.format(speedMbPerSecFormat, speedNumber/(1024*1024f));

            String sizeStr;
            // For stream types only the downloaded megabytes go into the text; other types show
            // both downloaded and total.
            if (type == Type.STREAM_LIVE || type == Type.STREAM_NOT_LIVE) {
                sizeStr = String.format(ctx.getString(R.string.download_manager_stream_size_format),
                        sizeMb);
            }
            else {
                sizeStr = String.format(ctx.getString(R.string.download_manager_size_format),
                        sizeMb, allSizeMb);
            }

            resStr = sizeStr + "  (" + speed + ")";
        }

        return resStr;
    }

    public abstract int getAllSize();

    public abstract int getDownloadedSize();

    public abstract int getDownloadedSizeInBytes();

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public HistoryItem getHistoryItem() {
        return historyItem;
    }

    public State getState() {
        return state;
    }

    public Type getType() {
        return type;
    }

    public void pause() {
        if (state == State.DOWNLOADING) {
            state = State.PAUSE;
            curTimeForSpeed = 0;
        }
    }

    public void cancel() {
        if (state == State.DOWNLOADING) {
            state = State.CANCEL;
            curTimeForSpeed = 0;
        }
    }

    /**
     * The delegate is called after the state and error are set, so a delegate that reads getState
     * or getLastError sees the new values.
     */
    protected void error(String error) {
        state = State.ERROR;
        lastError = error;
        curTimeForSpeed = 0;
        if (delegate != null)
            delegate.downloadTaskDidError(this);
    }

    protected void complete() {
        state = State.COMPLETE;
        if (delegate != null) {
            delegate.downloadTaskDidFinish(this);
        }
    }

}
