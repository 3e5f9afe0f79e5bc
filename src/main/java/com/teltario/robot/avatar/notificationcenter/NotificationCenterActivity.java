/*
 * Shows the notification rows stored for the current robot in a content provider, with an All tab
 * and an Unread tab, and lets the user mark rows read or delete them. Each load runs in
 * LoadLogTask, which fills the shared notifications list off the UI thread and then builds a fresh
 * NotificationListAdapter over it. A long press switches the list into a multi-choice edit mode
 * chosen by the current tab. The toolbar buttons then act on the ListView's checked positions
 * through MarkAsReadTask or DeleteNotificationTask. The code indexes notifications and the adapter
 * by the same list positions, so any removal has to keep both in step, and setEditMode uses the
 * adapter, so it relies on a load having finished first.
 */
package com.teltario.robot.avatar.notificationcenter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.event.NotificationEvent;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.contentprovider.ContentUris2;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Notification activity
 */
public class NotificationCenterActivity extends RobotAvatarActivity {
    /**
     * Tab and edit-mode codes are only compared with each other, so their values need only be
     * distinct.
     */
    private static final int TAB_ALL = 23;
    private static final int TAB_UNREAD = 24;
    private static final int EDIT_MODE_NORMAL = 55;
    private static final int EDIT_MODE_DELETE = 66;
    private static final int EDIT_MODE_MARK_AS_READ = 77;

    private ListView logList;
    private Button tabAll;
    private Button tabUnread;
    private Button readAllButton;
    private View selectButton;
    private View markAsReadButton;
    private View deleteButton;
    private ImageView selectAllIcon;
    private NotificationListAdapter adapter;
    /**
     * Selects which rows loadNotifications queries and which empty-state text updateEmptyView
     * shows; every tab switch sets it before starting LoadLogTask.
     */
    private int tabMode = TAB_ALL;
    /**
     * Read by onBackPressed: any value other than EDIT_MODE_NORMAL makes back leave edit mode
     * instead of closing the screen.
     */
    private int editMode = EDIT_MODE_NORMAL;
    /**
     * Decides whether the select button unselects or selects all; updateSelectAllIcon recomputes
     * it from the checked count.
     */
    private boolean allSelected = false;

    private ProgressDialog progressDialog;
    /**
     * Written by LoadLogTask on a background thread and handed to each new adapter; deletions
     * remove entries from it by list position.
     */
    private ArrayList<NotificationItem> notifications;

    /**
     * Read once in onCreate and used as the cus_id filter both for loading and for marking all as
     * read.
     */
    private String robotUid;

    /**
     * A long press on a non-header row outside selection mode enters the edit mode that matches
     * the current tab, checks the pressed row and refreshes the select-all icon. Returning true
     * consumes the press; headers, and presses while already in selection mode, return false.
     */
    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (!adapter.isHeader(position) && !adapter.isSelectionMode()) {
                if (tabMode == TAB_ALL) {
                    setEditMode(EDIT_MODE_DELETE);
                    logList.setItemChecked(position, true);
                    updateSelectAllIcon();
                } else if (tabMode == TAB_UNREAD) {
                    setEditMode(EDIT_MODE_MARK_AS_READ);
                    logList.setItemChecked(position, true);
                    updateSelectAllIcon();
                } else {
                    setEditMode(EDIT_MODE_NORMAL);
                }

                return true;
            }
            return false;
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In multiple-choice mode the ListView toggles the row's checked state before calling
            // this listener, so a header that got checked is unchecked again, and unchecking the
            // last row leaves edit mode.
            if (adapter.isSelectionMode()) {
                if (adapter.isHeader(position)) {
                    logList.setItemChecked(position, false);
                }
                if (logList.getCheckedItemCount() == 0) {
                    setEditMode(EDIT_MODE_NORMAL);
                }
                updateSelectAllIcon();
            } else {
                // Outside selection mode the adapter's own checked state is toggled; only the
                // unchecked-to-checked direction writes the read flag to the provider, and it does
                // so on the UI thread through markItemsAsRead.
                boolean isChecked = adapter.getCheckedStates().get(position);
                if (isChecked) {
                    adapter.setChecked(position, false);
                } else {
                    adapter.setChecked(position, true);
                    markItemsAsRead(new int[]{position});
                }

                // Runs in both directions, so the row is marked read in the adapter even when it
                // is being unchecked.
                adapter.markItemRead(position);
            }

