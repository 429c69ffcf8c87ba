package com.valladex.keptaaenergy.menufragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.valladex.keptaaenergy.R;

/**
 * Picks the settings screen from the province saved for the current user.
 */
public class NotificationSettingsFragment extends PreferenceFragmentCompat {
    FirebaseAuth mAuth;

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        //initiate firebase authentication
        mAuth = FirebaseAuth.getInstance();

        // With no signed-in user nothing is added and the screen stays empty. The preferences file
        // name is the user ID, with whitespace removed and lowercased, followed by a fixed suffix.
        if ((mAuth.getCurrentUser() != null) && (mAuth.getCurrentUser().getUid() != null)) {
            //get user ID from Firebase (Firebase User)
            String user_id = mAuth.getCurrentUser().getUid().replaceAll("\\s", "").toLowerCase();

            //get user data
            SharedPreferences user_data = getActivity().getApplicationContext()
                    .getSharedPreferences(user_id + getResources().getString(R.string.shared_pref_user_data), Context.MODE_PRIVATE);

            //get user's province
            String user_province = user_data.getString(getResources().getString(R.string.pref_user_province_key), "NA");

            //load price setting based on user's selected province
            if (user_province.equals(getResources().getString(R.string.alberta))) {
                // Any other province, or the "NA" default when none was saved, adds no
                // preferences.
                addPreferencesFromResource(R.xml.alberta_pref_settings);
            } else if (user_province.equals(getResources().getString(R.string.ontario))) {
                addPreferencesFromResource(R.xml.ontario_pref_settings);
            }
        }
    }
}
