/*
 * Runs the Alberta dashboard: it works out the user's name and city from the launch extras or the
 * signed-in account, shows them on the page and in the navigation drawer, starts the weather
 * lookup and routes button taps either to in-page support fragments or to other screens. Tapping a
 * service button hides the base fragments and shows one support fragment with freshly loaded data,
 * and Back reverses that before leaving the screen. userName and userCity are set once in onCreate
 * and reused for every extra passed on. The buttons in CLICKABLE_VIEWS have listeners only between
 * onStart and onStop, while the sign-out button keeps the one set in onCreate.
 */
package com.valladex.keptaaenergy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.valladex.keptaaenergy.activityfragments.EnergySavingTipsFragment;
import com.valladex.keptaaenergy.activityfragments.RetailerCustomerCareFragment;
import com.valladex.keptaaenergy.activityfragments.RetailerPlanFragment;
import com.valladex.keptaaenergy.activityfragments.WeatherFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The Alberta dashboard: weather, Alberta market data and the electricity services, with the
 * same drawer as the Ontario dashboard. Started with the city and user name extras.
 */
public class AlbertaActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Fragments shown one at a time in place of BASE_FRAGMENTS; onCreate hides them all, and
     * onBackPressed treats a visible one as a layer to close first.
     */
    private static final int[] SUPPORT_FRAGMENTS = {R.id.retailer_plan_fragment,
            R.id.retailer_customer_care_fragment, R.id.energy_saving_tips_fragment};
    /**
     * Fragments visible by default, hidden together whenever a support fragment is shown, and
     * shown again by Back.
     */
    private static final int[] BASE_FRAGMENTS = {R.id.market_data_alberta, R.id.services_electricity};
    /**
     * Views that get this activity as click listener in onStart and lose it in onStop; an id here
     * does something only if onClick has a case for it.
     */
    private static final int[] CLICKABLE_VIEWS = {R.id.find_number_btn, R.id.energy_rate_btn,
            R.id.bill_date_btn, R.id.btn_energy_tips, R.id.btn_outage_map, R.id.monthlystat_button,
            R.id.tv_profile, R.id.tv_notification, R.id.tv_feedback, R.id.tv_premium, R.id.tv_about_us};

    private String userName;
    private String userCity;
    /**
     * Photo URL read from the database; it stays null when a locally saved photo was used, and it
     * is passed on as an extra either way.
     */
    private String userProfilePicUrl;
    private FirebaseAuth mAuth;
    /**
     * True until the first onStop, so onStart re-reads the profile picture only on a return.
     */
    private boolean bOnCreateActivity = true;

    /**
     * Name and city from the extras; without a name, the signed-in user's name and the city from
     * that user's preferences.
     */
    private void GetCurrentUserInfo(Bundle bundle) {
        // Both values start as the not-available text, so they are never null, even with no extras
        // and no signed-in user.
        String notAvailable = getResources().getString(R.string.not_available);
        userCity = notAvailable;
        userName = notAvailable;
        if (bundle != null) {
            userCity = bundle.getString(getResources().getString(R.string.pref_user_city_key), notAvailable);
            userName = bundle.getString(getResources().getString(R.string.pref_user_name_key), notAvailable);
            // A name without a city in the extras means the city comes from that user's
            // preferences file; for example, extras holding only "Bo Chan" make the city come from
            // the file keyed "bochan".
            if (!userName.equals(notAvailable) && bundle.getString(getResources().getString(R.string.pref_user_city_key)) == null) {
                userCity = getUserData(userKey(userName)).getString(getResources().getString(R.string.pref_user_city_key), notAvailable);
            }
        }
        // Falls back to the signed-in account only when no name came in the extras; the city then
        // always comes from preferences and replaces any city from the extras.
        FirebaseUser user = mAuth.getCurrentUser();
        if (userName.equals(notAvailable) && user != null && user.getDisplayName() != null) {
            userName = user.getDisplayName();
            userCity = getUserData(userKey(userName)).getString(getResources().getString(R.string.pref_user_city_key), notAvailable);
        }
    }

    /**
     * Builds the per-user key by dropping all whitespace and lowercasing, so "Sam Doe" and "sam
     * doe" both map to "samdoe".
     */
    private static String userKey(String name) {
        return name.replaceAll("\\s", "").toLowerCase();
    }

    /**
     * Each user has a private preferences file named by the key plus a fixed suffix;
     * loadSavedProfilePicture reads the photo path from the same file.
     */
    private SharedPreferences getUserData(String userKey) {
        return getSharedPreferences(userKey + getResources().getString(R.string.shared_pref_user_data), Context.MODE_PRIVATE);
    }

    /**
     * Each fragment is changed in its own committed transaction, and each id is expected to name a
     * fragment declared in the current layout.
     */
    private void showFragments(int[] ids, boolean show) {
        for (int id : ids) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(id);
            if (show) {
                getSupportFragmentManager().beginTransaction().show(fragment).commit();
            } else {
                getSupportFragmentManager().beginTransaction().hide(fragment).commit();
            }
        }
    }

    /**
     * Hides the base fragments before showing the given one, so only the support fragment is
     * visible; onBackPressed undoes both steps.
     */
    private void showSupportFragment(Fragment fragment) {
        showFragments(BASE_FRAGMENTS, false);
        getSupportFragmentManager().beginTransaction().show(fragment).commit();
    }

    /**
     * A locally saved photo wins over the database URL, as on the Ontario dashboard.
     */
    private void SetUserProfileInfoInDrawer() {
        ((TextView) findViewById(R.id.user_name_nav_header)).setText(userName);
        ((TextView) findViewById(R.id.user_location_nav_header)).setText(userCity + ", AB");
        final FirebaseUser user = mAuth.getCurrentUser();
        // The database is queried only when no saved photo path exists; the single-value listener
        // fires once, after this method has returned, so the header image updates later.
        if (!loadSavedProfilePicture() && user != null) {
            FirebaseDatabase.getInstance().getReference().child(getResources().getString(R.string.user_table_name))
                    .child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing photo field leaves both the header image and userProfilePicUrl
                    // unchanged.
                    Object photoUrl = dataSnapshot.child(getResources().getString(R.string.user_photo_field)).getValue();
                    if (photoUrl != null) {
                        userProfilePicUrl = photoUrl.toString();
                        Picasso.with(AlbertaActivity.this).load(userProfilePicUrl)
                                .placeholder(R.mipmap.ic_user)
                                .error(R.mipmap.ic_user)
                                .into((CircleImageView) findViewById(R.id.user_image_nav_header));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    /**
     * Shows the photo saved for the signed-in user, if there is one.
     */
    private boolean loadSavedProfilePicture() {
        FirebaseUser user = mAuth.getCurrentUser();
        // The key comes from the signed-in account's display name, not from userName, so a name
        // passed in the extras does not choose the file; with no account, the not-available text
        // serves as the key.
        String key = (user != null && user.getDisplayName() != null) ? userKey(user.getDisplayName())
                : getResources().getString(R.string.not_available);
        String imagePath = getUserData(key).getString(getResources().getString(R.string.pref_user_profile_photo_path),
                getResources().getString(R.string.not_available));
        // No stored path means no saved photo, so the caller falls back to the database URL.
        if (imagePath.equals(getResources().getString(R.string.not_available))) {
            return false;
        }
        // The file is looked for as "profile_<key>.jpg" inside the stored directory, for example
        // "profile_bochan.jpg".
        try {
            FileInputStream stream = new FileInputStream(new File(imagePath, "profile_" + key + ".jpg"));
            Bitmap b = BitmapFactory.decodeStream(stream);
            stream.close();
            ((CircleImageView) findViewById(R.id.user_image_nav_header)).setImageBitmap(b);
        } catch (IOException e) {
            // no saved picture, keep the current image
        }
        // Returns true whenever a path is stored, even if reading the file failed, so the database
        // lookup is skipped in that case too.
        return true;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network; otherwise the network must also
        // report being connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Ends both the Firebase and the Facebook session, then opens the start screen and finishes
     * this activity so that Back does not return to the dashboard.
     */
    private void signOut() {
        mAuth.signOut();
        LoginManager.getInstance().logOut();
        startActivity(new Intent(this, AppStartActivity.class));
        finish();
    }

    /**
     * Passes the name, city, photo URL and, when signed in, the email, keyed by the same
     * preference key strings that GetCurrentUserInfo reads.
     */
    private void startUserActivity(Class<?> activity) {
        Intent intent = new Intent(this, activity);
        intent.putExtra(getResources().getString(R.string.pref_user_name_key), userName);
        intent.putExtra(getResources().getString(R.string.pref_user_city_key), userCity);
        intent.putExtra(getResources().getString(R.string.pref_user_image_key), userProfilePicUrl);
        if (mAuth.getCurrentUser() != null) {
            intent.putExtra(getResources().getString(R.string.pref_user_email_key), mAuth.getCurrentUser().getEmail());
        }
        startActivity(intent);
    }

    /**
     * Location screens get the city plus the fixed lower-case province text, for example
     * "Lethbridge" and "alberta".
     */
    private void startLocationActivity(Class<?> activity) {
        Intent intent = new Intent(this, activity);
        intent.putExtra(getResources().getString(R.string.city), userCity);
        intent.putExtra(getResources().getString(R.string.province), getResources().getString(R.string.alberta_lower_case));
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then closes a visible support fragment and restores
        // the base ones, and only then leaves the activity; each step returns, so one press does
        // one thing.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_on);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        // The first visible support fragment found is hidden; showSupportFragment shows them one
        // at a time, so at most one is expected to be visible.
        for (int id : SUPPORT_FRAGMENTS) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(id);
            if (fragment.isVisible()) {
                getSupportFragmentManager().beginTransaction().hide(fragment).commit();
                showFragments(BASE_FRAGMENTS, true);
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The service buttons load data into a support fragment before showing it; the other cases
        // start activities.
        switch (v.getId()) {
            case R.id.find_number_btn:
                RetailerCustomerCareFragment careFragment = (RetailerCustomerCareFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.retailer_customer_care_fragment);
                careFragment.LoadAsyncCustomerCareData(getResources().getString(R.string.alberta_lower_case));
                showSupportFragment(careFragment);
                break;
            case R.id.energy_rate_btn:
                // Plans are loaded only when a network is available; without one, a toast is shown
                // and the base fragments stay visible.
                if (isNetworkAvailable()) {
                    RetailerPlanFragment planFragment = (RetailerPlanFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.retailer_plan_fragment);
                    planFragment.LoadAsyncPlanData(getResources().getString(R.string.alberta_lower_case), userCity);
                    showSupportFragment(planFragment);
                } else {
                    Toast.makeText(this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_energy_tips:
                EnergySavingTipsFragment tipsFragment = (EnergySavingTipsFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.energy_saving_tips_fragment);
                tipsFragment.LoadAsyncTipsData();
                showSupportFragment(tipsFragment);
                break;
            case R.id.bill_date_btn:
                startActivity(new Intent(this, BillDateNotificationActivity.class));
                break;
            case R.id.btn_outage_map:
                startLocationActivity(PowerOutageActivity.class);
                break;
            case R.id.monthlystat_button:
                startLocationActivity(MarketDataActivity.class);
                break;
            case R.id.tv_profile:
                startUserActivity(UserProfileActivity.class);
                break;
            case R.id.tv_feedback:
                startUserActivity(UserFeedbackActivity.class);
                break;
            case R.id.tv_notification:
                startActivity(new Intent(this, OntarioNotificationSettingsActivity.class));
                break;
            case R.id.tv_premium:
                OntarioActivity.showPremiumDialog(this);
                break;
            case R.id.tv_about_us:
                Intent aboutIntent = new Intent(this, AboutUsActivity.class);
                // The about screen receives this class's simple name, "AlbertaActivity", as its
                // parent_activity extra.
                aboutIntent.putExtra("parent_activity", AlbertaActivity.class.getSimpleName());
                startActivity(aboutIntent);
                break;
            // Reached only through the listener set in onCreate, because btn_signOut is not in
            // CLICKABLE_VIEWS.
            case R.id.btn_signOut:
                signOut();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alberta);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_on);
        setSupportActionBar(toolbar);

        // mAuth must be set before GetCurrentUserInfo and SetUserProfileInfoInDrawer, because both
        // read the current user.
        mAuth = FirebaseAuth.getInstance();
        GetCurrentUserInfo(getIntent().getExtras());

        ((TextView) findViewById(R.id.user_location)).setText(userCity + ", AB");
        ((TextView) findViewById(R.id.user_name_in_activity)).setText(userName);

        // Starts with every support fragment hidden, so only the base fragments show.
        showFragments(SUPPORT_FRAGMENTS, false);
        SetUserProfileInfoInDrawer();

        // The weather query is the lower-cased city plus ",ab"; for example, "Red Deer" gives "red
        // deer,ab".
        if (isNetworkAvailable()) {
            ((WeatherFragment) getSupportFragmentManager().findFragmentById(R.id.weather_data))
                    .StartAsync(userCity.toLowerCase() + ",ab");
        } else {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_on);
        // Ties the drawer to the toolbar's navigation button; syncState then draws that button for
        // the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        findViewById(R.id.btn_signOut).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.appbar_action, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                // The link passed on is the Play Store reference text with this app's package name
                // appended.
                OntarioActivity.actionShare(this, "Valladex App", getResources().getString(R.string.play_store_ref) + getPackageName(),
                        getResources().getString(R.string.save_money_using_valladex));
                return true;
            case R.id.action_profile:
                startUserActivity(UserProfileActivity.class);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listeners are attached here and removed in onStop, so taps do nothing while the activity
        // is stopped.
        for (int id : CLICKABLE_VIEWS) {
            findViewById(id).setOnClickListener(this);
        }
        // On the first start, onCreate has already loaded the picture; on later starts it is read
        // again, which picks up a photo saved in the meantime.
        if (!bOnCreateActivity) {
            loadSavedProfilePicture();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (int id : CLICKABLE_VIEWS) {
            findViewById(id).setOnClickListener(null);
        }
        // Records that the activity has stopped once, so every later onStart reloads the saved
        // picture.
        bOnCreateActivity = false;
    }
}
