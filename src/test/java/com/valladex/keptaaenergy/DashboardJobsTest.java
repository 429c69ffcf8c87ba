/*
 * Drives the Ontario and Alberta dashboards and the outage screen under Robolectric, with a
 * signed-up user, a profile picture saved where the dashboards look for it, and seeded rate data.
 * The checks cover what the dashboards show, the extras of every screen they start, the Back order
 * between the drawer and the support fragments, sharing and sign-out. The outage cases map a
 * province and city to the provider text and the page loaded in the web view, and check which
 * links leave the web view.
 */
package com.valladex.keptaaenergy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import static com.valladex.keptaaenergy.Sites.await;
import static com.valladex.keptaaenergy.Sites.open;
import static com.valladex.keptaaenergy.Sites.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 9 and 13: the two dashboards and the outage map. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {
    /**
     * The default time zone captured at construction is put back after each test, so changes to it
     * within a test do not carry into the next.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Sites.start();
        Sites.resetFirebase();
    }

    @After
    public void restoreClock() {
        TimeZone.setDefault(zone);
    }

    /**
     * Writes the three rates for one season under ontario_tou_rates/<season>, for example
     * rates("summer", 6.5, 9.4, 13.2).
     */
    private static void rates(String season, double off, double mid, double on) {
        Map<String, Object> rates = new HashMap<>();
        rates.put("offpeak_rate", off);
        rates.put("midpeak_rate", mid);
        rates.put("onpeak_rate", on);
        FirebaseDatabase.getInstance().getReference().child("ontario_tou_rates").child(season).setValue(rates);
    }

    /**
     * Pops the next started activity as "shortClassName province city"; missing extras print as
     * null, as in ".BillDateNotificationActivity null null".
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getShortClassName() + " " + intent.getStringExtra("province") + " " + intent.getStringExtra("city");
    }

    /**
     * Expects the fragment to exist in the layout.
     */
    private static boolean visible(AppCompatActivity activity, int fragment) {
        return activity.getSupportFragmentManager().findFragmentById(fragment).isVisible();
    }

    /** Saves a profile picture as the profile screen does, for the user key. */
    private File savePicture(String userKey) throws Exception {
        // Writes the same file the dashboards read, profile_<key>.jpg in the stored directory, and
        // records that directory under user_profile_photo_path in the <key>_user_data file;
        // BitmapFactory decodes by content, so PNG data under a .jpg name still loads.
        File dir = app.getDir("valladexImageDir", Context.MODE_PRIVATE);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "profile_" + userKey + ".jpg"))) {
            Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.RED);
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.getSharedPreferences(userKey + "_user_data", Context.MODE_PRIVATE).edit()
                .putString("user_profile_photo_path", dir.getAbsolutePath()).commit();
        return dir;
    }

    /** The dashboard and its drawer show the user's name, location and saved picture. */
    private static void assertUserShown(Activity dashboard, String name, String location) {
        // The 4-pixel width and the red first pixel prove that the image came from the saved file,
        // not from a placeholder.
        assertEquals(location, text(dashboard, R.id.user_location));
        assertEquals(name, text(dashboard, R.id.user_name_nav_header));
        assertEquals(location, text(dashboard, R.id.user_location_nav_header));
        Bitmap shown = ((BitmapDrawable) ((ImageView) dashboard.findViewById(R.id.user_image_nav_header)).getDrawable()).getBitmap();
        assertEquals(4, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(0, 0));
    }

    @Test
    public void ontarioDashboardShowsUserRatesAndServices() throws Exception {
        // The clock is set to a Thursday at 12, so the expected rate depends only on the season:
        // the summer on-peak 13.2 or the winter mid-peak 10.2.
        LocalDateTime now = Sites.localTime(DayOfWeek.THURSDAY, 12);
        Sites.signUp("Ann Lee");
        savePicture("annlee");
        rates("summer", 6.5, 9.4, 13.2);
        rates("winter", 7.4, 10.2, 15.1);
        final OntarioActivity ontario = open(OntarioActivity.class, "user_city", "Toronto", "user_name", "Ann Lee");
        assertUserShown(ontario, "Ann Lee", "Toronto, ON");

        boolean summer = Sites.summer(now);
        String expected = summer ? "13.2" : "10.2";
        await(() -> text(ontario, R.id.current_tou_rate).equals(expected));
        // Rates are cached under the field name plus the season, so the winter on-peak rate is
        // stored as "onpeak_ratewinter".
        assertEquals("15.1", app.getSharedPreferences("ontario_activity_data", Context.MODE_PRIVATE)
                .getString("onpeak_ratewinter", null));

        ontario.findViewById(R.id.tou_rate_help_icon).performClick();
        assertEquals("Ontario TOU Rate", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        ontario.findViewById(R.id.btn_outage_map).performClick();
        assertEquals(".PowerOutageActivity ontario Toronto", next(ontario));
        ontario.findViewById(R.id.monthlystat_button).performClick();
        assertEquals(".MarketDataActivityOntario ontario Toronto", next(ontario));
        ontario.findViewById(R.id.bill_date_btn).performClick();
        assertEquals(".BillDateNotificationActivity null null", next(ontario));

        // With the care fragment shown and the drawer open, the first Back must only start closing
        // the drawer (one settling state) and keep the fragment; the second Back hides the
        // fragment and brings the market data back.
        DrawerLayout drawer = ontario.findViewById(R.id.drawer_layout_on);
        ontario.findViewById(R.id.find_number_btn).performClick();
        await(() -> visible(ontario, R.id.retailer_customer_care_fragment));
        drawer.openDrawer(GravityCompat.START, false);
        final int[] closing = {0};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                closing[0] += newState == DrawerLayout.STATE_SETTLING ? 1 : 0;
            }
        });
        ontario.onBackPressed();
        assertEquals(1, closing[0]);
        assertTrue(visible(ontario, R.id.retailer_customer_care_fragment));
        drawer.closeDrawer(GravityCompat.START, false);
        ontario.onBackPressed();
        await(() -> visible(ontario, R.id.market_data_ontario));
        assertFalse(visible(ontario, R.id.retailer_customer_care_fragment));

        shadowOf(ontario).clickMenuItem(R.id.action_share);
        // The chooser wraps the share intent, whose text is the saving message followed by the
        // Play Store reference and the package name.
        Intent share = shadowOf(ontario).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.save_money_using_valladex) + app.getString(R.string.play_store_ref)
                + "com.valladex.keptaaenergy", share.getStringExtra(Intent.EXTRA_TEXT));

        // Sign-out must clear both the Firebase user and the Facebook token.
        ontario.findViewById(R.id.btn_signOut).performClick();
        assertEquals(".AppStartActivity null null", next(ontario));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void ontarioDashboardFallsBackToSignedInUserAndShowsNoRateYet() throws Exception {
        // No extras are passed, so the name comes from the signed-in account and the city from its
        // preference file; with no rates stored, the rate shows "-.-".
        Sites.signUp("Ann Lee");
        app.getSharedPreferences("annlee_user_data", Context.MODE_PRIVATE).edit().putString("user_city", "Ottawa").commit();
        FirebaseDatabase.getInstance().getReference().child("ontario_tou_rates").setValue(null);
        ActivityController<OntarioActivity> controller = Robolectric.buildActivity(OntarioActivity.class).setup();
        OntarioActivity ontario = controller.get();
        await(() -> true);
        assertEquals("Ann Lee", text(ontario, R.id.user_name_in_activity));
        assertEquals("Ottawa, ON", text(ontario, R.id.user_location));
        assertEquals("-.-", text(ontario, R.id.current_tou_rate));

        // once the dashboard is gone, no listener of its own caches rates
        controller.pause().stop().destroy();
        rates("winter", 7.4, 10.2, 15.1);
        await(() -> true);
        assertNull(app.getSharedPreferences("ontario_activity_data", Context.MODE_PRIVATE).getString("offpeak_ratewinter", null));
    }

    @Test
    public void albertaDashboardShowsUserAndAlbertaServices() throws Exception {
        Sites.signUp("Bo Chan");
        savePicture("bochan");
        // The Alberta dashboard takes the same extras; its location services get the province
        // "alberta", and its notification item opens the Ontario settings screen.
        final AlbertaActivity alberta = open(AlbertaActivity.class, "user_city", "Lethbridge", "user_name", "Bo Chan");
        assertUserShown(alberta, "Bo Chan", "Lethbridge, AB");

        alberta.findViewById(R.id.btn_outage_map).performClick();
        assertEquals(".PowerOutageActivity alberta Lethbridge", next(alberta));
        alberta.findViewById(R.id.monthlystat_button).performClick();
        assertEquals(".MarketDataActivity alberta Lethbridge", next(alberta));
        alberta.findViewById(R.id.tv_notification).performClick();
        assertEquals(".OntarioNotificationSettingsActivity null null", next(alberta));
        alberta.findViewById(R.id.tv_about_us).performClick();
        assertEquals("AlbertaActivity", shadowOf(alberta).getNextStartedActivity().getStringExtra("parent_activity"));
        shadowOf(alberta).clickMenuItem(R.id.action_profile);
        Intent profile = shadowOf(alberta).getNextStartedActivity();
        assertEquals("Bo Chan", profile.getStringExtra("user_name"));
        assertEquals("Lethbridge", profile.getStringExtra("user_city"));

        // Energy rates need a network; the plan fragment replaces the market data, and Back
        // restores it.
        alberta.findViewById(R.id.energy_rate_btn).performClick();
        await(() -> visible(alberta, R.id.retailer_plan_fragment) && !visible(alberta, R.id.market_data_alberta));
        alberta.onBackPressed();
        await(() -> visible(alberta, R.id.market_data_alberta));
        assertFalse(visible(alberta, R.id.retailer_plan_fragment));

        alberta.findViewById(R.id.btn_signOut).performClick();
        assertEquals(".AppStartActivity null null", next(alberta));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void outageMapPerProvinceAndCity() throws Exception {
        String provided = app.getString(R.string.outage_map_provided) + " ";
        // Each row holds the province, the city, the expected provider text and the expected
        // loaded URL, where null means no page is loaded; cities with the same provider, such as
        // Grande Prairie and Fort McMurray, expect the same text.
        String[][] cases = {
                {"ontario", "Toronto", provided + "Hydro One", app.getString(R.string.hydroone_outage_url)},
                {"alberta", "Calgary", provided + "ENMAX", app.getString(R.string.enmax_outage_url)},
                {"alberta", "St. Albert", provided + "FortisAlberta", app.getString(R.string.fortisalberta_outage_url)},
                {"alberta", "Edmonton", provided + "EPCOR", app.getString(R.string.epcor_outage_url)},
                {"alberta", "Red Deer", app.getString(R.string.red_deer_electric) + "\n\n" + app.getString(R.string.red_deer_outage_info), null},
                {"alberta", "Lethbridge", app.getString(R.string.lethbridge_electric) + "\n\n" + app.getString(R.string.lethbridge_outage_info),
                        app.getString(R.string.lethbridge_city_news_url)},
                {"alberta", "Medicine Hat", app.getString(R.string.medicine_hat_electric) + "\n\n" + app.getString(R.string.medicine_hat_outage_info), null},
                {"alberta", "Grande Prairie", app.getString(R.string.atco_electric) + "\n\n" + app.getString(R.string.grande_prairie_outage_info), null},
                {"alberta", "Fort McMurray", app.getString(R.string.atco_electric) + "\n\n" + app.getString(R.string.grande_prairie_outage_info), null}};
        for (String[] c : cases) {
            PowerOutageActivity outage = open(PowerOutageActivity.class, "province", c[0], "city", c[1]);
            // The city is the assertion message, so a failing row names itself.
            assertEquals(c[1], c[2], text(outage, R.id.provider));
            assertEquals(c[1], c[3], shadowOf((WebView) outage.findViewById(R.id.webview_outage)).getLastLoadedUrl());
        }

        PowerOutageActivity outage = open(PowerOutageActivity.class, "province", "ontario", "city", "Toronto");
        WebView web = outage.findViewById(R.id.webview_outage);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The first link stays in the web view (false), while the news link is handed to another
        // app through an ACTION_VIEW intent (true).
        assertFalse(client.shouldOverrideUrlLoading(web, "https://outages.hydroone.com/map"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://news.example.org/storm"));
        Intent other = shadowOf(outage).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("https://news.example.org/storm", other.getDataString());
        // a link without a host, such as a phone number, goes to another app too
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:18005551234"));
        assertEquals("tel:18005551234", shadowOf(outage).getNextStartedActivity().getDataString());
    }
}
