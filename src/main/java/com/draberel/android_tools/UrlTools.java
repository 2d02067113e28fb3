package com.draberel.android_tools;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public class UrlTools {

    public interface ValidHostResultEvent {
        void validHostResult(boolean validHost);
    }

    /**
     * Last path segment without query and fragment, percent-decoded; "" when the URL has no path,
     * null for a null URL. Relative URLs work too.
     */
    public static String getFileNameFromUrl(String url) {
        if (url == null) {
            return null;
        }
        // The limit of 2 cuts at the first '?' or '#' only.
        String path = url.split("[?#]", 2)[0];
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash >= 0 ? path.substring(slash) : "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            // The plus is escaped so that it stays '+' instead of being decoded as a space:
            // "a+b%20c" gives "a+b c".
            return URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return name;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return name;
        }
    }

    /**
     * Never null: "" when the URL's file name has no extension.
     */
    public static String getFileNameExtensionFromUrl(String url) {
        String name = getFileNameFromUrl(url);
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // The text after the last dot: "a.b.mp4" gives "mp4", and "name." gives "".
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    public static String getGoogleSearchUrl(String text) {
        String query = text;
        try {
            // URLEncoder turns spaces into '+', so "cute cats" becomes "cute+cats".
            query = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "https://www.google.com/search?q=" + query;
    }

    /**
     * Resolves the host on a new thread; the result arrives on that thread.
     */
    public static void isValidHost(final String host, final ValidHostResultEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean valid;
                try {
                    InetAddress.getByName(host);
                    valid = true;
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    valid = false;
                } catch (SecurityException e) {
                    e.printStackTrace();
                    valid = false;
                }
                // Called exactly once; only unknown hosts and denied lookups report false.
                event.validHostResult(valid);
            }
        }).start();
    }

    /**
     * The host lowercased without a leading "www." or "m."; null when the URL has no host.
     */
    public static String getShortHostName(String url) {
        String host = url != null ? Uri.parse(url).getHost() : null;
        if (host == null) {
            return null;
        }
        host = host.toLowerCase();
        if (host.startsWith("www.")) {
            return host.substring(4);
        }
        return host.startsWith("m.") ? host.substring(2) : host;
    }

    /**
     * Resolves url against base as a browser would; a malformed input gives url unchanged.
     */
    public static String getUrlWithRelativeUrl(String base, String url) {
        try {
            return new URL(new URL(base), url).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }
}
