/*
 * Shows details for the robot picked elsewhere in the app: its name from shared preferences, its
 * local storage use and image version from per-robot preference entries, and its cloud storage use
 * fetched from the server, plus a button that confirms and launches an unbind. onCreate reads the
 * account tokens first, since robotUid is part of every preference key and of the cloud request,
 * then binds the views and fills in the local figures. The cloud query runs only when a nonzero
 * total local space is stored, and its response updates the cloud views on the UI thread.
 */
package com.teltario.robot.avatar.editprofile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.accounthelper.SelfUnbindLauncher;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class RobotInfoActivity extends AppCompatActivity {
    private final String logTag = "RobotInfoActivity";
    /**
     * Defaults to empty, which stays in place when no account of the expected type exists; the
     * preference keys then carry no uid suffix.
     */
    String robotUid = "";
    String robotName = "";
    String cusId = "";
    String userTicket = "";
    Float allSpace = 0.0f;
    Float useSpace = 0.0f;
    /**
     * Divisor for the cloud used-bytes value: 512 MiB, i.e. 536870912 bytes, so the quotient is
     * the fraction of that size in use.
     */
    final Float cloudSpaceScale = 512.0f * 1024 * 1024;
    /**
     * Divisor that turns the available-bytes value into megabytes of 1048576 bytes each.
     */
    final float bytesPerMegabyte = 1024.0f * 1024.0f;
    TextView descriptionView,
            localSpaceTitleView, localSpaceContentView,
            cloudSpaceTitleView, cloudSpaceContentView,
            robotVersionView;
    ProgressBar localSpaceProgress, cloudSpaceProgress;

    Button unbindButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robot_info);
        // Must run before updateLocalSpace and the unbind button use robotUid.
        loadAccountInfo();

        TextView titleView = (TextView) findViewById(R.id.robot_actionbar_title);
        titleView.setText(R.string.robot_drawer_robotinfo);
        ImageButton backButton = (ImageButton) findViewById(R.id.robot_actionbar_back);
        backButton.getDrawable().setColorFilter(Color.parseColor("#0bafec"), PorterDuff.Mode.SRC_ATOP);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        descriptionView = (TextView) findViewById(R.id.tv_description);
        unbindButton = (Button) findViewById(R.id.robotInfo_unbind);
        localSpaceTitleView = (TextView) findViewById(R.id.tv_localSpaceTitle);
        localSpaceContentView = (TextView) findViewById(R.id.tv_localSpaceContent);
        cloudSpaceTitleView = (TextView) findViewById(R.id.tv_cloudSpaceTitle);
        cloudSpaceContentView = (TextView) findViewById(R.id.tv_cloudSpaceContent);
        robotVersionView = (TextView) findViewById(R.id.tv_robotVersionContent);
        localSpaceProgress = (ProgressBar) findViewById(R.id.pb_localSpace);
        cloudSpaceProgress = (ProgressBar) findViewById(R.id.pb_cloudSpace);

        SharedPreferences prefs = getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
        // The empty default leaves the description blank and the unbind dialog naming no robot.
        robotName = prefs.getString("select_robot_name", "");
        descriptionView.setText(robotName);
        unbindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnbindDialog();
            }
        });

        updateLocalSpace();
    }

    private void updateLocalSpace() {
        SharedPreferences prefs = getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
        allSpace = prefs.getFloat("allSpace" + robotUid, 0.0f);
        useSpace = prefs.getFloat("useSpace" + robotUid, 0.0f);
        String robotVersion = prefs.getString("zenboImageVersion" + robotUid, "");
        // Used space over total space as a whole percent, truncated; e.g. 3.0 used of 8.0 gives
        // 37. The content line shows total minus used, here 5.0, in whatever unit the stored
        // floats carry.
        int percent = (int) (useSpace / allSpace * 100f);

        String title = String.format(getResources().getString(R.string.robot_robotInfo_localSpace_title), String.valueOf(percent));
        String content = String.format(getResources().getString(R.string.robot_robotInfo_localSpace_content), String.valueOf(allSpace - useSpace));
        localSpaceTitleView.setText(title);
        localSpaceContentView.setText(content);
        robotVersionView.setText(robotVersion);

        localSpaceProgress.setProgress(percent);
        // A zero total, also the default when nothing is stored, leaves the version-and-space
        // section as the layout has it and skips the server call.
        if (allSpace != 0.0f) {
            // show the version and space section, then query the cloud space
            findViewById(R.id.ll_robotVersionandSpace).setVisibility(View.VISIBLE);
            fetchCloudSpace();
        }
    }

    private void loadAccountInfo() {
        AccountManager am = AccountManager.get(this);
        Account myAccount[] = am.getAccountsByType("com.teltario.account.robot.asusservice");
        // Only the first account is read, and only when one exists; otherwise all three fields
        // keep their empty defaults.
        if (myAccount.length > 0) {
            Account account = myAccount[0];
            cusId = am.peekAuthToken(account, "cusid");
            userTicket = am.peekAuthToken(account, "userticket");
            robotUid = am.peekAuthToken(account, "robot_uid");
        }
    }

    // unbind robot dialog
    private void showUnbindDialog() {
        CustomDialogBuilder dialog = new CustomDialogBuilder(this);
        dialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unbinds with the uid from the account and the name from preferences as they
                // stand when OK is pressed.
                new SelfUnbindLauncher(RobotInfoActivity.this).unbind(robotUid, robotName);
            }
        });
        dialog.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.setTitleText(getResources().getString(R.string.robot_editrobotlist_btn_unbind));
        dialog.setMessageText(String.format(getResources().getString(R.string.robot_unbind_dialog_text), robotName));
        dialog.show();
    }

    private void fetchCloudSpace() {
        try {
            // Any ArServerException from this block is caught below and leaves the cloud views
            // unchanged.
            ArServerHelper arServerHelper = new ArServerHelper(this);
            arServerHelper.getRobotApi().getCloudSpace(robotUid, userTicket,
                    new HttpClient.ProgressListener() {
                        @Override
                        public void onResponse(Bundle params) {
                            // A missing bundle, a missing response string, or a status other than
                            // OK ends the callback without touching the views.
                            if (params == null) {
                                return;
                            }
                            String response = params.getString("response");
                            if (response == null) {
                                return;
                            }
                            try {
                                JSONObject json = new JSONObject(response);
                                String status = json.getString("status");
                                if (status.equals("OK")) {
                                    String spaceStr = json.getString("used");
                                    String availableStr = json.getString("available");
                                    Log.d(logTag, "space = " + spaceStr);
                                    // e.g. used 268435456 bytes gives 0.5 of the 512 MiB scale and
                                    // 50 percent; available 104857600 bytes gives 100 megabytes.
                                    final float space = Float.valueOf(spaceStr) / cloudSpaceScale;
                                    final float available = Float.valueOf(availableStr) / bytesPerMegabyte;
                                    final float percent = space * 100f;
                                    // The view updates are posted with runOnUiThread so they run
                                    // on the main thread, whichever thread delivers the response.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            cloudSpaceTitleView.setText(String.format(getResources().getString(R.string.robot_robotInfo_cloudSpace_title), String.valueOf((int) percent)));
                                            cloudSpaceContentView.setText(String.format(getResources().getString(R.string.robot_robotInfo_cloudSpace_content), String.valueOf((int) available)));
                                            cloudSpaceProgress.setProgress((int) percent);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                // A missing key or unparsable body is only logged; the cloud views
                                // stay unchanged.
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onProgress(Integer... progress) {

                        }
                    });
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }
}
