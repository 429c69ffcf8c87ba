/*
 * Runs the Ontario home screen. It resolves the user's name and city from the launching intent,
 * the per-user preferences or the signed-in account, shows them on screen and in the drawer
 * header, and starts the weather fetch for that city. Time-of-use rates for summer and winter are
 * streamed from the realtime database into a shared preferences file, and each update restarts the
 * market-data fragment; onStart attaches those listeners again when either season's off-peak rate
 * is missing from the file. Base fragments and three support fragments share the screen: a support
 * fragment is shown by hiding the base ones, and back undoes that.
 */
package com.valladex.keptaaenergy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.valladex.keptaaenergy.activityfragments.EnergySavingTipsFragment;
import com.valladex.keptaaenergy.activityfragments.RetailerCustomerCareFragment;
import com.valladex.keptaaenergy.activityfragments.RetailerPlanFragment;
import com.valladex.keptaaenergy.activityfragments.WeatherFragment;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class OntarioActivity extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Display name shown in the header and passed to the profile and feedback screens;
     * GetCurrentUserInfo may replace it with the signed-in account's display name.
     */
    private String userName;
    /**
     * City used for weather, plans, market stats and outages; it may hold the not_available string
     * when no stored city is found.
     */
    private String userCity;
    private FirebaseAuth mAuth;
    TextView textViewUserName;
    TextView textViewUserLocation;
    /**
     * Photo URL read from the user record by setProfilePictureFromUrl. It stays null until that
     * lookup finds a photo field, so the profile screen can receive null.
     */
    private String userProfilePicUrl;
    /**
     * True until the first onStop, so onStart skips reloading the drawer photo on the first start,
     * when onCreate has just set it.
     */
    private boolean bOnCreateActivity = true;
    String userLocation;
    /**
     * User table reference, keyed by account uid in setProfilePictureFromUrl; onCreate must set it
     * before the drawer is filled.
     */
    private DatabaseReference mUserData;
    /**
     * Persistent rate listeners, kept so GetTOUDataFromFireBase and onDestroy can detach them;
     * both are assigned together, so a check on the summer one stands for the pair.
     */
    private ValueEventListener mSummerValueEventListener;
    private ValueEventListener mWinterValueEventListener;

    /**
     * Attaches the rate listeners again only when the cached off-peak rate for summer or winter is
     * missing. Each lookup defaults to the not_available string, so a missing key compares equal
     * to it. The off-peak key alone stands for the set, since SaveOntarioTOUDataSharedPref writes
     * all three rates of a season in one edit.
     */
    private void CheckTOUData(){
        final String not_available = getResources().getString(R.string.not_available);
        SharedPreferences OntarioActivityData = getSharedPreferences(getResources().getString(R.string.shared_pref_ontario_activity_data),Context.MODE_PRIVATE);
        String RateSummer = OntarioActivityData.getString(getResources().getString(R.string.offpeak_rate)
                +getResources().getString(R.string.season_summer),not_available);
        String RateWinter = OntarioActivityData.getString(getResources().getString(R.string.offpeak_rate)
                +getResources().getString(R.string.season_winter),not_available);
        if (RateSummer.equals(not_available) || RateWinter.equals(not_available)) {
           GetTOUDataFromFireBase();
        }
    }


    /**
     * Starts the weather fragment's fetch for the city, or shows a toast when offline; without a
     * network no request is made.
     */
    private void ExecuteWeatherFragmentTask(String userCity) {

        if (isNetworkAvailable()){
            WeatherFragment weatherFrag = (WeatherFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.weather_data);
            // The query is the lower-cased city plus the province suffix, e.g. "Toronto" becomes
            // "toronto,on".
            weatherFrag.StartAsync(userCity.toLowerCase()+",on");
        }
        else
        {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * extracts the current user's name and city from the bundle,
     * falling back to the signed-in user and the stored preferences.
     *
     * @param bundle extras passed to this activity, may be null
     */
    private void GetCurrentUserInfo(Bundle bundle) {

        // Per-user preference files are named by the display name with all whitespace removed and
        // lower-cased, plus a fixed suffix, e.g. "Test User" gives "testuser" followed by the
        // suffix.
        SharedPreferences sharedPref;
        if (bundle!=null){
            userCity=bundle.getString(getResources().getString(R.string.pref_user_city_key));
            userName = bundle.getString(getResources().getString(R.string.pref_user_name_key));
            if (userName!=null){
                sharedPref = getSharedPreferences(userName.replaceAll("\\s","").toLowerCase()+getResources().
                        getString(R.string.shared_pref_user_data), Context.MODE_PRIVATE);
                // The intent gave a name but no city, so the city comes from that user's stored
                // preferences, defaulting to not_available.
                if(userCity==null){
                    userCity=
                            sharedPref.getString(getResources().getString(R.string.pref_user_city_key), getResources().
                                    getString(R.string.not_available));
                }
            }
        }else{
            // No extras at all: both values start as not_available, so the account lookup below
            // runs.
            userCity=getResources().getString(R.string.not_available);
            userName=getResources().getString(R.string.not_available);
        }
        // A missing or not_available name falls back to the signed-in account, and the city is
        // then read from that account's preferences, replacing any city the intent gave. Without
        // an account display name, both values stay as they were.
        if (userName==null||(userName != null && userName.equals(getResources().
                getString(R.string.not_available)))) {
            FirebaseUser user = mAuth.getCurrentUser();
            if (user!=null&&user.getDisplayName()!=null) {
                sharedPref = getSharedPreferences(user.getDisplayName().replaceAll("\\s","").trim().
                        toLowerCase()+getResources().getString(R.string.shared_pref_user_data), Context.MODE_PRIVATE);
                userCity=
                        sharedPref.getString(getResources().getString(R.string.pref_user_city_key),
                                getResources().getString(R.string.not_available));
                userName = user.getDisplayName();
            }
        }

    }

    /**
     * Attaches persistent listeners to the summer and winter children of the rates table. Each
     * snapshot that exists is cached to preferences and the market-data fragment is restarted;
     * snapshots that don't exist, and cancelled reads, change nothing.
     */
    private void GetTOUDataFromFireBase() {

         final String season_summer = getResources().getString(R.string.season_summer);
        final String season_winter = getResources().getString(R.string.season_winter);
        DatabaseReference rates = FirebaseDatabase.getInstance().getReference()
                .child(getResources().getString(R.string.ontario_tou_rates_table));
        // A start without cached rates attaches again, so the pair from the last call goes first.
        if (mSummerValueEventListener != null) {
            rates.child(season_summer).removeEventListener(mSummerValueEventListener);
            rates.child(season_winter).removeEventListener(mWinterValueEventListener);
        }

        // A persistent value listener, not a single event, so it fires now and again on every
        // server change. The listener is kept in a field so onDestroy, or the next call, can
        // remove it.
        mSummerValueEventListener=rates.child(season_summer).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Saving comes before the restart, so the fragment's onStart runs after the new
                // rates are already in the preferences; apply updates the in-memory values at
                // once.
                if(dataSnapshot.exists()) {
                    SaveOntarioTOUDataSharedPref(dataSnapshot,season_summer);
                    // The null check skips the restart when no fragment is attached under that id.
                    if (getSupportFragmentManager().findFragmentById(R.id.market_data_ontario)!=null){
                        getSupportFragmentManager().findFragmentById(R.id.market_data_ontario).onStart();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        }) ;

        // Same flow as the summer listener, writing the winter keys.
        mWinterValueEventListener=rates.child(season_winter).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    SaveOntarioTOUDataSharedPref(dataSnapshot,season_winter);
                    if (getSupportFragmentManager().findFragmentById(R.id.market_data_ontario)!=null){
                        getSupportFragmentManager().findFragmentById(R.id.market_data_ontario).onStart();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        }) ;

    }

    /**
     * Hides the market-data and services fragments in two separate transactions; each commit is
     * scheduled on the main thread rather than run at once.
     */
    private void HideBaseFragments() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.hide(getSupportFragmentManager().findFragmentById(R.id.market_data_ontario)).commit();
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.hide(getSupportFragmentManager().findFragmentById(R.id.services_electricity)).commit();
    }

    /**
     * Hides the three support fragments. onCreate calls it so only the base fragments show at
     * first, and each setup method later shows one of them.
     */
    private void HideSupportFragments() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.hide(getSupportFragmentManager().findFragmentById(R.id.retailer_customer_care_fragment)).commit();
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.hide(getSupportFragmentManager().findFragmentById(R.id.retailer_plan_fragment)).commit();
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.hide(getSupportFragmentManager().findFragmentById(R.id.energy_saving_tips_fragment)).commit();
    }

    /**
     * Stores one season's three rates under keys made of the rate name plus the season, e.g. the
     * off-peak name plus the winter name, which is the key CheckTOUData reads. Each value is
     * stored as its string form, whatever type the database holds.
     */
    private void SaveOntarioTOUDataSharedPref(DataSnapshot dataSnapshot,String Season) {
        SharedPreferences OntarioActivityData = getSharedPreferences(getResources().getString(R.string.shared_pref_ontario_activity_data),Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=OntarioActivityData.edit();
        editor.putString(getResources().getString(R.string.onpeak_rate)+Season
                ,dataSnapshot.child("onpeak_rate").getValue().toString());
        editor.putString(getResources().getString(R.string.midpeak_rate)+Season
                ,dataSnapshot.child("midpeak_rate").getValue().toString());
        editor.putString(getResources().getString(R.string.offpeak_rate)+Season
                ,dataSnapshot.child("offpeak_rate").getValue().toString());
        editor.apply();
    }


    /**
     * Fills the drawer header by copying the name and location text views, so it must run after
     * onCreate has set them. The photo key is the display name with whitespace removed and
     * lower-cased, or not_available without one. A stored photo path loads the local file;
     * otherwise the photo URL is fetched from the user record.
     */
    private void SetUserProfileInfoInDrawer() {
        FirebaseUser user = mAuth.getCurrentUser();
        String userKey = getResources().getString(R.string.not_available);
        if (user != null) {
            if (user.getDisplayName() != null) {
                userKey = user.getDisplayName().replaceAll("\\s", "").toLowerCase();
            }
        }
        TextView userName=(TextView) findViewById(R.id.user_name_nav_header);
        TextView userLocation=(TextView) findViewById(R.id.user_location_nav_header);
        userLocation.setText(textViewUserLocation.getText().toString());
        userName.setText(textViewUserName.getText().toString());
        String imagePath = getImagePath(userKey);
        // e.g. key "testuser" gives "profile_testuser.jpg" inside the stored directory.
        String imageName = "profile_" + userKey + ".jpg";
        if (!imagePath.equals(getResources().getString(R.string.not_available))) {
            loadImageFromStorage(imagePath, imageName, R.id.user_image_nav_header);
        } else {
            // The user may be null here, in which case setProfilePictureFromUrl does nothing.
            setProfilePictureFromUrl(user);
        }
    }

    /**
     * Loads userProfilePicUrl into the header image with Picasso, showing the default user icon
     * while loading and when the load fails.
     */
    private void SetUserProfilePicture() {
        CircleImageView userImageView = (CircleImageView) findViewById(R.id.user_image_nav_header);
        Picasso.with(this).load(userProfilePicUrl)
                .placeholder(R.mipmap.ic_user)
                .error(R.mipmap.ic_user)
                .into(userImageView);
    }

    /**
     * Reverses HideBaseFragments; onBackPressed calls it after hiding a support fragment.
     */
    private void ShowBaseFragments() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.show(getSupportFragmentManager().findFragmentById(R.id.market_data_ontario)).commit();
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.show(getSupportFragmentManager().findFragmentById(R.id.services_electricity)).commit();
    }

    /**
     * Opens a chooser to share plain text made of the content followed by the URL; the chooser
     * title reads "Share " plus the app name. The document-task flag constant is picked by API
     * level, with the newer one from Lollipop on.
     */
    static void actionShare(Context context, String appName, String url, String content) {
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        else
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        // Uri.parse followed by string concatenation puts the URL text unchanged after the
        // content.
        sendIntent.putExtra(Intent.EXTRA_TEXT, content+Uri.parse(url));

        context.startActivity(Intent.createChooser(sendIntent, "Share " + appName + " :"));
    }

    /**
     * Reads the stored photo directory from the per-user preferences named by the key, returning
     * not_available when none was saved; callers compare against that string to choose local or
     * remote loading.
     */
    private String getImagePath(String userKey) {
        String imagePath;
        SharedPreferences sharedPref;
        sharedPref = getSharedPreferences(userKey + getResources().getString(R.string.shared_pref_user_data), Context.MODE_PRIVATE);
        imagePath = sharedPref.getString(getResources().getString(R.string.pref_user_profile_photo_path),
                getResources().getString(R.string.not_available));
        return imagePath;
    }

    /**
     * checks if phone is connected to Internet
     *
     * @return true if connected, false otherwise
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts only an active network that is connected; with no active network the result is
        // false.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Decodes the file at path/Filename into the CircleImageView with the given id. Any I/O
     * failure, including a missing file, is caught and the view is left unchanged.
     */
    private void loadImageFromStorage(String path, String Filename, int view) {

        try {
            File f = new File(path, Filename);
            FileInputStream stream = new FileInputStream(f);
            Bitmap b = BitmapFactory.decodeStream(stream);
            stream.close();
            CircleImageView UserImageView = (CircleImageView) findViewById(view);
            UserImageView.setImageBitmap(b);
        } catch (IOException e) {
        }

    }

    /**
     * opens Bill date activity
     */
    private void openBillDateNotification() {
        Intent intent = new Intent(this, BillDateNotificationActivity.class);
        startActivity(intent);
    }


    /**
     * Reads the user record once by uid and, when it holds a photo field, stores the URL and loads
     * it into the header. A null user, missing record, empty field or cancelled read leaves the
     * picture as it is.
     */
    private void setProfilePictureFromUrl(final FirebaseUser user) {
        if (user != null) {
            mUserData.child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()
                            && dataSnapshot.child(getResources().
                            getString(R.string.user_photo_field)).getValue() != null) {
                        userProfilePicUrl = dataSnapshot.child(getResources().
                                getString(R.string.user_photo_field)).getValue().toString();
                        SetUserProfilePicture();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }


    /**
     * Starts the tips load, hides the base fragments and shows the tips fragment; back later hides
     * it and restores the base ones.
     */
    private void setupEnergyTipsRecyclerView() {
        EnergySavingTipsFragment EnergySavingFrag =(EnergySavingTipsFragment)getSupportFragmentManager()
                .findFragmentById(R.id.energy_saving_tips_fragment);
        EnergySavingFrag.LoadAsyncTipsData();
        HideBaseFragments();
        getSupportFragmentManager().beginTransaction().show(EnergySavingFrag).commit();
    }


    /**
     * Same pattern for retailer customer care, with the province passed as a literal lower-case
     * name.
     */
    private void setupFragmentRetailerCareData() {
        RetailerCustomerCareFragment customerCareFragments =
                (RetailerCustomerCareFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.retailer_customer_care_fragment);
        customerCareFragments.LoadAsyncCustomerCareData("ontario");
        HideBaseFragments();
        getSupportFragmentManager().beginTransaction().show(customerCareFragments).commit();
    }

    /**
     * Only this setup checks connectivity. Offline, nothing is hidden or shown and a toast
     * appears. The plan query takes the lower-case province and the current city.
     */
    private void setupFragmentRetailerPlan() {
        if (isNetworkAvailable()) {
            RetailerPlanFragment planFragment = (RetailerPlanFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.retailer_plan_fragment);
            planFragment.LoadAsyncPlanData(getResources().getString(R.string.ontario_lower_case), userCity);
            HideBaseFragments();
            getSupportFragmentManager().beginTransaction().show(planFragment).commit();
        } else {
            Toast.makeText(this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static, so any context can show the same one-button informational dialog; OK only dismisses
     * it.
     */
    static void showPremiumDialog(Context context) {
        AlertDialog premiumDialog=new AlertDialog.Builder(context).create();
        premiumDialog.setTitle("Valladex Premium");
        premiumDialog.setMessage("We are coming up with new exciting features that will help you save more money on your energy uses and make your life easier!");
        premiumDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        premiumDialog.show();
    }

    /**
     * Signs out of both Firebase and the Facebook login, then opens the start screen and finishes,
     * so back doesn't return here.
     */
    private void signOut(){
        mAuth.signOut();
        LoginManager.getInstance().logOut();
        Intent intent = new Intent(OntarioActivity.this, AppStartActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Tells the about screen which activity opened it, by simple class name.
     */
    private void startAboutUsActivity(){
        Intent intent = new Intent(OntarioActivity.this, AboutUsActivity.class);
        intent.putExtra("parent_activity", OntarioActivity.class.getSimpleName());
        startActivity(intent);
    }

    /**
     * Passes name, city and photo URL, plus the email only when an account is signed in. The URL
     * extra is null when the header photo came from local storage, since the URL lookup then never
     * ran.
     */
    private void startUserProfileActivity(){
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra(getResources().getString(R.string.pref_user_name_key), userName);
        intent.putExtra(getResources().getString(R.string.pref_user_city_key), userCity);
        intent.putExtra(getResources().getString(R.string.pref_user_image_key), userProfilePicUrl);
        if (mAuth.getCurrentUser()!=null){
            intent.putExtra(getResources().getString(R.string.pref_user_email_key), mAuth.getCurrentUser().getEmail());
        }
        startActivity(intent);
    }

    private void startNotificationSettingsActivity(){
        Intent intent = new Intent(this, OntarioNotificationSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Shared by the rate image and the monthly stats button; sends the city and the lower-case
     * province.
     */
    private void startMarketStatsActivity(){
        Intent marketDataIntent=new Intent(this, MarketDataActivityOntario.class);
        marketDataIntent.putExtra(getResources().getString(R.string.city),userCity);
        marketDataIntent.putExtra(getResources().getString(R.string.province),getResources().getString(R.string.ontario_lower_case));
        startActivity(marketDataIntent);
    }

    /**
     * Uses literal extra keys, unlike the resource-string keys in the other launchers.
     */
    private void startPowerOutageActivity(){
        Intent outageActivityIntent = new Intent(this, PowerOutageActivity.class);
        outageActivityIntent.putExtra("province","ontario");
        outageActivityIntent.putExtra("city",userCity);
        startActivity(outageActivityIntent);
    }

    /**
     * Same user extras as the profile launcher except the photo URL; the email is added only for a
     * signed-in user.
     */
    private void startUserFeedbackActivity(){
        Intent intent = new Intent(this, UserFeedbackActivity.class);
        intent.putExtra(getResources().getString(R.string.pref_user_name_key), userName);
        if (mAuth.getCurrentUser()!=null) {
            intent.putExtra(getResources().getString(R.string.pref_user_email_key), mAuth.getCurrentUser().getEmail());
        }
        intent.putExtra(getResources().getString(R.string.pref_user_city_key), userCity);
        startActivity(intent);
    }

    /**
     * Back closes an open drawer first. Otherwise it checks the support fragments in the order
     * plan, customer care, tips, hides the first visible one and shows the base fragments again.
     * Only when none is visible does the default back handling run.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_on);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (getSupportFragmentManager().findFragmentById(R.id.retailer_plan_fragment).isVisible()){

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(getSupportFragmentManager().findFragmentById(R.id.retailer_plan_fragment)).commit();
                ShowBaseFragments();

            }else if (getSupportFragmentManager().findFragmentById(R.id.retailer_customer_care_fragment).isVisible()){

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(getSupportFragmentManager().findFragmentById(R.id.retailer_customer_care_fragment)).commit();
                ShowBaseFragments();

            }
            else if (getSupportFragmentManager().findFragmentById(R.id.energy_saving_tips_fragment).isVisible()){

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(getSupportFragmentManager().findFragmentById(R.id.energy_saving_tips_fragment)).commit();
                ShowBaseFragments();

            }
            else {
                super.onBackPressed();
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Dispatches by view id; the rate image and the monthly stats button both open market
        // stats. Sign-out's listener is set once in onCreate, while the others are set in onStart
        // and cleared in onStop.
        switch (v.getId()) {
            case R.id.find_number_btn:
                setupFragmentRetailerCareData();
                break;
            case R.id.energy_rate_btn:
                setupFragmentRetailerPlan();
                break;
            case R.id.bill_date_btn:
                openBillDateNotification();
                break;
            case R.id.tv_profile:
                startUserProfileActivity();
                break;
            case R.id.tv_feedback:
                startUserFeedbackActivity();
                break;
            case R.id.tv_about_us:
                startAboutUsActivity();
                break;
            case R.id.tv_premium:
                showPremiumDialog(this);
                break;
            case R.id.img_tou_rate: case R.id.monthlystat_button:
                startMarketStatsActivity();
                break;
            case R.id.btn_outage_map:
                startPowerOutageActivity();
                break;
            case R.id.btn_energy_tips:
                setupEnergyTipsRecyclerView();
                break;
            case R.id.tv_notification:
                startNotificationSettingsActivity();
                break;
            case R.id.btn_signOut:
                signOut();
                break;
        }
    }

    /**
     * Order matters here: mAuth must exist before GetCurrentUserInfo, mUserData before
     * SetUserProfileInfoInDrawer, and the name and location views must hold their text before the
     * drawer copies them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ontario);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_on);
        setSupportActionBar(toolbar);

        mAuth = FirebaseAuth.getInstance();
        mUserData = FirebaseDatabase.getInstance().getReference().child(getResources().getString(R.string.user_table_name));
        GetCurrentUserInfo(getIntent().getExtras());

        // e.g. city "Toronto" gives "Toronto, ON"; a not_available city is shown with the same
        // suffix.
        userLocation=userCity+", ON";
        textViewUserLocation = (TextView) findViewById(R.id.user_location);
        textViewUserName = (TextView) findViewById(R.id.user_name_in_activity);
        textViewUserLocation.setText(userLocation);
        textViewUserName.setText(userName);

        // Support fragments start hidden so the screen opens on the base fragments.
        HideSupportFragments();
        SetUserProfileInfoInDrawer();

        ExecuteWeatherFragmentTask(userCity);
        // Attaches the rate listeners. onStart's CheckTOUData may attach them again while the
        // cache is still empty, and that call first detaches this pair.
        GetTOUDataFromFireBase();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_on);
        // Links the drawer to the toolbar's navigation button; syncState matches the icon to the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        Button signOut=(Button) findViewById(R.id.btn_signOut);
        signOut.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.appbar_action, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Detaches both persistent rate listeners at the same paths they were attached to, so
        // later database updates stop calling into this destroyed activity.
        super.onDestroy();
        FirebaseDatabase.getInstance().getReference()
                .child(getResources().getString(R.string.ontario_tou_rates_table))
                .child(getResources().getString(R.string.season_summer)).removeEventListener(mSummerValueEventListener);
        FirebaseDatabase.getInstance().getReference()
                .child(getResources().getString(R.string.ontario_tou_rates_table))
                .child(getResources().getString(R.string.season_winter)).removeEventListener(mWinterValueEventListener);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Share sends a store link built from the store prefix plus this package name; profile
        // opens the same screen as the drawer item.
        switch (item.getItemId()){
            case R.id.action_share:
                actionShare(this, "Valladex App",getResources().getString(R.string.play_store_ref)+getPackageName(),
                        getResources().getString(R.string.save_money_using_valladex));
                return true;
            case R.id.action_profile:
                startUserProfileActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs on every start: it rechecks the rate cache, registers the click listeners and, after
     * the first stop, reloads the drawer photo from the stored path. That reload has no fallback
     * to the remote URL.
     */
    @Override
    protected void onStart() {
        super.onStart();
        CheckTOUData();
        findViewById(R.id.find_number_btn).setOnClickListener(this);
        findViewById(R.id.energy_rate_btn).setOnClickListener(this);
        findViewById(R.id.bill_date_btn).setOnClickListener(this);
        findViewById(R.id.btn_energy_tips).setOnClickListener(this);
        findViewById(R.id.btn_outage_map).setOnClickListener(this);
        findViewById(R.id.monthlystat_button).setOnClickListener(this);
        findViewById(R.id.img_tou_rate).setOnClickListener(this);
        findViewById(R.id.tv_profile).setOnClickListener(this);
        findViewById(R.id.tv_notification).setOnClickListener(this);
        findViewById(R.id.tv_feedback).setOnClickListener(this);
        findViewById(R.id.tv_premium).setOnClickListener(this);
        findViewById(R.id.tv_about_us).setOnClickListener(this);

        // Skipped on the first start, since onCreate has already filled the header; the key is
        // built the same way as in SetUserProfileInfoInDrawer.
        if (!bOnCreateActivity&&mAuth.getCurrentUser()!=null){
            if (mAuth.getCurrentUser().getDisplayName()!=null) {
                String userKey = mAuth.getCurrentUser().getDisplayName().replaceAll("\\s", "").toLowerCase();
                String imagePath = getImagePath(userKey);
                String imageName = "profile_" + userKey + ".jpg";
                if (!imagePath.equals(getResources().getString(R.string.not_available))) {
                    loadImageFromStorage(imagePath, imageName, R.id.user_image_nav_header);
                }
            }
        }
    }

    /**
     * Clears the twelve listeners set in onStart, keeping sign-out's, and records that a stop has
     * happened so the next onStart reloads the photo.
     */
    @Override
    protected void onStop() {
        super.onStop();
        findViewById(R.id.find_number_btn).setOnClickListener(null);
        findViewById(R.id.energy_rate_btn).setOnClickListener(null);
        findViewById(R.id.bill_date_btn).setOnClickListener(null);
        findViewById(R.id.btn_energy_tips).setOnClickListener(null);
        findViewById(R.id.tv_profile).setOnClickListener(null);
        findViewById(R.id.tv_notification).setOnClickListener(null);
        findViewById(R.id.tv_feedback).setOnClickListener(null);
        findViewById(R.id.tv_premium).setOnClickListener(null);
        findViewById(R.id.tv_about_us).setOnClickListener(null);
        findViewById(R.id.btn_outage_map).setOnClickListener(null);
        findViewById(R.id.monthlystat_button).setOnClickListener(null);
        findViewById(R.id.img_tou_rate).setOnClickListener(null);
        bOnCreateActivity=false;
    }
}
