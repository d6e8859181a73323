/* Stand-in for Firebase Realtime Database's reference (not served from a registry). */
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /** The child reference. */
    public DatabaseReference a(String child) {
        return new DatabaseReference(database, path.isEmpty() ? child : path + "/" + child);
    }

    /** Sets the value. */
    public void a(Object value) {
        database.values.put(path, value);
    }
}
