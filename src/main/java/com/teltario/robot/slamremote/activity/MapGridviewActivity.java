/*
 * Shows the session's submap images and names in a grid, opens one in the viewer on a tap, and
 * ends with one of three result codes. onCreate reads the image paths, names, flat scan point
 * array, compass angle and compass flag from the starting Intent. The adapter draws each cell from
 * the two lists, and openSubmap slices the tapped submap's points out of the flat array. Every
 * button sends back the value compassAngle holds at the moment of the click.
 */
package com.teltario.robot.slamremote.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.robot.slamremote.R;
import com.teltario.robot.slamremote.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The named submaps of the session in a grid. A tap opens the submap in MapDisplayActivity (2003,
 * view only, with its scan points); "send" returns RESULT_OK, "add map" 3001 (a new submap is
 * scanned), "cancel" 4001 (the map is dropped), each with the compass angle set here or in the
 * viewer.
 */
public class MapGridviewActivity extends Activity {

    /**
     * Result codes the caller uses to tell the add and cancel buttons apart from the send button,
     * which returns RESULT_OK.
     */
    public static final int RESULT_ADD_MAP = 3001;
    public static final int RESULT_CANCEL_MAP = 4001;

    /**
     * Public and static, so code outside this class can read and write it. onCreate resets it from
     * the Compass_angle extra, or 0 when the extra is absent.
     */
    public static double compassAngle;

    private ArrayList<String> bitmapPaths;
    private ArrayList<String> bitmapNames;
    /**
     * Running end offsets into scanPoints, one per submap. This is null when the starting Intent
     * has no AllScanPointsIndex extra.
     */
    private int[] scanPointsIndex;
    private float[] scanPoints;
    private boolean enableCompass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slam_activity_gridview);
        Intent intent = getIntent();
        // A missing list extra becomes an empty list, so the adapter never sees null; an empty
        // path list gives an empty grid.
        bitmapPaths = listExtra(intent, "BitmapPathList");
        bitmapNames = listExtra(intent, "BitmapNameList");
        scanPointsIndex = intent.getIntArrayExtra("AllScanPointsIndex");
        scanPoints = intent.getFloatArrayExtra("AllScanPoints");
        compassAngle = intent.getDoubleExtra("Compass_angle", 0);
        enableCompass = intent.getBooleanExtra("isEnableCompass", false);

        GridView grid = (GridView) findViewById(R.id.slam_gridview);
        grid.setAdapter(new SubmapAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openSubmap(position);
            }
        });
        Button addButton = (Button) findViewById(R.id.slam_grid_add);
        // The add button is hidden only when the caller passes isDisableAddMap as true.
        addButton.setVisibility(intent.getBooleanExtra("isDisableAddMap", false) ? View.GONE : View.VISIBLE);
        addButton.setOnClickListener(resultListener(RESULT_ADD_MAP));
        findViewById(R.id.slam_grid_send).setOnClickListener(resultListener(RESULT_OK));
        findViewById(R.id.slam_grid_cancel).setOnClickListener(resultListener(RESULT_CANCEL_MAP));
    }

    /**
     * The cast is unchecked because getSerializableExtra returns Serializable; a value stored
     * under this key that is not a list throws ClassCastException here.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<String> listExtra(Intent intent, String key) {
        ArrayList<String> list = (ArrayList<String>) intent.getSerializableExtra(key);
        return list == null ? new ArrayList<String>() : list;
    }

    /**
     * Each listener keeps its own result code, but it reads compassAngle only when clicked, so any
     * change made after onCreate is sent back.
     */
    private View.OnClickListener resultListener(final int resultCode) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("Compass_angle", compassAngle);
                setResult(resultCode, data);
                finish();
            }
        };
    }

    private void openSubmap(int position) {
        // AllScanPointsIndex holds the end offset of each submap's x,y pairs in AllScanPoints.
        int start = position == 0 || scanPointsIndex == null ? 0 : scanPointsIndex[position - 1];
        // Example with index {4, 10}: position 0 slices floats 0 to 3 (two x,y pairs), and
        // position 1 slices floats 4 to 9 (three pairs). With no index, or a position past its
        // end, end equals start and the slice is empty.
        int end = scanPointsIndex == null || position >= scanPointsIndex.length ? start : scanPointsIndex[position];
        Intent intent = new Intent(this, MapDisplayActivity.class);
        intent.putExtra("Switch_map", 2003);
        // The grid has one cell per path, so position is always a valid path index. Names may be
        // fewer, in which case the cell gets an empty name.
        intent.putExtra("BitmapPath", bitmapPaths.get(position));
        intent.putExtra("BitmapName", position < bitmapNames.size() ? bitmapNames.get(position) : "");
        intent.putExtra("ScanPoints", scanPoints == null ? new float[0] : Arrays.copyOfRange(scanPoints, start, end));
        intent.putExtra("isEnableCompass", enableCompass);
        intent.putExtra("Compass_angle", compassAngle);
        startActivityForResult(intent, 2003);
    }

    /**
     * Backs the grid with bitmapPaths, so the cell count and the item for each cell come from that
     * list, and the item id is simply the position.
     */
    private class SubmapAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return bitmapPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return bitmapPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only views built below come back as convertView, so the cast holds and the children
            // are always the image at 0 and the text at 1.
            LinearLayout item = (LinearLayout) convertView;
            if (item == null) {
                item = new LinearLayout(MapGridviewActivity.this);
                item.setOrientation(LinearLayout.VERTICAL);
                ImageView image = new ImageView(MapGridviewActivity.this);
                image.setAdjustViewBounds(true);
                // Caps the thumbnail at 120 dp; at a density of 2.0 that is 240 px, and the width
                // follows from setAdjustViewBounds.
                image.setMaxHeight((int) (120 * getResources().getDisplayMetrics().density));
                item.addView(image);
                item.addView(new TextView(MapGridviewActivity.this));
            }
            // The file is decoded again each time a cell is bound. A null path, or a file that
            // cannot be read, leaves the image empty.
            String path = bitmapPaths.get(position);
            ((ImageView) item.getChildAt(0)).setImageBitmap(path == null ? null : BitmapUtils.loadBitmap(path));
            ((TextView) item.getChildAt(1)).setText(position < bitmapNames.size() ? bitmapNames.get(position) : "");
            return item;
        }
    }
}
