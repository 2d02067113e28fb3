/*
 * Holds one message from the detection script: the "info" value, kept as whatever JSON type it
 * has, and the "longTouch" flag that decides whether the result bypasses the once-per-page gate.
 */
package com.draberel.media_webbrowser;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaWebViewJsInfo {

    private Object info;
    private boolean longTouch;

    /**
     * Returns null when the text is not a JSON object, lacks either key or has a non-boolean
     * longTouch. The JSONException is printed, not thrown.
     */
    static public MediaWebViewJsInfo parse(String jsonInfo) {
        MediaWebViewJsInfo mediaWebViewJsInfo = null;

        try {
            JSONObject jsonObject = new JSONObject(jsonInfo);
            boolean isLongTouch = jsonObject.getBoolean("longTouch");
            Object info = jsonObject.get("info");
            mediaWebViewJsInfo = new MediaWebViewJsInfo(info, isLongTouch);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mediaWebViewJsInfo;
    }

    public MediaWebViewJsInfo(Object info, boolean longTouch) {
        this.info = info;
        this.longTouch = longTouch;
    }

    public Object getInfo() {
        return info;
    }

    public boolean isLongTouch() {
        return longTouch;
    }
}
