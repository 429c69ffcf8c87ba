/*
 * Shows the start screen, which acts as click listener for its two buttons and opens the login
 * screen or the registration screen depending on which one is tapped.
 */
package com.valladex.keptaaenergy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The start screen: the way to log in and the way to sign up.
 */
public class AppStartActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_start);

        findViewById(R.id.btn_start_login).setOnClickListener(this);
        findViewById(R.id.btn_start_sign_up).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other view id does nothing.
        switch (v.getId()) {
            case R.id.btn_start_login:
                startActivity(new Intent(this, UserLoginActivity.class));
                break;
            case R.id.btn_start_sign_up:
                startActivity(new Intent(this, UserRegistrationActivity.class));
                break;
        }
    }
}
