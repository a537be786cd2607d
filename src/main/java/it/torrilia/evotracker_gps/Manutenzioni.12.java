package it.torrilia.evotracker_gps;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.chip.Chip;

import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Operatore;
import it.torrilia.type.Ricambio;
import it.torrilia.type.Ricambio_Articolo;
import it.torrilia.type.WebServiceResponse;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Manutenzioni
{


	public static class Ricambi
	{
		static int p_id_cliente;
		static boolean manutenzioni_selezionate = false;
		Context context;
		Handler handler;
		int p_id_chiamata;

		ArrayList<Integer> p_array_manutenzioni = new ArrayList<>();
		boolean manutenzioni_ricambi_chiusura = false;
		private ManutenzioniRicambiAdapter mManutenzioniRicambiAdapter;

		String p_descrizione = "";
		String p_barcode = "";

		int p_id_art_ricambio = 0;
		int p_id_manutenzione;
		int p_id_articolo;
		Double p_quantita = 0.0;
		Runnable callback;
		boolean p_offline;
		Articolo_Chiamata p_articolo;
		boolean riepilogo = false;
		ArrayList<Ricambio_Articolo> array_temp = new ArrayList<>();

		protected void ricambiThread()
		{
			try
			{
				new Thread()
				{
					ProgressDialog progress;
					String ret = "";
					int fail = 0;
					ArrayList<Ricambio_Articolo> ricambiSelezionati;

					public void run()
					{
						try
						{
							// Handler posts run in FIFO order on the looper, so this show always
							// runs before the cancel posted in the finally block, even when the
							// work fails at once.
							handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_send)));
							ricambiSelezionati = ManutenzioniRicambiAdapter.getListaRicambi();

							// An explicit maintenance id is appended to any ids already collected.
							// With no ids at all, a single 0 is added so the loop below still
							// saves the spare parts once, tied to no maintenance.
							if (p_id_manutenzione > 0)
								p_array_manutenzioni.add(p_id_manutenzione);
							else if (p_array_manutenzioni.size() == 0)
								p_array_manutenzioni.add(0);

							// The closure preference is read again on each run, so a change made
							// between retries takes effect.
							manutenzioni_ricambi_chiusura = Utils.getPreference(context).getBoolean("manutenzioni_ricambi_chiusura", false);

							// An article that requires a report never closes the maintenance here,
							// whatever the preference says.
							if (p_articolo != null && p_articolo.obbligo_rapportino)
								manutenzioni_ricambi_chiusura = false;

							// The loop walks a snapshot array of the list, and each element is an
							// Integer unboxed by the casts below.
							for (Object obj_id_manutenzione : p_array_manutenzioni.toArray())
							{

								if (!p_offline)
								{

									// A null response counts as success here; only a JSON body
									// containing "error" counts as a failure.
									WebServiceResponse response = salvaRicambi(handler, context, ricambiSelezionati, (int) obj_id_manutenzione, p_id_chiamata, manutenzioni_ricambi_chiusura);

									if (response != null && response.json.has("error"))
									{
										ret = response.toString();
										fail++;
										Utils.toastShort(context, handler, ret);
									}
								}
								else
								{

									ret = CHIAMATE_SET_RICAMBI(p_id_chiamata, (int) obj_id_manutenzione, p_descrizione, p_barcode, p_quantita, p_id_art_ricambio, manutenzioni_ricambi_chiusura, true);

									Ricambio _ricambio = new Ricambio(p_id_art_ricambio, p_descrizione, p_quantita);
									// A non-empty barcode takes the place of the description in
									// the offline record.
									if (!p_barcode.equals("")) _ricambio = new Ricambio(p_id_art_ricambio, p_barcode, p_quantita);

									DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(ret, p_id_chiamata, (int) obj_id_manutenzione, _ricambio);
									Utils.toastShort(context, handler, context.getString(R.string.common_saved_offline));

									if (manutenzioni_ricambi_chiusura)
									{
										// Id 0 marks the "no maintenance" entry, so there is no
										// local article row to set to state 3.
										if ((int) obj_id_manutenzione > 0)
										{
											DatabaseHelper.getInstance(context).aggiornaCampoArticoliManutenzioniOffline(p_id_chiamata, (int) obj_id_manutenzione, "Stato", "3");
										}
									}
								}
								// fail adds up over the whole loop, so once one id has failed,
								// every later id also takes the error branch.
								if (fail == 0)
								{

									if (Utils.getPreference(context).getBoolean("manutenzioni_ricambi_ripeti", false))
									{

										Utils.genericAlert(context, handler, context.getString(R.string.common_spareparts), context.getString(R.string.man_spareparts_inserted), () ->
										{
											if(callback != null)
												callback.run();

											Utils.genericQuest(context, handler, context.getString(R.string.common_spareparts), context.getString(R.string.man_insert_spareparts), () -> new Ricambi(context, handler, p_id_chiamata, p_id_cliente, p_array_manutenzioni, p_offline, p_id_articolo, callback, manutenzioni_selezionate), null);
										});
									}
									else
									{
										Utils.toastShort(context, handler, context.getString(R.string.man_spareparts_inserted));
										if (callback != null) callback.run();
									}
								}
								else
								{
									handler.post(() ->
									{
										AlertDialog.Builder b = new AlertDialog.Builder(context);
										b.setTitle(context.getString(R.string.common_warning));
										b.setMessage(ret);
										b.setCancelable(true);
										b.setPositiveButton(context.getString(R.string.common_retry), (dialog, which) ->
										{
											// Retry runs the whole send again for every id in the
											// list.
											ricambiThread();
											dialog.dismiss();
										});
										b.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) ->
										{
											if (callback != null) callback.run();
											dialog.dismiss();
										});

										AlertDialog ad = b.create();
										ad.show();
									});
								}
							}
						}
						catch (Exception ex)
						{
							Utils.gestioneEccezioni(context, ex);
						}
						finally
						{

							handler.post(() -> progress.cancel());
						}
					}
				}.start();
			}
			catch (Exception ex)
			{
				Utils.gestioneEccezioni(context, ex);
			}

		}

		private void selectChipFiltered(Chip chip, int tipo)
		{
			if ((chip).isChecked())
			{
				// Refreshes only when the chip is already checked; otherwise it is checked and the
				// list is left as it is.
				mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(tipo, array_temp), true, riepilogo);
			}
			else
			{
				chip.setChecked(true);
			}
		}
	}

	/**
	 * Sends a pause or resume for a call, online or queued offline, and runs the callback on
	 * success.
	 */
	public static class Pausa
	{
		public static final int STATO_PAUSA = 0;
		public static final int STATO_RIPRESA = 1;
		Context context;
		Chiamata p_chiamata;
		int p_stato;
		EvoWebService ws;
		Handler handler;
		String id_operatori = "";
		String dataora = "";
		Runnable callback;
		Location lastKnownLocationFix;

		public Pausa(Context context, Chiamata chiamata, Location lastKnownLocationFix, int stato, Runnable callback)
		{
			this.p_chiamata = chiamata;
			this.p_stato = stato;
			this.callback = callback;
			this.lastKnownLocationFix = lastKnownLocationFix;

			this.context = context;
			ws = new EvoWebService(context);
			handler = new Handler(Looper.getMainLooper());
			// Operators are chosen only on resume with multiple operators enabled; otherwise
			// id_operatori stays empty.
			if (Utils.getBooleanPreference(context, "manutenzione_operatori_multipli") && stato == STATO_RIPRESA)
				selectOperatori();
			else
				setPausa();
		}

		private void selectOperatori()
		{
			try
			{
				new Thread("selectOperatori")
				{
					ArrayList<Operatore> l_array_operatori = new ArrayList<>();
					Dialog dialog_op;
					AlertDialog progress;

					@Override
					public void run()
					{
						try
						{
							handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_loading_operators)));

							if (p_chiamata.offline)
								l_array_operatori = Utils.getOperatoriOffline(context, "");
							else
								l_array_operatori = ws.OPERATORI_GET("");

							// A placeholder with id 0 keeps the dialog from showing an empty list.
							if (l_array_operatori.size() == 0)
								l_array_operatori.add(new Operatore(0, context.getString(R.string.common_no_operator_found), 0, ""));

							// the current operator is moved to the top of the list and preselected
							int selected_index = -1;
							for (int i = 0; i < l_array_operatori.size(); i++)
							{
								if (l_array_operatori.get(i).ID_Operatore == Utils.getIdOperatore(context))
								{
									selected_index = i;
									// Setting i to the size ends the loop at the first match.
									i = l_array_operatori.size();
								}
							}
							if (selected_index >= 0)
							{
								Operatore selected = l_array_operatori.get(selected_index);
								l_array_operatori.remove(selected_index);
								l_array_operatori.add(0, selected);
							}

							AlertDialog.Builder b = new AlertDialog.Builder(context);
							b.setTitle(context.getString(R.string.common_operators));

							final ListView list = new ListView(context);
							list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
							list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, l_array_operatori));

							// After the move, the current operator is at index 0, so that is the
							// row to check.
							if (selected_index >= 0) list.setItemChecked(0, true);
							b.setView(list);

							b.setNegativeButton(context.getString(R.string.common_cancel), (dialog, id) -> dialog.dismiss());
							b.setPositiveButton(context.getString(R.string.common_ok), (dialog, id) ->
							{
								int cntChoice = list.getCount();
								for (int i = 0; i < cntChoice; i++)
								{
									if (list.isItemChecked(i))
									{
										Operatore currentOperatore = (Operatore) list.getItemAtPosition(i);
										// Builds a list where each id ends with ";", e.g. ids 5
										// and 12 give "5;12;". It appends to any earlier value.
										id_operatori += currentOperatore.ID_Operatore + ";";
									}
								}
								// Cancel only closes the dialog, so no pause request is sent
								// unless OK is pressed.
								dialog_op.dismiss();
								setPausa();
							});

							// Not cancelable, so the dialog can't be dismissed by tapping outside
							// it or pressing back; it closes only through OK or Cancel.
							b.setCancelable(false);
							handler.post(() -> { dialog_op = b.create(); dialog_op.show(); });

						}
						catch (Exception ex)
						{
							Utils.gestioneEccezioni(context, ex);
						}
						finally
						{
							// The operator dialog was posted before this cancel, so only the
							// progress dialog closes and the choice stays on screen.
							handler.post(() -> progress.cancel());
						}
					}
				}.start();
			}
			catch (Exception ex)
			{
				Utils.gestioneEccezioni(context, ex);
			}
		}

		private void setPausa()
		{
			new Thread("setPausa")
			{
				ProgressDialog progress;
				public void run()
				{
					try
					{
						handler.post(() ->
						{
							if (p_stato == STATO_PAUSA)
								progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_pause));
							else
								progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_restart));

						});

						// The timestamp is day first with a 24-hour clock, in the device's default
						// locale.
						SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
						dataora = sdf1.format(System.currentTimeMillis());

						// An offline call goes ahead without a network, because the request is
						// stored locally and not sent.
						if(Utils.checkNetwork(context) || p_chiamata.offline)
						{
							// Without a location fix, 0,0 is sent as the position.
							double lat = 0, lon = 0;

							if (lastKnownLocationFix != null)
							{
								lat = lastKnownLocationFix.getLatitude(); lon = lastKnownLocationFix.getLongitude();
							}

							String ret = ws.CHIAMATE_SET_PAUSA(p_chiamata.ID_Chiamata, dataora, p_stato, id_operatori, lat, lon,  p_chiamata.offline);
							if (p_chiamata.offline)
							{
								// The pause is stored with maintenance id 0, since it applies to
								// the whole call.
								DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(ret, p_chiamata.ID_Chiamata, 0);

								// The local flag is true after a pause and false after a resume.
								p_chiamata.Pausa = p_stato == STATO_PAUSA ;
								DatabaseHelper.getInstance(context).updateChiamataOffline(p_chiamata);
								if (callback != null) callback.run();
							}
							else
							{
								// Online, only the exact reply "OK" counts as success; any other
								// text is shown to the user.
								if (ret.equals("OK"))
								{
									if (callback != null)
										callback.run();
								}
								else
								{
									Utils.genericAlert(context, handler, context.getString(R.string.man_state_pause), ret);
								}
							}
						}
						else
							Utils.genericAlert(context, handler, context.getString(R.string.man_state_pause), context.getString(R.string.common_no_internet) );
					}
					catch (Exception ex)
					{
						Utils.gestioneEccezioni(context, ex);
					}
					finally
					{
						handler.post(() -> progress.cancel());
					}
				}
			}.start();
		}
	}


	static public class ModificaPressione
	{
		Context context;
		Handler handler;
		int p_id_chiamata;
		ArrayList<Articolo_Chiamata> p_array_manutenzioni;
		boolean p_offline;
		Runnable callback;
		Global.TipoPressione _tipoPressione;

		String _pressione = "";


		public ModificaPressione(Context context, Handler handler, int p_id_chiamata, ArrayList<Articolo_Chiamata> p_array_manutenzioni,  boolean p_offline,Global.TipoPressione tipoPressione,  Runnable callback)
		{
			this.context = context;
			this.handler = handler;
			this.p_id_chiamata = p_id_chiamata;
			this.p_array_manutenzioni = p_array_manutenzioni;
			this.p_offline = p_offline;
			this.callback = callback;
			this._tipoPressione = tipoPressione;
			dialogPressione();
		}

		protected void dialogPressione()
		{
			try
			{
				// Posted so the dialog is built on the handler's thread, as the constructor may be
				// called from any thread.
				handler.post(() -> {
					try
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(_tipoPressione == Global.TipoPressione.Statica ? "Pressione statica" : "Pressione dinamica");

						final EditText input = new EditText(context);
						input.setHint("Inserisci valore pressione");
						input.setLines(1);
						input.setGravity(Gravity.TOP);
						input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
						input.setRawInputType(Configuration.KEYBOARD_12KEY);
						builder.setView(input);

						builder.setNegativeButton(context.getString(R.string.common_cancel), (dialogInterface, i) -> dialogInterface.dismiss());
						builder.setPositiveButton(context.getString(R.string.common_confirm), (dialog, which) -> {
							_pressione = input.getText().toString();
							dialog.dismiss();
							setPressioneThread();
						});

						builder.setCancelable(false);
						builder.create().show();
					} catch (Exception ex) {
						Utils.gestioneEccezioni(context, ex);
					}
				});
			}
			catch (Exception ex)
			{
				Utils.gestioneEccezioni(context, ex);
			}
		}
		protected void setPressioneThread()
		{
			try
			{
				new Thread()
				{
					ProgressDialog progress;
					WebServiceResponse response;
					boolean ok = false;
					public void run()
					{
						try
						{
							handler.post(() -> progress = ProgressDialog.show(context, "", "Invio in corso..."));

							for(Articolo_Chiamata AM : p_array_manutenzioni)
							{
								HashMap<String, String> _Params = new HashMap<>();
								_Params.put("p_cliente", Utils.getIdCliente(context));
								_Params.put("p_id_articolo_ub", String.valueOf(AM.ID_Articolo_Ub));
								// The parameter name sets which pressure is written; the value is
								// the raw text typed by the user.
								_Params.put(_tipoPressione == Global.TipoPressione.Statica ? "p_pressione_statica" : "p_pressione_dinamica", _pressione);

								EvoWebService ws = new EvoWebService(context);
								response = ws.CALL_WS("MANUTENZIONI_SET_DATE", _Params, p_offline);

								if (p_offline)
								{
									// Offline, the request URL is queued and the local field is
									// updated, so the list shows the new value before sync.
									DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(response.url, p_id_chiamata, AM.ID);
									DatabaseHelper.getInstance(context).aggiornaCampoArticoliManutenzioniOffline(p_id_chiamata, AM.ID, _tipoPressione == Global.TipoPressione.Statica ? "Pressione Statica" : "Pressione Dinamica", _pressione);
									ok = true;
								}
								else
								{
									// Offline saves always count as success; online, the first
									// reply that isn't "OK" stops the loop.
									if(response.response.equals("OK"))
										ok = true;
									else
									{
										// stop at the first failed update
										ok = false;
										break;
									}
								}

							}

							if(ok) {
								Utils.genericAlert(context, handler, "Date", "Pressione aggiornata correttamente");
								handler.post(() ->
								{
									Intent updManutenzioni = new Intent();
									updManutenzioni.setAction("it.torrilia.AGGIORNA_MANUTENZIONI");
									// Asks the receiver to keep the current selection when it
									// reloads the list.
									updManutenzioni.putExtra("mantieni_check", true);
									context.sendBroadcast(updManutenzioni);
								});
							}
							else{
								// Retry sends again to every article, including those already
								// saved.
								Utils.genericRetry(context, handler, "ERRORE", response.response, () -> setPressioneThread());
							}

							// The callback runs on both success and failure.
							if(callback != null)
								callback.run();

						}
						catch (Exception ex)
						{
							Utils.gestioneEccezioni(context, ex);
						}
						finally
						{
							handler.post(() -> progress.cancel());
						}
					}
				}.start();
			}
			catch (Exception ex)
			{
				Utils.gestioneEccezioni(context, ex);
			}
		}
	}
}
