/*
 * Stand-in for Firebase Storage, which no registry here serves: the bucket is a folder on disk,
 * the system property "firebase.storage.bucket" or else target/storage-bucket.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        // No FirebaseApp is needed, unlike Firebase, which throws without one.
        if (instance == null)
            instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("firebase.storage.bucket", "target/storage-bucket")));
    }
}
