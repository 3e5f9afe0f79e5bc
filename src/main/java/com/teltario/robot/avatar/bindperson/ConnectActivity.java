/*
 * Collects a PIN for the robot named by the incoming intent extras, checks it with the server, and
 * on success opens BindAccount for a result. Account tokens and the robot extras are read in
 * onCreate before any click can happen. The progress dialog is shown when OK is pressed and stays
 * up until submitPin's callback hides it or openBindAccount starts the next screen. When
 * BindAccount returns RESULT_OK, this activity also returns RESULT_OK and finishes.
 */
package com.teltario.robot.avatar.bindperson;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.R;
import com.teltario.robot.commonlibs.RobotAvatarActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectActivity extends RobotAvatarActivity {

    ArServerHelper.RobotApi bindApi;
    ArServerHelper.FamilyApi registerApi;
    String tag = getClass().getSimpleName();
    private String robotUidKey;
    private String robotIdKey;
    private String robotUid = null;
    private String robotId = null;
    private String cusId;
    private String uniqueName;
    private String userTicket;
    private ProgressDialog progressDialog;
    /**
     * Request code for the BindAccount launch; onActivityResult compares its incoming parameter of
     * the same name against this field.
     */
    private final int requestCode = 101;

    EditText bindPinField;
    Button okButton, cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_connect);
        Intent intent = getIntent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.common_status_bar_bg));
        }

        // The same keys read the incoming extras here and pass the same values on to BindAccount
        // in openBindAccount.
        this.robotUidKey = "robot_uid";
        this.robotIdKey = "robot_id";

        // Either extra is null when the caller did not supply it.
        this.robotUid = intent.getStringExtra(this.robotUidKey);
        this.robotId = intent.getStringExtra(this.robotIdKey);

        // Must run before initViews, which formats robotId into the prompt text, and before any
        // PIN is submitted, since submitPin sends userTicket.
        loadAccountTokens();
        initViews();

        this.bindApi = new ArServerHelper(this).getRobotApi();
        this.registerApi = new ArServerHelper(this).getFamilyApi();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        TextView title = (TextView) findViewById(R.id.robot_bind_toolbar_title);
        ImageButton backButton = (ImageButton) findViewById(R.id.robot_bind_backButton);

        title.setText(getResources().getString(R.string.robot_connectRobot_title));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        bindPinField = (EditText) findViewById(R.id.Pincode);
        okButton = (Button) findViewById(R.id.cnt_robot_ok);
        cancelButton = (Button) findViewById(R.id.cnt_robot_cancel);
        TextView enterPinTextView = (TextView) findViewById(R.id.robot_enterPin_textview);
        String updatePin = getResources().getString(R.string.robot_enterpin_text);
        // robotId is substituted into the format string and then rendered as HTML; a missing extra
        // shows as the text "null".
        enterPinTextView.setText(Html.fromHtml(String.format(updatePin, robotId)));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an exactly empty field is rejected; whitespace-only input is sent to the
                // server.
                if (TextUtils.equals("", bindPinField.getText().toString())) {
                    Toast.makeText(ConnectActivity.this, getResources().getString(R.string.robot_no_pin), Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is non-cancelable, so the user waits until submitPin's callback
                    // or openBindAccount hides it.
                    showProgress();
                    submitPin(bindPinField.getText().toString());
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button finishes without calling setResult, which Android reports to the
                // caller as RESULT_CANCELED as well.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or result is ignored, so if BindAccount is cancelled the user
        // returns to this PIN screen.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Outcomes: a null Bundle, a missing "status", a null response or a parse failure show the
     * network error toast; status "OK" (exact, case-sensitive) moves on to BindAccount; any other
     * status shows the PIN error toast.
     */
    private void submitPin(String pin) {

        final String pinErrorText = getResources().getString(R.string.robot_pin_error);

        HttpClient.ProgressListener progressListener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... values) {
            }

            @Override
            public void onResponse(Bundle data) {
                if (data == null) {
                    hideProgress();
                    Toast.makeText(ConnectActivity.this, getResources().getString(R.string.robot_intertnet_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                String response = data.getString("response");
                Log.i(tag, "response = " + response);
                if (response != null) {
                    JSONObject jobject;
                    try {
                        jobject = new JSONObject(response);
                        if (jobject.has("status") == true) {
                            String state = jobject.getString("status");
                            if (state.equals("OK")) {
                                openBindAccount();
                            } else {
                                hideProgress();
                                Toast.makeText(ConnectActivity.this, pinErrorText, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            hideProgress();
                            Toast.makeText(ConnectActivity.this, getResources().getString(R.string.robot_intertnet_error), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException | NullPointerException ex) {
                        hideProgress();
                        Toast.makeText(ConnectActivity.this, getResources().getString(R.string.robot_intertnet_error), Toast.LENGTH_SHORT).show();
                        Log.i(tag, ex.toString());
                    }
                } else {
                    hideProgress();
                    Toast.makeText(ConnectActivity.this, getResources().getString(R.string.robot_intertnet_error), Toast.LENGTH_SHORT).show();
                }
            }
        };

        try {
            // An ArServerException is raised before any callback runs, so progress is hidden here
            // instead of in onResponse.
            bindApi.checkRobotPin(robotUid, pin, userTicket, progressListener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
            hideProgress();
            Toast.makeText(this, getResources().getString(R.string.robot_intertnet_error), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Hides progress itself because the success branch of submitPin does not.
     */
    private void openBindAccount() {
        Intent i = new Intent();
        i.setClass(this, BindAccount.class);
        i.putExtra(this.robotUidKey, this.robotUid);
        i.putExtra(this.robotIdKey, this.robotId);
        i.putExtra("ISSABIND", true);
        hideProgress();
        startActivityForResult(i, this.requestCode);
    }

    /**
     * Uses the first account of the type only; with no account all three fields stay null, and a
     * null userTicket is then passed to checkRobotPin.
     */
    private void loadAccountTokens() {
        AccountManager accountManager = AccountManager.get(this);
        Account[] accountList = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");

        if (accountList.length > 0) {
            this.cusId = accountManager.peekAuthToken(accountList[0], "cusid");
            this.userTicket = accountManager.peekAuthToken(accountList[0], "userticket");
            this.uniqueName = accountManager.peekAuthToken(accountList[0], "uniquename");
        }

    }

    /**
     * One dialog instance is created lazily and reused on every call.
     */
    private void showProgress() {

        if (this.progressDialog == null)
            this.progressDialog = new ProgressDialog(this);

        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(this.getResources().getString(R.string.act_loading));
        this.progressDialog.show();

    }

    /**
     * Does nothing if the dialog was never created or is already dismissed.
     */
    private void hideProgress() {

        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

    }
}
