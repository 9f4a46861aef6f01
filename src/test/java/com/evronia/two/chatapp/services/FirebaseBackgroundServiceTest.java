/*
 * Checks two jobs of FirebaseBackgroundService: keeping a notification that counts the entries
 * under the signed-in user's Notifications node, and asking AlarmManager to restart the service
 * when its task is removed. The first test starts the service twice, adds and removes entries,
 * then destroys the service, checking notification 11 after each idle.
 */
package com.evronia.two.chatapp.services;

import static com.evronia.two.chatapp.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FirebaseBackgroundServiceTest {

    @Test
    public void notificationCountsEntriesUntilTheServiceStops() {
        DatabaseReference notifications = users().child(signIn("me")).child("Notifications");
        notifications.child("n1").setValue("hello");
        // The second start command must leave the count unchanged; it stays equal to the number of
        // entries, 3 here.
        ServiceController<FirebaseBackgroundService> service =
                Robolectric.buildService(FirebaseBackgroundService.class).create().startCommand(0, 1).startCommand(0, 2);
        // Entries written after the start are counted together with the one that was already
        // there.
        notifications.child("n2").setValue("hi");
        notifications.child("n3").setValue("hey");
        idle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(11);
        assertEquals("New messages: 3", notification.extras.getString(Notification.EXTRA_TEXT));
        notifications.child("n2").setValue(null);
        idle();
        // Removing one of three entries keeps the notification; it goes away only when no entries
        // remain.
        assertNotNull(shadowOf(manager).getNotification(11));
        notifications.child("n1").setValue(null);
        notifications.child("n3").setValue(null);
        idle();
        assertNull(shadowOf(manager).getNotification(11));
        // After destroy the listener is gone, so a later entry brings no notification back.
        service.destroy();
        notifications.child("n4").setValue("late");
        idle();
        assertNull(shadowOf(manager).getNotification(11));
    }

    @Test
    public void removingTheTaskSchedulesARestart() {
        FirebaseBackgroundService service = Robolectric.buildService(FirebaseBackgroundService.class).create().get();
        service.onTaskRemoved(new Intent());
        AlarmManager alarms = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to the intent it would fire, and that intent
        // names the service itself.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(FirebaseBackgroundService.class.getName(), restart.getComponent().getClassName());
    }
}
