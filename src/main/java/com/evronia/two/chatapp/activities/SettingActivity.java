/*
 * Shows and saves the current user's showNickname choice, kept in their record under
 * Database/Users/<uid>. onCreate reads the record once and ticks the checkbox from it.
 * saveSettingBtn first checks the Realtime Database connection state, then writes the checkbox
 * value and closes the screen.
 */
package com.evronia.two.chatapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.evronia.two.chatapp.HomeActivity;
import com.evronia.two.chatapp.R;
import com.evronia.two.chatapp.utils._AlertDialogUse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class SettingActivity extends AppCompatActivity {
DatabaseReference dbReference;
Context context = this;
    DatabaseReference connectedRef;
    String currentUser;
    CheckBox settingCB;
    Spinner spinnerTheme;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        settingCB = findViewById(R.id.checkBox2);
        currentUser = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // .info/connected is the Firebase client's own flag for whether it currently has a
        // connection to the database server.
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        // The record path is keyed by the signed-in user's uid.
        dbReference = FirebaseDatabase.getInstance().getReference().child("Database").child("Users").child(currentUser);
        HomeActivity.appRunning = true;
        dbReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.child("showNickname").exists()) {
                    // The value is turned into text and parsed, so a stored true, as a boolean or
                    // as the string "true" in any case, ticks the box and anything else leaves it
                    // unticked; a missing child keeps the layout's default.
                    settingCB.setChecked(Boolean.valueOf(String.valueOf(dataSnapshot.child("showNickname").getValue())));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public void saveSettingBtn(View view) {
        // Captured before the asynchronous read, so the saved value is the one shown when the
        // button was pressed.
        final boolean showNick = settingCB.isChecked();
        connectedRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                // When offline, nothing is written; an error dialog is shown and the screen stays
                // open.
                if (connected) {
                    dbReference.child("showNickname").setValue(showNick);
                    finish();
                } else {
                    _AlertDialogUse.ShowAlertDialogInternetError(context);
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
                _AlertDialogUse.ShowAlertDialogInternetError(context);
            }
        });
    }
}
