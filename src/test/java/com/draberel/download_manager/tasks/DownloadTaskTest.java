/*
 * Checks DownloadTask.getProgressString for each state and type, using a subclass with fixed sizes
 * and no transfer.
 */
package com.draberel.download_manager.tasks;

import static org.junit.Assert.*;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The progress line a download shows in each state. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    /** 1.5 MB of 3 MB, no transfer. */
    private static class Fixed extends DownloadTask {
        /**
         * Sets the inherited type field directly, because the progress line depends on it.
         */
        Fixed(Type t) { super("http://h/f", "/f"); type = t; }
        public void run() { }
        /**
         * 3 << 20 is 3145728 bytes, shown as 3.0 MB; 3 << 19 is 1572864 bytes, shown as 1.5 MB.
         */
        public int getAllSize() { return 3 << 20; }
        public int getDownloadedSize() { return 3 << 19; }
        public int getDownloadedSizeInBytes() { return 3 << 19; }
        void fail(String e) { error(e); }
        void done() { complete(); }
    }

    // Progress text: error with its message, completed, paused sizes at 0 B/s, stream size only.
    @Test
    public void progressString() {
        Context c = RuntimeEnvironment.getApplication();
        Fixed t = new Fixed(DownloadTask.Type.SINGLE_FILE);
        // When paused, the line shows both sizes and a speed of 0 B/s.
        t.pause();
        assertEquals("1.5 MB of 3.0 MB  (0 B/s)", t.getProgressString(c));
        t = new Fixed(DownloadTask.Type.STREAM_NOT_LIVE);
        t.pause();
        // A stream that is not live shows only the downloaded size, with no total.
        assertEquals("1.5 MB  (0 B/s)", t.getProgressString(c));
        t.fail("HTTP 404");
        // After error(), the message replaces the sizes.
        assertEquals("Error: HTTP 404", t.getProgressString(c));
        t = new Fixed(DownloadTask.Type.STREAM_LIVE);
        t.done();
        assertEquals("Completed", t.getProgressString(c));
    }
}
