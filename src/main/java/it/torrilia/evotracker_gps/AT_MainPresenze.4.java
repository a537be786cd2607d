package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import it.torrilia.type.Presenza;
import it.torrilia.type.StatoIndennitaMensa;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AT_MainPresenze extends AppCompatActivity {
    private DatabaseHelper databaseHelper;
    /**
     * These static fields belong to the class, not the instance. Their values outlive a recreated
     * activity and are shared with any other instance.
     */
    private static String g_coordinate = "";
    private static int g_loc_precisione = 0;
    private static int g_loc_time_invalid = 0;
    private static Presenza g_presenza;
    private static int g_richiesta_ristorante = 0;
    private Button btn_ubicazione;
    private Context context;
    Location lastKnownLocationFix;
    String lastPhotoPath;
    private final Handler handler = new OwnHandler(this);
    private ProgressDialog progress = null;
    SharedPreferences preference = null;
    public boolean ESPORTA_INIZIO = false;
    /**
     * -1 means no operator has passed the green pass check. Any value of 0 or less is treated the
     * same way.
     */
    private int greenPassValidatedOperatorId = -1;
    /**
     * Time window, in hours, passed to isLastPresenzaEntroOre when deciding whether an earlier
     * presenza still covers the green pass check.
     */
    private int getCheckOreValiditaGreenPass = 12;
    private boolean memorizzaIdRapportinoUscita = false;

    /**
     * Builds the dialog on the handler. On confirm, each checked toggle adds its letter A–H for
     * its side. For example, SX_A and SX_C checked give "A,C", and no toggle checked gives an
     * empty string.
     */
    private void SpondeClick() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MaterialAlertDialogBuilder dialog2 = new MaterialAlertDialogBuilder(context);
                    dialog2.setCancelable(false);
                    LayoutInflater inflater2 = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout2 = inflater2.inflate(R.layout.presenze_sponde, null);
                    dialog2.setTitle("SPONDE");
                    dialog2.setView(layout2);
                    dialog2.setPositiveButton("Conferma", (di, which) -> {
                        di.dismiss();
                        // The views are read from the dismissed dialog. They stay inflated, so
                        // their checked states can still be read.
                        AlertDialog ad = (AlertDialog) di;
                        Spinner intervento = ad.findViewById(R.id.list_intervento);
                        ToggleButton t_sx = ad.findViewById(R.id.SX_A);
                        ToggleButton t_sx2 = ad.findViewById(R.id.SX_B);
                        ToggleButton t_sx3 = ad.findViewById(R.id.SX_C);
                        ToggleButton t_sx4 = ad.findViewById(R.id.SX_D);
                        ToggleButton t_sx5 = ad.findViewById(R.id.SX_E);
                        ToggleButton t_sx6 = ad.findViewById(R.id.SX_F);
                        ToggleButton t_sx7 = ad.findViewById(R.id.SX_G);
                        ToggleButton t_sx8 = ad.findViewById(R.id.SX_H);
                        ArrayList<String> sx = new ArrayList<>();
                        if (t_sx.isChecked()) {
                            sx.add("A");
                        }
                        if (t_sx2.isChecked()) {
                            sx.add("B");
                        }
                        if (t_sx3.isChecked()) {
                            sx.add("C");
                        }
                        if (t_sx4.isChecked()) {
                            sx.add("D");
                        }
                        if (t_sx5.isChecked()) {
                            sx.add("E");
                        }
                        if (t_sx6.isChecked()) {
                            sx.add("F");
                        }
                        if (t_sx7.isChecked()) {
                            sx.add("G");
                        }
                        if (t_sx8.isChecked()) {
                            sx.add("H");
                        }
                        ToggleButton t_dx = ad.findViewById(R.id.DX_A);
                        ToggleButton t_dx2 = ad.findViewById(R.id.DX_B);
                        ToggleButton t_dx3 = ad.findViewById(R.id.DX_C);
                        ToggleButton t_dx4 = ad.findViewById(R.id.DX_D);
                        ToggleButton t_dx5 = ad.findViewById(R.id.DX_E);
                        ToggleButton t_dx6 = ad.findViewById(R.id.DX_F);
                        ToggleButton t_dx7 = ad.findViewById(R.id.DX_G);
                        ToggleButton t_dx8 = ad.findViewById(R.id.DX_H);
                        ArrayList<String> dx = new ArrayList<>();
                        if (t_dx.isChecked()) {
                            dx.add("A");
                        }
                        if (t_dx2.isChecked()) {
                            dx.add("B");
                        }
                        if (t_dx3.isChecked()) {
                            dx.add("C");
                        }
                        if (t_dx4.isChecked()) {
                            dx.add("D");
                        }
                        if (t_dx5.isChecked()) {
                            dx.add("E");
                        }
                        if (t_dx6.isChecked()) {
                            dx.add("F");
                        }
                        if (t_dx7.isChecked()) {
                            dx.add("G");
                        }
                        if (t_dx8.isChecked()) {
                            dx.add("H");
                        }
                        // The right side (dx) is passed first, then the left side (sx), then the
                        // selected intervento.
                        setSponde(TextUtils.join(",", dx.toArray()), TextUtils.join(",", sx.toArray()), intervento.getSelectedItem().toString());
                        checkEnableEntrataUscita();
                    });
                    dialog2.setNegativeButton("Annulla", (di, which) -> di.dismiss());

                    dialog2.create().show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        });
    }

    /**
     * With pres_op_mod_GreenPass on, an entrance needs either a green pass check in this session
     * for the same operator, or a previous presenza within getCheckOreValiditaGreenPass hours.
     * Otherwise the operator is asked to validate again through OperatoreClick(5).
     */
    private void EntrataClick() {
        try {
            if (preference.getBoolean("pres_op_mod_GreenPass", false)) {
                if (greenPassValidatedOperatorId <= 0 && !databaseHelper.isLastPresenzaEntroOre(g_presenza.ID_OPERATORE, g_presenza.ID_UBICAZIONE, g_presenza.ID_DISPOSITIVO, getCheckOreValiditaGreenPass)) {
                    // OPERATORE NON CONTROLLATO COME GREEN PASS (SE ANCHE LA VALIDITÀ DELLA GIORNATA)
                    OperatoreClick(5);
                    return;
                }
                if (greenPassValidatedOperatorId > 0 && greenPassValidatedOperatorId != g_presenza.ID_OPERATORE) {
                    OperatoreClick(5);
                    return;
                }
                // This is true only when a check happened in this session. An entrance allowed
                // through a recent presenza is stored with false.
                g_presenza.GREEN_PASS_CHECKED = greenPassValidatedOperatorId > 0;
            }

            // Code passed to InserisciPresenza: 1 is entrance, 2 is exit, 3 is pause start and 4
            // is pause end.
            if (InserisciPresenza(1)) {
                // The message follows the record kind: ESPORTA first, then a lavorazione when
                // ID_LAVORAZIONE is above 0, otherwise a plain timbratura.
                if (g_presenza.ESPORTA == true) {
                    Utils.toastLong(context, handler, "Entrata inserita");
                } else if (g_presenza.ID_LAVORAZIONE > 0) {
                    Utils.toastLong(context, handler, "Lavorazione inserita");
                } else {
                    Utils.toastLong(context, handler, "Timbratura inserita");
                }
                ResetCampi();

                Utils.playSound(context, handler, R.raw.beep_2);
            } else Utils.toastShort(context, handler, "Errore nell'inserimento");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void UscitaClick() {
        try {
            if (InserisciPresenza(2)) {
                if (g_presenza.ESPORTA == true) Utils.toastLong(context, handler, "Uscita inserita");
                else if (g_presenza.ID_LAVORAZIONE > 0)
                    Utils.toastLong(context, handler, "Lavorazione inserita");
                else Utils.toastLong(context, handler, "Timbratura inserita");

                // The meal allowance is offered only after a successful exit, only when
                // pres_indennita_mensa is on, and only if the operator has none for today yet.
                if (Utils.getBooleanPreference(context, "pres_indennita_mensa")) {
                    if (!databaseHelper.getIndennitaMensaGiorno(g_presenza.ID_OPERATORE)) {

                        if (Utils.getBooleanPreference(context, "attiva_orario_indennita")) {
                            String orario_inizio = Utils.getStringPreference(context, "orario_inizio_indennita");
                            String orario_fine = Utils.getStringPreference(context, "orario_fine_indennita");
                            // Both limits must be HH:mm. The current time must fall strictly
                            // between them on today's date. For example, with 12:00 and 14:30,
                            // 13:15 asks for the allowance and 15:00 does not. If the end is
                            // earlier than the start, the condition never holds.
                            if (orario_inizio.contains(":") && orario_fine.contains(":")) {
                                String[] inizio = orario_inizio.split(":");
                                String[] fine = orario_fine.split(":");
                                Date dataAttuale = new Date();
                                Date dataInizio = new Date();
                                dataInizio.setHours(Integer.parseInt(inizio[0]));
                                dataInizio.setMinutes(Integer.parseInt(inizio[1]));
                                Date dataFine = new Date();
                                dataFine.setHours(Integer.parseInt(fine[0]));
                                dataFine.setMinutes(Integer.parseInt(fine[1]));
                                if (dataAttuale.after(dataInizio) && dataAttuale.before(dataFine)) {
                                    verificaIndennitaMensa();
                                }
                            } else {
                                Utils.genericAlert(context, handler, "INDENNITA DI MENSA", "Non sono stati impostati gli orari limite per la richiesta di indennità.\nContattare l'ufficio.");
                            }
                        } else {
                            verificaIndennitaMensa();
                        }
                    }
                }


                ResetCampi();

                Utils.playSound(context, handler, R.raw.beep_2);
                // A second beep 250 ms after the first marks an exit with two beeps, where every
                // other action plays one.
                handler.postDelayed(() -> Utils.playSound(context, handler, R.raw.beep_2), 250);
            } else {
                // When memorizzaIdRapportinoUscita is set, a failed exit returns without the error
                // toast.
                if ((memorizzaIdRapportinoUscita)) {


                    return;

                }
                Utils.toastShort(context, handler, "Errore nell'inserimento");
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void verificaIndennitaMensa() {
        try {
            // The object is created only for the work its constructor does. The reference is not
            // kept.
            new richiestaIndennitaMensa(context, handler, lastKnownLocationFix, g_presenza.ID_OPERATORE);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * A GPS fix is required before either restaurant flow. g_richiesta_ristorante picks the flow:
     * 4 asks for confirmation, 5 asks for a receipt photo, and any other value shows nothing.
     */
    private void ristorante() {

        if (lastKnownLocationFix == null) {
            Utils.genericAlert(context, handler, "Indennita di mensa", "Devi avere una posizione GPS valida per completare la richiesta.");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (g_richiesta_ristorante) {
                    case 4:
                        MaterialAlertDialogBuilder dialog2 = new MaterialAlertDialogBuilder(context);
                        dialog2.setTitle("Ristorante convenzionato");
                        dialog2.setCancelable(false);
                        dialog2.setMessage("Confermi di essere vicino al ristorante convenzionato?");
                        dialog2.setPositiveButton("Conferma", (di, which) -> {
                            try {
                                // Type 8 is stored with no anomalies and an amount of 0.
                                inserisciRichiestaRistorante(8, "", 0f);
                                di.dismiss();
                            } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                            }
                        });
                        dialog2.setNegativeButton("Annulla", (di, which) -> {
                            di.dismiss();
                        });

                        dialog2.create().show();
                        break;
                    case 5:
                        MaterialAlertDialogBuilder dialog4 = new MaterialAlertDialogBuilder(context);
                        dialog4.setTitle("Piè di lista");
                        dialog4.setCancelable(false);
                        dialog4.setMessage("Scatta una foto allo scontrino fiscale del ristorante per completare la richiesta di indennità");
                        dialog4.setPositiveButton("Scatta foto", (di, which) -> {
                            // Request code 5 ties the photo result back to this flow. The file
                            // path is kept in lastPhotoPath for when the result arrives.
                            lastPhotoPath = Utils.scattaFoto(context, 5);
                        });
                        dialog4.setNegativeButton("Annulla", (di, which) -> {
                            di.dismiss();
                        });

                        dialog4.create().show();
                        break;
                }
            }
        });
    }

    private void annullaRichiestaRistorante() {
        g_richiesta_ristorante = 0;
        checkEnableEntrataUscita();
    }

    /**
     * Stores a record with the same coordinates, GPS precision and time-validity values as a
     * presenza, stamped with the current time as dd/MM/yyyy HH:mm:ss. A successful insert resets
     * g_richiesta_ristorante to 0. A failed one leaves it unchanged, so the request can be
     * repeated.
     */
    private void inserisciRichiestaRistorante(int tipoInserimento, String anomalie, float importo) {
        try {
            boolean res = false;
            res = databaseHelper.inserisciPresenza(
                    tipoInserimento,
                    new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()),
                    0,
                    g_presenza.ID_OPERATORE,
                    0,
                    "",
                    g_presenza.DESC_OPERATORE,
                    "",
                    g_coordinate,
                    false,
                    g_loc_precisione,
                    g_loc_time_invalid,
                    0,
                    "",
                    0f,
                    Utils.getIdDispositivo(context),
                    "",
                    0,
                    false,
                    "", "", "",
                    0f, anomalie, importo);
            if (res == true) {
                Utils.toastShort(context, handler, "Presenza al ristorante confermata");
                annullaRichiestaRistorante();
            } else {
                Utils.toastShort(context, handler, "Errore nell'inserimento del record");
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void inizioPausaClick() {
        try {
            if (InserisciPresenza(3)) {
                Utils.toastLong(context, handler, "Inizio Pausa inserita");
                ResetCampi();

                Utils.playSound(context, handler, R.raw.beep_2);
            } else Utils.toastShort(context, handler, "Errore nell'inserimento");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void finePausaClick() {
        try {
            if (InserisciPresenza(4)) {
                Utils.toastLong(context, handler, "Fine Pausa inserita");

                ResetCampi();

                Utils.playSound(context, handler, R.raw.beep_2);
            } else Utils.toastShort(context, handler, "Errore nell'inserimento");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * The editor opens with the current note. "Resetta note" stores an empty note. getWindow is
     * called after show, when the dialog window exists, to force the keyboard open.
     */
    private void noteClick() {
        try {
            handler.post(new Runnable() {
                AlertDialog dialog_note;

                @Override
                public void run() {
                    try {
                        MaterialAlertDialogBuilder dialog_note_bld = new MaterialAlertDialogBuilder(context);
                        dialog_note_bld.setTitle("Note");
                        EditText input = new EditText(context);
                        input.setHint("Inserire testo...");
                        input.setText(g_presenza.NOTE);
                        input.setLines(4);
                        input.setGravity(Gravity.TOP);
                        dialog_note_bld.setView(input);
                        dialog_note_bld.setNegativeButton("Annulla", (di, which) -> di.dismiss());
                        dialog_note_bld.setPositiveButton("Ok", (di, which) -> {
                            setNote(input.getText().toString());
                            di.dismiss();
                        });
                        dialog_note_bld.setNeutralButton("Resetta note", (di, which) -> {
                            setNote("");
                            di.dismiss();
                        });
                        dialog_note_bld.setCancelable(false);
                        dialog_note = dialog_note_bld.create();
                        dialog_note.show();
                        dialog_note.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                }
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Request code 6 identifies the speech result. Only one Italian result is requested.
     */
    private void noteVocaliClick() {
        try {
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Inserimento note");
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);   // mi aspetto una sola frase
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT");
            startActivityForResult(i, 6);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void altroClick() {
        try {
            handler.post(new Runnable() {
                String[] options;
                Integer[] events;
                String entrata_label = "Entrata";
                String uscita_label = "Uscita";

                @Override
                public void run() {
                    // Opening this menu with pres_chiudi_precedente on sets ESPORTA_INIZIO to
                    // true. This method only sets it and never clears it.
                    if (preference.getBoolean("pres_chiudi_precedente", false)) {
                        entrata_label = "Inizio presenza";
                        ESPORTA_INIZIO = true;
                        uscita_label = "Fine presenza";

                    } else {
                        if (g_presenza.TIPO_PRESENZA == 1) {
                            entrata_label = "Inizio lavorazione";
                            uscita_label = "Fine lavorazione";
                        } else {
                            uscita_label = "Uscita";
                        }
                    }
                    ArrayList<String> opzioni = new ArrayList<>();
                    opzioni.add(entrata_label);
                    opzioni.add(uscita_label);
                    if (preference.getBoolean("pres_abilita_pausa", false)) {
                        opzioni.add("Pausa");
                        opzioni.add("Ripresa");
                    }
                    opzioni.add("Inserisci note");
                    opzioni.add("Verifica distanza sede");
                    options = new String[opzioni.size()];
                    opzioni.toArray(options);

                    ArrayList<Integer> evt = new ArrayList<>();
                    evt.add(1);
                    evt.add(2);
                    if (preference.getBoolean("pres_abilita_pausa", false)) {
                        evt.add(3);
                        evt.add(4);
                    }
                    evt.add(5);
                    evt.add(7);
                    events = new Integer[evt.size()];
                    evt.toArray(events);

                    MaterialAlertDialogBuilder dialog_note_bld = new MaterialAlertDialogBuilder(context);
                    dialog_note_bld.setTitle("Azioni");
                    dialog_note_bld.setCancelable(true);


                    // which is a position in options, and events[which] gives the action code.
                    // Both lists are built in the same order with the same pause condition, so
                    // they must change together. A label added to one list without its code in the
                    // other shifts every action after it.
                    dialog_note_bld.setItems(options, (di, which) -> {
                        di.dismiss();
                        // events only holds 1, 2, 3, 4, 5 and 7, so case 6 runs only if 6 is added
                        // to evt.
                        switch (events[which]) {
                            case 1:
                                EntrataClick();
                                break;
                            case 2:
                                UscitaClick();
                                break;
                            case 3:
                                inizioPausaClick();
                                break;
                            case 4:
                                finePausaClick();
                                break;
                            case 5:
                                noteClick();
                                break;
                            case 6:
                                ristorante();
                                break;
                            case 7:
                                verificaDistanzaSede();
                                break;
                        }
                    });
                    dialog_note_bld.setPositiveButton("Annulla", (di, which) -> di.dismiss());

                    dialog_note_bld.create().show();
                }
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * This needs a selected operator (ID_OPERATORE other than 0) and a GPS fix, because it sends
     * the operator and the fix coordinates to the web service.
     */
    private void verificaDistanzaSede() {
        if (g_presenza.ID_OPERATORE == 0) {
            Utils.genericAlert(context, handler, "ATTENZIONE", "Per verificare la distanza dalla sede è necessario selezionare l'operatore", () -> {
            });
            return;
        }
        if (lastKnownLocationFix == null) {
            Utils.genericAlert(context, handler, "ATTENZIONE", "Per verificare la distanza dalla sede è necessario un segnale GPS valido", () -> {
            });
            return;
        }
        
        // The request runs off the UI thread, and the progress dialog is shown and cancelled
        // through runOnUiThread. Both posts go to the same UI queue in order, so show always runs
        // before cancel. context must be an Activity for these casts.
        new Thread("verificaDistanzaSede") {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(() -> {
                    progress = ProgressDialog.show(context, "", "Richiesta in corso...");
                });
                try {
                    if (Utils.checkNetwork(context)) {
                        EvoWebService evoWebService = new EvoWebService(context);
                        StatoIndennitaMensa stato = evoWebService.CHIAMATE_CALCOLO_INDENNITA_2(g_presenza.ID_OPERATORE, String.valueOf(lastKnownLocationFix.getLatitude()), String.valueOf(lastKnownLocationFix.getLongitude()));
                        // A Stato of -99 and a missing connection or exception each offer a retry
                        // that calls this method again from the start. The operator and GPS checks
                        // are repeated and a new progress dialog is shown.
                        if (stato.Stato == -99) {
                            Utils.genericAlert(context, handler, "ATTENZIONE", stato.Messaggio + "\nRiprovare?", () -> verificaDistanzaSede());
                        } else {
                            Utils.genericAlert(context, handler, "Distanza sede", stato.Messaggio, () -> {
                            });
                        }
                    } else {
                        Utils.genericAlert(context, handler, "ATTENZIONE", "Connessione dati assente.\nRiprovare?", () -> verificaDistanzaSede());
                    }
                } catch (Exception e) {
                    Utils.genericAlert(context, handler, "ATTENZIONE", e.getMessage() + "\nRiprovare?", () -> verificaDistanzaSede());
                }
                ((Activity) context).runOnUiThread(() -> {
                    progress.cancel();
                });
            }
        }.start();
    }

    /**
     * When pres_ub_Minuti is -1, the chosen location is also saved as the default id and
     * description.
     */
    private void setUbicazione(int id_ubicazione, String desc_ubicazione) {
        try {
            g_presenza.ID_UBICAZIONE = id_ubicazione;
            g_presenza.DESC_UBICAZIONE = desc_ubicazione;
            btn_ubicazione.setText(desc_ubicazione);
            checkEnableEntrataUscita();
            checkUbicazioneTimeout();

            if (preference.getInt("pres_ub_Minuti", 0) == -1) {
                SharedPreferences.Editor editor = preference.edit();
                editor.putInt("pres_ub_default_id", id_ubicazione);
                editor.putString("pres_ub_default_desc", desc_ubicazione);
                editor.apply();
            }
            Utils.playSound(context, handler, R.raw.beep_evokey_2);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * TIPO_PRESENZA becomes 1 only when pres_attivita_lavorazione is on and the id is above 0.
     * This turns the action labels into "Inizio/Fine lavorazione".
     */
    private void setLavorazione(int id_lavorazione, String desc_lavorazione) {
        try {
            g_presenza.ID_LAVORAZIONE = id_lavorazione;
            g_presenza.DESC_LAVORAZIONE = desc_lavorazione;
            if (preference.getBoolean("pres_attivita_lavorazione", false) && id_lavorazione > 0)
                g_presenza.TIPO_PRESENZA = 1;
            else g_presenza.TIPO_PRESENZA = 0;
            updateLavorazione();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

}
