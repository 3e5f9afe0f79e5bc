/*
 * Picks one control fragment for the scanning session, shows it full screen, and passes Back
 * presses to it. On a fresh start the extras decide which fragment is built. After recreation the
 * fragment manager has already restored the fragment, so onCreate only looks it up again. The
 * static active flag is true between onStart and onStop.
 */
package com.teltario.robot.slamremote.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.teltario.robot.slamremote.fragment.CalleeControlFragment;
import com.teltario.robot.slamremote.fragment.DirectControlFragment;
import com.teltario.robotrtcsdk.model.CallEvent;

/**
 * The home-map scanning session. Started by the "Scan Homemap" tutorial with IsUseDirect, TargetIP
 * and CusId (the robot's own Wi-Fi), it hosts DirectControlFragment; started for an incoming call
 * flagged slam_call with the CallEvent, it hosts CalleeControlFragment.
 */
public class SLAMCalleeActivity extends AppCompatActivity {

    /**
     * Static, so other code can check whether this screen is on screen; it is set in onStart and
     * cleared in onStop.
     */
    public static boolean active = false;

    public ActionBar actionBar;
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        // Building a new fragment here would replace the restored one and lose its state, so only
        // the reference is recovered.
        if (savedInstanceState != null) {
            fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
            return;
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("IsUseDirect", false)) {
            fragment = new DirectControlFragment.Builder()
                    .setConnection(extras.getString("TargetIP"), extras.getString("CusId")).build();
        } else {
            CallEvent callEvent = getIntent().getParcelableExtra(CallEvent.class.getName());
            // Without the direct flag and without a CallEvent there is nothing to host, so the
            // screen closes at once.
            if (callEvent == null) {
                finish();
                return;
            }
            fragment = new CalleeControlFragment.CalleeControlBuilder().build(callEvent.getCaller(), callEvent);
        }
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    public void onBackPressed() {
        if (fragment instanceof DirectControlFragment) {
            DirectControlFragment direct = (DirectControlFragment) fragment;
            if (!direct.onBackPressed()) {
                direct.showBackWarningDialog();
            }
        } else if (fragment instanceof CalleeControlFragment) {
            CalleeControlFragment callee = (CalleeControlFragment) fragment;
            if (!callee.onBackPressed()) {
                callee.showBackWarningDialog();
            }
        }
    }
}
