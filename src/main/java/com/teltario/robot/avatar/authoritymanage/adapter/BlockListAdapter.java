/*
 * Backs the blocked-user list. Each row shows a person's email and photo, falling back to a
 * default avatar, plus an unblock button whose taps report the row position to an
 * ItemClickListener. Rows reuse the person layout through a ViewHolder kept in each view's tag.
 * The join icon from that layout is hidden on every bind.
 */
package com.teltario.robot.avatar.authoritymanage.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.authoritymanage.model.PersonInfo;

import java.util.ArrayList;

public class BlockListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private int layoutResId;
    /**
     * Stored without copying, so the adapter reads the caller's list directly; changes to it need
     * notifyDataSetChanged to show.
     */
    private ArrayList<PersonInfo> items;
    private ItemClickListener listener;
    private Drawable unblockBackground;
    private String unblockLabel;


    public BlockListAdapter(Context context, int layoutResId, ArrayList<PersonInfo> items) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
        // Loaded once and set on every row's button, so all rows share this one drawable instance.
        this.unblockBackground = ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.up_red_rounded_button_normal, null);
        this.unblockLabel = context.getResources().getString(R.string.robot_autho_unblock);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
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
        // Returns the index of the first element equal to the row's item; this is the row position
        // itself unless an earlier equal item exists.
        return items.indexOf(getItemAt(i));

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
        BlockListAdapter.ViewHolder holder;
        // A null convertView means there is no row to recycle, so the views are inflated and
        // cached in a holder; otherwise the holder stored in the tag is reused.
        if (view == null) {
            view = inflater.inflate(layoutResId, null);
            holder = new BlockListAdapter.ViewHolder(
                    (ImageView) view.findViewById(R.id.human_photo),
                    (TextView) view.findViewById(R.id.username),
                    (Button) view.findViewById(R.id.button),
                    (ImageView) view.findViewById(R.id.img_join));
            view.setTag(holder);
        } else {
            holder = (BlockListAdapter.ViewHolder) view.getTag();
        }

        PersonInfo item = getItemAt(position);

        String email = item.getEmail();
        Bitmap photo = item.getPhoto();

        holder.nameView.setText(email);

        if (photo != null) {
            holder.photoView.setImageBitmap(photo);
        } else {
            holder.photoView.setImageResource(R.drawable.up_human);
        }

        // Label, background and listener are set on every bind because a recycled row may have
        // served another position.
        holder.actionButton.setText(unblockLabel);
        holder.actionButton.setBackground(unblockBackground);
        holder.actionButton.setOnClickListener(new ClickListener(position));
        holder.joinIcon.setVisibility(View.GONE);

        return view;
    }

    /**
     * Captures the row position at bind time; each rebind installs a new listener, so a tap
     * reports the position of the most recent bind.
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
