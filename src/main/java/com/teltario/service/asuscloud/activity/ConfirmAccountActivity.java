/*
 * Shows the email-verification screen for the address passed in the launching Intent under
 * extraAccountKey. The user can go back to change the address, ask the server to resend the
 * activation email, or confirm that the address is verified. Only the confirm button sets
 * RESULT_OK. Going back to change the account finishes with the default result, RESULT_CANCELED,
 * so the caller can tell these apart. Resending stays on the screen and answers with a toast from
 * the server callback.
 */
package com.teltario.service.asuscloud.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.service.AccountAuthenticator2.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信箱驗證頁面
 */
public class ConfirmAccountActivity extends Activity {
    private final String tag = "ConfirmAccountActivity";
    /**
     * Public key under which callers put the email address to confirm.
     */
    public static String extraAccountKey = "confirm_account";

    private ImageView logoView;
    Button changeAccountButton;
    Button resendButton;
    Button confirmButton;
    /**
     * Set from the Intent in onCreate before initView, and used as the address when resending.
     */
    String account;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asus_activity_confirmemail);
        account = getIntent().getStringExtra(extraAccountKey);
        initView();
    }

    /**
     * 介面初始化
     */
    private void initView() {
        String local = Locale.getDefault().getLanguage();
        Log.d(tag, "initView");
        Log.d(tag, "lang = " +local);
        logoView = (ImageView) findViewById(R.id.iv_logo);
        // getLanguage returns the bare code, so every Chinese locale gets the Chinese logo and all
        // other languages get the default one.
        if(local.equals("zh"))
            logoView.setImageResource( R.drawable.act_asus_zenbomobile_cn_pic_logo_cn);
        else
            logoView.setImageResource( R.drawable.act_asus_zenbomobile_cn_pic_logo);

        // Reads the same extra as account to fill the address into the message.
        String text = String.format(getResources().getString(R.string.act_confirmact_content), getIntent().getStringExtra(extraAccountKey));
        TextView textView = (TextView) findViewById(R.id.act_confirmact_content);
        changeAccountButton = (Button) findViewById(R.id.act_confirmact_changeact);
        resendButton = (Button) findViewById(R.id.act_confirmact_resend);
        confirmButton = (Button) findViewById(R.id.act_confirmact_confirmed);
        textView.setText(text);
        changeAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendEmail();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAndFinish();
            }
        });
    }

    /**
     * 寄信至使用者信箱
     */
    private void resendEmail()
    {
        Log.d(tag, "reSendEmail");
        ArServerHelper helper = new ArServerHelper(this);
        ArServerHelper.UserApi userApi = helper.getUserApi();
        try {
            // The language argument is fixed to "zh-tw" whatever the device locale is.
            userApi.sendActivationEmail(account, "zh-tw", new HttpClient.ProgressListener() {
                @Override
                public void onResponse(Bundle response) {
                    try {
                        String result = response.getString("response");
                        // A response without a body ends silently, with no toast.
                        if(result==null)
                            return;
                        JSONObject obj = new JSONObject(result);
                        // A missing status or any status other than "OK" shows nothing.
                        if(obj.has("status"))
                        {
                            String status = obj.getString("status");
                            if(status.equals("OK"))
                            {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.act_confirmact_resend_success), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException|NullPointerException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.act_server_failed), Toast.LENGTH_SHORT).show();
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
     * 確認, 回傳成功並關閉頁面
     */
    private void confirmAndFinish()
    {
        // The result must be set before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }
}
