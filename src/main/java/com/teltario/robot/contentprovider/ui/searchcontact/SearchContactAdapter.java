/*
 * Binds the shared ContactItem list to list rows and turns each row's relation value into action
 * controls. The list is the same object the activity fills, so its changes show after
 * notifyDataSetChanged; removeContact also edits that list but does not notify. getView reuses row
 * views through ContactViewHolder. Its bindState shows a cancel button, accept and reject icons,
 * or no controls, and forwards taps to the InviteActionListener with the row's uid and bind-time
 * position.
 */
package com.teltario.robot.contentprovider.ui.searchcontact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.robot.commonui.widget.CircleImageView;
import com.teltario.robot.contentprovider.R;
import com.teltario.robot.contentprovider.type.ContactRelation;
import com.teltario.robot.contentprovider.ui.model.ContactItem;

import java.util.List;

public class SearchContactAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<ContactItem> contacts;
    private Context context;

    /**
     * Static, so all adapter instances share it; each constructor loads both drawables again.
     */
    private static Drawable normalButtonBackground;

    private static Drawable redButtonBackground;

    private InviteActionListener actionListener;

    public SearchContactAdapter(Context context, List<ContactItem> contacts) {
        inflater = LayoutInflater.from(context);
        this.contacts = contacts;
        this.context = context;

        normalButtonBackground = ResourcesCompat.getDrawable(context.getResources(), R.drawable.up_rounded_button_normal, null);
        redButtonBackground = ResourcesCompat.getDrawable(context.getResources(), R.drawable.up_red_rounded_button_normal, null);

    }

    public void setActionListener(InviteActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Edits the shared list without notifying; the caller must call notifyDataSetChanged
     * afterwards.
     */
    public void removeContact(int position) {
        contacts.remove(position);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    public ContactItem getContact(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the first element equal to the item at position.
        return contacts.indexOf(getContact(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ContactViewHolder holder;
        // A row is inflated only when no recycled view is given. Its holder is stored as the tag
        // so later binds skip findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.up_search_contact_list_item, parent, false);

            holder = new ContactViewHolder(
                    (CircleImageView) view.findViewById(R.id.human_photo),
                    (TextView) view.findViewById(R.id.username),
                    (Button) view.findViewById(R.id.btn_isContact),
                    (ImageView) view.findViewById(R.id.icon_add_person),
                    (ImageView) view.findViewById(R.id.icon_block_person)
            );
            view.setTag(holder);
        } else {
            holder = (ContactViewHolder) view.getTag();
        }

        ContactItem item = getContact(position);

        String phoneNumber = item.getPhoneNumber();
        int relation = item.getRelation();
        Bitmap avatar = item.getAvatar();

        // A null avatar leaves whatever image the view already showed.
        if (null != avatar) {
            holder.photoView.setImageBitmap(avatar);
        }

        holder.nameView.setText(phoneNumber);
        holder.bindState(context, item.getUid(), relation, position);


        return view;
    }

    /**
     * position is the row index when the row was bound, and uid is that row's uid.
     */
    interface InviteActionListener {
        void acceptInvite(String uid, int position);

        void cancelInvite(String uid, int position);

        void rejectInvite(String uid, int position);
    }

    public class ContactViewHolder {
        CircleImageView photoView;
        TextView nameView;
        Button inviteButton;
        private ImageView addIcon;
        private ImageView blockIcon;

        public ContactViewHolder(CircleImageView photo, TextView name, Button invite, ImageView addIcon, ImageView blockIcon) {

            this.photoView = photo;
            this.nameView = name;
            this.inviteButton = invite;
            this.addIcon = addIcon;
            this.blockIcon = blockIcon;
        }

        public void bindState(Context context, final String uid, int state, final int position) {
            // INVITE shows a red cancel button and hides both icons. OTHERINVITE shows the accept
            // and reject icons and hides the button. Any other value hides all three.
            if (ContactItem.isSameValue(state, ContactRelation.INVITE.getRelation())) {
                inviteButton.setText(context.getResources().getString(R.string.up_cancel_invite));

                inviteButton.setBackground(redButtonBackground);
                inviteButton.setTextColor(Color.WHITE);

                inviteButton.setVisibility(View.VISIBLE);

                // The listener is replaced on every bind, so a recycled view reports the uid and
                // position of the row it now shows.
                inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no listener set, taps do nothing.
                        if (actionListener != null) {
                            actionListener.cancelInvite(uid, position);
                        }
                    }
                });

                addIcon.setVisibility(View.GONE);
                blockIcon.setVisibility(View.GONE);
            } else if (ContactItem.isSameValue(state, ContactRelation.OTHERINVITE.getRelation())) {
                inviteButton.setVisibility(View.GONE);

                // recycled rows may have hidden these icons
                addIcon.setVisibility(View.VISIBLE);
                blockIcon.setVisibility(View.VISIBLE);

                // Accept and reject are forwarded to acceptInvite and rejectInvite with the same
                // uid and position.
                addIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            actionListener.acceptInvite(uid, position);
                        }
                    }
                });

                blockIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            actionListener.rejectInvite(uid, position);
                        }
                    }
                });
            } else {
                // Every control is hidden so a recycled row does not keep buttons from its
                // previous state.
                inviteButton.setVisibility(View.GONE);

                addIcon.setVisibility(View.GONE);
                blockIcon.setVisibility(View.GONE);
            }
        }
    }
}
