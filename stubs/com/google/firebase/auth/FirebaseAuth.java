/*
 * Stand-in for Firebase Authentication (firebase-auth is not served here): a plain sign-in in memory,
 * one per app process. Creating an account signs it in under a new uid; an email that already has an
 * account fails with FirebaseAuthUserCollisionException.
 */
package com.google.firebase.auth;

import android.app.ActivityThread;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    /** The app process (its Application) that the accounts belong to. */
    private static Object process;

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || process != app) {
            instance = new FirebaseAuth();
            process = app;
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException(
                    "The email address is already in use by another account."));
        }
        currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        accounts.put(email, currentUser);
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }
}
