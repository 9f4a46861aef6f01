/* Stand-in for com.google.firebase.FirebaseApp (firebase-common is not served here): the stubs need no set-up. */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private FirebaseApp() {
    }

    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
