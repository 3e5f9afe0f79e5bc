/*
 * Lists one row per ringtone setting, each showing a category label next to the ringtone name
 * chosen for it. Item i reads categories and ringtoneNames at the same index, and recycled rows
 * reuse their views through a holder stored in the view tag.
 */
package com.teltario.robot.avatar.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltario.robot.avatar.R;

import java.util.ArrayList;

public class RingtoneSettingAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Parallel to ringtoneNames and must hold at least as many entries, or getView throws
     * IndexOutOfBoundsException for the extra rows.
     */
    private ArrayList<String> categories;
    private ArrayList<String> ringtoneNames;

    public RingtoneSettingAdapter(Context context, ArrayList<String> categories, ArrayList<String> ringtoneNames) {
        inflater = LayoutInflater.from(context);
        this.categories = categories;
        this.ringtoneNames = ringtoneNames;
    }

    /**
     * The row count is taken from ringtoneNames alone; categories plays no part in it.
     */
    @Override
    public int getCount() {
        return ringtoneNames.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return ringtoneNames.get(position);
    }

    private class CategoryViewHolder {
        TextView categoryView;
        TextView ringtoneView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CategoryViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.robot_ringtone_setting_item, parent, false);
            holder = new CategoryViewHolder();
            holder.categoryView = (TextView)convertView.findViewById(R.id.tv_category);
            holder.ringtoneView = (TextView)convertView.findViewById(R.id.tv_ringtone);
            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }

        // Both texts are set on every bind so that a recycled row never shows the previous row's
        // labels.
        holder.categoryView.setText(categories.get(position));
        holder.ringtoneView.setText(ringtoneNames.get(position));

        return convertView;
    }
}
