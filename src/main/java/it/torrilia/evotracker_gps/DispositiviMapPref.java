/*
 * Settings screen for map speed limits, built from the preferences_disp_map XML. Two speed
 * preferences, a minimum and a maximum, show their stored value followed by " km/h" as their
 * summary. Each listener rewrites that summary with the new value before letting the change be
 * saved.
 */
package it.torrilia.evotracker_gps;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class DispositiviMapPref extends PreferenceActivity {



	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_disp_map);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Preference mPref_1 = (Preference) findPreference("disp_map_velocita_min");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // getString falls back to "", so an unset value shows just " km/h", while a stored "30"
        // shows "30 km/h".
        mPref_1.setSummary(sp.getString("disp_map_velocita_min","") + " km/h");
        mPref_1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue + " km/h");
                // Returning true lets the framework save newValue; returning false would keep the
                // old value even though the summary had already been changed.
                return true;
            }
        });

        Preference mPref_2 = (Preference) findPreference("disp_map_velocita_max");
        SharedPreferences sp_2 = PreferenceManager.getDefaultSharedPreferences(this);
        mPref_2.setSummary(sp_2.getString("disp_map_velocita_max","") + " km/h");
        mPref_2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue + " km/h");
                return true;
            }
        });

	}



}
