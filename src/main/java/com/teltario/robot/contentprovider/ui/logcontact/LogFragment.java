/*
 * Shows the whole call log as a list: tapping a row can start a video call, and a long press
 * starts multi-selection for deletion. Two cursor loaders run one after the other. Loader 1934
 * rebuilds items from call-log rows that have a uid, and when it finishes it starts loader 1,
 * which merges every contacts row into those same items by uid to fill in name and relation.
 * Selection state is the ListView's checked positions plus the selectionMode flag and the
 * adapter's selectable flag, and enterSelectionMode and exitSelectionMode change all three
 * together. The host activity must implement SelectionListener, and it drives selectAll,
 * clearSelection, getSelectedCount and deleteSelected.
 */
package com.teltario.robot.contentprovider.ui.logcontact;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.R;
import com.teltario.robot.contentprovider.type.ContactRelation;
import com.teltario.robot.contentprovider.c.ContactOperations;
import com.teltario.robot.contentprovider.ui.model.ContactItem;
import com.teltario.robot.contentprovider.ui.utils.UiHelper;
import com.teltario.robot.contentprovider.ui.utils.VideoCallLauncher;

import java.util.ArrayList;
import java.util.List;

public class LogFragment extends Fragment implements LoaderManager.LoaderCallbacks {


    /**
     * Set in onAttach and used to build loaders, add the empty placeholder and launch calls, so
     * those paths need the fragment to be attached.
     */
    private Context context;
    /**
     * Handed to the adapter in setupListView. The load callbacks clear and refill this same list
     * object and then call notifyDataSetChanged, instead of giving the adapter a new list.
     */
    private List<ContactItem> items = new ArrayList<>();
    private static final int LIST_VIEW_ID = R.id.log_contact_listView;
    private ListView listView;
    private static final int FRAGMENT_LAYOUT = R.layout.up_log_contact_log;
    private LogAdapter adapter;
    private View rootView;
    /**
     * The no-record placeholder, kept so it can be removed before rows are shown and before a
     * fresh one is added. This keeps at most one placeholder in rootView.
     */
    private View emptyView = null;

    // Selection mode
    private Boolean selectionMode = false;
    /**
     * The host activity, cast in onAttach. It is told when selection mode starts and after each
     * change to the checked rows.
     */
    private SelectionListener listener;
    private static final int DELETE_ICON_DRAWABLE = R.drawable.up_btn_list_item_delete;

    // Communication with activity
    public interface SelectionListener {
        void onSelectionModeEntered();
        /**
         * Called when the checked count equals the adapter count, for example after long-pressing
         * the only row of a one-row list.
         */
        void onAllSelected();
        /**
         * Called whenever the checked count differs from the adapter count, including when a tap
         * unchecks the last checked row and leaves zero.
         */
        void onPartialSelection();
    }

    public static LogFragment newInstance(String contactKey, int status) {
        return new LogFragment();
    }

    public LogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException if the host does not implement SelectionListener, so
        // any activity hosting this fragment must implement it.
        this.listener = (SelectionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(FRAGMENT_LAYOUT, container, false);

        // Get cursor and setup log listView
        items = new ArrayList<>();
        // items is replaced just above, so the adapter is built on the new list. The list view is
        // set up before the loader starts because initLoader can deliver an existing cursor at
        // once, and the load callbacks need the adapter.
        setupListView(rootView);
        startLoader();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("LogFragment", "Execute onResume");
        // The flag, the list's choice mode and the adapter's selectable state are all reset
        // together by exitSelectionMode.
        exitSelectionMode();
    }

