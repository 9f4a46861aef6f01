package com.evronia.two.chatapp.utils;

import android.content.Context;
import android.util.Log;

import com.evronia.two.chatapp.models.Message;
import com.evronia.two.chatapp.models.User;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Copies the user's Messages node from Firebase into the local SQLite database.
 */
public class LoadMsgAndFrindsOnSqlite {

    DatabaseReference messagesDatabase;

    // this method to call when user login at first time, to load all old
    // msgs to new device have user messages from database to device sqlite
    public void loadMessagesInitial(final String currentUserId, final Context context ){
        final _DBConnection dbConnection = new _DBConnection(context);
        // The "id" is the newest msgtime stored locally. Only strictly newer remote messages are
        // inserted: with a local newest of 1500, timestamp 1500 is skipped and 1501 is stored.
        final Long lastMessageId = dbConnection.getLastMessageId();
        // an empty local database means every message is new
        final long lastMessageTimestamp = lastMessageId == null ? 0 : lastMessageId;
        messagesDatabase = FirebaseDatabase.getInstance().getReference().child("Database").child("Users")
                .child(currentUserId).child("Messages");
        // Read once: the msgStatus writes below must not run the copy again.
        messagesDatabase.orderByChild("timestamp").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot myOldMsgs : dataSnapshot.getChildren()) {
                        final Message message = myOldMsgs.getValue(Message.class);
                            if(message.getTimestamp()> lastMessageTimestamp){
                                dbConnection.insertMessagesData(message);
                                // add msg status to opened
                                myOldMsgs.getRef().child("msgStatus").setValue(1);
                            }
                    }
                    // Per-child listening starts only after a pass over an existing node; an empty
                    // node never starts it.
                    loadMessagesWhenOpeningApp(currentUserId,context);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("taggemeesgesage" , "loadMessages(): messegesListener failed: " + databaseError.getMessage());
            }
        });
    }

    // this Method to call once to get all msgs from firebase after lest get from sqlite , and  add new coming msgs to SQLITE
    public void loadMessagesWhenOpeningApp(final String currentUserId, final Context context ){
        final _DBConnection dbConnection = new _DBConnection(context);
        final Long lastMessageId = dbConnection.getLastMessageId();
        // an empty local database means every message is new
        final long lastMessageTimestamp = lastMessageId == null ? 0 : lastMessageId;
        messagesDatabase = FirebaseDatabase.getInstance().getReference().child("Database").child("Users")
                .child(currentUserId).child("Messages");
        // onChildAdded first fires for every existing child in timestamp order, then for each new
        // one, so the threshold keeps already-stored messages out.
        messagesDatabase.orderByChild("timestamp").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    final Message message = dataSnapshot.getValue(Message.class);
                                if (message.getTimestamp() > lastMessageTimestamp) {
                                    dbConnection.insertMessagesData(message);
                                    // add msg status to opened
                                    dataSnapshot.getRef().child("msgStatus").setValue(1);
                                }
                        }
                }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    // this method to call when user login at first time, to load all old
    // friends to user device
    public void loadFrindsInitial(final String currentUserId, final Context context ){
        final _DBConnection dbConnection = new _DBConnection(context);
        dbConnection.getLastUserId();
        messagesDatabase = FirebaseDatabase.getInstance().getReference().child("Database").child("Users")
                .child(currentUserId).child("Messages");
        messagesDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot myOldMsgs : dataSnapshot.getChildren()) {
                        // A message names its sender; the friend is that sender's user record.
                        String senderId = myOldMsgs.getValue(Message.class).getUser();
                        // A friend already stored needs no read; this runs again on every change.
                        if (dbConnection.checkUserFounded(senderId)) continue;
                        FirebaseDatabase.getInstance().getReference().child("Database").child("Users").child(senderId)
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot userSnapshot) {
                                final User user = userSnapshot.getValue(User.class);
                                // Users are matched by id only; a null id counts as not found.
                                if(user != null && !dbConnection.checkUserFounded(user.getId())){ // if user not registerd in sqlite db
                                    dbConnection.insertFriendsData(user);
                                }
                            }
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Log.d("taggemeesgesage" , "loadFrindsInitial(): user lookup failed: " + databaseError.getMessage());
                            }
                        });
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("taggemeesgesage" , "loadMessages(): messegesListener failed: " + databaseError.getMessage());
            }
        });
    }
}
