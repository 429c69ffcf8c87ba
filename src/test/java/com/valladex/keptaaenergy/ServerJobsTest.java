/*
 * Drives the dashboards, the market statistics charts, the retailer lists, the energy tips and the
 * bill date screen against the sites that Sites answers for. Expected figures are mostly read back
 * from the same URLs with Sites.request("GET", ...), so the checks follow whatever data is served
 * rather than fixed numbers. Tests that change a response with PUT or DELETE put an empty body
 * back in finally, so a failure cannot change what later tests read. The screens fill their views
 * after the test call returns, so each check first waits on a view text or chart field through
 * Sites.await. Prices are served in dollars per MWh and shown in cents per kWh, which is a
 * division by 10. Helpers read private fields of adapters and charts through Sites.field.
 */
package com.valladex.keptaaenergy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.valladex.keptaaenergy.b.EnergySavingTip;
import com.valladex.keptaaenergy.b.RetailerCustomerCareData;
import com.valladex.keptaaenergy.b.RetailerPlan;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static com.valladex.keptaaenergy.Sites.open;
import static com.valladex.keptaaenergy.Sites.text;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs that read from or post to the app's sites (the stand-in server): weather, 9, 10, 11, 12, 14, 15. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * MONTHS is fetched to build expected values in one test and overridden with small bodies in
     * the rules test.
     */
    private static final String MONTHS = "http://energy-prices.example/appws/alberta_price_by_months.php";
    /**
     * The current price page is replaced with a small HTML table built by priceReport.
     */
    private static final String CURRENT_PRICE_PAGE = "http://ets.aeso.ca/ets_web/ip/Market/Reports/CSMPriceReportServlet";

    @Before
    public void startServer() throws Exception {
        Sites.start();
    }

    /**
     * Converts dollars per MWh to cents per kWh to two decimals: "123.40" becomes 12.34.
     * Locale.CANADA keeps a point as the decimal mark.
     */
    private static String cents(String dollarsPerMWh) {
        return String.format(Locale.CANADA, "%.2f", Double.parseDouble(dollarsPerMWh) / 10);
    }

    @Test
    public void weatherShowsOnBothDashboards() throws Exception {
        final OntarioActivity ontario = open(OntarioActivity.class, "user_city", "Toronto", "user_name", "Jane Doe");
        // Waits until the temperature is no longer empty before reading the other weather fields.
        Sites.await(() -> !text(ontario, R.id.current_temp).isEmpty());
        assertEquals("Clouds", text(ontario, R.id.current_weather_condition));
        // The temperature text is expected to end with a space after °C.
        assertEquals("-3\u00B0C ", text(ontario, R.id.current_temp));
        assertTrue(text(ontario, R.id.weather_timestamp).startsWith("Updated: "));
        assertEquals("Regulated energy market.", text(ontario, R.id.market_at_userlocation));

        final AlbertaActivity alberta = open(AlbertaActivity.class, "user_city", "Edmonton", "user_name", "Jane Doe");
        Sites.await(() -> !text(alberta, R.id.current_temp).isEmpty());
        assertEquals("Snow", text(alberta, R.id.current_weather_condition));
        assertEquals("-16\u00B0C ", text(alberta, R.id.current_temp));
        assertEquals("Edmonton, AB", text(alberta, R.id.user_location));
        assertEquals("Deregulated energy market.", text(alberta, R.id.market_at_userlocation));
    }

    /**
     * Builds a two-row table whose second row's second cell holds the price inside a font tag.
     * That is the spot these tests expect the current price to be taken from.
     */
    private static String priceReport(String dollarsPerMWh) {
        return "<table><tr><td>a</td><td>b</td></tr><tr><td>c</td><td><font>" + dollarsPerMWh + "</font></td></tr></table>";
    }

    @Test
    public void albertaMarketDataShowsPricesAveragesAndForecast() throws Exception {
        // With 123.40 dollars per MWh on the page, the dashboard must show 12.34 cents.
        Sites.request("PUT", CURRENT_PRICE_PAGE, priceReport("123.40"));
        try {
            final AlbertaActivity alberta = open(AlbertaActivity.class, "user_city", "Calgary", "user_name", "Jane Doe");
            // Waits on the forecast before checking the current price, the timestamp and both
            // monthly averages.
            Sites.await(() -> !text(alberta, R.id.forecast_price).isEmpty());
            assertEquals("12.34", text(alberta, R.id.tv_current_price_data));
            assertTrue(text(alberta, R.id.market_stat_timestamp).startsWith("Last Updated: "));
            JSONArray months = new JSONArray(Sites.request("GET", MONTHS, null));
            // Entry 0 of the months response is the current month and entry 1 is the last month,
            // each divided by 10.
            assertEquals(cents(months.getJSONObject(0).getString("AveragePrice")), text(alberta, R.id.current_month_price_data));
            assertEquals(cents(months.getJSONObject(1).getString("AveragePrice")), text(alberta, R.id.tv_lastmonth_price_data));
            // Expected forecast form: brackets around a sign, a cent sign and two decimals, for
            // example (+¢1.23).
            assertTrue(text(alberta, R.id.forecast_price).matches("\\([+-]\u00A2\\d+\\.\\d\\d\\)"));

            // Replacing the page and pressing refresh must update the current price to 98.70 / 10
            // = 9.87.
            Sites.request("PUT", CURRENT_PRICE_PAGE, priceReport("98.70"));
            alberta.findViewById(R.id.refresh_market_Data).performClick();
            Sites.await(() -> text(alberta, R.id.tv_current_price_data).equals("9.87"));
        } finally {
            Sites.request("PUT", CURRENT_PRICE_PAGE, "");
        }
    }

    @Test
    public void albertaMarketDataRules() throws Exception {
        // DELETE makes the current price request fail, so the failure path runs.
        Sites.request("DELETE", CURRENT_PRICE_PAGE, null);
        // The current month is 60.00 and the previous month 50.00, so the change is (60 − 50) / 50
        // = +20.0%.
        Sites.request("PUT", MONTHS, "[{\"AveragePrice\":\"60.00\"},{\"AveragePrice\":\"50.00\"}]");
        try {
            final AlbertaActivity alberta = open(AlbertaActivity.class, "user_city", "Calgary", "user_name", "Jane Doe");
            Sites.await(() -> !text(alberta, R.id.curr_month_price_brief).isEmpty());
            // a failed fetch shows the placeholder and the error text in red
            assertEquals("--", text(alberta, R.id.tv_current_price_data));
            TextView stamp = alberta.findViewById(R.id.market_stat_timestamp);
            assertEquals(alberta.getString(R.string.internet_connection_failure), stamp.getText().toString());
            assertEquals(Color.RED, stamp.getCurrentTextColor());
            // a rise gets a plus sign and red
            TextView change = alberta.findViewById(R.id.curr_month_price_brief);
            assertEquals("(+20.0%)", change.getText().toString());
            assertEquals(ContextCompat.getColor(alberta, R.color.colorDarkRed), change.getCurrentTextColor());
            // a fall keeps its minus sign and is green
            Sites.request("PUT", MONTHS, "[{\"AveragePrice\":\"40.00\"},{\"AveragePrice\":\"50.00\"}]");
            alberta.findViewById(R.id.refresh_market_Data).performClick();
            Sites.await(() -> text(alberta, R.id.curr_month_price_brief).equals("(-20.0%)"));
            assertEquals(ContextCompat.getColor(alberta, R.color.colorDarkGreen), change.getCurrentTextColor());
            // a month without an average leaves the figures as they were
            Sites.request("PUT", MONTHS, "[{\"Month\":\"12\"},{\"AveragePrice\":\"50.00\"}]");
            ((TextView) alberta.findViewById(R.id.forecast_price)).setText("");
            alberta.findViewById(R.id.refresh_market_Data).performClick();
            Sites.await(() -> !text(alberta, R.id.forecast_price).isEmpty());
            assertEquals("(-20.0%)", change.getText().toString());
        } finally {
            Sites.request("PUT", CURRENT_PRICE_PAGE, "");
            Sites.request("PUT", MONTHS, "");
        }
    }

    /**
     * Returns the list behind a RecyclerView's adapter, or null while no adapter is set; the
     * awaits use that null as the not-yet-loaded signal. The customer care adapter keeps its rows
     * in mCareDataList and the others keep them in mListData.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> rows(Activity activity, int recyclerId) throws Exception {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(recyclerId)).getAdapter();
        return adapter == null ? null : (List<Object>) Sites.field(adapter,
                adapter.getClass().getSimpleName().equals("RetailerNumberAdapter") ? "mCareDataList" : "mListData");
    }

    /**
     * Joins the plan rates in list order with single spaces, for example "9.49 9.80 9.95".
     */
    private static String plans(Activity activity) throws Exception {
        StringBuilder names = new StringBuilder();
        for (Object plan : rows(activity, R.id.recycler_view_plan)) {
            names.append(((RetailerPlan) plan).getPlanRate()).append(' ');
        }
        return names.toString().trim();
    }

    /**
     * Sets the position without firing a layout animation, then passes through Sites.await with an
     * always-true condition before the caller reads the rows.
     */
    private static void select(Spinner spinner, int position) throws Exception {
        spinner.setSelection(position, false);
        Sites.await(() -> true);
    }

    @Test
    public void retailerPlansAreSortedAndFiltered() throws Exception {
        final OntarioActivity ontario = open(OntarioActivity.class, "user_city", "Toronto", "user_name", "Jane Doe");
        ontario.findViewById(R.id.energy_rate_btn).performClick();
        Sites.await(() -> rows(ontario, R.id.recycler_view_plan) != null);
        // The default order is ascending by rate. Sort position 1 reverses it, and filter
        // positions 1 and 3 each keep a single plan.
        assertEquals("9.49 9.80 9.95", plans(ontario));
        select((Spinner) ontario.findViewById(R.id.spinner_sort), 1);
        assertEquals("9.95 9.80 9.49", plans(ontario));
        select((Spinner) ontario.findViewById(R.id.spinner_filter), 1);
        assertEquals("9.49", plans(ontario));
        select((Spinner) ontario.findViewById(R.id.spinner_filter), 3);
        assertEquals("9.80", plans(ontario));
        // a new order keeps the filter
        select((Spinner) ontario.findViewById(R.id.spinner_sort), 0);
        assertEquals("9.80", plans(ontario));
    }

    @Test
    public void careNumbersDial() throws Exception {
        final AlbertaActivity alberta = open(AlbertaActivity.class, "user_city", "Calgary", "user_name", "Jane Doe");
        alberta.findViewById(R.id.find_number_btn).performClick();
        Sites.await(() -> rows(alberta, R.id.recycler_view_customer_care) != null);
        assertEquals(4, rows(alberta, R.id.recycler_view_customer_care).size());
        RecyclerView list = alberta.findViewById(R.id.recycler_view_customer_care);
        // The first row is created and bound by hand, which gives a real item view whose call icon
        // can be clicked.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals("Direct Energy", ((TextView) row.itemView.findViewById(R.id.company_name)).getText().toString());
        row.itemView.findViewById(R.id.call_number_icon).performClick();
        Intent dial = shadowOf(alberta).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the number as a tel: URI. ACTION_DIAL opens the dialer without
        // placing the call.
        assertEquals("tel:1-866-420-3174", dial.getDataString());
    }

    @Test
    public void retailerListsShowNAForAMissingField() throws Exception {
        String care = "http://retailer-data.example/appws/alberta_retailers.php";
        String plans = "http://energy-plans.example/appws/alberta_retailer_plans.php";
        // The second retailer has only a name, with no phone_number or logo.
        Sites.request("PUT", care, "[{\"name\":\"Acme Power\",\"phone_number\":\"1-800-555-0100\",\"logo\":\"acme.png\"},"
                + "{\"name\":\"Brite Energy\"}]");
        // The second plan has only a name and a PRICE.
        Sites.request("PUT", plans, "[{\"name\":\"Acme Power\",\"PLAN_NAME\":\"Acme Fixed\",\"PRICE\":\"9.10\",\"PLAN_TYPE\":\"Fixed\","
                + "\"TERM\":\"5 years\"},{\"name\":\"Brite Energy\",\"PRICE\":\"9.20\"}]");
        try {
            final AlbertaActivity alberta = open(AlbertaActivity.class, "user_city", "Calgary", "user_name", "Jane Doe");
            alberta.findViewById(R.id.find_number_btn).performClick();
            Sites.await(() -> rows(alberta, R.id.recycler_view_customer_care) != null);
            RetailerCustomerCareData brite = (RetailerCustomerCareData) rows(alberta, R.id.recycler_view_customer_care).get(1);
            // Each missing care field comes back as NA, so the row reads "NA NA".
            assertEquals("NA NA", brite.getCompanyNumber() + " " + brite.getCompanyLogo());
            alberta.findViewById(R.id.energy_rate_btn).performClick();
            Sites.await(() -> rows(alberta, R.id.recycler_view_plan) != null);
            RetailerPlan plan = (RetailerPlan) rows(alberta, R.id.recycler_view_plan).get(1);
            // Only PRICE was given for the second plan, so its name, type and term are each NA.
            assertEquals("9.20 NA NA NA", plan.getPlanRate() + " " + plan.getPlanName() + " " + plan.getPlanType() + " " + plan.getPlanTerm());
        } finally {
            Sites.request("PUT", care, "");
            Sites.request("PUT", plans, "");
        }
    }

    @Test
    public void failedTipsRequestAfterLeavingTheDashboard() throws Exception {
        String tips = "http://energy-portal.example/appws/energy_saving_tips.php";
        // DELETE makes the tips request fail.
        Sites.request("DELETE", tips, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OntarioActivity.class)
                .putExtra("user_city", "Toronto").putExtra("user_name", "Jane Doe");
        ActivityController<OntarioActivity> controller = Robolectric.buildActivity(OntarioActivity.class, intent).setup();
        List<Runnable> waiting = new ArrayList<>();
        // Tasks handed to AsyncTask executors are collected in waiting instead of being run, so
        // the request can be run by hand later.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        try {
            controller.get().findViewById(R.id.btn_energy_tips).performClick();
            // The dashboard is paused, stopped and destroyed before the held task runs, so the
            // failed result arrives for a screen that no longer exists. The test passes as long as
            // nothing throws.
            controller.pause().stop().destroy();
            // Index 0 is the tips task queued by the click above.
            waiting.get(0).run();
            Sites.await(() -> true);
        } finally {
            // reset puts back the normal executor, so later tests run their tasks as usual.
            ShadowPausedAsyncTask.reset();
            Sites.request("PUT", tips, "");
        }
    }

    @Test
    public void energySavingTipsLoad() throws Exception {
        final OntarioActivity ontario = open(OntarioActivity.class, "user_city", "Toronto", "user_name", "Jane Doe");
        ontario.findViewById(R.id.btn_energy_tips).performClick();
        Sites.await(() -> rows(ontario, R.id.recycler_view_tips) != null);
        List<Object> tips = rows(ontario, R.id.recycler_view_tips);
        // The default tips response has six entries, and the first is titled "Shift your laundry".
        assertEquals(6, tips.size());
        assertEquals("Shift your laundry", ((EnergySavingTip) tips.get(0)).getTitle());
    }

    /**
     * Reads the y value at the given index of the first data set, following the chart's data,
     * dataSets and entries fields.
     */
    private static float bar(BarChart chart, int index) throws Exception {
        Object dataSet = ((Object[]) Sites.field(Sites.field(chart, "data"), "dataSets"))[0];
        return (float) Sites.field(((List<?>) Sites.field(dataSet, "entries")).get(index), "y");
    }

    /**
     * Formats an x index with the axis's own formatter, giving the label drawn under that bar.
     */
    private static String label(BarChart chart, int index) throws Exception {
        IAxisValueFormatter formatter = (IAxisValueFormatter) Sites.field(chart.getXAxis(), "valueFormatter");
        return formatter.getFormattedValue(index, (AxisBase) chart.getXAxis());
    }

    @Test
    public void marketStatisticsChartMonthlyAndDaily() throws Exception {
        final MarketDataActivity stats = open(MarketDataActivity.class, "city", "Calgary", "province", "alberta");
        final BarChart chart = stats.findViewById(R.id.chart);
        Sites.await(() -> Sites.field(chart, "data") != null);
        JSONArray months = new JSONArray(Sites.request("GET", MONTHS, null));
        // Response entry 0 is the rightmost bar, index 6, labelled CURRENT. Entry 6 is bar 0, so
        // seven months are drawn with the oldest first.
        assertEquals(Float.parseFloat(months.getJSONObject(0).getString("AveragePrice")) / 10f, bar(chart, 6), 0.001f);
        assertEquals(Float.parseFloat(months.getJSONObject(6).getString("AveragePrice")) / 10f, bar(chart, 0), 0.001f);
        assertEquals("CURRENT", label(chart, 6));
        assertEquals("Calgary, ALBERTA", text(stats, R.id.user_location_static_fragment));

        // Keeps the monthly data object so that the await can tell when daily data has replaced
        // it.
        final Object monthly = Sites.field(chart, "data");
        stats.findViewById(R.id.button_daily).performClick();
        Sites.await(() -> Sites.field(chart, "data") != monthly);
        JSONArray days = new JSONArray(Sites.request("GET", "http://energy-portal.example/appws/alberta_price_by_days.php", null));
        assertEquals(Float.parseFloat(days.getJSONObject(0).getString("AveragePrice")) / 10f, bar(chart, 6), 0.001f);
        assertEquals("TODAY", label(chart, 6));
        // The daily button stays selected after the switch.
        assertTrue(stats.findViewById(R.id.button_daily).isSelected());
    }

    @Test
    public void marketStatisticsChartSkipsUnreadablePrices() throws Exception {
        String months = "http://energy-portal.example/appws/alberta_price_by_months.php";
        // Seven months, where the first lacks AveragePrice and the rest are 51.00 to 56.00.
        StringBuilder lacksFirst = new StringBuilder("[{\"Month\":\"12\"}");
        for (int i = 1; i < 7; i++) {
            lacksFirst.append(",{\"AveragePrice\":\"5").append(i).append(".00\"}");
        }
        try {
            // One body lacks the first price and the other has a single month. After switching to
            // daily, each must still give a chart labelled TODAY at index 6.
            for (String body : new String[]{lacksFirst + "]", "[{\"AveragePrice\":\"50.00\"}]"}) {
                Sites.request("PUT", months, body);
                MarketDataActivity stats = open(MarketDataActivity.class, "city", "Calgary", "province", "alberta");
                final BarChart chart = stats.findViewById(R.id.chart);
                stats.findViewById(R.id.button_daily).performClick();
                Sites.await(() -> Sites.field(chart, "data") != null);
                assertEquals("TODAY", label(chart, 6));
            }
        } finally {
            Sites.request("PUT", months, "");
        }
    }

    @Test
    public void ontarioMarketStatisticsShowChartAndCachedTouRates() throws Exception {
        // The season from Sites.summer is the key suffix for the cached rates, so the cache
        // matches the period the screen shows now.
        String season = Sites.summer(LocalDateTime.now()) ? "summer" : "winter";
        // The rates are cached in ontario_activity_data under offpeak_rate, midpeak_rate and
        // onpeak_rate, each with the season appended.
        RuntimeEnvironment.getApplication().getSharedPreferences("ontario_activity_data", Context.MODE_PRIVATE).edit()
                .putString("offpeak_rate" + season, "6.5").putString("midpeak_rate" + season, "9.4")
                .putString("onpeak_rate" + season, "13.2").commit();
        final MarketDataActivityOntario stats = open(MarketDataActivityOntario.class, "city", "Toronto", "province", "ontario");
        final BarChart chart = stats.findViewById(R.id.chart);
        Sites.await(() -> Sites.field(chart, "data") != null);
        JSONArray months = new JSONArray(Sites.request("GET", "http://energy-portal.example/appws/ontario_price_by_months.php", null));
        assertEquals(Float.parseFloat(months.getJSONObject(0).getString("AveragePrice")) / 10f, bar(chart, 6), 0.001f);
        assertEquals("Toronto, ONTARIO", text(stats, R.id.user_location_static_fragment));

        // Each rate is shown with a leading space and ends with a space and the price symbol.
        String symbol = " " + stats.getString(R.string.electricity_price_symbol);
        // The active period line is the season in capitals, for example "(WINTER PRICING ACTIVE)".
        assertEquals("(" + season.toUpperCase() + " PRICING ACTIVE)", text(stats, R.id.tv_active_pricing_period));
        assertEquals(" 6.5" + symbol, text(stats, R.id.tv_off_peak));
        assertEquals(" 9.4" + symbol, text(stats, R.id.tv_mid_peak));
        assertEquals(" 13.2" + symbol, text(stats, R.id.tv_on_peak));
    }

    @Test
    public void billDateReachesAppServer() throws Exception {
        // Signing up supplies the user id that must reach the server along with the bill date.
        final String uid = Sites.signUp("Bill Payer").getUid();
        BillDateNotificationActivity screen = open(BillDateNotificationActivity.class);
        ((EditText) screen.findViewById(R.id.et_bill_date)).setText("15");
        ((EditText) screen.findViewById(R.id.et_energy_company)).setText("ENMAX Energy");
        screen.findViewById(R.id.btn_save_bill_date).performClick();
        // Polls a GET on the bill date endpoint until its body holds the entered day, the entered
        // company and the user id, in this map form.
        Sites.await(() -> Sites.request("GET", "https://www.app-server.example/save_bill_date.php", null)
                .contains("{bill_date=15, energy_company=ENMAX Energy, user_id=" + uid + "}"));
    }
}
