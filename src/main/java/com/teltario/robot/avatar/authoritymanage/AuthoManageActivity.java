/*
 * Hosts the robot's family-authority screen: three swipeable pages (users, invitations, blocked)
 * whose tab titles come from string resources. onCreate reads the launching intent, builds the
 * pager and loads account tokens from AccountManager. When a network is up it then starts
 * syncFamilyData, which runs an invite sync and a family sync in parallel and shows the progress
 * bar until both report completion. Fragment callbacks (refreshList, showProgress, setAdmin,
 * setCommonUser) and EventBus InviteResult events all lead back to syncFamilyData. Its results
 * reach the pages through pagerAdapter.notifyDataSetChanged. The tokens are loaded before the
 * first sync because every sync and role call passes robotUid, cusId or userTicket.
 */
package com.teltario.robot.avatar.authoritymanage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.teltario.robot.avatar.MainActivity;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.accounthelper.RobotAccountSwitcher;
import com.teltario.robot.avatar.authoritymanage.adapter.PageAdapter;
import com.teltario.robot.avatar.authoritymanage.model.InviteResult;
import com.teltario.robot.avatar.authoritymanage.notification.NotificationSender;
import com.teltario.robot.avatar.authoritymanage.server.ServerInteraction;
import com.teltario.robot.avatar.authoritymanage.fragment.BlockListFragment;
import com.teltario.robot.avatar.authoritymanage.fragment.InviteListFragment;
import com.teltario.robot.avatar.authoritymanage.fragment.UserListFragment;
import com.teltario.robot.avatar.authoritymanage.sync.InviteSyncer;
import com.teltario.robot.homecam.utils.utilitySlidingTab.SlidingTabLayout;
import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.family.FamilySyncManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the callbacks of the three list fragments, so each page can ask the activity to
 * resync, toggle the progress bar or change a member's role.
 */