            adapter.notifyDataSetChanged();
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_notification_center_toolbar_navigate:
                    NotificationCenterActivity.this.onBackPressed();
                    break;
                case R.id.btn_tab_all:
                    // Pressing the tab that is already selected does nothing; otherwise edit mode
                    // is left before the reload so no checks carry over.
                    if (!view.isSelected()) {
                        setEditMode(EDIT_MODE_NORMAL);
                        tabAll.setSelected(true);
                        tabUnread.setSelected(false);
                        tabMode = TAB_ALL;
                        new LoadLogTask().execute(tabMode);
                    }
                    break;
                case R.id.btn_tab_unread:
                    if (!view.isSelected()) {
                        setEditMode(EDIT_MODE_NORMAL);
                        tabUnread.setSelected(true);
                        tabAll.setSelected(false);

                        tabMode = TAB_UNREAD;
                        new LoadLogTask().execute(tabMode);
                    }
                    break;
                case R.id.btn_readall:
                    // markAllAsRead runs in the background; afterwards the All tab is selected and
                    // reloaded, whichever tab was showing.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            markAllAsRead();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            tabAll.setSelected(true);
                            tabUnread.setSelected(false);
                            tabMode = TAB_ALL;
                            new LoadLogTask().execute(tabMode);
                        }
                    }.execute();
                    break;
                case R.id.btn_select:
                    if (allSelected) {
                        unselectAll();
                    } else {
                        selectAll();
                    }
                    break;
                case R.id.btn_markasread:
                    markSelectedAsRead();
                    break;
                case R.id.btn_delete:
                    showDeleteDialog();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("zxc", "onCreate");
        setContentView(R.layout.robot_activity_notification_center);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // draw the status bar background instead of a translucent status bar
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.common_status_bar_bg));
        }

        tabAll = (Button) findViewById(R.id.btn_tab_all);
        tabUnread = (Button) findViewById(R.id.btn_tab_unread);
        readAllButton = (Button) findViewById(R.id.btn_readall);

        tabAll.setOnClickListener(clickListener);
        tabUnread.setOnClickListener(clickListener);
        readAllButton.setOnClickListener(clickListener);

        selectButton = findViewById(R.id.btn_select);
        markAsReadButton = findViewById(R.id.btn_markasread);
        deleteButton = findViewById(R.id.btn_delete);
        selectAllIcon = (ImageView) findViewById(R.id.iv_select);

        selectButton.setOnClickListener(clickListener);
        markAsReadButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);

        findViewById(R.id.iv_notification_center_toolbar_navigate).setOnClickListener(clickListener);

        logList = (ListView) findViewById(R.id.lv_notification_log);
        // The list starts without check support; setEditMode switches to multiple choice only when
        // an edit mode starts.
        logList.setChoiceMode(ListView.CHOICE_MODE_NONE);
        logList.setOnItemLongClickListener(longClickListener);
        logList.setOnItemClickListener(itemClickListener);

        tabAll.setSelected(true);
        tabUnread.setSelected(false);

        // The uid is read before the first load because loadNotifications puts it into the
        // selection arguments.
        robotUid = getRobotUid();
        Log.d("zxc", "currentRobotUID = " + robotUid);
        new LoadLogTask().execute(tabMode);
    }

    @Override
    public void onBackPressed() {
        if (editMode == EDIT_MODE_NORMAL) {
            super.onBackPressed();
        } else {
            setEditMode(EDIT_MODE_NORMAL);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("zxc", "onRestart");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("zxc", "onConfigurationChanged");
    }

    /**
     * Uses the first account of this type. If there is none, or it has no cached token, the result
     * is an empty string. peekAuthToken returns only a cached token and never prompts.
     */
    private String getRobotUid() {
        String uid = "";
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        if (accounts.length > 0) {
            uid = accountManager.peekAuthToken(accounts[0], "robot_uid");
        }
        return uid != null ? uid : "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("zxc","onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("zxc","onDestroy");
    }

    /**
     * Loads rows for the tab mode passed to execute while the progress dialog covers the screen.
     * onPostExecute replaces the adapter with a new one over the loaded list, so selection mode
     * starts off, then resets edit mode and the empty view.
     */
    class LoadLogTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected Void doInBackground(Integer... modes) {
            // Assigns the shared field from the background thread; the UI thread reads it in
            // onPostExecute, which runs after this returns.
            notifications = loadNotifications(modes[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            adapter = new NotificationListAdapter(NotificationCenterActivity.this, notifications, logList, robotUid);
            logList.setAdapter(adapter);
            setEditMode(EDIT_MODE_NORMAL);
            hideProgress();
            updateEmptyView();
        }
    }

    private void updateEmptyView() {
        // Nothing is shown or hidden before the first load has assigned the list.
        if (notifications == null) {
            return;
        }
        if (notifications.size() == 0) {
            // The empty message depends on the tab: an empty Unread tab gets its own text.
            String noDataString = tabMode == TAB_ALL ? getResources().getString(R.string.robot_no_notification_msg) : getResources().getString(R.string.robot_no_unread_notification_msg);
            ((TextView) findViewById(R.id.tv_no_data)).setText(noDataString);
            logList.setVisibility(View.GONE);
            findViewById(R.id.rl_no_data).setVisibility(View.VISIBLE);
        } else {
            logList.setVisibility(View.VISIBLE);
            findViewById(R.id.rl_no_data).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the query from the mode: for TAB_UNREAD the selection becomes cus_id=? AND is_read=?
     * with arguments robotUid and "0", otherwise only the cus_id filter applies. Rows come newest
     * first and each is copied into a NotificationItem.
     */
    private ArrayList<NotificationItem> loadNotifications(int mode) {
        ArrayList<NotificationItem> notifications = new ArrayList<>();

        Uri queryUri = ContentUris2.NotificationCenter.contentUri;
        String[] selectionArgs = new String[]{robotUid};
        String selection = "cus_id=?";
        if (mode == TAB_UNREAD) {
            selection += " AND " + "is_read" + "=?";
            selectionArgs = new String[]{robotUid, "0"};
        }
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(queryUri, null, selection, selectionArgs, "time DESC");
        // A null cursor yields an empty list, which updateEmptyView shows as the no-data view.
        if (cursor != null) {
            Log.d("zxc", "cursor.getCount() = " + cursor.getCount());
            while (cursor.moveToNext()) {
                NotificationItem notification = new NotificationItem();
                notification.setNotificationId(cursor.getString(cursor.getColumnIndex("_id")));
                notification.setType(cursor.getInt(cursor.getColumnIndex("types")));
                notification.setTypeName(cursor.getString(cursor.getColumnIndex("category")));
                notification.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                notification.setContent(cursor.getString(cursor.getColumnIndex("content")));
                notification.setTimestamp(cursor.getLong(cursor.getColumnIndex("time")));
                // Only a stored 1 counts as read or replied; any other value maps to false.
                notification.setRead(cursor.getInt(cursor.getColumnIndex("is_read")) == 1);
                notification.setDone(cursor.getInt(cursor.getColumnIndex("is_replied")) == 1);
                notification.setTag(cursor.getString(cursor.getColumnIndex("cus_id")));
                notification.setExtra(cursor.getString(cursor.getColumnIndex("attachment")));

                notifications.add(notification);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return notifications;
    }

    /**
     * Deletes by the row's _id; called from DeleteNotificationTask's background step.
     */
    private void deleteNotification(String id) {
        ContentResolver contentResolver = getContentResolver();
        contentResolver
                .delete(ContentUris2.NotificationCenter.contentUri, "_id=?", new String[]{id});
    }

    /**
     * Shows the buttons each mode needs: normal hides select, mark-as-read and delete; delete mode
     * shows select and delete; mark-as-read mode shows all three. Any other value changes nothing.
     * The adapter must already exist.
     */
    private void setEditMode(int mode) {
        switch (mode) {
            case EDIT_MODE_NORMAL:
                editMode = EDIT_MODE_NORMAL;
                selectButton.setVisibility(View.GONE);
                markAsReadButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                logList.setChoiceMode(ListView.CHOICE_MODE_NONE);
                // Clearing the choices here is what unselectAll relies on to drop every check.
                logList.clearChoices();
                adapter.setSelectionMode(false);
                adapter.notifyDataSetChanged();
                break;
            case EDIT_MODE_DELETE:
                editMode = EDIT_MODE_DELETE;
                selectButton.setVisibility(View.VISIBLE);
                markAsReadButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                // Entering an edit mode keeps any existing checks; the long-press caller then
                // checks the pressed row.
                logList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                adapter.setSelectionMode(true);
                adapter.notifyDataSetChanged();
                break;
            case EDIT_MODE_MARK_AS_READ:
                editMode = EDIT_MODE_MARK_AS_READ;
                selectButton.setVisibility(View.VISIBLE);
                markAsReadButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                logList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                adapter.setSelectionMode(true);
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Everything counts as selected when the checked count equals the non-header row count. For
     * example, 5 rows with 2 headers and 3 checked rows give 3 == 3, so the unselect icon is shown
     * and allSelected becomes true; with 2 checked the select icon comes back.
     */
    private void updateSelectAllIcon() {
        int checkedItemCount = logList.getCheckedItemCount();
        int countWithoutHeader = adapter.getItemCountExcludingHeaders();
        Log.d("zxc", "checkedItemCount = " + checkedItemCount + " , countWithoutHeader = " + countWithoutHeader);

        if (checkedItemCount != countWithoutHeader) {
            selectAllIcon.setImageResource(R.drawable.asus_zenbo_mobile_btn_title_selectall);
            allSelected = false;
        } else {
            selectAllIcon.setImageResource(R.drawable.asus_zenbo_mobile_btn_title_unselectall);
            allSelected = true;
        }
    }

    /**
     * Deletes the checked rows from the provider in the background, then on the UI thread removes
     * them, and any header indices reported by NotificationDateUtil, from the in-memory list and
     * the adapter.
     */
    private class DeleteNotificationTask extends AsyncTask<Void, Void, Void> {
        private SparseBooleanArray checkedArray;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            // Checked positions are captured on the UI thread before the background step deletes
            // the rows.
            checkedArray = logList.getCheckedItemPositions();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A null array deletes nothing, but onPostExecute still resets edit mode and hides the
            // progress dialog.
            if (checkedArray != null) {
                Log.d("zxc", "checkedArray = " + checkedArray);
                // Walks keys from highest to lowest; each key whose value is true maps through the
                // adapter to a notification id.
                for (int i = checkedArray.size() - 1; i >= 0; i--) {
                    if (checkedArray.valueAt(i)) {
                        deleteNotification(adapter.getItemAt(checkedArray.keyAt(i)).getNotificationId());
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (checkedArray != null) {
                // Removing from the highest position down keeps the lower positions valid. With
                // checks at 2 and 5, removing 5 then 2 hits both rows; going upward, removing 2
                // first would shift the row at 5 to 4.
                for (int i = checkedArray.size() - 1; i >= 0; i--) {
                    if (checkedArray.valueAt(i)) {
                        notifications.remove(checkedArray.keyAt(i));
                        adapter.removeCheckedAt(checkedArray.keyAt(i));
                    }
                }

                // clean header
                ArrayList<Integer> indexList = NotificationDateUtil.collectDateHeaderIndices(notifications, NotificationCenterActivity.this);
                // Header indices are computed from the list after the rows are gone and removed in
                // descending order for the same reason; the event is posted only when the list of
                // indices is not null.
                if (indexList != null) {
                    for (int i = indexList.size() - 1; i >= 0; i--) {
                        int headerPosition = indexList.get(i);
                        adapter.removeCheckedAt(headerPosition);
                        notifications.remove(headerPosition);
                    }
                    EventBus.getDefault().post(new NotificationEvent("deleteSelectItem"));
                }
            }
            // Leaving edit mode clears the choices, so the captured positions are not reused.
            setEditMode(EDIT_MODE_NORMAL);
            hideProgress();
            updateEmptyView();
        }
    }

    /**
     * Builds a confirmation whose text depends on the checked count: 3 checked rows use the plural
     * message with 3, while 1 uses the single-row message. Only OK starts DeleteNotificationTask;
     * the Cancel listener does nothing.
     */
    private void showDeleteDialog() {
        CustomDialogBuilder builder = new CustomDialogBuilder(this);
        builder.setTitleColor(R.color.robot_dialog_text).setPositiveButtonColor(R.color.robot_dialog_text)
                .setNegativeButtonColor(R.color.robot_dialog_text);
        builder.setTitleText(getResources().getString(R.string.robot_notification_delete_title));
        int deleteCount = logList.getCheckedItemCount();
        String message = deleteCount > 1 ? getResources().getString(R.string.robot_notification_delete_msg, deleteCount)
                : getResources().getString(R.string.robot_notification_delete_msg_one, deleteCount);
        builder.setMessageText(message);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new DeleteNotificationTask().execute();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Marks the checked rows read, replying where needed, then switches to the Unread tab and
     * reloads it from the provider.
     */
    private class MarkAsReadTask extends AsyncTask<Void, Void, Void> {
        private SparseBooleanArray checkedArray;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            checkedArray = logList.getCheckedItemPositions();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (checkedArray != null && checkedArray.size() > 0) {
                Log.d("zxc", "checkedArray = " + checkedArray);
                // Only entries whose value is true are kept; the array is trimmed to their count.
                int[] array = new int[checkedArray.size()];
                int count = 0;
                for (int i = 0; i < checkedArray.size(); i++) {
                    if (checkedArray.valueAt(i)) {
                        array[count++] = checkedArray.keyAt(i);
                    }
                }
                // For checks {1: true, 3: false, 4: true} the array fills as [1, 4, 0] with count
                // 2, and the copy passes [1, 4].
                markItemsAsRead(Arrays.copyOf(array, count));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideProgress();
            // Edit mode is reset before the tab switch; the reload replaces the adapter anyway.
            setEditMode(EDIT_MODE_NORMAL);
            tabUnread.setSelected(true);
            tabAll.setSelected(false);
            tabMode = TAB_UNREAD;
            new LoadLogTask().execute(tabMode);
        }
    }

    private void markSelectedAsRead() {
        new MarkAsReadTask().execute();
    }

    /**
     * Checks every non-header position; headers stay unchecked so the count can match
     * getItemCountExcludingHeaders.
     */
    public void selectAll() {
        Log.d("zxc", "selectedAll");
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!adapter.isHeader(i)) {
                logList.setItemChecked(i, true);
            }
        }
        updateSelectAllIcon();
        adapter.notifyDataSetChanged();
        allSelected = true;
    }

    /**
     * Unselecting all goes back to normal mode, which hides the edit buttons and clears every
     * check instead of only unchecking rows.
     */
    public void unselectAll() {
        Log.d("zxc", "unSelectedAll");
        setEditMode(EDIT_MODE_NORMAL);
        allSelected = false;
    }

    /**
     * Each position indexes the notifications list to get an id. For each one it queries the
     * provider with no selection, newest first, and scans for the row whose _id matches, ignoring
     * case. That row gets is_read set and, if not yet replied to, is_replied set plus a reply
     * through NotificationHelper, before the update by id. Called from both the UI thread and a
     * background thread.
     */
    public void markItemsAsRead(int[] positions) {
        if (notifications != null && !notifications.isEmpty()) {
            if (positions != null && positions.length > 0) {
                for (int i = 0; i < positions.length; i++) {
                    NotificationItem item = notifications.get(positions[i]);
                    if (item != null) {
                        String id = item.getNotificationId();
                        // update database
                        ContentResolver contentResolver = getContentResolver();
                        String[] queryProjections = new String[]
                                {"_id", "is_read",
                                "is_replied", "package_name",
                                "class_name", "extra",
                                "cus_id"};
                        Cursor cursor = contentResolver
                                .query(ContentUris2.NotificationCenter.contentUri, queryProjections, null, null,
                                        "time DESC");
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                String cursorId = cursor.getString(cursor.getColumnIndex("_id"));
                                boolean cursorIsReplied = cursor.getInt(cursor.getColumnIndex("is_replied")) == 1;
                                String cursorPackageName = cursor.getString(cursor.getColumnIndex("package_name"));
                                String cursorClassName = cursor.getString(cursor.getColumnIndex("class_name"));
                                String cursorExtra = cursor.getString(cursor.getColumnIndex("extra"));
                                String customerId = cursor.getString(cursor.getColumnIndex("cus_id"));

                                // The scan stops at the first match; an id that matches no row
                                // leaves the provider unchanged.
                                if (cursorId.equalsIgnoreCase(id)) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("is_read", true);
                                    if (!cursorIsReplied) {
                                        cv.put("is_replied", true);
                                        NotificationHelper
                                                .replyMessage(NotificationCenterActivity.this, cursorPackageName, cursorClassName,
                                                        cursorExtra, customerId);
                                    }
                                    // Long.valueOf requires the _id text to be numeric.
                                    contentResolver.update(
                                            ContentUris.withAppendedId(ContentUris2.NotificationCenter.contentUri, Long.valueOf(cursorId)), cv, null, null);
                                    break;
                                }
                            }
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                            // Posted after each position's scan, whether or not a row matched.
                            EventBus.getDefault().post(new NotificationEvent("setIsReadAndReply"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks every row of this robot whose is_read is not 1, as the list shows them. Each row gets
     * at most one reply, which depends on its is_replied flag. Must run off the UI thread; the
     * read-all button calls it from an AsyncTask.
     */
    private void markAllAsRead() {
        ContentResolver contentResolver = getContentResolver();
        String[] queryProjections = new String[]
                {"_id", "is_read",
                "is_replied", "package_name",
                "class_name", "extra",
                "cus_id"};
        // Unlike markItemsAsRead, the provider filters the rows here, so each returned row is
        // updated without an id comparison.
        Cursor cursor = contentResolver
                .query(ContentUris2.NotificationCenter.contentUri, queryProjections, "is_read" + " != 1 AND cus_id=?",
                        new String[]{robotUid}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String cursorId = cursor.getString(cursor.getColumnIndex("_id"));
                boolean cursorIsReplied = cursor.getInt(cursor.getColumnIndex("is_replied")) == 1;
                String cursorPackageName = cursor.getString(cursor.getColumnIndex("package_name"));
                String cursorClassName = cursor.getString(cursor.getColumnIndex("class_name"));
                String cursorExtra = cursor.getString(cursor.getColumnIndex("extra"));
                String customerId = cursor.getString(cursor.getColumnIndex("cus_id"));
                ContentValues cv = new ContentValues();
                cv.put("is_read", true);
                if (!cursorIsReplied) {
                    cv.put("is_replied", true);
                    NotificationHelper.replyMessage(this, cursorPackageName, cursorClassName, cursorExtra, customerId);
                }
                contentResolver.update(
                        ContentUris.withAppendedId(ContentUris2.NotificationCenter.contentUri, Long.valueOf(cursorId)), cv, null, null);
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Reuses one dialog for every task. The custom layout and the transparent, undimmed window are
     * applied after show. The dialog can't be cancelled, so its key listener handles back by
     * hiding it and finishing the activity; returning false still lets the dialog process the key.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(NotificationCenterActivity.this);
        }
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        Window window = progressDialog.getWindow();
        if(null != window) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setContentView(R.layout.robot_progressdialog_layout);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    hideProgress();
                    finish();
                }
                return false;
            }
        });
    }

    /**
     * Dismisses only a dialog that exists and is showing, so repeated calls, such as after back
     * has finished the screen, do nothing.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
