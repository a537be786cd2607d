/*
 * Shows a field-report form of typed RapportinoItem rows, lets the operator fill it in, and sends
 * it to a web service or keeps it for later. onCreate picks a mode from the intent extras and
 * starts CaricaRapportinoThread, which loads the rows from the server or the local database into
 * CustomAdapterRapportiniItem, whose row listeners write edits back into the items.
 * TrasmettiRapportinoThread turns the items into a GET URL through getCampi and getUrlRapportino
 * and calls it with GENERIC_WEBSERVICE_CONSUMER; offline modes store or broadcast that URL
 * instead. After a successful send, StampaThread can print the text from getStampaRapp over
 * Bluetooth, waiting on stato_stampante, which mHandler updates.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import it.torrilia.type.Cliente;
import it.torrilia.type.RapportinoItem;

import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Activity that hosts the form; it owns the Bluetooth printer service, the state its three worker
 * threads share, and the adapter behind the list view.
 */
public class AT_Rapportini 
extends Activity {
	/**
	 * Stays null until StampaThread needs a connection; it is replaced by a new
	 * UT_BluetoothService each time the printer is not already connected.
	 */
	private UT_BluetoothService mBTService = null;
	public static final int DIALOG_GENERIC = 8;
	
	// stato stampante: 0 = in corso
    //                  1 = connessa
	//                  2 = connessione non riuscita
	//					3 = disconnessa
	private volatile int stato_stampante = 0;
	
	/**
	 * Message codes handled by mHandler: BT_WRITE sends msg.obj as text to the printer and
	 * BT_DISCONNECT stops the service; each acts only while the service reports a connection.
	 */
	private static final int BT_WRITE = 5;
	private static final int BT_DISCONNECT = 9;
	
	static final int MENU_TX = 1;
	Bundle extras;
	/**
	 * Received from the caller and only passed on, unchanged, in the offline broadcast.
	 */
	Cliente cliente_offline;
	/**
	 * Set by CaricaRapportinoThread once the rows are loaded; the date and time dialogs reach the
	 * same adapter through list.getAdapter().
	 */
	CustomAdapterRapportiniItem ArrAd;
	
	int id_chiamata;
	int id_manutenzione_detail;
	/**
	 * Template id, read from the extras or the id_rapportino_offline preference and then replaced
	 * by the ID_Rapportini_Modello of the first loaded row, so the send URL carries the id the
	 * rows came from.
	 */
	String id_rapportino;
	public DatabaseHelper databaseHelper;
	String desc_rapportino;
	int id_cliente,id_cliente_rap;
	/**
	 * Event key sent as p_Chiave and returned to the caller in the result intents; empty when the
	 * caller did not supply it.
	 */
	String id_ev_rapp;
	/**
	 * Mode flags read in onCreate; together they choose which button appears, where the rows come
	 * from, and whether finishing sends, queues or broadcasts the report.
	 */
	boolean offline,rapportino_offline,manutenzioni_offline,censimento;
	
	byte[] foto;	
	Context context; 
	
	/**
	 * Runs on the main thread and is where the worker threads meet: it writes to and stops the
	 * printer, shows the warning dialogs sent by the row listeners, and turns printer status codes
	 * into toasts and stato_stampante values. Any exception inside is swallowed, so a failed
	 * message leaves the activity running.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
			switch (msg.what) {
			case BT_WRITE:
				if (mBTService.isConnected())
					mBTService.write(msg.obj.toString());
				break;
			case DIALOG_GENERIC:{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Attenzione");
				builder.setMessage(String.valueOf(msg.obj));
				builder.setCancelable(false);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
				    }
				});
				builder.create().show();
				break;
			}
			case BT_DISCONNECT:
				if (mBTService.isConnected())
					mBTService.stop();
				break;
			//notifiche sullo stato della stampante
			case 11:
				Utils.toastShort(context, mHandler, "Connessione alla stampante in corso...");
				break;
			// Codes 12, 13 and 15 set stato_stampante from outside StampaThread; the polling loop
			// in that thread waits until one of these, or a connect error, moves the state off 0.
			case 12:
				Utils.toastShort(context, mHandler, "Stampante connessa");
				stato_stampante = 1;
				break;
			case 13:
				Utils.toastShort(context, mHandler, "Connessione alla stampante non riuscita");
				stato_stampante = 2;
				break;
			case 15:
				Utils.toastShort(context, mHandler, "Stampante disconnessa");
				stato_stampante = 3;
				break;
			default:
				break;
			}
			}catch(Exception ex){
			}
		}
	};
	
	/**
	 * Any failure while reading the extras or building the screen, including a missing extras
	 * bundle, goes to Utils.gestioneEccezioni instead of escaping onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{
		
		setTheme(Global.THEME);
		
		setContentView(R.layout.rapportini);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		context = this;
		
		databaseHelper = DatabaseHelper.getInstance(this);
		
		//carico i dati passati dal bundle
		extras = getIntent().getExtras();
		id_rapportino = extras.getString("id_rapportino");
		
		desc_rapportino = extras.getString("desc_rapportino");
		setTitle(desc_rapportino);
		
		if (extras.containsKey("rapportino_offline")){
			rapportino_offline = extras.getBoolean("rapportino_offline");
		}
		else
			rapportino_offline = false;
		
		if (extras.containsKey("id_cliente")){
			id_cliente = extras.getInt("id_cliente");
		}
		else
			id_cliente = 0;
		
		if (extras.containsKey("id_manutenzione_detail")){
			id_manutenzione_detail = extras.getInt("id_manutenzione_detail");
		}
		else
			id_manutenzione_detail = 0;
		
		// A caller that passes id_ev_rapp names the report by that key alone, so the client and
		// call ids are forced to 0; otherwise they come from the extras (Bundle.getInt yields 0
		// when a key is absent) and the key is empty.
		if (extras.containsKey("id_ev_rapp")){
			id_cliente_rap = 0;
			id_chiamata = 0;
			id_ev_rapp = extras.getString("id_ev_rapp");
		}
		else{
			id_cliente_rap = extras.getInt("id_cliente_rap");
			id_chiamata = extras.getInt("id_chiamata");
			id_ev_rapp = "";
		}
		
		if (extras.containsKey("offline")){
			offline = extras.getBoolean("offline");
		}
		else
			offline = false;
		
		if (extras.containsKey("manutenzioni_offline")){
			manutenzioni_offline = extras.getBoolean("manutenzioni_offline");
		}
		else
			manutenzioni_offline = false;
		
		if (extras.containsKey("cliente_offline")){
			cliente_offline = (Cliente)extras.getSerializable("cliente_offline");
		}
		else
			cliente_offline = null;
		
		if (extras.containsKey("foto")){
			foto = extras.getByteArray("foto");
		}
		else
			foto = null;
		
		if (extras.containsKey("censimento")){
			censimento = extras.getBoolean("censimento");
		}
		
		// Branch order decides the mode: maintenance-offline first, then a stored offline report,
		// then normal online sending, then census online, and any remaining offline case last.
		// Only the online branch shows btn_trasmetti; the others reuse btn_rapportino_offline with
		// different handlers.
		if (manutenzioni_offline){
			Button trasmetti = (Button)findViewById(R.id.btn_rapportino_offline);
			trasmetti.setVisibility(View.VISIBLE);
			trasmetti.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertTerminaRapportinoOffline();
				}
			});
			CaricaRapportino(id_rapportino,rapportino_offline);
		}
		else if (rapportino_offline){
			
			// A stored offline report with no id in the extras falls back to the template id saved
			// by the last server load.
			if ( id_rapportino==null )
				id_rapportino = Utils.getStringPreference(context, "id_rapportino_offline");

			Button trasmetti = (Button)findViewById(R.id.btn_rapportino_offline);
			trasmetti.setVisibility(View.VISIBLE);
			trasmetti.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertTerminaRapportinoOffline();
				}
			});
			CaricaRapportino(id_rapportino,true);
		}
		else if (!offline && !censimento){
			Button trasmetti = (Button)findViewById(R.id.btn_trasmetti);
			trasmetti.setVisibility(View.VISIBLE);
			trasmetti.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertTrasmettiRapportino();
				}
			});
			CaricaRapportino(id_rapportino,false);
		}
		else if (censimento && !offline){
			Button trasmetti = (Button)findViewById(R.id.btn_rapportino_offline);
			trasmetti.setVisibility(View.VISIBLE);
			trasmetti.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertTerminaRapportino();
				}
			});
			CaricaRapportino(id_rapportino,false); //carico il rapportino scaricato dal web service
		} else {
			// Reached when offline is true and no earlier mode matched; rows come from the local
			// database and the button finishes through AlertTerminaRapportino.
			Button trasmetti = (Button)findViewById(R.id.btn_rapportino_offline);
			trasmetti.setVisibility(View.VISIBLE);
			trasmetti.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertTerminaRapportino();
				}
			});
			CaricaRapportino("0",true);
		}
		
		}catch(Exception ex){
			Utils.gestioneEccezioni(context, ex);
		}
	}
	
	/**
	 * Clearing focus fires the focus-lost listeners of the edit fields, which copy their text into
	 * the row items; without it the value still being typed would be missing from getCampi.
	 * runOnUiThread runs the clear at once when already on the main thread and posts it otherwise.
	 */
	protected void clearViewFocus(){
		
		try{
        View currentFocus = getCurrentFocus(); 
        if (currentFocus != null) { runOnUiThread(new Runnable() { public void run() { currentFocus.clearFocus(); }}); }

		}catch(Exception ex){
			Utils.gestioneEccezioni(context, ex);
		}
}
	
	/**
	 * Closing asks first: online mode offers to send, leave or stay, while offline mode offers to
	 * save the report, discard it or stay.
	 */
	@Override
	public void onBackPressed() {
		mHandler.post(new Runnable() { public void run() {	
		
		if (!offline){
			
			//messaggio conferma chiusura
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setTitle("Rapportino");
			builder.setMessage("Uscire senza trasmettere il rapportino?");
			
			// Focus is cleared first so the field still being edited is included in the sent
			// values.
			builder.setNegativeButton("Trasmetti rapportino", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	clearViewFocus();
			    	TrasmettiRapportino();
			        dialog.dismiss();
			    }
			});
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	finish();
					dialog.dismiss();
			    }
			});
			builder.setNeutralButton("Annulla",new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
			    }
			});
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		}
		else{
			
			//messaggio conferma chiusura
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setTitle("Rapportino Offline");
			//dico di confermare il salvataggio
			builder.setMessage("Salvare rapportino?");
			
			// Saving calls RapportinoOffline(false), which builds the URL from the current values
			// and hands it back through the result or the broadcast before the activity closes.
			builder.setPositiveButton("Salva", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	RapportinoOffline(false);
			    	finish();
					dialog.dismiss();
			    }
			});
			builder.setNeutralButton("Annulla",new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
			    }
			});
			// Discarding still goes through RapportinoOffline, but with annulla true the URL stays
			// null, so the caller receives a result without a report URL.
			builder.setNegativeButton("Non salvare",new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	RapportinoOffline(true);
			    	finish();
					dialog.dismiss();
			    }
			});
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		}
		}});
	}
	
	/**
	 * Asks mHandler to stop the printer link; the handler only stops it while the service says it
	 * is connected.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mHandler.obtainMessage(BT_DISCONNECT,0,0).sendToTarget();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add(0, MENU_TX, 1, "Trasmetti Rapportino").setIcon(android.R.drawable.ic_menu_upload);
	    return true;
	}
	
	/**
	 * The menu entry opens the same send confirmation as the online button, whatever mode the
	 * activity is in.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case MENU_TX:
	        	AlertTrasmettiRapportino();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Posting to mHandler runs the focus clear and the dialog on the main thread;
	 * TrasmettiRapportino starts only after the user presses Ok.
	 */
	private void AlertTrasmettiRapportino(){
		mHandler.post(new Runnable() { public void run() {	
		
		//tolgo il focus dal controllo che lo ha in quel momento per poter riprendere il valore
	    clearViewFocus();
	    
	    //messaggio conferma trasmissione
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle("Rapportino");
		builder.setMessage("Trasmettere il rapportino?");
		builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	TrasmettiRapportino();
				dialog.dismiss();
		    }
		});
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
		}});
	}
	
	//messaggio rapportino offline
	private void AlertTerminaRapportinoOffline() {
		//tolgo il focus dal controllo che lo ha in quel momento per poter riprendere il valore
	    mHandler.post(new Runnable() { public void run() {
	    	// The focus clear is posted, so it runs after this method returns and the dialog is
	    	// built, before the user can press Ok.
	    	clearViewFocus(); 	
	    }});
	    
	    //messaggio conferma chiusura
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle("Rapportino");
		builder.setMessage("Terminare il rapportino?");
		builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    // The activity closes only when the URL was stored; if storing throws, it stays open
		    // with the values kept.
		    if(RapportinoOffline()) finish();
				dialog.dismiss();
		    }
		});
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Queues the report for later sending: builds the full send URL with the current client, call
	 * and maintenance ids, writes it to the local database and marks the result OK. Returns false
	 * on any exception.
	 */
	private boolean RapportinoOffline(){
		try{
		String urlRapportino = getUrlRapportino(id_rapportino,id_cliente,id_chiamata,getCampi(),getNumCampi(),id_manutenzione_detail);

		// Maintenance reports are stored together with their call and maintenance-detail ids; all
		// others go to the generic web-service queue.
		if (manutenzioni_offline)
			databaseHelper.inserisciWebServiceManutenzioniOffline(urlRapportino,id_chiamata, id_manutenzione_detail);
		else
			databaseHelper.inserisciGenericWs(urlRapportino);
		setResultOk();
		
		return true;
		}catch(Exception ex){
			return false;
		}
	}

	/**
	 * Result for the caller: the event key plus the original extras bundle, so the caller can tell
	 * which report finished.
	 */
	private void setResultOk() {
		//rimando il risultato al chiamante indicando l'id dell'evento
		Intent returnIntent = new Intent();
		returnIntent.putExtra("id_ev_rapp",id_ev_rapp);
		returnIntent.putExtra("bundle", extras);
		setResult(RESULT_OK,returnIntent);
	}
	
	//messaggio rapportino offline
	private void AlertTerminaRapportino() {
		//tolgo il focus dal controllo che lo ha in quel momento per poter riprendere il valore
	    mHandler.post(new Runnable() { public void run() {
	    	clearViewFocus(); 	
	    }});
	    
	    //messaggio conferma chiusura
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle("Rapportino");
		builder.setMessage("Terminare il rapportino?");
		builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    // Same confirmation as the offline variant, but this path builds the URL from the
		    // saved template id and hands it back instead of storing it.
		    if(RapportinoOffline(false)) finish();
				dialog.dismiss();
		    }
		});
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Hands the report back instead of sending it. In census mode the URL goes only into the
	 * activity result; otherwise it is broadcast together with the offline data, and the same
	 * intent becomes the result. With annulla true the URL stays null. Returns false if anything
	 * throws.
	 */
	private boolean RapportinoOffline(boolean annulla){
		try{

			String urlRapportino=null;
			
			if (!annulla){
				//recupero l'id del rapportino offline salvato
				SharedPreferences preferenze = PreferenceManager.getDefaultSharedPreferences(context);
				// Template id saved by RAPPORTINI_MODELLO_DETAIL_GET_2; "0" when no server load
				// has stored one yet.
				String id_rapportino_offline = preferenze.getString("id_rapportino_offline", "0");
				
				// The constant 543210 and call id 0 are passed as the client and call arguments as
				// they stand, in place of the fields the online send uses.
				urlRapportino = getUrlRapportino(id_rapportino_offline,543210,0,getCampi(),getNumCampi(),id_manutenzione_detail);
			}
		if (censimento){
		
			//setto il risultato di questa pagina come ok in modo che il chiamante capisca che è andato tutto bene
			Intent returnIntent = new Intent();
			//mi passo l'url del rapportino
			returnIntent.putExtra("url_rapportino", urlRapportino);
			returnIntent.putExtra("id_ev_rapp",id_ev_rapp);
			returnIntent.putExtra("bundle", extras);
			setResult(RESULT_OK,returnIntent);
		
		}
		else{
			//inviare broadcast con alcuni dati
			Intent intent = new Intent();
			// Receivers must match this action string; the extras carry the photo bytes, the
			// client object, the URL and the original bundle.
			intent.setAction("it.torrilia.RAPPORTINO_OFFLINE");
			intent.putExtra("offline", offline);
			intent.putExtra("cliente_offline", cliente_offline);
			intent.putExtra("foto", foto);
			intent.putExtra("url_rapportino", urlRapportino);
			intent.putExtra("id_ev_rapp",id_ev_rapp);
			intent.putExtra("bundle", extras);
			sendBroadcast(intent);
			
			//setto il risultato di questa pagina come ok in modo che il chiamante capisca che è andato tutto bene
			setResult(RESULT_OK,intent);
			
		}
		return true;
		}catch(Exception ex){
			return false;
		}
	}
	
	/**
	 * Counts the rows in the list view, sent as p_Numero_Campi; returns -1 if the list cannot be
	 * read.
	 */
	private int getNumCampi(){

				int numCampi = -1;
		
				try{
					ListView lv = (ListView)findViewById(R.id.listview);
					numCampi = lv.getCount();
			
			}catch(Exception ex){
				
			}
			
			return numCampi;
	
	}
	
	/**
	 * The HTTP call blocks, so sending runs on its own thread and reports back through mHandler.
	 */
	private void TrasmettiRapportino(){
			new TrasmettiRapportinoThread().start();
	}
	
	/**
	 * Builds the RAPPORTINI_SET_4 request: scheme and server from Utils, account ids from
	 * preferences, then the given template, client, call and maintenance ids, the field string and
	 * count, and the event key. Returns an empty string if anything throws.
	 */
	private String getUrlRapportino(String id_rapp,int id_cliente_rap,int id_chiamata,String campi,int num_campi,int id_manutenzione_detail){
		StringBuilder builder = new StringBuilder();
			
			try{

		SharedPreferences preferenze = PreferenceManager.getDefaultSharedPreferences(context);
		builder.append(Utils.getHttpMethod(context)+"://"+Utils.getServerWs(context)+"/");
		builder.append("RAPPORTINI_SET_4?");
		builder.append("p_Cliente="+ preferenze.getString("id_cliente", "") +"&");
		builder.append("p_Username=&");
		builder.append("p_Password=&");
		builder.append("p_id_rapportini_modello="+id_rapp+"&");
		builder.append("p_ID_Dispositivo="+ preferenze.getString("id_dispositivo", "") +"&");
		builder.append("p_ID_Operatore="+ String.valueOf(preferenze.getInt("ID_Operatore", 0)) +"&");
		builder.append("p_ID_Cliente_Rap="+id_cliente_rap+"&");
		builder.append("p_ID_Chiamata="+id_chiamata+"&");
		builder.append("p_Note=&");
		builder.append("p_Campi="+campi+"&");
		builder.append("p_Numero_Campi="+num_campi+"&");
		builder.append("p_Chiave="+id_ev_rapp+"&");
		builder.append("p_ID_Manutenzione_Detail=" + String.valueOf(id_manutenzione_detail));
		
		// Only spaces and line feeds are escaped here; field values were already URL-encoded by
		// getCampi, so their spaces are '+' and pass through untouched.
		return builder.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0d");
		
			}catch(Exception ex){
				Utils.gestioneEccezioni(context, ex);
				return "";
			}
	}
	
	/**
	 * Serialises every row into "ID=value;" pairs in list order. On any exception, such as a null
	 * value, it returns the pairs collected so far.
	 */
	public String getCampi(){
		
		String campi = "";
		
		ListView lv = (ListView)findViewById(R.id.listview);
		
		int nlistview = lv.getCount();

		try{

			// Commits the field being edited before the values are read.
			clearViewFocus();

			for(int i=0;i<nlistview;i++){
				RapportinoItem currentItem;
				currentItem = (RapportinoItem)lv.getItemAtPosition(i);
				
				Log.d("rapp",currentItem.ID+" | "+currentItem.Valore);
				
				String valore_temp;
				
				// Every type sends Valore, falling back to Valore_Default when Valore is null,
				// except the read-only label type 3, which sends its Elenco text.
				switch (Integer.parseInt(currentItem.Tipo)) {
				case 0: //testo
					valore_temp = (currentItem.Valore!=null) ? currentItem.Valore : currentItem.Valore_Default;
					break;
				case 1: //numerico
					valore_temp = (currentItem.Valore!=null) ? currentItem.Valore : currentItem.Valore_Default;
					break;
				case 2: //si/no
					valore_temp = (currentItem.Valore!=null) ? currentItem.Valore : currentItem.Valore_Default;
					break;
				case 3: //etichetta solo con dati reali
					valore_temp = currentItem.Elenco;
					break;
				case 4: //menu a tendina
					valore_temp =(currentItem.Valore!=null) ? currentItem.Valore : currentItem.Valore_Default;
					break;
				case 5: //DateTime
					valore_temp = (currentItem.Valore!=null) ? currentItem.Valore : currentItem.Valore_Default;
					break;
				case 6: //Linea di separazione
					valore_temp = (currentItem.Valore!=null) ? currentItem.Valore : currentItem.Valore_Default;
					break;
				case 7: //Time
					valore_temp = (currentItem.Valore!=null) ? currentItem.Valore : currentItem.Valore_Default;
					break;
				case 8: //PartitaIva (con controllo)
					valore_temp = (currentItem.Valore!=null) ? currentItem.Valore : currentItem.Valore_Default;
					break;
				default: //testo
					valore_temp = (currentItem.Valore!=null) ? currentItem.Valore : currentItem.Valore_Default;
					break;
				}
				
				// '=' and ';' are removed before encoding because they delimit the pairs; for
				// example ID 17 with value "a=b c" becomes "17=ab+c;".
				campi += currentItem.ID + "=" + URLEncoder.encode(valore_temp.replace("=", "").replace(";", ""), "UTF-8") + ";";

			}
			return campi;
		}catch(Throwable tr){
			return campi;
		}
	}
	
	/**
	 * Builds the printed receipt: the title, then each row padded to MAXCHARPERLINE characters and
	 * followed by a dashed rule, all with CRLF line ends. On an exception it returns what was
	 * built so far, without the closing blank lines.
	 */
	public String getStampaRapp(){
		
		String campi = "";
		
		ListView lv = (ListView)findViewById(R.id.listview);
		
		int nlistview = lv.getCount();

		// Printer line width in characters, from the caratteri_stampante_bt preference, default
		// 23.
		int MAXCHARPERLINE = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("caratteri_stampante_bt", "23"));
		
		try{

			campi = desc_rapportino + "\r\n" + "\r\n";
			
			for(int i=0;i<nlistview;i++){
				RapportinoItem currentItem;
				currentItem = (RapportinoItem)lv.getItemAtPosition(i);
				
				String valore_temp;
				
				switch (Integer.parseInt(currentItem.Tipo)) {
				case 6: //Linea di separazione
					// Separator rows print their caption only when it is not empty; the dashed
					// rule is still added below.
					if (!currentItem.Elenco.equals(""))
					campi += currentItem.Elenco + "\r\n";
					break;
				case 3: //etichetta solo con dati reali
					campi += currentItem.Etichetta + "\r\n" + currentItem.Elenco + "\r\n";
					break;
				case 2: //si/no
					valore_temp = (currentItem.Valore!=null) ? currentItem.Valore : currentItem.Valore_Default;
					// Checkbox rows print X when the stored value is "1" and nothing otherwise.
					if (valore_temp.equals("1"))
						valore_temp = "X";
					else
						valore_temp = "";
					// Right-aligns the mark in the space left after the label and a blank: at
					// width 23 with label "Firma", padSinistra(17, "X") gives 16 spaces and X, so
					// the line is exactly 23 characters.
					campi += currentItem.Etichetta + " " + padSinistra(MAXCHARPERLINE-(currentItem.Etichetta.length()+1), valore_temp) + "\r\n";
					break;
				default: //testo, numerico, menu a tendina, DateTime, Time, PartitaIva
					valore_temp = (currentItem.Valore!=null) ? currentItem.Valore : currentItem.Valore_Default;
					
					// When label, space and value exceed the width, the label gets its own padded
					// line and the value goes on the next; a 10-character label with a
					// 20-character value (31 > 23) prints as the label plus 13 spaces, then the
					// value.
					if ( (currentItem.Etichetta + " " + valore_temp).length() > MAXCHARPERLINE ){
						campi += currentItem.Etichetta + padSinistra(MAXCHARPERLINE-currentItem.Etichetta.length(), "") + "\r\n" + valore_temp + "\r\n";
					}else{
						// Pads between label and value so the value ends at the right edge: label
						// "Ore" and value "2" at width 23 give 3 + 19 spaces + 1 = 23 characters.
						campi += currentItem.Etichetta + String.format("%" + String.valueOf(MAXCHARPERLINE-(currentItem.Etichetta.length()+valore_temp.length())) + "s", "") + valore_temp + "\r\n";
					}
					
				}
				
				// A blank string of the line width with its spaces turned into dashes, e.g. 23
				// dashes.
				campi += String.format("%" + String.valueOf(MAXCHARPERLINE) + "s", "").replace(" ", "-") + "\r\n";

			}
			
			return campi + "\r\n" + "\r\n";

		}catch(Throwable tr){
			return campi;
		}
	}
	
	/**
	 * Right-aligns testo in a field of larghezza characters; zero returns testo as it is instead
	 * of building a "%0s" pattern.
	 */
	private String padSinistra(int larghezza, String testo){
		return (larghezza == 0) ? testo : String.format("%" + String.valueOf(larghezza) + "s", testo);
	}
	
	/**
	 * Percent-escapes #, +, &, space and line feed in that order, with the line feed written as
	 * %0d like the URL builders. A null input gives an empty string.
	 */
	public String RV_URL(String url_temp){
		
		try
		{url_temp = url_temp.replace("#", "%23");
		url_temp = url_temp.replace("+", "%2B");
		url_temp = url_temp.replace("&", "%26");
		url_temp = url_temp.replace(" ", "%20");
		url_temp = url_temp.replace(String.valueOf((char) 10), "%0d");}
		catch (Exception e) {
			url_temp="";
		}
		return url_temp;
	}
	
	/**
	 * Starts the loader thread with the offline flag; the thread reads the template id from the
	 * id_rapportino field.
	 */
	private void CaricaRapportino(String id_rapp, boolean offline){
		new CaricaRapportinoThread(offline).start();
	}
	
	//1° THREAD : Carico Rapportino
		public class CaricaRapportinoThread extends Thread{

			ArrayList<RapportinoItem> l_array = new ArrayList<RapportinoItem>();
			ProgressDialog progress;
			boolean offline;
			
			public CaricaRapportinoThread(boolean offline){
	             this.offline = offline;
			}
			
			/**
			 * Shows a progress dialog, fetches the rows, attaches the adapter on the main thread
			 * and wires the date and time pickers; the finally block dismisses the dialog even
			 * when loading fails.
			 */
			@Override
			public void run() {
				try {
					
					runOnUiThread(new Runnable() { public void run() {
				        progress = ProgressDialog.show(context, "", 
					            "Caricamento rapportino...");
					}});

					// Online loads also refresh the local copy of the template; offline loads read
					// the whole stored template when the id is empty, or the rows for that id
					// otherwise.
					if (!offline)
						l_array = RAPPORTINI_MODELLO_DETAIL_GET_2(id_rapportino,id_manutenzione_detail);
					else{
						if (manutenzioni_offline)
							l_array = RAPPORTINI_MODELLO_DETAIL_GET_DB_NEW(id_rapportino);
						else if ( id_rapportino.equalsIgnoreCase("") )
							l_array = RAPPORTINI_MODELLO_DETAIL_GET_DB();
						else
							l_array = RAPPORTINI_MODELLO_DETAIL_GET_DB_NEW(id_rapportino);
					}

					// Keeps the template id in step with the loaded rows; with no rows it is left
					// unchanged.
					if (l_array.size()>0)
						id_rapportino = l_array.get(0).ID_Rapportini_Modello;
					
					final ListView list = (ListView)findViewById(R.id.listview);
					
					list.setItemsCanFocus(true);
					
					// The adapter is built on this worker thread but only attached to the list
					// inside runOnUiThread.
					ArrAd = new CustomAdapterRapportiniItem(context,R.layout.rapportini_item,l_array,list);

					runOnUiThread(new Runnable() { public void run() {
						list.setAdapter(ArrAd);
					}});
					
					// Only DateTime (5) and Time (7) rows react to taps; the other types edit
					// through their own widgets set up in getView.
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void  onItemClick(AdapterView<?> parent, View view, final int position, long id){
							
							final RapportinoItem currentItem;
							
							currentItem = (RapportinoItem)parent.getItemAtPosition(position);
								
							switch (Integer.parseInt(currentItem.Tipo)) {
							case 0: //testo
								break;
							case 1: //numerico
								break;
							case 2: //si/no
								break;
							case 3: //etichetta solo con dati reali
								break;
							case 4: //menu a tendina
								break;
							case 5:{ //DateTime
								
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle(currentItem.Etichetta);
								
								DatePicker dp = new DatePicker(context);
								
								if(Build.VERSION.SDK_INT >= 11){
									dp.setCalendarViewShown(false);
								}
								
								int day_temp = 0,month_temp = 0,year_temp = 0;
								
								// An empty stored value opens the picker on today; otherwise the
								// text is split as day/month/year and the month is made zero-based
								// for the picker, so month 3 in the text becomes index 2.
								if ( currentItem.Valore_Default.equals("") ){
									Date dt = new Date(System.currentTimeMillis());
									year_temp = dt.getYear()+1900;
									month_temp = dt.getMonth();
									day_temp = dt.getDate();
								}
								else{
									String[] data_ora = currentItem.Valore_Default.split("/");
									year_temp=Integer.parseInt(data_ora[2]);
									month_temp=Integer.parseInt(data_ora[1])-1;
									day_temp=Integer.parseInt(data_ora[0]);
								}
								
								
								try{
									// A date the picker rejects is ignored here, leaving the
									// picker on its own default.
									dp.init(year_temp, month_temp, day_temp, null);
								}catch(Exception ex){
									
								}
								
								builder.setView(dp);
								
								builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {
								        dialog.dismiss();
								    }
								});
								builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int id) {
								    	
								    	// Stores the choice as two-digit day and month followed by
								    	// the year, copies it into Valore, then makes the adapter
								    	// redraw so the row text updates.
								    	currentItem.Valore_Default = String.format("%02d",dp.getDayOfMonth()) + "/" + String.format("%02d",dp.getMonth()+1) + "/" + String.valueOf(dp.getYear());
								    	
								    	currentItem.Valore = currentItem.Valore_Default;
								    	
										((CustomAdapterRapportiniItem)list.getAdapter()).SetItem(position, currentItem);
										
										((CustomAdapterRapportiniItem)list.getAdapter()).notifyDataSetChanged();
										
								    	dialog.dismiss();
								    }
								});
								builder.setCancelable(true);
								AlertDialog alert = builder.create();
								alert.show();
								break;
							}
							case 6: //Linea di separazione
								break;
							case 7:{ //Time
								
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle(currentItem.Etichetta);
								
								final TimePicker tp = new TimePicker(context);
								
								tp.setIs24HourView(true);
								int hour_temp = 0,minute_temp = 0;
								
								// Same pattern as the date row with "HH:mm" text: a stored "9:5"
								// opens the picker at 09:05 and is saved back as "09:05".
								if ( currentItem.Valore_Default.equals("") ){
									Date dt = new Date(System.currentTimeMillis());
									hour_temp = dt.getHours();
									minute_temp = dt.getMinutes();
								}
								else{
									String[] data_ora = currentItem.Valore_Default.split(":");
									hour_temp=Integer.parseInt(data_ora[0]);
									minute_temp=Integer.parseInt(data_ora[1]);
								}
								
								try{
									tp.setCurrentHour(hour_temp);
									tp.setCurrentMinute(minute_temp);
								}catch(Exception ex){
									
								}
								
								builder.setView(tp);
								
								builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {
								        dialog.dismiss();
								    }
								});
								builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int id) {
								    	
								    	currentItem.Valore_Default = String.format("%02d",tp.getCurrentHour()) + ":" + String.format("%02d",tp.getCurrentMinute());

								    	currentItem.Valore = currentItem.Valore_Default;
								    	
										((CustomAdapterRapportiniItem)list.getAdapter()).SetItem(position, currentItem);
										
								    	dialog.dismiss();
								    	
								    	((CustomAdapterRapportiniItem)list.getAdapter()).notifyDataSetChanged();
								    }
								});
								builder.setCancelable(true);
								AlertDialog alert = builder.create();
								alert.show();
								break;
							}
							case 8://PartitaIva (con controllo)
								break;
							default: //testo
								break;
							}
										
						}
					});

				}catch(Exception ex){

				}finally{
					
					// Closes the loading dialog on every path, including a load that fails before
					// the adapter is attached.
					runOnUiThread(new Runnable() { public void run() {
						progress.cancel();
				}});

				}
			}
		}
		
		//2° THREAD : TrasmettiRapportino
		public class TrasmettiRapportinoThread extends Thread{

			/**
			 * State shared between run and its finally block: the message to show, whether the
			 * send succeeded, and the URL to archive on failure.
			 */
			ProgressDialog progress;
			String msg = "";
			boolean chiudi = false;
			String url = "",ret = "";
			
			@Override
			public void run() {
				
				try {
					
					mHandler.post(new Runnable() { public void run() {
				        progress = ProgressDialog.show(context, "", 
					            "Trasmissione del rapportino in corso...");
					}});

					//in caso di errore l'url restituito serve per archiviare il rapportino
					 ret = GENERIC_WEBSERVICE_CONSUMER(getUrlRapportino(id_rapportino,id_cliente_rap,id_chiamata,getCampi(),getNumCampi(),id_manutenzione_detail));
					
					// The consumer returns exactly "OK" on success; any other text means failure
					// and carries the error and the URL joined by %%.
					if (ret.equals("OK")){
						msg = "Rapportino inviato";
						
						setResultOk();
						
						chiudi = true;
					}
					else{
						// Splits "error%%url" into the message for the dialog and the URL that
						// "Trasmetti più tardi" archives.
						msg = ret.split("%%")[0];
						url = ret.split("%%")[1];
						chiudi = false;
					}

				}catch(Exception ex){
					Utils.gestioneEccezioni(context, ex);
					msg = ex.toString();
					chiudi = false;
				}finally{
					
					// Runs on the main thread after the send: on success it offers a receipt print
					// when a printer is paired and otherwise closes; on failure it asks whether to
					// archive, retry or stay.
					mHandler.post(new Runnable() { public void run() {
						progress.cancel();

						if (chiudi){
							Utils.toastShort(context, mHandler, msg);
							
							// A non-empty stampante_associata preference means a printer address
							// is saved; printing starts a StampaThread with the receipt text from
							// getStampaRapp.
							if (!PreferenceManager.getDefaultSharedPreferences(context).getString("stampante_associata", "").equals("")){
								//propongo la stampa del rapportino se c'è una stampante associata
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								
								builder.setTitle("Stampa ricevuta");
								builder.setMessage("E' stata trovata una stampante associata. Stampare il rapportino?");
								builder.setPositiveButton("Stampa", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {
								    	new StampaThread(getStampaRapp()).start();
								        dialog.dismiss();
								    }
								});
								builder.setNegativeButton("Non stampare", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int id) {
								    	finish();
										dialog.dismiss();
								    }
								});
								builder.setCancelable(false);
								AlertDialog alert = builder.create();
								alert.show();
							}
							else finish();
						}
						else{
						//chiedere se archiviare il rapportino o riprovare subito
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						
						builder.setTitle("Rapportino");
						builder.setMessage("Trasmissione del rapportino non riuscita:\r\n" + msg);
						// Archiving stores the failed URL locally and still reports OK to the
						// caller before closing.
						builder.setNegativeButton("Trasmetti più tardi", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	archiviaRapportino(url);
						        dialog.dismiss();
						        finish();
						    }
						});
						// Retrying starts a fresh send thread, which rebuilds the URL from the
						// current field values.
						builder.setPositiveButton("Trasmetti ora", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int id) {
						    	TrasmettiRapportino();
								dialog.dismiss();
						    }
						});
						builder.setNeutralButton("Annulla",new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
						    }
						});
						
						builder.setCancelable(false);
						AlertDialog alert = builder.create();
						alert.show();
					}
					}});
				}
			}
		}
		
		//chiama il web service: restituisce OK oppure l'errore seguito da %% e dall'url
		private String GENERIC_WEBSERVICE_CONSUMER(String url){
			// Performs a GET with the configured timeouts, parses the XML reply and returns the
			// text of the root element's first child, e.g. "OK" from <string>OK</string>. Anything
			// other than "OK", including an exception text, gets "%%" and the URL appended.
			HttpURLConnection urlConnection = null;
			String GeneralReturn = "";
			//variabili x recuperare i risultati dall'xml
			DocumentBuilderFactory factory;
			Document doc_funzioni;

			try {
				URL url_ws;
				
				url_ws= new URL(url);
				
				urlConnection = (HttpURLConnection) url_ws.openConnection();
				
				//imposto timeout risposte
				urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
				urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
				
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.setDoInput(true);
				urlConnection.connect();
				
				factory = DocumentBuilderFactory.newInstance(); DocumentBuilder builder;
				builder = factory.newDocumentBuilder();
							
				//legge il risultato xml
				doc_funzioni = builder.parse(urlConnection.getInputStream());
				
				GeneralReturn =   doc_funzioni.getFirstChild().getFirstChild().getNodeValue().toString() ;
			
			} catch (Exception e) {
				
				try{
					GeneralReturn = e.toString();//restituisce l'errore
				}catch(Exception ex1){
					GeneralReturn = ex1.toString();//restituisce l'errore
				}
			
			} catch (Throwable tr) {
				
			}finally{
				if (urlConnection != null) urlConnection.disconnect();
				// Appending the URL here means every non-OK return can be split on %% into a
				// message and a URL, even an empty message.
				if(!GeneralReturn.equals("OK")){
					GeneralReturn = GeneralReturn + "%%" + url;//aggiungo al valore di ritorno l'url su cui sono andato in errore
				}
			}
			
			return GeneralReturn;
		}
		
		/**
		 * Stores the URL for later sending and reports success to the caller; the dialog that
		 * calls this closes the activity.
		 */
		public void archiviaRapportino(String url_temp){
			
			//archiviare il rapportino ora
			databaseHelper.inserisciRapportino(url_temp);
			//restituire il risultato corretto
			setResultOk();
		}
		
		
		
		// funzione caricamento rapportino dal database
				private ArrayList<RapportinoItem> RAPPORTINI_MODELLO_DETAIL_GET_DB(){
					// Reads every row of the stored offline template; on any error the list is
					// emptied, so callers get no rows rather than a partial form.
					ArrayList<RapportinoItem> result = new ArrayList<RapportinoItem>();

					try{
					
					Cursor c = databaseHelper.getRapportinoOffline();
					
					try {
						
						while (c.moveToNext()) {

						// Cursor column 0 is not read; columns 1 to 9 follow the same order as the
						// server parser: ID, template id, label, type, list, default, colour,
						// ordering and enable flag.
						result.add(new RapportinoItem(
								
								c.getString(1),
								c.getString(2),
								c.getString(3),
								c.getString(4),
								c.getString(5),
								c.getString(6),
								c.getString(7),
								c.getInt(8),
								c.getInt(9)//id_flag
													
									));
							
						 	
						}
					}
					finally {
						 c.close();
						}
					   
					}catch(Exception ex){
						result.clear();
					}
					return result;
				}
		
		// funzione caricamento rapportino dal database
		private ArrayList<RapportinoItem> RAPPORTINI_MODELLO_DETAIL_GET_DB_NEW(String id_ev){
			// Same column mapping as RAPPORTINI_MODELLO_DETAIL_GET_DB, limited to the rows
			// DatabaseHelper returns for the given id.
			ArrayList<RapportinoItem> result = new ArrayList<RapportinoItem>();

			try{
			
			Cursor c = databaseHelper.getRapportiniDetailOffline(id_ev);
			
			try {
				
				while (c.moveToNext()) {

				result.add(new RapportinoItem(
						
						c.getString(1),
						c.getString(2),
						c.getString(3),
						c.getString(4),
						c.getString(5),
						c.getString(6),
						c.getString(7),
						c.getInt(8),
						c.getInt(9)//id_flag
											
							));
					
				 	
				}
			}
			finally {
				 c.close();
				}
			   
			}catch(Exception ex){
				result.clear();
			}
			return result;
		}
		
	//webservice nuovo carico detail
	private ArrayList<RapportinoItem> RAPPORTINI_MODELLO_DETAIL_GET_2(String rapportino,int id_manutenzione_detail){
					
	// Downloads the template rows for the given id and maintenance detail, saves that id as
	// id_rapportino_offline, and, when the reply has a NewDataSet, replaces the local offline
	// template with the new rows. A network or parse error returns the rows parsed so far,
	// possibly none.
	ArrayList<RapportinoItem> result = new ArrayList<RapportinoItem>();
		
		try{
		SharedPreferences preferenze = PreferenceManager.getDefaultSharedPreferences(context);
		
		StringBuilder builder = new StringBuilder();
		builder.append(Utils.getHttpMethod(context)+"://"+Utils.getServerWs(context)+"/");
		builder.append("RAPPORTINI_MODELLO_DETAIL_GET_2?");
		builder.append("p_Cliente="+ preferenze.getString("id_cliente", "") +"&");
		builder.append("p_Username=&");
		builder.append("p_Password=&");
		builder.append("p_ID_Rapportini_Modello="+rapportino+"&");
		builder.append("p_id_manutenzione_detail="+String.valueOf(id_manutenzione_detail));
		
		//salvo l'id del rapportino offline
		preferenze.edit().putString("id_rapportino_offline", rapportino).commit();
		
		//invio richiesta al server
		String url = builder.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0d");
		
		HttpURLConnection urlConnection = null;
		
		try {
			
			URL url_ws;
			
			url_ws= new URL(url);
			
			urlConnection = (HttpURLConnection) url_ws.openConnection();
			
			//imposto timeout risposte
			urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
			urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
			
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();
			
			DocumentBuilderFactory factory;
			Document doc_funzioni;
				
				factory = DocumentBuilderFactory.newInstance(); DocumentBuilder builder2;
				builder2 = factory.newDocumentBuilder();
							
				//legge il risultato xml
				doc_funzioni = builder2.parse(urlConnection.getInputStream());
			
				
				// A reply without NewDataSet leaves the stored template untouched; with one, the
				// table is cleared before the first row is inserted.
				if (doc_funzioni.getElementsByTagName("NewDataSet").item(0)!=null){
					
				 		NodeList nodelist_funzioni = doc_funzioni.getElementsByTagName("NewDataSet").item(0).getChildNodes();
					
					//svuoto la tabella db prima di salvare i nuovi dati
				 	databaseHelper.deleteAllRapportinoOffline();
					
					for (int i=0; i < nodelist_funzioni.getLength(); i++) {

						// Only RAPPORTINI_MODELLO_DETAIL children count as rows; whitespace text
						// nodes and other elements are skipped.
						if (nodelist_funzioni.item(i).getNodeName().equals("RAPPORTINI_MODELLO_DETAIL"))
						{

							NodeList cliente_attr = nodelist_funzioni.item(i).getChildNodes();
							
							String ID = "", ID_Rapportini_Modello = "",Etichetta = "",Tipo = "",Elenco = "",Valore_Default = "",Colore = "";
							int Ordinamento = 0;
							int id_flag_enable = 0;
							
							
							for (int x=0; x < cliente_attr.getLength(); x++) {
							
								//*1****************ID******************
									if (cliente_attr.item(x).getNodeName().equals("ID"))
									{
										// ID, the template id and id_flag_enable must have text:
										// an empty element throws, and the outer catch returns the
										// rows parsed before it.
										ID = cliente_attr.item(x).getFirstChild().getNodeValue();
									}
								//*2****************ID_Rapportini_Modello******************
									else if (cliente_attr.item(x).getNodeName().equals("ID_Rapportini_Modello"))
									{
										ID_Rapportini_Modello = cliente_attr.item(x).getFirstChild().getNodeValue();
									}
								//*3********Etichetta
									else if (cliente_attr.item(x).getNodeName().equals("Etichetta"))
									{
										if (cliente_attr.item(x).hasChildNodes())
										Etichetta = cliente_attr.item(x).getFirstChild().getNodeValue();
								}
								//*4**********Tipo
									else if (cliente_attr.item(x).getNodeName().equals("Tipo"))
									{
										if (cliente_attr.item(x).hasChildNodes())
										Tipo = cliente_attr.item(x).getFirstChild().getNodeValue();
								}
								//*5**********Elenco
									else if (cliente_attr.item(x).getNodeName().equals("Elenco"))
									{
										if (cliente_attr.item(x).hasChildNodes())
										Elenco = cliente_attr.item(x).getFirstChild().getNodeValue();
								}
								//*6**********Valore_Default
									else if (cliente_attr.item(x).getNodeName().equals("Valore_Default"))
									{
										if (cliente_attr.item(x).hasChildNodes())
										Valore_Default = cliente_attr.item(x).getFirstChild().getNodeValue();
								}
								//*7**********Colore
									else if (cliente_attr.item(x).getNodeName().equalsIgnoreCase("Colore"))
									{
										if (cliente_attr.item(x).hasChildNodes())
											Colore = cliente_attr.item(x).getFirstChild().getNodeValue();
								}
								//*8**********Ordinamento
									else if (cliente_attr.item(x).getNodeName().equalsIgnoreCase("Ordinamento"))
									{
										// Ordinamento must be an integer; other text throws with
										// the same effect.
										if (cliente_attr.item(x).hasChildNodes())
											Ordinamento = Integer.parseInt(cliente_attr.item(x).getFirstChild().getNodeValue());
								}
								//*9**********id_flag_enable
									else if (cliente_attr.item(x).getNodeName().equalsIgnoreCase("id_flag_enable"))
									{
											id_flag_enable = Integer.parseInt(cliente_attr.item(x).getFirstChild().getNodeValue());
									}
								}
							
							//a questo punto salvare in db il rapportino offline
							if (!ID.equals("")){
									// Rows without an ID are dropped; kept rows go both to the
									// result and to the local table, the latter without
									// id_flag_enable.
									result.add(new RapportinoItem(
											
												ID,
												ID_Rapportini_Modello,
												Etichetta,
												Tipo,
												Elenco,
												Valore_Default,
												Colore,
												Ordinamento,
												id_flag_enable));
														
												databaseHelper.inserisciRapportinoOffline(ID, ID_Rapportini_Modello, Etichetta, Tipo, Elenco, Valore_Default, Colore, Ordinamento);
												
								 }
							}
						
						
					   }
					
				}
					

		} catch (Exception e) {
		} finally {
			if (urlConnection != null) urlConnection.disconnect();
		}
		
		}catch(Exception ex){
		}

		
		return result;
		
	}
	
	/**
	 * Row adapter: each row shows only the widget matching its Tipo and writes user edits straight
	 * into its RapportinoItem, which getCampi and getStampaRapp later read through the list view.
	 */
	public class CustomAdapterRapportiniItem 
	extends ArrayAdapter<RapportinoItem> {
		
		int textViewResourceId; Context context;
		ArrayList<RapportinoItem> l_array = new ArrayList<RapportinoItem>();
		ListView list;
		
		public CustomAdapterRapportiniItem(Context context, 
				int textViewResourceId, 
				ArrayList<RapportinoItem> l_array, ListView list) { 
			
			super(context, textViewResourceId, l_array);
			// ArrayList.clone is shallow, so this copy and the adapter's own list hold the same
			// RapportinoItem objects, and edits made through either are seen by both.
			this.l_array = (ArrayList<RapportinoItem>)l_array.clone();
			this.textViewResourceId = textViewResourceId;
			this.context = context;
			this.list = list;
		}
		
		/**
		 * Replaces the item only in the copy that getView reads; the picker dialogs pass the same
		 * object back, so both lists keep matching.
		 */
		public void SetItem(int pos, RapportinoItem new_item){
			l_array.set(pos, new_item);
		}
		
		/**
		 * Reuses convertView when given, hides every widget, then shows and fills only the ones
		 * for the row's type; a row whose Valore is still null gets it from Valore_Default, or
		 * from Elenco for type 3.
		 */
		@Override 
		public View getView(final int position, View convertView, 
				ViewGroup parent) { 
			
			View v = convertView; if (v == null) {
				
				LayoutInflater inflater = getLayoutInflater();
				v = inflater.inflate(textViewResourceId, parent, false);
			}

			final RapportinoItem currentItem;
			currentItem = (RapportinoItem)l_array.get(position);

			TextView tv1 = (TextView)v.findViewById(R.id.txt_etichetta);
			tv1.setText(currentItem.Etichetta);
			tv1.setVisibility((currentItem.Etichetta.trim().equals("")) ? View.GONE : View.VISIBLE);
			
			// An empty Colore uses dark grey; a non-empty one must be a colour string that
			// Color.parseColor accepts.
			if (currentItem.Colore.equals(""))
				tv1.setTextColor(Color.parseColor("#333333"));
			else
				tv1.setTextColor(Color.parseColor(currentItem.Colore));
			
			final EditText et1 = (EditText)v.findViewById(R.id.editText);
			// Everything is hidden first because a reused row may still show the widgets of a
			// different type.
			et1.setVisibility(View.GONE);
			
			final CheckBox chk1 = (CheckBox)v.findViewById(R.id.checkBox);
			chk1.setVisibility(View.GONE);
			
			final TextView tv2 = (TextView)v.findViewById(R.id.txt_note);
			tv2.setVisibility(View.GONE);
			
			final Spinner sp1 = (Spinner)v.findViewById(R.id.spinner);
			sp1.setVisibility(View.GONE);
			
			final LinearLayout ll1 = (LinearLayout)v.findViewById(R.id.ll_separatore);
			ll1.setVisibility(View.GONE);
			
			final LinearLayout ll3 = (LinearLayout)v.findViewById(R.id.linearLayout1);
			ll3.setVisibility(View.VISIBLE);
			
			final TextView tv3 = (TextView)v.findViewById(R.id.txt_separatore);
			tv3.setVisibility(View.GONE);
			
			final TextView tv4 = (TextView)v.findViewById(R.id.txt_data);
			tv4.setVisibility(View.GONE);
			
			switch (Integer.parseInt(currentItem.Tipo)) {
			case 0: //testo
				et1.setVisibility(View.VISIBLE);
				et1.setRawInputType(1);
				et1.setText(currentItem.Valore_Default);
				
				// Text is committed only when the field loses focus, into both Valore and
				// Valore_Default, so a redraw of the row keeps what was typed.
				et1.setOnFocusChangeListener(new View.OnFocusChangeListener(){
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
				        if (!hasFocus) {
				        	
				        	EditText et_txt = (EditText)v;
				        	
				        	currentItem.Valore = et_txt.getText().toString();
				        	
				        	currentItem.Valore_Default = currentItem.Valore;
				            
				        	Log.d("rapp",String.valueOf(position) + " | "+currentItem.Valore);
				        }
					}
					
				});
				
				
				currentItem.Valore = (currentItem.Valore!=null) ? currentItem.Valore : currentItem.Valore_Default; 
				break;
			case 1: //numerico
				
				et1.setVisibility(View.VISIBLE);
				et1.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
				et1.setText(currentItem.Valore_Default);
				
				// On leaving a numeric field, empty or unchanged text is ignored; otherwise a
				// comma is read as a decimal point, the number is clamped to the limits in Elenco,
				// normalised and written back. Non-numeric text shows a warning and restores the
				// last stored value. Gaining focus selects all text so it can be overwritten.
				et1.setOnFocusChangeListener(new View.OnFocusChangeListener(){
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
				        if (!hasFocus) {
				        	
				        	EditText et_txt = (EditText)v;
				        	
				        	if ( !et_txt.getText().toString().equals("") && !et_txt.getText().toString().equals(currentItem.Valore) ){
				        		
				        		if (isDouble(et_txt.getText().toString().replace(",", "."))){
				        			
				        			double val = Double.parseDouble(et_txt.getText().toString().replace(",", "."));
				        			
				        			String elenco = currentItem.Elenco;
				        			
				        			//Elenco contiene i limiti "min;max"
				        			if (!elenco.equals("")){
				        			
				        				// Elenco holds "min;max" and either side may be empty;
				        				// without a ';' both limits stay at ±999999999.
				        				double min = -999999999,max = 999999999;
			        					
				        				if ( elenco.contains(";") ){
				        					
				        				String[] limiti = elenco.split(";");
				        				
				        				if ( limiti.length > 0 && !limiti[0].trim().equals("") )
				        					min = Double.parseDouble(limiti[0].trim());
				        				
				        				if ( limiti.length > 1 && !limiti[1].trim().equals("") )
					        				max = Double.parseDouble(limiti[1].trim());
				        				
				        				}
					        			
					        			// Values below min are raised to min, with a warning sent
					        			// through mHandler as DIALOG_GENERIC.
					        			if (val < min){
					        				
					        				String val_txt = String.valueOf(min);
					        				
			        						if (val_txt.endsWith(".0"))
				        						val_txt = val_txt.replace(".0", "");
			        						
					        				val = min;
					        				
						     	            Message msg = mHandler.obtainMessage(DIALOG_GENERIC,0, 0, "Il valore deve essere maggiore o uguale a "+val_txt);
						        			msg.sendToTarget();
					        			}
					        			
					        			// With Elenco "0;100", entering 150 sets val to 100 and
					        			// warns "minore o uguale a 100", the ".0" having been cut
					        			// from "100.0".
					        			if (val > max){
					        				
					        				String val_txt = String.valueOf(max);
					        				
			        						if (val_txt.endsWith(".0"))
				        						val_txt = val_txt.replace(".0", "");

					        				val = max;
					        				
						     	            Message msg = mHandler.obtainMessage(DIALOG_GENERIC,0, 0, "Il valore deve essere minore o uguale a "+val_txt);
						        			msg.sendToTarget();
					        			}
				        				
				        			}
				        			
				        			// Whole numbers drop their ".0": "2,0" becomes "2", while
				        			// "2,5" is stored as "2.5".
				        			String val_txt = String.valueOf(val);
			        				
			        				if (val_txt.endsWith(".0"))
			    		        		val_txt = val_txt.replace(".0", "");
			        				
			        				currentItem.Valore = val_txt;
			    		        	currentItem.Valore_Default = currentItem.Valore;
			    		        	Log.d("rapp",String.valueOf(position) + " | "+currentItem.Valore);
			        				
									et1.setText(currentItem.Valore_Default);
									
			        			}
				        		else{

				        			Message msg = mHandler.obtainMessage(DIALOG_GENERIC,0, 0, "Il valore deve essere numerico");
				        			msg.sendToTarget();
				        			
									et1.setText(currentItem.Valore_Default);
				        			
				        		}
				        			
				        	}
				        	
				        }
				        else{
				        	
				        	EditText et_txt = (EditText)v;
				        	
				        	et_txt.setSelectAllOnFocus(true);
				        	et_txt.selectAll();
							
						}
					}
					
				});
				
				
				currentItem.Valore = (currentItem.Valore!=null) ? currentItem.Valore : currentItem.Valore_Default;
				break;
			case 2: //si/no

				chk1.setVisibility(View.VISIBLE);
				chk1.setText("");
				chk1.setChecked((currentItem.Valore_Default.equals("1")));
				// The checkbox writes "1" or "0"; its initial state comes from Valore_Default
				// being "1".
				chk1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					    boolean checked = ((CheckBox) v).isChecked();

						currentItem.Valore = (checked) ? "1" : "0";
						currentItem.Valore_Default = currentItem.Valore;
						Log.d("rapp",String.valueOf(position) + "->"+currentItem.Valore_Default);
					}
				});
				
				currentItem.Valore = (currentItem.Valore!=null) ? currentItem.Valore : currentItem.Valore_Default;
				break;
			case 3: //etichetta solo con dati reali
				if (currentItem.Elenco.equals(""))
					tv2.setVisibility(View.GONE);
				else{
					tv2.setVisibility(View.VISIBLE);
					tv2.setText(currentItem.Elenco);
				}
				
				currentItem.Valore = (currentItem.Valore!=null) ? currentItem.Valore : currentItem.Elenco;
				break;
			case 4: //menu a tendina
				sp1.setVisibility(View.VISIBLE);
				//Va necessariamente inizializzato il tipo di spinner
				ArrayAdapter<String> adapter;
				// Options are the ';'-separated Elenco entries; the entry equal to Valore_Default
				// is preselected, or the first one when none matches.
				String certificare[] = currentItem.Elenco.split(";");
				adapter = new ArrayAdapter<String> (context,android.R.layout.simple_spinner_item,certificare);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp1.setAdapter(adapter);
				//Va settato il valore di default
				int posSpinner = 0;
				for (int x=0; x < certificare.length; x++)
					if (currentItem.Valore_Default.equals(certificare[x])){
						posSpinner = x;
						break;
					}
				sp1.setSelection(posSpinner);
				// Each selection is stored as the option text into both Valore and Valore_Default.
				sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {

						currentItem.Valore = parent.getItemAtPosition(pos).toString();
						currentItem.Valore_Default = currentItem.Valore;
						Log.d("rapp",String.valueOf(position) + "->"+currentItem.Valore);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				
				currentItem.Valore = (currentItem.Valore!=null) ? currentItem.Valore : currentItem.Valore_Default;
				
				break;
			case 5: //DateTime
				tv4.setVisibility(View.VISIBLE);
				
				// Date and time rows only display text, "-" when empty; tapping them opens the
				// pickers set up in CaricaRapportinoThread, which fill Valore_Default.
				tv4.setText(currentItem.Valore_Default.equals("") ? "-" : currentItem.Valore_Default);
				break;
			case 6: //Linea di separazione
				
				// A separator without caption is a 10-pixel coloured bar; with a caption the bar
				// wraps the caption text. The label and input area are hidden either way.
				if (currentItem.Elenco.equals("")){
					tv3.setVisibility(View.GONE);
					ll1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,10));
				}
				else{
					tv3.setVisibility(View.VISIBLE);
					tv3.setText(currentItem.Elenco);
					ll1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				
				if (currentItem.Colore.equals(""))
					ll1.setBackgroundColor(getResources().getColor(R.color.blu_scuro));
				else
					ll1.setBackgroundColor(Color.parseColor(currentItem.Colore));
				
				ll3.setVisibility(View.GONE);
				tv1.setVisibility(View.GONE);
				
				ll1.setVisibility(View.VISIBLE);
				break;
			case 7://Time
				tv4.setVisibility(View.VISIBLE);
				tv4.setText(currentItem.Valore_Default.equals("") ? "-" : currentItem.Valore_Default);
				
				currentItem.Valore = (currentItem.Valore!=null) ? currentItem.Valore : currentItem.Valore_Default;
				break;
			case 8://PartitaIva (con controllo)
				et1.setVisibility(View.VISIBLE);
				et1.setRawInputType(InputType.TYPE_CLASS_NUMBER);
				et1.setText(currentItem.Valore_Default);

				// On leaving the field the VAT number is checked: green when ControlloPartitaIva
				// accepts it, red when it fails or is empty. The warning dialog appears only when
				// the rejected text differs from the stored Valore, so leaving an already rejected
				// number again does not repeat it. The text is stored either way.
				et1.setOnFocusChangeListener(new View.OnFocusChangeListener(){
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
				        if (!hasFocus) {
				        	
				        	EditText et_txt = (EditText)v;
				        	
				        	String piva = et_txt.getText().toString();
				        	
				        	if ( !piva.equals("") ){
					        	
				        		if ( ControlloPartitaIva(piva) )
				        			et_txt.setTextColor(Color.parseColor("#00A20A"));
				        		else{
				        			et_txt.setTextColor(Color.RED);
				        			
				        			if (!currentItem.Valore.equals(piva)){
				        				Message msg = mHandler.obtainMessage(DIALOG_GENERIC,0, 0, "Il valore inserito non è una Partita IVA Italiana valida.");
						            	msg.sendToTarget();
				        			}
				        		}
				        		
				        	}
				        	else
				        		et_txt.setTextColor(Color.RED);

				        	currentItem.Valore = piva;
				        	
				        	currentItem.Valore_Default = currentItem.Valore;
				            
				        	Log.d("rapp",String.valueOf(position) + " | "+currentItem.Valore);
				        }
					}
					
				});
				
				
				// On first display Valore is filled from the default; once it holds a value, that
				// value sets the text colour right away.
				if (currentItem.Valore == null)
					currentItem.Valore = currentItem.Valore_Default; 
				else if ( ControlloPartitaIva(currentItem.Valore) )
        			et1.setTextColor(Color.parseColor("#00A20A"));
        		else
        			et1.setTextColor(Color.RED);

				
				break;
			default: //testo
				break;
			}
 			
			return v;
		}
			
				
			
	}
	
	
	//3° THREAD : Stampa
		public class StampaThread extends Thread{
			
			/**
			 * Each instance connects if needed and prints its text once; the reprint and retry
			 * buttons start a new instance with the same text.
			 */
			ProgressDialog progress;
			String text;

			public StampaThread(String text){
				this.text = text;
			}
			
			
			@Override
			public void run() {
				
				try {
					
					runOnUiThread(new Runnable() { public void run() {
				        progress = ProgressDialog.show(context, "", 
					            "Connessione alla stampante in corso...");
					}});
						
						// A printer already marked connected is written to directly; any other
						// state reconnects from scratch.
						if (stato_stampante != 1){
							
							// The state is reset to 0 and this thread polls it every 100 ms until
							// mHandler or a connect error moves it; the service is created and
							// connect is called on the main thread.
							stato_stampante = 0;
							//rigenero il servizio bluetooth e mi connetto alla stampante associata
							runOnUiThread(new Runnable() { public void run() {
								mBTService = new UT_BluetoothService(context, mHandler);
							
								String dispositivo = PreferenceManager.getDefaultSharedPreferences( context ).getString( "stampante_associata", "" );
								
								// Connection mode from pref_bt_mode_stampante, default "1", passed
								// to connect as it stands.
								int tipo_connessione = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_bt_mode_stampante", "1"));
								
								//trovo il dispositivo dal suo id
								BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(dispositivo);
								
								try {
									//mi connetto
									mBTService.connect(device,tipo_connessione,1);
								} catch (SecurityException e1) {
									stato_stampante = 2;
								} catch (IllegalArgumentException e1) {
									stato_stampante = 2;
								} catch (NoSuchMethodException e1) {
									stato_stampante = 2;
								} catch (IllegalAccessException e1) {
									stato_stampante = 2;
								} catch (InvocationTargetException e1) {
									stato_stampante = 2;
								}
							}});
							
							//attendo l'esito della connessione
							while (stato_stampante == 0)
								sleep(100);
							
							switch (stato_stampante) {
				            // Connected: the text goes to the printer through BT_WRITE on
				            // mHandler, then a dialog offers another copy or closing. A failed
				            // connection (2) offers a retry instead, and a disconnect status (3)
				            // shows no dialog.
				            case 1:
				            	//invio la stampa alla stampante
				            	mHandler.obtainMessage(BT_WRITE, text).sendToTarget();
				            	
				            	//domanda per ristampare la ricevuta
								final AlertDialog.Builder builder = new AlertDialog.Builder(context);
								
								builder.setTitle("Stampa ricevuta");
								builder.setMessage("Stampare un altra copia della ricevuta?");
								builder.setPositiveButton("Stampa ancora", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {
								    	//STAMPO ANCORA
								    	new StampaThread(text).start();
								        dialog.dismiss();
								    }
								});
								builder.setNegativeButton("Fine", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int id) {
								    	dialog.dismiss();
								    	finish();
								    }
								});
								builder.setCancelable(false);
								
								runOnUiThread(new Runnable() { public void run() { builder.create().show(); } });
				            
				            	break;
				            case 2:
							
				            	final AlertDialog.Builder builder3 = new AlertDialog.Builder(context);
								
				            	builder3.setTitle("Stampa ricevuta");
				            	builder3.setMessage("Collegamento alla stampante non riuscito. Assicurarsi che la stampante sia accesa.");
				            	builder3.setPositiveButton("Ritenta", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {
								    	new StampaThread(text).start();
								        dialog.dismiss();
								    }
								});
				            	builder3.setNegativeButton("Non stampare", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int id) {
								    	dialog.dismiss();
								    	finish();
								    }
								});
								builder3.setCancelable(false);
								
								runOnUiThread(new Runnable() { public void run() { builder3.create().show(); } });
							
				            	break;
							}
							
						}
						else{
							
							//Invio la stampa alla stampante con la stringa temporanea
							mHandler.obtainMessage(BT_WRITE, text).sendToTarget();
							
							//domanda per ristampare la ricevuta
							final AlertDialog.Builder builder = new AlertDialog.Builder(context);
							
							builder.setTitle("Stampa ricevuta");
							builder.setMessage("Stampare un altra copia della ricevuta?");
							builder.setPositiveButton("Stampa ancora", new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int which) {
							    	//STAMPO ANCORA
							    	new StampaThread(text).start();
							        dialog.dismiss();
							    }
							});
							builder.setNegativeButton("Fine", new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int id) {
							    	dialog.dismiss();
							    	finish();
							    }
							});
							builder.setCancelable(false);
							
							runOnUiThread(new Runnable() { public void run() { builder.create().show(); } });
							
						}

				}catch(Exception ex){
		
				}finally{
					// Dismisses the connecting dialog on every path, including failed connections.
					runOnUiThread(new Runnable() { public void run() {
						progress.cancel();
				}});

				}
			}
		}
		
		
		/**
		 * Checks an 11-digit Italian VAT number: digits at even indexes are summed, digits at odd
		 * indexes are summed and doubled, and one is added for each odd-index digit of 5 or more,
		 * which keeps doubled values above 9 correct modulo 10. The check digit is (10 - total mod
		 * 10) mod 10 and must equal the last digit. Non-numeric or wrong-length input returns
		 * false.
		 */
		public boolean ControlloPartitaIva(String partitaIva) {
			boolean es = false;
			try {
			if ( (isNumeric(partitaIva)) && (partitaIva.length()==11)) {
				int pari10 = Integer.parseInt(String.valueOf(partitaIva.charAt(0))) + Integer.parseInt(String.valueOf(partitaIva.charAt(2))) + Integer.parseInt(String.valueOf(partitaIva.charAt(4)))
						 + Integer.parseInt(String.valueOf(partitaIva.charAt(6))) +Integer.parseInt(String.valueOf(partitaIva.charAt(8)));
				int dis10 = 2 * (Integer.parseInt(String.valueOf(partitaIva.charAt(1))) + Integer.parseInt(String.valueOf(partitaIva.charAt(3))) 
			 + (Integer.parseInt(String.valueOf(partitaIva.charAt(5)))) + Integer.parseInt(String.valueOf(partitaIva.charAt(7))) 
			  + Integer.parseInt(String.valueOf(partitaIva.charAt(9))));
				int otto = 0;
						
			for (int km=1;km<partitaIva.length();km+=2)
				{
					if (Integer.parseInt(String.valueOf(partitaIva.charAt(km)))>=5)
						otto++;
				}
				
				// For "12345678903": even sum 1+3+5+7+9 = 25, doubled odd sum 2×(2+4+6+8+0) = 40,
				// two odd digits of 5 or more (6 and 8), total 67, 67 mod 10 = 7, check (10-7) mod
				// 10 = 3, which matches the last digit.
				int sommario = (pari10 + dis10 + otto)%10;
				
				int controllo = (10 - sommario)%10;
			
				if (controllo == Integer.parseInt(String.valueOf(partitaIva.charAt(10))))
					es = true;
				else
					es=false;
		}
			else
			{
				es= false;
			}
			} catch (Throwable tr) {
			}
			
			return es;
		
		}
		
		/**
		 * True when the string parses as a long; null, empty or out-of-range text gives false.
		 */
		public boolean isNumeric(String str) {
			try {Long.parseLong(str);}
			catch(Throwable tr){return false;}
			return true; }
		
		/**
		 * True when Double.parseDouble accepts the string; the numeric field replaces commas with
		 * dots before calling it.
		 */
		public boolean isDouble(String str) {
			try {Double.parseDouble(str);}
			catch(Throwable tr){return false;}
			return true; }
		
		/**
		 * Returns null instead of failing when the activity has no window; clearViewFocus checks
		 * for that null.
		 */
		@Override
		public View getCurrentFocus() {
			return getWindow() != null ? getWindow().getCurrentFocus() : null;
		}

}
