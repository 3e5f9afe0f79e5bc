package com.teltario.robot.avatar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robot.contentprovider.ContentUris2;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The phone's state for the home screen, set up the way the app sets it itself: a fresh install,
 * or a signed-in account (AccountManager with its cached tokens) with a robot bound on the cloud
 * stand-in and in bind_robot_list, as ScanQRCodeActivity stores it.
 */
public final class AppState {
    public static final String[] PERMISSIONS = {Manifest.permission.CALL_PHONE, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    /** The user grants what the app asks for. */
    public static void fresh(Application app) {
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /** Signs a new cloud account in and binds a new robot to it; returns {cusid, ticket, robotUid}. */
    public static String[] bound(Application app, String robotName, boolean admin) throws Exception {
        fresh(app);
        CloudTestSupport.start();
        String[] me = CloudTestSupport.account();
        AccountManager manager = AccountManager.get(app);
        Account account = new Account(me[0], "com.teltario.account.robot.asusservice");
        manager.addAccountExplicitly(account, null, null);
        manager.setAuthToken(account, "cusid", me[0]);
        manager.setAuthToken(account, "userticket", me[1]);
        String robotUid = bindRobot(app, me, robotName, admin);
        manager.setAuthToken(account, "robot_uid", robotUid);
        app.getSharedPreferences("first_time_pre", 0).edit().putBoolean("is_tutorial_done", true).commit();
        app.getSharedPreferences("SHARE_PREF", 0).edit().putString("select_robot_name", robotName).commit();
        return new String[]{me[0], me[1], robotUid};
    }

    /**
     * Binds a new robot to the account {cusid, ticket} on the cloud and stores its row; a robot
     * that someone else bound first makes this account a plain member. Returns the robot's uid.
     */
    public static String bindRobot(Application app, String[] me, String robotName, boolean admin) throws Exception {
        String robotUid = "ROBOT-" + UUID.randomUUID().toString().toUpperCase();
        String person = "P-" + UUID.randomUUID().toString().toUpperCase();
        CloudTestSupport.robot(robotUid, "nickname", robotName);
        if (!admin) {
            String[] owner = CloudTestSupport.account();
            CloudTestSupport.person(robotUid, "P-OWNER-" + robotUid, "Owner", "owner");
            CloudTestSupport.call(l -> new ArServerHelper(app).getPersonApi().bindPerson("P-OWNER-" + robotUid, owner[0], robotUid, owner[1], l));
        }
        CloudTestSupport.person(robotUid, person, "Me", "owner");
        CloudTestSupport.call(l -> new ArServerHelper(app).getPersonApi().bindPerson(person, me[0], robotUid, me[1], l));
        addRobot(app, robotName, robotUid, person, admin);
        return robotUid;
    }

    /** One bind_robot_list row, as a bind stores it. */
    public static void addRobot(Application app, String robotName, String robotUid, String person, boolean admin) {
        ContentValues row = new ContentValues();
        row.put("user_state", admin ? "OK" : "acceptInvite");
        row.put("is_admin", String.valueOf(admin));
        row.put("user_uuid", person);
        row.put("user_name", "Me");
        row.put("robot_uid", robotUid);
        row.put("robot_name", robotName);
        row.put("family_name", "Family of " + robotName);
        app.getContentResolver().insert(ContentUris2.BindRobotList.contentUri, row);
    }

    /** Runs the main looper, frames included, until the condition holds (10 s at most). */
    public static boolean until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        return condition.call();
    }
}
