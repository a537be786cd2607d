package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Presenza;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AT_MainPresenze extends AppCompatActivity {

    private final Handler handler = new OwnHandler(this);

    private DatabaseHelper databaseHelper;
    private Context context;

    public boolean ESPORTA_INIZIO = false;
    public boolean ESPORTA_FINE = false;

    private boolean g_veicolo_selezionato = false;

    private boolean g_avviso_utilizzatore_mezzi_visualizzato = false;

    /**
     * Static, so these values are shared by every instance of this activity.
     */
    private static int g_richiesta_ristorante;
    private static int g_loc_precisione;
    private static int g_loc_time_invalid;
    private static String g_coordinate = "";


    private static Presenza g_presenza;

    Presenza last_pres = null;
    SharedPreferences preference;

    boolean impostazioni = false;

    private LinearLayout ll_1;
    private Button btn_ubicazione;

    /**
     * True while an exit report created at 209 is awaiting its id.
     */
    private boolean memorizzaIdRapportinoUscita = false;
    private int idRapportinoUscita = 0;


    /**
     * Applies the stored default location only when pres_ub_Minuti is -1. The row is hidden only
     * when hiding is enabled and a nonzero default exists, so the user can still choose one. With
     * no default, the automatic search is tried.
     */
    private void checkUbicazioneDefault() {
        try {
            if(preference.getInt("pres_ub_Minuti",0) == -1)
            {
                g_presenza.ID_UBICAZIONE = preference.getInt("pres_ub_default_id",0);
                g_presenza.DESC_UBICAZIONE = preference.getString("pres_ub_default_desc","");
                // The button falls back to "Selezionare..." while DESC_UBICAZIONE falls back to an
                // empty string.
                btn_ubicazione.setText(preference.getString("pres_ub_default_desc","Selezionare..."));
                ll_1.setVisibility(View.VISIBLE);
                if(preference.getBoolean("pres_nascondi_ub",false) && g_presenza.ID_UBICAZIONE != 0)
                    ll_1.setVisibility(View.GONE);
                if (g_presenza.ID_UBICAZIONE == 0)
                {
                    checkRicercaUbicazioneAutomatica();
                }
            }
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /** DIALOG UTENTE **/
    private void ImpostazioniClick() {
        try {
            // Posted so the dialog is built when the handler runs the task.
            handler.post(() -> {
                MaterialAlertDialogBuilder alert_pwd = new MaterialAlertDialogBuilder(context);
                alert_pwd.setTitle("Impostazioni");
                alert_pwd.setMessage("Inserisci password:");
                final EditText input_pwd = new EditText(context);
                input_pwd.setSingleLine();
                input_pwd.setTransformationMethod(new PasswordTransformationMethod());
                input_pwd.setRawInputType(InputType.TYPE_CLASS_NUMBER);

                FrameLayout container = new FrameLayout(context);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                input_pwd.setLayoutParams(params);
                container.addView(input_pwd);
                alert_pwd.setView(container);

                alert_pwd.setPositiveButton("Ok", (dialog, whichButton) -> {
                    if (input_pwd.getText().toString().equals(preference.getString("Password_Opzioni",""))) {
                        // The BLE service is stopped before settings open. Request code 4
                        // identifies the result.
                        Utils.sendBroadcast(context, "it.torrilia.ANTIFURTO_BLE_STOP_SERVICE", null);
                        startActivityForResult(new Intent(context, PresenzeImpostazioniActivity.class), 4);
                        impostazioni = true;
                    }
                    else Utils.toastShort(context, handler, "Password errata");
                    // The field is cleared whether or not the password matched.
                    input_pwd.setText("");
                });
                alert_pwd.setNegativeButton("Annulla", (dialog, whichButton) -> {
                    // Canceled.
                });

                final MaterialAlertDialogBuilder alert_pwd_dialog = alert_pwd;
                alert_pwd_dialog.create().show();
            });
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /** PRESENZE **/
    private void PresenzeClick() {
        try {
            Intent intent = new Intent(this.getApplicationContext(), AT_MainPresenzeGiornaliere.class);
            startActivityForResult(intent,0);
        }
        catch(Exception e)
        {
            Utils.gestioneEccezioni(context, e);
        }
    }


    /** AGGIORNA DATI **/
    private void AggiornaDatiClick() {
        try {
            // azzero le date di ultimo aggiornamento
            Utils.putLongPreference(context, "pres_update_clienti", 0L);
            Utils.putLongPreference(context, "pres_update_operatori", 0L);
            Utils.putLongPreference(context, "pres_update_lavorazioni", 0L);
            Utils.putLongPreference(context, "pres_update_dispositivi_installati", 0L);
            // Timestamps are zeroed before aggiornaDatabase runs, so it reads them as 0.
            aggiornaDatabase();
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Returns true only when a row was stored with id > 0. Each failed precondition alerts and
     * returns false before anything is written. The automatic close at 202 may already have been
     * written when the mode 3 path returns.
     */
    private boolean InserisciPresenza(int tipo) {
        boolean presenza_inserita = false;
        try {
            if(Utils.getBooleanPreference(context, "pres_odl_obbligatorio") &&
                    g_presenza.ODL == 0) {
                Utils.genericAlert(context, handler, "Richiesta ODL", "Per continuare è necessario selezionare un ODL");
                Utils.playSound(context, handler, R.raw.beep);
                presenza_inserita = false;
                return presenza_inserita;
            }

            // controllo coordinate geografiche
            if(preference.getBoolean("pres_obbligo_gps", false) && g_coordinate.equals(""))
            {
                Utils.toastLong(context, handler, "Segnale GPS obbligatorio!");
                Utils.playSound(context, handler, R.raw.beep);
                presenza_inserita = false;
                return presenza_inserita;
            }

            // controllo che non ci siano presenze identiche inserite con data/ora troppo vicina
            if(preference.getBoolean("pres_controllo_marcatura_doppia", false)) {
                SimpleDateFormat df = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                // Cutoff is now minus the configured minutes. With the default "10" that is 10 *
                // 60 * 1000 = 600000 ms earlier. The L suffixes keep the product in long. A
                // non-numeric setting throws, and the outer catch returns false, so nothing is
                // inserted.
                long time = System.currentTimeMillis() - (Integer.parseInt(preference.getString("pres_controllo_marcatura_doppia_minuti", "10")) * 60L * 1000L);
                String date = df.format(time);

                // The duplicate check matches operator, location and tipo from the cutoff onward.
                if(databaseHelper.testPresenzeDoppie(g_presenza.ID_OPERATORE, g_presenza.ID_UBICAZIONE, tipo, date))
                {
                    Utils.toastLong(context, handler, "Marcatura già presente");
                    Utils.playSound(context, handler, R.raw.beep);
                    presenza_inserita = false;
                    return presenza_inserita;
                }
            }

            // The warning appears once per cycle. "Continua senza veicolo" sets the flag and calls
            // EntrataClick again. The flag is cleared after every exit at 251.
            if(Utils.getBooleanPreference(context, "pres_utilizzatore_mezzi") &&
                    tipo == 1 && !g_avviso_utilizzatore_mezzi_visualizzato && !g_veicolo_selezionato)
            {
                showDialogUtilizzatoreMezzi();
                presenza_inserita = false;
                return presenza_inserita;

            }

            // Runs before the new entry is written, so any open entry is closed first. Only
            // entrance (tipo 1) triggers it.
            if(preference.getBoolean("pres_chiudi_precedente",false) && tipo == 1)
            {
                inserisciPresenzaAutomatica(g_presenza.ID_OPERATORE);
            }

            // In mode 3, the first exit attempt only creates the report (chiamata -1) and returns
            // false without inserting. memorizzaIdRapportinoUscita marks that the report id is
            // awaited. Once idRapportinoUscita is nonzero, a later exit skips this branch and the
            // report is linked to the new presence at 263.
            if(tipo == 2 && Utils.getIntPreference(context, "pres_rapportino_fine_chiamata") == 3 && this.idRapportinoUscita == 0)
            {
                memorizzaIdRapportinoUscita = true;
                // creo il rapportino con id chiamata = -1
                Manutenzioni.rapportinoChiamata(context, handler, false, new Chiamata(-1, g_presenza.ID_UBICAZIONE),
                        null, false, false, true,
                        Utils.getStringPreference(context, "pres_rapportino_modello_tipo"), 0, -1);
                presenza_inserita = false;
                return presenza_inserita;
            }
            else memorizzaIdRapportinoUscita = false;

            // senza lavorazione azzero i dati della lavorazione
            if(g_presenza.ID_LAVORAZIONE == 0)
            {
                // Clears detail data left from an earlier selection so it is not stored without a
                // lavorazione.
                g_presenza.DESC_LAVORAZIONE = "";
                g_presenza.ID_LAVORAZIONE_DETAIL = 0;
                g_presenza.DESC_LAVORAZIONE_DETAIL = "";
                g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE = 0.0f;
            }
            // Uses the flags last computed by checkEnableEntrataUscita, so that must have run
            // after the latest selection change.
            g_presenza.ESPORTA = (ESPORTA_INIZIO && tipo == 1) || (ESPORTA_FINE && tipo == 2);


            // DATAORA is written here as dd/MM/yyyy. Rows read back at 312 are parsed as
            // yyyy-MM-dd, so both formats must stay in step with databaseHelper.
            SimpleDateFormat df = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            //inserisco una nuova presenza
            g_presenza.TIPO = tipo;
            g_presenza.DATAORA = df.format(System.currentTimeMillis());
            g_presenza.COORDINATE = g_coordinate;
            g_presenza.PRECISIONE = g_loc_precisione;
            g_presenza.TEMPO_INVALID = g_loc_time_invalid;
            g_presenza.INVIATA = false;
            long id_presenza = databaseHelper.inserisciPresenza(g_presenza);

            // Tracking is switched on for tipo 1 and 4 and off for tipo 2 and 3, only when
            // pres_Presenza_Tracking is set.
            if(preference.getBoolean("pres_Presenza_Tracking", false) && (tipo == 1 || tipo == 4))
            {
                Utils.Tracking(context, true, true);
            }
            else if(preference.getBoolean("pres_Presenza_Tracking", false) && (tipo == 2 || tipo == 3))
            {
                Utils.Tracking(context, false, true);
            }

            annullaRichiestaRistorante();

            if(tipo == 2)
            {
                g_avviso_utilizzatore_mezzi_visualizzato = false;
                // In mode 2 the report is created after the insert so it can carry the new
                // presence id.
                if(Utils.getIntPreference(context, "pres_rapportino_fine_chiamata") == 2)
                {
                    Manutenzioni.rapportinoChiamata(context, handler, false, new Chiamata(-1, g_presenza.ID_UBICAZIONE),
                            null, false, false, true,
                            Utils.getStringPreference(context, "pres_rapportino_modello_tipo"), 0, (int)id_presenza);
                }
                else
                {
                    // metto id presenza al rapportino
                    if(idRapportinoUscita != 0)
                    {
                        databaseHelper.setRapportiniIdChiamataSQLite(idRapportinoUscita, (int)id_presenza);
                        idRapportinoUscita = 0;
                    }
                }
            }

            // An id of 0 or less counts as failure.
            presenza_inserita = (id_presenza > 0);
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context, e);
            presenza_inserita = false;
        }
        return presenza_inserita;
    }

    private void showDialogUtilizzatoreMezzi() {
        handler.post(()->{
            MaterialAlertDialogBuilder alert_pwd = new MaterialAlertDialogBuilder(context);
            alert_pwd.setTitle("Selezione mezzo");
            // Not cancelable, so the user must pick one of the two buttons.
            alert_pwd.setCancelable(false);
            alert_pwd.setMessage("ATTENZIONE!\nDovresti associare il mezzo che stai utilizzando " +
                    "prima di continuare.");

            alert_pwd.setPositiveButton("Continua senza veicolo", (dialog, whichButton) -> {
                g_avviso_utilizzatore_mezzi_visualizzato = true;
                EntrataClick();
                dialog.dismiss();
            });
            alert_pwd.setNegativeButton("Annulla", (dialog, whichButton) -> {
                dialog.dismiss();
            });

            final MaterialAlertDialogBuilder alert_pwd_dialog = alert_pwd;
            alert_pwd_dialog.create().show();
            Utils.playSound(context, handler, R.raw.beep_2);
        });
    }

    /**
     * If the operator's latest stored presence has TIPO 1, writes a matching TIPO 2 row stamped
     * now, with the current coordinates, INVIATA and ESPORTA false. The local last_pres shadows
     * the field, so the field that helperTimbratura reads is left unchanged. Only the first cursor
     * row is used.
     */
    private void inserisciPresenzaAutomatica(int id_presenza_operatore) {
        SimpleDateFormat df = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        SimpleDateFormat dfs = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {

            Presenza last_pres = null;
            try (Cursor presenza_operatore = databaseHelper.getLastPresenzaOp(id_presenza_operatore)) {
                if(presenza_operatore.moveToNext()) {
                    int ID = presenza_operatore.getInt(presenza_operatore.getColumnIndex("_id"));
                    int TIPO = presenza_operatore.getInt(presenza_operatore.getColumnIndex("tipo"));
                    Date date = dfs.parse(presenza_operatore.getString(presenza_operatore.getColumnIndex("dataora")));
                    String date_s = date == null ? "" : df.format(date);
                    int ID_UBICAZIONE = presenza_operatore.getInt(presenza_operatore.getColumnIndex("id_ubicazione"));
                    int ID_OPERATORE = presenza_operatore.getInt(presenza_operatore.getColumnIndex("id_operatore"));
                    int ID_LAVORAZIONE = presenza_operatore.getInt(presenza_operatore.getColumnIndex("id_lavorazione"));
                    String DESC_UBICAZIONE = presenza_operatore.getString(presenza_operatore.getColumnIndex("desc_ubicazione"));
                    String DESC_OPERATORE = presenza_operatore.getString(presenza_operatore.getColumnIndex("desc_operatore"));
                    String DESC_LAVORAZIONE = presenza_operatore.getString(presenza_operatore.getColumnIndex("desc_lavorazione"));
                    String COORDINATE = presenza_operatore.getString(presenza_operatore.getColumnIndex("coordinate"));
                    boolean INVIATA = (presenza_operatore.getInt(presenza_operatore.getColumnIndex("inviata")) > 0);
                    int PRECISIONE = presenza_operatore.getInt(presenza_operatore.getColumnIndex("precisione"));
                    int TEMPO_INVALID = presenza_operatore.getInt(presenza_operatore.getColumnIndex("tempo_invalid"));
                    int ID_LAVORAZIONE_DETAIL = presenza_operatore.getInt(presenza_operatore.getColumnIndex("id_lavorazione_detail"));
                    String DESC_LAVORAZIONE_DETAIL = presenza_operatore.getString(presenza_operatore.getColumnIndex("desc_lavorazione_detail"));
                    float LAVORAZIONE_DETAIL_DIMENSIONE = presenza_operatore.getFloat(presenza_operatore.getColumnIndex("lavorazione_detail_dimensione_dec"));
                    String ID_DISPOSITIVO = presenza_operatore.getString(presenza_operatore.getColumnIndex("id_dispositivo"));
                    String NOTE = presenza_operatore.getString(presenza_operatore.getColumnIndex("note"));
                    int TIPO_PRESENZA = presenza_operatore.getInt(presenza_operatore.getColumnIndex("tipo_presenza"));

                    boolean ESPORTA = (presenza_operatore.getInt(presenza_operatore.getColumnIndex("esporta")) > 0);

                    String SPONDA_DX = presenza_operatore.getString(presenza_operatore.getColumnIndex("sponda_dx"));
                    String SPONDA_SX = presenza_operatore.getString(presenza_operatore.getColumnIndex("sponda_sx"));
                    String SPONDA_INTERVENTO = presenza_operatore.getString(presenza_operatore.getColumnIndex("sponda_intervento"));

                    float DISTANZA_INDENNITA = presenza_operatore.getFloat(presenza_operatore.getColumnIndex("distanza_indennita"));
                    String NOME_FILE_INDENNITA = presenza_operatore.getString(presenza_operatore.getColumnIndex("nome_file_indennita"));
                    float IMPORTO_INDENNITA = presenza_operatore.getFloat(presenza_operatore.getColumnIndex("importo_indennita"));
                    int ODL = presenza_operatore.getInt(presenza_operatore.getColumnIndex("odl"));

                    last_pres = new Presenza(ID, TIPO, date_s, ID_UBICAZIONE, ID_OPERATORE, ID_LAVORAZIONE, DESC_UBICAZIONE, DESC_OPERATORE, DESC_LAVORAZIONE, COORDINATE, INVIATA, PRECISIONE, TEMPO_INVALID, ID_LAVORAZIONE_DETAIL, DESC_LAVORAZIONE_DETAIL, LAVORAZIONE_DETAIL_DIMENSIONE, ID_DISPOSITIVO, NOTE, TIPO_PRESENZA, ESPORTA, SPONDA_DX, SPONDA_SX, SPONDA_INTERVENTO, DISTANZA_INDENNITA, NOME_FILE_INDENNITA, IMPORTO_INDENNITA, ODL);
                }
            }

            if(last_pres != null) {
                if (last_pres.TIPO == 1) {
                    databaseHelper.inserisciPresenza(2, df.format(System.currentTimeMillis()),
                            last_pres.ID_UBICAZIONE, last_pres.ID_OPERATORE,
                            last_pres.ID_LAVORAZIONE, last_pres.DESC_UBICAZIONE,
                            last_pres.DESC_OPERATORE, last_pres.DESC_LAVORAZIONE,
                            g_coordinate, false, g_loc_precisione, g_loc_time_invalid,
                            last_pres.ID_LAVORAZIONE_DETAIL, last_pres.DESC_LAVORAZIONE_DETAIL,
                            last_pres.LAVORAZIONE_DETAIL_DIMENSIONE, last_pres.ID_DISPOSITIVO,
                            last_pres.NOTE, last_pres.TIPO_PRESENZA, false,
                            last_pres.SPONDA_DX, last_pres.SPONDA_SX, last_pres.SPONDA_INTERVENTO);
                }
            }
        }
        catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }


    /** SETTAGGIO BUTTON **/
    private void checkEnableEntrataUscita() {
        int enable_out = 1;

        try {
            // Output stays disabled when location or operator is 0, when lavorazione is required
            // (default true) and missing, or when side selection is required (default true) and a
            // device is set but sides are incomplete. Because && binds tighter than ||, sides
            // count as incomplete if SPONDA_INTERVENTO is empty, or if SPONDA_DX and SPONDA_SX are
            // both empty.
            if (g_presenza.ID_UBICAZIONE == 0 ||
                    g_presenza.ID_OPERATORE == 0 ||
                    (preference.getBoolean("pres_obbligo_lavorazione", true) &&
                            g_presenza.ID_LAVORAZIONE == 0) ||
                    (preference.getBoolean("pres_selezione_sponde", true) &&
                            !g_presenza.ID_DISPOSITIVO.equals("") &&
                            (g_presenza.SPONDA_INTERVENTO.equalsIgnoreCase("") ||
                             g_presenza.SPONDA_DX.equalsIgnoreCase("") &&
                                     g_presenza.SPONDA_SX.equalsIgnoreCase(""))))
                enable_out = 0;

            // Both export flags are recomputed on every call. ESPORTA_FINE is set here;
            // ESPORTA_INIZIO is set only in helperTimbratura.
            ESPORTA_INIZIO = false;
            ESPORTA_FINE = false;

            if (g_presenza.TIPO_PRESENZA == 1 || g_presenza.ID_LAVORAZIONE > 0) {
                ((TextView) findViewById(R.id.txt_entrata)).setText("Inizio lavorazione");
                if (preference.getBoolean("pres_chiudi_precedente", false)) {
                    ((TextView) findViewById(R.id.txt_uscita)).setText("Fine presenza");
                    ESPORTA_FINE = true;
                }
                else
                    ((TextView) findViewById(R.id.txt_uscita)).setText("Fine lavorazione");
            } else {
                if (preference.getBoolean("pres_chiudi_precedente", false))
                {
                    ((TextView) findViewById(R.id.txt_uscita)).setText("Fine presenza");
                    ESPORTA_FINE = true;
                }
                else
                {
                    ((TextView) findViewById(R.id.txt_entrata)).setText("Entrata");
                    ((TextView) findViewById(R.id.txt_uscita)).setText("Uscita");
                }
            }

            bindUltimaTimbratura();

            if (enable_out != 0) {
                if (preference.getBoolean("pres_aiuto_timbratura", false)) {
                    helperTimbratura();
                } else {
                    setButtonState(0, 0);
                    setButtonState(1, 0);
                    setButtonState(2, 2);
                    setButtonState(3, 2);
                    setButtonState(4, 2);
                    setButtonState(5, 2);
                    setButtonState(6, 2);
                }
            } else {
                ((TextView) findViewById(R.id.txt_entrata)).setText("Entrata");
                ((TextView) findViewById(R.id.txt_uscita)).setText("Uscita");

                setButtonState(0, 1);
                setButtonState(1, 1);
                setButtonState(2, 2);
                setButtonState(3, 2);
                setButtonState(4, 2);
                setButtonState(5, 2);
                setButtonState(6, 2);
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Chooses button states from the type of last_pres. A null last_pres gets the same layout as
     * after an exit.
     */
    private void helperTimbratura() {
        try {
            if(last_pres != null)
            {
                // TIPO values not listed here, such as 5, change no state, so buttons keep what an
                // earlier call set apart from the pause override below.
                switch (last_pres.TIPO) {
                    case 1:
                        // CONTROLLO LE MODIFICHE DI UBICAZIONE O LAVORAZIONE
                        if(last_pres.ID_UBICAZIONE != g_presenza.ID_UBICAZIONE ||
                                last_pres.ID_LAVORAZIONE != g_presenza.ID_LAVORAZIONE ||
                                last_pres.ID_LAVORAZIONE_DETAIL != g_presenza.ID_LAVORAZIONE_DETAIL ||
                                last_pres.LAVORAZIONE_DETAIL_DIMENSIONE != g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE ||
                                !last_pres.ID_DISPOSITIVO.equals(g_presenza.ID_DISPOSITIVO) ||
                                !last_pres.SPONDA_DX.equals(g_presenza.SPONDA_DX) ||
                                !last_pres.SPONDA_SX.equals(g_presenza.SPONDA_SX) ||
                                !last_pres.SPONDA_INTERVENTO.equals(g_presenza.SPONDA_INTERVENTO) ||
                                last_pres.ODL != g_presenza.ODL)
                        {
                            setButtonState(0, 0);
                            setButtonState(1, 2);
                            setButtonState(2, 2);
                            setButtonState(3, 2);
                            setButtonState(4, 0);
                            setButtonState(5, 2);
                            setButtonState(6, 2);
                        }
                        else
                        {
                            setButtonState(0, 2);
                            setButtonState(1, 0);
                            setButtonState(2, 0);
                            setButtonState(3, 2);
                            setButtonState(4, 0);
                            setButtonState(6, 2);

                            // Button 5 is enabled only when cost-centre change is on, unless a
                            // vehicle is selected and the hide-with-vehicle option is set.
                            if(preference.getBoolean("pres_cambio_cdc", false)) {
                                if (g_veicolo_selezionato &&
                                    preference.getBoolean("pres_cambio_cdc_nasc_veic",false))
                                    setButtonState(5, 2);
                                else setButtonState(5, 0);
                            }
                            else setButtonState(5, 2);
                        }
                    break;
                    case 2:
                    case 6:
                        setButtonState(0, 0);
                        setButtonState(1, 2);
                        setButtonState(2, 2);
                        setButtonState(3, 2);
                        setButtonState(4, 0);
                        setButtonState(5, 2);

                        // Button 6 is enabled only once g_richiesta_ristorante reaches 4.
                        if(g_richiesta_ristorante >= 4)
                            setButtonState(6, 0);
                        else setButtonState(6, 2);
                        if(preference.getBoolean("pres_chiudi_precedente", false))
                        {
                            ((TextView) findViewById(R.id.txt_entrata)).setText("Inizio presenza");
                            ESPORTA_INIZIO = true;
                        }
                        break;
                    case 3:
                        setButtonState(0, 2);
                        setButtonState(1, 2);
                        setButtonState(2, 2);
                        setButtonState(3, 0);
                        setButtonState(4, 0);
                        setButtonState(5, 2);
                        setButtonState(6, 2);
                        break;
                    case 4:
                        setButtonState(0, 2);
                        setButtonState(1, 0);
                        setButtonState(2, 0);
                        setButtonState(3, 2);
                        setButtonState(4, 0);
                        setButtonState(5, 2);
                        setButtonState(6, 2);
                        break;
                }
                // With pause disabled, buttons 2 and 3 are forced to state 2 whatever the switch
                // set.
                if(!preference.getBoolean("pres_abilita_pausa", false))
                {
                    setButtonState(2, 2);
                    setButtonState(3, 2);
                }
            }
            else
            {
                setButtonState(0, 0);
                setButtonState(1, 2);
                setButtonState(2, 2);
                setButtonState(3, 2);
                setButtonState(4, 0);
                setButtonState(5, 2);
                setButtonState(6, 2);

                // With pres_chiudi_precedente the next entrance is labelled and exported as a
                // presence start.
                if(preference.getBoolean("pres_chiudi_precedente", false))
                {
                    ((TextView) findViewById(R.id.txt_entrata)).setText("Inizio presenza");
                    ESPORTA_INIZIO = true;
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }
}
