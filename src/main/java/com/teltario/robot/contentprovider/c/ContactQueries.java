/*
 * Synchronous helpers that read and write authority-contact, bound-robot, contact and call-log
 * rows through the content resolver, using the shared URIs from ContentUris2. Most methods scope
 * rows by a robot uid, sometimes with a contact uid, and fold cursor rows into lists, booleans or
 * counts. Each method that opens a cursor closes it before returning, and exceptions raised inside
 * the row loops are printed and swallowed, so callers get whatever was collected up to that point.
 * Calls block the calling thread until the provider answers.
 */
package com.teltario.robot.contentprovider.c;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.type.AuthorityStates;
import com.teltario.robot.contentprovider.type.CallType;
import com.teltario.robot.contentprovider.type.UserRole;

import java.util.ArrayList;

public class ContactQueries {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking; the private
     * constructor keeps this the only instance.
     */
    private static ContactQueries instance = new ContactQueries();

    public static ContactQueries getInstance() {
        return instance;
    }

    private ContactQueries() {
    }

    /**
     * Removes the authority entry for one contact on one robot and returns the row count the
     * provider reports, 0 when nothing matched.
     */
    public int deleteByRobotAndUid(Context context, String robotUid, String contactUid) {
        return context.getContentResolver().delete(
                ContentUris2.AuthorityManagementContacts.contentUri,
                "robotuid=? AND uid=?",
                new String[]{robotUid,contactUid});
    }

