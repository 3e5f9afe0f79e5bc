package com.teltario.robot.commonlibs.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens the system screen named by the "manage_action" extra for this app, and once the user comes
 * back with the permission granted, starts the "goto_intent" extra again.
 */
public class ForceSystemPermissionActivity extends Activity {
    private static final int REQUEST_MANAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = new Intent(getIntent().getStringExtra("manage_action"), Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_MANAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MANAGE) {
            Intent gotoIntent = getIntent().getParcelableExtra("goto_intent");
            if (gotoIntent != null && !PermissionUtils.warnIfWriteSettingsDenied(this)) {
                startActivity(gotoIntent);
            }
            finish();
        }
    }
}
