/*
 * Sends contact and call-log changes to the content provider without blocking: each call builds a
 * new AsyncQueryHandler that runs the delete or update on its worker thread.
 */
package com.teltario.robot.contentprovider.c;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.teltario.robot.contentprovider.ContentUris2;

public class ContactOperations {

  /**
   * delete a call log from db by id
   *
   * @param context the context
   * @param id      the id of call log
   */
  public void deleteCallLog(Context context, String id) {
    // The handler binds to the caller's Looper, so callers need a Looper thread; the token 0 and
    // null cookie are not used, and no completion callback is overridden.
    AsyncQueryHandler asyncQueryHandler = new AsyncHandler(context.getContentResolver());
    Uri uri = ContentUris2.CallLogs.contentUri;
    asyncQueryHandler.startDelete(0, null, uri, "_id=?",
        new String[]{id});
  }

  /**
   * Renames each contacts row whose uid equals contact; nothing reports back how many rows
   * changed.
   */
  public void updateContactName(Context context, String contact, String newName) {
    ContentValues values = new ContentValues();
    values.put("name", newName);
    String selection = "uid = ?";
    String[] selectionArgs = new String[]{contact};
    AsyncQueryHandler asyncQueryHandler = new AsyncHandler(context.getContentResolver());
    asyncQueryHandler.startUpdate(0, null, ContentUris2.Contacts.contentUri, values, selection,
        selectionArgs);
  }

  class AsyncHandler extends AsyncQueryHandler {

    public AsyncHandler(ContentResolver cr) {
      super(cr);
    }

  }

}
