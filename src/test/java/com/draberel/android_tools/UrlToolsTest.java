package com.draberel.android_tools;

import static com.draberel.android_tools.UrlTools.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The URL rules file names, playlists and host checks rely on. */
@RunWith(RobolectricTestRunner.class)
public class UrlToolsTest {

    // Extension without query, relative URLs resolved, short host names.
    @Test
    public void urlRules() {
        assertEquals("mp4", getFileNameExtensionFromUrl("http://h/a.b/v.mp4?x=1.avi#t"));
        assertEquals("", getFileNameExtensionFromUrl("http://h.com/dir.d/video?f=a.mp4"));
        String base = "https://h.com/a/list.m3u8?k=1";
        assertEquals("https://h.com/a/seg.ts", getUrlWithRelativeUrl(base, "seg.ts"));
        assertEquals("https://h.com/x.mp4", getUrlWithRelativeUrl(base, "/x.mp4"));
        assertEquals("https://cdn/x.mp4", getUrlWithRelativeUrl(base, "//cdn/x.mp4"));
        assertEquals("youtube.com", getShortHostName("https://WWW.YouTube.com/watch"));
        assertEquals("vk.com", getShortHostName("http://m.vk.com/"));
        assertEquals("ok.ru", getShortHostName("http://ok.ru/video/1"));
    }
}
