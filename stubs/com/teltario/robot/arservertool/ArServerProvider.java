// Stand-in for the server tool app's content provider (another app, not available here); see the class comment below.
package com.teltario.robot.arservertool;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for the server tool app's provider (authority com.teltario.robot.arservertool, path
 * arserver): one row with int columns "target" and "debug" that ServerUtils2 reads to pick the
 * cloud API host. Target 3 is http://staging-api.vendor.example:8181, which the JVM's hosts file
 * (stubs/hosts) resolves to 127.0.0.1, where the cloud stand-in listens.
 */
public class ArServerProvider extends ContentProvider {
    private static final int TARGET = 3;
    private static final int DEBUG = 0;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"target", "debug"});
        cursor.addRow(new Object[]{TARGET, DEBUG});
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
