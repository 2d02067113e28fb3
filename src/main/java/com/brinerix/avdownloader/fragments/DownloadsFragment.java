/*
 * Lists the download manager's tasks and lets the user open, pause, resume, retry or delete them.
 * List positions are passed straight to the manager as task indices. The rows are redrawn once a
 * second by a Timer that runs only between onStart and onStop. A tap opens the task's history
 * entry, while a long press shows a menu chosen by the task state.
 */
package com.brinerix.avdownloader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brinerix.avdownloader.R;
import com.brinerix.avdownloader.adapters.DownloadsAdapter;
import com.brinerix.avdownloader.common.Analytics;
import com.brinerix.avdownloader.logic.media_item_history.ActionHistoryItem;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.tasks.DownloadTask;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadsFragment extends Fragment
        implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    /**
     * Milliseconds between list refreshes, since Timer.schedule takes its period in milliseconds.
     */
    private static final long UPDATE_TIMER_INTERVAL = 1000; /*1 sec*/

    /**
     * Created on the main thread in onCreateView, so Runnables posted to it run there.
     */
    private Handler uiHandler;
    private Activity activity;
    private ListView listView;
    private View emptyTextView;

    private DownloadsAdapter adapter;
    private Timer updateTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        activity = getActivity();
        uiHandler = new Handler();
        View rootView = inflater.inflate(R.layout.fragment_downloads, container, false);
        emptyTextView = rootView.findViewById(R.id.downloadsEmptyTextView);
        listView = (ListView) rootView.findViewById(R.id.downloadsListView);
        adapter = new DownloadsAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        updateViewVisibility();
        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // A new Timer is created on every onStart and cancelled in onStop; the TimerTask runs off
        // the main thread, so view work is posted to uiHandler.
        updateTimer = new Timer();
        // Starts at once (delay 0) and repeats every UPDATE_TIMER_INTERVAL; invalidateViews
        // redraws the visible rows so progress changes show without a data-set change.
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listView != null) {
                            listView.invalidateViews();
                        }
                        updateViewVisibility();
                    }
                });
            }
        }, 0, UPDATE_TIMER_INTERVAL);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Timer.cancel drops all scheduled ticks, and no list refresh happens again until the next
        // onStart.
        updateTimer.cancel();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DownloadTask task = DownloadManagerInstance.getInstance().getTaskAtIndex(position);
        // Tasks without a history item do nothing on tap, and so do states not listed in the
        // switch, such as ERROR.
        if (task.getHistoryItem() != null) {
            Analytics.logEvent("Downloading task: play");
            ActionHistoryItem item = ActionHistoryItem.create(task.getHistoryItem());
            // DOWNLOADING and PAUSE go to openRemote, COMPLETE to openLocal.
            switch (task.getState()) {
                case DOWNLOADING:
                case PAUSE:
                    item.openRemote(activity);
                    break;

                case COMPLETE:
                    item.openLocal(activity);
                    break;
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
    {
        final DownloadTask task = DownloadManagerInstance.getInstance().getTaskAtIndex(position);
        if (task != null) {
            // Each menu has the state action at index 0 and delete at index 1, which the click
            // handler below relies on.
            final String[] downloadMenu = {
                    activity.getString(R.string.pause),
                    activity.getString(R.string.delete)
            };

            final String[] pauseMenu = {
                    activity.getString(R.string.resume),
                    activity.getString(R.string.delete)
            };

            final String[] errorMenu = {
                    activity.getString(R.string.download),
                    activity.getString(R.string.delete)
            };

            String[] menu;
            switch (task.getState()) {
                case DOWNLOADING:
                    menu = downloadMenu;
                    break;
                case PAUSE:
                    menu = pauseMenu;
                    break;
                case ERROR:
                    menu = errorMenu;
                    break;
                // Other states, such as COMPLETE, get no menu; returning true still consumes the
                // long press so no tap follows it.
                default:
                    return true;
            }

            String fileName = new File(task.getFilePath()).getName();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(fileName);
            builder.setCancelable(true);
            builder.setItems(menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item)
                {
                    if(item == 0) {
                        // The state is read again at click time, so if the task changed while the
                        // menu was open, choice 0 follows the new state; a task that completed in
                        // the meantime is neither paused nor resumed.
                        switch (task.getState()) {
                            case DOWNLOADING:
                                Analytics.logEvent("Downloading task: pause");
                                DownloadManagerInstance.getInstance().pauseTask(position);
                                break;
                            case PAUSE:
                            case ERROR:
                                Analytics.logEvent("Downloading task: resume/download");
                                DownloadManagerInstance.getInstance().resumeTask(position);
                                break;
                        }
                    }
                    else if (item == 1) {
                        Analytics.logEvent("Downloading task: delete");
                        DownloadManagerInstance.getInstance().deleteTask(position);
                    }

                    // Redraws at once rather than waiting for the next timer tick.
                    listView.invalidateViews();
                }
            });

            builder.show();
        }
        return true;
    }

    /**
     * Asks for confirmation and then deletes every task; the title is the third entry of
     * R.array.pages.
     */
    public void clear() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(activity.getResources().getStringArray(R.array.pages)[2])
                .setMessage(activity.getString(R.string.clear_dialog))
                .setCancelable(false)
                .setPositiveButton(activity.getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (DownloadManagerInstance.getInstance() != null) {
                                    DownloadManagerInstance.getInstance().deleteAllTasks();
                                }
                                // Only the adapter is notified here; the switch to the empty view
                                // comes with the next timer tick.
                                adapter.notifyDataSetChanged();
                                dialog.cancel();
                            }
                        }
                )
                .setNegativeButton(activity.getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
        builder.show();
    }

    /**
     * Shows the list only when the manager exists and has at least one task, otherwise the
     * empty-state view.
     */
    private void updateViewVisibility()
    {
        if (DownloadManagerInstance.getInstance() != null &&
            DownloadManagerInstance.getInstance().getTaskCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);
        }
        else {
            listView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }
}
