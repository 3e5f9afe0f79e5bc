/*
 * Shows one row per nickname. nicknames and photos are read by the same index, so photos must be
 * at least as long as nicknames. Each getView inflates a new row, and when the photo URL is set it
 * starts an AvatarProvider that downloads the photo into the row's image view without storing it.
 */
package com.teltario.robot.avatar.bindperson;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.robot.avatar.R;

import java.io.IOException;

/** Rows of a robot's family members not bound yet: photo and nickname, by index. */
public class MemberListAdapter extends BaseAdapter {
    private final Context context;
    private final String[] nicknames;
    private final String[] photos;

    public MemberListAdapter(Context context, String[] nicknames, String[] photos) {
        this.context = context;
        this.nicknames = nicknames;
        this.photos = photos;
    }

    @Override
    public int getCount() {
        return nicknames.length;
    }

    @Override
    public Object getItem(int position) {
        return nicknames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(R.layout.robot_member_list_item, parent, false);
        ((TextView) row.findViewById(R.id.robot_member_name)).setText(nicknames[position]);
        String photo = photos[position];
        // An empty photo or the text "null" gets no download, and the row keeps the layout's
        // default image.
        if (!TextUtils.isEmpty(photo) && !"null".equals(photo)) {
            try {
                // A null user uuid makes AvatarProvider skip the database write.
                new AvatarProvider(context, null, (ImageView) row.findViewById(R.id.robot_member_photo)).execute(photo);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return row;
    }
}
