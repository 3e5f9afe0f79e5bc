/*
 * Finishes a phone-based password reset after the previous screen has obtained an OTP for the
 * account. It reads the account name and OTP from the intent, then checks the verify code, new
 * password and confirmation each time one of their fields loses focus, reusing one message view
 * for errors. OK sends all values in one reset request, and on an "OK" status it returns
 * RESULT_OK. The resend button returns RESULT_CANCELED so that the caller can restart the request.
 */
package com.teltario.service.asuscloud.activity;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.service.AccountAuthenticator2.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each result it sets is read by the caller's onActivityResult, so the meaning of RESULT_OK and
 * RESULT_CANCELED has to match there.
 */
public class ResetPasswordActivity extends RobotAvatarActivity {
    private final String TAG = "ResetPasswordActivity";

    private TextView messageView;
    private EditText verifyCodeInput;
    private EditText newPwdInput;
    private EditText confirmPwdInput;

    private Button okButton;
    private Button resendButton;
    /**
     * Passed back unchanged in the reset request; the user never sees it.
     */
    private String otpCode = "";
    private String accountName = "";
    /**
     * Loaded once in initViews and shared by all three inputs, so error and normal styling stay
     * consistent across fields.
     */
    private Drawable errorIcon = null;
    private Drawable errorBackground = null;
    private Drawable normalBackground = null;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        if(getIntent().getExtras() != null){
            // Read under the key "optCode" to match the extra put by the forgot-password screen; a
            // missing extra leaves an empty string.
            otpCode = getIntent().getExtras().getString("optCode", "");
            accountName = getIntent().getExtras().getString("accountName", "");
        }
        initViews();
    }

    private void initViews() {
        // getDrawable(int) on Context exists only from Lollipop on; older devices load the same
        // drawables through ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            errorIcon = getDrawable(R.drawable.act_asus_toby_mobile_smallwarning);
            errorBackground = getDrawable(R.drawable.act_edittext_error_style);
            normalBackground = getDrawable(R.drawable.act_toby_mobile_landing_inputbox);
        } else {
            errorIcon = ContextCompat.getDrawable(this, R.drawable.act_asus_toby_mobile_smallwarning);
            errorBackground = ContextCompat.getDrawable(this, R.drawable.act_edittext_error_style);
            normalBackground = ContextCompat.getDrawable(this, R.drawable.act_toby_mobile_landing_inputbox);
        }

        messageView = (TextView) findViewById(R.id.act_reset_password_message);

        verifyCodeInput = (EditText) findViewById(R.id.act_reset_password_verify_code);
        newPwdInput = (EditText) findViewById(R.id.act_reset_password_new);
        confirmPwdInput = (EditText) findViewById(R.id.act_reset_password_enter_again);

        okButton = (Button) findViewById(R.id.act_reset_password_ok);
        resendButton = (Button) findViewById(R.id.act_reset_password_resend);

        // The message view first shows the title with the account name filled in; later error
        // messages overwrite this text.
        messageView.setText(String.format(getString(R.string.act_reset_password_title), accountName));

        resendButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Leaving with RESULT_CANCELED makes the caller draw a new captcha, so a fresh OTP
                // needs a new captcha answer.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "btnOK click");
                // isAllValid only decides whether to send; the error messages come from the focus
                // listeners.
                if(isAllValid()) {
                    resetPassword();
                }
            }
        });
        bindFocusListeners();
    }

    private void bindFocusListeners() {
        Log.d(TAG, "focus_change_event");
        // focus change listener
        verifyCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String value = ((EditText) v).getText().toString();
                // Only an empty code counts as an error; its length and content are left to the
                // server to judge.
                if (!hasFocus) {

                    if (value.isEmpty()) {
                        showErrorMessage(verifyCodeInput, getString(R.string.act_reset_password_no_vertify_code));
                    } else {
                        verifyCodeInput.setBackground(normalBackground);
                        verifyCodeInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        messageView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        newPwdInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String value = ((EditText) v).getText().toString();

                // A valid password restores the normal style and hides the message view. INVISIBLE
                // keeps its space, so the layout does not shift.
                if (!hasFocus) { // Validate when focus is lost
                    String message = checkPassword(value);
                    if(!message.isEmpty()) {
                        showErrorMessage(newPwdInput, message);
                    }else {
                        newPwdInput.setBackground(normalBackground);
                        newPwdInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        messageView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        confirmPwdInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String value = ((EditText) v).getText().toString();
                // Reads the new-password field each time focus changes, so editing it later is
                // caught when the confirm field next loses focus.
                String comparePW = newPwdInput.getText().toString();

                if (!hasFocus) { // Validate when focus is lost
                    String message = checkConfirmPassword(comparePW, value);
                    if(!message.isEmpty()) {
                        showErrorMessage(confirmPwdInput, message);
                    }else {
                        confirmPwdInput.setBackground(normalBackground);
                        confirmPwdInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        messageView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Applies the same rules as the focus listeners, so sending does not depend on which fields
     * were focused.
     */
    private Boolean isAllValid() {
        Log.d(TAG, "checkAllState");
        String verifyCode = verifyCodeInput.getText().toString();
        String newPwd = newPwdInput.getText().toString();
        String confirmPwd = confirmPwdInput.getText().toString();

        // All three checks must pass: a non-empty code, a valid password and a matching
        // confirmation.
        if(verifyCode.isEmpty() ||
            !checkPassword(newPwd).isEmpty() ||
            !checkConfirmPassword(newPwd, confirmPwd).isEmpty()){
            return false;
        }
        return true;
    }
    /**
     * Returns an empty string when the password is valid and otherwise the message to show;
     * callers test isEmpty on the result.
     */
    private String checkPassword(String value){
        Log.d(TAG, "checkPW");
        if(value == null || value.length() <= 0){
            return getResources().getString(R.string.act_registe_pw_error_1);
        }else if(value.length() < 8 || value.length() > 25){
            return getResources().getString(R.string.act_registe_pw_error_4);
        }
        return "";
    }

    /**
     * An empty confirmation is reported before the comparison, so mismatch messages appear only
     * for non-empty input.
     */
    private String checkConfirmPassword(String comparePW, String value){
        Log.d(TAG, "checkConfirmPW");
        if(value == null || value.length() <= 0){
            return getResources().getString(R.string.act_registe_pw_error_2);
        }else if(!comparePW.equals(value)){
            return getResources().getString(R.string.act_registe_pw_error_3);
        }
        return "";
    }

    /**
     * Passing null updates only the message view, which suits errors from the server reply that
     * belong to no single field.
     */
    private void showErrorMessage(EditText view, String errMess) {
        Log.d(TAG, "showErrorMessage");

        if (view != null) {
            view.setBackground(errorBackground);
            view.setCompoundDrawablesWithIntrinsicBounds(null, null, errorIcon, null);
        }

        messageView.setVisibility(View.VISIBLE);
        messageView.setTextColor(getResources().getColor(R.color.account_err_msg_color));
        messageView.setText(errMess);
    }

    /**
     * Builds its own ArServerHelper for the request, and sends the typed verify code and the OTP
     * from the intent together.
     */
    private void resetPassword(){
        Log.d(TAG, "startResetPassword");
        String vertifyCode = verifyCodeInput.getText().toString();
        String newPwd = newPwdInput.getText().toString();
        ArServerHelper helper = new ArServerHelper(this);
        ArServerHelper.UserApi accountApi = helper.getUserApi();
        try {
            showProgress();
            accountApi.resetPassword(accountName, otpCode, vertifyCode, newPwd, new HttpClient.ProgressListener() {

                @Override
                public void onResponse(Bundle bundle) {
                    // The dialog is dismissed before the reply is parsed, so it also closes when
                    // the bundle or the response is null.
                    dismissProgress();
                    if(bundle != null){
                        String response = bundle.getString("response");
                        if(response != null) {
                            try {
                                JSONObject res = new JSONObject(response);
                                if(res.has("status")){
                                    String status = res.getString("status");
                                    if(status.equals("OK")) {
                                        // RESULT_OK makes the caller finish as well, so a
                                        // successful reset closes both screens.
                                        setResult(RESULT_OK);
                                        finish();

                                    } else {
                                        // Shows a general failure message in the view and the raw
                                        // status in a toast, and the user stays on this screen to
                                        // try again.
                                        showErrorMessage(null, getString(R.string.act_reset_password_reset_fail));
                                        Toast.makeText(ResetPasswordActivity.this, "status = " + status, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showErrorMessage(null, getString(R.string.act_reset_password_reset_fail));
                            }
                        }
                    }
                }

                @Override
                public void onProgress(Integer... values) {

                }
            });
        } catch (ArServerHelper.ArServerException e) {
            // A request that fails to start never calls onResponse, so the dialog is dismissed
            // here instead.
            e.printStackTrace();
            dismissProgress();
            showErrorMessage(null, getString(R.string.act_reset_password_reset_fail));
        }
    }

    /**
     * One non-cancellable dialog is reused across attempts, which blocks further input while a
     * reset request is pending.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.act_loading));
        progressDialog.show();
    }

    /**
     * Does nothing if no dialog was created or if it is already hidden, so every exit path may
     * call it.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
