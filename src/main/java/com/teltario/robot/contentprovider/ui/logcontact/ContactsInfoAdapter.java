/*
 * Feeds a ListView with contact rows and section separators drawn from one shared list of
 * ContactItem objects. The add…Separator methods insert empty ContactItem placeholders into that
 * list and record the index of each. getItemViewType compares each position with those recorded
 * indices before falling back to the item's relation, and getView inflates and binds a layout for
 * each type. Row buttons and icons pass clicks to an optional ContactActionListener. Call
 * resetSeparators before rebuilding the list, and add separators in ascending index order, because
 * an insertion shifts later items but never updates indices already recorded.
 */
package com.teltario.robot.contentprovider.ui.logcontact;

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

public class ContactsInfoAdapter extends BaseAdapter {
    /**
     * Indices of the placeholder separator rows, or -1 when a separator is absent. They are
     * static, so every adapter instance reads and writes the same five values. Before
     * resetSeparators first runs, all five hold 0, so position 0 is then reported as the
     * home-robot separator.
     */
    private static int inviteSeparatorPosition;
    private static int contactsSeparatorPosition;
    private static int homeRobotSeparatorPosition;
    private static int endSeparatorPosition;
    private static int otherInviteSeparatorPosition;

    /**
     * Static button backgrounds that each constructor reloads from its own context's resources.
     */
    private static Drawable normalButtonDrawable;//up_rounded_button_normal
    private static Drawable cancelButtonDrawable;//up_red_rounded_button_normal

    private LayoutInflater inflater;
    /**
     * The constructor stores this reference as given, and the separator methods insert
     * placeholders into it, so the caller's list grows as well.
     */
    private List<ContactItem> contacts;
    private Context context;

    /**
     * This count must cover every ItemType code, 0 through 6, because ListView requires
     * getItemViewType to return a value below it.
     */
    private static int viewTypeCount = 7;

    private ContactActionListener listener;

    /**
     * Callbacks for the three row actions; each receives the ContactItem the row was bound to.
     */
    interface ContactActionListener {
        void onCancelInvite(ContactItem contact);

        void onAcceptInvite(ContactItem contact);

        void onBlockContact(ContactItem contact);
    }

    /**
     * Caches a row's views so a recycled row can be rebound without findViewById. Only contact
     * rows create one; separators never do.
     */
    public class ContactViewHolder {
        ImageView photo;
        TextView username;
        Button inviteButton;
        ImageView addPersonIcon;
        ImageView blockPersonIcon;
        Drawable defaultPhoto;

        public ContactViewHolder(ImageView photo, TextView username, Button inviteButton, ImageView addPersonIcon, ImageView blockPersonIcon) {
            this.photo = photo;
            // Keeps the layout's initial image so getView can restore it when a reused row shows
            // an item without an avatar.
            this.defaultPhoto = photo.getDrawable();
            this.username = username;
            this.inviteButton = inviteButton;
            this.addPersonIcon = addPersonIcon;
            this.blockPersonIcon = blockPersonIcon;
        }

        /**
         * Each branch sets the visibility of the button and both icons, because a recycled row may
         * still show the controls of its previous item. For example, an INVITE row reused for a
         * plain contact reaches the last branch and loses its cancel button.
         */
        public void bind(final ContactItem item, Context context, int position) {
            int relation = item.getRelation();

            if (ContactRelation.INVITE.getRelation() == relation) {
                inviteButton.setText(context.getResources().getString(R.string.up_cancel_invite));
                inviteButton.setBackground(cancelButtonDrawable);
                inviteButton.setTextColor(Color.WHITE);
                inviteButton.setVisibility(View.VISIBLE);
                inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is optional; a click before setListener is called does
                        // nothing.
                        if (ContactsInfoAdapter.this.listener != null) {
                            ContactsInfoAdapter.this.listener.onCancelInvite(item);
                        }
                    }
                });

