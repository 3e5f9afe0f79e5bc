/*
 * Serves nine SQLite tables through the ContentProvider interface, using a static UriMatcher to
 * map each incoming Uri to a table. Every table has a whole-table form (table name) and a row form
 * (table name plus a numeric id); query, update and delete accept both forms, while insert accepts
 * only the whole-table form. Each operation matches the Uri, picks the table in a switch, runs the
 * call on a database obtained from the helper set in onCreate, and then notifies observers of the
 * request Uri. The Cursor returned by query is registered for those notifications through
 * setNotificationUri.
 */
package com.teltario.robot.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import com.teltario.robot.contentprovider.b.DatabaseHelper;

public class MyContentProvider extends ContentProvider {
    /**
     * Shared by all instances. With NO_MATCH, match() returns -1 for any Uri not registered below,
     * which falls to the default branch of every switch and throws IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Assigned in onCreate and read by every operation, so all of them rely on onCreate having run
     * first.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Codes come in pairs: the first of each pair is the whole-table path and the next one is the
     * same path followed by a numeric id. The values must stay distinct because every switch
     * branches on them.
     */
    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CALL_LOGS = 3;
    private static final int CALL_LOGS_ID = 4;
    private static final int HOMECAM_HISTORY = 5;
    private static final int HOMECAM_HISTORY_ID = 6;
    private static final int RECORD_LOG = 7;
    private static final int RECORD_LOG_ID = 8;
    private static final int NOTIFICATION_CENTER = 9;
    private static final int NOTIFICATION_CENTER_ID = 10;
    private static final int AUTHORITY_MANAGEMENT_CONTACTS = 11;
    private static final int AUTHORITY_MANAGEMENT_CONTACTS_ID = 12;
    private static final int BIND_ROBOT_LIST = 15;
    private static final int BIND_ROBOT_LIST_ID = 16;
    private static final int PATROL_EVENT = 17;
    private static final int PATROL_EVENT_ID = 18;
    private static final int SPEAK_OUT_LOG = 19;
    private static final int SPEAK_OUT_LOG_ID = 20;
    static {
        // Registration runs once, when the class loads. The # wildcard matches only a numeric
        // segment, so contacts/12 maps to CONTACTS_ID while contacts/abc maps to no code and is
        // rejected.
        uriMatcher.addURI("com.teltario.robot.videophone.contentprovider", "contacts", CONTACTS);
        uriMatcher.addURI("com.teltario.robot.videophone.contentprovider", "contacts/#", CONTACTS_ID);
        uriMatcher.addURI("com.teltario.robot.videophone.contentprovider", "call_logs", CALL_LOGS);
        uriMatcher.addURI("com.teltario.robot.videophone.contentprovider", "call_logs/#", CALL_LOGS_ID);
        uriMatcher.addURI("com.teltario.robot.videophone.contentprovider", "homecam_history", HOMECAM_HISTORY);
        uriMatcher.addURI("com.teltario.robot.videophone.contentprovider", "homecam_history/#", HOMECAM_HISTORY_ID);
        uriMatcher.addURI("com.teltario.robot.videophone.contentprovider", "record_log", RECORD_LOG);
        uriMatcher.addURI("com.teltario.robot.videophone.contentprovider", "record_log/#", RECORD_LOG_ID);
        uriMatcher.addURI("com.teltario.robot.videophone.contentprovider", "notification_center", NOTIFICATION_CENTER);
	    uriMatcher.addURI("com.teltario.robot.videophone.contentprovider", "notification_center/#", NOTIFICATION_CENTER_ID);
        uriMatcher.addURI("com.teltario.robot.videophone.contentprovider", "authority_management_contacts", AUTHORITY_MANAGEMENT_CONTACTS);
        uriMatcher.addURI("com.teltario.robot.videophone.contentprovider", "authority_management_contacts/#", AUTHORITY_MANAGEMENT_CONTACTS_ID);
        uriMatcher.addURI("com.teltario.robot.videophone.contentprovider", "bind_robot_list", BIND_ROBOT_LIST);
        uriMatcher.addURI("com.teltario.robot.videophone.contentprovider", "bind_robot_list/#", BIND_ROBOT_LIST_ID);
        uriMatcher.addURI("com.teltario.robot.videophone.contentprovider", "patrol_event", PATROL_EVENT);
        uriMatcher.addURI("com.teltario.robot.videophone.contentprovider", "patrol_event/#", PATROL_EVENT_ID);
        uriMatcher.addURI("com.teltario.robot.videophone.contentprovider", "speak_out_log", SPEAK_OUT_LOG);
        uriMatcher.addURI("com.teltario.robot.videophone.contentprovider", "speak_out_log/#", SPEAK_OUT_LOG_ID);
    }

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start; no database is requested here, each operation
        // asks the helper for one when it runs.
        databaseHelper = DatabaseHelper.getInstance(getContext());
        return true;
    }

    /**
     * Returns a Cursor over the one table chosen by the Uri, which the caller is responsible for
     * closing.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // match() yields the code registered for the Uri's path, or NO_MATCH.
        int uriType = uriMatcher.match(uri);
        // A new builder per call. setTables names the table, and for row forms appendWhere adds an
        // id condition that the builder combines with the caller's selection using AND.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (uriType) {
            case CONTACTS:
                queryBuilder.setTables("contacts");
                break;
            case CONTACTS_ID:
                queryBuilder.setTables("contacts");
                // Example: contacts/7 gives the builder the clause _id=7; with a caller selection
                // name=? the final where requires both _id=7 and name=?.
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case CALL_LOGS:
                queryBuilder.setTables("call_logs");
                break;
            case CALL_LOGS_ID:
                queryBuilder.setTables("call_logs");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case HOMECAM_HISTORY:
                queryBuilder.setTables("homecam_history");
                break;
            case HOMECAM_HISTORY_ID:
                queryBuilder.setTables("homecam_history");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case RECORD_LOG:
                queryBuilder.setTables("record_log");
                break;
            case RECORD_LOG_ID:
                queryBuilder.setTables("record_log");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case NOTIFICATION_CENTER:
                queryBuilder.setTables("notification_center");
                break;
            case NOTIFICATION_CENTER_ID:
                queryBuilder.setTables("notification_center");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case AUTHORITY_MANAGEMENT_CONTACTS:
                queryBuilder.setTables("authority_management_contacts");
                break;
            case AUTHORITY_MANAGEMENT_CONTACTS_ID:
                queryBuilder.setTables("authority_management_contacts");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case BIND_ROBOT_LIST:
                queryBuilder.setTables("bind_robot_list");
                break;
            case BIND_ROBOT_LIST_ID:
                queryBuilder.setTables("bind_robot_list");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case PATROL_EVENT:
                queryBuilder.setTables("patrol_event");
                break;
            case PATROL_EVENT_ID:
                queryBuilder.setTables("patrol_event");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case SPEAK_OUT_LOG:
                queryBuilder.setTables("speak_out_log");
                break;
            case SPEAK_OUT_LOG_ID:
                queryBuilder.setTables("speak_out_log");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            default:
                // Any Uri not registered in the matcher ends here, so callers see
                // IllegalArgumentException, not an empty cursor.
                throw new IllegalArgumentException("Unknown URI");
        }
        // groupBy and having are null, so rows come back ungrouped. Projection, selection,
        // selectionArgs and sortOrder pass through unchanged, and a null projection returns all
        // columns.
        Cursor cursor = queryBuilder.query(databaseHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the request Uri on the cursor lets its observers re-query when insert,
        // update or delete later calls notifyChange for a matching Uri.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "";
    }

    /**
     * Writes one row into the table named by a whole-table Uri and returns that table's path
     * joined to the new row id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        long id;
        String path;
        // Only the nine whole-table codes are handled; a row-form Uri such as contacts/7 reaches
        // the default branch and throws.
        switch (uriType) {
            case CONTACTS:
                // CONFLICT_REPLACE deletes any existing row that violates a unique or primary key
                // constraint before inserting, so writing a record with an _id already present
                // overwrites that row. The _id null-column hack lets an empty ContentValues still
                // insert a row, with _id set to NULL.
                id = db.insertWithOnConflict("contacts", "_id", values, SQLiteDatabase.CONFLICT_REPLACE);
                // path remembers which table was written so the returned Uri can name it.
                path = "contacts";
                break;
            case BIND_ROBOT_LIST:
                id = db.insertWithOnConflict("bind_robot_list", "_id", values, SQLiteDatabase.CONFLICT_REPLACE);
                path = "bind_robot_list";
                break;
            case AUTHORITY_MANAGEMENT_CONTACTS:
                id = db.insertWithOnConflict("authority_management_contacts", "_id", values, SQLiteDatabase.CONFLICT_REPLACE);
                path = "authority_management_contacts";
                break;
            case CALL_LOGS:
                id = db.insertWithOnConflict("call_logs", "_id", values, SQLiteDatabase.CONFLICT_REPLACE);
                path = "call_logs";
                break;
            case HOMECAM_HISTORY:
                id = db.insertWithOnConflict("homecam_history", "_id", values, SQLiteDatabase.CONFLICT_REPLACE);
                path = "homecam_history";
                break;
            case RECORD_LOG:
                id = db.insertWithOnConflict("record_log", "_id", values, SQLiteDatabase.CONFLICT_REPLACE);
                path = "record_log";
                break;
            case NOTIFICATION_CENTER:
                id = db.insertWithOnConflict("notification_center", "_id", values, SQLiteDatabase.CONFLICT_REPLACE);
                path = "notification_center";
                break;
            case PATROL_EVENT:
                id = db.insertWithOnConflict("patrol_event", "_id", values, SQLiteDatabase.CONFLICT_REPLACE);
                path = "patrol_event";
                break;
            case SPEAK_OUT_LOG:
                id = db.insertWithOnConflict("speak_out_log", "_id", values, SQLiteDatabase.CONFLICT_REPLACE);
                path = "speak_out_log";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Observers of the request Uri are notified after every insert, whatever id came back.
        getContext().getContentResolver().notifyChange(uri, null);
        // Example: a new row 12 in contacts returns contacts/12. insertWithOnConflict returns -1
        // when the row could not be inserted, which gives contacts/-1.
        return Uri.parse(path + "/" + id);
    }

    /**
     * Removes rows from the table chosen by the Uri and returns how many were removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d("Miss","Execute MyContentProvider delete");
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int rowsDeleted;
        // Read for every Uri, but only the row-form branches use it; there it is the numeric
        // segment the matcher accepted, e.g. 7 for call_logs/7.
        String id = uri.getLastPathSegment();

        switch (uriType) {
            case CONTACTS:
                // Whole-table forms pass the caller's selection and args straight through, so a
                // null selection removes every row in the table.
                rowsDeleted = db.delete("contacts", selection, selectionArgs);
                break;
            case CONTACTS_ID:
                // With no extra selection only the id condition is used and selectionArgs is
                // dropped, because _id=7 holds no ? placeholders. Otherwise the caller's clause is
                // appended with and: contacts/7 plus name=? becomes _id=7 and name=?, bound with
                // the caller's args.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete("contacts", "_id=" + id, null);
                } else {
                    rowsDeleted = db.delete("contacts", "_id=" + id + " and " + selection, selectionArgs);
                }
                break;
            case BIND_ROBOT_LIST:
                rowsDeleted = db.delete("bind_robot_list", selection, selectionArgs);
                break;
            case BIND_ROBOT_LIST_ID:
                // Every other row-form branch below repeats the contacts pattern for its own
                // table.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete("bind_robot_list", "_id=" + id, null);
                } else {
                    rowsDeleted = db.delete("bind_robot_list", "_id=" + id + " and " + selection,
                            selectionArgs);
                }
                break;
            case AUTHORITY_MANAGEMENT_CONTACTS:
                rowsDeleted = db.delete("authority_management_contacts", selection, selectionArgs);
                break;
            case AUTHORITY_MANAGEMENT_CONTACTS_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete("authority_management_contacts", "_id=" + id, null);
                } else {
                    rowsDeleted = db.delete("authority_management_contacts", "_id=" + id + " and " + selection,
                            selectionArgs);
                }
                break;
            case CALL_LOGS:
                rowsDeleted = db.delete("call_logs", selection, selectionArgs);
                break;
            case CALL_LOGS_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete("call_logs", "_id=" + id, null);
                } else {
                    rowsDeleted = db.delete("call_logs", "_id=" + id + " and " + selection, selectionArgs);
                }
                break;
            case HOMECAM_HISTORY:
                rowsDeleted = db.delete("homecam_history", selection, selectionArgs);
                break;
            case HOMECAM_HISTORY_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete("homecam_history", "_id=" + id, null);
                } else {
                    rowsDeleted = db.delete("homecam_history", "_id=" + id + " and " + selection,
                            selectionArgs);
                }
                break;
            case RECORD_LOG:
                rowsDeleted = db.delete("record_log", selection, selectionArgs);
                break;
            case RECORD_LOG_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete("record_log", "_id=" + id, null);
                } else {
                    rowsDeleted = db.delete("record_log", "_id=" + id + " and " + selection,
                            selectionArgs);
                }
                break;
            case NOTIFICATION_CENTER:
                rowsDeleted = db.delete("notification_center", selection, selectionArgs);
                break;
            case NOTIFICATION_CENTER_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete("notification_center", "_id=" + id, null);
                } else {
                    rowsDeleted = db.delete("notification_center", "_id=" + id + " and " + selection,
                            selectionArgs);
                }
                break;
            case PATROL_EVENT:
                rowsDeleted = db.delete("patrol_event", selection, selectionArgs);
                break;
            case PATROL_EVENT_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete("patrol_event", "_id=" + id, null);
                } else {
                    rowsDeleted = db.delete("patrol_event", "_id=" + id + " and " + selection, selectionArgs);
                }
                break;
            case SPEAK_OUT_LOG:
                rowsDeleted = db.delete("speak_out_log", selection, selectionArgs);
                break;
            // Last table in the switch; any code added to the matcher needs its own case here as
            // well as in query, insert and update.
            case SPEAK_OUT_LOG_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete("speak_out_log", "_id=" + id, null);
                } else {
                    rowsDeleted = db.delete("speak_out_log", "_id=" + id + " and " + selection, selectionArgs);
                }
                break;
            default:
                // Unregistered Uris throw before any row is touched.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notification fires only when at least one row was removed, so a delete matching nothing
        // causes no observer re-query.
        if (rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    /**
     * Writes values into the rows of the table chosen by the Uri that satisfy the id and
     * selection, and returns the count changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int rowsUpdated;
        // As in delete, computed for every Uri but used only by the row-form branches.
        String id = uri.getLastPathSegment();

        switch (uriType) {
            case CONTACTS:
                // values holds the new column values; whole-table forms change every row matching
                // the caller's selection, or every row when selection is null.
                rowsUpdated = db.update("contacts", values, selection, selectionArgs);
                break;
            case CONTACTS_ID:
                // Same id handling as delete: the id alone when selection is empty, otherwise
                // _id=<id> and <selection> with the caller's args. Example: contacts/3 with values
                // name=A and no selection changes only row 3.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("contacts", values, "_id=" + id, null);
                } else {
                    rowsUpdated = db.update("contacts", values, "_id=" + id + " and " + selection, selectionArgs);
                }
                break;
            case BIND_ROBOT_LIST:
                rowsUpdated = db.update("bind_robot_list", values, selection, selectionArgs);
                break;
            case BIND_ROBOT_LIST_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("bind_robot_list", values, "_id=" + id, null);
                } else {
                    rowsUpdated = db.update("bind_robot_list", values, "_id=" + id + " and " + selection, selectionArgs);
                }
                break;
            case AUTHORITY_MANAGEMENT_CONTACTS:
                rowsUpdated = db.update("authority_management_contacts", values, selection, selectionArgs);
                break;
            case AUTHORITY_MANAGEMENT_CONTACTS_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("authority_management_contacts", values, "_id=" + id, null);
                } else {
                    rowsUpdated = db
                            .update("authority_management_contacts", values, "_id=" + id + " and " + selection, selectionArgs);
                }
                break;
            case CALL_LOGS:
                rowsUpdated = db.update("call_logs", values, selection, selectionArgs);
                break;
            case CALL_LOGS_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("call_logs", values, "_id=" + id, null);
                } else {
                    rowsUpdated = db.update("call_logs", values, "_id=" + id + " and " + selection, selectionArgs);
                }
                break;
            case HOMECAM_HISTORY:
                rowsUpdated = db.update("homecam_history", values, selection, selectionArgs);
                break;
            case HOMECAM_HISTORY_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("homecam_history", values, "_id=" + id, null);
                } else {
                    rowsUpdated = db.update("homecam_history", values, "_id=" + id + " and " + selection, selectionArgs);
                }
                break;
            case RECORD_LOG:
                rowsUpdated = db.update("record_log", values, selection, selectionArgs);
                break;
            case RECORD_LOG_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("record_log", values, "_id=" + id, null);
                } else {
                    rowsUpdated = db.update("record_log", values, "_id=" + id + " and " + selection, selectionArgs);
                }
                break;
            case NOTIFICATION_CENTER:
                rowsUpdated = db.update("notification_center", values, selection, selectionArgs);
                break;
            case NOTIFICATION_CENTER_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("notification_center", values, "_id=" + id, null);
                } else {
                    rowsUpdated = db.update("notification_center", values, "_id=" + id + " and " + selection, selectionArgs);
                }
                break;
            case PATROL_EVENT:
                rowsUpdated = db.update("patrol_event", values, selection, selectionArgs);
                break;
            case PATROL_EVENT_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("patrol_event", values, "_id=" + id, null);
                } else {
                    rowsUpdated = db.update("patrol_event", values, "_id=" + id + " and " + selection, selectionArgs);
                }
                break;
            case SPEAK_OUT_LOG:
                rowsUpdated = db.update("speak_out_log", values, selection, selectionArgs);
                break;
            // Ends the per-table branches; each one uses the same table name as its query and
            // delete counterparts.
            case SPEAK_OUT_LOG_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("speak_out_log", values, "_id=" + id, null);
                } else {
                    rowsUpdated = db.update("speak_out_log", values, "_id=" + id + " and " + selection, selectionArgs);
                }
                break;
            default:
                // Unregistered Uris throw before anything is written.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Observers hear about the change only when at least one row was updated, mirroring
        // delete; insert, by contrast, notifies on every call.
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        // The count is the number of rows SQLiteDatabase.update reported as changed, 0 when none
        // matched.
        return rowsUpdated;
    }
}
