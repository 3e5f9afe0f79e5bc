/*
 * Gathers the app's fixed set of permissions that are not yet granted and asks for all of them in
 * one system request. The given activity is checked against and shows the prompt. Results reach
 * that activity's permission-result callback under request code 100.
 */
package com.teltario.robot.avatar.walkietalkie;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionRequester {
    public static void requestAllPermissions(Activity activity) {
        ArrayList<String> permissionsList = new ArrayList<>();
        addIfNotGranted(Manifest.permission.READ_EXTERNAL_STORAGE, permissionsList, activity);
        addIfNotGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionsList, activity);
        addIfNotGranted(Manifest.permission.RECORD_AUDIO, permissionsList, activity);
        addIfNotGranted(Manifest.permission.ACCESS_WIFI_STATE, permissionsList, activity);
        addIfNotGranted(Manifest.permission.CHANGE_WIFI_STATE, permissionsList, activity);
        addIfNotGranted(Manifest.permission.WAKE_LOCK, permissionsList, activity);
        addIfNotGranted(Manifest.permission.DISABLE_KEYGUARD, permissionsList, activity);
        addIfNotGranted(Manifest.permission.INTERNET, permissionsList, activity);
        addIfNotGranted(Manifest.permission.ACCESS_NETWORK_STATE, permissionsList, activity);
        addIfNotGranted(Manifest.permission.VIBRATE, permissionsList, activity);

        // The array is sized to the list, so toArray fills it in place.
        String[] permissions = new String[permissionsList.size()];
        permissionsList.toArray(permissions);
        // When every permission is already granted the list is empty, so no request is made and no
        // dialog appears.
        if (permissionsList.size() > 0) {
            ActivityCompat.requestPermissions(activity,
                    permissions,
                    100);
        }
    }

    /**
     * Appends to the caller's list in place, and only when the check reports anything other than
     * granted.
     */
    private static void addIfNotGranted(String permission, ArrayList<String> permissionsList, Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
        }
    }
}
