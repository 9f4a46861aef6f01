/*
 * Picks one note at random from the Notes node of the Firebase Realtime Database and shows its
 * Arabic and English text. It also loads one of eleven numbered images from Firebase Storage into
 * the image view and requests a banner ad. The note read and the image download are separate
 * callbacks started from onCreateView, so either may finish first, and a failure in one does not
 * stop the other.
 */
package com.evronia.two.chatapp.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evronia.two.chatapp.R;
import com.evronia.two.chatapp.models.Note;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class NotificationFragment extends Fragment {


    ImageView imageView;
    TextView noteArabic,noteEnglish;
    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
            .child("Database").child("Notes");
    FirebaseStorage storage = FirebaseStorage.getInstance();
    /**
     * Saved from the inflated view so that the Picasso calls, which run later inside callbacks,
     * have a context.
     */
    Context context;
    private AdView mAdView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        imageView = view.findViewById(R.id.note_image);
        noteArabic = view.findViewById(R.id.note_arabic);
        noteEnglish = view.findViewById(R.id.note_english);
        context = view.getContext();
        // A one-element array lets the anonymous listener store the chosen note, since captured
        // locals must be effectively final.
        final Note[] showNote = new Note[1];

        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Math.random() is below 1, so the index lies between 0 and count-1. With 4
                    // notes and a draw of 0.8 it is (int) 3.2 = 3, the fourth child.
                    int randomNoteId = (int) (Math.random() * dataSnapshot.getChildrenCount()
                            % dataSnapshot.getChildrenCount());
                    // Starting at -1 lets the pre-increment give the first child index 0.
                    int count = -1;

                    for (DataSnapshot myNote : dataSnapshot.getChildren()) {
                        if (randomNoteId == ++count) {
                            showNote[0] = myNote.getValue(Note.class);
                            break;
                        }
                    }
                    noteArabic.setText(showNote[0].getArabic());
                    noteEnglish.setText(showNote[0].getEnglish());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("TagError",databaseError.getMessage());
            }
        });
        // Yields 0 to 10, so the file requested ranges from note0.jpg to note10.jpg.
        final int randomImg = (int) (Math.random()*11 );

        storage.getReferenceFromUrl("gs://chatapp-notes.example/" +
                "notes_images/note"+randomImg+".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(final Uri uri) {
                        // try the cached image first, then fall back to the network
                        Picasso.with(context)
                                .load(uri.toString())
                                .networkPolicy(NetworkPolicy.OFFLINE)
                                .fit()
                                .placeholder(R.drawable.loading_img)
                                .into(imageView, new Callback() {
                                    // Nothing more is needed once the cached copy has loaded.
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {
                                        // This network retry shows note8 if it also fails.
                                        Picasso.with(context)
                                                .load(uri.toString()).fit()
                                                .placeholder(R.drawable.loading_img)
                                                .error(R.drawable.note8)
                                                .into(imageView);
                                    }
                                });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // A failed URL lookup is only logged, and the image view is left
                        // unchanged.
                        Log.e("tagError",exception.getMessage());
                    }
                });
        mAdView = view.findViewById(R.id.adView);
        // A default request with no extra targeting is sent for the banner in the layout.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        return view;
    }



    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
