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
        // name is the display name, with whitespace removed and lowercased, followed by a fixed suffix.
        if ((mAuth.getCurrentUser() != null) && (mAuth.getCurrentUser().getDisplayName() != null)) {
            //get the user key from the display name (Firebase User), as every writer of the file does
            String user_key = mAuth.getCurrentUser().getDisplayName().replaceAll("\\s", "").toLowerCase();

            //get user data
            SharedPreferences user_data = getActivity().getApplicationContext()
                    .getSharedPreferences(user_key + getResources().getString(R.string.shared_pref_user_data), Context.MODE_PRIVATE);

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
