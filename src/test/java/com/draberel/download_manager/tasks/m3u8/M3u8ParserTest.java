/*
 * Checks the static M3u8Parser helpers. These classify a playlist text, read the variants of a
 * main list, pick the best variant, read a sub list's header, fragments and end mark, and write a
 * local sub list from fragments. Relative URIs are resolved against the playlist's own URL.
 */
package com.draberel.download_manager.tasks.m3u8;

import static com.draberel.download_manager.tasks.m3u8.M3u8Parser.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

/** The playlist rules the stream download rests on. */
public class M3u8ParserTest {
    /**
     * Holds two variants, the first with higher bandwidth but lower resolution, plus a stray
     * #EXTINF entry that must not make the text a sub list.
     */
    private static final String MAIN = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=900,RESOLUTION=640x360\nlow/i.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=100,RESOLUTION=1280x720\n/hi.m3u8\n#EXTINF:1,\nx.ts\n";

    // List types and variants: a main list wins over #EXTINF; params and URLs resolved against the list.
    @Test
    public void mainListAndVariants() {
        assertEquals(M3u8Type.MAIN_LIST, getListType(MAIN));
        assertEquals(M3u8Type.SUB_LIST, getListType("#EXTM3U\n#EXTINF:1,\na.ts\n"));
        // A list with neither stream tags nor #EXTINF is UNKNOWN, and so is null.
        assertEquals(M3u8Type.UNKNOWN, getListType("#EXTM3U\n#EXT-X-VERSION:3\n"));
        assertEquals(M3u8Type.UNKNOWN, getListType(null));
        ArrayList<MainListInfoItem> list = getMainListInfo(MAIN, "http://h/v/m.m3u8");
        assertEquals(2, list.size());
        // A relative path resolves against the list's directory, and a path with a leading slash
        // against the host root.
        assertEquals("http://h/v/low/i.m3u8", list.get(0).getUrl());
        assertEquals("http://h/hi.m3u8", list.get(1).getUrl());
        assertEquals(900, list.get(0).getBandwidth());
        assertEquals(720, list.get(1).getResolutionHeight());
    }

    // The best variant: resolution area first, else bandwidth; the first one wins a tie.
    @Test
    public void bestVariant() {
        ArrayList<MainListInfoItem> list = getMainListInfo(MAIN, "http://h/m.m3u8");
        // The second variant wins on area, 1280×720 = 921600 against 640×360 = 230400, despite its
        // bandwidth of 100 against 900.
        assertSame(list.get(1), getTheBestMainListInfoItem(list));
        list = new ArrayList<>(Arrays.asList(new MainListInfoItem("BANDWIDTH=100", "a"),
                new MainListInfoItem("BANDWIDTH=300", "b"), new MainListInfoItem("BANDWIDTH=300", "c")));
        // Without resolutions, bandwidth decides; b and c tie at 300, and the earlier one, b, is
        // returned.
        assertEquals("b", getTheBestMainListInfoItem(list).getUrl());
    }

    // A sub list: header, fragments with indexed local names, sequence, end mark; the local list written back.
    @Test
    public void subListAndLocalList() {
        String text = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\na/seg.ts\n"
                + "#EXTINF:3.5,\nhttp://cdn/b/seg.ts?k=1\n#EXT-X-ENDLIST\n";
        SubListInfo info = getSubListInfo(text, "http://h/v/s.m3u8");
        // The header is the lines before the first #EXTINF, joined without a trailing newline.
        assertEquals("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-TARGETDURATION:4", info.getHeader());
        assertEquals(7, info.getSequence());
        assertTrue(info.getListEndExists());
        SubListInfoItem f = info.getFragments().get(1);
        assertEquals("http://h/v/a/seg.ts", info.getFragments().get(0).getUrl());
        // Local names prefix the fragment's position to its last path segment, so the two seg.ts
        // files become 0_seg.ts and 1_seg.ts. The query string is dropped from the name but kept
        // in the URL.
        assertEquals("0_seg.ts", info.getFragments().get(0).getFileName());
        assertEquals("http://cdn/b/seg.ts?k=1", f.getUrl());
        assertEquals("1_seg.ts", f.getFileName());
        assertEquals("#EXTINF:3.5,", f.getDescription());
        // createSubList writes the given header, then each description and local name, then
        // #EXT-X-ENDLIST, leaving out the source's sequence and target-duration lines.
        assertEquals("#EXTM3U\n#EXTINF:4.0,\n0_seg.ts\n#EXTINF:3.5,\n1_seg.ts\n#EXT-X-ENDLIST",
                createSubList("#EXTM3U", info.getFragments()));
        info = getSubListInfo("#EXTM3U\n#EXTINF:2,\nz.ts\n", "http://h/s.m3u8");
        // A list without #EXT-X-MEDIA-SEQUENCE gets sequence 0.
        assertEquals(0, info.getSequence());
        assertFalse(info.getListEndExists());
        // A sub list without fragments gives null.
        assertNull(getSubListInfo("#EXTM3U\n#EXT-X-ENDLIST\n", "http://h/s.m3u8"));
        // a title after the duration, and CRLF line ends
        info = getSubListInfo("#EXTM3U\r\n#EXTINF:5.0, Part One\r\nhttp://cdn/p1.ts\r\n#EXTINF:5,\r\np2.ts\r\n", "http://h/s.m3u8");
        // The CR characters are removed, so the URL and description come back without \r, and the
        // title after the comma stays in the description.
        assertEquals(2, info.getFragments().size());
        assertEquals("http://cdn/p1.ts", info.getFragments().get(0).getUrl());
        assertEquals("#EXTINF:5.0, Part One", info.getFragments().get(0).getDescription());
        assertEquals("http://h/p2.ts", info.getFragments().get(1).getUrl());
    }
}
