/*
 * Binds a list of ContactItem call-log entries to list rows. Each row shows the phone number (red
 * for missed calls, black otherwise), a formatted date, an optional avatar and an icon chosen by
 * call type. Rows are recycled through a ViewHolder kept in the view tag. Checkbox visibility
 * follows an edit-mode flag set by setEditMode. The checked state itself is read from the
 * ListView's own item-checked state, so the ListView passed in must be the one using this adapter.
 */
package com.teltario.robot.avatar.messagecenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.robot.avatar.R;
import com.teltario.robot.contentprovider.type.CallType;
import com.teltario.robot.contentprovider.ui.model.ContactItem;
import com.teltario.robot.contentprovider.ui.utils.UiHelper;

import java.util.List;

public class CallLogAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<ContactItem> items;
    private ListView listView;
    private Context context;
    private Context appContext;
    /**
     * Defaults to false in the constructor; while false, every row's checkbox is hidden.
     */
    private Boolean editMode;

    public CallLogAdapter(Context context, ListView listView, List<ContactItem> contactItems) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.listView = listView;
        this.items = contactItems;
        this.appContext = context;
        editMode = false;
    }

    /**
     * notifyDataSetChanged makes visible rows rebind at once, so their checkboxes show or hide
     * immediately; without it, only rows rebound later would change.
     */
    public void setEditMode(Boolean b) {
        editMode = b;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public ContactItem getItemAt(int pos) {
        return items.get(pos);
    }

    /**
     * The id is the first index of an item equal to the one at this position, so distinct items
     * get their own position as id, while two equal items share the lower index.
     */
    @Override
    public long getItemId(int position) {
        return items.indexOf(getItemAt(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.robot_notification_call_log_list_item, null);

            // Creates a ViewHolder and store references to the child views
            // we want to bind data to.
            holder = new ViewHolder(
                    (CheckBox) convertView.findViewById(R.id.checkbox),
                    (ImageView) convertView.findViewById(R.id.human_photo),
                    (TextView) convertView.findViewById(R.id.username),
                    (TextView) convertView.findViewById(R.id.date_time),
                    (ImageView) convertView.findViewById(R.id.call_log_type));
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the views
            holder = (ViewHolder) convertView.getTag();
        }
        ContactItem item = getItemAt(position);
        String nameString = item.getPhoneNumber();
        Bitmap bitmap = item.getAvatar();
        item.getContactId();
        int calltype = item.getCallType();
        // Runs on every bind, new or recycled, so a reused row never keeps the checkbox state of
        // the item it showed before.
        holder.bindCheckState(editMode, position);
        holder.nameView.setText(nameString);
        if(calltype == CallType.MISSED_CALL.getCode()) {
            holder.nameView.setTextColor(Color.parseColor("#e8432d"));
        } else {
            holder.nameView.setTextColor(Color.BLACK);
        }
        holder.dateView.setText(UiHelper.formatDateTime(appContext, item.getAccountName()));

        if (null != bitmap) {

            holder.photo.setImageBitmap(bitmap);
        }

        final int icon = getCallTypeIcon(calltype);
        holder.callTypeIcon.setImageResource(icon);
        return convertView;
    }

    /**
     * Maps a call-type code to a drawable. A code that matches none of the three known types falls
     * back to the outgoing icon, the same result as OUTGOING_CALL.
     */
    private int getCallTypeIcon (final int callType) {
        int ic = R.drawable.asus_zenbomobile_cn_icon_out;
        if (callType == CallType.OUTGOING_CALL.getCode()) {
            ic = R.drawable.asus_zenbomobile_cn_icon_out;
        } else if (callType == CallType.INCOMING_CALL.getCode()) { // incoming
            ic = R.drawable.asus_zenbomobile_cn_icon_in;
        } else if (callType == CallType.MISSED_CALL.getCode()){
            ic = R.drawable.asus_zenbomobile_cn_icon_miss;
        }
        return ic;
    }

    /**
     * Non-static so that bindCheckState can reach the adapter's context and listView.
     */
    public class ViewHolder {
        private CheckBox checkBox;
        private ImageView photo;
        private TextView nameView;
        private TextView dateView;
        private ImageView callTypeIcon;

        public ViewHolder(
                CheckBox checkBox,
                ImageView photo,
                TextView name,
                TextView date,
                ImageView callTypeIcon) {
            this.nameView = name;
            this.checkBox = checkBox;
            this.photo = photo;
            this.dateView = date;
            this.callTypeIcon = callTypeIcon;
        }

        /**
         * Both drawables are loaded on every call. Outside edit mode the checkbox gets the
         * unchecked background and is hidden. In edit mode it is shown, and its background follows
         * listView.isItemChecked(position); for example, if position 3 is checked in the ListView,
         * row 3 gets the checkon drawable.
         */
        public void bindCheckState(Boolean editMode, int position) {
            Drawable checked = ContextCompat.getDrawable(context, R.drawable.mul_asus_zenbomobile_cn_icon_checkon);
            Drawable uncheck = ContextCompat.getDrawable(context, R.drawable.mul_asus_zenbomobile_cn_icon_check);
            //非editmode情况下，设置为全部未check
            if(!editMode) {
                checkBox.setBackground(uncheck);
                checkBox.setVisibility(View.GONE);
                return;
            }
            //editmode情况下，设置为相应状态
            checkBox.setVisibility(View.VISIBLE);
            boolean selected = listView.isItemChecked(position);
            if(selected) {
                checkBox.setBackground(checked);
            } else {
                checkBox.setBackground(uncheck);
            }
        }
    }

}
