/*
 * Stand-in for the Firebase Realtime Database listener interface, which is not served here; the
 * in-memory tree (see Tree) calls it on the main thread.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
