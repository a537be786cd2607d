/*
 * Shows the dialog_gps layout without a title bar and ignores the back key. It registers its
 * broadcast receiver in onCreate and unregisters it in onDestroy.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

/**
 * Title-less modal screen. It closes only when an "it.torrilia.DIALOG_GPS" broadcast arrives.
 */
public class UT_GpsDialog extends Activity
{

	public Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			context = this;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_gps);

			registerReceiver(receiver,new IntentFilter("it.torrilia.DIALOG_GPS"));

		}
		catch(Exception e)
		{
			Utils.gestioneEccezioni(context,e);
		}
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		if(receiver!=null) unregisterReceiver(receiver);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The filter registered in onCreate already limits delivery to this action; this check
			// compares it ignoring case.
			if(intent.getAction().equalsIgnoreCase("it.torrilia.DIALOG_GPS"))
			{
				finish();
			}
		}
	};

	/**
	 * Left empty so that back cannot dismiss the screen.
	 */
	@Override public void onBackPressed()
	{
	}
}
