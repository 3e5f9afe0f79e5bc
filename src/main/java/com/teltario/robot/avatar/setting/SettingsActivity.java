/*
 * Builds the robot settings screen: a role-dependent list of settings entries, a home-map scan
 * entry, and a battery panel whose button asks the robot to go charge or to cancel. onCreate reads
 * the bound-robot content provider twice. The first read collects robot names for the scan screen.
 * The second decides isSuperAdmin, which sets both the list entries and how click positions map to
 * screens. The battery panel is driven by chargeState, which is written by button clicks,
 * ChargeEvent and BatteryEvent subscribers, and the battery-info callback. setupChargeUi renders
 * chargeState and uses handler timers, counted by waitTime, to re-enable the button. EventBus
 * registration in onCreate must be paired with the unregister and handler cleanup in onDestroy.
 */
package com.teltario.robot.avatar.setting;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.analytics.AnalyticsTracker;
import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.HomeCamHelper;
import com.teltario.robot.avatar.MainActivity;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.event.BatteryEvent;
import com.teltario.robot.avatar.event.ChargeEvent;
import com.teltario.robot.commonlibs.CommonUtils2;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.homecam.utils.AuthTokenHelper;
import com.teltario.robot.slamremote.Direct.Scanner_tutorial;
import com.teltario.robot.slamremote.Direct.WifiApManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends Activity {
    private final String TAG = "SettingsActivity";
    /**
     * Starts true and stays true when no provider row matches the current robot and user. The list
     * built at the end of onCreate and the click mapping both read it, so it must not change
     * between them.
     */
    private boolean isSuperAdmin = true;
    /**
     * Created with the activity, so its posted runnables run on the main looper; onDestroy drops
     * every pending one.
     */
    private Handler handler = new Handler();
    private Button goChargeButton;
    /**
     * Raw battery level text from the battery-info JSON; it is parsed only when non-empty.
     */
    private String batteryLevel = "";
    private ImageView backButton, batteryImage, chargerImage;
    /**
     * Holds this activity; event callbacks use it for isFinishing checks, dialogs and toasts.
     */
    private Activity hostActivity;

    public SettingsActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_settings);
        Log.d(TAG, "onCreate");
        hostActivity = this;
        // Registration makes both onEvent subscribers live from here until onDestroy unregisters
        // them.
        EventBus.getDefault().register(this);

        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setColorFilter(getResources().getColor(R.color.robot_setting_actionbar_text));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Fills robotNames, which startScanHomemap and the 888 result branch iterate, so it must
        // run before any scan can be launched.
        loadRobotList();

        //check if admin
        String authTokens[] = AuthTokenHelper.getAuthTokens(SettingsActivity.this, "robot_uid", "useruuid");
        String selection = "robot_uid = ? AND user_uuid = ?";
        // String.valueOf turns a null token into the text "null", so query always receives two
        // non-null arguments.
        String[] selectionArgs = new String[]{String.valueOf(authTokens[0]), String.valueOf(authTokens[1])};
        String[] projection = null;
        String sortOrder = null;
        Cursor cursor = getContentResolver().query(ContentUris2.BindRobotList.contentUri, projection, selection, selectionArgs, sortOrder);
        String state = null;
        // Only the first matching row counts. A user_state of "OK" keeps super-admin rights, and
        // any other state removes them.
        if (cursor.moveToFirst()) {
            state = cursor.getString(cursor.getColumnIndexOrThrow("user_state"));
            Log.d(TAG, "user_state = " + state);
            if (state.equals("OK")) {
                isSuperAdmin = true;
            } else {
                isSuperAdmin = false;
            }
        }
        cursor.close();
        Log.d(TAG, "isSuperAdmin = " + isSuperAdmin);
        final ListView listview = (ListView) findViewById(R.id.lv_settings);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Intent intent = new Intent();
                // Positions must match the order listStr is filled below. An admin sees patrol(0),
                // scan(1), data use(2) and ringtone(3). Other users see only data use(0) and
                // ringtone(1), so position 0 opens DataUseActivity for them.
                if (isSuperAdmin) {
                    switch (position) {
                        case 0:
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(SettingsActivity.this, PatrolTimeActivity.class);
                            startActivity(intent);
                            AnalyticsTracker.sendEvent(hostActivity, "RegularPatrol", "", "press Regular Patrol button", null);
                            break;
                        case 1:
                            // Scanning goes through the permission check, so it may start now or
                            // only after the permission result arrives.
                            checkPermissionAndScan();
                            break;
                        case 2:
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(SettingsActivity.this, DataUseActivity.class);
                            startActivity(intent);
                            AnalyticsTracker.sendEvent(hostActivity, "DataUse", "", "press Data Use button", null);
                            break;
                        case 3:
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(SettingsActivity.this, RingtoneSettingActivity.class);
                            startActivity(intent);
                            AnalyticsTracker.sendEvent(hostActivity, "Ringtone", "", "press Ringtone button", null);
                            break;
                    }
                } else {
                    switch (position) {
                        case 0:
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(SettingsActivity.this, DataUseActivity.class);
                            startActivity(intent);
                            AnalyticsTracker.sendEvent(hostActivity, "DataUse", "", "press Data Use button", null);
                            break;
                        case 1:
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(SettingsActivity.this, RingtoneSettingActivity.class);
                            startActivity(intent);
                            AnalyticsTracker.sendEvent(hostActivity, "Ringtone", "", "press Ringtone button", null);
                            break;
                    }
                }
            }
        });
        // Insertion order here defines the click positions handled in the listener above; adding
        // or reordering entries needs the same change in both switch blocks.
        ArrayList<String> listStr = new ArrayList<>();
        if (isSuperAdmin) {
            listStr.add(getString(R.string.robot_settings_regular_patrol));
            listStr.add(getString(R.string.robot_settings_scan_homemap));
        }
        listStr.add(getString(R.string.robot_settings_datause));
        listStr.add(getString(R.string.robot_ringtone_setting));
        listview.setAdapter(new SettingsAdapter(this, listStr));
        // Binds the battery, charger and button views that setupChargeUi touches; battery results
        // and charge events dereference these views, so this must precede them.
        setupChargeButton();
    }


    /**
     * Build.VERSION_CODES.O is API 26, so only API 27 and above check fine location first. A
     * missing grant triggers a request with code 1, and the scan then starts from
     * onRequestPermissionsResult. Older devices scan at once.
     */
    private void checkPermissionAndScan() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            int locationsPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (locationsPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                startScanHomemap();
            }
        } else {
            startScanHomemap();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: grantResults.length = " + grantResults.length);
        // Only one permission is requested, so only the first result is checked. A denial or an
        // empty result array does nothing: no scan starts and no message appears.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) {
                startScanHomemap();
            }
        }
    }

    private ArrayList<String> robotArrayList;
    private WifiApManager wifiApManager;

    /**
     * The WifiApManager created here is what the Wi-Fi error dialog later uses. That dialog only
     * follows a scan launched with request code 8. The robot names are copied into a fresh list
     * for the "robotlist" extra on each call.
     */
    private void startScanHomemap() {
        wifiApManager = new WifiApManager(this);
        Intent i = new Intent(this, Scanner_tutorial.class);
        robotArrayList = new ArrayList<>();
        for (int j = 0; j < robotNames.length; j++) {
            robotArrayList.add(robotNames[j]);
        }
        i.putStringArrayListExtra("robotlist", robotArrayList);
        // Request code 8 makes onActivityResult route the scan screen's result codes 88 and 89 to
        // the Wi-Fi and GPS error dialogs.
        startActivityForResult(i, 8);
        AnalyticsTracker.sendEvent(hostActivity, "ScanHomemap", "", "press Scan Homemap button", null);
    }

    /**
     * One button acts as a toggle. In GO_CHARGE_IDLE or NO_DOCK_IDLE it moves to TRYING and sends
     * go-charge. In TRYING or MOVING it returns to IDLE and sends cancel. In DONE, AC or
     * NO_DOCK_AC a click does nothing, and setupChargeUi disables the button in those states
     * anyway. chargeState is set before setupChargeUi so the redraw shows the new state.
     */
    private void setupChargeButton() {
        batteryImage = (ImageView) findViewById(R.id.iv_zenbo_battery);
        chargerImage = (ImageView) findViewById(R.id.iv_zenbo_charger);
        goChargeButton = (Button) findViewById(R.id.btn_go_charge);
        goChargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNetworkAvailable()) {
                    switch (chargeState) {
                        case STATE_GO_CHARGE_IDLE:
                        case STATE_NO_DOCK_IDLE:
                            chargeState = STATE_GO_CHARGE_TRYING;
                            goCharge(SettingsActivity.this);
                            setupChargeUi();
                            AnalyticsTracker.sendEvent(hostActivity, "GoCharge", "Go charge", "", null);
                            break;
                        case STATE_GO_CHARGE_TRYING:
                        case STATE_GO_CHARGE_MOVING:
                            chargeState = STATE_GO_CHARGE_IDLE;
                            stopCharging(SettingsActivity.this);
                            // Clearing this flag stops the idle-state timer in setupChargeUi from
                            // re-enabling the button on its first tick, so it runs its counted
                            // waits instead.
                            getSharedPreferences("Gocharge_GCM", MODE_PRIVATE).edit().putBoolean("Gocharge_GCM", false).apply();
                            setupChargeUi();
                            AnalyticsTracker.sendEvent(hostActivity, "GoCharge", "stop charge", "", null);
                            break;
                    }
                } else {
                    (new CustomDialogBuilder(SettingsActivity.this))
                            .setTitleColor(R.color.robot_dialog_text)
                            .setMessageColor(R.color.robot_dialog_text)
                            .setButtonColor(R.color.robot_dialog_text)
                            .setPositiveButton(getResources().getString(R.string.act_settings),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            Intent intent = new Intent();
                                            // This action string equals
                                            // Settings.ACTION_WIFI_SETTINGS. Without a network no
                                            // message is sent and chargeState stays unchanged.
                                            intent.setAction("android.settings.WIFI_SETTINGS");
                                            startActivity(intent);
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.act_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                }
                            }).setTitle(getString(R.string.act_no_network_title)).setMessage(
                            getResources().getString(R.string.act_no_network_info)).show();
                }
            }
        });
    }

    /**
     * The first IDLE render after each resume enables the button at once. Later IDLE renders, such
     * as after a cancel, disable it and start the 3-second timer. onPause resets it so every
     * return to the foreground starts fresh.
     */
    private boolean isFirstIdle = true;

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // onResume already runs on the main thread, where runOnUiThread executes the runnable
        // immediately. Every resume therefore re-queries the battery state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateChargingUi();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        isFirstIdle = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Passing null removes all pending timer runnables, so none can touch the button after the
        // views are gone.
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }


    /**
     * Stays null until loadRobotList gets a non-null cursor.
     */
    private String[] robotNames;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");

        // Request 8 is the scan screen: result 88 shows the Wi-Fi dialog, 89 the GPS dialog, and
        // any other result is ignored. Request 888 returns from the Wi-Fi settings screen opened
        // by that dialog and relaunches the scan whatever the result code. Request 889 from the
        // GPS dialog reaches no branch, so the user has to pick scan again.
        if (requestCode == 8) {
            if (resultCode == 88) {
                Log.i(TAG, "requestCode = WIFI_SECOND_ERROR");

                showWifiErrorDialog();
            } else if (resultCode == 89) {
                Log.d(TAG, "onActivityResult: gps disable");
                showGpsErrorDialog();
            }
        } else if (requestCode == 888) {
            // Repeats the launch in startScanHomemap without recreating wifiApManager and without
            // the analytics event. It rebuilds the list from robotNames so the relaunched scan
            // gets the same names.
            Intent i = new Intent(this, Scanner_tutorial.class);
            Log.i(TAG, "requestCode = WIFI_IS_CORRECT");
            robotArrayList = new ArrayList<>();
            for (int j = 0; j < robotNames.length; j++) {
                robotArrayList.add(robotNames[j]);
            }
            i.putStringArrayListExtra("robotlist", robotArrayList);
            startActivityForResult(i, 8);
        }
    }

    /**
     * getString uses column indexes, so the projection order (name 0, state 1, uuid 2, uid 3) must
     * not change. A row is kept when its state is "acceptInvite", "OK" or "changeauth", whatever
     * its uuid; a null state is skipped and duplicates stay. Example: rows (A,"OK"), (B,null),
     * (C,"changeauth") give robotNames [A, C].
     */
    private void loadRobotList() {
        Log.d(TAG, "LoadUserData");

        Uri bindRobotListUri = ContentUris2.BindRobotList.contentUri;

        String[] projection = new String[]{"robot_name",
                "user_state",
                "user_uuid",
                "robot_uid"};

        String selection = null;
        Cursor cursor = getContentResolver().query(bindRobotListUri, projection, selection, null,
                null);

        ArrayList<String> robotlist = new ArrayList<String>();
        if (cursor != null) {

            while (cursor.moveToNext()) {

                String userstate = cursor.getString(1);
                String useruid = cursor.getString(2);
                if (userstate != null) {
                    if ((userstate.equals("acceptInvite")) | (userstate.equals("OK"))) {
                        if (useruid == null) {
                            robotlist.add(cursor.getString(0));
                        } else {
                            robotlist.add(cursor.getString(0));
                        }
                    } else if (userstate.equals("changeauth")) {
                        robotlist.add(cursor.getString(0));
                    }
                }

            }

            // Only the non-null cursor path assigns robotNames. An empty provider gives an empty
            // array, not null.
            robotNames = robotlist.toArray(new String[robotlist.size()]);
            cursor.close();
        }
    }

    /**
     * Returns without a dialog once the activity is destroyed. The dialog cannot be cancelled by
     * back or outside taps. Its positive button resets the AP state, turns Wi-Fi on and opens
     * Wi-Fi settings with code 888 so the scan restarts on return. Its negative button just closes
     * it.
     */
    private void showWifiErrorDialog() {
        if (this != null && this.isDestroyed()) {
            return;
        }
        if (this != null) {
            CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(this);
            customDialogBuilder.setTitleResource(R.string.slam_start_warning_title)
                    .setTitleColor(R.color.robot_dialog_text)
                    .setMessageResource(R.string.slam_start_warning_content)
                    .setMessageColor(R.color.robot_dialog_text)
                    .setButtonColor(R.color.robot_dialog_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.slam_btn_setup_wifi, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            wifiApManager.reconfigureApState();
                            wifiApManager.setWifiOn(true);
                            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 888);
                        }
                    })
                    .setNegativeButton(R.string.slam_hangup_scan, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }

    /**
     * Follows the Wi-Fi dialog's layout but sends the user to location settings with request 889,
     * which onActivityResult does not act on.
     */
    private void showGpsErrorDialog() {
        Log.d(TAG, "showGPSError: 1");
        if (this != null && this.isDestroyed()) {
            return;
        }
        Log.d(TAG, "showGPSError: 2");
        if (this != null) {
            CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(this);
            customDialogBuilder.setTitleResource(R.string.slam_start_gps_warning_title)
                    .setTitleColor(R.color.robot_dialog_text)
                    .setMessageResource(R.string.slam_start_gps_warning_content)
                    .setMessageColor(R.color.robot_dialog_text)
                    .setButtonColor(R.color.robot_dialog_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.slam_btn_setup_wifi, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "setPositiveButton onClick: ");
                            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(i, 889);
                        }
                    })
                    .setNegativeButton(R.string.slam_hangup_scan, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }

    /**
     * SELECT_ROBOT_NAME is read from SHARE_PREF and copied under SELECT_ROBOT_NAME_CHARGE each
     * time a battery-info result arrives.
     */
    public final String SHARE_PREF = "SHARE_PREF";
    public final String SELECT_ROBOT_NAME = "select_robot_name";
    public final String SELECT_ROBOT_NAME_CHARGE = "select_robot_name_charge";
    /**
     * Charge states run from -1 to 5. NO_DOCK_IDLE (-1) is only the value before the first battery
     * query. checkChargingStation resets the state to GO_CHARGE_IDLE (0), and NO_DOCK_AC (5) is
     * never assigned in this class.
     */
    private final int STATE_NO_DOCK_IDLE = -1;
    private final int STATE_GO_CHARGE_IDLE = 0;
    private final int STATE_GO_CHARGE_TRYING = 1;
    private final int STATE_GO_CHARGE_MOVING = 2;
    private final int STATE_GO_CHARGE_DONE = 3;
    private final int STATE_GO_CHARGE_AC = 4;
    private final int STATE_NO_DOCK_AC = 5;
    /**
     * Written by the click handler, ChargeEvent, both timers and the battery-info callback;
     * setupChargeUi and setBatteryLevel read it to pick the button state and battery icon.
     */
    private int chargeState = STATE_NO_DOCK_IDLE;
    private boolean hasChargingStation = false;
    /**
     * Set true only when MOVING is rendered; the TRYING timer polls it to learn that the robot
     * started moving.
     */
    private boolean isChargeStart = false;
    /**
     * Counts timer ticks and is shared by the IDLE and TRYING timers, so starting either one
     * resets the other's count. Each timer tests for 2 before incrementing, so the decision falls
     * on the third tick: 9 s for the IDLE timer and 15 s for the TRYING timer.
     */
    private int waitTime = 0;

    /**
     * Reads the customer id, robot uid and user ticket from the first account of the given type.
     * If any is empty it returns without sending. The caller has already set TRYING, so the TRYING
     * timer reverts the button after about 15 s. Push send errors and JSON errors are only
     * printed.
     */
    public void goCharge(Context context) {
        Log.e(TAG, "goCharge");

        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        String cusId = null;
        String robotUid = null;
        String userTicket = null;

        if (accounts.length > 0) {
            cusId = accountManager.peekAuthToken(accounts[0], "cusid");
            robotUid = accountManager.peekAuthToken(accounts[0], "robot_uid");
            userTicket = accountManager.peekAuthToken(accounts[0], "userticket");
        }

        if (TextUtils.isEmpty(cusId)
                || TextUtils.isEmpty(robotUid)
                || TextUtils.isEmpty(userTicket)) {
            return;
        }

        ArServerHelper arServerHelper = new ArServerHelper(context);
        ArServerHelper.UserApi userApi = arServerHelper.getUserApi();
        try {
            JSONObject content = new JSONObject();
            content.put("category", NotificationHelper.RobotEvent.ACTION_GO_CHARGE.name());
            content.put("type", 2);
            content.put("title", "");
            content.put("content", "");
            content.put("packageName", "com.teltario.robot.avatar");
            content.put("className", "com.teltario.robot.avatar.service.GoChargeReplyService");
            // The extra is nested JSON serialised to a string, holding the send time in epoch
            // milliseconds.
            content.put("extra",
                    new JSONObject().put("timestamp", System.currentTimeMillis()).toString());
            // app version
            content.put("app_version", CommonUtils2.getAppVersion(this));

            try {
                // The callback only logs the HTTP state and body; the robot's actual progress
                // arrives later as ChargeEvent posts.
                userApi.sendPushMessage(cusId, robotUid, "NA", content.toString(), "com.teltario.robot.communicator",
                        "Y", userTicket,
                        new HttpClient.ProgressListener() {
                            @Override
                            public void onResponse(final Bundle result) {
                                if (result != null) {
                                    Log.d(TAG, "goCharge, sendPushMessageCallback, responseCode = "
                                                + result.getInt("http_response_state")
                                                + ", response = " + result.getString("response"));
                                }
                            }

                            @Override
                            public void onProgress(final Integer... progress) {

                            }
                        });
            } catch (ArServerHelper.ArServerException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same token and send path as goCharge, with a cancel category and no target package, reply
     * class or extra. It also returns silently when a token is missing, after the caller has
     * already switched the UI to IDLE.
     */
    private void stopCharging(Context context) {
        Log.e(TAG, "stopCharging");

        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        String cusId = null;
        String robotUid = null;
        String userTicket = null;

        if (accounts.length > 0) {
            cusId = accountManager.peekAuthToken(accounts[0], "cusid");
            robotUid = accountManager.peekAuthToken(accounts[0], "robot_uid");
            userTicket = accountManager.peekAuthToken(accounts[0], "userticket");
        }

        if (TextUtils.isEmpty(cusId)
                || TextUtils.isEmpty(robotUid)
                || TextUtils.isEmpty(userTicket)) {
            return;
        }

        ArServerHelper arServerHelper = new ArServerHelper(context);
        ArServerHelper.UserApi userApi = arServerHelper.getUserApi();
        try {
            JSONObject content = new JSONObject();
            content.put("category", NotificationHelper.RobotEvent.ACTION_CANCEL_GO_CHARGE.name());
            content.put("type", 2);
            content.put("title", "");
            content.put("content", "");
            // app version
            content.put("app_version", CommonUtils2.getAppVersion(this));

            try {
                userApi.sendPushMessage(cusId, robotUid, "NA", content.toString(), "com.teltario.robot.communicator",
                        "Y", userTicket,
                        new HttpClient.ProgressListener() {
                            @Override
                            public void onResponse(final Bundle result) {
                                if (result != null) {
                                    Log.d(TAG, "stopCharging, sendPushMessageCallback, responseCode = "
                                                + result.getInt("http_response_state")
                                                + ", response = " + result.getString("response"));
                                }
                            }

                            @Override
                            public void onProgress(final Integer... progress) {

                            }
                        });
            } catch (ArServerHelper.ArServerException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the event source to a charge state. Only "low_battery", "ischarging" and "isbusy" carry
     * a failure message. "ischarging" becomes DONE, "move_to_station" becomes MOVING, and every
     * other listed source returns to GO_CHARGE_IDLE. An unknown source leaves chargeState
     * unchanged but still redraws.
     */
    @Subscribe
    public void onEvent(ChargeEvent chargeEvent) {
        Log.d(TAG, "onChargingStateEvent, from = " + chargeEvent.getFrom());

        String failMessage = "";
        final String iKnow = getResources().getString(R.string.robot_i_know);
        switch (chargeEvent.getFrom()) {
            case "low_battery":
                chargeState = STATE_GO_CHARGE_IDLE;
                failMessage = getResources().getString(R.string.robot_charge_fail_lowpower);
                break;
            case "ischarging":
                chargeState = STATE_GO_CHARGE_DONE;
                failMessage = getResources().getString(R.string.robot_charge_fail_ischarging);
                break;
            case "gocharge_end":
                chargeState = STATE_GO_CHARGE_IDLE;
                break;
            case "gocharge_bumping":
            case "gocharge_jamming":
            case "no_chargingstation":
            case "no_buy_chargingstation":
            case "gocharge_success":
                chargeState = STATE_GO_CHARGE_IDLE;
                break;
            case "isbusy":
                chargeState = STATE_GO_CHARGE_IDLE;
                failMessage = getResources().getString(R.string.robot_charge_fail_isbusy);
                break;
            case "move_to_station":
                chargeState = STATE_GO_CHARGE_MOVING;
                break;
            default:
                break;
        }
        final Activity activity = hostActivity;
        final String msg = failMessage;
        // isFinishing is checked again inside the runnable because the activity can start
        // finishing between posting and running.
        if (!activity.isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing() && !TextUtils.isEmpty(msg)) {
                        Log.d(TAG, "ChargingStateEvent alertDialog");
                        // show a message while go charge fail
                        showChargeFailDialog(hostActivity, msg, hostActivity.getResources().getString(R.string.robot_charge_fail_title),
                                iKnow, null);
                    }
                    // The redraw runs even without a message; for "move_to_station" it starts the
                    // animation and sets isChargeStart, which lets the pending TRYING timer
                    // re-enable the button.
                    setupChargeUi();
                }
            });
        }
    }

    /**
     * The event's contents are only logged; any battery event triggers a full re-query through
     * updateChargingUi.
     */
    @Subscribe
    public void onEvent(BatteryEvent batteryEvent) {
        Log.d(TAG, "onBatteryEvent, from = " + batteryEvent.getFrom());

        if (!hostActivity.isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateChargingUi();
                }
            });
        }
    }

    private void updateChargingUi() {
        Log.d(TAG, "updateChargingUI");

        checkChargingStation();
    }

    /**
     * Sets GO_CHARGE_IDLE before the asynchronous request, so clicks act as idle until the result
     * lands. A state of "idle" gives IDLE, "charging" gives DONE and "charging_ac" gives AC; any
     * other state keeps the current value. An empty result changes nothing on screen. Example:
     * {"batteryLevel":"42","state":"charging"} gives DONE, and the icon turns to charging.
     */
    private void checkChargingStation() {
        Log.d(TAG, "checkChargingStation");

        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType("com.teltario.account.robot.asusservice");
        String robotUid = null;
        String userTicket = null;

        if (accounts.length > 0) {
            robotUid = manager.peekAuthToken(accounts[0], "robot_uid");
            userTicket = manager.peekAuthToken(accounts[0], "userticket");
        }
        chargeState = STATE_GO_CHARGE_IDLE;

        HomeCamHelper.requestBatteryInfo(SettingsActivity.this, robotUid, userTicket,
                new MainActivity.TextCallback() {
                    @Override
                    public void onResult(String result) {
                        Log.d(TAG, "checkChargingStation, result = " + result);

                        // The selected robot name is copied even when the result is empty or fails
                        // to parse.
                        String name = getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE).getString(SELECT_ROBOT_NAME, "");
                        getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE).edit()
                                .putString(SELECT_ROBOT_NAME_CHARGE, name).apply();

                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject object = new JSONObject(result);
                                batteryLevel = object.optString("batteryLevel");
                                String status = object.optString("state");

                                String targetTag = object.optString("chargingStationTag");
                                hasChargingStation = TextUtils.isEmpty(targetTag) ? false : true;

                                if (status.equalsIgnoreCase("idle")) {
                                    chargeState = STATE_GO_CHARGE_IDLE;
                                } else if (status.equalsIgnoreCase("charging")) {
                                    chargeState = STATE_GO_CHARGE_DONE;
                                } else if (status.equalsIgnoreCase("charging_ac")) {
                                    chargeState = STATE_GO_CHARGE_AC;
                                }

                                if (!TextUtils.isEmpty(batteryLevel)) {
                                    // setBatteryLevel reads chargeState, so the state must be
                                    // assigned above before this call for the charging icon to
                                    // appear.
                                    setBatteryLevel(Integer.valueOf(batteryLevel));
                                }

                                setupChargeUi();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * The button is first made visible and enabled, and each state then adjusts it. IDLE shows "go
     * charge" and may start a 3 s timer. TRYING shows "cancel" disabled with a 5 s timer. MOVING
     * shows "cancel" enabled. DONE and AC show "go charge" disabled. NO_DOCK_IDLE keeps the
     * current look.
     */
    private void setupChargeUi() {
        Log.d(TAG, "setupChargeUI");

        goChargeButton.setVisibility(View.VISIBLE);
        goChargeButton.setEnabled(true);
        switch (chargeState) {
            case STATE_GO_CHARGE_IDLE:
                Log.d(TAG, "STATE_GO_CHARGE_IDLE");
                chargerImage.setBackgroundResource(R.drawable.asus_zenbomobile_cn_pic_zenbo);
                goChargeButton.setBackgroundResource(R.drawable.asus_zenbomobile_cn_btn_battery);
                goChargeButton.setText(R.string.robot_settings_battery_go_charge);
                // A later IDLE render (for example after cancelling or a finished event) greys the
                // button out until the timer below re-enables it.
                if (isFirstIdle) {
                    goChargeButton.setEnabled(true);
                    goChargeButton.setAlpha(1f);
                    isFirstIdle = false;
                } else {
                    waitTime = 0;
                    goChargeButton.setEnabled(false);
                    goChargeButton.setAlpha(0.3f);

                    // wait 3s then check button
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A true "Gocharge_GCM" flag re-enables the button on the first tick
                            // (3 s). Otherwise the third tick (9 s) does. In either case AC leaves
                            // it disabled, and the timer ends without rescheduling.
                            if (getSharedPreferences("Gocharge_GCM", MODE_PRIVATE).getBoolean("Gocharge_GCM", false)) {
                                if (chargeState != STATE_GO_CHARGE_AC) {
                                    goChargeButton.setEnabled(true);
                                    goChargeButton.setAlpha(1f);
                                    handler.removeCallbacks(this);
                                    Toast.makeText(hostActivity, getString(R.string.robot_settings_gocharge_cancel), Toast.LENGTH_SHORT).show();
                                }
                            } else if (waitTime == 2) {
                                if (chargeState != STATE_GO_CHARGE_AC) {
                                    goChargeButton.setEnabled(true);
                                    goChargeButton.setAlpha(1f);
                                    handler.removeCallbacks(this);
                                    Toast.makeText(hostActivity, getString(R.string.robot_settings_gocharge_cancel), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                waitTime++;
                                handler.postDelayed(this, 3000);
                            }
                        }
                    }, 3000);
                }
                break;
            case STATE_GO_CHARGE_MOVING:
                Log.d(TAG, "STATE_GO_CHARGE_MOVING");
                // Marks that movement began so a TRYING timer still pending sees it and re-enables
                // the button.
                isChargeStart = true;
                updateChargingAnimation();
                goChargeButton.setEnabled(true);
                goChargeButton.setAlpha(1f);
                goChargeButton.setText(R.string.robot_settings_battery_cancel);
                goChargeButton.setBackgroundResource(R.drawable.asus_zenbomobile_cn_btn_battery_r);
                break;
            // Cancel is disabled while the go-charge request is in flight. If MOVING is seen at
            // any 5 s tick, the button is re-enabled. Otherwise the third tick (15 s) returns to
            // IDLE with "go charge", unless the state is AC.
            case STATE_GO_CHARGE_TRYING:
                Log.d(TAG, "STATE_GO_CHARGE_TRYING");
                isChargeStart = false;
                waitTime = 0;
                goChargeButton.setText(R.string.robot_settings_battery_cancel);
                goChargeButton.setBackgroundResource(R.drawable.asus_zenbomobile_cn_btn_battery_r);
                goChargeButton.setEnabled(false);
                goChargeButton.setAlpha(0.3f);

                // wait 5s then check button
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isChargeStart) {
                            goChargeButton.setEnabled(true);
                            goChargeButton.setAlpha(1f);
                            handler.removeCallbacks(this);
                            Log.d(TAG, "isChargeStart = " + isChargeStart);
                            return;
                        } else if (waitTime == 2) {
                            if (chargeState != STATE_GO_CHARGE_AC) {
                                chargeState = STATE_GO_CHARGE_IDLE;
                                goChargeButton.setBackgroundResource(R.drawable.asus_zenbomobile_cn_btn_battery);
                                goChargeButton.setText(R.string.robot_settings_battery_go_charge);
                                goChargeButton.setEnabled(true);
                                goChargeButton.setAlpha(1f);
                                handler.removeCallbacks(this);
                            }
                        } else {
                            waitTime++;
                            handler.postDelayed(this, 5000);
                        }
                        Log.d(TAG, "waitTime = " + waitTime);
                    }
                }, 5000);
                break;
            case STATE_GO_CHARGE_DONE:
                Log.d(TAG, "STATE_GO_CHARGE_DONE");
                // Sets the static charging picture; the animated drawable is used only for MOVING.
                updateChargingAnimation();
                goChargeButton.setText(getResources().getText(R.string.robot_settings_battery_go_charge));
                goChargeButton.setBackgroundResource(R.drawable.asus_zenbomobile_cn_btn_battery);
                goChargeButton.setAlpha(0.3f);
                goChargeButton.setEnabled(false);
                break;
            case STATE_GO_CHARGE_AC:
                Log.d(TAG, "STATE_GO_CHARGE_AC");
                goChargeButton.setText(getResources().getText(R.string.robot_settings_battery_go_charge));
                goChargeButton.setBackgroundResource(R.drawable.asus_zenbomobile_cn_btn_battery);
                goChargeButton.setAlpha(0.3f);
                goChargeButton.setEnabled(false);
                break;
            // Leaves the text and background from the layout or the previous render, with the
            // button enabled by the lines above the switch.
            case STATE_NO_DOCK_IDLE:
                Log.d(TAG, "STATE_NO_DOCK_IDLE");
                break;
            case STATE_NO_DOCK_AC:
                Log.d(TAG, "STATE_NO_DOCK_AC");
                goChargeButton.setEnabled(false);
                goChargeButton.setAlpha(0.3f);
                break;
            default:
                break;
        }
    }

    /**
     * Always sets the static charging picture first. MOVING replaces it with
     * robot_settings_gocharge and starts it, so that resource must be an animation-list drawable
     * or the cast fails.
     */
    private void updateChargingAnimation() {
        chargerImage.setBackgroundResource(R.drawable.asus_zenbomobile_cn_pic_charging);
        if (chargeState == STATE_GO_CHARGE_MOVING) {
            chargerImage.setBackgroundResource(R.drawable.robot_settings_gocharge);
            ((AnimationDrawable)chargerImage.getBackground()).start();
            Log.d(TAG, "STATE_GO_CHARGE_MOVING");
        }
    }

    /**
     * Icon bands: up to 8, 9–25, 26–50, 51–75, then above 75; values at or below 0 use the lowest
     * band. For example, 42 picks the 50 icon. DONE, AC and NO_DOCK_AC then replace it with the
     * charging icon.
     */
    private void setBatteryLevel(int level) {
        // battery icon
        Log.d(TAG, "setBatteryLevel level = " + level);
        if (level <= 8) {
            batteryImage.setImageResource(R.drawable.asus_zenbomobile_cn_icon_battery_8);
        } else if (level > 8 && level <= 25) {
            batteryImage.setImageResource(R.drawable.asus_zenbomobile_cn_icon_battery_25);
        } else if (level > 25 && level <= 50) {
            batteryImage.setImageResource(R.drawable.asus_zenbomobile_cn_icon_battery_50);
        } else if (level > 50 && level <= 75) {
            batteryImage.setImageResource(R.drawable.asus_zenbomobile_cn_icon_battery_75);
        } else {
            batteryImage.setImageResource(R.drawable.asus_zenbomobile_cn_icon_battery_100);
        }
        if (chargeState == STATE_GO_CHARGE_DONE || chargeState == STATE_GO_CHARGE_AC || chargeState == STATE_NO_DOCK_AC) {
            batteryImage.setImageResource(R.drawable.asus_zenbomobile_cn_icon_battery_charging);
        }
    }

    // show a message while go charge fail
    private void showChargeFailDialog(Activity act, String message, String title, String oneButton, String twoButton) {
        // Both buttons only cancel the dialog. The negative button is added only when twoButton is
        // non-null; the ChargeEvent handler passes null, so its failure dialog has a single
        // acknowledge button.
        CustomDialogBuilder builder = new CustomDialogBuilder(act);
        builder.setTitleColor(R.color.robot_dialog_text)
                .setMessageColor(R.color.robot_dialog_text)
                .setButtonColor(R.color.robot_dialog_text)
                .setMessageText(message)
                .setTitleText(title)
                .setPositiveButton(oneButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        if (twoButton != null) {
            builder.setNegativeButton(twoButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        builder.show();
    }

    /**
     * Counts a connecting network as available, so a click may send a push message before the link
     * is fully up.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Each row shows one string through a view holder. getItemId always returns 0, so the click
     * listener must rely on position, never id.
     */
    class SettingsAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<String> items;

        public SettingsAdapter(Context context, ArrayList<String> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder itemViewHolder;
            // A fresh row is inflated and its TextView cached in the tag; a recycled row reuses
            // the cached TextView and only gets new text.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.robot_settings_item, parent, false);
                itemViewHolder = new ItemViewHolder();
                itemViewHolder.categoryText = ((TextView) convertView.findViewById(R.id.tv_category));

                convertView.setTag(itemViewHolder);
            } else {
                itemViewHolder = (ItemViewHolder) convertView.getTag();
            }
            itemViewHolder.categoryText.setText(this.items.get(position));

            return convertView;
        }

        class ItemViewHolder {
            TextView categoryText;
        }
    }
}
