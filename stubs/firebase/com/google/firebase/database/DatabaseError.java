/*
 * Stand-in for the Firebase Realtime Database error, which is not served here. The in-memory tree
 * (see Tree) never refuses a read, so it makes no instance; the type is there for
 * ValueEventListener.onCancelled.
 */
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
