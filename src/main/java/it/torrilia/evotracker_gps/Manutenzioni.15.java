package it.torrilia.evotracker_gps;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.Lavorazione;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class Manutenzioni {

	public static class Lavorazioni {
		Context context;
		Handler handler;
		Runnable callback = null;
		int p_id_chiamata, p_id_manutenzione, p_id_macchina, p_id_macchina_tipo = 0;
		boolean p_offline;
		ArrayList<Lavorazione> lavorazioni_selezionate =
				new ArrayList<Lavorazione>();
		ArrayList<Articolo_Chiamata> p_array_manutenzioni =
				new ArrayList<Articolo_Chiamata>();

		public Lavorazioni(Context current_context, Handler current_handler,
						   int chiamata, int manutenzione, int macchina, int manutenzione_tipo,
						   boolean is_offline, Runnable runnable_callback) {
			context = current_context;
			handler = current_handler;
			p_id_chiamata = chiamata;
			p_id_manutenzione = manutenzione;
			p_id_macchina = macchina;
			p_offline = is_offline;
			p_id_macchina_tipo = manutenzione_tipo;
			callback = runnable_callback;
			Articolo_Chiamata articolo = new Articolo_Chiamata(); //solo una manutenzione alla volta in questo caso
			articolo.ID = p_id_manutenzione;
			articolo.ID_Macchina = p_id_macchina;
			articolo.Tipo_Macchina = p_id_macchina_tipo;
			p_array_manutenzioni.add(articolo);
			// Both constructors start the background search at once, so it begins as soon as the
			// object is created.
			lavorazioniListaRicerca();
		}

		public Lavorazioni(Context current_context, Handler current_handler,
						   int chiamata, ArrayList<Articolo_Chiamata> p_manutenzioni, boolean is_offline,
						   Runnable runnable_callback) {
			context = current_context;
			handler = current_handler;
			p_id_chiamata = chiamata;
			p_array_manutenzioni = p_manutenzioni;
			p_offline = is_offline;
			callback = runnable_callback;
			lavorazioniListaRicerca();
		}

		protected void lavorazioniListaRicerca() {
			try {
				new Thread("lavorazioniListaRicerca") {
					ProgressDialog progress;
					AlertDialog.Builder builder;
					Dialog dialog;
					ArrayList<Lavorazione> array =
							new ArrayList<Lavorazione>();
					final HashMap<Integer, Lavorazione>
							selectedItems = new HashMap<Integer, Lavorazione>();

					public void run() {
						try {
							handler.post(
									() -> progress =
											ProgressDialog.show(context, "",
													context.getString(R.string.common_ongoing_search)));
							ArrayList<Integer> array_tmp_manutenzioni =
									new ArrayList<Integer>();
							// Collects distinct machine types in first-seen order. For example,
							// types 3, 5, 3 become the filter string "3,5".
							if (p_array_manutenzioni.size() > 0) {
								for (Articolo_Chiamata articolo :
										p_array_manutenzioni) {
									if (!array_tmp_manutenzioni.
											contains(articolo.Tipo_Macchina)) {
										array_tmp_manutenzioni.
												add(articolo.Tipo_Macchina);
									}
								}
							} else {
								// This branch only runs for the list constructor given an empty
								// list. That constructor never sets p_id_macchina_tipo, so the
								// value added is 0. A negative type would also be clamped to 0.
								array_tmp_manutenzioni.
										add(Math.max(p_id_macchina_tipo, 0));
							}
							if (p_offline) {
								array = getLavorazioniOffline(
										TextUtils.join(",", array_tmp_manutenzioni));
							} else {
								array = (new EvoWebService(context)).
										LAVORAZIONI_GET_5(
												TextUtils.join(",", array_tmp_manutenzioni));
							}
							if (array.size() > 0) {
								handler.post(
										() -> {
											builder = new AlertDialog.Builder(context);
											builder.setTitle(context.getString(R.string.common_processing));
											final ArrayList<String> lista_lavorazioni
													= new ArrayList<String>();
											for (int i = 0 ; i < array.size() ; i++) {
												lista_lavorazioni.add(array.get(i).Descrizione);
											}
											String[] nomi_elementi = new String[lista_lavorazioni.size()];
											lista_lavorazioni.toArray(nomi_elementi);
											// The checked positions index directly into array,
											// because nomi_elementi was built in the same order.
											builder.setMultiChoiceItems(nomi_elementi, null,
													(dialog, which, isChecked) -> {
														if (isChecked) {
															// if the user checked the item, add it to the selected items
															selectedItems.put(which,
																	array.get(which));
														} else {
															selectedItems.remove(which);
														}
													});
											// Set the action buttons
											builder.setPositiveButton(context.getString(R.string.common_confirm),
													(dialog, id) -> {
														dialog.dismiss();
														// Appends to any earlier selection on this instance.
														// The HashMap gives no guaranteed order, so items
														// may not follow the list order.
														lavorazioni_selezionate.addAll(
																selectedItems.values());
														lavorazioniThread();
													});
											builder.setNegativeButton(context.getString(R.string.common_cancel),
													(dialog, id) -> dialog.dismiss());
											dialog = builder.create();
											dialog.show();
										});
							} else {
								handler.post(
										() -> Utils.toastShort(context, handler,
												context.getString(R.string.man_no_processing)));
							}
						} catch (Exception eccezione) {
							Utils.gestioneEccezioni(context, eccezione);
						} finally {
							// This cancel is posted to the same handler after the show at the top
							// of run(), so the dialog already exists when it runs.
							handler.post(() -> progress.cancel());
						}
					}

					private ArrayList<Lavorazione>
							getLavorazioniOffline(String id_tipi_manutenzioni) {
						ArrayList<Lavorazione> array_lavorazioni =
								new ArrayList<Lavorazione>();
						try (Cursor cursore = (DatabaseHelper.getInstance(context))
								.getLavorazioniManutenzioniOfflineChiamata(id_tipi_manutenzioni)) {
							while (cursore.moveToNext()) {
								array_lavorazioni.add(
										new Lavorazione(
												cursore.getInt(cursore.getColumnIndex("ID")),
												cursore.getString(cursore.getColumnIndex("DESCRIZIONE")),
												false,
												0,
												0));
							}
						} catch (Exception eccezione) {
							Utils.gestioneEccezioni(context, eccezione);
							// An empty result makes run() show the no-processing toast instead of
							// the dialog.
							array_lavorazioni.clear();
						}
						return array_lavorazioni;
					}
				}.start();
			} catch (Exception eccezione) {
				Utils.gestioneEccezioni(context, eccezione);
			}
		}

		protected void lavorazioniThread() {
			try {
				new Thread() {
					ProgressDialog progress;
					String ret = "";
					boolean ok = false;
					public void run() {
						try {
							handler.post(
									() -> progress =
											ProgressDialog.show(context, "",
													"Invio in corso..."));
							for (Articolo_Chiamata articolo :
									p_array_manutenzioni) {
								for (Lavorazione lavorazione : lavorazioni_selezionate) {
									// Makes one call per maintenance and selected processing pair,
									// so 2 maintenances and 3 processings make 6 calls. Each call
									// gets its own timestamp.
									ret = (new EvoWebService(context)).
											MANUTENZIONI_SET_TEMPI(
													String.valueOf(articolo.ID), "0s",
													new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",
															Locale.getDefault()).
															format(System.currentTimeMillis()),
													lavorazione.Descrizione, p_offline);
									// Offline, any reply counts as success and is queued locally
									// with the call and maintenance IDs.
									if (p_offline) {
										DatabaseHelper attachedSQLD =
												DatabaseHelper.getInstance(context);
										//inserimento in webservice_manutenzioni_offline
										attachedSQLD.inserisciWebServiceManutenzioniOffline(
												ret, p_id_chiamata, articolo.ID);
										attachedSQLD.
												aggiornaCampoArticoliManutenzioniOffline(
														p_id_chiamata, articolo.ID,
														"Lavorazione", lavorazione.Descrizione);
										attachedSQLD.
												inserisciArticoliLavorazioniManutenzioniOffline(
														p_id_chiamata, articolo.ID,
														lavorazione.Descrizione);
										// parseBoolean is false for null or any text other than
										// "true", so Stato becomes "3" unless the field reads
										// true.
										if (!Boolean.parseBoolean(attachedSQLD.
												getCampoArticoliManutenzioniOffline(
														articolo.ID, "obbligo_rapportino"))) {
											//se non richiesto almeno un rapportino
											attachedSQLD.
													aggiornaCampoArticoliManutenzioniOffline(
															p_id_chiamata, articolo.ID, "Stato", "3");
										}
										ok = true;
									} else if (ret.equals("OK")) {
										ok = true;
									} else {
										ok = false;
										// The first failure ends both loops, and calls already
										// made are not undone.
										break;
									}
								}
								if (!ok) {
									break;
								}
							}
							if (ok) {
								Utils.genericAlert(context, handler,
										context.getString(R.string.common_processing),
										context.getString(R.string.man_processing_inserted));
							} else {
								Utils.toastShort(context, handler, ret);
								handler.post(
										() -> {
											AlertDialog.Builder alert =
													new AlertDialog.Builder(context);
											alert.setTitle(context.getString(R.string.common_warning));
											alert.setMessage(ret);
											alert.setCancelable(true);
											alert.setPositiveButton(context.getString(R.string.common_retry),
													(dialog, which) -> {
														// Retry resends every pair, including those that
														// already succeeded.
														lavorazioniThread();
														dialog.dismiss();
													});
											alert.setNegativeButton(context.getString(R.string.common_cancel),
													(dialog, which) -> dialog.dismiss());
											alert.create().show();
										});
							}
							// Runs on this worker thread after success or failure, but not when an
							// exception is thrown.
							if (callback != null) {
								callback.run();
							}
						} catch (Exception eccezione) {
							Utils.gestioneEccezioni(context, eccezione);
						} finally {
							handler.post(() -> progress.cancel());
						}
					}
				}.start();
			} catch (Exception eccezione) {
				Utils.gestioneEccezioni(context, eccezione);
			}
		}
	}
}
