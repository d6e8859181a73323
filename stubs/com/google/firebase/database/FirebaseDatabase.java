/* Stand-in for Firebase Realtime Database (not served from a registry): keeps written values in memory by path. */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    /**
     * Flat: writing a path keeps child entries, which Firebase replaces.
     */
    public final Map<String, Object> values = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    /** The root reference. */
    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}
