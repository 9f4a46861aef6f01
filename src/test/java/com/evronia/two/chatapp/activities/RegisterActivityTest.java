/*
 * Drives RegisterActivity under Robolectric through each sign-up path and checks what the path
 * leaves behind: the stored user record, the saved uid preference, the next started activity,
 * toasts, dialogs and field errors. Each test builds a fresh activity with open(), then fills and
 * submits the form through signUp(). signUp() idles the main looper so that the account, database
 * and upload callbacks have finished before the assertions run. The picture test needs its steps
 * in a fixed order: the permission request, then the gallery result, then the upload. Network
 * state and sign-in come from TestSupport helpers and are set before the activity opens or before
 * the form is submitted.
 */
package com.evronia.two.chatapp.activities;

import static com.evronia.two.chatapp.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.evronia.two.chatapp.BioActivity;
import com.evronia.two.chatapp.HomeActivity;
import com.evronia.two.chatapp.R;
import com.evronia.two.chatapp.models.User;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    /**
     * JUnit creates this folder fresh for each test and deletes it afterwards; the picture test
     * uses it for the image file and as the storage directory.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RegisterActivity open() {
        // setup() takes the activity through create, start and resume and makes its views visible,
        // so findViewById and performClick work at once.
        return Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    private void signUp(RegisterActivity activity, String name, String password) {
        ((EditText) activity.findViewById(R.id.register_name_text)).setText(name);
        ((EditText) activity.findViewById(R.id.register_password_text)).setText(password);
        activity.findViewById(R.id.register_button).performClick();
        // Without idling, the click only queues the sign-up work, and the assertions would find no
        // account and no next activity yet.
        idle();
    }

    @Test
    public void signUpCreatesTheAccountAndOpensBio() {
        RegisterActivity activity = open();
        signUp(activity, "zorg", "password1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        User user = read(users().child(uid)).getValue(User.class);
        assertEquals("zorg", user.getName());
        // The email is built from the nickname plus a fixed domain, so the nickname alone decides
        // which account is created.
        assertEquals("zorg@alien.com", user.getEmail());
        // With no picture picked, the image field holds the literal text "null", not a Java null,
        // and the password is never written to the record.
        assertEquals("null", user.getImage());
        assertNull(user.getPassword());
        assertEquals(uid, activity.getSharedPreferences("userData", Context.MODE_PRIVATE).getString("uId", null));
        assertEquals(BioActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signUpWithAPictureUploadsIt() throws Exception {
        // Set before open() so that storage writes go under a fresh temporary folder, where the
        // uploaded file can be found on disk at the end.
        System.setProperty("firebase.storage.dir", folder.newFolder().getPath());
        RegisterActivity activity = open();
        activity.findViewById(R.id.profile_img).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not answer permission requests by itself, so the test grants the
        // permission by calling the callback with the activity's own request code; the gallery
        // pick intent is started only after that.
        activity.onRequestPermissionsResult(activity.PICK_FROM_GALLERY, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File picture = folder.newFile("me.png");
        // Writes a 300 by 200 black PNG; its width lets the test tell the scaled local copy, 150
        // wide, apart from the original.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
        Uri picked = Uri.parse("content://gallery.example/pictures/7");
        // Backs the content URI with the real PNG so the activity can open and decode it through
        // its ContentResolver; a missing file fails the test itself rather than the activity.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(picture);
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        // Returning RESULT_OK with the picked URI to the pick request is what starts loading the
        // image, which the success toast confirms.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(activity.getString(R.string.success_loading_image), ShadowToast.getTextOfLatestToast());

        signUp(activity, "zorg", "password1");
        User user = read(users().child(FirebaseAuth.getInstance().getCurrentUser().getUid())).getValue(User.class);
        File uploaded = new File(Uri.parse(user.getImage()).getPath());
        // The uploaded file sits in a Photos folder with an img_ prefix and has the same length as
        // the picked file, so the unscaled original is what gets uploaded.
        assertTrue(uploaded.getName().startsWith("img_") && uploaded.getParentFile().getName().equals("Photos"));
        assertEquals(picture.length(), uploaded.length());
        Bitmap copy = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "my_profile_image.png").getPath());
        // The private copy in the app's files folder is scaled: the original 300 pixels of width
        // become 150.
        assertEquals(150, copy.getWidth());

        // Home's avatar shows that copy, not the default picture
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ImageView avatar = (ImageView) home.getSupportActionBar().getCustomView().findViewById(R.id.profile_image);
        assertEquals(150, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aFailedUploadShowsTheErrorAndStays() {
        RegisterActivity activity = open();
        // Hands onActivityResult a file URI that does not exist, skipping the permission and
        // picker steps, so the upload during sign-up fails.
        activity.onActivityResult(200, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///gone.png")));
        signUp(activity, "zorg", "password1");
        // The failure reaches the user as an alert dialog message, and the form stays open.
        assertEquals(activity.getString(R.string.there_are_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void termsLinkOpensTheTerms() {
        RegisterActivity activity = open();
        activity.findViewById(R.id.register_terms).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://terms.example/TERMS_AND_CONDITIONS.md", intent.getDataString());
    }

    @Test
    public void signedInUserGoesStraightHome() {
        // Signing in and idling before open() means a user is already current during setup, so the
        // activity redirects at once instead of waiting for input.
        signIn("zorg");
        idle();
        RegisterActivity activity = open();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyNicknameAndShortPasswordShowFieldErrors() {
        RegisterActivity activity = open();
        // Both checks stop the flow before any account is made: a blank nickname fails, and
        // "123456" fails as well, so a password needs at least seven characters.
        signUp(activity, "", "password1");
        assertEquals(activity.getString(R.string.should_enter_your_nickname),
                ((EditText) activity.findViewById(R.id.register_name_text)).getError().toString());
        signUp(activity, "zorg", "123456");
        assertEquals(activity.getString(R.string.password_longer_6),
                ((EditText) activity.findViewById(R.id.register_password_text)).getError().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void takenNicknameAndOfflineShowDialogs() {
        RegisterActivity activity = open();
        // While offline, sign-up stops at a custom dialog that has an ok_btn, and no account is
        // created.
        setNetwork(false);
        signUp(activity, "zorg", "password1");
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        setNetwork(true);
        // Creating an account for the email that this nickname maps to makes the next sign-up
        // collide, and the activity reports the collision as a taken nickname.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("zorg@alien.com", "password2");
        signUp(activity, "zorg", "password1");
        assertEquals(activity.getString(R.string.user_another_nickname),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
