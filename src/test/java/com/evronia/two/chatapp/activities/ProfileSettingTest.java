/*
 * Robolectric tests for ProfileActivity and SettingActivity. profile(userId) starts a profile with
 * the "userid" extra and drains the looper so its one-time read has landed. A new activity is
 * built each time the test needs fresh data. The profile test checks the name choice, the bio and
 * the settings button. The settings tests check that the nickname checkbox loads and saves, and
 * that Save offline shows an error dialog, writes nothing and keeps the screen open.
 */
package com.evronia.two.chatapp.activities;

import static com.evronia.two.chatapp.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evronia.two.chatapp.R;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingTest {

    private ProfileActivity profile(String userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("userid", userId);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsPublicNameOrNicknameBioAndOwnSettings() {
        // A signed-in user is required, because ProfileActivity compares the shown id with the
        // current uid.
        String me = signIn("me");
        users().child("blip").setValue(user("blip", "blip", 0));
        // This replaces the "null" bio that user() stored.
        users().child("blip/bio").setValue("I glow");
        ProfileActivity activity = profile("blip");
        assertEquals("alien_blip", text(activity, R.id.profile_name));
        assertEquals("I glow", text(activity, R.id.profile_bio));
        // Another user's profile hides the settings button.
        assertEquals(View.GONE, activity.findViewById(R.id.open_setting_btn).getVisibility());

        users().child("blip/showNickname").setValue(true);
        // A new activity is needed here, because the first one read the record only once.
        assertEquals("blip", text(profile("blip"), R.id.profile_name));

        activity = profile(me);
        // The own bio is still the text "null", so the view stays empty.
        assertEquals("", text(activity, R.id.profile_bio));
        click(activity, R.string.settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsLoadAndSaveTheNicknameFlag() {
        String me = signIn("me");
        users().child(me + "/showNickname").setValue(true);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        CheckBox checkBox = activity.findViewById(R.id.checkBox2);
        // The checkbox must load the stored true value.
        assertTrue(checkBox.isChecked());
        checkBox.setChecked(false);
        click(activity, R.string.save);
        idle();
        // Save must write false and close the screen.
        assertEquals(false, read(users().child(me + "/showNickname")).getValue());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsOfflineShowTheErrorDialog() {
        String me = signIn("me");
        // The connection flag is set to false before SettingActivity starts.
        FirebaseDatabase.getInstance().getReference(".info/connected").setValue(false);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.checkBox2)).setChecked(true);
        click(activity, R.string.save);
        idle();
        // Save offline must show the error dialog, recognised by its ok_btn.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn));
        // A null value shows the offline save wrote nothing.
        assertNull(read(users().child(me + "/showNickname")).getValue());
        assertFalse(activity.isFinishing());
    }
}
