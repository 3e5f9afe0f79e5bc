/*
 * Routes a push message bundle by its keys. A "robot_notification" JSON payload becomes a system
 * notification. A bundle without "gcm_action" goes to this package's "gcm_event_request" service.
 * The rtc_phone_call, rtc_hangup_call and rtc_missing_call actions start a call, record a hangup
 * or forward a missed call, and other actions are ignored. A "hangup_call" set in the default
 * shared preferences links hangups and calls: a hangup that arrives before its call marks the
 * room, and the later call is dropped.
 */
package com.teltario.robotrtcsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.robotrtcsdk.event.HangupEvent;

import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class PushEventHandler {

    private static final String TAG = "PushEventHandler";

    public static void onMessageReceived(Context context, Bundle data) {
        for (String key : data.keySet()) {
            Object value = data.get(key);
            Log.d(TAG, String.format("%s %s (%s)", key,
                    value.toString(), value.getClass().getName()));
        }

        String robotNotification = data.getString("robot_notification");
        // When a notification is shown, handling returns early. When the JSON fails to parse, the
        // stack trace is printed and handling falls through to the gcm_action routing below.
        if (!TextUtils.isEmpty(robotNotification)) {
            try {
                JSONObject json = new JSONObject(robotNotification);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                // This is the default icon. It is replaced only when small_icon names a drawable
                // in this package, because getIdentifier returns 0 when no drawable matches.
                builder.setSmallIcon(R.drawable.ic_stat_name);

                String smallIcon = json.optString("small_icon");
                if (!TextUtils.isEmpty(smallIcon)) {
                    int icon = context.getResources().getIdentifier(smallIcon, "drawable", context.getPackageName());
                    if (icon != 0) {
                        builder.setSmallIcon(icon);
                    }
                }

                String title = json.optString("title");
                if (!TextUtils.isEmpty(title)) {
                    builder.setContentTitle(title);
                }

                String message = json.optString("message");
                if (!TextUtils.isEmpty(message)) {
                    builder.setContentText(message);
                }

                String largeMessage = json.optString("large_message");
                if (!TextUtils.isEmpty(largeMessage)) {
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(largeMessage));
                }

                String openUrl = json.optString("click_open_url");
                if (!TextUtils.isEmpty(openUrl)) {
                    // A tap opens the click_open_url link in a browsable activity. Component and
                    // selector are cleared so that only the VIEW action, the category and the URI
                    // choose the target.
                    Intent open = new Intent(Intent.ACTION_VIEW);
                    open.addCategory(Intent.CATEGORY_BROWSABLE);
                    open.setComponent(null);
                    open.setSelector(null);
                    open.setData(Uri.parse(openUrl));
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, open, 0);
                    builder.setContentIntent(pendingIntent);
                }

                builder.setPriority(Notification.PRIORITY_MAX);
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = builder.build();
                // The id is the hash of the JSON text, so an identical payload replaces its
                // earlier notification and a different payload adds a new one.
                notificationManager.notify(robotNotification.hashCode(), notification);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String action = data.getString("gcm_action");
        if (TextUtils.isEmpty(action)) {
            Log.d(TAG, "Pass GCM message to Zenbo Master");
            Intent intent = new Intent("gcm_event_request");
            intent.putExtras(data);
            intent.setPackage(context.getPackageName());
            Log.d(TAG, "Send to context: " + context);
            Log.d(TAG, "Send to packageName: " + context.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.startService(intent);
            } else {
                context.startService(intent);
            }
        } else {
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing room_name reads as empty, which skips both the suppression check and the
            // recording of a hangup.
            String roomName = data.getString("room_name", "");
            if (TextUtils.equals(action, "rtc_phone_call")) {
                if (!TextUtils.isEmpty(roomName)) {
                    // copy: the set returned by SharedPreferences must not be modified
                    Set<String> hangupCallList = new HashSet<String>(preference.getStringSet("hangup_call", new HashSet<String>()));
                    // A room found in the set was hung up before this call arrived, so the call is
                    // dropped and the room is removed from the set. Example: with {A, B} stored, a
                    // call for A saves {B} and starts nothing.
                    if (hangupCallList.remove(roomName)) {
                        Log.d(TAG, "already hang up.: ");

                        // clear hangup_list;
                        if (hangupCallList.size() > 10) {
                            // The set shrinks only here, after a match: with 12 rooms stored, a
                            // match leaves 11, which is more than 10, so the whole set is cleared.
                            hangupCallList.clear();
                        }
                        preference.edit().putStringSet("hangup_call", hangupCallList).apply();
                        return;
                    }
                }
                // Starts the call service with every extra of the push, addressed to this package.
                Intent intent = new Intent("audio_conversation_request");
                intent.putExtras(data);
                intent.setPackage(context.getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    context.startService(intent);
                } else {
                    context.startService(intent);
                }
            } else if (TextUtils.equals(action, "rtc_hangup_call")) {
                Log.d(TAG, "onMessageReceived: ");

                if (!TextUtils.isEmpty(roomName)) {
                    Set<String> hangupCallList = new HashSet<String>(preference.getStringSet("hangup_call", new HashSet<String>()));
                    hangupCallList.add(roomName);
                    preference.edit().putStringSet("hangup_call", hangupCallList).apply();
                }

                // Posted even when room_name is missing, with the empty string as the room.
                EventBus.getDefault().post(new HangupEvent(roomName));
            } else if (TextUtils.equals(action, "rtc_missing_call")) {
                // Forwarded with all extras, caller included, as a missing_call broadcast inside
                // this package (MissedCallReceiver).
                Intent intent = new Intent("missing_call");
                intent.putExtras(data);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        }
    }
}
