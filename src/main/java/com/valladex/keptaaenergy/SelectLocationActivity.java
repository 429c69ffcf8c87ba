/*
 * Lets the user pick a country, province and city from resource arrays, then stores the choice and
 * opens the screen for that province. Choosing a province refills the city spinner. Pressing Next
 * saves the province and city display strings to a per-user SharedPreferences file, and for a
 * signed-in user also to two fields under the user's uid in the Firebase Realtime Database.
 * StartLocationActivity then matches the province text exactly: Ontario sets up four daily
 * time-of-use alarms and opens its activity, while Alberta cancels those alarms and opens its own.
 * The alarms are addressed by the same request-code resources the notification settings screen
 * uses.
 */
package com.valladex.keptaaenergy;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.valladex.keptaaenergy.ontariotoualarm.TouAlarmReceiver;

import java.util.Calendar;

public class SelectLocationActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;

    String[] mCountry;
    String[] mProvinces;
    Spinner spinnerCountry;
    Spinner spinnerProvince;
    Spinner spinnerCity;
    /**
     * Preference file prefix built from the display name in SaveLocationDataSharedPref; it stays
     * null until a signed-in user with a display name saves.
     */
    String userNameKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_location);

        mAuth = FirebaseAuth.getInstance();

        mCountry = getResources().getStringArray(R.array.country_list);
        mProvinces = getResources().getStringArray(R.array.province_list);

        spinnerCountry = (Spinner) findViewById(R.id.spinner_country);
        spinnerProvince = (Spinner) findViewById(R.id.spinner_province);
        spinnerCity = (Spinner) findViewById(R.id.spinner_city);

        //Creating the ArrayAdapter instance having the country list
        ArrayAdapter aa_country = new ArrayAdapter(this,R.layout.location_spinner_item,mCountry);
        aa_country.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Setting the ArrayAdapter data on the Spinner
        spinnerCountry.setAdapter(aa_country);

        //Creating the ArrayAdapter instance having provinces list
        ArrayAdapter aa_province = new ArrayAdapter(this,R.layout.location_spinner_item,mProvinces);
        aa_province.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Setting the ArrayAdapter data on the Spinner
        spinnerProvince.setAdapter(aa_province);

        // The listener is attached after the province adapter is set. A Spinner normally reports
        // its initial selection as well, so the city spinner gets filled without any user action.
        spinnerProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadSpinner(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the city list falls back to position 0.
                loadSpinner(0);
            }
        });

        Button btnNext = (Button) findViewById(R.id.btn_next);

        //Performing action on button click
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // Saving runs first because StartLocationActivity reads the same spinner
                // selections and may finish the activity.
                SaveUserLocationData();
                StartLocationActivity();
                finish();
            }
        });
    }

    /**
     * The position is an index into province_list, and the cases assume Alberta at 0 and Ontario
     * at 1. Any other index also gets the Alberta list. Each call installs a new adapter, so the
     * city selection returns to the first entry; for example, switching from Ontario to Alberta
     * shows the first Alberta city.
     */
    private void loadSpinner(int position) {
        String[] city_list;
        switch (position) {
            case 0: //Alberta
                city_list = getResources().getStringArray(R.array.alberta_city_list);
                //Creating the ArrayAdapter instance having city list of the selected province
                ArrayAdapter aa_city_alberta = new ArrayAdapter(SelectLocationActivity.this,R.layout.location_spinner_item,city_list);
                aa_city_alberta.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                //Setting the ArrayAdapter data on the Spinner
                spinnerCity.setAdapter(aa_city_alberta);
                break;
            case 1: //Ontario
                city_list = getResources().getStringArray(R.array.ontario_city_list);
                //Creating the ArrayAdapter instance having city list of the selected province
                ArrayAdapter aa_city_ontario = new ArrayAdapter(SelectLocationActivity.this,R.layout.location_spinner_item,city_list);
                aa_city_ontario.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                //Setting the ArrayAdapter data on the Spinner
                spinnerCity.setAdapter(aa_city_ontario);
                break;
            default: //Alberta
                city_list = getResources().getStringArray(R.array.alberta_city_list);
                //Creating the ArrayAdapter instance having city list of the selected province
                ArrayAdapter aa_city_default = new ArrayAdapter(SelectLocationActivity.this,R.layout.location_spinner_item,city_list);
                aa_city_default.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                //Setting the ArrayAdapter data on the Spinner
                spinnerCity.setAdapter(aa_city_default);
                break;
        }
    }

    /**
     * The local copy is written first and checks the user itself; the database writes run only for
     * a signed-in user.
     */
    private void SaveUserLocationData() {
        FirebaseUser user = mAuth.getCurrentUser();
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child(getResources().
                getString(R.string.user_table_name));

        SaveLocationDataSharedPref(user);

        if(user != null) {
            // Two separate setValue calls under the users table and uid, one for province and one
            // for city. Each stores the spinner's display text, such as "Ontario (ON)".
            userRef.child(user.getUid()).
                    child(getResources().getString(R.string.user_province_field)).
                    setValue(spinnerProvince.getSelectedItem().toString());

            userRef.child(user.getUid()).
                    child(getResources().getString(R.string.user_city_field)).
                    setValue(spinnerCity.getSelectedItem().toString());
        }
    }

    /**
     * Routing keys on the exact display strings. Any other province text starts nothing and leaves
     * the alarms untouched, though the Next handler still finishes this screen.
     */
    private void StartLocationActivity() {

        switch(spinnerProvince.getSelectedItem().toString()) {
            case "Ontario (ON)":
                SetTOUAlarm();
                Intent intentOntario = new Intent(SelectLocationActivity.this,
                        OntarioActivity.class);
                intentOntario.putExtra(getResources().getString(R.string.pref_user_city_key),
                        spinnerCity.getSelectedItem().toString());
                // With CLEAR_TOP and SINGLE_TOP, an instance of the target already in the task is
                // brought forward and anything above it is removed, instead of a second copy being
                // stacked.
                intentOntario.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentOntario);
                finish();
                break;
            case "Alberta (AB)":
                // Choosing Alberta cancels the four alarms that the Ontario branch sets.
                RemoveTOUNotification();
                Intent intentAlberta = new Intent(SelectLocationActivity.this,
                        AlbertaActivity.class);
                intentAlberta.putExtra(getResources().getString(R.string.pref_user_city_key),
                        spinnerCity.getSelectedItem().toString());
                intentAlberta.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentAlberta);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Fresh receivers are created on every call; only the request code passed to cancelAlarm ties
     * a cancel to an alarm set earlier.
     */
    private void RemoveTOUNotification() {
        TouAlarmReceiver touAlarmReceiverMorning = new TouAlarmReceiver();
        TouAlarmReceiver touAlarmReceiverBeforeNoon = new TouAlarmReceiver();
        TouAlarmReceiver touAlarmReceiverAfternoon = new TouAlarmReceiver();
        TouAlarmReceiver touAlarmReceiverEvening = new TouAlarmReceiver();

        touAlarmReceiverMorning.cancelAlarm(getApplicationContext(), getResources().
                getInteger(R.integer.morning_7am_request_code));
        touAlarmReceiverBeforeNoon.cancelAlarm(getApplicationContext(), getResources().
                getInteger(R.integer.morning_11am_request_code));
        touAlarmReceiverAfternoon.cancelAlarm(getApplicationContext(), getResources().
                getInteger(R.integer.afternoon_5pm_request_code));
        touAlarmReceiverEvening.cancelAlarm(getApplicationContext(), getResources().
                getInteger(R.integer.evening_7pm_request_code));
    }

    /**
     * Follows the same steps as the settings screen: today's date at each configured hour with
     * minute 0, all four alarms cancelled first and then set. Seconds and milliseconds keep their
     * current values, and an hour already past today is passed to setAlarm as is.
     */
    private void SetTOUAlarm() {
        TouAlarmReceiver touAlarmReceiverMorning = new TouAlarmReceiver();
        TouAlarmReceiver touAlarmReceiverBeforeNoon = new TouAlarmReceiver();
        TouAlarmReceiver touAlarmReceiverAfternoon = new TouAlarmReceiver();
        TouAlarmReceiver touAlarmReceiverEvening = new TouAlarmReceiver();

        Calendar morning = Calendar.getInstance();
        Calendar beforeNoon = Calendar.getInstance();
        Calendar afternoon = Calendar.getInstance();
        Calendar evening = Calendar.getInstance();

        morning.setTimeInMillis(System.currentTimeMillis());
        morning.set(Calendar.HOUR_OF_DAY, getResources().getInteger(R.integer.hour_7am));//7am
        morning.set(Calendar.MINUTE, 0);

        beforeNoon.setTimeInMillis(System.currentTimeMillis());
        beforeNoon.set(Calendar.HOUR_OF_DAY, getResources().getInteger(R.integer.hour_11am));//11am
        beforeNoon.set(Calendar.MINUTE, 0);

        afternoon.setTimeInMillis(System.currentTimeMillis());
        afternoon.set(Calendar.HOUR_OF_DAY, getResources().getInteger(R.integer.hour_5pm));//5pm
        afternoon.set(Calendar.MINUTE, 0);

        evening.setTimeInMillis(System.currentTimeMillis());
        evening.set(Calendar.HOUR_OF_DAY, getResources().getInteger(R.integer.hour_7pm));//7pm
        evening.set(Calendar.MINUTE, 0);

        touAlarmReceiverMorning.cancelAlarm(getApplicationContext(), getResources().
                getInteger(R.integer.morning_7am_request_code));
        touAlarmReceiverBeforeNoon.cancelAlarm(getApplicationContext(), getResources().
                getInteger(R.integer.morning_11am_request_code));
        touAlarmReceiverAfternoon.cancelAlarm(getApplicationContext(), getResources().
                getInteger(R.integer.afternoon_5pm_request_code));
        touAlarmReceiverEvening.cancelAlarm(getApplicationContext(), getResources().
                getInteger(R.integer.evening_7pm_request_code));

        touAlarmReceiverMorning.setAlarm(getApplicationContext(), morning, getResources().
                getInteger(R.integer.morning_7am_request_code));
        touAlarmReceiverBeforeNoon.setAlarm(getApplicationContext(), beforeNoon,
                getResources().getInteger(R.integer.morning_11am_request_code));
        touAlarmReceiverAfternoon.setAlarm(getApplicationContext(), afternoon,
                getResources().getInteger(R.integer.afternoon_5pm_request_code));
        touAlarmReceiverEvening.setAlarm(getApplicationContext(), evening, getResources().
                getInteger(R.integer.evening_7pm_request_code));
    }

    /**
     * The file name is the display name with all whitespace removed and lowercased, plus a suffix
     * resource, so "First Last" and "firstlast" map to the same file. With no user or no display
     * name, nothing is saved locally. apply() updates memory at once and writes to disk in the
     * background.
     */
    private void SaveLocationDataSharedPref(FirebaseUser user) {
        if(user != null && user.getDisplayName() != null) {
            userNameKey = user.getDisplayName().replaceAll("\\s", "").toLowerCase();
            SharedPreferences userDataSharedPref = getSharedPreferences(userNameKey +
                            getResources().getString(R.string.shared_pref_user_data),
                            MODE_PRIVATE);
            SharedPreferences.Editor userDataSharedPrefEditor = userDataSharedPref.edit();
            userDataSharedPrefEditor.putString(getResources().
                            getString(R.string.pref_user_city_key),
                    spinnerCity.getSelectedItem().toString());
            userDataSharedPrefEditor.putString(getResources().
                            getString(R.string.pref_user_province_key),
                    spinnerProvince.getSelectedItem().toString());
            userDataSharedPrefEditor.apply();
        }
    }
}
