// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which is not served here.
// No push server can be reached, so there is never a token.
package com.google.firebase.iid;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** No token: the device is not registered with Firebase. */
    public String getToken() {
        return null;
    }

    public void deleteInstanceId() throws IOException {
    }
}
