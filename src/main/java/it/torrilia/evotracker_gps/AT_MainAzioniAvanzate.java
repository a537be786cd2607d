/*
 * Runs the main work screen: it shows GPS signal state, a list of nearby customers or of the calls
 * in a chosen planning, and action menus for calls, customers, commissions and maintenance jobs.
 * Every server operation is an HTTP GET to a web service that answers in XML, run on a worker
 * thread that reports back through runOnUiThread or through mHandler, whose message codes drive
 * toasts, sounds, GPS status text and pager refreshes. A single BroadcastReceiver takes locations,
 * scanner results, camera images and offline reports, and keeps the latest location in
 * lastKnownLocationFix, which several request builders read for distance, accuracy and
 * coordinates. Photo handling and end of work are chains of small methods, each of which may show
 * a dialog, depending on a preference, before it calls the next. If an end-of-work request fails,
 * its data stay in shared preferences under chiamata_chiusura_* keys so that a later attempt can
 * reuse them.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import it.torrilia.type.Azione;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Cliente;
import it.torrilia.type.Pianificazione;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import android.content.IntentFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.database.Cursor;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import it.torrilia.type.Lavorazione;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.SearchView;
import it.torrilia.type.Dispositivo;
import it.torrilia.type.Operatore;
import java.text.ParseException;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.widget.AdapterView;
import it.torrilia.type.Manutenzione;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import android.view.inputmethod.InputMethodManager;
import java.net.HttpURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import android.annotation.SuppressLint;
import java.util.Date;
import org.w3c.dom.Node;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import it.torrilia.type.Rapportino;
import android.os.Parcelable;
import androidx.viewpager.widget.PagerAdapter;
import android.graphics.Color;
import android.widget.LinearLayout;
import java.util.TimerTask;

/**
 * Several date parsers below build SimpleDateFormat without a locale, and this lint suppression
 * covers them. The activity is also its own Context: onCreate stores it in the context field, and
 * the worker threads and dialogs use that field.
 */
@SuppressLint("SimpleDateFormat")
public class AT_MainAzioniAvanzate extends Activity {

	public static final String TOAST = "toast";
	/**
	 * Pager holding the two button pages. An UPDATE_VIEWPAGER message calls notifyDataSetChanged
	 * on its adapter, and MyPageAdapter answers POSITION_NONE, so both pages are rebuilt and read
	 * the current btn_*_state values again.
	 */
	ViewPager myPager;

	/**
	 * Used once, in onCreate, to refresh the local table of lavorazioni that the photo and
	 * end-of-work dialogs list through databaseHelper.getDescrizioni.
	 */
	private final EvoUtils evo = new EvoUtils();

