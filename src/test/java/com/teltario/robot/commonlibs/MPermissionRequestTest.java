/*
 * Tests the screen that asks for the permissions passed in its "type" extra once its button is
 * pressed and finishes with a result that depends on what was granted. No system prompt appears,
 * so each test calls onRequestPermissionsResult itself with the last request code and sets grants
 * on the shadow application. The screen's result is expected only after a pause and resume, so
 * every test cycles the controller before reading it. On a denial the screen offers the app
 * settings page and reports whether the permissions stayed off.
 */
package com.teltario.robot.commonlibs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MPermissionRequestTest {

    /**
     * Camera and microphone, requested together in this order.
     */
    private static final String[] ASKED = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private ActivityController<MPermissionRequest> start() {
        // "content" is the reason text for the request and "type" the permissions to ask for.
        Intent intent = new Intent().putExtra("content", "video calls").putExtra("type", ASKED);
        ActivityController<MPermissionRequest> controller = Robolectric.buildActivity(MPermissionRequest.class, intent).setup();
        controller.get().findViewById(R.id.permission_btn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertArrayEquals(ASKED, request.requestedPermissions);
        return controller;
    }

    @Test
    public void grantedPermissionsReturnOk() {
        ActivityController<MPermissionRequest> controller = start();
        MPermissionRequest activity = controller.get();
        // Grants are set on the shadow application so that checks made on resume see them.
        shadowOf(activity.getApplication()).grantPermissions(ASKED);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Reuses the request code of the last request so the screen treats this as the answer to
        // its own request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, ASKED, new int[] {granted, granted});
        controller.pause().resume();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permanentDenialLeadsThroughTheSettingsScreen() {
        ActivityController<MPermissionRequest> controller = start();
        MPermissionRequest activity = controller.get();
        int denied = PackageManager.PERMISSION_DENIED;
        // no rationale to show after a denial: the user chose "don't ask again"
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, ASKED, new int[] {denied, denied});

        // After a permanent denial a dialog offering the settings page must be showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Clears the queue so the next started activity read is the one the dialog launches.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        // back from the settings with the camera still off
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Sends back the settings screen's result while only the microphone is granted.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // A cancelled result is expected with never_show_permission set to true.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("never_show_permission", false));
        assertTrue(activity.isFinishing());
    }
}
