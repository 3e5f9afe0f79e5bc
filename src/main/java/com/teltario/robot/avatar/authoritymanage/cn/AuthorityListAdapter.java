/*
 * Feeds the member list of the authority screen into a ListView, drawing person rows and two kinds
 * of section header. The adapter keeps the caller's list itself. Header rows are blank PersonInfo
 * placeholders that addSelfSeparator and addOtherSeparator insert into that same list, and
 * getItemViewType compares positions against the recorded header indices. Callers reset the
 * separators, add them, and then call notifyDataSetChanged. getView inflates a header or a person
 * row for each view type and fills person rows through a ViewHolder, and row button presses reach
 * the registered ItemButtonListener with the row's list position.
 */
package com.teltario.robot.avatar.authoritymanage.cn;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextPaint;
import android.text.TextUtils;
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

public class AuthorityListAdapter extends BaseAdapter {
    private ArrayList<PersonInfo> members;
    private LayoutInflater inflater;
    private String currentUserId = "";
    private ItemButtonListener itemButtonListener;

    private static Drawable normalButtonDrawable;
    private static Drawable greenButtonDrawable;

    private Context context;

    /**
     * Separator positions are static, so every adapter instance shares them; -1 after
     * resetSeparators means that header is absent.
     */
    private static int selfSeparatorPosition;
    private static int otherSeparatorPosition;
    /**
     * Must match the three ItemType values, because ListView sizes its recycling pools from this
     * count and expects each view type to lie in 0..count-1.
     */
    private static int viewTypeCount = 3;

    private enum ItemType {
        COMMON_ITEM(0), SELF_SEPARATOR(1), OTHER_SEPARATOR(2);

        private int value;

        ItemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public AuthorityListAdapter(Context context, ArrayList<PersonInfo> list, String cusId) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        // The list reference is stored, so the separator placeholders inserted below also appear
        // in the caller's list.
        members = list;

        normalButtonDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.up_rounded_button_normal, null);
        greenButtonDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.robot_autho_green_rounded_button_normal, null);

        currentUserId = cusId;
    }

    public void setItemButtonListener(ItemButtonListener itemButtonListener) {
        this.itemButtonListener = itemButtonListener;
    }

    public void resetSeparators() {
        selfSeparatorPosition = -1;
        otherSeparatorPosition = -1;
    }

    /**
     * Inserts a blank placeholder at the index and shifts later members down by one; the index
     * must lie within 0..size or List.add throws.
     */
    public void addSelfSeparator(int selfSepPos) {
        members.add(selfSepPos, new PersonInfo());
        selfSeparatorPosition = selfSepPos;
    }

    public void addOtherSeparator(int otherSepPos) {
        members.add(otherSepPos, new PersonInfo());
        otherSeparatorPosition = otherSepPos;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    public PersonInfo getMember(int i) {
        return members.get(i);
    }

    @Override
    public long getItemId(int i) {
        return members.indexOf(getMember(i));
    }

    @Override
    public Object getItem(int i) {
        return getMember(i);
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        // The self separator is checked first, so if both positions were equal that row would show
        // as the self header.
        if (position == selfSeparatorPosition) {
            return ItemType.SELF_SEPARATOR.getValue();
        } else if (position == otherSeparatorPosition) {
            return ItemType.OTHER_SEPARATOR.getValue();
        } else {
            return ItemType.COMMON_ITEM.getValue();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int rowType = getItemViewType(position);
        ViewHolder holder = null;
        // ListView only hands back a convertView of the same view type, so only person rows carry
        // a ViewHolder tag, and recycled header rows keep their already correct text.
        if (null == convertView) {

            if (rowType == ItemType.COMMON_ITEM.getValue()) {
                convertView = inflater.inflate(R.layout.robot_autho_cn_list_item, null);

                holder = new ViewHolder(
                        (ImageView) convertView.findViewById(R.id.human_photo),
                        (TextView) convertView.findViewById(R.id.name),
                        (TextView) convertView.findViewById(R.id.title),
                        (TextView) convertView.findViewById(R.id.authority),
                        (Button) convertView.findViewById(R.id.button)
                );
                convertView.setTag(holder);

            } else {
                convertView = inflater.inflate(R.layout.robot_autho_cn_separator_item, null);
                TextView separatorText = (TextView) convertView.findViewById(R.id.text);

                if (rowType == ItemType.SELF_SEPARATOR.getValue()) {
                    separatorText.setText(
                            this.context.getString(R.string.robot_autho_userlist_separator_title_myself));
                } else {
                    separatorText.setText(
                            this.context.getString(R.string.robot_autho_userlist_separator_title_other));
                }
            }
        } else {
            // For header rows this tag is null, which causes no problem because the holder is used
            // only for person rows below.
            holder = (ViewHolder) convertView.getTag();
        }

        if (rowType == ItemType.COMMON_ITEM.getValue()) {
            PersonInfo p = getMember(position);

            // The person's email field is shown as the row's name, and its user id as the title
            // line.
            String name = p.getEmail();
            String user_id = p.getUserId();
            int authority = p.getAuthority();
            Bitmap picture = p.getPhoto();

            // the divider is hidden under the current user
            View divider = convertView.findViewById(R.id.divider);
            if(divider != null) {
                if (TextUtils.equals(currentUserId, p.getName())) {
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
            }

            holder.setName(name);
            holder.setTitle(user_id, position);
            holder.setAuthority(authority);
            holder.setActionButton(authority, position);
            holder.setPhoto(picture);
        }

        return convertView;
    }

    /**
     * Captures the row position at bind time and forwards it to whichever listener is set when the
     * click happens; a click is dropped when none is set.
     */
    class ButtonClickListener implements View.OnClickListener {
        private int position;

        public ButtonClickListener(int mPosition) {
            position = mPosition;
        }

        @Override
        public void onClick(View v) {
            if (itemButtonListener != null) {
                itemButtonListener.onItemButtonClick(position);
            }
        }
    }

    private class ViewHolder {
        TextView name;
        TextView title;
        TextView authority;
        ImageView photo;
        Button button;

        public ViewHolder(ImageView p, TextView n, TextView t, TextView a, Button b) {
            photo = p;
            name = n;
            title = t;
            button = b;
            authority = a;
        }

        void setName(String str) {
            name.setText(str);

            // For example, on a 1080-pixel-wide screen the cap is 1080 / 5 * 2 = 432, so a
            // 300-pixel name gets width 320 and a 500-pixel name is capped at 432; the integer
            // division rounds down first, so a 1079-pixel screen gives 430.
            final Rect bounds = new Rect();
            TextPaint textPaint = name.getPaint();
            textPaint.getTextBounds(str, 0, str.length(), bounds);
            int mTextWidth = bounds.width();

            // plus extra 20 pixels
            final int minimumWidth = mTextWidth + 20;
            try {
                // Name text block is at most 40% of screen width
                final int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                final int desiredWidth = screenWidth / 5 * 2;
                if (minimumWidth > desiredWidth) {
                    name.setWidth(desiredWidth);
                } else {
                    name.setWidth(minimumWidth);
                }
            } catch (Exception e) {
                // in case the screen width can not be read
                name.setWidth(minimumWidth);
            }

            // set line count after layout
            name.post(new Runnable() {
                // The line count is only known after layout at the new width, so the posted task
                // fixes the height to exactly the wrapped line count.
                @Override
                public void run() {
                    int lineCount = name.getLineCount();
                    name.setLines(lineCount);
                }
            });

        }

        // only the row at position 1 gets the blue background
        void setTitle(String str, int positon) {
            if (positon  == 1)
                title.setBackgroundResource(R.drawable.asus_zenbomobile_cn_bg_miniblue);
            else
                title.setBackgroundResource(R.drawable.asus_zenbomobile_cn_bg_minigray);
            title.setText(str);
        }

        void setAuthority(int auth) {
            // Any level other than SUPERADMIN or ADMIN, including unknown values, is shown as a
            // common user.
            if (auth == AuthorityLevel.SUPERADMIN.getValue()) {
                authority.setText(R.string.robot_autho_admin);
            } else if (auth == AuthorityLevel.ADMIN.getValue()) {
                authority.setText(R.string.robot_autho_advanced_user);
            } else {
                authority.setText(R.string.robot_autho_common_user);
            }
        }

        void setActionButton(int auth, int position) {
            // Superadmin rows get no action button, so their authority cannot be changed from the
            // list.
            if (auth == AuthorityLevel.SUPERADMIN.getValue()) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
            // A new listener is set on every bind, so a recycled row reports its current position
            // rather than the position it was first built for.
            button.setOnClickListener(new ButtonClickListener(position));
        }

        void setPhoto(Bitmap photo_bitmap) {
            if (photo_bitmap != null) {
                photo.setImageBitmap(photo_bitmap);
            } else {
                photo.setImageResource(R.drawable.up_human);
            }
        }
    }

    /**
     * The position counts separator rows, so it indexes the adapter's list directly.
     */
    public interface ItemButtonListener {
        void onItemButtonClick(int position);
    }
}
