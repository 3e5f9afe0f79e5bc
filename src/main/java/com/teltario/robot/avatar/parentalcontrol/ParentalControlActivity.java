/*
 * Shows the robot's parental-control state, lets the user start or end one of two restricted
 * modes, and lists today's upcoming timeline entries with their app icons. Startup reads the
 * account tokens and then fires three server requests. The first is a push asking the robot for
 * its state; the robot-state event, a non-OK push status or a 5-second timeout then leads, once,
 * to the timeline fetch. The second fetches the current mode, and the third fetches the stock TTS
 * sentences. The mode buttons send the locally stored settings as a push message; an OK reply, a
 * parental-control event or the end of a child countdown each lead back to fetchCurrentState,
 * which recomputes the time left and switches the views and countdown. A progress dialog, guarded
 * by a 15-second and then a 5-second timeout, covers each request sent from the buttons until the
 * view changes.
 */
package com.teltario.robot.avatar.parentalcontrol;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.analytics.AnalyticsTracker;
import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.HomeCamHelper;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.event.ParentalControlEvent;
import com.teltario.robot.avatar.event.RobotStateEvent;
import com.teltario.robot.commonlibs.CommonUtils2;
import com.teltario.robot.commonlibs.NotificationHelper.RobotEvent;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentalControlActivity extends AppCompatActivity {

    private static final String TAG = "ParentalControlActivity";

    // 設定類別定義

    private static final int MODE_IDLE          = 0;    // idle 模式
    /**
     * These numbers are compared directly against the server's "mode" integer in
     * fetchCurrentState, so 0, 1 and 2 must keep these values; any other number from the server
     * leaves the screen as it is.
     */
    private static final int MODE_CHILD_USED    = 1;    // 使用者指定限用特定硬體、App 的模式
    private static final int MODE_LOCK_ROBOT    = 2;    // 限制 Robot 行為的模式


    /**
     * Tokens read by loadAccount from the first robot account. They stay null when no such account
     * exists, and they are passed as they are to every server request and into the per-robot
     * preference file names.
     */
    private String cusId;
    private String robotUid; // 由ASUS Account 被動帶入
    private String userTicket;


    /* ASUS Account Key */
    private final String KEY_AUTH_CUS_ID       = "cusid";   //客戶Id
    /**
     * Auth-token type names passed to AccountManager.peekAuthToken, which returns only an already
     * cached token and never prompts, so a token that is not cached comes back as null.
     */
    private final String KEY_AUTH_ROBOT_UID    = "robot_uid";
    private final String KEY_AUTH_USERTICKET   = "userticket";//userTicket

    /**
     * Changed only from a server reply in fetchCurrentState or when a lock countdown ends;
     * updateModeViews and the countdown's onFinish both branch on it.
     */
    private int mode = MODE_IDLE;
    private int previousMode = MODE_IDLE;

    /**
     * Durations in minutes, reloaded by loadSettings from "child_time" and "lock_time" and shown
     * as they are in the two limit texts.
     */
    private long childTimeLimit = 30;           // 限用硬體、App 的時間長度
    private long lockTimeLimit = 10;        // 限制 Robot 行為的時間長度
    /**
     * Milliseconds left, overwritten by fetchCurrentState from the server's start time and
     * duration before either countdown is built; initCountdownTimer reads the one that matches
     * mode.
     */
    private long childRemainMillis = childTimeLimit;   // 限用硬體、App 的剩餘時間
    private long lockRemainMillis = lockTimeLimit; // 限制 Robot 行為的剩餘時間

    /**
     * The countdown drives the time-left text, timeoutTimer guards a pending button request, and
     * robotStateTimeoutTimer caps the wait for the robot's state reply at 5 seconds. Each one is
     * cancelled and nulled before it is replaced, and again in onDestroy.
     */
    private CountDownTimer countdownTimer;      // 倒數計時用的 Timer
    private CountDownTimer timeoutTimer;        // 逾時用的 Timer
    private CountDownTimer robotStateTimeoutTimer;       // 逾時用的 Timer
    private TextView countdownText;             // 顯示剩餘時間的 view
    /**
     * Created once and reused by openProgressDialog; it is dismissed only through
     * cancelTimeoutAndProgress.
     */
    private ProgressDialog progressDialog;

    /**
     * Child-mode explanation chosen by loadSettings or sendSettingsToRobot, and shown only while
     * the MODE_CHILD_USED views are up.
     */
    private String modeDescription = "";
    private ListView todoListView;
    private TextView noTodoText;
    /**
     * The same list is reused across fetches: it is cleared and refilled on each timeline reply,
     * then wrapped in a new adapter.
     */
    private ArrayList<ScheduleItem> timelineItems = new ArrayList<>();
    private TodoListAdapter todoAdapter;
    private IconCache iconCache;
    /**
     * Memory icon cache keyed by package name. The budget is 4 * 1024 * 1024 = 4,194,304 bytes,
     * and sizeOf charges each bitmap its byte count. A 96×96 ARGB_8888 icon costs 96 * 96 * 4 =
     * 36,864 bytes, so about 113 such icons fit before the least recently used ones are evicted.
     */
    int cacheSize = 4 * 1024 * 1024; // 4MiB
    LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // The cache size will be measured in bytes rather than number of items.
            return getBitmapSize(key, bitmap);
        }

        // Bitmap.getByteCount is row bytes times height, so the LruCache evicts by memory use
        // rather than by number of entries.
        protected int getBitmapSize(String key, Bitmap bitmap) {
            // 回傳單位： byte
            return bitmap.getByteCount();
        }
    };

    /**
     * Stock TTS sentences from the server, appended in reply order. The first one becomes the
     * default spoken sentence when no sentence is stored in the preferences.
     */
    private ArrayList<String> ttsSentences = new ArrayList<>();

    // click flag
    private volatile boolean todoLoaded = false;
    /**
     * Each flag is set when its request completes and is never reset here; volatile makes a write
     * from any thread visible to readers on other threads.
     */
    private volatile boolean stateLoaded = false;
    private volatile boolean ttsLoaded = false;
    /**
     * Gates the timeline fetch so that only the first of three triggers runs it: the robot-state
     * event, a non-OK push reply or the 5-second timeout. fetchAppList sets it true on entry and
     * back to false if the request throws, which lets a later trigger retry.
     */
    private volatile boolean robotStateReceived = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_parentalcontrol);
        EventBus.getDefault().register(this);

        // On first launch ("isFirst" missing or true) only the tutorial is started; the account,
        // views and iconCache are left unset in this activity.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        if (pref.getBoolean("isFirst", true)) {

            /** 第一次開啟，先進入Tutorial **/
            Intent tutorialIntent = new Intent();
            tutorialIntent.setClass(ParentalControlActivity.this, ParentalControlTutorialActivity.class);
            startActivity(tutorialIntent);

        } else {

            // Order matters here. The tokens are needed by every request, the views must exist
            // before any reply touches them, and iconCache must exist before requestRobotState can
            // lead to fetchAppList and its icon downloads.
            loadAccount();
            initViews();

            iconCache = new IconCache(this);
            requestRobotState();
            fetchCurrentState();
            fetchCommonStrings();

        }


    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Stops all three timers so no tick or onFinish runs against a destroyed activity, then
        // drops the EventBus registration made in onCreate.
        cancelCountdownTimer();
        cancelTimeoutAndProgress("onDestroy");
        if (robotStateTimeoutTimer != null) {
            robotStateTimeoutTimer.cancel();
            robotStateTimeoutTimer = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Reloads the durations and the description on every resume, so changes to the stored
        // preferences show when the screen comes back to the foreground.
        loadSettings();
    }

    /**
     * Refetches the mode from the server for any of the five listed parental-control states,
     * compared case-insensitively by enum name; any other state is ignored. The check and the
     * fetch run on the UI thread through runOnUiThread.
     */
    @Subscribe
    public void onEvent(ParentalControlEvent parentalControlEvent) {
        Log.d("zxc", "get parental event, state = " + parentalControlEvent.getState());

        final String state = parentalControlEvent.getState();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (RobotEvent.ACTION_PARENT_CONTROL_FINISH.name().equalsIgnoreCase(state)
                        || RobotEvent.ACTION_PARENT_CONTROL_NEED_UPDATE.name().equalsIgnoreCase(state)
                        || RobotEvent.ACTION_READY_PARENT_CONTROL.name().equalsIgnoreCase(state)
                        || RobotEvent.ACTION_START_PARENT_CONTROL.name().equalsIgnoreCase(state)
                        || RobotEvent.ACTION_FINISH_PARENT_CONTROL.name().equalsIgnoreCase(state)
                        ) {

                    fetchCurrentState();
                }
            }
        });
    }

    /**
     * A robot-state reply is one of the triggers for the timeline fetch; the flag check keeps a
     * later trigger from fetching it again.
     */
    @Subscribe
    public void onEvent(RobotStateEvent robotStateEvent) {
        Log.d("zxc", "get robot state done, state = " + robotStateEvent.getState());
        if (!robotStateReceived) {
            fetchAppList("onEvent");
        }
    }

    /**
     * Switches the two layouts, buttons and titles to match mode. The progress dialog and its
     * timeout are cleared only when the visible title changes (ll_title1 for idle, ll_title2 for
     * either restricted mode). A refresh that returns the mode already on screen therefore leaves
     * a pending dialog up until a switch, a non-OK reply or the timeout.
     */
    private void updateModeViews() {
        switch (mode) {
            case MODE_IDLE:
                if (findViewById(R.id.ll_title1).getVisibility() == View.GONE) {
                    cancelTimeoutAndProgress("MODE_IDLE");
                }
                // 未進入任何限制模式
                findViewById(R.id.ll_set_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.rl_countdown_layout).setVisibility(View.GONE);
                findViewById(R.id.btn_release).setVisibility(View.GONE);
                findViewById(R.id.btn_settings).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_title1).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_title2).setVisibility(View.GONE);

                break;
            case MODE_CHILD_USED:
                if (findViewById(R.id.ll_title2).getVisibility() == View.GONE) {
                    cancelTimeoutAndProgress("MODE_CHILD_USED");
                }
                // 進入限用硬體、App 的模式，將其剩餘時間顯示在畫面上
                findViewById(R.id.ll_set_layout).setVisibility(View.GONE);
                findViewById(R.id.rl_countdown_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_release).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_settings).setVisibility(View.GONE);
                findViewById(R.id.ll_title1).setVisibility(View.GONE);
                findViewById(R.id.ll_title2).setVisibility(View.VISIBLE);

                // Child mode shows the description picked from the stored settings; lock mode
                // below clears it.
                TextView currentModeTitle = (TextView) findViewById(R.id.tv_current_mode_title);
                currentModeTitle.setText(getResources().getString(R.string.robot_parental_control_child_time));

                TextView currentModeDescription = (TextView) findViewById(R.id.tv_current_mode_description);
                currentModeDescription.setText(modeDescription);

                break;
            case MODE_LOCK_ROBOT:

                // Moving between the two restricted modes leaves ll_title2 visible, so that switch
                // does not dismiss the progress dialog.
                if (findViewById(R.id.ll_title2).getVisibility() == View.GONE) {
                    cancelTimeoutAndProgress("MODE_LOCK_ROBOT");
                }

                // 進入限制 Robot 行為的模式，將其剩餘時間顯示在畫面上
                findViewById(R.id.ll_set_layout).setVisibility(View.GONE);
                findViewById(R.id.rl_countdown_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_release).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_settings).setVisibility(View.GONE);
                findViewById(R.id.ll_title1).setVisibility(View.GONE);
                findViewById(R.id.ll_title2).setVisibility(View.VISIBLE);

                TextView currentModeTitle2 = (TextView) findViewById(R.id.tv_current_mode_title);
                currentModeTitle2.setText(getResources().getString(R.string.robot_parental_control_lock_robot));

                TextView currentModeDescription2 = (TextView) findViewById(R.id.tv_current_mode_description);
                currentModeDescription2.setText("");

                break;
        }
    }

    private void initViews() {
        View setLayout = findViewById(R.id.ll_set_layout);
        View countdownLayout = findViewById(R.id.rl_countdown_layout);
        todoListView = (ListView) findViewById(R.id.lv_todo_list);
        noTodoText = (TextView) findViewById(R.id.tv_no_todo_list);
        countdownText = (TextView) findViewById(R.id.tv_countdown);

        // Both the list and the empty text start hidden; fetchAppList shows one of them once a
        // timeline reply with an OK status arrives.
        todoListView.setVisibility(View.GONE);
        noTodoText.setVisibility(View.GONE);


        // 首頁
        android.view.View btnLeft = findViewById(R.id.btn_home);
        btnLeft.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                CommonUtils2.openHomePage(ParentalControlActivity.this, "left");
            }
        });

        // 多媒體
        findViewById(R.id.btn_multimedia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils2.openMultiMediaPage(ParentalControlActivity.this, "right");
            }
        });

        // 更多
        findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils2.openMorePage(ParentalControlActivity.this, "right");


            }
        });


        // 設定按鈕
        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingIntent = new Intent();
                settingIntent.setClass(ParentalControlActivity.this, ParentalControlSettingsActivity.class);
                settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingIntent);
            }
        });

        // 解除鎖定模式
        findViewById(R.id.btn_release).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Release sends ACTION_FINISH_PARENT_CONTROL with the current settings attached.
                // The dialog stays up until the reply-driven state refresh switches the view, or
                // until the timeout runs out.
                openProgressDialog();
                // 此按鈕按了之後會解除目前鎖定模式
                sendSettingsToRobot(RobotEvent.ACTION_FINISH_PARENT_CONTROL.name());

            }
        });

        // 進入設定限定硬體存取的時間區間
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both mode buttons send only when CommonUtils2.isOOBECompleted is true for
                // robotUid; otherwise the not-complete dialog is shown and no request goes out.
                if (CommonUtils2.isOOBECompleted(ParentalControlActivity.this, robotUid)) {
                    openProgressDialog();
                    // The child-time button sends ACTION_READY_PARENT_CONTROL and the lock button
                    // sends ACTION_START_PARENT_CONTROL; sendSettingsToRobot also picks the
                    // analytics label from this category.
                    sendSettingsToRobot(RobotEvent.ACTION_READY_PARENT_CONTROL.name());
                } else {
                    showNotCompleteDialog();
                }

            }
        });
        //進入鎖定 Robot
        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils2.isOOBECompleted(ParentalControlActivity.this, robotUid)) {
                    openProgressDialog();
                    sendSettingsToRobot(RobotEvent.ACTION_START_PARENT_CONTROL.name());
                } else {
                    showNotCompleteDialog();
                }

            }
        });


        // menu icons
        findViewById(R.id.btn_parental).setSelected(true);
        setLayout.setVisibility(View.VISIBLE);
        countdownLayout.setVisibility(View.GONE);

        // Each scroll-state change calls loadVisibleIcons, so icons are requested for rows brought
        // into view.
        todoListView.setOnScrollListener(scrollListener);

        // 尚未取得目前狀態前，停用模式按鈕
        if (!stateLoaded) {
            // The mode buttons stay disabled until fetchCurrentState's reply, or its failure,
            // enables them, so no mode request is sent before the current mode is known.
            findViewById(R.id.btn_left).setEnabled(false);
            findViewById(R.id.btn_right).setEnabled(false);
        }

    }

    private void showNotCompleteDialog() {
        CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(this);
        dialogBuilder.setCancelable(false).setTitle(R.string.rtc_oobe_tutorial_not_complete_dialog_title)
                .setMessage(R.string.rtc_oobe_tutorial_not_complete_dialog_content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("zxc", "dialog click");
                    }
                })
                .show();
    }

    /**
     * 進入閒置模式
     */
    private void startIdleMode() {
        Log.e("zxc", "startIdleMode");
        mode = MODE_IDLE;
        updateModeViews();
        // Cancelling drops any running child or lock countdown, so its onFinish cannot refetch the
        // state or reset the mode later.
        cancelCountdownTimer();
    }

    /**
     * 進入限用硬體、App 模式
     */
    private void startChildMode() {
        Log.e("zxc", "startChildMode");
        mode = MODE_CHILD_USED;
        // initCountdownTimer reads childRemainMillis according to mode, so mode must be set first;
        // fetchCurrentState has already stored a positive remainder before calling this.
        initCountdownTimer();
        updateModeViews();
        countdownTimer.start();
    }


    /**
     * 進入限制 Robot 行為的模式
     */
    private void startLockRobotMode() {
        Log.e("zxc", "startLockRobotMode");
        // Same order as child mode: set mode, build the timer from lockRemainMillis, switch the
        // views, then start the countdown.
        mode = MODE_LOCK_ROBOT;
        initCountdownTimer();
        updateModeViews();
        countdownTimer.start();
    }

    private void updateTimeLimitText() {
        ((TextView) findViewById(R.id.tv_limit_time)).setText("" + childTimeLimit);
        ((TextView) findViewById(R.id.tv_lock_time)).setText("" + lockTimeLimit);

        // Also refreshes the mode views, which is how the lock countdown's onFinish switches the
        // screen to idle after setting mode.
        updateModeViews();

    }


    private void loadAccount() {
        AccountManager am = AccountManager.get(this);
        Account[] allRobotAccounts = am.getAccountsByType("com.teltario.account.robot.asusservice");
        // Only the first account of this type is used; when there is none, all three tokens stay
        // null.
        if (allRobotAccounts.length > 0) {
            cusId = am.peekAuthToken(allRobotAccounts[0], KEY_AUTH_CUS_ID);
            robotUid = am.peekAuthToken(allRobotAccounts[0], KEY_AUTH_ROBOT_UID);
            userTicket = am.peekAuthToken(allRobotAccounts[0], KEY_AUTH_USERTICKET);
        }

    }

    private void fetchAppList(String from) {
        Log.e("zxc", "getAppList, from = " + from);
        // Set before the request goes out, so a trigger that arrives while the request is in
        // flight is ignored.
        robotStateReceived = true;
        ArServerHelper arServerHelper = new ArServerHelper(this);
        ArServerHelper.UserApi userApi = arServerHelper.getUserApi();

        HttpClient.ProgressListener getAppListCallback = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... values) {
            }

            @Override
            public void onResponse(Bundle data) {

                if (data != null) {
                    String response = data.getString("response");
                    Log.d(TAG, "getAppList, onResponse GET response: " + response);
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            if ("OK".equalsIgnoreCase(responseObject.optString("status"))) {

                                long now = System.currentTimeMillis();
                                // The offset stored per robot in "share_pref, <robotUid>" (0 if
                                // absent) is added to each server start time before it is compared
                                // with the local clock.
                                long offset = getSharedPreferences("share_pref, " + robotUid, Context.MODE_PRIVATE).getLong("server_time_offset", 0);
                                Log.d("zxc", "currentTime = " + formatDateTime(now) + ", offset = " + offset);

                                JSONArray responseArray = responseObject.optJSONArray("test_timeline");
                                if (responseArray != null && responseArray.length() > 0) {
                                    todoListView.setVisibility(View.VISIBLE);
                                    noTodoText.setVisibility(View.GONE);
                                } else {
                                    todoListView.setVisibility(View.GONE);
                                    noTodoText.setVisibility(View.VISIBLE);
                                }

                                timelineItems.clear();

                                if (responseArray != null) {
                                    for (int i = 0; i < responseArray.length(); i++) {
                                        JSONObject timeJson = responseArray.optJSONObject(i);

                                        // Only entries that start later than now and fall on
                                        // today's local date are listed. Example: a start of
                                        // 14:20:40 with an offset of 2,000 ms becomes 14:20:42; it
                                        // is kept if now is 13:00 the same day and is shown as
                                        // "14:21" by formatHourMinute.
                                        long time = timeJson.optLong("startTimeMillis") + offset;
                                        Log.d("zxc", "setTime = " + formatDateTime(time));

                                        if (time > now && DateUtils.isToday(time)) {
                                            timelineItems.add(
                                                    new ScheduleItem(
                                                            formatHourMinute(time),
                                                            timeJson.optString("location"),
                                                            timeJson.optString("title"),
                                                            timeJson.optString("packageName")));
                                        }
                                    }

                                }

                                // A new adapter is built over the shared list and the memory cache
                                // each time, replacing the previous one.
                                todoAdapter = new TodoListAdapter(ParentalControlActivity.this, timelineItems, bitmapCache);

                                todoListView.setAdapter(todoAdapter);

                                // Posted to the list's queue so the redraw and loadVisibleIcons
                                // run after the adapter swap has been handled by the list.
                                todoListView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        todoListView.invalidateViews();
                                        loadVisibleIcons();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.d(TAG, "getAppList, onResponse GET result null");
                }
                // Marked loaded whether the reply was OK, empty, null or malformed.
                todoLoaded = true;
            }
        };
        try {
            // Asks for the "test_timeline" setting for this robot; if the call itself throws, the
            // catch clears robotStateReceived so a later trigger may try again.
            userApi.setZenWatchSetting(robotUid, "GET", "test_timeline", "", userTicket, getAppListCallback);
        } catch (Exception e) {
            Log.e(TAG, "getAppList, request failed", e);
            robotStateReceived = false;
        }
    }

    /**
     * Requests icons for the visible rows plus four above and four below, skipping any package
     * already in the memory cache. Example: rows 10 to 15 visible in a list of 18 give indexes 6
     * to 17. An empty adapter makes the upper bound -1, so nothing is requested.
     */
    private synchronized void loadVisibleIcons() {
        int firstShowingIndex = Math.max(0, todoListView.getFirstVisiblePosition() - 4);
        int lastShowingIndex = Math.min(todoAdapter.getCount() - 1, todoListView.getLastVisiblePosition() + 4);
        for (int i = firstShowingIndex; i <= lastShowingIndex; i++) {
            String s = ((ScheduleItem) todoAdapter.getItems().get(i)).getPackageName();
            if (bitmapCache.get(s) == null) {
                downloadAppIcon(s);
            }
        }
    }

    private void downloadAppIcon(final String packageName) {
        ArServerHelper arServerHelper = new ArServerHelper(this);
        ArServerHelper.UserApi userApi = arServerHelper.getUserApi();

        HttpClient.ProgressListener getAppListCallback = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... values) {
            }

            @Override
            public void onResponse(Bundle data) {

                if (data != null) {
                    String response = data.getString("response");
                    Log.d(TAG, "downloadBlob, onResponse GET response: " + response);
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            // getString throws when "blob" is missing; that lands in the
                            // JSONException handler and leaves the icon uncached.
                            String blob = responseObject.getString("blob");

                            // The blob is Base64 without line breaks. Bytes that BitmapFactory
                            // cannot decode give null and are dropped before either cache is
                            // touched.
                            byte bytes[] = Base64.decode(blob, Base64.NO_WRAP);
                            final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            if (bitmap == null) {
                                Log.w(TAG, "downloadBlob, icon data not decodable, pkg = " + packageName);
                                return;
                            }
                            // The disk copy is written only if none exists yet. The bitmap then
                            // goes into the memory cache, and the list is redrawn so its row can
                            // pick up the icon.
                            if (iconCache.getIconFile(packageName) == null) {
                                Log.d("zxc", "save file cache, pkg = " + packageName);
                                iconCache.saveIcon(packageName, bitmap);
                            }

                            bitmapCache.put(packageName, bitmap);

                            todoListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    todoListView.invalidateViews();
                                }
                            });


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.d(TAG, "getAppList, onResponse GET result null");
                }
            }
        };
        try {

            // The disk copy is checked first. The server is asked for "appIcon" plus the package
            // name only when no readable file is cached.
            File f = iconCache.getIconFile(packageName);
            Bitmap cachedBitmap = f != null ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
            if (cachedBitmap != null) {
                Log.d("zxc", "file != null, save file cache, pkg = " + packageName);
                // A disk hit fills the memory cache directly, so later loadVisibleIcons passes
                // skip this package.
                bitmapCache.put(packageName, cachedBitmap);
                todoListView.post(new Runnable() {
                    @Override
                    public void run() {
                        todoListView.invalidateViews();
                    }
                });
            } else {
                userApi.setZenWatchSetting(robotUid, "GET", "appIcon" + packageName, "", userTicket, getAppListCallback);

            }
        } catch (Exception e) {
            Log.e(TAG, "downloadAppIcon failed, pkg = " + packageName, e);
        }
    }

    /**
     * Icons load on each scroll-state change (touch scroll, fling, settle to idle), not on every
     * onScroll frame.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            loadVisibleIcons();
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };


    /**
     * Used only for log output; any formatting failure returns "xx".
     */
    private String formatDateTime(long timeStamp) {
        try {
            DateFormat sdf = new SimpleDateFormat("yyyy/M/d H:mm:ss", Locale.getDefault());
            return sdf.format(new Date(timeStamp));
        } catch (Exception ex) {
            return "xx";
        }
    }

    /**
     * Rounds to the nearest minute by seconds: 31 to 59 seconds add one minute before formatting.
     * Example: 09:15:45 gives "09:16", while 09:15:30 stays "09:15". Any failure returns "xx".
     */
    private String formatHourMinute(long timeStamp) {
        try {
            long s = timeStamp / 1000 % 60;
            Log.d("zxc", "getDate, timeStamp = " + timeStamp);
            Log.d("zxc", "getDate, second = " + s);

            DateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            if (s > 30 && s < 60) {
                return sdf.format(new Date(timeStamp + 60000));
            } else {
                return sdf.format(new Date(timeStamp));
            }
        } catch (Exception ex) {
            return "xx";
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, dropping the leftover milliseconds and
     * wrapping hours at 24. Example: 805,000 ms is 805 s, giving "00:13:25"; 90,000,000 ms (25 h)
     * gives "01:00:00".
     */
    private String formatDuration(long timeStamp) {
        long second = (timeStamp / 1000) % 60;
        long minute = (timeStamp / (1000 * 60)) % 60;
        long hour = (timeStamp / (1000 * 60 * 60)) % 24;

        return String.format("%02d:%02d:%02d", hour, minute, second);

    }

    /**
     * Builds the countdown but does not start it; the caller starts it after the views switch. Any
     * mode other than the two restricted ones gives a duration of 0.
     */
    private void initCountdownTimer() {
        Log.d(TAG, "initCountdownTimer");

        // 取得時間
        long millisInFuture = 0;
        if (mode == MODE_CHILD_USED) {
            millisInFuture = childRemainMillis;
        } else if (mode == MODE_LOCK_ROBOT) {
            millisInFuture = lockRemainMillis;
        }

        Log.d("zxc", "millisInFuture = " + millisInFuture + " <-> " + formatDuration(millisInFuture));
        // The previous countdown is cancelled first, so two timers never write the same text.
        cancelCountdownTimer();
        // Ticks every 1,000 ms; each tick writes the time left to countdownText through
        // formatDuration.
        countdownTimer = new CountDownTimer(millisInFuture, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("zxc", "millisUntilFinished = " + millisUntilFinished + " <-> " + formatDuration(millisUntilFinished));
                countdownText.setText(formatDuration(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // When child time runs out, the server is asked for the real state instead of idle
                // being assumed. Any other mode is set to idle here and updateTimeLimitText
                // redraws the views.
                if (mode == MODE_CHILD_USED) {
                    // 剩餘時間終了了
                    fetchCurrentState();
                } else {
                    // 剩餘時間終了了，進入閒置模式
                    mode = MODE_IDLE;
                    updateTimeLimitText();
                }
            }
        };
    }

    private void cancelCountdownTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Turns the array stored under key in a JSON object into a comma-joined string. Example:
     * {"appList":["a","b"]} with key "appList" gives "a,b". Empty input, a missing or empty array,
     * or unparsable JSON all give "".
     */
    private String jsonArrayToString(String response, String key) {
        try {
            if (TextUtils.isEmpty(response)) {
                return "";
            } else {
                JSONObject responseObject = new JSONObject(response);
                JSONArray responseArray = responseObject.optJSONArray(key);

                if (responseArray == null || responseArray.length() == 0) {
                    return "";
                } else {
                    String result = "";
                    for (int i = 0; i < responseArray.length(); i++) {
                        result += responseArray.optString(i) + ",";
                    }
                    // The array has at least one element here, so there is always one trailing
                    // comma to remove.
                    result = result.substring(0, result.length() - 1);
                    Log.d("zxc", "jsonArray2String, key = " + key + "\ninput = " + response + "\noutput = " + result);

                    return result;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    private void sendSettingsToRobot(final String category) {
        // 將目前全部的設定打包，送到 Robot

        SharedPreferences pref = getSharedPreferences("parentalControlSettings" + ", " + robotUid, Context.MODE_PRIVATE);
        // The stored lists are flattened into the comma-joined strings that the push attachment
        // carries.
        String disabledAppList = jsonArrayToString(pref.getString("appList", ""), "appList");
        String disabledTencentAppPackages = jsonArrayToString(pref.getString("txappid", ""), "txappid");
        String disabledTencentAppName = jsonArrayToString(pref.getString("txappname", ""), "txappname");
        Log.e("zxc", "disableNormalApps = " + disabledAppList);
        Log.e("zxc", "disableTencentAppIds = " + disabledTencentAppPackages);
        Log.e("zxc", "disableTencentApps = " + disabledTencentAppName);


        long childTime = pref.getLong("child_time", 30); // mins
        long lockTime = pref.getLong("lock_time", 10); // min

        // With "child_program_flag" false the three lists are blanked, so the robot receives no
        // app limits. The child-mode description is chosen here by the same rule as in
        // loadSettings.
        if (!pref.getBoolean("child_program_flag", true)) {
            // 控管模式【關閉】
            disabledAppList = "";
            disabledTencentAppPackages = "";
            disabledTencentAppName = "";
            modeDescription = getResources().getString(R.string.robot_parental_control_child_mode_description);
        } else {
            // 控管模式【開啟】
            if (TextUtils.isEmpty(disabledAppList) && TextUtils.isEmpty(disabledTencentAppPackages) && TextUtils.isEmpty(disabledTencentAppName)
                    ) {
                modeDescription = getResources().getString(R.string.robot_parental_control_child_mode_description);
            } else {
                modeDescription = getResources().getString(R.string.robot_parental_control_child_mode_description2);
            }
        }

        // An empty stored sentence falls back to the first server sentence, but only once
        // fetchCommonStrings has finished and returned at least one.
        String commonSentence = pref.getString("select_common_sentence", "");
        if (TextUtils.isEmpty(commonSentence) && ttsLoaded && ttsSentences.size() > 0) {
            commonSentence = ttsSentences.get(0);
        }

        JSONObject messageJson = new JSONObject();
        JSONObject extras = new JSONObject();
        try {
            extras.put("limit_packagenames", disabledAppList);
            extras.put("limit_tencentservice_names", disabledTencentAppName);
            extras.put("limit_tencentservices", disabledTencentAppPackages);
            extras.put("parentControl_TTS", commonSentence);
            // Durations default to 30 and 10 minutes, as in loadSettings, and are sent in
            // milliseconds: 30 becomes 30 * 60 * 1000 = 1,800,000.
            extras.put("limit_duration", childTime * 60 * 1000);
            extras.put("lock_duration", lockTime * 60 * 1000);

            // The attachment is the extras object as a JSON string inside the message, not a
            // nested object; type 2 is the same value requestRobotState sends.
            messageJson.put("type", 2);
            messageJson.put("category", category);
            messageJson.put("attachment", extras.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Each of the three button categories is logged to analytics with the full extras; any
        // other category sends no analytics event.
        if (RobotEvent.ACTION_READY_PARENT_CONTROL.name().equalsIgnoreCase(category)) {

            AnalyticsTracker.sendEvent(this, "Parental Control", "child time", extras.toString(), null);

        } else if (RobotEvent.ACTION_START_PARENT_CONTROL.name().equalsIgnoreCase(category)) {

            AnalyticsTracker.sendEvent(this, "Parental Control", "lock robot", extras.toString(), null);

        } else if (RobotEvent.ACTION_FINISH_PARENT_CONTROL.name().equalsIgnoreCase(category)) {

            AnalyticsTracker.sendEvent(this, "Parental Control", "release lock", extras.toString(), null);
        }

        ArServerHelper arServerHelper = new ArServerHelper(this);
        ArServerHelper.UserApi userApi = arServerHelper.getUserApi();
        try {
            // Sent as a push to the robot for this customer. An OK status in the reply triggers
            // fetchCurrentState, and the resulting view change dismisses the progress dialog; a
            // failed or non-OK reply, or a thrown ArServerException, leaves the dialog to the
            // timeout timers.
            userApi.sendPushMessage(cusId, robotUid, "NA",
                    messageJson.toString(),
                    "com.teltario.robot.communicator",
                    "N", userTicket,
                    new HttpClient.ProgressListener() {

                        @Override
                        public void onProgress(Integer... values) {
                        }

                        @Override
                        public void onResponse(Bundle data) {
                            if (data != null) {
                                int responseCode = data.getInt("http_response_state");
                                String response = data.getString("response");
                                Log.d("zxc", "sendSettingsToRobot, sendPushMessageCallback, responseCode = " + responseCode + ", response = " + response);
                                if (!TextUtils.isEmpty(response)) {
                                    try {
                                        JSONObject responseObject = new JSONObject(response);
                                        if ("OK".equalsIgnoreCase(responseObject.optString("status"))) {

                                            fetchCurrentState();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }

    }

    private void fetchCurrentState() {
        ArServerHelper arServerHelper = new ArServerHelper(this);
        ArServerHelper.UserApi userApi = arServerHelper.getUserApi();

        HttpClient.ProgressListener getCurrentStateCallBack = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... values) {
            }

            @Override
            public void onResponse(Bundle data) {

                if (data != null) {
                    String response = data.getString("response");
                    Log.d(TAG, "getCurrentState, onResponse GET response: " + response);
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            if ("OK".equalsIgnoreCase(responseObject.optString("status"))) {

                                long now = System.currentTimeMillis();
                                long offset = getSharedPreferences("share_pref, " + robotUid, Context.MODE_PRIVATE).getLong("server_time_offset", 0);

                                // Missing fields read as 0, so a reply without "mode" is treated
                                // as idle.
                                int modeResult = responseObject.optInt("mode");
                                long modeStartTime = responseObject.optLong("mode_start_time");
                                long limitDuration = responseObject.optLong("limit_duration");
                                long lockDuration = responseObject.optLong("lock_duration");

                                Log.d("zxc", "mode_start_time = " + modeStartTime + "<--->" + formatDateTime(modeStartTime)
                                        + "\nlimit_duration = " + formatDuration(limitDuration)
                                        + "\nlock_duration = " + formatDuration(lockDuration)
                                        + "\ncurrentTime = " + now + "<--->" + formatDateTime(now)
                                        + "\noffset = " + offset + "<--->" + formatDuration(offset));

                                if (modeResult == MODE_IDLE) {
                                    startIdleMode();
                                } else if (modeResult == MODE_CHILD_USED) {

                                    // Time left is the server's start plus duration, shifted by
                                    // the stored offset, minus the local clock. Example: start
                                    // 1,000,000, duration 1,800,000, offset 5,000 and now
                                    // 2,000,000 give 805,000 ms, shown as "00:13:25". Zero or a
                                    // negative result falls back to idle.
                                    childRemainMillis = (modeStartTime + limitDuration + offset) - now;
                                    if (childRemainMillis > 0) {
                                        startChildMode();
                                    } else {
                                        startIdleMode();
                                    }

                                } else if (modeResult == MODE_LOCK_ROBOT) {

                                    lockRemainMillis = (modeStartTime + lockDuration + offset) - now;
                                    if (lockRemainMillis > 0) {
                                        startLockRobotMode();
                                    } else {
                                        startIdleMode();
                                    }
                                }

                            } else {
                                // A non-OK status closes the progress dialog and its timeout at
                                // once instead of waiting for them to run out.
                                cancelTimeoutAndProgress("fuck");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                } else {
                    Log.d(TAG, "getCurrentState, onResponse GET result null");
                }

                // Reached for every reply, including null data and malformed JSON, so the mode
                // buttons become usable after the first answer of any kind.
                findViewById(R.id.btn_left).setEnabled(true);
                findViewById(R.id.btn_right).setEnabled(true);
                stateLoaded = true;
            }
        };
        try {
            // Asks for the "parentControl" setting. If the call throws, the catch closes the
            // dialog and enables the buttons just as a reply would.
            userApi.setZenWatchSetting(robotUid, "GET", "parentControl", "", userTicket, getCurrentStateCallBack);
        } catch (Exception e) {
            Log.e(TAG, "getCurrentState, request failed", e);
            cancelTimeoutAndProgress("fetchCurrentState");
            findViewById(R.id.btn_left).setEnabled(true);
            findViewById(R.id.btn_right).setEnabled(true);
            stateLoaded = true;
        }
    }

    private void fetchCommonStrings() {
        ArServerHelper arServerHelper = new ArServerHelper(this);
        ArServerHelper.UserApi userApi = arServerHelper.getUserApi();

        HttpClient.ProgressListener getCommonStringCallBack = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... values) {
            }

            @Override
            public void onResponse(Bundle data) {

                if (data != null) {
                    String response = data.getString("response");
                    Log.d(TAG, "getCommonString, onResponse GET response: " + response);
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            if ("OK".equalsIgnoreCase(responseObject.optString("status"))) {
                                // Sentences are appended in reply order; a reply without the array
                                // adds nothing.
                                JSONArray commonSentences = responseObject.optJSONArray("parentControl_TTS");
                                if (commonSentences != null) {
                                    for (int i = 0; i < commonSentences.length(); i++) {
                                        ttsSentences.add(commonSentences.optString(i));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.d(TAG, "getCommonString, onResponse GET result null");
                }

                // Set for any reply. A request that throws never sets it, and sendSettingsToRobot
                // then never falls back to the server sentences.
                ttsLoaded = true;
            }
        };
        try {
            userApi.setZenWatchSetting(robotUid, "GET", "parentControl_TTS", "", userTicket, getCommonStringCallBack);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    private void loadSettings() {
        // Per-robot settings file "parentalControlSettings, <robotUid>"; sendSettingsToRobot reads
        // the same file.
        SharedPreferences pref = getSharedPreferences("parentalControlSettings" + ", " + robotUid, Context.MODE_PRIVATE);

        // 取得限用硬體、App 的時間長度
        childTimeLimit = pref.getLong("child_time", 30);

        // 取得控制 Robot 行為的時間長度
        lockTimeLimit = pref.getLong("lock_time", 10);

        String disabledAppList = jsonArrayToString(pref.getString("appList", ""), "appList");
        String disabledTencentAppPackages = jsonArrayToString(pref.getString("txappid", ""), "txappid");
        String disabledTencentAppName = jsonArrayToString(pref.getString("txappname", ""), "txappname");

        // Picks the first description when control is off or no list is stored, and the second
        // when at least one list is non-empty.
        if (!pref.getBoolean("child_program_flag", true)) {
            // 控管模式【關閉】
            modeDescription = getResources().getString(R.string.robot_parental_control_child_mode_description);
        } else {
            // 控管模式【開啟】
            if (TextUtils.isEmpty(disabledAppList) && TextUtils.isEmpty(disabledTencentAppPackages) && TextUtils.isEmpty(disabledTencentAppName)
                    ) {
                modeDescription = getResources().getString(R.string.robot_parental_control_child_mode_description);
            } else {
                modeDescription = getResources().getString(R.string.robot_parental_control_child_mode_description2);
            }
        }

        // Writes the minutes into the two limit texts and refreshes the mode views.
        updateTimeLimitText();
    }

    private void openProgressDialog() {
        Log.d("zxc", "openProgressDialog");
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        progressDialog.show();
        // Each open restarts the timeout: 15 seconds, then on expiry a state refetch with a
        // 5-second second chance, then the timeout dialog.
        setupTimeoutTimer(15 * 1000, true);

        //解決dim背景問題
        Window window = progressDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            progressDialog.setContentView(R.layout.robot_progressdialog_layout);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // Back while the dialog is up cancels the timeout, dismisses the dialog and finishes the
        // activity; returning false lets the dialog handle the key as well.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 強制關閉
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    cancelTimeoutAndProgress("openProgressDialog");
                    finish();
                }
                return false;
            }
        });
    }

    /**
     * The timer is nulled after cancel and the dialog is dismissed only while showing, so repeated
     * calls from the many callers have no further effect.
     */
    private void cancelTimeoutAndProgress(String from) {
        Log.d("zxc", "cancelTimeoutAndProgress, from = " + from);

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * With retryWhenTimeout true, expiry starts a 5-second non-retrying timer and refetches the
     * state; if that also expires, showTimeoutDialog closes the progress dialog and shows the
     * notice. From openProgressDialog this means 15 s plus 5 s, so at most 20 s before the notice.
     */
    private void setupTimeoutTimer(final long millisInFuture, final boolean retryWhenTimeout) {
        Log.d("zxc", "setupAndStartTimeoutTimer");
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        timeoutTimer = new CountDownTimer(millisInFuture, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d(TAG, "timeoutTimer, millisUntilFinished = " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "timeoutTimer, onFinish");
                if (retryWhenTimeout) {
                    setupTimeoutTimer(5 * 1000, false);
                    fetchCurrentState();
                } else {
                    showTimeoutDialog();
                }

            }
        };
        timeoutTimer.start();
    }

    private void showTimeoutDialog() {
        // Timer and progress are cleared before the notice is built, so the progress dialog is
        // gone when the timeout message appears.
        cancelTimeoutAndProgress("cancelTimeoutAndProgressAndShowDialog");
        CustomDialogBuilder builder = new CustomDialogBuilder(this);
        builder.setMessageText(getResources().getString(R.string.robot_parental_control_timeout_msg));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    private void requestRobotState() {

        // Asks the robot by push to report its state. "packageName" and "className" point at
        // GetRobotStateReplyService in this app, and "extra" carries cusId as a JSON string.
        JSONObject json = new JSONObject();
        try {
            json.put("category", RobotEvent.ACTION_GET_ROBOT_STATE.name());
            json.put("type", 2);
            json.put("title", "");
            json.put("content", "");
            json.put("packageName", "com.teltario.robot.avatar");
            json.put("className", "com.teltario.robot.avatar.service.GetRobotStateReplyService");
            JSONObject extra = new JSONObject();
            extra.put("cusid", cusId);
            json.put("extra", extra.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The 5-second timer starts before the push, so the timeline fetch still happens if the
        // push never gets an answer.
        startRobotStateTimeoutTimer();
        ArServerHelper arServerHelper = new ArServerHelper(this);
        ArServerHelper.UserApi userApi = arServerHelper.getUserApi();
        try {
            userApi.sendPushMessage(cusId, robotUid, "NA",
                    json.toString(),
                    "com.teltario.robot.communicator",
                    "N", userTicket, new HttpClient.ProgressListener() {

                        @Override
                        public void onProgress(Integer... values) {
                        }

                        @Override
                        public void onResponse(Bundle data) {
                            if (data != null) {
                                int responseCode = data.getInt("http_response_state");
                                String response = data.getString("response");
                                Log.d("zxc", "ACTION_GET_ROBOT_STATE, sendPushMessageCallback, responseCode = " + responseCode + ", response = " + response);
                                try {
                                    if (!TextUtils.isEmpty(response)) {
                                        JSONObject responseJson = new JSONObject(response);
                                        // A non-OK push status triggers the timeline fetch at once
                                        // rather than after the 5-second timeout.
                                        if (!"OK".equalsIgnoreCase(responseJson.optString("status"))) {

                                            if (!robotStateReceived) {
                                                fetchAppList("updateRobotTodoList");
                                            }

                                        }

                                        // The reply's "date" is passed with robotUid to
                                        // HomeCamHelper.updateServerTimeOffset for every non-empty
                                        // reply, OK or not.
                                        String date = responseJson.optString("date");
                                        HomeCamHelper.updateServerTimeOffset(ParentalControlActivity.this, date, robotUid);
                                    }
                                } catch (Exception ex) {
                                    Log.d(TAG, "onResponse: " + ex.toString(), ex);
                                }

                            }
                        }
                    });
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts from 5 seconds if it is already running; on expiry it fetches the timeline only if
     * no other trigger has done so yet.
     */
    private void startRobotStateTimeoutTimer() {
        Log.d("zxc", "setupAndStartTimeoutTimer2");
        if (robotStateTimeoutTimer != null) {
            robotStateTimeoutTimer.cancel();
            robotStateTimeoutTimer = null;
        }

        robotStateTimeoutTimer = new CountDownTimer(5 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d(TAG, "timeoutTimer2, millisUntilFinished = " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "timeoutTimer2, onFinish");
                if (!robotStateReceived) {
                    fetchAppList("setupAndStartTimeoutTimer2");
                }

            }
        };
        robotStateTimeoutTimer.start();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not finish this activity; it calls
        // CommonUtils2.openHomePage with "left", as the home button does.
        CommonUtils2.openHomePage(this, "left");

    }
}
