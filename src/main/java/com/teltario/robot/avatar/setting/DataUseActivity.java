/*
 * Shows two switch rows, Wi-Fi only and internet notification. Each value is kept in its own
 * SharedPreferences file under a key of the same name. onCreate loads both (true when unset) into
 * the fields and into switchStates, which DataUseAdapter reads to set each switch. A row tap flips
 * the field and its switchStates entry, then redraws. A switch change runs its listener, which
 * saves the preference, updates both copies, and shows an informational dialog when notifications
 * are turned off.
 */
package com.teltario.robot.avatar.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.teltario.robot.avatar.R;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;

import java.util.ArrayList;

public class DataUseActivity extends Activity {
    private final String TAG = "DataUseActivity";
    private DataUseAdapter adapter;
    private ImageView backButton;

    private boolean wifiOnly = false;
    private boolean internetNotification = false;
    /**
     * Index 0 mirrors wifiOnly and index 1 internetNotification. getView reads this list on every
     * bind, so it must be updated together with the fields.
     */
    private ArrayList<Boolean> switchStates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it.
        setTheme(R.style.Robot_Common_UI);
        getActionBar().hide();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_datause);

        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setColorFilter(getResources().getColor(R.color.robot_setting_actionbar_text));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ListView listView = (ListView) findViewById(R.id.lv_settings);

        SharedPreferences preference = getSharedPreferences("wifiOnly", Context.MODE_PRIVATE);
        // A missing key defaults to true, so both options start enabled on first launch. The false
        // field initialisers are overwritten here.
        wifiOnly = preference.getBoolean("wifiOnly", true);

        preference = getSharedPreferences("internetNotification", Context.MODE_PRIVATE);
        internetNotification = preference.getBoolean("internetNotification", true);

        ArrayList<String> items = new ArrayList<String>();
        items.add(getString(R.string.robot_settings_wifi_only));
        items.add(getString(R.string.robot_settings_internet_notification));

        ArrayList<String> descriptions = new ArrayList<String>();
        descriptions.add(getString(R.string.robot_settings_datause_description_new));
        descriptions.add(getString(R.string.robot_settings_internet_notification_description));

        switchStates = new ArrayList<Boolean>();
        switchStates.add(wifiOnly);
        switchStates.add(internetNotification);

        Log.d(TAG, "setOnItemClickListener");
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d(TAG, "onItemClick position = " + position);
                // Position 0 is Wi-Fi only and any other position is internet notification. The
                // tap changes only in-memory state; the refresh below rebinds rows so setChecked
                // shows the new value.
                if(position == 0) {
                    if(wifiOnly) {
                        wifiOnly = false;
                    } else {
                        wifiOnly = true;
                    }
                    switchStates.set(position, wifiOnly);
                } else {
                    if(internetNotification) {
                        internetNotification = false;
                    } else {
                        internetNotification = true;
                    }
                    switchStates.set(position, internetNotification);
                }

                adapter.notifyDataSetChanged();
            }
        });

        adapter = new DataUseAdapter(this, items, descriptions);
        listView.setAdapter(adapter);
    }

    class DataUseAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<String> items, descriptions;

        public DataUseAdapter(Context context, ArrayList<String> items,
                       ArrayList<String> descriptions) {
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
            // Texts and the switch id are set only when a row view is first inflated. The id
            // records that row's position so the listener can tell the two switches apart.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.robot_settings_data_use_item, parent, false);

                holder = new ViewHolder();
                holder.categoryText = (TextView) convertView.findViewById(R.id.tv_category);
                holder.descriptionText = (TextView) convertView.findViewById(R.id.tv_description);
                holder.switchView = (Switch) convertView.findViewById(R.id.sw_wifi_only);
                holder.categoryText.setText(items.get(position));
                holder.descriptionText.setText(descriptions.get(position));
                holder.switchView.setId(position);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // setChecked runs before the new listener is attached. On a fresh view nothing fires,
            // but on a recycled view a changed state reaches the listener from the previous bind,
            // which saves it.
            holder.switchView.setChecked(switchStates.get(position));
            // A fresh listener replaces the previous one on every bind.
            holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d(TAG, "sw_wifi_only, onCheckedChanged, isChecked = " + isChecked);
                    Log.d(TAG, "sw_wifi_only, onCheckedChanged, buttonView.getId() = " + buttonView.getId());
                    // Id 0 stores Wi-Fi only and any other id stores internet notification.
                    // apply() writes the preference asynchronously.
                    if(buttonView.getId() == 0) {
                        getSharedPreferences("wifiOnly", Context.MODE_PRIVATE).edit().putBoolean("wifiOnly", isChecked).apply();
                        wifiOnly = isChecked;
                        switchStates.set(0, isChecked);
                    } else {
                        getSharedPreferences("internetNotification", Context.MODE_PRIVATE).edit().putBoolean("internetNotification", isChecked).apply();
                        internetNotification = isChecked;
                        switchStates.set(1, isChecked);

                        // Only turning notifications off shows this one-button dialog. Its handler
                        // is empty, so the setting stays off.
                        if(!isChecked) {
                            new CustomDialogBuilder(DataUseActivity.this)
                                    .setTitleResource(R.string.robot_settings_internet_notification_dialog_title)
                                    .setTitleColor(R.color.robot_dialog_text)
                                    .setMessageResource(R.string.robot_settings_internet_notification_dialog_text)
                                    .setPositiveButtonColor(R.color.robot_dialog_text)
                                    .setPositiveButton(R.string.robot_autho_i_know, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView categoryText;
            TextView descriptionText;
            Switch switchView;
        }
    }
}
