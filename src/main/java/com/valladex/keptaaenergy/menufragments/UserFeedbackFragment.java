/*
 * Shows the feedback layout as a fragment's view, with no further logic.
 */
package com.valladex.keptaaenergy.menufragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valladex.keptaaenergy.R;

public class UserFeedbackFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False for attachToRoot, since the fragment manager adds the view to the container.
        View rootView = inflater.inflate(R.layout.fragment_user_feedback, container, false);
        return rootView;
    }
}
