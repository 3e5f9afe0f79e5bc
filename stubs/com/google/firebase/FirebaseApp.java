// Stand-in for Firebase (com.google.firebase:firebase-common), which is not served here.
// Only the member the app calls; there is no Firebase project, so no app is made.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private FirebaseApp() {
    }

    /** Returns null, as the real call does when no Firebase options are configured. */
    public static FirebaseApp initializeApp(Context context) {
        return null;
    }
}
