/*
 * Lets the user pick how a patrol repeats and on which weekdays, and writes the choice as the
 * "week" field of a JSON object kept under "PatrolData" in the "PatrolData" shared preferences.
 * The week and category lists share state through the outer fields. CategoryAdapter's constructor
 * reads the stored value into weekSetting and repeatCategory, WeekAdapter seeds selectedDays from
 * it as rows are inflated, and radio, checkbox and row clicks keep those fields current. Nothing
 * is saved until onBackPressed, which turns weekSetting or the sorted day list into the stored
 * string and then closes the screen.
 */
package com.teltario.robot.avatar.setting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.robot.avatar.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class PatrolWeekActivity extends Activity {

    private final String tag = "PatrolWeekActivity";
    private ImageView backButton;
    private ListView weekList;
    private ListView categoryList;
    /**
     * Day codes as strings, in the order they were picked; onBackPressed sorts them by integer
     * value before saving.
     */
    private ArrayList<String> selectedDays = new ArrayList<>();  // 1: Mon, 2: Tue, 3: Wed, 4:Thu, 5: Fri, 6: Sat, 0: Sun
    private WeekAdapter weekAdapter;
    private CategoryAdapter categoryAdapter;
    /**
     * Selected row of the category list (0, 1 or 2); only 2 makes the day checkboxes editable.
     */
    private int repeatCategory = 0;
    /**
     * Holds 8 for category 0, 7 for category 1 and -1 when individual days are chosen, which
     * selects the branch onBackPressed saves. It stays 0 until CategoryAdapter's constructor runs.
     */
    private int weekSetting;
    /**
     * Arms the one-time empty-selection toast; it is set false after the toast so the next back
     * press saves instead of warning again.
     */
    private boolean emptyWarningShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Robot_Common_UI);
        getActionBar().hide();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_patrol_week);

        backButton = findViewById(R.id.iv_back);
        backButton.setColorFilter(getResources().getColor(R.color.robot_setting_actionbar_text));
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        });

        // Must be looked up before CategoryAdapter is built, because that constructor enables or
        // dims this list.
        weekList = findViewById(R.id.lv_week_settings);

        // Row order fixes the mapping the handlers rely on: positions 0 to 5 are Monday to
        // Saturday and position 6 is Sunday.
        ArrayList<String> week = new ArrayList<>();
        week.add(getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Mon));
        week.add(getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Tue));
        week.add(getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Wed));
        week.add(getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Thu));
        week.add(getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Fri));
        week.add(getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Sat));
        week.add(getString(R.string.robot_settings_regular_patrol_time_setting_repeat_Sun));

        // Built before CategoryAdapter, so its constructor reads the stored days while weekSetting
        // is still 0; weekSetting is only consulted later, in getView.
        weekAdapter = new WeekAdapter(this, week);
        weekList.setAdapter(weekAdapter);

        weekList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = 0;

                // Maps the row to its day code: position + 1 for Monday to Saturday and "0" for
                // Sunday, e.g. position 2 gives "3" and position 6 gives "0".
                if (position != 6)
                    index = selectedDays.indexOf(String.valueOf(position + 1));
                else
                    index = selectedDays.indexOf(String.valueOf(0));
                Log.d(tag, "onItemClick index = " + index);

                // Toggles the code: an absent code is appended, a present one is removed by value
                // through remove(Object).
                if (index == -1) {  //not found
                    if (position != 6)
                        selectedDays.add(String.valueOf(position + 1));
                    else
                        selectedDays.add(String.valueOf(0));
                } else {
                    if (position != 6)
                        selectedDays.remove(String.valueOf(position + 1));
                    else
                        selectedDays.remove(String.valueOf(0));
                }
                // Redraws the rows so getView syncs each checkbox with selectedDays.
                weekAdapter.notifyDataSetChanged();
            }

        });

        categoryList = findViewById(R.id.lv_category_settings);

        ArrayList<String> category = new ArrayList<>();
        category.add(getString(R.string.robot_settings_regular_patrol_time_setting_repeat_only));
        category.add(getString(R.string.robot_settings_regular_patrol_time_setting_repeat_every));
        category.add(getString(R.string.robot_settings_regular_patrol_time_setting_repeat_week));

        // Its constructor also sets weekSetting and repeatCategory from the stored value and
        // enables or greys out weekList.
        categoryAdapter = new CategoryAdapter(this, category);
        categoryList.setAdapter(categoryAdapter);

        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only moves the radio selection; weekSetting and the week list are updated by the
                // radio button's own listener once the redraw checks it.
                repeatCategory = position;
                categoryAdapter.notifyDataSetChanged();
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home menu id is treated like the back arrow, so it also saves before leaving.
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
        // An empty or missing stored string makes the JSONObject constructor throw; the catch
        // below logs it, nothing is saved, and the screen still closes.
        SharedPreferences pref = getSharedPreferences("PatrolData", MODE_PRIVATE);
        String jsonString = pref.getString("PatrolData", "");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
            // -1 means individual days are chosen, so the day list is saved; otherwise weekSetting
            // (7 or 8) is saved as is.
            if (weekSetting == -1) {
                String week_day = "";

                if (selectedDays.size() == 0) {  // selected nothing and show toast
                    // Returning here skips super.onBackPressed, so the screen stays open for
                    // another try; after the fallback save the flag is re-armed.
                    if (emptyWarningShown) {
                        emptyWarningShown = false;
                        Toast.makeText(this, getString(R.string.robot_settings_regular_patrol_week_toast), Toast.LENGTH_SHORT).show();
                        return;
                    } else {  // still nothing selected on the second press: store 8
                        jsonObject.put("week", String.valueOf(8));
                        emptyWarningShown = true;
                    }

                } else {  // selected correct week
                    // Sorts by integer value, so Sunday's "0" comes first: picks ["5", "0", "1"]
                    // become ["0", "1", "5"] and are joined below into "0,1,5".
                    Collections.sort(selectedDays, new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {
                            return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
                        }
                    });
                    Log.d(tag, "week_day sort = " + selectedDays.toString());

                    // Joins with commas and no trailing separator; a single selected day yields
                    // just its code, e.g. "3".
                    for (int i = 0; i < selectedDays.size(); i++) {
                        week_day += selectedDays.get(i);
                        if (i != selectedDays.size() - 1)
                            week_day += ",";
                    }
                    jsonObject.put("week", String.valueOf(week_day));
                }

                Log.d(tag, "week = " + week_day);
            } else {
                jsonObject.put("week", String.valueOf(weekSetting));
                Log.d(tag, "week = " + weekSetting);
            }

            Log.d(tag, "jsonEvent = " + jsonObject.toString());
            // Replaces the whole stored object with the edited one, so its other fields are kept;
            // apply() writes asynchronously.
            pref.edit().putString("PatrolData", jsonObject.toString()).apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.onBackPressed();
        Log.d(tag, "onBackPressed");
        finish();
    }

    /**
     * Radio list of the three repeat categories; a row's position is also its category number and
     * its radio button's view id.
     */
    class CategoryAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<String> items;

        class CategoryViewHolder {
            TextView titleView;
            RadioButton radioButton;
        }

        public CategoryAdapter(Context context, ArrayList<String> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;

            // Reads only the first comma-separated token. "7" selects category 1, "8" selects
            // category 0, and any other code, e.g. "1,3,5", means days were chosen, giving
            // category 2 and an enabled week list. If the JSON cannot be parsed, both fields keep
            // their defaults.
            SharedPreferences pref = getSharedPreferences("PatrolData", MODE_PRIVATE);
            String jsonString = pref.getString("PatrolData", "");
            String days = "";
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                days = jsonObject.getString("week");
                String[] weekDays = days.split(",");

                if (Integer.valueOf(weekDays[0]) == 7) {
                    weekSetting = 7;
                    repeatCategory = 1;
                    weekList.setEnabled(false);
                    weekList.setAlpha(0.5f);
                } else if (Integer.valueOf(weekDays[0]) == 8) {
                    weekSetting = 8;
                    repeatCategory = 0;
                    weekList.setEnabled(false);
                    weekList.setAlpha(0.5f);
                } else {
                    weekSetting = -1;
                    repeatCategory = 2;
                    weekList.setEnabled(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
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
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CategoryViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.robot_settings_patrol_week_category_item, parent, false);

                holder = new CategoryViewHolder();
                holder.radioButton = convertView.findViewById(R.id.category_radiobutton);
                holder.titleView = convertView.findViewById(R.id.category_title);

                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }

            holder.titleView.setText(items.get(position));
            // The id carries the position into the listener, which reads it as the category
            // number.
            holder.radioButton.setId(position);
            // Attached before setChecked below, so a state change made by that call also runs this
            // listener.
            holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int id = buttonView.getId();
                    if (isChecked) {
                        repeatCategory = id;

                        // Category 2 re-enables day picking with weekSetting -1. Categories 0 and
                        // 1 set 8 and 7 and dim the week list. Both adapters then redraw so the
                        // radios and checkboxes follow.
                        if (repeatCategory == 2) {
                            weekSetting = -1;
                            weekList.setEnabled(true);
                            weekList.setAlpha(1.0f);
                        } else {
                            if (repeatCategory == 0)
                                weekSetting = 8;
                            else
                                weekSetting = 7;

                            weekList.setEnabled(false);
                            weekList.setAlpha(0.5f);
                        }
                        notifyDataSetChanged();
                        weekAdapter.notifyDataSetChanged();
                    }
                }

            });

            // Only the row equal to repeatCategory ends up checked.
            if (position == repeatCategory) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }

            return convertView;

        }
    }

    /**
     * Checkbox list of the seven days; positions follow the week list order built in onCreate.
     */
    class WeekAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<String> items;
        /**
         * Stored day codes split on commas, read once in the constructor; stays null if the stored
         * JSON cannot be parsed.
         */
        private String[] selectedWeeks;

        class WeekViewHolder {
            TextView titleView;
            CheckBox checkBox;
        }

        public WeekAdapter(Context context, ArrayList<String> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;

            SharedPreferences pref = getSharedPreferences("PatrolData", MODE_PRIVATE);
            String jsonString = pref.getString("PatrolData", "");
            String days = "";
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                days = jsonObject.getString("week");
                selectedWeeks = days.split(",");
            } catch (JSONException e) {
                e.printStackTrace();
            }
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
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            WeekViewHolder holder;
            int index = 0;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.robot_settings_patrol_week_item, parent, false);

                holder = new WeekViewHolder();
                holder.checkBox = convertView.findViewById(R.id.week_checkbox);
                holder.titleView = convertView.findViewById(R.id.week_title);

                holder.checkBox.setId(position);
                // Seeding runs only when a row is first inflated, and only when the stored value
                // is a day list. A code matches the position equal to code - 1, so "3" checks
                // position 2. "0" gives -1 and matches no position there, so the second test maps
                // it to position 6. Matching codes are added to selectedDays without a duplicate
                // check.
                if (selectedWeeks != null && selectedWeeks.length > 0 && weekSetting == -1) {
                    for (int i = 0; i < selectedWeeks.length; i++) {
                        if (Integer.valueOf(selectedWeeks[i]) - 1 == position) {
                            holder.checkBox.setChecked(true);
                            selectedDays.add(selectedWeeks[i]);
                            break;
                        } else if (Integer.valueOf(selectedWeeks[i]) == 0 && position == 6) {
                            holder.checkBox.setChecked(true);
                            selectedDays.add(selectedWeeks[i]);
                            break;
                        }
                    }
                }
                convertView.setTag(holder);
            } else {
                holder = (WeekViewHolder) convertView.getTag();
            }

            holder.titleView.setText(items.get(position));
            holder.checkBox.setId(position);

            // Replaced on every bind because recycled rows keep their old listener. It uses the
            // view id, the current position, to find the day code and adds a code only if it is
            // missing.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int id = buttonView.getId();
                    if (isChecked) {
                        if (id != 6) {
                            if (selectedDays.indexOf(String.valueOf(id + 1)) == -1)  //add only if not exist
                                selectedDays.add(String.valueOf(id + 1));
                        } else {
                            if (selectedDays.indexOf(String.valueOf(0)) == -1)
                                selectedDays.add(String.valueOf(0));
                        }
                    } else {
                        if (id != 6)
                            selectedDays.remove(String.valueOf(id + 1));
                        else
                            selectedDays.remove(String.valueOf(0));
                    }
                }

            });

            // In day mode, selectedDays decides each checkbox's state, so recycled rows show the
            // right day; in other modes the checkboxes keep whatever state they had.
            if (weekSetting == -1) {
                if (position != 6)
                    index = selectedDays.indexOf(String.valueOf(position + 1));
                else
                    index = selectedDays.indexOf(String.valueOf(0));
                Log.d(tag, "WeekAdapter getView index = " + index);

                if (index == -1)
                    holder.checkBox.setChecked(false);
                else
                    holder.checkBox.setChecked(true);
            }

            // Checkboxes are editable only in category 2, matching when weekList itself is
            // enabled.
            if (repeatCategory != 2)
                holder.checkBox.setEnabled(false);
            else
                holder.checkBox.setEnabled(true);

            return convertView;

        }
    }
}
