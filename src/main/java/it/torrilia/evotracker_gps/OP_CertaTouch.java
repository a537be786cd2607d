/*
 * Preference screen for four settings, each stored as a string: two delays in seconds, a count
 * with no check, and a brightness percentage. At start each summary is filled from the stored
 * value, or from a hard-coded fallback when the key is absent. Each change listener then refreshes
 * the summary. The range-checked listeners parse the new text; when it is out of bounds they show
 * a warning dialog and return false, so the old value stays stored and shown.
 */
package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class OP_CertaTouch extends PreferenceActivity {

    
	Context  context;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Carico l'interfaccia preferenze
        addPreferencesFromResource(R.xml.preferences_certatouch);
        
        context = this;
        
        SharedPreferences preferenze = PreferenceManager.getDefaultSharedPreferences(this);
        
        Preference pref = (Preference) findPreference("certa_annulla_invio");
		// The fallback "3" only feeds the summary and is not written to storage.
		pref.setSummary(preferenze.getString("certa_annulla_invio", "3") + " secondi");
		
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// Starting from Integer.MIN_VALUE means text that fails to parse, such as
						// "" or "abc", always fails the lower bound and is rejected.
						int val = Integer.MIN_VALUE;
						try { val = Integer.parseInt((String)newValue); } catch (NumberFormatException e) { }
						
						// The accepted range is 2 to 10 inclusive. For example, "12" opens the
						// dialog and returns false, while "5" sets the summary to "5 secondi" and
						// returns true, so the value is saved.
						if (val < 2 || val > 10) {
							AlertDialog.Builder builder = new AlertDialog.Builder(OP_CertaTouch.this);
							builder.setTitle("Attenzione");
							builder.setMessage("Inserire un valore maggiore o uguale a " + String.valueOf(2) + " o minore o uguale a " + String.valueOf(10) + ".");
							// The dialog can't be cancelled, so only the Ok button closes the
							// warning.
							builder.setCancelable(false);
							builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {				
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
							
							AlertDialog alert = builder.create();
						    alert.show();
						    
						    return false;
						} else {
							preference.setSummary((String)newValue + " secondi");
							return true;
						}
					}
				});
        
        pref = (Preference) findPreference("certa_timeout_tempo");
        pref.setSummary(preferenze.getString("certa_timeout_tempo", "10") + " secondi");
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int val = Integer.MIN_VALUE;
				try { val = Integer.parseInt((String)newValue); } catch (NumberFormatException e) { }
				
				// Same scheme with bounds 5 to 30 inclusive. For example, "4" is rejected and "30"
				// is accepted.
				if (val < 5 || val > 30) {
					AlertDialog.Builder builder = new AlertDialog.Builder(OP_CertaTouch.this);
					builder.setTitle("Attenzione");
					builder.setMessage("Inserire un valore maggiore o uguale a " + String.valueOf(5) + " o minore o uguale a " + String.valueOf(30) + ".");
					builder.setCancelable(false);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {				
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					
					AlertDialog alert = builder.create();
				    alert.show();
				    
				    return false;
				} else {
					preference.setSummary((String)newValue + " secondi");
					return true;
				}
			}
		});
        
        pref = (Preference) findPreference("certa_max_consegna");
        pref.setSummary(preferenze.getString("certa_max_consegna", "1000"));
       
        // No parsing or range check is done, so any text is saved and shown as typed.
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				preference.setSummary((String)newValue);
				return true;
			}
		});
        
        pref = (Preference) findPreference("certa_timeout_brightness");
		pref.setSummary(preferenze.getString("certa_timeout_brightness", "6") + "%");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int val = Integer.MIN_VALUE;
				try { val = Integer.parseInt((String)newValue); } catch (NumberFormatException e) { }
				
				// Bounds are 0 to 50 inclusive, shown with a percent sign. A negative value or
				// "60" is rejected.
				if (val < 0 || val > 50) {
					AlertDialog.Builder builder = new AlertDialog.Builder(OP_CertaTouch.this);
					builder.setTitle("Attenzione");
					builder.setMessage("Inserire un valore maggiore o uguale a " + String.valueOf(0) + " o minore o uguale a " + String.valueOf(50) + ".");
					builder.setCancelable(false);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {				
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					
					AlertDialog alert = builder.create();
				    alert.show();
				    
				    return false;
				} else {
					preference.setSummary((String)newValue + "%");
					return true;
				}
				
				
			}
		});
		
	}
	
	@Override
	protected void onDestroy () {
		
		super.onDestroy();

	}
	
	@Override
    public void onBackPressed() {
		// Back closes the screen directly. Each accepted change was already saved when its
		// listener returned true.
		finish();
    }
}
