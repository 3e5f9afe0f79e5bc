/*
 * Drives a robot mapping session from the phone. It hosts a child DirectFragment for the peer
 * link, turns presses on the scan and direction buttons into plain text commands on that link's
 * data channel, and turns the robot's replies into map drawings, distance warnings, progress
 * overlays and dialogs. Incoming text either matches a fixed command, carries a known prefix used
 * by the post-connect sync of saved submaps, poses and scan points, decodes as a map image, or is
 * JSON with pose, obstacle-distance, progress or submap fields. The map lists, compass angle and
 * scan mode are shared by every handler, saved through MapInfoJsonStore when the link drops or the
 * fragment is destroyed, and reloaded after a reconnect when no sync arrives. Finished maps go to
 * a viewer activity (request 1001) and a grid activity (request 1003), whose results drive naming,
 * syncing names back to the robot and ending the session.
 */
package com.teltario.robot.slamremote.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.robot.slamremote.Direct.WifiApManager;
import com.teltario.robot.slamremote.R;
import com.teltario.robot.slamremote.activity.MapDisplayActivity;
import com.teltario.robot.slamremote.activity.MapGridviewActivity;
import com.teltario.robot.slamremote.activity.SLAMCalleeActivity;
import com.teltario.robot.slamremote.json.KeywordEntryJsonReader;
import com.teltario.robot.slamremote.json.KeywordEntryJsonWriter;
import com.teltario.robot.slamremote.json.MapInfoJsonStore;
import com.teltario.robot.slamremote.json.PathPointJsonReader;
import com.teltario.robot.slamremote.json.ScanPointJsonReader;
import com.teltario.robot.slamremote.model.Pose;
import com.teltario.robot.slamremote.model.Submap;
import com.teltario.robot.slamremote.utils.BitmapUtils;
import com.teltario.robot.slamremote.utils.TextSizeUtils;
import com.teltario.robot.slamremote.utils.ToastUtils;
import com.teltario.robot.slamremote.webrtc.DirectFragment;
import com.teltario.robot.homecam.widget.LoadingView;
import com.teltario.robotrtcsdk.RtcError;
import com.teltario.robotrtcsdk.fragment.BaseFragment;
import com.teltario.robotrtcsdk.listener.PhoneEventListener;
import com.teltario.robotrtcsdk.util.CommonUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Instances come from the nested Builder, which puts the target address and customer id into the
 * arguments that setupDirectFragment later copies into the child fragment.
 */
public class DirectControlFragment extends BaseFragment {
    private static final String TAG = "DirectControlFragment";

    /**
     * Static, so it is shared by every instance of this fragment. It is set true in
     * OnPhoneConnected and false on disconnect or in endSession, and the mode buttons, timers and
     * several dialogs read it to decide whether the link is up.
     */
    public static boolean connected = false;

    private TextView label150cm;
    private TextView label200cm;
    private TextView label250cm;
    private TextView label300cm;
    private RelativeLayout distanceLastPointLayout;
    private TextView distanceLastPointValue;
    /**
     * Distance from the last scan point to the current pose, as computed in
     * updateDistanceFromPoints; updateWarningViews compares it with nearDistanceLimit or
     * farDistanceLimit, depending on scanMode.
     */
    private float lastPointDistance;
    private RelativeLayout obstaclesDistanceLayout;
    private ImageView safebarCones;
    private ImageView safebarProgress;
    private ImageView safebarProgressHead;
    private TextView obstacles35Label;
    private TextView obstacles60Label;
    /**
     * Last "current_distance" value from an obstacle JSON message, compared in updateWarningViews
     * against the 0.35 and 0.6 thresholds.
     */
    private float obstacleDistance;
    private RelativeLayout resultMapLayout;
    private RelativeLayout finishMapLayout;
    private ImageView mapView;
    private ImageView compassView;
    private ImageView mapHintView;
    private TextView mapXyLocation;
    private LinearLayout zenboBatteryLayout;
    private ImageView zenboBatteryImage;
    private TextView zenboBatteryPercentage;
    /**
     * Decoded form of mapImageString. It is recycled and nulled whenever the map is reset, and
     * drawPointAndDirection decodes it again on demand.
     */
    private Bitmap mapBitmap;
    /**
     * Encoded map image text exactly as received from the robot; getMapImagePath returns this
     * string, and a non-null value is what lets the map views open.
     */
    private String mapImageString;
    /**
     * File path of the last saved map PNG, taken from the viewer result or written by the naming
     * dialog.
     */
    private String mapPath;
    private AlertDialog continueScanDialog;
    private AlertDialog errorDialog;
    private AlertDialog systemErrorDialog;
    private AlertDialog cusidDialog;
    private AlertDialog backWarningDialog;
    private AlertDialog mapFinishDialog;
    private Activity activity;
    /**
     * Nullable on purpose: it is only placed in the viewer bundle once updateDistanceFromPoints
     * has produced a value.
     */
    private Double currentDistance;
    /**
     * 30-second timer started after a disconnect; if it ends while still disconnected, the
     * connection error dialog is shown.
     */
    private CountDownTimer waitConnectionTimer;
    /**
     * 15-second guard started when a scan is requested; the first progress message cancels it,
     * otherwise the user is offered to continue scanning.
     */
    private CountDownTimer scanCountDownTimer;
    /**
     * 3-second timer started on connect; a "sync_data_size:" message cancels it, otherwise the
     * saved state is restored.
     */
    private CountDownTimer cancelLoadingTimer;
    private AlertDialog rescanDialog;
    private ImageButton moveUpButton;
    /**
     * Reads and checks the current Wi-Fi network name for the connection callbacks and
     * isWifiValid.
     */
    private WifiApManager wifiHelper;
    /**
     * Posts the delayed rebuild of the child fragment after a disconnect.
     */
    private Handler delayHandler;
    private ImageButton moveRightButton;
    private ImageButton moveLeftButton;
    private ImageButton moveDownButton;
    private RelativeLayout scanButtonLayout;
    private ImageView scanCover;
    private Animation scanAnimation;
    private DirectFragment directFragment;
    private View rootView;
    private LoadingView loadingView;
    private LoadingView sendLoadingView;
    private View scanningView;
    private TextView scanningProgressValue;
    private ImageView scanningProgressBar;
    private ImageView scanningProgressHead;
    private SharedPreferences preferences;
    private RelativeLayout modeLayout;
    private Button accurateModeButton;
    private Button normalModeButton;
    private ImageView line300View;
    /**
     * Values for scanMode: near mode uses nearDistanceLimit and far mode uses farDistanceLimit
     * when warning about the distance from the last scan point.
     */
    private final int modeNear = 0;
    private final int modeFar = 1;
    private final float nearDistanceLimit = 1.5f; // in meters
    private final float farDistanceLimit = 3.0f; // in meters
    /**
     * Starts in near mode; the mode buttons, a robot reconnect, a system-error restart and
     * restoreSavedState set it again.
     */
    private int scanMode = modeNear;
    /**
     * File paths of saved submap PNGs, meant to stay parallel to bitmapNames by index.
     */
    private ArrayList<String> bitmapPaths = new ArrayList<>();
    private ArrayList<String> bitmapNames = new ArrayList<>();
    /**
     * Session id and key of each submap, pre-filled with -1 during sync and appended when the
     * robot reports a new submap; they are sent back with names inside Submap JSON.
     */
    private ArrayList<Integer> sessionIds = new ArrayList<>();
    private ArrayList<Integer> submapKeys = new ArrayList<>();
    /**
     * Count of maps added since the last reset; showNameMapDialog uses mapIndex + 1 to number the
     * next PNG file.
     */
    private int mapIndex = 0;
    /**
     * Poses recorded since the last scan point, in map pixels; the first entry is the start marker
     * and the last is the current position.
     */
    private ArrayList<PointF> pathPoints = new ArrayList<>();
    /**
     * One list of scan points per finished submap; the current scanPoints are copied in as a new
     * group when a map is named.
     */
    private ArrayList<ArrayList<PointF>> scanPointGroups = new ArrayList<>();
    /**
     * Scan points of the map being built, in map pixels; the first pose of each new scan is
     * appended here.
     */
    private ArrayList<PointF> scanPoints = new ArrayList<>();
    /**
     * Heading for each pose in pathPoints; only the last value is used to rotate the
     * current-position marker.
     */
    private ArrayList<Float> orientations = new ArrayList<>();
    /**
     * True from connect until the session is ended or handed to the grid; saveSessionState writes
     * nothing when it is false.
     */
    private boolean inSession = false;
    /**
     * Number of submap messages announced by "sync_data_size:" and the number received so far;
     * checkSyncComplete waits until they match.
     */
    private int expectedSyncCount = 0;
    private int receivedSyncCount = 0;
    private int zenboBattery = 100;
    /**
     * Position sync is complete when either the position message or the no-position message has
     * arrived; syncDone stops checkSyncComplete from acting twice.
     */
    private boolean positionSynced = false;
    private boolean noPositionSynced = false;
    private boolean syncDone = false;
    /**
     * Robot-side compass heading in radians, converted to and from compassAngle (phone degrees) by
     * zenboToPhoneAngle and phoneToZenboAngle.
     */
    private double compassOrientation = 0.0;
    private boolean compassEnabled = false;
    /**
     * Passed to the grid activity as "isDisableAddMap"; set true when the grid is opened after
     * storage ran out or after naming from the storage dialog.
     */
    private boolean disableAddMap = false;
    /**
     * While either overlay is shown, every button handler returns early and warning toasts are
     * suppressed.
     */
    private boolean loadingShown = false;
    private boolean scanningShown = false;
    private final int stateOne = 1;
    private final int stateTwo = 2;
    private final int stateZero = 0;
    private final int stateOneAlt = 1;
    private final int stateTwoAlt = 2;
    private final int stateThree = 3;
    private int obstacleLevel = stateZero;
    private int distanceLevel = stateZero;
    /**
     * Id of the button currently held, or -1 when none is held. The five touch ids 1 to 5 are
     * distinct, so only the button that started a gesture receives its later events.
     */
    private int touchState = -1;
    private int scanState = stateOneAlt;
    private int forwardState = stateTwoAlt;
    private int backwardState = stateThree;
    private int leftState = 4;
    private int rightState = 5;
    private final int stateFour = 1;
    private final int stateFive = 2;
    private final int stateSix = 3;
    /**
     * Page state saved with the session: 1 while scanning, 2 while the map viewer is open, and 3
     * once a map has been named, which makes restoreSavedState reopen the grid.
     */
    private int slamState = 1;
    /**
     * Set by OnError when it shows the error dialog, so the next OnHangupEvent stays on screen
     * instead of launching the home app, and clears the flag.
     */
    private boolean hangupTimedOut = false;
    /**
     * Compass rotation in degrees applied to compassView and passed to the map activities.
     */
    private double compassAngle = 0;
    /**
     * Network name recorded at connect time and compared by isWifiValid; it becomes "NULL" when no
     * network name could be read.
     */
    private String wifiName = "Zenbo";
    /**
     * Set by notifyPauseState and cleared in onResume; while it is true a reconnect builds the
     * child fragment without attaching it, and onResume attaches it later.
     */
    private Boolean paused = false;
    /**
     * True while the final submap list is being delivered to the robot; disconnects are ignored,
     * and a "hangup_via_caller" message shows the success dialog instead of ending the session.
     */
    private Boolean gridResultPending = false;
    /**
     * Set when "hangup_via_caller" arrives during delivery; stops the resend timer and the
     * fallback that reopens the grid.
     */
    private Boolean gotSuccessMsg = false;
    private Boolean sendLoadingShown = false;

    @Override
    protected int setupLayout() {
        // Supplies the layout resource used for this fragment's root view.
        Log.d(TAG, "setupLayout()");
        return R.layout.slam_video_control_view;
    }

    @Override
    protected void init() {
        // Creates and adds the child connection fragment for the first time; reconnect is false,
        // so it is added rather than replaced.
        Log.d(TAG, "init()");

        setupDirectFragment(false);
    }

    @Override
    protected void setupView(View view) {
        // Looks up the controls, sizes the overlays from drawable dimensions and ends by covering
        // the screen with the loading view until the link and sync finish.
        Log.d(TAG, "setupView()");

        // Kept because the loading, sending and scanning overlays are added to and removed from
        // this view, which must be a RelativeLayout.
        rootView = view;

        moveUpButton = (ImageButton) $(R.id.slam_fragment_caller_control_btn_move_control_up);
        moveRightButton = (ImageButton) $(R.id.slam_fragment_caller_control_btn_move_control_right);
        moveLeftButton = (ImageButton) $(R.id.slam_fragment_caller_control_btn_move_control_left);
        moveDownButton = (ImageButton) $(R.id.slam_fragment_caller_control_btn_move_control_down);
        scanButtonLayout = (RelativeLayout) $(R.id.slam_fragment_caller_control_layout_scan_button);
        scanCover = (ImageView) $(R.id.slam_fragment_caller_control_scan_cover);
        float intrWidth = scanCover.getDrawable().getIntrinsicWidth();
        float intrHeight = scanCover.getDrawable().getIntrinsicHeight();
        // Rotates about the centre of the scan-cover drawable's intrinsic size, one full turn per
        // second, repeating until cancelled.
        scanAnimation = new RotateAnimation(0, 360, intrWidth / 2, intrHeight / 2);
        scanAnimation.setDuration(1000);
        scanAnimation.setRepeatCount(Animation.INFINITE);
        // Quantises time into 16 steps, so the cover jumps in 22.5-degree ticks instead of
        // spinning smoothly.
        scanAnimation.setInterpolator(new Interpolator() {
            final int steps = 16;

            @Override
            public float getInterpolation(float input) {
                // For example, input 0.3 gives floor(4.8) = 4, then 4 / 16 = 0.25, which is a
                // 90-degree rotation.
                return (float) Math.floor(input * steps) / steps;
            }
        });
        // The animation is attached but cancelled at once, so the cover stays still until the scan
        // button is pressed.
        scanCover.setAnimation(scanAnimation);
        scanAnimation.cancel();

        line300View = (ImageView) $(R.id.slam_300line);

        // The distance labels are positioned by bottom margins that are fractions of the 300 line
        // drawable's height; with a height of 200 px the four margins are 8, 78, 120 and 150 px.
        int line300Height = getResources().getDrawable(R.drawable.slam300line_green).getIntrinsicHeight();
        float fLine300Height = (float) line300Height;

        label150cm = (TextView) $(R.id.slam_150cm);
        RelativeLayout.LayoutParams label150Params = (RelativeLayout.LayoutParams) label150cm.getLayoutParams();
        label150Params.setMargins(0, 0, 0, (int) (fLine300Height * 0.04f));
        label150cm.setLayoutParams(label150Params);
        label150cm.setText(getString(R.string.slam_cm_input_number, 150));

        label200cm = (TextView) $(R.id.slam_200cm);
        RelativeLayout.LayoutParams label200Params = (RelativeLayout.LayoutParams) label200cm.getLayoutParams();
        label200Params.setMargins(0, 0, 0, (int) (fLine300Height * 0.39f));
        label200cm.setLayoutParams(label200Params);
        label200cm.setText(getString(R.string.slam_cm_input_number, 200));

        label250cm = (TextView) $(R.id.slam_250cm);
        RelativeLayout.LayoutParams label250Params = (RelativeLayout.LayoutParams) label250cm.getLayoutParams();
        label250Params.setMargins(0, 0, 0, (int) (fLine300Height * 0.6f));
        label250cm.setLayoutParams(label250Params);
        label250cm.setText(getString(R.string.slam_cm_input_number, 250));

        label300cm = (TextView) $(R.id.slam_300cm);
        RelativeLayout.LayoutParams label300Params = (RelativeLayout.LayoutParams) label300cm.getLayoutParams();
        label300Params.setMargins(0, 0, 0, (int) (fLine300Height * 0.75f));
        label300cm.setLayoutParams(label300Params);
        label300cm.setText(getString(R.string.slam_cm_input_number, 300));

        resultMapLayout = (RelativeLayout) $(R.id.slam_result_map_layout);
        mapView = (ImageView) $(R.id.slam_mapview);

        compassView = (ImageView) $(R.id.slam_compass);
        // The compass is sized to a fifth of the sub-screen outline width, and its height keeps
        // the drawable's aspect ratio.
        int bgWidth = getResources().getDrawable(R.drawable.subscreen_outline).getIntrinsicWidth();
        int compassFrameWidth = getResources().getDrawable(R.drawable.compass).getIntrinsicWidth();
        int compassFrameHeight = getResources().getDrawable(R.drawable.compass).getIntrinsicHeight();
        int compassParamsWidth = bgWidth / 5;
        // For example, an outline 500 px wide and a compass drawable of 120 x 150 give a 100 x 125
        // view, and cMargin is 500 / 12 = 41 px.
        int compassParamsHeight = compassFrameHeight * compassParamsWidth / compassFrameWidth;
        RelativeLayout.LayoutParams paramsCompass = new RelativeLayout.LayoutParams(compassParamsWidth, compassParamsHeight);
        paramsCompass.addRule(RelativeLayout.ALIGN_LEFT, R.id.slam_mapview);
        paramsCompass.addRule(RelativeLayout.ALIGN_TOP, R.id.slam_mapview);
        int cMargin = bgWidth / 12;
        paramsCompass.setMargins(cMargin, cMargin, 0, 0);
        compassView.setLayoutParams(paramsCompass);

        mapHintView = (ImageView) $(R.id.slam_map_hint);
        mapXyLocation = (TextView) $(R.id.slam_map_xy_location);
        finishMapLayout = (RelativeLayout) $(R.id.slam_finish_map);

        distanceLastPointLayout = (RelativeLayout) $(R.id.distance_between_last_point_layout);
        distanceLastPointValue = (TextView) $(R.id.distance_between_last_point_value);

        obstaclesDistanceLayout = (RelativeLayout) $(R.id.distance_between_obstacles_layout);
        safebarCones = (ImageView) $(R.id.safebar_cones);
        safebarProgress = (ImageView) $(R.id.safebar_progress);
        safebarProgressHead = (ImageView) $(R.id.safebar_progress_head);
        obstacles35Label = (TextView) $(R.id.distance_between_obstacles_35);
        int bWidth = getResources().getDrawable(R.drawable.safebar_outline).getIntrinsicWidth();
        // get label lengths
        obstacles35Label.measure(0, 0);
        // measure(0, 0) gives the label's natural width before layout, which is needed to centre
        // it on its mark.
        int l35LabelLength = obstacles35Label.getMeasuredWidth();
        RelativeLayout.LayoutParams safeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        safeParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.distance_between_obstacles_unit);
        // The 35 label is centred at 65% of the safety bar width from the right; with a 400 px bar
        // and a 40 px label the right margin is 260 - 20 = 240 px.
        int distToRight = (int) (((float) bWidth) * 0.65f);
        safeParams.setMargins(0, 0, distToRight - l35LabelLength / 2, 0);
        obstacles35Label.setLayoutParams(safeParams);

