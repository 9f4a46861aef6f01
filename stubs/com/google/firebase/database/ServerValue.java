/* Stand-in for Firebase's ServerValue (firebase-database is not served here): the TIMESTAMP placeholder. */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
