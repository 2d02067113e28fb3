/*
 * Robolectric end-to-end tests that drive MainActivity through AppHost against a local TestServer.
 * They cover start-up and help, drawer pages and their menus, address entry and history
 * suggestions, incoming VIEW and SEND intents, and exit during a running download. Each test
 * starts fresh activities with AppHost.start. It alternates user actions with AppHost.idle,
 * waitForLoad or until, so the main looper and server threads catch up before each assertion. Each
 * test instance gets its own server, which the @After method stops.
 */
package com.brinerix.avdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinerix.avdownloader.logic.MXPlayer;
import com.brinerix.avdownloader.logic.url_history.Item;
import com.draberel.download_manager.DownloadManager;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.tasks.DownloadTask;
import com.draberel.download_manager.tasks.HttpFileDownloadTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.security.Permission;
import java.util.Map;

/** The user's jobs, from start to exit, through MainActivity as AppHost starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * The address a plain start loads; later waits use it as the previous URL.
     */
    private static final String HOME = "http://google.com";
    /**
     * newServer turns the server's checked constructor error into a test failure.
     */
    private final TestServer server = newServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        server.stop();
    }

    // Start: browser page and drawer, service started and bound, help on the first start only.
    @Test
    public void start() {
        ActivityController<MainActivity> c = AppHost.start(new Intent(Intent.ACTION_MAIN));
        MainActivity a = c.get();
        ListView drawer = a.findViewById(R.id.left_drawer);
        String[] pages = a.getResources().getStringArray(R.array.pages);
        // The drawer must hold exactly the four page titles in array order, with the browser page
        // checked.
        assertEquals(4, drawer.getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(pages[i], drawer.getItemAtPosition(i));
        }
        assertEquals(0, drawer.getCheckedItemPosition());
        assertTrue(web(a).isShown());
        assertEquals(HOME, shadowOf(web(a)).getLastLoadedUrl());
        assertNotNull(AppHost.service);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertNotNull(DownloadManagerInstance.getInstance());
        // The help dialog must appear by itself on the first start.
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertTrue(shadowOf(help).getMessage().toString().contains("support@mail.example"));
        help.dismiss();
        c.pause().stop().destroy();
        // assertSame proves that the restart created no new AlertDialog.
        AppHost.start(new Intent(Intent.ACTION_MAIN));
        assertSame(help, ShadowAlertDialog.getLatestAlertDialog());
    }

    // Pages: the drawer shows each page with its own menu; help shows the support link and version.
    @Test
    public void pages() {
        MainActivity a = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
        ListView drawer = a.findViewById(R.id.left_drawer);
        int[] firstItems = {R.id.action_download, R.id.action_clear_history, R.id.action_clear_downloads, R.id.action_exit};
        // Visits pages 1, 2 and 3, then returns to 0, so each switch must hide the previous
        // fragment.
        for (int page : new int[] {1, 2, 3, 0}) {
            shadowOf(drawer).performItemClick(page);
            AppHost.idle();
            for (int i = 0; i < 4; i++) {
                // Fragments are tagged "fragment_" plus their drawer index, and only the selected
                // one may be visible.
                Fragment fragment = a.getFragmentManager().findFragmentByTag("fragment_" + i);
                assertEquals(i == page, fragment != null && fragment.isVisible());
            }
            Menu menu = AppHost.menu(a);
            // firstItems is indexed by page, so each page's menu must start with its own action.
            assertEquals(firstItems[page], menu.getItem(0).getItemId());
            assertNotNull(menu.findItem(R.id.action_exit));
        }
        TextView help = a.findViewById(R.id.helpTextView);
        assertTrue(help.getText().toString().contains("support@mail.example"));
        // The first URLSpan in the help text must be a mailto link with a prefilled subject.
        URLSpan link = ((Spanned) help.getText()).getSpans(0, help.length(), URLSpan.class)[0];
        assertTrue(link.getURL(), link.getURL().startsWith("mailto:support@mail.example?subject=Android AVDownloader (version 1.0)"));
    }

    // Browse: typed address or search text, suggestions of visited pages (by address in any case),
    // back in the page history.
    @Test
    public void browse() throws Exception {
        MainActivity a = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
        WebView web = web(a);
        AutoCompleteTextView field = a.findViewById(R.id.editTextUrl);
        String page = server.url("/page");
        go(field, page.substring("http://".length()));
        assertEquals(page, AppHost.waitForLoad(web, HOME));
        // Extra headers given to loadUrl must reach the browser unchanged.
        web.loadUrl(page, Map.of("Authorization", "Basic dXNlcg=="));
        assertEquals(Map.of("Authorization", "Basic dXNlcg=="), shadowOf(web).getLastAdditionalHttpHeaders());

        String visited = server.url("/Routes/North");
        PageEngine.load(web, visited);
        // Taken as the baseline, so the next wait returns only on the search load.
        String script = shadowOf(web).getLastLoadedUrl();
        // Text with a space is not an address, so it becomes a search query with "+" for the
        // space.
        go(field, "cute cats");
        String search = "https://www.google.com/search?q=cute+cats";
        assertEquals(search, AppHost.waitForLoad(web, script));
        // "cute cats" matches no visited page, so the suggestion list must empty out.
        AppHost.until(() -> field.getAdapter().getCount() == 0, 100);

        // Typed without a scheme and in lower case, the address must still find "/Routes/North" as
        // the first suggestion.
        field.setText(server.url("/routes").substring("http://".length()));
        AppHost.until(() -> field.getAdapter().getCount() > 0, 100);
        assertEquals(visited, ((Item) field.getAdapter().getItem(0)).getUrl());
        field.showDropDown();
        AppHost.idle();
        field.setListSelection(0);
        AppHost.idle();
        // Completing the selected row puts its URL into the field, and the app must then load it.
        field.performCompletion();
        assertEquals(visited, AppHost.waitForLoad(web, search));

        // With back history available, Back must step back in the browser once rather than leave
        // the app.
        shadowOf(web).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    // Links handed to the app: VIEW of a page loads it, of a local .m3u8 plays it or offers the player, SEND loads.
    @Test
    public void links() throws Exception {
        String page = server.url("/x");
        MainActivity a = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse(page))).get();
        assertEquals(page, AppHost.waitForLoad(web(a), HOME));

        Uri video = Uri.parse("file:///sdcard/x/video.m3u8");
        // Makes startActivity fail when no activity resolves the intent, so the player starts out
        // missing.
        shadowOf(app).checkActivities(true);
        AppHost.start(new Intent(Intent.ACTION_VIEW, video));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.mx_player_not_found), shadowOf(prompt).getMessage().toString());

        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = MXPlayer.PRO_PACKAGE_NAME;
        player.activityInfo.name = "Player";
        Intent play = new Intent(Intent.ACTION_VIEW).setDataAndType(video, "video/*").setPackage(MXPlayer.PRO_PACKAGE_NAME);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(play, player);
        a = AppHost.start(new Intent(Intent.ACTION_VIEW, video)).get();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(MXPlayer.PRO_PACKAGE_NAME, started.getPackage());
        assertEquals(video, started.getData());
        // Once the player resolves, it is started directly and no further dialog appears.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        String shared = server.url("/shared");
        a = AppHost.start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared.substring(7))).get();
        assertEquals(shared, AppHost.waitForLoad(web(a), HOME));
    }

    // Exit: running downloads are confirmed, then cancelled; the service is stopped and the process ends.
    @Test
    public void exit() throws Exception {
        MainActivity a = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
        // A 1 MiB body sent with a delay on each chunk keeps the download running when exit is
        // chosen.
        server.put("/big", new byte[1 << 20]).delayPerChunkMs = 100;
        DownloadManager manager = DownloadManagerInstance.getInstance();
        DownloadTask task = new HttpFileDownloadTask(server.url("/big"), new File(a.getCacheDir(), "big").getPath());
        manager.addTask(task);
        // Waits until the server has seen the request, so the task is really transferring, not
        // just queued.
        AppHost.until(() -> !server.requests.isEmpty(), 100);

        Menu menu = AppHost.menu(a);
        a.onOptionsItemSelected(menu.findItem(R.id.action_exit));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.exit_dialog), shadowOf(ask).getMessage().toString());
        // Confirming the dialog must end in System.exit(0). Afterwards the task must be cancelled
        // and removed, and the service stopped.
        assertTrue(exits(() -> ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
        assertEquals(0, manager.getTaskCount());
        assertEquals(DownloadTask.State.CANCEL, task.getState());
        assertEquals(AVDownloaderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // With nothing running, exit must ask nothing and exit at once; no new dialog appears and
        // the service is stopped again.
        assertTrue(exits(() -> a.onOptionsItemSelected(menu.findItem(R.id.action_exit))));
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    private static TestServer newServer() {
        try {
            return new TestServer();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.webbrowser);
    }


    private static void go(AutoCompleteTextView field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
    }


    /** Runs the action with System.exit refused; true when it called System.exit(0). */
    private static boolean exits(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        // The replacement allows every permission except exit, which it turns into an exception
        // carrying the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // Idling also runs posted work, because the exit may happen in a later main-looper
            // task.
            AppHost.idle();
            return false;
        } catch (RuntimeException e) {
            // The exception may arrive wrapped, so the cause chain is searched for "exit 0";
            // anything else is rethrown.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if ("exit 0".equals(t.getMessage())) {
                    return true;
                }
            }
            throw e;
        } finally {
            // Restored in every case, so the override never outlives this call.
            System.setSecurityManager(old);
        }
    }
}
