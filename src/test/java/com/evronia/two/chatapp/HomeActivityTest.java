/*
 * Robolectric tests for HomeActivity. Before each test a MediaPlayer source is registered and a
 * fresh account "zorg" is signed in. home() builds and sets up the activity, then drains the main
 * looper so database callbacks have run before the assertions. The tests cover the online flag and
 * status dot, the default notes tab, the notifications counter, Back handling, the offline panel
 * and its retry button, listener cleanup on destroy, connectivity broadcasts, the note shown with
 * its image, and copying messages to the local tables.
 */
package com.evronia.two.chatapp;

import static com.evronia.two.chatapp.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.processbutton.iml.ActionProcessButton;
import com.evronia.two.chatapp.activities.ProfileActivity;
import com.evronia.two.chatapp.fragments.ChatFragment1;
import com.evronia.two.chatapp.fragments.NotificationFragment;
import com.evronia.two.chatapp.services.FirebaseBackgroundService;
import com.evronia.two.chatapp.utils._DBConnection;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String uid;

    @Before
    public void signedIn() {
        // The shadow player needs media info for this resource URI: a 250 ms duration and no
        // preparation delay, so the notification sound can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.definite),
                new ShadowMediaPlayer.MediaInfo(250, 0));
        uid = signIn("zorg");
    }

    private ActivityController<HomeActivity> home() {
        // setup() runs the activity through create, start and resume before the looper is drained.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        return controller;
    }

    /** Taps a tab of the bottom navigation as a person does. */
    public static void tapTab(HomeActivity activity, int position) {
        ((ViewGroup) activity.bottomNavigation.getChildAt(1)).getChildAt(position).performClick();
        // Runs work the click posted, so callers can assert on the fragment that was switched in.
        idle();
    }

    private int statusImage() {
        // Compares the resource id the status drawable was created from, not the drawable object.
        return shadowOf(HomeActivity.onlineStatus.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeKeepsTheUserOnlineOnTheNotesTab() {
        HomeActivity activity = home().get();
        // Starting Home must write the text "true" to online and also set onlineTime.
        assertEquals("true", read(users().child(uid).child("online")).getValue());
        assertNotNull(read(users().child(uid).child("onlineTime")).getValue());
        assertEquals(2, activity.bottomNavigation.getCurrentItem());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof NotificationFragment);
        assertEquals(R.drawable.circle_online, statusImage());

        // The profile image in the action bar's custom view must open the user's own profile.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.profile_image).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(uid, profile.getStringExtra("userid"));

        // the first interstitial try comes after 90 s, the next 240 s later than that
        shadowOf(Looper.getMainLooper()).idleFor(90, TimeUnit.SECONDS);
        // The value is in milliseconds: 90 000 plus 240 000 gives 330 000.
        assertEquals(330000, activity.nextTime);
    }

    @Test
    public void chatsBadgeCountsNotificationsUpAndDown() {
        DatabaseReference notifications = users().child(uid).child("Notifications");
        notifications.child("n1").setValue("hello");
        HomeActivity activity = home().get();
        // Notification n1 exists before Home starts, so it is counted at start.
        assertEquals(1, activity.iCounter);
        // The retry click comes before n2 is added, and the count must then be exactly 2. So a
        // retry while online must not count n1 a second time.
        activity.findViewById(R.id.try_again_internet).performClick();
        notifications.child("n2").setValue("hi");
        idle();
        assertEquals(2, activity.iCounter);
        // The new notification must play the sound through to its end.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(activity.notificationSound).getState());
        notifications.child("n1").setValue(null);
        notifications.child("n2").setValue(null);
        idle();
        // Deleting both entries brings the count back to 0, so removals count down as well.
        assertEquals(0, activity.iCounter);
    }

    @Test
    public void backShowsNotesThenExits() {
        HomeActivity activity = home().get();
        tapTab(activity, 0);
        // The first Back from the chats tab returns to the notes tab and keeps the activity open.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof NotificationFragment);
        activity.onBackPressed();
        // Back on the notes tab closes Home.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineShowsThePanelUntilTryAgainWorks() {
        setNetwork(false);
        HomeActivity activity = home().get();
        View panel = activity.findViewById(R.id.internet_error);
        ActionProcessButton tryAgain = activity.findViewById(R.id.try_again_internet);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(R.drawable.circle_offline, statusImage());
        tryAgain.performClick();
        // -1 is the button's error state: offline, so the retry fails and the panel stays.
        assertEquals(-1, tryAgain.getProgress());

        setNetwork(true);
        tryAgain.performClick();
        idle();
        // 100 is the button's completed state, reached once the network is back.
        assertEquals(100, tryAgain.getProgress());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(R.drawable.circle_online, statusImage());
    }

    @Test
    public void databaseDisconnectShowsThePanel() {
        HomeActivity activity = home().get();
        // The database's connection flag drops while the device network stays up. Home must still
        // show the panel and the offline dot.
        FirebaseDatabase.getInstance().getReference(".info/connected").setValue(false);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.internet_error).getVisibility());
        assertEquals(R.drawable.circle_offline, statusImage());
    }

    @Test
    public void destroyGoesOfflineAndStartsTheService() {
        ActivityController<HomeActivity> controller = home();
        tapTab(controller.get(), 0);
        // Home is destroyed while on the chats tab.
        controller.pause().stop().destroy();
        // nothing of the destroyed Home listens any more
        DatabaseReference connected = FirebaseDatabase.getInstance().getReference(".info/connected");
        // A connection toggle and a new notification are sent after destroy. Any listener left
        // behind would change the panel or iCounter.
        connected.setValue(false);
        connected.setValue(true);
        users().child(uid).child("Notifications/n1").setValue("hi");
        idle();
        assertEquals(0, controller.get().iCounter);
        // Destroy must write online back to "false".
        assertEquals("false", read(users().child(uid).child("online")).getValue());
        // Home must start FirebaseBackgroundService as it goes away.
        assertEquals(FirebaseBackgroundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void connectivityBroadcastsMoveTheOnlineStatus() {
        home();
        setNetwork(false);
        // No database change here: only the system connectivity broadcast moves the status dot.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(R.drawable.circle_offline, statusImage());
        setNetwork(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(R.drawable.circle_online, statusImage());
    }

    @Test
    public void notesTabShowsANoteAndItsImage() throws Exception {
        System.setProperty("firebase.storage.dir", folder.newFolder().getPath());
        Map<String, String> note = new HashMap<>();
        note.put("arabic", "\u0643\u0646 \u0644\u0637\u064a\u0641\u0627");
        note.put("english", "Be kind");
        FirebaseDatabase.getInstance().getReference("Database/Notes").child("n1").setValue(note);
        File image = folder.newFile();
        // The same file is uploaded as note0.jpg through note10.jpg, so any of those names
        // resolves.
        for (int i = 0; i <= 10; i++) {
            FirebaseStorage.getInstance().getReferenceFromUrl("gs://chatapp-notes.example/notes_images/note" + i + ".jpg")
                    .putFile(Uri.fromFile(image));
        }
        HomeActivity activity = home().get();
        // The English text must be shown as stored, and the Arabic one must equal the value put
        // into the note map.
        assertEquals("Be kind", ((TextView) activity.findViewById(R.id.note_english)).getText().toString());
        assertEquals(note.get("arabic"), ((TextView) activity.findViewById(R.id.note_arabic)).getText().toString());
        // the download address was found: Picasso shows its placeholder while it loads the file
        ImageView noteImage = activity.findViewById(R.id.note_image);
        assertEquals(R.drawable.loading_img, shadowOf(noteImage.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void messagesAreCopiedLocallyAndListedInChats() {
        users().child("blip").setValue(user("blip", "blip", 0));
        // The message starts with msgStatus 0 and comes from the user "blip".
        users().child(uid).child("Messages").child("m1").setValue(message("blip", 1500));

        ActivityController<HomeActivity> first = home();
        HomeActivity activity = first.get();
        _DBConnection db = new _DBConnection(activity);
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "messagesTable"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "friendsTable"));
        // After copying, Home moves msgStatus from 0 to 1.
        assertEquals(1L, read(users().child(uid).child("Messages/m1/msgStatus")).getValue());

        tapTab(activity, 0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ChatFragment1);
        ListView chats = activity.findViewById(R.id.chat_list);
        Map<?, ?> row = (Map<?, ?>) chats.getAdapter().getItem(0);
        // The row shows the friend's name "blip", not the publicName "alien_blip".
        assertEquals("blip", row.get("nickname"));
        assertEquals("hello from blip", row.get("message"));

        // Home opened again in the same process: a new message is still stored once
        first.pause().stop().destroy();
        HomeActivity again = home().get();
        users().child(uid).child("Messages").child("m2").setValue(message("blip", 1600));
        idle();
        // Two rows, not three: after Home is opened again, m1 is not copied a second time and m2
        // is copied once.
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "messagesTable"));
        tapTab(again, 0);
        // ChatFragment1 makes one row per entry of getMyAllFriends. Here that is one per stored
        // message, so two rows for the one friend.
        assertEquals(2, ((ListView) again.findViewById(R.id.chat_list)).getCount());
    }
}
