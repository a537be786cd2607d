/*
 * Runs static checks on an operator's activity start and end times before an activity is created,
 * edited or started, and refreshes the daily hour totals in the background. Each check reads the
 * selected day from a TextView or a Date and loads that operator's activities for the day through
 * DatabaseHelper. It then tests the new interval against every stored activity that is in neither
 * STATO_ATTESA nor STATO_ESECUZIONE. Entered times use dd/MM/yyyy HH:mm and stored ones use
 * yyyy-MM-dd HH:mm, so both are parsed into Date before any comparison. Results come back as
 * booleans whose meaning differs per method, and also through static fields of
 * GestioneAttivitaActivity (checkModificaOk, tot_secondi_su_mezzo, tot_secondi_giornalieri).
 */
package it.torrilia.evotracker_gps.gestione_attivita.utils_attivita;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import it.torrilia.evotracker_gps.DatabaseHelper;
import it.torrilia.evotracker_gps.EvoWebService;
import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.evotracker_gps.gestione_attivita.GestioneAttivitaActivity;
import it.torrilia.type.Attivita;
import it.torrilia.type.WebServiceResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

/* Metodo classe per raggruppare le funzioni di controllo sulle date delle attività */
public class utilsDateOrariAttivita {

    // Metodo per controllare se data inizio e fine appartengano ad un intervallo tra date di altre attività
    // risultato 'true' se il controllo è ok
    public static boolean checkDataAttivita(String dataInizioAttivita, String dataFineAttivita, Context con, Handler han, TextView data) {
        // Returns true when the proposed interval overlaps no counted activity of the operator on
        // the day shown in the data TextView; both input strings must be in dd/MM/yyyy HH:mm.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(con);
        ArrayList<Attivita> listaAttivita;
        Date attivitaInizio, attivitaFine;
        boolean checkOk = true;

        // The three patterns are, in order, the day in the TextView, the entered start and end,
        // and the stored dataora_inizio and dataora_fine values.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        SimpleDateFormat simpleDateFormatDataOra = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        SimpleDateFormat simpleDateFormatDbDataOra = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        try {
            Date dataSelezionata = simpleDateFormat.parse(data.getText().toString());
            // The list holds only activities of the operator returned by Utils.getIdOperatore on
            // the parsed day, so the scan below sees nothing from other operators.
            listaAttivita = dbHelper.getAttivitaOperatore(Utils.getIdOperatore(con), dataSelezionata);
            attivitaInizio = simpleDateFormatDataOra.parse(dataInizioAttivita);
            attivitaFine = simpleDateFormatDataOra.parse(dataFineAttivita);
            // se sono settate le date e ci sono attività sono eseguiti i controlli
            if(attivitaInizio != null && attivitaFine != null && listaAttivita.size() > 0) {
                // An interval conflicts when it starts exactly at another's start, starts strictly
                // inside another, or starts before another and ends inside it, at its end or past
                // it. With a stored 09:00-10:00, both 08:30-09:30 and 08:00-11:00 conflict, while
                // 10:00-11:00 and 08:00-09:00 do not, so touching bounds are allowed.
                for(int i = 0; i < listaAttivita.size(); i++) {
                    // Activities in STATO_ATTESA or STATO_ESECUZIONE are skipped, so only the
                    // other states can block the interval.
                    if(listaAttivita.get(i).stato != GestioneAttivitaActivity.STATO_ATTESA && listaAttivita.get(i).stato != GestioneAttivitaActivity.STATO_ESECUZIONE &&
                            (attivitaInizio.equals(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_inizio)) ||
                                    // check date inizio e fine attività già presenti in una di quelle di altre attività
                                    (attivitaInizio.before(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_fine)) &&
                                            attivitaInizio.after(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_inizio))) ||
                                    // check date attività nuova contenenti una o più intere attività già presenti
                                    (attivitaInizio.before(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_inizio)) &&
                                            (attivitaFine.after(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_fine)) ||
                                                    (attivitaFine.before(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_fine)) &&
                                                            attivitaFine.after(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_inizio))) ||
                                                    attivitaFine.equals(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_fine)))))) {

                        // One conflict settles the result, so the scan stops at the first one
                        // found.
                        checkOk = false;
                        break;
                    }
                }
            }
        }
        catch (ParseException ex) {
            // Raised when the TextView text, either input string or any stored timestamp does not
            // match its pattern; the check then fails just as it does on a conflict.
            Utils.gestioneEccezioni(con, ex);
            Utils.toastShort(con, han, con.getString(R.string.txt_alert_toast_eccezione));
            checkOk = false;
        }

        return checkOk;
    }

    // Metodo per controllare modifica date e orari di un'attività
    // risultato 'false' se il controllo è ok
    public static boolean checkDateModifica(String dataoOrarioInizio, String dataoOrarioFine, int idAttivita, Context con, Handler han, TextView data, TextView oraIniziale, TextView oraFinale) {
        // Returns true as soon as the day in the data TextView differs from the day of the
        // original start, and false in every other path, a parse failure included. A clash is
        // reported only by setting GestioneAttivitaActivity.checkModificaOk to false, which this
        // method never sets back to true.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(con);
        ArrayList<Attivita> listaAttivita;
        Date dataInizio, dataFine, dataInizioAttivita, dataFineAttivita, dataSelezionata;
        String dataConOraIniziale, dataConOraFinale;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        SimpleDateFormat simpleDateFormatDataOra = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        SimpleDateFormat simpleDateFormatDbDataOra = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        try {
            // The original start and end are parsed with seconds (yyyy-MM-dd HH:mm:ss); a value
            // without seconds throws ParseException.
            SimpleDateFormat simpleDateFormatDbDataOraSec = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            dataSelezionata = simpleDateFormat.parse(data.getText().toString());
            // Both days are re-formatted as dd/MM/yyyy strings, so only the calendar day is
            // compared and the time of day is ignored.
            String dataInizioSelez = simpleDateFormat.format(Objects.requireNonNull(dataSelezionata));
            String checkDataInizioAttivita = simpleDateFormat.format(Objects.requireNonNull(simpleDateFormatDbDataOraSec.parse(dataoOrarioInizio)));
            // check se non è stata modificata la data
            if(!dataInizioSelez.equals(checkDataInizioAttivita)) {
                return true;
            }

            dataInizioAttivita = simpleDateFormatDbDataOraSec.parse(dataoOrarioInizio);
            dataFineAttivita = simpleDateFormatDbDataOraSec.parse(dataoOrarioFine);
            // The new interval is the selected day joined with the two hour TextViews, for example
            // day + " " + "08:30" and day + " " + "10:00", then parsed back to Date.
            dataConOraIniziale = dataInizioSelez + " " + oraIniziale.getText().toString();
            dataConOraFinale = dataInizioSelez + " " + oraFinale.getText().toString();
            dataInizio = simpleDateFormatDataOra.parse(dataConOraIniziale);
            dataFine = simpleDateFormatDataOra.parse(dataConOraFinale);
            // se sono settate tutte le date necessarie e ci sono attività sono eseguiti i controlli
            if(dataInizioAttivita != null && dataFineAttivita != null) {
                // check se date inserite hanno valore uguale a quello iniziale
                if(dataInizioAttivita.equals(dataInizio) && dataFineAttivita.equals(dataFine)) {
                    return false;
                }

                // The database is read only after the shortcuts above, so an unchanged day with
                // unchanged times costs no query.
                listaAttivita = dbHelper.getAttivitaOperatore(Utils.getIdOperatore(con), dataSelezionata);
                if(listaAttivita.size() > 0){
                    for(int i = 0; i < listaAttivita.size(); i++) {
                        // The edited activity itself is dropped from the list; otherwise its
                        // stored interval would always clash with its own new times.
                        if(listaAttivita.get(i).id_db == idAttivita) {
                            listaAttivita.remove(listaAttivita.get(i));
                            // l'elemento successivo ha preso la posizione di quello rimosso
                            i--;
                            continue;
                        }

                        // Applies the same overlap rule as checkDataAttivita to the rebuilt times,
                        // still skipping STATO_ATTESA and STATO_ESECUZIONE and still allowing
                        // touching bounds.
                        if(listaAttivita.get(i).stato != GestioneAttivitaActivity.STATO_ATTESA && listaAttivita.get(i).stato != GestioneAttivitaActivity.STATO_ESECUZIONE &&
                                dataFine != null && dataInizio != null &&
                                (dataInizio.equals(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_inizio)) ||
                                        // check date inizio e fine attività già presenti in una di quelle di altre attività
                                        (dataInizio.before(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_fine)) &&
                                                dataInizio.after(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_inizio))) ||
                                        // check date attività nuova contenenti una o più intere attività già presenti
                                        (dataInizio.before(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_inizio)) &&
                                                (dataFine.after(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_fine)) ||
                                                        (dataFine.before(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_fine)) &&
                                                                dataFine.after(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_inizio))) ||
                                                        dataFine.equals(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_fine)))))){

                            // This static flag is the activity screen's only way to tell a clash
                            // apart, since a clean pass returns false as well.
                            GestioneAttivitaActivity.checkModificaOk = false;
                            return false;
                        }
                    }
                }
            }
        }
        catch (ParseException ex) {
            // A parse failure is logged and toasted, then reaches the final return false without
            // touching checkModificaOk.
            Utils.gestioneEccezioni(con, ex);
            Utils.toastShort(con, han, con.getString(R.string.txt_alert_toast_eccezione));
        }

        return false;
    }

    // Metodo per recuperare le ore su mezzo e manuali utilizzando il WS
    public static void aggiornaOreAttivita(Context con, Handler han, Date dataSelezionata, int idOperatoreUpdate) {
        // Runs on a new thread and returns at once. The two static totals in
        // GestioneAttivitaActivity change only when the web-service reply arrives, so a caller
        // reading them right after this call still sees the old values.
        try {
            Thread visualizzaOreAttivita = new Thread() {
                boolean isLoading = false;
                // Assigned on the UI thread when the dialog is shown and cancelled later through
                // runOnUiThread; both are queued from this worker onto the same main thread, so
                // the show runs before the cancel.
                ProgressDialog progress;

                public void run() {
                    try {
                        // con is cast to GestioneAttivitaActivity to reach runOnUiThread, so it
                        // must be that activity.
                        isLoading = true;
                        ((GestioneAttivitaActivity) con).runOnUiThread(() -> progress = ProgressDialog.show(con, "", con.getString(R.string.txt_caricamento)));
                        // The request carries an empty par, the client id, the day as dd-MM-yyyy
                        // and the operator whose hours are wanted.
                        HashMap<String, String> pars = new HashMap<>();
                        pars.put("par", "");
                        pars.put("cliente", Utils.getIdCliente(con));
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                        pars.put("data", sdf.format(dataSelezionata));
                        pars.put("operatore", String.valueOf(idOperatoreUpdate));

                        // A blocking network call, kept off the main thread by this worker thread.
                        WebServiceResponse wsResponse = new EvoWebService(con).CALL_WS_JSON("GESTIONE_ATTIVITA_GET", pars);
                        if (!wsResponse.error && wsResponse.json != null) {
                            // getJSONObject throws when "totali" is missing, and the catch below
                            // reports that; optLong gives 0 for a missing key, so a reply with
                            // only one total sets the other to zero.
                            JSONObject totaliOre = wsResponse.json.getJSONObject("totali");
                            // An empty totals object leaves both earlier totals untouched and only
                            // shows a no-result toast.
                            if(totaliOre.length() > 0) {
                                GestioneAttivitaActivity.tot_secondi_su_mezzo = totaliOre.optLong("produzione");
                                GestioneAttivitaActivity.tot_secondi_giornalieri = totaliOre.optLong("manuali");
                            }
                            else {
                                Utils.toastShort(con, han, con.getString(R.string.txt_nessun_risultato));
                            }
                        } else {
                            // When the error flag is set or json is null, the raw response text is
                            // shown to the user.
                            Utils.toastShort(con, han, wsResponse.response);
                        }

                        isLoading = false;
                        ((Activity) con).runOnUiThread(() -> progress.cancel());
                    }
                    catch(Exception ex) {
                        Utils.gestioneEccezioni(con, ex);
                        Utils.toastShort(con, han, con.getString(R.string.txt_alert_toast_eccezione));
                    }
                    finally {
                        ((GestioneAttivitaActivity) con).runOnUiThread(() -> progress.cancel());
                    }
                }
            };
            visualizzaOreAttivita.start();
        }
        catch(Exception ex) {
            Utils.gestioneEccezioni(con, ex);
            Utils.toastShort(con, han, con.getString(R.string.txt_alert_toast_eccezione));
        }
    }

    // Metodo per controllare gli orari di inizio e fine dell'eventuale attività da avviare
    // risultato 'true' se il controllo non è superato
    public static boolean checkOrariAvviaAttivita(String dataConOraIniziale, String oraInizioAuto, Context con, Handler han) {
        // Returns true, after an alert, when the entered start lies after today's limit given by
        // oraInizioAuto; false means the start is accepted.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        SimpleDateFormat simpleDateFormatDataOra = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

        try {
            Date dataInizioInserita = simpleDateFormatDataOra.parse(dataConOraIniziale);
            // Joins today's date, oraInizioAuto and ":00": oraInizioAuto "18" gives today at
            // 18:00, and since DateFormat.parse reads no further than the minutes, any trailing
            // text is ignored.
            Date dataSelezionata = simpleDateFormatDataOra.parse(simpleDateFormat.format(Objects.requireNonNull(Calendar.getInstance().getTime())) + " " + oraInizioAuto + ":00");
            // check data inizio successiva all'orario indicato nella data odierna
            if(Objects.requireNonNull(dataInizioInserita).after(dataSelezionata)) {
                Utils.genericAlert(con, han, con.getString(R.string.txt_attenzione), con.getString(R.string.lbl_check_ora_fine_auto));
                return true;
            }
            else {
                return false;
            }
        }
        catch(ParseException ex) {
            Utils.gestioneEccezioni(con, ex);
            Utils.toastShort(con, han, con.getString(R.string.txt_alert_toast_eccezione));
            // An unparsable value blocks the start, just as a failed check does.
            return true;
        }
    }

    // Metodo per controllare se nella data fornita in partenza sia già presente un'altra attività nell'ora in esecuzione
    // risultato 'true' se il controllo non è superato
    public static boolean checkAvvioAttivita(Date dataSelezionata, String oraIniziale, Context con, Handler han) {
        // Returns true, after an alert, when the activity must not start: another one is already
        // running for the operator, or the start falls inside a counted activity of that day.
        SimpleDateFormat simpleDateFormatDataOra = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        SimpleDateFormat simpleDateFormatDbDataOra = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        SimpleDateFormat simpleDateFormatOra = new SimpleDateFormat("HH:mm", Locale.getDefault());
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(con);
        int idOperatore = Utils.getIdOperatore(con);

        try {
            // A running activity blocks any new start whatever its time, so the time-based scan is
            // skipped.
            if(dbHelper.checkAttivitaEsecuzione(idOperatore)) {
                Utils.genericAlert(con, han, con.getString(R.string.txt_attenzione), con.getString(R.string.lbl_termina_attivita_esec));
                return true;
            }

            ArrayList<Attivita> listaAttivita = dbHelper.getAttivitaOperatore(idOperatore, dataSelezionata);
            // oraIniziale is parsed as a full dd/MM/yyyy HH:mm value, so it must carry the date as
            // well as the time.
            Date dataOraInizio = simpleDateFormatDataOra.parse(oraIniziale);
            // check se c'è già un'altra attività nell'ora appena selezionata
            if(dataOraInizio != null && listaAttivita.size() > 0) {
                for(int i = 0; i < listaAttivita.size(); i++) {
                    // This checks only that the start falls inside another activity, from its
                    // start up to before its end. A start equal to another's end is not caught here.
                    if(listaAttivita.get(i).stato != GestioneAttivitaActivity.STATO_ATTESA && listaAttivita.get(i).stato != GestioneAttivitaActivity.STATO_ESECUZIONE &&
                            dataOraInizio.before(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_fine)) &&
                            !dataOraInizio.before(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_inizio))) {

                        // The alert names the clashing activity's start and end as HH:mm; a stored
                        // 09:00-10:00 is shown as 09:00 and 10:00.
                        Utils.genericAlert(con, han, con.getString(R.string.txt_attenzione), con.getString(R.string.lbl_attivita_inizia_alle) +
                                " " + simpleDateFormatOra.format(Objects.requireNonNull(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_inizio))) +
                                " " + con.getString(R.string.lbl_attivita_finisce_alle) + " " + simpleDateFormatOra.format(Objects.requireNonNull(simpleDateFormatDbDataOra.parse(listaAttivita.get(i).dataora_fine))));

                        return true;
                    }
                }
            }
        }
        catch(ParseException ex) {
            Utils.gestioneEccezioni(con, ex);
            Utils.toastShort(con, han, con.getString(R.string.txt_alert_toast_eccezione));
            // An unparsable time blocks the start instead of letting it through.
            return true;
        }

        return false;
    }

    // Metodo per recuperare l'ora attuale con secondi uguali a 0
    public static long getHoursNoSec() {
        // Returns epoch milliseconds cut down to the whole minute: 125999 ms gives 125 s, minus
        // 125 % 60 = 5 gives 120 s, returned as 120000 ms.
        long ora = (System.currentTimeMillis() / 1000L);
        return (ora - (ora % 60)) * 1000L;
    }
}
