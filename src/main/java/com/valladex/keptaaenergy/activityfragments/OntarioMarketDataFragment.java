/*
 * Builds and updates a screen showing the current Ontario time-of-use electricity rate and a
 * five-point timeline of the day's rate periods. onViewCreated looks up the rate and weekday
 * views, applies fonts, adds four line-and-circle segments with time labels, and sets the season
 * and weekday or weekend text. onStart then reads that weekday text back. On a weekday it colours
 * the timeline band for the current hour and shows the matching stored rate; otherwise it colours
 * the whole timeline green and shows the off-peak rate. Rates come from SharedPreferences keyed by
 * a rate name plus a season, and timeline views are found by ids built from the two name prefixes
 * plus a band number.
 */
package com.valladex.keptaaenergy.activityfragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valladex.keptaaenergy.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class OntarioMarketDataFragment extends Fragment {

    /**
     * Prefix of resource id names for timeline circles. A band number from 1 to 5 is appended and
     * resolved with getIdentifier, so ids time_line_circle_1 through time_line_circle_5 must exist
     * as resources. Circle 1 is never created in this class, so the first line is positioned
     * against whatever view carries that id.
     */
    static final String time_line_circle = "time_line_circle_";
    /**
     * Prefix of resource id names for timeline line segments, suffixed with 1 to 4.
     */
    static final String time_line = "time_line_";
    /**
     * Top margin of each line segment in dp. With the 4 dp height, a line's middle sits at 18 dp,
     * the same as the middle of a 16 dp circle placed 10 dp down, so the lines run through the
     * circles' centres. Both values are static and not final, so they are shared by every
     * instance.
     */
    static int timeline_top_margin = 16;
    /**
     * Thickness of each line segment in dp, also reused as the top margin of the time labels.
     */
    static int timeline_height = 4;
    /**
     * Shows the current rate text; its colour follows the highlighted band whenever
     * SetTimeBandColor is called with fontColor true.
     */
    private TextView textViewTOURate;
    /**
     * Holds the weekday or weekend label. onStart compares its text to choose a colouring path, so
     * it must be filled before onStart runs.
     */
    private TextView textViewWeekday;

    private void CreateLineAndCircleView(RelativeLayout layout, DisplayMetrics displayMetrics, int ix, int color, int icon){
        View line = new View(getActivity());
        RelativeLayout.LayoutParams lineParams;
        RelativeLayout.LayoutParams circleParams;

        // Each line gets one fifth of the screen width after 64 dp is reserved. For example, a
        // 1080 px wide screen at density 3 reserves 192 px, leaving 888 px, so each line is 177
        // px.
        int dpWidth = (displayMetrics.widthPixels -
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, displayMetrics)) / 5;
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, timeline_height, displayMetrics);
        int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, timeline_top_margin, displayMetrics);

        /*Timeline*/
        lineParams = new RelativeLayout.LayoutParams(dpWidth, height);
        // Anchors the line after the previous segment's circle; for ix 0 this is circle 1.
        lineParams.addRule(RelativeLayout.END_OF, getResources().getIdentifier(time_line_circle + (ix + 1), "id",
                getActivity().getPackageName()));
        lineParams.addRule(RelativeLayout.BELOW, R.id.current_tou_rate);
        lineParams.setMargins(0, marginTop, 0, 0);
        line.setBackgroundColor(color);
        // The line must carry this id because the circle added next, and later SetTimeBandColor
        // and ResetTimeBandColor, find it by name.
        line.setId((getResources()
                .getIdentifier(time_line + (ix + 1), "id", getActivity().getPackageName())));
        line.setLayoutParams(lineParams);
        layout.addView(line);

        /*Timeline circle*/
        ImageView circle = new ImageView(getActivity());
        int circleSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics);
        int circleMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        circleParams = new RelativeLayout.LayoutParams(circleSize, circleSize);
        circleParams.addRule(RelativeLayout.END_OF,
                getResources().getIdentifier(time_line + (ix + 1), "id", getActivity().getPackageName()));
        circleParams.addRule(RelativeLayout.BELOW, R.id.current_tou_rate);
        circleParams.setMargins(0, circleMarginTop, 0, 0);
        circle.setImageResource(icon);
        circle.setLayoutParams(circleParams);
        // Numbering the circle ix+2 makes it the anchor for the next call's line and for the label
        // below it.
        circle.setId(getResources().getIdentifier(time_line_circle + (ix + 2), "id", getActivity().getPackageName()));
        layout.addView(circle);


        RelativeLayout.LayoutParams txtParams;

        TextView txtTime = new TextView(getActivity());
        txtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        txtParams.addRule(RelativeLayout.BELOW, getResources().getIdentifier(time_line_circle + (ix + 2),
                "id", getActivity().getPackageName()));
        txtParams.addRule(RelativeLayout.ALIGN_START, getResources().getIdentifier(time_line_circle + (ix + 2),
                "id", getActivity().getPackageName()));
        // Pushes the label below the circle by the line thickness in pixels.
        txtParams.setMargins(0, height, 0, 0);
        txtTime.setLayoutParams(txtParams);
        txtTime.setTextSize(12);
        txtTime.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorDark));
        String strTime = "";
        // The label text is fixed per index; an ix outside 0 to 3 leaves the label empty.
        switch (ix) {
            case 0:
                strTime = "11 am";
                break;
            case 1:
                strTime = "5 pm";
                break;
            case 2:
                strTime = "7 pm";
                break;
            case 3:
                strTime = "7 am";
                break;
        }
        layout.addView(txtTime);
        txtTime.setTypeface(txtTime.getTypeface(), Typeface.BOLD);
        txtTime.setText(strTime);
    }

    /**
     * Returns the stored rate string for the current hour and season, or "-.-" when the key is
     * missing or the hour fits none of the ranges. Month and hour are read by formatting the
     * current time with "MM" and "HH", which gives 1 to 12 and 0 to 23. The key is the chosen rate
     * resource string followed by the literal "summer" or "winter".
     */
    private String GetTOURate(){
        SharedPreferences pref = getActivity()
                .getSharedPreferences(getResources().getString(R.string.shared_pref_ontario_activity_data),
                        Context.MODE_PRIVATE);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HH", Locale.CANADA);
        SimpleDateFormat mf = new SimpleDateFormat("MM", Locale.CANADA);
        int currentMonth = Integer.parseInt(mf.format(calendar.getTime()));
        String strSeason;
        // Both bounds are inclusive, so the end month itself still counts as summer.
        if(currentMonth >= getResources().getInteger(R.integer.summer_start_month) && currentMonth <= getResources().getInteger(R.integer.summer_end_month)){
            strSeason = "summer";
        }
        else{
            strSeason = "winter";
        }
        int currentHour = Integer.parseInt(df.format(calendar.getTime()));
        String currentTOURate = "-.-";
        // Hours at or after hour_7pm, or before hour_7am, take the off-peak key in either season.
        // The three daytime ranges pick the mid-peak or on-peak key, with the choice swapped
        // between summer and winter.
        if (currentHour >= getResources().getInteger(R.integer.hour_7pm) || currentHour < getResources().getInteger(R.integer.hour_7am)){
            currentTOURate = pref.getString(getResources()
                    .getString(R.string.offpeak_rate) + strSeason, "-.-");
        }
        else if (currentHour >= getResources().getInteger(R.integer.hour_7am) && currentHour < getResources().getInteger(R.integer.hour_11am)) {
            // In summer the morning range reads the mid-peak key; in winter it reads the on-peak
            // key.
            if(strSeason.equals("summer")){
                currentTOURate = pref.getString(getResources().getString(R.string.midpeak_rate) + strSeason, "-.-");
            }
            else{
                currentTOURate = pref.getString(getResources().getString(R.string.onpeak_rate) + strSeason, "-.-");
            }
        }
        else if (currentHour >= getResources().getInteger(R.integer.hour_11am) && currentHour < getResources().getInteger(R.integer.hour_5pm)) {
            if(strSeason.equals("summer")){
                currentTOURate = pref.getString(getResources().getString(R.string.onpeak_rate) + strSeason, "-.-");
            }
            else{
                currentTOURate = pref.getString(getResources().getString(R.string.midpeak_rate) + strSeason, "-.-");
            }
        }
        else if(currentHour >= getResources().getInteger(R.integer.hour_5pm) &&
                currentHour < getResources().getInteger(R.integer.hour_7pm))
        {
            if(strSeason.equals("summer")){
                currentTOURate = pref.getString(getResources().getString(R.string.midpeak_rate) + strSeason, "-.-");
            }
            else{
                currentTOURate = pref.getString(getResources().getString(R.string.onpeak_rate) + strSeason, "-.-");
            }
        }

        return currentTOURate;
    }

    private void IlluminateOffPeakColor(){
        SetTimeBandColor(1, 2, ContextCompat.getColor(getContext(), R.color.colorDarkGreen),
                R.drawable.icon_circle_offpeak, true);
        ResetTimeBandColor(2, ContextCompat.getColor(getContext(), R.color.colorDarkGreen),
                R.drawable.icon_circle_offpeak);
        ResetTimeBandColor(3, ContextCompat.getColor(getContext(), R.color.colorDarkGreen),
                R.drawable.icon_circle_offpeak);
        SetTimeBandColor(4, 5, ContextCompat.getColor(getContext(), R.color.colorDarkGreen),
                R.drawable.icon_circle_offpeak, true);
    }

    /**
     * Highlights the band for the current hour using the same month and hour ranges as GetTOURate.
     * It colours the band's line, its two bounding circles and, with fontColor true, the rate
     * text. Each branch also returns the band before it to the neutral colour, and the morning
     * branch greys band 4, so the highlight left by the previous period is cleared. The season is
     * compared against the season_summer resource string.
     */
    private void IlluminateTOUTimeBand(){
        String strSummer = getResources().getString(R.string.season_summer);
        String strWinter = getResources().getString(R.string.season_winter);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HH", Locale.CANADA);
        SimpleDateFormat mf = new SimpleDateFormat("MM", Locale.CANADA);
        int currentMonth = Integer.parseInt(mf.format(calendar.getTime()));
        String strSeason;
        if(currentMonth >= getResources().getInteger(R.integer.summer_start_month) && currentMonth <= getResources().getInteger(R.integer.summer_end_month)){
            strSeason = strSummer;
        }
        else{
            strSeason = strWinter;
        }
        int currentHour = Integer.parseInt(df.format(calendar.getTime()));
        // Off-peak: band 4, the line from the 7 pm circle to the 7 am circle, turns green and band
        // 3 is reset to neutral.
        if (currentHour >= getResources().getInteger(R.integer.hour_7pm) || currentHour < getResources().getInteger(R.integer.hour_7am)){
            SetTimeBandColor(4, 5, ContextCompat.getColor(getContext(), R.color.colorDarkGreen),
                    R.drawable.icon_circle_offpeak, true);
            ResetTimeBandColor(3, ContextCompat.getColor(getContext(), R.color.textColorDarker),
                    R.drawable.icon_circle);
        }
        else if (currentHour >= getResources().getInteger(R.integer.hour_7am) && currentHour < getResources().getInteger(R.integer.hour_11am)) {
            if(strSeason.equals(strSummer)){
                SetTimeBandColor(1, 2, ContextCompat.getColor(getContext(), R.color.colorOrange),
                        R.drawable.icon_circle_midpeak, true);
                SetTimeBandColor(4, 5, ContextCompat.getColor(getContext(), R.color.textColorDarker),
                        R.drawable.icon_circle, false);
            }
            else{
                SetTimeBandColor(1, 2, ContextCompat.getColor(getContext(), R.color.colorDarkRed),
                        R.drawable.icon_circle_onpeak, true);
                SetTimeBandColor(4, 5, ContextCompat.getColor(getContext(), R.color.textColorDarker),
                        R.drawable.icon_circle, false);
            }
        }
        else if (currentHour >= getResources().getInteger(R.integer.hour_11am) && currentHour < getResources().getInteger(R.integer.hour_5pm)) {
            // Between hour_11am and hour_5pm, band 2 is lit, spanning circle 2 (11 am) to circle 3
            // (5 pm). In summer it is dark red with the on-peak icon; in winter it is orange with
            // the mid-peak icon.
            if(strSeason.equals(strSummer)){
                SetTimeBandColor(2, 3, ContextCompat.getColor(getContext(), R.color.colorDarkRed),
                        R.drawable.icon_circle_onpeak, true);
                ResetTimeBandColor(1, ContextCompat.getColor(getContext(), R.color.textColorDarker),
                        R.drawable.icon_circle);
            }
            else{
                SetTimeBandColor(2, 3, ContextCompat.getColor(getContext(), R.color.colorOrange),
                        R.drawable.icon_circle_midpeak, true);
                ResetTimeBandColor(1, ContextCompat.getColor(getContext(), R.color.textColorDarker),
                        R.drawable.icon_circle);
            }
        }
        else if(currentHour >= getResources().getInteger(R.integer.hour_5pm) &&
                currentHour < getResources().getInteger(R.integer.hour_7pm))
        {
            if(strSeason.equals(strSummer)){
                SetTimeBandColor(3, 4, ContextCompat.getColor(getContext(), R.color.colorOrange),
                        R.drawable.icon_circle_midpeak, true);
                ResetTimeBandColor(2, ContextCompat.getColor(getContext(), R.color.textColorDarker),
                        R.drawable.icon_circle);
            }
            else{
                SetTimeBandColor(3, 4, ContextCompat.getColor(getContext(), R.color.colorDarkRed),
                        R.drawable.icon_circle_onpeak, true);
                ResetTimeBandColor(2, ContextCompat.getColor(getContext(), R.color.textColorDarker),
                        R.drawable.icon_circle);
            }
        }
    }

    /**
     * Recolours one band's circle icon, its line and the price symbol text. It leaves circle
     * band+1 and the rate text untouched and does nothing while the fragment has no view.
     */
    private void ResetTimeBandColor(int timeBand, int tourColor, int circleColor){
        if(getView() != null) {
            ImageView circle_from = (ImageView) getView().findViewById(getResources()
                    .getIdentifier(time_line_circle + timeBand, "id",
                            getActivity().getPackageName()));
            TextView txtSymbol = (TextView) getView().findViewById(R.id.electricity_price_symbol);
            txtSymbol.setTextColor(tourColor);
            circle_from.setImageResource(circleColor);
            getView().findViewById(getResources().getIdentifier(time_line + timeBand, "id",
                    getActivity().getPackageName())).setBackgroundColor(tourColor);
        }
    }

    /**
     * Recolours the circles numbered timeBandFrom and timeBandTo, the line numbered timeBandFrom
     * and the price symbol. Every call in this class passes consecutive numbers, so the painted
     * line is the one between the two circles.
     */
    private void SetTimeBandColor(int timeBandFrom, int timeBandTo, int tourColor,
                                  int circleColor, boolean fontColor) {

        if (getView() != null) {
            ImageView circle_from = (ImageView) getView().findViewById(getResources()
                    .getIdentifier(time_line_circle + timeBandFrom, "id",
                    getActivity().getPackageName()));
            ImageView circle_to = (ImageView) getView().findViewById(getResources()
                    .getIdentifier(time_line_circle + timeBandTo, "id",
                            getActivity().getPackageName()));
            TextView txtSymbol = (TextView) getView().findViewById(R.id.electricity_price_symbol);
            txtSymbol.setTextColor(tourColor);
            circle_from.setImageResource(circleColor);
            circle_to.setImageResource(circleColor);
            getView().findViewById(getResources().getIdentifier(time_line + timeBandFrom, "id",
                    getActivity().getPackageName())).setBackgroundColor(tourColor);
        }
        // The rate text colour is applied outside the view check, so it depends only on
        // textViewTOURate having been assigned in onViewCreated.
        if(fontColor){
            textViewTOURate.setTextColor(tourColor);
        }
    }

    /**
     * Shows the off-peak rate for the current season. The key is the offpeak_rate string followed
     * by the season_summer or season_winter string, with "-.-" when no value is stored.
     */
    private void SetTouOffPeakRate(){
        SharedPreferences pref = getActivity()
                .getSharedPreferences(getResources().getString(R.string.shared_pref_ontario_activity_data),
                        Context.MODE_PRIVATE);
        String strSummer = getResources().getString(R.string.season_summer);
        String strWinter = getResources().getString(R.string.season_winter);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat mf = new SimpleDateFormat("MM", Locale.CANADA);
        int currentMonth = Integer.parseInt(mf.format(calendar.getTime()));
        String strSeason;
        if(currentMonth >= getResources().getInteger(R.integer.summer_start_month) && currentMonth <=
                getResources().getInteger(R.integer.summer_end_month)){
            strSeason = strSummer;
        }
        else {
            strSeason = strWinter;
        }
        String currentTouRate = pref.getString(getResources()
                .getString(R.string.offpeak_rate) + strSeason, "-.-");
        textViewTOURate.setText(currentTouRate);
    }

    @SuppressLint("SwitchIntDef")
    private void SetWeekdayAndSeasonText(View rootView){
        TextView txtSummerOrWinter = (TextView) rootView.findViewById(R.id.summer_or_winter);
        ImageView imgTouRate = (ImageView) rootView.findViewById(R.id.img_tou_rate);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat mf = new SimpleDateFormat("MM", Locale.CANADA);
        int currentMonth = Integer.parseInt(mf.format(calendar.getTime()));
        if(currentMonth >= getResources().getInteger(R.integer.summer_start_month)
                && currentMonth <= getResources().getInteger(R.integer.summer_end_month)) {
            imgTouRate.setImageResource(R.drawable.tou_summer);
            txtSummerOrWinter.setText(getResources().getString(R.string.summer_price));
        }
        else {
            imgTouRate.setImageResource(R.drawable.tou_winter);
            txtSummerOrWinter.setText(getResources().getString(R.string.winter_price));
        }


        // Runs after the season branch, so the weekend image overrides the seasonal one.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
            case Calendar.SATURDAY:
                textViewWeekday.setText(getResources().getString(R.string.weekend));
                imgTouRate.setImageResource(R.drawable.tou_weekend);
                break;
            default:
                textViewWeekday.setText(getResources().getString(R.string.weekday));
        }
    }

    /**
     * Loads both fonts from assets on every call and applies them. It must run after the two field
     * views are assigned, because the last two calls use those fields.
     */
    private void setupTypeFace(View rootView){
        Typeface typefaceBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto_black.ttf");
        Typeface typefaceRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto_regular.ttf");
        TextView txtCurrentTOURate = (TextView) rootView.findViewById(R.id.current_tou_rate_text);
        TextView txtElectricityPriceSymbol = (TextView) rootView.findViewById(R.id.electricity_price_symbol);
        TextView txtSummerWinter = (TextView) rootView.findViewById(R.id.summer_or_winter);
        txtCurrentTOURate.setTypeface(typefaceBold);
        txtElectricityPriceSymbol.setTypeface(typefaceBold);
        txtSummerWinter.setTypeface(typefaceBold);
        textViewTOURate.setTypeface(typefaceBold);
        textViewWeekday.setTypeface(typefaceRegular);
    }

    /**
     * Shows a help dialog with the tou_help text and a single button that only dismisses it.
     */
    private void showTOURateHelp(){
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setTitle("Ontario TOU Rate");
        alertDialog.setMessage(getResources().getString(R.string.tou_help));
        alertDialog.setIcon(R.drawable.help_icon);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "GOT IT!",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ontario_market_data, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // runOnUiThread runs the runnable immediately when called from the UI thread, as it is
        // here.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(textViewWeekday.getText().toString().equals(
                        getResources().getString(R.string.weekday))) {
                    IlluminateTOUTimeBand();
                    textViewTOURate.setText(GetTOURate());
                }
                else{
                    IlluminateOffPeakColor();
                    SetTouOffPeakRate();
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textViewTOURate = (TextView) view.findViewById(R.id.current_tou_rate);
        textViewWeekday = (TextView) view.findViewById(R.id.weekday_or_weekend_or_holiday);

        setupTypeFace(view);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The full display metrics are needed because segment widths are computed from the screen
        // width rather than the layout's width.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.market_layout_ontario);

        for(int i = 0; i < 4; i++){
            CreateLineAndCircleView(rl, displayMetrics, i, ContextCompat
                    .getColor(getContext(), R.color.textColorDarker), R.drawable.icon_circle);
        }

        SetWeekdayAndSeasonText(view);
        ImageView imgHelp = (ImageView) view.findViewById(R.id.tou_rate_help_icon);
        imgHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTOURateHelp();
            }
        });
    }
}
