/*
 * Binds a list of ScheduleItem entries to rows of a list view and draws each row as one step of a
 * vertical timeline. Row views are recycled: a ViewHolder is built once per inflated row, stored
 * in the view's tag and reused when the list hands the view back. Each bind sets the icon from the
 * shared bitmap cache (keyed by the item's package name), the time, the location and the text. It
 * then hides the location line when it is empty and shows or hides the connector lines above and
 * below the icon, depending on where the row sits in the list.
 */
package com.teltario.robot.avatar.parentalcontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.robot.avatar.R;

import java.util.ArrayList;

public class TodoListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater = null;
    /**
     * Holds the caller's list by reference, not a copy, so changes to it, including those made
     * through getItems, reach the adapter's rows.
     */
    private ArrayList<ScheduleItem> items;
    /**
     * Keyed by package name; a miss returns null, and setImageBitmap(null) leaves the row with no
     * icon.
     */
    private LruCache<String, Bitmap> bitmapCache;

    public TodoListAdapter(Context context, ArrayList<ScheduleItem> items,
                           LruCache<String, Bitmap> bitmapCache) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.bitmapCache = bitmapCache;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order and are not stable when items
        // are inserted or removed.
        return position;
    }

    public ArrayList<ScheduleItem> getItems() {
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Inflation and the findViewById lookups run only for a new row; a recycled row gets its
        // holder back from the tag set below.
        if (convertView == null) {
            final LayoutInflater layoutInflater = inflater;
            convertView = layoutInflater.inflate(
                    R.layout.robot_parentalcontrol_todo_listitem
                    , null);

            viewHolder = new ViewHolder();
            viewHolder.iconLayout = (RelativeLayout) convertView.findViewById(R.id.rl_app_icon);
            viewHolder.appIcon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.whereView = (TextView) convertView.findViewById(R.id.tv_where);
            viewHolder.thingView = (TextView) convertView.findViewById(R.id.tv_thing);
            viewHolder.topLine = convertView.findViewById(R.id.line_top);
            viewHolder.bottomLine = convertView.findViewById(R.id.line_bottom);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        final ScheduleItem item = items.get(position);
        // Every view the holder touches is set again on each bind, because a recycled row still
        // shows the previous item's icon, text and visibility.
        viewHolder.appIcon.setImageBitmap(bitmapCache.get(item.getPackageName()));
        viewHolder.timeView.setText(item.getTime());
        viewHolder.whereView.setText(item.getWhere());
        viewHolder.thingView.setText(item.getThing());
        // Forces the icon container to 62dp, converted to pixels for the current screen (for
        // example 124 px at density 2.0). The cast needs the container's parent to be a
        // LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.iconLayout.getLayoutParams();
        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                62, context.getResources().getDisplayMetrics());
        viewHolder.iconLayout.setLayoutParams(lp);
        Log.d("zxc", "getCount() = "+ getCount() + ", position = " + position);

        // Tests the text the view now shows, so a null or empty location hides the line. The time
        // is then centred vertically instead of sitting at the bottom above the location.
        if ("".equalsIgnoreCase(viewHolder.whereView.getText().toString())) {
            viewHolder.whereView.setVisibility(View.GONE);
            viewHolder.timeView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        } else {
            viewHolder.whereView.setVisibility(View.VISIBLE);
            viewHolder.timeView.setGravity(Gravity.END | Gravity.BOTTOM);
        }

        // Both lines are reset to visible first so that a recycled row does not keep a hidden
        // line. With 3 rows, row 0 shows only the bottom line, row 1 shows both and row 2 shows
        // only the top line. A single row shows neither.
        if (getCount() > 1) {
            viewHolder.topLine.setVisibility(View.VISIBLE);
            viewHolder.bottomLine.setVisibility(View.VISIBLE);
            if (position == getCount() - 1) {
                viewHolder.bottomLine.setVisibility(View.GONE);
            }
            if (position == 0) {
                viewHolder.topLine.setVisibility(View.GONE);
            }
        } else {
            viewHolder.topLine.setVisibility(View.GONE);
            viewHolder.bottomLine.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches a row's child views, so a bind costs no view lookups.
     */
    class ViewHolder {
        ImageView appIcon;
        TextView timeView;
        TextView whereView;
        TextView thingView;
        View topLine;
        View bottomLine;
        RelativeLayout iconLayout;
    }
}
