/*
 * Runs the home screen for controlling a bound robot: it shows a drawer with the account and
 * bound-robot list, a push-to-talk control, shortcut buttons and a queue of notification cards.
 * Account tokens from AccountManager and rows from the bound-robot content provider fill the
 * fields cusid, userTicket, robotUid and robotName, and most methods read those fields. The
 * "select_robot_name" entry in the SHARE_PREF preferences links the drawer clicks, notification
 * handling and updateView, which reads the selected row and redraws the screen. onResume works
 * through an ordered set of gates (forced logout, cancelled login, tutorial, login, bind tutorial)
 * and each gate can return early before the robot view and the next card are refreshed. A voice
 * command is uploaded, then announced to the robot by a push message tagged with a random event
 * id. EventBus results that carry the same id update the text, while a 15-second countdown covers
 * a missing reply.
 */
package com.teltario.robot.avatar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.analytics.AnalyticsTracker;
import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.accounthelper.LogoutActivity;
import com.teltario.robot.avatar.accounthelper.LogoutHelper;
import com.teltario.robot.avatar.accounthelper.RobotAccountSwitcher;
import com.teltario.robot.avatar.accounthelper.userdata.AccountSwitchHelper;
import com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivity;
import com.teltario.robot.avatar.authoritymanage.service.ChangeAuthorityService;
import com.teltario.robot.avatar.authoritymanage.sync.InviteSyncer;
import com.teltario.robot.avatar.bindperson.AvatarProvider;
import com.teltario.robot.avatar.bindperson.ChooseActivity;
import com.teltario.robot.avatar.bindperson.ScanQRCodeActivity;
import com.teltario.robot.avatar.bindperson.ScanQRTutorial;
import com.teltario.robot.avatar.broadcastreceiver.MyReceiver;
import com.teltario.robot.avatar.choice.SingleChoiceAdapter;
import com.teltario.robot.avatar.editprofile.RobotDrawerListAdapter;
import com.teltario.robot.avatar.editprofile.RobotInfoActivity;
import com.teltario.robot.avatar.event.CommandResultEvent;
import com.teltario.robot.avatar.event.NotificationEvent;
import com.teltario.robot.avatar.event.RobotResetEvent;
import com.teltario.robot.avatar.event.TutorialIncompleteEvent;
import com.teltario.robot.avatar.interduce.ViewPagerActivity;
import com.teltario.robot.avatar.messagecenter.MessageCenterActivity;
import com.teltario.robot.avatar.promotion.PromotionInfo;
import com.teltario.robot.avatar.setting.AboutActivity;
import com.teltario.robot.avatar.setting.SettingsActivity;
import com.teltario.robot.avatar.walkietalkie.WalkieTalkieHelper;
import com.teltario.robot.avatar.wxapi.ASUSLoginActivity;
import com.teltario.robot.commonlibs.CommonUtils2;
import com.teltario.robot.commonlibs.MPermissionRequest;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.robot.commonlibs.permission.PermissionUtils;
import com.teltario.robot.commonui.widget.CircleImageView;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.family.ContactsSyncer;
import com.teltario.robot.contentprovider.family.FamilySyncManager;
import com.teltario.robot.contentprovider.network.DataUsageUtils;
import com.teltario.robot.contentprovider.c.ContactQueries;
import com.teltario.robot.contentprovider.ui.utils.VideoCallLauncher;
import com.teltario.robot.homecam.activity.CallerActivity;
import com.teltario.robot.homecam.handler.CloudSpaceRequester;
import com.teltario.robotrtcsdk.RtcClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home activity and EventBus subscriber; it is registered in onCreate and unregistered in
 * onDestroy. The media-player and surface callbacks it implements only log, start the player held
 * in the mediaPlayer field, or detach the surface callback.
 */
public class MainActivity extends RobotAvatarActivity implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {

    private static final String TAG = "MainActivity";

    /**
     * Request codes that onActivityResult compares one after another, so each value must stay
     * distinct. REQUEST_FROM_AUTHORITY is shared by the authority page, the video control page and
     * the message center, so a RESULT_OK from any of them finishes and restarts this activity.
     */
    private static final int REQUEST_TUTORIAL = 0;
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_BINDUSER = 3;
    private static final int REQUEST_FROM_AUTHORITY_REPLE = 4;
    private static final int REQUEST_FROM_AUTHORITY = 5;
    private static final int REQUEST_ADDROBOT = 6;
    private static final int REQUEST_CONNECTROBOT = 7;
    private static final int REQUEST_PERMISSION_DIALOG = 66;
    private static final int REQUEST_PERMISSION_SETTING = 88;

    // walkie-talkie text states
    private static final int MODE_TIP = 1;
    private static final int MODE_RECORDING = 2;
    private static final int MODE_OFF_LINE = 3;
    private static final int MODE_SENDING = 4;
    private static final int MODE_DONE = 5;
    private static final int MODE_SENDING_TEXT = 6;
    private static final int MODE_NOT_RECOGNIZE = 7;

    /**
     * Values of the "cmd_type" field in a CommandResultEvent payload; onEvent maps them to display
     * modes, and any other value is shown as MODE_DONE.
     */
    private static final int CMD_TYPE_DISCUSS = 2;
    private static final int CMD_TYPE_TRANS_TEXT_BY_GOOGLE = 3;
    private static final int CMD_TYPE_ERROR = 4;

    /**
     * Values stored in faceState by switchFace; nothing else in the activity writes them.
     */
    private static final int FACE_STATE_NORMAL = 0;
    private static final int FACE_STATE_CONFUSE = 1;

    private TextView userCmdText;
    private TextView robotResponseText;
    private WalkieTalkieHelper walkieTalkieHelper;
    private CountDownTimer countDownTimer;
    private ImageView waveImageView;
    /**
     * Mode passed to the previous updateTextViewState call; in MODE_DONE it decides whether both
     * text lines are replaced or the new result is merged into what is already shown.
     */
    private int previousMode;
    /**
     * Highest event_serial already shown for the current press. It is reset to -1 on press down,
     * so a result with serial 0 or above is accepted, and -2 is reserved to mean a UI mode change
     * rather than a result.
     */
    private int currentSerial;
    /**
     * Boxed flag set by checkFirstTime from onCreate; onResume unboxes it, so checkFirstTime must
     * have run before the first resume or the unboxing throws.
     */
    private Boolean isTutorialDone;
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    /**
     * Pending authority-change action read from SHARE_PREF in onResume; -1 means none, and any
     * value of 0 or more makes onResume remove the entry and reload the robot list.
     */
    int authorityAction;
    /**
     * Remaining time reported by the last countdown tick; only the timer writes it.
     */
    long millisUntilFinished;

    /**
     * Auth tokens read by getAccountInfo; they stay null when no account of the expected type
     * exists, and a null cusid makes onResume send the user to login.
     */
    private String cusid;
    private String userTicket;
    private String accountName;

    private String userName;
    private String userUuid;
    private String robotName;
    private String robotUid;
    /**
     * Parallel arrays built by loadUserData: entry i of robotStates ("Connect", "NotBindyet" or
     * "changeauth") belongs to entry i of robotNames. Both stay null until the first load.
     */
    private String[] robotNames;
    private String[] robotStates;

    private String familyName;

    private boolean isAdmin;

    private DrawerLayout drawerLayout;
    private AccountSwitchHelper accountHelper;
    private ListView robotListView;
    /**
     * Preference key that holds the robot contacts JSON; startHomeCam reads the same key with a
     * literal string.
     */
    public final String robotAccountKey = "ROBOT_ACCOUNT";

    /**
     * Set by checkFirstTime when an account exists but the tutorial was never finished; onResume
     * then clears local data and opens login even though cusid is present.
     */
    private boolean needRelogin = false;
    /**
     * Drawer robot list state, flipped by the list header click; updateDrawerListHeight sizes the
     * list from it.
     */
    private boolean robotListExpanded = true;
    /**
     * valueOne is written as the "isVersion1Update" preference when an announcement card of type 0
     * is shown; the announcement button writes 2 to the same key when its checkbox is ticked.
     */
    private final int valueNone = -1;
    private final int valueZero = 0;
    private final int valueOne = 1;

