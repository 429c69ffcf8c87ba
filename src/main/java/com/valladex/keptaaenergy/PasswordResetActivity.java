/*
 * Sends a password reset email through Firebase Authentication for the address typed on this
 * screen. The button handler trims the input and passes it to SendResetPasswordEmail, which
 * rejects an empty string with a toast before any network call. Otherwise a progress dialog stays
 * up until the asynchronous task completes. On success the input, button and separator are hidden
 * and the info text is replaced; on failure only a toast is shown.
 */
package com.valladex.keptaaenergy;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class PasswordResetActivity extends AppCompatActivity {

    Button btnResetPassword;
    EditText inputEmailID;
    TextView textViewInfo;
    TextView goBack;

    private ProgressDialog progressDialog;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);

        btnResetPassword = (Button) findViewById(R.id.btn_password_reset);
        inputEmailID = (EditText) findViewById(R.id.et_forgot_pass_email);
        textViewInfo = (TextView) findViewById(R.id.text_forgot_password);
        goBack = (TextView)findViewById(R.id.text_go_back);

        mAuth = FirebaseAuth.getInstance();
        progressDialog = new ProgressDialog(this);

        btnResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means input made only of spaces counts as empty and is stopped by the
                // check in SendResetPasswordEmail.
                String email = inputEmailID.getText().toString().trim();
                SendResetPasswordEmail(email);
            }
        });

        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back link behaves exactly like the system back action.
                onBackPressed();
            }
        });
    }

    private void SendResetPasswordEmail(String email){
        if(TextUtils.isEmpty(email)) {
            Toast.makeText(getApplication(), "Enter your registered email id", Toast.LENGTH_SHORT).show();
        }
        else {
            progressDialog.setTitle("Sending Password Reset Email");
            progressDialog.show();
            mAuth.sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    // After success the form controls are gone, so another request needs a new
                    // visit to this screen; after failure the form stays as it was for a retry.
                    if (task.isSuccessful()) {
                        inputEmailID.setVisibility(View.GONE);
                        btnResetPassword.setVisibility(View.GONE);
                        textViewInfo.setText("We have sent you instructions to reset your password! Please check your email.");
                        findViewById(R.id.line_separator_1).setVisibility(View.GONE);
                    } else {
                        Toast.makeText(PasswordResetActivity.this, "Failed to send reset email!", Toast.LENGTH_SHORT).show();
                    }
                    // Reached after either branch, so the dialog is closed once the task
                    // completes, whatever its outcome.
                    progressDialog.dismiss();
                }
            });
        }

    }
}