	// Need handler for callbacks to the UI thread
	public Handler mHandler = new Handler() {
		// Handler() with no argument binds to the looper of the thread that builds it. This field
		// is set up while the activity is constructed on the main thread, so every case here runs
		// on the UI thread and worker threads post here to touch views. msg.what picks the case.
		// Any exception, such as a wrong cast of msg.obj, is logged with the what code and is not
		// thrown on.
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {

					// The values 2 and 4 go straight to RingtoneManager.getDefaultUri in playSound
					// as the default-sound type. tracker posts GENERIC_PLAY_SOUND when it has no
					// location to save.
					case GENERIC_PLAY_SOUND:
						playSound(context, 2);
						break;

					case GENERIC_PLAY_ALARM:
						playSound(context, 4);
						break;

					// msg.obj must be the text. Toast_Short and Toast_Long put it there, so any
					// thread can show a toast without calling runOnUiThread itself.
					case GENERIC_MESSAGE_TOAST_SHORT:
						Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
						break;

					case GENERIC_MESSAGE_TOAST_LONG:
						Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
						break;

					// logTxt only sends a broadcast, so this case just moves the logging onto the
					// main thread.
					case GENERIC_LOG:
						logTxt(msg.obj.toString());
						break;

					case GENERIC_MSG_WRITE:
						txt_message.setText(msg.obj.toString());
						break;

					// Throws if the pager or its adapter is not set yet. The catch below logs that
					// instead of letting it escape.
					case UPDATE_VIEWPAGER:
						myPager.getAdapter().notifyDataSetChanged();
						break;

					// Both producers, the receiver's CAMERA_IMAGE_READ branch and onActivityResult
					// for request 10, pack a Bundle with these same six keys.
					case GESTIONE_FOTO: {
						Bundle bundle = (Bundle) msg.obj;
						String nome_file = bundle.getString("nome_file");
						Chiamata chiamata = (Chiamata) bundle.getSerializable("chiamata");
						Cliente cliente = (Cliente) bundle.getSerializable("cliente");
						boolean offline = bundle.getBoolean("offline");
						boolean foto_ubicazione = bundle.getBoolean("foto_ubicazione");
						byte[] foto = bundle.getByteArray("byte_foto");

						// The two flags map by position: offline becomes gestioneFoto's
						// richiestaRapporto and foto_ubicazione becomes UploadImmediato. Changing
						// the order here changes which path a photo takes.
						gestioneFoto(nome_file, chiamata, cliente, offline, foto_ubicazione, foto);
					}
					break;

					// testLocation sends this only when time_invalid is over 60 seconds, always
					// after GPS_VALID or GPS_INVALID, so this text replaces theirs on screen.
					case GPS_LOST: {
						String v_message = (String) msg.obj;
						txt_msg.setText(v_message);
						txt_msg.setTextColor(getResources().getColor(R.color.viola_scuro));
						txt_prec.setTextColor(getResources().getColor(R.color.viola_scuro));
					}
					break;

					// GPS_VALID, GPS_INVALID and GPS_NO_SIGNAL set fixed text and one colour on
					// both txt_msg and txt_prec, so the accuracy figure shares the signal colour.
					case GPS_VALID:
						txt_msg.setText("Segnale GPS ottimo.");
						txt_msg.setTextColor(getResources().getColor(R.color.verde_scuro));
						txt_prec.setTextColor(getResources().getColor(R.color.verde_scuro));
						break;

					case GPS_INVALID:
						txt_msg.setText("Segnale GPS scarso. La posizione potrebbe non essere corretta.");
						txt_msg.setTextColor(getResources().getColor(R.color.giallo));
						txt_prec.setTextColor(getResources().getColor(R.color.giallo));
						break;

					case GPS_NO_SIGNAL:
						txt_msg.setText("Attenzione! Segnale GPS non presente.");
						txt_msg.setTextColor(getResources().getColor(R.color.rosso_scuro));
						txt_prec.setTextColor(getResources().getColor(R.color.rosso_scuro));
						break;

					// arg1 tells where the accuracy came from. testLocation sends 0 for the GPS
					// provider, 1 for any other provider, and 2 when there is no location at all.
					case GPS_PREC: {
						int telefonia = msg.arg1;
						switch (telefonia) {
							case 0:
								txt_loc_type.setText("GPS");
								txt_prec.setText((String) msg.obj);
								break;
							case 1:
								txt_loc_type.setText("GSM");
								txt_prec.setText((String) msg.obj);
								break;
							// With no location, obj is the empty string and is not shown; "N.D."
							// stands in for the accuracy.
							case 2:
								txt_loc_type.setText("---");
								txt_prec.setText("N.D.");
								break;

							default:
								break;
						}
					}
					break;

					case INVIA_EVENTO: {
						// The event code arrives in arg2, not arg1. btn_tracker_Click sends
						// evento_inizio_lavoro (17) or evento_fine_lavoro (18), and the code
						// reaches tracker as its v_id_chiamata argument, with obj, sent as "", as
						// the note.
						int tipo_evento = msg.arg2;
						String cod_barra = (String) msg.obj;
						// lastKnownLocationFix is null until the first "it.torrilia.GPS" broadcast
						// sets it. tracker runs before trasmetti_buffer.
						tracker(tipo_evento, cod_barra, false, lastKnownLocationFix);
						trasmetti_buffer();
					}
					break;

					default:
						break;
				}

			} catch (Exception err) {
				// String.valueOf(msg.what) adds the code to the log line, so a failing case can be
				// told apart from the others.
				logTxt("MainActivityAv | mHandler - " + err.toString() + " #" + String.valueOf(msg.what));
			}
		}
	};

	/**
	 * Search dialog built by InviaAzione. Its search button cancels it once a customer or call
	 * search thread has started.
	 */
	Dialog Dialog_menu_azioni;
	/**
	 * Shared by every action-list dialog (AzioneChiamata, AzioneCliente and the others). Only the
	 * most recently shown one is held here, and item clicks dismiss that one.
	 */
	Dialog dialog_azioni;

	/**
	 * Built in onCreate with the activity context. RapportinoThread uses it to download the list
	 * of report models.
	 */
	private EvoWebService ws;
	/**
	 * Set to this in onCreate. The dialogs, preference reads and threads all use this field, so
	 * nothing may use it before onCreate has run.
	 */
	public Context context;
	public final int ONE_D_MODE = 1;
	public final int QR_CODE_MODE = 2;
	public final int DATA_MATRIX_MODE = 3;
	/**
	 * start_barcode_activity checks 1, 2 and 3 to choose the scanner's SCAN_MODE extra. The
	 * default 0 sends no mode at all.
	 */
	public int tipo_scanner = 0;
	/**
	 * onActivityResult has no case for this code. Instead, the receiver's SCANNER_READ branch
	 * reads the same extras (REQUEST "AVANZATO", chiamata, tipo_richiesta) that
	 * start_barcode_activity puts in its intent.
	 */
	private static final int REQUEST_BARCODE = 3;

	// arrayList
	ArrayList<Cliente> l_array_clienti = new ArrayList<Cliente>();

	/**
	 * Calls of the selected planning, as AggiornaListaUbicazioni loads them. GestisciAzione looks
	 * here for a customer's open call (Stato below 3), so with no planning selected this keeps
	 * whatever was loaded last.
	 */
	ArrayList<Chiamata> l_array_chiamate = new ArrayList<Chiamata>();
	/**
	 * AggiornaListaUbicazioni replaces this object on every refresh with the result of
	 * CHIAMATE_GET_ESECUZIONE, and the in-progress list adapter is built on it.
	 */
	ArrayList<Chiamata> l_array_chiamate_in_esecuzione = new ArrayList<Chiamata>();
	// Actions offered for each kind of item shown in the pager
	ArrayList<Azione> l_array_azioni_chiamate = new ArrayList<Azione>();
	ArrayList<Azione> l_array_azioni_chiamate_aperte = new ArrayList<Azione>();
	ArrayList<Azione> l_array_azioni_chiamate_terminate = new ArrayList<Azione>();
	ArrayList<Azione> l_array_azioni_clienti = new ArrayList<Azione>();
	ArrayList<Azione> l_array_azioni_commissioni = new ArrayList<Azione>();
	ArrayList<Azione> l_array_azioni_manutenzioni = new ArrayList<Azione>();

	/**
	 * Message codes for mHandler. All codes share one switch, so they must stay distinct from the
	 * GPS codes (40 to 48), INVIA_EVENTO (30) and GESTIONE_FOTO (101).
	 */
	public static final int GENERIC_MESSAGE_TOAST_SHORT = 90;
	public static final int GENERIC_MESSAGE_TOAST_LONG = 91;
	public static final int GENERIC_MSG_WRITE = 92;
	public static final int GENERIC_LOG = 93;
	public static final int GENERIC_PLAY_SOUND = 94;
	public static final int GENERIC_PLAY_ALARM = 95;
	public static final int UPDATE_VIEWPAGER = 96;
	/**
	 * Button states read by MyPageAdapter.instantiateItem and passed to ImageButtonSetState: 1 is
	 * the generic background, 2 disabled, 3 on and 4 off. After changing one, call UpdateViewPager
	 * so the pager redraws.
	 */
	private int btn_tracking_state;
	private int btn_notifiche_state;
	private int btn_pianificazioni_state;
	private int btn_km_state;
	private int btn_commissioni_state;
	/**
	 * Tracking state machine for btn_tracker_Click: 0 off, 1 tracking, 2 at work. It is mirrored
	 * to the "stato_tracking" preference, and gestione_pulsanti reads it back from there.
	 */
	public int stato_tracking = 0;
	public int timeout = 60 * 1000;

	/**
	 * Event codes that become tracker's first argument. gestioneFotoC passes the literal 10 for a
	 * photo; 17 and 18 travel through INVIA_EVENTO.
	 */
	public final int evento_foto = 10;
	public final int evento_inizio_lavoro = 17;
	public final int evento_fine_lavoro = 18;

	/**
	 * Values of Chiamata.Stato. The code elsewhere tests them as literals: 0 and 1 allow Inizio
	 * Lavoro, 2 is a call in progress, 3 is a finished call.
	 */
	public final int CHIAMATA_STATO_DA_ASSEGNARE = 0;
	public final int CHIAMATA_STATO_ATTESA = 1;
	public final int CHIAMATA_STATO_ESECUZIONE = 2;
	public final int CHIAMATA_STATO_TERMINATA = 3;

	/**
	 * Ids for showDialog. onCreateDialog switches on the same literal values 0, 1, 2 and 4.
	 */
	private static final int DIALOG_TX = 0;
	private static final int DIALOG_SETUP = 1;
	private static final int DIALOG_CHIUDI = 2;
	private static final int DIALOG_GPS_ALARM = 4;

	/**
	 * onCreateOptionsMenu adds its items with these same ids, written as literals, and
	 * onOptionsItemSelected switches on them.
	 */
	private static final int MENU_TX = 0;
	private static final int MENU_TX_CENS = 1;
	private static final int MENU_SETUP = 2;

	/**
	 * tipo_richiesta codes carried in the scanner intent and read back in the receiver. The
	 * receiver handles 1, 2, 0, 3 and BARCODE (5).
	 */
	private static final int INIZIO_LAVORO = 1;
	private static final int FINE_LAVORO = 2;
	private static final int INIZIO_LAVORO_BR = 3;
	private static final int FINE_LAVORO_BR = 4;

	/**
	 * Same values as the photo action ids built in bindingAzioni, which GestisciAzione maps to
	 * start_foto_activity.
	 */
	private static final int FOTO = 6;
	private static final int FOTO_UBICAZIONE = 7;

	/**
	 * Handler code for a finished photo. The receiver and onActivityResult both use it to hand the
	 * image to gestioneFoto.
	 */
	public static final int GESTIONE_FOTO = 101;

	/**
	 * Action ids 8 and 9 as used in bindingAzioni. In GestisciAzione, 8 only shows a "not enabled"
	 * toast and 9 opens the report chooser.
	 */
	private static final int DEMA_DOC = 8;
	private static final int RAPPORTINO = 9;

	/**
	 * Request code for FineChiamataFirma. onActivityResult refreshes the ubication list when it
	 * returns RESULT_OK. CONSEGNA_CARBURANTE has the same value, but that is an action id, not a
	 * request code.
	 */
	public static final int RESULT_FINE_LAVORO_FIRMA = 21;

	/**
	 * Action ids, written again as literals in bindingAzioni and GestisciAzione. The info entries
	 * (10, 15, 17) are the ones whose click keeps the action dialog open.
	 */
	private static final int DETTAGLI_CHIAMATA = 10;
	private static final int POSIZIONE_CLIENTE = 11;
	private static final int NUOVA_CHIAMATA = 12;
	private static final int INTERVENTO_GENERICO = 13;
	private static final int NAVIGA_VERSO = 14;
	private static final int INFO_CLIENTE = 15;
	private static final int CONSEGNA = 16;
	private static final int INFO_MANUTENZIONE = 17;
	private static final int INIZIO_MANUTENZIONE = 18;

	/**
	 * GPS message codes sent by testLocation and by the alarm dialog buttons. Only 40 to 43 and 48
	 * have a case in mHandler.
	 */
	public static final int NUOVA_RICERCA_OPERATORE = 60;
	public static final int GPS_PREC = 43;
	public static final int GPS_VALID = 40;
	public static final int GPS_INVALID = 41;
	public static final int GPS_NO_SIGNAL = 42;
	public static final int GPS_STOP_ALARM = 45;
	public static final int GPS_LOST = 48;
	private static final int DEVIAZIONE = 20;
	private static final int BARCODE = 5;
	private static final int CONSEGNA_CARBURANTE = 21;
	/**
	 * Code for mHandler to record a work event. btn_tracker_Click sends it with the event in arg2.
	 */
	public static final int INVIA_EVENTO = 30;

	/**
	 * Created in btn_carburante_Click. Choosing a recipient dismisses it after starting the fuel
	 * delivery screen.
	 */
	Dialog dialog_carburante;
	/**
	 * Customer picker for a new commission. Picking an entry starts the call thread and then
	 * dismisses it.
	 */
	Dialog l_dialog_cliente_commissione;
	private TextView txt_msg;
	private TextView txt_loc_type;
	private TextView txt_prec;
	private TextView txt_message;
	/**
	 * Repeating refresh timer. onResume replaces it when auto refresh is on, and the old one is
	 * cancelled first so only one runs. onDestroy cancels the last one.
	 */
	public    Timer timer_agg_ubi;

	/**
	 * Null means the main list shows customers near the current location. Otherwise it shows the
	 * calls of this planning. RiceviListaPianificazioniThread sets and clears it.
	 */
	private Pianificazione pianificazione_selezionata;
	/**
	 * Singleton taken in onCreate. It stores photos, offline census records and failed web service
	 * URLs for later transmission.
	 */
	public DatabaseHelper databaseHelper;
	/**
	 * At most one player is held. playSound releases the previous one before making a new one, and
	 * onDestroy releases the last.
	 */
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Latest location from the "it.torrilia.GPS" broadcast. It is null until the first one
	 * arrives, or if a broadcast carried none. Worker threads read it directly.
	 */
	private Location lastKnownLocationFix;
	/**
	 * When true, btn_geo_cliente_Click opens the census screen even without a valid location.
	 */
	boolean debug = false;
	public Dialog Dialog_manutenzioni = null;
	/**
	 * Set by testLocation: true after any non-null location, false when a broadcast carries none.
	 * btn_tracker_Click needs it true to turn tracking on.
	 */
	private boolean coordinata_valida = false;
	/**
	 * testLocation resets it to 1 on every valid location. The "Prosegui ugualmente" button of the
	 * GPS alarm dialog adds one.
	 */
	public int v_cont_invalid_gps = 1;
	/**
	 * Taken from the GPS broadcast's "time_invalid" extra. It is sent as sentinel_tempo_invalid
	 * with work events, and it triggers the GPS_LOST text when above 60.
	 */
	private int time_invalid = 0;
	public boolean dispositivo_connesso = false;

	/**
	 * When true, chiudi_applicazione asks for confirmation before finishing.
	 */
	public boolean v_trasmissione_in_corso = false;
	private final int VISIBLE = 0x00000000;

	/**
	 * Wake lock taken on screen-off when a man-down option is on. It is released before a new one
	 * is taken and in onDestroy.
	 */
	public PowerManager.WakeLock mTurnBackOn = null;

	/**
	 * One receiver for all actions registered in onCreate. It branches on the intent action,
	 * compared ignoring case in every branch except SCREEN_OFF. Any exception is passed to
	 * Utils.gestioneEccezioni.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action;
			try {
				// A null action would throw here and be caught below. Actions that have no branch
				// do nothing.
				action = intent.getAction();

				// Camera result sent as a broadcast. It is repacked like the onActivityResult
				// path, so both reach the handler's GESTIONE_FOTO case.
				if (action.equalsIgnoreCase("CAMERA_IMAGE_READ")) {
					// The file name is the device id from preferences, an underscore, the "image"
					// extra and ".jpg". For example, device "D01" and image "123" give
					// "D01_123.jpg".
					String nome_file = PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "") + "_" + intent.getStringExtra("image") + ".jpg";

					Chiamata chiamata = (Chiamata) intent.getSerializableExtra("chiamata");
					Cliente cliente = (Cliente) intent.getSerializableExtra("cliente");
					boolean offline = intent.getBooleanExtra("offline", false);
					boolean foto_ubicazione = intent.getBooleanExtra("foto_ubicazione", false);
					// The raw image bytes travel inside the Bundle all the way to send_photo,
					// which stores them in the database.
					byte[] data = intent.getByteArrayExtra("data");

					Bundle bundle = new Bundle();
					bundle.putString("nome_file", nome_file);
					bundle.putSerializable("chiamata", chiamata);
					bundle.putSerializable("cliente", cliente);
					bundle.putBoolean("offline", offline);
					bundle.putBoolean("foto_ubicazione", foto_ubicazione);
					bundle.putByteArray("byte_foto", data);

					// Goes through the handler like onActivityResult does. This keeps one entry
					// point for photo handling.
					mHandler.obtainMessage(GESTIONE_FOTO, 0, 0, bundle).sendToTarget();
				}
				else if (action.equals(Intent.ACTION_SCREEN_OFF)) {

					// The screen is forced back on only when a man-down option (tilt or movement)
					// is enabled. With both off, screen-off is ignored.
					SharedPreferences v_prefs = PreferenceManager.getDefaultSharedPreferences(context);
					boolean v_inclinazione = v_prefs.getBoolean("man_down_abilita_inclinazione", false);
					boolean v_movimento = v_prefs.getBoolean("man_down_abilita_movimento", false);

					if (v_inclinazione || v_movimento) {
						// Posted so that the lock swap runs as a separate step on the main looper
						// after this receiver returns.
						mHandler.post(new Runnable() {

							@Override
							public void run() {

								if (mTurnBackOn != null) {
									mTurnBackOn.release();
								}

								// Releasing first keeps at most one lock held. Otherwise each
								// screen-off would leave an earlier lock acquired.
								PowerManager manager_gps = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);

								// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is
								// acquired, and SCREEN_DIM keeps it dimly lit. The lock has no
								// timeout and lasts until the next screen-off or onDestroy.
								mTurnBackOn = manager_gps.newWakeLock(
										(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP),
										"evotracker:AccelOn");
								mTurnBackOn.acquire();

							}
						});
					}

				} else if (action.equalsIgnoreCase("it.torrilia.SCANNER_READ")) {

					/**
					 * Funziona solo per la richiesta di tipo "AVANZATO", con i controlli sulla risposta
					 */
					String v_richiesta = intent.getStringExtra("REQUEST");

					// Only scanner results tagged by start_barcode_activity are handled. A missing
					// REQUEST extra ends here, and any value other than "AVANZATO" falls through
					// silently.
					if (v_richiesta == null) {
						return;
					}

					if (v_richiesta.equals("AVANZATO")) {

						String code = intent.getStringExtra("SCAN_RESULT");
						Chiamata l_chiamata = (Chiamata) intent.getSerializableExtra("chiamata");
						// The call travels inside the scanner intent and back. Without it there is
						// no call id to attach the code to.
						if (l_chiamata == null) {
							return;
						}
						// Defaults to 0, which is the plain barcode action. The cases below are
						// the codes start_barcode_activity sends.
						int tipo_richiesta = intent.getIntExtra("tipo_richiesta", 0);

						switch (tipo_richiesta) {
							// Scan made when work starts, which InizioLavoroThread or
							// NuovaChiamataThread opened with tipo 1. The code is recorded with
							// the note "Inizio Lavoro".
							case INIZIO_LAVORO:
								InsertArticolo(l_chiamata.ID_Chiamata, code, "Inizio Lavoro");

								break;
							// Scan made at end of work, which FineLavoro_A opened with tipo 2. The
							// code is recorded first, then the chain goes on at FineLavoro_B. If
							// the server rejects the code, InsertArticoloThread keeps it in
							// chiamata_chiusura_barcode.
							case FINE_LAVORO:
								InsertArticolo(l_chiamata.ID_Chiamata, code, "Fine Lavoro");
								FineLavoro_B(l_chiamata);

								break;
							// Plain barcode action (GestisciAzione case 5). It asks for a
							// description only when "descrizione_Barcode_Chiamata" is on.
							case 0:
								SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
								// With the preference off, the code is recorded with an empty note
								// right away.
								boolean descrizione = settings.getBoolean("descrizione_Barcode_Chiamata", false);

								if (descrizione) {
									AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
									alertDialog.setTitle("Descrizione");
									final EditText input = new EditText(context);
									input.setHint("descrizione");
									input.setLines(4);
									input.setGravity(Gravity.TOP);

									alertDialog.setView(input);

									alertDialog.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});

									alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											String note = input.getText().toString();

											// l_chiamata and code are effectively final locals, so
											// the button lambda can use them after the receiver
											// has returned.
											InsertArticolo(l_chiamata.ID_Chiamata, code, note);
										}
									});
									alertDialog.setCancelable(false);
									alertDialog.create().show();
								} else {
									// Empty note when no description is requested.
									InsertArticolo(l_chiamata.ID_Chiamata, code, "");
								}
								break;
							// Delivery scan (action 16). The call's stored coordinates become the
							// customer location, and ConsegnaThread measures the device's distance
							// from it.
							case 3:
								String dateTime_BARCODE;

								// Digits and % are not pattern letters, so "%20" is copied as it
								// is. This gives day/month/year%20hour:minute:second, with the
								// space already encoded for the request URL.
								SimpleDateFormat sdf_BARCODE = new SimpleDateFormat("dd/MM/yyyy%20HH:mm:ss", Locale.getDefault());
								Location gps = new Location("EVO");
								gps.setAccuracy(0);
								gps.setSpeed(0);
								gps.setTime(System.currentTimeMillis());
								gps.setAltitude(0);
								// Coordinate must be "lat,lon". For example, "45.1,9.2" gives
								// latitude 45.1 and longitude 9.2. A value with no comma throws,
								// and the catch at the end of onReceive reports it.
								gps.setLatitude(Double.parseDouble(l_chiamata.Coordinate.split(",")[0]));
								gps.setLongitude(Double.parseDouble(l_chiamata.Coordinate.split(",")[1]));

								settings = PreferenceManager.getDefaultSharedPreferences(context);

								// Delivery note comes from the "consegna_Descrizione" preference,
								// not from the user.
								String descrizione_barcode = settings.getString("consegna_Descrizione", "");

								dateTime_BARCODE = sdf_BARCODE.format(System.currentTimeMillis());

								// The operator id is stored as an int and sent as a string. It is
								// 0 when none is set.
								String id_op = String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore", 0));
								String id_disp = PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "");

								// Argument order matters: customer id, time, note, device,
								// operator, customer location, scanned code, call id.
								new ConsegnaThread(l_chiamata.ID_Cliente, dateTime_BARCODE, descrizione_barcode, id_disp, id_op, gps, code, l_chiamata.ID_Chiamata).start();

								break;

							// Shows the scanned code in an editable field. Pressing Ok with an
							// empty field shows a toast.
							case BARCODE:
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

								alertDialog.setTitle("Barcode");

								final EditText input = new EditText(context);
								input.setText(code);
								input.setHint("Inserire barcode manualmente");
								alertDialog.setView(input);

								// The text is checked only for emptiness here.
								alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (input.getText().toString().equals("")) {
											Toast_Short("Inserire un valore");
										} else {
											dialog.dismiss();
										}
									}
								});

								alertDialog.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

								alertDialog.setCancelable(true);
								alertDialog.create().show();
								break;
						}
					}

				} else if (action.equalsIgnoreCase("it.torrilia.GPS")) {

					// v_new_loc is true only when moving from no location to a location. The
					// ubication list is then reloaded once, not on every update.
					boolean v_new_loc = false;

					if (lastKnownLocationFix == null) {
						v_new_loc = true;
					}

					// The extra may be missing, and then this becomes null. testLocation shows
					// that as no signal.
					lastKnownLocationFix = intent.getParcelableExtra("locationFix");
					// Seconds without a valid signal, as the broadcast sends it. It defaults to 0.
					time_invalid = intent.getIntExtra("time_invalid", 0);

					// Updates the GPS text views through mHandler and sets coordinata_valida.
					testLocation(lastKnownLocationFix, time_invalid);

					// Both checks are needed: the first location must actually be present before
					// the customer list can be searched around it.
					if (v_new_loc) {
						if (lastKnownLocationFix != null) {
							AggiornaUbicazioniMain();
						}
					}

				} else if (action.equalsIgnoreCase("it.torrilia.RAPPORTINO_OFFLINE")) {
					// An offline census report that comes back as a broadcast. A missing customer
					// ends here without saving.
					Cliente cliente = (Cliente) intent.getSerializableExtra("cliente_offline");

					if (cliente == null) {
						return;
					}

					// The report bytes go into the same offline census table as a photo saved
					// without a report.
					byte[] byte_rapportino = intent.getByteArrayExtra("foto");

					String descrizione = intent.getStringExtra("url_rapportino");

					// The customer's name and coordinates label the record. The extra
					// "url_rapportino" is stored as its description.
					boolean ins = databaseHelper.inserisciCensimentoOffline(cliente.Ragione_Sociale, cliente.Coordinate, "", byte_rapportino, descrizione);

					if (ins) {
						Toast_Short("Ubicazione salvata correttamente");
					} else {
						Toast_Short("ATTENZIONE! Ubicazione NON salvata.");
					}
				}
			} catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Everything after super runs in one try, so a failure leaves later steps undone and is
		// reported by Utils.gestioneEccezioni.
		super.onCreate(savedInstanceState);

		try {
			// The theme must be set before setContentView, or the layout inflates with the default
			// theme.
			setTheme(Global.THEME);
			setContentView(R.layout.main_av);

			// Must come first: the web service helper, the database helper and bindingAzioni all
			// read preferences through context.
			context=this;
			ws = new EvoWebService(context);
			databaseHelper=DatabaseHelper.getInstance(context);

			// The action lists must exist before any list item can open an action dialog.
			bindingAzioni();

			// The pager is set before gestione_pulsanti, because that method posts
			// UPDATE_VIEWPAGER, which calls myPager.getAdapter().
			MyPageAdapter pageAdapter = new MyPageAdapter();
			myPager = (ViewPager) findViewById(R.id.cmd_pager);
			myPager.setAdapter(pageAdapter);
			myPager.setCurrentItem(0);

			// Sets the title to the operator name when "Richiesta_Operatore" is on.
			VisualizzaOperatore();

			//indicatore gps
			txt_loc_type=(TextView)findViewById(R.id.txt_loc_type);
			txt_prec=(TextView)findViewById(R.id.txt_prec);
			txt_msg=(TextView)findViewById(R.id.txt_msg);

			// Button states are worked out after the pager exists. With tracking enabled, this
			// also applies the saved tracking state again.
			gestione_pulsanti();

			// System broadcasts use plain registerReceiver. unregisterReceiver in onDestroy
			// removes every registration of this receiver together.
			registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));			
			// RECEIVER_NOT_EXPORTED means these app actions are received only when sent from
			// within this app.
			ContextCompat.registerReceiver(this, receiver, new IntentFilter("it.torrilia.SCANNER_READ"), ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(this, receiver, new IntentFilter("it.torrilia.GPS"), ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(this, receiver, new IntentFilter("it.torrilia.RAPPORTINO_OFFLINE"), ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(this, receiver, new IntentFilter("it.torrilia.DATA_CONNECTION_STATE"), ContextCompat.RECEIVER_NOT_EXPORTED);

			// The first refresh usually runs before any location arrives, so it shows "Segnale GPS
			// assente". The first GPS broadcast then reloads the list.
			AggiornaUbicazioniMain();

			// Refreshes the local lavorazioni table used by the photo and end-of-work pickers.
			evo.aggiornaDbLavorazioni(context);
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context, ex);
		}		
	}	

	@Override
	protected void onResume() {
	    super.onResume();	    

	    try
		{
			// Auto refresh is turned on by "av_aggiorna_ub_zona". Each resume restarts the timer
			// with the current interval.
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("av_aggiorna_ub_zona", false))
			{
				// The interval preference is a string of minutes. It must parse as a positive
				// integer: "0" makes scheduleAtFixedRate throw inside the thread, which reports it
				// through Utils.gestioneEccezioni.
				new AutoAggiornamentoUbicazioniThread(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_intervallo_agg_ubi", "0"))).start();
			}
		}
		catch (Exception ex)
		{
			logTxt("onResume:"+ex.toString());
		}	    
	}

	@Override
	protected void onDestroy() {
		// Releases below run after super.onDestroy. All four steps share one try, so an exception
		// stops the rest.
		super.onDestroy();

		try
		{
			// Stops the periodic refresh so its task no longer runs after the activity is gone.
			if (timer_agg_ubi!=null)
				timer_agg_ubi.cancel();

			if (mMediaPlayer!=null)
			{
				mMediaPlayer.release();
				mMediaPlayer = null;
			}

			if (mTurnBackOn!=null)
				mTurnBackOn.release();

			unregisterReceiver(receiver);
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context,ex);
		}	
	}

	@Override
	public void onBackPressed() 
	{
		CheckTracking();
	}

	/**
	 * Every path ends with finish() except "Annulla"-free dismissal of the question. When the
	 * saved stato_tracking is above 0 and "avviso_GPS_tracking" is false, the user chooses whether
	 * to stop tracking before leaving.
	 */
	public void CheckTracking()
	{
		try
		{
			// The saved preference is read, not the stato_tracking field, so the check holds even
			// if the field was reset.
			if (PreferenceManager.getDefaultSharedPreferences(context).getInt("stato_tracking", 0)>0)
			{
				// A true "avviso_GPS_tracking" skips the question and leaves tracking running.
				if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("avviso_GPS_tracking", false)==false)
				{

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Attenzione");
					builder.setMessage("Il tracking è attivo. Disattivarlo?");
					builder.setCancelable(true);

					// Utils.Tracking(context, false) stops tracking before the activity closes.
					builder.setPositiveButton("Disattiva", (di, which) ->
					{						
						Utils.Tracking(context,false);
						finish();
						di.dismiss();	
					});

					// Leaving tracking active still closes the screen. Only the tracking keeps
					// running.
					builder.setNegativeButton("Lascia attivo", (di, which) ->
					{
						finish();
						di.dismiss();
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
				else
				{
					finish();
				}
			}
			else
			{
				finish();
			}
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context,ex);
		}
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The third argument is the display order, so the menu reads Trasmetti Dati, Trasmetti
		// Censimenti, Impostazioni, whatever the add order.
		menu.add(0,2,2,"Impostazioni");
		menu.add(0,0,0,"Trasmetti Dati");
		menu.add(0,1,1,"Trasmetti Censimenti");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Cases use the literal ids given in onCreateOptionsMenu.
		switch(item.getItemId())
		{
		case 0:  // Trasmetti buffer
			showDialog(0);
			return true; 

		case 1: 
			TrasmettiRapportiniOffline();
			return true;

		case 2: //Impostazioni
			setup();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) 
		{
		case 0:

			// Confirming just broadcasts the transmit request. The actual sending happens wherever
			// that broadcast is received.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Trasmissione");
			builder.setMessage("Trasmettere i dati al server?");
			builder.setCancelable(true);
			builder.setPositiveButton("Conferma", (di, which) -> trasmetti_buffer());
			builder.setNegativeButton("Annulla", (di, which) -> di.dismiss());
			dialog = builder.create();
			break;

		case 1:

			// Settings are protected by the "Password_Opzioni" preference. With the default "", an
			// empty input matches.
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Impostazioni");      
			builder.setMessage("Inserisci password:");

			final EditText input = new EditText(this);
			input.setTransformationMethod(new PasswordTransformationMethod());
			input.setRawInputType(2);
			builder.setView(input);
			builder.setPositiveButton("Ok", (di, which) -> {
				String password_inserita = input.getText().toString();
				// Exact, case-sensitive comparison.
				if (password_inserita.equals(PreferenceManager.getDefaultSharedPreferences(context).getString("Password_Opzioni", "")))
				{
					start_setup_activity();
				}
				else
					Toast_Long("Password errata");
				// The dialog is reused, so the field is cleared after every attempt; otherwise the
				// previous text would still be there next time.
				input.setText("");
			});

			builder.setNegativeButton("Cancel", (di, which) -> {
				// Canceled.
			});
			dialog = builder.create();
			break;

		// Exit confirmation. chiudi_applicazione still checks for a running transmission before
		// finishing.
		case 2:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Attenzione");

			builder.setMessage("Sicuro di voler uscire dall'applicazione?");
			builder.setCancelable(false);

			builder.setPositiveButton("Conferma", (di, which) -> chiudi_applicazione());

			builder.setNegativeButton("Annulla", (di, which) -> di.dismiss());

			dialog = builder.create();
			break;

		// GPS alarm. The minutes figure comes from "max_tempo_invalid", with default 1000, read
		// when the dialog is first built.
		case 4:
			builder = new AlertDialog.Builder(context);
			builder.setTitle("ATTENZIONE!");
			// The text only advises a restart. The positive button shows shutdown instructions and
			// does not restart anything itself.
			builder.setMessage("Il dispositivo non riceve il segnale GPS da più di "+PreferenceManager.getDefaultSharedPreferences(context).getInt("max_tempo_invalid", 1000)+" min. Se non si è consapevoli di questo è consigliato riavviare il dispositivo."); 
			builder.setCancelable(false);

			builder.setPositiveButton("Riavvia dispositivo", (di, which) ->
			{
				// Both buttons post GPS_STOP_ALARM. Only "Prosegui ugualmente" also increments
				// v_cont_invalid_gps.
				mHandler.obtainMessage(GPS_STOP_ALARM, 0, 0).sendToTarget();
				AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
				builder2.setTitle("ATTENZIONE!");
				builder2.setMessage("Tenere premuto il pulsante di spegnimento e selezionare [Spegni]");
				builder2.setCancelable(false);
				builder2.create().show();							
			});

			builder.setNegativeButton("Prosegui ugualmente", (dialog1, which) -> {

				mHandler.obtainMessage(GPS_STOP_ALARM, 0, 0).sendToTarget();
				dialog1.dismiss();
				v_cont_invalid_gps++;
			});

			dialog = builder.create();
			break;
		}

		return dialog;
	}

	/**
	 * Queues the photo for upload: the bytes are stored under a header, then a transmit broadcast
	 * is sent.
	 */
	public void send_photo(byte[] foto, String img_name)
	{
		try
		{
		    // The header wraps the name in "*%*" and "*#*". For example, "D01_123.jpg" becomes
		    // "*%*D01_123.jpg*#*".
		    String intesta="*%*"+img_name+"*#*";        

            // The database holds header and bytes until the transmit step takes them.
            databaseHelper.inserisciFoto(intesta,foto);

            // Asks for transmission right away, so photos do not wait for the user's menu command.
            trasmetti_buffer();             

        }
		catch (Exception e) 
		{
			Utils.gestioneEccezioni(context, e);
        } 
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			// Request codes come from the start_* helpers. Only 10 (photo) and
			// RESULT_FINE_LAVORO_FIRMA are handled; the others, including 0, are ignored.
			switch (requestCode)
			{  
			// Request 10 is start_foto_activity. A cancelled or failed capture returns before any
			// data are read.
			case 10:
				if (resultCode != RESULT_OK)
					return;			

				try
				{
					// The "bundle" extra holds the call, customer and flags put in by
					// start_foto_activity. Without it the photo cannot be linked, so nothing is
					// done.
					Bundle b = data.getBundleExtra("bundle");
					if (b==null) return;

					try
					{
						// Same naming rule as the receiver: device id, underscore, the "image"
						// extra, ".jpg".
						String img_name=PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "")+"_"+data.getStringExtra("image")+".jpg";

						Chiamata chiamata=(Chiamata)b.getSerializable("chiamata");
						Cliente cliente=(Cliente)b.getSerializable("cliente");
						boolean offline=b.getBoolean("offline", false);
						boolean foto_ubicazione=b.getBoolean("foto_ubicazione", false);
						byte[] byte_img=data.getByteArrayExtra("data");

						Bundle bundle=new Bundle();
						bundle.putString("nome_file", img_name);
						bundle.putSerializable("chiamata", chiamata);
						bundle.putSerializable("cliente", cliente);
						bundle.putBoolean("offline", offline);
						bundle.putBoolean("foto_ubicazione", foto_ubicazione);
						bundle.putByteArray("byte_foto", byte_img);

						// The extras are repacked into a new Bundle and handed to the handler as
						// GESTIONE_FOTO for further processing.
						mHandler.obtainMessage(GESTIONE_FOTO, 0, 0,bundle).sendToTarget();
					}
					catch (Exception ex)
					{
						Utils.gestioneEccezioni(context, ex);
					}
				}
				catch (Exception ex)
				{
					Utils.gestioneEccezioni(context, ex);
				}
			break;

			// After a signed end of work, the list is reloaded so the finished call changes state.
			case RESULT_FINE_LAVORO_FIRMA:
				if (resultCode == RESULT_OK)
					AggiornaUbicazioniMain();	
				break;

			default:
				break;
			}
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context,ex);
		}
	}

	/**
	 * Saves one track point with an optional note. The first parameter is the event or call id
	 * that Utils.saveTrack stores. With no location nothing is saved; the user is warned and may
	 * hear a sound.
	 */
	public void tracker(int v_id_chiamata,String v_note,boolean v_invia_ws,Location loc)
	{
	    try 
		{	    	
	    	// The location is passed in rather than read, so callers decide which location (real
	    	// or "EVO") goes on the record.
	    	if (loc!=null)
	    	{
	    		// A non-empty note gets "&" appended, so "abc" becomes "abc&". An empty note is
	    		// sent unchanged.
	    		if (!v_note.equals(""))
	    		{
	    			v_note=v_note+"&";
	    		}
	    		// time_invalid goes with the point, so the record shows how long the signal had
	    		// been missing.
	    		Utils.saveTrack(context,v_id_chiamata,loc,time_invalid,v_note);
	    	}
	    	else
	    	{
				// Posted through the handler because tracker can run off the UI thread.
				mHandler.obtainMessage(GENERIC_MESSAGE_TOAST_LONG, 0, 0, "Attenzione! Coordinata non salvata. In attesa di segnale GPS valido...").sendToTarget();

			    // The sound defaults to on when "GPS_tracking_sound" has never been set.
			    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GPS_tracking_sound", true))
			    {
			    	mHandler.obtainMessage(GENERIC_PLAY_SOUND, 0, 0).sendToTarget();
			    }
	    	}     	

	    } 
	    catch (Exception ex) 
		{
	    	Utils.gestioneEccezioni(context,ex);
	    }      	
	}

	/**
	 * Only sends the "it.torrilia.TRASMETTI_BUFFER" broadcast. Whatever receives it does the
	 * actual transmission of stored records.
	 */
	private void trasmetti_buffer()
	{
   		Intent i=new Intent();
   		i.setAction("it.torrilia.TRASMETTI_BUFFER");
   		sendBroadcast(i);
	}

	/**
	 * Fills the action lists shown in the action dialogs. The first argument of each Azione is the
	 * id GestisciAzione or GestioneAzioniManutenzione switches on, and the list order is the
	 * display order.
	 */
	private void bindingAzioni()
	{
		try
		{			
			// Each list is cleared first, so a second call does not duplicate its entries.
			l_array_azioni_chiamate.clear();
			Azione a = new Azione(10,"Dettagli chiamata",false,1,false,true);
			l_array_azioni_chiamate.add(a);
			a = new Azione(1,"Inizio Lavoro",false,0,true,true);
			l_array_azioni_chiamate.add(a);
			a = new Azione(16,"Consegna",false,0,true,true);
			l_array_azioni_chiamate.add(a);
			a = new Azione(14,"Naviga verso...",false,0,false,true);
			l_array_azioni_chiamate.add(a);			
			a = new Azione(11,"Aggiorna posizione cliente",false,0,true,true);
			l_array_azioni_chiamate.add(a);

			// Actions for a call in progress. This list is shown by AzioneChiamataEsecuzione for
			// calls listed as in execution.
			l_array_azioni_chiamate_aperte.clear();
			a = new Azione(10,"Dettagli chiamata",false,1,false,true);
			l_array_azioni_chiamate_aperte.add(a);				
			a = new Azione(2,"Fine Lavoro",false,0,false,true);
			l_array_azioni_chiamate_aperte.add(a);
			a = new Azione(12,"Inserisci nuova chiamata",false,0,true,true);
			l_array_azioni_chiamate_aperte.add(a);
			a = new Azione(5,"Barcode",false,0,true,true);
			l_array_azioni_chiamate_aperte.add(a);			
			a = new Azione(13,"Intervento generico",false,0,true,true);
			l_array_azioni_chiamate_aperte.add(a);
			a = new Azione(6,"Foto",false,0,true,true);
			l_array_azioni_chiamate_aperte.add(a);
			a = new Azione(7,"Foto ubicazione",false,0,false,true);
			l_array_azioni_chiamate_aperte.add(a);
			a = new Azione(14,"Naviga verso...",false,0,false,true);
			l_array_azioni_chiamate_aperte.add(a);
			a = new Azione(20,"Deviazione",false,0,true,true);
			l_array_azioni_chiamate_aperte.add(a);
			a = new Azione(11,"Aggiorna posizione cliente",false,0,true,true);
			l_array_azioni_chiamate_aperte.add(a);
			// The Rapportino entries read "modulo_rapportini" here, once. Changing that preference
			// later needs another bindingAzioni call to take effect.
			a = new Azione(9,"Rapportino",false,0,true,PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_rapportini", false));
			l_array_azioni_chiamate_aperte.add(a);
			a = new Azione(8,"Dematerializza documento",false,0,true,false);
			l_array_azioni_chiamate_aperte.add(a);

			// Actions for finished calls, shown by AzioneChiamataTerminata.
			l_array_azioni_chiamate_terminate.clear();
			a = new Azione(10,"Dettagli chiamata",false,1,false,true);
			l_array_azioni_chiamate_terminate.add(a);
			a = new Azione(9,"Rapportino",false,0,true,PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_rapportini", false));
			l_array_azioni_chiamate_terminate.add(a);
			a = new Azione(12,"Inserisci nuova chiamata",false,0,true,true);
			l_array_azioni_chiamate_terminate.add(a);
			a = new Azione(14,"Naviga verso...",false,0,false,true);
			l_array_azioni_chiamate_terminate.add(a);
			a = new Azione(11,"Aggiorna posizione cliente",false,0,true,true);
			l_array_azioni_chiamate_terminate.add(a);

			// Actions for an ordinary customer, shown by AzioneCliente.
			l_array_azioni_clienti.clear();
			a = new Azione(15,"Info Cliente",false,1,false,true);
			l_array_azioni_clienti.add(a);
			a = new Azione(1,"Inizio Lavoro",false,0,true,true);
			l_array_azioni_clienti.add(a);
			a = new Azione(16,"Consegna",false,0,true,true);
			l_array_azioni_clienti.add(a);
			a = new Azione(6,"Foto",false,0,true,true);
			l_array_azioni_clienti.add(a);
			a = new Azione(14,"Naviga verso...",false,0,false,true);
			l_array_azioni_clienti.add(a);
			a = new Azione(7,"Foto ubicazione",false,0,false,true);
			l_array_azioni_clienti.add(a);
			a = new Azione(9,"Rapportino",false,0,true,PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_rapportini", false));
			l_array_azioni_clienti.add(a);
			a = new Azione(12,"Inserisci nuova chiamata",false,0,true,true);
			l_array_azioni_clienti.add(a);
			a = new Azione(11,"Aggiorna posizione cliente",false,0,true,true);
			l_array_azioni_clienti.add(a);

			// Maintenance actions: 17 shows details and 18 starts the job through
			// InizioManutenzioneThread.
			a = new Azione(17,"Info Manutenzione",false,1,false,true);
			l_array_azioni_manutenzioni.add(a);
			a = new Azione(18,"Inizio Manutenzione",false,0,false,true);
			l_array_azioni_manutenzioni.add(a);		

			// Actions for a commission (Cliente.Tipo 2), shown by AzioneCommissione.
			l_array_azioni_commissioni.clear();
			a = new Azione(15,"Info Cliente",false,1,false,true);
			l_array_azioni_commissioni.add(a);
			a = new Azione(1,"Inizio Lavoro",false,0,true,true);
			l_array_azioni_commissioni.add(a);
			a = new Azione(14,"Naviga verso...",false,0,false,true);
			l_array_azioni_commissioni.add(a);
			a = new Azione(7,"Foto ubicazione",false,0,false,true);
			l_array_azioni_commissioni.add(a);
			a = new Azione(11,"Aggiorna posizione cliente",false,0,true,true);
			l_array_azioni_commissioni.add(a);
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context, ex); 
		}		
	}



    /**
     * Routes a chosen action to its handler. With a call, the call's coordinates are used. With no
     * call, cliente.Tipo decides: 2 is a commission, anything else an ordinary customer.
     * Coordinates must be "lat,lon"; a bad value throws before the switch, so no action runs and
     * the error is reported.
     */
    private void GestisciAzione(Azione azione, Chiamata chiamata, Cliente cliente) {
        try {
            // Controllo rete se richiesta
            if (azione.controllo_rete && !checkNetwork()) {
                // Actions flagged to need the network stop here with a toast when checkNetwork
                // fails.
                Toast.makeText(context, "L'azione necessita di una connessione dati attiva", android.widget.Toast.LENGTH_SHORT).show();
            } else {
                // The "%20" in the pattern is literal text, giving an already URL-encoded space
                // between date and time.
                SimpleDateFormat dvcola = new SimpleDateFormat("dd/MM/yyyy%20HH:mm:ss", Locale.getDefault());
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

                // With a call the customer argument is not used; every case reads the call.
                if (chiamata != null) {
                    Location location = new Location("EVO");
                    // Built once for the cases that need a position (start of work, new call,
                    // navigation).
                    location.setLatitude(Double.parseDouble(chiamata.Coordinate.split(",")[0]));
                    location.setLongitude(Double.parseDouble(chiamata.Coordinate.split(",")[1]));

                    // Ids match those set in bindingAzioni. Ids with no case do nothing.
                    switch (azione.ID_Azione) {
                        case 1: // Inizia lavoro
                            if (chiamata.Stato == 1 || chiamata.Stato == 0) { // Non gia' iniziato ...
                                // Work can start only from state 0 or 1. For a call already in
                                // progress or finished, the action silently does nothing.
                                InizioLavoroA(chiamata, dvcola.format(System.currentTimeMillis()), location);
                            }
                            break;
                        case 2: // Fine LAVORO
                            // May first ask whether to reuse data saved by an earlier failed
                            // attempt.
                            FineLavoro(chiamata);
                            break;
                        case 5: // Lettura barcode
                            // tipo_richiesta 0: the receiver records the scanned code, asking for
                            // a description when configured.
                            start_barcode_activity(chiamata, 0, "", "", 0, 0);
                            break;
                        case 6: // Scatta Foto
                            // The first argument false means a normal photo. true (action 7) marks
                            // an ubication photo, which gestioneFoto uploads straight away under
                            // the customer id.
                            start_foto_activity(false, chiamata, null, false);
                            break;
                        case 7: // Seleziona Foto
                            start_foto_activity(true, chiamata, null, false);
                            break;
                        // Action 8 is listed but inactive.
                        case 8:
                            Toast.makeText(context, "Funzione non abilitata", android.widget.Toast.LENGTH_SHORT).show();
                            break;
                        case 9: // Rapportino
                            // Loads the report models in a thread and lets the user pick one.
                            Rapportino(chiamata);
                            break;
                        case 10: // Dettagli
                            DettagliChiamata(chiamata);
                            break;
                        case 11: // Aggiorna posizione cliente
                            // Compares the stored customer position with the current location and
                            // offers to replace it.
                            AggiornaPosizioneCliente(chiamata.Coordinate, chiamata.ID_Cliente, chiamata.RagioneSociale);
                            break;
                        case 12: // Altra chiamata stesso cliente
                            // A new call for the same customer. Passing the current call lets
                            // NuovaChiamataThread offer to end it if it is in progress.
                            NuovaChiamata(chiamata, null, location);
                            break;
                        case 13: // Inserisci articolo con descrizione
                            // Free description recorded as an article with an empty barcode.
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Descrizione");
                            final EditText input = new EditText(context);
                            input.setHint("descrizione");
                            input.setLines(4);
                            input.setGravity(Gravity.TOP);
                            alert.setView(input);

                            alert.setNegativeButton("Annulla", (dialog, whichButton) -> dialog.dismiss());

                            alert.setPositiveButton("Ok", (dialog, whichButton) -> {
                                String value = input.getText().toString();
                                // The empty string is the barcode, and value is the description.
                                InsertArticolo(chiamata.ID_Chiamata, "", value);
                            });

                            alert.setCancelable(false);
                            alert.create().show();
                            break;
                        case 14: // Vai a
                            // Navigates to the call's stored coordinates.
                            start_nav_activity(location, chiamata.RagioneSociale);
                            break;
                        case 16: // Leggi Strumento
                            // tipo_richiesta 3: the receiver builds a delivery from the scanned
                            // code.
                            start_barcode_activity(chiamata, 3, "", "", 0, 0);
                            break;
                        case 20: // Deviazione
                            // Asks for confirmation and notes, then sends a deviation with the
                            // current location.
                            deviazione(chiamata.ID_Chiamata);
                            break;
                        case 21: // Consegna carburante
                            // Opens the fuel delivery screen for the call's customer.
                            start_consegna_carburante_activity(chiamata);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Commesse da un elenco di commesse/clienti
                    if (cliente.Tipo == 2) {
                        // Commission branch. The same "lat,lon" rule applies to the customer's
                        // coordinates.
                        Location location = new Location("EVO");
                        location.setLatitude(Double.parseDouble(cliente.Coordinate.split(",")[0]));
                        location.setLongitude(Double.parseDouble(cliente.Coordinate.split(",")[1]));

                        // Only these five commission actions are handled. Any other id does
                        // nothing.
                        switch (azione.ID_Azione) {
                            case 1://Nuova Commessa
                                // "Nuova Commessa" for a commission opens a customer search; the
                                // chosen customer becomes the commission's target.
                                NuovaCommissione(cliente, location);
                                break;
                            case 7://scegli foto
                                start_foto_activity(true, null, cliente, false);
                                break;
                            case 11://Aggiorna posizione cliente
                                AggiornaPosizioneCliente(cliente.Coordinate, cliente.ID, cliente.Ragione_Sociale);
                                break;
                            case 14://vai a
                                start_nav_activity(location, cliente.Ragione_Sociale);
                                break;
                            case 15://Informazioni cliente
                                InfoCliente(cliente);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Da un elenco clienti
                        Location location = new Location("EVO");
                        // Ordinary customer branch.
                        location.setLatitude(Double.parseDouble(cliente.Coordinate.split(",")[0]));
                        location.setLongitude(Double.parseDouble(cliente.Coordinate.split(",")[1]));

                        // Controllo se esiste gia' una chiamata x il cliente
                        Chiamata cc = null;
                        // Searches the loaded planning calls for an open call (Stato 0 to 2) of
                        // this customer. If several match, the last one in the list wins.
                        for (int i = 0; i < l_array_chiamate.size(); i++) {
                            if (l_array_chiamate.get(i).ID_Cliente == cliente.ID && l_array_chiamate.get(i).Stato < 3) {
                                cc = l_array_chiamate.get(i);
                            }
                        }

                        // Without a planning selected, l_array_chiamate may be empty or stale, so
                        // cc is often null and work starts with a new call.
                        switch (azione.ID_Azione) {
                            case 1://inizia lavoro
                                // No open call: a call is created and started at once.
                                // tipo_richiesta 1, used when "barcode_inizio_Chiamata" is on,
                                // makes the thread open the scanner on the new call.
                                if (cc == null) {
                                    // Emulo l'inserimento di una nuova chiamata
                                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("barcode_inizio_Chiamata", false)) {
                                        // The same timestamp format is used for both creation and
                                        // start time.
                                        new NuovaChiamataThread(cliente.ID, dvcola.format(System.currentTimeMillis()), "",
                                                sp.getString("id_dispositivo", ""), String.valueOf(sp.getInt("ID_Operatore", 0)), location, 1,
                                                dvcola.format(System.currentTimeMillis()), null, false, 0).start();
                                    } else {
                                        new NuovaChiamataThread(cliente.ID, dvcola.format(System.currentTimeMillis()), "",
                                                sp.getString("id_dispositivo", ""), String.valueOf(sp.getInt("ID_Operatore", 0)), location, 0,
                                                dvcola.format(System.currentTimeMillis()), null, false, 0).start();
                                    }
                                } else {
                                    // An open call already exists, so it is started instead of
                                    // creating another.
                                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("barcode_inizio_Chiamata", false)) {
                                        new InizioLavoroThread(cc.ID_Chiamata, dvcola.format(System.currentTimeMillis()), location, 1).start();
                                    } else { // Se Barcode non attivo
                                        new InizioLavoroThread(cc.ID_Chiamata, dvcola.format(System.currentTimeMillis()), location, 0).start();
                                    }
                                }
                                break;
                            // The photo is attached to the open call when there is one, otherwise
                            // to the customer alone.
                            case 6://scatta foto
                                if (cc != null) {
                                    start_foto_activity(false, cc, null, false);
                                } else {
                                    start_foto_activity(false, null, cliente, false);
                                }
                                break;
                            case 7://scegli foto
                                start_foto_activity(true, null, cliente, false);
                                break;
                            case 9://Rapportino
                                // When the customer already has a report and
                                // "Rapportino_Unico_Ubicazione" is on, a second report is refused;
                                // otherwise one can still be added.
                                if (cliente.ID_Rapportino > 0) {
                                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Rapportino_Unico_Ubicazione", false)) {
                                        Toast_Short("E' gi\u00e0 presente un rapportino per l'ubicazione selezionata");
                                    } else {
                                        // Placeholder call with id 0 that only carries the
                                        // customer's id, name, address and coordinates into the
                                        // report chooser.
                                        Rapportino(new Chiamata(0, cliente.ID, cliente.Ragione_Sociale, 0, cliente.Indirizzo,
                                                cliente.Coordinate, "", 0, 0, "", "", "", "",
                                                "", "", "", "", "", "", false, false,
                                                false, false, "", "", 0, false, ""));
                                    }
                                } else {
                                    Rapportino(new Chiamata(0, cliente.ID, cliente.Ragione_Sociale, 0, cliente.Indirizzo,
                                            cliente.Coordinate, "", 0, 0, "", "", "", "",
                                            "", "", "", "", "", "", false, false,
                                            false, false, "", "", 0, false, ""));
                                }
                                break;
                            case 11://Aggiorna posizione cliente
                                AggiornaPosizioneCliente(cliente.Coordinate, cliente.ID, cliente.Ragione_Sociale);
                                break;
                            case 12://Nuova chiamata
                                NuovaChiamata(null, cliente, location);
                                break;
                            case 14://vai a
                                start_nav_activity(location, cliente.Ragione_Sociale);
                                break;
                            case 15://Informazioni cliente
                                InfoCliente(cliente);
                                break;
                            case 16://Leggi Barcode
                                // Delivery scan for a customer with no call. The placeholder keeps
                                // only the id and coordinates that ConsegnaThread needs.
                                start_barcode_activity(new Chiamata(0, cliente.ID, "", 0, "",
                                        cliente.Coordinate, "", 0, 0, "", "", "", "",
                                        "", "", "", "", "", "", false, false,
                                        false, false, "", "", 0, false, ""), 3, "", "", 0, 0);
                                break;
                            case 21://Consegna carburante
                                // Fuel delivery is allowed only for customers of Tipo 1.
                                if (cliente.Tipo == 1) {
                                    start_consegna_carburante_activity(new Chiamata(0, cliente.ID, cliente.Ragione_Sociale, 0, cliente.Indirizzo,
                                            cliente.Coordinate, "", 0, 0, "", "", "", "",
                                            "", "", "", "", "", "", false, false,
                                            false, false, "", "", 0, false, ""));
                                } else {
                                    Toast_Short("Funzione non abilitata per l'ubicazione selezionata");
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * First step of the photo chain. richiestaRapporto, the offline flag, selects the census path,
     * where the user fills a report or saves the photo offline. Otherwise UploadImmediato, the
     * ubication flag, uploads at once under the customer id; a normal photo goes on to
     * gestioneFotoA.
     */
    private void gestioneFoto(String pathFoto, Chiamata chiamata, Cliente cliente, boolean richiestaRapporto, boolean UploadImmediato, byte[] photo) {
        try {
            // Online photo path.
            if (!richiestaRapporto) {
                Location myL = lastKnownLocationFix;
                // With no location yet, an "EVO" location with zeroed fields is used.
                // gestioneFotoC then fills in the call's or customer's stored coordinates, but
                // only for this provider.
                if (myL == null) {
                    myL = new Location("EVO");
                    myL.setAccuracy(0);
                    myL.setSpeed(0);
                    myL.setTime(System.currentTimeMillis());
                    myL.setAltitude(0);
                }

                // Ubication photos skip description, lavorazione and the track record.
                if (UploadImmediato) {
                    if (chiamata != null) {
                        // "%27s" left-pads to 27 characters: "42.jpg" has 6, so 21 spaces come
                        // before it.
                        send_photo(photo, String.format("%27s", chiamata.ID_Cliente + ".jpg"));
                    } else if (cliente != null) {
                        send_photo(photo, String.format("%27s", cliente.ID + ".jpg"));
                    }
                } else {
                    // Normal photo: description, then lavorazione, then recording.
                    gestioneFotoA(pathFoto, chiamata, cliente, photo, myL);
                }
            } else {
                // Offline census: the photo is either turned into a report or saved as an offline
                // record.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Rapportino");
                builder.setMessage("Compilare il rapportino?");
                // Starts the report screen in offline mode with the customer and photo bytes; id
                // "0" and empty description mean no model is chosen yet.
                builder.setPositiveButton("Si", (dialog, which) -> start_rapportino("0", "", 0, 0, true, cliente, photo));
                builder.setNegativeButton("No", (dialog, id) -> {
                    // The dialog closes only when saving works, so after a failure the user can
                    // try again.
                    if (databaseHelper.inserisciCensimentoOffline(cliente.Ragione_Sociale, cliente.Coordinate, "", photo, null)) {
                        Toast_Short("Ubicazione salvata correttamente");
                        dialog.dismiss();
                    } else {
                        Toast_Short("ATTENZIONE! Ubicazione NON salvata.");
                    }
                });
                builder.create().show();
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Second step: asks for a photo description when "descrizione_Foto_Chiamata" is on, then goes
     * on with the text. "Annulla" ends the chain and the photo is not recorded.
     */
    private void gestioneFotoA(String pathFoto, Chiamata chiamata, Cliente cliente, byte[] photo, Location myL) {
        try {
            // With the preference off, the description is an empty string.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("descrizione_Foto_Chiamata", false)) {
                final AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Descrizione foto");

                final EditText input = new EditText(context);
                input.setHint("descrizione");
                input.setLines(4);
                input.setGravity(Gravity.TOP);
                alert.setView(input);

                alert.setNegativeButton("Annulla", (dialog, whichButton) -> dialog.dismiss());

                // The dialog is not cancelable, so only Ok carries on the chain.
                alert.setPositiveButton("Ok", (dialog, whichButton) -> {
                    String value = input.getText().toString();
                    gestioneFotoB(pathFoto, chiamata, cliente, photo, myL, value);
                });

                alert.setCancelable(false);
                alert.create().show();
            } else {
                // Goes straight to the next step with an empty description.
                gestioneFotoB(pathFoto, chiamata, cliente, photo, myL, "");
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Third step: when "lavorazione_Foto_Chiamata" is on, the user picks any number of lavorazioni
     * from the local table, and their names are joined for the record.
     */
    private void gestioneFotoB(String pathFoto, Chiamata chiamata, Cliente cliente, byte[] photo, Location myL, String value) {
        try {
            // With the preference off, the lavorazione text is empty.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lavorazione_Foto_Chiamata", false)) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
                builderSingle.setTitle("Lavorazione");

                ArrayList<String> lista_lavorazioni = new ArrayList<>();

                // Carico lavorazioni
                try (Cursor curs = databaseHelper.getDescrizioni()) {
                    while (curs.moveToNext()) {
                        // Columns 1 to 4 build a Lavorazione, and only its Descrizione is listed.
                        // try-with-resources closes the cursor even if a row fails.
                        lista_lavorazioni.add(new Lavorazione(curs.getInt(1), curs.getString(2), curs.getInt(3) > 0, curs.getInt(4)).Descrizione);
                    }
                }

                final ListView lv = new ListView(context);
                // Multiple choice lets several lavorazioni be ticked for one photo.
                lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                lv.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, lista_lavorazioni));
                builderSingle.setView(lv);

                builderSingle.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());

                builderSingle.setPositiveButton("Ok", (dialog, which) -> {
                    StringBuilder result = new StringBuilder();
                    int count = lv.getCount();
                    // Each checked name is followed by "\n". For example, ticking "A" and "C"
                    // gives "A\nC\n", ending with a newline.
                    for (int i = 0; i < count; i++) {
                        if (lv.isItemChecked(i)) {
                            result.append((String) lv.getItemAtPosition(i)).append("\n");
                        }
                    }
                    // Zero ticks give "", which is still passed on.
                    gestioneFotoC(pathFoto, chiamata, cliente, photo, myL, value, result.toString());
                });

                builderSingle.setCancelable(false);
                builderSingle.create().show();
            } else {
                gestioneFotoC(pathFoto, chiamata, cliente, photo, myL, value, "");
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Last step: links the photo to the call or customer on the server, saves a photo track event
     * and queues the bytes for upload, in that order.
     */
    private void gestioneFotoC(String pathFoto, Chiamata chiamata, Cliente cliente, byte[] photo, Location myL, String value, String result) {
        try {
            // When both are given, the call takes priority over the customer.
            if (chiamata != null) {
                // Only "EVO" locations get the stored coordinates; a real fix keeps its own
                // position. Coordinates that cannot be read leave the position as it is.
                if (myL.getProvider().equals("EVO")) {
                    try {
                        myL.setLatitude(Double.parseDouble(chiamata.Coordinate.split(",")[0]));
                        myL.setLongitude(Double.parseDouble(chiamata.Coordinate.split(",")[1]));
                    } catch (RuntimeException ignored) {}
                }

                // Chiamata attiva
                ChiamateSetFoto(chiamata.ID_Chiamata, pathFoto, value, result, chiamata.ID_Cliente);
            } else if (cliente != null) {
                // Commission or customer photo. Call id 0 tells the server there is no call.
                if (myL.getProvider().equals("EVO")) {
                    try {
                        myL.setLatitude(Double.parseDouble(cliente.Coordinate.split(",")[0]));
                        myL.setLongitude(Double.parseDouble(cliente.Coordinate.split(",")[1]));
                    } catch (RuntimeException ignored) {}
                }

                // Scatto foto commessa
                ChiamateSetFoto(0, pathFoto, value, result, cliente.ID);
            }

            // Spedisco info
            tracker(10, pathFoto, false, myL);

            // Sent after the track point, so the stored record order is event, then image.
            send_photo(photo, pathFoto);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Starts work on an existing call in a thread. tipo_richiesta 1, when
     * "barcode_inizio_Chiamata" is on, makes the thread open the scanner once the server accepts
     * the start.
     */
    private void InizioLavoroA(final Chiamata chiamata, String dvcola, Location myL) {
        try {
            // Both branches differ only in whether a barcode is asked for after the start.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("barcode_inizio_Chiamata", false)) {
                new InizioLavoroThread(chiamata.ID_Chiamata, dvcola, myL, 1).start();
            } else { // Se Barcode non attivo
                new InizioLavoroThread(chiamata.ID_Chiamata, dvcola, myL, 0).start();
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Entry point of end of work. A saved call id above 0 means an earlier FineLavoroThread failed
     * and stored its data, so the user chooses to resend them, start afresh, or cancel.
     */
    private void FineLavoro(Chiamata chiamata) {
        try {
            // The flag is the saved call id. FineLavoroThread sets it on failure and resets it to
            // 0 on success.
            if (PreferenceManager.getDefaultSharedPreferences(context).getInt("chiamata_chiusura_id_chiamata", 0) > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Attenzione!");
                builder.setMessage("Sono presenti dati salvati nel precedente tentativo di fine lavoro.\r\n\r\nUtilizzare i dati precedenti per la chiusura della chiamata?");
                builder.setCancelable(false);
                // "Si" resends the stored values unchanged, including the earlier end time.
                builder.setPositiveButton("Si", (dialog, which) -> {
                    // Utilizzo i dati precedentemente salvati
                    FineLavoro_A(chiamata, true);
                    dialog.dismiss();
                });
                // "No" discards the stored values and collects new ones.
                builder.setNeutralButton("No", (dialog, which) -> {
                    // Cancello i dati salvati e i vecchi parametri vari
                    FineLavoro_A(chiamata, false);
                    dialog.dismiss();
                });
                builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());

                builder.create().show();
            } else {
                FineLavoro_A(chiamata, false);
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * datiPrec true resends stored values. Otherwise the stored data are wiped and a new end of
     * work begins, with or without a closing barcode.
     */
    private void FineLavoro_A(Chiamata chiamata, boolean datiPrec) {
        try {
            // The call id sent is the stored one, not chiamata.ID_Chiamata. chiamata is used only
            // if a signature is required.
            if (datiPrec) {
                // A barcode stored by a failed InsertArticoloThread is sent again before the end
                // itself.
                if (!PreferenceManager.getDefaultSharedPreferences(context).getString("chiamata_chiusura_barcode", "").equals("")) {
                    InsertArticolo(PreferenceManager.getDefaultSharedPreferences(context).getInt("chiamata_chiusura_id_chiamata", 0),
                            PreferenceManager.getDefaultSharedPreferences(context).getString("chiamata_chiusura_barcode", ""),
                            "Fine Lavoro");
                }

                // Arguments in FineLavoro_D order: id, time, description, no-location flag,
                // distance, accuracy, time without signal, latitude, longitude, call.
                FineLavoro_D(
                        PreferenceManager.getDefaultSharedPreferences(context).getInt("chiamata_chiusura_id_chiamata", 0),
                        PreferenceManager.getDefaultSharedPreferences(context).getString("chiamata_chiusura_DataOra", ""),
                        PreferenceManager.getDefaultSharedPreferences(context).getString("chiamata_chiusura_Descrizione", ""),
                        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("chiamata_chiusura_sentinel_stato", false),
                        PreferenceManager.getDefaultSharedPreferences(context).getInt("chiamata_chiusura_sentinel_distanza", 0),
                        PreferenceManager.getDefaultSharedPreferences(context).getInt("chiamata_chiusura_sentinel_precisione", 0),
                        PreferenceManager.getDefaultSharedPreferences(context).getInt("chiamata_chiusura_sentinel_tempo_invalid", 0),
                        PreferenceManager.getDefaultSharedPreferences(context).getString("chiamata_chiusura_latitudine", ""),
                        PreferenceManager.getDefaultSharedPreferences(context).getString("chiamata_chiusura_longitudine", ""), chiamata);
            } else {
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // Resetto valori salvataggio dati
                SharedPreferences.Editor editor = sp.edit();
                // Resets every chiamata_chiusura_* key, so a later FineLavoro no longer offers the
                // old data.
                editor.putInt("chiamata_chiusura_id_chiamata", 0);
                editor.putString("chiamata_chiusura_DataOra", "");
                editor.putString("chiamata_chiusura_Descrizione", "");
                editor.putBoolean("chiamata_chiusura_sentinel_stato", false);
                editor.putInt("chiamata_chiusura_sentinel_distanza", 0);
                editor.putInt("chiamata_chiusura_sentinel_precisione", 0);
                editor.putInt("chiamata_chiusura_sentinel_tempo_invalid", 0);
                editor.putString("chiamata_chiusura_latitudine", "");
                editor.putString("chiamata_chiusura_longitudine", "");
                editor.putString("chiamata_chiusura_barcode", "");
                // apply() writes in the background. The values read back in this process already
                // show the reset.
                editor.apply();

                // With "barcode_fine_Chiamata" on, the scanner opens with tipo 2, and the receiver
                // then records the code and calls FineLavoro_B.
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("barcode_fine_Chiamata", false)) {
                    start_barcode_activity(chiamata, 2, "", "", 0, 0);
                } else {
                    FineLavoro_B(chiamata);
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Asks for a work description when "descrizione_Fine_Chiamata" is on, then hands it to
     * FineLavoro_B_2.
     */
    private void FineLavoro_B(final Chiamata chiamata) {
        try {
            // With the preference off, the description is empty.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("descrizione_Fine_Chiamata", false)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Descrizione");
                final EditText input = new EditText(context);
                input.setHint("Scrivi descrizione");
                input.setLines(4);
                input.setGravity(Gravity.TOP);
                alert.setView(input);

                alert.setNegativeButton("Annulla", (dialog, whichButton) -> dialog.dismiss());

                // Only Ok goes on; "Annulla" ends the chain and the call stays open.
                alert.setPositiveButton("Ok", (dialog, whichButton) -> {
                    String descrizione_intervento = input.getText().toString();
                    FineLavoro_B_2(chiamata, descrizione_intervento);
                    dialog.dismiss();
                });

                alert.setCancelable(false);
                alert.create().show();
            } else {
                FineLavoro_B_2(chiamata, "");
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Adapter for the device picker. It keeps its own copy of the list and reads rows by position
     * from that copy.
     */
    public class CustomAdapterDispositivi extends ArrayAdapter<Dispositivo> {

        ArrayList<Dispositivo> l_array_dispositivi;
        int textViewResourceId;

        /**
         * The row layout must contain txt_desc and txt_id.
         */
        public CustomAdapterDispositivi(Context context, int textViewResourceId, ArrayList<Dispositivo> array_dispositivi) {
            super(context, textViewResourceId, array_dispositivi);
            // Copied, so later changes to the caller's list do not change the rows shown.
            l_array_dispositivi = new ArrayList<Dispositivo>(array_dispositivi);
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView passes one, and inflates only when it is
            // null.
            if (null == convertView) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(
                    textViewResourceId, parent, false);
            }
            // Shows the description and the id string, so two devices with the same description
            // can still be told apart.
            Dispositivo item = l_array_dispositivi.get(pos);
            TextView desc = ((TextView) convertView.findViewById(R.id.txt_desc));
            desc.setText(item.Desc_dispositivo);
            TextView idx = ((TextView) convertView.findViewById(R.id.txt_id));
            idx.setText(item.ID_Dispositivo);
            return convertView;
        }
    }

    /**
     * Asks which lavorazioni were done when "lavorazione_Fine_Chiamata" is on, then goes on with
     * the description and the selected names.
     */
    private void FineLavoro_B_2(Chiamata chiamata, String descrizione_intervento){
        try {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lavorazione_Fine_Chiamata", false)){
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Lavorazione");
                ArrayList<String> lavorazioni = new ArrayList<String>();
                // Same cursor columns as the photo picker: 1 to 4 build a Lavorazione and only
                // Descrizione is kept.
                try (Cursor cursor = databaseHelper.getDescrizioni()){
                    while (cursor.moveToNext()){
                        Lavorazione record = new Lavorazione(
                                cursor.getInt(1),
                                cursor.getString(2),
                                cursor.getInt(3) > 0,
                                cursor.getInt(4)
                        );
                        lavorazioni.add(record.Descrizione);
                    }
                }
                ListView listview = new ListView(context);
                listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listview.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, lavorazioni));
                builder.setView(listview);
                builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
                builder.setPositiveButton("Ok", (dialog, which) -> {
                    // one line for each checked item
                    StringBuilder selezionate = new StringBuilder();
                    // Each checked name is followed by "\n".
                    for (int i = 0; i < listview.getCount(); i++){
                        if (listview.isItemChecked(i)){
                            selezionate.append((String) listview.getItemAtPosition(i));
                            selezionate.append("\n");
                        }
                    }
                    FineLavoro_C(chiamata, descrizione_intervento, selezionate.toString());
                });
                builder.setCancelable(false);
                builder.create().show();
            } else {
                FineLavoro_C(chiamata, descrizione_intervento, "");
            }
        } catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Gathers the end-of-work data: it merges description and lavorazioni, timestamps, and
     * measures the current location against the call's stored position.
     */
    private void FineLavoro_C(
        Chiamata chiamata,
        String descrizione_intervento,
        String Lavorazione
    ){
        // Defaults for the case without a location: zeros and empty coordinates.
        int Distanza = 0,
            Accuratezza = 0,
            Tempo = 0;
        String LatitudineGPS = "",
                LongitudineGPS = "";
        boolean falseGPS = false;
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy%20HH:mm:ss", Locale.getDefault());
        try {
            // Merge rule: "" and "X\n" give "X\n"; "d" and "X\n" give "d\nX\n"; "d" and "" give
            // "d".
            if (descrizione_intervento.equals("")){
                descrizione_intervento = Lavorazione;
            } else if (!Lavorazione.equals("")){
                descrizione_intervento = descrizione_intervento + "\n" + Lavorazione;
            }
            String DataOraFineLavoro = sdf1.format(System.currentTimeMillis());
            // Customer position from the call's "lat,lon" text. A malformed value throws and is
            // reported, and the chain stops.
            Location loc = new Location("EVO");
            loc.setLatitude(Double.parseDouble(chiamata.Coordinate.split(",")[0]));
            loc.setLongitude(Double.parseDouble(chiamata.Coordinate.split(",")[1]));
            // Distance in metres from customer to device, truncated to int, together with accuracy
            // and time without signal.
            if (lastKnownLocationFix != null){
                // For example, a distance of 152.9 m becomes 152.
                Distanza = (int) loc.distanceTo(lastKnownLocationFix);
                Accuratezza = (int) lastKnownLocationFix.getAccuracy();
                Tempo = time_invalid;
                LatitudineGPS = String.valueOf(round5Decimals(lastKnownLocationFix.getLatitude()));
                LongitudineGPS = String.valueOf(round5Decimals(lastKnownLocationFix.getLongitude()));
            } else {
                // With no location, falseGPS true tells the server the position is missing.
                falseGPS = true;
            }
            // End time is taken now, not when the first dialog opened.
            FineLavoro_D(
                chiamata.ID_Chiamata,
                DataOraFineLavoro,
                descrizione_intervento,
                falseGPS,
                Distanza,
                Accuratezza,
                Tempo,
                LatitudineGPS,
                LongitudineGPS,
                chiamata
            );
        } catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Last decision of the chain. When "firma_Fine_Chiamata" is on, the signature screen takes
     * over; otherwise FineLavoroThread sends the end to the server.
     */
    private void FineLavoro_D(
        int ID_Chiamata,
        String DataOraFineLavoro,
        String descrizione_intervento,
        boolean falseGPS,
        int Distanza,
        int Accuratezza,
        int Tempo,
        String LatitudineGPS,
        String LongitudineGPS,
        Chiamata chiamata
    ){
        try {
            // On the signature path only the call, the description and lastKnownLocationFix reach
            // FineChiamataFirma.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("firma_Fine_Chiamata", false)){
                fineLavoroFirma(chiamata, descrizione_intervento);
            } else {
                // The thread saves everything to preferences if the server does not answer "OK".
                new FineLavoroThread(
                    ID_Chiamata,
                    DataOraFineLavoro,
                    descrizione_intervento,
                    falseGPS,
                    Distanza,
                    Accuratezza,
                    Tempo,
                    LatitudineGPS,
                    LongitudineGPS
                ).start();
            }
        } catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Opens the signature screen with the call, the description and the current location, which
     * may be null.
     */
    protected void fineLavoroFirma(Chiamata chiamata, String descrizione_intervento){
        try {
            // Serializable extras: Chiamata is put as a Serializable and Location as a Parcelable.
            Intent intent = new Intent(context, FineChiamataFirma.class);
            intent.putExtra("chiamata", chiamata);
            intent.putExtra("descrizione", descrizione_intervento);
            intent.putExtra("location", lastKnownLocationFix);
            // The result comes back to this activity with request code RESULT_FINE_LAVORO_FIRMA.
            startActivityForResult(intent, RESULT_FINE_LAVORO_FIRMA);
        } catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Lets the user pick the target customer of a new commission. Each search runs CLIENTI_FIND on
     * a worker thread, and picking a result creates a commission call for cliente with the picked
     * customer's id.
     */
    private void NuovaCommissione(Cliente cliente, Location loc){
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflated into the activity's list_root view group, used here as the layout parent.
            View layout = inflater.inflate(R.layout.list_commissioni_clienti, (ViewGroup) findViewById(R.id.list_root));
            EditText txt_ricerca = (EditText) layout.findViewById(R.id.txt_ricerca);
            Button btn_ricerca = (Button) layout.findViewById(R.id.btn_ricerca);
            // Each tap starts a new search thread with the current text.
            btn_ricerca.setOnClickListener(v -> {
                String filtro = txt_ricerca.getText().toString();
                // The thread's fields hold the progress dialog and results, so the lambdas below
                // can use them.
                new Thread(){

                    ProgressDialog l_progress;
                    ArrayList<Cliente> l_array = new ArrayList<Cliente>();

                    @Override
                    public void run() {
                        try {
                            // runOnUiThread from a worker posts to the main queue in order, so the
                            // progress dialog is shown before the finally block's cancel runs.
                            runOnUiThread(() -> {
                                l_progress = ProgressDialog.show(context, "", "Ricerca cliente in corso...");
                            });
                            // Network call on the worker thread. It returns an empty list when
                            // there is no connection.
                            l_array = CLIENTI_FIND(filtro);
                            if (l_array.size() > 0){
                                runOnUiThread(() -> {
                                    ListView listview = (ListView) layout.findViewById(R.id.list);
                                    listview.setVisibility(View.VISIBLE);
                                    listview.setAdapter(new CustomAdapterClienti(context, R.layout.list_clienti, l_array));
                                    // The item click fires on the UI thread.
                                    listview.setOnItemClickListener((adapter_view, view1, position, id) -> {
                                        Cliente item = (Cliente) adapter_view.getItemAtPosition(position);
                                        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                                        // This pattern has a plain space between date and time.
                                        // CHIAMATE_NEW_CHIAMATA replaces spaces with "%20" before
                                        // sending.
                                        new NuovaChiamataThread(
                                                cliente.ID,
                                                format.format(System.currentTimeMillis()),
                                                "",
                                                PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", ""),
                                                String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore", 0)),
                                                loc,
                                                0,
                                                format.format(System.currentTimeMillis()),
                                                null,
                                                true,
                                                item.ID
                                        ).start();
                                        // Closes the picker after starting the request. The thread
                                        // reports its own result.
                                        l_dialog_cliente_commissione.dismiss();
                                    });
                                });
                            } else {
                                // Toast_Short goes through mHandler, so it can be called from this
                                // worker thread.
                                Toast_Short("Nessun cliente trovato");
                            }
                        }
                        catch (Exception e){
                            Utils.gestioneEccezioni(context, e);
                        }
                        finally {
                            // Always cancels the progress dialog, even after an exception.
                            runOnUiThread(() -> {
                                l_progress.cancel();
                            });
                        }
                    }
                }.start();
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Cliente");
            builder.setNegativeButton("Chiudi", (dialog, which) -> dialog.dismiss());
            builder.setView(layout);
            l_dialog_cliente_commissione = builder.create();
            l_dialog_cliente_commissione.show();
        } catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * First step of a new call: sets the customer and a note to prefill, then asks for the note.
     * The customer is taken from the call, else from cliente, else 0.
     */
    private void NuovaChiamata(Chiamata chiamata, Cliente cliente, Location location){
        try {
            String note;
            int id_cliente;
            // A follow-up call copies the current call's customer and note.
            if (chiamata != null){
                id_cliente = chiamata.ID_Cliente;
                note = chiamata.Note;
            } else {
                note = "";
                if (cliente != null){
                    id_cliente = cliente.ID;
                } else {
                    // With neither call nor customer, the customer id is 0.
                    id_cliente = 0;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Note chiamata");
            EditText txt_note = new EditText(context);
            txt_note.setHint("descrizione");
            txt_note.setLines(4);
            txt_note.setGravity(Gravity.TOP);
            txt_note.setText(note);
            builder.setView(txt_note);
            builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
            // A final copy, because the lambda below needs an effectively final value.
            final int l_id_cliente = id_cliente;
            builder.setPositiveButton("Ok", (dialog, which) -> {
                String l_note = txt_note.getText().toString();
                // The edited note, not the original one, goes on. chiamata is passed through for
                // the end-of-current-call offer.
                NuovaChiamata2(l_id_cliente, l_note, location, chiamata);
            });
            builder.setCancelable(true);
            builder.create().show();
        } catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Second step: a form for date, device and operator. The visible text shows names, and each
     * hint holds the id that is sent.
     */
    private void NuovaChiamata2(int id_cliente, String note, Location location, Chiamata chiamata){
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_nuova_chiamata, (ViewGroup) findViewById(R.id.ll_1));
            // Date only; the time of the new call is always midnight of the chosen day.
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            TextView txt_data = (TextView) layout.findViewById(R.id.txt_data);
            TextView txt_dispositivo = (TextView) layout.findViewById(R.id.txt_dispositivo);
            TextView txt_operatore = (TextView) layout.findViewById(R.id.txt_operatore);
            // Starts at today's date.
            txt_data.setText(format.format(System.currentTimeMillis()));
            // the hint holds the id of the selected device / operator
            txt_dispositivo.setText(PreferenceManager.getDefaultSharedPreferences(context).getString("desc_dispositivo", ""));
            txt_dispositivo.setHint(PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", ""));
            txt_operatore.setText("Seleziona operatore...");
            // Operator hint "0" stays until one is chosen, so the call goes out with operator 0 by
            // default.
            txt_operatore.setHint("0");
            ((Button) layout.findViewById(R.id.btn_data)).setOnClickListener(v -> {
                try {
                    // Parsing the current text first checks it before the picker opens; invalid
                    // text raises ParseException and the picker is not shown.
                    format.parse(txt_data.getText().toString());
                    AlertDialog.Builder builder_data = new AlertDialog.Builder(context);
                    builder_data.setTitle("Data");
                    // A fresh picker starts at today's date, not at the date shown in the field.
                    DatePicker picker = new DatePicker(context);
                    picker.setCalendarViewShown(false);
                    builder_data.setView(picker);
                    builder_data.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
                    builder_data.setPositiveButton("Ok", (dialog, which) -> {
                        try {
                            // getMonth is 0-based, hence +1. Parse then format pads the values, so
                            // day 5 and month index 2 give "5/3/…", which becomes "05/03/…".
                            txt_data.setText(format.format(format.parse(picker.getDayOfMonth() + "/"
                                    + (picker.getMonth() + 1) + "/" + picker.getYear())));
                        } catch (ParseException e2){
                            Utils.gestioneEccezioni(context, e2);
                        } finally {
                            dialog.dismiss();
                        }
                    });
                    builder_data.setCancelable(true);
                    builder_data.create().show();
                } catch (ParseException e1){
                    Utils.gestioneEccezioni(context, e1);
                }
            });
            ((Button) layout.findViewById(R.id.btn_dispositivo)).setOnClickListener(v -> new Thread(){

                // The device list is fetched on a worker thread. dialog_disp is assigned on the UI
                // thread before any item can be clicked.
                Dialog dialog_disp;
                private ProgressDialog progress;
                ArrayList<Dispositivo> l_array_dispositivi = new ArrayList<Dispositivo>();

                @Override
                public void run() {
                    try {
                        runOnUiThread(() -> {
                            progress = ProgressDialog.show(context, "", "Caricamento dispositivi in corso...");
                        });
                        // Empty filter: all devices the server returns for this account.
                        l_array_dispositivi = DISPOSITIVI_GET("");
                        // A placeholder row with id "" keeps the dialog from being empty. Choosing
                        // it sets the device hint to "".
                        if (l_array_dispositivi.size() == 0){
                            l_array_dispositivi.add(new Dispositivo("", "Nessun dispositivo trovato"));
                        }
                        runOnUiThread(() -> {
                            LayoutInflater inflater_disp = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                            View layout_disp = inflater_disp.inflate(R.layout.list_dispositivi, (ViewGroup) findViewById(R.id.list_dispositivi_root));
                            ListView listview = (ListView) layout_disp.findViewById(R.id.listview_dispositivi);
                            listview.setAdapter(new CustomAdapterDispositivi(context, R.layout.list_dispositivi_item, l_array_dispositivi));
                            listview.setOnItemClickListener((adapter_view, view1, position, id) -> {
                                Dispositivo item = (Dispositivo) adapter_view.getItemAtPosition(position);
                                // The click already runs on the UI thread; posting only delays the
                                // update by one step.
                                runOnUiThread(() -> {
                                    txt_dispositivo.setText(item.Desc_dispositivo);
                                    txt_dispositivo.setHint(item.ID_Dispositivo);
                                    dialog_disp.dismiss();
                                });
                            });
                            AlertDialog.Builder builder_disp = new AlertDialog.Builder(context);
                            builder_disp.setTitle("Dispositivo");
                            builder_disp.setNegativeButton("Chiudi", (dialog, which) -> dialog.dismiss());
                            builder_disp.setView(layout_disp);
                            dialog_disp = builder_disp.create();
                            dialog_disp.show();
                            // The progress dialog is cancelled inside the same post, after the
                            // picker is shown.
                            progress.cancel();
                        });
                    } catch (Exception e1){
                        Utils.gestioneEccezioni(context, e1);
                    }
                }
            }.start());
            ((Button) layout.findViewById(R.id.btn_operatore)).setOnClickListener(v -> new Thread(){

                // Operator picker, built like the device picker.
                Dialog dialog_op;
                private ProgressDialog progress;
                ArrayList<Operatore> l_array_operatori = new ArrayList<Operatore>();

                @Override
                public void run() {
                    try {
                        runOnUiThread(() -> {
                            progress = ProgressDialog.show(context, "", "Caricamento operatori in corso...");
                        });
                        // Empty filter: every operator the server returns.
                        l_array_operatori = OPERATORI_GET("");
                        // Placeholder operator with id 0. Choosing it sends operator 0.
                        if (l_array_operatori.size() == 0){
                            l_array_operatori.add(new Operatore(0, "Nessun operatore trovato", 0, ""));
                        }
                        runOnUiThread(() -> {
                            CustomAdapterOperatori adapter = new CustomAdapterOperatori(context, R.layout.list_operatori_item_2, l_array_operatori);
                            LayoutInflater inflater_op = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                            View layout_op = inflater_op.inflate(R.layout.list_operatori, null, false);
                            ListView listview = (ListView) layout_op.findViewById(R.id.listview_operatori);
                            listview.setAdapter(adapter);
                            // The hint gets the numeric id as text, which NuovaChiamataThread
                            // sends as p_ID_Operatore.
                            listview.setOnItemClickListener((adapter_view, view1, position, id) -> {
                                Operatore item = (Operatore) adapter_view.getItemAtPosition(position);
                                runOnUiThread(() -> {
                                    txt_operatore.setText(item.Nome_Operatore);
                                    txt_operatore.setHint(String.valueOf(item.ID_Operatore));
                                    dialog_op.dismiss();
                                });
                            });
                            ((SearchView) layout_op.findViewById(R.id.sv_search)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                                @Override
                                public boolean onQueryTextChange(String newText) {
                                    // The adapter's filter narrows the rows as the user types;
                                    // submit does nothing extra.
                                    adapter.getFilter().filter(newText);
                                    return true;
                                }

                                @Override
                                public boolean onQueryTextSubmit(String query) {
                                    return true;
                                }

                            });
                            AlertDialog.Builder builder_op = new AlertDialog.Builder(context);
                            builder_op.setTitle("Operatore");
                            builder_op.setNegativeButton("Chiudi", (dialog, which) -> dialog.dismiss());
                            builder_op.setView(layout_op);
                            dialog_op = builder_op.create();
                            dialog_op.show();
                            progress.cancel();
                        });
                    } catch (Exception e1){
                        e1.printStackTrace();
                    }
                }
            }.start());
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Dettagli chiamata");
            // Sends the form: the date field plus midnight, the device and operator ids from the
            // hints, start time "0" and no scan.
            builder.setPositiveButton("Inserisci", (dialog, which) -> {
                try {
                    // Same literal "%20" pattern as elsewhere, so the date needs no further
                    // encoding.
                    SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy%20HH:mm:ss", Locale.getDefault());
                    // Argument order: customer, date and time, note, device id, operator id,
                    // location, tipo_richiesta, start time, current call, commission flag,
                    // commission customer.
                    new NuovaChiamataThread(
                            id_cliente,
                            format2.format(format.parse(txt_data.getText().toString())),
                            note,
                            txt_dispositivo.getHint().toString(),
                            txt_operatore.getHint().toString(),
                            location,
                            0,
                            "0",
                            chiamata,
                            false,
                            0
                    ).start();
                } catch (ParseException e1){
                    Utils.gestioneEccezioni(context, e1);
                }
            });
            builder.setNegativeButton("Chiudi", (dialog, which) -> dialog.dismiss());
            builder.setView(layout);
            builder.create().show();
        } catch (Exception e){
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Registers a photo's name, description and lavorazione on the server in a thread. Callers
     * pass the call id, file name, description, lavorazione list and customer id, in that order.
     */
    private void ChiamateSetFoto(int id_chiamata, String filename, String data, String note, int id_cliente){
        new ChiamateSetFotoThread(id_chiamata, filename, data, note, id_cliente).start();
    }

    /**
     * InviaAzione passes filter, latitude, longitude, radius and device id through these
     * parameters, in that order.
     */
    private void RicercaChiamata(String filtro, String azione, String note, int id_chiamata_commissione, String id_cliente){
        new RicercaChiamataThread(filtro, azione, note, id_chiamata_commissione, id_cliente).start();
    }

    /**
     * InviaAzione passes filter, latitude, longitude and radius through these parameters, in that
     * order.
     */
    private void RicercaCliente(String filtro, String azione, String note, int id_chiamata){
        new RicercaClienteThread(filtro, azione, note, id_chiamata).start();
    }

    /**
     * Action menu for a call in progress, opened from the in-execution list. It uses the open-call
     * actions.
     */
    private void AzioneChiamataEsecuzione(Chiamata chiamata){
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.list_azioni,  (ViewGroup) findViewById(R.id.list_azioni_root));
            ListView listview = (ListView) layout.findViewById(R.id.listview_azioni);
            // The adapter clones the list, so later changes to the action list do not affect an
            // open dialog.
            CustomAdapterAzioni adapter = new CustomAdapterAzioni(this.context, R.layout.list_azioni_item, l_array_azioni_chiamate_aperte);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener((adapter_view, view1, position, id) -> {
                Azione item = (Azione) adapter_view.getItemAtPosition(position);
                GestisciAzione(item, chiamata, null);
                // Details (10) keep the menu open so the user can go on; any other action closes
                // it.
                if (item.ID_Azione != 10){
                    dialog_azioni.dismiss();
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Azioni");
            builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });
            builder.setView(layout);
            dialog_azioni = builder.create();
            dialog_azioni.show();
        } catch (Exception e){

        }
    }



    /**
     * Action menu for a call that is not started or not yet assigned (Stato 0 or 1).
     */
    private void AzioneChiamata(final Chiamata  chiamata)
    {try {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View alertLayout = inflater.inflate(R.layout.list_azioni, (ViewGroup) findViewById(R.id.list_azioni_root));

            // CREO LA LISTA DELLE AZIONI
            ListView listview_azioni  =(ListView)alertLayout.findViewById(R.id.listview_azioni);
            // Uses the actions for calls not yet started.
            CustomAdapterAzioni customAdapterAzioni = new CustomAdapterAzioni(context, R.layout.list_azioni_item, l_array_azioni_chiamate);
            listview_azioni.setAdapter(customAdapterAzioni);
            listview_azioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Azione selectedItem = (Azione) parent.getItemAtPosition(position);
                    GestisciAzione(selectedItem, chiamata, null);
                    // Only the details action leaves the menu open.
                    if (selectedItem.ID_Azione != 10){dialog_azioni.dismiss();}
                }
            });


            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Azioni");
            alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.setView(alertLayout );
            dialog_azioni = alert.create();
            dialog_azioni.show();
    }catch (Exception e){
        }
    }

    /**
     * Action menu for a finished call (Stato 3).
     */
    private void AzioneChiamataTerminata(final Chiamata  chiamata)
    {try {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View alertLayout = inflater.inflate(R.layout.list_azioni, (ViewGroup) findViewById(R.id.list_azioni_root));

            // CREO LA LISTA DELLE AZIONI

            ListView listview_azioni  =(ListView)alertLayout.findViewById(R.id.listview_azioni);
            // Uses the actions for finished calls.
            CustomAdapterAzioni customAdapterAzioni = new CustomAdapterAzioni(context, R.layout.list_azioni_item, l_array_azioni_chiamate_terminate);
            listview_azioni.setAdapter(customAdapterAzioni);
            listview_azioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Azione selectedItem = (Azione) parent.getItemAtPosition(position);
                    GestisciAzione(selectedItem, chiamata, null);
                    if (selectedItem.ID_Azione != 10){dialog_azioni.dismiss();}
                }
            });


            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Azioni");
            alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.setView(alertLayout );
            dialog_azioni = alert.create();
            dialog_azioni.show();
    }catch (Exception e){
    }
    }

    // -----------------------------------CLIENTI-----------------------------------


    private void AzioneCliente(final Cliente  cliente)
    {try {
        // Action menu for an ordinary customer. Actions reach GestisciAzione with no call.
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View alertLayout = inflater.inflate(R.layout.list_azioni, (ViewGroup) findViewById(R.id.list_azioni_root));

        // CREO LA LISTA DELLE AZIONI


        ListView listview_azioni  =(ListView)alertLayout.findViewById(R.id.listview_azioni);
        // Uses the customer actions.
        CustomAdapterAzioni customAdapterAzioni = new CustomAdapterAzioni(context, R.layout.list_azioni_item, l_array_azioni_clienti);
        listview_azioni.setAdapter(customAdapterAzioni);
        listview_azioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Azione selectedItem = (Azione) parent.getItemAtPosition(position);
                GestisciAzione(selectedItem, null, cliente);
                // Info Cliente (15) keeps the menu open; the rest close it.
                if (selectedItem.ID_Azione != 15){dialog_azioni.dismiss();}
            }
        });


        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Azioni");
        alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.setView(alertLayout );
        dialog_azioni = alert.create();
        dialog_azioni.show();
    }catch (Exception e){
    }
    }

    //?-----------------------------------COMMISSIONI-----------------------------------

    private void AzioneCommissione(final Cliente  cliente)
    {try {
        // Action menu for a commission (Tipo 2). GestisciAzione sends these to its commission
        // branch.
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View alertLayout = inflater.inflate(R.layout.list_azioni, (ViewGroup) findViewById(R.id.list_azioni_root));

        // CREO LA LISTA DELLE AZIONI


        ListView listview_azioni  =(ListView)alertLayout.findViewById(R.id.listview_azioni);
        // Uses the commission actions.
        CustomAdapterAzioni customAdapterAzioni = new CustomAdapterAzioni(context, R.layout.list_azioni_item, l_array_azioni_commissioni);
        listview_azioni.setAdapter(customAdapterAzioni);
        listview_azioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Azione selectedItem = (Azione) parent.getItemAtPosition(position);
                GestisciAzione(selectedItem, null, cliente);
                // Info Cliente (15) keeps the menu open.
                if (selectedItem.ID_Azione != 15){dialog_azioni.dismiss();}
            }
        });


        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Azioni");
        alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.setView(alertLayout );
        dialog_azioni = alert.create();
        dialog_azioni.show();
    }catch (Exception e){
        }
    }

    //?-----------------------------------MANUTENZIONI-----------------------------------


    private void AzioneManutenzione(final Manutenzione manutenzione)
    {
    // Action menu for a maintenance job, sent through GestioneAzioniManutenzione.
    try {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View alertLayout = inflater.inflate(R.layout.list_azioni, (ViewGroup) findViewById(R.id.list_azioni_root));

            // CREO LA LISTA DELLE AZIONI

            ListView listview_azioni  =(ListView)alertLayout.findViewById(R.id.listview_azioni);
            // Uses the maintenance actions.
            CustomAdapterAzioni customAdapterAzioni = new CustomAdapterAzioni(context, R.layout.list_azioni_item, l_array_azioni_manutenzioni);
            listview_azioni.setAdapter(customAdapterAzioni);
            listview_azioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Azione selectedItem = (Azione) parent.getItemAtPosition(position);
                    GestioneAzioniManutenzione(selectedItem, manutenzione);

                    // Any action other than the info one (17) closes this menu and the maintenance
                    // list dialog.
                    if (selectedItem.ID_Azione != 17){dialog_azioni.dismiss();
                    Dialog_manutenzioni.cancel();

                    }

                }
            });


            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Azioni");
            alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.setView(alertLayout );
            dialog_azioni = alert.create();
            dialog_azioni.show();
    }catch (Exception e){
        }
    }

    /**
     * 17 shows the job details; 18 starts the job on the server in a thread. Other ids do nothing.
     */
    private void GestioneAzioniManutenzione(Azione azione, Manutenzione manutenzione){
    try {
            // Ids match those in the maintenance action list.
            switch (azione.ID_Azione) {

                case 17: info_manutenzione(manutenzione); break;
                case 18: new InizioManutenzioneThread(manutenzione).start(); break;

            }
    }catch (Exception e){
        }
    }

    /**
     * Shows the job's description, type, notes, spare parts and planned date in a dialog.
     */
    private void info_manutenzione(Manutenzione manutenzione){

        try{
            final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View alertLayout = inflater.inflate(R.layout.dialog_info_manutenzioni, (ViewGroup) findViewById(R.id.layout_root));

            TextView txt = (TextView)alertLayout.findViewById(R.id.txt_descrizione);
            txt.setText(manutenzione.Descrizione);

            txt = (TextView)alertLayout.findViewById(R.id.txt_tipo);
            txt.setText(manutenzione.Descrizione_tipo);

            txt = (TextView)alertLayout.findViewById(R.id.txt_note);
            txt.setText(manutenzione.Note);

            txt = (TextView)alertLayout.findViewById(R.id.txt_ricambi);
            txt.setText(manutenzione.Ricambi);

            txt = (TextView)alertLayout.findViewById(R.id.txt_data_programmata);
            txt.setText(manutenzione.Data_programmata);

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Info Manutenzione");
            alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.setView(alertLayout );
            AlertDialog dialog = alert.create();
            dialog.show();

        }
        catch(Exception e1001){
        }
    }


    /**
     * Offers to replace a customer's stored position with the current location, after showing how
     * far apart they are. Without a location it only shows a toast.
     */
    private void AggiornaPosizioneCliente(String coordinate, final int ID_Cliente, String RagioneSociale){
    try {

            // A location is needed for both the distance and the new position.
            if (lastKnownLocationFix != null) {

                // Stored position from the "lat,lon" text. A malformed value ends the method
                // through the catch.
                Location locCliente = new Location("EVO");
                locCliente.setLatitude(Double.valueOf(coordinate.split(",")[0]));
                locCliente.setLongitude(Double.valueOf(coordinate.split(",")[1]));

                // distanceTo gives metres as a float, rounded to the nearest int.
                int intDistanza = Math.round(lastKnownLocationFix.distanceTo(locCliente));
                String strDistanza = "";
                // Under 1000 m it shows metres; otherwise whole kilometres, truncated by integer
                // division, so 850 gives "850m" and 2499 gives "2Km".
                if (intDistanza < 1000) {
                    strDistanza = String.valueOf(intDistanza) + "m";
                } else {
                    strDistanza = String.valueOf(intDistanza / 1000) + "Km";
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Posizione cliente");

                alert.setMessage("La posizione rilevata è distante " + strDistanza + " dalla posizione del cliente." + "\n\n" + "Aggiornare la posizione del cliente con quella rilevata?");

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        // The location is read again when Ok is pressed, so a newer location may
                        // be saved than the one measured.
                        new ClientiSetPosizioneThread(ID_Cliente, String.valueOf(lastKnownLocationFix.getLatitude()), String.valueOf(lastKnownLocationFix.getLongitude())).start();
                    }
                });
                alert.setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = alert.create();
                dialog.show();

            } else {
                // No location yet: nothing to compare with.
                Toast.makeText(context, "Segnale GPS assente",  Toast.LENGTH_LONG).show();
            }
    }catch (Exception e){
        }
    }

    /**
     * Read-only dialog with the call's customer, contacts, operator, dates and notes.
     */
    private void DettagliChiamata(final Chiamata chiamata){
        try{
            final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View alertLayout = inflater.inflate(R.layout.dialog_dettagli_chiamata, (ViewGroup) findViewById(R.id.layout_root_dettagli_chiamata));

            TextView txt = (TextView)alertLayout.findViewById(R.id.txt_dettaglio_chiamata_ragione_sociale);
            txt.setText(chiamata.RagioneSociale);

            txt = (TextView)alertLayout.findViewById(R.id.txt_dettaglio_chiamata_indirizzo);
            txt.setText(chiamata.indirizzo);

            txt = (TextView)alertLayout.findViewById(R.id.txt_dettaglio_chiamata_coordinate);
            txt.setText(chiamata.Coordinate);

            txt = (TextView)alertLayout.findViewById(R.id.txt_telefono);
            txt.setText(chiamata.telefono);

            txt = (TextView)alertLayout.findViewById(R.id.txt_cellulare);
            txt.setText(chiamata.cellulare);

            txt = (TextView)alertLayout.findViewById(R.id.txt_email);
            txt.setText(chiamata.eMail);

            txt = (TextView)alertLayout.findViewById(R.id.txt_operatore);
            txt.setText(chiamata.operatore);

            txt = (TextView)alertLayout.findViewById(R.id.txt_data_richiesta);
            txt.setText(chiamata.data_richiesta);

            txt = (TextView)alertLayout.findViewById(R.id.txt_data_prevista);
            txt.setText(chiamata.Data_prevista);

            txt = (TextView)alertLayout.findViewById(R.id.txt_data_inizio);
            txt.setText(chiamata.data_inizio);

            txt = (TextView)alertLayout.findViewById(R.id.txt_data_fine);
            txt.setText(chiamata.data_fine);

            txt = (TextView)alertLayout.findViewById(R.id.txt_dettaglio_chiamata_note);
            txt.setText(chiamata.Note);

            // PULSANTE MAPPA
            Button btn = ((Button)alertLayout.findViewById(R.id.btn_mappa));
            // The handler builds a location from the call's coordinates.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Location ubicazione_cliente = new Location("EVO");
                    ubicazione_cliente.setLatitude(Double.parseDouble(chiamata.Coordinate.split(",")[0]));
                    ubicazione_cliente.setLongitude(Double.parseDouble(chiamata.Coordinate.split(",")[1]));
                }
            });


            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Dettagli chiamata");
            alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.setView(alertLayout );
            AlertDialog dialog = alert.create();
            dialog.show();

        }
        catch(Exception eee){
        }
    }


    /**
     * Read-only dialog with the customer's data and a button that downloads the ubication photo.
     */
    private void InfoCliente(final Cliente cliente){
        try{
            final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View alertLayout = inflater.inflate(R.layout.dialog_info_cliente, (ViewGroup) findViewById(R.id.layout_root_info_cliente));

            TextView txt = (TextView)alertLayout.findViewById(R.id.txt_ragione_sociale);
            txt.setText(cliente.Ragione_Sociale);

            txt = (TextView)alertLayout.findViewById(R.id.txt_indirizzo);
            txt.setText(cliente.Indirizzo);

            txt = (TextView)alertLayout.findViewById(R.id.txt_coordinate);
            txt.setText(cliente.Coordinate);

            txt = (TextView)alertLayout.findViewById(R.id.txt_telefono);
            txt.setText(cliente.Telefono);

            txt = (TextView)alertLayout.findViewById(R.id.txt_cellulare);
            txt.setText(cliente.Cellulare);

            txt = (TextView)alertLayout.findViewById(R.id.txt_email);
            txt.setText(cliente.eMail);

            //Pulsanti
            Button btn = ((Button)alertLayout.findViewById(R.id.btn_mappa));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Location ubicazione_cliente = new Location("EVO");
                    ubicazione_cliente.setLatitude(Double.parseDouble(cliente.Coordinate.split(",")[0]));
                    ubicazione_cliente.setLongitude(Double.parseDouble(cliente.Coordinate.split(",")[1]));
                }
            });

            // The photo download runs on its own thread and shows the image or a "not present"
            // toast.
            btn = ((Button)alertLayout.findViewById(R.id.btn_foto));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new downloadFotoUbicazioneThread(cliente.ID).start();
                }
            });

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Info cliente");
            alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.setView(alertLayout );
            AlertDialog dialog = alert.create();
            dialog.show();

        }
        catch(Exception e){
        }
    }

    /**
     * Loads an image from a URL into a Drawable. Any Throwable gives null, which the caller treats
     * as no photo.
     */
    private Drawable ImageOperations(Context ctx, String url, String saveFilename) {
        try {
            // fetch returns URLConnection content. For an image over HTTP this is an InputStream,
            // hence the cast.
            InputStream is = (InputStream) this.fetch(url);
            Drawable d = Drawable.createFromStream(is, "src");
            return d;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Blocking network read; callers must be on a worker thread.
     */
    public Object fetch(String address) throws IOException {
        URL url = new URL(address);
        Object content = url.getContent();
        return content;
    }

    //--------------- GPS - POSIZIONI ----------------------------------------------------------


    /** Verifica la validità delle informazioni di posizione
     e notifica coordinate, accuratezza e perdita del segnale tramite mHandler
     ------------------------
     lat = latitudine in locLocation
     lon = longitudine in locLocation
     */
    private void testLocation(Location locLocation, int v_gps_life_time_cont) {
        try{
            if(locLocation!=null){
                coordinata_valida = true;
                // Rounds to five decimals for display, so 45.1234567 becomes 45.12346.
                double lat = round5Decimals(locLocation.getLatitude());
                double lon= round5Decimals(locLocation.getLongitude());

                // Any valid location resets the counter, whatever its accuracy.
                v_cont_invalid_gps = 1;

                // Accuracy is in metres. Below 16 m the "lat,lon" text goes out as GPS_VALID,
                // otherwise as GPS_INVALID.
                if (locLocation.getAccuracy() < 16){

                    mHandler.obtainMessage(GPS_VALID, 0, 0, String.valueOf(lat)+","+String.valueOf(lon)).sendToTarget();
                }else{

                    mHandler.obtainMessage(GPS_INVALID, 0, 0, String.valueOf(lat)+","+String.valueOf(lon)).sendToTarget();
                }

                // Stampo accuratezza
                if (locLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {

                    // Accuracy truncated to whole metres, so 7.9 becomes "7m".
                    mHandler.obtainMessage(GPS_PREC, 0, 0, Integer.toString((int)locLocation.getAccuracy())+"m").sendToTarget();
                }else{

                    // arg1 1 marks a non-GPS provider, shown as "GSM".
                    mHandler.obtainMessage(GPS_PREC, 1, 0, Integer.toString((int)locLocation.getAccuracy())+"m").sendToTarget();
                }

                // Above 60 seconds without a signal, for example 75, this sends "Segnale GPS perso
                // da 75 secondi.", which replaces the valid or invalid text.
                if(v_gps_life_time_cont > 60){
                    mHandler.obtainMessage(GPS_LOST, 0,0, "Segnale GPS perso da " + String.valueOf(v_gps_life_time_cont)+" secondi.").sendToTarget();
                }
            }else{
                // With no location, GPS_NO_SIGNAL is followed by GPS_PREC with arg1 2 and empty
                // text, in that order.
                coordinata_valida = false;

                // Se non rilevato nessun segnale gps
                mHandler.obtainMessage(GPS_NO_SIGNAL, 0, 0).sendToTarget();

                // Segnale Accuratezza nullo
                mHandler.obtainMessage(GPS_PREC, 2, 0, "").sendToTarget();
            }
        } catch (Exception e){
            logTxt("testLocation: "+e.toString());
        }
    }

    // MESSAGGI

    public void btn_messaggi_Click(View v) throws Exception {

        Utils.launchEvoMessenger(context);
    }

    /**
     * Sets the title to the operator name from preferences when "Richiesta_Operatore" is on. It is
     * posted to the UI thread so callers on any thread can use it.
     */
    private void VisualizzaOperatore() {try{
        runOnUiThread(() -> {
            // The name is read when the post runs, not when the method is called.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Richiesta_Operatore", false) == true) {
                this.setTitle(PreferenceManager.getDefaultSharedPreferences(context).getString("Nome_Operatore", ""));
            }
        });
        }catch (Exception e){
        logTxt("VisualizzaOperatore: "+e.toString());
    }
    }

    /**
     * Only broadcasts a request to send offline census reports; this screen does not do the
     * sending.
     */
    private void TrasmettiRapportiniOffline() {try{
        Intent intent = new Intent();

        intent.setAction("it.torrilia.evotracker_gps.TX_CENS_OFFLINE");
        sendBroadcast(intent);
        }catch (Exception e){
        logTxt("TrasmettiRapportiniOffline: "+e.toString());
    }
    }


    /**
     * Works out every button state from preferences and the selected planning, then redraws the
     * pager.
     */
    public void gestione_pulsanti() {try{

            // The planning button is on (3) only while a planning is selected.
            if(pianificazione_selezionata == null){
                btn_pianificazioni_state = 1;
            }else{
                btn_pianificazioni_state = 3;
            }

            // Tracking module off: the button is disabled (2) and the saved state is ignored.
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_tracking", false) == false){ // DISABILITO PULSANTI
                btn_tracking_state = 2;
            }else{ // ABILITO PULSANTI E IMPOSTO LO STATO CORRETTO
                // Restores the saved tracking state and sets tracking again to match it, so the
                // device matches the button after a restart.
                stato_tracking = PreferenceManager.getDefaultSharedPreferences(context).getInt("stato_tracking", 0); // RECUPERO STATO SALVATO
                switch (stato_tracking){
                    case 0:
                        btn_tracking_state = 1;
                        Utils.Tracking(context,false); // DISATTIVO LA LETTURA DELLE POSIZIONI
                        break;
                    case 1:
                        btn_tracking_state = 3;
                        Utils.Tracking(context,true); // ATTIVO LA LETTURA DELLE POSIZIONI
                        break;
                    // At-work state (2) only lights the button; Utils.Tracking is not called
                    // again.
                    case 2: btn_tracking_state = 3; break;
                }
            }

            // Notification button: disabled without the module, otherwise shown in the generic
            // state.
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_notifiche", false) == false){ // DISABILITO PULSANTI
                btn_notifiche_state = 2;
            }else{ // ABILITO PULSANTI E IMPOSTO LO STATO CORRETTO
                btn_notifiche_state = 1;
            }

            // The distance button is on (3) while "calcolo_percorso_chiamata" is true, which is
            // also the default.
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("calcolo_percorso_chiamata", true) == false){ // DISABILITO PULSANTI
                btn_km_state = 1;
            }else{ // ABILITO PULSANTI E IMPOSTO LO STATO CORRETTO
                btn_km_state = 3;
            }
            // Commission button always shows the generic state.
            btn_commissioni_state = 1;

            // Must come last, so the pager is rebuilt with all the states set above.
            UpdateViewPager();
    }catch (Exception e){
        logTxt("gestione_pulsanti:" + e.toString());
    }
    }

	/**
	 * Tracking button. Each state offers the next steps in a single-choice dialog: off to
	 * tracking, tracking to off or at work, at work back to tracking with an end-of-work event.
	 */
	public void btn_tracker_Click(android.view.View view) throws Exception{
		try {
			final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			// The switch uses the field, kept in step with the "stato_tracking" preference by the
			// dialog handlers below.
			switch(stato_tracking){
			case 0: // da spento a acceso
				// Tracking can start only once a valid location has been seen; otherwise a warning
				// is shown.
				if(coordinata_valida){				
					final String[] items = new String [] { "Attiva Tracking" };  
					// events maps the chosen row to the new state, so row 0 gives state 1.
					final int[] events = new int[] {1};
					AlertDialog.Builder ad = new AlertDialog.Builder(context);
					ad.setCancelable(true);
					ad.setTitle("Tracking");
					ad.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The state changes as soon as a row is picked.
							stato_tracking = events[which];
							if(stato_tracking == 1){
								editor.putBoolean("GPS_tracking_enable", true);
								editor.putInt("stato_tracking", stato_tracking);
								// commit() writes at once, so gestione_pulsanti reads the new
								// state even if the process stops.
								editor.commit();

								Utils.Tracking(context, true);
								// Broadcasts "it.torrilia.SENTINEL" after the tracking change.
								Sentinel();
								btn_tracking_state = 3;

								UpdateViewPager();
							}
							UpdateViewPager();

						}
					});
					ad.setPositiveButton("Annulla", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
						}

					});
					AlertDialog alert = ad.create();
					alert.show();
				}else{
					AvvisoSegnaleGPS();
				}
				break;
			case 1: // da acceso a in lavoro
				// Rows map through events4: "Disattiva Tracking" to 0, "Inizio Lavoro" to 2.
				final String[] items4 = new String [] { "Disattiva Tracking", "Inizio Lavoro" };
				final int[] events4 = new int[] {0,2};
				AlertDialog.Builder ad4 = new AlertDialog.Builder(context);
				ad4.setCancelable(true);
				ad4.setTitle("Tracking");
				ad4.setSingleChoiceItems(items4, -1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						stato_tracking = events4[which];
						// The new state picks the action.
						switch(stato_tracking){
						case 0: //spento
							editor.putBoolean("GPS_tracking_enable", false);
							editor.putInt("stato_tracking", stato_tracking);
							editor.commit();

							Utils.Tracking(context, false);
							Sentinel();
							btn_tracking_state = 1;
							break;
						// At work keeps tracking on and records a start-of-work event with the
						// current location.
						case 2: //in lavoro
							btn_tracking_state = 3;
							editor.putInt("stato_tracking", stato_tracking);
							editor.commit();

							// messaggio 30 (intenti), evento 17: inizio lavoro
							mHandler.obtainMessage(INVIA_EVENTO,0,evento_inizio_lavoro,"").sendToTarget();
							break;
						}
						UpdateViewPager();
					}
				});
				ad4.setPositiveButton("Annulla", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}

				});
				AlertDialog alert4 = ad4.create();
				alert4.show();
				break;
			case 2: // da in lavoro a fine lavoro
				// The only row maps to state 1, back to plain tracking, while an end-of-work event
				// is recorded.
				final String[] items2 = new String [] { "Fine Lavoro" };  
				final int[] events2 = new int[] {1};
				AlertDialog.Builder ad2 = new AlertDialog.Builder(context);
				ad2.setCancelable(true);
				ad2.setTitle("Tracking");
				ad2.setSingleChoiceItems(items2, -1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						stato_tracking = events2[which];
						// Only the single row can lead here, so this check always passes when a
						// row is picked.
						if(stato_tracking == 1){								
							editor.putInt("stato_tracking", stato_tracking);
							editor.commit();
							btn_tracking_state = 3;

							// messaggio 30 (intenti), evento 18: fine lavoro
							mHandler.obtainMessage(INVIA_EVENTO,0,evento_fine_lavoro,"").sendToTarget();

						}
						UpdateViewPager();						
					}
				});
				ad2.setPositiveButton("Annulla", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}

				});
				AlertDialog alert2 = ad2.create();
				alert2.show();
				break;
			}

		} catch (Exception e) {
			logTxt("btn_tracker_Click:"+ e.toString()); 
		}
	}

	/**
	 * Loads the plannings on a worker thread and shows them for selection.
	 */
	public void btn_pianificazioni_Click(android.view.View view) throws Exception{
		try {
			RiceviListaPianificazioniThread piani = new RiceviListaPianificazioniThread();
			piani.start();
		} catch (Exception e) {
			logTxt("btn_pianificazioni_Click - "+ e.toString());
		}
	}

	/**
	 * Opens the customer or call search dialog.
	 */
	public void btn_azioni_Click(android.view.View view) throws Exception{
		try {
			InviaAzione();
		} catch (Exception e) {
			logTxt("btn_azioni_Click - "+ e.toString());
		}
	}

	/**
	 * Reloads the main list at once.
	 */
	public void btn_refresh_Click(android.view.View view){
		try {
			AggiornaUbicazioniMain();
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e); 
		}
	}

	/**
	 * The census screen needs a location, unless debug is on.
	 */
	public void btn_geo_cliente_Click(android.view.View view){
		try {
			// Without a valid location, only a warning is shown.
			if(coordinata_valida || debug){
				Censimento();
			}else{
				AvvisoSegnaleGPS();
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Lets the user search customers by text and start a fuel delivery for the chosen one.
	 */
	public void btn_carburante_Click(android.view.View view){
		try {		
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated into the activity's list_root view group, used here as the layout parent.
			View dialog_ricerca = li.inflate(R.layout.dialog_ricerca_ubicazione, (ViewGroup) findViewById(R.id.list_root));

			final ListView listView1 = (ListView) dialog_ricerca.findViewById(R.id.listView1);
	    	final EditText filtro = (EditText) dialog_ricerca.findViewById(R.id.txt_ricerca);
	    	Button btn_ricerca = (Button) dialog_ricerca.findViewById(R.id.btn_ricerca);
	    	btn_ricerca.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hides the keyboard so the results list is not covered.
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(filtro.getWindowToken(), 0);

					final String stringa = filtro.getText().toString();

					// Each search runs on its own thread with the text from the moment of the tap.
					new Thread() {
						ArrayList<Cliente> array_clienti;
		    			ProgressDialog progress;
						public void run() {
							try {
								runOnUiThread(new Runnable() {
		    						public void run() {
		         				       progress = ProgressDialog.show(context, "", "Caricamento...");
		    						}
		    					});
								// Text search only: no position and radius 0. true asks the server
								// for fuel status. Operator id and the
								// "Visualizza_Ubicazioni_Associate" mode are sent as well; the
								// mode preference must hold an integer.
								array_clienti = CLIENTI_GET_ZONA(stringa, "", "", 0, true, PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore", 0), Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("Visualizza_Ubicazioni_Associate", "0")));
	        					runOnUiThread(new Runnable() {
		    						public void run() {
		    							listView1.setAdapter(new CustomAdapterClienti(context, R.layout.list_clienti_item, array_clienti));
		    							listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    								@Override
		    								public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		    									Cliente cliente = (Cliente) parent.getItemAtPosition(position);
		    									// Placeholder call with id 0 that carries the
		    									// customer into the fuel screen.
		    									Chiamata chiamata = new Chiamata(0, cliente.ID,cliente.Ragione_Sociale, 0, cliente.Indirizzo, cliente.Coordinate, "", 0, 0, "", "", "", "", "", "", "", "", "", "", false, false, false, false, "", "", 0, false, "");
		    									start_consegna_carburante_activity(chiamata);
		    									// Closes the search once the delivery screen is
		    									// started.
		    									dialog_carburante.dismiss();
		    								}
		    			    			});
		    						}
		    					});
								} catch (Exception e) {
									Utils.gestioneEccezioni(context, e);
								} finally {
									// The progress dialog is cancelled even if the search failed.
									runOnUiThread(new Runnable() {
			    						public void run() {
			    							progress.cancel();
			    						}
			    					});
								}
		    				}
					}.start();
				}
			});
	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Destinatario Carburante");
			builder.setView(dialog_ricerca);
			dialog_carburante = builder.create();
	    	dialog_carburante.show();

		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Records a deviation from the planned route. It asks for confirmation, then for notes, then
	 * sends the current location in a thread. Without a connection nothing happens.
	 */
	private void deviazione(final int id_chiamata){
		try {
			// No toast on failure here. The check silently skips the dialogs.
			if(checkNetwork()){
				AlertDialog.Builder builder4 = new AlertDialog.Builder(context);
				builder4.setTitle("Deviazione");
				builder4.setMessage("Effettuare una deviazione?");
				builder4.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						AlertDialog.Builder builder5 = new AlertDialog.Builder(context);
						builder5.setTitle("Deviazione - Note");  
						final EditText input2 = new EditText(context);  
						input2.setHint("Note");
						// Focus request so the user can type at once.
						input2.requestFocus();
						input2.setLines(4);
						input2.setGravity(Gravity.TOP);
						builder5.setView(input2);	
						builder5.setPositiveButton("Ok", new DialogInterface.OnClickListener() {  
			            @Override  
			            public void onClick(DialogInterface dialog, int which) {  
			            	dialog.dismiss();
			            	// DeviazioneThread reads the location itself when it runs, not here.
			            	new DeviazioneThread(input2.getText().toString(), id_chiamata).start();
			            }  
			        });  
					builder5.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {  
					    public void onClick(DialogInterface dialog, int which) {  
					        dialog.dismiss();  
					    }  
					});  
					AlertDialog alert4 = builder5.create();
					alert4.show();
					}
				});	
				builder4.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {  
				    public void onClick(DialogInterface dialog, int which) {  
				        dialog.dismiss();  
				    }  
				});  
				AlertDialog alert3 = builder4.create();					
				alert3.show();
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Turns the distance calculation on or off. The preference is also sent as
	 * p_controllo_distanza with new calls, starts and deliveries.
	 */
	public void btn_calcolo_percorso_Click(android.view.View view){
		try {
			SharedPreferences preferenze = PreferenceManager.getDefaultSharedPreferences(context);
			final SharedPreferences.Editor editor = preferenze.edit();

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Calcolo percorso");
			// The current setting is shown in the question; true is the default when never set.
			builder.setMessage("Calcolo distanza: "+ (preferenze.getBoolean("calcolo_percorso_chiamata", true)? "Attivo" : "Non attivo") +"\nCalcolare la distanza percorsa per la prossima chiamata?");
			builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Yes sets the preference and the button to on (3).
					editor.putBoolean("calcolo_percorso_chiamata", true);
					editor.commit();
					dialog.dismiss();
					btn_km_state = 3;
					UpdateViewPager();
				}
			});
			builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// No sets it off and the button to the generic state (1).
					editor.putBoolean("calcolo_percorso_chiamata", false);
					editor.commit();
					dialog.dismiss();
					btn_km_state = 1;
					UpdateViewPager();
				}
			});
			builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {  
					dialog.dismiss();  
				}  
			});
			AlertDialog alert_attiva = builder.create();
			alert_attiva.show();

		} catch (Exception e) {
			logTxt("btn_calcolo_percorso_Click - "+ e.toString());
		}
	}

	/**
	 * Opens the census screen with the current location; without one it only shows a toast.
	 */
	protected void Censimento() {
		try {
			// The location object is passed as a Parcelable extra.
			if(lastKnownLocationFix!=null){
				Intent cens = new Intent (context, Censimento_main.class);
				cens.putExtra("location",lastKnownLocationFix ); 
				// Request code 0 is not handled in onActivityResult, so the result is ignored.
				startActivityForResult(cens, 0);
			}else{
				Toast_Short("Segnale GPS assente");
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Reloads the main list on a new thread when there is a connection, or shows the no-connection
	 * toast. It is called from the UI thread and from the refresh timer's thread.
	 */
	private void AggiornaUbicazioniMain() {
		// Checked before starting the thread, so offline nothing is cleared on screen.
		if(checkNetwork()){
			new AggiornaListaUbicazioni().start();
		}else{
			ToastConnessione();
		}
	}

	/**
	 * Broadcasts "it.torrilia.SENTINEL" with no extras.
	 */
	private void Sentinel(){
		Intent s = new Intent( ) ;  
		s.setAction ( "it.torrilia.SENTINEL" ) ;  
		sendBroadcast ( s ) ;
	}

	// Scarica dal web service le chiamate collegate alla pianificazione indicata.
	public ArrayList<Chiamata> CHIAMATE_GET_P(int idPianificazione, boolean escludi_chiamate_esecuzione) {
		// Returns the calls of one planning, or an empty list. A failure while reading keeps the
		// calls parsed so far.
		String uri;

		ArrayList<Chiamata> listaChiamate = new ArrayList<Chiamata>();
		try {
			if (this.checkNetwork() == false) {
				this.ToastConnessione();
			} else {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this.context);

				uri = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
				// Username and password are sent empty. Each value goes in raw; only spaces and
				// newlines are escaped below.
				String uriRichiesta = uri + "PIANIFICAZIONI_GET?" + "p_Cliente="
						+ settings.getString("id_cliente", "") + "&" +
						"p_Username=&p_Password=&" +
						"p_ID_Dispositivo="+
						settings.getString("id_dispositivo", "") + "&" +
						"p_ID_Pianificazione=" + String.valueOf(idPianificazione) + "&" +
						"p_escludi_chiamate_esecuzione=" + (escludi_chiamate_esecuzione ? "true" : "false") + "&";

				HttpURLConnection urlConnection = null;
				try {

					// Only spaces and newlines are escaped, to "%20" and "%0d".
					String encodedUrlString = uriRichiesta.replace(" ", "%20").
							replace(String.valueOf('\n'),"%0d");
					URL url_ = new URL(encodedUrlString);

					urlConnection = (HttpURLConnection) url_.openConnection();
					urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
					urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoOutput(false);
					urlConnection.setDoInput(true);
					urlConnection.connect();

					DocumentBuilder db = DocumentBuilderFactory.newInstance()
							.newDocumentBuilder();
					InputStream inStr = urlConnection.getInputStream();
					Document doc = db.parse(inStr);

					// A reply with no NewDataSet element means no calls, so an empty list is
					// returned.
					if (doc.getElementsByTagName("NewDataSet").item(0) == null) {
						return listaChiamate;
					}

					// Only direct CHIAMATE children of the first NewDataSet are read.
					NodeList nodes = doc.getElementsByTagName("NewDataSet")
							.item(0).getChildNodes();

					// leggi i risultati:

					for (int j = 0; j < nodes.getLength(); j++) {

						// Each record starts from fresh defaults, so missing fields never carry
						// over from the previous record.
						if (nodes.item(j).getNodeName().equals("CHIAMATE")) {

							String coordinate="";
							String ragioneSociale="";
							String descrizioneRichiesta="";
							String dataRichiesta="";
							String dataPrevista="";
							String dataEsecuzione="";
							String dataTermine="";
							String nomeOperatore="";
							String telefono="-";
							String cellulare="-";
							String email="-";
							String idDispositivoPrevisto="";
							String descrizione="";
							String indirizzoAlternativo="";
							String indirizzo="";
							int idCliente=0;
							int statoChiamata=0;
							int idPianificazioneC=0;
							int idChiamata=0;
							boolean commissione=false;
							boolean manutenzione=false;
							boolean flagAlternativo=false;
							// Fields without a hasChildNodes check (ID, ID_Cliente,
							// Ragione_Sociale, Coordinate, ID_Pianificazione, Stato_Chiamata and
							// the dates) must not be empty; an empty one throws and ends the
							// reading.
							NodeList list=nodes.item(j).getChildNodes();
							for (int k = 0; k < list.getLength(); k++) {

								if (list.item(k).getNodeName().equals("ID")) {

									// ID parses as an int; a non-numeric value throws.
									idChiamata = Integer.parseInt(list.item(k)
											.getFirstChild().getNodeValue());

								} else if (list.item(k).getNodeName()
										.equals("ID_Cliente")) {
									idCliente = Integer.parseInt(list.item(k)
											.getFirstChild().getNodeValue());
								} else if (list.item(k).getNodeName()
										.equals("Ragione_Sociale")) {

									ragioneSociale = list.item(k)
											.getFirstChild().getNodeValue();
								} else if (list.item(k).getNodeName()
										.equals("Indirizzo")) {
									// Optional text fields keep their default when the element is
									// empty.
									if(list.item(k)
											.hasChildNodes()){
									indirizzo = list.item(k).getFirstChild()
											.getNodeValue();
									}
								}  else if (list.item(k).getNodeName()
										.equals("Coordinate")) {

									// Coordinate is kept as the raw "lat,lon" text that the action
									// handlers split.
									coordinate = list.item(k).getFirstChild().getNodeValue();

								} else if (list.item(k).getNodeName()
										.equals("Descrizione_Richiesta")) {
									if(list.item(k)
											.hasChildNodes()){
									descrizioneRichiesta = list.item(k)
											.getFirstChild().getNodeValue();
									}

								}  else if (list.item(k).getNodeName()
										.equals("Nome_Operatore")) {
									if(list.item(k).hasChildNodes()){
									nomeOperatore = list.item(k).getFirstChild().getNodeValue();
									}
								} else if (list.item(k).getNodeName()
										.equals("ID_Pianificazione")) {

									idPianificazioneC = Integer.parseInt(list
											.item(k).getFirstChild()
											.getNodeValue());

								} else if (list.item(k).getNodeName()
										.equals("Stato_Chiamata")) {
									statoChiamata = Integer.parseInt(list
											.item(k).getFirstChild()
											.getNodeValue());
								} else if (list.item(k).getNodeName()
										.equals("Data_Esecuzione")) {

									// Server dates look like "yyyy-MM-ddTHH:mm:ss+hh:mm".
									// Everything from "+" on is cut, "T" becomes a space, and the
									// rest is reformatted as dd/MM/yyyy HH:mm.
									String data_esecuzione_ = list.item(k)
											.getFirstChild().getNodeValue();
									// A date with no "+" makes indexOf return -1 and substring
									// throw, which ends the reading with the calls read so far.
									dataEsecuzione = new SimpleDateFormat(
											"dd/MM/yyyy HH:mm")
											.format(new SimpleDateFormat(
											// yyyy-MM-ddThh:mm:ss
													"yyyy-MM-dd HH:mm:ss")
													.parse(data_esecuzione_
															.substring(0,
																	data_esecuzione_.indexOf("+")).replace("T"," ")));

								} else if (list.item(k).getNodeName()
										.equals("Data_Termine")) {

									String data_termine_ = list.item(k)
											.getFirstChild().getNodeValue();
									dataTermine = new SimpleDateFormat(
											"dd/MM/yyyy HH:mm")
											.format(new SimpleDateFormat(
													"yyyy-MM-dd HH:mm:ss")
													.parse(data_termine_.substring(0,
															data_termine_.indexOf("+")).replace("T"," ")));

								} else if (list.item(k).getNodeName()
										.equals("Data_Richiesta")) {
									String data_richiesta_ = list.item(k)
											.getFirstChild().getNodeValue();
									dataRichiesta = new SimpleDateFormat(
											"dd/MM/yyyy HH:mm")
											.format(new SimpleDateFormat(
													"yyyy-MM-dd HH:mm:ss")
													.parse(data_richiesta_.substring(0,
															data_richiesta_.indexOf("+")).replace("T"," ")));

								} else if (list.item(k).getNodeName()
										.equals("Data_Prevista")) {
									String data_prevista_ = list.item(k)
											.getFirstChild().getNodeValue();
									dataPrevista = new SimpleDateFormat(
											"dd/MM/yyyy HH:mm")
											.format(new SimpleDateFormat(
													"yyyy-MM-dd HH:mm:ss")
													.parse(data_prevista_.substring(0,
															data_prevista_.indexOf("+")).replace("T"," ")));
								} else if (list.item(k).getNodeName()
										.equals("Telefono")) {
									if (list.item(k).hasChildNodes()){
									telefono = list.item(k).getFirstChild()
											.getNodeValue();

									}
								} else if (list.item(k).getNodeName()
										.equals("Cellulare")) {

									if (list.item(k).hasChildNodes()){
									cellulare = list.item(k).getFirstChild()
											.getNodeValue();
									}
								} else if (list.item(k).getNodeName()
										.equals("eMail")) {

									if (list.item(k).hasChildNodes()){
									email = list.item(k).getFirstChild()
											.getNodeValue();

									}
								} else if (list.item(k).getNodeName()
										.equals("ID_Dispositivo_Previsto")) {
									if (list.item(k).hasChildNodes()){
										idDispositivoPrevisto = list.item(k).getFirstChild()
												.getNodeValue();
									}
								} else if (list.item(k).getNodeName()
										.equals("Descrizione")) {
									if (list.item(k).hasChildNodes()){
									descrizione = list.item(k).getFirstChild()
											.getNodeValue();

									}
								} else if (list.item(k).getNodeName()
										.equals("Commissione")) {

									// Only the exact text "true" counts as true.
									if (list.item(k).hasChildNodes()){
									commissione = list.item(k).getFirstChild()
											.getNodeValue().equals("true") ? true : false;
									}

								} else if (list.item(k).getNodeName()
										.equals("Manutenzione")) {

									if (list.item(k).hasChildNodes()){
									manutenzione = list.item(k).getFirstChild()
											.getNodeValue().equals("true") ? true : false;
									}

								} else if (list.item(k).getNodeName()
										.equals("Indirizzo_Alternativo")) {

									if (list.item(k).hasChildNodes()) {
										indirizzoAlternativo = list.item(k).getFirstChild()
												.getNodeValue();
									}
								} else if (list.item(k).getNodeName()
										.equals("Flag_Alternativo")) {

									if (list.item(k).hasChildNodes()){
									flagAlternativo = list.item(k).getFirstChild()
											.getNodeValue().equals("true") ? true : false;
									}


								}

							}
							// Records without a positive ID are dropped.
							if (idChiamata > 0) {
								listaChiamate.add(new Chiamata(idChiamata,
										idCliente, ragioneSociale,
										R.drawable.cliente,
										indirizzo, coordinate,
										descrizioneRichiesta,
										idPianificazioneC, statoChiamata,
										dataRichiesta, dataPrevista,
										dataEsecuzione, dataTermine,
										nomeOperatore, telefono, cellulare,
										email, idDispositivoPrevisto,
										descrizione,
										commissione,
										manutenzione, false, false, "", "",
										0, flagAlternativo,indirizzoAlternativo));
							}

						}
					}

				} catch (Exception ex) {

					// Read errors are logged and the partial list is returned.
					String messaggio = "Map_activity.GetChiamate: "
							+ ex.toString();

					this.logTxt(messaggio);

				}

			}
		} catch (Exception e) {

			logTxt("Map_activity.GetChiamate: " + e.toString());

			// An error outside the read empties the list.
			listaChiamate.clear();

		} finally {
			// Returning from finally means whatever is in listaChiamate at this point is returned
			// in every case.
			return listaChiamate;
		}
	}

	// Registra una nuova chiamata sul web service e restituisce la risposta del server.
	public String CHIAMATE_NEW_CHIAMATA(int id_cliente_chiamata,
			String dataOra, String descrizione, String idDispositivo_old,  String idOperatore, boolean sentinel_stato,
			int sentinel_distanza, int sentinel_precisione, int sentinel_tempo_invalid,
			String latitudine, String longitudine, String dataorainizio,
			boolean invia_SMS, boolean commissione, int id_Cliente_Commissione) {
		// Creates a call on the server. It returns the server's text (NuovaChiamataThread treats
		// an integer as the new call id), an exception's text on failure, or "" when offline.
		String ret = "";
		String uri;
		String uriRichiesta;
		HttpURLConnection urlConnection = null;
		InputStream inStr = null;
		SharedPreferences settings = null;
		try{
		// Offline: only a toast, and the empty result shows no id.
		if (this.checkNetwork() == false) {

			this.ToastConnessione();

		} else {

			settings = PreferenceManager.getDefaultSharedPreferences(context);

			uri = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
			// The description is URL-encoded in UTF-8, with "+" then "%0A" replaced: "a b\nc"
			// becomes "a%20b%0dc". The other values go in raw.
			uriRichiesta = uri + "CHIAMATE_NEW_CHIAMATA_7?" +
					"p_Cliente=" + settings.getString("id_cliente", "") + "&" +
					"p_Username=&p_Password=&" +
					"p_ID_Cliente_Chiamata=" + String.valueOf(id_cliente_chiamata) + "&" +
					"p_ID_Dispositivo=" + idDispositivo_old + "&" +
					"p_ID_Operatore=" + idOperatore + "&" +
					"p_DataOra=" + dataOra + "&" + 
					"p_Descrizione=" + URLEncoder.encode(String.valueOf(descrizione), "UTF-8").replace("+", "%20").replace("%0A", "%0d") + "&" + 
					"p_sentinel_stato="+ String.valueOf(sentinel_stato)+"&" +
					"p_sentinel_distanza="+ String.valueOf(sentinel_distanza)+"&" +
					"p_sentinel_precisione="+ String.valueOf(sentinel_precisione)+"&" +
					"p_sentinel_tempo_invalid="+ String.valueOf(sentinel_tempo_invalid)+"&" +
					"p_latitudine="+ latitudine+"&" +
					"p_longitudine="+ longitudine+"&" +
					"p_dataorainizio="+ dataorainizio+ "&" +
					"p_controllo_distanza=" + String.valueOf(settings.getBoolean("calcolo_percorso_chiamata", true)) + "&" +
					"p_Invia_SMS=" + String.valueOf(invia_SMS) + "&" +
					"p_Commissione=" + String.valueOf(commissione) + "&" +
					"p_ID_Cliente_Commissione=" + String.valueOf(id_Cliente_Commissione) + "&" 
					+ "p_Lista_Operatori=";

			try {

				// Escapes any spaces still left, for example in the date from NuovaCommissione.
				String encodedUrlString = uriRichiesta.replace(" ", "%20").replace(String.valueOf('\n'), "%0d");
				URL url_ = new URL(encodedUrlString);
				urlConnection = (HttpURLConnection) url_.openConnection();
				urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
				urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.setDoInput(true);
				urlConnection.connect();

				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

				inStr = urlConnection.getInputStream();

				Document doc = db.parse(inStr);

				// The reply is the text of the root element's first child.
				ret = doc.getFirstChild().getFirstChild().getNodeValue().toString();

			} catch (Exception ex) {
				String messaggio = "NewChiamata:" + ex.toString();

				this.logTxt(messaggio);
				// On failure the exception text is returned, which the thread then shows.
				ret = ex.toString();
			}
		}

	} catch (Exception e) {						

		String messaggio = "NewChiamata:" + e.toString();
		this.logTxt(messaggio);

		ret = e.toString();

	} finally {
		// Returned from finally, so this is the result on every path.
		return ret;
	}
	}

	//**********************
	//* RECUPERA CHIAMATE
	//**********************
	public ArrayList<Chiamata> CHIAMATE_GET_ESECUZIONE()
	{
    	// Returns the calls currently in execution for this device. On any error it returns the
    	// calls read so far, empty if the request failed.
    	int ID_Chiamata = 0;
    	String Ragione_Sociale = "";
    	String indirizzo = "";
    	String coordinate = "";
    	String Descrizione_Richiesta = "";
    	String Nome_Operatore = "";
    	String Data_Esecuzione = "";
    	String Data_Termine = "";
    	String Data_Richiesta = "";
    	String Data_Prevista = "";
    	int ID_Cliente = 0;
    	int ID_Pianificazione = 0;
    	int Stato_Chiamata = 0;
    	String Telefono = "-";
    	String Cellulare = "-";
    	String eMail = "-";
    	String ID_Dispositivo_Previsto = "";
    	String Descrizione = "";
    	boolean Commissione = false;
    	boolean Manutenzione = false;    		

        // The list only grows; an error part way leaves the records already added.
        ArrayList<Chiamata>	chiamate = new ArrayList<Chiamata>();

        try
        {  
        	URL url = null;

        	try 
        	{
	        	if (this.checkNetwork())
	        	{
		        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	        		StringBuilder url_string = new StringBuilder();

	        		url_string.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/");
	        		url_string.append("CHIAMATE_GET_ESECUZIONE?");
	        		url_string.append("p_Cliente=" + preferences.getString("id_cliente", "") + "&");
	        		url_string.append("p_Username=" + "" + "&");
	        		url_string.append("p_Password=" + "" + "&");
	        		url_string.append("p_ID_Dispositivo=" + preferences.getString("id_dispositivo", ""));

					try 
					{
						// A bad address gives an empty list at once.
						url = new URL(url_string.toString().replace(" ", "%20").replace(String.valueOf((char)10), "%0d"));
					} catch (Exception eu) {
						// No request is made when the URL cannot be built.
						return new ArrayList<Chiamata>();
					}

					HttpURLConnection conn = (HttpURLConnection)url.openConnection();

					conn.setConnectTimeout(Utils.getTimeoutWs(context));
					conn.setReadTimeout(Utils.getTimeoutWs(context));  
					conn.setRequestMethod("GET");
			        conn.setDoOutput(false);
			        conn.setDoInput(true);

			        conn.connect();

					InputStream is = conn.getInputStream();

					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();

					Document documento = db.parse(is);

					// Without NewDataSet the list stays empty.
					if (documento.getElementsByTagName("NewDataSet").item(0) != null)
					{
						NodeList xml_novita = documento.getElementsByTagName("NewDataSet").item(0).getChildNodes();

						for (int l = 0; l < xml_novita.getLength(); l++)
						{
							if (xml_novita.item(l).getNodeName().equals("CHIAMATE"))
							{
								NodeList xml_chiamata = xml_novita.item(l).getChildNodes();
								// Defaults are reset for each record, so missing fields do not
								// inherit values.
								ID_Chiamata = 0;
								Ragione_Sociale = "";
								indirizzo = "";
								coordinate = "";
								Descrizione_Richiesta = "";
								Nome_Operatore = "";
								Data_Esecuzione = "";
								Data_Termine = "";
								Data_Richiesta = "";
								Data_Prevista = "";
								ID_Cliente = 0;
								ID_Pianificazione = 0;
								Stato_Chiamata = 0;
								Telefono = "-";
								Cellulare = "-";
								eMail = "-";
								ID_Dispositivo_Previsto = "";
								Descrizione = "";
								Commissione = false;
								Manutenzione = false;

								for (int m = 0; m < xml_chiamata.getLength(); m++)
								{
									//recupero dati dalla tabella   
									if (xml_chiamata.item(m).getNodeName().equals("ID"))
										ID_Chiamata = Integer.parseInt(xml_chiamata.item(m).getFirstChild().getNodeValue());
									else if (xml_chiamata.item(m).getNodeName().equals("ID_Cliente"))
										ID_Cliente = Integer.parseInt(xml_chiamata.item(m).getFirstChild().getNodeValue());
									else if (xml_chiamata.item(m).getNodeName().equals("Ragione_Sociale"))
										Ragione_Sociale = xml_chiamata.item(m).getFirstChild().getNodeValue();
									else if (xml_chiamata.item(m).getNodeName().equals("Indirizzo"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
											indirizzo = xml_chiamata.item(m).getFirstChild().getNodeValue();
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Coordinate"))
										coordinate = xml_chiamata.item(m).getFirstChild().getNodeValue();
									else if (xml_chiamata.item(m).getNodeName().equals("Descrizione_Richiesta"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
											Descrizione_Richiesta = xml_chiamata.item(m).getFirstChild().getNodeValue();
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Nome_Operatore"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
											Nome_Operatore = xml_chiamata.item(m).getFirstChild().getNodeValue();
									}
									else if (xml_chiamata.item(m).getNodeName().equals("ID_Pianificazione"))
										ID_Pianificazione = Integer.parseInt(xml_chiamata.item(m).getFirstChild().getNodeValue());
									else if (xml_chiamata.item(m).getNodeName().equals("Stato_Chiamata"))
										Stato_Chiamata = Integer.parseInt(xml_chiamata.item(m).getFirstChild().getNodeValue());
									else if (xml_chiamata.item(m).getNodeName().equals("Data_Esecuzione"))
									{
										SimpleDateFormat sdf_tmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										String Data_Esecuzione_tmp = xml_chiamata.item(m).getFirstChild().getNodeValue();
										// Same date handling as CHIAMATE_GET_P: cut at "+",
										// replace "T", show as dd/MM/yyyy HH:mm.
										Data_Esecuzione = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(sdf_tmp.parse(Data_Esecuzione_tmp.substring(0, Data_Esecuzione_tmp.indexOf("+")).replace("T", " ")));
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Data_Termine"))
									{
										SimpleDateFormat sdf_tmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										String Data_Termine_tmp = xml_chiamata.item(m).getFirstChild().getNodeValue();
										Data_Termine = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(sdf_tmp.parse(Data_Termine_tmp.substring(0, Data_Termine_tmp.indexOf("+")).replace("T", " ")));
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Data_Richiesta"))
									{
										SimpleDateFormat sdf_tmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										String Data_Richiesta_tmp = xml_chiamata.item(m).getFirstChild().getNodeValue();
										Data_Richiesta = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(sdf_tmp.parse(Data_Richiesta_tmp.substring(0, Data_Richiesta_tmp.indexOf("+")).replace("T", " ")));
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Data_Prevista"))
									{
										SimpleDateFormat sdf_tmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										String Data_Prevista_tmp = xml_chiamata.item(m).getFirstChild().getNodeValue();
										Data_Prevista = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(sdf_tmp.parse(Data_Prevista_tmp.substring(0, Data_Prevista_tmp.indexOf("+")).replace("T", " ")));
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Telefono"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
											Telefono = xml_chiamata.item(m).getFirstChild().getNodeValue();
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Cellulare"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
											Cellulare = xml_chiamata.item(m).getFirstChild().getNodeValue();
									}
									else if (xml_chiamata.item(m).getNodeName().equals("eMail"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
											eMail = xml_chiamata.item(m).getFirstChild().getNodeValue();
									}
									else if (xml_chiamata.item(m).getNodeName().equals("ID_Dispositivo_Previsto"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
											ID_Dispositivo_Previsto = xml_chiamata.item(m).getFirstChild().getNodeValue();
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Descrizione"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
											Descrizione = xml_chiamata.item(m).getFirstChild().getNodeValue();
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Commissione"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
										{
											// The flag is true only for the exact text "true".
											String ct = xml_chiamata.item(m).getFirstChild().getNodeValue();
											if (ct.equals("true"))
												Commissione = true;
											else
												Commissione = false;
										}
									}
									else if (xml_chiamata.item(m).getNodeName().equals("Manutenzione"))
									{
										if (xml_chiamata.item(m).hasChildNodes())
										{
											String mt = xml_chiamata.item(m).getFirstChild().getNodeValue();
											if (mt.equals("true"))
												Manutenzione = true;
											else
												Manutenzione = false;
										}
									}
								}
								// Records without a positive ID are skipped.
								if (ID_Chiamata > 0)
								{
									chiamate.add(new Chiamata(ID_Chiamata, ID_Cliente, Ragione_Sociale, R.drawable.cliente, indirizzo, coordinate, Descrizione_Richiesta, ID_Pianificazione,
											Stato_Chiamata, Data_Richiesta, Data_Prevista, Data_Esecuzione, Data_Termine, Nome_Operatore, Telefono, Cellulare, eMail, ID_Dispositivo_Previsto, Descrizione, Commissione, Manutenzione, false, false, "", "", 0, false, ""));
								}
							}
						}
					}
	        	}
	        	else 
	        		ToastConnessione();
        	}
        	catch (Exception e) 
        	{
				// in caso di errore restituisce le chiamate lette fino a quel punto
			}
        }
        catch (Throwable e)
        {
        	// in caso di errore restituisce le chiamate lette fino a quel punto
        }

        // The result is whatever was parsed before any error.
        return chiamate;
	}

	//**********************
	//* CHIAMATE_SET_INIZIO
	//**********************
	public String CHIAMATE_SET_INIZIO(int id_chiamata, String data_ora, String adm_fs_descrizione, boolean p_sentinel_stato, 
	                                  int p_sentinel_distanza, int p_sentinel_precisione, int p_sentinel_tempo_invalid, 
	                                  String p_latitudine, String p_longitudine)
    {
	    // Marks a call as started on the server with the location data. It returns the server's
	    // text ("OK" on success), an exception's text, or "" when offline.
	    String valore_out = "";
		String getBody = "";
		URL url = null;

        try 
        {
        	// Offline: toast and "" returned.
        	if (checkNetwork())
        	{
        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        		StringBuilder url_string = new StringBuilder();

        		url_string.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/");
	        	url_string.append("CHIAMATE_SET_INIZIO_3?");
	        	url_string.append("p_Cliente=" + preferences.getString("id_cliente", "") + "&");
	        	url_string.append("p_Username=" + "" + "&");
	        	url_string.append("p_Password=" + "" + "&");
	        	url_string.append("p_ID_Chiamata=" + id_chiamata + "&");
	        	url_string.append("p_DataOra=" + data_ora + "&");
	        	url_string.append("p_ID_Dispositivo=" + preferences.getString("id_dispositivo", "") + "&");
	        	url_string.append("p_ID_Operatore=" + preferences.getInt("ID_Operatore", 0) + "&");
	        	// The description goes in raw; only spaces and newlines are escaped.
	        	url_string.append("p_Descrizione=" + adm_fs_descrizione + "&");
		    	url_string.append("p_sentinel_stato=" + p_sentinel_stato + "&"); 
		    	url_string.append("p_sentinel_distanza=" + p_sentinel_distanza + "&"); 
		    	url_string.append("p_sentinel_precisione=" + p_sentinel_precisione + "&"); 
		    	url_string.append("p_sentinel_tempo_invalid=" + p_sentinel_tempo_invalid + "&"); 
		    	url_string.append("p_latitudine=" + p_latitudine + "&");
		    	url_string.append("p_longitudine=" + p_longitudine + "&");

		    	// Tells the server whether to check the distance, from the same preference as the
		    	// button.
		    	url_string.append("p_controllo_distanza=" + preferences.getBoolean("calcolo_percorso_chiamata", true));

				try 
				{
					url = new URL(url_string.toString().replace(" ", "%20").replace(String.valueOf((char)10), "%0d"));
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(Utils.getTimeoutWs(context));
					conn.setReadTimeout(Utils.getTimeoutWs(context));  
					conn.setRequestMethod("GET");
			        conn.setDoOutput(false);
			        conn.setDoInput(true);
			        conn.connect();

					InputStream is = conn.getInputStream();
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document documento = db.parse(is);

					// The root element's first child holds the reply text.
					getBody = documento.getFirstChild().getFirstChild().getNodeValue();
					valore_out = getBody;
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
					valore_out = e.toString();
				}
        	}
        	else 
        		ToastConnessione();
        } 
        catch (Exception e) 
        {
        	Utils.gestioneEccezioni(context, e);
        	valore_out = e.toString();
        }

		return valore_out;
    }

	//*****************
	//* CHIAMATE_SET_FINE
	//*****************
	public String CHIAMATE_SET_FINE(int p_ID_Chiamata, String p_DataOra, String p_Descrizione, boolean p_sentinel_stato, 
			                        int p_sentinel_distanza, int p_sentinel_precisione, int p_sentinel_tempo_invalid, 
			                        String p_latitudine, String p_longitudine)
    {
	    // Marks a call as finished. The reply is "OK", an error text, or "" when offline;
	    // FineLavoroThread saves the data when it is not "OK".
	    String valore_out = "";
		String getBody = "";
		URL url = null;

        try 
        {
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        	// The URL is built even when offline; only the connection is skipped then.
        	String URL_tmp = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/" +
		    				 "CHIAMATE_SET_FINE_2?" + 
		    				 "p_Cliente=" + preferences.getString("id_cliente", "") + "&" +
		    				 "p_Username=" + "" + "&" +
		    				 "p_Password=" + "" + "&" +
		    				 "p_ID_Chiamata=" + p_ID_Chiamata + "&" +
		    				 "p_DataOra=" + p_DataOra + "&" +
		    				 "p_Descrizione=" + URLEncoder.encode(String.valueOf(p_Descrizione), "UTF-8").replace("+", "%20").replace("%0A", "%0d") + "&" +
		    				 "p_sentinel_stato=" + p_sentinel_stato + "&" + 
		    				 "p_sentinel_distanza=" + p_sentinel_distanza + "&" + 
		    				 "p_sentinel_precisione=" + p_sentinel_precisione + "&" + 
		    				 "p_sentinel_tempo_invalid=" + p_sentinel_tempo_invalid + "&" +
		    				 "p_latitudine=" + p_latitudine + "&" +
		    				 "p_longitudine=" + p_longitudine;

			// Only spaces and line feeds are escaped here; the description was already encoded.
			url = new URL(URL_tmp.replace(" ", "%20").replace(String.valueOf((char)10) , "%0d"));

			// The connection is made only after the URL is built, and the no-connection case
			// returns "".
			if (checkNetwork())
			{
				 HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				 conn.setConnectTimeout(Utils.getTimeoutWs(context));
				 conn.setReadTimeout(Utils.getTimeoutWs(context));  
				 conn.setRequestMethod("GET");
				 conn.setDoOutput(false);
				 conn.setDoInput(true);    
				 try 
				 {
					 conn.connect();
					 InputStream is = conn.getInputStream();

					 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					 DocumentBuilder db = dbf.newDocumentBuilder();

					 Document documento = db.parse(is);
					 // The reply text, for example "OK".
					 getBody = documento.getFirstChild().getFirstChild().getNodeValue();
					 valore_out = getBody;
			     }
				 catch (Exception exception) 
				 { 
					 Utils.gestioneEccezioni(context, exception);
					 valore_out = exception.toString(); 
			     }
			}
			else
				ToastConnessione();

        } 
        catch (Exception e) 
        {
        	Utils.gestioneEccezioni(context, e);
        	valore_out = e.toString();
        }

		return valore_out;
    }

	//**************************
	//** CHIAMATE_SET_FOTO
	//**************************
	public String CHIAMATE_SET_FOTO(int id_chiamata, String id_foto, String descrizione_foto, String lavorazione_foto, int id_cliente, int id_operatore)
	{
	    // Sends a photo's description and lavorazione to the server. Any reply other than "OK"
	    // makes the request URL be stored through save_generic_WS so it can be sent again later;
	    // if storing also fails, a toast says the description was not saved.
	    String valore_out = "";
		String getBody = "";
		URL url = null;

        try 
        {
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        	StringBuilder url_string = new StringBuilder();

        	url_string.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/");
        	url_string.append("CHIAMATE_SET_FOTO_2?");
        	url_string.append("p_Cliente=" + preferences.getString("id_cliente", "") + "&");
        	url_string.append("p_Username=" + "" + "&");
        	url_string.append("p_Password=" + "" + "&");
        	url_string.append("p_ID_Chiamata=" + String.valueOf(id_chiamata) + "&");
        	url_string.append("p_id_foto=" + id_foto + "&");
        	// Description and lavorazione are encoded the same way, with newlines sent as "%0d".
        	url_string.append("p_Descrizione=" + URLEncoder.encode(String.valueOf(descrizione_foto), "UTF-8").replace("+", "%20").replace("%0A", "%0d") + "&");
        	// The lavorazione list ends in "\n", which becomes a trailing "%0d".
        	url_string.append("p_Lavorazione=" + URLEncoder.encode(String.valueOf(lavorazione_foto), "UTF-8").replace("+", "%20").replace("%0A", "%0d") + "&");
        	url_string.append("p_ID_Cliente=" + String.valueOf(id_cliente) + "&");
        	url_string.append("p_ID_Operatore=" + String.valueOf(id_operatore));

			try 
			{
				// Built inside the try, so any failure here is caught and turned into an error
				// text.
				url = new URL(url_string.toString().replace(" ", "%20").replace(String.valueOf((char)10), "%0d"));
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setConnectTimeout(Utils.getTimeoutWs(context));
				conn.setReadTimeout(Utils.getTimeoutWs(context));  
				conn.setRequestMethod("GET");
		        conn.setDoOutput(false);
		        conn.setDoInput(true);

		        conn.connect();

				InputStream is = conn.getInputStream();

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();

				Document documento = db.parse(is);
				// The root element's first child holds the reply text.
				getBody = documento.getFirstChild().getFirstChild().getNodeValue();
				valore_out = getBody.toString();
			} catch (Exception e) 
			{
				logTxt("CHIAMATE_SET_FOTO:" + e.toString());
				valore_out = e.toString();
			}
        } 
        catch (Exception e) 
        {
			logTxt("CHIAMATE_SET_FOTO:" + e.toString());
			valore_out = e.toString();
        }
        catch (Throwable t)
        {
        	// errore non gestito: la chiamata viene comunque salvata e si restituisce una stringa vuota
        	valore_out = "";
        }

        // inizio salvataggio avanzato
        if (!valore_out.equals("OK"))
        {
        	// Se il dispositivo non e' raggiungibile o si verifica un errore
        	if (!save_generic_WS(url.toString()))
        	{
        		Toast_Short("Descrizione foto non salvata");
        	}
        }
        // fine salvataggio avanzato

		return valore_out;
    }

	/**
	 * Searches customers by free text for the current operator. It returns the matches, a partial
	 * list after a read error, or an empty list.
	 */
	public ArrayList<Cliente> CLIENTI_FIND(String filtro) {

		// The returned list is never null.
		ArrayList<Cliente> list = new ArrayList<Cliente>();
		try {
		try
	    {
		    // Controllo Connessione di rete
		    if(checkNetwork()) {		    	
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		          String main_url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context)+ "/";

		        String method = "CLIENTI_FIND_2?";

		        String param = "";
		        param += "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
		        param += "p_Username=&p_Password=&";
		        // The filter is UTF-8 encoded with "+" as "%20", so "Rossi & C" keeps its "&"
		        // inside the value.
		        param += "p_Filtro=" + URLEncoder.encode(String.valueOf(filtro), "UTF-8").replace("+", "%20") + "&";
		        param += "p_id_operatore=" + String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore", 0));

		        // Errori di connessione o di lettura: la lista parziale viene restituita
		        try {
		        // filtro is encoded above, so & or # stay in its value. Here only spaces and
		        // newlines left in the other parts are escaped.
		        URL url = new URL((main_url + method + param).replace(" ", "%20").replace("\n", "%0d"));

		        HttpURLConnection connection = (HttpURLConnection) url.openConnection();                

		        connection.setConnectTimeout(Utils.getTimeoutWs(context));
		        connection.setReadTimeout(Utils.getTimeoutWs(context));
		        connection.setRequestMethod("GET");
		        connection.setDoOutput(false);
		        connection.setDoInput(true);
		        connection.connect();		                

		        // Creo la richiesta http
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder db = factory.newDocumentBuilder();		                

		        Document doc = db.parse(connection.getInputStream());

		        // Without a NewDataSet element this is null, and the next line throws into the
		        // inner catch, returning an empty list.
		        Node xmlRoot = doc.getElementsByTagName("NewDataSet").item(0);
		        NodeList result = xmlRoot.getChildNodes();

		        String ragSociale = "";
		        String indirizzo = "";
		        String coordinate = "";
		        String telefono = "-";
		        String cellulare = "-";
		        String eMail = "-";		        

		        int ID = 0;
		        int Tipo_funzione = 0;
		        int id_rapportino = 0;

		        // Only CLIENTI elements are read.
		        for(int i= 0; i<result.getLength(); i++) {
		                if(result.item(i).getNodeName().equals("CLIENTI")) {
		                	NodeList nodes = result.item(i).getChildNodes();
		                	ragSociale = "";
		    				indirizzo = "";
		    				coordinate = "";
		    				telefono = "-";
		    				cellulare = "-";
		    				eMail = "-";		    				

		    				// Each record starts from fresh defaults.
		    				ID = 0;
		    				Tipo_funzione = 0;
		    				id_rapportino = 0;

		                    for (int j = 0; j<nodes.getLength();j++ ) {
		                            if(nodes.item(j).getNodeName().equals("ID"))
		                                    ID = Integer.parseInt(nodes.item(j).getFirstChild().getNodeValue());
		                            else if(nodes.item(j).getNodeName().equals("Ragione_Sociale"))
		                                    ragSociale = nodes.item(j).getFirstChild().getNodeValue();
		                            else if(nodes.item(j).getNodeName().equals("Indirizzo")) {
		                            	if(nodes.item(j).hasChildNodes() == true)
		                            		indirizzo = nodes.item(j).getFirstChild().getNodeValue();
		                            }
		                            else if(nodes.item(j).getNodeName().equals("Coordinate"))
		                                    coordinate = nodes.item(j).getFirstChild().getNodeValue();
		                            else if(nodes.item(j).getNodeName().equals("Telefono")) {
		                            	if(nodes.item(j).hasChildNodes() == true)
		                            		telefono = nodes.item(j).getFirstChild().getNodeValue();
		                            }
		                            else if(nodes.item(j).getNodeName().equals("Cellulare")) {
		                            	if(nodes.item(j).hasChildNodes() == true)
		                            		cellulare = nodes.item(j).getFirstChild().getNodeValue();		                            
		                            }
		                            else if(nodes.item(j).getNodeName().equals("eMail")) {
		                            	if(nodes.item(j).hasChildNodes() == true)
		                            		eMail = nodes.item(j).getFirstChild().getNodeValue();		                            
		                            }		                            
		                            else if(nodes.item(j).getNodeName().equals("Tipo_funzione")) {
		                            	if(nodes.item(j).hasChildNodes() == true)
		                            		Tipo_funzione = Integer.parseInt(nodes.item(j).getFirstChild().getNodeValue());		                            
		                            }		                            
		                            else if(nodes.item(j).getNodeName().equals("ID_Rapportino")) {
		                            	if(nodes.item(j).hasChildNodes() == true)
		                            		id_rapportino = Integer.parseInt(nodes.item(j).getFirstChild().getNodeValue());		                            
		                            }		                            
		                    }		                    

		                    // Customers without a positive ID are dropped. The Note argument is
		                    // always "".
		                    if(ID > 0)
		                    	list.add(new Cliente(ID, ragSociale, indirizzo, coordinate, telefono, cellulare, eMail, Tipo_funzione, id_rapportino,""));
		                }	                
		        }
		        }
		        catch(Exception pe) {
		        	this.logTxt("Map_activity.GetClientiFiltro: " + pe.toString());
		        }
	    	}
		    else {
		    	ToastConnessione();
		    }
	    }
	    catch(Exception e)
	    {
	    	this.logTxt("Map_activity.GetClientiFiltro: " + e.toString());
			// An error outside the read empties the list.
			list.clear();
	    }
		}
		catch(Throwable t) {
		}
		// Never null, so callers can check size() directly.
		return list;
	}


	/**
	 * Searches customers around a point and by text. An empty latitude and longitude with radius 0
	 * searches by text only, as btn_carburante_Click does. It returns the matches, or a partial or
	 * empty list on error.
	 */
	public ArrayList<Cliente> CLIENTI_GET_ZONA(String filter, String latitudine, String longitudine, int raggio, boolean inviaStatoCarburante, int id_operatore, int ID_ModalitaVisualizzazione) {

		ArrayList<Cliente> list = new ArrayList<Cliente>();
		try {
		try
	    {
			// Controllo Connessione di rete
			if(checkNetwork()) {

			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			      String main_url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context)+ "/";

			    String method = "CLIENTI_GET_ZONA_4?";

			    String param = "";
			    param += "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
			    param += "p_Username=&p_Password=&";
			    param += "p_Latitudine=" + latitudine + "&";
			    param += "p_Longitudine=" + longitudine + "&";
			    param += "p_raggio=" + String.valueOf(raggio) + "&";
			    // The filter is encoded; the coordinates go in as given.
			    param += "p_filtro=" + URLEncoder.encode(String.valueOf(filter), "UTF-8").replace("+", "%20") + "&";
			    // inviaStatoCarburante is sent as "true" or "false".
			    param += "p_carburante=" + String.valueOf(inviaStatoCarburante) + "&";
			    param += "p_id_operatore=" + String.valueOf(id_operatore) + "&";
			    // The display mode comes from the "Visualizza_Ubicazioni_Associate" preference,
			    // parsed by the callers.
			    param += "p_Modalita_Visualizzazione=" + String.valueOf(ID_ModalitaVisualizzazione);

			    // Errori di connessione o di lettura: la lista parziale viene restituita
			    try {
			    URL url = new URL((main_url + method + param).replace(" ", "%20").replace("\n", "%0d"));

			    HttpURLConnection connection = (HttpURLConnection) url.openConnection();                

			    connection.setConnectTimeout(Utils.getTimeoutWs(context));
			    connection.setReadTimeout(Utils.getTimeoutWs(context));
			    connection.setRequestMethod("GET");
			    connection.setDoOutput(false);
			    connection.setDoInput(true);
			    connection.connect();		                

			    // Creo la richiesta http
			    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			    DocumentBuilder db = factory.newDocumentBuilder();		                

			    Document doc = db.parse(connection.getInputStream());

			    // Without NewDataSet an empty list is returned.
			    if(doc.getElementsByTagName("NewDataSet").item(0) != null) {

				    Node xmlRoot = doc.getElementsByTagName("NewDataSet").item(0);
				    NodeList result = xmlRoot.getChildNodes();

				    String ragSociale = "";
				    String indirizzo = "";
				    String coordinate_cliente = "";
				    String telefono = "-";
				    String cellulare = "-";
				    String eMail = "-";
				    String note = "";		        

				    int ID = 0;
				    int Tipo_funzione = 0;
				    int id_rapportino = 0;  

				    for(int i= 0; i<result.getLength(); i++) {
				            if(result.item(i).getNodeName().equals("CLIENTI")) {
				                    NodeList nodes = result.item(i).getChildNodes();
				                    ragSociale = "";
				                    indirizzo = "";
				                    coordinate_cliente = "";
				                    note = "";
				                    telefono = "-";
				                    cellulare = "-";
				                    eMail = "-";

				                    ID = 0;
				                    Tipo_funzione = 0;
				                    id_rapportino = 0;

				            		for (int j = 0; j<nodes.getLength();j++ ) {
				                        if(nodes.item(j).getNodeName().equals("ID"))
				                                ID = Integer.parseInt(nodes.item(j).getFirstChild().getNodeValue());
				                        else if(nodes.item(j).getNodeName().equals("Ragione_Sociale"))
				                                ragSociale = nodes.item(j).getFirstChild().getNodeValue();
				                        else if(nodes.item(j).getNodeName().equals("Indirizzo")) {
				                        	if(nodes.item(j).hasChildNodes() == true)
				                        		indirizzo = nodes.item(j).getFirstChild().getNodeValue();
				                        }
				                        else if(nodes.item(j).getNodeName().equals("Coordinate"))
				                        	coordinate_cliente = nodes.item(j).getFirstChild().getNodeValue();
				                        else if(nodes.item(j).getNodeName().equals("Telefono")) {
				                        	if(nodes.item(j).hasChildNodes() == true)
				                        		telefono = nodes.item(j).getFirstChild().getNodeValue();
				                        }
				                        else if(nodes.item(j).getNodeName().equals("Cellulare")) {
				                        	if(nodes.item(j).hasChildNodes() == true)
				                        		cellulare = nodes.item(j).getFirstChild().getNodeValue();		                            
				                        }
				                        else if(nodes.item(j).getNodeName().equals("eMail")) {
				                        	if(nodes.item(j).hasChildNodes() == true)
				                        		eMail = nodes.item(j).getFirstChild().getNodeValue();		                            
				                        }		                            
				                        else if(nodes.item(j).getNodeName().equals("Tipo_funzione")) {
				                        	if(nodes.item(j).hasChildNodes() == true)
				                        		Tipo_funzione = Integer.parseInt(nodes.item(j).getFirstChild().getNodeValue());		                            
				                        }		                            
				                        else if(nodes.item(j).getNodeName().equals("ID_Rapportino")) {
				                        	if(nodes.item(j).hasChildNodes() == true)
				                        		id_rapportino = Integer.parseInt(nodes.item(j).getFirstChild().getNodeValue());		                            
				                        }		                            
				                        else if(nodes.item(j).getNodeName().equals("Note")) {
				                        	if(nodes.item(j).hasChildNodes() == true)
				                        		note = nodes.item(j).getFirstChild().getNodeValue();		                            
				                        }			                            
				                	}

				                    // Customers without a positive ID are dropped. Note comes from
				                    // the Note element, and is "" when empty.
				                    if(ID > 0) {
				                    	list.add(new Cliente(ID, ragSociale, indirizzo, coordinate_cliente, telefono, cellulare, eMail, Tipo_funzione, id_rapportino, note));
				                    }
				            }	                
				    }
			    }
			    }
			    catch(Exception pe) {
			    	this.logTxt("Map_activity.GetClientiZona: " + pe.toString());
			    }
		    }
			else {
				ToastConnessione();
			}
	    }
	    catch(Exception e)
	    {
	    	this.logTxt("Map_activity.GetClientiZona: " + e.toString());
			list.clear();
	    }
		}
		catch(Throwable t) {
		}
		// Never null.
		return list;
	}

	/**
	 * Returns all plannings for this device (p_ID_Pianificazione 0). It returns a partial list
	 * after a read error, or an empty list when offline or on failure.
	 */
	public ArrayList<Pianificazione> PIANIFICAZIONI_GET() {

		ArrayList<Pianificazione> list = new ArrayList<Pianificazione>();
		try {
		try
	    {
		    // Controllo Connessione di rete
		    if(checkNetwork()) {		    	
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		        // Creo la richiesta http
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder db = factory.newDocumentBuilder();		                

		        String main_url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context)+ "/";

		        String method = "PIANIFICAZIONI_GET?";

		        String param = "";
		        param += "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
		        param += "p_Username=&p_Password=&";
		        param += "p_ID_Dispositivo=" + prefs.getString("id_dispositivo", "") + "&";
		        // Fixed values: all plannings, without excluding calls in execution.
		        param += "p_ID_Pianificazione=0&p_Escludi_Chiamate_Esecuzione=false";		        

		        URL url = new URL((main_url + method + param).replace(" ", "%20").replace("\n", "%0d"));

		        HttpURLConnection connection = (HttpURLConnection) url.openConnection();                

		        connection.setConnectTimeout(Utils.getTimeoutWs(context));
		        connection.setReadTimeout(Utils.getTimeoutWs(context));
		        connection.setRequestMethod("GET");
		        connection.setDoOutput(false);
		        connection.setDoInput(true);
		        connection.connect();		                

		        try {
			        Document doc = db.parse(connection.getInputStream());

			        // No NewDataSet means no plannings.
			        if(doc.getElementsByTagName("NewDataSet").item(0) != null) {

				        Node xmlRoot = doc.getElementsByTagName("NewDataSet").item(0);
				        NodeList result = xmlRoot.getChildNodes();

				        String Data_Inserimento = "";
				        String Data_Prevista = "";
				        int ID = 0;

				        for(int i= 0; i<result.getLength(); i++) {
				        	if(result.item(i).getNodeName().equals("CHIAMATE_PIANIFICAZIONI")) {
				        		NodeList nodes = result.item(i).getChildNodes();
								Data_Inserimento = "";
								Data_Prevista = "";
								ID = 0;

						        for (int j = 0; j<nodes.getLength();j++ ) {
						            if(nodes.item(j).getNodeName().equals("ID"))
						            	ID = Integer.parseInt(nodes.item(j).getFirstChild().getNodeValue());
						            else if(nodes.item(j).getNodeName().equals("Data_inserimento")) {
						            	String data = nodes.item(j).getFirstChild().getNodeValue();
						            	SimpleDateFormat formatter_in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						            	SimpleDateFormat formatter_out = new SimpleDateFormat("dd/MM/yyyy HH:mm");
						            	Date dt = formatter_in.parse(data.substring(0, data.indexOf("+")).replace("T", " "));
						            	Data_Inserimento = formatter_out.format(dt);
						            }
						            else if(nodes.item(j).getNodeName().equals("Data_prevista")) {
						            	String data = nodes.item(j).getFirstChild().getNodeValue();
						            	SimpleDateFormat formatter_in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						            	// The planned date is shown without time, as dd/MM/yyyy;
						            	// the list shows this field.
						            	SimpleDateFormat formatter_out = new SimpleDateFormat("dd/MM/yyyy");
						            	Date dt = formatter_in.parse(data.substring(0, data.indexOf("+")).replace("T", " "));
						            	Data_Prevista = formatter_out.format(dt);			        	
						            }
						        }

				                // Plannings without a positive ID are dropped.
				                if(ID > 0)
				                	list.add(new Pianificazione(ID, Data_Inserimento, Data_Prevista));				        	
				        	}	                
				        }
			        }
		        }
		        catch(Exception pe) {
		        	this.logTxt("MainActivityAv.GetPianificazioni: " + pe.toString());
		        }
		    }
		    else {
		    	ToastConnessione();
		    }
	    }
	    catch(Exception e)
	    {
	    	this.logTxt("MainActivityAv.GetPianificazioni: " + e.toString());
			list.clear();
	    }
		}
		catch(Throwable t) {
		}
		return list;
	}

	/**
	 * Saves a customer's new position on the server. It returns "OK" or another reply, an
	 * exception's text, or "" when offline or for a Throwable that is not an Exception.
	 */
	public String CLIENTI_SET_POSIZIONE(String latitudine, String longitudine, int id_cliente) {			
		String pos_res = "";
		try {
		try {												

			// Controllo Connessione di rete
			if(checkNetwork()) {					    	
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);					                    

				  String main_url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context)+ "/";

				String method = "CLIENTI_SET_POSIZIONE?";

				String param = "";
				param += "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
				param += "p_Username=&p_Password=&";
				param += "p_id_cliente=" + String.valueOf(id_cliente) + "&";
				param += "p_Latitudine=" + latitudine + "&";
				param += "p_Longitudine=" + longitudine;

				URL url = new URL((main_url + method + param).replace(" ", "%20").replace("\n", "%0d"));

				HttpURLConnection connection;			

				connection = (HttpURLConnection) url.openConnection();

				connection.setConnectTimeout(Utils.getTimeoutWs(context));
			    connection.setReadTimeout(Utils.getTimeoutWs(context));
			    connection.setRequestMethod("GET");
			    connection.setDoOutput(false);
			    connection.setDoInput(true);
			    connection.connect();

				try {
			        // Creo la richiesta http
			        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			        DocumentBuilder db = factory.newDocumentBuilder();

			        Document doc = db.parse(connection.getInputStream());

			        // The reply is the text of the root element's first child.
			        Node xmlRoot = doc.getFirstChild();			    	                 

			        // ClientiSetPosizioneThread shows any value other than "OK" as the message.
			        pos_res = xmlRoot.getFirstChild().getNodeValue().toString();
				}	                    
				catch(Exception e) {
					this.logTxt("CLIENTI_SET_POSIZIONE:" + e.toString());
					// A read error returns its text at once.
					return e.toString();
				}	            	            						
			}
			else {
				ToastConnessione();
			}			        
			// Offline this is still "".
			return  pos_res;
		}
		catch(Exception e) {
			this.logTxt("CLIENTI_SET_POSIZIONE:" + e.toString());
			return  e.toString();
		}
		}
		catch(Throwable t) {
			// A Throwable that is not an Exception gives "".
			return "";
		}
	}

	/**
	 * Asks the server for the address of a point. It returns the address text, an error text, or
	 * "" offline.
	 */
	public String REVERSE_GEOCODE(String latitudine, String longitudine) {			
		String indirizzo = "";
		try {
		try {												

			// Controllo Connessione di rete
			if(checkNetwork()) {					    	
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

				  String main_url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context)+ "/";

				String method = "REVERSE_GEOCODE?";

				String param = "";
				// Only the coordinates are sent, with no account parameters.
				param += "p_Latitudine=" + latitudine + "&";
				param += "p_Longitudine=" + longitudine;

				URL url = new URL((main_url + method + param).replace(" ", "%20").replace("\n", "%0d"));

				HttpURLConnection connection;			

				connection = (HttpURLConnection) url.openConnection();

				connection.setConnectTimeout(Utils.getTimeoutWs(context));
			    connection.setReadTimeout(Utils.getTimeoutWs(context));
				try {
			        // Creo la richiesta http
			        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			        DocumentBuilder db = factory.newDocumentBuilder();

			        // No request method is set, so HttpURLConnection uses its default, GET.
			        Document doc = db.parse(connection.getInputStream());

			        NodeList result = doc.getChildNodes();  
			        // The address is the first text node under the root element.
			        Node n = result.item(0).getFirstChild();

			        indirizzo = n.getNodeValue();
				}
				catch(Exception ex) {
					this.logTxt("Map_activity.ReverseGeocode: " + ex.toString());
					// Errors return their text, so callers cannot tell them from an address.
					return ex.toString();
				}	                    
			}
			else {
				ToastConnessione();
			}

			return  indirizzo;
		}
		catch(Exception e) {
			this.logTxt("Map_activity.ReverseGeocode: " + e.toString());
			return  e.toString();
		}
		}
		catch(Throwable t) {
			return "";
		}
	}

	// Funzione finalizzata alla lettura delle chiamate (clienti) assegnate alla pianificazione del giorno
	// richiesta dall'utente
	public ArrayList<Chiamata> CHIAMATE_GET(String p_filtro, String p_latitudine, String p_longitudine, int p_raggio, int p_id_pianificazione, String p_id_dispositivo, int p_id_chiamata_selezionata) {
		// Restituiamo un array vuoto se fallisce la query dati
		ArrayList<Chiamata> returnChiamate = new ArrayList<Chiamata>();

		// Searches calls by text, position, planning, device or single call id. The worker threads
		// pass an id with empty filters to fetch one call. Read errors clear the list.
		try {
			try {
				// Chiamata al WebService solo ed esclusivamente se è stato verificato
				// il collegamento Internet dell'utente
				if(checkNetwork()){

					// Utilizzo delle preferenze condivise dell'applicazione
					SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);

					// Stringa da inviare al WebService per l'interrogazione del DB aziendale
					String urlString = 
							Utils.getHttpMethod(context) +"://"+ Utils.getServerWs(context) +  "/" 
									+ "CHIAMATE_GET?"
									+ "p_Cliente=" + shPrefs.getString("id_cliente", "") + "&"
									+ "p_Username=&"
									+ "p_Password=&"
									+ "p_ID_Pianificazione=" + p_id_pianificazione+ "&"
									+ "p_Latitudine=" + p_latitudine + "&"
									+ "p_Longitudine=" + p_longitudine + "&"
									+ "p_raggio=" + String.valueOf(p_raggio) + "&"
									+ "p_filtro=" + URLEncoder.encode(String.valueOf(p_filtro), "UTF-8").replace("+", "%20") + "&"
									+ "p_id_dispositivo=" + p_id_dispositivo + "&"
									+ "p_ID_chiamata=" + String.valueOf(p_id_chiamata_selezionata);

					// Congruenza tra stringa e formato XML
					urlString=urlString.replace(" ", "%20");
					// Only spaces and newlines are escaped; the filter was already encoded.
					urlString=urlString.replace(String.valueOf('\n'), "%0d");

					// Azione GET
					URL url= new URL(urlString);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(Utils.getTimeoutWs(context));
					conn.setReadTimeout(Utils.getTimeoutWs(context));
					conn.setRequestMethod("GET");
					conn.setDoOutput(false);
					conn.setDoInput(true);
					conn.connect();				

					//Interrogazione del WebService

					//Lettura dati in formato XML
					DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
					DocumentBuilder db=dbf.newDocumentBuilder();
					Document doc = db.parse(conn.getInputStream());

					//Navigazione nodi XML

					// Declassamento XML: tag NewDataSet
					if(doc.getElementsByTagName("NewDataSet").item(0)!=null) {

						// Intera lista dei nodi contenuti nel tag NewDataSet
						NodeList nodeList =  doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();

						for(int i=0;i<nodeList.getLength();i++)
						{

							// Estrapolazione nodi contenuti in CHIAMATE
							if(nodeList.item(i).getNodeName().equals("CHIAMATE")){

								// Declassamento XML: tag centrali
								NodeList subNodeList = nodeList.item(i).getChildNodes();

								// Dichiarazione variabili d'appoggio
								int id_cliente = 0;
								String ragione_sociale="";
								int id_chiamata = 0 ;
								String indirizzo = "";
								String coordinate = "";
								String descrizione_richiesta="";
								String operatore = "";
								int id_pianificazione = 0;
								int stato_chiamata_r = 0;
								String data_richiesta = "";
								String data_prevista = "";
								String data_esecuzione = "";
								String data_termine = "";
								String telefono = "";
								String cellulare = "";
								String email = "";
								String id_dispositivo_previsto = "";
								String descrizione = "";
								boolean commissione = false;
								boolean manutenzione = false;
								boolean alternativo = false;
								String indirizzo_alternativo="";

								// Ciclo di scorrimento dei sotto-nodi contenuti nel tag CHIAMATE
								for (int s=0; s<subNodeList.getLength(); s++) 
								{ 

									// Campo 1: ID della chiamata
									if(subNodeList.item(s).getNodeName().equals("ID")) 
									{
										id_chiamata =Integer.parseInt(subNodeList.item(s).getFirstChild().getNodeValue());
									}
									// Campo 2: ID Cliente a cui fa riferimento la chiamata stessa
									else if(subNodeList.item(s).getNodeName().equals("ID_Cliente")) 
									{
										id_cliente =Integer.parseInt(subNodeList.item(s).getFirstChild().getNodeValue());
									}
									// Campo 3: Ragione Sociale del cliente
									else if(subNodeList.item(s).getNodeName().equals("Ragione_Sociale")) 
									{
										ragione_sociale =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Campo 4: Indirizzo del cliente
									else if(subNodeList.item(s).getNodeName().equals("Indirizzo")) 
									{
										if(subNodeList.item(s).hasChildNodes()) indirizzo =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Campo 5: Coordinate del cliente
									else if(subNodeList.item(s).getNodeName().equals("Coordinate")) 
									{
										coordinate =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Campo 6: Richiesta del cliente
									else if(subNodeList.item(s).getNodeName().equals("Descrizione_Richiesta")) 
									{
										if(subNodeList.item(s).hasChildNodes()) descrizione_richiesta =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Campo 7: Operatore di recapito
									else if(subNodeList.item(s).getNodeName().equals("Nome_Operatore")) 
									{
										if(subNodeList.item(s).hasChildNodes()) operatore = subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Campo 8: ID della pianificazione a cui fa riferimento la chiamata	
									else if(subNodeList.item(s).getNodeName().equals("ID_Pianificazione")) 
									{
										id_pianificazione =Integer.parseInt(subNodeList.item(s).getFirstChild().getNodeValue());
									}
									// Campo 9: Stato della chiamata
									else if(subNodeList.item(s).getNodeName().equals("Stato_Chiamata")) 
									{
										stato_chiamata_r =Integer.parseInt(subNodeList.item(s).getFirstChild().getNodeValue());
									}
									// Campo 10: Data in cui la chiamata in questione è stata già eseguita consegnando l'articolo
									else if(subNodeList.item(s).getNodeName().equals("Data_Esecuzione")) 
									{
										String data_temp = subNodeList.item(s).getFirstChild().getNodeValue();
										// Conversione formato XML in oggetto Date per stampare la data nel corretto formato
										data_esecuzione = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data_temp.substring(0, data_temp.indexOf("+")).replace("T", " ")));
									}
									// Campo 11: Data termine chiamata
									else if(subNodeList.item(s).getNodeName().equals("Data_Termine")) 
									{
										String data_temp = subNodeList.item(s).getFirstChild().getNodeValue();
										// Conversione formato XML in oggetto Date per stampare la data nel corretto formato
										data_termine = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data_temp.substring(0, data_temp.indexOf("+")).replace("T", " ")));
									}
									// Campo 12: Data di richiesta della chiamata
									else if(subNodeList.item(s).getNodeName().equals("Data_Richiesta")) 
									{
										String data_temp = subNodeList.item(s).getFirstChild().getNodeValue();
										// Conversione formato XML in oggetto Date per stampare la data nel corretto formato
										data_richiesta = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data_temp.substring(0, data_temp.indexOf("+")).replace("T", " ")));
									}
									// Campo 13: Data prevista della consegna
									else if(subNodeList.item(s).getNodeName().equals("Data_Prevista")) 
									{
										String data_temp = subNodeList.item(s).getFirstChild().getNodeValue();
										// Conversione formato XML in oggetto Date per stampare la data nel corretto formato
										data_prevista = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data_temp.substring(0, data_temp.indexOf("+")).replace("T", " ")));
									}
									// Numero telefonico del cliente
									else if(subNodeList.item(s).getNodeName().equals("Telefono")) 
									{
										if(subNodeList.item(s).hasChildNodes()) telefono =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Numero cellulare del cliente
									else if(subNodeList.item(s).getNodeName().equals("Cellulare")) 
									{
										if(subNodeList.item(s).hasChildNodes()) cellulare =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Mail del cliente
									else if(subNodeList.item(s).getNodeName().equals("eMail")) 
									{
										if(subNodeList.item(s).hasChildNodes()) email =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// ID del dispositivo inizialmente impostato per evadere la chiamata
									else if(subNodeList.item(s).getNodeName().equals("ID_Dispositivo_Previsto")) 
									{
										if(subNodeList.item(s).hasChildNodes()) id_dispositivo_previsto =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Descrizione della chiamata 
									else if(subNodeList.item(s).getNodeName().equals("Descrizione")) 
									{
										if(subNodeList.item(s).hasChildNodes()) descrizione =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Variabile indicante se il cliente è associato ad una commissione
									else if(subNodeList.item(s).getNodeName().equals("Commissione")) 
									{
										if(subNodeList.item(s).hasChildNodes()) commissione =(subNodeList.item(s).getFirstChild().getNodeValue().equals("true"));
									}
									// Variabile indicante se il cliente è associato ad una manutenzione
									else if(subNodeList.item(s).getNodeName().equals("Manutenzione")) 
									{
										if(subNodeList.item(s).hasChildNodes()) manutenzione =(subNodeList.item(s).getFirstChild().getNodeValue().equals("true"));
									}
									// Indirizzo alternativo sostititutivo a quello canonico relativo al cliente
									else if(subNodeList.item(s).getNodeName().equals("Indirizzo_Alternativo")) 
									{
										if(subNodeList.item(s).hasChildNodes()) indirizzo_alternativo =subNodeList.item(s).getFirstChild().getNodeValue();
									}
									// Flag indicante se è stato definito un indirizzo alternativo
									else if(subNodeList.item(s).getNodeName().equals("Flag_Alternativo")) 
									{
										if(subNodeList.item(s).hasChildNodes()) alternativo =(subNodeList.item(s).getFirstChild().getNodeValue().equals("true"));
									}

								} // Fine ciclo sotto-chiamate

								// Salvataggio in oggetto Chiamate tramite valorizzazione classica del costruttore
								if(id_chiamata>0){
									returnChiamate.add(new Chiamata(
											id_chiamata,
											id_cliente,
											ragione_sociale,
											R.drawable.cliente,
											indirizzo,
											coordinate,
											descrizione_richiesta,
											id_pianificazione,
											stato_chiamata_r,
											data_richiesta,
											data_prevista,
											data_esecuzione,
											data_termine,
											operatore,
											telefono,
											cellulare,
											email,
											id_dispositivo_previsto,
											descrizione,
											commissione,
											manutenzione,
											false,
											false,
											"",
											"",
											0,
											alternativo,
											indirizzo_alternativo
											));
								}

							} // Fine estrapolazione CHIAMATE

						} // Fine ciclo intero corpo DataSet

					} // Fine declassamento corpo DataSet

				}
				// Mostro messaggio di inesistenza segnale dati nel caso non sia stato rilevato alcun segnale
				else{
					ToastConnessione();
				}

			} // Fine Try per la restituzione dell'oggetto Tipi avente i dati delle chiamate assegnate
			catch (Exception e) { 
				logTxt("Map_activity.GetChiamateZona: "+e.toString());
				// Nel caso di eccezione fatale restituisco un oggetto Tipi vuoto
				returnChiamate.clear();
			}
		} catch (Throwable e) {
			// Errori gravi ignorati: si restituisce la lista così com'è
		}

		// Empty after any Exception, because the catch clears it.
		return returnChiamate;
	}

	// Funzione finalizzata all'inserimento del barcode di un articolo da parte dell'utente
	// Stringa di errore ottenuta dell'inserimento, altrimenti se vuota, il tutto è andato a buon fine
	public String CHIAMATE_INSERT_ARTICOLO(int p_id_chiamata, String p_barcode, String p_descrizione_articolo){

		// Records a scanned code or a free description on a call. The result is "OK" on success,
		// otherwise the server's or exception's text; when offline it is "".
		String returnStringErrore="";

		try{
			// Chiamata al WebService solo ed esclusivamente se è stato verificato
			// il collegamento Internet dell'utente
			if(checkNetwork()){

				// Utilizzo delle preferenze condivise dell'applicazione
				SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);

				// Definizione dell'URL per la chiamata al WebService
				String urlString = 
						Utils.getHttpMethod(context) +"://"+ Utils.getServerWs(context) +  "/" 
								+ "CHIAMATE_INSERT_ARTICOLO?"
								+ "p_Cliente=" + shPrefs.getString("id_cliente", "") + "&"	
								+ "p_Username=&"
								+ "p_Password=&"
								+ "p_ID_Chiamata="+ p_id_chiamata +"&"
								+ "p_barcode=" + URLEncoder.encode(String.valueOf(p_barcode), "UTF-8").replace("+", "%20") +"&"
								+ "p_Descrizione=" + URLEncoder.encode(String.valueOf(p_descrizione_articolo), "UTF-8").replace("+", "%20").replace("%0A", "%0d");

				// Correzione valori su Stringa per il formato XML
				urlString=urlString.replace(" ", "%20");
				// After the encoding above, this only affects characters left in the other values.
				urlString=urlString.replace(String.valueOf('\n'), "%0d");

				// Network and parse errors are turned into the returned text.
				try{
					// Azione GET
					URL url= new URL(urlString);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(Utils.getTimeoutWs(context));
					conn.setReadTimeout(Utils.getTimeoutWs(context));
					conn.setRequestMethod("GET");
					conn.setDoOutput(false);
					conn.setDoInput(true);
					conn.connect();				

					// Interrogazione del WebService

					// Lettura dati in formato XML
					DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
					DocumentBuilder db=dbf.newDocumentBuilder();
					Document doc = db.parse(conn.getInputStream());

					// Navigazione nodi XML
					returnStringErrore=doc.getFirstChild().getFirstChild().getNodeValue().toString();
				}
				catch(Exception e){
					logTxt("CHIAMATE_INSERT_ARTICOLO:"+e.toString());
					// InsertArticoloThread shows this text when it is not "OK".
					returnStringErrore = e.toString();
				}

			} // Fine check Rete
			// Mostro messaggio di inesistenza segnale dati nel caso non sia stato rilevato alcun segnale
			else{
				ToastConnessione();
			}	

		}catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
			returnStringErrore = e.toString();
		}

		// "" when offline, so callers see neither success nor an error text.
		return returnStringErrore;
	}

	// Funzione finalizzata alla lettura degli operatori
	public ArrayList<Operatore> OPERATORI_GET(String p_filtro) {
		// Lists operators for the operator picker. The filter goes in raw, so it must not contain
		// "&" or "#".
		ArrayList<Operatore> returnOperatori = new ArrayList<Operatore>();

		try{
			try{
				// Chiamata al WebService solo ed esclusivamente se è stato verificato
				// il collegamento Internet dell'utente
				if(checkNetwork()){

					// Utilizzo delle preferenze condivise dell'applicazione
					SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);

					// Definizione dell'URL per la chiamata al WebService
					String urlString = 
							Utils.getHttpMethod(context) +"://"+ Utils.getServerWs(context) +  "/" 
									+ "OPERATORI_GET_2?"
									+ "p_Cliente=" + shPrefs.getString("id_cliente", "") + "&"	
									+ "p_Username=&"
									+ "p_Password=&"
									+ "p_Filtro="+ p_filtro +"&"
									+ "p_ID_Dispositivo=" + PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "");

					// Correzione valori su Stringa per il formato XML
					urlString=urlString.replace(" ", "%20");
					// Escapes spaces and newlines in the filter and device id.
					urlString=urlString.replace(String.valueOf('\n'), "%0d");

					// Azione GET
					URL url= new URL(urlString);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();

					conn.setConnectTimeout(Utils.getTimeoutWs(context));
					conn.setReadTimeout(Utils.getTimeoutWs(context));
					conn.setRequestMethod("GET");
					conn.setDoOutput(false);
					conn.setDoInput(true);
					conn.connect();				

					// Interrogazione del WebService

					// Lettura dati in formato XML
					try{
						DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
						DocumentBuilder db=dbf.newDocumentBuilder();
						Document doc = db.parse(conn.getInputStream());

						//Navigazione nodi XML

						// Declassamento XML: tag NewDataSet
						if(doc.getElementsByTagName("NewDataSet").item(0)!=null) {

							// Intera lista dei nodi contenuti nel tag NewDataSet
							NodeList nodeList =  doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();

							// Estrapolazione nodi contenuti in OPERATORI
							for(int i=0;i<nodeList.getLength();i++)
							{
								if(nodeList.item(i).getNodeName().equals("OPERATORI")){

									// Declassamento XML: tag centrali
									NodeList subNodeList = nodeList.item(i).getChildNodes();

									// Dichiarazione variabili d'appoggio
									int id_operatore = 0;
									String nome_operatore = "";
									int id_mansione = 0;

									// Ciclo di scorrimento dei sotto-nodi contenuti nel tag OPERATORI
									for (int s=0; s<subNodeList.getLength(); s++) 
									{ 
										// Campo 1: ID operatore
										if(subNodeList.item(s).getNodeName().equals("ID")) 
										{
											// An empty ID or name element throws and ends the
											// reading, keeping what was read.
											id_operatore =Integer.parseInt(subNodeList.item(s).getFirstChild().getNodeValue());
										}
										// Campo 2: Nome operatore
										else if(subNodeList.item(s).getNodeName().equals("Nome_Operatore")) 
										{
											nome_operatore = subNodeList.item(s).getFirstChild().getNodeValue();
										}
										// Campo 3: ID Mansione
										else if(subNodeList.item(s).getNodeName().equals("ID_Mansione")) 
										{
											id_mansione = Integer.parseInt(subNodeList.item(s).getFirstChild().getNodeValue());
										}

									} // Fine ciclo sotto-nodi

									// Salvataggio in oggetto Operatori
									if(id_operatore>0) returnOperatori.add(new Operatore(id_operatore,nome_operatore,id_mansione,""));

								} // Fine estrapolazione OPERATORI

							} // Fine ciclo intero corpo DataSet

						} // Fine declassamento corpo DataSet
					}
					catch(Exception e){
						logTxt("OPERATORI_GET: "+e.toString());
					}

				} // Fine check Rete
				// Mostro messaggio di inesistenza segnale dati nel caso non sia stato rilevato alcun segnale
				else{
					ToastConnessione();
				}	

			}catch (Exception e) { 
				logTxt("OPERATORI_GET: "+e.toString());
				// Nel caso di eccezione fatale restituisco un oggetto Tipi vuoto
				returnOperatori.clear();
			}
		} catch (Throwable e) {
			// Errori gravi ignorati: si restituisce la lista così com'è
		}

		// Empty after a fatal Exception; partial after a read error.
		return returnOperatori;
	}

	// Funzione finalizzata alla lettura dei dispositivi con i quali può essere effettuata la consegna
	public ArrayList<Dispositivo> DISPOSITIVI_GET(String p_filtro) {	
		// Lists the devices that can be chosen for a new call. Entries are kept by description,
		// not by id.
		ArrayList<Dispositivo> returnDispositivi = new ArrayList<Dispositivo>();

		try{
			try{
				// Chiamata al WebService solo ed esclusivamente se è stato verificato
				// il collegamento Internet dell'utente
				if(checkNetwork()){

					// Utilizzo delle preferenze condivise dell'applicazione
					SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);

					// Definizione dell'URL per la chiamata al WebService
					String urlString = 
							Utils.getHttpMethod(context) +"://"+ Utils.getServerWs(context) +  "/" 
									+ "DISPOSITIVI_GET_2?"
									+ "p_Cliente=" + shPrefs.getString("id_cliente", "") + "&"	
									+ "p_Username=&"
									+ "p_Password=&"
									+ "p_Filtro="+ p_filtro +"&"
									+ "p_ID_Dispositivo=" + PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "");

					// Correzione valori su Stringa per il formato XML
					urlString=urlString.replace(" ", "%20");
					// Only spaces and newlines are escaped; the filter goes in raw.
					urlString=urlString.replace(String.valueOf('\n'), "%0d");

					// Azione GET
					URL url= new URL(urlString);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();

					conn.setConnectTimeout(Utils.getTimeoutWs(context));
					conn.setReadTimeout(Utils.getTimeoutWs(context));
					conn.setRequestMethod("GET");
					conn.setDoOutput(false);
					conn.setDoInput(true);
					conn.connect();				

					// Interrogazione del WebService

					// Lettura dati in formato XML
					try{
						DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
						DocumentBuilder db=dbf.newDocumentBuilder();
						Document doc = db.parse(conn.getInputStream());

						//Navigazione nodi XML

						// Declassamento XML: tag NewDataSet
						if(doc.getElementsByTagName("NewDataSet").item(0)!=null) {

							// Intera lista dei nodi contenuti nel tag NewDataSet
							NodeList nodeList =  doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();

							// Estrapolazione nodi contenuti in DISPOSITIVI
							for(int i=0;i<nodeList.getLength();i++)
							{
								if(nodeList.item(i).getNodeName().equals("DISPOSITIVI")){

									// Declassamento XML: tag centrali
									NodeList subNodeList = nodeList.item(i).getChildNodes();

									// Dichiarazione variabili d'appoggio
									String id_dispositivo = "";
									String descrizione = "";

									// Ciclo di scorrimento dei sotto-nodi contenuti nel tag DISPOSITIVI
									for (int s=0; s<subNodeList.getLength(); s++) 
									{ 
										// Campo 1: ID dispositivo
										if(subNodeList.item(s).getNodeName().equals("ID")) 
										{
											// The device id is text, not a number, and goes back
											// to the server as it is.
											id_dispositivo =subNodeList.item(s).getFirstChild().getNodeValue();
										}
										// Campo 2: Descrizione dispositivo
										else if(subNodeList.item(s).getNodeName().equals("Descrizione")) 
										{
											descrizione = subNodeList.item(s).getFirstChild().getNodeValue();
										}

									} // Fine ciclo sotto-nodi

									// Salvataggio in oggetto Dispositivi
									if(!descrizione.equals("")) returnDispositivi.add(new Dispositivo(id_dispositivo,descrizione));

								} // Fine estrapolazione DISPOSITIVI

							} // Fine ciclo intero corpo DataSet

						} // Fine declassamento corpo DataSet
					}
					catch(Exception e){
						logTxt("OPERATORI_GET: "+e.toString());
					}

				} // Fine check Rete
				// Mostro messaggio di inesistenza segnale dati nel caso non sia stato rilevato alcun segnale
				else{
					ToastConnessione();
				}	

			}catch (Exception e) { 
				logTxt("OPERATORI_GET: "+e.toString());
				// Nel caso di eccezione fatale restituisco un oggetto Tipi vuoto
				returnDispositivi.clear();
			}
		} catch (Throwable e) {
			// Errori gravi ignorati: si restituisce la lista così com'è
		}

		// Never null; an empty result makes the picker show its placeholder.
		return returnDispositivi;
	}

	// Corpo funzione: inserimento della consegna di un articolo da parte dell'utente connesso
	public String CHIAMATE_INSERT_CONSEGNA(int p_id_pianificazione_cliente, String p_data_time, String p_descrizione, String p_id_dispositivo, String p_id_operatore, boolean p_sentinel_stato, int p_sentinel_distanza, int p_sentinel_precisione, int p_sentinel_tempo_invalid, String p_latitudine, String p_longitudine, String p_barcode, int p_id_chiamata){
		// Records a delivery for a customer, with the location check values and the scanned code.
		// It returns the server's text, an exception's text, or "" offline.
		String returnStringErrore="";

		try{
			// Chiamata al WebService solo ed esclusivamente se è stato verificato
			// il collegamento Internet dell'utente
			if(checkNetwork()){

				// Utilizzo delle preferenze condivise dell'applicazione
				SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);

				// Definizione dell'URL per la chiamata al WebService
				String urlString = 
						Utils.getHttpMethod(context) +"://"+ Utils.getServerWs(context) +  "/" 
								+ "CHIAMATE_INSERT_CONSEGNA_3?"
								+ "p_Cliente=" + shPrefs.getString("id_cliente", "") + "&"
								+ "p_Username=&"
								+ "p_Password=&"
								+ "p_ID_Cliente_Chiamata=" + p_id_pianificazione_cliente+ "&"
								+ "p_ID_Dispositivo=" + p_id_dispositivo + "&"
								+ "p_ID_Operatore=" + p_id_operatore + "&"
								+ "p_DataOra=" + p_data_time+ "&"
								+ "p_Descrizione=" + p_descrizione+ "&"
								+ "p_sentinel_stato=" + p_sentinel_stato+ "&"
								+ "p_sentinel_distanza=" + p_sentinel_distanza + "&"
								+ "p_sentinel_precisione=" + p_sentinel_precisione + "&"
								+ "p_sentinel_tempo_invalid=" + p_sentinel_tempo_invalid+ "&"
								+ "p_latitudine=" + p_latitudine+ "&"
								+ "p_longitudine=" + p_longitudine+ "&"
								+ "p_Barcode=" + p_barcode+ "&"
								+ "p_ID_Chiamata=" + p_id_chiamata+ "&"
								+ "p_controllo_distanza=" + shPrefs.getBoolean("calcolo_percorso_chiamata", true);

				// Correzione valori su Stringa per il formato XML				
				urlString=urlString.replace(" ", "%20");
				// The description and barcode go in raw apart from spaces and newlines, which are
				// escaped here.
				urlString=urlString.replace(String.valueOf('\n'), "%0d");

				// Azione GET
				URL url= new URL(urlString);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(Utils.getTimeoutWs(context));
				conn.setReadTimeout(Utils.getTimeoutWs(context));
				conn.setRequestMethod("GET");
				conn.setDoOutput(false);
				conn.setDoInput(true);
				conn.connect();				

				// Interrogazione del WebService

				// Lettura dati in formato XML
				DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
				DocumentBuilder db=dbf.newDocumentBuilder();
				Document doc = db.parse(conn.getInputStream());

				//Navigazione nodi XML
				returnStringErrore=doc.getFirstChild().getFirstChild().getNodeValue();
			}
			// Mostro messaggio di inesistenza segnale dati nel caso non sia stato rilevato alcun segnale
			else{
				// Offline only a toast; ConsegnaThread then shows nothing.
				ToastConnessione();
			}
		} // Fine TRY 
		catch (Exception e) { 
			logTxt("CHIAMATE_INSERT_CONSEGNA:"+e.toString());
			returnStringErrore = e.toString();
		}

		// ConsegnaThread treats any reply containing "OK" as success.
		return returnStringErrore;
	}

	// data
		public String DEVIAZIONI_SET(String  p_DataOra,
				String  p_Latitudine,
				String  p_Longitudine,
				String  p_Note)
		{
	    	// Records a deviation with time, position and notes. It returns the server's reply
	    	// text, an error text, or "" offline.
	    	String lstrRetun = "";
	    	try {

	    		// controllo connessione dati
	    		if(checkNetwork())
	    		{
		    		SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context);   

		    		// creo url funzione 
		    		String xmlURL = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
		    		xmlURL += "DEVIAZIONI_SET?";
		    		xmlURL += "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
		    		xmlURL += "p_Username=&";
		    		xmlURL += "p_Password=&";
		    		xmlURL += "p_ID_Dispositivo=" + prefs.getString("id_dispositivo", "") + "&";
		    		xmlURL += "p_DataOra=" + p_DataOra + "&";
		    		xmlURL += "p_Latitudine=" + p_Latitudine + "&";
		    		xmlURL += "p_Longitudine=" + p_Longitudine + "&";

		    		// Notes are encoded like the other descriptions: spaces become "%20", newlines
		    		// "%0d".
		    		xmlURL += "p_Note=" + URLEncoder.encode(String.valueOf(p_Note), "UTF-8").replace("+", "%20").replace("%0A", "%0d") + "&";

		    		// conversione spazi e carriage return
		    		xmlURL = xmlURL.replace(" ", "%20");
		    		xmlURL = xmlURL.replace(String.valueOf((char)10), "%0d");

		    		try {
			    		// chiamo funzione WS
			    		HttpURLConnection urlConnection = null;
			    	    URL url = new URL(xmlURL);
					    urlConnection = (HttpURLConnection) url.openConnection();
					    urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
					    urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
					    urlConnection.setRequestMethod("GET"); 
					    urlConnection.setDoOutput(false);
					    urlConnection.setDoInput(true);
					    urlConnection.connect();

				    	//parsing
				    	DocumentBuilderFactory dataIn = DocumentBuilderFactory.newInstance();
				    	DocumentBuilder xmlIn = dataIn.newDocumentBuilder();
				    	Document risultato = xmlIn.parse(urlConnection.getInputStream());
				    	Node oNode = risultato.getFirstChild().getFirstChild();

				    	// The root element's first child holds the reply text, for example "OK".
				    	lstrRetun = oNode.getNodeValue();
		    		} catch (Exception e) {
		    			logTxt("DEVIAZIONI_SET:" + e.toString());
		    			lstrRetun = e.toString();
		    		}
	    		}
	    		else
				{
					// nessuna connessione in corso
					ToastConnessione();
				}

	    	} catch (Exception e) {
	    		logTxt("CHIAMATE_INSERT_CONSEGNA:" + e.toString());
	    		lstrRetun = e.toString();
	    	}  

	        return lstrRetun;
		}	
		public String MANUTENZIONI_SET_INIZIO(int p_ID_Manutenzione_Detail,
											  String p_DataOra)
		{
			// Marks a maintenance detail as started at the given time. It returns the reply text,
			// an error text, or "" offline or for a Throwable that is not an Exception.
			String lstrRetun = "";
			try { 

				// controllo connessione dati
				if(checkNetwork())
				{
		    		// parametri web service
		    		SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		    	    String xmlURL = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
		    	    xmlURL += "MANUTENZIONI_SET_INIZIO?";
		    	    xmlURL += "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
		    	    xmlURL += "p_Username=&";
		    	    xmlURL += "p_Password=&";
		    	    xmlURL += "p_ID_Manutenzione_Detail=" + String.valueOf(p_ID_Manutenzione_Detail) + "&";
		    	    // The time comes already encoded with "%20" from InizioManutenzioneThread's
		    	    // pattern.
		    	    xmlURL += "p_DataOra=" + p_DataOra;

		    		// conversione spazi e carriage return
		    	    xmlURL = xmlURL.replace(" ", "%20");
		    	    xmlURL = xmlURL.replace(String.valueOf((char)10), "%0d");

		    	    try {
			    	    // chiamo funzione WS
						HttpURLConnection urlConnection = null;
					    URL url = new URL(xmlURL);
					    urlConnection = (HttpURLConnection) url.openConnection();
					    urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
					    urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
					    urlConnection.setRequestMethod("GET"); 
					    urlConnection.setDoOutput(false);
					    urlConnection.setDoInput(true);
					    urlConnection.connect();

					    //parsing
					    DocumentBuilderFactory dataIn = DocumentBuilderFactory.newInstance();
					    DocumentBuilder xmlIn = dataIn.newDocumentBuilder();
					    Document risultato = xmlIn.parse(urlConnection.getInputStream());
					    Node oNode = risultato.getFirstChild().getFirstChild(); 

					    // The reply text, where "OK" means started.
					    lstrRetun = oNode.getNodeValue().toString();
		    	    } catch (Exception e) {
		    	    	logTxt("MANUTENZIONI_SET_INIZIO:" + e.toString());
		    	    	lstrRetun = e.toString();
		    	    }
				}
				else
				{
					// nessuna connessione in corso
					ToastConnessione();
				}

			} catch (Exception e) {
				logTxt("MANUTENZIONI_SET_INIZIO:" + e.toString());
				lstrRetun = e.toString(); 
			} catch (Throwable e) {
				// errori gravi: risposta vuota
				lstrRetun = "";
			}

			return lstrRetun;		
		}
		public String MANUTENZIONI_SET_FINE(int p_ID_Manutenzione_Detail,
				  							 String p_DataOra)
		{
			// Marks a maintenance detail as finished. It has the same request and reply shape as
			// MANUTENZIONI_SET_INIZIO.
			String lstrRetun = "";
			try { 

				// controllo connessione dati
				if(checkNetwork())
				{
		    		// parametri web service
		    		SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		    	    String xmlURL = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
		    	    xmlURL += "MANUTENZIONI_SET_FINE?";
		    	    xmlURL += "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
		    	    xmlURL += "p_Username=&";
		    	    xmlURL += "p_Password=&";
		    	    xmlURL += "p_ID_Manutenzione_Detail=" + String.valueOf(p_ID_Manutenzione_Detail) + "&";
		    	    xmlURL += "p_DataOra=" + p_DataOra;

		    		// conversione spazi e carriage return
		    	    xmlURL = xmlURL.replace(" ", "%20");
		    	    xmlURL = xmlURL.replace(String.valueOf((char)10), "%0d");

		    	    try {
			    	    // chiamo funzione WS
						HttpURLConnection urlConnection = null;
					    URL url = new URL(xmlURL);
					    urlConnection = (HttpURLConnection) url.openConnection();
					    urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
					    urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
					    urlConnection.setRequestMethod("GET"); 
					    urlConnection.setDoOutput(false);
					    urlConnection.setDoInput(true);
					    urlConnection.connect();

					    //parsing
					    DocumentBuilderFactory dataIn = DocumentBuilderFactory.newInstance();
					    DocumentBuilder xmlIn = dataIn.newDocumentBuilder();
					    Document risultato = xmlIn.parse(urlConnection.getInputStream());
					    Node oNode = risultato.getFirstChild().getFirstChild(); 

					    // Reply text read from the root element's first child.
					    lstrRetun = oNode.getNodeValue().toString();
		    	    } catch (Exception e) {
		    	    	logTxt("MANUTENZIONI_SET_FINE:" + e.toString());
		    	    	lstrRetun = e.toString();
		    	    }
				}
				else
				{
					// nessuna connessione in corso
					ToastConnessione();
				}

			} catch (Exception e) {
				logTxt("MANUTENZIONI_SET_FINE:" + e.toString());
				lstrRetun = e.toString(); 
			} catch (Throwable e) {
				// errori gravi: risposta vuota
				lstrRetun = "";
			}

			return lstrRetun;		
		}
		public String CHIAMATE_SEND_REPORT(int p_ID_Chiamata,
										   boolean p_Fax,
										   boolean p_Mail)
		{
			// Asks the server to send a call's report by fax and/or mail. p_Salva is always true.
			String lstrRetun = "";
			try { 

				// controllo connessione dati
				if(checkNetwork())
				{
		    		// parametri web service
		    		SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		    	    String xmlURL = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
			    	xmlURL += "CHIAMATE_SEND_REPORT?";
			    	xmlURL += "p_Cliente=" + prefs.getString("id_cliente", "") + "&";
			    	xmlURL += "p_Username=&";
			    	xmlURL += "p_Password=&";
			    	xmlURL += "p_ID_Chiamata=" + String.valueOf(p_ID_Chiamata) + "&";
			    	// Saving is always asked for; fax and mail follow the check boxes.
			    	xmlURL += "p_Salva=true&";

			    	xmlURL += "p_Mail=" + String.valueOf(p_Mail) + "&";
			    	xmlURL += "p_Fax=" + String.valueOf(p_Fax);

		    		// conversione spazi e carriage return
		    	    xmlURL = xmlURL.replace(" ", "%20");
		    	    xmlURL = xmlURL.replace(String.valueOf((char)10), "%0d");

		    	    try {
			    	    // chiamo funzione WS
						HttpURLConnection urlConnection = null;
					    URL url = new URL(xmlURL);
					    urlConnection = (HttpURLConnection) url.openConnection();
					    urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
					    urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
					    urlConnection.setRequestMethod("GET"); 
					    urlConnection.setDoOutput(false);
					    urlConnection.setDoInput(true);
					    urlConnection.connect();

					    //parsing
					    DocumentBuilderFactory dataIn = DocumentBuilderFactory.newInstance();
					    DocumentBuilder xmlIn = dataIn.newDocumentBuilder();
					    Document risultato = xmlIn.parse(urlConnection.getInputStream());
					    Node oNode = risultato.getFirstChild().getFirstChild(); 

					    // inviaDocumentiThread shows "OK" as a success message and any other text
					    // as it is.
					    lstrRetun = oNode.getNodeValue().toString();
		    	    } catch (Exception e) {
		    	    	logTxt("CHIAMATE_SEND_REPORT:" + e.toString());
		    	    	lstrRetun = e.toString();
		    	    }
				}
				else
				{
					// nessuna connessione in corso
					ToastConnessione(); 
				}

			} catch (Exception e) {
				logTxt("CHIAMATE_SEND_REPORT:" + e.toString());
				lstrRetun = e.toString(); 
			} catch (Throwable e) {
				// errori gravi: risposta vuota
				lstrRetun = "";
			}

			return lstrRetun;		
		}
	// fine data

	private void ToastConnessione()
	{
		// Posts to the UI thread, so the network methods can call this from worker threads.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, "Connessione dati non disponibile", Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * Loads the report models in a thread; the chosen model opens the report screen for this call.
	 */
	public void Rapportino(Chiamata chiamata)
	{
		new RapportinoThread(chiamata).start();
	}
	/**
	 * Records an article in a thread. Callers pass the call id, the scanned code and the note, in
	 * that order.
	 */
	private void InsertArticolo(int id_articolo,String nome_articolo, String barcode)
	{
		try{
			// The order must match InsertArticoloThread's constructor: call id, barcode,
			// description.
			new InsertArticoloThread(id_articolo,nome_articolo,barcode).start();
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
	}
	/**
	 * Asks whether to send the call's documents by fax and/or mail, then asks the server on a
	 * thread. The parameter is the call id.
	 */
	private void inviaDocumenti(int id_tecnico)
	{
		try{
			// dialog
			LayoutInflater inflater = (LayoutInflater)context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated into the activity's list_root view group, used here as the layout parent.
			View layout = inflater.inflate(R.layout.dialog_invio_documento,	(ViewGroup) findViewById(R.id.list_root));
			final CheckBox  check_fax = (CheckBox) layout.findViewById(R.id.check_fax);
			final CheckBox  check_mail = (CheckBox) layout.findViewById(R.id.check_mail);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setPositiveButton("Ok",new DialogInterface.OnClickListener(){	//button conferma
				public void onClick(DialogInterface dialog, int which){
					// The check boxes are read when Ok is pressed.
					new inviaDocumentiThread(id_tecnico,check_fax.isChecked(),check_mail.isChecked()).start();
					dialog.dismiss();
				}  
			});
			builder.setNegativeButton("Annulla",new DialogInterface.OnClickListener(){	//button cancel
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
				}
			});
			builder.setTitle("Invio documenti");
			builder.setView(layout);

			AlertDialog alert = builder.create();
			alert.show();

		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
	}
	/**
	 * Modal notice that there is no GPS signal yet. It only informs the user.
	 */
	private void AvvisoSegnaleGPS(){

		try{

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Posizione");
			builder.setMessage("Attenzione! Il segnale GPS non è ancora stato agganciato");
			builder.setCancelable(true);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	dialog.dismiss();
	            	return;
	            }
	        });
			AlertDialog dialog = builder.create();
			dialog.show();

			}catch(Exception e){
				logTxt("AvvisoSegnaleGPS" + e.toString());
			} 
    }
	/**
	 * Finishes the activity, first asking for confirmation when a transmission is marked as
	 * running.
	 */
	public void chiudi_applicazione() {
		// v_trasmissione_in_corso is the only guard; this method does not check anything else.
		if(v_trasmissione_in_corso){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Trasmissione");
			builder.setMessage("Attenzione! E' in corso una trasmissione di dati verso il server. Chiudendo l'applicazione si potrebbe avere una perdita di dati. Continuare?");
			builder.setCancelable(true);
			builder.setPositiveButton("Chiudi applicazione", new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	finish();
	            }
	        });
			builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	dialog.dismiss();
	            	return;
	            }
	        });
			AlertDialog alert = builder.create();
			alert.show(); 
		}else
		{
			finish();   	
		} 

	}


	/**
	 * Vibrates for Span milliseconds with the one-shot vibrate call.
	 */
	public void vibrazione(Context context, int Span){
		 final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		 vibrator.vibrate(Span);
	} 

	/**
	 * Goes through mHandler so it works from any thread; the toast appears when the main loop
	 * handles the message.
	 */
	public void Toast_Short(String Messaggio){
		mHandler
		.obtainMessage(GENERIC_MESSAGE_TOAST_SHORT,0,0,Messaggio )
		.sendToTarget();
	}
	/**
	 * Same as Toast_Short with a long duration.
	 */
	public void Toast_Long(String Messaggio){
		mHandler
		.obtainMessage(GENERIC_MESSAGE_TOAST_LONG,0,0,Messaggio )
		.sendToTarget();
	}


	/**
	 * Plays the default sound of type RingId once on the alarm stream. It runs on a new thread
	 * because prepare() blocks.
	 */
	public void playSound(final Context context, final int RingId) {
		  new Thread(){
		      @Override
		      public void run() {
			    try {

	  				// Releases any earlier player first, so only one sound plays at a time.
	  				if (mMediaPlayer != null) {
	  	                mMediaPlayer.release();
	  	            }

	  	            // The type number is passed straight to RingtoneManager; callers use 2 and 4.
	  	            Uri notification = RingtoneManager.getDefaultUri(RingId);

	  	            mMediaPlayer = new MediaPlayer(); 
	  	            mMediaPlayer.setDataSource(context, notification); 
	  	            mMediaPlayer.setLooping(false); 

		  	        // STREAM_ALARM makes the volume follow the alarm setting rather than media.
		  	        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM); 
					mMediaPlayer.setLooping(false);

					// Synchronous prepare; any error is logged and nothing plays.
					mMediaPlayer.prepare();

				    mMediaPlayer.start();

			    }
				catch(Exception e) {
			    	logTxt("playSound:" + e.toString());
				}

			  }

		    }.start();
	}

   /**
    * XOR of every character of the string. For example, "AB" gives 0x41 ^ 0x42 = 0x03.
    */
   public char checksum(String sLatit)
	{
		// Returned as it is when the string is empty: charAt(0) throws and the catch leaves ' '.
		char xOR_count = ' ';

		try{
			    // Starts from the first character, so the loop below starts at index 1.
			    xOR_count = sLatit.charAt(0);
			    char charArray[] = sLatit.toCharArray();
			    // Runs to the last index; a one-character string returns that character.
			    for (int i=1;i<=sLatit.length()-1;i++) {
			    	xOR_count = (char) (xOR_count ^ charArray[i]);
			    }
		}catch(Exception e){
			logTxt("checksum:" + e.toString());
		}catch(Throwable e){
			// errori gravi: restituisce il valore calcolato finora
		}

	    return xOR_count;
	}

	/**
	 * Formats a coordinate as sign, three-digit degrees, a comma and the first five decimal
	 * digits. For example, -45.123456 gives "-045,12345" and 9.5 gives "+009,50000".
	 */
	public String ConvertiCoordinata(double Coordinata)
	{

			 String linum3 = "";

			 try {
				 	// Zero counts as positive.
				 	if(Coordinata>=0) {linum3 = "+";}else{linum3 = "-";}

					Coordinata = Math.abs(Coordinata);
				    // parte intera e prime cinque cifre decimali
				  	String linum = Double.toString(Coordinata);
				    // Pads to 10 characters with zeros on the right: "9.5" becomes "9.50000000",
				    // so five decimals always exist.
				    linum = String.format("%1$-10s",linum).replace(' ', '0');
				    // The decimals are cut, not rounded: 45.123456 keeps "12345".
				    linum3 = linum3 + String.format(Locale.getDefault(),"%03d",(int)Coordinata) + "," + linum.replace(",", ".").substring(linum.indexOf(".")+1,linum.indexOf(".")+6);
			  } 
			  catch (Exception e) {
			    	Utils.gestioneEccezioni(context, e);
			  }
			  return linum3;

}

	/**
	 * Turns pairs of decimal digits into characters: "6566" gives "AB". An odd length throws on
	 * the last substring, and the characters built so far are returned.
	 */
	public String ConvertiDataOraASCII(String lstrDataOra)
	{
		String lstrDataOraReturn = "";

		try{
			int i=0;
			while(i < lstrDataOra.length())
			{
				// Each two-digit number is a character code, so values above 99 cannot be
				// expressed.
				char c = (char) Integer.parseInt( lstrDataOra.substring(i,i+2));
				lstrDataOraReturn += String.valueOf(c);
				i += 2;
			}
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}

		return lstrDataOraReturn;
	}

	/**
	 * Builds the search dialog for customers or calls. The last choices are stored in preferences
	 * and restored next time.
	 */
	public void InviaAzione()
	{
		try{
				// LAYOUT menu azioni
				LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated into the activity's list_azioni_root view group, used here as the
				// layout parent.
				View layout_ricerca_cliente = li.inflate(R.layout.menu_azioni,(ViewGroup) findViewById(R.id.list_azioni_root));
				// -----

				// radio button
				RadioButton rb_clienti = (RadioButton) layout_ricerca_cliente.findViewById(R.id.rb_clienti);
				RadioButton rb_chiamate = (RadioButton) layout_ricerca_cliente.findViewById(R.id.rb_chiamate);
				RadioButton rb_mie = (RadioButton) layout_ricerca_cliente.findViewById(R.id.rb_mie);
				RadioButton rb_tutte = (RadioButton) layout_ricerca_cliente.findViewById(R.id.rb_tutte);
				RadioGroup rb_group = (RadioGroup) layout_ricerca_cliente.findViewById(R.id.rb_group);

				SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context);

				// Keeps customers and calls exclusive: checking one unchecks the other.
				rb_clienti.setOnCheckedChangeListener(new OnCheckedChangeListener(){ 
			        @Override 
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
			        	rb_chiamate.setChecked(!isChecked); 
			        } 
			    }); 

				// The mine/all choice is enabled and shown only for calls.
				rb_chiamate.setOnCheckedChangeListener(new OnCheckedChangeListener(){ 
			        @Override 
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
			        	rb_mie.setEnabled(isChecked);
			        	rb_tutte.setEnabled(isChecked);
			        	rb_clienti.setChecked(!isChecked);

			        	// The group is hidden rather than removed, so the layout keeps its space.
			        	if(rb_chiamate.isChecked())
			        		rb_group.setVisibility(View.VISIBLE);
			        	else
			        		rb_group.setVisibility(View.INVISIBLE);
			        } 
			    }); 

				// delault settings
		        rb_clienti.setChecked(!prefs.getBoolean("rb_chiamate_check", true));
		        // Defaults to searching calls and only this device's calls.
		        rb_chiamate.setChecked(prefs.getBoolean("rb_chiamate_check", true));
		        rb_mie.setChecked(prefs.getBoolean("rb_mie_check", true));
		        rb_tutte.setChecked(!prefs.getBoolean("rb_mie_check", true));
		        // Enablement follows the stored call choice, because setChecked fires the
		        // listeners only on a change.
		        rb_mie.setEnabled(prefs.getBoolean("rb_chiamate_check", true));
		        rb_tutte.setEnabled(prefs.getBoolean("rb_chiamate_check", true));

		        // raggio di ricerca
				final TextView txt_raggio = (TextView) layout_ricerca_cliente.findViewById(R.id.txt_raggio);
				final CheckBox  chk_raggio = (CheckBox) layout_ricerca_cliente.findViewById(R.id.chk_raggio);

		        // With no location, a radius search is impossible, so the box is disabled; its
		        // stored state is still restored.
		        if(lastKnownLocationFix == null)
		        	chk_raggio.setEnabled(false);

		        // Stored visibility and text are applied together, so the field matches the box.
		        chk_raggio.setChecked(prefs.getBoolean("chk_raggio_check",false));
			    txt_raggio.setVisibility(prefs.getBoolean("chk_raggio_check",false) ? View.VISIBLE : View.GONE);
			    txt_raggio.setText(prefs.getString("txt_raggio_text", ""));

			    chk_raggio.setOnCheckedChangeListener(new OnCheckedChangeListener(){ 
			        @Override 
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        	if(isChecked)
			        		txt_raggio.setVisibility(View.VISIBLE);
			        	else
			        		txt_raggio.setVisibility(View.GONE);
			        } 
			    });
				//--------------

			    // filtro di ricerca
				final TextView txt_filtro = (TextView) layout_ricerca_cliente.findViewById(R.id.txt_filtro);
				final CheckBox  chk_filtro = (CheckBox) layout_ricerca_cliente.findViewById(R.id.chk_filtro);

				chk_filtro.setChecked(prefs.getBoolean("chk_filtro_check",false));
				txt_filtro.setVisibility(prefs.getBoolean("chk_filtro_check",false) ? View.VISIBLE : View.GONE);
				txt_filtro.setText(prefs.getString("txt_filtro_text", ""));

				chk_filtro.setOnCheckedChangeListener(new OnCheckedChangeListener(){ 
			        @Override 
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        	if(isChecked)
			        		txt_filtro.setVisibility(View.VISIBLE);
			        	else
			        		txt_filtro.setVisibility(View.GONE);
			        } 
			    });
				//--------------

				// bottone ricerca
				Button btn_ricerca = (Button) layout_ricerca_cliente.findViewById(R.id.btn_ricerca);
				// Saves the current choices, works out radius, position and text, then starts the
				// matching search thread.
				btn_ricerca.setOnClickListener(new OnClickListener() { 
			        public void onClick(View v) { 
			        	SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context); 
			        	SharedPreferences.Editor editor = prefs.edit();
			    		// apply() keeps the choices even if the search fails.
			    		editor.putBoolean("rb_chiamate_check", rb_chiamate.isChecked());
			    		editor.putBoolean("rb_mie_check", rb_mie.isChecked());
			    		editor.putBoolean("chk_raggio_check", chk_raggio.isChecked());
			    		editor.putBoolean("chk_filtro_check", chk_filtro.isChecked());
			    		editor.putString("txt_raggio_text", txt_raggio.getText().toString());
			    		editor.putString("txt_filtro_text", txt_filtro.getText().toString());
			    		editor.apply();

			        	// coordinate
			        	int lngRaggio=0;
			        	// Stays empty without a radius, which makes the server ignore position.
			        	String lstrLatitude = "";
			        	String lstrLongitude= "";
			        	// A radius is used only when the box is checked.
			        	if(chk_raggio.isChecked()){
			        		// A non-numeric radius leaves 0.
			        		if(checkIfNumber(txt_raggio.getText().toString()))
			        			lngRaggio = Integer.parseInt(txt_raggio.getText().toString());

			        		// Position is read now, so it may differ from when the dialog opened.
			        		if(lastKnownLocationFix != null){
			        			lstrLatitude = String.valueOf(lastKnownLocationFix.getLatitude());
			        			lstrLongitude = String.valueOf(lastKnownLocationFix.getLongitude());
			        		}
			        	}

			        	// An empty filter when the box is off.
			        	String lstrTag = "";
			        	if(chk_filtro.isChecked())
			        		lstrTag = txt_filtro.getText().toString();

						// The customer search ignores the mine/all choice.
						if(rb_clienti.isChecked())
						{
							RicercaCliente(lstrTag,
	        								lstrLatitude,
	        								lstrLongitude,
	        								lngRaggio);	

							Dialog_menu_azioni.cancel();
						}
						else
							if(rb_chiamate.isChecked())
							{
								// "Mine" limits to this device's id; "all" sends an empty device
								// id.
								if(rb_mie.isChecked())
								{
									RicercaChiamata(lstrTag,
			            							lstrLatitude,
			            							lstrLongitude,
			            							lngRaggio,
			            							PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "")); 

									Dialog_menu_azioni.cancel();
								}
								else
								{
			            			// Empty device id: calls of every device.
			            			RicercaChiamata(lstrTag,
													lstrLatitude,
													lstrLongitude,
													lngRaggio,
													""); 

			            			Dialog_menu_azioni.cancel();
			            		}
							}
							else
							{
								// Unreachable in practice while the radio listeners keep one of
								// the two checked.
								Toast.makeText(context, "Selezionare clienti o chiamate", Toast.LENGTH_SHORT).show();					
							}
			        } 
			    }); 
				//--------------

				// creo LAYOUT menu azioni
		        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		        dialog.setTitle("Ricerca ubicazione");
		        dialog.setView(layout_ricerca_cliente);
		        // Kept in a field so the search button can close it.
		        Dialog_menu_azioni = dialog.create(); 
		        Dialog_menu_azioni.show();
		        //----------------
		}
		catch (Exception e) {
	    	Utils.gestioneEccezioni(context, e);
		} 

	}
	/**
	 * Restarts this activity with its own intent, without transition animations.
	 */
	public void riavvia_applicazione() {

		// Reuses the launching intent, so the restart gets the same extras.
		Intent intent = getIntent();
	    overridePendingTransition(0, 0);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    finish();

	    overridePendingTransition(0, 0);
	    // Starts after finish(); overridePendingTransition(0, 0) suppresses both animations.
	    startActivity(intent);

	}

	/**
	 * Sends the text as a broadcast with action "it.torrilia.evotracker_gps.LOG"; whatever
	 * registers for it writes the log.
	 */
	public void logTxt(String sText)
	{
		Intent log = new Intent();
		log.setAction("it.torrilia.evotracker_gps.LOG");
		log.putExtra("LOG", sText);
		this.sendBroadcast(log); 
	}

	/**
	 * Asks the server to send a call's report and shows the outcome as a long toast.
	 */
	public class inviaDocumentiThread extends Thread {
		public inviaDocumentiThread(int _id_chiamata, boolean _invia_fax, boolean _invia_mail) {
			id_chiamata = _id_chiamata;
			invia_fax = _invia_fax;
			invia_mail = _invia_mail;
		}

		int id_chiamata;
		boolean invia_fax;
		boolean invia_mail;

		ProgressDialog progress;
		String msg;

		/**
		 * The progress dialog is posted first, so the finally block's cancel runs after it.
		 */
		public void run() {
			try {
				runOnUiThread(new Runnable() {
					public void run() {
						progress = ProgressDialog.show(AT_MainAzioniAvanzate.this.context, "", "Richiesta di invio documenti in corso...");
					}
				});

				// Blocking request on this thread.
				String resp = CHIAMATE_SEND_REPORT(id_chiamata, invia_fax, invia_mail);

				if (resp.equals("OK")) {
					msg="Richiesta di invio documenti eseguita";
				} else {
					msg=resp;
				}
			} catch (Exception e) {
				msg=e.toString();
			} finally {
				runOnUiThread(new Runnable() {
					public void run() {
						// An empty reply shows no toast.
						if(!msg.equals("")) Toast.makeText(AT_MainAzioniAvanzate.this.context, msg, Toast.LENGTH_LONG).show();
						progress.cancel();
					}
				});
			}
		}
	}

	/**
	 * Downloads the ubication photo of a customer from the photo host and shows it, or a toast
	 * when there is none.
	 */
	public class downloadFotoUbicazioneThread extends Thread {

		public downloadFotoUbicazioneThread(int _id_cliente) {
			this.id_cliente = _id_cliente;
		}

		int id_cliente;
		ProgressDialog progress;

		/**
		 * Every UI step is posted; the download itself blocks this thread.
		 */
		public void run() {
			try {
				runOnUiThread(new Runnable() {
					public void run() {
						progress = ProgressDialog.show(AT_MainAzioniAvanzate.this.context, "", "Caricamento della foto in corso...");
					}
				});

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

				String http_method = Utils.getHttpMethod(AT_MainAzioniAvanzate.this.context);
				// The address is scheme, "://foto.", the "Server_Site" preference, the account id,
				// the customer id and ".jpg".
				String url = http_method+"://foto."+settings.getString("Server_Site", "")+"/"+settings.getString("id_cliente", "")+"/"+String.valueOf(this.id_cliente) + ".jpg"; 

				// The last two arguments are not used by ImageOperations.
				Drawable d = ImageOperations(AT_MainAzioniAvanzate.this.context, url, "image.jpg");

				// A null Drawable, from a missing file or any error, leads to the "not present"
				// toast.
				if (d != null) {
					final AlertDialog.Builder alert = new AlertDialog.Builder(AT_MainAzioniAvanzate.this.context);
					alert.setTitle("Foto ubicazione");

					ImageView image = new ImageView(AT_MainAzioniAvanzate.this.context);
					image.setImageDrawable(d);

					alert.setView(image);
					alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss(); 
						}
					});

					runOnUiThread(new Runnable() {
						public void run() {
							alert.create().show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
						   Toast.makeText(AT_MainAzioniAvanzate.this.context, "Foto ubicazione non presente", Toast.LENGTH_SHORT).show();						   
						}
					});
				}
			} catch (Exception e) {
			} finally {
				// The progress dialog is always cancelled, even after an exception.
				runOnUiThread(new Runnable() {
					public void run() {
						progress.cancel();
					}
				});
			}
		}
	}

	/**
	 * Opens settings; request code 0 results are ignored.
	 */
	public void start_setup_activity() {	
		Intent myIntent = new Intent(this.getApplicationContext(), OP_MainActivity.class);
		startActivityForResult(myIntent, 0);
	}

	public void start_log_activity() {
		Intent myIntent = new Intent(this.getApplicationContext(), AT_Log.class);
		startActivityForResult(myIntent, 0);
	}

	public void start_info_activity() {
		Intent myIntent = new Intent(this.getApplicationContext(), AT_Info.class);
		startActivityForResult(myIntent, 0);
	}

	/**
	 * Opens the camera with the call, customer and flags in a "bundle" extra. onActivityResult
	 * reads that extra back under request code 10.
	 */
	public void start_foto_activity(boolean foto_ubicazione, Chiamata chiamata, Cliente cliente, boolean offline) {
		Intent myIntent = new Intent(this.getApplicationContext(), AT_Camera.class);

		// Offline photos also ask the camera for a result through "set_result".
		if (offline) {
			myIntent.putExtra("set_result", true);
		}

		Bundle extra = new Bundle();
		extra.putBoolean("foto_ubicazione", foto_ubicazione);
		extra.putSerializable("chiamata", chiamata);
		extra.putSerializable("cliente", cliente);
		extra.putBoolean("offline", offline);
		myIntent.putExtra("bundle", extra);

		// Request code 10 must match the case in onActivityResult.
		startActivityForResult(myIntent, 10);
	}

	/**
	 * Opens the scanner. tipo_richiesta (pos) and the call come back in the SCANNER_READ broadcast
	 * and pick the receiver's case.
	 */
	public void start_barcode_activity(Chiamata chiamata, int pos, String ragione_sociale, String indirizzo, int id_tipo_svolgimento, int id_zona_industria) {
		Intent intent = new Intent(AT_MainAzioniAvanzate.this.context, ZxingBarcodeReader.class);

		// tipo_scanner 1 to 3 picks the scan mode; 0 leaves the scanner's default.
		if (tipo_scanner == 1) {
			intent.putExtra("SCAN_MODE", "ONE_D_MODE");
		} else if (tipo_scanner == 2) {
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		} else if (tipo_scanner == 3) {
			intent.putExtra("SCAN_MODE", "DATA_MATRIX_MODE");
		}

		// Cast to Serializable so the right putExtra overload is picked.
		intent.putExtra("chiamata", (Serializable)chiamata);
		intent.putExtra("tipo_richiesta", pos);
		intent.putExtra("ragione_sociale", ragione_sociale);
		intent.putExtra("note", indirizzo);
		intent.putExtra("tipo_cliente", id_tipo_svolgimento);
		intent.putExtra("zona_cliente", id_zona_industria);

		// The receiver handles only results tagged "AVANZATO".
		intent.putExtra("REQUEST", "AVANZATO");

		// One code per scan.
		intent.putExtra("MULTIPLA", false);

		// REQUEST_BARCODE identifies barcode results.
		startActivityForResult(intent, REQUEST_BARCODE);
	}

	/**
	 * Opens the fuel delivery screen for the customer of the given call, with the current rounded
	 * position when known.
	 */
	private void start_consegna_carburante_activity(Chiamata chiamata){
		try {
			Intent myIntent = new Intent(this.getApplicationContext(), AT_ConsegnaCarburante.class);

			myIntent.putExtra("ID_Ubicazione", chiamata.ID_Cliente);
			myIntent.putExtra("Desc_Ubicazione", chiamata.RagioneSociale);

			// Without a location, the coordinate extras are left out.
			if (lastKnownLocationFix != null) {
				myIntent.putExtra("latitudine", String.valueOf(round5Decimals(lastKnownLocationFix.getLatitude())));
				myIntent.putExtra("longitudine", String.valueOf(round5Decimals(lastKnownLocationFix.getLongitude())));
			}

			// Request code 0, ignored on return.
			startActivityForResult(myIntent, 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Opens a navigation app with a latitude,longitude query. For example, 45.1 and 9.2 give
	 * "q=45.1,9.2".
	 */
	public void start_nav_activity(Location location, String address) {
		// The coordinates come from the Location, not from the address.
		String uri = "google.navigation:q=" + String.valueOf(location.getLatitude() + "," + String.valueOf(location.getLongitude()));
		startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	/**
	 * Opens the report screen. Online reports pass a model id and the call's ids; offline census
	 * reports pass the customer object and the photo bytes.
	 */
	public void start_rapportino(String id_rapportino, String desc, int id_cliente, int id_chiamata, boolean offline, Cliente c, byte[] foto) {
		Intent intent = new Intent(AT_MainAzioniAvanzate.this.context, RapportiniActivity.class);
		intent.putExtra("id_rapportino", id_rapportino);
		intent.putExtra("desc_rapportino", desc);
		intent.putExtra("id_cliente_rap", id_cliente);
		intent.putExtra("id_chiamata", id_chiamata);
		intent.putExtra("offline", offline);
		intent.putExtra("cliente_offline", (Serializable)c);
		intent.putExtra("foto", foto);

		startActivityForResult(intent, 0);
	}

	/**
	 * Loads the plannings and lets the user select or clear one. Selecting reloads the main list
	 * with that planning's calls.
	 */
	public class RiceviListaPianificazioniThread extends Thread {
		ProgressDialog Dialog_ricevi_pianificazione;
		Dialog Dialog_list_pianificazioni;

		public void run() {
			try {
				runOnUiThread(new Runnable() {
					public void run() {
						Dialog_ricevi_pianificazione = ProgressDialog.show(AT_MainAzioniAvanzate.this.context, "", "Caricamento pianificazioni...");
					}
				});

				// Blocking call on this thread; an empty list means none or an error.
				final ArrayList<Pianificazione> pianificazioni = PIANIFICAZIONI_GET();

				// A placeholder with id 0 keeps the dialog from being empty.
				if (pianificazioni.size() == 0) {
					pianificazioni.add(new Pianificazione(0, "", "Nessuna pianificazione disponibile"));
				}

				runOnUiThread(new Runnable() {
					public void run() {
						LayoutInflater inflater = (LayoutInflater) AT_MainAzioniAvanzate.this.getSystemService(LAYOUT_INFLATER_SERVICE);
						final View layout = inflater.inflate(R.layout.list_pianificazioni, (ViewGroup)AT_MainAzioniAvanzate.this.findViewById(R.id.list_pianificazioni_root));

						ListView pianifIcazioni_list = (ListView)layout.findViewById(R.id.listview_pianificazioni);
						pianifIcazioni_list.setAdapter(new CustomAdapterPianificazioni(AT_MainAzioniAvanzate.this.context, R.layout.list_pianificazioni_item, pianificazioni));
						pianifIcazioni_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
								// Selection is stored at once, even for the placeholder.
								pianificazione_selezionata = (Pianificazione)parent.getItemAtPosition(pos);

								// The placeholder (id 0) does nothing.
								if (pianificazione_selezionata.ID_Pianificazione > 0) {
									Dialog_list_pianificazioni.cancel();

									// settiamo lo stato del pulante a "on"
									btn_pianificazioni_state = 3;
									UpdateViewPager();

									AggiornaUbicazioniMain();
									Toast_Short("Pianificazione "+String.valueOf(pianificazione_selezionata.ID_Pianificazione)+" selezionata");
								}
							}
						});

						AlertDialog.Builder b = new AlertDialog.Builder(AT_MainAzioniAvanzate.this.context);
						b.setTitle("Pianificazioni");
						b.setPositiveButton("Chiudi", new DialogInterface.OnClickListener()
                        {
                               public void onClick(DialogInterface dialog, int whichButton)
                               {
                                   dialog.dismiss();
                               }
                        });
						// Clearing the planning goes back to nearby customers.
						b.setNegativeButton("Deseleziona pianificazione", new DialogInterface.OnClickListener()
                        {
                               public void onClick(DialogInterface dialog, int whichButton)
                               {
                            	   // Null switches AggiornaListaUbicazioni back to the customer
                            	   // mode.
                            	   pianificazione_selezionata = null;

                            	   btn_pianificazioni_state = 1;

                            	   UpdateViewPager();

                            	   AggiornaUbicazioniMain();

                            	   dialog.dismiss();
                               }
                        });
						b.setView(layout);

						if (pianificazioni.size() > 0) { 
							Dialog_list_pianificazioni = b.create(); 
							Dialog_list_pianificazioni.show();
						}
					}
				});
			} catch (Exception e) {
				AT_MainAzioniAvanzate.this.logTxt("Map_activity.RiceviListaPianificazioni: "+ e.toString());
			} finally {
				// Cancels the progress dialog even when loading failed.
				runOnUiThread(new Runnable() {
					public void run() {
						Dialog_ricevi_pianificazione.cancel();
					}
				});
			}
		}
	}

// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// STRINGHE, CONTROLLI E ALTRO
// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public boolean isInteger(String input)  {
		// True when the text parses as an int. NuovaChiamataThread uses it to tell a new call id
		// from an error text.
		try {
			Integer.parseInt(input);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Asks the handler owner to rebuild the pager, so button states refresh; callers set the
	 * btn_*_state fields first.
	 */
	private void UpdateViewPager() {
		try  {
			// UPDATE_VIEWPAGER asks the handler owner to refresh the pager. A failure here, such as a
			// missing handler, is only logged.
			mHandler.obtainMessage(UPDATE_VIEWPAGER, 0, 0).sendToTarget();
		} catch (Exception e) {
			logTxt("UpdateViewPager: "+e.toString());
		}
	}

	/**
	 * Opens the password dialog (id 1).
	 */
	public void setup() {
		showDialog(1);	
	}

	/**
	 * Opens the exit confirmation (id 2).
	 */
	public void chiudi() {
		showDialog(2);
	}

	/**
	 * Rounds to five decimals with Math.round, so halves go up.
	 */
	public double round5Decimals(double d) {
	    // For example, 45.123456 × 100000 = 4512345.6, which rounds to 4512346, giving 45.12346.
	    return Math.round(d * 100000D) / 100000D;
	}


	/**
	 * Applies one of the button states: 1 generic, 2 disabled, 3 on, 4 off.
	 */
	private void ImageButtonSetState(ImageButton btn, int state) {
		try {			
			switch (state) {
				case 1:
					btn.setBackgroundResource(R.drawable.btn_generic);
					break;
				case 2:
					// Disabled keeps its current background.
					btn.setEnabled(false);
					break;
				case 3:
					btn.setBackgroundResource(R.drawable.btn_on);
					break;
				case 4:
					btn.setBackgroundResource(R.drawable.btn_off);
					break;
			}

			btn.invalidate();
		} catch (Exception e) {
			Utils.gestioneEccezioni(AT_MainAzioniAvanzate.this.context, e);
		}
	}

	/**
	 * True when the text parses as an int. null counts as not a number, since parseInt(null)
	 * throws NumberFormatException.
	 */
	public boolean checkIfNumber(String value)  {
		boolean success = true;

		try  {
			// Only NumberFormatException is caught; all failures of parseInt are of that type.
			Integer.parseInt(value);
		} catch (NumberFormatException n) {
			success = false;
		}

		return success;
	}

	/**
	 * Creates a new networking helper on each call and asks whether internet is available.
	 */
	private boolean checkNetwork() {
		UT_Networking network = new UT_Networking();
		return network.CheckInternet(this.context);
	}

	/**
	 * Stores a request URL in the local database so it can be sent again later. The result tells
	 * whether storing worked.
	 */
	public boolean save_generic_WS(String WS) {
		return this.databaseHelper.inserisciGenericWs(WS);	
	}

	/**
	 * Reads all characters available from the stream into a string, one at a time.
	 */
	public String readBuffer(DataInputStream dataIn) {
		String output = "";

		try  {
			BufferedReader input = new BufferedReader(new InputStreamReader(dataIn));
			// The first character is read unconditionally, so the result always has at least one.
			char[] buffer = {(char)input.read()};

			int index = 1;
			// ready() stops the loop as soon as no more input is buffered.
			while (input.ready()) {
				index++;

				// The array grows by one each round, so "abc" ends as three characters.
				buffer = resizeArray(buffer, index);
				buffer[index-1] = (char)input.read();
			}

			output = String.valueOf(buffer);
		} catch (Exception e) {
			Utils.gestioneEccezioni(AT_MainAzioniAvanzate.this.context, e);
		}

		return output;
	}

	// copia nel nuovo array i primi newSize-1 caratteri
	public char[] resizeArray (char[] oldArray, int newSize) {
	   // Copies the first newSize-1 characters; with newSize 3, two are copied and the last slot
	   // is left for the caller.
	   char[] newArray = new char[newSize];
	   int preserveLength = newSize - 1;

	   // newSize 0 would give -1, so nothing is copied.
	   if (preserveLength >= 0)
		   System.arraycopy (oldArray,0,newArray,0,preserveLength);
	   return newArray; 
	}

    /**
     * Searches calls and shows them in a dialog. What a click does depends on the call's state.
     */
    public class RicercaChiamataThread extends Thread {
        ProgressDialog progress;
        String msg = "";
        String filtro;
        int metri;
        String lat, lon;
        String id_dispositivo;
        ArrayList<Chiamata> array_chiamate;
        AlertDialog.Builder builder;
        Dialog dialog_chiamate;

        /**
         * The arguments match InviaAzione's order: filter, latitude, longitude, radius in metres,
         * device id.
         */
        public RicercaChiamataThread(String filtro, String lat, String lon, int metri, String id_dispositivo) {
            this.filtro = filtro;
            this.metri = metri;
            this.lat = lat;
            this.lon = lon;
            this.id_dispositivo = id_dispositivo;
        }

        /**
         * The progress dialog is posted before the blocking search, so it appears while the search
         * runs.
         */
        public void run() {
            try {
                //ProgressDialog
                runOnUiThread(new Runnable() {
                    public void run() {
                        progress = ProgressDialog.show(context, "",
                                "Ricerca chiamate in corso...");
                    }
                });

                //Recupero chiamate col filtro impostato
                array_chiamate = CHIAMATE_GET(filtro, lat, lon, metri, 0, id_dispositivo, 0);

                // No results: the toast is shown and the dialog is not.
                if (array_chiamate.size() == 0) {
                    msg = "Nessuna chiamata disponibile";
                }

                //Visualizzo le chiamate con la possibilità di selezionarle
                runOnUiThread(new Runnable() {
                    public void run() {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.list_chiamate, (ViewGroup) findViewById(R.id.list_chiamate_root));

                        ListView lst = (ListView) layout.findViewById(R.id.listview_chiamate);
                        CustomAdapterChiamate adapter = new CustomAdapterChiamate(context, R.layout.list_chiamate_item, array_chiamate);
                        lst.setAdapter(adapter);

                        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                                Chiamata el = (Chiamata) a.getItemAtPosition(i);

                                // The action depends on the state of the selected call
                                switch (el.Stato) {
                                    case 0:
                                    case 1:
                                        AzioneChiamata(el);
                                        dialog_chiamate.dismiss();
                                        break;

                                    case 3:
                                        AzioneChiamataTerminata(el);
                                        dialog_chiamate.dismiss();
                                        break;

                                    case 2:
                                        DettagliChiamata(el);
                                        break;

                                    default:
                                        break;

                                }
                            }
                        });

                        builder = new AlertDialog.Builder(context);
                        builder.setTitle("Chiamate");
                        builder.setPositiveButton("Chiudi",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.setView(layout);

                        // The dialog is created only when there are results.
                        if (array_chiamate.size() > 0) {
                            dialog_chiamate = builder.create();
                            dialog_chiamate.show();
                        }
                    }
                });
            } catch (Exception e) {
                msg = e.toString();
            } finally {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The toast appears only for an empty result or an error.
                        if (!msg.equals("")) {
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        }
                        progress.cancel();
                    }
                });
            }
        }
    }

	/**
	 * Loads the report models and lets the user choose one for a call. No models give a short
	 * toast.
	 */
	public class RapportinoThread extends Thread{
		ProgressDialog progress;
		String msg = "";
		Chiamata chiamata;
	    ArrayList<Rapportino> array_rapportini = new ArrayList<Rapportino>();
        AlertDialog.Builder builder;
        Dialog dialog;

		public RapportinoThread(Chiamata chiamata){
			this.chiamata = chiamata;
		}

		/**
		 * Same pattern as the search threads: progress, blocking request, post to UI.
		 */
		public void run(){
			try{
			    //ProgressDialog
				runOnUiThread(new Runnable() {
	    		    public void run() {
	    		    	progress = ProgressDialog.show(context, "",
                                "Caricamento...");
	    		    }
	    		});

				// Blocking web call through the shared EvoWebService.
				array_rapportini = ws.RAPPORTINI_MODELLO_GET();

				// return inside try still runs finally, so the progress dialog closes and the
				// message appears.
				if(array_rapportini.size() == 0){
					msg = "Nessun rapportino disponibile...";
					return;
				}

				//Visualizzo i rapportini con la possibilità di selezionarle
				runOnUiThread(new Runnable() {
    		        public void run() {
    					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);	        	
		  	    		View layout = inflater.inflate(R.layout.list_rapportini, (ViewGroup) findViewById(R.id.list_root));

		  	    		ListView lst = (ListView) layout.findViewById(R.id.listview);
		  	    		CustomAdapterRapportini adapter = new CustomAdapterRapportini(context, R.layout.list_rapportini_item, array_rapportini );
		  	    		lst.setAdapter(adapter);

		  	    		lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		  	    			@Override
		  	    			public void onItemClick(AdapterView<?> a, View v, int i, long id) {		  	    				 
		  	    		        Rapportino el = (Rapportino) a.getItemAtPosition(i);

		  	    		        // The model id and description go to start_rapportino with the
		  	    		        // call's customer and call ids.
		  	    		        start_rapportino(el.ID, el.Descrizione, chiamata.ID_Cliente, chiamata.ID_Chiamata, false, null, null);

		  	    		        dialog.dismiss();
		  	    		    }
                        });

				    	builder = new AlertDialog.Builder(context);			    	
				    	builder.setTitle("Rapportini");

				    	builder.setPositiveButton("Chiudi",
					    	    new DialogInterface.OnClickListener() {
					    	        public void onClick(DialogInterface dialog, int id) {
					    	        	dialog.dismiss();
					    	        }
					    	    });

				    	builder.setView(layout);

				        dialog = builder.create();
				        dialog.show();
    		        }
    		    });
			}catch(Exception e){
				// The error is not reported to the user
			}finally{
				// Cancels the progress dialog, then shows any message.
				runOnUiThread(new Runnable() {
    		        public void run() {
    		        	progress.cancel();

	    		        if(!msg.equals(""))
				        	Toast_Short(msg );
    		        }
    		    });
			}
		}	
	}

	/**
	 * Searches customers around a point and by text, then opens the action menu for the chosen
	 * customer.
	 */
	public class RicercaClienteThread extends Thread {
        ProgressDialog progress;
        String msg = "";
        String filtro;
        int metri;
        String lat, lon;
        ArrayList<Cliente> array_clienti;
        AlertDialog.Builder builder;
        Dialog dialog_clienti;

        public RicercaClienteThread(String filtro, String lat, String lon, int metri) {
            this.filtro = filtro;
            this.metri = metri;
            this.lat = lat;
            this.lon = lon;
        }

        /**
         * Same flow as RicercaChiamataThread, with CLIENTI_GET_ZONA.
         */
        public void run() {
            try {
                //ProgressDialog
                runOnUiThread(new Runnable() {
                    public void run() {
                        progress = ProgressDialog.show(context, "",
                                "Ricerca clienti in corso...");
                    }
                });

                //Recupero clienti col filtro impostato
                array_clienti = CLIENTI_GET_ZONA(filtro, lat, lon, metri, false,
                        PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore", 0),
                        Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(AT_MainAzioniAvanzate.this.context).getString("Visualizza_Ubicazioni_Associate", "0"))
                );

                // Empty result: a toast, and no dialog.
                if (array_clienti.size() == 0) {
                    msg = "Nessun cliente disponibile";
                }

                //Visualizzo i clienti con la possibilità di selezionarlo
                runOnUiThread(new Runnable() {
                    public void run() {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.list_clienti, (ViewGroup) findViewById(R.id.list_filtro_azioni_root));

                        ListView lst = (ListView) layout.findViewById(R.id.listview_filtro_azioni);
                        CustomAdapterClienti adapter = new CustomAdapterClienti(context, R.layout.list_clienti_item, array_clienti);
                        lst.setAdapter(adapter);

                        lst.setOnItemClickListener((p, v, pos, id) -> {
                            Cliente el = (Cliente) p.getItemAtPosition(pos);
                            // Each customer opens the customer menu; a commission found here still
                            // gets the customer actions.
                            AzioneCliente(el);
                            dialog_clienti.dismiss();
                        });

                        builder = new AlertDialog.Builder(context);
                        builder.setTitle("Clienti");
                        builder.setPositiveButton("Chiudi",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.setView(layout);

                        if (array_clienti.size() > 0) {
                            dialog_clienti = builder.create();
                            dialog_clienti.show();
                        }
                    }
                });
            } catch (Exception e) {
                msg = e.toString();
            } finally {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!msg.equals("")) {
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        }
                        progress.cancel();
                    }
                });
            }
        }
    }

	/**
	 * Adapter for report models. It shows the description and the notes of each model.
	 */
	public class CustomAdapterRapportini extends ArrayAdapter<Rapportino>{
	    ArrayList<Rapportino> l_array;
	    int textViewResourceId;
	    public CustomAdapterRapportini(Context context, int textViewResourceId,
	    		ArrayList<Rapportino> array_rapportini) {
	        super(context, textViewResourceId, array_rapportini);
	        // Copied, so changes to the caller's list do not change the rows.
	        this.l_array = new ArrayList<Rapportino>(array_rapportini);

	        this.textViewResourceId = textViewResourceId;
	    }
	    /**
	     * Reuses recycled rows; the layout must contain txt_descrizione and txt_note.
	     */
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) { 	    	
	        if (convertView == null) {
	            LayoutInflater inflater = getLayoutInflater();
	            convertView = inflater.inflate(textViewResourceId, parent,false);
	        }

	        Rapportino rapportino = (Rapportino) this.l_array.get(position);
	        TextView textViewId = (TextView) convertView.findViewById( R.id.txt_descrizione );
	        textViewId.setText(rapportino.Descrizione);

	        TextView textViewInfo = (TextView) convertView.findViewById( R.id.txt_note );
	        textViewInfo.setText(rapportino.Note);
	        return convertView;
	    }
	}



    /**
     * Starts work on an existing call, then may open the scanner. The list is always refreshed at
     * the end.
     */
    public class InizioLavoroThread extends Thread {
        int id_chiamata;
        String DataOra;
        ProgressDialog progress;
        android.location.Location loc_cliente;
        int tipo_richiesta;

        public InizioLavoroThread(int id_chiamata, String DataOra, android.location.Location loc_cliente, int tipo_richiesta) {
            this.id_chiamata = id_chiamata;
            this.DataOra = DataOra;
            this.loc_cliente = loc_cliente;
            this.tipo_richiesta = tipo_richiesta;
        }

        /**
         * The location values are read on this thread at start time.
         */
        public void run() {
            try{
                // Shown before the blocking request.
                runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Inizio lavoro in corso..."));
                int distance=0;
                int accuracy=0;
                int time_invalid = 0;
                String latitude="0";
                String longitude="0";
                boolean nolocation=true;
                // Distance, accuracy and time without signal are measured only with a location.
                // Otherwise nolocation stays true and "0","0" are sent.
                if (lastKnownLocationFix != null) {
                    distance=(int)loc_cliente.distanceTo(lastKnownLocationFix);
                    accuracy=(int)lastKnownLocationFix.getAccuracy();
                    time_invalid=AT_MainAzioniAvanzate.this.time_invalid;
                    latitude=String.valueOf(round5Decimals(lastKnownLocationFix.getLatitude()));
                    longitude=String.valueOf(round5Decimals(lastKnownLocationFix.getLongitude()));
                    nolocation=false;
                }
                // The argument order must match CHIAMATE_SET_INIZIO; the description is always
                // empty.
                String ret = CHIAMATE_SET_INIZIO(id_chiamata,
                        DataOra,
                        "",
                        nolocation,
                        distance,
                        accuracy,
                        time_invalid,
                        latitude,
                        longitude);
                // Only the exact reply "OK" counts as success.
                if (ret.equals("OK")) {
                    if (tipo_richiesta>0) {
                        //avvio camera:
                        ArrayList<Chiamata> dati = CHIAMATE_GET("", "", "", 0, 0, "", id_chiamata);
                        // A positive tipo_richiesta fetches the call by id and opens the scanner
                        // for it.
                        if (dati.size()>0) {
                            Chiamata chiamata = dati.get(0);
                            start_barcode_activity(chiamata, tipo_richiesta, "", "",0,0);
                        }
                    }
                } else {
                    // Any other reply is shown as it is.
                    runOnUiThread(() -> Toast_Long(ret));
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context,e);
                runOnUiThread(() -> Toast_Long(e.toString()));
            } finally {
                // The refresh is posted with the cancel, so the list shows the call as started.
                runOnUiThread(() -> {
                    progress.cancel();
                    AggiornaUbicazioniMain();
                });
            }
        }
    }

    /**
     * Creates a call on the server and may start it. A reply that parses as an integer is the new
     * id, and any other text is shown as an error.
     */
    public class NuovaChiamataThread extends Thread {

        ProgressDialog progress;
        String ret;
        int id_cliente;
        String DataOra;
        String descrizione;
        String dispositivo;
        String operatore;
        String DataOraInizio;

        android.location.Location loc_cliente;
        Chiamata chiamata;
        int tipo_richiesta;
        boolean commissione;
        int id_cliente_commissione;

        public NuovaChiamataThread(int id_cliente,
                            String DataOra,
                            String descrizione,
                            String dispositivo,
                            String operatore,
                            android.location.Location loc_cliente,
                            int tipo_richiesta,
                            String DataOraInizio,
                            Chiamata chiamata,
                            boolean commissione,
                            int id_cliente_commissione) {
            this.id_cliente=id_cliente;
            this.DataOra=DataOra;
            this.descrizione=descrizione;
            this.loc_cliente=loc_cliente;
            this.tipo_richiesta=tipo_richiesta;
            this.dispositivo=dispositivo;
            this.operatore=operatore;
            this.DataOraInizio=DataOraInizio;
            this.chiamata=chiamata;
            this.commissione=commissione;
            this.id_cliente_commissione=id_cliente_commissione;
        }

        /**
         * The location is read when the thread runs, not when it was made.
         */
        public void run() {
            try {
                runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Inizio nuova chiamata in corso..."));
                int distance=0;
                int accuracy=0;
                int time_invalid = 0;
                String latitude="0";
                String longitude="0";
                boolean nolocation=true;
                // Same location block as InizioLavoroThread; without a location "0","0" and the
                // no-location flag are sent.
                if (lastKnownLocationFix != null) {
                    distance=(int)loc_cliente.distanceTo(lastKnownLocationFix);
                    accuracy=(int)lastKnownLocationFix.getAccuracy();
                    time_invalid=AT_MainAzioniAvanzate.this.time_invalid;
                    latitude=String.valueOf(round5Decimals(lastKnownLocationFix.getLatitude()));
                    longitude=String.valueOf(round5Decimals(lastKnownLocationFix.getLongitude()));
                    nolocation=false;
                }
                // SMS is never requested from here.
                ret = CHIAMATE_NEW_CHIAMATA(id_cliente,
                        DataOra,
                        descrizione,
                        dispositivo,
                        operatore,
                        nolocation,
                        distance,
                        accuracy,
                        time_invalid,
                        latitude,
                        longitude,
                        DataOraInizio,
                        false,
                        commissione,
                        id_cliente_commissione);
                // An integer reply is the id of the new call.
                if (isInteger(ret)) {
                    int ID_chiamata = Integer.parseInt(ret);
                    // Cleared, so the toast below shows nothing on success.
                    ret = "";
                    if (tipo_richiesta>0) {
                        //avvio camera:
                        ArrayList<Chiamata> dati = CHIAMATE_GET("", "", "", 0, 0, "", ID_chiamata);
                        if (dati.size()>0) {
                            Chiamata chiamata = dati.get(0);
                            start_barcode_activity(chiamata, tipo_richiesta, "", "",0,0);
                        }
                    }
                }
                // For a call in progress (Stato 2), asks whether to end it now.
                if (chiamata!=null) {
                    if (chiamata.Stato==2) {
                        AlertDialog.Builder alert_note = new AlertDialog.Builder(context);
                        alert_note.setTitle("Note chiamata");
                        alert_note.setMessage("Terminare la chiamata corrente?");
                        // The end of work goes through GestisciAzione with action 2, so the full
                        // end-of-work chain runs.
                        alert_note.setPositiveButton("Si", (dialog, id) -> runOnUiThread(() -> {
                            GestisciAzione(new Azione(2, "Fine Lavoro", false, 0, true, true), chiamata, null);
                            dialog.dismiss();
                        }));
                        alert_note.setNegativeButton("No", (dialog, id) -> dialog.dismiss());
                        alert_note.setCancelable(true);
                        // The dialog must be shown on the UI thread; this thread only builds it.
                        runOnUiThread(()->alert_note.create().show());
                    }
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context,e);
                ret=e.toString();
            } finally {
                // Shows any error, cancels the progress dialog and reloads the list.
                runOnUiThread(() -> {
                    if (!ret.equals("")) {
                        Toast.makeText(context, ret, Toast.LENGTH_SHORT).show();
                    }
                    progress.cancel();
                    AggiornaUbicazioniMain();
                });
            }
        }
    }

    //region INSERIMENTO ARTICOLO THREAD
    public class InsertArticoloThread extends Thread {

        /**
         * Records a code or a description on a call on a worker thread. For end-of-work codes it
         * keeps the barcode in preferences when the server rejects it.
         */
        int ID_chiamata;
        String barcode;
        ProgressDialog progress;
        String descrizione;

        public InsertArticoloThread(int ID_chiamata, String barcode, String descrizione) {
            this.ID_chiamata= ID_chiamata;
            this.barcode=barcode;
            this.descrizione=descrizione;
        }

        /**
         * The progress dialog is posted first and cancelled at the end of run or in the catch.
         */
        public void run() {
            try {
                runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Operazione in corso..."));
                // inserimento articolo sulla chiamata:
                String ret = CHIAMATE_INSERT_ARTICOLO(ID_chiamata,
                        barcode,
                        descrizione);
                // On success a stored closing barcode is cleared, so it is not sent again.
                if (ret.equals("OK")) {
                    if (descrizione.equals("Fine Lavoro")) {
                        SharedPreferences SHD = PreferenceManager.getDefaultSharedPreferences(context);
                        SHD.edit().putString("chiamata_chiusura_barcode", "").apply();
                    }
                } else {
                    // On failure the closing barcode is stored, so FineLavoro_A can send it again
                    // when the user reuses saved data.
                    if (descrizione.equals("Fine Lavoro")) {
                        SharedPreferences SHD = PreferenceManager.getDefaultSharedPreferences(context);
                        SHD.edit().putString("chiamata_chiusura_barcode", barcode).apply();
                    }
                    runOnUiThread(() -> Toast_Long(ret));
                }
                // Cancelled only on the normal path; the catch below cancels on errors.
                runOnUiThread(() -> progress.cancel());
            } catch (Exception e) {
                Utils.gestioneEccezioni(context,e);
                runOnUiThread(() -> {
                    Toast_Long(e.toString());
                    progress.cancel();
                });
            }
        }
    }
    //endregion

    public class InizioManutenzioneThread extends Thread {

        /**
         * The literal "%20" in the pattern gives a time already encoded for the URL.
         */
        final SimpleDateFormat DataOraFormat = new SimpleDateFormat("dd/MM/yyyy%20HH:mm:ss", Locale.getDefault());
        Manutenzione manutenzione;
        ProgressDialog progress;

        public InizioManutenzioneThread(Manutenzione manutenzione) {
            this.manutenzione=manutenzione;
        }

        /**
         * Starts a maintenance job on the server and stores its id in preferences on success.
         */
        public void run() {
            try{
                runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Inizio manutenzione in corso..."));
                String ret = MANUTENZIONI_SET_INIZIO(manutenzione.ID,
                        DataOraFormat.format(System.currentTimeMillis()));
                // Only "OK" stores the id in "id_manutenzione_detail".
                if (ret.equals("OK")) {
                    Toast_Long("Manutenzione iniziata");
                    SharedPreferences SHD = PreferenceManager.getDefaultSharedPreferences(context);
                    SHD.edit().putInt("id_manutenzione_detail", manutenzione.ID).apply();
                } else {
                    Toast_Long(ret);
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context,e);
                Toast_Long(e.toString());
            } finally {
                runOnUiThread(() -> progress.cancel());
            }
        }
    }

    //region MyPageAdapter
    class MyPageAdapter extends PagerAdapter {

        /**
         * POSITION_NONE makes notifyDataSetChanged rebuild every page, so button states show
         * again.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Two pages, positions 0 and 1.
         */
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public void startUpdate(View view) {
        }

        /**
         * Inflates the page for the position and applies the current button states to its buttons.
         */
        @Override
        public Object instantiateItem(View collection, int position) {

            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = null;

            // Position 2 is never asked for while getCount returns 2.
            switch (position) {
                case 0:
                    view = inflater.inflate(R.layout.cmd_1_av, null);
                    break;
                case 1:
                    view = inflater.inflate(R.layout.cmd_2_av, null);
                    break;
                case 2:
                    view = inflater.inflate(R.layout.cmd_3_av, null);
                    break;
            }

            // Page 0 has the planning button; page 1 has tracking, notifications, distance and
            // commission buttons.
            switch (position) {
                case 0:
                    ImageButton btn_1 = view.findViewById(R.id.btn_1);
                    ImageButtonSetState(btn_1, btn_pianificazioni_state);
                    break;
                case 1:
                    ImageButton btn_1b = view.findViewById(R.id.btn_1b);
                    ImageButtonSetState(btn_1b, btn_tracking_state);
                    ImageButton btn_2b = view.findViewById(R.id.btn_2b);
                    ImageButtonSetState(btn_2b, btn_notifiche_state);
                    ImageButton btn_1c = view.findViewById(R.id.btn_1c);
                    ImageButtonSetState(btn_1c, btn_km_state);
                    ImageButton btn_2c = view.findViewById(R.id.btn_2c);
                    ImageButtonSetState(btn_2c, btn_commissioni_state);
                    break;
            }

            ((ViewPager) collection).addView(view, 0);
            // The view itself is the key object, which isViewFromObject compares by identity.
            return view;
        }

        /**
         * Removes the page view when the pager discards it.
         */
        @Override
        public void destroyItem(View container, int position, Object view) {
            ViewPager pager = (ViewPager) container;
            pager.removeView((View) view);
        }

        /**
         * The key returned by instantiateItem is the view, so identity is the test.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * No state is saved; pages are rebuilt from fields.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }
    //endregion



    public static class Evento {
        /**
         * Holds an id, a text and photo bytes together.
         */
        String l_dato;
        byte[] l_foto;
        Long l_id;

        Evento(Long id, String dato, byte[] foto) {
            this.l_id = id;
            this.l_dato = dato;
            this.l_foto = foto;
        }
    }

    /**
     * Sends a deviation with the current location and notes, and reports the outcome in a toast.
     */
    public class DeviazioneThread extends Thread {
        ProgressDialog progress;
        String note;
        int id_chiamata;

        public DeviazioneThread(String note, int id_chiamata) {
            this.note = note;
            this.id_chiamata = id_chiamata;
        }

        /**
         * Without a location nothing is sent and a toast warns the user.
         */
        public void run() {
            try {
                // show progress dialog
                runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Invio deviazione in corso...")
                );

                String str_latitudine,str_longitudine, str_data_ora;

                // A plain space in the pattern; DEVIAZIONI_SET escapes it as "%20".
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

                // Time and position are taken together, only when a location exists.
                if (lastKnownLocationFix!=null){
                    str_data_ora = sdf.format(System.currentTimeMillis());
                    str_latitudine = String.valueOf(round5Decimals(lastKnownLocationFix.getLatitude()));
                    str_longitudine = String.valueOf(round5Decimals(lastKnownLocationFix.getLongitude()));

                    // Blocking request on this thread.
                    String result = DEVIAZIONI_SET(str_data_ora, str_latitudine, str_longitudine, note);

                    if (result.equals("OK")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Deviazione inserita correttamente", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "ATTENZIONE! Deviazione non inserita!\r\n" + result, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "ATTENZIONE! Coordinata non valida!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (final Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "ECCEZIONE!\r\n" + e.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
            }finally {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        progress.cancel();
                    }});
            }
        }
    }
    /**
     * Sends the end of work to the server. On success it clears the saved data; on failure it
     * stores every value so FineLavoro can offer to resend them.
     */
    public class FineLavoroThread extends Thread {

        int p_id_chiamata;
        String p_dataora;
        String p_descrizione;
        boolean p_sentinel_stato;
        int p_sentinel_distanza;
        int p_sentinel_precisione;
        int p_sentinel_tempo_invalid;
        String p_latitudine;
        String p_longitudine;

        ProgressDialog progress;


        public FineLavoroThread(int p_id_chiamata, String p_dataora, String p_descrizione, boolean p_sentinel_stato, int p_sentinel_distanza, int p_sentinel_precisione, int p_sentinel_tempo_invalid, String p_latitudine, String p_longitudine) {
            this.p_id_chiamata = p_id_chiamata;
            this.p_dataora = p_dataora;
            this.p_descrizione = p_descrizione;
            this.p_sentinel_stato = p_sentinel_stato;
            this.p_sentinel_distanza = p_sentinel_distanza;
            this.p_sentinel_precisione = p_sentinel_precisione;
            this.p_sentinel_tempo_invalid = p_sentinel_tempo_invalid;
            this.p_latitudine = p_latitudine;
            this.p_longitudine = p_longitudine;


        }

        /**
         * The list is always refreshed at the end, so the call's state updates.
         */
        public void run() {
            try {
                // show progress dialog
                runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Fine lavoro in corso...")
                );

                // Only the exact reply "OK" counts as success.
                if (CHIAMATE_SET_FINE(p_id_chiamata, p_dataora, p_descrizione, p_sentinel_stato, p_sentinel_distanza, p_sentinel_precisione, p_sentinel_tempo_invalid, p_latitudine, p_longitudine).equals("OK")) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                    // With "doc_Invio" on, the document sending dialog opens on the UI thread.
                    if (prefs.getBoolean("doc_Invio", false)) {
                        runOnUiThread(() -> inviaDocumenti(p_id_chiamata)
                        );
                    }

                    // Clears the saved end-of-work data, so the next FineLavoro starts afresh.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putInt("chiamata_chiusura_id_chiamata", 0);
                    editor.putString("chiamata_chiusura_DataOra", "");
                    editor.putString("chiamata_chiusura_Descrizione", "");
                    editor.putBoolean("chiamata_chiusura_sentinel_stato", false);
                    editor.putInt("chiamata_chiusura_sentinel_distanza", 0);
                    editor.putInt("chiamata_chiusura_sentinel_precisione", 0);
                    editor.putInt("chiamata_chiusura_sentinel_tempo_invalid", 0);
                    editor.putString("chiamata_chiusura_latitudine", "");
                    editor.putString("chiamata_chiusura_longitudine", "");

                    editor.apply();

                } else {

                    // Stores the whole request; a call id above 0 is what makes FineLavoro ask to
                    // reuse it.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putInt("chiamata_chiusura_id_chiamata", p_id_chiamata);
                    editor.putString("chiamata_chiusura_DataOra", p_dataora);
                    editor.putString("chiamata_chiusura_Descrizione", p_descrizione);
                    editor.putBoolean("chiamata_chiusura_sentinel_stato", p_sentinel_stato);
                    editor.putInt("chiamata_chiusura_sentinel_distanza", p_sentinel_distanza);
                    editor.putInt("chiamata_chiusura_sentinel_precisione", p_sentinel_precisione);
                    editor.putInt("chiamata_chiusura_sentinel_tempo_invalid", p_sentinel_tempo_invalid);
                    editor.putString("chiamata_chiusura_latitudine", p_latitudine);
                    editor.putString("chiamata_chiusura_longitudine", p_longitudine);

                    editor.apply();
                    runOnUiThread(() -> Toast_Long("ATTENZIONE!\r\n\r\nFine lavoro non riuscito.\r\nI dati sono stati salvati.")

                    );
                }

            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
                runOnUiThread(() -> Toast_Long(e.toString())

                );

            } finally {
                // Cancel and refresh run together in one post.
                runOnUiThread(() -> {
                    progress.cancel();
                    AggiornaUbicazioniMain();
                });

            }
        }
    }
    /**
     * Adapter for the plannings list. It shows each planned date and hides the id of the
     * placeholder.
     */
    public class CustomAdapterPianificazioni extends ArrayAdapter<Pianificazione> {

        ArrayList<Pianificazione> l_array_Pianificazioni;

        /**
         * Copied, so changes to the caller's list do not change the rows.
         */
        public CustomAdapterPianificazioni(Context context, int textViewResourceId, ArrayList<Pianificazione> objects) {
            super(context, textViewResourceId, objects);
            l_array_Pianificazioni = new ArrayList<>(objects);

        }

        /**
         * Always inflates list_pianificazioni_item, whatever resource was given to the
         * constructor.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_pianificazioni_item, parent, false);


            }

            Pianificazione pianificazione = l_array_Pianificazioni.get(position);

            TextView info = convertView.findViewById(R.id.txt_pianificazione_data);
            info.setText(pianificazione.Data_prevista);
            TextView info2 = convertView.findViewById(R.id.txt_pianificazione_id);
            info2.setText(String.valueOf(pianificazione.ID_Pianificazione));
            // Id 0 marks the placeholder, so its id view is hidden.
            if (pianificazione.ID_Pianificazione == 0) {
                info2.setVisibility(View.GONE);
            } else {
                info2.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

    }


    // adapter per clienti
    public class CustomAdapterClienti extends ArrayAdapter<Cliente> {

        /**
         * Private copy of the customers shown.
         */
        ArrayList<Cliente> l_array_clienti;

        /**
         * Copied, so changes to the caller's list do not change the rows.
         */
        public CustomAdapterClienti(Context context, int textViewResourceId, ArrayList<Cliente> l_array_Clienti) {
            super(context, textViewResourceId, l_array_Clienti);
            this.l_array_clienti = new ArrayList<Cliente>(l_array_Clienti);

        }

        /**
         * Always inflates list_ubicazioni_main_item, whatever resource was given to the
         * constructor.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_ubicazioni_main_item, parent, false);


            }

            // Rows are read by position from the copy.
            Cliente infoCliente = l_array_clienti.get(position);

            TextView info = convertView.findViewById(R.id.txt_descrizione);
            info.setText(infoCliente.Ragione_Sociale);
            TextView info2 = convertView.findViewById(R.id.txt_cliente_indirizzo);
            info2.setText(infoCliente.Indirizzo);
            TextView info3 = convertView.findViewById(R.id.txt_note);
            // Note is compared with equals, so every Cliente shown needs a non-null Note; both
            // customer readers pass a string.
            if (infoCliente.Note.equals("")) {
                info3.setText("");
                info3.setVisibility(View.GONE);
            } else {
                info3.setText(infoCliente.Note);
                info3.setVisibility(View.VISIBLE);
            }

            ImageView img = convertView.findViewById(R.id.img_commissione);

            // Commissions (Tipo 2) show their marker icon. INVISIBLE keeps row alignment.
            if (infoCliente.Tipo == 2) {
                img.setVisibility(View.VISIBLE);
            } else {
                img.setVisibility(View.INVISIBLE);
            }
            // se presente il collegamento rapportino colora il cliente
            if (infoCliente.ID_Rapportino > 0) {
                info.setTextColor(Color.RED);
            } else {
                info.setTextColor(Color.BLACK);
            }

            return convertView;
        }

    }
    /**
     * Adapter for calls, used with several row layouts. Optional views are looked up and skipped
     * when a layout lacks them.
     */
    public class CustomAdapterChiamate extends ArrayAdapter<Chiamata> {

        ArrayList<Chiamata> l_array_chiamate;
        int textViewResourceId;

        /**
         * Copied, so changes to the caller's list do not change the rows.
         */
        public CustomAdapterChiamate(Context context, int textViewResourceId, ArrayList<Chiamata> l_array_chiamate) {

            super(context, textViewResourceId, l_array_chiamate);
            this.l_array_chiamate = new ArrayList<Chiamata>(l_array_chiamate);
            this.textViewResourceId = textViewResourceId;

        }

        /**
         * Uses the row layout given to the constructor.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(textViewResourceId, parent, false);
            }

            Chiamata infoChiamata = l_array_chiamate.get(position);

            ImageView flag = convertView.findViewById(R.id.img_bandiera);

            TextView txt_chiamata_ragione_sociale = convertView.findViewById(R.id.txt_chiamata_ragione_sociale);
            txt_chiamata_ragione_sociale.setText(infoChiamata.RagioneSociale);

            // Present only in some layouts, hence the null check.
            if (convertView.findViewById(R.id.txt_operatore)!=null) {
                TextView txt_operatore = convertView.findViewById(R.id.txt_operatore);
                txt_operatore.setText(infoChiamata.operatore);
            }

            // The planned date is shown only in layouts that have the field.
            if (convertView.findViewById(R.id.txt_data_prevista)!=null) {
                try
                {
                    SimpleDateFormat sdfDate1 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                    SimpleDateFormat sdfDate2 = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                    // Expects "dd/MM/yyyy HH:mm", the form the readers produce. An empty date
                    // throws ParseException, which is reported.
                    Date date = sdfDate2.parse(infoChiamata.Data_prevista);

                    if (date!=null) {
                        TextView txt_data_prevista = convertView.findViewById(R.id.txt_data_prevista);
                        // Midnight is shown as a date alone; any other time is shown in full.
                        if (date.getHours()==0 && date.getMinutes()==0) {
                            txt_data_prevista.setText(sdfDate1.format(date));
                        }else{
                            txt_data_prevista.setText(sdfDate2.format(date));
                        }
                    }

                } catch (ParseException e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }

            // This view shows the call's Dispositivo text.
            TextView operatore = convertView.findViewById(R.id.txt_chiamata_note);
            operatore.setText(infoChiamata.Dispositivo);
            // The flag colour follows the state: red 0, blue 1, yellow 2, green 3.
            switch (infoChiamata.Stato) {
                case 0:
                    flag.setImageResource(R.drawable.bandiera_rossa);
                    break;
                case 1:
                    flag.setImageResource(R.drawable.bandiera_blu);
                    break;
                case 2:
                    flag.setImageResource(R.drawable.bandiera_gialla);
                    break;
                case 3:
                    flag.setImageResource(R.drawable.bandiera_verde);
                    break;
                default:
                    break;
            }
            // Id 0 rows, the placeholders, hide flag and device text.
            if (infoChiamata.ID_Chiamata == 0) {
                flag.setVisibility(View.GONE);
                operatore.setVisibility(View.GONE);
            } else {
                flag.setVisibility(View.VISIBLE);
                operatore.setVisibility(View.VISIBLE);
            }
            // img commissione
            ImageView img = convertView.findViewById(R.id.img_commissione);

            // Commission calls show their marker icon.
            if (infoChiamata.Commissione) {
                img.setVisibility(View.VISIBLE);
            } else {
                img.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }


    }
    // adapter per lista azioni

    public class CustomAdapterAzioni extends ArrayAdapter<Azione> {

        /**
         * Private clone of the action list.
         */
        ArrayList<Azione> l_array_azioni;
        int textViewResourceId;

        /**
         * Uses the row layout given to the constructor.
         */
        public CustomAdapterAzioni(Context context, int textViewResourceId, ArrayList<Azione> objects) {

            super(context, textViewResourceId, objects);
            // clone() copies the list shallowly, so the Azione objects are shared.
            this.l_array_azioni = (ArrayList<Azione>) objects.clone();
            this.textViewResourceId = textViewResourceId;

        }

        /**
         * Shows each action's name and colours it as enabled or disabled.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(textViewResourceId, parent, false);
            }

            Azione azioni = l_array_azioni.get(position);

            TextView txt_azioni_1 = convertView.findViewById(R.id.txt_azioni_1);
            txt_azioni_1.setText(azioni.Desc_Azione);

            TextView txt_azioni_2 = convertView.findViewById(R.id.txt_azioni_2);
            // The "disabilitata" label is always hidden; only the colour marks disabled actions.
            txt_azioni_2.setText("disabilitata");
            txt_azioni_2.setVisibility(View.GONE);

			// An action looks disabled when it needs the network and there is none, or when Attivo
			// is false. Otherwise tipo 0 gets #555555 and tipo 1 #FF7900.
			if (!((azioni.controllo_rete && !checkNetwork()) || !azioni.Attivo))
			{
				switch (azioni.tipo) {
					case 0:
						txt_azioni_1.setTextColor(
								Color.parseColor("#555555"));

						break;
					case 1:
						txt_azioni_1.setTextColor(
								Color.parseColor("#FF7900"));
						break;
				}
			}
			else
			{
				txt_azioni_1.setTextColor(
								Color.parseColor("#888888"));
			}


            return convertView;
        }

    }



	/**
	 * Reloads the main screen. It shows the calls in execution, then either nearby customers or
	 * the selected planning's calls, and finally shows the list or the error panel.
	 */
	private class AggiornaListaUbicazioni extends Thread{

		/**
		 * Views are looked up when the thread object is made, before run.
		 */
		final LinearLayout LL_list_ubicazioni = (LinearLayout)findViewById(R.id.LL_list_ubicazioni);
		final LinearLayout LL_aggiornamento = (LinearLayout)findViewById(R.id.LL_aggiornamento);
		final LinearLayout LL_error = (LinearLayout)findViewById(R.id.LL_error);
		final LinearLayout ll_chiamate_esecuzione = (LinearLayout)findViewById(R.id.ll_chiamate_esecuzione);

		TextView txt_titolo_list_ubicazioni = (TextView)findViewById(R.id.txt_titolo_list_ubicazioni);

		/**
		 * Set only in the customer mode, for no location or no customers.
		 */
		boolean error=false;
		String msg="";

		public AggiornaListaUbicazioni(){
		}

		/**
		 * Every view change is posted to the UI thread; network calls stay on this thread.
		 */
		@Override
		public void run() {

			try{
				AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
					public void run() {

						// Shows the loading panel while the reload runs.
						LL_list_ubicazioni.setVisibility(View.GONE);
						LL_aggiornamento.setVisibility(View.VISIBLE);
						LL_error.setVisibility(View.GONE);

						ll_chiamate_esecuzione.setVisibility(View.GONE);

					}
				});

				// Clearing empties the old list object before a new one replaces the field.
				l_array_chiamate_in_esecuzione.clear();
				l_array_chiamate_in_esecuzione = CHIAMATE_GET_ESECUZIONE();

				// The in-execution section appears only when there are calls.
				if (l_array_chiamate_in_esecuzione.size()>0){

					AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
						public void run() {

							ll_chiamate_esecuzione.setVisibility(View.VISIBLE);

							ListView lv_chiamate_esecuzione = (ListView)findViewById(R.id.list_chiamate_esecuzione);

							// Uses the in-execution row layout.
							lv_chiamate_esecuzione.setAdapter(new CustomAdapterChiamate(context, R.layout.list_chiamate_esecuzione_main_item, l_array_chiamate_in_esecuzione));

							lv_chiamate_esecuzione.setOnItemClickListener((parent,arg1, position, id) -> {

								Chiamata c = (Chiamata) parent.getItemAtPosition(position);

								// Opens the in-progress actions menu.
								AzioneChiamataEsecuzione(c);

							});

						}
					});

				} else {

					AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
						public void run() {

							ll_chiamate_esecuzione.setVisibility(View.GONE);

						}
					});

				}

				// No planning: nearby customers.
				if (pianificazione_selezionata==null) {

					AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
						public void run() {

							txt_titolo_list_ubicazioni.setText("Ubicazioni in zona");

						}
					});

					//AGGIORNA LA LISTA DEI CLIENTI DELLA ZONA.

					if (lastKnownLocationFix!=null) {

						// A 200 m radius around the current location, with no text filter.
						l_array_clienti = CLIENTI_GET_ZONA("", String.valueOf(lastKnownLocationFix.getLatitude()) ,String.valueOf(lastKnownLocationFix.getLongitude()), 200, false, PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore", 0), Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("Visualizza_Ubicazioni_Associate", "0")));

						// No customers nearby shows the error panel with this text.
						if (l_array_clienti.size()==0){
							msg = "Nessun cliente in questa zona";
							error=true;
						}

					} else {

						// Without a location, the error panel says the GPS signal is missing.
						msg = "Segnale GPS assente";
						error=true;

						// A short pause before the final UI update.
						sleep(500);

					}

					AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
						public void run() {

							ListView listview_ubicazioni = (ListView)findViewById(R.id.listview_ubicazioni);

							listview_ubicazioni.setAdapter(new CustomAdapterClienti(context, R.layout.list_ubicazioni_main_item, l_array_clienti));

							//Rende il listview cliccabile.
							listview_ubicazioni.setOnItemClickListener((parent,arg1, position, id) -> {

								Cliente c = (Cliente) parent.getItemAtPosition(position);

								if (c.Tipo==2) //Commissione
									AzioneCommissione(c);
								else
									AzioneCliente(c);

							});

						}
					});

				} else {

					AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
						public void run() {

							txt_titolo_list_ubicazioni.setText("Chiamate pianificazione " + String.valueOf(pianificazione_selezionata.ID_Pianificazione));

						}
					});

					//AGGIORNA LA LISTA DELLE CHIAMATE
					l_array_chiamate = CHIAMATE_GET_P(pianificazione_selezionata.ID_Pianificazione, true);

					// A placeholder with id 0 keeps the list from being empty; clicks on it do
					// nothing.
					if (l_array_chiamate.size()==0)
						l_array_chiamate.add(new Chiamata(0, 0, "Chiamate terminate", 0, "", "", "", 0, 0, "", "", "", "", "", "", "", "", "", "", false, false, false, false, "", "", 0, false, ""));

					// A short pause before showing the new adapter.
					sleep(500);

					// Taken on this thread; only the adapter change is posted.
					final ListView listview_ubicazioni = (ListView)findViewById(R.id.listview_ubicazioni);

					AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
						public void run() {

							listview_ubicazioni.setAdapter(new CustomAdapterChiamate(context, R.layout.list_chiamate_main_item, l_array_chiamate));

						}
					});

					// Only calls with a positive id and state 0, 1 or 3 open a menu; state 2 does
					// nothing here.
					listview_ubicazioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			        		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

								Chiamata c = (Chiamata) parent.getItemAtPosition(position);

			        			// Id 0 is the placeholder row.
			        			if (c.ID_Chiamata>0){
			        				switch (c.Stato) {

			        					case 0:
			        					case 1:
			        						AzioneChiamata(c);
			        						break;

			        					case 3:
			        						AzioneChiamataTerminata(c);
			        						break;

			        				}

			        			}

			        		}});

				}//else pianificazione_selezionata


			}catch(Exception e){

				logTxt("AggiornaListaUbicazioni:" + e.toString());
				msg = e.toString();

			}finally{

				// Decides which panel stays visible at the end.
				AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
					public void run() {

						// An exception sets msg but not error, so the list panel is shown after a
						// failure outside the customer checks.
						if (!error){

							LL_list_ubicazioni.setVisibility(View.VISIBLE);
							LL_aggiornamento.setVisibility(View.GONE);
							LL_error.setVisibility(View.GONE);

						}else{

							// Error panel with the message.
							LL_list_ubicazioni.setVisibility(View.GONE);
							LL_aggiornamento.setVisibility(View.GONE);
							LL_error.setVisibility(View.VISIBLE);

							((TextView)LL_error.findViewById(R.id.txt_error)).setText(msg);

						}

					}
				});

			}

		}

	}

	/**
	 * Sets up timer_agg_ubi to reload the list at a fixed rate. The constructor takes minutes.
	 */
	public class AutoAggiornamentoUbicazioniThread extends Thread {
		int secondi=0;

		public AutoAggiornamentoUbicazioniThread(int minuti) {

			// Stored in milliseconds: 5 minutes give 5 × 60 × 1000 = 300000.
			secondi = minuti * 60 * 1000;

		}

		@Override
		public void run(){

			try{

				// Cancels any earlier timer, so only one reload schedule runs.
				if (timer_agg_ubi!=null)
					timer_agg_ubi.cancel();

				timer_agg_ubi = new Timer();
				// First run after one full period, then at the same rate; each tick calls
				// AggiornaUbicazioniMain from the timer's thread.
				timer_agg_ubi.scheduleAtFixedRate(new TimerTask(){
					@Override
					public void run() {

						AggiornaUbicazioniMain();

					}}, secondi, secondi);

			}catch(Exception e){
				Utils.gestioneEccezioni(context, e);
			}

		}

	}

	/**
	 * Saves a customer's new position on the server and shows the outcome.
	 */
	public class ClientiSetPosizioneThread extends Thread {
		int id_cliente=0;
		String lat="";
		String lon="";
		String msg="";
		ProgressDialog progress;

		/**
		 * Latitude and longitude arrive as text, passed on unchanged.
		 */
		public ClientiSetPosizioneThread(int p_id_cliente, String p_lat, String p_lon){
			id_cliente=p_id_cliente;
			lat=p_lat;
			lon=p_lon;
		}

		@Override
		public void run(){

			try{

				runOnUiThread(new Runnable() {
					public void run() {
						progress = ProgressDialog.show(context, "", "Aggiornamento posizione in corso...");
					}
				});

				// Note the argument order: latitude, longitude, then customer id.
				String esito = CLIENTI_SET_POSIZIONE(lat, lon, id_cliente);

				// "OK" is turned into a readable message; any other reply is shown as it is.
				if (esito.equals("OK")){
					msg = "Posizione del cliente aggiornata correttamente";
				}else
					msg = esito;


			}catch(Exception e){

				msg = e.toString();

			}finally{

				AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
					public void run() {

						if (!msg.equals(""))
							Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

						progress.cancel();

					}
				});

			}

		}
	}

	/**
	 * Records a delivery with the device's position compared to the customer's, then shows the
	 * result and reloads the list.
	 */
	public class ConsegnaThread extends Thread {
		int id_cliente;
		String DataOra;
		String descrizione;
		Location loc_cliente;
		String ret="";
		String dispositivo;
		String operatore;
		String barcode;
		ProgressDialog progress;
		int p_ID_Chiamata;

		/**
		 * The location argument is the customer's stored position, used only for the distance.
		 */
		public ConsegnaThread(int p_id_cliente, String p_DataOra, String p_descrizione, String p_dispositivo, String p_operatore, Location p_loc, String p_barcode, int p_ID_Chiamata){

			id_cliente=p_id_cliente;
			DataOra=p_DataOra;
			descrizione=p_descrizione;
			loc_cliente=p_loc;
			dispositivo=p_dispositivo;
			operatore=p_operatore;
			barcode=p_barcode;
			this.p_ID_Chiamata=p_ID_Chiamata;
		}

		@Override
		public void run(){

			// Progress first; the finally block cancels it and refreshes.
			try{

				runOnUiThread(new Runnable() {
					public void run() {
						progress = ProgressDialog.show(context, "", "Esecuzione consegna in corso...");
					}
				});

				String lat="";
				String lon="";
				int distanza=0;
				int precisione=0;
				int time_inv=0;
				boolean senza_posizione=false;

				// The location is read at run time.
				if (lastKnownLocationFix!=null){

					// Distance in metres from the customer's location to the fix, truncated to
					// int; precisione holds the fix accuracy.
					distanza=(int)loc_cliente.distanceTo(lastKnownLocationFix);
					precisione=(int)lastKnownLocationFix.getAccuracy();
					time_inv=time_invalid;

					lat=String.valueOf(round5Decimals(lastKnownLocationFix.getLatitude()));
					lon=String.valueOf(round5Decimals(lastKnownLocationFix.getLongitude()));

					senza_posizione=false;

				}else{

					// Without a location, the no-position flag and "0","0" are sent.
					senza_posizione=true;
					lat="0";
					lon="0";
				}

				// Argument order must match CHIAMATE_INSERT_CONSEGNA.
				ret = CHIAMATE_INSERT_CONSEGNA(id_cliente, DataOra, descrizione, dispositivo, operatore, senza_posizione, distanza, precisione, time_inv, lat, lon, barcode, p_ID_Chiamata);

				// Any reply containing "OK" counts as success, so "OK" with extra text is accepted
				// too.
				if (ret.contains("OK"))
					ret="Consegna effettuata!";

			}catch(Exception e){

				Utils.gestioneEccezioni(context, e);
				ret=e.toString();

			}finally{

				AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
					public void run() {

						if (!ret.equals(""))
							Toast.makeText(context, ret, Toast.LENGTH_SHORT).show();

						progress.cancel();

						AggiornaUbicazioniMain();

					}
				});

			}
		}
	}

	/**
	 * Sends a photo's description and lavorazione to the server after a delay, and shows a toast
	 * only when that fails.
	 */
	public class ChiamateSetFotoThread extends Thread {
		int ID_chiamata=0;
		String nome_file;
		String descrizione;
		String lavorazione;
		int ID_cliente=0;
		String ret="";

		/**
		 * Argument order: call id, file name, description, lavorazione, customer id.
		 */
		public ChiamateSetFotoThread(int p_ID_chiamata, String p_nome_file, String p_descrizione, String p_lavorazione, int p_ID_cliente){
			ID_chiamata=p_ID_chiamata;
			nome_file=p_nome_file;
			descrizione=p_descrizione;
			lavorazione=p_lavorazione;
			ID_cliente=p_ID_cliente;
		}

		@Override
		public void run(){

			try{

				// Waits 10000 ms (10 seconds) before the request.
				sleep(10000);

				SharedPreferences defaultPrefMain = PreferenceManager.getDefaultSharedPreferences(context);
				int ID_Operatore = defaultPrefMain.getInt("ID_Operatore", 0);

				// The operator id is read from preferences at send time.
				ret = CHIAMATE_SET_FOTO(ID_chiamata, nome_file, descrizione, lavorazione, ID_cliente, ID_Operatore);
				// "OK" is cleared, so no toast appears on success.
				if (ret.equals("OK"))
					ret = "";

			}catch(Exception e){
				ret=e.toString();
			}finally{

				AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
					public void run() {

						if (!ret.equals(""))
							Toast.makeText(context, ret, Toast.LENGTH_LONG).show();

					}
				});

			}

		}

	}
}
