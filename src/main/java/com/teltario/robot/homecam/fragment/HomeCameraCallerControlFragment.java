/*
 * Runs the caller's screen for a live camera call to a robot. It embeds a caller RTC fragment,
 * shows the robot's video and turns touches on two on-screen joysticks into movement commands sent
 * over the data channel. It reacts to the robot's data-channel messages with dialogs, toasts and
 * view changes. Joystick touches post delayed Messages to the shared handler, which calls
 * sendRemoteControl or sendEventUp. The fields mode, recordState and connected decide which
 * buttons act and which controls setupCallerView and setupRecordView show. setupView must run
 * before setupEvent and init, because those use the views, joysticks and layout sizes it prepares.
 */
package com.teltario.robot.homecam.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.percent.PercentFrameLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.analytics.AnalyticsTracker;
import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.commonlibs.AsusTokenHelper;
import com.teltario.robot.commonlibs.MPermissionRequest;
import com.teltario.robot.commonlibs.NotificationHelper.RobotEvent;
import com.teltario.robot.commonlibs.permission.PermissionUtils;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.homecam.R;
import com.teltario.robot.homecam.handler.CloudSpaceRequester;
import com.teltario.robot.homecam.handler.DbAsyncQueryHandler;
import com.teltario.robot.homecam.handler.NotificationHelper;
import com.teltario.robot.homecam.utils.AuthTokenHelper;
import com.teltario.robot.homecam.utils.DateFormatUtils;
import com.teltario.robot.homecam.utils.ElapsedTimer;
import com.teltario.robot.homecam.utils.HomecamPrefs;
import com.teltario.robot.homecam.utils.PresetCommands;
import com.teltario.robot.homecam.widget.ActionConfirmDialog;
import com.teltario.robot.homecam.widget.MapSelectDialog;
import com.teltario.robot.homecam.widget.RemoteJoystick;
import com.teltario.robot.homecam.widget.SpeakOutView;
import com.teltario.robot.homecam.widget.StatusDialog;
import com.teltario.robot.homecam.widget.TutorialDialogFragment;
import com.teltario.robot.homecam.widget.WarningDialog;
import com.teltario.robotrtcsdk.RtcError;
import com.teltario.robotrtcsdk.fragment.BaseFragment;
import com.teltario.robotrtcsdk.fragment.RtcFragment;
import com.teltario.robotrtcsdk.listener.PhoneEventListener;
import com.teltario.robotrtcsdk.model.CallRequest;
import com.teltario.robotrtcsdk.util.CommonUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.SurfaceViewRenderer;

import callhelp.robot.asus.com.webrtcui.HangupEvent;

/**
 * Fragment that hosts the caller RTC fragment as a child and keeps all call-control state in its
 * own fields. The few static fields are shared with other classes and survive from one call to the
 * next.
 */
