/*
 * Binds call-log entries to ListView rows and reuses each row's views through LogViewHolder. For
 * each position, getView reads the ContactItem and shows its number, or the unknown-user text when
 * there is none. It colours missed calls red, formats the getAccountName value through
 * UiHelper.formatDateTime, and sets the avatar and call-type icon. setSelectable switches
 * selection mode, and each row's check box follows the ListView's own checked state for that
 * position.
 */
package com.teltario.robot.contentprovider.ui.logcontact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.robot.contentprovider.R;
import com.teltario.robot.contentprovider.type.CallType;
import com.teltario.robot.contentprovider.ui.model.ContactItem;
import com.teltario.robot.contentprovider.ui.utils.UiHelper;

import java.util.List;

public class LogAdapter extends BaseAdapter {
    private Context context;

    private LayoutInflater inflater;

    private String unknownUserText;
    private List<ContactItem> logs;

    /**
     * The adapter keeps no selection of its own; ListView.isItemChecked decides which check box
     * image each row shows.
     */
    private ListView listView;

    private Context appContext;

    /**
     * Starts false in the constructor; rows show check boxes only while it is true.
     */
    private Boolean selectable;

    public class LogViewHolder {
        private CheckBox checkBox;
        private ImageView photo;
        private TextView nameText;
        private TextView dateTimeText;
        private ImageView typeIcon;

        public LogViewHolder(CheckBox checkBox, ImageView photo, TextView nameText,
                             TextView dateTimeText, ImageView typeIcon) {
            this.checkBox = checkBox;
            this.photo = photo;
            this.nameText = nameText;
            this.dateTimeText = dateTimeText;
            this.typeIcon = typeIcon;
        }

        /**
         * When selection is off, the box is hidden and given the unselected background. When it is
         * on, the background follows isItemChecked for this position, so every
         * notifyDataSetChanged redraws each visible box to match the ListView.
         */
        public void bind(Boolean selectable, int position) {
            if (!selectable) {
                checkBox.setBackground(ContextCompat.getDrawable(LogAdapter.this.context, R.drawable.up_btn_asus_toby_checkbox_unselect));
                checkBox.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.VISIBLE);
                if (listView.isItemChecked(position)) {
                    checkBox.setBackground(ContextCompat.getDrawable(LogAdapter.this.context, R.drawable.up_btn_asus_toby_checkbox_select));
                } else {
                    checkBox.setBackground(ContextCompat.getDrawable(LogAdapter.this.context, R.drawable.up_btn_asus_toby_checkbox_unselect));
                }
            }
        }
    }

    @Override
    public Object getItem(int position) {
        return this.getLog(position);
    }

    /**
     * The same context is kept as both context and appContext, and the unknown-user text is read
     * only once, here.
     */
    public LogAdapter(Context context, ListView listView, List<ContactItem> logs) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.listView = listView;
        this.logs = logs;
        this.appContext = context;
        unknownUserText = context.getResources().getString(R.string.up_unknown_user);
        selectable = false;
    }

    /**
     * Refreshing the list makes every visible row rebind, so check boxes appear or disappear at
     * once.
     */
    public void setSelectable(Boolean selectable) {
        this.selectable = selectable;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return logs.size();
    }

    public ContactItem getLog(int position) {
        return logs.get(position);
    }

    @Override
    public long getItemId(int position) {
        ContactItem item = this.getLog(position);
        // Returns the first index List.indexOf finds for the item, which equals position unless an
        // equal item sits earlier in the list.
        return logs.indexOf(item);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LogViewHolder holder;

        // Every row uses one layout, so a recycled view always carries a LogViewHolder tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.up_log_contact_log_list_item, null);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            ImageView photo = (ImageView) convertView.findViewById(R.id.human_photo);
            TextView nameText = (TextView) convertView.findViewById(R.id.username);
            TextView dateTimeText = (TextView) convertView.findViewById(R.id.date_time);
            ImageView typeIcon = (ImageView) convertView.findViewById(R.id.call_log_type);

            holder = new LogViewHolder(checkBox, photo, nameText, dateTimeText, typeIcon);
            convertView.setTag(holder);
        } else {
            holder = (LogViewHolder) convertView.getTag();
        }

        ContactItem item = this.getLog(position);
        String name = item.getPhoneNumber();
        Bitmap bitmap = item.getAvatar();
        int iconRes = item.getCallIconRes();

        holder.bind(selectable, position);

        // An empty or null number is replaced with the unknown-user text.
        if (TextUtils.isEmpty(name)) {
            name = unknownUserText;
        }

        holder.nameText.setText(name);

        // Missed calls are coloured red and every other type is set back to black, because a
        // reused row may still hold the red from an earlier item.
        if (item.getCallType() == CallType.MISSED_CALL.getCode()) {
            holder.nameText.setTextColor(Color.parseColor("#e8432d"));
        } else {
            holder.nameText.setTextColor(Color.BLACK);
        }

        holder.dateTimeText.setText(UiHelper.formatDateTime(appContext, item.getAccountName()));

        if (bitmap != null) {
            holder.photo.setImageBitmap(bitmap);
        }

        // The icon resource comes from the item on every bind, so a recycled row never keeps the
        // previous icon.
        holder.typeIcon.setImageResource(iconRes);

        return convertView;
    }
}
