package com.teltario.robot.avatar.bindperson;

import static com.teltario.arserverapi.CloudTestSupport.account;
import static com.teltario.arserverapi.CloudTestSupport.call;
import static com.teltario.arserverapi.CloudTestSupport.json;
import static com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest.signIn;
import static com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.service.WatchService;
import com.teltario.robot.contentprovider.ContentUris2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

/** Binding by the robot's QR code (ScanQRTutorial, ScanQRCodeActivity) against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BindByQrTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final String robotUid = "robot-" + UUID.randomUUID();
    /**
     * robotUid starts with the six characters robot-, so substring(6, 12) is the first six
     * characters of the UUID: a uid robot-1b4e28ba-... gives Robby-1b4e28.
     */
    private final String robotName = "Robby-" + robotUid.substring(6, 12);
    /**
     * Action the person-code test looks for among the started services after a bind.
     */
    private static final String NOTIFY_WATCH = "com.teltario.robot.avatar.intent.action.NOTIFY_UPLOAD_CONNECTIONID";

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.start();
        CloudTestSupport.robot(robotUid, "nickname", robotName, "password", "robot-pw", "serialnumber", "SN-" + robotUid);
        // Person uuids end with the robot uid, so they differ per test; personCode rebuilds them
        // the same way from the prefix.
        CloudTestSupport.person(robotUid, "p-grandpa-" + robotUid, "Grandpa", "grandfather");
        CloudTestSupport.person(robotUid, "p-kid-" + robotUid, "Kid", "grandson");
        app.getContentResolver().delete(ContentUris2.BindRobotList.contentUri, null, null);
        AccountManager am = AccountManager.get(app);
        // Removes every account of the app's type so a sign-in left by an earlier test cannot be
        // picked up here.
        for (Account a : am.getAccountsByType("com.teltario.account.robot.asusservice")) {
            am.removeAccountExplicitly(a);
        }
    }

    private ScanQRCodeActivity scanner(String... boundRobotNames) {
        Intent intent = new Intent(app, ScanQRCodeActivity.class);
        // The extra is set only when names are given, so scanner() with no arguments leaves it
        // absent rather than passing an empty array.
        if (boundRobotNames.length > 0) {
            intent.putExtra("ConnectRobotName", boundRobotNames);
        }
        return Robolectric.buildActivity(ScanQRCodeActivity.class, intent).setup().get();
    }

    /** Hands the scanner the decoded code the way its camera decoder thread does. */
    private void scan(ScanQRCodeActivity activity, String text) throws Exception {
        BarcodeView view = ((CompoundBarcodeView) activity.findViewById(R.id.robot_zxing_barcode_scanner)).getBarcodeView();
        // The decoder thread delivers results through BarcodeView's private resultHandler, so
        // posting zxing_decode_succeeded with a BarcodeResult to that handler takes the same path
        // as a real scan.
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        // The Result carries the text, its bytes, no result points and the QR_CODE format; the
        // source image is null.
        BarcodeResult result = new BarcodeResult(new Result(text, text.getBytes(), null, BarcodeFormat.QR_CODE), null);
        ((Handler) handler.get(view)).obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String personCode(String person, String name) throws Exception {
        // personuuid is the given prefix plus robotUid, matching a person seeded in setUp, and
        // robotname and robotuid name this test's robot.
        return new JSONObject().put("robotname", robotName).put("robotuid", robotUid)
                .put("personname", name).put("personuuid", person + robotUid).toString();
    }

    private String[] row() {
        Cursor c = app.getContentResolver().query(ContentUris2.BindRobotList.contentUri,
                new String[]{"user_uuid", "robot_uid", "is_admin", "user_state", "family_name", "user_name"}, null, null, null);
        // Every caller expects exactly one bind row, so this asserts the count before reading.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // Values come back in projection order: user_uuid, robot_uid, is_admin, user_state,
        // family_name, user_name.
        String[] row = {c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)};
        c.close();
        return row;
    }

    @Test
    public void tutorialOpensTheScanAndHandsItsBindBack() {
        ScanQRTutorial tutorial = Robolectric.buildActivity(ScanQRTutorial.class,
                new Intent(app, ScanQRTutorial.class).putExtra("fromLogin", true)).setup().get();
        // The scan button starts the scanner for a result; a cancel leaves the tutorial open,
        // while OK closes it with OK.
        tutorial.findViewById(R.id.robot_scanqr_tutorial_scan).performClick();
        Intent scan = shadowOf(tutorial).getNextStartedActivityForResult().intent;
        assertEquals(ScanQRCodeActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(tutorial).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertFalse(tutorial.isFinishing());
        shadowOf(tutorial).receiveResult(scan, Activity.RESULT_OK, null);
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
    }

    @Test
    public void personCodeBindsOnTheServerAndWritesTheRowAdminAsTheServerSays() throws Exception {
        String[] first = account();
        signIn(app, first[0], first[1], null);
        ScanQRCodeActivity activity = scanner();
        scan(activity, personCode("p-grandpa-", "Grandpa"));
        until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String[] row = row();
        // Both uuids are stored upper-cased, and family_name holds the relation the person was
        // seeded with.
        assertEquals(("p-grandpa-" + robotUid).toUpperCase(), row[0]);
        assertEquals(robotUid.toUpperCase(), row[1]);
        // The first account to bind the robot is stored as admin, as the string "true"; the second
        // user below gets "false".
        assertEquals("true", row[2]);
        assertEquals("OK", row[3]);
        assertEquals("grandfather", row[4]);
        assertEquals(robotName, app.getSharedPreferences("SHARE_PREF", 0).getString("select_robot_name", null));
        // This read defaults to true, so false here means the scanner stored it.
        assertFalse(app.getSharedPreferences("SHARE_PREF", 0).getBoolean("needToBindPerson", true));
        JSONArray members = json(call(l -> new ArServerHelper(app).getFamilyApi().getFamilyMembers(robotUid, first[1], l))).getJSONArray("rows");
        assertEquals(first[0], members.getJSONObject(0).getString("uid"));
        // the watch app is told through WatchService, as the manifest declares it
        List<Intent> services = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        Intent notice = services.stream().filter(i -> NOTIFY_WATCH.equals(i.getAction())).findFirst().get();
        assertEquals(WatchService.class.getName(), app.getPackageManager().resolveService(notice, 0).serviceInfo.name);
        // Running WatchService on that intent is expected to start a service in the watch manager
        // package, taken as the last started service.
        Robolectric.buildIntentService(WatchService.class, notice).create().handleIntent();
        services = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        assertEquals("com.teltario.watchmanager", services.get(services.size() - 1).getComponent().getPackageName());

        // The second user starts from an empty table and as the only stored account, so the row
        // read next belongs to their bind.
        app.getContentResolver().delete(ContentUris2.BindRobotList.contentUri, null, null);
        String[] second = account();
        AccountManager.get(app).removeAccountExplicitly(new Account(first[0], "com.teltario.account.robot.asusservice"));
        signIn(app, second[0], second[1], null);
        ScanQRCodeActivity again = scanner();
        scan(again, personCode("p-kid-", "Kid"));
        until(again::isFinishing);
        // A second user binding an already-bound robot is written as non-admin with the state
        // acceptInvite.
        assertEquals("false", row()[2]);
        assertEquals("acceptInvite", row()[3]);
    }

    @Test
    public void duplicateRobotShowsItsMessageAndARefusedBindCancels() throws Exception {
        String[] user = account();
        signIn(app, user[0], user[1], null);
        // This user already holds the grandpa person on the robot on the server, and a local row
        // marks them admin of robotName.
        call(l -> new ArServerHelper(app).getPersonApi().bindPerson("p-grandpa-" + robotUid, user[0], robotUid, user[1], l));
        ContentValues bound = new ContentValues();
        bound.put("robot_name", robotName);
        bound.put("is_admin", "true");
        app.getContentResolver().insert(ContentUris2.BindRobotList.contentUri, bound);

        // Passing robotName as an already connected robot makes the scanner stop at the duplicate
        // dialog and stay open.
        ScanQRCodeActivity activity = scanner(robotName);
        scan(activity, personCode("p-kid-", "Kid"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are already the administrator of " + robotName + ".",
                ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        assertFalse(activity.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Text that is not a robot code is shown back verbatim in the dialog.
        scan(scanner(), "not a robot code");
        assertEquals("not a robot code", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_content)).getText().toString());

        ScanQRCodeActivity refused = scanner();
        scan(refused, personCode("p-kid-", "Kid"));
        until(refused::isFinishing);
        assertEquals("Already bound", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
    }

    @Test
    public void verifyCodeLogsInByOpenIdWithTheRobotPassword() throws Exception {
        // An account signed up by openid; the same openid and the type QQ are then stored as auth
        // tokens on the signed-in account.
        String[] user = account(UUID.randomUUID() + "@qq.example", "openid", "oid-" + robotUid, "openidtype", "QQ");
        signIn(app, user[0], user[1], null);
        AccountManager am = AccountManager.get(app);
        Account account = am.getAccountsByType("com.teltario.account.robot.asusservice")[0];
        am.setAuthToken(account, "openid", "oid-" + robotUid);
        am.setAuthToken(account, "openid_type", "QQ");

        ScanQRCodeActivity wrong = scanner();
        // A verify code carries the robot uid and a password; a wrong password ends in the failure
        // toast and closes the scanner.
        scan(wrong, new JSONObject().put("action", "verify").put("RobotUID", robotUid).put("Password", "guess").toString());
        until(wrong::isFinishing);
        assertEquals("Verification failed", ShadowToast.getTextOfLatestToast());

        ScanQRCodeActivity right = scanner();
        // The upper-case action is accepted as well; with the robot's real password the scanner
        // reports Verified, yet still finishes with RESULT_CANCELED.
        scan(right, new JSONObject().put("action", "VERIFY").put("RobotUID", robotUid).put("Password", "robot-pw")
                .put("CusID", user[0]).toString());
        until(right::isFinishing);
        assertEquals("Verified", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(right).getResultCode());

        // With openid_type ASUS the scanner is already finishing once the scan has been handled,
        // so the test checks without polling.
        am.setAuthToken(account, "openid_type", "ASUS");
        ScanQRCodeActivity asus = scanner();
        scan(asus, new JSONObject().put("action", "verify").put("RobotUID", robotUid).put("Password", "robot-pw").toString());
        assertTrue(asus.isFinishing());
    }

    @Test
    public void restoreCodeAsksTheServerAndOneWithoutSerialIsRefused() throws Exception {
        String[] user = account();
        signIn(app, user[0], user[1], null);
        ScanQRCodeActivity missing = scanner();
        // A restore code lacking SN is refused with a dialog title, and the scanner stays open.
        scan(missing, new JSONObject().put("action", "verify").put("restore", true).put("Password", "x").toString());
        assertEquals("This QR code cannot bind a robot",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_title)).getText().toString());
        assertFalse(missing.isFinishing());

        ScanQRCodeActivity restore = scanner();
        scan(restore, new JSONObject().put("action", "verify").put("restore", true).put("SN", "SN-" + robotUid)
                .put("Password", "x").toString());
        until(restore::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(restore).getResultCode());
    }
}
