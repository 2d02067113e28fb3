/*
 * Single-file task that drives one HTTP downloader from run(), on the thread that calls it. run()
 * picks a start mode from the current state and does nothing in COMPLETE or CANCEL. It maps the
 * downloader's result to complete() or error(), while pause and cancel stop the downloader from
 * another thread.
 */
package com.draberel.download_manager.tasks;

import com.draberel.download_manager.downloaders.HttpDownloader;

import java.io.File;

public class HttpFileDownloadTask extends DownloadTask {
    private HttpDownloader httpDownloader;

    public HttpFileDownloadTask(String url, String filePath) {
        super(url, filePath);
        type = Type.SINGLE_FILE;
        httpDownloader = new HttpDownloader(url, filePath);
    }

    @Override
    public void run() {
        // Resuming from a pause reuses the same downloader. The error path instead deletes the
        // partial file and builds a new downloader, so its counters restart.
        if (state == State.PAUSE) {
            state = State.DOWNLOADING;
        }
        else if (state == State.ERROR) {
            // Если файл был закачен хоть частично, удаляем его
            new File(getFilePath()).delete();
            // И запускаем загрузку заново
            state = State.DOWNLOADING;
            httpDownloader = new HttpDownloader(getUrl(), getFilePath());
        }
        else if (state == State.DOWNLOADING) {
            // Fresh start: remove any leftover file
            new File(getFilePath()).delete();
        }

        if (state == State.DOWNLOADING) {
            boolean res = httpDownloader.start();
            if (res) {
                // Checked again because a pause or cancel during the transfer changes the state,
                // and that change must not be overwritten by COMPLETE.
                if (state == State.DOWNLOADING)
                    complete();
            }
            else {
                error(httpDownloader.getLastError());
            }
        }
    }

    @Override
    public void pause() {
        super.pause();
        httpDownloader.stop();
    }

    @Override
    public void cancel() {
        // The stop and the file deletion run even when super.cancel left the state unchanged.
        super.cancel();
        httpDownloader.stop();
        new File(getFilePath()).delete();
    }

    @Override
    public int getDownloadedSizeInBytes() {
        return getDownloadedSize();
    }

    @Override
    public int getDownloadedSize() {
        return httpDownloader.getDownloadedSize();
    }

    @Override
    public int getAllSize() {
        return httpDownloader.getAllSize();
    }
}
