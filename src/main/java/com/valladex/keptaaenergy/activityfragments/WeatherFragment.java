/*
 * Fetches the current weather for a city query from a web API and shows the condition, the rounded
 * temperature and the refresh time in this fragment's views. StartAsync starts a background
 * download. onPostExecute parses the JSON into a two-element array and writes it to the views, but
 * only if a view still exists. The fragment is retained across configuration changes, so the task
 * field outlives recreated views, and onStop cancels a running task.
 */
package com.valladex.keptaaenergy.activityfragments;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valladex.keptaaenergy.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherFragment extends Fragment
{
	private WeatherTask mWeatherTask;
	/**
	 * getSimpleName gives "WeatherTask", the inner class, as the log tag.
	 */
	private final String LOG_TAG = WeatherTask.class.getSimpleName();

	//Setting up Typeface for the fragment
	private void setupTypeFace(View myView)
	{
		Typeface robotoBlack = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto_black.ttf");
		Typeface robotoRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto_regular.ttf");

		TextView mTV_username = (TextView) myView.findViewById(R.id.user_name_in_activity);
		TextView mTV_userLocation = (TextView) myView.findViewById(R.id.user_location);
		TextView mTV_market_at_userlocation = (TextView) myView.findViewById(R.id.market_at_userlocation);
		TextView mTV_current_weather_condition = (TextView) myView.findViewById(R.id.current_weather_condition);
		TextView mTV_current_temp = (TextView) myView.findViewById(R.id.current_temp);
		TextView mTV_weather_timestamp = (TextView) myView.findViewById(R.id.weather_timestamp);

		mTV_username.setTypeface(robotoRegular);
		mTV_userLocation.setTypeface(robotoBlack);
		mTV_market_at_userlocation.setTypeface(robotoRegular);
		mTV_current_weather_condition.setTypeface(robotoRegular);
		mTV_weather_timestamp.setTypeface(robotoRegular);
		mTV_current_temp.setTypeface(robotoRegular);
	}

	/**
	 * Starts a new task on each call, since an AsyncTask runs only once. The market label changes
	 * only when the query ends in ",on" and a view exists; otherwise it is left as it was.
	 */
	public void StartAsync(String cityQuery)
	{
		mWeatherTask = new WeatherTask();
		mWeatherTask.execute(cityQuery);

		View myView = getView();
		if(myView!=null)
		{
			TextView tv_market_at_userlocation = (TextView) getView().findViewById(R.id.market_at_userlocation);
			if(cityQuery.endsWith(",on"))
			{
				tv_market_at_userlocation.setText("Regulated energy market.");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this instance, and so mWeatherTask, when the activity is recreated. The view is
		// still rebuilt, which is why later code looks it up through getView each time.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_weather, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setupTypeFace(view);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if(mWeatherTask!=null)
		{
			// Only a running task is cancelled. cancel(true) interrupts the download, and
			// onPostExecute is then skipped.
			if(mWeatherTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				mWeatherTask.cancel(true);
			}
		}

	}

	private class WeatherTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Reads weather[0].main as the condition and main.temp as the temperature. Both entries
		 * are set only after every read succeeds, so on any JSON error both stay null. Math.round
		 * rounds half up, e.g. 21.6 gives "22" and -2.5 gives "-2".
		 */
		private String[] getWeatherDataFromJson(String weatherJsonStr)
		{
			final String OWM_LIST = "weather";
			final String OWM_MAIN = "main";
			final String OWM_TEMP = "temp";
			final String OWM_WEATHER = "main";

			String current_weather_condition = "";
			String current_temp = "";
			String[] result = new String[2];

			try
			{
				JSONObject weatherJson = new JSONObject(weatherJsonStr);
				JSONArray weatherArray = weatherJson.getJSONArray(OWM_LIST);
				JSONObject weatherObject = weatherArray.getJSONObject(0);

				JSONObject temperatureObject = weatherJson.getJSONObject(OWM_MAIN);
				double temp = temperatureObject.getDouble(OWM_TEMP);
				int roundedTemp = (int) Math.round(temp);
				current_weather_condition = weatherObject.getString(OWM_WEATHER);
				current_temp = Integer.toString(roundedTemp);

				result[0] = current_weather_condition;
				result[1] = current_temp;
			}
			catch (JSONException e)
			{
				//Parsing Error
			}
			return result;
		}

		@Override
		protected String doInBackground(String... params)
		{
			String cityQuery = params[0];

			////Authenticate
			String APP_ID = getContext().getResources().getString(R.string.open_weather_map_id);

			//Setup variables required
			HttpURLConnection connection = null;
			BufferedReader reader = null;
			String weatherJsonStr = null;

			try
			{
				// Construct the URL
				Uri.Builder uriBuilder = Uri.parse(getContext().getResources().getString(R.string.open_weather_map_base_url)).buildUpon()
						.appendQueryParameter("q", cityQuery)
						.appendQueryParameter("units", "metric")
						.appendQueryParameter("appid", APP_ID);


				// Uri.Builder encodes each query value. units=metric asks the service for Celsius,
				// which matches the degree suffix added in onPostExecute.
				URL url = new URL(uriBuilder.build().toString());

				// Create the request and open the connection
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.connect();

				// Read the input stream into a String
				InputStream inputStream = connection.getInputStream();
				StringBuffer buffer = new StringBuffer();
				reader = new BufferedReader(new InputStreamReader(inputStream));
				String line;
				while ((line = reader.readLine()) != null)
				{
					// Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
					// But it does make debugging a *lot* easier if you print out the completed buffer
					buffer.append(line + "\n");
				}

				weatherJsonStr = buffer.toString();
			}
			catch (IOException e)
			{
				// A failed request is only logged. weatherJsonStr stays null, and onPostExecute
				// then leaves the screen unchanged.
				Log.e(LOG_TAG, "Error ", e);
			}
			finally
			{
				if (connection != null)
				{
					connection.disconnect();
				}
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (final IOException e)
					{
						Log.e(LOG_TAG, "Error closing stream", e);
					}
				}
			}
			return weatherJsonStr;
		}

		@Override
		protected void onPostExecute(String result)
		{
			Typeface robotoBlack = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto_black.ttf");

			// A null result means the download failed, so the previous values stay on screen.
			if(result!=null)
			{
				//Parse the data returned
				String[] weatherData = getWeatherDataFromJson(result);


				// The task can finish after the view is destroyed, in which case the parsed values
				// are dropped.
				View myView = getView();

				if(myView!=null)
				{

					//Build the data string to display on screen
					String current_temp_text = weatherData[1] + getString(R.string.DegreeCelsius) + " ";

					//Setup TextView Variables
					TextView mTV_current_weather_condition = (TextView) getView().findViewById(R.id.current_weather_condition);
					TextView mTV_current_temp = (TextView) getView().findViewById(R.id.current_temp);
					TextView mTV_weather_timestamp = (TextView) getView().findViewById(R.id.weather_timestamp);
					mTV_current_temp.setText(current_temp_text);
					mTV_current_weather_condition.setText(weatherData[0]);


					//Display the timestamp of refresh
					Calendar c = Calendar.getInstance();
					// Shows local device time as month-day and 24-hour time, e.g. "03-14 09:05".
					String date = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(c.getTime());
					String updateText = "Updated: " + date;
					mTV_weather_timestamp.setText(updateText);
				}







			}
		}

	}





}
