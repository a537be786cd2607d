/*
 * Builds a custom action bar on the host activity, using the framework action bar when there is
 * one and otherwise the AppCompat support bar, then registers a receiver for "it.torrilia.GPS"
 * broadcasts. Each broadcast stores the Location it carries and rewrites the location label with
 * the provider, the rounded accuracy and, after more than 30 invalid seconds, the elapsed time.
 * The label is coloured by staleness and accuracy, and the tracking label changes only when the
 * tracking flag changes. A phone state listener maps GSM signal readings into the SIGNAL_STATUS_
 * levels kept in g_signalStrength. The context must be an Activity, and must be an
 * AppCompatActivity when the framework bar is absent.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Custom action bar showing the title, the last fix's source and accuracy, and the tracking state,
 * fed by "it.torrilia.GPS" broadcasts. Call stop() to remove the receiver and the signal listener.
 */
public class LocationActionBar {
	
	
	TextView txt_title;
	TextView txt_location;
	TextView txt_tracking;
	Context context;
	Activity activity;
	AppCompatActivity compatActivity;
	String title;
	private android.app.ActionBar actionBar;
	private androidx.appcompat.app.ActionBar supportActionBar;
	/**
	 * Last Location taken from a broadcast; null until the first one arrives, and handed out by
	 * getLocation().
	 */
	private Location lastKnownLocationFix;
	private boolean compatTheme=false;
	/**
	 * Seconds sent as time_invalid in the last broadcast; any value above 30 makes the label show
	 * the fix as stale.
	 */
	private int time_invalid=0;
	/**
	 * Tracking state currently shown. It starts false, so a first broadcast with tracking true
	 * rewrites the label, while one with false leaves txt_tracking as the layout set it.
	 */
	private boolean tracking_attivo = false;
	
	// signal strength
	private TelephonyManager telephonyManager;
	private MyPhoneStateListener    phoneStatelistener;
	private int       g_signalStrength        = 0;
	/**
	 * Levels written into g_signalStrength by MyPhoneStateListener; ND is used when the reading is
	 * 99.
	 */
	public static int SIGNAL_STATUS_ND        = -1;
	public static int SIGNAL_STATUS_VERY_WEAK = 0;
	public static int SIGNAL_STATUS_WEAK      = 1;
	public static int SIGNAL_STATUS_AVERAGE   = 2;
	public static int SIGNAL_STATUS_GOOD      = 3;
	
	
	/**
	 * Uses the non-compat colours. If the context is not an Activity, the cast throws and the
	 * exception goes to Utils.gestioneEccezioni instead of reaching the caller.
	 */
	public LocationActionBar(Context context,String title) {
		try {		
			
			this.context=context;
			this.activity=(Activity) context;			
			this.title=title;
			
			init();
		
		}
		catch(Exception e) {		
			Utils.gestioneEccezioni(context,e);
		}
	}
	
	
	/**
	 * compatTheme selects the material colours for the support bar background, the title and
	 * labels, and the colours used in onReceive.
	 */
	public LocationActionBar(Context context,String title,boolean compatTheme) {
		try {		
			
			this.context=context;
			this.activity=(Activity) context;			
			this.title=title;
			this.compatTheme=compatTheme;
			
			init();
		
		}
		catch(Exception e) {		
			Utils.gestioneEccezioni(context,e);
		}
	}
	
