/*
 * SQLiteOpenHelper for a local database at version 1 with two tables: friendsTable keyed by userId
 * and messagesTable keyed by msgId, where msgId is the message timestamp as a string. Each insert
 * opens the writable database and closes it afterwards. The queries answer whether a friend is
 * stored, the newest msgtime, and the last friend row, and they build friend lists either from a
 * messages join or sorted by message count. Any version change drops both tables and recreates
 * them, which discards every stored row.
 */
package com.evronia.two.chatapp.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evronia.two.chatapp.models.Friend;
import com.evronia.two.chatapp.models.Message;
import com.evronia.two.chatapp.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class _DBConnection extends SQLiteOpenHelper {

    /**
     * Static, so it holds the context from the most recent constructor call across all instances.
     */
    static Context ctx;
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "AlienChatAppDB";



    public _DBConnection(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        ctx = context;
    }


    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_FRIENDS_TABLE = "CREATE TABLE friendsTable ( "
                + "   userId     STRING       PRIMARY KEY,"
                + "   nickname   STRING (255) NOT NULL,"
                + "   userImg    STRING,"
                + "   publicName STRING (255),"
                + "   email      STRING (255),"
                + "   status     STRING (255) );";

        // The insert statements below pass values by position, so they must follow this column
        // order.
        String CREATE_MESSAGES_TABLE = "CREATE TABLE messagesTable ( "
                + "   msgId     STRING  PRIMARY KEY,"
                + "   userId   STRING  NOT NULL,"
                + "   msgdirection   INT(2) NOT NULL,"
                + "   message    STRING,"
                + "   msgstatus  INT(2),"
                + "   msgtime INT"
                + ");";

        db.execSQL(CREATE_FRIENDS_TABLE);
        db.execSQL(CREATE_MESSAGES_TABLE);

    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS friendsTable");
        db.execSQL("DROP TABLE IF EXISTS messagesTable");
        // Create tables again
        onCreate(db);
    }

    public void insertFriendsData(User user){
        SQLiteDatabase db = this.getWritableDatabase();
        // A userId that is already stored breaks the primary key, and execSQL then throws
        // SQLException, so callers check checkUserFounded first.
        db.execSQL("INSERT INTO friendsTable VALUES(?,?,?,?,?,?);",
                new Object[]{user.getId(), user.getName(), user.getImage(), user.getPublicName(),
                        user.getEmail(), user.getOnline()});
        db.close();
    }
    public void insertMessagesData(Message message){
        SQLiteDatabase db = this.getWritableDatabase();
        // The timestamp doubles as the primary key, so two messages with the same timestamp
        // collide and the second insert throws SQLException.
        String messageId = String.valueOf(message.getTimestamp());
        // msgdirection 0: the copied messages are the received ones.
        db.execSQL("INSERT INTO messagesTable VALUES(?,?,?,?,?,?);",
                new Object[]{messageId, message.getUser(), 0, message.getMessage(),
                        message.getMsgStatus(), message.getTimestamp()});
        db.close();
    }

    public boolean checkUserFounded(String userId){
        String selectQuery = "select userId from friendsTable where userId == ?";
        int count = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        // a null id never matches a row
        if(userId == null) return false;
        Cursor cursor= db.rawQuery(selectQuery, new String[]{userId});
        count = cursor.getCount();
        cursor.close();
        // Any matching row counts, and userId is the primary key, so at most one row can match.
        if(count > 0) return true;
        return false;
    }

    /**
     * Returns the largest msgtime, not an id, or null when the table is empty; for stored times
     * 100 and 250 it returns 250.
     */
    public Long getLastMessageId(){
        Long lastMsgId = null;
        String selectQuery = "SELECT msgtime FROM messagesTable ORDER BY msgtime DESC LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor= db.rawQuery(selectQuery, null);
        if(cursor.moveToFirst())
            lastMsgId = cursor.getLong(0);
        cursor.close();
        return lastMsgId;
    }

    public String getLastUserId(){
        String lastUserId = null;
        String selectQuery = "SELECT userId FROM friendsTable";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor= db.rawQuery(selectQuery, null);
        // Yields whichever row the cursor returns last, since the query has no ORDER BY, or null
        // for an empty table.
        if(cursor.moveToLast())
            lastUserId = cursor.getString(0);
        cursor.close();
        return lastUserId;
    }

    public ArrayList<Friend> getMyAllFriends(){
        // The inner join yields one Friend per message: a friend with 3 messages appears 3 times,
        // and a friend with none is left out.
        String selectQuery = "SELECT m.message,f.userId,f.nickname,f.userImg,f.publicName FROM " +
                "messagesTable m INNER JOIN friendsTable f ON(m.userId =f.userId)";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor= db.rawQuery(selectQuery, null);
        ArrayList<Friend> arrayList = new ArrayList<>();
        while(cursor.moveToNext()){
            arrayList.add(new Friend(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4)));
        }
        cursor.close();
        return arrayList;
    }
    public ArrayList<Friend> getMyAllFriendsByNumMsgs(){
        String selectQuery = "SELECT f.userId,f.nickname,f.userImg,f.publicName FROM " +
                "friendsTable f ;";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor= db.rawQuery(selectQuery, null);
        Cursor msgCursor = null;
        ArrayList<Friend> arrayList = new ArrayList<>();
        // Lookups during the sort use the very Friend objects stored here.
        final HashMap<Friend, Integer> numMsgs = new HashMap<>();
        while(cursor.moveToNext()){
            String friendId = cursor.getString(0);
            // Rows with a null id are left out of the result.
            if(friendId == null) continue;
            selectQuery = "SELECT msgId FROM messagesTable where userId=?";
            msgCursor= db.rawQuery(selectQuery, new String[]{friendId});
            // null takes the place where getMyAllFriends passes the message text.
            Friend friend = new Friend(null, friendId, cursor.getString(1), cursor.getString(2), cursor.getString(3));
            numMsgs.put(friend, msgCursor.getCount());
            arrayList.add(friend);
            msgCursor.close();
        }
        cursor.close();
        Collections.sort(arrayList, new Comparator<Friend>() {
            @Override
            public int compare(Friend a, Friend b) {
                // Sorts in descending order: if a has 5 messages and b has 2, compare(a, b) = 2 −
                // 5 = −3, so a comes first.
                return numMsgs.get(b) - numMsgs.get(a);
            }
        });
        return arrayList;
    }

}
