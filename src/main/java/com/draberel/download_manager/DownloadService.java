/*
 * Hosts a DownloadManager in a service and turns its delegate callbacks into three effects: a
 * foreground notification, a screen-dim wake lock held while any task downloads, and broadcast
 * intents. The broadcasts carry the task's size, history item and error. The first start intent
 * supplies the activity opened from the notification and the icon; until it arrives, no
 * notification is posted. Classes in this package reach the manager through DownloadServiceBinder.
 * onDestroy pauses all downloads, stops the progress timer and releases the wake lock.
 */
package com.draberel.download_manager;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.draberel.download_manager.tasks.DownloadTask;

import java.util.Timer;
import java.util.TimerTask;

public abstract class DownloadService extends Service implements DownloadManager.Delegate {
    public static final String INTENT_DOWNLOAD_SERVICE_FLAG_KEY = "INTENT_DOWNLOAD_SERVICE_FLAG_KEY";
    public static final String INTENT_MAIN_ACTIVITY_KEY = "INTENT_MAIN_ACTIVITY_KEY";
    public static final String INTENT_APP_ICON_ID_KEY = "INTENT_APP_ICON_ID_KEY";

    public static final String BROADCAST_ACTION_HISTORY_DID_UPDATE = "com.draberel.download_manager.history_did_updat";

    public static final String BROADCAST_ACTION_DOWNLOAD_TASK_DID_START_LOAD = "com.draberel.download_manager.task_did_start_load";
    public static final String BROADCAST_ACTION_DOWNLOAD_TASK_DID_FINISH_LOAD  = "com.draberel.download_manager.task_did_finish_load";
    public static final String BROADCAST_ACTION_DOWNLOAD_TASK_DID_DELETE = "com.draberel.download_manager.task_did_delete";
    public static final String BROADCAST_ACTION_DOWNLOAD_TASK_DID_ERROR = "com.draberel.download_manager.task_did_error";

    public static final String INTENT_HISTORY_ITEM_KEY = "INTENT_HISTORY_ITEM_KEY";
    public static final String INTENT_ERROR_DESCRIPTION_KEY = "INTENT_ERROR_DESCRIPTION_KEY";
    public static final String INTENT_DOWNLOADED_SIZE_IN_BYTES = "INTENT_DOWNLOADED_SIZE_IN_BYTES";

    private static final long PROGRESS_TIMER_INTERVAL = 1000;
    private static final int NOTIFICATION_ID = 1;

    private DownloadManager downloadManager = null;
    private Timer progressTimer = null;
    private Class<?> mainActivityClass = null;
    private int appIconId;
    private PowerManager.WakeLock wakeLock = null;


