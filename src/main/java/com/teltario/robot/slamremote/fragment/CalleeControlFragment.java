/*
 * Runs the remote-control screen for a robot mapping session that sits on top of a call. A child
 * CalleeFragment carries the call, and every button press, dialog choice and sync reply becomes a
 * text message on its data channel. Incoming messages reach OnDataChannelMessage, which either
 * switches on plain keywords and prefixes or parses a JSON object. Their data lands in shared
 * parallel lists of submap names, paths, ids, path points, headings and scan points. Those lists
 * feed drawScanMap and the two map screens started for requests 1001 and 1003, whose answers go
 * back as Submap JSON. After a connection, saveScanState writes the lists on disconnect or
 * destroy, and restoreScanState reads them back unless a sync_data_size message cancels the
 * three-second restore timer first.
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
import android.provider.Settings;
import android.util.DisplayMetrics;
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
import com.teltario.robot.homecam.widget.LoadingView;
import com.teltario.robotrtcsdk.RtcError;
import com.teltario.robotrtcsdk.fragment.BaseFragment;
import com.teltario.robotrtcsdk.fragment.RtcFragment;
import com.teltario.robotrtcsdk.listener.PhoneEventListener;
import com.teltario.robotrtcsdk.model.CallEvent;
import com.teltario.robotrtcsdk.util.CommonUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * The fragment must be created through CalleeControlBuilder so that its arguments bundle exists
 * and carries the CallEvent that init reads; without it getArguments would have nothing to read
 * from.
 */
public class CalleeControlFragment extends BaseFragment {

    private final static String TAG = "CalleeControlFragment";

    // constants
    private final static String CALLEE_NAME = "callee_name";
    /**
     * Keys for the arguments bundle filled by CalleeControlBuilder; init reads CALL_EVENT back to
     * build the child call fragment.
     */
    private final static String LOCAL_VIDEO_ENABLE = "local_video_enable";
    private final static String LOCAL_AUDIO_ENABLE = "local_audio_enable";
    private final static String LOCAL_HOME_CAMERA_ENABLE = "local_home_camera_enable";
    private final static String CALL_EVENT = "call_event";
    private final int ROTATION_NONE = 0;
    private final int ROTATION_BACK = 1;
    /**
     * Limits for lastDistance, in the same units updateDistance produces: updateSafeBar warns
     * above 1.5 when scanMode is 0 and above 3.0 when scanMode is 1.
     */
    private final float WARNING_NEAR_DISTANCE = 1.5f;
    private final float WARNING_FAR_DISTANCE = 3.0f;
    /**
     * Multiplier applied to unmarked pose coordinates from the sync position message, and the draw
     * scale used whenever the map is redrawn from synced data rather than from a live JSON pose.
     */
    private final static float SCALE_FROM_CM_TO_PIXEL = 20.0f;

    // call setting
    private Activity activity;
    private CallEvent callEvent;
    /**
     * Child fragment that holds the call; every command to the robot side goes out through its
     * sendMessageViaDataChannel, so it must exist before any touch, dialog or pause handler runs.
     */
    private CalleeFragment calleeFragment;
    /**
     * Static, so one value is shared by every instance of this class. OnPhoneConnected sets it,
     * OnPhoneDisconnect and hangUpCall clear it, and the mode buttons, error handling, exit dialog
     * and 1003 result all check it.
     */
    public static boolean connected = false;
    /**
     * Started by the connection dialog's wait button; OnPhoneConnected cancels it, otherwise after
     * 30 seconds it brings the connection-error dialog back.
     */
    private CountDownTimer waitConnectionTimer;
    /**
     * Started on connect; if no sync_data_size message cancels it within 3 seconds, it restores
     * the locally saved scan state and removes the loading overlay.
     */
    private CountDownTimer cancelLoadingTimer;
    /**
     * Private preferences holding the calling flag and the one-time map hint flag.
     */
    private SharedPreferences prefs;
    private long startTime;
    /**
     * Dialogs are kept in fields so they can be reused and dismissed in onDestroy; errorDialog is
     * a single slot shared by every error dialog, so at most one of them is on screen.
     */
    private AlertDialog connectionErrorDialog;
    private AlertDialog errorDialog;
    private AlertDialog finishDialog;

    // layouts
    private View rootView;
    /**
     * Created lazily by showLoadingView and added on top of rootView; loadingShown tracks whether
     * it is currently attached.
     */
    private LoadingView loadingView;
    /**
     * Inflated once on first use by showScanningProgress; its value text, bar and head are the
     * views resized by isUpdateKeyFrameProgress messages.
     */
    private View scanningProgressView;
    private TextView scanningProgressValue;
    private ImageView scanningProgressBar;
    private ImageView scanningProgressHead;
    private ImageButton moveUpButton;
    private ImageButton moveRightButton;
    private ImageButton moveLeftButton;
    private ImageButton moveDownButton;
    private RelativeLayout scanButtonLayout;
    private ImageView scanCover;
    /**
     * Stepped rotation of scanCover that runs only while the scan button is held down.
     */
    private Animation scanAnimation;
    /**
     * The distance scale line and its four labels turn red or green together in updateSafeBar.
     */
    private ImageView slam300Line;
    private TextView label150cm;
    private TextView label200cm;
    private TextView label250cm;
    private TextView label300cm;
    private RelativeLayout resultMapLayout;
    private ImageView mapView;
    private ImageView compassView;
    private ImageView mapHintView;
    private TextView mapXyLocation;
    private RelativeLayout finishMapLayout;
    private RelativeLayout distanceLastPointLayout;
    private TextView distanceLastPointValue;
    private RelativeLayout distanceObstaclesLayout;
    private ImageView safebarCones;
    private ImageView safebarProgress;
    private ImageView safebarProgressHead;
    private TextView obstacles35;
    private TextView obstacles60;
    private RelativeLayout modeLayout;
    private Button accurateModeButton;
    private Button normalModeButton;
    /**
     * Battery indicator, hidden until the first sync_zenbo_battery message makes it visible.
     */
    private LinearLayout zenboBatteryLayout;
    private ImageView zenboBatteryImage;
    private TextView zenboBatteryPercentage;

    // layout variables
    private int zenboBattery = 100;
    /**
     * Both overlay flags double as input locks: while either is true every touch and click handler
     * returns early, and updateSafeBar suppresses its toasts.
     */
    private boolean loadingShown = false;
    private boolean scanningShown = false;
    /**
     * Last obstacle distance from an isStartDetectDistance message; updateSafeBar compares it with
     * 0.35 and 0.6.
     */
    private float obstacleDistance;
    private final int MODE_ACCURATE = 1;
    private final int MODE_NORMAL = 2;
    private final int TOUCH_NONE = 0;
    private final int TOUCH_UP = 1;
    private final int TOUCH_DOWN = 2;
    private final int TOUCH_MOVE = 3;
    /**
     * 0 is clear, 1 is an obstacle at or under 0.35, 2 is between 0.35 and 0.6. Comparing against
     * the stored level makes each toast and drawable swap happen only when the level changes.
     */
    private int safebarLevel = 0;
    /**
     * Holds only 0 or 3; 3 marks lastDistance beyond the limit for the current scanMode.
     */
    private int distanceLevel = 0;
    /**
     * Distance from the last scan spot to the current pose, set by updateDistance and zeroed
     * whenever a new scan spot is taken.
     */
    private float lastDistance;
    /**
     * -1 means no control is held; otherwise it holds the TOUCH_ id of the one control being
     * pressed, so a touch on a second control is swallowed until the first is released.
     */
    private int touchState = -1;
    /**
     * Ids stored in touchState, one per control; -1 is kept for no press.
     */
    private int TOUCH_SCAN = 1;
    private int TOUCH_FORWARD = 2;
    private int TOUCH_BACKWARD = 3;
    private int TOUCH_LEFT = 4;
    private int TOUCH_RIGHT = 5;
    /**
     * Phone-side compass rotation in degrees, applied to compassView and sent to the map screens;
     * compassOrientation holds the same heading in radians for the robot side, converted by
     * computePhoneAngle and computeZenboAngle.
     */
    private double compassAngle = 0.0d;

    // data
    private ArrayList<String> submapPaths = new ArrayList<>();
    /**
     * submapPaths, submapNames, sessionIds and submapKeys are parallel by position, slot i
     * describing submap i; the sync handshake pre-fills them to the announced count so entries can
     * be written by index.
     */
    private ArrayList<String> submapNames = new ArrayList<>();
    private ArrayList<Integer> sessionIds = new ArrayList<>();
    private ArrayList<Integer> submapKeys = new ArrayList<>();
    /**
     * Count of submaps added through addSubmap in this session; showNameMapDialog names the next
     * PNG file submap_(submapIndex+1).png from it.
     */
    private int submapIndex = 0;
    /**
     * Poses since the current scan spot, in map pixels: the first entry is the scan spot itself
     * and the last is where the robot is now. headings holds one angle per entry, in step with it.
     */
    private ArrayList<PointF> pathPoints = new ArrayList<>();
    /**
     * One list of scan spots per finished submap; a finished map's scanPoints are copied in when
     * it is saved or named, and openGridviewMap flattens them.
     */
    private ArrayList<ArrayList<PointF>> scanPointGroups = new ArrayList<>();
    /**
     * Scan spots of the map being built; a new scan appends here and shifts the earlier ones, see
     * the isScanOrUpdate branch.
     */
    private ArrayList<PointF> scanPoints = new ArrayList<>();
    private ArrayList<Float> headings = new ArrayList<>();
    /**
     * Gate for saveScanState: set when a connection comes up and cleared when the user leaves on
     * purpose or a grid flow completes, so only an unplanned stop writes state for a later
     * restore.
     */
    private boolean pausedForRestore = false;
    /**
     * File path of the map most recently saved as a submap; cleared when a new map is started or
     * the system-error restart runs.
     */
    private String submapPath;
    /**
     * Decoded form of mapImageString; drawScanMap draws on a copy, and it is recycled when a new
     * map starts, on a system-error restart or when the call is hung up.
     */
    private Bitmap mapBitmap;
    /**
     * Encoded map image as received; getMapImage returns it, and while it is null the map click
     * handlers do nothing.
     */
    private String mapImageString;
    /**
     * One of STATE_SCAN, STATE_RESULT or STATE_SUBMAP, saved with the scan state; restoreScanState
     * reopens the grid view only for STATE_SUBMAP.
     */
    private int screenState = 1;
    /**
     * Sync handshake counters: sync_data_size sets the expected count, each parsed submap entry
     * raises the received count, and checkSyncComplete waits for them to be equal.
     */
    private int expectedSyncCount = 0;
    private int receivedSyncCount = 0;
    /**
     * The sync completes only after one of these two is set by a position or no-position message;
     * syncDone then stops checkSyncComplete from acting twice in one handshake.
     */
    private boolean hasPositionSync = false;
    private boolean hasNoPositionSync = false;
    private boolean syncDone = false;
    /**
     * Robot-side heading in radians; written into every Submap sent back, and set either from sync
     * entries or from compassAngle through computeZenboAngle.
     */
    private double compassOrientation = 0;
    /**
     * Set when OnError closes a call that never connected; OnHangupEvent then skips its exit once
     * and resets the flag to false.
     */
    private boolean timedOut = false;
    /**
     * Set by the compass_orientation_enable keyword and passed to the map viewer and grid as
     * isEnableCompass.
     */
    private boolean compassEnabled = false;
    /**
     * Passed to the grid view as isDisableAddMap; set to true only on the paths that start from
     * the insufficient-storage dialog.
     */
    private boolean disableAddMap = false;


    //scan mode
    private int scanMode = 0;
    /**
     * Null until updateDistance first runs; the map click handlers add Current_Distance to the
     * bundle only once it is set.
     */
    private Double currentDistance;
    /**
     * Values for screenState; STATE_SCAN equals the 1 that screenState starts with and that
     * restoreScanState falls back to.
     */
    private final int STATE_SCAN = 1;
    private final int STATE_RESULT = 2;
    private final int STATE_SUBMAP = 3;

    /**
     * Builds the call from the CallEvent placed in the arguments by CalleeControlBuilder.build; a
     * fragment built without it has no event to pass on.
     */
    @Override
    protected void init() {
        Log.d(TAG, "init()");
        callEvent = getArguments().getParcelable(CALL_EVENT);
        setupCallFragment();
        startTime = System.currentTimeMillis();
    }