    /**
     * Lists photo_url for each of the robot's entries that already has a stored photo_blob;
     * entries with a NULL blob are left out, so the result may be shorter than the robot's entry
     * count.
     */
    public ArrayList<String> getPhotoUrls(final Context context, String robotUid) {
        ArrayList<String> photoUrls = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(
                ContentUris2.AuthorityManagementContacts.contentUri,
                new String[]{"photo_url", "photo_blob"},
                "robotuid=?",
                new String[]{robotUid}, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Column indexes 0 and 1 follow the projection order above.
                    String photoUrl = cursor.getString(0);
                    byte[] photoBytes = cursor.getBlob(1);//may null

                    //Only add urls which BLOB is not null
                    if (photoBytes != null){
                        photoUrls.add(photoUrl);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return photoUrls;

    }

    /**
     * Stores the photo bytes on every row carrying this photo_url, whatever its robot, since the
     * selection has no robotuid; a null context makes this a no-op.
     */
    public void updatePhotoBlob(Context context, String photoUrl, byte[] photoBlob) {
        if (context == null) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("photo_blob", photoBlob);

        context.getContentResolver().update(
                ContentUris2.AuthorityManagementContacts.contentUri,
                values,
                "photo_url=?",
                new String[]{photoUrl});
    }

    /**
     * Updates the entry for this robot and contact if one exists, otherwise inserts contentValues
     * as given; the insert adds no robotuid or uid itself, so contentValues must carry them for
     * the new row to match later lookups.
     */
    public void upsertContact(Context context, String robotUid, String contactUid, ContentValues contentValues) {
        if (context == null) {
            return;
        }
        Cursor cursor = context.getContentResolver().query(
                ContentUris2.AuthorityManagementContacts.contentUri,
                new String[]{"user_name"},
                "robotuid=? AND uid=?",
                new String[]{robotUid, contactUid}, null);
        // A null cursor counts as no existing row and leads to an insert.
        boolean isContactAlreadyExist = cursor != null && cursor.getCount() > 0 ? true :
                false;
        if (cursor != null) {
            cursor.close();
        }
        if (isContactAlreadyExist) {
            context.getContentResolver().update(
                    ContentUris2.AuthorityManagementContacts.contentUri,
                    contentValues,
                    "robotuid=? AND uid=?",
                    new String[]{robotUid, contactUid});
        } else {
            context.getContentResolver().insert(
                    ContentUris2.AuthorityManagementContacts.contentUri,
                    contentValues);
        }
    }

    /**
     * Returns uids of the robot's entries in the family state; the code is passed as text, so
     * family's 1 becomes the argument "1". A null context gives an empty list.
     */
    public ArrayList<String> getFamilyUids(Context context, String robotUid) {
        ArrayList<String> familyUids = new ArrayList<>();
        if (context == null) {
            return familyUids;
        }
        Cursor cursor = context.getContentResolver().query(
                ContentUris2.AuthorityManagementContacts.contentUri,
                new String[]{"uid"},
                "robotuid=? AND state=?",
                new String[]{robotUid, String.valueOf(AuthorityStates.AuthorityState.family.getCode())},
                null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    familyUids.add(cursor.getString(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return familyUids;
    }

    /**
     * Returns uids of the robot's entries whose is_admin level is above COMMONUSER's 0, skipping
     * notIncluded. Example: rows (a,2), (b,0), (c,1) with notIncluded "c" give [a].
     */
    public ArrayList<String> getAdminUids(Context context, String robotUid, String notIncluded) {
        ArrayList<String> adminUids = new ArrayList<>();
        if (context == null) {
            return adminUids;
        }

        Cursor cursor = context.getContentResolver().query(
                ContentUris2.AuthorityManagementContacts.contentUri,
                new String[]{"uid", "is_admin"},
                "robotuid=?",
                new String[]{robotUid}, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String uid = cursor.getString(0);
                    int isAdmin = cursor.getInt(1);
                    //If uid equals with notInclude, the uid will not be consider as admin uid.
                    if (TextUtils.equals(uid, notIncluded)) {
                        // TextUtils.equals treats two nulls as equal, so a null notIncluded also
                        // skips rows whose uid is NULL.
                        continue;
                    }
                    if (isAdmin > UserRole.COMMONUSER.getLevel()) {
                        adminUids.add(uid);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return adminUids;
    }

    /**
     * Reads the photo_blob of the first entry matching robot and contact, or returns null when
     * none matches, the blob is NULL, or the context is null.
     */
    public byte[] getPhotoBlob(Context context, String robotUid, String uid) {
        if (context == null) {
            return null;
        }

        byte[] photoBlob = null;
        Cursor cursor = context.getContentResolver().query(
                ContentUris2.AuthorityManagementContacts.contentUri,
                new String[]{"photo_blob"},
                "robotuid=? AND uid=?",
                new String[]{robotUid, uid}, null);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                try {
                    photoBlob = cursor.getBlob(cursor.getColumnIndex("photo_blob"));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }
        // Closes the cursor on the paths that skipped the finally above: an empty result or a
        // failed moveToFirst.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return photoBlob;
    }

    /**
     * Returns every uid among the robot's entries other than uid, in cursor order.
     */
    public ArrayList<String> getOtherUids(Context context, String robotUid, String uid) {
        ArrayList<String> otherUids = new ArrayList<>();
        if (context == null) {
            return otherUids;
        }
        Cursor cursor = context.getContentResolver().query(
                ContentUris2.AuthorityManagementContacts.contentUri,
                new String[]{"uid"},
                "robotuid=?",
                new String[]{robotUid},
                null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String currentUid = cursor.getString(0);
                    if (!TextUtils.equals(currentUid, uid)) {
                        otherUids.add(currentUid);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return otherUids;
    }

    /**
     * True when at least one bound-robot row has a non-null robot_name; a null cursor gives false.
     * The inner try lets one unreadable row be skipped without ending the count.
     */
    public boolean hasValidRobot(Context context) {
        boolean hasRobot = true;
        Cursor cursor = context.getContentResolver().query(ContentUris2.BindRobotList.contentUri,
                new String[]{"robot_name"},
                null,
                null, null);

        int validRobotCount = 0;
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    try {
                        String name = cursor.getString(0);
                        if (name != null) {
                            validRobotCount++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        Log.d("TAGGG", "validRobotCount is: " + validRobotCount);
        hasRobot = validRobotCount > 0 ? true : false;
        return hasRobot;
    }

    /**
     * Reports true when the contacts query returns no rows, and also when the cursor is null.
     */
    public boolean isContactsTableEmpty(Context context) {
        Cursor cursor = context.getContentResolver().query(ContentUris2.Contacts.contentUri,
                new String[]{"_id"},
                null, null, null);

        boolean hasContacts = false;
        if (cursor != null) {
            try {
                hasContacts = cursor.getCount() > 0 ? true : false;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return !hasContacts;
    }

    /**
     * Counts missed-call rows not yet marked read: a row counts only while is_read is NULL, so
     * setting any value there, even 0, removes it. The type argument is MISSED_CALL's code, "2".
     */
    public int countUnreadMissedCalls(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Uri callLogUri = ContentUris2.CallLogs.contentUri;
        String[] projection = {"_id"};// use the smallest column
        Cursor cursor = resolver.query(callLogUri, projection, "is_read IS NULL AND type=?",
                new String[]{String.valueOf(CallType.MISSED_CALL.getCode())},
                null);
        int unreadCount = 0;
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    unreadCount++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return unreadCount;
    }
}
