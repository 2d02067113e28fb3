/*
 * Runs the app's single screen: a navigation drawer switches among four pages (web browser,
 * history, downloads, help). Each page is a fragment that is created once under a position tag and
 * after that is only shown or hidden. The media detector dialog reports browsing events through
 * its delegate callbacks. These store the current URL, the detected playlist and a browser state
 * in fields, then repaint the action bar's download button and URL field on the UI thread.
 * Downloads go to the download manager singleton, which is bound from onResume to onPause. Over
 * the same span, a broadcast receiver handles the download service's history, finish and error
 * broadcasts.
 */
package com.brinerix.avdownloader;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinerix.avdownloader.adapters.UrlHistoryAdapter;
import com.brinerix.avdownloader.common.Analytics;
import com.brinerix.avdownloader.common.ErrorStatistic;
import com.brinerix.avdownloader.common.Settings;
import com.brinerix.avdownloader.dialogs.AppDialog;
import com.brinerix.avdownloader.dialogs.HistoryDialog;
import com.brinerix.avdownloader.dialogs.MediaDetectorDialog;
import com.brinerix.avdownloader.dialogs.ReviewDialog;
import com.brinerix.avdownloader.fragments.DownloadsFragment;
import com.brinerix.avdownloader.fragments.HelpFragment;
import com.brinerix.avdownloader.fragments.HistoryFragment;
import com.brinerix.avdownloader.fragments.WebBrowserFragment;
import com.brinerix.avdownloader.logic.CheckBannedHosts;
import com.brinerix.avdownloader.logic.MXPlayer;
import com.brinerix.avdownloader.logic.media_item_history.ActionHistoryItem;
import com.brinerix.avdownloader.logic.url_history.Item;
import com.brinerix.avdownloader.logic.url_history.LastVisited;
import com.crashlytics.android.Crashlytics;
import com.draberel.ads.AdBanner;
import com.draberel.ads.AdBannerHelper;
import com.draberel.android_tools.ActivityTools;
import com.draberel.android_tools.UrlTools;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.DownloadService;
import com.draberel.download_manager.history.HistoryItem;
import com.draberel.download_manager.tasks.DownloadTask;
import com.draberel.download_manager.tasks.HttpFileDownloadTask;
import com.draberel.download_manager.tasks.m3u8.M3u8DownloadTask;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;

/**
 * Implements both delegate interfaces so the download manager and the media detector dialog call
 * back into this activity, and every page change goes through selectPage.
 */
