/*
 * Checks the robot info screen from push message to display. A push message handled directly by
 * GcmEventService stores the robot's storage figures and version in shared preferences. The home
 * screen's drawer then opens RobotInfoActivity, and the test reads its labels and the unbind
 * confirmation. AppState.until is awaited on stored state before the screens are read.
 */
package com.teltario.robot.avatar.editprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.teltario.robot.avatar.AppState;
import com.teltario.robot.avatar.MainActivity;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.service.GcmEventService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The drawer's Robot info screen. */
@RunWith(RobolectricTestRunner.class)
public class RobotInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the current text of a TextView on the info screen by its id.
     */
    private static String text(RobotInfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void robotInfoShowsNameSpacesAndVersionAndAsksBeforeUnbinding() throws Exception {
        // Element 2 of the returned array serves below as the robot uid, both as robotuid and as
        // the push sender.
        String[] me = AppState.bound(app, "Robo", true);
        // the robot reports its state and storage through the push channel
        JSONObject message = new JSONObject().put("type", 2).put("category", "ACTION_GET_ROBOT_STATE").put("robotuid", me[2])
                .put("attachment", new JSONObject().put("useSpace", "8").put("allSpace", "32").put("zenboImageVersion", "3.1.7").toString())
                .put("extra", new JSONObject().put("state", "idle").toString());
        Intent push = new Intent("gcm_event_request").putExtra("data", new JSONObject().put("from", me[2]).put("message", message.toString()).toString());
        // handleIntent runs the service's work on the test thread rather than through a started
        // service.
        Robolectric.buildIntentService(GcmEventService.class, push).create().handleIntent();
        // The preference key is "allSpace" joined with the robot uid, so stored figures are kept
        // per robot.
        assertTrue(AppState.until(() -> app.getSharedPreferences("SHARE_PREF", 0).contains("allSpace" + me[2])));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition never holds, and the result is ignored.
        AppState.until(() -> false);
        main.findViewById(R.id.robot_drawer_robotInfo).performClick();
        RobotInfoActivity info = Robolectric.buildActivity(RobotInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The cloud-space label is waited on because it is filled after the screen's setup
        // returns.
        assertTrue(AppState.until(() -> !text(info, R.id.tv_cloudSpaceTitle).isEmpty()));

        assertEquals("Robo", text(info, R.id.tv_description));
        assertEquals(View.VISIBLE, info.findViewById(R.id.ll_robotVersionandSpace).getVisibility());
        // "25" matches useSpace 8 of allSpace 32 as a percentage. The cloud label shows "0"
        // because the push carried no cloud figures.
        assertEquals(String.format(info.getString(R.string.robot_robotInfo_localSpace_title), "25"), text(info, R.id.tv_localSpaceTitle));
        assertEquals(String.format(info.getString(R.string.robot_robotInfo_cloudSpace_title), "0"), text(info, R.id.tv_cloudSpaceTitle));
        assertEquals("3.1.7", text(info, R.id.tv_robotVersionContent));

        // Unbinding only shows a confirmation naming the robot. The dialog is not answered, so
        // nothing is unbound.
        info.findViewById(R.id.robotInfo_unbind).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals(String.format(info.getString(R.string.robot_unbind_dialog_text), "Robo"),
                ((TextView) confirm.findViewById(com.teltario.robot.commonui.R.id.dialog_content)).getText().toString());
    }
}
