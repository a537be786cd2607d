/*
 * Lists reading locations (ubicazioni) cached in a local database and lets the user search them by
 * typed text, QR scan or NFC broadcast, then start photo, report or history actions on the chosen
 * row. Background threads run the database queries, web downloads and XML parsing, and hand
 * results back to the UI thread through mHandler messages or runOnUiThread. The fields
 * g_id_ubicazione, g_foto_ub and g_rapportino hold the selected location and which of its actions
 * have completed, and UbicazioniCustomAdapter reads them to colour that row. The location table is
 * filled from the CLIENTI_GET_LITE download when it is empty at start, or when the menu asks for a
 * refresh.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.torrilia.type.Rapportino;
import it.torrilia.type.UbicazioneLettura;
import it.torrilia.type.WebServiceResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LetturistiActivity extends Activity {
	
	/**
	 * Message codes handled by mHandler, next to codes 1 and 2, which it treats as short and long
	 * toasts. Senders pass the payload in obj, and HANDLER_PROGRESS_UBICAZIONI also uses arg1.
	 */
	final int HANDLER_TERMINA_ACTIVITY = 97;
    final int HANDLER_BIND_UBICAZIONI =98;
    final int HANDLER_RICERCA_UBICAZIONE =99;
    /**
     * arg1 selects the action for this code: 1 shows or updates the progress dialog with obj as
     * text, and any other value dismisses it.
     */
    final int HANDLER_PROGRESS_UBICAZIONI =100;
    final int HANDLER_SELEZIONE_RAPPORTINO=101;
    final int HANDLER_UPDATE_LIST=102;
    
    
    public Context context;
    NfcReader nfcReader;
	DatabaseHelper databaseHelper;
	ProgressDialog progress_ubicazioni;
	ListView list;
	/**
	 * Kept as a field so the item-click listener created inside the handler can dismiss the dialog
	 * that holds its list.
	 */
	AlertDialog dialog_rapportini=null;
	private EvoWebService ws;
	
	/**
	 * Item ids for onCreateOptionsMenu; onOptionsItemSelected switches on the same values.
	 */
	final int MENU_TX = 0;
	final int MENU_AGGIORNA_UBICAZIONI = 1;
	final int MENU_AGGIORNA_RAPPORTINI = 2;
	final int MENU_SELEZIONA_RAPPORTINO=3;
	
	/**
	 * Last search text. onResume repeats the search while it is non-empty, so the empty string
	 * means "no search run yet".
	 */
	private String g_filtro_ricerca="";
	/**
	 * Request codes passed to startActivityForResult and matched by the switch in
	 * onActivityResult.
	 */
	final int REQUEST_FOTO_UB=1;
	final int REQUEST_FOTO=2;
	final int REQUEST_RAPP=3;
	final int REQUEST_QR=4;
	/**
	 * ID of the row last tapped. It starts at 0, and the adapter highlights only the row whose ID
	 * equals it.
	 */
	int g_id_ubicazione=0;
	/**
	 * Set true when the location photo or the report for the selected location returns RESULT_OK.
	 * Both are reset when a different row is selected, and the adapter picks the row colour from
	 * them.
	 */
	boolean g_foto_ub=false;
	boolean g_rapportino=false;
	
	/** Called when the activity is first created. */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	try{
		// Assigned first because the web service, the database helper, the listeners and the
		// dialogs below all use this context.
		context=this;
		ws=new EvoWebService(context);
		databaseHelper=DatabaseHelper.getInstance(context);
		// Applied before setContentView so the inflated layout picks up the theme.
		setTheme(Global.THEME);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.list_ubicazioni);
		list=(ListView) findViewById(R.id.listview_ub);
		
		Button btn_ricerca = (Button) findViewById(R.id.btn_ricerca);
		btn_ricerca.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				TextView txt_ricerca = (TextView) findViewById(R.id.txt_ricerca);
				// The filter is stored as well as used, so onResume can rerun the same search
				// after a child activity returns.
				g_filtro_ricerca=txt_ricerca.getText().toString();
				ricercaUbicazione(g_filtro_ricerca);
			}
		});
		
		Button btn_qr = (Button) findViewById(R.id.btn_qr);
		btn_qr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// The scan result comes back in onActivityResult under REQUEST_QR. MULTIPLA false
				// is passed so the reader returns a single code.
				Intent mit = new Intent(context, ZxingBarcodeReader.class);
				mit.putExtra("REQUEST", "LETTURISTI");
				mit.putExtra("MULTIPLA", false);
				startActivityForResult(mit,REQUEST_QR);
			}
		});
		
		// Registered here and unregistered in onDestroy. The receiver turns each NFC read into a
		// new search filter.
		IntentFilter mifiltro = new IntentFilter("it.torrilia.NFC_READED");
		registerReceiver(receiver, mifiltro);
		nfcReader = new NfcReader(context);
				
		//carico le ubicazioni in background se la tabella è vuota.
		if (databaseHelper.getNumeroUbicazioniLettura()==0){
			getUbicazioniThread();
		}
       	
	}
	catch(Exception e){Utils.gestioneEccezioni(context, e);}

	}

	/**
	 * Reruns the stored search so flags written by child activities show up in the list. NFC
	 * reading runs only while the activity is in the foreground, and onPause stops it.
	 */
	protected void onResume() {
		super.onResume();
		if (!g_filtro_ricerca.equals("")){
			ricercaUbicazione(g_filtro_ricerca);
		}
		//avvio del reader nfc
		if (nfcReader!=null) nfcReader.startNfc();
	}

	public void onPause() {super.onPause();
		if (nfcReader!=null) nfcReader.stopNfc();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Pairs with the registerReceiver call in onCreate.
	    unregisterReceiver(receiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu amenu) {
	    // The fourth argument is the display order; the first argument of every item is group 0.
	    amenu.add(0, MENU_TX, 0, "Trasmetti Dati");
	    amenu.add(0, MENU_AGGIORNA_UBICAZIONI, 1, "Aggiorna ubicazioni");
	    amenu.add(0, MENU_AGGIORNA_RAPPORTINI, 2, "Aggiorna rapportini");
	    amenu.add(0, MENU_SELEZIONA_RAPPORTINO, 3, "Seleziona rapportino");
	    return true;
	}
	
	
	public boolean onOptionsItemSelected(MenuItem item) {
	 
    	// Each handled case returns true to mark the event consumed. A location refresh and a
    	// model selection both run on their own threads, so the menu callback returns at once.
    	switch(item.getItemId()){
    	  case MENU_AGGIORNA_UBICAZIONI:
    		getUbicazioniThread(); 		
    		return true;
    	case MENU_AGGIORNA_RAPPORTINI:
    		Utils.toastShort(context,mHandler, "Aggiornamento rapportini in corso...");
    		Manutenzioni.aggiornaRapportini(context, true, "");
    		return true;
    	case MENU_SELEZIONA_RAPPORTINO:
    		new RapportinoThread().start();
    		return true;
    	case MENU_TX:
    		Utils.trasmettiDati(context, mHandler);
    		return true;
      	default:
	        return super.onOptionsItemSelected(item);
    	}
	}
    
	
	@Override
	public void onBackPressed() {		
		try{		
			// Leaving needs confirmation. On Ok, finish is sent as HANDLER_TERMINA_ACTIVITY, so it
			// runs after this click callback returns, and a data transmission is then forced.
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setTitle("Attenzione");
			adb.setMessage("Uscire dal modulo?");
			adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0,0).sendToTarget();
					dialog.dismiss();
					Utils.forzaTrasmissioneDati(LetturistiActivity.this.context);
				}
			});
			adb.setNegativeButton("Annulla", new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			adb.create().show();

		}		
		catch(Exception e){Utils.gestioneEccezioni(context, e);}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requests a 32-bit window surface once the window exists.
		getWindow().setFormat(PixelFormat.RGBA_8888); 
	}

 
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    { 
        // Each branch has its own try, so a failure while handling one result is reported through
        // gestioneEccezioni and does not affect the others. The early returns on null extras leave
        // the activity unchanged.
        switch (requestCode) 
        { 
            case REQUEST_FOTO_UB:	// tasto Foto ubicazione
			try {
				if (resultCode == Activity.RESULT_OK) {
					// The "bundle" extra carries the location id that azioniFotoUbicazione put in.
					// Without it nothing is saved or marked.
					Bundle extras = data.getBundleExtra("bundle");
					if (extras==null) return;
					int id_cliente = extras.getInt("id_cliente");
					final byte[] bytes = data.getByteArrayExtra("data");
					
					// Named after the location ID, so ID 42 gives "42.jpg". That is the same file
					// name azioniVisualizzaFotoUbicazione later downloads.
					String photo_name=id_cliente+".jpg";
					// salvataggio immagine byte memory - file 
					Intent mIntentByte = new Intent("it.torrilia.evotracker_gps.SAVE_FOTO_BYTE"); 
					mIntentByte.putExtra("photo_name", photo_name);
					mIntentByte.putExtra("photo_bytes", bytes);
					sendBroadcast(mIntentByte); 
					
					//aggiorno lo stato dell'ubicazione su db locale
					g_foto_ub=true;
					DatabaseHelper.getInstance(context).updateUbicazioniLetturaRapportino(id_cliente);
					UpdateList();
				}
		}
		catch(Exception e){Utils.gestioneEccezioni(context, e);}
        break;
        case REQUEST_FOTO:	// tasto Foto
		try {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getBundleExtra("bundle");
				if (extras==null) return;
				int id_cliente = extras.getInt("id_cliente");	
				String coordinate = extras.getString("coordinate");
				final byte[] bytes = data.getByteArrayExtra("data");
				
				// Name built as device id, underscore, the camera's "image" extra and ".jpg". For
				// example, device "D7" and image "123" give "D7_123.jpg".
				String photo_name=PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "") + "_" + data.getStringExtra("image") + ".jpg";
				
				// salvataggio foto tracker
				Intent mIntent = new Intent("it.torrilia.evotracker_gps.SAVE_FOTO_TRACKER"); 
				mIntent.putExtra("id_evento", 10);
				mIntent.putExtra("coordinate", coordinate);
				mIntent.putExtra("photo_name", photo_name);
				sendBroadcast(mIntent); 
				
				// salvataggio immagine byte memory - file 
				Intent mIntentByte = new Intent("it.torrilia.evotracker_gps.SAVE_FOTO_BYTE"); 
				mIntentByte.putExtra("photo_name", photo_name);
				mIntentByte.putExtra("photo_bytes", bytes);
				sendBroadcast(mIntentByte); 
				
				// ws
				Intent mIntentWs = new Intent("it.torrilia.evotracker_gps.SAVE_FOTO_WS"); 
				mIntentWs.putExtra("id_cliente", id_cliente);	
				mIntentWs.putExtra("photo_name", photo_name);
				sendBroadcast(mIntentWs);
			}
		}
		catch(Exception e){Utils.gestioneEccezioni(context, e);}
        break; 
            
        case REQUEST_RAPP: 	// tasto Rapportino
        	try {
				// The report result carries no id, so the mark goes to g_id_ubicazione, the row
				// that was selected when the report was opened.
				if (resultCode == Activity.RESULT_OK) {
					//aggiorno lo stato dell'ubicazione su db locale
					g_rapportino=true;
					DatabaseHelper.getInstance(context).updateUbicazioniLetturaRapportino(g_id_ubicazione);
					UpdateList();
				}
        	}
        	catch(Exception e){Utils.gestioneEccezioni(context, e);}
        	break;
        	
        case REQUEST_QR:
        	try {
        		if (resultCode == Activity.RESULT_OK) { 
        			// A null result leaves the filter unchanged. Surrounding spaces are trimmed
        			// before the filter is taken.
        			String contents = data.getStringExtra("SCAN_RESULT");
        			if (contents==null) return;
        			contents=contents.trim();
    
        			// A payload with ";;" supplies its second piece as the filter, so "A;;123;;B"
        			// searches for "123". If nothing follows the first ";;", split drops the
        			// trailing empty piece and mArray[1] throws, which lands in the catch below.
        			if (contents.contains(";;")){
        				String[] mArray = contents.split(";;");		
        				g_filtro_ricerca=mArray[1];
        			}else{
        				g_filtro_ricerca=contents;
        			}
        			
        			// The text box mirrors the scanned filter, so a later tap on the search button
        			// repeats the same search.
        			TextView txt_ricerca = (TextView) findViewById(R.id.txt_ricerca);
        			txt_ricerca.setText(g_filtro_ricerca);
        			ricercaUbicazione(g_filtro_ricerca);	
        		}		
        	}
        	catch(Exception e){Utils.gestioneEccezioni(context, e);}
        	break;
        }
    }
	
	
	/**
	 * Opens AT_Camera with request code 10.
	 */
	protected void scattaFoto(){
		try{
			Intent mIntent = new Intent(getApplicationContext(), AT_Camera.class);
			startActivityForResult(mIntent, 10);

		} 
		catch(Exception e){Utils.gestioneEccezioni(context, e);}
	}
	
    /**
     * Created as a field while the activity is constructed on the main thread, so it is bound to
     * the main looper and handleMessage runs on the UI thread. Background threads send to it
     * whenever they need to touch views. Any exception inside is swallowed.
     */
    public Handler mHandler = new Handler(){
		@Override public void handleMessage(Message msg) {
			try{
				switch (msg.what){	
	        	// obj must hold the text; toString is called on it.
	        	case 1: // toast breve
	        		Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
	        		break;
	        		
	        	case 2: // toast lungo
	        		Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
	        		break;
	        		
	        	case HANDLER_TERMINA_ACTIVITY:
	        		finish();
	        		break;
			        	       		        		        		        	
	        	case HANDLER_PROGRESS_UBICAZIONI:
	        		// The dialog is reused while it is showing and recreated after a dismiss, so
	        		// repeated progress updates from the download loop change one dialog instead
	        		// of stacking new ones.
	        		int mType = msg.arg1;
	        		if (mType==1){
	        			if (progress_ubicazioni==null){
	        				progress_ubicazioni=ProgressDialog.show(context, "", String.valueOf(msg.obj));
	        			}else{
		        			if (progress_ubicazioni.isShowing()){
		        				progress_ubicazioni.setMessage(String.valueOf(msg.obj));
		        			}else{
		        				progress_ubicazioni=ProgressDialog.show(context, "",String.valueOf(msg.obj));
		        			}
	        			}
	        		}else{
	        			progress_ubicazioni.dismiss();
	        		}	        		   		
	        		break;
		        	
	        	case HANDLER_BIND_UBICAZIONI:
	        		// The sender puts an ArrayList<UbicazioneLettura> in obj; the cast is
	        		// unchecked.
	        		ArrayList<UbicazioneLettura> array = (ArrayList<UbicazioneLettura>)msg.obj;
	        		bindUbicazioni(array);
	        		break;
	        	case HANDLER_RICERCA_UBICAZIONE:
	        		String filtro = (String)msg.obj;
	        		ricercaUbicazione(filtro);
	        		break;
	        	case HANDLER_SELEZIONE_RAPPORTINO:
	        		// Builds the model picker from the list downloaded by RapportinoThread.
	        		// Tapping a model downloads and stores its fields through
	        		// saveRapportinoOffline, then closes the picker.
	        		ArrayList<Rapportino> array_rapportini = (ArrayList<Rapportino>) msg.obj;
	    			LayoutInflater inflater = (LayoutInflater) LetturistiActivity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	    			View layout = inflater.inflate(R.layout.list_rapportini_new, null);
	    			// This local list shadows the activity's list field, so the location list is
	    			// not touched here.
	    			final ListView list = (ListView) layout.findViewById(R.id.listview);
	    			list.setAdapter(new CustomAdapterRapportini(context, R.layout.list_rapportini_new_item, array_rapportini));
	    			list.setOnItemClickListener(new ListView.OnItemClickListener() {
	    				@Override
	    				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    					Rapportino ubicazione_lettura = (Rapportino) parent.getItemAtPosition(position);
	    					saveRapportinoOffline(ubicazione_lettura.ID);
	    					dialog_rapportini.dismiss();
	        		   }
	    			});
	    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    			builder.setTitle("Rapportini");
	    			builder.setPositiveButton("Chiudi", new AlertDialog.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();
	    				}
	    			});
	    			builder.setView(layout);
	    			dialog_rapportini = builder.create();
	    			dialog_rapportini.show();
	        		break;
	        	
	        	case HANDLER_UPDATE_LIST:
	        		// Uses the adapter set by bindUbicazioni. notifyDataSetChanged makes getView
	        		// run again, which rereads the selection flags and recolours the rows.
	        		UbicazioniCustomAdapter myAdapter= (UbicazioniCustomAdapter) LetturistiActivity.this.list.getAdapter();
	        		myAdapter.notifyDataSetChanged();
	        		break;
				}		    		
			}
			catch(Exception e){}
		}
    };
    
    /**
     * Takes the "result" extra of an NFC read as the new filter, shows it in the search box, and
     * runs the search.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context p_context, Intent intent) {
			// The action is compared without regard to case, and only this action is handled.
			if (intent.getAction().equalsIgnoreCase("it.torrilia.NFC_READED")) {
				g_filtro_ricerca = intent.getStringExtra("result");
				mHandler.post(new Runnable() {
					public void run() {
						TextView txt_ricerca = (TextView) findViewById(R.id.txt_ricerca);
						txt_ricerca.setText(g_filtro_ricerca);
					}
				});
				ricercaUbicazione(g_filtro_ricerca);
			}
		}
    };
	
    
    
    /**
     * Called on the UI thread through HANDLER_BIND_UBICAZIONI. Every search installs a new adapter
     * and click listener on the same ListView.
     */
    protected void bindUbicazioni(ArrayList<UbicazioneLettura> p_array){
    	try{
			list.setAdapter(new UbicazioniCustomAdapter(context, R.layout.list_ubicazioni_new_item, p_array));
			list.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
					//gestisco il cambio di ubicazione 
					//salvo l'id dell'ubicazione selezionata solo se diverso dall'id selezionato		
					if (g_id_ubicazione != ((UbicazioneLettura) parent.getItemAtPosition(position)).ID) {
						g_id_ubicazione = ((UbicazioneLettura) parent.getItemAtPosition(position)).ID;
						g_foto_ub = false;
						g_rapportino = false;
					}
					
					//aggiorno il background del righo selezionato!
					UpdateList();
					
					//mostro finestra d'azione
					UbicazioneLettura ubicazione_lettura = (UbicazioneLettura) parent.getItemAtPosition(position);
					AzioneUbicazione(ubicazione_lettura);
				}
			});
		}
		catch(Exception e){Utils.gestioneEccezioni(context, e);}
    }


    /**
     * Searches always go through the background thread so the database query stays off the UI
     * thread.
     */
    private void ricercaUbicazione(String filtro){
    	//chiamo il db in background
    	ricercaUbicazioneThread(filtro);
    }

    
    
