/*
 * Inflates the electricity services screen and, once its view exists, sets one medium-weight font
 * from the app's assets on the five heading labels in that layout.
 */
package com.valladex.keptaaenergy.activityfragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valladex.keptaaenergy.R;

public class ElectricityServicesFragment extends Fragment
{
    private void setupTypeFace(View parent)
    {
        // The font is loaded from the asset file on each call, and all five labels then share this
        // single Typeface object.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto_medium.ttf");
        TextView bill_date_text = (TextView) parent.findViewById(R.id.bill_date_text);
        TextView energy_rate_text = (TextView) parent.findViewById(R.id.energy_rate_text);
        TextView find_number_text = (TextView) parent.findViewById(R.id.find_number_text);
        TextView outage_map_text = (TextView) parent.findViewById(R.id.outage_map_text);
        TextView energy_saving_tips_text = (TextView) parent.findViewById(R.id.energy_saving_tips_text);

        bill_date_text.setTypeface(typeface);
        energy_rate_text.setTypeface(typeface);
        find_number_text.setTypeface(typeface);
        outage_map_text.setTypeface(typeface);
        energy_saving_tips_text.setTypeface(typeface);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passing false leaves the inflated view unattached, because the fragment manager adds the
        // returned view to container itself.
        return inflater.inflate(R.layout.fragment_electricity_services, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The view passed in is the one onCreateView returned, so the ids looked up in
        // setupTypeFace resolve to labels of fragment_electricity_services.
        setupTypeFace(view);
    }
}
