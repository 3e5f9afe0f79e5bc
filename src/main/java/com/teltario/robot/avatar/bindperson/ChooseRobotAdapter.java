/*
 * Builds one list of [name, state] rows, the account's robots first and then the server search
 * names, and serves a filtered copy of it to the list view. setRobotNames rebuilds the full list
 * and resets the shown rows to all of it. The Filter works on a snapshot of the full list on a
 * background thread and swaps its result in on the UI thread. getCount, getItem and getView always
 * read the shown rows, so positions refer to the filtered list.
 */
package com.teltario.robot.avatar.bindperson;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.teltario.robot.avatar.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Robots to pick from: the robots this account already has (with their state text) and the robot
 * names the server search found (empty state, the only rows that can be bound). The filter keeps
 * the rows whose name contains the typed text, ignoring case.
 */
public class ChooseRobotAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final List<String[]> allRows = new ArrayList<>();
    private List<String[]> shownRows = new ArrayList<>();
    private final String[] localNames;
    private final String[] localStates;

    public ChooseRobotAdapter(Context context, ArrayList<String> serverNames, String[] localNames, String[] localStates) {
        this.context = context;
        this.localNames = localNames;
        this.localStates = localStates;
        setRobotNames(serverNames);
    }

    /**
     * localNames and localStates are read by the same index, so localStates must be at least as
     * long as localNames. A name seen earlier is skipped: local [A] and server [B, A, B] give rows
     * A (with its state) and B (empty state).
     */
    public void setRobotNames(ArrayList<String> serverNames) {
        allRows.clear();
        List<String> known = new ArrayList<>();
        if (localNames != null) {
            for (int i = 0; i < localNames.length; i++) {
                allRows.add(new String[]{localNames[i], localStates[i]});
                known.add(localNames[i]);
            }
        }
        for (String name : serverNames) {
            if (!known.contains(name)) {
                allRows.add(new String[]{name, ""});
                known.add(name);
            }
        }
        // A copy, not allRows itself, so clearing allRows on the next call doesn't empty the list
        // the view is showing.
        shownRows = new ArrayList<>(allRows);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownRows.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns only the robot name, taken from the filtered rows.
        return shownRows.get(position)[0];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.robot_choose_adapter, parent, false);
        ((TextView) row.findViewById(R.id.robot_choose_adapter_name_text)).setText(shownRows.get(position)[0]);
        ((TextView) row.findViewById(R.id.robot_choose_adapter_status_text)).setText(shownRows.get(position)[1]);
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                String typed = text == null ? "" : text.toString().toLowerCase(Locale.ROOT);
                List<String[]> rows = new ArrayList<>();
                // Copies allRows before looping, since this runs off the UI thread while
                // setRobotNames may change the list. A null or empty text matches every row,
                // because every string contains "".
                for (String[] row : new ArrayList<>(allRows)) {
                    if (row[0].toLowerCase(Locale.ROOT).contains(typed)) {
                        rows.add(row);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = rows;
                results.count = rows.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                shownRows = (List<String[]>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
