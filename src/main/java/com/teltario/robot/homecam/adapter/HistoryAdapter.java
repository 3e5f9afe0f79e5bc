package com.teltario.robot.homecam.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltario.robot.homecam.model.SpeakLog;

import java.util.List;

/**
 * The speak-out history: one row per sent text. It shows the caller's list itself, so rows added
 * to that list later appear on the next layout.
 */
public class HistoryAdapter extends ArrayAdapter<SpeakLog> {

    public HistoryAdapter(Context context, List<SpeakLog> logs) {
        super(context, android.R.layout.simple_list_item_1, logs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getMessage());
        return row;
    }
}
