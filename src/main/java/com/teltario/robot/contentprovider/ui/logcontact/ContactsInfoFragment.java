/*
 * Shows the user's contacts from the contacts content provider as one sectioned list: bound robots
 * first, then other contacts, then INVITE entries, then OTHERINVITE entries. onCreateView reads
 * the bound-robot uids and the account tokens, builds the list view and then starts loader 1938.
 * populateContacts orders the loaded rows into that grouping, and updateAdapterSections places the
 * section separators. A tap opens a profile, a long press opens an action dialog, and the
 * adapter's buttons go through ContactActionHandler. Every contact action shows the progress bar
 * and hands cusId and userTicket to InviteHelper.
 */
package com.teltario.robot.contentprovider.ui.logcontact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.R;
import com.teltario.robot.contentprovider.type.ContactRelation;
import com.teltario.robot.contentprovider.c.ContactQueries;
import com.teltario.robot.contentprovider.family.ContactsSyncer;
import com.teltario.robot.contentprovider.family.ServerInteraction;
import com.teltario.robot.contentprovider.ui.model.ContactItem;
import com.teltario.robot.contentprovider.ui.addcontact.NewContactActivity;
import com.teltario.robot.contentprovider.ui.contactprofile.NewContactProfileActivity;
import com.teltario.robot.contentprovider.ui.invite.InviteHelper;

import java.util.ArrayList;
import java.util.List;

