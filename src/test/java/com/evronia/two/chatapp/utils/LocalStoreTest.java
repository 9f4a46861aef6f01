/*
 * Checks _DBConnection, the SQLite store, together with LoadMsgAndFrindsOnSqlite, which copies the
 * signed-in user's Messages into that store. One test loads messages and checks the copy and later
 * additions; the other inserts rows directly and checks the friend ranking and the last user id.
 */
package com.evronia.two.chatapp.utils;

import static com.evronia.two.chatapp.TestSupport.*;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.evronia.two.chatapp.models.Friend;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The SQLite copy of the user's Messages: what the chats tab rests on. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    private final _DBConnection db = new _DBConnection(RuntimeEnvironment.getApplication());

    private long rows(String table) {
        // queryNumEntries counts the rows without the test having to manage a cursor.
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table);
    }

    @Test
    public void initialLoadCopiesEachMessageOnce() {
        String me = signIn("me");
        DatabaseReference messages = users().child(me).child("Messages");
        messages.child("m1").setValue(message("blip", 1000));
        messages.child("m2").setValue(message("blip", 2000));
        new LoadMsgAndFrindsOnSqlite().loadMessagesInitial(me, RuntimeEnvironment.getApplication());
        idle();
        assertEquals(2, rows("messagesTable"));
        // Copying also marks the message in the database: its msgStatus reads 1 afterwards.
        assertEquals(1L, read(messages.child("m2/msgStatus")).getValue());
        // m3 arrives after the initial load and is still copied, so the loader keeps listening
        // after its first pass.
        messages.child("m3").setValue(message("zap", 3000));
        idle();
        assertEquals(3, rows("messagesTable"));
        // The message's time, 3000, is stored as text in msgId, which is how the row is found; its
        // msgdirection is 0.
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT msgdirection FROM messagesTable WHERE msgId = ?",
                new String[]{"3000"});
        cursor.moveToFirst();
        assertEquals(0, cursor.getInt(0));
        cursor.close();
    }

    @Test
    public void friendsComeMostMessagesFirstAndTheLastUserIsTheLast() {
        db.insertFriendsData(user("few", "few", 0));
        db.insertFriendsData(user("many", "many", 0));
        db.insertFriendsData(user("none", "none", 0));
        long time = 1;
        for (String from : new String[]{"few", "many", "many"}) {
            // Raw six-column inserts with the sender in the second column: "few" sends one
            // message, "many" two and "none" none, so the ranking is many, few, none.
            db.getWritableDatabase().execSQL("INSERT INTO messagesTable VALUES(?,?,?,?,?,?)",
                    new Object[]{String.valueOf(time), from, 0, "hi", 0, time++});
        }
        ArrayList<Friend> friends = db.getMyAllFriendsByNumMsgs();
        assertEquals(3, friends.size());
        assertEquals("many", friends.get(0).getNickname());
        assertEquals("few", friends.get(1).getNickname());
        // "none" is both the friend inserted last and the one with no messages.
        assertEquals("none", db.getLastUserId());
    }
}
