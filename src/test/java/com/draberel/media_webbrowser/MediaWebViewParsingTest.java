/*
 * Checks the static helpers of MediaWebViewParsing against hand-built inputs: naming of detected
 * items, frame and in-text URL extraction, and the full parse of a script's JSON report. Each test
 * builds MediaDetectorItem objects or wraps JSON in MediaWebViewJsInfo, runs one helper with the
 * fixed page URL and compares names, URLs and content types. The tests share only that constant,
 * so their order does not matter.
 */
package com.draberel.media_webbrowser;

import static org.junit.Assert.*;

import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem.ContentType;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** What the page script reports turned into media items, frames and URLs. */
public class MediaWebViewParsingTest {
    private static final String SITE = "http://s/a/page";

    // Names: one unnamed item gets the title, several are numbered; a missing restore URL gets the site.
    @Test
    public void fixNames() {
        MediaDetectorItem named = new MediaDetectorItem(ContentType.MEDIA, "u", "Named");
        MediaDetectorItem e1 = new MediaDetectorItem(ContentType.MEDIA, "u1");
        MediaDetectorItem e2 = new MediaDetectorItem(ContentType.MEDIA, "u2");
        e2.setRestoreURL("http://r");
        // The named item keeps its name and is not counted, so numbering starts at 1 with e1.
        MediaWebViewParsing.fixMediaItemsName(new ArrayList<>(List.of(named, e1, e2)), SITE, "T");
        assertEquals("Named|T (1)|T (2)", named.getName() + "|" + e1.getName() + "|" + e2.getName());
        assertEquals(SITE + "|http://r", named.getRestoreURL() + "|" + e2.getRestoreURL());
        // A second call with one unnamed item checks the unnumbered case; e1 is reassigned inline
        // so the assertion reads the new item.
        MediaWebViewParsing.fixMediaItemsName(new ArrayList<>(List.of(e1 = new MediaDetectorItem(ContentType.MEDIA, "u"))), SITE, "T");
        assertEquals("T", e1.getName());
    }

    // Frames and URLs in text: the page itself dropped, relative frames resolved; a media URL with query found.
    @Test
    public void framesAndUrlsInText() throws Exception {
        // Of four entries only two survive, so the literal 'null' is dropped as well, and
        // '//cdn/p' takes the page's http scheme.
        JSONArray frames = new JSONArray("['" + SITE + "', 'f.html', 'null', '//cdn/p']");
        assertEquals(List.of("http://s/a/f.html", "http://cdn/p"),
                MediaWebViewParsing.parseFrames(new MediaWebViewJsInfo(frames, false), SITE));
        // An object with no frame array gives null, not an empty list.
        assertNull(MediaWebViewParsing.parseFrames(new MediaWebViewJsInfo(new JSONObject(), false), SITE));
        assertEquals("http://cdn/v/clip.mp4?t=1&x=2",
                MediaWebViewParsing.parseMediaUrlInText("var a = {src: \"http://cdn/v/clip.mp4?t=1&x=2\"};"));
        // An .html URL does not count as media.
        assertNull(MediaWebViewParsing.parseMediaUrlInText("see http://cdn/v/page.html now"));
    }

    // parseMedia: media, playlist, link and image in that order; URLs resolved; a blank quality name gets the file name.
    @Test
    public void parseMedia() throws Exception {
        JSONObject info = new JSONObject("{media: [{name: 'Clip', quality: [{name: ' ', url: 'v/720.mp4'},"
                + " {name: 'HD', url: 'http://c/hd.mp4'}]}], playlist: [{name: 'P', quality: [{name: 'q', url: '/l.m3u8'}]}],"
                + " link: 'next.html', image: '/i.jpg'}");
        List<MediaDetectorItem> items = MediaWebViewParsing.parseMedia(new MediaWebViewJsInfo(info, false), SITE);
        // The two qualities stay inside the first item, so one media, playlist, link and image
        // give four items.
        assertEquals(4, items.size());
        MediaDetectorItem m = items.get(0);
        assertEquals(ContentType.MEDIA, m.getContentType());
        assertEquals("Clip", m.getName());
        assertEquals(SITE, m.getRestoreURL());
        assertEquals("http://s/a/v/720.mp4", m.getQualityItems().get(0).getUrl());
        assertEquals("720.mp4", m.getQualityItems().get(0).getName());
        assertEquals("HD", m.getQualityItems().get(1).getName());
        assertEquals(ContentType.PLAYLIST, items.get(1).getContentType());
        assertEquals("http://s/l.m3u8", items.get(1).getMediaUrl());
        assertEquals(ContentType.LINK, items.get(2).getContentType());
        assertEquals("http://s/a/next.html", items.get(2).getMediaUrl());
        assertEquals(ContentType.IMAGE, items.get(3).getContentType());
        assertEquals("http://s/i.jpg", items.get(3).getMediaUrl());
    }
}
