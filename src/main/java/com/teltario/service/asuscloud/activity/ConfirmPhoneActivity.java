/*
 * Phone-verification screen. It takes a phone number, a check code and a remaining-SMS count
 * through Intent extras. The user types the SMS code into four boxes, and focus moves to the next
 * box after each character. submitCode joins the boxes and sends them to verifyMobile with the
 * number, region and check code. An "OK" status finishes with RESULT_OK, other statuses turn the
 * boxes red, and a progress dialog covers the request until the response arrives. A captcha image
 * from CaptchaHelper is drawn and redrawn on tap, and its code is kept in captchaToken.
 */
package com.teltario.service.asuscloud.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.service.AccountAuthenticator2.R;
import com.teltario.service.asuscloud.validation.CaptchaHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手機驗證頁面
 */
public class ConfirmPhoneActivity extends Activity {
    private final String tag = "ConfirmPhoneActivity";
    private final String defaultCode = "1";
    /**
     * Public Intent extra keys that the launching code fills; the number, check code and count are
     * all read as Strings.
     */
    public static String confirmPhoneKey = "confirm_phone";
    public static String checkCodeKey = "check_code";
    public static String smsCountKey = "sms_count";

    /**
     * Replaced in onCreate by the Intent extra, which may be null, and passed to verifyMobile
     * unchanged.
     */
    private String checkCode = "";
    private String captchaToken = "";
    String smsCount;
    /**
     * Chosen from the phone number's prefix in onCreate and sent with the verification request.
     */
    private String region = "";
    ImageView captchaImage;
    String phoneNumber;
    EditText checkCodeInput;
    EditText codeInput1, codeInput2, codeInput3, codeInput4;
    Button resendButton;
    Button confirmButton;
    TextView contentText;
    TextView errorText;
    LinearLayout checkCodeLayout;
    Drawable focusBackground;
    Drawable errorBackground;

