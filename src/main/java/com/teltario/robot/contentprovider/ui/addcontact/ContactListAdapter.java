/*
 * Shows contact search results in a list and lets each row act on that contact. The adapter keeps
 * the caller's list of ContactItem objects by reference, so the owning activity and this adapter
 * see the same items. Each mutator changes that list and then calls notifyDataSetChanged so the
 * ListView redraws. getView inflates or recycles a row and fills in the avatar and nickname, and
 * ViewHolder.bindItem picks the row's controls from the item's relation value. Each control passes
 * the bound item and its row position to the ContactActionListener set through setActionListener,
 * and clicks do nothing while no listener is set.
 */
package com.teltario.robot.contentprovider.ui.addcontact;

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

import com.teltario.robot.contentprovider.R;
import com.teltario.robot.contentprovider.type.ContactRelation;
import com.teltario.robot.contentprovider.ui.model.ContactItem;

import java.util.List;

public class ContactListAdapter extends BaseAdapter {

    /**
     * Callbacks fired from a row's controls. Each one receives the bound item and the row position
     * captured when the row was last bound.
     */
    interface ContactActionListener {
        void onAddContact(ContactItem item, int position);
        void onCancelInvite(ContactItem item, int position);
        void onAcceptInvite(ContactItem item, int position);
        void onRejectInvite(ContactItem item, int position);
        void onUnblockContact(ContactItem item, int position);
    }


    private LayoutInflater inflater;
    private Context context;
    private List<ContactItem> items;
    private ContactActionListener actionListener;
    /**
     * The button backgrounds are loaded once in the constructor and shared by every row, so they
     * are not fetched from resources on each bind.
     */
    private Drawable normalButton;
    private Drawable redButton;
    private Drawable disabledButton;

    /**
     * The given list becomes the adapter's backing store, and clearItems, addItem and removeItem
     * change it in place.
     */
    public ContactListAdapter(Context context, List<ContactItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
        this.normalButton = ResourcesCompat.getDrawable(context.getResources(), R.drawable.up_rounded_button_normal, null);
        this.redButton = ResourcesCompat.getDrawable(context.getResources(), R.drawable.up_red_rounded_button_normal, null);
        this.disabledButton = ResourcesCompat.getDrawable(context.getResources(), R.drawable.up_disable_rounded_button_normal, null);
    }

    public void setActionListener(ContactActionListener contactActionListener) {
        this.actionListener = contactActionListener;
    }

    /**
     * Empties the shared list in place, so the caller's list is emptied too, then refreshes the
     * ListView.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * The bitmap is stored on the item, not on a view, and the refresh makes getView rebind every
     * visible row, so the avatar appears wherever that item currently sits.
     */
    public void updateAvatar(ContactItem contactItem, Bitmap bitmap) {
        contactItem.setAvatar(bitmap);
        notifyDataSetChanged();
    }

    /**
     * position must be in 0..getCount()-1, otherwise List.remove throws IndexOutOfBoundsException.
     * Items after it shift down by one.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    public void addItem(ContactItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the index of the first list element equal to the item at position. ContactItem does
     * not override equals, so this means the same object: with distinct items, position 2 gives id
     * 2.
     */
    @Override
    public long getItemId(int position) {
        return items.indexOf(getItem(position));
    }

    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated. As an
     * inner class it can read redButton and actionListener from the adapter.
     */
    private class ViewHolder {
        private ImageView avatarView;
        private TextView nameView;
        private Button actionButton;
        private ImageView addIcon;
        private ImageView blockIcon;

        public ViewHolder(ImageView avatarView, TextView nameView, Button actionButton, ImageView addIcon, ImageView blockIcon) {
            this.avatarView = avatarView;
            this.nameView = nameView;
            this.actionButton = actionButton;
            this.addIcon = addIcon;
            this.blockIcon = blockIcon;
        }

