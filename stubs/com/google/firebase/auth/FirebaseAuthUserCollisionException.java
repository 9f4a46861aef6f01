/* Stand-in for Firebase's FirebaseAuthUserCollisionException (firebase-auth is not served here). */
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends Exception {

    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
