/*
 * Starts MainActivity through AppHost and prints what it shows, asserting nothing. With no url
 * property it uses a plain main intent; otherwise it uses a text/plain send intent that carries
 * the text. It then waits on the browser view's load and prints the action bar title, the drawer's
 * pages with the checked one in brackets, whether the browser view is shown, the URL being loaded
 * and whether a download manager instance exists.
 */
package com.brinerix.avdownloader;

import android.content.Intent;
import android.widget.ListView;
import android.webkit.WebView;

import com.draberel.download_manager.DownloadManagerInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: mvn test -Dtest=AppLauncher [-Durl=TEXT].
 * With a URL or search text the app is started as if that text was shared with it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws InterruptedException {
        String text = System.getProperty("url");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // An empty property counts as absent, so the app starts as it would from the launcher.
        if (text != null && !text.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        }
        MainActivity activity = AppHost.start(intent).get();

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        WebView webView = (WebView) activity.findViewById(R.id.webbrowser);
        // The expected URL is null only when the property is unset; any set value, even an empty
        // one, passes the fixed start URL.
        String url = AppHost.waitForLoad(webView, text == null ? null : "http://google.com");

        System.out.println("Title: " + activity.getActionBar().getTitle());
        StringBuilder pages = new StringBuilder();
        for (int i = 0; i < drawer.getCount(); i++) {
            // The checked row gets brackets: for three items with the second checked, the text
            // reads " a [b] c".
            pages.append(i == drawer.getCheckedItemPosition() ? " [" : " ").append(drawer.getItemAtPosition(i))
                    .append(i == drawer.getCheckedItemPosition() ? "]" : "");
        }
        System.out.println("Pages:" + pages);
        System.out.println("Browser page shown: " + webView.isShown());
        System.out.println("Loading: " + url);
        System.out.println("Download service connected: " + (DownloadManagerInstance.getInstance() != null));
    }
}
