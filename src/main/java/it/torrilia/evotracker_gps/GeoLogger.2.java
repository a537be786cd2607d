package it.torrilia.evotracker_gps;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import it.torrilia.type.GeoLoggerGiro;
import it.torrilia.type.GeoLoggerGiroUbicazioni;
import it.torrilia.type.GeoLoggerOffset;
import it.torrilia.type.GeoLoggerSoglie;
import it.torrilia.type.RFID_params;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class GeoLogger extends FragmentActivity implements ActionBar.TabListener {


	private Context context;

	boolean upload_in_progress = false;
	Timer timer_temp_veicolo;
	String g_veicolo_id = "";
	String g_veicolo_sonda_selezionata = "";
	double g_veicolo_temperatura = 0.0D;
	Hashtable<Integer, GeoLoggerSoglie> g_array_soglie = new Hashtable<Integer, GeoLoggerSoglie>();
	Hashtable<String, GeoLoggerOffset> g_array_offset = new Hashtable<String, GeoLoggerOffset>();
	ArrayList<String> g_array_sonde_backup = new ArrayList<String>();

	private GeoLoggerGiro g_giro = null;
	ArrayList<GeoLoggerGiroUbicazioni> g_array_giro = new ArrayList<GeoLoggerGiroUbicazioni>();

	static int BARCODE_STATE;

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		};
	};

	Timer timer_upload;


	HashMap<String, RFID_params> rfid_params = new HashMap<String, RFID_params>();


	/**
	 * Cancels any running schedule first so that only one temperature timer is active. It fires at
	 * once, then every 120000 ms (2 minutes).
	 */
	private void setTemperaturaVeicoloTimer() {
		try {
			if (timer_temp_veicolo != null) {
				timer_temp_veicolo.cancel();
			}

			timer_temp_veicolo = new Timer("timer_temp_veicolo");
			timer_temp_veicolo.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					new Thread("timer_temp_veicolo_thread") {
						public void run() {
							updateTemperatureVeicolo();
						}
					}.start();
				};
			}, 0, 120000);
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Reads the temperature on a background thread. An empty selected probe means the vehicle's
	 * own sensor, read through the web service; otherwise the selected backup probe is read from
	 * the local RFID readings.
	 */
	private void updateTemperatureVeicolo() {
		new Thread("updateTemperatureVeicolo") {
			public void run() {
				try {
					if (g_veicolo_sonda_selezionata.equals("")) {
						EvoWebService ws = new EvoWebService(context);
						g_veicolo_temperatura = ws
								.SENSORI_GET_VEICOLO_TEMPERATURA(g_veicolo_id);

					} else {
						g_veicolo_temperatura = getTemperaturaBackup(g_veicolo_sonda_selezionata);
					}

					aggiornaTemperaturaActionBar();
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
			}

		}.start();
	}

	// Returns -999 when no reading is available for the probe
	private double getTemperaturaBackup(String sonda) {
		double res;

		try {

			res = -999D;

			// Removes every "CO" in the code, not only a prefix, before looking it up in
			// rfid_params.
			sonda = sonda.replace("CO", "");

			if (!rfid_params.containsKey(sonda)) {
				return -999D;
			}

			RFID_params params = rfid_params.get(sonda);

			if (params.item == null) {
				return -999D;
			}

			// The stored offset is added to the raw reading, e.g. a reading of 3.2 with an offset
			// of -0.5 gives 2.7 before rounding.
			double offset = params.offset;

			res = params.item.getTemperature() + offset;

			res = Utils.round1Decimals(res);
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
			return -999D;
		}

		return res;
	}

	private void unsetTemperaturaVeicoloTimer() {
		try {
			if (timer_temp_veicolo != null) {
				timer_temp_veicolo.cancel();
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Posted to the handler because it touches views and may be called from worker threads.
	 */
	private void aggiornaTemperaturaActionBar() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					TextView txt_temperatura = (TextView) getActionBar()
							.getCustomView().findViewById(R.id.txt_temperatura);

					// Exact comparison works because -999 is only ever assigned as the literal
					// sentinel, never computed.
					if (g_veicolo_temperatura == -999D) {
						txt_temperatura.setText("---");
						txt_temperatura.setTextColor(getResources().getColor(
								R.color.White));
						txt_temperatura.setBackgroundColor(getResources()
								.getColor(R.color.giallo));
						return;
					}

					txt_temperatura
							.setText(String.valueOf(g_veicolo_temperatura)
									+ "°C");

					Boolean fuori_soglia = false;
					// The key -1 holds the vehicle threshold. Without it the value is never out of
					// range. Values equal to min or max count as within range.
					if (g_array_soglie.containsKey(-1)) {
						if (g_veicolo_temperatura < g_array_soglie.get(-1).min
								|| g_veicolo_temperatura > g_array_soglie
										.get(-1).max) {
							fuori_soglia = true;
						}
					}

					if (fuori_soglia) {
						txt_temperatura.setTextColor(getResources().getColor(
								R.color.White));
						txt_temperatura.setBackgroundColor(getResources()
								.getColor(R.color.rosso_scuro));
					} else {
						txt_temperatura.setTextColor(getResources().getColor(
								R.color.arancione));
						txt_temperatura.setBackgroundColor(getResources()
								.getColor(R.color.transparent));
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
			}
		});
	}


	protected void selezionaSondaBackup() {
		try {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String[] arrSondeList = new String[g_array_sonde_backup
							.size()];
					g_array_sonde_backup.toArray(arrSondeList);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle("Sonde backup");
					builder.setItems(arrSondeList,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									if (!g_veicolo_sonda_selezionata
											.equals("")) {
										new Thread("") {
											@Override
											public void run() {
												trasmettiLogBackup(context, g_veicolo_id, g_veicolo_sonda_selezionata);
											}
										}.start();
									}
									// Switching to a backup probe refreshes the temperature, then
									// calls gestisciRfid for the new probe with 0 and starts
									// polling.
									g_veicolo_sonda_selezionata = g_array_sonde_backup
											.get(which);
									updateTemperatureVeicolo();
									gestisciRfid(context,
											g_veicolo_sonda_selezionata, 0);
									polling();
								}
							});
					builder.setPositiveButton("Sonda veicolo",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// gestisciRfid is called with 1 for the probe still selected,
									// before the field is cleared below.
									gestisciRfid(context,
											g_veicolo_sonda_selezionata, 1);
									if (!g_veicolo_sonda_selezionata
											.equals("")) {
										trasmettiLogBackup(context, g_veicolo_id, g_veicolo_sonda_selezionata);
									}
									// Clearing the selection makes the next update read the
									// vehicle sensor through the web service.
									g_veicolo_sonda_selezionata = "";
									updateTemperatureVeicolo();
								}
							});
					builder.setNegativeButton("Annulla",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.setCancelable(true);
					builder.create().show();
				}
			});
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}


	ProgressDialog progress;
	AlertDialog dialog_giro;

	private void verificaSelezioneGiro() {
		try {
			if (dialog_giro != null && dialog_giro.isShowing()) {
				dialog_giro.dismiss();
			}
			// The route list is only fetched while no route is chosen.
			if (g_giro == null) {
				getGiri();
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	private void getGiri() {
		new Thread("getGiri") {
			ArrayList<GeoLoggerGiro> array_giri = new ArrayList<GeoLoggerGiro>();

			public void run() {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						progress = ProgressDialog.show(context, "",
								"Caricamento...");
					}
				});

				try {
					if (!Utils.checkNetwork(context)) {
						Utils.toastShort(context, handler,
								"Connessione dati assente");
					} else {
						EvoWebService ws = new EvoWebService(context);
						array_giri = ws.SENSORI_GET_GIRI();
						// A null or empty list shows a non-cancelable dialog whose only button
						// closes this activity.
						if (array_giri != null && array_giri.size() > 0) {
							new selezioneGiroOffline(context, handler,
									array_giri);
						} else {
							handler.post(new Runnable() {
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											context);
									builder.setTitle("GIRI");
									builder.setCancelable(false);
									builder.setMessage("Nessun giro disponibile");
									builder.setNegativeButton("Indietro",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
													dialog.dismiss();
												}
											});
									dialog_giro = builder.create();
									dialog_giro.show();
								}
							});
						}
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}

				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						progress.dismiss();
					}
				});
			};
		}.start();
	}



	private void uploadDataTimer() {
		try {
			timer_upload = new Timer("uploadDataTimer");
			// First upload after 120000 ms (2 minutes), then 600000 ms (10 minutes) after each run
			// starts, with fixed delay rather than fixed rate.
			timer_upload.schedule(new TimerTask() {
				@Override
				public void run() {
					uploadData();
				};
			}, 120000, 600000);
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	private void uploadData() {
		// Skips a tick while a previous upload is still marked as running.
		if (upload_in_progress)
			return;

		new Thread("uploadData") {
			ProgressDialog progress;

			@Override
			public void run() {
				upload_in_progress = true;

				if (!Utils.checkNetwork(context)) {
					Utils.toastShort(context, handler,
							"Trasmissione dati fallita! Connessione dati assente.");
					upload_in_progress = false;
					return;
				}

				Utils.logDebug("Trasmissione dati in corso...", "geologger");

				// Order: backup probe log, deliveries, then pending DDTs.
				if (!g_veicolo_sonda_selezionata.equals("")) {
					trasmettiLogBackup(context, g_veicolo_id, g_veicolo_sonda_selezionata);
				}

				trasmettiConsegne();


				ArrayList<String> guids = new ArrayList<String>();
				try {
					Cursor cr = DatabaseHelper.getInstance(context).getGeoLoggerDDTDaTrasmettere();
					// The cursor is fully read and closed before any DDT is transmitted, so no
					// network call runs with it open.
					try {
						while (cr.moveToNext()) {
							guids.add(cr.getString(cr.getColumnIndex("CODICE_DDT")));
						}
					} finally {
						cr.close();
					}
					for (String guid : guids) {
						trasmettiBollaWs(context, guid);
					}
				} catch (Exception eccp) {
					Utils.gestioneEccezioni(context, eccp);
				}

				Utils.logDebug("Trasmissione dati terminata", "geologger");
				upload_in_progress = false;
			}
		}.start();
	}


	protected void gestioneBarcode(String _codice) {
		if (_codice == null) {
			return;
		}
		try {
			// Scanners may append a carriage return, which is removed along with surrounding
			// spaces.
			String codice = _codice.trim().replace("\r", "");

			// 0 scans the operator, 1 the vehicle, 3 documents. Any other state ignores the code.
			switch (BARCODE_STATE) {
			case 0:
				getOperatoreByCodice(codice);
				break;
			case 1:
				getVeicoloByCodice(codice);
				break;
			case 3:
				// Unknown TE codes open an automatic bolletta and ME/GE codes a manual one tied to
				// the current route. A known open one goes to closing, and a known closed one only
				// shows an alert.
				if (codice.startsWith("TE") || codice.startsWith("ME") || codice.startsWith("GE")) {
					if (!verificaBollettaEsistente(codice)) {
						if (codice.startsWith("TE")) {
							new BollettaAutomatica(context, handler, codice);
						} else {
							new BollettaManuale(context, handler, codice, g_array_giro);
						}
					} else {
						if (verificaBollettaAperta(codice)) {
							new BollettaChiusura(context, handler, codice);
						} else {
							Utils.genericAlert(context, handler, "Bolla " + codice, "La bolla è già stata processata");
						}
					}
				} else if (codice.startsWith("TR")
						|| codice.startsWith("TV") || codice.startsWith("TC")) {
					// Codes with any other prefix are ignored.
					new CaricaDocumentoViaggio(context, handler, codice);
				}
				break;
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	private void getSoglieOffset() {
		try {
			new Thread("getSoglieOffset") {
				public void run() {
					try {
						EvoWebService ws = new EvoWebService(context);
						ArrayList<GeoLoggerSoglie> result = ws
								.SENSORI_GET_SOGLIE();
						if (result.size() != 0) {
							for (GeoLoggerSoglie sonda : result) {
								// Entries are keyed by id (thresholds) and codice (offsets). Later
								// duplicates overwrite earlier ones, and old keys are never
								// removed.
								g_array_soglie.put(sonda.id, sonda);
							}
						}

						ws = new EvoWebService(context);
						ArrayList<GeoLoggerOffset> result_offset = ws
								.SENSORI_GET_OFFSET();
						if (result_offset.size() != 0) {
							for (GeoLoggerOffset offset : result_offset) {
								g_array_offset.put(offset.codice, offset);
							}
						}

						// Runs only after both thresholds and offsets have been loaded.
						caricaContenitoriBolleAperte();
					} catch (Exception e) {
						Utils.gestioneEccezioni(context, e);
					}
				};
			}.start();
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	private void getSondeBackup() {
		try {
			new Thread("getSondeBackup") {
				public void run() {
					try {
						if (!Utils.checkNetwork(context)) {
							Utils.toastShort(context, handler,
									"Connessione dati assente");
						} else {
							EvoWebService ws = new EvoWebService(context);
							// The whole list is replaced. Without network the previous list is
							// kept.
							g_array_sonde_backup = ws
									.SENSORI_GET_SONDE_BACKUP(g_veicolo_id);
						}
					} catch (Exception e) {
						Utils.gestioneEccezioni(context, e);
					}
				};
			}.start();
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	private boolean verificaBollettaEsistente(String codice_bolla) {
		boolean _return = false;
		try {
			DatabaseHelper db = DatabaseHelper.getInstance(context);

			_return = db.checkExistDDT(codice_bolla);
		} catch (Exception e) {
			// On a database error the code counts as not existing, so the scan is handled as a new
			// bolletta.
			Utils.gestioneEccezioni(context, e);
		}
		return _return;
	}

	private boolean verificaBollettaAperta(String codice_bolla) {
		boolean _return = false;
		try {
			DatabaseHelper db = DatabaseHelper.getInstance(context);

			_return = db.checkStatusOpenDDT(codice_bolla);
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
		return _return;
	}

	private void richiestaFirma(Context context, String id, String tag) {
		Intent i = new Intent(context, FirmaDigitaleAv.class);
		// Android requires FLAG_ACTIVITY_NEW_TASK when the context passed in is not an Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("id", id);
		i.putExtra("text", tag);
		context.startActivity(i);
	}


}