/**
 * The progress show and cancel are both posted to the main-thread queue in that order, so the
 * cancel always runs after the show. The result list reaches the UI through
 * HANDLER_BIND_UBICAZIONI.
 */
protected void ricercaUbicazioneThread(final String p_filtro){
		
		try{
			Thread myThread = new Thread() {
				ArrayList<UbicazioneLettura> array = new ArrayList<UbicazioneLettura>();
				private ProgressDialog progress;
			
				@Override public void run() {
					try {	
						runOnUiThread(new Runnable() {
							public void run() {
								progress = ProgressDialog.show(context, "", "Caricamento in corso...");
							}
						});
						array = getUbicazioniDB(p_filtro);
						mHandler.obtainMessage(HANDLER_BIND_UBICAZIONI, 0,0,array).sendToTarget();	
					}
					catch(Exception e){Utils.gestioneEccezioni(context, e);}
					finally {
						runOnUiThread(new Runnable() {
							public void run() {
								progress.cancel();
							}
						});
					}
					
				 }
			};
			myThread.start();
		}
		catch(Exception e){Utils.gestioneEccezioni(context, e);}
	}
    
    

/**
 * Safe to call from any thread, because the dialog work happens in mHandler on the UI thread.
 */
private void showProgressUB(String p_msg){
	mHandler.obtainMessage(HANDLER_PROGRESS_UBICAZIONI, 1,0,p_msg).sendToTarget();
}

