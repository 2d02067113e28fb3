/*
 * Shows the download manager's history list with an empty-state view, opening an entry on tap and
 * offering open, delete and, for remote media, update-link actions on long press. reload() pulls
 * fresh data into the adapter and recomputes visibility, and it runs after each change this
 * fragment makes to the history. An entry that fails to open is deleted from history. The
 * update-link action needs the host activity to be a MainActivity, because it hands the entry to
 * that activity's media detector dialog.
 */
package com.brinerix.avdownloader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brinerix.avdownloader.MainActivity;
import com.brinerix.avdownloader.R;
import com.brinerix.avdownloader.adapters.HistoryListAdapter;
import com.brinerix.avdownloader.common.Analytics;
import com.brinerix.avdownloader.logic.media_item_history.ActionHistoryItem;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.history.HistoryItem;

public class HistoryFragment extends Fragment
        implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    private Activity activity;
    private ListView listView;
    private View emptyTextView;
    private HistoryListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        activity = getActivity();

        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        emptyTextView = rootView.findViewById(R.id.historyEmptyTextView);
        listView = (ListView) rootView.findViewById(R.id.historyListView);
        adapter = new HistoryListAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);

        // Sets the initial list or empty state; later changes come through reload().
        updateViewVisibility();

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * updateData refreshes the adapter's data before notifyDataSetChanged, so the list redraws
     * with the current history; visibility is then recomputed from the manager's list.
     */
    public void reload()
    {
        adapter.updateData();
        adapter.notifyDataSetChanged();

        updateViewVisibility();
    }

    /**
     * Asks for confirmation before clearing the whole history; the title is the second entry of
     * R.array.pages, and the dialog cannot be dismissed without a choice.
     */
    public void clear() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getStringArray(R.array.pages)[1])
                .setMessage(activity.getString(R.string.clear_dialog))
                .setCancelable(false)
                .setPositiveButton(activity.getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (DownloadManagerInstance.getInstance() != null) {
                                    DownloadManagerInstance.getInstance().clearHistory();
                                }
                                HistoryFragment.this.reload();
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

    private void updateViewVisibility()
    {
        // The list is shown only when the manager exists and its history list is non-empty.
        if (DownloadManagerInstance.getInstance() != null &&
            DownloadManagerInstance.getInstance().getHistoryItemList().size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);
        }
        else {
            listView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the item cannot be opened, it is removed from history and the list reloaded at once,
     * since the adapter shows the manager's own list.
     */
    private void openItemAtPosition(int position)
    {
        // getItemAtPosition returns the adapter's item, cast here to HistoryItem.
        HistoryItem historyItem = (HistoryItem)listView.getItemAtPosition(position);
        ActionHistoryItem actionHistoryItem = ActionHistoryItem.create(historyItem);

        // A false result means the item could not be opened, which triggers the removal below.
        boolean res = actionHistoryItem.open(activity);
        if (res == false) {
            if (DownloadManagerInstance.getInstance() != null) {
                DownloadManagerInstance.getInstance().deleteHistoryItem(historyItem);
            }
            reload();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Analytics.logEvent("History item: open (view/play)");
        openItemAtPosition(position);
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
    {
        // Captured as final so the menu handler acts on the entry that was pressed, even if the
        // list changes before a choice is made.
        final HistoryItem historyItem = (HistoryItem)listView.getItemAtPosition(position);
        final ActionHistoryItem actionHistoryItem = ActionHistoryItem.create(historyItem);

        String playOpenText;
        // MEDIA entries are labelled play, and every other content type is labelled open.
        if (historyItem.getContentType() == HistoryItem.ContentType.MEDIA) {
            playOpenText = activity.getString(R.string.play);
        }
        else {
            playOpenText = activity.getString(R.string.open);
        }

        String[] menu;
        // The third, update-link entry is offered only for media that is not local, so case 2
        // below can only be chosen for those.
        if (!actionHistoryItem.isLocal() &&
            (actionHistoryItem.getContentType() == HistoryItem.ContentType.MEDIA)) {

            menu = new String[]{
                    playOpenText,
                    activity.getString(R.string.delete),
                    activity.getString(R.string.update_link)
            };
        }
        else {
            menu = new String[]{
                    playOpenText,
                    activity.getString(R.string.delete)
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(historyItem.getMediaName());
        builder.setCancelable(true);
        builder.setItems(menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                switch (item) {
                    case 0:
                        Analytics.logEvent("History item: open (view/play)");
                        // Same path as a tap, including deletion when opening fails.
                        openItemAtPosition(position);
                        break;

                    case 1:
                        Analytics.logEvent("History item: delete");
                        if (DownloadManagerInstance.getInstance() != null) {
                            DownloadManagerInstance.getInstance().deleteHistoryItem(historyItem);
                        }
                        // As in clear(), the list is reloaded at once.
                        HistoryFragment.this.reload();
                        break;

                    case 2:
                        Analytics.logEvent("History item: update link");
                        // The cast requires the hosting activity to be a MainActivity, whose media
                        // detector dialog receives the entry through update.
                        MainActivity mainActivity = (MainActivity) HistoryFragment.this.activity;
                        mainActivity.getMediaDetectorDialog().update(historyItem);
                        break;
                }
            }
        });

        builder.show();

        // Always true, consuming the long press so onItemClick does not also fire.
        return true;
    }
}
