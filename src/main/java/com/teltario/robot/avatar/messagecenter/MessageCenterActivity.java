/*
 * Hosts a two-page message center: a ViewPager whose page 0 is a notification-center fragment and
 * whose page 1 is a call-log fragment, with tab titles that append unread counts. onCreate builds
 * the pager first, then wires the toolbar and edit buttons from the adapter's fragments, then
 * fills the tab titles, so that order must be kept. Page switches, back presses and button clicks
 * drive the fragments' edit states and show or hide the matching button bars. A ContentObserver on
 * the call-log URI and EventBus events keep the titles current, and time spent on each page is
 * sent to analytics on pause.
 */
package com.teltario.robot.avatar.messagecenter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.teltario.analytics.AnalyticsTracker;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.event.NotificationEvent;
import com.teltario.robot.avatar.notificationcenter.NotificationCenterFragment;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.c.ContactQueries;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MessageCenterActivity extends RobotAvatarActivity implements CallLogFragment.SelectionListener {

    private final String tag = "MessageCenterActivity";

    /**
     * Message Center Variables
     */
    private ViewPager viewPager;
    private MessageCenterPagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;

    /**
     * Taken from pagerAdapter.getItem(0) in setupEditButtons; the click, page-change and back
     * handlers all dereference it.
     */
    private NotificationCenterFragment notificationFragment;
    private ContentObserver contentObserver;

    /**
     * Start of the current page visit, reset on resume and whenever a page settles; onPause
     * reports the time since then in milliseconds.
     */
    private long lastActivityTime;


    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_message_center_toolbar_navigate:
                    onBackPressed();
                    break;
                case R.id.btn_edit:
                    // With no notifications the edit button does nothing, so action mode 66 is
                    // only entered when there is something to act on.
                    if(notificationFragment.getNotificationCount() == 0) {
                        break;
                    }
                    notificationFragment.setActionMode(66);
                    break;
                case R.id.btn_readall:
                    notificationFragment.markAllAsRead();
                    break;
                case R.id.btn_delete:
                    notificationFragment.showDeleteDialog();
                    break;
                case R.id.btn_call_log_edit:
                    toggleCallLogEdit();
                    break;
                case R.id.btn_markasread:
                    notificationFragment.markSelectedAsRead();
                    break;
                case R.id.btn_select:
                    // Acts as a toggle: the fragment's allSelected flag decides whether this
                    // clears or fills the selection.
                    if (notificationFragment.allSelected) {
                        notificationFragment.unselectAll();
                        break;
                    }
                    notificationFragment.selectAll();
                    break;
            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {

            // Work happens only once scrolling settles, not in onPageSelected, so a swipe that
            // snaps back to the same page still reruns that page's block.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                int currentPage = viewPager.getCurrentItem();
                // Settling on notifications: the notification bar shows only when at least one
                // notification exists, the call-log bar is hidden, the bottom edit bar returns and
                // the fragment goes back to mode 55, the mode in which back leaves the activity.
                if (currentPage == 0) {
                    lastActivityTime = System.currentTimeMillis();

                    if(notificationFragment.getNotificationCount() > 0 ) findViewById(R.id.ll_notification_btns).setVisibility(View.VISIBLE);
                    else findViewById(R.id.ll_notification_btns).setVisibility(View.GONE);

                    findViewById(R.id.ll_call_log_btns).setVisibility(View.GONE);
                    //显示 Bottom 中的编辑按钮等
                    getEditTabBar().setVisibility(View.VISIBLE);
                    notificationFragment.setActionMode(55);
                } else if (currentPage == 1) {

                    getEditTabBar().setVisibility(View.GONE);
                    lastActivityTime = System.currentTimeMillis();

                    // Settling on the call log marks every call-log row read, since the update has
                    // no selection, hides the notification bar and leaves any call-log edit mode.
                    final ContentValues cv = new ContentValues();
                    cv.put("is_read", 1);
                    getContentResolver().update(ContentUris2.CallLogs.contentUri, cv, null, null);

                    findViewById(R.id.ll_notification_btns).setVisibility(View.GONE);

                    CallLogFragment fragment = (CallLogFragment)pagerAdapter.getItem(1);
                    if (null != fragment) {
                        fragment.exitEditMode();
                    }
                }
            }
        }
    };

    /**
     * Activity Lifecycle
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(tag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center_main);
        // Registered here and unregistered in onDestroy, so onEvent can be delivered for the whole
        // life of the activity.
        EventBus.getDefault().register(this);
        setupViewPager();
        setupEditButtons();
        refreshTabTitles();
        //通話紀錄數量改變，並更新出 通記紀錄 Tab 標題數量
        contentObserver = new CallLogObserver(new Handler());
        getContentResolver().registerContentObserver(ContentUris2.CallLogs.contentUri, true, contentObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (null != contentObserver) {
            getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        lastActivityTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //record stay time
        if (viewPager != null) {
            if (viewPager.getCurrentItem() == 0) {
                AnalyticsTracker.sendTiming(this, tag, "leave page", "notification page stay time",
                        System.currentTimeMillis() - lastActivityTime);
            } else {
                AnalyticsTracker.sendTiming(this, tag, "leave page", "calllog page stay time",
                        System.currentTimeMillis() - lastActivityTime);
            }
        }
    }

    /**
     * GCM message
     */
    @Subscribe
    public void onEvent(final NotificationEvent event) {
        Log.d("zxc", "get gcm event, enent = " + event.getAction());
        // Actions are matched case-insensitively. EventBus may deliver on the posting thread, so
        // view updates are posted with runOnUiThread.
        if ("setIsReadAndReply".equalsIgnoreCase(event.getAction())
                || "deleteSelectItem".equalsIgnoreCase(event.getAction())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateNotificationTab();
                }
            });
        }
        // A home-camera close event reloads the whole notification list rather than only the
        // count.
        if (NotificationHelper.RobotEvent.ACTION_HOMECAM_CLOSE.name().equalsIgnoreCase(event.getAction())) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    notificationFragment.reloadNotifications();
                }
            });

        }
    }

    private void setupEditButtons() {
        // Requires setupViewPager to have created pagerAdapter. Only the toolbar back, edit,
        // read-all, delete and call-log edit buttons get the shared clickListener here.
        notificationFragment = (NotificationCenterFragment) pagerAdapter.getItem(0);
        findViewById(R.id.iv_message_center_toolbar_navigate).setOnClickListener(clickListener);
        View editButton = findViewById(R.id.btn_edit);

        View callLogEditButton = findViewById(R.id.btn_call_log_edit);
        View bottomEditBar = findViewById(R.id.edit_tab_bar);
        View readAllButton = bottomEditBar.findViewById(R.id.btn_readall);
        View deleteButton = bottomEditBar.findViewById(R.id.btn_delete);

        editButton.setOnClickListener(clickListener);
        readAllButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        callLogEditButton.setOnClickListener(clickListener);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves any edit state. On page 0 it finishes only when the notification
        // fragment is already in mode 55, and otherwise restores that mode. On page 1 it exits
        // call-log edit mode if active, and finishes otherwise.
        int currentPage = viewPager.getCurrentItem();
        if (currentPage == 0) {
            if(notificationFragment.actionMode == 55) {
                super.onBackPressed();
            } else {
                notificationFragment.setActionMode(55);
            }
        } else if (currentPage == 1) {
            CallLogFragment fragment = (CallLogFragment) pagerAdapter.getItem(1);
            if (fragment != null) {
                if (fragment.isEditMode()) {
                    fragment.exitEditMode();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * View Pager setup
     */
    private void setupViewPager() {
        pagerAdapter = new MessageCenterPagerAdapter(viewPager, getSupportFragmentManager(),
                getResources().getStringArray(R.array.msgcenterTagList), 2, "");

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        if (getIntent() != null) {
            // An "index" extra picks the starting page and defaults to 0; for example, index 1
            // opens on the call log.
            int pageIndex = getIntent().getIntExtra("index", 0);
            viewPager.setCurrentItem(pageIndex);
        } else {
            viewPager.setCurrentItem(0);
        }

        // Setup tabList
        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        tabLayout.setCustomTabView(R.layout.robot_message_center_fragment_tab, R.id.tv_tab_name);
        tabLayout.setDistributeEvenly(true);
        // Page changes are observed through the tab layout's listener, which is set before
        // setViewPager ties the tabs to the pager.
        tabLayout.setOnPageChangeListener(pageChangeListener);

        tabLayout.setSelectedIndicatorColors(Color.TRANSPARENT, Color.TRANSPARENT,
                Color.TRANSPARENT);

        tabLayout.setViewPager(viewPager);
    }

    public View getEditTabBar() {
        return findViewById(R.id.edit_tab_bar);
    }

    //对通知中心而言，这里是除了底部编辑按钮，显示删除/全选的
    public View getNotificationButtons() {
        return findViewById(R.id.ll_notification_btns);
    }

    private void toggleCallLogEdit() {
        CallLogFragment fragment = (CallLogFragment)pagerAdapter.getItem(1);
        if (null != fragment) {
            fragment.enterEditMode();
        }
    }

    @Override
    public void onEditModeEnter() {
        findViewById(R.id.ll_call_log_btns).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_call_log_btns).findViewById(R.id.btn_call_log_edit).setVisibility(View.GONE);
    }

    @Override
    public void onEditModeExit() {
        // Leaving edit mode shows the bar and its edit button only if at least one call log
        // exists; with zero rows, both are hidden.
        if (countCallLogs() > 0) {
            findViewById(R.id.ll_call_log_btns).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_call_log_btns).findViewById(R.id.btn_call_log_edit)
                    .setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_call_log_btns).setVisibility(View.GONE);
            findViewById(R.id.ll_call_log_btns).findViewById(R.id.btn_call_log_edit)
                    .setVisibility(View.GONE);
        }
    }

    private void refreshTabTitles() {
        updateNotificationTab();
        updateCallLogTab();
    }

    private void updateNotificationTab() {
        tabLayout.setTabTitle(0, getResources().getString(R.string.robot_message_center_notification_center_tab) + buildNotificationCountSuffix());
    }

    @Override
    public void onSelectNone() {
        //没用
    }

    @Override
    public void onSelectAll() {
        //没用
    }

    private void updateCallLogTab() {
        tabLayout.setTabTitle(1, getResources().getString(R.string.robot_message_center_call_log_tab) + buildCallLogCountSuffix());
    }

    private String buildNotificationCountSuffix() {
        //robot uid of the signed-in account
        AccountManager accountManager = AccountManager.get(this);
        // The robot UID is the cached robot_uid token of the first account of this type.
        // peekAuthToken returns null when nothing is cached, and with no account the UID stays
        // null.
        final Account[] accounts = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        String robotUID = null;
        if(accounts.length > 0) {
            robotUID = accountManager.peekAuthToken(accounts[0], "robot_uid");
        }

        Uri uri = ContentUris2.NotificationCenter.contentUri;
        String[] projection = new String[]{"cus_id"};
        // Counts unread notifications whose cus_id is unset or equals this robot's UID, leaving
        // out the videophone missed-call and busy categories. A null UID is passed as an empty
        // string, so only the unassigned cus_id cases can match.
        String selection = "is_read" + "=?"
                + " AND"
                + " ( cus_id IS NULL OR cus_id='' OR cus_id='null' OR cus_id=?)"
                + " AND"
                + " category != ?"
                + " AND"
                + " category != ?";
        String[] selectionArgs = {"0", robotUID != null ? robotUID : "",
                NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_MISSED_CALL.name(),
                NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_BUSY.name()};
        Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, "time DESC");
        if(cursor != null) {
            int count = cursor.getCount();
            Log.d("zxc", "notification count = "+ count);
            if(!cursor.isClosed()) {
                cursor.close();
            }
            // For example, 5 matching rows give "(5)", while zero rows or a null cursor give an
            // empty suffix.
            return count == 0 ? "" : "(" + String.valueOf(count) + ")";
        }
        return "";
    }

    private String buildCallLogCountSuffix() {
        int count = ContactQueries.getInstance().countUnreadMissedCalls(this);
        if (count > 0) {
            // The count is capped for display: 1200 unread missed calls show as "(999)", and zero
            // shows no suffix.
            if (count > 999) {
                count = 999;
            }
            return "(" + String.valueOf(count) + ")";
        } else {
            return "";
        }
    }

    /**
     * onChange refreshes the call-log tab title. Only while page 1 is showing, it also shows the
     * edit button when at least one call log exists and hides it otherwise.
     */
    private class CallLogObserver extends ContentObserver {

        CallLogObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.d("test_20170919", "call log table change");

            updateCallLogTab();

            if (viewPager.getCurrentItem() == 1){
                if (countCallLogs() > 0) {
                    findViewById(R.id.ll_call_log_btns).findViewById(R.id.btn_call_log_edit).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.ll_call_log_btns).findViewById(R.id.btn_call_log_edit).setVisibility(View.GONE);
                }
            }
        }
    }

    private int countCallLogs() {
        // Counts rows by stepping through the cursor. If stepping throws, the rows counted so far
        // are returned, and the cursor is closed either way.
        final Cursor cursor = getContentResolver().query(ContentUris2.CallLogs.contentUri, new String[] {"_id"}, null, null, null);
        int count = 0;
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    count++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return count;
    }

}
