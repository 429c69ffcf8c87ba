/*
 * Shows electricity market price figures by running three background tasks in a fixed chain.
 * CurrentPriceTask scrapes the current price from an HTML report, and its onPostExecute starts
 * AveragePriceTask, which fetches JSON month averages. That task's onPostExecute in turn starts
 * ForecastPriceTask, which scrapes the next-hour price. The forecast step compares its value
 * against currentPriceDouble, a field set by the first task, so the order of the chain matters.
 * The chain starts when the view is created and again on each tap of the refresh icon.
 */
package com.valladex.keptaaenergy.activityfragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

    /**
     * Kept across activity recreation (see onCreate), so task callbacks check getView() before
     * looking up views, since the view may have been torn down.
     */
    public class AlbertaMarketDataFragment extends Fragment {

    private ProgressBar progressBar;
    private ImageView refreshData;
    private ImageView priceDirection;
    private ImageView priceDirectionForecast;
    /**
     * Shared across the task chain: currentPriceDouble is written by CurrentPriceTask and read by
     * ForecastPriceTask. It keeps its last value, 0 before any success, when a fetch fails.
     */
    double currentPriceDouble, currMonthAvg, lastMonthAvg, percentChange;
    /**
     * Views that AveragePriceTask writes to; all are bound in onViewCreated.
     */
    TextView textViewMonthToDate, textViewLastMonth, textViewComparison, textViewComparisonType;
    /**
     * HTML report page scraped by CurrentPriceTask for the current price.
     */
    private String ALBERTA_SMP_SITE = "http://ets.aeso.ca/ets_web/ip/Market/Reports/CSMPriceReportServlet?contentType=html";
    /**
     * HTML report page scraped by ForecastPriceTask for the next-hour price.
     */
    private String ALBERTA_FORECAST_SITE = "http://ets.aeso.ca/ets_web/ip/Market/Reports/ActualForecastWMRQHReportServlet?contentType=html";
    /**
     * Newest current-price task, kept so that onStop can cancel it.
     */
    private CurrentPriceTask mGetCurrentPrice;
    /**
     * Month averages as text: slot 0 is read as the current month and slot 1 as last month.
     */
    private String[] avgPrice = new String[2];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields when the activity is recreated; onViewCreated still
        // runs for the new view and starts a new fetch chain.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alberta_market_data, container, false);
    }

    /**
     * Loads the two bundled font weights from assets: the black one goes on titles, prices and
     * cent symbols, and the medium one on the comparison texts.
     */
    private void setupTypeFace(View view) {
        Typeface roboDroidBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto_black.ttf");
        Typeface roboDroidMedium = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto_medium.ttf");
        TextView marketPriceTitle = (TextView) view.findViewById(R.id.tv_current_market_price);
        TextView monthPriceTitle = (TextView) view.findViewById(R.id.tv_monthtodate);
        TextView priceCurrent = (TextView) view.findViewById(R.id.tv_current_price_data);
        TextView priceLastMonth = (TextView) view.findViewById(R.id.tv_lastmonth_price_data);
        TextView lastMonth = (TextView) view.findViewById(R.id.lastmonth_text);
        TextView currentPriceAnalytic = (TextView) view.findViewById(R.id.current_price_brief_analytic);
        TextView currMonthPriceBrief = (TextView) view.findViewById(R.id.curr_month_price_brief);
        TextView currMonthPriceBriefDesc = (TextView) view.findViewById(R.id.curr_month_price_brief_desc);
        TextView forecastPriceText = (TextView) view.findViewById(R.id.forecast_price);
        TextView centSymbol = (TextView) view.findViewById(R.id.electricity_price_symbol);
        TextView centSymbol2 = (TextView) view.findViewById(R.id.electricity_price_symbol_2);
        TextView centSymbol3 = (TextView) view.findViewById(R.id.electricity_price_symbol_3);

        marketPriceTitle.setTypeface(roboDroidBold);
        monthPriceTitle.setTypeface(roboDroidBold);
        lastMonth.setTypeface(roboDroidBold);
        centSymbol.setTypeface(roboDroidBold);
        centSymbol2.setTypeface(roboDroidBold);
        centSymbol3.setTypeface(roboDroidBold);
        priceCurrent.setTypeface(roboDroidBold);
        priceLastMonth.setTypeface(roboDroidBold);
        currentPriceAnalytic.setTypeface(roboDroidMedium);
        currMonthPriceBrief.setTypeface(roboDroidMedium);
        forecastPriceText.setTypeface(roboDroidMedium);
        currMonthPriceBriefDesc.setTypeface(roboDroidMedium);

    }

    /**
     * Creates a new task on every call because an AsyncTask instance can be executed only once;
     * the field then points at the newest task for onStop.
     */
    public void StartAsyncMarketData() {
        mGetCurrentPrice =  new CurrentPriceTask();
        mGetCurrentPrice.execute(ALBERTA_SMP_SITE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarMarketData);
        refreshData = (ImageView) view.findViewById(R.id.refresh_market_Data);
        priceDirection = (ImageView) view.findViewById(R.id.current_month_brief_image);
        priceDirectionForecast = (ImageView) view.findViewById(R.id.price_comparison_image);
        textViewMonthToDate = (TextView) view.findViewById(R.id.current_month_price_data);
        textViewLastMonth = (TextView) view.findViewById(R.id.tv_lastmonth_price_data);
        textViewComparison = (TextView) view.findViewById(R.id.curr_month_price_brief);

        setupTypeFace(view);

        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto_black.ttf");
        textViewLastMonth.setTypeface(myTypeface);
        textViewMonthToDate.setTypeface(myTypeface);

        textViewComparisonType = (TextView) view.findViewById(R.id.curr_month_price_brief_desc);
        // Starts the chain as soon as the view exists; the refresh icon restarts it and stays
        // hidden from the first task's start to the last task's end.
        StartAsyncMarketData();
        refreshData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartAsyncMarketData();
            }
        });

    }

    /**
     * First step of the chain; it returns either the scraped text or the "--" placeholder, and
     * onPostExecute branches on that placeholder.
     */
    private class CurrentPriceTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... Website) {

            String url = Website[0];
            String price = "--";

            try {
                // Takes the fourth TD cell of the page and joins the text of the FONT elements
                // inside it; that text must be a plain number for onPostExecute to parse.
                price = Jsoup.parse(Jsoup.connect(url).execute().body()).body().getElementsByTag("TD").get(3).getElementsByTag("FONT").text();
            } catch (IOException e) {
                // The placeholder price is kept on failure
            }
            return price;
        }

        @Override
        protected void onPostExecute(String priceNow) {
            // The view may be gone, for example while the retained fragment waits for a new one;
            // the result is then dropped, but the chain still continues.
            if(getView() != null) {
                TextView textViewPrice = (TextView) getView().findViewById(R.id.tv_current_price_data);
                TextView tvUpdatePrice = (TextView) getView().findViewById(R.id.market_stat_timestamp);
                // A fetched value is divided by 10 before display, so "45.60" shows as 4.56; the
                // timestamp uses the device clock and time zone in the pattern yyyy-MM-dd HH:mm.
                if(!priceNow.equals("--")) {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CANADA);
                    String updateTimestamp = "Last Updated: " + sdf.format(cal.getTime());
                    currentPriceDouble = Double.parseDouble(priceNow) / 10;
                    textViewPrice.setText(String.format(Locale.CANADA, "%.2f", currentPriceDouble));
                    tvUpdatePrice.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorDark));
                    tvUpdatePrice.setText(updateTimestamp);
                } else {
                    textViewPrice.setText(priceNow);
                    tvUpdatePrice.setTextColor(Color.RED);
                    tvUpdatePrice.setText(getContext().getResources().getString(R.string.internet_connection_failure));
                }
            }
            progressBar.setVisibility(View.GONE);
            refreshData.setVisibility(View.VISIBLE);
            // Starts the next step whether or not this one succeeded; its onPreExecute runs at
            // once on this thread, so the refresh icon shown just above is hidden again right
            // away.
            new AveragePriceTask().execute();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows progress and hides refresh while this step runs; onPostExecute reverses both.
            progressBar.setVisibility(View.VISIBLE);
            refreshData.setVisibility(View.GONE);
        }
    }

    /**
     * Second step: fetches month averages as a JSON array over HTTP and updates the month-to-date,
     * last-month and percent-change views.
     */
    private class AveragePriceTask extends AsyncTask<Void, Void, String> {
        private void ParseAveragePrices(String priceString) {
            // A fresh array on each parse, so values from an earlier refresh never mix with a
            // partial result from this one.
            avgPrice = new String[2];
            try {
                JSONArray monthAveragesArray = new JSONArray(priceString);
                // Only the first two entries are read; a missing "AveragePrice" leaves that slot
                // null, and a malformed array stops parsing at that point. Either way the figures
                // on screen stay as they were.
                for(int x = 0; x < 2; x++) {
                    JSONObject jsonAvgPrice = monthAveragesArray.getJSONObject(x);
                    try {
                        avgPrice[x] = jsonAvgPrice.getString("AveragePrice");
                    } catch (JSONException e1) {
                    }
                }
            } catch (JSONException e) {
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String averagesJsonStr = null;

            final String AVERAGES_URL = "http://energy-prices.example/appws/alberta_price_by_months.php";

            // Reads the whole response line by line into one string; any IOException yields null,
            // which onPostExecute treats as no data.
            try {
                URL url = new URL(AVERAGES_URL);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");

                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                averagesJsonStr = buffer.toString();
            } catch (IOException e) {
                return null;
            } finally {
                // Runs on both success and failure, releasing the connection and the reader; a
                // failure while closing is ignored.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }
            return averagesJsonStr;
        }

        @Override
        protected void onPostExecute(String priceString) {
            if(priceString != null) {
                ParseAveragePrices(priceString);
                // Both averages must be present; if either is missing, the shown figures stay as
                // they were.
                if(getView() != null && avgPrice[0] != null && avgPrice[1] != null) {
                    currMonthAvg = Double.parseDouble(avgPrice[0]) / 10;
                    lastMonthAvg = Double.parseDouble(avgPrice[1]) / 10;
                    // Example: averages "60.0" and "50.0" become 6.00 and 5.00, so the change is
                    // (6.00 - 5.00) / 5.00 * 100 = 20.0, shown as "(+20.0%)".
                    percentChange = (currMonthAvg - lastMonthAvg) / lastMonthAvg * 100;

                    textViewLastMonth.setText(String.format(Locale.CANADA, "%.2f", lastMonthAvg));
                    textViewMonthToDate.setText(String.format(Locale.CANADA, "%.2f", currMonthAvg));

                    String percentChangeString;
                    // Only a rise above zero is marked red with an up arrow; no change and drops
                    // use green and a down arrow, and a drop such as -12.5 already carries its
                    // minus sign from the format, giving "(-12.5%)".
                    if(percentChange > 0) {
                        percentChangeString = "(+" + String.format(Locale.CANADA, "%.1f", percentChange) + "%)";
                        textViewComparison.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDarkRed));
                        textViewComparisonType.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDarkRed));
                        priceDirection.setImageResource(R.drawable.price_up);
                    } else {
                        percentChangeString = "(" + String.format(Locale.CANADA, "%.1f", percentChange) + "%)";
                        textViewComparison.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDarkGreen));
                        textViewComparisonType.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDarkGreen));
                        priceDirection.setImageResource(R.drawable.price_down);
                    }

                    textViewComparison.setText(percentChangeString);
                }
            }
            progressBar.setVisibility(View.GONE);
            refreshData.setVisibility(View.VISIBLE);
            // The forecast step always follows, even when no averages were read.
            new ForecastPriceTask().execute(ALBERTA_FORECAST_SITE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            refreshData.setVisibility(View.GONE);
        }
    }

    /**
     * Third step: scrapes the price for the next hour and shows how it differs from
     * currentPriceDouble.
     */
    private class ForecastPriceTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... Website) {

            String url = Website[0];
            // The hour is taken in the Canada/Mountain zone whatever the device's zone is, then
            // moved one ahead.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Canada/Mountain"));
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            // At 14:xx the hour becomes 15, giving index 15 * 6 + 1 = 91; at 23:xx it becomes 24,
            // giving index 145.
            hour += 1;
            // Table cell holding the price for the next hour
            int index = hour * 6 + 1;

            String price = "--";

            try {
                // Returns the whole text of the chosen TD cell; onPostExecute decides whether it
                // is a usable number.
                price = Jsoup.parse(Jsoup.connect(url).execute().body()).body().getElementsByTag("TD").get(index).text();
            } catch (IOException e) {
                // The placeholder price is kept on failure
            }
            return price;
        }

        @Override
        protected void onPostExecute(String priceForecast) {
            if(getView() != null) {
                if (priceForecast != null) {
                    // Text containing '-' or '/' is skipped, which covers the "--" placeholder
                    // from a failed fetch; the forecast views then keep their previous content.
                    if(!priceForecast.contains("-") && !priceForecast.contains("/")) {
                        TextView textViewCurrentPriceAnalyticTitle
                                = (TextView) getView().findViewById(R.id.current_price_brief_analytic);
                        TextView textViewForecast = (TextView) getView().findViewById(R.id.forecast_price);
                        // Divided by 10 like the current price so the two compare directly; "52.3"
                        // gives 5.23.
                        double forecastPriceDouble = Double.parseDouble(priceForecast) / 10;
                        String priceCompare;
                        // With a current price of 4.80 and a forecast of 5.23 this shows
                        // "(+¢0.43)" in red with an up arrow; an equal or lower forecast takes the
                        // green branch, so equal prices show "(-¢0.00)".
                        if (forecastPriceDouble > currentPriceDouble) {
                            priceCompare = "(+\u00A2" + String.format(Locale.getDefault(), "%.2f", forecastPriceDouble - currentPriceDouble) + ")";
                            textViewCurrentPriceAnalyticTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDarkRed));
                            textViewForecast.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDarkRed));
                            textViewForecast.setText(priceCompare);
                            priceDirectionForecast.setImageResource(R.drawable.price_up);
                        } else {
                            priceCompare = "(-\u00A2" + String.format(Locale.getDefault(), "%.2f", currentPriceDouble - forecastPriceDouble) + ")";
                            textViewCurrentPriceAnalyticTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDarkGreen));
                            textViewForecast.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDarkGreen));
                            textViewForecast.setText(priceCompare);
                            priceDirectionForecast.setImageResource(R.drawable.price_down);
                        }
                    }
                }
            }
            // Last step of the chain, so the refresh icon stays visible from here on.
            progressBar.setVisibility(View.GONE);
            refreshData.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            refreshData.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the current-price task if it is still running; cancel(true) interrupts its
        // background work, and a cancelled AsyncTask skips onPostExecute, so the averages and
        // forecast steps are not started from it.
        if(mGetCurrentPrice != null && mGetCurrentPrice.getStatus() == AsyncTask.Status.RUNNING) {
            mGetCurrentPrice.cancel(true);
        }
    }
}
