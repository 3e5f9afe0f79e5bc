/*
 * Settings screen that lets the user switch a robot's regular patrol on or off and open
 * PatrolTimeActivity to edit patrol times. Each onResume runs a chain of server calls: the
 * home_mapping setting is read into patrolAreas, then the regular_patrol setting is read, its isOn
 * value is mirrored into the "regularPatrol" preference and its events are merged into the
 * PatrolDbHelper store. Flipping the switch re-reads regular_patrol, uploads it with a new
 * timestamp, sends a push message, then polls the "Patrol_GCM" preference every five seconds until
 * it turns true or the retries run out. The flags patrolOn and lastSyncedOn are shared by both
 * adapters and every callback, and the views are disabled with the progress bar shown while these
 * steps run.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.analytics.AnalyticsTracker;
import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.R;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.homecam.utils.AuthTokenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegularPatrolActivity extends Activity {
    private final String tag = "RegularPatrolActivity";
    /**
     * Kept so the anonymous listeners and server callbacks can call isFinishing() and build
     * dialogs without qualifying the outer class.
     */
    private Activity activity;
    private ImageView backButton;
    private LinearLayout contentLayout;
    private ListView settingsList;
    private ListView patrolList;
    private RegularPatrolAdapter regularAdapter;
    private PatrolListAdapter patrolListAdapter;
    private ProgressBar progressBar;
    private String robotUid;
    private String userTicket;
    /**
     * Switch state last written to preferences or read from the server. The switch listener starts
     * a sync only when the checked value differs from it, so each path that changes patrolOn and
     * then redraws the list sets this first; otherwise setChecked during getView would start a
     * sync.
     */
    private boolean lastSyncedOn = false;
    /**
     * Checked state the switch row draws, and the flag that decides whether patrolList is VISIBLE
     * or INVISIBLE.
     */
    private boolean patrolOn = false;
    /**
     * Area names from the home_mapping reply; while empty, the switch is drawn disabled and the
     * load chain shows a dialog that closes the screen.
     */
    private ArrayList<String> patrolAreas = new ArrayList<>();
    /**
     * Local store of patrol events, reconciled with the server's event list in syncLocalEvents.
     */
    private PatrolDbHelper patrolStore;
    /**
     * 1 when patrol is on and 0 when off; compared with the server's isOn before uploading and
     * sent as isOn in the push attachment.
     */
    private int onState = 0;
    /**
     * Number of schedule events shown in the patrol list row; it is 1 until a schedule reply sets
     * it, and NO_DATA_FOUND sets it to 0.
     */
    private int eventCount = 1;
    /**
     * Milliseconds since the epoch of the last switch change, written into the uploaded schedule
     * and the push attachment.
     */
    private long changeTimestamp = 0;
    /**
     * Last schedule object from the server, or the default one built when the server has none.
     */
    private JSONObject responseJson;
    /**
     * Number of five-second acknowledgement checks already repeated in sendPatrolReminder; reset
     * to 0 for each push reply.
     */
    private int retryCount = 0;
    private boolean busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before setContentView so the layout is inflated with it.
        setTheme(R.style.Robot_Common_UI);
        getActionBar().hide();
        Log.d(tag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_regular_patrol);
        activity = this;
        patrolStore = new PatrolDbHelper(this);
        backButton = (ImageView) this.findViewById(R.id.iv_back);
        backButton.setColorFilter(getResources().getColor(
                R.color.robot_setting_actionbar_text));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        contentLayout = (LinearLayout) findViewById(R.id.linear_content);
        settingsList = (ListView) findViewById(R.id.lv_settings);
        progressBar = (ProgressBar) findViewById(R.id.load_map_progressbar);
        // Both lists use single-row adapters: settingsList shows the on/off switch row, and
        // patrolList shows the row that reports eventCount and leads to the time settings.
        regularAdapter = new RegularPatrolAdapter(RegularPatrolActivity.this
                , getString(R.string.robot_settings_regular_patrol_record)
                , getString(R.string.robot_settings_regular_patrol_description));
        settingsList.setAdapter(regularAdapter);
        patrolList = (ListView) findViewById(R.id.lv_settings_on);
        patrolListAdapter = new PatrolListAdapter(RegularPatrolActivity.this
                , getString(R.string.robot_settings_patrol_list));
        patrolList.setAdapter(patrolListAdapter);
        // Any tap on the patrol list opens PatrolTimeActivity; position is ignored because the
        // adapter has one row.
        patrolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent goToTime = new Intent(RegularPatrolActivity.this, PatrolTimeActivity.class);
                startActivity(goToTime);
            }
        });
        // Tapping the switch row flips patrolOn and redraws; the redraw calls setChecked with the
        // new value, which fires the switch listener, and because patrolOn now differs from
        // lastSyncedOn the listener starts the server sync.
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (patrolOn) {
                    patrolOn = false;
                } else {
                    patrolOn = true;
                }
                regularAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored preference is shown at once, so the switch reflects the last known state
        // while the server load runs.
        SharedPreferences patrol = getSharedPreferences("regularPatrol", Context.MODE_PRIVATE);
        patrolOn = patrol.getBoolean("regularPatrol", false);
        // Making lastSyncedOn equal to patrolOn before the redraw keeps the switch listener from
        // treating this programmatic setChecked as a user change.
        lastSyncedOn = patrolOn;
        loadMapData();
        regularAdapter.notifyDataSetChanged();
        patrolListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * First step of the load chain: map areas, then the schedule (fetchPatrolSchedule), then the
     * views are enabled again in parseScheduleData. The views stay disabled until that chain
     * finishes, a step fails, or a dialog closes the screen.
     */
    private void loadMapData() {
        disableViews();
        showProgress();
        try {
            String[] tokens = AuthTokenHelper.getAuthTokens(this, "robot_uid", "userticket");
            robotUid = tokens[0];
            userTicket = tokens[1];
            ArServerHelper serverHelper = new ArServerHelper(this);
            ArServerHelper.UserApi userApi = serverHelper.getUserApi();
            // The reply is parsed only while the screen is still open, so a reply arriving after
            // finish() changes nothing.
            HttpClient.ProgressListener callback = new HttpClient.ProgressListener() {
                @Override
                public void onResponse(Bundle result) {
                    Log.d(tag, result.toString());
                    if (!activity.isFinishing()) {
                        if (result != null) {
                            parseCloudMapData(result);
                        }
                    }
                }

                @Override
                public void onProgress(Integer... progresses) {
                }
            };
            // Three outcomes: with a network and both tokens, the home_mapping setting is
            // requested; with a network but a missing token, the load stops and the views are
            // enabled; with no network, a dialog whose button closes the screen is shown and the
            // views stay disabled.
            if (isNetworkAvailable()) {
                if (robotUid != null && userTicket != null) {
                    userApi.setZenWatchSetting(robotUid, "GET", "home_mapping", "", userTicket, callback);
                } else {
                    hideProgress();
                    enableViews();
                }
            } else {
                hideProgress();
                if (!activity.isFinishing()) {
                    CustomDialogBuilder buider = new CustomDialogBuilder(this);
                    buider.setMessageResource(R.string.robot_settings_regular_patrol_no_network)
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
            hideProgress();
            enableViews();
        }
    }

    /**
     * Turns the home_mapping reply into patrolAreas and decides whether the load chain goes on;
     * the reply's values, not its keys, are the area names. Example:
     * {"status":"OK","a":"Kitchen","b":"Hall"}, iterated in that order, gives patrolAreas
     * [Kitchen, Hall] and mapNameSet "Kitchen,Hall", because the status value OK is skipped and a
     * comma follows a name only while more keys remain.
     */
    private void parseCloudMapData(Bundle result) {
        try {
            String response = result.getString("response");
            if (response != null) {
                JSONObject jsonResponse = new JSONObject(response);
                String status = jsonResponse.getString("status");
                String mapNameSet = "";
                if (status.equals("OK")) {
                    // The list is rebuilt only for an OK reply; for any other status the areas
                    // from an earlier load are kept and decide the branch below.
                    patrolAreas.clear();
                    Iterator<?> keys = jsonResponse.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            // A JSONException on one key is logged and the loop moves on to the
                            // next key.
                            String value = (String) jsonResponse.get(key);
                            if (!TextUtils.isEmpty(value)) {
                                if (!value.equals("OK")) {
                                    patrolAreas.add(value);
                                    mapNameSet += value;
                                    if (keys.hasNext()) {
                                        mapNameSet += ",";
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The stored switch state is read again so the empty-area branch below can
                // overwrite it.
                SharedPreferences patrol = getSharedPreferences("regularPatrol", Context.MODE_PRIVATE);
                patrolOn = patrol.getBoolean("regularPatrol", false);
                // No mapped areas: the preference is forced off and a non-cancelable dialog is
                // shown whose button closes the screen. The views are not enabled again in this
                // branch.
                if (patrolAreas.size() == 0) {
                    patrolOn = false;
                    SharedPreferences.Editor editor = patrol.edit();
                    editor.putBoolean("regularPatrol", patrolOn);
                    editor.apply();
                    if (!activity.isFinishing()) {
                        CustomDialogBuilder buider = new CustomDialogBuilder(activity);
                        buider.setMessageResource(R.string.robot_settings_regular_patrol_dialog)
                                .setCancelable(false)
                                .setPositiveButton(R.string.robot_autho_i_know, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
                    }
                    updateListVisibility();
                    hideProgress();
                } else {
                    // The comma-joined area names are stored under "PatrolArea" before the
                    // schedule request, the next step of the chain.
                    SharedPreferences patrolArea = getSharedPreferences("PatrolArea", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = patrolArea.edit();
                    editor.putString("PatrolArea", mapNameSet);
                    editor.apply();
                    fetchPatrolSchedule();
                }
                Log.d(tag, "ParserCloudMapData-mMapDataSet = " + patrolAreas.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            hideProgress();
            enableViews();
        }
    }

    /**
     * Second step of the load chain: requests the regular_patrol setting with the robotUid and
     * userTicket that loadMapData stored, and hands any non-null reply to parseScheduleData.
     * Unlike the map callback, this one does not check isFinishing().
     */
    private void fetchPatrolSchedule() {
        try {
            ArServerHelper serverHelper = new ArServerHelper(this);
            ArServerHelper.UserApi userApi = serverHelper.getUserApi();
            HttpClient.ProgressListener callback = new HttpClient.ProgressListener() {
                @Override
                public void onResponse(Bundle result) {
                    Log.d(tag, "syncServer4Time result = " + result.toString());
                    if (result != null) {
                        parseScheduleData(result);
                    }
                }

                @Override
                public void onProgress(Integer... progresses) {
                }
            };
            if (robotUid != null && userTicket != null) {
                userApi.setZenWatchSetting(robotUid, "GET"
                        , "regular_patrol", "", userTicket, callback);
            }
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the regular_patrol reply: an OK status sets the switch state and merges events, and
     * NO_DATA_FOUND creates a default schedule on the server. For any non-null reply that parses,
     * the first-time notice, list visibility, progress bar and both adapters are then refreshed.
     */
    private void parseScheduleData(Bundle result) {
        try {
            String response = result.getString("response");
            if (response != null) {
                responseJson = new JSONObject(response);
                String status = responseJson.getString("status");
                if (status.equals("OK")) {
                    SharedPreferences patrol = getSharedPreferences("regularPatrol", Context.MODE_PRIVATE);
                    // isOn is read as an int: 1 turns patrol on, any other value turns it off, and
                    // the preference is written to match.
                    onState = responseJson.getInt("isOn");
                    Log.d(tag, "isOn = " + onState);
                    if (onState == 1) {
                        patrolOn = true;
                        SharedPreferences.Editor editor = patrol.edit();
                        editor.putBoolean("regularPatrol", true);
                        editor.apply();
                    } else {
                        patrolOn = false;
                        SharedPreferences.Editor editor = patrol.edit();
                        editor.putBoolean("regularPatrol", false);
                        editor.apply();
                    }
                    // Recording the synced value before the adapters redraw stops the switch
                    // listener from starting an upload for this server-driven change.
                    lastSyncedOn = patrolOn;
                    JSONArray events;
                    // A null or absent event field counts as an empty list, so eventCount becomes
                    // 0 and syncLocalEvents deletes each local event the store returns.
                    if (responseJson.isNull("event")) {
                        events = new JSONArray();
                    } else {
                        events = responseJson.getJSONArray("event");
                    }
                    Log.d(tag, "paserTimeData jsonEvent = " + events.toString());
                    eventCount = events.length();
                    syncLocalEvents(events);
                } else if (status.equals("NO_DATA_FOUND")) {
                    eventCount = 0;
                    try {
                        String[] tokens = AuthTokenHelper.getAuthTokens(this, "robot_uid", "userticket");
                        ArServerHelper serverHelper = new ArServerHelper(this);
                        ArServerHelper.UserApi userApi = serverHelper.getUserApi();
                        HttpClient.ProgressListener callback = new HttpClient.ProgressListener() {
                            @Override
                            public void onResponse(Bundle result) {
                                Log.d(tag, "ADD result = " + result.toString());
                            }

                            @Override
                            public void onProgress(Integer... progresses) {
                            }
                        };
                        // responseJson is replaced by the default object, so the status removal
                        // below and later readers see the default schedule.
                        responseJson = new JSONObject();
                        responseJson.put("isOn", 0);
                        responseJson.put("event", new JSONArray());
                        responseJson.put("nowId", 0);
                        responseJson.put("timestamp", 0);
                        if (tokens[0] != null && tokens[1] != null) {
                            userApi.setZenWatchSetting(tokens[0], "ADD"
                                    , "regular_patrol", responseJson.toString(), tokens[1], callback);
                        }
                    } catch (ArServerHelper.ArServerException e) {
                        e.printStackTrace();
                    }
                }
                // Dropping status leaves responseJson with schedule fields only.
                responseJson.remove("status");
                SharedPreferences patrol = getSharedPreferences("regularPatrol", Context.MODE_PRIVATE);
                // firstTime defaults to true and is written false before the dialog is shown, so
                // the permission notice appears at most once for this preference file, even if the
                // screen closes before it is dismissed.
                boolean firstTime = patrol.getBoolean("firstTime", true);
                if (firstTime) {
                    SharedPreferences.Editor editor = patrol.edit();
                    editor.putBoolean("firstTime", false);
                    editor.apply();
                    if (!activity.isFinishing()) {
                        CustomDialogBuilder dialog = new CustomDialogBuilder(activity);
                        dialog.setTitleResource(R.string.robot_settings_regular_patrol_requeset_permission_title)
                                .setMessageResource(R.string.robot_settings_regular_patrol_requeset_permission_content)
                                .setPositiveButton(R.string.robot_autho_i_know, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    }
                }
                // Reached for any parsed reply whatever its status, so a status other than OK or
                // NO_DATA_FOUND just redraws with the state already held.
                enableViews();
                updateListVisibility();
                hideProgress();
                regularAdapter.notifyDataSetChanged();
                patrolListAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            hideProgress();
            enableViews();
        }
    }

    /**
     * Makes the local store match the server's event list, keyed by serverId. The local snapshot
     * is taken before any write, so events inserted by the first loop are never candidates for
     * deletion, and the second loop scans the whole server list for each local event. Example:
     * local serverIds 3 and 5, server serverIds 5 and 7: 5 is updated, 7 inserted, and 3 deleted.
     * A JSONException, such as an event without serverId, is logged and stops the rest of the
     * merge.
     */
    private void syncLocalEvents(JSONArray event) {
        Log.d(tag, "event = " + event.toString());
        try {
            JSONArray allLocalEvents = patrolStore.getAllPatrolEvents();
            for (int i = 0; i < event.length(); i++) {
                JSONObject newEvent = event.getJSONObject(i);
                if (patrolStore.existsServerId(newEvent.getInt("serverId"))) {
                    patrolStore.updatePatrolEvent(newEvent);
                } else {
                    patrolStore.insertPatrolEvent(newEvent);
                }
            }
            // Delete local events that the server no longer has
            for (int x = 0; x < allLocalEvents.length(); x++) {
                JSONObject localEvent = allLocalEvents.getJSONObject(x);
                boolean exist = false;
                for (int y = 0; y < event.length(); y++) {
                    JSONObject newServerEvent = event.getJSONObject(y);
                    if (localEvent.getInt("serverId") == newServerEvent.getInt("serverId")) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    // Local rows are deleted by their own id field, not by serverId.
                    patrolStore.deletePatrolEvent(localEvent.getInt("id"));
                }
            }
            patrolStore.printPatrolEvents();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the whole schedule object with UPDATE. An OK reply hands over to sendPatrolReminder,
     * which keeps the progress bar and the disabled views until its polling ends; any other status
     * shows the network-busy toast and makes the screen usable again.
     */
    private void uploadSchedule(JSONObject jsonObject) {
        showProgress();
        disableViews();
        ArServerHelper serverHelper = new ArServerHelper(this);
        ArServerHelper.UserApi userApi = serverHelper.getUserApi();
        HttpClient.ProgressListener callback = new HttpClient.ProgressListener() {
            @Override
            public void onResponse(Bundle result) {
                Log.d(tag, "Upload result = " + result.toString());
                try {
                    JSONObject jsonResponse = new JSONObject(result.getString("response"));
                    String status = jsonResponse.getString("status");
                    if (status.equals("OK")) {
                        sendPatrolReminder();
                    } else {
                        hideProgress();
                        enableViews();
                        Toast.makeText(RegularPatrolActivity.this, getString(R.string.robot_settings_regular_patrol_network_busy), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgress(Integer... progresses) {
            }
        };
        Log.d(tag, "Upload jsonObject = " + jsonObject.toString());
        try {
            if (robotUid != null && userTicket != null) {
                userApi.setZenWatchSetting(robotUid, "UPDATE", "regular_patrol", jsonObject.toString()
                        , userTicket, callback);
            }
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the robot about the new switch state by push message and waits for acknowledgement
     * through the "Patrol_GCM" preference, which is set to false before sending so that only a
     * later write of true counts as acknowledged.
     */
    private void sendPatrolReminder() {
        Log.d(tag, "sendPatrolGCM");
        SharedPreferences gcm = getSharedPreferences("Patrol_GCM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = gcm.edit();
        editor.putBoolean("Patrol_GCM", false);
        editor.apply();
        try {
            // The attachment carries onState and changeTimestamp as set by the switch listener,
            // plus a localized title.
            JSONObject attachment = new JSONObject();
            attachment.put("isOn", onState);
            attachment.put("timestamp", changeTimestamp);
            attachment.put("title", getString(R.string.robot_settings_regular_patrol_set_reminder_title));

            JSONObject message = new JSONObject();
            message.put("type", 2);
            message.put("category", NotificationHelper.RobotEvent.ACTION_SET_REGULAR_PATROL.name());
            message.put("title", "");
            message.put("content", "");
            message.put("attachment", attachment);
            String cusid, robotId, ticket;
            String[] tokens = AuthTokenHelper.getAuthTokens(this, "cusid", "robot_uid", "userticket");
            cusid = tokens[0];
            robotId = tokens[1];
            ticket = tokens[2];
            ArServerHelper serverHelper = new ArServerHelper(this);
            ArServerHelper.UserApi userApi = serverHelper.getUserApi();
            userApi.sendPushMessage(cusid, robotId, "NA", message.toString(), "com.teltario.robot.communicator", "Y", ticket, new HttpClient.ProgressListener() {
                @Override
                public void onResponse(Bundle bundle) {
                    if (bundle != null) {
                        Log.d(tag, "sendPushMessageV2 responseCode = " + bundle.getInt("http_response_state"));
                        Log.d(tag, "sendPushMessageCallback, response = " + bundle.getString("response"));
                        // Each push reply starts the retry budget again.
                        retryCount = 0;
                        // This Handler is created once per reply and reused by the runnable to
                        // post itself again.
                        final Handler handler = new Handler();
                        // Poll until the robot acknowledges the push message
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences commPatrol = getSharedPreferences("Patrol_GCM", Context.MODE_PRIVATE);
                                boolean acknowledged = commPatrol.getBoolean("Patrol_GCM", false);
                                if (!Boolean.valueOf(acknowledged)) {
                                    // Timing traced from retryCount 0: checks at 5, 10, 15 and 20
                                    // s each find no acknowledgement and raise retryCount to 1
                                    // through 4; the check at 25 s sees 4 > 3, shows the
                                    // robot-busy toast, and the screen is made usable at 30 s.
                                    if (retryCount > 3) {
                                        Toast.makeText(RegularPatrolActivity.this, getString(R.string.robot_settings_regular_patrol_zenbo_busy), Toast.LENGTH_SHORT).show();
                                        Handler callback = new Handler();
                                        callback.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgress();
                                                enableViews();
                                            }
                                        }, 5000);
                                    } else {
                                        retryCount++;
                                        // The runnable posts itself again through the same
                                        // handler, so one chain of checks runs per push reply.
                                        handler.postDelayed(this, 5000);
                                    }
                                } else {
                                    // Acknowledged: the permission dialog is shown unless
                                    // "Patrol_Reminder" is already true, and its button closes the
                                    // screen. Either way the progress bar and views are restored 5
                                    // s after this check.
                                    SharedPreferences commSentence = getSharedPreferences("Patrol_Reminder", Context.MODE_PRIVATE);
                                    boolean reminded = commSentence.getBoolean("Patrol_Reminder", false);
                                    if (!Boolean.valueOf(reminded)) {
                                        if (!activity.isFinishing()) {
                                            // isFinishing is checked again inside the runnable
                                            // because the screen may close before it runs.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!activity.isFinishing()) {
                                                        CustomDialogBuilder dialog = new CustomDialogBuilder(activity);
                                                        dialog.setTitleResource(R.string.robot_settings_regular_patrol_requeset_permission_title)
                                                                .setMessageResource(R.string.robot_settings_regular_patrol_requeset_permission_content)
                                                                .setPositiveButton(R.string.robot_i_know, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        finish();
                                                                    }
                                                                }).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    Handler callback = new Handler();
                                    callback.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgress();
                                            enableViews();
                                        }
                                    }, 5000);
                                }
                            }
                        }, 5000);
                    }
                }

                @Override
                public void onProgress(Integer... progresses) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-row adapter for the patrol time entry. Its description is formatted from eventCount
     * at draw time, so notifyDataSetChanged after a schedule load updates it; for example,
     * eventCount 3 passes 3 into the format string.
     */
    class PatrolListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private String title;

        public PatrolListAdapter(Context context, String title) {
            this.inflater = LayoutInflater.from(context);
            this.title = title;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return title;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            // Row views are looked up once per inflated row and cached in its tag; recycled rows
            // reuse them.
            ItemViews views;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.robot_settings_on_regular_patrol_item,
                        parent, false);
                views = new ItemViews();
                views.categoryView = (TextView) convertView
                        .findViewById(R.id.tv_category);
                views.descriptionView = (TextView) convertView
                        .findViewById(R.id.tv_description);
                convertView.setTag(views);
            } else {
                views = (ItemViews) convertView.getTag();
            }
            views.categoryView.setText(title);
            views.descriptionView.setText(getString(R.string.robot_settings_regular_patrol_time_description, eventCount));
            return convertView;
        }

        class ItemViews {
            TextView categoryView;
            TextView descriptionView;
        }
    }

    /**
     * Single-row adapter for the on/off switch. Text colour, enabled state and checked state are
     * redrawn from patrolAreas and patrolOn on each getView, while the change listener is attached
     * only once, when the row is inflated.
     */
    class RegularPatrolAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private String title;
        private String description;

        public RegularPatrolAdapter(Context context, String title, String description) {
            this.inflater = LayoutInflater.from(context);
            this.title = title;
            this.description = description;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return title;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            SwitchItemViews views;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.robot_settings_regular_patrol_item,
                        parent, false);
                views = new SwitchItemViews();
                views.categoryView = (TextView) convertView
                        .findViewById(R.id.tv_category);
                views.descriptionView = (TextView) convertView
                        .findViewById(R.id.tv_description);
                views.switchView = (Switch) convertView
                        .findViewById(R.id.sw_regular_patrol);
                // The listener fires for user taps and for setChecked calls made in getView;
                // comparing with lastSyncedOn is what separates a real change from a redraw of the
                // already synced state.
                views.switchView
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                Log.d(tag, "sw_regular_patrol-onClick-isChecked = " + isChecked);
                                // Example: synced off and the user turns the switch on: isChecked
                                // true differs from lastSyncedOn false, so the preference,
                                // patrolOn, lastSyncedOn and onState are set together and the sync
                                // below begins; the next redraw with patrolOn true then matches
                                // lastSyncedOn and does nothing.
                                if (lastSyncedOn != isChecked) {
                                    showProgress();
                                    disableViews();
                                    SharedPreferences patrol = getSharedPreferences("regularPatrol", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = patrol.edit();
                                    editor.putBoolean("regularPatrol", isChecked);
                                    editor.apply();
                                    patrolOn = isChecked;
                                    // lastSyncedOn is updated before any server reply so that
                                    // redraws during the request do not start a second sync.
                                    lastSyncedOn = patrolOn;
                                    if (isChecked) {
                                        onState = 1;
                                        patrolList.setVisibility(View.VISIBLE);
                                    } else {
                                        onState = 0;
                                        patrolList.setVisibility(View.INVISIBLE);
                                    }
                                    Log.d(tag, "isOn = " + onState);
                                    // The current server schedule is fetched first; the change is
                                    // uploaded only if the server's isOn differs from the new
                                    // onState.
                                    try {
                                        ArServerHelper serverHelper = new ArServerHelper(activity);
                                        ArServerHelper.UserApi userApi = serverHelper.getUserApi();
                                        HttpClient.ProgressListener callback = new HttpClient.ProgressListener() {
                                            @Override
                                            public void onResponse(Bundle result) {
                                                Log.d(tag, "syncServer4isOn result = " + result.toString());
                                                String response = result.getString("response");
                                                if (response != null) {
                                                    try {
                                                        JSONObject jsonResponse = new JSONObject(response);
                                                        String status = jsonResponse.getString("status");
                                                        if (status.equals("OK")) {
                                                            jsonResponse.remove("status");
                                                            // Differs: the fetched object, with status removed
                                                            // and timestamp set to the current time in
                                                            // milliseconds, goes to uploadSchedule, which goes
                                                            // on to the push message and the polling.
                                                            if (jsonResponse.getInt("isOn") != onState) {
                                                                Date date = new Date();
                                                                changeTimestamp = date.getTime();
                                                                jsonResponse.put("timestamp", changeTimestamp);
                                                                uploadSchedule(jsonResponse);
                                                                lastSyncedOn = patrolOn;
                                                            } else {
                                                                // The server already matches: the row is redrawn
                                                                // from lastSyncedOn and the screen is made usable
                                                                // without an upload.
                                                                patrolOn = lastSyncedOn;
                                                                RegularPatrolAdapter.this.notifyDataSetChanged();
                                                                hideProgress();
                                                                enableViews();
                                                            }
                                                        } else {
                                                            // A non-OK status ends the sync; the preference
                                                            // written above keeps the new value.
                                                            hideProgress();
                                                            enableViews();
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        hideProgress();
                                                        enableViews();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onProgress(Integer... progresses) {
                                            }
                                        };
                                        if (robotUid != null && userTicket != null) {
                                            userApi.setZenWatchSetting(robotUid, "GET"
                                                    , "regular_patrol", "", userTicket, callback);
                                        }
                                    } catch (ArServerHelper.ArServerException e) {
                                        e.printStackTrace();
                                    }

                                    // The analytics event is sent once per real change, whatever
                                    // the server outcome.
                                    AnalyticsTracker.sendEvent(activity, "RegularPatrol", "change patrol switch", "", null);
                                }
                            }
                        });
                convertView.setTag(views);
            } else {
                views = (SwitchItemViews) convertView.getTag();
            }
            // With no mapped areas the switch is disabled and its label drawn in the description
            // colour, so patrol cannot be turned on from this row.
            if (patrolAreas.size() == 0) {
                views.categoryView.setTextColor(getResources().getColor(
                        R.color.robot_settings_description_text));
                views.switchView.setEnabled(false);
            } else {
                views.categoryView.setTextColor(getResources().getColor(
                        R.color.robot_setting_primary_text));
                views.switchView.setEnabled(true);
            }
            views.categoryView.setText(title);
            views.descriptionView.setText(description);
            // setChecked runs after the enabled state is set; it fires the listener above when
            // patrolOn changed since the last draw.
            views.switchView.setChecked(patrolOn);
            return convertView;
        }

        class SwitchItemViews {
            TextView categoryView;
            TextView descriptionView;
            Switch switchView;
        }
    }

    /**
     * Enables or disables every descendant of the group, depth first, but not the group itself.
     * Example: for settingsList, its row layout and the switch inside it change, while the
     * ListView's own enabled state does not.
     */
    private void setGroupEnabled(boolean enabled, ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setGroupEnabled(enabled, (ViewGroup) child);
            }
        }
    }

    /**
     * INVISIBLE, not GONE, keeps the list's space in the layout while patrol is off.
     */
    private void updateListVisibility() {
        if (patrolOn) {
            patrolList.setVisibility(View.VISIBLE);
        } else {
            patrolList.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only the descendants of settingsList and contentLayout change; those two views keep their
     * own enabled state.
     */
    private void enableViews() {
        setGroupEnabled(true, settingsList);
        setGroupEnabled(true, contentLayout);
    }

    private void disableViews() {
        setGroupEnabled(false, settingsList);
        setGroupEnabled(false, contentLayout);
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a VISIBLE bar is changed, to GONE, so calling this when the bar is already hidden does
     * nothing.
     */
    private void hideProgress() {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when there is an active network that is connected or connecting; with no active network
     * getActiveNetworkInfo returns null and the result is false. In this screen it is called only
     * before the map request.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // test for connection
        return (cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnectedOrConnecting());
    }
}
