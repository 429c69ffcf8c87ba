/*
 * Registers a user either with an email and password or through a Facebook login, in both cases
 * with Firebase Auth, then records the user in SharedPreferences and under a Firebase Realtime
 * Database node keyed by uid. onClick dispatches the two buttons. The email path validates input,
 * creates the account, saves local and remote data, and opens SelectLocationActivity. The Facebook
 * path clicks the LoginButton and receives its result through onActivityResult and the callback
 * manager. That result goes through HandleFacebookAccessToken and FacebookActivity to
 * StartLocationBasedActivity, which resolves the province and city from preferences or the
 * database and picks the next screen. The activity fields carry the database reference, the
 * progress dialog, the Facebook user id and the resolved location between these asynchronous
 * callbacks.
 */
package com.valladex.keptaaenergy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.valladex.keptaaenergy.b.UserData;
import com.valladex.keptaaenergy.c.RegisterUserTask;

public class UserRegistrationActivity extends AppCompatActivity implements View.OnClickListener{

    private EditText etUserFullName, etUserEmailAddress, etUserPassword;
    Button btnSignUp;
    Button btnFacebook;
    /**
     * Never clicked by the user in this code: StartFacebookSignIn configures it and triggers it
     * with performClick.
     */
    private LoginButton loginButtonFacebook;
    private ProgressDialog progressDialog;
    private FirebaseAuth mAuth;
    private CallbackManager mCallbackManager;
    /**
     * Set in HandleFacebookAccessToken before sign-in starts and read later inside
     * FacebookActivity's database callback, so it must survive across the asynchronous steps.
     */
    private String fbUserId;
    /**
     * Points at the users table node named by R.string.user_table_name. Each child is keyed by a
     * Firebase uid.
     */
    private DatabaseReference mUserDatabase;
    /**
     * Start as not_available (set in onCreate) so StartLocationBasedActivity can compare them
     * without a null check when the user has no display name.
     */
    private String userProvince, userCity;

