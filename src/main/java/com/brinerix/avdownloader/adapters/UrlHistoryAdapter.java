/*
 * Feeds a text field's drop-down with at most ten pages from the LastVisited history. The Filter
 * from getFilter asks the history for matches on a worker thread. publishResults then swaps in the
 * new list on the UI thread and notifies observers. getCount, getItem and getView all read that
 * swapped list, and each row uses a two-line platform layout.
 */
package com.brinerix.avdownloader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brinerix.avdownloader.logic.url_history.Item;
import com.brinerix.avdownloader.logic.url_history.LastVisited;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for the URL field: visited pages matching the typed text, shown as title and URL.
 */
public class UrlHistoryAdapter extends BaseAdapter implements Filterable {
    /**
     * Passed to the history query as its limit, so the drop-down never holds more than ten rows.
     */
    private static final int MAX_COUNT = 10;

    private LayoutInflater inflater;
    /**
     * Starts empty, so getCount is 0 until the first filter run publishes. It is only ever
     * replaced as a whole, never edited in place.
     */
    private List<Item> itemList = new ArrayList<>();

    public UrlHistoryAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // Ids are just positions, so they change each time a new filter result is published.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Recycled rows are reused; a row is inflated only when the list has none to give. Both
        // text views are set on every call, so no stale title or URL survives reuse.
        if (v == null) {
            v = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Item item = itemList.get(position);
        ((TextView) v.findViewById(android.R.id.text1)).setText(item.getTitle());
        ((TextView) v.findViewById(android.R.id.text2)).setText(item.getUrl());
        return v;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on a worker thread, so the result is copied into a new list.
                String filter = constraint == null ? null : constraint.toString();
                // A null constraint, such as a cleared field, is passed on to the history as null.
                List<Item> list = new ArrayList<>(LastVisited.getInstance().getFilteredList(filter, MAX_COUNT));
                FilterResults results = new FilterResults();
                results.values = list;
                results.count = list.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. Null values become an empty list, so getCount and getView
                // never see null.
                itemList = results.values != null ? (List<Item>) results.values : new ArrayList<Item>();
                notifyDataSetChanged();
            }

            // A chosen row puts its URL into the field.
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((Item) resultValue).getUrl();
            }
        };
    }
}
