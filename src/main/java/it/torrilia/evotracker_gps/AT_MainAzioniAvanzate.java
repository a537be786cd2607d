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
import androidx.viewpager.widget.ViewPager;

import it.torrilia.type.Azione;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Cliente;
import it.torrilia.type.Pianificazione;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

public class AT_MainAzioniAvanzate extends Activity {

	public static final String TOAST = "toast";
	ViewPager myPager;

	private final EvoUtils evo = new EvoUtils();

	// Need handler for callbacks to the UI thread
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {

					case GENERIC_PLAY_SOUND:
						playSound(context, 2);
						break;

					case GENERIC_PLAY_ALARM:
						playSound(context, 4);
						break;

					case GENERIC_MESSAGE_TOAST_SHORT:
						Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
						break;

					case GENERIC_MESSAGE_TOAST_LONG:
						Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
						break;

					case GENERIC_LOG:
						logTxt(msg.obj.toString());
						break;

					case GENERIC_MSG_WRITE:
						txt_message.setText(msg.obj.toString());
						break;

					case UPDATE_VIEWPAGER:
						myPager.getAdapter().notifyDataSetChanged();
						break;

					case GESTIONE_FOTO: {
						// Keys here must match the ones written by the CAMERA_IMAGE_READ branch of
						// the receiver.
						Bundle bundle = (Bundle) msg.obj;
						String nome_file = bundle.getString("nome_file");
						Chiamata chiamata = (Chiamata) bundle.getSerializable("chiamata");
						Cliente cliente = (Cliente) bundle.getSerializable("cliente");
						boolean offline = bundle.getBoolean("offline");
						boolean foto_ubicazione = bundle.getBoolean("foto_ubicazione");
						byte[] foto = bundle.getByteArray("byte_foto");

						gestioneFoto(nome_file, chiamata, cliente, offline, foto_ubicazione, foto);
					}
					break;

					case GPS_LOST: {
						String v_message = (String) msg.obj;
						txt_msg.setText(v_message);
						txt_msg.setTextColor(getResources().getColor(R.color.viola_scuro));
						txt_prec.setTextColor(getResources().getColor(R.color.viola_scuro));
					}
					break;

					case GPS_VALID:
						// The message text and the precision label always share the same colour,
						// so both show the current signal state.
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

					case GPS_PREC: {
						// arg1 selects the source: 0 is GPS, 1 is GSM, and 2 means no data and
						// shows "N.D." regardless of obj. Any other value leaves the labels
						// unchanged.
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
				// Every failure is logged with msg.what, so a bad message type or a null obj never
				// stops later messages.
				logTxt("MainActivityAv | mHandler - " + err.toString() + " #" + String.valueOf(msg.what));
			}
		}
	};

	Dialog Dialog_menu_azioni;
	Dialog dialog_azioni;

	private EvoWebService ws;
	public Context context;
	public final int ONE_D_MODE = 1;
	public final int QR_CODE_MODE = 2;
	public final int DATA_MATRIX_MODE = 3;
	public int tipo_scanner = 0;
	private static final int REQUEST_BARCODE = 3;

	ArrayList<Cliente> l_array_clienti = new ArrayList<Cliente>();

	ArrayList<Chiamata> l_array_chiamate = new ArrayList<Chiamata>();
	ArrayList<Chiamata> l_array_chiamate_in_esecuzione = new ArrayList<Chiamata>();
	ArrayList<Azione> l_array_azioni_chiamate = new ArrayList<Azione>();
	ArrayList<Azione> l_array_azioni_chiamate_aperte = new ArrayList<Azione>();
	ArrayList<Azione> l_array_azioni_chiamate_terminate = new ArrayList<Azione>();
	ArrayList<Azione> l_array_azioni_clienti = new ArrayList<Azione>();
	ArrayList<Azione> l_array_azioni_commissioni = new ArrayList<Azione>();
	ArrayList<Azione> l_array_azioni_manutenzioni = new ArrayList<Azione>();

	public static final int GENERIC_MESSAGE_TOAST_SHORT = 90;
	public static final int GENERIC_MESSAGE_TOAST_LONG = 91;
	public static final int GENERIC_MSG_WRITE = 92;
	public static final int GENERIC_LOG = 93;
	public static final int GENERIC_PLAY_SOUND = 94;
	public static final int GENERIC_PLAY_ALARM = 95;
	public static final int UPDATE_VIEWPAGER = 96;
	private int btn_tracking_state;
	private int btn_notifiche_state;
	private int btn_pianificazioni_state;
	private int btn_km_state;
	private int btn_commissioni_state;
	public int stato_tracking = 0;
	/**
	 * The value is in milliseconds: 60 * 1000 = 60000, one minute.
	 */
	public int timeout = 60 * 1000;

	public final int evento_foto = 10;
	public final int evento_inizio_lavoro = 17;
	public final int evento_fine_lavoro = 18;

	public final int CHIAMATA_STATO_DA_ASSEGNARE = 0;
	public final int CHIAMATA_STATO_ATTESA = 1;
	public final int CHIAMATA_STATO_ESECUZIONE = 2;
	public final int CHIAMATA_STATO_TERMINATA = 3;

	private static final int DIALOG_TX = 0;
	private static final int DIALOG_SETUP = 1;
	private static final int DIALOG_CHIUDI = 2;
	private static final int DIALOG_GPS_ALARM = 4;

	private static final int MENU_TX = 0;
	private static final int MENU_TX_CENS = 1;
	private static final int MENU_SETUP = 2;

	/**
	 * These values are compared with the "tipo_richiesta" extra in the scanner branch of the
	 * receiver.
	 */
	private static final int INIZIO_LAVORO = 1;
	private static final int FINE_LAVORO = 2;
	private static final int INIZIO_LAVORO_BR = 3;
	private static final int FINE_LAVORO_BR = 4;

	private static final int FOTO = 6;
	private static final int FOTO_UBICAZIONE = 7;

	public static final int GESTIONE_FOTO = 101;

	private static final int DEMA_DOC = 8;
	private static final int RAPPORTINO = 9;

	public static final int RESULT_FINE_LAVORO_FIRMA = 21;

	private static final int DETTAGLI_CHIAMATA = 10;
	private static final int POSIZIONE_CLIENTE = 11;
	private static final int NUOVA_CHIAMATA = 12;
	private static final int INTERVENTO_GENERICO = 13;
	private static final int NAVIGA_VERSO = 14;
	private static final int INFO_CLIENTE = 15;
	private static final int CONSEGNA = 16;
	private static final int INFO_MANUTENZIONE = 17;
	private static final int INIZIO_MANUTENZIONE = 18;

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
	public static final int INVIA_EVENTO = 30;

	Dialog dialog_carburante;
	Dialog l_dialog_cliente_commissione;
	private TextView txt_msg;
	private TextView txt_loc_type;
	private TextView txt_prec;
	private TextView txt_message;
	public    Timer timer_agg_ubi;

	private Pianificazione pianificazione_selezionata;
	public DatabaseHelper databaseHelper;
	private MediaPlayer mMediaPlayer = null;
	private Location lastKnownLocationFix;
	boolean debug = false;
	public Dialog Dialog_manutenzioni = null;
	private boolean coordinata_valida = false;
	public int v_cont_invalid_gps = 1;
	private int time_invalid = 0;
	public boolean dispositivo_connesso = false;

	public boolean v_trasmissione_in_corso = false;
	/**
	 * 0 is the same value as View.VISIBLE.
	 */
	private final int VISIBLE = 0x00000000;

	public PowerManager.WakeLock mTurnBackOn = null;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action;
			try {
				// getAction can return null. The calls below then throw, and the outer catch
				// handles it.
				action = intent.getAction();

				if (action.equalsIgnoreCase("CAMERA_IMAGE_READ")) {
					// The file name is the device id, "_", the "image" extra and ".jpg". For
					// example, id "A7" and image "123" give "A7_123.jpg".
					String nome_file = PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "") + "_" + intent.getStringExtra("image") + ".jpg";

					Chiamata chiamata = (Chiamata) intent.getSerializableExtra("chiamata");
					Cliente cliente = (Cliente) intent.getSerializableExtra("cliente");
					boolean offline = intent.getBooleanExtra("offline", false);
					boolean foto_ubicazione = intent.getBooleanExtra("foto_ubicazione", false);
					byte[] data = intent.getByteArrayExtra("data");

					Bundle bundle = new Bundle();
					bundle.putString("nome_file", nome_file);
					bundle.putSerializable("chiamata", chiamata);
					bundle.putSerializable("cliente", cliente);
					bundle.putBoolean("offline", offline);
					bundle.putBoolean("foto_ubicazione", foto_ubicazione);
					bundle.putByteArray("byte_foto", data);

					// Photo handling is passed to mHandler so that gestioneFoto runs on the
					// handler's thread. The bundle keys must match the ones read back in
					// GESTIONE_FOTO.
					mHandler.obtainMessage(GESTIONE_FOTO, 0, 0, bundle).sendToTarget();
				}
				else if (action.equals(Intent.ACTION_SCREEN_OFF)) {

					SharedPreferences v_prefs = PreferenceManager.getDefaultSharedPreferences(context);
					boolean v_inclinazione = v_prefs.getBoolean("man_down_abilita_inclinazione", false);
					boolean v_movimento = v_prefs.getBoolean("man_down_abilita_movimento", false);

					if (v_inclinazione || v_movimento) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {

								// Any earlier wake lock is released before a new one is taken, so
								// repeated screen-off events leave only one lock held by this
								// field.
								if (mTurnBackOn != null) {
									mTurnBackOn.release();
								}

								PowerManager manager_gps = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);

								// ACQUIRE_CAUSES_WAKEUP turns the screen back on right away. The
								// lock has no timeout and stays held until the next screen-off
								// replaces it.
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

					// Only "AVANZATO" requests that also carry a Chiamata are handled. Anything
					// else is ignored.
					if (v_richiesta == null) {
						return;
					}

					if (v_richiesta.equals("AVANZATO")) {

						String code = intent.getStringExtra("SCAN_RESULT");
						Chiamata l_chiamata = (Chiamata) intent.getSerializableExtra("chiamata");
						if (l_chiamata == null) {
							return;
						}
						int tipo_richiesta = intent.getIntExtra("tipo_richiesta", 0);

						switch (tipo_richiesta) {
							case INIZIO_LAVORO:
								InsertArticolo(l_chiamata.ID_Chiamata, code, "Inizio Lavoro");

								break;
							case FINE_LAVORO:
								// The article is stored before the call is closed with
								// FineLavoro_B.
								InsertArticolo(l_chiamata.ID_Chiamata, code, "Fine Lavoro");
								FineLavoro_B(l_chiamata);

								break;
							// 0 is the default when "tipo_richiesta" is missing, giving a plain
							// barcode with an optional description.
							case 0:
								SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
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

											InsertArticolo(l_chiamata.ID_Chiamata, code, note);
										}
									});
									// The dialog cannot be dismissed by back or by an outside
									// touch. Annulla closes it without storing the barcode.
									alertDialog.setCancelable(false);
									alertDialog.create().show();
								} else {
									InsertArticolo(l_chiamata.ID_Chiamata, code, "");
								}
								break;
							// The literal 3 has the same value as INIZIO_LAVORO_BR.
							case 3:
								String dateTime_BARCODE;

								// The pattern holds a literal "%20", the URL encoding of a space,
								// so the formatted text has "%20" between the date and the time
								// instead of a space.
								SimpleDateFormat sdf_BARCODE = new SimpleDateFormat("dd/MM/yyyy%20HH:mm:ss", Locale.getDefault());
								// The delivery position is built from the call's stored
								// coordinates, not from the last GPS fix, with accuracy, speed and
								// altitude forced to 0.
								Location gps = new Location("EVO");
								gps.setAccuracy(0);
								gps.setSpeed(0);
								gps.setTime(System.currentTimeMillis());
								gps.setAltitude(0);
								// Coordinate must be "lat,lon", for example "45.1,9.2" gives
								// latitude 45.1 and longitude 9.2. A value without a comma or with
								// non-numeric parts throws, and the exception ends in the outer
								// catch.
								gps.setLatitude(Double.parseDouble(l_chiamata.Coordinate.split(",")[0]));
								gps.setLongitude(Double.parseDouble(l_chiamata.Coordinate.split(",")[1]));

								settings = PreferenceManager.getDefaultSharedPreferences(context);

								String descrizione_barcode = settings.getString("consegna_Descrizione", "");

								dateTime_BARCODE = sdf_BARCODE.format(System.currentTimeMillis());

								String id_op = String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore", 0));
								String id_disp = PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "");

								new ConsegnaThread(l_chiamata.ID_Cliente, dateTime_BARCODE, descrizione_barcode, id_disp, id_op, gps, code, l_chiamata.ID_Chiamata).start();

								break;

							case BARCODE:
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

								alertDialog.setTitle("Barcode");

								final EditText input = new EditText(context);
								// The field starts with the scanned code so it can be corrected by
								// hand.
								input.setText(code);
								input.setHint("Inserire barcode manualmente");
								alertDialog.setView(input);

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

					boolean v_new_loc = false;

					if (lastKnownLocationFix == null) {
						v_new_loc = true;
					}

					// Only the first fix ever received triggers AggiornaUbicazioniMain: v_new_loc
					// is true only while lastKnownLocationFix was still null. If the extra is
					// missing, the field stays null and the next broadcast is again treated as the
					// first.
					lastKnownLocationFix = intent.getParcelableExtra("locationFix");
					time_invalid = intent.getIntExtra("time_invalid", 0);

					testLocation(lastKnownLocationFix, time_invalid);

					if (v_new_loc) {
						if (lastKnownLocationFix != null) {
							AggiornaUbicazioniMain();
						}
					}

				} else if (action.equalsIgnoreCase("it.torrilia.RAPPORTINO_OFFLINE")) {
					// Without a Cliente the broadcast is ignored and nothing is saved.
					Cliente cliente = (Cliente) intent.getSerializableExtra("cliente_offline");

					if (cliente == null) {
						return;
					}

					byte[] byte_rapportino = intent.getByteArrayExtra("foto");

					// The "url_rapportino" extra is stored as the description of the offline
					// record.
					String descrizione = intent.getStringExtra("url_rapportino");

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

}
