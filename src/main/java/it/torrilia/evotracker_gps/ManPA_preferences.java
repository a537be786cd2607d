/*
 * Preference screen for three interval settings loaded from R.xml.preferences_manpa, each showing
 * its stored value with a unit as its summary. Change listeners parse the new text and refuse
 * acquisition values below 5 seconds, transmission values below 60 seconds, and sentinel values
 * outside 1 to 60 minutes, showing a non-cancelable alert when they do. An accepted value updates
 * the summary and is then stored. Leaving with back broadcasts it.torrilia.SET_CONFIG for
 * receivers elsewhere to act on.
 */
package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class ManPA_preferences extends PreferenceActivity {
	
	public ManPA_preferences(){}
	
	private Context context;

	@SuppressWarnings("deprecation")
	@Override protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_manpa);
		
		context=this;

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		Preference intervallo_acquisizione = (Preference) findPreference("intervallo_acquisizione");
		// An unset value shows as just " secondi", because the default here is empty; the sentinel
		// entry uses 15 instead.
		intervallo_acquisizione.setSummary(sharedPrefs.getString("intervallo_acquisizione","")+" secondi");
		intervallo_acquisizione.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {           

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean result = true;

				// newValue is cast to String because the preference stores text. Text that is not
				// a number parses to Integer.MIN_VALUE, so "abc" is refused like any value below
				// 5.
				int intervallo_acquisizione = parseIntervallo((String)newValue);

				if (intervallo_acquisizione < 5){       
					AlertDialog.Builder adb = new AlertDialog.Builder (ManPA_preferences.this); 

					adb.setTitle("Attenzione"); 
					adb.setMessage("Inserire un valore maggiore o uguale a 5."); 
					adb.setCancelable(false);
					adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
					}); 
					AlertDialog alertDialog = adb.create(); 
					alertDialog.show();
					// Returning false keeps the old stored value and leaves the summary unchanged.
					result=false;
				} 
				else {
					// The summary shows the raw input, so "007" reads "007 secondi" although it
					// parses to 7.
					preference.setSummary(newValue+" secondi");
				}

				return (result); 
			}       
		});
		
		Preference intervallo_trasmissione = (Preference) findPreference("intervallo_trasmissione");
		intervallo_trasmissione.setSummary(sharedPrefs.getString("intervallo_trasmissione","")+" secondi");
		intervallo_trasmissione.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {           

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean result = true;

				int intervallo_trasmissione = parseIntervallo((String)newValue);

				// The same flow as acquisition, with a minimum of 60. For example, 59 is refused
				// and 60 is accepted.
				if (intervallo_trasmissione < 60){       
					AlertDialog.Builder adb = new AlertDialog.Builder (ManPA_preferences.this); 

					adb.setTitle("Attenzione"); 
					adb.setMessage("Inserire un valore maggiore o uguale a "+String.valueOf(60)+"."); 
					adb.setCancelable(false);
					adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
					}); 
					AlertDialog alertDialog = adb.create(); 
					alertDialog.show();
					result=false;
				} 
				else {
					preference.setSummary(newValue+" secondi");
				}

				return (result); 
			}       
		});
		
		Preference intervallo_sentinel = (Preference) findPreference("pref_intervallo_sentinel");		
		intervallo_sentinel.setSummary(sharedPrefs.getString("pref_intervallo_sentinel","15")+" minuti");
		intervallo_sentinel.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {           

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				String intervallo_sentinel = (String)newValue;

				// Both bounds are inclusive: 1 and 60 pass, 0 and 61 are refused. Text that cannot
				// be parsed fails the lower bound.
				if (parseIntervallo(intervallo_sentinel) < 1 || parseIntervallo(intervallo_sentinel) > 60){        

					AlertDialog.Builder adb = new AlertDialog.Builder (ManPA_preferences.this); 

					adb.setTitle("Attenzione"); 
					adb.setMessage("Inserire un valore compreso tra 1 e 60."); 
					adb.setCancelable(false);
					adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
					}); 
					AlertDialog alertDialog = adb.create(); 
					alertDialog.show();

					return (false); 
				} 
				else {
					preference.setSummary(newValue+" minuti");
					return (true); 
				}
			}       
		});        
				
	}
	
	/**
	 * Integer.MIN_VALUE is lower than every minimum checked above, so null or non-numeric text is
	 * always refused. It is never saved.
	 */
	private static int parseIntervallo(String valore) {
		try {
			return Integer.parseInt(valore);
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}
	
	@Override protected void onDestroy() {
		super.onDestroy();		
	} 
	
    /**
     * Sends it.torrilia.SET_CONFIG on every exit by back, whether or not anything changed.
     * finish() closes the screen in place of super.onBackPressed().
     */
    @Override public void onBackPressed() {
    	Intent intent = new Intent();
        intent.setAction("it.torrilia.SET_CONFIG");
        sendBroadcast(intent);
        finish();
    }   
    
 

}
