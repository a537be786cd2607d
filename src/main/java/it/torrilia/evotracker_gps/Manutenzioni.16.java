package it.torrilia.evotracker_gps;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.Operatore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class Manutenzioni {

    /**
     * Starts work on a call through a chain of steps, each run only when the previous one goes
     * ahead; a cancelled dialog or a failed check simply ends the chain.
     */
    public static class InizioLavoro {
        Context context;
        EvoWebService ws;
        Handler handler;
        Chiamata p_chiamata;
        Location lastKnownLocationFix;
        boolean p_offline;
        Runnable callback;

        String id_operatori = "";
        String dataora = "";
        Location loc_cliente = null;
        int id_lavorazione = 0;

        public InizioLavoro(Context p_context, Chiamata p_chiamata, Location lastKnownLocationFix, boolean p_offline, Runnable callback) {
            this.p_chiamata = p_chiamata;
            this.lastKnownLocationFix = lastKnownLocationFix;
            this.p_offline = p_offline;
            this.callback = callback;
            this.context = p_context;
            this.ws = new EvoWebService(p_context);
            this.handler = new Handler(Looper.getMainLooper());
            // The chain starts from the constructor, so building an instance is enough to start
            // the dialogs; the context must be able to show them.
            this.step1();
        }

        private void step1() {
            try {
                if (Utils.getBooleanPreference(context, "abilita_richiesta_visualizzazione_documentazione"))
                    Utils.genericQuest(context, handler, context.getString(R.string.common_request),
                            Utils.getStringPreference(context, "messaggio_apertura_chiamata"), context.getString(R.string.common_confirm),
                            context.getString(R.string.common_cancel), () -> {
                                // yes
                                step2();
                            }, null);
                else step2();
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }

        private void step2() {
            try {
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("manutenzione_operatori_multipli", false))
                    this.selectOperatori();
                else
                    this.step3();
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }

        private void selectOperatori() {
            try {
                new Thread() {
                    Dialog dialog_op;
                    ArrayList<Operatore> l_array_operatori = new ArrayList<>();
                    AlertDialog progress;

                    @Override
                    public void run() {
                        try {
                            // The show and the cancel in finally are posted to the same
                            // main-thread handler, so the cancel always runs after progress has
                            // been assigned.
                            handler.post(() -> progress = ProgressDialog.show(context, "",
                                    context.getString(R.string.common_loading_operators)));
                            if (p_chiamata.offline)
                                l_array_operatori = Utils.getOperatoriOffline(InizioLavoro.this.context, "");
                            else
                                l_array_operatori = ws.OPERATORI_GET("");

                            // An empty list gets a placeholder with ID 0 so the dialog is never
                            // empty; checking it adds "0;" to id_operatori.
                            if (l_array_operatori.size() == 0)
                                l_array_operatori.add(new Operatore(0, context.getString(R.string.common_no_operator_found), 0, ""));

                            int index = -1;
                            for (int idx = 0; idx < l_array_operatori.size(); idx++)
                                if (l_array_operatori.get(idx).ID_Operatore == Utils.getIdOperatore(InizioLavoro.this.context)) {
                                    index = idx;
                                    // Setting idx to the size ends the loop, so only the first
                                    // match is used.
                                    idx = l_array_operatori.size();
                                }

                            // the current operator goes first in the list
                            if (index >= 0) {
                                Operatore op = l_array_operatori.get(index);
                                l_array_operatori.remove(index);
                                l_array_operatori.add(0, op);
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Operatori");

                            final ListView list = new ListView(context);
                            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                            list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, l_array_operatori));

                            // After the move the current operator is at position 0, so it starts
                            // checked. Nothing is checked when it was not found.
                            if (index >= 0)
                                list.setItemChecked(0, true);

                            builder.setView(list);

                            builder.setNegativeButton(context.getString(R.string.common_cancel),
                                    (dialog, id) -> dialog.dismiss());

                            builder.setPositiveButton(context.getString(R.string.common_ok),
                                    (dialog, id) -> {
                                        for (int idx = 0; idx < list.getCount(); idx++)
                                            if (list.isItemChecked(idx)) {
                                                Operatore op1 = (Operatore) list.getItemAtPosition(idx);
                                                // Checked IDs are appended with a trailing
                                                // separator, so operators 3 and 7 give "3;7;". When
                                                // nothing is checked the value stays empty.
                                                id_operatori += op1.ID_Operatore + ";";
                                            }

                                        // dialog_op is assigned in the posted runnable before
                                        // show(), so it is set by the time a button can be
                                        // pressed.
                                        dialog_op.dismiss();
                                        step3();
                                    });

                            // Not cancelable, so only the buttons close it, and only OK goes on to
                            // step3.
                            builder.setCancelable(false);

                            handler.post(() -> {
                                dialog_op = builder.create();
                                dialog_op.show();
                            });
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        } finally {
                            handler.post(() -> progress.cancel());
                        }
                    }
                }.start();
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }

        private void step3() {
            try {
                // Coordinate is expected as "lat,lon", for example "45.1,9.2". Without a comma the
                // chain stops with a toast. A non-numeric part throws and is handled below.
                if (p_chiamata.Coordinate.contains(",")) {
                    Location stazione = new Location("EVO");
                    stazione.setLatitude(Double.parseDouble(p_chiamata.Coordinate.split(",")[0]));
                    stazione.setLongitude(Double.parseDouble(p_chiamata.Coordinate.split(",")[1]));
                    loc_cliente = stazione;

                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                    // The start time is taken here, before any later dialog, so it is the time of
                    // this step, not the time of the upload.
                    dataora = sdf.format(System.currentTimeMillis());

                    step4();
                } else
                    Utils.toastLong(context, handler, context.getString(R.string.man_call_no_position));
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }

        private void step4() {
            try {
                if (Utils.getPreference(context).getBoolean("manutenzioni_inizio_lavorazione", false)) {
                    new Thread("inizioLavoroC") {
                        ProgressDialog progress;

                        @Override
                        public void run() {
                            try {
                                handler.post(() -> progress = ProgressDialog.show(context, "",
                                        context.getString(R.string.man_ongoing_proc_loading)));
                                ArrayList<Lavorazione> l_array = null;
                                if (p_chiamata.offline)
                                    l_array = Utils.getLavorazioniOffline(context);
                                else {
                                    Hashtable<String, Object> table = ws.LAVORAZIONI_GET_LAVORAZIONI();
                                    if (table.containsKey("Lavorazioni"))
                                        l_array = (ArrayList<Lavorazione>) table.get("Lavorazioni");
                                }

                                // A missing or empty list shows no dialog, so step5 is never
                                // reached and the chain ends after the progress is closed.
                                if (l_array != null && l_array.size() > 0) {
                                    final String[] items1 = new String[l_array.size()];
                                    final int[] ids = new int[l_array.size()];

                                    for (int id = 0; id < l_array.size(); id++) {
                                        ids[id] = l_array.get(id).ID;
                                        items1[id] = l_array.get(id).Descrizione;
                                    }

                                    handler.post(() -> {
                                        AlertDialog.Builder Dialog = new AlertDialog.Builder(context);
                                        Dialog.setCancelable(true);
                                        Dialog.setTitle(context.getString(R.string.common_process));
                                        Dialog.setItems(items1, (dialog, which) -> {
                                            dialog.dismiss();
                                            // which indexes items1, and ids is filled in the same
                                            // order, so it gives the matching ID.
                                            id_lavorazione = ids[which];
                                            step5();
                                        });

                                        // This button only dismisses, as does Back, since the
                                        // dialog is cancelable; step5 runs only when an item is
                                        // picked.
                                        Dialog.setPositiveButton(context.getString(R.string.common_cancel),
                                                (dialog, id) -> dialog.dismiss());
                                        AlertDialog alert = Dialog.create();
                                        alert.show();
                                    });
                                }
                            } catch (Exception ex) {
                                Utils.gestioneEccezioni(context, ex);
                            } finally {
                                handler.post(() -> progress.cancel());
                            }
                        }
                    }.start();
                } else
                    step5();
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }

        private void step5() {
            try {
                new Thread("inizioLavoro") {
                    ProgressDialog progress;

                    @Override
                    public void run() {
                        try {
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_ongoing_start_job)));

                            // Offline calls skip the network check and go straight to the service
                            // call.
                            if (!Utils.checkNetwork(context) && !p_chiamata.offline)
                                Utils.genericAlert(context, handler, context.getString(R.string.man_start_job), context.getString(R.string.common_no_internet));
                            else {
                                // Defaults used when there is no fix: zero distance and accuracy,
                                // coordinates "0", and nav_offline true.
                                int distanza = 0;
                                int accuratezza = 0;
                                String lat = "0";
                                String lon = "0";
                                boolean nav_offline = true;

                                if (lastKnownLocationFix != null) {
                                    // distanceTo gives meters as a float; the cast truncates, so
                                    // 12.9 m is sent as 12.
                                    distanza = (int) loc_cliente.distanceTo(lastKnownLocationFix);
                                    accuratezza = (int) lastKnownLocationFix.getAccuracy();
                                    lat = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLatitude()));
                                    lon = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLongitude()));
                                    nav_offline = false;
                                }

                                String result = ws.CHIAMATE_SET_INIZIO(p_chiamata.ID_Chiamata, dataora, "", nav_offline,
                                        distanza, accuratezza, 0, lat, lon, id_operatori, id_lavorazione, p_chiamata.offline);

                                // Only an exact "OK" counts as success. The callback then runs on
                                // this worker thread, not on the main thread.
                                if (result.equals("OK")) {
                                    if (callback != null)
                                        callback.run();
                                } else {
                                    // For an offline call, any other result is queued in the local
                                    // database. The call is also marked Stato 2 locally with the
                                    // chosen start data, so the callback still runs.
                                    if (p_chiamata.offline) {
                                        DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(result, p_chiamata.ID_Chiamata, 0);
                                        p_chiamata.Stato = 2;
                                        p_chiamata.data_inizio = dataora;
                                        p_chiamata.ID_lavorazione = id_lavorazione;
                                        p_chiamata.mancato_intervento = false;
                                        DatabaseHelper.getInstance(context).updateChiamataOffline(p_chiamata);
                                        if (callback != null)
                                            callback.run();
                                    } else
                                        Utils.genericAlert(context, handler, context.getString(R.string.man_start_job), result);
                                }
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        } finally {
                            handler.post(() -> progress.cancel());
                        }
                    }
                }.start();
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }
    }
}
