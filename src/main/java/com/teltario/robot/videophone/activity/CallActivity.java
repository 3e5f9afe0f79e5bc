/*
 * Runs one video call screen: it answers an incoming call carried as a CallEvent extra, or places
 * an outgoing call from plain intent extras. onCreate checks the network and the write-settings
 * permission, saves the audio mode and speakerphone state, switches audio to communication mode,
 * may start Bluetooth SCO, then adds a tagged CallControlFragment and starts ringing. The fragment
 * reports call progress through the anonymous PhoneCallListener, which stops ringing and, on
 * hangup, restores the saved audio state. A contact photo loads in a background task whose query
 * is cancelled by a five-second message on the weak handler. While the activity is paused but not
 * finishing, the CallNotifier singleton binds a notification service that can relaunch it;
 * onResume and hangup cancel that notification.
 */
package com.teltario.robot.videophone.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.Message;
import android.os.OperationCanceledException;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltario.robot.commonlibs.BitmapUtils;
import com.teltario.robot.commonlibs.CommonUtils2;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.robot.commonlibs.permission.ForceSystemPermissionActivity;
import com.teltario.robot.commonlibs.permission.PermissionUtils;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.videophone.R;
import com.teltario.robot.videophone.listener.PhoneCallListener;
import com.teltario.robot.videophone.util.WeakHandler;
import com.teltario.robot.videophone.fragment.CallControlFragment;
import com.teltario.robot.videophone.service.CallNotificationService;
import com.teltario.robotrtcsdk.RtcError;
import com.teltario.robotrtcsdk.model.CallEvent;
import com.teltario.robotrtcsdk.model.CallRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;

/**
 * CallActivity class controls the video call process.
 */
public class CallActivity extends RobotAvatarActivity implements WeakHandler.MessageListener {

    private final String TAG = CallActivity.class.getSimpleName();

    // activity windows flag
    private static final int FLAGS = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD      // keyguard無效
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED        // 顯示於鎖定畫面之上
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON          // 螢幕亮著
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;         // 螢幕會自動亮起

    /**
     * Filled from the contacts table or the outgoing intent; stays null when no contact row
     * matches, and goes to both the fragment and the ongoing-call notification.
     */
    private String callerName;
    /**
     * Partial wake lock acquired in onCreate and released in onDestroy only if it is still held.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Shared with the photo query in loadPhoto; onMessage cancels it when the timeout fires, which
     * makes the query throw OperationCanceledException.
     */
    private CancellationSignal cancellationSignal = new CancellationSignal();
    /**
     * Created only when the intent has extras, before either call path runs loadPhoto, which posts
     * message 0 to it as the photo-query timeout; set to null in onDestroy.
     */
    private WeakHandler timeoutHandler;

    /**
     * Static, so other code can see a call screen is up: set true after the network check and
     * false in onDestroy.
     */
    public static boolean active = false;
    /**
     * Released and set to null by stopRinging; both play methods create a new player when it is
     * null.
     */
    private MediaPlayer ringtonePlayer = new MediaPlayer();
    /**
     * Only playIncomingRing sets it, so outgoing ringback never vibrates; stopRinging cancels it
     * and clears it.
     */
    private Vibrator vibrator;

    /**
     * Saved in onSaveInstanceState so a recreated activity does not start ringing again for a call
     * that is already connected.
     */
    private boolean phoneAnswered = false;      // set once the call is connected
    /**
     * Speakerphone state and audio mode are captured before the switch to MODE_IN_COMMUNICATION
     * and put back by OnHangupEvent; saving them in the bundle makes a recreated activity restore
     * the user's values, not the ones this activity set.
     */
    private boolean wasSpeakerphoneOn = false;
    private int originalAudioMode;
    /**
     * True only when this activity started SCO itself, so onDestroy stops just a connection it
     * opened.
     */
    private boolean bluetoothScoStarted = false;

