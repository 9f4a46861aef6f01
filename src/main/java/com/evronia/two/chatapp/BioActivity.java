/*
 * Saves the signed-in user's bio under Database/Users/<uid>/bio, then opens one of two screens.
 * onCreate must run first because it sets editText and dbReference. Each button handler reads the
 * text field, checks the connection, writes the bio, starts the next screen and finishes.
 * startQuestions opens IntroSliderActivity. noQuestions opens SuccessAccountCreatedActivity with
 * personSum set to 0. When offline, both show an error dialog and stay on this screen.
 */
package com.evronia.two.chatapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.evronia.two.chatapp.activities.IntroSliderActivity;
import com.evronia.two.chatapp.activities.SuccessAccountCreatedActivity;
import com.evronia.two.chatapp.utils._AlertDialogUse;
import com.evronia.two.chatapp.utils._InternetCheckConnection;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class BioActivity extends AppCompatActivity {
    Context context = this;
    DatabaseReference dbReference, connectedRef;
    String currentUser,bioTxt;
    EditText editText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bio);
        editText = findViewById(R.id.bio_edit_text);
        // getCurrentUser() is dereferenced without a check, so this screen needs a signed-in user.
        currentUser = FirebaseAuth.getInstance().getCurrentUser().getUid();
        dbReference = FirebaseDatabase.getInstance().getReference()
                .child("Database")
                .child("Users")
                .child(currentUser);
    }

    public void startQuestions(View view) {
        bioTxt = editText.getText().toString();
        // An empty field is stored as the literal string "null" rather than an empty value.
        if (bioTxt.isEmpty())
            bioTxt = "null";
        // The isOnline flag read next is a static on _InternetCheckConnection, so the branch
        // depends on what this call leaves there.
        _InternetCheckConnection.openInternetConnectedCheckStatus(context);
        if (_InternetCheckConnection.isOnline) {
            dbReference.child("bio")
                    .setValue(bioTxt);
            Intent intent = new Intent(context, IntroSliderActivity.class);
            startActivity(intent);
            // finish() removes this screen, so pressing back from the next screen does not return
            // here.
            finish();
        } else {
            _AlertDialogUse.ShowAlertDialogInternetError(context);
        }
    }

    public void noQuestions(View view) {
        bioTxt = editText.getText().toString();
        if (bioTxt.isEmpty())
            bioTxt = "null";

        _InternetCheckConnection.openInternetConnectedCheckStatus(context);
        if (_InternetCheckConnection.isOnline) {
            dbReference.child("bio")
                    .setValue(bioTxt);
            Intent intent = new Intent(context, SuccessAccountCreatedActivity.class);
            intent.putExtra("personSum", 0);
            startActivity(intent);
            finish();
        } else {
            _AlertDialogUse.ShowAlertDialogInternetError(context);
        }
    }
}
