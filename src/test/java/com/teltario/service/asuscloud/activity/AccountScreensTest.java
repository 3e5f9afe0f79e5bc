package com.teltario.service.asuscloud.activity;

import static com.teltario.arserverapi.CloudTestSupport.call;
import static com.teltario.arserverapi.CloudTestSupport.json;
import static com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robot.avatar.wxapi.ASUSLoginActivity;
import com.teltario.service.AccountAuthenticator2.R;
import com.teltario.service.asuscloud.validation.CaptchaHelper;
import com.teltario.standin.cloud.CloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;
import java.util.UUID;

/** Sign-up by e-mail and by phone, and the forgotten password, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudTestSupport.start();
    }

    /**
     * Ten characters: 09 and the random number padded to eight digits, e.g. 1234 gives 0900001234;
     * tests put +886 in front to get the form the screens report back.
     */
    private static String mobile() {
        return String.format("09%08d", new Random().nextInt(100000000));
    }

    /**
     * Waits until the activity has asked for a screen with startActivityForResult, then takes that
     * request off the queue (peek leaves it there, get removes it), checks its target class and
     * returns the intent so the test can build the next screen from it.
     */
    private Intent started(Activity activity, Class<?> expected) throws Exception {
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Reads the form's inline error line, which the sign-up checks compare with the expected
     * string resources.
     */
    private String error(Activity activity) {
        return ((TextView) activity.findViewById(R.id.error_message)).getText().toString();
    }

    /** Fills the sign-up form as a user would: id, passwords, country and both privacy boxes. */
    private void fill(ASUSAccountRegisterActivity register, String id, String password, String again) {
        ((EditText) register.findViewById(R.id.et_register_id)).setText(id);
        ((EditText) register.findViewById(R.id.et_register_password)).setText(password);
        ((EditText) register.findViewById(R.id.et_confirm_password)).setText(again);
        // Picks the adapter entry equal to Taiwan; if none matches, the spinner keeps its current
        // selection.
        Spinner country = register.findViewById(R.id.sp_country_region);
        for (int i = 0; i < country.getAdapter().getCount(); i++) {
            if ("Taiwan".equals(country.getAdapter().getItem(i))) {
                country.setSelection(i);
            }
        }
        // The spinner's selection reaches the screen through the main looper, so it is idled here
        // before the screen's reaction is checked, such as the captcha row that phone sign-up
        // expects to be visible after fill.
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) register.findViewById(R.id.cb_asus_privacy)).setChecked(true);
        ((CheckBox) register.findViewById(R.id.cb_asus_cloud_privacy)).setChecked(true);
    }

    /**
     * Clicks sign-up on the login screen and builds the register screen from the intent that click
     * recorded.
     */
    private ASUSAccountRegisterActivity openSignUp(ASUSLoginActivity login) throws Exception {
        login.findViewById(com.teltario.robot.avatar.R.id.tv_login_sign_up).performClick();
        return Robolectric.buildActivity(ASUSAccountRegisterActivity.class,
                started(login, ASUSAccountRegisterActivity.class)).setup().get();
    }

    @Test
    public void signUpByEmailChecksFormThenConfirmsEmail() throws Exception {
        String taken = UUID.randomUUID() + "@mail.example";
        CloudTestSupport.signUp(taken, "secret123");
        String id = UUID.randomUUID() + "@mail.example";
        ASUSLoginActivity login = Robolectric.buildActivity(ASUSLoginActivity.class).setup().get();
        ASUSAccountRegisterActivity register = openSignUp(login);
        View signUp = register.findViewById(R.id.btn_sign_up);

        // The bad id, short password and mismatch checks answer at once, so they are asserted
        // without waiting; each form is filled in full so that only one field is wrong.
        fill(register, "not an id", "secret123", "secret123");
        signUp.performClick();
        assertEquals(app.getString(R.string.act_register_mobile_error), error(register));
        fill(register, id, "short", "short");
        signUp.performClick();
        assertEquals(app.getString(R.string.act_registe_pw_error_4), error(register));
        fill(register, id, "secret123", "secret124");
        signUp.performClick();
        assertEquals(app.getString(R.string.act_registe_pw_error_3), error(register));
        fill(register, taken, "secret123", "secret123");
        signUp.performClick();
        until(() -> app.getString(R.string.act_registe_idexist).equals(error(register)));
        assertNull(shadowOf(register).peekNextStartedActivityForResult());

        fill(register, id, "secret123", "secret123");
        signUp.performClick();
        // A valid form opens the e-mail confirm screen with the id in the confirm_account extra.
        Intent confirmIntent = started(register, ConfirmAccountActivity.class);
        assertEquals(id, confirmIntent.getStringExtra("confirm_account"));
        ConfirmAccountActivity confirm = Robolectric.buildActivity(ConfirmAccountActivity.class, confirmIntent).setup().get();
        assertTrue(((TextView) confirm.findViewById(R.id.act_confirmact_content)).getText().toString().contains(id));
        confirm.findViewById(R.id.act_confirmact_resend).performClick();
        until(() -> app.getString(R.string.act_confirmact_resend_success).equals(ShadowToast.getTextOfLatestToast()));
        // The confirm screen's OK result is handed to the register screen by hand, and the
        // register screen then finishes.
        confirm.findViewById(R.id.act_confirmact_confirmed).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        shadowOf(register).receiveResult(confirmIntent, Activity.RESULT_OK, null);
        assertTrue(register.isFinishing());
        assertEquals("OK", json(call(l -> new ArServerHelper(app).getUserApi().login(id, "secret123", l))).getString("status"));
    }

    @Test
    public void signUpByPhoneWithCaptchaAndSmsCodeThenSignsIn() throws Exception {
        String local = mobile();
        String phone = "+886" + local;
        ASUSLoginActivity login = Robolectric.buildActivity(ASUSLoginActivity.class).setup().get();
        ASUSAccountRegisterActivity register = openSignUp(login);
        // A local number as the id makes the captcha row show.
        fill(register, local, "secret123", "secret123");
        assertEquals(View.VISIBLE, register.findViewById(R.id.act_ll_register_mobile_check_code).getVisibility());
        EditText captcha = register.findViewById(R.id.act_et_register_mobile_check_code);
        captcha.setText("wrong");
        register.findViewById(R.id.btn_sign_up).performClick();
        assertEquals("Wrong code, please enter again", ShadowToast.getTextOfLatestToast());
        assertNull(cloud.smsCodeSentTo(phone));

        fill(register, local, "secret123", "secret123");
        // The lower-cased code is accepted, so the captcha check does not depend on letter case.
        captcha.setText(CaptchaHelper.getInstance().getCode().toLowerCase());
        register.findViewById(R.id.btn_sign_up).performClick();
        Intent confirmIntent = started(register, ConfirmPhoneActivity.class);
        assertEquals(phone, confirmIntent.getStringExtra("confirm_phone"));
        assertEquals("4", confirmIntent.getStringExtra("sms_count"));

        ConfirmPhoneActivity confirm = Robolectric.buildActivity(ConfirmPhoneActivity.class, confirmIntent).setup().get();
        String code = cloud.smsCodeSentTo(phone);
        int[] boxes = {R.id.act_et_confirm_verify1, R.id.act_et_confirm_verify2, R.id.act_et_confirm_verify3, R.id.act_et_confirm_verify4};
        // Enters each digit plus one, mod 10, so every box is wrong: a code of 0939 is entered as
        // 1040. This relies on the code being four decimal digits.
        for (int i = 0; i < 4; i++) {
            ((EditText) confirm.findViewById(boxes[i])).setText(String.valueOf((code.charAt(i) - '0' + 1) % 10));
        }
        confirm.findViewById(R.id.act_phone_confirmact_btn_ok).performClick();
        TextView confirmError = confirm.findViewById(R.id.act_phone_confirm_tv_error);
        until(() -> app.getString(R.string.act_phone_verify_error).equals(confirmError.getText().toString()));
        // Drawables are compared by the resource they were created from; after a wrong code each
        // of the four boxes must show the red one.
        int red = shadowOf(app.getDrawable(R.drawable.asus_zenbomobile_cn_icon_code_red)).getCreatedFromResId();
        for (int box : boxes) {
            assertEquals(red,
                    shadowOf(confirm.findViewById(box).getBackground()).getCreatedFromResId());
        }
        // Now the digits as sent, which finish the confirm screen with RESULT_OK.
        for (int i = 0; i < 4; i++) {
            ((EditText) confirm.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
        confirm.findViewById(R.id.act_phone_confirmact_btn_ok).performClick();
        until(confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());

        // Results go back by hand again: confirm to register, then the register screen's result
        // intent, whose Name extra is the phone number, to the login screen.
        shadowOf(register).receiveResult(confirmIntent, Activity.RESULT_OK, null);
        until(register::isFinishing);
        Intent result = shadowOf(register).getResultIntent();
        assertEquals(phone, result.getStringExtra("Name"));
        shadowOf(login).receiveResult(new Intent(login, ASUSAccountRegisterActivity.class), Activity.RESULT_OK, result);
        until(login::isFinishing);
        // Once login finishes, the account manager holds an account of this type named after the
        // phone number.
        assertEquals(phone, AccountManager.get(app).getAccountsByType("com.teltario.account.robot.asusservice")[0].name);
    }

    @Test
    public void forgottenPasswordByEmail() throws Exception {
        String id = UUID.randomUUID() + "@mail.example";
        CloudTestSupport.signUp(id, "secret123");
        ASUSLoginActivity login = Robolectric.buildActivity(ASUSLoginActivity.class).setup().get();
        // The forgotten-password screen is started with plain startActivity, so it is read with
        // getNextStartedActivity rather than from the for-result queue.
        login.findViewById(com.teltario.robot.avatar.R.id.tv_login_forget_pwd).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgetPWDActivity.class.getName(), intent.getComponent().getClassName());
        ForgetPWDActivity forget = Robolectric.buildActivity(ForgetPWDActivity.class, intent).setup().get();
        EditText idInput = forget.findViewById(R.id.act_forget_id);

        idInput.setText("nobody-" + id);
        forget.findViewById(R.id.act_btn_forget_pwd).performClick();
        until(() -> app.getString(R.string.act_forget_id_error).equals(ShadowToast.getTextOfLatestToast()));
        idInput.setText(id);
        forget.findViewById(R.id.act_btn_forget_pwd).performClick();
        // A known id swaps the panel shown before the request for the one shown after it.
        until(() -> forget.findViewById(R.id.act_forget_after).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, forget.findViewById(R.id.act_forget_before).getVisibility());
    }

    @Test
    public void forgottenPasswordByPhoneThroughResetScreen() throws Exception {
        String local = mobile();
        String phone = "+886" + local;
        CloudTestSupport.signUp(phone, "secret123");
        // The screen is built directly, without the login screen in front of it.
        ForgetPWDActivity forget = Robolectric.buildActivity(ForgetPWDActivity.class).setup().get();
        ((EditText) forget.findViewById(R.id.act_forget_id)).setText(local);
        ((EditText) forget.findViewById(R.id.act_et_forget_mobile_check_code)).setText(CaptchaHelper.getInstance().getCode());
        forget.findViewById(R.id.act_btn_forget_pwd).performClick();
        Intent resetIntent = started(forget, ResetPasswordActivity.class);
        assertEquals(phone, resetIntent.getStringExtra("accountName"));

        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, resetIntent).setup().get();
        ((EditText) reset.findViewById(R.id.act_reset_password_verify_code)).setText(cloud.smsCodeSentTo(phone));
        ((EditText) reset.findViewById(R.id.act_reset_password_new)).setText("newsecret9");
        ((EditText) reset.findViewById(R.id.act_reset_password_enter_again)).setText("newsecret9");
        reset.findViewById(R.id.act_reset_password_ok).performClick();
        until(reset::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        shadowOf(forget).receiveResult(resetIntent, Activity.RESULT_OK, null);
        assertTrue(forget.isFinishing());
        // After the reset the new password signs in and the old one is refused with LOGIN_FAILED.
        assertEquals("OK", json(call(l -> new ArServerHelper(app).getUserApi().login(phone, "newsecret9", l))).getString("status"));
        assertEquals("LOGIN_FAILED", json(call(l -> new ArServerHelper(app).getUserApi().login(phone, "secret123", l))).getString("status"));
    }
}