/**
 * Uses arg1 0, which the handler treats as dismiss.
 */
private void hideProgressUB(){
	mHandler.obtainMessage(HANDLER_PROGRESS_UBICAZIONI, 0,0).sendToTarget();
}


/**
 * Cursor columns 1 to 9 feed the UbicazioneLettura constructor in order, and column 0 is skipped.
 * If reading fails partway, the cursor is still closed and the rows read so far are returned.
 */
protected ArrayList<UbicazioneLettura> getUbicazioniDB(String p_filtro) {
	ArrayList<UbicazioneLettura> liste = new ArrayList<UbicazioneLettura>();
	try {
		Cursor mCursor = databaseHelper.getUbicazioniLettura(p_filtro);
		try {
			while (mCursor.moveToNext()) {
				liste.add(new UbicazioneLettura(mCursor.getInt(1), mCursor.getString(2), mCursor.getString(3), mCursor.getString(4), mCursor.getString(5), mCursor.getString(6), mCursor.getString(7), mCursor.getString(8), mCursor.getString(9)));
			}
		}
		finally{mCursor.close();}//chiudo il cursore
	}
	catch(Exception e){Utils.gestioneEccezioni(context, e);}
	return liste;
}

/**
 * Order of steps: download the locations, replace the local table, refresh the mapping from
 * clients to report models, then report the count and refresh the reports. The progress dialog is
 * hidden in finally on every path.
 */
