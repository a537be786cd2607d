/*
 * Shows the RFID sensors known to the host GeoLogger activity, along with the serial of the
 * connected RFID reader and the text of the last operation. On resume it reads the reader serial,
 * a shallow copy of the sensor map and the threshold table from the host, then builds a list
 * adapter and registers a receiver for three app-internal actions; on pause it unregisters that
 * receiver. Broadcasts re-run the same refresh methods, and every view update is posted through
 * the handler so it runs on the thread that created the handler. Each row turns the tag and time
 * red when the last reading is older than two polling intervals, and highlights temperatures
 * outside the sensor's threshold range.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import it.torrilia.type.GeoLoggerSoglie;
import it.torrilia.type.RFID_params;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class GeoLogger_Sensori extends Fragment {
	Context context;
	private GeoLogger master_activity;
	/**
	 * Sensor snapshot keyed by string. bindListView replaces it with a shallow clone of the host
	 * map, so later additions or removals in the host map do not change the rows until the next
	 * refresh.
	 */
	HashMap<String, RFID_params> rfid_params=new HashMap<String, RFID_params>();
	/**
	 * Threshold ranges keyed by each sensor's id_vincolo. Unlike the sensor map, this is assigned
	 * here without a clone.
	 */
	Hashtable<Integer, GeoLoggerSoglie> g_array_soglie=new Hashtable<Integer, GeoLoggerSoglie>();
	/**
	 * Formats times as hours:minutes:seconds, both for the header clock and for each row's last
	 * reading time.
	 */
	SimpleDateFormat g_SimpleDateFormat=new SimpleDateFormat("HH:mm:ss");
	/**
	 * Expected gap between sensor readings, in milliseconds. A row counts as stale once its
	 * reading is older than twice this value, which is 120000 ms.
	 */
	long polling_time=60000;
	/**
	 * An empty string means no reader is connected, and refreshDeviceCode then shows NON CONNESSO
	 * in dark red.
	 */
	String g_rfid_reader_serial="";
	/**
	 * Text of the latest operation, filled from the "item" extra of the
	 * GEOLOGGER_REFRESH_OPERAZIONE broadcast.
	 */
	String g_ultima_operazione="";

	DatabaseHelper databaseHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.geologger_tab_sensori, container, false);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {
			
			context=getActivity();
			// The host activity must be a GeoLogger. Otherwise the cast throws, the error goes to
			// Utils.gestioneEccezioni, and master_activity stays null.
			master_activity=(GeoLogger)getActivity();

			databaseHelper=DatabaseHelper.getInstance(context);
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
		
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshes on every resume, because broadcasts sent while the fragment is paused are not
		// received once the receiver is unregistered.
		refreshDeviceCode();
		bindListView();

		IntentFilter filter=new IntentFilter();
		filter.addAction("it.torrilia.evotracker_gps.GeoLogger.USB_CHANGED");
		filter.addAction("it.torrilia.evotracker_gps.GeoLogger.REFRESH_SENSORI");
		filter.addAction("it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_OPERAZIONE");
		// Not exported, so only broadcasts sent from this app arrive. Registering here pairs with
		// the unregister call in onPause.
		ContextCompat.registerReceiver(getActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	private void bindListView()
	{
		try {

			// Any failure here is silently ignored, and the previous snapshot stays in place for
			// the rows built below.
			rfid_params=(HashMap<String, RFID_params>) master_activity.getSensoriList().clone();
			g_array_soglie=master_activity.getSoglieList();

		} catch (Exception e) {
		}

		// View work is posted to the handler, so it runs on the handler's thread even when
		// bindListView is called from the receiver.
		handler.post(new Runnable()
		{
			public void run() 
			{
				try {

					// Views are looked up through the host activity, not through the fragment's
					// own view.
					TextView txt_dataora= (TextView) ((Activity) context).findViewById(R.id.txt_dataora);

					txt_dataora.setText(g_SimpleDateFormat.format(System.currentTimeMillis()));

					ArrayList<RFID_params> values = new ArrayList<RFID_params>();
					// Rows follow the HashMap's iteration order; they are not sorted.
					values.addAll(rfid_params.values());
					
					ListView listView = (ListView) ((Activity) context)
							.findViewById(R.id.listview_rfid);

					// A new adapter is built on each refresh, so every row is redrawn from the
					// current snapshot.
					CustomAdapterRFID adapter = new CustomAdapterRFID(
							context, R.layout.list_geologger_new_item_rfid, values);

					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new ListView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			            }
					});

				} 
				catch (Exception e)
				{
					Utils.gestioneEccezioni(context, e);
				}
			}
		});
	}
	
	private void aggiornaUltimaOperazione()
	{
		handler.post(new Runnable() {
			public void run() {
				try {
					
					TextView txt_ultima_operazione=(TextView) ((Activity)context).findViewById(R.id.txt_ultima_operazione);
					txt_ultima_operazione.setText(g_ultima_operazione);
				
				} catch (Exception e)
				{
					Utils.gestioneEccezioni(context, e);
				}
			}
		});
	}
	
	protected void refreshDeviceCode() {
		try {

			g_rfid_reader_serial=master_activity.getRfidReaderCode();

		    handler.post(new Runnable() {

				@Override
				public void run() {

					try {

					TextView txt_device_usb= (TextView) ((Activity) context).findViewById(R.id.txt_device_usb);
					// An empty serial means no reader; any other value is shown in dark blue.
					if(g_rfid_reader_serial.equals(""))
					{
						txt_device_usb.setText("NON CONNESSO");
						txt_device_usb.setTextColor(context.getResources().getColor(R.color.rosso_scuro));
					}
					else
					{
						txt_device_usb.setText(g_rfid_reader_serial);
						txt_device_usb.setTextColor(context.getResources().getColor(R.color.blu_scuro));
					}
					
					} catch (Exception e)
					{
						Utils.gestioneEccezioni(context, e);
					}
				}
			});
		} catch (Exception e)
		{
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * USB_CHANGED only updates the reader label, REFRESH_SENSORI updates the label and the list,
	 * and GEOLOGGER_REFRESH_OPERAZIONE stores the operation text. Here the context parameter hides
	 * the fragment's field, so errors are reported with the broadcast's context.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
	        try
	        {
				String value = intent.getAction();
				if(value.equals("it.torrilia.evotracker_gps.GeoLogger.USB_CHANGED"))
				{
					refreshDeviceCode();
				}
				else if(value.equals("it.torrilia.evotracker_gps.GeoLogger.REFRESH_SENSORI"))
				{
					refreshDeviceCode();
					bindListView();
				}
				else if(value.equals("it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_OPERAZIONE"))
				{
					g_ultima_operazione=intent.getStringExtra("item");
					aggiornaUltimaOperazione();
				}
	    	} catch (Exception e) 
	    	{
	    		Utils.gestioneEccezioni(context, e);
			}
		}
	};

	/**
	 * Its handleMessage does nothing; the class uses it only to post runnables.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
		}
	};

	private class CustomAdapterRFID extends ArrayAdapter<RFID_params> {
		int textViewResourceId;
		ArrayList<RFID_params> l_array = new ArrayList<RFID_params>();
		Context context;

		public CustomAdapterRFID(Context context, int textViewResourceId, ArrayList<RFID_params> array) {
			super(context, textViewResourceId, array);
			// Keeps its own shallow copy of the list, and getView reads rows from that copy by
			// position.
			l_array = (ArrayList<RFID_params>) array.clone();
			this.textViewResourceId = textViewResourceId;
			this.context=context;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			RFID_params rfid_params;

			View mView = v ;
			try {
				// Recycled row views are reused, and a new one is inflated only when none is
				// supplied.
				if(mView == null){
					LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					mView = mLayoutInflater.inflate(textViewResourceId, parent, false);
				}

				rfid_params = l_array.get(position);

				// Every field is reset below, because a recycled row still holds the text of the
				// sensor it last showed.
				TextView txt_tag   = (TextView) mView.findViewById(R.id.txt_tag);
				txt_tag.setText(rfid_params.tag);
				TextView txt_dataora   = (TextView) mView.findViewById(R.id.txt_dataora);
				txt_dataora.setText("");
				TextView txt_temperatura   = (TextView) mView.findViewById(R.id.txt_temp);
				txt_temperatura.setText("");
				TextView txt_battery   = (TextView) mView.findViewById(R.id.txt_batt);
				txt_battery.setText("");
				TextView txt_log   = (TextView) mView.findViewById(R.id.txt_log);
				txt_log.setText("");
				TextView txt_log_n   = (TextView) mView.findViewById(R.id.txt_log_n);
				txt_log_n.setText("");
				TextView txt_offset   = (TextView) mView.findViewById(R.id.txt_offset);
				txt_offset.setText("");
				boolean scaduto=false;
				// A positive dataora is the time of the last reading. Zero or less shows "In
				// attesa..." in grey.
				if(rfid_params.dataora>0)
				{
					txt_dataora.setText(g_SimpleDateFormat.format(rfid_params.dataora));
					// With polling_time 60000, a reading 150000 ms old exceeds 120000 and is
					// marked stale, while one 90000 ms old is not.
					if(System.currentTimeMillis()-rfid_params.dataora>polling_time*2)
					{
						scaduto=true;
						txt_tag.setTextColor(context.getResources().getColor(R.color.rosso_1));
						txt_dataora.setTextColor(context.getResources().getColor(R.color.rosso_1));
					}
					else
					{
						txt_dataora.setTextColor(Color.DKGRAY);
					}
				}
				else
				{
					txt_dataora.setTextColor(Color.GRAY);
					txt_dataora.setText("In attesa...");
				}

				// No decoded reading yet: the tag is grey unless stale, and the temperature shows
				// "-°C".
				if(rfid_params.item==null)
				{
					txt_tag.setTextColor(scaduto?context.getResources().getColor(R.color.rosso_1):Color.GRAY);
					txt_temperatura.setTextColor(Color.GRAY);
					txt_temperatura.setBackgroundColor(context.getResources().getColor(R.color.transparent));
					txt_temperatura.setText("-°C");
					txt_battery.setText("");
					txt_log.setText("");
					txt_log_n.setText("");
				}
				else
				{

					txt_tag.setTextColor(scaduto?context.getResources().getColor(R.color.rosso_1):Color.BLACK);

					// The shown value adds the sensor's offset, and any comma from a
					// locale-dependent format becomes a dot. For example, 21.456 plus 0.5 shows
					// "21.96°C".
					txt_temperatura.setText(String.format("%.2f", rfid_params.item.getTemperature()+rfid_params.offset).replace(",",".") +"°C");

					boolean temperatura_oor=false;
					if(g_array_soglie.containsKey(rfid_params.id_vincolo))
					{
						// The threshold range is shown rounded to whole degrees, for example "2°C
						// - 8°C".
						txt_offset.setText(String.format("%.0f°C - %.0f°C", g_array_soglie.get(rfid_params.id_vincolo).min, g_array_soglie.get(rfid_params.id_vincolo).max).replace(",","."));

						// The check uses the raw reading without the offset, and the bounds are
						// inclusive: a value equal to min or max counts as in range.
						if(rfid_params.item.getTemperature()<g_array_soglie.get(rfid_params.id_vincolo).min ||
								rfid_params.item.getTemperature()>g_array_soglie.get(rfid_params.id_vincolo).max)
						{
							temperatura_oor=true;
						}
					}

					if(temperatura_oor)
					{
						txt_temperatura.setTextColor(context.getResources().getColor(R.color.White));
						txt_temperatura.setBackgroundColor(context.getResources().getColor(R.color.rosso_scuro));
					}
					else
					{
						txt_temperatura.setTextColor(context.getResources().getColor(R.color.arancione));
						txt_temperatura.setBackgroundColor(context.getResources().getColor(R.color.transparent));
					}

					if(rfid_params.item.getBattery_mv()!=0)
					{
						// Millivolts become volts with one decimal, so 3600 shows "3.6V". A value
						// of 0 leaves the field blank.
						txt_battery.setText(String.format("%.1f", rfid_params.item.getBattery_mv()/1000F).replace(",",".")+"V");
					}
					else
					{
						txt_battery.setText("");
					}
					txt_log.setText(rfid_params.item.isLog_enabled()?"LOG ATTIVI":"LOG NON ATTIVI");
					txt_log.setTextColor(rfid_params.item.isLog_enabled()?context.getResources().getColor(R.color.verde_1):context.getResources().getColor(R.color.rosso_1));
					// Data rows hide the log count field entirely.
					txt_log_n.setVisibility(View.GONE);
				}
			} catch(Exception e){
				Utils.gestioneEccezioni(context, e);
			}

			return mView;
		}
	}
}