    /**
     * Non-null for an incoming call and null for an outgoing one; this also picks the missed or
     * rejected notification on hangup.
     */
    private CallEvent callEvent;
    /**
     * Handed to the call fragment, which reports SDK call events here; its two private flags
     * decide whether a hangup is reported as an unconnected call.
     */
    private PhoneCallListener callListener = new PhoneCallListener() {

        // phoneConnected is set only by OnPhoneConnected; answered is set from outside through
        // setAnswered.
        private boolean phoneConnected = false;
        private boolean answered = false;

        @Override
        public void setAnswered(boolean isAnswer) {
            answered = isAnswer;
        }

        @Override
        public void OnInitDone() {
            // Once call setup is done, a regular phone call going off-hook hangs up the video call
            // through the tagged fragment, if that fragment is present.
            TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            tm.listen(new PhoneStateListener(){
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    if(state == TelephonyManager.CALL_STATE_OFFHOOK){
                        CallControlFragment ccFragment =
                                (CallControlFragment)getSupportFragmentManager().findFragmentByTag("CALLCONTROL_FRAGMENT_TAG");
                        if(ccFragment != null){
                            ccFragment.hangup();
                        }
                    }
                }
            }, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Error and media status callbacks need no action at the activity level.
        @Override
        public void OnError(RtcError error) {

        }

        @Override
        public void OnLocalVideoStatusChange(boolean isOn) {

        }

        @Override
        public void OnLocalAudioStatusChange(boolean isOn) {

        }

        @Override
        public void OnLocalScreenSharingStatusChange(boolean isOn) {

        }

        @Override
        public void OnRemoteVideoStatusChange(boolean isOn) {

        }

        @Override
        public void OnRemoteAudioStatusChange(boolean isOn) {

        }

        @Override
        public void OnRemoteScreenSharingStatusChange(boolean isOn) {

        }

        @Override
        public void OnPhoneConnected() {
            // Both the listener flag and the activity flag are set before silencing, so a later
            // hangup is not reported as unconnected and recreation does not ring again.
            phoneConnected = true;
            phoneAnswered = true;
            stopRinging("OnPhoneConnected");
        }

        @Override
        public void OnPhoneDisconnect() {
            stopRinging("OnPhoneDisconnect");
        }

        // Silences ringing, removes the ongoing-call notification, reports an unconnected call,
        // then restores the audio mode and speakerphone state captured in onCreate.
        @Override
        public void OnHangupEvent() {
            stopRinging("OnHangupEvent");

            CallNotifier callNotifier = CallNotifier.getInstance();
            if(null != callNotifier) callNotifier.cancelCallNotification(CallActivity.this);

            // call ended without being connected: notify a missed or rejected call
            if (!phoneConnected && !answered) {
                Intent service = new Intent();
                // An incoming call (callEvent set) that ends unconnected is reported as missed; an
                // outgoing one that ends unconnected is reported as rejected.
                if (callEvent != null) {
                    service.putExtra("category", NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_MISSED_CALL.name());
                } else {
                    service.putExtra("category", NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_REJECTCALL.name());
                }
                // The service is addressed by class name inside this app's package; the type,
                // robotuid and notification_only values go as is, with the current epoch
                // milliseconds as timestamp.
                service.setClassName(getApplicationContext(), "com.teltario.robot.avatar.service.GcmEventService");
                service.putExtra("type", 2);
                service.putExtra("robotuid", "");
                service.putExtra("notification_only", true);
                service.putExtra("timestamp", new Date().getTime());
                startService(service);
            }

            // Restores values taken before the mode switch, or the ones restored from the bundle
            // after recreation.
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(originalAudioMode);
            audioManager.setSpeakerphoneOn(wasSpeakerphoneOn);

        }

        @Override
        public void OnDataChannelMessage(String msg) {
            // Only CAMERA_OPEN_FAIL is handled, with a dialog naming the app; any other
            // data-channel message is ignored.
            if ("CAMERA_OPEN_FAIL".equals(msg)) {
                String content = getString(R.string.common_camera_open_failed_content,
                        getString(R.string.common_robot_app_name));
                new android.support.v7.app.AlertDialog.Builder(CallActivity.this).setTitle(R.string.common_camera_open_failed_title)
                        .setMessage(content)
                        .setPositiveButton(R.string.robot_settings_i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                di.cancel();
                            }
                        }).create().show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the network and permission checks may finish the activity before any
        // audio state is touched, and an existing fragment is reused so recreation does not start
        // a second call.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // With no network the activity finishes at once, before active or the calling flag are
        // set.
        if(!(CommonUtils2.isNetworkAvailable(CallActivity.this))) {
            Toast.makeText(CallActivity.this, R.string.common_no_network_connection, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        active = true;

        // check if video call is needed to modify system settings, if so, force user to check permissions.
        // ex: change screen max brightness and max volume
        if (PermissionUtils.warnIfWriteSettingsDenied(this)) {
            Intent intent = new Intent();
            intent.setClassName(getApplicationContext().getPackageName(), ForceSystemPermissionActivity.class.getName());
            intent.putExtra("manage_action", Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.putExtra("goto_intent", getIntent());
            startActivity(intent);
            finish();
            return;
        }

        String[] permissionNeeded = new String[]{};
        PermissionUtils.requestPermissions(this, permissionNeeded, 1);

        SharedPreferences prefs = getSharedPreferences("videophone_share_pref", Context.MODE_PRIVATE);

        // commit writes synchronously, so other components reading the flag see a call in progress
        // right away.
        prefs.edit().putBoolean("videophone_share_pref_calling", true).commit();

        setContentView(R.layout.vp_activity_call);

        Intent intent = getIntent();
        Bundle intentExtras = null;
        if (null != intent)
            intentExtras = intent.getExtras();
        // Everything below needs extras; a launch without them simply finishes.
        if (null != intent && null != intentExtras) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            // After recreation the audio values must come from the bundle, since the live
            // AudioManager already shows the mode this activity set.
            if (savedInstanceState != null) {
                phoneAnswered = savedInstanceState.getBoolean("isPhoneAnswered");
                wasSpeakerphoneOn = savedInstanceState.getBoolean("wasSpeakerphoneOn");
                originalAudioMode = savedInstanceState.getInt("original_audio_mode");
                bluetoothScoStarted = savedInstanceState.getBoolean("");
            } else {
                wasSpeakerphoneOn = audioManager.isSpeakerphoneOn();
                originalAudioMode = audioManager.getMode();
            }

            // Call audio mode is entered before any ringing starts, on both the incoming and
            // outgoing paths.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            boolean a2dp = audioManager.isBluetoothA2dpOn();
            boolean sco = audioManager.isBluetoothScoOn();
            Log.d(TAG, "" + a2dp + sco);
            // SCO is started only when A2DP is on and SCO is off: a2dp=true, sco=false starts it
            // and sets bluetoothScoStarted, while a2dp=true, sco=true leaves it alone. Below
            // Android M, setBluetoothScoOn(true) is called first.
            if (a2dp && !sco) {
                // route call audio through bluetooth SCO
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
                    audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
                bluetoothScoStarted = true;
            }

            // Volume keys then adjust the voice-call stream, the same stream both ring players
            // use.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

            timeoutHandler = new WeakHandler(this);

            // set activity windows flag
            getWindow().addFlags(FLAGS);

            // Acquired with no timeout, so it is held until onDestroy releases it.
            wakeLock = ((PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.teltario.robot.videophone.wakelock");
            wakeLock.acquire();

            // The CallEvent is keyed by its class name, and its presence selects the incoming
            // path; otherwise placeVideoCall handles an outgoing call.
            callEvent = (CallEvent) intentExtras.getParcelable(CallEvent.class.getName());
            if (null != callEvent) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

                String callerid = callEvent.getCaller();

                ContentResolver contentResolver = getContentResolver();
                // The caller name is the first matching row's user_name; if no row matches,
                // callerName stays null.
                Cursor c = contentResolver.query(
                        ContentUris2.Contacts.contentUri,
                        new String[] {"user_name"},
                        "uid = ?", new String[] {callerid}, null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        callerName = c.getString(0);
                    }
                    c.close();
                }

                loadPhoto(callerid);   // new photo loader
                // enable_video in the event extra turns local video on; a missing extra or key
                // means off. For example {"enable_video":true} gives true and {} gives false.
                JsonObject extra = callEvent.getExtra();
                boolean localVideoEnabled = false;
                if (extra != null) {
                    JsonElement selfvideo = extra.get("enable_video");
                    localVideoEnabled = selfvideo == null ? false : selfvideo.getAsBoolean();
                }

                FragmentManager fm = getSupportFragmentManager();
                // A fragment with this tag exists only when the fragment manager restored it, so
                // its presence tells a fresh launch (create, add, ring) from a restore (reattach
                // the listener, and ring only if not answered).
                CallControlFragment ccFragment = (CallControlFragment)fm.findFragmentByTag("CALLCONTROL_FRAGMENT_TAG");
                if (null == ccFragment) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ccFragment = new CallControlFragment.CallControlBuilder()
                            .withLocalVideo(localVideoEnabled)
                            .withLocalAudio(true)
                            .createForEvent(callerName, callEvent);
                    // The listener is attached before commit, so the fragment has it from its
                    // first lifecycle callback.
                    ccFragment.setCallListener(callListener);
                    ft.add(R.id.container, ccFragment, "CALLCONTROL_FRAGMENT_TAG");
                    ft.commit();

                    // start ringing
                    playIncomingRing(audioManager);
                } else {
                    ccFragment.setCallListener(callListener);
                    // restart ringing if not yet answered
                    if (!phoneAnswered) {
                        playIncomingRing(audioManager);
                    }
                }

            } else {
                // start ringing
                placeVideoCall(audioManager);
            }

        } else {
            finish();	// no call data to handle
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isPhoneAnswered", phoneAnswered);
        outState.putBoolean("wasSpeakerphoneOn", wasSpeakerphoneOn);
        outState.putInt("original_audio_mode", originalAudioMode);
        outState.putBoolean("", bluetoothScoStarted);
    }

    /**
     * Runs the photo query and decode on a worker thread and hands the result to the fragment;
     * message 0 cancels the query after 5000 ms, and onPostExecute removes that message once the
     * load ends.
     */
    private void loadPhoto(final String contactUid) {
        new AsyncTask<Void, Void, Void>() {
            // Written on the worker thread and read in onPostExecute on the main thread.
            private volatile Bitmap photo;

            @Override
            protected Void doInBackground(Void... params) {
                ContentResolver contentResolver = getContentResolver();
                try {
                    // Passing the shared cancellation signal lets the timeout message abort a slow
                    // provider query.
                    Cursor c = contentResolver.query(
                            ContentUris2.Contacts.contentUri,
                            new String[] {"photo_blob"},
                            "uid = ?", new String[] {contactUid}, null, cancellationSignal);

                    if (c != null) {
                        if (c.moveToFirst()) {
                            byte[] photo = c.getBlob(0);
                            // A null or empty blob leaves photo null, and null is still handed to
                            // the fragment.
                            if (photo != null && photo.length != 0) {
                                Resources res = getResources();
                                // EXIF orientation is read first so the decoder can rotate the
                                // bitmap while sampling it down to the thumbnail size from dimens.
                                int degree = BitmapUtils.readExifOrientation(photo);
                                this.photo = BitmapUtils.decodeSampledBitmap(
                                        photo,
                                        res.getDimensionPixelOffset(R.dimen.vp_contact_tb_width),
                                        res.getDimensionPixelOffset(R.dimen.vp_contact_tb_height),
                                        degree);
                            }
                        }
                        c.close();
                    }
                }
                catch(OperationCanceledException ex) {
                    // query timed out; continue without a photo
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Removes the pending timeout so a finished load is not followed by a cancel.
                if(null != timeoutHandler) timeoutHandler.removeMessages(0);
                FragmentManager fm = getSupportFragmentManager();
                CallControlFragment ccFragment = (CallControlFragment)fm.findFragmentByTag("CALLCONTROL_FRAGMENT_TAG");
                // The fragment may be gone by now, in which case the photo is dropped.
                if (ccFragment != null) {
                    ccFragment.setContactPhoto(photo);
                }
            }

        }.execute();
        // Needs timeoutHandler to exist, which onCreate ensures by creating it before either call
        // path calls loadPhoto.
        timeoutHandler.sendEmptyMessageDelayed(0, 5000);
    }

    /**
     * Sets up an outgoing call: forces landscape when in portrait, reads the callee id, name and
     * ticket from extras, fills the gaps from the account and contacts table, then builds a
     * CallRequest for the fragment.
     */
    private void placeVideoCall(AudioManager audioManager) {

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        Intent intent = getIntent();
        boolean enableVideo = intent.getBooleanExtra("enable_video", true);

        callerName = intent.getStringExtra("calling_contact_name");
        String callerId = intent.getStringExtra("checked_cusId");
        String ticket = intent.getStringExtra("checked_ticket");
        // Falls back to the userticket token already cached for the first account of that type;
        // peekAuthToken does not prompt, so ticket can still be null.
        if (ticket == null) {
            AccountManager manager = AccountManager.get(this);
            Account[] accounts = manager.getAccountsByType("com.teltario.account.robot.asusservice");
            if (accounts.length > 0) {
                ticket = manager.peekAuthToken(accounts[0], "userticket");
            }
        }
        // A name passed in the intent wins; the contacts table is queried only when it is missing.
        if (callerName == null) {
            ContentResolver contentResolver = getContentResolver();
            Cursor c = contentResolver.query(
                    ContentUris2.Contacts.contentUri,
                    new String[] {"user_name"},
                    "uid = ?", new String[] {callerId}, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    callerName = c.getString(0);
                }
                c.close();
            }
        }

        loadPhoto(callerId);   // new photo loader

        // The request type and extra flags are sent as is; enable_video mirrors the intent extra,
        // which defaults to true.
        CallRequest request = new CallRequest(ticket, callerId, "type_video_call");
        JsonObject extra = new JsonObject();
        extra.addProperty("video_call", true);
        extra.addProperty("home_camera", false);
        extra.addProperty("enable_video", enableVideo);
        request.setExtra(extra);

        FragmentManager fm = getSupportFragmentManager();
        CallControlFragment ccFragment = (CallControlFragment)fm.findFragmentByTag("CALLCONTROL_FRAGMENT_TAG");
        // Same fresh-versus-restored split as the incoming path, using the tagged fragment.
        if (null == ccFragment) {
            FragmentTransaction ft = fm.beginTransaction();
            ccFragment = new CallControlFragment.CallControlBuilder()
                    .withLocalVideo(enableVideo)
                    .withLocalAudio(true)
                    .withSelfCamera(intent.getBooleanExtra("self_camera_on", false))
                    .createForRequest(callerName, request);
            ccFragment.setCallListener(callListener);
            ft.add(R.id.container, ccFragment, "CALLCONTROL_FRAGMENT_TAG");
            ft.commit();

            // On a fresh launch ringback starts with the speakerphone off; after recreation it
            // restarts only while unanswered, with speakerphone set from enableVideo.
            playRingtone(audioManager, false);
        } else {
            ccFragment.setCallListener(callListener);
            if (!phoneAnswered)
                playRingtone(audioManager, enableVideo);
        }
    }

    /**
     * Silent mode gives no sound or vibration; normal mode turns the speakerphone on and loops the
     * ringtone, then vibrates; vibrate mode skips the ringtone and only vibrates. Any exception is
     * printed and ringing stops at the step that failed.
     */
    private void playIncomingRing(AudioManager audioManager) {

        try {
            int oldRingerMode = audioManager.getRingerMode();
            if (oldRingerMode == AudioManager.RINGER_MODE_SILENT) return;

            if (oldRingerMode == AudioManager.RINGER_MODE_NORMAL) {

                audioManager.setSpeakerphoneOn(true);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The preferred tone comes from video_call_ringtone_data, defaulting to the system
                // ringtone or, failing that, any valid ringtone URI.
                Uri defaultRintoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
                if(defaultRintoneUri == null) defaultRintoneUri = RingtoneManager.getValidRingtoneUri(this);
                Uri incomingVideocallRingtone = Uri.parse(prefs.getString("video_call_ringtone_data", defaultRintoneUri.toString()));
                if (null == ringtonePlayer) {
                    ringtonePlayer = new MediaPlayer();
                }
                ringtonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                ringtonePlayer.setDataSource(this, incomingVideocallRingtone);
                ringtonePlayer.setLooping(true);
                ringtonePlayer.prepare();
                ringtonePlayer.start();
            }

            vibrator = (Vibrator)getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            // Pattern {0, 1000, 1000} with repeat index 0: no delay, vibrate 1 s, pause 1 s,
            // repeating from the start until stopRinging cancels it.
            vibrator.vibrate(new long[] {0, 1000, 1000}, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loops the bundled ring_smooth sound on the voice-call stream, with the speakerphone set as
     * requested; exceptions are printed and leave the call silent.
     */
    private void playRingtone(AudioManager audioManager, boolean isSpeakerphoneOn) {

        try {
            audioManager.setSpeakerphoneOn(isSpeakerphoneOn);

            // play the bundled ring tone, falling back to the system ringtone
            if (null == ringtonePlayer) {
                ringtonePlayer = new MediaPlayer();
            }
            // openRawResourceFd returns null for a resource stored compressed, which sends
            // playback to the ringtone fallback chain: default URI, actual default, then any valid
            // ringtone.
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.ring_smooth);
            if (null == afd) {
                Uri incomingRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                if (null == incomingRingtoneUri) {
                    incomingRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
                }
                if (null == incomingRingtoneUri) {
                    incomingRingtoneUri = RingtoneManager.getValidRingtoneUri(this);
                }
                ringtonePlayer.setDataSource(this, incomingRingtoneUri);

            } else {
                ringtonePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closed after setDataSource has taken the descriptor, offset and length.
                afd.close();
            }
            ringtonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            ringtonePlayer.setLooping(true);
            ringtonePlayer.prepare();
            ringtonePlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops, releases and nulls the player and cancels the vibrator; once both are null, later
     * calls from connect, disconnect, hangup and onDestroy do nothing.
     */
    private void stopRinging(String callBack) {
        Log.d("", "callBack = "+callBack);
        if (null != ringtonePlayer) {
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        if (null != vibrator) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    @Override
    public void onMessage(Message msg) {
        // Only the photo timeout posts to this handler, so any message cancels the photo query.
        cancellationSignal.cancel();
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background rather than finishing, so the call goes on
        // and onPause shows the ongoing-call notification.
        moveTaskToBack(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A finishing activity posts no notification; otherwise the launch intent recreates this
        // activity with the same extras.
        if (this.isFinishing())
            return;
        Intent intent = getIntent();
        Intent newStartupIntent = new Intent();
        newStartupIntent.setClass(getApplicationContext(), getClass());
        newStartupIntent.putExtras(intent.getExtras());
        CallNotifier.getInstance().showCallNotification(getApplicationContext(), callerName, newStartupIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        active = false;

        // Clears the calling flag set in onCreate, synchronously like the write that set it.
        SharedPreferences prefs = getSharedPreferences("videophone_share_pref", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("videophone_share_pref_calling", false).commit();

        // release wake lock
        if (null != wakeLock && wakeLock.isHeld()) wakeLock.release();

        // release sound player instance
        stopRinging("onDestroy");

        // release weak handler instance
        if (timeoutHandler != null) {
            // Passing null clears every pending message, so onMessage cannot run after
            // destruction.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }

        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

        // stop the bluetooth SCO connection started by this activity
        if (bluetoothScoStarted && audioManager.isBluetoothScoOn()) {
            audioManager.stopBluetoothSco();
        }
    }

    @Override
    protected void onResume() {
        // A visible call screen needs no ongoing-call notification.
        super.onResume();
        CallNotifier callNotifier = CallNotifier.getInstance();
        if(null != callNotifier) callNotifier.cancelCallNotification(CallActivity.this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents delivered to the running activity: hangup ends the call,
        // ACTION_OOBE_NOT_COMPLETE shows the tutorial dialog, and other actions are ignored.
        if ("hangup".equals(intent.getAction())) {
            CallControlFragment ccFragment =
                    (CallControlFragment)getSupportFragmentManager().findFragmentByTag("CALLCONTROL_FRAGMENT_TAG");
            if(ccFragment != null){
                ccFragment.hangup();
            }
        } else if(NotificationHelper.RobotEvent.ACTION_OOBE_NOT_COMPLETE.name().equals(intent.getAction())) {
            CallControlFragment ccFragment =
                    (CallControlFragment)getSupportFragmentManager().findFragmentByTag("CALLCONTROL_FRAGMENT_TAG");
            if(ccFragment != null){
                ccFragment.showTutorialDialog();
            }
        }
    }

    /**
     * Lazily created singleton holding one ServiceConnection to CallNotificationService; show
     * binds the service with the caller name and launch intent, and cancel removes notification id
     * 1 and unbinds.
     */
    public static class CallNotifier {

        private ServiceConnection serviceConnection;
        private boolean bound = false;

        private static CallNotifier instance;
        /**
         * Synchronized so concurrent first calls cannot create two instances.
         */
        public static synchronized CallNotifier getInstance() {
            if (null == instance) {
                instance = new CallNotifier();
            }
            return instance;
        }
        private CallNotifier() {}

        /**
         * Uses the application context so the binding is not tied to the activity; the connection
         * is created once and reused, and bound records whether bindService succeeded.
         */
        public void showCallNotification(Context context, String callerName, Intent launchIntent) {
            Log.d("TEST", "notifyCallingNotification");
            Context appContext = context.getApplicationContext();
            Intent bindServiceIntent = new Intent();
            bindServiceIntent.setClass(appContext, CallNotificationService.class);
            bindServiceIntent.putExtra("contact_name", callerName);
            bindServiceIntent.putExtra("launch_intent", launchIntent);
            if (null == serviceConnection) {
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Log.d("TEST", "onServiceConnected");
                    }
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        Log.d("TEST", "onServiceDisconnected");
                        bound = false;
                    }
                };
            }
            bound = appContext.bindService(bindServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        /**
         * Cancels notification id 1, then unbinds only if a bind succeeded; an exception from
         * unbindService, such as for a connection no longer registered, is swallowed.
         */
        public void cancelCallNotification(Context context) {

            Context appContext = context.getApplicationContext();

            // cancel notification
            NotificationManager notificationManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);

            // release serviceConnection instance
            if (null != serviceConnection && bound) {
                try {
                    appContext.unbindService(serviceConnection);
                } catch (Exception e) {}
            }

        }

    }
}
