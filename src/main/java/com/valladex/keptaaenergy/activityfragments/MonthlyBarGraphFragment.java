/*
 * Downloads seven average market prices for a province, either by day or by month, and draws them
 * as a seven-bar chart with matching date or month labels. LoadAsyncMarketPriceData starts a
 * background task whose first argument goes into the request URL and also selects the label
 * scheme. On the main thread the task parses the JSON into mPriceList, fills the shared xAxisLabel
 * array and then builds the chart from both. The axis formatter holds a reference to xAxisLabel,
 * so labels and bars share positions 0 to 6, with the newest value on the right. The instance is
 * retained across configuration changes, and onStop cancels a running task.
 */
package com.valladex.keptaaenergy.activityfragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.valladex.keptaaenergy.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthlyBarGraphFragment extends Fragment
{
    /**
     * Seven slots, one per bar, with index 6 for the newest period. The slots start as null and
     * are overwritten in place, never replaced, so the formatter holding this array sees each
     * update.
     */
    private String[] xAxisLabel = new String[7];
    private LoadMarketPriceTask loadAsyncPrice;
    /**
     * Prices as strings in response order; the first entry belongs to the newest, rightmost bar.
     */
    private List<String> mPriceList;
    private BarChart chart;

    /**
     * Custom value formatter to show float value till two units of precision
     * */
    private class PriceValueFormatter implements IValueFormatter
    {
        private DecimalFormat mFormat;

        public PriceValueFormatter()
        {
            // Groups thousands with commas and always shows two decimals, so 12.5 becomes "12.50"
            // and 1234.567 becomes "1,234.57".
            mFormat = new DecimalFormat("###,###,##0.00");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler)
        {
            // Adds a space and a cent sign after the formatted number.
            return mFormat.format(value) + " \u00A2";
        }
    }

    /**
     * Custom x axis formatter to show string labels with the x values
     * */
    private class MonthAxisFormatter implements IAxisValueFormatter
    {
        private String[] mValues;

        private MonthAxisFormatter(String[] values)
        {
            this.mValues = values;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis)
        {
            // The bar's float x value is cut to an int index, so bar 3 shows mValues[3].
            return mValues[(int) value];
        }
    }

    /**
     * index is a zero-based Calendar month constant, from 0 for January to 11 for December; any
     * other value returns null.
     */
    private String getMonthString(int index)
    {
        String mLabel = null;

        switch (index)
        {
            case Calendar.JANUARY:
                mLabel = "JAN";
                break;

            case Calendar.FEBRUARY:
                mLabel = "FEB";
                break;

            case Calendar.MARCH:
                mLabel = "MAR";
                break;

            case Calendar.APRIL:
                mLabel = "APR";
                break;

            case Calendar.MAY:
                mLabel = "MAY";
                break;

            case Calendar.JUNE:
                mLabel = "JUN";
                break;

            case Calendar.JULY:
                mLabel = "JUL";
                break;

            case Calendar.AUGUST:
                mLabel = "AUG";
                break;

            case Calendar.SEPTEMBER:
                mLabel = "SEP";
                break;

            case Calendar.OCTOBER:
                mLabel = "OCT";
                break;

            case Calendar.NOVEMBER:
                mLabel = "NOV";
                break;

            case Calendar.DECEMBER:
                mLabel = "DEC";
                break;
        }

        return mLabel;
    }

    private void setLabelForDailyData()
    {
        int size = xAxisLabel.length;
        // Each label is a two-digit month, a dash and a two-digit day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd", Locale.CANADA);
        Calendar calendar = Calendar.getInstance();

        // The rightmost slot is always TODAY, and the loop fills the six slots to its left.
        xAxisLabel[size-1] = "TODAY";

        // The calendar moves back one day per pass, so slot 5 gets yesterday and slot 0 the date
        // six days ago.
        for(int i = size-1; i > 0; i--)
        {
            // step back one day, crossing into the previous month when needed
            calendar.add(Calendar.DAY_OF_MONTH, -1);

            xAxisLabel[i-1] = dateFormat.format(calendar.getTime());
        }
    }

    private void setLabelForMonthlyData()
    {
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH);

        // Either branch labels slots 0 to 5 with the six months before the current one. For July
        // (6) the offset is 0, which gives JAN to JUN in slots 0 to 5.
        if((currentMonth >= 6) && (currentMonth <= 11))
        {
            int startOffset = (currentMonth - 6);
            for(int i = 0; i <7; i++)
            {
                xAxisLabel[i] = getMonthString(startOffset+i);
            }
        }
        else if((currentMonth >= 0) && (currentMonth < 6))
        {
            // months of the previous year first, then months of the current year
            for(int i = 0; i < (6 - currentMonth); i++)
            {
                // For March (2), 6 - 2 = 4 slots get months 8 to 11, SEP to DEC. For January (0),
                // all six slots get JUL to DEC.
                xAxisLabel[i] = getMonthString((6 + currentMonth + i));
            }

            for(int i = (6 - currentMonth); i <7; i++)
            {
                // For March this maps slots 4 to 6 to months 0 to 2, JAN to MAR, and MAR in slot 6
                // is then overwritten.
                xAxisLabel[i] = getMonthString((i - (6 - currentMonth)));
            }
        }

        // Set in every month, and it replaces the current month's own name.
        xAxisLabel[6] = "CURRENT";
    }

    private void setXAxisStringLabel(String labelType)
    {
        // Any labelType other than "days" or "months" leaves xAxisLabel as it was, which is all
        // nulls before the first successful load.
        switch (labelType)
        {
            case "days":
                setLabelForDailyData();
                break;

            case "months":
                setLabelForMonthlyData();
                break;
        }
    }

    //save yAxis values and setBarColors
    private void setupBarChart()
    {
        List<BarEntry> yData = new ArrayList<>();

        for(int i = 0; i < 7; i++)
        {
            // Bar i takes price 6 - i, which reverses the response order: the first price becomes
            // bar 6, the orange one labelled TODAY or CURRENT. Each price is divided by 10 before
            // it is drawn. An "NA" entry or fewer than seven prices throws here, and onPostExecute
            // catches it.
            yData.add(new BarEntry(i, Float.parseFloat(mPriceList.get(6-i))/10.0f));
        }

        int darkPurple = ContextCompat.getColor(getContext(), R.color.colorPrimaryDark);
        int orange = ContextCompat.getColor(getContext(), R.color.colorOrange);

        BarDataSet barDataSet = new BarDataSet(yData, "AVG MARKET PRICE (kWH)");
        // Colors apply to entries in order, so only the seventh bar, the newest period, is orange.
        barDataSet.setColors(darkPurple, darkPurple, darkPurple, darkPurple, darkPurple, darkPurple, orange);
        barDataSet.setValueFormatter(new PriceValueFormatter());
        barDataSet.setHighlightEnabled(true);
        barDataSet.setValueTextSize(12.0f);

        BarData barData = new BarData(barDataSet);
        barData.setBarWidth(0.9f);

        XAxis xAxis = chart.getXAxis();
        YAxis leftAxis = chart.getAxisLeft();
        YAxis rightAxis = chart.getAxisRight();

        leftAxis.setDrawGridLines(false);
        leftAxis.setEnabled(false);
        rightAxis.setEnabled(false);

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10.0f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setValueFormatter(new MonthAxisFormatter(xAxisLabel));
        // With granularity 1 the axis labels only whole x values, so the int cast in
        // MonthAxisFormatter never maps a fractional position onto a neighbouring label.
        xAxis.setGranularity(1f);

        chart.setData(barData);
        chart.getDescription().setEnabled(false);
        chart.setFitBars(true);
        chart.animateXY(500, 500);

        chart.invalidate();
    }

    public void LoadAsyncMarketPriceData(String priceBy, String provinceName)
    {
        loadAsyncPrice = new LoadMarketPriceTask();
        // The arguments are positional: priceBy first, then provinceName, matching params[0] and
        // params[1] in doInBackground. A new task is made on each call because an AsyncTask can
        // run only once.
        loadAsyncPrice.execute(priceBy, provinceName);
    }

    //load market price data as a list, on the basis of the parameters passed along the URL.
    private class LoadMarketPriceTask extends AsyncTask<String, Void, String>
    {
        /**
         * Set in doInBackground so that onPostExecute chooses the label scheme matching the data
         * that was fetched.
         */
        String priceBy;

        /**
         * Appends one string per array element to mPriceList. A missing AveragePrice adds "NA", so
         * positions still line up with bars. Malformed JSON stops parsing at the bad element, and
         * what was already added stays.
         */
        private void parsePriceData(String priceData)
        {
            try
            {
                JSONArray dataArray = new JSONArray(priceData);
                for(int i=0; i < dataArray.length(); i++)
                {
                    String averagePrice = "NA";
                    JSONObject jsonObject = dataArray.getJSONObject(i);

                    try
                    {
                        averagePrice = jsonObject.getString("AveragePrice");
                    }
                    catch (JSONException ePrice){}

                    mPriceList.add(averagePrice);
                }

            }
            catch (JSONException jException){}
        }

        @Override
        protected String doInBackground(String... params)
        {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String jsonStr = null;

            String provinceName = params[1];
            priceBy = params[0];

            try
            {
                // Both arguments become part of the script name, so each province and period type
                // is fetched from its own script.
                String url = "http://energy-portal.example/appws/" + provinceName + "_price_by_" + priceBy + ".php";
                URL mURL = new URL(url);          //Load string url into a URL object.
                urlConnection = (HttpURLConnection) mURL.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();          //Call to URL made.

                // Any IOException, including the one getInputStream throws for an HTTP error
                // status, leaves jsonStr null.
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();

                reader = new BufferedReader(new InputStreamReader(inputStream));
                String tmpStr;
                while ((tmpStr = reader.readLine()) != null)
                {
                    buffer.append(tmpStr + "\n");          //buffer reading is line by line.
                }

                jsonStr = buffer.toString();

            }
            catch (IOException e)
            {

            }
            finally
            {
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
            // A null result from a failed request changes nothing: no message is shown, and the
            // chart keeps its earlier bars and labels.
            if (s != null)
            {
                // A fresh list keeps earlier prices out. Labels are filled next, before the chart
                // is built, so the formatter has them when the chart draws.
                mPriceList = new ArrayList<>();
                parsePriceData(s);

                // update x axis value.
                setXAxisStringLabel(priceBy);
                // populate display....
                try
                {
                    setupBarChart();
                }
                catch (NumberFormatException | IndexOutOfBoundsException e)
                {
                    // A price that is missing or not a number, or fewer than seven prices, leaves
                    // the chart as it was.
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment instance survives configuration changes and keeps mPriceList and
        // xAxisLabel. Only the view and chart are created again, through onCreateView and
        // onViewCreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_monthly_bar_graph, container, false);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if(loadAsyncPrice != null && loadAsyncPrice.getStatus() == AsyncTask.Status.RUNNING)
        {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the chart is
            // not touched after the fragment stops. The true flag lets the background read be
            // interrupted.
            loadAsyncPrice.cancel(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // chart must be set before a load finishes, because setupBarChart draws into it.
        chart = (BarChart) view.findViewById(R.id.chart);
    }
}
