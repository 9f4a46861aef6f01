/*
 * Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database is not served here):
 * a small working in-memory database, one tree per app process. Listeners are posted to the main
 * Looper. ".info/connected" is an ordinary location that starts as true.
 */
package com.google.firebase.database;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    /** The app process (its Application) that the tree belongs to; a new process starts empty. */
    private static Object process;

    final Map<String, Object> root = new TreeMap<>(Query.KEY_ORDER);
    final List<Query.Registration> registrations = new ArrayList<>();
    final Handler mainThread = new Handler(Looper.getMainLooper());

    private FirebaseDatabase() {
        Map<String, Object> info = new TreeMap<>(Query.KEY_ORDER);
        info.put("connected", true);
        root.put(".info", info);
    }

    public static synchronized FirebaseDatabase getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || process != app) {
            instance = new FirebaseDatabase();
            process = app;
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }
}
