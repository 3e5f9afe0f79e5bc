/*
 * Asks the user for a set of runtime permissions and reports the outcome to the activity that
 * started it. The caller passes an explanation in the "content" extra and the permission names in
 * the "type" extra. The button launches the system request, and a full grant sets RESULT_OK. If a
 * permission is denied and its rationale will no longer be shown, a dialog offers the app's
 * settings page, and on return each permission is checked again to choose RESULT_OK or
 * RESULT_CANCELED. Each result sets resultSet, and onResume then finishes the activity, so the
 * result is delivered after the system screens have closed.
 */
package com.teltario.robot.commonlibs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.robot.commonlibs.permission.PermissionUtils;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;

public class MPermissionRequest extends AppCompatActivity{
    private final String TAG = "MPermissionRequest";
    private final int REQUEST_CODE = 99;
    private  String[] permissionTypes;
    private Button permissionButton;
    private TextView contentView;
    private TextView titleView;
    /**
     * Set once a result is ready; onResume reads it to decide whether to finish.
     */
    private boolean resultSet = false;
    /**
     * Once true it stays true for this activity instance, so later denials also open the settings
     * dialog.
     */
    private boolean neverShowAgain = false;
    private String content;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mpermission_request);
        Log.d(TAG, "onCreate");
        Intent intent = getIntent();
        content =intent.getStringExtra("content");
        permissionTypes = intent.getStringArrayExtra("type");

        titleView = (TextView) findViewById(R.id.permission_title);
        contentView = (TextView) findViewById(R.id.permission_content);
        permissionButton = (Button) findViewById(R.id.permission_btn);

        // The explanation is inserted into the permission_content string and rendered as HTML.
        contentView.setText(Html.fromHtml(String.format(getResources().getString(R.string.permission_content), content)));

        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below Android M the button does nothing, since permissions there are granted at
                // install time.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionUtils.requestPermissions(MPermissionRequest.this, permissionTypes, REQUEST_CODE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
        // The permission dialog and the settings page both pause this activity, so this runs when
        // the user comes back and closes it once a result is ready.
        if( resultSet ) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG,"onPause");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG,"onNewIntent");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            // An empty result array, which the platform gives for an interrupted request, counts
            // as a denial.
            boolean denied  = grantResults.length == 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    // A denial with no rationale to show means the system dialog will not appear
                    // again, so only the settings page can grant it.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        neverShowAgain = true;
                    }
                    denied = true;
                }
            }

            if( denied ) {
                // A plain denial leaves the activity open without a result, so the user can tap
                // the button again.
                if( neverShowAgain ) {
                    showSettingsDialog(this, content);
                }
            }else {

                // The onResume that follows this callback finishes the activity with this result.
                setResult(Activity.RESULT_OK, new Intent());
                resultSet = true;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // 88 is the request code that the settings dialog uses when it opens the app details page.
        if (requestCode == 88) {
            Intent result = new Intent();

            boolean checkPermission = true;
            for (String permissionType : permissionTypes) {
                if (!PermissionUtils.hasPermission(MPermissionRequest.this, permissionType)) {
                    checkPermission = false;
                    break;
                }
            }
            if (!checkPermission) {
                Log.d(TAG, "onActivityResult: checkPermission = false");
                // The extra tells the caller that a permission was still off after the user
                // visited settings.
                result.putExtra("never_show_permission", true);
                setResult(RESULT_CANCELED, result);
            }else{
                setResult(RESULT_OK, result);
            }
            // Returning from settings always produces a result, and the onResume that follows
            // finishes the activity.
            resultSet = true;
            return;
        }
    }

    //For M permission

    public static void showSettingsDialog(final Activity act, String content) {
        // The dialog can't be dismissed, so the user must pick settings or cancel. Cancel finishes
        // the activity without setting a result, which the caller receives as RESULT_CANCELED.
        new CustomDialogBuilder(act)
                .setTitleResource(R.string.permission_dialog_title)
                .setMessageText(String.format(act.getResources().getString(R.string.permission_dialog_content), content))
                .setCancelable(false)
                .setPositiveButton(R.string.permission_dialog_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + act.getPackageName()));
                        intent.putExtra(":settings:fragment_args_key", "permission_settings");
                        intent.putExtra(":settings:fragment_args_key_highlight_times", 3);
                        // The result comes back to the given activity's onActivityResult under
                        // code 88.
                        act.startActivityForResult(intent, 88);
                    }
                })
                .setNegativeButton(R.string.permission_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        act.finish();
                    }
                })
                .show();
    }
}
