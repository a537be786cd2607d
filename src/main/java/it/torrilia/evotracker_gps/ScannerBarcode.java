/*
 * Turns scans from a handheld scanner into an app-wide "it.torrilia.evotracker_gps.new_barcode"
 * broadcast that carries the code under "barcode". The constructor picks a reading path from
 * Build.MODEL: a BarcodeManager listener for H28, or a broadcast receiver for the H-27 and TC25
 * intents. Other models get no reader, and active stays false. Every path ends in gestioneBarcode,
 * and stop releases the manager or the receiver.
 */
package it.torrilia.evotracker_gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.extbcr.scannersdk.BarcodeData;
import com.extbcr.scannersdk.BarcodeManager;
import com.extbcr.scannersdk.EventListener;

public class ScannerBarcode {

	Context context;
	private BarcodeManager barcodeManager;
	private EventListener eventListener;
	
	public ScannerBarcode(Context c)
	{
		context = c;
		// Pick the reading method supported by the device model
		if (Build.MODEL.equalsIgnoreCase("H-27"))
		{
			gestioneLetturaOpticonH27();
			active=true;
		}
		else if (Build.MODEL.equalsIgnoreCase("H28"))
		{
			gestioneLetturaOpticonH28();
			active=true;
		}
		else if (Build.MODEL.equalsIgnoreCase("TC25"))
		{
			gestioneLetturaZebraTC25();
			active=true;
		}
	}
	/**
	 * Field initializers run before the constructor body, so this false never overrides the true
	 * set there; the receiver field likewise exists before it is registered.
	 */
	private boolean active = false;

	public void stop()
	{
		try
		{
			if(barcodeManager!=null)
			{
				barcodeManager.removeListener();
				barcodeManager.deinit();				
			}
			// Only the receiver-based paths leave barcodeManager null while active, so this
			// unregisters what H-27 or TC25 registered.
			if(active && barcodeManager==null) context.unregisterReceiver(receiver);
		} 
		catch (Exception e)
		{
        	Utils.gestioneEccezioni(context,e);
		}
		
	}

	private void gestioneLetturaOpticonH28() 
	{
		try
		{
			this.barcodeManager = new BarcodeManager(context);
	        this.barcodeManager.init();
	        
	        
	        // Only onReadData does work, forwarding the scanned text; the other callbacks are
	        // empty.
	        this.eventListener = new EventListener()
			{
			    public void onStart(){}
			    public void onStop () {}
			    
				@Override
				public void onConnect() {}
				@Override
				public void onDisconnect() {}
				@Override
				public void onReadData(BarcodeData data)
				{
					gestioneBarcode(data.getText());
				}
				@Override
				public void onTimeout() {}
	        };
	        this.barcodeManager.addListener(eventListener);				
		} 
		catch (Exception e)
		{
        	Utils.gestioneEccezioni(context,e);
		}		

	}
	private void gestioneLetturaOpticonH27()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.bcr.new data");
		context.registerReceiver(receiver, filter);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Actions are compared ignoring case; each model reads its own extra key, and a scan
			// without that key is dropped.
			if (action.equalsIgnoreCase("android.intent.action.bcr.new data"))
			{
				if (intent.hasExtra("com.oem.barcode.string"))
				{
					gestioneBarcode(intent.getStringExtra("com.oem.barcode.string"));
				}
			} 
			else if (action.equalsIgnoreCase("it.torrilia.zebra-barcode")) 
			{
				if (intent.hasExtra("com.symbol.datawedge.data_string"))
				{
					gestioneBarcode(intent.getStringExtra("com.symbol.datawedge.data_string"));
				}
			}
		}
	};
	
	private void gestioneLetturaZebraTC25()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("it.torrilia.zebra-barcode");
		context.registerReceiver(receiver, filter);
	}
	
	private void gestioneBarcode(String barcode)
	{
		Bundle b = new Bundle();
		// trim strips leading and trailing whitespace such as "\r\n", and replace removes any
		// inner carriage return, so "12\r34 " becomes "1234".
		b.putString("barcode", barcode.trim().replace("\r", ""));
		Utils.sendBroadcast(context,"it.torrilia.evotracker_gps.new_barcode",b);
	}
}