public class ContactsInfoFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * contacts holds the items in display order and is the same list given to the adapter; the
     * long-press handler and openContactProfile index it by list position.
     */
    private ContactsInfoAdapter adapter;
    private List<ContactItem> contacts;

    private Context context;
    private ListView contactListView;
    /**
     * The saved scroll position is restored after every reload, and it starts at zero, so the
     * first load opens at the top.
     */
    private int firstVisiblePosition;
    private int firstVisibleOffset;
    private Handler handler;
    private ProgressBar progressBar;
    /**
     * False from view creation until populateContacts has run once; until then openContactProfile
     * ignores taps.
     */
    private Boolean loaded = false;
    /**
     * Holds the dialog from the latest long press so that the Cancel button can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Filled by loadAccountTokens. If no matching account exists, cusId and robotUid stay empty
     * and userTicket stays null.
     */
    private String cusId = "";
    private String robotUid = "";
    private String userTicket;

    /**
     * Both counters are reset on each load and used as insertion indexes. contactCount counts
     * every ISCONTACT row, bound robots included, while boundCount counts only the bound ones.
     */
    private int contactCount = 0;
    private int boundCount = 0;
    /**
     * Uids of robots whose bind state is accepted, filled once per onCreateView and read by
     * isRobotBound.
     */
    private ArrayList<String> boundRobotUids = new  ArrayList<>();
    private View emptyView = null;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        populateContacts(loader, data);
    }

    public static ContactsInfoFragment newInstance(int position) {
        return new ContactsInfoFragment();
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.up_log_contact_contacts_info, container, false);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        emptyView = view.findViewById(R.id.emptyPageUI_wrapper);
        loaded = false;
        this.contacts = new ArrayList<>();

        // Bound robots and tokens are read before the loader starts because populateContacts and
        // the dialogs consult them. The list view must exist first because initLoader can deliver
        // cached data right away.
        loadBoundRobots();
        loadAccountTokens();
        setupListView(view);
        initContactLoader();

        return view;
    }

    @Override public void onResume() {
        super.onResume();
        Log.d("ContactsInfoFragment", "Execute onResume");
    }

    /**
     * Hides the bar when offline, shows it while a sync runs, and hides it when the contacts table
     * is empty. In any other case, such as online, not syncing and a non-empty table, it leaves
     * the visibility as it was.
     */
    public void updateProgressBar() {
        Log.d("20170616", "(ContactsInfoFragment) updateProgressBar, SyncContacts.checkStartSync() value is: " + ContactsSyncer.isSyncing());
        if (progressBar != null) {
            if (!isNetworkConnected()) {
                progressBar.setVisibility(View.GONE);
            } else if (ContactsSyncer.isSyncing()) {
                progressBar.setVisibility(View.VISIBLE);
            } else if (ContactQueries.getInstance().isContactsTableEmpty(context)) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Uses only the first account of the type. peekAuthToken returns the cached token without
     * prompting, so any of the three values may be null.
     */
    private void loadAccountTokens() {
        AccountManager accountManager = AccountManager.get(context);
        Account[] account = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        if (account.length > 0) {
            cusId = accountManager.peekAuthToken(account[0], "cusid");
            robotUid = accountManager.peekAuthToken(account[0], "robot_uid");
            userTicket = accountManager.peekAuthToken(account[0], "userticket");
        }
    }

    /**
     * Keeps the uid of each bound-robot row in one of three accepted states. An exception on a row
     * is printed and the loop moves to the next row.
     */
    private void loadBoundRobots() {
        Cursor record = context.getContentResolver().query(ContentUris2.BindRobotList.contentUri,
                new String[]{"robot_uid", "user_state", "robot_name"}, null, null, null);

        if(record != null) {
            record.moveToFirst();
            do {
                try {
                    String robotuid = record.getString(0);
                    String userState = record.getString(1);
                    String robotName = record.getString(2);

                    if (TextUtils.equals(userState, "OK") || TextUtils.equals(userState, "acceptInvite") || TextUtils.equals(userState, "changeauth")) {
                        boundRobotUids.add(robotuid);
                        Log.d("ContactsInfoFragment", "Add robotname is: " + robotName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (record.moveToNext());

            record.close();
        }
    }

    /**
     * A linear search of boundRobotUids. A null uid matches only if a null was stored.
     */
    private boolean isRobotBound(String uid) {
        if (boundRobotUids.contains(uid)) {
            return true;
        } else {
            return false;
        }
    }

    private void setupListView(View inflateView) {
        if (inflateView != null) {
            this.contactListView = (ListView) inflateView.findViewById(R.id.log_contact_contacts_info_listView);
            this.contactListView.setDivider(null);
            // A tap opens the profile for the tapped position.
            this.contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    openContactProfile(position);
                }
            });
            // Returning true consumes the long press, so the tap handler does not also fire. The
            // phone-number field is passed as the name shown in the dialog.
            this.contactListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    ContactItem contact = contacts.get(position);
                    dialog = ContactsInfoFragment.this.showContactDialog(cusId, contact.getUid(), contact.getPhoneNumber(), contact.getRelation());
                    return true;
                }
            });
            // The floating button is tinted with the app colour and opens the add-contact screen.
            FloatingActionButton fab_new_contact = (FloatingActionButton) inflateView.findViewById(R.id.fab);
            fab_new_contact.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.up_color_float_action_button)));
            fab_new_contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), NewContactActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Loader id 1938 must match the check in populateContacts. With SELECT set to All,
     * onCreateLoader queries every row. initLoader reuses an existing loader with this id, and
     * nothing starts when the fragment has no activity.
     */
    private void initContactLoader() {
        loaded = false;
        Bundle bundle = new Bundle();
        bundle.putString("URI", ContentUris2.Contacts.contentUri.toString());
        bundle.putString("SELECT", "All");

        if (getActivity() != null) {
            getActivity().getSupportLoaderManager().initLoader(1938, bundle, this);
        }
    }

    /**
     * With SELECT set to All, every row is loaded ordered by _id. Otherwise it builds one equality
     * test per id, joined with OR, on the column named in SELECTIONCLAUSE.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        if (args != null) {
            Uri uri = Uri.parse(args.getString("URI"));
            String selectWhat = args.getString("SELECT");
            String idColumnName = args.getString("SELECTIONCLAUSE");
            String[] IDs = args.getStringArray("SELECTIONARGS");

            if (TextUtils.equals(selectWhat, "All")) {
                return new CursorLoader(context, uri, null, null, null, "_id ASC");
            }
            // For example, column uid with three ids gives "uid = ? OR uid = ? OR uid = ?", bound
            // to the three ids in order.
            String selection = idColumnName + " = ?";
            for (int i = 0; i < IDs.length; i++) {
                if (i >= 1) {
                    selection += " OR " + idColumnName + " = ?";
                }
            }
            return new CursorLoader(context, uri, null, selection, IDs, "_id ASC");
        }
        // Without arguments no loader is created.
        return null;
    }

    /**
     * Rebuilds the list only for loader 1938. c marks the end of the invite group, so the layout
     * is [bound robots | other contacts | invites) followed by OTHERINVITE items at the tail.
     */
    public void populateContacts(Loader<Cursor> cursorLoader, Cursor data) {
        if (cursorLoader.getId() == 1938) {
            contacts.clear();
            int c = 0;
            Boolean isAddedOtherInvite = false;
            this.boundCount = 0;
            this.contactCount = 0;
            if (data != null) {
                if (data.getCount() > 0) {
                    emptyView.setVisibility(View.GONE);
                    data.moveToFirst();
                    do {
                        String uid = data.getString(data.getColumnIndexOrThrow("uid"));
                        String robotId = data.getString(data.getColumnIndexOrThrow("user_id"));
                        String nickname = data.getString(data.getColumnIndexOrThrow("user_name"));
                        String phoneNumber = data.getString(data.getColumnIndexOrThrow("name"));
                        byte[] avatarBytes = data.getBlob(data.getColumnIndexOrThrow("photo_blob"));
                        int isContact = data.getInt(data.getColumnIndexOrThrow("contacts_status"));

                        // Fall back to the user name when no name is set
                        if (TextUtils.isEmpty(phoneNumber)) {
                            phoneNumber = nickname;
                        }

                        // Set contact item
                        ContactItem item = new ContactItem();
                        item.setUid(uid);
                        Log.d("ContactsInfoFragment", "onLoadFinished: " + uid);
                        item.setName(robotId);
                        item.setRelation(isContact);
                        item.setNickname(nickname);
                        item.setPhoneNumber(phoneNumber);
                        if (avatarBytes != null) {
                            item.setAvatarBytes(avatarBytes);
                            item.setAvatar(BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length));
                        } else {
                            item.setAvatar(null);
                        }

                        // Rows with NORELATIONSHIP, or a relation matching none of the three
                        // branches, are left out of the list.
                        if (isContact != ContactRelation.NORELATIONSHIP.getRelation()) {
                            if (isContact == ContactRelation.ISCONTACT.getRelation()) {
                                // Example: bound A, plain B, bound C gives A at 0, then B at 1,
                                // then C inserted at boundCount 1, so the order is A, C, B with
                                // boundCount 2 and contactCount 3.
                                if (isRobotBound(uid)) {
                                    // Bound robots are added to the 1st group.
                                    contacts.add(this.boundCount, item);
                                    this.boundCount ++;
                                } else {
                                    // Contacts are added to the 2nd group.
                                    contacts.add(this.contactCount, item);
                                }

                                this.contactCount ++;
                                c++;
                            } else if (isContact == ContactRelation.INVITE.getRelation()) {
                                // c counts contacts plus invites, so each invite goes after all
                                // contacts and after earlier invites, ahead of any OTHERINVITE
                                // items.
                                contacts.add(c, item);
                                c++;
                            } else if (isContact == ContactRelation.OTHERINVITE.getRelation()) {
                                isAddedOtherInvite = Boolean.valueOf(true);
                                // OTHERINVITE items are appended, so they stay last whatever order
                                // the rows arrive in.
                                contacts.add(item);
                            }
                        }
                    } while (data.moveToNext());
                } else {
                    // An empty cursor shows the empty page, but an empty adapter is still set
                    // below.
                    emptyView.setVisibility(View.VISIBLE);
                }
                // Each load builds a fresh adapter over the same contacts list, with new
                // separators.
                this.adapter = new ContactsInfoAdapter(context, contacts);
                adapter.setListener(new ContactActionHandler());
                contactListView.setAdapter(adapter);

                // c is passed as the invite size because it is the index where the invite group
                // ends.
                updateAdapterSections(contactCount, c, isAddedOtherInvite.booleanValue(), this.boundCount);

                contactListView.setSelectionFromTop(firstVisiblePosition, firstVisibleOffset);
                // The bar stays visible while a sync is still running.
                if(ContactsSyncer.isSyncing() == false) {
                    hideProgressBar();
                }
            }
            // Set even when the cursor is null, which re-enables taps.
            loaded = true;
        }
    }

    /**
     * Separator positions count earlier separators. Example: 2 bound, 3 contacts, 5 for c, other
     * invites present gives home at 0, contacts at 3, invites at 5 and other invites at 8,
     * followed by the end separator.
     */
    private void updateAdapterSections(int contactSize, int inviteSize, boolean isOtherInviteExist, int homeRobotCount) {
        adapter.resetSeparators();

        boolean isHomeRobotExist = false;

        if (homeRobotCount > 0) {
            isHomeRobotExist = true;
        }
        if (isHomeRobotExist) {
            adapter.addHomeRobotSeparator(0);
            contactSize = contactSize + 1;
            inviteSize = inviteSize + 1;
        }

        if (contactSize > 0) {
            if (isHomeRobotExist) {
                // The contacts header appears only when at least one non-bound contact follows the
                // bound robots, that is when contactSize exceeds homeRobotCount + 1.
                if (contactSize > (homeRobotCount + 1)) {
                    adapter.addContactsSeparator(homeRobotCount + 1);
                    contactSize = contactSize + 1;
                    inviteSize = inviteSize + 1;
                }
            } else {
                adapter.addContactsSeparator(0);
                contactSize = contactSize + 1;
                inviteSize = inviteSize + 1;
            }
        }

        // inviteSize exceeds contactSize only when there is at least one invite, so an empty
        // invite group gets no header.
        if (inviteSize > contactSize) {
            adapter.addInviteSeparator(contactSize);
            inviteSize = inviteSize + 1;
        }
        if (isOtherInviteExist) {
            adapter.addOtherInviteSeparator(inviteSize);
        }
        adapter.addEndSeparator();
    }

    /**
     * Stores the first visible index and that row's top offset in pixels, using 0 when no child is
     * laid out, for setSelectionFromTop after the next reload.
     */
    private void saveScrollPosition() {
        firstVisiblePosition = contactListView.getFirstVisiblePosition();
        View firstVisibleView = contactListView.getChildAt(0);
        firstVisibleOffset = firstVisibleView != null ? firstVisibleView.getTop() : 0;
    }

    /**
     * Taps are ignored before the first load and outside the adapter's range.
     */
    private void openContactProfile(int position) {
        if (loaded && position >= 0 && position < adapter.getCount()) {
            ContactItem item = contacts.get(position);
            String Uid = item.getUid();
            String userId = item.getName();
            String contactNickName = item.getNickname();
            String display_name = item.getPhoneNumber();
            int isContact = item.getRelation();
            byte[] avatarData = item.getAvatarBytes();

            // Only items with a non-empty user_id open a profile. CLEAR_TOP brings back an
            // existing profile screen and closes the activities above it instead of stacking a new
            // one.
            if (!TextUtils.isEmpty(userId)) {
                Intent intent = new Intent(getContext(), NewContactProfileActivity.class);
                intent.putExtra("UID", Uid);
                Log.d("ContactsInfoFragment", "startContactProfile: " + Uid);
                intent.putExtra("user_id", userId);
                intent.putExtra("username", contactNickName);
                intent.putExtra("nickname", display_name);
                intent.putExtra("IS_CONTACT", isContact);
                intent.putExtra("BYTE_PHOTO", avatarData);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    /**
     * Routes the adapter's button callbacks to the same actions the dialog uses, all with the
     * fragment's cusId.
     */
    class ContactActionHandler implements ContactsInfoAdapter.ContactActionListener {
        @Override
        public void onCancelInvite(ContactItem item) {
            // Cancel withdraws an INVITE but blocks an OTHERINVITE, and other relations do
            // nothing. The scroll position is saved first so the reload keeps the user's place.
            int relation = item.getRelation();
            if (ContactItem.isSameValue(relation, ContactRelation.INVITE.getRelation())) {
                saveScrollPosition();
                ContactsInfoFragment.this.cancelInvitation(ContactsInfoFragment.this.context, cusId, item.getUid());
            } else if (ContactItem.isSameValue(relation, ContactRelation.OTHERINVITE.getRelation())) {
                saveScrollPosition();
                ContactsInfoFragment.this.blockContact(ContactsInfoFragment.this.context, cusId, item.getUid());
            }
        }

        @Override
        public void onAcceptInvite(ContactItem item) {
            ContactsInfoFragment.this.acceptInvitation(ContactsInfoFragment.this.context, cusId, item.getUid());
        }

        @Override
        public void onBlockContact(ContactItem item) {
            ContactsInfoFragment.this.blockContact(ContactsInfoFragment.this.context, cusId, item.getUid());
        }
    }

    /**
     * Builds the title, message and buttons from the relation, using the given name in the
     * messages. If the relation matches none of the three cases, the title, message and positive
     * label are empty.
     */
    private AlertDialog showContactDialog(final String cusId, final String uid, String nickNameValue, final int relation) {
        CustomDialogBuilder builder = new CustomDialogBuilder(context);
        String content = "";
        String contentDetail = "";

        String strInfo = nickNameValue;

        // For a contact, the wording depends on whether it is a bound robot: bound robots get the
        // unbind text, and others get the delete text.
        if (ContactItem.isSameValue(relation, ContactRelation.ISCONTACT.getRelation())) {
            if (isRobotBound(uid)) {
                content = getResources().getString(R.string.up_unbind);
                contentDetail = String.format(getResources().getString(R.string.user_unbind_dialog_text), strInfo);
            } else {
                content = getResources().getString(R.string.up_delete_contact);
                contentDetail = String.format(getResources().getString(R.string.up_delete_contact_username), strInfo);
            }
        } else if (ContactItem.isSameValue(relation, ContactRelation.INVITE.getRelation())) {
            content = getResources().getString(R.string.up_cancel_invite);
            contentDetail = String.format(getResources().getString(R.string.up_cancel_invite_dialog_content), strInfo);
        } else if (ContactItem.isSameValue(relation, ContactRelation.OTHERINVITE.getRelation())) {
            content = getResources().getString(R.string.up_invite_dialog_title);
            contentDetail = String.format(getResources().getString(R.string.up_invite_dialog_content), strInfo);
        }

        builder.setTitleText(content);
        builder.setMessageText(contentDetail);

        String comfirmResource = "";
        String secondResource = getResources().getString(R.string.up_block);
        String cancelResource = "";

        if (ContactItem.isSameValue(relation, ContactRelation.ISCONTACT.getRelation())) {
            comfirmResource = getResources().getString(R.string.up_ok);
        } else if (ContactItem.isSameValue(relation, ContactRelation.INVITE.getRelation())) {
            comfirmResource = getResources().getString(R.string.up_ok);
        } else if (ContactItem.isSameValue(relation, ContactRelation.OTHERINVITE.getRelation())) {
            comfirmResource = getResources().getString(R.string.up_accept);
        }

        cancelResource = getResources().getString(R.string.up_cancel);

        // A bound robot is unbound through ServerInteraction rather than deleted through
        // InviteHelper. Invites are cancelled, and OTHERINVITE entries are accepted.
        builder.setPositiveButton(comfirmResource, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (ContactItem.isSameValue(relation, ContactRelation.ISCONTACT.getRelation())) {
                    // Delete the contact, or unbind it when it is a bound robot
                    if (!isRobotBound(uid)) {
                        Log.d("ContactsInfoFragment", "\u76ee\u524d\u8981\u522a\u9664\u7684\u806f\u7d61\u4eba\u4e0d\u662f\u5df2\u9023\u7d50\u6a5f\u5668\u4eba");
                        deleteContact(context, cusId, uid);
                    } else {
                        Log.d("ContactsInfoFragment", "\u76ee\u524d\u8981\u522a\u9664\u7684\u806f\u7d61\u4eba\u662f\u5df2\u9023\u7d50\u6a5f\u5668\u4eba!!!!!!!!!!!!!!!!");
                        ServerInteraction serverInteraction = new ServerInteraction(context);
                        serverInteraction.unbind(uid, new ServerInteraction.ServerResultCallback() {
                            @Override
                            public void onServerResult(int actionResult) {
                                // Any result other than 1 shows the cannot-unbind message as a
                                // long toast.
                                if (actionResult != 1) {
                                    Toast.makeText(context, context.getResources().
                                            getString(R.string.up_cannot_unbind_superadmin), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                    // Only the contact branch dismisses the dialog explicitly.
                    dialog.dismiss();
                } else if (ContactItem.isSameValue(relation, ContactRelation.INVITE.getRelation())) {
                    //cancelInvitation
                    cancelInvitation(context, cusId, uid);
                } else if (ContactItem.isSameValue(relation, ContactRelation.OTHERINVITE.getRelation())) {
                    //acceptInvitation
                    acceptInvitation(context, cusId, uid);
                }
            }
        });

        // Dismisses the dialog stored from the long press, not the one passed to the callback.
        builder.setNegativeButton(cancelResource, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (ContactsInfoFragment.this.dialog != null) {
                    ContactsInfoFragment.this.dialog.dismiss();
                }
            }
        });

        // Only OTHERINVITE entries get the third Block button.
        if (ContactItem.isSameValue(relation, ContactRelation.OTHERINVITE.getRelation())) {
            builder.setNeutralButton(secondResource, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    blockContact(context, cusId, uid);
                }
            });
        }

        return builder.show();

    }

    /**
     * Reports connected only when an active network exists and is connected.
     */
    private Boolean isNetworkConnected() {
        NetworkInfo networkInfo = ((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return Boolean.valueOf(false);
        }

        return Boolean.valueOf(true);
    }

    /**
     * Each action shows the bar before handing off to InviteHelper. populateContacts hides it
     * again after a reload that arrives when no sync is running.
     */
    private void deleteContact(Context context, String cusId, String uid) {
        showProgressBar();
        InviteHelper.deleteContact(context, cusId, uid, userTicket, null);
    }

    private void cancelInvitation(Context context, String cusId, String uid) {
        showProgressBar();
        InviteHelper.cancelInviteContact(context, cusId, uid, userTicket, null);
        Log.d("ContactsInfoFragment", "Execute cancelInvitation");
    }

    private void acceptInvitation(Context context, String cusId, String uid) {
        showProgressBar();
        InviteHelper.acceptContact(context, cusId, uid, userTicket, null);
    }

    private void blockContact(Context context, String cusId, String uid) {
        showProgressBar();
        InviteHelper.blockContact(context, cusId, uid, userTicket, null);
    }

    private void showProgressBar() {
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Drops all queued callbacks and messages, and does nothing when no handler is set.
     */
    public void clearPendingCallbacks() {
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

}
