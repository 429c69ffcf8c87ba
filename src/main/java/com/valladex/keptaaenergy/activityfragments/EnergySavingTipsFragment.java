/*
 * Fetches a list of energy-saving tips over HTTP on a background thread and shows them in a
 * one-column RecyclerView, with a progress bar while loading. onViewCreated finds the progress bar
 * and the list view, and LoadAsyncTipsData must run after that. Its task reads the response and,
 * back on the main thread, parses each JSON object into a tip in the shared list, then hands that
 * list to a new adapter. A failed request shows a toast instead, and the progress bar is hidden
 * either way. onStop clears the adapter, so tips appear again only after another load.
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
import android.widget.Toast;

import com.valladex.keptaaenergy.R;
import com.valladex.keptaaenergy.a.EnergyTipsAdapter;
import com.valladex.keptaaenergy.b.EnergySavingTip;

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

public class EnergySavingTipsFragment extends Fragment
{
    private LoadEnergyTipsTask mLoadEnergyTipsData;
    RecyclerView mRecyclerView;

    /**
     * ParseTipsData fills this list on the main thread, and LoadAdapterData then hands it to the
     * adapter. LoadAsyncTipsData replaces it with an empty list at the start of each load.
     */
    private List<EnergySavingTip> mEnergySavingTipsData;
    private ProgressBar mProgressBar;

    public void LoadAdapterData()
    {
        EnergyTipsAdapter mListAdapter;
        // A new adapter wraps the current list each time, so the view shows the tips that are in
        // the list when this runs.
        mListAdapter = new EnergyTipsAdapter(mEnergySavingTipsData);
        mRecyclerView.setAdapter(mListAdapter);
    }

    /**
     * Starts with a fresh list so that tips from an earlier load are not shown again. It must be
     * called after onViewCreated, which finds mProgressBar.
     */
    public void LoadAsyncTipsData()
    {
        mEnergySavingTipsData = new ArrayList<>();
        mLoadEnergyTipsData = new LoadEnergyTipsTask();
        // The string "0" becomes the id query parameter of the request built in doInBackground.
        mLoadEnergyTipsData.execute("0");

        // start progress bar ...
        mProgressBar.setVisibility(View.VISIBLE);
    }

    //load energy saving tips as a list, on the basis of the id passed along the URL.
    private class LoadEnergyTipsTask extends AsyncTask<String, Void, String>
    {

        /**
         * Runs from onPostExecute, on the main thread. Each array element becomes one tip, and a
         * missing title or small_description falls back to "NA" without dropping the tip. If the
         * text is not a JSON array, or an element is not an object, parsing stops there and only
         * tips added before that point remain.
         */
        private void ParseTipsData(String tipsData)
        {
            try
            {
                JSONArray dataArray = new JSONArray(tipsData);
                for(int i=0; i< dataArray.length(); i++)
                {
                    String title = "NA";
                    String small_description = "NA";
                    JSONObject jsonObject = dataArray.getJSONObject(i);

                    try
                    {
                        title = jsonObject.getString("title");
                    }
                    catch (JSONException ignored){}

                    try
                    {
                        small_description = jsonObject.getString("small_description");
                    }
                    catch (JSONException ignored){}

                    EnergySavingTip newTipsData = new EnergySavingTip(title, small_description);
                    mEnergySavingTipsData.add(newTipsData);
                }
            }
            catch (JSONException e)
            {

            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String jsonStr = null;
            // The first argument, "0" from LoadAsyncTipsData, is appended as the id parameter of
            // the request.
            String tipsPageId = params[0];

            try
            {
                String url = "http://energy-portal.example/appws/energy_saving_tips.php?id=" + tipsPageId;
                URL mURL = new URL(url);          //Load string url into a URL object.
                urlConnection = (HttpURLConnection) mURL.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();          //Call to URL made.

                // Any IOException, including the one getInputStream throws for an HTTP error
                // status, jumps to the finally block and leaves jsonStr null, which onPostExecute
                // treats as failure.
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();

                reader = new BufferedReader(new InputStreamReader(inputStream));
                String tempStr;
                while ((tempStr = reader.readLine()) != null)
                {
                    // readLine strips line endings, so a newline is added back after each line;
                    // the JSON parser ignores this whitespace.
                    buffer.append(tempStr + "\n");          //buffer reading is line by line.
                }

                jsonStr = buffer.toString();

            }
            catch (IOException e)
            {

            }
            finally
            {
                // Disconnect and close run whether or not reading succeeded, and an error while
                // closing is ignored because the text is already in jsonStr.
                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                }
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (final IOException e)
                    {

                    }
                }
            }
            return jsonStr;
        }

        //Executes on completion of doInBackground()
        @Override
        protected void onPostExecute(String s)
        {
            // Null means the request failed. An empty but readable response is not null: it fails
            // to parse as an array, leaving the list empty, and an empty adapter is set.
            if (s != null)
            {
                ParseTipsData(s);
                // populate display....
                LoadAdapterData();
            }
            else if (getContext() != null)
            {
                // The fragment may have left its activity while the request ran.
                Toast.makeText(getContext(), "Error Loading Retailer Data!", Toast.LENGTH_LONG).show();
            }

            // Hidden on success and on failure alike, so the bar shown by LoadAsyncTipsData does
            // not stay up once the task finishes.
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_energy_saving_tips, container, false);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The tips stay in mEnergySavingTipsData, but the view stays empty until a later load
        // calls LoadAdapterData again.
        mRecyclerView.setAdapter(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBarEnergyTips);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_tips);

        // A grid with one span lays the tips out as a single vertical column.
        GridLayoutManager gridLayout = new GridLayoutManager(getContext(), 1);
        mRecyclerView.setLayoutManager(gridLayout);
    }
}
