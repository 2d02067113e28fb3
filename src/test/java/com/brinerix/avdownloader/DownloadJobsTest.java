/*
 * Robolectric tests for the download side of the app. Each test starts MainActivity through
 * page(), which also picks a drawer page, and fetches files from a local TestServer. The tests
 * change the server's content, per-chunk delay and send limit mid-run to steer a transfer's
 * timing. download() builds an HttpFileDownloadTask with a history item pointing back to PAGE and
 * hands it to the shared DownloadManagerInstance, so the downloads page, the service notification
 * and the history page all observe the same tasks. Transfers run beside the test thread, so checks
 * wait through AppHost.until and settled(); the server is stopped after each test.
 */
package com.brinerix.avdownloader;

import static com.draberel.download_manager.tasks.DownloadTask.State.COMPLETE;
import static com.draberel.download_manager.tasks.DownloadTask.State.DOWNLOADING;
import static com.draberel.download_manager.tasks.DownloadTask.State.PAUSE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinerix.avdownloader.common.Settings;
import com.brinerix.avdownloader.dialogs.MediaDetectorDialog;
import com.draberel.download_manager.DownloadManager;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.history.HistoryItem;
import com.draberel.download_manager.tasks.DownloadTask;
import com.draberel.download_manager.tasks.HttpFileDownloadTask;
import com.draberel.media_webbrowser.MediaWebView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** The download jobs: the downloads page, the download service and the history page. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * Restore URL that download() gives every history item; the history, review and error report
     * checks expect it back.
     */
    private static final String PAGE = "http://site.example/watch";
    /**
     * One server per test instance, stopped in stop(); tests change its delayPerChunkMs and
     * sendAtMost fields while transfers run.
     */
    private final TestServer server = new TestServer();
    private MainActivity activity;
    /**
     * Set by page() and kept so a test can stop and restart the activity.
     */
    private ActivityController<MainActivity> controller;

    /**
     * The explicit constructor declares Exception because Java lets a field initializer, here new
     * TestServer(), throw a checked exception only if every constructor declares it.
     */
    public DownloadJobsTest() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    // A row shows a task's progress; its button and menu pause, resume and delete; a tap
    // opens a finished file; clear all empties the list.
    @Test
    public void downloadsPageRunsTasks() throws Exception {
        // Seeded random bytes make the byte-for-byte check after the resume catch any misplaced
        // range, which all-zero data would not.
        byte[] data = new byte[400 * 1024];
        new Random(1).nextBytes(data);
        // put returns the server, so the delay is set on the server itself; the slow chunks let
        // the pause land mid-transfer.
        server.put("/clip.mp4", data).put("/small.mp4", "tiny").delayPerChunkMs = 150;
        ListView list = page(2).findViewById(R.id.downloadsListView);
        File file = new File(activity.getCacheDir(), "clip.mp4");
        DownloadTask task = download("/clip.mp4", file);
        // Pausing only after some bytes have arrived makes the later resume a ranged request
        // rather than a fresh start.
        AppHost.until(() -> task.getDownloadedSize() > 0, 200);
        assertMenu(list, 0, R.string.pause, R.string.delete);

        row(list, 0).findViewById(R.id.buttonDownload).performClick(); // pause
        assertEquals(PAUSE, task.getState());
        // With no delay, any chunk still in flight finishes quickly, so settled() returns soon.
        server.delayPerChunkMs = 0;
        // The size once the worker has stopped; the resumed request must start at this offset.
        int paused = settled(task);
        View row = row(list, 0);
        ProgressBar bar = row.findViewById(R.id.progressBarDownloading);
        assertEquals(data.length, bar.getMax());
        assertEquals(task.getDownloadedSize(), bar.getProgress());
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < data.length);
        // The paused size is shown in MB with one decimal: 102400 bytes gives 102400/1048576 ≈
        // 0.1, and the 409600-byte total gives "0.4". The rate of a paused task reads 0 B/s.
        assertEquals(String.format("%.1f MB of 0.4 MB  (0 B/s)", paused / (1024 * 1024f)), text(row, R.id.textViewDownloading));
        assertEquals("clip.mp4", text(row, R.id.textViewFileName));
        assertMenu(list, 0, R.string.resume, R.string.delete);

        server.delayPerChunkMs = 20;
        row.findViewById(R.id.buttonDownload).performClick(); // resume
        // Waiting for DOWNLOADING first checks that the click puts the task back to work before it
        // completes.
        AppHost.until(() -> task.getState() == DOWNLOADING, 200);
        AppHost.until(() -> task.getState() == COMPLETE, 200);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The request log holds the path plus the Range value. With 102400 bytes paused it must
        // contain "/clip.mp4 bytes=102400-", which shows a resume rather than a restart.
        assertTrue(server.requests.contains("/clip.mp4 bytes=" + paused + "-"));

        // On a finished row, a tap starts a view intent for the file's URI.
        list.performItemClick(row(list, 0), 0, 0); // open
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());

        DownloadTask small = download("/small.mp4", new File(activity.getCacheDir(), "small.mp4"));
        AppHost.until(() -> small.getState() == COMPLETE, 200);
        // Row 0 is still the finished clip, since new tasks go after it; on a finished task the
        // row button deletes it, leaving only the small task.
        row(list, 0).findViewById(R.id.buttonDownload).performClick(); // delete
        assertEquals(1, list.getAdapter().getCount());
        assertSame(small, DownloadManagerInstance.getInstance().getTaskAtIndex(0));
        // Clear all asks for confirmation, and menu() accepts it.
        menu(R.id.action_clear_downloads);
        assertEquals(0, list.getAdapter().getCount());
        AppHost.until(() -> list.getVisibility() == View.GONE, 200);

        // no refresh while the app is stopped; it comes back when the app starts again
        controller.pause().stop();
        download("/small.mp4", new File(activity.getCacheDir(), "small2.mp4"));
        // The sleep gives any refresh time to come due, and idle runs posted UI work, so a refresh
        // would have shown the list by now.
        Thread.sleep(1500);
        AppHost.idle();
        assertEquals(View.GONE, list.getVisibility());
        // After restart and resume the page refreshes again, and the task added while stopped
        // makes the list visible.
        controller.restart().resume();
        AppHost.until(() -> list.getVisibility() == View.VISIBLE, 200);
    }

    // The notification follows the tasks, the fifth finished download asks for a review,
    // a download that fails at once or is cut short is reported.
    @Test
    public void serviceNotifiesCountsAndReports() throws Exception {
        byte[] data = new byte[300 * 1024];
        server.put("/song.mp3", data).delayPerChunkMs = 150;
        page(0);
        // With four finished downloads already counted, the song's completion is the fifth; the
        // check further on expects the review dialog and the count reset to 0.
        Settings.getInstance().setDownloadMediaCount(4);
        DownloadTask task = download("/song.mp3", new File(activity.getCacheDir(), "song.mp3"));
        AppHost.until(() -> task.getDownloadedSize() > 0, 200);
        // Pausing task 0 freezes the downloaded size, so the notification can be compared with a
        // fixed number.
        DownloadManagerInstance.getInstance().pauseTask(0); // holds the progress still
        server.delayPerChunkMs = 0;
        settled(task);
        // The notification's maximum must be the file length, its progress the paused size, and
        // its text the task's own progress string.
        AppHost.until(() -> notice().getInt(Notification.EXTRA_PROGRESS_MAX) == data.length
                && notice().getInt(Notification.EXTRA_PROGRESS) == task.getDownloadedSize()
                // the timer may have built a text before the size was known: wait for its next tick
                && task.getProgressString(activity).equals(notice().getCharSequence(Notification.EXTRA_TEXT).toString()), 200);

        // Once the resumed song completes no task is running, so the text becomes the content
        // format filled with 0 and the progress maximum drops to 0.
        DownloadManagerInstance.getInstance().resumeTask(0);
        String none = String.format(activity.getString(R.string.download_manager_notification_content_text_format), 0);
        AppHost.until(() -> none.equals(notice().getCharSequence(Notification.EXTRA_TEXT).toString()), 200);
        assertEquals(0, notice().getInt(Notification.EXTRA_PROGRESS_MAX));
        AppHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.getString(R.string.review_title)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 200);
        assertEquals(0, Settings.getInstance().getDownloadMediaCount());
        assertEquals(PAGE, DownloadManagerInstance.getInstance().getHistoryItemList().get(0).getRestoreUrl());

        // the error report goes to a fixed host: a loopback proxy takes it
        List<URI> seen = new CopyOnWriteArrayList<>();
        // Port 0 binds a free loopback port; each request URI is recorded, and a length of -1
        // sends headers with no body.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", ex -> {
            seen.add(ex.getRequestURI());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        proxy.start();
        // These JVM properties route plain HTTP requests through the loopback proxy; the finally
        // block removes them and stops the proxy even when an assertion fails.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        try {
            DownloadTask missing = null;
            // Each start that fails must add exactly one report. The loop repeats it three times
            // so that a race with the timer's first tick gets several chances to show.
            for (int i = 1; i <= 3; i++) { // the notification timer's first tick races the error
                missing = download("/missing.mp4", new File(activity.getCacheDir(), "missing.mp4"));
                // An effectively final copy of the loop counter, so the lambda can capture it.
                int reports = i;
                AppHost.until(() -> seen.size() == reports, 200);
                // A failed start leaves nothing running, so the text stays at the zero count and
                // the icon stays the launcher's.
                assertEquals(none, notice().getCharSequence(Notification.EXTRA_TEXT).toString());
                assertEquals(R.drawable.ic_launcher, shadowOf(AppHost.service).getLastForegroundNotification().icon);
            }
            assertTrue(missing.getLastError().startsWith("HTTP 404"));
            URI uri = seen.get(0);
            // A request sent through a proxy carries an absolute URI, so host and path can be read
            // from it.
            assertEquals("api.example/avd/error_links/add_link.php", uri.getHost() + uri.getPath());
            // The query carries PAGE URL-encoded, and the reason with spaces encoded as '+'.
            assertTrue(uri.getRawQuery().contains("url=" + URLEncoder.encode(PAGE, "utf-8")));
            assertTrue(uri.getRawQuery().contains("reason=start+download+error"));

            // The file announces 300000 bytes but only 98304 are sent, so the transfer ends short.
            // That must produce a fourth report, with reason "download error", and leave the task
            // in ERROR.
            server.put("/cut.mp4", new byte[300000]).sendAtMost = 98304; // less than it announces
            DownloadTask cut = download("/cut.mp4", new File(activity.getCacheDir(), "cut.mp4"));
            AppHost.until(() -> seen.size() == 4, 200);
            assertSame(DownloadTask.State.ERROR, cut.getState());
            assertTrue(seen.get(3).getRawQuery().contains("reason=download+error"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.stop(0);
        }

        // the service ends during a download: the task pauses, the timer stops, the lock is released
        server.sendAtMost = Integer.MAX_VALUE;
        server.delayPerChunkMs = 150;
        DownloadTask last = download("/song.mp3", new File(activity.getCacheDir(), "last.mp3"));
        AppHost.until(() -> last.getDownloadedSize() > 0, 200);
        // The wake lock is held while a transfer runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Calling onDestroy directly ends the service mid-download.
        AppHost.service.onDestroy();
        assertEquals(PAUSE, last.getState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The sleep lets a tick already running finish before the last notification is taken. If
        // the same object is still the last one after a further 1.5 s, the timer posted nothing
        // more.
        Thread.sleep(200); // a timer tick under way ends
        Notification shown = shadowOf(AppHost.service).getLastForegroundNotification();
        Thread.sleep(1500);
        assertSame(shown, shadowOf(AppHost.service).getLastForegroundNotification());
    }

    // History items open locally, download again and update their link through the
    // hidden detector view, and can be deleted and cleared.
    @Test
    public void historyPageActsOnItems() throws Exception {
        ListView list = page(1).findViewById(R.id.historyListView);
        // A one-byte file that exists backs the item that opens locally. The second item's path
        // gets ".gone" added, so its file is missing.
        File kept = new File(activity.getCacheDir(), "kept.mp4");
        Files.write(kept.toPath(), new byte[] {1});
        DownloadManager manager = DownloadManagerInstance.getInstance();
        manager.addHistoryItem(item(kept.getPath(), "Kept", "http://site.example/kept", "http://cdn.example/kept.mp4"));
        manager.addHistoryItem(item(kept.getPath() + ".gone", "Gone", "http://site.example/gone", "http://cdn.example/gone.mp4"));
        // A null path marks an item with no local file; its restore URL is PAGE.
        manager.addHistoryItem(item(null, "Remote", PAGE, "http://cdn.example/old.mp4"));
        // Idle lets the page pick up the added items; the rows keep the order in which the items
        // were added.
        AppHost.idle();
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(row(list, 0), 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(kept), view.getData());
        // A tap on the item whose file is missing shows the deleted-file message and drops the
        // item, leaving Kept at row 0 and Remote at row 1.
        list.performItemClick(row(list, 1), 1, 1);
        AppHost.idle();
        assertEquals(activity.getString(R.string.file_was_deleted),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, list.getAdapter().getCount());

        // The detector dialog keeps its MediaWebView in a private field; reflection reads it so
        // the test can answer that view's page with media.
        Field field = MediaDetectorDialog.class.getDeclaredField("mediaWebView");
        field.setAccessible(true);
        MediaWebView hidden = (MediaWebView) field.get(activity.getMediaDetectorDialog());
        // Row 1 is now Remote, and its play button loads the item's restore URL in the hidden
        // view.
        row(list, 1).findViewById(R.id.buttonPlayHistoryItem).performClick(); // download again
        AppHost.idle();
        assertEquals(PAGE, shadowOf(hidden).getLastLoadedUrl());
        // Answering with one media item brings up the download dialog, which is filled with the
        // history item's name.
        PageEngine.loadWithMedia(hidden, PAGE, media("http://cdn.example/dl.mp4"));
        EditText name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextMediaName);
        assertEquals("Remote", name.getText().toString());

        // Menu item 2 of a long press reloads the restore URL; the media found there replaces the
        // item's media URL in place, so the count stays at two.
        longPress(list, 1).clickOnItem(2); // update link
        AppHost.idle();
        assertEquals(PAGE, shadowOf(hidden).getLastLoadedUrl());
        PageEngine.loadWithMedia(hidden, PAGE, media("http://cdn.example/new.mp4"));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("http://cdn.example/new.mp4", ((HistoryItem) list.getAdapter().getItem(1)).getMediaUrl());

        // Menu item 1 of a long press deletes row 0 (Kept), leaving Remote.
        longPress(list, 0).clickOnItem(1); // delete
        assertEquals(1, list.getCount()); // the list view is told at once
        AppHost.idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(PAGE, ((HistoryItem) list.getAdapter().getItem(0)).getRestoreUrl());
        menu(R.id.action_clear_history);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(manager.getHistoryItemList().isEmpty());
    }

    /** Starts the app and shows a page by its drawer item. */
    private MainActivity page(int index) {
        controller = AppHost.start(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        // Index 1 shows the history page and 2 the downloads page, as the list ids the tests then
        // look up show.
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(index);
        AppHost.idle();
        return activity;
    }

    /** Adds a download the way MainActivity.mediaDetectorDialogDownloadFile does. */
    private DownloadTask download(String path, File file) {
        DownloadTask task = new HttpFileDownloadTask(server.url(path), file.getPath());
        // The history item gives the task PAGE as its restore URL, which the error reports and the
        // history page read back.
        task.setHistoryItem(item(file.getPath(), file.getName(), PAGE, server.url(path)));
        // Adding the task to the manager is all the tests do to start it; callers then wait on the
        // returned task.
        DownloadManagerInstance.getInstance().addTask(task);
        return task;
    }

    /** Waits until a paused task's worker has left its transfer; the size it downloaded. */
    private static int settled(DownloadTask task) throws InterruptedException {
        int size;
        // Samples the size 200 ms apart until two samples match. For example, 81920 then 98304
        // loops again, while 98304 twice returns 98304.
        do {
            size = task.getDownloadedSize();
            Thread.sleep(200);
        } while (size != task.getDownloadedSize());
        return size;
    }

    private static HistoryItem item(String path, String name, String restoreUrl, String mediaUrl) {
        // Every test item is MEDIA content.
        return new HistoryItem(path, name, restoreUrl, mediaUrl, HistoryItem.ContentType.MEDIA);
    }

    private static String media(String url) {
        // A script answer with one item, Remote, whose single quality has an empty name and the
        // given URL.
        return "{\"media\": [{\"name\": \"Remote\", \"quality\": [{\"name\": \"\", \"url\": \"" + url + "\"}]}]}";
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row each time, so the row shows the
        // current state of its item.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ShadowAlertDialog longPress(ListView list, int position) {
        // Calls the long-click listener directly, passing the position as both position and id,
        // and returns the dialog it opens.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void assertMenu(ListView list, int position, int first, int second) {
        CharSequence[] items = longPress(list, position).getItems();
        // The menu items are joined with commas for a single comparison. Dismissing the dialog
        // afterwards means the next latest dialog is a new one.
        assertEquals(activity.getString(first) + "," + activity.getString(second), String.join(",", items));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /** Chooses an options menu item of the page shown and confirms its dialog. */
    private void menu(int id) {
        activity.onOptionsItemSelected(AppHost.menu(activity).findItem(id));
        AppHost.idle();
        // The positive button confirms the clear dialog; idle lets the page apply the clear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static Bundle notice() {
        // Extras of the service's last foreground notification, read fresh on each call so the
        // waits see updates.
        return shadowOf(AppHost.service).getLastForegroundNotification().extras;
    }

}
