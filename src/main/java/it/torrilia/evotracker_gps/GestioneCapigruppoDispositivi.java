/*
 * Lets an operator choose a group leader and record which devices are picked up from or deposited
 * with that leader, using codes scanned by the camera reader activity or by a Bluetooth scanner.
 * Every scan ends in parseMessage: a code containing !CG! loads a leader and its device list from
 * the web service on a worker thread, and any other code toggles a pending operation in
 * g_dispositivi_operazioni. Confirming sends the pending map to the web service, drops the ids the
 * server returns, then reloads the leader. Worker threads use the pending map only under its own
 * lock and post label and list updates through handler, so the main thread applies them in posting
 * order.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.torrilia.type.WebServiceResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GestioneCapigruppoDispositivi extends Activity{

	/**
	 * Operation states stored per scanned id and sent to the server as "stato": 0 for a device not
	 * in the leader's list, 1 for one already in it.
	 */
	private static final int STATO_PRELIEVO = 0;
	private static final int STATO_DEPOSITO = 1;
	
	/**
	 * Request codes that tell onActivityResult which launched activity is answering.
	 */
	private static final int REQUEST_QR = 1;
	private static final int REQUEST_CONNECT_BARCODE = 2;
	
	/**
	 * Only MENU_TX is added to the options menu in onCreateOptionsMenu.
	 */
	private static final int MENU_TX = 0;
    private static final int MENU_SETUP = 1;

	
	Context context;
	DatabaseHelper databaseHelper;
	
	ListView list = null;
	ListView list_op = null;
	
	ImageButton btn_conferma;
	ImageButton btn_annulla;

	LinearLayout ll_operazioni;
	LinearLayout ll_capogruppo;
	
	TextView txt_capogruppo;
	TextView txt_op_da_confermare;
	
	ImageButton btn_bt = null;
	
	/**
	 * Current leader's devices, keyed by the "id" string of each JSON object. The map is replaced
	 * as a whole on the main thread rather than edited in place.
	 */
	HashMap<String, JSONObject> g_dispositivi = new HashMap<>();
	/**
	 * Pending operations, scanned id to STATO_* value. The map also serves as the lock for every
	 * compound read or write of itself.
	 */
	HashMap<String, Integer> g_dispositivi_operazioni = new HashMap<>();
	
	/**
	 * A value of 0 means no leader is loaded, and the label then shows MAGAZZINO. The loader
	 * thread resets it to 0 before each web service call.
	 */
	int g_id_capogruppo;
	String g_desc_capogruppo;
	
	BluetoothDevice device = null;
	UT_BluetoothService BTService = null;
	ProgressDialog progress_bt;

	/**
	 * A no-argument Handler binds to the thread creating the activity, the main thread. Worker
	 * threads post UI work here, and the posts run in the order they were made.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		try {
			// Set first, since every listener and helper below reads context.
			context = this;

			databaseHelper = DatabaseHelper.getInstance(this);

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// The theme is applied before setContentView so the inflated views pick it up.
			setTheme(Global.THEME);

			setContentView(R.layout.activity_capigruppo_dispositivi);

	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

	        txt_capogruppo = (TextView)findViewById(R.id.txt_capogruppo);
	        txt_op_da_confermare = (TextView)findViewById(R.id.txt_op_da_confermare);
	        ll_operazioni = (LinearLayout)findViewById(R.id.ll_operazioni);
			ll_capogruppo = (LinearLayout)findViewById(R.id.ll_capogruppo);
			
			ll_capogruppo.setOnClickListener(new View.OnClickListener() {   
				public void onClick(View v) {
					// Deselecting is offered only while a leader is loaded. Loading "0" goes back
					// to the no-leader state.
					if (g_id_capogruppo > 0)
						Utils.genericQuest(context, handler, "CAPOGRUPPO", "Vuoi deselezionare il capogruppo?", new Runnable() {
							public void run() {
								caricaCapogruppo("0");
							}
						}, new Runnable() {
							public void run() { 
							}
						});
				}
			});

			IntentFilter filter = new IntentFilter();
			// Lets other components close the Bluetooth link with this broadcast. Paired with
			// unregisterReceiver in onDestroy.
			filter.addAction("it.torrilia.evotracker_gps.BT_SERVICE_DISCONNECT");
			registerReceiver(receiver,filter);      

			final ImageButton btn_qr = (ImageButton) findViewById(R.id.btn_qr);

			btn_qr.setOnClickListener(new View.OnClickListener() {   
				public void onClick(View v) {
					Intent capigruppoServiceIntent = new Intent(context, ZxingBarcodeReader.class); 				
					capigruppoServiceIntent.putExtra("REQUEST", "CAPIGRUPPO");
					capigruppoServiceIntent.putExtra("MULTIPLA", false);
					startActivityForResult(capigruppoServiceIntent, REQUEST_QR);
				}
			});

	        btn_bt = (ImageButton) findViewById(R.id.btn_bt);
	        btn_bt.setOnClickListener(new View.OnClickListener() {   
	            public void onClick(View v) {
	            	gestioneBluetooth();
	            }
	        });
	        
    		list = (ListView) findViewById(R.id.list);
    		list_op = (ListView) findViewById(R.id.list_op);
	        
    		btn_conferma = (ImageButton) findViewById(R.id.btn_conferma);
    		btn_conferma.setOnClickListener(new View.OnClickListener() {   
    			public void onClick(View v) {
    				confermaOperazioni();
    			}
    		});
	        
    		btn_annulla = (ImageButton) findViewById(R.id.btn_annulla);
    		btn_annulla.setOnClickListener(new View.OnClickListener() {   
    			public void onClick(View v) {
    				annullaOperazioni();
    			}
    		});
	        
    		// Runs while the pending map is still empty, so the operations panel starts hidden.
    		bindListViewOperazioni();
    		
			// Starts in the no-leader state. The map is empty here, so caricaCapogruppo skips its
			// discard prompt and loads directly.
			caricaCapogruppo("0");
			
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The service is stopped whether it is connected or still connecting.
		if (BTService != null)
		{
			BTService.stop();
			BTService = null;
		}
		// Balances registerReceiver in onCreate.
		unregisterReceiver(receiver);
	}
	
	@Override
	public void onBackPressed() {
		// Leaving needs confirmation, and unsent pending operations are lost when the activity
		// finishes. Dialog errors are ignored.
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setTitle("Attenzione");
			alertDialogBuilder.setMessage("Vuoi uscire dal modulo?");
			alertDialogBuilder.setCancelable(true);
			alertDialogBuilder.setPositiveButton("Esci", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					finish();
					dialog.dismiss();
				}
			});
			alertDialogBuilder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
				}
			});
			 
			alertDialogBuilder.create().show();
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_TX, 0, "Trasmetti Dati");
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case MENU_TX:
				Utils.forzaTrasmissioneDati(context);
	            return true;
			case MENU_SETUP:
	            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onActivityResult(int p_request_code, int p_result_code, Intent p_intent) {
		// A cancelled scan or device pick brings no data, so any result other than RESULT_OK is
		// ignored.
		if (p_result_code != Activity.RESULT_OK) return;

		try {
			switch (p_request_code) {
				case REQUEST_QR:
					// The scanned text is trimmed before parsing, the same as text read by the
					// Bluetooth scanner in bt_handler.
					String codice_barcode = p_intent.getStringExtra("SCAN_RESULT").trim();
					parseMessage(codice_barcode);
					break;
				case REQUEST_CONNECT_BARCODE:
					String address = p_intent.getExtras().getString(UT_BluetoothDeviceList.EXTRA_DEVICE_ADDRESS);
					String name = p_intent.getExtras().getString(UT_BluetoothDeviceList.EXTRA_DEVICE_NAME);
					// The picked address and name are kept as preferences, so gestioneBluetooth
					// can offer to reconnect to this scanner later without the device list.
					Utils.putStringPreference(context, "dispositivo_associato", address);
					Utils.putStringPreference(context, "dispositivo_associato_name", name);
					connettiBluetooth();
			        break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Toggles a pending operation for one scanned id. Example: scanning "A" when it is not in
	 * g_dispositivi stores A as 0, scanning "A" again removes it, and scanning "B" from the
	 * leader's list stores B as 1.
	 */
	private void checkDispositivo(String p_id) {
		try {
			synchronized (g_dispositivi_operazioni) {
			if (g_dispositivi_operazioni.containsKey(p_id)) {
				g_dispositivi_operazioni.remove(p_id);
			}
			else if (g_dispositivi.containsKey(p_id)) {
				g_dispositivi_operazioni.put(p_id, STATO_DEPOSITO);
			}
			else {
				g_dispositivi_operazioni.put(p_id, STATO_PRELIEVO);
			}
			}
			// Views are refreshed outside the lock. bindListViewOperazioni posts to the main
			// thread and takes the lock there for its own copy.
			bindListViewOperazioni();
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}

		
	}
	
	/**
	 * Sends the pending operations for the current leader on a worker thread so the network call
	 * stays off the main thread.
	 */
	private void confermaOperazioni() {
		
		Thread thread = new Thread("") {
			ProgressDialog progress;
			@Override
			public void run()
			{
				// The dialog is created on the main thread. Both progress posts go through the
				// same handler, so show always runs before the cancel posted at the end.
				handler.post(new Runnable() {
					public void run() {
						progress = ProgressDialog.show(context, "", "Caricamento...");
					}
				});

				try {
					
					final HashMap<String, String> inputParams = new HashMap<>();
					
		            inputParams.put("p_id_capogruppo", String.valueOf(g_id_capogruppo));
		            
		            JSONArray jsonArray = new JSONArray();

		            // The map is copied into JSON under the lock so a concurrent scan or clear
		            // cannot change it mid-iteration. Example payload:
		            // [{"id":"A","stato":0},{"id":"B","stato":1}].
		            synchronized (g_dispositivi_operazioni) {
		            for (Map.Entry<String, Integer> item : g_dispositivi_operazioni.entrySet()) { 
		            	JSONObject json = new JSONObject();
			            json.put("id", item.getKey());
			            json.put("stato", item.getValue());
			            jsonArray.put(json);
		            }
		            }
		            
	            	inputParams.put("p_operazioni", jsonArray.toString());

	            	// Device and operator identifiers are sent with every call.
	            	inputParams.put("p_id_disp_resp", Utils.getIdDispositivo(context));
	            	inputParams.put("p_id_op_resp", String.valueOf(Utils.getIdOperatore(context)));
	            	
	            	WebServiceResponse ret = new EvoWebService(context).CALL_WS_JSON("CAPIGRUPPO_SET_DISPOSITIVI", inputParams);

	            	if (ret.error)
		            	Utils.genericAlert(context, handler, "Errore", ret.response);
	            	else
	        		{
		            	if (ret.json.has("error"))
		            		Utils.genericAlert(context, handler, "Errore", ret.json.getString("error"));
		            	else 
		            	{
			            	if (ret.json.has("result"))
		            		{
			            		// The server's "result" array lists the ids it accepted. Only
			            		// those are dropped, so any rejected operation stays pending for
			            		// another try.
			            		JSONArray arr = ret.json.getJSONArray("result");
			            		synchronized (g_dispositivi_operazioni) {
			            		for(int ip = 0; ip < arr.length(); ip++)
			            		{
			            			Object id = arr.get(ip);
			            			g_dispositivi_operazioni.remove(id);
			            		}
			            		}
		            		}
		            	}
	            	}
	            	
   					bindListViewOperazioni();
   					
		            // Reloads the leader so its device list shows the changes. If some operations
		            // are still pending, caricaCapogruppo first asks whether to discard them.
		            caricaCapogruppo(String.valueOf(g_id_capogruppo));
		            
				} catch (Exception e) {
				}
				
				// Always posted, after success, an error alert or a swallowed exception, so the
				// loading dialog is closed.
				handler.post(new Runnable() {
					public void run() {
						progress.cancel();
					}
				}); 
			}
		};
		thread.start();
	}

	/**
	 * After confirmation, drops every pending operation without contacting the server.
	 */
	private void annullaOperazioni() {
		Utils.genericQuest(context, handler, "ANNULLA OPERAZIONI", "Ci sono delle operazioni in attesa di conferma.\nSicuro di voler annullare le operazioni?", new Runnable() {
			public void run() {
				synchronized (g_dispositivi_operazioni) { g_dispositivi_operazioni.clear(); }
				bindListViewOperazioni();
			}
		}, new Runnable() {
			public void run() { 
			}
		});
	}
	
	/**
	 * Loads the leader whose id is given, as text, from a scan or "0". Pending operations belong
	 * to the current leader, so they must be confirmed or discarded first.
	 */
	private void caricaCapogruppo(final String p_id_capogruppo) {
		if (g_dispositivi_operazioni.size() > 0)
			Utils.genericQuest(context, handler, "CAMBIO CAPOGRUPPO", "Ci sono delle operazioni in attesa di conferma.\nSe cambi capogruppo senza confermarle verranno perse.\nVuoi continuare comunque?", new Runnable() {
				public void run() {
					synchronized (g_dispositivi_operazioni) { g_dispositivi_operazioni.clear(); }
					bindListViewOperazioni();
					// Called again after the clear, when the map is empty, so this second call
					// goes straight to the loading branch.
					caricaCapogruppo(p_id_capogruppo);
				}
			}, new Runnable() {
				public void run() { 
				}
			});
		else {
			Thread thread = new Thread("") {
				ProgressDialog progress;
				@Override
				public void run()
				{
					handler.post(new Runnable() {
						public void run() {
							progress = ProgressDialog.show(context, "", "Caricamento...");
						}
					});

					try {
						// Reset before the call, so a failed or empty response leaves the
						// no-leader state rather than the previous leader.
						g_id_capogruppo = 0;
						g_desc_capogruppo = "";
						final HashMap<String, JSONObject> dispositivi = new HashMap<>();
							
						final HashMap<String, String> inputParams = new HashMap<>();
	
						inputParams.put("p_id_capogruppo", p_id_capogruppo);
		
		            	WebServiceResponse ret = new EvoWebService(context).CALL_WS_JSON("CAPIGRUPPO_GET_ID", inputParams);
		            	
		            	if (ret.error)
			            	Utils.genericAlert(context, handler, "Errore", ret.response);
		            	else
		        		{
			            	if (ret.json.has("error"))
			            		Utils.genericAlert(context, handler, "Errore", ret.json.getString("error"));
			            	else 
			            	{
			            		// A missing "capogruppo" object leaves the id at 0 and warns the
			            		// user. Any "dispositivi" array is still read.
			            		if (ret.json.has("capogruppo")) {
				            		JSONObject j_cg = (JSONObject) ret.json.get("capogruppo");
				            		g_id_capogruppo = j_cg.getInt("id");
		                    		g_desc_capogruppo = j_cg.getString("descrizione");
			            		}
			            		else
			            			Utils.genericAlert(context, handler, "ATTENZIONE", "Capogruppo non trovato");
			            		
				            	if (ret.json.has("dispositivi"))
			            		{
				            		dispositivi.clear();
				            		JSONArray arr = ret.json.getJSONArray("dispositivi");
				            		for(int ip = 0; ip < arr.length(); ip++)
				            		{
				            			JSONObject j_disp = (JSONObject) arr.get(ip);
	
				            			// Devices are keyed by their "id" as a string, the same
				            			// form as the scanned text that checkDispositivo looks up.
				            			dispositivi.put(j_disp.getString("id"), j_disp);
				            		}
			            		}
			            	}
		            	}
		            	
	   					// The new map is swapped in on the main thread. The bind methods below
	   					// post after this, so they run after the swap and see the new map. When
	   					// the call fails, the map stays empty and the list is cleared.
	   					handler.post(() -> g_dispositivi = dispositivi);
	   					bindCapogruppo();

	   					bindListView();
	   					
					} catch (Exception e) {
					}
					handler.post(new Runnable() {
						public void run() {
							progress.cancel();
						}
					});
				}
			};
			thread.start();
		}

	}
	
	/**
	 * Shows the leader's description in dark grey, or MAGAZZINO in orange when no leader is
	 * loaded.
	 */
	private void bindCapogruppo() {
		handler.post(() -> {
			if (g_id_capogruppo > 0) {
				txt_capogruppo.setText(g_desc_capogruppo);
				txt_capogruppo.setTextColor(getResources().getColor(R.color.grigio_scuro));
			}
			else {
				txt_capogruppo.setText("MAGAZZINO");
				txt_capogruppo.setTextColor(getResources().getColor(R.color.arancione));
			}
		});
    }
	
    /**
     * Rebuilds the device list on the main thread, sorted by "descrizione" with case-sensitive
     * String ordering. An entry missing "descrizione" is reported and compares as equal.
     */
    protected void bindListView() {
    	handler.post(() -> {
			try {
			    DispositiviAdapter adapter = (DispositiviAdapter) list.getAdapter();
	
			    List<Map.Entry<String, JSONObject>> list_disp = new ArrayList<>(g_dispositivi.entrySet());
			    Collections.sort(list_disp, (x, y) -> {
					try {
						return x.getValue().getString("descrizione").compareTo(y.getValue().getString("descrizione"));
					}
					catch (Exception e) {
						Utils.gestioneEccezioni(context, e);
					}
					return 0;
				});
			    
			    // The adapter is created on the first bind and only given new data afterwards, so
			    // the ListView keeps the same adapter.
			    if(adapter == null){
			    	list.setAdapter(new DispositiviAdapter(context, list_disp));
			    }else{
			        adapter.setData(list_disp);
			    }
		    } catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
			}
		});
	}

    /**
     * Hides the operations panel when nothing is pending, otherwise shows the pending count, and
     * refreshes its list.
     */
    protected void bindListViewOperazioni() {
    	handler.post(() -> {
			try {
				if (g_dispositivi_operazioni.size() == 0)
					ll_operazioni.setVisibility(View.GONE);
	    		else {
	    			txt_op_da_confermare.setText(String.valueOf(g_dispositivi_operazioni.size()));
					ll_operazioni.setVisibility(View.VISIBLE);
				}
			    OperazioniAdapter adapter = (OperazioniAdapter) list_op.getAdapter();
			    
			    List<Map.Entry<String, Integer>> list_disp;
			    // The list is built from a copy made under the lock, because worker threads can
			    // change the map while the adapter reads it.
			    synchronized (g_dispositivi_operazioni) { list_disp = new ArrayList<>(g_dispositivi_operazioni.entrySet()); }
			    
			    if(adapter == null){
			    	list_op.setAdapter(new OperazioniAdapter(context, list_disp));
			    }else{
			        adapter.setData(list_disp);
			    }
		    } catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
			}
		});
	}
    
    /**
     * Three cases: while connected it offers to disconnect; with no stored scanner address it
     * opens the device picker; otherwise it shows the stored name and address with Connect, Altro
     * (pick another) and Annulla.
     */
    private void gestioneBluetooth() {
		if (BTService != null && BTService.isConnected())
			Utils.genericQuest(context, handler, "BLUETOOTH", "Disconnettere lettore barcode?", new Runnable() {
				public void run() {
					BTService.stop();
					BTService = null;
				}
			}, new Runnable() {
				public void run() { 
				}
			});
		else if (Utils.getStringPreference(context, "dispositivo_associato").equalsIgnoreCase(""))
			associaScannerBT();
		else
		{
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setTitle("BLUETOOTH");
			alertDialogBuilder.setMessage(Utils.getPreference(context).getString("dispositivo_associato_name", "") + "\n" + Utils.getPreference(context).getString("dispositivo_associato", "") + "\n\nConnettere?");
			alertDialogBuilder.setCancelable(true);
			alertDialogBuilder.setPositiveButton("Connetti", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					connettiBluetooth();
					dialog.dismiss();
				}
			});
			alertDialogBuilder.setNeutralButton("Altro", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					associaScannerBT();
					dialog.dismiss();
				}
			});
            alertDialogBuilder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    dialog.dismiss();
                }
            });
			 
			alertDialogBuilder.create().show();
		}
    }
    
    /**
     * Example: "!CG!42" splits on "!" into ["", "CG", "42"], so leader "42" is loaded. "!CG!"
     * alone splits into ["", "CG"], and the out-of-range index is caught and reported.
     */
    private void parseMessage(String p_message) {
    	try {
            if (p_message.contains("!CG!")) {
            	String[] lettura = p_message.split("!");
                caricaCapogruppo(lettura[2]);
            }
    		else
            	checkDispositivo(p_message);
            		
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
    
   /**
    * Connects to the stored scanner address. The mode comes from the default shared preferences as
    * a string, "2" when unset. A non-numeric value throws and is reported. Scanner events arrive
    * on bt_handler.
    */
   private void connettiBluetooth() {
	    try {
	        String address = Utils.getStringPreference(context, "dispositivo_associato");
	        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        BluetoothDevice devicet = mBluetoothAdapter.getRemoteDevice(address);      
		    int bt_mode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_bt_mode", "2"));
			BTService = new UT_BluetoothService(context, bt_handler);
			BTService.connect(devicet, bt_mode, 0);
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
    }
    
    /**
     * The result arrives in onActivityResult under REQUEST_CONNECT_BARCODE, which stores the
     * choice and connects.
     */
    private void associaScannerBT() {
        Intent serverIntent = new Intent(context, UT_BluetoothDeviceList.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_BARCODE);
    }
  
	/**
	 * Receives scanner service events on the main thread. Any exception while handling one is
	 * ignored.
	 */
	private Handler bt_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
		    try {
		        switch (msg.what) {
		        
		            case 14: // data read from the scanner
		                byte[] readBuf = (byte[]) msg.obj;
		                // Only the first arg1 bytes are valid. They are decoded with the platform
		                // default charset and trimmed before parsing.
		                String readMessage = new String(readBuf, 0, msg.arg1).trim();
	            		parseMessage(readMessage);
		                break;
			        case 11: // connecting
			        	// The button is disabled while connecting and enabled again on connect,
			        	// failure or loss, so a second connect cannot start meanwhile.
			        	btn_bt.setEnabled(false);
			        	if (progress_bt == null)
					    	progress_bt = new ProgressDialog(context);
			            progress_bt.setMessage(msg.obj.toString());
			            progress_bt.setCancelable(false);
			        	if (!progress_bt.isShowing())
			        		progress_bt.show();
				        break;
			        case 12: // connected
					    if(progress_bt != null){
						    if (progress_bt.isShowing())
						    	progress_bt.cancel();
					    }
					    btn_bt.setEnabled(true);
	        			// The button background shows the link state: btn_on_new while connected,
	        			// btn_generic_new_4 after a failure or loss.
	        			btn_bt.setBackgroundResource(R.drawable.btn_on_new);
	 	            	Utils.toastShort(context, handler, "Dispositivo connesso");
				        break;
			        case 13: // connection failed
					    if(progress_bt != null){
						    if (progress_bt.isShowing())
						    	progress_bt.cancel();
					    }
					    btn_bt.setEnabled(true);
	        			btn_bt.setBackgroundResource(R.drawable.btn_generic_new_4);
	            		if (BTService != null)
	            			BTService.stop();
			        	Utils.toastShort(context, handler, "Dispositivo non connesso ");
				        break;
			        case 15: // connection lost
					    if(progress_bt != null){
						    if (progress_bt.isShowing())
						    	progress_bt.cancel();
					    }
					    btn_bt.setEnabled(true);
	        			btn_bt.setBackgroundResource(R.drawable.btn_generic_new_4);
	            		if (BTService != null)
	            			BTService.stop();
						Utils.toastShort(context, handler, "Connessione persa");
				        break;
		        }
		    }
		    catch (Exception e) {
		    }
        }
    };
	
    private BroadcastReceiver receiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context,Intent intent) {
	    	// The service is stopped only if one exists. Any other action is ignored.
	    	if(intent.getAction().equalsIgnoreCase("it.torrilia.evotracker_gps.BT_SERVICE_DISCONNECT") && BTService != null) {
	    		BTService.stop();
	    	}
	    }
    };

    
    /**
     * Lists pending operations: each row shows the scanned id, green for STATO_PRELIEVO, dark red
     * for STATO_DEPOSITO, and blue for value 2. Other values keep the layout's text colour.
     */
    public class OperazioniAdapter extends ArrayAdapter<Map.Entry<String, Integer>> {
        private final Context context;
        private List<Map.Entry<String, Integer>> values;

        public OperazioniAdapter(Context context,List<Map.Entry<String, Integer>> p_values) {
            super(context, R.layout.list_capigruppo_op_item, p_values);
            this.context = context;
            this.values = p_values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated for each call. convertView is not reused.
            View rowView = inflater.inflate(R.layout.list_capigruppo_op_item, parent, false);
            try {
	            String descrizione = values.get(position).getKey();
	            int stato = values.get(position).getValue();
	            
	            final TextView txt_descrizione = (TextView) rowView.findViewById(R.id.txt_descrizione);
	            txt_descrizione.setText(descrizione);
	            switch (stato) {
	            case STATO_PRELIEVO:
		            txt_descrizione.setTextColor(ContextCompat.getColor(context, R.color.verde_1));
	            	break;
	            case STATO_DEPOSITO:
		            txt_descrizione.setTextColor(ContextCompat.getColor(context, R.color.rosso_scuro));
	            	break;
	            case 2:
		            txt_descrizione.setTextColor(ContextCompat.getColor(context, R.color.blu_1));
	            	break;
	            }
            } catch (Exception e) {
			}
            return rowView;
        }

        /**
         * Only the local list is replaced. The list passed to the superclass is kept, which is why
         * getCount reads values.
         */
        public void setData(List<Map.Entry<String, Integer>> p_values) {
            this.values = p_values;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return values.size();
        }
     
    }
    
    /**
     * Lists the leader's devices, each row showing the JSON "descrizione" and "id". A missing key
     * is swallowed, and the rest of that row keeps its layout text.
     */
    public class DispositiviAdapter extends ArrayAdapter<Map.Entry<String, JSONObject>> {
        private final Context context;
        private List<Map.Entry<String, JSONObject>> values;

        public DispositiviAdapter(Context context,List<Map.Entry<String, JSONObject>> p_values) {
            super(context, R.layout.list_capigruppo_disp_item, p_values);
            this.context = context;
            this.values = p_values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.list_capigruppo_disp_item, parent, false);
            try {
	            Map.Entry<String, JSONObject> item = values.get(position);
	            
	            JSONObject json_disp = item.getValue();

	            ((TextView) rowView.findViewById(R.id.txt_descrizione)).setText(json_disp.getString("descrizione"));
	            ((TextView) rowView.findViewById(R.id.txt_id)).setText(json_disp.getString("id"));
	            
            } catch (Exception e) {
			}
            return rowView;
        }

        /**
         * Swaps the row source and redraws. getCount below reads the same field, so the row count
         * follows the new list.
         */
        public void setData(List<Map.Entry<String, JSONObject>> p_values) {
            this.values = p_values;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return values.size();
        }
    }
}
