/*
 * Stand-in for a Firebase Realtime Database reference, which is not served here: a path into the
 * in-memory tree of this process (see Tree).
 */
package com.google.firebase.database;

public class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = Tree.normalize(path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path + "/" + pathString);
    }

    /**
     * Stores the value at this node: null removes the node; a Map, String, Number or Boolean is
     * stored as it is; any other object is stored as its fields (through Gson).
     */
    public void setValue(Object value) {
        Tree.set(path, value);
    }

    /**
     * The listener gets the node's current value at once and again after every change of it.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Tree.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Tree.removeListener(path, listener);
    }
}
