package com.brinerix.avdownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.function.BooleanSupplier;

/**
 * Plays the part Android plays for the app: starts the service with the intent MainActivity
 * sends, lets bindService reach that service's binder, and builds MainActivity.
 */
public class AppHost {

    /**
     * Each start() replaces this with the service of the newest activity.
     */
    public static AVDownloaderService service;

    public static ActivityController<MainActivity> start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Only create() runs first, so the service intent MainActivity sends is recorded before
        // the rest of its lifecycle.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();

        // Null when the activity started no service; the next line then fails.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(AVDownloaderService.class, serviceIntent).create().startCommand(0, 1).get();
        // The binder is registered before start(), so a bind the activity makes reaches this
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(serviceIntent.getComponent(), service.onBind(serviceIntent));

        controller.start().postCreate(null).resume().visible();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the browser is asked to load a page other than the given one. */
    public static String waitForLoad(WebView webView, String previous) throws InterruptedException {
        // 100 tries of 50 ms is about 5 s. After that the last URL is returned even if it is
        // unchanged, so the caller's assert shows it.
        for (int i = 0; i < 100; i++) {
            idle();
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && !url.equals(previous)) {
                return url;
            }
            // The sleep gives background threads, such as the server and the filter, time to
            // progress.
            Thread.sleep(50);
        }
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Runs the main looper until done holds, at most tries times 50 ms, and asserts it. */
    public static void until(BooleanSupplier done, int tries) throws InterruptedException {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The options menu the activity makes for the page shown. */
    public static Menu menu(Activity activity) {
        // A new menu each call, so items from an earlier page don't remain.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }
}
