/*
 * Feeds push messages into the app's listener service and checks their effects: the is_admin
 * column of the bind-robot provider, posted notifications, a dialog, a reply push sent to the
 * robot, and account removal. push wraps every message the same way: a type-2 JSON object is
 * serialised into the message field of a JSON string. That string goes under the data key of a
 * Bundle, which a newly created RtcGcmListenerService receives. Whether the app counts as in front
 * is set through the shadow ActivityManager's task list: with no task the tests expect a
 * notification, with MainActivity on top a dialog. AppState.bound prepares a signed-in account
 * with a bound robot, and SelfUnbindTest supplies runServices and dialogShown.
 */
package com.teltario.robot.avatar.service;

import static com.teltario.robot.avatar.accounthelper.SelfUnbindTest.dialogShown;
import static com.teltario.robot.avatar.accounthelper.SelfUnbindTest.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robot.avatar.AppState;
import com.teltario.robot.avatar.MainActivity;
import com.teltario.robot.avatar.R;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robotrtcsdk.service.RtcGcmListenerService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Pushes from the cloud, delivered through the Firebase or Xiaomi channel as PushIntakeTest delivers them, handled by GcmEventService. */
@RunWith(RobolectricTestRunner.class)
public class GcmEventServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The push server delivers a message with these fields. */
    private void push(String... fields) throws Exception {
        // type 2 is fixed for every message; the caller's fields are added after it.
        JSONObject message = new JSONObject().put("type", 2);
        // fields are read as name, value pairs, so an odd count reads past the end of the array
        // and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            message.put(fields[i], fields[i + 1]);
        }
        Bundle data = new Bundle();
        // The message is nested as a string, not an object, so the data value is JSON that holds
        // another JSON document inside a string.
        data.putString("data", new JSONObject().put("message", message.toString()).toString());
        // A new service is created for each push and onMessageReceived is called on it directly,
        // with no real delivery in between.
        Robolectric.buildService(RtcGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private String isAdmin(String robotUid) {
        // Reads is_admin for one robot as text, which is why the tests compare against "true" and
        // "false"; the code assumes the row exists, and try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(ContentUris2.BindRobotList.contentUri, new String[]{"is_admin"},
                "robot_uid=?", new String[]{robotUid}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void authorityPushUpdatesTheBindRowAndShowsTheDialogWhenTheAppIsInFront() throws Exception {
        // The third element of the array from bound is the robot uid used by the push and the
        // lookup.
        String[] me = AppState.bound(app, "Robo", false);
        push("category", "NOTIFICATION_AVATAR_SET_FAMILY_ADMIN", "robotuid", me[2]); // the app closed: no task
        // Runs the services the push handler started; only after this are the updated row and the
        // single notification expected.
        runServices(app);
        assertEquals("true", isAdmin(me[2]));
        assertEquals(1, shadowOf(notifications()).size());

        // A single running task with MainActivity on top makes the app look in front, so the
        // second push is expected to show a dialog instead of a notification.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        push("category", "NOTIFICATION_AVATAR_SET_FAMILY_COMMONUSER", "robotuid", me[2]);
        assertEquals(app.getString(R.string.robot_autho_dialog_content_autho_change, app.getString(R.string.robot_autho_common_user)),
                dialogShown(app));
        // The change to common user flips the same row back to "false".
        assertEquals("false", isAdmin(me[2]));
    }

    @Test
    public void doneOnAToDoNotificationRepliesToItsRobot() throws Exception {
        String[] me = AppState.bound(app, "Robo", true);
        push("category", "NOTIFICATION_REMINDER_EVENT_TODO", "robotuid", me[2], "title", "Take the pills", "content", "8:00",
                "packageName", "com.teltario.robot.communicator", "className", "com.teltario.robot.communicator.Reminder",
                "extra", "{\"event_id\":\"ev-1\"}");
        runServices(app);
        Notification todo = shadowOf(notifications()).getAllNotifications().get(0);
        // The big content view is inflated into a throwaway FrameLayout so its right-hand button
        // can be clicked the way the posted notification's would be.
        todo.bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.btn_function_right).performClick();
        runServices(app);
        // The reply is sent in the background, so AppState.until polls the server's push queue for
        // this robot instead of reading it once.
        assertTrue(AppState.until(() -> !CloudTestSupport.start().pushMessagesTo(me[2]).isEmpty()));
        JSONObject reply = new JSONObject(CloudTestSupport.start().pushMessagesTo(me[2]).get(0).getString("message"));
        assertEquals("{\"event_id\":\"ev-1\",\"todo_result\":\"1\"}", reply.getString("extra"));
    }

    @Test
    public void forcedLogoutThroughXiaomiWithTheAppClosedRemovesTheAccount() throws Exception {
        AppState.bound(app, "Robo", true); // the app closed: no task
        // The broadcast's content extra carries data as a JSON string wrapping the AUTO_LOGOUT
        // message, and setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("content", new JSONObject().put("data", "{\"message\":\"AUTO_LOGOUT\"}").toString()));
        runServices(app);
        // With no running task the account of that type is expected to disappear, and no activity
        // is expected to start.
        assertTrue(AppState.until(() -> AccountManager.get(app).getAccountsByType("com.teltario.account.robot.asusservice").length == 0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
