/*
 * Shows only missed calls from the call log: tapping a row can start a video call, and a long
 * press starts multi-selection for deletion. Loader 1936 queries call-log rows whose type equals
 * the missed-call code and rebuilds items from them. It then starts loader 1937 over all contacts,
 * whose rows are merged into the same items by uid to add name, relation and avatar. The
 * selectionMode flag, the ListView choice mode and the adapter's selectable flag are switched
 * together by enterSelectionMode and exitSelectionMode. The host activity must implement
 * SelectionListener; it hears about selection changes and calls selectAll, clearSelection,
 * getSelectedCount and deleteSelected.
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
import com.teltario.robot.contentprovider.type.CallType;
import com.teltario.robot.contentprovider.type.ContactRelation;
import com.teltario.robot.contentprovider.c.ContactOperations;
import com.teltario.robot.contentprovider.ui.model.ContactItem;
import com.teltario.robot.contentprovider.ui.utils.UiHelper;
import com.teltario.robot.contentprovider.ui.utils.VideoCallLauncher;

import java.util.ArrayList;
import java.util.List;

public class MissCallFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    private Context context;
    /**
     * Handed to the adapter in setupListView. The load callbacks clear and refill this same object
     * and then notify the adapter.
     */
    private List<ContactItem> items = new ArrayList<>();
    private ListView listView;
    private MissCallAdapter adapter;
    private View rootView;
    /**
     * The no-record placeholder, kept so it can be removed when rows arrive and before a new one
     * is added.
     */
    private View emptyView = null;

    // Selection mode
    private Boolean selectionMode = false;
    /**
     * The host activity, cast in onAttach, told when selection starts and after each change to the
     * checked rows.
     */
    private SelectionListener listener;

    // Communication with activity
    public interface SelectionListener {
        void onSelectionModeEntered();
        /**
         * Called when the checked count equals the adapter count after a long press or a tap.
         */
        void onAllSelected();
        /**
         * Called whenever the two counts differ, including when a tap leaves no row checked.
         */
        void onPartialSelection();
    }

    public static MissCallFragment newInstance(String contactKey, int status) {
        return new MissCallFragment();
    }

    public MissCallFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Throws ClassCastException if the host activity does not implement SelectionListener.
        this.listener = (SelectionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.up_log_contact_misscall, container, false);

        // Get cursor and setup calling missCall listView
        items = new ArrayList<>();
        // items is replaced just above so the adapter gets the new list. The adapter must exist
        // before startLoader, because the load callbacks notify it and an existing loader can
        // deliver data at once.
        setupListView(rootView);
        startLoader();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Selection state is left as it was here; only a debug log is written.
        Log.d("MissCallFragment","Execute onResume");
    }


    /**
     * Starts the list in plain tap mode: choice mode none and a non-selectable adapter, matching
     * selectionMode being false.
     */
    private void setupListView(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.log_contact_misscall_listView);
        listView.setDivider(null);
        adapter = new MissCallAdapter(getContext(), listView, items);
        adapter.setSelectable(false);
        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

        // Listen to long click for entering selection mode
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                enterSelectionMode();
                // Checked only after enterSelectionMode switches to multiple choice, because
                // setItemChecked is ignored while the choice mode is none.
                listView.setItemChecked(position, true);
                adapter.notifyDataSetChanged();

                // See if all is selected yet
                if (listView.getCheckedItemCount() == adapter.getCount()) {
                    listener.onAllSelected();
                } else {
                    listener.onPartialSelection();
                }
                // Consuming the long press keeps the click listener from also firing for the same
                // touch.
                return true;
            }
        });

        // Listen to normal click for selecting or opening the item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode the ListView has already toggled the tapped row's check,
                // so this branch only redraws and reports whether all rows are checked.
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
     * Stores the call type as an int under SELECTIONARGS with the column name "type".
     * onCreateLoader turns that int into a one-element string array, so the query filters on "type
     * = ?" with the missed-call code as its only argument.
     */
    private void startLoader() {
        Bundle args = new Bundle();
        args.putString("URI", ContentUris2.CallLogs.contentUri.toString());
        args.putString("SELECT", "CONDITION");
        // Missed call
        args.putInt("SELECTIONARGS", CallType.MISSED_CALL.getCode());
        args.putString("SELECTIONCLAUSE", "type");
        if (getActivity() != null) {
            getActivity().getSupportLoaderManager().initLoader(1936, args, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Returns null for a missing bundle; both loaders started in this class supply one.
        if (args != null) {
            String mUri = args.getString("URI");
            Uri mContentUri = Uri.parse(mUri);
            String mSelectionClause = null;
            String[] mSelectionArgs = null;
            String mSelect = null;
            mSelect = args.getString("SELECT");
            mSelectionClause = args.getString("SELECTIONCLAUSE");
            // For the call-log URI, SELECTIONARGS is read with getInt and wrapped as a single
            // string, because startLoader stored it with putInt. Other URIs expect a string array
            // under that key. The contacts loader uses "All", so this value is not used there.
            mSelectionArgs = (TextUtils.equals(mUri, ContentUris2.CallLogs.contentUri.toString())) ? new String[]{String.valueOf(args.getInt("SELECTIONARGS"))} : args.getStringArray("SELECTIONARGS");
            // The contacts loader 1937 takes this branch: all rows, newest first by descending
            // _id.
            if (TextUtils.equals(mSelect, "All")) {

                return new CursorLoader(context,
                        mContentUri,
                        null,
                        null,
                        null,
                        "_id DESC");
            } else {
                // With one argument the loop adds nothing, so the call-log filter is just "type =
                // ?". Each further argument would append " OR type = ?".
                mSelectionClause = mSelectionClause + " = ?";
                for (int i = 0; i < mSelectionArgs.length; ++i) {
                    if (i >= 1) {
                        mSelectionClause = mSelectionClause + " OR " + args.getString("SELECTIONCLAUSE") + " = ?";
                    }
                }
                Log.d("MissCallFragment", "mSelectionClause is: " + mSelectionClause);
                return new CursorLoader(context,
                        mContentUri,
                        null,
                        mSelectionClause,
                        mSelectionArgs,
                        "_id DESC");
            }
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadResult(loader, (Cursor) data);
    }

    /**
     * Dispatches on the loader id. Case 1936 rebuilds items from missed-call rows and then starts
     * the contacts loader. Case 1937 merges contact rows into those items, so it only matches
     * anything after 1936 has filled the list.
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 1937:
                // A null or empty contacts cursor leaves items unmerged and unlabelled; only the
                // redraw below runs.
                if (cursor != null && cursor.getCount() > 0) {
                    ArrayList<ContactInfo> contactInfoList = new ArrayList<>();
                    String uid;
                    String userID;
                    String userName;
                    String name;
                    int contactsStatus;
                    Bitmap avatar;
                    // Get contents from cursor.
                    cursor.moveToFirst();
                    do {
                        uid = cursor.getString(cursor.getColumnIndexOrThrow("uid"));
                        userID = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
                        userName = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
                        name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        contactsStatus = cursor.getInt(cursor.getColumnIndexOrThrow("contacts_status"));
                        byte[] photoStream = cursor.getBlob(cursor.getColumnIndexOrThrow("photo_blob"));
                        avatar = null;
                        if (photoStream != null) {
                            avatar = BitmapFactory.decodeByteArray(photoStream, 0, photoStream.length);
                        }
                        // An empty or null name falls back to the user_name column.
                        if (TextUtils.equals(name, "") || TextUtils.isEmpty(name)) {
                            name = userName;
                        }
                        ContactInfo contactInfo = new ContactInfo(uid, userID, userName, name, contactsStatus, avatar);
                        contactInfoList.add(contactInfo);

                    } while (cursor.moveToNext());

                    // To record if the cursor pointer have change the contact name
                    boolean[] if_Contact_Has_Changed = new boolean[items.size()];
                    // Merge two search result.
                    for (int j = 0; j < contactInfoList.size(); ++j) {
                        ContactInfo userInfo = contactInfoList.get(j);
                        // Each unflagged item whose uid equals this contact's uid takes its fields
                        // and is flagged. An item therefore keeps the first matching contact in
                        // descending _id order, and one contact can fill several missed-call
                        // items.
                        for (int i = 0; i < items.size(); ++i) {
                            ContactItem item = items.get(i);
                            if (!if_Contact_Has_Changed[i] &&
                                    TextUtils.equals(item.getUid(), userInfo.uid)) {
                                Log.d("MyWorld", "corresponding userInfo - userInfo.UID is: " + userInfo.uid);
                                item.setUid(userInfo.uid);
                                item.setNickname(userInfo.userName);
                                // The display name goes into the phone-number field, and
                                // openItemDetail passes that field on as the telephone number.
                                item.setPhoneNumber(userInfo.name);
                                item.setRelation(userInfo.status);
                                // Unlike the relation and name, the avatar comes from the decoded
                                // photo_blob and is null when the blob is null.
                                item.setAvatar(userInfo.photo);

                                if_Contact_Has_Changed[i] = true;
                            }
                        }
                    }

                    // Telephone number for stranger is unknown.
                    for (int j = 0; j < items.size(); ++j) {
                        // Items with no matching contact keep their default relation, so tapping
                        // them does nothing, and they are labelled as unknown.
                        if (!if_Contact_Has_Changed[j]) {
                            ContactItem item = items.get(j);
                            item.setPhoneNumber(getString(R.string.up_unknown_contact));
                        }
                    }
                }
                // Also runs for an empty contact result, so the missed-call rows are still drawn.
                adapter.notifyDataSetChanged();
                break;
            case 1936:
                // Cleared so a reload replaces the list. For a non-empty result the redraw happens
                // after the contacts merge.
                items.clear();
                if (cursor != null && cursor.getCount() > 0) {
                    if (emptyView != null) {
                        UiHelper.removeChildView(rootView, emptyView);
                    }
                    //if there is record, then put the record
                    int id,
                            duration,
                            callType;
                    String name,
                            uid;
                    cursor.moveToFirst();
                    do {
                        ContactItem item = new ContactItem();
                        // _id is parsed from its string form, so a non-numeric value would throw
                        // NumberFormatException.
                        id = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
                        // ContactItem fields are reused: start_time is kept in accountName and
                        // duration in position.
                        name = cursor.getString(cursor.getColumnIndexOrThrow("start_time"));
                        duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
                        callType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                        uid = cursor.getString(cursor.getColumnIndexOrThrow("uid"));

                        item.setContactId(id);
                        item.setUid(uid);
                        item.setAccountName(name);
                        item.setPosition(duration);
                        item.setCallType(callType);
                        // Only rows with a uid are kept, so list positions index this filtered
                        // list.
                        if (!TextUtils.isEmpty(uid)) {
                            items.add(item);
                        }
                        Log.d("MissCallFragment", "In MissCall, UID is : " + uid);
                    } while (cursor.moveToNext());
                    // The contacts query runs only after items are rebuilt. If loader 1937 already
                    // exists, initLoader reuses it and may hand back its last cursor, which merges
                    // again into the new items.
                    Bundle args = new Bundle();
                    args.putString("URI", ContentUris2.Contacts.contentUri.toString());
                    args.putString("SELECT", "All");
                    if (getActivity() != null) {
                        getActivity().getSupportLoaderManager().initLoader(1937, args, this);
                    }
                } else {
                    // Redraws the cleared list, then replaces any old placeholder with a fresh
                    // no-record view.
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
        // Empties items when either loader is reset.
        items.clear();
    }

    /**
     * Holds one contacts row during the merge, including the decoded avatar that the merge copies
     * onto matching items.
     */
    private class ContactInfo {
        String uid = "";
        String userID = "";
        String userName = "";
        String name = "";
        int status = 0;
        Bitmap photo = null;
        public ContactInfo(String uid, String userID, String userName, String name, int status, Bitmap photo) {
            this.uid = uid;
            this.userID = userID;
            this.userName = userName;
            this.name = name;
            this.status = status;
            this.photo = photo;
        }
    }

    /**
     * Deletes the call-log row whose _id is stored as contactId at this position; -1 and positions
     * past the end are ignored. items is left unchanged.
     */
    private void deleteItem(int position) {
        Log.d("MissCallFragment","Click delete, position is: " + position);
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
        // The position from the click listener indexes items directly, so it assumes the adapter
        // shows items in the same order.
        ContactItem contactItem = items.get(position);
        if (contactItem.getRelation() == ContactRelation.ISCONTACT.getRelation() ||
                contactItem.getRelation() == ContactRelation.BLOCKING.getRelation()) {
            String telephoneNum = contactItem.getPhoneNumber();
            String uid = contactItem.getUid();
            VideoCallLauncher.launch(context, telephoneNum, uid, false);
        }
    }

    /**
     * Sets the flag, the choice mode and the adapter's selectable state together and notifies the
     * host. It runs again on every long press, even when selection mode is already on.
     */
    private void enterSelectionMode() {
        selectionMode = true;
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // Inform adapter
        adapter.setSelectable(selectionMode);
        listener.onSelectionModeEntered();
    }

    /**
     * Clears the checks before switching to choice mode none, so no checked positions carry into a
     * later selection.
     */
    public void exitSelectionMode() {
        selectionMode = false;
        listView.clearChoices();
        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        adapter.setSelectable(false);
    }

    /**
     * Deletes each checked position, then leaves selection mode. items is not shrunk during the
     * loop, so positions stay aligned with it.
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
     * Checks every row. This has an effect only in multiple-choice mode, since setItemChecked is
     * ignored when the choice mode is none.
     */
    public void selectAll() {
        for (int i = 0; i < adapter.getCount(); ++i) {
            listView.setItemChecked(i, true);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Unchecks every row but keeps selection mode on.
     */
    public void clearSelection() {
        listView.clearChoices();
        adapter.notifyDataSetChanged();
    }

    /**
     * Counts the checked positions below the adapter count. After exitSelectionMode it returns 0,
     * because that method clears all choices.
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
