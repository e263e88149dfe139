/*
 * Stand-in for FirebaseApp, which is not served here. The database stand-in beside it
 * (com.google.firebase.database) is an in-memory tree in the app's process and needs no
 * project settings, so initializing only hands out the one app object.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
