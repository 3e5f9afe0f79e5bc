/*
 * Runs a sign-up form that registers a new account either by email or phone and password, or by
 * linking an open ID, then returns the outcome to the calling activity. The form is built in
 * initView. Focus and text listeners check fields as the user leaves them, and the sign-up click
 * re-checks everything before picking one of three paths. Email sign-up posts the account and may
 * open an account-confirmation screen. Phone sign-up first compares a local captcha, then requests
 * an SMS code and opens a phone-confirmation screen, and registers only when that screen returns
 * OK. Shared fields such as registerMode, userId, password, countryCode and inputValid carry state
 * between the listeners, the server callbacks and onActivityResult.
 */
package com.teltario.service.asuscloud.activity;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.service.AccountAuthenticator2.R;
import com.teltario.service.asuscloud.validation.CaptchaHelper;
import com.teltario.service.asuscloud.validation.InputValidator;
import com.teltario.service.asuscloud.client.NoDefaultSpinner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ASUSAccountRegisterActivity extends AccountAuthenticatorActivity{

	private final static String TAG = ASUSAccountRegisterActivity.class.getSimpleName();
	/**
	 * Server API handle for account calls; it is created in onCreate before initView so any
	 * listener can use it.
	 */
	ArServerHelper.UserApi serverApi;
	ArServerHelper.AppApi captchaApi;
	private EditText idInput, passwordInput, confirmPasswordInput;
    private EditText birthInput;
	private CheckBox asusPrivacyBox, asusCloudPrivacyBox, asusNewsBox, asusCloudNewsBox;

	private Button signUpButton;
	private TextView errorMessage;
	private ImageView logoView;
	private NoDefaultSpinner countrySpinner;
    private LinearLayout loadingLayout;
	private ScrollView registerLayout;

	private Drawable warningIcon;
	private Drawable errorBackground;
	private Drawable normalBackground;

    private String openId;
    private String loginType;
    private String email;

    /**
     * Set from the form on each sign-up click and read later by the server callbacks. For phone
     * sign-up, verifyCode prefixes the dialling code to userId.
     */
    private String userId = null;
    private String password = null;
    private String countryCode = null;
	/**
	 * Shared by the sign-up click and the asynchronous id-exists callback. The callback hides the
	 * error line only while this is still true.
	 */
	private Boolean inputValid = true;
    /**
     * When true, the id and password fields are hidden and not validated, and registration goes
     * through registerWithEmail.
     */
    private Boolean fromOpenId = false;
	/**
	 * Defaults to true when the caller sends no extras. When false, phone numbers are rejected as
	 * ids and the phone-code and captcha widgets are never shown.
	 */
	private Boolean phoneRegisterOpen = true;

    @Override
    public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.asus_register_activity);

		serverApi = new ArServerHelper(this).getUserApi();
        captchaApi = new ArServerHelper(this).getAppApi();

		// get extra from previous activity
		if(getIntent().getExtras() != null){
            // Each extra has a default, so a missing key leaves an email sign-up with phone
            // registration allowed.
            fromOpenId = getIntent().getExtras().getBoolean("isFromOpenID",false);
            openId = getIntent().getExtras().getString("openID","");
            loginType = getIntent().getExtras().getString("type","");
            email = getIntent().getExtras().getString("email","");
			phoneRegisterOpen = getIntent().getExtras().getBoolean("isPhoneRegisterOpen", true);
        }
        // initView reads fromOpenId and phoneRegisterOpen, so the extras must be read before it
        // runs.
        initView();
    }
    
    @Override
    public void onResume(){

    	super.onResume();
    	Log.d(TAG, "onResume");
    }

    @Override
    public void onPause(){

    	super.onPause();
    	Log.d(TAG, "onPause");
    }

    private void initView(){

    	Log.d(TAG, "initView");

    	int color;
    	// Framework getDrawable(int) exists only from API 21 on; older devices load the same three
    	// drawables through ContextCompat.
    	if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			warningIcon = getDrawable(R.drawable.act_asus_toby_mobile_smallwarning);
	    	errorBackground = getDrawable(R.drawable.act_edittext_error_style);
	    	normalBackground = getDrawable(R.drawable.asus_zenbomobile_cn_bg_text_grey);
        }
        else{
        	warningIcon = ContextCompat.getDrawable(this, R.drawable.act_asus_toby_mobile_smallwarning);
	    	errorBackground = ContextCompat.getDrawable(this, R.drawable.act_edittext_error_style);
	    	normalBackground = ContextCompat.getDrawable(this, R.drawable.asus_zenbomobile_cn_bg_text_grey);
        }

		getResources().getString(R.string.act_othersforum_site_url);
		String privacyPolicyUrl = getResources().getString(R.string.act_privacy_policy_url);
		String asusPrivacy = getResources().getString(R.string.act_asus_privacy);
		String asusCloudPrivacy = getResources().getString(R.string.act_asus_cloud_privacy);

		String lang = Locale.getDefault().getLanguage();
		Log.d(TAG, "lang = " + lang);

		logoView = (ImageView) findViewById(R.id.iv_logo);
		// Any language code other than "zh" gets the default logo.
		if(lang.equals("zh")){
			logoView.setImageResource(R.drawable.act_asus_zenbomobile_cn_pic_smalllogo_cn);
		}
		else{
			logoView.setImageResource(R.drawable.act_asus_zenbomobile_cn_pic_smalllogo);
		}
		
        loadingLayout = (LinearLayout)findViewById(R.id.loading);
        registerLayout = (ScrollView)findViewById(R.id.registe_ui);

        countrySpinner = (NoDefaultSpinner)findViewById(R.id.sp_country_region);
		// The spinner is made focusable so that its focus listener in setupFocusListeners can open
		// the dropdown when focus moves onto it.
		countrySpinner.setFocusable(true);
		countrySpinner.setFocusableInTouchMode(true);
		phoneCodeSpinner = (Spinner) findViewById(R.id.sp_country_phone_code);
        idInput = (EditText)findViewById(R.id.et_register_id);
        idInput.requestFocus();
        passwordInput = (EditText)findViewById(R.id.et_register_password);
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        confirmPasswordInput = (EditText)findViewById(R.id.et_confirm_password);
        confirmPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
        birthInput = (EditText) findViewById(R.id.et_birth);
        asusPrivacyBox = (CheckBox)findViewById(R.id.cb_asus_privacy);
		asusCloudPrivacyBox = (CheckBox)findViewById(R.id.cb_asus_cloud_privacy);
		asusNewsBox = (CheckBox)findViewById(R.id.cb_asus_news);
        asusCloudNewsBox = (CheckBox)findViewById(R.id.cb_asus_cloud_news);
        signUpButton = (Button)findViewById(R.id.btn_sign_up);
        errorMessage = (TextView)findViewById(R.id.error_message);
		// The message line starts out showing introductory text in the normal colour;
		// showErrorMessage later switches it to the error colour.
		errorMessage.setText(R.string.act_register_content1);
		color = getResources().getColor(R.color.account_tv_color);
		errorMessage.setTextColor(color);
        mobileCheckCodeLayout = (LinearLayout)findViewById(R.id.act_ll_register_mobile_check_code);
        refreshButton = (ImageButton)findViewById(R.id.act_ib_register_mobile_refresh);
        checkCodeImage = (ImageView)findViewById(R.id.act_iv_register_mobile_check_code);
        // The first captcha is drawn here, and its code is kept in checkCode so that verifyCode
        // can compare it with what the user types.
        checkCodeImage.setImageBitmap(CaptchaHelper.getInstance().createBitmap());
        checkCode = CaptchaHelper.getInstance().getCode();
        checkCodeInput = (EditText) findViewById(R.id.act_et_register_mobile_check_code);
        
        String[] countryNames = getResources().getStringArray(R.array.account_country_names);
		String[] countryIds = getResources().getStringArray(R.array.country_ids);
		final String[] unCountryIds = getResources().getStringArray(R.array.UN_country_ids);
		String[] phoneCodes = getResources().getStringArray(R.array.phone_code);

		// The name-to-id map is built while countryNames is still in resource order, so it pairs
		// each name with the id at the same index. Sorting the names afterwards does not break the
		// lookup. Example: if names[3] and ids[3] match, the map keeps that pair wherever the name
		// ends up after sorting.
		final Map<String, String> countryCodes = new HashMap<String, String>();
		for(int i = 0; i < countryNames.length ; i++){
    		countryCodes.put(countryNames[i], countryIds[i]);
    	}

        // sort country names (except for the TW locale)
        if(!getResources().getConfiguration().locale.getCountry().equals("TW")){
            // Only the display order changes; the phone-code array is not sorted and keeps its
            // resource order.
            Arrays.sort(countryNames);
        }

        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(this, R.layout.asus_spinner_item, countryNames);
		ArrayAdapter<String> phoneCodeAdapter = new ArrayAdapter<>(this, R.layout.asus_spinner_item, phoneCodes);

        countrySpinner.setAdapter(countryAdapter);
		phoneCodeSpinner.setAdapter(phoneCodeAdapter);

        setupFocusListeners();
        setPrivacyLink(asusPrivacyBox, asusPrivacy, privacyPolicyUrl);
        setPrivacyLink(asusCloudPrivacyBox, asusCloudPrivacy, privacyPolicyUrl);

		//hide id and password input fields if registering with an open ID
		if(fromOpenId){
			idInput.setVisibility(View.GONE);
			passwordInput.setVisibility(View.GONE);
			confirmPasswordInput.setVisibility(View.GONE);
		}

        // checkbox listener
        asusPrivacyBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(asusPrivacyBox.isChecked()){
                    asusPrivacyBox.setButtonDrawable(R.drawable.act_asus_toby_mobile_checkboxgreen);
                }
                else{
                    asusPrivacyBox.setButtonDrawable(R.drawable.act_asus_toby_mobile_checkboxuncheck);
                }
            }
        });

        asusCloudPrivacyBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(asusCloudPrivacyBox.isChecked()){
                    asusCloudPrivacyBox.setButtonDrawable(R.drawable.act_asus_toby_mobile_checkboxgreen);
                }
                else{
                    asusCloudPrivacyBox.setButtonDrawable(R.drawable.act_asus_toby_mobile_checkboxuncheck);
                }
            }
        });

        asusNewsBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(asusNewsBox.isChecked()){
                    asusNewsBox.setButtonDrawable(R.drawable.act_asus_toby_mobile_checkboxgreen);
                }
                else{
                    asusNewsBox.setButtonDrawable(R.drawable.act_asus_toby_mobile_checkboxuncheck);
                }
            }
        });

        asusCloudNewsBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(asusCloudNewsBox.isChecked()){
                    asusCloudNewsBox.setButtonDrawable(R.drawable.act_asus_toby_mobile_checkboxgreen);
                }
                else{
                    asusCloudNewsBox.setButtonDrawable(R.drawable.act_asus_toby_mobile_checkboxuncheck);
                }
            }
        });

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

        	@Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        		// The selected name is turned back into its id through the map, because the sorted
        		// list position no longer matches countryIds.
        		countryCode = countryCodes.get(countryNames[position]);
                birthInput.setVisibility(View.GONE);
        		Log.d(TAG, "select name = " + countryNames[position] + ", select code = " + countryCode);

                // The birth field is hidden first and shown again only if the selected id appears
                // in the UN_country_ids array, so the field follows each new selection.
                for(String unCountryId : unCountryIds){
                    if(countryCode.equals(unCountryId)){
                        birthInput.setVisibility(View.VISIBLE);
                        break;
                    }
                }
    		}

        	@Override
        	public void onNothingSelected(AdapterView<?> parent) {

        	}
		});

		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshCheckCode();
			}
		});

        signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                // Hide virtual keyboard
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(signUpButton.getWindowToken(), 0);

                String birth;

				// Reset for every click so that an earlier failure does not block a corrected
				// form.
				inputValid = true;
                userId = idInput.getText().toString();
                password = passwordInput.getText().toString();
                String confirmPassword = confirmPasswordInput.getText().toString();
                birth = birthInput.getText().toString();

                // Reset icon and border when clicking sign up button
                idInput.setBackground(normalBackground);
                idInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                passwordInput.setBackground(normalBackground);
                passwordInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                confirmPasswordInput.setBackground(normalBackground);
                confirmPasswordInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                // check id and password if user signup with email form
                if(!fromOpenId){
                    if(!checkAccountType(userId)){
						if(!phoneRegisterOpen){
							showErrorMessage(idInput, getResources().getString(R.string.act_registe_id_error));
						}else{
							showErrorMessage(idInput, getResources().getString(R.string.act_register_mobile_error));
						}
                        inputValid = false;
                    }
                    else{
                        // checkIdExist does not change inputValid, so registration below can go
                        // ahead before its reply arrives.
                        checkIdExist(userId);
                    }

                    String pwValidationStr = validatePassword(password);
                    if(pwValidationStr != null){
                        // Each later check shows its message only if nothing has failed yet, so
                        // the user sees the first problem. Every check still clears inputValid.
                        if(inputValid){
                            showErrorMessage(passwordInput, pwValidationStr);
                        }
                        inputValid = false;
                    }

                    String cpwValidationStr = validateConfirmPassword(password, confirmPassword);
                    if(cpwValidationStr != null){
                        if(inputValid){
                            showErrorMessage(confirmPasswordInput, cpwValidationStr);
                        }
                        inputValid = false;
                    }
                }

                // check country
				if(countryCode == null || countryCode.length() <= 0 ){
                	if(inputValid){
                		showErrorMessage(null, getResources().getString(R.string.act_registe_country_error));
                	}
                	inputValid = false;
                }

				// check privacy policy checkbox
                if(!asusCloudPrivacyBox.isChecked() || !asusPrivacyBox.isChecked())
                {
                    if(inputValid){
                        showErrorMessage(null, getResources().getString(R.string.act_registe_policy_error));
                    }
                    inputValid = false;
                }

                // Birth errors overwrite any message shown earlier. An empty birth field returns
                // at once, while a badly formed date drops through to the inputValid check below.
                if(birthInput.getVisibility() == View.VISIBLE){

                    InputValidator validForUN = new InputValidator();
                    if(birth.isEmpty()){
                        showErrorMessage(birthInput, getResources().getString(R.string.act_register_birth_empty_error));
                        inputValid = false;
                        return;
                    }
                    else{
                        if(!validForUN.isDateString(birth)){
                            showErrorMessage(birthInput, getResources().getString(R.string.act_register_birth_enter_error));
                            inputValid = false;
                        }
                    }
                }
				if (!inputValid) {
					return;
				}

                // do register
                if(fromOpenId){
                    registerWithEmail(openId, loginType, email);
                }
				else{
					// In modeEmail the account is created directly. In modePhone the captcha and
					// SMS steps come first, and onActivityResult calls registerAccount once the
					// phone is confirmed.
					if(registerMode == modeEmail) {
						registerAccount(false);
					}else if(registerMode == modePhone) {
						verifyCode();
					}
				}

			}
        });
    }

	/**
	 * A null editText shows the message without marking any field, which is used for country,
	 * policy and server errors.
	 */
	private void showErrorMessage(EditText editText, String message){

		Log.d(TAG, "showErrorMessage");
        if(editText != null){
            editText.setBackground(errorBackground);
            editText.setCompoundDrawablesWithIntrinsicBounds(null, null, warningIcon, null);
        }
        errorMessage.setVisibility(View.VISIBLE);
		int color = getResources().getColor(R.color.account_err_msg_color);
        errorMessage.setTextColor(color);
        errorMessage.setText(message);
	}

	/**
	 * Makes the quoted part of the label a link. Example: for `Agree to "Policy"`, the first quote
	 * is at 9, so begin is 10 and end is 16, and only "Policy" becomes a link.
	 */
	private void setPrivacyLink(CheckBox chkBox, String target, String url){

		String keyword1 = "\"";
		String keyword2 = "\"";
		// Corner brackets are used only when both occur after position 0; otherwise straight
		// double quotes mark the link.
		if(target.indexOf("「") > 0 && target.indexOf("」") > 0){
			keyword1 = "「";
			keyword2 = "」";
		}

		SpannableString spannableString = new SpannableString(target);
		int begin = target.indexOf(keyword1, 0) + 1;
		int end = target.indexOf(keyword2, begin);

		Log.d(TAG, "begin = " + begin + ", end = " + end);

		// With no opening mark, begin is 0; with no closing mark, end is -1. Either way begin >
		// end, so the label is set as plain text with no link.
		if(begin > end){
			chkBox.setText(target);
			return;
		}

		URLSpan span = new URLSpan(url);
        spannableString.setSpan(span, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        chkBox.setText(spannableString);
        chkBox.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private final int modeNone = 0;
	private final int modeEmail = 1;
	private final int modePhone = 2;
	/**
	 * Set by checkAccountType and by the id text watcher, then read on sign-up and in
	 * handleRegisterResponse.
	 */
	private int registerMode = modeNone;

	/**
	 * As a side effect it sets registerMode. Email is tested before phone, and a phone number
	 * counts only if phone registration is open. A null or empty account returns false and leaves
	 * registerMode as it was.
	 */
	private boolean checkAccountType(String account){

		InputValidator validator = new InputValidator();

		if(account != null && account.length() > 0){
			if(validator.isEmail(account)){
				registerMode = modeEmail;
				return true;
			}
			else if(validator.isPhone(account) && phoneRegisterOpen){
				registerMode = modePhone;
				return true;
			}else {
				registerMode = modeNone;
			}
		}
		return false;
	}

	/**
	 * The length must be 8 to 25 characters inclusive. For example, 7 characters gives error_4,
	 * while 8 or 25 characters return null.
	 */
	private String validatePassword(String password){

        if(password == null || password.length() <= 0){
            return getResources().getString(R.string.act_registe_pw_error_1);
        }
        else if(password.length() < 8 || password.length() > 25){
            return getResources().getString(R.string.act_registe_pw_error_4);
        }
        else{
            return null;
        }
    }

	/**
	 * An empty confirmation is reported before a mismatch. The password must be non-null, which
	 * holds here because both callers pass strings taken from EditText text.
	 */
	private String validateConfirmPassword(String password, String confirmPassword){

        if(confirmPassword == null || confirmPassword.length() <= 0){
            return getResources().getString(R.string.act_registe_pw_error_2);
        }
        else if(!password.equals(confirmPassword)){
            return getResources().getString(R.string.act_registe_pw_error_3);
        }
        else{
            return null;
        }
    }


    /**
     * The loading screen appears only after the request is accepted. If it throws, the error is
     * shown and the form stays visible.
     */
    private void registerAccount(final boolean confirmed){


		HttpClient.ProgressListener listener = new HttpClient.ProgressListener(){

			@Override
			public void onProgress(Integer... values) {
			}

			@Override
			public void onResponse(Bundle b) {
				if(b != null){
					String response = b.getString("response");
					if(response != null){
						handleRegisterResponse(response, confirmed);
					}
				}
			}

		};

		try{
			serverApi.createAsusAccount(
				userId, password, "", "", countryCode, "", "", "", birthInput.getText().toString(), listener);
		}
		catch(ArServerHelper.ArServerException e) {
			showErrorMessage(null, getResources().getString(R.string.act_server_failed));
			e.printStackTrace();
			return;
		}

		showLoading();

	}

	/**
	 * The loading view is hidden once the JSON parses. Any status other than OK,
	 * REGISTER_ASUSID_FAILED or ALREADY_EXIST leaves the form without a message.
	 */
	private void handleRegisterResponse(String response, boolean confirmed){

    	String status;
    	try{
    		JSONObject result = new JSONObject(response);

    		// status
    		hideLoading();
    		if(result.has("status")){
    			status = result.getString("status");
    			if(status.equals("OK")){

					// A phone account, already confirmed by SMS, returns the name and password
					// straight to the caller; an email account must first pass
					// ConfirmAccountActivity.
					if(registerMode == modePhone | confirmed){
						Intent intent = new Intent();
						intent.putExtra("Name", userId);
						intent.putExtra("Pass", password);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
					else{
						Intent intent = new Intent(getApplicationContext(), ConfirmAccountActivity.class);
						intent.putExtra(ConfirmAccountActivity.extraAccountKey, userId);
						startActivityForResult(intent, requestConfirmAccount);
					}
    			}
    			else if(status.equals("REGISTER_ASUSID_FAILED")){
    				if(result.has("exception")){
    					String exception = result.getString("exception");
    					// This one exception string gets an age dialog and marks the birth field;
    					// every other failure marks the id field.
    					if(exception.equals("EU GDPR user under 16")){
							CustomDialogBuilder builder = new CustomDialogBuilder(this);
							builder.setMessageText(getResources().getString(R.string.act_un_age_error));
							builder.setPositiveButton(android.R.string.ok, null);
							builder.show();
							showErrorMessage(birthInput, getResources().getString(R.string.act_register_birth_enter_error));
    					}
    					else{
    						showErrorMessage(idInput, getResources().getString(R.string.act_register_fail));
    					}
    				}else {
						showErrorMessage(idInput, getResources().getString(R.string.act_register_fail));
					}
    			}
    			else if(status.equals("ALREADY_EXIST")){
                    showErrorMessage(idInput, getResources().getString(R.string.act_registe_idexist));
                }
    		}
    	}
    	catch(JSONException | NullPointerException e){
            showErrorMessage(null, getResources().getString(R.string.act_server_failed));
    		hideLoading();
    		e.printStackTrace();
    	}
    }

     /**
      * The id and password listeners apply only to an id-and-password sign-up; the country-spinner
      * listener is set in every mode.
      */
     private void setupFocusListeners(){

	    if(!fromOpenId){

	        idInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){

	            @Override
	            public void onFocusChange(View v, boolean hasFocus) {
	                String account = ((EditText)v).getText().toString();
	                
	                if(!hasFocus){
	                    // Validation on leaving the field also updates registerMode through
	                    // checkAccountType.
	                    boolean isValidAccount = checkAccountType(account);
	                    if(!isValidAccount){
							if(!phoneRegisterOpen){
								showErrorMessage(idInput, getResources().getString(R.string.act_registe_id_error));
							}else{
								showErrorMessage(idInput, getResources().getString(R.string.act_register_mobile_error));
							}
	                    }
	                    else{
	                        idInput.setBackground(normalBackground);
                            idInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	                        errorMessage.setVisibility(View.INVISIBLE);
	                    }
	                }
	            }
	        });

			// The text watcher drives the phone-only widgets, so it is not added when phone
			// registration is closed.
			if (phoneRegisterOpen) {
				idInput.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

						Log.d(TAG, "CharSequence = " + s + ", start = " + start + ", before = " + before + ", count = " +
								count);
						final String id = s.toString();
						InputValidator vailid = new InputValidator();

						// An empty id hides only the phone-code spinner; the captcha layout and
						// registerMode keep their previous state.
						if (id.isEmpty()) {
							phoneCodeSpinner.setVisibility(View.GONE);
						} else if (vailid.isPhone(id)) {
							mobileCheckCodeLayout.setVisibility(View.VISIBLE);
							registerMode = modePhone;
							phoneCodeSpinner.setVisibility(View.VISIBLE);

							//default phone code selection
							if (id.startsWith("09")) {
								phoneCodeSpinner.setSelection(0);
							} else {
								phoneCodeSpinner.setSelection(1);
							}
							phoneCode = (String) phoneCodeSpinner.getSelectedItem();

						} else {
							mobileCheckCodeLayout.setVisibility(View.GONE);
							phoneCodeSpinner.setVisibility(View.GONE);
							phoneCode = "";
							registerMode = modeNone;
						}
					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});
			}

	        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){

	            @Override
	            public void onFocusChange(View v, boolean hasFocus) {
	                String password = ((EditText)v).getText().toString();
	                
	                if(!hasFocus){
	                    String errorStr = validatePassword(password);
	                    if(errorStr != null){
                            showErrorMessage(passwordInput, errorStr);
	                    }
	                    else{
	                        passwordInput.setBackground(normalBackground);
	                        passwordInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	                        errorMessage.setVisibility(View.INVISIBLE);
	                    }
	                }
	            }
	        });

	        confirmPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){

	            @Override
	            public void onFocusChange(View v, boolean hasFocus) {
	                String confirmPassword = ((EditText)v).getText().toString();
	                String password = passwordInput.getText().toString();

	                if(!hasFocus){
	                    String errorStr = validateConfirmPassword(password, confirmPassword);
	                    if(errorStr != null){
	                        showErrorMessage(confirmPasswordInput, errorStr);
	                    }
	                    else{
	                        confirmPasswordInput.setBackground(normalBackground);
                            confirmPasswordInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	                        errorMessage.setVisibility(View.INVISIBLE);
	                    }
	                }
	            }
	        });
	    }

		// country spinner listener
		countrySpinner.setOnFocusChangeListener(new View.OnFocusChangeListener(){

		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {

		        if(hasFocus){
		            countrySpinner.performClick();
		        }
		    }
		});
	}
    
    /**
     * The reply only restyles the id field or shows the id-exists message; parse errors are
     * logged, and a failed request is only printed.
     */
    private void checkIdExist(String userId){

		HttpClient.ProgressListener listener = new HttpClient.ProgressListener(){

			@Override
			public void onResponse(Bundle b) {

				String response = b.getString("response");
				Log.i(TAG, "response = " + response);

				if(response != null){

					JSONObject result;
					String status;
					String exist;

					try{
						result = new JSONObject(response);

						status = result.optString("status");
						exist = result.optString("Exist");

						if(status.equals("OK")){

							// Check if the id already exists
							if(exist.equals("N")){

								// Restore normal background and clear the icon
								idInput.setBackground(normalBackground);
								idInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

								// The error line is hidden only if the current form has no other
								// failure, so messages from other checks stay visible.
								if(inputValid){
									errorMessage.setVisibility(View.INVISIBLE);
								}
							}
							else{

								showErrorMessage(idInput, getResources().getString(R.string.act_registe_idexist));
							}
						}
					}
					catch(JSONException | NullPointerException e){

						Log.i(TAG, e.toString());
					}
				}
			}

			@Override
			public void onProgress(Integer... values) {

			}
		};

    	try{
			serverApi.checkNicknameExists(userId, listener);
		}
    	catch(ArServerHelper.ArServerException e){
    		e.printStackTrace();
    	}

    }

	/**
	 * Request codes 101 and 102 tell the two confirmation screens apart. A cancelled result leaves
	 * the form open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == requestConfirmAccount && resultCode == RESULT_OK){
			finish();
		}
		else if(requestCode == requestConfirmPhone && resultCode == RESULT_OK){
			registerAccount(false);
		}
	}

    /**
     * The email extra is sent as the account name with an empty password, together with the open
     * ID and its login type.
     */
    private void registerWithEmail(String fbUID, String type, String email){

    	showLoading();
    	try{
			serverApi.createAsusAccount(
					email, "", "", "", countryCode, "", fbUID, type, birthInput.getText().toString(), new HttpClient.ProgressListener(){

						@Override
						public void onProgress(Integer... values) {
						}

						@Override
						public void onResponse(Bundle b) {

							// Loading is hidden for every reply, including a null bundle, before
							// the response is handled.
							hideLoading();
							if(b != null){
								try{
									String response = b.getString("response");
									if(response != null){
										Log.d(TAG, response);
										handleOpenIdResponse(response);
									}
									else{
                                        showErrorMessage(null, getResources().getString(R.string.act_server_failed));
									}
								}
								catch(NullPointerException e){
                                    showErrorMessage(null, "Null point");
								}
							}
							else{
                                showErrorMessage(null, getResources().getString(R.string.act_server_failed));
							}
						}

					});
    	}
    	catch(ArServerHelper.ArServerException e) {
            hideLoading();
            showErrorMessage(null, getResources().getString(R.string.act_server_failed));
    		e.printStackTrace();
    	}
    }

	/**
	 * On OK the open ID and type are returned to the caller; failures are shown with the same
	 * messages as in handleRegisterResponse.
	 */
	private void handleOpenIdResponse(String response){

    	String status;
    	try{

    		JSONObject result = new JSONObject(response);
    		//status
    		if(result.has("status")){
    			status = result.getString("status");
    			if(status.equals("OK")){

    				//Finish activity and return result
					Intent intent = new Intent();
					intent.putExtra("openID", openId);
					intent.putExtra("type", loginType);
					setResult(Activity.RESULT_OK, intent);
					finish();
    			}
    			else if(status.equals("REGISTER_ASUSID_FAILED")){
    				if(result.has("exception")){
    					String exception = result.getString("exception");
    					if(exception.equals("EU GDPR user under 16")){
							CustomDialogBuilder builder = new CustomDialogBuilder(this);
							builder.setMessageText(getResources().getString(R.string.act_un_age_error));
							builder.setPositiveButton(android.R.string.ok, null);
							builder.show();
							showErrorMessage(birthInput, getResources().getString(R.string.act_register_birth_enter_error));
    					}
    					else{
                            showErrorMessage(idInput, getResources().getString(R.string.act_register_fail));
    					}
    				}
					else {
						showErrorMessage(idInput, getResources().getString(R.string.act_register_fail));
					}
    			}
    			else if(status.equals("ALREADY_EXIST")){
                    showErrorMessage(idInput, getResources().getString(R.string.act_registe_idexist));
                }

    		}
    	}
    	catch(JSONException | NullPointerException e){
            showErrorMessage(null, getResources().getString(R.string.act_server_failed));
    		hideLoading();
    		e.printStackTrace();
    	}
    }

	private LinearLayout mobileCheckCodeLayout;
	private ImageButton refreshButton;
	private ImageView checkCodeImage;
	private EditText checkCodeInput;
	private String checkCode = "";
	private Spinner phoneCodeSpinner;
	private String phoneCode = "";
	private int requestConfirmAccount = 101;
	private int requestConfirmPhone = 102;

	/**
	 * The captcha is compared without regard to case; for example, "aB3x" matches a typed "ab3X".
	 * A mismatch shows a toast and sends nothing.
	 */
	private void verifyCode(){
		String f_checkCode = checkCodeInput.getText().toString();

		phoneCode = (String) phoneCodeSpinner.getSelectedItem();
		// The selected dialling code is prefixed to the id before the SMS request; for example,
		// "+886" and "0912345678" become "+8860912345678".
		userId = phoneCode + userId;

		if(checkCode.toLowerCase().equals(f_checkCode.toLowerCase())){
			sendSmsCode();
		}
		else{
			Toast.makeText(this, "Wrong code, please enter again", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A new captcha image and its code replace the old one, so any earlier typed code no longer
	 * matches.
	 */
	private void refreshCheckCode(){

		checkCodeImage.setImageBitmap(CaptchaHelper.getInstance().createBitmap());
		checkCode = CaptchaHelper.getInstance().getCode();
		Log.d(TAG, checkCode);
	}

	private void sendSmsCode(){

		ArServerHelper arServerHelper = new ArServerHelper(this);
		ArServerHelper.UserApi userApi = arServerHelper.getUserApi();

		// Only "+886" maps to "TWN"; any other selected code is sent as "CHN".
		String f_phoneCode = phoneCode.equals("+886") ? "TWN" : "CHN";

		showLoading();

		try{
			userApi.requestVerificationCode(userId, f_phoneCode, "1", checkCode, new HttpClient.ProgressListener() {
				@Override
				public void onProgress(Integer... values) {
				}

				@Override
				public void onResponse(Bundle bundle) {

					// A null bundle leaves response null, so the JSONObject constructor throws and
					// the catch block shows the server-failed message.
					String response = bundle != null ? bundle.getString("response") : null;

					Log.d(TAG, "response = " + response);
					hideLoading();

					try{
						JSONObject jsonObject = new JSONObject(response);
						if(jsonObject.has("status")){
							String status = jsonObject.getString("status");

							if(status.equals("OK")){
								JSONObject smsObject = jsonObject.getJSONObject("sms");
								// The "Qut" value under "sms" is passed to the confirmation screen
								// as the remaining SMS count.
								String remainingCount = smsObject.getString("Qut");

								Intent intent = new Intent(getApplicationContext(), ConfirmPhoneActivity.class);
								intent.putExtra(ConfirmPhoneActivity.confirmPhoneKey, userId);
								intent.putExtra(ConfirmPhoneActivity.checkCodeKey, checkCode);
								intent.putExtra(ConfirmPhoneActivity.smsCountKey, remainingCount);
								startActivityForResult(intent, requestConfirmPhone);
							}
							else{
								Log.d(TAG, "status = " + status);
								Toast.makeText(ASUSAccountRegisterActivity.this, "send code fail", Toast.LENGTH_SHORT).show();
							}
						}
					}
					catch(JSONException | NullPointerException e){
						showErrorMessage(null, getResources().getString(R.string.act_server_failed));
						e.printStackTrace();
					}
				}
			});
		}
		catch(ArServerHelper.ArServerException e){
			hideLoading();
			showErrorMessage(null, getResources().getString(R.string.act_server_failed));
			e.printStackTrace();
		}
	}

	//loading indicator show
    private void showLoading(){
    	loadingLayout.setVisibility(View.VISIBLE);
    	registerLayout.setVisibility(View.INVISIBLE);
    }

    //loading indicator hide
    private void hideLoading(){
    	loadingLayout.setVisibility(View.INVISIBLE);
    	registerLayout.setVisibility(View.VISIBLE);
    }
}
