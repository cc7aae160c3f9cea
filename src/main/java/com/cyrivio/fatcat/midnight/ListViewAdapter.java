/*
 * Feeds a ListView from a list of string maps, one row per map. getCount and getItem read the list
 * passed in, and getView fills the four TextViews of a list_row layout from the entries First,
 * Second, Third and Fourth. It reuses the row the ListView hands back when there is one and
 * inflates a new one only otherwise.
 */
package com.cyrivio.fatcat.midnight;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row per player, showing its "First" to "Fourth" entries in that order.
 */
public class ListViewAdapter extends BaseAdapter
{
    private final Activity activity;
    /**
     * Kept by reference, not copied, so later edits to the caller's list change the rows that are
     * shown.
     */
    private final ArrayList<HashMap<String, String>> list;

    public ListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the place in the list, not the player.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(R.layout.list_row, parent, false);
        HashMap<String, String> row = list.get(position);
        ((TextView) convertView.findViewById(R.id.first)).setText(row.get("First"));
        ((TextView) convertView.findViewById(R.id.second)).setText(row.get("Second"));
        ((TextView) convertView.findViewById(R.id.third)).setText(row.get("Third"));
        ((TextView) convertView.findViewById(R.id.fourth)).setText(row.get("Fourth"));
        return convertView;
    }
}
