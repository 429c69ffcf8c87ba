package com.valladex.keptaaenergy.ontariotoualarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valladex.keptaaenergy.Sites;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: the TOU alarm notifies the current period's rate on weekdays; boot sets the alarms again. */
@RunWith(RobolectricTestRunner.class)
public class TouAlarmTest {
    private final TimeZone zone = TimeZone.getDefault();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void cacheRates() {
        SharedPreferences rates = app.getSharedPreferences("ontario_activity_data", Context.MODE_PRIVATE);
        rates.edit().putString("offpeak_ratesummer", "6.5").putString("midpeak_ratesummer", "9.4")
                .putString("onpeak_ratesummer", "13.2").putString("offpeak_ratewinter", "7.4")
                .putString("midpeak_ratewinter", "10.2").putString("onpeak_ratewinter", "15.1").commit();
    }

    @After
    public void restoreClock() {
        TimeZone.setDefault(zone);
    }

    private Notification alarmAt(DayOfWeek day, int hour) {
        Sites.localTime(day, hour);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        TouAlarmSchedulingService service = Robolectric.buildIntentService(TouAlarmSchedulingService.class).create().get();
        service.onHandleIntent(new Intent(app, TouAlarmSchedulingService.class));
        return shadowOf(manager).getNotification(111);
    }

    private static String rate(LocalDateTime time, String period) {
        boolean summer = Sites.summer(time);
        switch (period) {
            case "on":
                return summer ? "13.2" : "15.1";
            case "mid":
                return summer ? "9.4" : "10.2";
            default:
                return summer ? "6.5" : "7.4";
        }
    }

    @Test
    public void alarmBroadcastStartsServiceThatNotifiesCurrentRate() {
        new TouAlarmReceiver().onReceive(app, new Intent(app, TouAlarmReceiver.class));
        assertEquals(TouAlarmSchedulingService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        LocalDateTime noon = Sites.localTime(DayOfWeek.WEDNESDAY, 12);
        String period = Sites.touPeriod(noon);
        Notification notification = alarmAt(DayOfWeek.WEDNESDAY, 12);
        String title = notification.extras.getString(Notification.EXTRA_TITLE);
        assertEquals(period.equals("on") ? "Price Alert: On-peak" : "Price Alert: Mid-peak", title);
        String text = notification.extras.getString(Notification.EXTRA_TEXT);
        assertTrue(text, text.endsWith("Current rate is " + rate(noon, period) + " cents/kWh."));
    }

    @Test
    public void periodBoundariesAndWeekend() {
        String[] titles = {"off", "Price Alert: Off-peak", "mid", "Price Alert: Mid-peak", "on", "Price Alert: On-peak"};
        for (int hour : new int[]{6, 7, 10, 11, 16, 17, 18, 19}) {
            LocalDateTime time = Sites.localTime(DayOfWeek.TUESDAY, hour);
            String period = Sites.touPeriod(time);
            Notification notification = alarmAt(DayOfWeek.TUESDAY, hour);
            for (int i = 0; i < titles.length; i += 2) {
                if (titles[i].equals(period)) {
                    assertEquals("hour " + hour, titles[i + 1], notification.extras.getString(Notification.EXTRA_TITLE));
                }
            }
            assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains(rate(time, period) + " cents/kWh"));
        }
        assertNull(alarmAt(DayOfWeek.SATURDAY, 12));
        assertNull(alarmAt(DayOfWeek.SUNDAY, 8));
    }

    @Test
    public void rateNeverSavedShowsAsUnknown() {
        app.getSharedPreferences("ontario_activity_data", Context.MODE_PRIVATE).edit().clear().commit();
        Notification notification = alarmAt(DayOfWeek.TUESDAY, 12);
        String text = notification.extras.getString(Notification.EXTRA_TEXT);
        assertTrue(text, text.endsWith("Current rate is -.- cents/kWh."));
    }

    @Test
    public void bootSetsTheFourAlarmsAgain() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        new TouBootReceiver().onReceive(app, new Intent("android.intent.action.MY_PACKAGE_REPLACED"));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        Sites.localTime(DayOfWeek.WEDNESDAY, 20);
        new TouBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(4, shadowOf(alarms).getScheduledAlarms().size());
        // every slot has passed at 20:30, so each starts tomorrow
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        }
    }
}