    /**
     * Starts the list in plain tap mode, with choice mode none and a non-selectable adapter, which
     * matches selectionMode being false.
     */
    private void setupListView(View rootView) {
        listView = (ListView) rootView.findViewById(LIST_VIEW_ID);
        listView.setDivider(null);
        adapter = new LogAdapter(getContext(), listView, items);
        adapter.setSelectable(false);
        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

        // Listen to long click for entering selection mode
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                enterSelectionMode();
                // The row is checked only after enterSelectionMode switches to multiple choice,
                // because setItemChecked does nothing while the choice mode is none.
                listView.setItemChecked(position, true);
                adapter.notifyDataSetChanged();

                // See if all is selected yet
                if (listView.getCheckedItemCount() == adapter.getCount()) {
                    listener.onAllSelected();
                } else {
                    listener.onPartialSelection();
                }
                // Returning true consumes the long press, so the normal click listener does not
                // also run for the same touch.
                return true;
            }
        });

        // Listen to normal click for selecting or opening the item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode the ListView toggles the tapped row's checked state
                // before this listener runs, so only the redraw and the all-or-partial report are
                // left to do here.
                if (selectionMode) {
                    adapter.notifyDataSetChanged();
                    // See if all is selected yet
                    if (listView.getCheckedItemCount() == adapter.getCount()) {
                        listener.onAllSelected();
                    } else {
                        listener.onPartialSelection();
                    }
                } else {
                    openItemDetail(position);
                }

            }
        });
    }

    /**
     * Asks for every call-log row, newest first, through the "All" branch of onCreateLoader. If a
     * loader with id 1934 already exists on the activity's loader manager, initLoader reuses it
     * and ignores these args.
     */
    private void startLoader() {
        Bundle args = new Bundle();
        args.putString("URI", ContentUris2.CallLogs.contentUri.toString());
        args.putString("SELECT", "All");
        if (getActivity() != null) {
            getActivity().getSupportLoaderManager().initLoader(1934, args, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The URI is read before the null check below, so callers must pass a bundle; both loaders
        // started in this class do.
        String mUri = args.getString("URI");
        Uri mContentUri = Uri.parse(mUri);
        String mSelectionClause = null;
        String[] mSelectionArgs = null;
        String mSelect = null;
        if (args != null) {
            mSelect = args.getString("SELECT");
            mSelectionClause = args.getString("SELECTIONCLAUSE");
            mSelectionArgs = args.getStringArray("SELECTIONARGS");
            // Every loader this class starts passes "All", so this branch returns an unfiltered
            // query ordered by descending _id.
            if (TextUtils.equals(mSelect, "All")) {
                return new CursorLoader(context,
                        mContentUri,
                        null,
                        null,
                        null,
                        "_id DESC");
            } else {
                // Builds one "column = ?" term per selection argument, joined by OR. For example,
                // clause "type" with three arguments gives "type = ? OR type = ? OR type = ?".
                mSelectionClause = mSelectionClause + " = ?";
                for (int i=0; i< mSelectionArgs.length; ++i) {
                    if (i >= 1) {
                        mSelectionClause = mSelectionClause + " OR " + args.getString("SELECTIONCLAUSE") + " = ?";
                    }
                }
                Log.d("LogFragment", "mSelectionClause is: " + mSelectionClause);
                return new CursorLoader(context,
                        mContentUri,
                        null,
                        mSelectionClause,
                        mSelectionArgs,
                        "_id DESC");
            }
        } else {
            return new CursorLoader(context,
                    mContentUri,
                    null,
                    null,
                    null,
                    "_id DESC");
        }
    }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // With the raw LoaderCallbacks type the data arrives as Object; both loaders here are
        // CursorLoaders, so the cast holds.
        handleLoadResult(loader, (Cursor) data);
    }

    /**
     * Dispatches on the loader id. Case 1934 rebuilds items from call-log rows and then starts the
     * contacts loader, and case 1 merges contact rows into those items. The merge therefore only
     * has something to match once the call-log pass has filled items.
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        switch (id) {
            case 1:
                // A null or empty contacts cursor leaves every item as the call-log pass built it.
                // No row is labelled unknown in that case; only the redraw below runs.
                if (cursor != null && cursor.getCount() > 0) {
                    ArrayList<ContactInfo> contactInfoList = new ArrayList<>();
                    String uid;
                    String userID;
                    String userName;
                    String name;
                    int contactsStatus;
                    Bitmap photo;
                    // Get contents from cursor.
                    cursor.moveToFirst();
                    do {
                        uid = cursor.getString(cursor.getColumnIndexOrThrow("uid"));
                        userID = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
                        userName = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
                        name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        contactsStatus = cursor.getInt(cursor.getColumnIndexOrThrow("contacts_status"));
                        byte[] photoStream = cursor.getBlob(cursor.getColumnIndexOrThrow("photo_blob"));
                        photo = null;
                        if (photoStream != null) {
                            photo = BitmapFactory.decodeByteArray(photoStream, 0, photoStream.length);
                        }
                        // TextUtils.isEmpty covers both null and "". In either case the user_name
                        // column is used as the display name.
                        if (TextUtils.equals(name, "") || TextUtils.isEmpty(name)) {
                            name = userName;
                        }
                        ContactInfo contactInfo = new ContactInfo(uid, userID, userName, name, contactsStatus, photo);
                        contactInfoList.add(contactInfo);
                        Log.d("MyWorld", "userID is: " + userID + " & username is: " + name + " & UID is: " + uid);

                    } while (cursor.moveToNext());

                    // To record if the cursor pointer have change the contact name
                    boolean[] if_Contact_Has_Changed = new boolean[items.size()];
                    // Merge two search result.
                    for (int j = 0; j < contactInfoList.size(); ++j) {
                        Log.d("MyWorld", "Enter corresponding userInfo ");
                        ContactInfo userInfo = contactInfoList.get(j);
                        // For each contact row, every call-log item with the same uid that is not
                        // yet flagged takes that contact's fields. The flag makes each item keep
                        // the first matching contact in cursor order, which is the one with the
                        // highest _id. One contact can fill several items: three calls from one
                        // uid all get its name.
                        for (int i = 0; i < items.size(); ++i) {
                            ContactItem item = items.get(i);
                            if (!if_Contact_Has_Changed[i] &&
                                    TextUtils.equals(item.getUid(), userInfo.uid)) {
                                Log.d("MyWorld", "corresponding userInfo - userInfo.UID is: " + userInfo.uid);
                                item.setUid(userInfo.uid);
                                item.setNickname(userInfo.userName);
                                // The display name (name, or user_name as the fallback) is stored
                                // in the phone-number field. openItemDetail later passes that
                                // field to VideoCallLauncher as the telephone number.
                                item.setPhoneNumber(userInfo.name);
                                // The relation comes from contacts_status. openItemDetail acts
                                // only when it equals the ISCONTACT or BLOCKING code.
                                item.setRelation(userInfo.status);
                                // Do not deal with avatar and final telephone number

                                if_Contact_Has_Changed[i] = true;
                            }
                        }
                    }

                    // Logs without a matching account entry are shown as unknown contacts.
                    for (int i = 0; i < items.size(); ++i) {
                        // Items whose uid matched no contact row keep their default relation and
                        // get the unknown-contact label in place of a name.
                        if (!if_Contact_Has_Changed[i]) {
                            ContactItem item = items.get(i);
                            item.setPhoneNumber(getString(R.string.up_unknown_contact));
                        }
                    }
                }
                // This redraw also runs for an empty contact result, so the rows built by the
                // call-log pass still appear without a merge.
                adapter.notifyDataSetChanged();
                break;
            case 1934:
                // Clearing first makes a reload replace the list instead of appending to it. For a
                // non-empty log the redraw happens at the end of the contacts pass in case 1.
                items.clear();
                if (cursor != null && cursor.getCount() > 0) {
                    if (emptyView != null) {
                        UiHelper.removeChildView(rootView, emptyView);
                    }
                    //if there is record, then put the record
                    int id2,
                            duration,
                            callType;
                    String name,
                            uid;
                    //Retrieve all the call logs

                    cursor.moveToFirst();
                    do {
                        ContactItem item = new ContactItem();
                        // _id is read as a string and parsed, so a non-numeric value would throw
                        // NumberFormatException.
                        id2 = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
                        // The start_time column is kept in accountName and duration in position,
                        // reusing ContactItem fields.
                        name = cursor.getString(cursor.getColumnIndexOrThrow("start_time"));
                        duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
                        callType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                        uid = cursor.getString(cursor.getColumnIndexOrThrow("uid"));

                        item.setContactId(id2);
                        item.setUid(uid);
                        item.setAccountName(name);
                        item.setPosition(duration);
                        item.setCallType(callType);
                        // Rows with a null or empty uid are dropped, so list positions count only
                        // rows that can be matched against contacts and deleted by position.
                        if (!TextUtils.isEmpty(uid)) {
                            items.add(item);
                        }
                    } while (cursor.moveToNext());

                    // The contacts query starts only after items exist, since case 1 matches
                    // against them. If loader 1 already exists, initLoader reuses it and may hand
                    // back its last cursor, which reruns the merge on the rebuilt items.
                    Bundle args = new Bundle();
                    args.putString("URI", ContentUris2.Contacts.contentUri.toString());
                    args.putString("SELECT", "All");
                    if (getActivity() != null) {
                        getActivity().getSupportLoaderManager().initLoader(1, args, this);
                    }


                } else {
                    // Redraws with the now-empty list, then replaces any old placeholder with a
                    // new no-record view.
                    adapter.notifyDataSetChanged();
                    if (emptyView != null) {
                        UiHelper.removeChildView(rootView, emptyView);
                    }
                    emptyView = UiHelper.addIconItem(context, rootView, R.drawable.asus_toby_mobile_pic_nocallrecord,
                            R.string.up_no_record, R.dimen.up_list_item_button_textsize,
                            R.dimen.up_contact_profile_circle_imageview_size,
                            R.dimen.up_list_item_photo_size);
                }
                break;

        }
    }


    @Override
    public void onLoaderReset(Loader loader) {
        // Empties items when either loader is reset, so no rows built from the released cursors
        // are kept.
        items.clear();
    }

    /**
     * Holds one contacts row during the merge. It keeps uid, user id, user name, display name and
     * status.
     */
    private class ContactInfo {
        String uid = "";
        String userID = "";
        String userName = "";
        String name = "";
        int status = 0;
        public ContactInfo(String uid, String userID, String userName, String name, int status, Bitmap photo) {
            this.uid = uid;
            this.userID = userID;
            this.userName = userName;
            this.name = name;
            this.status = status;
        }
    }

    /**
     * Deletes the call-log row whose _id was stored as contactId at this list position. -1 (no
     * position) and positions past the end of items are ignored. items itself is not changed here.
     */
    private void deleteItem(int position) {
        Log.d("LogFragment","Click delete, position is: " + position);
        if (position == -1 || position >= items.size()) {
            return;
        }
        ContactItem contactItem = items.get(position);
        ContactOperations operations = new ContactOperations();
        String idString = String.valueOf(contactItem.getContactId());
        operations.deleteCallLog(context, idString);
    }

    // Act on the item only if it is a contact or a blocked one
    private void openItemDetail(int position) {
        // The position from the click listener indexes items directly, so the adapter is expected
        // to show items in the same order.
        ContactItem contactItem = items.get(position);
        if (contactItem.getRelation() == ContactRelation.ISCONTACT.getRelation() ||
            contactItem.getRelation() == ContactRelation.BLOCKING.getRelation()) {
            String telephoneNum = contactItem.getPhoneNumber();
            String uid = contactItem.getUid();
            VideoCallLauncher.launch(context, telephoneNum, uid, false);
        }
    }

    /**
     * Turns on the flag, multiple-choice mode and the adapter's selectable state together, then
     * tells the host. A long press calls this even when selection mode is already on, which
     * repeats the host callback.
     */
    private void enterSelectionMode() {
        selectionMode = true;
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // Inform adapter
        adapter.setSelectable(selectionMode);
        listener.onSelectionModeEntered();
    }

    /**
     * Clears the checks before switching to choice mode none, so no checked positions carry over
     * into the next selection. It runs on every onResume and after deleteSelected.
     */
    public void exitSelectionMode() {
        selectionMode = false;
        listView.clearChoices();
        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        adapter.setSelectable(false);
    }

    /**
     * Deletes each checked row by its position, then leaves selection mode. items is not shrunk
     * during the loop, so later positions still point at the same entries.
     */
    public void deleteSelected() {
        for (int i = 0; i < adapter.getCount(); ++i) {
            if (listView.isItemChecked(i)) {
                deleteItem(i);
            }
        }
        adapter.notifyDataSetChanged();
        exitSelectionMode();
    }

    /**
     * Checks every row. This only takes effect in multiple-choice mode, since setItemChecked is
     * ignored when the choice mode is none.
     */
    public void selectAll() {
        for (int i = 0; i < adapter.getCount(); ++i) {
            listView.setItemChecked(i, true);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Unchecks all rows but stays in selection mode, unlike exitSelectionMode.
     */
    public void clearSelection() {
        listView.clearChoices();
        adapter.notifyDataSetChanged();
    }

    /**
     * Counts checked positions from 0 to adapter count minus one. Outside selection mode the
     * result is 0, because exitSelectionMode clears all choices.
     */
    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < adapter.getCount(); ++i) {
            if (listView.isItemChecked(i)) {
                ++count;
            }
        }
        return count;
    }
}
