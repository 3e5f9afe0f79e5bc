/*
 * Checks that FamilyInviteTask's request and its cancel reach by push only the accounts that
 * manage the robot. Three accounts are bound to one robot, the owner makes one of them admin, and
 * a fourth, unbound account does the asking. Because the pushes arrive asynchronously, each run is
 * followed by until on the push counts before the newest message is read.
 */
package com.teltario.robot.avatar.accounthelper;

import static com.teltario.arserverapi.CloudTestSupport.account;
import static com.teltario.arserverapi.CloudTestSupport.call;
import static com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.standin.cloud.CloudServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** A family request or its cancel goes by push to each admin of the robot, not to common members. */
@RunWith(RobolectricTestRunner.class)
public class FamilyInviteTaskTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The newest push to an account; its "message" field is itself JSON text, which is parsed
     * here. With no pushes for that account get(-1) throws.
     */
    private JSONObject last(CloudServer cloud, String to) throws Exception {
        return new JSONObject(cloud.pushMessagesTo(to).get(cloud.pushMessagesTo(to).size() - 1).getString("message"));
    }

    @Test
    public void inviteAndCancelReachOnlyTheAdmins() throws Exception {
        CloudServer cloud = CloudTestSupport.start();
        // A random uid keeps this robot's family apart from robots of other tests on the same
        // cloud server.
        String robotUid = "robot-" + UUID.randomUUID();
        String[] owner = account();
        String[] admin = account();
        String[] common = account();
        String[] asking = account();
        ArServerHelper.PersonApi persons = new ArServerHelper(app).getPersonApi();
        call(l -> persons.bindPerson("p-owner", owner[0], robotUid, owner[1], l));
        call(l -> persons.bindPerson("p-admin", admin[0], robotUid, admin[1], l));
        call(l -> persons.bindPerson("p-common", common[0], robotUid, common[1], l));
        // Only admin gets the admin flag, set with the owner's ticket; common stays an ordinary
        // member, which is what makes the final zero count meaningful.
        call(l -> new ArServerHelper(app).getFamilyApi().setAdmin(admin[0], robotUid, "true", owner[1], l));
        CloudTestSupport.person(robotUid, "p-new", "Grandma", "grandmother");

        new FamilyInviteTask(app, asking[0], asking[1], robotUid, "Grandma", "invite").run();
        // Exactly one push each to the owner and to the admin after the request; the owner
        // receives it without a setAdmin call of its own.
        until(() -> cloud.pushMessagesTo(owner[0]).size() == 1 && cloud.pushMessagesTo(admin[0]).size() == 1);
        JSONObject invite = last(cloud, admin[0]);
        assertEquals("NOTIFICATION_AVATAR_INVITE_FAMILY_REQUEST", invite.getString("category"));
        assertEquals("Grandma asks to join the family", invite.getString("content"));
        assertEquals(asking[0], new JSONObject(invite.getString("attachment")).getString("cusid"));
        assertEquals(robotUid, invite.getString("robotuid"));

        new FamilyInviteTask(app, asking[0], asking[1], robotUid, "Grandma", "cancel").run();
        // The cancel brings each of those counts from 1 to 2, so it reaches the same two accounts.
        until(() -> cloud.pushMessagesTo(owner[0]).size() == 2 && cloud.pushMessagesTo(admin[0]).size() == 2);
        JSONObject cancel = last(cloud, owner[0]);
        assertEquals("ACTION_CANCEL_INVITE_FAMILY_REQUEST", cancel.getString("category"));
        assertFalse(cancel.has("title"));
        // Checked after both sends have reached the admins, so the common member got neither
        // message.
        assertEquals(0, cloud.pushMessagesTo(common[0]).size());
    }
}
