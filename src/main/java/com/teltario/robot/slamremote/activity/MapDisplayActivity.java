/*
 * Shows a scanned map bitmap with the robot's route, current position and scan points, lets the
 * user pan and pinch-zoom it and set a compass heading, and saves it as a named submap PNG.
 * onCreate reads the map, path and scan points from the intent extras and flips their y axis.
 * scaleMapBitmap then rescales the image and all coordinates together, after which centerMap,
 * drawRoute and toggleScanPoints repaint overlays onto fresh copies of scaledBitmap.
 * MapTouchListener edits the shared image matrix and the displayWidth/displayHeight pair, and that
 * pair sizes every stroke, icon and label. The compass overlay is a second inflated view added to
 * and removed from the root layout, and Timer tasks post to main-thread handlers to make its hint
 * blink. Leaving through the buttons, menu or back key sets RESULT_CANCELED; only a successful
 * save sets RESULT_OK.
 */
package com.teltario.robot.slamremote.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.robot.slamremote.R;
import com.teltario.robot.slamremote.utils.BitmapUtils;
import com.teltario.robot.slamremote.utils.CubicEvaluator;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapDisplayActivity
        extends Activity
{
    /**
     * Map as received from the extras, never redrawn: it supplies the source size for coordinate
     * flipping and scaling, and it is the image the save dialog writes to PNG.
     */
    private Bitmap mapBitmap;
    /**
     * Image that was shown before the scan-point view replaced it, kept so that the next
     * toggleScanPoints call can put it back.
     */
    private Bitmap savedBitmap;
    private LinearLayout distanceLayout;
    private RelativeLayout locLayout;
    private RelativeLayout pointLayout;
    private TextView zoomGridText;
    private TextView zoomText;
    private TextView distanceValue;
    private View mainView;
    private ImageView hintView;
    //Compass
    private RelativeLayout compassLayout;
    private RelativeLayout compassOverlayLayout;
    private RelativeLayout touchLayout;
    private ImageView compassImage;
    private ImageView compassOverlayImage;
    private ImageView compassHintView;
    private Button keepScanButton;
    private Button finishButton;
    private Button compassOkButton;
    private View compassView;
    private TextView compassText;
    private MapTouchListener touchListener = new MapTouchListener();
    /**
     * Index passed in by the caller; the saved file name and the returned CurrentIndex both use
     * currentIndex + 1.
     */
    private int currentIndex = 0;
    /**
     * Current robot position, first in source-bitmap pixels with y flipped, then multiplied by
     * scaleMapBitmap into scaledBitmap pixels; firstX/firstY hold the start point the same way.
     */
    float currentX;
    float currentY;
    float firstX;
    float firstY;
    /**
     * Scan-point coordinates, y flipped like the path and rescaled in place by scaleMapBitmap, so
     * they share scaledBitmap's pixel space.
     */
    float[] scanXs;
    float[] scanYs;
    /**
     * Path in source-bitmap pixels with y flipped; pathIntXs/pathIntYs hold the scaled, truncated
     * copy that the spline is built from.
     */
    float[] pathXs;
    float[] pathYs;
    private String bitmapName;
    /**
     * Current position as a fraction of the map's width and height, taken before rescaling so
     * centerMap can apply it to any drawn size; x 270 on a 540-wide bitmap gives 0.5.
     */
    float locRatioX;
    float locRatioY;
    private float screenWidth;
    private float screenHeight;
    /**
     * Factor for a single zoom step, not the overall zoom; the overall zoom is always read as
     * displayHeight / mapHeight.
     */
    public float zoomScale = 1.0f;
    public float minZoom;
    public float maxZoom;
    /**
     * Holds 10 after onCreate, so each zoom button press changes the drawn height by a tenth of
     * mapHeight.
     */
    public float zoomStep;
    /**
     * Size of scaledBitmap, which is the map at zoom 1.
     */
    public float mapWidth;
    public float mapHeight;
    /**
     * Size of the map as currently drawn on screen. The ratio mapWidth / displayWidth turns screen
     * pixels into map pixels, which is how strokes, icons and text keep a fixed on-screen size at
     * any zoom.
     */
    public float displayWidth;
    public float displayHeight;
    public ProgressBar zoomBar;
    /**
     * True while the route view is shown and false while the scan-point view is shown;
     * toggleScanPoints and the touch-up handler switch on it.
     */
    public boolean isNormalView = true;
    private ImageView submapView;
    private ImageView circleView;
    private ImageView lineView;
    /**
     * Base image with no overlays; every redraw copies it onto a new canvas, and a touch-down
     * shows it bare while the finger moves.
     */
    private Bitmap scaledBitmap;
    // Switch to Map Display Actvity from other activity.
    private int switchMap = -1;
    private RelativeLayout imageLayout;
    private MenuItem leaveScanItem;
    private MenuItem finishItem;
    private MenuItem backItem;
    /**
     * Path points in scaledBitmap pixels, truncated to int; they are filled only when a location
     * was passed.
     */
    public ArrayList<Integer> pathIntXs = new ArrayList<Integer>();
    public ArrayList<Integer> pathIntYs = new ArrayList<Integer>();
    /**
     * One spline segment per pair of neighbouring path points, rebuilt by smoothPath on every
     * drawRoute call.
     */
    private List<CubicEvaluator> curveXs = new ArrayList<CubicEvaluator>();
    private List<CubicEvaluator> curveYs = new ArrayList<CubicEvaluator>();
    private ArrayList<PointF> pathPoints = new ArrayList<PointF>();
    private PointF tmpPoint = new PointF();
    private Double currentDistance;
    /**
     * True only when the path has at least two points, because the spline and smoothPath read the
     * second point.
     */
    private Boolean hasPath = false;
    /**
     * False when the extras carry no path list; drawRoute is then skipped everywhere, and the view
     * centres on the bitmap middle.
     */
    private Boolean hasLocation = true;
    /**
     * Rotation in degrees applied to the current-location arrow icon, read from the mDegreenow
     * extra.
     */
    float compassDegree = 0.0f;
    private boolean noScanPoints = false;
    private ArrayList<String> bitmapNameList = new ArrayList<String>();
    /**
     * Radius in scaledBitmap pixels of the circles around the start and current positions;
     * scaleMapBitmap replaces the initial 200 with fitScale * 60.
     */
    float locRadius = 200.0f;
    /**
     * Label size in screen pixels; createLabelPaint converts it to map pixels for the current
     * zoom.
     */
    int labelTextSize = 28;
    private boolean isEnableCompass = false;// compass
    private CompassTouchListener compassTouchListener = new CompassTouchListener();
    /**
     * Heading in degrees, from 0 up to 360, measured clockwise on screen from straight up. It is
     * set by dragging on the compass overlay and returned to the caller in Compass_angle.
     */
    private double compassAngle;
    /**
     * Scratch points for calcAngle, overwritten on every compass move event.
     */
    private PointF centerPoint = new PointF();
    private PointF touchPoint = new PointF();
    private PointF northPoint = new PointF();
    /**
     * Preference flag: while it is true and the compass is enabled, onCreate shows the tap prompt
     * on the compass icon, and hiding that prompt clears the flag.
     */
    private String compassHintKey = "slam_show_compass_hint";
    private Timer compassBlinkTimer;
    private Timer hideTimer;
    private Timer timer;
    /**
     * Current opacity of the drag-arrow hint, changed in steps of 0.2 by hintAnimHandler.
     */
    private float hintAlpha = 0.0f;
    private boolean hintAlphaRising = true;
    /**
     * Preference flag for the drag-arrow hint inside the compass overlay; showCompassView clears
     * it the first time it shows the hint.
     */
    private String arrowHintKey = "slam_show_compass_hint_arrow";
    private SharedPreferences prefs;
    /**
     * Screen width divided by the source bitmap width, set in scaleMapBitmap and used for the
     * circle radius.
     */
    float fitScale;

    /**
     * Hides the ruler overlay whenever a message arrives. The no-argument Handler binds to the
     * thread that builds the activity, which is the main thread.
     */
    private Handler hideLineHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            lineView.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Receives one message per 50 ms tick from compassBlinkTimer. The timer thread only posts
     * here, so the alpha change on compassHintView runs on the main thread.
     */
    private Handler hintAnimHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (hintAlphaRising)
            {
                // The += on a float field narrows the double sum back to float.
                hintAlpha += 0.2;
            } else
            {
                hintAlpha -= 0.2;
            }
            compassHintView.setAlpha(hintAlpha);
            // At full opacity the blinking stops and scheduleHintHide waits 2.5 s. Because
            // hintAlphaRising is now false, the restarted ticks fade the hint out to 0 and then
            // back in.
            if (hintAlpha >= 1.0f)
            {
                hintAlphaRising = false;
                compassBlinkTimer.cancel();
                hideTimer.cancel();
                scheduleHintHide();
            } else if (hintAlpha <= 0.0f)
            {
                hintAlphaRising = true;
            }
        }
    };
    /**
     * Fires when the 2.5 s hide delay ends and restarts blinking on the main thread.
     */
    private Handler hintDelayHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            startHintAnimation();
        }
    };

    /**
     * Builds both layouts, reads the extras, scales and centres the map, then sets up controls for
     * the caller's mode. Order matters here: path and scan coordinates must be flipped before
     * scaleMapBitmap rescales them, and centerMap needs scaledBitmap already set in submapView.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = this.getActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // compassView is inflated without a parent; it joins mainView only when the compass icon
        // is tapped, and the OK button removes it again.
        mainView = inflater.inflate(R.layout.slam_activity_mapdisplay, null);
        compassView = inflater.inflate(R.layout.slam_view_compass, null);
        this.setContentView(mainView);

        imageLayout = (RelativeLayout) mainView.findViewById(R.id.Lay_image);
        // The listener sits on the container, but the matrix it builds is applied to submapView.
        imageLayout.setOnTouchListener(touchListener);

        pointLayout = (RelativeLayout) mainView.findViewById(R.id.RelativeLayoutpoint);
        pointLayout.setOnClickListener(new RelativeLayout.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleScanPoints();
            }
        });

        locLayout = (RelativeLayout) mainView.findViewById(R.id.RelativeLayoutloc);
        locLayout.setOnClickListener(new RelativeLayout.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                locateCurrent();
            }
        });

        submapView = (ImageView) mainView.findViewById(R.id.imageViewSubmap);
        lineView = (ImageView) mainView.findViewById(R.id.imageViewLine);
        circleView = (ImageView) mainView.findViewById(R.id.imageViewCircle);
        zoomText = (TextView) mainView.findViewById(R.id.textViewZoom);
        zoomGridText = (TextView) mainView.findViewById(R.id.textViewZoom_grid);
        zoomBar = (ProgressBar) mainView.findViewById(R.id.Zoombar);
        distanceValue = (TextView) mainView.findViewById(R.id.distance_value);
        distanceLayout = (LinearLayout) mainView.findViewById(R.id.distance_layout);
        keepScanButton = (Button) mainView.findViewById(R.id.btn_keepscan);
        finishButton = (Button) mainView.findViewById(R.id.btn_finish);
        compassLayout = (RelativeLayout) mainView.findViewById(R.id.layoutCompass);
        compassImage = (ImageView) mainView.findViewById(R.id.imageViewCompass);
        // Compass icon sized to two thirds of the drawable's intrinsic size, using integer
        // arithmetic; a 120×120 drawable gives 80×80.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getResources().getDrawable(R.drawable.compass).getIntrinsicWidth() * 2 / 3, getResources().getDrawable(R.drawable.compass).getIntrinsicHeight() * 2 / 3);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        compassImage.setLayoutParams(params);
        hintView = (ImageView) mainView.findViewById(R.id.compassHint);
        compassOverlayImage = (ImageView) compassView.findViewById(R.id.compassImageView);
        compassHintView = (ImageView) compassView.findViewById(R.id.imageViewCompassHint);
        compassOkButton = (Button) compassView.findViewById(R.id.compass_btn_ok);
        compassText = (TextView) compassView.findViewById(R.id.compassTextView);
        compassOverlayLayout = (RelativeLayout) compassView.findViewById(R.id.relativeLayoutCompass);

        /* zoom bound */
        maxZoom = 2.0f;
        // Overall zoom is measured as displayHeight / mapHeight and kept between 1 and 2.
        minZoom = 1.0f;
        zoomStep = 1.1f;
        // 1.1 becomes 1 / 0.1 = 10; onClickp divides mapHeight by this, giving 100 px per step on
        // a 1000 px map.
        zoomStep = 1 / (zoomStep - 1);

        Bundle bundle = getIntent().getExtras();

        // Without extras nothing is loaded and mapBitmap stays null; only the mode switch and the
        // button wiring below run.
        if (bundle != null)
        {
            isEnableCompass = bundle.getBoolean("isEnableCompass");
            compassAngle = 0;
            compassAngle = bundle.getDouble("Compass_angle");
            // An encoded map string takes priority over a file path.
            if (bundle.getString("Bitmap_map") != null)
            {
                mapBitmap = BitmapUtils.stringToBitmap(bundle.getString("Bitmap_map"));
            } else if (bundle.getString("BitmapPath") != null)
            {
                mapBitmap = BitmapUtils.loadBitmap(bundle.getString("BitmapPath"));
            }
            if (bundle.getString("BitmapName") != null)
            {
                bitmapName = bundle.getString("BitmapName");
            } else
            {
                bitmapName = "";
            }
            currentDistance = bundle.getDouble("Current_Distance");
            if (currentDistance == null)
            {
                currentDistance = 0.0;
            }
            // The default list holds a single empty entry, so isNameDuplicate always has one
            // element to compare against.
            bitmapNameList = bundle.getStringArrayList("BitmapNameList");
            if (bitmapNameList == null)
            {
                bitmapNameList = new ArrayList<String>();
                String bitmapNameString = new String();
                bitmapNameList.add(bitmapNameString);
            }
            currentIndex = bundle.getInt("CurrentIndex");
            if (bundle.getParcelableArrayList("mPathList") != null)
            {
                // Each point's y is mirrored against the bitmap height, because the bitmap's y
                // axis runs downward; on a 400 px high map a y of 100 becomes 300.
                pathPoints = bundle.getParcelableArrayList("mPathList");
                compassDegree = bundle.getFloat("mDegreenow");
                pathXs = new float[pathPoints.size()];
                pathYs = new float[pathPoints.size()];

                for (int i = 0; i < pathPoints.size(); i++)
                {
                    tmpPoint = pathPoints.get(i);
                    float tmpeight = mapBitmap.getHeight();
                    pathYs[i] = tmpeight - tmpPoint.y;
                    pathXs[i] = tmpPoint.x;
                }
                // The last path point is the current position and the first is the start point.
                currentX = pathXs[pathPoints.size() - 1];
                currentY = pathYs[pathPoints.size() - 1];
                //start point
                firstX = pathXs[0];
                firstY = pathYs[0];
                Log.e("startPointtt", "(ROBIN)     Zenbo_posX : " + currentX + " Zenbo_posY : " + currentY + " Zenbo_posX_second : " + firstX + "Zenbo_posX_second : " + firstY);
                // A single point gives no segment to draw, so the route is drawn only from two
                // points upward.
                if (pathPoints.size() <= 1)
                {
                    hasPath = false;
                } else
                {
                    hasPath = true;
                }
            } else
            {
                // Without a path, the current position is set to the bitmap middle so centerMap
                // has something to centre on, and the distance readout is hidden.
                hasLocation = false;
                currentX = mapBitmap.getWidth() / 2;
                currentY = mapBitmap.getHeight() / 2;
                distanceLayout.setVisibility(View.INVISIBLE);
            }
            // The array holds x, y pairs; with a map height of 100, [10, 20, 30, 40] gives (10,
            // 80) and (30, 60).
            float[] points = bundle.getFloatArray("ScanPoints");
            if (points != null)
            {
                scanXs = new float[points.length / 2];
                scanYs = new float[points.length / 2];
                int index = 0;
                for (int i = 0; i < points.length; i += 2)
                {
                    scanXs[index] = points[i];
                    int tmpHeight = mapBitmap.getHeight();
                    scanYs[index] = tmpHeight - points[i + 1];
                    index++;
                }
                // An empty array leaves zero-length coordinate arrays and hides the scan-point
                // button in mode 2003.
                if (points.length == 0)
                {
                    noScanPoints = true;
                }
            } else
            {
                // A single dummy point at the origin keeps the arrays non-empty for the scaling
                // loop.
                scanXs = new float[1];
                scanYs = new float[1];
                scanXs[0] = 0;
                scanYs[0] = 0;
                noScanPoints = true;
            }
            if (mapBitmap != null)
            {
                // draw map and center
                scaledBitmap = scaleMapBitmap();
                // scaleMapBitmap also rescales currentX/Y, firstX/Y, the path and the scan points
                // in place. It runs only here, before mapWidth is read; displayWidth then starts
                // equal to mapWidth, so zoom starts at 1.
                submapView.setImageBitmap(scaledBitmap);
                mapWidth = scaledBitmap.getWidth();
                mapHeight = scaledBitmap.getHeight();
                displayWidth = mapWidth;
                displayHeight = mapHeight;
                centerMap();
            }

        }

        if (bundle != null)
        {
            // getInt yields 0 when the key is missing, and 0 falls to the default branch.
            switchMap = bundle.getInt("Switch_map");
        }
        Log.d("MapDisplayActivity", "Switch_map =" + switchMap);
        switch (switchMap)
        {
            // Mode logged as MAP_DISPLAY_POINTS: a view-only screen with no locate, keep-scan or
            // finish controls. The compass is placed under an alignment anchor 160 px down, and
            // the map name is the title with an up arrow.
            case 2003:
                Log.d("MapDisplayActivity", "FlowControlUtil.MAP_DISPLAY_POINTS");
                locLayout.setVisibility(View.INVISIBLE);
                if (noScanPoints)
                {
                    pointLayout.setVisibility(View.INVISIBLE);
                } else
                {
                    pointLayout.setVisibility(View.VISIBLE);
                }
                keepScanButton.setVisibility(View.INVISIBLE);
                finishButton.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams paramsOverlay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsOverlay.setMargins(0, 160, 0, 0);
                paramsOverlay.addRule(RelativeLayout.ALIGN_START, R.id.button_for_aligncompass);
                paramsOverlay.addRule(RelativeLayout.ALIGN_END, R.id.button_for_aligncompass);
                compassLayout.setLayoutParams(paramsOverlay);
                actionBar.setTitle(bitmapName);
                actionBar.setDisplayHomeAsUpEnabled(true);

                break;
            case 2002:
                // Mode 2002 hides only the locate button.
                locLayout.setVisibility(View.INVISIBLE);

                break;
            case 2001:
                // Mode logged as MAP_DISPLAY_LOCATION hides the action bar and the grid-mode zoom
                // text.
                Log.d("MapDisplayActivity", "FlowControlUtil.MAP_DISPLAY_LOCATION");
                actionBar.hide();
                zoomGridText.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
        timer = new Timer();
        // Continue scanning returns RESULT_CANCELED carrying the current compass angle, the same
        // as the back key.
        keepScanButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d("MapDisplayActivity", "onClick btn_keepscan: ");
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putDouble("Compass_angle", compassAngle);
                intent.putExtras(bundle);
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });
        finishButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d("MapDisplayActivity", "onClick btn_finish: ");
                String title = getString(R.string.slam_nameamap);
                String msg = getString(R.string.slam_finish_submap_warning);
                showSaveDialog(title, msg);
            }
        });
        // Compass listeners are attached only when the caller enabled the compass; otherwise the
        // icon just shows the passed angle.
        if (isEnableCompass)
        {
            compassImage.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Log.d("MapDisplayActivity", "setCompassView: ");
                    showCompassView();
                }
            });
            compassOkButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Log.d("MapDisplayActivity", "onClick buttonCompass: ");
                    // Both timers already exist at this point, because this button is reachable
                    // only inside the overlay that showCompassView opened.
                    compassBlinkTimer.cancel();
                    hideTimer.cancel();
                    ((RelativeLayout) mainView).removeView(compassView);
                    // After the overlay is removed, the chosen heading is applied to the small
                    // compass icon on the main screen.
                    rotateLayout((float) compassAngle, compassLayout);
                    if (switchMap == 2003)
                    {
                        // In mode 2003 the angle is also written straight into
                        // MapGridviewActivity's static field.
                        MapGridviewActivity.compassAngle = compassAngle;
                    }
                }
            });
        }
        rotateLayout((float) compassAngle, compassLayout);
        if (isEnableCompass)
        {
            touchLayout = (RelativeLayout) compassView.findViewById(R.id.relativeLayout);
            touchLayout.setOnTouchListener(compassTouchListener);
        }
        prefs = getSharedPreferences("share", MODE_PRIVATE);
        // First-run prompt. post defers it until compassLayout has been laid out, because
        // showCompassHint takes a snapshot of that view.
        if (prefs.getBoolean(compassHintKey, true) && isEnableCompass)
        {
            compassLayout.post(new Runnable()
            {
                @Override
                public void run()
                {
                    showCompassHint();
                }
            });
        }

    }

    /**
     * Back is treated like continuing to scan: RESULT_CANCELED with the compass angle, so the
     * caller keeps the heading the user set.
     */
    public void onBackPressed()
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putDouble("Compass_angle", compassAngle);
        intent.putExtras(bundle);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();

    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the timers and flushing queued handler messages stops blink ticks from
        // touching views after the activity is gone. The null checks cover the case where the
        // compass overlay was never opened.
        if (compassBlinkTimer != null)
        {
            compassBlinkTimer.cancel();
        }
        if (hideTimer != null)
        {
            hideTimer.cancel();
        }
        hintAnimHandler.removeCallbacksAndMessages(null);
        hintDelayHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.hc_activiy_mapdisplay_menu, menu);
        leaveScanItem = menu.findItem(R.id.LeaveScan);
        // All three items are pinned to the action bar; back starts hidden, and mode 2003 hides
        // the other two as well.
        leaveScanItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        finishItem = menu.findItem(R.id.finish);
        finishItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        backItem = menu.findItem(R.id.back);
        backItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        backItem.setVisible(false);

        if (switchMap == 2003)
        {
            finishItem.setVisible(false);
            leaveScanItem.setVisible(false);
            backItem.setVisible(false);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        String title = getString(R.string.slam_nameamap);
        String msg = getString(R.string.slam_finish_submap_warning);

        // Finish opens the save dialog. Leave, back and home all return RESULT_CANCELED, but
        // unlike the back key and the keep-scan button they put no compass angle in the intent.
        if (id == R.id.finish)
        {
            showSaveDialog(title, msg);
            return true;
        } else if (id == R.id.LeaveScan)
        {
            Intent intent = new Intent();
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
            return true;
        } else if (id == R.id.back)
        {
            Intent intent = new Intent();
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
            return true;
        } else if (id == android.R.id.home)
        {
            Intent intent = new Intent();
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * Event
     */
    public void onClickp(View view)
    {
        // Zoom-in step that grows the drawn height by mapHeight / zoomStep. With mapHeight 1000
        // and displayHeight 1500, zoomScale = 1600 / 1500 ≈ 1.067, so each step is a fixed tenth
        // of the base height rather than a fixed ratio.
        zoomScale = (displayHeight + mapHeight / zoomStep) / displayHeight;
        applyZoom();
    }

    public void onClickm(View view)
    {
        // Zoom-out step mirroring onClickp; with the same sizes, zoomScale = 1400 / 1500 ≈ 0.933.
        zoomScale = (displayHeight - mapHeight / zoomStep) / displayHeight;
        applyZoom();
    }

    public void applyZoom()
    {
        // After clamping, the current matrix is scaled about the centre of the base map size and
        // the tracked display size is multiplied to match. The touch listener's matrix is
        // replaced, so the next drag starts from the zoomed state.
        clampZoom();
        Matrix matrix = new Matrix();
        matrix.set(submapView.getImageMatrix());
        matrix.preScale(zoomScale, zoomScale, mapWidth / 2, mapHeight / 2);
        displayHeight *= zoomScale;
        displayWidth *= zoomScale;
        touchListener.matrix = matrix;
        submapView.setImageMatrix(matrix);
        updateZoomText();
    }

    public void clampZoom()
    {
        // A step outward is dropped by setting zoomScale to 1 once the current ratio already sits
        // at a bound; the small tolerances absorb float drift at exactly 1 or 2. At ratio 2 with
        // zoomScale 1.1, the step becomes 1.
        if ((displayHeight / mapHeight < minZoom + 0.0001f) && zoomScale < 1)
        {
            zoomScale = 1;
        } else if ((displayHeight / mapHeight > maxZoom - 0.00001f) && zoomScale > 1)
        {
            zoomScale = 1;
        }
    }

    /*
     * View Control
     */
    public void locateCurrent()
    {
        Log.d("MapDisplayActivity", "onClickloc: ");
        // Recentres on the robot and redraws the route, then lays the full-screen ruler on top.
        // isNormalView is set so that the next touch-up treats the route view as the current one.
        centerMap();
        drawLocationOverlay();
        isNormalView = true;
    }

    private void updateDisplaySize()
    {
        // Reads the on-screen map size from the drawable bounds and the matrix scale; bounds 1134
        // wide at scale 2 give a displayWidth of 2268.
        Matrix matrix = new Matrix();
        matrix.set(submapView.getImageMatrix());
        Rect rect = submapView.getDrawable().getBounds();
        float scaleX = 0;
        float scaleY = 0;
        float getMatrix[] = new float[9];
        matrix.getValues(getMatrix);
        scaleX = getMatrix[Matrix.MSCALE_X];
        scaleY = getMatrix[Matrix.MSCALE_Y];
        displayWidth = rect.width() * scaleX;
        displayHeight = rect.height() * scaleY;
    }

    public void toggleScanPoints()
    {
        // The first call swaps the route view for a dimmed map with numbered, connected scan
        // points; the next call restores the route view. All sizes use mapWidth / displayWidth, so
        // the drawing matches the current zoom and must be rebuilt after zooming.
        Log.d("MapDisplayActivity", "drawScanPoints: ");
        lineView.setVisibility(View.INVISIBLE);
        Paint localPaint = new Paint();
        localPaint.setStyle(Paint.Style.STROKE);
        if (isNormalView)
        {
            // Keeps the currently shown image so the second call can restore it.
            savedBitmap = ((BitmapDrawable) submapView.getDrawable()).getBitmap();
            Bitmap whiteBoard = Bitmap.createBitmap((int) mapWidth, (int) (mapHeight),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(whiteBoard);
            canvas.drawBitmap(scaledBitmap, 0, 0, null);
            Paint mPaint = new Paint();
            // A translucent dark layer over the map makes the dots and lines stand out.
            mPaint.setColor(0x4C000000);
            canvas.drawRect(0, 0, (int) mapWidth, (int) mapHeight, mPaint);

            // Dot icons are shrunk by mapWidth / displayWidth so they keep their native size on
            // screen at the current zoom.
            Bitmap bitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.slam_showscandot_loactions));
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();

            Bitmap firstDot = scaleBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.slam_showscandot_firstloaction));
            float firstW = firstDot.getWidth();
            float firsth = firstDot.getHeight();

            Paint textPaint1 = createLabelPaint(true);
            Paint textPaint = createLabelPaint(false);

            Paint.FontMetrics fm = textPaint1.getFontMetrics();
            float textH = fm.bottom - fm.top;

            Paint mPaint2 = new Paint();
            mPaint2.setColor(0x9903C4B4);
            // A stroke of 4 screen pixels expressed in map pixels; at zoom 2 it is 2.
            mPaint2.setStrokeWidth(4 * (mapWidth / (displayWidth)));
            mPaint2.setAntiAlias(true);
            for (int i = 0; i < scanXs.length; i++)
            {
                if (i != 0)
                {
                    // Length of the segment between consecutive scan points; the line is drawn
                    // trimmed so that it begins and ends under the dot icons.
                    float value = (float) Math.sqrt(
                            Math.pow(scanXs[i] - scanXs[i - 1], 2) + Math.pow(scanYs[i]
                                    - scanYs[i - 1], 2));
                    // connect the dots, leaving out the part covered by the dot bitmaps
                    float leftstart = scanXs[i - 1] + (firstW - (4 * (mapWidth / (displayWidth)))) / 2 * (scanXs[i] - scanXs[i - 1]) / value;
                    // Each end moves toward the other by half the dot size less the stroke. With
                    // points (0,0) and (30,40), value 50, firstW 24 and stroke 4, the offset is
                    // 10, so the line runs from (6,8) to (24,32).
                    float top = scanYs[i - 1] + (firsth - (4 * (mapWidth / (displayWidth)))) / 2 * (scanYs[i] - scanYs[i - 1]) / value;
                    float leftstop = scanXs[i] + (firstW - (4 * (mapWidth / (displayWidth)))) / 2 * (scanXs[i - 1] - scanXs[i]) / value;
                    float bottom = scanYs[i] + (firsth - (4 * (mapWidth / (displayWidth)))) / 2 * (scanYs[i - 1] - scanYs[i]) / value;

                    canvas.drawLine(leftstart, top, leftstop,
                            bottom,
                            mPaint2);

                }
            }
            // Dots are drawn after the lines so they cover the trimmed line ends. The first and
            // last points use the start-dot icon with white labels, the rest use the normal icon
            // with cyan labels, numbered from 1.
            for (int i = 0; i < scanXs.length; i++)
            {
                // A quarter of the text height moves the baseline down so the number sits roughly
                // centred on the dot.
                int bounder = (int) (textH / 4);
                int iPlus = i + 1;
                String currents = String.valueOf(iPlus);
                if (i == scanXs.length - 1 || i == 0)
                {
                    canvas.drawBitmap(firstDot, scanXs[i] - firstW / 2,
                            (scanYs[i] - firsth / 2), localPaint);
                    canvas.drawText(currents, scanXs[i] + 0,
                            scanYs[i] + bounder, textPaint1);
                } else
                {
                    canvas.drawBitmap(bitmap, scanXs[i] - w / 2,
                            scanYs[i] - h / 2, localPaint);
                    canvas.drawText(currents, scanXs[i] + 0,
                            scanYs[i] + bounder, textPaint);
                }
            }


            // save followed at once by restore leaves the canvas state unchanged.
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            submapView.setImageBitmap(whiteBoard);
            isNormalView = false;
        } else
        {
            // The second call restores the saved image and, when a location exists, repaints the
            // route over a fresh copy of the base map.
            submapView.setImageBitmap(savedBitmap);
            isNormalView = true;
            if (hasLocation)
            {
                drawRoute();
            }
        }
    }

    private AlertDialog showSaveDialog(String title, String msg)
    {
        // Asks for a map name and, once it passes the checks, writes the source map as PNG and
        // returns its path with RESULT_OK. The dialog's internal mShowing flag is toggled by
        // reflection, so a rejected name leaves the dialog open for correction.
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.slam_dialog_display, null);
        final EditText nameEdit = (EditText) layout.findViewById(R.id.slam_text_name);
        final TextView mapTitle = (TextView) layout.findViewById(R.id.slam_text_map);
        mapTitle.setText(getString(R.string.slam_enter_map));
        nameEdit.requestFocus();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setView(layout);
        builder.setPositiveButton(R.string.slam_check_ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Log.d("MapDisplayActivity", "onClick:builder.setPositiveButton ");
                        ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
                        // Maps go into the app-private directory named submap.
                        File subDirectory = contextWrapper.getDir("submap", Context.MODE_PRIVATE);
                        // The checks run in order: duplicate or empty name, then the character
                        // set, then the file write.
                        if (isNameDuplicate(nameEdit))
                        {
                            try
                            {
                                // keep the dialog open
                                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                // Setting mShowing to false in the dialog's superclass makes the
                                // dismiss that follows the button click treat the dialog as
                                // already hidden, so it stays on screen.
                                field.setAccessible(true);
                                field.set(dialog, false);
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            Toast.makeText(MapDisplayActivity.this, R.string.slam_nameamap_error, Toast.LENGTH_SHORT).show();

                        } else
                        {
                            String inputString = nameEdit.getText().toString();
                            Boolean isValid = true;
                            for (int i = 0; i < inputString.length(); i++)
                            {
                                int j = i + 1;
                                // Each character is tested alone against a class made of the given
                                // Unicode range, ASCII letters and digits; a single miss rejects
                                // the whole name, so spaces and punctuation are refused.
                                if (!inputString.substring(i, j).matches("[\\u4E00-\\u9FA5[a-zA-Z0-9]]"))
                                {
                                    isValid = false;
                                }
                            }
                            if (!isValid)
                            {
                                try
                                {
                                    // keep the dialog open
                                    Field field = dialog.getClass().getSuperclass()
                                            .getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    field.set(dialog, false);
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                Toast.makeText(MapDisplayActivity.this, R.string.slam_nameamap_error_regx, Toast.LENGTH_SHORT).show();
                            } else
                            {
                                if (!subDirectory.exists())
                                {
                                    subDirectory.mkdir();
                                }
                                // The file name uses currentIndex + 1; with currentIndex 2 it is
                                // submap_3.png, and 3 is also returned as CurrentIndex.
                                File mapPicture = new File(subDirectory,
                                        "submap_" + (currentIndex + 1) + ".png");

                                boolean saved = false;
                                try
                                {
                                    FileOutputStream mapOut = new FileOutputStream(mapPicture);
                                    // The unscaled source map is written, with no route or scan
                                    // overlays.
                                    mapBitmap.compress(Bitmap.CompressFormat.PNG, 100,
                                            mapOut);
                                    mapOut.close();
                                    saved = true;
                                    // let the dialog close
                                    Field field = dialog.getClass().getSuperclass()
                                            .getDeclaredField("mShowing");
                                    // The flag is set back only after a successful write, which
                                    // undoes any false left by an earlier rejected name.
                                    field.setAccessible(true);
                                    field.set(dialog, true);
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                // A failed write leaves the activity open with no result set.
                                if (!saved)
                                {
                                    return;
                                }
                                ArrayList<String> labelList = new ArrayList<String>();
                                // The returned name is the typed text plus the same suffix that
                                // isNameDuplicate compares against.
                                String mapName = nameEdit.getText().toString()
                                        + getString(R.string.slam_enter_map);
                                labelList.add(mapName);
                                Intent intent = new Intent();

                                intent.setClass(MapDisplayActivity.this, MapGridviewActivity.class);
                                intent.putExtra("Label_list", labelList);
                                intent.putExtra("Bitmap_name", mapName);
                                Log.e("putExtra..", "Label_list : " + labelList + " Bitmap_name : " + mapName);
                                Bundle bundle = new Bundle();
                                bundle.putString("BitmapPath", mapPicture.getPath());
                                bundle.putInt("CurrentIndex", (currentIndex + 1));
                                bundle.putDouble("Compass_angle", compassAngle);
                                intent.putExtras(bundle);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        }
                    }

                });
        builder.setNegativeButton(R.string.slam_cancel,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Resetting mShowing to true lets Cancel close the dialog even after a
                        // rejected name left it false.
                        try
                        {
                            Log.d("MapDisplayActivity", "onClick:builder.setNegativeButton");
                            Field field = dialog.getClass().getSuperclass()
                                    .getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        // getButton returns the button only once the dialog has been shown, so the disabling has
        // to come after show.
        dialog.show();
        // the positive button stays disabled while the name is empty
        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(false);
        nameEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Whitespace-only text keeps OK disabled, but a name with inner spaces is still
                // enabled and is then refused by the character check.
                if (editable.toString().trim().isEmpty())
                {
                    button.setEnabled(false);
                } else
                {
                    button.setEnabled(true);
                }
            }
        });

        return builder.create();
    }

    public void centerMap()
    {
        // Moves the map so the point at locRatioX/locRatioY lands on the screen centre, then
        // redraws the route. The image matrix jumps to its final place at once, while a spring on
        // the view's position makes the move look like a slide.
        Matrix matrix = new Matrix();
        matrix.set(submapView.getImageMatrix());
        Rect rect = submapView.getDrawable().getBounds();
        float transX = 0;
        float scaleX = 0;
        float transY = 0;
        float scaleY = 0;
        float getMatrix[] = new float[9];
        matrix.getValues(getMatrix);
        transX = getMatrix[Matrix.MTRANS_X];
        transY = getMatrix[Matrix.MTRANS_Y];
        scaleX = getMatrix[Matrix.MSCALE_X];
        scaleY = getMatrix[Matrix.MSCALE_Y];
        // 获取手机屏幕的大小     
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen centre, computed by integer division of the pixel counts.
        float width = dm.widthPixels / 2;
        float height = dm.heightPixels / 2;
        // While the drawable bounds are still empty, the translation uses the base map size and is
        // applied directly, without animation.
        if (rect.width() == 0)
        {
            matrix.postTranslate(width - mapWidth * (locRatioX), height
                    - mapHeight * (locRatioY));
        } else
        {

            // The shift that brings the target point under the centre. Half width 540, transX 0,
            // scale 1, drawn width 1134 and ratio 0.5 give rebX = 540 − 567 = −27.
            final float rebX = width - transX - rect.width() * scaleX * (locRatioX);
            final float rebY = height - transY - rect.height() * scaleY * (locRatioY);
            matrix.postTranslate(rebX, rebY);

            // The matrix already holds the final position, so the spring offsets the view by −rebX
            // at value 0 and eases the offset to 0 at value 1.
            Spring translateAnimation = SpringSystem.create().createSpring();
            translateAnimation.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(40.0, 7.0));
            translateAnimation.addListener(new SimpleSpringListener()
            {
                @Override
                public void onSpringUpdate(Spring spring)
                {
                    float value = (float) spring.getCurrentValue();
                    submapView.setX(-rebX + rebX * value);
                    submapView.setY(-rebY + value * rebY);
                }
            });
            translateAnimation.setEndValue(1.0);
        }
        // Sharing this matrix with the touch listener makes the next drag continue from here.
        touchListener.matrix = matrix;
        submapView.setImageMatrix(matrix);
        updateZoomText();
        if (hasLocation)
        {
            drawRoute();
        }
    }

    /*
     * Draw overlay
     */
    public void updateZoomText()
    {
        // The percentage comes from the drawn height. The progress value is taken before clamping:
        // displayHeight 1500 over mapHeight 1000 gives 150 % and progress 100.
        double zoom = displayHeight * 100 / mapHeight;
        int percent = (int) (zoom) - 50;
        // Only the displayed text is clamped to the 100 to 200 range.
        if (zoom >= maxZoom * 100)
        {
            zoom = maxZoom * 100;
        } else if (zoom <= minZoom * 100)
        {
            zoom = minZoom * 100;
        }

        String zoomString = getString(R.string.slam_zoom) + " : "
                + (int) Math.rint(zoom) + " % ";
        zoomText.setText(zoomString);
        zoomGridText.setText(zoomString);
        zoomBar.setProgress(percent);
    }

    public void drawLocationOverlay()
    {
        // Lays a full-screen ruler on lineView with a crosshair through the screen centre, tick
        // marks, distance labels, the heading arrow and a circle of radius locRadius. All sizes
        // are converted to screen pixels so they line up with the map at the current zoom.
        submapView.setImageBitmap(scaledBitmap);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float width = dm.widthPixels;
        float height = dm.heightPixels;
        Bitmap target = Bitmap.createBitmap((int) width, (int) height,
                Bitmap.Config.ARGB_8888);
        Canvas localCanvas = new Canvas(target);
        Paint localPaint = new Paint();

        localPaint.setColor(Color.WHITE);
        localPaint.setStyle(Paint.Style.FILL);
        localPaint.setStrokeWidth(1);
        localPaint.setShadowLayer(1f, 0, 0, Color.CYAN);
        float top = 0;
        float bottom = height + top;
        localCanvas.drawLine(0, (top + bottom) / 2, width, (top + bottom) / 2,
                localPaint);
        float left = width / 2;

        localCanvas.drawLine(width / 2, 0, width / 2, height, localPaint);
        // locRadius converted to screen pixels; with locRadius 120 at zoom 2, the ruler's
        // half-length is 240 px.
        float labelLeft = -locRadius / (mapWidth / (displayWidth));
        float textleft = labelLeft;
        // segmentation Line
        while (textleft < locRadius / (mapWidth / (displayWidth)))
        {
            // Minor ticks every twentieth of that radius from the left end, each a twentieth of
            // the radius tall.
            localCanvas.drawLine(left + textleft, (top + bottom) / 2, left
                            + textleft, (top + bottom) / 2
                            - (locRadius / (mapWidth / (displayWidth))) / 20,
                    localPaint);
            textleft = textleft + (locRadius / (mapWidth / (displayWidth))) / 20;
        }
        // Major ticks every half radius starting at −radius. Labels start at −3 and step by 1.5,
        // each shown as its absolute value × 100, so they read 300, 150, 0, 150, 300, each
        // followed by the cm string.
        float labelValue = -3f;
        // segmentation in Line
        while (labelLeft <= locRadius / (mapWidth / (displayWidth)))
        {
            Paint textPaint = new Paint();
            textPaint.setTextSize(getResources().getDimension(R.dimen.slam_mapdisplay_circle_text_font));
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setColor(Color.WHITE);
            textPaint.setShadowLayer(1f, 0, 0, Color.CYAN);
            textPaint.setTextAlign(Paint.Align.CENTER);
            String numText = String.valueOf((int) (Math.abs(labelValue) * 100))
                    + getString(R.string.slam_cm);
            localPaint.setStrokeWidth(2);
            localCanvas.drawLine(left + labelLeft, (top + bottom) / 2, left
                            + labelLeft, (top + bottom) / 2
                            - locRadius / (mapWidth / (displayWidth)) / 10,
                    localPaint);
            localCanvas.drawText(numText, left + labelLeft, (bottom - top) / 2
                    - (locRadius / (mapWidth / (displayWidth))) / 5, textPaint);
            localPaint.setStrokeWidth(1);
            labelLeft = labelLeft + (locRadius / (mapWidth / (displayWidth))) / 2;
            labelValue = (float) (labelValue + 1.5);
        }

        // The arrow is rotated by compassDegree, shrunk by scaleBitmap and then grown by
        // displayWidth / mapWidth, so it ends near its native screen size at the screen centre.
        Bitmap bitmap = scaleBitmap(rotateBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.slam_nowlocation_center), compassDegree));
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        // Make paramater setting
        Matrix matrix = new Matrix();
        float scale = displayWidth / mapWidth;
        matrix.postScale(scale, scale);
        Bitmap btnewbmp = Bitmap.createBitmap(bitmap, 0, 0, (int) w, (int) h,
                matrix, true);
        localCanvas.drawBitmap(btnewbmp, left - w * scale / 2, (top
                + bottom) / 2 - h * scale / 2, localPaint);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xFF00FFF0);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        mPaint.setShadowLayer(5f, 0, 0, 0x7F00FFF0);
        localCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // The circle's radius equals the ruler's half-length, because scale is the inverse of the
        // map-per-screen ratio.
        localCanvas.drawCircle(left, (top + bottom) / 2, locRadius * scale,
                mPaint);
        localCanvas.save(Canvas.ALL_SAVE_FLAG);
        localCanvas.restore();
        // The ruler is a screen-sized image outside the map matrix, so any touch hides it again.
        lineView.setVisibility(View.VISIBLE);
        lineView.setImageBitmap(target);
    }

    /**
     * Builds spline segments from copies of pathIntXs/pathIntYs, with the first point pulled
     * forward to the rim of the start dot so the line doesn't cross the icon. It reads the second
     * point, so it needs at least two; drawRoute calls it only when hasPath is true.
     */
    public void smoothPath()
    {
        ArrayList<Integer> mPathIntXs = new ArrayList<Integer>(pathIntXs);
        ArrayList<Integer> mPathIntYs = new ArrayList<Integer>(pathIntYs);
        Bitmap bitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.slam_showscandot_loactions));
        // r is half of the 4-screen-pixel route stroke, in map pixels. gap is the dot's half
        // width less that, so the line starts under the dot's rim. Worked: mapWidth 1134 and
        // displayWidth 2268 give r = 1.
        float r = 2 * mapWidth / displayWidth;
        float gap = bitmap.getWidth() / 2 - r;
        int dx = pathIntXs.get(1) - pathIntXs.get(0);
        int dy = pathIntYs.get(1) - pathIntYs.get(0);
        // The length is truncated to an int. A first segment shorter than gap leaves the start
        // point where it is.
        float value = (int) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
        // let the path start at the edge of the start dot
        if (value >= gap)
        {
            // With gap 9, dx 30 and dy 40, the length is 50, so the start moves by (5.4, 7.2) and
            // is truncated to whole pixels.
            int x = (int) (pathIntXs.get(0) + dx * gap / value);
            int y = (int) (pathIntYs.get(0) + dy * gap / value);
            mPathIntXs.set(0, x);
            mPathIntYs.set(0, y);
        }
        // The same spline is solved separately for x and for y, with the point index as the shared
        // parameter.
        curveXs = computeSpline(mPathIntXs);
        curveYs = computeSpline(mPathIntYs);
    }

    /*
     * Auxiliary
     */
    public Bitmap scaleMapBitmap()
    {
        // Scales the source map so its width fills the screen plus 5 %, then converts the stored
        // position, path and scan points into the new pixel space. It multiplies the scan arrays
        // in place, so a second call would scale them twice.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float bitWidth = mapBitmap.getWidth();
        float bitHeight = mapBitmap.getHeight();
        float width = dm.widthPixels;
        int height = dm.heightPixels;

        // A 540 px source on a 1080 px screen gives fitScale 2, and the 1.05 factor below makes
        // the result 1134 px wide.
        fitScale = (width / bitWidth);
        // updateRadius reads fitScale, so it runs only after fitScale is set.
        updateRadius();
        Matrix matrix = new Matrix();
        matrix.set(submapView.getImageMatrix());
        matrix.postScale(fitScale * 1.05f, fitScale * 1.05f);
        Bitmap newBitMap = Bitmap.createBitmap(mapBitmap, 0, 0, (int) bitWidth, (int) bitHeight, matrix, true);
        // The ratios use the unscaled position, so they must be taken before currentX/Y are
        // multiplied a few lines down.
        locRatioX = (currentX / bitWidth);
        locRatioY = (currentY / bitHeight);
        // The factors come from the produced size, which createBitmap rounds to whole pixels, so
        // coordinates match the actual bitmap.
        float scaleX = ((float) newBitMap.getWidth() / bitWidth);
        float scaleY = ((float) newBitMap.getHeight() / bitHeight);
        currentX = currentX * scaleX;
        currentY = currentY * scaleY;
        //start
        firstX = firstX * scaleX;
        firstY = firstY * scaleY;
        pathIntXs = new ArrayList<Integer>();
        pathIntYs = new ArrayList<Integer>();
        // Without a location pathXs was never filled, and the path lists stay empty.
        if (hasLocation)
        {
            for (int i = 0; i < pathXs.length; i++)
            {
                pathIntXs.add((int) (pathXs[i] * scaleX));
                pathIntYs.add((int) (pathYs[i] * scaleY));
            }
        }
        for (int i = 0; i < scanXs.length; i++)
        {
            scanXs[i] = scanXs[i] * scaleX;
            scanYs[i] = scanYs[i] * scaleY;
        }
        return newBitMap;
    }

    public List<CubicEvaluator> computeSpline(ArrayList<Integer> values)
    {
        // Solves the tridiagonal system for the slope at each value of a natural cubic spline: a
        // forward sweep fills mCp and mWeights, back substitution fills mValues, and one evaluator
        // is built per neighbouring pair. It needs at least two values. Worked: values 0 and 3
        // give mCp [0.5, 2/3], weights [4.5, 3], slopes [3, 3] and zero higher coefficients, a
        // straight line.
        int valuesSize = values.size() - 1;
        float[] mCp = new float[valuesSize + 1];
        float[] mWeights = new float[valuesSize + 1];
        float[] mValues = new float[valuesSize + 1];

        // First row, 2·D0 + D1 = 3(y1 − y0), divided by its diagonal of 2.
        mCp[0] = 0.5f;
        // Interior rows, D(i−1) + 4·D(i) + D(i+1) = 3(y(i+1) − y(i−1)), with the previous row
        // already eliminated.
        for (int i = 1; i < valuesSize; i++)
        {
            mCp[i] = 1 / (4f - mCp[i - 1]);
        }
        // Last row, D(n−1) + 2·D(n) = 3(y(n) − y(n−1)).
        mCp[valuesSize] = 1 / (2f - mCp[valuesSize - 1]);

        mWeights[0] = 3 * (values.get(1) - values.get(0)) * mCp[0];
        for (int i = 1; i < valuesSize; i++)
        {
            mWeights[i] = (3 * (values.get(i + 1) - values.get(i - 1))
                    - mWeights[i - 1])
                    * mCp[i];
        }
        mWeights[valuesSize] = (3 * (values.get(valuesSize) - values.get(valuesSize - 1)) - mWeights[valuesSize - 1])
                * mCp[valuesSize];

        // Back substitution runs from the last slope down to the first.
        mValues[valuesSize] = mWeights[valuesSize];
        for (int i = valuesSize - 1; i >= 0; i--)
        {
            mValues[i] = mWeights[i] - mCp[i] * mValues[i + 1];
        }

        List<CubicEvaluator> mEvaluators = new LinkedList<CubicEvaluator>();
        for (int value = 0; value < valuesSize; value++)
        {
            // The arguments are the segment's start value, its slope and two higher coefficients;
            // the four add up to the next value, so consecutive segments meet end to end.
            mEvaluators.add(new CubicEvaluator(
                    values.get(value),
                    mValues[value],
                    3 * (values.get(value + 1) - values.get(value)) - (2 * mValues[value]) - mValues[value + 1],
                    2 * (values.get(value) - values.get(value + 1)) + mValues[value] + mValues[value + 1]));
        }
        return mEvaluators;
    }

    public void drawRoute()
    {
        // Repaints the route view: base map, smoothed route when there is one, start marker with
        // the scan-point count, current-location arrow and a circle around each. Strokes and icons
        // are converted to map pixels, and the distance label is refreshed at the end.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // A fresh canvas on each call means earlier overlays never pile up.
        Bitmap whiteBoard = Bitmap.createBitmap((int) mapWidth, (int) (mapHeight),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(whiteBoard);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawBitmap(scaledBitmap, 0, 0, null);
        if (hasPath)
        {
            Paint p = new Paint();
            p.setColor(0xFF00FFF0);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(4 * (mapWidth / (displayWidth)));
            Path path = new Path();
            // compute the spline
            smoothPath();
            // Each spline segment becomes 12 straight pieces at t = 1/12 through 12/12; a 5-point
            // path gives 4 segments and 48 lines.
            int segmentSize = 12;
            path.moveTo(curveXs.get(0).evaluate(0), curveYs.get(0).evaluate(0));
            for (int i = 0; i < curveXs.size(); i++)
            {
                for (int pathPointIndex = 1; pathPointIndex <= segmentSize; pathPointIndex++)
                {
                    float iProgress = (float) pathPointIndex / (float) segmentSize;
                    float x = curveXs.get(i).evaluate(iProgress);
                    float y = curveYs.get(i).evaluate(iProgress);

                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, p);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            submapView.setImageBitmap(whiteBoard);
        } else
        {
            // Without a route, the start marker is drawn at the current position.
            firstX = currentX;
            firstY = currentY;
        }
        Paint locationCirclePaint = new Paint();
        locationCirclePaint.setColor(0xFF00FF9C);
        locationCirclePaint.setStyle(Paint.Style.FILL);
        locationCirclePaint.setStrokeWidth(1);
        locationCirclePaint.setShadowLayer(1f, 0, 0, 0x7F00FF9C);

        Paint circlePaint = new Paint();
        circlePaint.setColor(0x4C00FFF0);
        circlePaint.setStyle(Paint.Style.STROKE);
        // Stroke of 2 screen pixels in map pixels.
        circlePaint.setStrokeWidth(2 * (mapWidth / (displayWidth)));
        circlePaint.setShadowLayer(5f, 0, 0, 0x2600FFF0);

        Bitmap bitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.slam_showscandot_loactions));
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        canvas.drawBitmap(bitmap, firstX - w / 2, firstY - h / 2, locationCirclePaint);
        canvas.drawCircle(firstX, firstY, locRadius, circlePaint);
        Paint textPaint = createLabelPaint(false);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textH = fm.bottom - fm.top;
        // The start marker's label shows the number of scan points.
        canvas.drawText(String.valueOf(scanXs.length), firstX, (firstY + (textH / 4)), textPaint);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        submapView.setImageBitmap(whiteBoard);

        Paint locationNowPaint = new Paint();
        locationNowPaint.setColor(0xFF00FFF0);
        locationNowPaint.setStyle(Paint.Style.FILL);
        locationNowPaint.setStrokeWidth(1);
        locationNowPaint.setShadowLayer(1f, 0, 0, 0x7F00FFF0);
        Bitmap bitmapNow = scaleBitmap(rotateBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.slam_nowlocation_center), compassDegree));
        float h1 = bitmapNow.getHeight();
        float w1 = bitmapNow.getWidth();
        if (hasPath)
        {
            // With a route, the arrow sits at the end of the last spline segment, which is the
            // last truncated path point.
            canvas.drawBitmap(bitmapNow, (curveXs.get(curveXs.size() - 1).evaluate(1) - w1 / 2), (curveYs.get(curveYs.size() - 1).evaluate(1) - h1 / 2), locationNowPaint);
        } else
        {
            canvas.drawBitmap(bitmapNow, (currentX - w1 / 2), (currentY - h1 / 2), locationNowPaint);
        }
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xFF00FFF0);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * (mapWidth / (displayWidth)));
        mPaint.setShadowLayer(5f, 0, 0, 0x7F00FFF0);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // The current-position circle uses locRadius in map pixels, so it grows and shrinks with
        // zoom.
        canvas.drawCircle(currentX, currentY, locRadius, mPaint);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        submapView.setImageBitmap(whiteBoard);
        updateDistanceText();
    }

    public static Bitmap rotateBitmap(Bitmap origin, float alpha)
    {
        // Rotates by alpha degrees; createBitmap sizes the result to hold the rotated bounds, so a
        // square icon at 45° comes back larger.
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(alpha);
        // rotate the origin bitmap 
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }

    public Bitmap scaleBitmap(Bitmap bitmap)
    {
        // Converts an icon's native pixel size into map pixels at the current zoom, using the
        // width ratio for both sides. At zoom 2 a 40×40 icon becomes 20×20 and shows at 40 px; no
        // filtering is applied.
        float setWidth = bitmap.getWidth() * mapWidth / displayWidth;
        float setHeight = bitmap.getHeight() * mapWidth / displayWidth;
        return Bitmap.createScaledBitmap(bitmap, (int) (setWidth), (int) (setHeight), false);
    }

    public boolean isNameDuplicate(EditText nameEdit)
    {
        // Appends the map suffix to the typed text and compares the result with every known map
        // name; a match, or a combined name that is empty, counts as a duplicate.
        boolean isDuplicate = false;
        String scanName = nameEdit.getText().toString();
        String mapName = scanName + getString(R.string.slam_enter_map);
        for (int i = 0; i < bitmapNameList.size(); i++)
        {
            if (mapName.equals(bitmapNameList.get(i)))
            {
                isDuplicate = true;
            }
        }
        if (mapName.toString().equals(""))
            isDuplicate = true;
        return isDuplicate;
    }

    private void updateDistanceText()
    {
        // Shows currentDistance × 100 truncated to an int, so 1.234 gives 123, followed by the cm
        // string; without a route it shows 0.
        if (hasPath && currentDistance != null)
        {
            distanceValue.setText((int) (currentDistance * 100) / 1
                    + " " + getString(R.string.slam_cm));
        } else
        {
            distanceValue.setText("0 " + getString(R.string.slam_cm));
        }

    }

    private void updateRadius()
    {
        Math.sqrt(Math.pow((currentX - firstX), 2)
                + Math.pow((currentY - firstY), 2));
        // The circle radius becomes 60 × fitScale map pixels, so 120 for fitScale 2.
        locRadius = (fitScale * 60);
    }

    private Paint createLabelPaint(boolean isFirst)
    {
        // Label text at labelTextSize screen pixels converted to map pixels and truncated. The
        // first and last scan points get white, the others cyan.
        Paint textPaint = new Paint();
        textPaint.setTextSize(((int) (labelTextSize * mapWidth / (displayWidth))));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        if (isFirst)
        {
            textPaint.setColor(Color.WHITE);
        } else
        {
            textPaint.setColor(Color.CYAN);
        }
        return textPaint;
    }

    /**
     * Pans with one finger and pinch-zooms with two by rebuilding the image matrix from the one
     * saved at the gesture's start. On release it repaints the overlays and springs the map back
     * when an edge has been dragged inside the view. touchMode is 0 when idle, 1 while dragging
     * and 2 while pinching.
     */
    private final class MapTouchListener implements View.OnTouchListener
    {
        // record touch mode
        private int touchMode = 0;
        // first touch position
        private PointF startPoint = new PointF();
        //matrix
        Matrix matrix = new Matrix();
        /**
         * Matrix at the start of a drag or pinch; every move rebuilds matrix from it, so movements
         * don't accumulate.
         */
        private Matrix savedMatrix = new Matrix();
        Matrix circleMatrix = new Matrix();
        // finger distance
        private float startDistance;
        // finger middle
        private PointF midPoint;

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Any touch hides the ruler overlay.
            lineView.setVisibility(View.INVISIBLE);
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                    touchMode = 1;
                    // Overlays are dropped while the finger moves, and only the plain map is
                    // shown.
                    savedMatrix.set(submapView.getImageMatrix());
                    startPoint.set(event.getX(), event.getY());
                    circleView.setVisibility(View.INVISIBLE);
                    submapView.setImageBitmap(scaledBitmap);
                    break;
                // touch over
                case MotionEvent.ACTION_UP:
                    // On release the overlays are repainted for whichever view was active. For the
                    // scan view isNormalView is reset first, so toggleScanPoints rebuilds the scan
                    // image sized for the new zoom.
                    if (hasLocation)
                    {
                        if (isNormalView)
                        {
                            drawRoute();
                        } else
                        {
                            isNormalView = true;
                            toggleScanPoints();
                        }
                    } else
                    {
                        if (!isNormalView)
                        {
                            isNormalView = true;
                            toggleScanPoints();
                        }
                    }
                    // spring the map back when it was dragged past an edge
                    Spring overSpring = SpringSystem.create().createSpring();
                    overSpring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(40.0, 7.0));
                    // Gaps between the image edges and the view edges, where a positive value
                    // means blank space on that side. With view width 1080, transX −200, scale 1
                    // and width 1134, mapRight = 1080 − 934 = 146.
                    Rect rect = submapView.getDrawable().getBounds();
                    float matrixValues[] = new float[9];
                    matrix.getValues(matrixValues);
                    final float mapTop = matrixValues[Matrix.MTRANS_Y];
                    final float mapLeft = matrixValues[Matrix.MTRANS_X];
                    final float mapRight = submapView.getWidth()
                            - (matrixValues[Matrix.MTRANS_X] + matrixValues[Matrix.MSCALE_X]
                            * rect.width());
                    final float mapBottom = submapView.getHeight()
                            - (matrixValues[Matrix.MTRANS_Y] + matrixValues[Matrix.MSCALE_Y]
                            * rect.height());
                    if (mapLeft > 0)
                    {
                        // The matrix snaps back at once, while the view offset starts at the old
                        // gap and springs to 0, so the return looks like a slide.
                        matrix.postTranslate(-mapLeft, 0);
                        submapView.setImageMatrix(matrix);
                        overSpring.addListener(new SimpleSpringListener()
                        {
                            @Override
                            public void onSpringUpdate(Spring spring)
                            {
                                float value = (float) spring.getCurrentValue();
                                submapView.setX(mapLeft - value * mapLeft);
                            }
                        });
                    }
                    if (mapTop > 0)
                    {
                        matrix.postTranslate(0, -mapTop);
                        submapView.setImageMatrix(matrix);
                        overSpring.addListener(new SimpleSpringListener()
                        {
                            @Override
                            public void onSpringUpdate(Spring spring)
                            {
                                float value = (float) spring.getCurrentValue();
                                submapView.setY(mapTop - value * mapTop);
                            }
                        });

                    }
                    if (mapRight > 0)
                    {
                        matrix.postTranslate(mapRight, 0);
                        submapView.setImageMatrix(matrix);
                        overSpring.addListener(new SimpleSpringListener()
                        {
                            @Override
                            public void onSpringUpdate(Spring spring)
                            {
                                float value = (float) spring.getCurrentValue();
                                submapView.setX(-mapRight + value * mapRight);
                            }
                        });

                    }
                    if (mapBottom > 0)
                    {
                        matrix.postTranslate(0, mapBottom);
                        submapView.setImageMatrix(matrix);
                        overSpring.addListener(new SimpleSpringListener()
                        {
                            @Override
                            public void onSpringUpdate(Spring spring)
                            {
                                float value = (float) spring.getCurrentValue();
                                submapView.setY(-mapBottom + value * mapBottom);
                            }
                        });
                    }
                    // Falls through to ACTION_POINTER_UP so the mode resets to idle.
                    overSpring.setEndValue(1.0);

                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting one of two fingers ends pinching, and the remaining finger does
                    // nothing until a new touch-down.
                    touchMode = 0;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A pinch is measured from this spacing; midPoint and savedMatrix update only
                    // when the fingers are more than 10 px apart.
                    touchMode = 2;
                    //get distance finger
                    startDistance = spacing(event);
                    if (startDistance > 10f)
                    {
                        midPoint = midPointOf(event);
                        savedMatrix.set(submapView.getImageMatrix());

                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 1)
                    {
                        float distanceX = event.getX() - startPoint.x;
                        float distanceY = event.getY() - startPoint.y;
                        matrix.set(savedMatrix);
                        matrix.postTranslate(distanceX, distanceY);
                        circleMatrix.set(circleView.getImageMatrix());
                        circleMatrix.postTranslate(distanceX, distanceY);
                    } else if (touchMode == 2)
                    {
                        float scaleDistance = spacing(event);
                        if (scaleDistance > 10f)
                        {
                            // The pinch ratio is damped to a quarter: spreading from 200 to 300 px
                            // gives 1.5, which becomes 1.125.
                            zoomScale = (scaleDistance / startDistance);
                            zoomScale = (zoomScale - 1) * 0.25f + 1;
                            if ((displayHeight / mapHeight > minZoom && displayHeight / mapHeight < maxZoom))
                            {
                                matrix.set(savedMatrix);

                            }
                            // At a bound, the baseline moves to the current matrix and spacing, so
                            // further pinching is measured from here, and this event scales
                            // nothing.
                            if ((displayHeight / mapHeight < minZoom && zoomScale < 1))
                            {
                                savedMatrix.set(submapView.getImageMatrix());
                                startDistance = scaleDistance;
                                zoomScale = 1;
                            } else if ((displayHeight / mapHeight > maxZoom && zoomScale > 1))
                            {
                                savedMatrix.set(submapView.getImageMatrix());
                                startDistance = scaleDistance;
                                zoomScale = 1;
                            } else
                            {
                                matrix.preScale(zoomScale, zoomScale, midPoint.x,
                                        midPoint.y);
                            }

                        }
                    }
                    break;
            }

            // The matrix is applied after every event, followed by the zoom label and the tracked
            // display size.
            submapView.setImageMatrix(matrix);
            updateZoomText();
            updateDisplaySize();
            return true;
        }

        private float spacing(MotionEvent event)
        {
            // Distance between the first two pointers; it is called only while two are down.
            float x = event.getX(1) - event.getX(0);
            float y = event.getY(1) - event.getY(0);
            return (float) Math.sqrt(x * x + y * y);
        }

        /**
         * Middle point of the two fingers, corrected by the current translation.
         */
        private PointF midPointOf(MotionEvent event)
        {
            Matrix matrix = new Matrix();
            matrix.set(submapView.getImageMatrix());
            float matr[] = new float[9];
            matrix.getValues(matr);
            // The pivot is given in pre-matrix coordinates for preScale. Worked: fingers centred
            // at x 500, translation −200 and matrix scale 2 give (500 + 200) / 2 = 350.
            float x = ((event.getX(1) + event.getX(0)) / 2 - matr[Matrix.MTRANS_X])
                    / matr[Matrix.MSCALE_X];
            float y = ((event.getY(1) + event.getY(0)) / 2 - matr[Matrix.MTRANS_Y])
                    / matr[Matrix.MSCALE_Y];
            return new PointF(x, y);
        }
    }

    public void rotateLayout(float rotate, RelativeLayout relativeLayout)
    {
        // Rotates the whole layout by the given degrees about its pivot.
        relativeLayout.setRotation(rotate);
    }

    public void rotateTextView(float rotate, TextView textView)
    {
        // Counter-rotates the label so it stays upright inside a rotated overlay; 90 becomes 270.
        textView.setRotation(360 - rotate);
    }

    private final class CompassTouchListener implements View.OnTouchListener
    {
        /**
         * Dragging anywhere on the overlay sets the heading from the screen centre to the finger,
         * measured from straight up, rotates the dial to match and stops the hint from blinking.
         */
        public boolean onTouch(View v, MotionEvent event)
        {
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_MOVE:
                    float x = event.getX();
                    float y = event.getY();
                    updateScreenCenter();
                    touchPoint.x = x;
                    touchPoint.y = y;
                    northPoint.x = centerPoint.x;
                    northPoint.y = 0;
                    compassAngle = calcAngle(centerPoint, touchPoint, northPoint);
                    rotateLayout((float) compassAngle, compassOverlayLayout);
                    rotateTextView((float) compassAngle, compassText);
                    compassBlinkTimer.cancel();
                    hideTimer.cancel();
                    compassHintView.setVisibility(View.INVISIBLE);
            }
            return true;
        }
    }

    private void showCompassView()
    {
        ((RelativeLayout) mainView).addView(compassView);
        rotateLayout((float) compassAngle, compassOverlayLayout);
        rotateTextView((float) compassAngle, compassText);
        prefs = getSharedPreferences("share", MODE_PRIVATE);
        boolean isShowTouchHint = prefs.getBoolean(arrowHintKey, true);
        Log.e("isShowTouchHint", "isShowTouchHint : " + isShowTouchHint);
        if (isShowTouchHint)
        {
            compassHintView.setVisibility(View.VISIBLE);

            prefs.edit().putBoolean(arrowHintKey, false).apply();
        } else
        {
            compassHintView.setVisibility(View.INVISIBLE);
        }
        hintAlpha = 0.0f;
        hintAlphaRising = true;
        compassHintView.setAlpha(hintAlpha);
        compassBlinkTimer = new Timer();
        hideTimer = new Timer();
        startHintAnimation();
    }

    private double calcAngle(PointF centerPoint, PointF touchPoint, PointF northPoint)
    {
        // Both angles come from atan2 in screen coordinates, where y grows downward, so north
        // gives −90°. A finger to the right gives (0 + 90 + 360) % 360 = 90, below gives 180, and
        // to the left gives 270.
        double startAngle = Math.atan2(northPoint.y - centerPoint.y, northPoint.x - centerPoint.x) * 180 / Math.PI;
        double endAngle = Math.atan2(touchPoint.y - centerPoint.y, touchPoint.x - centerPoint.x) * 180 / Math.PI;
        return (endAngle - startAngle + 360) % 360;
    }

    private void updateScreenCenter()
    {
        // The screen centre is recomputed from display metrics on every move, so it follows a
        // rotation of the screen.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        centerPoint.x = screenWidth / 2;
        centerPoint.y = screenHeight / 2;
    }

    private void showCompassHint()
    {
        // 44 dp converted to pixels; it is passed with a snapshot of the compass layout to
        // BitmapUtils.scaleBitmap, and the resulting image becomes the prompt target.
        float compassLayoutWidth = getResources().getDisplayMetrics().density * 44;
        Bitmap bitmapCompass = BitmapUtils.scaleBitmap(BitmapUtils.viewToBitmap(findViewById(R.id.layoutCompass)), compassLayoutWidth);
        hintView.setImageBitmap(bitmapCompass);
        hintView.setVisibility(View.VISIBLE);
        new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(this)
                .setTarget(hintView)
                .setBackgroundColour(getResources().getColor(R.color.remote_darker_green))
                .setFocalColour(getResources().getColor(R.color.remote_darker_green))
                .setPrimaryText(getString(R.string.slam_touch_compass_hint_title))
                .setPrimaryTextColour(Color.BLACK)
                .setSecondaryText(getString(R.string.slam_touch_compass_hint_content))
                .setSecondaryTextColour(Color.BLACK)
                .setOnHidePromptListener(new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.OnHidePromptListener()
                {
                    @Override
                    public void onHidePrompt(MotionEvent motionEvent, boolean insideFocal)
                    {
                        // Any way of hiding the prompt clears the flag, so it appears only once.
                        prefs.edit().putBoolean(compassHintKey, false).apply();
                    }

                    @Override
                    public void onHidePromptComplete()
                    {
                        // The snapshot is detached from the view before it is recycled, so the
                        // view never draws a recycled bitmap.
                        Drawable recycleView = hintView.getDrawable();
                        hintView.setImageBitmap(null);
                        hintView.setVisibility(View.GONE);
                        if (recycleView != null)
                        {
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) recycleView;
                            if (bitmapDrawable.getBitmap() != null)
                            {
                                bitmapDrawable.getBitmap().recycle();
                            }
                        }
                    }
                })
                .show();
    }

    private void startHintAnimation()
    {
        // A cancelled Timer can't schedule again, so a new one is created. Its 50 ms ticks only
        // send messages to hintAnimHandler instead of touching the view from the timer thread.
        compassBlinkTimer.cancel();
        compassBlinkTimer = new Timer();
        compassBlinkTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                Message message = new Message();
                message.what = 1;
                hintAnimHandler.sendMessage(message);
            }
        }, 50, 50);
    }

    private void scheduleHintHide()
    {
        // One-shot 2.5 s delay, after which hintDelayHandler restarts the blinking; a new Timer
        // replaces the cancelled one.
        hideTimer.cancel();
        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                Message message = new Message();
                message.what = 1;
                hintDelayHandler.sendMessage(message);
            }
        }, 2500);
    }

}
