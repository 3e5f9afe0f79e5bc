/*
 * Scans QR codes and acts on their JSON content. A code with "action" equal to "verify" runs
 * either a restore registration or a login by open id carrying the robot's UID and password; a
 * code with "robotname" binds the signed-in user to a person on that robot. The bind path runs in
 * order: reject names already in the caller's robot list, fetch the person's photo and family
 * name, call the bind API, then store the binding in the local content provider and shared
 * preferences before returning RESULT_OK. The scanner follows the activity lifecycle and restarts
 * when a message dialog is dismissed. The open id login is limited to five seconds by a Handler
 * timeout and a timestamp check in its callback.
 */
package com.teltario.robot.avatar.bindperson;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.R;
import com.teltario.robot.commonlibs.CommonUtils2;
import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.contentprovider.ContentUris2;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.Size;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanQRCodeActivity extends RobotAvatarActivity {

    private ImageButton backButton;
    private CompoundBarcodeView barcodeView;
    private QrScanController scanController;
    private String tag = "ScanQRCodeActivity";
    private String cusId;
    private String userTicket;
    private String openId;
    private String openIdType;
    private String robotUid;
    private String robotName;
    private String personName;
    private String personUuid;
    private String familyName;
    private ProgressDialog progressDialog;
    /**
     * Names of robots the caller already has, from the "ConnectRobotName" extra; when null, the
     * duplicate check in handleScanResult is skipped.
     */
    private String[] robotNames;
    /**
     * Created on the first open id verify and set to null in onDestroy, so a late login callback
     * sees null and does nothing.
     */
    private Handler handler;
    /**
     * Time in milliseconds recorded right after the login request is issued; the callback ignores
     * answers more than 5000 ms after it.
     */
    private long lastVerifyTime = 0;
    /**
     * Posted 5000 ms after the login request; it runs only if the callback has not removed it
     * first, and cancels the screen.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(tag, "verify timeout");
            Toast.makeText(ScanQRCodeActivity.this, getResources().getString(R.string.robot_verify_toast_timeout), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    ArServerHelper.PersonApi serverApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);

        Intent intent = getIntent();
        this.robotNames = intent.getStringArrayExtra("ConnectRobotName");
        this.serverApi = new ArServerHelper(this).getPersonApi();

        // Tokens come from the first account of the type only; with no account they stay null, and
        // empty openId or openIdType makes verifyByOpenId refuse.
        AccountManager accountManager = AccountManager.get(this);
        Account[] accountList = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        if (accountList.length > 0) {
            this.cusId = accountManager.peekAuthToken(accountList[0], "cusid");
            this.userTicket = accountManager.peekAuthToken(accountList[0], "userticket");
            this.openId = accountManager.peekAuthToken(accountList[0], "openid");
            this.openIdType = accountManager.peekAuthToken(accountList[0], "openid_type");
        }

        // setup barcode scanner view
        barcodeView = (CompoundBarcodeView)findViewById(R.id.robot_zxing_barcode_scanner);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        if(wm != null) {
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            final float TARGET_SCAN_WIDTH_PERCENTAGE = 0.5f;
            // The framing box is a square half the screen width; for example, a width of 1080 px
            // gives 540 x 540, and the int cast truncates, so 1081 px also gives 540.
            int targetScanBoxWidth = (int)(point.x * TARGET_SCAN_WIDTH_PERCENTAGE);
            barcodeView.getBarcodeView().setFramingRectSize(new Size(targetScanBoxWidth, targetScanBoxWidth));
            // The corner overlay is resized to the same square so it lines up with the area the
            // scanner decodes.
            View iv_corner = barcodeView.findViewById(R.id.iv_corner);
            ViewGroup.LayoutParams ivCornerLayoutParams = iv_corner.getLayoutParams();
            ivCornerLayoutParams.width = targetScanBoxWidth;
            ivCornerLayoutParams.height = targetScanBoxWidth;
            iv_corner.setLayoutParams(ivCornerLayoutParams);
        }

        // set up the scan controller
        scanController = new QrScanController(this, barcodeView, new ScanResultListener() {
            @Override
            public void onScanResult(String result) {
                // the scanned content may carry a password, so it is not logged
                Log.e(tag, "scan result received");
                handleScanResult(result);

            }
        });
        // The controller receives the intent and saved state before scanning starts.
        scanController.setup(getIntent(), savedInstanceState);
        scanController.startScanning();

        backButton = (ImageButton) findViewById(R.id.robot_scan_qrcode_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Tapping the hint shows a two-part explanation with a colored title and button.
        findViewById(R.id.zxing_hint_view).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                String scanExplainTitle = getResources().getString(R.string.robot_scan_explain_title);
                String scanExplainContent = getResources().getString(R.string.robot_scan_explain_content1);
                scanExplainContent += "\n\n";
                scanExplainContent += getResources().getString(R.string.robot_scan_explain_content2_content);
                showMessageDialog(scanExplainTitle, scanExplainContent, R.color.robot_setting_actionbar_text);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both calls are made so scanning resumes after a pause and is also running on the first
        // resume after onCreate.
        scanController.resumeScanning();
        scanController.startScanning();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanController.pauseScanning();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending timeout keeps it from toasting and finishing after destruction, and
        // nulling the handler makes a late login callback return early.
        scanController.release();
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
            handler = null;
        }
    }

    private void handleScanResult(String qrcodeResult) {
        // Progress is shown before parsing; the branches that stop with a dialog hide it again,
        // while the network paths hide it in their callbacks.
        showProgress();
        if (qrcodeResult != null) {
            JSONObject jobject;
            try {
                jobject = new JSONObject(qrcodeResult);
                // The action is compared ignoring case; only the presence of the "restore" key
                // chooses the restore path, its value is not read.
                if (jobject.has("action") && "verify".equalsIgnoreCase(jobject.optString("action"))) {
                    if (jobject.has("restore")) {
                        restoreVerify(jobject);
                    } else {
                        verifyByOpenId(jobject);
                    }
                } else if (jobject.has("robotname") == true) {
                    this.robotName = jobject.getString("robotname");
                    this.robotUid = jobject.getString("robotuid");
                    this.personName = jobject.getString("personname");
                    this.personUuid = jobject.getString("personuuid");
                    if (this.robotNames != null) {
                        for (String s : robotNames) {
                            // Exact, case-sensitive match; for a robot already connected, the
                            // message wording depends on whether the local provider marks the user
                            // as its admin, and no server call is made.
                            if (s.equals(robotName)) {
                                boolean isAdmin = isAdminOfRobot(robotName);
                                String bindFailText = isAdmin ? String.format(getResources().getString(R.string.robot_duplicate_bind_content_admin), robotName)
                                        : String.format(getResources().getString(R.string.robot_duplicate_bind_content_user), robotName, robotName);
                                showMessageDialog(getResources().getString(R.string.robot_duplicate_bind_title), bindFailText);
                                hideProgress();
                                return;
                            }
                        }
                    }
                    fetchPersonPhoto();
                } else {
                    showMessageDialog(getResources().getString(R.string.robot_scanqr_bind_fail), qrcodeResult);
                    hideProgress();
                }
            } catch (JSONException | NullPointerException e) {
                // Barcode scan is not ours
                showMessageDialog(getResources().getString(R.string.robot_scanqr_bind_fail), qrcodeResult);
                hideProgress();
                Log.i(tag, e.toString());
            }
        }
    }

    /**
     * Uses personUuid set by handleScanResult. On success the first row's photo URL and "relative"
     * value go on to bindPerson with progress still showing; every other outcome ends in the
     * "person get fail" toast.
     */
    private void fetchPersonPhoto() {

        try {
            serverApi.getPersonInfo(personUuid, userTicket,  new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer... values) {
                }

                @Override
                public void onResponse(Bundle data) {
                    if (data == null) {
                        hideProgress();
                        Toast.makeText(ScanQRCodeActivity.this, "person get fail", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The response state is only logged; the decision rests on the body's
                    // "status".
                    int responseCode = data.getInt("response_state");
                    Log.i(tag, "responseCode = " + responseCode);

                    String response = data.getString("response");
                    Log.i(tag, "response = " + response);

                    if (response != null) {
                        JSONObject jobject;
                        try {
                            jobject = new JSONObject(response);
                            if (jobject.has("status") == true) {
                                String state = jobject.getString("status");
                                if (state.equals("OK")) {
                                    JSONArray rows = jobject.getJSONArray("rows");
                                    // Only the first row is used. An empty rows array throws
                                    // JSONException, which ends in the failure toast.
                                    JSONObject person = rows.getJSONObject(0);
                                    String photoUrl = person.getString("binaryphoto");
                                    familyName = person.getString("relative");
                                    bindPerson(photoUrl);
                                    // Returning here skips the shared failure toast below, which
                                    // is reached for a null body, a missing or non-OK status, or a
                                    // parse error.
                                    return;
                                }
                            }
                        } catch (JSONException | NullPointerException ex) {
                            Log.i(tag, ex.toString());
                        }
                    }
                    hideProgress();
                    Toast.makeText(ScanQRCodeActivity.this, "person get fail", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (ArServerHelper.ArServerException exception) {
            hideProgress();
            Toast.makeText(ScanQRCodeActivity.this, "person get fail", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * photoUrl comes from fetchPersonPhoto and is stored with the binding.
     */
    private void bindPerson(final String photoUrl) {
        HttpClient.ProgressListener progressListener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... values) {
            }

            @Override
            public void onResponse(Bundle data) {
                if (data == null) {
                    hideProgress();
                    Toast.makeText(ScanQRCodeActivity.this, "person bind fail", Toast.LENGTH_SHORT).show();
                    return;
                }
                int responseCode = data.getInt("response_state");
                Log.i(tag, "responseCode = " + responseCode);

                String response = data.getString("response");
                Log.i(tag, "response = " + response);

                JSONObject jobject = null;
                String state;
                if (response != null) {
                    try {
                        jobject = new JSONObject(response);
                        if (jobject.has("status") == true) {
                            state = jobject.getString("status");
                            if (state.equals("OK")) {
                                // A missing "issuperadmin" throws JSONException, so the binding is
                                // not stored and the failure toast is shown.
                                Boolean isSuperAdmin = jobject.getBoolean("issuperadmin");

                                ContentValues newValues = new ContentValues();
                                // A super admin is stored as state "OK" with is_admin "true";
                                // others as "acceptInvite" with "false". The string "true" is what
                                // isAdminOfRobot compares against.
                                if(isSuperAdmin) {
                                    newValues.put("user_state", "OK");
                                    newValues.put("is_admin", String.valueOf(true));
                                } else {
                                    newValues.put("user_state", "acceptInvite");
                                    newValues.put("is_admin", String.valueOf(false));
                                }
                                // UUID and UID are stored in upper case while the names are stored
                                // as received.
                                newValues.put("user_uuid", personUuid.toUpperCase());
                                newValues.put("user_name", personName);
                                newValues.put("robot_uid", robotUid.toUpperCase());
                                newValues.put("robot_name", robotName);
                                newValues.put("family_name", familyName);
                                newValues.put("photo_url", photoUrl);
                                getApplicationContext().getContentResolver().insert(ContentUris2.BindRobotList.contentUri, newValues);

                                // After the row is stored, the app is notified, the new robot
                                // becomes the selected one, and the needToBindPerson flag is
                                // cleared before RESULT_OK is returned.
                                CommonUtils2.notifyUploadConnectionId(ScanQRCodeActivity.this);
                                getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE).edit().putString("select_robot_name", robotName).apply();
                                getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE).edit().putBoolean("needToBindPerson", false).apply();
                                hideProgress();
                                setResult(RESULT_OK);
                                finish();

                            } else if (state.equals("BINDING_ASUSID_FAILED")) {
                                String exception = jobject.getString("exception");
                                // Only the "CUSID_EXISTS" exception closes the screen with
                                // RESULT_CANCELED; any other exception just toasts the status and
                                // leaves the scanner open.
                                if (exception.equals("CUSID_EXISTS")) {
                                    // Duplicated CUSID
                                    hideProgress();
                                    Toast.makeText(ScanQRCodeActivity.this, getResources().getString(R.string.robot_duplicate_bind_title), Toast.LENGTH_SHORT).show();
                                    setResult(RESULT_CANCELED);
                                    finish();
                                } else {
                                    hideProgress();
                                    Toast.makeText(ScanQRCodeActivity.this, "status = " + state, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Any other status is shown raw in a toast and the screen stays
                                // open.
                                hideProgress();
                                Toast.makeText(ScanQRCodeActivity.this, "status = " + state, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException | NullPointerException ex) {
                        Log.i(tag, ex.toString());
                        hideProgress();
                        Toast.makeText(ScanQRCodeActivity.this, "person bind fail", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    hideProgress();
                    Toast.makeText(ScanQRCodeActivity.this, "person bind fail", Toast.LENGTH_SHORT).show();
                }
            }
        };

        try {
            this.serverApi.bindPerson(this.personUuid, this.cusId, this.robotUid, this.userTicket, progressListener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
            hideProgress();
            Toast.makeText(ScanQRCodeActivity.this, "person bind fail", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One dialog instance is created lazily and reused; it cannot be cancelled by the user.
     */
    private void showProgress() {

        if (this.progressDialog == null)
            this.progressDialog = new ProgressDialog(this);

        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(this.getResources().getString(R.string.act_loading));
        this.progressDialog.show();

    }

    private void hideProgress() {

        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

    }

    /**
     * -1 marks "no color" so the builder keeps its default colors.
     */
    private void showMessageDialog(String title, String content) {
        showMessageDialog(title, content, -1);
    }

    /**
     * Dismissing with the positive button resumes the barcode view and starts scanning again, so
     * another code can be read. contentColor, when given, colors the title and the button, not the
     * message.
     */
    private void showMessageDialog(String title, String content, int contentColor) {
        CustomDialogBuilder dialog = new CustomDialogBuilder(this);

        dialog.setPositiveButton(getResources().getString(R.string.robot_i_know), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                barcodeView.resume();
                scanController.startScanning();
            }
        });

        dialog.setMessageText(content);
        dialog.setTitleText(title);


        if(contentColor != -1){
            dialog.setTitleColor(contentColor);
            dialog.setPositiveButtonColor(contentColor);
        }
        dialog.create();
        dialog.show();
    }

    /**
     * Returns true if any provider row for this robot name has is_admin exactly "true"; no rows or
     * a null cursor give false.
     */
    private boolean isAdminOfRobot(String robotName) {
        boolean isAdmin = false;
        Cursor cursor = getContentResolver().query(ContentUris2.BindRobotList.contentUri,
                new String[]{"is_admin"}, "robot_name=?", new String[]{robotName}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndex("is_admin")).equals("true")) {
                    isAdmin = true;
                    break;
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return isAdmin;
    }

    /**
     * Refuses accounts with no open id, no open id type or one fixed type compared ignoring case.
     * A CusID in the code must match the signed-in cusId ignoring case, and an empty one skips
     * that check. The login then sends the code's robot UID and password, and the timeout is armed
     * afterwards.
     */
    private void verifyByOpenId(JSONObject jObject) {
        final String robotUid = jObject.optString("RobotUID");
        final String robotPassword = jObject.optString("Password");
        jObject.optString("UserUUID");
        final String qrCusId = jObject.optString("CusID");
        try {
            // This branch cancels and finishes at once instead of leaving the scanner open.
            if(TextUtils.isEmpty(openId) || TextUtils.isEmpty(openIdType) || "ASUS".equalsIgnoreCase(openIdType)) {
                // this account is asusid
                Toast.makeText(this, getResources().getString(R.string.robot_verify_fail_dialog_title), Toast.LENGTH_SHORT).show();
                Log.d(tag, "verify fail, this account is asusid！");
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            // A mismatch keeps the activity open with a dialog so another code can be scanned.
            if (!TextUtils.isEmpty(qrCusId) && !qrCusId.equalsIgnoreCase(cusId)) {
                // if these two cusId is not equals, the owner of verifier is not right!
                showMessageDialog(getResources().getString(R.string.robot_verify_fail_dialog_title),
                        getResources().getString(R.string.robot_verify_fail_dialog_content));
                hideProgress();
                return;
            }
            ArServerHelper.UserApi api = (new ArServerHelper(this)).getUserApi();
            api.loginByOpenId("", "CHN", "", this.openId, "", this.openIdType, "N", "", robotUid, robotPassword, new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer... values) {

                }

                @Override
                public void onResponse(Bundle data) {
                    // For example, an answer 5200 ms after the request is dropped because the
                    // timeout has already fired at 5000 ms and finished the screen.
                    if (handler == null || System.currentTimeMillis() - lastVerifyTime > 5000) {
                        // has timeout
                        return;
                    }
                    // A null Bundle is ignored, leaving the pending timeout to cancel the screen.
                    if (data == null) return;
                    // Removed before handling so the timeout does not also toast and finish.
                    handler.removeCallbacks(timeoutRunnable);
                    hideProgress();
                    int responseCode = data.getInt("http_response_state");
                    String response = data.getString("response");
                    Log.d(tag, "doVerify, loginByOpenID callback, responseCode = " + responseCode + ", response = " + response);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jObject;
                        try {
                            jObject = new JSONObject(response);
                            String ret = jObject.optString("status");
                            if ("OK".equalsIgnoreCase(ret)) {
                                // verify success
                                Toast.makeText(ScanQRCodeActivity.this, getResources().getString(R.string.robot_verify_toast_success), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ScanQRCodeActivity.this, getResources().getString(R.string.robot_verify_toast_timeout), Toast.LENGTH_SHORT).show();
                            }
                            // Success and failure alike finish with RESULT_CANCELED; the outcome
                            // is reported only by the toast.
                            setResult(RESULT_CANCELED);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ScanQRCodeActivity.this, getResources().getString(R.string.robot_verify_toast_timeout), Toast.LENGTH_SHORT).show();
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }
                }
            });
            // Recorded after the request call returns; the callback measures its 5000 ms limit
            // from this moment.
            this.lastVerifyTime = System.currentTimeMillis();
            if (this.handler == null) this.handler = new Handler();
            this.handler.postDelayed(timeoutRunnable, 5000);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
            hideProgress();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Needs a non-empty SN and Password in the code, but the request sends only the SN with the
     * account's cusId and ticket. Whatever the server answers, a non-null response finishes with
     * RESULT_CANCELED after logging it.
     */
    private void restoreVerify(JSONObject jObject) {
        jObject.optString("RobotUID");
        String robotPassword = jObject.optString("Password");
        String robotSN = jObject.optString("SN");
        if (!TextUtils.isEmpty(robotSN) && !TextUtils.isEmpty(robotPassword)) {
            ArServerHelper.RobotApi api = (new ArServerHelper(this)).getRobotApi();
            try {
                api.registerRobotRestore(this.cusId, robotSN, this.userTicket, new HttpClient.ProgressListener() {
                    @Override
                    public void onProgress(Integer... values) {

                    }

                    @Override
                    public void onResponse(Bundle data) {
                        if (data == null) return;
                        hideProgress();
                        int responseCode = data.getInt("http_response_state");
                        String response = data.getString("response");
                        Log.d(tag, "doRestoreVerify, registerrestore callback, responseCode = " + responseCode + ", response = " + response);
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            } catch (ArServerHelper.ArServerException e) {
                e.printStackTrace();
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            // A code missing SN or Password is shown back to the user as a failed scan and
            // scanning can continue.
            showMessageDialog(getResources().getString(R.string.robot_scanqr_bind_fail), jObject.toString());
            hideProgress();
        }
    }

}
