/*
 * Shows the terms of use and privacy screen under the common theme, with an action bar titled for
 * it and an up button.
 */
package com.teltario.robot.avatar.setting;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.teltario.robot.avatar.R;

public class TermsOfUseAndPrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(R.style.Robot_Common_UI);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.robot_terms_of_use_and_privacy);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_terms_of_use_and_privacy);
        TextView tv = (TextView) findViewById(R.id.tv_title1);
        // LinkMovementMethod makes links in this text view respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