    private int faceState = 0;
    /**
     * Only used so onPause can drop every pending callback and message posted to it.
     */
    private Handler handler = new Handler();
    /**
     * Robot uid per row of the bound-robot list, led by one extra slot. getRobotUuids fills slot 0
     * with the selected robot, so unread counts line up as index 0 for the badge and 1..n for the
     * drawer rows.
     */
    private ArrayList<String> robotUuids = new ArrayList<>();
    /**
     * Option chosen in the charging-dock dialog; -1 means nothing chosen, and it is reset after
     * each notification action and on Cancel.
     */
    private int selectedItemIndex = -1;
    /**
     * Keys and values of the charging-dock notification body with the bookkeeping keys removed;
     * the same index in both lists refers to one option.
     */
    private ArrayList<String> notificationKeys = new ArrayList<>();
    private ArrayList<String> notificationValues = new ArrayList<>();
    /**
     * Queue of unread notification cards. It stays null until onResume first loads it, and a card
     * leaves the queue when it is shown.
     */
    private ArrayList<NotificationInfo> notificationList = null;
    /**
     * Cleared when the user switches robot or finishes binding, so the next onResume does not
     * reload the queue or pop another card unless the "hasNewMsg" flag is set.
     */
    private boolean needLoad = true;
    private boolean loggedIn = false;
    /**
     * Cleared when a successful login goes straight to the bind tutorial, so onResume does not
     * start a second tutorial on top of it.
     */
    private boolean needBindTutorial = true;
    /**
     * Keeps onResume from requesting permissions again while the rationale or settings screen
     * opened after a denial is still pending; onActivityResult clears it.
     */
    private boolean permissionDenied = false;
    private boolean permissionNeverAsk = false;
    /**
     * The order must match the R.array.permission_name string array, because
     * onRequestPermissionsResult uses the index found here to pick the display name.
     */
    private String[] permissions = new String[]{"android.permission.CALL_PHONE", "android.permission.GET_ACCOUNTS",
            "android.permission.CAMERA", "android.permission.RECORD_AUDIO",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_FINE_LOCATION"};
    /**
     * Set when login or the permission dialog is cancelled; the next onResume finishes the
     * activity.
     */
    private boolean loginCancelled = false;
    /**
     * Tag in the range 1..1000 sent with each uploaded recording; CommandResultEvent payloads
     * carrying any other event_uuid are discarded.
     */
    private int eventUuid = -1;
    /**
     * Number of result events whose event_uuid did not match since the last onPause; each even
     * count shows a bad-network toast.
     */
    private int errorCount = 0;
    /**
     * Card currently on screen after a normal showNextNotification call; the "tmpShowFotaInfo"
     * path puts it back into the queue at index 1.
     */
    private NotificationInfo pendingNotification = null;
    /**
     * True while one of the six card layouts is visible; switchNotificationLayout sets and clears
     * it.
     */
    private boolean notificationShown = false;

    /**
     * Time of the last press on the talk button, used to drop presses shorter than 500 ms;
     * responseReceived records whether a discussion reply with text already arrived for this
     * press.
     */
    private long pressStartTime = 0L;
    private boolean responseReceived = false;

    /**
     * A non-null value means back was pressed once and the 2-second window for a second press is
     * open.
     */
    private Toast backToast = null;
    private Handler exitHandler = new Handler();
    /**
     * Posted 2 seconds after the first back press; it clears backToast so a later press shows the
     * toast again instead of exiting.
     */
    Runnable exitRunnable = new Runnable() {

        @Override
        public void run() {
            if (backToast != null) {
                backToast = null;
                exitHandler.removeCallbacks(exitRunnable);
                AnalyticsTracker.sendEvent(MainActivity.this, "back btn", "tip exit", "", null);
            }
        }
    };

    /**
     * Card view currently being filled. setupNotificationButtons dereferences it, so
     * setupNotificationContent must assign it before that call; it is cleared when all cards are
     * hidden.
     */
    private View notificationView;
    private View notificationAdminView;
    private View notificationNormalView;

    /**
     * Reads the account before checkFirstTime, because checkFirstTime tests cusid to decide
     * whether to log out; the robot state request is only sent when an account token exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_main_v2_temp);
        Log.d(TAG, "onCreate");

        // EventBus delivers on the posting thread, so each @Subscribe handler below moves its work
        // to the UI thread itself.
        EventBus.getDefault().register(this);

        // Converts the density scale to dpi for the log; a density of 3.0 logs 480.
        Log.i(TAG, "densityDpi = " + (int) (getResources().getDisplayMetrics().density * 160f));

        getAccountInfo();
        checkFirstTime();
        // setStatusBarColor only takes effect when the window draws the system bar backgrounds and
        // the status bar is not translucent, so both flags are set before the color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.common_status_bar_bg));
        }

        // Drawer listeners, talk views and home buttons are wired before any updateView call,
        // which reads these views.
        initDrawerViews();
        initWalkieTalkieViews();
        setupHomeButtons();
        if (cusid != null) {
            sendRobotStateRequest();
        }

        RtcClient.getInstance().mainActivityOnCreate(this);
    }

    /**
     * Marks the home tab selected and opens the other tabs through CommonUtils2 with the "right"
     * argument. Remote control and video phone check isOOBECompleted for the current robotUid;
     * while setup is incomplete they reset the talk text and show the incomplete-tutorial dialog
     * instead.
     */
    private void setupHomeButtons() {
        findViewById(R.id.btn_home).setSelected(true);
        findViewById(R.id.btn_parental).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils2.openParentalControlPage(MainActivity.this, "right");
            }
        });
        findViewById(R.id.btn_multimedia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils2.openMultiMediaPage(MainActivity.this, "right");
            }
        });
        findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils2.openMorePage(MainActivity.this, "right");
            }
        });
        findViewById(R.id.btn_remote_control).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils2.isOOBECompleted(MainActivity.this, robotUid)) {
                    startHomeCam();
                } else {
                    resetWalkieTalkieAndWarn();
                }
            }
        });
        findViewById(R.id.btn_video_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils2.isOOBECompleted(MainActivity.this, robotUid)) {
                    startVideoPhone();
                } else {
                    resetWalkieTalkieAndWarn();
                }
            }
        });
        findViewById(R.id.btn_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotificationPage();
            }
        });
    }

    /**
     * Binds the two text lines and the wave image, and attaches the press-and-hold listener to the
     * talk button.
     */
    private void initWalkieTalkieViews() {
        userCmdText = (TextView) findViewById(R.id.tv_user_cmd);
        robotResponseText = (TextView) findViewById(R.id.tv_robot_response);

        walkieTalkieHelper = new WalkieTalkieHelper();
        findViewById(R.id.btn_walkietalkie).setOnTouchListener(walkieTouchListener);
        waveImageView = (ImageView) findViewById(R.id.iv_wave);
    }

    /**
     * Returns true for every event so the view keeps receiving the gesture and the ACTION_UP for
     * the same press arrives here. Down starts a recording when setup is complete; up either
     * discards a short press or stops the recording and sends it.
     */
    private View.OnTouchListener walkieTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    AnalyticsTracker.sendEvent(MainActivity.this, "WalkieTalkie", "use walkietalkie function", "", null);
                    Log.i("zxc", "record start");
                    // Recorded even when setup is incomplete, so the short-press check on release
                    // still has a start time.
                    pressStartTime = System.currentTimeMillis();
                    if (CommonUtils2.isOOBECompleted(MainActivity.this, robotUid)) {
                        findViewById(R.id.btn_walkietalkie).setPressed(true);
                        // New press: any result with serial 0 or more is shown, and a default
                        // reply may be used again.
                        currentSerial = -1;
                        responseReceived = false;
                        walkieTalkieHelper.startRecording();
                        // The animation drawable must be the background before getBackground can
                        // return it to start.
                        waveImageView.setBackgroundResource(R.drawable.robot_walkietalkie_animation_bg);
                        AnimationDrawable animationDrawable = (AnimationDrawable) waveImageView.getBackground();
                        if (animationDrawable != null) {
                            animationDrawable.start();
                        }
                        setWalkieTalkieMode(MODE_RECORDING);
                    } else {
                        resetWalkieTalkieAndWarn();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    Log.i("zxc", "record end");
                    // Example: down at 1000 ms and up at 1400 ms gives 400 ms, below 500, so the
                    // recording is stopped and discarded and the tip text comes back.
                    if (System.currentTimeMillis() - pressStartTime < 500) {
                        Log.i("zxc", "press too short");
                        findViewById(R.id.btn_walkietalkie).setPressed(false);
                        walkieTalkieHelper.stopRecording();
                        AnimationDrawable animationDrawable = (AnimationDrawable) waveImageView.getBackground();
                        if (animationDrawable != null) {
                            animationDrawable.stop();
                        }
                        waveImageView.setBackground(null);
                        setWalkieTalkieMode(MODE_TIP);
                        break;
                    }
                    // The send path runs only when setup is still reported complete at release;
                    // otherwise the up event changes nothing further.
                    if (CommonUtils2.isOOBECompleted(MainActivity.this, robotUid)) {
                        findViewById(R.id.btn_walkietalkie).setPressed(false);
                        walkieTalkieHelper.stopRecording();
                        AnimationDrawable animationDrawable = (AnimationDrawable) waveImageView.getBackground();
                        if (animationDrawable != null) {
                            animationDrawable.stop();
                        }
                        waveImageView.setBackground(null);
                        // Online: show sending text, arm the 15-second countdown (which also
                        // disables the button) and upload. Offline: show the offline text without
                        // starting any timer.
                        if (HomeCamHelper.isNetworkConnected(MainActivity.this)) {
                            setWalkieTalkieMode(MODE_SENDING);
                            // initCountdownTimer must come first, because startCountdown only
                            // starts a timer that already exists.
                            initCountdownTimer();
                            startCountdown();
                            uploadRecordAndNotify();
                        } else {
                            setWalkieTalkieMode(MODE_OFF_LINE);
                        }
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Two-stage send: upload the recorded file, then, when the upload reply has status "OK", send
     * a push message to the robot carrying the returned fileuuid and a new eventUuid. A non-OK
     * status at either stage cancels the countdown and shows the tip text; the robot's answer
     * later arrives as a CommandResultEvent.
     */
    private void uploadRecordAndNotify() {
        Log.i("zxc", "uploadFileAndNotify");
        File uploadFile = new File(WalkieTalkieHelper.recordFilePath);
        if (uploadFile.exists()) {
            ArServerHelper arServerHelper = new ArServerHelper(this);
            ArServerHelper.FileApi fileApi = arServerHelper.getFileApi();

            HttpClient.ProgressListener serverResponseCallback = new HttpClient.ProgressListener() {
                @Override
                public void onResponse(Bundle bundle) {
                    // A null bundle is ignored; the countdown keeps running and, if nothing else
                    // arrives, its finish shows the not-received text.
                    if (bundle == null) {
                        return;
                    }
                    int responseCode = bundle.getInt("http_response_state");
                    String response = bundle.getString("response");
                    Log.d("zxc", "uploadFileAndNotify, serverResponseCallback, responseCode = " + responseCode + ", response = " + response);
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.optString("status");
                            String fileUuid = jsonObject.optString("fileuuid");
                            // Math.random()*1000 lies in [0, 1000), the cast gives 0..999, and +1
                            // gives 1..1000. A result payload without event_uuid reads as 0
                            // through optInt, so it never matches this value.
                            eventUuid = (int) (Math.random() * 1000) + 1;
                            if (status.equals("OK")) {
                                JSONObject extraJson = new JSONObject();
                                try {
                                    // Push payload for the robot: category ACTION_SEND_CMD_DONE,
                                    // the uploaded fileuuid and the eventUuid inside "attachment",
                                    // and the app version.
                                    extraJson.put("category", NotificationHelper.RobotEvent.ACTION_SEND_CMD_DONE.name());
                                    extraJson.put("type", 2);
                                    extraJson.put("title", "");
                                    extraJson.put("content", "");
                                    extraJson.put("attachment", new JSONObject().put("fileuuid", fileUuid).put("event_uuid", eventUuid));
                                    extraJson.put("app_version", HomeCamHelper.getAppVersionName(MainActivity.this));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                ArServerHelper arServerHelper = new ArServerHelper(MainActivity.this);
                                ArServerHelper.UserApi userApi = arServerHelper.getUserApi();
                                try {
                                    userApi.sendPushMessage(cusid, robotUid, "NA",
                                            extraJson.toString(), "com.teltario.robot.communicator", "N", userTicket,
                                            new HttpClient.ProgressListener() {
                                                @Override
                                                public void onResponse(Bundle bundle) {
                                                    if (bundle == null) {
                                                        return;
                                                    }
                                                    int responseCode = bundle.getInt("http_response_state");
                                                    String response = bundle.getString("response");
                                                    Log.d("zxc", "uploadFileAndNotify, sendPushMessageCallback, responseCode = " + responseCode + ", response = " + response);
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(response);
                                                        // A non-OK push reply ends the wait at once; an OK
                                                        // reply leaves the countdown running until a
                                                        // matching CommandResultEvent cancels it.
                                                        if (!jsonObject.optString("status").equals("OK")) {
                                                            cancelCountdown();
                                                            setWalkieTalkieMode(MODE_TIP);
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onProgress(Integer... values) {
                                                }
                                            });
                                } catch (ArServerHelper.ArServerException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                cancelCountdown();
                                setWalkieTalkieMode(MODE_TIP);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onProgress(Integer... values) {
                    if (values.length > 0) {
                        Log.i("zxc", "uploadFileAndNotify, onProgressUpdate = " + values[0]);
                    }
                }
            };
            try {
                fileApi.uploadFile(robotUid, userUuid, uploadFile, "Music", "record", userTicket, serverResponseCallback);
            } catch (ArServerHelper.ArServerException e) {
                e.printStackTrace();
            }
        } else {
            cancelCountdown();
        }
    }

    /**
     * Sends the robot an ACTION_GET_ROBOT_STATE push that names the reply service class. The
     * server's "date" field from the push reply updates the stored time offset for this robot, and
     * the request time is stored in a per-robot preference file named "SHARE_PREF, " plus the
     * robot uid.
     */
    private void sendRobotStateRequest() {
        SharedPreferences pref = getSharedPreferences("SHARE_PREF" + ", " + robotUid, Context.MODE_PRIVATE);
        long lastRequestZenboStateTime = pref.getLong("last_request_zenbo_state_time", 0);
        long requestZenboStateTime = System.currentTimeMillis();
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("category", NotificationHelper.RobotEvent.ACTION_GET_ROBOT_STATE.name());
            jObj.put("type", 2);
            jObj.put("title", "");
            jObj.put("content", "");
            jObj.put("packageName", "com.teltario.robot.avatar");
            jObj.put("className", "com.teltario.robot.avatar.service.GetRobotStateReplyService");
            // The cusid is nested as a JSON string under "extra", not as a JSON object.
            jObj.put("extra", new JSONObject().put("cusid", cusid).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArServerHelper arServerHelper = new ArServerHelper(this);
        ArServerHelper.UserApi userApi = arServerHelper.getUserApi();
        try {
            userApi.sendPushMessage(cusid, robotUid, "NA",
                    jObj.toString(), "com.teltario.robot.communicator", "N", userTicket, new HttpClient.ProgressListener() {
                        @Override
                        public void onResponse(Bundle bundle) {
                            if (bundle == null) {
                                return;
                            }
                            int responseCode = bundle.getInt("http_response_state");
                            String response = bundle.getString("response");
                            Log.d("zxc", "ACTION_GET_ROBOT_STATE, sendPushMessageCallback, responseCode = " + responseCode + ", response = " + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String serverTime = jsonObject.optString("date");
                                // Any failure here, including a null response, is caught and only
                                // logged, so the stored offset is left as it was.
                                HomeCamHelper.updateServerTimeOffset(MainActivity.this, serverTime, robotUid);
                            } catch (Exception e) {
                                Log.d(TAG, "onResponse: " + e.toString(), e);
                            }
                        }

                        @Override
                        public void onProgress(Integer... values) {
                        }
                    }
            );
            // The request time is stored only when sendPushMessage did not throw.
            pref.edit().putLong("last_request_zenbo_state_time", requestZenboStateTime).apply();
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Caches the drawer and the two notification shortcut views, then attaches the shared
     * drawerClickListener to each listed id; that listener tells the items apart by view id.
     */
    private void initDrawerViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout1);
        notificationAdminView = findViewById(R.id.btn_notifications_admin);
        notificationNormalView = findViewById(R.id.btn_notifications_normal);

        int[] drawerItemResId = {R.id.robot_drawer_logout,
                R.id.robot_drawer_add_verify,
                R.id.robot_drawer_list,
                R.id.robot_drawer_robotInfo,
                R.id.robot_drawer_about,
                R.id.robot_drawer_member,
                R.id.iv_mainpage_toolbar_navigate,
                R.id.ll_settings};
        for (int i : drawerItemResId) {
            findViewById(i).setOnClickListener(drawerClickListener);
        }
    }

    /**
     * Fills the drawer header. Admins see the member item and the "add and verify" label, others
     * the plain "add" label; the avatar starts as the bundled image. With no userUuid the method
     * returns before the photo lookup and the robot list.
     */
    private void initDrawer() {
        Log.d(TAG, "initDrawer");

        robotListView = (ListView) findViewById(R.id.robot_drawer_connectlist);
        TextView userNameText = (TextView) findViewById(R.id.robot_username_text);
        TextView familyNameText = (TextView) findViewById(R.id.robot_familyName);
        TextView userIdText = (TextView) findViewById(R.id.robot_userID);


        if (isAdmin) {
            findViewById(R.id.robot_drawer_member).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.btn_add_verify)).setText(R.string.robot_drawer_btn_add_verify);
        } else {
            findViewById(R.id.robot_drawer_member).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.btn_add_verify)).setText(R.string.robot_drawer_btn_add);
        }

        userIdText.setText(accountName);
        familyNameText.setText(familyName);
        CircleImageView image = (CircleImageView) findViewById(R.id.robot_human_photo);
        image.setImageResource(R.drawable.robot_asus_zenbomobile_cn_pic_minihead);

        if (userUuid == null) {
            return;
        }

        // Reads name and photo for this user from the bound-robot table; when several rows match,
        // the last one read decides the name, URL and bytes.
        Cursor avatarCursor = getContentResolver().query(ContentUris2.BindRobotList.contentUri,
                new String[]{"user_name", "photo_url", "photo"},
                "user_uuid=?",
                new String[]{userUuid},
                null
        );
        byte[] photoBytes = null;
        String photoURL = null;
        if (avatarCursor != null) {
            while (avatarCursor.moveToNext()) {
                userNameText.setText(avatarCursor.getString(0));
                photoURL = avatarCursor.getString(1);
                photoBytes = avatarCursor.getBlob(2);
            }
            if (!avatarCursor.isClosed()) {
                avatarCursor.close();
            }
        }


        // Stored photo bytes over 1000 bytes are decoded directly; otherwise a URL that is neither
        // null nor the text "null" is loaded by AvatarProvider as an async task.
        if (photoBytes != null && photoBytes.length > 1000) {
            Bitmap img = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
            image.setImageBitmap(img);
        } else if (photoURL != null && !photoURL.equals("null")) {
            try {
                new AvatarProvider(this, userUuid, image).execute(photoURL);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Passing null leaves the rows without unread counts; refreshMessageBadges rebuilds the
        // list with counts later in setupUI.
        refreshRobotList(null);

    }

    /**
     * Called at the end of updateView, after the selected robot's fields are loaded: drawer first,
     * then the parental button, then badge counts.
     */
    private void setupUI() {

        Log.d("zxc", "setupUI");
        initDrawer();
        Log.d(TAG, "cusid=" + cusid);

        setupMainViews();

        refreshMessageBadges();
    }

    /**
     * Request code 2 must match the check in onRequestPermissionsResult.
     */
    private void requestPermissions() {
        PermissionUtils.requestPermissions(this, permissions, 2);
    }

    /**
     * Builds a comma-joined list of display names for denied permissions, leaving out
     * WRITE_EXTERNAL_STORAGE. Example with results in the requested order where CAMERA and
     * RECORD_AUDIO are denied: the camera name is added, a later denial is found and the next
     * permission is not storage, so a comma follows; then the audio name is added with no later
     * denial, giving "cameraName,audioName".
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 2) {
            String[] permName = getResources().getStringArray(R.array.permission_name);
            String itemName = "";
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    // Any denial, including storage, marks permissionDenied, so onResume stops
                    // asking until the follow-up screen returns.
                    permissionDenied = true;
                    boolean find = false;
                    if (!permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        for (int j = 0; j < this.permissions.length; j++) {
                            if (permissions[i].equals(this.permissions[j])) {
                                itemName = itemName + permName[j];
                                find = true;
                                break;
                            }
                        }
                        if (find && i < grantResults.length - 1) {
                            boolean found = false;
                            for (int j = i + 1; j < grantResults.length; j++) {
                                if (grantResults[j] == PackageManager.PERMISSION_DENIED) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found && !permissions[i + 1].equals("android.permission.WRITE_EXTERNAL_STORAGE"))
                                itemName = itemName + ",";
                        }

                        // After a denial, a false rationale answer from the platform means the
                        // user chose not to be asked again, so the settings dialog is used instead
                        // of the rationale screen.
                        boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                        if (!show) {
                            permissionNeverAsk = true;
                        }
                    }
                }
            }
            if (permissionDenied) {
                if (permissionNeverAsk) {
                    MPermissionRequest.showSettingsDialog(this, itemName);
                } else {
                    // Rationale screen receives the joined names and the requested array; its
                    // result comes back as REQUEST_PERMISSION_DIALOG.
                    Intent intent = new Intent(this, MPermissionRequest.class);
                    intent.putExtra("content", itemName);
                    intent.putExtra("type", permissions);
                    startActivityForResult(intent, REQUEST_PERMISSION_DIALOG);
                }
            }
        }
    }

    /**
     * Resets the face state and shows the parental-control button only to admins of the selected
     * robot.
     */
    private void setupMainViews() {
        Log.d("zxc", "setupViewAndVisible, isAdmin = " + isAdmin);
        switchFace(View.VISIBLE, View.GONE);
        if (isAdmin) {
            findViewById(R.id.btn_parental).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_parental).setVisibility(View.GONE);
        }
    }

    /**
     * Only records the state: a visible first argument sets normal, and a visible second argument
     * then overrides it to confuse.
     */
    private void switchFace(int whichFaceToShow, int whichFaceNotToShow) {
        Log.d("zxc", "switchFace, normalVisibility = " + whichFaceToShow + " , confuseVisibility = " + whichFaceNotToShow);
        if (whichFaceToShow == View.VISIBLE) {
            faceState = FACE_STATE_NORMAL;
        }
        if (whichFaceNotToShow == View.VISIBLE) {
            faceState = FACE_STATE_CONFUSE;
        }
    }

    /**
     * For "sos", "fota", "announcement", "type1", "type2" and "type3" (case ignored) it shows the
     * card and exactly one matching child. Any other key hides everything, resets
     * notificationShown and notificationView, and "clear" also empties the queue; so "close" hides
     * the card but keeps queued cards.
     */
    private void switchNotificationLayout(String whichLayoutToShow) {
        Log.d("zxc", "switchNotificationLayout, key = " + whichLayoutToShow);
        View notificationCard = findViewById(R.id.item_notification_card);
        View notificationSOS = findViewById(R.id.item_notification_sos);
        View notificationFOTA = findViewById(R.id.item_notification_fota);
        View notificationAnnouncement = findViewById(R.id.item_notification_announcement);
        View notificationStore1 = findViewById(R.id.item_notification_store1);
        View notificationStore2 = findViewById(R.id.item_notification_store2);
        View notificationStore3 = findViewById(R.id.item_notification_store3);
        if ("sos".equalsIgnoreCase(whichLayoutToShow)) {
            notificationCard.setVisibility(View.VISIBLE);
            notificationSOS.setVisibility(View.VISIBLE);
            notificationFOTA.setVisibility(View.GONE);
            notificationAnnouncement.setVisibility(View.GONE);
            notificationStore1.setVisibility(View.GONE);
            notificationStore2.setVisibility(View.GONE);
            notificationStore3.setVisibility(View.GONE);
            notificationShown = true;
        } else if ("fota".equalsIgnoreCase(whichLayoutToShow)) {
            notificationCard.setVisibility(View.VISIBLE);
            notificationSOS.setVisibility(View.GONE);
            notificationFOTA.setVisibility(View.VISIBLE);
            notificationAnnouncement.setVisibility(View.GONE);
            notificationStore1.setVisibility(View.GONE);
            notificationStore2.setVisibility(View.GONE);
            notificationStore3.setVisibility(View.GONE);
            notificationShown = true;
        } else if ("announcement".equalsIgnoreCase(whichLayoutToShow)) {
            notificationCard.setVisibility(View.VISIBLE);
            notificationSOS.setVisibility(View.GONE);
            notificationFOTA.setVisibility(View.GONE);
            notificationAnnouncement.setVisibility(View.VISIBLE);
            notificationStore1.setVisibility(View.GONE);
            notificationStore2.setVisibility(View.GONE);
            notificationStore3.setVisibility(View.GONE);
            notificationShown = true;
        } else if ("type1".equalsIgnoreCase(whichLayoutToShow)) {
            notificationCard.setVisibility(View.VISIBLE);
            notificationSOS.setVisibility(View.GONE);
            notificationFOTA.setVisibility(View.GONE);
            notificationAnnouncement.setVisibility(View.GONE);
            notificationStore1.setVisibility(View.VISIBLE);
            notificationStore2.setVisibility(View.GONE);
            notificationStore3.setVisibility(View.GONE);
            notificationShown = true;
        } else if ("type2".equalsIgnoreCase(whichLayoutToShow)) {
            notificationCard.setVisibility(View.VISIBLE);
            notificationSOS.setVisibility(View.GONE);
            notificationFOTA.setVisibility(View.GONE);
            notificationAnnouncement.setVisibility(View.GONE);
            notificationStore1.setVisibility(View.GONE);
            notificationStore2.setVisibility(View.VISIBLE);
            notificationStore3.setVisibility(View.GONE);
            notificationShown = true;
        } else if ("type3".equalsIgnoreCase(whichLayoutToShow)) {
            notificationCard.setVisibility(View.VISIBLE);
            notificationSOS.setVisibility(View.GONE);
            notificationFOTA.setVisibility(View.GONE);
            notificationAnnouncement.setVisibility(View.GONE);
            notificationStore1.setVisibility(View.GONE);
            notificationStore2.setVisibility(View.GONE);
            notificationStore3.setVisibility(View.VISIBLE);
            notificationShown = true;
        } else {
            if ("clear".equalsIgnoreCase(whichLayoutToShow)) {
                if (notificationList != null) {
                    notificationList.clear();
                }
            }
            notificationCard.setVisibility(View.GONE);
            notificationSOS.setVisibility(View.GONE);
            notificationFOTA.setVisibility(View.GONE);
            notificationAnnouncement.setVisibility(View.GONE);
            notificationStore1.setVisibility(View.GONE);
            notificationStore2.setVisibility(View.GONE);
            notificationStore3.setVisibility(View.GONE);
            notificationShown = false;
            notificationView = null;
        }
    }

    /**
     * Result returns as REQUEST_FROM_AUTHORITY, where RESULT_OK restarts this activity.
     */
    private void openAuthorityPage() {
        Intent intent = new Intent(this, CNAuthoActivity.class);
        startActivityForResult(intent, REQUEST_FROM_AUTHORITY);
    }

    /**
     * Dispatches each result by request code; several branches reload the robot list with
     * loadUserData so the drawer and selection match the provider again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        // After login the account tokens are read again. When the signed-in account differs from
        // the one saved, it is saved and the selected robot name is dropped, so a robot from the
        // previous account is not reselected.
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "onActivityResult: REQUEST_LOGIN = RESULT_OK");
                loggedIn = true;
                getAccountInfo();
                SharedPreferences pref = getSharedPreferences("SHARE_PREF", MODE_PRIVATE);
                String savedAccount = pref.getString("select_account", null);

                if (accountName != null) {
                    boolean diff = savedAccount == null;
                    diff = !TextUtils.equals(savedAccount, accountName) | diff;

                    if (diff) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("select_account", accountName);
                        editor.remove("select_robot_name");
                        editor.apply();
                    }
                }

                // An account with no bound robot goes straight to the bind tutorial, and
                // needBindTutorial is cleared so onResume does not open another; otherwise the
                // robot list is loaded and the family syncs start.
                if (getSharedPreferences("SHARE_PREF", MODE_PRIVATE).getBoolean("needToBindPerson", false)) {
                    needBindTutorial = false;
                    Intent intent = new Intent(this, ScanQRTutorial.class);
                    intent.putExtra("fromLogin", true);
                    startActivityForResult(intent, REQUEST_BINDUSER);
                } else {
                    loadUserData();
                    syncFamilyInvites();
                    CommonUtils2.notifyUploadConnectionId(this);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Log.d(TAG, "onActivityResult: REQUEST_LOGIN = RESULT_CANCELED");
                loginCancelled = true;
            }
        } else if (requestCode == REQUEST_FROM_AUTHORITY_REPLE) {
            if (resultCode == RESULT_OK) {
                loadUserData();
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_BINDUSER) {
            // Leaving the bind flow while still flagged as needing a bound robot closes the
            // activity.
            if (resultCode == RESULT_CANCELED) {
                if (getSharedPreferences("SHARE_PREF", MODE_PRIVATE).getBoolean("needToBindPerson", false)) {
                    finish();
                }
            }
            // After binding, the selected robot's row is read to set robotUid, and a user_state of
            // "OK" shows the setup-not-finished dialog.
            if (resultCode == RESULT_OK) {
                announcementPending = false;
                loadUserData();
                String selectName = getSharedPreferences("SHARE_PREF", MODE_PRIVATE).getString("select_robot_name", "");
                Cursor cs = getContentResolver().query(ContentUris2.BindRobotList.contentUri,
                        new String[]{"user_state", "robot_uid"},
                        "robot_name=?",
                        new String[]{selectName},
                        null);
                if (cs != null) {
                    while (cs.moveToNext()) {
                        robotUid = cs.getString(1);
                        if (TextUtils.equals("OK", cs.getString(0))) {
                            showMessageDialog(getResources().getString(R.string.robot_main_text_oobe_undone_content));
                        }
                    }
                }
                if (cs != null) {
                    cs.close();
                }

                sendRobotStateRequest();

                // needLoad is cleared so the next onResume does not reload or pop a card, and the
                // account helper is enabled again.
                needLoad = false;
                sendRobotStateRequest();
                Log.e("zxc", "requestCode == REQUEST_BINDUSER");
                accountHelper.enabled = true;
            }
        } else if (requestCode == REQUEST_ADDROBOT) {
            // data is read without a null check, so this result must carry an intent. A first
            // robot goes on to ChooseActivity, whose result is handled as a bind.
            if (resultCode == RESULT_OK) {
                Boolean firstAdded = data.getBooleanExtra("firstadd", false);
                if (firstAdded) {
                    Intent intent = new Intent(this, ChooseActivity.class);
                    startActivityForResult(intent, REQUEST_BINDUSER);
                }
                getAccountInfo();
                loadUserData();
                initDrawer();
            }
        } else if (requestCode == REQUEST_CONNECTROBOT) {
            if (resultCode == RESULT_OK) {
                loadUserData();
            }
        } else if (requestCode == REQUEST_FROM_AUTHORITY) {
            if (resultCode == RESULT_OK) {
                finish();
                startActivity(getIntent());
            }
        } else if (requestCode == REQUEST_TUTORIAL) {
            checkFirstTime();
            if (resultCode != RESULT_OK) {
                finish();
            }
        } else if (requestCode == REQUEST_PERMISSION_DIALOG) {
            if (resultCode == RESULT_CANCELED && data == null) {
                loginCancelled = true;
            }
            permissionDenied = false;
        } else if (requestCode == REQUEST_PERMISSION_SETTING) {
            permissionDenied = false;
        }
    }

    /**
     * Back first closes an open drawer. Otherwise the first press shows a toast and arms
     * exitRunnable for 2 seconds, and a second press while backToast is still set exits.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (backToast == null) {
            backToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.robot_back_toast_text), Toast.LENGTH_SHORT);
            backToast.show();
            exitHandler.postDelayed(exitRunnable, 2000);
        } else {
            AnalyticsTracker.sendEvent(this, "back btn", "exit app", "", null);
            super.onBackPressed();
        }
    }

    /**
     * One listener for all drawer items, chosen by view id. Most entries hide the notification
     * cards with "clear", which also empties the queue, before leaving the screen.
     */
    private View.OnClickListener drawerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.robot_drawer_logout:
                    AnalyticsTracker.sendEvent(MainActivity.this, "Drawer Items", "Logout event", "", null);
                    logout();
                    break;
                case R.id.robot_drawer_add_verify:
                    switchNotificationLayout("clear");
                    AnalyticsTracker.sendEvent(MainActivity.this, "Drawer Items", "Add robot event", "", null);
                    Intent intent = new Intent(MainActivity.this, ScanQRCodeActivity.class);
                    // The robot names already bound are passed to the scanner; its result is
                    // handled like a bind.
                    intent.putExtra("ConnectRobotName", robotNames);
                    startActivityForResult(intent, REQUEST_BINDUSER);
                    break;
                case R.id.robot_drawer_robotInfo:
                    AnalyticsTracker.sendEvent(MainActivity.this, "Drawer Items", "Open robotInfo page", "", null);
                    Intent robotInfoIntent = new Intent(MainActivity.this, RobotInfoActivity.class);
                    startActivity(robotInfoIntent);
                    break;
                case R.id.robot_drawer_about:
                    switchNotificationLayout("clear");
                    AnalyticsTracker.sendEvent(MainActivity.this, "Drawer Items", "Open about page", "", null);
                    Intent aboutIntent = new Intent(MainActivity.this, AboutActivity.class);
                    startActivity(aboutIntent);
                    break;
                case R.id.robot_drawer_member:
                    switchNotificationLayout("clear");
                    AnalyticsTracker.sendEvent(MainActivity.this, "Drawer Items", "Open authority page", "", null);
                    openAuthorityPage();
                    break;
                case R.id.robot_drawer_list:
                    switchNotificationLayout("clear");
                    AnalyticsTracker.sendEvent(MainActivity.this, "Drawer Items", "RobotList close/open", "", null);
                    // Flip the state first, because updateDrawerListHeight sizes the list from it.
                    robotListExpanded = !robotListExpanded;
                    updateDrawerListHeight();
                    break;
                case R.id.iv_mainpage_toolbar_navigate:
                    drawerLayout.openDrawer(GravityCompat.START);
                    break;
                case R.id.ll_settings:
                    Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(settingsIntent);
                    switchNotificationLayout("clear");
                    break;
                case R.id.btn_notifications_admin:
                case R.id.btn_notifications_normal:
                    openNotificationPage();
                    switchNotificationLayout("clear");
                    break;
                case R.id.btn_authority_management_admin:
                    openAuthorityPage();
                    switchNotificationLayout("clear");
                    break;
                case R.id.btn_video_control_admin:
                case R.id.btn_video_control_normal:
                    openVideoControlPage();
                    switchNotificationLayout("clear");
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Returns under REQUEST_FROM_AUTHORITY, so RESULT_OK restarts this activity.
     */
    private void openVideoControlPage() {
        Log.d("zxc", "openVideoControlPage");
        switchFace(View.VISIBLE, View.GONE);
        Intent intent = new Intent(getApplicationContext(), CallerActivity.class);
        startActivityForResult(intent, REQUEST_FROM_AUTHORITY);
    }

    /**
     * Tab 0 of the message center; missed and busy video calls open tab 1 instead.
     */
    private void openNotificationPage() {
        openMessageCenter(0);
    }

    /**
     * CLEAR_TOP brings an existing message center instance forward with the new tab index instead
     * of stacking another.
     */
    private void openMessageCenter(int index) {
        Intent intent = new Intent(MainActivity.this, MessageCenterActivity.class);
        intent.putExtra("index", index);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_FROM_AUTHORITY);
    }

    /**
     * Gates run in order and each one that launches another screen returns at once: forced logout,
     * cancelled login, tutorial, login, bind tutorial. Only past all of them does the method
     * refresh the selected robot, the notification queue and the permission request.
     */
    @Override
    protected void onResume() {
        Log.d("zxc", "onResume, isNeedToLoad = " + needLoad);
        Log.d(TAG, "onResume");
        super.onResume();
        // LocalBroadcastManager keeps one entry per register call, so unregistering first keeps a
        // single registration across repeated resumes; onDestroy removes it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(restoreReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(restoreReceiver, new IntentFilter(NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_RESTORE.name()));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A forced-logout flag in the default preferences hands control to the logout screen and
        // skips everything else.
        if (preferences.getBoolean("ForcedLogouted", false)) {
            Intent intent = new Intent();
            intent.setClass(this, LogoutActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("logout");
            startActivity(intent);
            return;
        }

        if (loginCancelled) {
            finish();
            return;
        }
        Log.d(TAG, "isLogin = " + loggedIn);
        if (!isTutorialDone) {
            Intent intent = new Intent();
            intent.setClass(this, ViewPagerActivity.class);
            intent.putExtra("type", 1);
            startActivityForResult(intent, REQUEST_TUTORIAL);
            return;
        }
        // With no account token, or when checkFirstTime asked for a new login, local tables are
        // cleared and the login screen opens. Otherwise the existing account is treated as logged
        // in.
        if (!loggedIn) {
            if (cusid == null || needRelogin) {
                logout(this);
                Intent intent = new Intent(this, ASUSLoginActivity.class);
                startActivityForResult(intent, REQUEST_LOGIN);
                return;
            } else {
                loggedIn = true;
                // The "reregister_rtc6" flag is written only after a successful registration, so
                // this one-time registration repeats on each resume until one succeeds.
                if (!getSharedPreferences("SHARE_PREF", MODE_PRIVATE).getBoolean("reregister_rtc6", false)) {
                    if (userTicket != null) {
                        RtcClient.getInstance().register(userTicket, new RtcClient.OnRegisterDone() {
                            @Override
                            public void OnSuccess(String resp) {
                                getSharedPreferences("SHARE_PREF", MODE_PRIVATE).edit().putBoolean("reregister_rtc6", true).apply();
                                Log.i("AsusTokenHelper", "Register Rtc success");
                            }

                            @Override
                            public void OnFail(final Exception ex) {
                                Log.i("AsusTokenHelper", "Register Rtc fail");
                            }
                        });
                    }
                }
                if (userTicket != null) {
                    RtcClient rtcClient = RtcClient.getInstance();
                    if (!rtcClient.isRegister()) {
                        rtcClient.register(userTicket, new RtcClient.OnRegisterDone() {
                            @Override
                            public void OnSuccess(String resp) {
                                Log.i(TAG, "Register Rtc success");
                            }

                            @Override
                            public void OnFail(final Exception ex) {
                                Log.i(TAG, "Register Rtc fail");
                            }
                        });
                    }
                }
                // Robot names, states and uids are rebuilt before updateView below reads them.
                loadUserData();
            }
        }
        // Still no bound robot and no tutorial already under way: start the bind tutorial and stop
        // here.
        if (getSharedPreferences("SHARE_PREF", MODE_PRIVATE).getBoolean("needToBindPerson", false) && needBindTutorial) {
            Intent intent = new Intent(this, ScanQRTutorial.class);
            startActivityForResult(intent, REQUEST_BINDUSER);
            return;
        }
        // A pending authority change is consumed by removing its preference, and the robot list is
        // reloaded; a missing robotUid also forces a reload.
        authorityAction = getSharedPreferences("SHARE_PREF", MODE_PRIVATE).getInt("share_pref_change_authority_action", -1);
        if (authorityAction >= 0 || robotUid == null) {
            getSharedPreferences("SHARE_PREF", MODE_PRIVATE).edit().remove("share_pref_change_authority_action").apply();
            loadUserData();
        }
        Intent intent = getIntent();
        // An intent from a notification tap first selects the robot named by its "robotuid" extra
        // and may open the reset screen.
        if (intent != null && "Notification".equalsIgnoreCase(intent.getAction())) {
            switchRobotByUid(intent.getStringExtra("robotuid"));
            ChangeAuthorityService.launchRobotResetActivity(this, intent);
        }
        updateView("onResume");

        // Contacts sync only runs once the contact queries report a valid robot.
        if (ContactQueries.getInstance().hasValidRobot(this)) {
            syncPushTokens();
        }
        // The queue is reloaded when it was never loaded, when it is empty and needLoad is set, or
        // when the "hasNewMsg" flag says new messages arrived; an optional "uri" extra of the
        // intent is passed as the receiver name.
        boolean hasNewMsg = getSharedPreferences("msg", MODE_PRIVATE).getBoolean("hasNewMsg", false);
        if (!preferences.getBoolean("ForcedLogouted", false) && (notificationList == null ||
                (notificationList.size() == 0 && needLoad) || hasNewMsg)) {
            Log.e("zxc", "onResume, unreadNotificationInfoList notification db");
            String receiverName = null;
            if (getIntent() != null && getIntent().getExtras() != null) {
                receiverName = getIntent().getExtras().getString("uri");
            }
            notificationList = HomeCamHelper.getUnreadNotifications(this, receiverName);
            if (notificationList != null) {
                Log.e("zxc", "unreadNotificationInfoList size = " + notificationList.size());
            }
        }

        // A card is popped only when none is showing and needLoad is set, or when new messages
        // arrived, and only if the queue has at least one entry.
        if (((!notificationShown && needLoad) || hasNewMsg) && (notificationList != null && notificationList.size() > 0)) {
            showNextNotification("onResume");
        }

        // Asked on every resume while logged in, unless a denial follow-up is still open.
        if (loggedIn && !permissionDenied) {
            requestPermissions();
        }
        // getIntent() returns this same object, so clearing its action and then setting the cancel
        // action means this block does not run again on a later resume. The intent is reused as an
        // explicit broadcast to MyReceiver. Categories that have their own card or screen are left
        // alone; missed and busy video calls open message tab 1 and any other category opens tab
        // 0.
        if (intent != null && "Notification".equalsIgnoreCase(intent.getAction())) {
            getIntent().setAction("");
            intent.setClass(this, MyReceiver.class);
            intent.setAction("com.teltario.robot.avatar.intent.action.CANCEL_NOTIFICATION");
            sendBroadcast(intent);
            if (!NotificationHelper.RobotEvent.NOTIFICATION_COMMON_HELP.name().equalsIgnoreCase(intent.getStringExtra("category")) &&
                    !NotificationHelper.RobotEvent.NOTIFICATION_FALLING.name().equalsIgnoreCase(intent.getStringExtra("category")) &&
                    !NotificationHelper.RobotEvent.NOTIFICATION_FOTA_SEND.name().equalsIgnoreCase(intent.getStringExtra("category")) &&
                    !NotificationHelper.RobotEvent.NOTIFICATION_ANNOUNCEMENT.name().equalsIgnoreCase(intent.getStringExtra("category")) &&
                    !NotificationHelper.RobotEvent.NOTIFICATION_PROMOTION.name().equalsIgnoreCase(intent.getStringExtra("category")) &&
                    !NotificationHelper.RobotEvent.NOTIFICATION_COMMON_SEARCH_CHARGING_DOCK.name().equalsIgnoreCase(intent.getStringExtra("category")) &&
                    !NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_RESET.name().equalsIgnoreCase(intent.getStringExtra("category")) &&
                    !NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_DELETE.name().equalsIgnoreCase(intent.getStringExtra("category")) &&
                    !NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_RESTORE.name().equalsIgnoreCase(intent.getStringExtra("category")) &&
                    !NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_RESTORE_ACCOUNT_ONLY.name().equalsIgnoreCase(intent.getStringExtra("category")) &&
                    !NotificationHelper.RobotEvent.NOTIFICATION_USER_UNBIND.name().equalsIgnoreCase(intent.getStringExtra("category")) &&
                    !NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_DELETE_FAMILY_AUTHORITY.name().equalsIgnoreCase(intent.getStringExtra("category"))) {
                if (NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_MISSED_CALL.name().equalsIgnoreCase(intent.getStringExtra("category")) ||
                        NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_BUSY.name().equalsIgnoreCase(intent.getStringExtra("category"))) {
                    openMessageCenter(1);
                } else {
                    openNotificationPage();
                }
            }
        }
    }

    /**
     * Runs on the UI thread. Payloads from another send are discarded and counted, and every
     * second discarded one shows a toast (counts 2, 4, 6...). A matching payload picks a mode from
     * cmd_type, updates the text and stops the countdown.
     */
    @Subscribe
    public void onEvent(final CommandResultEvent event) {
        Log.d("zxc", "onEvent, from = " + event.getPayload());
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(event.getPayload());
                    int type = jsonObject.optInt("cmd_type");
                    String outputText = jsonObject.optString("output_text");
                    String cmd = jsonObject.optString("cmd");
                    int eventUuid = jsonObject.optInt("event_uuid");
                    int eventSerial = jsonObject.optInt("event_serial");

                    if (MainActivity.this.eventUuid != eventUuid) {
                        ++errorCount;
                        if (errorCount != 0 && errorCount % 2 == 0) {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.robot_toast_bad_network), Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    int mode = MODE_DONE;
                    switch (type) {
                        case CMD_TYPE_DISCUSS:
                            // A discussion reply with text sets responseReceived. An empty reply
                            // before any text reply is replaced by the default response; an empty
                            // reply after one stays empty, so the merge in updateTextViewState
                            // keeps the earlier text.
                            if (!TextUtils.isEmpty(outputText)) {
                                responseReceived = true;
                                break;
                            }
                            if (TextUtils.isEmpty(outputText) && !responseReceived) {
                                outputText = getResources().getString(R.string.robot_walkietalkie_default_response);
                            }
                            break;
                        case CMD_TYPE_TRANS_TEXT_BY_GOOGLE:
                            mode = MODE_NOT_RECOGNIZE;
                            break;
                        case CMD_TYPE_ERROR:
                            mode = MODE_SENDING_TEXT;
                            break;
                    }
                    updateTextViewState(mode, cmd, outputText, eventSerial);
                    cancelCountdown();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Badge counts are refreshed on the UI thread, but only after login, since the counts depend
     * on the loaded robot uids.
     */
    @Subscribe
    public void onEvent(NotificationEvent event) {
        Log.d("zxc", "update count~~~~~~~~~~~~~~~, from = " + event.getPayload());
        if (!loggedIn) {
            return;
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshMessageBadges();
            }
        });
    }

    /**
     * Stops any running countdown, restores the tip text and shows the incomplete-setup dialog.
     */
    private void resetWalkieTalkieAndWarn() {
        cancelCountdown();
        setWalkieTalkieMode(MODE_TIP);
        showTutorialIncompleteDialog();
    }

    @Subscribe
    public void onEvent(TutorialIncompleteEvent event) {
        Log.d("zxc", "onEvent, from = " + event.getPayload());
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                resetWalkieTalkieAndWarn();
            }
        });
    }

    /**
     * Non-cancelable dialog whose message is formatted with the event payload. Pressing OK opens
     * the bind tutorial when no bound robot remains.
     */
    @Subscribe
    public void onEvent(final RobotResetEvent event) {
        Log.d("zxc", "onEvent, from = " + event.getPayload());
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new CustomDialogBuilder(MainActivity.this)
                        .setCancelable(false)
                        .setTitle(R.string.robot_autho_dialog_title_autho_delete)
                        .setMessage(String.format(getString(R.string.robot_autho_robot_be_reset_content_for_family), event.getPayload()))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (getSharedPreferences("SHARE_PREF", MODE_PRIVATE)
                                        .getBoolean("needToBindPerson", false)) {
                                    Intent intent = new Intent(MainActivity.this, ScanQRTutorial.class);
                                    startActivityForResult(intent, REQUEST_BINDUSER);
                                }
                            }
                        }).show();
            }
        });
    }

    /**
     * The button only logs; the dialog closes itself when OK is pressed.
     */
    public void showTutorialIncompleteDialog() {
        new CustomDialogBuilder(this)
                .setCancelable(false)
                .setTitle(R.string.rtc_oobe_tutorial_not_complete_dialog_title)
                .setMessage(R.string.rtc_oobe_tutorial_not_complete_dialog_content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("zxc", "dialog click");
                    }
                }).show();
    }

    /**
     * onNewIntent does not replace the intent returned by getIntent(), so only parseIntent sees
     * the new extras; onResume still reads the original intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        Log.d("zxc", "onNewIntent, isNeedToLoad = " + needLoad);
        super.onNewIntent(intent);
        parseIntent(intent);
    }

    /**
     * Extras either request the robot-reset follow-up, which only opens the bind tutorial for the
     * new-robot type, or carry a robot to switch to. In the second case robotUid and robotName
     * take whatever the extras hold, null when absent. A non-empty name is saved as the selection
     * and its session restored before updateView.
     */
    private void parseIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            if (bundle.getBoolean("ChangeAuthorityService_KEY_RobotResetStartActivity", false)) {
                int value = bundle.getInt("ChangeAuthorityService_KEY_RobotResetStartActivityNum",
                        ChangeAuthorityService.StartActivityType.NONE.getValue());
                if (value != ChangeAuthorityService.StartActivityType.NONE.getValue()) {
                    if (value == ChangeAuthorityService.StartActivityType.NewRobotSelectActivity.getValue()) {
                        Intent i = new Intent(this, ScanQRTutorial.class);
                        startActivityForResult(i, REQUEST_BINDUSER);
                    }
                }
            } else {
                boolean isFamilyInvite = bundle.getBoolean("isReceiveFamilyInvite");
                robotUid = bundle.getString("ChangeBindRobotUID");
                robotName = bundle.getString("ChangeBindRobotName");
                if (isFamilyInvite) {
                    updateView("parseIntent, isReceiveFamilyInvite");
                }
                if (!TextUtils.isEmpty(robotName)) {
                    getSharedPreferences("SHARE_PREF", MODE_PRIVATE).edit().putString("select_robot_name", robotName).apply();
                    new RobotAccountSwitcher(getBaseContext(), robotName).restoreSession();
                    updateView("parseIntent, !TextUtils.isEmpty(robotName)");
                }
            }
        }
    }

    /**
     * Drops delayed work, resets the mismatch counter so the toast cadence starts over on return,
     * and frees the media player.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        Log.d("zxc", "onPause, isNeedToLoad = " + needLoad);
        handler.removeCallbacksAndMessages(null);
        super.onPause();
        errorCount = 0;
        releaseMediaPlayer("onPause");
    }

    /**
     * Unregisters from EventBus and the local receiver, stops the countdown and cancels any
     * pending back-press toast and its runnable.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        releaseMediaPlayer("onDestroy");
        EventBus.getDefault().unregister(this);
        walkieTalkieHelper = null;
        cancelCountdown();
        Log.d("zxc", "onDestroy, isNeedToLoad = " + needLoad);
        if (backToast != null) {
            backToast.cancel();
        }
        if (exitHandler != null) {
            exitHandler.removeCallbacks(exitRunnable);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(restoreReceiver);
    }

    /**
     * Every body key except "uri", "notificationid" and "timestamp" becomes an option, shown in
     * the body's iteration order. Example: body {"uri":"u","a":"Kitchen","b":"Hall"} offers
     * Kitchen and Hall. Dismissal, whether by OK or Cancel, broadcasts the charging-dock result
     * with the chosen key and value merged into the notification's extra, then runs the common
     * card action.
     */
    private void showSingleChoiceDialog(final NotificationInfo info) {
        if (!TextUtils.isEmpty(info.getJsonBody())) {
            try {
                JSONObject jsonObject = new JSONObject(info.getJsonBody());
                ArrayList<String> listKey = new ArrayList<String>();
                ArrayList<String> listValue = new ArrayList<String>();
                Iterator iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = jsonObject.optString(key);
                    if (!"uri".equalsIgnoreCase(key) && !"notificationid".equalsIgnoreCase(key) && !"timestamp".equalsIgnoreCase(key)) {
                        listKey.add(key);
                        listValue.add(value);
                    }
                    notificationKeys = listKey;
                    notificationValues = listValue;
                    Log.d("zxc", "NOTIFICATION_COMMON_SEARCH_CHARGING_DOCK, list, key = " + key + ", value = " + value);
                }
                // Stays non-null while the dialog is open, so setupNotificationContent does not
                // open a second one.
                notificationDialog = new CustomDialogBuilder(this);
                LayoutInflater layoutInflater = getLayoutInflater();
                View view = layoutInflater.inflate(R.layout.robot_single_choice_dialog, null);
                TextView title = (TextView) view.findViewById(R.id.dialog_title);
                title.setText(info.getTitle());
                TextView content = (TextView) view.findViewById(R.id.dialog_content);
                content.setText(info.getContent());
                notificationDialog.setView(view);
                final ListView listView = (ListView) view.findViewById(R.id.dialog_lv);
                final SingleChoiceAdapter singleChoiceAdapter = new SingleChoiceAdapter(this, listView, notificationValues, selectedItemIndex);
                listView.setAdapter(singleChoiceAdapter);
                listView.setSelection(selectedItemIndex);

                // A null listener means OK only closes the dialog; the dismiss listener then sends
                // the result with the current selection.
                notificationDialog.setPositiveButton(android.R.string.ok, null);
                notificationDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel clears the selection before the dismiss listener runs, so the
                        // extra is sent unchanged.
                        selectedItemIndex = -1;
                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        selectedItemIndex = position;
                        singleChoiceAdapter.setSelectedPosition(position);
                        listView.invalidateViews();
                    }
                });

                notificationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        String receiverName = "";
                        if (!TextUtils.isEmpty(info.getJsonBody())) {
                            try {
                                receiverName = (new JSONObject(info.getJsonBody())).optString("uri");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Intent intent = new Intent();
                        intent.setAction("com.teltario.robot.avatar.intent.action.SEARCH_CHARGING_DUCK_OK");
                        intent.putExtra("uri", receiverName);
                        intent.putExtra("packageName", info.getPackageName());
                        intent.putExtra("className", info.getClassName());
                        String firstExtra = info.getExtra();
                        // The selection is merged only when an index is set and still inside the
                        // value list; picking "Hall" at index 1 merges key "b" with "Hall".
                        intent.putExtra("extra",
                                (selectedItemIndex != -1 && notificationValues != null && notificationValues.size() > selectedItemIndex) ?
                                        HomeCamHelper.putJsonValue(firstExtra, notificationKeys.get(selectedItemIndex), notificationValues.get(selectedItemIndex)) : firstExtra);
                        intent.putExtra("robotuid", info.getRobotUid());
                        sendBroadcast(intent);
                        notificationDialog = null;
                        notificationBtnCommonAction(receiverName, info);
                    }
                });

                notificationDialog.create();
                notificationDialog.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private CustomDialogBuilder notificationDialog = null;

    /**
     * Picks the card layout by category and fills it. Every category except charging dock then
     * broadcasts a cancel for the notification, wires the card buttons and switches to the card's
     * robot when it differs from the current one. Charging dock hides the cards, opens its dialog
     * and returns before that shared tail.
     */
    private void setupNotificationContent(final NotificationInfo info) {
        Log.d("zxc", "setupNotificationContent");
        if (notificationList != null) {
            Log.e("zxc", "setupNotificationContent, infoList size= " + notificationList.size());
        }
        if (info != null) {
            Log.e("zxc", "setupNotificationContent, info :\n" + info.toDebugString());
            String category = info.getCategory();
            // Help and falling alerts share the SOS card; the timestamp is formatted in the
            // default locale as year/month/day and 24-hour time.
            if (NotificationHelper.RobotEvent.NOTIFICATION_COMMON_HELP.name().equalsIgnoreCase(category) || NotificationHelper.RobotEvent.NOTIFICATION_FALLING.name().equalsIgnoreCase(category)) {
                switchNotificationLayout("sos");
                notificationView = findViewById(R.id.item_notification_sos);
                ((TextView) notificationView.findViewById(R.id.tv_title)).setText(info.getTitle());
                ((TextView) notificationView.findViewById(R.id.tv_content)).setText(info.getContent());
                ((TextView) notificationView.findViewById(R.id.tv_timestamp)).setText((new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())).format(info.getTimestamp()));
            } else if (NotificationHelper.RobotEvent.NOTIFICATION_FOTA_SEND.name().equalsIgnoreCase(category)) {
                // The body gives title, sub_title, content, a "key" field and a type. "key" is
                // itself a JSON map from substrings of content to color strings, and each
                // occurrence of a substring is colored.
                switchNotificationLayout("fota");
                notificationView = findViewById(R.id.item_notification_fota);
                String extra = info.getJsonBody();
                if (!TextUtils.isEmpty(extra)) {
                    try {
                        JSONObject jsonObject = new JSONObject(extra);
                        String title = jsonObject.optString("title");
                        String subTitle = jsonObject.optString("sub_title");
                        String content = jsonObject.optString("content");
                        String key = jsonObject.optString("key");
                        String type = jsonObject.optString("type");

                        if (!TextUtils.isEmpty(key)) {
                            JSONObject jsonObject2 = new JSONObject(key);
                            ArrayList<String> listKey = new ArrayList<String>();
                            ArrayList<String> listValue = new ArrayList<String>();
                            Iterator iterator = jsonObject2.keys();
                            while (iterator.hasNext()) {
                                key = (String) iterator.next();
                                String value = jsonObject2.optString(key);
                                listKey.add(key);
                                listValue.add(value);
                                Log.d("zxc", "NOTIFICATION_FOTA_SEND, list, key = " + key + ", value = " + value);
                            }

                            if (listKey.size() > 0 && listValue.size() > 0) {
                                SpannableString spanString = new SpannableString(content);
                                for (int i = 0; i < listKey.size(); i++) {
                                    String k = listKey.get(i);
                                    String v = listValue.get(i);
                                    Log.e("zxc", "key = " + k + ", value = " + v);
                                    int start = -1;
                                    if (content.contains(k)) {
                                        // Example: content "Update to V2 now" with key "V2" finds
                                        // it at index 10 and colors [10, 12). The next search
                                        // starts two characters past the previous match, and an
                                        // empty color value uses a fixed default string.
                                        while ((start = content.indexOf(k, start + 1)) != -1) {
                                            int kIntHex = CommonUtils2.parseHexToInt(TextUtils.isEmpty(v) ? "ff0096ff" : v);
                                            ForegroundColorSpan colorSpan = new ForegroundColorSpan(kIntHex);
                                            spanString.setSpan(colorSpan, start, start + k.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            start++;
                                        }
                                    }
                                }

                                TextView titleTV = (TextView) notificationView.findViewById(R.id.tv_title);
                                titleTV.setText(title);
                                if (TextUtils.isEmpty(title)) {
                                    titleTV.setVisibility(View.GONE);
                                }
                                TextView subTitleTV = (TextView) notificationView.findViewById(R.id.tv_sub_title);
                                subTitleTV.setText(subTitle);
                                if (TextUtils.isEmpty(subTitle)) {
                                    subTitleTV.setVisibility(View.GONE);
                                }
                                TextView contentTV = (TextView) notificationView.findViewById(R.id.tv_content);
                                contentTV.setText(spanString);
                                if (TextUtils.isEmpty(content)) {
                                    contentTV.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            TextView titleTV = (TextView) notificationView.findViewById(R.id.tv_title);
                            titleTV.setText(title);
                            if (TextUtils.isEmpty(title)) {
                                titleTV.setVisibility(View.GONE);
                            }
                            TextView subTitleTV = (TextView) notificationView.findViewById(R.id.tv_sub_title);
                            subTitleTV.setText(subTitle);
                            if (TextUtils.isEmpty(subTitle)) {
                                subTitleTV.setVisibility(View.GONE);
                            }
                            TextView contentTV = (TextView) notificationView.findViewById(R.id.tv_content);
                            contentTV.setText(content);
                            if (TextUtils.isEmpty(content)) {
                                contentTV.setVisibility(View.GONE);
                            }
                        }

                        ImageView imageView = (ImageView) notificationView.findViewById(R.id.iv_icon);
                        // The icon is changed only for the three listed types; any other type
                        // keeps the image the layout already had.
                        switch (type) {
                            case "fota_complete":
                                imageView.setImageResource(R.drawable.asus_zenbomobile_zenbofota);
                                break;
                            case "fota_out_of_storage":
                                imageView.setImageResource(R.drawable.asus_zenbomobile_zenboclean);
                                break;
                            case "fota_charging":
                                imageView.setImageResource(R.drawable.asus_zenbomobile_zenbobattery);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (NotificationHelper.RobotEvent.NOTIFICATION_ANNOUNCEMENT.name().equalsIgnoreCase(category)) {
                // Marks an announcement as pending unless the user still has no bound robot. The
                // card type from the info field chooses the text: -1 uses title A, while 0 and 1
                // use title B; type 0 also records valueOne for this robot's version-update key.
                switchNotificationLayout("announcement");
                notificationView = findViewById(R.id.item_notification_announcement);

                if (!getSharedPreferences("SHARE_PREF", MODE_PRIVATE).getBoolean("needToBindPerson", false)) {
                    announcementPending = true;
                }
                String version = getString(R.string.check_version);
                int cardType = (int) info.getField("cardType");

                TextView title = (TextView) notificationView.findViewById(R.id.tv_title);
                TextView content = (TextView) notificationView.findViewById(R.id.tv_content);

                switch (cardType) {
                    case -1:
                        title.setText(getResources().getString(R.string.robot_fota_title_a));
                        content.setText(Html.fromHtml(String.format(getString(R.string.robot_fota_htm_content_a), robotName, "V." + version)));
                        break;
                    case 0:
                        getSharedPreferences("SHARE_PREF", MODE_PRIVATE).edit().putInt("isVersion1Update" + robotName, valueOne).apply();
                        title.setText(getResources().getString(R.string.robot_fota_title_b));
                        content.setText(Html.fromHtml(String.format(getString(R.string.robot_fota_htm_content_b), robotName, "V." + version)));
                        break;
                    case 1:
                        title.setText(getResources().getString(R.string.robot_fota_title_b));
                        content.setText(Html.fromHtml(String.format(getString(R.string.robot_fota_htm_content_b), robotName, "V." + version)));
                        break;
                }

            } else if (NotificationHelper.RobotEvent.NOTIFICATION_PROMOTION.name().equalsIgnoreCase(category)) {
                // A valid type (type1 to type3) picks that store card. Otherwise a valid fallback
                // type picks its card and switches to the secondary color; anything else uses the
                // type2 card with the primary color.
                String jsonString = info.getJsonBody();
                if (!TextUtils.isEmpty(jsonString)) {
                    PromotionInfo promotionInfo = new PromotionInfo(jsonString);
                    boolean validType = false;
                    switch (promotionInfo.getType()) {
                        case "type1":
                        case "type2":
                        case "type3":
                            validType = true;
                            break;
                    }
                    boolean useFallbackType = false;
                    if (validType) {
                        switch (promotionInfo.getType()) {
                            case "type1":
                                switchNotificationLayout(promotionInfo.getType());
                                notificationView = findViewById(R.id.item_notification_store1);
                                break;
                            case "type2":
                                switchNotificationLayout(promotionInfo.getType());
                                notificationView = findViewById(R.id.item_notification_store2);
                                break;
                            case "type3":
                                switchNotificationLayout(promotionInfo.getType());
                                notificationView = findViewById(R.id.item_notification_store3);
                                break;
                        }
                    } else {
                        if (!TextUtils.isEmpty(promotionInfo.getFallbackType())) {
                            boolean validFallbackType = false;
                            switch (promotionInfo.getFallbackType()) {
                                case "type1":
                                case "type2":
                                case "type3":
                                    validFallbackType = true;
                                    break;
                            }
                            if (validFallbackType) {
                                useFallbackType = true;
                                switch (promotionInfo.getFallbackType()) {
                                    case "type1":
                                        switchNotificationLayout(promotionInfo.getFallbackType());
                                        notificationView = findViewById(R.id.item_notification_store1);
                                        break;
                                    case "type2":
                                        switchNotificationLayout(promotionInfo.getFallbackType());
                                        notificationView = findViewById(R.id.item_notification_store2);
                                        break;
                                    case "type3":
                                        switchNotificationLayout(promotionInfo.getFallbackType());
                                        notificationView = findViewById(R.id.item_notification_store3);
                                        break;
                                }
                            } else {
                                switchNotificationLayout("type2");
                                notificationView = findViewById(R.id.item_notification_store2);
                            }
                        } else {
                            switchNotificationLayout("type2");
                            notificationView = findViewById(R.id.item_notification_store2);
                        }
                    }

                    if (!TextUtils.isEmpty(promotionInfo.getIconUrl())) {
                        ImageView imageView = (ImageView) notificationView.findViewById(R.id.iv_icon);

                        // Universal Image Loader keeps its first configuration when init is called
                        // again, so calling it per card is harmless. The icon is cached in memory
                        // and on disk.
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
                        imageLoader.init(config);
                        DisplayImageOptions promotionNotificationImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).
                                considerExifParams(true).resetViewBeforeLoading(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
                        imageLoader.displayImage(promotionInfo.getIconUrl(), imageView, promotionNotificationImageOptions);
                    }

                    // Color precedence for each text: its own color field, then the primary (or,
                    // on fallback, secondary) color, then the default color resource.
                    String promotionColor = (useFallbackType) ? promotionInfo.getSecondaryColor() : promotionInfo.getPrimaryColor();
                    if (TextUtils.isEmpty(promotionColor)) {
                        promotionColor = getResources().getString(R.string.robot_notification_card_default_color);
                    }
                    TextView title = (TextView) notificationView.findViewById(R.id.tv_title);
                    title.setText(promotionInfo.getTitle());
                    title.setTextColor(CommonUtils2.parseHexToInt(TextUtils.isEmpty(promotionInfo.getTitleColor()) ? promotionColor : promotionInfo.getTitleColor()));

                    if (TextUtils.isEmpty(promotionInfo.getTitle())) {
                        title.setVisibility(View.GONE);
                    }

                    TextView subTitle = (TextView) notificationView.findViewById(R.id.tv_sub_title);
                    subTitle.setText(promotionInfo.getSubTitle());
                    subTitle.setTextColor(CommonUtils2.parseHexToInt(TextUtils.isEmpty(promotionInfo.getSubTitleColor()) ? promotionColor : promotionInfo.getSubTitleColor()));
                    if (TextUtils.isEmpty(promotionInfo.getSubTitle())) {
                        subTitle.setVisibility(View.GONE);
                    }

                    TextView content = (TextView) notificationView.findViewById(R.id.tv_content);
                    content.setText(promotionInfo.getContent());
                    content.setTextColor(CommonUtils2.parseHexToInt(TextUtils.isEmpty(promotionInfo.getContentColor()) ? promotionColor : promotionInfo.getContentColor()));

                    TextView period = (TextView) notificationView.findViewById(R.id.tv_period);
                    period.setText(promotionInfo.getPeriodText());
                    period.setTextColor(CommonUtils2.parseHexToInt(TextUtils.isEmpty(promotionInfo.getPeriodColor()) ? promotionColor : promotionInfo.getPeriodColor()));
                }

            } else if (NotificationHelper.RobotEvent.NOTIFICATION_COMMON_SEARCH_CHARGING_DOCK.name().equalsIgnoreCase(category)) {
                // "close" is not a layout key, so it hides every card without emptying the queue.
                switchNotificationLayout("close");
                if (notificationDialog == null) {
                    showSingleChoiceDialog(info);
                }
                return;
            }
            // Implicit broadcast of the cancel action for this card, sent as the card is
            // displayed.
            Intent intent = new Intent();
            intent.setAction("com.teltario.robot.avatar.intent.action.CANCEL_NOTIFICATION");
            intent.putExtra("notificationid", info.getNotificationId());
            intent.putExtra("robotuid", info.getRobotUid());
            sendBroadcast(intent);

            setupNotificationButtons(info);
            // When the card belongs to another robot the selection is switched and the screen
            // redrawn, so the SOS card below shows that robot's name.
            if (switchRobotByUid(info.getRobotUid())) {
                updateView("setupNotificationContent");
            }
            if (NotificationHelper.RobotEvent.NOTIFICATION_COMMON_HELP.name().equalsIgnoreCase(category) || NotificationHelper.RobotEvent.NOTIFICATION_FALLING.name().equalsIgnoreCase(category)) {
                ((TextView) notificationView.findViewById(R.id.tv_id)).setText(robotName);
            }
        }
    }

    /**
     * Requires a category and a "uri" field; without either the buttons keep their old listeners.
     * Both buttons are set to the larger of their natural widths, and each category then sets its
     * own click handlers and button color.
     */
    private void setupNotificationButtons(final NotificationInfo info) {
        final String category = info.getCategory();
        final String uri = (String) info.getField("uri");
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(uri)) {
            return;
        }
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationBtnCommonAction(uri, info);
            }
        };
        View btn1 = notificationView.findViewById(R.id.btn1);
        View btn2 = notificationView.findViewById(R.id.btn2);
        // The mask overlay shows while btn1 is held and hides on release; returning false lets the
        // click still reach btn1.
        btn1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        notificationView.findViewById(R.id.v_btn1_mask).setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:
                        notificationView.findViewById(R.id.v_btn1_mask).setVisibility(View.GONE);
                        break;
                }
                return false;
            }
        });

        // Stops taps on the card from reaching the views beneath it.
        disableCardTouch();
        View[] buttons = {btn1, btn2};
        int[] width = new int[2];
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        buttons[0].measure(w, h);
        width[0] = buttons[0].getMeasuredWidth();
        buttons[1].measure(w, h);
        width[1] = buttons[1].getMeasuredWidth();
        // Example: natural widths 180 and 120 sort to [120, 180], so both buttons and the mask
        // become 180 wide.
        Arrays.sort(width); // the last one is larger
        Log.d("zxc", "width[0] = " + width[0] + " , width[1] = " + width[1]);

        for (View v : buttons) {
            if (v != null) {
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.width = width[1];
                v.setLayoutParams(layoutParams);
            }
        }
        ViewGroup.LayoutParams layoutParams = notificationView.findViewById(R.id.v_btn1_mask).getLayoutParams();
        layoutParams.width = width[1];
        notificationView.findViewById(R.id.v_btn1_mask).setLayoutParams(layoutParams);

        notificationView.findViewById(R.id.v_btn1_mask).setBackground(getResources().getDrawable(R.drawable.robot_notification_btn_bg));
        // The mask gets a black tint with alpha 51 of 255, about 20 percent.
        CommonUtils2.setDrawableColor(Color.argb(51, 0, 0, 0), notificationView.findViewById(R.id.v_btn1_mask).getBackground());

        // Help and falling: btn1 broadcasts a request to open the home camera for this robot, then
        // runs the common action; btn2 only runs the common action.
        if (NotificationHelper.RobotEvent.NOTIFICATION_COMMON_HELP.name().equalsIgnoreCase(category) || NotificationHelper.RobotEvent.NOTIFICATION_FALLING.name().equalsIgnoreCase(category)) {
            btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction("com.teltario.robot.avatar.intent.action.OPEN_HOMECAM");
                    intent.putExtra("robotuid", info.getRobotUid());
                    intent.putExtra("type", info.getType());
                    sendBroadcast(intent);
                    notificationBtnCommonAction(uri, info);
                }
            });

            btn2.setOnClickListener(listener);
            CommonUtils2.setDrawableColor(getResources().getColor(R.color.robot_notification_btn_pink_bg_normal), btn1.getBackground());
        } else if (NotificationHelper.RobotEvent.NOTIFICATION_FOTA_SEND.name().equalsIgnoreCase(category)) {
            notificationView.findViewById(R.id.cb_no_show).setVisibility(View.GONE);
            btn1.setOnClickListener(listener);

            CommonUtils2.setDrawableColor(getResources().getColor(R.color.robot_notification_btn_blue_bg_normal), btn1.getBackground());
        } else if (NotificationHelper.RobotEvent.NOTIFICATION_ANNOUNCEMENT.name().equalsIgnoreCase(category)) {
            final int cardType = (int) info.getField("cardType");

            if (cardType == -1) {
                notificationView.findViewById(R.id.cb_no_show).setVisibility(View.GONE);
            } else if (cardType == 0) {
                notificationView.findViewById(R.id.cb_no_show).setVisibility(View.GONE);
            } else if (cardType == 1) {
                notificationView.findViewById(R.id.cb_no_show).setVisibility(View.VISIBLE);
            }

            btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) notificationView.findViewById(R.id.cb_no_show);
                    if (checkBox.isChecked()) {
                        getSharedPreferences("SHARE_PREF", MODE_PRIVATE).edit().putInt("isVersion1Update" + robotName, 2).apply();
                    }
                    if (cardType == -1) {
                        getSharedPreferences("SHARE_PREF", MODE_PRIVATE).edit().putBoolean("isShowPhoneVersion1Update", true).apply();
                    }
                    notificationBtnCommonAction(uri, info);
                }
            });
            CommonUtils2.setDrawableColor(getResources().getColor(R.color.robot_notification_btn_blue_bg_normal), btn1.getBackground());
        } else if (NotificationHelper.RobotEvent.NOTIFICATION_PROMOTION.name().equalsIgnoreCase(category)) {
            btn1.setOnClickListener(listener);
            String jsonString = info.getJsonBody();
            if (!TextUtils.isEmpty(jsonString)) {
                PromotionInfo promotionInfo = new PromotionInfo(jsonString);
                boolean validType = false;
                switch (promotionInfo.getType()) {
                    case "type1":
                    case "type2":
                    case "type3":
                        validType = true;
                        break;
                    default:
                        break;
                }
                boolean useFallbackType = false;
                if (!validType) {
                    if (!TextUtils.isEmpty(promotionInfo.getFallbackType())) {
                        useFallbackType = true;
                    }
                }
                if (!TextUtils.isEmpty(promotionInfo.getButtonText())) {
                    ((TextView) notificationView.findViewById(R.id.btn1_text)).setText(promotionInfo.getButtonText());
                }
                String promotionColor = (useFallbackType) ? promotionInfo.getSecondaryColor() : promotionInfo.getPrimaryColor();
                if (TextUtils.isEmpty(promotionColor)) {
                    promotionColor = getResources().getString(R.string.robot_notification_card_default_color);
                }
                CommonUtils2.setDrawableColor(CommonUtils2.parseHexToInt(TextUtils.isEmpty(promotionInfo.getButtonColor()) ? promotionColor : promotionInfo.getButtonColor()), btn1.getBackground());
            }
        }

    }

    /**
     * Caller must ensure the queue is not empty. The normal path pops the head and keeps it as
     * pendingNotification. "tmpShowFotaInfo" puts the pending card back at index 1 before popping:
     * queue [A, B] with pending P becomes [A, P, B], A is shown and P follows it.
     */
    private void showNextNotification(String from) {
        Log.e("zxc", "showNextNotification, from = " + from + ", infoList size = " + notificationList.size());
        if ("tmpShowFotaInfo".equalsIgnoreCase(from)) {
            if (pendingNotification != null) {
                notificationList.add(1, pendingNotification);
            }
            NotificationInfo nextInfo = notificationList.get(0);
            pendingNotification = null;
            notificationList.remove(0);
            setupNotificationContent(nextInfo);
        } else {
            pendingNotification = notificationList.get(0);
            notificationList.remove(0);
            setupNotificationContent(pendingNotification);
        }
    }

    /**
     * Sends an explicit cancel with "updateCount" to MyReceiver, removes the first queued card
     * whose body "uri" matches (case ignored), then shows the next card or hides them all.
     * Example: shown card uri u1, queue [X(u1), Y(u2)]: X is removed and Y is shown.
     */
    private void notificationBtnCommonAction(String uri, NotificationInfo info) {
        Log.d("zxc", "notificationBtnCommonAction, uri = " + uri);
        Intent intent = new Intent();
        intent.setClass(this, MyReceiver.class);
        intent.setAction("com.teltario.robot.avatar.intent.action.CANCEL_NOTIFICATION");
        intent.putExtra("notificationid", info.getNotificationId());
        intent.putExtra("robotuid", info.getRobotUid());
        String jsonString = info.getJsonBody();
        intent.putExtra("updateCount", true);
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                jsonString = (new JSONObject(jsonString)).optString("uri");
                intent.putExtra("uri", jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sendBroadcast(intent);
        selectedItemIndex = -1;
        if (notificationList != null && notificationList.size() > 0) {
            for (int i = 0; i < notificationList.size(); i++) {
                String jsonBody = notificationList.get(i).getJsonBody();
                if (!TextUtils.isEmpty(jsonBody)) {
                    try {
                        jsonBody = (new JSONObject(jsonBody)).optString("uri");
                        if (uri != null && uri.equalsIgnoreCase(jsonBody)) {
                            notificationList.remove(i);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (notificationList != null && notificationList.size() > 0) {
            showNextNotification("notificationBtnCommonAction");
        } else {
            switchNotificationLayout("close");
        }
    }


    /**
     * Takes the first account of the robot-service type. Tokens come from peekAuthToken, which
     * only returns cached tokens and gives null when none is stored. With no account, all fields
     * keep their previous values and accountHelper is not created.
     */
    public void getAccountInfo() {
        Log.d(TAG, "getAccountInfo");
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType("com.teltario.account.robot.asusservice");
        if (accounts.length > 0) {
            accountName = accounts[0].name;
            cusid = am.peekAuthToken(accounts[0], "cusid");
            userTicket = am.peekAuthToken(accounts[0], "userticket");
            robotUid = am.peekAuthToken(accounts[0], "robot_uid");
            accountHelper = new AccountSwitchHelper(this, cusid, userTicket);
            accountHelper.setCallback(new AccountSwitchHelper.SwitchCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        loadUserData();
                        updateView("ReloadUserDataCallback");
                    }
                }
            });
        }
    }

    /**
     * Rebuilds robotNames, robotStates and robotUuids from the bound-robot table, and flags the
     * need to bind when the table is empty. Example rows (A, OK, u1, r1), (B, acceptInvite, null,
     * r2), (C, other state) give names [A, B], states [Connect, NotBindyet] and uuids ["", r1, ""]
     * after the leading slot is inserted.
     */
    private void loadUserData() {
        Log.d(TAG, "LoadUserData");
        Uri uri = ContentUris2.BindRobotList.contentUri;
        String[] sql = {"robot_name",
                "user_state",
                "user_uuid",
                "robot_uid"
        };
        Cursor cursor = getContentResolver().query(uri, sql, null, null, null);
        List<String> robotList = new ArrayList<>();
        List<String> robotCondition = new ArrayList<>();
        robotUuids.clear();
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                getSharedPreferences("SHARE_PREF", MODE_PRIVATE).edit().putBoolean("needToBindPerson", true).apply();
            }
            while (cursor.moveToNext()) {
                String userState = cursor.getString(1);
                String rowUserUuid = cursor.getString(2);
                if (userState != null) {
                    // Accepted rows without a user uuid are listed as not yet bound with an empty
                    // uid; rows in any state other than accepted, OK or changeauth are skipped.
                    if (userState.equals("acceptInvite") | userState.equals("OK")) {
                        if (rowUserUuid == null) {
                            robotUuids.add("");
                            robotList.add(cursor.getString(0));
                            robotCondition.add("NotBindyet");
                        } else {
                            robotUuids.add(cursor.getString(3));
                            robotList.add(cursor.getString(0));
                            robotCondition.add("Connect");
                        }
                    } else {
                        if (userState.equals("changeauth")) {
                            robotUuids.add(cursor.getString(3));
                            robotList.add(cursor.getString(0));
                            robotCondition.add("changeauth");
                        }
                    }
                }
            }

            robotNames = robotList.toArray(new String[robotList.size()]);
            robotStates = robotCondition.toArray(new String[robotCondition.size()]);

            // Slot 0 is reserved for getRobotUuids to fill with the selected robot's uid.
            if (!robotUuids.isEmpty()) {
                robotUuids.add(0, "");
            } else {
                robotUuids.add("");
            }
            cursor.close();
        }
    }

    /**
     * Makes sure the saved selection exists, then reads the selected robot's row (or all rows when
     * none is saved) and takes the first row with a non-null robot_uid. It copies that row into
     * the account tokens and preferences, then redraws. With an empty cursor robotUid becomes null
     * and the other fields keep their previous values.
     */
    private void updateView(String which) {
        Log.d(TAG, "updateView, from = " + which);
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        ensureSelectedRobot();
        String selectName = getSharedPreferences("SHARE_PREF", MODE_PRIVATE).getString("select_robot_name", "");
        Log.d(TAG, "updateView, from = " + which + "selectName = " + selectName);
        Uri uri = ContentUris2.BindRobotList.contentUri;
        Cursor cursor;
        if (TextUtils.isEmpty(selectName)) {
            cursor = getContentResolver().query(uri, null, null, null, null);
        } else {
            String[] sql = {selectName};
            cursor = getContentResolver().query(uri, null, "robot_name=?", sql, null);
        }

        if (cursor != null) {
            cursor.moveToFirst();
            robotUid = null;
            while (robotUid == null & !cursor.isAfterLast()) {
                getUsingRobotInfo(cursor);
                cursor.moveToNext();
            }
            cursor.close();
            syncAccountTokens();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isAdmin", isAdmin).apply();
            getSharedPreferences("SHARE_PREF", MODE_PRIVATE).edit().putString("select_robot_name", robotName).apply();
            setupUI();
        } else {
            // A null cursor with a saved name drops the name and tries again with no filter.
            if (!TextUtils.isEmpty(selectName)) {
                getSharedPreferences("SHARE_PREF", MODE_PRIVATE).edit().remove("select_robot_name").apply();
                updateView("updateView");
            }
        }
    }

    /**
     * Replaces a saved selection that is no longer bound with the first robot in the list: saved
     * "B" with names [A, C] becomes "A". With no robots, nothing changes.
     */
    private void ensureSelectedRobot() {
        SharedPreferences pref = getSharedPreferences("SHARE_PREF", MODE_PRIVATE);
        String selectName = pref.getString("select_robot_name", "");
        if (robotNames == null || robotNames.length == 0) {
            return;
        }
        for (String name : robotNames) {
            if (TextUtils.equals(selectName, name)) {
                return;
            }
        }
        pref.edit().putString("select_robot_name", robotNames[0]).apply();
    }

    /**
     * Reads columns by position from a query with no projection, so it depends on the provider's
     * column order. For an "OK" robot whose setup is not complete it asks the server about setup
     * state at most once per 300000 ms (5 minutes), storing the time right after starting the
     * task. A "changeauth" row is marked accepted, then the list is reloaded and redrawn.
     */
    private void getUsingRobotInfo(final Cursor c) {
        robotName = c.getString(1);
        userName = c.getString(2);
        isAdmin = Boolean.valueOf(c.getString(3));
        robotUid = c.getString(4);
        String stateCondition = c.getString(5);
        userUuid = c.getString(7);
        familyName = c.getString(10);
        Log.d(TAG, "getUsingRobotInfo userstate: " + stateCondition);
        if (stateCondition != null) {
            switch (stateCondition) {
                case "OK": {
                    if (!CommonUtils2.isOOBECompleted(this, robotUid)) {
                        final String uid = robotUid;
                        SharedPreferences pref = getSharedPreferences("SHARE_PREF" + ", " + uid, Context.MODE_PRIVATE);
                        long lastGetOobeStatusTime = pref.getLong("last_get_oobe_status_time", 0);
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastGetOobeStatusTime > 300000) {
                            // Runs the status request on a background task.
                            AsyncTask<Void, Void, Void> fetchOobeStatus = new AsyncTask<Void, Void, Void>() {
                                protected Void fetchOobeStatus(Void... params) {
                                    Log.d(TAG, "getoobestatus");
                                    HttpClient.ProgressListener progressListener = new HttpClient.ProgressListener() {
                                        @Override
                                        public void onResponse(Bundle response) {
                                            try {
                                                String responseStr = response.getString("response");
                                                if (responseStr != null) {
                                                    Log.d(TAG, "onResponse: " + responseStr);
                                                    JSONObject jo = new JSONObject(responseStr);
                                                    // Only a status of "OK" with "isoobedone" equal to
                                                    // "Y" records use_getOOBEStatus in the robot's own
                                                    // preference file.
                                                    if ("OK".equals(jo.getString("status"))
                                                            && "Y".equals(jo.getString("isoobedone"))) {
                                                        getSharedPreferences("SHARE_PREF" + ", " + uid, Context.MODE_PRIVATE).edit().putBoolean("use_getOOBEStatus", true).apply();
                                                    }
                                                }
                                            } catch (JSONException | NullPointerException e) {
                                                Toast.makeText(MainActivity.this, getResources().getString(R.string.robot_intertnet_error), Toast.LENGTH_SHORT).show();
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onProgress(Integer... values) {
                                        }

                                    };
                                    try {
                                        ArServerHelper arServerHelper = new ArServerHelper(getApplicationContext());
                                        ArServerHelper.RobotApi robotApi = arServerHelper.getRobotApi();
                                        robotApi.checkOobeStatus(uid, userTicket, progressListener);
                                    } catch (ArServerHelper.ArServerException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                // doInBackground delegates to fetchOobeStatus, so the request is
                                // started off the UI thread.
                                @Override
                                protected Void doInBackground(Void... params) {
                                    return fetchOobeStatus(params);
                                }
                            };
                            fetchOobeStatus.execute();
                            pref.edit().putLong("last_get_oobe_status_time", currentTime).apply();
                        }
                    }
                    break;
                }
                case "changeauth":
                    updateUserState("acceptInvite");
                    loadUserData();
                    updateView("getUsingRobotInfo");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d("zxc", "onWindowFocusChanged, hasFocus = " + hasFocus);
    }

    /**
     * The account tokens persist the selection, so getAccountInfo restores robot_uid after a
     * restart.
     */
    private void syncAccountTokens() {
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType("com.teltario.account.robot.asusservice");
        if (accounts.length > 0) {
            am.setAuthToken(accounts[0], "useruuid", userUuid);
            am.setAuthToken(accounts[0], "username", userName);
            am.setAuthToken(accounts[0], "robot_uid", robotUid);
            am.setAuthToken(accounts[0], "robot_id", robotName);
            am.setAuthToken(accounts[0], "isadmin", String.valueOf(isAdmin));
        }
    }

    /**
     * Needs a non-empty cusid and ticket; the result of the contacts fetch is not used here.
     */
    private void syncPushTokens() {
        if (cusid == null || TextUtils.equals(cusid, "") || userTicket == null || TextUtils.equals(userTicket, ""))
            return;
        ContactsSyncer syncer = new ContactsSyncer(getBaseContext());
        syncer.fetchContacts(cusid, userTicket, new ContactsSyncer.SyncCallback() {
            @Override
            public void onSyncResult(int resultCode) {

            }
        });
    }

    /**
     * Collects the uids of robots this user administers, syncs their family lists one after
     * another, and syncs pending invites for the current robot.
     */
    private void syncFamilyInvites() {
        Log.d(TAG, "robotuid is: " + robotUid + " && accessToken is: " + userTicket);
        List<String> authedRobotUuids = new ArrayList<>();
        Cursor c = getContentResolver().query(ContentUris2.BindRobotList.contentUri,
                new String[]{"robot_uid"},
                "is_admin=?",
                new String[]{String.valueOf(true)},
                null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    authedRobotUuids.add(c.getString(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        }
        FamilySyncManager familySyncManager = new FamilySyncManager(this);
        syncFamilyData(familySyncManager, authedRobotUuids.toArray(new String[0]));
        new InviteSyncer(this).syncInvites(robotUid, userTicket, new InviteSyncer.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                if (resultCode != 2 && resultCode == 1) {
                    Log.d(TAG, "Sync family invitelist finished");
                }
            }
        });
    }

    /**
     * Takes the last uid, syncs it, and continues with the rest only when the result is 1, so any
     * other result stops the chain. Example [r1, r2, r3]: r3 first, then r2, then r1, then the
     * empty array logs completion.
     */
    private void syncFamilyData(final FamilySyncManager familySyncManager, String[] robotUuids) {
        if (robotUuids.length > 0) { // Has authorized robot
            String currentUuid = robotUuids[robotUuids.length - 1];
            String[] rest = new String[0];
            if (robotUuids.length > 1) {
                rest = new String[robotUuids.length - 1];
                System.arraycopy(robotUuids, 0, rest, 0, robotUuids.length - 1);
            }
            final String[] restClone = rest.clone();
            familySyncManager.syncFamily(currentUuid, new FamilySyncManager.SyncCallback() {
                @Override
                public void onSyncResult(int resultCode) {
                    if (resultCode == 1) {
                        Cursor countCursor = getContentResolver().query(ContentUris2.AuthorityManagementContacts.contentUri, new String[] {"user_name"}, null, null, null);
                        if (countCursor != null) {
                            Log.d("PPKK", "cursor.getCount() is: " + countCursor.getCount());
                            countCursor.close();
                        }
                        syncFamilyData(familySyncManager, restClone);
                    }
                }

                @Override
                public void onPhotoDownloaded(String photoPath) {

                }
            });
        } else {
            Log.d("PPKK", "完成sync family data");
        }
    }

    /**
     * An account left from before the tutorial was completed, with no first-time type recorded, is
     * logged out, removed and its local data cleared; needRelogin then sends onResume to login.
     */
    private void checkFirstTime() {
        Log.d(TAG, "firsttime");
        boolean hasFirstTimeType = getSharedPreferences("first_time_pre", MODE_PRIVATE).getInt("first_time_type", 0) != 0;
        SharedPreferences preferences = getSharedPreferences("first_time_pre", MODE_PRIVATE);
        isTutorialDone = preferences.getBoolean("is_tutorial_done", false);
        if ((!isTutorialDone && !hasFirstTimeType) & (cusid != null)) {
            needRelogin = true;
            LogoutHelper logoutHelper = new LogoutHelper(this);
            logoutHelper.logout(true);
            logoutHelper.removeAccount();
            logout(this);
        }
    }

    /**
     * Deletes every row from the seven local tables, with the bound-robot list last; this overload
     * does not touch the account.
     */
    private void logout(Context context) {
        context.getContentResolver().delete(ContentUris2.Contacts.contentUri, null, null);
        context.getContentResolver().delete(ContentUris2.CallLogs.contentUri, null, null);
        context.getContentResolver().delete(ContentUris2.HomecamHistory.contentUri, null, null);
        context.getContentResolver().delete(ContentUris2.RecordLog.contentUri, null, null);
        context.getContentResolver().delete(ContentUris2.NotificationCenter.contentUri, null, null);
        context.getContentResolver().delete(ContentUris2.AuthorityManagementContacts.contentUri, null, null);
        context.getContentResolver().delete(ContentUris2.BindRobotList.contentUri, null, null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("zxc", "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("zxc", "surfaceChanged");
    }

    /**
     * Detaches the callback only when a holder was stored in surfaceHolder.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("zxc", "surfaceDestroyed");
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
        }
    }

    /**
     * Starts the player held in mediaPlayer once it has finished preparing.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("zxc", "onPrepared");
        mediaPlayer.start();
    }

    /**
     * reset then release frees the player; setting the field to null makes the later call from
     * onDestroy do nothing after onPause.
     */
    private void releaseMediaPlayer(String from) {
        Log.d("zxc", "releaseMediaPlayer, from = " + from);
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Expanded: the list height is set to padding plus every row's unconstrained height plus
     * dividers between rows. Example: 3 rows of 96 px, padding 8 and 8, divider 2 gives 16 + 288 +
     * 4 = 308. Collapsed: height 0. Focus then moves to the robot-info item; with no adapter the
     * method returns before changing anything.
     */
    private void updateDrawerListHeight() {
        ListView drawerList = robotListView;
        ImageView drawerArrow = (ImageView) findViewById(R.id.robot_drawer_list_image);
        ListAdapter listAdapter = drawerList.getAdapter();
        if (listAdapter == null) {
            return;
        }
        if (robotListExpanded) {
            int totalHeight = drawerList.getPaddingTop() + drawerList.getPaddingBottom();
            drawerArrow.setImageResource(R.drawable.robot_asus_zenbomobile_cn_icon_up);
            for (int i = 0; i < listAdapter.getCount(); i++) {
                View child = listAdapter.getView(i, null, drawerList);
                if (child instanceof ViewGroup) {
                    child.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                child.measure(w, h);
                totalHeight += child.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = drawerList.getLayoutParams();
            params.height = totalHeight
                    + (drawerList.getDividerHeight() * (listAdapter.getCount() - 1));
            drawerList.setLayoutParams(params);
            findViewById(R.id.robotlist_divider_start).setVisibility(View.VISIBLE);
        } else {
            drawerArrow.setImageResource(R.drawable.robot_asus_zenbomobile_cn_icon_down);
            ViewGroup.LayoutParams params = drawerList.getLayoutParams();
            params.height = 0;
            drawerList.setLayoutParams(params);
            findViewById(R.id.robotlist_divider_start).setVisibility(View.INVISIBLE);
        }
        View focusView = findViewById(R.id.robot_drawer_robotInfo);
        focusView.setFocusable(true);
        focusView.setFocusableInTouchMode(true);
        focusView.requestFocus();
    }

    /**
     * Shows the message with a null title and a single dismiss button.
     */
    private void showMessageDialog(String message) {
        showAlertDialog(message, null);
    }

    private void showAlertDialog(String message, String title) {
        CustomDialogBuilder builder = new CustomDialogBuilder(MainActivity.this);
        builder.setPositiveButton(getResources().getString(R.string.robot_i_know), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setMessageText(message);
        builder.setTitleText(title);
        builder.create();
        builder.show();
    }

    /**
     * Closes an open drawer and hands the logout to LogoutActivity; unlike logout(Context), it
     * deletes no local tables here.
     */
    private void logout() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        Intent i = new Intent();
        i.setClass(this, LogoutActivity.class);
        startActivity(i);
    }

    /**
     * Updates user_state on every bound-robot row for the current robotUid.
     */
    private void updateUserState(String condition) {
        ContentValues cv = new ContentValues();
        cv.put("user_state", condition);
        getApplicationContext().getContentResolver().update(ContentUris2.BindRobotList.contentUri, cv,
                "robot_uid=?", new String[]{robotUid});
    }

    /**
     * Fills slot 0 with the current robot's uid when both the user uuid and the robot uid are
     * known, and with "" otherwise. Example ["", r1, r2] with robotUid r2 gives [r2, r1, r2].
     */
    private String[] getRobotUuids() {
        if (!robotUuids.isEmpty()) {
            if (userUuid != null && robotUid != null) {
                robotUuids.set(0, robotUid);
            } else {
                robotUuids.set(0, "");
            }
        }
        return robotUuids.toArray(new String[robotUuids.size()]);
    }

    private int getPendingCount() {
        return ContactQueries.getInstance().countUnreadMissedCalls(this);
    }

    /**
     * Badge count = unread notifications for slot 0 plus unread missed calls. 1 to 9 uses the
     * small background, 10 to 99 the medium width, 100 and up the wide one, and above 999 the text
     * becomes "999+" (1050 shows "999+"). The per-robot counts from index 1 on, each plus missed
     * calls, go to the drawer rows; with only the reserved slot, the rows get null counts.
     */
    private void refreshMessageBadges() {
        String[] uuidList = getRobotUuids();
        int[] countList = null, totalList = null;
        if (uuidList.length > 1) {
            countList = getRobotMessageCountList(uuidList);
        }

        if (countList != null && countList.length > 1) {
            boolean flag = false;
            for (int i = 1; i < uuidList.length; i++) {
                if (uuidList[0].equalsIgnoreCase(uuidList[i])) {
                    flag = true;
                    break;
                }
            }
            TextView countTV = (TextView) findViewById(R.id.tv_msg_count);
            View countBg = findViewById(R.id.rl_msg_count_bg);
            int pendingCount = getPendingCount();
            int count = countList[0] + pendingCount;
            if (count > 0) {
                String countText = String.valueOf(count);
                if (count >= 100) {
                    if (count > 999) {
                        countText = "999+";
                    }
                    countBg.setBackground(getResources().getDrawable(R.drawable.robot_notification_count_bg2));
                    countBg.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.robot_msg_count_width2);
                    countBg.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.robot_msg_count_height);
                } else if (count > 9 && count < 100) {
                    countBg.setBackground(getResources().getDrawable(R.drawable.robot_notification_count_bg2));
                    countBg.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.robot_msg_count_width3);
                    countBg.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.robot_msg_count_height);
                } else {
                    countBg.setBackground(getResources().getDrawable(R.drawable.robot_notification_count_bg));
                    countBg.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.robot_msg_count_width);
                    countBg.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.robot_msg_count_height);
                }
                countTV.setText(countText);
                countTV.setVisibility(View.VISIBLE);
                countBg.setVisibility(View.VISIBLE);
            } else {
                countTV.setVisibility(View.GONE);
                countBg.setVisibility(View.GONE);
            }
            totalList = Arrays.copyOfRange(countList, 1, countList.length);
            for (int i = 0; i < totalList.length; i++) {
                totalList[i] = totalList[i] + pendingCount;
            }
            for (int i = 0; i < countList.length; i++) {
                Log.d("zxc", "updateCounterUI, countList[" + i + "] = " + countList[i]);
            }
        }
        refreshRobotList(totalList);
    }

    /**
     * Counts unread notifications other than missed or busy video calls, newest first. A row is
     * added to each slot whose uid equals its cus_id, case ignored, and a row with an empty cus_id
     * is added to every slot. Example: uuids [r2, r1, r2] with one row for r2 gives [1, 0, 1].
     */
    private int[] getRobotMessageCountList(String[] uuidList) {
        for (int i = 0; i < uuidList.length; i++) {
            Log.d("zxc", "uuidList[" + i + "] = " + uuidList[i]);
        }
        int[] countList = new int[uuidList.length];
        Uri uri = ContentUris2.NotificationCenter.contentUri;
        String[] projection = {"cus_id", "category"};
        String selection = "is_read = ? AND category != ? AND category != ?";
        String[] selectionArgs = {"0",
                NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_MISSED_CALL.name(),
                NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_BUSY.name()};
        Cursor cursor = getContentResolver().query(uri,
                projection,
                selection,
                selectionArgs,
                "time DESC");
        if (cursor != null) {
            Log.d("zxc", "notification count = " + cursor.getCount());
            while (cursor.moveToNext()) {
                String cusId = cursor.getString(cursor.getColumnIndex("cus_id"));
                String category = cursor.getString(cursor.getColumnIndex("category"));
                Log.d("zxc", "CUS_ID = " + cusId);
                for (int i = 0; i < countList.length; i++) {
                    if (!TextUtils.isEmpty(uuidList[i]) && uuidList[i].equalsIgnoreCase(cusId)) {
                        countList[i] = countList[i] + 1;
                    }

                    if (cusId != null && cusId.equalsIgnoreCase("")) {
                        countList[i] = countList[i] + 1;
                    }
                }
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return countList;
    }

    /**
     * A new adapter is built on every call with the saved selection and counts. A row tap reads
     * the robot name from the tapped view, saves it as the selection, redraws, clears that robot's
     * data and asks the robot for its state. Tapping a different robot also hides the cards and
     * clears needLoad.
     */
    private void refreshRobotList(int[] unreadCount) {
        SharedPreferences pref = getSharedPreferences("SHARE_PREF", MODE_PRIVATE);
        String selectName = pref.getString("select_robot_name", null);
        ListAdapter adapter = new RobotDrawerListAdapter(this, robotNames, robotStates, selectName, unreadCount);
        robotListView.setAdapter(adapter);

        robotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("zxc","ConnectRobotList, onitemclicklistener");
                String selectRobotName = ((TextView) view.findViewById(R.id.robot_drawer_connectlist_adapter_name)).getText().toString();
                Log.d("zxc", "ConnectRobotList, onItemClick, selectRobotName = " + selectRobotName + "\nrobotName = " + robotName);
                if (!(TextUtils.isEmpty(selectRobotName) || TextUtils.isEmpty(robotName) || robotName.equalsIgnoreCase(selectRobotName))) {
                    switchNotificationLayout("clear");
                    needLoad = false;
                }
                // The account helper is disabled and given a callback that reloads and redraws
                // when its switch succeeds.
                accountHelper.enabled = false;
                accountHelper.setCallback(new AccountSwitchHelper.SwitchCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            loadUserData();
                            updateView("robotClick, ReloadUserDataCallback");
                        }
                    }
                });

                SharedPreferences pref = getSharedPreferences("SHARE_PREF", MODE_PRIVATE);
                pref.edit().putString("select_robot_name", ((TextView) view.findViewById(R.id.robot_drawer_connectlist_adapter_name)).getText().toString()).apply();
                updateView("ConnectRobotList.onItemClick");

                connectRobot(((TextView) view.findViewById(R.id.robot_drawer_connectlist_adapter_name)).getText().toString());
                sendRobotStateRequest();
            }
        });
        updateDrawerListHeight();
    }

    /**
     * Clears stored data for the named robot through RobotAccountSwitcher.
     */
    private void connectRobot(String robotName) {
        new RobotAccountSwitcher(getBaseContext(), robotName).clearRobotData();
    }

    /**
     * Runs only when the data-usage check allows it and no peer connection is open. It requests
     * cloud space and opens the caller screen with video off, home camera on and the saved
     * contacts JSON; an open connection shows a toast instead.
     */
    public void startHomeCam() {
        AnalyticsTracker.sendEvent(this, "HomeCam", "start homecam from homepage", "", null);
        DataUsageUtils.checkDataUsage(this, DataUsageUtils.DataUsageType.homecam, false, new DataUsageUtils.DataUsageCallback() {
            @Override
            public void onResult(boolean downloadAllowed) {
                if (downloadAllowed) {
                    if (RtcClient.getInstance().isPeerConnectionClosed()) {
                        new CloudSpaceRequester().requestCloudSpace(MainActivity.this);
                        Intent intent = new Intent(getApplicationContext(), CallerActivity.class);
                        String contactsJson = getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE).getString("ROBOT_ACCOUNT", null);

                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("enable_video", false);
                        intent.putExtra("enable_home_camera", true);
                        intent.putExtra("contacts", contactsJson);
                        startActivity(intent);
                    } else {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.hc_cant_turn_on_remote_control), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }


    /**
     * Uses the robot uid stored in the account token, not the robotUid field. The name comes from
     * the bound-robot table and stays the literal "robotName" when no row matches.
     */
    private void startVideoPhone() {
        AnalyticsTracker.sendEvent(this, "Video Phone", "start video phone from homepage", "", null);
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType("com.teltario.account.robot.asusservice");
        if (accounts.length > 0) {
            String robotName = "robotName";
            String robotUid = am.peekAuthToken(accounts[0], "robot_uid");
            Cursor cursor = getContentResolver().query(ContentUris2.BindRobotList.contentUri,
                    new String[]{"robot_name"},
                    "robot_uid=?",
                    new String[] {robotUid},
                    null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        robotName = cursor.getString(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
            VideoCallLauncher.launch(this, robotName, robotUid, true, true);
        }
    }

    /**
     * Serial -2 routes the call to the plain mode branch of updateTextViewState.
     */
    private void setWalkieTalkieMode(int mode) {
        updateTextViewState(mode, "", "", -2);
    }

    /**
     * Results (serial not -2 and above currentSerial) fill the text from the command and reply.
     * Mode changes and stale results fall into the second branch, where only the tip, recording,
     * offline, sending and not-received modes change text, so a stale MODE_DONE leaves the lines
     * as they are. Row visibility is then recomputed and the mode remembered.
     */
    private void updateTextViewState(int mode, String userCmd, String robotResponse, int serial) {
        Log.d("zxc", "updateTextViewState, mode = " + mode + ", cmd = " + userCmd + ", response = " + robotResponse
                + ", serial = " + serial + ", currentSerial = " + currentSerial);
        if (serial != -2 && serial > currentSerial) {
            if (mode == MODE_DONE) {
                Log.e("zxc", "updateTextViewState, cmd = " + userCmd + ", response = " + robotResponse + ", mPrevMode = " + previousMode);
                // After a tip, recording or error mode both lines are replaced. After sending or
                // an earlier result, a non-empty command or reply is merged into what is shown,
                // and an empty reply line gets the default response when only a command came.
                if (previousMode != MODE_DONE && previousMode != MODE_SENDING) {
                    userCmdText.setText(userCmd);
                    robotResponseText.setText(robotResponse);
                    currentSerial = serial;
                } else {
                    if (!TextUtils.isEmpty(userCmd)) {
                        userCmdText.setText(userCmd);
                        if (TextUtils.isEmpty(robotResponseText.getText().toString())) {
                            robotResponseText.setText(getResources().getString(R.string.robot_walkietalkie_default_response));
                        }
                        currentSerial = serial;
                    }
                    if (!TextUtils.isEmpty(robotResponse)) {
                        robotResponseText.setText(robotResponse);
                        currentSerial = serial;
                    }
                }
                findViewById(R.id.pb_waiting).setVisibility(View.GONE);
            } else if (mode == MODE_SENDING_TEXT) {
                robotResponseText.setText(getResources().getString(R.string.robot_walkietalkie_cmd_not_receive));
                userCmdText.setText("");
                findViewById(R.id.pb_waiting).setVisibility(View.GONE);
            } else if (mode == MODE_NOT_RECOGNIZE) {
                robotResponseText.setText(getResources().getString(R.string.robot_walkietalkie_cmd_not_recognized));
                userCmdText.setText("");
                if (!TextUtils.isEmpty(userCmd)) {
                    userCmdText.setText(userCmd);
                    currentSerial = serial;
                }
                findViewById(R.id.pb_waiting).setVisibility(View.GONE);
            }
        } else {
            if (mode == MODE_TIP) {
                userCmdText.setText(getResources().getString(R.string.robot_home_walkietalkie_text1));
                robotResponseText.setText(getResources().getString(R.string.robot_home_walkietalkie_text2));
                findViewById(R.id.pb_waiting).setVisibility(View.GONE);
            } else if (mode == MODE_RECORDING) {
                userCmdText.setText("");
                robotResponseText.setText("");
                findViewById(R.id.pb_waiting).setVisibility(View.GONE);
            } else if (mode == MODE_OFF_LINE) {
                robotResponseText.setText(getResources().getString(R.string.robot_walkietalkie_offline));
                userCmdText.setText("");
                findViewById(R.id.pb_waiting).setVisibility(View.GONE);
            } else if (mode == MODE_SENDING) {
                robotResponseText.setText(getResources().getString(R.string.robot_walkietalkie_listening));
                userCmdText.setText("");
                findViewById(R.id.pb_waiting).setVisibility(View.VISIBLE);
            } else if (mode == MODE_SENDING_TEXT) {
                robotResponseText.setText(getResources().getString(R.string.robot_walkietalkie_cmd_not_receive));
                userCmdText.setText("");
                findViewById(R.id.pb_waiting).setVisibility(View.GONE);
            }
        }

        // Empty lines hide their rows; the containers become INVISIBLE rather than GONE, so they
        // keep their layout space.
        if (!TextUtils.isEmpty(userCmdText.getText().toString())) {
            userCmdText.setVisibility(View.VISIBLE);
            findViewById(R.id.rl_cmd).setVisibility(View.VISIBLE);
        } else {
            userCmdText.setVisibility(View.GONE);
            findViewById(R.id.rl_cmd).setVisibility(View.INVISIBLE);
        }

        if (!TextUtils.isEmpty(robotResponseText.getText().toString())) {
            robotResponseText.setVisibility(View.VISIBLE);
            findViewById(R.id.rl_response).setVisibility(View.VISIBLE);
        } else {
            robotResponseText.setVisibility(View.GONE);
            findViewById(R.id.rl_response).setVisibility(View.INVISIBLE);
        }

        previousMode = mode;
    }

    /**
     * 15-second countdown with 1-second ticks; on finish it shows the not-received text and
     * re-enables the button. Cancelling any old timer first also re-enables the button until
     * startCountdown disables it again.
     */
    private void initCountdownTimer() {
        Log.d("zxc", "initCountdownTimer");
        cancelCountdown();
        countDownTimer = new CountDownTimer(15000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                MainActivity.this.millisUntilFinished = millisUntilFinished;
                Log.d("zxc", "millisUntilFinished = " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                Log.e("zxc", "initCountdownTimer, onFinish");
                setWalkieTalkieMode(MODE_SENDING_TEXT);
                cancelCountdown();
            }
        };
    }

    /**
     * The button stays disabled until a result, a failed upload or the timeout calls
     * cancelCountdown.
     */
    private void startCountdown() {
        if (countDownTimer != null) {
            countDownTimer.start();
        }
        findViewById(R.id.btn_walkietalkie).setEnabled(false);
    }

    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        findViewById(R.id.btn_walkietalkie).setEnabled(true);
    }

    /**
     * Acts only when both uids are non-empty and differ (case ignored). It looks up the new
     * robot's name, skipping rows whose uid is the text "NULL", and saves it as the selection;
     * with no matching row a null name is saved, which removes the key. A true result tells the
     * caller to redraw.
     */
    private boolean switchRobotByUid(String robotuid) {
        if (!(TextUtils.isEmpty(robotuid) || TextUtils.isEmpty(robotUid) || robotuid.equalsIgnoreCase(robotUid))) {
            Log.d("zxc", "switchRobotByRobotUID, robotuid = " + robotuid);
            String robotName = null;
            Cursor robotUidCursor = getContentResolver().query(
                    ContentUris2.BindRobotList.contentUri,
                    new String[]{"robot_name"},
                    "robot_uid!=? AND robot_uid=?",
                    new String[]{"NULL", robotuid},
                    null);
            if (robotUidCursor != null) {
                Log.d("zxc", "switchRobotByRobotUID, cursor.getCount() = " + robotUidCursor.getCount());
                while (robotUidCursor.moveToNext()) {
                    robotName = robotUidCursor.getString(robotUidCursor.getColumnIndex("robot_name"));
                }
                Log.d("zxc", "switchRobotByRobotUID, robotname = " + robotName);
                if (!robotUidCursor.isClosed()) {
                    robotUidCursor.close();
                }
            }

            getSharedPreferences("SHARE_PREF", MODE_PRIVATE).edit().putString("select_robot_name", robotName).apply();
            return true;
        }
        return false;
    }

    /**
     * Set while an announcement card waits, unless the user still has no bound robot; a completed
     * bind clears it.
     */
    private boolean announcementPending = false;

    /**
     * Registered in onResume and removed only in onDestroy, so a restore broadcast also reloads
     * the robot list while the activity is paused.
     */
    private final BroadcastReceiver restoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_RESTORE.name().equals(action)) {
                loadUserData();
                updateView("NOTIFICATION_ROBOT_RESTORE");
            }
        }
    };

    /**
     * for not clickable
     */
    public void disableCardTouch() {
        // Returning true consumes every touch on the card container, so touches never reach views
        // under it.
        findViewById(R.id.item_notification_card).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Callback that receives one text result.
     */
    public interface TextCallback {
        void onResult(String text);
    }

    boolean pendingFlag = false;

}