    @Override
    public void onCreate() {
        super.onCreate();
        // The manager receives the service both as its Delegate and as the Context for its
        // history.
        if (downloadManager == null) {
            downloadManager = new DownloadManager(this, this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // Only the first start intent sets the activity class and icon, and later ones are
            // ignored. The icon falls back to the system download-done drawable when the extra is
            // missing.
            if (mainActivityClass == null) {
                mainActivityClass = (Class<?>)intent.getSerializableExtra(INTENT_MAIN_ACTIVITY_KEY);
                appIconId = intent.getIntExtra(INTENT_APP_ICON_ID_KEY, android.R.drawable.stat_sys_download_done);
                setNotification();
            }
        }
        // START_REDELIVER_INTENT makes the system restart a killed service with its last intent,
        // so the notification settings are restored.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        downloadManager.shutdown();
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        releaseWakeLock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadServiceBinder();
    }

    // Delegate methods
    public void downloadManagerTaskDidStart(DownloadTask task) {
        // Each task callback refreshes the notification for the new downloading count, then
        // acquires or releases the wake lock based on that count.
        setNotification();
        startWakeLock();
        sendBroadcastToActivity(task, BROADCAST_ACTION_DOWNLOAD_TASK_DID_START_LOAD);
    }

    public void downloadManagerTaskDidFinish(DownloadTask task) {
        setNotification();
        stopWakeLock();
        sendBroadcastToActivity(task, BROADCAST_ACTION_DOWNLOAD_TASK_DID_FINISH_LOAD);
    }

    public void downloadManagerTaskDidDelete(DownloadTask task) {
        setNotification();
        stopWakeLock();
        sendBroadcastToActivity(task, BROADCAST_ACTION_DOWNLOAD_TASK_DID_DELETE);
    }

    public void downloadManagerTaskDidError(DownloadTask task) {
        setNotification();
        stopWakeLock();
        sendBroadcastToActivity(task, BROADCAST_ACTION_DOWNLOAD_TASK_DID_ERROR);
    }

    public void downloadManagerHistoryDidUpdate() {
        Intent intent = new Intent(BROADCAST_ACTION_HISTORY_DID_UPDATE);
        this.sendBroadcast(intent);
    }

    /**
     * Rebuilds the notification on each call. The small icon is the system download icon while
     * anything downloads, and the app icon otherwise. With exactly one download, a timer refreshes
     * its progress every second. With none or several, the timer stops and the text shows the
     * count with no progress bar.
     */
    private void setNotification() {
        if (mainActivityClass != null) {
            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                    appIconId);
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(getText(R.string.app_name));
            Intent notificationIntent = new Intent(this, mainActivityClass);
            notificationIntent.putExtra(INTENT_DOWNLOAD_SERVICE_FLAG_KEY, true);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);

            if (downloadManager.getDownloadingTaskCount() > 0) {
                mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            }
            else {
                mBuilder.setSmallIcon(appIconId);
            }

            if (downloadManager.getDownloadingTaskCount() == 1) {
                if (progressTimer == null) {
                    progressTimer = new Timer();
                    progressTimer.schedule(new TimerTask() {
                        public void run() {
                            // Locking the manager shares its monitor with the synchronized task
                            // methods, so the count and the task read here cannot change between
                            // check and read. The count is rechecked because it may have changed
                            // since the timer was scheduled.
                            synchronized(downloadManager) {
                                if (downloadManager.getDownloadingTaskCount() == 1) {
                                    DownloadTask task = downloadManager.getDownloadingTaskAtIndex(0);
                                    if (task != null) {
                                        String title = task.getProgressString(DownloadService.this);
                                        if (title != null) mBuilder.setContentText(title);
                                        // Total and downloaded sizes become the progress bar's
                                        // maximum and current value; false keeps the bar
                                        // determinate.
                                        mBuilder.setProgress(task.getAllSize(), task.getDownloadedSize(), false);
                                    }
                                    // Calling startForeground again with the same id replaces the
                                    // posted notification.
                                    startForeground(NOTIFICATION_ID, mBuilder.build());
                                }
                            }
                        }
                    }, 0, PROGRESS_TIMER_INTERVAL);
                }
            }
            else {
                if (progressTimer != null) {
                    progressTimer.cancel();
                    progressTimer = null;
                }
                String text = getString(R.string.download_manager_notification_content_text_format);
                // The format string receives the downloading count, for example 3 when three tasks
                // run.
                text = String.format(text, downloadManager.getDownloadingTaskCount());
                mBuilder.setContentText(text);
                mBuilder.setProgress(0, 0, false);
                startForeground(NOTIFICATION_ID, mBuilder.build());
            }
        }
    }

    private void startWakeLock() {
        // stopWakeLock releases only when nothing is downloading. The null check means at most one
        // lock is held however many tasks start.
        stopWakeLock();
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "DownloadServiceWakelock");
            wakeLock.acquire();
        }
    }

    private void stopWakeLock() {
        // The lock is released only when the downloading list is empty, so finishing one of two
        // tasks keeps it held.
        if (downloadManager != null && downloadManager.getDownloadingTaskCount() == 0) {
            releaseWakeLock();
        }
    }

    private void releaseWakeLock() {
        // The isHeld check avoids releasing a lock that is no longer held, which would throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
                wakeLock = null;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendBroadcastToActivity(DownloadTask task, String action) {
        Intent intent = new Intent(action);
        // A null task comes from deleteAllTasks, so the broadcast then carries only its action.
        if (task != null) {
            intent.putExtra(INTENT_DOWNLOADED_SIZE_IN_BYTES, task.getDownloadedSizeInBytes());
            if (task.getHistoryItem() != null) {
                intent.putExtra(INTENT_HISTORY_ITEM_KEY, task.getHistoryItem());
            }
            if (task.getLastError() != null) {
                intent.putExtra(INTENT_ERROR_DESCRIPTION_KEY, task.getLastError());
            }
        }
        this.sendBroadcast(intent);
    }

    public class DownloadServiceBinder extends Binder {
        /**
         * The method is package-private, so only classes in this package, such as
         * DownloadManagerInstance, can fetch the manager.
         */
        DownloadManager getDownloadManagerInstance() {
            return downloadManager;
        }
    }
}
