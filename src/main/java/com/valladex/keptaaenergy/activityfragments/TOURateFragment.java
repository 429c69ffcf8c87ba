/*
 * Shows three time-of-use electricity rates for the current season, read from shared preferences
 * that this fragment only reads. It picks summer or winter from the current month and two integer
 * resources. It then looks up each rate under a key made of a rate-key string plus that season
 * name.
 */
package com.valladex.keptaaenergy.activityfragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valladex.keptaaenergy.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TOURateFragment extends Fragment
{
	private void setTOURates(View myView)
	{
		//SharedPreferences
		String sharedPrefAO = getResources().getString(R.string.shared_pref_ontario_activity_data);
		SharedPreferences sharedPrefs = getActivity().getSharedPreferences(sharedPrefAO, Context.MODE_PRIVATE);

		//Setup Calendar and simpleDateFormat Object to convert date object to particular format
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM", Locale.CANADA);

		//Get the current month from the calendar.
		String currentMonth = simpleDateFormat.format(calendar.getTime());
		// "MM" gives a two-digit month, e.g. "07", which parses to 7 (January is 1).
		int current_month_int = Integer.parseInt(currentMonth);
		String seasonText = "summer";

		// Summer covers the months from summer_start_month to summer_end_month inclusive; any
		// month outside that range counts as winter.
		if(current_month_int < getResources().getInteger(R.integer.summer_start_month) || current_month_int > getResources().getInteger(R.integer.summer_end_month))
		{
			seasonText = "winter";
		}


		String pricingText = "(" + seasonText.toUpperCase() + " PRICING ACTIVE)";
		// These ranges are fixed text and do not follow the integer resources used to choose the
		// season.
		String winterMonths = "(NOV 1 - APR 30)";
		String summerMonths = "(MAY 1 - OCT 31)";

		TextView tv_winter_months = (TextView) myView.findViewById(R.id.tv_winter_months);
		TextView tv_summer_months = (TextView) myView.findViewById(R.id.tv_summer_months);
		TextView tv_active_pricing_period = (TextView) myView.findViewById(R.id.tv_active_pricing_period);

		tv_winter_months.setText(winterMonths);
		tv_summer_months.setText(summerMonths);
		tv_active_pricing_period.setText(pricingText);

		//Get price values from sharedPreferences using keys from strings resource file
		String offpeak = " " + sharedPrefs.getString(getResources().getString(R.string.offpeak_rate) + seasonText, "-.-") + " " + getResources().getString(R.string.electricity_price_symbol);
		String midpeak = " " + sharedPrefs.getString(getResources().getString(R.string.midpeak_rate) + seasonText, "-.-") + " " + getResources().getString(R.string.electricity_price_symbol);
		String onpeak = " " + sharedPrefs.getString(getResources().getString(R.string.onpeak_rate) + seasonText, "-.-") + " " + getResources().getString(R.string.electricity_price_symbol);

		//Set price values on TextViews
		TextView mid_peak = (TextView) myView.findViewById(R.id.tv_mid_peak);
		TextView off_peak = (TextView) myView.findViewById(R.id.tv_off_peak);
		TextView on_peak = (TextView) myView.findViewById(R.id.tv_on_peak);

		mid_peak.setText(midpeak);
		off_peak.setText(offpeak);
		on_peak.setText(onpeak);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_tourate, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setTOURates(view);
	}
}
