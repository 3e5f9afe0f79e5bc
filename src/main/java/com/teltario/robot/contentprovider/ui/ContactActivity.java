/*
 * Shows a three-tab pager of all calls, missed calls and contacts, with a toolbar that switches
 * between a normal layout and a selection layout, and a side drawer for the profile, logout and
 * adding robots. onCreate reads account tokens from AccountManager and counts bound robots through
 * the content provider to set firstTime. That flag then decides the toolbar title, what the
 * navigate icon does and whether the drawer stays locked. The chosen tab is kept in private
 * SharedPreferences under PAGE_NUM: it is saved in onPause, restored in onResume, and overwritten
 * when an intent action asks for the missed-call or contacts tab. The two log fragments report
 * selection changes through the listener callbacks, and the activity forwards select-all, clear
 * and delete to whichever fragment is on the current tab.
 */
package com.teltario.robot.contentprovider.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.robot.commonlibs.CommonUtils2;
import com.teltario.robot.commonlibs.MPermissionRequest;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.robot.commonlibs.permission.PermissionUtils;
import com.teltario.robot.commonui.widget.CircleImageView;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.R;
import com.teltario.robot.contentprovider.family.ContactsSyncer;
import com.teltario.robot.contentprovider.ui.logcontact.ContactsInfoFragment;
import com.teltario.robot.contentprovider.ui.logcontact.LogFragment;
import com.teltario.robot.contentprovider.ui.logcontact.LogPagerAdapter;
import com.teltario.robot.contentprovider.ui.logcontact.MissCallFragment;
import com.teltario.robot.contentprovider.ui.searchcontact.SearchContactActivity;
import com.teltario.robot.contentprovider.ui.utils.UiHelper;
import com.teltario.robot.contentprovider.ui.utils.UrlBitmapTask;
import com.teltario.robot.homecam.utils.utilitySlidingTab.SlidingTabLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements both fragment selection listeners, so the call-log and missed-call tabs can each tell
 * the activity when selection mode starts and when every item or only some items are selected.
 */
