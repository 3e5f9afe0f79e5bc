/*
 * Stores and reads speak-out log rows through the content provider at ContentUris2.SpeakOutLog.
 * Inserts and deletes use AsyncQueryHandler's asynchronous start calls, tagged with Operation
 * codes. Both load methods query the ContentResolver directly on the calling thread. loadSpeakLogs
 * also trims the table, queuing deletion of every row past the newest 10 by timestamp. Every
 * public method is synchronized on the handler, which also guards the shared ContentValues buffer.
 */
package com.teltario.robot.homecam.handler;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.homecam.model.SpeakLog;

import java.util.ArrayList;
import java.util.List;

public class DbAsyncQueryHandler extends AsyncQueryHandler {

    public enum Operation {
        /**
         * getCode() supplies the token passed to startInsert and startDelete, which
         * AsyncQueryHandler hands back in its completion callbacks.
         */
        insert(0), update(1), delete(2), deleteAll(3);

        private final int code;

        Operation(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * One ContentValues is reused for every insert, and the same four keys are overwritten on each
     * call. The synchronized methods stop two inserts from filling it at the same time.
     */
    private ContentValues values = new ContentValues();
    private final Uri logUri = ContentUris2.RecordLog.contentUri;
    private final Uri speakLogUri = ContentUris2.SpeakOutLog.contentUri;
    ContentResolver resolver;

    public DbAsyncQueryHandler(ContentResolver cr) {
        super(cr);
        resolver = cr;
    }

    public synchronized void insertSpeakLog(String robotUid, String userCusid, String speakLog, String timeStamp) {
        Log.d("Homecam.DB", "DBAsyncQueryHandler.insertSpeakLogToDB()");
        values.put("robot_uid", robotUid);
        values.put("user_cusid", userCusid);
        values.put("message", speakLog);
        values.put("timestamp", timeStamp);

        startInsert(Operation.insert.getCode(), null, speakLogUri, values);
    }

    /**
     * Appends to the caller's list instead of building a new one, and returns that same list. A
     * null or empty cursor leaves the list unchanged.
     */
    public synchronized List<SpeakLog> loadSpeakMessages(List<SpeakLog> messages) {
        Cursor cursor = null;
        final String query_projection[] = {"message"};
        // LIMIT 10 is carried inside the sort-order argument, asking for the 10 newest messages,
        // newest first.
        final String SORT = "timestamp DESC LIMIT 10";
        cursor = resolver.query(speakLogUri, query_projection, null, null, SORT);

        if(cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst() == true) {
                do {
                    SpeakLog message = new SpeakLog();
                    message.setMessage(cursor.getString(0));
                    messages.add(message);
                } while (cursor.moveToNext() == true);
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return messages;
    }

    public synchronized List<SpeakLog> loadSpeakLogs() {
        Cursor cursor = null;
        List<SpeakLog> totalSpeakLogs = new ArrayList<SpeakLog>();
        final String SORT = "timestamp DESC";
        final String query_projection[] = {"timestamp"};

        cursor = resolver.query(speakLogUri, query_projection, null, null, SORT);

        // Only the timestamp column is read, because these rows serve only to decide which entries
        // to delete.
        if(cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst() == true) {
                do {
                    SpeakLog speakLog = new SpeakLog();
                    speakLog.setTimestamp(cursor.getString(0));
                    totalSpeakLogs.add(speakLog);
                } while (cursor.moveToNext() == true);
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        // Keep only the newest 10 entries
        for(int i=10; i < totalSpeakLogs.size(); i++) {
            // Because the sort is DESC, indices 10 and up hold the older rows. With 13 rows,
            // entries 10, 11 and 12 are deleted. The returned list still holds all 13, and
            // deletion matches on timestamp equality, so every row with that timestamp is removed.
            deleteSpeakLog(totalSpeakLogs.get(i).getTimestamp());
        }

        return totalSpeakLogs;
    }

    private synchronized void deleteSpeakLog(String timestamp) {
        Log.d("Homecam.DB", "DBAsyncQueryHandler.deleteSpeakLog()");
        // The delete runs asynchronously, so the rows can still exist when loadSpeakLogs returns.
        startDelete(Operation.delete.getCode(), null, speakLogUri, "timestamp=?", new String [] { timestamp });
    }
}
