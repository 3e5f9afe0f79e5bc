/*
 * Runs an outgoing home-camera call screen. onCreate first checks the write-settings permission,
 * then reads call options from the launching intent and the stored auth tokens, builds a
 * CallRequest and adds a HomeCameraCallerControlFragment under a fixed tag. Lifecycle callbacks,
 * broadcast receivers and the EventBus subscriber look that fragment up by tag and pass work to
 * it: hanging up, showing a hangup dialog or switching the audio route. State is shared through
 * the static active and cloudAvailableSpace fields and a "calling" flag in shared preferences,
 * which is set true once the call is set up and false again in onDestroy. Four receivers are
 * registered on the application context in onResume and unregistered in onPause, while the
 * connectivity receiver lives from onCreate to onDestroy.
 */
package com.teltario.robot.homecam.activity;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.robot.commonlibs.event.EventMessage;
import com.teltario.robot.commonlibs.permission.ForceSystemPermissionActivity;
import com.teltario.robot.commonlibs.permission.PermissionUtils;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.homecam.R;
import com.teltario.robot.homecam.fragment.HomeCameraCallerControlFragment;
import com.teltario.robot.homecam.utils.AuthTokenHelper;
import com.teltario.robotrtcsdk.model.CallRequest;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CallerActivity extends RobotAvatarActivity {
    private static final String TAG = "CallerActivity";
    /**
     * Every fragment lookup in this class uses this tag, so it must match the tag passed to
     * fragmentTransaction.add in onCreate.
     */
    private final String fragmentTag = "TAG_FRAGMENT_CALLER";
    private final String wakeLockTag = "homecam_wake_lock";
    /**
     * Stays null when onCreate finishes early, which is why onDestroy checks for null before
     * releasing it.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiReceiver wifiReceiver;
    private ScreenBroadcastReceiver screenReceiver = null;
    private HeadSetReceiver headSetReceiver = null;
    private BlueToothHeadSetReceiver blueToothReceiver = null;
    private HangupBroadcastReceiver hangupReceiver = null;

    /**
     * Static, so it is shared by every instance; onDestroy puts it back to this same starting
     * value.
     */
    public static long cloudAvailableSpace = -2;
    /**
     * True from onCreate until onDestroy; static, so it tells other code whether a caller screen
     * currently exists.
     */
    public static boolean active = false;
    /**
     * Receivers are registered on this context rather than on the activity; it is set to null in
     * onDestroy, after the last unregister in onPause.
     */
    private Context appContext;
    private boolean hasFocus = false;
    /**
     * When true, the next onStop clears it instead of hanging up, so one stop is tolerated for
     * calls started over the lock screen.
     */
    private boolean fromLockScreen = false;//call phone from lock screen

    /**
     * Makes the fragment's adjustEditArea run only on the first focus change.
     */
    private boolean firstWindowFocus = true;

    /**
     * Empty override: permission results are not acted on here, because missing write-settings
     * access is handled by redirecting in onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        Log.d(TAG, "onCreate");
        // Registered before any early return, because onDestroy always unregisters and would
        // otherwise unregister an object that was never registered.
        EventBus.getDefault().register(this);

        appContext = getApplicationContext();

        // Created here so the null checks in onPause pass; each is registered in onResume and
        // unregistered in onPause, keeping the pairs balanced.
        screenReceiver = new ScreenBroadcastReceiver();
        headSetReceiver = new HeadSetReceiver();
        blueToothReceiver = new BlueToothHeadSetReceiver();
        hangupReceiver = new HangupBroadcastReceiver();

        // When write-settings access is denied, the original intent travels as "goto_intent" to
        // ForceSystemPermissionActivity and this screen finishes. The return skips the
        // connectivity receiver, so wifiReceiver stays null and onDestroy skips its unregister.
        if (PermissionUtils.warnIfWriteSettingsDenied(this)) {
            Intent i = new Intent();
            i.setClassName(getApplicationContext().getPackageName(),
                    ForceSystemPermissionActivity.class.getName());
            i.putExtra("manage_action",
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
            i.putExtra("goto_intent", getIntent());
            startActivity(i);
            finish();
            return;
        }

        //get fromLockScreen
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Checked once at creation; the result only changes how the first onStop behaves.
        if (km.inKeyguardRestrictedInputMode()) {
            fromLockScreen = true;
            Log.d("zxc", "CallerActivity, fromLockScreen = " + fromLockScreen);
        } else
        {
            fromLockScreen = false;
            Log.d("zxc", "CallerActivity, fromLockScreen = " + fromLockScreen);
        }

        if (getIntent() != null) {
            String parent = getIntent().getStringExtra("contacts");
            boolean enableVideo = getIntent().getBooleanExtra(
                    "enable_video", false);
            boolean enableHomeVideo = getIntent().getBooleanExtra(
                    "enable_home_camera", true);
            // A missing extra defaults to 2, and the next step folds any value other than 1 into
            // 2; for example 0 or 5 both become 2.
            int type = getIntent().getIntExtra("type", 2);
            Log.i(TAG, "----------------type = " + type);
            type = (type == 1) ? 1 : 2;
            //get the user's auth tokens
            String[] authTokens = AuthTokenHelper.getAuthTokens(this,
                    "userticket", "robot_uid",
                    "username", "cusid", "useruuid");
            // Only the first two tokens are required. Without them no call is set up and the
            // activity finishes.
            if (authTokens[0] != null && authTokens[1] != null) {
                //volume keys control the voice call stream
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

                // Lets the call screen appear over the keyguard, turn the display on and keep it
                // on for the whole call.
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

                PowerManager pm = (PowerManager) getApplicationContext()
                        .getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running even if the screen goes off; onDestroy
                // releases it if it is still held.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        wakeLockTag);
                wakeLock.acquire();

                SharedPreferences sharedPreferences = getSharedPreferences("videophone_share_pref", Context.MODE_PRIVATE);

                //mark a call as in progress
                sharedPreferences.edit().putBoolean("videophone_share_pref_calling", true).commit();

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();

                // An empty or missing "contacts" extra falls back to the robot uid, so the call
                // target defaults to the user's own robot.
                parent = TextUtils.isEmpty(parent) ? authTokens[1] : parent;
                CallRequest request = new CallRequest(authTokens[0], parent,
                        "type_home_cam");
                JsonObject extra = new JsonObject();
                extra.addProperty("video_call", enableVideo);
                extra.addProperty("home_camera", enableHomeVideo);
                extra.addProperty("robotuid", authTokens[1]);
                extra.addProperty("nickname", authTokens[2]);
                extra.addProperty("cusid", authTokens[3]);
                extra.addProperty("uuid", authTokens[4]);
                extra.addProperty("type", type);
                request.setExtra(extra);
                // The fragment fills the whole content view, and fragmentTag is what every later
                // lookup in this class relies on.
                fragmentTransaction.add(
                        android.R.id.content,
                        new HomeCameraCallerControlFragment.Builder().build("Daddy",
                                request), fragmentTag);

                // Back presses are routed to the fragment by onBackPressed, which decides how the
                // call ends.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } else {
                finish();
            }
        } else {
            finish();
        }

        // Registered for the whole activity lifetime, unlike the other receivers, so connectivity
        // loss is noticed even while paused.
        wifiReceiver = new WifiReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, filter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent()");
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Only a lock acquired in onCreate, and still held, is released.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        //mark the call as finished
        SharedPreferences sharedPreferences = getSharedPreferences("videophone_share_pref", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("videophone_share_pref_calling", false).commit();

        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }

        EventBus.getDefault().unregister(this);

        // Resetting the statics here lets the next instance start from the same values as a fresh
        // launch.
        cloudAvailableSpace = -2;
        active = false;
        appContext = null;
    }

    @Override
    public void onBackPressed() {
        HomeCameraCallerControlFragment fragment = (HomeCameraCallerControlFragment) getSupportFragmentManager()
                .findFragmentByTag(fragmentTag);
        // With the fragment present, back goes to its handler; without it the default back
        // behaviour runs.
        if (fragment != null) {
            fragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Registered on every resume and removed in onPause, so the receivers only react while
        // this screen is in the foreground.
        registerScreenReceiver();
        registerHeadSetReceiver();
        registerBlueToothReceiver();
        registerHangupReceiver();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause, mHasFocus = " + hasFocus);
        super.onPause();
        if (screenReceiver != null) {
            appContext.unregisterReceiver(screenReceiver);
        }

        if (headSetReceiver != null) {
            appContext.unregisterReceiver(headSetReceiver);
        }

        if (blueToothReceiver != null) {
            appContext.unregisterReceiver(blueToothReceiver);
        }

        if (hangupReceiver != null) {
            appContext.unregisterReceiver(hangupReceiver);
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        Log.d("zxc", "onStop, fromLockScreen = " + fromLockScreen);
        // Only the first stop after a lock-screen launch is tolerated. The flag is then cleared,
        // and any later stop hangs the call up.
        if(fromLockScreen == true) {
            fromLockScreen = false;
        }
        else {
            hangUp();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        this.hasFocus = hasFocus;
        Log.d(TAG, "onWindowFocusChanged, hasFocus = " + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        // Runs on the first focus change whether focus was gained or lost, then never again for
        // this instance.
        if (firstWindowFocus)
        {
            HomeCameraCallerControlFragment fragment = (HomeCameraCallerControlFragment) getSupportFragmentManager()
                    .findFragmentByTag(fragmentTag);
            fragment.adjustEditArea();

            firstWindowFocus = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        HomeCameraCallerControlFragment fragment = (HomeCameraCallerControlFragment) getSupportFragmentManager()
                .findFragmentByTag(fragmentTag);
        // Both orientations forward to the same fragment method. Any other orientation value is
        // ignored.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("HomeCam", "landscape");
            fragment.onConfigurationChanged();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("HomeCam", "portrait");
            fragment.onConfigurationChanged();
        }
    }

    /**
     * Does nothing when no fragment was added, for example after onCreate finished early.
     */
    private void hangUp() {
        HomeCameraCallerControlFragment fragment = (HomeCameraCallerControlFragment) getSupportFragmentManager()
                .findFragmentByTag(fragmentTag);
        if (fragment != null) {
            fragment.hangup(true);
        }
    }

    private void showHangupDialog(String action, String name) {
        HomeCameraCallerControlFragment fragment = (HomeCameraCallerControlFragment) getSupportFragmentManager()
                .findFragmentByTag(fragmentTag);
        if (fragment != null) {
            Log.i(TAG, "show hangup dialog");
            fragment.showHangupDialog(action, name);
        }
    }

    /**
     * Public entry point that forwards to the fragment's back-charging handler when the fragment
     * exists.
     */
    public void doBackCharging()
    {
        HomeCameraCallerControlFragment fragment = (HomeCameraCallerControlFragment) getSupportFragmentManager()
                .findFragmentByTag(fragmentTag);
        if (fragment != null) {
            Log.i(TAG, "doBackCharging()");
            fragment.onBackChargingClick();
        }
    }

    public void cancelBackCharging()
    {
        HomeCameraCallerControlFragment fragment = (HomeCameraCallerControlFragment) getSupportFragmentManager()
                .findFragmentByTag(fragmentTag);
        if (fragment != null) {
            Log.i(TAG, "cancelBackCharging()");
            fragment.onCancelBackChargingClick();
        }
    }

    /**
     * Ends the call the same way the back button does, through the fragment's onBackPressed.
     */
    public void endCall()
    {
        HomeCameraCallerControlFragment fragment = (HomeCameraCallerControlFragment) getSupportFragmentManager()
                .findFragmentByTag(fragmentTag);
        if (fragment != null) {
            Log.i(TAG, "cancelBackCharging()");
            fragment.onBackPressed();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. The positive button opens Wi-Fi
     * settings and leaves the call running. The negative button hangs up only if the fragment's
     * static isCallEnded flag says the call is still going, then dismisses the dialog.
     */
    private void showWifiDialog() {
        CustomDialogBuilder builder = new CustomDialogBuilder(this);
        builder.setCancelable(false)
                .setMessage(R.string.hc_enable_wifi)
                .setTitle(R.string.hc_remote_video_is_turned_off)
                .setPositiveButton(R.string.hc_btn_setup_wifi,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                if (!HomeCameraCallerControlFragment.isCallEnded) {
                                    hangUp();
                                }
                                dialog.dismiss();
                            }
                        });
        builder.show();

    }

    ///////////////////Receiver & event////////////////////////
    public class ScreenBroadcastReceiver extends BroadcastReceiver {
        /**
         * Only ACTION_SCREEN_OFF is handled. Turning the screen off ends the call, and any other
         * action is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.i(TAG, "Screen off");
                hangUp();
            }
        }
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        // This literal is the same action string as Intent.ACTION_SCREEN_OFF, which onReceive
        // compares against.
        filter.addAction("android.intent.action.SCREEN_OFF");
        appContext.registerReceiver(screenReceiver, filter);
    }

    public class HeadSetReceiver extends BroadcastReceiver {
        /**
         * A wired headset plug or unplug moves the audio route. State 1 means plugged in, and any
         * other value, including a missing extra (default 0), means unplugged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                HomeCameraCallerControlFragment fragment = (HomeCameraCallerControlFragment) getSupportFragmentManager()
                        .findFragmentByTag(fragmentTag);
                if (fragment != null) {
                    if (intent.getIntExtra("state", 0) == 1) {
                        fragment.switchAudioRoute(Boolean.valueOf(true));
                        Log.d(TAG, "Headset: plug");
                    } else {
                        fragment.switchAudioRoute(Boolean.valueOf(false));
                        Log.d(TAG, "Headset: unplug");
                    }
                }
            }
        }
    }

    private void registerHeadSetReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        appContext.registerReceiver(headSetReceiver, filter);
    }

    public class BlueToothHeadSetReceiver extends BroadcastReceiver {
        /**
         * For a headset connection change, any state other than STATE_CONNECTED (connecting,
         * disconnecting or a missing extra) routes audio away from the headset. For an adapter
         * change, only STATE_OFF acts. Turning Bluetooth on waits for a later headset connection
         * event.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                HomeCameraCallerControlFragment fragment = (HomeCameraCallerControlFragment) getSupportFragmentManager()
                        .findFragmentByTag(fragmentTag);
                if (fragment != null) {
                    int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                    if(state == BluetoothHeadset.STATE_CONNECTED) {
                        fragment.switchAudioRoute(Boolean.valueOf(true));
                        Log.d(TAG, "Bluetooth Headset: connected");
                    } else {
                        fragment.switchAudioRoute(Boolean.valueOf(false));
                        Log.d(TAG, "Bluetooth Headset: disconnected");
                    }
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                HomeCameraCallerControlFragment fragment = (HomeCameraCallerControlFragment) getSupportFragmentManager()
                        .findFragmentByTag(fragmentTag);
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if(fragment != null && state == BluetoothAdapter.STATE_OFF) {
                    fragment.switchAudioRoute(Boolean.valueOf(false));
                    Log.d(TAG, "Bluetooth: closed");
                }
            }
        }
    }

    private void registerBlueToothReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        appContext.registerReceiver(blueToothReceiver, filter);
    }

    /**
     * This action set must match the branches in HangupBroadcastReceiver. An action added here but
     * not handled there falls to the final branch and is ignored.
     */
    private void registerHangupReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.teltario.robot.robotclone.forcedlogout");
        filter.addAction(NotificationHelper.RobotEvent.ACTION_HOMECAM_TURN_ON_DONT_DISTURB_MODE.name());
        filter.addAction("ACTION_HOMECAM_HANGUP");
        filter.addAction("ACTION_HOMECAM_HANGUP_FROM_ROBOT");
        filter.addAction(NotificationHelper.RobotEvent.ACTION_OOBE_NOT_COMPLETE.name());
        filter.addAction(NotificationHelper.RobotEvent.ACTION_HOMECAM_ANDROID_MODE.name());
        filter.addAction(NotificationHelper.RobotEvent.ACTION_HOMECAM_DO_OTHER_APP.name());
        filter.addAction(NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_BUSY.name());
        filter.addAction(NotificationHelper.RobotEvent.ACTION_HOMECAM_PARENT_CONTROL_MODE.name());
        filter.addAction(NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_BUSY.name());
        filter.addAction("ACTION_HOMECAM_HANGUP_BY_SELF_SOS");
        filter.addAction(NotificationHelper.RobotEvent.NOTIFICATION_CAN_NOT_MOVE.name());

        appContext.registerReceiver(hangupReceiver, filter);
    }

    public class HangupBroadcastReceiver extends BroadcastReceiver {
        /**
         * Forced logout and self-SOS hang up at once with no dialog. The listed busy, mode and
         * hangup actions show the fragment's hangup dialog with the intent's "extra" string, which
         * may be null. NOTIFICATION_CAN_NOT_MOVE is the only other action that does anything.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "hangup action = " + action);
            if ("com.teltario.robot.robotclone.forcedlogout".equals(action) || action.equals("ACTION_HOMECAM_HANGUP_BY_SELF_SOS")) {
                hangUp();
            } else {
                if (action.equals("ACTION_HOMECAM_HANGUP")
                        || action.equals("ACTION_HOMECAM_HANGUP_FROM_ROBOT")
                        || action.equals(NotificationHelper.RobotEvent.ACTION_HOMECAM_TURN_ON_DONT_DISTURB_MODE.name())
                        || action.equals(NotificationHelper.RobotEvent.ACTION_OOBE_NOT_COMPLETE.name())
                        || action.equals(NotificationHelper.RobotEvent.ACTION_HOMECAM_ANDROID_MODE.name())
                        || action.equals((NotificationHelper.RobotEvent.ACTION_HOMECAM_DO_OTHER_APP.name()))
                        || action.equals((NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_BUSY.name()))
                        || action.equals((NotificationHelper.RobotEvent.ACTION_HOMECAM_PARENT_CONTROL_MODE.name()))
                        || action.equals((NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_BUSY.name()))) {
                    showHangupDialog(action, intent.getStringExtra("extra"));
                } else {
                    HomeCameraCallerControlFragment fragment = null;
                    if(action.equals(NotificationHelper.RobotEvent.NOTIFICATION_CAN_NOT_MOVE.name())) {
                        fragment = (HomeCameraCallerControlFragment) getSupportFragmentManager()
                                .findFragmentByTag(fragmentTag);
                        if (fragment != null) {
                            fragment.onCanNotMove();
                        }
                    }
                }
            }
        }
    }

    public class WifiReceiver extends BroadcastReceiver {
        /**
         * Despite the class name, this counts any active network that is connected or connecting,
         * not only Wi-Fi. The dialog appears only when no active network exists, for example after
         * airplane mode is switched on.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            boolean isWifiConnected = (info != null && info.isConnectedOrConnecting());
            Log.d("HomeCam", "wifi is connected = " + isWifiConnected);
            if (!isWifiConnected) {
                showWifiDialog();
            }
        }
    }

    /**
     * Only events whose source equals "homecam", ignoring case, are handled. The dialog is posted
     * to the UI thread because EventBus delivers on the poster's thread by default.
     */
    @Subscribe
    public void onEvent(EventMessage event) {
        Log.d(TAG, "onEvent = " + event.getSource());
        if (!"homecam".equalsIgnoreCase(event.getSource())) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showHangupDialog(NotificationHelper.RobotEvent.ACTION_HOMECAM_DO_OTHER_APP.name(), "");
            }
        });
    }
}