public class ContactActivity extends RobotAvatarActivity
        implements LogFragment.SelectionListener, MissCallFragment.SelectionListener {


    /**
     * Key of the saved tab index; its value is a PageType position from 0 to 2.
     */
    private static final String PAGE_NUM = "com.teltario.robot.contentprovider.ui.ContactActivity.SHARE_PREF_PAGE_NUM";
    /**
     * Private preferences file shared by onPause, onResume, onNewIntent and initViewPager for the
     * saved tab.
     */
    private final static String SHARE_PREF = "com.teltario.robot.contentprovider.ui.ContactActivity.SHARE_PREF";

    public static final Boolean legacyToolbarMode = false;

    private SlidingTabLayout tabLayout;
    private LogPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    private String userUuid;
    private String userName;
    private String userEmail;
    private String userPhotoUri;
    private String cusId;
    private String userTicket;

    private String[] activeRobotNames;
    private String[] blockedRobotNames;
    private String[] robotBindStates;

    /**
     * True while a log fragment is in selection mode; the toolbar then shows select-all and
     * delete, and back or a tab change leaves the mode.
     */
    private Boolean inSearchMode = false;
    /**
     * Records whether the first toolbar icon currently means unselect-all, so the next tap on it
     * clears the selection instead of selecting everything.
     */
    private Boolean selectAllActive = false;
    /**
     * Icons are scaled once in loadNavIcons, so that initToolbar and the selection callbacks can
     * swap drawables without reloading them.
     */
    private Drawable navBackIcon = null;
    private Drawable deleteIcon = null;
    private Drawable unselectAllIcon = null;
    private Drawable selectAllIcon = null;

    /**
     * Set when any permission result is denied. While it is true, onResume stops asking again;
     * onActivityResult clears it for request codes 88, 6 and 66.
     */
    private boolean permissionDenied = false;
    /**
     * Set when a denied permission should show no rationale; it makes onRequestPermissionsResult
     * open the settings dialog instead of the in-app request dialog.
     */
    private boolean permissionPermanentlyDenied = false;
    /**
     * Order matters: each index lines up with the display names in
     * R.array.permission_name_contact, and WRITE_EXTERNAL_STORAGE must stay last because the name
     * loop stops one short of the end.
     */
    private String[] required_permissions = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};


    public int currentPage;
    /**
     * True when the bound-robot list holds at least one row with a non-null robot_name, as
     * computed by hasValidRobot.
     */
    private boolean firstTime;

    /**
     * Set when a child activity comes back canceled with no data; the next onResume then finishes
     * before doing any other work.
     */
    private boolean finishRequested = false;

    /**
     * The null guard lets the sync event and onResume call this whether or not the pager adapter
     * has been built yet.
     */
    public void refreshContactList() {
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.up_contact_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        loadNavIcons();

        currentPage = 0;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        inSearchMode = false;
        selectAllActive = false;

        UiHelper.setTranslucentStatusBar(this);
        loadAccountInfo();
        // firstTime has to be known before setupContent, because initToolbar reads it for the
        // title and the navigate icon.
        firstTime = hasValidRobot();

        setupContent(savedInstanceState);
        // Must run after setupContent: bindNavigationClicks locks the drawer, and this step only
        // unlocks it when firstTime is false.
        handleFirstTimeSetup();
    }

    /**
     * Scales each toolbar drawable to the action-bar navigate icon width, so swapped icons keep
     * the same size.
     */
    private void loadNavIcons() {
        navBackIcon = UiHelper.scaledDrawable(this, R.drawable.up_asus_toby_icon_back,
                R.dimen.common_action_bar_navigate_icon_width);
        deleteIcon = UiHelper.scaledDrawable(this, R.drawable.up_asus_zenbo_mobile_btn_title_delete,
                R.dimen.common_action_bar_navigate_icon_width);
        unselectAllIcon = UiHelper.scaledDrawable(this, R.drawable.up_asus_zenbo_mobile_btn_title_unselectall,
                R.dimen.common_action_bar_navigate_icon_width);
        selectAllIcon = UiHelper.scaledDrawable(this, R.drawable.up_asus_zenbo_mobile_btn_title_selectall,
                R.dimen.common_action_bar_navigate_icon_width);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits sync-done refreshes to the time the
        // activity is visible.
        EventBus.getDefault().register(this);
    }

    /**
     * Runs when the activity is reused for a new intent. The tab is persisted as well as selected,
     * because the onResume that follows restores the tab from PAGE_NUM and would otherwise switch
     * back. Nothing is written if the pager is already on the requested tab.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ("com.teltario.robot.contentprovider.action.misscall".equals(intent.getAction()) && viewPager != null && viewPager.getCurrentItem() != PageType.MISSED_CALL.getValue()) {
            viewPager.setCurrentItem(PageType.MISSED_CALL.getValue());

            SharedPreferences sharedPref = getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(PAGE_NUM, PageType.MISSED_CALL.getValue());
            editor.apply();
        } else if ("com.teltario.robot.contentprovider.action.sendinvite".equals(intent.getAction()) && viewPager != null && viewPager.getCurrentItem() != PageType.CONTACTS.getValue()) {
            viewPager.setCurrentItem(PageType.CONTACTS.getValue());

            SharedPreferences sharedPref = getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(PAGE_NUM, PageType.CONTACTS.getValue());
            editor.apply();
        }
    }

    /**
     * Delivered on the main thread because it touches the pager adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ContactsSyncer.SyncDoneEvent event) {
        Log.d("CTestTest", "Receive FinishSyncContactsEvent");
        //reset the UI
        refreshContactList();
    }

    /**
     * With firstTime, records first_time_type = 1 in a separate preferences file. Otherwise it
     * unlocks the drawer that bindNavigationClicks left locked closed.
     */
    private void handleFirstTimeSetup() {
        if (firstTime) {
            SharedPreferences pref = getSharedPreferences("first_time_pre", MODE_PRIVATE);
            pref.edit().putInt("first_time_type", 1).apply();
        } else {
            unlockDrawer();
        }
    }

    private void setupContent(final Bundle savedInstanceState) {
        // The write-settings screen opens only on a fresh launch, not when the activity is rebuilt
        // from saved state. An ActivityNotFoundException, thrown when nothing handles that
        // settings action, is ignored.
        if (savedInstanceState == null) {
            if (PermissionUtils.warnIfWriteSettingsDenied(this)) {
                try {
                    Intent writeSettingIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    writeSettingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    writeSettingIntent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                    startActivity(writeSettingIntent);
                } catch (final ActivityNotFoundException ignored) {
                }
            }
        }
        // Order: the drawer header is bound and locked first, then the toolbar is built in normal
        // mode, then the pager and tabs.
        bindNavigationClicks();
        initToolbar(false);
        initViewPager();
    }

    /**
     * If cusId is empty, the account tokens are read again before fetching, since they may not
     * have been cached at onCreate. The callback ignores the result code; the pager is refreshed
     * by onResume and by each SyncDoneEvent.
     */
    private void syncServerData() {
        Log.d("CTestTest", "syncServerData: ");
        if (TextUtils.isEmpty(cusId) || TextUtils.equals(cusId, "")) {
            loadAccountInfo();
        }
        ContactsSyncer contactsSyncer = new ContactsSyncer(getBaseContext());
        contactsSyncer.fetchContacts(cusId, userTicket, new ContactsSyncer.SyncCallback() {
            @Override
            public void onSyncResult(int resultCode) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pending finish wins over everything else, so no permission request or sync starts on
        // the way out.
        if (finishRequested) {
            finish();
            return;
        }
        // Skipped after a denial so the request is not repeated in a loop; onActivityResult clears
        // the flag when the permission dialog or a child screen returns.
        if (!permissionDenied) {
            requestPermissions();
        }

        Log.d("20170616", "(ContactActivity) execute onResume()");
        // Starts a fetch only when ContactsSyncer reports no sync in progress, so returning to the
        // screen does not start overlapping fetches.
        if (!ContactsSyncer.isSyncing()) {
            Log.d("20170616", "(ContactActivity) 尚未開始同步Contacts資料,現在可以同步Contacts資料");
            syncServerData();
        }
        refreshContactList();

        // Restores the tab saved by onPause or onNewIntent; with no saved value it falls back to
        // 0, the all-calls tab.
        SharedPreferences sharedPref = getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE);
        int restoreNum = sharedPref.getInt(PAGE_NUM, 0);
        if (viewPager != null) {
            Log.d("CTestTest", "Restore page num is:" + restoreNum);
            viewPager.setCurrentItem(restoreNum);
        }
        CommonUtils2.setUnreadCount(this, false);
        markLogsAsRead();
    }

    /**
     * Marks as read every notification-center row whose category is one of three event names,
     * passed as the names of NotificationHelper.RobotEvent constants. Which rows change depends
     * only on the category column.
     */
    private void markLogsAsRead() {
        Log.d("zxc", "ContactActivity, setIsRead");
        Uri uri = ContentUris2.NotificationCenter.contentUri;
        ContentResolver resolver = ContactActivity.this.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("is_read", true);
        resolver.update(uri, values,
                "category=? OR category=? OR category=?",
                new String[]{NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_MISSED_CALL.name(),
                        NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_SEND_INVITE.name(),
                        NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_BUSY.name()});
    }

    /**
     * Uses only the first account of the given type. With no account, every field keeps its
     * earlier value, which is null on first use. peekAuthToken returns a cached token or null and
     * never prompts, so each of the five token fields may be null.
     */
    private void loadAccountInfo() {

        AccountManager accountManager = AccountManager.get(this);

        Account accounts[] = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");

        if (accounts.length > 0) {
            userEmail = accounts[0].name;
            cusId = accountManager.peekAuthToken(accounts[0], "cusid");
            userTicket = accountManager.peekAuthToken(accounts[0], "userticket");
            Log.d("CTestTest", "getAccountInfo: " + (userTicket != null));
            userName = accountManager.peekAuthToken(accounts[0], "uniquename");
            userUuid = accountManager.peekAuthToken(accounts[0], "useruuid");
            userPhotoUri = accountManager.peekAuthToken(accounts[0], "uniquephotouri");
        }
    }

    /**
     * Counts rows of the bound-robot list with a non-null robot_name. An exception on one row is
     * printed and that row is skipped, and the cursor is closed in finally. With a null cursor or
     * no named rows the result is false.
     */
    private boolean hasValidRobot() {
        Cursor cursor = null;
        int validRobotCount = 0;
        //用Query找資料庫裡所有robot
        Uri uri = ContentUris2.BindRobotList.contentUri;
        String[] projection = {
                "robot_name"
        };
        cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    try {
                        if (cursor.getString(0) != null) {
                            validRobotCount++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        Log.d("TAGGG", "validRobotCount is: " + validRobotCount);
        // Example: three rows with names "A", null and "B" give a count of 2, so the result is
        // true.
        if (validRobotCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The searchMode argument is captured by the click listeners built here, so the toolbar has to
     * be rebuilt on each mode change; onSelectionModeEntered, exitSelectMode, performDelete and
     * setupContent all call it for that reason.
     */
    private void initToolbar(final Boolean searchMode) {
        Log.d("CTestTest", "Execute initToolBar");
        RelativeLayout toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
        if (toolbarLayout != null) {
            TextView toolbarTv = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);
            if (firstTime) {
                toolbarTv.setText(R.string.up_mainpage_toolbar_title_v2);
            } else {
                toolbarTv.setText(R.string.up_mainpage_toolbar_title);
            }
            final ImageView navigateIcon = (ImageView) toolbarLayout.findViewById(R.id.navigate_icon);
            if(navigateIcon != null) {
                // With firstTime the icon is a back arrow. In selection mode it leaves selection;
                // otherwise it opens the main screen with FLAG_ACTIVITY_CLEAR_TOP and finishes
                // this activity.
                if (firstTime) {
                    navigateIcon.setImageDrawable(navBackIcon);
                    navigateIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (searchMode) {
                                exitSelectMode();
                            } else {
                            Intent intent = new Intent();
                            intent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.MainActivity");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                            }
                        }
                    });
                } else {
                    // Without firstTime the icon opens the drawer from the start edge, or leaves
                    // selection while in selection mode.
                    navigateIcon.setImageResource(R.drawable.up_asus_toby_icon_drawer);
                    navigateIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (searchMode) {
                                exitSelectMode();
                            } else {
                                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout1);
                                if (drawer != null) {
                                    drawer.openDrawer(Gravity.START);
                                }
                            }
                        }
                    });
                }
            }

            final ImageView searchIcon = (ImageView) toolbarLayout.findViewById(R.id.search_icon);
            final ImageView settingsIcon = (ImageView) toolbarLayout.findViewById(R.id.setting_icon);
            // In selection mode the search slot becomes the select-all toggle and the settings
            // slot becomes delete; in normal mode they open search and settings.
            if (searchMode) {
                if(searchIcon != null) {
                    searchIcon.setImageDrawable(selectAllIcon);
                    searchIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // selectAllActive is read at click time, so a change made by
                            // onAllSelected or onPartialSelection decides what the next tap does.
                            // The icon is swapped before the fragment is told.
                            if (selectAllActive) {
                                searchIcon.setImageDrawable(selectAllIcon);
                                exitSelectAll();
                            } else {
                                searchIcon.setImageDrawable(unselectAllIcon);
                                enterSelectAll();
                            }
                        }
                    });
                }
                if(settingsIcon != null) {
                    settingsIcon.setImageDrawable(deleteIcon);
                    settingsIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showDeleteDialog();
                        }
                    });
                }
            } else {
                if(searchIcon != null) {
                searchIcon.setImageResource(R.drawable.up_asus_toby_icon_search);
                searchIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSearch();
                    }
                });
            }
                if(settingsIcon != null) {
                settingsIcon.setImageResource(R.drawable.up_asus_zenbo_mobile_btn_title_settings);
                settingsIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.setting.SettingsActivity");
                        startActivity(intent);
                    }
                });
            }
            }
        }
    }

    /**
     * Fills the drawer header from the account data and gives all three drawer rows one shared
     * listener. The drawer is always locked closed here; handleFirstTimeSetup unlocks it when
     * firstTime is false.
     */
    private void bindNavigationClicks() {
        View editWrapper = findViewById(R.id.edit_profile_wrapper);
        View logoutWrapper = findViewById(R.id.logout_wrapper);
        View addRobotWrapper = findViewById(R.id.addrobot_wrapper);

        loadUserProfile();

        editWrapper.setOnClickListener(wrapperClickListener);
        logoutWrapper.setOnClickListener(wrapperClickListener);
        addRobotWrapper.setOnClickListener(wrapperClickListener);

        lockDrawer();
    }

    private void lockDrawer() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout1);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void unlockDrawer() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout1);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Dispatches on view id. Request code 2 for edit profile and 6 for the chooser are handled in
     * onActivityResult; logout starts with no result expected.
     */
    View.OnClickListener wrapperClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.edit_profile_wrapper) {
                Log.d("CTestTest", "Press edit_profile_wrapper");
                Intent intent = new Intent();
                intent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.editprofile.EditProfileActivity");
                intent.putExtra("useruniqueuuid", userUuid);
                intent.putExtra("useruniquename", userName);
                intent.putExtra("useruniquephotouri", userPhotoUri);
                startActivityForResult(intent, 2);
            } else if (id == R.id.logout_wrapper) {
                Log.d("CTestTest", "Press logout_wrapper");

                Intent intent = new Intent();
                intent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.accounthelper.LogoutActivity");
                startActivity(intent);
            } else if (id == R.id.addrobot_wrapper) {
                Log.d("CTestTest", "Press addrobot_wrapper");
                // Rebuilds the robot name and bind-state arrays before the chooser opens.
                loadRobotList();
                Intent intent = new Intent();
                intent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.bindperson.ChooseActivity");
                startActivityForResult(intent, 6);
            }
        }
    };

    /**
     * Reloads the account info, then sets name and email only when they are non-null. For the
     * photo it queries the bound-robot list by user_uuid; if several rows match, the last row's
     * blob wins. A blob longer than 1000 bytes is decoded directly. Otherwise the photo URI is
     * loaded by UrlBitmapTask unless it is null or the text "null", and the default image is used
     * in all other cases.
     */
    private void loadUserProfile() {
        loadAccountInfo();
        final TextView userNameTV = (TextView) findViewById(R.id.drawer_username);
        final TextView userEmailTV = (TextView) findViewById(R.id.drawer_userID);
        CircleImageView userPhotoIV = (CircleImageView) findViewById(R.id.drawer_human_photo);
        Log.d("CTestTest", "useruniquename is: " + userName);
        Log.d("CTestTest", "useremail is: " + userEmail);
        Log.d("CTestTest", "useruniquephotouri is: " + userPhotoUri);
        if (userName != null) {
            userNameTV.setText(userName);
        }
        if (userEmail != null) {
            userEmailTV.setText(userEmail);
        }
        if (userPhotoIV != null) {
            if (userUuid != null) {
                Cursor cursor = null;
                byte photo_bytes[] = null;
                Uri uri = ContentUris2.BindRobotList.contentUri;
                String[] projection = {
                        "photo"
                };
                String selection = "user_uuid=?";
                String[] selectionArgs = {userUuid};
                cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        photo_bytes = cursor.getBlob(cursor.getColumnIndex("photo"));
                    }
                    // The cursor is closed here rather than in finally, so an exception while
                    // reading rows would skip the close.
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }

                if (photo_bytes != null && photo_bytes.length > 1000) {
                    userPhotoIV.setImageBitmap(BitmapFactory.decodeByteArray(photo_bytes, 0, photo_bytes.length));
                } else{
                    if (userPhotoUri != null && !TextUtils.equals(userPhotoUri, "null")) {
                        try {
                            UrlBitmapTask task = new UrlBitmapTask(userPhotoIV);
                            task.execute(userPhotoUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        userPhotoIV.setImageResource(R.drawable.up_human);
                    }
                }

            } else {
                // With no user uuid the photo query is skipped and the default image is shown.
                userPhotoIV.setImageResource(R.drawable.up_human);
            }
        }
    }

    private void openSearch() {
        Intent i = new Intent(this, SearchContactActivity.class);
        startActivity(i);
    }


    /**
     * The title order matches the PageType positions: 0 all calls, 1 missed, 2 contacts.
     */
    private void initViewPager() {

        CharSequence titles[] = {getResources().getString(R.string.up_all_calls), getResources().getString(R.string.up_missed),
                getResources().getString(R.string.up_contacts)};
        int Numboftabs = 3;
        pagerAdapter = new LogPagerAdapter(viewPager, getSupportFragmentManager(), titles, Numboftabs, userTicket);

        viewPager = (ViewPager) findViewById(R.id.pager);
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);

            int restoreNum;
            SharedPreferences sharedPref = getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE);
            Intent intent = getIntent();

            // A missed-call or send-invite launch action overrides the saved tab and is written
            // back, so the onResume that follows restores the same tab. Any other action uses the
            // saved value, defaulting to all calls.
            if (TextUtils.equals(intent.getAction(), "com.teltario.robot.contentprovider.action.misscall")) {
                restoreNum = PageType.MISSED_CALL.getValue();
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(PAGE_NUM, restoreNum);
                editor.apply();
            } else if (TextUtils.equals(intent.getAction(), "com.teltario.robot.contentprovider.action.sendinvite")) {
                restoreNum = PageType.CONTACTS.getValue();
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(PAGE_NUM, restoreNum);
                editor.apply();
            } else {
                restoreNum = sharedPref.getInt(PAGE_NUM, PageType.All_CALLS.getValue());
            }
            viewPager.setCurrentItem(restoreNum);

            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int i) {
                    Log.d("CTestTest", "Execute onPageSelected");
                    // Changing tabs always leaves selection mode, so a selection never carries
                    // over from one tab to another.
                    if(inSearchMode) {
                        exitSelectMode();
                    }
                    pagerAdapter.notifyDataSetChanged();
                }
            });
        }


        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);

        if (tabLayout != null) {
            tabLayout.setCustomTabView(R.layout.up_viewpager_tab, R.id.textview);
            tabLayout.setDistributeEvenly(true);
            // The three zero arguments set the indicator colours for the tabs.
            tabLayout.setSelectedIndicatorColors(0, 0, 0);
            tabLayout.setViewPager(viewPager);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.up_log_contact_menu, menu);

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // In selection mode, back only leaves selection and consumes the key. If an EditText has
        // focus, the soft keyboard is hidden first and the key is still passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inSearchMode) {
                exitSelectMode();
                return true;
            } else {
                View view = getCurrentFocus();
                if (view instanceof EditText) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A press outside the focused EditText's visible screen area clears its focus and hides
        // the keyboard. The touch is still dispatched as normal, so the tapped view also gets it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("CTestTest", "Execute onPause()");
        // Saves the current tab so onResume and the next launch can restore it.
        if (viewPager != null) {
            Log.d("CTestTest", "Save page num is: " + viewPager.getCurrentItem());
            SharedPreferences sharedPref = getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(PAGE_NUM, viewPager.getCurrentItem());
            editor.apply();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the contacts fragment drop its pending callbacks before the activity goes away.
        cleanupContactsFragment();
    }

    /**
     * Called by either log fragment when it enters selection; the toolbar is rebuilt so its icons
     * switch to select-all and delete.
     */
    @Override
    public void onSelectionModeEntered() {
        inSearchMode = true;
        initToolbar(true);
    }

    /**
     * Leaves selection in both log fragments, whatever tab is current, because a tab change also
     * calls this. The fragments are fetched by position 0 and 1, and either may be null if it has
     * not been created.
     */
    private void exitSelectMode() {
        initToolbar(false);
        inSearchMode = false;
        LogFragment logFragment = (LogFragment) pagerAdapter.getFragment(0);
        if (logFragment != null) {
            logFragment.exitSelectionMode();
        }
        MissCallFragment missFragment = (MissCallFragment) pagerAdapter.getFragment(1);
        if (missFragment != null) {
            missFragment.exitSelectionMode();
        }
    }

    /**
     * Acts only on the current tab. On the contacts tab (2) just the flag changes and no fragment
     * is told.
     */
    private void enterSelectAll() {
        selectAllActive = true;
        if (viewPager.getCurrentItem() == 0) {
            LogFragment logFragment = (LogFragment) pagerAdapter.getFragment(0);
            if (logFragment != null) {
                logFragment.selectAll();
            }
        } else if (viewPager.getCurrentItem() == 1) {
            MissCallFragment missFragment = (MissCallFragment) pagerAdapter.getFragment(1);
            if (missFragment != null) {
                missFragment.selectAll();
            }
        }
    }

    /**
     * The mirror of enterSelectAll: it clears the flag and the current log fragment's selection.
     */
    private void exitSelectAll() {
        selectAllActive = false;
        if (viewPager.getCurrentItem() == 0) {
            LogFragment logFragment = (LogFragment) pagerAdapter.getFragment(0);
            if (logFragment != null) {
                logFragment.clearSelection();
            }
        } else if (viewPager.getCurrentItem() == 1) {
            MissCallFragment missFragment = (MissCallFragment) pagerAdapter.getFragment(1);
            if (missFragment != null) {
                missFragment.clearSelection();
            }
        }
    }

    /**
     * The toolbar goes back to normal mode before the delete, and only the fragment on the current
     * tab deletes its selected rows.
     */
    private void performDelete() {
        initToolbar(false);
        inSearchMode = false;
        if (viewPager.getCurrentItem() == 0) {
            LogFragment logFragment = (LogFragment) pagerAdapter.getFragment(0);
            if (logFragment != null) {
                logFragment.deleteSelected();
            }
        } else if (viewPager.getCurrentItem() == 1) {
            MissCallFragment missFragment = (MissCallFragment) pagerAdapter.getFragment(1);
            if (missFragment != null) {
                missFragment.deleteSelected();
            }
        }
    }

    /**
     * Called when the user's selection covers every item, including one item at a time, so the
     * toolbar icon turns into unselect-all to match.
     */
    @Override
    public void onAllSelected() {
        if (inSearchMode) {
            selectAllActive = true;
            RelativeLayout toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
            if (toolbarLayout != null) {
                ImageView searchIcon = (ImageView) toolbarLayout.findViewById(R.id.search_icon);
                searchIcon.setImageDrawable(unselectAllIcon);
            }
        }
    }

    /**
     * Called when some items are unselected; the flag and icon go back to select-all. Both
     * callbacks are ignored outside selection mode.
     */
    @Override
    public void onPartialSelection() {
        if (inSearchMode) {
            selectAllActive = false;
            RelativeLayout toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
            if (toolbarLayout != null) {
                ImageView searchIcon = (ImageView) toolbarLayout.findViewById(R.id.search_icon);
                searchIcon.setImageDrawable(selectAllIcon);
            }
        }
    }

    /**
     * Returns 0 on the contacts tab or when the fragment is not created yet.
     */
    private int getSelectedCount() {
        int count = 0;
        if (viewPager.getCurrentItem() == 0) {
            LogFragment logFragment = (LogFragment) pagerAdapter.getFragment(0);
            if (logFragment != null) {
                count = logFragment.getSelectedCount();
            }
        } else if (viewPager.getCurrentItem() == 1) {
            MissCallFragment missFragment = (MissCallFragment) pagerAdapter.getFragment(1);
            if (missFragment != null) {
                count = missFragment.getSelectedCount();
            }
        }
        return count;
    }

    /**
     * The selected count fills the format string of the message; for example, three selected
     * call-log rows put 3 into it. Only OK runs the delete, and cancel just dismisses the dialog.
     */
    private void showDeleteDialog() {
        String message = String.format(getResources().getString(R.string.up_dialog_box_content_record_delete),
                getSelectedCount());
        new CustomDialogBuilder(this)
                .setTitleResource(R.string.up_delete_call_log)
                .setMessageText(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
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

    /**
     * Splits the bound-robot rows into three arrays. Example rows: ("A","OK",uuid) adds "Connect"
     * and puts A in the active list; ("B","WAITING",null) puts B in the blocked list only;
     * ("C","acceptInvite",null) adds "NotBindyet" and puts C in the active list. Bind states are
     * added only for acceptInvite or OK, so robotBindStates can be shorter than activeRobotNames.
     */
    private void loadRobotList() {

        Uri uri = ContentUris2.BindRobotList.contentUri;

        String[] projection = {
                "robot_name",
                "user_state",
                "user_uuid"
        };
        String userState;
        String robotUserUuid;

        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

        List<String> normalRobotlist = new ArrayList<>();
        List<String> blockedRobotlist = new ArrayList<>();
        List<String> robotBindStatelist = new ArrayList<>();

        String robotBindState = "";

        // The cursor is placed on the first row here and moved forward at the end of each of
        // getCount() passes.
        if (cursor != null && cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {

                Log.d("CTestTest", "LoadDatauri" + "  " + i);
                // By projection order, userState holds user_state and
                // robotUserUuid holds user_uuid. Rows whose user_state is null are skipped
                // entirely.
                userState = cursor.getString(1);
                robotUserUuid = cursor.getString(2);

                Log.e("CTestTest", "robotname=" + cursor.getString(0));
                Log.e("CTestTest", "state=" + cursor.getString(1));
                Log.e("CTestTest", "UUID=" + cursor.getString(2));

                if (userState != null) {
                    if (userState.equals("acceptInvite") | userState.equals("OK")) {
                        if (robotUserUuid == null) {
                            robotBindState = "NotBindyet";
                            robotBindStatelist.add(robotBindState);
                        } else {
                            robotBindState = "Connect";
                            robotBindStatelist.add(robotBindState);
                        }
                    }
                    if (userState.equals("WAITING") | userState.equals("unblockInvite")
                            | userState.equals("blockInvite")) {
                        blockedRobotlist.add(cursor.getString(0));
                    } else {
                        normalRobotlist.add(cursor.getString(0));
                    }
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Each call replaces all three arrays, so earlier contents are dropped.
        activeRobotNames = normalRobotlist.toArray(new String[normalRobotlist.size()]);
        blockedRobotNames = blockedRobotlist.toArray(new String[blockedRobotlist.size()]);
        robotBindStates = robotBindStatelist.toArray(new String[robotBindStatelist.size()]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Return from the permission screen clears the denial so onResume asks again.
            case 88:
                permissionDenied = false;
                break;
            case 2:
                // After edit profile returns OK, a true "firstadd" extra opens the robot chooser
                // as request 6; the drawer header is then reloaded either way.
                if (resultCode == RESULT_OK) {
                    Boolean first_time = Boolean.valueOf(data.getBooleanExtra("firstadd", false));
                    if (first_time) {
                        Intent intent = new Intent();
                        intent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.bindperson.ChooseActivity");
                        startActivityForResult(intent, 6);
                    }
                    loadUserProfile();
                }
                break;
            case 6:
                // After the chooser returns OK, a sync starts. The navigate icon becomes a back
                // arrow that records first_time_type = 1, returns RESULT_OK to the caller and
                // finishes, and the drawer is locked closed.
                if (resultCode == RESULT_OK) {
                    syncServerData();
                    RelativeLayout toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
                    final ImageView navigateIcon = (ImageView) toolbarLayout.findViewById(R.id.navigate_icon);
                    navigateIcon.setImageDrawable(navBackIcon);
                    navigateIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SharedPreferences pref = getSharedPreferences("first_time_pre", MODE_PRIVATE);
                            pref.edit().putInt("first_time_type", 1).apply();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });
                    lockDrawer();
                }
                // falls through to the shared cancel handling
            case 66:
                // A plain cancel with no result intent ends the activity at the next onResume. In
                // every case the denial is cleared so permissions are requested again.
                if (resultCode == RESULT_CANCELED && data == null) {
                    finishRequested = true;
                }
                permissionDenied = false;
                break;
        }
    }


    /**
     * Position 2 is the contacts tab; the fragment may be null if it was never created.
     */
    private void cleanupContactsFragment() {
        ContactsInfoFragment contactFragment = (ContactsInfoFragment) pagerAdapter.getFragment(2);
        if (contactFragment != null) {
            contactFragment.clearPendingCallbacks();
        }
    }


    /**
     * Back always opens the main screen with FLAG_ACTIVITY_CLEAR_TOP and finishes this activity,
     * instead of just returning to the previous screen.
     */
    @Override
    public void onBackPressed() {
        // Intent to MainActivity with flag CLEAR_TOP, then exit contentprovider.
        Intent intent = new Intent();
        intent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.MainActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void requestPermissions() {
        // Request code 2 is matched in onRequestPermissionsResult. That callback is separate from
        // onActivityResult, where the edit-profile request also uses 2.
        PermissionUtils.requestPermissions(this, required_permissions, 2);
    }

    /**
     * For each denied result it sets permissionDenied and appends the display name found at the
     * same index in required_permissions. WRITE_EXTERNAL_STORAGE is never named and does not
     * affect the permanent-denial check, but on its own it still sets permissionDenied with an
     * empty name list. Afterwards, a permanent denial opens the settings dialog; otherwise
     * MPermissionRequest starts for result 66.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            String[] permNames = getResources().getStringArray(R.array.permission_name_contact);
            String permissionNamesToRequest = "";
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionDenied = true;
                    if (!permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        for (int j = 0; j < required_permissions.length - 1; j++) {
                            if (permissions[i].equals(required_permissions[j])) {
                                permissionNamesToRequest = permissionNamesToRequest + permNames[j];
                                // A comma follows this name only if a later result is denied and
                                // the next result is not WRITE_EXTERNAL_STORAGE. Take results for all five
                                // permissions in order, with CAMERA, READ and WRITE denied. The
                                // text is permNames[1] + "," + permNames[3]: READ gets no comma
                                // because WRITE follows it, and WRITE itself is skipped.
                                if (i < grantResults.length - 1) {
                                    boolean nextPermDenied = false;
                                    for (int ii = i + 1; ii < grantResults.length; ii++) {
                                        if (grantResults[ii] == PackageManager.PERMISSION_DENIED) {
                                            nextPermDenied = true;
                                            break;
                                        }
                                    }
                                    if (nextPermDenied) {
                                        if (!permissions[i + 1].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            permissionNamesToRequest = permissionNamesToRequest + ",";
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        // After a denial, this returns false when the user chose not to be asked
                        // again, which marks the permission as permanently denied.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale
                                (this, permissions[i])) {
                            permissionPermanentlyDenied = true;
                        }
                    }
                }
            }
            // No dialog is shown when every permission was granted.
            if (permissionDenied) {
                if (permissionPermanentlyDenied) {
                    MPermissionRequest.showSettingsDialog(this, permissionNamesToRequest);
                } else {
                    Intent dialogIntent = new Intent(this, MPermissionRequest.class);
                    dialogIntent.putExtra("content", permissionNamesToRequest);
                    dialogIntent.putExtra("type", permissions);
                    startActivityForResult(dialogIntent, 66);
                }
            }
        }
    }

    /**
     * Each value is the pager position of its tab. The order must match the titles in
     * initViewPager and the fragment indices used by the selection methods.
     */
    public enum PageType {
        All_CALLS(0),
        MISSED_CALL(1),
        CONTACTS(2);

        private int value;

        private PageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
