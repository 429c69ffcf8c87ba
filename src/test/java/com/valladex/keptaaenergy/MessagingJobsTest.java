/*
 * Builds each messaging service with the intent action Firebase uses, calls startCommand, and
 * checks what it leaves behind. For a pushed message, that is the notification with id 111. For a
 * new token, it is the stored token and the subscribed topics. push() clears every notification
 * first, so a null result means the message raised none. The notification switches live in the
 * default shared preferences. The first test turns them off one at a time and relies on each push
 * seeing the values committed before it.
 */
package com.valladex.keptaaenergy;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valladex.keptaaenergy.fcm.ValladexMessagingInstance;
import com.valladex.keptaaenergy.fcm.ValladexMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 21 and 22: a pushed message and a new token, with the services started as Firebase starts them. */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Takes keys and values in alternating order; an odd count would read past the end of the
     * array at data[i + 1].
     */
    private Notification push(String... data) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first keeps a notification left by an earlier push from being read back as
        // this push's result.
        manager.cancelAll();
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(ValladexMessagingService.class, message).create().startCommand(0, 1);
        // Gives null when this push posted nothing under id 111.
        return shadowOf(manager).getNotification(111);
    }

    @Test
    public void pushShowsBillDateThenNewsAsTheSwitchesAllow() {
        String[] both = {"bill_date", "Your energy bill is due on the 15th.", "market_news", "Pool prices fell 12% this week."};
        // With only market_news in the data and both switches at their defaults, the news
        // notification is expected.
        Notification newsOnly = push("market_news", "Pool prices fell 12% this week.");
        assertEquals("Energy News", newsOnly.extras.getString(Notification.EXTRA_TITLE));

        // With both keys present and both switches on, the bill date wins: its title and text are
        // shown, not the news.
        Notification bill = push(both);
        assertEquals("Pay Your Energy Bill", bill.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy bill is due on the 15th.", bill.extras.getString(Notification.EXTRA_TEXT));

        // commit() writes synchronously, so the service started by the next push already sees the
        // switch turned off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bill_date", false).commit();
        Notification news = push(both);
        assertEquals("Energy News", news.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pool prices fell 12% this week.", news.extras.getString(Notification.EXTRA_TEXT));

        // With both switches off, a message carrying both keys must post nothing at all.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("market_news", false).commit();
        assertNull(push(both));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void newTokenIsStoredAndTopicsSubscribed() throws Exception {
        Robolectric.buildService(ValladexMessagingInstance.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        // The token the service stored under user_token in user_token_data must equal the one
        // FirebaseInstanceId reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                app.getSharedPreferences("user_token_data", Context.MODE_PRIVATE).getString("user_token", null));
        // The subscriptions are read from the private topics field of the messaging instance
        // through Sites.field. The assertion message prints the whole set, so a failure shows
        // which topics were recorded.
        Set<String> topics = (Set<String>) Sites.field(FirebaseMessaging.getInstance(), "topics");
        assertTrue(topics.toString(), topics.containsAll(Arrays.asList("bill_date", "market_news", "price_change", "rate_change")));
    }
}
