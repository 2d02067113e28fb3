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
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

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
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    if (!cancelled && connection.getResponseCode() / 100 == 2) {
                        try (InputStream in = connection.getInputStream()) {
                            response = new HttpResponse(FileTools.readText(in));
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    response = null;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final HttpResponse answer = response;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (event != null && !cancelled) {
                            event.responseDidReceive(answer);
                        }
                    }
                });
            }
        }).start();
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }
}
