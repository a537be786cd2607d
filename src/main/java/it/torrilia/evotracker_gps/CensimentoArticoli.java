/*
 * Registers or edits an article placed at a customer location ("ubicazione"), either online
 * against a web service or offline as a queued request URL. onCreate wires the scan, NFC, date,
 * print and photo controls, restores the last chosen location and article from shared preferences,
 * reads intent extras, then checkLabel leads to selectAction, which either fills the form from a
 * passed Articolo_Ubicato or opens the location search and then the article search. Search and
 * save work runs on worker threads, while every dialog, toast and the final close go through
 * mHandler or runOnUiThread. Saving reads the form on the UI thread, sends ARTICOLI_UB_SET in a
 * background thread, optionally creates a maintenance for a passed call, then registers and
 * uploads the photo before HANDLER_TERMINA_ACTIVITY ends the activity. g_id_ubicazione,
 * g_id_articolo, byte_foto, g_foto and lastKnownLocationFix are shared between the UI thread, the
 * worker threads and the GPS broadcast receiver.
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
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.torrilia.type.Articolo_Ubicato;
import it.torrilia.type.Chiamata;
import it.torrilia.type.GenericArray;
import it.torrilia.type.MACCHINE_CLIENTI_OPZIONI;
import it.torrilia.type.UploadFile;
import it.torrilia.type.UploadParameter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class CensimentoArticoli extends Activity
{
	/**
	 * This activity itself, assigned first in onCreate; lambdas, anonymous threads, preferences
	 * and dialogs all use it, so nothing may read it before that assignment.
	 */
	public Context context;
	
	/**
	 * Created in onCreate; used here to download the field-label options and to register the photo
	 * document, while article search and maintenance creation build their own EvoWebService.
	 */
	private EvoWebService ws;
	/**
	 * Used only for its isNumeric checks, on the year, km and hours fields and on the save
	 * response.
	 */
	private final EvoUtils evo = new EvoUtils();
			
	/**
	 * Starts from the "location" intent extra and is replaced on every "it.torrilia.GPS"
	 * broadcast; while null the position checkbox and the zone filter stay disabled, and no
	 * coordinates are sent on save.
	 */
	private Location lastKnownLocationFix = null;
	/**
	 * Holds the last location filter dialog so that a QR result can be written into its filter
	 * field and the search thread can dismiss it.
	 */
	AlertDialog dialog_ricercaUbicazione;
	
	DatabaseHelper databaseHelper;
	
	/**
	 * Kept so that the "another census" choice in mHandler can start a new instance with the same
	 * inputs.
	 */
	Bundle extras;
	
	/**
	 * JPEG bytes of the last processed photo, written on the photo thread and read by uploadFoto;
	 * null until a photo has been processed.
	 */
	byte[] byte_foto = null;
	
	/**
	 * Zero means no location chosen yet; selectAction checks this to decide whether to open the
	 * location search.
	 */
	private int	g_id_ubicazione = 0;
	/**
	 * Zero means no article chosen yet; it also selects which field labels setLabel applies.
	 */
	private int	g_id_articolo = 0;
	/**
	 * When set, a successful online save also creates a maintenance for this call, dated from its
	 * Data_prevista.
	 */
	private Chiamata g_chiamata = null;
	/**
	 * Non-null switches the screen to edit mode, and its ID is sent as p_ID_Articolo_UB; null
	 * means a new record, sent with ID 0.
	 */
	private Articolo_Ubicato g_articolo_ubicato = null;
	
	/**
	 * Set only after a photo has been compressed into byte_foto; decides whether a successful save
	 * goes on to inviaFoto or ends at once.
	 */
	private boolean g_foto=false;
	/**
	 * True in edit mode; it stops updateLabel from re-running selectAction and skips the "another
	 * census" prompt on close.
	 */
	private boolean g_modifica_articolo=false;
	
	// Intent request codes
	final int REQUEST_SCAN_MATRICOLA = 1;
	/**
	 * Request codes matched in onActivityResult; the photo request uses the literal 10 and the NFC
	 * write uses 0, so new codes must avoid those values as well.
	 */
	final int REQUEST_SCAN_BARCODE = 2;
	final int REQUEST_NFC_MATRICOLA = 3;
	final int REQUEST_NFC_BARCODE = 4;
	final int REQUEST_QR_CODE = 5;
	
	// Menu
	final int MENU_RICERCA_UBICAZIONE=0;
	/**
	 * Each id is also passed as the item order, so menu items appear in this numeric order.
	 */
	final int MENU_RICERCA_ARTICOLO=1;
	final int MENU_AGGIORNA_LABEL=2;
	
	// Handler
	final int HANDLER_RICERCA_UBICAZIONE=99;
	/**
	 * What values for mHandler messages; 1 and 2 are already taken by the short and long toasts,
	 * so these must stay distinct from them.
	 */
	final int HANDLER_RICERCA_ARTICOLO=98;
	final int HANDLER_TERMINA_ACTIVITY=97;
	
	
	LocationActionBar locationActionBar;
	
	
	/**
	 * Read from the "offline" intent extra; it hides the photo button, drops the location search
	 * and label refresh menu items, loads articles from the local database, and turns the save
	 * into a queued URL.
	 */
	boolean OFFLINE_MODE=false;
	
	/**
	 * File path returned by Utils.scattaFoto; consumed and cleared when request code 10 comes
	 * back.
	 */
	String lastPhotoPath;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		try
		{	
			// Rendo globale il contesto dell'applicazione
			context = this;
			
			// Needs context already assigned, like every call below that takes it.
			ws = new EvoWebService(context);
			
			databaseHelper = DatabaseHelper.getInstance(context);
			
			extras = getIntent().getExtras();
			
			// The theme is set before setContentView so the layout is inflated with it.
			setTheme(Global.THEME);
			
			setContentView(R.layout.censimento_articoli_new);
			
			// Stopped in onDestroy; creating it here ties its lifetime to this activity.
			locationActionBar = new LocationActionBar(context, "Censimento Articoli");
			
			// Pulsante scansiona matricola QR Code
			ImageButton btn_scan_matricola = findViewById(R.id.btn_scan_matricola);
			// The scanned value arrives as REQUEST_SCAN_MATRICOLA and is copied into both the
			// serial and the barcode field.
			btn_scan_matricola.setOnClickListener((View v) -> 
			{
				// Handle clicks for button_scan
				Intent intent = new Intent(context, ZxingBarcodeReader.class);
					
				intent.putExtra("REQUEST", "CENSIMENTO_ARTICOLI_MATRICOLA");
				startActivityForResult(intent, REQUEST_SCAN_MATRICOLA);
			});
			
			// Verifico se il device supporta l'operazione
			final boolean has_nfc = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
			// Pulsante next NFC Matricola
			final ImageButton btn_nfc_matricola = findViewById(R.id.btn_nfc_matricola);
			// An empty serial field reads a tag directly; otherwise the user picks between reading
			// a tag, which will overwrite both fields, writing the current value to a tag, or
			// cancelling.
			btn_nfc_matricola.setOnClickListener((View v) -> 
			{
				String valore = ((EditText) findViewById(R.id.txt_matricola)).getText().toString();
				
				// Se il campo è vuoto, leggo il tag
				if(valore.equals(""))
				{
					startActivityForResult(new Intent(context, NFC_Read.class), REQUEST_NFC_MATRICOLA);
				}
				else
				{
					new AlertDialog.Builder(context).setCancelable(true);
						
					AlertDialog.Builder ab1 = new AlertDialog.Builder(context);
					ab1.setTitle(getString(R.string.txt_attenzione));
					ab1.setMessage(getString(R.string.censimento_ub_art_request_nfc));
					ab1.setCancelable(true);
					// Reading returns through REQUEST_NFC_MATRICOLA, the same path as the
					// empty-field case.
					ab1.setPositiveButton(getString(R.string.txt_leggi), (DialogInterface dialog, int which1) ->
					{
						startActivityForResult(new Intent(context, NFC_Read.class), REQUEST_NFC_MATRICOLA);
					});
					// The write runs with request code 0, which onActivityResult has no case for,
					// so its result is ignored; "close" is the inverse of the pres_nfc_continua
					// preference.
					ab1.setNegativeButton(getString(R.string.txt_scrivi), (DialogInterface dialog, int which1) ->
					{
						try
						{
							Intent intent = new Intent(context, NFC_Write.class);
							intent.putExtra("value", valore);
							intent.putExtra("close", !Utils.getBooleanPreference(context, "pres_nfc_continua"));
							
							startActivityForResult(intent, 0);
							
							dialog.dismiss();
						}
						catch (Exception e1)
						{
							Utils.gestioneEccezioni(context, e1);
						}
					});
					ab1.setNeutralButton(getString(R.string.txt_annulla), (DialogInterface dialog, int which1) ->
					{
						dialog.dismiss();
					});
					ab1.create().show();
				}
			});
			// Visualizzo/nascondo il pulsante in base al supporto NFC
			btn_nfc_matricola.setVisibility(has_nfc ? View.VISIBLE : View.GONE);
			
			// Pulsante scansiona barcode
			final ImageButton btn_scan_barcode = findViewById(R.id.btn_scan_barcode);
		    // A scan started here fills only the barcode field, unlike the serial scan.
		    btn_scan_barcode.setOnClickListener((View v) -> 
		    {
				// Handle clicks for button_scan
				Intent intent = new Intent(context, ZxingBarcodeReader.class);
					
				intent.putExtra("REQUEST", "CENSIMENTO_ARTICOLI_BARCODE");
				startActivityForResult(intent, REQUEST_SCAN_BARCODE);
		    });
		 
			// Pulsante next NFC Barcode
			final ImageButton btn_nfc_barcode = findViewById(R.id.btn_nfc_barcode);
			// Same read-or-write choice as the serial NFC button, but results go only to the
			// barcode field through REQUEST_NFC_BARCODE.
			btn_nfc_barcode.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					final String valore = ((EditText) findViewById(R.id.txt_barcode)).getText().toString();
					
					// Se il campo è vuoto, leggo il tag
					if(valore.equals(""))
					{
						startActivityForResult(new Intent(context, NFC_Read.class), REQUEST_NFC_BARCODE);
					}
					else
					{
						new AlertDialog.Builder(context).setCancelable(true);
						
						AlertDialog.Builder ab1 = new AlertDialog.Builder(context);
						ab1.setTitle(getString(R.string.txt_attenzione));
						ab1.setMessage(getString(R.string.censimento_ub_art_request_nfc));
						ab1.setCancelable(true);
						ab1.setPositiveButton(getString(R.string.txt_leggi), (DialogInterface dialog, int which) ->
						{
							startActivityForResult(new Intent(context, NFC_Read.class), REQUEST_NFC_BARCODE);
						});
						ab1.setNegativeButton(getString(R.string.txt_scrivi), (DialogInterface dialog, int which) ->
						{
							try
							{
								Intent intent = new Intent(context, NFC_Write.class);
								intent.putExtra("value", valore);
								intent.putExtra("close", !Utils.getBooleanPreference(context, "pres_nfc_continua"));
								
								startActivityForResult(intent, 0);
								
								dialog.dismiss();
							}
							catch (Exception e)
							{
								Utils.gestioneEccezioni(context, e);
							}
						});
						ab1.setNeutralButton(getString(R.string.txt_annulla), (DialogInterface dialog, int which) ->
						{
							dialog.dismiss();
						});
						ab1.create().show();
					}
				}
			});
			// Visualizzo/nascondo il pulsante in base al supporto NFC
			btn_nfc_barcode.setVisibility(has_nfc ? View.VISIBLE : View.GONE);

			// Pulsante genera matricola da data e ora correnti
			Button btn_matricola = findViewById(R.id.btn_matricola);
			// Builds a serial from the current time as yyMMddHHmmss, always 12 digits (two each
			// for year, month, day, hour, minute, second), writes it to serial and barcode, then
			// moves focus to the plate field.
			btn_matricola.setOnClickListener((View v) -> 
			{
				mHandler.post(() ->
				{
					String matricola = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(System.currentTimeMillis());
					
					((EditText) findViewById(R.id.txt_matricola)).setText(matricola);
					((EditText) findViewById(R.id.txt_barcode)).setText(matricola);
					
					findViewById(R.id.txt_targa).requestFocus();
				});
			});
			
			// Pulsante stampa matricola
			ImageButton btn_stampa_matricola = findViewById(R.id.btn_stampa_matricola);
			// Prints the barcode if present, otherwise the serial; when both are empty only a
			// toast is shown.
			btn_stampa_matricola.setOnClickListener((View v) -> 
			{
				String value = ((EditText) findViewById(R.id.txt_barcode)).getText().toString();
				
				if(value.equals(""))
					value = ((EditText) findViewById(R.id.txt_matricola)).getText().toString();
				
				if(value.equals(""))
					Utils.toastShort(context, mHandler, "Devono essere compilati i campi barcode o matricola");
				else
					Utils.launchPrinter(context, value);
			});
			
			//Pulsante salva
			final Button btn_salva = findViewById(R.id.btn_salva);
			// salvaArticolo reads the form on this UI thread and hands the values to a background
			// save.
			btn_salva.setOnClickListener((View v) -> 
			{
				// Salvo l'articolo
		    	salvaArticolo();
			});
						
			// Pulsante scatta immagine
			final ImageButton btn_A = findViewById(R.id.btn_A);
			// The photo result comes back as request code 10 and is processed in onActivityResult.
			btn_A.setOnClickListener((View v) -> 
			{
				// Scatto foto
				scattaFoto();
			});

			// Each date field gets the shared listener, which opens a picker instead of the
			// keyboard.
			findViewById(R.id.date_consegna).setOnTouchListener(dateTouchListener);
			findViewById(R.id.date_inizio_garanzia).setOnTouchListener(dateTouchListener);
			findViewById(R.id.date_fine_garanzia).setOnTouchListener(dateTouchListener);
			findViewById(R.id.data_collaudo).setOnTouchListener(dateTouchListener);
			findViewById(R.id.data_revisione).setOnTouchListener(dateTouchListener);
			findViewById(R.id.data_ricarica).setOnTouchListener(dateTouchListener);
			findViewById(R.id.data_intervento).setOnTouchListener(dateTouchListener);
			
			// Paired with unregisterReceiver in onDestroy; the receiver updates
			// lastKnownLocationFix while the screen is open.
			registerReceiver(receiver, new IntentFilter("it.torrilia.GPS"));
			
			// Ottengo le preferenze
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Interface 0 keeps the standard title; 1 switches to the alternate title, icon and
			// colours and hides several field rows; any other value leaves the layout as inflated.
			int custom_Interface = prefs.getInt("custom_Interface", 0);
			
			if(custom_Interface==0)
			{
				setTitle("Censimento Articoli");
				getActionBar().setIcon(R.drawable.icon);				
			}
			else if(custom_Interface==1)
			{
				// Cambio il titolo
				setTitle("Apply Seal");
				getActionBar().setIcon(R.drawable.icon_leghorn);
				getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.leghorn_actionbar)));
				
				findViewById(R.id.ll_inizio_garanzia).setVisibility(View.GONE);
				findViewById(R.id.ll_fine_garanzia).setVisibility(View.GONE);
				findViewById(R.id.ll_km_iniziali).setVisibility(View.GONE);
				findViewById(R.id.ll_ore_iniziali).setVisibility(View.GONE);
				findViewById(R.id.ll_alimentazione).setVisibility(View.GONE);
				findViewById(R.id.ll_consumo_medio).setVisibility(View.GONE);
				findViewById(R.id.ll_potenza).setVisibility(View.GONE);
				findViewById(R.id.ll_note_manutenzione).setVisibility(View.GONE);
				findViewById(R.id.ll_caratteristiche_tecniche).setVisibility(View.GONE);
				findViewById(R.id.ll_linea).setVisibility(View.GONE);
				findViewById(R.id.ll_reparto).setVisibility(View.GONE);
				
				btn_scan_matricola.setBackgroundResource(R.drawable.menu_button_1);
				btn_nfc_matricola.setBackgroundResource(R.drawable.menu_button_1);
				btn_scan_barcode.setBackgroundResource(R.drawable.menu_button_1);
				btn_nfc_barcode.setBackgroundResource(R.drawable.menu_button_1);
				btn_A.setBackgroundResource(R.drawable.menu_button);
				btn_salva.setBackgroundResource(R.drawable.menu_button_1);
			}
			
			// Controllo se c'è una ubicazione precedente
			if(PreferenceManager.getDefaultSharedPreferences(context).getInt("Cens_ubicazione_id", 0)>0)
			{
				g_id_ubicazione = PreferenceManager.getDefaultSharedPreferences(context).getInt("Cens_ubicazione_id", 0);
				((TextView) findViewById(R.id.txt_ubicazione)).setText(PreferenceManager.getDefaultSharedPreferences(context).getString("Cens_ubicazione_desc", ""));
			}
			
			// Controllo se c'è un articolo precedente
			if(PreferenceManager.getDefaultSharedPreferences(context).getInt("Cens_articolo_id", 0)>0)
			{
				g_id_articolo = PreferenceManager.getDefaultSharedPreferences(context).getInt("Cens_articolo_id", 0);
				((TextView) findViewById(R.id.txt_descrizione)).setText(PreferenceManager.getDefaultSharedPreferences(context).getString("Cens_articolo_desc", ""));
			}
			
			// Se è presente la location, la assegno al campo
			if(getIntent().hasExtra("location"))
			{
				lastKnownLocationFix = getIntent().getParcelableExtra("location");
				
				// Abilito il checkbox posizione solo se il fix è disponibile
				findViewById(R.id.check_loc).setEnabled(lastKnownLocationFix != null);
			}
			
			if(getIntent().hasExtra("chiamata"))
				g_chiamata = (Chiamata) getIntent().getSerializableExtra("chiamata");
			
			// Se la geolocalizzazione del censimento è forzata, il checkbox resta attivo e bloccato
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("locator_Forza_Geo_Cens", false))
			{
				((CheckBox) findViewById(R.id.check_loc)).setChecked(true);
				findViewById(R.id.check_loc).setEnabled(false);
			}
		    
			// Runs after the preference restore, so an ID passed in the intent wins over the
			// remembered location.
			if(getIntent().hasExtra("id_ubicazione"))
			{
				g_id_ubicazione = getIntent().getIntExtra("id_ubicazione", 0);
				((TextView) findViewById(R.id.txt_ubicazione)).setText(getIntent().getStringExtra("desc_ubicazione"));
			}
			
			if(getIntent().hasExtra("articolo"))
				g_articolo_ubicato = (Articolo_Ubicato) getIntent().getSerializableExtra("articolo");
			
			// Missing extra keeps the default false.
			if(getIntent().hasExtra("offline"))
				OFFLINE_MODE = getIntent().getBooleanExtra("offline", false);
			
			if(OFFLINE_MODE)
			{
				// Offline the photo cannot be sent, so its button is hidden and g_foto stays
				// false.
				setTitle("Censimento OFFLINE");
				btn_A.setVisibility(View.GONE);	
			}
			
			((CheckBox) findViewById(R.id.check_loc)).setOnCheckedChangeListener((buttonView, isChecked) ->
			{
				// Se il checkbox è stato attivato...
				if(isChecked)
				{
					// Only checking triggers a reverse-geocode of the current location; the first
					// address line is shown without the ", Italia" suffix. The forced
					// setChecked(true) above happens before this listener is attached, so it does
					// not start a lookup.
					Utils.calcolaIndirizzo(context, mHandler, lastKnownLocationFix.getLatitude(), lastKnownLocationFix.getLongitude(), new Utils.calcolaIndirizzoRunnable()
					{
						@Override
						public void run()
						{
							
						}
						
						@Override
						public void run(Address address)
						{
							mHandler.post(() -> ((TextView) findViewById(R.id.txt_indirizzo)).setText(address.getAddressLine(0).replace(", Italia", "")));
						}
					});
				}
			});
			
			// Runs last so every ID and the edit record from preferences and extras are already
			// loaded when the flow starts.
			checkLabel();
		}
		catch (Exception ex)
		{
			// A setup error is reported and shown as a toast, but the activity stays open.
			Utils.gestioneEccezioni(context, ex);
			Toast_Short(ex.toString());
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Blocco il servizio
		locationActionBar.stop();
		
		unregisterReceiver(receiver);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Interface 0 offers location search and label refresh only online, and article search
		// always; interface 1 gets the English titles without label refresh; any other value gives
		// an empty menu.
		int custom_Interface = PreferenceManager.getDefaultSharedPreferences(context).getInt("custom_Interface", 0);
		
		if(custom_Interface==0)
		{
			if(!OFFLINE_MODE)
			{
				menu.add(0, MENU_RICERCA_UBICAZIONE, MENU_RICERCA_UBICAZIONE, "Ricerca Ubicazione");
				menu.add(0, MENU_AGGIORNA_LABEL, MENU_AGGIORNA_LABEL, "Aggiorna descrizioni campi");
			}
				
			menu.add(0, MENU_RICERCA_ARTICOLO, MENU_RICERCA_ARTICOLO, "Ricerca Articolo");
		}
		else if(custom_Interface==1)
		{
			menu.add(0, MENU_RICERCA_UBICAZIONE, MENU_RICERCA_UBICAZIONE, "Site Search");
			menu.add(0, MENU_RICERCA_ARTICOLO, MENU_RICERCA_ARTICOLO, "Article Search");
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
			// Ricerca ubicazione
			case MENU_RICERCA_UBICAZIONE:
				// Passing true means cancelling the dialog just closes it instead of ending the
				// activity.
				ricercaUbicazione(true);
				return true;
			// Ricerca articolo
			case MENU_RICERCA_ARTICOLO:
				ricercaArticolo(true);
				return true;
			// Aggiorna label
			case MENU_AGGIORNA_LABEL:
				updateLabel();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		try
		{
			// Back never closes directly; OK goes through HANDLER_TERMINA_ACTIVITY so the
			// continuous-census prompt and the end broadcast still apply.
			AlertDialog.Builder ad = new AlertDialog.Builder(context);
			ad.setTitle(getResources().getString(R.string.attenzione));      
		  	ad.setMessage(getResources().getString(R.string.uscire_modulo));
	     
		  	ad.setPositiveButton("Ok", (DialogInterface dialog, int arg1)->
			{
		  		mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
				dialog.dismiss();
			});
	     
		  	ad.setNegativeButton(getResources().getString(R.string.annulla), (DialogInterface dialog, int arg1)->
			{
				dialog.dismiss();
			});
	     
		  	ad.create().show();
		}
		catch (Exception ex) 
		{
			Utils.gestioneEccezioni(context, ex);
		}  
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{		
		try
		{
			// Each handled case returns; unknown codes, such as 0 from the NFC write, fall through
			// and do nothing.
			switch (requestCode) 
			{
				case REQUEST_SCAN_MATRICOLA:
			       if (resultCode == RESULT_OK) 
			       {
			    	   String value = data.getStringExtra("SCAN_RESULT");
			    	   ((TextView) findViewById(R.id.txt_matricola)).setText(value);
			    	   ((TextView) findViewById(R.id.txt_barcode)).setText(value);
			       }
			       return;
			    case REQUEST_SCAN_BARCODE:
			    	if (resultCode == RESULT_OK)
			    	{
			    		String value = data.getStringExtra("SCAN_RESULT");
			    		((TextView) findViewById(R.id.txt_barcode)).setText(value);
			    	}
			    	return;
			    case REQUEST_NFC_MATRICOLA:
			    	if (resultCode == RESULT_OK)
			    	{
			    		String value = data.getStringExtra("value");
			    		((TextView) findViewById(R.id.txt_matricola)).setText(value);
				    	((TextView) findViewById(R.id.txt_barcode)).setText(value);
			    	}
			    	return;
			    case REQUEST_NFC_BARCODE:
			    	if (resultCode == RESULT_OK)
			    	{
			    		String value = data.getStringExtra("value");
			    		((TextView) findViewById(R.id.txt_barcode)).setText(value);
			    	}
			        return;
			    // The QR value is trimmed and used only if it contains ";;"; the second piece goes
			    // into the open location dialog's filter, for example "A;;B;;C" gives "B". A value
			    // without ";;" is ignored.
			    case REQUEST_QR_CODE:
			    	if(resultCode == RESULT_OK) 
					{
			    		String value = data.getStringExtra("SCAN_RESULT");
			    		
						if(value==null)
							return;
						
						value = value.trim();
						
						if(value.contains(";;"))
						{
							String[] array = value.split(";;");
							
							// The QR button lives inside the location dialog, so this reference is
							// normally set when the result arrives.
							if(dialog_ricercaUbicazione==null)
								return;
							
							value = array[1];
							
							EditText txt_ubicazione = (EditText) dialog_ricercaUbicazione.findViewById(R.id.txt_filtro);
							
							if(txt_ubicazione==null)
								return;
							
							txt_ubicazione.setText(value);
						}
					}
			    	return;
			    // Foto scattata (request code passato a Utils.scattaFoto)
			    case 10:
		    		// Acquisisco il result			
					if (resultCode == Activity.RESULT_OK)
					{
						// The path is copied and cleared before processing, so a later result
						// cannot reuse the same file; decoding and compression run on a worker
						// thread behind a progress dialog.
						try
						{
							// Recupero il path del file relativo all'immagine scattata
							String fileToDelete = lastPhotoPath;
							
							lastPhotoPath="";
							
							if(!fileToDelete.equals(""))
							{
								// Creo il thread di gestione
								Thread thread = new Thread("elaborazione_foto")
								{
									ProgressDialog progress;
									
									@Override
									public void run()
									{
										//acquisisco il fuoco e mostro il dialog
										((Activity)context).runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Elaborazione foto..."));
										
										try
										{
											// When this returns null nothing is stored, g_foto
											// keeps its value and only the progress is closed.
											Bitmap mBitmap = Utils.rotateAndScalePhoto(context, fileToDelete);
											
											if(mBitmap != null)
											{
												// ByteArrayOutputStream è un flusso di byte in scrittura
								   				ByteArrayOutputStream bos = new ByteArrayOutputStream();
								   				//scrivo sul flusso in formato jpeg con una qualità di compressione del 100%
								   				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
								   				//creo l'array di byte
								   				byte_foto = bos.toByteArray();
								   				//libero il bitmap
								   				mBitmap.recycle();
								   				//libero memoria
								   				Utils.freeMemory(context);
												
												// Abilito il flag foto
												g_foto = true;
												
												// The changed button background tells the user a
												// photo is attached to this census.
												mHandler.post(() ->
												{
													// Setto l'icona
											    	((ImageButton)findViewById(R.id.btn_A)).setBackgroundResource(R.drawable.btn_on_new);
												});
											}	
										}
										catch (Exception e_main)
										{
											Utils.gestioneEccezioni(context, e_main);
										}

										((Activity)context).runOnUiThread(() ->
										{
											// Chiudo il progress
											progress.cancel();
										});
									}
								};
								
								// Avvio il thread
								thread.start();
							}
						}
						catch(Exception e)
						{
							Utils.gestioneEccezioni(context, e);
							Toast_Short(e.toString());
						}
					}
					return;
			}
			
		}
		catch (Exception ex)
		{
			Toast_Short(ex.toString());
		}
	}
	
	/**
	 * Sends the CENSIMENTO_ARTICOLI_UB broadcast before finishing; it is called only from the
	 * HANDLER_TERMINA_ACTIVITY case in mHandler.
	 */
	private void terminaActivity()
	{
		try
		{
			// Notifico la fine del censimento
			Intent intent = new Intent();
			intent.setAction("it.torrilia.evotracker_gps.CENSIMENTO_ARTICOLI_UB");
			context.sendBroadcast(intent);
			
			finish();
		}
		catch (Exception ex) 
		{
			Utils.gestioneEccezioni(context, ex);
		}
	}
	
	private void checkLabel()
	{
		// With no cached field configuration the labels are downloaded first, and updateLabel
		// calls selectAction itself, so selectAction runs once on either path.
		if(Utils.getPreference(context).getString("Campi_Articoli_Ubicati", "").equals(""))
			updateLabel();
		else
			selectAction();
	}
	
	/**
	 * Downloads field options on a worker thread, then on the UI thread closes the progress,
	 * re-runs selectAction unless editing, and applies the labels. From the menu in non-edit mode
	 * this may reopen the search dialogs if an ID is still 0.
	 */
	private void updateLabel()
	{
		// Creo il thread di gestione
		Thread thread = new Thread("updateLabel")
		{			
		    ProgressDialog progress;
		    ArrayList<MACCHINE_CLIENTI_OPZIONI> array = new ArrayList<>();
		     
		    @Override
		    public void run()
		    {
		    	//acquisisco il fuoco e mostro il dialog
		    	((Activity)context).runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Caricamento..."));
		        
		    	try
		    	{
			    	// Prendo le opzioni dei campi
			    	array = ws.MACCHINE_CLIENTI_OPZIONI_GET();
			    	
			    	// An empty download leaves the saved labels untouched.
			    	if(array.size()>0)
			    		Utils.saveLabelsManutenzioni(context, array);
		    	}
		    	catch (Exception ex)
		    	{
					Utils.gestioneEccezioni(context, ex);
				}
		    	
		    	((Activity)context).runOnUiThread(() ->
		    	{
				    // Chiudo il progress
				    progress.cancel();
				    
				    // Procedo con l'azione successiva
				    if(!g_modifica_articolo)
				    	selectAction();
				    
				    setLabel();
		    	});
		    }
		};

		// Avvio il thread
		thread.start();
	}
	
	private void setLabel()
	{
		try
		{
			// The field list depends on g_id_articolo, so this is called again after an article is
			// picked.
			ArrayList<MACCHINE_CLIENTI_OPZIONI> campi_articoli = Utils.getCampiArticoliUbicati(context, g_id_articolo);
		
			LinearLayout layout = findViewById(R.id.layout_root_1);
			
			for(int i=0,len=campi_articoli.size();i<len;i++)
			{
				MACCHINE_CLIENTI_OPZIONI obj = campi_articoli.get(i);
				
				TextView txt_label;
				// Views are found by tag equal to the field name; a TextView gets the configured
				// Label, or the name with underscores turned into spaces, for example
				// "Data_Collaudo" gives "Data Collaudo".
				if((txt_label = (TextView) Utils.findViewByTAG(context, obj.Descrizione_Campo, layout, TextView.class))!=null)
				{
					if(!obj.Label.equals(""))
						txt_label.setText(obj.Label);
					else
						txt_label.setText(obj.Descrizione_Campo.replace("_", " "));
				}
				
				LinearLayout ll_label;
				// A row tagged with the same field name is shown only when Censimento is true;
				// fields with no tagged view are skipped.
				if((ll_label = (LinearLayout) Utils.findViewByTAG(context, obj.Descrizione_Campo, layout, LinearLayout.class))!=null)
				{
					if(!obj.Censimento)
						ll_label.setVisibility(View.GONE);
					else
						ll_label.setVisibility(View.VISIBLE);
				}
			}
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context, ex);
		}
	}
	
	private void selectAction()
	{
		// Labels are applied before any dialog opens, so the form behind it already shows the
		// right names.
		setLabel();
		
		// Controllo se è stato passato l'articolo ubicato, se lo è vado subito in modifica articolo
		if(g_articolo_ubicato != null)
		{
			g_modifica_articolo = true;
			
			// Modifica un articolo
			// Popolo i campi
			bindModificaArticolo(g_articolo_ubicato);
		}
		else
		{
			// With both IDs set no dialog opens and the user fills the form directly; p_chiudi
			// false makes "close" in either dialog end the activity.
			if(g_id_ubicazione==0)
			{
				// Effettuo la ricerca dell'ubicazione
				ricercaUbicazione(false);
			}
			else if(g_id_articolo==0)
			{
				// Effettuo la ricerca dell'articolo
				ricercaArticolo(false);
			}
		}
	}
	
	/**
	 * Copies the record into the form and also sets both IDs, so saving updates the same location
	 * and article; numeric values go through String.valueOf, so a zero year shows as "0".
	 */
	private void bindModificaArticolo(Articolo_Ubicato o)
	{
		try
		{
			g_id_ubicazione = o.ID_Cliente;
			g_id_articolo = o.ID_Macchina;
						
			((TextView) findViewById(R.id.txt_ubicazione)).setText(o.Ragione_Sociale);
			((TextView) findViewById(R.id.txt_descrizione)).setText(o.Articolo);

			((TextView) findViewById(R.id.txt_matricola)).setText(o.Matricola);
			((TextView) findViewById(R.id.txt_barcode)).setText(o.Barcode);
			((TextView) findViewById(R.id.txt_targa)).setText(o.codice_targa);
			((TextView) findViewById(R.id.txt_anno)).setText(String.valueOf(o.Anno_Fabbricazione));
			((TextView) findViewById(R.id.txt_posizione)).setText(o.Posizione);
			((EditText) findViewById(R.id.date_consegna)).setText(o.Data_consegna);
			((EditText) findViewById(R.id.date_inizio_garanzia)).setText(o.Inizio_garanzia);
			((EditText) findViewById(R.id.date_fine_garanzia)).setText(o.Fine_garanzia);
			((TextView) findViewById(R.id.txt_km_iniziali)).setText(o.Km_iniziali);
			((TextView) findViewById(R.id.txt_ore_iniziali)).setText(o.Ore_Iniziali);
			((TextView) findViewById(R.id.txt_alimentazione)).setText(o.Alimentazione);
			((TextView) findViewById(R.id.txt_consumo_medio)).setText(o.Consumo_medio_libretto);
			((TextView) findViewById(R.id.txt_potenza)).setText(o.Potenza);
			((TextView) findViewById(R.id.txt_note)).setText(o.Note);
			((TextView) findViewById(R.id.txt_note_manutenzione)).setText(o.Note_Manutenzione);
			((TextView) findViewById(R.id.txt_caratteristiche_tecniche)).setText(o.Caratteristiche_Tecniche);
			((TextView) findViewById(R.id.txt_area_ub)).setText(o.Area_Ubicazione);
			((TextView) findViewById(R.id.txt_linea)).setText(o.Linea);
			((TextView) findViewById(R.id.txt_reparto)).setText(o.Reparto);
			
			((EditText) findViewById(R.id.data_collaudo)).setText(o.Data_Collaudo);
			((EditText) findViewById(R.id.data_revisione)).setText(o.Data_Revisione);
			((EditText) findViewById(R.id.data_ricarica)).setText(o.Data_Ricarica);
			((EditText) findViewById(R.id.data_intervento)).setText(o.Data_Intervento);
			
			((EditText) findViewById(R.id.ordinamento)).setText(String.valueOf(o.Ordinamento));
			
			((EditText) findViewById(R.id.txt_campo_1)).setText(String.valueOf(o.Campo_1));
			((EditText) findViewById(R.id.txt_campo_2)).setText(String.valueOf(o.Campo_2));
			((EditText) findViewById(R.id.txt_campo_3)).setText(String.valueOf(o.Campo_3));
			((EditText) findViewById(R.id.txt_campo_4)).setText(String.valueOf(o.Campo_4));
			((EditText) findViewById(R.id.txt_campo_5)).setText(String.valueOf(o.Campo_5));
			((EditText) findViewById(R.id.txt_campo_6)).setText(String.valueOf(o.Campo_6));
			((EditText) findViewById(R.id.txt_campo_7)).setText(String.valueOf(o.Campo_7));
			((EditText) findViewById(R.id.txt_campo_8)).setText(String.valueOf(o.Campo_8));
			((EditText) findViewById(R.id.txt_campo_9)).setText(String.valueOf(o.Campo_9));
			((EditText) findViewById(R.id.txt_campo_10)).setText(String.valueOf(o.Campo_10));
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context, ex);
		}
	}
	
	/**
	 * Returning true consumes every touch, so the date field never takes focus or shows a
	 * keyboard; performClick on ACTION_UP keeps accessibility click handling before the picker
	 * opens.
	 */
	private final View.OnTouchListener dateTouchListener = new View.OnTouchListener() 
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				v.performClick();
					
				selectDate((EditText) v);
			}
			
			return true;
		}
	};
	
	/**
	 * Posted to mHandler so the dialog is built on the UI thread; existing text in dd/MM/yyyy
	 * presets the picker.
	 */
	private void selectDate(final EditText editText)
	{
		mHandler.post(new Runnable()
		{
			final SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			final Calendar c = Calendar.getInstance();
			
			String date_str = "";
			Date date;
			
			@Override
			public void run()
			{	
				date_str = editText.getText().toString();
        		
        		AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
				builder.setTitle("Seleziona data");
				
				DatePicker datePicker = new DatePicker(context);
				datePicker.setCalendarViewShown(false);
				
				// Controllo se sono state selezionate delle date
				if(!date_str.equals(""))
				{
					try
			    	{  
						// Effettua il parsing della stringa
						date = sdf1.parse(date_str);
						
						// Controllo se la data è in formato valido
						if(date == null || date.getTime()<0)
							date = new Date();
						
						// Setto la data specifica
			            c.setTime(date);
			            
			            // Setto la data specifica del componente datePicker
			            datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);  
					}
					catch (Exception ex)
					{
						Utils.gestioneEccezioni(context, ex);
					}
				}
				
				builder.setView(datePicker);
				
				builder.setNegativeButton("Chiudi", (DialogInterface dialog, int which)->
				{
					dialog.dismiss();
				});
				
				builder.setPositiveButton("Ok", (DialogInterface dialog, int which)->
				{
					// DatePicker months start at 0, hence +1; day 5 and month index 2 give
					// "05/03/" followed by the four-digit year.
					String date_str = String.format(Locale.getDefault(),"%02d", datePicker.getDayOfMonth())+"/"+String.format(Locale.getDefault(),"%02d", datePicker.getMonth()+1)+"/"+datePicker.getYear();
					
					editText.setText(date_str);
					
					dialog.dismiss();
				});
				
				// Clearing writes an empty string, which the save sends as an empty parameter.
				builder.setNeutralButton("Azzera data", (DialogInterface dialog, int which)->
				{
					editText.setText("");
					
					dialog.dismiss();
				});
				
				builder.setCancelable(true);
				
				builder.create().show();
			}
		});
	}
	
	protected void scattaFoto()
	{
		try
		{
			// Request code 10 must match the photo case in onActivityResult; the returned path is
			// processed there.
			lastPhotoPath = Utils.scattaFoto(context, 10);
			
		} 
		catch (Exception ex) 
		{
			Utils.gestioneEccezioni(context, ex);
		}
	}
	
	private void ricercaUbicazione(boolean p_chiudi)
	{
		// Goes through mHandler so the dialog is always built on the UI thread, even when called
		// from a search worker thread.
		mHandler.obtainMessage(HANDLER_RICERCA_UBICAZIONE, 0, 0, p_chiudi).sendToTarget();
	}
	
	private void ricercaUbicazioneDialog(boolean p_chiudi)
	{
		try
		{
	    	final AlertDialog.Builder ad = new AlertDialog.Builder(context);
	    
	    	final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	     
	   		final View dialogView = inflater.inflate(R.layout.censimento_articoli_ubicazioni, null);
	  
	   		// Zone search needs a position, so it is enabled only when lastKnownLocationFix is
	   		// set.
	   		final CheckBox check_zona = (CheckBox) dialogView.findViewById(R.id.check_zona);
	   		check_zona.setEnabled(lastKnownLocationFix!=null);
	   		
	   		final TextView txt_filtro = (TextView) dialogView.findViewById(R.id.txt_filtro);
	   		
	   		Button btn_qr = (Button) dialogView.findViewById(R.id.btn_qr);
        	
        	btn_qr.setOnClickListener((View v) -> 
	    	{
				// Handle clicks for button_scan_barcode
	    		Intent intent = new Intent(context, ZxingBarcodeReader.class);
					
				// The result returns as REQUEST_QR_CODE and is split on ";;" in onActivityResult.
				intent.putExtra("REQUEST", "LETTURISTI");
				
				intent.putExtra("MULTIPLA", false);
				startActivityForResult(intent, REQUEST_QR_CODE);
	    	});
	     
        	ad.setTitle(getResources().getString(R.string.ubicazione));
        	// Not cancelable, so the user must either search or press the negative button.
        	ad.setCancelable(false);
        	ad.setView(dialogView);

        	ad.setPositiveButton(getResources().getString(R.string.ricerca), (DialogInterface dialog, int arg1)->
        	{
		    	dialog.dismiss();
		     
		    	// Effettuo la ricerca dell'ubicazione
		    	ricercaUbicazioneThread(txt_filtro.getText().toString(), check_zona.isChecked(), p_chiudi);
        	});
	     
        	// From the menu (p_chiudi true) the button only cancels; from startup it is "close"
        	// and ends the activity, since a census cannot go on without a location.
        	ad.setNegativeButton(p_chiudi ? getResources().getString(R.string.annulla) : getResources().getString(R.string.chiudi), (DialogInterface dialog, int arg1)->
		    {
		    	dialog.dismiss();
		     
		     	// Se devo chiudere...
		    	if(!p_chiudi)
		    		// Chiudo l'activity
		    		mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
		    });
	     
		    // Kept in the field so the QR result and the search thread can reach this dialog.
		    dialog_ricercaUbicazione = ad.create();
		    dialog_ricercaUbicazione.show();
		}
		catch (Exception ex) 
		{
			Utils.gestioneEccezioni(context, ex);
		}  
	}
	
	/**
	 * Runs CLIENTI_GET off the UI thread; no result shows a toast and reopens the search, one
	 * result is taken automatically, several are shown in a list dialog.
	 */
	protected void ricercaUbicazioneThread(String p_filtro, boolean p_zona, boolean p_chiudi)
	{		
		try
		{
			// Creo il thread di gestione
			Thread thread = new Thread("ricercaUbicazioneThread")
			{			
			    Dialog dialog;
			    ProgressDialog progress;
			    ArrayList<GenericArray> array_ubicazioni = new ArrayList<>();
			     
			    @Override
			    public void run()
			    {            	
			    	try
			    	{
				    	//acquisisco il fuoco e mostro il dialog
			    		runOnUiThread(() -> 
			    		{
			    			// Queued before the progress is shown, so the filter dialog closes
			    			// first.
			    			dialog_ricercaUbicazione.dismiss();
				    	
			    			progress = ProgressDialog.show(context, "", getResources().getString(R.string.caricamento));
			    		});
				    	
				    	// Effettuo la ricerca dell'ubicazione
			    		array_ubicazioni = CLIENTI_GET(p_filtro, p_zona);
				    	// Controllo se ho ottenuto dei risultati			    	
			    		if(array_ubicazioni.size()==0)
				    	{
			    			Utils.toastShort(context, mHandler, "Nessun risultato");
			    			
			    			// Chiedo di effettuare una nuova ricerca (il dialog va creato sul thread UI)
				    		ricercaUbicazione(p_chiudi);
				    	}
			    		else if(array_ubicazioni.size()==1)
						{
			    			// Prendo il dato
			    			GenericArray o = array_ubicazioni.get(0);
			    			// Salvo l'ID ubicazione
			    			g_id_ubicazione = o.ID;
							// Persisted so the next census starts at this location, as restored in
							// onCreate.
							PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("Cens_ubicazione_id", o.ID).commit();
							PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Cens_ubicazione_desc", o.Descrizione).commit();
							
							// Imposto la descrizione
							mHandler.post(() ->
							{
								((TextView)findViewById(R.id.txt_ubicazione)).setText(o.Descrizione);
							});
							// Effettuo la ricerca articolo	
							ricercaArticolo(p_chiudi);
						}
			    		else
				    	{
			    			runOnUiThread(() ->
			    			{			    		
				    			// Visualizzo le ubicazioni
				    			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			         			View layout = inflater.inflate(R.layout.list_generic_new, (ViewGroup) findViewById(R.id.list_root));
			             		    
			             		ListView listView = (ListView) layout.findViewById(R.id.listview);
				         		
			             		listView.setAdapter(new GenericCustomAdapter(context, R.layout.list_generic_new_item, array_ubicazioni));

			             		listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
				         		{
				         			Object obj = parent.getItemAtPosition(position);
				         					         				
				         			GenericArray o = (GenericArray) obj;
				         			g_id_ubicazione = o.ID;
				         			
				         			PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("Cens_ubicazione_id", o.ID).commit();
									PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Cens_ubicazione_desc", o.Descrizione).commit();
			         			
				         			mHandler.post(() -> ((TextView) findViewById(R.id.txt_ubicazione)).setText(o.Descrizione));
				         			
				         			// Se non faccio il controllo esco
			         				if(!p_chiudi)
								    	ricercaArticolo(p_chiudi);
				         			
				         			// The dialog field is assigned when the list dialog is
				         			// created, before any item can be tapped.
				         			dialog.dismiss();
				         		});
				         		
				         		
				         		AlertDialog.Builder ad = new AlertDialog.Builder(context);
				     
				            	ad.setTitle(getResources().getString(R.string.ubicazione));
				            			     
		            			// Cancelling from the startup flow reopens the location search, so
		            			// a location is still required.
		            			ad.setNegativeButton(getResources().getString(R.string.annulla), (DialogInterface dialog, int arg1)->
				                {
				                	dialog.dismiss();
				                 
				                	// Se non faccio il controllo esco
				                	if(!p_chiudi)
				                		ricercaUbicazione(p_chiudi);
				                });
		            		 
				            	ad.setOnCancelListener((DialogInterface dialog)->
				            	{
				            		dialog.dismiss();
				            		
				            		// Se non faccio il controllo esco
				            		if(!p_chiudi)
				            			ricercaUbicazione(p_chiudi);
				            	});
			            	        	 
				            	ad.setCancelable(true);
			            	
			            		ad.setView(layout);
			         			
				         		dialog = ad.create();
				         		dialog.show();
			    			});
				    	}
			    	}
			    	catch (Exception ex) 
					{
						Toast_Short(ex.toString());
					}
					finally
					{
						// runOnUiThread from a worker thread queues in order, so the progress is
						// assigned by the earlier queued show before this cancel runs.
						runOnUiThread(() -> progress.cancel());
					}
			    }
			};

			// Avvio il thread
			thread.start();
		}
		catch (Exception ex)
		{
	        Utils.gestioneEccezioni(context, ex);
	        Toast_Short(ex.toString());
		}
	}
	
	private void ricercaArticolo(boolean p_chiudi)
	{
		// Like ricercaUbicazione, routed through mHandler so the dialog is built on the UI thread.
		mHandler.obtainMessage(HANDLER_RICERCA_ARTICOLO, 0, 0, p_chiudi).sendToTarget();
	}
	
	private void ricercaArticoloDialog(boolean p_chiudi)
	{
		TextView txt_filtro;
		
		try
		{
	    	final AlertDialog.Builder ad = new AlertDialog.Builder(context);
	    
	    	final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    	
		   	final View dialogView = inflater.inflate(R.layout.censimento_articoli_filtro_articoli, null);
		  
		   	txt_filtro = (TextView) dialogView.findViewById(R.id.txt_filtro);
	     
	     	ad.setTitle(getResources().getString(R.string.tipo_articolo));
		   	ad.setCancelable(false);
		   	ad.setView(dialogView);
	     
		 	ad.setPositiveButton(getResources().getString(R.string.ricerca), (DialogInterface dialog, int arg1)->
		   	{
		    	dialog.dismiss();
		     
		    	// Effettuo la ricerca dell'articolo
		    	ricercaArticoloThread(txt_filtro.getText().toString(), p_chiudi);
		   	});
	    
		 	// Same rule as the location dialog: from startup the negative button ends the
		 	// activity.
		 	ad.setNegativeButton(p_chiudi ? getResources().getString(R.string.annulla) : getResources().getString(R.string.chiudi), (DialogInterface dialog, int arg1)->
		    {
		    	dialog.dismiss();
		     
		     	// Se devo chiudere...
		    	if(!p_chiudi)
		    		// Chiudo l'activity
		    		mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
		    });
	     
		   	ad.create().show();
		}
		catch (Exception ex) 
		{
			Utils.gestioneEccezioni(context, ex);
		}  
	}
	
	/**
	 * Offline the articles come from the local database and an empty archive shows an alert and
	 * stops; online the web service is asked. The return still passes through finally, so the
	 * progress is closed.
	 */
	protected void ricercaArticoloThread(String p_filtro, boolean p_chiudi)
	{		
		try
		{
			// Creo il thread di gestione
			Thread thread = new Thread("ricercaArticoloThread")
			{			
			    Dialog dialog;
			    ProgressDialog progress;
			    ArrayList<GenericArray> array = new ArrayList<>();
			     
			    @Override
			    public void run()
			    {          	
			    	try
			    	{
				    	//acquisisco il fuoco e mostro il dialog
				    	runOnUiThread(() ->
				    	{
				    		progress = ProgressDialog.show(context, "", getResources().getString(R.string.caricamento));
				    	});
				    	
				    	// SE IN MODALITA OFFLINE
				    	if(OFFLINE_MODE)
				    	{						
							array = getArticoliOffline(p_filtro);
							
							if(array.size()==0)
							{				
								Utils.genericAlert(context, mHandler, "ARCHIVIO ARTICOLI", "L'archivio articoli OFFLINE \u00e8 vuoto.\nTornare alla pagina principale delle manutenzioni e utilizzare il menu Aggiorna archivio articoli.");
								return;
							}
				    	}
				    	else
				    	{	
				    		// Online an empty result still opens the list dialog, just with no
				    		// rows.
				    		array = new EvoWebService(context).ARTICOLI_GET(p_filtro);
				    	}
			    		
				    	runOnUiThread(() ->
				    	{			    		
				    		// Visualizzo gli articoli
				    		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		         			View layout = inflater.inflate(R.layout.list_generic_new, null);
		             		    
		             		final ListView listView = (ListView) layout.findViewById(R.id.listview);
		         		
		             		listView.setAdapter(new GenericCustomAdapter(context, R.layout.list_generic_new_item, array));

		             		listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
			         		{
			         			Object obj = parent.getItemAtPosition(position);
			         			
			         			GenericArray o = (GenericArray) obj;
			         			// Picking an article updates the ID, reapplies labels for it and
			         			// remembers it for the next census.
			         			g_id_articolo = o.ID;
			         			// Aggiorno le label dell'articolo
			         			setLabel();
			         			
			         			PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("Cens_articolo_id", o.ID).commit();
			         			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Cens_articolo_desc", o.Descrizione).commit();
			         			
			         			((TextView) findViewById(R.id.txt_descrizione)).setText(o.Descrizione);
			         			
			         			dialog.dismiss();
			         		});
			         		
			         		
			         		AlertDialog.Builder ad = new AlertDialog.Builder(context);
			     
			            	ad.setTitle(getResources().getString(R.string.tipo_articolo));
			            			     
			            	ad.setNegativeButton(getResources().getString(R.string.annulla), (DialogInterface dialog, int arg1)->
			            	{
			            		dialog.dismiss();
			            		
			            		// Se non faccio il controllo esco
			            		if(!p_chiudi)
			            			ricercaArticolo(p_chiudi);
			            	});
		            		 
			            	ad.setOnCancelListener((DialogInterface dialog)->
			            	{
			            		dialog.dismiss();
			            		
			            		// Se non faccio il controllo esco
			            		if(!p_chiudi)
			            			ricercaArticolo(p_chiudi);
			            	});
		            	        	 
			            	ad.setCancelable(true);
		            	
		            		ad.setView(layout);
		         			
			         		dialog = ad.create();
			         		dialog.show();
				    	});
			    	}
			    	catch (Exception ex) 
					{
						Utils.gestioneEccezioni(context, ex);
						Toast_Short(ex.toString());
					}
					finally
					{
						runOnUiThread(() -> progress.cancel());
					}
			    }
			};

			// Avvio il thread
			thread.start();
		}
		catch (Exception ex)
		{
	        Utils.gestioneEccezioni(context, ex);
	        Toast_Short(ex.toString());
		}
	}
	
	/**
	 * Builds the offline list from the local cursor's ID and DESCRIZIONE columns;
	 * try-with-resources closes the cursor, and an error returns whatever rows were read so far.
	 */
	protected ArrayList<GenericArray> getArticoliOffline(String p_filtro)
	{
		ArrayList<GenericArray> array = new ArrayList<>();
		
		try (Cursor cursor_configurazioni=databaseHelper.getArticoli(p_filtro))
		{
			while (cursor_configurazioni.moveToNext())
			{
				GenericArray obj = new GenericArray(cursor_configurazioni.getInt(cursor_configurazioni.getColumnIndexOrThrow("ID")), cursor_configurazioni.getString(cursor_configurazioni.getColumnIndexOrThrow("DESCRIZIONE")));
				
				array.add(obj);
			}
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context, ex);		
		}
		
		return array;
	}
	
	/**
	 * Reads every form field on the UI thread and passes plain values to salvaArticoloThread, so
	 * the worker thread never touches views.
	 */
	protected void salvaArticolo()
	{
		int p_ID_Articolo_UB;
		int p_ID_Cliente;
		int p_ID_Macchina;
		
		int p_Anno_Fabbricazione; 
		int p_Km_Iniziali;
		int p_Ore_Iniziali;
				
		String p_Matricola;
		String p_Barcode;
		String p_Posizione;
		String p_Targa;
		String p_Data_Consegna;
		String p_Inizio_Garanzia;
		String p_Fine_Garanzia;
		String p_Alimentazione;		
		String p_Consumo_Medio;
		String p_Potenza;
		String p_Note;
		String p_Note_Manutenzione;
		String p_Caratteristiche_Tecniche;
		String p_Area_Ubicazione;
		String p_Linea;
		String p_Reparto;
		String p_Latitudine;
		String p_Longitudine;
		
		//tipi censimento articoli
		String p_Data_Collaudo;
		String p_Data_Revisione;
		String p_Data_Ricarica;
		String p_Data_Intervento;
		
		String p_Ordinamento;
		
		String p_Campo_1;
		String p_Campo_2;
		String p_Campo_3;
		String p_Campo_4;
		String p_Campo_5;
		String p_Campo_6;
		String p_Campo_7;
		String p_Campo_8;
		String p_Campo_9;
		String p_Campo_10;
		
		String p_indirizzo;
		
		try
		{
			// Zero marks a new record; an edit sends the existing record's ID.
			if(g_articolo_ubicato!=null)
				p_ID_Articolo_UB = g_articolo_ubicato.ID;
			else
				p_ID_Articolo_UB = 0;
			
			p_ID_Cliente = g_id_ubicazione;
			p_ID_Macchina = g_id_articolo;
						
			p_Matricola = ((TextView) findViewById(R.id.txt_matricola)).getText().toString();
			p_Barcode = ((TextView) findViewById(R.id.txt_barcode)).getText().toString();
			p_Targa = ((TextView) findViewById(R.id.txt_targa)).getText().toString();
			
			String anno = ((TextView) findViewById(R.id.txt_anno)).getText().toString();

			// Non-numeric text becomes 0, for example "12a" saves year 0; the same rule applies to
			// km and hours below.
			if(evo.isNumeric(anno))
			{
				p_Anno_Fabbricazione = Integer.parseInt(anno);
			}
			else
			{
				p_Anno_Fabbricazione = 0;
			}
			
			p_Posizione = ((TextView) findViewById(R.id.txt_posizione)).getText().toString();
			p_Data_Consegna = ((TextView) findViewById(R.id.date_consegna)).getText().toString();
			p_Inizio_Garanzia = ((TextView) findViewById(R.id.date_inizio_garanzia)).getText().toString();
			p_Fine_Garanzia = ((TextView) findViewById(R.id.date_fine_garanzia)).getText().toString();
			
			String km = ((TextView) findViewById(R.id.txt_km_iniziali)).getText().toString();
			
			if(evo.isNumeric(km))
			{
				p_Km_Iniziali = Integer.parseInt(km);
			}
			else
			{
				p_Km_Iniziali = 0;
			}
			
			String ore_iniziali = ((TextView) findViewById(R.id.txt_ore_iniziali)).getText().toString();
			
			if(evo.isNumeric(ore_iniziali))
			{
				p_Ore_Iniziali = Integer.parseInt(ore_iniziali);
			}
			else
			{
				p_Ore_Iniziali = 0;
			}
			
			
			p_Alimentazione = ((TextView) findViewById(R.id.txt_alimentazione)).getText().toString();
			p_Consumo_Medio = ((TextView) findViewById(R.id.txt_consumo_medio)).getText().toString();
			p_Potenza = ((TextView) findViewById(R.id.txt_potenza)).getText().toString();
			p_Note = ((TextView) findViewById(R.id.txt_note)).getText().toString();
			p_Note_Manutenzione = ((TextView) findViewById(R.id.txt_note_manutenzione)).getText().toString();
			p_Caratteristiche_Tecniche = ((TextView) findViewById(R.id.txt_caratteristiche_tecniche)).getText().toString();
			p_Area_Ubicazione = ((TextView) findViewById(R.id.txt_area_ub)).getText().toString();
			p_Linea = ((TextView) findViewById(R.id.txt_linea)).getText().toString();
			p_Reparto = ((TextView) findViewById(R.id.txt_reparto)).getText().toString();
			
			//aggiunge coordinate
			if(((CheckBox) findViewById(R.id.check_loc)).isChecked() && lastKnownLocationFix!=null)
			{	
				// Five decimals in the device locale, then commas turned into dots, for example
				// 45.123456 in an Italian locale gives "45,12346" and then "45.12346".
				p_Latitudine = String.format(Locale.getDefault(), "%.5f", lastKnownLocationFix.getLatitude()).replace(",", ".");
				p_Longitudine = String.format(Locale.getDefault(), "%.5f", lastKnownLocationFix.getLongitude()).replace(",", ".");
			}
			else
			{
				// Unchecked box or no location sends empty coordinates.
				p_Latitudine = "";
				p_Longitudine = "";
			}
			
			p_Data_Collaudo = ((TextView) findViewById(R.id.data_collaudo)).getText().toString();
			p_Data_Revisione = ((TextView) findViewById(R.id.data_revisione)).getText().toString();
			p_Data_Ricarica = ((TextView) findViewById(R.id.data_ricarica)).getText().toString();
			p_Data_Intervento = ((TextView) findViewById(R.id.data_intervento)).getText().toString();
			
			p_Ordinamento = ((TextView) findViewById(R.id.ordinamento)).getText().toString();

			p_Campo_1 = ((TextView) findViewById(R.id.txt_campo_1)).getText().toString();
			p_Campo_2 = ((TextView) findViewById(R.id.txt_campo_2)).getText().toString();
			p_Campo_3 = ((TextView) findViewById(R.id.txt_campo_3)).getText().toString();
			p_Campo_4 = ((TextView) findViewById(R.id.txt_campo_4)).getText().toString();
			p_Campo_5 = ((TextView) findViewById(R.id.txt_campo_5)).getText().toString();
			p_Campo_6 = ((TextView) findViewById(R.id.txt_campo_6)).getText().toString();
			p_Campo_7 = ((TextView) findViewById(R.id.txt_campo_7)).getText().toString();
			p_Campo_8 = ((TextView) findViewById(R.id.txt_campo_8)).getText().toString();
			p_Campo_9 = ((TextView) findViewById(R.id.txt_campo_9)).getText().toString();
			p_Campo_10 = ((TextView) findViewById(R.id.txt_campo_10)).getText().toString();
			
			p_indirizzo = ((TextView) findViewById(R.id.txt_indirizzo)).getText().toString();
					
			// An empty ordering value is sent as "0".
			salvaArticoloThread(
					p_ID_Articolo_UB,
					p_ID_Cliente,
					p_ID_Macchina,
					p_Matricola,
					p_Barcode,
					p_Targa,
					p_Anno_Fabbricazione,
					p_Posizione,
					p_Data_Consegna,
					p_Inizio_Garanzia,
					p_Fine_Garanzia,
					p_Km_Iniziali,
					p_Ore_Iniziali,
					p_Alimentazione,
					p_Consumo_Medio,
					p_Potenza,
					p_Note,
					p_Note_Manutenzione,
					p_Caratteristiche_Tecniche,
					p_Area_Ubicazione,
					p_Linea,
					p_Reparto,
					p_Latitudine,
					p_Longitudine,
					
					p_Data_Collaudo,
					p_Data_Revisione,
					p_Data_Ricarica,
					p_Data_Intervento,
					
					p_Ordinamento.equals("")?"0":p_Ordinamento,
					
					p_Campo_1,
					p_Campo_2,
					p_Campo_3,
					p_Campo_4,
					p_Campo_5,
					p_Campo_6,
					p_Campo_7,
					p_Campo_8,
					p_Campo_9,
					p_Campo_10,
					
					p_indirizzo
					);
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context, ex);
		} 
	}
	
	/**
	 * Runs the save on a worker thread. Online a numeric reply is the saved record's ID and leads
	 * to the optional maintenance, a toast and then the photo or the close; any other reply is
	 * shown as a toast and the activity stays open. Offline the reply is the request URL, queued
	 * in the local database before closing.
	 */
	protected void salvaArticoloThread(
			final int p_ID_Articolo_UB,
			final int p_ID_Cliente,
			final int p_ID_Articolo,
			final String p_Matricola,
			final String p_Barcode,
			final String p_Targa,
			final int p_Anno_Fabbricazione,
			final String p_Posizione,
			String p_Data_Consegna,
			final String p_Inizio_Garanzia,
			final String p_Fine_Garanzia,
			final int p_Km_Iniziali,
			final int p_Ore_Iniziali,
			final String p_Alimentazione,
			final String p_Consumo_Medio,
			final String p_Potenza,
			final String p_Note,
			final String p_Note_Manutenzione,
			final String p_Caratteristiche_Tecniche,
			final String p_Area_Ubicazione,
			final String p_Linea,
			final String p_Reparto,
			final String p_Latitudine,
			final String p_Longitudine,
			
			final String p_Data_Collaudo,
			final String p_Data_Revisione,
			final String p_Data_Ricarica,
			final String p_Data_Intervento,
			
			final String p_Ordinamento,
			
			final String p_Campo_1,
			final String p_Campo_2,
			final String p_Campo_3,
			final String p_Campo_4,
			final String p_Campo_5,
			final String p_Campo_6,
			final String p_Campo_7,
			final String p_Campo_8,
			final String p_Campo_9,
			final String p_Campo_10,
			
			final String p_indirizzo
			)
	{
		try
		{
			// Creo il thread di gestione
			Thread thread = new Thread("salvaArticoloThread")
			{			
			    ProgressDialog progress;
			     
			    String ret = "";
			    
			    @Override
			    public void run()
			    {            	
			    	try
			    	{
				    	//acquisisco il fuoco e mostro il dialog
				    	runOnUiThread(() ->
				    	{
				    		progress = ProgressDialog.show(context, "", getResources().getString(R.string.salvataggio));
				    	});
				    			    			    	
				    	// The same call serves both modes; OFFLINE_MODE makes it return the URL
				    	// instead of calling the server.
				    	ret = ARTICOLI_UB_SET(
								p_ID_Articolo_UB, // ID dell'articolo nella tabella ARTICOLI_UB
								p_ID_Cliente, // ID cliente
								p_ID_Articolo, // ID dell'articolo lo stesso nella creazione: ARTICOLI_GET
								p_Matricola,  // Matricola macchina
								p_Barcode,  // Barcode
								p_Targa,  // Targa
								p_Anno_Fabbricazione, // Anno di fabbricazione
								p_Posizione,  // Posizione
							    p_Data_Consegna, // Data di consegna
								p_Inizio_Garanzia, // Inizio garanzia
								p_Fine_Garanzia, // Fine garanzia
								p_Km_Iniziali, // Km iniziali
								p_Ore_Iniziali, // Ore iniziali
								p_Alimentazione, // Alimentazione
								p_Consumo_Medio, // Consumo medio
								p_Potenza, // Potenza
								p_Note, // Note
								p_Note_Manutenzione, // Note manutenzione
								p_Caratteristiche_Tecniche, // Caratteristiche tecniche
								p_Area_Ubicazione, // Area ubicazione
								p_Linea, // Linea
								p_Reparto, // Reparto	
								p_Latitudine, // Latitudine ubicazione
								p_Longitudine, // Longitudine ubicazione
								
								p_Data_Collaudo,
								p_Data_Revisione,
								p_Data_Ricarica,
								p_Data_Intervento,
								
								p_Ordinamento,
								
								p_Campo_1,
								p_Campo_2,
								p_Campo_3,
								p_Campo_4,
								p_Campo_5,
								p_Campo_6,
								p_Campo_7,
								p_Campo_8,
								p_Campo_9,
								p_Campo_10,
								
								OFFLINE_MODE,
								p_indirizzo);
				    	
				    	
				    	if(evo.isNumeric(ret) && !OFFLINE_MODE)
				    	{
							// Se è arrivato da una chiamata...
				    		if(g_chiamata!=null)
							{
				    			// The call's expected date is tried as date and time with seconds,
				    			// then without seconds, then date only; only the last failure is
				    			// reported, and with no date no maintenance is created.
				    			Date data_prevista = null;
								
				    			// Provo a leggere la data prevista nel formato dd/MM/yyyy HH:mm:ss
								if(data_prevista==null)
								{
									try 
									{  
									    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());  
									    data_prevista = (Date) dateFormat.parse(g_chiamata.Data_prevista);
									} 
									catch (Exception ex)
									{
										// Provo il formato successivo
									}
								}
								
								if(data_prevista==null)
				    			{
							        // Provo il formato dd/MM/yyyy HH:mm
									try 
									{  
									    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());  
									    data_prevista = (Date) dateFormat.parse(g_chiamata.Data_prevista);
									} 
									catch (Exception ex)
									{
										// Provo il formato successivo
									}
								}
				    			
				    			if(data_prevista==null)
				    			{
					    	        // Provo il formato dd/MM/yyyy
					    			try 
					    			{  
									    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());  
									    data_prevista = (Date) dateFormat.parse(g_chiamata.Data_prevista);
										} 
				    				catch (Exception ex) 
				    				{
				    					Utils.gestioneEccezioni(context, ex);
				    				}
				    			}
				    			
				    			// Se la data è valida
				    			if(data_prevista!=null)
				    			{									
									// Costruisco la manutenzione
				    				new EvoWebService(context).MANUTENZIONI_NEW_FROM_ARTICOLO_2(
									Integer.parseInt(ret), 
									new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(data_prevista),  
									Utils.getIdOperatore(context), 
									"", // Note operatore 
									g_chiamata.ID_Chiamata);
				    			}
							}
							
				    		Toast_Long(getResources().getString(R.string.articolo_salvato));
				    		
				    		// With a photo the close is left to uploadFoto after a successful
				    		// upload.
				    		if(g_foto)
				    		{
								// Invio le foto al server
								inviaFoto(Integer.parseInt(ret));
				    		}
				    		else
				    		{
				    			mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
				    		}
				    	}
				    	else
				    	{
				    		if(OFFLINE_MODE)
				    		{
							    // The URL built by ARTICOLI_UB_SET is stored for later sending.
							    DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(ret, 0, 0);
								
								Utils.toastShort(context, mHandler, "Censimento salvato OFFLINE");
								
				    			mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
				    		}
				    		else
				    		{
				    			Toast_Long(ret);
				    		}
				    	}
			    	}
			    	catch (Exception ex) 
					{
						Utils.gestioneEccezioni(context, ex);
						Toast_Short(ex.toString());
					}
					finally
					{
						runOnUiThread(() -> progress.cancel());
					}
			    }
			};

			// Avvio il thread
			thread.start();
		}
		catch (Exception ex)
		{
	        Utils.gestioneEccezioni(context, ex);
	        Toast_Short(ex.toString());
		}
	}
	
	/**
	 * Registers a document record on a worker thread, then uploads the bytes under the same file
	 * name; the name is built from table type and record ID, for example record 57 gives
	 * "3_57_foto.jpg". A reply other than "OK" offers a retry that repeats the registration.
	 */
	protected void inviaFoto(final int id_articolo_ub)
	{		
		try
		{
			// Creo il thread di gestione
			Thread thread = new Thread("inviaFoto")
			{			
			    ProgressDialog progress;
			     
			    //informazioni per il salvataggio del record per la foto
			    int p_ID_Operatore;
			    int p_Tabella_Tipo;
			    int p_Tabella_ID;
			    int p_Link_Tipo;
			    String p_Link;
			    int p_Funzione;
			    String p_Descrizione;
			    String p_Note;
			    
			    String ret = "";
			    
			    @Override
			    public void run()
			    {            	
			    	try
			    	{
				    	//acquisisco il fuoco e mostro il dialog
				    	runOnUiThread(() ->
				    	{		    		
				    		progress = ProgressDialog.show(context, "", getResources().getString(R.string.salvataggio));
				    	});
				    			    			    	
				    	// Creo il record per l'immagine
				    	p_ID_Operatore = Utils.getIdOperatore(context);
				    	p_Tabella_Tipo = 3;
				    	p_Tabella_ID = id_articolo_ub; // ID articolo ubicato
				    	p_Link_Tipo = 2; // foto		    	
				    	p_Link = p_Tabella_Tipo+"_"+p_Tabella_ID+"_foto.jpg"; // Tabella_Tipo_Tabella_ID_foto.jpg
				    	p_Funzione = 1;
				    	p_Descrizione = "Foto Prodotto"; // Descrizione file
				    	p_Note = "Inserito da EVOTracker"; // Note file
				    	
				    	ret = ws.DOCUMENTI_SET(
 			    				p_ID_Operatore, 
 			    				p_Tabella_Tipo, 
 			    				p_Tabella_ID, 
 			    				p_Link_Tipo, 
 			    				p_Link, 
 			    				p_Funzione, 
 			    				p_Descrizione, 
 			    				p_Note);
				    	
				    	// Only an exact "OK" moves on to the upload; any other text is shown as
				    	// the alert message.
				    	if(!ret.equals("OK"))
				    	{
				    		runOnUiThread(() ->
					    	{
					    		AlertDialog.Builder ab1 = new AlertDialog.Builder(context);
					    		ab1.setTitle(getResources().getString(R.string.attenzione));
					    		ab1.setMessage(ret);
					    		ab1.setPositiveButton(getResources().getString(R.string.riprova), new DialogInterface.OnClickListener
					    		() 
					    		{
					    			  public void onClick(DialogInterface dialog, int which) 
					    			  {
					    			  		inviaFoto(p_Tabella_ID);
					    			     
					    			     	dialog.dismiss();
					    			  }
					    	
					    		});
					    		ab1.setNegativeButton(getResources().getString(R.string.annulla), new DialogInterface.OnClickListener
					    		() 
					    		{
					    			  public void onClick(DialogInterface dialog, int which) 
					    			  {
					    			     dialog.dismiss();
					    			  }
					    	
					    		});
					    	 
					    		ab1.create().show();
					    	});
				    	}
				    	else
				    		uploadFoto(p_Link);
			    	}
			    	catch (Exception ex) 
					{
						Utils.gestioneEccezioni(context, ex);
						Toast_Short(ex.toString());
					}
					finally
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								// Chiudo il progress
								progress.cancel();
							}
						});
					}
			    }
			};

			// Avvio il thread
			thread.start();
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context, ex);
		}
	}
	
	/**
	 * Sends byte_foto to the photo server with upload type and client ID parameters; the timeout
	 * preference is in seconds, so 30 gives 30000 ms. "OK" closes the activity, anything else
	 * offers a retry of the upload alone.
	 */
	protected void uploadFoto(final String p_Link)
	{		
		try
		{
			// Creo il thread di gestione
			Thread thread = new Thread("uploadFoto")
			{			
			    ProgressDialog progress;
			     
			    String ret = "";
			    
			    @Override
			    public void run()
			    {            	
			    	try
			    	{
				    	//acquisisco il fuoco e mostro il dialog
				    	runOnUiThread(() -> progress = ProgressDialog.show(context, "", getResources().getString(R.string.upload_foto)));
				    	
				    	//parametri dell'upload da inviare al server
				    	ArrayList<UploadParameter> uploadParameter = new ArrayList<>();	
				    	//per scrivere i dati dei file da inviare al server
				    	ArrayList<UploadFile> uploadFile = new ArrayList<>();
			
						uploadParameter.add(new UploadParameter("Tipo_Upload","Documenti"));
						uploadParameter.add(new UploadParameter("Id_Cliente",Utils.getIdCliente(context)));	
						
						uploadFile.add(new UploadFile(p_Link, byte_foto));
			
			    		HttpFileUpload fileUpload = new HttpFileUpload(
			    				Utils.getHttpMethod(context)+"://"+Utils.getServerFoto(context), 
			    				uploadParameter,
			    				uploadFile,
			    				Utils.getIntPreference(context, "timeout_upload_files")*1000);
			    		
			    		// The reply text decides the outcome; only "OK" counts as success.
			    		ret = fileUpload.Send_Now();
				    	
				    	if(!ret.equals("OK"))
				    	{
				    		runOnUiThread(() ->
					    	{
					    		AlertDialog.Builder ab1 = new AlertDialog.Builder(context);
					    		ab1.setTitle(getResources().getString(R.string.attenzione));
					    		ab1.setMessage(ret);
					        
					    		ab1.setPositiveButton(getResources().getString(R.string.riprova), (DialogInterface dialog, int which) ->
					    		{
				    				uploadFoto(p_Link);
				    			     
				    				dialog.dismiss();
				    			});
					    		
					    		ab1.setNegativeButton(getResources().getString(R.string.annulla), (DialogInterface dialog, int which) ->
					    		{
					    			dialog.dismiss();
					    		});
					    	 
					    		ab1.create().show();
					    	});
				    	}
				    	else
				    	{
				    		mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
				    	}
			    	}
			    	catch (Exception ex) 
					{
						Utils.gestioneEccezioni(context, ex);
						Toast_Short(ex.toString());
					}
					finally
					{
						runOnUiThread(() -> progress.cancel());
					}
			    }
			};

			// Avvio il thread
			thread.start();
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context, ex);
		}
	}
	
	/**
	 * Builds a GET URL for ARTICOLI_UB_SET_9 with every text field passed through encodeParam and
	 * numbers appended as they are; offline it returns the URL without any network call, online it
	 * returns the text inside the XML reply. Any error is reported and gives "".
	 */
	protected String ARTICOLI_UB_SET(
			int p_ID_Articolo_UB,
			int p_ID_Cliente,
			int p_ID_Articolo,
			String p_Matricola,
			String p_Barcode,
			String p_Targa,
			int p_Anno_Fabbricazione,
			String p_Posizione,
			String p_Data_Consegna,
			String p_Inizio_Garanzia,
			String p_Fine_Garanzia,
			int p_Km_Iniziali,
			int p_Ore_Iniziali,
			String p_Alimentazione,
			String p_Consumo_Medio,
			String p_Potenza,
			String p_Note,
			String p_Note_Manutenzione,
			String p_Caratteristiche_Tecniche,
			String p_Area_Ubicazione,
			String p_Linea,
			String p_Reparto,
			String p_Latitudine,
			String p_Longitudine,
			
			String p_Data_Collaudo,
			String p_Data_Revisione,
			String p_Data_Ricarica,
			String p_Data_Intervento,
			
			String p_Ordinamento,
			
			String p_Campo_1,
			String p_Campo_2,
			String p_Campo_3,
			String p_Campo_4,
			String p_Campo_5,
			String p_Campo_6,
			String p_Campo_7,
			String p_Campo_8,
			String p_Campo_9,
			String p_Campo_10,
			
			boolean OFFLINE_MODE,
			String p_indirizzo
			)
    {
		String ret = "";
		String url = "";
		
    	try
    	{
    		url = Utils.getHttpMethod(context)+"://"+Utils.getServerWs(context)+"/";
    		url += "ARTICOLI_UB_SET_9?";
    		url += "p_Cliente="+Utils.getIdCliente(context)+"&";
    		url += "p_Username=&";
    		url += "p_Password=&";
    		url += "p_ID_Articolo_UB="+p_ID_Articolo_UB+"&";
    		url += "p_ID_Cliente="+p_ID_Cliente+"&";
    		url += "p_ID_Articolo="+p_ID_Articolo+"&";
    		url += "p_Matricola="+encodeParam(p_Matricola)+"&";
    		url += "p_Barcode="+encodeParam(p_Barcode)+"&";
    		url += "p_Targa="+encodeParam(p_Targa)+"&";
    		url += "p_Anno_Fabbricazione="+p_Anno_Fabbricazione+"&";
    		url += "p_Posizione="+encodeParam(p_Posizione)+"&";
    		url += "p_Data_Consegna="+encodeParam(p_Data_Consegna)+"&";
    		url += "p_Inizio_Garanzia="+encodeParam(p_Inizio_Garanzia)+"&";
    		url += "p_Fine_Garanzia="+encodeParam(p_Fine_Garanzia)+"&";
    		url += "p_Km_Iniziali="+p_Km_Iniziali+"&";
    		url += "p_Ore_Iniziali="+p_Ore_Iniziali+"&";
    		url += "p_Alimentazione="+encodeParam(p_Alimentazione)+"&";
    		url += "p_Consumo_Medio="+encodeParam(p_Consumo_Medio)+"&";
    		url += "p_Potenza="+encodeParam(p_Potenza)+"&";
    		url += "p_Note="+encodeParam(p_Note)+"&";
    		url += "p_Note_Manutenzione="+encodeParam(p_Note_Manutenzione)+"&";
    		url += "p_Caratteristiche_Tecniche="+encodeParam(p_Caratteristiche_Tecniche)+"&";
    		url += "p_Area_Ubicazione="+encodeParam(p_Area_Ubicazione)+"&";
    		url += "p_Linea="+encodeParam(p_Linea)+"&";
    		url += "p_Reparto="+encodeParam(p_Reparto)+"&";
    		url += "p_Latitudine="+encodeParam(p_Latitudine)+"&";
    		url += "p_Longitudine="+encodeParam(p_Longitudine)+"&";
    		// Sends the forced-geolocation preference as true or false.
    		url += "p_Coordinate_Cliente="+PreferenceManager.getDefaultSharedPreferences(context).getBoolean("locator_Forza_Geo_Cens", false)+"&";
    		url += "p_ID_Dispositivo="+"&";
    		url += "p_ID_Operatore="+"0"+"&";
    		
    		url += "p_Data_Collaudo="+encodeParam(p_Data_Collaudo)+"&";
    		url += "p_Data_Revisione="+encodeParam(p_Data_Revisione)+"&";
    		url += "p_Data_Ricarica="+encodeParam(p_Data_Ricarica)+"&";
    		url += "p_Data_Intervento="+encodeParam(p_Data_Intervento)+"&";
    		
    		url += "p_Ordinamento="+encodeParam(p_Ordinamento)+"&";
    		
    		url += "p_Campo_1="+encodeParam(p_Campo_1)+"&";
    		url += "p_Campo_2="+encodeParam(p_Campo_2)+"&";
    		url += "p_Campo_3="+encodeParam(p_Campo_3)+"&";
    		url += "p_Campo_4="+encodeParam(p_Campo_4)+"&";
    		url += "p_Campo_5="+encodeParam(p_Campo_5)+"&";
    		url += "p_Campo_6="+encodeParam(p_Campo_6)+"&";
    		url += "p_Campo_7="+encodeParam(p_Campo_7)+"&";
    		url += "p_Campo_8="+encodeParam(p_Campo_8)+"&";
    		url += "p_Campo_9="+encodeParam(p_Campo_9)+"&";
    		url += "p_Campo_10="+encodeParam(p_Campo_10)+"&";
    		
    		url += "p_indirizzo="+encodeParam(p_indirizzo);
           	
           	//sostituisco spazi e line feed
           	url=url.replace(" ", "%20");
           	url=url.replace(String.valueOf((char) 10), "%0d");//line feed
           	
           	
           	// ritorno l'url per lo scodamento
           	if(OFFLINE_MODE)
           	{
           		// new URL checks the syntax; the string is what gets queued offline.
           		return new URL(url).toString();
           	}
           	else
           	{
        	   	HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        	   	// The same timeout applies to connect and read.
        	   	connection.setConnectTimeout(Utils.getTimeoutWs(context));
	    	   	connection.setReadTimeout(Utils.getTimeoutWs(context));
	    	   	connection.setRequestMethod("GET");
	    	   	connection.setDoOutput(false);
	    	   	connection.setDoInput(true);
	    	   	connection.connect();
	    	
        	   	Document doc;
        	   	try (InputStream in = connection.getInputStream())
        	   	{
        	   		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        	   	}
        	   	finally
        	   	{
        	   		connection.disconnect();
        	   	}
           		
           		// Takes the text of the root element's first child, for example
           		// "<string>57</string>" gives "57", which the caller tests as an ID.
           		ret = doc.getFirstChild().getFirstChild().getNodeValue();
           	}
    	}
    	catch(Exception ex)
    	{
    		Utils.gestioneEccezioni(context, ex);
    	}
    	
    	return ret;
    }
	
	// Web service di ricerca clienti (ubicazioni)
	protected ArrayList<GenericArray> CLIENTI_GET(String p_filtro, boolean p_zona)
	{
		ArrayList<GenericArray> array = new ArrayList<GenericArray>();		
		
    	try
    	{
    		String p_Latitudine="";
    		String p_Longitudine="";
    		
    		if(lastKnownLocationFix!=null)
    		{
    			if(p_zona)
    			{
    				p_Latitudine = String.valueOf(lastKnownLocationFix.getLatitude()).replace(",", ".");
    				p_Longitudine = String.valueOf(lastKnownLocationFix.getLongitude()).replace(",", ".");    				
    			}
    		}
    		
    		Document doc;
    		    		
    		String url = Utils.getHttpMethod(context)+"://"+Utils.getServerWs(context)+"/";
           	url += "CLIENTI_GET_ZONA_4?";
           	// The client ID is read straight from the "id_cliente" preference here, without
           	// encodeParam.
           	url += "p_Cliente="+PreferenceManager.getDefaultSharedPreferences(context).getString("id_cliente", "")+"&";
           	url += "p_Username=&";
           	url += "p_Password=&";
           	url += "p_Latitudine="+p_Latitudine+"&";
           	url += "p_Longitudine="+p_Longitudine+"&";
           	url += "p_raggio="+500+"&";
            url += "p_filtro="+encodeParam(p_filtro)+"&";	        		            
            url += "p_carburante="+false+"&";
           	url += "p_id_operatore="+0+"&";
           	url += "p_Modalita_Visualizzazione="+0;
            
           	//sostituisco spazi e line feed
           	url=url.replace(" ", "%20");
           	url=url.replace(String.valueOf((char) 10), "%0d");//line feed
           	
        	
    	   	HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    	   	connection.setConnectTimeout(Utils.getTimeoutWs(context));
    	   	connection.setReadTimeout(Utils.getTimeoutWs(context));
    	   	connection.setRequestMethod("GET");
    	   	connection.setDoOutput(false);
    	   	connection.setDoInput(true);
    	   	connection.connect();

    	   	//costruisco il dom
    	   	try (InputStream in = connection.getInputStream())
    	   	{
    	   		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    	   	}
    	   	finally
    	   	{
    	   		connection.disconnect();
    	   	}
    		
    		//se ho la tabella
    		if(doc.getElementsByTagName("NewDataSet").item(0) != null)
		   	{
    			//recupero i nodi
	    		NodeList nl = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
	    		NodeList nl2;
	    		
	    		for(int i=0, len=nl.getLength(); i<len;i++)
		    	{
		    		if(nl.item(i).getNodeName().equals("CLIENTI"))
		    		{
		    			nl2 = nl.item(i).getChildNodes();
		    			
		    			String ragione_sociale = "";
			        	int id_cliente = 0;
	    			    			        	    
	        	    	for(int j=0, len2=nl2.getLength(); j<len2;j++)
	        	    	{
	        	    		if(nl2.item(j).getNodeName().equals("ID"))
	        	    		{
	        	    			// A non-numeric ID throws and ends the parse; entries already
	        	    			// added are still returned.
	        	    			id_cliente = Integer.parseInt(nl2.item(j).getFirstChild().getNodeValue());
	        	    		}
	        	    		else if(nl2.item(j).getNodeName().equals("Ragione_Sociale"))
	        	    		{
	        	    			ragione_sociale = nl2.item(j).getFirstChild().getNodeValue();
	        	    		}
	        	    	}
	        	    	
	        	    	// Records without a positive ID are dropped.
	        	    	if(id_cliente>0)
	        	    	{
	        	    		array.add(new GenericArray(id_cliente, ragione_sociale));
	        	    	}
		    		}
		    	}
		   	}	
    	}
    	catch(Exception ex)
    	{
    		Utils.gestioneEccezioni(context, ex);
    	}
    	
    	return array;
    }
	
	/**
	 * URLEncoder writes spaces as "+", so they become "%20", and an encoded line feed "%0A"
	 * becomes "%0d"; "a b" plus a line feed plus "c" gives "a%20b%0dc". A literal "+" was already
	 * encoded as "%2B", so it is not affected.
	 */
	private static String encodeParam(String value) throws UnsupportedEncodingException
	{
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("%0A", "%0d");
	}
	
	/**
	 * Lets worker threads show a toast, since mHandler's code 1 case runs on the UI thread.
	 */
	public void Toast_Short(String msg)
    {
		// 1 = toast breve
		mHandler.obtainMessage(1, 0, 0, msg).sendToTarget();
    }
	
	/**
	 * Same as Toast_Short but through code 2, for a long toast.
	 */
	public void Toast_Long(String msg)
    {
		// 2 = toast lungo
    	mHandler.obtainMessage(2, 0, 0, msg).sendToTarget();
    }
	
	/**
	 * List adapter for search results that shows only each entry's Descrizione in txt_1.
	 */
	public class GenericCustomAdapter extends ArrayAdapter<GenericArray>
	{
		int textViewResourceId;
		ArrayList<GenericArray> l_array; 
		
		public GenericCustomAdapter(Context context, int textViewResourceId, ArrayList<GenericArray> objects)
		{
			super(context, textViewResourceId, objects);
			
			// getView reads from this copy, so it must match the list given to the superclass.
			this.l_array = (ArrayList<GenericArray>) objects.clone(); 
			this.textViewResourceId = textViewResourceId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			//assign the view we are converting to a local variable
    		View v = convertView;
     
    		//first check to see if the view is null. if so, we have to inflate it.
    		//to inflate it basically means to render, or show, the view.
        	if (v == null) 
        		v = getLayoutInflater().inflate(textViewResourceId, parent, false);
        
        	GenericArray o = (GenericArray) l_array.get(position);
    	
        	TextView txt_1 = (TextView) v.findViewById(R.id.txt_1);
	 
    		txt_1.setText(o.Descrizione);
    		    		    		    	
    		return v;
		}

	}
	
	/**
	 * On each "it.torrilia.GPS" broadcast the location is replaced by the "locationFix" extra;
	 * when a null location first becomes non-null, the position checkbox is enabled unless forced
	 * geolocation keeps it locked and checked.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() 
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(intent.getAction().equalsIgnoreCase("it.torrilia.GPS"))
			{	
				boolean status_tmp = false;
				
				if(lastKnownLocationFix==null)
					status_tmp = true;
				
				lastKnownLocationFix = intent.getParcelableExtra("locationFix");
				
				if(status_tmp && lastKnownLocationFix!=null)
				{
					if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("locator_Forza_Geo_Cens", false))
						return;
					
					// Primo fix acquisito: abilito il checkbox posizione
					((CheckBox) findViewById(R.id.check_loc)).setEnabled(true);
				}
			}
		}
    };
    
    /**
     * Created with the activity on the main thread, so every case runs on the UI thread: 1 and 2
     * show toasts, the two search codes open their dialogs, and the end code closes the activity.
     * Worker threads post here instead of touching views directly.
     */
    public Handler mHandler = new Handler() 
	{
        @Override
        public void handleMessage(Message msg)
        {
        	try
        	{
        		switch (msg.what)
                {
                	// Toast breve
                	case 1:
                		Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                		break;
                	// Toast lungo
                	case 2:
                		Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
                		break;
                	case HANDLER_RICERCA_UBICAZIONE:
                		ricercaUbicazioneDialog((boolean) msg.obj);
                		break;
                	case HANDLER_RICERCA_ARTICOLO:
                		ricercaArticoloDialog((boolean) msg.obj);
                		break;
                	case HANDLER_TERMINA_ACTIVITY:
                		// In continuous mode, and only for a new record, the user can start
                		// another census with the same extras before this one finishes; otherwise
                		// it just finishes.
                		if(Utils.getBooleanPreference(context, "manutenzioni_censimento_articoli_continuo") && !g_modifica_articolo)
						{
							Utils.genericQuest(context, mHandler, "Nuovo censimento", "Vuoi censire un altro articolo?", () ->
							{
								// Procedo con un altro censimento
		                		Intent intent = new Intent(context, CensimentoArticoli.class);
		                		
		                		// Reusing the original extras keeps offline mode, location and
		                		// call for the next census.
		                		intent.putExtras(extras);
		        				
		                		context.startActivity(intent);
								
								terminaActivity();
							},
							() ->
							{
								terminaActivity();
							});
						}
						else
						{
							terminaActivity();
						}
                		break;
                }
        	}
        	catch (Exception ex)
	        {
	        	// Handler errors are shown as a toast through code 1.
	        	Toast_Short(ex.toString());
			}
        }
    };
}
