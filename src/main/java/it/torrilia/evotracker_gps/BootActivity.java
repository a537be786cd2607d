/*
 * Splash screen that waits for an internet connection and then opens StartActivity as a launcher
 * entry. A worker thread polls once per second. The volatile destroyed flag, set in onDestroy,
 * stops the polling and also blocks the launch when the activity has already gone.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

public class BootActivity extends Activity {
		
	public Context context;

	private volatile boolean destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{	
			requestWindowFeature(Window.FEATURE_NO_TITLE);    		
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			
			setTheme(Global.THEME);
			setTitle("EVOTRACKER");	
			
		    setContentView(R.layout.boot_activity);	                           
		    // The application context is captured here and later used by the worker thread and to
		    // build the StartActivity intent.
		    context = getApplicationContext();
		    
			new Thread("bootActivity") {  
			    public void run() {
			    	UT_Networking connessione = new UT_Networking(); 
			    	boolean offline;
		    		// Polls once per second with no upper limit. The loop ends when
		    		// CheckInternet reports a connection or the activity is destroyed.
		    		do {
		    			offline = !connessione.CheckInternet(context);
		    			if(offline){
		    				try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								Utils.gestioneEccezioni(context, e);
							}	 
		    			}
		    		} while(offline && !destroyed);			    		
		    			    		
		    		// Connessione disponibile: avvia StartActivity sul thread principale
		    		new Handler(Looper.getMainLooper()).post(() -> {
		    			// destroyed is checked again because the activity can be destroyed between
		    			// the end of the loop and this runnable running; the loop also ends on
		    			// destroy while still offline.
		    			if (!destroyed) startActivityEvo();
		    		});
		    	}					    
		    	
			}.start();   
			
		} catch(Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	private void startActivityEvo(){
		// ACTION_MAIN plus CATEGORY_LAUNCHER makes the intent look like a launcher start, and
		// finishing this activity takes the splash screen off the back stack.
		Intent intent = new Intent(context, StartActivity.class);
		intent.setAction(Intent.ACTION_MAIN);    
		intent.addCategory(Intent.CATEGORY_LAUNCHER);   
		startActivity(intent); 	
		BootActivity.this.finish();		
	}
	
    	
    @Override
    protected void onDestroy() {
    	destroyed = true;
    	super.onDestroy();  
    }
   

}
