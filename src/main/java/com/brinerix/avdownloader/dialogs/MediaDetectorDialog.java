/*
 * Runs media detection for a page URL or a saved history item and turns the resulting playlist
 * into user prompts and delegate calls. A private hidden MediaWebView loads URLs for re-detection.
 * The web view callbacks compare the reporting web view with that hidden instance, so results from
 * any other MediaWebView are treated as coming from a visible page and are forwarded to the
 * delegate. The mode field, set by each entry point, decides whether a chosen item opens
 * DownloadDialog or becomes a play or update call. playlistHandler sorts items into media, image
 * and link cases, and a single m3u8 item first has its quality list fetched asynchronously. A
 * progress spinner is shown before slow work and is closed by the callbacks. Dialogs are built on
 * the UI thread and are skipped while the activity is finishing.
 */
package com.brinerix.avdownloader.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.URLUtil;

import com.brinerix.avdownloader.R;
import com.brinerix.avdownloader.common.Analytics;
import com.brinerix.avdownloader.common.Config;
import com.brinerix.avdownloader.logic.CheckBannedHosts;
import com.brinerix.avdownloader.logic.media_item_history.ActionHistoryItem;
import com.draberel.ads.AdBanner;
import com.draberel.ads.AdBannerHelper;
import com.draberel.android_tools.ActivityTools;
import com.draberel.android_tools.FileTools;
import com.draberel.android_tools.HttpRequest;
import com.draberel.android_tools.StringTools;
import com.draberel.android_tools.UrlTools;
import com.draberel.download_manager.history.HistoryItem;
import com.draberel.download_manager.tasks.m3u8.M3u8GetQualityList;
import com.draberel.download_manager.tasks.m3u8.MainListInfoItem;
import com.draberel.media_webbrowser.MediaWebView;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The web view callbacks below tell a hidden detection started here (webBrowser == mediaWebView)
 * apart from any other web view that reports to this object.
 */
public class MediaDetectorDialog implements MediaWebView.Delegate, DownloadDialog.Delegate {

    /**
     * Receives the outcomes of detection. Every call site checks delegate for null first, so with
     * a null delegate the results are dropped without any error.
     */
    public interface Delegate {
        void mediaDetectorDialogDidReceiveMediaInfo(MediaDetectorPlaylist playlist);

        void mediaDetectorDialogDownloadFile(MediaDetectorItem mediaItem, int qualityItemIndex, String filePath);

        void mediaDetectorDialogPlayFile(MediaDetectorItem mediaItem, int qualityItemIndex);

        void mediaDetectorDialogUpdateFile(MediaDetectorItem mediaItem, int qualityItemIndex);

        void mediaDetectorDialogLoadUrl(String url);

        void mediaDetectorDialogDidStartLoadingUrl(String url);

        void mediaDetectorDialogDidFinishLoadingUrl(String url, String title);
    }

    /**
     * Used in place of a null or blank item name, so download file names and prompts always have
     * text.
     */
    private static final String EMPTY_MEDIA_NAME = "Noname";
    /**
     * Longest form of a URL shown inside the open-link prompt; the full URL is still the one that
     * gets loaded.
     */
    private static final int MAX_MESSAGE_URL_LENGTH = 50;
    /**
     * Limit on the base file name before the " (n)" suffix and the extension are added.
     */
    private static final int MAX_DOWNLOAD_FILENAME_LENGTH = 120;

    /**
     * DOWNLOAD opens DownloadDialog. PLAY and UPDATE end in the delegate's play or update call
     * through sendPlayOrUpdateDelegateInfo.
     */
    private enum Mode {
        DOWNLOAD,
        PLAY,
        UPDATE
    }

    private Activity activity;
    private String dialogTitle;

    private MediaDetectorDialog.Delegate delegate = null;
    private AdBanner adFullscreenBanner = null;
    private ProgressDialog progressDialog = null;
    private MediaWebView mediaWebView = null;

