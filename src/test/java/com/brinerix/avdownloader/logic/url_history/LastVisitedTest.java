/*
 * Exercises Item's matching and equality rules and the LastVisited singleton's filtered suggestion
 * list, including what it returns for an empty or null filter under two default locales.
 */
package com.brinerix.avdownloader.logic.url_history;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The address bar's suggestions: visited pages newest first, filtered, or recommended sites. */
@RunWith(RobolectricTestRunner.class)
public class LastVisitedTest {

    // Matching: title case-insensitive, equal by URL; a revisit moves to the front; maxCount; empty filter.
    @Test
    public void suggestions() {
        assertTrue(new Item("http://a/", "My Zoo").contains("ZOO"));
        assertFalse(new Item("http://a/", "My Zoo").contains("bar"));
        assertEquals(new Item("http://a/", "x"), new Item("http://a/", "y"));
        assertNotEquals(new Item("http://a/", "x"), new Item("http://b/", "x"));

        // The nanoTime suffix makes these URLs unique to this run, so filtering on the key selects
        // only the two entries added here, whatever else the singleton holds.
        String key = "lvt" + System.nanoTime();
        LastVisited lv = LastVisited.getInstance();
        lv.init(RuntimeEnvironment.getApplication());
        lv.addItem("http://1/" + key, "one");
        lv.addItem("http://2/" + key, "two");
        // Re-adding the first URL with a new title leaves two entries, not three, and puts it
        // first with the new title.
        lv.addItem("http://1/" + key, "one again");
        List<Item> l = lv.getFilteredList(key, 10);
        assertEquals(2, l.size());
        assertEquals("one again", l.get(0).getTitle());
        assertEquals("two", l.get(1).getTitle());
        assertEquals(1, lv.getFilteredList(key, 1).size());

        // The default locale is process-wide, so it is restored in finally even when an assertion
        // fails.
        Locale old = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ENGLISH);
            assertEquals(0, lv.getFilteredList("", 10).size());
            // Under ru-RU a null filter is expected to give a recommended site first, and an empty
            // filter seven entries for a count of 1.
            Locale.setDefault(new Locale("ru", "RU"));
            assertEquals("http://baskino.com/", lv.getFilteredList(null, 1).get(0).getUrl());
            assertEquals(7, lv.getFilteredList("", 1).size());
        } finally {
            Locale.setDefault(old);
        }
    }
}
