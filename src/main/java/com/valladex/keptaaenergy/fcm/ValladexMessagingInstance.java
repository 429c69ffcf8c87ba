package com.valladex.keptaaenergy.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valladex.keptaaenergy.R;

/**
 * Runs when Firebase issues a new instance token. It stores the token locally and subscribes again
 * to every notification topic.
 */
public class ValladexMessagingInstance extends FirebaseInstanceIdService {

    /**
     * Overwrites the single stored token in its own preferences file. apply() writes to disk
     * asynchronously, but readers in this process see the new value at once.
     */
    private void registerUserToken(String recent_token) {
        //get user token
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.shared_pref_user_token), Context.MODE_PRIVATE);

        //add user token to shared pref
        SharedPreferences.Editor user_token_editor = prefs.edit();
        user_token_editor.putString(getResources().getString(R.string.pref_user_token_key), recent_token);
        user_token_editor.apply();
    }

    /**
     * Topic names reuse the preference keys, so one string names both the setting and the topic,
     * and renaming a key changes the topic. All four topics are subscribed regardless of the
     * user's saved switches.
     */
    private void registerForAllNotifications() {
        //register for bill date
        FirebaseMessaging.getInstance().subscribeToTopic(getResources().getString(R.string.pref_bill_date_key));

        //register for Market news
        FirebaseMessaging.getInstance().subscribeToTopic(getResources().getString(R.string.pref_market_news_key));

        //register for price change
        FirebaseMessaging.getInstance().subscribeToTopic(getResources().getString(R.string.pref_price_change_key));

        //register for rate change
        FirebaseMessaging.getInstance().subscribeToTopic(getResources().getString(R.string.pref_rate_change_key));
    }

    @Override
    public void onTokenRefresh() {

        //get updated token
        String recent_token = FirebaseInstanceId.getInstance().getToken();

        //register token for the user
        registerUserToken(recent_token);

        //subscribe user to all topics
        registerForAllNotifications();
    }

}
