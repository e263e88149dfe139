/*
 * Stand-in for the Firebase Realtime Database, which is not served here: an in-memory tree in the
 * app's process. Every instance and reference works on the same process-wide tree (see Tree).
 */
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * The tree lives in memory for as long as the process; there is no disk copy to switch on.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }

    /**
     * Takes the path after the host: "https://host/a/b" refers to node a/b.
     */
    public DatabaseReference getReferenceFromUrl(String url) {
        int scheme = url.indexOf("://");
        int slash = url.indexOf('/', scheme < 0 ? 0 : scheme + 3);
        return new DatabaseReference(slash < 0 ? "" : url.substring(slash + 1));
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }

    /**
     * For tests and runs: empties the tree and drops every listener, so the next one starts from
     * an empty database.
     */
    public static void reset() {
        Tree.reset();
    }
}
