package com.draberel.media_webbrowser.modules;

import static org.junit.Assert.*;

import org.junit.Test;

/** Which site module a page URL or a script's module name selects. */
public class MediaWebViewModuleFactoryTest {

    // URL matching: Vimeo and ok.ru pages (with their ids), anything else none; only "mediaJSON" by name.
    @Test
    public void moduleSelection() {
        // Both host forms, with or without a query after the id, give the id "123".
        for (String u : new String[] {"https://vimeo.com/123", "http://player.vimeo.com/video/123?autoplay=1"}) {
            MediaWebViewModule m = MediaWebViewModuleFactory.moduleWithURL(u);
            assertTrue(u, m instanceof MediaWebViewModuleVimeo);
            assertEquals("123", m.getMediaInfo());
        }
        for (String u : new String[] {"https://ok.ru/video/456", "https://m.ok.ru/video/456"}) {
            MediaWebViewModule m = MediaWebViewModuleFactory.moduleWithURL(u);
            assertTrue(u, m instanceof MediaWebViewModuleOK_RU);
            assertEquals("456", m.getMediaInfo());
        }
        assertNull(MediaWebViewModuleFactory.moduleWithURL("https://example.com/video/789"));
        // A Vimeo path with no numeric id selects no module.
        assertNull(MediaWebViewModuleFactory.moduleWithURL("https://vimeo.com/channels"));
        Object info = new Object();
        MediaWebViewModule m = MediaWebViewModuleFactory.moduleWithName("mediaJSON", info);
        assertTrue(m instanceof MediaWebViewModuleMediaJSON);
        // The info given by name is handed through as the same object.
        assertSame(info, m.getMediaInfo());
        // Only the exact name "mediaJSON" selects a module; site names do not.
        assertNull(MediaWebViewModuleFactory.moduleWithName("vimeo", info));
    }
}
