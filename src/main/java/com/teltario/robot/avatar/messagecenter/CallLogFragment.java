/*
 * Lists call log entries from the content provider and supports a multi-select edit mode for
 * deleting them. onAttach stores the context and host listener. onCreateView binds the views, may
 * trigger a contacts sync, and starts a CursorLoader. loadItems turns each loaded row into a
 * ContactItem named from the contacts table. The ListView's checked state is the selection. The
 * select toggle, the delete button and the confirm dialog all read it. A tap outside edit mode
 * starts a video call only for uids marked as contacts.
 */
package com.teltario.robot.avatar.messagecenter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.robot.avatar.R;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.type.ContactRelation;
import com.teltario.robot.contentprovider.family.ContactsSyncer;
import com.teltario.robot.contentprovider.ui.model.ContactItem;
import com.teltario.robot.contentprovider.ui.utils.VideoCallLauncher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The raw LoaderCallbacks type is why onLoadFinished receives an Object and casts it to Cursor.
 */
public class CallLogFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    private CallLogAdapter adapter;
    private Context context;
    private ListView listView;
    private LinearLayout emptyView;
    /**
     * The same list instance is handed to CallLogAdapter, so it is cleared and refilled in place.
     * Its positions match the ListView positions used for checking, opening and deleting.
     */
    private List<ContactItem> items = new ArrayList<ContactItem>();
    private View rootView;
    /**
     * Implemented by the host activity through the cast in onAttach. It is told when everything or
     * nothing is checked and when edit mode starts or ends.
     */
    interface SelectionListener {
        void onSelectNone();
        void onSelectAll();
        void onEditModeEnter();
        void onEditModeExit();
    }
    private SelectionListener selectionListener;
    private RelativeLayout editBar;
    private RelativeLayout deleteButton;
    private ImageView selectImage;
    private TextView selectText;

    /**
     * Decides whether a row tap toggles selection or opens the entry.
     */
    Boolean editMode = false;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_select_wrapper :
                    Log.d("test0926","選取~~~~~~~~");
                    // If every row is checked, this clears all; otherwise it checks all. With no
                    // rows, 0 equals 0, so deselectAll runs.
                    if (isAllChecked()) {
                        deselectAll();
                    } else {
                        selectAll();
                    }
                    break;
                case R.id.btn_delete_wrapper :
                    Log.d("test0926","刪除~~~~~~~~~");
                    // Nothing happens with zero rows checked; updateDeleteButton also disables the
                    // button in that case.
                    if(getCheckedCount() > 0) {
                        showDeleteConfirm();
                    }
                    break;
            }
        }
    };

    public CallLogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.robot_notification_call_log, container, false);
        bindViews(rootView);

        // context is set in onAttach, which runs before onCreateView. The sync itself happens only
        // when some call log uid has no contacts row.
        syncWithAccount(context);

        if (this.getActivity() != null) {
            // The loader uses the activity's LoaderManager. Its id matches the one in
            // restartLoader below, so a successful sync reloads this same loader.
            this.getActivity().getSupportLoaderManager().initLoader(1934, null, this);
        }

        return rootView;
    }

    private void syncWithAccount(Context context) {
        if (context == null) {
            return;
        }

        if (!hasUnnamedCaller()) {
            return;
        }

        ContactsSyncer syncer = new ContactsSyncer(context);

        AccountManager am = AccountManager.get(context);

        Account[] robotAccounts = am.getAccountsByType("com.teltario.account.robot.asusservice");

        // Only the first account of this type is used. With no such account, no sync happens.
        // peekAuthToken returns only a cached token and may give null.
        if (robotAccounts.length > 0) {
            Account robotAccount = robotAccounts[0];
            String cusId = am.peekAuthToken(robotAccount, "cusid");
            String userTicket = am.peekAuthToken(robotAccount, "userticket");

            syncer.fetchContacts(cusId, userTicket, new ContactsSyncer.SyncCallback() {
                @Override
                public void onSyncResult(int result) {
                    // Only a result of 1 reloads the list. The activity check covers a callback
                    // that arrives after the fragment has left its activity.
                    if (result == 1) {
                        if (getActivity() != null) {
                            CallLogFragment.this.getActivity().getSupportLoaderManager()
                                    .restartLoader(1934, null, CallLogFragment.this);
                        }
                    }
                }
            });
        }
    }

    /**
     * Collects the call log's uids into a set, so each uid is looked up once. Returns true at the
     * first uid with no contacts row. A null context, null cursor or empty log gives false.
     */
    private boolean hasUnnamedCaller() {
        Set<String> set = new HashSet<>();

        if (context != null) {
            Cursor result = context.getContentResolver().query(
                    ContentUris2.CallLogs.contentUri,
                    new String[]{"uid"},
                    null, null, null
            );

            if (result != null) {
                try {
                    while (result.moveToNext()) {
                        String uid = result.getString(0);
                        set.add(uid);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    result.close();
                }
            }
        }

        for (String uid : set) {
            if (!hasUserNameFor(uid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when any contacts row matches the uid; the user_name value itself is never
     * read. A null context or null cursor gives false.
     */
    private boolean hasUserNameFor(String uid) {
        if (context != null) {
            Cursor result = context.getContentResolver().query(ContentUris2.Contacts.contentUri,
                    new String[]{"user_name"},
                    "uid=?",
                    new String[]{uid},
                    null);

            boolean hasName = false;

            if (result != null) {
                try {
                    while (result.moveToNext()) {
                        hasName = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    result.close();
                }
            }

            return hasName;

        } else {
            return false;
        }
    }

    private void bindViews(View rootView) {
        emptyView = (LinearLayout) rootView.findViewById(R.id.empty_page_ui);
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setDivider(null);
        adapter = new CallLogAdapter(context, listView, items);
        adapter.setEditMode(false);
        listView.setAdapter(adapter);

        // With no choice mode, taps outside edit mode never check rows.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Edit mode is entered first, switching the list to multiple choice. Otherwise
                // setItemChecked on the next line would have no effect. Returning true consumes
                // the long press.
                enterEditMode();

                listView.setItemChecked(i, true);
                updateDeleteButton();
                adapter.notifyDataSetChanged();

                if (isAllChecked()) {
                    selectionListener.onSelectAll();
                } else {
                    selectionListener.onSelectNone();
                }
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // In multiple-choice mode the ListView toggles the tapped row before calling this
                // listener. The branch therefore only refreshes the toggle label, the host
                // listener and the delete button.
                if (editMode) {
                    adapter.notifyDataSetChanged();

                    if (isAllChecked()) {
                        showClearAll();
                        selectionListener.onSelectAll();
                    } else {
                        showSelectAll();
                        selectionListener.onSelectNone();
                    }

                    updateDeleteButton();

                } else {
                    openItem(i);
                }
            }
        });

        editBar = (RelativeLayout) rootView.findViewById(R.id.edit_bar_wrapper);
        // The edit bar stays hidden until enterEditMode shows it.
        editBar.setVisibility(View.GONE);
        selectText = (TextView) rootView.findViewById(R.id.text_select);
        selectImage = (ImageView) rootView.findViewById(R.id.img_select);
        showSelectAll();

        RelativeLayout selectButton = (RelativeLayout) rootView.findViewById(R.id.btn_select_wrapper);
        deleteButton = (RelativeLayout) rootView.findViewById(R.id.btn_delete_wrapper);

        selectButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
    }

    //刪除按鈕disable/enable狀態圖層顯示轉換
    private void updateDeleteButton() {
        // deleteButton is null until bindViews runs, so calls made before then do nothing.
        if (deleteButton != null) {
            if (getCheckedCount() == 0) {
                deleteButton.setEnabled(false);
                deleteButton.setAlpha((float) 0.3);
            } else {
                deleteButton.setEnabled(true);
                deleteButton.setAlpha((float) 1.0);
            }
        }
    }

    private void showSelectAll() {
        selectText.setText(R.string.ios_up_select_all);
        selectImage.setImageResource(R.drawable.robot_cn_nc_call_log_selectall);
    }

    private void showClearAll() {
        selectText.setText(R.string.ios_up_clear_all);
        selectImage.setImageResource(R.drawable.robot_cn_nc_call_log_unselectall);
    }


    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        context = ctx;
        // The host must implement SelectionListener, or this cast throws ClassCastException.
        selectionListener = (CallLogFragment.SelectionListener) ctx;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection loads every column. Rows are sorted newest first by _id.
        return new CursorLoader(context, ContentUris2.CallLogs.contentUri,
                null, null, null, "_id DESC");
    }

    public void loadItems(Loader<Cursor> loader, Cursor data) {
        // Items are cleared even when data is null. In that case the empty view keeps its previous
        // visibility.
        items.clear();
        if (data != null) {
            if (data.getCount() > 0) {
                emptyView.setVisibility(View.GONE);
                try {
                    // The cursor is rewound before reading because it may have been moved already.
                    // This way every delivery is read from the first row.
                    data.moveToPosition(-1);
                    while (data.moveToNext()) {
                        ContactItem item = new ContactItem();

                        // _id is read as a string and parsed. A non-numeric value throws, the
                        // catch below ends the loop, and the rows read so far are kept.
                        int id = Integer.parseInt(data.getString(data.getColumnIndexOrThrow("_id")));
                        String uid = data.getString(data.getColumnIndexOrThrow("uid"));
                        String timestamp = data.getString(data.getColumnIndexOrThrow("start_time"));
                        int duration = data.getInt(data.getColumnIndexOrThrow("duration"));
                        int callType = data.getInt(data.getColumnIndexOrThrow("type"));

                        item.setContactId(id);
                        item.setUid(uid);
                        // start_time is stored in the account-name field. The looked-up name is
                        // stored in the phone-number field below, and openItem reads it back from
                        // there.
                        item.setAccountName(timestamp);
                        item.setDuration(duration);
                        item.setCallType(callType);
                        // This runs one contacts query per call log row.
                        String name = getUserName(uid);
                        item.setPhoneNumber(name);

                        items.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        loadItems(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        items.clear();
    }

    /**
     * The result starts as the unknown-user string. When several contacts rows match, the last
     * row's user_name wins.
     */
    private String getUserName(String uid) {
        String name = context.getResources().getString(R.string.up_unknown_user);
        if (context != null) {
            Cursor result = context.getContentResolver().query(ContentUris2.Contacts.contentUri,
                    new String[]{"user_name"},
                    "uid=?",
                    new String[]{uid},
                    null);
            if (result != null) {
                try {
                    while (result.moveToNext()) {
                        name = result.getString(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    result.close();
                }
            }
        }
        return name;
    }


    /**
     * Returns true if any contacts row for the uid has contacts_status equal to ISCONTACT's
     * relation value.
     */
    private boolean isContact(String uid) {
        if (context != null) {
            Cursor result = context.getContentResolver().query(ContentUris2.Contacts.contentUri,
                    new String[]{"contacts_status"},
                    "uid=?",
                    new String[]{uid},
                    null);
            boolean isContact = false;
            if (result != null) {
                try {
                    while (result.moveToNext()) {
                        if (result.getInt(0) == ContactRelation.ISCONTACT.getRelation()) {
                            isContact = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    result.close();
                }
            }
            return isContact;
        } else {
            return false;
        }
    }

    private void openItem(int position) {
        ContactItem item = items.get(position);
        // Taps on non-contacts are ignored. A contact gets the name held in the phone-number
        // field, plus the uid.
        if (isContact(item.getUid())) {
            VideoCallLauncher.launch(context, item.getPhoneNumber(), item.getUid(), false);
        }
    }

    public boolean isEditMode() {
        return this.editMode;
    }

    /**
     * Setting multiple-choice mode first lets later setItemChecked calls take effect. The method
     * ends by resetting the toggle to "select all" and disabling delete, since nothing is checked
     * yet.
     */
    public void enterEditMode() {
        this.editMode = true;
        if (listView != null) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }

        if (adapter != null) {
            adapter.setEditMode(this.editMode);
        }

        if (selectionListener != null) {
            selectionListener.onEditModeEnter();
        }

        if (editBar != null) {
            editBar.setVisibility(View.VISIBLE);
        }

        showSelectAll();
        updateDeleteButton();
    }

    public void exitEditMode() {
        this.editMode = false;
        if (listView != null) {
            // Checks are cleared before leaving multiple-choice mode, so the next edit session
            // starts empty.
            listView.clearChoices();
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }

        if (adapter != null) {
            adapter.setEditMode(this.editMode);
        }

        if (selectionListener != null) {
            selectionListener.onEditModeExit();
        }

        if (editBar != null) {
            editBar.setVisibility(View.GONE);
        }
    }

    public void showDeleteConfirm() {

        // The checked count is the single format argument for the message string resource.
        String message = String.format(getResources().getString(R.string.up_dialog_box_content_record_delete),
                getCheckedCount());

        new CustomDialogBuilder(context)
                .setTitleColor(R.color.robot_dialog_text)
                .setMessageColor(R.color.robot_dialog_text)
                .setButtonColor(R.color.robot_dialog_text)
                .setTitleResource(R.string.up_delete_call_log)
                .setMessageText(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK deletes. Cancel just dismisses, leaving the selection and edit
                        // mode as they were.
                        performDelete();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void performDelete() {
        if (adapter != null && listView != null) {
            // Each checked position starts its own asynchronous delete. Neither items nor the
            // adapter's rows change here.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (listView.isItemChecked(i)) {
                    deleteCallLog(i);
                }
            }

            adapter.notifyDataSetChanged();
        }

        // Leaving edit mode clears the checks, which is safe only after every position has been
        // read above.
        exitEditMode();
    }

    public void selectAll() {
        // If any of the three is null, only the toggle label and the delete button are updated.
        if (listView != null && adapter != null && selectionListener != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                listView.setItemChecked(i, true);
            }

            adapter.notifyDataSetChanged();
            selectionListener.onSelectAll();
        }

        showClearAll();
        updateDeleteButton();
    }

    public void deselectAll() {
        if (listView != null && adapter != null && selectionListener != null) {
            listView.clearChoices();
            adapter.notifyDataSetChanged();
            selectionListener.onSelectNone();
        }

        showSelectAll();
        updateDeleteButton();
    }

    public int getCheckedCount() {
        int checked = 0;
        // Counts checked positions across the adapter by asking the ListView. It reads adapter and
        // listView without a null check.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (listView.isItemChecked(i)) {
                ++checked;
            }
        }

        return checked;
    }

    public boolean isAllChecked() {
        // Compares against items.size(), so an empty list counts as all checked.
        return getCheckedCount() == items.size();
    }

    private void deleteCallLog(int position) {
        // INVALID_POSITION is -1. The size check skips positions beyond the current items.
        if (position != ListView.INVALID_POSITION && position < items.size()) {
            ContactItem item = items.get(position);
            String id = String.valueOf(item.getContactId());

            // A new handler is made per row. Token 0 and a null cookie mean the completion is
            // never told apart.
            AsyncQueryHandler deleteHandler = new DeleteHandler(context.getContentResolver());
            deleteHandler.startDelete(0, null,
                    ContentUris2.CallLogs.contentUri,
                    "_id=?",
                    new String[]{id});
        }
    }

    /**
     * Only passes the resolver to AsyncQueryHandler. With no completion callback overridden, the
     * outcome of startDelete is not observed.
     */
    private class DeleteHandler extends AsyncQueryHandler {

        DeleteHandler(ContentResolver cr) {
            super(cr);
        }
    }
}
