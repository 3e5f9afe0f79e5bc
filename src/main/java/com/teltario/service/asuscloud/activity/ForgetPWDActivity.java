/*
 * Runs the forgot-password screen, which has two paths chosen by what the user types as an account
 * ID. For an e-mail ID it sends one forgot-password request, and on an "OK" status it swaps the
 * before layout for the after layout, whose button just closes the screen. For a phone ID it first
 * checks a locally drawn captcha, then requests a reset with a country-prefixed account name. On
 * "OK" it opens ResetPasswordActivity with the returned "otp" value and waits for its result. The
 * shared fields accountType, countryCode and captcha are rewritten by the text watcher, the focus
 * listener and the captcha refreshes, and the click handlers read them later.
 */
package com.teltario.service.asuscloud.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.service.AccountAuthenticator2.R;
import com.teltario.service.asuscloud.validation.CaptchaHelper;
import com.teltario.service.asuscloud.validation.InputValidator;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout must hold both the before and after panels, since a successful e-mail request only
 * toggles their visibility and never starts a new screen.
 */
public class ForgetPWDActivity extends Activity {
    private final String TAG = "ForgetPWDActivity";
    private EditText idInput;
    private EditText checkCodeInput;
    private Button btnNext;
    private Button btnAfterNext;
    private String userId;
    private RelativeLayout beforLayout;
    private RelativeLayout afterLayout;
    private Spinner sp_country_code;
    /**
     * Both request methods use this client from the ArServerHelper built in onCreate, so neither
     * may run before onCreate.
     */
    ArServerHelper.UserApi accountApi;
    private ProgressDialog progressDialog;
    /**
     * Request code matched in onActivityResult to recognise the result coming back from
     * ResetPasswordActivity.
     */
    private final int REQUEST_RESET_PASSWORD = 100;
    /**
     * Defaults to true when the launching intent has no extras. When false, the text watcher is
     * never attached and checkAccount rejects phone-shaped IDs.
     */
    private Boolean isPhoneRegisterOpen = true;
    /**
     * Holds typeNone, typeEmail or typePhone. Only the value typePhone sends the Next button down
     * the phone path; the other two both take the e-mail path.
     */
    private int accountType = 0;
    private LinearLayout llMobileCheckCode;
    private ImageView ivMobileCheckCode;
    private final int typeNone = 0;
    private final int typeEmail = 1;
    private final int typePhone = 2;
    /**
     * Refilled from the spinner just before the phone request, so the value stored by the text
     * watcher is only an interim copy.
     */
    private String countryCode = "";
    /**
     * The expected answer for the captcha bitmap now on screen. It must be read from CaptchaHelper
     * right after each createBitmap call, so that it matches the drawn image.
     */
    private String captcha = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asus_activity_forget_pwd);
        ArServerHelper helper = new ArServerHelper(this);
        accountApi = helper.getUserApi();

        // Extras can be absent when the screen is started with a bare intent; the field then keeps
        // its default of true.
        if(getIntent().getExtras() != null) {
            isPhoneRegisterOpen = getIntent().getExtras().getBoolean("isPhoneRegisterOpen", true);
        }
        initViews();
    }

    private void initViews() {
        String lang = Locale.getDefault().getLanguage();
        Log.d(TAG, "initView");
        Log.d(TAG, "lang = " + lang);
        ImageView ivLogoBefore = (ImageView)findViewById(R.id.iv_logo_before);
        ImageView ivLogoAfter = (ImageView)findViewById(R.id.iv_logo_after);
        // Picks the logo variant from the device language only, so a "zh" locale shows the same
        // logo whatever its region.
        if(lang.equals("zh")){
            int resid = R.drawable.act_asus_zenbomobile_cn_pic_logo_cn;
            ivLogoBefore.setImageResource(resid);
            ivLogoAfter.setImageResource(resid);
        }else{
            int resid = R.drawable.act_asus_zenbomobile_cn_pic_logo;
            ivLogoBefore.setImageResource(resid);
            ivLogoAfter.setImageResource(resid);
        }
        beforLayout = (RelativeLayout)findViewById(R.id.act_forget_before);
        afterLayout = (RelativeLayout)findViewById(R.id.act_forget_after);
        idInput = (EditText)findViewById(R.id.act_forget_id);
        checkCodeInput = (EditText)findViewById(R.id.act_et_forget_mobile_check_code);
        btnNext = (Button)findViewById(R.id.act_btn_forget_pwd);
        btnAfterNext = (Button)findViewById(R.id.act_btn_forget_pwd_after);
        sp_country_code = (Spinner)findViewById(R.id.sp_forget_country_phone_code);
        llMobileCheckCode = (LinearLayout)findViewById(R.id.act_ll_forget_mobile_check_code);
        ivMobileCheckCode = (ImageView)findViewById(R.id.act_iv_forget_mobile_check_code);
        // The bitmap is drawn first and the code read second; this order is also kept in the
        // refresh listener and in onActivityResult.
        ivMobileCheckCode.setImageBitmap(CaptchaHelper.getInstance().createBitmap());
        captcha = CaptchaHelper.getInstance().getCode();

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userId = idInput.getText().toString();
                // An empty ID stops here with a toast, so neither request method ever receives an
                // empty userId.
                if(userId.isEmpty()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.act_no_username), Toast.LENGTH_SHORT).show();
                }else{
                    // Relies on accountType as the watcher or focus listener last left it, not on
                    // a fresh check of userId.
                    if(accountType == typePhone){
                        sendMobileForgetPwd();
                    }else {
                        sendForgetPwd();
                    }
                }
            }
        });
        // Tapping the captcha image draws a new one and replaces the expected code, so any answer
        // already typed for the old image will now fail.
        ivMobileCheckCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ivMobileCheckCode.setImageBitmap(CaptchaHelper.getInstance().createBitmap());
                captcha = CaptchaHelper.getInstance().getCode();
                Log.d(TAG, "captcha refreshed");

            }
        });
        btnAfterNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        idInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String value = ((EditText) v).getText().toString();
                // Runs checkAccount only when focus leaves the field; this call also updates
                // accountType as a side effect.
                if (!hasFocus && !checkAccount(value)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.act_registe_id_error), Toast.LENGTH_SHORT).show();
                }

            }
        });
        // The spinner's items come from the phone_code string array; sendMobileForgetPwd later
        // compares the selected item with "+886".
        String[] country_name = getResources().getStringArray(R.array.phone_code);
        ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.asus_spinner_item, country_name);
        sp_country_code.setAdapter(adapter);

        // Without this watcher the captcha row and country spinner stay in their layout-defined
        // state and never switch with the input.
        if(isPhoneRegisterOpen) {
            idInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String value = s.toString();
                    // Clearing the field hides the spinner but leaves accountType, countryCode and
                    // the captcha row as they were.
                    if (value.isEmpty()) {
                        sp_country_code.setVisibility(View.GONE);
                    } else {
                        InputValidator v = new InputValidator();
                        if (v.isPhone(value)) {
                            llMobileCheckCode.setVisibility(View.VISIBLE);
                            accountType = typePhone;
                            sp_country_code.setVisibility(View.VISIBLE);
                            // Chooses the spinner entry by prefix, so "0912…" selects index 0 and
                            // any other phone number selects index 1.
                            if (value.startsWith("09")) {
                                sp_country_code.setSelection(0);
                            } else {
                                sp_country_code.setSelection(1);
                            }
                            countryCode = (String) sp_country_code.getSelectedItem();
                        } else {
                            // A non-phone value hides the phone-only widgets and resets
                            // accountType to typeNone, so Next takes the e-mail path.
                            llMobileCheckCode.setVisibility(View.GONE);
                            sp_country_code.setVisibility(View.GONE);
                            countryCode = "";
                            accountType = typeNone;
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult");
        switch (requestCode) {
            case REQUEST_RESET_PASSWORD:
                // RESULT_OK means ResetPasswordActivity saw an "OK" reset status, so this screen
                // closes as well.
                if (resultCode == RESULT_OK) {
                    Log.d(TAG, "onActivityResult: REQUEST_RESET_PASSWORD = RESULT_OK");
                    finish();
                }else if(resultCode == RESULT_CANCELED){
                    ivMobileCheckCode.setImageBitmap(CaptchaHelper.getInstance().createBitmap());
                    captcha = CaptchaHelper.getInstance().getCode();
                    checkCodeInput.setText("");
                }
                break;
        }
    }
    /**
     * Returns true for an e-mail, or for a phone when phone registration is open, and records the
     * matching accountType. For an empty or null value it returns false and leaves accountType
     * unchanged.
     */
    private boolean checkAccount(String value) {
        InputValidator v = new InputValidator();
        if(value != null && value.length() > 0){
            if (v.isEmail(value)) {
                accountType = typeEmail;
                return true;
            }else if (v.isPhone(value) && isPhoneRegisterOpen) {
                accountType = typePhone;
                return true;
            }
            // Reached when the value is non-empty but matches no allowed format, for example a
            // phone number while isPhoneRegisterOpen is false.
            accountType = typeNone;
        }
        return false;
    }

    private void sendForgetPwd() {
        Log.d(TAG, "forgetPWD");
        try {
            showProgress();
            // The locale argument is fixed to "zh-tw" on this path, whatever the device language.
            accountApi.forgotPassword(userId, "zh-tw", new HttpClient.ProgressListener(){

                @Override
                public void onResponse(Bundle bundle) {
                    // The dialog is dismissed before the response is parsed, so it closes on every
                    // response, including a null bundle.
                    dismissProgress();
                    if(bundle != null){
                        String response = bundle.getString("response");
                        if(response != null) {
                            try {
                                JSONObject res = new JSONObject(response);
                                // A response with no "status" key changes nothing on screen and
                                // shows no toast.
                                if(res.has("status")){
                                    String status = res.getString("status");
                                    if(status.equals("OK")) {
                                        beforLayout.setVisibility(View.GONE);
                                        afterLayout.setVisibility(View.VISIBLE);
                                        // Hides the keyboard, which could otherwise stay open over
                                        // the after panel that has just been shown.
                                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(idInput.getWindowToken(), 0);
                                    } else {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.act_forget_id_error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (JSONException e) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.act_server_failed), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onProgress(Integer... values) {

                }
            });
        } catch (ArServerHelper.ArServerException e) {
            // A request that fails to start never reaches onResponse, so the dialog shown above
            // has to be closed here.
            dismissProgress();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.act_server_failed), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
    private void sendMobileForgetPwd() {
        Log.d(TAG, "forgetMobilePWD");
        final String inputCaptcha = checkCodeInput.getText().toString();
        // Compares in lower case, so a typed "ab3D" matches an expected "aB3d". On a mismatch it
        // returns before any dialog or request.
        if(!captcha.toLowerCase().equals(inputCaptcha.toLowerCase())){
            Toast.makeText(this, getString(R.string.act_phone_verify_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // Reads the spinner again because the user may have changed it by hand after the watcher
        // picked a default.
        countryCode = (String) sp_country_code.getSelectedItem();
        final String countryCodeTemp;
        String locate;
        // Only "+886" maps to "TWN" and "zh-tw"; every other spinner entry falls back to "CHN" and
        // "zh-cn".
        if(countryCode.equals("+886")) {
            countryCodeTemp = "TWN";
            locate = "zh-tw";
        }else {
            countryCodeTemp = "CHN";
            locate = "zh-cn";
        }
        try {
            showProgress();
            // Prefixes the code to the ID as typed, so "+886" and "0912345678" give
            // "+8860912345678". ResetPasswordActivity receives this same string.
            final String accountName = countryCode + userId;
            accountApi.forgotPasswordWithCountry(accountName, countryCodeTemp, locate, new HttpClient.ProgressListener(){

                @Override
                public void onResponse(Bundle bundle) {
                    dismissProgress();
                    if(bundle != null){
                        String response = bundle.getString("response");
                        if(response != null) {
                            try {
                                Log.d(TAG, "response received");
                                JSONObject res = new JSONObject(response);
                                if(res.has("status")){
                                    String status = res.getString("status");
                                    if(status.equals("OK")) {
                                        // Uses getString, so an "OK" response without an "otp" key
                                        // throws JSONException and shows the server-failed toast.
                                        String otpCode = res.getString("otp");
                                        Intent intent = new Intent();
                                        intent.setClass(ForgetPWDActivity.this, ResetPasswordActivity.class);
                                        intent.putExtra("accountName", accountName);
                                        // The OTP is sent under the key "optCode", which is the
                                        // key ResetPasswordActivity reads; the two must stay in
                                        // step.
                                        intent.putExtra("optCode", otpCode);
                                        startActivityForResult(intent, REQUEST_RESET_PASSWORD);
                                    } else if(status.equals("CALL_FORGOT027_FAILED")) {
                                        if (res.has("exception")) {
                                            String exception = res.getString("exception");
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.act_forget_send_fail) + exception, Toast.LENGTH_SHORT).show();
                                        }else{
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.act_forget_send_fail), Toast.LENGTH_SHORT).show();
                                        }
                                    }else {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.act_forget_id_error) + status, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (JSONException e) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.act_server_failed), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onProgress(Integer... values) {

                }
            });
        } catch (ArServerHelper.ArServerException e) {
            dismissProgress();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.act_server_failed), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
    /**
     * Reuses one dialog for every request. It cannot be cancelled, so the user cannot start a
     * second request while one is pending.
     */
    private void showProgress() {
        if (progressDialog==null){
            progressDialog= new ProgressDialog(this);
        }
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.act_loading));
        progressDialog.show();
    }

    /**
     * Safe to call when no dialog was ever created or when it is already hidden.
     */
    private void dismissProgress() {
        if (progressDialog!=null){
            if(progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }
}
