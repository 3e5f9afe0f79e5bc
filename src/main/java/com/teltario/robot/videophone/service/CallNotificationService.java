/*
 * Puts the service in the foreground with an ongoing "Calling" notification as soon as a client
 * binds. The notification shows the "contact_name" extra and, when a "launch_intent" extra is
 * present, opens that intent on tap. No binder is returned.
 */
package com.teltario.robot.videophone.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.teltario.robot.videophone.R;

public class CallNotificationService extends Service{
    @Override
    public IBinder onBind(Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.vp_asus_toby_incomingcall);
        builder.setContentTitle("Calling");
        builder.setContentText(intent.getStringExtra("contact_name"));
        Intent activityIntent = intent.getParcelableExtra("launch_intent");
        if (activityIntent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
            // extras with the latest launch intent. The fixed foreground id 1 likewise updates the
            // same notification on every bind.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        }
        Notification notification = builder.build();
        startForeground(1, notification);
        return null;
    }
}
