/*
 * Shows a two-row privacy screen. The first row opens the terms-of-use and privacy activity; the
 * second shows a description and a checkbox that turns analytics sending on or off. The checkbox
 * state comes from the "sendGA" preference (default true) read in onCreate and lives in
 * sendGaEnabled for the adapter. Each toggle updates AnalyticsTracker and writes the preference
 * back. The description's width is computed from the screen width so the text leaves room for the
 * checkbox.
 */
package com.teltario.robot.avatar.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.analytics.AnalyticsTracker;
import com.teltario.robot.avatar.R;

import java.util.ArrayList;

public class PrivacyPolicyActivity extends Activity {

    private ImageView backButton;
    private TextView titleView;
    /**
     * Mirrors the stored preference. It is read after the adapter is set, but rows are bound later
     * in the layout pass, so they see the stored value.
     */
    private boolean sendGaEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Robot_Common_UI);

        getActionBar().hide();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.robot_activity_about);

        titleView = findViewById(R.id.robot_actionbar_title);
        titleView.setText(R.string.robot_privacy_policy);

        backButton = findViewById(R.id.robot_actionbar_back);
        backButton.setColorFilter(getResources().getColor(R.color.robot_setting_actionbar_text));
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        });

        ListView aboutList = findViewById(R.id.lv_about);
        aboutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();

                // Row positions follow the order of aboutItems below; only row 0 reacts to a
                // click.
                switch (position) {
                    case 0: // Terms of use and Privacy
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(PrivacyPolicyActivity.this, TermsOfUseAndPrivacyActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        //No action required
                }
            }

        });

        ArrayList<String> aboutItems = new ArrayList<>();
        aboutItems.add(getString(R.string.robot_terms_of_use_and_privacy));
        aboutItems.add(getString(R.string.robot_auto_send));
        aboutList.setAdapter(new PrivacyPolicyAdapter(this, aboutItems));

        // A missing key defaults to true, so analytics sending is on until the user unchecks it.
        SharedPreferences pref = getSharedPreferences("sendGA", MODE_PRIVATE);
        sendGaEnabled = pref.getBoolean("sendGA", true);

    }

    class PrivacyPolicyAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<String> items;

        class ViewHolder {
            TextView categoryView;
            TextView descriptionView;
            CheckBox sendGaCheckBox;
        }

        public PrivacyPolicyAdapter(Context context, ArrayList<String> items) {
            inflater = LayoutInflater.from(context);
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.robot_settings_privacy_policy_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.categoryView = convertView.findViewById(R.id.tv_category);
                viewHolder.descriptionView = convertView.findViewById(R.id.tv_description);
                viewHolder.sendGaCheckBox = convertView.findViewById(R.id.cb_send_ga);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // fill data
            viewHolder.categoryView.setText(items.get(position));
            // Row 0 is a plain link row, so the description and checkbox are hidden. Both branches
            // set visibility, so a recycled view is reset either way.
            if (position == 0) {
                viewHolder.descriptionView.setVisibility(View.GONE);
                viewHolder.sendGaCheckBox.setVisibility(View.GONE);
            } else {
                viewHolder.descriptionView.setVisibility(View.VISIBLE);
                viewHolder.descriptionView.setText(getResources().getString(R.string.robot_send_ga_description));
                viewHolder.descriptionView.setVisibility(View.VISIBLE);

                viewHolder.sendGaCheckBox.setVisibility(View.VISIBLE);
                viewHolder.sendGaCheckBox.setChecked(sendGaEnabled);
                // Set after setChecked, so on a freshly inflated row restoring the stored value
                // does not run this listener.
                viewHolder.sendGaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Log.d("zxc", "cb_send_ga, onCheckedChanged, isChecked = " + isChecked);
                        // Updates the field, the tracker and the preference together, so later
                        // redraws, the tracker and the next launch all agree.
                        sendGaEnabled = isChecked;
                        AnalyticsTracker.setEnabled(isChecked);

                        SharedPreferences pref = getSharedPreferences("sendGA", MODE_PRIVATE);
                        pref.edit().putBoolean("sendGA", isChecked).apply();
                    }
                });

                // Description width: screen width - item horizontal margin - sendGaCheckBox start and end margins - sendGaCheckBox width
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point point = new Point();
                display.getSize(point); // screen size

                int deviceWidth = point.x;
                int filledWidth;

                // Measures the checkbox with no size limits to get its natural width before it has
                // been laid out.
                int parentWidthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int parentHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                viewHolder.sendGaCheckBox.measure(parentWidthSpec, parentHeightSpec);
                int checkboxWidth = viewHolder.sendGaCheckBox.getMeasuredWidth();

                // For example, on a 1080 px wide screen with an item margin of 48, checkbox
                // margins of 16 and 16, and a 96 px checkbox, the description gets 1080 - 48 - 16
                // - 16 - 96 = 904 px. Only one horizontal item margin is subtracted.
                filledWidth = deviceWidth - getResources().getDimensionPixelSize(R.dimen.robot_ringtone_setting_item_margin_horizontal)
                        - getResources().getDimensionPixelSize(R.dimen.robot_setting_ga_checkbox_margin_start)
                        - getResources().getDimensionPixelSize(R.dimen.robot_setting_ga_checkbox_margin_end)
                        - checkboxWidth;

                // The cast requires the description's parent in the item layout to be a
                // RelativeLayout; the width is applied through its layout params.
                RelativeLayout.LayoutParams itemParams = (RelativeLayout.LayoutParams) viewHolder.descriptionView.getLayoutParams();
                itemParams.width = filledWidth;
                viewHolder.descriptionView.setLayoutParams(itemParams);
            }

            return convertView;

        }

    }

}
