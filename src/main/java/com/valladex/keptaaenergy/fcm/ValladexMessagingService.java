package com.valladex.keptaaenergy.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valladex.keptaaenergy.AppStartActivity;
import com.valladex.keptaaenergy.R;

public class ValladexMessagingService extends FirebaseMessagingService {
    /**
     * Every call uses request code 0 and notification ID 111. A new message therefore replaces the
     * one still showing instead of adding another.
     */
    private void ShowNotification(String message, String title) {
        Intent intent = new Intent(this, AppStartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent and refreshes it rather than creating a new
        // one.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_tou_notfication);
        remoteViews.setTextViewText(R.id.notification_title, title);
        remoteViews.setTextViewText(R.id.notification_body, message);
        remoteViews.setImageViewResource(R.id.notification_icon, R.mipmap.ic_launcher);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this)
                .setContentIntent(pi)
                .setSmallIcon(R.drawable.ic_premium_electricity)
                .setContentTitle(title)
                .setContentText(message)
                .setCustomBigContentView(remoteViews)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // The TOU alarm notification in TouAlarmSchedulingService also uses ID 111, so either kind
        // replaces the other.
        nm.notify(111, b.build());
    }

    /**
     * At most one notification is shown per message. A message with a bill date shows as one when
     * its switch is on (default true); otherwise market news shows when the message has news and
     * its switch is on. Messages for price or rate change show nothing here.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String message_body;

        //get shared pref for pref keys
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        //check to see what type of notification is enabled
        if (sharedPrefs.getBoolean(getResources().getString(R.string.pref_bill_date_key), true)
                && remoteMessage.getData().get(getResources().getString(R.string.pref_bill_date_key)) != null) {
            //get message for bill date
            message_body = remoteMessage.getData().get(getResources().getString(R.string.pref_bill_date_key));

            //show notification for bill date using above message_body variable as message body
            ShowNotification(message_body, "Pay Your Energy Bill");
        } else if (sharedPrefs.getBoolean(getResources().getString(R.string.pref_market_news_key), true)
                && remoteMessage.getData().get(getResources().getString(R.string.pref_market_news_key)) != null) {
            //get message for Market News
            message_body = remoteMessage.getData().get(getResources().getString(R.string.pref_market_news_key));

            //show notification for market news using above message_body variable as message body
            ShowNotification(message_body, "Energy News");
        }
    }
}
