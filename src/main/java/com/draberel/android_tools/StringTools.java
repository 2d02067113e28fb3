package com.draberel.android_tools;

public class StringTools {

    public static String ellipsize(String text, int maxLength) {
        return ellipsize(text, maxLength, "...");
    }

    /**
     * Cuts text so that, with the ending, it is at most maxLength long; text that fits is returned
     * as is.
     */
    public static String ellipsize(String text, int maxLength, String ending) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        int cut = Math.max(0, maxLength - ending.length());
        // "abcdefgh", 5 gives "ab...". When the ending is longer than maxLength, only part of it
        // is kept: maxLength 2 gives "..".
        return (text.substring(0, cut) + ending).substring(0, maxLength);
    }
}