	/**
	 * Uses the framework action bar first and casts the context to AppCompatActivity only when
	 * that bar is null. After setup at most one of activity and compatActivity is non-null, and
	 * that one tells stop() which object holds the receiver.
	 */
	private void init() {
					
		actionBar=activity.getActionBar();

		if(actionBar==null) {
			
			compatActivity=(AppCompatActivity) context;

			supportActionBar=compatActivity.getSupportActionBar();

			if(supportActionBar==null) {
				// Returning here skips registering both the receiver and the signal listener, and
				// txt_title stays null. Both activity references are cleared so stop() skips the receiver.
				activity=null;
				compatActivity=null;
				return;
			}

			// Cleared so that stop() unregisters only through compatActivity, matching where the
			// receiver is registered below.
			activity=null;

			if(compatTheme) {
				supportActionBar.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.blu_1)));
			}
			else {
				supportActionBar.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.material_grey)));
			}

			supportActionBar.setDisplayShowCustomEnabled(true); 
			// The text views are looked up after setCustomView, because the custom layout is what
			// provides them.
			supportActionBar.setCustomView(R.layout.location_custom_actionbar);
			supportActionBar.setHomeButtonEnabled(false);

			txt_title=(TextView)compatActivity.findViewById(R.id.txt_actionbar_title);
			txt_title.setText(title);

			if(compatTheme) {		
				txt_title.setTextColor(context.getResources().getColor(R.color.white));			
			}

			txt_location=(TextView)compatActivity.findViewById(R.id.txt_actionbar_location);
			txt_location.setText("NO GPS");


			txt_tracking=(TextView)compatActivity.findViewById(R.id.txt_tracking);
			if(compatTheme) {
				txt_tracking.setTextColor(context.getResources().getColor(R.color.material_light_red));	
				txt_location.setTextColor(context.getResources().getColor(R.color.material_light_red));	

			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// custom_Interface picks the branding. Values 0, 1 and 2 set the icon and, when the
			// title is empty, the activity title; case 1 also replaces the background chosen
			// above. Any other value leaves the icon and title unchanged.
			int interfaccia=prefs.getInt("custom_Interface",0);

			switch(interfaccia) {


			case 0:

				if(title.equalsIgnoreCase(""))
					compatActivity.setTitle("EVOTracker Mobile");

				supportActionBar.setIcon(R.drawable.icon);

				break;

			case 1:

				if(title.equalsIgnoreCase(""))
					compatActivity.setTitle("SEAL TRACK");

				supportActionBar.setIcon(R.drawable.icon_leghorn);
				supportActionBar.setBackgroundDrawable(new ColorDrawable(compatActivity.getResources().getColor(R.color.leghorn_actionbar)));



				break;			

			case 2:

				if(title.equalsIgnoreCase(""))
					compatActivity.setTitle("AIDA");

				supportActionBar.setIcon(R.drawable.icon_aida);

				break;

			}

			// Registered only after the text views are assigned, because onReceive writes to them.
			compatActivity.registerReceiver(receiver, new IntentFilter("it.torrilia.GPS"));
		}
		else {
			
			

			// On this path compatTheme does not change the background or the text colours; it only
			// affects the colours chosen in onReceive.
			actionBar.setDisplayShowCustomEnabled(true); 
			actionBar.setCustomView(R.layout.location_custom_actionbar);
			actionBar.setHomeButtonEnabled(false);

			//titolo
			txt_title=(TextView)activity.findViewById(R.id.txt_actionbar_title);
			txt_title.setText(title);       

			//location		
			txt_location=(TextView)activity.findViewById(R.id.txt_actionbar_location);
			txt_location.setText("NO GPS");


			//tracking
			txt_tracking=(TextView)activity.findViewById(R.id.txt_tracking);


			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int interfaccia=prefs.getInt("custom_Interface",0);

			switch(interfaccia) {


			case 0:

				if(title.equalsIgnoreCase(""))
					activity.setTitle("EVOTracker Mobile");

				actionBar.setIcon(R.drawable.icon);

				break;

			case 1:

				if(title.equalsIgnoreCase(""))
					activity.setTitle("SEAL TRACK");

				actionBar.setIcon(R.drawable.icon_leghorn);
				actionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.leghorn_actionbar)));



				break;			

			case 2:

				if(title.equalsIgnoreCase(""))
					activity.setTitle("AIDA");

				actionBar.setIcon(R.drawable.icon_aida);

				break;

			}

			activity.registerReceiver(receiver, new IntentFilter("it.torrilia.GPS"));



		}
		
		// signal strength
		phoneStatelistener = new MyPhoneStateListener();
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Readings keep arriving until stop() passes LISTEN_NONE.
		telephonyManager.listen(phoneStatelistener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

		
	}	
	
	/* Class MyPhoneStateListener */
	class MyPhoneStateListener extends PhoneStateListener
	{
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength)
		{
			super.onSignalStrengthsChanged(signalStrength);
			// The GSM reading runs from 0 to 31, and 99 means unknown. For example, 31 becomes
			// GOOD, 25 AVERAGE, 10 WEAK and 2 VERY_WEAK.
			g_signalStrength = signalStrength.getGsmSignalStrength();
			
			if (g_signalStrength == 99)
			{
				g_signalStrength = LocationActionBar.SIGNAL_STATUS_ND;
			}
			else if (g_signalStrength > 30)
			{
				g_signalStrength = LocationActionBar.SIGNAL_STATUS_GOOD;
			}
			else if (g_signalStrength >= 20)
			{
				g_signalStrength = LocationActionBar.SIGNAL_STATUS_AVERAGE;
			}
			else if (g_signalStrength >= 3)
			{
				g_signalStrength = LocationActionBar.SIGNAL_STATUS_WEAK;
			}
			else 
			{   // <3
				g_signalStrength = LocationActionBar.SIGNAL_STATUS_VERY_WEAK;
			}		
		}
	}
	
	/**
	 * Call this when the host activity is going away. It unregisters only through whichever
	 * activity reference init left non-null.
	 */
	public void stop() {
		try {
			
			// signal strength
			if(phoneStatelistener !=null & telephonyManager!=null) {
				telephonyManager.listen(phoneStatelistener, PhoneStateListener.LISTEN_NONE);
			}

			if(activity!=null) {
				activity.unregisterReceiver(receiver);
			}

			if(compatActivity!=null) {
				compatActivity.unregisterReceiver(receiver);
			}

		}
		catch(Exception e) {		
			Utils.gestioneEccezioni(context,e);
		}

	}
	
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {

				String action = intent.getAction();

				if (action == null)
					return;

				if (!action.equalsIgnoreCase("it.torrilia.GPS"))
					return;

				// The Location is expected under "locationFix"; time_invalid reads as 0 when the
				// extra is absent.
				lastKnownLocationFix = intent.getParcelableExtra("locationFix");
				time_invalid=intent.getIntExtra("time_invalid", 0);

				// Provider "gps" shows GPS and any other provider shows GSM. For example, a
				// network fix with accuracy 23.6 reads "GSM 24m".
				String   txt_location_string = lastKnownLocationFix.getProvider ().equalsIgnoreCase("gps") ? "GPS ":"GSM "; // determino il punto sorgente

				txt_location_string+=Math.round(lastKnownLocationFix.getAccuracy())+"m";
				
				int color;

				// Staleness takes precedence over accuracy. With time_invalid 45 the text becomes,
				// for example, "GPS 8m (45s)" in purple, however small the accuracy value.
				if(time_invalid>30) {
					
					txt_location_string+=" ("+time_invalid+"s)";
					
					if(compatTheme)
						color=context.getResources().getColor(R.color.material_light_purple);
					else
						color=context.getResources().getColor(R.color.viola_scuro);
				}
				else {					
					
					// Accuracy bands: up to 16 m is green, above 16 and under 40 is orange in both
					// themes, and 40 or more is red. For example, 16.0 is green and 39.9 is
					// orange.
					if(lastKnownLocationFix.getAccuracy()<=16) {
						
						if(compatTheme)
							color=context.getResources().getColor(R.color.material_lime);
						else
						color=context.getResources().getColor(R.color.verde_scuro);
						
					}
					else if (lastKnownLocationFix.getAccuracy()<40) {
						color=context.getResources().getColor(R.color.arancione);					
					}					
					else {
						
						if(compatTheme)
							color=context.getResources().getColor(R.color.material_light_red);
						else
						color=context.getResources().getColor(R.color.rosso_scuro);
					}
						
					
				}
				


				txt_location.setText(txt_location_string);
				txt_location.setTextColor(color);

				// A missing tracking extra reads as false, and the label is rewritten only when
				// the value differs from the one shown.
				boolean tracking=intent.getBooleanExtra("tracking",false);

				if(tracking!= tracking_attivo) {
					tracking_attivo=tracking;

					if(tracking_attivo) {
						txt_tracking.setText("TRACKING");
						if(compatTheme)
							txt_tracking.setTextColor(context.getResources().getColor(R.color.material_lime));
						else
							txt_tracking.setTextColor(context.getResources().getColor(R.color.verde_1));
					}
					else {
						txt_tracking.setText("NO TRACKING");
						if(compatTheme)
							txt_tracking.setTextColor(context.getResources().getColor(R.color.material_light_red));
						else
							txt_tracking.setTextColor(context.getResources().getColor(R.color.rosso_scuro));
					}

				}

			}
			catch(Exception e) {		
				Utils.gestioneEccezioni(context,e);
			}
		}
	};
	
	/**
	 * Returns the Location from the last broadcast, or null before any has arrived.
	 */
	public Location getLocation() {
		return lastKnownLocationFix;
	}
	
	/**
	 * Changes only the custom title view, not the activity title that init may set.
	 */
	public void setTitle(String title) {
		this.txt_title.setText(title);
	}
	
	

}
