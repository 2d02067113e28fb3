/*
 * Lists the download manager's history entries, each wrapped as an action item that knows whether
 * its media is on the device. Items are held in a list fetched by updateData, which the
 * constructor calls once and which must be called again for the view to reflect later changes.
 * Local entries get a view or play button that opens the media and drops the entry from history
 * when opening fails. Other entries get a download button that hands the item to the main
 * activity's media detector dialog. Each row also shows the media name and a URL chosen by content
 * type.
 */
package com.brinerix.avdownloader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brinerix.avdownloader.MainActivity;
import com.brinerix.avdownloader.R;
import com.brinerix.avdownloader.common.Analytics;
import com.brinerix.avdownloader.logic.media_item_history.ActionHistoryItem;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.history.HistoryItem;

import java.util.ArrayList;

public class HistoryListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<HistoryItem> itemList;
    private Context context;

    public HistoryListAdapter(Context context) {
        this.context = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        updateData();
    }

    /**
     * Synchronized on the adapter; falls back to an empty list when no manager exists, so getCount
     * still has a list to size.
     */
    public synchronized void updateData() {
        if(DownloadManagerInstance.getInstance() != null)
        {
            itemList = DownloadManagerInstance.getInstance().getHistoryItemList();
        }
        else
            itemList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.history_cell, parent, false);
        }
        // A position past the held list returns the row with its previous or freshly inflated
        // contents untouched.
        if (position < itemList.size()) {
            final ActionHistoryItem item = getHistoryItem(position);

            ImageButton button = (ImageButton) v.findViewById(R.id.buttonPlayHistoryItem);

            // Images get a view icon, every other local content type a play icon.
            if(item.isLocal())
            {
                if(item.getContentType() == HistoryItem.ContentType.IMAGE)
                    button.setImageResource(R.drawable.ic_view);
                else
                    button.setImageResource(R.drawable.ic_play);
                button.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View arg0) {
                        Analytics.logEvent("History item: open (view/play)");
                        // A false result from open deletes the entry from history, provided a
                        // manager exists.
                        boolean res = item.open(context);
                        if(!res)
                        {
                            if(DownloadManagerInstance.getInstance() != null)
                                DownloadManagerInstance.getInstance().deleteHistoryItem(item);
                        }
                    }
                });
            }
            else {
                button.setImageResource(R.drawable.ic_download);

                // Non-local entries are downloaded again through the main activity's dialog, so
                // this branch requires the adapter's context to be that activity.
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Analytics.logEvent("History item: download");
                        ((MainActivity)context).getMediaDetectorDialog().download(item);
                    }
                });
            }

            ((TextView) v.findViewById(R.id.historyItemName)).setText(item.getMediaName());

            // Images show their media URL; all other types show the restore URL.
            String s = item.getContentType() == HistoryItem.ContentType.IMAGE ? item.getMediaUrl() : item.getRestoreUrl();
            ((TextView) v.findViewById(R.id.historyItemUrl)).setText(s);
        }

        return v;
    }

    private ActionHistoryItem getHistoryItem(int position) {
        HistoryItem historyItem = (HistoryItem) getItem(position);

        // A new wrapper is built from the raw history item on every call.
        return ActionHistoryItem.create(historyItem);
    }
}
