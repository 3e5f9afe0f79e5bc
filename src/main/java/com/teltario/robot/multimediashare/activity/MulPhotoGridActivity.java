/*
 * Places a MulPhotoGridFragment as the whole content view and keeps the "folderName" string from
 * the launching intent in a field.
 */
package com.teltario.robot.multimediashare.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.teltario.robot.multimediashare.fragment.MulPhotoGridFragment;

public class MulPhotoGridActivity extends FragmentActivity {

    private String folderName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folderName = getIntent().getStringExtra("folderName");

        // The tag check stops a second grid from being added when the activity is recreated and
        // the fragment manager has already restored the first one.
        if (getSupportFragmentManager().findFragmentByTag("MulPhotoGridActivity") == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, new MulPhotoGridFragment(), "MulPhotoGridActivity");
            transaction.commit();
        }

    }
}
