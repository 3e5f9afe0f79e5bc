/*
 * Handles robot event intents one at a time on the service's worker thread, branching on the
 * intent action. Open and close events keep two things in step: a history table of open calls and
 * a saved last-call entry in preferences. The call details come from the notification center
 * provider. Hangup-style events are relayed as broadcasts only when CallerActivity is the top
 * activity, so they are dropped when no call screen is showing. Upload and recording events show a
 * toast, which is posted to the main looper.
 */
package com.teltario.robot.homecam.receiver;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.homecam.R;
import com.teltario.robot.homecam.activity.CallerActivity;
import com.teltario.robot.homecam.handler.DbAsyncQueryHandler;
import com.teltario.robot.homecam.utils.DateFormatUtils;
import com.teltario.robot.homecam.utils.HomecamPrefs;

import java.util.List;

/**
 * As an IntentService, it queues incoming intents and hands each one to onHandleIntent on a single
 * background thread, so two events never run at the same time.
 */
public class HomeCamReceiver extends IntentService {


    /**
     * Set again on every intent in onHandleIntent; openCall and removeOpenRecord do nothing while
     * it is still null.
     */
    private HomeCamDbHandler dbHandler = null;

    public HomeCamReceiver() {
        // The string passed here names the worker thread that runs onHandleIntent.
        super("HomeCamReceiver");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("HomeCam", "HomeCamReceiver, onHandleIntent");
        if (this != null) {
            // A new handler is built for each intent, bound to this service's content resolver.
            dbHandler = new HomeCamDbHandler(this.getContentResolver());
        }

        //user opened homecam: update db
        if (NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.name().equals(intent.getAction())) {
            Log.d("HomeCam", "NOTIFICATION_USER_OPEN_HOMECAM");
            // The caller id extra is stored both in preferences and in the inserted history row,
            // alongside the name and start time parsed from the notification.
            openCall(this, intent.getStringExtra("CALLER_CUSID"));
        }
        //user closed homecam: update db
        else if (NotificationHelper.RobotEvent.ACTION_HOMECAM_CLOSE.name().equals(intent.getAction())) {
            Log.d("HomeCam", "NOTIFICATION_USER_CLOSE_HOMECAM");
            // For a close event, the extra holds the start time of the call that ended; when it is
            // null or empty, nothing is changed.
            String extra = intent.getStringExtra("extra");
            if (TextUtils.isEmpty(extra)) {
                return;
            }
            if (extra.contains("/")) {
                // Start times are stored with dashes, so a slash-formatted time is converted
                // first; otherwise the delete and the preference comparison below would not match.
                extra = new DateFormatUtils().convertSlashToDash(extra);
            }
            //update db
            removeOpenRecord(extra);
            //update last status in pref
            if (HomecamPrefs.getHistoryLog(this)[2].equals(extra)) {
                HomecamPrefs.saveHistoryLog(this, "", "", "", "");
            }
        }
        //hang up homecam
        else if (NotificationHelper.RobotEvent.ACTION_HOMECAM_HANGUP.name().equals(intent.getAction())) {
            Log.d("HomeCam", "ACTION_HOMECAM_HANGUP");

            // Hangup and similar events matter only while a call screen is in front; otherwise
            // they are ignored.
            if (!isCallerOnTop()) {
                return;
            } else {
                Log.i("HomeCam", "hangup");
                Intent sendIntent = new Intent();
                // The caller id picks the action: "robot" gives ACTION_HOMECAM_HANGUP_FROM_ROBOT,
                // "sos" gives ACTION_HOMECAM_HANGUP_BY_SELF_SOS, and any other value, or none at
                // all, gives the plain ACTION_HOMECAM_HANGUP.
                String name = intent.getStringExtra("CALLER_CUSID");
                if (!TextUtils.isEmpty(name)) {
                    if (name.equals("robot")) {
                        sendIntent.setAction("ACTION_HOMECAM_HANGUP_FROM_ROBOT");
                    } else if (name.equals("sos")) {
                        sendIntent.setAction("ACTION_HOMECAM_HANGUP_BY_SELF_SOS");
                    } else {
                        sendIntent.setAction("ACTION_HOMECAM_HANGUP");
                    }
                } else {
                    sendIntent.setAction("ACTION_HOMECAM_HANGUP");
                }

                sendBroadcast(sendIntent);
            }

        }
        //zenbo is in dont disturb mode, hang up video chat
        else if (NotificationHelper.RobotEvent.ACTION_HOMECAM_TURN_ON_DONT_DISTURB_MODE.name().equals(intent.getAction())) {
            Log.d("HomeCam", "ACTION_HOMECAM_TURN_ON_DONT_DISTURB_MODE");

            if (!isCallerOnTop()) {
                return;
            } else {
                Log.i("HomeCam", "dont disturb mode");
                // The action is re-sent unchanged as a broadcast, so receivers on the call screen
                // can end the call.
                sendBroadcast(new Intent(NotificationHelper.RobotEvent.ACTION_HOMECAM_TURN_ON_DONT_DISTURB_MODE.name()));
            }

        }
        //oobe not complete
        else if (NotificationHelper.RobotEvent.ACTION_OOBE_NOT_COMPLETE.name().equals(intent.getAction())) {
            Log.d("HomeCam", "ACTION_OOBE_NOT_COMPLETE");
            if (!isCallerOnTop()) {
                return;
            } else {
                Log.d("HomeCam", "oobe not complete, hangup homecam");
                sendBroadcast(new Intent(NotificationHelper.RobotEvent.ACTION_OOBE_NOT_COMPLETE.name()));
            }
        }
        //zenbo is in android mode, hang up video chat
        else if (NotificationHelper.RobotEvent.ACTION_HOMECAM_ANDROID_MODE.name().equals(intent.getAction())) {
            Log.d("HomeCam", "ACTION_HOMECAM_ANDROID_MODE");
            if (!isCallerOnTop()) {
                return;
            } else {
                Log.d("HomeCam", "zenbo is android mode, hangup homecam");
                sendBroadcast(new Intent(NotificationHelper.RobotEvent.ACTION_HOMECAM_ANDROID_MODE.name()));
            }
        }
        //zenbo opens another app or migrates, hang up video chat
        else if (NotificationHelper.RobotEvent.ACTION_HOMECAM_DO_OTHER_APP.name().equals(intent.getAction())
                || NotificationHelper.RobotEvent.ACTION_DO_MIGRATION.name().equals(intent.getAction())) {
            Log.d("HomeCam", intent.getAction());
            if (!isCallerOnTop()) {
                return;
            } else {
                Log.d("HomeCam", "zenbo is do other app, hangup homecam");
                // Both other-app and migration events are re-sent under the single
                // ACTION_HOMECAM_DO_OTHER_APP action, so listeners handle them the same way.
                sendBroadcast(new Intent(NotificationHelper.RobotEvent.ACTION_HOMECAM_DO_OTHER_APP.name()));
            }
        }
        //zenbo is busy, hang up video chat
        else if (NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_BUSY.name().equals(intent.getAction())) {
            Log.d("HomeCam", "NOTIFICATION_HOMECAM_BUSY");
            if (!isCallerOnTop()) {
                return;
            } else {
                Log.d("HomeCam", "zenbo is busy, hangup homecam");
                Intent busyIntent = new Intent();
                // The original extra is forwarded unchanged. The type extra then picks the action:
                // "videophone" maps to NOTIFICATION_VIDEOPHONE_BUSY, and anything else, or no
                // type, maps to NOTIFICATION_HOMECAM_BUSY.
                busyIntent.putExtra("extra", intent.getStringExtra("extra"));
                String type = intent.getStringExtra("type");
                if (TextUtils.isEmpty(type)) {
                    busyIntent.setAction(NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_BUSY.name());
                } else {
                    if (type.equals("videophone")) {
                        busyIntent.setAction(NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_BUSY.name());
                    } else {
                        busyIntent.setAction(NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_BUSY.name());
                    }
                }

                sendBroadcast(busyIntent);
            }
        }
        //video / picture upload states: show toast
        else if (NotificationHelper.RobotEvent.ACTION_VIDEO_UPLOAD.name().equals(intent.getAction())
                || NotificationHelper.RobotEvent.ACTION_VIDEO_UPLOAD_FAILED.name().equals(intent.getAction())
                || NotificationHelper.RobotEvent.ACTION_VIDEO_UPLOAD_SUCCESS.name().equals(intent.getAction())
                || NotificationHelper.RobotEvent.ACTION_PICTURE_UPLOAD.name().equals(intent.getAction())
                || NotificationHelper.RobotEvent.ACTION_PICTURE_UPLOAD_FAILED.name().equals(intent.getAction())
                || NotificationHelper.RobotEvent.ACTION_PICTURE_UPLOAD_SUCCESS.name().equals(intent.getAction())) {
            Log.d("HomeCam", intent.getAction());
            // All six upload actions share one branch; showUploadToast picks the message text from
            // the action.
            showUploadToast(intent.getAction());
        } else if (NotificationHelper.RobotEvent.ACTION_HOMECAM_PARENT_CONTROL_MODE.name().equals(intent.getAction())) {
            Log.d("HomeCam", "ACTION_HOMECAM_PARENT_CONTROL_MODE");
            if (!isCallerOnTop()) {
                return;
            } else {
                Log.d("HomeCam", "zenbo is parent control mode, hangup homecam");
                sendBroadcast(new Intent(NotificationHelper.RobotEvent.ACTION_HOMECAM_PARENT_CONTROL_MODE.name()));
            }

        } else if (NotificationHelper.RobotEvent.ACTION_RECORD_FILE_TOO_SMALL.name().equals(intent.getAction())) {
            Log.d("HomeCam", intent.getAction());
            // Unlike the hangup events, this toast shows whether or not a call screen is on top.
            showUploadToast(intent.getAction());
        } else if (NotificationHelper.RobotEvent.NOTIFICATION_CAN_NOT_MOVE.name().equals(intent.getAction())) {
            Log.d("HomeCam", intent.getAction());
            if (!isCallerOnTop()) {
                return;
            } else {
                sendBroadcast(new Intent(NotificationHelper.RobotEvent.NOTIFICATION_CAN_NOT_MOVE.name()));
            }
        }

    }