public class HomeCameraCallerControlFragment extends BaseFragment{
    /**
     * Tag of the placeholder image laid over the local video view while the camera is off.
     * setupLocalVideo looks the view up by this tag, so the image is added only once and can be
     * removed later.
     */
    private final String noLocalTag = "NO_LOCAL_TAG";
    /**
     * Message codes for the handler. A body-move or head-move message carries the direction in
     * arg1 and the speed level in arg2. Body stop carries no argument that the handler reads. Head
     * stop is posted with the literal 4, which has no named field.
     */
    private final int bodyMoveCode = 1;
    private final int bodyStopCode = 2;
    private final int headMoveCode = 3;
    /**
     * Recording states held in recordState and switched on by setupRecordView. They reuse the
     * values 1 to 3 of the handler codes, but the two sets are only compared inside their own
     * switches.
     */
    private final int recordStopCode = 1;
    private final int recordingCode = 2;
    private final int pauseCode = 3;
    private final int backChargingCode = 4;
    /**
     * Static, so it is visible outside this instance. It turns true in the UI-thread part of
     * OnPhoneConnected and false on disconnect, hangup and the camera or unauthorized errors.
     * Nearly every button handler and the local media toggles do nothing while it is false.
     */
    public static boolean connected = false;
    /** Set once this call is hung up; CallerActivity's Wi-Fi dialog then leaves it alone. */
    public static boolean isCallEnded = false;
    /**
     * Static warning flags. A set flag stops the matching warning from being shown again. This
     * class only clears them: in hangup, and in the positive button of the warning dialog.
     */
    public static boolean obstacleWarningForControl = false, obstacleBackwardWarning = false;
    /**
     * Child RTC fragment created in initCallerFragment. Every data-channel send and every local or
     * remote media switch goes through it.
     */
    private HomeCameraCallerFragment callerFragment;
    private View rootView;
    private RelativeLayout moveArea, headArea, editArea;
    private TextView recordTimeText, speakOutText, movementTitle;
    private ImageButton recordButton, mapButton, speakerButton, resetPositionButton, backChargingButton;
    private ImageButton takePictureButton, stopMovementButton, micButton;
    private Button switchVideoPhoneButton, switchHomecamButton;
    private ImageView backImage, noLocalView = null;
    private SpeakOutView speakOutView;
    private ElapsedTimer recordTimer;
    private CallRequest callRequest;
    private Activity activity;
    private String calleeName;
    /**
     * The caller starts with no recording running. The record, take-picture and back actions
     * branch on this value.
     */
    private int recordState = recordStopCode;
    private int mode = 1; // 1 home cam control, 2 video phone, 3 go to destination, 4 back charging
    private AudioManager audioManager;
    /**
     * Set by endCallWithStatus and never cleared here. Once set, the guarded buttons ignore taps
     * while the status dialog is open.
     */
    private boolean endingCall = false;
    /**
     * Read by switchAudioRoute: while it is true, that method leaves the speakerphone setting
     * alone.
     */
    private boolean headsetBlocked = false;
    private boolean speakOutShown = false;
    /**
     * Tracks the speakerphone output route set through setSpeakerphone. This is separate from
     * speakerOn, which tracks whether remote audio is switched on.
     */
    private boolean speakerphoneOn = true;
    private boolean loadingShown = false;
    /**
     * The current remote-audio state shown on the speaker button. speakerPreferred keeps the
     * user's choice from mode 1 so that enterVideoPhoneMode can restore it after mode 2 forces it
     * off.
     */
    private boolean speakerOn = true;
    private boolean speakerPreferred = true;
    /**
     * When true, OnHangupEvent and hangup close the activity at once. When false, the activity
     * stays open so a status dialog can be shown.
     */
    private boolean hangupRequested = false;
    /**
     * Set true by hangup. OnHangupEvent shows the family-hangup status only while this is still
     * false, which means the other side ended the call first.
     */
    private boolean hangupFromMobile = false;
    private WarningDialog warningDialog;
    public static boolean motionBumping = false;
    public static boolean motionOtherError = false;
    /**
     * Limits the jam warning to one showing per fragment while in mode 3. It is never cleared in
     * this class.
     */
    private boolean jamWarningShown = false;
    /**
     * Read from the auth token "isadmin" through Boolean.valueOf. Any value other than "true", in
     * any letter case, gives false.
     */
    private boolean isAdmin = false;
    /**
     * chargingByAc is set by status_battery_charging; chargingByDock by
     * STATUS_BATTERY_CHARGING_BY_DOCKING. STATUS_NO_CHARGE clears both. Either flag blocks
     * back-charging, and the AC flag also blocks the map.
     */
    private boolean chargingByAc = false, chargingByDock = false;
    private RemoteJoystick moveJoystick, headJoystick;
    private PresetCommands presetCommands;
    private ImageView batteryImage;
    /**
     * Four countdowns. disconnectTimer hangs up 10 s after a drop. firstConnectTimer offers a
     * retry after 30 s without a first connection. hangupConnectTimer is only cancelled here.
     * recordResponseTimer is a 5 s window for the recording reply.
     */
    private CountDownTimer disconnectTimer, hangupConnectTimer, firstConnectTimer, recordResponseTimer;
    private Toast toast;
    private ActionConfirmDialog connectRetryDialog;
    private boolean localVideoOn = true;
    private boolean localAudioOn = true;
    /**
     * firstConnect makes the first OnPhoneConnected do one-time setup. homecamOpened records that
     * the open notification went out, so the close notification and the history log can depend on
     * it.
     */
    private boolean firstConnect = true, unusedFlag = false, homecamOpened = false;
    private long connectTime, recordStartTime, recordStopTime;
    private boolean speakOutLayoutDone = false;
    private AlertDialog alertDialog;
    /**
     * True while speakOutText shows the prompt string instead of user text. It keeps the prompt
     * from being sent as speech, and it decides whether SpeakOutView gets pre-filled.
     */
    private boolean placeholderShown = true;
    /**
     * Set by the robot's recording response and cleared on each new record, pause or stop request.
     */
    private boolean recordingResponded = false;
    /**
     * destinationName is the last place picked on the map and fills go-to warning details.
     * mapAreaData holds the robot's MAP_AREA_DATA, which feeds MapSelectDialog. recordingInfo
     * holds the last recording info and is cleared by stopRecording.
     */
    private String destinationName = "", mapAreaData = "", recordingInfo = "";
    /**
     * createTime and uploadTime bound the history log that uploadHistoryLog sends. notifyTime is
     * stamped once so that the open and close notifications carry the same time.
     */
    private String createTime = "", uploadTime = "", notifyTime = "", versionSupport = "";
    /**
     * onRequestPermissionsResult acts only on results that carry this request code.
     */
    private final int permissionRequestCode = 6;
    private boolean permissionDenied = false;
    private boolean permissionNeverAsk = false;
    /**
     * Turned false by MAP_MIGRATION_FAILED and not set back to true here. After that, picking a
     * place on the map shows a warning instead of sending the robot.
     */
    private boolean mapMigrationOk = true;
    /**
     * Camera and microphone, both needed before video control (mode 2) can start. The
     * permission-result handler also maps denied names to display names by index in this array.
     */
    private String[] permissions = new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO};
    /**
     * -1 and 0 mean no gesture is in progress. checkMotion compares a new reading with these to
     * decide whether to queue a new command, and the touch listeners update them only after that
     * call.
     */
    private int lastDirection = -1, lastHeadDirection = -1;
    private float lastStrength = 0, lastHeadStrength = 0;
    /**
     * Non-null while the back-charging tutorial dialog is shown. dismissTutorialDialog resets it,
     * which lets showTutorialDialog create a new one.
     */
    private TutorialDialogFragment tutorialDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("HomeCam", "onCreate");
        this.activity = this.getActivity();
        // The flag is static and would still be true from an earlier call, so each new fragment
        // clears it.
        isCallEnded = false;
        DateFormatUtils dateFormatter = new DateFormatUtils();
        // Stamped when the fragment is created; uploadHistoryLog sends it as the start of the
        // session.
        createTime = dateFormatter.formatDateTime(System.currentTimeMillis());
    }

    @Override
    public void onResume() {
        Log.d("HomeCam","onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d("HomeCam", "onPause");
        super.onPause();
    }

    @Override
    protected void setupEvent() {
        // The map opens only on a live call that is not ending and not on cable charging. While
        // cable charging, a toast explains why. While disconnected, the tap is ignored.
        this.mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(connected && !endingCall && !chargingByAc) {
                    showMapSelectDialog();
                    AnalyticsTracker.sendEvent(getActivity(), "HomeCam", "map", "map", null);
                    Log.d("HomeCam", "click map");
                } else if(chargingByAc) {
                    showToast(R.string.hc_zenbo_is_in_the_cable_charging);
                }
            }
        });
        // Toggles remote audio. speakerPreferred changes only in mode 1, so the forced mute on
        // entering mode 2 never overwrites the user's own choice. Note that the analytics label
        // sent on mute is "false".
        this.speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(connected && !endingCall) {
                    Log.d("HomeCam", "click speaker");
                    if (speakerOn) {
                        setRemoteAudioSpeaker(false);

                        if(mode == 1) {
                            speakerPreferred = false;
                        }
                        AnalyticsTracker.sendEvent(getActivity(), "HomeCam", "setup mute", "setup mute false", null);
                    } else {
                        setRemoteAudioSpeaker(true);

                        if(mode == 1) {
                            speakerPreferred = true;
                        }
                        AnalyticsTracker.sendEvent(getActivity(), "HomeCam", "setup mute", "setup mute true", null);
                    }
                }
            }
        });

        // Mode 2 needs camera and microphone. Without them the fragment only requests permissions
        // and stays in mode 1, so the user has to tap again after granting.
        this.switchVideoPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(connected && !endingCall) {
                    if(mode == 1) {
                        if(hasPermissions()) {
                            switchToVideoControl();
                            AnalyticsTracker.sendEvent(getActivity(), "HomeCam", "video control",
                                    "switch to video control", null);
                        } else {
                            PermissionUtils.requestPermissions(activity, permissions, 1);
                        }
                    }
                }
            }
        });

        // Returns to mode 1. It passes sendNotify as true so the robot is told about the change;
        // the robot-initiated handoff passes false instead.
        this.switchHomecamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(connected && !endingCall) {
                    if(mode == 2) {
                        Log.d("HomeCam", "btn switch to homecam");
                        switchToVideoPhone(true);
                        AnalyticsTracker.sendEvent(getActivity(), "HomeCam", "homecam control",
                                "switch to homecam control", null);
                    }
                }
            }
        });

        // Stopped or paused moves to recording; recording moves to paused. The view switches right
        // away, but the on-screen timer starts only when record_recording_request_response
        // arrives. Analytics counts only fresh starts, not resumes.
        this.recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connected && !endingCall) {
                    if(recordState == recordStopCode || recordState == pauseCode){
                        callerFragment.sendMessageViaDataChannel(
                                "data_channel_message_remote_record_recording");
                        startRecordResponseTimeout();
                        recordingResponded = false;
                        Log.d("HomeCam", "start record");
                        setupRecordView(recordingCode);
                        if (recordState == recordStopCode) {
                            AnalyticsTracker.sendEvent(getActivity(), "HomeCam", "record", "record video", null);
                        }
                    } else if (recordState == recordingCode) {
                        callerFragment.sendMessageViaDataChannel(
                                "data_channel_message_remote_record_pause");
                        setupRecordView(pauseCode);
                        recordingResponded = false;
                        Log.d("HomeCam", "record pause");
                    }
                }
            }
        });

        this.backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackAction();
            }
        });

        // Asks the robot to re-centre its head. It is available in every mode that shows the
        // button.
        this.resetPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connected && !endingCall) {
                    callerFragment.sendMessageViaDataChannel("HEAD_RESET_POSITION");
                    AnalyticsTracker.sendEvent(getActivity(), "HomeCam", "head reset position", "reset head position", null);
                    Log.d("HomeCam", "Head reset position");
                }
            }
        });

        // Tapping the prompt opens the SpeakOutView overlay for typing. Returning false lets the
        // touch carry on to the view's normal handling.
        this.speakOutText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showSpeakOut();
                }
                return false;
            }
        });

        // Sends only real user text, never the prompt. The text is spoken and stored in the local
        // speak log, and then the prompt comes back.
        this.$(R.id.hc_btn_caller_control_speak_out).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    if(!TextUtils.isEmpty(speakOutText.getText().toString().trim()) && !placeholderShown) {
                        sendSpeakContent(speakOutText.getText().toString());
                        saveSpeakLog(speakOutText.getText().toString());
                        speakOutText.setText(R.string.hc_talk_to_you_through_Zenbo);
                        placeholderShown = true;
                    }
                }
                return false;
            }
        });

        // This button doubles as stop-record: while recording or paused, setupRecordView gives it
        // the stop icon, and a tap saves the recording and resets the view. Otherwise it takes a
        // picture and plays the flash.
        this.takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() == null) {
                    return;
                }

                if(connected && !endingCall) {
                    if(recordState == recordStopCode) {
                        callerFragment.sendMessageViaDataChannel("TAKE_PICTURE");
                        playTakePictureAnimation();
                        AnalyticsTracker.sendEvent(getActivity(), "HomeCam", "take picture", "take picture", null);
                    } else if(recordState == recordingCode || recordState == pauseCode) {
                        stopRecording(true, true);
                    }
                }
            }
        });

        // Direction 0 is the centre dead zone. Centring or lifting the finger drops any queued
        // move and posts a body stop 100 ms later. Other directions go through checkMotion before
        // lastDirection and lastStrength change, because it compares against the previous reading.
        // Returning true keeps the MOVE and UP events of the gesture coming to this listener.
        this.moveArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                moveJoystick.handleTouch(event);
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    int dir = moveJoystick.getDirection();
                    if (dir == 0) {
                        // center
                        Log.i("remoteControl", "Center, distance = " + moveJoystick.getStrength());
                        handler.removeMessages(bodyMoveCode);
                        handler.sendMessageDelayed(Message.obtain(handler, bodyStopCode, dir), 100);
                    } else {
                        Log.i("remoteControl", "dir = " + dir + ", distance% = " + moveJoystick.getStrength());
                        checkMotion(1, dir);
                    }
                    lastDirection = dir;
                    lastStrength = moveJoystick.getStrength();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.removeMessages(bodyMoveCode);
                    handler.sendMessageDelayed(Message.obtain(handler, bodyStopCode, 0), 100);
                    lastDirection = -1;
                    lastStrength = 0;
                    Log.i("remoteControl", "Action up");
                }
                return true;
            }
        });
        // Only the four straight directions send head commands. A diagonal (2, 4, 6 or 8) sends
        // nothing but still updates lastHeadDirection, so going up, then diagonal, then up again
        // sends a second head-up.
        this.headArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                headJoystick.handleTouch(event);
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    int dir = headJoystick.getDirection();
                    if (dir == 1) {
                        // up
                        Log.i("remoteControl", "UP, distance% = " + headJoystick.getStrength());
                        checkMotion(2, dir);
                    } else if (dir == 3) {
                        // right
                        Log.i("remoteControl", "Right, distance = " + headJoystick.getStrength());
                        checkMotion(2, dir);
                    } else if (dir == 5) {
                        // down
                        Log.i("remoteControl", "Down, distance = " + headJoystick.getStrength());
                        checkMotion(2, dir);
                    } else if (dir == 7) {
                        // left
                        Log.i("remoteControl", "Left, distance = " + headJoystick.getStrength());
                        checkMotion(2, dir);
                    } else if (dir == 0) {
                        Log.i("remoteControl", "Center, distance = " + headJoystick.getStrength());
                        handler.removeMessages(headMoveCode);
                        handler.sendMessageDelayed(Message.obtain(handler, 4, dir), 100);
                    }
                    lastHeadDirection = dir;
                    lastHeadStrength = headJoystick.getStrength();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.removeMessages(headMoveCode);
                    handler.sendMessageDelayed(Message.obtain(handler, 4, 0), 100);
                    lastHeadDirection = -1;
                    lastHeadStrength = 0;
                    Log.i("remoteControl", "Action up");
                }
                return true;
            }
        });
        // Sends the cancel message and returns to mode 1, whatever the robot answers.
        this.stopMovementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callerFragment.sendMessageViaDataChannel("GO_TO_DESTINATION_CANCEL");
                resetDestinationMode();
            }
        });
        // Has an effect only while connected; see updateLocalAudio.
        this.micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLocalAudio();
            }
        });
        // Mode 4 is set before the tutorial opens. From then on, the back action asks for
        // confirmation and the motion warnings also apply.
        this.backChargingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 4;
                showTutorialDialog();
            }
        });
        // The timer writes elapsed time into recordTimeText. setupRecordView starts, pauses and
        // resets it.
        recordTimer = new ElapsedTimer();
        recordTimer.init(recordTimeText);
        // Built once here. sendRemoteControl rebuilds it if the field has been cleared.
        presetCommands = new PresetCommands();
        presetCommands.buildPresets();
    }

    /**
     * Decides whether a joystick reading needs a new queued command. code 1 is the body and code 2
     * the head. Each queued message first removes any pending one of its kind, so within the 100
     * ms delay only the latest command survives.
     */
    private void checkMotion(int code, int direction) {
        if (code == 1) {

            // Body speed level: strength in (0, 0.2] is level 1 and (0.2, 1] is level 2; any other
            // value queues nothing. A new direction always queues its level. The same direction
            // queues again only when it crosses 0.2. Example going forward: 0.1 queues level 1,
            // 0.15 queues nothing, 0.5 queues level 2, and 0.1 queues level 1 again.
            if (lastDirection != direction) {
                // new gesture
                if (moveJoystick.getStrength() > 0 && moveJoystick.getStrength() <= 0.2) {
                    // slow
                    handler.removeMessages(bodyMoveCode);
                    handler.sendMessageDelayed(Message.obtain(handler, bodyMoveCode, direction, 1), 100);
                    Log.i("remoteControl", "checkMotion L1");
                } else if (moveJoystick.getStrength() > 0.2 && moveJoystick.getStrength() <= 1) {
                    // fast
                    handler.removeMessages(bodyMoveCode);
                    handler.sendMessageDelayed(Message.obtain(handler, bodyMoveCode, direction, 2), 100);
                    Log.i("remoteControl", "checkMotion L2");
                }
            } else {
                // same gesture
                if (moveJoystick.getStrength() > 0 && moveJoystick.getStrength() <= 0.2) {
                    // slow
                    if (lastStrength == 0 || lastStrength > 0.2) {
                        // start slow
                        handler.removeMessages(bodyMoveCode);
                        handler.sendMessageDelayed(Message.obtain(handler, bodyMoveCode, direction, 1), 100);
                        Log.i("remoteControl", "checkMotion L1");
                    }
                } else if (moveJoystick.getStrength() > 0.2 && moveJoystick.getStrength() <= 1) {
                    // fast
                    if (lastStrength <= 0.2) {
                        // start fast
                        handler.removeMessages(bodyMoveCode);
                        handler.sendMessageDelayed(Message.obtain(handler, bodyMoveCode, direction, 2), 100);
                        Log.i("remoteControl", "checkMotion L2");
                    }
                }
            }
        } else if (code == 2) {

            // The head has only one speed, so a command is queued only when the direction changes.
            if (lastHeadDirection != direction) {
                // new gesture
                handler.removeMessages(headMoveCode);
                handler.sendMessageDelayed(Message.obtain(handler, headMoveCode, direction, 1), 100);
                Log.i("remoteControl", "checkMotion 1");
            }
        }
    }

    /**
     * Maps a direction to a data-channel command. Directions are 1 forward or up, 3 right, 5 back
     * or down, 7 left, and the diagonals 2, 4, 6 and 8. A body command is a JSON string naming the
     * event with a preset speed payload. Strength other than 1 or 2, or an unknown direction,
     * sends nothing. Head commands are plain strings; strength and diagonals are ignored.
     */
    private void sendRemoteControl(int code, int direction, int strength) {
        if (code == 1) {
            // body
            PresetCommands presetCommands;
            // The local variable of the same name hides the field. The field is rebuilt if it is
            // null, and then the local copy points at it.
            if(this.presetCommands == null) {
                this.presetCommands = new PresetCommands();
                this.presetCommands.buildPresets();
            }
            presetCommands = this.presetCommands;
            String des = null;

            if (direction == 1) {
                // forward
                if (strength == 1) {
                    des = CommonUtils.createJSONString("body_forward_event_down", presetCommands.getPresetForwardSlow());
                } else if (strength == 2) {
                    des = CommonUtils.createJSONString("body_forward_event_down", presetCommands.getPresetForwardFast());
                }
                Log.i("remoteControl", "prepare send body forward");
            } else if (direction == 5) {
                // backward
                if (strength == 1) {
                    des = CommonUtils.createJSONString("body_backward_event_down", presetCommands.getPresetBackwardSlow());
                } else if (strength == 2) {
                    des = CommonUtils.createJSONString("body_backward_event_down", presetCommands.getPresetBackwardFast());
                }
                Log.i("remoteControl", "prepare send body backward, level = " + strength);
            } else if (direction == 7) {
                // left
                if (strength == 1) {
                    des = CommonUtils.createJSONString("body_left_event_down", presetCommands.getPresetTurnLeftSlow());
                } else if (strength == 2) {
                    des = CommonUtils.createJSONString("body_left_event_down", presetCommands.getPresetTurnLeftFast());
                }
                Log.i("remoteControl", "prepare send body left, level = " + strength);
            } else if (direction == 3) {
                // right
                if (strength == 1) {
                    des = CommonUtils.createJSONString("body_right_event_down", presetCommands.getPresetTurnRightSlow());
                } else if (strength == 2) {
                    des = CommonUtils.createJSONString("body_right_event_down", presetCommands.getPresetTurnRightFast());
                }
                Log.i("remoteControl", "prepare send body right, level = " + strength);
            } else if (direction == 2) {
                // forward-right
                if (strength == 1) {
                    des = CommonUtils.createJSONString("body_forward_right_event_down", presetCommands.getPresetForwardRightSlow());
                } else if (strength == 2) {
                    des = CommonUtils.createJSONString("body_forward_right_event_down", presetCommands.getPresetForwardRightFast());
                }
                Log.i("remoteControl", "prepare send body forward-right, level = " + strength);
            } else if (direction == 8) {
                // forward-left
                if (strength == 1) {
                    des = CommonUtils.createJSONString("body_forward_left_event_down", presetCommands.getPresetForwardLeftSlow());
                } else if (strength == 2) {
                    des = CommonUtils.createJSONString("body_forward_left_event_down", presetCommands.getPresetForwardLeftFast());
                }
                Log.i("remoteControl", "prepare send body forward-left, level = " + strength);
            } else if (direction == 4) {
                // backward-right
                if (strength == 1) {
                    des = CommonUtils.createJSONString("body_backward_right_event_down", presetCommands.getPresetBackwardRightSlow());
                } else if (strength == 2) {
                    des = CommonUtils.createJSONString("body_backward_right_event_down", presetCommands.getPresetBackwardRightFast());
                }
                Log.i("remoteControl", "prepare send body backward-right, level = " + strength);
            } else if (direction == 6) {
                // backward-left
                if (strength == 1) {
                    des = CommonUtils.createJSONString("body_backward_left_event_down", presetCommands.getPresetBackwardLeftSlow());
                } else if (strength == 2) {
                    des = CommonUtils.createJSONString("body_backward_left_event_down", presetCommands.getPresetBackwardLeftFast());
                }
                Log.i("remoteControl", "prepare send body backward-left, level = " + strength);
            }

            // Skipped when no branch built a command, for example centre, or an unknown speed
            // level.
            if (!TextUtils.isEmpty(des)) {
                callerFragment.sendMessageViaDataChannel(des);
                Log.i("remoteControl", "send successful, level = " + strength);
            }
        } else if (code == 2) {
            // head
            if (direction == 1) {
                // up
                callerFragment.sendMessageViaDataChannel("head_up_event_down");
                Log.i("remoteControl", "send successful, head up");
            } else if (direction == 5) {
                // down
                callerFragment.sendMessageViaDataChannel("head_down_event_down");
                Log.i("remoteControl", "send successful, head down");
            } else if (direction == 7) {
                // left
                callerFragment.sendMessageViaDataChannel("head_left_event_down");
                Log.i("remoteControl", "send successful, head left");
            } else if (direction == 3) {
                // right
                callerFragment.sendMessageViaDataChannel("head_right_event_down");
                Log.i("remoteControl", "send successful, head right");
            }
        }
    }

    /**
     * Sends the release that pairs with the *_event_down messages: body for code 1, head for code
     * 2. It runs on the UI thread like the other data-channel sends.
     */
    private void sendEventUp(final int code) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (code == 1) {
                    callerFragment.sendMessageViaDataChannel("body_event_up");
                } else if (code == 2) {
                    callerFragment.sendMessageViaDataChannel("head_event_up");
                }
            }
        });
    }

    /**
     * Receives the delayed joystick messages and turns them into data-channel sends. It is created
     * without an explicit Looper, so it runs on the looper of the thread that builds the fragment.
     * Because it is delayed, removeMessages in the touch listeners can still cancel a queued
     * command.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            switch (msg.what) {
                case bodyMoveCode:
                    sendRemoteControl(1, msg.arg1, msg.arg2);
                    break;
                case bodyStopCode:
                    sendEventUp(1);
                    break;
                case headMoveCode:
                    sendRemoteControl(2, msg.arg1, msg.arg2);
                    break;
                case 4:
                    sendEventUp(2);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns false at the first permission not granted. An empty result array returns true.
     */
    private boolean hasPermissions() {
        boolean[] hasPermissions = PermissionUtils.checkPermissions(activity, permissions);
        boolean result = true;
        for(int i = 0; i < hasPermissions.length; i++) {
            if(!hasPermissions[i]) {
                result = false;
                return result;
            }
        }
        return result;
    }

    /**
     * Builds a comma-separated list of display names for denied permissions and then picks the
     * follow-up. If any permission has "don't ask again" (no rationale allowed after a denial), it
     * opens the settings dialog. Otherwise it starts MPermissionRequest with the names and the
     * requested permissions, using request code 66.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                String deniedNames;
                String[] permissionStr = getResources().getStringArray(R.array.Homecam_permission_name);

                deniedNames = "";
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        permissionDenied = true;
                        // Looks up the display name at the same index as the matching entry in the
                        // field array, stopping before that array's last entry. A comma is added
                        // only when the next result is also denied and is not the storage
                        // permission.
                        for (int j = 0; j < this.permissions.length - 1; j++) {
                            if (permissions[i].equals(this.permissions[j])) {
                                deniedNames = deniedNames + permissionStr[j];
                                if (i < grantResults.length - 1 && (grantResults[i + 1] == PackageManager.PERMISSION_DENIED) && !permissions[i + 1].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    deniedNames = deniedNames + ",";
                                }
                                break;
                            }
                        }

                        // After a denial, a false answer here means the user chose not to be asked
                        // again, so only the system settings can grant the permission.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                            permissionNeverAsk = true;
                        }
                    }
                }

                if (permissionDenied) {
                    if (permissionNeverAsk) {
                        MPermissionRequest.showSettingsDialog(activity, deniedNames);
                    } else {
                        Intent intent = new Intent(activity, MPermissionRequest.class);
                        intent.putExtra("content", deniedNames);
                        intent.putExtra("type", permissions);
                        startActivityForResult(intent, 66);
                    }
                }
                break;
        }
    }

    @Override
    protected int setupLayout() {
        Log.d("HomeCam", "setupLayout()");
        return R.layout.hc_fragment_home_camera_caller_control;
    }

    /**
     * Reads the arguments that Builder stored, so the fragment must come from Builder or carry the
     * same keys. It starts the 30 s first-connect timer and records the connect time.
     */
    @Override
    protected void init() {
        Log.d("HomeCam", "init()");
        Bundle arguments = getArguments();
        calleeName = arguments.getString("callee_name");
        callRequest = (CallRequest) arguments.getParcelable("call_request");
        audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        initCallerFragment();
        startFirstConnectTimeout();
        connectTime = System.currentTimeMillis();
        isAdmin = Boolean.valueOf(AuthTokenHelper.getAuthTokens(getActivity(), "isadmin")[0]);
    }

    @Override
    protected void setupAdapter() {

    }

    /**
     * Creates the child RTC fragment with the local camera and microphone off, so the call starts
     * by receiving only. Listener callbacks can arrive on other threads, so every UI change in
     * them goes through runOnUiThread. The child fragment is added to its container last.
     */
    private void initCallerFragment() {
        callerFragment = new HomeCameraCallerFragment.Builder()
                .withLocalVideoEnable(false)
                .withLocalAudioEnable(false)
                .build(callRequest);

        getScreenSize();
        updateLocalViewLayout(false);
        callerFragment.setPhoneEventListener(new PhoneEventListener() {
            @Override
            public void OnInitDone() {
                Log.d("HomeCam", "OnInitDone");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Puts the cover image over the remote video once the RTC layer has built
                        // its views.
                        setRemoteCover();
                    }
                });
            }

            @Override
            public void OnPhoneConnected() {
                Log.d("HomeCam", "OnPhoneConnected");

                // Any connection ends the first-connect wait and closes the retry dialog. The
                // disconnect timer is cancelled but keeps its reference; startDisconnectTimeout
                // cancels any old one before starting a new one.
                cancelConnectTimers();
                if(hangupConnectTimer != null) {
                    Log.i("HomeCam", "OnPhoneConnected, mHangupConnectCountDownTimer != null");
                    hangupConnectTimer.cancel();
                    hangupConnectTimer = null;
                }

                if(disconnectTimer != null) {
                    Log.i("HomeCam", "OnPhoneConnected, mCountDownTimer != null");
                    disconnectTimer.cancel();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(alertDialog != null) {
                            if(alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                        }

                        Log.d("HomeCam", "OnPhoneConnected 1");
                        connected = true;

                        // One-time setup on the first connection only: remote audio on, output
                        // routed by headset state, and the open notification sent. Later
                        // reconnections just hide the loading view.
                        if(firstConnect) {
                            firstConnect = false;
                            setRemoteAudioSpeaker(true);
                            updateAudioRoute();
                            notifyHomecamOpen();
                            onLayoutReady();
                        }

                        hideLoadingView();
                    }
                });
            }

            @Override
            public void OnPhoneDisconnect() {
                // Starts a 10 s grace period. If OnPhoneConnected does not cancel it, the call is
                // hung up and the activity closes.
                startDisconnectTimeout();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Log.d("HomeCam", "OnPhoneDisconnect");
                        connected = false;
                        showLoadingView();
                    }
                });
            }

            @Override
            public void OnHangupEvent() {
                Log.d("HomeCam", "OnHangupEvent");
                // Posted to the default EventBus for every hangup, whichever side started it.
                EventBus.getDefault().post(new HangupEvent());
                // hangupRequested is set only by hangup or the status dialogs, so the activity
                // closes here only after a local request.
                if(hangupRequested) {
                    releaseAndFinish();
                }

                Log.d("HomeCam", "OnHangupEvent-isHangupFromMobile=" + isHangupFromMobile());
                if(!isHangupFromMobile()) {
                    // The hangup arrives on the signalling thread; the status dialog needs the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            endCallWithStatus("STATUS_HANGUP_FROM_FAMILY");
                        }
                    });
                }
            }

            @Override
            public void OnLocalVideoStatusChange(boolean enabled) {
                Log.d("HomeCam", "OnLocalVideoStatusChange");
            }

            @Override
            public void OnLocalAudioStatusChange(boolean enabled) {

                Log.d("HomeCam", "OnLocalAudioStatusChange");
            }

            @Override
            public void OnRemoteVideoStatusChange(boolean enabled) {
                Log.d("HomeCam", "OnRemoteVideoStatusChange");
            }

            @Override
            public void OnRemoteAudioStatusChange(boolean enabled) {
                Log.d("HomeCam", "OnRemoteAudioStatusChange");

            }

            @Override
            public void OnDataChannelMessage(final String message) {
                Log.d("HomeCam", "OnDataChannelMessage, message = "+ message);

                // Two message formats arrive here. Plain tokens go through the switch on the UI
                // thread. JSON objects are parsed right on the callback thread and matched by
                // their first known key.
                if (!CommonUtils.isJSONValid(message)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (message) {

                                // The robot handed the call back, so the mode returns to 1 without
                                // telling the robot again.
                                case "DATA_CHANNEL_MESSAGE_REMOTE_VIDEOPHONE_HANDOFF":
                                    switchToVideoPhone(false);
                                    break;

                                // Only matters while recording; confirming the dialog resets the
                                // record view to stopped.
                                case "no_record_permission":
                                    Log.i("HomeCam", "Robot Record no permission");
                                    if (recordState == recordingCode) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showNoRecordPermissionDialog();
                                            }
                                        });
                                    }
                                    break;

                                // Asks for cloud space through CloudSpaceRequester and shows the
                                // storage warning. A running recording's view is reset to stopped.
                                case "low_record_local_space":
                                    Log.i("HomeCam", "Robot Record local low space");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CloudSpaceRequester cloudSpaceRequester = new CloudSpaceRequester();
                                            cloudSpaceRequester.requestCloudSpace(getActivity());
                                            showWarningForEvent("low_record_local_space");
                                            if (recordState == recordingCode) {
                                                setupRecordView(recordStopCode);
                                            }
                                        }
                                    });
                                    break;

                                case "low_record_cloud_space":
                                    Log.i("HomeCam", "Robot Record cloud low space");
                                    break;

                                // The status dialog shows only on the change to cable charging,
                                // not on repeats. Back-charging stays off until STATUS_NO_CHARGE
                                // turns it on again.
                                case "status_battery_charging":
                                    Log.i("HomeCam", "Robot Battery charging by ac");
                                    if (!chargingByAc) {
                                        showStatusDialog("status_battery_charging");
                                    }
                                    chargingByAc = true;
                                    setBackChargingEnabled(false);
                                    break;

                                // Ends the call and keeps the activity open until the battery-low
                                // status dialog is confirmed.
                                case "status_battery_low":
                                    Log.i("HomeCam", "Robot Battery Low");
                                    endCallWithStatus("status_battery_low");
                                    break;

                                case "STATUS_NO_CHARGE":
                                    Log.i("HomeCam", "Robot no charge");
                                    chargingByAc = false;
                                    chargingByDock = false;
                                    setBackChargingEnabled(true);
                                    break;

                                case "STATUS_BATTERY_CHARGING_BY_DOCKING":
                                    Log.i("HomeCam", "Robot Battery charging by docking");
                                    chargingByDock = true;
                                    setBackChargingEnabled(false);
                                    break;

                                // In modes 1 and 4 the warning shows unless one is still pending,
                                // going by the static flag. In mode 3 it shows once per fragment,
                                // going by jamWarningShown. In mode 2 nothing is shown.
                                case "obstacle_warning_for_control":
                                    Log.i("HomeCam", "Obstacle warning for control------------" + obstacleWarningForControl);
                                    if (!obstacleWarningForControl && (mode == 1 || mode == 4)) {
                                        showWarningDialog("obstacle_warning_for_control");
                                    }
                                    if (!jamWarningShown && mode == 3) {
                                        jamWarningShown = true;
                                        showWarningDialog("obstacle_warning_for_control");
                                        Log.i("HomeCam", "GO_TO_WARNING_JAMMED_BY_OBSTACLE_FORWARD");
                                    }
                                    break;

                                // Near-obstacle hints show as toasts only in mode 1.
                                case "obstacle_near_for_control":
                                    Log.i("HomeCam", "Obstacle near for control");
                                    if (activity != null) {
                                        if (mode == 1) {
                                            showToast(R.string.hc_near_obstacle_for_control);
                                        }
                                    }
                                    break;

                                case "obstacle_leave_for_control":
                                    Log.i("HomeCam", "Obstacle leave for control");
                                    break;

                                // Shows the unstable-camera dialog, whose only button hangs up.
                                case "unknown_error":
                                    Log.i("HomeCam", "unknown error");
                                    showErrorDialog(R.string.hc_rtc_camera_unstable);
                                    break;

                                // The robot confirmed recording. The response window is cancelled,
                                // and the on-screen timer starts unless the user has stopped
                                // recording in the meantime.
                                case "record_recording_request_response":
                                    Log.i("HomeCam", "recording response");
                                    recordingResponded = true;
                                    if (recordResponseTimer != null) {
                                        recordResponseTimer.cancel();
                                    }
                                    if (recordState != recordStopCode) {
                                        Log.i("HomeCam", " init record timer");
                                        recordTimer.start();
                                        recordStartTime = System.currentTimeMillis();
                                    }
                                    break;

                                // Unlike the forward warning, the backward warning is shown in
                                // mode 1 only, not in mode 4.
                                case "obstacle_warning_backward_for_control":
                                    Log.i("HomeCam", "Obstacle warning backward------------");
                                    if (!obstacleBackwardWarning && mode == 1) {
                                        showWarningDialog("obstacle_warning_backward_for_control");
                                    }
                                    if (!jamWarningShown && mode == 3) {
                                        jamWarningShown = true;
                                        showWarningDialog("obstacle_warning_backward_for_control");
                                        Log.i("HomeCam", "GO_TO_WARNING_JAMMED_BY_OBSTACLE_BACKWARD");
                                    }
                                    break;

                                case "obstacle_near_backward_for_control":
                                    Log.i("HomeCam", "Obstacle near backward");
                                    if (activity != null) {
                                        if (mode == 1) {
                                            showToast(R.string.hc_near_obstacle_backward_for_control);
                                        }
                                    }
                                    break;

                                case "obstacle_leave_backward_for_control":
                                    Log.i("HomeCam", "Obstacle leave backward");
                                    break;

                                // The destination was reached, so the controls return to mode 1.
                                case "GO_TO_DESTINATION_SUCCEED":
                                    Log.i("HomeCam", "go to destination succeed");
                                    resetDestinationMode();
                                    break;

                                // Go-to warnings name the destination. Confirming a hit-obstacle
                                // or hardware warning ends mode 3; the jammed warning leaves the
                                // robot in mode 3.
                                case "GO_TO_WARNING_JAMMED_BY_OBSTACLE":
                                    Log.i("HomeCam", "GO_TO_WARNING_JAMMED_BY_OBSTACLE");
                                    showWarningWithDetail("GO_TO_WARNING_JAMMED_BY_OBSTACLE", destinationName);
                                    break;

                                case "GO_TO_WARNING_HIT_A_OBSTACLE":
                                    Log.i("HomeCam", "GO_TO_WARNING_HIT_A_OBSTACLE");
                                    showWarningWithDetail("GO_TO_WARNING_HIT_A_OBSTACLE", destinationName);
                                    break;

                                case "GO_TO_WARNING_OTHER_HARDWARE_DEVICE_ERRORS":
                                    Log.i("HomeCam", "GO_TO_WARNING_OTHER_HARDWARE_DEVICE_ERRORS");
                                    showWarningWithDetail("GO_TO_WARNING_OTHER_HARDWARE_DEVICE_ERRORS", destinationName);
                                    break;

                                case "GO_TO_MAP_MIGRATION_FAILED":
                                    showWarningWithDetail("MAP_MIGRATION_FAILED", "");
                                    break;

                                // Reply to the robot's keep-alive.
                                case "hc_heartbeat_message":
                                    Log.i("HomeCam", "HC_HEARTBEAT_MESSAGE");
                                    callerFragment.sendMessageViaDataChannel("hc_heartbeat_response");
                                    break;

                                // Forward bumping warns in modes 1 and 4, backward bumping only in
                                // mode 1. Both use the same MOTION_BUMPING dialog.
                                case "MOTION_FORWARD_BUMPING":
                                    Log.i("HomeCam", "MOTION_FORWARD_BUMPING");
                                    if(!motionBumping && (mode == 1 || mode == 4)) {
                                        showWarningDialog("MOTION_BUMPING");
                                    }
                                    break;

                                case "MOTION_BACKWARD_BUMPING":
                                    Log.i("HomeCam", "MOTION_BACKWARD_BUMPING");
                                    if(!motionBumping && mode == 1) {
                                        showWarningDialog("MOTION_BUMPING");
                                    }
                                    break;

                                // The height-difference, lift, motor-protection and two-way
                                // bumping events share one MOTION_OTHER_ERROR dialog, shown in
                                // modes 1 and 4.
                                case "MOTION_FORWARD_AND_BACKWARD_BUMPING":
                                    Log.i("HomeCam", "MOTION_FORWARD_AND_BACKWARD_BUMPING");
                                    if(!motionOtherError && (mode == 1 || mode == 4)) {
                                        showWarningDialog("MOTION_OTHER_ERROR");
                                    }
                                    break;

                                case "MOTION_FORWARD_HEIGHT_DIFFERENCE":
                                    Log.i("HomeCam", "MOTION_FORWARD_HEIGHT_DIFFERENCE");
                                    if(!motionOtherError && (mode == 1 || mode == 4)) {
                                        showWarningDialog("MOTION_OTHER_ERROR");
                                    }
                                    break;

                                case "MOTION_BACKWARD_HEIGHT_DIFFERENCE":
                                    Log.i("HomeCam", "MOTION_BACKWARD_HEIGHT_DIFFERENCE");
                                    if(!motionOtherError && (mode == 1 || mode == 4)) {
                                        showWarningDialog("MOTION_OTHER_ERROR");
                                    }
                                    break;

                                case "MOTION_LIFT":
                                    Log.i("HomeCam", "MOTION_LIFT");
                                    if(!motionOtherError && (mode == 1 || mode == 4)) {
                                        showWarningDialog("MOTION_OTHER_ERROR");
                                    }
                                    break;

                                case "MOTION_MOTOR_PROTECTION":
                                    Log.i("HomeCam", "MOTION_MOTOR_PROTECTION");
                                    if(!motionOtherError && (mode == 1 || mode == 4)) {
                                        showWarningDialog("MOTION_OTHER_ERROR");
                                    }
                                    break;

                                // Shows the error status and resets a running recording's view to
                                // stopped. Confirming the status does nothing more.
                                case "RECORD_OCCUR_ERROR":
                                    Log.i("HomeCam", "RECORD_OCCUR_ERROR");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showStatusDialog("RECORD_OCCUR_ERROR");
                                            if (recordState == recordingCode) {
                                                setupRecordView(recordStopCode);
                                            }
                                        }
                                    });
                                    break;

                                // Same handling as low recording space, except that there is no
                                // recording to reset.
                                case "LOW_TAKE_PICTURE_LOCAL_SPACE":
                                    Log.i("HomeCam", "LOW_TAKE_PICTURE_LOCAL_SPACE");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CloudSpaceRequester cloudSpaceRequester = new CloudSpaceRequester();
                                            cloudSpaceRequester.requestCloudSpace(getActivity());
                                            showWarningForEvent("LOW_TAKE_PICTURE_LOCAL_SPACE");
                                        }
                                    });
                                    break;

                                case "LOW_TAKE_PICTURE_CLOUD_SPACE":
                                    Log.i("HomeCam", "LOW_TAKE_PICTURE_CLOUD_SPACE");
                                    break;

                                case "TAKE_PICTURE_OCCUR_ERROR":
                                    Log.i("HomeCam", "TAKE_PICTURE_OCCUR_ERROR");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showStatusDialog("TAKE_PICTURE_OCCUR_ERROR");
                                        }
                                    });
                                    break;

                                // Only records the failure. The warning waits until the user next
                                // picks a place on the map.
                                case "MAP_MIGRATION_FAILED":
                                    mapMigrationOk = false;
                                    break;

                                // The robot reached its charging seat: the tutorial closes, mode
                                // returns to 1, and the button is disabled because the robot is
                                // now charging.
                                case "BACK_CHARGING_SEAT_SUCCEED":
                                    Log.i("HomeCam", "BACK_CHARGING_SEAT_SUCCEED");
                                    dismissTutorialDialog();
                                    mode = 1;
                                    setBackChargingEnabled(false);
                                    break;

                                // Mode returns to 1 and a warning shows; confirming it closes the
                                // tutorial.
                                case "BACK_CHARGING_SEAT_FAIL":
                                    Log.i("HomeCam", "BACK_CHARGING_SEAT_FAIL");
                                    mode = 1;
                                    showWarningWithDetail("BACK_CHARGING_SEAT_FAIL", "");
                                    break;

                                // The dialog only closes itself, and the call goes on.
                                case "CAMERA_OPEN_FAIL":
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(getActivity() != null) {
                                                android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(getActivity()))
                                                        .setTitle(R.string.common_camera_open_failed_title)
                                                        .setMessage(getString(R.string.common_camera_open_failed_content,
                                                                getString(R.string.common_robot_app_name))
                                                        )
                                                        .setPositiveButton(R.string.robot_settings_i_know, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.cancel();
                                                            }
                                                        });
                                                builder.create().show();
                                            }
                                        }
                                    });
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
                } else {
                    // Known JSON keys are tried in order, and only the first one present is used.
                    JsonParser parser = new JsonParser();
                    JsonObject rootObj = parser.parse(message).getAsJsonObject();

                    // Stored for later use; stopRecording clears it.
                    if (rootObj.has("RECORD_RECORDING_INFO_RESPONSE")) {
                        Log.i("HomeCam", "recording info response");
                        recordingInfo = rootObj.get("RECORD_RECORDING_INFO_RESPONSE").getAsString();
                    } else if (rootObj.has("STATUS_BATTERY")) {
                        String level = rootObj.get("STATUS_BATTERY").getAsString();

                        updateBatteryLevel(level);
                    } else if (rootObj.has("MAP_AREA_DATA")) {
                        mapAreaData = rootObj.get("MAP_AREA_DATA").getAsString();
                        Log.i("HomeCam", "get map area = " + mapAreaData);
                    } else if (rootObj.has("VERSION_TIME_SUPPORT")) {
                        versionSupport = rootObj.get("VERSION_TIME_SUPPORT").getAsString();

                        checkVersionSupport(versionSupport);
                        Log.i("HomeCam", "get version support = " + versionSupport);
                    }
                }
            }

            @Override
            public void OnRemoteScreenSharingStatusChange(boolean enabled) {
                Log.d("HomeCam", "OnRemoteScreenSharingStatusChange");
            }

            @Override
            public void OnLocalScreenSharingStatusChange(boolean enabled) {
                Log.d("HomeCam", "OnLocalScreenSharingStatusChange");
            }

            @Override
            public void OnError(final RtcError error) {
                Log.d("HomeCam", "OnError");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Code 2 is only logged. Code 3 shows the camera dialog and marks the call
                        // disconnected. Code 4 refreshes the login ticket asynchronously, starts
                        // the logout activity if the helper asks for it, and hangs up at once
                        // without waiting. Other codes are ignored.
                        switch (error.getErrorCode()) {
                            case 2:
                                Log.i("HomeCam", "OnError, TYPE_SOCKET_CONNECT_TIMEOUT");
                                break;

                            case 3:
                                Log.i("HomeCam", "OnError, TYPE_CAMERA_OPEN_FAIL");
                                showErrorDialog(R.string.hc_rtc_camera_unstable);
                                connected = false;
                                break;

                            case 4:
                                Log.i("HomeCam", "OnError, TYPE_UNAUTHORIZED");
                                if (getActivity() != null) {
                                    AsusTokenHelper tokenHelper = new AsusTokenHelper(getActivity());
                                    tokenHelper.refreshTicket(new AsusTokenHelper.TicketCallback() {
                                        @Override
                                        public void onResult(boolean isNeedLogout) {
                                            if (isNeedLogout) {
                                                Intent intent = new Intent();
                                                intent.setClassName(activity, "com.teltario.robot.avatar.accounthelper.LogoutActivity");
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.setAction("logout");
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                }

                                Toast.makeText(getContext(), R.string.rtc_unauthorized, Toast.LENGTH_SHORT).show();
                                // Hangs up and closes the activity without waiting for the ticket
                                // refresh callback.
                                HomeCameraCallerControlFragment.this.hangup(true);
                                connected = false;
                                break;

                            default:
                                break;
                        }
                    }
                });
            }

        });
        getChildFragmentManager().beginTransaction()
                .add(R.id.hc_fragment_caller_control_container, callerFragment, null)
                .commit();
    }

    /**
     * Runs on the UI thread. The dialog cannot be cancelled, and its OK resets the record view to
     * stopped.
     */
    private void showNoRecordPermissionDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomDialogBuilder builder = new CustomDialogBuilder(getActivity());
                builder.setMessageText("Robot doesn't have recording permission")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setupRecordView(recordStopCode);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Builds a dialog only while alertDialog is null and the fragment is attached. The shown
     * dialog is kept so OnPhoneConnected can dismiss it. Its only button hangs up and closes the
     * activity.
     */
    private void showErrorDialog(final int messageId) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(alertDialog == null && getActivity() != null) {
                    CustomDialogBuilder builder = new CustomDialogBuilder(getActivity());
                    builder.setMessageText(getString(messageId))
                            .setCancelable(false)
                            .setPositiveButton(R.string.rtc_decline, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    HomeCameraCallerControlFragment.this.hangup(true);
                                }
                            });
                    if (builder != null) {
                        alertDialog = builder.show();
                    }
                }
            }
        });
    }

    @Override
    protected void setupView(View view) {
        Log.d("HomeCam", "setupView()");
        // Kept because the speak-out overlay and the photo flash are added to it, and both need it
        // to be a RelativeLayout.
        rootView = view;

        recordButton = (ImageButton) $(R.id.hc_btn_caller_control_record);
        recordTimeText = (TextView) $(R.id.hc_text_caller_control_record_time);
        mapButton = (ImageButton) $(R.id.hc_btn_caller_control_switch_map);
        switchVideoPhoneButton = (Button) $(R.id.hc_btn_caller_control_switch_videophone);
        switchHomecamButton = (Button) $(R.id.hc_btn_caller_control_switch_homecam);
        backChargingButton = (ImageButton) $(R.id.hc_btn_caller_control_switch_back_charging);
        resetPositionButton = (ImageButton) $(R.id.hc_btn_caller_control_reset_position);
        speakerButton = (ImageButton) $(R.id.hc_btn_caller_control_switch_speaker);
        backImage = (ImageView) $(R.id.hc_img_caller_control_back);
        batteryImage = (ImageView) $(R.id.hc_img_caller_control_battery_level);
        headArea = (RelativeLayout) $(R.id.hc_fragment_caller_control_layout_control_head_area);
        moveArea = (RelativeLayout) $(R.id.hc_fragment_caller_control_layout_control_move_area);
        speakOutText = (TextView) $(R.id.hc_edit_caller_control_speak_out_click);
        takePictureButton = (ImageButton) $(R.id.hc_btn_caller_control_take_picture);
        editArea = (RelativeLayout) $(R.id.hc_fragment_caller_control_layout_control_edit_area);
        movementTitle = (TextView) $(R.id.hc_caller_control_movement_title);
        stopMovementButton = (ImageButton) $(R.id.hc_btn_movement_stop);
        micButton = (ImageButton) $(R.id.hc_btn_caller_control_mic);
        // Starting level 100 makes the first report at or below 75 switch the battery image.
        // onBackChargingClick also reads this tag as the last known level.
        batteryImage.setTag(100);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(),
                R.drawable.hc_asus_zenbomobile_cn_btn_control_b_left, options);
        int bitmapWidth = options.outWidth;

        // Sizes come from the layout params, so the layout must give the joystick areas fixed
        // widths. Example width 300 px: knob 177 px (300 × 0.59), dead zone 88 px, move threshold
        // 15 px (150 × 0.1). The knob starts at the centre of the area.
        moveJoystick = new RemoteJoystick(activity, moveArea,
                R.drawable.hc_asus_zenbomobile_cn_btn_control_b_left);
        moveJoystick.resizeKnob((int) (moveArea.getLayoutParams().width * 0.59),
                (int) (moveArea.getLayoutParams().width * 0.59));
        moveJoystick.setDeadZone((int) ((moveArea.getLayoutParams().width * 0.59) / 2));
        moveJoystick.setThreshold((int) ((moveArea.getLayoutParams().width / 2) * 0.1));
        moveJoystick.moveKnobTo((float) (moveArea.getLayoutParams().width / 2),
                (float) (moveArea.getLayoutParams().height / 2));

        // The head knob and dead zone are sized from the move area, so both knobs match. Its
        // threshold and centre come from the head area itself.
        headJoystick = new RemoteJoystick(activity, headArea,
                R.drawable.hc_asus_zenbomobile_cn_btn_control_b_right);
        headJoystick.resizeKnob((int) (moveArea.getLayoutParams().width * 0.59),
                (int) (moveArea.getLayoutParams().width * 0.59));
        headJoystick.setDeadZone((int) ((moveArea.getLayoutParams().width * 0.59) / 2));
        headJoystick.setThreshold((int) ((headArea.getLayoutParams().width / 2) * 0.1));
        headJoystick.moveKnobTo((float) (headArea.getLayoutParams().width / 2),
                (float) (headArea.getLayoutParams().height / 2));

        // Controls stay disabled behind the loading view until the first OnPhoneConnected hides
        // it.
        showLoadingView();
    }

    /**
     * Tells the robot that video control is on, shows the local preview, and rebuilds the
     * controls. setupCallerView then turns the local camera and microphone on.
     */
    private void switchToVideoControl() {
        mode = 2;
        String jsonString = CommonUtils.createJSONString("data_channel_message_home_camera_change", String.valueOf(true));
        callerFragment.sendMessageViaDataChannel(jsonString);
        updateLocalViewLayout(true);
        setupCallerView();
    }

    /**
     * Also reached from the robot's handoff message with sendNotify false, so the robot is not
     * told about a change it started itself.
     */
    public void switchToVideoPhone(boolean sendNotify) {
        Log.i("HomeCam", "downVideoPhone");
        mode = 1;
        if(sendNotify) {
            String jsonString = CommonUtils.createJSONString("data_channel_message_home_camera_change", String.valueOf(false));
            callerFragment.sendMessageViaDataChannel(jsonString);
        }
        updateLocalViewLayout(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupCallerView();
            }
        });
    }

    /**
     * Sets which controls each mode shows. Mode 3 uses INVISIBLE for the move area, record and map
     * buttons, so they keep their space. Mode 4 has no branch, so its controls stay as they were.
     * Only modes 1 and 2 call setupControlButtons, which also switches the local media.
     */
    public void setupCallerView() {
        Log.i("HomeCam", "setupCallerView");
        if (mode == 1) {
            moveArea.setVisibility(View.VISIBLE);
            headArea.setVisibility(View.VISIBLE);
            switchVideoPhoneButton.setVisibility(View.VISIBLE);
            switchHomecamButton.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.VISIBLE);
            mapButton.setVisibility(View.VISIBLE);
            speakerButton.setVisibility(View.VISIBLE);
            backImage.setVisibility(View.VISIBLE);
            takePictureButton.setVisibility(View.VISIBLE);
            editArea.setVisibility(View.VISIBLE);
            resetPositionButton.setVisibility(View.VISIBLE);
            movementTitle.setVisibility(View.GONE);
            stopMovementButton.setVisibility(View.GONE);
            micButton.setVisibility(View.GONE);
            setupControlButtons(false);
            backChargingButton.setVisibility(View.VISIBLE);
        } else if (mode == 2) {
            moveArea.setVisibility(View.VISIBLE);
            headArea.setVisibility(View.VISIBLE);
            switchVideoPhoneButton.setVisibility(View.VISIBLE);
            switchHomecamButton.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.GONE);
            mapButton.setVisibility(View.GONE);
            speakerButton.setVisibility(View.VISIBLE);
            backImage.setVisibility(View.VISIBLE);
            takePictureButton.setVisibility(View.GONE);
            editArea.setVisibility(View.GONE);
            resetPositionButton.setVisibility(View.VISIBLE);
            movementTitle.setVisibility(View.GONE);
            stopMovementButton.setVisibility(View.GONE);
            micButton.setVisibility(View.VISIBLE);
            setupControlButtons(true);
            backChargingButton.setVisibility(View.GONE);
        } else if (mode == 3) {
            // mode for go to destination
            moveArea.setVisibility(View.INVISIBLE);
            headArea.setVisibility(View.GONE);
            switchVideoPhoneButton.setVisibility(View.GONE);
            switchHomecamButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.INVISIBLE);
            mapButton.setVisibility(View.INVISIBLE);
            speakerButton.setVisibility(View.GONE);
            backImage.setVisibility(View.VISIBLE);
            takePictureButton.setVisibility(View.GONE);
            editArea.setVisibility(View.GONE);
            resetPositionButton.setVisibility(View.GONE);
            movementTitle.setVisibility(View.VISIBLE);
            stopMovementButton.setVisibility(View.VISIBLE);
            micButton.setVisibility(View.GONE);
            backChargingButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the UI thread. Stopped restores the controls and resets the timer. Recording hides
     * the controls that would change the call and turns take-picture into stop. Paused only halts
     * the timer and the record icon, so the recording layout stays. Other values are ignored.
     */
    private void setupRecordView(final int status) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (status){
                    case recordStopCode:
                        Log.i("HomeCam", "setupRecordView, STATUS_RECORD_STOP");
                        recordTimeText.setVisibility(View.GONE);
                        editArea.setVisibility(View.VISIBLE);
                        mapButton.setVisibility(View.VISIBLE);
                        speakerButton.setVisibility(View.VISIBLE);
                        switchVideoPhoneButton.setVisibility(View.VISIBLE);
                        switchHomecamButton.setVisibility(View.VISIBLE);
                        backChargingButton.setVisibility(View.VISIBLE);
                        takePictureButton.setImageResource(R.drawable.hc_btn_take_picture);
                        recordButton.setImageResource(R.drawable.hc_btn_record);
                        recordTimer.setRunning(false);
                        recordTimer.reset();
                        recordStopTime = System.currentTimeMillis();
                        recordState = recordStopCode;
                        break;
                    case recordingCode:
                        Log.i("HomeCam", "setupRecordView, STATUS_RECORD_RECORDING");
                        recordTimeText.setVisibility(View.VISIBLE);
                        editArea.setVisibility(View.GONE);
                        mapButton.setVisibility(View.GONE);
                        speakerButton.setVisibility(View.GONE);
                        switchVideoPhoneButton.setVisibility(View.GONE);
                        switchHomecamButton.setVisibility(View.GONE);
                        backChargingButton.setVisibility(View.GONE);
                        takePictureButton.setImageResource(R.drawable.hc_btn_record_stop);
                        recordButton.setImageResource(R.drawable.hc_btn_record_pause);
                        recordTimer.setRunning(true);
                        recordState = recordingCode;
                        break;
                    case pauseCode:
                        Log.i("HomeCam", "setupRecordView, STATUS_RECORD_PAUSE");
                        recordTimer.setRunning(false);
                        recordButton.setImageResource(R.drawable.hc_btn_record);
                        recordState = pauseCode;
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * true styles video as selected and switches to the mode-2 media setup; false styles control
     * as selected and switches to mode-1 media.
     */
    private void setupControlButtons(boolean video) {
        if (video) {
            switchVideoPhoneButton.setBackgroundResource(R.drawable.hc_asus_zenbomobile_cn_btn_video_blue);
            switchVideoPhoneButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.hc_blue));
            switchHomecamButton.setBackgroundResource(R.drawable.hc_asus_zenbomobile_cn_btn_remotecontrol);
            switchHomecamButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.hc_black));
            enterRemoteControlMode();
        } else {
            switchVideoPhoneButton.setBackgroundResource(R.drawable.hc_asus_zenbomobile_cn_btn_video);
            switchVideoPhoneButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.hc_black));
            switchHomecamButton.setBackgroundResource(R.drawable.hc_asus_zenbomobile_cn_btn_remotecontrol_blue);
            switchHomecamButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.hc_blue));
            enterVideoPhoneMode();
        }
    }

    /**
     * updateLocalAudio and updateLocalVideo flip their flag when connected. Presetting both to
     * false therefore turns the local microphone and camera on. Remote audio is then muted and the
     * output rerouted. When not connected, the flags keep their preset values and nothing is sent.
     */
    private void enterRemoteControlMode() {
        localAudioOn = false;
        updateLocalAudio();
        localVideoOn = false;
        updateLocalVideo();
        setRemoteAudioSpeaker(false);
        updateAudioRoute();
    }

    /**
     * The preset true flags are flipped, so the local microphone and camera turn off. Remote audio
     * goes back to the user's mode-1 choice.
     */
    private void enterVideoPhoneMode() {
        localAudioOn = true;
        updateLocalAudio();
        localVideoOn = true;
        updateLocalVideo();
        setRemoteAudioSpeaker(speakerPreferred);
        updateAudioRoute();
    }

    /**
     * sendJump true also closes the activity; false keeps it open for a status dialog. Marking the
     * hangup as local stops OnHangupEvent from showing the family-hangup status. The static
     * warning flags are cleared so the next call starts without them, and every timer is cancelled
     * so none can fire after the call.
     */
    public void hangup(boolean sendJump) {
        hangupRequested = sendJump;
        isCallEnded = true;
        setHangupFromMobile(true);
        Log.d("HomeCam", "hangup()");
        obstacleWarningForControl = false;
        obstacleBackwardWarning = false;
        motionBumping = false;
        motionOtherError = false;

        if (callerFragment != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callerFragment.hangupCall();
                }
            });
            connected = false;
        }

        if(firstConnectTimer != null) {
            firstConnectTimer.cancel();
            firstConnectTimer = null;
        }

        if(hangupConnectTimer != null) {
            hangupConnectTimer.cancel();
            hangupConnectTimer = null;
        }

        if(disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }

        if(hangupRequested) {
            if (getActivity() != null) {
                releaseAndFinish();
            }
        }
    }

    /**
     * Clears the warning dialog, drops the record timer and closes the hosting activity if there
     * is still one.
     */
    private void releaseAndFinish() {
        Log.d("HomeCam", "releaseAndFinish()");
        if (warningDialog != null) {
            warningDialog.clear();
            warningDialog = null;
        }
        if (recordTimer != null) {
            recordTimer = null;
        }

        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Maps a pushed robot action to a reaction. The listed hangup actions end the call with their
     * status. A busy robot gives admins with a known requester the choice to take over, and
     * everyone else a status. Null and unknown actions are ignored.
     */
    public void showHangupDialog(String action, String requester) {
        Log.d("HomeCam", "show hangup dialog");

        if(action == null) return;

        if (action.equals("ACTION_HOMECAM_HANGUP")
                || action.equals("ACTION_HOMECAM_HANGUP_FROM_ROBOT")
                || action.equals(RobotEvent.ACTION_HOMECAM_TURN_ON_DONT_DISTURB_MODE.name())
                || action.equals(RobotEvent.ACTION_OOBE_NOT_COMPLETE.name())
                || action.equals(RobotEvent.ACTION_HOMECAM_ANDROID_MODE.name())
                || action.equals(RobotEvent.ACTION_HOMECAM_DO_OTHER_APP.name())
                || action.equals(RobotEvent.ACTION_HOMECAM_PARENT_CONTROL_MODE.name())) {
            endCallWithStatus(action);
        } else if (action.equals(RobotEvent.NOTIFICATION_HOMECAM_BUSY.name())) {
            if(isAdmin && !TextUtils.isEmpty(requester)) {
                showActionConfirmDialog("ACTION_HOMECAM_HANGUP_BY_BUSY_IS_ADMIN_OR_ADVANCE", requester);
            } else {
                showStatusDialogWithExtra("ACTION_HOMECAM_HANGUP_BY_BUSY_IS_COMMON", "");
            }
        }else if (action.equals(RobotEvent.NOTIFICATION_VIDEOPHONE_BUSY.name())) {
            showStatusDialogWithExtra("ACTION_HOMECAM_HANGUP_BY_VIDEOPHONE_BUSY", "");
        }
    }

    @Override
    public void showToast(int stringId) {
        // The previous toast is cancelled so that rapid events replace it instead of queueing.
        if(toast != null) {
            toast.cancel();
        }

        View view = View.inflate(activity, R.layout.hc_homecam_custom_toast, null);
        TextView textView = (TextView) view.findViewById(R.id.hc_text_toast_content);
        textView.setText(stringId);

        toast = new Toast(activity);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    public void onBackPressed() {
        Log.i("HomeCam", "backPressed");
        handleBackAction();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        recordTimer = null;
        connectRetryDialog = null;
        // The history log and the close notification are sent on detach, whatever way the call
        // ended. The close notification goes out only if the open notification was sent.
        uploadHistoryLog();
        notifyHomecamClose();
    }

    /**
     * Controls are disabled every time. The loading flag only avoids setting visibility again.
     */
    private void showLoadingView() {
        setControlsEnabled(false);
        if(!loadingShown) {
            $(R.id.hc_fragment_caller_control_loading).setVisibility(View.VISIBLE);
        }
        loadingShown = true;
    }

    private void hideLoadingView() {
        setControlsEnabled(true);
        if(loadingShown) {
            $(R.id.hc_fragment_caller_control_loading).setVisibility(View.GONE);
        }
        loadingShown = false;
    }

    /**
     * Handles the buttons of each warning. Confirming an obstacle or motion warning in mode 4 also
     * abandons back-charging on this side (mode 1, tutorial closed) and clears the warning's
     * static flag. The storage actions broadcast a jump to the media center and hang up. Declining
     * the delete-warning chains to the info warning.
     */
    private void showWarningDialog(final String warning) {
        if(getActivity() != null) {
            new WarningDialog(getActivity(), warning).setListener(new WarningDialog.WarningDialogListener() {
                @Override
                public void onPositive(String action) {
                    if (action.equals("obstacle_warning_for_control")) {
                        Log.i("HomeCam", "doLeftAction set false");
                        if(mode == 4) {
                            mode = 1;
                            dismissTutorialDialog();
                        }

                        obstacleWarningForControl = false;
                    } else if (action.equals("obstacle_warning_backward_for_control")) {
                        obstacleBackwardWarning = false;
                    } else if (action.equals("out_of_storage_warning_delete") ||
                            action.equals("low_record_cloud_space")) {
                        if(getActivity() != null) {
                            Intent intent = new Intent();
                            intent.setAction("ACTION_JUMP_TO_MEDIA_CENTER");
                            getActivity().sendBroadcast(intent);
                        }
                        HomeCameraCallerControlFragment.this.hangup(true);
                    } else if (action.equals("MOTION_BUMPING")) {
                        if(mode == 4) {
                            mode = 1;
                            dismissTutorialDialog();
                        }

                        motionBumping = false;
                    } else if (action.equals("MOTION_OTHER_ERROR")) {
                        if(mode == 4) {
                            mode = 1;
                            dismissTutorialDialog();
                        }

                        motionOtherError = false;
                    }
                }

                @Override
                public void onNegative(String action) {
                    if (action.equals("out_of_storage_warning_delete")) {
                        showWarningDialog("out_of_storage_warning_info");
                    }
                }
            });
        }
    }

    /**
     * Only hit-obstacle, hardware and map-migration warnings leave mode 3 when confirmed. The
     * back-charging failure closes the tutorial.
     */
    private void showWarningWithDetail(final String warning, String detail) {
        if(getActivity() != null) {
            new WarningDialog(getActivity(), warning, detail).setListener(new WarningDialog.WarningDialogListener() {
                @Override
                public void onPositive(String action) {
                    if (action.equals("GO_TO_WARNING_OTHER_HARDWARE_DEVICE_ERRORS")
                            || action.equals("GO_TO_WARNING_HIT_A_OBSTACLE")
                            || action.equals("MAP_MIGRATION_FAILED")) {
                        resetDestinationMode();
                    } else if(action.equals("BACK_CHARGING_SEAT_FAIL")) {
                        dismissTutorialDialog();
                    }
                }

                @Override
                public void onNegative(String action) {

                }
            });
        }
    }

    /**
     * Shown for information only; confirming it leaves the call running.
     */
    private void showStatusDialog(String status) {
        if(getActivity() != null) {
            StatusDialog dialog = new StatusDialog(getActivity(), status);
            dialog.setListener(new StatusDialog.StatusDialogListener() {
                @Override
                public void onConfirm() {

                }
            });
        }
    }

    /**
     * Marks the call as ending, disables the controls and hangs up, keeping the activity for the
     * dialog. The activity closes only when the dialog is confirmed. If the fragment is detached,
     * no dialog is shown and the activity is not closed here.
     */
    private void endCallWithStatus(String status) {
        endingCall = true;
        setControlsEnabled(false);
        HomeCameraCallerControlFragment.this.hangup(false);
        if(getActivity() != null) {
            StatusDialog dialog = new StatusDialog(getActivity(), status);
            dialog.setListener(new StatusDialog.StatusDialogListener() {
                @Override
                public void onConfirm() {
                    if(getActivity() != null) {
                        hangupRequested = true;
                        releaseAndFinish();
                    }
                }
            });
        }
    }

    /**
     * Does not hang up by itself. Confirming the dialog closes the activity.
     */
    private void showStatusDialogWithExtra(String status, String extra) {
        if(getActivity() != null) {
            StatusDialog dialog = new StatusDialog(getActivity(), status, extra);
            dialog.setListener(new StatusDialog.StatusDialogListener() {
                @Override
                public void onConfirm() {
                    if(getActivity() != null) {
                        hangupRequested = true;
                        releaseAndFinish();
                    }
                }
            });
        }
    }

    private void showMapSelectDialog() {
        if(getActivity() != null) {
            // Uses the map data last received from the robot, which is empty if none has arrived
            // yet.
            MapSelectDialog dialog = new MapSelectDialog(getActivity(), mapAreaData);
            dialog.setListener(new MapSelectDialog.MapSelectListener() {
                @Override
                public void onMapSelected(String destination) {
                    if(mapMigrationOk) {
                        destinationName = destination;
                        sendGoToDestination();
                    } else {
                        showWarningWithDetail("MAP_MIGRATION_FAILED", "");
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    /**
     * Creates the tutorial only when none is showing. A stale fragment under the same tag is
     * removed first, and the transaction goes on the back stack. If the tutorial preference is
     * off, docking starts at once; otherwise it waits for onBackChargingClick.
     */
    private void showTutorialDialog() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (tutorialDialog == null) {
            Fragment prevFragment = fm.findFragmentByTag("tutorialDialog");
            if (prevFragment != null) {
                ft.remove(prevFragment);
            }
            ft.addToBackStack(null);

            tutorialDialog = new TutorialDialogFragment();
            tutorialDialog.show(ft, "tutorialDialog");
        }

        if(!HomecamPrefs.isBackChargingTutorialOn(getActivity())) {
            onBackChargingClick();
        }
    }
    /**
     * The robot reported by push that it cannot move: warned like its motion errors on the data
     * channel.
     */
    public void onCanNotMove() {
        // Applies the same mode and pending-flag rules as the data-channel motion errors.
        if(!motionOtherError && (mode == 1 || mode == 4)) {
            showWarningDialog("MOTION_OTHER_ERROR");
        }
    }

    public void onLayoutReady() {

    }

    public void onConfigurationChanged() {
        Log.i("HomeCam", "onConfigurationChanged");

    }

    /**
     * Returns the real display size as {height, width} in pixels, or {-1, -1} when detached.
     */
    private int[] getScreenSize() {
        int[] screenSize = {-1, -1};
        if(getActivity() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            screenSize[0] = metrics.heightPixels;
            screenSize[1] = metrics.widthPixels;
        }
        return screenSize;
    }

    /**
     * Runs on the UI thread. The switch-to-homecam, mic and back-charging buttons are not changed
     * here.
     */
    private void setControlsEnabled(final boolean enableButton) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapButton.setEnabled(enableButton);
                speakerButton.setEnabled(enableButton);
                switchVideoPhoneButton.setEnabled(enableButton);
                takePictureButton.setEnabled(enableButton);
                recordButton.setEnabled(enableButton);
                resetPositionButton.setEnabled(enableButton);
                moveArea.setEnabled(enableButton);
                headArea.setEnabled(enableButton);
                speakOutText.setEnabled(enableButton);
                $(R.id.hc_btn_caller_control_speak_out).setEnabled(enableButton);
                Log.i("HomeCam", "enableButton = " + enableButton);
            }
        });
    }

    private void startDisconnectTimeout() {
        Log.i("HomeCam", "startTimeOut");
        if(disconnectTimer != null) {
            disconnectTimer.cancel();
        }
        // A 10 s countdown with 1 s ticks, of which only onFinish acts: it hangs up and closes the
        // activity. A new call replaces any countdown that is still running.
        disconnectTimer = new CountDownTimer(10000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // not used
            }

            @Override
            public void onFinish() {
                Log.i("HomeCam", "startTimeOut, finish");
                HomeCameraCallerControlFragment.this.hangup(true);
                disconnectTimer = null;
            }
        }.start();
    }

    private void startRecordResponseTimeout() {
        // A 5 s window opened by each record request. The recording response cancels it.
        recordResponseTimer = new CountDownTimer(5000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // not used
            }

            @Override
            public void onFinish() {
                boolean doNotSettingrecordTimer = recordingResponded;

                recordResponseTimer = null;
            }
        }.start();
    }

    private void startFirstConnectTimeout() {
        Log.i("HomeCam", "startFirstConnectTimeOut");
        // Waits 30 s for the first connection, then offers a retry. Retry restarts this same wait,
        // and cancel hangs up.
        firstConnectTimer = new CountDownTimer(30000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // not used
            }

            @Override
            public void onFinish() {
                Log.i("HomeCam", "startFirstConnectTimeOut, finish");
                showConnectRetryDialog();
                firstConnectTimer = null;
            }
        }.start();
    }

    /**
     * The parameter hides the static field and only means "show the preview". The size is in
     * pixels with a 16:9 width. For example, a 228 px height gives a width of 405 px. x uses the
     * 25dp dimension and y the 10dp plus 32dp dimensions.
     */
    private void updateLocalViewLayout(boolean connected) {
        if(callerFragment != null) {
            RtcFragment.VideoViewPropertyBuilder builder = callerFragment.getVideoViewPropertyBuilder();
            int localHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.hc_sw360_dimen_76dp);
            int localX = getActivity().getResources().getDimensionPixelSize(R.dimen.hc_sw360_dimen_25dp);
            int localY = getActivity().getResources().getDimensionPixelSize(R.dimen.hc_sw360_dimen_10dp) +
                    getActivity().getResources().getDimensionPixelSize(R.dimen.hc_sw360_dimen_32dp);
            if (connected) {
                builder.setLocalVisible(true)
                        .localUnitUsePixel(true)
                        .setConnectedLocalX(localX)
                        .setConnectedLocalY(localY)
                        .setConnectedLocalWidth(localHeight * 16 / 9)
                        .setConnectedLocalHeight(localHeight)
                        .commit();
            } else {
                builder.setLocalVisible(false)
                        .localUnitUsePixel(true)
                        .setConnectedLocalWidth(localHeight * 16 / 9)
                        .setConnectedLocalHeight(localHeight)
                        .commit();
            }
        }
    }

    /**
     * The tag lookup makes the cover image be added only once, even if the layout is rebuilt; its
     * background is set on each call.
     */
    private void setRemoteCover() {
        PercentFrameLayout remoteLayout = (PercentFrameLayout) callerFragment.getView().findViewById(R.id.remote_video_layout);
        View remoteCover = remoteLayout.findViewWithTag("REMOTE_COVER_TAG");
        if(remoteCover == null && getActivity() != null) {
            remoteCover = new ImageView(getActivity());
            remoteCover.setTag("REMOTE_COVER_TAG");
            remoteCover.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            remoteLayout.addView(remoteCover);
        }
        remoteCover.setBackgroundResource(R.drawable.hc_asus_zenbomobile_cn_bg_topcover);
    }

    /**
     * true removes the video-off placeholder. false adds the placeholder sized and offset like the
     * renderer, anchored bottom-centre. The placeholder view is reused across toggles, and the tag
     * check keeps it from being added twice.
     */
    public void setupLocalVideo(boolean connected) {
        Log.i("HomeCam", "setupLocalVideo");

        SurfaceViewRenderer localVideoRender = (SurfaceViewRenderer)callerFragment.getView().findViewById(R.id.local_video_view);
        PercentFrameLayout localVideoLayout = (PercentFrameLayout)callerFragment.getView().findViewById(R.id.local_video_layout);
        View localCover = localVideoLayout.findViewWithTag(noLocalTag);
        if(connected) {
            localVideoRender.setBackground(null);
            if(localCover != null) {
                localVideoLayout.removeView(localCover);
            }
        } else {
            if(getActivity() != null) {
                FrameLayout.LayoutParams localParams = (FrameLayout.LayoutParams)localVideoRender.getLayoutParams();
                if (localCover == null) {
                    if (noLocalView == null) {
                        noLocalView = new ImageView(getActivity());
                        noLocalView.setTag(noLocalTag);
                        noLocalView.setImageResource(R.drawable.hc_asus_zenbomobile_cn_icon_videooff);
                        noLocalView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.hc_color_local_off));
                        noLocalView.setScaleType(ImageView.ScaleType.CENTER);
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(localParams.width, localParams.height, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                        layoutParams.setMargins(localParams.leftMargin, localParams.topMargin, localParams.rightMargin, localParams.bottomMargin);
                        noLocalView.setLayoutParams(layoutParams);
                    }
                    localVideoLayout.addView(noLocalView);
                }
            }
        }
    }

    /**
     * Flips the microphone state and its icon, but only while connected. Otherwise the flag stays
     * as it is and nothing is sent.
     */
    private void updateLocalAudio() {
        if (localAudioOn) {
            if (connected) {
                localAudioOn = false;
                callerFragment.setLocalAudioEnable(localAudioOn);
                micButton.setImageResource(R.drawable.hc_btn_mic_off);
            }
        } else {
            if (connected) {
                localAudioOn = true;
                callerFragment.setLocalAudioEnable(localAudioOn);
                micButton.setImageResource(R.drawable.hc_btn_mic);
            }
        }
    }

    /**
     * Same toggle for the camera; the placeholder overlay follows the new state.
     */
    private void updateLocalVideo() {
        if (localVideoOn) {
            if (connected) {
                localVideoOn = false;
                callerFragment.setLocalVideoEnable(localVideoOn);
                setupLocalVideo(localVideoOn);
            }
        } else {
            if (connected) {
                localVideoOn = true;
                callerFragment.setLocalVideoEnable(localVideoOn);
                setupLocalVideo(localVideoOn);
            }
        }
    }

    public void setHangupFromMobile(boolean isHangupFromMobile) {
        hangupFromMobile = isHangupFromMobile;
    }

    public boolean isHangupFromMobile() {
        return hangupFromMobile;
    }

    /**
     * Enters mode 3 and asks the robot to go to destinationName. The controls are rebuilt on the
     * UI thread. Success, cancel or certain warnings bring the fragment back through
     * resetDestinationMode.
     */
    public void sendGoToDestination() {
        mode = 3;
        String jsonString = CommonUtils.createJSONString("GO_TO_DESTINATION", destinationName);
        callerFragment.sendMessageViaDataChannel(jsonString);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupCallerView();
            }
        });
        AnalyticsTracker.sendEvent(getActivity(), "HomeCam", "go to destination", "chose a place to go", null);
    }

    /**
     * Acts only in mode 3, so later success messages cannot pull mode 2 or mode 4 back to mode 1.
     */
    public void resetDestinationMode() {
        if(mode == 3) {
            mode = 1;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupCallerView();
                }
            });
        }
    }

    /**
     * Closing the dialog through a connection is done by cancelConnectTimers, which needs the
     * stored reference.
     */
    private void showConnectRetryDialog() {
        if(getActivity() != null) {
            connectRetryDialog = null;
            connectRetryDialog = new ActionConfirmDialog(getActivity(),
                    "ACTION_CONNECT_RETRY", "");
            connectRetryDialog.setConfirmListener(new ActionConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(String status, String dialogInfo) {
                    startFirstConnectTimeout();
                }

                @Override
                public void onCancel(String status, String dialogInfo) {
                    HomeCameraCallerControlFragment.this.hangup(true);
                }
            });
        }
    }

    /**
     * Leaving during a recording: confirm stops it without saving, cancel saves it, and both hang
     * up. On a busy robot, confirm just leaves, while cancel sends an ACTION_HOMECAM_HANGUP
     * notification carrying the requester before leaving. Leaving back-charging hangs up only when
     * confirmed.
     */
    private void showActionConfirmDialog(final String status, final String dialogInfo) {
        ActionConfirmDialog dialog = new ActionConfirmDialog(getActivity(), status, dialogInfo);
        dialog.setConfirmListener(new ActionConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(String status, String dialogInfo) {
                if(status.equals("ACTION_LEAVE_THE_VIDEO")) {
                    stopRecording(false, false);

                    HomeCameraCallerControlFragment.this.hangup(true);
                } else if(status.equals("ACTION_HOMECAM_HANGUP_BY_BUSY_IS_ADMIN_OR_ADVANCE")) {
                    HomeCameraCallerControlFragment.this.hangup(true);
                } else if(status.equals("ACTION_LEAVE_THE_BACK_CHARGING")) {
                    HomeCameraCallerControlFragment.this.hangup(true);
                }
            }

            @Override
            public void onCancel(String status, String dialogInfo) {
                if(status.equals("ACTION_LEAVE_THE_VIDEO")) {
                    stopRecording(true, false);

                    HomeCameraCallerControlFragment.this.hangup(true);
                } else if(status.equals("ACTION_HOMECAM_HANGUP_BY_BUSY_IS_ADMIN_OR_ADVANCE")) {
                    NotificationHelper notificationHelper = new NotificationHelper();
                    notificationHelper.sendHomeCamNotification(getActivity(), RobotEvent.ACTION_HOMECAM_HANGUP.name(), dialogInfo);
                    HomeCameraCallerControlFragment.this.hangup(true);
                }
            }
        });
    }

    /**
     * Called on every connection: it ends the first-connect wait and closes any open retry dialog.
     */
    private void cancelConnectTimers() {
        if(firstConnectTimer != null) {
            Log.i("HomeCam", "OnPhoneConnected, mFirstConnectCountDownTimer != null");
            firstConnectTimer.cancel();
            firstConnectTimer = null;
        }

        if(connectRetryDialog != null) {
            connectRetryDialog.dismiss();
            connectRetryDialog = null;
        }
    }

    private void showWarningForEvent(String status) {
        showWarningDialog(status);
    }

    private void saveSpeakLog(String speakingContent) {
        // The speech is stored with the robot and customer tokens and a timestamp through an
        // asynchronous insert.
        String[] authTokens = AuthTokenHelper.getAuthTokens(getActivity(), "robot_uid", "cusid");
        DateFormatUtils dateFormatUtils = new DateFormatUtils();
        (new DbAsyncQueryHandler(getActivity().getContentResolver()))
                .insertSpeakLog(authTokens[0], authTokens[1], speakingContent, dateFormatUtils.formatDateTime(System.currentTimeMillis()));
    }

    /**
     * Updates the image only when the level moves to another bucket: above 75, 51 to 75, 26 to 50,
     * 1 to 25, and 0. The tag holds the last level. Example from tag 100: a level of 60 shows the
     * 75 image, 55 changes nothing, and 45 shows the 50 image.
     */
    private void updateBatteryLevel(final String level) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int intLevel = Integer.valueOf(level);
                int tagLevel = (int) batteryImage.getTag();
                if (intLevel > 75 && tagLevel <= 75) {
                    Log.i("HomeCam", "updateBatteryLevel-updateur;  100 battery");
                    batteryImage.setImageResource(R.drawable.hc_asus_zenbomobile_cn_icon_battery_s_100);
                } else if (intLevel > 50 && intLevel <= 75
                        && (tagLevel > 75 || tagLevel <= 50)) {
                    Log.i("HomeCam", "updateBatteryLevel-update 75 battery");
                    batteryImage.setImageResource(R.drawable.hc_asus_zenbomobile_cn_icon_battery_s_75);
                } else if (intLevel > 25 && intLevel <= 50
                        && (tagLevel > 50 || tagLevel <= 25)) {
                    Log.i("HomeCam", "updateBatteryLevel-update 50 battery");
                    batteryImage.setImageResource(R.drawable.hc_asus_zenbomobile_cn_icon_battery_s_50);
                } else if (intLevel > 0 && intLevel <= 25
                        && (tagLevel > 25 || tagLevel <= 0)) {
                    Log.i("HomeCam", "updateBatteryLevel-update 25 battery");
                    batteryImage.setImageResource(R.drawable.hc_asus_zenbomobile_cn_icon_battery_s_25);
                } else if (intLevel == 0 && tagLevel > 0) {
                    Log.i("HomeCam", "updateBatteryLevel-update 0 battery");
                    batteryImage.setImageResource(R.drawable.hc_asus_zenbomobile_cn_icon_battery_s_0);
                }
                batteryImage.setTag(intLevel);
            }
        });
    }

    /**
     * The route changes only on a live call that is not ending and while headsetBlocked is false.
     * Output goes to the speaker unless blocked is set or a wired or A2DP headset is on.
     */
    public void switchAudioRoute(Boolean blocked) {
        if(connected && !endingCall) {
            if(!headsetBlocked) {
                Log.d("HomeCam", "switch2Headset");
                if (blocked || audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn()) {
                    setSpeakerphone(false);
                } else {
                    setSpeakerphone(true);
                }
            }
        }
    }

    private void setSpeakerphone(boolean enable) {
        callerFragment.setSpeakerphoneOn(enable);
        this.speakerphoneOn = enable;
    }

    /**
     * Keeps speakerOn and the button icon in step with what is sent to the RTC fragment.
     */
    private void setRemoteAudioSpeaker(boolean enable) {
        callerFragment.setRemoteAudioEnable(!enable);
        speakerOn = enable;
        if(enable) {
            speakerButton.setImageResource(R.drawable.hc_btn_speaker_on);
        } else {
            speakerButton.setImageResource(R.drawable.hc_btn_speaker_off);
        }
    }

    /**
     * Speakerphone is used only when neither a wired headset nor A2DP audio is active.
     */
    private void updateAudioRoute() {
        if(!audioManager.isWiredHeadsetOn() && !audioManager.isBluetoothA2dpOn()) {
            setSpeakerphone(true);
        } else {
            setSpeakerphone(false);
        }
    }

    /**
     * sendMessage picks stop-and-save or stop-without-saving. resetView picks between the full
     * stopped view and just halting the timer, the latter used when the call is about to end
     * anyway.
     */
    private void stopRecording(boolean sendMessage, boolean resetView) {
        Log.d("HomeCam", "record stop");
        recordingResponded = false;
        if (sendMessage) {
            callerFragment.sendMessageViaDataChannel("data_channel_message_remote_record_stop");
        } else {
            callerFragment.sendMessageViaDataChannel("DATA_CHANNEL_MESSAGE_REMOTE_RECORD_STOP_WHILE_NOT_SAVE");
        }
        if(resetView) {
            setupRecordView(recordStopCode);
        } else {
            recordTimer.setRunning(false);
            recordTimer.reset();
        }
        recordingInfo = "";

    }


    /**
     * A running or paused recording asks whether to keep it, mode 4 asks before abandoning
     * docking, and otherwise the call ends at once.
     */
    private void handleBackAction() {
        if (recordState != recordStopCode) {
            Log.d("HomeCam", "show leave the video dialog");
            showActionConfirmDialog("ACTION_LEAVE_THE_VIDEO", "");
        } else {
            if(mode == 4) {
                Log.d("HomeCam", "show leave the back charging dialog");
                showActionConfirmDialog("ACTION_LEAVE_THE_BACK_CHARGING", "");
            } else {
                HomeCameraCallerControlFragment.this.hangup(true);
            }
        }
    }

    /**
     * Stamps notifyTime, which the close notification reuses, and marks the session as opened for
     * the history log.
     */
    private void notifyHomecamOpen() {
        if(getActivity() != null) {
            notifyTime = currentDateTimeText();
            NotificationHelper notificationHelper = new NotificationHelper();
            notificationHelper.sendHomeCamNotification(getActivity(), RobotEvent.NOTIFICATION_HOMECAM_OPEN.name(), notifyTime);
            homecamOpened = true;
        }
    }

    private void notifyHomecamClose() {
        if(getActivity() != null && homecamOpened) {
            NotificationHelper notificationHelper = new NotificationHelper();
            notificationHelper.sendHomeCamNotification(getActivity(), RobotEvent.ACTION_HOMECAM_CLOSE.name(), notifyTime);
        }
    }

    private String currentDateTimeText() {
        DateFormatUtils dateFormatter = new DateFormatUtils();
        return dateFormatter.formatDateTimeSlash(System.currentTimeMillis());
    }

    /**
     * Uploads the session only when all three tokens exist. It covers createTime to now and tells
     * whether the call ever connected. The response is only logged, and server helper errors are
     * only printed.
     */
    private void uploadHistoryLog() {
        try {
            if(getActivity() == null) { return; }

            String[] tokens = AuthTokenHelper.getAuthTokens(getActivity(), "cusid", "robot_uid", "userticket");
            ArServerHelper.FileApi fileApi = new ArServerHelper(this.getActivity()).getFileApi();
            HttpClient.ProgressListener progressListener = new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer... values) {
                }

                @Override
                public void onResponse(Bundle result) {
                    if(result != null) {
                        Log.i("HomeCam", "uploadHistoryLog-response=" + result.getString("response"));
                    }
                }
            };

            if(tokens[0] != null && tokens[1] != null && tokens[2] != null) {
                DateFormatUtils dateFormatUtils = new DateFormatUtils();
                uploadTime = dateFormatUtils.formatDateTime(System.currentTimeMillis());
                fileApi.addRtcLog(tokens[0], tokens[1], createTime, uploadTime, "type_home_cam", String.valueOf(homecamOpened), tokens[2], progressListener);
                Log.i("HomeCam", "uploadHistoryLog");
            }
        } catch(ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty text is ignored. The rest is sent as a SPEAK_OUT JSON command.
     */
    public void sendSpeakContent(String speakContent) {
        if(TextUtils.isEmpty(speakContent)) {
            return;
        }

        String data = CommonUtils.createJSONString("SPEAK_OUT", speakContent);
        callerFragment.sendMessageViaDataChannel(data);
        AnalyticsTracker.sendEvent(getActivity(), "HomeCam", "speak out", "let zenbo speak out content", null);
        Log.i("HomeCam", "sendSpeakContent()");
    }

    /**
     * Edit width = screen width − 2 × bottom margin − 4 × button width − 2 × button right margin −
     * 2 × edit left margin. Example: 1080 − 80 − 576 − 32 − 40 = 352 px. getWidth returns 0 before
     * layout, so this must run after the buttons are laid out.
     */
    public void adjustEditArea() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWith = size.x;
        int bottomPadding = ((RelativeLayout.LayoutParams) $(R.id.hc_fragment_caller_control_layout_control_bottom_area).getLayoutParams()).leftMargin;
        int buttonWidth = recordButton.getWidth();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recordButton.getLayoutParams();
        int buttonRightMargin = layoutParams.rightMargin;
        int buttonHeight = layoutParams.height;
        RelativeLayout.LayoutParams editLayoutParams = (RelativeLayout.LayoutParams) editArea.getLayoutParams();
        editLayoutParams.width = screenWith - 2 * bottomPadding - buttonWidth * 4 - buttonRightMargin * 2 - editLayoutParams.leftMargin * 2;
        editArea.setLayoutParams(editLayoutParams);
        speakOutText.setHeight(buttonHeight);
    }

    /**
     * The overlay is added once per showing. The layout listener calls show only after layout, and
     * speakOutLayoutDone limits that to one call per showing; hideSpeakOut clears both flags. The
     * listener is registered once, when the view is created.
     */
    private void showSpeakOut() {
        // The overlay is created once and reused for later showings.
        if(speakOutView == null) {
            if(getActivity() != null) {
                speakOutView = new SpeakOutView(getActivity(), new SpeakOutView.SpeakOutListener() {
                    @Override
                    public void onSpeak(String speakContent) {
                        hideSpeakOut();
                        if (!TextUtils.isEmpty(speakContent)) {
                            speakOutText.setText(speakContent);
                            placeholderShown = false;
                        } else if (TextUtils.isEmpty(speakContent) && !placeholderShown) {
                            speakOutText.setText(R.string.hc_talk_to_you_through_Zenbo);
                            placeholderShown = true;
                        }
                    }

                    @Override
                    public void onSubmit(String speakContent) {
                        hideSpeakOut();
                        sendSpeakContent(speakContent);
                        saveSpeakLog(speakContent);
                        speakOutText.setText(R.string.hc_talk_to_you_through_Zenbo);
                        placeholderShown = true;
                    }

                    @Override
                    public void onBackPressed() {
                        handleBackAction();
                    }
                });

                speakOutView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(!speakOutLayoutDone && speakOutShown) {
                            speakOutLayoutDone = true;
                            speakOutView.show();
                        }
                    }

                });
            }
        }

        if(!speakOutShown) {
            ((RelativeLayout)rootView).addView(speakOutView);
            // Pre-fills the overlay with the text already typed, but never with the prompt.
            if(!placeholderShown) {
                speakOutView.setPerText(speakOutText.getText().toString());
            }
        }
        speakOutShown = true;
    }

    private void hideSpeakOut() {
        if(speakOutShown && speakOutView != null) {
            ((RelativeLayout)rootView).removeView(speakOutView);
        }

        // Uses the token of the speak-out text so the keyboard closes even though the overlay has
        // just been removed.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(speakOutText.getWindowToken(), 0);
        speakOutShown = false;
        speakOutLayoutDone = false;
    }

    private void playTakePictureAnimation() {
        // A white full-screen flash: 100 ms fade-in, then a fade-out that starts at 100 ms and
        // lasts 100 ms. The view is removed after 200 ms, when both animations have finished.
        final ImageView flashView = new ImageView(getActivity());
        flashView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        flashView.setImageResource(R.color.hc_white);
        AlphaAnimation in = new AlphaAnimation(0, 1);
        in.setInterpolator(new DecelerateInterpolator());
        in.setDuration(100);
        AlphaAnimation out = new AlphaAnimation(1, 0);
        out.setInterpolator(new AccelerateInterpolator());
        out.setStartOffset(100);
        out.setDuration(100);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(in);
        animationSet.addAnimation(out);
        flashView.setAnimation(animationSet);

        ((RelativeLayout)rootView).addView(flashView);
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((RelativeLayout)rootView).removeView(flashView);
            }
        }, 200);
    }

    /**
     * Makes the fragment and its argument Bundle at construction time, so build can fill in the
     * keys that init reads. build returns the same instance every time.
     */
    public static class Builder {
        private final HomeCameraCallerControlFragment fragment;

        public Builder() {
            Log.d("HomeCam", "Builder()");
            fragment = new HomeCameraCallerControlFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
        }

        public HomeCameraCallerControlFragment build(final String callee, final CallRequest callRequest) {
            fragment.getArguments().putString("callee_name", callee);
            fragment.getArguments().putParcelable("call_request", callRequest);
            return fragment;
        }
    }

    /**
     * Parses the robot's value on the UI thread and compares it with a fixed threshold. It only
     * shows the back-charging button and never hides it.
     */
    private void checkVersionSupport(String supportVersion) {
        final String currentSupportVersion = supportVersion;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int currentVersion = Integer.valueOf(currentSupportVersion);
                if(currentVersion >= 20180529) {
                    showBackChargingButton();
                }
            }
        });
    }

    private void showBackChargingButton() {
        backChargingButton.setVisibility(View.VISIBLE);
    }

    /**
     * Needs a live call that is not ending, no charging and an open tutorial. The docking command
     * is then sent. A tag level above 16 shows a cancel button; otherwise the confirm button is
     * hidden. While charging, the tutorial closes with a toast instead.
     */
    public void onBackChargingClick() {
        if(connected && !endingCall && !chargingByAc && !chargingByDock) {
            if(tutorialDialog != null) {
                callerFragment.sendMessageViaDataChannel("BACK_CHARGING_SEAT");
                if(((int)batteryImage.getTag()) > 16) {
                    tutorialDialog.showCancelTaskButton();
                    tutorialDialog.showBackChargingTip();
                } else {
                    tutorialDialog.hideConfirmButton();
                    tutorialDialog.showBackChargingTip();
                }
            }
            AnalyticsTracker.sendEvent(getActivity(), "HomeCam", "back charging",
                    "back charging", null);
            Log.d("HomeCam", "click back charging");
        } else if(chargingByAc || chargingByDock) {
            dismissTutorialDialog();
            showToast(R.string.hc_zenbo_is_already_charging);
        }
    }

    /**
     * Tells the robot to stop docking and leaves mode 4 on this side at once.
     */
    public void onCancelBackChargingClick() {
        callerFragment.sendMessageViaDataChannel("BACK_CHARGING_CANCEL");
        mode = 1;
        dismissTutorialDialog();
        Log.d("HomeCam", "click cancel back charging");
    }

    private void dismissTutorialDialog() {
        if(tutorialDialog != null) {
            tutorialDialog.dismiss();
            tutorialDialog = null;
        }
    }

    /**
     * Dimmed to half alpha when disabled so the state can be seen.
     */
    private void setBackChargingEnabled(boolean enable) {
        if(enable) {
            backChargingButton.setAlpha(1f);
            backChargingButton.setEnabled(true);
        } else {
            backChargingButton.setAlpha(0.5f);
            backChargingButton.setEnabled(false);
        }
    }
}
