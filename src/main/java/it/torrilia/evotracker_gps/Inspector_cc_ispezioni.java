/*
 * Lists the inspections of one group, fetched from an XML web service. onCreate reads the group
 * and a non-conformity mode flag from the launching Intent. On each onResume, showGruppo sets the
 * heading and calls getIspezioni. That method runs ISPEZIONI_CC_GET_ISPEZIONI on a worker thread,
 * then binds the result to the ListView through CustomAdapterIspezioni on the UI thread. Taps and
 * long presses open an inspection or non-conformity screen, depending on the mode flag and the
 * item's state, and messages raised off the UI thread reach the user through mHandler.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.torrilia.type.InspectorCC_Gruppi;
import it.torrilia.type.InspectorCC_Ispezioni;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Inspector_cc_ispezioni extends Activity {

	/**
	 * Holds this Activity so that inner classes, dialogs, preference lookups and the worker thread
	 * all share one Context.
	 */
	Context context;
	public DatabaseHelper databaseHelper;
	/**
	 * Group received under the "gruppo" extra; it stays null if the extra is absent, and both
	 * showGruppo and getIspezioni read it.
	 */
	InspectorCC_Gruppi gruppo_cc;

	/**
	 * Set from the "non_conformita" extra. When true, the heading is fixed, the conforming count
	 * is hidden, the non-conforming count is always eligible, the query sends p_NC=true and a tap
	 * opens the non-conformity screen.
	 */
	boolean gestione_non_conformita = false;

	private static final int MENU_IMPOSTAZIONI = Menu.FIRST + 1;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			context = this;
			databaseHelper = DatabaseHelper.getInstance(this);

			// The theme must be set before setContentView so that the inflated layout picks it up.
			setTheme(Global.THEME);

			setContentView(R.layout.inspector_ispezioni_list);

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			Bundle l_extras = getIntent().getExtras();
			// Each extra is read only when present, so missing keys leave the field defaults (null
			// group, normal mode).
			if (l_extras != null){
				if (l_extras.containsKey("gruppo")) {
					gruppo_cc = (InspectorCC_Gruppi) l_extras.getSerializable("gruppo");
				}
				if (l_extras.containsKey("non_conformita")) {
					gestione_non_conformita = l_extras.getBoolean("non_conformita");
				}
			}
		} catch (Exception ex) {
		}
	} 



	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			intent.getAction();
		}
	};

	/**
	 * Reloads the list every time the activity comes to the foreground, including after a detail
	 * screen finishes, so state changes made there show up here.
	 */
	protected void onResume() {
		super.onResume();			

		showGruppo(gruppo_cc);
	}

	/**
	 * Works from the gruppo_cc field. If that is null, the exception is caught here or inside the
	 * worker thread, and the list is never filled.
	 */
	private void showGruppo(InspectorCC_Gruppi item) {
		try{

			TextView txt_sogg = (TextView)findViewById(R.id.txt_gruppo);

			if (!gestione_non_conformita) {
				txt_sogg.setText(gruppo_cc.Gruppo);
			} else {
				txt_sogg.setText("NON CONFORMITA'");
			}

			getIspezioni(gruppo_cc);

		} catch(Exception ex){} 
	}

	
	/**
	 * Results from the detail screens are not read here; the refresh comes from onResume instead.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		menu.add(android.view.Menu.FIRST, MENU_IMPOSTAZIONI,
				android.view.Menu.FIRST + 1, "Impostazioni").setIcon(
						android.R.drawable.ic_menu_manage);
		return true;
	}

	/**
	 * Only the settings item is handled; every other id is passed to the superclass.
	 */
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
		case MENU_IMPOSTAZIONI:
			startImpostazioni();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();

		// Asks for a 32-bit RGBA surface for this window.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	private void startImpostazioni() {
		try{
			// Opens the settings screen. Changed preferences take effect on the next onResume,
			// because the loader and adapter read them each time.
			Intent i = new Intent(context, OP_Inspector_cc.class);
			startActivity(i);
		} catch(Exception ex){} 
	}




	/**
	 * Renders one inspection per row, showing location, start/end times coloured by state, and
	 * optional count badges.
	 */
	public class CustomAdapterIspezioni extends ArrayAdapter<InspectorCC_Ispezioni> {

		ArrayList<InspectorCC_Ispezioni> l_array_ispezioni = new ArrayList<InspectorCC_Ispezioni>();
		int textViewResourceId;

		public CustomAdapterIspezioni(Context context, int textViewResourceId, ArrayList<InspectorCC_Ispezioni> items) {
			super(context, textViewResourceId, items);

			// ArrayList.clone makes a shallow copy. getView reads this copy while getCount comes
			// from the list given to super, so both must hold the same items.
			l_array_ispezioni =  (ArrayList<InspectorCC_Ispezioni>)items.clone();
			this.textViewResourceId = textViewResourceId;

		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			TextView txtViaPartenza, txtComune, txtProvincia, txtOraInizio, txtOraFine, txtDataInizio, txtDescZona, txtConformi, txtNonConformi,  txtCartina, txtMotivate;
			// Item times arrive already formatted as dd/MM/yyyy HH:mm by the loader. They are
			// parsed with sdf and split into an HH:mm time and a dd/MM/yy date with a two-digit
			// year; for example a time part of 14:30 shows as "14:30".
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			SimpleDateFormat sdf_ora =  new SimpleDateFormat("HH:mm");
			SimpleDateFormat sdf_data =  new SimpleDateFormat("dd/MM/yy");
			
			// A recycled row view is reused as is, so every field below must be reset for each
			// item.
			if (view == null) {
				LayoutInflater vi = getLayoutInflater();
				view = vi.inflate(textViewResourceId, parent, false);
			}
			final InspectorCC_Ispezioni item = l_array_ispezioni.get(position);

			txtViaPartenza = (TextView)view.findViewById(R.id.txt_1);
			txtComune = (TextView)view.findViewById(R.id.txt_2);
			txtProvincia = (TextView)view.findViewById(R.id.txt_3);
			txtOraInizio = (TextView)view.findViewById(R.id.txt_4);
			txtOraFine = (TextView)view.findViewById(R.id.txt_5);
			txtDataInizio = (TextView)view.findViewById(R.id.txt_6);
			txtDescZona = (TextView)view.findViewById(R.id.txt_7);
			txtConformi = (TextView)view.findViewById(R.id.txt_8);
			txtNonConformi = (TextView)view.findViewById(R.id.txt_9);
			txtCartina = (TextView)view.findViewById(R.id.txt_10);
			txtMotivate = (TextView)view.findViewById(R.id.txt_11);


			txtViaPartenza.setText(item.Via_Partenza);
			txtComune.setText(item.Comune);
			txtProvincia.setText("(" + item.Provincia +")");
			txtDescZona.setText(item.Descrizione_Zona);
			txtCartina.setText(item.Cartina_Zona);
			
			// The control start time takes priority; if it is empty, the scheduled start is shown
			// instead. A parse failure leaves both fields unchanged, and in a recycled row that
			// means they keep the previous item's text.
			try {
				if (!item.DataOra_Inizio_CC.equals("")) {
					txtOraInizio.setText(sdf_ora.format(sdf.parse(item.DataOra_Inizio_CC)));
					txtDataInizio.setText(sdf_data.format(sdf.parse(item.DataOra_Inizio_CC)));	
				} else {
					txtOraInizio.setText(sdf_ora.format(sdf.parse(item.DataOra_Inizio)));
					txtDataInizio.setText(sdf_data.format(sdf.parse(item.DataOra_Inizio)));
				}
			} catch (ParseException e) {}

			
			// An end time is shown only once the control end is set; otherwise the field is
			// cleared.
			if (!item.DataOra_Fine_CC.equals("")) {
				try {
					txtOraFine.setText(sdf_ora.format(sdf.parse(item.DataOra_Fine_CC)));
				} catch (ParseException e) {}
			} else {
				txtOraFine.setText("");
			}

			// States 0 to 3 each map to a colour. Any other state keeps 0, which as an ARGB int is
			// fully transparent.
			int textColor = 0; 
			switch (item.Stato) {
			case 0:
				textColor = context.getResources().getColor(R.color.White);
				break;
			case 1:
				textColor = context.getResources().getColor(R.color.giallo);
				break;
			case 2:
				textColor = context.getResources().getColor(R.color.verde_scuro);
				break;
			case 3:
				textColor = context.getResources().getColor(R.color.arancione);
				break;
			}
			txtOraInizio.setTextColor(textColor);
			txtOraFine.setTextColor(textColor);
			txtDataInizio.setTextColor(textColor);

			// The conforming badge needs the preference on, normal mode and a count above zero;
			// otherwise it is hidden.
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("inspector_Visualizza_C", false) && !gestione_non_conformita) {
				if (item.Ispezioni_Conformi > 0) {
					txtConformi.setText(String.valueOf(item.Ispezioni_Conformi));
					txtConformi.setVisibility(View.VISIBLE);
				} else {
					txtConformi.setVisibility(View.GONE);
				}	
			} else {
				txtConformi.setVisibility(View.GONE);
			}

			// The non-conforming badge appears if the preference is on or the screen is in
			// non-conformity mode. The motivated badge is shown only alongside a positive
			// non-conforming count.
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("inspector_Visualizza_NC", false) || gestione_non_conformita) {
				if (item.Ispezioni_Non_Conformi > 0) {
					txtNonConformi.setText(String.valueOf(item.Ispezioni_Non_Conformi));
					txtNonConformi.setVisibility(View.VISIBLE);
					if (item.Ispezioni_Non_conformi_Motivate > 0) {
						txtMotivate.setVisibility(View.VISIBLE);
						txtMotivate.setText(String.valueOf(item.Ispezioni_Non_conformi_Motivate));
					} else {
						txtMotivate.setVisibility(View.GONE);
					}
				} else {
					txtNonConformi.setVisibility(View.GONE);
					txtMotivate.setVisibility(View.GONE);
				}	
			} else {
				txtNonConformi.setVisibility(View.GONE);
				txtMotivate.setVisibility(View.GONE);
			}

			return view;

		}


	}	











	/**
	 * Builds a GET query, parses the XML reply into inspections and returns them. On any exception
	 * it returns an empty list and shows a long toast.
	 */
	public ArrayList<InspectorCC_Ispezioni> ISPEZIONI_CC_GET_ISPEZIONI(int idFornitore, String descGruppo, String data, boolean daControllare, boolean nc) {
		ArrayList<InspectorCC_Ispezioni> ncc_array = new ArrayList<InspectorCC_Ispezioni>();

		try {

			String domain = "";
			String domain_cc = "";

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

			domain = Utils.getServerWsCC(context);
			domain_cc = domain;
			
			// When the stored client id is 139, a complete fixed base URL replaces the configured
			// server. The ternary below then uses it as is, instead of prefixing the scheme from
			// Utils.getHttpMethod and adding "://" and "/".
			if (sharedPref.getInt("id_cliente_CC", 0) == 139)
				domain_cc = "https://ws.customer.example/ws.asmx/";

			int cliente =sharedPref.getInt("id_cliente_CC", 0); 

			String pars = null;

			// Username and password are sent empty. descGruppo is URL-encoded as UTF-8, while a
			// null group name becomes the literal text "null" through concatenation; data and the
			// booleans are appended unencoded.
			pars = (cliente != 139 ?  Utils.getHttpMethod(context) + "://" + domain_cc + "/" : domain_cc) + 
					"ISPEZIONI_CC_GET_ISPEZIONI_2?" + 
					"p_Cliente=" + String.valueOf(cliente) + "&" +
					"p_Username=" + "&" +
					"p_Password=" + "&" +
					"p_ID_Fornitore="+ String.valueOf(idFornitore) + "&" + 
					"p_Desc_Gruppo="+ (descGruppo != null ? URLEncoder.encode(descGruppo, "UTF-8") : descGruppo) + "&" + 
					"p_Data="+ data + "&" + 
					"p_Da_Controllare="+ String.valueOf(daControllare) + "&" +
					"p_NC="+ String.valueOf(nc);
				

			// Spaces and newlines in the unencoded parts are escaped so that new URL accepts the
			// string. URLEncoder has already turned spaces in the group name into "+".
			String fin = pars.replace(" ", "%20").replace(String.valueOf('\n'), "%0d");

			URL aURL =new URL(fin);

			HttpURLConnection	con = (HttpURLConnection)aURL.openConnection();

			// The same timeout from Utils.getTimeoutWs applies to connecting and to reading;
			// expiry throws and ends in the catch below.
			con.setConnectTimeout(Utils.getTimeoutWs(context));
			con.setReadTimeout(Utils.getTimeoutWs(context));

			con.setRequestMethod("GET");
			con.setDoOutput(false);
			con.setDoInput(true);

			con.connect();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document document;
			InputStream is = null;
			// The stream is closed and the connection released even when parsing fails.
			try {
				is = con.getInputStream();
				document = builder.parse(is);
			} finally {
				if (is != null) is.close();
				con.disconnect();
			}

			// The reply must contain a NewDataSet element, whose ISPEZIONI children each describe
			// one inspection; without it the list stays empty.
			if (document.getElementsByTagName("NewDataSet").item(0)!=null){

				NodeList risp=document.getElementsByTagName("NewDataSet").item(0).getChildNodes();

				for(int i = 0; i < risp.getLength(); i++) {
					if (risp.item(i).getNodeName().equals("ISPEZIONI")) {

						NodeList empl = risp.item(i).getChildNodes();			

						// Defaults are reset for each record, so a missing or empty tag yields 0
						// or "" instead of the previous record's value.
						int id = 0, stato = 0, sconsegnati = 0, conformi = 0, non_conformi=0, non_conformi_motivate = 0;
						String via = "", comune="", provincia="", descZona="", cartina="", stringDate="", stringDate_cc_inizio="", stringDate_cc_fine="";
						SimpleDateFormat sdfSource; 
					

						// Child tags are matched by name and any other tag is ignored; each value
						// is the text of the tag's first child node.
						for( int j = 0; j < empl.getLength(); j++) {
							if (empl.item(j).getNodeName().equals("ID")) {
								if (empl.item(j).hasChildNodes()) {
									// Text that is not an integer throws NumberFormatException,
									// which aborts the whole load and returns an empty list.
									id = Integer.valueOf(empl.item(j).getFirstChild().getNodeValue()).intValue();
								}
							} else if (empl.item(j).getNodeName().equals("CC_Stato")) {
								if (empl.item(j).hasChildNodes()) {
									stato = Integer.valueOf(empl.item(j).getFirstChild().getNodeValue()).intValue();
								}
							} else if (empl.item(j).getNodeName().equals("CC_Consegnati")) {
								if (empl.item(j).hasChildNodes()) {
									sconsegnati = Integer.valueOf(empl.item(j).getFirstChild().getNodeValue()).intValue();
								}
							} else if (empl.item(j).getNodeName().equals("Via_Partenza")) {
								if (empl.item(j).hasChildNodes()) {
									via = empl.item(j).getFirstChild().getNodeValue();
								}
							} else if (empl.item(j).getNodeName().equals("Comune")) {
								if (empl.item(j).hasChildNodes()) {
									comune = empl.item(j).getFirstChild().getNodeValue();
								}
							} else if (empl.item(j).getNodeName().equals("Provincia")) {
								if (empl.item(j).hasChildNodes()) {
									provincia = empl.item(j).getFirstChild().getNodeValue();
								}
							} else if (empl.item(j).getNodeName().equals("Descrizione_Zona")) {
								if (empl.item(j).hasChildNodes()) {
									descZona = empl.item(j).getFirstChild().getNodeValue();
								}
							} else if (empl.item(j).getNodeName().equals("Cartina_Zona")) {
								if (empl.item(j).hasChildNodes()) {
									cartina = empl.item(j).getFirstChild().getNodeValue();
								}
							} else if (empl.item(j).getNodeName().equals("DataOra_Inizio")) {
								if (empl.item(j).hasChildNodes()) {
									stringDate = empl.item(j).getFirstChild().getNodeValue();

										sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										// A value of the form yyyy-MM-ddTHH:mm:ss+hh:mm is cut at
										// "+" and its "T" becomes a space, then it is reformatted
										// as dd/MM/yyyy HH:mm. The offset is dropped, not applied,
										// and a value without "+" makes substring throw, failing
										// the whole load.
										Date date = sdfSource.parse(stringDate.substring(0,stringDate.indexOf("+")).replace("T", " "));

										SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
										stringDate = sdf.format(date);
								}
								
							} else if (empl.item(j).getNodeName().equals("CC_DataOra_Inizio")) {
								if (empl.item(j).hasChildNodes()) {
									stringDate_cc_inizio = empl.item(j).getFirstChild().getNodeValue();
									

										sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										// Same conversion as above for the control start time,
										// which the adapter prefers over the scheduled start.
										Date date = sdfSource.parse(stringDate_cc_inizio.substring(0,stringDate_cc_inizio.indexOf("+")).replace("T", " "));

										SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
										stringDate_cc_inizio = sdf.format(date);
								}
							} else if (empl.item(j).getNodeName().equals("CC_DataOra_Fine")) {
								if (empl.item(j).hasChildNodes()) {
									stringDate_cc_fine = empl.item(j).getFirstChild().getNodeValue();

									sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									// Same conversion for the control end time; it stays "" while
									// the control is still open.
									Date date = sdfSource.parse(stringDate_cc_fine.substring(0,stringDate_cc_fine.indexOf("+")).replace("T", " "));

									SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
									stringDate_cc_fine = sdf.format(date);
								}
							} else if (empl.item(j).getNodeName().equals("Ispezioni_Conformi")) {
								if (empl.item(j).hasChildNodes()) {
									conformi = Integer.parseInt(empl.item(j).getFirstChild().getNodeValue());
								}
							} else if (empl.item(j).getNodeName().equals("Ispezioni_Non_Conformi")) {
								if (empl.item(j).hasChildNodes()) {
									non_conformi = Integer.parseInt(empl.item(j).getFirstChild().getNodeValue());
								}
							} else if (empl.item(j).getNodeName().equals("Ispezioni_Non_Conformi_Motivate")) {
								if (empl.item(j).hasChildNodes()) {
									non_conformi_motivate = Integer.parseInt(empl.item(j).getFirstChild().getNodeValue());
								}
							} 
						}

						// Records without a positive ID are skipped.
						if (id>0) {
							ncc_array.add(new InspectorCC_Ispezioni(id, via, comune, provincia, descZona, cartina, stringDate, stringDate_cc_inizio, stringDate_cc_fine, stato, sconsegnati, conformi, non_conformi, non_conformi_motivate));
						}
					}
				}
			}

			return ncc_array;

		} catch (Exception ex) {
			// on any failure no partial result is returned
			ncc_array.clear();
			// The toast goes through mHandler because this method runs on the worker thread
			// started by getIspezioni.
			toastLong("Errore durante il caricamento delle ispezioni");
		}
		return ncc_array;
	}






	/**
	 * Runs the fetch on a new thread each time it is called. UI work (progress dialog, adapter,
	 * listeners) is posted back with runOnUiThread.
	 */
	private void getIspezioni(final InspectorCC_Gruppi gruppo) {
		try {
			Thread t = new Thread() {
				ProgressDialog progress;
				ArrayList<InspectorCC_Ispezioni>l_array;
				// The date sent is the device's current day as dd/MM/yyyy.
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

				public void run() {
					try {
						runOnUiThread(new Runnable() {
							public void run() {
								progress = ProgressDialog.show(context, "", "Caricamento...");
							}
						});
						// The "pref_inspector_cc_terminate" preference is sent as the
						// daControllare flag, and the mode flag as nc.
						l_array = ISPEZIONI_CC_GET_ISPEZIONI(gruppo.ID_Fornitore, gruppo.Gruppo, sdf.format(System.currentTimeMillis()), PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_inspector_cc_terminate", false), gestione_non_conformita);

						final ListView list = (ListView) findViewById(R.id.listview);

						runOnUiThread(new Runnable() {
							public void run() {

								// Each load installs a new adapter and listeners, replacing those
								// from the previous load.
								list.setAdapter(new CustomAdapterIspezioni(context, R.layout.inspector_ispezioni_list_item,l_array));            
								list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> av, View v, int position,  long id) {
										// The item comes from the adapter by position, so it is
										// the same object the row shows.
										InspectorCC_Ispezioni item = (InspectorCC_Ispezioni) av.getItemAtPosition(position);
										selezioneIspezione(item);
									}
								});

								list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

									public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
										InspectorCC_Ispezioni item = (InspectorCC_Ispezioni) av.getItemAtPosition(position);
										ispezioneLongClick(item);

										return true;

									}
								});


							}
						});
					} catch (Exception e) {}
					finally {
						// Runnables posted with runOnUiThread from this thread run in order, so
						// the show posted first has assigned progress before this dismiss runs.
						runOnUiThread(new Runnable() {
							public void run() {
								progress.dismiss();
							}
						});
					}
				}
			};
			t.start();

		} catch (Exception e) {}
	}

	/**
	 * In normal mode, states 0, 1 and 3 open the inspection screen and state 2 only reports the
	 * delivered count; other states do nothing. In non-conformity mode every tap opens the
	 * non-conformity screen.
	 */
	private void selezioneIspezione(InspectorCC_Ispezioni ispezione){
		try{
			if (!gestione_non_conformita) {
				switch (ispezione.Stato) {
					case 0:
					case 1:
					case 3:

						Intent intent_ispezione = new Intent(context,Inspector_cc_gestione_ispezione.class);
						intent_ispezione.putExtra("ispezione",ispezione);
						startActivityForResult(intent_ispezione, 0);

						break;

					case 2:
						// Shows the delivered total carried by the item, built from the
						// CC_Consegnati tag in the loader.
						toastShort("Consegne terminate. \r\n" + String.valueOf(ispezione.Volantini_consegnati) + " consegne totali.");
						break;

				}
			} else {
				gestioneNonConformita(ispezione);
			}

		} catch(Exception ex){}

	}
	
	/**
	 * Offers the single "Gestione Non Conformità" action only in normal mode, when both the NC
	 * display and motivation preferences are on and the item has non-conforming inspections;
	 * otherwise the long press does nothing visible.
	 */
	private void ispezioneLongClick(final InspectorCC_Ispezioni ispezione) {
		try {
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("inspector_Visualizza_NC", false) && !gestione_non_conformita) {
				if (ispezione.Ispezioni_Non_Conformi>0) {
					if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("inspector_Motiva", false)) {
						final CharSequence[] az = {"Gestione Non Conformità"};

						AlertDialog.Builder builder_s = new AlertDialog.Builder(context);
						builder_s.setCancelable(true);
						builder_s.setTitle("Azioni");
						builder_s.setItems(az, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								switch (which) {
								case 0:
									// Index 0 is the only entry in az.
									gestioneNonConformita(ispezione);
									break;
								}
							}
						});
						AlertDialog altList = builder_s.create();

						altList.show();
					}
				}
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * Passes the whole item under "ispezione" with request code 0. The result is not read; the
	 * list refreshes through onResume.
	 */
	protected void gestioneNonConformita(InspectorCC_Ispezioni ispezione) {
		try {
			Intent intent_ispezione = new Intent(context,Inspector_cc_gestione_non_conformita.class);
			intent_ispezione.putExtra("ispezione",ispezione);
			startActivityForResult(intent_ispezione, 0);
		} catch (Exception ex) {
			
		}
		
	}


	/**
	 * Created with the thread that builds the activity, so toasts requested from the worker thread
	 * are shown on the UI thread. what 1 gives a short toast and 2 a long one, with msg.obj as the
	 * text.
	 */
	public Handler mHandler = new Handler(){

		public void handleMessage(Message msg) {

			switch (msg.what) { 
			case 1:
				Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_LONG).show();  
				break;  
			}
		}
	}; 

	private void toastShort(String text){
		// arg1 and arg2 are unused and set to 0; the text travels as msg.obj.
		mHandler.obtainMessage(1, 0, 0, text).sendToTarget();
	}

	private void toastLong(String text) {
		mHandler.obtainMessage(2, 0, 0, text).sendToTarget();
	}


	/**
	 * Returns true exactly when Double.parseDouble accepts the text. That includes forms such as
	 * "NaN", "1e3" and values with surrounding whitespace; a null argument throws
	 * NullPointerException, which is not caught.
	 */
	public static boolean isNumeric(String str)
	{
		try {	
			@SuppressWarnings("unused")	 
			double d = Double.parseDouble(str);
		} catch (NumberFormatException nfe)  {	
			return false;
		}	
		return true;
	}


}
