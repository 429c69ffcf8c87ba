package com.valladex.keptaaenergy.ontariotoualarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valladex.keptaaenergy.R;

import java.util.Calendar;

/**
 * Rebuilds the four daily TOU alarms after a reboot, since the system clears alarms then.
 * TouAlarmReceiver enables and disables this receiver.
 */
public class TouBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //check if  boot is completed, if so then set the alarm
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Only BOOT_COMPLETED sets alarms. Other actions are ignored.
            SetTOUAlarm(context);
        }
    }

    //set the TOU alarm for different rate periods
    private void SetTOUAlarm(Context context) {
        // Separate receiver objects per slot do not keep the alarms apart. The distinct request
        // codes below do that.
        TouAlarmReceiver morning_7am = new TouAlarmReceiver();
        TouAlarmReceiver morning_11am = new TouAlarmReceiver();
        TouAlarmReceiver afternoon_5pm = new TouAlarmReceiver();
        TouAlarmReceiver evening_7pm = new TouAlarmReceiver();

        Calendar calendar_7am = Calendar.getInstance();
        Calendar calendar_11am = Calendar.getInstance();
        Calendar calendar_5pm = Calendar.getInstance();
        Calendar calendar_7pm = Calendar.getInstance();

        //alarm for 7 am
        calendar_7am.setTimeInMillis(System.currentTimeMillis());
        // Only the hour and minute change, and seconds and milliseconds keep their current
        // values. The date stays today, unless the slot has already passed (see below).
        calendar_7am.set(Calendar.HOUR_OF_DAY, context.getResources().getInteger(R.integer.hour_7am));
        calendar_7am.set(Calendar.MINUTE, 0);

        //alarm for 11 am
        calendar_11am.setTimeInMillis(System.currentTimeMillis());
        calendar_11am.set(Calendar.HOUR_OF_DAY, context.getResources().getInteger(R.integer.hour_11am));
        calendar_11am.set(Calendar.MINUTE, 0);

        //alarm for 5 pm
        calendar_5pm.setTimeInMillis(System.currentTimeMillis());
        calendar_5pm.set(Calendar.HOUR_OF_DAY, context.getResources().getInteger(R.integer.hour_5pm));
        calendar_5pm.set(Calendar.MINUTE, 0);

        //alarm for 7 pm
        calendar_7pm.setTimeInMillis(System.currentTimeMillis());
        calendar_7pm.set(Calendar.HOUR_OF_DAY, context.getResources().getInteger(R.integer.hour_7pm));
        calendar_7pm.set(Calendar.MINUTE, 0);

        // A slot already past today starts tomorrow, so booting at 14:30 fires no alarm at once.
        for (Calendar slot : new Calendar[]{calendar_7am, calendar_11am, calendar_5pm, calendar_7pm}) {
            if (slot.before(Calendar.getInstance())) {
                slot.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        //set the alarm for 7 am
        morning_7am.setAlarm(context, calendar_7am, context.getResources().getInteger(R.integer.morning_7am_request_code));

        //set the alarm for 11 am
        morning_11am.setAlarm(context, calendar_11am, context.getResources().getInteger(R.integer.morning_11am_request_code));

        //set the alarm for 5 pm
        afternoon_5pm.setAlarm(context, calendar_5pm, context.getResources().getInteger(R.integer.afternoon_5pm_request_code));

        //set the alarm for 7 pm
        evening_7pm.setAlarm(context, calendar_7pm, context.getResources().getInteger(R.integer.evening_7pm_request_code));
    }
}
