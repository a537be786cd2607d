/*
 * Shows the operator's list of service calls and runs every action on them: loading, advanced
 * search, photos, taking charge, navigation and refreshing the article archive. Calls are fetched
 * from the web service on a worker thread and merged into the local offline table. They are then
 * read back from that table, de-duplicated and handed to CustomAdapterChiamate. Search criteria
 * live in shared preferences: onCreate resets them, the advanced-search dialog rewrites them, and
 * bindElenco reads them back, so every reload repeats the last search. A broadcast receiver keeps
 * the latest GPS fix, which is used by the zone filter, new calls and photo tracking. Camera and
 * QR results return through onActivityResult, which pairs them with the call in foto_chiamata and
 * the path in lastPhotoPath that were stored before the camera or scanner was launched.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.ArrayUtils;

import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.Chiamata;
import it.torrilia.type.WebServiceResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ManutenzioniActivity extends AppCompatActivity {

	/**
	 * Identificativi delle voci di menu
	 */
	private static final int MENU_TX = 0;
	/**
	 * Options-menu items are built from database rows whose "azione" value becomes the item id, so
	 * these constants must equal those stored values. Menu.FIRST is 1, which gives MENU_OP 3 and
	 * so on up to MENU_STORICO_INTERVENTI 13, while MENU_TX and MENU_SETUP are fixed at 0 and 1.
	 */
	private static final int MENU_SETUP = 1;
	private static final int MENU_OP = Menu.FIRST + 2;
	private static final int MENU_ART = Menu.FIRST + 3;
	private static final int MENU_GEST_ART = Menu.FIRST + 4;


	private static final int MENU_NUOVA_CHIAMATA = Menu.FIRST + 5;
	private static final int MENU_TRACKER = Menu.FIRST + 6;
	private static final int MENU_OP_OFFLINE = Menu.FIRST + 7;

	private static final int MENU_UPDATE_ARTICOLI = Menu.FIRST + 8;
	private static final int MENU_UPDATE_RAPPORTINI = Menu.FIRST + 9;
	private static final int MENU_EVO_MESSENGER = Menu.FIRST + 10;

	private static final int MENU_RUBRICA = Menu.FIRST + 11;
	private static final int MENU_STORICO_INTERVENTI = Menu.FIRST + 12;

	
	/**
	 * Shared helper for the local tables: offline calls, articles, spare parts and queued photos.
	 */
	public DatabaseHelper databaseHelper;
	private static final int REQUEST_FOTO_UBICAZIONE = 4;
	private static final int REQUEST_FOTO_CHIAMATA = 5;
	/**
	 * Holds 10, the same event code that salvaFoto passes as a literal to tracker when it records
	 * a photo.
	 */
	public final int evento_foto = 10;
	/**
	 * Value of the "time_invalid" extra from the last GPS broadcast; it is passed to
	 * Utils.saveTrack together with each tracked fix.
	 */
	private int time_invalid = 0;
	/**
	 * Static reference set in onCreate and used by every helper, lambda and worker thread in this
	 * class.
	 */
	private static Context context;
	/**
	 * Null until the first GPS broadcast arrives; while it is null the zone search is disabled and
	 * the position-dependent actions get a null fix or show a waiting toast.
	 */
	private Location lastKnownLocationFix;
	ListView list_chiamate;
	/**
	 * Guards getChiamate against overlapping loads. It is volatile because the worker thread
	 * clears it and the UI thread reads it.
	 */
	volatile boolean chiamate_updating = false;
	EvoWebService ws;
	private ProgressDialog progress;
	CustomAdapterChiamate adapter_chiamate;
	/**
	 * Kept after the search dialog is shown so that a QR result arriving later in onActivityResult
	 * can write into that dialog's filter field.
	 */
	AlertDialog dialog_ricerca;
	/**
	 * Replaced on each refresh with the de-duplicated rows read from the local table; the adapter
	 * keeps its own copy.
	 */
	ArrayList<Chiamata> array_chiamate = new ArrayList<Chiamata>();
	/**
	 * Set by Utils.scattaFoto before the camera starts. onActivityResult reads it and then resets
	 * it to empty, so a stale path is never reused.
	 */
	String lastPhotoPath = "";
	LocationActionBar locationActionBar;
	boolean foto_ubicazione = false;
	/**
	 * Call that the next camera result belongs to. It is set by fotoChiamata or fotoUbicazione and
	 * cleared once the photo has been processed.
	 */
	Chiamata foto_chiamata = null;
	/**
	 * Request code for the QR scanner started from the search dialog; onActivityResult uses it to
	 * route the scan into the filter field.
	 */
	final int REQUEST_QR = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			// Assigned first, because the web service, the dialogs and the preference helpers
			// below all read the static context.
			context = this;
			databaseHelper = DatabaseHelper.getInstance(this);
			ws = new EvoWebService(context);
			progress = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
			setContentView(R.layout.manutenzioni_new_1);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			// The action-bar title comes from a custom section label stored in the database,
			// falling back to the default string resource.
			locationActionBar = new LocationActionBar(context,databaseHelper.getCustomSezione("sezione_manutenzioni",getString(R.string.man_default_title)),true);

			// Copies the persistent "show terminated" flag and day count into session "_temp"
			// keys. The search dialog edits only these copies, so the stored defaults come back on
			// the next launch.
			Utils.getPreference(context).edit().putBoolean("manutenzioni_visualizza_terminate_temp", Utils.getPreference(context).getBoolean("manutenzioni_visualizza_terminate",false)).commit();
			Utils.getPreference(context).edit().putString("manutenzioni_giorni_temp", Utils.getPreference(context).getString("manutenzioni_giorni","0")).commit();


			((Button) findViewById(R.id.btn_ricerca_avanzata)).setOnClickListener(view -> ricercaAvanzata());
			((Button) findViewById(R.id.btn_aggiorna)).setOnClickListener(view -> bindElenco());

			list_chiamate = (ListView) findViewById(R.id.listView1);
			IntentFilter intf = new IntentFilter();
			intf.addAction("it.torrilia.GPS");
			intf.addAction("it.torrilia.AGGIORNA_CHIAMATE");
			// The receiver is not exported, so broadcasts from other apps are not delivered. It is
			// unregistered in onDestroy.
			ContextCompat.registerReceiver(this, broadcastReceiver, intf, ContextCompat.RECEIVER_NOT_EXPORTED);
			// Resets the search state on every launch: empty filter, zone search off with a 200 m
			// radius, first selection type, and a date limit of today.
			SharedPreferences.Editor pref_edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
			pref_edit.putBoolean("Manutenzioni_filtro_attivo", true);
			pref_edit.putString("Manutenzioni_filtro", "");
			// In this pattern "23:59:59" contains no pattern letters, so it is copied literally,
			// and the stored value is today's date with an end-of-day time. ricercaAvanzata parses
			// it back with the same pattern.
			pref_edit.putString("Manutenzioni_data", new SimpleDateFormat("dd/MM/yyyy 23:59:59", Locale.getDefault()).format(System.currentTimeMillis()));
			pref_edit.putBoolean("Manutenzioni_in_zona", false);
			pref_edit.putInt("Manutenzioni_in_zona_prec", 200);
			pref_edit.putInt("Manutenzioni_tipo_selezione", 0);
			// commit is synchronous, so bindElenco, which runs right after the archive check,
			// already sees the reset values.
			pref_edit.commit();


			//controllo aggiornamento Archivio Articoli
			verificaAggiornamentoArchivioArticoli();

			//carico l'elenco delle chiamate
			bindElenco();

		} catch(Exception e) {Utils.gestioneEccezioni(context, e);}
	}   

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the screen, not only the first, so calls worked offline are
		// offered for sending after any sub-activity closes.
		try {
			//vedo se ci sono chiamate offline da inviare
			new Manutenzioni.checkManutenzioniOffline(context, handler).check();
		} catch (Exception e) {Utils.gestioneEccezioni(context, e);}
	}   

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes what onCreate set up: it stops the location action bar and removes the receiver
		// registered there.
		try {
			locationActionBar.stop();
			unregisterReceiver(broadcastReceiver); 
		} catch (Exception e) {Utils.gestioneEccezioni(context, e);}
	}   

	@Override
	public void onBackPressed() {
		// Leaving the module asks for confirmation first; the toolbar home button also comes here
		// through onOptionsItemSelected.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.common_warning));  
			builder.setMessage(getString(R.string.commone_exit_from_module));  
			builder.setCancelable(true);  
			builder.setPositiveButton(getString(R.string.common_exit), (dialog, which) -> {
				finish();
				dialog.dismiss();
			});
			builder.setNegativeButton(getString(R.string.common_cancel), (dialog, id) -> dialog.dismiss());  
			AlertDialog alert = builder.create();  
			alert.show();
		} catch (Exception e) {Utils.gestioneEccezioni(context, e);}
	}

	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// Menu rows come from the database. Hidden rows are skipped, "ordinamento" sets the
			// order and "azione" becomes the item id matched in onOptionsItemSelected.
			ArrayList<JSONObject> voci = databaseHelper.getCustomMenu("manutenzioni", "menu_chiamate");
			for (JSONObject voce : voci) {
				if (!voce.optBoolean("nascondi"))	menu.add(Menu.NONE, voce.optInt("azione"), voce.optInt("ordinamento"), voce.optString("label"));
			}
		} catch (Exception e) {Utils.gestioneEccezioni(context, e);}

		// Returns true even after an exception, so the menu is still shown, possibly with fewer
		// items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Dispatches on the item id, which is the "azione" value of the database row. An id not
		// listed here, other than home, falls through to the superclass.
		switch(item.getItemId()) {
			case MENU_TX:
				Utils.trasmettiDati(context, handler);
				return true;
			case MENU_SETUP:
				Utils.launchSettings(context, handler);
				return true;
			case MENU_OP:
				startRichiestaOperatore();
				return true;
			case MENU_NUOVA_CHIAMATA:
				// The client id 0 and the offline flag false start a new call that is not tied to
				// any client.
				new Manutenzioni.nuovaChiamata(context, handler, 0, lastKnownLocationFix, false);
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
			case MENU_TRACKER:
				Utils.startTrackingActivity(context);
				return true;
			case MENU_ART:
				Manutenzioni.censimentoArticoliUb(context, 0, "", lastKnownLocationFix, null, false);
				return true;
			case MENU_GEST_ART:
				Manutenzioni.elencoArticoliUb(context, 0, "", lastKnownLocationFix, false);
				return true;
			case MENU_EVO_MESSENGER:
				Utils.launchEvoMessenger(context);
				return true;
			case MENU_OP_OFFLINE:
				new Manutenzioni.checkManutenzioniOffline(context, handler).check();
				return true;
			case MENU_UPDATE_ARTICOLI: {
				// The archive download runs only when the user confirms; the second callback does
				// nothing.
				Utils.genericQuest(context, handler, getString(R.string.common_update), getString(R.string.man_update_articles), () -> new articoliUpdater().execute(), () -> {});
				return true;
			}
			case MENU_UPDATE_RAPPORTINI:
				Manutenzioni.aggiornaRapportini(context, true, "");
				return true;
			case MENU_STORICO_INTERVENTI: {
				Intent intent = new Intent(context, ArticoliInterventi.class);
				context.startActivity(intent);
				return true;
			}
			case MENU_RUBRICA: {
				Utils.launchRubrica(context);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	} 

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Request code 14 comes from the signature screen started by action 24; any result
			// just reloads the list.
			if (requestCode == 14){
				bindElenco();
				return;
			}

			if (requestCode == REQUEST_QR) {
				if (resultCode == RESULT_OK) {
					String qr_data = "";
					// The scanner's "SCAN_RESULT" extra may be missing, in which case the text
					// stays empty and no ";;" is found.
					if (data.getStringExtra("SCAN_RESULT") != null) {
						qr_data = data.getStringExtra("SCAN_RESULT");
					}
					qr_data = qr_data.trim();
					if (qr_data.contains(";;")) {
						// Takes the second ";;"-separated field. For example, "A;;01234567890;;B"
						// puts "01234567890" into the filter field of the open search dialog.
						String qr_piva = qr_data.split(";;")[1];
						if ((dialog_ricerca != null) && (dialog_ricerca.findViewById(R.id.txt_filtro) != null)) {
							((EditText) dialog_ricerca.findViewById(R.id.txt_filtro)).setText(qr_piva);
						}
					}
				}
				return;
			}
			// Code 999 is handled like a call photo; only REQUEST_FOTO_UBICAZIONE takes the
			// location-photo branch.
			if ((requestCode == 999) || (requestCode == REQUEST_FOTO_UBICAZIONE) || (requestCode == REQUEST_FOTO_CHIAMATA)) {
				// The path is copied and the field cleared before the posted work runs, so a new
				// photo started meanwhile cannot be mixed up with this result.
				final String tempPhotoPath = lastPhotoPath;
				lastPhotoPath = "";
				if (resultCode == RESULT_OK) {
					handler.post(() -> {
						if (!tempPhotoPath.equals("")) {
							Uri uri = Uri.parse(tempPhotoPath);
							String lastPathSegment = uri.getLastPathSegment();
							if (lastPathSegment == null) return;
							// The file name is the last path segment without hyphens; for example,
							// "img-12-a.jpg" becomes "img12a.jpg".
							String nomefile = lastPathSegment.replace("-", "");
							Bitmap bitmap = Utils.rotateAndScalePhoto(context, tempPhotoPath);
							if (bitmap != null) {
								// The target call is taken and cleared here, so each camera result
								// is used for one call only.
								final Chiamata backup_chiamata = foto_chiamata;
								foto_chiamata = null;
								final ByteArrayOutputStream blob_photo = new ByteArrayOutputStream();
								// Compresses to JPEG at quality 100 and recycles the bitmap
								// straight away, because only the byte array is needed afterwards.
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, blob_photo);
								final byte[] blob_photo_byte = blob_photo.toByteArray();
								bitmap.recycle();
								if (requestCode == REQUEST_FOTO_UBICAZIONE) {
									if (backup_chiamata != null) {
										// A location photo is stored under the client id
										// right-aligned in 27 characters. For example, client 42
										// gives "42.jpg" with 21 leading spaces.
										sendFoto(blob_photo_byte, String.format("%27s", backup_chiamata.ID_Cliente + ".jpg"));
									}
								} else {
									descrizioneFotoChiamata(nomefile, blob_photo_byte, backup_chiamata);
								}
							}
						}
					});
				}
			}
		} catch (Exception e) {Utils.gestioneEccezioni(context, e);}
	} 

	/**
	 * Either asks for a caption or goes on with an empty one, depending on
	 * "descrizione_Foto_Chiamata". The dialog cannot be cancelled by tapping outside it, and
	 * choosing "Annulla" drops the photo without saving it.
	 */
	private void descrizioneFotoChiamata(final String nomefile, final byte[] blob_photo, final Chiamata chiamata) {
		try {
			boolean foto_descrizione = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("descrizione_Foto_Chiamata", false);
			if (foto_descrizione) {
				AlertDialog.Builder alert = new AlertDialog.Builder(ManutenzioniActivity.this);
				alert.setTitle("Descrizione foto");
				final EditText input = new EditText(context);
				input.setHint("descrizione");
				input.setLines(4);
				input.setGravity(Gravity.TOP);
				alert.setView(input);
				alert.setNegativeButton("Annulla", (dialog, whichButton) -> dialog.dismiss());
				alert.setPositiveButton("Ok", (dialog, whichButton) -> {
					String descrizione = input.getText().toString();
					if (chiamata != null) richiestaFotoEntiOnline(nomefile, blob_photo, chiamata, descrizione);
				});
				alert.setCancelable(false);
				alert.create().show();
			} else {
				if (chiamata != null) richiestaFotoEntiOnline(nomefile, blob_photo, chiamata, "");
			}
		} catch (Exception e) {Utils.gestioneEccezioni(context, e);}
	}

	/**
	 * When "enti_richiesta_foto" is on, the user chooses whether the photo is published online.
	 * Both answers save the photo and differ only in the publish flag.
	 */
	private void richiestaFotoEntiOnline(final String nomefile, final byte[] blob_photo, final Chiamata chiamata, final String descrizione) {
		try {
			boolean abilita_foto_online = Utils.getBooleanPreference(context, "enti_richiesta_foto");
			if (abilita_foto_online) {
				Utils.genericQuest(context, handler, getString(R.string.man_pub_online), getString(R.string.man_pub_online_quest), () -> salvaFoto(nomefile, blob_photo, chiamata, true, descrizione), () -> salvaFoto(nomefile, blob_photo, chiamata, false, descrizione));
			} else {
				salvaFoto(nomefile, blob_photo, chiamata, false, descrizione);
			}
		} catch (Exception e) {Utils.gestioneEccezioni(context, e);}
	}

	private void salvaFoto(final String nomefile, final byte[] blob_photo, final Chiamata chiamata, final boolean pubblica_foto, final String descrizione) {
		try {
			// The last GPS fix is used when there is one. Otherwise a fix with provider "EVO", the
			// current time and zero accuracy, speed and altitude is built, so tracking always gets
			// a location.
			Location l_location = lastKnownLocationFix;
			if (l_location == null) {
				l_location = new Location("EVO");
				l_location.setAccuracy(0);
				l_location.setSpeed(0);
				l_location.setTime(System.currentTimeMillis());
				l_location.setAltitude(0);
			}
			// Any fix whose provider is "EVO", including the one built just above when no fix
			// exists, takes its position from the call. Coordinate must be "lat,lng", e.g.
			// "45.1,9.2"; when it cannot be read the position is left as it is and the photo is
			// still tracked, sent and saved.
			if (l_location.getProvider().equals("EVO")) {
				try {
					l_location.setLatitude(Double.parseDouble(chiamata.Coordinate.split(",")[0]));
					l_location.setLongitude(Double.parseDouble(chiamata.Coordinate.split(",")[1]));
				} catch (RuntimeException ignored) {}
			}
			// The order is: track the photo event (code 10) with the file name, queue the image
			// for upload, then link the file and its caption to the call.
			tracker(10, nomefile, false, l_location);
			sendFoto(blob_photo, nomefile);
			Utils.chiamateSetFoto(context, chiamata, null, nomefile, descrizione, pubblica_foto);

		} catch (Exception e) {Utils.gestioneEccezioni(context, e);}
	}

	/**
	 * Builds the advanced-search dialog from the stored criteria. On "Ricerca" it saves the new
	 * criteria to preferences and runs the search, so later reloads through bindElenco repeat it.
	 */
	private void ricercaAvanzata() {
		SimpleDateFormat l_format = new SimpleDateFormat("dd/MM/yyyy 23:59:59", Locale.getDefault());
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater factory_inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			View view_layout = factory_inflater.inflate(R.layout.manutenzioni_ricerca_avanzata, null);
			final EditText txt_filtro = (EditText) view_layout.findViewById(R.id.txt_filtro);
			txt_filtro.setImeActionLabel("Ok", EditorInfo.IME_ACTION_DONE);
			txt_filtro.setOnEditorActionListener((tv, id, event) -> {
				if (id == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txt_filtro.getWindowToken(), 0);
				}
				return false;
			});

			txt_filtro.setText(PreferenceManager.getDefaultSharedPreferences(context).getString("Manutenzioni_filtro", ""));
			final DatePicker l_data = (DatePicker) view_layout.findViewById(R.id.datePicker);
			//imposto la data
			if (!Utils.getStringPreference(context, "Manutenzioni_data").equals("")) {
				// Date.getYear counts from 1900 and getMonth is 0-based like DatePicker, which is
				// why 1900 is added only to the year.
				Date l_d = l_format.parse(Utils.getStringPreference(context, "Manutenzioni_data"));
				l_data.updateDate(l_d.getYear() + 1900, l_d.getMonth(), l_d.getDate());
				l_data.setCalendarViewShown(false);
			}
			final EditText txt_prec = (EditText) view_layout.findViewById(R.id.txt_prec);
			txt_prec.setText(String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getInt("Manutenzioni_in_zona_prec", 200)));

			final LinearLayout ll_calendario = (LinearLayout) view_layout.findViewById(R.id.ll_calendario);
			// When "chiamate_giorno" is on, the date picker is hidden. The same flag is sent to
			// the web service in getChiamate.
			boolean chiamate_giorno = Utils.getBooleanPreference(context, "chiamate_giorno");
			ll_calendario.setVisibility(chiamate_giorno ? LinearLayout.GONE : LinearLayout.VISIBLE);
			CheckBox get_chiamate_giorno = (CheckBox) view_layout.findViewById(R.id.check_giorno);
			get_chiamate_giorno.setChecked(chiamate_giorno);
			get_chiamate_giorno.setOnCheckedChangeListener((compoundButton, checked) -> ll_calendario.setVisibility(checked ? LinearLayout.GONE : LinearLayout.VISIBLE));


			final CheckBox check_zona = (CheckBox) view_layout.findViewById(R.id.check_zona);
			// The zone filter and its radius field need a GPS fix, so they stay disabled until the
			// first GPS broadcast.
			check_zona.setEnabled(lastKnownLocationFix != null);
			txt_prec.setEnabled(lastKnownLocationFix != null);

			check_zona.setChecked(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Manutenzioni_in_zona", false));
			final RadioButton rd_1 = (RadioButton) view_layout.findViewById(R.id.radioButton1);
			final RadioButton rd_2 = (RadioButton) view_layout.findViewById(R.id.radioButton2);
			final RadioButton rd_3 = (RadioButton) view_layout.findViewById(R.id.radioButton3);
			final RadioButton rd_4 = (RadioButton) view_layout.findViewById(R.id.radioButton4);

			// The search type limits the choices: 0 leaves only the first radio button, 1 leaves
			// the first two, and any other value shows all four.
			int l_tipo_ricerca = Utils.getIntPreference(context, "manutenzioni_tipo_ricerca_chiamate");
			switch (l_tipo_ricerca) {
				case 1:
					rd_3.setVisibility(RadioButton.GONE);
					rd_4.setVisibility(RadioButton.GONE);
					break;
				case 0:
					rd_2.setVisibility(RadioButton.GONE);
					rd_3.setVisibility(RadioButton.GONE);
					rd_4.setVisibility(RadioButton.GONE);
					break;
			}

			// Restores the last selection type, 0 to 3, onto the matching radio button.
			switch(Utils.getIntPreference(context, "Manutenzioni_tipo_selezione")) {
				case 0:
					rd_1.setChecked(true);
					break;
				case 1:
					rd_2.setChecked(true);
					break;
				case 2:
					rd_3.setChecked(true);
					break;
				case 3:
					rd_4.setChecked(true);
					break;

			}



			final EditText txt_gg_terminate = (EditText) view_layout.findViewById(R.id.txt_gg_terminate);
			txt_gg_terminate.setText(Utils.getPreference(context).getString("manutenzioni_giorni_temp","0"));

			final CheckBox check_terminate = (CheckBox) view_layout.findViewById(R.id.check_terminate);
			check_terminate.setChecked(Utils.getPreference(context).getBoolean("manutenzioni_visualizza_terminate_temp",false));

			((Button) view_layout.findViewById(R.id.btn_qr)).setOnClickListener(view -> Utils.startQrCodeReaderSingle(context, REQUEST_QR));

			builder.setPositiveButton("Ricerca",(dialog, whichButton) -> {

				String filtro = txt_filtro.getText().toString();
				boolean in_zona = check_zona.isChecked();
				String TempPrec = txt_prec.getText().toString();
				int precisione = 200;
				// A radius that is not an integer falls back to 200, the same default set in
				// onCreate.
				if (Utils.isInteger(TempPrec)) precisione = Integer.parseInt(TempPrec);
				// The checked radio button maps to 0 to 3; for example, radioButton3 gives 2. When
				// none of buttons 2 to 4 is checked, the value stays 0.
				int l_tipo_selezione = 0;
				if (rd_2.isChecked()) l_tipo_selezione = 1;
				else if (rd_3.isChecked()) l_tipo_selezione = 2;
				else if (rd_4.isChecked()) l_tipo_selezione = 3;
				// The picked day is reformatted with the end-of-day pattern, so the search
				// includes the whole selected day.
				String l_data_calendario = l_format.format(new GregorianCalendar(l_data.getYear(), l_data.getMonth(), l_data.getDayOfMonth()).getTime());

				//salvo le impostazioni di ricerca
				SharedPreferences.Editor pref_edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
				pref_edit.putBoolean("Manutenzioni_filtro_attivo", true);
				pref_edit.putString("Manutenzioni_filtro", filtro);

				pref_edit.putString("Manutenzioni_data", l_data_calendario);
				pref_edit.putBoolean("Manutenzioni_in_zona", in_zona);
				pref_edit.putInt("Manutenzioni_in_zona_prec", precisione);
				pref_edit.putInt("Manutenzioni_tipo_selezione", l_tipo_selezione);

				pref_edit.apply();

				String lat = "";
				String lng = "";
				// Coordinates are sent only when the zone filter is checked and a fix exists;
				// otherwise both stay empty and the server gets no position.
				if (in_zona && (lastKnownLocationFix != null)) {
					lat = String.valueOf(lastKnownLocationFix.getLatitude());
					lng = String.valueOf(lastKnownLocationFix.getLongitude());
				}
				boolean visualizza_terminate = check_terminate.isChecked();
				String TempGiorni = txt_gg_terminate.getText().toString();
				// A day count that is not an integer is sent as 0 and also stored as "0".
				int gg_terminate = Utils.isInteger(TempGiorni) ? Integer.parseInt(TempGiorni) : 0;


				Utils.getPreference(context).edit().putBoolean("manutenzioni_visualizza_terminate_temp", visualizza_terminate).apply();
				Utils.getPreference(context).edit().putString("manutenzioni_giorni_temp", String.valueOf(gg_terminate)).apply();
				Utils.putBooleanPreference(context, "chiamate_giorno", get_chiamate_giorno.isChecked());

				// This search uses the "ID_Operatore" preference directly, with 0 as its default.
				getChiamate(filtro, lat, lng, precisione, PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore", 0), l_data_calendario, gg_terminate, visualizza_terminate, l_tipo_selezione);

				dialog.cancel();

			});
			builder.setNegativeButton(getString(R.string.common_cancel),(dialog, id) -> dialog.dismiss());  
			builder.setView(view_layout);
			builder.setTitle(getString(R.string.common_adv_search));
			dialog_ricerca = builder.create();
			dialog_ricerca.show();

		} catch (Exception e) {Utils.gestioneEccezioni(context, e);}
	}

	/**
	 * Repeats the last search from the stored criteria. It is called by the refresh button, the
	 * AGGIORNA_CHIAMATE broadcast and the callbacks that follow call actions.
	 */
	private void bindElenco() {
		try {
			String lat = "";
			String lng = "";
			// The position is sent only when zone search is on and a fix exists, as in the search
			// dialog.
			if (Utils.getBooleanPreference(context, "Manutenzioni_in_zona") && lastKnownLocationFix != null) {
				lat = String.valueOf(lastKnownLocationFix.getLatitude());
				lng = String.valueOf(lastKnownLocationFix.getLongitude());
			}
			// An empty day count is read as 0 before parsing.
			getChiamate(Utils.getStringPreference(context, "Manutenzioni_filtro"), lat, lng, Utils.getIntPreference(context, "Manutenzioni_in_zona_prec"), Utils.getIdOperatore(context), Utils.getStringPreference(context, "Manutenzioni_data"), Integer.parseInt(Utils.getStringPreference(context, "manutenzioni_giorni_temp").equals("") ? "0" : Utils.getStringPreference(context, "manutenzioni_giorni_temp")), Utils.getBooleanPreference(context, "manutenzioni_visualizza_terminate_temp"), Utils.getIntPreference(context, "Manutenzioni_tipo_selezione"));
		} catch (Exception e) {Utils.gestioneEccezioni(context, e);}
	}

	public void getChiamate(final String p_filtro, final String p_Latitudine, final String p_Longitudine, final int p_raggio, final int p_ID_Operatore, final String p_DataOra_Fine, final int p_giorni_terminate, final boolean p_visualizza_terminate, final int p_tipo) {
		// Drops the request while a load is running; the flag is set before the worker starts and
		// reset in finally, so every exit path, including an exception, allows the next load.
		if (chiamate_updating) return;
		chiamate_updating = true;
		new Thread("getChiamate") {
			public void run() {
				try {
					runOnUiThread(() -> {
						progress.setMessage(getString(R.string.common_searching));
						progress.show();
					});

					// With no network, the server is not called, but the list is still rebuilt
					// below from the calls already stored locally.
					if (Utils.checkNetwork(context)) {
						ArrayList<Chiamata> arry_chiamate = ws.MANUTENZIONI_GET_CHIAMATE(p_filtro, p_Latitudine, p_Longitudine, p_raggio, p_ID_Operatore, p_DataOra_Fine, p_giorni_terminate, p_visualizza_terminate, p_tipo, Utils.getBooleanPreference(context, "chiamate_giorno"));

						// Clears the offline table, then reads the ids still in it. A server call
						// whose id is still there is not inserted again; every other call is
						// added.
						databaseHelper.deleteChiamateOffline();
						ArrayList<Integer> chiamate_offline = databaseHelper.getIdChiamateOffline();

						for (Chiamata chiamata : arry_chiamate) {
							if (!chiamate_offline.contains(chiamata.ID_Chiamata)) databaseHelper.inserisciChiamataOffline(chiamata, false);
						}


					} else {
						Utils.toastShort(context, handler, getString(R.string.man_imp_load_calls));
					}
					// The list always shows the local table, so a successful load shows merged
					// server data and a failed one shows whatever was stored.
					refreshChiamateList();
				} catch (Exception e) {Utils.gestioneEccezioni(context, e);}finally{
					chiamate_updating = false;
					runOnUiThread(() -> progress.cancel());
				}
			}
		}.start();
	}

	/**
	 * May run on the worker thread started by getChiamate, so only the adapter work is posted to
	 * the UI thread.
	 */
	private void refreshChiamateList() {
		try {
			array_chiamate = databaseHelper.getChiamateOffline();

			//controllo e rimuovo eventuali duplicati dall'elenco
			ArrayList<Integer> ID_seriali = new ArrayList<Integer>();

			// Keeps the first call with each id. For example, ids [5, 7, 5, 9] become [5, 7, 9]:
			// removing index 2 shifts 9 into that slot, and i-- makes the loop check it next.
			for (int i=0;i<array_chiamate.size();i++) {

				if (!ID_seriali.contains(array_chiamate.get(i).ID_Chiamata)) {
					ID_seriali.add(array_chiamate.get(i).ID_Chiamata);
				} else {
					array_chiamate.remove(i);
					i--;
				}
			}

			checkTracking(array_chiamate);
			runOnUiThread(() -> {
				// The adapter and the click listener are created on the first refresh only; later
				// refreshes just replace the adapter's rows.
				if (adapter_chiamate == null) {
					adapter_chiamate = new CustomAdapterChiamate(context, R.layout.list_manutenzioni_new_chiamate_item, array_chiamate);
					list_chiamate.setAdapter(adapter_chiamate);
					// The clicked call is read through the adapter's getItem, so it comes from the
					// list shown, not from array_chiamate.
					list_chiamate.setOnItemClickListener((parent, view1, i, id) -> GestisciAzione((Chiamata) parent.getItemAtPosition(i)));
				} else {
					adapter_chiamate.setItems(array_chiamate);
				}
			});

		} catch (Exception e) {Utils.gestioneEccezioni(context, e);}
	}

	/**
	 * Acts only when "manutenzioni_interrompi_tracking" is on. It counts calls in state 2 that are
	 * not paused and passes true to Utils.Tracking only when that count is 0; for example, two
	 * running calls with one paused give 1, which passes false.
	 */
	protected void checkTracking(ArrayList<Chiamata> array_chiamate) {
		try {
			//controllare se ho stoppato il tracking
			SharedPreferences l_pref = Utils.getPreference(context);
			boolean l_attiva_tracking = false;
			if (l_pref.getBoolean("manutenzioni_interrompi_tracking", false)) {
				int tot_chiamate_timbrate = 0; //numero di chiamate in corso
				for (int j = 0; j < array_chiamate.size(); j++) {
					if (array_chiamate.get(j).Stato == 2) { //se la stato è in corso
						//controllare se sono in pausa
						if (!array_chiamate.get(j).Pausa) tot_chiamate_timbrate++;
					}
				}
				Utils.Tracking(context, tot_chiamate_timbrate == 0 ? true : l_attiva_tracking);
			}
		} catch (Exception e) {Utils.gestioneEccezioni(context, e);}
	}

	/**
	 * Picks the allowed action codes from the call's pause flag, offline flag and state. It then
	 * keeps the visible database menu entries whose "azione" is in that set, in database order,
	 * and shows them as a list.
	 */
	private void GestisciAzione(final Chiamata chiamata) {
		try {

			ArrayList<JSONObject> voci = databaseHelper.getCustomMenu("manutenzioni", "azioni_chiamata");
			ArrayList<String> label = new ArrayList<String>();
			ArrayList<Integer> azioni = new ArrayList<Integer>();

			int[] array_azioni = {};
			// A paused call gets the pause set whatever its state. For example, a paused online
			// call allows 29, 0, 11, 31, 13, 25, 18, 2 and 26.
			if (chiamata.Pausa) {
				if (chiamata.offline) {
					array_azioni = new int[]{30, 0, 11, 31, 13, 2, 26};
				} else {
					array_azioni = new int[]{29, 0, 11, 31, 13, 25, 18, 2, 26};
				}
			} else {
				// States not listed, such as 5, leave the set empty, and the dialog then has only
				// its cancel button.
				if (chiamata.offline) {
					//offline
					switch (chiamata.Stato) {
						case 0: //da eseguire
						case 1: //trasmessa
							array_azioni = new int[]{30, 0, 1, 24, 10, 2, 13, 5, 26};
							break;
						case 2: //in corso
							array_azioni = new int[]{30, 0, 3, 9, 31, 4, 14, 13, 12, 7, 5, 8, 28, 2, 26};
							break;
						case 3: //terminata
						case 4: //annullata
							array_azioni = new int[]{30, 0, 10, 13, 5, 2, 26};
							break;
						case 6: //in carico
							array_azioni = new int[]{30, 0, 1, 24, 10, 2, 13, 5, 26};
							break;

					}
				} else {
					//online
					switch (chiamata.Stato) {
						case 0: //da eseguire
						case 1: //trasmessa
							if (chiamata.mancato_intervento) {
								array_azioni = new int[]{0, 19, 1, 22, 29, 24, 25, 10, 27, 20, 15, 23, 16, 17, 2, 13, 5, 8, 28, 18, 26, 32, 33};
							} else {
								array_azioni = new int[]{0, 19, 1, 22, 29, 24, 25, 10, 27, 20, 15, 23, 16, 17, 2, 13, 5, 28, 18, 26, 32, 33};
							}
							break;
						case 2: //in corso
							array_azioni = new int[]{0, 3, 9, 31, 4, 29, 21, 27, 20, 15, 23, 16, 17, 14, 13, 12, 7, 5, 8, 28, 18, 2, 26};
							break;
						case 3: //terminata
						case 4: //annullata
							array_azioni = new int[]{0, 10, 27, 13, 5, 18, 2, 26};
							break;
						case 6: //in carico
							array_azioni = new int[]{0, 1, 22, 29, 24, 10, 27, 20, 15, 23, 16, 17, 2, 13, 5, 18, 26, 32};
							break;

					}

				}
			}


			for (JSONObject voce : voci) {
				if (!voce.optBoolean("nascondi")) {
					if (ArrayUtils.contains(array_azioni, voce.optInt("azione"))) {
						label.add(voce.optString("label"));
						azioni.add(voce.optInt("azione"));
					}
				}
			}

			// Action 32 is removed unless "abilita_annullamento_chiamata" is on. Its label is
			// removed at the same index, so the two lists stay parallel.
			if (!Utils.getBooleanPreference(context, "abilita_annullamento_chiamata") && (azioni.contains(32))) {
				int j = azioni.indexOf(32);
				label.remove(j);
				azioni.remove(j);
			}

			String[] l_array_label = new String[label.size()];
			Integer[] l_array_azioni = new Integer[azioni.size()];
			label.toArray(l_array_label);
			azioni.toArray(l_array_azioni);


			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setTitle(getString(R.string.common_actions) + (chiamata.offline ? getString(R.string.common_space_offline) : ""));
			// "which" is a position in the label list, and the parallel action array turns it back
			// into an action code.
			builder.setItems(l_array_label, (dialog, which) -> {
				dialog.dismiss();
				switch (l_array_azioni[which]) {
					case 0:
						Manutenzioni.dettagliChiamata(context, chiamata);
						break;
					case 1: //inizio lavoro Online
						// After the work starts, the list reloads, and for maintenance calls the
						// maintenance list opens.
						new Manutenzioni.InizioLavoro(context, chiamata, lastKnownLocationFix, false, () -> {
							bindElenco();
							if (chiamata.Manutenzione) elencoManutenzioni(chiamata); //mostro le manutenzioni della chiamata
						});
						break;
					case 23: { //censimento articolo offline
						Manutenzioni.censimentoArticoliUb(context, chiamata.ID_Cliente, chiamata.RagioneSociale, lastKnownLocationFix, null, true);
						break;
					}
					case 22: //inizio lavoro offline
						new Manutenzioni.InizioLavoro(context, chiamata, lastKnownLocationFix, true, () -> {
							bindElenco();
							if (chiamata.Manutenzione) elencoManutenzioniOffline(chiamata); //mostro le manutenzioni della chiamata
						});
						break;
					case 9: //pausa aperta
						new Manutenzioni.Pausa(context, chiamata, lastKnownLocationFix, 0, () -> bindElenco());
						break;
					case 11: //pausa chiusa
						new Manutenzioni.Pausa(context, chiamata, lastKnownLocationFix, 1, () -> bindElenco());
						break;
					case 2: //navigazione verso

						// The alternative destination is used only when it has both an address and
						// coordinates; otherwise the call's main address and coordinates are used.
						if (!chiamata.Indirizzo_Alternativo.equals("") && !chiamata.Coordinate_Alternative.equals("")) {
							navigaVerso(chiamata.Indirizzo_Alternativo, chiamata.Coordinate_Alternative);
						} else {
							navigaVerso(chiamata.indirizzo, chiamata.Coordinate);
						}
						break;
					case 3: //fine lavoro
						// After the work ends, the list reloads and the call's totals are shown.
						new Manutenzioni.FineLavoro(context, chiamata, lastKnownLocationFix, () -> {
							bindElenco();
							new Manutenzioni.totaliChiamata(context, handler, chiamata.ID_Chiamata);

						});
						break;
					case 4: //Chiudi Manutenzione

						elencoManutenzioni(chiamata);
						break;

					case 5: //foto ubicazione
						fotoUbicazione(chiamata);
						break;
					case 8: { //rapportino chiamata
						String tipo_selezione_report = "";
						// A call with mancato_intervento set asks for the report type "tmi";
						// otherwise the type is empty.
						if (chiamata.mancato_intervento) tipo_selezione_report = "tmi";
						Manutenzioni.rapportinoChiamata(context, handler, chiamata.offline, chiamata, null, false, false, false, tipo_selezione_report, 0, -1);
						break;
					}
					case 28: //rapportino chiamata email
						Manutenzioni.rapportinoChiamata(context, handler, chiamata.offline, chiamata, null, true, false, false);
						break;
					case 7: //foto chiamata
						fotoChiamata(chiamata);
						break;
					case 10: //elenco articoli della chiamata
						getArticoliChiamata(chiamata);
						break;
					case 14: { //ricambi
						new Manutenzioni.Ricambi(context, handler, chiamata.ID_Chiamata, 0, chiamata.offline, chiamata.ID_Cliente, 0, null, false);
						break;
					}
					case 12: //interventi generico
						Manutenzioni.interventoGenerico(context, handler, chiamata);
						break;
					case 13: //documenti clienti e chiamata
						Manutenzioni.documenti(context, 1, chiamata.ID_Chiamata, chiamata.offline, chiamata.ID_Chiamata);
						break;
					case 15: { //censimento articoli online
						Manutenzioni.censimentoArticoliUb(context, chiamata.ID_Cliente, chiamata.RagioneSociale, lastKnownLocationFix, null, false);
						break;
					}
					case 16: //articoli ubicazioni
						Manutenzioni.elencoArticoliUb(context, chiamata.ID_Cliente, chiamata.RagioneSociale, lastKnownLocationFix, chiamata.offline);
						break;
					case 17: //mappa articoli ubicazioni
						Manutenzioni.mappaArticoliCliente(context, chiamata.ID_Cliente);
						break;
					case 18: //nuova chiamata
						new Manutenzioni.nuovaChiamata(context, handler, chiamata.ID_Cliente, lastKnownLocationFix, chiamata.offline);
						break;
					case 19: //Prendi in carico
						presaInCaricoDialog(chiamata);
						break;
					case 20: //aggiungi nuova manutenzione
						new Manutenzioni.aggiungiManutenzione(context, handler, chiamata);
						break;
					case 21: //Lista manutenzioni offline

						elencoManutenzioniOffline(chiamata);
						break;
					case 24: //completa lavoro

						// With the signature option on, completion goes through FineChiamataFirma
						// with request code 14, and onActivityResult reloads the list when it
						// returns. Without it, the work is completed directly and the list is
						// reloaded.
						if (Utils.getBooleanPreference(context, "firma_Fine_Chiamata")) {
							Intent intent = new Intent(context, FineChiamataFirma.class);
							intent.putExtra("chiamata", chiamata); //Optional parameters
							intent.putExtra("descrizione", "");
							intent.putExtra("location", lastKnownLocationFix);
							intent.putExtra("inizio", true);
							((Activity) context).startActivityForResult(intent, 14);
						} else {
							new Manutenzioni.completaLavoro(context, chiamata, lastKnownLocationFix, () -> {
								Utils.toastShort(context, handler, getString(R.string.common_procedure_complete));
								bindElenco();
							});
						}
						break;
					case 29: //mantieni in offline
						// Only the local list is rebuilt here, without a server search.
						new Manutenzioni.downloadOfflineChiamata(context, chiamata, () -> refreshChiamateList());
						break;
					case 30: //sincronizza offline
						new Manutenzioni.invioChiamataOffline(context, chiamata.ID_Chiamata, () -> bindElenco());
						break;

					case 25: //cambia operatore assegnato
						new Manutenzioni.cambiaOperatore(context, chiamata, () -> bindElenco());
						break;
					case 26: //aggiorna posizione cliente
						// Updating the client position needs a fix; without one, a waiting toast
						// is shown instead.
						if (lastKnownLocationFix != null) {
							new Utils.AggiornaPosizioneClienteChiamata(context, lastKnownLocationFix, chiamata);
						} else {
							Utils.toastShort(context, handler, getString(R.string.common_waiting_position));
						}
						break;

					case 27: //apri schede intervento/dettaglio ritorno
						Manutenzioni.startInterventiCliente(context, chiamata.ID_Cliente, chiamata.RagioneSociale);
						break;
					case 31: //modifica descrizione dettagli intervento
						new Manutenzioni.setDescrizioneIntervento(context, chiamata, () -> bindElenco());
						break;
					case 32: //annulla chiamata
						Manutenzioni.annullaChiamata(context, chiamata, handler, () -> bindElenco());
						break;
					case 33:  //impostazione mancato intervento
						Manutenzioni.impostaMancatoIntervento(context, handler, chiamata, () -> bindElenco());
						break;

				}
			});

			builder.setPositiveButton(getString(R.string.common_cancel), (dialog, id) -> dialog.dismiss());

			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {Utils.gestioneEccezioni(context, e);}
	}

	/**
	 * Sends one spare part for a call to the web service as a GET request and returns the text of
	 * the first child of the reply's first XML node. On any exception, it returns the exception's
	 * toString, so the caller gets the error text as the result.
	 */
	protected String CHIAMATE_SET_RICAMBI(int ID_Chiamata, int Id_Manutenzione, String Descrizione, String Barcode, double Quantita, int id_articolo) {
		String ret = "";
		HttpURLConnection connection = null;
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

			//costruisco la richiesta
			String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
			String requestXML = "CHIAMATE_SET_RICAMBI_2?";
			// The client id comes from the "id_cliente" preference; it is empty when the
			// preference is not set.
			String Nome_Argomento1 = "p_Cliente=" + pref.getString("id_cliente", "") + "&";
			String Nome_Argomento2 = "p_Username=&"
					+ "p_Password=&"
					+ "p_ID_Chiamata=" + ID_Chiamata + "&"
					+ "p_Barcode=" + codificaParametro(Barcode) + "&"
					+ "p_ID_Manutenzione=" + Id_Manutenzione + "&"
					+ "p_Quantita=" + Quantita + "&"
					+ "p_Descrizione=" + codificaParametro(Descrizione) + "&"
					+ "p_id_articolo=" + id_articolo;

			// Barcode and description are URL-encoded; in the rest only spaces and line feeds are
			// encoded here (to %20 and %0d). Username and password are sent empty.
			URL url_connection = new URL((url + requestXML + Nome_Argomento1 + Nome_Argomento2).replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
			connection = (HttpURLConnection) url_connection.openConnection();
			connection.setConnectTimeout(Utils.getTimeoutWs(context));
			connection.setReadTimeout(Utils.getTimeoutWs(context));
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.setDoInput(true);

			// The XML parser does not expand entity references, and the stream is closed by the
			// try-with-resources.
			connection.connect();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			try (InputStream in = connection.getInputStream()) {
				Document xmlDoc = builder.parse(in);
				ret = xmlDoc.getFirstChild().getFirstChild().getNodeValue();
			}
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
			ret = ex.toString();
		} finally {
			// The connection is released in every case, including after a parse error.
			if (connection != null) connection.disconnect();
		}
		return ret;
	}

	/**
	 * Encodes a value as UTF-8 URL text with %20 for spaces and %0d for line feeds. For example,
	 * "a b\nc" gives "a%20b%0dc", and a literal "+" is still sent as "%2B". A null value is sent
	 * as the text "null".
	 */
	private static String codificaParametro(String valore) throws java.io.UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(valore), "UTF-8").replace("+", "%20").replace("%0A", "%0d");
	}

	/**
	 * The call and the photo path are stored before the camera opens, because the result comes
	 * back later through onActivityResult.
	 */
	private void fotoChiamata(final Chiamata chiamata) {
		foto_chiamata = chiamata;
		foto_ubicazione = false;
		lastPhotoPath = Utils.scattaFoto(context, REQUEST_FOTO_CHIAMATA);
	}

	/**
	 * Same as fotoChiamata, but the result takes the location-photo branch, which names the file
	 * after the client.
	 */
	private void fotoUbicazione(final Chiamata chiamata) {
		foto_chiamata = chiamata;
		foto_ubicazione = true;
		lastPhotoPath = Utils.scattaFoto(context, REQUEST_FOTO_UBICAZIONE);
	}

	private void getArticoliChiamata(final Chiamata p_chiamata) {
		new Thread("getArticoliChiamata") {
			// The list is a field of the thread, not a local variable, so the lambda posted to the
			// UI thread can read it after it is reassigned.
			ArrayList<Articolo_Chiamata> l_array = new ArrayList<Articolo_Chiamata>();

			public void run() {
				try {
					runOnUiThread(() -> {
						progress.setMessage(getString(R.string.man_loading_articles));
						progress.show();
					});
					// Offline calls load their articles without a network; online calls need a
					// connection.
					if (Utils.checkNetwork(context) || p_chiamata.offline) {
						l_array = Manutenzioni.getArticoliChiamata(context, handler, p_chiamata.offline, p_chiamata.ID_Chiamata, "");
						if (l_array.size() == 0) {
							Utils.genericAlert(context, handler, "", getString(R.string.man_no_articles));
						} else {

							runOnUiThread(() -> {
								LayoutInflater factory_inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
								final View view_layout = factory_inflater.inflate(R.layout.list_generic_new, null);

								ListView list_riparazioni = (ListView) view_layout.findViewById(R.id.listview);
								CustomAdapters.CustomAdapterArticoli adapter_ripar = new CustomAdapters.CustomAdapterArticoli(context, R.layout.list_manutenzioni_articoli_new_item, l_array, handler, true);
								list_riparazioni.setAdapter(adapter_ripar);

								AlertDialog.Builder builder = new AlertDialog.Builder(ManutenzioniActivity.this);
								builder.setTitle(getString(R.string.man_list));
								builder.setPositiveButton(getString(R.string.common_close), (dialog, which) -> dialog.dismiss());
								builder.setView(view_layout);
								builder.create().show();
							});
						}
					} else {
						Utils.genericAlert(context, handler, "", getString(R.string.common_no_internet));
					}
				} catch (Exception e) {Utils.gestioneEccezioni(context, e);}finally{
					runOnUiThread(() -> progress.cancel());
				}
			}
		}.start();
	}

	/**
	 * Builds a dialog whose field holds the destination: coordinates when present, with the
	 * address shown as the message, otherwise the address. The user can edit the field before
	 * navigating.
	 */
	private void navigaVerso(final String indirizzo, final String coordinate) {
		handler.post(() -> {
			try {
				LayoutInflater factory_inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
				final View view_layout = factory_inflater.inflate(R.layout.list_ispezioni_nav, (ViewGroup) findViewById(R.id.ll_1));
				final EditText edit_dest = (EditText) view_layout.findViewById(R.id.edit_dest);

				AlertDialog.Builder builder = new AlertDialog.Builder(ManutenzioniActivity.this);
				if (!coordinate.equals("")) {
					builder.setMessage(indirizzo);
					edit_dest.setText(coordinate);
				} else {
					edit_dest.setText(indirizzo);
				}
				builder.setPositiveButton(getString(R.string.common_navigate), (dialog, id) -> {
					String destinazione = edit_dest.getText().toString();

					// An empty field shows a toast and does not launch navigation.
					if (destinazione.equals("")) {
						Toast.makeText(context, getString(R.string.common_insert_destination), Toast.LENGTH_SHORT).show();
					} else {
						navigaVersoDestinazione(destinazione);
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(getString(R.string.common_cancel), (dialog, id) -> dialog.dismiss());
				builder.setCancelable(true);  
				builder.setTitle(getString(R.string.common_navigate_to));
				builder.setView(view_layout);
				builder.create().show();
			} catch (Exception e) {Utils.gestioneEccezioni(context, e);}
		});
	}

	private void navigaVersoDestinazione(String destinazione) {
		// Starts a navigation intent with the destination text as the query.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + destinazione));
		startActivity(intent);
	}

	/**
	 * Taking charge is a chain of steps: confirm, pick a date, pick a time, then call the web
	 * service in presaInCarico.
	 */
	private void presaInCaricoDialog(final Chiamata chiamata) {
		handler.post(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(ManutenzioniActivity.this);
			builder.setTitle(getString(R.string.man_take_charge));
			builder.setMessage(getString(R.string.man_take_charge_quest));
			builder.setCancelable(true);
			builder.setPositiveButton(getString(R.string.common_ok), (dialog, id) -> {
				presaInCaricoDialog_1(chiamata);
				dialog.dismiss();
			});
			builder.setNegativeButton(getString(R.string.common_cancel), (dialog, id) -> dialog.dismiss());
			builder.create().show();
		});
	}

	private void presaInCaricoDialog_1(final Chiamata chiamata) {
		handler.post(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(ManutenzioniActivity.this);
			builder.setTitle(getString(R.string.man_date_expected));
			final DatePicker datepick = new DatePicker(context);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			datepick.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			datepick.setCalendarViewShown(false);
			builder.setView(datepick);
			builder.setNegativeButton(getString(R.string.common_cancel), (dialog, whichButton) -> dialog.dismiss());
			builder.setPositiveButton(getString(R.string.common_ok), (dialog, whichButton) -> {
				// DatePicker months are 0-based, hence +1. For example, day 3 in month index 0
				// becomes "03/01/" followed by the year.
				String l_data = String.format(Locale.getDefault(), "%02d", datepick.getDayOfMonth()) + "/" + String.format(Locale.getDefault(), "%02d", datepick.getMonth() + 1) + "/" + datepick.getYear();
				presaInCaricoDialog_2(chiamata, l_data);
				dialog.dismiss();
			});
			builder.setCancelable(false);
			builder.create().show();
		});
	}

	private void presaInCaricoDialog_2(final Chiamata chiamata, final String l_data) {
		handler.post(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(ManutenzioniActivity.this);
			builder.setTitle(getString(R.string.man_hour_expected));
			final TimePicker l_ora = new TimePicker(context);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// Uses the 24-hour view. The time is appended as "HH:mm", so 9:05 gives "dd/MM/yyyy
			// 09:05".
			l_ora.setIs24HourView(true);

			l_ora.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			l_ora.setCurrentMinute(calendar.get(Calendar.MINUTE));

			builder.setView(l_ora);
			builder.setNegativeButton(getString(R.string.common_cancel), (dialog, whichButton) -> dialog.dismiss());
			builder.setPositiveButton(getString(R.string.common_ok), (dialog, whichButton) -> {
				String data_ora = l_data + " " + String.format(Locale.getDefault(), "%02d", l_ora.getCurrentHour()) + ":" + String.format(Locale.getDefault(), "%02d", l_ora.getCurrentMinute());
				presaInCarico(chiamata, data_ora);
				dialog.dismiss();
			});
			builder.setCancelable(false);
			builder.create().show();
		});
	}

	private void presaInCarico(final Chiamata p_chiamata, final String p_DataOra) {
		new Thread("presaInCarico") {
			public void run() {
				try {
					runOnUiThread(() -> {
						progress.setMessage(getString(R.string.man_taking_charge));
						progress.show();
					});
					if (Utils.checkNetwork(context)) {
						String risposta = ws.CHIAMATE_SET_CARICO(p_chiamata.ID_Chiamata, p_DataOra, PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore", 0), PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", ""));
						// Only the exact reply "OK" counts as success and reloads the list; any
						// other reply text is shown as a warning.
						if (risposta.equals("OK")) {
							bindElenco();
						} else {
							Utils.genericAlert(context, handler, getString(R.string.common_warning), risposta);
						}
					} else {
						Utils.genericAlert(context, handler, getString(R.string.common_warning), getString(R.string.common_no_internet));
					}
				} catch (Exception e) {Utils.gestioneEccezioni(context, e);}finally{
					runOnUiThread(() -> progress.cancel());
				}
			}
		}.start();
	}

	/**
	 * Opens the maintenance list for the call. Offline mode follows the call's own flag, and the
	 * request code 0 is not handled in onActivityResult.
	 */
	private void elencoManutenzioni(Chiamata chiamata) {
		//questa è la lista delle manutenzioni associate alla chiamata
		Intent intent1 = new Intent(context, ManutenzioniActivityDetail.class); //creo l'activity
		intent1.putExtra("chiamata", chiamata); //parametri passati all'intent
		intent1.putExtra("offline_mode", chiamata.offline); //parametri passati all'intent
		startActivityForResult(intent1, 0); //lancio l'activity
	}

	/**
	 * Same as elencoManutenzioni, but always in offline mode, whatever the call's flag.
	 */
	private void elencoManutenzioniOffline(Chiamata chiamata) {
		//questa è la lista delle manutenzioni associate alla chiamata
		Intent intent1 = new Intent(context, ManutenzioniActivityDetail.class); //creo l'activity
		intent1.putExtra("chiamata", chiamata); //parametri passati all'intent
		intent1.putExtra("offline_mode", true); //parametri passati all'intent
		startActivityForResult(intent1, 0); //lancio l'activity
	}

	protected void startRichiestaOperatore() {
		Intent intent1 = new Intent(context, OperatoreActivity.class); //creo l'activity
		intent1.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent1, 0); //lancio l'activity
	}

	/**
	 * Bound to the main looper, so messages posted from worker threads show toasts on the UI
	 * thread. "what" 1 shows a short toast and 2 a long one; other codes are ignored.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override  
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override  
		public void onReceive(Context context, Intent intent) {
			try {
				final String action = intent.getAction();
				if (action == null) return;

				// A GPS broadcast replaces the stored fix and its time_invalid value. A
				// call-update broadcast reruns the last search.
				if (action.equalsIgnoreCase("it.torrilia.GPS")) {
					//prima le coordinate
					lastKnownLocationFix = intent.getParcelableExtra("locationFix");
					time_invalid = intent.getIntExtra("time_invalid", 0);
				} else if (action.equalsIgnoreCase("it.torrilia.AGGIORNA_CHIAMATE")) {
					bindElenco();
				}
			} catch (Exception e) {Utils.gestioneEccezioni(context, e);}
		}
	};

	public void sendFoto(byte[] blob_photo, String nome_foto) {
		try {
			// The name is wrapped in "*%*" and "*#*" markers before queuing; for example, "a.jpg"
			// is stored as "*%*a.jpg*#*". A transmission is then forced.
			String nomeFileFoto = "*%*" + nome_foto + "*#*";
			databaseHelper.inserisciFoto(nomeFileFoto, blob_photo);
			Utils.forzaTrasmissioneDati(context);

		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	public void tracker(int evento, String file_foto, boolean aggiorna, Location lastKnownLocationFix) {
		// A non-empty file name gets a trailing "&", so "a.jpg" is saved as "a.jpg&"; an empty
		// name stays empty.
		if (!file_foto.equals("")) file_foto += "&";
		Utils.saveTrack(context, evento, lastKnownLocationFix, time_invalid, file_foto);
	}

	/**
	 * Downloads the full article list and rebuilds the local archive. Progress and the final
	 * dismissal of the dialog run on the UI thread through the AsyncTask callbacks.
	 */
	class articoliUpdater extends AsyncTask<Void, Integer, Void> {
		int array_size = 0;

		protected void onPreExecute() {
			progress.setMessage(getString(R.string.man_updating_articles_archive));
			progress.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				HashMap<String, String> hashPostParsms = new HashMap<String, String>();
				hashPostParsms.put("p_filtro", "");
				WebServiceResponse ws_response = ws.CALL_WS_JSON("ARTICOLI_GET_JSON", hashPostParsms);
				// Errors come at two levels: a failed call sets ws_response.error, and a reply
				// with an "error" key is also shown as an alert.
				if (ws_response.error) {
					Utils.genericAlert(context, handler, getString(R.string.common_error), ws_response.response);
				} else {
					JSONObject jsonObject = ws_response.json;
					if (jsonObject.has("error")) {
						Utils.genericAlert(context, handler, getString(R.string.common_error), jsonObject.getString("error"));
					} else if (jsonObject.has("articoli")) {
						JSONArray array_articoli = jsonObject.getJSONArray("articoli");

						array_size = array_articoli.length();
						// The old articles are deleted only when the reply has at least one
						// article, so an empty list keeps the existing archive.
						if (array_size > 0) {
							SQLiteDatabase db = databaseHelper.getWritableDatabase();
							databaseHelper.deleteArticoli();
							for (int i = 0; i < array_size; i++) {
								publishProgress(i);
								JSONObject item = array_articoli.getJSONObject(i);
								ContentValues initialValues1 = new ContentValues();
								initialValues1.put("ID", item.optInt("id"));
								initialValues1.put("DESCRIZIONE", item.optString("descrizione"));
								// insertOrThrow stops the loop on the first failed row, and the
								// catch below reports it, so rows inserted before the failure
								// remain.
								db.insertOrThrow("Articoli", null, initialValues1);


								// Articles with "funzione" 2 are also stored as offline spare
								// parts with their unit and prices. For example, three articles
								// with one of type 2 add three Articoli rows and one
								// RicambiManutenzioniOffline row.
								if (item.optInt("funzione") == 2) {
									initialValues1.clear();
									initialValues1.put("ID", item.optInt("id"));
									initialValues1.put("DESCRIZIONE", item.optString("descrizione"));
									initialValues1.put("UNITA_MISURA", item.optString("unita_misura"));
									// An empty price string is stored as 0; any other value goes
									// through optDouble.
									initialValues1.put("PREZZO_COSTO", item.optString("prezzo_costo").equals("") ? 0 : item.optDouble("prezzo_costo"));
									initialValues1.put("PREZZO_VENDITA", item.optString("prezzo_vendita").equals("") ? 0 : item.optDouble("prezzo_vendita"));
									db.insertOrThrow("RicambiManutenzioniOffline", null, initialValues1);
								}
							}
						}
						Utils.toastShort(context, handler, String.format(getString(R.string.man_articles_archive_updated), array_size));
						// The timestamp is saved whenever the reply has an "articoli" key, even an
						// empty one, and it restarts the seven-day check.
						Utils.getPreference(context).edit().putLong("ManutenzioniActivity_ArchivioArticoli_Update", System.currentTimeMillis()).commit();
					}
				}

			} catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
				Utils.genericAlert(context, handler, getString(R.string.common_error), e.getMessage());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The message shows the zero-based index of the row being inserted and the total
			// count.
			progress.setMessage(String.format(getString(R.string.man_inserting), values[0], array_size));
		}

		@Override
		protected void onPostExecute(Void result) {
			progress.cancel();
		}

		@Override
		protected void onCancelled() {

		}
	}

	private void verificaAggiornamentoArchivioArticoli() {
		try {
			// controllo se devo aggiornare l'anagrafica
			boolean controlla_anagrafica = Utils.getBooleanPreference(context, "manutenzioni_update_articoli_auto") == false;
			if (controlla_anagrafica) {
				long ultimo_aggiornamento = Utils.getPreference(context).getLong("ManutenzioniActivity_ArchivioArticoli_Update", 0);
				long dif = System.currentTimeMillis() - ultimo_aggiornamento;
				// 7 * 24 * 3600 * 1000 is 604,800,000 ms, which fits in an int. An archive never
				// updated (0) or updated eight days ago (691,200,000 ms) brings up the prompt that
				// starts articoliUpdater.
				if ((ultimo_aggiornamento == 0) || (dif > 7 * 24 * 3600 * 1000)) { //7 giorni
					Utils.genericAlert(context, handler, getString(R.string.man_articles_archive), getString(R.string.man_obsolete_archive), () -> new articoliUpdater().execute());
				}
			}
		} catch (Exception e) {Utils.gestioneEccezioni(context, e);}
	}

	/**
	 * Adapter that draws one call per row. It keeps its own copy of the list and overrides
	 * getCount and getItem to use that copy.
	 */
	public class CustomAdapterChiamate extends ArrayAdapter<Chiamata> {
		ArrayList<Chiamata> l_array;
		int textViewResourceId;
		String desc_operatore;

		public CustomAdapterChiamate(Context context, int textViewResourceId, ArrayList<Chiamata> chiamate) {
			super(context, textViewResourceId, chiamate);
			// A shallow clone, so later changes to array_chiamate do not reach the rows until
			// setItems gives a new list.
			this.l_array = (ArrayList<Chiamata>) chiamate.clone();
			this.textViewResourceId = textViewResourceId;
			this.desc_operatore = Utils.getDescOperatore(context);
		}

		public View getView(final int position, View row, ViewGroup parent) {
			// A recycled row is reused, so every view in it is set again below, including its
			// visibility.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(textViewResourceId, parent, false);
			}

			Chiamata chiamata = l_array.get(position);

			TextView text = (TextView) row.findViewById(R.id.txt_id);
			text.setText(String.valueOf(chiamata.ID_Chiamata));

			text = (TextView) row.findViewById(R.id.txt_cliente);
			text.setText(chiamata.RagioneSociale);

			text = (TextView) row.findViewById(R.id.txt_indirizzo);
			String ind = "";
			// The alternative address wins when it is non-empty, otherwise the main address is
			// used. If both are empty, the view is hidden.
			if (!chiamata.Indirizzo_Alternativo.equals("")) {
				ind = chiamata.Indirizzo_Alternativo.equals("") ? chiamata.indirizzo : chiamata.Indirizzo_Alternativo;
			} else {
				ind = chiamata.indirizzo.equals("") ? chiamata.Indirizzo_Alternativo : chiamata.indirizzo;
			}

			text.setText(ind);
			text.setVisibility(ind.equals("") ? TextView.GONE : TextView.VISIBLE);


			text = (TextView) row.findViewById(R.id.txt_data);
			text.setText(chiamata.Data_prevista);

			text = (TextView) row.findViewById(R.id.txt_operatore);
			text.setText(chiamata.operatore);
			// The operator is shown only when it differs from the current operator's description.
			text.setVisibility(chiamata.operatore.equals(desc_operatore) ? TextView.GONE : TextView.VISIBLE);

			text = (TextView) row.findViewById(R.id.txt_descrizione);
			text.setText(chiamata.Note);
			text.setVisibility(chiamata.Note.equals("") ? TextView.GONE : TextView.VISIBLE);

			text = (TextView) row.findViewById(R.id.txt_note_aggiuntive);
			text.setText(chiamata.Note_Aggiuntive);
			text.setVisibility(chiamata.Note_Aggiuntive.equals("") ? TextView.GONE : TextView.VISIBLE);

			text = (TextView) row.findViewById(R.id.txt_descrizione_intervento);
			text.setText(chiamata.Descrizione_Intervento);
			text.setVisibility(chiamata.Descrizione_Intervento.equals("") ? TextView.GONE : TextView.VISIBLE);

			text = (TextView) row.findViewById(R.id.txt_priorita);
			text.setText("Priorità: " + chiamata.priorita_desc);
			text.setVisibility(chiamata.priorita_desc.equals("") ? TextView.GONE : TextView.VISIBLE);

			LinearLayout ll_offline = (LinearLayout) row.findViewById(R.id.ll_offline);
			ll_offline.setVisibility(chiamata.offline ? LinearLayout.VISIBLE : LinearLayout.GONE);

			ImageView img = (ImageView) row.findViewById(R.id.img_type);
			TextView txt_tipo = (TextView) row.findViewById(R.id.txt_tipo);
			// The maintenance flag overrides Tipo. Otherwise, Tipo 0 or 1 shows a call icon and 2
			// a ticket icon.
			if (chiamata.Manutenzione) {
				img.setImageResource(R.drawable.manutenzioni_64);
				img.setColorFilter(getResources().getColor(R.color.verde_1));
				txt_tipo.setText(getString(R.string.man_maintenance));
			} else {
				switch (chiamata.Tipo) {
					case 0:
					case 1:
						img.setImageResource(R.drawable.mobile_64);
						img.setColorFilter(getResources().getColor(R.color.blu_1));
						txt_tipo.setText(getString(R.string.man_call));
						break;
					case 2:
						img.setImageResource(R.drawable.ticket_64);
						img.setColorFilter(getResources().getColor(R.color.viola_chiaro));
						txt_tipo.setText(getString(R.string.man_ticket));
						break;
				}
			}

			LinearLayout ll_manutenzioni = (LinearLayout) row.findViewById(R.id.ll_manut);
			// The pending-maintenance badge appears only when the count is above 0.
			if (chiamata.manut_da_eseguire > 0) {
				ll_manutenzioni.setVisibility(LinearLayout.VISIBLE);
				text = (TextView) row.findViewById(R.id.txt_manut);
				text.setText(String.valueOf(chiamata.manut_da_eseguire));
			} else {
				ll_manutenzioni.setVisibility(LinearLayout.GONE);
			}

			ImageView img_pagamento = (ImageView) row.findViewById(R.id.img_pagamento);
			img_pagamento.setVisibility(chiamata.Problemi_Pagamento ? ImageView.VISIBLE : ImageView.GONE);

			ImageView image_report = (ImageView) row.findViewById(R.id.image_report);
			if (chiamata.report_stampato) {
				image_report.setVisibility(ImageView.VISIBLE);
			} else {
				image_report.setVisibility(ImageView.GONE);
			}

			text = (TextView) row.findViewById(R.id.txt_stato);
			// States 0 to 6 each have a label and colour. A paused call then overrides both with
			// the pause label in orange.
			switch (chiamata.Stato) {
				case 0:
					text.setText(getString(R.string.man_state_waiting));
					text.setBackgroundColor(getResources().getColor(R.color.rosso_scuro));
					break;
				case 1:
					text.setText(getString(R.string.man_state_forwarded));
					text.setBackgroundColor(getResources().getColor(R.color.blu_scuro));
					break;
				case 2:
					text.setText(getString(R.string.man_state_executing));
					text.setBackgroundColor(getResources().getColor(R.color.giallo));
					break;
				case 3:
					text.setText(getString(R.string.man_state_terminated));
					text.setBackgroundColor(getResources().getColor(R.color.verde_scuro));
					break;
				case 4:
					text.setText(getString(R.string.man_state_canceled));
					text.setBackgroundColor(getResources().getColor(R.color.grigio));
					break;
				case 5:
					text.setText(getString(R.string.man_state_to_be_verified));
					text.setBackgroundColor(getResources().getColor(R.color.arancione));
					break;
				case 6:
					text.setText(getString(R.string.man_state_take_charge));
					text.setBackgroundColor(getResources().getColor(R.color.viola_scuro));
					break;
			}
			if (chiamata.Pausa) {
				text.setText(getString(R.string.man_state_pause));
				text.setBackgroundColor(getResources().getColor(R.color.arancione));
			}


			ImageView image_mancato_intervento = (ImageView) row.findViewById(R.id.image_mancato_intervento);
			if (chiamata.mancato_intervento) {
				image_mancato_intervento.setVisibility(ImageView.VISIBLE);
			} else {
				image_mancato_intervento.setVisibility(ImageView.GONE);
			}

			return row;
		}

		/**
		 * Replaces the rows with a clone of the new list and notifies the ListView so it redraws.
		 */
		public void setItems(ArrayList<Chiamata> arr) {
			l_array = (ArrayList<Chiamata>) arr.clone();
			notifyDataSetInvalidated();
			notifyDataSetChanged();
		}

		public int getCount() {
			return l_array.size();
		}

		public Chiamata getItem(int position) {
			return l_array.get(position);
		}

	}

}
