/*
 * Lets the user review and reorder the patrol areas stored in the "PatrolData" preference. That
 * preference is a JSON object whose "area" and "isChecked" fields are parallel comma-separated
 * strings. onCreate parses them into (index, name) pairs plus 0/1 flags for an AreaAdapter shown
 * in a vertical DragListView. The edit and complete buttons toggle the adapter's move mode and
 * swap which button is visible. onBackPressed writes the adapter's current order and flags back
 * into the same JSON object.
 */
package com.teltario.robot.avatar.setting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.analytics.AnalyticsTracker;
import com.teltario.robot.avatar.R;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PatrolAreaActivity extends Activity {
    private final String TAG = "PatrolAreaActivity";

    private AreaAdapter areaAdapter;
    private DragListView dragListView;
    private ImageView backButton;
    private ImageView editButton;
    private TextView completeButton;
    /**
     * Lets the first back press with no area checked show a warning instead of leaving. It is
     * cleared after that first warning.
     */
    private boolean showToastOnBack = true;

    private Activity activity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Robot_Common_UI);
        getActionBar().hide();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_patrol_area);
        activity = this;

        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setColorFilter(getResources().getColor(R.color.robot_setting_actionbar_text));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        editButton = (ImageView) findViewById(R.id.edit_patrol_area);
        editButton.setColorFilter(getResources().getColor(R.color.robot_setting_actionbar_text));

        completeButton = (TextView) findViewById(R.id.complete_patrol_area);

        // The empty default makes new JSONObject throw, so with no saved data both lists stay
        // empty and no areas are shown.
        SharedPreferences pref = getSharedPreferences("PatrolData", Context.MODE_PRIVATE);
        String json = pref.getString("PatrolData", "");
        ArrayList<Pair<Long, String>> mItems = new ArrayList<Pair<Long, String>>();
        ArrayList<Integer> mCheckedItems = new ArrayList<Integer>();
        try {

            JSONObject jsonEvent  = new JSONObject(json);
            // Both strings are split separately and read by the same index. For example, "A,B" and
            // "1,0" give items (0,"A"), (1,"B") and flags [1,0].
            String[] area = (jsonEvent.getString("area")).split(",");
            String[] isChecked = (jsonEvent.getString("isChecked")).split(",");
            for(int index = 0; index < area.length; index++) {
                mItems.add(new Pair<Long, String>(Long.valueOf(index), area[index]));
                mCheckedItems.add(Integer.valueOf(isChecked[index]));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        areaAdapter = new AreaAdapter(this, mItems, mCheckedItems, R.layout.robot_settings_patrol_area_item, R.id.image_move, false);
        dragListView = (DragListView) findViewById(R.id.lv_settings_area);
        dragListView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {

            }

            @Override
            public void onItemDragEnded(int oldPosition, int newPosition) {
                // Only a real move is logged. The new order is not saved here; onBackPressed reads
                // it from the adapter.
                if (oldPosition != newPosition) {
                    Log.d("onItemDragEnded", "getChoiceArea = " + areaAdapter.getSelectedAreas().toString());
                }
            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {

            }
        });

        dragListView.setLayoutManager(new LinearLayoutManager(this));
        dragListView.setAdapter(areaAdapter, true);
        // Dragging is limited to vertical movement, matching the vertical LinearLayoutManager.
        dragListView.setCanDragHorizontally(false);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the adapter's move mode changes here; the order itself is saved in
                // onBackPressed.
                areaAdapter.setMoveMode(true);
                editButton.setVisibility(View.GONE);
                completeButton.setVisibility(View.VISIBLE);

                AnalyticsTracker.sendEvent(activity, "RegularPatrol", "edit area order", "", null);
            }
        });

        completeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                areaAdapter.setMoveMode(false);
                completeButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);

                AnalyticsTracker.sendEvent(activity, "RegularPatrol", "complete area order", "", null);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Routes the home item through onBackPressed so leaving this way saves too.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Log.d("onItemDragEnded", "getChoiceArea = " + areaAdapter.getSelectedAreas().toString());
        SharedPreferences pref = getSharedPreferences("PatrolData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String json = pref.getString("PatrolData", "");
        try {

            // Each element is used as a Pair whose first is an Integer flag (1 means checked) and
            // whose second is the area name.
            ArrayList selectedAreas = areaAdapter.getSelectedAreas();

            JSONObject jsonEvent  = new JSONObject(json);
            String areas = "";
            String isCheckedIntStr = ""; //0: no choose ; 1: choose
            int checkedNum = 0;
            // Joins names and flags in the adapter's current order. For example, pairs (1,"B"),
            // (0,"A") give areas "B,A", isChecked "1,0" and checkedNum 1.
            for(int i = 0; i < selectedAreas.size(); i++) {
                areas += ((Pair) selectedAreas.get(i)).second;
                isCheckedIntStr += ((Pair) selectedAreas.get(i)).first;
                if(i < selectedAreas.size() - 1) {
                    areas += ",";
                    isCheckedIntStr += ",";
                }

                if(((Integer) ((Pair) selectedAreas.get(i)).first).intValue() == 1) {
                    checkedNum++;
                }
            }


            // With no area checked, the first back press only shows the toast and stays on screen
            // without saving. A later press sets "enable" to 0 and saves.
            if(checkedNum == 0) {
                if(showToastOnBack) {
                    showToastOnBack = false;
                    Toast.makeText(this, getString(R.string.robot_settings_regular_patrol_area_toast), Toast.LENGTH_SHORT).show();
                    return;
                }else {
                    jsonEvent.put("enable", 0);
                }
            }

            // Only these fields are replaced, so the object's other saved fields survive. If the
            // stored JSON is empty or invalid, the exception skips the save and the screen still
            // closes.
            jsonEvent.put("area", areas);
            jsonEvent.put("isChecked", isCheckedIntStr);
            Log.d("PatrolAreaActivity", "area = " + areas);
            Log.d("PatrolAreaActivity", "jsonEvent = " + jsonEvent.toString());
            editor.putString("PatrolData", jsonEvent.toString()).apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.onBackPressed();
        Log.d("PatrolAreaActivity", "onBackPressed");
        finish();
    }
}
