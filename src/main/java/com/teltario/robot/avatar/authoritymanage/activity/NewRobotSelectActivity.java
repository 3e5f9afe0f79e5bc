/*
 * Portrait screen that offers two ways to add a robot: one button opens the person-choosing
 * screen, the other launches a new-contact screen by its explicit class name. onCreate sets the
 * layout before initToolbar and the button lookups, since findViewById needs the inflated views.
 * Both the toolbar's navigation icon and the system back key go through goToMain, which opens the
 * main screen and finishes this one.
 */
package com.teltario.robot.avatar.authoritymanage.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.robot.avatar.MainActivity;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.bindperson.ChooseActivity;
import com.teltario.robot.commonlibs.RobotAvatarActivity;

public class NewRobotSelectActivity extends RobotAvatarActivity {
    /**
     * Hex color string handed to Color.parseColor; a badly formed value would throw
     * IllegalArgumentException when the screen is created.
     */
    private final String statusBarColor = "#1d249d";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.robot_autho_new_robot_select_activity);
        initToolbar();
        applyStatusBarColor(statusBarColor);


        Button btnSelectRobot = (Button) findViewById(R.id.btn_select_robot);
        btnSelectRobot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewRobotSelectActivity.this, ChooseActivity.class);
                // This screen is not finished, so pressing back on the chooser returns here.
                startActivity(intent);
            }
        });

        Button btnNewContact = (Button) findViewById(R.id.btn_new_contact);
        btnNewContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The target is resolved by its package and class name only when the intent is
                // started; if no such activity exists, startActivity throws
                // ActivityNotFoundException.
                intent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.contentprovider.ui.addcontact.NewContactActivity");
                startActivity(intent);
            }
        });
    }

    private void applyStatusBarColor(String colorCode){
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The window must draw the system bar backgrounds and must not be translucent, or the
            // color set below has no effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.parseColor(colorCode));
        }
    }

    private void initToolbar() {
        RelativeLayout toolbar = (RelativeLayout) findViewById(R.id.toolbar);

        // The toolbar and its icon are optional, so a layout without them still opens without a
        // listener.
        if (toolbar != null) {
            ImageView navigateIcon = (ImageView) toolbar.findViewById(R.id.navigate_icon);
            if (navigateIcon != null) {
                navigateIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToMain();
                    }
                });
            }
            TextView titleTextView = (TextView) toolbar.findViewById(R.id.toolbar_title);
            titleTextView.setText(R.string.robot_drawer_btn_addrobot);
        }
    }

    @Override
    public void onBackPressed() {
        goToMain();
    }

    private void goToMain(){
        // No task-clearing flag is set here; the back stack is cleaned only by finishing this
        // screen.
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }
}
