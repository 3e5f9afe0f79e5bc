/*
 * Records a missed call when a "missing_call" broadcast arrives, but only for a caller the
 * contacts provider knows with a status other than blocking. Unknown or blocked callers leave no
 * call log entry.
 */
package com.teltario.robot.videophone.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.type.CallType;
import com.teltario.robot.contentprovider.type.ContactRelation;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MissedCallReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("missing_call".equals(action)) {
            String caller = intent.getStringExtra("caller");
            // The query matches uid against the caller extra and leaves out rows with the BLOCKING
            // relation code; only whether any row exists is used.
            Cursor cursor = context.getContentResolver().query(ContentUris2.Contacts.contentUri, new String[]{"_id"}, "uid=? AND contacts_status!=?", new String[]{caller, String.valueOf(ContactRelation.BLOCKING.getRelation())}, null);
            // A null cursor skips logging entirely. A non-null cursor is closed whether or not a
            // row was inserted.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    Uri uri = ContentUris2.CallLogs.contentUri;
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("uid", caller);
                    // start_time is stored as device-local time text in this pattern, with zero
                    // duration and the MISSED_CALL type code.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String time = simpleDateFormat.format(new Date(System.currentTimeMillis()));
                    contentValues.put("start_time", time);
                    contentValues.put("duration", 0);
                    contentValues.put("type", CallType.MISSED_CALL.getCode());
                    context.getContentResolver().insert(uri, contentValues);
                }
                cursor.close();
            }
        }
    }
}
