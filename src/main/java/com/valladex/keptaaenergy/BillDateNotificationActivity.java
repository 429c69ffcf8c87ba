/*
 * Shows the bill date form with an up button; on save, it checks the two fields and the sign-in,
 * then hands the bill date, energy company and user id to SaveBillDateTask.
 */
package com.valladex.keptaaenergy;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseAuth;
import com.valladex.keptaaenergy.c.SaveBillDateTask;

/**
 * Holds the bill date form (BillDateNotificationFragment) and sends the bill date and energy
 * company of the signed-in user to the app server.
 */
public class BillDateNotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_date_notification);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Bill Date Reminder");
        }

        findViewById(R.id.btn_save_bill_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveBillDate();
            }
        });
    }

    /**
     * The checks run in order: both trimmed fields must be non-empty first, then a user must be
     * signed in, and only after that is the task started.
     */
    private void SaveBillDate() {
        String billDate = ((EditText) findViewById(R.id.et_bill_date)).getText().toString().trim();
        String energyCompany = ((EditText) findViewById(R.id.et_energy_company)).getText().toString().trim();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (billDate.isEmpty() || energyCompany.isEmpty()) {
            Toast.makeText(this, "Please enter your bill date and energy company", Toast.LENGTH_SHORT).show();
        } else if (user == null) {
            Toast.makeText(this, "Please log in to save your bill date", Toast.LENGTH_SHORT).show();
        } else {
            // The arguments go in the order bill date, energy company, uid, and the confirmation
            // toast shows right after the task starts, without waiting for its result.
            new SaveBillDateTask().execute(billDate, energyCompany, user.getUid());
            Toast.makeText(this, "We will remind you of your bill date!", Toast.LENGTH_SHORT).show();
        }
    }

    //method to handle back navigation when back navigation button is clicked in the action bar.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Maps the action bar's up button to Back, so it returns to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
