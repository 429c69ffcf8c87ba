/*
 * Fetches a list of retailer customer-care contacts for a region from a web service and shows them
 * in a single-column list. A caller invokes LoadAsyncCustomerCareData after the view exists, and a
 * background AsyncTask downloads the JSON text. Back on the main thread, the text is parsed into
 * RetailerCustomerCareData items in the fragment's list, which is then handed to a new
 * RetailerNumberAdapter. The progress bar shows while loading and is hidden when the task
 * finishes, and a running task is cancelled in onStop.
 */
package com.valladex.keptaaenergy.activityfragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.valladex.keptaaenergy.R;
import com.valladex.keptaaenergy.a.RetailerNumberAdapter;
import com.valladex.keptaaenergy.b.RetailerCustomerCareData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetailerCustomerCareFragment extends Fragment {
    private List<RetailerCustomerCareData> retailerCustomerCareDataList;
    LoadCustomerCareTask mLoadCustomerCareData;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;

    /**
     * Load Customer Care Task
     */

    public void LoadAsyncCustomerCareData(String region){
        // Each load starts with a fresh empty list for the task to fill. mProgressBar is assigned
        // in onViewCreated, so this must only be called after the view is created.
        retailerCustomerCareDataList = new ArrayList<>();
        mLoadCustomerCareData = new LoadCustomerCareTask();
        mLoadCustomerCareData.execute(region);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the region as its single parameter and returns the response body, or null when the
     * request or the read fails.
     */
    private class LoadCustomerCareTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            String baseUrl = "http://retailer-data.example/appws/";
            // Will contain the raw JSON response as a string.
            String careDataJsonStr = null;
            String fileExtension = "_retailers.php";
            String region = params[0];

            try {
                // The region sits between the base address and "_retailers.php", so region "east"
                // requests a path ending in "east_retailers.php".
                String urlPath = baseUrl + region + fileExtension;
                URL url = new URL(urlPath);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                // Read the input stream into a String
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so a newline is appended after each line.
                    buffer.append(line + "\n");
                }

                careDataJsonStr = buffer.toString();

            } catch (IOException e) {
                // If the code didn't successfully get the data, there's no point in attempting
                // to parse it.
                careDataJsonStr = null;
            } finally {
                // Runs on success and on failure alike, so the connection and the reader are
                // always released.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException ignored) {

                    }
                }
            }

            return careDataJsonStr;
        }

        @Override
        protected void onPostExecute(String careDataJsonStr) {
            // A null body means the download failed; the list stays empty and no adapter is set,
            // but the progress bar is still hidden.
            if(careDataJsonStr != null) {
                ParseCustomerCareData(careDataJsonStr);
                LoadCustomerCareAdapterData();
            }
            mProgressBar.setVisibility(View.GONE);
        }

        /**
         * Expects a top-level JSON array of objects. A field missing from an object stays "NA",
         * while an unparsable body or a non-object element stops parsing and keeps the items
         * already added.
         */
        private void ParseCustomerCareData(String careDataStr){
            try {
                JSONArray careDataJsonArray = new JSONArray(careDataStr);
                JSONObject careDataJsonObject;

                for(int i = 0; i < careDataJsonArray.length(); i++){
                    String jsonName = "NA";
                    String jsonPhoneNumber = "NA";
                    String jsonCompanyLogo = "NA";
                    careDataJsonObject = careDataJsonArray.getJSONObject(i);
                    try{
                        jsonName = careDataJsonObject.getString("name");
                    }catch (JSONException ignored){

                    }
                    try{
                        jsonPhoneNumber = careDataJsonObject.getString("phone_number");
                    }catch (JSONException ignored){

                    }
                    try{
                        jsonCompanyLogo = careDataJsonObject.getString("logo");
                    }catch (JSONException ignored){

                    }

                    RetailerCustomerCareData retailerCustomerCareData
                            = new RetailerCustomerCareData(jsonName, jsonPhoneNumber, jsonCompanyLogo);

                    retailerCustomerCareDataList.add(retailerCustomerCareData);
                }

            }catch (JSONException ignored){

            }
        }
    }

    /**
     * Builds a new adapter over the current list on each call, replacing any previous one.
     */
    public void LoadCustomerCareAdapterData(){
        RetailerNumberAdapter adapter =
                new RetailerNumberAdapter(getContext(), retailerCustomerCareDataList);
        mRecyclerView.setAdapter(adapter);
    }

    //  SETUP UI Tools
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_retailer_customer_care, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(true) interrupts the background thread. A cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so no parsing or adapter update follows.
        if(mLoadCustomerCareData != null
                && mLoadCustomerCareData.getStatus() == AsyncTask.Status.RUNNING)
        {
            mLoadCustomerCareData.cancel(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Initialize UI elements
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBarRetailerCustomerCare);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_customer_care);
        // A grid with span count 1 lays the items out as a single vertical column.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1);
        mRecyclerView.setLayoutManager(layoutManager);
    }
}
