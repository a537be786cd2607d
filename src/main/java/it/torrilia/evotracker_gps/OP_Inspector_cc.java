/*
 * Preference screen loaded from preferences_inspector_cc with no listeners or summaries of its
 * own. Closing it sends the same SET_CONFIG broadcast as the inspector screen.
 */
package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class OP_Inspector_cc extends PreferenceActivity {

	Context  context;
    
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Carico l'interfaccia preferenze
        addPreferencesFromResource(R.xml.preferences_inspector_cc);
        
        context = this;
        
        PreferenceManager.getDefaultSharedPreferences(this);
        
	}
	
	@Override
	protected void onDestroy () {
		
		super.onDestroy();
		
		// Sent after super.onDestroy; any failure to send is swallowed.
		try {
			Intent mIntent = new Intent();
			mIntent.setAction("it.torrilia.SET_CONFIG");
			sendBroadcast(mIntent);
		} catch (Exception e) {
			return;
		}
	}
	
	@Override
    public void onBackPressed() {
		finish();
    }
}