protected void getUbicazioniThread(){
	Thread myThread = new Thread() {
		ArrayList<UbicazioneLettura> array = new ArrayList<UbicazioneLettura>();
		int num_ubi=0;
		
		public void run() {
			try{
				showProgressUB("Caricamento in corso...");
				array=CLIENTI_GET_LITE();
				num_ubi=array.size();
				
				// The old rows are deleted only when the download returned something, so a failed
				// or empty download keeps the cached locations.
				if (num_ubi>0){
					databaseHelper.deleteUbicazioniLettura();
					
					for (int i=0;i<num_ubi; i++) {
						databaseHelper.inserisciUbicazioniLettura(
						array.get(i).ID,
						array.get(i).RAGIONE_SOCIALE,
						array.get(i).INDIRIZZO,
						array.get(i).COORDINATE,
						array.get(i).PERSONA_RIFERIMENTO,
						array.get(i).NOTE,
						array.get(i).ESPORTAZIONE_CODICE);
						
						// i is zero-based, so 250 rows show "Salvataggio... 0/250" up to
						// "249/250".
						showProgressUB("Salvataggio... "+i+"/"+num_ubi);
					}
				}
				
				//RAPPORTINO_MODELLO				
				HashMap<String,String> params=new HashMap<String,String>();
				params.put("p_cliente", Utils.getIdCliente(context));
				WebServiceResponse webServiceResponse=ws.CALL_WS_JSON("CLIENTI_GET_RAPPORTINO_MODELLO", params);		
				// The mapping table is cleared and refilled only on a successful JSON response.
				// Otherwise the response text is shown as a toast and the old mapping is kept.
				if (!webServiceResponse.error && webServiceResponse.json!= null){
					JSONArray clienti_rapportino = webServiceResponse.json.getJSONArray("CLIENTI_RAPPORTINO_MODELLO");
					databaseHelper.deleteAllClientiRapportinoModello();		
					for (int i=0;i<clienti_rapportino.length(); i++) {
						JSONObject mObject = clienti_rapportino.getJSONObject(i);
						// inserisco nella tabella clienti_rapportino_modello
						databaseHelper.inserisciClientiRapportinoModello(mObject.getInt("id_cliente"), mObject.getInt("id_rapportino_modello"));	
					}
				}
				else{
					//errore nel webservice
					Utils.toastShort(context, mHandler, webServiceResponse.response);
				}
				
								
				// Dialogs need the UI thread. The count shown is num_ubi, which is 0 after an
				// empty download even though the old rows remain.
				runOnUiThread(new Runnable() {
					public void run() {	
						android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(context);
						adb.setTitle("Aggiornamento Ubicazioni");
						adb.setMessage(num_ubi+" ubicazioni salvate.");
						adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						adb.create().show();		
						Manutenzioni.aggiornaRapportini(context, true, "");
					}
				});
			}
			catch(Exception e){Utils.gestioneEccezioni(context, e);}
			finally{hideProgressUB();}
				
		 
		 }
	};
	myThread.start();
}






