/* Stand-in for Firebase's UploadTask (firebase-storage is not served here): holds the snapshot type of an upload. */
package com.google.firebase.storage;

public class UploadTask {

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
