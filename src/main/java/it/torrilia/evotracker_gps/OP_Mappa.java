/*
 * Shows the map options screen from R.layout.map_options, using the older android.preference
 * framework. It keeps the orientation entry's summary in step with its stored value and warns that
 * the change only applies after the program restarts.
 */
package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class OP_Mappa extends PreferenceActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.map_options);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Preference pref_map_orientamento = findPreference("pref_map_orientamento");
        // Shows "Verticale" when no orientation has been stored yet.
        pref_map_orientamento.setSummary(sharedPref.getString("pref_map_orientamento", "Verticale"));
        pref_map_orientamento.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Relies on the new value being a CharSequence, as a list preference's string
                // value is.
                pref_map_orientamento.setSummary((CharSequence) newValue);

                AlertDialog.Builder builder_1 = new AlertDialog.Builder(OP_Mappa.this);
                builder_1.setTitle("Attenzione");
                builder_1.setMessage("L'impostazione sarà attiva al riavvio del programma.");
                // The dialog cannot be dismissed by tapping outside it; only "Ok" closes it.
                builder_1.setCancelable(false);
                builder_1.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        });
                builder_1.create().show();

                // Returning true lets the framework save the new orientation.
                return true;
            }
        });

    }

}
