/*
 * Shows the current robot's notifications from the notification content provider in a list, and
 * lets the user delete them or mark them read, either from a multi-select mode or all at once.
 * LoadNotificationsTask queries the provider off the UI thread into the shared notifications list.
 * On the UI thread it then builds a fresh adapter and returns to normal mode. The edit, select and
 * bottom-bar buttons belong to the host MessageCenterActivity, and setActionMode switches their
 * visibility together with the list's choice mode. Marking read writes is_read and is_replied,
 * sends a reply through NotificationHelper and posts a NotificationEvent on EventBus. Each
 * background task shows the shared progress dialog first and hides it when it finishes.
 */
package com.teltario.robot.avatar.notificationcenter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.event.NotificationEvent;
import com.teltario.robot.avatar.messagecenter.MessageCenterActivity;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.contentprovider.ContentUris2;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Must be hosted by a MessageCenterActivity, because initViews casts the activity and takes its
 * notification buttons and edit tab bar.
 */
public class NotificationCenterFragment extends Fragment {
    private static final String TAG = "NotificationCenterFragment";

    /**
     * Only need to be distinct from each other; actionMode holds one of them.
     */
    private static final int ACTION_MODE_NORMAL = 55;
    private static final int ACTION_MODE_DELETE = 66;
    private static final int ACTION_MODE_MARK_READ = 77;

    private MessageCenterActivity messageCenterActivity;
    private View rootView;
    private ListView listView;
    private ProgressDialog progressDialog;
    /**
     * Written only by setActionMode; an unknown mode passed there leaves it unchanged.
     */
    public int actionMode = ACTION_MODE_NORMAL;

    private NotificationListAdapter adapter;
    /**
     * Replaced on each load from a background thread and read on the UI thread; list positions are
     * used directly as indices into it, by markItemsAsRead and by the delete task.
     */
    private ArrayList<NotificationItem> notifications;
    private String robotUid;
    /**
     * 23 shows all notifications and 24 shows only unread ones; it also picks the empty-list
     * message in updateEmptyView.
     */
    private int listFilter = 23; //default

    private View editButton;
    private View selectButton;
    private View markReadButton;
    private View deleteButton;

    private View bottomBar;
    private ImageView selectAllIcon;
    /**
     * Mirrors whether every non-header row is checked; updateSelectionState, selectAll and
     * unselectAll keep it current.
     */
    public boolean allSelected = false;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A task still running shows no result once the fragment is gone, so its progress closes here.
        hideProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // attachToRoot is false, so the fragment manager adds the view to the container itself.
        rootView = inflater.inflate(R.layout.robot_fragment_notification_center, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        messageCenterActivity = (MessageCenterActivity) getActivity();
        View notification_buttons = messageCenterActivity.getNotificationButtons();
        bottomBar = messageCenterActivity.getEditTabBar();
        editButton = notification_buttons.findViewById(R.id.btn_edit);
        selectButton = notification_buttons.findViewById(R.id.btn_select);
        markReadButton = notification_buttons.findViewById(R.id.btn_markasread);
        deleteButton = notification_buttons.findViewById(R.id.btn_delete);
        selectAllIcon = (ImageView) notification_buttons.findViewById(R.id.iv_select);
        listView = (ListView) rootView.findViewById(R.id.lv_notification_log);
        // The list starts without check boxes; only the delete and mark-read modes switch it to
        // multiple choice.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        listView.setOnItemLongClickListener(longClickListener);
        listView.setOnItemClickListener(clickListener);

        // Must be set before the first load, because the provider query passes it as a selection
        // argument.
        robotUid = getRobotUid();
        Log.d(TAG, "currentRobotUID = " + robotUid);

        // The first load always uses filter 23 (all notifications), matching listFilter's default.
        new LoadNotificationsTask().execute(23);
    }

    /**
     * Returns the robot_uid token cached on the first account of that type. Returns "" when no
     * such account exists or it has no robot_uid cached.
     */
    private String getRobotUid() {
        AccountManager manager = AccountManager.get(messageCenterActivity);
        Account[] account = manager.getAccountsByType("com.teltario.account.robot.asusservice");

        if (account.length > 0) {
            String uid = manager.peekAuthToken(account[0], "robot_uid");
            return uid != null ? uid : "";
        } else
            return "";
    }

