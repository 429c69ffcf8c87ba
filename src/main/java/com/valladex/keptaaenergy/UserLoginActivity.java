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
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.valladex.keptaaenergy.c.RegisterUserTask;

/**
 * Signs a user in with email and password, stores their token, then opens a screen chosen by the
 * province stored for them.
 */
public class UserLoginActivity extends AppCompatActivity {
    Button btnLogin;
    TextView tvForgotPassword;
    private EditText etUserEmailAddress;
    private EditText etUserPassword;
    private FirebaseAuth mAuth;
    private ProgressDialog progressDialog;
    private DatabaseReference mDatabase;

    private String userProvince, userCity;

    /**
     * The per-user preferences file is named from the user name with all whitespace removed and
     * then lower-cased, plus a fixed suffix. For example, "Test User" becomes "testuser" + suffix.
     * Names that differ only in spacing or case share one file. lUserName must not be null.
     */
    private void SaveDataInSharedPreferences(String lUserCity, String lUserProvince,
                                             String lUserName, String lUserEmail) {

        // This key derivation must stay identical to the one in UserProfileActivity, which reads
        // the same file.
        String lUserKey = lUserName.replaceAll("\\s","").toLowerCase();

        //get the Shared Preference object holding this user's data
        SharedPreferences sf =
                getSharedPreferences(lUserKey + getResources().getString(R.string
                        .shared_pref_user_data)

                        , Context.MODE_PRIVATE);
        // save key values in Shared Preference
        SharedPreferences.Editor editor = sf.edit();

        //saving user name into the shared preference
        editor.putString(getResources().getString(R.string.pref_user_name_key),
                lUserName);

        //saving user email into the shared preference
        editor.putString(getResources().getString(R.string.pref_user_email_key),
                lUserEmail);

        //saving user city into the shared preference
        editor.putString(getResources().getString(R.string.pref_user_city_key),
                lUserCity);

        //saving user province into the shared preference
        editor.putString(getResources().getString(R.string.pref_user_province_key),
                lUserProvince);

        //commit shared preference changes by calling apply method.
        editor.apply();

    }


