/*
 * Exercises the app's content provider through a ContentResolver under Robolectric. A table-driven
 * test inserts, reads, updates and deletes one row in each table listed in TABLES, then checks two
 * ContactQueries helpers against rows written afterwards. A second test covers the contact path
 * keyed by uid, and a third checks that a path naming no table is refused. Rows written by the
 * loop are deleted before the helpers run, so only the three call-log rows added after it count,
 * and the contacts table is left empty.
 */
package com.teltario.robot.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.robot.contentprovider.c.ContactQueries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's provider, reached through the authority the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class MyContentProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /** Each table the app uses, with a column the callers write and two values for it. */
    private static final Object[][] TABLES = {
            {ContentUris2.Contacts.contentUri, "user_name", "Ann", "Ann B"},
            {ContentUris2.CallLogs.contentUri, "type", 2, 1},
            {ContentUris2.BindRobotList.contentUri, "robot_name", "Zen", "Zen 2"},
            {ContentUris2.NotificationCenter.contentUri, "category", "NOTIFICATION_FALLING", "NOTIFICATION_DEFAULT"},
            {ContentUris2.AuthorityManagementContacts.contentUri, "aliasname", "Mum", "Mother"},
            {ContentUris2.PatrolEvent.contentUri, "time", "08:00", "09:30"},
            {ContentUris2.HomecamHistory.contentUri, "name", "Ann", "Bob"},
            {ContentUris2.SpeakOutLog.contentUri, "message", "hello", "bye"},
            {ContentUris2.RecordLog.contentUri, "file_name", "a.mp4", "b.mp4"},
    };

    /**
     * Builds a one-column ContentValues: Integer values are stored as integers and every other
     * value is cast to String, so a TABLES entry of any third type would throw ClassCastException
     * here.
     */
    private static ContentValues values(String column, Object value) {
        ContentValues values = new ContentValues();
        if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else {
            values.put(column, (String) value);
        }
        return values;
    }

    /**
     * Projects only the given column and returns the first row's value as a string, or null when
     * the cursor is empty. Read through a table URI it returns whichever row comes first, so the
     * table-level checks below expect the row just written to be the only one.
     */
    private String read(Uri uri, String column) {
        try (Cursor c = resolver.query(uri, new String[] {column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void everyTableStoresReadsUpdatesAndDeletesRows() {
        for (Object[] table : TABLES) {
            Uri tableUri = (Uri) table[0];
            String column = (String) table[1];
            // Entries at index 2 are the inserted values and entries at index 3 the updated ones;
            // they differ so each step is visible in the read-back.
            Uri inserted = resolver.insert(tableUri, values(column, table[2]));
            // callers read the answer back as a path relative to the authority
            assertEquals(tableUri.getLastPathSegment(), inserted.getPathSegments().get(0));
            // The relative answer is made absolute by prefixing the authority, so the row URI ends
            // in the new id; the parseId comparison proves both URIs carry the same trailing id.
            Uri row = Uri.parse("content://com.teltario.robot.videophone.contentprovider/" + inserted);
            assertEquals(ContentUris.parseId(inserted), ContentUris.parseId(row));
            // Comparing via String.valueOf lets integer columns match getString, e.g. call-log
            // type 2 is read back as "2".
            assertEquals(String.valueOf(table[2]), read(row, column));

            // Updating through the row URI must touch exactly one row, and the table read then
            // finds the new value, e.g. "Ann B" for contacts.
            assertEquals(1, resolver.update(row, values(column, table[3]), null, null));
            assertEquals(String.valueOf(table[3]), read(tableUri, column));
            // After the delete the table read must return null, which holds only if no other row
            // is left in that table.
            assertEquals(1, resolver.delete(row, null, null));
            assertEquals(null, read(tableUri, column));
        }

        // the helpers the screens use read through the same URIs
        ContentValues missed = values("type", 2);
        // The same values are inserted twice with type 2 and no is_read, then a third time with
        // is_read = 1, so the expected count of 2 covers the first two rows only.
        resolver.insert(ContentUris2.CallLogs.contentUri, missed);
        resolver.insert(ContentUris2.CallLogs.contentUri, missed);
        missed.put("is_read", 1);
        resolver.insert(ContentUris2.CallLogs.contentUri, missed);
        assertEquals(2, ContactQueries.getInstance().countUnreadMissedCalls(context));
        // Expected empty because the loop deleted the only contact it inserted.
        assertTrue(ContactQueries.getInstance().isContactsTableEmpty(context));
    }

    @Test
    public void contactIsStoredUpdatedAndDeletedByUid() {
        ContentValues values = new ContentValues();
        values.put("uid", "u1");
        values.put("user_name", "Ann");
        values.put("contacts_status", 1);
        resolver.insert(ContentUris2.Contacts.contentUri, values);

        // uid is unique: a second insert of the same uid replaces the row
        values.put("user_name", "Ann B");
        resolver.insert(ContentUris2.Contacts.contentUri, values);
        // Selecting by uid and finding a single row named "Ann B" shows the second insert replaced
        // the first instead of adding a row.
        try (Cursor c = resolver.query(ContentUris2.Contacts.contentUri, new String[] {"user_name"}, "uid=?", new String[] {"u1"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Ann B", c.getString(0));
        }

        ContentValues status = new ContentValues();
        status.put("contacts_status", 3);
        // Update and delete go through the table URI with a uid selection rather than a row id,
        // and each must report one affected row.
        assertEquals(1, resolver.update(ContentUris2.Contacts.contentUri, status, "uid=?", new String[] {"u1"}));
        assertEquals(1, resolver.delete(ContentUris2.Contacts.contentUri, "uid=?", new String[] {"u1"}));
        // A null projection returns all columns; moveToFirst returning false means the table holds
        // no rows.
        try (Cursor c = resolver.query(ContentUris2.Contacts.contentUri, null, null, null, null)) {
            assertFalse(c.moveToFirst());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTableIsRefused() {
        // The path segment "nothing" matches no table, and the query must throw
        // IllegalArgumentException for the test to pass.
        resolver.query(Uri.parse("content://com.teltario.robot.videophone.contentprovider/nothing"), null, null, null, null);
    }
}
