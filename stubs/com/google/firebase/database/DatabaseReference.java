/* Stand-in for Firebase Realtime Database's reference (not served from a registry). */
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String child) {
        return new DatabaseReference(database, path.isEmpty() ? child : path + "/" + child);
    }

    public void setValue(Object value) {
        // Writes to memory only; Firebase also returns a Task.
        database.values.put(path, value);
    }
}
