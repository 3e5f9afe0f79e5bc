/*
 * Runs the sync, push, backup and restore code against the server from CloudTestSupport, and
 * supplies the static helpers that ContactScreensTest imports. signIn creates a server account and
 * stores its ids as auth tokens on an AccountManager account, which is where the app reads the
 * signed-in user; setUp does this before each test. relate builds relations on the server through
 * the contact API, the sync code mirrors them into the content provider, and contacts reads them
 * back as uid to status. run executes an IntentService with Robolectric from a given intent, and
 * settle idles the main looper until asynchronous results arrive.
 */
package com.teltario.robot.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.contentprovider.family.ContactChecker;
import com.teltario.robot.contentprovider.family.ContactsSyncer;
import com.teltario.robot.contentprovider.family.FamilyHelper;
import com.teltario.robot.contentprovider.family.Results;
import com.teltario.robot.contentprovider.service.BackupService;
import com.teltario.robot.contentprovider.service.ChangeRelationService;
import com.teltario.robot.contentprovider.service.RestoreService;
import com.teltario.robot.contentprovider.service.SendGcmService;
import com.teltario.robot.contentprovider.service.SyncFamilyDataService;
import com.teltario.robot.contentprovider.ui.invite.InviteHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** Contact and family sync, invite pushes, push filtering, backup and restore against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Signed-in account: cusid, the value stored as user ticket, userid and robot uid.
     */
    private String[] me;

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.start();
        me = signIn(app, "robot-" + UUID.randomUUID());
    }

    /** A cloud account, signed in on the phone the way the app keeps it: {cusid, ticket, userid, robot uid}. */
    static String[] signIn(Application app, String robotUid, String... fields) throws Exception {
        // fields are passed on to the account as extra key and value pairs, such as the photo URL
        // in familySyncStoresMembersAndDownloadsTheirPhotos.
        String[] cloud = CloudTestSupport.account(UUID.randomUUID() + "@mail.example", fields);
        AccountManager manager = AccountManager.get(app);
        // The account is named after the server userid.
        Account account = new Account(cloud[2], "com.teltario.account.robot.asusservice");
        shadowOf(manager).addAccount(account);
        // Each id is stored as an auth token under its own key. The robot uid and unique name are
        // local values that the server does not hold.
        manager.setAuthToken(account, "cusid", cloud[0]);
        manager.setAuthToken(account, "userticket", cloud[1]);
        manager.setAuthToken(account, "robot_uid", robotUid);
        manager.setAuthToken(account, "uniquename", "Me");
        // The server account's three values, with the robot uid appended as the fourth element.
        return new String[]{cloud[0], cloud[1], cloud[2], robotUid};
    }

    /** Idles the main thread until the condition holds (10 s at most). */
    static void settle(Callable<Boolean> done) throws Exception {
        // The deadline is 10000 ms. The condition is checked before the first idle, so a condition
        // that already holds costs no waiting.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            // Idling runs callbacks posted to the main thread, and the short sleep gives
            // background work time to post them.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs even after a timeout. settle never fails by itself, so callers assert
        // after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Contact rows of the provider: uid -> contacts_status. */
    static Map<String, Integer> contacts(Application app) {
        Map<String, Integer> rows = new HashMap<>();
        // try-with-resources closes the cursor. If a uid appeared twice, the later row would win
        // in the map.
        try (Cursor c = app.getContentResolver().query(ContentUris2.Contacts.contentUri, new String[]{"uid", "contacts_status"}, null, null, null)) {
            while (c.moveToNext()) {
                rows.put(c.getString(0), c.getInt(1));
            }
        }
        return rows;
    }

    /** The stand-in's relations: other invites me and I accept, other2 invites me, I invite other3. */
    static void relate(String[] me, String contact, String inviter, String invitee) throws Exception {
        ArServerHelper.ContactApi api = new ArServerHelper(RuntimeEnvironment.getApplication()).getContactApi();
        if (contact != null) {
            // The first id sends the invite to the second. The contact then accepts the invite it
            // sent, which makes it an accepted contact.
            CloudTestSupport.call(l -> api.sendInvite("Robot", contact, me[0], "", null, l));
            CloudTestSupport.call(l -> api.updateInvite(contact, me[0], "acceptInvite", null, l));
        }
        if (inviter != null) {
            CloudTestSupport.call(l -> api.sendInvite("Robot", inviter, me[0], "", null, l));
        }
        if (invitee != null) {
            // Here me[0] is the sender, so the invite shows on this phone as one that was sent.
            CloudTestSupport.call(l -> api.sendInvite("Robot", me[0], invitee, "", null, l));
        }
    }

    private void run(Class<? extends IntentService> service, Intent intent) {
        // Creates the service and delivers one start command with flags 0 and start id 1, so the
        // code under test runs without going through the system.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    @Test
    public void contactSyncMirrorsTheServerIntoTheProvider() throws Exception {
        String a = CloudTestSupport.account()[0], b = CloudTestSupport.account()[0], c = CloudTestSupport.account()[0];
        relate(me, a, b, c);
        // A provider row for a uid the server does not know. It is missing from the expected map,
        // so the sync must delete it.
        ContentValues stale = new ContentValues();
        stale.put("uid", "gone");
        stale.put("contacts_status", 3);
        app.getContentResolver().insert(ContentUris2.Contacts.contentUri, stale);

        List<Integer> results = new ArrayList<>();
        // The callback gets an int result, and a successful sync reports 1 here.
        new ContactsSyncer(app).fetchContacts(me[0], me[1], results::add);
        // The syncing flag is already set when fetchContacts returns and is cleared once the
        // result arrives.
        assertTrue(ContactsSyncer.isSyncing());
        settle(() -> !results.isEmpty());

        assertEquals(1, (int) results.get(0));
        assertFalse(ContactsSyncer.isSyncing());
        Map<String, Integer> expected = new HashMap<>();
        // Accepted contact 3, invite received 2, invite sent 1.
        expected.put(a, 3);
        expected.put(b, 2);
        expected.put(c, 1);
        assertEquals(expected, contacts(app));
        // A finished sync also records itself in the SHARE_PREF preferences.
        assertTrue(app.getSharedPreferences("SHARE_PREF", 0).getBoolean("CONTACTS_SYNCED", false));
    }

    @Test
    public void familySyncStoresMembersAndDownloadsTheirPhotos() throws Exception {
        // the members' photos live on an HTTPS host (the app downloads https URLs only)
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("staging-api.vendor.example").build();
        // Port 0 lets the system pick a free port, which the photo URL reads back.
        HttpsServer photos = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        photos.setHttpsConfigurator(new HttpsConfigurator(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext()));
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A 4×4 image filled with opaque red, so any pixel of the stored blob shows whether the
        // download arrived.
        red.eraseColor(0xFFFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        photos.createContext("/", exchange -> {
            // The content length matches the PNG byte count, so the body is sent in one piece.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        photos.start();
        // Makes HTTPS connections that use the default socket factory trust this test certificate,
        // so the app's download can reach the local server.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        try {
            // The host name matches the certificate's subject alternative name, and the port is
            // the one the server got.
            String photoUrl = "https://staging-api.vendor.example:" + photos.getAddress().getPort() + "/member.png";
            String[] member = CloudTestSupport.account(UUID.randomUUID() + "@mail.example", "photo", photoUrl);
            ArServerHelper.PersonApi persons = new ArServerHelper(app).getPersonApi();
            // Binds the signed-in user and the member, as persons, to this phone's robot uid.
            CloudTestSupport.call(l -> persons.bindPerson("p-me", me[0], me[3], me[1], l));
            CloudTestSupport.call(l -> persons.bindPerson("p-member", member[0], me[3], member[1], l));
            ContentValues robot = new ContentValues();
            robot.put("robot_uid", me[3]);
            // Marks the robot as administered by this user, in the bound-robot table the family
            // sync reads.
            robot.put("is_admin", "true");
            app.getContentResolver().insert(ContentUris2.BindRobotList.contentUri, robot);

            SyncFamilyDataService.startSync(app);
            // startSync only records a service start under Robolectric; run then executes it from
            // that recorded intent.
            run(SyncFamilyDataService.class, shadowOf(app).getNextStartedService());
            Uri members = ContentUris2.AuthorityManagementContacts.contentUri;
            String[] columns = {"uid", "useruuid", "is_admin", "photo_url", "photo_blob"};
            // Waits until any member row has its photo blob stored, which is the last step of the
            // sync.
            settle(() -> {
                try (Cursor c = app.getContentResolver().query(members, columns, "photo_blob IS NOT NULL", null, null)) {
                    return c.getCount() > 0;
                }
            });
            try (Cursor c = app.getContentResolver().query(members, columns, "robotuid=?", new String[]{me[3]}, "uid")) {
                Map<String, String> rows = new HashMap<>();
                byte[] blob = null;
                while (c.moveToNext()) {
                    // Each member row is reduced to "useruuid/is_admin/photo_url", keyed by uid.
                    rows.put(c.getString(0), c.getString(1) + "/" + c.getInt(2) + "/" + c.getString(3));
                    // Keeps the last non-null blob seen; only the member has a photo URL.
                    blob = c.isNull(4) ? blob : c.getBlob(4);
                }
                Map<String, String> expected = new HashMap<>();
                // The signed-in user's row carries is_admin 2 and an empty photo URL, the member's
                // carries 0 and the URL.
                expected.put(me[0], "p-me/2/");
                expected.put(member[0], "p-member/0/" + photoUrl);
                assertEquals(expected, rows);
                // The stored bytes decode back to the red PNG.
                assertEquals(0xFFFF0000, BitmapFactory.decodeByteArray(blob, 0, blob.length).getPixel(1, 1));
            }
        } finally {
            photos.stop(0);
        }
    }

    @Test
    public void invitePushesReachThePeerAndResyncTheReceiver() throws Exception {
        String peer = CloudTestSupport.account()[0];
        List<Integer> results = new ArrayList<>();
        // The callback fires twice here: first 2, then 1.
        InviteHelper.sendInvite(app, me[0], peer, me[1], results::add);
        settle(() -> results.size() == 2);
        assertEquals(2, (int) results.get(0)); // OperationComplete comes first
        assertEquals(1, (int) results.get(1));
        // The sent invite is already stored locally with status 1.
        assertEquals(Integer.valueOf(1), contacts(app).get(peer));

        // The push to the peer is queued as a start of SendGcmService, which run then executes.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(SendGcmService.class.getName(), push.getComponent().getClassName());
        run(SendGcmService.class, push);
        // The server records each push per recipient, so the peer's message can be read back.
        settle(() -> !CloudTestSupport.start().pushMessagesTo(peer).isEmpty());
        JSONObject message = CloudTestSupport.start().pushMessagesTo(peer).get(0);
        assertEquals(me[0], message.getString("from"));
        JSONObject body = new JSONObject(message.getString("message"));
        assertEquals(NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_SEND_INVITE.name(), body.getString("category"));
        // The push body carries the send-invite category and type 2.
        assertEquals(2, body.getInt("type"));

        // the peer cancels on its side; the push it sends makes this phone resync
        ArServerHelper.ContactApi api = new ArServerHelper(app).getContactApi();
        CloudTestSupport.call(l -> api.updateInvite(peer, me[0], "cancelInvite", null, l));
        // The intent carries only the action name. The service resyncs from the server, which
        // drops the cancelled invite.
        Intent relation = new Intent().putExtra("action", NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_CANCEL_INVITE.name());
        run(ChangeRelationService.class, relation);
        settle(() -> !contacts(app).containsKey(peer));
        assertFalse(contacts(app).containsKey(peer));
    }

    @Test
    public void pushesNeedAFamilyBindingAndCallsAKnownContact() throws Exception {
        // NOTIFICATION_HOMECAM_OPEN counts as a notification action, while the send-invite action
        // does not.
        assertTrue(FamilyHelper.isNotificationAction(NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.name()));
        assertFalse(FamilyHelper.isNotificationAction(NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_SEND_INVITE.name()));
        String stranger = CloudTestSupport.account()[0];
        ArServerHelper.PersonApi persons = new ArServerHelper(app).getPersonApi();
        CloudTestSupport.call(l -> persons.bindPerson("p-me", me[0], me[3], me[1], l));
        String open = NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.name();

        // an unknown robot is a server error: the bound-robot table decides
        ContentValues bound = new ContentValues();
        // robot-offline is bound locally but unknown to the server. The cases below expect found
        // for it and notFound for robot-unbound, which has no local row.
        bound.put("robot_uid", "robot-offline");
        bound.put("user_uuid", "p-me");
        app.getContentResolver().insert(ContentUris2.BindRobotList.contentUri, bound);
        String[][] cases = {{me[0], me[3], "found"}, {stranger, me[3], "notFound"},
                {me[0], "robot-offline", "found"}, {me[0], "robot-unbound", "notFound"}};
        for (String[] binding : cases) {
            List<Results.LookupResult> found = new ArrayList<>();
            FamilyHelper.checkFamilyBinding(app, open, binding[0], binding[1], me[1], found::add);
            settle(() -> !found.isEmpty());
            // The robot uid is the assertion message, so a failure names the case.
            assertEquals(binding[1], Results.LookupResult.valueOf(binding[2]), found.get(0));
        }

        // an incoming call: a blocked row is not a contact; an unknown caller is looked up by a sync
        String caller = CloudTestSupport.account()[0];
        relate(me, caller, null, null);
        ContentValues blocked = new ContentValues();
        blocked.put("uid", "blocked");
        // A row with status 4 is reported as notFound below, even though its uid is in the
        // provider.
        blocked.put("contacts_status", 4);
        app.getContentResolver().insert(ContentUris2.Contacts.contentUri, blocked);
        List<Results.LookupResult> checks = new ArrayList<>();
        ContactChecker.checkContactStatus(app, "blocked", checks::add);
        // The caller has no local row yet. The check still finds it, after a sync brings in the
        // accepted relation.
        ContactChecker.checkContactStatus(app, caller, checks::add);
        settle(() -> checks.size() == 2);
        assertEquals(Results.LookupResult.notFound, checks.get(0));
        assertEquals(Results.LookupResult.found, checks.get(1));
    }

    @Test
    public void backupUploadsCallLogsAndContactsAndRestoreBringsThemBack() throws Exception {
        ContentValues call = new ContentValues();
        call.put("uid", "friend");
        call.put("start_time", "2026-01-02 03:04:05");
        call.put("duration", 42);
        call.put("type", 2);
        app.getContentResolver().insert(ContentUris2.CallLogs.contentUri, call);
        ContentValues friend = new ContentValues();
        friend.put("uid", "friend");
        friend.put("name", "Best friend");
        friend.put("contacts_status", 3);
        app.getContentResolver().insert(ContentUris2.Contacts.contentUri, friend);

        // nothing in the app starts them: they are declared so that they can be started
        assertNotNull(app.getPackageManager().resolveService(new Intent(app, BackupService.class), 0));
        assertNotNull(app.getPackageManager().resolveService(new Intent(app, RestoreService.class), 0));
        run(BackupService.class, new Intent(app, BackupService.class));
        // Backup files are written per cusid in the app's files directory.
        File callFile = new File(app.getFilesDir(), "call_logs-" + me[0] + ".txt");
        File contactFile = new File(app.getFilesDir(), "contacts-" + me[0] + ".txt");
        File info = new File(app.getFilesDir(), "BackupInfo.txt");
        // Waits for the info file to appear and for both upload files to be deleted.
        settle(() -> info.exists() && !callFile.exists() && !contactFile.exists());
        assertTrue(info.exists());
        assertFalse(callFile.exists()); // each is deleted once the server took it
        assertFalse(contactFile.exists());

        // Wipes the call log and renames the contact, so only a restore can bring back the
        // original values.
        app.getContentResolver().delete(ContentUris2.CallLogs.contentUri, null, null);
        ContentValues renamed = new ContentValues();
        renamed.put("name", "Someone");
        app.getContentResolver().update(ContentUris2.Contacts.contentUri, renamed, null, null);

        run(RestoreService.class, new Intent(app, RestoreService.class));
        Callable<String> restored = () -> {
            try (Cursor c = app.getContentResolver().query(ContentUris2.CallLogs.contentUri,
                    new String[]{"uid", "start_time", "duration", "type"}, "uid=?", new String[]{"friend"}, null);
                 Cursor n = app.getContentResolver().query(ContentUris2.Contacts.contentUri, new String[]{"name"}, "uid=?", new String[]{"friend"}, null)) {
                n.moveToFirst();
                // Yields null while no call log row exists for "friend", so settle keeps waiting.
                return c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getInt(3) + "|" + n.getString(0) : null;
            }
        };
        // The restored row keeps its start time, duration 42 and type 2, and the contact's name is
        // back to "Best friend".
        settle(() -> "friend|2026-01-02 03:04:05|42|2|Best friend".equals(restored.call()));
        assertEquals("friend|2026-01-02 03:04:05|42|2|Best friend", restored.call());
    }
}