public class MainActivity extends Activity
    implements DownloadManagerInstance.DownloadManagerInstanceDelegate,
               MediaDetectorDialog.Delegate {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: drawerList, pageTitles and drawerLayout must all be assigned before
        // the final selectPage(0), which uses each of them.
        super.onCreate(savedInstanceState);

        // Crashlytics
        Crashlytics.start(this);

        // Analytics
        Analytics.init(this);

        setContentView(R.layout.activity_main);

        // Set ActionBar
        ActionBar actionBar = getActionBar();
        // Home is reused as a drawer toggle: a tap arrives as android.R.id.home in
        // onOptionsItemSelected, and the menu icon replaces the default up image.
        if (actionBar != null) {
            // The default title is hidden because selectPage installs a custom view, either the
            // URL field or a title layout.
            actionBar.setDisplayShowTitleEnabled(false); // Hide default title
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(R.drawable.ic_action_menu);
        }

        // Init Settings and LastVisited
        Settings.getInstance().init(this);
        // LastVisited is filled from mediaDetectorDialogDidFinishLoadingUrl each time a page
        // finishes loading.
        LastVisited.getInstance().init(this);
        CheckBannedHosts.getInstance().init(this);

        // Start service
        startAppService();

        // Load Media Detector
        mediaDetectorDialog = new MediaDetectorDialog(this, getResources().getStringArray(R.array.pages)[0], this);

        // Create menu
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        drawerList = (ListView)findViewById(R.id.left_drawer);
        // The array order must match the position switches in createFragment, onCreateOptionsMenu
        // and selectPage: 0 browser, 1 history, 2 downloads, 3 help. Its length also bounds the
        // show/hide loop in showFragment.
        pageTitles = getResources().getStringArray(R.array.pages);
        drawerList.setAdapter(new ArrayAdapter<>(this, R.layout.drawer_list_item, pageTitles));
        // A drawer tap takes the same path as a programmatic page change.
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                selectPage(position);
            }
        });

        // Create AdBanner
        adBanner = AdBannerHelper.createBanner(this, "ca-app-pub-0000000000000000/0000000000");
        // The banner view is placed into the adBanner container from the activity layout.
        LinearLayout layout = (LinearLayout) findViewById(R.id.adBanner);
        layout.addView(adBanner.getView());
        adBanner.show();

        // Select first page
        selectPage(0);
    }

    // Disable to set default title
    @Override
    public void setTitle(CharSequence title) {
        // Null titles are ignored. The text goes to the action bar title, which stays hidden, and
        // to the pageTitle view if the current custom action bar layout has one. Without that
        // view, only the action bar title changes.
        if (title != null) {
            if (getActionBar() != null) {
                getActionBar().setTitle(title);
            }
            TextView pageTitle = (TextView) findViewById(R.id.pageTitle);
            if (pageTitle != null) {
                pageTitle.setText(title);
            }
        }
    }

    @Override
    protected void onStart() {
        // Runs on every start, not only the first. onStartAppHandler therefore clears the intent's
        // action and service flag so a later start does not handle them again.
        super.onStart();

        // Show alert when first start app
        showHelpAlertFirstStartApp();

        // Check applications run on start
        onStartAppHandler();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds the download manager each time the activity resumes.
        // downloadManagerInstanceOnServiceConnected is called back once the connection exists.
        DownloadManagerInstance.initInstance(this, this, SERVICE_CLASS);
        registerDownloadManagerReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After freeInstance, DownloadManagerInstance.getInstance() can return null, which is why
        // callers in this class check it before use.
        DownloadManagerInstance.freeInstance();
        unregisterDownloadManagerReceiver();
    }

    /**
     * Super is not called, so the framework saves no view or fragment state into the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Do nothing
    }

    @Override
    public void onBackPressed() {
        // On the browser page, Back first goes back in the web history. The activity's default
        // handling runs only when the fragment is missing or reports that it could not go back.
        if (getCurrentPageIndex() == 0) {
            Analytics.logEvent("Webbrowser back button");
            WebBrowserFragment webBrowserFragment = (WebBrowserFragment)findFragment(0);
            if (webBrowserFragment != null) {
                boolean handled = webBrowserFragment.goBack();
                if (handled) {
                    return;
                }
            }
        }

        // Default back button handling
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The current page is read from the drawer's checked item. selectPage calls
        // invalidateOptionsMenu after changing that item, which rebuilds this menu for the new
        // page.
        int curTabIndex = getCurrentPageIndex();

        // Cleared so that on any page except the browser, updateDownloadButtonState and the
        // animation helpers do nothing. Only initMenuBrowser sets it again.
        this.downloadMenuItemImageView = null;

        // getCheckedItemPosition returns -1 when nothing is checked, which matches no case, so no
        // menu is inflated.
        switch (curTabIndex) {
            case 0:
                getMenuInflater().inflate(R.menu.menu_webbrowser, menu);
                initMenuBrowser(menu);
                break;
            case 1:
                getMenuInflater().inflate(R.menu.menu_history, menu);
                break;
            case 2:
                getMenuInflater().inflate(R.menu.menu_downloads, menu);
                break;
            case 3:
                getMenuInflater().inflate(R.menu.menu_help, menu);
                break;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item not matched below falls back to the framework's handling and its result.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                Analytics.logEvent("Menu button");
                showMenu();
                break;
            case R.id.action_exit:
                Analytics.logEvent("Exit button");
                exitApp();
                break;
            case R.id.action_clear_history:
                Analytics.logEvent("Clear history button");
                // Fragments are created only when their page is first opened, so this lookup can
                // be null if the history page was never visited.
                HistoryFragment historyFragment = (HistoryFragment)findFragment(1);
                if (historyFragment != null) {
                    historyFragment.clear();
                }
                break;
            case R.id.action_clear_downloads:
                Analytics.logEvent("Clear downloads button");
                DownloadsFragment downloadsFragment = (DownloadsFragment)findFragment(2);
                if (downloadsFragment != null) {
                    downloadsFragment.clear();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    //-------------------------------------------
    // MediaDetectorDialog.Delegate
    //-------------------------------------------

    @Override
    public void mediaDetectorDialogDidStartLoadingUrl(String url) {
        // The old playlist is dropped when a new page starts, so media from the previous page can
        // no longer be offered. The fields are written before posting, so the runnable reads the
        // new values.
        downloadButtonInfo = null;
        curWebBrowserUrl = url;
        webBrowserState = WebBrowserState.LOADING;
        // The delegate may call from a non-UI thread. runOnUiThread runs the view updates on the
        // UI thread, right away if already there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDownloadButtonState();
                updateUrlEditField();
            }
        });
    }

    @Override
    public void mediaDetectorDialogDidFinishLoadingUrl(String url, String title) {
        // Records the finished page so it can appear later among the URL field's history
        // suggestions.
        LastVisited.getInstance().addItem(url, title);
    }

    @Override
    public void mediaDetectorDialogDidReceiveMediaInfo(MediaDetectorPlaylist playlist) {
        downloadButtonInfo = playlist;
        // A null playlist means nothing was found, so the button turns grey and still. Any
        // playlist turns it coloured and animated.
        webBrowserState = (playlist == null) ? WebBrowserState.NO_MEDIA : WebBrowserState.MEDIA;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDownloadButtonState();
            }
        });
    }

    @Override
    public void mediaDetectorDialogLoadUrl(String url) {
        // Lets the dialog drive the browser fragment through the same path the URL field uses.
        loadUrl(url);
    }

    @Override
    public void mediaDetectorDialogDownloadFile(MediaDetectorItem mediaItem, int qualityItemIndex, String filePath) {
        // While the activity is paused the manager is freed, and then the whole request is
        // dropped: no task, no page switch, no dialog.
        if (DownloadManagerInstance.getInstance() != null) {

            // Get quality item
            MediaDetectorQualityItem qualityItem = mediaItem.getQualityItems().get(qualityItemIndex);

            // Build download task
            DownloadTask task;
            // The extension is compared in lower case, so "clip.M3U8" gets an M3u8DownloadTask and
            // every other extension gets a plain HTTP file download.
            if (UrlTools.getFileNameExtensionFromUrl(qualityItem.getUrl()).toLowerCase().equals("m3u8")) {
                task = new M3u8DownloadTask(qualityItem.getUrl(), filePath);
            } else {
                task = new HttpFileDownloadTask(qualityItem.getUrl(), filePath);
            }

            // Build History item
            HistoryItem.ContentType contentType = ActionHistoryItem.getContentTypeFromMediaContentType(mediaItem.getContentType());
            // The restore URL stored here is what downloadServiceOnReceive reports when a
            // broadcast carrying this history item signals an error.
            HistoryItem historyItem = new HistoryItem(filePath, mediaItem.getName(), mediaItem.getRestoreURL(), qualityItem.getUrl(), contentType);
            task.setHistoryItem(historyItem);

            // Add download task to queue
            DownloadManagerInstance.getInstance().addTask(task);

            // Shows download page
            selectPage(2);

            // Show "M3U8 warning" dialog
            if (UrlTools.getFileNameExtensionFromUrl(qualityItem.getUrl()).toLowerCase().equals("m3u8")) {
                // Shown after switching to the downloads page, so the message appears over that
                // page.
                HistoryDialog.showM3u8PlayerMessage(this);
            }
        }
    }

    @Override
    public void mediaDetectorDialogPlayFile(MediaDetectorItem mediaItem, int qualityItemIndex) {
        HistoryItem.ContentType contentType = ActionHistoryItem.getContentTypeFromMediaContentType(mediaItem.getContentType());
        // The file path is null because nothing is saved locally; the item is opened from its
        // remote quality URL.
        HistoryItem historyItem = new HistoryItem(null, mediaItem.getName(), mediaItem.getRestoreURL(), mediaItem.getQualityItems().get(qualityItemIndex).getUrl(), contentType);
        ActionHistoryItem.create(historyItem).openRemote(this);
    }

    @Override
    public void mediaDetectorDialogUpdateFile(MediaDetectorItem mediaItem, int qualityItemIndex) {
        HistoryItem.ContentType contentType = ActionHistoryItem.getContentTypeFromMediaContentType(mediaItem.getContentType());
        // Records the item in the download history without starting a download. Nothing is
        // recorded while the manager is freed.
        HistoryItem historyItem = new HistoryItem(null, mediaItem.getName(), mediaItem.getRestoreURL(), mediaItem.getQualityItems().get(qualityItemIndex).getUrl(), contentType);
        if (DownloadManagerInstance.getInstance() != null) {
            DownloadManagerInstance.getInstance().addHistoryItem(historyItem);
        }
    }

    //-------------------------------------------
    // DownloadManagerInstanceDelegate
    //-------------------------------------------

    @Override
    public void downloadManagerInstanceOnServiceConnected() {
        // onStart runs before onResume, so isStartedFromService is already set when binding
        // begins. The downloads page opens only if tasks are still running.
        if (isStartedFromService && DownloadManagerInstance.getInstance().getDownloadingTaskCount() > 0) {
            selectPage(2); // view downloads
        }
    }

    //-------------------------------------------
    // API
    //-------------------------------------------

    public MediaDetectorDialog getMediaDetectorDialog() {
        // Exposes the single dialog instance created in onCreate to other classes, such as the
        // page fragments.
        return mediaDetectorDialog;
    }

    //-------------------------------------------
    // Private
    //-------------------------------------------

    private static final Class SERVICE_CLASS = AVDownloaderService.class;

    // Menu items
    private DrawerLayout drawerLayout;
    /**
     * Its checked position is the single source of the current page index; see
     * getCurrentPageIndex.
     */
    private ListView drawerList;

    // Fragments titles
    private String[] pageTitles;

    // Download button
    private ImageButton downloadMenuItemImageView = null;
    /**
     * Both views exist only while the browser menu is inflated and are null before that.
     */
    private ProgressBar loadingIndicator = null;
    /**
     * The playlist last found on the current page. It is null while loading or when nothing was
     * found, and downloadMenuItemClicked branches on it.
     */
    private MediaDetectorPlaylist downloadButtonInfo = null;

    // Broadcast receiver
    private BroadcastReceiver downloadManagerBroadcastReceiver = null;

    // Web browser state
    private String curWebBrowserUrl = null;

    // Activity started by the download service
    private boolean isStartedFromService = false;

    // AdBanner
    private AdBanner adBanner;

    // Media detector dialog
    private MediaDetectorDialog mediaDetectorDialog;

    // WebBrowser state
    private WebBrowserState webBrowserState = WebBrowserState.NO_MEDIA;
    /**
     * Drives the button's look: LOADING shows the spinner, MEDIA shows a coloured jumping button,
     * NO_MEDIA shows a grey still button.
     */
    private enum WebBrowserState {
        LOADING,
        MEDIA,
        NO_MEDIA
    }

    /**
     * Does nothing until initMenuBrowser has found both views. The browser state is kept even
     * while another page is shown, so it can be repainted once the browser menu is rebuilt.
     */
    private void updateDownloadButtonState() {
        if (downloadMenuItemImageView != null && loadingIndicator != null) {
            if (webBrowserState == WebBrowserState.LOADING) {
                downloadMenuItemImageView.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.VISIBLE);
                downloadMenuItemImageView.setColorFilter(Color.GRAY);
                stopDownloadButtonAnimation();
            }
            else {
                downloadMenuItemImageView.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
                if (webBrowserState == WebBrowserState.MEDIA) {
                    downloadMenuItemImageView.clearColorFilter();
                    startDownloadButtonAnimation();
                }
                else {
                    downloadMenuItemImageView.setColorFilter(Color.GRAY);
                    stopDownloadButtonAnimation();
                }
            }
        }
    }

    private void updateUrlEditField() {
        if (curWebBrowserUrl != null) {
            EditText editTextUrl = (EditText)findViewById(R.id.editTextUrl);
            if (editTextUrl != null) {
                Uri uri = Uri.parse(curWebBrowserUrl);
                String host = uri.getHost();
                if (host != null && host.matches("(www\\.google\\.[a-z]+)?")) {
                    // Do not show domains for Google
                    editTextUrl.setText("");
                } else {
                    // By default show full URL
                    editTextUrl.setText(curWebBrowserUrl);
                }
            }
        }
    }

    /**
     * Loops without a repeat count: each time the jump ends, the listener restarts it as long as
     * the button's tag still says "animation".
     */
    private void startDownloadButtonAnimation() {
        if (downloadMenuItemImageView != null) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_item_jump);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (downloadMenuItemImageView != null &&
                        downloadMenuItemImageView.getTag().equals("animation") &&
                        animation != null) {
                        downloadMenuItemImageView.startAnimation(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            // The tag is set before starting, so the first onAnimationEnd sees "animation" and
            // keeps the loop going.
            downloadMenuItemImageView.setTag("animation");
            downloadMenuItemImageView.startAnimation(animation);
        }
    }

    /**
     * Setting the tag to "stop" ends the restart loop in onAnimationEnd. clearAnimation stops the
     * jump that is currently running.
     */
    private void stopDownloadButtonAnimation() {
        if (downloadMenuItemImageView != null) {
            downloadMenuItemImageView.setTag("stop");
            downloadMenuItemImageView.clearAnimation();
        }
    }

    /**
     * With a playlist, the dialog offers the download, play or update actions. Without one, the
     * current URL is sent to the error statistics as "nothing detected".
     */
    private void downloadMenuItemClicked() {
        if (downloadButtonInfo != null) {
            // Show dialog
            mediaDetectorDialog.selectAction(downloadButtonInfo);
        }
        else {
            // Nothing was detected on the page - report it
            ErrorStatistic.sendErrorStatistic(this, curWebBrowserUrl, "nothing detected", null);
        }
    }

    /**
     * The download button lives in the action view of the action_download item. Because the menu
     * is rebuilt on every page change, the views are looked up again and repainted from the saved
     * state and URL each time.
     */
    private void initMenuBrowser(Menu menu) {
        // Extract download button
        MenuItem menuItem = menu.findItem(R.id.action_download);
        View rootView = menuItem.getActionView();
        downloadMenuItemImageView = (ImageButton)rootView.findViewById(R.id.imagebutton_download);
        downloadMenuItemImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("Download button");
                downloadMenuItemClicked();
            }
        });
        loadingIndicator = (ProgressBar)rootView.findViewById(R.id.indicator_js_loading);

        // Update
        updateDownloadButtonState();
        updateUrlEditField();
    }

    /**
     * Produces tags "fragment_0" to "fragment_3". The same format is used when adding and when
     * finding, so a lookup by position always matches.
     */
    private String tagFragment(int position) {
        return String.format("fragment_%d", position);
    }

    private Fragment findFragment(int position) {
        String tag = tagFragment(position);
        return getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Any position outside 0 to 3 yields null.
     */
    private Fragment createFragment(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0: fragment = new WebBrowserFragment(); break;
            case 1: fragment = new HistoryFragment(); break;
            case 2: fragment = new DownloadsFragment(); break;
            case 3: fragment = new HelpFragment(); break;
        }
        return fragment;
    }

    /**
     * Shows only the fragment at position and hides every other one that exists.
     * commitAllowingStateLoss keeps the commit from throwing if it runs after the state has been
     * saved.
     */
    private void showFragment(int position) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (int i = 0; i < pageTitles.length; i++) {
            Fragment fragment = findFragment(i);
            if (fragment != null) {
                if (i == position) {
                    transaction.show(fragment);
                } else {
                    transaction.hide(fragment);
                }
            }
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * A missing fragment is added under its tag first. Because that add is committed
     * asynchronously, showFragment may not find it yet, but a newly added fragment is visible by
     * default.
     */
    private void selectPage(int position) {
        // Hide keyboard
        ActivityTools.hideKeyboard(this);

        // Show fragment
        Fragment fragment = findFragment(position);
        if (fragment == null) {
            fragment = createFragment(position);
            String tag = tagFragment(position);
            getFragmentManager().beginTransaction().add(R.id.content_frame, fragment, tag).commit();
        }
        showFragment(position);

        // The browser page gets the editable URL field and every other page gets a plain title
        // bar.
        switch (position) {
            case 0:
                Analytics.logEvent("WebBrowser menu item");
                setActionBarWithUrl();
                break;
            case 1:
                Analytics.logEvent("History menu item");
                setActionBarWithTitle();
                break;
            case 2:
                Analytics.logEvent("Downloads menu item");
                setActionBarWithTitle();
                break;
            case 3:
                Analytics.logEvent("Help menu item");
                setActionBarWithTitle();
                break;
        }

        // Update selected item and title, then close the drawer
        drawerList.setItemChecked(position, true);
        setTitle(pageTitles[position]);
        drawerLayout.closeDrawer(drawerList);
        invalidateOptionsMenu();
        drawerLayout.requestFocus();
    }

    /**
     * Returns -1 when no drawer item is checked.
     */
    private int getCurrentPageIndex() {
        return drawerList.getCheckedItemPosition();
    }

    /**
     * Toggles the drawer: closes it if open, otherwise opens it.
     */
    private void showMenu() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
        else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * setCustomView inflates a new view each time, so the suggestion adapter and both listeners
     * are attached again on every visit to the browser page. The field is looked up only after the
     * view is set.
     */
    private void setActionBarWithUrl() {
        if (getActionBar() != null) {
            getActionBar().setCustomView(R.layout.action_bar_url);
        }
        UrlHistoryAdapter adapter = new UrlHistoryAdapter(this);
        final AutoCompleteTextView editTextUrl = (AutoCompleteTextView)findViewById(R.id.editTextUrl);
        editTextUrl.setAdapter(adapter);
        editTextUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Go key is consumed; other editor actions return false and keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    Analytics.logEvent("Keyboard URL Go button");
                    // Clearing focus is important here
                    v.clearFocus();
                    ActivityTools.hideKeyboard(MainActivity.this);
                    // Surrounding spaces are trimmed before goUrl decides between URL and search.
                    String url = v.getText().toString().trim();
                    goUrl(url);
                    handled = true;
                }
                return handled;
            }
        });
        editTextUrl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Analytics.logEvent("Url history item selected");
                // Clearing focus is important here
                ActivityTools.hideKeyboard(MainActivity.this);
                // A chosen suggestion is loaded as is, without the host check and search fallback
                // used in goUrl.
                Item item = (Item)parent.getItemAtPosition(position);
                editTextUrl.clearFocus();
                editTextUrl.setText(item.getUrl());
                loadUrl(item.getUrl());
            }
        });
    }

    /**
     * The download button is not part of the title layout, so its restart loop is ended here.
     */
    private void setActionBarWithTitle() {
        stopDownloadButtonAnimation();
        if (getActionBar() != null) {
            getActionBar().setCustomView(R.layout.action_bar_title);
        }
    }

    // Download service handlers
    private void downloadServiceOnReceive(Intent intent) {

        // Validate intent
        if (intent == null)
            return;

        // Read action
        String action = intent.getAction();
        // Broadcasts without an action are ignored.
        if (action == null)
            return;

        // Read parameters
        final int downloadedSizeInBytes = intent.getIntExtra(DownloadService.INTENT_DOWNLOADED_SIZE_IN_BYTES, -1);
        // Each extra may be absent. The size then defaults to -1, and the description and history
        // item default to null.
        final String errorDescription = intent.getStringExtra(DownloadService.INTENT_ERROR_DESCRIPTION_KEY);
        final HistoryItem historyItem = (HistoryItem) intent.getSerializableExtra(DownloadService.INTENT_HISTORY_ITEM_KEY);

        // Handle action
        switch (action) {
            // A history change reloads the history fragment, if it has been created.
            case DownloadService.BROADCAST_ACTION_HISTORY_DID_UPDATE:
                this.reloadHistoryFragment();
                break;
            case DownloadService.BROADCAST_ACTION_DOWNLOAD_TASK_DID_START_LOAD:
                // The start broadcast is registered but handled as a no-op.
                break;
            case DownloadService.BROADCAST_ACTION_DOWNLOAD_TASK_DID_FINISH_LOAD:
                // Each finished download asks ReviewDialog to show itself.
                ReviewDialog.show(this);
                break;
            case DownloadService.BROADCAST_ACTION_DOWNLOAD_TASK_DID_ERROR: {
                // A size of -1, meaning no size was sent, or a missing history item reports
                // nothing. A size of 0 is reported as "start download error" and, for example,
                // 5000 bytes as "download error".
                if (downloadedSizeInBytes >= 0 && historyItem != null) {
                    String reason = (downloadedSizeInBytes == 0) ? "start download error" : "download error";
                    ErrorStatistic.sendErrorStatistic(this, historyItem.getRestoreUrl(), reason, errorDescription);
                }
            }
            break;
        }
    }

    /**
     * Does nothing if the history page was never opened.
     */
    private void reloadHistoryFragment() {
        HistoryFragment historyFragment = (HistoryFragment)findFragment(1);
        if (historyFragment != null) {
            historyFragment.reload();
        }
    }

    private void goUrl(final String urlOrSearch) {
        if (urlOrSearch == null || urlOrSearch.trim().length() == 0) {
            return;
        }

        // Prepare valid URI
        final Uri uri = Uri.parse((urlOrSearch.contains("://")) ? urlOrSearch : "http://" + urlOrSearch);
        final String host = uri.getHost();
        // When no host can be read, the original text is searched on Google.
        if (host == null) {
            // Google search
            final String url = UrlTools.getGoogleSearchUrl(urlOrSearch);
            loadUrl(url);
        }
        else {
            // Test is host valid
            UrlTools.isValidHost(host, new UrlTools.ValidHostResultEvent() {
                @Override
                public void validHostResult(boolean validHost) {
                    // A valid host loads the prepared URI; otherwise the original text, not the
                    // prefixed one, is searched on Google.
                    String url = (validHost) ? uri.toString() : UrlTools.getGoogleSearchUrl(urlOrSearch);
                    loadUrl(url);
                }
            });
        }
    }

    /**
     * Null URLs are ignored, and nothing loads if the browser fragment is not found.
     */
    private void loadUrl(String url) {
        if (url != null) {
            WebBrowserFragment webBrowserFragment = (WebBrowserFragment)findFragment(0);
            if (webBrowserFragment != null) {
                webBrowserFragment.loadUrl(url);
            }
        }
    }

    /**
     * The service flag is removed and the action reset to ACTION_MAIN once read, so later onStart
     * calls with the same intent are no-ops.
     */
    private void onStartAppHandler() {
        Intent intent = getIntent();
        if (intent != null) {

            // Started from service
            boolean downloadServiceFlag = intent.getBooleanExtra(DownloadService.INTENT_DOWNLOAD_SERVICE_FLAG_KEY, false);
            if (downloadServiceFlag) {
                intent.removeExtra(DownloadService.INTENT_DOWNLOAD_SERVICE_FLAG_KEY);
                isStartedFromService = true;
            } else {
                isStartedFromService = false;
            }

            String action = intent.getAction();
            if (action == null)
                return;

            // Clear action
            intent.setAction(Intent.ACTION_MAIN);

            if (action.equals(Intent.ACTION_VIEW)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String ext = UrlTools.getFileNameExtensionFromUrl(uri.toString());
                    String scheme = uri.getScheme();
                    // A local .m3u8 file is handed to MXPlayer.openUriInPlayer. Any other viewed
                    // URI, such as an http link, opens in the built-in browser.
                    if (scheme != null && scheme.equals("file") && ext != null && ext.equals("m3u8")) {
                        // Try to open m3u8 files in MX Player
                        MXPlayer.openUriInPlayer(uri, this);
                    } else {
                        loadUrl(uri.toString());
                    }
                }
            }
            else if (action.equals(Intent.ACTION_SEND)) {
                // Shared text goes through goUrl, so plain words become a Google search and an
                // address becomes a page load.
                if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    goUrl(sharedText);
                }
            }
        }
    }

    /**
     * The service receives this activity's class and the launcher icon id as extras. It is started
     * here rather than only bound, which keeps it running apart from the binding that onPause
     * releases.
     */
    private void startAppService() {
        Intent svc = new Intent(MainActivity.this, SERVICE_CLASS);
        svc.putExtra(DownloadService.INTENT_MAIN_ACTIVITY_KEY, MainActivity.class);
        svc.putExtra(DownloadService.INTENT_APP_ICON_ID_KEY, R.drawable.ic_launcher);
        startService(svc);
    }

    private void stopAppService() {
        Intent svc = new Intent(MainActivity.this, SERVICE_CLASS);
        stopService(svc);
    }

    /**
     * If tasks are still downloading, the user confirms first: Continue deletes all tasks and
     * exits, Cancel dismisses the dialog and keeps everything.
     */
    private void exitApp() {

        // Ask user to stop services
        if (DownloadManagerInstance.getInstance() != null && DownloadManagerInstance.getInstance().getDownloadingTaskCount() > 0) {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);

            dlgAlert.setMessage(getString(R.string.exit_dialog));
            dlgAlert.setTitle(getString(R.string.action_exit));
            dlgAlert.setCancelable(true);
            dlgAlert.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DownloadManagerInstance.getInstance().deleteAllTasks();
                    exit();
                }
            });
            dlgAlert.setNegativeButton(android.R.string.cancel, null);
            dlgAlert.create().show();
        }
        else {
            // No running tasks
            exit();
        }
    }

    /**
     * The service is stopped before System.exit ends the process.
     */
    private void exit() {
        // Stop service
        stopAppService();

        // Exit
        System.exit(0);
    }

    /**
     * The flag is cleared before the help dialog is shown, so the dialog appears only on the first
     * start.
     */
    private void showHelpAlertFirstStartApp() {
        boolean isFirstStart = Settings.getInstance().isFirstStartApp();
        if (isFirstStart) {
            Settings.getInstance().unsetFirstStartApp();
            AppDialog.showHelp(this);
        }
    }

    /**
     * A new receiver is created on each resume and listens for the download service's history,
     * start, finish, error and delete broadcasts. onPause unregisters it.
     */
    private void registerDownloadManagerReceiver() {
        downloadManagerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloadServiceOnReceive(intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadService.BROADCAST_ACTION_HISTORY_DID_UPDATE);
        intentFilter.addAction(DownloadService.BROADCAST_ACTION_DOWNLOAD_TASK_DID_START_LOAD);
        intentFilter.addAction(DownloadService.BROADCAST_ACTION_DOWNLOAD_TASK_DID_FINISH_LOAD);
        intentFilter.addAction(DownloadService.BROADCAST_ACTION_DOWNLOAD_TASK_DID_ERROR);
        intentFilter.addAction(DownloadService.BROADCAST_ACTION_DOWNLOAD_TASK_DID_DELETE);
        registerReceiver(downloadManagerBroadcastReceiver, intentFilter);
    }

    private void unregisterDownloadManagerReceiver() {
        // The null check makes this safe to call when nothing is registered. Clearing the field
        // keeps a second call from unregistering twice.
        if (downloadManagerBroadcastReceiver != null) {
            unregisterReceiver(downloadManagerBroadcastReceiver);
            downloadManagerBroadcastReceiver = null;
        }
    }
}