    private void StartLocationBasedActivity(FirebaseUser lUser) {
        // saving user token data into the firebase table.

        // Reading the User Token from SharedPreference; if no token is saved,
        // the not_available value is used instead.

        String lUserToken;

        // The token lives in its own preferences file, not the per-user one. When no token is
        // saved, the not_available text is both stored under the user and sent to the server task.
        SharedPreferences prefs = getSharedPreferences(getResources().getString(
                R.string.shared_pref_user_token),
                Context.MODE_PRIVATE);

        lUserToken = prefs.getString(getResources().getString(R.string.pref_user_token_key),
                getResources().getString(R.string.not_available));

        //save token in the firebase database.
        mDatabase.child(lUser.getUid()).child(getResources().getString(R.string.user_token_field))
                .setValue(lUserToken);

        // attach a listener on the firebase database reference for ValueEventListener event
        mDatabase.child(lUser.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // Note: We have to check if database for the user has the data
                        // and if the user has selected both city and province. If a user
                        // has not selected the city during login, we have to ask him/her
                        // to select the city otherwise for the rest of the logic,
                        // the app will be in trouble.
                        if (dataSnapshot.exists()) {

                            // put Province signifying Not available in the variables until
                            // a new value is saved in
                            // them. This will check the condition next if that the city and
                            // province has been selected by the user. If not the city will not
                            // be saved in the
                            // shared preferences.

                            userProvince = userCity = getResources().getString(R.string.not_available);

                            // Only the province is checked, so this branch assumes that a user
                            // with a province also has a city.
                            if (dataSnapshot.child(getResources().getString(R.string.user_province_field)).getValue() != null) {

                                //read city from dataSnapshot and save in the local variable
                               userCity = dataSnapshot.child(getResources().getString(R.string
                                                .user_city_field))
                                                .getValue()
                                                .toString

                                        ();

                                //read province from dataSnapshot and save in the local variable
                               userProvince =
                                        dataSnapshot.child(getResources().getString(R.string
                                                .user_province_field))
                                                .getValue().toString();

                                // Save user's data in Shared Preference

                               SaveDataInSharedPreferences(userCity, userProvince, lUser.getDisplayName(),
                                       lUser.getEmail());
                           }


                            Intent cityIntent;

                            // using switch statement to decide according to the user's
                            // province to start
                            // particular class.
                            switch (userProvince) {

                                case "Alberta (AB)":
                                    cityIntent = new Intent(UserLoginActivity.this, AlbertaActivity.class);
                                    // The province screen receives the city and the user name
                                    // under the same keys that UserFeedbackActivity and
                                    // UserProfileActivity read.
                                    cityIntent.putExtra(

                                            getResources().getString(R.string.pref_user_city_key),

                                            userCity);
                                    cityIntent.putExtra(getResources().getString(R
                                            .string.pref_user_name_key), lUser.getDisplayName());

                                    // NEW_TASK together with CLEAR_TASK replaces the whole task,
                                    // so back does not return to the login screen.
                                    cityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                    Toast.makeText(UserLoginActivity.this,"Welcome to Acme Dashboard!",
                                            Toast.LENGTH_SHORT)
                                            .show();
                                    startActivity(cityIntent);
                                    finish();

                                    break;
                                case "Ontario (ON)":
                                    cityIntent = new Intent(UserLoginActivity.this, OntarioActivity.class);
                                    cityIntent.putExtra(getResources().getString(R.string
                                                    .pref_user_city_key),

                                            userCity);
                                    cityIntent.putExtra(getResources().getString(R.string
                                            .pref_user_name_key), lUser.getDisplayName());

                                    cityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                    Toast.makeText(UserLoginActivity.this,"Welcome to Acme Dashboard!",
                                            Toast.LENGTH_SHORT)
                                            .show();
                                    startActivity(cityIntent);
                                    finish();
                                    break;
                                //TODO: Ask user to update his/her profile when a province is not defined for him/her.
                                default:
                                    // No extras are passed here; the location screen is opened
                                    // without city or name.
                                    cityIntent = new Intent(UserLoginActivity.this, SelectLocationActivity.class);

                                    cityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                    startActivity(cityIntent);
                                    finish();
                                    break;
                            }
                        }


                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        // Call AsyncTask
        RegisterUserTask serverWriteTask = new RegisterUserTask();
        // Runs straight away with the token and lUser.getUid(), without waiting for the listener above.
        serverWriteTask.execute(lUserToken, lUser.getUid());

    }

    /**
     * Null is treated as invalid; otherwise the text must fully match Patterns.EMAIL_ADDRESS.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !(target == null) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * The checks run in order and only the first failure is reported; sign-in starts only when all
     * of them pass. Both fields are trimmed, so leading or trailing spaces in the password are not
     * sent.
     */
    private void signIn() {
        String email = etUserEmailAddress.getText().toString().trim();

        String password = etUserPassword.getText().toString().trim();


        if (TextUtils.isEmpty(email)) {
            Toast.makeText(UserLoginActivity.this, "Please enter email", Toast.LENGTH_LONG).show();
        } else if (!isValidEmail(email)) {

            etUserEmailAddress.setError("Invalid Email Address!");
            Toast.makeText(UserLoginActivity.this, "Invalid Email Format!", Toast
                    .LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(password)) {

            Toast.makeText(UserLoginActivity.this, "Please enter your password!", Toast
                    .LENGTH_LONG).show();
        } else {
            // else login function
            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Signing in..");
            progressDialog.show();

            // connect to the firebase and sign in user
            mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(UserLoginActivity.this, new OnCompleteListener
                    <AuthResult>() {

                @Override
                public void onComplete(Task<AuthResult> task) {

                    if (task.isSuccessful()) {

                        // if user is signed in successfully

                        StartLocationBasedActivity(mAuth.getCurrentUser());


                    } else {
                        //show error message.
                        if (task.getException() != null) {
                            Toast.makeText(UserLoginActivity.this, task.getException().
                                            getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Runs on success and on failure. On success, routing happens later in the
                    // listener, after this dismissal.
                    progressDialog.dismiss();
                }
            });
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);

        // Firebase initialisation
        // initialising Firebase authentication and database objects.
        mAuth = FirebaseAuth.getInstance();

        mDatabase = FirebaseDatabase.getInstance().getReference().child(getResources().getString(R.string
                .user_table_name));


        etUserEmailAddress = (EditText) findViewById(R.id.et_login_email);
        etUserPassword = (EditText) findViewById(R.id.et_login_password);
        btnLogin = (Button) findViewById(R.id.btn_login);
        tvForgotPassword = (TextView) findViewById(R.id.tv_forgot_pass);

        // Must be created before the login button can call signIn, which shows it.
        progressDialog = new ProgressDialog(this);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });


        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start password reset class
                Intent intentResetPass = new Intent(UserLoginActivity.this, PasswordResetActivity
                        .class);

                startActivity(intentResetPass);
            }
        });

    }

}
