/*
 * The main screen after sign-in. It shows chats, explore and notifications tabs in
 * frame_container. It keeps the user's presence fields under Database/Users/<uid>, counts
 * Notifications entries on the first tab's badge and shows interstitial ads on a growing timer.
 * Every fragment swap goes through loadFragment, which waits for .info/connected; the tabs, the
 * try-again button and the back key all use it. currentUserId and onlineStatus are static and are
 * set in onCreate, so the static setOnlineStatus works only after onCreate has run. onDestroy
 * removes the timers and listeners that onCreate registers, and it starts the background service
 * that onCreate stops.
 */
package com.evronia.two.chatapp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evronia.two.chatapp.activities.ProfileActivity;
import com.evronia.two.chatapp.fragments.ChatFragment1;
import com.evronia.two.chatapp.fragments.ExploreFragment;
import com.evronia.two.chatapp.fragments.NotificationFragment;
import com.evronia.two.chatapp.services.FirebaseBackgroundService;
import com.evronia.two.chatapp.utils.LoadMsgAndFrindsOnSqlite;
import com.evronia.two.chatapp.utils._InternetCheckConnection;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationAdapter;
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;
import com.dd.processbutton.iml.ActionProcessButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.io.File;

import me.leolin.shortcutbadger.ShortcutBadger;

