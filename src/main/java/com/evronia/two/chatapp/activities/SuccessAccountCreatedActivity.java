/*
 * Shows a type result derived from the personSum count passed in the starting Intent, and on
 * confirmation stores that count in the user's record before opening HomeActivity. onCreate maps
 * the count to an image and a name, and exploreNowBtn checks connectivity before writing
 * personType and moving on.
 */
package com.evronia.two.chatapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evronia.two.chatapp.HomeActivity;
import com.evronia.two.chatapp.R;
import com.evronia.two.chatapp.utils._AlertDialogUse;
import com.evronia.two.chatapp.utils._InternetCheckConnection;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class SuccessAccountCreatedActivity extends AppCompatActivity {
DatabaseReference dbReference;
    Context context = this;
    DatabaseReference connectedRef;
    String currentUser;
    int sumPerson;
    ImageView type_img;
    TextView alien_type_name;
    LinearLayout type_result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_account_created);
        type_img = findViewById(R.id.type_img);
        alien_type_name = findViewById(R.id.alien_type_name);
        type_result = findViewById(R.id.type_result);
        // A missing extra defaults to 0, which falls in the first range.
        sumPerson = getIntent().getIntExtra("personSum", 0);
        // Counts below 5 and from 14 to 15 both show ether, 5 to 6 earth, 7 to 8 water, 9 to 11
        // fire and 12 to 13 air. For example, 10 fails the first three tests and stops at <= 11,
        // giving fire. Counts above 15 leave the layout's default image and text.
        if (sumPerson < 5) {
            type_img.setImageResource(R.mipmap.etherr);
            alien_type_name.setText(R.string.ether_alien);
        } else if (sumPerson <= 6) {
            type_img.setImageResource(R.mipmap.earth);
            alien_type_name.setText(R.string.earth_alien);
        } else if (sumPerson <= 8) {
            type_img.setImageResource(R.mipmap.water);
            alien_type_name.setText(R.string.water_alien);
        } else if (sumPerson <= 11) {
            type_img.setImageResource(R.mipmap.fire);
            alien_type_name.setText(R.string.fire_alien);
        } else if (sumPerson <= 13) {
            type_img.setImageResource(R.mipmap.air);
            alien_type_name.setText(R.string.air_alien);
        } else if (sumPerson <= 15) {
            type_img.setImageResource(R.mipmap.etherr);
            alien_type_name.setText(R.string.ether_alien);
        }
        currentUser = FirebaseAuth.getInstance().getCurrentUser().getUid();
        dbReference = FirebaseDatabase.getInstance().getReference().child("Database").child("Users").child(currentUser);
    }

    public void exploreNowBtn(View view) {
        // InternetStatus check
        _InternetCheckConnection.openInternetConnectedCheckStatus(context);

        if (_InternetCheckConnection.isOnline) {
            // Upload personType
        dbReference.child("personType").setValue(sumPerson);
        Intent intent = new Intent(context, HomeActivity.class);
        startActivity(intent);
        // Finishing removes this screen, so Back from HomeActivity does not return here.
        finish();
        } else {
            _AlertDialogUse.ShowAlertDialogInternetError(context);
        }


    }
}