    /**
     * Called once the user is signed in to firebase with facebook.
     * Stores the user data in shared preferences, stores it in the firebase database if the user is not there yet,
     * and starts the appropriate location activity.
     */
    private void FacebookActivity(final FirebaseUser user) {
        // Writes only name and email into the per-user preference file. Province and city are not
        // written here, so StartLocationBasedActivity finds them there only if another screen
        // stored them.
        SaveNewUserDataInSharedPref(user);
        // One-time read of this uid's node. An existing record is left untouched, and a missing
        // one is written first so returning Facebook users keep their stored data.
        mUserDatabase.child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The sign-in flow ends here on a read error, so the dialog shown in
                // HandleFacebookAccessToken is closed.
                progressDialog.dismiss();
                Toast.makeText(UserRegistrationActivity.this, "Error! Your account data could not be read.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    StartLocationBasedActivity(user);
                } else {
                    SaveNewUserDataInFireBase(user, fbUserId);
                    StartLocationBasedActivity(user);
                }
            }
        });
    }

    /**
     * Method that exchanges the facebook access token for a firebase credential and signs in with it.
     * It notifies user that the authentication process is started. Upon success it handles the signed in user.
     */
    private void HandleFacebookAccessToken(AccessToken accessToken) {
        progressDialog.setTitle("Please wait...");
        progressDialog.setMessage("Signing in with Facebook");
        progressDialog.show();
        AuthCredential credential = FacebookAuthProvider.getCredential(accessToken.getToken());
        // Kept in a field because the database write that needs it runs later, in
        // FacebookActivity's callback.
        fbUserId = accessToken.getUserId();
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    Toast.makeText(UserRegistrationActivity.this, "Authentication failed! " + task.getException(), Toast.LENGTH_SHORT).show();
                    // Clears the Facebook login so a failed Firebase sign-in does not leave a
                    // Facebook session behind for the next attempt.
                    LoginManager.getInstance().logOut();
                    progressDialog.dismiss();
                } else {
                    // After a successful sign-in the current user is the one just signed in with
                    // this credential.
                    FacebookActivity(mAuth.getCurrentUser());
                }
            }
        });
    }

    /**
     * Method that gets firebase user from login result and saves those data in the firebase realtime database
     */
    private void SaveNewUserDataInFireBase(FirebaseUser user, String fbUserId) {

        // The instance token lives in its own preference file, separate from the per-user files
        // named after the display name.
        final SharedPreferences sharedPref = getSharedPreferences(getResources().getString(R.string.shared_pref_user_token), Context.MODE_PRIVATE);

        // setValue on this child replaces the whole record stored for the uid.
        DatabaseReference currentUser = mUserDatabase.child(user.getUid());
        String userPhotoUrl;
        String userProviderName;

        if (user.getPhotoUrl() != null) {
            userPhotoUrl = user.getPhotoUrl().toString();
        } else {
            userPhotoUrl = getResources().getString(R.string.not_available);
        }

        if (user.getProviders() != null) {
            // Takes the first provider id in the user's provider list as the stored provider name.
            userProviderName = user.getProviders().get(0);
        } else {
            userProviderName = getResources().getString(R.string.not_available);
        }

        // Falls back to not_available when no token has been saved under the token key.
        String userInstanceToken = sharedPref.getString(getResources().getString(R.string.pref_user_token_key),
                getResources().getString(R.string.not_available));

        UserData userData = new UserData(user.getDisplayName(),user.getEmail(), getResources().
                getString(R.string.not_available), getResources().getString(R.string.not_available),
                userInstanceToken, userPhotoUrl, userProviderName, fbUserId);
        // The write is not awaited; the caller goes on to route the user right away.
        currentUser.setValue(userData);

        // Hands the same token and the uid to RegisterUserTask.
        new RegisterUserTask().execute(userInstanceToken, user.getUid());
    }

    /**
     * Saves the user information such as name, email address in shared preferences for future use
     */
    private void SaveNewUserDataInSharedPref(FirebaseUser firebaseUser) {
        // With no display name there is no file name to build, so nothing is saved.
        if (firebaseUser.getDisplayName() != null) {
            // File name is the display name with all whitespace removed and lowercased, plus a
            // fixed suffix, e.g. "Ana Lopez" gives "analopez" followed by the suffix.
            // StartLocationBasedActivity builds the same name to read the file back.
            SharedPreferences sharedPref = getSharedPreferences(firebaseUser.getDisplayName()
                    .replaceAll("\\s", "").trim().toLowerCase() + getResources().
                    getString(R.string.shared_pref_user_data), Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = sharedPref.edit();
            prefEditor.putString(getResources().getString(R.string.pref_user_name_key), firebaseUser.getDisplayName());
            prefEditor.putString(getResources().getString(R.string.pref_user_email_key), firebaseUser.getEmail());
            prefEditor.apply();
        }
    }

    /**
     * Saves the user information such as name and email address in shared preferences for future use
     */
    private void SaveNewUserSharedPrefData() {

        // Same naming scheme as the Facebook path, but built from the typed full name, e.g. " Ana
        // Lopez " gives "analopez" plus the suffix.
        SharedPreferences sharedPref = getSharedPreferences(etUserFullName.getText().toString().
                trim().replaceAll("\\s", "").toLowerCase() + getResources().
                getString(R.string.shared_pref_user_data), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        // Stores the name exactly as typed, untrimmed, while the file name is derived from the
        // cleaned-up form.
        prefEditor.putString(getResources().getString(R.string.pref_user_name_key), etUserFullName.getText().
                toString());
        prefEditor.putString(getResources().getString(R.string.pref_user_email_key), etUserEmailAddress.
                getText().toString());
        prefEditor.apply();
    }

    /**
     * Saves the user profile data into the firebase real time database.
     */
    private void SaveUserProfileInDatabase() {

        FirebaseUser currentUser = mAuth.getCurrentUser();
        final SharedPreferences sharedPref = getSharedPreferences(getResources().getString(R.string.shared_pref_user_token), Context.MODE_PRIVATE);
        // With no signed-in user nothing is written, either to the profile or to the database.
        if (currentUser != null) {
            DatabaseReference user = mUserDatabase.child(currentUser.getUid());

            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                    .setDisplayName(etUserFullName.getText().toString())
                    .build();

            currentUser.updateProfile(profileUpdates);
            String userPhotoUrl;
            String userProviderName;

            if (currentUser.getPhotoUrl() != null) {
                userPhotoUrl = currentUser.getPhotoUrl().toString();
            } else {
                userPhotoUrl = getResources().getString(R.string.not_available);
            }

            if (currentUser.getProviders() != null) {
                userProviderName = currentUser.getProviders().get(0);
            } else {
                userProviderName = getResources().getString(R.string.not_available);
            }

            String userInstanceToken = sharedPref.getString(getResources().getString(R.string.pref_user_token_key),
                    getResources().getString(R.string.not_available));

            // The name and email fields store the typed values, since the profile update above
            // may not have finished yet. The photo URL comes from the user object, or
            // not_available when that is null.
            UserData userData = new UserData(etUserFullName.getText().toString(),
                    etUserEmailAddress.getText().toString(), getResources().getString(R.string.not_available),
                    getResources().getString(R.string.not_available), userInstanceToken, userPhotoUrl,
                    userProviderName, currentUser.getProviderId());
            // Overwrites any existing record at this uid with the new values.
            user.setValue(userData);
            new RegisterUserTask().execute(userInstanceToken, currentUser.getUid());
        }
    }

    /**
     * Starts the facebook sign in process
     */
    private void StartFacebookSignIn() {
        // Permissions come from string resources and are set before the click so the login request
        // carries them.
        loginButtonFacebook.setReadPermissions(getResources().getString(R.string.fb_email_permission),
                getResources().getString(R.string.fb_profile_permission),
                getResources().getString(R.string.fb_friends_permission));
        loginButtonFacebook.performClick();
        // Registered after the click. The login result only arrives later, through
        // onActivityResult and mCallbackManager.
        loginButtonFacebook.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                Toast.makeText(getApplicationContext(), "Cancel", Toast.LENGTH_SHORT).show();
                // Logs out on cancel so a later attempt starts without a leftover Facebook
                // session.
                LoginManager.getInstance().logOut();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                HandleFacebookAccessToken(loginResult.getAccessToken());
            }
        });

    }

    /**
     * Starts the location based activity with the user city and name on the intent object.
     * @param userProvince selects the activity to start
     * @param userCity city name put on the intent
     * @param userName user name put on the intent
     */
    private void StartLocationActivity(String userProvince, String userCity, String userName) {
        // Every branch leaves this screen, so the dialog is closed first.
        progressDialog.dismiss();
        // Matches the exact stored strings, e.g. "Ontario (ON)" opens OntarioActivity with city
        // and name extras. Any other value, including not_available, goes to
        // SelectLocationActivity without extras.
        switch (userProvince) {
            case "Alberta (AB)":
                Intent albertaIntent = new Intent(this, AlbertaActivity.class);
                albertaIntent.putExtra(getResources().getString(R.string.pref_user_city_key), userCity);
                albertaIntent.putExtra(getResources().getString(R.string.pref_user_name_key), userName);
                // CLEAR_TOP together with finish() keeps this registration screen off the back
                // stack.
                albertaIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(albertaIntent);
                finish();
                break;
            case "Ontario (ON)":
                Intent ontarioIntent = new Intent(this, OntarioActivity.class);
                ontarioIntent.putExtra(getResources().getString(R.string.pref_user_city_key), userCity);
                ontarioIntent.putExtra(getResources().getString(R.string.pref_user_name_key), userName);
                ontarioIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(ontarioIntent);
                finish();
                break;
            default:
                startActivity(new Intent(this, SelectLocationActivity.class));
                finish();
        }
    }

    /**
     * Method that reads the users location from shared preferences, or from the firebase database when it is not
     * stored locally, and starts the appropriate location activity with user city and name extras
     */
    private void StartLocationBasedActivity(final FirebaseUser firebaseUser) {
        // Without a display name the preference file can't be located, so the fields keep their
        // earlier values (not_available from onCreate).
        if (firebaseUser.getDisplayName() != null) {
            SharedPreferences pref = getSharedPreferences(firebaseUser.getDisplayName()
                    .replaceAll("\\s", "").trim().toLowerCase() + getResources().
                    getString(R.string.shared_pref_user_data), Context.MODE_PRIVATE);

            userProvince = pref.getString(getResources().getString(R.string.pref_user_province_key),
                    getResources().getString(R.string.not_available));

            userCity = pref.getString(getResources().getString(R.string.pref_user_city_key),
                    getResources().getString(R.string.not_available));

        }

        // A province still at not_available means none was found locally, so the database record
        // is consulted instead.
        if (userProvince.equals(getResources().getString(R.string.not_available))) {

            mUserDatabase.child(firebaseUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    progressDialog.dismiss();
                    Toast.makeText(UserRegistrationActivity.this, "Error! Your account data could not be read.", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // Routes only when both the province and city fields are present in the
                        // record.
                        if (dataSnapshot.child(getResources().getString
                                (R.string.user_province_field)).getValue() != null &&
                                dataSnapshot.child(getResources().getString
                                        (R.string.user_city_field)).getValue() != null) {

                            userProvince = dataSnapshot.child(getResources().getString
                                    (R.string.user_province_field)).getValue().toString();

                            userCity = dataSnapshot.child(getResources().getString
                                    (R.string.user_city_field)).getValue().toString();

                            // The location read from the database is passed straight on. It is not
                            // copied back into SharedPreferences here.
                            StartLocationActivity(userProvince, userCity, firebaseUser.getDisplayName());
                        }
                    }
                }
            });

        } else {
            // Local preferences already had a province, so no database read is needed.
            StartLocationActivity(userProvince, userCity, firebaseUser.getDisplayName());
        }
    }

    public static boolean isValidEmail( CharSequence charSequence) {
        return charSequence != null && Patterns.EMAIL_ADDRESS.matcher(charSequence).matches();
    }

    /**
     * Method that starts user sign up process with email address
     * Checks validity of email address and password and registers only when both are valid.
     */
    private void registerUserWithEmail() {
        // Both values are trimmed before checking, so surrounding spaces never count toward the
        // password length.
        String email = etUserEmailAddress.getText().toString().trim();
        String password = etUserPassword.getText().toString().trim();

        // Checks run in order and only the first failure is reported, so an empty email hides any
        // password problem.
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this,getResources().getString(R.string.enter_email),Toast.LENGTH_LONG).show();
        } else if (!isValidEmail(email)) {
            etUserEmailAddress.setError(getResources().getString(R.string.invalid_email));
            Toast.makeText(this,getResources().getString(R.string.invalid_email_format),Toast.LENGTH_LONG).show();
       }  else if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, getResources().getString(R.string.enter_password), Toast.LENGTH_LONG).show();
        } else if (password.length() < 6) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.password_too_short), Toast.LENGTH_SHORT).show();

        } else {
            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("User registration in progress");
            progressDialog.show();

            mAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {

                        Toast.makeText(UserRegistrationActivity.this, "Registration Successful!", Toast.LENGTH_SHORT).show();
                        // Local preferences are saved before the database record, and both happen
                        // before leaving the screen.
                        SaveNewUserSharedPrefData();
                        SaveUserProfileInDatabase();
                        // New email users always go to location selection, since no province is
                        // known yet.
                        Intent intent = new Intent(UserRegistrationActivity.this, SelectLocationActivity.class);
                        startActivity(intent);
                        finish();

                    } else {
                        // Shows nothing when the task failed without an exception.
                        if (task.getException() != null) {
                            Toast.makeText(UserRegistrationActivity.this, "Registration Error! " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                    // Runs on both outcomes, so the dialog closes whether registration succeeded
                    // or failed.
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Passes activity results on to the facebook callback manager
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This forwarding is the only way the Facebook login result reaches the callback
        // registered in StartFacebookSignIn.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {

        // Only the two button ids are handled; clicks from any other view are ignored.
        switch (view.getId()) {

            case R.id.btn_facebook:
                StartFacebookSignIn();
                break;

                case R.id.btn_registration:
                    registerUserWithEmail();
                    break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration);

        mAuth = FirebaseAuth.getInstance();
        // Every database read and write in this activity goes through this node, keyed by uid.
        mUserDatabase = FirebaseDatabase.getInstance().getReference().child(getResources().getString(R.string.user_table_name));
        // Must exist before StartFacebookSignIn registers its callback and before onActivityResult
        // forwards results.
        mCallbackManager = CallbackManager.Factory.create();

        userCity = getResources().getString(R.string.not_available);
        userProvince = getResources().getString(R.string.not_available);

        etUserFullName = (EditText) findViewById(R.id.et_name);
        etUserEmailAddress = (EditText) findViewById(R.id.et_email);
        etUserPassword = (EditText) findViewById(R.id.et_password);
        btnSignUp = (Button) findViewById(R.id.btn_registration);
        btnFacebook = (Button) findViewById(R.id.btn_facebook);
        loginButtonFacebook = (LoginButton) findViewById(R.id.fb_sign_in_button);

        // One dialog is reused by both sign-in paths, with its title and message reset each time.
        progressDialog = new ProgressDialog(this);

        // Only the sign-up button and the custom Facebook button get this listener. The
        // LoginButton is driven from StartFacebookSignIn.
        btnSignUp.setOnClickListener(this);
        btnFacebook.setOnClickListener(this);

    }
}
