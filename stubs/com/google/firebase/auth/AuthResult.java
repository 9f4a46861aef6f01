/* Stand-in for Firebase's AuthResult (firebase-auth is not served here): the result of a sign-up. */
package com.google.firebase.auth;

public interface AuthResult {
}
