/*
 * Synchronizes family data for every robot this user administers, one robot at a time. startSync
 * sends the ACTION_SYNC intent. The handler collects robot uids from the bound robot list and
 * hands them to FamilySyncManager, and the next robot is started only from the previous robot's
 * result callback.
 */
package com.teltario.robot.contentprovider.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.family.FamilySyncManager;

import java.util.ArrayList;
import java.util.List;

public class SyncFamilyDataService extends IntentService {

    /**
     * The action constant is private, so this helper is the way for other classes to build a
     * matching intent.
     */
    public static void startSync(Context context) {
        Intent intent = new Intent(context, SyncFamilyDataService.class);
        intent.setAction(ACTION_SYNC);
        context.startService(intent);
    }

    public SyncFamilyDataService() {
        super("SyncFamilyDataService");
    }

    private static final String ACTION_SYNC =
            "com.teltario.robot.contentprovider.service.SyncFamilyDataService.ACTION_SYNC";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (ACTION_SYNC.equals(intent.getAction())) {
                syncAllFamilies();
            }
        }
    }

    private void syncAllFamilies() {
        List<String> robotUids = new ArrayList<>();

        // Selects only rows whose is_admin value equals the string "true".
        Cursor cursor = getContentResolver().query(
                ContentUris2.BindRobotList.contentUri,
                new String[]{"robot_uid"},
                "is_admin=?",
                new String[]{"true"},
                null
        );

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // The projection has a single column, so index 0 is always robot_uid.
                    int index = 0;
                    String robotUid = cursor.getString(index);
                    robotUids.add(robotUid);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        FamilySyncManager syncManager = new FamilySyncManager(this);
        syncFamilies(syncManager, robotUids.toArray(new String[0]));
    }

    /**
     * Works from the end of the array: it syncs the last uid and passes the rest to the next call.
     * For [a, b, c] the order is c, b, a, and the final empty array logs completion. The chain
     * continues only when onSyncResult reports 1; any other result stops it, and the robots still
     * in the array are not synced.
     */
    private void syncFamilies(final FamilySyncManager syncManager, String[] robotUids) {
        if (robotUids.length > 0) {
            final String target = robotUids[robotUids.length - 1];
            String[] newArray = new String[0];
            if (robotUids.length > 1) {
                newArray = new String[robotUids.length - 1];
                System.arraycopy(robotUids, 0, newArray, 0, robotUids.length - 1);
            }
            final String[] next = newArray.clone();
            syncManager.syncFamily(target, new FamilySyncManager.SyncCallback() {

                @Override
                public void onPhotoDownloaded(String photoPath) {

                }

                @Override
                public void onSyncResult(int result) {
                    if (result == 1) {
                        Cursor cursor = getContentResolver().query(ContentUris2.AuthorityManagementContacts.contentUri,
                                new String[]{"user_name"},
                                null, null, null);
                        // Logs how many authority-management contacts exist after this robot's
                        // sync, before moving on to the next one.
                        Log.d("FamilySync", "cursor.getCount() is: " + cursor.getCount());
                        cursor.close();
                        syncFamilies(syncManager, next);
                    }
                }
            });

        } else {
            Log.d("FamilySync", "完成sync family data");
        }
    }
}
