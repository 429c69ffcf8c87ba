/*
 * Shows a market-data screen for the city and province passed in the launching intent, and drives
 * a MonthlyBarGraphFragment embedded in the layout. onCreate reads the extras, fills in the
 * location and market description text, marks the monthly toggle as selected and requests monthly
 * data. After that, onClick switches between monthly and daily requests. The two TextViews act as
 * a two-state toggle, and their selected flags decide whether a click triggers a reload. Each load
 * first checks connectivity and shows a toast instead when offline.
 */
package com.valladex.keptaaenergy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valladex.keptaaenergy.activityfragments.MonthlyBarGraphFragment;

public class MarketDataActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Both are filled from intent extras and stay null when the intent carries no extras.
     */
    private String userCity, userProvince;
    private TextView tvMonthly, tvDaily;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_data);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_app_ab));
        // The up arrow enabled here is handled in onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The extras are keyed by the text of R.string.city and R.string.province, so the sender
        // must put its values under those same resource strings.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            userCity = bundle.getString(getResources().getString(R.string.city));
            userProvince = bundle.getString(getResources().getString(R.string.province));
            setLocationAndMarketData();
        }
        tvMonthly = (TextView) findViewById(R.id.button_monthly);
        tvDaily = (TextView) findViewById(R.id.button_daily);
        // Monthly starts selected with white text and daily unselected with primary-colour text,
        // so the first tap on monthly is ignored by onClick.
        setUpButtonState(true, false, ContextCompat.getColor(this, R.color.colorWhite),
                ContextCompat.getColor(this, R.color.colorPrimary));
        if (isNetworkAvailable()) {
            loadStat("months", userProvince);
        } else {
            Toast.makeText(this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
        }
        tvMonthly.setOnClickListener(this);
        tvDaily.setOnClickListener(this);
    }

    private void setLocationAndMarketData() {
        TextView tvUserLocation = (TextView) findViewById(R.id.user_location_static_fragment);
        TextView tvMarketPriceDescription = (TextView) findViewById(R.id.static_app_bar_market_description);
        // For example, city "Calgary" with province "alberta" gives "Calgary, ALBERTA". The
        // comparisons below are exact and case-sensitive, so only lower-case "alberta" or
        // "ontario" sets a description; any other value leaves the layout's text.
        String location = userCity + ", " + userProvince.toUpperCase();
        if (userProvince.equals("alberta")) {
            tvMarketPriceDescription.setText("Energy Market in Alberta is Deregulated.");
        } else if (userProvince.equals("ontario")) {
            tvMarketPriceDescription.setText("Energy Market in Ontario is Regulated*.");
        }
        tvUserLocation.setText(location);
    }

    /**
     * Callers pass opposite states and colours for the two toggles. The selected flag set here is
     * what onClick reads to decide whether to reload.
     */
    private void setUpButtonState(boolean monthlyState, boolean dailyState, int monthlyTextColor, int dailyTextColor) {
        tvMonthly.setSelected(monthlyState);
        tvMonthly.setTextColor(monthlyTextColor);
        tvDaily.setSelected(dailyState);
        tvDaily.setTextColor(dailyTextColor);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_monthly:
                // A tap on the toggle that is already selected does nothing, so repeated taps
                // don't fetch the same data again.
                if (!tvMonthly.isSelected()) {
                    setUpButtonState(true, false, ContextCompat.getColor(this, R.color.colorWhite),
                            ContextCompat.getColor(this, R.color.colorPrimary));
                    if (isNetworkAvailable()) {
                        loadStat("months", userProvince);
                    } else {
                        Toast.makeText(this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.button_daily:
                if (!tvDaily.isSelected()) {
                    setUpButtonState(false, true, ContextCompat.getColor(this, R.color.colorPrimary),
                            ContextCompat.getColor(this, R.color.colorWhite));
                    if (isNetworkAvailable()) {
                        loadStat("days", userProvince);
                    } else {
                        Toast.makeText(this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Looks up the fragment by its id in the current layout on every call and hands it the period
     * key ("months" or "days") and the province.
     */
    private void loadStat(String daysOrMonth, String provinceName) {
        MonthlyBarGraphFragment fragment = (MonthlyBarGraphFragment) getSupportFragmentManager()
                .findFragmentById(R.id.market_stats_ab);
        fragment.LoadAsyncMarketPriceData(daysOrMonth, provinceName);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false both when there is no active network and when one exists but is not
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The toolbar's up arrow arrives as android.R.id.home and acts like the back button; any
        // other item is left to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
