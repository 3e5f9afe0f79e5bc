/*
 * Binds a list of ContactItem entries to the same row layout as the call log, with the call-type
 * icon hidden. Each row shows the number or the unknown-user text, in red for missed calls and
 * black otherwise. It also shows a date/time string formatted from getAccountName through
 * UiHelper.formatDateTime, and the avatar or the layout's original photo. setSelectable switches
 * check boxes on and off, and each box's image follows the ListView's checked state for its
 * position.
 */
package com.teltario.robot.contentprovider.ui.logcontact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

public class MissCallAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private String unknownUserText;
    private List<ContactItem> logs;
    private ListView listView;

    private Boolean selectable;
    private Context context;

    public class MissCallViewHolder {
        private CheckBox checkBox;
        private ImageView photo;
        private TextView nameText;
        private TextView dateTimeText;
        private ImageView typeIcon;
        /**
         * Taken from the freshly inflated layout so rows without an avatar can be reset to it.
         */
        private Drawable defaultPhoto;

        public MissCallViewHolder(CheckBox checkBox, ImageView photo, TextView nameText,
                                  TextView dateTimeText, ImageView typeIcon) {
            this.checkBox = checkBox;
            this.photo = photo;
            this.nameText = nameText;
            this.dateTimeText = dateTimeText;
            this.typeIcon = typeIcon;
            this.defaultPhoto = photo.getDrawable();

            // The icon is hidden once, when the holder is built, and nothing here shows it again,
            // so it stays hidden on recycled rows as well.
            this.typeIcon.setVisibility(View.GONE);
        }

        /**
         * This sets the check box's button drawable rather than its background. The selected image
         * is used only when ListView.isItemChecked is true for this position.
         */
        public void bind(Boolean selectable, int position) {
            if (!selectable) {
                checkBox.setButtonDrawable(R.drawable.up_btn_asus_toby_checkbox_unselect);
                checkBox.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.VISIBLE);
                if (listView.isItemChecked(position)) {
                    checkBox.setButtonDrawable(R.drawable.up_btn_asus_toby_checkbox_select);
                } else {
                    checkBox.setButtonDrawable(R.drawable.up_btn_asus_toby_checkbox_unselect);
                }
            }
        }
    }

    @Override
    public Object getItem(int position) {
        return this.getLog(position);
    }

    /**
     * Reads the unknown-user text once; selection starts off.
     */
    public MissCallAdapter(Context context, ListView listView, List<ContactItem> logs) {
        this.inflater = LayoutInflater.from(context);
        this.listView = listView;
        this.logs = logs;
        this.unknownUserText = context.getResources().getString(R.string.up_unknown_user);
        this.context = context;
        selectable = false;
    }

    /**
     * Makes visible rows rebind so their check boxes appear or disappear.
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
        MissCallViewHolder holder;

        // One layout serves every row, so a recycled view always holds a MissCallViewHolder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.up_log_contact_log_list_item, null);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            ImageView photo = (ImageView) convertView.findViewById(R.id.human_photo);
            TextView nameText = (TextView) convertView.findViewById(R.id.username);
            TextView dateTimeText = (TextView) convertView.findViewById(R.id.date_time);
            ImageView typeIcon = (ImageView) convertView.findViewById(R.id.call_log_type);

            holder = new MissCallViewHolder(checkBox, photo, nameText, dateTimeText, typeIcon);
            convertView.setTag(holder);
        } else {
            holder = (MissCallViewHolder) convertView.getTag();
        }


        ContactItem item = this.getLog(position);
        String name = item.getPhoneNumber();
        Bitmap bitmap = item.getAvatar();

        holder.bind(selectable, position);

        // An empty or null number is replaced with the unknown-user text.
        if (TextUtils.isEmpty(name)) {
            name = unknownUserText;
        }

        holder.nameText.setText(name);

        // The colour is set in both cases because a recycled row can still carry the red of an
        // earlier missed call.
        if (item.getCallType() == CallType.MISSED_CALL.getCode()) {
            holder.nameText.setTextColor(Color.parseColor("#e8432d"));
        } else {
            holder.nameText.setTextColor(Color.BLACK);
        }

        holder.dateTimeText.setText(UiHelper.formatDateTime(context, item.getAccountName()));

        // Falling back to defaultPhoto stops a recycled row from showing the previous item's
        // avatar.
        if (bitmap != null) {
            holder.photo.setImageBitmap(bitmap);
        } else {
            holder.photo.setImageDrawable(holder.defaultPhoto);
        }
        return convertView;
    }

}