    /**
     * Reads only the single most recent running task and compares its top activity class with
     * CallerActivity. It returns false when the task list is empty.
     */
    public boolean isCallerOnTop() {
        //if CallerActivity is on top
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(1);
        if (info.isEmpty() ||
                !info.get(0).topActivity.getClassName().equals(CallerActivity.class.getCanonicalName())) {
            //CallerActivity is not on top, no need to hangup homecam when receiving action
            return false;
        }
        return true;

    }

    /**
     * split "{userName}\n{startTime}" into its parts,
     * return null if the content has fewer than two lines
     */
    private String[] parseCallInfo(String content) {
        // Splitting "name\ntime" gives two parts. Content with three lines gives three parts, and
        // only the first two are used. A single line gives one part, which leads to null.
        String[] callInfo = content.split("\n");
        if (callInfo.length < 2) {
            return null;
        }
        if (callInfo[1].contains("/")) {
            callInfo[1] = new DateFormatUtils().convertSlashToDash(callInfo[1]);
        }
        return callInfo;
    }

    /**
     * Clears all open rows, then finds the newest open-call notification. It records that call
     * only if no last call is saved, or if the new start time is after the saved one, so an older
     * or repeated notification does not overwrite a newer entry.
     */
    private void openCall(Context context, String userID) {
        if (dbHandler != null) {
            //clear all open records first
            dbHandler.deleteRecord(null);
            // Unlike the queued delete, this query runs on the calling thread and returns before
            // the insert is queued.
            String content = dbHandler.queryLatestOpenContent(context);
            if (content != null) {
                String[] callInfo = parseCallInfo(content);
                if (callInfo == null) {
                    // Content that does not split into a name and a time is skipped, and both
                    // preferences and the table are left untouched.
                    return;
                }
                String[] historyLog = HomecamPrefs.getHistoryLog(context);
                if (TextUtils.isEmpty(historyLog[2])) {
                    HomecamPrefs.saveHistoryLog(context, userID, callInfo[0], callInfo[1], "open");
                    dbHandler.insertRecord(callInfo, userID);
                } else if (new DateFormatUtils().isFirstAfterSecond(callInfo[1], historyLog[2])) {
                    HomecamPrefs.saveHistoryLog(context, userID, callInfo[0], callInfo[1], "open");
                    dbHandler.insertRecord(callInfo, userID);
                }
            }
        }
    }