        /**
         * Picks the controls by relation. INVITE shows a red cancel button. OTHERINVITE shows the
         * add icon for accept and the block icon for reject. NORELATIONSHIP shows the add icon for
         * adding. BLOCKING shows the add icon for unblocking. ISCONTACT hides every control. A
         * relation matching none of these leaves the views as a recycled row last set them.
         */
        public void bindItem(final Context context, final ContactItem item, final int position) {
            if (ContactItem.isSameValue (item.getRelation (), ContactRelation.INVITE.getRelation ())) {
                actionButton.setText (context.getResources ().getString (R.string.up_cancel_invite));
                actionButton.setBackground (redButton);
                actionButton.setTextColor (Color.WHITE);
                actionButton.setVisibility (View.VISIBLE);
                // The listener captures item and position from this bind, so a click reports the
                // values current when the row was bound.
                actionButton.setOnClickListener (new View.OnClickListener () {
                    @Override
                    public void onClick (View v) {
                        if (actionListener != null) {
                            actionListener.onCancelInvite (item, position);
                        }
                    }
                });
                // Both icons are hidden explicitly because a recycled row may last have shown an
                // invite or add state.
                addIcon.setVisibility (View.GONE);
                blockIcon.setVisibility (View.GONE);
            }
            else if (ContactItem.isSameValue (item.getRelation (), ContactRelation.OTHERINVITE.getRelation ())) {
                actionButton.setVisibility (View.GONE);
                addIcon.setVisibility (View.VISIBLE);
                blockIcon.setVisibility (View.VISIBLE);

                // The same addIcon triggers a different callback for each relation, so its
                // listener is reassigned in every branch that shows it.
                addIcon.setOnClickListener (new View.OnClickListener () {
                    @Override
                    public void onClick (View view) {
                        if (actionListener != null) {
                            actionListener.onAcceptInvite (item, position);
                        }
                    }
                });

                blockIcon.setOnClickListener (new View.OnClickListener () {
                    @Override
                    public void onClick (View view) {
                        if (actionListener != null) {
                            actionListener.onRejectInvite (item, position);
                        }
                    }
                });
            }
            else if (ContactItem.isSameValue (item.getRelation (), ContactRelation.NORELATIONSHIP.getRelation ())) {
                actionButton.setVisibility (View.GONE);
                addIcon.setVisibility (View.VISIBLE);
                blockIcon.setVisibility (View.GONE);

                addIcon.setOnClickListener (new View.OnClickListener () {
                    @Override
                    public void onClick (View view) {
                        if (actionListener != null) {
                            actionListener.onAddContact (item, position);
                        }
                    }
                });
            }
            else if (ContactItem.isSameValue (item.getRelation (), ContactRelation.BLOCKING.getRelation ())) {
                actionButton.setVisibility (View.GONE);
                addIcon.setVisibility (View.VISIBLE);
                blockIcon.setVisibility (View.GONE);

                addIcon.setOnClickListener (new View.OnClickListener () {
                    @Override
                    public void onClick (View view) {
                        if (actionListener != null) {
                            actionListener.onUnblockContact (item, position);
                        }
                    }
                });
            }
            else if (ContactItem.isSameValue (item.getRelation (), ContactRelation.ISCONTACT.getRelation ())) {
                actionButton.setText ("");
                actionButton.setVisibility (View.GONE);

                addIcon.setVisibility (View.GONE);
                blockIcon.setVisibility (View.GONE);
            }

        }
    }

    /**
     * A new row is inflated only when the ListView offers no recycled view. A recycled view
     * already carries its ViewHolder in its tag, so everything below must be rebound for the
     * current item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.up_search_contact_list_item, null);
            h = new ViewHolder((ImageView)convertView.findViewById(R.id.human_photo),
                    (TextView)convertView.findViewById(R.id.username),
                    (Button)convertView.findViewById(R.id.btn_isContact),
                    (ImageView)convertView.findViewById(R.id.icon_add_person),
                    (ImageView)convertView.findViewById(R.id.icon_block_person));

            convertView.setTag(h);
        } else {
            h = (ViewHolder)convertView.getTag();
        }

        ContactItem item = (ContactItem)getItem(position);

        String nickName = item.getNickname();
        int relation = item.getRelation ();

        Bitmap avatar = item.getAvatar();

        // Records the current row position on the item each time the row is drawn.
        item.setRowIndex(position);

        // A recycled row may still show another contact's avatar, so the placeholder is set
        // explicitly while this item has no bitmap yet.
        if (null != avatar) {
            h.avatarView.setImageBitmap(avatar);
        } else {
            h.avatarView.setImageResource(R.drawable.up_human);
        }

        h.nameView.setText(nickName);

        h.bindItem (context, item, position);

        return (convertView);
    }
}