public class AuthoManageActivity extends RobotAvatarActivity
        implements BlockListFragment.BlockListCallback, InviteListFragment.InviteStateListener,
        UserListFragment.UserOperationListener {

    private static String TAG = "AuthoManageActivity";

    private ViewPager pager;
    private SlidingTabLayout tabLayout;
    private PageAdapter pagerAdapter;
    /**
     * Static, but rebuilt from resources on every onCreate before setupViewPager hands it to the
     * adapter; its three entries line up with pages 0 to 2.
     */
    private static CharSequence tabTitles[];
    private ProgressBar progressBar;

    /**
     * Tokens peeked from the first account of the robot account type; they stay null when no such
     * account exists, and are then passed as null to the sync and role calls.
     */
    private String userTicket;
    private String robotUid;
    private String cusId;

    private Boolean isBusy = false;
    /**
     * Completion flags of the two parallel syncs; syncFamilyData resets both, and the progress bar
     * hides only once both are true.
     */
    private Boolean familySynced = false;
    private Boolean inviteSynced = false;
    /**
     * Page to open first, taken from the intent's page_num extra; getInt yields 0, the user list,
     * when the extra is absent.
     */
    private int pageNum = 0;

    private BroadcastReceiver networkReceiver;
    /**
     * Set when the activity was opened for a specific robot through the robotUID extra; the back
     * icon then returns to MainActivity instead of just finishing.
     */
    private boolean receiveFamilyInvite = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.robot_autho_manage_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        tabTitles = new CharSequence[]{
                getResources().getString(R.string.robot_autho_user_list),
                getResources().getString(R.string.robot_autho_invitation),
                getResources().getString(R.string.robot_autho_blocked)};

        setupNavigation();
        setStatusBarColor("#1d249d");
        // handleIntent must run before setupViewPager because it sets pageNum, which
        // setupViewPager uses as the starting page.
        handleIntent(getIntent());
        setupViewPager();
        new ServerInteraction(getBaseContext(), new AuthCallback());
        loadAccountTokens();

        // Without a network no sync starts, so the bar is hidden here rather than left spinning
        // with nothing to stop it.
        if (isNetworkConnected()) {
            syncFamilyData();
        } else {
            progressBar.setVisibility(View.GONE);
        }

        // Created here but registered only between onStart and onStop; each network-change
        // broadcast hides the progress bar and refreshes every page through the adapter.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Log.d(TAG, "Receive network change!!");
                hideProgress();

                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Reads page_num and, if a robotUID extra is present, looks up that robot's name in the
     * bound-robot provider and restores its account session. An unknown uid leaves the name empty
     * and skips the restore. The cursor is closed whether or not a row was found.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            Bundle arguments = intent.getExtras();
            if (arguments != null) {
                pageNum = arguments.getInt("page_num");
                String robotUid = arguments.getString("robotUID");
                if(!TextUtils.isEmpty(robotUid)) {
                    receiveFamilyInvite = true;
                    String robotName = "";
                    Cursor cursor = getContentResolver().query(ContentUris2.BindRobotList.contentUri, null, "robot_uid=?", new String[]{robotUid}, null);
                    if(cursor != null && cursor.moveToFirst()){
                        robotName = cursor.getString(cursor.getColumnIndexOrThrow("robot_name"));
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if(!TextUtils.equals(robotName, "") && !TextUtils.isEmpty(robotName)) {
                        RobotAccountSwitcher switcher = new RobotAccountSwitcher(getBaseContext(), robotName);
                        switcher.restoreSession();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "In onResume()");

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver listens on the in-process local broadcast bus for this custom action;
        // registration here mirrors the unregister in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(networkReceiver,
                new IntentFilter("com.teltario.robot.avatar.authoritymanage.broadcastreceiver.NetworkChangeReceiver"));
        // Paired with the unregister in onStop, so InviteResult events reach only a started
        // activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkReceiver);
        EventBus.getDefault().unregister(this);
    }


    /**
     * Returns true only when an active network exists and reports connected; a missing active
     * network counts as offline.
     */
    private Boolean isNetworkConnected() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }

        return false;
    }

    private void setupNavigation() {

        RelativeLayout toolbar = (RelativeLayout) findViewById(R.id.toolbar);

        if (toolbar != null) {
            ImageView navIcon = (ImageView) toolbar.findViewById(R.id.navigate_icon);
            if (navIcon != null) {
                navIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When opened for a robot's family invite, back relaunches MainActivity
                        // with CLEAR_TOP, which removes activities above an existing MainActivity,
                        // and passes the invite flag on; otherwise it just closes.
                        if(receiveFamilyInvite) {
                            Intent intent = new Intent(AuthoManageActivity.this, MainActivity.class);
                            intent.putExtra("isReceiveFamilyInvite", receiveFamilyInvite);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            finish();
                        }
                    }
                });
            }
        }
    }

    private void setStatusBarColor(String hexColor) {

        // Setting the status bar colour needs API 21; older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.parseColor(hexColor));
        }
    }


    private void setupViewPager() {

        // The count of 3 must not exceed the length of tabTitles, since getPageTitle indexes that
        // array directly.
        pagerAdapter = new PageAdapter(pager, getSupportFragmentManager(), tabTitles, 3);

        // Set the adapter for the pager.
        pager = (ViewPager) findViewById(R.id.pager);
        if (pager != null) {
            pager.setAdapter(pagerAdapter);
            // pageNum comes from the intent; 0 selects the user list.
            pager.setCurrentItem(pageNum);

            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    Log.d(TAG, "Execute onPageSelected");
                    // Each page switch refreshes every live fragment, because
                    // PageAdapter.getItemPosition calls refresh() on the fragments that
                    // notifyDataSetChanged walks.
                    pagerAdapter.notifyDataSetChanged();
                }
            });

        }

        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        if (tabLayout != null) {
            tabLayout.setCustomTabView(R.layout.robot_autho_viewpager_tab, R.id.textview);
            tabLayout.setDistributeEvenly(true);
            // Colour 0 is fully transparent, so no selection indicator is drawn.
            tabLayout.setSelectedIndicatorColors(0, 0, 0);
            tabLayout.setViewPager(pager);

        }
    }

    private void loadAccountTokens() {

        //Get account
        AccountManager accountManager = AccountManager.get(this);
        // Only the first account of this type is used; with none, the three tokens stay null.
        Account [] accounts = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        if(accounts.length > 0) {
            robotUid = accountManager.peekAuthToken(accounts[0], "robot_uid");
            cusId = accountManager.peekAuthToken(accounts[0], "cusid");
            userTicket = accountManager.peekAuthToken(accounts[0], "userticket");
        }


    }

    /**
     * Starts two independent syncs and tracks both. The invite sync reports 1 when done, which
     * refreshes the pages and sets inviteSynced. The family sync reports 1 for intermediate data,
     * which only refreshes, and 2 for completion, which sets familySynced. For example, if invites
     * finish first the flags read true and false, and the bar keeps showing until the family sync
     * sends 2. Any other result code leaves its flag false, so the bar stays up.
     */
    public void syncFamilyData() {

        // Reset first so that a previous run's completion cannot hide the bar during this one.
        familySynced = false;
        inviteSynced = false;

        progressBar.setVisibility(View.VISIBLE);

        InviteSyncer.ResultCallback inviteSyncCallback = new InviteSyncer.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                if (resultCode == 1) {
                    Log.d(TAG, "Sync family invitelist finished");
                    if(pagerAdapter != null) {
                        pagerAdapter.notifyDataSetChanged();
                    }
                    inviteSynced = true;
                    hideProgressIfSynced();
                }
            }
        };

        InviteSyncer syncer = new InviteSyncer(this);
        syncer.syncInvites(robotUid, userTicket, inviteSyncCallback);

        FamilySyncManager.SyncCallback callback = new FamilySyncManager.SyncCallback() {
            @Override
            public void onPhotoDownloaded(String photoName) {

            }

            @Override
            public void onSyncResult(int resultCode) {

                if (resultCode == 2) {
                    Log.d(TAG, "Sync family finished");
                    familySynced = true;
                    //hide progress bar
                    hideProgressIfSynced();
                } else if (resultCode == 1) {
                    if(pagerAdapter != null) {
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        FamilySyncManager syncManager = new FamilySyncManager(getBaseContext());
        syncManager.syncFamily(robotUid, callback);

    }

    /**
     * Called from both sync callbacks; whichever sync finishes second hides the bar.
     */
    private void hideProgressIfSynced() {

        if (familySynced && inviteSynced) {
            progressBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void refreshList() {
        syncFamilyData();
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        if (isNetworkConnected()) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }


    @Override
    public void setCommonUser(String email, final String userName) {

        ServerInteraction.ResultCallback callback = new ServerInteraction.ResultCallback() {
            @Override
            public void onResult(int errorCode) {
                if (errorCode == 1) {
                    syncFamilyData();
                    NotificationSender.sendAuthorityNotification(AuthoManageActivity.this, cusId, userName,
                            "NOTIFICATION_AVATAR_SET_FAMILY_COMMONUSER", robotUid, userTicket);
                }
            }
        };
        ServerInteraction.setAdminRole(email, "false", callback, AuthoManageActivity.this,
                userTicket, robotUid);
    }

    @Override
    public void setAdmin(String email, final String userName) {
        ServerInteraction.ResultCallback callback = new ServerInteraction.ResultCallback() {
            @Override
            public void onResult(int errorCode) {
                if (errorCode == 1) {
                    syncFamilyData();
                    NotificationSender.sendAuthorityNotification(AuthoManageActivity.this, cusId, userName,
                            "NOTIFICATION_AVATAR_SET_FAMILY_ADMIN", robotUid, userTicket);
                }
            }
        };
        ServerInteraction.setAdminRole(email, "true", callback, AuthoManageActivity.this,
                userTicket, robotUid);
    }

    @Subscribe
    public void onMessageEvent(InviteResult result) {
        if (result != null) {
            Log.d(TAG, "Receive FamilyInviteEvent");
            syncFamilyData();
        }
    }

    class AuthCallback implements ServerInteraction.ServerListener {

    }

}
