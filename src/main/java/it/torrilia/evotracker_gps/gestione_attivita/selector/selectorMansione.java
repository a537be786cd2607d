/*
 * Lets the user pick a mansione from a list fetched by EvoWebService and stores its ID in the
 * static GestioneAttivitaActivity.idMansione. selezionaMansione starts a background thread that
 * shows a progress dialog, loads the list and, when it is not empty, builds a dialog around a
 * ListView; dialog work is handed to the UI thread with runOnUiThread or the handler. The context
 * must be a GestioneAttivitaActivity, as every UI call casts it.
 */
package it.torrilia.evotracker_gps.gestione_attivita.selector;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.ListView;

import it.torrilia.evotracker_gps.CustomAdapters;
import it.torrilia.evotracker_gps.EvoWebService;
import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.evotracker_gps.gestione_attivita.GestioneAttivitaActivity;
import it.torrilia.type.Mansione;

import java.util.ArrayList;

public class selectorMansione {
    public static void selezionaMansione(Context context, Handler handler) {
        try {
                // The web call runs off the UI thread; only dialog work is sent back to it.
                Thread t = new Thread() {
                    ProgressDialog progress;
                    AlertDialog alertdialog;
                    ArrayList<Mansione> l_array = new ArrayList<Mansione>();

                    public void run() {
                        try {
                            try {
                                ((GestioneAttivitaActivity) context).runOnUiThread(() -> progress = ProgressDialog.show(context,"",context.getString(R.string.txt_caricamento)));

                                EvoWebService evoWebService = new EvoWebService(context);

                                //region Estraggo l'elenco delle mansioni abilitate per l'operatore
                                l_array=evoWebService.MANSIONI_GET();
                                //endregion

                                //region Se ho effettivamente mansioni disponibili per l'operatore, visualizzo l'elenco per effettuare una selezione
                                if(l_array.size()>0) {
                                    ListView listView = new ListView(context);
                                    listView.setAdapter(new CustomAdapters.MansioniAdapter(context, l_array));

                                    AlertDialog.Builder alertmov;
                                    alertmov = new AlertDialog.Builder(context);
                                    alertmov.setTitle(context.getString(R.string.menu_seleziona_mansione));
                                    alertmov.setView(listView);

                                    alertmov.setPositiveButton(context.getString(R.string.lbl_nessuna_mansione), (dialog, which) -> {
                                        handler.post(() -> {
                                            // Choosing no mansione stores 0.
                                            GestioneAttivitaActivity.idMansione = 0;
                                            alertdialog.dismiss();
                                        });
                                    });

                                    alertmov.setNegativeButton(context.getString(R.string.txt_annulla),
                                            (dialog, which) -> dialog.dismiss());

                                    ((GestioneAttivitaActivity) context).runOnUiThread(() -> {
                                        alertdialog = alertmov.create();
                                        alertdialog.show();
                                    });

                                    listView.setOnItemClickListener((parent, view, position, id) -> {
                                        Mansione mansione = (Mansione) parent.getItemAtPosition(position);
                                        // Picking a row stores its ID and closes the dialog
                                        // through the handler.
                                        GestioneAttivitaActivity.idMansione = mansione.ID;
                                        handler.post(() -> alertdialog.dismiss());
                                    });
                                }else {
                                    Utils.toastShort(context, handler, context.getString(R.string.lbl_nessuna_mansione_disp));
                                    // Returning still runs finally, so the progress dialog is
                                    // closed.
                                    return;
                                }
                                //endregion
                            } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                                Utils.toastShort(context, handler, context.getString(R.string.txt_alert_toast_eccezione));
                            }
                        } finally {
                            ((GestioneAttivitaActivity) context).runOnUiThread(() -> progress.cancel());
                        }
                    }
                };
                t.start();
        } catch (Exception e){
            Utils.gestioneEccezioni(context, e);
            Utils.toastShort(context,handler,context.getString(R.string.txt_alert_toast_eccezione));
        }
    }
}