    /**
     * Removes only the open history row whose start time matches. When startTime is empty,
     * deleteRecord removes every open row instead.
     */
    private void removeOpenRecord(String startTime) {
        if (dbHandler != null) {
            dbHandler.deleteRecord(startTime);
        }
    }


    //===================database====================
    private class HomeCamDbHandler extends AsyncQueryHandler {
        /**
         * Source of the open-call notifications that queryLatestOpenContent scans.
         */
        private final Uri openRecordsUri = ContentUris2.NotificationCenter.contentUri;
        /**
         * Table that insertRecord and deleteRecord write to.
         */
        private final Uri historyUri = ContentUris2.HomecamHistory.contentUri;
        private final Uri settingsUri = ContentUris2.AuthorityManagementContacts.contentUri;

        public HomeCamDbHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        /**
         * query DB,
         * return the latest notification: {userName\nstartTime}
         */
        private synchronized String queryLatestOpenContent(Context context) {
            // Scans every notification with the open category and keeps the content whose parsed
            // start time ranks latest. Rows with null content or fewer than two lines are skipped.
            // The method returns null when the cursor is null or no row qualifies.
            Cursor cursor = null;
            String ret = null;
            ContentResolver cr = context.getContentResolver();
            // The category name is written into the selection in double quotes rather than passed
            // as a selection argument.
            String selection = "category = \""
                    + NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.name()
                    + "\"";
            String[] projection = new String[]{"content"};
            cursor = cr.query(openRecordsUri, projection, selection, null, null);

            String latestTime = null;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String content = cursor.getString(0);
                    String[] callInfo = content == null ? null : parseCallInfo(content);
                    if (callInfo != null && (latestTime == null
                            || new DateFormatUtils().isFirstAfterSecond(callInfo[1], latestTime))) {
                        // The first valid row sets latestTime. A later row replaces it only when
                        // DateFormatUtils ranks its time after the current latest.
                        latestTime = callInfo[1];
                        ret = content;
                    }
                }
            }
            // The cursor is closed before returning, whether or not any row matched.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            return ret;
        }

        private synchronized void insertRecord(String[] callInfo, String userID) {
            Log.d("HomeCam", "HomeCamReceiver.insertToDB()");
            ContentValues values = new ContentValues();
            DbAsyncQueryHandler.Operation operation = DbAsyncQueryHandler.Operation.insert;
            values.put("user_id", userID);
            values.put("name", callInfo[0]);
            values.put("start_time", callInfo[1]);
            values.put("status", "open");
            // The insert runs asynchronously. The Operation code is the token, with no cookie, so
            // the calling method does not wait for the row to be written.
            startInsert(operation.getCode(), null, historyUri, values);
        }


        private synchronized void deleteRecord(String startTime) {
            Log.d("HomeCam", "HomeCamReceiver.deleteToDB()");
            DbAsyncQueryHandler.Operation operation = DbAsyncQueryHandler.Operation.delete;
            // With no start time, every row still marked open is removed. With a start time, only
            // the open row carrying that exact value is removed.
            if (TextUtils.isEmpty(startTime)) {
                String whereString = "status=?";
                String[] whereArgs = new String[]{"open"};
                startDelete(operation.getCode(), null, historyUri, whereString, whereArgs);
            } else {
                // Only the start time goes in as a bound argument; the open status is written into
                // the where clause as a quoted literal.
                String whereString = "start_time=?"
                        + " AND "
                        + "status=\"open\"";

                startDelete(operation.getCode(), null, historyUri, whereString, new String[]{startTime});
            }
        }
    }

    //===================toast====================

    private void showUploadToast(String type) {
        // onHandleIntent runs on a background thread, so each toast is posted to the main looper.
        // Both failure actions share the same "try again later" message.
        if (NotificationHelper.RobotEvent.ACTION_VIDEO_UPLOAD.name().equals(type)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.hc_video_upload, Toast.LENGTH_LONG).show();
                }
            });
        } else if (NotificationHelper.RobotEvent.ACTION_VIDEO_UPLOAD_FAILED.name().equals(type)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.hc_upload_failed_try_again_later, Toast.LENGTH_LONG).show();
                }
            });
        } else if (NotificationHelper.RobotEvent.ACTION_VIDEO_UPLOAD_SUCCESS.name().equals(type)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.hc_saved_video, Toast.LENGTH_LONG).show();
                }
            });
        } else if (NotificationHelper.RobotEvent.ACTION_PICTURE_UPLOAD.name().equals(type)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.hc_picture_upload, Toast.LENGTH_LONG).show();
                }
            });
        } else if (NotificationHelper.RobotEvent.ACTION_PICTURE_UPLOAD_FAILED.name().equals(type)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.hc_upload_failed_try_again_later, Toast.LENGTH_LONG).show();
                }
            });
        } else if (NotificationHelper.RobotEvent.ACTION_PICTURE_UPLOAD_SUCCESS.name().equals(type)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.hc_saved_picture, Toast.LENGTH_LONG).show();
                }
            });
        } else if (NotificationHelper.RobotEvent.ACTION_RECORD_FILE_TOO_SMALL.name().equals(type)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Shown for ACTION_RECORD_FILE_TOO_SMALL. The same branch pattern applies: any
                    // action not listed here shows nothing.
                    Toast.makeText(getApplicationContext(), R.string.hc_record_for_more_than_1_second, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}