    /**
     * Read only when the user's choice or the m3u8 result arrives, so the value in effect at that
     * moment decides the action.
     */
    private Mode mode;

    public MediaDetectorDialog(Activity activity, String title, MediaDetectorDialog.Delegate delegate) {
        this.delegate = delegate;
        this.activity = activity;
        this.dialogTitle = title;

        // Hidden detector that has this object as its delegate. Its callbacks are recognised by
        // identity comparison, not by URL.
        mediaWebView = new MediaWebView(activity);
        mediaWebView.setDelegate(this);
        mediaWebView.setLoadResources(false);
    }

    /**
     * A null playlist is ignored. Otherwise the download/play choice is posted to the UI thread.
     */
    public void selectAction(final MediaDetectorPlaylist playlist) {
        if (playlist != null) {
            runInUiThread(new Runnable() {
                @Override
                public void run() {
                    showSelectMediaActionDialog(playlist);
                }
            });
        }
    }

    /**
     * Builds a one-item playlist from the stored history data and goes straight to download
     * handling without loading any page.
     */
    public void downloadMediaFile(HistoryItem historyItem) {
        MediaDetectorPlaylist playlist = mediaDetectorPlaylistFromHistoryItem(historyItem);
        downloadPlaylist(playlist);
    }

    /**
     * Reloads the item's restore URL in the hidden web view. The result arrives in
     * mediaWebBrowserDidDetectMedia and is then handled in DOWNLOAD mode.
     */
    public void download(HistoryItem historyItem) {
        this.mode = Mode.DOWNLOAD;
        detectMedia(historyItem.getRestoreUrl());
    }

    /**
     * Same as download, but a single quality ends in mediaDetectorDialogUpdateFile, and several
     * qualities open the quality picker first.
     */
    public void update(HistoryItem historyItem) {
        this.mode = Mode.UPDATE;
        detectMedia(historyItem.getRestoreUrl());
    }

    /**
     * The false/false flags send playlistHandler straight to item handling, or to the
     * nothing-detected alert when the playlist has no media items.
     */
    private void downloadPlaylist(MediaDetectorPlaylist playlist) {
        this.mode = Mode.DOWNLOAD;
        playlistHandler(playlist, false, false);
    }

    /**
     * Like downloadPlaylist, but PLAY mode sends the chosen quality to
     * mediaDetectorDialogPlayFile.
     */
    private void playPlaylist(MediaDetectorPlaylist playlist) {
        this.mode = Mode.PLAY;
        playlistHandler(playlist, false, false);
    }

    /**
     * The restore URL is set on both the item and the playlist. This matters because
     * playlistHandler overwrites every item's restore URL with the playlist's value.
     */
    private MediaDetectorPlaylist mediaDetectorPlaylistFromHistoryItem(HistoryItem historyItem) {
        final ActionHistoryItem actionHistoryItem = ActionHistoryItem.create(historyItem);
        final MediaDetectorItem mediaDetectorItem = actionHistoryItem.getMediaDetectorItem();
        mediaDetectorItem.setRestoreURL(historyItem.getRestoreUrl());
        final MediaDetectorPlaylist playlist = new MediaDetectorPlaylist(mediaDetectorItem);
        playlist.setRestoreURL(historyItem.getRestoreUrl());
        return playlist;
    }

