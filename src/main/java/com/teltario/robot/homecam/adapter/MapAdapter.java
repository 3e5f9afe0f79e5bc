package com.teltario.robot.homecam.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.teltario.robot.homecam.R;

import java.util.List;

/**
 * The room names of the home map, one per row in R.id.hc_map_title, where MapSelectDialog reads
 * the picked name from. It shows the caller's list itself.
 */
public class MapAdapter extends ArrayAdapter<String> {

    public MapAdapter(Context context, List<String> names) {
        super(context, R.layout.hc_map_item, R.id.hc_map_title, names);
    }
}