public class HomeActivity extends AppCompatActivity {
    LinearLayout internet_error;
    ActionProcessButton tryBtn;
    RelativeLayout container;
    /**
     * Static so the static setOnlineStatus can build the user's path; it is set in onCreate.
     */
    static String currentUserId;
    AHBottomNavigation bottomNavigation;
    Fragment fragment;
    Context context = this;
    /**
     * Taken from the custom action bar in onCreate; setOnlineStatus swaps its drawable between
     * online and offline.
     */
    public static ImageView onlineStatus;
    DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
    /**
     * Badge count for the chats tab: incremented for each Notifications child added, decremented
     * for each removed.
     */
    int iCounter = 0;
    Handler handlerOnlineTime;
    Runnable onlineRunnable;
    DatabaseReference dbReference;
    /**
     * Set to true only when loadFragment gets the tag "close" (from onBackPressed); while true,
     * the next back press leaves the activity.
     */
    boolean backDone = false;
    /**
     * Set to true in onCreate and onStart, and to false in onStop and onDestroy; public static so
     * other classes can read it.
     */
    public static boolean appRunning;
    private InterstitialAd mInterstitialAd;
    Handler handlerShowInterstitialAd;
    Runnable runnableShowInterstitialAd;
    /**
     * Delay before the next interstitial, in ms. The first show comes at 90 s; each run adds
     * 240000 ms, so the later gaps are 330 s, 570 s, 810 s, and so on.
     */
    int nextTime = 90000;
    MediaPlayer notificationSound;
    /**
     * Only compared against null and "null"; the image shown is read from my_profile_image.png in
     * the app's files directory.
     */
    public static String imgUriUser;
    public static File profileImgFile;
    /**
     * The user whose local copy this process has started. The copy's listeners stay for the whole
     * process, so a Home created again for the same user must not start a second one.
     */
    static String localCopyUserId;
    /** The swap listener of the newest loadFragment call, and the Notifications counter. */
    ValueEventListener connectedListener;
    ChildEventListener notificationsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        appRunning = true;
        internet_error = findViewById(R.id.internet_error);
        // getCurrentUser() is dereferenced without a check, so Home needs a signed-in user.
        currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // This runs before dbReference is assigned further down. It still works because
        // Handler.post queues the first heartbeat behind onCreate on the main thread, so
        // dbReference is set by the time the runnable runs.
        setOnlineTime();
        SharedPreferences sh_Pref = getSharedPreferences("userData", MODE_PRIVATE);
        getSupportActionBar().setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout._custom_action_bar);

        View view = getSupportActionBar().getCustomView();
        ImageView profileImg = view.findViewById(R.id.profile_image);
        onlineStatus = view.findViewById(R.id.online_status);
        imgUriUser = sh_Pref.getString("imgUri", null);
        // A missing key and the literal string "null" both mean no picture.
        if (imgUriUser == null || imgUriUser.equals("null")) {
            profileImg.setImageResource(R.drawable.user);
        } else {
            profileImgFile = new File(context.getFilesDir(), "my_profile_image.png");
            profileImg.setImageURI(Uri.fromFile(profileImgFile));
        }
        profileImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps while offline are ignored.
                if (_InternetCheckConnection.isNetworkConnected(context)) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("userid", currentUserId);
                    startActivity(intent);
                }
            }
        });
        // The notifications tab loads first, matching setCurrentItem(2) below; the tag strings
        // matter to loadFragment only when they equal "close".
        fragment = new NotificationFragment();
        loadFragment(fragment, "frag2");
        tryBtn = findViewById(R.id.try_again_internet);
        int[] tab_colors = getApplicationContext().getResources().getIntArray(R.array.tab_colors);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        AHBottomNavigationAdapter navigationAdapter = new AHBottomNavigationAdapter(this, R.menu.navigation);
        navigationAdapter.setupWithBottomNavigation(bottomNavigation, tab_colors);
        bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#434343"));
        bottomNavigation.setColored(true);
        // Positions follow the menu order used by the switch below: 0 chats, 1 explore, 2
        // notifications.
        bottomNavigation.setCurrentItem(2);
        bottomNavigation.setBehaviorTranslationEnabled(true);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.SHOW_WHEN_ACTIVE_FORCE);
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Each case builds a new fragment only when the current one is of another class,
                // so tapping the active tab again does nothing. The field is updated before the
                // swap, which may wait for a connection.
                switch (position) {
                    case 0:
                        if (!(fragment instanceof ChatFragment1)) {
                            fragment = new ChatFragment1();
                            loadFragment(fragment, "frag1");
                        }
                        break;
                    case 1:
                        if (!(fragment instanceof ExploreFragment)) {
                            fragment = new ExploreFragment();

                            loadFragment(fragment, "frag3");
                        }
                        break;
                    case 2:
                        if (!(fragment instanceof NotificationFragment)) {
                            fragment = new NotificationFragment();
                            loadFragment(fragment, "frag2");
                        }
                        break;
                }

                return true;
            }
        });
        dbReference = FirebaseDatabase.getInstance().getReference()
                .child("Database")
                .child("Users")
                .child(currentUserId);


        // Needs dbReference and bottomNavigation, so it must stay after both are assigned.
        loadNumOfNotification();
        // Copies the user's friends and messages into the local store that the chats tab lists,
        // once per user for as long as the process lives.
        if (!currentUserId.equals(localCopyUserId)) {
            // The static field survives a recreated Home but not a new process, so a new process
            // copies again.
            localCopyUserId = currentUserId;
            LoadMsgAndFrindsOnSqlite loadMsgAndFrinds = new LoadMsgAndFrindsOnSqlite();
            loadMsgAndFrinds.loadFrindsInitial(currentUserId, getApplicationContext());
            loadMsgAndFrinds.loadMessagesWhenOpeningApp(currentUserId, getApplicationContext());
        }

        // The background service runs only while Home does not: it is stopped here and started
        // again in onDestroy.
        if (isMyServiceRunning(FirebaseBackgroundService.class)) {
            Intent serviceIntent = new Intent(HomeActivity.this, FirebaseBackgroundService.class);
            stopService(serviceIntent);
        }
        mInterstitialAd = new InterstitialAd(getApplicationContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
        // After each closed ad, a new one starts loading so the next timer tick can show it.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

        });
        handlerShowInterstitialAd = new Handler();

        // Shows the interstitial periodically, each time with a longer delay
        runnableShowInterstitialAd = new Runnable() {
            @Override
            public void run() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
                // An ad that is not ready is skipped for this tick; the delay still grows, so the
                // next try is 240 s later than the last gap.
                nextTime += 240000;
                handlerShowInterstitialAd.postDelayed(this, nextTime);
            }
        };
        handlerShowInterstitialAd.postDelayed(runnableShowInterstitialAd, nextTime);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Presence is refreshed each time the screen becomes visible, and the launcher badge count
        // is cleared.
        if (_InternetCheckConnection.isNetworkConnected(context)) {
            setOnlineStatus(true);
        } else {
            setOnlineStatus(false);
        }
        ShortcutBadger.removeCount(context);
        appRunning = true;
    }

    /**
     * Only the tag "close" arms exit on the next back press; every other tag disarms it, including
     * a tap on a tab.
     */
    private void loadFragment(final Fragment fragment, String frag_tag) {
        if (frag_tag.equals("close")) {
            backDone = true;
        } else {
            backDone = false;
        }
        // An older swap listener would bring back the fragment it was given.
        if (connectedListener != null) connectedRef.removeEventListener(connectedListener);
        // Offline, nothing is swapped. The caller has already stored the new fragment in the
        // field, so internetReloadBtn can load it later.
        if (!_InternetCheckConnection.isNetworkConnected(context)) {
            internet_error.setVisibility(View.VISIBLE);
            setOnlineStatus(false);
        } else {
            // The swap waits for .info/connected to report true. The listener stays registered and
            // runs again on every later change in connection state, until the next loadFragment.
            connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    boolean connected = snapshot.getValue(Boolean.class);
                    if (connected) {
                        setOnlineStatus(true);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame_container, fragment);
                        // The callback can arrive after the activity's state has been saved. A
                        // plain commit() would throw IllegalStateException in that case.
                        transaction.commitAllowingStateLoss();
                        internet_error.setVisibility(View.GONE);
                    } else
                        {
                        internet_error.setVisibility(View.VISIBLE);
                        setOnlineStatus(false);
                    }
                }
                @Override
                public void onCancelled(DatabaseError error) {
                    internet_error.setVisibility(View.VISIBLE);
                    setOnlineStatus(false);
                }
            });
        }
    }
    /**
     * The button shows progress 1 while checking, 100 on success and -1 on failure.
     */
    public void internetReloadBtn(View view) {
        tryBtn.setProgress(1);
        if (!_InternetCheckConnection.isNetworkConnected(context)) {
            tryBtn.setProgress(-1);
        } else {
            // One answer for each tap.
            connectedRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    boolean connected = dataSnapshot.getValue(Boolean.class);
                    if (connected) {
                        tryBtn.setProgress(100);
                        // Re-runs loadFragment for the stored fragment, which registers a fresh
                        // swap listener. The tag "frag3" also clears backDone.
                        loadFragment(fragment,"frag3");
                        setOnlineStatus(true);
                        // Returns at once if the counter listener is already registered, so the
                        // badge is not counted twice.
                        loadNumOfNotification();
                    } else {
                        tryBtn.setProgress(-1);
                        setOnlineStatus(false);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    tryBtn.setProgress(-1);
                    setOnlineStatus(false);
                }
            });

        }
    }
    /**
     * Only the online case writes to the database, setting onlineTime to the server time and
     * online to "true". The offline case changes just the icon; online is set to "false" only in
     * onDestroy.
     */
    public static void setOnlineStatus(boolean status) {
        DatabaseReference dbReference = FirebaseDatabase.getInstance().getReference()
                .child("Database")
                .child("Users")
                .child(currentUserId);
        if (status) {
            onlineStatus.setImageResource(R.drawable.circle_online);
            dbReference.child("onlineTime")
                    .setValue(ServerValue.TIMESTAMP);
            dbReference.child("online")
                    .setValue("true");
        } else {
            onlineStatus.setImageResource(R.drawable.circle_offline);
        }
    }


    /**
     * Heartbeat: writes the server timestamp to onlineTime now and then every 60000 ms (one
     * minute) until onDestroy removes the runnable.
     */
    public void setOnlineTime() {
        handlerOnlineTime = new Handler();
        onlineRunnable = new Runnable() {
            public void run() {
                dbReference.child("onlineTime")
                        .setValue(ServerValue.TIMESTAMP);
                handlerOnlineTime.postDelayed(this, 60000);
            }
        };
        handlerOnlineTime.post(onlineRunnable);
    }

    public void loadNumOfNotification() {
        // The try-again button calls this again; the first listener already counts every entry.
        if (notificationsListener != null) return;
        // One MediaPlayer for the activity, released in onDestroy.
        notificationSound = MediaPlayer.create(context, R.raw.definite);

        Query notificationsDatabase = dbReference.child("Notifications");
        // onChildAdded fires first for each existing child and then for each new one. With three
        // stored notifications, the badge goes "1", "2", "3" and the sound plays three times on
        // opening.
        notificationsListener = notificationsDatabase.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                bottomNavigation.setNotification((++iCounter) + "", 0);
                if (iCounter == 0) {
                    AHNotification notification = new AHNotification();
                    bottomNavigation.setNotification(notification, 0);
                }
                notificationSound.start();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Going from 1 to 0 first shows "0", and then the empty AHNotification clears the
                // badge.
                bottomNavigation.setNotification((--iCounter) + "", 0);
                if (iCounter == 0) {
                    AHNotification notification = new AHNotification();
                    bottomNavigation.setNotification(notification, 0);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the user offline when Home is destroyed; onStop alone does not change this field.
        dbReference.child("online")
                .setValue("false");
        appRunning = false;
        handlerOnlineTime.removeCallbacks(onlineRunnable);
        // The background service takes over once Home is gone, unless it is already running.
        if (!isMyServiceRunning(FirebaseBackgroundService.class)) {
            Intent serviceIntent = new Intent(HomeActivity.this, FirebaseBackgroundService.class);
            startService(serviceIntent);
        }
        handlerShowInterstitialAd.removeCallbacks(runnableShowInterstitialAd);
        if (connectedListener != null) connectedRef.removeEventListener(connectedListener);
        // Removes the listener from the same Notifications path it was added to;
        // loadNumOfNotification in onCreate always sets it first.
        dbReference.child("Notifications").removeEventListener(notificationsListener);
        if (notificationSound != null) notificationSound.release();
    }

    @Override
    public void onBackPressed() {
        // From any tab, the first back press loads notifications with "close", and the second
        // leaves. The first press arms exit even when offline and nothing was swapped.
        if (backDone) {
            super.onBackPressed();
            finish();
        } else {
            fragment = new NotificationFragment();
            loadFragment(fragment, "close");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart sets the flag back to true when the screen returns.
        appRunning = false;
    }

    /**
     * Matches running services by fully qualified class name against the given class.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
