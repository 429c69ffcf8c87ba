package com.valladex.keptaaenergy;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class SplashActivity extends AppCompatActivity {

    /**
     * The app's own version number; the update prompt appears only when the number read from the
     * version page is strictly greater (page says 5: prompt; 4 or lower: continue).
     */
    static final int currentVersion = 4;

    static final String url = "http://www.energyapp.example/appws/version/app_version.html";

    /**
     * Fetches the version page off the main thread. The returned text is parsed as an int in
     * onPostExecute, so it must always be a plain integer string.
     */
    private class CheckVersionTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String versionCode = "0";
            try {
                Document doc = Jsoup.parse(Jsoup.connect(url).execute().body());

                try {
                    // Index 1 takes the second match for "td", which must hold the version number;
                    // a page with fewer matches, or with no number there, ends up in the
                    // RuntimeException branch below.
                    versionCode = String.valueOf(Integer.parseInt(doc.body().getElementsByTag("td").get(1).text()));
                } catch (RuntimeException e) {
                    // if the version page can't be read, versionCode stays "0" and onPostExecute
                    // proceeds to the app
                }

            } catch (IOException e) {
                // no connection to the version page, proceed with version "0"
            }
            // Stays "0" when the page cannot be fetched, and 4 < 0 is false, so the app continues
            // to AppStartActivity.
            return versionCode;
        }

        @Override
        protected void onPostExecute(String s) {

            if (currentVersion < Integer.parseInt(s) ){


                // The prompt offers only "Update", so a user on an older build does not reach
                // AppStartActivity from here.
                new AlertDialog.Builder(SplashActivity.this)
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle("New Version Available")
                        .setMessage("Please update to new version of Acme Energy for full functionality.")
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //Code for PlayStore
                                GotoPlayStore();
                            }

                        }).show();

            }


            else {

                Intent appStartIntent = new Intent(SplashActivity.this, AppStartActivity.class);

                startActivity(appStartIntent);

                finish();
            }

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status and navigation bars; the LAYOUT flags lay the content out as if the
        // bars were absent, so showing or hiding them does not resize the splash layout.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        setContentView(R.layout.activity_splash);

        //the version check needs an internet connection.
        if (isNetworkAvailable()) {
            // check if new version available
            new CheckVersionTask().execute();
        }

        else {
            // proceed to main screen
            Intent appStartIntent = new Intent(SplashActivity.this, AppStartActivity.class);
            startActivity(appStartIntent);
            finish();
        }


    }



    /*
     * -------------------------------------------
     * ----------- HELPER METHODS ----------------
     * -------------------------------------------
     */

    // Checks whether Google Play services are available on the user's phone
    // and shows the resolution dialog if the error can be resolved.
    private boolean CheckGooglePlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false, whether or not a resolution dialog was shown.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 0).show();

            }
            return false;
        }
        return true;

    }

    private void GotoPlayStore()
    {
        String packageName = getPackageName();
        try {
            Intent viewIntent =
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName));
            startActivity(viewIntent);

            finish();
        } catch(ActivityNotFoundException anfe) {

            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getResources().getString(R.string.play_store_reference) + packageName));

            startActivity(playStoreIntent);
        }
    }

    //method to check for network availability
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
