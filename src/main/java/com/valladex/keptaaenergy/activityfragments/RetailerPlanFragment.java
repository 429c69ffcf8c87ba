/*
 * Shows a list of retailer energy plans, fetched as JSON over HTTP, with spinners to sort by price
 * and filter by plan type. A caller starts a load with LoadAsyncPlanData. The background task only
 * downloads the text; parsing, the first sort and the first adapter all happen afterwards on the
 * UI thread in onPostExecute. mRetailerPlanData is the shared list: sorting reorders it in place,
 * while filtering copies matching plans into a new list, so the chosen order carries into every
 * filter. Spinner listeners exist only between onStart and onStop, and onStop also cancels a
 * running download.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.valladex.keptaaenergy.R;
import com.valladex.keptaaenergy.a.RetailerPlanAdapter;
import com.valladex.keptaaenergy.b.RetailerPlan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetailerPlanFragment extends Fragment
{
	//JSON Parse Tags
	private static final String retailerPlanName = "PLAN_NAME";
	private static final String retailerPlanPrice = "PRICE";
	private static final String retailerPlanPriceInfo = "ADDITIONAL_PRICE_INFO";
	private static final String retailerPlanTerm = "TERM";
	private static final String retailerPlanType = "PLAN_TYPE";
	private static final String retailerPlanCommodity = "COMMODITY";
	private static final String retailerPlanCancellation = "CANCELLATION_FEE";
	private static final String retailerPlanIncentive = "INCENTIVE";
	private static final String retailerPlanMonthlyFee = "MONTHLY_FEE";
	private static final String retailerPlanGreenPlan = "GREEN_PLAN";
	private static final String retailerCompanyLogo = "logo";

	private RecyclerView mRecyclerView;
	private ProgressBar mProgressBar;
	private Spinner mSpinnerSort;
	private Spinner mSpinnerFilter;
	private LinearLayout mLinearLayoutSort;

	/**
	 * Holds every parsed plan in display order. It is replaced by an empty list on each load,
	 * appended to by ParsePlanData and reordered in place by the sort spinner, but filtering never
	 * shrinks it.
	 */
	private List<RetailerPlan> mRetailerPlanData;
	RetailerPlanTask mLoadRetailerData;

	public void LoadAdapterData()
	{
		// Passes the full list itself, so the "ALL" view shows whatever order the last sort left
		// in it.
		RetailerPlanAdapter pa = new RetailerPlanAdapter(getContext(), mRetailerPlanData);
		mRecyclerView.setAdapter(pa);
	}

	private void filterAdapterData(final String afilter)
	{
		List<RetailerPlan> filteredPlans = new ArrayList<>();

		for (RetailerPlan rp :mRetailerPlanData)
		{
			// Case-sensitive substring test, so "Fixed" matches a type such as "Fixed Rate". A
			// plan whose type was missing keeps "NA" and matches no filter.
			if(rp.getPlanType().contains(afilter))
			{
				filteredPlans.add(rp);
			}
		}

		RetailerPlanAdapter pa = new RetailerPlanAdapter(getContext(), filteredPlans);
		mRecyclerView.setAdapter(pa);
	}


	/**
	 * Must be called after onViewCreated, since it shows mProgressBar. Each call starts from an
	 * empty list, so plans from an earlier load are not kept.
	 */
	public void LoadAsyncPlanData(String province, String location)
	{
		mRetailerPlanData = new ArrayList<>();

		//AsyncTask
		mLoadRetailerData = new RetailerPlanTask();
		// An AsyncTask instance can be executed only once, hence a new task per load. The two
		// arguments arrive as params[0] and params[1] in doInBackground.
		mLoadRetailerData.execute(province, location);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void loadSpinnerSortAndFilter(View rootView)
	{
		mSpinnerSort = (Spinner) rootView.findViewById(R.id.spinner_sort);
		mSpinnerFilter = (Spinner) rootView.findViewById(R.id.spinner_filter);
		List<String> sortOptions = new ArrayList<>();
		List<String> filterOptions = new ArrayList<>();

		// The listeners set in onStart match these labels by exact text, so any change here must
		// be made there too.
		sortOptions.add("PRICE (LOW-HIGH)");
		sortOptions.add("PRICE (HIGH-LOW)");
		filterOptions.add("ALL");
		filterOptions.add("FIXED RATE");
		filterOptions.add("VARIABLE");
		filterOptions.add("REGULATED");
		ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(getContext(),R.layout.sort_filter_spinner, sortOptions);
		ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(getContext(),R.layout.sort_filter_spinner, filterOptions);
		sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mSpinnerSort.setAdapter(sortAdapter);
		mSpinnerFilter.setAdapter(filterAdapter);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_retailer_plan, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBarRetailerPlan);
		mLinearLayoutSort = (LinearLayout) view.findViewById(R.id.ll_filter);

		//Recycler View
		mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_plan);
		GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1);
		mRecyclerView.setLayoutManager(layoutManager);
		loadSpinnerSortAndFilter(view);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Set here and cleared in onStop, so sort and filter changes are handled only while the
		// fragment is started.
		mSpinnerSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				String selectedItem = mSpinnerSort.getSelectedItem().toString();

				if(selectedItem.equals("PRICE (LOW-HIGH)"))
				{
					// Orders by String.compareTo on the rate text, not by numeric value. A missing
					// rate stored as "NA" sorts after rates that start with a digit, since 'N'
					// follows '9'.
					Collections.sort(mRetailerPlanData, new Comparator<RetailerPlan>() {
						@Override
						public int compare(RetailerPlan x, RetailerPlan y)
						{
							return x.getPlanRate().compareTo(y.getPlanRate());
						}
					});
				}
				else if(selectedItem.equals("PRICE (HIGH-LOW)"))
				{
					// Reverses the current order rather than sorting descending. It yields
					// high-to-low only when the list is already low-to-high, as it is after
					// loading or after choosing the other option.
					Collections.reverse(mRetailerPlanData);
				}

				// Shown through the filter's listener, so the chosen filter still applies.
				mSpinnerFilter.getOnItemSelectedListener().onItemSelected(mSpinnerFilter, null,
						mSpinnerFilter.getSelectedItemPosition(), mSpinnerFilter.getSelectedItemId());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		mSpinnerFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				String selectedItem = mSpinnerFilter.getSelectedItem().toString();

				switch (selectedItem)
				{
					case "ALL":

						if(mRetailerPlanData != null)
						{
							LoadAdapterData();
						}
						break;

					case "FIXED RATE":
						filterAdapterData("Fixed");
						break;

					case "VARIABLE":
						filterAdapterData("Variable");
						break;

					case "REGULATED":
						filterAdapterData("Regulated");
						break;

					default:

						break;
				}


			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}


	@Override
	public void onStop()
	{
		super.onStop();

		//Cancel Async Task
		if(mLoadRetailerData!=null)
		{
			// Only a running task is cancelled. cancel(true) interrupts the download, and
			// onPostExecute then does not run, so views are not touched after stop.
			if(mLoadRetailerData.getStatus() == AsyncTask.Status.RUNNING)
			{
				mLoadRetailerData.cancel(true);
			}
		}

		//Remove Listeners
		mSpinnerSort.setOnItemSelectedListener(null);
		mSpinnerFilter.setOnItemSelectedListener(null);

	}

	private class RetailerPlanTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Runs from onPostExecute, so it appends to mRetailerPlanData on the UI thread. Each key
		 * is read in its own try block, so a missing key leaves its default: "NA" for most fields,
		 * "" for price info. If the text is not a JSON array, or an element is not an object, the
		 * plans added so far stay in the list unsorted.
		 */
		private void ParsePlanData(String jsonData)
		{
			try
			{
				//Create Array from JSON string
				JSONArray array = new JSONArray(jsonData);

				//Parse out each item in the array
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject valladexJSON = array.getJSONObject(i);
					String companyHeader = "NA";
					String companyLogo = "NA";
					String planName = "NA";
					String planRate = "NA";
					String planPriceInfo = "";
					String planType = "NA";
					String planTerm = "NA";
					String planMonthlyFee = "NA";
					String planCancellation = "NA";
					String planGreen = "NA";
					String planIncentive = "NA";

					try
					{
						companyHeader = valladexJSON.getString("name");
					}
					catch (JSONException e) {/*Do Nothing*/}

					try
					{
						companyLogo = valladexJSON.getString(retailerCompanyLogo);
					}
					catch (JSONException e) {/*Do Nothing*/}

					try
					{
						planName = valladexJSON.getString(retailerPlanName);
					}
					catch (JSONException e) {/*Do Nothing*/}

					try
					{
						planRate = valladexJSON.getString(retailerPlanPrice);
					}
					catch (JSONException e) {/*Do Nothing*/}

					try
					{
						planPriceInfo = valladexJSON.getString(retailerPlanPriceInfo);
					}
					catch (JSONException e) {/*Do Nothing*/}

					try
					{
						planTerm = valladexJSON.getString(retailerPlanTerm);
					}
					catch (JSONException e) {/*Do Nothing*/}

					try
					{
						planType = valladexJSON.getString(retailerPlanType);
					}
					catch (JSONException e) {/*Do Nothing*/}

					try
					{
						planCancellation = valladexJSON.getString(retailerPlanCancellation);
					}
					catch (JSONException e) {/*Do Nothing*/}

					try
					{
						planIncentive = valladexJSON.getString(retailerPlanIncentive);
					}
					catch (JSONException e) {/*Do Nothing*/}

					try
					{
						// The dollar sign is added only when the key is present, e.g. "5.00"
						// becomes "$5.00". A missing fee stays "NA" without it.
						planMonthlyFee = "$" + valladexJSON.getString(retailerPlanMonthlyFee);
					}
					catch (JSONException e) {/*Do Nothing*/}

					try
					{
						planGreen = valladexJSON.getString(retailerPlanGreenPlan);
					}
					catch (JSONException e) {/*Do Nothing*/}

					RetailerPlan rp = new RetailerPlan(companyHeader, companyLogo, planName, planRate, planPriceInfo, planType, planTerm, planMonthlyFee, planCancellation, planGreen, planIncentive);
					mRetailerPlanData.add(rp);


				}

				// Uses the same textual rate order as the low-to-high option, so a freshly loaded
				// list matches that option.
				Collections.sort(mRetailerPlanData, new Comparator<RetailerPlan>() {
					@Override
					public int compare(RetailerPlan x, RetailerPlan y) {
						return x.getPlanRate().compareTo(y.getPlanRate());
					}
				});
			}
			catch(JSONException e) {/*Do Nothing*/}
		}


		@Override
		protected String doInBackground(String... params)
		{
			//Setup variables required
			HttpURLConnection connection = null;
			BufferedReader reader = null;
			String stringJSON = null;

			String province = params[0];
			String retailerLocation = params[1];

			try
			{
				//Build the url string
				String baseURL = "http://energy-plans.example/appws/" + province + "_retailer_plans.php?location=" + retailerLocation;
				// Province and location are joined into the path and query as given; for example
				// "on" and "toronto" give on_retailer_plans.php?location=toronto.
				URL url = new URL(baseURL);

				// Create the request and open the connection
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.connect();

				// Read the input stream into a String
				InputStream inputStream = connection.getInputStream();
				// HttpURLConnection throws an IOException from getInputStream on an error
				// response, which ends in the null result returned by the catch below.
				StringBuffer buffer = new StringBuffer();
				reader = new BufferedReader(new InputStreamReader(inputStream));
				String line;
				while ((line = reader.readLine()) != null)
				{
					// Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
					// But it does make debugging a *lot* easier if you print out the completed buffer
					buffer.append(line + "\n");
				}

				stringJSON = buffer.toString();
			}
			catch (IOException e)
			{
				// If the code didn't successfully get the plan data, there's no point in attempting to parse it.
				return null;
			}
			finally
			{
				// Runs whether reading succeeded or not. A failed close is ignored, since any text
				// read is already in stringJSON.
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
						// If the stream can't be closed there is nothing to do
					}
				}
			}
			return stringJSON;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (result != null)
			{
				//Parse data once download completes
				ParsePlanData(result);
				// Shows the full list regardless of the filter spinner's current choice.
				LoadAdapterData();
			}
			else
			{
				Toast.makeText(getContext(), "Error Loading Retailer Data!", Toast.LENGTH_LONG).show();
			}

			// Runs for both outcomes, so the sort and filter row becomes visible even when loading
			// failed and the list is empty.
			mProgressBar.setVisibility(View.GONE);
			mLinearLayoutSort.setVisibility(View.VISIBLE);
		}


	}
}
