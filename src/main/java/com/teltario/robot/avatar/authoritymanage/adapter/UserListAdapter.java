/*
 * Backs the user list, which mixes person rows with two header rows, one for the user and one for
 * others. Headers are placeholder PersonInfo entries inserted into the item list itself, and their
 * indices are kept in selfSeparatorPos and otherSeparatorPos. getItemViewType compares each
 * position against these indices, and getView inflates either the person layout or the separator
 * layout. Person rows show the email, the photo or a default avatar, and a role button styled by
 * authority level. Taps on that button report the row position to an ItemClickListener.
 */
package com.teltario.robot.avatar.authoritymanage.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.authoritymanage.constant.AuthorityLevel;
import com.teltario.robot.avatar.authoritymanage.model.PersonInfo;

import java.util.ArrayList;

public class UserListAdapter extends BaseAdapter {

    /**
     * Row indices of the two header entries; clearSeparators sets them to -1, which matches no
     * row.
     */
    private static int selfSeparatorPos;
    private static int otherSeparatorPos;
    private Context context;
    private LayoutInflater inflater;
    private int layoutResId;
    private ArrayList<PersonInfo> items;
    private ItemClickListener listener;
    private static Drawable adminBackground;
    private static Drawable normalBackground;

    /**
     * View type ids returned by getItemViewType; ListView needs them in the range 0 to
     * getViewTypeCount() - 1, which the values 0, 1 and 2 with viewTypeCount 3 meet.
     */
    private enum ItemType {
        COMMON_ITEM(0), SELF_SEPARATOR(1), OTHER_SEPARATOR(2);

        private int value;

        private ItemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    private static int viewTypeCount = 3;

    public UserListAdapter(Context context, int layoutResId, ArrayList<PersonInfo> items) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
        this.normalBackground = ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.up_rounded_button_normal, null);
        this.adminBackground = ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.robot_autho_green_rounded_button_normal, null);

    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only the recorded indices reset; placeholder entries already inserted stay in items.
     */
    public void clearSeparators() {
        this.selfSeparatorPos = -1;
        this.otherSeparatorPos = -1;
    }

    /**
     * Inserts a blank placeholder at position, shifting later items down by one, and records it as
     * the user's own header. For example, with [me, a, b], addSelfSeparator(0) gives [header, me,
     * a, b]. The others header before a then goes at 2, giving [header, me, header, a, b] with
     * otherSeparatorPos 2.
     */
    public void addSelfSeparator(int position) {
        items.add(position, new PersonInfo());
        this.selfSeparatorPos = position;
        notifyDataSetChanged();
    }

    /**
     * Also shifts later items, so a recorded selfSeparatorPos stays correct only when it lies
     * before position.
     */
    public void addOtherSeparator(int position) {
        items.add(position, new PersonInfo());
        this.otherSeparatorPos = position;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return items.size();
    }

    public PersonInfo getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    @Override
    public long getItemId(int i) {
        return items.indexOf(getItemAt(i));
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {

        // A position equal to neither recorded index is a person row; with both indices at -1,
        // every row is.
        if (position == selfSeparatorPos) {
            return ItemType.SELF_SEPARATOR.getValue();
        } else if (position == otherSeparatorPos) {
            return ItemType.OTHER_SEPARATOR.getValue();
        }

        return ItemType.COMMON_ITEM.getValue();
    }

    public class ViewHolder {
        ImageView photoView;
        TextView nameView;
        Button actionButton;
        ImageView joinIcon;

        public ViewHolder(ImageView photoView, TextView nameView, Button actionButton,
                          ImageView joinIcon) {
            this.photoView = photoView;
            this.nameView = nameView;
            this.actionButton = actionButton;
            this.joinIcon = joinIcon;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int type = getItemViewType(position);

        Log.d("UserListAdapter", "positon is: " + position + " && type is: " + type);
        ViewHolder holder = null;

        // ListView hands back a convertView only of the same view type, so a recycled header view
        // is never bound as a person row.
        if (view == null) {
            if(type == ItemType.COMMON_ITEM.getValue()) {
                view = inflater.inflate(layoutResId, null);
                holder = new ViewHolder(
                        (ImageView) view.findViewById(R.id.human_photo),
                        (TextView) view.findViewById(R.id.username),
                        (Button) view.findViewById(R.id.button),
                        (ImageView) view.findViewById(R.id.img_join));

                view.setTag(holder);

                // The last item before the "other" separator has no divider
                if(position == (otherSeparatorPos - 1)) {
                    View dividerView = (View) view.findViewById(R.id.divider);
                    dividerView.setVisibility(View.GONE);
                }

            } else {

                // Separator rows get no holder or tag; their text is fixed at inflation by the
                // header type.
                view = inflater.inflate(R.layout.robot_autho_manage_userlist_separator, null);
                TextView textView = (TextView) view.findViewById(R.id.text);
                if(type == ItemType.SELF_SEPARATOR.getValue()) {
                    textView.setText(context.getString(R.string.robot_autho_userlist_separator_title_myself));
                } else {
                    textView.setText(context.getString(R.string.robot_autho_userlist_separator_title_other));
                }

            }
        } else {
            // Header rows carry no tag, so holder is null for them; it is used only in the person
            // branch below.
            holder = (ViewHolder) view.getTag();

        }

        if (type == ItemType.COMMON_ITEM.getValue()) {

            PersonInfo item = getItemAt(position);

            String username;
            String email = item.getEmail();
            int authority = item.getAuthority();
            Bitmap photo = item.getPhoto();


            username = email;
            holder.nameView.setText(username);

            // Each branch sets text, colour and background so a recycled row never keeps another
            // role's style. Super admins get a grey label with no background, admins a white label
            // on the green button, and everyone else a white label on the normal button.
            if (authority == (AuthorityLevel.SUPERADMIN).getValue()) {
                holder.actionButton.setText(context.getResources().getString(R.string.robot_autho_admin));
                holder.actionButton.setTextColor(Color.parseColor("#8e8e93"));
                holder.actionButton.setBackgroundColor(Color.TRANSPARENT);
            } else if (authority == (AuthorityLevel.ADMIN).getValue()) {
                holder.actionButton.setText(context.getResources().getString(R.string.robot_autho_advanced));
                holder.actionButton.setTextColor(Color.WHITE);
                holder.actionButton.setBackground(adminBackground);
            } else {
                holder.actionButton.setText(context.getResources().getString(R.string.robot_autho_normal));
                holder.actionButton.setTextColor(Color.WHITE);
                holder.actionButton.setBackground(normalBackground);
            }

            // Carries this bind's position; the owner resolves it with getItemAt, whose indices
            // include the header rows.
            holder.actionButton.setOnClickListener(new ClickListener(position));

            if (photo != null) {
                holder.photoView.setImageBitmap(photo);
            } else {
                holder.photoView.setImageResource(R.drawable.up_human);
            }

            holder.joinIcon.setVisibility(View.GONE);

            // Recycled rows may come from any position, so the divider is set on every bind
            View dividerView = (View) view.findViewById(R.id.divider);
            dividerView.setVisibility(position == (otherSeparatorPos - 1) ? View.GONE : View.VISIBLE);
        }


        return view;
    }

    /**
     * Holds the row position from the latest bind and forwards it on tap only when a listener is
     * set.
     */
    class ClickListener implements View.OnClickListener {

        private int position;

        public ClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(position);
            }
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

}
