package com.draberel.download_manager;

import static org.junit.Assert.*;

import com.brinerix.avdownloader.TestServer;
import com.draberel.download_manager.history.HistoryItem;
import com.draberel.download_manager.tasks.DownloadTask;
import com.draberel.download_manager.tasks.HttpFileDownloadTask;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manager's task lists and delegate calls through finish, error, pause, resume and delete. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private final List<String> calls = new CopyOnWriteArrayList<>();

    private static void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(c.getAsBoolean());
    }

    private String counts(DownloadManager m) {
        return m.getTaskCount() + "/" + m.getDownloadingTaskCount();
    }

    // Job: downloads listed, finished into history, failed, paused, resumed and deleted.
    @Test
    public void taskLists() throws Exception {
        TestServer s = new TestServer().put("/ok", "data").put("/slow", new byte[400_000]);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        DownloadManager m = new DownloadManager(new DownloadManager.Delegate() {
            public void downloadManagerHistoryDidUpdate() { calls.add("history"); }
            public void downloadManagerTaskDidStart(DownloadTask t) { calls.add("start"); }
            public void downloadManagerTaskDidFinish(DownloadTask t) { calls.add("finish"); }
            public void downloadManagerTaskDidDelete(DownloadTask t) { calls.add("delete"); }
            public void downloadManagerTaskDidError(DownloadTask t) { calls.add("error"); }
        }, RuntimeEnvironment.getApplication());
        m.clearHistory();
        HttpFileDownloadTask ok = new HttpFileDownloadTask(s.url("/ok"), dir + "/ok");
        ok.setHistoryItem(new HistoryItem(dir + "/ok", "Ok", "http://page", s.url("/ok"), HistoryItem.ContentType.MEDIA));
        m.addTask(ok);
        await(() -> calls.contains("finish"));
        assertEquals(List.of("history", "start", "history", "finish"), calls);
        assertEquals("1/0", counts(m));
        assertEquals("http://page", m.getHistoryItemList().get(0).getRestoreUrl());

        m.addTask(new HttpFileDownloadTask(s.url("/missing"), dir + "/missing"));
        await(() -> calls.contains("error"));
        assertEquals("2/0", counts(m));
        assertTrue(m.getTaskAtIndex(1).getLastError().startsWith("HTTP 404"));

        s.delayPerChunkMs = 100;
        DownloadTask slow = new HttpFileDownloadTask(s.url("/slow"), dir + "/slow");
        m.addTask(slow);
        assertEquals("3/1", counts(m));
        await(() -> slow.getDownloadedSize() > 0);
        m.pauseTask(2);
        Thread.sleep(300);
        assertEquals(DownloadTask.State.PAUSE, slow.getState());
        assertEquals("3/1", counts(m));
        m.resumeTask(2);
        assertEquals("3/1", counts(m));
        await(() -> s.requests.stream().anyMatch(r -> r.startsWith("/slow bytes=")));
        m.deleteTask(2);
        assertEquals(DownloadTask.State.CANCEL, slow.getState());
        assertFalse(new File(dir + "/slow").exists());
        m.deleteTask(0);
        assertEquals("1/0", counts(m));
        assertSame(DownloadTask.State.ERROR, m.getTaskAtIndex(0).getState());
        assertEquals(2, calls.stream().filter("delete"::equals).count());
        assertEquals(1, m.getHistoryItemList().size());
        s.stop();
    }
}
