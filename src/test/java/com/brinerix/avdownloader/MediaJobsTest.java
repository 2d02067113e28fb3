/*
 * Robolectric tests of what the browser does with the media a page reports. Each test starts
 * MainActivity through start(), which keeps the web view and the download action button, then
 * drives page loads and script answers through PageEngine. Results are read from the latest dialog
 * via ShadowAlertDialog or from the last started activity. A local TestServer serves pages, media
 * and playlists. setUp also makes it the JVM's HTTP proxy so that hosts fixed in the app reach it,
 * and tearDown removes the proxy and stops the server. lit() reads the button's state, and
 * nothing() hides it by loading an empty page.
 */
package com.brinerix.avdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinerix.avdownloader.common.Settings;
import com.draberel.download_manager.DownloadManager;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.tasks.DownloadTask;
import com.draberel.download_manager.tasks.HttpFileDownloadTask;
import com.draberel.download_manager.tasks.m3u8.M3u8DownloadTask;
import com.draberel.media_webbrowser.MediaWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Path;
import java.util.Locale;

/** Jobs of the browser's media: detection, download, play and long touch. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * A script answer with one item, Clip, whose single unnamed quality has a relative URL
     * resolved against the page: for "/page" it plays as server.url("/clip.mp4").
     */
    private static final String CLIP = "{\"media\":[{\"name\":\"Clip\",\"quality\":[{\"name\":\"\",\"url\":\"clip.mp4\"}]}],\"playlist\":[]}";
    /**
     * A new server for each test, made in setUp and stopped in tearDown.
     */
    private TestServer server;
    private MainActivity activity;
    private MediaWebView web;
    private ImageButton button;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Fixed addresses in the code (ok.ru, the statistics host) go to the test server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The proxy port is the server's port, taken from one of its URLs.
        System.setProperty("http.proxyPort", String.valueOf(Uri.parse(server.url("/")).getPort()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    // Media found by the script, a direct media URL or a site module lights the download
    // button, loading hides it, nothing greys it; a banned host is refused with its message.
    @Test
    public void detectionSetsDownloadButton() throws Exception {
        // A view intent for a banned host shows its message and falls back to the fixed start
        // page, with the button unlit.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=x")));
        assertEquals(activity.getString(R.string.youtube_ban_msg), message(latest()));
        assertEquals("http://google.com", shadowOf(web).getLastLoadedUrl());
        assertFalse(lit());

        PageEngine.loadWithMedia(web, server.url("/page"), CLIP);
        assertTrue(lit());
        // the page moves to another video without loading: detected again
        PageEngine.answer(web, "ajax_url_changed", false, "\"" + server.url("/page2") + "\"");
        assertFalse(lit());
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("findMedia();"));
        // The new answer's "next.mp4" resolves against /page2, and played(1) chooses play for the
        // single item.
        PageEngine.answer(web, "media", false, CLIP.replace("clip", "next"));
        assertEquals(server.url("/next.mp4"), played(1));
        nothing();
        assertFalse(lit());

        EditText urlField = activity.findViewById(R.id.editTextUrl);
        // A URL that is itself media lights the button without the browser loading the file.
        urlField.setText(server.url("/movie.mp4"));
        urlField.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppHost.until(this::lit, 100);
        assertFalse(shadowOf(web).getLastLoadedUrl().endsWith("movie.mp4"));
        nothing();
        assertFalse(lit());

        // Builds the site module's page: the metadata JSON is escaped as a string inside
        // flashvars, then every quote becomes &quot; as inside an HTML attribute.
        String meta = "{'movie':{'title':'Film'},'videos':[{'name':'hd','url':'http://h/123.mp4'}]}".replace("'", "\\\"");
        String options = ("{\"flashvars\":{\"metadata\":\"" + meta + "\"}}").replace("\"", "&quot;");
        server.put("/video/123", "<div data-options=\"" + options + "\"></div>");
        PageEngine.load(web, "https://ok.ru/video/123");
        AppHost.until(this::lit, 100);
        // Through the proxy the module fetched the video page, as the request log shows.
        assertTrue(server.requests.contains("/video/123"));

        // the script names a JSON file: the app reads the media URLs from its results
        server.put("/media.json", "{\"results\": [\"" + server.url("/a.mp4") + "\", \"" + server.url("/b.mp4") + "\"]}");
        PageEngine.load(web, server.url("/player"));
        PageEngine.js(web, "jsDidLoad", server.url("/player"), "Player");
        // A mediaJSON module names a JSON file whose "results" list gives one media item per URL;
        // played(1, 1) picks the second item, then play.
        PageEngine.answer(web, "module", false, "{\"module\": \"mediaJSON\", \"mediaInfo\": \"" + server.url("/media.json") + "\"}");
        AppHost.until(this::lit, 100);
        assertEquals(server.url("/b.mp4"), played(1, 1));
    }

    // Download a detected media: item choice, quality, folder chooser, warning for a folder
    // it can't write, a file name that doesn't clash, the task that completes, the downloads page.
    @Test
    public void downloadChosenItemQualityAndFolder() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        server.put("/high.mp4", new byte[50000]);
        // Two items, the first with two named qualities; for several items the first dialog picks
        // an item and the second its action.
        PageEngine.loadWithMedia(web, server.url("/page"), "{\"media\":[{\"name\":\"Clip\",\"quality\":["
                + "{\"name\":\"low\",\"url\":\"low.mp4\"},{\"name\":\"high\",\"url\":\"high.mp4\"}]},"
                + "{\"name\":\"Other\",\"quality\":[{\"name\":\"\",\"url\":\"other.mp4\"}]}],\"playlist\":[]}");
        button.performClick();
        // Item 0 is Clip, and action 0 is download.
        choose(0);
        choose(0);
        AlertDialog dialog = latest();
        ((Spinner) dialog.findViewById(R.id.spinnerDownloadQuality)).setSelection(1);
        EditText folderField = dialog.findViewById(R.id.editTextDownloadFolder);
        // A folder that can't be written shows the access warning and leaves the dialog open.
        folderField.setText("/no/such/folder");
        ok(dialog);
        assertEquals(activity.getString(R.string.download_dialog_folder_access_warning), message(latest()));
        assertTrue(dialog.isShowing());

        File folder = new File(Environment.getExternalStorageDirectory(), "Movies");
        folder.mkdirs();
        // An existing Clip.mp4 forces the new file's name to become "Clip (1).mp4".
        new File(folder, "Clip.mp4").createNewFile();
        dialog.findViewById(R.id.buttonChooseFolder).performClick();
        AlertDialog chooser = latest();
        ListView list = (ListView) shadowOf(chooser).getView();
        // The chooser's title is its current folder, and relativize gives the folder names to tap
        // in turn, each found by scanning the list's items.
        for (Path name : Path.of(shadowOf(chooser).getTitle().toString()).relativize(folder.toPath())) {
            int i = 0;
            while (!name.toString().equals(list.getItemAtPosition(i))) {
                i++;
            }
            list.performItemClick(null, i, i);
        }
        ok(chooser);
        assertEquals(folder.getPath(), folderField.getText().toString());

        ok(dialog);
        DownloadManager manager = DownloadManagerInstance.getInstance();
        DownloadTask task = manager.getTaskAtIndex(0);
        assertTrue(task instanceof HttpFileDownloadTask);
        assertEquals(server.url("/high.mp4"), task.getUrl());
        assertEquals(new File(folder, "Clip (1).mp4").getPath(), task.getFilePath());
        // Starting a download switches to the downloads page, drawer item 2.
        assertEquals(2, ((ListView) activity.findViewById(R.id.left_drawer)).getCheckedItemPosition());
        AppHost.until(() -> task.getState() == DownloadTask.State.COMPLETE, 100);
        assertEquals(50000, new File(task.getFilePath()).length());
    }

    // An HLS stream's variants are offered as qualities, an M3u8DownloadTask is added, and
    // the stream notice shows at most three times (shown twice before: once more, then never).
    @Test
    public void downloadHlsStreamVariant() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        // A master playlist with two variants; only the high variant's playlist and its one
        // segment are served.
        server.put("/live.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh.m3u8\n");
        server.put("/high.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg.ts\n#EXT-X-ENDLIST\n");
        server.put("/seg.ts", new byte[1000]);
        PageEngine.loadWithMedia(web, server.url("/page"),
                "{\"media\":[{\"name\":\"Stream\",\"quality\":[{\"name\":\"\",\"url\":\"live.m3u8\"}]}],\"playlist\":[]}");
        // Set to 2, so the first download in the loop shows the stream notice and the second
        // doesn't, which the n == 0 check expects.
        Settings.getInstance().setPlayDownloadedStreamVideoAlertNum(2);
        DownloadManager manager = DownloadManagerInstance.getInstance();
        AlertDialog dialog = null;
        for (int n = 0; n < 2; n++) {
            button.performClick();
            choose(0);
            AlertDialog previous = dialog;
            // The quality dialog appears only after the playlist has been read, so the wait needs
            // a dialog that has the spinner and isn't the one from the previous pass.
            AppHost.until(() -> latest() != previous && latest().findViewById(R.id.spinnerDownloadQuality) != null, 100);
            dialog = latest();
            Spinner spinner = dialog.findViewById(R.id.spinnerDownloadQuality);
            // Variants are labelled by resolution, and index 1 is the 1280x720 one.
            assertEquals("1280x720", spinner.getItemAtPosition(1));
            spinner.setSelection(1);
            ok(dialog);
            DownloadTask task = manager.getTaskAtIndex(n);
            assertTrue(task instanceof M3u8DownloadTask);
            assertEquals(server.url("/high.m3u8"), task.getUrl());
            assertEquals(n == 0, activity.getString(R.string.play_stream_video_alert).equals(message(latest())));
        }
        assertTrue(server.requests.contains("/live.m3u8"));
        // Both tasks must finish, and the first must end COMPLETE.
        AppHost.until(() -> manager.getDownloadingTaskCount() == 0, 100);
        assertEquals(DownloadTask.State.COMPLETE, manager.getTaskAtIndex(0).getState());
    }

    // Play a detected media: a video/* view intent for its URL, the item in the history.
    @Test
    public void playDetectedMedia() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        PageEngine.loadWithMedia(web, server.url("/page"), CLIP);
        button.performClick();
        choose(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.url("/clip.mp4"), intent.getDataString());
        assertEquals("video/*", intent.getType());
        assertEquals(server.url("/page"), DownloadManagerInstance.getInstance().getHistoryItemList().get(0).getRestoreUrl());
    }

    // A long touch offers an image's download, a link's opening, or a choice of both.
    @Test
    public void longTouchOffersImageAndLink() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        PageEngine.loadWithMedia(web, server.url("/page"), "{\"media\":[],\"playlist\":[]}");

        Locale locale = Locale.getDefault();
        // Under a locale with its own digits, the script call must still end in the ASCII touch
        // coordinates "10, 20".
        Locale.setDefault(new Locale("fa")); // a locale with digits of its own
        try {
            longTouch("{\"media\":[],\"playlist\":[],\"image\":\"pic.png\"}");
            assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("longTouch(10, 20)"));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(activity.getString(R.string.download_image_action), message(latest()));
        yes();
        assertEquals("pic", ((TextView) latest().findViewById(R.id.editTextMediaName)).getText().toString());
        // The download dialog locks the screen to portrait, and cancelling it restores the
        // unspecified orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        latest().cancel(); // the back key
        AppHost.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        longTouch("{\"media\":[],\"playlist\":[],\"link\":\"next\"}");
        // The relative link resolves against the page, and yes() loads it in the browser.
        assertEquals(activity.getString(R.string.open_url_action, server.url("/next")), message(latest()));
        yes();
        assertEquals(server.url("/next"), shadowOf(web).getLastLoadedUrl());

        String both = "{\"media\":[],\"playlist\":[],\"image\":\"pic.png\",\"link\":\"other\"}";
        // With both an image and a link, a choice is offered: item 0 opens the link and item 1
        // downloads the image.
        longTouch(both);
        choose(0);
        assertEquals(server.url("/other"), shadowOf(web).getLastLoadedUrl());
        longTouch(both);
        choose(1);
        assertEquals("pic", ((TextView) latest().findViewById(R.id.editTextMediaName)).getText().toString());
    }

    /** Plays the detected media through the download button, choosing the given items; its URL. */
    private String played(int... items) {
        button.performClick();
        for (int item : items) {
            choose(item);
        }
        // The media URL is the data of the view intent that play started.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    private void longTouch(String info) {
        // The touch down at (10, 20) sets the coordinates the long touch passes to the page; the
        // answer is then sent with its long-touch flag set.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        AppHost.idle();
        PageEngine.answer(web, "media", true, info);
    }

    private static void choose(int item) {
        // Idle before the click lets the dialog show, and idle after it lets the chosen action
        // run.
        AppHost.idle();
        shadowOf(latest()).clickOnItem(item);
        AppHost.idle();
    }

    private static void yes() {
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private void start(Intent intent) {
        activity = AppHost.start(intent).get();
        web = activity.findViewById(R.id.webbrowser);
        // The button sits inside the action view of the download menu item.
        button = AppHost.menu(activity).findItem(R.id.action_download).getActionView().findViewById(R.id.imagebutton_download);
    }

    private boolean lit() {
        // A visible button with a color filter counts as greyed, not lit.
        return button.getVisibility() == View.VISIBLE && button.getColorFilter() == null;
    }

    private void nothing() {
        // Loading a page hides the button, and the page's "nothing" answer then sets its idle
        // state.
        PageEngine.load(web, server.url("/empty"));
        assertEquals(View.GONE, button.getVisibility());
        PageEngine.js(web, "jsDidLoad", server.url("/empty"), "Empty");
        PageEngine.answer(web, "nothing", false, "[]");
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        CharSequence m = shadowOf(dialog).getMessage();
        // Dialogs that show only a list have no message, so null is returned instead of calling
        // toString on it.
        return m == null ? null : m.toString();
    }

}
