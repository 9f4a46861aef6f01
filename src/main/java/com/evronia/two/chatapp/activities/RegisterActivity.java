/*
 * Registers a new account from a nickname and password, with an optional profile picture, then
 * stores the profile remotely and locally before opening BioActivity. The register button's click
 * handler validates the fields and checks connectivity, then calls createUserAccount, which
 * derives an email from the nickname and creates the Firebase Auth user. On success,
 * setUserDataIntoDataBase writes a User record under Database/Users/<uid>. When a picture was
 * chosen, it first saves a resized local copy and uploads the picture to storage.
 * saveUserDataLocal then writes shared preferences and switches screens. The picture comes from
 * selectUserImgBtn, which asks for read permission where needed, opens the gallery and receives
 * the chosen Uri in onActivityResult; username, password, newEmail and imageUri carry state
 * between these steps.
 */
package com.evronia.two.chatapp.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evronia.two.chatapp.BioActivity;
import com.evronia.two.chatapp.HomeActivity;
import com.evronia.two.chatapp.R;
import com.evronia.two.chatapp.models.User;
import com.evronia.two.chatapp.utils._AlertDialogUse;
import com.evronia.two.chatapp.utils._InternetCheckConnection;
import com.dd.processbutton.iml.ActionProcessButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class RegisterActivity extends AppCompatActivity {
    private FirebaseAuth mAuth;
    EditText registerName;
    EditText registerPassword;
    ActionProcessButton registerButton;
    /**
     * username and password are filled by the click handler and newEmail by createUserAccount; all
     * three are read later when building the User record and the preferences.
     */
    String password, username, newEmail;
    private final String TAG = "CA" + "/" + RegisterActivity.class.getSimpleName();
    Context context = this;
    /**
     * All user records live under Database/Users, keyed by the Firebase Auth uid.
     */
    DatabaseReference dbReference = FirebaseDatabase.getInstance().getReference("Database").child("Users");
    ImageView profileImg;
    /**
     * Gallery Uri of the chosen picture; it stays null when none was picked, and
     * setUserDataIntoDataBase then skips the upload.
     */
    Uri imageUri;
    StorageReference storageReference;
    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult.
     */
    final int PICK_FROM_GALLERY = 188;
    int PICK_PHOTO_FOR_AVATAR = 199;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        registerName = findViewById(R.id.register_name_text);
        registerPassword = findViewById(R.id.register_password_text);
        profileImg = findViewById(R.id.profile_img);
        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
        // An already signed-in user is sent straight to HomeActivity and this screen is finished.
        if (mAuth.getCurrentUser() != null){
            startActivity(new Intent(context, HomeActivity.class));
            finish();
        }
        storageReference = FirebaseStorage.getInstance().getReference();
        registerButton = findViewById(R.id.register_button);
        // In ActionProcessButton, 0 is the idle state, 1 to 99 shows progress (an endless
        // animation in this mode), 100 is the complete state and -1 the error state; the handlers
        // below use these values.
        registerButton.setProgress(0);
        registerButton.setMode(ActionProcessButton.Mode.ENDLESS);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Made unclickable at once so repeated taps cannot start a second registration;
                // each exit path of this handler makes it clickable again.
                registerButton.setClickable(false);

                registerName.clearFocus();
                registerPassword.clearFocus();
                username = registerName.getText().toString();
                password = registerPassword.getText().toString();
                View focusView = null;
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard so field errors and dialogs are visible.
                mgr.hideSoftInputFromWindow(registerButton.getWindowToken(), 0);
                // The checks run in order and only the first failure is flagged: an empty nickname
                // with a 3-character password shows only the nickname error.
                if (username.length() == 0) {
                    registerName.setError(getString(R.string.should_enter_your_nickname));
                    focusView = registerName;
                } else if (!isPasswordValid(password)) {
                    registerPassword.setError(getString(R.string.password_longer_6));
                    focusView = registerPassword;
                }
                if (focusView != null) {
                    focusView.requestFocus();
                    registerButton.setProgress(-1);
                    registerButton.setClickable(true);
                } else {
                    registerButton.setProgress(1);
                    // InternetStatus check
                    _InternetCheckConnection.openInternetConnectedCheckStatus(context);
                    if (_InternetCheckConnection.isOnline) {
                        createUserAccount(mAuth);
                    } else {
                        registerButton.setProgress(0);
                        _AlertDialogUse.ShowAlertDialogInternetError(context);
                        registerButton.setClickable(true);
                    }
                }
            }
        });
        registerPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the key-down of Enter submits, so one press does not fire a second click on
                // key-up; other keys return false and reach the field as usual.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    registerButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        // Click on Terms and Condition
        TextView registerTerms = findViewById(R.id.register_terms);
        registerTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://terms.example/TERMS_AND_CONDITIONS.md"))
                );
            }
        });
    }

    // Password must be longer than 6 characters
    private boolean isPasswordValid(String password) {
        // A 6-character password returns false and a 7-character one returns true.
        return password.length() > 6;
    }

    // Image selected
    public void selectUserImgBtn(View view) {
        // Runtime permission checks exist only from API 23; below that the read permission is
        // granted at install, so the picker opens directly.
        if (Build.VERSION.SDK_INT >= 23) {
            //Android is 6.0 or higher
            try {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // The user's answer arrives in onRequestPermissionsResult under
                        // PICK_FROM_GALLERY, which opens the picker if access is granted.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PICK_FROM_GALLERY);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PICK_FROM_GALLERY);
                    }
                } else {
                    pickImage();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //Android is below 6.0 (M)
            pickImage();
        }
    }

    public void pickImage() {
        Intent photoPicker = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 200 is the one onActivityResult handles.
        startActivityForResult(photoPicker, 200);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            //Image
            case 200:
                // A cancelled pick changes nothing and falls through to break.
                if (resultCode == RESULT_OK) {
                    // A successful result without data is logged and ignored, so any earlier
                    // picture stays in place.
                    if (data == null) {
                        Log.e("errorTag", "can not load image from gallery");
                        return;
                    }
                    // Only the Uri is kept; the image is read again later by copyFile and by the
                    // storage upload.
                    imageUri = data.getData();
                    profileImg.setImageURI(imageUri);
                    Toast.makeText(context, R.string.success_loading_image, Toast.LENGTH_LONG).show();
                    return;
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PICK_FROM_GALLERY:
                // A denial, or an empty result array from an interrupted request, leaves the
                // picker closed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImage();
                }
                break;
        }
    }

    // Save data into dataBase about user
    public void setUserDataIntoDataBase() {
        // Called after Auth has created the account, which also signs the new user in, so the uid
        // used below is the new account's.
        final FirebaseUser user = mAuth.getCurrentUser();
        // One Calendar is captured so the storage file name and the alien_ tag share the same
        // millisecond value, giving img_T and alien_T for the same T.
        final Calendar calendar = Calendar.getInstance();
        if (imageUri != null) {
            String copied = null;
            try {
                // copyFile either returns true or throws, so copied ends up as "image_done" or
                // null; a failed local copy does not stop the upload.
                if (copyFile(imageUri)) copied = "image_done";
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Home shows the local copy only when the preferences say it was written.
            final String imageDone = copied;
            final String imgName = "img_" + calendar.getTimeInMillis();

            final StorageReference filePath = storageReference.child("Photos").child(imgName);
            // Each step starts only in the previous step's success listener: upload the file, ask
            // storage for its download URL, write the User record, then save preferences.
            filePath.putFile(imageUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    filePath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            // The stored image value is the download URL string; the creation time
                            // argument is taken fresh at write time rather than from calendar.
                            User userDataModel = new User(user.getUid(), "null", username, newEmail, null, "false", uri.toString(), Calendar.getInstance().getTime().getTime(), "null", "alien_" + calendar.getTimeInMillis(), 0L);
                            dbReference.child(user.getUid()).setValue(userDataModel).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    registerButton.setProgress(100);
                                    // The marker is passed as both the imgUri and the imgName
                                    // preference values, so both are "image_done" after a
                                    // successful copy and null otherwise.
                                    saveUserDataLocal(user.getUid(), imageDone, imageDone);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception ex) {
                                    registerButton.setProgress(-1);
                                    _AlertDialogUse.ShowAlertDialogDefault(context, getString(R.string.ok), null, getString(R.string.there_are_error), R.mipmap.warning_icon);
                                }
                            });
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception ex) {
                    registerButton.setProgress(-1);
                    _AlertDialogUse.ShowAlertDialogDefault(context, getString(R.string.ok), null, getString(R.string.there_are_error), R.mipmap.warning_icon);
                }
            });
        } else {
            // Without a picture the record is written directly, with the text "null" as the image
            // value.
            User userDataModel = new User(user.getUid(), "null", username, newEmail, null, "false", "null", Calendar.getInstance().getTime().getTime(), "null", "alien_" + calendar.getTimeInMillis(), 0L);
            dbReference.child(user.getUid()).setValue(userDataModel).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    registerButton.setProgress(100);
                    // Both image preferences are stored as null in this branch.
                    saveUserDataLocal(user.getUid(), null, null);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception ex) {
                    registerButton.setProgress(-1);
                    _AlertDialogUse.ShowAlertDialogDefault(context, getString(R.string.ok), null, getString(R.string.there_are_error), R.mipmap.warning_icon);
                }
            });
        }
    }

    // Save data local in Device storage
    public void saveUserDataLocal(String uId, String imgUri, String imgName) {
        // The userData preferences file is private to the app; the keys written here are read by
        // later screens through the same file name.
        SharedPreferences pref = getSharedPreferences("userData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("uId", uId);
        editor.putString("userName", username);
        editor.putString("email", newEmail);
        editor.putString("password", password);
        editor.putString("imgUri",imgUri);
        editor.putString("imgName",imgName);
        // commit writes synchronously, so the values are on disk before BioActivity starts and
        // this screen finishes.
        editor.commit();
        Intent intent = new Intent(context, BioActivity.class);
        startActivity(intent);
        finish();
    }

    /*
     * Create image file copy
     */
    private boolean copyFile(Uri srcUri) throws IOException {
        // Decodes the full picture, then scales it so its longer side is 150 pixels.
        Bitmap myBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), srcUri);
        myBitmap = getResizedBitmap(myBitmap, 150);
        // Writes to the same app-private file name each time, replacing any earlier copy; PNG is
        // lossless, so the quality value 100 has no effect.
        FileOutputStream out = openFileOutput("my_profile_image.png", MODE_PRIVATE);
        myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return true;
    }

    /*
     * Change the size of Image
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Keeps the aspect ratio and sets the longer side to maxSize. For example, 300x200 gives
        // ratio 1.5, so width is 150 and height 100, while 200x400 gives ratio 0.5, so height is
        // 150 and width 75. A square takes the else branch and becomes maxSize by maxSize.
        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            // The int cast truncates: 150 / 1.6 = 93.75 becomes 93.
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    // Create User account --------------------------------------------------------------------------
    public void createUserAccount(FirebaseAuth mAuth) {
        registerButton.setClickable(false);
        registerButton.setProgress(1);
        // The Auth email is the nickname plus a fixed domain suffix, with spaces turned into
        // underscores, so the nickname "space cat" yields "space_cat" before the suffix; Auth's
        // unique-email check therefore makes nicknames unique.
        newEmail = registerName.getText().toString()+"@alien.com";
        newEmail = newEmail.replace(" ","_");
        // The password is read from the field again; when called from the click handler it matches
        // the password field captured there.
        mAuth.createUserWithEmailAndPassword(newEmail, registerPassword.getText().toString())
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Account created, save the user data
                            Log.d("userCreatedTag", "createUserWithEmail:success");
                            setUserDataIntoDataBase();
                            registerButton.setProgress(100);
                        } else {
                            // A collision means an account already exists for the derived email,
                            // i.e. the nickname is taken, so a nickname-specific message is shown
                            // instead of the generic error.
                            if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                                registerButton.setProgress(-1);
                                _AlertDialogUse.ShowAlertDialogDefault(context, getString(R.string.ok), null, getString(R.string.user_another_nickname), R.mipmap.false_icon);
                            } else {
                                registerButton.setProgress(-1);
                                Log.w("userCreatedTag", "createUserWithEmail:failure", task.getException());
                                _AlertDialogUse.ShowAlertDialogDefault(context, getString(R.string.ok), null, getString(R.string.there_are_error), R.mipmap.warning_icon);
                            }
                        }
                        // Runs after either outcome; on success the upload and database steps are
                        // still continuing asynchronously at this point.
                        registerButton.setClickable(true);
                    }
                });
    }
}
