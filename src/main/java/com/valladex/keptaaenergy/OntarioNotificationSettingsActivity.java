/*
 * Keeps four daily time-of-use alarms in step with one boolean preference while this screen is
 * alive. The activity registers itself as a listener on the default SharedPreferences in onCreate
 * and unregisters in onDestroy, so it only sees changes made between those two calls. When the
 * watched key becomes true, SetTOUAlarm cancels all four alarms and then sets them again. When it
 * becomes false, RemoveTOUNotification cancels them. Each alarm is addressed by its own
 * request-code resource, always paired with the same receiver field.
 */
package com.valladex.keptaaenergy;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;

import com.valladex.keptaaenergy.ontariotoualarm.TouAlarmReceiver;

import java.util.Calendar;

public class OntarioNotificationSettingsActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One receiver per time slot, shared by SetTOUAlarm and RemoveTOUNotification; each call names
     * its slot by a request-code resource.
     */
    TouAlarmReceiver touAlarmReceiverMorning = new TouAlarmReceiver();
    TouAlarmReceiver touAlarmReceiverBeforeNoon = new TouAlarmReceiver();
    TouAlarmReceiver touAlarmReceiverAfternoon = new TouAlarmReceiver();
    TouAlarmReceiver touAlarmReceiverEvening = new TouAlarmReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ontario_notification_settings);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Brightwatt Settings");
        }

        // Pairs with the unregister in onDestroy; between the two, every change to the default
        // preferences reaches onSharedPreferenceChanged.
        RegisterSharedPreference();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // After starting Up navigation the event is still passed to super, and super's result is
        // returned rather than a forced true.
        if (id == android.R.id.home){
            NavUtils.navigateUpFromSameTask(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only the time-of-use notification key is handled; any other key changed in the same
        // preferences is ignored.
        if (key.equals(getResources().getString(R.string.pref_tou_rate_key))) {
            // If the key has been removed, getBoolean falls back to the boolean resource default,
            // so a cleared preference can still switch the alarms on.
            boolean notificationSet = sharedPreferences.getBoolean(key, getResources().
                    getBoolean(R.bool.pref_tou_rate_notification_default));
            if (!notificationSet) {
                RemoveTOUNotification();
            }else {
                SetTOUAlarm();
            }
        }
    }

    private void RegisterSharedPreference() {
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Builds four Calendar times on today's date at the configured hours, then clears every alarm
     * before setting any, so repeated calls always go through cancel-then-set.
     */
    private void SetTOUAlarm() {
        Calendar morning = Calendar.getInstance();
        Calendar beforeNoon = Calendar.getInstance();
        Calendar afternoon = Calendar.getInstance();
        Calendar evening = Calendar.getInstance();

        // Only HOUR_OF_DAY and MINUTE are overwritten; the date, seconds and milliseconds keep the
        // current values. For example, if hour_7am holds 7 and it is now 14:32:17, morning becomes
        // today at 07:00:17, a time already past, and how that is handled is left to setAlarm.
        morning.setTimeInMillis(System.currentTimeMillis());
        morning.set(Calendar.HOUR_OF_DAY, getResources().getInteger(R.integer.hour_7am));
        morning.set(Calendar.MINUTE, 0);

        beforeNoon.setTimeInMillis(System.currentTimeMillis());
        beforeNoon.set(Calendar.HOUR_OF_DAY, getResources().getInteger(R.integer.hour_11am));
        beforeNoon.set(Calendar.MINUTE, 0);

        afternoon.setTimeInMillis(System.currentTimeMillis());
        afternoon.set(Calendar.HOUR_OF_DAY, getResources().getInteger(R.integer.hour_5pm));
        afternoon.set(Calendar.MINUTE, 0);

        evening.setTimeInMillis(System.currentTimeMillis());
        evening.set(Calendar.HOUR_OF_DAY, getResources().getInteger(R.integer.hour_7pm));
        evening.set(Calendar.MINUTE, 0);

        touAlarmReceiverMorning.cancelAlarm(getApplicationContext(),getResources().
                getInteger(R.integer.morning_7am_request_code));
        touAlarmReceiverBeforeNoon.cancelAlarm(getApplicationContext(),getResources().
                getInteger(R.integer.morning_11am_request_code));
        touAlarmReceiverAfternoon.cancelAlarm(getApplicationContext(),getResources().
                getInteger(R.integer.afternoon_5pm_request_code));
        touAlarmReceiverEvening.cancelAlarm(getApplicationContext(),getResources().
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
     * Cancels the same four request codes that SetTOUAlarm sets, through the same receiver fields.
     */
    private void RemoveTOUNotification() {
        touAlarmReceiverMorning.cancelAlarm(getApplicationContext(), getResources().
                getInteger(R.integer.morning_7am_request_code));
        touAlarmReceiverBeforeNoon.cancelAlarm(getApplicationContext(), getResources().
                getInteger(R.integer.morning_11am_request_code));
        touAlarmReceiverAfternoon.cancelAlarm(getApplicationContext(), getResources().
                getInteger(R.integer.afternoon_5pm_request_code));
        touAlarmReceiverEvening.cancelAlarm(getApplicationContext(), getResources().
                getInteger(R.integer.evening_7pm_request_code));
    }
}
