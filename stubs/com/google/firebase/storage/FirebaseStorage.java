/*
 * Stand-in for Firebase Storage (firebase-storage is not served here): a small working file store.
 * Objects are files under the folder named by the system property "firebase.storage.dir" (default:
 * firebase-storage in the temporary folder), one sub-folder per bucket.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    static final String DEFAULT_BUCKET = "default";

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    public StorageReference getReference() {
        return new StorageReference(new File(folder(), DEFAULT_BUCKET));
    }

    /** A reference from a "gs://bucket/path" address. */
    public StorageReference getReferenceFromUrl(String url) {
        if (!url.startsWith("gs://")) throw new IllegalArgumentException("Not a gs:// address: " + url);
        return new StorageReference(folder()).child(url.substring("gs://".length()));
    }

    private static File folder() {
        return new File(System.getProperty("firebase.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath()));
    }
}
