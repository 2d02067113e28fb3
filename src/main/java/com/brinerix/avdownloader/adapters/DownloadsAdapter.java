/*
 * Feeds a list view with one row per task held by the shared download manager, reading the count
 * and the items straight from it instead of keeping a local copy. Each row shows the file name, a
 * progress bar scaled from downloaded to total size, and a text progress string. The row's single
 * button takes an icon chosen from the task state. Tapping it pauses, resumes or deletes the task
 * at that row's position, depending on the state read at tap time.
 */
package com.brinerix.avdownloader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinerix.avdownloader.R;
import com.brinerix.avdownloader.common.Analytics;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.tasks.DownloadTask;

import java.io.File;

public class DownloadsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    public DownloadsAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Zero when the manager singleton has not been created yet, so the list shows as empty.
        return DownloadManagerInstance.getInstance() == null ? 0 : DownloadManagerInstance.getInstance().getTaskCount();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this does not check the manager for null.
        return DownloadManagerInstance.getInstance().getTaskAtIndex(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a task's id changes when tasks before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given and inflates the cell layout only otherwise.
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.downloads_cell, parent, false);
        }

        final DownloadTask task = getTask(position);

        final ImageButton button = (ImageButton) v.findViewById(R.id.buttonDownload);
        // A new listener is set on every bind, so a recycled row's button acts on the task and
        // position of its current binding.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // State is read at tap time, not at bind time, and the icon is swapped at once so
                // the button shows the next action before any rebind.
                if(task.getState() == DownloadTask.State.DOWNLOADING)
                {
                    Analytics.logEvent("Downloading task: pause");
                    DownloadManagerInstance.getInstance().pauseTask(position);
                    button.setImageResource(R.drawable.ic_play);
                }
                else if(task.getState() == DownloadTask.State.PAUSE || task.getState() == DownloadTask.State.ERROR)
                {
                    Analytics.logEvent("Downloading task: resume/download");
                    DownloadManagerInstance.getInstance().resumeTask(position);
                    button.setImageResource(R.drawable.ic_pause);
                }
                else if(task.getState() == DownloadTask.State.COMPLETE)
                {
                    Analytics.logEvent("Downloading task: delete");
                    DownloadManagerInstance.getInstance().deleteTask(position);
                }
            }
        });

        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBarDownloading);
        // Max and progress come from the same task, so a task with 40 of 100 units done shows the
        // bar at 40 percent.
        progressBar.setMax(task.getAllSize());
        progressBar.setProgress(task.getDownloadedSize());

        TextView progressTextView = (TextView) v.findViewById(R.id.textViewDownloading);
        progressTextView.setText(task.getProgressString(context));

        TextView fileNameTextView = (TextView) v.findViewById(R.id.textViewFileName);
        // Only the last path segment is shown; a path ending in /Download/clip.mp4 shows clip.mp4.
        fileNameTextView.setText(new File(task.getFilePath()).getName());

        // A state matched by none of these branches keeps whatever bar visibility and icon the
        // recycled row already had.
        if (task.getState() == DownloadTask.State.DOWNLOADING) {
            progressBar.setVisibility(View.VISIBLE);

            if(task.getType() == DownloadTask.Type.STREAM_LIVE)
            {
                // Live streams show a stop icon, yet a tap still goes through the pause branch of
                // the click handler.
                button.setImageResource(R.drawable.ic_stop);
            }
            else
            {
                button.setImageResource(R.drawable.ic_pause);
            }
        } else if(task.getState() == DownloadTask.State.ERROR) {
            // Error rows hide the bar and offer play, which the click handler maps to resume.
            progressBar.setVisibility(View.GONE);
            button.setImageResource(R.drawable.ic_play);
        } else if (task.getState() == DownloadTask.State.PAUSE) {
            progressBar.setVisibility(View.VISIBLE);
            button.setImageResource(R.drawable.ic_play);
        } else if (task.getState() == DownloadTask.State.COMPLETE) {
            progressBar.setVisibility(View.GONE);
            button.setImageResource(R.drawable.ic_delete);
        }

        return v;
    }

    private DownloadTask getTask(int position) {
        return (DownloadTask) getItem(position);
    }
}
