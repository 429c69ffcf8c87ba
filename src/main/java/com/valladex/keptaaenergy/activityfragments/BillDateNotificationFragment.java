/*
 * Fragment that only inflates the bill date notification layout, with no state, listeners or data
 * loading of its own.
 */
package com.valladex.keptaaenergy.activityfragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valladex.keptaaenergy.R;

public class BillDateNotificationFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bill_date_notification, container, false);
    }
}
