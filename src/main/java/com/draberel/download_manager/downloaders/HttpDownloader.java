package com.draberel.download_manager.downloaders;

import com.draberel.android_tools.FileTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL to a file with an HTTP GET. A non-empty file is continued with a Range
 * request; a server that answers 200 instead gets the file written anew.
 */
public class HttpDownloader extends Downloader {

    public HttpDownloader(String url, String filePath) {
        super(url, filePath);
    }

    @Override
    public synchronized int getDownloadedSize() {
        // The getters share the lock with the download thread, which updates downloaded and size.
        return downloaded;
    }

    @Override
    public synchronized int getAllSize() {
        return size;
    }

    @Override
    public synchronized void stop() {
        super.stop();
    }

    /**
     * Returns true when the file was fetched or the transfer was stopped, false with the last
     * error set on a failure.
     */
    @Override
    protected boolean downloadFileFromUrl(String url, String filePath) {
        File file = new File(filePath);
        // A missing file has length 0, so the request asks for the whole file.
        long existing = file.length();
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (existing > 0) {
                // An open-ended range: 1000 bytes on disk asks for "bytes=1000-".
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }

            int code = connection.getResponseCode();
            // Only 200 and 206 go on; any other status fails with text such as "HTTP 416 ...".
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                String message = connection.getResponseMessage();
                setLastError("HTTP " + code + (message != null ? " " + message : ""));
                return false;
            }

            // 206 appends to the file. 200 sends the whole body, so the file is rewritten from the
            // start.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            int length = connection.getContentLength();
            synchronized (this) {
                downloaded = append ? (int) existing : 0;
                // Size 0 means the length is unknown. With 1000 bytes on disk and a 206 of 500
                // bytes, downloaded is 1000 and size is 1500.
                size = length < 0 ? 0 : downloaded + length;
            }

            in = connection.getInputStream();
            out = new FileOutputStream(file, append);
            byte[] buffer = new byte[64 * 1024];
            int received = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                received += n;
                synchronized (this) {
                    downloaded += n;
                    // Checked after each chunk. A stop returns true and keeps the partial file, so
                    // the next run resumes it with a Range request.
                    if (!downloading) {
                        return true;
                    }
                }
            }

            // A body that ends before its announced length is a failed transfer.
            if (length >= 0 && received < length) {
                setLastError("Connection closed after " + received + " of " + length + " bytes");
                return false;
            }
            // With no Content-Length the whole size is known only now.
            synchronized (this) {
                size = downloaded;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Some IOExceptions carry no message, so the class name stands in for it.
            setLastError(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
            return false;
        } finally {
            FileTools.close(in);
            FileTools.close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
