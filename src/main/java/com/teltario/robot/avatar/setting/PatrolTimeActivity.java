/*
 * Lists scheduled patrol events from a local database, keeps them in step with a server-side
 * "regular_patrol" setting, and lets the user open one for editing, add one or delete several.
 * Each resume runs a chain of requests: loadData fetches "home_mapping", parseCloudMapData saves
 * the area names and calls syncTimeData, and handleTimeData reconciles the database with the
 * server before refreshList redraws the rows. Deleting runs a second chain: checkTime, then
 * uploadEvent, then sendGcm, then checkRunnable, which polls a preference flag for feedback. Row
 * positions index eventIds, selectedPositions and the database array alike. Event data reaches
 * PatrolTimeSettingActivity through the "PatrolData" and "Patrol_Event" preferences.
 */
package com.teltario.robot.avatar.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.analytics.AnalyticsTracker;
import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.R;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.homecam.utils.AuthTokenHelper;
import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatrolTimeActivity extends Activity {
    private final String TAG = PatrolTimeActivity.class.getSimpleName();

    /**
     * Local event store; refreshList and checkTime both read getAllPatrolEvents and assume it
     * returns rows in the same order each time.
     */
    private PatrolDbHelper dbHelper;

    private ImageView iv_back, edit_patrol_time;
    private TextView cancel_patrol_time, delete_patrol_time;
    private ProgressBar mProgressBar;
    private ListView lv_settings_time;
    private EventAdapter adapter;
    private RelativeLayout relative_content;
    private TextView tv_no_event;

    /**
     * Local "id" of each displayed event, in row order, rebuilt by refreshList; the trailing blank
     * "new event" row has no entry here.
     */
    private ArrayList<Integer> eventIds;
    /**
     * Row positions ticked in edit mode. It is null until setEditMode(true) first creates it, so
     * every use sits behind edit mode or the delete button.
     */
    private ArrayList<Integer> selectedPositions;
    private boolean editMode = false;

    private Activity activity;

    private String uid;
    private String ticket;
    /**
     * Filled by checkTime and read by sendGcm, so the push message carries the ids found on the
     * server and the same timestamp that was uploaded.
     */
    private JSONObject deleteJson;
    private long timestamp = 0;

    /**
     * Handler and retry counter used by checkRunnable to poll for feedback every five seconds.
     */
    private Handler handler = new Handler();
    private int wait_time = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before setContentView, so the inflated layout picks it up.
        setTheme(R.style.Robot_Common_UI);
        getActionBar().hide();
        Log.d("PatrolTimeActivity", "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_patrol_time);

        activity = this;

        dbHelper = new PatrolDbHelper(this);

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setColorFilter(getResources().getColor(R.color.robot_setting_actionbar_text));
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        edit_patrol_time = (ImageView) findViewById(R.id.edit_patrol_time);
        edit_patrol_time.setColorFilter(getResources().getColor(R.color.robot_setting_actionbar_text));
        // Stays disabled until handleTimeData has loaded events. eventIds is null until
        // refreshList first runs, so the size check in the click handler depends on this order.
        edit_patrol_time.setEnabled(false); // skip empty list click
        edit_patrol_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (eventIds.size() > 0) {
                    setEditMode(true);
                }
            }
        });

        cancel_patrol_time = (TextView) findViewById(R.id.cancel_patrol_time);
        cancel_patrol_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditMode(false);
            }
        });

        delete_patrol_time = (TextView) findViewById(R.id.delete_patrol_time);
        delete_patrol_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing ticked no request is made. Otherwise the buttons and list stay
                // locked, with the spinner showing, until the checkTime chain ends in a refresh,
                // an error or a dialog.
                if (selectedPositions.size() > 0) {
                    disableDeleteButtons();
                    disableViews();
                    showProgress();
                    checkTime();

                    AnalyticsTracker.sendEvent(activity, "RegularPatrol", "delete patrol event", "", null);
                }
            }
        });

        relative_content = (RelativeLayout) findViewById(R.id.relative_content);

        tv_no_event = (TextView) findViewById(R.id.tv_no_event);

        lv_settings_time = (ListView) findViewById(R.id.lv_settings_time);

        mProgressBar = (ProgressBar) findViewById(R.id.load_map_progressbar);

        // Starts with empty lists; refreshList swaps in real content once the server data has been
        // reconciled.
        adapter = new EventAdapter(this, new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>());
        lv_settings_time.setAdapter(adapter);
        lv_settings_time.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick - position = " + position);
                if (!editMode) {
                    // Outside edit mode refreshList appends one blank row, and that last position
                    // is the "new event" row. With no events it is the only row.
                    if (position == adapter.getCount() - 1 || adapter.getCount() == 0) {
                        // new event
                        Intent intent = new Intent(PatrolTimeActivity.this, PatrolTimeSettingActivity.class);

                        String area = getSharedPreferences("PatrolArea", MODE_PRIVATE).getString("PatrolArea", "");
                        try {
                            JSONObject jsonEvents = new JSONObject();
                            jsonEvents.put("serverId", -1); // default serverId is -1
                            jsonEvents.put("eventId", -1); // default eventId is -1
                            jsonEvents.put("enable", 1); // default is true
                            jsonEvents.put("time", "21:00"); // default time is 21:00
                            // Week code 8 is shown by getWeekName with the "repeat_only" label.
                            jsonEvents.put("week", "8");
                            String isChecked = "";
                            // Builds one "1" per comma-separated area name, so area "A,B,C" gives
                            // "1,1,1". An empty area still splits into one element and gives "1".
                            for (int i = 0; i < area.split(",").length; i++) {
                                isChecked += "1"; // default isChecked is true
                                if (i != area.split(",").length - 1) {
                                    isChecked += ",";
                                }
                            }
                            jsonEvents.put("area", area); // default area is all
                            jsonEvents.put("isChecked", isChecked);
                            jsonEvents.put("priority", 0);
                            jsonEvents.put("isNotify", 1); // default is true
                            Log.d(TAG, "jsonEvents = " + jsonEvents.toString());

                            // "PatrolData" carries the event JSON to PatrolTimeSettingActivity,
                            // which is started just below.
                            SharedPreferences sharedPref = getSharedPreferences("PatrolData", MODE_PRIVATE);
                            sharedPref.edit().clear();
                            sharedPref.edit().putString("PatrolData", jsonEvents.toString()).apply();

                            // create source
                            getSharedPreferences("Patrol_Event", MODE_PRIVATE).edit().putInt("status", 1).apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        startActivity(intent);

                        AnalyticsTracker.sendEvent(activity, "RegularPatrol", "new patrol event", "", null);
                    } else {
                        // modify event
                        Intent intent = new Intent(PatrolTimeActivity.this, PatrolTimeSettingActivity.class);

                        // Not the last row here, so position is a valid index into eventIds;
                        // refreshList fills eventIds and the rows in the same order.
                        JSONObject jsonEvents = dbHelper.getPatrolEvent(eventIds.get(position));
                        SharedPreferences sharedPref = getSharedPreferences("PatrolData", MODE_PRIVATE);
                        sharedPref.edit().clear();
                        sharedPref.edit().putString("PatrolData", jsonEvents.toString()).apply();

                        // modify source
                        getSharedPreferences("Patrol_Event", MODE_PRIVATE).edit().putInt("status", 0).apply();

                        startActivity(intent);

                        AnalyticsTracker.sendEvent(activity, "RegularPatrol", "edit patrol event", "", null);
                    }
                } else {
                    // Toggles the row's membership. remove is given the index found by indexOf,
                    // because passing the int position straight in would call remove(int) and drop
                    // whatever sits at that index.
                    if (selectedPositions.indexOf(position) == -1) {
                        selectedPositions.add(position);
                    } else {
                        selectedPositions.remove(selectedPositions.indexOf(position));
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        Log.d(TAG, "event = " + getSharedPreferences("PatrolData", MODE_PRIVATE).getString("PatrolData", ""));
        // Reloads on every resume, so returning from the setting screen shows the saved changes.
        loadData();
    }

    /**
     * Maps week codes to labels: 0 to 6 are Sunday to Saturday, 7 is the "every" label and 8 the
     * "only" label; any other value yields "".
     */
    private String getWeekName(int day) {
        String weekName = "";
        switch (day) {
            case 0:
                weekName = getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Sun);
                break;
            case 1:
                weekName = getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Mon);
                break;
            case 2:
                weekName = getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Tue);
                break;
            case 3:
                weekName = getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Wed);
                break;
            case 4:
                weekName = getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Thu);
                break;
            case 5:
                weekName = getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Fri);
                break;
            case 6:
                weekName = getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Sat);
                break;
            case 7:
                weekName = getString(R.string.robot_settings_regular_patrol_time_setting_repeat_every);
                break;
            case 8:
                weekName = getString(R.string.robot_settings_regular_patrol_time_setting_repeat_only);
                break;
        }

        return weekName;
    }

    /**
     * First step of the load chain. It locks the views and shows the spinner, which handleTimeData
     * later releases. It also stores uid and ticket for the later requests in this class.
     */
    private void loadData() {
        disableViews();
        showProgress();
        try {
            String tokens[] = AuthTokenHelper.getAuthTokens(this, "robot_uid", "userticket");
            uid = tokens[0];
            ticket = tokens[1];

            ArServerHelper.UserApi userApi = (new ArServerHelper(this)).getUserApi();
            HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
                @Override
                public void onResponse(Bundle resultData) {
                    Log.d(TAG, resultData.toString());

                    // Responses that arrive after the activity has begun finishing are dropped.
                    if (!activity.isFinishing()) {
                        if (resultData != null) {
                            parseCloudMapData(resultData);
                        }
                    }
                }

                @Override
                public void onProgress(Integer... values) {

                }
            };

            if (isNetworkAvailable()) {
                // Without both tokens no request is sent.
                if (uid != null && ticket != null) {
                    userApi.setZenWatchSetting(uid, "GET", "home_mapping", "", ticket, listener);
                }
            } else {
                // Offline, the spinner is hidden but the views stay disabled, and the dialog's
                // button closes the screen.
                hideProgress();

                if (!activity.isFinishing()) {
                    new CustomDialogBuilder(activity)
                            .setMessageResource(R.string.robot_settings_regular_patrol_no_network)
                            .setPositiveButton(R.string.robot_i_know, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                }
            }
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats every non-empty string value of the response, other than the status value "OK", as a
     * map area name. The names are saved comma-joined and the next request starts.
     */
    private void parseCloudMapData(Bundle resultData) {
        try {
            String response = resultData.getString("response");
            if (response != null) {
                ArrayList<String> mapDataSet = new ArrayList<>();
                JSONObject mResponse = new JSONObject(response);
                String base = "";
                if (mResponse.getString("status").equals("OK")) {
                    mapDataSet.clear();

                    Iterator<?> keys = mResponse.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            String spotName = (String) mResponse.get(key);
                            if (!TextUtils.isEmpty(spotName) && !spotName.equals("OK")) {
                                mapDataSet.add(spotName);
                                // A comma follows a name whenever another key remains, so the
                                // names come out comma-separated in key iteration order.
                                base += spotName;
                                if (keys.hasNext()) {
                                    base += ",";
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Reached both when the status is not OK and when no area names are found. The
                // non-cancelable dialog closes the screen, since patrols need a map.
                if (mapDataSet.size() == 0) {
                    if (!activity.isFinishing()) {
                        new CustomDialogBuilder(activity)
                                .setMessageResource(R.string.robot_settings_regular_patrol_dialog)
                                .setCancelable(false)
                                .setPositiveButton(R.string.robot_autho_i_know, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                }).show();
                    }
                    hideProgress();
                } else {
                    // Saved for the click handler, which uses it as the default area of a new
                    // event.
                    SharedPreferences sharedPref = getSharedPreferences("PatrolArea", MODE_PRIVATE);
                    sharedPref.edit().putString("PatrolArea", base).apply();

                    syncTimeData();
                }

                Log.d(TAG, "ParserCloudMapData-mMapDataSet = " + mapDataSet.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Second request of the load chain. It reuses the uid and ticket stored by loadData and hands
     * the response to handleTimeData.
     */
    private void syncTimeData() {
        try {
            ArServerHelper.UserApi userApi = (new ArServerHelper(this)).getUserApi();
            HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
                @Override
                public void onResponse(Bundle resultData) {
                    Log.d(TAG, "syncServer4Time result = " + resultData.toString());
                    if (resultData != null) {
                        handleTimeData(resultData);
                    }
                }

                @Override
                public void onProgress(Integer... values) {

                }
            };

            if (uid != null && ticket != null) {
                userApi.setZenWatchSetting(uid, "GET", "regular_patrol", "", ticket, listener);
            }
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles three outcomes of the server setting. If an "exception" field is present, local
     * events overwrite the server. On a normal OK, the server overwrites local events. On
     * NO_DATA_FOUND, an empty setting is created. In every case the list is then redrawn from the
     * database.
     */
    private void handleTimeData(Bundle resultData) {
        try {
            JSONObject jsonObject;
            JSONArray jsonEvents;
            String response = resultData.getString("response");
            if (response != null) {
                jsonObject = new JSONObject(response);
                String status = jsonObject.getString("status");
                if (status.equals("OK")) {
                    if (!jsonObject.isNull("exception")) {
                        jsonEvents = dbHelper.getAllPatrolEvents();
                        // The next id sent is one above the highest local nowId: local nowIds 2
                        // and 5 give 6, and an empty database gives 1.
                        int nowId = 0;
                        for (int i = 0; i < jsonEvents.length(); i++) {
                            JSONObject event = jsonEvents.getJSONObject(i);
                            if (event.getInt("nowId") > nowId) {
                                nowId = event.getInt("nowId");
                            }
                        }

                        // Replaces the server setting with the local events, switched off, with
                        // timestamp 0. The update's result is only logged.
                        jsonObject = new JSONObject();
                        jsonObject.put("event", jsonEvents);
                        jsonObject.put("isOn", 0);
                        jsonObject.put("nowId", nowId + 1);
                        jsonObject.put("timestamp", 0);

                        String tokens[] = AuthTokenHelper.getAuthTokens(this, "robot_uid", "userticket");

                        ArServerHelper.UserApi userApi = (new ArServerHelper(this)).getUserApi();
                        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
                            @Override
                            public void onResponse(Bundle resultData) {
                                Log.d(TAG, "UPDATE for exception result = " + resultData.toString());
                            }

                            @Override
                            public void onProgress(Integer... values) {

                            }
                        };

                        if (tokens[0] != null && tokens[1] != null) {
                            try {
                                userApi.setZenWatchSetting(tokens[0], "UPDATE", "regular_patrol", jsonObject.toString(), tokens[1], listener);
                            } catch (ArServerHelper.ArServerException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        jsonEvents = jsonObject.getJSONArray("event");

                        if (jsonObject.length() == 0) {
                            edit_patrol_time.setEnabled(false); // skip empty list click
                        } else {
                            edit_patrol_time.setEnabled(true); // skip empty list click
                        }

                        Log.d(TAG, "paserTimeData jsonEvent = " + jsonEvents.toString());
                        // The whole response is passed as a string; syncLocalEvents parses it
                        // again and reads "event".
                        syncLocalEvents(jsonObject.toString());
                    }
                } else if (status.equals("NO_DATA_FOUND")) {
                    try {
                        String tokens[] = AuthTokenHelper.getAuthTokens(this, "robot_uid", "userticket");

                        ArServerHelper.UserApi userApi = (new ArServerHelper(this)).getUserApi();
                        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
                            @Override
                            public void onResponse(Bundle resultData) {
                                Log.d(TAG, "ADD result = " + resultData.toString());
                            }

                            @Override
                            public void onProgress(Integer... values) {

                            }
                        };

                        // Creates an empty server setting with nowId 0; the local database is left
                        // as it was.
                        jsonObject = new JSONObject();
                        jsonObject.put("event", new JSONArray());
                        jsonObject.put("isOn", 0);
                        jsonObject.put("nowId", 0);
                        jsonObject.put("timestamp", 0);

                        if (tokens[0] != null && tokens[1] != null) {
                            userApi.setZenWatchSetting(tokens[0], "ADD", "regular_patrol", jsonObject.toString(), tokens[1], listener);
                        }
                    } catch (ArServerHelper.ArServerException e) {
                        e.printStackTrace();
                    }
                }

                // Runs for every status, including unrecognised ones, so the rows always reflect
                // the database after any reconciliation above.
                refreshList();

                jsonObject.remove("status");

                SharedPreferences sharedPref = getSharedPreferences("regularPatrol", MODE_PRIVATE);
                // The flag is cleared before the dialog is shown, so the notice is attempted only
                // on the first load that reaches this point.
                boolean isFirstTime = sharedPref.getBoolean("firstTime", true); // true 為初始值
                if (isFirstTime) {
                    sharedPref.edit().putBoolean("firstTime", false).apply();

                    if (!activity.isFinishing()) {
                        new CustomDialogBuilder(activity)
                                .setTitleResource(R.string.robot_settings_regular_patrol_requeset_permission_title)
                                .setMessageResource(R.string.robot_settings_regular_patrol_requeset_permission_content)
                                .setPositiveButton(R.string.robot_autho_i_know, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                }).show();
                    }
                }

                // Releases the lock and spinner set by loadData; this is the normal end of the
                // load chain.
                enableViews();
                hideProgress();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the database match the server list by serverId: existing rows are updated, unknown
     * ones inserted, and rows whose serverId is absent are deleted. For example, server ids {3,4}
     * against local {3,9} update 3, insert 4 and delete 9.
     */
    private void syncLocalEvents(String event) {
        Log.d(TAG, "event = " + event);

        try {
            JSONObject jsonObject = new JSONObject(event);
            JSONArray jsonArray = new JSONArray(jsonObject.getString("event"));
            // Read before the upserts, so rows inserted in the loop below are not candidates for
            // deletion; they are on the server anyway.
            JSONArray jsonDBArray = dbHelper.getAllPatrolEvents();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                if (dbHelper.existsServerId(item.getInt("serverId"))) {
                    // update
                    dbHelper.updatePatrolEvent(item);
                } else {
                    // add
                    dbHelper.insertPatrolEvent(item);
                }
            }

            Log.d(TAG, "jsonArray = " + jsonArray.toString());
            Log.d(TAG, "jsonDBArray = " + jsonDBArray.toString());

            for (int i = 0; i < jsonDBArray.length(); i++) {
                JSONObject item = jsonDBArray.getJSONObject(i);
                boolean isInclude = false;
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject _item = jsonArray.getJSONObject(j);
                    if (item.getInt("serverId") == _item.getInt("serverId")) {
                        isInclude = true;
                        break;
                    }
                }
                if (!isInclude) {
                    // delete
                    dbHelper.deletePatrolEvent(item.getInt("id"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the three parallel display lists and eventIds from the database in its returned
     * order, then hands them to the adapter.
     */
    private void refreshList() {
        ArrayList<String> times = new ArrayList<>();
        ArrayList<String> weeks = new ArrayList<>();
        ArrayList<String> statuses = new ArrayList<>();
        eventIds = new ArrayList<>();
        try {
            JSONArray jsonArray = dbHelper.getAllPatrolEvents();
            if (jsonArray == null || jsonArray.length() == 0) {
                Log.d(TAG, "tv_no_event");
                tv_no_event.setVisibility(View.VISIBLE);
            } else {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    eventIds.add(jsonObject.getInt("id"));

                    String result = jsonObject.getString("time"); // 21:00
                    int hour = Integer.valueOf(result.split(":")[0]); // 21
                    String minute = result.split(":")[1]; // 00

                    // event存在
                    String time;
                    // Converts to 12-hour form with an am/pm label: "21:00" gives pm 9:00, "12:30"
                    // stays pm 12:30, and "00:15" becomes am 12:15. The minutes stay as text, so
                    // leading zeros survive.
                    if (hour >= 12) {
                        time = getString(R.string.robot_settings_regular_patrol_time_setting_pm);
                        if (hour > 12) {
                            hour = hour - 12;
                        }
                    } else {
                        time = getString(R.string.robot_settings_regular_patrol_time_setting_am);
                        if (hour == 0) {
                            hour = 12;
                        }
                    }

                    time += String.valueOf(hour) + ":" + minute;
                    times.add(time);

                    String week = "";
                    // Week codes are comma-separated, e.g. "1,3" becomes the Mon and Wed labels
                    // joined by ", ".
                    String[] _week = jsonObject.getString("week").split(",");
                    for (int j = 0; j < _week.length; j++) {
                        week += getWeekName(Integer.valueOf(_week[j]));
                        if (j != _week.length - 1) {
                            week += ", ";
                        }
                    }
                    weeks.add(week);

                    // Only 0 counts as closed; any other value shows the open label.
                    if (jsonObject.getInt("enable") == 0) {
                        statuses.add(getString(R.string.robot_settings_regular_patrol_time_setting_close));
                    } else {
                        statuses.add(getString(R.string.robot_settings_regular_patrol_time_setting_open));
                    }
                }

                // event存在
                lv_settings_time.setVisibility(View.VISIBLE);
                tv_no_event.setVisibility(View.GONE);
            }

            // The blank row exists only outside edit mode. In edit mode every row position is
            // therefore a direct index into eventIds and the database array, which checkTime
            // relies on.
            if (!editMode) {
                times.add(""); // 最下面留空白
                weeks.add(""); // 最下面留空白
                statuses.add(""); // 最下面留空白
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // All three lists are replaced before notifying, because getView indexes each of them by
        // the same position.
        adapter.setTimes(times);
        adapter.setWeeks(weeks);
        adapter.setStatuses(statuses);

        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches the current server setting before deleting, so each ticked event is checked against
     * what the server holds now.
     */
    private void checkTime() {
        ArServerHelper.UserApi userApi = (new ArServerHelper(this)).getUserApi();
        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onResponse(Bundle resultData) {
                Log.d(TAG, "checkServerData result = " + resultData.toString());
                try {
                    JSONObject jsonObject = new JSONObject(resultData.getString("response"));
                    if (jsonObject.getString("status").equals("OK")) {
                        JSONArray jsonDBArray = dbHelper.getAllPatrolEvents(); // 本地event
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("event")); // 雲端event
                        jsonObject.remove("status");

                        deleteJson = new JSONObject();
                        int needDelete = 0;
                        String serverId = "";
                        String eventId = "";
                        for (int i = 0; i < selectedPositions.size(); i++) {
                            // The ticked row position is used as an index into the database array.
                            // This holds because edit-mode rows have no blank row and come from
                            // the same query.
                            JSONObject item = jsonDBArray.getJSONObject(selectedPositions.get(i));
                            // compared against every server event; one found on no server entry is deleted locally
                            boolean onServer = false;
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject _item = jsonArray.getJSONObject(j);
                                if (_item.getInt("serverId") == item.getInt("serverId")) {
                                    needDelete = 1;
                                    onServer = true;
                                    // Ids accumulate with a trailing comma, so serverIds 5 and 7
                                    // give "5,7,".
                                    serverId += item.getInt("serverId") + ",";
                                    eventId += item.getInt("eventId") + ",";
                                }
                            }
                            if (!onServer) {
                                // delete local
                                deleteLocalEvent(item.getInt("id"));
                            }
                        }

                        // The upload is the fetched setting, minus its status, with only its
                        // timestamp set to now. The event list is not edited here; the ids to drop
                        // travel in the push message built by sendGcm.
                        if (needDelete == 1) {
                            deleteJson.put("serverId", serverId);
                            deleteJson.put("eventId", eventId);

                            timestamp = (new Date()).getTime();
                            jsonObject.put("timestamp", timestamp);
                            uploadEvent(jsonObject);
                        } else {
                            selectedPositions.clear();
                            refreshList();
                            enableDeleteButtons();
                            hideProgress();
                            enableViews();
                        }
                    } else {
                        // Any non-OK status shows the busy dialog, whose button closes the screen.
                        enableDeleteButtons();
                        hideProgress();
                        enableViews();

                        if (!activity.isFinishing()) {
                            new CustomDialogBuilder(activity)
                                    .setMessageResource(R.string.robot_settings_regular_patrol_server_busy)
                                    .setPositiveButton(R.string.robot_i_know, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    enableDeleteButtons();
                    hideProgress();
                    enableViews();
                }
            }

            @Override
            public void onProgress(Integer... values) {

            }
        };

        try {
            if (uid != null && ticket != null) {
                userApi.setZenWatchSetting(uid, "GET", "regular_patrol", "", ticket, listener);
            }
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    private void deleteLocalEvent(int id) {
        dbHelper.deletePatrolEvent(id);
    }

    /**
     * Sends the timestamped setting. On an OK reply the chain continues to sendGcm; failures, bad
     * JSON and no network all unlock the buttons and views.
     */
    private void uploadEvent(JSONObject jsonObject) {
        ArServerHelper.UserApi userApi = (new ArServerHelper(this)).getUserApi();
        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onResponse(Bundle data) {
                Log.d(TAG, "Upload result = " + data.toString());
                try {
                    JSONObject jsonObject = new JSONObject(data.getString("response"));
                    String status = jsonObject.getString("status");
                    if (status.equals("OK")) {
                        sendGcm();
                    } else {
                        enableDeleteButtons();
                        hideProgress();
                        enableViews();

                        if (!activity.isFinishing()) {
                            new CustomDialogBuilder(activity)
                                    .setMessageResource(R.string.robot_settings_regular_patrol_server_busy)
                                    .setPositiveButton(R.string.robot_i_know, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    enableDeleteButtons();
                    hideProgress();
                    enableViews();
                }
            }

            @Override
            public void onProgress(Integer... values) {
            }
        };

        Log.d(TAG, "Upload jsonObject = " + jsonObject.toString());

        if (isNetworkAvailable()) {
            try {
                if (uid != null && ticket != null) {
                    userApi.setZenWatchSetting(uid, "UPDATE", "regular_patrol", jsonObject.toString(), ticket, listener);
                }
            } catch (ArServerHelper.ArServerException e) {
                e.printStackTrace();
            }
        } else {
            enableDeleteButtons();
            hideProgress();
            enableViews();

            if (!activity.isFinishing()) {
                new CustomDialogBuilder(activity)
                        .setMessageResource(R.string.robot_settings_regular_patrol_no_network)
                        .setPositiveButton(R.string.robot_i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
        }
    }

    /**
     * Sends the delete push and then starts polling. Any exception from building the message
     * leaves the views locked unless it comes from the server helper.
     */
    private void sendGcm() {
        Log.d(TAG, "SendGCM");
        // The flag is reset before the push so checkRunnable waits for it to turn true after this
        // send; nothing in this class sets it true.
        getSharedPreferences("Patrol_GCM", MODE_PRIVATE).edit().putBoolean("Patrol_GCM", false).apply();

        try {
            deleteJson.put("enable", -1); // -1代表刪除
            // Uses the same timestamp as the setting uploaded in checkTime, pairing the push with
            // that upload.
            deleteJson.put("timestamp", timestamp);
            Log.d(TAG, "jsonDelete = " + deleteJson.toString());

            JSONObject rootObj = new JSONObject();
            rootObj.put("type", 2);
            rootObj.put("category", NotificationHelper.RobotEvent.ACTION_SET_REGULAR_PATROL.name());
            rootObj.put("title", "");
            rootObj.put("content", "");
            rootObj.put("attachment", deleteJson);

            // The three tokens arrive in the order requested, so tokens[0] is "cusid", tokens[1]
            // is "robot_uid" and tokens[2] is "userticket".
            String tokens[] = AuthTokenHelper.getAuthTokens(this, "cusid", "robot_uid", "userticket");

            ArServerHelper serverHelper = new ArServerHelper(this);
            ArServerHelper.UserApi userApi = serverHelper.getUserApi();
            userApi.sendPushMessage(tokens[0], tokens[1], "NA", rootObj.toString(), "com.teltario.robot.communicator", "Y", tokens[2], new HttpClient.ProgressListener() {
                @Override
                public void onResponse(Bundle resultData) {
                    if (resultData != null) {
                        Log.d(TAG, "sendPushMessageV2 responseCode = " + resultData.getInt("http_response_state"));
                        Log.d(TAG, "sendPushMessageCallback, response = " + resultData.getString("response"));

                        // The counter is reset so every delete gets the full retry budget. Polling
                        // starts only when the push call returned a non-null result.
                        wait_time = 0;
                        handler.postDelayed(checkRunnable, 5000);
                    }
                }

                @Override
                public void onProgress(Integer... values) {

                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
            enableDeleteButtons();
            hideProgress();
            enableViews();
        }
    }

    /**
     * Polls the feedback flag. With the five-second delays and the retry limit, checks run 5, 10,
     * 15 and 20 seconds after the push response, and the fourth miss gives up with a dialog that
     * closes the screen.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            Boolean isFeedback = getSharedPreferences("Patrol_GCM", MODE_PRIVATE).getBoolean("Patrol_GCM", false);
            Boolean isReminder = getSharedPreferences("Patrol_Reminder", MODE_PRIVATE).getBoolean("Patrol_Reminder", false);
            if (isFeedback) {
                Log.d(TAG, "getFeedback OK");
                // With the reminder preference off, the permission notice is shown and edit mode
                // stays on. With it on, edit mode ends and the list is redrawn.
                if (!isReminder) {
                    // reminder is off
                    Log.d(TAG, "isReminder = " + isReminder);
                    hideProgress();
                    enableViews();

                    if (!activity.isFinishing()) {
                        new CustomDialogBuilder(activity)
                                .setTitleResource(R.string.robot_settings_regular_patrol_requeset_permission_title)
                                .setMessageResource(R.string.robot_settings_regular_patrol_requeset_permission_content)
                                .setPositiveButton(R.string.robot_i_know, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                }).show();
                    }
                } else {
                    hideProgress();
                    enableViews();
                    setEditMode(false);

                    refreshList();
                }

                enableDeleteButtons();
            } else {
                wait_time += 1;
                Log.d(TAG, "wait_time = " + wait_time);
                // wait_time reaches 1, 2 and 3 on the first three misses and reschedules; on the
                // fourth miss it becomes 4 and polling stops.
                if (wait_time <= 3) {
                    handler.postDelayed(checkRunnable, 5000);
                } else {
                    hideProgress();
                    enableViews();

                    if (!activity.isFinishing()) {
                        new CustomDialogBuilder(activity)
                                .setMessageResource(R.string.robot_settings_regular_patrol_no_respond)
                                .setPositiveButton(R.string.robot_i_know, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
                    }
                }
            }
        }
    };

    /**
     * Entering edit mode starts a fresh selection, and leaving clears it. refreshList then drops
     * or restores the blank "new event" row, so row positions change meaning between the modes.
     */
    private void setEditMode(boolean editMode) {
        this.editMode = editMode;

        if (this.editMode) {
            selectedPositions = new ArrayList<>();

            cancel_patrol_time.setVisibility(View.VISIBLE);
            delete_patrol_time.setVisibility(View.VISIBLE);
            edit_patrol_time.setVisibility(View.GONE);
            iv_back.setVisibility(View.GONE);
        } else {
            selectedPositions.clear();

            cancel_patrol_time.setVisibility(View.GONE);
            delete_patrol_time.setVisibility(View.GONE);
            edit_patrol_time.setVisibility(View.VISIBLE);
            iv_back.setVisibility(View.VISIBLE);
        }

        refreshList();

        adapter.notifyDataSetChanged();
    }

    /**
     * Walks the whole view tree depth-first, so nested rows and buttons are locked or unlocked
     * along with their parents.
     */
    private void setChildrenEnabled(boolean isEnabled, ViewGroup viewtree) {
        for (int i = 0; i < viewtree.getChildCount(); i++) {
            View child = viewtree.getChildAt(i);
            child.setEnabled(isEnabled);
            if (child instanceof ViewGroup) {
                setChildrenEnabled(isEnabled, (ViewGroup) child);
            }
        }
    }

    private void enableViews() {
        setChildrenEnabled(true, relative_content);
    }

    private void disableViews() {
        setChildrenEnabled(false, relative_content);
    }

    private void showProgress() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the spinner only if it is currently visible; calling this repeatedly is harmless.
     */
    private void hideProgress() {
        if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void disableDeleteButtons() {
        cancel_patrol_time.setEnabled(false);
        delete_patrol_time.setEnabled(false);
    }

    private void enableDeleteButtons() {
        cancel_patrol_time.setEnabled(true);
        delete_patrol_time.setEnabled(true);
    }

    /**
     * True only when there is an active network that is connected or connecting.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    @Override
    public void onBackPressed() {
        // finish is called after the default back handling, so the screen always closes.
        super.onBackPressed();
        Log.d(TAG, "onBackPressed");

        finish();
    }

    /**
     * Draws rows from three parallel lists, which must be the same length because getView indexes
     * each by position. getCount follows times alone.
     */
    class EventAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<String> times;
        private ArrayList<String> weeks;
        private ArrayList<String> statuses;

        public EventAdapter(Context context, ArrayList<String> times, ArrayList<String> weeks, ArrayList<String> statuses) {
            inflater = LayoutInflater.from(context);
            this.times = times;
            this.weeks = weeks;
            this.statuses = statuses;
        }

        @Override
        public int getCount() {
            return times.size();
        }

        @Override
        public Object getItem(int position) {
            return times.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handlers work from positions instead.
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Reuses recycled row views through their ViewHolder, so every field below is set
            // again on each bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.robot_settings_patrol_time_item, parent, false);
                holder = new ViewHolder();
                holder.patrolEvent = (RelativeLayout) convertView.findViewById(R.id.patrol_event);
                holder.newPatrolTime = (RelativeLayout) convertView.findViewById(R.id.new_patrol_time);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tvWeek = (TextView) convertView.findViewById(R.id.tv_week);
                holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
                holder.rbSelect = (RadioButton) convertView.findViewById(R.id.rb_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvTime.setText(times.get(position));
            holder.tvWeek.setText(weeks.get(position));
            holder.tvStatus.setText(statuses.get(position));

            // The position is stored in the tag, and the listener is replaced on each bind,
            // because recycled radio buttons are reused for other rows.
            holder.rbSelect.setTag(position);
            holder.rbSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = (int) view.getTag();
                    Log.d(TAG, "rb_select id = " + id);

                    // The same toggle as the list click in edit mode, using remove by index for
                    // the reason given there.
                    if (selectedPositions.indexOf(id) != -1) {
                        selectedPositions.remove(selectedPositions.indexOf(id));
                    } else {
                        selectedPositions.add(id);
                    }

                    adapter.notifyDataSetChanged();
                }
            });

            Log.d(TAG, "editMode = " + editMode);
            if (editMode) {
                holder.patrolEvent.setVisibility(View.VISIBLE);
                holder.newPatrolTime.setVisibility(View.GONE);
                holder.rbSelect.setVisibility(View.VISIBLE);

                // Only in edit mode is the radio shown, and it is checked exactly when the
                // position is in the selection.
                if (selectedPositions != null) {
                    if (selectedPositions.indexOf(position) != -1) {
                        holder.rbSelect.setChecked(true);
                    } else {
                        holder.rbSelect.setChecked(false);
                    }
                }
            } else {
                Log.d(TAG, "getCount = " + getCount());
                // Outside edit mode the last row is the blank entry from refreshList and shows the
                // "new patrol" layout instead of event text.
                if (position == getCount() - 1 || getCount() == 0) {
                    holder.patrolEvent.setVisibility(View.GONE);
                    holder.newPatrolTime.setVisibility(View.VISIBLE);
                } else {
                    holder.patrolEvent.setVisibility(View.VISIBLE);
                    holder.newPatrolTime.setVisibility(View.GONE);
                }

                holder.rbSelect.setVisibility(View.GONE);
                holder.rbSelect.setChecked(false);
            }

            return convertView;
        }

        /**
         * The setters only swap the list; the caller must notify the adapter afterwards, as
         * refreshList does.
         */
        public void setTimes(ArrayList<String> times) {
            this.times = times;
        }

        public void setWeeks(ArrayList<String> weeks) {
            this.weeks = weeks;
        }

        public void setStatuses(ArrayList<String> statuses) {
            this.statuses = statuses;
        }

        class ViewHolder {
            RelativeLayout patrolEvent;
            RelativeLayout newPatrolTime;
            TextView tvTime;
            TextView tvWeek;
            TextView tvStatus;
            RadioButton rbSelect;
        }
    }
}