    /**
     * Looks up every view, places labels and markers from the intrinsic sizes of their drawables,
     * and ends by showing the loading overlay, which stays until a sync or the restore timer
     * removes it.
     */
    @Override
    protected void setupView(View v) {
        Log.d(TAG, "setupView()");
        rootView = v;

        moveUpButton =
                (ImageButton) $(R.id.slam_fragment_caller_control_btn_move_control_up);
        moveRightButton =
                (ImageButton) $(R.id.slam_fragment_caller_control_btn_move_control_right);
        moveLeftButton =
                (ImageButton) $(R.id.slam_fragment_caller_control_btn_move_control_left);
        moveDownButton =
                (ImageButton) $(R.id.slam_fragment_caller_control_btn_move_control_down);
        scanButtonLayout =
                (RelativeLayout) $(R.id.slam_fragment_caller_control_layout_scan_button);
        scanCover = (ImageView) $(R.id.slam_fragment_caller_control_scan_cover);

        // RotateAnimation with float pivots treats them as absolute pixels, so the pivot is the
        // centre of the cover drawable itself.
        float imgCenterX = scanCover.getDrawable().getIntrinsicWidth() / 2.0f;
        float imgCenterY = scanCover.getDrawable().getIntrinsicHeight() / 2.0f;
        scanAnimation = new RotateAnimation(0.0f, 360.0f, imgCenterX, imgCenterY);
        scanAnimation.setDuration(1000);
        scanAnimation.setRepeatCount(Animation.INFINITE);
        // Snaps progress to sixteenths so the cover jumps instead of turning smoothly: input 0.40
        // gives floor(6.4)/16 = 0.375, a rotation of 135 degrees, each step being 22.5 degrees and
        // sixteen steps taking one second.
        scanAnimation.setInterpolator(new Interpolator() {
            final int steps = 16;

            @Override
            public float getInterpolation(float input) {
                return (float) Math.floor(input * steps) / steps;
            }
        });
        // Attaching then cancelling leaves the animation bound to the view but idle; the scan
        // button's ACTION_DOWN starts it and ACTION_UP cancels it.
        scanCover.setAnimation(scanAnimation);
        scanAnimation.cancel();

        slam300Line = (ImageView) $(R.id.slam_300line);
        // Label bottom margins are fractions of the green line drawable's height so each label
        // sits at its mark: with a 400 px drawable, 150 sits 16 px and 300 sits 300 px above the
        // bottom.
        int drawableHeight = getResources().getDrawable(R.drawable.slam300line_green)
                .getIntrinsicHeight();

        //set 150cm Text layout
        label150cm = (TextView) $(R.id.slam_150cm);
        RelativeLayout.LayoutParams layout150cm =
                (RelativeLayout.LayoutParams) label150cm.getLayoutParams();
        layout150cm.setMargins(0, 0, 0, (int) ((drawableHeight * 0.04f)));
        label150cm.setLayoutParams(layout150cm);
        label150cm.setText(getString(R.string.slam_cm_input_number, 150));

        //set 200cm Text layout
        label200cm = (TextView) $(R.id.slam_200cm);
        RelativeLayout.LayoutParams layout200cm =
                (RelativeLayout.LayoutParams) label200cm.getLayoutParams();
        layout200cm.setMargins(0, 0, 0, (int) ((drawableHeight * 0.39f)));
        label200cm.setLayoutParams(layout200cm);
        label200cm.setText(getString(R.string.slam_cm_input_number, 200));

        //set 250cm Text layout
        label250cm = (TextView) $(R.id.slam_250cm);
        RelativeLayout.LayoutParams layout250cm =
                (RelativeLayout.LayoutParams) label250cm.getLayoutParams();
        layout250cm.setMargins(0, 0, 0, (int) ((drawableHeight * 0.6f)));
        label250cm.setLayoutParams(layout250cm);
        label250cm.setText(getString(R.string.slam_cm_input_number, 250));

        //set 300cm Text layout
        label300cm = (TextView) $(R.id.slam_300cm);
        RelativeLayout.LayoutParams layout300cm =
                (RelativeLayout.LayoutParams) label300cm.getLayoutParams();
        layout300cm.setMargins(0, 0, 0, (int) ((drawableHeight * 0.75f)));
        label300cm.setLayoutParams(layout300cm);
        label300cm.setText(getString(R.string.slam_cm_input_number, 300));

        //set compass layout
        resultMapLayout = (RelativeLayout) $(R.id.slam_result_map_layout);
        mapView = (ImageView) $(R.id.slam_mapview);
        compassView = (ImageView) $(R.id.slam_compass);
        // The compass is sized from the map outline drawable rather than the map view, so it is
        // fixed before layout has measured anything.
        int mapWidth = getResources().getDrawable(R.drawable.subscreen_outline)
                .getIntrinsicWidth();
        int compassWidth = getResources().getDrawable(R.drawable.compass)
                .getIntrinsicWidth();
        int compassHeight = getResources().getDrawable(R.drawable.compass)
                .getIntrinsicHeight();

        // Compass width is a fifth of the map outline and the height keeps the drawable's aspect;
        // integer division runs first, so map 500 and compass 100 by 120 give a 100 by
        // (120*100)/100 = 120 view.
        RelativeLayout.LayoutParams compassSize =
                new RelativeLayout.LayoutParams(mapWidth / 5, (compassHeight * (mapWidth / 5)) / compassWidth);
        compassSize.addRule(RelativeLayout.ALIGN_LEFT, R.id.slam_mapview);
        compassSize.addRule(RelativeLayout.ALIGN_TOP, R.id.slam_mapview);
        // Pinned to the map's top-left corner, inset by one twelfth of the map width on both axes.
        compassSize.setMargins(mapWidth / 12, mapWidth / 12, 0, 0);
        compassView.setLayoutParams(compassSize);

        mapHintView = (ImageView) $(R.id.slam_map_hint);
        mapXyLocation = (TextView) $(R.id.slam_map_xy_location);
        finishMapLayout = (RelativeLayout) $(R.id.slam_finish_map);

        distanceLastPointLayout =
                (RelativeLayout) $(R.id.distance_between_last_point_layout);
        distanceLastPointValue =
                (TextView) $(R.id.distance_between_last_point_value);

        distanceObstaclesLayout =
                (RelativeLayout) $(R.id.distance_between_obstacles_layout);
        safebarCones =
                (ImageView) $(R.id.safebar_cones);
        safebarProgress = (ImageView) $(R.id.safebar_progress);
        safebarProgressHead = (ImageView) $(R.id.safebar_progress_head);

        obstacles35 =
                (TextView) $(R.id.distance_between_obstacles_35);
        // Both obstacle labels are placed as fractions of the safe bar outline's intrinsic width.
        int safeBarWidth = getResources().getDrawable(R.drawable.safebar_outline)
                .getIntrinsicWidth();

        // measure(0, 0) passes UNSPECIFIED specs, giving the label's natural text width before
        // layout has run, which the margin below needs to centre it.
        obstacles35.measure(0, 0);
        int width35 = obstacles35.getMeasuredWidth();
        RelativeLayout.LayoutParams layout35 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout35.addRule(RelativeLayout.ALIGN_RIGHT, R.id.distance_between_obstacles_unit);
        // Right margin from the unit label centres this label at 65 percent of the safe bar width:
        // bar 400 and label 40 give 260 - 20 = 240. The 60 label below uses 40 percent the same
        // way.
        layout35.setMargins(0, 0, (int) ((safeBarWidth * 0.65f)) - (width35 / 2), 0);
        obstacles35.setLayoutParams(layout35);

        obstacles60 =
                (TextView) $(R.id.distance_between_obstacles_60);
        obstacles60.measure(0, 0);
        int width60 = obstacles60.getMeasuredWidth();
        RelativeLayout.LayoutParams layout60 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout60.addRule(RelativeLayout.ALIGN_RIGHT, R.id.distance_between_obstacles_unit);
        layout60.setMargins(0, 0, (int) ((safeBarWidth * 0.4f)) - (width60 / 2), 0);
        obstacles60.setLayoutParams(layout60);

        modeLayout = (RelativeLayout) $(R.id.slam_mode);
        accurateModeButton = (Button) $(R.id.accurate_mode_button);
        normalModeButton = (Button) $(R.id.normal_mode_button);

        zenboBatteryLayout = (LinearLayout) $(R.id.slam_zenbo_battery_layout);
        zenboBatteryImage = (ImageView) $(R.id.slam_zenbo_battery_image);
        zenboBatteryPercentage = (TextView) $(R.id.slam_zenbo_battery_percentage);

        // The overlay stays until slam_first_connect, a completed sync or the cancel-loading timer
        // hides it, and it blocks every control meanwhile.
        showLoadingView();

    }

