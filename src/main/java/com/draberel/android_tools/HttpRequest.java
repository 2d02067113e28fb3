/*
 * Performs one GET and delivers the body as text. sendAsynchronously opens the connection on a
 * fresh thread, reads a 2xx body through FileTools.readText, and posts the result to the main
 * looper. The worker thread and callers of cancel share the cancelled flag and the live
 * connection, and the instance lock guards both.
 */
package com.draberel.android_tools;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One GET request, sent on its own thread and answered on the main thread.
 */
public class HttpRequest {

    public interface HttpResponseEvent {
        void responseDidReceive(HttpResponse response);
    }

    public static class HttpResponse {
        private final String text;

        private HttpResponse(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private final String url;
    private boolean cancelled;
    /**
     * The worker sets this once the connection exists, so cancel can disconnect a request in
     * flight; it stays null until then.
     */
    private HttpURLConnection connection;

    public HttpRequest(String url) {
        this.url = url;
    }

    /**
     * The event, if any, gets the response or null when the request failed (connection error or
     * a non-2xx status), on the main thread, unless cancel() was called.
     */
    public void sendAsynchronously(final HttpResponseEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = null;
                HttpURLConnection c = null;
                InputStream in = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    // Published under the lock so that a concurrent cancel sees it.
                    synchronized (HttpRequest.this) {
                        connection = c;
                    }
                    // Integer division maps 200 to 299 onto 2: for example, 204/100 = 2 but
                    // 304/100 = 3. Any other status, or a cancel before this point, leaves
                    // response null without reading.
                    if (!isCancelled() && c.getResponseCode() / 100 == 2) {
                        in = c.getInputStream();
                        response = new HttpResponse(FileTools.readText(in));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    response = null;
                } finally {
                    FileTools.close(in);
                    if (c != null) {
                        c.disconnect();
                    }
                }
                // Copied into a final local so the anonymous Runnable can capture it.
                final HttpResponse answer = response;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancellation is checked again on the main thread, so a cancel made
                        // before the posted task runs suppresses the callback.
                        if (event != null && !isCancelled()) {
                            event.responseDidReceive(answer);
                        }
                    }
                });
            }
        }).start();
    }

    public synchronized void cancel() {
        cancelled = true;
        if (connection != null) {
            // A request that has not connected yet still opens its connection, but the worker then
            // skips reading because of the flag.
            connection.disconnect();
        }
    }

    private synchronized boolean isCancelled() {
        return cancelled;
    }
}
