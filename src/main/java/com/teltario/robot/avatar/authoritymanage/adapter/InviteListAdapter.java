/*
 * Backs the pending-invitation list in the same way as the blocked list. Each row shows an email
 * and a photo or default avatar, with the ViewHolder cached in the row's tag. Taps on a row's join
 * icon, not its button, are forwarded to an ItemClickListener with the row position.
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

public class InviteListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private int layoutResId;
    private ArrayList<PersonInfo> items;
    private ItemClickListener listener;
    private static Drawable allowBackground;
    private static String allowLabel;

    public InviteListAdapter(Context context, int layoutResId, ArrayList<PersonInfo> items) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
        this.allowBackground = ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.up_rounded_button_normal, null);
        this.allowLabel = context.getResources().getString(R.string.robot_autho_allow);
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
        // Returns the index of the first element equal to the row's item, which matches the
        // position unless an earlier equal item exists.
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
        InviteListAdapter.ViewHolder holder;
        // Inflates and caches the views only when nothing is recycled; otherwise it reads the
        // holder back from the tag.
        if (view == null) {
            view = inflater.inflate(layoutResId, null);
            holder = new InviteListAdapter.ViewHolder(
                    (ImageView) view.findViewById(R.id.human_photo),
                    (TextView) view.findViewById(R.id.username),
                    (Button) view.findViewById(R.id.button),
                    (ImageView) view.findViewById(R.id.img_join));
            view.setTag(holder);
        } else {
            holder = (InviteListAdapter.ViewHolder) view.getTag();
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

        // The listener is replaced on every bind, so a recycled row reports its new position.
        holder.joinIcon.setOnClickListener(new ClickListener(position));

        return view;
    }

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

    /**
     * Receives the position of the row whose join icon was tapped; the owner maps it back to a
     * person with getItemAt.
     */
    public interface ItemClickListener {

        void onItemClick(int position);

    }
}
