package com.brinerix.avdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the part Android plays for the app: starts the service with the intent MainActivity
 * sends, lets bindService reach that service's binder, and builds MainActivity.
 */
public class AppHost {

    public static AVDownloaderService service;

    public static ActivityController<MainActivity> start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();

        Intent serviceIntent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(AVDownloaderService.class, serviceIntent).create().startCommand(0, 1).get();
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
        for (int i = 0; i < 100; i++) {
            idle();
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && !url.equals(previous)) {
                return url;
            }
            Thread.sleep(50);
        }
        return shadowOf(webView).getLastLoadedUrl();
    }
}
