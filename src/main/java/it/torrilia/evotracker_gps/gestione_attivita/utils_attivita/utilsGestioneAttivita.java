package it.torrilia.evotracker_gps.gestione_attivita.utils_attivita;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import it.torrilia.evotracker_gps.DatabaseHelper;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.evotracker_gps.gestione_attivita.GestioneAttivitaActivity;

/* Metodo classe per raggruppare le funzioni per la form delle attività */
public class utilsGestioneAttivita {

    // tempo di visualizzazione dell'avviso di attività salvata
    private static final int ALERT_VIEW_INTERVAL = 2000;

    // Metodo per avvisare dell'avvenuta modifica o creazione di attività
    public static void alertSalvaAttivita(String messaggio, Context context, Handler han) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setMessage(messaggio);
        han.removeCallbacks(dismissDialogRunnable);
        if(GestioneAttivitaActivity.dialogAttivitaSalvata != null && GestioneAttivitaActivity.dialogAttivitaSalvata.isShowing()) {
            GestioneAttivitaActivity.dialogAttivitaSalvata.dismiss();
        }
        // The dialog is kept in a static field so the delayed runnable can reach it without a
        // reference.
        GestioneAttivitaActivity.dialogAttivitaSalvata = builder.create();
        GestioneAttivitaActivity.dialogAttivitaSalvata.show();
        // The dialog closes by itself after ALERT_VIEW_INTERVAL ms (2 s) through the caller's
        // handler.
        han.postDelayed(dismissDialogRunnable, ALERT_VIEW_INTERVAL);
    }

    // Metodo per chiudere il dialog di avvenuta modifica o creazione di attività
    public static final Runnable dismissDialogRunnable = () -> GestioneAttivitaActivity.dialogAttivitaSalvata.dismiss();

    // Metodo per verificare la presenza dei dati fondamentali per il completamento della form di nuove o da modificare attività
    public static void checkDati(Context con, boolean checkAttivitaInEsecuzione) {
        DatabaseHelper db = DatabaseHelper.getInstance(con);
        // Lookup tables are downloaded only when the local copy is empty, so filled tables are
        // never refreshed here.
        if(db.getNumeroLavorazioni() == 0) {
            Utils.updateLavorazioniDbProgress(con);
        }
        if(db.getNumeroDispositivi() == 0) {
            Utils.updateMezziDbProgress(con);
        }

        // check se sia in esecuzione un'altra attività quindi vada avviato subito il timer di completamento
        if(checkAttivitaInEsecuzione) {
            // The completion timer starts only if the caller asks for it and the operator has an
            // activity running.
            if(db.checkAttivitaEsecuzione(Utils.getIdOperatore(con))) {
                Utils.avviaTimerTerminaAttivita(con);
            }
        }
    }

    // Metodo per impostare il contenuto del modale in base allo stato dell'attività
    public static void setModaleAttivitaStato(int stato, boolean isCreated, LinearLayout linearLayoutFieldsMsg,
                                              LinearLayout linearLayoutFirst, LinearLayout linearLayoutSecond, LinearLayout linearLayoutThird) {
        // stato 2 con attività creata: messaggio visibile e layout disabilitati
        if(stato == GestioneAttivitaActivity.STATO_ESECUZIONE && isCreated)
        {
            linearLayoutFieldsMsg.setVisibility(View.VISIBLE);
            linearLayoutFirst.setEnabled(false);
            linearLayoutSecond.setEnabled(false);
            linearLayoutThird.setVisibility(View.GONE);
        }
        // stato 3: messaggio nascosto e layout abilitati
        else if(stato == GestioneAttivitaActivity.STATO_TERMINATA) {
            // Hidden only if currently visible; the layout is left as it is when already GONE or
            // INVISIBLE.
            if(linearLayoutFieldsMsg.getVisibility() == View.VISIBLE) {
                linearLayoutFieldsMsg.setVisibility(View.GONE);
            }
            linearLayoutFirst.setEnabled(true);
            linearLayoutSecond.setEnabled(true);
            linearLayoutThird.setVisibility(View.VISIBLE);
        }
        // negli altri casi messaggio nascosto e layout disabilitati
        else {
            // This branch also covers stato 2 when isCreated is false.
            if(linearLayoutFieldsMsg.getVisibility() == View.VISIBLE) {
                linearLayoutFieldsMsg.setVisibility(View.GONE);
            }
            linearLayoutFirst.setEnabled(false);
            linearLayoutSecond.setEnabled(false);
            linearLayoutThird.setVisibility(View.GONE);
        }
    }
}
