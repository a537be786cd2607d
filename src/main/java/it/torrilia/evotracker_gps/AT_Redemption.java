/*
 * Counts barcode readings that arrive over Bluetooth and periodically runs TCP exchanges with a
 * configured server. Settings are kept as an AES-encrypted Base64 string in config.txt.
 * Inizializza_configurazione loads that string at start, Decrypt_config spreads its semicolon
 * fields into fields and default SharedPreferences, and Crypt_config rebuilds it in the same
 * order. A Timer and the menu both call trasmetti_buffer, which starts TX_Thread; the thread first
 * runs TCP_config, which may replace the configuration, and then the upload handshake. Worker
 * threads post codes to mHandler so that counters, toasts, sounds and dialogs are updated on the
 * main thread, while receiver handles broadcasts that save, reset or reload the configuration.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AT_Redemption extends Activity {

	/**
	 * GENERIC_*, BT_*, CAMERA_IMAGE_READ, TX_*, DIALOG_RIAVVIO_SHOW and INVIA_EVENTO are
	 * Message.what codes for mHandler, and its switch needs them distinct from each other, as they
	 * are now (0–4, 10–17, 20, 30, 44, 90–94, 97).
	 */
	public static final int GENERIC_MESSAGE_TOAST_SHORT = 90;

	public static final int GENERIC_MESSAGE_TOAST_LONG = 91;

	public static final int GENERIC_MSG_WRITE = 92;

	public static final int GENERIC_LOG = 93;

	/**
	 * Request code passed with the system Bluetooth-enable intent in btn_bt_Click.
	 */
	private static final int REQUEST_ENABLE_BT = 2;

	/**
	 * Dialog ids for showDialog/onCreateDialog; they live in their own number space, so DIALOG_TX
	 * sharing 0 with BT_CONNECT does not clash.
	 */
	private static final int DIALOG_TX = 0;

	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	// Message types sent from the UT_BluetoothService Handler

	public static final int BT_CONNECT = 0;

	public static final int BT_CONNECTED = 1;

	public static final int BT_NOT_CONNECTED = 2;

	public static final int BT_MESSAGE_READ = 3;

	public static final int BT_CONNECTION_LOST = 4;

	public static final int CAMERA_IMAGE_READ = 20;

	public static final int TX_SERVER_CONNECT = 10;

	public static final int TX_SERVER_NOT_CONNECT = 11;

	public static final int TX_UPDATE_TXT_TRASFERITE = 12;

	public static final int TX_UPDATE_TXT_DA_TRASFERIRE = 13;

	public static final int TX_IN_CORSO = 14;

	public static final int TX_COMPLETED = 15;

	public static final int TX_UPDATE_STATUS = 16;

	public static final int TX_AZZERA_CONT = 17;

	public static final int GENERIC_PLAY_SOUND = 94;

	public static final int DIALOG_RIAVVIO_SHOW = 44;

	public static final int GENERIC_PLAY_ALARM = 97;

	public static final int INVIA_EVENTO = 30;

	private static final int DIALOG_SETUP = 1;

	private static final int DIALOG_CHIUDI = 2;

	private static final int DIALOG_CONFIG = 3;

	/**
	 * Item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected; the order
	 * argument there puts MENU_TX first.
	 */
	private static final int MENU_TX = 0;

	private static final int MENU_SETUP = 1;

	private static final int MENU_CHIUDI = 2;

	private static final int NOTIFICATION_ID = 1;

	NotificationManager myNotificationManager;

	public Context context;

	String versionName = "";

	/**
	 * App versionCode, appended to every config.txt write by Set_file_config.
	 */
	int versionNumber = 0;

	/**
	 * Version suffix read back from config.txt by Get_file_config; Decrypt_config uses it to
	 * choose between 17 and 23 fields.
	 */
	int versionNumber_config = 0;

	private DatabaseHelper databaseHelper;

	/**
	 * Server host from config field 3; null until Decrypt_config succeeds.
	 */
	public String Server_TCP = null;

	/**
	 * Port for the configuration exchange in TCP_config (field 4); server_port_foto (field 5) is
	 * the port of the upload socket in TX_Thread.
	 */
	public int server_port = 0;

	public int server_port_foto = 0;

	public String id_cliente = "";

	public String id_dispositivo = "";

	public String desc_dispositivo = "";

	/**
	 * Settings password from config field 6, checked by the DIALOG_SETUP prompt; not the
	 * "password" preference used for the server login.
	 */
	public String password = "";

	public String login = "";

	/**
	 * Folder holding config.txt; Log_txt writes evolog.txt in the same folder.
	 */
	public String path_torrilia = Environment.getExternalStorageDirectory() + "/torrilia";

	private TextView txt_tx;

	private TextView txt_batteria;

	private BluetoothAdapter mBluetoothAdapter = null;

	private UT_BluetoothService mBTService = null;

	public boolean dispositivo_connesso = false;

	/**
	 * Counters shown in the two EditTexts; they change on worker and main threads, and mHandler
	 * re-reads them on TX_UPDATE_TXT_TRASFERITE or TX_UPDATE_TXT_DA_TRASFERIRE.
	 */
	public int v_redemption_trasferite = 0;

	public int v_redemption_da_trasferire = 0;

	/**
	 * Holds whichever Bluetooth dialog was shown last, progress or result, so the next step can
	 * dismiss it.
	 */
	public Dialog BT_dialog = null;

	public Dialog TX_dialog = null;

	private ImageButton btn_bt;

	private ImageView imageView1;

	private TextView txt_title;

	public Timer timer_tx;

	private EditText txt_redemption_trasferite;

	private EditText txt_redemption_da_trasferire;

	private EditText txt_last_barcode;

	/**
	 * Initial delay in milliseconds for timer_tx; 0 starts the first transmission as soon as
	 * Gestione_timer runs.
	 */
	private int startUp_tx = 0;

	/**
	 * Transmission period in milliseconds; Decrypt_config sets it from config field 13, given in
	 * seconds, e.g. "120" gives 120000.
	 */
	private int periodo_tx = 60000;

	/**
	 * True while a TX_Thread runs; a request arriving meanwhile sets v_trasmissione_in_pending
	 * instead, so the running thread starts one more pass when it ends rather than two passes
	 * overlapping.
	 */
	public boolean v_trasmissione_in_corso = false;

	public boolean v_trasmissione_in_pending = false;

	/**
	 * Set when config field 7 is "0"; the end of TX_Thread then restarts the app.
	 */
	public boolean v_riavvio_applicazione = false;

	private MediaPlayer mMediaPlayer = null;

	public Dialog Riavvia_dialog = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// requestWindowFeature must come before setContentView and setFeatureInt after it for the
		// custom title to apply.
		setContentView(R.layout.redemption);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		try {

			PackageInfo pinfo = this.getPackageManager().getPackageInfo(
					getPackageName(), 0);

			versionNumber = pinfo.versionCode;

			versionName = pinfo.versionName;

			context = this;
			// Configuration is loaded before the views are looked up, so an empty or invalid
			// config can already raise its dialog here; it also sets periodo_tx before onResume
			// schedules the timer.
			databaseHelper = DatabaseHelper.getInstance(this);
			Inizializza_configurazione();

			txt_redemption_da_trasferire = (EditText) findViewById(R.id.txt_redemption_da_trasferire);
			txt_redemption_trasferite = (EditText) findViewById(R.id.txt_redemption_trasferite);

			txt_title = (TextView) findViewById(R.id.title_left_text);
			txt_title.setText(R.string.app_name);

			txt_batteria = (TextView) findViewById(R.id.title_right_text);

			btn_bt = (ImageButton) findViewById(R.id.btn_bt);

			txt_last_barcode = (EditText) findViewById(R.id.txt_last_barcode);

			imageView1 = (ImageView) findViewById(R.id.imageView1);
			imageView1
					.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							select_activity();

							return true;
						}
					});

			// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level at once
			// as well as later changes.
			registerReceiver(this.myBatteryReceiver, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
			// One receiver for four app-internal actions; RECEIVER_NOT_EXPORTED keeps other apps
			// from sending them.
			ContextCompat.registerReceiver(this, receiver, new IntentFilter("RESTART"), ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(this, receiver, new IntentFilter("DELETE_REDEMPTION"), ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(this, receiver, new IntentFilter("RESET_CONFIG"), ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(this, receiver, new IntentFilter("SAVE_CONFIG"), ContextCompat.RECEIVER_NOT_EXPORTED);
			// Shows the starting pending count of 0 through the handler.
			mHandler.obtainMessage(TX_UPDATE_TXT_DA_TRASFERIRE, 0, 0)
					.sendToTarget();


		} catch (Exception e) {
			Log_txt("onCreate:" + e.toString());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {

			// Runs on every return to the foreground; Gestione_timer cancels the previous timer
			// first, so resuming does not stack schedules.
			Gestione_timer();

		} catch (Exception e) {
			Log_txt("onResume:" + e.toString());
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {

			// Each resource is checked for null because onDestroy may run before it was ever
			// created.
			if (mBTService != null) {
				mBTService.stop();
				mBTService = null;
			}

			if (timer_tx != null) {
				timer_tx.cancel();
				timer_tx = null;
			}

			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}

		} catch (Exception e) {
			Log_txt("chiudi_applicazione: " + e.toString());
		}
	}

	private BroadcastReceiver myBatteryReceiver = new BroadcastReceiver() {

		public void onReceive(Context arg0, Intent intent) {

			// A missing extra gives 0, which fails the > 0 test below, so no alert is raised.
			int batteryLevel = intent.getIntExtra("level", 0);

			txt_batteria.setText("Batt: " + String.valueOf(batteryLevel) + "%");

			// Alerts only at 10, 20 and 30 percent, repeating toast and sound 30 / level times
			// with integer division: 10 gives 3, 20 gives 1 (30/20 = 1), 30 gives 1.
			if (batteryLevel > 0 && batteryLevel <= 30 && batteryLevel % 10 == 0) {
				int x = 0;

				for (x = 0; x < (30 / batteryLevel); x++) {
					mHandler.obtainMessage(GENERIC_MESSAGE_TOAST_LONG, 0, 0,
							"Attenzione! Batteria carica al "
									+ String.valueOf(batteryLevel) + "%")
							.sendToTarget();
					mHandler.obtainMessage(GENERIC_PLAY_SOUND, 0, 0)
							.sendToTarget();
				}

			}

		}

	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, MENU_SETUP, 1, "Impostazioni").setIcon(
				android.R.drawable.ic_menu_manage);

		menu.add(0, MENU_CHIUDI, 2, "Esci").setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);

		menu.add(0, MENU_TX, 0, "Trasmetti Dati").setIcon(
				android.R.drawable.ic_menu_upload);

		return true;
	}

	@Override
	public void onBackPressed() {

		// Back opens the exit confirmation instead of finishing directly.
		showDialog(DIALOG_CHIUDI);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_TX:
			showDialog(DIALOG_TX);
			return true;
		case MENU_SETUP:
			showDialog(DIALOG_SETUP);
			return true;
		case MENU_CHIUDI:

			showDialog(DIALOG_CHIUDI);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

		// showDialog creates each dialog once and reuses it, so this EditText persists between
		// showings.
		case DIALOG_SETUP:

			AlertDialog.Builder builderSetup = new AlertDialog.Builder(this);
			builderSetup.setTitle("Impostazioni");
			builderSetup.setMessage("Inserisci password:");
			final EditText input = new EditText(this);
			input.setTransformationMethod(new PasswordTransformationMethod());
			input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			builderSetup.setView(input);

			builderSetup.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String textInput = input.getText().toString();

							if (textInput.equals(password)) {

								start_setup_activity();

							} else
								Toast_Long("Password errata");
							// Cleared after each attempt because the cached dialog would otherwise
							// show the previous entry next time.
							input.setText("");
						}
					});

			builderSetup.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			dialog = builderSetup.create();

			return dialog;

		case DIALOG_TX:

			AlertDialog.Builder builderTx = new AlertDialog.Builder(this);
			builderTx.setTitle("Trasmissione");
			builderTx.setMessage("Trasmettere i dati al server?");
			builderTx.setCancelable(true);
			builderTx.setPositiveButton("Conferma",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							trasmetti_buffer();
						}
					});
			builderTx.setNegativeButton("Annulla",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builderTx.create();

			return dialog;

		case DIALOG_CHIUDI:

			AlertDialog.Builder builderChiudi = new AlertDialog.Builder(this);
			builderChiudi.setTitle("Attenzione");
			builderChiudi.setMessage("Sicuro di voler uscire dall'applicazione?");
			builderChiudi.setCancelable(false);
			builderChiudi.setPositiveButton("Conferma",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							chiudi_applicazione();
						}
					});
			builderChiudi.setNegativeButton("Annulla",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builderChiudi.create();

			return dialog;

		// Shown when config.txt holds no configuration; Ok stores the pasted encrypted string and
		// restarts so it is loaded fresh, Cancel leaves through chiudi_applicazione.
		case DIALOG_CONFIG:

			AlertDialog.Builder builderConfig = new AlertDialog.Builder(this);
			builderConfig.setTitle("Configurazione");
			builderConfig.setMessage("Inserisci stringa di configurazione:");
			final EditText input_2 = new EditText(this);
			builderConfig.setView(input_2);

			builderConfig.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Set_file_config appends ";" and the versionCode, which
							// Get_file_config later reads back as versionNumber_config.
							Set_file_config(input_2.getText().toString());
							riavvia_applicazione();
						}
					});

			builderConfig.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							chiudi_applicazione();
						}
					});

			dialog = builderConfig.create();

			return dialog;

		}

		return null;
	}

	/**
	 * Called by the timer, the menu dialog and the end of TX_Thread; the flag check keeps one
	 * TX_Thread at a time and turns overlapping requests into a single pending rerun.
	 */
	public void trasmetti_buffer() {

		if (v_trasmissione_in_corso)
			v_trasmissione_in_pending = true;
		else
			new TX_Thread(Server_TCP).start();

	}

	/**
	 * Runs one transmission pass; both sockets are closed in finally whichever step fails.
	 */
	private class TX_Thread extends Thread {
		private final String l_IP;

		private ArrayList<EVRedemption> l_buffer = new ArrayList<EVRedemption>();

		public TX_Thread(String yourString) {
			l_IP = yourString;
		}

		public void run() {
			Socket socket = new Socket();
			Socket socket_2 = new Socket();
			// Pending is cleared before in-progress is set, so a request arriving during this run
			// sets it again and triggers the rerun at the end.
			v_trasmissione_in_pending = false;
			v_trasmissione_in_corso = true;
			mHandler.obtainMessage(TX_UPDATE_STATUS, 0, 0).sendToTarget();
			// The configuration exchange runs first and may change server, ports and id; l_IP was
			// captured when the thread was built, so a new server address applies from the next
			// thread.
			TCP_config();
			try {

				l_buffer.clear();

				if (l_buffer.size() > 0) {

					// Upload handshake on the second port: header "*$*", device id,
					// "username;password" from preferences, the record count, then one record at a
					// time; each step waits for "OK" (any case), and any other reply ends the
					// exchange with a toast naming the rejected step.
					if (apri_connessione_tcp(socket_2, l_IP,
							server_port_foto, 30000)) {
						socket_2.setSoTimeout(30000);

						DataOutputStream os_2 = new DataOutputStream(
								socket_2.getOutputStream());
						DataInputStream is_2 = new DataInputStream(
								socket_2.getInputStream());

						int numero_redemption = l_buffer.size();

						os_2.writeBytes("*$*");

						if (readBuffer(is_2).equalsIgnoreCase("OK")) {

							os_2.writeBytes(id_dispositivo);

							if (readBuffer(is_2).equalsIgnoreCase("OK")) {

								login = PreferenceManager
										.getDefaultSharedPreferences(
												AT_Redemption.this).getString(
												"username", "")
										+ ";"
										+ PreferenceManager
												.getDefaultSharedPreferences(
														AT_Redemption.this)
												.getString("password", "");

								os_2.writeBytes(login);

								if (readBuffer(is_2).equalsIgnoreCase("OK")) {

									os_2.writeBytes(Integer
											.toString(numero_redemption));

									if (readBuffer(is_2).equalsIgnoreCase("OK")) {

										for (int x = 0; x < numero_redemption; x++) {

											os_2.writeBytes(l_buffer.get(x)
													.get_Dato());
											os_2.flush();

											// Counters move only for records the server
											// acknowledges; a non-OK reply leaves that record
											// uncounted while the loop still sends the next one.
											if (readBuffer(is_2)
													.equalsIgnoreCase("OK")) {

												v_redemption_da_trasferire--;
												v_redemption_trasferite++;
												mHandler.obtainMessage(
														TX_UPDATE_TXT_DA_TRASFERIRE,
														0, 0).sendToTarget();
												mHandler.obtainMessage(
														TX_UPDATE_TXT_TRASFERITE,
														0, 0).sendToTarget();
											}

										}

									}

									else
										mHandler.obtainMessage(
												GENERIC_MESSAGE_TOAST_SHORT, 0,
												0,
												"Numero redemption non accettato.")
												.sendToTarget();

								} else
									mHandler.obtainMessage(
											GENERIC_MESSAGE_TOAST_SHORT, 0, 0,
											"Login Errato.").sendToTarget();

							} else
								mHandler.obtainMessage(
										GENERIC_MESSAGE_TOAST_SHORT, 0, 0,
										"ID Dispositivo non accettato.")
										.sendToTarget();

						} else
							mHandler.obtainMessage(
									GENERIC_MESSAGE_TOAST_SHORT, 0, 0,
									"Header: Richiesta respinta dal server")
									.sendToTarget();

					} else
						mHandler.obtainMessage(GENERIC_MESSAGE_TOAST_SHORT, 0,
								0,
								"Impossibile inviare le redemption. Il server non risponde.")
								.sendToTarget();
				}

			} catch (Exception e) {

				Log_txt("TX_Thread.run: " + e.toString());

			}

			finally {
				chiudi_connessione_tcp(socket);
				chiudi_connessione_tcp(socket_2);
			}

			// Reset only after the sockets are closed; a queued request then starts a new pass,
			// otherwise a restart requested by field 7 runs, so the restart waits until nothing is
			// queued.
			v_trasmissione_in_corso = false;
			mHandler.obtainMessage(TX_UPDATE_STATUS, 0, 0).sendToTarget();

			if (v_trasmissione_in_pending)
				trasmetti_buffer();
			else if (v_riavvio_applicazione)
				riavvia_applicazione();
		}

	}

	/**
	 * Configuration handshake on server_port: send "**", expect OK, send the device id. An "OK"
	 * reply asks for the stored encrypted config, which is sent back; any other reply is taken as
	 * a new encrypted config. If it parses, it is saved and reloaded, the timer is rescheduled and
	 * "OK" is answered; otherwise config.txt is blanked, "FAIL" is answered and the app restarts
	 * into the config prompt. Returns false on every path, so results show only as toasts, log
	 * lines and state changes.
	 */
	public boolean TCP_config() {

		Socket socket = new Socket();

		try {
			if (apri_connessione_tcp(socket, Server_TCP,
					server_port, 30000)) {
				socket.setSoTimeout(30000);

				DataOutputStream os = new DataOutputStream(
						socket.getOutputStream());
				DataInputStream is = new DataInputStream(socket.getInputStream());

				os.writeBytes("**");

				if (readBuffer(is).equalsIgnoreCase("OK")) {

					os.writeBytes(id_dispositivo);

					String str_config = readBuffer(is);

					if (str_config.equalsIgnoreCase("OK")) {

						os.writeBytes(Get_file_config());

						str_config = readBuffer(is);

					} else {

						if (Decrypt_config(str_config)) {

							Set_file_config(str_config);
							Inizializza_configurazione();

							// Rescheduling picks up periodo_tx from the new field 13; here it runs
							// on the TX_Thread, not the main thread.
							Gestione_timer();

							// Set by Decrypt_config when field 7 is "0"; the alarm and the
							// non-cancelable dialog announce the restart that TX_Thread performs
							// when it finishes.
							if (v_riavvio_applicazione) {
								mHandler.obtainMessage(GENERIC_PLAY_ALARM, 0, 0).sendToTarget();

								mHandler.obtainMessage(DIALOG_RIAVVIO_SHOW, 0, 0).sendToTarget();

							}

							os.writeBytes("OK");
						}

						else {
							Set_file_config("");
							os.writeBytes("FAIL");
							riavvia_applicazione();

						}

					}

				} else {
					mHandler.obtainMessage(GENERIC_MESSAGE_TOAST_SHORT, 0, 0,
							"Header non accettato.").sendToTarget();
				}

			} else {
				mHandler.obtainMessage(GENERIC_MESSAGE_TOAST_SHORT, 0, 0,
						"Il server non risponde.").sendToTarget();
			}

		} catch (Exception e) {

			Log_txt("TCP_config - " + e.getCause());

		} finally {
			chiudi_connessione_tcp(socket);
		}
		return false;

	}

	/**
	 * AES/CBC/PKCS5Padding with a fixed key and IV over Base64 input. On failure the error is
	 * logged and encrypted stays null, so the String constructor throws and callers get an
	 * exception rather than an empty string.
	 */
	private String Decrypt(String value) throws Exception {
		byte[] encrypted = null;

		try {

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			SecretKeySpec keySpec = new SecretKeySpec(
					"CHANGE_ME_KEY_16".getBytes(), "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(
					"QWExcfTyUxxLOafO".getBytes());
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			encrypted = cipher.doFinal(Base64.decode(value, Base64.DEFAULT));

		} catch (Exception e) {
			Log_txt("Decrypt:" + e.toString());
		}

		return new String(encrypted, "UTF-8");
	}

	/**
	 * Inverse of Decrypt with the same key and IV; Base64.DEFAULT output holds only Base64
	 * characters and line breaks, never ";", so the version suffix can be split off later, and
	 * Get_file_config's line joining drops the breaks.
	 */
	private String Crypt(String value) throws Exception {
		byte[] encrypted = null;

		try {

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			SecretKeySpec keySpec = new SecretKeySpec(
					"CHANGE_ME_KEY_16".getBytes(), "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(
					"QWExcfTyUxxLOafO".getBytes());
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			encrypted = Base64.encode(cipher.doFinal(value.getBytes("UTF-8")),
					Base64.DEFAULT);

		} catch (Exception e) {
			Log_txt("Decrypt:" + e.toString());
		}

		return new String(encrypted, "UTF-8");
	}

	/**
	 * config.txt holds "<value>;<versionCode>"; deleting first makes the append-mode writer
	 * replace the whole file. Passing "" leaves only ";" and the version, which reads back as an
	 * empty configuration.
	 */
	private void Set_file_config(String value_config) {
		try {

			File file = new File(path_torrilia + "/config.txt");

			file.delete();

			FileWriter fileWriter = new FileWriter(file, true);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

			bufferedWriter.write(value_config + ";"
					+ Integer.toString(versionNumber));

			bufferedWriter.close();
			fileWriter.close();

		} catch (Exception e) {
			Log_txt("Set_config: " + e.getCause());
		}

	}

	/**
	 * Joins all lines, then splits on ";" into the stored value and versionNumber_config. Example:
	 * "XYZ;12" returns "XYZ" and sets the version to 12; text without ";" returns as is with
	 * version 0; ";12" returns "" because the first token is empty. A missing file is logged and
	 * returns "".
	 */
	private String Get_file_config() {

		String line = "";
		String transfer_value = "";

		try {

			File file = new File(path_torrilia + "/config.txt");

			BufferedReader reader = new BufferedReader(new FileReader(file));

			while ((line = reader.readLine()) != null) {

				transfer_value = transfer_value + line;

			}

			if (transfer_value.equals(""))
				return transfer_value;

			if (!transfer_value.contains(";")) {
				versionNumber_config = 0;
				return transfer_value;
			}

			String[] token_file_config = transfer_value.split(";");

			if (token_file_config[0] != null)
				transfer_value = token_file_config[0];

			versionNumber_config = Integer.parseInt(token_file_config[1]);

		} catch (Exception e) {
			Log_txt("Set_config: " + e.getCause());
		}

		return transfer_value;
	}

	/**
	 * An empty config prompts for one with DIALOG_CONFIG; one that fails Decrypt_config is blanked
	 * and a non-cancelable alert restarts the app, which then lands on the prompt.
	 */
	private void Inizializza_configurazione() {
		try {

			String value_config = Get_file_config();

			if (value_config.equals("")) {
				showDialog(DIALOG_CONFIG);
			} else {

				if (!Decrypt_config(value_config)) {
					Set_file_config("");

					AlertDialog.Builder builderConfig = new AlertDialog.Builder(
							context);
					builderConfig.setTitle("Configurazione");
					builderConfig.setMessage("Configurazione non corretta");
					builderConfig.setCancelable(false);

					builderConfig.setNegativeButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									riavvia_applicazione();

								}
							});

					builderConfig.create().show();

				}
			}

		} catch (Exception e) {
			Log_txt("Inizializza_configurazione: " + e.getCause());
		}

	}

	/**
	 * Decrypted fields in fixed order: 0 device id, 1 description, 2 customer id, 3 server, 4
	 * config port, 5 upload port, 6 settings password, 7–16 preferences, and 17–22 module flags
	 * only when the stored version is above 7. A missing index or bad number throws and returns
	 * false; preferences are then not committed, but fields already assigned keep their new
	 * values.
	 */
	private boolean Decrypt_config(String value_config) {

		try {

			String[] token_file_config = Decrypt(value_config).split(";");

			id_dispositivo = token_file_config[0];
			desc_dispositivo = token_file_config[1];
			id_cliente = token_file_config[2];
			Server_TCP = token_file_config[3];
			server_port = Integer.parseInt(token_file_config[4]);
			server_port_foto = Integer.parseInt(token_file_config[5]);
			password = token_file_config[6];

			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(this).edit();

			// "1" enables Redemption; "0" also requests the app restart; any other value does
			// neither.
			editor.putBoolean("Redemption", token_file_config[7].equals("1"));
			if (token_file_config[7].equals("0"))
				v_riavvio_applicazione = true;
			editor.putString("username", token_file_config[8]);
			editor.putString("password", token_file_config[9]);
			editor.putBoolean("GPS_tracking", token_file_config[10]
					.equals("1"));
			editor.putString("intervallo_acquisizione", token_file_config[11]);
			editor.putBoolean("trasmissione_automatica",
					token_file_config[12].equals("1"));
			editor.putString("intervallo_trasmissione", token_file_config[13]);
			periodo_tx = (Integer.parseInt(token_file_config[13]) * 1000);
			editor.putString("frame_trasmissione", token_file_config[14]);
			editor.putBoolean("abilita_bluetooth", token_file_config[15]
					.equals("1"));
			editor.putString("evento_selezionato", token_file_config[16]);

			// A file saved by a versionCode of 8 or more must carry 23 fields; older ones get
			// fixed module defaults here.
			if (versionNumber_config > 7) {
				editor.putInt("max_tempo_invalid",
						Integer.parseInt(token_file_config[17]));
				editor.putBoolean("modulo_redemption",
						token_file_config[18].equals("1"));
				editor.putBoolean("modulo_foto",
						token_file_config[19].equals("1"));
				editor.putBoolean("modulo_tracking",
						token_file_config[20].equals("1"));
				editor.putBoolean("modulo_eventi",
						token_file_config[21].equals("1"));
				editor.putBoolean("modulo_bluetooth",
						token_file_config[22].equals("1"));
			} else {
				editor.putInt("max_tempo_invalid", 0);
				editor.putBoolean("modulo_redemption", false);
				editor.putBoolean("modulo_foto", true);
				editor.putBoolean("modulo_tracking", true);
				editor.putBoolean("modulo_eventi", true);
				editor.putBoolean("modulo_bluetooth", true);
			}

			// commit writes synchronously, so the values are in place before callers read
			// preferences.
			editor.commit();

			return true;

		} catch (Exception e) {
			Log_txt("Read_file_config:" + e.getCause());

		}
		return false;
	}

	/**
	 * Builds the same 23-field layout that Decrypt_config reads from current fields and
	 * preferences and encrypts it; any failure yields "". Missing booleans are written as "0",
	 * missing strings as empty fields.
	 */
	private String Crypt_config() {

		String value_config = "";
		String transfer_value = "";

		try {

			transfer_value = id_dispositivo + ";";
			transfer_value = transfer_value + desc_dispositivo + ";";
			transfer_value = transfer_value + id_cliente + ";";
			transfer_value = transfer_value + Server_TCP + ";";
			transfer_value = transfer_value + Integer.toString(server_port)
					+ ";";
			transfer_value = transfer_value
					+ Integer.toString(server_port_foto) + ";";
			transfer_value = transfer_value + password + ";";

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);

			transfer_value = transfer_value
					+ ((pref.getBoolean("Redemption", false)) ? "1" : "0")
					+ ";";
			transfer_value = transfer_value + pref.getString("username", "")
					+ ";";
			transfer_value = transfer_value + pref.getString("password", "")
					+ ";";
			transfer_value = transfer_value
					+ ((pref.getBoolean("GPS_tracking", false)) ? "1" : "0")
					+ ";";
			transfer_value = transfer_value
					+ pref.getString("intervallo_acquisizione", "") + ";";
			transfer_value = transfer_value
					+ ((pref.getBoolean("trasmissione_automatica", false)) ? "1"
							: "0") + ";";
			transfer_value = transfer_value
					+ pref.getString("intervallo_trasmissione", "") + ";";

			transfer_value = transfer_value
					+ pref.getString("frame_trasmissione", "") + ";";
			transfer_value = transfer_value
					+ ((pref.getBoolean("abilita_bluetooth", false)) ? "1"
							: "0") + ";";

			transfer_value = transfer_value
					+ pref.getString("evento_selezionato", "") + ";";
			// Written as an int to match putInt in Decrypt_config.
			transfer_value = transfer_value
					+ Integer.toString(pref.getInt("max_tempo_invalid", 0))
					+ ";";

			transfer_value = transfer_value
					+ ((pref.getBoolean("modulo_redemption", false)) ? "1"
							: "0") + ";";
			transfer_value = transfer_value
					+ ((pref.getBoolean("modulo_foto", false)) ? "1" : "0")
					+ ";";
			transfer_value = transfer_value
					+ ((pref.getBoolean("modulo_tracking", false)) ? "1" : "0")
					+ ";";
			transfer_value = transfer_value
					+ ((pref.getBoolean("modulo_eventi", false)) ? "1" : "0")
					+ ";";
			transfer_value = transfer_value
					+ ((pref.getBoolean("modulo_bluetooth", false)) ? "1" : "0");

			value_config = Crypt(transfer_value);

		} catch (Exception e) {
			Log_txt("Read_file_config:" + e.getCause());
			value_config = "";
		}

		return value_config;
	}

	/**
	 * Increments the pending count and refreshes its display through mHandler; bt_message_read
	 * calls it on the main thread.
	 */
	public void send_redemption(String value) {

		try {

			SimpleDateFormat formatter_gen = new SimpleDateFormat("yyMMddHHmmss");

			long time = new Date().getTime();

			formatter_gen.format(time);

			v_redemption_da_trasferire++;
			mHandler.obtainMessage(TX_UPDATE_TXT_DA_TRASFERIRE, 0, 0).sendToTarget();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void connetti_dispositivo_BT(String MAC_address) {

	}

	public void btn_bt_Click(View view) throws Exception {

		try {

			// Three outcomes: already connected shows a notice; Bluetooth turned off in
			// preferences (treated as on when never set) shows a notice; otherwise the system is
			// asked to enable the adapter, or the saved device is offered.
			if (!dispositivo_connesso) {

				if (PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean("abilita_bluetooth", true)) {

					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

					// If BT is not on, request that it be enabled.
					if (!mBluetoothAdapter.isEnabled()) {
						Intent enableIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent,
								REQUEST_ENABLE_BT);

					} else

						connect_default_bt_device();

				}

				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Bluetooth");
					builder.setMessage("Funzione non abilitata");
					builder.setCancelable(true);
					builder.setNegativeButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

					builder.create().show();

				}

			}

			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Bluetooth");
				builder.setMessage("Dispositivo già connesso");
				builder.setCancelable(true);
				builder.setNegativeButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				builder.create().show();

			}

		} catch (Exception e) {
			Log_txt("btn_bt_Click:" + e.toString());
		}

	}

	/**
	 * Replaces any existing timer so only one schedule runs; fixed-rate scheduling catches up
	 * after delays, and each tick only calls trasmetti_buffer, whose flags absorb overlap. Ticks
	 * run on the Timer's own thread.
	 */
	private void Gestione_timer() {
		try {
			if (timer_tx != null)
				timer_tx.cancel();

			timer_tx = new Timer();

			timer_tx.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					trasmetti_buffer();
				}
			}, startUp_tx, periodo_tx);

		} catch (Exception e) {
			Log_txt("Gestione_timer:" + e.toString());
		}

	}

	/**
	 * Connects with the timeout in milliseconds; every failure is logged and returns false,
	 * leaving the socket for the caller to close.
	 */
	public boolean apri_connessione_tcp(Socket socket, String l_IP,
			int l_port_tcp, int l_timeout) {

		boolean v_connessione_ok = false;

		try {

			socket.connect(new InetSocketAddress(l_IP, l_port_tcp), l_timeout);

			v_connessione_ok = true;

		} catch (UnknownHostException e) {
			Log_txt("apri_connessione_tcp 1.1: " + e.toString());
		} catch (IOException e) {
			Log_txt("apri_connessione_tcp 1.2: " + e.toString());
		} catch (Exception e) {
			Log_txt("apri_connessione_tcp 1.3: " + e.toString());
		}

		return v_connessione_ok;
	}

	/**
	 * Close errors are ignored so finally blocks can also close sockets that never connected.
	 */
	public void chiudi_connessione_tcp(Socket socket) {

		try {

			socket.close();

		} catch (Exception e) {

		}
	}

	/**
	 * Reads the transmission interval in seconds into periodo_tx; an empty value stores "300" and
	 * uses 300000 ms. A non-numeric value throws and is logged, leaving periodo_tx unchanged and
	 * the editor uncommitted.
	 */
	public void Read_preferences() {

		SharedPreferences pref;

		try {

			pref = PreferenceManager.getDefaultSharedPreferences(this);

			SharedPreferences.Editor editor = pref.edit();

			if (!pref.getString("intervallo_trasmissione", "").equals("")) {
				int period_tx = Integer.parseInt(pref.getString(
						"intervallo_trasmissione", ""));
				periodo_tx = period_tx * 1000;
			} else {

				periodo_tx = (300 * 1000); // lo setta a 5 minuti
				editor.putString("intervallo_trasmissione",
						Integer.toString(300));
			}

			editor.commit();

		} catch (Exception e) {

			Log_txt("Read_preferences:" + e.toString());
		}

	}

	public void connect_default_bt_device() {

		try {

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);

			// An empty string means no device address has been saved.
			final String MAC = pref.getString("dispositivo_associato", "");

			if (!MAC.equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Bluetooth");
				builder.setMessage("Connettere "
						+ pref.getString("dispositivo_associato_name", "")
						+ "?");
				builder.setCancelable(true);
				builder.setPositiveButton("Conferma",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								connetti_dispositivo_BT(MAC);
							}
						});
				builder.setNegativeButton("Annulla",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				builder.create().show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Bluetooth");
				builder.setMessage("Nessun dispositivo associato");
				builder.setCancelable(true);
				builder.setNegativeButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				builder.create().show();
			}

		} catch (Exception e) {

			Log_txt("connect_default_bt_device:" + e.toString());
		}

	}

	// The Handler that gets information back from the
	// UT_BluetoothService
	public Handler mHandler = new Handler() {
		// Runs on the looper of the thread that built the Handler, the activity's main thread, so
		// worker threads reach the views only through these cases.
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case BT_CONNECT:
				bt_connect(msg.obj.toString());
				break;
			case BT_CONNECTED:
				bt_connected(msg.obj.toString());
				break;
			case BT_NOT_CONNECTED:
				bt_not_connected(msg.obj.toString());
				break;
			case BT_CONNECTION_LOST:
				bt_connection_lost();
				break;
			case BT_MESSAGE_READ:
				// arg1 carries the number of valid bytes, and only those are turned into text.
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String readMessage = new String(readBuf, 0, msg.arg1);

				bt_message_read(readMessage);
				break;
			case GENERIC_MESSAGE_TOAST_SHORT:

				Toast_Short((String) msg.obj);

				break;

			case GENERIC_MESSAGE_TOAST_LONG:

				Toast_Long((String) msg.obj);

				break;
			case GENERIC_LOG:
				Log_txt(msg.obj.toString());

				break;

			case TX_UPDATE_TXT_DA_TRASFERIRE:

				txt_redemption_da_trasferire
						.setText(Integer.toString(v_redemption_da_trasferire));
				break;

			case TX_UPDATE_TXT_TRASFERITE:

				txt_redemption_trasferite
						.setText(Integer.toString(v_redemption_trasferite));
				break;

			// No view is updated for this code.
			case TX_UPDATE_STATUS:
				break;
			case GENERIC_PLAY_ALARM:

				playSound(AT_Redemption.this, RingtoneManager.TYPE_ALARM);

				break;
			case GENERIC_PLAY_SOUND:

				playSound(AT_Redemption.this, RingtoneManager.TYPE_NOTIFICATION);

				break;

			case DIALOG_RIAVVIO_SHOW:

				// Not cancelable; it stays until the restart started by TX_Thread replaces the
				// activity.
				AlertDialog.Builder builderRiavvia = new AlertDialog.Builder(
						AT_Redemption.this);

				builderRiavvia.setTitle("Attenzione");
				builderRiavvia
						.setMessage("EVOGPS-Web richiede un riavvio dell'applicazione per l'aggiornamento dei parametri di configurazione. Attendere il riavvio automatico.");
				builderRiavvia.setCancelable(false);

				Riavvia_dialog = builderRiavvia.create();

				Riavvia_dialog.show();

				break;

			}
		}
	};

	public void bt_connect(String description) {

		try {

			// Kept in BT_dialog so bt_connected or bt_not_connected can dismiss it before showing
			// their result.
			BT_dialog = ProgressDialog.show(this, "",
					"Connessione al dispositivo " + description + " in corso...");
			BT_dialog.setCancelable(true);

		} catch (Exception e) {
			Log_txt("bt_connect:" + e.toString());
		}
	}

	public void bt_connected(String descrition) {

		try {
			dispositivo_connesso = true;
			ImageButton_SetBackcolor(btn_bt, Color.GREEN);

			BT_dialog.dismiss();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(descrition);
			builder.setMessage("Dispositivo Connesso");
			builder.setCancelable(true);
			builder.setNegativeButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			BT_dialog = builder.create();

			BT_dialog.show();
		} catch (Exception e) {
			Log_txt("bt_connected:" + e.toString());
		}
	}

	public void bt_not_connected(String descrition) {

		try {
			dispositivo_connesso = false;
			ImageButton_SetBackcolor(btn_bt, Color.WHITE);

			BT_dialog.dismiss();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(descrition);
			builder.setMessage("Connessione non riuscita");
			builder.setCancelable(true);
			builder.setNegativeButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			BT_dialog = builder.create();

			BT_dialog.show();
		} catch (Exception e) {
			Log_txt("bt_not_connected:" + e.toString());
		}
	}

	public void bt_connection_lost() {
		try {
			dispositivo_connesso = false;
			ImageButton_SetBackcolor(btn_bt, Color.WHITE);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Bluetooth");
			builder.setMessage("Connessione al dispositivo persa");
			builder.setCancelable(true);
			builder.setNegativeButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			BT_dialog = builder.create();

			BT_dialog.show();
		} catch (Exception e) {
			Log_txt("bt_connection_lost:" + e.toString());
		}
	}

	/**
	 * Drops the last character of each message, e.g. "12345\r" becomes "12345"; a one-character
	 * message becomes empty and is ignored.
	 */
	public void bt_message_read(String Message) {
		try {
			if (Message.length() > 0) {

				String checked_Message = Message.substring(0,
						Message.length() - 1);

				if (!checked_Message.equals("")) {

					send_redemption(checked_Message);
					txt_last_barcode.setText(checked_Message);
				}
			}
		} catch (Exception e) {
			Log_txt("bt_message_read:" + e.toString());
		}
	}

	/**
	 * Static so any thread can call it; appends a timestamped entry to evolog.txt and drops write
	 * errors, e.g. when the folder is missing.
	 */
	public static void Log_txt(String value) {
		File sdCard = Environment.getExternalStorageDirectory();
		File file = new File(sdCard, "/torrilia/evolog.txt");

		Calendar cal = Calendar.getInstance();
		Date currentLocalTime = cal.getTime();

		String iso_date = new SimpleDateFormat("dd/MM/yy HH:mm:ss")
				.format(currentLocalTime);
		FileWriter fileWriter;
		try {
			fileWriter = new FileWriter(file, true);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			bufferedWriter.append(iso_date + "\n " + value + "\n");

			bufferedWriter.close();
			fileWriter.close();
		} catch (IOException e) {
		}

	}

	/**
	 * Plays the default sound of the given type on the alarm stream, only when that stream's
	 * volume is above zero; errors are printed, not rethrown.
	 */
	public void playSound(Context context, int type) {
		try {
			Uri soundUri = RingtoneManager.getDefaultUri(type);
			mMediaPlayer = new MediaPlayer();

			mMediaPlayer.setDataSource(context, soundUri);
			final AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);

			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mMediaPlayer.setLooping(false);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * If a transmission is running, the user confirms first, since finishing then can lose data.
	 */
	public void chiudi_applicazione() {

		if (v_trasmissione_in_corso) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					AT_Redemption.this);
			builder.setTitle("Trasmissione");
			builder.setMessage("Attenzione! E' in corso una trasmissione di dati verso il server. Chiudendo l'applicazione si potrebbe avere una perdita di dati. Continuare?");
			builder.setCancelable(true);
			builder.setPositiveButton("Chiudi applicazione",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();

						}
					});
			builder.setNegativeButton("Annulla",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			builder.create().show();

		} else
			finish();
	}

	/**
	 * Finishes this activity and starts AT_MainEventi with animations suppressed; the fresh start
	 * reloads the configuration.
	 */
	public void riavvia_applicazione() {
		Intent i = new Intent(getApplicationContext(), AT_MainEventi.class);
		overridePendingTransition(0, 0);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(i);
	}

	public void Toast_Short(String message) {
		Toast toast = Toast.makeText(getApplicationContext(), message,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	public void Toast_Long(String message) {
		Toast toast = Toast.makeText(getApplicationContext(), message,
				Toast.LENGTH_LONG);
		toast.show();
	}

	public void Log_Error(String event, String msg) {
		Log.e(event, msg);

	}

	public void Log_Debug(String event, String msg) {
		Log.d(event, msg);

	}

	/**
	 * Blocks for the first character, then takes only characters already available, so a reply is
	 * whatever arrived in one burst. End of stream gives "", and any error is logged and also
	 * gives "", because str is set only at the end.
	 */
	public String readBuffer(DataInputStream is) {

		String str = "";

		try {

			BufferedReader r = new BufferedReader(new InputStreamReader(is));

			int c = r.read();
			if (c == -1) return str;
			char[] buff = { (char) c };
			int x = 1;

			while (r.ready()) {
				x++;
				buff = resizeArray(buff, x);
				buff[x - 1] = (char) r.read();

			}
			str = String.valueOf(buff);

		} catch (Exception e) {
			Log_txt("btn_tx_Click:" + e.toString());
		}
		return str;

	}

	/**
	 * Copies newSize - 1 elements and leaves the last slot for the caller to fill; growing by one
	 * per character, a 3-character reply makes two copies.
	 */
	public char[] resizeArray(char[] oldArray, int newSize) {

		char[] newArray = new char[newSize];
		for (int i = 0; i < newSize - 1; i++)
			newArray[i] = oldArray[i];

		return newArray;
	}

	/**
	 * Pairs a row id with the text of a reading.
	 */
	public class EVRedemption {
		Long l_id;

		String l_dato;

		EVRedemption(Long pid, String pdatoCodiceBarre) {
			this.l_id = pid;
			this.l_dato = pdatoCodiceBarre;
		}

		Long get_Id() {
			return this.l_id;
		}

		String get_Dato() {
			return this.l_dato;
		}

	}

	/**
	 * Table and column names for stored readings; COLUMNS is _id and dato.
	 */
	public interface TableRedemption extends BaseColumns {

		String TABLE_NAME = "redemption";

		String DATO = "dato";

		String[] COLUMNS = new String[] { _ID, DATO };

	}

	/**
	 * MULTIPLY tints the icon; white leaves colours unchanged, so Color.WHITE undoes the green.
	 */
	public void ImageButton_SetBackcolor(ImageButton btn, int color) {
		btn.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Opens the settings screen with the server address, upload port and device id it receives as
	 * extras.
	 */
	public void start_setup_activity() {
		Intent i = new Intent(getApplicationContext(), 
				OP_MainActivity.class);
		Bundle extras = new Bundle();
		extras.putBoolean("setup_redemption", true);
		extras.putInt("server_port_foto", server_port_foto);
		extras.putString("Server_TCP", Server_TCP);
		extras.putString("id_dispositivo", id_dispositivo);

		i.putExtras(extras);

		startActivityForResult(i, 0);
	}

	public void start_info_activity() {
		Intent i = new Intent(getApplicationContext(), AT_Info.class);
		Bundle extras = new Bundle();
		extras.putString("vers_software", versionName);
		extras.putString("id_dispositivo", id_dispositivo);

		i.putExtras(extras);

		startActivityForResult(i, 0);
	}

	public void start_log_activity() {
		Intent i = new Intent(getApplicationContext(), AT_Log.class);

		startActivityForResult(i, 0);
	}

	/**
	 * Opened by long-pressing imageView1; offers the info and log screens.
	 */
	public void select_activity() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);

		builder.setPositiveButton("Info", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				start_info_activity();
			}

		});

		builder.setNegativeButton("Log", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				start_log_activity();
			}
		});

		builder.create().show();

	}

	/**
	 * DELETE_REDEMPTION zeroes the pending count, RESTART re-encrypts current settings into
	 * config.txt and restarts, RESET_CONFIG blanks the config and restarts into the prompt, and
	 * SAVE_CONFIG stores and reloads without restarting; matching ignores case.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equalsIgnoreCase("DELETE_REDEMPTION")) {

				v_redemption_da_trasferire = 0;
				mHandler.obtainMessage(TX_UPDATE_TXT_DA_TRASFERIRE, 0, 0)
						.sendToTarget();
			}

			else if (action.equalsIgnoreCase("RESTART")) {

				// Crypt_config returns "" on failure, in which case this blanks the stored
				// configuration.
				Set_file_config(Crypt_config());
				riavvia_applicazione();

			}

			else if (action.equalsIgnoreCase("RESET_CONFIG")) {

				Set_file_config("");
				riavvia_applicazione();

			}

			else if (action.equalsIgnoreCase("SAVE_CONFIG")) {

				Set_file_config(Crypt_config());

				Inizializza_configurazione();

			}
		}
	};

}
