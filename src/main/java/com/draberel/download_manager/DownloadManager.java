/*
 * Runs download tasks on a shared thread pool and keeps two lists: every task it holds, and the
 * subset currently downloading. Callers add, delete, pause and resume tasks by their index in the
 * full list. Each task reports back through the DownloadTaskDelegate callbacks, which drop it from
 * the downloading list and, on success, store its history item. Every change is passed on to the
 * optional Delegate. List changes go through methods synchronized on the manager, and other code
 * can lock the manager to read the lists consistently.
 */
package com.draberel.download_manager;

import android.content.Context;

import com.draberel.download_manager.history.HistoryItem;
import com.draberel.download_manager.history.HistoryManager;
import com.draberel.download_manager.tasks.DownloadTask;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager implements DownloadTask.DownloadTaskDelegate {
    public interface Delegate {
        void downloadManagerHistoryDidUpdate();

        void downloadManagerTaskDidStart(DownloadTask task);
        void downloadManagerTaskDidFinish(DownloadTask task);
        void downloadManagerTaskDidDelete(DownloadTask task);
        void downloadManagerTaskDidError(DownloadTask task);
    }

    /**
     * Core and maximum sizes are equal and the queue is unbounded, so at most 50 tasks run at once
     * and later ones wait in the queue.
     */
    private static final int CORE_POOL_SIZE = 50;
    private static final int MAXIMUM_POOL_SIZE = 50;
    private static final int KEEP_ALIVE_TIME = 1;

    private Delegate delegate;
    private HistoryManager historyManager;

    private ArrayList<DownloadTask> taskList;
    private ArrayList<DownloadTask> downloadingTaskList;

    private BlockingQueue<Runnable> queue;
    private ThreadPoolExecutor threadPoolExecutor;

    public DownloadManager(Delegate delegate, Context context) {
        this.delegate = delegate;
        taskList = new ArrayList<DownloadTask>();
        downloadingTaskList = new ArrayList<DownloadTask>();

        queue = new LinkedBlockingQueue<Runnable>();
        threadPoolExecutor = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE,
                KEEP_ALIVE_TIME,
                TimeUnit.SECONDS,
                queue
        );

        historyManager = new HistoryManager(context);
        // The history list is refreshed once at construction, before any caller reads it.
        historyManager.updateItemList();
    }

    public ArrayList<HistoryItem> getHistoryItemList() {
        return historyManager.getHistoryItemList();
    }

    public void addHistoryItem(HistoryItem item) {
        if (item != null) {
            historyManager.addHistoryItem(item);
            if (delegate != null) {
                delegate.downloadManagerHistoryDidUpdate();
            }
        }
    }

    public void deleteHistoryItem(HistoryItem historyItem) {
        if (historyItem != null) {
            historyManager.deleteHistoryItem(historyItem);
            if (delegate != null) {
                delegate.downloadManagerHistoryDidUpdate();
            }
        }
    }

    public void clearHistory() {
        historyManager.clearHistory();
        if (delegate != null) {
            delegate.downloadManagerHistoryDidUpdate();
        }
    }

    public int getTaskCount() {
        return taskList.size();
    }

    public int getDownloadingTaskCount() {
        return downloadingTaskList.size();
    }

    /**
     * Returns null for an out-of-range index instead of throwing, so callers must check the
     * result.
     */
    public DownloadTask getTaskAtIndex(int index) {
        if (index >= 0 && index < taskList.size()) {
            return taskList.get(index);
        } else {
            return null;
        }
    }

    public DownloadTask getDownloadingTaskAtIndex(int index) {
        if (index >= 0 && index < downloadingTaskList.size()) {
            return downloadingTaskList.get(index);
        } else {
            return null;
        }
    }

    synchronized public void addTask(DownloadTask task) {
        // Only tasks already in the DOWNLOADING state are accepted; any other task is ignored
        // without notice. The delegate is set before execute so the task's callbacks reach this
        // manager.
        if (task.getState() == DownloadTask.State.DOWNLOADING) {
            task.setDelegate(this);
            taskList.add(task);
            downloadingTaskList.add(task);
            threadPoolExecutor.execute(task);
            if (delegate != null) {
                delegate.downloadManagerTaskDidStart(task);
            }
        }
    }

    synchronized public void deleteTask(int index) {
        if (index >= 0 && index < taskList.size()) {
            DownloadTask task = taskList.get(index);
            // Running or paused tasks are cancelled first; tasks in any other state are just
            // dropped from both lists.
            if (task.getState() == DownloadTask.State.DOWNLOADING|| task.getState() == DownloadTask.State.PAUSE) {
                task.cancel();
            }
            taskList.remove(task);
            downloadingTaskList.remove(task);
            if (delegate != null) {
                delegate.downloadManagerTaskDidDelete(task);
            }
        }
    }

    synchronized public void deleteAllTasks() {
        // stop all downloading tasks
        for (DownloadTask task: downloadingTaskList) {
            if (task != null) task.cancel();
        }
        taskList.clear();
        downloadingTaskList.clear();
        if (delegate != null) {
            // A null task tells the delegate that every task was deleted; DownloadService then
            // broadcasts without task extras.
            delegate.downloadManagerTaskDidDelete(null);
        }
    }

    public void pauseTask(int index) {
        if (index >= 0 && index < taskList.size()) {
            DownloadTask task = taskList.get(index);
            task.pause();
        }
    }

    synchronized public void resumeTask(int index) {
        if (index >= 0 && index < taskList.size()) {
            DownloadTask task = taskList.get(index);
            // The contains check keeps a resumed task from appearing twice in the downloading
            // list, while the same Runnable is handed to the pool again.
            if (!downloadingTaskList.contains(task)) {
                downloadingTaskList.add(task);
            }
            threadPoolExecutor.execute(task);
            if (delegate != null) {
                delegate.downloadManagerTaskDidStart(task);
            }
        }
    }

    synchronized public void downloadTaskDidFinish(DownloadTask task)
    {
        // Removal comes first, so the delegate sees the updated downloading count. The history
        // update is announced before the finish event.
        downloadingTaskList.remove(task);
        addHistoryItem(task.getHistoryItem());
        if (delegate != null) {
            delegate.downloadManagerTaskDidFinish(task);
        }
    }

    synchronized public void downloadTaskDidError(DownloadTask task)
    {
        downloadingTaskList.remove(task);
        if (delegate != null) {
            delegate.downloadManagerTaskDidError(task);
        }
    }

    /**
     * Called when the service ends: running tasks are paused, which keeps their files, and the
     * pool's threads end once those tasks return.
     */
    synchronized public void shutdown() {
        // Iterating a copy leaves the loop unaffected if the downloading list changes while tasks
        // pause.
        for (DownloadTask task : new ArrayList<DownloadTask>(downloadingTaskList)) {
            task.pause();
        }
        threadPoolExecutor.shutdown();
    }
}
