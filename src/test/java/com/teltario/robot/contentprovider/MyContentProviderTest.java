package com.teltario.robot.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's provider, reached through the authority the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class MyContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void contactIsStoredUpdatedAndDeletedByUid() {
        ContentValues values = new ContentValues();
        values.put("uid", "u1");
        values.put("user_name", "Ann");
        values.put("contacts_status", 1);
        Uri inserted = resolver.insert(ContentUris2.Contacts.contentUri, values);
        assertTrue(inserted.toString().startsWith("contacts/"));

        // uid is unique: a second insert of the same uid replaces the row
        values.put("user_name", "Ann B");
        resolver.insert(ContentUris2.Contacts.contentUri, values);
        try (Cursor c = resolver.query(ContentUris2.Contacts.contentUri, new String[] {"user_name"}, "uid=?", new String[] {"u1"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Ann B", c.getString(0));
        }

        ContentValues status = new ContentValues();
        status.put("contacts_status", 3);
        assertEquals(1, resolver.update(ContentUris2.Contacts.contentUri, status, "uid=?", new String[] {"u1"}));
        assertEquals(1, resolver.delete(ContentUris2.Contacts.contentUri, "uid=?", new String[] {"u1"}));
        try (Cursor c = resolver.query(ContentUris2.Contacts.contentUri, null, null, null, null)) {
            assertFalse(c.moveToFirst());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTableIsRefused() {
        resolver.query(Uri.parse("content://com.teltario.robot.videophone.contentprovider/nothing"), null, null, null, null);
    }
}
