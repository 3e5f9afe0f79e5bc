// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which is not served here.
// Topic subscriptions have no server to go to and are dropped.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
    }
}
