/*
 * Schedules and cancels daily wake-up alarms that point back at this receiver, and on each firing
 * hands work to TouAlarmSchedulingService under a wake lock. Each alarm is told apart by its
 * request code, so setAlarm and cancelAlarm must use the same code for the same slot.
 */
package com.valladex.keptaaenergy.ontariotoualarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Calendar;

public class TouAlarmReceiver extends WakefulBroadcastReceiver {
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    /**
     * startWakefulService holds a wake lock until the service calls completeWakefulIntent, so the
     * device stays awake while it works.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //start the IntentService to set the notification
        startWakefulService(context, new Intent(context, TouAlarmSchedulingService.class));
    }

    //set the alarm
    public void setAlarm(Context context, Calendar calendar, int code) {
        // A start time already past fires at once; the alarm then repeats daily.
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //pending intent for alarm
        alarmIntent = PendingIntent.getBroadcast(context, code, new Intent(context, TouAlarmReceiver.class), 0);

        // Set the alarm to fire at the scheduled time, and set it to repeat every day
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);

        //enable the BootReceiver
        ComponentName boot_receiver = new ComponentName(context, TouBootReceiver.class);
        PackageManager p = context.getPackageManager();
        p.setComponentEnabledSetting(boot_receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    //cancel the alarm
    public void cancelAlarm(Context context, int code) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent intent = new Intent(context, TouAlarmReceiver.class);
            // Same receiver class and code as in setAlarm, so cancel matches that PendingIntent.
            alarmIntent = PendingIntent.getBroadcast(context, code, intent, 0);
            alarmManager.cancel(alarmIntent);
        }

        //disable the BootReceiver
        ComponentName boot_receiver = new ComponentName(context, TouBootReceiver.class);
        PackageManager p = context.getPackageManager();
        // Runs for any code, so the boot receiver is off even while alarms with other codes
        // remain.
        p.setComponentEnabledSetting(boot_receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
