/*
 * Lets the user search articles that carry KM and ORE counters, shows them grouped by location in
 * an expandable list, and sends a manual counter reading back to a web service. A search popup,
 * opened at start and from the menu, takes a GPS choice and a text filter, or a value from a QR
 * scan or an NFC broadcast; each path stores last_type and last_filter and then calls
 * BindArticoli. BindArticoli runs downloadArticoli on a worker thread, which fetches through
 * ARTICOLI_GET, rewrites the local table through databaseHelper and regroups the rows, then builds
 * the adapter on the UI thread. Choosing an article, from the list or from a barcode, goes through
 * SelezioneArticolo and AzioneArticolo to setValueArticolo, which calls ARTICOLI_KM_SET and
 * reloads the list. mHandler carries popup and toast requests onto the main thread.
 */
package it.torrilia.evotracker_gps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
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
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.torrilia.type.Articolo_Contatore;
import it.torrilia.type.Articolo_Contatore_Ubicazione;
import it.torrilia.type.Ispezione_Gruppo;
import it.torrilia.type.Ispezione_Negozio;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContatoriActivity extends Activity {
	/**
	 * Message code mHandler uses to open the search popup; it stays apart from the toast codes 1
	 * and 2 handled in the same switch.
	 */
	final int POPUP_RICERCA=10;
	final int MENU_RICERCA=0;
	final int MENU_BARCODE=1;
	/**
	 * Request codes for onActivityResult; REQUEST_BARCODE has the same value as MENU_BARCODE, but
	 * menu ids and request codes are matched in separate places.
	 */
	final int REQUEST_BARCODE=1;
	final int REQUEST_QR=2;
	private Context context;
	public DatabaseHelper databaseHelper;
	private ExpandListAdapter ExpAdapter;
	private ExpandableListView ExpandList;
	
    /**
     * Last search state: last_type is the spinner position (0 "Tutti", 1 "Con GPS", 2 "Senza
     * GPS"), last_filter the filter text, last_group the expanded group index or -1 for none. It
     * refills the popup and drives the reload after a saved reading.
     */
    int last_type=0;
    String last_filter="";
    int last_group=-1;
    /**
     * Groups built by the last downloadArticoli call; parseBarcode searches it, and BindArticoli
     * replaces it from its worker thread.
     */
    ArrayList<Articolo_Contatore_Ubicazione> l_array=new ArrayList<Articolo_Contatore_Ubicazione>();
    
    NfcReader nfcReader;
    /**
     * Kept as fields because listeners built elsewhere close them: the NFC receiver dismisses
     * alert_ricerca and the OK button in AzioneArticolo dismisses alert_contatore.
     */
    AlertDialog alert_ricerca;
	AlertDialog alert_contatore;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			context=this;
			
			databaseHelper = DatabaseHelper.getInstance(this);
			
			setTheme(Global.THEME);
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			setContentView(R.layout.list_gestione_dispositivi);
		
			//registro broadcast receiver
			registerReceiver(receiver, new IntentFilter("it.torrilia.NFC_READED"));
			
			//inizializzo NFC
			nfcReader=new NfcReader(context);
			
			// Opens the search popup at once, through mHandler rather than a direct call.
			NuovaRicerca();
		} catch (Exception e) {
		}
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Matches the registration in onCreate; stopping NFC releases the reader that the
			// search popup may have started.
			unregisterReceiver(receiver);
			if(nfcReader!=null) nfcReader.stopNfc();
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	@Override
	public void onBackPressed() {
		// Closes the activity directly instead of using the default back handling.
		finish();
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {

			switch (requestCode) {
			case REQUEST_BARCODE: //selezione articolo da barcode
				if (resultCode == RESULT_OK) {
					// The scanner returns its text in SCAN_RESULT; parseBarcode only acts on the
					// "ID::MATRICOLA" form.
					parseBarcode(intent.getStringExtra("SCAN_RESULT"));
				}
				break;
				
			case REQUEST_QR: //filtro articoli
				if (resultCode == RESULT_OK) {
					// A QR result starts a fresh text search: no expanded group, type 0 (all
					// articles), and the scanned text trimmed as filter.
					last_group=-1;
					last_type=0;
					last_filter=intent.getStringExtra("SCAN_RESULT").trim();
					BindArticoli(last_type,last_filter);
				}	
				break;
			}
	
		} catch (Exception e) {
		}
	}		
	
	//receiver
    private BroadcastReceiver receiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("it.torrilia.NFC_READED"))
			{
				//stoppo NFC
				if(nfcReader!=null) nfcReader.stopNfc();
				//chiudo popup ricerca
				alert_ricerca.dismiss();
				
				//beep
				Utils.playSound(context, mHandler, R.raw.beep);
		
				// Same reset as a QR result; here the filter is the "result" extra of the
				// broadcast, used without trimming.
				last_group=-1;
				last_type=0;
				last_filter=intent.getStringExtra("result");
				BindArticoli(last_type,last_filter);
			}
		}
    };
    
    private void parseBarcode(String barcode) {
		try {
		
			// Only text containing "::" is handled; for "57::X" the ID is 57 and the first loaded
			// article with ID 57 opens its actions. Text without "::" is ignored, and a
			// non-numeric ID throws and is swallowed. Only articles already in l_array can match,
			// so a search must have run first.
			if(barcode.contains("::")){
				int ID_ARTICOLO=Integer.parseInt(barcode.split("::")[0]);
				String MATRICOLA=barcode.split("::")[1];
				//cerco articolo
				for(int i=0;i<l_array.size();i++){
					for(int j=0;j<l_array.get(i).ARRAY_ARTICOLI.size();j++){
						if(l_array.get(i).ARRAY_ARTICOLI.get(j).ID==ID_ARTICOLO){
							SelezioneArticolo(l_array.get(i).ARRAY_ARTICOLI.get(j));
							return;
						}
					}
				}
				toastShort("Articolo non trovato");
				
			}
	        
		} catch (Exception e) { }
	}	
	
    //***************
    //MENU
    //***************
    @Override
	public boolean onCreateOptionsMenu(Menu menu){
	    // Item ids are the MENU_ constants that onOptionsItemSelected switches on.
	    menu.add(0, MENU_RICERCA, 0, "Nuova ricerca").setIcon(android.R.drawable.ic_menu_search);
	    menu.add(0, MENU_BARCODE, 1, "Scanner barcode").setIcon(R.drawable.barcode);
	    
	    return true;
	}
	// handles a click on a menu item
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	    switch (item.getItemId()){
	
	    case MENU_RICERCA: //nuova ricerca
	    	NuovaRicerca();
	    	return true;
	    case MENU_BARCODE: //scanner barcode
	    	scannerBarcode();
	    	return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
    //***************
	
    private void NuovaRicerca() {
    	// Posting to mHandler defers the popup to a later turn of the main looper, so it is built
    	// after onCreate has finished and the content view is set.
    	mHandler.obtainMessage(POPUP_RICERCA, 0,0).sendToTarget();
    }
     
    private void NuovaRicercaPopup() {
    	try {
			
	    	//popup ricerca articoli scaricati
	    	AlertDialog.Builder schedades = new AlertDialog.Builder(context);
			schedades.setTitle("Ricerca articoli");
			LayoutInflater factory = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			final View layout = factory.inflate(R.layout.ricerca_articoli, (ViewGroup) this.findViewById(R.id.layout_root));     
			
			// The order of these labels matters: the selected position becomes last_type and is
			// sent by ARTICOLI_GET as p_Gps_Associato.
			final String[] combo ={"Tutti","Con GPS","Senza GPS"};
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, combo);
			final Spinner spinner1=((Spinner)layout.findViewById(R.id.spinner1));
			spinner1.setAdapter(adapter);
			spinner1.setSelection(last_type);
			final EditText editFiltro=(EditText)layout.findViewById(R.id.editText1); 
			editFiltro.setText(last_filter);
			
			((Button)layout.findViewById(R.id.btn_qr)).setOnClickListener(new Button.OnClickListener() {	
				
				@Override
				public void onClick(View v) {
					// hide keeps the dialog object alive; the search itself is then started from
					// onActivityResult with REQUEST_QR.
					alert_ricerca.hide();
					
						//scanner qrcode
						Intent intent = new Intent(context, ZxingBarcodeReader.class);
					    intent.putExtra("REQUEST", "CONTATORI");
					    intent.putExtra("MULTIPLA", false);
						startActivityForResult(intent, REQUEST_QR);
				}
			});
			final TextView txt_nfc=(TextView)layout.findViewById(R.id.txt_nfc);
			// NFC listens only while the popup is open; the green label appears only when the
			// reader reports itself active.
			if(nfcReader!=null){
				nfcReader.startNfc();
				if(nfcReader.isActive()){
					txt_nfc.setText("NFC ATTIVO");
					txt_nfc.setTextColor(getResources().getColor(R.color.verde_scuro));
					txt_nfc.setVisibility(TextView.VISIBLE);
				}
			}
									
			schedades.setView(layout);         
			schedades.setPositiveButton("Ricerca", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// NFC is stopped before searching so a later tag does not start a second
					// search.
					if(nfcReader!=null) nfcReader.stopNfc();
					
					// A new search drops the expanded group so BindArticoli does not reopen an
					// index from the previous result.
					last_group=-1;
					last_type=spinner1.getSelectedItemPosition();
					last_filter=editFiltro.getText().toString();
					BindArticoli(last_type,last_filter);	//SERVER ESTERNO
					
					dialog.dismiss();
				}
			});        
			schedades.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			// Stored so that the NFC receiver and the QR button can close this popup.
			alert_ricerca=schedades.create();
			alert_ricerca.show();
			
		} catch (Exception e) { }	
    }
    
    /**
     * Shows a progress dialog, downloads and regroups the articles off the UI thread, then builds
     * the expandable list on the UI thread; it is also called after every saved reading.
     */
    private void BindArticoli(final int TYPE, final String FILTRO) {
		try {
			final Context ctx = context;
			
			new Thread() {
				ProgressDialog progress;
				@Override
				public void run() {
					try {

						runOnUiThread(new Runnable() {				
							@Override
							public void run() {       	  
								// progress is set on the UI thread; the runnable in finally is
								// queued after this one, so it cancels the dialog shown here.
								progress = ProgressDialog.show(ctx, "", "Caricamento...");
							}
						});
							
						// Network and database work run on this worker thread; downloadArticoli
						// returns null when any step throws.
						l_array = downloadArticoli(TYPE,FILTRO);		//SERVER ESTERNO

						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
	
								try {
									ExpAdapter = new ExpandListAdapter
									(ctx,  l_array);
									ExpandList = (ExpandableListView) findViewById(R.id.ExpandList);
									ExpandList.setAdapter(ExpAdapter);
									// Restores the previously open group, as after a saved
									// reading; with no saved group and a single location, group 0
									// is opened and recorded.
									if(last_group>-1) ExpandList.expandGroup(last_group); //ultimo gruppo espanso 
									else if (l_array.size()==1) { //se c'è un solo elemento lo espando
										last_group=0;
										ExpandList.expandGroup(last_group);
									}
									
									//listener click gruppo espandibile
									ExpandList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

										@Override
										public void onGroupExpand(int groupPosition) {
											
											// Keeps only one group open: expanding another
											// collapses the previous one, then the new position is
											// recorded.
											if(last_group>-1 && groupPosition!=last_group) ExpandList.collapseGroup(last_group); //collapse gruppo
											last_group=groupPosition; //nuovo gruppo

										}

										 });

									//listener click articolo
									ExpandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {		
				
										@Override
										public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, final int childPosition, long id)
										{
											
									        try {
									        	
									        	Articolo_Contatore_Ubicazione posiz=(Articolo_Contatore_Ubicazione) parent.getItemAtPosition(groupPosition);
									        	final Articolo_Contatore art=posiz.ARRAY_ARTICOLI.get(childPosition);
									        	
									        	SelezioneArticolo(art);

									        } catch (Exception e) { }
									        // Returning false leaves the click unconsumed, so the
									        // list's default child-click handling still runs.
									        return false;
										}
									});
								} catch (Exception e) { toastLong(e.toString()); }
							}
						});
					} catch (Exception e) {
					} finally {
						runOnUiThread(new Runnable() {
							public void run() {
								// Runs whatever happened during the download, so the progress
								// dialog is closed on success and on failure.
								progress.cancel();
							}
						});
					}
				}
			}.start();
		} catch (Exception e) {
		}
	}	
	
    private void SelezioneArticolo(final Articolo_Contatore art) {
    	try {
			// The chosen position, 0 for KM and 1 for ORE, is passed to AzioneArticolo as type and
			// later sent as p_Tipo.
			final String[] lista_azioni={"Lettura KM","Lettura ORE"};
		
			AlertDialog.Builder builder_azioni = new AlertDialog.Builder(context);
			builder_azioni.setCancelable(true);
			builder_azioni.setTitle("Azioni");
			builder_azioni.setItems(lista_azioni, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int positionClicked) {
			    	dialog.dismiss();
					AzioneArticolo(art,positionClicked);
			    }
			});
			builder_azioni.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			builder_azioni.create().show();
						
    	} catch (Exception e) { }
	}  
    
    private void AzioneArticolo(final Articolo_Contatore art, final int type) {
    	try {
    		LayoutInflater factory = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    		final View layout = factory.inflate(R.layout.dialog_articoli_contatori, (ViewGroup) this.findViewById(R.id.ll_root)); 
			final TextView txt_1 = (TextView) layout.findViewById(R.id.txt_1);
			final TextView txt_val = (TextView) layout.findViewById(R.id.txt_val);
			final TextView txt_dataora = (TextView) layout.findViewById(R.id.txt_dataora);
			final EditText edit_1 = (EditText) layout.findViewById(R.id.edit_1);

			// type picks the counter and timestamp shown; the value is cast to int, so a KM of
			// 1234.7 displays as 1234.
			switch (type) {
			case 0: //KM
				txt_1.setText("Procedura di allineamento dei chilometri attraverso lettura manuale del tachimetro.");
				txt_val.setText(String.valueOf((int)art.KM));
				txt_dataora.setText(art.KM_DATAORA);
				break;
			case 1: //ORE
				txt_1.setText("Procedura di allineamento delle ore attraverso lettura manuale del tachimetro.");
				txt_val.setText(String.valueOf((int)art.ORE));
				txt_dataora.setText(art.ORE_DATAORA);
				break;
			}			
						
			//btn ok
			Button btn_1=((Button)layout.findViewById(R.id.btn_1));
			btn_1.setOnClickListener(new Button.OnClickListener() {	
				
				@Override
				public void onClick(View v) {
					
					String valore=edit_1.getText().toString();
					
					//controllo numerico
					if(new EvoUtils().isNumeric(valore)){
						//salvo valore
						setValueArticolo(art, type, valore);
						
						//chiudo popup
						alert_contatore.dismiss();
					}
					else toastShort("Il valore deve essere numerico.");
									

				}
			});			        				
			
			// The dialog has no builder buttons; it closes through btn_1 after a valid value, or
			// by cancelling.
			AlertDialog.Builder dialog_integro = new AlertDialog.Builder(context);
			dialog_integro.setTitle(art.MATRICOLA);
			dialog_integro.setView(layout);
			alert_contatore = dialog_integro.create(); 
	        alert_contatore.show();
	        
	        //forzo la tastiera visibile
	        alert_contatore.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	        edit_1.requestFocus();
						
    	} catch (Exception e) { }
	}
    
    /**
     * Saves a counter value on a worker thread while a progress dialog is shown, reports the
     * outcome by toast and reloads the list with the last search.
     */
    protected void setValueArticolo(final Articolo_Contatore art, final int type, final String value) {
    	try {
			final Context ctx = context;  	

			new Thread()
			{
				String ret="";
				ProgressDialog progress;

				public void run()
				{
					try {
						    
						runOnUiThread(new Runnable() {				
									@Override
									public void run() {
								        progress = ProgressDialog.show(ctx, "", "Salvataggio...");
									}
								});		
						ret=ARTICOLI_KM_SET(art.ID, type, value);			
						// The server's "OK" is turned into a user message; any other reply, or the
						// exception text, is shown as it is.
						if(ret.equals("OK")) ret="Salvataggio completato";
							
						} catch (Exception e) {
							ret=e.toString();
						} finally {
							runOnUiThread(new Runnable() {				
								@Override
								public void run() {
									toastShort(ret);
									progress.cancel();
									//ricarico lista
									BindArticoli(last_type, last_filter);
								}
							});							
						}
					}
			}.start();

		} catch (Exception e) { }							
	}	
    
    private void scannerBarcode() {    	
    	try {
    		// Implicit intent to the scanner; its result returns to onActivityResult with
    		// REQUEST_BARCODE.
    		Intent intent = new Intent("it.torrilia.SCAN");
			startActivityForResult(intent,REQUEST_BARCODE);	
    	} catch (Exception e) { }
	}          
    
	//****************************************
    //ws stored
	//****************************************
	
	protected String ARTICOLI_KM_SET(final int ID_ARTICOLO, final int TYPE, final String VALORE) {
		// Builds a GET request to ARTICOLI_KM_SET with the client id from shared preferences, the
		// article id, the type and the value, and returns the text of the first child of the
		// root's first child. Without network it returns a fixed message, and on any exception the
		// exception text.
		String risultato="";
		
	try {
				boolean connection=new EvoUtils().checkNetwork(context);
				if(connection){
									
					String wsQuery="";
					wsQuery+=Utils.getHttpMethod(context) + "://"+Utils.getServerWs(context)+"/";
				    wsQuery += "ARTICOLI_KM_SET?";
				    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				    wsQuery += "p_Cliente="+settings.getString("id_cliente", "")+"&";
				    wsQuery += "p_Username=&"; 
				    wsQuery += "p_Password=&";
				    wsQuery += "p_ID_Articolo="+String.valueOf(ID_ARTICOLO)+"&"; 
				    wsQuery += "p_Tipo="+String.valueOf(TYPE)+"&";
				    wsQuery += "p_Valore="+VALORE;
									
					//encoding
				    wsQuery=wsQuery.replace(" ", "%20");
				    wsQuery=wsQuery.replace(String.valueOf('\n'), "%0a");
				    wsQuery=wsQuery.replace(String.valueOf('\r'), "%0d");				

				    URL url = new URL(wsQuery);
				    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(Utils.getTimeoutWs(context));
					conn.setReadTimeout(Utils.getTimeoutWs(context));
					conn.setRequestMethod("GET");
					conn.setDoOutput(false);
					conn.setDoInput(true);
					conn.connect();
					
					// Get the response
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc = db.parse(conn.getInputStream());
					
					// Expects a root element whose first child is a text node, such as a root
					// holding just "OK"; another shape throws and the exception text becomes the
					// result.
					risultato=doc.getFirstChild().getFirstChild().getNodeValue().toString();
				}
				else risultato="Operazione annullata! Connessione dati assente.";
		} catch (Exception e) {
			risultato=e.toString();
		}
			
		return risultato;
	}	 
	
    /**
     * Refreshes the local copy of the articles for one search and returns them grouped by
     * location; any failure returns null rather than an empty list.
     */
    protected ArrayList<Articolo_Contatore_Ubicazione> downloadArticoli(int TYPE,String FILTRO) {
    	ArrayList<Articolo_Contatore_Ubicazione> ubicazioni = new ArrayList<Articolo_Contatore_Ubicazione>();
        ArrayList<Articolo_Contatore> articoli = new ArrayList<Articolo_Contatore>();
        
		try {
		    //PULIZIA ARTICOLI IN LOCALE
			databaseHelper.deleteArticoliContatori();
			
			//carico articoli da DATASOURCE
			articoli = ARTICOLI_GET(TYPE,FILTRO);		//SERVER ESTERNO
							
			//carico articoli in locale
			for(int i=0;i<articoli.size();i++){
				Articolo_Contatore art=articoli.get(i);
				databaseHelper.inserisciArticoliContatori(
							art.ID,
					   		art.ID_CLIENTE,
					   		art.RAGIONE_SOCIALE,
					   		art.MATRICOLA,
					   		art.ID_DISPOSITIVO,
					   		art.DESC_DISPOSITIVO,
					   		art.KM,
					   		art.KM_DATAORA,
					   		art.ORE,
					   		art.ORE_DATAORA
					   		);					
			}

			//CARICO ARTICOLI DA LOCALE
			Cursor RsUbicazioni=databaseHelper.getArticoliContatoriUbicazioni();
			Cursor RsArticoliUbicazione;
			while(RsUbicazioni.moveToNext()){							
				
				// Columns 2 and 3 are read by position, so they depend on the column order of the
				// cursor from getArticoliContatoriUbicazioni.
				int ID_UBICAZIONE=RsUbicazioni.getInt(2);
				String UBICAZIONE=RsUbicazioni.getString(3);
				
				ArrayList<Articolo_Contatore> list=new ArrayList<Articolo_Contatore>();
				
				// One query per location; rows map by position onto the Articolo_Contatore
				// constructor, in the same order used for the insert above.
				RsArticoliUbicazione=databaseHelper.getArticoliContatoriDaUbicazione(ID_UBICAZIONE);
				while(RsArticoliUbicazione.moveToNext()){	
					list.add(new Articolo_Contatore(
							RsArticoliUbicazione.getInt(1),
							RsArticoliUbicazione.getInt(2),
							RsArticoliUbicazione.getString(3),
							RsArticoliUbicazione.getString(4),
					   		RsArticoliUbicazione.getString(5),
					   		RsArticoliUbicazione.getString(6),
					   		RsArticoliUbicazione.getDouble(7),
					   		RsArticoliUbicazione.getString(8),
					   		RsArticoliUbicazione.getDouble(9),
					   		RsArticoliUbicazione.getString(10)
							));
					
				}
				// Each inner cursor is closed before the next location opens a new one.
				RsArticoliUbicazione.close();
				
				ubicazioni.add(new Articolo_Contatore_Ubicazione(ID_UBICAZIONE,UBICAZIONE,list));
			}
			RsUbicazioni.close();

		} catch (Exception e) {
			ubicazioni=null;
		}

        return ubicazioni;
    }
    
	/**
	 * Calls ARTICOLI_KM_GET with the filter and GPS choice and turns each "Articoli" element of
	 * the reply into an Articolo_Contatore. Connection or XML errors clear the list, show a long
	 * toast and return it empty.
	 */
	public ArrayList<Articolo_Contatore> ARTICOLI_GET(int GPS_ASSOCIATO,String FILTRO) {
		ArrayList<Articolo_Contatore> list = new ArrayList<Articolo_Contatore>();
		
		try {  
		    
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			
			String wsQuery="";
			wsQuery+=Utils.getHttpMethod(context) + "://"+Utils.getServerWs(context)+"/";
		    wsQuery += "ARTICOLI_KM_GET?";
		    wsQuery += "p_Cliente="+settings.getString("id_cliente", "")+"&";
		    wsQuery += "p_Username=&"; 
		    wsQuery += "p_Password=&";
		    // The filter is URL-encoded as UTF-8 and the '+' used for spaces becomes %20, so "ab
		    // cd" is sent as "ab%20cd".
		    wsQuery += "p_Filtro="+URLEncoder.encode(String.valueOf(FILTRO), "UTF-8").replace("+", "%20")+"&"; 
		    wsQuery += "p_Gps_Associato="+String.valueOf(GPS_ASSOCIATO);

		    //encoding
		    wsQuery=wsQuery.replace(" ", "%20");
		    wsQuery=wsQuery.replace(String.valueOf('\n'), "%0d");

		    URL url = new URL(wsQuery);
		    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(Utils.getTimeoutWs(context));
			conn.setReadTimeout(Utils.getTimeoutWs(context));
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.connect();
			 
			// Get the response
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(conn.getInputStream()); 
			
			try {			
										
				// The reply root is expected to contain "NewDataSet"; only its "Articoli" children
				// are read and other children are skipped.
				if(doc.getElementsByTagName("NewDataSet").item(0)!=null){
			
					Node nodeRisultato = (Node) doc.getElementsByTagName("NewDataSet").item(0);
					NodeList lnodes =nodeRisultato.getChildNodes();
					
					for(int t=0;t<lnodes.getLength();t++) {
						if(lnodes.item(t).getNodeName().equals("Articoli")){
							NodeList nodes=lnodes.item(t).getChildNodes();
							
							// Fields are reset for each "Articoli" element, so a missing tag
							// leaves 0 or an empty string instead of the previous article's value.
							String UBICAZIONE="";
							int ID_UBICAZIONE=0;
							String ID_DISPOSITIVO="";
							String DESC_DISPOSITIVO="";
							String MATRICOLA="";
							String KM_DATAORA="";
							String ORE_DATAORA="";
							double KM=0;
							double ORE=0;
							// Timestamps come as date, 'T', time and an offset after '+'; the text
							// is cut at the first '+', 'T' becomes a space, it is parsed with
							// df_in and rewritten as "dd/MM/yyyy HH:mm". The offset is dropped,
							// not applied, and a value without '+' makes substring throw.
							DateFormat df=new SimpleDateFormat("dd/MM/yyyy HH:mm");
							DateFormat df_in=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							int ID=0;
							
							for(int j=0;j<nodes.getLength();j++ ) {		
							
								if(nodes.item(j).getNodeName().equals("ID")){
									if(nodes.item(j).hasChildNodes()) ID=Integer.parseInt(nodes.item(j).getFirstChild().getNodeValue());
								}if(nodes.item(j).getNodeName().equals("ID_Ubicazione")){
									if(nodes.item(j).hasChildNodes()) ID_UBICAZIONE=Integer.parseInt(nodes.item(j).getFirstChild().getNodeValue());
								}else if(nodes.item(j).getNodeName().equals("Ubicazione")){
									if(nodes.item(j).hasChildNodes()) UBICAZIONE=nodes.item(j).getFirstChild().getNodeValue();
								}else if(nodes.item(j).getNodeName().equals("ID_Dispositivo")){
									if(nodes.item(j).hasChildNodes()) ID_DISPOSITIVO=nodes.item(j).getFirstChild().getNodeValue();
								}else if(nodes.item(j).getNodeName().equals("Dispositivo")){
									if(nodes.item(j).hasChildNodes()) DESC_DISPOSITIVO=nodes.item(j).getFirstChild().getNodeValue();
								}else if(nodes.item(j).getNodeName().equals("Matricola")){
									if(nodes.item(j).hasChildNodes()) MATRICOLA=nodes.item(j).getFirstChild().getNodeValue();
								}else if(nodes.item(j).getNodeName().equals("Km_lettura_dataora")){
									if(nodes.item(j).hasChildNodes()) {
										KM_DATAORA=nodes.item(j).getFirstChild().getNodeValue();
										String data=KM_DATAORA.substring(0, KM_DATAORA.indexOf("+")).replace("T", " ");
										KM_DATAORA=df.format(df_in.parse(data));
									}
								}else if(nodes.item(j).getNodeName().equals("Ore_lettura_dataora")){
									if(nodes.item(j).hasChildNodes()) {
										ORE_DATAORA=nodes.item(j).getFirstChild().getNodeValue();
										String data=ORE_DATAORA.substring(0, ORE_DATAORA.indexOf("+")).replace("T", " ");
										ORE_DATAORA=df.format(df_in.parse(data));
									}
								}else if(nodes.item(j).getNodeName().equals("Km")){
									if(nodes.item(j).hasChildNodes()) KM=Double.parseDouble(nodes.item(j).getFirstChild().getNodeValue());
								}else if(nodes.item(j).getNodeName().equals("Ore")){
									// Hours are truncated to a whole number before storing, so
									// "12.9" gives 12.0; KM keeps its fraction.
									if(nodes.item(j).hasChildNodes()) ORE=(int)Double.parseDouble(nodes.item(j).getFirstChild().getNodeValue());
								
								}
								
							}
							
							// Elements without a positive ID are skipped.
							if(ID>0) list.add(new Articolo_Contatore(ID,ID_UBICAZIONE,UBICAZIONE,MATRICOLA,ID_DISPOSITIVO,DESC_DISPOSITIVO,KM,KM_DATAORA,ORE,ORE_DATAORA));	
						}
					}
				}
			} catch (Exception e) {
			}

		} catch (Exception e) {
			list.clear();
			toastLong(e.toString());
		}
		
		return list;
	}	
	
	/**
	 * Safe to call from any thread form: it only posts to mHandler, where what 1 shows a short
	 * toast and what 2 a long one.
	 */
	public void toastShort(String message){
		mHandler.obtainMessage(1, 0,0, message).sendToTarget();
    }
    
    public void toastLong(String message){
    	mHandler.obtainMessage(2, 0,0, message).sendToTarget();
    }
    
	/**
	 * Created during field initialisation on the main thread with no Looper argument, so it is
	 * bound to the main looper and every message runs on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		 public void handleMessage(Message msg) {
			 super.handleMessage(msg);
			 switch (msg.what) {
			 case POPUP_RICERCA: //popup ultima ricerca
				 	NuovaRicercaPopup();
					break;	
			 case 1: //toastShort
				 Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
				 break;
			 case 2: //toastLong
				 Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
				 break;	
			 }
		 }
	 };
	 
	 /**
	  * Adapts the location groups to the expandable list: each group is an
	  * Articolo_Contatore_Ubicazione, and its children are the entries of its ARRAY_ARTICOLI.
	  */
	 public class ExpandListAdapter extends BaseExpandableListAdapter {

			private ArrayList<Articolo_Contatore_Ubicazione> clienti;
			private Context context;
			
			public ExpandListAdapter(Context context, ArrayList<Articolo_Contatore_Ubicazione> clienti) {
				this.context = context;
				this.clienti = clienti;
			}

			public void addItem(final Ispezione_Negozio item, final Ispezione_Gruppo item_child) {
			}

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				return clienti.get(groupPosition).ARRAY_ARTICOLI.get(childPosition);
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				// Positions serve as ids, together with hasStableIds returning true.
				return childPosition;
			}

			@SuppressLint("InflateParams")
			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
				final Articolo_Contatore art = (Articolo_Contatore) getChild(groupPosition, childPosition);
				View v = convertView;
				// A recycled row from convertView is reused; a new one is inflated only when none
				// is passed.
				if (v == null) {
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.exp_articoli_detail_item, null);
				}
				TextView txt_matricola = (TextView) v.findViewById(R.id.txt_matricola);
				TextView txt_dispositivo = (TextView) v.findViewById(R.id.txt_dispositivo);
				TextView txt_id_dispositivo = (TextView) v.findViewById(R.id.txt_id_dispositivo);
				TextView txt_km = (TextView) v.findViewById(R.id.txt_km);
				TextView txt_km_dataora = (TextView) v.findViewById(R.id.txt_km_dataora);
				TextView txt_ore = (TextView) v.findViewById(R.id.txt_ore);
				TextView txt_ore_dataora = (TextView) v.findViewById(R.id.txt_ore_dataora);
				LinearLayout ll_dispositivo = (LinearLayout) v.findViewById(R.id.ll_dispositivo);
				LinearLayout ll_km = (LinearLayout) v.findViewById(R.id.ll_km);
				LinearLayout ll_ore = (LinearLayout) v.findViewById(R.id.ll_ore);
				

				
				txt_matricola.setText(art.MATRICOLA);
				txt_dispositivo.setText(art.DESC_DISPOSITIVO);
				txt_id_dispositivo.setText(art.ID_DISPOSITIVO);			
				txt_km.setText(String.valueOf((int)art.KM));
				txt_km_dataora.setText(String.valueOf(art.KM_DATAORA));
				txt_ore.setText(String.valueOf((int)art.ORE));
				txt_ore_dataora.setText(String.valueOf(art.ORE_DATAORA));
				
				// Rows are hidden when empty: the device row when ID_DISPOSITIVO is "", and the KM
				// or ORE row when the value is 0 or less, so KM 0 hides the KM row.
				ll_dispositivo.setVisibility(!"".equals(art.ID_DISPOSITIVO)?LinearLayout.VISIBLE:LinearLayout.GONE);
				ll_km.setVisibility(art.KM>0?LinearLayout.VISIBLE:LinearLayout.GONE);
				ll_ore.setVisibility(art.ORE>0?LinearLayout.VISIBLE:LinearLayout.GONE);
				
				return v;
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				return clienti.get(groupPosition).ARRAY_ARTICOLI.size();
			}

			@Override
			public Object getGroup(int groupPosition) {
				return clienti.get(groupPosition);
			}

			@Override
			public int getGroupCount() {
				return clienti.size();
			}

			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			@SuppressLint("InflateParams")
			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				Articolo_Contatore_Ubicazione posiz = (Articolo_Contatore_Ubicazione) getGroup(groupPosition);
				View v = convertView;
				if (v == null) {
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.exp_articoli_master_item, null);
				}
				TextView txt_1 = (TextView) v.findViewById(R.id.txt_1);
				// The group header shows only the group's RAGIONE_SOCIALE.
				txt_1.setText(posiz.RAGIONE_SOCIALE);
				return v;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public boolean isChildSelectable(int arg0, int arg1) {
				return true;
			}
		}
	 
}