        obstacles60Label = (TextView) $(R.id.distance_between_obstacles_60);
        obstacles60Label.measure(0, 0);
        int l60LabelLength = obstacles60Label.getMeasuredWidth();
        RelativeLayout.LayoutParams safeParams60 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        safeParams60.addRule(RelativeLayout.ALIGN_RIGHT, R.id.distance_between_obstacles_unit);
        // The 60 label is centred in the same way at 40% of the bar width from the right.
        int dist60ToRight = (int) (((float) bWidth) * 0.4f);
        safeParams60.setMargins(0, 0, dist60ToRight - l60LabelLength / 2, 0);
        obstacles60Label.setLayoutParams(safeParams60);

        modeLayout = (RelativeLayout) $(R.id.slam_mode);
        accurateModeButton = (Button) $(R.id.accurate_mode_button);
        normalModeButton = (Button) $(R.id.normal_mode_button);

        zenboBatteryLayout = (LinearLayout) $(R.id.slam_zenbo_battery_layout);
        zenboBatteryImage = (ImageView) $(R.id.slam_zenbo_battery_image);
        zenboBatteryPercentage = (TextView) $(R.id.slam_zenbo_battery_percentage);

        // The loading view blocks every control until the connection callbacks or the sync logic
        // hide it.
        showLoadingView();
    }

    @Override
    protected void setupAdapter() {

    }

    /**
     * Each handler first ignores input while an overlay or the mode chooser is visible, and the
     * touch handlers also ignore input while another button owns touchState.
     */
    @Override
    protected void setupEvent() {
        // SCAN button
        scanButtonLayout.setOnTouchListener(new View.OnTouchListener() {
            // A press only starts the spinner; the scan is requested on release, which also starts
            // the 15-second guard and shows the scanning overlay.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so nothing further happens for it while an
                // overlay is up.
                if (loadingShown || scanningShown) {
                    return true;
                }

                if ((modeLayout != null) && (modeLayout.getVisibility() == View.VISIBLE)) {
                    return true;
                }

                // Events for this button are ignored while a different button's press is still
                // active, so overlapping touches cannot send mixed commands.
                if (touchState != -1 && touchState != scanState) {
                    return true;
                }

                // Releasing resets touchState before the scan starts, so other buttons become
                // usable again.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    touchState = -1;
                    scanAnimation.cancel();
                    Log.d(TAG, "SLAM action up for scan");
                    startScanCountDownTimer();
                    showScanningView();
                    directFragment.sendMessage("slam_event_down");
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchState = scanState;
                    scanAnimation.start();
                    Log.d(TAG, "SLAM action down for animation");
                }
                // Returning false leaves the event unconsumed for the view's own handling.
                return false;
            }
        });

        // Move forward
        moveUpButton.setOnTouchListener(new View.OnTouchListener() {
            // Press and release of each direction button send a start and a stop command, and
            // touchState ties the release to the same button that was pressed.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (loadingShown || scanningShown) {
                    return true;
                }

                if ((modeLayout != null) && (modeLayout.getVisibility() == View.VISIBLE)) {
                    return true;
                }

                if (touchState != -1 && touchState != forwardState) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    touchState = -1;
                    // The release command stops the forward movement started by the press command
                    // below.
                    directFragment.sendMessage("data_channel_message_remote_body_up_move_forward");
                    Log.d(TAG, "Body forward action up");
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchState = forwardState;
                    directFragment.sendMessage("data_channel_message_remote_body_move_forward");
                    Log.d(TAG, "Body forward action down");
                }
                return false;
            }
        });

        // Move backward
        moveDownButton.setOnTouchListener(new View.OnTouchListener() {
            // Same press/release pattern for moving backward.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (loadingShown || scanningShown) {
                    return true;
                }

                if ((modeLayout != null) && (modeLayout.getVisibility() == View.VISIBLE)) {
                    return true;
                }

                if (touchState != -1 && touchState != backwardState) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    touchState = -1;
                    directFragment.sendMessage("body_backward_event_up");
                    Log.d(TAG, "Body backward action up");
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchState = backwardState;
                    directFragment.sendMessage("body_backward_event_down");
                    Log.d(TAG, "Body backward action down");
                }
                return false;
            }
        });

        // Move right
        moveRightButton.setOnTouchListener(new View.OnTouchListener() {
            // Same press/release pattern for turning right.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (loadingShown || scanningShown) {
                    return true;
                }

                if ((modeLayout != null) && (modeLayout.getVisibility() == View.VISIBLE)) {
                    return true;
                }

                if (touchState != -1 && touchState != rightState) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    touchState = -1;
                    directFragment.sendMessage("body_right_event_up");
                    Log.d(TAG, "Body right action up");
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchState = rightState;
                    directFragment.sendMessage("body_right_event_down");
                    Log.d(TAG, "Body right action down");
                }
                return false;
            }
        });

        // Move left
        moveLeftButton.setOnTouchListener(new View.OnTouchListener() {
            // Same press/release pattern for turning left.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (loadingShown || scanningShown) {
                    return true;
                }

                if ((modeLayout != null) && (modeLayout.getVisibility() == View.VISIBLE)) {
                    return true;
                }

                if (touchState != -1 && touchState != leftState) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    touchState = -1;
                    directFragment.sendMessage("body_left_event_up");
                    Log.d(TAG, "Body left action up");
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchState = leftState;
                    directFragment.sendMessage("body_left_event_down");
                    Log.d(TAG, "Body left action down");
                }
                return false;
            }
        });

        // Opens the map viewer for the current map, with request code 1001 and switch value 2001,
        // and only when a map image string exists.
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "mMapImageView");
                if (loadingShown || scanningShown) {
                    return;
                }

                if ((modeLayout != null) && (modeLayout.getVisibility() == View.VISIBLE)) {
                    return;
                }

                Intent intent = new Intent();
                String MapPath = getMapImagePath();
                // A null value means no map image has arrived yet, so the tap does nothing.
                if (MapPath != null) {
                    // Records that the viewer is open, so a saved session restores to this page
                    // state.
                    slamState = stateTwo;
                    float[] ScanPointsArray = getScanPointsArray();
                    // This relies on at least one heading having been recorded; the marker angle
                    // is 180 minus the last heading, so a heading of 30 gives 150.
                    float degreenow = (-1) * orientations.get(orientations.size() - 1) + 180;
                    Bundle bundle = new Bundle();
                    bundle.putString("Bitmap_map", MapPath);
                    bundle.putInt("Switch_map", 2001);
                    bundle.putInt("CurrentIndex", mapIndex);
                    // The path is thinned by simplifyPath before it goes into the bundle.
                    bundle.putParcelableArrayList("mPathList", simplifyPath(pathPoints));
                    bundle.putFloat("mDegreenow", degreenow);
                    bundle.putFloatArray("ScanPoints", ScanPointsArray);
                    bundle.putBoolean("isEnableCompass", compassEnabled);
                    // The name list is put on the intent itself, while the other values go in the
                    // bundle added below.
                    intent.putExtra("BitmapNameList", bitmapNames);

                    // The distance is only sent once one has been computed.
                    if (currentDistance != null) {
                        bundle.putDouble("Current_Distance", currentDistance);
                    }
                    bundle.putDouble("Compass_angle", compassAngle);
                    intent.putExtras(bundle);
                    intent.setClass(getContext(), MapDisplayActivity.class);
                    // The viewer's result is handled in onActivityResult under request code 1001.
                    startActivityForResult(intent, 1001);
                }
            }
        });

        // Same launch as a map tap but with switch value 2002. It skips the mode-chooser check,
        // leaves slamState unchanged and does not send the compass flag.
        finishMapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loadingShown || scanningShown) {
                    return;
                }

                Intent intent = new Intent();
                String MapPath = getMapImagePath();
                if (MapPath != null) {
                    float[] ScanPointsArray = getScanPointsArray();
                    float degreenow = (-1) * orientations.get(orientations.size() - 1) + 180;
                    Bundle bundle = new Bundle();
                    bundle.putString("Bitmap_map", MapPath);
                    bundle.putInt("Switch_map", 2002);
                    bundle.putInt("CurrentIndex", mapIndex);
                    bundle.putParcelableArrayList("mPathList", simplifyPath(pathPoints));
                    bundle.putFloat("mDegreenow", degreenow);
                    bundle.putFloatArray("ScanPoints", ScanPointsArray);
                    intent.putExtra("BitmapNameList", bitmapNames);
                    if (currentDistance != null) {
                        bundle.putDouble("Current_Distance", currentDistance);
                    }
                    bundle.putDouble("Compass_angle", compassAngle);
                    intent.putExtras(bundle);
                    intent.setClass(getContext(), MapDisplayActivity.class);
                    startActivityForResult(intent, 1001);
                }
            }
        });

        // Choose Accurate mode button
        accurateModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loadingShown || scanningShown) {
                    return;
                }

                if (!connected)
                    return; // not connected yet
                if (((SLAMCalleeActivity) activity).actionBar != null) {
                    ((SLAMCalleeActivity) activity).actionBar.hide();
                }
                modeLayout.setVisibility(View.GONE);
                // Near mode warns once the distance from the last scan point passes 1.5.
                scanMode = modeNear;
            }
        });

        // Choose Normal mode button
        normalModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loadingShown || scanningShown) {
                    return;
                }

                if (!connected)
                    return; // not connected yet
                if (((SLAMCalleeActivity) activity).actionBar != null) {
                    ((SLAMCalleeActivity) activity).actionBar.hide();
                }
                modeLayout.setVisibility(View.GONE);
                // Far mode raises the distance limit checked in updateWarningViews.
                scanMode = modeFar;
            }
        });
    }

    /**
     * Locks the host to landscape. The JSON hand-off message is only sent when canHandoff is true,
     * and the one caller in this class passes false.
     */
    public void setOrientationForHandoff(boolean canHandoff) {

        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (canHandoff) {

            String handoffAvailable = CommonUtils.createJSONString("data_channel_message_home_camera_change",
                    String.valueOf(false));
            directFragment.sendMessage(handoffAvailable);
        }
    }

    /**
     * Always reports the back press as not handled.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Hangs up the child connection and frees the decoded map; connected is only cleared when a
     * child fragment exists.
     */
    public void endSession() {
        if (directFragment != null) {
            directFragment.hangUp();
            connected = false;
        }

        // Only the reference is dropped here; removing an attached loading view is left to
        // hideLoadingView.
        if (loadingView != null) {
            loadingView = null;
        }

        // Recycling frees the pixel memory at once, so mapBitmap must be nulled so that no later
        // code draws a recycled bitmap.
        if (mapBitmap != null) {
            mapBitmap.recycle();
            mapBitmap = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Creates the loading view once and adds it to the root only when it is not already shown,
     * because adding a view that already has a parent throws.
     */
    private void showLoadingView() {
        Log.d(TAG, "showLoadingView: ");
        if (loadingView == null) {
            loadingView = new LoadingView(activity);
            loadingView.setText(getString(R.string.slam_connecting));
            // Half-transparent backdrop, unlike the fully opaque send overlay.
            loadingView.setBackgroundReal(128);
        }
        if (!loadingShown) {
            ((RelativeLayout) rootView).addView(loadingView);
        }
        loadingShown = true;
    }

    /**
     * Opaque overlay shown while the final submap list is sent; it is created once and added only
     * when not already shown.
     */
    private void showSendLoadingView() {
        Log.d(TAG, "showSendLoadingView: ");
        if (sendLoadingView == null) {
            sendLoadingView = new LoadingView(activity);
            sendLoadingView.setBackgroundReal(255);
            sendLoadingView.setText("");
        }
        if (!sendLoadingShown) {
            ((RelativeLayout) rootView).addView(sendLoadingView);
        }
        sendLoadingShown = true;
    }

    /**
     * Inflates the scanning overlay once and reuses it. Each time it is newly shown, it resets the
     * text to 0% and hides the bar and head until real progress arrives.
     */
    private void showScanningView() {
        Log.d(TAG, "showScanningView: ");
        if (scanningView == null) {
            scanningView = activity.getLayoutInflater().inflate(R.layout.slam_scanning_progress_dialog, null);
            scanningProgressValue = (TextView) scanningView.findViewById(R.id.slam_scanning_progress_value);
            scanningProgressBar = (ImageView) scanningView.findViewById(R.id.slam_scanning_progress_bar);
            scanningProgressHead = (ImageView) scanningView.findViewById(R.id.slam_scanning_progress_head);
        }
        // The reset and addView happen only on a transition from hidden, so a repeated call does
        // not add the view twice.
        if (!scanningShown) {
            if (scanningProgressValue != null) {
                scanningProgressValue.setText(getString(R.string.slam_scanning_progress_percent, 0));
            }
            if (scanningProgressBar != null) {
                scanningProgressBar.setVisibility(View.INVISIBLE);
            }
            if (scanningProgressHead != null) {
                scanningProgressHead.setVisibility(View.INVISIBLE);
            }
            ((RelativeLayout) rootView).addView(scanningView);
        }
        scanningShown = true;
    }

    /**
     * Removes the view only if it was shown; the flag is cleared either way.
     */
    private void hideLoadingView() {
        Log.d(TAG, "hideLoadingView: ");
        if (loadingShown && loadingView != null) {
            ((RelativeLayout) rootView).removeView(loadingView);
        }
        loadingShown = false;
    }

    /**
     * Safe to call repeatedly; many message handlers call it without first checking whether
     * scanning is shown.
     */
    private void hideScanningView() {
        Log.d(TAG, "hideScanningView: ");
        if (scanningShown && scanningView != null) {
            ((RelativeLayout) rootView).removeView(scanningView);
        }
        scanningShown = false;
    }

    /***********************
     * Map
     ***********************/
    public String getMapImagePath() {
        // Returns the encoded image string rather than a file path, and null when no map has
        // arrived.
        return mapImageString;
    }

    /**
     * Empties every map list in place, creating any list that is null, and restarts numbering at
     * zero. It does not touch the bitmap or the views; callers clear those themselves.
     */
    public void resetMapData() {
        Log.d(TAG, "initMap: ");
        if (bitmapPaths != null) {
            bitmapPaths.clear();
        } else {
            bitmapPaths = new ArrayList<>();
        }

        if (bitmapNames != null) {
            bitmapNames.clear();
        } else {
            bitmapNames = new ArrayList<>();
        }

        if (pathPoints != null) {
            pathPoints.clear();
        } else {
            pathPoints = new ArrayList<>();
        }

        if (scanPointGroups != null) {
            scanPointGroups.clear();
        } else {
            scanPointGroups = new ArrayList<>();
        }

        if (scanPoints != null) {
            scanPoints.clear();
        } else {
            scanPoints = new ArrayList<>();
        }

        if (orientations != null) {
            orientations.clear();
        } else {
            orientations = new ArrayList<>();
        }

        if (sessionIds != null) {
            sessionIds.clear();
        } else {
            sessionIds = new ArrayList<>();
        }

        if (submapKeys != null) {
            submapKeys.clear();
        } else {
            submapKeys = new ArrayList<>();
        }

        mapIndex = 0;
    }

    /**
     * Appends a saved map's path and name together, keeping the two lists parallel, and advances
     * mapIndex.
     */
    public void addNewMap(String path, String name) {
        Log.d(TAG, "addNewMap: ");
        Log.i(TAG, "Path: " + path + ", Name: " + name + ", Index: " + mapIndex);
        bitmapPaths.add(path);
        bitmapNames.add(name);
        mapIndex += 1;
    }

    /**
     * Redraws the map with the start marker, a scan-count label, range circles and the rotated
     * current-position marker, then shows the map panel. pathPoints and orientations must not be
     * empty.
     */
    private void drawPointAndDirection(float resolution) {
        // When only the encoded string is present, for example after a sync, it is decoded here;
        // with neither, there is nothing to draw.
        if (mapBitmap == null) {
            if (mapImageString == null) {
                Log.i(TAG, "get SLAM map is null");
                return;
            } else {
                Log.i(TAG, "get SLAM map result while draw point");
                mapBitmap = BitmapUtils.stringToBitmap(mapImageString);
            }
        }
        Log.d(TAG, "drawPointAndDirection:2 ");
        // Draws on a mutable copy so that mapBitmap stays clean for the next redraw.
        Bitmap bitmap = mapBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.slam_showscandot_loactions);
        Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.slam_nowlocation_center);
        // The first path point is the start marker and the last is where the robot is now; with a
        // single point both markers sit at the same spot.
        PointF startPoint = pathPoints.get(0);
        PointF currentPoint = pathPoints.get(pathPoints.size() - 1);
        Log.d(TAG, "drawPointAndDirection:3 ");
        Matrix matrix = new Matrix();
        // Centring the marker means translating by half its size first; a 40 x 40 marker is
        // shifted by -20, -20.
        matrix.setTranslate(-bitmap1.getWidth() / 2, -bitmap1.getHeight() / 2);
        // Map y grows upward while canvas y grows downward, so y is flipped; on a 400 px high
        // bitmap a point at y = 100 is drawn at 300.
        matrix.postTranslate((int) startPoint.x, (int) (bitmap.getHeight() - startPoint.y));
        canvas.drawBitmap(bitmap1, matrix, null);

        // The label shows how many scan points exist, fitted to half the marker's height.
        drawScanLabel(canvas, startPoint, getResources().getColor(R.color.remote_light_green), bitmap1.getHeight() / 2, String.valueOf(scanPoints.size()));
        // The start circle is drawn at half alpha (128) and the current one at full alpha (255).
        drawScanCircle(canvas, startPoint, getResources().getColor(R.color.remote_light_green), 128, resolution);

        Log.d(TAG, "drawPointAndDirection:4 ");
        Matrix newMatrix = new Matrix();
        newMatrix.setTranslate(-bitmap2.getWidth() / 2, -bitmap2.getHeight() / 2);
        // The heading is negated to match the flipped y axis and offset by 180; a heading of 90
        // rotates the marker by 90.
        newMatrix.postRotate((-1) * orientations.get(orientations.size() - 1) + 180); // *-1 for coordinate map
        newMatrix.postTranslate((int) currentPoint.x, (int) (bitmap.getHeight() - currentPoint.y));
        canvas.drawBitmap(bitmap2, newMatrix, null);
        drawScanCircle(canvas, currentPoint, getResources().getColor(R.color.remote_light_green), 255, resolution);
        // The marker bitmaps are decoded for every call and recycled here after drawing.
        bitmap1.recycle();
        bitmap2.recycle();

        if (bitmap != null) {
            resultMapLayout.setVisibility(View.VISIBLE);
            distanceLastPointLayout.setVisibility(View.VISIBLE);
            mapView.setImageBitmap(bitmap);
            mapView.setVisibility(View.VISIBLE);
            compassView.setVisibility(View.VISIBLE);
            compassView.setRotation((float) compassAngle);
            // The hint is shown only while the preference is still unset or true; showMapTouchHint
            // clears it.
            if (preferences.getBoolean("slam_show_touch_hint", true)) {
                showMapTouchHint();
            }
            Log.d(TAG, "showMapTouchHint");
        }
    }

    /**
     * Draws an unfilled circle of radius 3 * resolution around a map point, flipping y like the
     * markers; with resolution 20 the radius is 60 px.
     */
    private void drawScanCircle(Canvas canvas, PointF point, int color, int alpha, float resolution) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(2.0f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle((int) point.x, (int) (canvas.getHeight() - point.y), 3 * resolution, paint);
    }

    /**
     * Draws text centred horizontally and vertically on a map point, with its size fitted to
     * maxTextHeight by TextSizeUtils.
     */
    private void drawScanLabel(Canvas canvas, PointF position, int color, float maxTextHeight, String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(color);
        TextSizeUtils.setTextSizeToFit(paint, maxTextHeight, text);
        // ascent is negative, so subtracting (descent + ascent) / 2 moves the baseline down to
        // centre the text; for ascent -20 and descent 5 the baseline sits 7.5 px below the point.
        canvas.drawText(text, position.x, canvas.getHeight() - position.y - ((paint.descent() + paint.ascent()) / 2), paint);
    }

    /**
     * Flattens scanPoints into x, y pairs for the viewer bundle; three points give six floats.
     */
    private float[] getScanPointsArray() {
        float[] retPoints = new float[scanPoints.size() * 2];
        for (int i = 0; i < scanPoints.size(); i++) {
            retPoints[i * 2] = scanPoints.get(i).x;
            retPoints[i * 2 + 1] = scanPoints.get(i).y;
        }
        return retPoints;
    }

    /**
     * Computes the straight-line distance between the current pose and the last scan point,
     * converts both from pixels using resolution, shows it in centimetres and re-runs the
     * warnings. Both lists must not be empty.
     */
    private void updateDistanceFromPoints(float resolution) {
        PointF lastPose = new PointF();
        // For example, with resolution 20, offsets of 30 and 40 px become 1.5 and 2, giving a
        // distance of 2.5 shown as 250.
        lastPose.x = pathPoints.get(pathPoints.size() - 1).x / resolution;
        lastPose.y = pathPoints.get(pathPoints.size() - 1).y / resolution;
        PointF lastScanPose = new PointF();
        lastScanPose.x = scanPoints.get(scanPoints.size() - 1).x / resolution;
        lastScanPose.y = scanPoints.get(scanPoints.size() - 1).y / resolution;
        double curDistance = Math.sqrt((lastPose.x - lastScanPose.x) * (lastPose.x - lastScanPose.x) + (lastPose.y - lastScanPose.y) * (lastPose.y - lastScanPose.y));
        currentDistance = curDistance;
        // The value is multiplied by 100 and truncated for display, so 1.234 shows as 123.
        distanceLastPointValue.setText(getString(R.string.slam_cm_input_number, (int) (100.0 * curDistance)));
        lastPointDistance = (float) curDistance;
        updateWarningViews();
    }

    /**
     * Thins a path for the viewer: it keeps the first point, any point more than 20 px from the
     * last kept point, and the final point whatever its distance.
     */
    private ArrayList<PointF> simplifyPath(ArrayList<PointF> path) {
        ArrayList<PointF> retPath = new ArrayList<>();
        for (int i = 0; i < path.size(); i++) {
            if (retPath.size() == 0) {
                retPath.add(path.get(i));
            } else {
                PointF conPoint = new PointF();
                conPoint.x = path.get(i).x;
                conPoint.y = path.get(i).y;
                PointF preConPoint = new PointF();
                preConPoint.x = retPath.get(retPath.size() - 1).x;
                preConPoint.y = retPath.get(retPath.size() - 1).y;
                // For x values 0, 10, 25 and 30 on one line, it keeps 0 and 25 (more than 20 away)
                // and 30 (the last), and drops 10.
                if ((Math.sqrt((conPoint.x - preConPoint.x) * (conPoint.x - preConPoint.x) +
                        (conPoint.y - preConPoint.y) * (conPoint.y - preConPoint.y)) > 20) || (i == path.size() - 1)) {
                    retPath.add(conPoint);
                }
            }
        }
        return retPath;
    }

    /**
     * Shows a one-time tap-target prompt over a snapshot of the map panel.
     */
    private void showMapTouchHint() {
        // The preference is cleared before the prompt appears, so the hint will not repeat even if
        // the prompt is never dismissed.
        preferences.edit().putBoolean("slam_show_touch_hint", false).apply();
        // The snapshot is scaled to 44 dp converted to pixels through the screen density.
        float radius = activity.getResources().getDisplayMetrics().density * 44;
        // A scaled bitmap of the map layout stands in for the target so that the prompt has an
        // image to highlight.
        Bitmap bitmap = BitmapUtils.scaleBitmap(BitmapUtils.viewToBitmap($(R.id.slam_map_layout)), radius);
        mapHintView.setImageBitmap(bitmap);
        mapHintView.setVisibility(View.VISIBLE);

        // Uses the MaterialTapTargetPrompt builder with the snapshot view as its target and black
        // text on the dark green theme colour.
        new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(activity)
                .setTarget(mapHintView)
                .setBackgroundColour(getResources().getColor(R.color.remote_darker_green))
                .setFocalColour(getResources().getColor(R.color.remote_darker_green))
                .setPrimaryText(getString(R.string.slam_touch_map_hint_title))
                .setPrimaryTextColour(Color.BLACK)
                .setSecondaryText(getString(R.string.slam_touch_map_hint_content))
                .setSecondaryTextColour(Color.BLACK)
                .setOnHidePromptListener(new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.OnHidePromptListener() {
                    @Override
                    public void onHidePrompt(MotionEvent motionEvent, boolean b) {
                        preferences.edit().putBoolean("slam_show_touch_hint", false).apply();
                    }

                    // After the prompt closes, the snapshot view is hidden and its bitmap
                    // recycled; it is detached from the view first so it is not drawn after
                    // recycling.
                    @Override
                    public void onHidePromptComplete() {

                        Drawable drawable = mapHintView.getDrawable();
                        mapHintView.setImageBitmap(null);
                        mapHintView.setVisibility(View.GONE);
                        if (drawable != null) {
                            if (((BitmapDrawable) drawable).getBitmap() != null)
                                ((BitmapDrawable) drawable).getBitmap().recycle();
                        }
                    }
                })
                .show();
    }

    /**
     * Maps the obstacle distance and last-point distance to warning levels, changing drawables and
     * showing a toast only when a level changes, then colours the distance line and labels.
     */
    private void updateWarningViews() {
        // Obstacle levels: at or below 0.35 is 1 (red), up to 0.6 is 2 (approaching), and above is
        // 0; for example, 0.5 gives level 2.
        if (obstacleDistance <= 0.35f) {
            if (obstacleLevel != 1) {
                // Toasts are skipped while an overlay is shown, but the level is still stored, so
                // that change will not raise a toast later.
                if (!loadingShown && !scanningShown) {
                    ToastUtils.showToast(activity, getString(R.string.slam_warning_obstacles_too_close));
                }
                obstacleLevel = 1;
                safebarCones.setBackground(getResources().getDrawable(R.drawable.safebar_cones));
                safebarProgress.setBackground(getResources().getDrawable(R.drawable.safebar_strip_red));
                safebarProgressHead.setBackground(getResources().getDrawable(R.drawable.safebar_head_red));
            }
        } else if (obstacleDistance > 0.35f && obstacleDistance <= 0.6f) {
            if (obstacleLevel != 2) {
                if (!loadingShown && !scanningShown) {
                    ToastUtils.showToast(activity, getString(R.string.slam_warning_obstacles_approaching));
                }
                obstacleLevel = 2;
                safebarCones.setBackground(getResources().getDrawable(R.drawable.safebar_cones));
                safebarProgress.setBackground(getResources().getDrawable(R.drawable.slam_safebar_strip));
                safebarProgressHead.setBackground(getResources().getDrawable(R.drawable.safebar_head));
            }
        } else {
            if (obstacleLevel != 0) {
                obstacleLevel = 0;
                safebarCones.setBackground(getResources().getDrawable(R.drawable.safebar_cones));
                safebarProgress.setBackground(getResources().getDrawable(R.drawable.slam_safebar_strip));
                safebarProgressHead.setBackground(getResources().getDrawable(R.drawable.safebar_head));
            }
        }

        // Distance level 3 means the pose is past the mode's limit; in near mode 2.0 is over 1.5
        // and warns, in far mode it is under 3.0 and does not.
        if (scanMode == modeNear) {
            if (lastPointDistance > nearDistanceLimit) {
                if (distanceLevel != 3) {
                    if (!loadingShown && !scanningShown) {
                        ToastUtils.showToast(activity, getString(R.string.slam_warning_too_far));
                    }
                    distanceLevel = 3;
                    distanceLastPointValue.setBackground(getResources().getDrawable(R.drawable.info_bg_red));
                }
            } else {
                if (distanceLevel != 0) {
                    distanceLevel = 0;
                    distanceLastPointValue.setBackground(getResources().getDrawable(R.drawable.info_bg));
                }
            }
        } else if (scanMode == modeFar) {
            if (lastPointDistance > farDistanceLimit) {
                if (distanceLevel != 3) {
                    if (!loadingShown && !scanningShown) {
                        ToastUtils.showToast(activity, getString(R.string.slam_warning_too_far));
                    }
                    distanceLevel = 3;
                    distanceLastPointValue.setBackground(getResources().getDrawable(R.drawable.info_bg_red));
                }
            } else {
                if (distanceLevel != 0) {
                    distanceLevel = 0;
                    distanceLastPointValue.setBackground(getResources().getDrawable(R.drawable.info_bg));
                }
            }
        }

        // The line and labels turn red when either warning is active, and go back to green only
        // when both are clear.
        if (obstacleLevel == 1 || distanceLevel == 3) {
            line300View.setBackground(getResources().getDrawable(R.drawable.slam300line_red));
            label150cm.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_warning_toast));
            label200cm.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_warning_toast));
            label250cm.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_warning_toast));
            label300cm.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_warning_toast));
        } else {
            line300View.setBackground(getResources().getDrawable(R.drawable.slam300line_green));
            label150cm.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_light_green));
            label200cm.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_light_green));
            label250cm.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_light_green));
            label300cm.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_light_green));
        }
    }

    /**
     * Zeroes the displayed last-point distance, for example right after a new scan point, and
     * recomputes the warnings.
     */
    private void resetLastPointDistance() {
        lastPointDistance = 0.0f;
        distanceLastPointValue.setText(getString(R.string.slam_cm_input_number, 0));
        updateWarningViews();
    }

    /**
     * Tells the robot the phone paused and blocks reconnect attempts from attaching the child
     * fragment until onResume.
     */
    public void notifyPauseState() {
        directFragment.sendMessage("slam_on_pause");
        paused = true;
    }

    /**
     * Creates a new 15-second timer for each scan request. The onTick body is empty; only the
     * finish does anything.
     */
    private void startScanCountDownTimer() {
        Log.i(TAG, "startPressScanCountDownTimer");
        scanCountDownTimer = new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "startPressScanCountDownTimer, finish");
                // Acts only if the scanning overlay is still up, meaning no progress arrived to
                // cancel this timer and the scan did not finish.
                if ((activity != null) && !activity.isDestroyed() && scanningShown) {
                    hideScanningView();
                    showContinueScanDialog();
                }
                scanCountDownTimer = null;
            }
        }.start();
    }

    /**
     * After 30 seconds, shows the connection error dialog unless the link has come back in the
     * meantime.
     */
    private void startWaitConnectionTimer() {
        Log.i(TAG, "startWaitConnectionTimer");
        waitConnectionTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "startWaitConnectionTimer, finish");
                // The connected check prevents an error dialog from appearing when the reconnect
                // already succeeded.
                if ((activity != null) && !activity.isDestroyed() && !connected) {
                    showErrorDialog();
                }
                waitConnectionTimer = null;
            }
        }.start();
    }

    /**
     * Gives the robot 3 seconds after connecting to start a sync; if none starts, the saved
     * session is restored locally.
     */
    private void startCancelLoadingTimer() {
        Log.i(TAG, "startCancelLoadingTimer");
        cancelLoadingTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "startCancelLoadingTimer, finish");
                // connected must still be true; restoring state against a dropped link is skipped.
                if ((activity != null) && !activity.isDestroyed() && connected) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Restores before hiding the loading view, so the controls appear
                            // already in the restored layout.
                            restoreSavedState();
                            hideLoadingView();
                        }
                    });
                }
                cancelLoadingTimer = null;
            }
        }.start();
    }

    /**************************************
     * DirectFragment Callback
     **************************************/
    private void setupDirectFragment(boolean reconnect) {
        // Builds a new child connection fragment with every call, so a reconnect gets a fresh
        // instance with a new listener.
        directFragment = new DirectFragment();
        Bundle args = new Bundle();
        // Copies the keys written by Builder.setConnection into the argument names the child
        // fragment reads.
        args.putString("ConnectTargetIP", getArguments().getString("CONNECT_TARGETIP"));
        args.putString("ConnectCusId", getArguments().getString("CONNECT_CUSID"));
        args.putBoolean("IsShowRemoteScreen", true);

        directFragment.setArguments(args);
        // Listener callbacks may arrive off the main thread, so every handler that touches views
        // posts its work through runOnUiThread.
        directFragment.setPhoneEventListener(new PhoneEventListener() {
            @Override
            public void OnInitDone() {
                Log.d(TAG, "OnInitDone");
            }

            // Records the Wi-Fi name, then on the UI thread clears any error dialog and the
            // reconnect timer, marks the session live, enables the direction buttons and starts
            // the 3-second restore timer.
            @Override
            public void OnPhoneConnected() {
                Log.d(TAG, "OnPhoneConnected");
                // getCurrentWifi may return null; "NULL" is stored instead so the log line and
                // isWifiValid receive a string.
                wifiName = wifiHelper.getCurrentWifi(activity);
                if (wifiName == null) {
                    wifiName = "NULL";
                }
                Log.d(TAG, "mWifiName: " + wifiName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorDialog != null && errorDialog.isShowing()) {
                            errorDialog.dismiss();
                        }
                        if (waitConnectionTimer != null) {
                            waitConnectionTimer.cancel();
                            waitConnectionTimer = null;
                        }
                        // Setting inSession here makes later disconnects save the map state.
                        connected = true;
                        inSession = true;
                        // Stores a shared preference flag marking that a call is active; the
                        // disconnect handler writes false.
                        preferences.edit().putBoolean("videophone_share_pref_calling", true).apply();
                        moveUpButton.setEnabled(true);
                        moveRightButton.setEnabled(true);
                        moveLeftButton.setEnabled(true);
                        moveDownButton.setEnabled(true);
                        // If the robot starts a sync within 3 seconds, that handler cancels this
                        // timer.
                        startCancelLoadingTimer();
                    }
                });
            }

            // Ignored while the final submap list is being delivered, so the sending overlay is
            // not replaced. Otherwise it blocks the screen, saves the session and schedules a
            // reconnect.
            @Override
            public void OnPhoneDisconnect() {
                if (gridResultPending) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "OnPhoneDisconnect");
                        // Any scan in progress is abandoned visually; the loading view then covers
                        // the controls.
                        hideScanningView();
                        connected = false;
                        preferences.edit().putBoolean("videophone_share_pref_calling", false).apply();
                        moveUpButton.setEnabled(false);
                        moveRightButton.setEnabled(false);
                        moveLeftButton.setEnabled(false);
                        moveDownButton.setEnabled(false);
                        showLoadingView();
                        // State is saved before reconnecting, so the restore timer after the next
                        // connect can reload it.
                        saveSessionState();
                        startWaitConnectionTimer();
                        // The child fragment is rebuilt 2 seconds later as long as the activity
                        // still exists; the 30-second timer reports failure if that rebuild never
                        // connects.
                        delayHandler = new Handler();
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if ((activity != null) && !activity.isDestroyed()) {
                                    setupDirectFragment(true);
                                }
                            }
                        }, 2000);
                    }
                });
            }

            // A hang-up normally sends the user back to the home app with a cleared task and
            // closes this activity.
            @Override
            public void OnHangupEvent() {
                Log.d(TAG, "OnHangupEvent");
                if (activity != null) {
                    // When OnError has already shown the error dialog, the user stays on that
                    // dialog and the flag is reset for the next hang-up.
                    if (!hangupTimedOut) {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.MainActivity");
                        activity.startActivity(intent);
                        activity.finish();
                    } else { // else already showed error dialog
                        Log.d(TAG, "OnHangupEvent... isTimeOut");
                        hangupTimedOut = false; // reset
                    }
                }
            }

            @Override
            public void OnLocalVideoStatusChange(boolean isEnable) {
                Log.d(TAG, "OnLocalVideoStatusChange");
            }

            @Override
            public void OnLocalAudioStatusChange(boolean isEnable) {
                Log.d(TAG, "OnLocalAudioStatusChange");
            }

            @Override
            public void OnRemoteVideoStatusChange(boolean isEnable) {
                Log.d(TAG, "OnRemoteVideoStatusChange");
            }

            @Override
            public void OnRemoteAudioStatusChange(boolean isEnable) {
                Log.d(TAG, "OnRemoteAudioStatusChange");
            }

            @Override
            public void OnLocalScreenSharingStatusChange(boolean isEnable) {
                Log.d(TAG, "OnLocalScreenSharingStatusChange");
            }

            @Override
            public void OnRemoteScreenSharingStatusChange(boolean isEnable) {
                Log.d(TAG, "OnRemoteScreenSharingStatusChange");
            }

            // Messages fall into two groups: text that is not valid JSON, handled by the switch
            // below, and JSON objects, handled by the field checks further down.
            @Override
            public void OnDataChannelMessage(final String message) {
                Log.d(TAG, "OnDataChannelMessage, message = " + message);
                // Non-JSON text is either a fixed command, a prefixed sync message, a battery
                // reading or an encoded map image.
                if (!CommonUtils.isJSONValid(message)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (message) {
                                // Heartbeat requests are answered immediately so the robot keeps
                                // the link alive.
                                case "heartbeat":
                                    Log.i(TAG, "SLAM heartbeat_success");
                                    directFragment.sendMessage("heartbeat_success");
                                    break;

                                case "heartbeat_check":
                                    Log.i(TAG, "SLAM heartbeat_enable");
                                    directFragment.sendMessage("heartbeat_enable");
                                    break;

                                // Once enabled, the compass flag is passed to the map viewer and
                                // grid.
                                case "compass_orientation_enable":
                                    Log.i(TAG, "SLAM_COMPASS_ENABLE");
                                    compassEnabled = true;
                                    break;

                                // Camera failure ends any scan view and shows the blocking camera
                                // dialog, whose button leaves the session.
                                case "ERROR_FAIL_OPEN_CAMERA":
                                    Log.i(TAG, "ERROR_FAIL_OPEN_CAMERA");
                                    hideScanningView();
                                    showCameraErrorDialog();
                                    break;

                                // A failed keyframe means the last scan did not register; the user
                                // is told to scan again.
                                case "ERROR_FAIL_BUILD_KEYFRAME":
                                    Log.i(TAG, "ERROR_FAIL_BUILD_KEYFRAME");
                                    hideScanningView();
                                    showRescanDialog();
                                    break;

                                // Echoed back unchanged as an acknowledgement.
                                case "slam_restore_enable":
                                    Log.i(TAG, "SLAM_RESTORE_ENABLE");
                                    directFragment.sendMessage("slam_restore_enable");
                                    break;

                                // On a first connect there is nothing to sync, so the loading view
                                // is removed after acknowledging.
                                case "slam_first_connect":
                                    Log.i(TAG, "SLAM_FIRST_CONNECT");
                                    directFragment.sendMessage("slam_first_connect");
                                    hideLoadingView();
                                    break;

                                // Customer id mismatch: the session is marked over so it is not
                                // saved, and a dialog offers only a return to the home app.
                                case "CUSIDNOT":
                                    Log.e(TAG, "Cusid is not matched");
                                    inSession = false;
                                    // A fragment that is no longer added cannot build dialogs from
                                    // its resources, so the message is dropped.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (cusidDialog != null && cusidDialog.isShowing()) {
                                        cusidDialog.dismiss();
                                    }
                                    // The dialog is built only once; after the first build this
                                    // case only dismisses the showing dialog.
                                    if (cusidDialog == null && activity != null) {
                                        cusidDialog = new AlertDialog.Builder(activity)
                                                .setTitle(R.string.slam_system_error_title)
                                                .setMessage(R.string.slam_cusid_error_content)
                                                .setCancelable(false)
                                                .setPositiveButton(R.string.slam_got_it, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // Cancels the map on the robot, ends the session and
                                                        // restarts the home app in a fresh task.
                                                        directFragment.sendMessage("slam_cancel_create_map");
                                                        endSession();
                                                        Intent intent = new Intent();
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        intent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.MainActivity");
                                                        activity.startActivity(intent);
                                                        activity.finish();
                                                    }
                                                })
                                                .create();
                                        cusidDialog.show();
                                    }
                                    break;

                                // The robot cleared the power warning, so the shared system dialog
                                // is closed and its slot emptied.
                                case "ERROR_UNPLUG_AC_DISMISS":
                                    Log.i(TAG, "ERROR_UNPLUG_AC_DISMISS");
                                    hideScanningView();
                                    dismissSystemDialog();
                                    break;

                                // The robot restarted mapping: every map list, bitmap and label is
                                // cleared, and the mode chooser is shown again in near mode.
                                case "robot_slam_reconnect":
                                    Log.i(TAG, "ROBOT_SLAM_RECONNECT");
                                    if (systemErrorDialog != null && systemErrorDialog.isShowing()) {
                                        systemErrorDialog.dismiss();
                                        systemErrorDialog = null;
                                    }

                                    // resetMapData clears only the lists; the view and bitmap
                                    // state is cleared by the lines that follow.
                                    resetMapData();
                                    resultMapLayout.setVisibility(View.INVISIBLE);
                                    distanceLastPointLayout.setVisibility(View.INVISIBLE);
                                    mapView.setImageBitmap(null);
                                    if (mapBitmap != null) {
                                        mapBitmap.recycle();
                                    }
                                    mapBitmap = null;
                                    mapImageString = null;
                                    mapPath = null;
                                    mapXyLocation.setText("");
                                    slamState = stateOne;

                                    // The action bar is shown together with the mode chooser and
                                    // hidden again when a mode is picked.
                                    if (((SLAMCalleeActivity) activity).actionBar != null) {
                                        ((SLAMCalleeActivity) activity).actionBar.show();
                                    }
                                    modeLayout.setVisibility(View.VISIBLE);
                                    scanMode = modeNear;
                                    break;

                                // The robot cleared the kidnap warning; same handling as the power
                                // warning.
                                case "ERROR_KIDNAP_DISMISS":
                                    Log.i(TAG, "ERROR_KIDNAP_DISMISS");
                                    hideScanningView();
                                    dismissSystemDialog();
                                    break;

                                // The power-warning dialog tells the robot when the user
                                // acknowledges it.
                                case "ERROR_UNPLUG_AC":
                                    Log.i(TAG, "ERROR_UNPLUG_AC");
                                    hideScanningView();
                                    showUnplugDialog();
                                    break;

                                // A SLAM error offers a restart that resets the local map and the
                                // mode chooser.
                                case "robot_slam_error":
                                    Log.i(TAG, "ROBOT_SLAM_ERROR");
                                    hideLoadingView();
                                    hideScanningView();
                                    showSystemErrorDialog();
                                    break;

                                // Echoed back unchanged as an acknowledgement.
                                case "slam_restore_file":
                                    Log.i(TAG, "SLAM_RESTORE_FILE");
                                    directFragment.sendMessage("slam_restore_file");
                                    break;

                                // Shown when the robot reports it was moved; the dialog's button
                                // sends the dismiss message back.
                                case "ERROR_KIDNAP":
                                    Log.i(TAG, "ERROR_KIDNAP");
                                    hideScanningView();
                                    showKidnapDialog();
                                    break;

                                // Battery status messages are only logged; the percentage display
                                // comes from the "sync_zenbo_battery:" prefix instead.
                                case "status_battery_charging":
                                    Log.i(TAG, "Robot Battery charging");
                                    break;

                                case "status_battery_low":
                                    Log.i(TAG, "Robot Battery Low");
                                    break;

                                // Passing false only locks landscape and sends nothing.
                                case "DATA_CHANNEL_MESSAGE_REMOTE_VIDEOPHONE_HANDOFF":
                                    setOrientationForHandoff(false);
                                    break;

                                // During final delivery this counts as the robot's success answer
                                // and shows the finish dialog; otherwise the session ends and the
                                // activity closes after 5 seconds if the link is down.
                                case "hangup_via_caller":
                                    Log.e(TAG, "SLAM_HANGUP_VIA_CALLER");
                                    // activity is re-read because this can arrive after the host
                                    // was recreated.
                                    if (gridResultPending) {
                                        gotSuccessMsg = true;
                                        activity = getActivity();
                                        if (mapFinishDialog == null) {
                                            showMapFinishDialog();
                                        }
                                    } else {
                                        // Clearing inSession first means endSession's state is not
                                        // saved by later lifecycle calls.
                                        inSession = false;
                                        endSession();
                                        // endSession clears connected when a child fragment
                                        // exists, so the delayed close normally runs.
                                        if (!connected) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if ((activity != null) && !activity.isDestroyed()) {
                                                        activity.finish();
                                                    }
                                                }
                                            }, 5000);
                                        }
                                    }

                                    break;

                                // Out of storage on the robot: the scan view closes and a dialog
                                // offers to save the map or hang up.
                                case "INSUFFICIENT_STORAGE":
                                    Log.i(TAG, "INSUFFICIENT_STORAGE");
                                    hideScanningView();
                                    showStorageDialog();
                                    break;

                                // Answers the robot's battery query; readings then arrive as
                                // "sync_zenbo_battery:" messages.
                                case "zenbo_battery_check":
                                    Log.i(TAG, "SLAM zenbo_battery_check");
                                    directFragment.sendMessage("zenbo_battery_enable");
                                    break;

                                // Echoed back unchanged.
                                case "ERROR_CODE_MR1":
                                    directFragment.sendMessage("ERROR_CODE_MR1");
                                    break;

                                // Everything else is matched by prefix; anything without a known
                                // prefix is tried as an encoded map image.
                                default:
                                    // Start of a sync: the restore timer is cancelled so the local
                                    // save is not loaded over the robot's data, and every list is
                                    // emptied.
                                    if (message.startsWith("sync_data_size:")) {
                                        if (cancelLoadingTimer != null) {
                                            cancelLoadingTimer.cancel();
                                            cancelLoadingTimer = null;
                                        }
                                        // All lists are cleared together, so the indices of the
                                        // following submap messages start from zero.
                                        sessionIds.clear();
                                        submapKeys.clear();
                                        pathPoints.clear();
                                        orientations.clear();
                                        bitmapNames.clear();
                                        bitmapPaths.clear();
                                        scanPointGroups.clear();
                                        scanPoints.clear();

                                        syncDone = false;
                                        positionSynced = false;
                                        noPositionSynced = false;
                                        receivedSyncCount = 0;
                                        // The text after the prefix must be an integer, the number
                                        // of submap messages that will follow.
                                        expectedSyncCount = Integer.valueOf(message.replace("sync_data_size:", ""));
                                        // Placeholders are added so that set(index) can fill slots
                                        // in any order; a size of 3 gives three -1 ids, three
                                        // empty names and paths, and three empty scan groups.
                                        for (int i = 0; i < expectedSyncCount; ++i) {
                                            sessionIds.add(-1);
                                            submapKeys.add(-1);
                                            bitmapNames.add("");
                                            bitmapPaths.add("");
                                            scanPointGroups.add(new ArrayList<PointF>());
                                        }
                                        // Acknowledges the size so the robot sends the submap
                                        // entries next.
                                        directFragment.sendMessage("sync_data_size_success");
                                    } else if (message.startsWith("sync_data_from_zenbo:")) {
                                        // One saved submap: ids and name are stored at its index,
                                        // its image is saved to a file or kept as the current map,
                                        // and the received count moves toward the announced total.
                                        String syncKeyword = message.replace("sync_data_from_zenbo:", "");
                                        try {
                                            Submap submap = KeywordEntryJsonReader.readKeywordEntry(new StringReader(syncKeyword));
                                            // The index comes from the robot and must fall inside
                                            // the placeholders created by the size message.
                                            sessionIds.set(submap.getIndex(), submap.getSubmapId());
                                            submapKeys.set(submap.getIndex(), submap.getUserId());
                                            Log.v(TAG, "submap.getKeyword() = " + submap.getKeyword());
                                            // A submap without a name has its name slot removed,
                                            // which shortens bitmapNames.
                                            if (submap.getKeyword() == null || submap.getKeyword().equals("")) {
                                                bitmapNames.remove(submap.getIndex());
                                            } else {
                                                bitmapNames.set(submap.getIndex(), submap.getKeyword());
                                            }
                                            // No image removes the path slot; a named image is
                                            // written to a PNG file and its path stored.
                                            if (submap.getBitmap() == null) {
                                                bitmapPaths.remove(submap.getIndex());
                                            } else if (submap.getKeyword() != null) {
                                                // saveSubmapFile returns null when the image does
                                                // not decode, and that null is stored as the path.
                                                bitmapPaths.set(submap.getIndex(), saveSubmapFile(submap.getIndex(), submap.getBitmap()));
                                            } else {
                                                // An image with no name is the unfinished current
                                                // map: its path slot is removed and the image
                                                // becomes the live map.
                                                bitmapPaths.remove(submap.getIndex());
                                                mapImageString = submap.getBitmap();
                                                mapBitmap = BitmapUtils.stringToBitmap(mapImageString);
                                            }
                                            // Each submap carries the robot's compass heading; the
                                            // last one received wins.
                                            compassOrientation = submap.getOrientation();
                                            Log.v(TAG, "BitmapNameList: " + bitmapNames.size());
                                            Log.v(TAG, "mSessionIdList: " + sessionIds.size());
                                            Log.v(TAG, "mMapImageString: " + mapImageString);
                                            Log.v(TAG, "mCompassOrientation: " + compassOrientation);
                                            // Converted to phone degrees here so the compass view
                                            // and activities use the same angle.
                                            compassAngle = zenboToPhoneAngle();
                                            // Counted only after a successful parse; a parse
                                            // failure skips the count, so the sync cannot
                                            // complete.
                                            ++receivedSyncCount;
                                            checkSyncComplete();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (message.startsWith("sync_position_from_zenbo:")) {
                                        // Replays saved poses: marked poses become the path with
                                        // headings, and unmarked poses become scan points of the
                                        // current map.
                                        String syncKeyword = message.replace("sync_position_from_zenbo:", "");
                                        try {
                                            ArrayList<Pose> poseArrayList = PathPointJsonReader.readPathPoints(new StringReader(syncKeyword));
                                            for (int i = 0; i < poseArrayList.size(); ++i) {
                                                // A marked pose is scaled by its own scale into
                                                // pixels; for example, x 1.5 with scale 20 gives 30.
                                                if (poseArrayList.get(i).isMarked()) {
                                                    PointF pathPoint = new PointF();
                                                    pathPoint.x = (float) (poseArrayList.get(i).getPositionX() * poseArrayList.get(i).getScale());
                                                    pathPoint.y = (float) (poseArrayList.get(i).getPositionY() * poseArrayList.get(i).getScale());
                                                    pathPoints.add(pathPoint);

                                                    orientations.add((float) (poseArrayList.get(i).getPositionTheta()));
                                                } else {
                                                    PointF scanPoint = new PointF();
                                                    // Unmarked poses use a fixed scale of 20, the same
                                                    // resolution later passed to drawPointAndDirection.
                                                    scanPoint.x = (float) poseArrayList.get(i).getPositionX() * 20;
                                                    scanPoint.y = (float) poseArrayList.get(i).getPositionY() * 20;
                                                    scanPoints.add(scanPoint);
                                                }
                                            }
                                            // This satisfies the position half of the completion
                                            // check in checkSyncComplete.
                                            positionSynced = true;
                                            checkSyncComplete();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (message.startsWith("sync_no_position_from_zenbo:")) {
                                        // The robot has no poses to send; this satisfies the
                                        // position half of the completion check.
                                        noPositionSynced = true;
                                        checkSyncComplete();
                                    } else if (message.startsWith("sync_scan_position_from_zenbo:")) {
                                        // Scan points of finished submaps, each tagged with the
                                        // group index it belongs to.
                                        String syncKeyword = message.replace("sync_scan_position_from_zenbo:", "");
                                        try {
                                            ArrayList<Pose> scanPointArrayList = ScanPointJsonReader.readScanPoints(new StringReader(syncKeyword));
                                            for (int i = 0; i < scanPointArrayList.size(); ++i) {
                                                PointF scanPoint = new PointF();
                                                scanPoint.x = (float) (scanPointArrayList.get(i).getPositionX() * scanPointArrayList.get(i).getScale());
                                                scanPoint.y = (float) (scanPointArrayList.get(i).getPositionY() * scanPointArrayList.get(i).getScale());
                                                // Points whose index is outside the existing groups
                                                // are ignored.
                                                if (scanPointGroups.size() > scanPointArrayList.get(i).getIndex()) {
                                                    scanPointGroups.get(scanPointArrayList.get(i).getIndex()).add(scanPoint);
                                                }
                                            }
                                            // An empty list removes the last group, the slot
                                            // reserved for the unfinished current map.
                                            if (scanPointArrayList.size() == 0 && scanPointGroups.size() > 0) {
                                                scanPointGroups.remove(scanPointGroups.size() - 1);
                                            }
                                            // No flag is set here; this only re-runs the
                                            // completion check in case the earlier messages
                                            // already satisfied it.
                                            checkSyncComplete();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (message.startsWith("sync_wfk_scan_position_from_zenbo:")) {
                                        // Replaces the current map's scan points with corrected
                                        // positions and redraws, but only when both the new list
                                        // and the old list are non-empty.
                                        String syncKeyword = message.replace("sync_wfk_scan_position_from_zenbo:", "");
                                        try {
                                            ArrayList<Pose> scanPointArrayList = ScanPointJsonReader.readScanPoints(new StringReader(syncKeyword));
                                            if (scanPointArrayList.size() > 0 && scanPoints != null && scanPoints.size() > 0) {
                                                scanPoints.clear();
                                                for (int i = 0; i < scanPointArrayList.size(); ++i) {
                                                    PointF scanPoint = new PointF();
                                                    scanPoint.x = (float) (scanPointArrayList.get(i).getPositionX() * scanPointArrayList.get(i).getScale());
                                                    scanPoint.y = (float) (scanPointArrayList.get(i).getPositionY() * scanPointArrayList.get(i).getScale());
                                                    scanPoints.add(scanPoint);
                                                }
                                                // 20 matches the fixed scale used when the scan
                                                // points were first synced.
                                                drawPointAndDirection(20);
                                            }
                                            Log.v(TAG, "Success sync_wfk_scan_position_from_zenbo");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (message.startsWith("sync_zenbo_battery:")) {
                                        try {
                                            // The robot's battery percentage selects an icon by
                                            // quarter: 80 gets the full icon, 60 the 75% one, 30
                                            // the 50% one, and 25 or less the 25% icon with a
                                            // warning-coloured shadow.
                                            zenboBattery = Integer.valueOf(message.replace("sync_zenbo_battery:", ""));
                                            zenboBatteryLayout.setVisibility(View.VISIBLE);
                                            zenboBatteryPercentage.setText(getString(R.string.slam_scanning_progress_percent, zenboBattery));
                                            // The bounds are strict, so exactly 75 shows the 75%
                                            // icon.
                                            if (zenboBattery > 75) {
                                                zenboBatteryImage.setImageDrawable(getResources().getDrawable(R.drawable.slam_battery_100precentage));
                                                zenboBatteryPercentage.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_light_green));
                                            } else if (zenboBattery > 50) {
                                                zenboBatteryImage.setImageDrawable(getResources().getDrawable(R.drawable.slam_battery_75precentage));
                                                zenboBatteryPercentage.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_light_green));
                                            } else if (zenboBattery > 25) {
                                                zenboBatteryImage.setImageDrawable(getResources().getDrawable(R.drawable.slam_battery_50precentage));
                                                zenboBatteryPercentage.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_light_green));
                                            } else {
                                                zenboBatteryImage.setImageDrawable(getResources().getDrawable(R.drawable.slam_battery_25precentage));
                                                zenboBatteryPercentage.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_warning_toast));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // Unknown text is tried as an encoded map image; when it
                                        // decodes, the string is kept as the current map and the
                                        // scan overlay closes.
                                        mapBitmap = BitmapUtils.stringToBitmap(message);
                                        if (mapBitmap != null) {
                                            Log.i(TAG, "get SLAM map result");
                                            mapImageString = message;
                                            hideScanningView();
                                        }
                                    }
                                    break;
                            }
                        }
                    });

                } else {
                    // JSON messages may carry several independent field groups, and each is
                    // handled when its flag key is present.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A parse or missing-field error is caught at the bottom, so the
                                // rest of that message is skipped.
                                JsonParser jsonParser = new JsonParser();
                                JsonObject jsonObject = jsonParser.parse(message).getAsJsonObject();
                                if (jsonObject != null) {
                                    Log.i(TAG, "SLAM JsonObject info");
                                    // A pose update, where isScanOrUpdate tells whether this pose
                                    // starts a new scan point or only extends the path.
                                    if (jsonObject.get("isScanOrUpdate") != null) {
                                        boolean isScan = jsonObject.get("isScanOrUpdate").getAsBoolean();
                                        float xLocation = jsonObject.get("current_position_x").getAsFloat();
                                        float yLocation = jsonObject.get("current_position_y").getAsFloat();
                                        float thetaLocation = jsonObject.get("current_position_theta").getAsFloat();
                                        float resolution = jsonObject.get("scale_from_meter_to_pixel").getAsFloat();
                                        PointF currentPoint = new PointF();
                                        // Metres are converted to map pixels with the given scale;
                                        // x 2.0 at scale 20 becomes 40.
                                        currentPoint.x = xLocation * resolution;
                                        currentPoint.y = yLocation * resolution;

                                        StringBuilder xyLocationStringBuilder = new StringBuilder();
                                        xyLocationStringBuilder.append("x: " + currentPoint.x);
                                        xyLocationStringBuilder.append("\n");
                                        xyLocationStringBuilder.append("y: " + currentPoint.y);
                                        mapXyLocation.setText(xyLocationStringBuilder.toString());
                                        if (isScan) {
                                            // When a new scan lands away from the last path point,
                                            // every earlier scan point is shifted by the same
                                            // offset, so the markers move with the corrected pose.
                                            if (pathPoints.size() != 0 && scanPoints.size() != 0) {
                                                PointF changePoint = new PointF();
                                                // For example, a last path point (100, 50) and a new
                                                // pose (104, 50) give an offset of (4, 0), and each
                                                // scan point moves 4 px right.
                                                changePoint.x = currentPoint.x - pathPoints.get(pathPoints.size() - 1).x;
                                                changePoint.y = currentPoint.y - pathPoints.get(pathPoints.size() - 1).y;
                                                // A zero offset leaves the points untouched.
                                                if (changePoint.x != 0 || changePoint.y != 0) {
                                                    for (int i = 0; i < scanPoints.size(); ++i) {
                                                        PointF pathPoint = new PointF();
                                                        pathPoint.x = scanPoints.get(i).x + changePoint.x;
                                                        pathPoint.y = scanPoints.get(i).y + changePoint.y;
                                                        scanPoints.set(i, pathPoint);
                                                    }
                                                }
                                            }
                                            // The new pose becomes a scan point and the path
                                            // restarts from it, so the distance counter measures
                                            // from this scan.
                                            scanPoints.add(currentPoint);
                                            // Only the new pose stays in the path, so the start
                                            // marker moves to this scan point.
                                            pathPoints.clear();
                                            pathPoints.add(currentPoint);
                                            orientations.clear();
                                            orientations.add(thetaLocation);
                                            // The text and distance are zeroed, and
                                            // resetLastPointDistance re-runs the warnings so the
                                            // distance warning clears.
                                            distanceLastPointValue.setText(getString(R.string.slam_cm_input_number, 0));
                                            lastPointDistance = 0.0f;
                                            resetLastPointDistance();
                                        } else {
                                            // An ordinary pose update extends the path and
                                            // recomputes the distance from the last scan point.
                                            pathPoints.add(currentPoint);
                                            orientations.add(thetaLocation);
                                            updateDistanceFromPoints(resolution);
                                        }
                                        // Every pose update redraws the map and closes the
                                        // scanning overlay, because a pose means the scan
                                        // finished.
                                        drawPointAndDirection(resolution);
                                        hideScanningView();
                                    }
                                    // Obstacle distance update: stores it, shows the safety bar,
                                    // refreshes the warnings and moves the bar head.
                                    if (jsonObject.get("isStartDetectDistance") != null) {
                                        // This local hides the field of the same name, so the
                                        // distance passed to the map viewer is not changed here.
                                        float currentDistance = jsonObject.get("current_distance").getAsFloat();
                                        obstacleDistance = currentDistance;
                                        Log.d(TAG, "detect distance: " + currentDistance);
                                        if (obstaclesDistanceLayout.getVisibility() != View.VISIBLE) {
                                            obstaclesDistanceLayout.setVisibility(View.VISIBLE);
                                        }
                                        updateWarningViews();

                                        // The head sits at 95% of the bar for distances of 1 or
                                        // more, and at 0.95 times the distance below that.
                                        float xPosition = 0.95f;
                                        // For example, a distance of 0.5 gives 0.475 of the bar
                                        // width.
                                        if (currentDistance < 1.0f) {
                                            xPosition = currentDistance * xPosition;
                                        }
                                        int safebarWidth = getResources().getDrawable(R.drawable.safebar_outline).getIntrinsicWidth();
                                        int safebarHeight = getResources().getDrawable(R.drawable.safebar_outline).getIntrinsicHeight();

                                        int headWidth = getResources().getDrawable(R.drawable.safebar_head).getIntrinsicWidth();

                                        RelativeLayout.LayoutParams paramsHead = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                        paramsHead.addRule(RelativeLayout.CENTER_VERTICAL);
                                        paramsHead.addRule(RelativeLayout.ALIGN_LEFT, R.id.safebar);
                                        // With a 400 px bar and a fraction of 0.475 the head
                                        // centre is at 190 px.
                                        int headXPosition = (int) (((float) safebarWidth) * xPosition);
                                        // Half the head width is subtracted so the head is centred
                                        // on that position.
                                        paramsHead.setMargins(headXPosition - headWidth / 2, 0, 0, 0);
                                        safebarProgressHead.setLayoutParams(paramsHead);
                                        safebarProgressHead.setVisibility(View.VISIBLE);

                                        // The filled strip is 60% of the bar's height, and it runs
                                        // from the bar's left edge to the head position.
                                        float sHeight = ((float) safebarHeight) * 0.6f;
                                        RelativeLayout.LayoutParams paramsProgress = new RelativeLayout.LayoutParams(headXPosition, (int) sHeight);
                                        paramsProgress.addRule(RelativeLayout.CENTER_VERTICAL);
                                        paramsProgress.addRule(RelativeLayout.ALIGN_LEFT, R.id.safebar);
                                        paramsProgress.addRule(RelativeLayout.ALIGN_TOP, R.id.safebar);
                                        paramsProgress.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.safebar);
                                        safebarProgress.setLayoutParams(paramsProgress);
                                        safebarProgress.setVisibility(View.VISIBLE);
                                    }
                                    // Scan progress from the robot: it cancels the 15-second
                                    // guard, reopens the overlay if needed and draws the progress
                                    // bar and head.
                                    if (jsonObject.get("isUpdateKeyFrameProgress") != null) {
                                        // Any progress proves the scan started, so the
                                        // continue-scan dialog must not appear.
                                        if (scanCountDownTimer != null) {
                                            scanCountDownTimer.cancel();
                                            scanCountDownTimer = null;
                                        }
                                        if (!scanningShown) {
                                            showScanningView();
                                        }
                                        long currentProgress = jsonObject.get("current_progress").getAsInt();
                                        long totalProgress = jsonObject.get("total_progress").getAsInt();
                                        // For example, 3 of 8 gives 37.5, truncated to 37.
                                        int progress = (int) ((((float) currentProgress / (float) totalProgress) * 100));
                                        if (scanningProgressValue != null) {
                                            scanningProgressValue.setText(getString(R.string.slam_scanning_progress_percent, progress));
                                        }
                                        int screenWidth = getResources().getConfiguration().smallestScreenWidthDp;
                                        float marginRate = 0.1f;
                                        int boxWidth = getResources().getDrawable(R.drawable.slam_scanningbox_line).getIntrinsicWidth();

                                        int headWidth = getResources().getDrawable(R.drawable.slam_scanning_head)
                                                .getIntrinsicWidth();
                                        int headHeight = getResources().getDrawable(R.drawable.slam_scanning_head)
                                                .getIntrinsicHeight();

                                        float pWidth = boxWidth;
                                        float pPercent = progress / 100.0f;
                                        // The bar width is the percentage of the box line width,
                                        // and its height is a third of the head's height.
                                        RelativeLayout.LayoutParams paramsBar = new RelativeLayout.LayoutParams((int) (pPercent * pWidth), (int) (headHeight * 0.33f));
                                        paramsBar.addRule(RelativeLayout.ALIGN_LEFT, R.id.slam_scanning_progress_box_line);
                                        paramsBar.addRule(RelativeLayout.ALIGN_TOP, R.id.slam_scanning_progress_head);
                                        paramsBar.setMargins(0, getResources().getInteger(R.integer.slam_scanning_progress_header_margin_top), 0, 0);
                                        scanningProgressBar.setLayoutParams(paramsBar);
                                        scanningProgressBar.setVisibility(View.VISIBLE);

                                        RelativeLayout.LayoutParams paramsHead = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                        paramsHead.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.slam_scanning_progress_box);
                                        paramsHead.addRule(RelativeLayout.ALIGN_LEFT, R.id.slam_scanning_progress_box);
                                        Log.e("mScanningHeadWidth", " mScanningHeadWidth : " + headWidth);
                                        // The head starts 10% of the box width in from the left
                                        // and moves with the bar; at 50% of a 300 px box it sits
                                        // at 30 + 150 = 180 px.
                                        int headXPosition = (int) (marginRate * boxWidth + pWidth * pPercent);
                                        paramsHead.setMargins(headXPosition, 0, 0, 0);
                                        scanningProgressHead.setLayoutParams(paramsHead);
                                        scanningProgressHead.setVisibility(View.VISIBLE);
                                    }
                                    // The robot created a submap, and its ids are appended in
                                    // creation order for the next name sync.
                                    if (jsonObject.get("isSubmapCreated") != null) {
                                        int sessionId = jsonObject.get("sessionId").getAsInt();
                                        int submapKey = jsonObject.get("submapKey").getAsInt();
                                        sessionIds.add(sessionId);
                                        submapKeys.add(submapKey);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            // Connection errors show the error dialog only before the link is up, and mark the
            // next hang-up so it does not leave the screen.
            @Override
            public void OnError(RtcError rtcError) {
                Log.d(TAG, "OnError");

                rtcError.getErrorCode();
                // When already connected, or the activity is gone, the error is only logged.
                if ((activity != null) && !activity.isDestroyed() && !connected) {
                    showErrorDialog();
                    hangupTimedOut = true;
                } else {
                    Log.e(TAG, "activity is destroying or null");
                }
            }
        });

        // A reconnect replaces the old child; while paused the new child is kept but not attached,
        // and onResume attaches it.
        if (reconnect) {
            if (!paused) {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.slam_fragment_caller_control_container, directFragment, null)
                        .commit();
            }
        } else {
            // The first setup adds the child into the container.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.slam_fragment_caller_control_container, directFragment, null)
                    .commit();
        }
    }

    /**
     * Dismisses the connection error dialog if it is showing; it returns early when the host
     * activity is already destroyed.
     */
    public void dismissErrorDialog() {
        if ((activity != null) && activity.isDestroyed()) {
            return;
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    /**
     * Shows the connection error dialog, building it once and reusing it afterwards.
     */
    public void showErrorDialog() {
        if ((activity != null) && activity.isDestroyed()) {
            return;
        }
        // A showing dialog is dismissed before being shown again.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        // Built only once per fragment; later calls reuse the same dialog.
        if (errorDialog == null && activity != null) {
            errorDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.slam_show_error_title)
                    .setMessage(getString(R.string.slam_show_error_message))
                    .setCancelable(false)
                    .setPositiveButton(R.string.slam_reset_internet, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Opens the system Wi-Fi settings so the user can rejoin the network.
                            activity.startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), 1001);
                        }
                    })
                    .setNegativeButton(R.string.slam_hangup_scan, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Hanging up goes through the back warning dialog for confirmation.
                            showBackWarningDialog();
                        }
                    })
                    .create();
        }
        // Shown only while the host activity is alive.
        if (errorDialog != null && activity != null && !activity.isDestroyed()) {
            errorDialog.show();
        }
    }

    /**
     * Rebuilt on each call, replacing any earlier copy; its button only closes it.
     */
    public void showRescanDialog() {
        if ((activity != null) && activity.isDestroyed()) {
            return;
        }
        // An existing dialog is dismissed and dropped so that only one copy is on screen.
        if (rescanDialog != null) {
            if (rescanDialog.isShowing()) {
                rescanDialog.dismiss();
            }
            rescanDialog = null;
        }
        if (activity != null) {
            rescanDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.slam_rescan_title)
                    .setMessage(R.string.slam_rescan_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.slam_check_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .create();
            rescanDialog.show();
        }
    }

    /**
     * Shares the systemErrorDialog slot: the camera dialog is built only when the slot is empty,
     * and whatever dialog the slot holds is then shown.
     */
    private void showCameraErrorDialog() {
        if ((activity != null) && activity.isDestroyed()) {
            return;
        }
        if (systemErrorDialog == null && activity != null) {
            systemErrorDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.slam_camera_error)
                    .setMessage(R.string.slam_camera_error_content)
                    .setCancelable(false)
                    .setPositiveButton(R.string.slam_got_it, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Confirming cancels the map on the robot, ends the session and
                            // restarts the home app.
                            directFragment.sendMessage("slam_cancel_create_map");
                            endSession();
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.MainActivity");
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    })
                    .create();
        }
        if (systemErrorDialog != null && activity != null && !activity.isDestroyed()) {
            systemErrorDialog.show();
        }
    }

    /**
     * Shown after the 15-second guard expires with no progress; its button repeats the scan
     * request exactly as a release of the scan button would.
     */
    public void showContinueScanDialog() {
        if ((activity != null) && activity.isDestroyed()) {
            return;
        }
        if (continueScanDialog != null) {
            if (continueScanDialog.isShowing()) {
                continueScanDialog.dismiss();
            }
            continueScanDialog = null;
        }
        if (activity != null) {
            continueScanDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.slam_rescan_title)
                    .setMessage(R.string.slam_send_map_fail_content)
                    .setCancelable(false)
                    .setPositiveButton(R.string.slam_continueScan, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The touch owner is cleared so the buttons respond again after the
                            // retry.
                            touchState = -1;
                            startScanCountDownTimer();
                            showScanningView();
                            directFragment.sendMessage("slam_event_down");
                        }
                    })
                    .create();
            continueScanDialog.show();
        }
    }

    /**
     * Also uses the shared systemErrorDialog slot and is built only when that slot is empty.
     */
    private void showSystemErrorDialog() {
        if ((activity != null) && activity.isDestroyed()) {
            return;
        }
        if (systemErrorDialog == null && activity != null) {
            systemErrorDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.slam_system_error)
                    .setMessage(R.string.slam_system_error_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.slam_restart, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Restart tells the robot, clears all local map data and views, and
                            // shows the mode chooser in near mode, the same reset as a robot
                            // reconnect.
                            directFragment.sendMessage("robot_slam_error");
                            resetMapData();
                            resultMapLayout.setVisibility(View.INVISIBLE);
                            distanceLastPointLayout.setVisibility(View.INVISIBLE);
                            mapView.setImageBitmap(null);
                            if (mapBitmap != null) {
                                mapBitmap.recycle();
                            }
                            mapBitmap = null;
                            mapImageString = null;
                            mapPath = null;
                            mapXyLocation.setText("");
                            slamState = stateOne;

                            // The host must be a SLAMCalleeActivity for this cast to work.
                            if (((SLAMCalleeActivity) activity).actionBar != null) {
                                ((SLAMCalleeActivity) activity).actionBar.show();
                            }
                            modeLayout.setVisibility(View.VISIBLE);
                            scanMode = modeNear;
                        }
                    })
                    .create();
        }
        if (systemErrorDialog != null && activity != null && !activity.isDestroyed()) {
            systemErrorDialog.show();
        }
    }

    /**
     * Leaves an already showing system dialog in place and returns; otherwise it replaces the slot
     * with the kidnap dialog.
     */
    public void showKidnapDialog() {
        if ((activity != null) && activity.isDestroyed()) {
            return;
        }
        if (systemErrorDialog != null) {
            if (systemErrorDialog.isShowing()) {
                return;
            }
            systemErrorDialog = null;
        }
        if (activity != null) {
            systemErrorDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.slam_rescan_title)
                    .setMessage(R.string.slam_kipnap_error_content)
                    .setCancelable(false)
                    .setPositiveButton(R.string.slam_got_it, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The robot is told the user acknowledged the warning, and it answers
                            // with the dismiss message handled above.
                            directFragment.sendMessage("ERROR_KIDNAP_DISMISS");
                        }
                    })
                    .create();
            systemErrorDialog.show();
        }
    }

    /**
     * Power-unplugged warning with the same slot rules as the kidnap dialog.
     */
    public void showUnplugDialog() {
        if ((activity != null) && activity.isDestroyed()) {
            return;
        }
        if (systemErrorDialog != null) {
            if (systemErrorDialog.isShowing()) {
                return;
            }
            systemErrorDialog = null;
        }
        if (activity != null) {
            systemErrorDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.slam_rescan_title)
                    .setMessage(R.string.slam_unplug_power_error_content)
                    .setCancelable(false)
                    .setPositiveButton(R.string.slam_got_it, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Acknowledgement that the robot echoes back to close the dialog.
                            directFragment.sendMessage("ERROR_UNPLUG_AC_DISMISS");
                        }
                    })
                    .create();
            systemErrorDialog.show();
        }
    }

    /**
     * Out-of-storage dialog with the same slot rules. Saving either opens the grid with adding
     * disabled or asks for a name for the current map.
     */
    public void showStorageDialog() {
        if ((activity != null) && activity.isDestroyed()) {
            return;
        }
        if (systemErrorDialog != null) {
            if (systemErrorDialog.isShowing()) {
                return;
            }
            systemErrorDialog = null;
        }
        if (activity != null) {
            systemErrorDialog = new AlertDialog.Builder(activity)
                    .setTitle(getString(R.string.slam_insufficient_storage_title))
                    .setMessage(getString(R.string.slam_insufficient_storage_content))
                    .setCancelable(false)
                    .setPositiveButton(R.string.slam_save_map, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            directFragment.sendMessage("INSUFFICIENT_STORAGE_DISMISS");
                            // With saved maps and no current map image there is nothing new to
                            // name, so the grid opens with adding disabled.
                            if (bitmapNames != null && bitmapNames.size() != 0 && mapBitmap == null) {
                                disableAddMap = true;
                                openMapGridNormal();
                            } else {
                                // Otherwise the current map is named and saved first.
                                showNameMapDialog();
                            }
                        }
                    })
                    .setNegativeButton(R.string.slam_hangup_scan, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            directFragment.sendMessage("INSUFFICIENT_STORAGE_DISMISS");
                            showBackWarningDialog();
                        }
                    })
                    .create();
            // When nothing was scanned (no names and no current map), the save button is disabled
            // once the dialog is shown, because its buttons exist only then.
            systemErrorDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    if (bitmapNames != null && bitmapNames.size() == 0 && mapBitmap == null) {
                        Log.v(TAG, "no storage error without scan map");
                        Button posButton = systemErrorDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (posButton != null) {
                            posButton.setEnabled(false);
                        }
                    }
                }
            });
            systemErrorDialog.show();
        }
    }

    /**
     * Closes and forgets whatever dialog is in the shared system slot, so the next system dialog
     * is built fresh.
     */
    private void dismissSystemDialog() {
        if (systemErrorDialog != null) {
            if (systemErrorDialog.isShowing()) {
                systemErrorDialog.dismiss();
            }
            systemErrorDialog = null;
        }
    }

    /**
     * Confirms leaving the mapping; built once and reused.
     */
    public void showBackWarningDialog() {
        if ((activity != null) && activity.isDestroyed()) {
            return;
        }
        if (backWarningDialog == null && activity != null) {
            backWarningDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.slam_btn_back_warning_title)
                    .setMessage(R.string.slam_btn_back_warning)
                    .setCancelable(false)
                    .setPositiveButton(R.string.slam_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The session is marked over before ending, so it is not saved.
                            inSession = false;
                            directFragment.sendMessage("slam_cancel_create_map");
                            endSession();
                            // endSession normally clears connected, so the home app opens 5
                            // seconds later if the activity is still alive.
                            if (!connected) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if ((activity != null) && !activity.isDestroyed()) {
                                            Intent intent = new Intent();
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                                                    .FLAG_ACTIVITY_CLEAR_TASK);
                                            intent.setClassName("com.teltario.robot.avatar",
                                                    "com.teltario.robot.avatar.MainActivity");
                                            activity.startActivity(intent);
                                            activity.finish();
                                        }
                                    }
                                }, 5000);
                            }
                        }
                    })
                    .setNegativeButton(R.string.slam_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancelling while disconnected returns to the connection error dialog
                            // instead of leaving the user with no way out.
                            if (!connected) {
                                showErrorDialog();
                            }
                        }
                    })
                    .create();
        }
        if (backWarningDialog != null && activity != null && !activity.isDestroyed()) {
            backWarningDialog.show();
        }
    }

    /**
     * True when the phone is still on the network recorded at connect time.
     */
    public boolean isWifiValid() {
        Log.d(TAG, "checkWifiisRight mWifiName: " + wifiName);
        return wifiHelper.isConnectedToSsid(activity, wifiName);
    }

    /**
     * Captures the host activity, the Wi-Fi helper and the preference file used for the call flag
     * and the touch hint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        activity = getActivity();
        wifiHelper = new WifiApManager(activity);
        // Private preference file that holds the call flag and the touch-hint flag.
        preferences = activity.getSharedPreferences("videophone_share_pref", Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");

        // Refreshed because the host activity can change between creation and start.
        activity = getActivity();
    }

    /**
     * Clears the pause flag and reattaches the current child fragment, which also attaches a child
     * built by a reconnect during the pause.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        paused = false;

        // replace works whether or not the child is already in the container.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.slam_fragment_caller_control_container, directFragment, null)
                .commit();

        super.onResume();
    }

    /**
     * Stops the scan spinner, drops any held button so a lost release cannot leave it stuck, and
     * tells the robot the phone paused.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        if (scanAnimation != null) {
            scanAnimation.cancel();
        }

        // Without this reset, a button held when the app was paused would block every other button
        // after resuming.
        touchState = -1;

        notifyPauseState();

        super.onPause();
    }

    /**
     * Saves the map session if it is still live and dismisses the dialogs that stay open longest,
     * which would otherwise outlive their window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Saved here so a later restore can pick up the map lists.
        saveSessionState();
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (systemErrorDialog != null) {
            systemErrorDialog.dismiss();
            systemErrorDialog = null;
        }
        if (backWarningDialog != null) {
            backWarningDialog.dismiss();
            backWarningDialog = null;
        }
    }

    /**************************************
     * Public Builder
     **************************************/
    public static class Builder {
        /**
         * The instance is made in the constructor with an empty argument bundle, so setConnection
         * can write into it.
         */
        private final DirectControlFragment fragment;

        public Builder() {
            Log.d(TAG, "Builder()");
            fragment = new DirectControlFragment();
            fragment.setArguments(new Bundle());
        }

        /**
         * Stores the address and customer id under the keys read by setupDirectFragment; it
         * returns this for chaining.
         */
        public Builder setConnection(String targetIp, String cusId) {
            fragment.getArguments().putString("CONNECT_TARGETIP", targetIp);
            fragment.getArguments().putString("CONNECT_CUSID", cusId);
            return this;
        }

        /**
         * Returns the same instance the builder has been filling.
         */
        public DirectControlFragment build() {
            return fragment;
        }
    }

    /**
     * Writes all map lists plus the mode and page state through MapInfoJsonStore, but only while a
     * session is live.
     */
    public void saveSessionState() {
        if (inSession) {
            MapInfoJsonStore store = new MapInfoJsonStore(activity);
            store.saveMapInfo(bitmapPaths, bitmapNames, pathPoints, scanPointGroups, scanPoints, orientations, sessionIds,
                    submapKeys, scanMode, slamState);
            Log.e(TAG, "isPauseForRestore");
        }
    }

    /**
     * Opens the grid activity with every finished submap's scan points flattened into one float
     * array and an index array marking where each group ends.
     */
    private void openMapGridNormal() {
        // One end marker per group: groups of 2 and 1 points give floats of length 6 and markers
        // [4, 6].
        int[] allPointsIndex = new int[scanPointGroups.size()];
        ArrayList<Float> mPointsList = new ArrayList<>();
        for (int i = 0; i < scanPointGroups.size(); ++i) {
            for (int j = 0; j < scanPointGroups.get(i).size(); ++j) {
                mPointsList.add(scanPointGroups.get(i).get(j).x);
                mPointsList.add(scanPointGroups.get(i).get(j).y);
            }
            // Each entry is the cumulative float count after group i, so group i spans from the
            // previous marker up to this one.
            allPointsIndex[i] = mPointsList.size();
        }
        float[] allPointsList = new float[mPointsList.size()];
        for (int i = 0; i < allPointsList.length; ++i) {
            allPointsList[i] = mPointsList.get(i);
        }

        Intent intent = new Intent();
        intent.putExtra("AllScanPointsIndex", allPointsIndex);
        intent.putExtra("AllScanPoints", allPointsList);
        intent.putExtra("BitmapPathList", bitmapPaths);
        intent.putExtra("BitmapNameList", bitmapNames);
        Bundle bundle = new Bundle();
        bundle.putDouble("Compass_angle", compassAngle);
        bundle.putBoolean("isEnableCompass", compassEnabled);
        bundle.putBoolean("isDisableAddMap", disableAddMap);
        bundle.putBoolean("isNormal", true);
        intent.putExtras(bundle);
        intent.setClass(activity, MapGridviewActivity.class);
        startActivityForResult(intent, 1003);
    }

    /**
     * Same packing as openMapGridNormal but flagged as the flow variant; it is reached when the
     * robot did not confirm the final submap list in time.
     */
    private void openMapGridWithFlow(Boolean isExercise) {
        Log.i(TAG, "showMapListPageWithFlag");
        // Delivery is considered over, so disconnects are handled normally again.
        gridResultPending = false;
        if (activity != null) {
            Log.i(TAG, "mActivity is not null");
        }
        int[] allPointsIndex = new int[scanPointGroups.size()];
        ArrayList<Float> mPointsList = new ArrayList<>();
        for (int i = 0; i < scanPointGroups.size(); ++i) {
            for (int j = 0; j < scanPointGroups.get(i).size(); ++j) {
                mPointsList.add(scanPointGroups.get(i).get(j).x);
                mPointsList.add(scanPointGroups.get(i).get(j).y);
            }
            allPointsIndex[i] = mPointsList.size();
        }
        float[] allPointsList = new float[mPointsList.size()];
        for (int i = 0; i < allPointsList.length; ++i) {
            allPointsList[i] = mPointsList.get(i);
        }

        Intent intent = new Intent();
        intent.putExtra("AllScanPointsIndex", allPointsIndex);
        intent.putExtra("AllScanPoints", allPointsList);
        intent.putExtra("BitmapPathList", bitmapPaths);
        intent.putExtra("BitmapNameList", bitmapNames);
        Bundle bundle = new Bundle();
        bundle.putDouble("Compass_angle", compassAngle);
        bundle.putBoolean("isEnableCompass", compassEnabled);
        bundle.putBoolean("isDisableAddMap", disableAddMap);
        // "Flow" carries the caller's value, and "isNormal" false distinguishes this launch from
        // openMapGridNormal.
        bundle.putBoolean("Flow", isExercise);
        bundle.putBoolean("isNormal", false);
        intent.putExtras(bundle);
        intent.setClass(activity, MapGridviewActivity.class);
        startActivityForResult(intent, 1003);
    }

    // Keys 1001-1010 are the entries written by MapInfoJsonStore.saveMapInfo
    private void restoreSavedState() {
        MapInfoJsonStore store = new MapInfoJsonStore(activity);
        // loadMapInfo can return null when nothing was saved, and then nothing is restored.
        SparseArray<Object> mapInfo = store.loadMapInfo();
        // Each list falls back to a new empty list when its key is missing, so later code never
        // sees null lists.
        if (mapInfo != null) {
            bitmapPaths = mapInfo.get(store.bitmapPathListKey) == null ? new ArrayList<String>()
                    : (ArrayList<String>) mapInfo.get(store.bitmapPathListKey);

            bitmapNames = mapInfo.get(store.bitmapNameListKey) == null ? new ArrayList<String>()
                    : (ArrayList<String>) mapInfo.get(store.bitmapNameListKey);

            pathPoints = mapInfo.get(store.pathPointListKey) == null ? new ArrayList<PointF>()
                    : (ArrayList<PointF>) mapInfo.get(store.pathPointListKey);

            scanPointGroups = mapInfo.get(store.scanPointListsKey) == null ? new ArrayList<ArrayList<PointF>>()
                    : (ArrayList<ArrayList<PointF>>) mapInfo.get(store.scanPointListsKey);

            scanPoints = mapInfo.get(store.subScanPointListKey) == null ? new ArrayList<PointF>()
                    : (ArrayList<PointF>) mapInfo.get(store.subScanPointListKey);

            orientations = mapInfo.get(store.degreeListKey) == null ? new ArrayList<Float>()
                    : (ArrayList<Float>) mapInfo.get(store.degreeListKey);

            sessionIds = mapInfo.get(store.sessionIdListKey) == null ? new ArrayList<Integer>()
                    : (ArrayList<Integer>) mapInfo.get(store.sessionIdListKey);

            submapKeys = mapInfo.get(store.submapIdListKey) == null ? new ArrayList<Integer>()
                    : (ArrayList<Integer>) mapInfo.get(store.submapIdListKey);

            // Numbers come back as Long objects, so they are unboxed and narrowed; a missing mode
            // defaults to 0 (near) and a missing page state to 1.
            scanMode = (int) (mapInfo.get(store.slamModeKey) == null ? 0L : (Long) mapInfo.get(store.slamModeKey));

            slamState = (int) (mapInfo.get(store.currentPageStateKey) == null ? 1L : (Long) mapInfo.get(store.currentPageStateKey));

            // Restored sessions skip the mode chooser, because the mode is already known.
            if (((SLAMCalleeActivity) activity).actionBar != null) {
                ((SLAMCalleeActivity) activity).actionBar.hide();
            }
            modeLayout.setVisibility(View.GONE);
            // State 3 means a map was already named, so the grid opens; otherwise the robot is
            // asked for its pose after 1 second so the map can be redrawn.
            if (slamState != 3) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        directFragment.sendMessage("slam_update_current_pose");
                    }
                }, 1000);
            } else {
                disableAddMap = false;
                openMapGridNormal();
            }
        }

    }

    /**
     * Handles the map viewer (1001) and the grid (1003). The viewer's OK finishes a submap; the
     * grid chooses to add another map, cancel, leave or submit everything.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode: " + requestCode);
        switch (requestCode) {
            case 1001:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // A saved map moves the page state to 3, so a restore reopens the grid.
                        slamState = stateThree;
                        mapPath = data.getExtras().getString("BitmapPath");
                        compassAngle = data.getExtras().getDouble("Compass_angle");
                        compassOrientation = phoneToZenboAngle();
                        // The current scan points are copied into a new group and then cleared,
                        // which starts an empty list for the next map.
                        ArrayList<PointF> mScanPointsTempList = new ArrayList<>();
                        for (int i = 0; i < scanPoints.size(); ++i) mScanPointsTempList.add(scanPoints.get(i));
                        scanPointGroups.add(mScanPointsTempList);
                        scanPoints.clear();
                        // The name comes from the viewer's result and the file path from its
                        // "BitmapPath" extra.
                        addNewMap(mapPath, data.getExtras().getString("Bitmap_name"));
                        // Every known submap is sent with its name; when there are fewer names
                        // than ids, the default name string is used.
                        ArrayList<Submap> submapArrayList = new ArrayList<>();
                        for (int i = 0; i < sessionIds.size(); ++i) {
                            int sessionId = sessionIds.get(i);
                            int userId = submapKeys.get(i);
                            String mapName = getResources().getString(R.string.slam_enter_map);
                            // bitmapNames can be shorter than sessionIds after sync removals, so a
                            // missing index keeps the default name.
                            try {
                                mapName = bitmapNames.get(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "BitmapNameList index is not same as submap size, IndexOutOfBound,  just give empty name");
                            }
                            Submap submap = new Submap(sessionId, userId, 0, mapName, null, compassOrientation);
                            submapArrayList.add(submap);
                        }
                        try {
                            // The "Submap_Sync::" prefix updates names on the robot without
                            // finishing, unlike the "Submap::" list sent on final submit.
                            String stringList = "Submap_Sync::" + KeywordEntryJsonWriter.toJson(submapArrayList);
                            directFragment.sendMessage(stringList);
                            Log.d(TAG, "Sync name string list with Host:: " + stringList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Adding stays enabled in the grid opened after a normal save.
                        disableAddMap = false;
                        openMapGridNormal();
                        break;

                    case Activity.RESULT_CANCELED:
                        if (data == null || data.getExtras() == null) { // the viewer's menu exits carry no angle
                            break;
                        }
                        // The viewer can still return a changed compass angle on cancel, and it is
                        // applied to the view and the robot-side angle.
                        compassAngle = data.getExtras().getDouble("Compass_angle");
                        compassOrientation = phoneToZenboAngle();
                        compassView.setRotation((float) compassAngle);
                        break;
                }
                break;

            case 1003: // gridview
                switch (resultCode) {
                    // Add another map: back to scanning state, the robot is told to start a new
                    // map if one is on screen, and the local map views are cleared.
                    case MapGridviewActivity.RESULT_ADD_MAP:
                        slamState = stateOne;
                        compassAngle = data.getExtras().getDouble("Compass_angle");
                        compassOrientation = phoneToZenboAngle();
                        // The robot is told only when there is a current map image.
                        if (mapBitmap != null) {
                            directFragment.sendMessage("slam_create_new_map");
                        }

                        // The distance display is zeroed and the warnings re-evaluated before the
                        // map panel is hidden.
                        resetLastPointDistance();
                        resultMapLayout.setVisibility(View.INVISIBLE);
                        distanceLastPointLayout.setVisibility(View.INVISIBLE);
                        mapView.setImageBitmap(null);
                        if (mapBitmap != null) {
                            mapBitmap.recycle();
                        }
                        mapBitmap = null;
                        mapImageString = null;
                        mapPath = null;
                        mapXyLocation.setText("");

                        break;

                    // Cancel mapping: the robot drops the map, the session ends, and the home app
                    // opens 2 seconds later if the link is down.
                    case MapGridviewActivity.RESULT_CANCEL_MAP:
                        inSession = false;
                        directFragment.sendMessage("slam_cancel_create_map");
                        endSession();
                        // endSession normally clears connected, so the delayed return runs.
                        if (!connected) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if ((activity != null) && !activity.isDestroyed()) {
                                        Intent intent = new Intent();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.MainActivity");
                                        activity.startActivity(intent);
                                        activity.finish();
                                    }
                                }
                            }, 2000);
                        }
                        break;

                    // Backing out of the grid returns straight to the home app without telling the
                    // robot.
                    case Activity.RESULT_CANCELED:
                        if ((activity != null) && !activity.isDestroyed()) {
                            Intent restartIntent = new Intent();
                            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            restartIntent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.MainActivity");
                            activity.startActivity(restartIntent);
                            activity.finish();
                        }
                        break;

                    // Submit all maps: the opaque sending overlay blocks the screen and the named
                    // list goes to the robot, which answers with "hangup_via_caller".
                    case Activity.RESULT_OK:
                        // Set before anything else so that a disconnect during sending is ignored
                        // and the robot's answer shows the finish dialog.
                        gridResultPending = true;
                        showSendLoadingView();
                        // With no link the error dialog is shown and nothing is sent; the sending
                        // overlay stays up under it.
                        if (!connected) {
                            showErrorDialog();
                            return;
                        }
                        compassAngle = data.getExtras().getDouble("Compass_angle");
                        compassOrientation = phoneToZenboAngle();
                        // The session is over from here, so lifecycle saves no longer write state.
                        inSession = false;
                        ArrayList<Submap> submapArrayList = new ArrayList<>();
                        for (int i = 0; i < sessionIds.size(); ++i) {
                            int sessionId = sessionIds.get(i);
                            int userId = submapKeys.get(i);
                            String mapName = getResources().getString(R.string.slam_enter_map);
                            try {
                                mapName = bitmapNames.get(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "BitmapNameList index is not same as submap size, IndexOutOfBound,  just give empty name");
                            }
                            Submap submap = new Submap(sessionId, userId, 0, mapName, null, compassOrientation);
                            submapArrayList.add(submap);
                        }
                        try {
                            // "Submap::" marks the final list, unlike "Submap_Sync::".
                            String stringList = "Submap::" + KeywordEntryJsonWriter.toJson(submapArrayList);
                            directFragment.sendMessage(stringList);
                            Log.d(TAG, "Send name string list:: " + stringList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Resends the same list on each tick, about every 1.5 seconds over 3
                        // seconds, until the success message arrives.
                        new CountDownTimer(3000, 1500) {
                            @Override
                            public void onTick(long mili) {
                                // gotSuccessMsg is set by "hangup_via_caller" and stops the
                                // resends.
                                if (!gotSuccessMsg) {
                                    Log.e(TAG, "onTick to Resend all Map Msg");
                                    ArrayList<Submap> submapArrayList = new ArrayList<>();
                                    for (int i = 0; i < sessionIds.size(); ++i) {
                                        int sessionId = sessionIds.get(i);
                                        int userId = submapKeys.get(i);
                                        String mapName = getResources().getString(R.string.slam_enter_map);
                                        try {
                                            mapName = bitmapNames.get(i);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.e(TAG, "BitmapNameList index is not same as submap size, IndexOutOfBound,  just give empty name");
                                        }
                                        Submap submap = new Submap(sessionId, userId, 0, mapName, null, compassOrientation);
                                        submapArrayList.add(submap);
                                    }
                                    try {
                                        String stringList = "Submap::" + KeywordEntryJsonWriter.toJson(submapArrayList);
                                        directFragment.sendMessage(stringList);
                                        Log.d(TAG, "Send name string list:: " + stringList);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFinish() {
                            }
                        }.start();
                        // If there is still no success after 4 seconds, the grid is reopened
                        // through the flow variant while the fragment is still added.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again here because the answer may have arrived during
                                // the resend window.
                                if (!gotSuccessMsg) {
                                    Log.i(TAG, "mIsGotSuccessMsg = false");
                                    if (isAdded()) {
                                        Log.i(TAG, "Fragment isAdded");
                                        openMapGridWithFlow(false);
                                    }
                                }
                            }
                        }, 4000);
                        break;
                }
                break;
        }
    }

    /**
     * Decodes an encoded image and writes it as a PNG into the app's private "submap" directory,
     * named by index + 1, so index 0 becomes submap_1.png.
     */
    private String saveSubmapFile(int index, String bitmapInStr) {
        ContextWrapper cw = new ContextWrapper(getContext());
        // getDir returns the private directory for this name, creating it if needed.
        File directory = cw.getDir("submap", Context.MODE_PRIVATE);
        if (!directory.exists()) directory.mkdir();
        Bitmap bitmap = BitmapUtils.stringToBitmap(bitmapInStr);
        // An image that does not decode produces no file and a null path.
        if (bitmap != null) {
            // The same index always maps to the same file name, so a later sync overwrites the
            // earlier file.
            File path = new File(directory, "submap_" + (index + 1) + ".png");
            try {
                FileOutputStream fos = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The path is returned after the write attempt; a write exception is only printed.
            return path.getPath();
        } else {
            return null;
        }
    }


    /**
     * Runs once when every announced submap, and either the positions or the no-position notice,
     * have arrived. It then picks the screen and draws any synced positions.
     */
    private void checkSyncComplete() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // syncDone prevents a second run when a later message calls this again.
                if (receivedSyncCount == expectedSyncCount && (positionSynced || noPositionSynced) && !syncDone) {
                    // Every submap has a name, so all maps are finished: the mode chooser is
                    // skipped and the grid opens.
                    if (sessionIds.size() == bitmapNames.size() && bitmapNames.size() != 0 && bitmapNames.get(bitmapNames.size() - 1) != null) {
                        Log.v(TAG, "mSLAM_Mode_layout.setVisibility(View.GONE);");
                        if (((SLAMCalleeActivity) activity).actionBar != null) {
                            ((SLAMCalleeActivity) activity).actionBar.hide();
                        }
                        modeLayout.setVisibility(View.GONE);
                        disableAddMap = false;
                        hideLoadingView();
                        openMapGridNormal();
                    } else if (sessionIds.size() == 1 && bitmapPaths.size() == 0 && mapImageString == null) {
                        // A single unnamed submap with no saved files and no live image is a fresh
                        // start, so the mode chooser stays visible for the user.
                        Log.v(TAG, "mSLAM_Mode_layout.setVisibility(View.Visible);");
                        hideLoadingView();
                    } else {
                        // In any other case there is work in progress, so the mode chooser is
                        // hidden and the scan screen is shown.
                        Log.v(TAG, "mSLAM_Mode_layout.setVisibility(View.GONE);");
                        if (((SLAMCalleeActivity) activity).actionBar != null) {
                            ((SLAMCalleeActivity) activity).actionBar.hide();
                        }
                        modeLayout.setVisibility(View.GONE);
                        hideLoadingView();
                    }

                    // Positions or scan points mean there is something to draw at the fixed
                    // resolution of 20.
                    if (positionSynced | scanPoints.size() > 0) {
                        drawPointAndDirection(20);
                        hideLoadingView();
                    }
                    // Marked done even when none of the branches drew anything.
                    syncDone = true;
                }
            }
        });
    }

    /**
     * Converts phone compass degrees to the robot's heading in radians.
     */
    private double phoneToZenboAngle() {
        // 90 degrees gives (360 - 0) % 360 = 0 radians, and 0 degrees gives 450 % 360 = 90, which
        // becomes pi / 2.
        double ret = ((360.0 - (compassAngle - 90.0)) % 360.0) / 360.0 * 2.0 * Math.PI;
        Log.e("transforAngle", " phone to zenbo " + compassAngle + "  " + ret);
        return ret;
    }

    /**
     * The inverse conversion, from the robot's radians to phone degrees.
     */
    private double zenboToPhoneAngle() {
        // pi / 2 gives -90 + 90 = 0 degrees, and 0 gives 90, matching the examples of
        // phoneToZenboAngle.
        double ret = -compassOrientation * 360.0 / 2.0 / Math.PI + 90;
        Log.e("transforAngle", " zenbo to phone " + compassOrientation + "  " + ret);
        return ret;
    }

    /**
     * Asks for a name for the current map. A valid name saves the image as the next numbered PNG,
     * stores it as a new submap, syncs names with the robot and opens the grid with adding
     * disabled.
     */
    private void showNameMapDialog() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View textEntryView = inflater.inflate(R.layout.slam_dialog_display, null);
        final EditText editText = (EditText) textEntryView.findViewById(R.id.slam_text_name);
        TextView textView = (TextView) textEntryView.findViewById(R.id.slam_text_map);
        // The fixed suffix string is shown beside the input and appended to the name when it is
        // saved.
        String Map = getString(R.string.slam_enter_map);
        textView.setText(Map);
        editText.requestFocus();
        AlertDialog.Builder Mapnameset = new AlertDialog.Builder(activity);
        Mapnameset.setTitle(getString(R.string.slam_nameamap));
        Mapnameset.setMessage(getString(R.string.slam_finish_submap_warning));
        Mapnameset.setView(textEntryView);
        Mapnameset.setPositiveButton(R.string.slam_check_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                ContextWrapper cw = new ContextWrapper(activity);
                File directory = cw.getDir("submap", Context.MODE_PRIVATE);
                // Taken or empty names keep the dialog open and show an error toast.
                if (isMapNameTaken(editText)) {
                    // keep the dialog open
                    try {
                        // Dialog closes itself after a button click only when its private mShowing
                        // flag is true, so clearing that flag by reflection leaves it on screen.
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(activity, R.string.slam_nameamap_error, Toast.LENGTH_SHORT).show();
                } else {
                    // Every character must match this one-character class of ASCII letters, digits
                    // and the listed unicode range; spaces and punctuation fail it.
                    String regex = "[\\u4E00-\\u9FA5[a-zA-Z0-9]]";
                    String mapName = editText.getText().toString();
                    Boolean mapValid = true;
                    // Each character is tested on its own; a single failure marks the whole name
                    // invalid.
                    for (int i = 0; i < mapName.length(); i++) {
                        String tempMapStr = mapName.substring(i, i + 1);
                        if (!tempMapStr.matches(regex)) mapValid = false;
                    }
                    // An invalid name keeps the dialog open in the same way as a taken name.
                    if (!mapValid) {
                        try {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(activity, R.string.slam_nameamap_error_regx, Toast.LENGTH_SHORT).show();
                    } else {
                        if (!directory.exists()) directory.mkdir();
                        // Numbered with mapIndex + 1, so the first saved map becomes submap_1.png.
                        File path = new File(directory, "submap_" + (mapIndex + 1) + ".png");
                        try {
                            FileOutputStream fos = new FileOutputStream(path);
                            Bitmap bitmap = BitmapUtils.stringToBitmap(getMapImagePath());
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.close();
                            // mShowing is set back to true so the dialog closes normally after
                            // this click, undoing an earlier rejection.
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The stored name is the typed text plus the suffix, the same form
                        // isMapNameTaken compares.
                        String mapNameSet = editText.getText().toString() + getString(R.string.slam_enter_map);
                        // From here the steps mirror the viewer's OK result: page state 3, scan
                        // points moved into a new group, the map added, and names synced with
                        // "Submap_Sync::".
                        slamState = stateThree;
                        mapPath = path.getPath();
                        compassOrientation = phoneToZenboAngle();
                        // Copying before the clear keeps the saved group intact while scanPoints
                        // starts empty for the next map.
                        ArrayList<PointF> mScanPointsTempList = new ArrayList<>();
                        for (int i = 0; i < scanPoints.size(); ++i) mScanPointsTempList.add(scanPoints.get(i));
                        scanPointGroups.add(mScanPointsTempList);
                        scanPoints.clear();
                        addNewMap(mapPath, mapNameSet);
                        ArrayList<Submap> submapArrayList = new ArrayList<>();
                        for (int i = 0; i < sessionIds.size(); ++i) {
                            int sessionId = sessionIds.get(i);
                            int userId = submapKeys.get(i);
                            String mapName2 = getResources().getString(R.string.slam_enter_map);
                            try {
                                mapName2 = bitmapNames.get(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "BitmapNameList index is not same as submap size, IndexOutOfBound,  just give empty name");
                            }
                            Submap submap = new Submap(sessionId, userId, 0, mapName2, null, compassOrientation);
                            submapArrayList.add(submap);
                        }
                        try {
                            // The name update is sent without finishing the mapping.
                            String stringList = "Submap_Sync::" + KeywordEntryJsonWriter.toJson(submapArrayList);
                            directFragment.sendMessage(stringList);
                            Log.d(TAG, "Sync name string list with Host:: " + stringList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The grid opens with adding disabled, because this path follows running
                        // out of storage.
                        disableAddMap = true;
                        openMapGridNormal();
                    }
                }
            }
        });
        // Cancel restores mShowing after any earlier rejection, so the dialog actually closes.
        Mapnameset.setNegativeButton(R.string.slam_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The dialog is not stored in a field, so nothing else can dismiss it.
        Mapnameset.create().show();
    }

    /**
     * A name counts as taken when its suffixed form equals a saved name, or when the field is
     * empty.
     */
    public boolean isMapNameTaken(EditText editText) {
        boolean ret = false;
        // Compared in suffixed form because saved names carry the suffix.
        String s = editText.getText().toString() + getString(R.string.slam_enter_map);
        for (int i = 0; i < bitmapNames.size(); ++i) {
            if (s.equals(bitmapNames.get(i))) ret = true;
        }
        // An empty field is treated as taken, so the same error toast covers it.
        if (editText.getText().toString().equals("")) ret = true;  // empty name
        return ret;
    }

    /**
     * Success dialog after final delivery; its OK opens the home app in a fresh task.
     */
    private void showMapFinishDialog() {
        Log.i(TAG, "MapIsFinishDialog");
        if ((activity != null) && activity.isDestroyed()) {
            return;
        }
        if (mapFinishDialog != null) {
            if (mapFinishDialog.isShowing()) {
                mapFinishDialog.dismiss();
            }
            mapFinishDialog = null;
        }
        if (activity != null) {
            // Unlike the error dialogs this one stays cancelable, so it can close without leaving
            // the screen.
            mapFinishDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.slam_finish_map_success_warning_title)
                    .setMessage(R.string.slam_finish_map_success_warning)
                    .setPositiveButton(R.string.slam_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Returns to the home app only while the host activity is alive.
                            if ((activity != null) && !activity.isDestroyed()) {
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.MainActivity");
                                activity.startActivity(intent);
                                activity.finish();
                            }
                        }
                    })
                    .create();
            mapFinishDialog.show();
        }
    }
}