    /**
     * All five movement and scan controls share touchState and the same gate, so nothing is sent
     * while an overlay is up or the mode chooser is visible.
     */
    @Override
    protected void setupEvent() {
        scanButtonLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // Returning true consumes the event so the view does no further handling while
                // input is locked.
                if (loadingShown || scanningShown || modeLayout != null && modeLayout.getVisibility() == View.VISIBLE) {
                    return true;
                }
                // Only the free state or this control's own press may proceed; a touch on another
                // control falls to the return true below and is dropped.
                if (touchState == -1 || touchState == TOUCH_SCAN) {
                    // Scanning is triggered on release, not on press: the up event stops the
                    // spinner, puts up the progress overlay and sends slam_event_down, and the
                    // overlay then blocks input until a map image or JSON pose hides it.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        touchState = -1;
                        scanAnimation.cancel();
                        Log.d(TAG, "SLAM action up for scan");
                        showScanningProgress();
                        ToastUtils.cancelToast();
                        calleeFragment.sendMessageViaDataChannel("slam_event_down");
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchState = TOUCH_SCAN;
                        scanAnimation.start();
                        Log.d(TAG, "SLAM action down for animation");
                    }
                    // Returning false lets the view's own touch handling run as usual after the
                    // message is sent.
                    return false;
                }
                return true;
            }
        });

        // Each arrow sends one message on press and another on release, so movement spans the
        // whole hold; touchState makes the release count only for the control that was pressed.
        moveUpButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (loadingShown || scanningShown
                        || modeLayout != null && modeLayout.getVisibility() == View.VISIBLE) {
                    return true;
                }
                if (touchState == -1 || touchState == TOUCH_FORWARD) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        touchState = -1;
                        calleeFragment.sendMessageViaDataChannel(
                                "data_channel_message_remote_body_up_move_forward");
                        Log.d(TAG, "Body forward action up");
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchState = TOUCH_FORWARD;
                        calleeFragment.sendMessageViaDataChannel(
                                "data_channel_message_remote_body_move_forward");
                        Log.d(TAG, "Body forward action down");
                    }
                    return false;
                }
                return true;
            }
        });

        moveDownButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (loadingShown || scanningShown
                        || modeLayout != null && modeLayout.getVisibility() == View.VISIBLE) {
                    return true;
                }
                if (touchState == -1 || touchState == TOUCH_BACKWARD) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        touchState = -1;
                        calleeFragment.sendMessageViaDataChannel("body_backward_event_up");
                        Log.d(TAG, "Body backward action up");
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchState = TOUCH_BACKWARD;
                        calleeFragment.sendMessageViaDataChannel("body_backward_event_down");
                        Log.d(TAG, "Body backward action down");
                    }
                    return false;
                }
                return true;
            }
        });

        moveRightButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (loadingShown || scanningShown
                        || modeLayout != null && modeLayout.getVisibility() == View.VISIBLE) {
                    return true;
                }
                if (touchState == -1 || touchState == TOUCH_RIGHT) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        touchState = -1;
                        calleeFragment.sendMessageViaDataChannel("body_right_event_up");
                        Log.d(TAG, "Body right action up");
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchState = TOUCH_RIGHT;
                        calleeFragment.sendMessageViaDataChannel("body_right_event_down");
                        Log.d(TAG, "Body right action down");
                    }
                    return false;
                }
                return true;
            }
        });

        moveLeftButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (loadingShown || scanningShown
                        || modeLayout != null && modeLayout.getVisibility() == View.VISIBLE) {
                    return true;
                }
                if (touchState == -1 || touchState == TOUCH_LEFT) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        touchState = -1;
                        calleeFragment.sendMessageViaDataChannel("body_left_event_up");
                        Log.d(TAG, "Body left action up");
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchState = TOUCH_LEFT;
                        calleeFragment.sendMessageViaDataChannel("body_left_event_down");
                        Log.d(TAG, "Body left action down");
                    }
                    return false;
                }
                return true;
            }
        });

        // Opens the map viewer with request code 1001 only when a map image has arrived; the
        // viewer's answer is handled in onActivityResult.
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loadingShown || scanningShown
                        || modeLayout != null && modeLayout.getVisibility() == View.VISIBLE) {
                    return;
                }

                Intent it = new Intent();
                String bitmapPath = getMapImage();
                if (bitmapPath != null) {
                    // Recorded so that a saveScanState during the viewer stores that the viewer
                    // was open.
                    screenState = STATE_RESULT;

                    float[] scanPoints = getScanPointsArray();

                    // Same transform drawScanMap applies to the current-location marker: heading
                    // 30 becomes -30 + 180 = 150. headings must hold at least one entry here.
                    float degreeNow = headings.get(headings.size() - 1) * (-1.0f) + 180.0f;

                    Bundle bundle = new Bundle();
                    bundle.putString("Bitmap_map", bitmapPath);
                    bundle.putInt("Switch_map", 2001);
                    bundle.putInt("CurrentIndex", submapIndex);
                    // The viewer gets a thinned path, keeping points more than 20 map pixels
                    // apart, rather than every pose.
                    bundle.putParcelableArrayList("mPathList", simplifyPath(pathPoints));
                    bundle.putFloat("mDegreenow", degreeNow);
                    bundle.putFloatArray("ScanPoints", scanPoints);
                    bundle.putBoolean("isEnableCompass", compassEnabled);
                    it.putExtra("BitmapNameList", submapNames);
                    if (currentDistance != null) {
                        bundle.putDouble("Current_Distance", (currentDistance).doubleValue());
                    }
                    bundle.putDouble("Compass_angle", compassAngle);
                    it.putExtras(bundle);

                    it.setClass(getContext(),
                            MapDisplayActivity.class);
                    // Request code 1001 routes the viewer's answer to the first case of
                    // onActivityResult.
                    startActivityForResult(it, 1001);
                }
            }
        });

        // Same launch as the map click, but with Switch_map 2002, without isEnableCompass, without
        // setting screenState and without the mode-chooser check.
        finishMapLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (loadingShown || scanningShown) {
                    return;
                }

                Intent it = new Intent();
                String bitmapPath = getMapImage();
                if (bitmapPath != null) {


                    float[] scanPoints = getScanPointsArray();

                    float degreeNow = headings.get(headings.size() - 1) * (-1.0f) + 180.0f;

                    Bundle bundle = new Bundle();
                    bundle.putString("Bitmap_map", bitmapPath);
                    bundle.putInt("Switch_map", 2002);
                    bundle.putInt("CurrentIndex", submapIndex);
                    bundle.putParcelableArrayList("mPathList", simplifyPath(pathPoints));
                    bundle.putFloat("mDegreenow", degreeNow);
                    bundle.putFloatArray("ScanPoints", scanPoints);
                    it.putExtra("BitmapNameList", submapNames);
                    if (currentDistance != null) {
                        bundle.putDouble("Current_Distance", (currentDistance).doubleValue());
                    }
                    bundle.putDouble("Compass_angle", compassAngle);
                    it.putExtras(bundle);

                    it.setClass(getContext(),
                            MapDisplayActivity.class);
                    startActivityForResult(it, 1001);
                }
            }
        });
        // scanMode 0 selects the 1.5 limit in updateSafeBar; the normal button below selects 1 and
        // the 3.0 limit. Either choice hides the chooser and the host's action bar, which unlocks
        // the controls gated on the chooser.
        accurateModeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (loadingShown || scanningShown || !connected) {
                    return;
                }
                // The host activity has to be a SLAMCalleeActivity; the cast reaches its actionBar
                // field.
                if (((SLAMCalleeActivity) activity).actionBar != null) {
                    ((SLAMCalleeActivity) activity).actionBar.hide();
                }
                modeLayout.setVisibility(View.GONE);
                scanMode = 0;
            }
        });

        normalModeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (loadingShown || scanningShown || !connected) {
                    return;
                }
                if (((SLAMCalleeActivity) activity).actionBar != null) {
                    ((SLAMCalleeActivity) activity).actionBar.hide();
                }
                modeLayout.setVisibility(View.GONE);
                scanMode = 1;
            }
        });
    }

    @Override
    protected int setupLayout() {
        Log.d(TAG, "setupLayout()");
        return R.layout.slam_video_control_view;
    }

    @Override
    protected void setupAdapter() {
    }

    /**
     * activity is captured here and used by every dialog, timer callback and launch; the
     * preferences file is opened once for the calling flag and the hint flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        activity = getActivity();
        prefs = activity.getSharedPreferences("videophone_share_pref", Context.MODE_PRIVATE);
    }

    /**
     * Builds the call fragment with local video and audio off, shrinks the local preview to zero
     * size at -25, -25, wires the phone events, and adds the child fragment to this fragment's
     * container.
     */
    private void setupCallFragment() {
        calleeFragment = new CalleeFragment.CalleeFragmentBuilder()
                .enableLocalVideo(false)
                .enableLocalAudio(false)
                .build(callEvent);

        getDisplaySize();
        calleeFragment.getVideoViewPropertyBuilder()
                .setLocalVisible(true)
                .setRemoteVisible(true)
                .setConnectedLocalX(-25.0f)
                .setConnectedLocalY(-25.0f)
                .setConnectedLocalWidth(0)
                .setConnectedLocalHeight(0)
                .commit();

        calleeFragment.setPhoneEventListener(new PhoneEventListener() {

            @Override
            public void OnInitDone() {
                Log.d(TAG, "OnInitDone");
                answerCall();
            }

            @Override
            public void OnPhoneConnected() {
                Log.d(TAG, "OnPhoneConnected");
                // The work below touches views, so it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionErrorDialog != null && connectionErrorDialog.isShowing()) {
                            connectionErrorDialog.dismiss();
                        }

                        // cancel timer if timer haven't finished
                        if (waitConnectionTimer != null) {
                            waitConnectionTimer.cancel();
                            waitConnectionTimer = null;
                        }

                        connected = true;

                        // From now on saveScanState will write, so a drop of this connection keeps
                        // the session for restore.
                        pausedForRestore = true;
                        // Forgets any press that was half way through when the link went down, so
                        // the controls start free.
                        touchState = -1;

                        // Published for other readers of the shared preferences; OnPhoneDisconnect
                        // sets it back to false.
                        prefs.edit().putBoolean("videophone_share_pref_calling", true).apply();

                        moveUpButton.setEnabled(true);
                        moveRightButton.setEnabled(true);
                        moveLeftButton.setEnabled(true);
                        moveDownButton.setEnabled(true);

                        // Gives the robot side three seconds to start a sync; a sync_data_size
                        // message cancels this timer, otherwise the locally saved state is
                        // restored instead.
                        startCancelLoadingTimer();
                    }
                });
            }

            @Override
            public void OnPhoneDisconnect() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Locks the arrows, covers the screen with the loading overlay and writes
                        // the scan state, so the next connection can restore it through the
                        // cancel-loading timer.
                        Log.d(TAG, "OnPhoneDisconnect");
                        connected = false;
                        prefs.edit().putBoolean("videophone_share_pref_calling", false).apply();

                        moveUpButton.setEnabled(false);
                        moveRightButton.setEnabled(false);
                        moveLeftButton.setEnabled(false);
                        moveDownButton.setEnabled(false);

                        showLoadingView();

                        saveScanState();
                    }
                });
            }

            @Override
            public void OnHangupEvent() {
                Log.d(TAG, "OnHangupEvent");
                if (activity != null) {
                    // A hangup caused after OnError closed the call is ignored once, leaving the
                    // error dialog up; any other hangup starts the named MainActivity in a new,
                    // cleared task and finishes this activity.
                    if (timedOut == false) {
                        Intent it = new Intent();
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        it.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.MainActivity");
                        activity.startActivity(it);
                        activity.finish();
                    } else {
                        Log.d(TAG, "OnHangupEvent... isTimeOut");
                        timedOut = false;
                    }
                }

            }

            @Override
            public void OnLocalVideoStatusChange(boolean enable) {
                Log.d(TAG, "OnLocalVideoStatusChange");
            }

            @Override
            public void OnLocalAudioStatusChange(boolean enable) {
                Log.d(TAG, "OnLocalAudioStatusChange");
            }

            @Override
            public void OnRemoteVideoStatusChange(boolean enable) {
                Log.d(TAG, "OnRemoteVideoStatusChange");
            }

            @Override
            public void OnRemoteAudioStatusChange(boolean enable) {
                Log.d(TAG, "OnRemoteAudioStatusChange");
            }

            // Messages that are not valid JSON are matched as keywords or prefixes; JSON objects
            // carry live pose, obstacle distance, keyframe progress and new-submap ids. Both paths
            // run on the UI thread because they update views.
            @Override
            public void OnDataChannelMessage(String message) {
                Log.d(TAG, "OnDataChannelMessage, message = " + message);

                if (!CommonUtils.isJSONValid(message)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (message) {
                                // Error keywords close the scanning overlay before showing their
                                // dialog so the two never stack; the matching _DISMISS keywords
                                // close the shared error dialog again.
                                case "ERROR_FAIL_BUILD_KEYFRAME":
                                    Log.i(TAG, "ERROR_FAIL_BUILD_KEYFRAME");
                                    hideScanningProgress();
                                    showRescanDialog();
                                    break;
                                case "ERROR_KIDNAP":
                                    Log.i(TAG, "ERROR_KIDNAP");
                                    hideScanningProgress();
                                    showKidnapDialog();
                                    break;
                                case "ERROR_KIDNAP_DISMISS":
                                    Log.i(TAG, "ERROR_KIDNAP_DISMISS");
                                    hideScanningProgress();
                                    dismissErrorDialog();
                                    break;
                                case "ERROR_UNPLUG_AC":
                                    Log.i(TAG, "ERROR_UNPLUG_AC");
                                    hideScanningProgress();
                                    showUnplugPowerDialog();
                                    break;
                                case "ERROR_UNPLUG_AC_DISMISS":
                                    Log.i(TAG, "ERROR_UNPLUG_AC_DISMISS");
                                    hideScanningProgress();
                                    dismissErrorDialog();
                                    break;
                                case "INSUFFICIENT_STORAGE":
                                    Log.i(TAG, "INSUFFICIENT_STORAGE");
                                    hideScanningProgress();
                                    showInsufficientStorageDialog();
                                    break;
                                // Liveness and capability probes get a fixed reply each;
                                // ERROR_CODE_MR1 is echoed back unchanged.
                                case "heartbeat":
                                    Log.i(TAG, "SLAM heartbeat_success");
                                    calleeFragment.sendMessageViaDataChannel("heartbeat_success");
                                    break;
                                case "heartbeat_check":
                                    Log.i(TAG, "SLAM heartbeat_enable");
                                    calleeFragment.sendMessageViaDataChannel("heartbeat_enable");
                                    break;
                                case "zenbo_battery_check":
                                    Log.i(TAG, "SLAM zenbo_battery_check");
                                    calleeFragment.sendMessageViaDataChannel("zenbo_battery_enable");
                                    break;
                                case "ERROR_CODE_MR1":
                                    calleeFragment.sendMessageViaDataChannel("ERROR_CODE_MR1");
                                    break;
                                case "compass_orientation_enable":
                                    compassEnabled = true;
                                    break;
                                case "slam_restore_enable":
                                    Log.i(TAG, "SLAM_RESTORE_ENABLE");
                                    calleeFragment.sendMessageViaDataChannel("slam_restore_enable");
                                    break;
                                // First connection without saved state: acknowledged and the
                                // loading overlay removed without any sync.
                                case "slam_first_connect":
                                    Log.i(TAG, "SLAM_FIRST_CONNECT");
                                    calleeFragment.sendMessageViaDataChannel("slam_first_connect");
                                    hideLoadingView();
                                    break;
                                case "slam_restore_file":
                                    Log.i(TAG, "SLAM_RESTORE_FILE");
                                    calleeFragment.sendMessageViaDataChannel("slam_restore_file");
                                    break;
                                // Handoff requested by the robot side; false means no home-camera
                                // change message is sent.
                                case "DATA_CHANNEL_MESSAGE_REMOTE_VIDEOPHONE_HANDOFF":
                                    switchToHandoff(false);
                                    break;
                                case "status_battery_charging":
                                    Log.i(TAG, "Robot Battery charging");
                                    break;
                                case "status_battery_low":
                                    Log.i(TAG, "Robot Battery Low");
                                    break;
                                case "robot_slam_error":
                                    Log.i(TAG, "ROBOT_SLAM_ERROR");
                                    hideLoadingView();
                                    hideScanningProgress();
                                    showSystemErrorDialog();
                                    break;
                                case "robot_slam_reconnect":
                                    // Closes whichever error dialog is up, including the
                                    // system-error one, without running its restart action.
                                    Log.i(TAG, "ROBOT_SLAM_RECONNECT");
                                    if (errorDialog != null && errorDialog.isShowing()) {
                                        errorDialog.dismiss();
                                        errorDialog = null;
                                    }
                                    break;
                                default:
                                    // Start of the sync handshake, e.g. sync_data_size:3: the
                                    // restore timer is stopped, every list is emptied, three
                                    // placeholder slots go into each parallel list and
                                    // scanPointGroups so entries can be placed by index, and
                                    // sync_data_size_success acknowledges the size.
                                    if (message.startsWith("sync_data_size:")) {
                                        // cancel timer if timer haven't finished
                                        if (cancelLoadingTimer != null) {
                                            cancelLoadingTimer.cancel();
                                            cancelLoadingTimer = null;
                                        }

                                        sessionIds.clear();
                                        submapKeys.clear();
                                        pathPoints.clear();
                                        headings.clear();
                                        submapNames.clear();
                                        submapPaths.clear();
                                        scanPointGroups.clear();
                                        scanPoints.clear();

                                        syncDone = false;
                                        hasPositionSync = false;
                                        hasNoPositionSync = false;
                                        receivedSyncCount = 0;
                                        expectedSyncCount =
                                                Integer.valueOf(message.replace("sync_data_size:", ""));
                                        for (int i = 0; i < expectedSyncCount; i++) {
                                            sessionIds.add(-1);
                                            submapKeys.add(-1);
                                            submapNames.add("");
                                            submapPaths.add("");
                                            scanPointGroups.add(new ArrayList<PointF>());
                                        }
                                        calleeFragment.sendMessageViaDataChannel(
                                                "sync_data_size_success");
                                    } else if (message.startsWith("sync_data_from_zenbo:")) {
                                        String json = message.replace("sync_data_from_zenbo:", "");
                                        try {
                                            // Each entry carries its own index; an index outside
                                            // the slots allocated above throws, is caught below,
                                            // and that entry does not count toward
                                            // receivedSyncCount.
                                            Submap submap = KeywordEntryJsonReader.readKeywordEntry(new StringReader(json));

                                            sessionIds.set(submap.getIndex(), submap.getSubmapId());
                                            submapKeys.set(submap.getIndex(), submap.getUserId());
                                            Log.v(TAG, "submap.getKeyword() = " + submap.getKeyword());
                                            if (submap.getKeyword() == null || submap.getKeyword().equals("")) {
                                                submapNames.remove(submap.getIndex());
                                            } else {
                                                submapNames.set(submap.getIndex(), submap.getKeyword());
                                            }

                                            // An image with a keyword is a named submap whose
                                            // image is written to a PNG file; an image with a null
                                            // keyword is kept in memory as mapImageString and
                                            // mapBitmap, the map still being built.
                                            if (submap.getBitmap() != null) {
                                                if (submap.getKeyword() != null) {
                                                    String path = saveSubmapFile(submap.getIndex(), submap.getBitmap());
                                                    submapPaths.set(submap.getIndex(), path);
                                                } else {
                                                    submapPaths.remove(submap.getIndex());
                                                    mapImageString = submap.getBitmap();
                                                    mapBitmap = BitmapUtils.stringToBitmap(submap.getBitmap());
                                                }
                                            } else {
                                                submapPaths.remove(submap.getIndex());
                                            }

                                            // The robot side gives its heading in radians;
                                            // computePhoneAngle turns it into the degrees
                                            // compassView uses.
                                            compassOrientation = submap.getOrientation();
                                            Log.v(TAG, "BitmapNameList: " + submapNames.size());
                                            Log.v(TAG, "mSessionIdList: " + sessionIds.size());
                                            Log.v(TAG, "mMapImageString: " + mapImageString);
                                            Log.v(TAG, "mCompassOrientation: " + compassOrientation);
                                            compassAngle = computePhoneAngle();

                                            receivedSyncCount++;
                                            checkSyncComplete();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (message.startsWith("sync_position_from_zenbo:")) {
                                        String json =
                                                message.replace("sync_position_from_zenbo:", "");
                                        try {
                                            // Marked poses form the path, scaled by each pose's
                                            // own scale and paired with a heading; unmarked poses
                                            // are scan spots, scaled by the fixed factor of 20.
                                            ArrayList<Pose> poseList = PathPointJsonReader.readPathPoints(new StringReader(json));
                                            for (int i = 0; i < poseList.size(); i++) {
                                                if (poseList.get(i).isMarked()) {
                                                    PointF point = new PointF();
                                                    point.x = (float) (poseList.get(i).getPositionX() * poseList.get(i).getScale());
                                                    point.y = (float) (poseList.get(i).getPositionY() * poseList.get(i).getScale());
                                                    pathPoints.add(point);
                                                    headings.add((float) poseList.get(i).getPositionTheta());
                                                } else {
                                                    PointF point = new PointF();
                                                    point.x = (float) poseList.get(i).getPositionX() * SCALE_FROM_CM_TO_PIXEL;
                                                    point.y = (float) poseList.get(i).getPositionY() * SCALE_FROM_CM_TO_PIXEL;
                                                    scanPoints.add(point);
                                                }
                                            }
                                            // Either this flag or the no-position flag satisfies
                                            // the position half of checkSyncComplete's condition.
                                            hasPositionSync = true;
                                            checkSyncComplete();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (message.startsWith("sync_no_position_from_zenbo:")) {
                                        hasNoPositionSync = true;
                                        checkSyncComplete();
                                    } else if (message.startsWith("sync_scan_position_from_zenbo:")) {
                                        String scanJson =
                                                message.replace("sync_scan_position_from_zenbo:", "");
                                        try {
                                            // Spots are appended to the group at their index;
                                            // spots whose index lies past the last group are
                                            // skipped.
                                            ArrayList<Pose> scanPoseList = ScanPointJsonReader.readScanPoints(new StringReader(scanJson));
                                            for (int i = 0; i < scanPoseList.size(); i++) {
                                                PointF point = new PointF();
                                                point.x = (float) (scanPoseList.get(i).getPositionX() * scanPoseList.get(i).getScale());
                                                point.y = (float) (scanPoseList.get(i).getPositionY() * scanPoseList.get(i).getScale());
                                                if (scanPointGroups.size() > scanPoseList.get(i).getIndex()) {
                                                    scanPointGroups.get(scanPoseList.get(i).getIndex()).add(point);
                                                }
                                            }
                                            // An empty reply removes the last group instead of
                                            // adding to any.
                                            if (scanPoseList.size() == 0 && scanPointGroups.size() > 0) {
                                                scanPointGroups.remove(scanPointGroups.size() - 1);
                                            }

                                            // Rechecks completion without changing any counter or
                                            // flag, so this message alone cannot complete a sync.
                                            checkSyncComplete();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (message.startsWith("sync_wfk_scan_position_from_zenbo:")) {
                                        String scanJson =
                                                message.replace("sync_wfk_scan_position_from_zenbo:", "");
                                        try {
                                            ArrayList<Pose> scanPoseList = ScanPointJsonReader
                                                    .readScanPoints(new StringReader(scanJson));
                                            if (scanPoseList.size() > 0 && scanPoints != null && scanPoints.size() > 0) {
                                                scanPoints.clear();
                                                for (int i = 0; i < scanPoseList.size(); i++) {
                                                    PointF point = new PointF();
                                                    point.x = (float) (scanPoseList.get(i).getPositionX() * scanPoseList.get(i).getScale());
                                                    point.y = (float) (scanPoseList.get(i).getPositionY() * scanPoseList.get(i).getScale());
                                                    scanPoints.add(point);
                                                }
                                                drawScanMap(SCALE_FROM_CM_TO_PIXEL);
                                            }
                                            Log.v(TAG, "Success sync_wfk_scan_position_from_zenbo");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (message.startsWith("sync_zenbo_battery:")) {
                                        try {
                                            zenboBattery =
                                                    Integer.valueOf(message.replace("sync_zenbo_battery:", ""));
                                            zenboBatteryLayout.setVisibility(View.VISIBLE);
                                            zenboBatteryPercentage.setText(getString(R.string.slam_scanning_progress_percent, zenboBattery));
                                            if (zenboBattery > 75) {
                                                zenboBatteryImage.setImageDrawable(getResources()
                                                        .getDrawable(R.drawable.slam_battery_100precentage));
                                                zenboBatteryPercentage.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_light_green));
                                            } else if (zenboBattery > 50) {
                                                zenboBatteryImage.setImageDrawable(getResources()
                                                        .getDrawable(R.drawable.slam_battery_75precentage));
                                                zenboBatteryPercentage.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_light_green));
                                            } else if (zenboBattery > 25) {
                                                zenboBatteryImage.setImageDrawable(getResources()
                                                        .getDrawable(R.drawable.slam_battery_50precentage));
                                                zenboBatteryPercentage.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_light_green));
                                            } else {
                                                zenboBatteryImage.setImageDrawable(getResources()
                                                        .getDrawable(R.drawable.slam_battery_25precentage));
                                                zenboBatteryPercentage.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_warning_toast));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        // Any other text is tried as an encoded map image; if
                                        // BitmapUtils yields a bitmap it becomes the current map
                                        // and the scanning overlay closes, and the text is kept so
                                        // drawScanMap can decode it again.
                                        mapBitmap = BitmapUtils.stringToBitmap(message);
                                        if (mapBitmap != null) {
                                            Log.i(TAG, "get SLAM map result");
                                            mapImageString = message;
                                            hideScanningProgress();
                                        }
                                    }
                                    break;
                            }

                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // One object may carry several of the flags below; each block runs
                                // on its own, and a missing field or parse error in any block
                                // jumps to the catch at the end, skipping the blocks after it.
                                JsonObject jsonData = (new JsonParser()).parse(message).getAsJsonObject();
                                if (jsonData != null) {
                                    Log.i(TAG, "SLAM JsonObject info");
                                    if (jsonData.get("isScanOrUpdate") != null) {
                                        boolean isScanOrUpdate = jsonData.get("isScanOrUpdate").getAsBoolean();
                                        // The scale factor turns reported coordinates into map
                                        // pixels, e.g. x 1.5 with scale 20 gives 30.
                                        float currentPositionX = jsonData.get("current_position_x").getAsFloat();
                                        float currentPositionY = jsonData.get("current_position_y").getAsFloat();
                                        float currentPositionTheta = jsonData.get("current_position_theta").getAsFloat();
                                        float scaleMeterToPixel =
                                                jsonData.get("scale_from_meter_to_pixel").getAsFloat();

                                        PointF scanPoint = new PointF();
                                        scanPoint.x = currentPositionX * scaleMeterToPixel;
                                        scanPoint.y = currentPositionY * scaleMeterToPixel;

                                        String location = "x: " + scanPoint.x + "\ny: " + scanPoint.y;
                                        mapXyLocation.setText(location);

                                        // true starts a new scan spot at the current pose; false
                                        // records one more step away from the current spot.
                                        if (isScanOrUpdate) {
                                            // Before the new spot is added, every earlier spot
                                            // moves by the offset between the new pose and the
                                            // last path point: last (100, 100) and new (120, 90)
                                            // shift each spot by (20, -10). Nothing moves when
                                            // either list is empty or the offset is zero.
                                            if (pathPoints.size() != 0 && scanPoints.size() != 0) {
                                                PointF relativePosition = new PointF();
                                                relativePosition.x = scanPoint.x - pathPoints.get(pathPoints.size() - 1).x;
                                                relativePosition.y = scanPoint.y - pathPoints.get(pathPoints.size() - 1).y;
                                                if (relativePosition.x != 0 || relativePosition.y != 0) {
                                                    for (int i = 0; i < scanPoints.size(); i++) {
                                                        PointF newPoint = new PointF();
                                                        // update scan points with relative position
                                                        newPoint.x = scanPoints.get(i).x + relativePosition.x;
                                                        newPoint.y = scanPoints.get(i).y + relativePosition.y;
                                                        scanPoints.set(i, newPoint);
                                                    }
                                                }
                                            }

                                            // scan
                                            scanPoints.add(scanPoint);
                                            // The path restarts at the new spot, making it the
                                            // path's first entry, and the distance readout goes
                                            // back to 0.
                                            pathPoints.clear();
                                            pathPoints.add(scanPoint);
                                            headings.clear();
                                            headings.add(currentPositionTheta);
                                            distanceLastPointValue
                                                    .setText(getString(R.string.slam_cm_input_number, 0));
                                            lastDistance = 0;
                                            resetDistance();
                                        } else {
                                            // update
                                            pathPoints.add(scanPoint);
                                            headings.add(currentPositionTheta);
                                            updateDistance(scaleMeterToPixel);
                                        }
                                        // Redrawn at this message's scale, not at the fixed factor
                                        // used after a sync.
                                        drawScanMap(scaleMeterToPixel);
                                        hideScanningProgress();
                                    }

                                    // Obstacle reading: the colour level is updated first, then
                                    // the bar is sized. The fill fraction is the distance times
                                    // 0.95 below 1 and capped at 0.95 otherwise, so the bar never
                                    // reaches its end.
                                    if (jsonData.get("isStartDetectDistance") != null) {
                                        float distance = jsonData.get(
                                                "current_distance").getAsFloat();
                                        obstacleDistance = distance;
                                        Log.d(TAG, "detect distance: " + distance);
                                        if (distanceObstaclesLayout.getVisibility() != View.VISIBLE) {
                                            distanceObstaclesLayout.setVisibility(View.VISIBLE);
                                        }
                                        updateSafeBar();
                                        if (distance < 1) {
                                            distance = distance * 0.95f;
                                        } else {
                                            distance = 0.95f;
                                        }
                                        int safeBarWidth = getResources()
                                                .getDrawable(R.drawable.safebar_outline).getIntrinsicWidth();
                                        int safeBarHeight = getResources()
                                                .getDrawable(R.drawable.safebar_outline).getIntrinsicHeight();
                                        int headWidth = getResources()
                                                .getDrawable(R.drawable.safebar_head).getIntrinsicWidth();

                                        RelativeLayout.LayoutParams headLayout =
                                                new RelativeLayout.LayoutParams(
                                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                        headLayout.addRule(RelativeLayout.CENTER_VERTICAL);
                                        headLayout.addRule(RelativeLayout.ALIGN_LEFT, R.id.safebar);
                                        // With bar width 400, head width 20 and distance 0.5, the
                                        // fraction is 0.475, the stripe is 190 px wide and the
                                        // head's left margin is 190 - 10 = 180, centring it on the
                                        // stripe's end.
                                        headLayout.setMargins(
                                                (int) (safeBarWidth * distance) - headWidth
                                                        / 2, 0, 0, 0);
                                        safebarProgressHead.setLayoutParams(headLayout);
                                        safebarProgressHead.setVisibility(View.VISIBLE);

                                        RelativeLayout.LayoutParams stripeLayout =
                                                new RelativeLayout.LayoutParams(
                                                        (int) (safeBarWidth * distance),
                                                        (int) (safeBarHeight * 0.6f));
                                        stripeLayout.addRule(RelativeLayout.CENTER_VERTICAL);
                                        stripeLayout.addRule(RelativeLayout.ALIGN_LEFT, R.id.safebar);
                                        stripeLayout.addRule(RelativeLayout.ALIGN_TOP, R.id.safebar);
                                        stripeLayout.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.safebar);
                                        safebarProgress.setLayoutParams(stripeLayout);
                                        safebarProgress.setVisibility(View.VISIBLE);

                                    }

                                    // Keyframe progress puts up the scanning overlay if it is not
                                    // shown; with 3 of 8 done, the float division gives 37.5 and
                                    // the cast gives 37 percent.
                                    if (jsonData.get("isUpdateKeyFrameProgress") != null) {
                                        if (!scanningShown) {
                                            showScanningProgress();
                                        }
                                        int currentProgress = jsonData.get("current_progress").getAsInt();
                                        int totalProgress = jsonData.get("total_progress").getAsInt();
                                        int progress = (int) ((float) currentProgress / totalProgress * 100);

                                        if (scanningProgressValue != null) {
                                            scanningProgressValue.setText(getString(R.string.slam_scanning_progress_percent, progress));
                                        }

                                        int width = getResources().getConfiguration().smallestScreenWidthDp;
                                        int scanningLineWidth = getResources()
                                                .getDrawable(R.drawable.slam_scanningbox_line).getIntrinsicWidth();
                                        int mScanningHeadWidth = getResources()
                                                .getDrawable(R.drawable.slam_scanning_head).getIntrinsicWidth();
                                        int mScanningHeadHeight = getResources()
                                                .getDrawable(R.drawable.slam_scanning_head).getIntrinsicHeight();

                                        // Stripe width is that percentage of the box line: 37
                                        // percent of a 300 px line is 111 px. The head is aligned
                                        // to the box rather than the line, so its margin adds 10
                                        // percent of the line width: 30 + 111 = 141 px.
                                        RelativeLayout.LayoutParams stripeLayout =
                                                new RelativeLayout.LayoutParams((int) (progress / 100.0f * scanningLineWidth * 1.00f),
                                                        (int) (mScanningHeadHeight * 0.33f));
                                        stripeLayout.addRule(RelativeLayout.ALIGN_LEFT, R.id.slam_scanning_progress_box_line);
                                        stripeLayout.addRule(RelativeLayout.ALIGN_TOP, R.id.slam_scanning_progress_head);
                                        stripeLayout.setMargins(
                                                0, getResources().getInteger(R.integer.slam_scanning_progress_header_margin_top), 0, 0);
                                        scanningProgressBar.setLayoutParams(stripeLayout);
                                        scanningProgressBar.setVisibility(View.VISIBLE);

                                        RelativeLayout.LayoutParams headLayout =
                                                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                        headLayout.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.slam_scanning_progress_box);
                                        headLayout.addRule(RelativeLayout.ALIGN_LEFT, R.id.slam_scanning_progress_box);
                                        Log.e("mScanningHeadWidth", " mScanningHeadWidth : " + mScanningHeadWidth);
                                        headLayout.setMargins(
                                                (int) (scanningLineWidth * 0.1f + progress / 100.0f * scanningLineWidth * 1.00f), 0, 0, 0);
                                        scanningProgressHead.setLayoutParams(headLayout);
                                        scanningProgressHead.setVisibility(View.VISIBLE);

                                    }

                                    // A newly created submap appends its session id and key;
                                    // submapNames gains the matching entry when the map is named
                                    // or saved.
                                    if (jsonData.get("isSubmapCreated") != null) {
                                        int sessionId = jsonData.get("sessionId").getAsInt();
                                        sessionIds.add(sessionId);
                                        int submapKey = jsonData.get("submapKey").getAsInt();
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

            // Errors act only before a connection exists: the error dialog is shown, timedOut
            // makes OnHangupEvent skip its next exit, and the call is closed. Once connected,
            // errors are only logged.
            @Override
            public void OnError(RtcError error) {
                Log.d(TAG, "OnError");
                error.getErrorCode();
                if (activity != null && !activity.isDestroyed() && !connected) {
                    showConnectionErrorDialog();
                    timedOut = true;
                    calleeFragment.closeCall();
                } else {
                    Log.e(TAG, "activity is destroying or null");
                }
            }

            @Override
            public void OnRemoteScreenSharingStatusChange(boolean enable) {
                Log.d(TAG, "OnRemoteScreenSharingStatusChange");
            }

            @Override
            public void OnLocalScreenSharingStatusChange(boolean enable) {
                Log.d(TAG, "OnLocalScreenSharingStatusChange");
            }
        });

        // The call fragment goes through the child fragment manager, so it is attached to and torn
        // down with this fragment.
        getChildFragmentManager().beginTransaction()
                .add(R.id.slam_fragment_caller_control_container, calleeFragment, null)
                .commit();
    }

    /**
     * The dialog is built once and reused; if it is already showing it is dismissed and shown
     * again, so repeated errors leave one dialog rather than a stack.
     */
    public void showConnectionErrorDialog() {
        if (activity != null && activity.isDestroyed()) {
            return;
        }
        if (connectionErrorDialog != null && connectionErrorDialog.isShowing()) {
            connectionErrorDialog.dismiss();
        }

        if (connectionErrorDialog == null && activity != null) {
            connectionErrorDialog =
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.slam_show_error_title)
                            .setMessage(getString(R.string.slam_show_error_message))
                            .setCancelable(false)
                            .setPositiveButton(R.string.slam_reset_internet,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Every button closes the dialog: settings opens Wi-Fi
                                            // settings from the host activity, wait restarts the
                                            // 30-second timer, and hang up moves to the exit
                                            // confirmation.
                                            activity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 1001);
                                        }
                                    })
                            .setNeutralButton(R.string.slam_wait_connect,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startWaitConnectionTimer();
                                        }
                                    })
                            .setNegativeButton(R.string.slam_hangup_scan,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showBackWarningDialog();
                                        }
                                    })
                            .create();
        }
        if (connectionErrorDialog != null && activity != null && !activity.isDestroyed()) {
            connectionErrorDialog.show();
        }
    }

    /**
     * All error dialogs share errorDialog: if one is on screen this call does nothing, and a
     * closed one is discarded and rebuilt. OK here only closes the dialog.
     */
    public void showRescanDialog() {
        if (activity != null && activity.isDestroyed()) {
            return;
        }
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                return;
            }
            errorDialog = null;
        }
        if (activity != null) {
            errorDialog =
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.slam_rescan_title)
                            .setMessage(R.string.slam_rescan_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.slam_check_ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .create();
            errorDialog.show();
        }
    }

    /**
     * Same single-slot rule. Restart sends robot_slam_error back, clears every list, the map image
     * and the readouts, returns screenState to STATE_SCAN and brings back the action bar and mode
     * chooser with scanMode 0.
     */
    private void showSystemErrorDialog() {
        if (activity != null && activity.isDestroyed()) {
            return;
        }
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                return;
            }
            errorDialog = null;
        }
        if (errorDialog == null && activity != null) {
            errorDialog =
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.slam_system_error_title)
                            .setMessage(R.string.slam_system_error_content)
                            .setCancelable(false)
                            .setPositiveButton(R.string.slam_restart,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The message is sent before local data is cleared, so
                                            // the robot side learns of the restart even if a later
                                            // step throws.
                                            calleeFragment.sendMessageViaDataChannel(
                                                    "robot_slam_error");
                                            resetScanData();
                                            resultMapLayout.setVisibility(View.INVISIBLE);
                                            distanceLastPointLayout.setVisibility(View.INVISIBLE);
                                            mapView.setImageBitmap(null);
                                            if (mapBitmap != null) {
                                                mapBitmap.recycle();
                                            }
                                            mapBitmap = null;
                                            mapImageString = null;
                                            submapPath = null;
                                            mapXyLocation.setText("");

                                            screenState = STATE_SCAN;
                                            if (((SLAMCalleeActivity) activity).actionBar != null) {
                                                ((SLAMCalleeActivity) activity).actionBar.show();
                                            }
                                            modeLayout.setVisibility(View.VISIBLE);
                                            scanMode = 0;
                                        }
                                    })
                            .create();
        }
        if (errorDialog != null && activity != null && !activity.isDestroyed()) {
            errorDialog.show();
        }
    }

    /**
     * Same single-slot rule as showRescanDialog; OK sends ERROR_KIDNAP_DISMISS back.
     */
    public void showKidnapDialog() {
        if (activity != null && activity.isDestroyed()) {
            return;
        }
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                return;
            }
            errorDialog = null;
        }
        if (activity != null) {
            errorDialog =
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.slam_rescan_title)
                            .setMessage(R.string.slam_kipnap_error_content)
                            .setCancelable(false)
                            .setPositiveButton(R.string.slam_check_ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            calleeFragment.sendMessageViaDataChannel(
                                                    "ERROR_KIDNAP_DISMISS");
                                        }
                                    })
                            .create();
            errorDialog.show();
        }
    }

    /**
     * Same single-slot rule as showRescanDialog; OK sends ERROR_UNPLUG_AC_DISMISS back.
     */
    public void showUnplugPowerDialog() {
        if (activity != null && activity.isDestroyed()) {
            return;
        }
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                return;
            }
            errorDialog = null;
        }
        if (activity != null) {
            errorDialog =
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.slam_rescan_title)
                            .setMessage(R.string.slam_unplug_power_error_content)
                            .setCancelable(false)
                            .setPositiveButton(R.string.slam_check_ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            calleeFragment.sendMessageViaDataChannel(
                                                    "ERROR_UNPLUG_AC_DISMISS");
                                        }
                                    })
                            .create();
            errorDialog.show();
        }
    }

    /**
     * Same single-slot rule. Both buttons first send INSUFFICIENT_STORAGE_DISMISS; hang up then
     * moves to the exit confirmation, and save takes one of two paths below.
     */
    public void showInsufficientStorageDialog() {
        if (activity != null && activity.isDestroyed()) {
            return;
        }
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                return;
            }
            errorDialog = null;
        }
        if (activity != null) {
            errorDialog =
                    new AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.slam_insufficient_storage_title))
                            .setMessage(getString(
                                    R.string.slam_insufficient_storage_content))
                            .setCancelable(false)
                            .setPositiveButton(R.string.slam_save_map,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            calleeFragment.sendMessageViaDataChannel(
                                                    "INSUFFICIENT_STORAGE_DISMISS");
                                            // Named submaps but no map in progress open the grid
                                            // with adding disabled; otherwise the current map is
                                            // named and saved first.
                                            if (submapNames != null
                                                    && submapNames.size() != 0 && mapBitmap == null) {
                                                disableAddMap = true;
                                                openGridviewMap();
                                            } else {
                                                showNameMapDialog();
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.slam_hangup_scan,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            calleeFragment.sendMessageViaDataChannel(
                                                    "INSUFFICIENT_STORAGE_DISMISS");
                                            showBackWarningDialog();
                                        }
                                    }).create();
            // With no submaps and no current map there is nothing to save, so the save button is
            // disabled once the dialog is on screen, since getButton has no button before then.
            errorDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    if (submapNames != null
                            && submapNames.size() == 0 && mapBitmap == null) {
                        Log.v(TAG, "no storage error without scan map");
                        Button b = errorDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (b != null) {
                            b.setEnabled(false);
                        }
                    }
                }
            });
            errorDialog.show();
        }
    }

    /**
     * Closes and forgets the shared error dialog so the next error builds a fresh one.
     */
    private void dismissErrorDialog() {
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
        }
    }

    /********************************************************
     * Fuctions of on clicking OnBackPressed
     ********************************************************/

    public boolean onBackPressed() {
        return false;
    }

    /**
     * Built once and reused. OK cancels the map on the robot side, hangs up and, once connected is
     * false, leaves for the named MainActivity; Cancel returns to the connection-error dialog only
     * while disconnected.
     */
    public void showBackWarningDialog() {
        if (activity != null && activity.isDestroyed()) {
            return;
        }
        if (finishDialog == null && activity != null) {
            finishDialog =
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.slam_btn_back_warning_title)
                            .setMessage(R.string.slam_btn_back_warning)
                            .setCancelable(false)
                            .setPositiveButton(R.string.slam_ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cleared first so the saves in onDestroy and the
                                            // disconnect handler do not keep a session the user
                                            // chose to leave.
                                            pausedForRestore = false;
                                            calleeFragment.sendMessageViaDataChannel("slam_cancel_create_map");
                                            hangUpCall();
                                            if (connected == false && activity != null && !activity.isDestroyed()) {
                                                Intent it = new Intent();
                                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                it.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.MainActivity");
                                                activity.startActivity(it);
                                                activity.finish();
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.slam_cancel,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (connected == false) {
                                                showConnectionErrorDialog();
                                            }
                                        }
                                    })
                            .create();
        }
        if (finishDialog != null && activity != null && !activity.isDestroyed()) {
            finishDialog.show();
        }
    }

    public void answerCall() {
        if (calleeFragment != null) {
            calleeFragment.answerCall();
        }
    }

    /**
     * Forces landscape, optionally sends a home-camera change of false, turns local media off
     * while connected, and re-applies the zero-size local preview.
     */
    public void switchToHandoff(boolean isReplaceHandoff) {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (isReplaceHandoff) {
            String content = CommonUtils.createJSONString("data_channel_message_home_camera_change",
                    String.valueOf(false));
            calleeFragment.sendMessageViaDataChannel(content);
        }
        if (connected == true) {
            calleeFragment.setLocalVideoEnable(false);
            calleeFragment.setLocalAudioEnable(false);
        }

        RtcFragment.VideoViewPropertyBuilder videoViewPropertyBuilder =
                calleeFragment.getVideoViewPropertyBuilder();
        getDisplaySize();
        videoViewPropertyBuilder.setLocalVisible(true)
                .setConnectedLocalX(-25.0f)
                .setConnectedLocalY(-25.0f)
                .setConnectedLocalWidth(0)
                .setConnectedLocalHeight(0)
                .commit();
    }

    /**
     * Hangs up and releases the map bitmap; connected is cleared only when a call fragment exists.
     */
    public void hangUpCall() {
        if (calleeFragment != null) {
            calleeFragment.hangupCall();
            connected = false;
        }
        if (loadingView != null) {
            loadingView = null;
        }
        if (mapBitmap != null) {
            mapBitmap.recycle();
            mapBitmap = null;
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    /**
     * A pause stops the scan spinner, frees any held control, hides toasts and sends
     * slam_on_pause; calleeFragment must exist by then.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        if (scanAnimation != null) {
            scanAnimation.cancel();
        }
        touchState = -1;
        ToastUtils.cancelToast();
        sendPauseMessage();
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * loadingShown guards the addView, since adding a view that already has a parent throws;
     * rootView must be a RelativeLayout for the cast.
     */
    private void showLoadingView() {
        if (loadingView == null) {
            loadingView = new LoadingView(activity);
            loadingView.setText(getString(R.string.slam_connecting));
        }
        if (!loadingShown) {
            ((RelativeLayout) rootView).addView(loadingView);
        }
        loadingShown = true;
    }

    /**
     * Inflated once and reused; each time it is shown again the percentage resets to 0 and the bar
     * and head stay hidden until the first progress message sizes them.
     */
    private void showScanningProgress() {
        if (scanningProgressView == null) {
            scanningProgressView = activity.getLayoutInflater().inflate(R.layout.slam_scanning_progress_dialog, null);
            scanningProgressValue = (TextView) scanningProgressView.findViewById(R.id.slam_scanning_progress_value);
            scanningProgressBar = (ImageView) scanningProgressView.findViewById(R.id.slam_scanning_progress_bar);
            scanningProgressHead = (ImageView) scanningProgressView.findViewById(R.id.slam_scanning_progress_head);
        }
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
            ((RelativeLayout) rootView).addView(scanningProgressView);
        }
        scanningShown = true;
    }

    /**
     * Both hide methods only clear their flag when nothing is attached, so repeated calls leave
     * the layout untouched.
     */
    private void hideLoadingView() {
        if (loadingShown) {
            if (loadingView != null) {
                ((RelativeLayout) rootView).removeView(loadingView);
            }
        }
        loadingShown = false;
    }

    private void hideScanningProgress() {
        if (scanningShown) {
            if (scanningProgressView != null) {
                ((RelativeLayout) rootView).removeView(scanningProgressView);
            }
        }
        scanningShown = false;
    }

    /**
     * Returns {height, width} in real display pixels, or {-1, -1} when no activity is attached.
     */
    private int[] getDisplaySize() {
        int displayHeight = -1;
        int displayWidth = -1;
        if (activity != null) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
            displayHeight = outMetrics.heightPixels;
            displayWidth = outMetrics.widthPixels;
        }

        return new int[]{displayHeight, displayWidth};
    }

    public String getMapImage() {
        return mapImageString;
    }

    /**
     * Empties every scan list in place, creating one only where the field is null, and restarts
     * submapIndex at 0.
     */
    public void resetScanData() {
        if (submapPaths != null) {
            submapPaths.clear();
        } else {
            submapPaths = new ArrayList<String>();
        }
        if (submapNames != null) {
            submapNames.clear();
        } else {
            submapNames = new ArrayList<String>();
        }
        if (pathPoints != null) {
            pathPoints.clear();
        } else {
            pathPoints = new ArrayList<PointF>();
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
        if (headings != null) {
            headings.clear();
        } else {
            headings = new ArrayList<Float>();
        }
        if (sessionIds != null) {
            sessionIds.clear();
        } else {
            sessionIds = new ArrayList<Integer>();
        }
        if (submapKeys != null) {
            submapKeys.clear();
        } else {
            submapKeys = new ArrayList<Integer>();
        }
        submapIndex = 0;
    }

    /**
     * Appends a finished submap's path and name together so the two lists stay aligned, and
     * advances the counter that numbers the next PNG file.
     */
    public void addSubmap(String path, String name) {
        Log.i(TAG, "Path: " + path + ", Name: " + name + ", Index: " + submapIndex);
        submapPaths.add(path);
        submapNames.add(name);
        submapIndex++;
    }

    /**
     * Redraws the map on a copy of mapBitmap: the start marker at the first path point with the
     * scan-spot count and a faint circle, then the heading-rotated current marker with a solid
     * circle. Needs at least one path point and one heading.
     */
    private void drawScanMap(float scaleMeterToPixel) {
        // After a restore only the encoded string may be present, so it is decoded on demand; with
        // neither, nothing is drawn and the map views are left as they were.
        if (mapBitmap == null) {
            if (mapImageString == null) {
                Log.i(TAG, "get SLAM map is null");
                return;
            } else {
                Log.i(TAG, "get SLAM map result while draw point");
                mapBitmap = BitmapUtils.stringToBitmap(mapImageString);
            }
        }

        // Canvas needs a mutable bitmap, and drawing on a copy keeps mapBitmap free of markers for
        // the next redraw.
        Bitmap mutableBitmap = mapBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);

        // scan spot marker
        Bitmap scanHotspot = BitmapFactory.decodeResource(getResources(), R.drawable.slam_showscandot_loactions);
        // current location marker
        Bitmap nowHotspot = BitmapFactory.decodeResource(getResources(), R.drawable.slam_nowlocation_dot);

        // Precondition: both pathPoints and headings are non-empty, or these lookups throw.
        PointF startPoint = pathPoints.get(0);
        PointF currentPoint = pathPoints.get(pathPoints.size() - 1);

        float currentPositionTheta = headings.get(headings.size() - 1);

        // draw start point
        Matrix start = new Matrix();
        start.setTranslate(-(scanHotspot.getWidth() / 2), -(scanHotspot.getHeight() / 2));
        // Map y grows upward while bitmap rows grow downward, so y is flipped: a point at y 100 on
        // a 600 px bitmap is drawn at row 500. The first translate centres the marker on the
        // point.
        start.postTranslate((int) startPoint.x, (int) (mutableBitmap.getHeight() - startPoint.y));
        canvas.drawBitmap(scanHotspot, start, null);
        // The label is the number of scan spots, fitted to half the marker's height.
        drawTextMarker(canvas, startPoint, getResources().getColor(R.color.remote_light_green), scanHotspot.getHeight() / 2, String.valueOf(scanPoints.size()));
        // The start circle is half transparent at alpha 128; the current-pose circle below is
        // opaque at 255.
        drawCircleMarker(canvas, startPoint, getResources().getColor(R.color.remote_light_green), 128, scaleMeterToPixel);

        // draw current point
        Matrix end = new Matrix();
        end.setTranslate(-(nowHotspot.getWidth() / 2), -(nowHotspot.getHeight() / 2));
        // Rotation comes after centring and before the move, so the marker turns about its own
        // centre: heading 30 turns it by 150 degrees.
        end.postRotate((currentPositionTheta * (-1.0f)) + 180.0f);
        end.postTranslate((int) currentPoint.x, (int) (mutableBitmap.getHeight() - currentPoint.y));
        canvas.drawBitmap(nowHotspot, end, null);
        drawCircleMarker(canvas, currentPoint, getResources().getColor(R.color.remote_light_green), 255, scaleMeterToPixel);

        // recycle
        scanHotspot.recycle();
        nowHotspot.recycle();

        if (mutableBitmap != null) {
            resultMapLayout.setVisibility(View.VISIBLE);
            distanceLastPointLayout.setVisibility(View.VISIBLE);
            mapView.setImageBitmap(mutableBitmap);
            mapView.setVisibility(View.VISIBLE);

            compassView.setVisibility(View.VISIBLE);
            compassView.setRotation((float) compassAngle);

            // The tap-target hint appears the first time a map is drawn; showTouchHint clears the
            // flag.
            if (prefs.getBoolean("slam_show_touch_hint", true)) {
                showTouchHint();
            }
        }
    }

    /**
     * Outline circle of radius 3 scale units around the point, with the same y flip as the
     * markers: scale 20 gives a 60 px radius.
     */
    private void drawCircleMarker(Canvas canvas, PointF point,
                                  int color, int alpha, float scaleMeterToPixel) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle((int) point.x,
                (int) (canvas.getHeight() - point.y),
                3.0f * scaleMeterToPixel,
                paint);
    }

    /**
     * Centres the text on the point: ascent is negative and descent positive, so subtracting their
     * mean moves the baseline down by half the glyph height, e.g. ascent -20 and descent 5 put the
     * baseline 7.5 px below the point.
     */
    private void drawTextMarker(Canvas canvas, PointF point,
                                int color, float textSize, String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(color);
        TextSizeUtils.setTextSizeToFit(paint, textSize, text);
        canvas.drawText(text,
                point.x,
                canvas.getHeight() - point.y - ((paint.descent() + paint.ascent()) / 2),
                paint);
    }

    /**
     * Flattens spots into x, y pairs for the bundle: (1, 2) and (3, 4) become [1, 2, 3, 4]; an
     * empty list gives an empty array.
     */
    private float[] getScanPointsArray() {
        float[] value = new float[scanPoints.size() * 2];
        for (int i = 0; i < scanPoints.size(); i++) {
            value[i * 2] = scanPoints.get(i).x;
            value[i * 2 + 1] = scanPoints.get(i).y;
        }

        return value;
    }

    /**
     * Distance between the current pose and the last scan spot after dividing both by the scale:
     * pose (200, 100) and spot (100, 100) at scale 100 give 1.0, shown as 100 and stored in
     * lastDistance and currentDistance. Needs non-empty pathPoints and scanPoints.
     */
    private void updateDistance(float scaleMeterToPixel) {
        PointF virtualPathPoint = new PointF();
        virtualPathPoint.x = pathPoints.get(pathPoints.size() - 1).x / scaleMeterToPixel;
        virtualPathPoint.y = pathPoints.get(pathPoints.size() - 1).y / scaleMeterToPixel;

        PointF virtualScanPoint = new PointF();
        virtualScanPoint.x = scanPoints.get(scanPoints.size() - 1).x / scaleMeterToPixel;
        virtualScanPoint.y = scanPoints.get(scanPoints.size() - 1).y / scaleMeterToPixel;

        double distance = Math.sqrt(((virtualPathPoint.x - virtualScanPoint.x) * (virtualPathPoint.x - virtualScanPoint.x))
                + ((virtualPathPoint.y - virtualScanPoint.y) * (virtualPathPoint.y - virtualScanPoint.y)));
        currentDistance = Double.valueOf(distance);

        distanceLastPointValue.setText(getString(R.string.slam_cm_input_number, (int) (distance * 100)));
        lastDistance = (float) distance;
        updateSafeBar();
    }

    /**
     * Keeps the first point, then every point more than 20 units from the last kept one, and the
     * final point in any case: (0,0), (10,0), (25,0), (30,0) becomes (0,0), (25,0), (30,0).
     */
    private ArrayList<PointF> simplifyPath(ArrayList<PointF> originalPoints) {
        ArrayList<PointF> points = new ArrayList<PointF>();
        for (int i = 0; i < originalPoints.size(); i++) {
            if (points.size() == 0) {
                points.add(originalPoints.get(i));
            } else {
                PointF oriPoint = new PointF();
                oriPoint.x = originalPoints.get(i).x;
                oriPoint.y = originalPoints.get(i).y;

                PointF prePoint = new PointF();
                prePoint.x = points.get(points.size() - 1).x;
                prePoint.y = points.get(points.size() - 1).y;

                double distance = Math.sqrt((oriPoint.x - prePoint.x) * (oriPoint.x - prePoint.x) +
                        (oriPoint.y - prePoint.y) * (oriPoint.y - prePoint.y));

                if (distance > 20 || i == originalPoints.size() - 1) {
                    points.add(oriPoint);
                }
            }
        }
        return points;
    }

    /**
     * Marks the hint as seen before showing it, so it appears at most once even if the prompt
     * never closes normally. The map area is snapshotted into a bitmap scaled to a 44 dp radius
     * that serves as the prompt's target.
     */
    private void showTouchHint() {
        prefs.edit().putBoolean("slam_show_touch_hint", false).apply();
        float radius = 44 * activity.getResources().getDisplayMetrics().density;
        Bitmap mapIcon = BitmapUtils.scaleBitmap(BitmapUtils.viewToBitmap($(R.id.slam_map_layout)), radius);
        mapHintView.setImageBitmap(mapIcon);
        mapHintView.setVisibility(View.VISIBLE);
        new MaterialTapTargetPrompt.Builder(activity).setTarget(mapHintView).setBackgroundColour(getResources().getColor(R.color.remote_darker_green)).
                setFocalColour(getResources().getColor(R.color.remote_darker_green)).
                setPrimaryText(getString(R.string.slam_touch_map_hint_title)).setPrimaryTextColour(Color.BLACK).
                setSecondaryText(getString(R.string.slam_touch_map_hint_content)).setSecondaryTextColour(Color.BLACK).
                setOnHidePromptListener(new MaterialTapTargetPrompt.OnHidePromptListener() {

                    @Override
                    public void onHidePrompt(MotionEvent evt, boolean tappedTarget) {
                        prefs.edit().putBoolean("slam_show_touch_hint", false).apply();
                    }

                    // Once the prompt is gone, the snapshot is detached and recycled; the drawable
                    // is a BitmapDrawable because setImageBitmap put it there.
                    @Override
                    public void onHidePromptComplete() {
                        Drawable drawable = mapHintView.getDrawable();
                        mapHintView.setImageBitmap(null);
                        mapHintView.setVisibility(View.GONE);
                        if (drawable != null) {
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                            if (bitmapDrawable.getBitmap() != null) {
                                bitmapDrawable.getBitmap().recycle();
                            }
                        }
                    }
                }).show();
    }

    /**
     * Recomputes both warning levels and colours the scale: obstacles at 0.35 or closer are level
     * 1 with red bars, up to 0.6 are level 2, farther is level 0. Toasts fire only on a level
     * change and only while no overlay is up.
     */
    private void updateSafeBar() {
        if (obstacleDistance <= 0.35f) {
            if (safebarLevel != 1) {
                if (!loadingShown && !scanningShown) {
                    ToastUtils.showToast(
                            activity, getString(R.string.slam_warning_obstacles_too_close));
                }
                safebarLevel = 1;
                safebarCones.setBackground(
                        getResources().getDrawable(R.drawable.safebar_cones));
                safebarProgress.setBackground(getResources()
                        .getDrawable(R.drawable.safebar_strip_red));
                safebarProgressHead.setBackground(getResources()
                        .getDrawable(R.drawable.safebar_head_red));
            }
        } else if (obstacleDistance > 0.35f && obstacleDistance <= 0.6f) {
            if (safebarLevel != 2) {
                if (!loadingShown && !scanningShown) {
                    ToastUtils.showToast(
                            activity, getString(R.string.slam_warning_obstacles_approaching));
                }
                safebarLevel = 2;
                safebarCones.setBackground(
                        getResources().getDrawable(R.drawable.safebar_cones));
                safebarProgress.setBackground(getResources()
                        .getDrawable(R.drawable.slam_safebar_strip));
                safebarProgressHead.setBackground(getResources()
                        .getDrawable(R.drawable.safebar_head));
            }
        } else {
            if (safebarLevel != 0) {
                safebarLevel = 0;
                safebarCones.setBackground(
                        getResources().getDrawable(R.drawable.safebar_cones));
                safebarProgress.setBackground(getResources()
                        .getDrawable(R.drawable.slam_safebar_strip));
                safebarProgressHead.setBackground(getResources()
                        .getDrawable(R.drawable.safebar_head));
            }
        }

        // scanMode 0 warns above 1.5 and 1 above 3.0: lastDistance 2.0 turns the readout red in
        // mode 0 but not in mode 1. Any other scanMode leaves distanceLevel as it was.
        if (scanMode == 0) {
            if (lastDistance > WARNING_NEAR_DISTANCE) {
                if (distanceLevel != 3) {
                    if (!loadingShown && !scanningShown) {
                        ToastUtils.showToast(
                                activity, getString(R.string.slam_warning_too_far));
                    }
                    distanceLevel = 3;
                    distanceLastPointValue.setBackground(
                            getResources().getDrawable(R.drawable.info_bg_red));
                }
            } else {
                if (distanceLevel != 0) {
                    distanceLevel = 0;
                    distanceLastPointValue.setBackground(
                            getResources().getDrawable(R.drawable.info_bg));
                }
            }
        } else if (scanMode == 1) {
            if (lastDistance > WARNING_FAR_DISTANCE) {
                if (distanceLevel != 3) {
                    if (!loadingShown && !scanningShown) {
                        ToastUtils.showToast(
                                activity, getString(R.string.slam_warning_too_far));
                    }
                    distanceLevel = 3;
                    distanceLastPointValue.setBackground(
                            getResources().getDrawable(R.drawable.info_bg_red));
                }
            } else {
                if (distanceLevel != 0) {
                    distanceLevel = 0;
                    distanceLastPointValue.setBackground(
                            getResources().getDrawable(R.drawable.info_bg));
                }
            }
        }

        // Either warning turns the whole scale and its labels red; both must be clear for green.
        if (safebarLevel == 1 || distanceLevel == 3) {
            slam300Line.setBackground(getResources().getDrawable(R.drawable.slam300line_red));
            label150cm.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_warning_toast));
            label200cm.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_warning_toast));
            label250cm.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_warning_toast));
            label300cm.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_warning_toast));
        } else {
            slam300Line.setBackground(getResources().getDrawable(R.drawable.slam300line_green));
            label150cm.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_light_green));
            label200cm.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_light_green));
            label250cm.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_light_green));
            label300cm.setShadowLayer(8, 0, 0, getResources().getColor(R.color.remote_light_green));
        }
    }

    /**
     * Used when a new spot is taken or a new map starts, so the readout and any too-far warning
     * clear at once.
     */
    private void resetDistance() {
        lastDistance = 0.0f;
        distanceLastPointValue.
                setText(getString(R.string.slam_cm_input_number, 0));
        updateSafeBar();
    }

    public void sendPauseMessage() {
        calleeFragment.sendMessageViaDataChannel("slam_on_pause");
    }

    /**
     * Fills the fragment's arguments before it is attached; build returns the same fragment each
     * time it is called.
     */
    public static class CalleeControlBuilder {

        private final CalleeControlFragment fragment;

        public CalleeControlBuilder() {
            Log.d(TAG, "Builder()");
            this.fragment = new CalleeControlFragment();
            // An empty bundle up front lets every setter write into getArguments without a null
            // check.
            fragment.setArguments(new Bundle());
        }

        public CalleeControlBuilder setLocalVideoEnable(boolean enable) {
            fragment.getArguments().putBoolean(CalleeControlFragment.LOCAL_VIDEO_ENABLE, enable);
            return this;
        }

        public CalleeControlBuilder setLocalAudioEnable(boolean enable) {
            fragment.getArguments().putBoolean(CalleeControlFragment.LOCAL_AUDIO_ENABLE, enable);
            return this;
        }

        public CalleeControlBuilder setHomeCameraEnable(boolean enable) {
            fragment.getArguments().putBoolean(CalleeControlFragment.LOCAL_HOME_CAMERA_ENABLE, enable);
            return this;
        }

        public CalleeControlFragment build(String calleeName, CallEvent event) {
            fragment.getArguments().putString(CalleeControlFragment.CALLEE_NAME, calleeName);
            fragment.getArguments().putParcelable(CalleeControlFragment.CALL_EVENT, event);
            return fragment;
        }

    }

    /**
     * If the call has not connected after thirty seconds, the connection-error dialog comes back;
     * OnPhoneConnected cancels the timer first when the link returns.
     */
    private void startWaitConnectionTimer() {
        Log.i(TAG, "startWaitConnectionTimer");
        waitConnectionTimer =
                new CountDownTimer(30000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        Log.i(TAG, "startWaitConnectionTimer, finish");
                        if (activity != null && !activity.isDestroyed()) {
                            showConnectionErrorDialog();
                        }
                        waitConnectionTimer = null;
                    }
                };
        waitConnectionTimer.start();
    }

    /**
     * Three seconds after a connect, if still connected and no sync began, the saved state is
     * restored and the overlay removed; onFinish posts to the UI thread because both steps touch
     * views.
     */
    private void startCancelLoadingTimer() {
        Log.i(TAG, "startCancelLoadingTimer");
        cancelLoadingTimer =
                new CountDownTimer(3000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        Log.i(TAG, "startCancelLoadingTimer, finish");
                        if (activity != null && !activity.isDestroyed() && connected == true) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    restoreScanState();
                                    hideLoadingView();
                                }
                            });
                        }
                        cancelLoadingTimer = null;
                    }
                };
        cancelLoadingTimer.start();
    }

    /**
     * Saves state when a connection had set pausedForRestore, then dismisses every dialog, since a
     * dialog left showing when its activity goes away leaks its window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        saveScanState();

        if (connectionErrorDialog != null) {
            if (connectionErrorDialog.isShowing()) {
                connectionErrorDialog.dismiss();
            }
            connectionErrorDialog = null;
        }

        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
        }

        if (finishDialog != null) {
            if (finishDialog.isShowing()) {
                finishDialog.dismiss();
            }
            finishDialog = null;
        }
    }

    /**
     * Writes every parallel list plus scanMode and screenState through MapInfoJsonStore, only
     * while pausedForRestore is set.
     */
    public void saveScanState() {
        if (pausedForRestore) {
            MapInfoJsonStore mapStore = new MapInfoJsonStore(activity);
            mapStore.saveMapInfo(submapPaths, submapNames, pathPoints,
                    scanPointGroups, scanPoints, headings,
                    sessionIds, submapKeys, scanMode,
                    screenState);
            Log.e(TAG, "isPauseForRestore");
        }
    }

    /**
     * Flattens scanPointGroups into one float array plus an end offset per group: groups of 2, 0
     * and 1 spots give 6 floats and offsets [4, 4, 6], so group i ends just before offset i.
     * Starts the grid view with request code 1003.
     */
    private void openGridviewMap() {
        int[] allScanPointsIndex = new int[scanPointGroups.size()];
        ArrayList<Float> scanPointsArray = new ArrayList<>();
        for (int i = 0; i < scanPointGroups.size(); i++) {
            for (int j = 0; j < scanPointGroups.get(i).size(); j++) {
                scanPointsArray.add(scanPointGroups.get(i).get(j).x);
                scanPointsArray.add(scanPointGroups.get(i).get(j).y);
            }
            allScanPointsIndex[i] = scanPointsArray.size();
        }

        float[] allScanPoints = new float[scanPointsArray.size()];
        for (int i = 0; i < allScanPoints.length; i++) {
            allScanPoints[i] = scanPointsArray.get(i);
        }

        Intent it = new Intent();
        it.putExtra("AllScanPointsIndex", allScanPointsIndex);
        it.putExtra("AllScanPoints", allScanPoints);
        it.putExtra("BitmapPathList", submapPaths);
        it.putExtra("BitmapNameList", submapNames);

        Bundle bundle = new Bundle();
        bundle.putDouble("Compass_angle", compassAngle);
        bundle.putBoolean("isEnableCompass", compassEnabled);
        bundle.putBoolean("isDisableAddMap", disableAddMap);
        it.putExtras(bundle);

        it.setClass(activity, MapGridviewActivity.class);
        startActivityForResult(it, 1003);
    }

    /**
     * Replaces each list with the stored one, or an empty list when absent; scanMode and
     * screenState come back as Long, defaulting to 0 and 1. A restored session always hides the
     * mode chooser.
     */
    @SuppressWarnings("unchecked")
    private void restoreScanState() {
        MapInfoJsonStore mapStore = new MapInfoJsonStore(activity);
        SparseArray<Object> restoreMapInfo;
        restoreMapInfo = mapStore.loadMapInfo();
        if (restoreMapInfo != null) {
            submapPaths = restoreMapInfo.get(mapStore.bitmapPathListKey) == null ?
                    new ArrayList<String>() : (ArrayList<String>) restoreMapInfo.get(mapStore.bitmapPathListKey);
            submapNames = restoreMapInfo.get(mapStore.bitmapNameListKey) == null ?
                    new ArrayList<String>() : (ArrayList<String>) restoreMapInfo.get(mapStore.bitmapNameListKey);
            pathPoints = restoreMapInfo.get(mapStore.pathPointListKey) == null ?
                    new ArrayList<PointF>() : (ArrayList<PointF>) restoreMapInfo.get(mapStore.pathPointListKey);
            scanPointGroups = restoreMapInfo.get(mapStore.scanPointListsKey) == null ?
                    new ArrayList<ArrayList<PointF>>() : (ArrayList<ArrayList<PointF>>) restoreMapInfo.get(mapStore.scanPointListsKey);
            scanPoints = restoreMapInfo.get(mapStore.subScanPointListKey) == null ?
                    new ArrayList<PointF>() : (ArrayList<PointF>) restoreMapInfo.get(mapStore.subScanPointListKey);
            headings = restoreMapInfo.get(mapStore.degreeListKey) == null ?
                    new ArrayList<Float>() : (ArrayList<Float>) restoreMapInfo.get(mapStore.degreeListKey);
            sessionIds = restoreMapInfo.get(mapStore.sessionIdListKey) == null ?
                    new ArrayList<Integer>() : (ArrayList<Integer>) restoreMapInfo.get(mapStore.sessionIdListKey);
            submapKeys = restoreMapInfo.get(mapStore.submapIdListKey) == null ?
                    new ArrayList<Integer>() : (ArrayList<Integer>) restoreMapInfo.get(mapStore.submapIdListKey);
            scanMode = restoreMapInfo.get(mapStore.slamModeKey) == null ?
                    0 : (int) (long) (Long) restoreMapInfo.get(mapStore.slamModeKey);
            screenState = restoreMapInfo.get(mapStore.currentPageStateKey) == null ?
                    1 : (int) (long) (Long) restoreMapInfo.get(mapStore.currentPageStateKey);

            if (((SLAMCalleeActivity) activity).actionBar != null) {
                ((SLAMCalleeActivity) activity).actionBar.hide();
            }
            modeLayout.setVisibility(View.GONE);

            // Unless the grid was open, the current pose is requested one second later through
            // slam_update_current_pose; on the grid, the grid is reopened directly with adding
            // enabled.
            if (screenState != STATE_SUBMAP) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        calleeFragment.sendMessageViaDataChannel("slam_update_current_pose");
                    }
                }, 1000);
            } else {
                disableAddMap = false;
                openGridviewMap();
            }
        }
    }

    /**
     * 1001 comes from the map viewer, 1003 from the submap grid; each result updates the compass
     * angles and lists and mostly answers the robot side with the Submap JSON list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode: " + requestCode);
        switch (requestCode) {
            case 1001:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The viewer confirmed the map: its spots move into a new group, the path
                        // and name are added as a submap, and the whole list is sent with the
                        // Submap_Sync:: prefix before the grid opens.
                        screenState = STATE_SUBMAP;
                        String path = data.getExtras().getString("BitmapPath");
                        submapPath = path;
                        compassAngle = data.getExtras().getDouble("Compass_angle");
                        // compassAngle in phone degrees becomes compassOrientation in robot
                        // radians, which each Submap below carries.
                        compassOrientation = computeZenboAngle();
                        ArrayList<PointF> scanPointList = new ArrayList<>();

                        for (int i = 0; i < scanPoints.size(); i++) {
                            scanPointList.add(scanPoints.get(i));
                        }
                        scanPointGroups.add(scanPointList);
                        scanPoints.clear();
                        addSubmap(path, data.getExtras().getString("Bitmap_name"));

                        // sessionIds decides how many entries are sent; a missing name at the same
                        // position falls back to the slam_enter_map text, the
                        // IndexOutOfBoundsException being caught.
                        ArrayList<Submap> submaps = new ArrayList<Submap>();
                        for (int i = 0; i < sessionIds.size(); i++) {
                            int sessionId = sessionIds.get(i);
                            int submapKey = submapKeys.get(i);
                            String submapName = getResources().getString(R.string.slam_enter_map);
                            try {
                                submapName = submapNames.get(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "BitmapNameList index is not same as submap size, IndexOutOfBound, " +
                                        " just give empty name");
                            }
                            Submap submap = new Submap(sessionId, submapKey, 0,
                                    submapName, null, compassOrientation);
                            submaps.add(submap);
                        }

                        try {
                            String jsonData = "Submap_Sync::" +
                                    KeywordEntryJsonWriter.toJson(submaps);
                            calleeFragment.sendMessageViaDataChannel(jsonData);
                            Log.d(TAG, "Sync name string list with Host:: " + jsonData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        disableAddMap = false;
                        openGridviewMap();
                        break;
                    case Activity.RESULT_CANCELED:
                        if (data == null || data.getExtras() == null) { // the viewer's menu exits carry no angle
                            break;
                        }
                        // A cancel with extras still updates the compass: the angle is converted
                        // and compassView is turned at once.
                        compassAngle = data.getExtras().getDouble("Compass_angle");
                        compassOrientation = computeZenboAngle();
                        compassView.setRotation((float) compassAngle);
                        break;
                    default:
                        break;
                }
                break;
            case 1003:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Saving from the grid needs a live connection; without one the
                        // connection-error dialog returns and nothing is sent. On success
                        // pausedForRestore is cleared, so nothing more is saved for restore.
                        if (connected) {
                            compassAngle = data.getExtras().getDouble("Compass_angle");
                            compassOrientation = computeZenboAngle();
                            pausedForRestore = false;
                        } else {
                            showConnectionErrorDialog();
                            return;
                        }
                        ArrayList<Submap> submaps = new ArrayList<Submap>();
                        for (int i = 0; i < sessionIds.size(); i++) {
                            int sessionId = sessionIds.get(i);
                            int submapKey = submapKeys.get(i);
                            String submapName = getResources().getString(R.string.slam_enter_map);
                            try {
                                submapName = submapNames.get(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "BitmapNameList index is not same as submap size, IndexOutOfBound, " +
                                        " just give empty name");
                            }
                            Submap submap = new Submap(sessionId, submapKey, 0,
                                    submapName, null, compassOrientation);
                            submaps.add(submap);
                        }

                        try {
                            // Same list as after the viewer, but with the Submap:: prefix.
                            String jsonData = "Submap::" +
                                    KeywordEntryJsonWriter.toJson(submaps);
                            calleeFragment.sendMessageViaDataChannel(jsonData);
                            Log.d(TAG, "Send name string list:: " + jsonData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    // Add-map from the grid returns to scanning with empty readouts and no map
                    // image; the finished submap lists are kept.
                    case MapGridviewActivity.RESULT_ADD_MAP:
                        screenState = STATE_SCAN;
                        compassAngle = data.getExtras().getDouble("Compass_angle");
                        compassOrientation = computeZenboAngle();
                        // slam_create_new_map is sent only when a map was in progress.
                        if (mapBitmap != null) {
                            calleeFragment.sendMessageViaDataChannel("slam_create_new_map");
                        }
                        resetDistance();
                        resultMapLayout.setVisibility(View.INVISIBLE);
                        distanceLastPointLayout.setVisibility(View.INVISIBLE);
                        mapView.setImageBitmap(null);
                        if (mapBitmap != null) {
                            mapBitmap.recycle();
                        }
                        mapBitmap = null;
                        mapImageString = null;
                        submapPath = null;
                        mapXyLocation.setText("");
                        break;
                    // Cancel abandons the session: nothing more is saved and
                    // slam_cancel_create_map is sent, then control falls through to default.
                    case MapGridviewActivity.RESULT_CANCEL_MAP:
                        pausedForRestore = false;
                        calleeFragment.sendMessageViaDataChannel("slam_cancel_create_map");
                    default:
                        break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Decodes the encoded image and writes it as submap_(index+1).png in the app's private submap
     * directory, returning the path, e.g. index 0 gives submap_1.png. Returns null when decoding
     * or writing fails.
     */
    private String saveSubmapFile(int index, String content) {
        ContextWrapper cw = new ContextWrapper(getContext());
        File directory = cw.getDir("submap", Context.MODE_PRIVATE);
        if (!directory.exists()) {
            directory.mkdir();
        }

        Bitmap mapBitmap = BitmapUtils.stringToBitmap(content);
        if (mapBitmap != null) {
            File mapBitmapPath = new File(directory, "submap_" + (index + 1) + ".png");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mapBitmapPath);
                // Use the compress method on the BitMap object to write image to the OutputStream
                mapBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception closeError) {
                        closeError.printStackTrace();
                    }
                }
                return null;
            }
            return mapBitmapPath.getPath();
        }
        return null;
    }

    /**
     * Runs on the UI thread and acts once per handshake, after all announced entries are in and a
     * position or no-position message has arrived.
     */
    private void checkSyncComplete() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (receivedSyncCount == expectedSyncCount &&
                        (hasPositionSync || hasNoPositionSync) && !syncDone) {
                    // Every session has a name and the last name is not null: the mode chooser is
                    // hidden and the submap grid opens with adding enabled.
                    if (sessionIds.size() == submapNames.size() && submapNames.size() != 0
                            && submapNames.get(submapNames.size() - 1) != null) {
                        Log.v(TAG, "mSLAM_Mode_layout.setVisibility(View.GONE);");
                        if (((SLAMCalleeActivity) activity).actionBar != null) {
                            ((SLAMCalleeActivity) activity).actionBar.hide();
                        }
                        modeLayout.setVisibility(View.GONE);
                        disableAddMap = false;
                        hideLoadingView();
                        openGridviewMap();
                    } else if (sessionIds.size() == 1 && submapPaths.size() == 0 && mapImageString == null) {
                        Log.v(TAG, "mSLAM_Mode_layout.setVisibility(View.Visible);");
                        hideLoadingView();
                    } else {
                        Log.v(TAG, "mSLAM_Mode_layout.setVisibility(View.GONE);");
                        if (((SLAMCalleeActivity) activity).actionBar != null) {
                            ((SLAMCalleeActivity) activity).actionBar.hide();
                        }
                        modeLayout.setVisibility(View.GONE);
                        hideLoadingView();
                    }

                    // With pose data or scan spots the map is redrawn at the fixed sync scale.
                    if (hasPositionSync | scanPoints.size() > 0) {
                        drawScanMap(SCALE_FROM_CM_TO_PIXEL);
                        hideLoadingView();
                    }
                    // Later messages of the same handshake cannot run this block again; the next
                    // sync_data_size resets it.
                    syncDone = true;
                }
            }
        });
    }

    /**
     * Phone degrees to robot radians: a = (360 - (deg - 90)) mod 360, then a / 360 * 2 pi. 0
     * degrees gives 450 mod 360 = 90, that is pi/2; 90 gives 0. Java's % keeps the sign, so inputs
     * above 450 give negative radians.
     */
    private double computeZenboAngle() {
        double translation = ((360.0 - (compassAngle - 90.0)) % 360) / 360 * 2 * Math.PI;
        Log.e("transforAngle", " phone to zenbo " + compassAngle + "  " + translation);
        return translation;
    }

    /**
     * Inverse of computeZenboAngle within one turn: pi/2 radians gives -90 + 90 = 0 degrees and 0
     * radians gives 90, so 0 degrees survives a round trip.
     */
    private double computePhoneAngle() {
        double translation = -(compassOrientation * 360.0 / 2.0 / Math.PI) + 90.0;
        Log.e("transforAngle", " zenbo to phone " + compassOrientation + "  " + translation);
        return translation;
    }

    /**
     * Asks for a name for the current map; a valid, unique name saves it as the next submap file,
     * moves its spots into a group, sends the Submap_Sync:: list and opens the grid with adding
     * disabled. Invalid input keeps the dialog open and shows a toast.
     */
    private void showNameMapDialog() {
        LayoutInflater factory = LayoutInflater.from(activity);
        final View textEntryView = factory.inflate(R.layout.slam_dialog_display, null);
        final EditText nameInput = (EditText) textEntryView.findViewById(R.id.slam_text_name);

        final TextView editMap = (TextView) textEntryView.findViewById(R.id.slam_text_map);
        editMap.setText(getString(R.string.slam_enter_map));
        nameInput.requestFocus();
        AlertDialog.Builder namingMap =
                new AlertDialog.Builder(activity);
        namingMap.setTitle(getString(R.string.slam_nameamap));
        namingMap.setMessage(getString(R.string.slam_finish_submap_warning));
        namingMap.setView(textEntryView);
        namingMap.setPositiveButton(R.string.slam_check_ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        ContextWrapper cw = new ContextWrapper(activity);
                        File directory = cw.getDir("submap", Context.MODE_PRIVATE);

                        // Clearing the private mShowing flag makes the automatic dismiss after
                        // this button click do nothing, so the dialog stays up for another try.
                        if (isNameDuplicate(nameInput)) {
                            try {
                                Field field = dialog.getClass().getSuperclass()
                                        .getDeclaredField("mShowing");
                                field.setAccessible(true);
                                // 设置mShowing值，欺骗android系统
                                field.set(dialog, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(activity, R.string.slam_nameamap_error,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            String regexString = "[\\u4E00-\\u9FA5[a-zA-Z0-9]]";
                            boolean valid = true;
                            String testString = nameInput.getText().toString();
                            for (int i = 0; i < testString.length(); i++) {
                                if (!testString.substring(i, i + 1)
                                        .matches(regexString)) {
                                    valid = false;
                                }
                            }
                            if (!valid) {
                                try {
                                    Field field = dialog.getClass().getSuperclass()
                                            .getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    // 设置mShowing值，欺骗android系统
                                    field.set(dialog, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Toast.makeText(activity, R.string.slam_nameamap_error_regx,
                                        Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                // Writes the current encoded map as submap_(submapIndex+1).png;
                                // setting mShowing back to true lets the dialog close normally
                                // after this click.
                                if (!directory.exists()) {
                                    directory.mkdir();
                                }
                                // submapIndex numbers the file; addSubmap below advances it, so
                                // the next saved map gets the following number.
                                File mapBitmapPath = new File(directory, "submap_" + (submapIndex + 1) + ".png");
                                FileOutputStream fos = null;
                                try {
                                    fos = new FileOutputStream(mapBitmapPath);
                                    // Use the compress method on the BitMap
                                    // object to
                                    // write image to the OutputStream
                                    BitmapUtils.stringToBitmap(getMapImage()).compress(Bitmap.CompressFormat.PNG, 100, fos);

                                    fos.close();
                                    Field field = dialog.getClass().getSuperclass()
                                            .getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    // 设置mShowing值，欺骗android系统
                                    field.set(dialog, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The stored name is the typed text plus the slam_enter_map text,
                                // the same form isNameDuplicate tests.
                                String submapName = nameInput.getText().toString()
                                        + getString(R.string.slam_enter_map);
                                screenState = STATE_SUBMAP;
                                submapPath = mapBitmapPath.getPath();
                                compassOrientation = computeZenboAngle();
                                ArrayList<PointF> scanPointList = new ArrayList<>();

                                for (int i = 0; i < scanPoints.size(); i++) {
                                    scanPointList.add(scanPoints.get(i));
                                }
                                scanPointGroups.add(scanPointList);
                                scanPoints.clear();

                                addSubmap(submapPath, submapName);

                                ArrayList<Submap> submaps = new ArrayList<Submap>();
                                for (int i = 0; i < sessionIds.size(); i++) {
                                    int sessionId = sessionIds.get(i);
                                    int submapKey = submapKeys.get(i);
                                    String submapNames1 = getResources().getString(R.string.slam_enter_map);
                                    try {
                                        submapNames1 = submapNames.get(i);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.e(TAG, "BitmapNameList index is not same as submap size," +
                                                " IndexOutOfBound,  just give empty name");
                                    }
                                    Submap submap = new Submap(sessionId, submapKey, 0,
                                            submapNames1, null, compassOrientation);
                                    submaps.add(submap);
                                }

                                try {
                                    String jsonData = "Submap_Sync::" +
                                            KeywordEntryJsonWriter.toJson(submaps);
                                    calleeFragment.sendMessageViaDataChannel(jsonData);
                                    Log.d(TAG, "Sync name string list with Host:: " + jsonData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                disableAddMap = true;
                                openGridviewMap();
                            }
                        }
                    }
                });

        // Cancel sets mShowing back to true so the dialog closes even if an earlier invalid try
        // had cleared it.
        namingMap.setNegativeButton(R.string.slam_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Field field = dialog.getClass().getSuperclass()
                                    .getDeclaredField("mShowing");
                            field.setAccessible(true);
                            // 设置mShowing值，欺骗android系统
                            field.set(dialog, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        namingMap.create().show();
    }

    /**
     * Returns true when the typed text with the slam_enter_map suffix equals any stored name, or
     * when the field is empty, so an empty name is rejected with the duplicate toast.
     */
    public boolean isNameDuplicate(EditText editText) {
        String test = editText.getText().toString()
                + getString(R.string.slam_enter_map);
        boolean result = false;
        for (int i = 0; i < submapNames.size(); i++) {
            if (test.equals(submapNames.get(i))) {
                result = true;
            }
        }
        if (editText.getText().toString().equals("")) {
            result = true;
        }
        return result;
    }

}
