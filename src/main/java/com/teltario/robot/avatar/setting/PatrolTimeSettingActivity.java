/*
 * Edits one regular patrol event through a six-row list: on/off, time, repeat days, areas, target
 * and notify. The event is kept as a JSON string under key "PatrolData" in the "PatrolData"
 * preferences. Binding a row reads that JSON into the hour, minute, ampm, enable, isNotify and
 * areaCount fields. saveLocalEvent writes time, enable and isNotify back, so it must run before
 * any rebind. Saving runs saveLocalEvent, checkTime, uploadEvent and sendGcm, and then
 * checkResponseRunnable polls preference flags for the outcome. Deleting runs checkServerData,
 * which either uploads and pushes the event marked enable -1 or removes the local copy and closes.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.analytics.AnalyticsTracker;
import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.R;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.commonui.widget.NumberPicker;
import com.teltario.robot.homecam.utils.AuthTokenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatrolTimeSettingActivity extends Activity {
    private final String TAG = "PTSettingActivity";
    private TextView saveButton;
    private TextView cancelButton;
    private ProgressBar progressBar;
    private LinearLayout layout;
    private Button deleteButton;
    private ListView listView;
    private EventListAdapter adapter;
    /**
     * Local database of patrol events, looked up by the "id" held in the stored JSON. sendGcm and
     * checkServerData read the stored copy from it, and deleteServerEvent removes it.
     */
    private PatrolDbHelper eventDb;
    /**
     * An index into hourNames, not a clock hour: 0 shows "01" and 11 shows "12". getView derives
     * it from the stored 24-hour time, and getTimeString turns it back into that form.
     */
    private int hour;
    private int minute;
    /**
     * 0 before noon and 1 from noon on, as derived in getView. Together with hour it chooses the
     * 24-hour value in getTimeString.
     */
    private int ampm;
    /**
     * 1 when the patrol is switched on and 0 when off. Binding row 0 reloads it from the stored
     * JSON, so an unsaved change is lost on any rebind.
     */
    private int enable = 0;
    /**
     * 1 when notification is on and 0 when off. Binding row 5 reloads it from the stored JSON.
     */
    private int isNotify = 0;
    /**
     * Picker labels filled by initStrings. hourNames holds "01" to "12" and minuteNames holds "00"
     * to "59". getTimeString also indexes them to build the saved time string.
     */
    private String[] hourNames = new String[12];
    private String[] minuteNames = new String[60];
    private String[] ampmNames;
    /**
     * Read once from the "Patrol_Event" preferences in onCreate. In checkTime, 0 makes the clash
     * test skip the server entry with the local event's own serverId, and any other value compares
     * against every server entry.
     */
    private int status = 0;
    /**
     * Created while the activity is constructed on the main thread, so the posted
     * checkResponseRunnable runs there and may update views and show dialogs.
     */
    private Handler handler = new Handler();
    /**
     * Counts the polls that found no reply flag. The push callback in sendGcm resets it to 0, and
     * checkResponseRunnable gives up once it passes 3.
     */
    private int waitCount = 0;
    /**
     * The same object as this, kept so anonymous callbacks can pass it to analytics and test
     * isFinishing before showing a dialog.
     */
    private Activity activity;
    /**
     * Set true by the delete button and false by the save button. sendGcm reads it to choose
     * between the database copy and the stored JSON as the attachment.
     */
    private boolean isDeleting = false;
    /**
     * Number of checked areas, computed from the stored "isChecked" list when row 0 or row 3 is
     * bound. Both click handling and the switch listener refuse to turn the patrol on while it is
     * zero.
     */
    private int areaCount = 0;
    /**
     * Epoch milliseconds set just before uploadEvent. sendGcm writes the same value into the push
     * attachment, so the upload and the message carry one timestamp.
     */
    private long timestamp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that it applies when the
        // window and layout are built.
        setTheme(R.style.Robot_Common_UI);
        getActionBar().hide();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_patrol_time_setting);
        activity = this;

        eventDb = new PatrolDbHelper(this);
        // Only "status" is read from this preference file; the event itself is read from
        // "PatrolData" wherever it is needed.
        SharedPreferences sharedPreferences = this.getSharedPreferences("Patrol_Event", Context.MODE_PRIVATE);
        status = sharedPreferences.getInt("status", 0);

        // initStrings must run before the adapter exists, because getView hands hourNames,
        // minuteNames and ampmNames to the pickers when a row is inflated.
        initStrings();
        findViews();

        // Delete path. The form is dimmed and locked and the progress bar shown. isDeleting tells
        // sendGcm to attach the database copy, and checkServerData starts the server round trip.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableViews();
                progressBar.setVisibility(View.VISIBLE);
                isDeleting = true;
                checkServerData();
                AnalyticsTracker.sendEvent(activity, "RegularPatrol", "delete patrol event", "", null);
            }
        });

        // Save path. saveLocalEvent runs first so the stored JSON holds the current picker and
        // switch values, because checkTime reads "time" and "week" from that JSON for its clash
        // test.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableViews();
                progressBar.setVisibility(View.VISIBLE);
                isDeleting = false;
                saveLocalEvent();
                checkTime();
                AnalyticsTracker.sendEvent(activity, "RegularPatrol", "save patrol event", "", null);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = PatrolTimeSettingActivity.this.getSharedPreferences("PatrolData", Context.MODE_PRIVATE);
                sharedPreferences.edit().clear();
                finish();
                AnalyticsTracker.sendEvent(activity, "RegularPatrol", "cancel patrol event", "", null);
            }
        });

        // The order of this list fixes the positions tested in onItemClick and getView: 0 on/off,
        // 1 time, 2 repeat, 3 area, 4 target, 5 notify.
        ArrayList<String> options = new ArrayList<String>();
        options.add(getString(R.string.robot_settings_regular_patrol_time_setting_op));
        options.add(getString(R.string.robot_settings_regular_patrol_time_setting_time));
        options.add(getString(R.string.robot_settings_regular_patrol_time_setting_repeat));
        options.add(getString(R.string.robot_settings_regular_patrol_time_setting_area));
        options.add(getString(R.string.robot_settings_regular_patrol_time_setting_target));
        options.add(getString(R.string.robot_settings_regular_patrol_time_setting_notify));

        adapter = new EventListAdapter(this, options);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The picker values are stored first, because the notifyDataSetChanged calls below
                // rebind rows from the stored JSON, and otherwise hour, minute and ampm would be
                // reset to the old time.
                saveLocalEvent();
                Intent intent = new Intent();
                // Row 0 toggles the patrol. Turning it on needs at least one checked area, and
                // areaCount is computed when row 0 or row 3 is bound.
                if (position == 0) {
                    if (enable == 0) {
                        if (areaCount == 0) {
                            Toast.makeText(PatrolTimeSettingActivity.this, getString(R.string.robot_settings_regular_patrol_area_toast), Toast.LENGTH_SHORT).show();
                        } else {
                            enable = 1;
                        }
                    } else {
                        enable = 0;
                    }
                    AnalyticsTracker.sendEvent(activity, "RegularPatrol", "change event switch", "", null);
                    // enable is written to the stored JSON before the rebind; otherwise binding
                    // row 0 would read the old value back and undo the toggle.
                    saveLocalEvent();
                    adapter.notifyDataSetChanged();
                } else if (position == 5) {
                    if (isNotify == 0) {
                        isNotify = 1;
                    } else {
                        isNotify = 0;
                    }
                    AnalyticsTracker.sendEvent(activity, "RegularPatrol", "change notify switch", "", null);
                    saveLocalEvent();
                    adapter.notifyDataSetChanged();
                } else if (position == 2) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(PatrolTimeSettingActivity.this, PatrolWeekActivity.class);
                    startActivity(intent);
                    AnalyticsTracker.sendEvent(activity, "RegularPatrol", "edit patrol event - week", "", null);
                } else if (position == 3) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(PatrolTimeSettingActivity.this, PatrolAreaActivity.class);
                    startActivity(intent);
                    AnalyticsTracker.sendEvent(activity, "RegularPatrol", "edit patrol event - area", "", null);
                } else if (position == 4) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(PatrolTimeSettingActivity.this, PatrolTargetActivity.class);
                    startActivity(intent);
                    AnalyticsTracker.sendEvent(activity, "RegularPatrol", "edit patrol event - priority", "", null);
                }
            }
        });

    }

    /**
     * Must run before the listeners are attached in onCreate, since they are set on the views
     * found here.
     */
    private void findViews() {
        layout = (LinearLayout) findViewById(R.id.pts_layout);
        deleteButton = (Button) findViewById(R.id.btn_delete);
        progressBar = (ProgressBar) findViewById(R.id.load_save_progressbar);
        saveButton = (TextView) findViewById(R.id.save_patrol_time);
        cancelButton = (TextView) findViewById(R.id.cancel_patrol_time);
        listView = (ListView) findViewById(R.id.lv_time_settings);
    }

    /**
     * Walks the view tree depth first and sets the enabled state on every descendant, but not on
     * viewGroup itself. enableViews and disableViews apply it to the outer layout and to the list.
     */
    private void setChildrenEnabled(final boolean enabled, final ViewGroup viewGroup) {
        for (int idx = 0; idx < viewGroup.getChildCount(); ++idx) {
            View child = viewGroup.getChildAt(idx);
            child.setEnabled(enabled);

            if (child instanceof ViewGroup) {
                setChildrenEnabled(enabled, (ViewGroup) child);
            }
        }
    }

    /**
     * Stores the picker and switch values whenever the screen leaves the foreground, including
     * when a row opens the week, area or target screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveLocalEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds two-digit labels. Entry idx of hourNames is hour idx+1, so 0 gives "01" and 11 gives
     * "12". Entry idx of minuteNames is minute idx, so 5 gives "05".
     */
    private void initStrings() {
        ampmNames = new String[]{getString(R.string.robot_settings_regular_patrol_time_setting_am),
                getString(R.string.robot_settings_regular_patrol_time_setting_pm)};

        for (int idx = 0; idx < hourNames.length; ++idx) {
            // idx below 9 covers hours 1 to 9, which need a leading zero; from idx 9 the label is
            // already two digits ("10").
            if (idx < 9) {
                hourNames[idx] = "0" + String.valueOf(idx + 1);
            } else {
                hourNames[idx] = String.valueOf(idx + 1);
            }
        }

        for (int idx = 0; idx < minuteNames.length; ++idx) {
            if (idx < 10) {
                minuteNames[idx] = "0" + String.valueOf(idx);
            } else {
                minuteNames[idx] = String.valueOf(idx);
            }
        }
    }

    /**
     * Adapter over the six row titles. Each row shows one of three layouts, chosen by position
     * when the row is inflated: a switch, a text summary, or three pickers.
     */
    class EventListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<String> items;

        public EventListAdapter(Context context, ArrayList<String> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; click handling in onCreate goes by position instead.
            return 0;
        }

        /**
         * Inflates and wires a row the first time it is needed. On every bind it then re-reads the
         * stored JSON and sets that row's widgets from it, overwriting the activity fields that
         * row reads.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.robot_settings_patrol_timesetting_item, parent, false);
                holder = new ViewHolder();

                holder.switchLayout = (RelativeLayout) convertView.findViewById(R.id.tvAndsw);
                holder.textLayout = (RelativeLayout) convertView.findViewById(R.id.tvAndtv);
                holder.pickerLayout = (RelativeLayout) convertView.findViewById(R.id.tvAndtimepicker);
                holder.title1 = (TextView) convertView.findViewById(R.id.tv_title1);
                holder.switchButton = (Switch) convertView.findViewById(R.id.sw_button);
                holder.title2 = (TextView) convertView.findViewById(R.id.tv_title2);
                holder.content = (TextView) convertView.findViewById(R.id.tv_content);
                holder.title3 = (TextView) convertView.findViewById(R.id.tv_title3);
                holder.ampmPicker = (NumberPicker) convertView.findViewById(R.id.ampm);
                holder.hourPicker = (NumberPicker) convertView.findViewById(R.id.hour);
                holder.minutePicker = (NumberPicker) convertView.findViewById(R.id.minute);

                // The switch's view id is set to the row position so the one shared listener below
                // can tell row 0 from row 5 through buttonView.getId().
                if (position == 0 || position == 5) { //Operation & Notify
                    holder.switchLayout.setVisibility(View.VISIBLE);
                    holder.title1.setText(items.get(position));
                    holder.switchButton.setId(position);
                } else if (position == 2 || position == 3 || position == 4) { // Repeat & Area & Priority
                    holder.textLayout.setVisibility(View.VISIBLE);
                    holder.title2.setText(items.get(position));
                } else {
                    // Picker values are indexes, not times: ampm runs 0 to 1, hour 0 to 11 into
                    // hourNames, and minute 0 to 59 into minuteNames.
                    holder.pickerLayout.setVisibility(View.VISIBLE);
                    holder.title3.setText(items.get(position));
                    holder.ampmPicker.setMinValue(0);
                    holder.ampmPicker.setMaxValue(1);
                    holder.ampmPicker.setDisplayedValues(ampmNames);
                    holder.hourPicker.setMinValue(0);
                    holder.hourPicker.setMaxValue(11);
                    holder.hourPicker.setDisplayedValues(hourNames);
                    holder.minutePicker.setMinValue(0);
                    holder.minutePicker.setMaxValue(59);
                    holder.minutePicker.setDisplayedValues(minuteNames);
                }

                // Mirrors the row click in onCreate. Row 0 refuses to switch on while areaCount is
                // zero, and any other row flips isNotify. Only the fields change here; they reach
                // the stored JSON on the next saveLocalEvent.
                holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (buttonView.getId() == 0) {
                            if (isChecked) {
                                if (areaCount == 0) {
                                    // Unchecking runs this listener again with isChecked false,
                                    // which sets enable to 0 and sends the switch analytics event
                                    // a second time.
                                    buttonView.setChecked(false);
                                    Toast.makeText(PatrolTimeSettingActivity.this, getString(R.string.robot_settings_regular_patrol_area_toast), Toast.LENGTH_SHORT).show();
                                } else {
                                    enable = 1;
                                }
                            } else {
                                enable = 0;
                            }
                            AnalyticsTracker.sendEvent(activity, "RegularPatrol", "change event switch", "", null);
                        } else {
                            if (isChecked) {
                                isNotify = 1;
                            } else {
                                isNotify = 0;
                            }
                            AnalyticsTracker.sendEvent(activity, "RegularPatrol", "change notify switch", "", null);
                        }
                    }
                });

                // The three pickers update only the fields. saveLocalEvent later turns them into
                // the "time" string, before any list rebind and in onPause.
                holder.ampmPicker.setOnValueChangedListener(new NumberPicker.OnValueChangedListener() {

                    @Override
                    public void onValueChanged(NumberPicker picker, int oldVal, int newVal) {
                        ampm = newVal;
                        Log.d(TAG, "ampm = " + newVal);
                    }
                });

                holder.hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangedListener() {

                    @Override
                    public void onValueChanged(NumberPicker picker, int oldVal, int newVal) {
                        hour = newVal;
                        Log.d(TAG, "hour = " + newVal);
                    }
                });

                holder.minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangedListener() {

                    @Override
                    public void onValueChanged(NumberPicker picker, int oldVal, int newVal) {
                        minute = newVal;
                        Log.d(TAG, "minute = " + newVal);
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The stored JSON is read on every bind so the rows and fields match it. If the string
            // is empty or malformed, or a key read below is missing, the JSONException is printed
            // and the rest of this bind is skipped.
            try {
                SharedPreferences sharedPreferences = getSharedPreferences("PatrolData", Context.MODE_PRIVATE);
                String event = sharedPreferences.getString("PatrolData", "");

                Log.d(TAG, "event = " + event);

                JSONObject jsonEvent = new JSONObject(event);
                if (position == 0) {
                    enable = jsonEvent.getInt("enable");
                    // areaCount is refreshed here only when "isChecked" exists, so a missing list
                    // leaves the previous count in place.
                    if (jsonEvent.has("isChecked")) {
                        areaCount = countCheckedAreas(jsonEvent.getString("isChecked"));
                    }
                    if (enable == 1) {
                        holder.switchButton.setChecked(true);
                    } else {
                        holder.switchButton.setChecked(false);
                    }
                }

                if (position == 5) {
                    isNotify = jsonEvent.getInt("isNotify");
                    if (isNotify == 1) {
                        holder.switchButton.setChecked(true);
                    } else {
                        holder.switchButton.setChecked(false);
                    }
                }

                if (position == 2) {
                    // "week" is a comma list of day ids. Each id is named by getWeekName and the
                    // names are joined with ", ", so "1,3" shows the names for ids 1 and 3. An id
                    // outside 0 to 8 adds an empty name.
                    String[] jsonArray = jsonEvent.getString("week").split(",");
                    String string = "";
                    for (int idx = 0; idx < jsonArray.length; ++idx) {
                        string += getWeekName(Integer.valueOf(jsonArray[idx]));
                        if (idx != (jsonArray.length - 1)) {
                            string += ", ";
                        }
                    }
                    holder.content.setText(string);
                }

                if (position == 3) {
                    // A count of zero blocks turning the patrol on.
                    areaCount = countCheckedAreas(jsonEvent.getString("isChecked"));
                    Log.d(TAG, "areaCount = " + areaCount);
                    holder.content.setText(getString(R.string.robot_settings_regular_patrol_area_description, areaCount));
                }

                if (position == 4) {
                    // Only priority 0 gets its own text; any other value shows the one shared
                    // alternative text.
                    int priority = jsonEvent.getInt("priority");
                    if (priority == 0) {
                        holder.content.setText(getString(R.string.robot_settings_regular_patrol_target_patrol_priority));
                    } else {
                        holder.content.setText(getString(R.string.robot_settings_regular_patrol_target_other_priority));
                    }
                    Log.d(TAG, "priority = " + priority);
                }

                // Every row parses "time", not just row 1. It is read as "HH:mm" in 24-hour form
                // and sets hour, minute and ampm. The pickers on other rows are hidden but still
                // receive the values.
                String time = jsonEvent.getString("time");
                hour = Integer.valueOf(time.split(":")[0]);
                minute = Integer.valueOf(time.split(":")[1]);

                // Examples: "00:30" gives ampm 0 and hour 12, "12:15" gives ampm 1 and hour 12,
                // and "13:05" gives ampm 1 and hour 1.
                if (hour >= 12) {
                    ampm = 1;
                    if (hour > 12) {
                        hour -= 12;
                    }
                } else {
                    ampm = 0;
                    if (hour == 0) {
                        hour = 12;
                    }
                }
                // Shifts the 1-to-12 hour to picker index 0 to 11, so hour 12 becomes index 11,
                // whose label is "12".
                hour -= 1;

                holder.ampmPicker.setValue(ampm);
                holder.hourPicker.setValue(hour);
                holder.minutePicker.setValue(minute);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * The views of one row, cached in its tag so that a recycled row skips the findViewById
         * calls.
         */
        class ViewHolder {
            RelativeLayout switchLayout;
            RelativeLayout textLayout;
            RelativeLayout pickerLayout;
            TextView title1;
            Switch switchButton;
            TextView title2;
            TextView content;
            TextView title3;
            NumberPicker ampmPicker;
            NumberPicker hourPicker;
            NumberPicker minutePicker;
        }
    }

    /**
     * Ids 0 to 6 name Sunday to Saturday. 7 gives the "every" text and 8 the "only" text, the same
     * two values isWeekOverlap treats specially. Any other id gives an empty string.
     */
    private String getWeekName(int id) {
        switch (id) {
            case 0:
                return getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Sun);
            case 1:
                return getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Mon);
            case 2:
                return getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Tue);
            case 3:
                return getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Wed);
            case 4:
                return getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Thu);
            case 5:
                return getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Fri);
            case 6:
                return getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Sat);
            case 7:
                return getString(R.string.robot_settings_regular_patrol_time_setting_repeat_every);
            case 8:
                return getString(R.string.robot_settings_regular_patrol_time_setting_repeat_only);
            default:
                return "";
        }
    }

    /**
     * Turns the picker indexes back into a 24-hour "HH:mm" string, the inverse of the parsing in
     * getView. Index 11 stands for 12, so before noon it becomes "00" and from noon it stays "12".
     * Other afternoon hours add 12 to the label.
     */
    private String getTimeString() {
        if (ampm == 0) {
            if (hour == 11) {
                // Example: ampm 0, hour 11 and minute 30 give "00:30", while ampm 0 and hour 8 use
                // label "09" unchanged.
                return "00:" + minuteNames[minute];
            } else {
                return hourNames[hour] + ":" + minuteNames[minute];
            }
        } else {
            if (hour == 11) {
                return hourNames[hour] + ":" + minuteNames[minute];
            } else {
                // Example: ampm 1, hour 0 and minute 5 read label "01", add 12 and give "13:05".
                int number = Integer.valueOf(hourNames[hour]) + 12;
                return String.valueOf(number) + ":" + minuteNames[minute];
            }
        }
    }

    /**
     * Reports whether two comma-separated day lists can fall on the same day. A list starting with
     * 7 overlaps anything. A list starting with 8 overlaps another list starting with 8, or a
     * plain list that contains today's id. Two plain lists overlap when they share an entry
     * compared as strings, so "1,3" and "3,5" overlap.
     */
    private boolean isWeekOverlap(String target1, String target2) {
        String[] array1 = target1.split(",");
        String[] array2 = target2.split(",");

        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so 1 is subtracted to match
        // ids 0 to 6. It is used only when exactly one list starts with 8, and it is compared with
        // each entry of the other list.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

        if (array1[0].equals("7") || array2[0].equals("7")) {
            return true;
        } else if (array1[0].equals("8") || array2[0].equals("8")) {
            // Only the first entries are compared, so "8" matches "8" whatever follows in either
            // list.
            if (array1[0].equals(array2[0])) {
                return true;
            } else {
                if (array1[0].equals("8")) {
                    for (int idx = 0; idx < array2.length; ++idx) {
                        // Example: on a Tuesday today is 2, so "8" against "2,4" is an overlap and
                        // "8" against "1,3" is not.
                        if (Integer.valueOf(array2[idx]) == today) {
                            return true;
                        }
                    }
                } else if (array2[0].equals("8")) {
                    for (int idx = 0; idx < array1.length; ++idx) {
                        if (Integer.valueOf(array1[idx]) == today) {
                            return true;
                        }
                    }
                }
            }
        } else {
            for (int idx1 = 0; idx1 < array1.length; ++idx1) {
                for (int idx2 = 0; idx2 < array2.length; ++idx2) {
                    if (array1[idx1].equals(array2[idx2])) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Fetches the server's event list with a GET request. If the stored local event clashes with
     * none of them, it uploads and moves on to sendGcm. A clash, a server error or no network
     * re-enables the form and shows a dialog.
     */
    private void checkTime() {
        Log.d(TAG, "checkTime");
        String[] tokens = AuthTokenHelper.getAuthTokens(this, "robot_uid", "userticket");
        ArServerHelper.UserApi userApi = new ArServerHelper(this).getUserApi();
        HttpClient.ProgressListener savePatrolTimeListener = new HttpClient.ProgressListener() {

            @Override
            public void onResponse(Bundle data) {
                Log.d(TAG, "checkTime result = " + data.toString());

                try {
                    JSONObject jsonObject = new JSONObject(data.getString("response"));

                    Log.d(TAG, "status = " + jsonObject.getString("status"));

                    if (jsonObject.getString("status").equals("OK")) {
                        SharedPreferences preferences = PatrolTimeSettingActivity.this.getSharedPreferences("PatrolData", Context.MODE_PRIVATE);
                        String localEvent = preferences.getString("PatrolData", "");
                        JSONObject localObject = new JSONObject(localEvent);
                        // The "event" value is parsed as a JSON array of server events, each with
                        // "serverId", "time" and "week".
                        JSONArray array = new JSONArray(jsonObject.getString("event"));
                        // The reply object itself, minus "status" and plus a "timestamp", is what
                        // uploadEvent sends below.
                        jsonObject.remove("status");

                        // With status 0, entries carrying the local event's own serverId are
                        // skipped, so an event never clashes with its own server copy. A clash
                        // needs an equal "time" string and overlapping weeks.
                        if (status == 0) {
                            boolean isSave = true;
                            for (int idx = 0; idx < array.length(); ++idx) {
                                JSONObject serverObject = array.getJSONObject(idx);
                                // getInt throws when either object lacks "serverId", and that ends
                                // in the catch below, which only prints the exception.
                                if (serverObject.getInt("serverId") != localObject.getInt("serverId")) {
                                    if (serverObject.getString("time").equals(localObject.getString("time"))) {
                                        if (isWeekOverlap(serverObject.getString("week"), localObject.getString("week"))) {
                                            isSave = false;
                                            break;
                                        }
                                    }
                                }
                            }

                            // When nothing clashes, a fresh timestamp is added and the upload
                            // starts. The progress bar stays until checkResponseRunnable or an
                            // error path hides it.
                            if (isSave) {
                                timestamp = new Date().getTime();
                                jsonObject.put("timestamp", timestamp);
                                uploadEvent(jsonObject);
                            } else { // 此項目已存在！
                                enableViews();
                                progressBar.setVisibility(View.GONE);
                                // The reply can arrive after the user has left, and showing a
                                // dialog for a finishing activity can fail, so the dialog is
                                // skipped then.
                                if (!activity.isFinishing()) {
                                    new CustomDialogBuilder(PatrolTimeSettingActivity.this)
                                            .setMessageResource(R.string.robot_settings_regular_patrol_time_duplicate)
                                            .setPositiveButton(R.string.robot_settings_regular_patrol_time_view_list,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            finish();
                                                        }
                                                    })
                                            .setNegativeButton(R.string.robot_settings_regular_patrol_time_ok,
                                                    new DialogInterface.OnClickListener() {
                                                        // OK only dismisses the dialog and leaves the form
                                                        // enabled, so the time or days can be changed and
                                                        // saved again.
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    })
                                            .show();
                                }
                            }
                        } else {
                            // Any other status compares against every server event, including one
                            // with the same serverId as the local event.
                            boolean isSave = true;
                            for (int idx = 0; idx < array.length(); ++idx) {
                                JSONObject serverObject = array.getJSONObject(idx);
                                if (serverObject.getString("time").equals(localObject.getString("time"))) {
                                    if (isWeekOverlap(serverObject.getString("week"), localObject.getString("week"))) {
                                        isSave = false;
                                        break;
                                    }
                                }
                            }

                            if (isSave) {
                                timestamp = new Date().getTime();
                                jsonObject.put("timestamp", timestamp);
                                uploadEvent(jsonObject);
                            } else { // 此項目已存在！
                                enableViews();
                                progressBar.setVisibility(View.GONE);
                                if (!activity.isFinishing()) {
                                    new CustomDialogBuilder(PatrolTimeSettingActivity.this)
                                            .setMessageResource(R.string.robot_settings_regular_patrol_time_duplicate)
                                            .setPositiveButton(R.string.robot_settings_regular_patrol_time_view_list,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            finish();
                                                        }
                                                    })
                                            .setNegativeButton(R.string.robot_settings_regular_patrol_time_ok,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    })
                                            .show();
                                }
                            }
                        }
                    } else { // Server Error
                        // Any status other than "OK" re-enables the form, and the dialog's button
                        // closes the screen.
                        progressBar.setVisibility(View.GONE);
                        enableViews();
                        if (!activity.isFinishing()) {
                            new CustomDialogBuilder(PatrolTimeSettingActivity.this)
                                    .setMessageResource(R.string.robot_settings_regular_patrol_server_busy)
                                    .setPositiveButton(R.string.robot_i_know,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            })
                                    .show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgress(Integer... values) {
            }
        };

        // The request is sent only when a network is available and both tokens are non-null. With
        // a null token nothing is sent.
        if (isNetworkAvailable()) {
            try {
                if (tokens[0] != null && tokens[1] != null) {
                    userApi.setZenWatchSetting(tokens[0], "GET", "regular_patrol", "", tokens[1], savePatrolTimeListener);
                }
            } catch (ArServerHelper.ArServerException e) {
                e.printStackTrace();
            }
        } else {
            // Without a network the check is not attempted. The form is re-enabled and the
            // dialog's button closes the screen.
            progressBar.setVisibility(View.GONE);
            enableViews();
            if (!activity.isFinishing()) {
                new CustomDialogBuilder(PatrolTimeSettingActivity.this)
                        .setMessageResource(R.string.robot_settings_regular_patrol_no_network)
                        .setPositiveButton(R.string.robot_i_know,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                        .show();
            }
        }
    }

    /**
     * Sends jsonObject with an "UPDATE" request. An "OK" reply goes on to sendGcm; any other
     * reply, or no network, shows a dialog whose button closes the screen.
     */
    private void uploadEvent(JSONObject jsonObject) {
        String[] tokens = AuthTokenHelper.getAuthTokens(this, "robot_uid", "userticket");
        ArServerHelper.UserApi userApi = new ArServerHelper(this).getUserApi();
        HttpClient.ProgressListener savePatrolTimeListener = new HttpClient.ProgressListener() {

            @Override
            public void onResponse(Bundle data) {
                Log.d(TAG, "Upload result = " + data.toString());

                try {
                    JSONObject jsonObject = new JSONObject(data.getString("response"));
                    if (jsonObject.getString("status").equals("OK")) {
                        // The push message is sent only after the server has accepted the upload.
                        sendGcm();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        enableViews();
                        if (!activity.isFinishing()) {
                            new CustomDialogBuilder(PatrolTimeSettingActivity.this)
                                    .setMessageResource(R.string.robot_settings_regular_patrol_server_busy)
                                    .setPositiveButton(R.string.robot_i_know,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            })
                                    .show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgress(Integer... values) {
            }
        };
        Log.d(TAG, "Upload jsonObject = " + jsonObject.toString());
        if (isNetworkAvailable()) {
            try {
                if (tokens[0] != null && tokens[1] != null) {
                    userApi.setZenWatchSetting(tokens[0], "UPDATE", "regular_patrol",
                            jsonObject.toString(), tokens[1], savePatrolTimeListener);
                }
            } catch (ArServerHelper.ArServerException e) {
                e.printStackTrace();
            }
        } else {
            progressBar.setVisibility(View.GONE);
            enableViews();
            if (!activity.isFinishing()) {
                new CustomDialogBuilder(PatrolTimeSettingActivity.this)
                        .setMessageResource(R.string.robot_settings_regular_patrol_no_network)
                        .setPositiveButton(R.string.robot_i_know,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                        .show();
            }

        }
    }

    /**
     * Clears the "Patrol_GCM" flag and builds a push message of type 2 and category
     * ACTION_SET_REGULAR_PATROL with one event attached. When the send request returns, it starts
     * the polling in checkResponseRunnable.
     */
    private void sendGcm() {
        Log.d(TAG, "SendGCM");

        SharedPreferences preferences = getSharedPreferences("Patrol_GCM", Context.MODE_PRIVATE);
        // The flag is set false before sending so the polling cannot see a true value left over
        // from an earlier save. This class only clears and reads it.
        preferences.edit().putBoolean("Patrol_GCM", false).apply();

        SharedPreferences sharedPreferences = getSharedPreferences("PatrolData", Context.MODE_PRIVATE);
        String event = sharedPreferences.getString("PatrolData", "");
        try {
            JSONObject eventObject = new JSONObject(event);
            JSONObject messageObject = new JSONObject();

            // The timestamp already sent with the upload is copied in, so the server copy and the
            // message carry the same value.
            eventObject.put("timestamp", timestamp);
            eventObject.put("title", getString(R.string.robot_settings_regular_patrol_set_reminder_title));

            messageObject.put("type", 2);
            messageObject.put("category", NotificationHelper.RobotEvent.ACTION_SET_REGULAR_PATROL.name());
            messageObject.put("title", "");
            messageObject.put("content", "");
            // Deleting attaches the database copy looked up by the stored "id", marked with enable
            // -1 and the new timestamp. Saving attaches the stored JSON with timestamp and title.
            // In both cases the local "id" is removed first.
            if(isDeleting) {
                JSONObject serverObject = eventDb.getPatrolEvent(eventObject.getInt("id"));
                serverObject.put("enable", -1);
                serverObject.put("timestamp", timestamp);
                serverObject.remove("id");
                messageObject.put("attachment", serverObject);
            } else {
                eventObject.remove("id");
                messageObject.put("attachment", eventObject);
            }

            String[] tokens = AuthTokenHelper.getAuthTokens(this, "cusid", "robot_uid", "userticket");
            ArServerHelper arServerHelper = new ArServerHelper(this);
            ArServerHelper.UserApi userApi = arServerHelper.getUserApi();
            HttpClient.ProgressListener pushMessageCallback = new HttpClient.ProgressListener() {
                @Override
                public void onResponse(Bundle data) {
                    // A null reply starts no polling. Otherwise waitCount is reset and the first
                    // check runs 5 s later, whatever the HTTP response code.
                    if (data != null) {
                        int responseCode = data.getInt("http_response_state");
                        Log.d(TAG, "sendPushMessageV2 responseCode = " + responseCode);
                        Log.d(TAG, "sendPushMessageCallback, response = " + data.getString("response"));

                        waitCount = 0;
                        handler.postDelayed(checkResponseRunnable, 5000);
                    }
                }

                @Override
                public void onProgress(Integer... values) {
                }
            };
            userApi.sendPushMessage(tokens[0], tokens[1], "NA", messageObject.toString(), "com.teltario.robot.communicator", "Y", tokens[2], pushMessageCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes the event from the local database using the "id" in the stored JSON. checkServerData
     * calls it when the server no longer lists the event.
     */
    private void deleteServerEvent() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("PatrolData", Context.MODE_PRIVATE);
        String event = sharedPreferences.getString("PatrolData", "");
        try {
            JSONObject jsonObject = new JSONObject(event);
            eventDb.deletePatrolEvent(jsonObject.getInt("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete path. Fetches the server's events and looks for one whose serverId matches the
     * database copy of the local event. A match uploads the reply, minus "status" and plus a new
     * timestamp, and continues to sendGcm with isDeleting set. No match removes the local copy and
     * closes.
     */
    private void checkServerData() {
        String[] tokens = AuthTokenHelper.getAuthTokens(this, "robot_uid", "userticket");
        ArServerHelper.UserApi userApi = new ArServerHelper(this).getUserApi();
        HttpClient.ProgressListener savePatrolTimeListener = new HttpClient.ProgressListener() {

            @Override
            public void onResponse(Bundle data) {
                Log.d(TAG, "checkServerData result = " + data.toString());
                try {
                    JSONObject jsonObject = new JSONObject(data.getString("response"));
                    if (jsonObject.getString("status").equals("OK")) {
                        SharedPreferences preferences = PatrolTimeSettingActivity.this.getSharedPreferences("PatrolData", Context.MODE_PRIVATE);
                        String localEvent = preferences.getString("PatrolData", "");
                        JSONObject localObject = new JSONObject(localEvent);
                        JSONArray array = new JSONArray(jsonObject.getString("event"));
                        // The serverId compared below comes from the database copy, found by the
                        // stored "id", not from the stored JSON itself.
                        JSONObject serverObject = eventDb.getPatrolEvent(localObject.getInt("id"));
                        jsonObject.remove("status");

                        boolean isFind = false;
                        for (int idx = 0; idx < array.length(); ++idx) {
                            JSONObject object = array.getJSONObject(idx);
                            if (object.getInt("serverId") == serverObject.getInt("serverId")) {
                                timestamp = new Date().getTime();
                                jsonObject.put("timestamp", timestamp);
                                uploadEvent(jsonObject);
                                isFind = true;
                                break;
                            }
                        }

                        if (!isFind) {
                            PatrolTimeSettingActivity.this.deleteServerEvent();
                            PatrolTimeSettingActivity.this.finish();
                        }
                    } else { // Server Error
                        progressBar.setVisibility(View.GONE);
                        enableViews();
                        if (!activity.isFinishing()) {
                            new CustomDialogBuilder(PatrolTimeSettingActivity.this)
                                    .setMessageResource(R.string.robot_settings_regular_patrol_server_busy)
                                    .setPositiveButton(R.string.robot_i_know,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            })
                                    .show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgress(Integer... values) {
            }
        };

        try {
            if (tokens[0] != null && tokens[1] != null) {
                userApi.setZenWatchSetting(tokens[0], "GET", "regular_patrol", "", tokens[1], savePatrolTimeListener);
            }
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the current time, enable and isNotify into the stored JSON, leaving keys such as
     * "week", "isChecked" and "priority" as they were. apply updates the in-memory preferences at
     * once, so reads later in this class see the new string. Example: ampm 1, hour 0 and minute 5
     * store "13:05".
     */
    private void saveLocalEvent() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("PatrolData", Context.MODE_PRIVATE);
        String event = sharedPreferences.getString("PatrolData", "");
        try {
            JSONObject jsonEvent = new JSONObject(event);
            String time = getTimeString();
            Log.d(TAG, "time = " + time);
            jsonEvent.put("time", time);
            jsonEvent.put("enable", enable);
            jsonEvent.put("isNotify", isNotify);
            Log.d(TAG, "jsonEvent = " + jsonEvent.toString());
            sharedPreferences.edit().putString("PatrolData", jsonEvent.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses disableViews. Paths that end a request without closing the screen call it together
     * with hiding the progress bar.
     */
    private void enableViews() {
        layout.setAlpha(1.0f);
        setChildrenEnabled(true, layout);
        setChildrenEnabled(true, listView);
    }

    /**
     * Dims the form to half opacity and disables every descendant of the layout and the list, so
     * nothing can be edited while a request is in flight.
     */
    private void disableViews() {
        layout.setAlpha(0.5f);
        setChildrenEnabled(false, layout);
        setChildrenEnabled(false, listView);
    }

    /**
     * Polls four boolean preference flags, 5 s apart, after the push is sent. "Patrol_GCM" true
     * means a reply arrived. Then "Patrol_Reminder" false shows a permission dialog,
     * "Patrol_Migration" false shows a failure dialog, "Patrol_Exception" true shows a no-response
     * dialog, and otherwise the screen closes.
     */
    private Runnable checkResponseRunnable = new Runnable() {
        @Override
        public void run() {
            SharedPreferences preferences = PatrolTimeSettingActivity.this.getSharedPreferences("Patrol_GCM", Context.MODE_PRIVATE);
            Boolean isGcm = preferences.getBoolean("Patrol_GCM", false);

            preferences = PatrolTimeSettingActivity.this.getSharedPreferences("Patrol_Reminder", Context.MODE_PRIVATE);
            Boolean isReminder = preferences.getBoolean("Patrol_Reminder", false);

            preferences = PatrolTimeSettingActivity.this.getSharedPreferences("Patrol_Migration", Context.MODE_PRIVATE);
            Boolean isMigration = preferences.getBoolean("Patrol_Migration", false);

            preferences = PatrolTimeSettingActivity.this.getSharedPreferences("Patrol_Exception", Context.MODE_PRIVATE);
            Boolean isException = preferences.getBoolean("Patrol_Exception", false);

            // The flags are tested in this order, so a false "Patrol_Reminder" is reported before
            // the migration and exception flags are looked at.
            if (isGcm) {
                Log.d(TAG, "getFeedback OK");
                if (!isReminder) {
                    Log.d(TAG, "isReminder = " + isReminder);
                    progressBar.setVisibility(View.GONE);
                    enableViews();
                    if (!activity.isFinishing()) {
                        new CustomDialogBuilder(PatrolTimeSettingActivity.this)
                                .setTitleResource(R.string.robot_settings_regular_patrol_requeset_permission_title)
                                .setMessageResource(R.string.robot_settings_regular_patrol_requeset_permission_content)
                                .setPositiveButton(R.string.robot_i_know, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                } else {
                    if (!isMigration) {
                        Log.d(TAG, "isMigration = " + isMigration);
                        progressBar.setVisibility(View.GONE);
                        enableViews();
                        if (!activity.isFinishing()) {
                            new CustomDialogBuilder(PatrolTimeSettingActivity.this)
                                    .setMessageResource(R.string.common_migration_fail_content)
                                    .setPositiveButton(R.string.robot_autho_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        if (!isException) {
                            // A reply with reminder and migration set and no exception is the
                            // success case: the screen closes with no dialog.
                            finish();
                        } else {
                            Log.d(TAG, "isException = " + isException);
                            progressBar.setVisibility(View.GONE);
                            enableViews();
                            if (!activity.isFinishing()) {
                                new CustomDialogBuilder(PatrolTimeSettingActivity.this)
                                        .setMessageResource(R.string.robot_settings_regular_patrol_no_respond)
                                        .setPositiveButton(R.string.robot_i_know,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                })
                                        .show();
                            }
                        }
                    }
                }
            } else {
                // waitCount counts checks that found no reply. The checks at 5, 10 and 15 s
                // repost, and the fourth at 20 s finds waitCount 4 and gives up with a no-response
                // dialog.
                waitCount++;
                Log.d(TAG, "wait_time = " + waitCount);
                if (waitCount <= 3) {
                    handler.postDelayed(this, 5000);
                } else {
                    progressBar.setVisibility(View.GONE);
                    enableViews();
                    if (!activity.isFinishing()) {
                        new CustomDialogBuilder(PatrolTimeSettingActivity.this)
                                .setMessageResource(R.string.robot_settings_regular_patrol_no_respond)
                                .setPositiveButton(R.string.robot_i_know,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                .show();
                    }
                }
            }
        }
    };

    /**
     * No active network, or one that is neither connected nor connecting, counts as unavailable.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connManager.getActiveNetworkInfo() == null || !connManager.getActiveNetworkInfo().isConnectedOrConnecting()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button is handled the same way as Back.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d(TAG, "onBackPressed");
        SharedPreferences sharedPreferences = this.getSharedPreferences("PatrolData", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear();
        finish();
    }

    /**
     * "isChecked" holds one 0/1 flag per area; the result counts the 1s: "1,0,1" gives 2.
     */
    private static int countCheckedAreas(String isChecked) {
        int count = 0;
        for (String flag : isChecked.split(",")) {
            if (Integer.valueOf(flag) == 1) {
                count++;
            }
        }
        return count;
    }
}
