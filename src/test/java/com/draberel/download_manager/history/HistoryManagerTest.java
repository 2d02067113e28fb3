/*
 * Writes rows through one HistoryManager and reads them back through a second instance on the same
 * application context, so the read-back comes from storage rather than the first instance's list.
 * Rows are keyed on restore URL plus file path. A repeated key replaces the row's other columns, a
 * different path adds a row, and deletion removes rows by the same key.
 */
package com.draberel.download_manager.history;

import static org.junit.Assert.*;

import com.draberel.download_manager.history.HistoryItem.ContentType;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download history table: upsert and delete keyed on restore URL + path, clear, columns read back. */
@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {

    // Upsert: same key updates, another path inserts, a null path matches only the null-path row.
    @Test
    public void upsertDeleteAndClear() {
        HistoryManager h = new HistoryManager(RuntimeEnvironment.getApplication());
        // Starts from an empty table so that the exact row counts below hold.
        h.clearHistory();
        h.addHistoryItem(new HistoryItem("/d/a.mp4", "A", "http://r", "http://m/a", ContentType.MEDIA));
        h.addHistoryItem(new HistoryItem("/d/a.mp4", "A2", "http://r", "http://m/a2", ContentType.MEDIA));
        h.addHistoryItem(new HistoryItem("/d/b", "B", "http://r", "http://m/b", ContentType.PLAYLIST));
        h.addHistoryItem(new HistoryItem(null, "C", "http://r", "http://m/c", ContentType.LINK));
        // Two null paths under the same restore URL form one key, so C2 replaces C; D has a null
        // path under another URL and gets its own row.
        h.addHistoryItem(new HistoryItem(null, "C2", "http://r", "http://m/c2", ContentType.LINK));
        h.addHistoryItem(new HistoryItem(null, "D", "http://other", "http://m/d", ContentType.IMAGE));
        HistoryManager fresh = new HistoryManager(RuntimeEnvironment.getApplication());
        fresh.updateItemList();
        List<HistoryItem> l = fresh.getHistoryItemList();
        // Six adds give four rows, A2, B, C2 and D, and the replaced row A2 stays in A's first
        // place.
        assertEquals(4, l.size());
        HistoryItem a = l.get(0);
        assertEquals("/d/a.mp4|A2|http://r|http://m/a2|MEDIA", a.getFilePath() + "|" + a.getMediaName() + "|"
                + a.getRestoreUrl() + "|" + a.getMediaUrl() + "|" + a.getContentType());
        assertEquals(ContentType.PLAYLIST, l.get(1).getContentType());
        assertEquals("C2", l.get(2).getMediaName());
        assertNull(l.get(2).getFilePath());
        assertEquals(ContentType.LINK, l.get(2).getContentType());
        assertEquals(ContentType.IMAGE, l.get(3).getContentType());

        // Deletion matches only on restore URL and path, so the other fields are left blank.
        h.deleteHistoryItem(new HistoryItem(null, "", "http://r", "", 0));
        h.deleteHistoryItem(new HistoryItem("/d/a.mp4", "", "http://r", "", 0));
        // Removing the null-path key and the a.mp4 key leaves B and D, in that order.
        assertEquals(2, h.getHistoryItemList().size());
        assertEquals("B", h.getHistoryItemList().get(0).getMediaName());
        assertEquals("D", h.getHistoryItemList().get(1).getMediaName());
        h.clearHistory();
        fresh.updateItemList();
        // Both instances must read empty; fresh does so only because updateItemList re-reads the
        // table.
        assertEquals(0, h.getHistoryItemList().size() + fresh.getHistoryItemList().size());
    }
}