//######################################################################################################################

	private void AzioneUbicazione(final UbicazioneLettura p_ubicazione_lettura ){
		// Any exception while building the dialog is ignored.
		try{
			// The order of this array matters: the tapped index selects the switch case, and the
			// octal literals 00 to 04 equal 0 to 4.
			String[] listItems = new String[]{"Scatta foto ub.","Scatta foto","Rapportino","Storico rapportini","Visualizza foto ub."};
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setCancelable(true);
			adb.setTitle("Azioni");
			adb.setItems(listItems, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					switch (item) {
					case 00: 
						azioniFotoUbicazione(p_ubicazione_lettura);
						break;
					case 01: 
						azioniFoto(p_ubicazione_lettura);
						break;
					case 02: 
						azioniRapportino(p_ubicazione_lettura);
						break;
					case 03: 
						azioneListaRapportini(p_ubicazione_lettura);
						break;
					case 04: 
						azioniVisualizzaFotoUbicazione(p_ubicazione_lettura);
						break;
					}
				}
			});
			adb.setPositiveButton("Annulla", new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			adb.create().show();

		}		
		catch(Exception e){}
	}

	
	
	/**
	 * The download runs on its own thread; the result is shown as a dialog or a toast.
	 */
	protected void azioniVisualizzaFotoUbicazione(UbicazioneLettura p_ubicazione_lettura){
		try{
			downloadFotoUbicazioneThread dfu = new downloadFotoUbicazioneThread(p_ubicazione_lettura.ID);
			dfu.start();
		}
		catch(Exception e){}
	}
	
	/**
	 * Downloads and shows the photo stored for one location. The URL is the HTTP scheme from
	 * settings, then host "foto." followed by the Server_Site setting, then the account id_cliente
	 * setting, then the location ID plus ".jpg".
	 */
	public class downloadFotoUbicazioneThread extends Thread{
		
		 ProgressDialog progress;
		 int id_cliente;
		 
			public downloadFotoUbicazioneThread(int p_id_cliente){
				id_cliente= p_id_cliente;
		   }
			
			public void run(){
				try{

					runOnUiThread(new Runnable() {
						public void run() {
							progress = ProgressDialog.show(context, "", "Caricamento in corso...");
						}
					});

					SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
					String http=Utils.getHttpMethod(context);
			    	String url=http+"://foto."+mSharedPreferences.getString("Server_Site", "")+"/"+mSharedPreferences.getString("id_cliente", "")+"/"+id_cliente+".jpg";
					
					// ImageOperations returns null on any failure, including a missing photo, and
					// that null leads to the "not present" toast.
					final Drawable mDrawable =  ImageOperations(context, url, "image.jpg");
					
					if (mDrawable!=null){
						AlertDialog.Builder alert = new AlertDialog.Builder(context);
						alert.setTitle("Foto ubicazione");
						
						ImageView img = new ImageView(context);
						img.setImageDrawable(mDrawable);
						alert.setView(img);
						
						alert.setPositiveButton("Chiudi", new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						// Only the show call is posted to the UI thread; the builder and ImageView
						// are prepared on this thread.
						runOnUiThread(new Runnable() {
							public void run() {
								alert.create().show();
							}
						});
		    			
					}else{
    					runOnUiThread(new Runnable() {
    						public void run() {
    							Toast.makeText(context,"Foto ubicazione non presente", Toast.LENGTH_SHORT).show();
    						}
    					});
					}
		        
				}
				catch(Exception e){}
				finally {
					// Posted after the show runnable from run's start, so it cancels the dialog
					// that was shown.
					runOnUiThread(new Runnable() {
						public void run() {
							progress.cancel();
						}
					});
				}

		  }
			
	}
	
	
	/**
	 * Catches Throwable, so a network error, a content object that is not an InputStream, or an
	 * undecodable image all return null. The stream is closed even when decoding fails.
	 */
	private Drawable ImageOperations(Context ctx, String url, String saveFilename) {
	    try {
	        InputStream is = (InputStream) this.fetch(url);
	        try {
	        	Drawable d = Drawable.createFromStream(is, "src");
	        	return d;
	        } finally {
	        	if (is!=null) is.close();
	        }
	    } catch (Throwable e) {
	        return null;
		}
	}
	
	/**
	 * URL.getContent returns whatever object the content handler picks for the response.
	 * ImageOperations casts it to InputStream.
	 */
	public Object fetch(String address) throws MalformedURLException,IOException {
		   URL url = new URL(address);
		       Object content = url.getContent();
		       return content;
		}
	
	// foto
	protected void azioniFoto(UbicazioneLettura p_ubicazione_lettura){
		
		// The location id and coordinates go in the "bundle" extra, which the REQUEST_FOTO branch
		// reads back for the tracker event and the upload.
		try{	
			Intent mIntent = new Intent(context, AT_Camera.class);	
			Bundle mBundle = new Bundle();
			mBundle.putInt("id_cliente", p_ubicazione_lettura.ID);
			mBundle.putString("coordinate", p_ubicazione_lettura.COORDINATE);
			mIntent.putExtra("bundle", mBundle);
			startActivityForResult(mIntent, REQUEST_FOTO);
		} 
		catch(Exception e){}
	}
	
	
	/**
	 * Runs the database lookup off the UI thread and then takes one of three paths. A single
	 * offline model for this client opens directly. Several models open a picker. With none, if no
	 * offline model id is stored, the user is offered RapportinoThread to choose one; otherwise
	 * the report opens in offline mode with just the client id.
	 */
	protected void azioniRapportino(final UbicazioneLettura p_ubicazione_lettura){
		try{	
			
			Thread myThread = new Thread("azioniRapportino") {
				ArrayList<Rapportino> array_rapportini;
				AlertDialog.Builder adb;
				Dialog dialog;
				
				@Override
				public void run(){
					try{
						
						//carico i rapportini modello selezionabili per il cliente
						array_rapportini=databaseHelper.getRapportiniOfflineByCliente(p_ubicazione_lettura.ID);
						
						//creo la finestra di selezione del rapportino modello
						if (array_rapportini.size()>0){	
							
							//se c'è solo un rapportino di quel cliente lo seleziono e mi salto la windows d selezione 
							if(array_rapportini.size()==1){
								Rapportino rapportino=array_rapportini.get(0);
								// Skips the picker when exactly one model matches.
								startRapportino(context, rapportino.ID, rapportino.Descrizione, p_ubicazione_lettura.ID);
							}else{
								mHandler.post(new Runnable() {
									public void run() {	
										LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
										View layout = inflater.inflate(R.layout.list_rapportini_new, null);
										final ListView list = (ListView) layout.findViewById(R.id.listview);
										list.setAdapter(new CustomAdapters.CustomAdapterRapportini(context, R.layout.list_rapportini_new_item, array_rapportini));
										list.setOnItemClickListener(new ListView.OnItemClickListener() {
											@Override
											public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
												Rapportino rapportino = (Rapportino) parent.getItemAtPosition(position);
												startRapportino(context, rapportino.ID, rapportino.Descrizione, p_ubicazione_lettura.ID);
												// dialog is the thread's field, assigned when the
												// picker is created below, before any item can be
												// tapped.
												dialog.dismiss();
											}
										});
										adb= new AlertDialog.Builder(context);
										adb.setTitle("Rapportini");
										adb.setPositiveButton("Annulla", new AlertDialog.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										adb.setView(layout);
										dialog = adb.create();
										dialog.show();
									}
								});	
							}
						}else{
							
							// The empty string means saveRapportinoOffline has never stored a
							// model id.
							if (PreferenceManager.getDefaultSharedPreferences(context).getString("id_rapportino_offline", "").equals("")){
								mHandler.post(new Runnable() {
									public void run() {	
										android.app.AlertDialog.Builder adb = new AlertDialog.Builder(context);
										adb.setTitle("Attenzione");
										adb.setMessage("E' necessario selezionare un modello di rapportino prima di compilarlo. Selezionarlo ora?");
										adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												new RapportinoThread().start();
												dialog.dismiss();
											}
										});
										adb.setNegativeButton("Annulla", new AlertDialog.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										adb.create().show();
									}
								});									
							}else{
								//rapportino
								Intent mIntent = new Intent(context, RapportiniActivity.class);
								mIntent.putExtra("rapportino_offline", true);
								mIntent.putExtra("id_cliente", p_ubicazione_lettura.ID);
								startActivityForResult(mIntent, REQUEST_RAPP);
							}
							

							
													
						} 
					}
					catch(Exception e){Utils.gestioneEccezioni(context, e);}	
				}
			};
			myThread.start();
			
		} 
		catch(Exception e){}
	}
	
	
	/**
	 * Opens a report in offline mode for a client. id_cliente is sent under two keys, and the call
	 * and maintenance ids are 0. The REQUEST_RAPP result later marks the selected row's report as
	 * done.
	 */
	private void startRapportino(Context p_context, String p_id_rapportino, String p_desc_rapportino, int p_id_cliente ){
		//apro rapportino
		Intent mIntent = new Intent(p_context, RapportiniActivity.class);
		mIntent.putExtra("id_rapportino",p_id_rapportino);
		mIntent.putExtra("desc_rapportino",p_desc_rapportino);
		mIntent.putExtra("id_cliente", p_id_cliente);
		mIntent.putExtra("id_cliente_rap", p_id_cliente);
		mIntent.putExtra("id_chiamata", 0);
		mIntent.putExtra("id_manutenzione_detail", 0);
		mIntent.putExtra("rapportino_offline", true);  //rapportino offline
		mIntent.putExtra("manutenzioni_offline", false);
		startActivityForResult(mIntent, REQUEST_RAPP);
	}
	
	/**
	 * Plain startActivity with no result, so viewing the history does not change the row flags.
	 */
	private void azioneListaRapportini(UbicazioneLettura p_ubicazione_lettura){
		//visualizzo la lista dei rapportini del cliente
		Intent mIntent = new Intent(context, RapportiniList.class);
		mIntent.putExtra("id_cliente", p_ubicazione_lettura.ID);
		startActivity(mIntent);
	}
	
	
	
    /**
     * Takes a copy of the list at construction, and getView reads from that copy. Rows are
     * recycled through convertView, and only the description and note are set.
     */
    public class CustomAdapterRapportini extends ArrayAdapter<Rapportino>{
		
    	ArrayList<Rapportino> l_array;
    	int textViewResourceId;
		
    	public CustomAdapterRapportini(Context context, int textViewResourceId, ArrayList<Rapportino> array) {
			super(context, textViewResourceId, array);
			l_array=(ArrayList<Rapportino>) array.clone();
			this.textViewResourceId = textViewResourceId;
		}
		
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(textViewResourceId, parent, false);
			}
			final Rapportino rapportino = l_array.get(position);	
			
			TextView txt_descrizione = (TextView) convertView.findViewById(R.id.txt_descrizione);
			txt_descrizione.setText(rapportino.Descrizione);
			
			TextView txt_note = (TextView) convertView.findViewById(R.id.txt_note);
			txt_note.setText(rapportino.Note);
			
			return convertView;
		}
	}
	
	
	/**
	 * Downloads one model's field definitions with a GET (empty username and password), parses the
	 * XML into a DOM, and replaces the local offline model table with them. The model id is then
	 * stored in settings and the result is shown as a toast. An IOException, SAXException or
	 * ParserConfigurationException changes the toast text and skips the settings write.
	 */
	private void saveRapportinoOffline(String id_rapportino){
		try{
			Thread myThread = new Thread() {
				ProgressDialog progress;
				@Override public void run() {								

					runOnUiThread(new Runnable() {
						public void run() {
							progress = ProgressDialog.show(context, "", "Caricamento in corso...");
						}
					});	
					
					SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
					
					String http=Utils.getHttpMethod(context);
			    	String url=http+"://"+Utils.getServerWs(context)+"/";
			    	String param="RAPPORTINI_MODELLO_DETAIL_GET?";
			    	//p_Cliente
			    	param+="p_Cliente="+mSharedPreferences.getString("id_cliente", "")+"&";
			    	//p_Username=
			    	param+="p_Username=&";
			    	//p_Password=
			    	param+="p_Password=&";
			    	//p_ID_Rapportini_Modello
			    	param+="p_ID_Rapportini_Modello="+id_rapportino;
			    	
			    	final String urlA=url+param;
			    	
			    	String esito="Modello rapportino salvato";
			    	
			    	try {
			    		URLConnection conn;
						HttpURLConnection httpConn;
				    	// Spaces become "%20" and each newline becomes "%0d" before the URL is
				    	// built; no other characters are encoded.
				    	URL value_url = new URL(urlA.replace(" ", "%20").replace(String.valueOf('\n'), (char)37 + "0d"));
			
				    	conn = value_url.openConnection();
				        httpConn=(HttpURLConnection)conn;
				        httpConn.setConnectTimeout(Utils.getTimeoutWs(context));
				        httpConn.setReadTimeout( Utils.getTimeoutWs(context));
				        httpConn.setRequestMethod("GET");
				        httpConn.setDoOutput(false);
				        httpConn.setDoInput(true);
				        httpConn.connect();
				        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();	
						DocumentBuilder db = dbf.newDocumentBuilder();
						InputStream is = httpConn.getInputStream();
						Document doc;
						try {
							// The stream is closed and the connection dropped even if parsing
							// fails.
							doc = db.parse(is);
						} finally {
							is.close();
							httpConn.disconnect();
						}
						
						// Without a NewDataSet element the table is left as it was, but the model
						// id is still stored below.
						if(((doc.getElementsByTagName("NewDataSet")).item(0))!=null){
							NodeList nodelist = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
							int nodes = nodelist.getLength();
							//prima di salvare svuoto la tabella
							databaseHelper.deleteAllRapportinoOffline();
							for (int i = 0; i < nodes; i++) {
								Node nodeLevel1 = nodelist.item(i);
								if(nodelist.item(i).getNodeName().equals("RAPPORTINI_MODELLO_DETAIL")){
									NodeList nodeListFields = nodeLevel1.getChildNodes();
									//temporanei
									String id = "";
									String id_rapportino_modello = "";
									String etichetta = "";
									String tipo = "";
									String elenco = "";
									String valore_default = "";
									String colore = "";
									int ordinamento = 0;
									// Process each field
									for (int j = 0; j < (nodeListFields.getLength()); j++) {
										// Each child element is matched by name. ID and
										// ID_Rapportini_Modello are read without a child check,
										// while the other fields keep their defaults when the
										// element is empty.
										if (nodeListFields.item(j).getNodeName().equals("ID")) {
											id = nodeListFields.item(j).getFirstChild().getNodeValue();
										}else if (nodeListFields.item(j).getNodeName().equals("ID_Rapportini_Modello")) {
											id_rapportino_modello = nodeListFields.item(j).getFirstChild().getNodeValue();
										}else if (nodeListFields.item(j).getNodeName().equals("Etichetta")) {
											if (nodeListFields.item(j).hasChildNodes()) {
												etichetta = nodeListFields.item(j).getFirstChild().getNodeValue();
											}
										}else if (nodeListFields.item(j).getNodeName().equals("Tipo")) {
											if (nodeListFields.item(j).hasChildNodes()) {
												tipo = nodeListFields.item(j).getFirstChild().getNodeValue();
											}
										}else if (nodeListFields.item(j).getNodeName().equals("Elenco")) {
											if (nodeListFields.item(j).hasChildNodes()) {
												elenco = nodeListFields.item(j).getFirstChild().getNodeValue();
											}
										}else if(nodeListFields.item(j).getNodeName().equals("Valore_Default")){
											if (nodeListFields.item(j).hasChildNodes()) {
												valore_default = nodeListFields.item(j).getFirstChild().getNodeValue();
											}
										}else if(nodeListFields.item(j).getNodeName().equalsIgnoreCase("Colore")){
											if (nodeListFields.item(j).hasChildNodes()) {
												colore = nodeListFields.item(j).getFirstChild().getNodeValue();
											}
										}else if(nodeListFields.item(j).getNodeName().equalsIgnoreCase("Ordinamento")){
											if (nodeListFields.item(j).hasChildNodes()) {
												ordinamento = Integer.parseInt(nodeListFields.item(j).getFirstChild().getNodeValue());
											}
										}
									}
									
									// Entries without an ID are not stored.
									if (!id.equals("")) {
										//inserimento db   
										databaseHelper.inserisciRapportinoOffline(id, id_rapportino_modello, etichetta, tipo, elenco, valore_default, colore, ordinamento);
									}
								}
							}
						}
						//salvo l'id_rapportino_offline nel settings
						mSharedPreferences.edit().putString("id_rapportino_offline", id_rapportino).commit();
			    	} catch (IOException e) {
			    		esito="Errore nel salvataggio del modello rapportino";
			    	}catch(SAXException a){
			    		esito="Errore nel salvataggio del modello rapportino";
			    	}catch(ParserConfigurationException ex){ esito="Errore nel salvataggio del modello rapportino"; }
			    	
			    	// Shown on both success and the handled errors, through mHandler.
			    	Utils.toastShort(context,mHandler, esito);	
					
					runOnUiThread(new Runnable() {
						public void run() {
							progress.cancel();
						}
					});
				}
				
			};
			
			myThread.start();
		
		}
		catch(Exception e){}
	}
	
	
	/**
	 * Only the location id is sent; the REQUEST_FOTO_UB branch uses it to name the photo and mark
	 * the row.
	 */
	protected void azioniFotoUbicazione(UbicazioneLettura p_ubicazione_lettura){
		
		try{	
			Intent mIntent = new Intent(context, AT_Camera.class);	
			Bundle mBundle = new Bundle();
			mBundle.putInt("id_cliente", p_ubicazione_lettura.ID);
			mIntent.putExtra("bundle", mBundle);
			startActivityForResult(mIntent, REQUEST_FOTO_UB);
		} 
		catch(Exception e){}
	}
	/**
	 * Downloads the location list as XML into "file_temp.xml" in the app's private "temp"
	 * directory, reporting progress as it goes. It then parses the file with SAX and deletes it.
	 * array is replaced only after a full parse, so any failure returns an empty list and the
	 * caller keeps its cached rows.
	 */
	protected ArrayList<UbicazioneLettura> CLIENTI_GET_LITE(){   
	    ArrayList<UbicazioneLettura> array = new ArrayList<UbicazioneLettura>();
	    try{
	    	String param="";
	    	SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    	String http=Utils.getHttpMethod(context);
	    	String url=http+"://"+Utils.getServerWs(context)+"/";
	    	//p_Cliente=5&p_Username=&p_Password=
	    	
			//id_cliente
			param+="p_Cliente="+mSharedPreferences.getString("id_cliente", "")+"&";
			//p_Username=
			param+="p_Username=&";
			//p_Password=
			param+="p_Password=";
	    	
	    	url+="CLIENTI_GET_LITE?"+param;
	    	
	    	url=url.replace(" ", "%20").replace(String.valueOf('\n'),(char)37+"0d");
	    	
	    	URLConnection conn;
	    	//cartella temporanea privata dell'app
	    	File lvCurrentDir = context.getDir("temp", Context.MODE_PRIVATE); 
	    	String path = lvCurrentDir.getAbsolutePath();
	    	File dir = new File(path);
	    	File filename = new File(dir, "file_temp.xml");
	    	InputStream is = null;
	    	FileOutputStream fis=null;
			HttpURLConnection httpConn;
	    	URL value_url = new URL(url);
			//Open a HTTP connection
	    	conn = value_url.openConnection();
	        httpConn=(HttpURLConnection)conn;
	        httpConn.setConnectTimeout(Utils.getTimeoutWs(context));
	        httpConn.setReadTimeout(Utils.getTimeoutWs(context));
	        httpConn.setRequestMethod("GET");
	        httpConn.setDoOutput(false);
	        httpConn.setDoInput(true);

	        httpConn.connect();
	        
	        // The body is written to disk first, so parsing reads a local file after the
	        // connection is closed.
	        fis = new FileOutputStream(filename);
	        try {
	        is = httpConn.getInputStream();
	        int totalBytes = httpConn.getContentLength();
	        byte[] b = new byte[1024];
	        int len =0;   
	        int current = 0;
	        int percentComplete = 0;
	        
	        while((len=is.read(b))>0){
	            fis.write(b,0,len);
	            current +=len;
	            // getContentLength is -1 when the server sends no length, so progress then shows
	            // kilobytes instead of a percentage.
	            if (totalBytes>0){
	            	// For example, 51200 bytes read out of 204800 gives 5120000/204800 = 25, shown
	            	// as "Download... 25%".
	            	percentComplete = (int)(((int)current*100)/(int)totalBytes);
	            	showProgressUB("Download... "+String.valueOf(percentComplete)+"%");
	            }else{
	            	// Integer division, so 3000 bytes shows "Download... 2 KB".
	            	showProgressUB("Download... "+String.valueOf(current/1024)+" KB");
	            }
	        }
	        } finally {
	        	fis.close();
	        	if (is!=null) is.close();
	        	httpConn.disconnect();
	        }
                                  
			SAXParserFactory spf;
			SAXParser sp;
			spf= SAXParserFactory.newInstance();
			sp=spf.newSAXParser();

			// A CLIENTI start element creates a new record and its end element appends it to the
			// list. Each field tag raises a flag, characters writes the accumulated text into the
			// flagged field, and every end tag lowers all flags.
			class MyHandler extends DefaultHandler{
				UbicazioneLettura ub;
		    	// creo l'ArrayList
		    	ArrayList<UbicazioneLettura> l_array = new ArrayList<UbicazioneLettura>();
				boolean b_ID=false,b_Ragione_Sociale=false,b_Note=false;
				boolean b_Indirizzo=false,b_Persona_Riferimento=false,b_Coordinate=false;
				boolean b_esportazione_codice=false;
				StringBuilder testo = new StringBuilder();
				
				public ArrayList<UbicazioneLettura> getArray(){return this.l_array;}
				
				@Override
				public void startElement(String uri, String localName,String  qName,Attributes attributes)throws SAXException{
					// Each element's text starts empty, so text from a previous element never
					// leaks in.
					testo.setLength(0);
						
					if(qName.equalsIgnoreCase("CLIENTI")){
							ub=new UbicazioneLettura();
						}
						if(qName.equalsIgnoreCase("ID")){
							b_ID=true;
						}
						if(qName.equalsIgnoreCase("Ragione_Sociale")){
							b_Ragione_Sociale=true;
						}
						if(qName.equalsIgnoreCase("Note")){
							b_Note=true;
						}
						if(qName.equalsIgnoreCase("Indirizzo")){
							b_Indirizzo=true;
						}
						if(qName.equalsIgnoreCase("Persona_Riferimento")){
							b_Persona_Riferimento=true;
						}
						if(qName.equalsIgnoreCase("Coordinate")){
							b_Coordinate=true;
						}
						if(qName.equalsIgnoreCase("esportazione_codice")){
							b_esportazione_codice=true;
						}
				}

				@Override
				public void endElement(String uri,String localName,String qName)throws SAXException{
					// Lowering all flags on every end tag keeps the whitespace between elements
					// out of the fields.
					b_ID=b_Ragione_Sociale=b_Note=false;
					b_Indirizzo=b_Persona_Riferimento=b_Coordinate=false;
					b_esportazione_codice=false;
					if(qName.equalsIgnoreCase("CLIENTI")){
						// aggiungo l'ubicazione alla ArrayList
						l_array.add(ub);
						// Called once per record, so long downloads show a running count.
						showProgressUB("Elaborazione... "+l_array.size());
						System.out.println(String.valueOf(l_array.size()));
					}
				}       
				@Override
				public void characters(char[] ch, int start, int length)throws SAXException{      
						// The parser may split one text node across calls, so the text is
						// accumulated and the field rewritten each time. For example, "Via Ro"
						// then "ma 1" leaves the field as "Via Roma 1".
						testo.append(ch,start,length);
						String valore=testo.toString();
						if(b_ID){
							ub.ID=Integer.parseInt(valore); 
						}
						if(b_Ragione_Sociale){
							ub.RAGIONE_SOCIALE=valore;
						}
						if(b_Note){
							ub.NOTE=valore;
						}
						if(b_Indirizzo){
							ub.INDIRIZZO=valore;
						}
						if(b_Persona_Riferimento){
							ub.PERSONA_RIFERIMENTO=valore;
						}
						if(b_Coordinate){
							ub.COORDINATE=valore;
						}
						if(b_esportazione_codice){
							ub.ESPORTAZIONE_CODICE=valore;
						}
				}
			}
			MyHandler m = new MyHandler();
			sp.parse(filename,m);
			array=m.getArray();
			// The temporary file is removed only after a successful parse.
			filename.delete();	

	    }
	    catch(Exception exe){Utils.gestioneEccezioni(context, exe);}
		return array;
	}
	
	/**
	 * Posts a message, so the list can be redrawn from any thread.
	 */
	public void UpdateList() {
		mHandler.obtainMessage(HANDLER_UPDATE_LIST, 0,0).sendToTarget();
	}
		
	/**
	 * Works from a copy of the list. Because convertView is recycled, both branches of getView set
	 * every colour and visibility, so a reused row never keeps the highlight of the row it last
	 * showed.
	 */
	public class UbicazioniCustomAdapter extends ArrayAdapter<UbicazioneLettura>{
		
		ArrayList<UbicazioneLettura> l_array;
		int textViewResourceId;
			
		public UbicazioniCustomAdapter(Context context, int textViewResourceId, ArrayList<UbicazioneLettura> array) {
			super(context, textViewResourceId, array);
			l_array=(ArrayList<UbicazioneLettura>) array.clone();
			this.textViewResourceId = textViewResourceId;
		}
			
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(textViewResourceId, parent, false);
			}
			
			final UbicazioneLettura ubicazioni = l_array.get(position);	

			TextView txt_descrizione = (TextView) convertView.findViewById(R.id.txt_descrizione);
			txt_descrizione.setText(ubicazioni.RAGIONE_SOCIALE);
			// Empty fields are hidden. The business name is compared as is, while the address,
			// note and contact are trimmed first.
			txt_descrizione.setVisibility((ubicazioni.RAGIONE_SOCIALE.equals(""))?View.GONE:View.VISIBLE);
			
			TextView txt_indirizzo = (TextView) convertView.findViewById(R.id.txt_indirizzo);
			txt_indirizzo.setText(ubicazioni.INDIRIZZO);
			txt_indirizzo.setVisibility((ubicazioni.INDIRIZZO.trim().equals(""))?View.GONE:View.VISIBLE);

			TextView txt_note = (TextView) convertView.findViewById(R.id.txt_note);
			txt_note.setText(ubicazioni.NOTE);
			txt_note.setVisibility((ubicazioni.NOTE.trim().equals(""))?View.GONE:View.VISIBLE);
	
			TextView txt_cf = (TextView) convertView.findViewById(R.id.txt_cf);
			txt_cf.setText(ubicazioni.PERSONA_RIFERIMENTO);
			txt_cf.setVisibility((ubicazioni.PERSONA_RIFERIMENTO.trim().equals(""))?View.GONE:View.VISIBLE);
			
			
			LinearLayout row = (LinearLayout) convertView.findViewById(R.id.linearLayout1);
			TextView txt_foto_ub = (TextView) convertView.findViewById(R.id.txt_foto);
			TextView txt_rapportino = (TextView) convertView.findViewById(R.id.txt_rapportino);
			
			// Selected row colours: both photo and report done gives verde_chiaro, exactly one
			// gives giallo, and neither gives rosso_chiaro. The "foto" and "rapportino" labels
			// show which actions are done.
			if (g_id_ubicazione==ubicazioni.ID) {
				if (g_foto_ub&&g_rapportino){
					row.setBackgroundColor(getResources().getColor(R.color.verde_chiaro));
				}else if (g_foto_ub||g_rapportino){
					row.setBackgroundColor(getResources().getColor(R.color.giallo));
				}else if (!g_foto_ub&&!g_rapportino){
					row.setBackgroundColor(getResources().getColor(R.color.rosso_chiaro));
				}
				
				txt_descrizione.setTextColor (Color.BLACK);
				txt_indirizzo.setTextColor(Color.DKGRAY);
				txt_note.setTextColor(Color.DKGRAY);
				txt_cf.setTextColor(Color.DKGRAY);
				
				txt_foto_ub.setVisibility((g_foto_ub)?View.VISIBLE:View.GONE);
				txt_rapportino.setVisibility((g_rapportino)?View.VISIBLE:View.GONE);
			} else {
				row.setBackgroundColor(Color.TRANSPARENT);
				txt_descrizione.setTextColor (Color.BLACK);
				txt_indirizzo.setTextColor(Color.GRAY);
				txt_note.setTextColor(Color.GRAY);
				txt_cf.setTextColor(Color.GRAY);
				
				txt_foto_ub.setVisibility(View.GONE);
				txt_rapportino.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}
	
	
	/**
	 * Downloads the report models through the web service. A non-empty list goes to mHandler,
	 * which builds the picker dialog; an empty list or a failure sets msg instead. finally cancels
	 * the progress dialog and shows msg.
	 */
	public class RapportinoThread extends Thread{
		 ProgressDialog progress;
		 ArrayList<Rapportino> array_rapportini = new ArrayList<Rapportino>();
	     String msg="";
	     
		 public RapportinoThread(){
	    
		   }
		 
		   public void run(){
			try{
				runOnUiThread(new Runnable() {
					public void run() {
						progress = ProgressDialog.show(context, "", "Caricamento...");
					}
				});
				
				array_rapportini=ws.RAPPORTINI_MODELLO_GET();
				if (array_rapportini.size()==0){
					msg="Nessun rapportino disponibile...";
				}else{
					mHandler.obtainMessage(HANDLER_SELEZIONE_RAPPORTINO, 0,0,array_rapportini).sendToTarget();
				}
				

			}
			catch(Exception e){msg="Errore nel caricamento dei rapportini";}
			finally {
				runOnUiThread(new Runnable() {
					public void run() {
						progress.cancel();
						// msg stays empty when the list was sent to the picker, so no toast
						// appears on success.
						if (!msg.equals(""))
							Utils.toastLong(context,mHandler, msg);
					}
				});
			}
		
	    }
		
    }
	
	
}
