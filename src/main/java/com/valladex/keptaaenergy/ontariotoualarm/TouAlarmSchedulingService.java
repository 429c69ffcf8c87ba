package com.valladex.keptaaenergy.ontariotoualarm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.valladex.keptaaenergy.OntarioActivity;
import com.valladex.keptaaenergy.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * IntentService handles each alarm on one worker thread, one at a time. It picks the alert from
 * the current weekday, hour and season.
 */
public class TouAlarmSchedulingService extends IntentService {
    RemoteViews remoteViews;
    NotificationCompat.Builder builder;
    NotificationManager notificationManager;

    public TouAlarmSchedulingService() {
        super("SchedulingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Weekends send nothing. If the four hour resources rise in order, the ranges below cover
        // all 24 hours, so each weekday alarm sends exactly one alert. The branches differ only in
        // their comments, because GetNotificationTitle reads the hour again itself.
        String hour;

        //time format for 24 hour
        SimpleDateFormat sdf_hour = new SimpleDateFormat("HH", Locale.CANADA);

        //get the current day of the week
        Calendar c = Calendar.getInstance();
        // Uses the device's default time zone. Sunday is 1 and Saturday is 7.
        int day_of_week = c.get(Calendar.DAY_OF_WEEK);
        boolean isWeekend = CheckWeekend(day_of_week);

        //get current hour
        hour = sdf_hour.format(c.getTime());

        //if it's not a weekend
        if (!isWeekend) {
            //check to see what notification needs to be sent
            if ((Integer.parseInt(hour) >= getResources().getInteger(R.integer.hour_7am)) && (Integer.parseInt(hour) < getResources().getInteger(R.integer.hour_11am))) {
                //send notification for Mid-peak (summer) or On-peak (winter) rate
                sendNotification();
            } else if ((Integer.parseInt(hour) >= getResources().getInteger(R.integer.hour_11am)) && (Integer.parseInt(hour) < getResources().getInteger(R.integer.hour_5pm))) {
                //send notification for On-peak (summer) or Mid-peak (winter) rate
                sendNotification();
            } else if ((Integer.parseInt(hour) >= getResources().getInteger(R.integer.hour_5pm)) && (Integer.parseInt(hour) < getResources().getInteger(R.integer.hour_7pm))) {
                //send notification for Mid-peak (summer) or On-peak (winter) rate
                sendNotification();
            } else if ((Integer.parseInt(hour) >= getResources().getInteger(R.integer.hour_7pm)) || (Integer.parseInt(hour) < getResources().getInteger(R.integer.hour_7am))) {
                //send notification for Off-peak rate
                sendNotification();
            }
        }

        // Release the wake lock provided by the BroadcastReceiver.
        TouAlarmReceiver.completeWakefulIntent(intent);
    }

    /**
     * Saturday and Sunday are the only weekend days. Every other day, holidays included, counts as
     * a weekday.
     */
    private boolean CheckWeekend(int day_of_week) {
        switch (day_of_week) {
            case Calendar.SATURDAY:
                return true;
            case Calendar.SUNDAY:
                return true;
            default:
                return false;
        }
    }

    /**
     * Uses the three strings from GetNotificationTitle: [0] is the title, [1] the long text in the
     * expanded view, [2] the short text when collapsed.
     */
    private void sendNotification() {
        //get the title
        String[] notification_title = GetNotificationTitle();

        //createNotification
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        remoteViews = new RemoteViews(getPackageName(), R.layout.custom_tou_notfication);
        remoteViews.setTextViewText(R.id.notification_title, notification_title[0]);
        remoteViews.setTextViewText(R.id.notification_body, notification_title[1]);
        remoteViews.setImageViewResource(R.id.notification_icon, R.mipmap.ic_launcher);

        //goes to ontario activity if clicked
        Intent intent = new Intent(this, OntarioActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 111 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every alarm.
        // CLEAR_TOP returns to an existing OntarioActivity instead of stacking another.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 111, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //notification builder
        builder = new NotificationCompat.Builder(this)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_premium_electricity)
                .setContentTitle(notification_title[0])
                .setContentText(notification_title[2])
                .setCustomBigContentView(remoteViews)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // The fixed ID 111 replaces the previous period's alert, so at most one TOU alert is
        // visible. The messaging service uses the same ID.
        notificationManager.notify(111, builder.build());
    }

    /**
     * Returns [title, long text, short text]. Hour and month are read again here, so near a
     * boundary this may see a different time than onHandleIntent did. If no range matches, all
     * three entries stay null.
     */
    private String[] GetNotificationTitle() {
        String notification_title[] = new String[3];
        String get_date, hour, summer = getResources().getString(R.string.season_summer), winter = getResources().getString(R.string.season_winter);
        String active_season;
        String offpeak_rate, midpeak_rate, onpeak_rate;
        String highest_rate;
        int month;

        //time format for 24 hour
        SimpleDateFormat sdf_hour = new SimpleDateFormat("HH", Locale.CANADA);

        //time format for month only
        SimpleDateFormat sdf_month = new SimpleDateFormat("MM", Locale.CANADA);

        //calendar for current time
        Calendar c = Calendar.getInstance();

        //get current hour into hour variable
        hour = sdf_hour.format(c.getTime());

        //get month (1 is January to 12 is December)
        get_date = sdf_month.format(c.getTime());
        // "MM" gives "01" to "12", and parseInt drops the leading zero, e.g. "07" becomes 7. "HH"
        // gives hours 0 to 23.
        month = Integer.parseInt(get_date);

        //get season
        if ((month >= getResources().getInteger(R.integer.summer_start_month)) && (month <= getResources().getInteger(R.integer.summer_end_month))) {
            // Summer covers the inclusive start..end months. Every other month, across the year
            // end, is winter.
            active_season = summer;
        } else {
            active_season = winter;
        }

        //check to see which range are we in
        if ((Integer.parseInt(hour) >= getResources().getInteger(R.integer.hour_7am)) && (Integer.parseInt(hour) < getResources().getInteger(R.integer.hour_11am))) {
            //get offpeak_rate
            offpeak_rate = GetTOURate(getResources().getString(R.string.offpeak_rate), active_season);

            // 7 am to 11 am is mid-peak in summer and on-peak in winter.
            if (active_season.equals(summer)) {
                //get midpeak rate
                midpeak_rate = GetTOURate(getResources().getString(R.string.midpeak_rate), active_season);

                //get how many times off-peak rate
                highest_rate = GetRateRatio(midpeak_rate, offpeak_rate);

                //build title for notification
                notification_title[0] = "Price Alert: Mid-peak";
                // The ratio is rounded to one decimal, with a dot under Locale.CANADA. E.g. 13.2 /
                // 6.5 = 2.03 shows as "2.0". A rate never saved comes back as "-.-", and so does
                // the ratio.
                notification_title[1] = "Current rate is " + midpeak_rate + " cents/kWh. This rate is ~" + highest_rate + " times more than the Off-peak rate. " +
                        "Consider turning off high consumption electrical equipment if possible.";
                notification_title[2] = "Mid-Peak Rate Active: Current rate is " + midpeak_rate + " cents/kWh.";
            } else {
                //get onpeak rate
                onpeak_rate = GetTOURate(getResources().getString(R.string.onpeak_rate), active_season);

                //how many times more is onpeak rate
                highest_rate = GetRateRatio(onpeak_rate, offpeak_rate);

                //build title for notification
                notification_title[0] = "Price Alert: On-peak";
                notification_title[1] = "Current rate is " + onpeak_rate + " cents/kWh. This rate is " + highest_rate + " times more than the Off-peak rate. " +
                        " Turn off high consumption electrical equipment now to save money!";
                notification_title[2] = "On-Peak Rate Active: Current rate is " + onpeak_rate + " cents/kWh.";
            }
        } else if ((Integer.parseInt(hour) >= getResources().getInteger(R.integer.hour_11am)) && (Integer.parseInt(hour) < getResources().getInteger(R.integer.hour_5pm))) {
            //get offpeak_rate
            offpeak_rate = GetTOURate(getResources().getString(R.string.offpeak_rate), active_season);

            // 11 am to 5 pm swaps the seasons: on-peak in summer, mid-peak in winter.
            if (active_season.equals(summer)) {
                //get onpeak rate
                onpeak_rate = GetTOURate(getResources().getString(R.string.onpeak_rate), active_season);

                //get how many times more than off-peak rate
                highest_rate = GetRateRatio(onpeak_rate, offpeak_rate);

                //build title for notification
                notification_title[0] = "Price Alert: On-peak";
                // E.g. on-peak 18.0 and off-peak 8.7 give 2.069, shown as "2.1".
                notification_title[1] = "Current rate is " + onpeak_rate + " cents/kWh. This rate is " + highest_rate +
                        " times more than the Off-peak rate This is the highest rate. Turn off high consumption electrical equipment now to save money!";
                notification_title[2] = "On-Peak Rate Active: Current rate is " + onpeak_rate + " cents/kWh.";
            } else {
                //get midpeak rate
                midpeak_rate = GetTOURate(getResources().getString(R.string.midpeak_rate), active_season);

                //how many times more is midpeak rate
                highest_rate = GetRateRatio(midpeak_rate, offpeak_rate);

                //build title for notification
                notification_title[0] = "Price Alert: Mid-peak";
                notification_title[1] = "Current rate is " + midpeak_rate + " cents/kWh. This rate is " + highest_rate +
                        " times more than the Off-peak rate. Consider turning off high consumption electrical equipment if possible.";
                notification_title[2] = "Mid-peak Rate Active: Current rate is " + midpeak_rate + " cents/kWh.";
            }
        } else if ((Integer.parseInt(hour) >= getResources().getInteger(R.integer.hour_5pm)) && (Integer.parseInt(hour) < getResources().getInteger(R.integer.hour_7pm))) {
            //get offpeak_rate
            offpeak_rate = GetTOURate(getResources().getString(R.string.offpeak_rate), active_season);

            // 5 pm to 7 pm repeats the morning pattern: mid-peak in summer, on-peak in winter.
            if (active_season.equals(summer)) {
                //get midpeak rate
                midpeak_rate = GetTOURate(getResources().getString(R.string.midpeak_rate), active_season);

                //get how many times off-peak rate
                highest_rate = GetRateRatio(midpeak_rate, offpeak_rate);

                //build title for notification
                notification_title[0] = "Price Alert: Mid-peak";
                notification_title[1] = "Current rate is " + midpeak_rate + " cents/kWh. This rate is " + highest_rate +
                        " times more than the Off-peak rate. Consider turning off high consumption electrical equipment if possible.";
                notification_title[2] = "Mid-peak Rate Active: Current rate is " + midpeak_rate + " cents/kWh.";
            } else {
                //get onpeak rate
                onpeak_rate = GetTOURate(getResources().getString(R.string.onpeak_rate), active_season);

                //how many times more is onpeak rate
                highest_rate = GetRateRatio(onpeak_rate, offpeak_rate);

                //build title for notification
                notification_title[0] = "Price Alert: On-peak";
                notification_title[1] = "Current rate is " + onpeak_rate + " cents/kWh. This rate is " + highest_rate +
                        " times more than the Off-peak rate.  Turn off high consumption electrical equipment now to save money!";
                notification_title[2] = "On-Peak Rate Active: Current rate is " + onpeak_rate + " cents/kWh.";
            }
        } else if ((Integer.parseInt(hour) >= getResources().getInteger(R.integer.hour_7pm)) || (Integer.parseInt(hour) < getResources().getInteger(R.integer.hour_7am))) {
            // Evening and early morning are off-peak in both seasons, with no ratio. Only the
            // off-peak rate is read, so a missing value shows as "-.-" instead of failing.
            if (active_season.equals(summer)) {
                //get offpeak rate
                offpeak_rate = GetTOURate(getResources().getString(R.string.offpeak_rate), active_season);

                //build title for notification
                notification_title[0] = "Price Alert: Off-peak";
                notification_title[1] = "Current rate is " + offpeak_rate + " cents/kWh. This rate is the lowest TOU Rate.";
                notification_title[2] = "Off-Peak Rate Active: Current rate is " + offpeak_rate + " cents/kWh.";
            } else {
                //get offpeak rate
                offpeak_rate = GetTOURate(getResources().getString(R.string.offpeak_rate), active_season);

                //build title for notification
                notification_title[0] = "Price Alert: Off-peak";
                notification_title[1] = "Current rate is " + offpeak_rate + " cents/kWh. This rate is the lowest TOU Rate.";
                notification_title[2] = "Off-Peak Rate Active: Current rate is " + offpeak_rate + " cents/kWh.";
            }
        }

        return notification_title;
    }

    //get how many times the off-peak rate a rate is, or "-.-" when either was never saved
    private String GetRateRatio(String rate, String offpeak_rate) {
        try {
            return String.format(Locale.CANADA, "%.1f", Double.parseDouble(rate) / Double.parseDouble(offpeak_rate));
        } catch (NumberFormatException e) {
            return "-.-";
        }
    }

    //get tou rate for given rate type and season from the saved Ontario data
    private String GetTOURate(String type, String season) {
        // Reads the key formed by the rate-type string followed by the season string. An unknown
        // type, or a key never saved, returns "-.-". The result is text, not a number.
        String tou_rate = "-.-";
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.shared_pref_ontario_activity_data), Context.MODE_PRIVATE);

        if (type.equals(getResources().getString(R.string.offpeak_rate))) {
            //get off-peak rate
            tou_rate = sharedPreferences.getString(getResources().getString(R.string.offpeak_rate) + season, "-.-");
        } else if (type.equals(getResources().getString(R.string.midpeak_rate))) {
            //get mid-peak rate
            tou_rate = sharedPreferences.getString(getResources().getString(R.string.midpeak_rate) + season, "-.-");
        } else if (type.equals(getResources().getString(R.string.onpeak_rate))) {
            //get on-peak rate
            tou_rate = sharedPreferences.getString(getResources().getString(R.string.onpeak_rate) + season, "-.-");
        }

        return tou_rate;
    }
}
