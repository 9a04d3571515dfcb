/*
 * Stand-in for the Firebase Realtime Database (the database service is not part of this project).
 * Its content is a JSON file named by the Java system property "firebase.database"; none named
 * holds nothing.
 */
package com.google.firebase.database;

public final class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