                addPersonIcon.setVisibility(View.GONE);
                blockPersonIcon.setVisibility(View.GONE);
            } else if (ContactRelation.OTHERINVITE.getRelation() == relation) {
                inviteButton.setVisibility(View.GONE);
                // In this branch the add and block icons are shown and get click handlers.
                addPersonIcon.setVisibility(View.VISIBLE);
                blockPersonIcon.setVisibility(View.VISIBLE);
                addPersonIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ContactsInfoAdapter.this.listener != null) {
                            ContactsInfoAdapter.this.listener.onAcceptInvite(item);
                        }
                    }
                });
                blockPersonIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ContactsInfoAdapter.this.listener != null) {
                            ContactsInfoAdapter.this.listener.onBlockContact(item);
                        }
                    }
                });
            } else {
                // Any relation other than INVITE and OTHERINVITE gets no action controls, and the
                // button text is cleared.
                inviteButton.setText("");
                inviteButton.setVisibility(View.GONE);
                addPersonIcon.setVisibility(View.GONE);
                blockPersonIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Object getItem(int position) {
        return this.getContact(position);
    }

    /**
     * Stores the inflater, the list and the context, then replaces the shared static drawables
     * with ones loaded from this context.
     */
    public ContactsInfoAdapter(Context context, List<ContactItem> contacts) {
        this.inflater = LayoutInflater.from(context);
        this.contacts = contacts;
        this.context= context;
        ContactsInfoAdapter.normalButtonDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.up_rounded_button_normal, null);
        ContactsInfoAdapter.cancelButtonDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.up_red_rounded_button_normal, null);
    }

    public void setListener(ContactActionListener listener) {
        this.listener = listener;
    }

    /**
     * Setting every separator index to -1 means no position matches, so all rows fall back to
     * relation-based types until separators are added again. Placeholder items already in the list
     * are not removed.
     */
    public void resetSeparators() {
        homeRobotSeparatorPosition = -1;
        endSeparatorPosition = -1;
        contactsSeparatorPosition = -1;
        inviteSeparatorPosition = -1;
        otherInviteSeparatorPosition = -1;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Separator indices are checked before the list item, so a placeholder's own relation is
        // never read. If two indices are equal, the earlier check in this chain wins.
        if (position == this.homeRobotSeparatorPosition) {
            return ItemType.HOME_ROBOT_SEPARATOR.getCode();
        } else if (position == this.endSeparatorPosition) {
            return ItemType.END_SEPARATOR.getCode();
        } else if (position == this.contactsSeparatorPosition) {
            return ItemType.CONTACTS_SEPARATOR.getCode();
        } else if (position == this.inviteSeparatorPosition) {
            return ItemType.INVITE_SEPARATOR.getCode();
        } else if (position == this.otherInviteSeparatorPosition) {
            return ItemType.OTHER_INVITE_SEPARATOR.getCode();
        } else {
            ContactItem item = this.contacts.get(position);
            int relation = item.getRelation();
            // Only the ISCONTACT relation, compared through ContactItem.isSameValue, gives the
            // CONTACTS type; INVITE, OTHERINVITE and every other relation become NON_CONTACTS.
            boolean isContact = ContactItem.isSameValue(relation, ContactRelation.ISCONTACT.getRelation());
            if (isContact) {
                return ItemType.CONTACTS.getCode();
            } else {
                return ItemType.NON_CONTACTS.getCode();
            }
        }
    }

    /**
     * Inserts an empty placeholder at pos, which moves the item there and all later items down by
     * one, then records pos and refreshes the list. Example: with three contacts,
     * addContactsSeparator(0) makes the list four long with the separator at 0. A later
     * addInviteSeparator(0) would move that placeholder to 1 while contactsSeparatorPosition still
     * says 0.
     */
    public void addHomeRobotSeparator(int pos) {
        ContactItem item = new ContactItem();
        this.contacts.add(pos, item);
        this.homeRobotSeparatorPosition = pos;
        this.notifyDataSetChanged();
    }

    public void addContactsSeparator(int pos) {
        ContactItem item = new ContactItem();
        this.contacts.add(pos, item);
        this.contactsSeparatorPosition = pos;
        this.notifyDataSetChanged();
    }

    public void addInviteSeparator(int pos) {
        ContactItem item = new ContactItem();
        this.contacts.add(pos, item);
        this.inviteSeparatorPosition = pos;
        this.notifyDataSetChanged();
    }

    public void addOtherInviteSeparator(int pos) {
        ContactItem item = new ContactItem();
        this.contacts.add(pos, item);
        this.otherInviteSeparatorPosition = pos;
        this.notifyDataSetChanged();
    }

    /**
     * The placeholder is appended, so its index is the new size minus one: with three contacts it
     * becomes 3.
     */
    public void addEndSeparator() {
        ContactItem item = new ContactItem();
        this.contacts.add(item);
        this.endSeparatorPosition = contacts.size() - 1;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.contacts.size();
    }

    public ContactItem getContact(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        ContactItem item = this.getContact(position);
        // Returns the first index List.indexOf finds for the item, which equals position unless an
        // equal item sits earlier in the list.
        return this.contacts.indexOf(item);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        String name;
        Bitmap bitmap;

        int viewType = getItemViewType(position);
        // ListView only passes back a convertView of the same view type, so each type is inflated
        // fresh just once per row view. A recycled view already has the right layout and separator
        // text.
        if (convertView == null) {
            // Separator rows keep a null tag, and the binding block below skips them, so this null
            // holder is never dereferenced.
            holder = null;
            if (viewType == ItemType.HOME_ROBOT_SEPARATOR.getCode()) {
                convertView = inflater.inflate(R.layout.up_log_contact_contacts_info_contacts_separator, null);
                TextView separatorText = (TextView) convertView.findViewById(R.id.text);
                separatorText.setText(context.getString(R.string.up_contacts_info_bind_robot_separator_text));
            } else if (viewType == ItemType.END_SEPARATOR.getCode()) {
                convertView = inflater.inflate(R.layout.up_log_contact_contacts_info_end_list_item, null);
            } else if (viewType == ItemType.CONTACTS_SEPARATOR.getCode()) {
                convertView = inflater.inflate(R.layout.up_log_contact_contacts_info_contacts_separator, null);
                TextView separatorText = (TextView) convertView.findViewById(R.id.text);
                separatorText.setText(context.getString(R.string.up_contacts_info_contacts_separator_text));
            } else if (viewType == ItemType.INVITE_SEPARATOR.getCode()) {
                convertView = inflater.inflate(R.layout.up_log_contact_contacts_info_contacts_separator, null);
                TextView separatorText = (TextView) convertView.findViewById(R.id.text);
                separatorText.setText(context.getString(R.string.up_contacts_info_invite_separator_text));
            } else if (viewType == ItemType.OTHER_INVITE_SEPARATOR.getCode()) {
                convertView = inflater.inflate(R.layout.up_log_contact_contacts_info_contacts_separator, null);
                TextView separatorText = (TextView) convertView.findViewById(R.id.text);
                separatorText.setText(context.getString(R.string.up_contacts_info_other_invite_separator_text));
            } else {
                convertView = inflater.inflate(R.layout.up_log_contact_contacts_info_list_item, null);
                ImageView photo = (ImageView) convertView.findViewById(R.id.human_photo);
                TextView username = (TextView) convertView.findViewById(R.id.username);
                Button inviteButton = (Button) convertView.findViewById(R.id.btn_isContact);
                ImageView addPersonIcon = (ImageView) convertView.findViewById(R.id.icon_add_person);
                ImageView blockPersonIcon = (ImageView) convertView.findViewById(R.id.icon_block_person);

                holder = new ContactViewHolder(photo, username, inviteButton, addPersonIcon, blockPersonIcon);
                // Hides the divider on the row just above an invite or other-invite separator; the
                // binding below applies the same rule again on every call.
                if (position == (inviteSeparatorPosition - 1) || position == (otherInviteSeparatorPosition - 1)) {
                    convertView.findViewById(R.id.divider).setVisibility(View.GONE);
                }
            }
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        // Only contact rows are rebound on each call; separators keep the fixed text set when they
        // were inflated.
        if (viewType == ItemType.CONTACTS.getCode() || viewType == ItemType.NON_CONTACTS.getCode()) {
            ContactItem item = this.getContact(position);
            name = item.getPhoneNumber();
            int relationCode = item.getRelation();
            bitmap = item.getAvatar();

            if (viewType == ItemType.CONTACTS.getCode()) {
                // CONTACTS rows get no right padding on the name, while other rows reserve room on
                // the right equal to the button width.
                applyButtonPadding(false, holder);
            } else if (viewType == ItemType.NON_CONTACTS.getCode()) {
                applyButtonPadding(true, holder);
            }

            holder.username.setText(name);
            holder.bind(item, context, position);
            // This is set on every call, not only at inflation, because a reused row may earlier
            // have sat just above a separator.
            convertView.findViewById(R.id.divider).setVisibility(
                    position == (inviteSeparatorPosition - 1) || position == (otherInviteSeparatorPosition - 1)
                            ? View.GONE : View.VISIBLE);
            // A null avatar shows the photo the layout started with.
            if (bitmap != null) {
                holder.photo.setImageBitmap(bitmap);
            } else {
                holder.photo.setImageDrawable(holder.defaultPhoto);
            }
        }

        return convertView;
    }

    private void applyButtonPadding(boolean needed, ContactViewHolder holder) {
        if (needed) {
            // The padding value is the button-width dimension converted to whole pixels.
            int pRight = context.getResources().getDimensionPixelSize(R.dimen.up_list_item_button_width);
            holder.username.setPadding(0, 0, pRight, 0);
        } else {
            holder.username.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * These codes double as ListView view types, so they must stay distinct and between 0 and
     * viewTypeCount - 1.
     */
    private enum ItemType {
        CONTACTS(0),
        NON_CONTACTS(1),
        END_SEPARATOR(2),
        CONTACTS_SEPARATOR(3),
        INVITE_SEPARATOR(4),
        OTHER_INVITE_SEPARATOR(5),
        HOME_ROBOT_SEPARATOR(6);

        private int code;

        ItemType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
