package it.torrilia.evotracker_gps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import it.torrilia.type.BleDevice;
import it.torrilia.type.Dispositivo;
import it.torrilia.type.Presenza;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AT_MainPresenze extends AppCompatActivity {
	private Context context;
	private final Handler handler = new OwnHandler(this);
	private DatabaseHelper databaseHelper;
	
	private static String g_coordinate = "";
	private static Presenza g_presenza;
	SharedPreferences preference;

	private int attivita_Velocita_Max = 0;
	private String g_mac_selezionato = "";

	private void bindUltimeSelezioni() {
		try {
			checkUbicazioneDefault();
			if (Utils.getBooleanPreference(context, "pres_mantieni_veicolo")) {
				setDispositivo(Utils.getStringPreference(context, "pres_id_dispositivo"), Utils.getStringPreference(context, "pres_desc_dispositivo"), Utils.getStringPreference(context, "pres_mac_dispositivo"));
			} else {
				setDispositivo("", "", "");
			}
			if (Utils.getBooleanPreference(context, "pres_op_mantieni") && Utils.getIntPreference(context, "pres_id_operatore")>0) {
				setOperatore(Utils.getIntPreference(context, "pres_id_operatore"), Utils.getStringPreference(context, "pres_desc_operatore"));
			}
			if (preference.getBoolean("pres_mantieni_lavorazione", false)) {
				g_presenza.ID_LAVORAZIONE = preference.getInt("pres_id_lav_save", 0);
				g_presenza.DESC_LAVORAZIONE = preference.getString("pres_desc_lav_save", "");
				g_presenza.ID_LAVORAZIONE_DETAIL = preference.getInt("pres_id_lav_det_save", 0);
				g_presenza.DESC_LAVORAZIONE_DETAIL = preference.getString("pres_desc_lav_det_save", "");
				// Falls back to an int read when the value was stored as an int, since
				// SharedPreferences.getFloat throws ClassCastException on an int entry.
				try {
					g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE = preference.getFloat("pres_lav_dim_save", 0);
				} catch (Exception e) {
					g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE = preference.getInt("pres_lav_dim_save", 0);
				}
				attivita_Velocita_Max = preference.getInt("pres_attivita_Velocita_Max_save", 0);

				updateLavorazione();
			} else {
				resetLavorazione();
			}
			// The ODL is read after the device, operator and work selections are restored.
			g_presenza.ODL = getOdl();
			showOdl();
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	private void attivaNfc() {
		if (preference.getBoolean("pres_nfc_abilita", false)) {
			nfcReader = new NfcReader(context);
            Utils.toastShort(context, handler, "NFC attivo");
		}
	}

	AlertDialog alert_ble;
	private AlertDialog antifurto_ble_dialog;
	private Timer timer_allarme_ble;
	private boolean g_avviso_ble_annullato = false;
	private boolean g_avviso_ble_visualizzato = false;

	private void attivaAntifurtoBle() {
		try {
			if (!Utils.getBooleanPreference(context, "pres_ble_abilitato")) {
				return;
			}
			// Request code 2 must match the check in onRequestPermissionsResult, which calls this
			// method again once the user has answered.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(((Activity) context), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
			} else {
				Intent serviceIntent = new Intent(context, BleService.class);
				startService(serviceIntent);
				// setAntifurtoBle runs 2000 ms after startService, so its receivers and broadcasts
				// are set up only after the service start has been issued.
				handler.postDelayed(this::setAntifurtoBle, 2000);
			}
		}catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	private void setAntifurtoBle() {
		try {
			// Any earlier receiver is dropped first, so repeated calls do not leave the same
			// receiver registered more than once.
			try {
				if (bleReceiverRegistered) {
					unregisterReceiver(ble_receiver);
				}
			} catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
			}
			ble_devices.clear();

			Bundle bundle = new Bundle();

			bleReceiverRegistered = true;
			// With no MAC selected the service is asked to scan (5000 ms scan every 15000 ms);
			// with a MAC it connects to that device and reports connect, disconnect and info
			// events.
			if (g_mac_selezionato.equalsIgnoreCase("")) {
				Utils.toastShort(context, handler, "Ricerca antifurti BLE in corso...");
				registerReceiver(ble_receiver, new IntentFilter("it.torrilia.ANTIFURTO_BLE_SCAN_RESULT"));
				bundle.putInt("SCAN_PERIOD", 5000);
				bundle.putInt("SCAN_INTERVAL", 15000);
				Utils.sendBroadcast(context, "it.torrilia.ANTIFURTO_BLE_START_SCAN", bundle);
			} else {
				// Alarm flags are reset for each new connection, so a previous "Annulla" does not
				// silence the new one.
				g_avviso_ble_visualizzato = false;
				g_avviso_ble_annullato = false;
				registerReceiver(ble_receiver, new IntentFilter("it.torrilia.DEVICE_DISCONNECTED"));
				registerReceiver(ble_receiver, new IntentFilter("it.torrilia.DEVICE_CONNECTED"));
				registerReceiver(ble_receiver, new IntentFilter("it.torrilia.DEVICE_INFO"));
				bundle.putString("MAC_ADDRESS", g_mac_selezionato);
				Utils.sendBroadcast(context, "it.torrilia.CONNECT_DEVICE", bundle);
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	private void bleDeviceDisconnected() {
		try {
			handler.post(() -> {
				((TextView) findViewById(R.id.txt_dispositivo_info)).setText("-");
				((TextView) findViewById(R.id.txt_dispositivo_db)).setText("-");
				((LinearLayout) findViewById(R.id.ll_0)).setBackgroundColor(getResources().getColor(R.color.arancione));
			});
			// The alarm is skipped only when the user pressed "Annulla" earlier and no alarm
			// dialog is currently flagged as shown.
			if (!g_avviso_ble_annullato || g_avviso_ble_visualizzato) {
				timer_allarme_ble = new Timer("timer_allarme_ble");
				// Plays the alarm and vibrates at once, then every 5000 ms until a dialog button
				// cancels the timer.
				timer_allarme_ble.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						Utils.playSound(context, handler, R.raw.alarm);
						Utils.vibro(context, handler, 500);
					}
				}, 0, 5000);

				g_avviso_ble_visualizzato = true;
				handler.post(() -> {
					try {
						MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
						builder.setTitle("Antifurto");
						builder.setMessage("Sei distante dal veicolo. Vuoi deselezionare il veicolo e riattivare l'allarme?");
						// "Ok" disconnects, clears the selected device and resets both flags, so
						// the next disconnect alarms again.
						builder.setPositiveButton("Ok", (dialog, which) -> {
							dialog.dismiss();
							Utils.sendBroadcast(context, "it.torrilia.DISCONNECT_DEVICE", null);

							if (timer_allarme_ble != null) {
								timer_allarme_ble.cancel();
							}
							g_avviso_ble_visualizzato = false;
							g_avviso_ble_annullato = false;
							setDispositivo("", "", "");
						});
						// "Annulla" only stops the sound and sets the cancelled flag; later
						// disconnects stay silent until setAntifurtoBle resets it.
						builder.setNegativeButton("Annulla", (dialog, which) -> {
							dialog.dismiss();
							if (timer_allarme_ble != null) {
								timer_allarme_ble.cancel();
							}
							g_avviso_ble_visualizzato = false;
							g_avviso_ble_annullato = true;
						});
						alert_ble = builder.create();
						alert_ble.show();
					} catch (Exception e) {
						Utils.gestioneEccezioni(context, e);
					}
				});
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	private HashMap<String, BleDevice> ble_devices = new HashMap<>();
	private final HashMap<String, Dispositivo> ble_devices_details = new HashMap<>();
	private boolean bleReceiverRegistered = false;

	private void gestioneBleDevices(HashMap<String, BleDevice> temp_dev) {
		// Runs off the UI thread because it may call the web service; the UI is updated only
		// through showBleDevices, which posts to the handler.
		new Thread("gestioneBleDevices") {
			@Override
			public void run() {
				try {
					if (temp_dev.size() == 0) {
						return;
					}
					int item_size = temp_dev.size();
					// Keys are copied into an array so entries can be removed from temp_dev while
					// looping without a ConcurrentModificationException.
					String[] keys = new String[item_size];
					temp_dev.keySet().toArray(keys);

					String key;
					BleDevice item;

					// Scan results are handled only in scan mode; with a MAC selected they are
					// ignored.
					if (g_mac_selezionato.equalsIgnoreCase("")) {
//						ANTIFURTO BLE SENZA MAC ************************************************************************************************
						ArrayList<String> mac_list = new ArrayList<>();
						int distanza = Utils.getIntPreference(context, "pres_ble_db_entrata");
						for (int i = 0; i < item_size; i++) {
							key = keys[i];
							item = temp_dev.get(key);
							if (item == null) {
								continue;
							}
							// Devices with an RSSI below the pres_ble_db_entrata threshold are
							// dropped; with a threshold of -70, a reading of -80 is removed and
							// -60 kept.
							if (item.rssi < distanza) {
								temp_dev.remove(key);
							} else {
								// Known details come from the cache; unknown addresses are
								// collected for one web service call with a comma-joined list.
								if (!ble_devices_details.containsKey(item.address)) {
									mac_list.add(item.address);
								} else {
									item.dispositivo = ble_devices_details.get(item.address);
								}
							}
						}
						if (mac_list.size() > 0) {
							EvoWebService ews = new EvoWebService(context);
							HashMap<String, Dispositivo> det_list = ews.DISPOSITIVI_GET_BLE(TextUtils.join(",", mac_list));
							if (det_list != null) {
								for (String k : det_list.keySet()) {
									item = temp_dev.get(k);
									if (item == null) {
										continue;
									}
									// Details are cached per address, so each address is looked up
									// at most once per successful reply.
									ble_devices_details.put(k, det_list.get(k));
									if (temp_dev.containsKey(k)) {
										item.dispositivo = det_list.get(k);
									}
								}
							}
						}
						// Keys are read again because the first pass may have removed entries.
						item_size = temp_dev.size();
						keys = new String[item_size];
						temp_dev.keySet().toArray(keys);

						int toDisplay = 0;
						for (int i = 0; i < item_size; i++) {
							key = keys[i];
							item = temp_dev.get(key);
							if (item == null) {
								continue;
							}
							// Devices with no details, including those the server did not return,
							// are dropped.
							if (item.dispositivo == null) {
								temp_dev.remove(key);
							} else {
								// toDisplay 2 means at least one device was not in the previous
								// list; 1 means the list is non-empty but holds no new device.
								if (!ble_devices.containsKey(item.address)) {
									item.nuovo = true;
									toDisplay = 2;
								}
							}
						}
						// The filtered map replaces the previous list only after filtering, so the
						// next call compares against it.
						ble_devices = new HashMap<>(temp_dev);
						if (ble_devices.size() > 0) {
							if (toDisplay == 0) {
								toDisplay = 1;
							}
							showBleDevices(toDisplay, false);
						}
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
			}
		}.start();
	}

	/**
	 * toDisplay 1 refreshes the dialog only if it is open; 2 opens it when needed and, unless
	 * forza is set, restarts the beep.
	 */
	private void showBleDevices(int toDisplay, boolean forza) {
		handler.post(() -> {
			try {
				ArrayList<BleDevice> displayList = new ArrayList<>(ble_devices.values());
				switch (toDisplay) {
					case 1: {
//						ANTIFURTO BLE SENZA MAC **********************************************************************
						if (antifurto_ble_dialog != null && antifurto_ble_dialog.isShowing()) {
							ListView lv = antifurto_ble_dialog.getListView();
							CustomAdapters.CustomAdapterBle ca = (CustomAdapters.CustomAdapterBle) lv.getAdapter();
							ca.setItems(new ArrayList<>(displayList));
						}
						break;
					}
					case 2: {
//						ANTIFURTO BLE SENZA MAC **********************************************************************
						if (antifurto_ble_dialog != null && antifurto_ble_dialog.isShowing()) {
							ListView lv = antifurto_ble_dialog.getListView();
							CustomAdapters.CustomAdapterBle ca = (CustomAdapters.CustomAdapterBle) lv.getAdapter();
							ca.setItems(new ArrayList<>(displayList));
						} else {
							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
							builder.setTitle("Antifurto");
							builder.setPositiveButton("Chiudi", (dialog, which) -> {
								if (timer_allarme_ble != null) {
									timer_allarme_ble.cancel();
								}
								dialog.dismiss();
							});
							CustomAdapters.CustomAdapterBle adapter = new CustomAdapters.CustomAdapterBle(context, R.layout.ble_listitem, new ArrayList<>(displayList));
							builder.setAdapter(adapter, (dialog, which) -> {
							});
							antifurto_ble_dialog = builder.create();
							antifurto_ble_dialog.show();
							antifurto_ble_dialog.getListView().setOnItemClickListener(ItemClickListenerBle);
						}
						if (!forza) {
							if (timer_allarme_ble != null) {
								timer_allarme_ble.cancel();
							}
							timer_allarme_ble = new Timer("timer_allarme_ble");
							// Beeps at once and every 1500 ms until "Chiudi" or a later call
							// cancels the timer.
							timer_allarme_ble.scheduleAtFixedRate(new TimerTask() {
								@Override
								public void run() {
									Utils.playSound(context, handler, R.raw.beep_2);
									Utils.vibro(context, handler, 500);
								}
							}, 0, 1500);
						}
						break;
					}
				}
			} catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 2) {
			// The method is called again even when permission is denied, and it checks the
			// permission again.
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Utils.toastShort(context, handler, "Autorizzazione negata");
			}
			attivaAntifurtoBle();
			return;
		}
	}

	NfcReader nfcReader;
	Location lastKnownLocationFix;
	String lastPhotoPath;

	private String salvaFoto(Bitmap bitmap, String uriFoto, String coord) {
		String fname = "";
		try {
			Uri uri = Uri.parse(uriFoto);
			// Hyphens are removed from the last path segment; this name is both the track title
			// and the key stored with the photo.
			fname = uri.getLastPathSegment().replace("-", "");
			tracker(lastKnownLocationFix, 10, fname, coord);

			// The stored tag wraps the name as "*%*name*#*".
			String data = "*%*" + fname + "*#*";
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] image = stream.toByteArray();
			// The bitmap is recycled after compression, so the caller must not draw or reuse it.
			bitmap.recycle();
			databaseHelper.inserisciFoto(data, image);
			Utils.toastShort(context, handler, "Foto salvata");
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
		// Returns an empty string if anything before the first assignment of fname fails.
		return fname;
	}

	public void tracker(Location location, int tipo, String titolo, String coord) {
		if (location != null) {
			// The note has the form "titolo&1@coord^"; nothing is saved without a location.
			String note = titolo + "&1@" + coord + "^";
			Utils.saveTrack(context, tipo, location, 0, note);
		}
	}

	protected void Foto() {
		// A photo can be taken only once a location fix exists, since salvaFoto records that fix
		// with it.
		if (lastKnownLocationFix != null) {
			lastPhotoPath = Utils.scattaFoto(context);
		} else {
			Utils.toastShort(context, handler, "Segnale GPS assente");
		}
	}

	private void UbicazioneClick() {
		try {
			// The picker opens only when at least one selection mode is enabled.
			if (preference.getBoolean("pres_ub_mod_Elenco", false) || preference.getBoolean("pres_ub_mod_Zona", false) || preference.getBoolean("pres_ub_mod_Barcode", false) || preference.getBoolean("pres_ub_ricerca_auto", false) || preference.getBoolean("pres_ub_mod_avanzata", false)) {
				if (preference.getBoolean("pres_password_ub", false)) {
					MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
					builder.setTitle("Ubicazione");
					builder.setMessage("Inserisci password:");
					final EditText editText = new EditText(context);
					editText.setTransformationMethod(new PasswordTransformationMethod());
					editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
					builder.setView(editText);
					builder.setPositiveButton("Ok", (dialog, which) -> {
						// The typed text is compared with the options password and the field is
						// cleared after every attempt.
						if (editText.getText().toString().equals(preference.getString("Password_Opzioni", ""))) {
							Intent intent = new Intent(context, AT_MainPresenzeUbicazione.class);
							intent.putExtra("coordinate", g_coordinate);
							startActivityForResult(intent, 1);
						} else {
							Utils.toastShort(context, handler, "Password errata");
						}
						editText.setText("");
					});
					builder.setNegativeButton("Annulla", (dialog, which) -> {
					});
					builder.create().show();
				} else {
					Intent intent = new Intent(context, AT_MainPresenzeUbicazione.class);
					intent.putExtra("coordinate", g_coordinate);
					startActivityForResult(intent, 1);
				}
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	private void checkRicercaUbicazioneAutomatica() {
		try {
			// Automatic search is applied only when it is the sole enabled mode; -1 marks it as
			// having no real location id.
			if (preference.getBoolean("pres_ub_ricerca_auto", false) && !preference.getBoolean("pres_ub_mod_Elenco", false) && !preference.getBoolean("pres_ub_mod_Zona", false) && !preference.getBoolean("pres_ub_mod_Barcode", false) && !preference.getBoolean("pres_ub_mod_avanzata", false)) {
				setUbicazione(-1, "Ricerca automatica");
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	private void OperatoreClick() {
		OperatoreClick(-1);
	}
	private void OperatoreClick(int default_mode) {
		try {
			if (preference.getBoolean("pres_op_mod_Sistema", false) || preference.getBoolean("pres_op_mod_Elenco", false) || preference.getBoolean("pres_op_mod_Barcode", false) || preference.getBoolean("pres_op_mod_GreenPass", false)) {
				Intent intent = new Intent(context, AT_MainPresenzeOperatore.class);
				// -1 means no default_mode extra is sent.
				if (default_mode != -1) {
					intent.putExtra("default_mode", default_mode);
				}
				startActivityForResult(intent, 2);
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	private void LavorazioneClick() {
		try {
			new LavorazioniSelector(g_presenza.ID_OPERATORE);
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

}
