/*
 * Records a live HLS stream served by TestServer, running M3u8DownloadTask on its own thread and
 * watching the server's request log and the delegate's events. The first run reloads a list that
 * grows and is then paused. The second run loses its server while recording. Both are expected to
 * end with one finish event and a local video.m3u8 that lists the fragments under indexed names
 * with an end mark.
 */
package com.draberel.download_manager.tasks.m3u8;

import static org.junit.Assert.*;

import com.brinerix.avdownloader.TestServer;
import com.draberel.download_manager.tasks.DownloadTask;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Test;

/** Stream downloads against a loopback server: a live list. */
public class M3u8DownloadTaskTest {
    /**
     * Filled on the task's thread and read on the test's thread, hence the thread-safe list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private M3u8DownloadTask task(String url, File dir) {
        M3u8DownloadTask t = new M3u8DownloadTask(url, dir.getPath());
        t.setDelegate(new DownloadTask.DownloadTaskDelegate() {
            public void downloadTaskDidFinish(DownloadTask task) { events.add("finish"); }
            public void downloadTaskDidError(DownloadTask task) { events.add("error " + task.getLastError()); }
        });
        return t;
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    private static void await(BooleanSupplier c) throws InterruptedException {
        // Polls for up to 5 s (100 × 50 ms), then asserts the condition so that a timeout fails
        // the test.
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(c.getAsBoolean());
    }

    // Job: record a live stream: new fragments on reload, saved on pause, and on a load error.
    @Test
    public void liveStream() throws Exception {
        // This list has no #EXT-X-ENDLIST, and the test expects the task to class it as
        // STREAM_LIVE.
        TestServer s = new TestServer().put("/l.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1,\nf0.ts\n")
                .put("/f0.ts", "0").put("/f1.ts", "1");
        File dir = Files.createTempDirectory("live").toFile();
        M3u8DownloadTask t = task(s.url("/l.m3u8"), dir);
        new Thread(t).start();
        await(() -> s.requests.contains("/f0.ts"));
        assertEquals(DownloadTask.Type.STREAM_LIVE, t.getType());
        // The new list repeats f0.ts and adds f1.ts, so a reload should fetch only f1.ts.
        s.put("/l.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:1,\nf0.ts\n#EXTINF:1,\nf1.ts\n");
        // Waits until f1.ts has been fetched and the list reloaded after it, so the task has
        // completed a cycle past the new fragment.
        await(() -> s.requests.lastIndexOf("/l.m3u8") > s.requests.indexOf("/f1.ts") && s.requests.contains("/f1.ts"));
        Thread.sleep(200);
        // Pausing a live recording is expected to finish it: one finish event, state COMPLETE, and
        // f0.ts fetched only once.
        t.pause();
        assertEquals(List.of("finish"), events);
        assertEquals(DownloadTask.State.COMPLETE, t.getState());
        assertEquals(1, s.requests.stream().filter("/f0.ts"::equals).count());
        // The local list keeps the first load's header (sequence 0), names the fragments 0_ and
        // 1_, and ends with the end mark.
        assertEquals("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1,\n0_f0.ts\n#EXTINF:1,\n1_f1.ts\n#EXT-X-ENDLIST",
                read(dir, "video.m3u8"));

        events.clear();
        File dir2 = Files.createTempDirectory("live").toFile();
        new Thread(task(s.url("/l.m3u8"), dir2)).start();
        await(() -> new File(dir2, "1_f1.ts").exists());
        // Stopping the server makes the next list load fail, and the task is expected to finish
        // with what it has rather than report an error.
        s.stop();
        await(() -> events.size() > 0);
        assertEquals(List.of("finish"), events);
        // This task's first load already got the two-fragment list, so its header carries sequence
        // 1.
        assertEquals("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:1,\n0_f0.ts\n#EXTINF:1,\n1_f1.ts\n#EXT-X-ENDLIST",
                read(dir2, "video.m3u8"));
    }
}
