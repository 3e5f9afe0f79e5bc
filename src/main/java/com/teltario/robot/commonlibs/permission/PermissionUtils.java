package com.teltario.robot.commonlibs.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime-permission checks and requests. The answer to a request arrives in the activity's
 * onRequestPermissionsResult.
 */
public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether each permission is granted, in the order given.
     */
    public static boolean[] checkPermissions(Context context, String[] permissions) {
        boolean[] granted = new boolean[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            granted[i] = hasPermission(context, permissions[i]);
        }
        return granted;
    }

    /**
     * Asks for the permissions not granted yet, if any, and returns whether each was granted
     * before asking.
     */
    public static boolean[] requestPermissions(Activity activity, String[] permissions, int requestCode) {
        boolean[] granted = checkPermissions(activity, permissions);
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (!granted[i]) {
                missing.add(permissions[i]);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
        return granted;
    }

    /**
     * True when the permission is granted already; otherwise asks for it and returns false.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestCode) {
        return requestPermissions(activity, new String[]{permission}, requestCode)[0];
    }

    /**
     * True when the app may not change system settings (API 23 and later), so the caller should
     * send the user to the settings screen that grants it.
     */
    public static boolean warnIfWriteSettingsDenied(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context);
    }
}
