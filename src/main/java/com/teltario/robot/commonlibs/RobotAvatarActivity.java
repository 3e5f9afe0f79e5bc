package com.teltario.robot.commonlibs;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompat activity, so the screens have the support fragment
 * and loader managers and the AppCompat theme.
 */
public class RobotAvatarActivity extends AppCompatActivity {
}
