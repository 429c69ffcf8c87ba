/*
 * Covers the location choice, the profile screen, feedback, the about screen with the premium
 * dialog, and the notification settings. Before each test, Sites is started and Firebase is reset,
 * so users and records from one test do not carry into the next. Each screen is opened through
 * Sites.open with intent extras and then clicked through its views. Results are checked through
 * the intents it starts, per-user shared preferences, records read back by path such as
 * users/<uid>, and the number of alarms held by AlarmManager. As these tests expect it, the
 * preference file follows the user name: "Kim Roy" uses kimroy_user_data and "Ann Lee" uses
 * annlee_user_data.
 */
package com.valladex.keptaaenergy;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;

import static com.valladex.keptaaenergy.Sites.await;
import static com.valladex.keptaaenergy.Sites.open;
import static com.valladex.keptaaenergy.Sites.read;
import static com.valladex.keptaaenergy.Sites.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7, 16, 17, 18 and 19: location, profile, feedback, about and notification settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Before
    public void setUp() throws Exception {
        Sites.start();
        Sites.resetFirebase();
    }

    /**
     * Counts the alarms the shadow AlarmManager holds. The tests expect 4 after choosing Ontario
     * or turning tou_rate on, and 0 after choosing Alberta or turning it off.
     */
    private static int alarms() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarms).getScheduledAlarms().size();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Picks the province and city by spinner position, presses Next and returns the intent that
     * was started. Position (1, 1) leads to Ontario and Ottawa, and (0, 0) to Alberta and Calgary.
     * The city position is set only after the Sites.await that follows the province change.
     */
    private static Intent chooseLocation(int province, int city) throws Exception {
        SelectLocationActivity screen = open(SelectLocationActivity.class);
        Spinner provinces = screen.findViewById(R.id.spinner_province);
        provinces.setSelection(province, false);
        await(() -> true);
        ((Spinner) screen.findViewById(R.id.spinner_city)).setSelection(city, false);
        screen.findViewById(R.id.btn_next).performClick();
        // getNextStartedActivity takes the intent off the queue, so a second call will not return
        // this same screen again.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void chooseLocationStoresItAndSetsOrCancelsAlarms() throws Exception {
        // Signing up first gives a user id, which the stored record is read back under.
        FirebaseUser user = Sites.signUp("Kim Roy");
        Intent ontario = chooseLocation(1, 1);
        assertEquals(".OntarioActivity", ontario.getComponent().getShortClassName());
        assertEquals("Ottawa", ontario.getStringExtra("user_city"));
        assertEquals("Ontario (ON)", prefs("kimroy_user_data").getString("user_province", null));
        assertEquals("Ottawa", ((Map<?, ?>) read("users/" + user.getUid())).get("userCity"));
        // Choosing Ontario leaves four alarms. Choosing Alberta afterwards leaves none, so the
        // earlier four must have been cancelled, not merely left unadded.
        assertEquals(4, alarms());

        Intent alberta = chooseLocation(0, 0);
        assertEquals(".AlbertaActivity", alberta.getComponent().getShortClassName());
        assertEquals("Calgary", alberta.getStringExtra("user_city"));
        assertEquals("Alberta (AB)", ((Map<?, ?>) read("users/" + user.getUid())).get("userProvince"));
        assertEquals(0, alarms());
    }

    @Test
    public void profileShowsExtrasKeepsCameraPictureAndChangesLocation() throws Exception {
        String[] extras = {"user_name", "Ann Lee", "user_city", "Toronto", "user_email", "ann@example.com"};
        UserProfileActivity profile = open(UserProfileActivity.class, extras);
        assertEquals("Ann Lee", text(profile, R.id.textViewName));
        assertEquals("Toronto", text(profile, R.id.textViewUserLocation));
        assertEquals("ann@example.com", text(profile, R.id.textViewEmail));

        // Registers an activity for ACTION_IMAGE_CAPTURE so that the camera intent resolves.
        // Without it, the package manager has nothing to handle the intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        profile.findViewById(R.id.imageViewCamera).performClick();
        // The camera is started for a result, so receiveResult must be given that same intent to
        // route the picture back.
        Intent capture = shadowOf(profile).getNextStartedActivityForResult().intent;
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // The bitmap goes in the "data" extra, where a capture without an output file returns its
        // thumbnail.
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        ImageView image = profile.findViewById(R.id.imageViewUser);
        assertEquals(picture, ((BitmapDrawable) image.getDrawable()).getBitmap());
        // The stored value is a directory. The file inside is named profile_ followed by the user
        // key, here profile_annlee.jpg.
        String dir = prefs("annlee_user_data").getString("user_profile_photo_path", null);
        assertTrue(new File(dir, "profile_annlee.jpg").isFile());

        // A fresh screen with the same extras must load the saved 8x8 red picture from disk, since
        // nothing is shared with the first screen's view.
        UserProfileActivity again = open(UserProfileActivity.class, extras);
        Bitmap shown = ((BitmapDrawable) ((ImageView) again.findViewById(R.id.imageViewUser)).getDrawable()).getBitmap();
        assertEquals(8, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(0, 0));

        again.findViewById(R.id.textViewUserLocation).performClick();
        // Tapping the location shows a confirm dialog, and its positive button must lead to
        // SelectLocationActivity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> true);
        assertEquals(".SelectLocationActivity", shadowOf(again).getNextStartedActivity().getComponent().getShortClassName());
    }

    @Test
    public void feedbackIsStoredUnderTheUser() throws Exception {
        FirebaseUser user = Sites.signUp("Ann Lee");
        UserFeedbackActivity feedback = open(UserFeedbackActivity.class,
                "user_name", "Ann Lee", "user_city", "Toronto", "user_email", "ann@example.com");
        assertEquals("Ann Lee", text(feedback, R.id.tv_user_name));
        ((EditText) feedback.findViewById(R.id.et_user_feedback)).setText("More cities, please");
        feedback.findViewById(R.id.btnSendFeedback).performClick();
        // The record sits under user_feedback/<uid>. Name, email and location come from the extras
        // and the text from the edit box, and the screen finishes once it is sent.
        Map<?, ?> stored = (Map<?, ?>) read("user_feedback/" + user.getUid());
        assertEquals("More cities, please", stored.get("userFeedback"));
        assertEquals("Ann Lee", stored.get("userName"));
        assertEquals("ann@example.com", stored.get("userEmail"));
        assertEquals("Toronto", stored.get("userLocation"));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void aboutScreenAndPremiumDialog() throws Exception {
        // parent_activity tells the about screen which dashboard opened it, and the home button
        // must finish it.
        AboutUsActivity about = open(AboutUsActivity.class, "parent_activity", "OntarioActivity");
        assertEquals(about.getString(R.string.about_us_text), text(about, R.id.about_us_text));
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());

        OntarioActivity ontario = open(OntarioActivity.class, "user_city", "Toronto", "user_name", "Ann Lee");
        ontario.findViewById(R.id.tv_premium).performClick();
        Dialog premium = ShadowDialog.getLatestDialog();
        assertEquals("Valladex Premium", ((TextView) premium.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        ontario.findViewById(R.id.tv_about_us).performClick();
        Intent aboutIntent = shadowOf(ontario).getNextStartedActivity();
        assertEquals(".AboutUsActivity", aboutIntent.getComponent().getShortClassName());
        // The dashboard passes its own simple class name as parent_activity.
        assertEquals("OntarioActivity", aboutIntent.getStringExtra("parent_activity"));
    }

    /**
     * Opens a new settings screen on each call, so the preferences shown reflect the province
     * stored at that moment.
     */
    private static PreferenceFragmentCompat settings() {
        OntarioNotificationSettingsActivity screen = open(OntarioNotificationSettingsActivity.class);
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_ontario_notification_settings);
    }

    @Test
    public void notificationSettingsFollowProvinceAndTouSwitch() throws Exception {
        Sites.signUp("Ann Lee");
        // Alberta must show bill_date but not tou_rate; Ontario must add tou_rate.
        prefs("annlee_user_data").edit().putString("user_province", "Alberta (AB)").commit();
        PreferenceFragmentCompat alberta = settings();
        assertNotNull(alberta.findPreference("bill_date"));
        assertNull(alberta.findPreference("tou_rate"));

        prefs("annlee_user_data").edit().putString("user_province", "Ontario (ON)").commit();
        PreferenceFragmentCompat ontario = settings();
        assertNotNull(ontario.findPreference("tou_rate"));
        SharedPreferences switches = PreferenceManager.getDefaultSharedPreferences(ontario.getContext());
        // Committing tou_rate as true must schedule four alarms, and setting it back to false must
        // cancel them all. The screen reacts to the committed preference itself; no view is
        // clicked.
        switches.edit().putBoolean("tou_rate", true).commit();
        assertEquals(4, alarms());
        switches.edit().putBoolean("tou_rate", false).commit();
        assertEquals(0, alarms());
    }
}
