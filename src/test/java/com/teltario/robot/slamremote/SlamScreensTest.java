/*
 * Tests two screens. Scanner_tutorial is launched with a robot list and, during setup, decides
 * from location and Wi-Fi state whether to start a SLAM session. MapDisplayActivity shows a Base64
 * PNG map, zooms it, and asks for a name before returning the saved map. scan must set GPS, Wi-Fi
 * and the signed-in account before building the activity, because the decision is made during
 * setup. Native graphics mode gives real bitmap encoding, so the map is a valid PNG.
 */
package com.teltario.robot.slamremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import com.teltario.robot.slamremote.Direct.Scanner_tutorial;
import com.teltario.robot.slamremote.activity.MapDisplayActivity;
import com.teltario.robot.slamremote.activity.SLAMCalleeActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The "Scan Homemap" start and the map viewer's zoom and naming. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlamScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only GPS varies: Wi-Fi is always on and connected to "robot-7", one account carries cusid
     * "cus-1", and the robot list contains that SSID.
     */
    private Scanner_tutorial scan(boolean gps) {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connected SSID equals the second entry in robotlist, which is what lets the tutorial
        // start a direct session.
        shadowOf(info).setSSID("robot-7");
        shadowOf(wifi).setConnectionInfo(info);
        Account account = new Account("family@example.com", "com.teltario.account.robot.asusservice");
        AccountManager accounts = AccountManager.get(context);
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "cusid", "cus-1");
        Intent intent = new Intent(context, Scanner_tutorial.class)
                .putStringArrayListExtra("robotlist", new ArrayList<>(Arrays.asList("robot-3", "robot-7")));
        return Robolectric.buildActivity(Scanner_tutorial.class, intent).setup().get();
    }

    @Test
    public void scanHomemapStartsTheSessionOnTheRobotsHotspot() {
        // With location on, setup alone starts SLAMCalleeActivity in direct mode with the fixed
        // target address and the account's cusid, and sets result code 88.
        Scanner_tutorial tutorial = scan(true);

        Intent started = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(SLAMCalleeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("IsUseDirect", false));
        assertEquals("192.168.43.1", started.getStringExtra("TargetIP"));
        assertEquals("cus-1", started.getStringExtra("CusId"));
        assertEquals(88, shadowOf(tutorial).getResultCode());
    }

    @Test
    public void scanHomemapWithLocationOffAsksForIt() {
        // With GPS off, nothing is started and the result code is 89 instead.
        Scanner_tutorial tutorial = scan(false);

        assertNull(shadowOf(tutorial).getNextStartedActivity());
        assertEquals(89, shadowOf(tutorial).getResultCode());
    }

    @Test
    public void viewerZoomsAndKeepsTakenOrInvalidNamesOut() {
        // An 80x60 light grey bitmap, compressed losslessly to PNG and sent Base64-encoded.
        Bitmap map = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        map.eraseColor(Color.LTGRAY);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        map.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The activity gets CurrentIndex 1, and the result below expects index 2 and the file
        // submap_2.png. Saving therefore advances the index by one and names the file after the
        // new index. BitmapNameList holds the names already taken.
        Intent intent = new Intent(context, MapDisplayActivity.class)
                .putExtra("Bitmap_map", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT))
                .putExtra("Switch_map", 2002).putExtra("CurrentIndex", 1).putExtra("Compass_angle", 30.0)
                .putStringArrayListExtra("BitmapNameList", new ArrayList<>(Arrays.asList("Hall map")));
        Activity display = Robolectric.buildActivity(MapDisplayActivity.class, intent).setup().get();

        TextView zoom = display.findViewById(R.id.textViewZoom);
        String before = zoom.getText().toString();
        ((ViewGroup) display.findViewById(R.id.zoom_controls)).getChildAt(0).performClick();
        assertFalse(before.equals(zoom.getText().toString()));

        display.findViewById(R.id.btn_finish).performClick();
        AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = naming.findViewById(R.id.slam_text_name);
        // "Hall" plus the " map" suffix matches the existing "Hall map", so it gets the name-taken
        // error.
        name.setText("Hall");
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle lets the toast posted by the click appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(display.getString(R.string.slam_nameamap_error), ShadowToast.getTextOfLatestToast());
        // "Hall 2" fails with the pattern error instead, and the activity stays open after both
        // rejections.
        name.setText("Hall 2");
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(display.getString(R.string.slam_nameamap_error_regx), ShadowToast.getTextOfLatestToast());
        assertFalse(display.isFinishing());

        // A valid name returns RESULT_OK with " map" appended to it.
        name.setText("Hall2");
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(display).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(display).getResultCode());
        assertEquals("Hall2 map", result.getStringExtra("Bitmap_name"));
        assertEquals(2, result.getIntExtra("CurrentIndex", 0));
        // The compass angle passes through unchanged.
        assertEquals(30.0, result.getDoubleExtra("Compass_angle", 0), 0);
        assertTrue(new java.io.File(result.getStringExtra("BitmapPath")).getName().equals("submap_2.png"));
    }
}
