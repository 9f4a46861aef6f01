/*
 * Shows one user's profile, chosen by the "userid" extra. onCreate hides the settings button
 * unless that id is the signed-in user's uid. It then reads Database/Users/<id> once and fills the
 * name, bio and picture from the snapshot. Later changes to the record do not reach an open
 * screen, because the listener fires only once. openSettingBtn opens SettingActivity and can only
 * be reached from the signed-in user's own profile.
 */
package com.evronia.two.chatapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evronia.two.chatapp.R;
import com.evronia.two.chatapp.models.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

/**
 * Shows the user given by the "userid" extra: the nickname when that user chose to show it, else
 * the publicName, the bio and the picture. The own profile also leads to the settings.
 */
public class ProfileActivity extends AppCompatActivity {
    Context context = this;
    DatabaseReference dbReference;
    TextView profileName, profileBio;
    ImageView profileImg;
    String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        profileName = findViewById(R.id.profile_name);
        profileBio = findViewById(R.id.profile_bio);
        profileImg = findViewById(R.id.profile_img);
        // The extra must be present and a user must be signed in; otherwise the comparison below
        // throws.
        userId = getIntent().getStringExtra("userid");
        Button settingBtn = findViewById(R.id.open_setting_btn);
        if (!userId.equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
            settingBtn.setVisibility(View.GONE);
        }
        dbReference = FirebaseDatabase.getInstance().getReference().child("Database").child("Users").child(userId);
        // A single-value listener reads the record once and is then removed.
        dbReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                // A missing record leaves the views as the layout defines them.
                if (user == null) return;
                // The flag is read from the raw snapshot because User has no field for it. A
                // missing value or one that is not a boolean counts as false.
                boolean showNickname = Boolean.TRUE.equals(dataSnapshot.child("showNickname").getValue());
                // For example, name "blip" is shown when the flag is true, and publicName
                // "alien_blip" when it is not.
                profileName.setText(showNickname ? user.getName() : user.getPublicName());
                // BioActivity stores an empty bio as the text "null".
                if (user.getBio() != null && !user.getBio().equals("null")) {
                    profileBio.setText(user.getBio());
                }
                // The same "null" text marks a user without a picture, so the default image is
                // shown.
                if (user.getImage() == null || user.getImage().equals("null")) {
                    profileImg.setImageResource(R.drawable.user);
                } else {
                    // Picasso shows the default image until the download finishes.
                    Picasso.with(context).load(user.getImage()).placeholder(R.drawable.user).into(profileImg);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure the error is only logged, and the views keep their layout contents.
                Log.e("tagError", databaseError.getMessage());
            }
        });
    }

    public void openSettingBtn(View view) {
        startActivity(new Intent(context, SettingActivity.class));
    }
}
