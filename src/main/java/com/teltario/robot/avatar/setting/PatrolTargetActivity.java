/*
 * Lets the user choose the patrol priority: 0 for patrol first, 1 for the other option. It is
 * stored as the "priority" field of the "PatrolData" JSON preference. onCreate loads the value,
 * and TargetAdapter draws two rows, checking the radio button only on the row whose position
 * equals priority. A row click or a radio check sets priority and redraws. onBackPressed writes
 * the value into the stored object and keeps its other fields.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teltario.robot.avatar.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PatrolTargetActivity extends Activity {
    private final String TAG = "PatrolTargetActivity";

    private ListView targetList;
    private TargetAdapter targetAdapter;
    private ImageView backButton;

    private int priority = 0; // 0: patrol first, 1: other first

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Robot_Common_UI);
        getActionBar().hide();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_patrol_target);

        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setColorFilter(getResources().getColor(R.color.robot_setting_actionbar_text));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Empty or invalid stored JSON, or a missing "priority" key, throws here and leaves
        // priority at 0.
        SharedPreferences pref = getSharedPreferences("PatrolData", Context.MODE_PRIVATE);
        String json = pref.getString("PatrolData", "");
        try {
            JSONObject jsonEvent  = new JSONObject(json);
            priority = jsonEvent.getInt("priority");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        targetList = (ListView) findViewById(R.id.lv_target);

        ArrayList<String> titles = new ArrayList<String>();
        titles.add(getString(R.string.robot_settings_regular_patrol_target_patrol_priority));
        titles.add(getString(R.string.robot_settings_regular_patrol_target_other_priority));

        ArrayList<String> descriptions = new ArrayList<String>();
        descriptions.add(getString(R.string.robot_settings_regular_patrol_target_patrol_priority_description));
        descriptions.add(getString(R.string.robot_settings_regular_patrol_target_other_priority_description));

        targetAdapter = new TargetAdapter(this, titles, descriptions);
        targetList.setAdapter(targetAdapter);

        targetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row position is the priority value, so the title order must stay 0 patrol
                // first, 1 other first.
                priority = position;
                targetAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity but returns normally, so the save below still
        // runs.
        super.onBackPressed();
        Log.d("PatrolTargetActivity", "onBackPressed");
        SharedPreferences pref = getSharedPreferences("PatrolData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String json = pref.getString("PatrolData", "");
        try {
            // Only "priority" is replaced; other stored fields are kept. With no valid stored
            // JSON, the exception skips the save.
            JSONObject jsonEvent  = new JSONObject(json);

            jsonEvent.put("priority", priority);
            Log.d("PatrolTargetActivity", "priority = " + priority);
            Log.d("PatrolTargetActivity", "jsonEvent = " + jsonEvent.toString());
            editor.putString("PatrolData", jsonEvent.toString()).apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        finish();

    }

    class TargetAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<String> items, descriptions;

        public TargetAdapter(Context context, ArrayList<String> items, ArrayList<String> descriptions) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
            this.descriptions = descriptions;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.robot_settings_patrol_target_item, parent, false);

                holder = new ViewHolder();
                holder.titleText = (TextView) convertView.findViewById(R.id.tv_category);
                holder.descriptionText = (TextView) convertView.findViewById(R.id.tv_description);
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.rb_patrol_target);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleText.setText(items.get(position));
            holder.descriptionText.setText(descriptions.get(position));
            // The id is reset to the row position on every bind, so the listener can turn it back
            // into a priority value.
            holder.radioButton.setId(position);
            // The listener is attached before setChecked below. Checking the current priority row
            // therefore sets priority to the value it already holds.
            holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d(TAG, "index = " + priority);
                    if(isChecked) {
                        priority = buttonView.getId();
                        notifyDataSetChanged();
                    }
                }
            });

            // The radio buttons sit in separate rows, not one group, so this comparison keeps them
            // exclusive. After any change, the redraw unchecks every row except the one matching
            // priority.
            if(position == priority) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }

            return convertView;
        }

        class ViewHolder {
            TextView titleText;
            TextView descriptionText;
            RadioButton radioButton;
        }
    }
}
