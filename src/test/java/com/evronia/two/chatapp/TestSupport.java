/*
 * Static helpers shared by the Robolectric tests. idle drains the main looper, and the database
 * helpers depend on it: read registers a one-time listener, drains the looper, then returns
 * whatever the callback stored. signIn creates an account and writes its record under users() with
 * the same values user() gives the other test users. setNetwork changes the active network that
 * connectivity checks see. click finds a view by its visible text and clicks it.
 */
package com.evronia.two.chatapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evronia.two.chatapp.models.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.Map;

/** Shared steps of the tests: the signed-in user, the database, connectivity and the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void idle() {
        // This runs only tasks due now; it does not move the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static DatabaseReference users() {
        return FirebaseDatabase.getInstance().getReference("Database/Users");
    }

    /** Creates and signs in an account with a user record, as sign-up leaves them. */
    public static String signIn(String name) {
        // The next line needs a current user at once, so account creation must finish within this
        // call.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(name + "@alien.com", "password1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // onlineTime is set to the current time, which differs between runs.
        users().child(uid).setValue(user(uid, name, System.currentTimeMillis()));
        return uid;
    }

    public static User user(String id, String name, long onlineTime) {
        return new User(id, "null", name, name + "@alien.com", "password1", "false", "null", onlineTime,
                "null", "alien_" + name, 0L);
    }

    /** A Messages entry from a friend. */
    public static Map<String, Object> message(String from, long timestamp) {
        Map<String, Object> message = new HashMap<>();
        message.put("user", from);
        message.put("message", "hello from " + from);
        // New messages start at status 0. HomeActivityTest expects Home to move it to 1 once the
        // message is copied.
        message.put("msgStatus", 0);
        message.put("timestamp", timestamp);
        return message;
    }

    public static DataSnapshot read(DatabaseReference ref) {
        // A one-element array lets the anonymous listener hand the snapshot back to this method.
        final DataSnapshot[] snapshot = new DataSnapshot[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        // This is null when the callback did not run during idle, or when onCancelled was called
        // instead.
        return snapshot[0];
    }

    public static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline, for example in
        // _InternetCheckConnection.isNetworkConnected.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Clicks the view that shows the given string, as a person would. */
    public static void click(Activity activity, int stringId) {
        // If no view shows the text, findText returns null and this call throws a
        // NullPointerException.
        findText(activity.getWindow().getDecorView(), activity.getString(stringId)).performClick();
    }

    private static View findText(View view, String text) {
        // contentEquals compares characters only, so styled text still matches. The search is
        // depth-first and stops at the first match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