    /**
     * filter: 23 for all notifications, 24 for unread ones
     */
    private ArrayList<NotificationItem> loadNotifications(int filter) {
        ArrayList<NotificationItem> itemList = new ArrayList<NotificationItem>();

        Uri notificationUri = ContentUris2.NotificationCenter.contentUri;
        // Rows match this robot's cus_id or an empty cus_id, and the two videophone categories
        // (missed and busy calls) are left out.
        String selection = "(cus_id = ? OR cus_id = ?) AND category != ? AND category != ?";
        String[] selectionArgs = {robotUid, "", NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_MISSED_CALL.name(),
                NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_BUSY.name()};

        // Any filter other than 24 falls through to the unfiltered selection, so it behaves like
        // 23.
        if (filter == 24) {
            selection = "(cus_id = ? OR cus_id = ?) AND category != ? AND category != ?" +
                    " AND " + "is_read" + "=?";
            selectionArgs = new String[]{robotUid, "", NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_MISSED_CALL.name(),
                    NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_BUSY.name(), "0"};
        }

        // Newest first; the adapter and the date headers rely on this order.
        Cursor cursor = messageCenterActivity.getContentResolver().query(notificationUri, null, selection, selectionArgs,
                "time DESC");
        if (cursor != null) {
            Log.d("zxc", "cursor.getCount() = " + cursor.getCount());
            while (cursor.moveToNext()) {
                NotificationItem notification = new NotificationItem();
                notification.setNotificationId(cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
                notification.setType(cursor.getInt(cursor.getColumnIndex("types")));
                notification.setTypeName(cursor.getString(cursor.getColumnIndex("category")));
                notification.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                notification.setContent(cursor.getString(cursor.getColumnIndex("content")));
                notification.setTimestamp(cursor.getLong(cursor.getColumnIndex("time")));
                // Only a stored 1 counts as read or replied; 0 or NULL (getInt gives 0) counts as
                // not.
                notification.setRead(cursor.getInt(cursor.getColumnIndex("is_read")) == 1);
                notification.setDone(cursor.getInt(cursor.getColumnIndex("is_replied")) == 1);
                notification.setTag(cursor.getString(cursor.getColumnIndex("cus_id")));
                notification.setExtra(cursor.getString(cursor.getColumnIndex("attachment")));
                itemList.add(notification);
            }
            // A null cursor yields an empty list, which updateEmptyView then shows as "no
            // notifications".
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return itemList;
    }

    private void updateEmptyView() {
        // Null means no load has finished yet, so the views are left as they are.
        if (this.notifications == null) {
            return;
        }
        if (this.notifications.size() == 0) {
            String noItemText;
            // Filter 23 shows the "no notifications" text; any other filter shows the "no unread
            // notifications" text.
            if (listFilter == 23) {
                noItemText = getResources().getString(R.string.robot_no_notification_msg);
            } else {
                noItemText = getResources().getString(R.string.robot_no_unread_notification_msg);
            }
            TextView noItemView = (TextView) rootView.findViewById(R.id.tv_no_data);
            noItemView.setText(noItemText);
            this.listView.setVisibility(View.GONE);
            rootView.findViewById(R.id.rl_no_data).setVisibility(View.VISIBLE);
            // The host's edit buttons are hidden too, since an empty list has nothing to select.
            messageCenterActivity.getNotificationButtons().setVisibility(View.GONE);
        } else {
            this.listView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.rl_no_data).setVisibility(View.GONE);
            messageCenterActivity.getNotificationButtons().setVisibility(View.VISIBLE);
        }
    }

    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Returning false leaves the long press unconsumed on header rows, and also while
            // already selecting, so a second long press does not restart the mode.
            if (adapter.isHeader(position) || adapter.isSelectionMode()) {
                return false;
            }

            // The current filter picks the mode: the all-notifications view enters delete mode and
            // the unread view enters mark-read mode.
            if (listFilter == 23) {
                setActionMode(ACTION_MODE_DELETE);
                // Always use multiple item selection mode for action mode delete
                listView.setItemChecked(position, true);
                updateSelectionState();
            } else if (listFilter == 24) {
                setActionMode(ACTION_MODE_MARK_READ);
                // Always use multiple item selection mode for action mode mark as read
                listView.setItemChecked(position, true);
                updateSelectionState();
            } else {
                setActionMode(ACTION_MODE_NORMAL);
            }
            return true;
        }
    };


    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In multiple-choice mode the list has already toggled the row's check before this
            // listener runs, so a header that was just checked is unchecked again here.
            if (adapter.isSelectionMode()) {
                if (adapter.isHeader(position)) {
                    listView.setItemChecked(position, false);
                }
                // Unchecking the last row leaves selection mode, which also hides the bottom bar.
                if (listView.getCheckedItemCount() == 0) {
                    setActionMode(ACTION_MODE_NORMAL);
                }
                updateSelectionState();
            } else {
                // Outside selection mode the adapter's own checked state toggles per row; only the
                // change from unchecked to checked marks the item read in the provider.
                boolean isCheck = adapter.getCheckedStates().get(position);
                if (isCheck) {
                    adapter.setChecked(position, false);
                } else {
                    adapter.setChecked(position, true);
                    // Runs synchronously on this thread, querying and updating the provider before
                    // the row is redrawn.
                    markItemsAsRead(new int[]{position});
                }
                adapter.markItemRead(position);
            }
            adapter.notifyDataSetChanged();
        }
    };


    /**
     * Requires adapter to be set, so it can only run after the first load has finished. Values
     * other than the three modes are ignored.
     */
    public void setActionMode(int mode) {

        switch (mode) {
            case ACTION_MODE_NORMAL:
                this.actionMode = ACTION_MODE_NORMAL;
                editButton.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.GONE);
                markReadButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                // The choice mode is reset before the checks are cleared, and the adapter leaves
                // selection mode, so no row stays checked for the next selection.
                listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                listView.clearChoices();
                adapter.setSelectionMode(false);
                adapter.notifyDataSetChanged();
                break;
            case ACTION_MODE_DELETE:
                this.actionMode = ACTION_MODE_DELETE;
                editButton.setVisibility(View.GONE);
                selectButton.setVisibility(View.GONE);
                markReadButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                bottomBar.setVisibility(View.VISIBLE);
                listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                adapter.setSelectionMode(true);
                // Only delete mode refreshes the select-all icon and bottom-bar buttons here; the
                // long-press listener calls updateSelectionState again after checking the first
                // row.
                updateSelectionState();
                adapter.notifyDataSetChanged();
                break;
            case ACTION_MODE_MARK_READ:
                this.actionMode = ACTION_MODE_MARK_READ;
                editButton.setVisibility(View.GONE);
                selectButton.setVisibility(View.GONE);
                markReadButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                bottomBar.setVisibility(View.VISIBLE);
                listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                adapter.setSelectionMode(true);
                adapter.notifyDataSetChanged();
                break;
            default:
        }
    }

    private void updateSelectionState() {
        // Headers are never left checked, so the checked count is compared with the non-header
        // count. For example, 4 checked out of 4 shows the unselect-all icon and sets allSelected.
        final int checkedItemCount = listView.getCheckedItemCount();
        int countWithoutHeader = adapter.getItemCountExcludingHeaders();
        Log.d("zxc", "checkedItemCount = " + checkedItemCount + " , countWithoutHeader = " + countWithoutHeader);
        if (checkedItemCount != countWithoutHeader) {
            selectAllIcon.setImageResource(R.drawable.asus_zenbo_mobile_btn_title_selectall);
            allSelected = false;
        } else {
            selectAllIcon.setImageResource(R.drawable.asus_zenbo_mobile_btn_title_unselectall);
            allSelected = true;
        }
        // The read-all and delete buttons are opposite: with nothing checked, read-all is enabled
        // at full alpha and delete is disabled at 0.3; any checked row swaps them.
        if (checkedItemCount == 0) {
            bottomBar.findViewById(R.id.btn_readall).setEnabled(true);
            bottomBar.findViewById(R.id.btn_delete).setEnabled(false);
            bottomBar.findViewById(R.id.btn_readall).setAlpha(1);
            bottomBar.findViewById(R.id.btn_delete).setAlpha((float) 0.3);
        } else {
            bottomBar.findViewById(R.id.btn_readall).setEnabled(false);
            bottomBar.findViewById(R.id.btn_delete).setEnabled(true);
            bottomBar.findViewById(R.id.btn_delete).setAlpha(1);
            bottomBar.findViewById(R.id.btn_readall).setAlpha((float) 0.3);
        }
    }


    /**
     * Each position indexes notifications directly, so positions must match its indices. Null or
     * empty inputs, or an empty list, change nothing. For each item, every provider row is queried
     * and scanned for the matching _ID.
     */
    public void markItemsAsRead(int[] positions) {
        if (null == this.notifications || this.notifications.isEmpty()) {
            return;
        }
        if (positions == null || positions.length <= 0) {
            return;
        }
        for (int i = 0; i < positions.length; i++) {
            NotificationItem nItem = this.notifications.get(positions[i]);
            if (nItem != null) {
                String itemId = nItem.getNotificationId();
                ContentResolver resolver = messageCenterActivity.getContentResolver();
                String[] columns = {BaseColumns._ID, "is_read", "is_replied",
                        "package_name", "class_name", "extra",
                        "cus_id", "category"};
                // No selection is given, so each position reads every row in the table, newest
                // first, until the id matches.
                Cursor cursor = resolver.query(ContentUris2.NotificationCenter.contentUri, columns, null, null, "time DESC");

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
                        boolean isReplied = cursor.getInt(cursor.getColumnIndex("is_replied")) == 1;
                        String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                        String className = cursor.getString(cursor.getColumnIndex("class_name"));
                        String extra = cursor.getString(cursor.getColumnIndex("extra"));
                        String robotID = cursor.getString(cursor.getColumnIndex("cus_id"));
                        String category = cursor.getString(cursor.getColumnIndex("category"));

                        // The ids are compared as strings, ignoring case.
                        if (id.equalsIgnoreCase(itemId)) {
                            ContentValues extValues = new ContentValues();
                            extValues.put("is_read", true);
                            // The first read of an item that has not been replied to also marks it
                            // replied and sends the reply, except for to-do reminder events, which
                            // are only marked read.
                            if (!isReplied && !NotificationHelper.RobotEvent.NOTIFICATION_REMINDER_EVENT_TODO.name().equalsIgnoreCase(category)) {
                                extValues.put("is_replied", true);
                                NotificationHelper.replyMessage(messageCenterActivity, packageName, className, extra, robotID);
                            }
                            // Long.valueOf needs a numeric _ID; the update goes to that single
                            // row's URI.
                            resolver.update(ContentUris.withAppendedId(ContentUris2.NotificationCenter.contentUri, Long.valueOf(id)), extValues,
                                    null, null);
                            // Stops at the first matching row, so each position updates at most
                            // one row.
                            break;
                        }
                    }
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    // Posted once for each position whose query returns a cursor, even when no row
                    // matched.
                    EventBus.getDefault().post(new NotificationEvent("setIsReadAndReply"));
                }
            }
        }
    }

    private void deleteNotification(String notificationId) {
        Uri delUri = ContentUris2.NotificationCenter.contentUri;
        messageCenterActivity.getContentResolver().delete(delUri, BaseColumns._ID + "=?", new String[]{notificationId});
    }

    /**
     * Returns 0 until the first load has created an adapter.
     */
    public int getNotificationCount() {
        return (adapter != null) ? adapter.getCount() : 0;
    }

    /**
     * Returns 0 before onCreateView has created the list.
     */
    public int getCheckedCount() {
        return (listView != null) ? listView.getCheckedItemCount() : 0;
    }

    public void showDeleteDialog() {
        int count = getCheckedCount();
        // With nothing checked, no dialog is shown.
        if (count == 0) {
            return;
        }

        String title = getResources().getString(R.string.robot_notification_delete_title);
        // Picks the plural message when more than one row is checked; both strings take the count
        // as a format argument.
        String message = (count > 1) ? getResources().getString(R.string.robot_notification_delete_msg, count)
                : getResources().getString(R.string.robot_notification_delete_msg_one, count);

        CustomDialogBuilder builder = new CustomDialogBuilder(messageCenterActivity);
        builder.setTitleColor(R.color.robot_dialog_text)
                .setPositiveButtonColor(R.color.robot_dialog_text)
                .setNegativeButtonColor(R.color.robot_dialog_text);
        builder.setTitleText(title);
        builder.setMessageText(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Void, Void, Void>() {
                    private SparseBooleanArray checkedPositions;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showProgress();
                        // Read on the UI thread before the background work starts; both later
                        // loops walk this same array.
                        checkedPositions = listView.getCheckedItemPositions();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        if (checkedPositions != null) {
                            Log.d("zxc", "checkedArray = " + checkedPositions);
                            // SparseBooleanArray keys are in ascending order, so this loop walks
                            // positions from highest to lowest. Entries whose value is false (rows
                            // checked and then unchecked) are skipped.
                            for (int i = checkedPositions.size() - 1; i >= 0; i--) {
                                if (checkedPositions.valueAt(i)) {
                                    // Only provider rows are deleted here; the in-memory list is
                                    // left untouched until onDeleteFinished.
                                    deleteNotification(adapter.getItemAt(checkedPositions.keyAt(i)).getNotificationId());
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        onDeleteFinished(result);
                    }

                    protected void onDeleteFinished(Void result) {
                        super.onPostExecute(result);
                        // The list and the adapter are trimmed here, on the UI thread that draws them.
                        if (checkedPositions != null) {
                            // Removing the highest position first keeps the lower ones valid. For
                            // example, with 2 and 5 checked, removing 5 first leaves 2 unchanged,
                            // but removing 2 first would shift 5 to 4.
                            for (int i = checkedPositions.size() - 1; i >= 0; i--) {
                                if (checkedPositions.valueAt(i)) {
                                    notifications.remove(checkedPositions.keyAt(i));
                                    adapter.removeCheckedAt(checkedPositions.keyAt(i));
                                }
                            }
                            // After the rows are removed, this finds date headers whose day has no
                            // items left. Its indices come back in ascending order, so the reverse
                            // loop again removes the highest first.
                            ArrayList<Integer> nullDateHeaders = NotificationDateUtil.collectDateHeaderIndices(notifications, messageCenterActivity);
                            if (nullDateHeaders != null) {
                                for (int i = nullDateHeaders.size() - 1; i >= 0; i--) {
                                    int index = nullDateHeaders.get(i);
                                    adapter.removeCheckedAt(index);
                                    notifications.remove(index);
                                }
                                // Posted whenever notifications is non-null, because only a null
                                // list makes the helper return null.
                                EventBus.getDefault().post(new NotificationEvent("deleteSelectItem"));
                            }
                        }

                        // The rows are gone and the count event is sent; a fragment that has left
                        // its screen draws no more.
                        if (!isAdded()) {
                            return;
                        }
                        // Returning to normal mode also clears the list's checks.
                        setActionMode(ACTION_MODE_NORMAL);
                        hideProgress();
                        updateEmptyView();
                    }


                }.execute();
            }
        });
        // The cancel button runs no code of its own.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    public void markSelectedAsRead() {
        new AsyncTask<Void, Void, Void>() {
            private SparseBooleanArray checkedPositions;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
                // Captured on the UI thread before the background work starts.
                checkedPositions = listView.getCheckedItemPositions();
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (checkedPositions != null && checkedPositions.size() > 0) {
                    Log.d("zxc", "checkedArray = " + checkedPositions);
                    // Only entries whose value is true are kept; the array is trimmed to their count.
                    int[] positions = new int[checkedPositions.size()];
                    int count = 0;
                    for (int i = 0; i < checkedPositions.size(); i++) {
                        if (checkedPositions.valueAt(i)) {
                            // For example, {1: true, 3: false, 4: true} fills positions with 1 and
                            // 4 and gives count 2, so the copy passed on is [1, 4].
                            positions[count++] = checkedPositions.keyAt(i);
                        }
                    }
                    // markItemsAsRead runs on the background thread here, so its provider queries
                    // and updates stay off the UI thread.
                    markItemsAsRead(Arrays.copyOf(positions, count));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                onMarkFinished(result);
            }

            protected void onMarkFinished(Void result) {
                super.onPostExecute(result);
                // If the fragment has left its screen, the progress dialog is closed by
                // onDestroyView instead.
                if (!isAdded()) {
                    return;
                }
                hideProgress();
                setActionMode(ACTION_MODE_NORMAL);
                // After marking, the view switches to the unread filter and reloads, so rows just
                // marked read drop out of the list.
                listFilter = 24;
                new LoadNotificationsTask().execute(listFilter);
            }

        }.execute();
    }

    public void selectAll() {
        Log.d("zxc", "selectedAll");
        // Headers are skipped, so allSelected matches updateSelectionState's comparison with the
        // non-header count.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!adapter.isHeader(i)) {
                listView.setItemChecked(i, true);
            }
        }
        updateSelectionState();
        adapter.notifyDataSetChanged();
        allSelected = true;
    }

    public void unselectAll() {
        Log.d("zxc", "unSelectedAll");
        // Normal mode clears every check and leaves selection mode, rather than only unchecking
        // rows.
        setActionMode(ACTION_MODE_NORMAL);
        allSelected = false;
    }

    /**
     * Runs synchronously on the caller's thread; markAllAsRead calls it from a background task. It
     * applies the same read and reply rules as markItemsAsRead to each matching row.
     */
    public void markAllUnreadAsRead() {
        ContentResolver resolver = messageCenterActivity.getContentResolver();
        String[] columns = {BaseColumns._ID, "is_read", "is_replied",
                "package_name", "class_name", "extra",
                "cus_id", "category"};
        // Rows with a NULL is_read don't match != 1. Only this robot's rows and those with an empty
        // cus_id are updated, as the list shows them.
        String selection = "is_read" + " != 1 AND (cus_id = ? OR cus_id = ?)";
        Cursor cursor = resolver.query(ContentUris2.NotificationCenter.contentUri, columns, selection, new String[]{robotUid, ""}, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
                boolean isReplied = cursor.getInt(cursor.getColumnIndex("is_replied")) == 1;
                String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                String className = cursor.getString(cursor.getColumnIndex("class_name"));
                String extra = cursor.getString(cursor.getColumnIndex("extra"));
                String robotID = cursor.getString(cursor.getColumnIndex("cus_id"));
                String category = cursor.getString(cursor.getColumnIndex("category"));

                ContentValues extValues = new ContentValues();
                extValues.put("is_read", true);
                // As in markItemsAsRead, to-do reminder events are not auto-replied.
                if (!isReplied && !NotificationHelper.RobotEvent.NOTIFICATION_REMINDER_EVENT_TODO.name().equalsIgnoreCase(category)) {
                    extValues.put("is_replied", true);
                    NotificationHelper.replyMessage(messageCenterActivity, packageName, className, extra, robotID);
                }
                // Each row is updated on its own through its appended-id URI; the loop is not
                // wrapped in a batch or transaction.
                resolver.update(ContentUris.withAppendedId(ContentUris2.NotificationCenter.contentUri, Long.valueOf(id)), extValues,
                        null, null);
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
            // Posted once after all rows are updated, and only when the query returns a cursor.
            EventBus.getDefault().post(new NotificationEvent("setIsReadAndReply"));
        }
    }

    public void markAllAsRead() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected Void doInBackground(Void... params) {
                markAllUnreadAsRead();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                onMarkAllFinished(result);
            }

            protected void onMarkAllFinished(Void result) {
                super.onPostExecute(result);
                if (!isAdded()) {
                    return;
                }
                hideProgress();
                setActionMode(ACTION_MODE_NORMAL);
                // Switches back to the all-notifications filter before reloading, so the reloaded
                // list includes the rows just marked read.
                listFilter = 23;
                new LoadNotificationsTask().execute(listFilter);
            }

        }.execute();
    }

    private void showProgress() {
        // A single dialog is created lazily and reused by every task; hideProgress only dismisses
        // it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(messageCenterActivity);
        }
        progressDialog.setIndeterminate(true);
        // Not cancelable, so back does not simply dismiss it; the key listener below handles back
        // instead.
        progressDialog.setCancelable(false);
        progressDialog.show();

        Window window = progressDialog.getWindow();
        if (window != null) {
            // Color 0 is fully transparent, and clearing FLAG_DIM_BEHIND keeps the screen behind
            // it undimmed, so only the custom layout shows.
            ColorDrawable colorDrawable = new ColorDrawable(0);
            window.setBackgroundDrawable(colorDrawable);
            // The content view is set after show(), replacing the default progress layout in the
            // dialog's window.
            progressDialog.setContentView(R.layout.robot_progressdialog_layout);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes the dialog and finishes the host activity; the task that opened it
                // keeps running.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    hideProgress();
                    messageCenterActivity.finish();
                }
                // Returning false does not consume the key, so default dialog handling still runs.
                return false;
            }
        });


    }

    private void hideProgress() {
        // Does nothing when the dialog was never created or is already closed, so it can run from
        // onDestroyView as well as from each task.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    public void reloadNotifications() {
        // Always loads all notifications (23), whatever listFilter currently is.
        new LoadNotificationsTask().execute(23);
    }

    /**
     * Each run replaces notifications and builds a new adapter, so earlier checks and adapter
     * state are discarded.
     */
    private class LoadNotificationsTask extends AsyncTask<Integer, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // params[0] is the filter; the shared field is assigned off the UI thread and read in
            // updateAdapter.
            notifications = loadNotifications(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            updateAdapter(result);
        }

        protected void updateAdapter(Void result) {
            super.onPostExecute(result);
            // If the fragment has left its screen, the new list is kept but no adapter is built.
            if (!isAdded()) {
                return;
            }
            adapter = new NotificationListAdapter(messageCenterActivity, notifications, listView, robotUid);
            listView.setAdapter(adapter);
            // setActionMode dereferences adapter, so it must come after the adapter is created.
            setActionMode(ACTION_MODE_NORMAL);
            hideProgress();
            // Runs last, so the empty-list view reflects the newly loaded list.
            updateEmptyView();
        }

    }
}
