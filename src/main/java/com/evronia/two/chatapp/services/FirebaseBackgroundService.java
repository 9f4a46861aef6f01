/*
 * Keeps one live listener on the signed-in user's Database/Users/<uid>/Notifications node and
 * mirrors the number of entries there in a single status-bar notification and the launcher badge.
 * onStartCommand attaches the listener once, guarded by serviceRunning. Each added entry raises
 * the listener's msgCount and reposts notification id 11 with that count, while each removed entry
 * lowers it and cancels the notification at zero. onDestroy detaches the listener, and
 * onTaskRemoved schedules a one-shot restart of the service one second later through AlarmManager.
 */
package com.evronia.two.chatapp.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.evronia.two.chatapp.HomeActivity;
import com.evronia.two.chatapp.R;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import me.leolin.shortcutbadger.ShortcutBadger;

public class FirebaseBackgroundService extends Service {

	/**
	 * Stays null until the first start attaches it, which is why onDestroy checks it before
	 * detaching.
	 */
	private ChildEventListener notificationsListener = null;

	DatabaseReference connectedRef;
    DatabaseReference dbReference;

    /**
     * Requires a signed-in user, because FirebaseAuth.getCurrentUser() returns null otherwise and
     * getUid() would then be called on null.
     */
    String currentUser ;
    Context context = this;
    int cout =0;
    int startCount=0;

    /**
     * Becomes true only after the listener is attached; a new service instance starts at false.
     */
    boolean serviceRunning=false;
	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

        // Incremented before the guard, so it also counts starts that are ignored.
        startCount++;
        // A later start keeps the listener of the first one, so no entry is counted twice.
        if (serviceRunning) return Service.START_NOT_STICKY;
        // Firebase is initialized before the FirebaseAuth and FirebaseDatabase instances are taken
        // below.
        FirebaseApp.initializeApp(context);
        currentUser= FirebaseAuth.getInstance().getCurrentUser().getUid();
        dbReference = FirebaseDatabase.getInstance().getReference().child("Database").child("Users")
                .child(currentUser).child("Notifications");

		// Posts a notification for each new entry and clears it when one is removed
		notificationsListener = new ChildEventListener() {
			// Per-listener count of entries: attaching fires onChildAdded once for every existing
			// child, so with 3 stored entries the count reaches 3 before any new one arrives.
			int msgCount =0;

			@Override
			public void onChildAdded(DataSnapshot dataSnapshot, String previousChild) {
                // Pre-increment, so the first entry is shown as 1, not 0.
                postNotif(++msgCount);
			}
			@Override
			public void onChildChanged(DataSnapshot dataSnapshot, String previousChild) {
			}
			@Override
			public void onChildRemoved(DataSnapshot dataSnapshot) {
                // The notification is cleared once no entry remains.
                msgCount--;
                if (msgCount == 0) removeNotif();
			}
			@Override
			public void onChildMoved(DataSnapshot dataSnapshot, String previousChild) {}

			@Override public void onCancelled(DatabaseError databaseError) {
				Log.e("testTag", "errrorrrr" +databaseError.getMessage());
			}
		};
		dbReference.addChildEventListener(notificationsListener);
        serviceRunning=true;

		// START_NOT_STICKY means the system does not recreate the service after killing it; only a
		// new start, such as the alarm from onTaskRemoved, brings it back.
		return Service.START_NOT_STICKY;
	}
    private void postNotif(int notifNum){

        // A count of 0 posts nothing.
        if(notifNum!=0){
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Context context = getApplicationContext();
            Intent notificationIntent = new Intent(context, HomeActivity.class);
            // Tapping the notification opens HomeActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, 0);
            Bitmap picture = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.alien_chat_icon_only2_notif);

            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_new_message)
                    .setContentTitle(getResources().getString(R.string.notification_out_title))
                    .setContentText(getResources().getString(R.string.notification_out_text) + notifNum)
                    .setLargeIcon(picture)
                    .setContentIntent(contentIntent);

                    Notification notification = builder.build();

            notification.defaults |= Notification.DEFAULT_SOUND;
            // Use the default vibration pattern.
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            // Reusing id 11 replaces the earlier notification, so only the latest count is
            // visible.
            mNotificationManager.notify(11, notification);
            // The badge shows the same number as the notification text.
            ShortcutBadger.applyCount(context, notifNum);
            ShortcutBadger.applyNotification(getApplicationContext(), notification, notifNum);
        }

    }
    private void removeNotif(){
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 11 is the one postNotif uses.
        notificationManager.cancel(11);
    }

	@Override
	public void onDestroy() {
		// Detaching stops callbacks from posting notifications after the service is gone.
		if (notificationsListener != null) dbReference.removeEventListener(notificationsListener);
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Toast.makeText(context,"task removed",Toast.LENGTH_SHORT).show();

		// The explicit class and package make the restart intent target this service only.
		Intent restartService = new Intent(getApplicationContext(),this.getClass());
		restartService.setPackage(getPackageName());
		// FLAG_ONE_SHOT allows the PendingIntent to be sent a single time.
		PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(),1,restartService,PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Service.ALARM_SERVICE);
		// ELAPSED_REALTIME counts from boot and does not wake a sleeping device; the restart fires
		// 1000 ms after the task is removed.
		alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000,restartServicePI);
		super.onTaskRemoved(rootIntent);
	}
}
