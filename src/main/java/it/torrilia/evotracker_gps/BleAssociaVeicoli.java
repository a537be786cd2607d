/*
 * Pairs a BLE device found by BleService with a vehicle known to the web service. onCreate starts
 * BleService and registers one receiver for three broadcasts: scan started, scan result and GPS
 * fix. The scan button asks the service for a scan through a broadcast, and each result replaces
 * the listed devices. Tapping a device starts a selezioneVeicolo. It asks for a text filter, loads
 * vehicles on a worker thread (all of them, or those near the last fix), lets the user pick one,
 * and then sends DISPOSITIVI_SET_BLE with that vehicle id and the device's address. Leaving the
 * screen tells the service to stop through another broadcast.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import it.torrilia.type.BleDevice;
import it.torrilia.type.Dispositivo;
import it.torrilia.type.WebServiceResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class BleAssociaVeicoli extends Activity {
		
	Context context; 
	/**
	 * Set only from "it.torrilia.GPS" broadcasts. While it is null, a "Ricerca vicini" search
	 * stops and offers a retry.
	 */
	Location lastKnownLocationFix;
	Button btn_scan;
	ListView listview;
	CustomAdapters.CustomAdapterBle adapter;
	BleService antifurto;
	/**
	 * The same list instance backs the adapter, so it is cleared and refilled in place on each
	 * scan result.
	 */
	private ArrayList<BleDevice> ble_devices = new ArrayList<>();
	
	
	/**
	 * Bound to the main thread. It posts the dialogs and is handed to the Utils helpers, which
	 * show alerts and toasts.
	 */
	public Handler handler = new Handler() {
	       public void handleMessage(Message msg) {                
	           
	       }
	};
	
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();	
			
			// Action names are compared ignoring case, and each branch handles one of the three
			// registered actions.
			if(action.equalsIgnoreCase("it.torrilia.ANTIFURTO_BLE_SCAN_STARTED")){
				btn_scan.setText("SCANSIONE IN CORSO...");
				btn_scan.setEnabled(false);
				
			} else if(action.equalsIgnoreCase("it.torrilia.ANTIFURTO_BLE_SCAN_RESULT")){	
				btn_scan.setText("AVVIA SCANSIONE");
				btn_scan.setEnabled(true);
					
				ble_devices.clear();
				// The extra is a HashMap keyed by String; only its values are kept, so the list
				// order follows the map's iteration order.
				ble_devices.addAll(((HashMap<String, BleDevice>) i.getSerializableExtra("devices")).values());				
				adapter.setItems(ble_devices);																
																
			} else if(action.equalsIgnoreCase("it.torrilia.GPS")){		
				lastKnownLocationFix = i.getParcelableExtra("locationFix");	
			}

		}
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try{
			setTheme(Global.THEME);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			setContentView(R.layout.ble_list);
			context = BleAssociaVeicoli.this;

			// Each call adds another filter for the same receiver, so the single
			// unregisterReceiver in onDestroy removes all three.
			registerReceiver(receiver, new IntentFilter("it.torrilia.ANTIFURTO_BLE_SCAN_STARTED"));
			registerReceiver(receiver, new IntentFilter("it.torrilia.ANTIFURTO_BLE_SCAN_RESULT"));
			registerReceiver(receiver, new IntentFilter("it.torrilia.GPS"));
			
			startService(new Intent(context, BleService.class));
			
			listview = findViewById(R.id.listview);
			adapter = new CustomAdapters.CustomAdapterBle(context, R.layout.ble_listitem, ble_devices);
			listview.setAdapter(adapter);				
					
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        public void onItemClick(AdapterView<?> adapter, final View component, int position, long id) {
		        	BleDevice device = (BleDevice) adapter.getItemAtPosition(position);
	        		// The object is created only for its side effect: its constructor stores the
	        		// address and opens the filter dialog.
	        		new selezioneVeicolo(device.address);	     		
		        }
		    });
			
			btn_scan = findViewById(R.id.btn_scan);
			btn_scan.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		// The visible list keeps its old rows until the next scan result calls
	        		// setItems.
	        		ble_devices.clear();
	        		
	        		Bundle bundle = new Bundle();
		        	// Scan settings are passed as bundle ints for the service to read.
		        	bundle.putInt("SCAN_PERIOD", 10000);
		        	bundle.putInt("SCAN_INTERVAL", 0);
		        	Utils.sendBroadcast(context, "it.torrilia.ANTIFURTO_BLE_START_SCAN", bundle);
		        	
	           }
	        });
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}		
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
        unregisterReceiver(receiver);
        // Stops the service with a broadcast instead of stopService, after the receiver is gone.
        Utils.sendBroadcast(context, "it.torrilia.ANTIFURTO_BLE_STOP_SERVICE", null);
    }
   
	
	/**
	 * Holds the chosen BLE address and, once picked, the vehicle id across the dialog, search and
	 * association steps. Several failure paths loop back to ricercaVeicolo.
	 */
	private class selezioneVeicolo{
		String _id_veicolo = "";
		String _address;
		
		public selezioneVeicolo(String address){
			_address = address;
			ricercaVeicolo();
		}
		
		private void ricercaVeicolo(){
			// Posting through the main-thread handler lets retry and cancel runnables reopen this
			// dialog from any thread.
			handler.post(new Runnable(){				
				@Override
				public void run(){
					try{	
						AlertDialog.Builder alert = new AlertDialog.Builder(context);
						alert.setTitle("Ricerca veicolo");					
						final EditText input = new EditText(context);
						input.setHint("Filtro...");					
						alert.setView(input); 	
						
						alert.setNegativeButton("Annulla", new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
						
						// The positive button searches without a position and the neutral one
						// searches near the last fix; both pass the typed filter.
						alert.setPositiveButton("Ricerca tutti", new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								selezionaVeicolo(input.getText().toString(), false);
								dialog.dismiss();
							}
						});
						
						alert.setNeutralButton("Ricerca vicini", new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								selezionaVeicolo(input.getText().toString(), true);
								dialog.dismiss();
							}
						});		
						
						alert.setCancelable(false);
						alert.create().show();
					}catch(Exception e){}
				}
			});
		}
		
		private void selezionaVeicolo(final String filtro, final boolean vicini){				
			// Both progress updates go through runOnUiThread from this worker thread, so they run
			// in order on the main thread and the dialog is shown before it is cancelled.
			new Thread("selezionaVeicolo") {
				ArrayList<Dispositivo> array = new ArrayList<>();
				ProgressDialog progress;

				public void run() {	
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							progress = ProgressDialog.show(context, "", "Caricamento veicoli...");
						}
					});
					
					try {    					
						String lat = "";
						String lon = "";					
												
						// Coordinates are rounded to 5 decimals and sent as strings. For a full
						// search they stay empty.
						if(vicini){
							if(lastKnownLocationFix != null){
								lat = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLatitude()));
								lon = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLongitude()));
								
							} else{
								// Without a fix, retry repeats this search and cancel reopens the
								// filter dialog. The progress dialog is closed and the thread ends
								// early.
								Utils.genericRetry(context, handler, "Attenzione", "Non è ancora stato agganciato il segnale GPS.\n\nRiprovare?", new Runnable(){						
									public void run(){
										selezionaVeicolo(filtro, vicini);
									}
								}, new Runnable(){						
									public void run(){
										ricercaVeicolo();
									}
								});																										
								((Activity) context).runOnUiThread(new Runnable() {
									public void run() {
										progress.cancel();
									}
								});
								return;
							}												
						}
						
						// The call runs on this worker thread, since it blocks while waiting for
						// the service's answer.
						array = new EvoWebService(context).DISPOSITIVI_GET_VEHICLE_POSIZIONE(filtro, lat, lon, "1");	        			
	        			if(array.size() == 0){							
							Utils.genericAlert(context, handler, "Attenzione", "Non è stato trovato nessun dispositivo", new Runnable(){						
								public void run(){
									ricercaVeicolo();
								}
							});
						} else {							
							// keys holds the descriptions shown as list items, and values holds
							// the matching device ids at the same index. For example, tapping the
							// second label picks values[1].
							final String[] values = new String[array.size()];
							final String[] keys = new String[array.size()];
							for (int i=0; i<array.size(); i++){
								values[i] = array.get(i).ID_Dispositivo;
								keys[i] = array.get(i).Desc_dispositivo;
							}
								
							handler.post(new Runnable(){				
								@Override
								public void run(){
									AlertDialog.Builder alert = new AlertDialog.Builder(context);
									alert.setCancelable(true);
									alert.setTitle("Veicoli");
									alert.setItems(keys, new android.content.DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichValue) {
										    dialog.dismiss();
										    // The id is stored on the enclosing object before
										    // associaVeicolo reads it on its own thread.
										    _id_veicolo = values[whichValue];
										    associaVeicolo();
										}
									});				
									alert.setPositiveButton("Annulla", new android.content.DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									alert.create().show();
								}
							});							
						} 						
					} catch (Exception e) {						
						// Unlike the other failures, this retry prompt is given no cancel
						// runnable.
						Utils.genericRetry(context, handler, "Attenzione", "Errore durante la ricerca dei veicoli\n\nRiprovare?", new Runnable(){
							public void run(){
								selezionaVeicolo(filtro, vicini);
							}
						});
					}
					
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							progress.cancel();
						}
					});
				}
			}.start();	
		}
		
		private void associaVeicolo(){			
			new Thread("associaVeicolo") {
				ProgressDialog progress;
				WebServiceResponse response;				
				public void run() {				
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							progress = ProgressDialog.show(context, "", "Caricamento...");
						}
					});
					
					try {    						
						HashMap<String, String> data = new HashMap<>();				
						// Username and password are sent empty; the client id comes from
						// Utils.getIdCliente.
						data.put("p_cliente", Utils.getIdCliente(context));
						data.put("p_Username", "");
						data.put("p_Password", "");
						data.put("p_id_dispositivo", _id_veicolo);					
						data.put("p_ble_mac", _address);	// Indirizzo BLE
						// Local device time, formatted as day/month/year with 24-hour clock.
						data.put("p_dataora", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(System.currentTimeMillis()));	// data ora
												
						response = new EvoWebService(context).CALL_WS("DISPOSITIVI_SET_BLE", data, false);	        			
						// A response of "OK" in any case counts as success. Otherwise the offline
						// flag picks a connection message, or else the server's own text is shown;
						// every failure offers to retry the whole call.
						if(response.response.equalsIgnoreCase("OK")){
							Utils.toastShort(context, handler, "Associazione effettuata correttamente");
							
						} else if(response.offline){
							Utils.genericRetry(context, handler, "Attenzione", "Connessione internet assente\n\nRiprovare?", new Runnable(){						
								public void run(){
									associaVeicolo();
								}
							});
							
						} else{
							Utils.genericRetry(context, handler, "Attenzione", response.response + "\n\nRiprovare?", new Runnable(){						
								public void run(){
									associaVeicolo();
								}
							});
						}
					} catch (Exception e) {						
						Utils.genericRetry(context, handler, "Attenzione", "Associazione non effettuata\n\nRiprovare?", new Runnable(){
							public void run(){
								associaVeicolo();
							}
						});
					}
					
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							progress.cancel();
						}
					});
				}
			}.start();     	
		}
	}

}