    /**
     * A null, empty or invalid URL, or a missing web view, does nothing and shows no feedback. The
     * spinner is shown before loading so that the later callback has a spinner to close.
     */
    private void detectMedia(final String url) {
        if (url != null && !url.isEmpty() && URLUtil.isValidUrl(url) && mediaWebView != null) {
            runInUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog();
                    mediaWebView.loadUrl(url);
                }
            });
        }
    }

    /**
     * Activity.runOnUiThread runs the task at once when called on the UI thread and posts it
     * otherwise.
     */
    private void runInUiThread(Runnable runnable) {

        activity.runOnUiThread(runnable);
    }

    /**
     * Holds the screen orientation while the spinner is up. The spinner cannot be dismissed by
     * back or outside taps, so the only way out is Cancel or a callback.
     */
    private synchronized void showProgressDialog() {
        if (!activity.isFinishing()) {
            ActivityTools.lockOrientation(activity);
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(dialogTitle);
            progressDialog.setMessage(activity.getString(R.string.detect_url_msg));
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel stops the hidden web view's load and closes the spinner at
                            // once, without waiting for any callback.
                            mediaWebView.stopLoading();
                            closeProgressDialog();
                        }
                    });
            progressDialog.show();
        }
    }

    /**
     * The null check makes extra calls harmless. Every web view callback calls this, even for
     * visible pages where no spinner was opened. Orientation is unlocked only together with a real
     * dismiss.
     */
    private synchronized void closeProgressDialog() {
        if (progressDialog != null) {
            if (!activity.isFinishing()) {
                progressDialog.dismiss();
                progressDialog = null;
                ActivityTools.unlockOrientation(activity);
            }
        }
    }

    /**
     * Shown for any load error. Like the other alerts, it is skipped when the activity is
     * finishing, so nothing is attached to a closing window.
     */
    private synchronized void showErrorDialog() {
        if (!activity.isFinishing()) {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(activity);
            dlgAlert.setMessage(activity.getString(R.string.webbrowser_error));
            dlgAlert.setTitle(dialogTitle);
            dlgAlert.setPositiveButton(activity.getString(android.R.string.ok), null);
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        }
    }

    /**
     * Shows the text that CheckBannedHosts returned for the blocked URL, as it is.
     */
    private synchronized void showBanMessage(String msg) {
        if (!activity.isFinishing()) {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(activity);
            dlgAlert.setMessage(msg);
            dlgAlert.setTitle(dialogTitle);
            dlgAlert.setPositiveButton(activity.getString(android.R.string.ok), null);
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        }
    }

    /**
     * Shown when the hidden detector finds nothing, or when a hidden-mode playlist has no media
     * items.
     */
    private synchronized void showNothingDetectedDialog() {
        if (!activity.isFinishing()) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
            dlgAlert.setMessage(activity.getString(R.string.impossible_parse));
            dlgAlert.setTitle(dialogTitle);
            dlgAlert.setPositiveButton(activity.getString(android.R.string.ok), null);
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        }
    }

    /**
     * With fewer than two media items it returns with no dialog, so callers use it only for two or
     * more. The tapped index maps directly into mediaItems because the names are listed in the
     * same order.
     */
    private synchronized void showSelectMediaItemDialog(final MediaDetectorPlaylist playList) {
        if (!activity.isFinishing()) {
            final ArrayList<MediaDetectorItem> mediaItems = playList.getItemsWithContentType(MediaDetectorItem.ContentType.MEDIA);

            if (mediaItems.size() < 2) {
                return;
            }

            ArrayList<String> itemNameList = new ArrayList<>();
            for (int i = 0; i < mediaItems.size(); i++) {
                itemNameList.add(mediaItems.get(i).getName());
            }

            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
            dlgAlert.setTitle(activity.getString(R.string.download_dialog_video_item));
            dlgAlert.setItems(itemNameList.toArray(new String[itemNameList.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    mediaItemHandler(mediaItems.get(item));
                }
            });
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        }
    }

    /**
     * The tapped position is passed on as the index into getQualityItems. With fewer than two
     * qualities no dialog appears.
     */
    private synchronized void showSelectQualityDialog(final MediaDetectorItem mediaItem) {
        if (!activity.isFinishing()) {
            if (mediaItem.getQualityItems().size() < 2) {
                return;
            }

            ArrayList<String> qualityNameList = new ArrayList<>();
            for (int i = 0; i < mediaItem.getQualityItems().size(); i++) {
                qualityNameList.add(mediaItem.getQualityItems().get(i).getName());
            }

            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
            dlgAlert.setTitle(activity.getString(R.string.download_dialog_quality));
            dlgAlert.setItems(qualityNameList.toArray(new String[qualityNameList.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    mediaQualityItemHandler(mediaItem, item);
                }
            });
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        }
    }

    // user selecting between 'download' and 'play'
    private synchronized void showSelectMediaActionDialog(final MediaDetectorPlaylist playlist) {
        // Entries 0 and 1 of the media_actions array must be download and play, in that order. Any
        // other index does nothing.
        if (!activity.isFinishing()) {
            String[] mediaActions = activity.getResources().getStringArray(R.array.media_actions);
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
            dlgAlert.setTitle(activity.getString(R.string.actions_dialog_title));
            dlgAlert.setItems(mediaActions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            Analytics.logEvent("Download/Play menu: download selected");
                            downloadPlaylist(playlist);
                            break;
                        case 1:
                            Analytics.logEvent("Download/Play menu: play selected");
                            playPlaylist(playlist);
                            break;
                    }
                }
            });
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        }
    }

    /**
     * A null media URL shows nothing. The prompt shows the shortened URL, while Yes sends the full
     * URL to the delegate.
     */
    private synchronized void showOpenLinkDialog(final MediaDetectorItem mediaItem) {
        if (!activity.isFinishing()) {
            final String url = mediaItem.getMediaUrl();
            if (url != null) {

                final String message = getLinkMessageText(url);

                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
                dlgAlert.setMessage(message);
                dlgAlert.setTitle(dialogTitle);
                dlgAlert.setCancelable(true);
                dlgAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.logEvent("Go url menu selected");
                        sendUrlForLoad(url);
                    }
                });
                dlgAlert.setNegativeButton(android.R.string.no, null);
                dlgAlert.create().show();
            }
        }
    }

    /**
     * Yes opens DownloadDialog directly whatever the current mode is, so an image is always
     * offered for download.
     */
    private synchronized void showDownloadImageDialog(final MediaDetectorItem mediaItem) {
        if (!activity.isFinishing()) {
            if (mediaItem.getMediaUrl() == null) {
                return;
            }

            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
            dlgAlert.setMessage(activity.getString(R.string.download_image_action));
            dlgAlert.setTitle(dialogTitle);
            dlgAlert.setCancelable(true);
            dlgAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Analytics.logEvent("Download image menu selected");
                    showDownloadDialog(mediaItem);
                }
            });
            dlgAlert.setNegativeButton(android.R.string.no, null);
            dlgAlert.create().show();
        }
    }

    /**
     * Builds a menu only for exactly one image and one link. playlistHandler calls it whenever
     * both kinds exist, so with two images and one link, for example, no menu is shown.
     */
    private synchronized void showSelectLinkImageActionDialog(MediaDetectorPlaylist playlist) {

        if (!activity.isFinishing()) {
            final ArrayList<MediaDetectorItem> imageItems = playlist.getItemsWithContentType(MediaDetectorItem.ContentType.IMAGE);
            final ArrayList<MediaDetectorItem> linkItems = playlist.getItemsWithContentType(MediaDetectorItem.ContentType.LINK);
            if (imageItems.size() != 1 || linkItems.size() != 1) {
                return;
            }

            final String linkUrl = linkItems.get(0).getMediaUrl();
            if (linkUrl == null) {
                return;
            }

            final String linkMessage = getLinkMessageText(linkUrl);

            // The order defines the tap indexes below: 0 opens the link and 1 downloads the image.
            final String[] actions =
                    {
                            linkMessage,
                            activity.getString(R.string.download_image_action)
                    };

            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
            dlgAlert.setTitle(activity.getString(R.string.actions_dialog_title));
            dlgAlert.setItems(actions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            Analytics.logEvent("Go url menu selected");
                            sendUrlForLoad(linkUrl);
                            break;
                        case 1:
                            Analytics.logEvent("Download image menu selected");
                            showDownloadDialog(imageItems.get(0));
                            break;
                    }
                }
            });
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        }
    }

    /**
     * DownloadDialog reports the user's folder and quality choice back through
     * downloadDialogDidOkClick.
     */
    private synchronized void showDownloadDialog(MediaDetectorItem mediaItem) {
        if (!activity.isFinishing()) {
            (new DownloadDialog(activity, this, mediaItem)).show();
        }
    }

    /**
     * The open_url_action string is used as a String.format template with the URL as its only
     * argument. For example, a 200-character URL is passed through StringTools.ellipsize with a
     * limit of 50 before it is inserted.
     */
    private String getLinkMessageText(String url) {
        final String messageTemplate = activity.getString(R.string.open_url_action);
        final String messageUrl = StringTools.ellipsize(url, MAX_MESSAGE_URL_LENGTH);
        return String.format(messageTemplate, messageUrl);
    }

    /**
     * For a visible web view with media items, it reports host statistics, gives the playlist to
     * the delegate, asks download/play on a long touch, and stops. For a visible view without
     * media, a plain load reports null, while a long touch falls through to the image/link
     * prompts. For the hidden view, no media items show the nothing-detected alert, and media
     * items go to item handling.
     */
    private void playlistHandler(final MediaDetectorPlaylist playlist, final boolean isLongTouch, final boolean isVisibleWebView) {
        // Gives each item the page URL it came from, so an item chosen on its own still carries
        // it.
        for (MediaDetectorItem item : playlist.getItems()) {
            item.setRestoreURL(playlist.getRestoreURL());
        }

        ArrayList<MediaDetectorItem> mediaItems =
                playlist.getItemsWithContentType(MediaDetectorItem.ContentType.MEDIA);
        if (mediaItems.size() > 0) {
            if (isVisibleWebView ) {
                sendMediaStatistic(playlist);
                sendMediaInfo(playlist);
                if (isLongTouch) {
                    selectAction(playlist);
                }
                return;
            }
        } else {
            if (!isVisibleWebView ) {
                runInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNothingDetectedDialog();
                    }
                });
                return;
            } else if (!isLongTouch) {
                sendMediaInfo(null);
                return;
            }
        }

        // A single media item skips the picker. Two or more open the picker on the UI thread.
        if (mediaItems.size() > 0) {
            if (mediaItems.size() == 1) {
                mediaItemHandler(mediaItems.get(0));
            } else {
                runInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSelectMediaItemDialog(playlist);
                    }
                });
            }
        } else {
            ArrayList<MediaDetectorItem> imageItems =
                    playlist.getItemsWithContentType(MediaDetectorItem.ContentType.IMAGE);
            ArrayList<MediaDetectorItem> linkItems =
                    playlist.getItemsWithContentType(MediaDetectorItem.ContentType.LINK);

            // When both images and links exist, the combined menu is used. Otherwise only the
            // first image or the first link is offered.
            if (imageItems.size() > 0 && linkItems.size() > 0) {
                showSelectLinkImageActionDialog(playlist);
            } else if (imageItems.size() > 0) {
                showDownloadImageDialog(imageItems.get(0));
            } else if (linkItems.size() > 0) {
                showOpenLinkDialog(linkItems.get(0));
            }
        }
    }

    /**
     * The m3u8 path is taken only for an item with exactly one quality whose media URL ends in
     * m3u8, in any letter case (".../index.M3U8" matches). The real qualities are then read from
     * that master list.
     */
    private void mediaItemHandler(final MediaDetectorItem mediaItem) {
        if ((mediaItem.getQualityItems().size() == 1 &&
                "m3u8".equalsIgnoreCase(UrlTools.getFileNameExtensionFromUrl(mediaItem.getMediaUrl())))) {
            m3u8Handler(mediaItem);
        } else {
            mediaItemWithoutM3u8Handler(mediaItem);
        }
    }

    /**
     * An item with no qualities ends here and shows nothing. DOWNLOAD mode opens DownloadDialog
     * even when there are several qualities. The other modes send index 0 for a single quality or
     * ask for a choice.
     */
    private void mediaItemWithoutM3u8Handler(final MediaDetectorItem mediaItem) {
        if(mediaItem.getQualityItems().size() == 0) {
            return;
        }

        if (mediaItem.getName() == null || mediaItem.getName().trim().length() == 0) {
            mediaItem.setName(MediaDetectorDialog.EMPTY_MEDIA_NAME);
        }

        if (mode == Mode.DOWNLOAD) {
            showDownloadDialog(mediaItem);
        } else {
            if (mediaItem.getQualityItems().size() == 1) {
                sendPlayOrUpdateDelegateInfo(mediaItem, 0);
            } else {
                showSelectQualityDialog(mediaItem);
            }
        }
    }

    private void mediaQualityItemHandler(final MediaDetectorItem mediaItem, final int qualityItemIndex) {
        sendPlayOrUpdateDelegateInfo(mediaItem, qualityItemIndex);
    }

    /**
     * Shows the spinner, then requests the master list. The callback closes the spinner and
     * continues with the item, whether the quality list was replaced or not.
     */
    private void m3u8Handler(final MediaDetectorItem mediaItem) {
        M3u8GetQualityList m3u8GetQualityList = new M3u8GetQualityList() {
            @Override
            public void onQualityListReceived(final ArrayList<MainListInfoItem> qualityList) {
                // The spinner is closed and the dialogs below are built on the UI thread, whatever
                // thread the callback comes on.
                runInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeProgressDialog();
                        // When no list is returned, or the list is empty, the original single
                        // quality is kept and handling continues.
                        if (qualityList == null || qualityList.size() == 0) {
                            mediaItemWithoutM3u8Handler(mediaItem);
                        } else {
                            ArrayList<MediaDetectorQualityItem> m3u8MediaItems = new ArrayList<>();
                            // Only the first entry decides the label type. Resolutions are used
                            // when it has one. Otherwise bandwidth is used, for example 1280000
                            // becomes "1280000 bits/sec". If neither is present the list is left
                            // empty.
                            if (qualityList.get(0).getResolution() != null) {
                                for (MainListInfoItem item : qualityList) {
                                    m3u8MediaItems.add(new MediaDetectorQualityItem(item.getUrl(), item.getResolution()));
                                }
                            } else if (qualityList.get(0).getBandwidth() != 0) {
                                for (MainListInfoItem item : qualityList) {
                                    final String quality = String.format("%d bits/sec", item.getBandwidth());
                                    m3u8MediaItems.add(new MediaDetectorQualityItem(item.getUrl(), quality));
                                }
                            }

                            // When no labels were built, the item keeps its original single m3u8
                            // quality.
                            if (m3u8MediaItems.size() != 0) {
                                mediaItem.setQualityItems(m3u8MediaItems);
                            }
                            mediaItemWithoutM3u8Handler(mediaItem);
                        }
                    }
                });

            }
        };

        // The spinner is posted to the UI thread, while getFromUrl starts on the calling thread.
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog();
            }
        });

        m3u8GetQualityList.getFromUrl(mediaItem.getMediaUrl());
    }

    /**
     * Returns the first free path. For example, a media name "Clip" and a URL without an extension
     * give "Clip.mp4", then "Clip (1).mp4", then "Clip (2).mp4" while earlier files exist. The
     * name is made valid for a file by FileTools, then shortened to 120 characters with an empty
     * ellipsis string.
     */
    private String getDownloadFilePath(String mediaUrl, String mediaName, String downloadFolder) {
        String ext = UrlTools.getFileNameExtensionFromUrl(mediaUrl);
        if (ext == null || ext.isEmpty()) {
            ext = "mp4";
        }

        File downloadDir = new File(downloadFolder);
        // Creates the folder chain if it is missing. The existence checks below then run inside
        // it.
        downloadDir.mkdirs();
        long i = 0;
        File downloadFile;
        do {
            String postfix = "";
            if (i != 0) {
                postfix  = " ("+Long.toString(i)+")";
            }
            final String shortFileName = StringTools.ellipsize(
                    FileTools.getValidFileName(mediaName),
                    MAX_DOWNLOAD_FILENAME_LENGTH, "");
            String downloadFileName = shortFileName+postfix+"."+ext;
            downloadFile = new File(downloadDir, downloadFileName);
            ++i;
        } while (downloadFile.exists());

        return downloadFile.getAbsolutePath();
    }

    /**
     * Sends the host of the playlist's restore URL, together with the app identifier, as
     * URL-encoded query values in an asynchronous request with no callback. A URL without a host
     * sends nothing, and the encoding IOException is only printed.
     */
    private void sendMediaStatistic(MediaDetectorPlaylist playlist) {
        try {
            String app = URLEncoder.encode(Config.SEND_MEDIA_STATISTIC_APP, "utf-8");
            Uri uri = Uri.parse(playlist.getRestoreURL());
            final String host = uri.getHost();
            if (host != null) {
                String encodedHost = URLEncoder.encode(host, "utf-8");
                String url = String.format(
                        "http://stats.example/avd/statistic/inc_host_visit_count.php?app=%s&host=%s",
                        app, encodedHost);
                new HttpRequest(url).sendAsynchronously(null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null playlist tells the delegate that a visible page has no media.
     */
    private void sendMediaInfo(MediaDetectorPlaylist playlist) {
        if (delegate != null) {
            delegate.mediaDetectorDialogDidReceiveMediaInfo(playlist);
        }
    }

    private void sendUrlForLoad(String url) {
        if (delegate != null) {
            delegate.mediaDetectorDialogLoadUrl(url);
        }
    }

    private void sendDownloadDelegateInfo(MediaDetectorItem mediaItem, int qualityItemIndex,
                                          String filePath) {
        if (delegate != null) {
            delegate.mediaDetectorDialogDownloadFile(mediaItem, qualityItemIndex, filePath);
        }
    }

    /**
     * DOWNLOAD mode matches neither branch, so the call does nothing in that mode.
     */
    private void sendPlayOrUpdateDelegateInfo(MediaDetectorItem mediaItem, int index) {
        if (delegate != null) {
            if (mode == Mode.PLAY) {
                delegate.mediaDetectorDialogPlayFile(mediaItem, index);
            } else if (mode == Mode.UPDATE) {
                delegate.mediaDetectorDialogUpdateFile(mediaItem, index);
            }
        }
    }

    /**
     * Page starts in the hidden detector are internal and are not forwarded.
     */
    @Override
    public void mediaWebBrowserDidStartLoadPage(MediaWebView webBrowser) {
        if ((webBrowser != mediaWebView) && (delegate != null)) {
            delegate.mediaDetectorDialogDidStartLoadingUrl(webBrowser.getUrl());
        }

    }

    /**
     * The finish notice is posted to the UI thread, together with the page URL and title read at
     * that time.
     */
    @Override
    public void mediaWebBrowserDidFinishLoadPage(final MediaWebView webBrowser) {
        if (webBrowser != mediaWebView && delegate != null) {
            runInUiThread(new Runnable() {
                @Override
                public void run() {
                    delegate.mediaDetectorDialogDidFinishLoadingUrl(webBrowser.getUrl(),
                            webBrowser.getTitle());
                }
            });
        }
    }

    /**
     * Returns true, so frames load for every web view and every touch type.
     */
    @Override
    public boolean mediaWebBrowserShouldStartLoadFrames(MediaWebView webBrowser, boolean isLongTouch) {
        return true;
    }

    /**
     * Returns true, so playlist parsing is allowed for every web view.
     */
    @Override
    public boolean mediaWebBrowserShouldStartParsePlaylist(MediaWebView webBrowser) {
        return true;
    }

    /**
     * The spinner is closed again by the detect-media or detect-nothing callbacks.
     */
    @Override
    public void mediaWebBrowserDidLongTouch(MediaWebView webBrowser) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog();
            }
        });
    }

    /**
     * CheckBannedHosts returns a message for a banned URL and null otherwise. A banned URL is
     * blocked at every frame level, but only a top-level page (frame level 0) closes the spinner,
     * shows the message and, for visible views, sends null media info. Blocked embedded frames
     * fail without any message.
     */
    @Override
    public boolean mediaWebBrowserShouldStartLoadPage(MediaWebView webBrowser, String url) {

        final String banMsg = CheckBannedHosts.getInstance().checkUrl(url);
        if (banMsg != null) {
            if (webBrowser.getFrameLevel() == 0) {
                if (webBrowser != mediaWebView) {
                    sendMediaInfo(null);
                }
                runInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeProgressDialog();
                        showBanMessage(banMsg);
                    }
                });
            }
            return false;
        }

        return true;
    }

    /**
     * A visible view's delegate gets null media info so it can clear its state. Both kinds of view
     * close the spinner and show the error alert.
     */
    @Override
    public void mediaWebBrowserDidError(MediaWebView webBrowser) {
        if (webBrowser != mediaWebView) {
            sendMediaInfo(null);
        }
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                closeProgressDialog();
                showErrorDialog();
            }
        });
    }

    /**
     * The visible flag comes from identity: any web view other than the hidden one counts as
     * visible.
     */
    @Override
    public void mediaWebBrowserDidDetectMedia(final MediaWebView webBrowser,
                                              final MediaDetectorPlaylist playlist,
                                              final boolean isLongTouch) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                closeProgressDialog();
                playlistHandler(playlist, isLongTouch, (webBrowser != mediaWebView));
            }
        });
    }

    /**
     * A visible page's plain load reports null to the delegate. A long touch reports nothing. The
     * alert appears only for the hidden detector.
     */
    @Override
    public void mediaWebBrowserDidDetectNothing(final MediaWebView webBrowser, boolean isLongTouch) {
        if (webBrowser != mediaWebView && !isLongTouch) {
            sendMediaInfo(null);
        }
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                closeProgressDialog();
                if (webBrowser == mediaWebView) {
                    showNothingDetectedDialog();
                }
            }
        });
    }


    /**
     * The target path is built from the chosen quality's URL and the item name before the delegate
     * is told. The full-screen banner is created once, reused on later calls, and shown only when
     * AdBannerHelper says it is time.
     */
    @Override
    public void downloadDialogDidOkClick(String downloadFolder, MediaDetectorItem mediaItem,
                              int qualityItemIndex) {
        if (mediaItem.getName().trim().length() == 0) {
            mediaItem.setName(MediaDetectorDialog.EMPTY_MEDIA_NAME);
        }

        // qualityItemIndex comes from DownloadDialog and indexes getQualityItems directly.
        String mediaUrl = mediaItem.getQualityItems().get(qualityItemIndex).getUrl();
        String mediaName = mediaItem.getName();
        String filePath = getDownloadFilePath(mediaUrl, mediaName, downloadFolder);
        sendDownloadDelegateInfo(mediaItem, qualityItemIndex, filePath);
        if (AdBannerHelper.isTimeToShowFullScreenBanner(activity)) {
            if (adFullscreenBanner == null) {
                adFullscreenBanner = AdBannerHelper.createFullScreenBanner(activity,
                        "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            }
            adFullscreenBanner.show();
        }
    }
}
