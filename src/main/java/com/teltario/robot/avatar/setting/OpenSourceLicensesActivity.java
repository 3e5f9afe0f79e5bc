/*
 * Shows a static open-source licenses page: onCreate sets the theme, hides the action bar,
 * inflates the layout, sets the title, and makes the tinted back icon call onBackPressed.
 */
package com.teltario.robot.avatar.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.robot.avatar.R;

public class OpenSourceLicensesActivity extends Activity {

    private TextView titleView;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme goes before super.onCreate and setContentView so the layout inflates with it.
        setTheme(R.style.Robot_Common_UI);
        getActionBar().hide();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_open_source_licenses);

        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.robot_open_source_licenses);

        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setColorFilter(getResources().getColor(R.color.robot_setting_actionbar_text));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

}