    /**
     * One watcher is shared by all four boxes, so it finds the edited box by focus, not by its
     * arguments.
     */
    private TextWatcher codeWatcher;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_confirm_phone);
        phoneNumber = getIntent().getStringExtra(confirmPhoneKey);
        checkCode = getIntent().getStringExtra(checkCodeKey);
        smsCount = getIntent().getStringExtra(smsCountKey);
        // The caller must supply confirmPhoneKey, since a missing extra makes startsWith throw;
        // "+886…" gives TWN, and any other prefix, "+86" included, gives CHN.
        if(phoneNumber.startsWith("+886"))
            region = "TWN";
        else
            region = "CHN";
        initView();
    }

    private void initView() {
        String text = String.format(getResources().getString(R.string.act_phone_verify_text1), phoneNumber);
        captchaImage = (ImageView) findViewById(R.id.act_iv_confirm_check_code);
        checkCodeInput = (EditText) findViewById(R.id.act_et_confirm_check_code);
        checkCodeLayout = (LinearLayout) findViewById(R.id.act_ll_confirm_check_code);
        contentText = (TextView) findViewById(R.id.act_phone_confirm_tv_content);
        errorText = (TextView) findViewById(R.id.act_phone_confirm_tv_error);
        resendButton = (Button) findViewById(R.id.act_phone_confirmact_btn_resend);
        confirmButton = (Button) findViewById(R.id.act_phone_confirmact_btn_ok);
        codeInput1 = (EditText) findViewById(R.id.act_et_confirm_verify1);
        codeInput2 = (EditText) findViewById(R.id.act_et_confirm_verify2);
        codeInput3 = (EditText) findViewById(R.id.act_et_confirm_verify3);
        codeInput4 = (EditText) findViewById(R.id.act_et_confirm_verify4);
        // Typing starts in the first box.
        codeInput1.requestFocus();

        // Context.getDrawable(int) exists only from API 21; older devices load the same drawables
        // through ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            errorBackground = getDrawable(R.drawable.asus_zenbomobile_cn_icon_code_red);
            focusBackground = getDrawable(R.drawable.asus_zenbomobile_cn_icon_code_blue);
        } else {
            errorBackground = ContextCompat.getDrawable(this, R.drawable.asus_zenbomobile_cn_icon_code_red);
            focusBackground = ContextCompat.getDrawable(this, R.drawable.asus_zenbomobile_cn_icon_code_blue);
        }

        // getCode is read right after createBitmap, the same order that refreshCaptcha uses.
        captchaImage.setImageBitmap(CaptchaHelper.getInstance().createBitmap());
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCaptcha();
            }
        });
        captchaToken = CaptchaHelper.getInstance().getCode();

        codeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                Log.d(tag, "CharSequence = " + cs + ", start = " + start + ", before = " + before + ", count = " + count);
                String tt = cs.toString();
                Log.d(tag, "tt = " + codeInput1.hasFocus());
                // Deletions and empty changes have count 0, so backspace neither recolours a box
                // nor moves focus.
                if (count <= 0)
                    return;
                // Mark the filled box and move focus to the next one
                if (codeInput1.hasFocus()) {
                    codeInput1.setBackground(focusBackground);
                    codeInput2.requestFocus();
                } else if (codeInput2.hasFocus()) {
                    codeInput2.setBackground(focusBackground);
                    codeInput3.requestFocus();
                } else if (codeInput3.hasFocus()) {
                    codeInput3.setBackground(focusBackground);
                    codeInput4.requestFocus();
                } else if (codeInput4.hasFocus()) {
                    codeInput4.setBackground(focusBackground);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        codeInput1.addTextChangedListener(codeWatcher);
        codeInput2.addTextChangedListener(codeWatcher);
        codeInput3.addTextChangedListener(codeWatcher);
        codeInput4.addTextChangedListener(codeWatcher);

        contentText.setText(text);
        // The error line first shows the remaining SMS count; showCodeError later replaces it.
        errorText.setText(String.format(getResources().getString(R.string.act_phone_verify_rest_sms), smsCount));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            // Despite its name, this button only closes the screen with the default result and
            // sends no request.
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void submitCode() {
        // Empty boxes add nothing, so "1", "2", "", "4" submits "124".
        String code = "";
        code += codeInput1.getText().toString();
        code += codeInput2.getText().toString();
        code += codeInput3.getText().toString();
        code += codeInput4.getText().toString();

        ArServerHelper helper = new ArServerHelper(this);
        ArServerHelper.UserApi userApi = helper.getUserApi();
        // The dialog is shown before the request starts and is closed in onResponse.
        showProgress();
        try {
            userApi.verifyMobile(phoneNumber, region, checkCode, code, new HttpClient.ProgressListener() {
                @Override
                public void onResponse(Bundle response) {
                    String result = response.getString("response");
                    // Closed before parsing so it goes away whatever the status turns out to be.
                    hideProgress();
                    Log.d(tag, String.valueOf(result));
                    try {
                        JSONObject obj = new JSONObject(result);
                        // A reply without a status leaves the screen unchanged with no message.
                        if (obj.has("status")) {
                            String status = obj.getString("status");
                            if (status.equals("OK")) {
                                setResult(RESULT_OK);
                                finish();
                            } else if (status.equals("VERIFY_FAILED")) {
                                Log.d(tag, "status = " + status);
                                showCodeError();
                                Toast.makeText(ConfirmPhoneActivity.this, "驗證失敗:" + status, Toast.LENGTH_SHORT).show();
                            } else {
                                Log.d(tag, "status = " + status);
                                showCodeError();
                                Toast.makeText(ConfirmPhoneActivity.this, "驗證碼錯誤", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onProgress(Integer... values) {

                }
            });
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * All four boxes turn red, because the server reply does not say which digit was wrong.
     */
    private void showCodeError() {
        codeInput1.setBackground(errorBackground);
        codeInput2.setBackground(errorBackground);
        codeInput3.setBackground(errorBackground);
        codeInput4.setBackground(errorBackground);
        errorText.setText(getResources().getString(R.string.act_phone_verify_error));
    }

    /**
     * Tapping the image draws a new captcha and stores its code.
     */
    private void refreshCaptcha() {
        captchaImage.setImageBitmap(CaptchaHelper.getInstance().createBitmap());
        captchaToken = CaptchaHelper.getInstance().getCode();
        Log.d(tag, captchaToken);
    }

    /**
     * One dialog is reused across submissions; it cannot be cancelled, so it blocks the screen
     * until hideProgress runs.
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
     * Does nothing if no dialog was created or it is already dismissed.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
