/*
 * Drives leaving a robot from the user interface and checks the cloud and the local tables
 * afterward. The public helpers runServices and dialogShown let other tests reuse the same loop:
 * services the app started are drained and run synchronously, then the DialogActivity that opens
 * is built and its message returned. One test leaves as an ordinary member, first from the contact
 * profile and then from the robot list for a second robot; the other tries as super admin and must
 * be refused with nothing changed.
 */
package com.teltario.robot.avatar.accounthelper;

import static com.teltario.arserverapi.CloudTestSupport.call;
import static com.teltario.arserverapi.CloudTestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robot.avatar.AppState;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.authoritymanage.activity.DialogActivity;
import com.teltario.robot.avatar.authoritymanage.service.ChangeAuthorityService;
import com.teltario.robot.avatar.editprofile.EditRobotListActivity;
import com.teltario.robot.avatar.service.GcmEventService;
import com.teltario.robot.avatar.service.LogoutIntentService;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.homecam.handler.NotificationSendService;
import com.teltario.robot.contentprovider.ui.contactprofile.NewContactProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Leaving a robot from its three starts (contact profile, robot list, Robot info), against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SelfUnbindTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the unbind, push, authority, logout and notification-send services the app started, as Android would resolve and start them. */
    public static void runServices(Application app) {
        // Idling the main looper first lets work already posted there start its services before
        // the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent it returns, so services started while one is
        // being handled join the queue and run in the same loop; it ends when nothing is left.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            // The intent is resolved against the manifest the way Android would pick the service;
            // a service not named below is taken off the queue and not run.
            String name = app.getPackageManager().resolveService(service, 0).serviceInfo.name;
            if (name.equals(UnbindService.class.getName())) {
                Robolectric.buildIntentService(UnbindService.class, service).create().handleIntent();
            } else if (name.equals(GcmEventService.class.getName())) {
                Robolectric.buildIntentService(GcmEventService.class, service).create().handleIntent();
            } else if (name.equals(ChangeAuthorityService.class.getName())) {
                // ChangeAuthorityService is run as a plain Service, so startCommand(0, 1) calls
                // onStartCommand with flags 0 and start id 1 instead of handleIntent.
                Robolectric.buildService(ChangeAuthorityService.class, service).create().startCommand(0, 1);
            } else if (name.equals(LogoutIntentService.class.getName())) {
                Robolectric.buildIntentService(LogoutIntentService.class, service).create().handleIntent();
            } else if (name.equals(NotificationSendService.class.getName())) {
                Robolectric.buildIntentService(NotificationSendService.class, service).create().handleIntent();
            }
        }
    }

    /** Runs the services the app started, then returns the message of the DialogActivity that opens. */
    public static String dialogShown(Application app) throws Exception {
        runServices(app);
        // A one-element array, because the lambda can only write into an effectively final local.
        Intent[] dialog = new Intent[1];
        assertTrue(AppState.until(() -> {
            // Activities started before the dialog are taken off the queue and passed over; the
            // scan stops at the first DialogActivity.
            for (Intent i; dialog[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                dialog[0] = i.getComponent().getClassName().equals(DialogActivity.class.getName()) ? i : null;
            }
            return dialog[0] != null;
        }));
        // setup lets the activity show its AlertDialog, whose dialog_content view holds the
        // message returned.
        Robolectric.buildActivity(DialogActivity.class, dialog[0]).setup();
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_content)).getText().toString();
    }

    private int rows(Uri table, String column, String robotUid) {
        // Counts rows whose given column equals the robot uid.
        try (Cursor c = app.getContentResolver().query(table, null, column + "=?", new String[]{robotUid}, null)) {
            return c.getCount();
        }
    }

    /**
     * Asks the cloud for the robot's family with the given ticket and looks for the member by a
     * substring match on the rows' JSON text, which relies on JSONArray.toString writing
     * "uid":"<cusid>" with no spaces.
     */
    private boolean onRobot(String cusid, String robotUid, String ticket) throws Exception {
        return json(call(l -> new ArServerHelper(app).getFamilyApi().getFamilyMembers(robotUid, ticket, l)))
                .getJSONArray("rows").toString().contains("\"uid\":\"" + cusid + "\"");
    }

    @Test
    public void aMemberLeavesFromTheContactProfileAndFromTheRobotList() throws Exception {
        // Clearing the table makes the robot list hold only this test's robots, so position 0 at
        // the robot-list step is the second robot.
        app.getContentResolver().delete(ContentUris2.BindRobotList.contentUri, null, null); // the robot list shows only this test's robots
        // false binds the account as an ordinary member; me holds cusid, ticket and robot uid in
        // that order.
        String[] me = AppState.bound(app, "Robo", false);
        ContentValues family = new ContentValues();
        family.put("robotuid", me[2]);
        // A family-contact row for the robot, so the check after the unbind shows the leave also
        // clears that table.
        app.getContentResolver().insert(ContentUris2.AuthorityManagementContacts.contentUri, family);

        Intent profile = new Intent(app, NewContactProfileActivity.class).putExtra("UID", me[2]).putExtra("IS_CONTACT", 3);
        Robolectric.buildActivity(NewContactProfileActivity.class, profile).setup().get().findViewById(R.id.icon_delete).performClick();
        // Confirms the leave in the profile screen's alert; the unbind itself runs inside
        // dialogShown's service loop.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.robot_autho_dialog_content_autho_delete), dialogShown(app));
        assertFalse(onRobot(me[0], me[2], me[1]));
        assertEquals(0, rows(ContentUris2.BindRobotList.contentUri, "robot_uid", me[2]));
        assertEquals(0, rows(ContentUris2.AuthorityManagementContacts.contentUri, "robotuid", me[2]));
        // The first push sent to the robot's uid is the notice that this member left, naming the
        // member's cusid.
        JSONObject told = new JSONObject(CloudTestSupport.start().pushMessagesTo(me[2]).get(0).getString("message"));
        assertEquals("ACTION_DELETE_FAMILY_AUTHORITY_TO_ROBOT", told.getString("category"));
        assertEquals(me[0], told.getJSONObject("attachment").getString("unbindcusid"));

        // Binds a second robot with the same cusid and ticket and returns its uid.
        String second = AppState.bindRobot(app, new String[]{me[0], me[1]}, "Robo 2", false);
        ListView list = Robolectric.buildActivity(EditRobotListActivity.class).setup().get().findViewById(R.id.robot_editrobotlist_connect_list);
        // By now the first robot's row is gone, so the list's only row is the second robot.
        list.getAdapter().getView(0, null, list).findViewById(R.id.robot_btn_editrobotlist_adapter_state).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This dialog's message is formatted with the robot's name, unlike the one from the
        // contact profile.
        assertEquals(app.getString(R.string.robot_autho_dialog_content_other_robot_autho_delete, "Robo 2"), dialogShown(app));
        assertFalse(onRobot(me[0], second, me[1]));
        assertEquals(0, rows(ContentUris2.BindRobotList.contentUri, "robot_uid", second));
    }

    @Test
    public void theSuperAdminIsRefusedFromRobotInfo() throws Exception {
        // true binds the account as the robot's super admin.
        String[] me = AppState.bound(app, "Robo", true);
        new SelfUnbindLauncher(app).unbind(me[2], "Robo"); // as the Robot info screen's Unbind -> OK calls it
        assertEquals(app.getString(R.string.robot_unbind_superadmin), dialogShown(app));
        // The refusal leaves the membership on the cloud and the local row in place.
        assertTrue(onRobot(me[0], me[2], me[1]));
        assertEquals(1, rows(ContentUris2.BindRobotList.contentUri, "robot_uid", me[2]));
    }
}
