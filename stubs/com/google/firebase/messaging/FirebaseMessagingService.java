// Stand-in for the Firebase Cloud Messaging service base class (firebase-messaging), which is not served here.
// No message ever arrives from a server; a subclass's onMessageReceived runs only when called directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
