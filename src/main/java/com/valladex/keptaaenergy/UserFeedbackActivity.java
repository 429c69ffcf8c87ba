package com.valladex.keptaaenergy;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Collects feedback for the signed-in user. The name, email and location come from intent extras,
 * and only the feedback text comes from the screen.
 */
public class UserFeedbackActivity extends AppCompatActivity {

    /**
     * These become "Not Available" when there are no extras at all. A single missing key still
     * leaves that field null.
     */
    String userLocation, userName, userEmail, userFeedback;
    private DatabaseReference mFeedbackData;
    private FirebaseAuth mAuth;


    private void SaveUserFeedbackInFireBase() {

        FirebaseUser user = mAuth.getCurrentUser();
        EditText etUserFeedback = (EditText) findViewById(R.id.et_user_feedback);

        // Nothing is stored when user.getUid() is null, because it names the child every field is
        // placed under.
        if (user.getUid() != null) {

            //saving user's email, name, location and feedback in the firebase table.

            mFeedbackData.child(user.getUid()).child(getResources().getString(R.string.user_email_field))
                    .setValue(userEmail);

            // Each field goes to its own child, named by a string resource, under the same user
            // entry.
            mFeedbackData.child(user.getUid()).child(getResources().getString(R.string.user_name_field))
                    .setValue(userName);

            mFeedbackData.child(user.getUid()).child(getResources().getString(R.string.user_location_field))
                    .setValue(userLocation);

            // The feedback is read from the text box at click time, so the text at the moment of
            // sending is what is stored.
            mFeedbackData.child(user.getUid()).child(getResources().getString(R.string.user_feedback_field))
                    .setValue(etUserFeedback.getText().toString());

        }
    }


    private void SetUserNameAndEmail() {
        TextView tvUserName = (TextView) findViewById(R.id.tv_user_name);
        TextView tvUserEmail = (TextView) findViewById(R.id.user_email_label);

        tvUserName.setText(userName);
        tvUserEmail.setText(userEmail);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_feedback);

        ActionBar actionBar = getSupportActionBar();

        // get instance of the firebase authentication
        mAuth = FirebaseAuth.getInstance();

        //get instance of the firebase database
        mFeedbackData = FirebaseDatabase.getInstance().getReference().child(getResources().getString(R.string
                .user_feedback));

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Send Feedback");

        }

        //get bundle data from intent
        Bundle bundle = getIntent().getExtras();

        if (bundle  != null) {
            userLocation = bundle.getString(getResources().getString(R.string.pref_user_city_key));
            userName = bundle.getString(getResources().getString(R.string.pref_user_name_key));
            userEmail = bundle.getString(getResources().getString(R.string.pref_user_email_key));
        }


        else {
            userLocation = "Not Available";
            userName = "Not Available";
            userEmail = "Not Available";
        }



        SetUserNameAndEmail();

        //using anonymous inner class to handle click event on the send feedback button
        //when user clicks on this button, his feedback is saved.
        ((Button) findViewById(R.id.btnSendFeedback)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //save user's feedback in the Firebase database.
                        SaveUserFeedbackInFireBase();

                        //show a toast to inform the user
                        Toast.makeText(UserFeedbackActivity.this, "Thanks for your feedback!",
                                Toast.LENGTH_SHORT)
                                .show();

                        onBackPressed();
                    }
                });

    }


    //method to handle back navigation when back navigation button is clicked in the action bar.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        // android.R.id.home is the action bar's up button, which is treated here like the back
        // key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }
}
