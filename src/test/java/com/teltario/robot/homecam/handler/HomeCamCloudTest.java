/*
 * Tests the home cam's notifications, cloud-space requests, cloud video and RTC-log deletion, and
 * the room list in MapSelectDialog against a local cloud server. Each test signs in a fresh cloud
 * account for a random robot uid and gives the account the username "Ann" and admin tokens.
 * Robolectric records services the app starts without running them, so run() builds the started
 * IntentService from the intent's component and hands it the intent. Membership rows written into
 * the provider are removed by robot uid after each test.
 */
package com.teltario.robot.homecam.handler;

import static com.teltario.arserverapi.CloudTestSupport.call;
import static com.teltario.arserverapi.CloudTestSupport.json;
import static com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.homecam.R;
import com.teltario.robot.homecam.activity.CallerActivity;
import com.teltario.robot.homecam.widget.MapSelectDialog;
import com.teltario.standin.cloud.CloudServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home cam's push notices and cloud requests, through their services, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeCamCloudTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String robotUid = "robot-" + UUID.randomUUID();
    private CloudServer cloud;
    private String[] me;
    /**
     * Kept so a test can invalidate the admin token.
     */
    private Account account;

    @Before
    public void signIn() throws Exception {
        cloud = CloudTestSupport.start();
        me = CloudTestSupport.account();
        CNAuthoActivityTest.signIn(app, me[0], me[1], robotUid);
        account = AccountManager.get(app).getAccountsByType("com.teltario.account.robot.asusservice")[0];
        AccountManager.get(app).setAuthToken(account, "username", "Ann");
        AccountManager.get(app).setAuthToken(account, "isadmin", "true");
    }

    /** The provider's database outlives a test. */
    @After
    public void forgetMembers() {
        app.getContentResolver().delete(ContentUris2.AuthorityManagementContacts.contentUri, "robotuid=?", new String[]{robotUid});
    }

    /**
     * Adds a membership row for this robot with the given is_admin value.
     */
    private void member(String cusid, int isAdmin) {
        ContentValues row = new ContentValues();
        row.put("robotuid", robotUid);
        row.put("uid", cusid);
        row.put("is_admin", isAdmin);
        app.getContentResolver().insert(ContentUris2.AuthorityManagementContacts.contentUri, row);
    }

    private List<Intent> started() {
        return shadowOf(app).getAllStartedServices();
    }

    /** Runs an explicit intent the app started, as the system runs an IntentService. */
    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws Exception {
        // The class comes from the intent's explicit component; a class that is not an
        // IntentService fails here or when it is built.
        Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    private void serverHandler(String action, String... extras) throws Exception {
        Intent intent = new Intent(app, ServerHandlerService.class).setAction(action);
        // Extras come in key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        run(intent);
    }

    @Test
    public void openNoticeReachesTheRobotsOtherAdmins() throws Exception {
        String[] admin = CloudTestSupport.account();
        String[] common = CloudTestSupport.account();
        // Three members: admin has is_admin 1, common 0, and the sender 2; only admin may receive
        // the push.
        member(admin[0], 1);
        member(common[0], 0);
        member(me[0], 2);

        new NotificationHelper().sendHomeCamNotification(app, "NOTIFICATION_HOMECAM_OPEN", "2026/01/02 10:00:00");
        // sendHomeCamNotification starts a service, and the latest one started is run to send the
        // push.
        run(started().get(started().size() - 1));

        until(() -> cloud.pushMessagesTo(admin[0]).size() == 1);
        JSONObject push = cloud.pushMessagesTo(admin[0]).get(0);
        assertEquals("NA", push.getString("group"));
        JSONObject message = new JSONObject(push.getString("message"));
        assertEquals("NOTIFICATION_HOMECAM_OPEN", message.getString("category"));
        // The content joins the username token "Ann" with the given time on a new line.
        assertEquals("Ann opened the home cam\n2026/01/02 10:00:00", message.getString("content"));
        assertEquals(me[0], message.getString("from"));
        assertEquals(robotUid, message.getString("robotuid"));
        assertTrue(cloud.pushMessagesTo(common[0]).isEmpty());
        assertTrue(cloud.pushMessagesTo(me[0]).isEmpty());
    }

    @Test
    public void nothingIsSentWithoutAnAdminToken() {
        // Invalidating the token value "true" removes the isadmin token, and no service may be
        // started without it.
        AccountManager.get(app).invalidateAuthToken(account.type, "true");

        new NotificationHelper().sendHomeCamNotification(app, "ACTION_HOMECAM_CLOSE", "2026/01/02 10:00:00");

        assertTrue(started().isEmpty());
    }

    @Test
    public void cloudSpaceIsStoredAndCloudVideosAndRtcLogsAreDeleted() throws Exception {
        ArServerHelper helper = new ArServerHelper(app);
        call(l -> helper.getPersonApi().bindPerson("p-ann", me[0], robotUid, me[1], l));
        File video = File.createTempFile("homecam", ".mp4");
        Files.write(video.toPath(), new byte[5000]);
        // The upload is 5000 bytes, so deleting it should free exactly 5000 in the cloud space.
        String uuid = json(call(l -> helper.getFileApi().uploadFile(robotUid, me[0], video, "homecam", "", me[1], l))).getString("fileuuid");

        // Set to -2 so the wait for a positive value passes only once a request has stored a fresh
        // answer.
        CallerActivity.cloudAvailableSpace = -2;
        new CloudSpaceRequester().requestCloudSpace(app);
        run(started().get(started().size() - 1));
        until(() -> CallerActivity.cloudAvailableSpace > 0);
        long available = CallerActivity.cloudAvailableSpace;

        serverHandler("ACTION_DELETE_CLOUD_VIDEO", "cusid", me[0], "fileuuid", uuid);
        // the delete and the space request each run on their own thread: ask until the freed space shows
        until(() -> {
            serverHandler("ACTION_GET_CLOUD_SPACE");
            Thread.sleep(100);
            // Idling the main looper applies any result posted to it before the space is compared.
            shadowOf(Looper.getMainLooper()).idle();
            return CallerActivity.cloudAvailableSpace == available + 5000;
        });

        // Two logs: the first falls inside the range deleted below, the second after it, so
        // exactly the second remains.
        for (String time : new String[]{"2026-01-02 10:00:00", "2026-03-01 10:00:00"}) {
            call(l -> helper.getFileApi().addRtcLog(me[0], robotUid, time, time, "type_home_cam", "true", me[1], l));
        }
        serverHandler("ACTION_DELETE_CLOUD_HISTORY_LOG", "cusid", me[0], "starttime", "2026-01-01 00:00:00", "endtime", "2026-01-31 23:59:59");
        until(() -> cloud.rtcLogsOf(me[0]).size() == 1);
        assertEquals("2026-03-01 10:00:00", cloud.rtcLogsOf(me[0]).get(0).getString("createtime"));
    }

    @Test
    public void roomsComeFromTheCloudsHomeMappingWhenTheRobotSentNone() throws Exception {
        // A plain Activity hosts the dialog; with no rooms from the robot and no mapping in the
        // cloud, the no-map view must show.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new MapSelectDialog(activity, "");
        View none = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.hc_map_no_map);
        until(() -> none.getVisibility() == View.VISIBLE);

        ArServerHelper.UserApi users = new ArServerHelper(app).getUserApi();
        // Stores two rooms in the robot's home_mapping setting; the next dialog lists both, and
        // clicking position 1 reports "Garage" to the listener.
        call(l -> users.setZenWatchSetting(robotUid, "ADD", "home_mapping", "{\"1\":\"Kitchen\",\"2\":\"Garage\"}", me[1], l));
        List<String> picked = new ArrayList<>();
        new MapSelectDialog(activity, "").setListener(new MapSelectDialog.MapSelectListener() {
            @Override public void onCancel() { }
            @Override public void onMapSelected(String name) { picked.add(name); }
        });
        ListView rooms = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.hc_map_list);
        until(() -> rooms.getChildCount() == 2);
        rooms.performItemClick(rooms.getChildAt(1), 1, 1);
        assertEquals(Collections.singletonList("Garage"), picked);
    }
}
