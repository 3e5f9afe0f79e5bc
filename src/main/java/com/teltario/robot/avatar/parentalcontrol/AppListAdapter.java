/*
 * Turns a list of AppItem records into list rows, each showing an icon, a name and a checkbox. Row
 * views are recycled, and their child views are kept in a ViewHolder stored as the row's tag.
 * Icons are read only from a shared LruCache keyed by package name. toggleChecked flips an item's
 * flag in the backing list and calls notifyDataSetChanged so that visible rows redraw.
 */
package com.teltario.robot.avatar.parentalcontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.robot.avatar.R;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater = null;
    private ArrayList<AppItem> apps;
    private LruCache<String, Bitmap> iconCache;

    @Override
    public Object getItem(int position) {
        return getApp(position);
    }

    /**
     * The list is kept by reference, not copied, so the caller and getApps see the same AppItem
     * objects and their checked flags.
     */
    public AppListAdapter(Context context, ArrayList<AppItem> list, LruCache<String, Bitmap> iconCache) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        apps = list;
        this.iconCache = iconCache;
    }

    public int getCount() {
        return apps.size();
    }

    public AppItem getApp(int position) {
        return apps.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row is inflated only when no recycled view is passed in. Its three child views are
        // looked up once and stored in the tag, so reused rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.robot_parentalcontrol_app_listitem, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb1);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AppItem app = apps.get(position);

        // On a cache miss the placeholder is set explicitly, so a recycled row never keeps the
        // previous app's icon.
        Bitmap bitmap = iconCache.get(app.getPackageName());
        if (bitmap != null) {
            holder.icon.setImageBitmap(bitmap);
        } else {
            holder.icon.setImageResource(R.drawable.asus_zenbomobile_qqlogo);
        }

        holder.name.setText(app.getName());

        // The checkbox is set in both branches for the same reason: a reused row must not carry
        // over another item's state.
        if (app.isChecked()) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        return convertView;
    }

    public ArrayList<AppItem> getApps() {
        return apps;
    }

    public void toggleChecked(int position) {
        AppItem item = apps.get(position);
        item.setChecked(!item.isChecked());
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the current list order.
        return position;
    }

    class ViewHolder {
        CheckBox checkBox;
        ImageView icon;
        TextView name;
    }
}
