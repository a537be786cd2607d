package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Rapportino;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import org.json.JSONObject;

public class Manutenzioni {
    /**
     * startRapportino launches RapportiniActivity only while this is false, and it sets the flag
     * to true before launching.
     */
    public static boolean activityRapportiniOpen;

    /**
     * stato 0 marks the start of a maintenance and any other value marks the end; fineManutenzione
     * passes 1. The time sent is either now or a date and time the user picks, depending on the
     * preference. Cancelling either picker sends nothing. refresh_view runs on a worker thread,
     * not on handler_co.
     */
    public static void setStatoManutenzione(Context context, Handler handler_co, boolean offline, final Articolo_Chiamata articolo, final int stato, final String descrizione, final Runnable refresh_view) {
        try {
            // The outer thread only decides the path. Dialogs go through handler_co, and the send
            // happens on the thread started in setOrario.
            Thread setOrario = new Thread() {
                ProgressDialog progress;
                // This single Calendar is shared by both pickers. The date listener changes only
                // year, month and day. The time listener changes hour and minute and zeroes the
                // seconds. Fields the user never touches keep the moment this thread was created.
                final Calendar c = Calendar.getInstance();
                Long time;

                public void run() {
                    if (Utils.getBooleanPreference(context, "manutenzioni_modifica_date"))
                        selectDay();
                    else {
                        time = Calendar.getInstance().getTimeInMillis();
                        setOrario();
                    }
                }

                private void selectDay() {
                    handler_co.post(() -> {
                        try {
                            final AlertDialog.Builder d = new AlertDialog.Builder(context);
                            d.setTitle(context.getString(R.string.man_select_date));
                            final DatePicker dp = new DatePicker(context);
                            final int year = c.get(Calendar.YEAR);
                            final int month = c.get(Calendar.MONTH);
                            final int day = c.get(Calendar.DAY_OF_MONTH);
                            dp.setCalendarViewShown(false);
                            // DatePicker and Calendar both count months from 0, so the values pass
                            // through unchanged.
                            dp.init(year, month, day, (datePicker, year1, month1, day1) -> c.set(year1, month1, day1));
                            d.setView(dp);

                            d.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> {
                                // Canceled.
                                dialog.dismiss();
                            });

                            d.setPositiveButton(context.getString(R.string.common_continue), (dialog, whichButton) -> {
                                // selectHour posts its dialog through handler_co, so it appears
                                // after this click handler returns.
                                selectHour();
                                dialog.dismiss();
                            });

                            // Display the alert dialog on interface
                            d.setCancelable(false);
                            d.create().show();
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    });
                }

                private void selectHour() {
                    handler_co.post(() -> {
                        try {
                            // Initialize a new AlertDialog builder object
                            final AlertDialog.Builder d = new AlertDialog.Builder(context);
                            d.setTitle(context.getString(R.string.man_select_hour));

                            final TimePicker tp = new TimePicker(context);
                            tp.setIs24HourView(true);
                            // The time picker starts from c, which already holds any date picked
                            // in the previous dialog.
                            tp.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                            tp.setCurrentMinute(c.get(Calendar.MINUTE));

                            tp.setOnTimeChangedListener((timePicker, hour, minute) -> {
                                c.set(Calendar.HOUR_OF_DAY, hour);
                                c.set(Calendar.MINUTE, minute);
                                // Seconds are zeroed only when the time picker is moved.
                                // Confirming without moving it keeps the seconds and milliseconds
                                // from creation.
                                c.set(Calendar.SECOND, 0);
                            });

                            d.setView(tp);
                            // Set the cancel button to the builder
                            d.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> {
                                // Canceled.
                                dialog.dismiss();
                            });
                            // Set the continue button to the builder
                            d.setPositiveButton(context.getString(R.string.common_continue), (dialog, whichButton) -> {
                                // Calculate the millis
                                time = c.getTime().getTime();
                                // Send the new state
                                setOrario();
                                dialog.dismiss();
                            });
                            // Display the time picker dialog
                            d.setCancelable(false);
                            d.create().show();
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    });

                }

                private void setOrario() {
                    // The continue button runs on the UI thread, so the location read, database
                    // writes and queueing are moved to a separate thread.
                    Thread execute = new Thread() {
                        public void run() {
                            try {
                                // progress is assigned in a runnable posted to handler_co, and the
                                // cancel in the finally block is posted to the same handler later.
                                // The handler runs them in order, so the dialog exists before
                                // cancel runs.
                                handler_co.post(() -> {
                                    boolean isStarted = stato == 0;
                                    progress = ProgressDialog.show(context, "", isStarted ? context.getString(R.string.man_ongoing_start_man) : context.getString(R.string.man_ongoing_end_man));
                                });

                                // 0, 0 is sent when the last location is missing or lacks either
                                // key.
                                double lat = 0, lon = 0;
                                JSONObject location = Utils.getLastLocation(context);
                                if (location != null && location.has("lat") && location.has("lon")) {
                                    lat = Utils.round5Decimals(location.getDouble("lat"));
                                    lon = Utils.round5Decimals(location.getDouble("lon"));
                                }

                                if (offline) {
                                    // time is millis, formatted as dd/MM/yyyy HH:mm:ss in the
                                    // device locale and device time zone.
                                    String request = new EvoWebService(context).MANUTENZIONI_SET_ORARIO(articolo.ID, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(time), stato, descrizione, true, lat, lon);
                                    // Offline, the request is queued against this call and article
                                    // and no network check is made.
                                    DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(request, articolo.ID_Chiamata, articolo.ID);
                                    // The offline Stato column stores stato shifted by two: a
                                    // start (0) is stored as "2" and an end (1) as "3".
                                    DatabaseHelper.getInstance(context).aggiornaCampoArticoliManutenzioniOffline(articolo.ID_Chiamata, articolo.ID, "Stato", String.valueOf(stato + 2));
                                    refresh_view.run();
                                } else if (Utils.checkNetwork(context)) {
                                    String request = new EvoWebService(context).MANUTENZIONI_SET_ORARIO(articolo.ID, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(time), stato, descrizione, true, lat, lon);
                                    // Online, the request goes to the generic queue and
                                    // transmission is forced. refresh_view does not wait for that
                                    // transmission to finish.
                                    DatabaseHelper.getInstance(context).inserisciGenericWs(request);
                                    Utils.forzaTrasmissioneDati(context);
                                    refresh_view.run();
                                } else {
                                    // When the device is neither offline nor connected, nothing is
                                    // stored and refresh_view is not run.
                                    Utils.genericAlert(context, handler_co, "", context.getString(R.string.common_no_internet));
                                }
                            } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                            } finally {
                                handler_co.post(() -> progress.cancel());
                            }
                        }
                    };
                    execute.start();
                }
            };
            setOrario.start();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Returns an empty list, never null, on missing network, on an exception or when the result
     * has no articles. The labels are refreshed only on the online path.
     */
    public static ArrayList<Articolo_Chiamata> getArticoliChiamata(Context context, Handler handler_co, boolean offline, int id_chiamata, String flag) {
        Hashtable result = new Hashtable<>();
        ArrayList<Articolo_Chiamata> list = new ArrayList<>();

        try {
            if (offline) {
                result = getOfflineData(context, id_chiamata, flag);
            } else {
                if (!Utils.checkNetwork(context)) {
                    Utils.genericAlert(context, handler_co, "", context.getString(R.string.common_no_internet));
                } else {
                    result = new EvoWebService(context).MANUTENZIONI_GET_CHIAMATE_ARTICOLI_JSON(id_chiamata,
                            Utils.getPreference(context).getString("manutenzioni_Ordinamento", "0"),
                            Utils.getPreference(context).getBoolean("manutenzioni_Escludi_Articoli_Terminati", false),
                            false, flag);
                }
            }
            // On a network failure result stays empty, so this toast follows the no-internet
            // alert.
            if (result.size() > 0) {
                if (result.containsKey("MACCHINE_CLIENTI_OPZIONI") && !offline) {
                    ArrayList opt = (ArrayList) result.get("MACCHINE_CLIENTI_OPZIONI");
                    // An empty option list leaves the labels saved earlier untouched.
                    if (opt.size() > 0) Utils.saveLabelsManutenzioni(context, opt);
                }
                if (result.containsKey("CHIAMATE_ARTICOLI"))
                    list = (ArrayList<Articolo_Chiamata>) result.get("CHIAMATE_ARTICOLI");
            } else {
                Utils.toastLong(context, handler_co, context.getString(R.string.man_not_present_data));
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return list;
    }

    /**
     * Builds articles from name/value rows. First it reads the article ids, then for each id it
     * reads DESCRIZIONE/VALORE pairs. Each value is written into the public field whose name
     * equals DESCRIZIONE. A name with no matching public field, or a value that fails to convert,
     * is reported and skipped, and the article is still added to the list.
     */
    private static Hashtable<String, ArrayList<Articolo_Chiamata>> getOfflineData(Context context, int id_chiamata, String flag) {
        ArrayList<Articolo_Chiamata> list = new ArrayList<>();
        Hashtable<String, ArrayList<Articolo_Chiamata>> result = new Hashtable<>();
        try {
            ArrayList<Integer> id_articoli = new ArrayList<>();
            try (Cursor cursorRicambi1 = DatabaseHelper.getInstance(context).getArticoliManutenzioniOfflineChiamataIdManutenzioni(id_chiamata, flag)) {
                while (cursorRicambi1.moveToNext()) {
                    id_articoli.add(cursorRicambi1.getInt(0));
                }
            }
            for (int i = 0; i < id_articoli.size(); i++) {
                Articolo_Chiamata art1 = new Articolo_Chiamata();
                Class<?> classe_articolo = art1.getClass();
                try (Cursor cursorArticoli1 = DatabaseHelper.getInstance(context).getArticoliManutenzioniOfflineChiamata(id_articoli.get(i))) {
                    while (cursorArticoli1.moveToNext()) {
                        String nomeColonna = cursorArticoli1.getString(cursorArticoli1.getColumnIndexOrThrow("DESCRIZIONE"));
                        String valore = cursorArticoli1.getString(cursorArticoli1.getColumnIndexOrThrow("VALORE"));
                        Log.d("EVOTracker", nomeColonna + " -> " + valore);
                        try {
                            classe_articolo.getField(nomeColonna);
                            Field field = classe_articolo.getField(nomeColonna);
                            // getField returns only public fields, so setAccessible does not widen
                            // what can be set here.
                            field.setAccessible(true);
                            field.set(art1, Utils.convertInstanceOfObject(valore, field.getType()));
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    }
                }
                list.add(art1);
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        // Offline this table always holds the CHIAMATE_ARTICOLI key, even with an empty list, so
        // the caller's size check passes and the "no data" toast is not shown for offline calls.
        result.put("CHIAMATE_ARTICOLI", list);
        return result;
    }

    /**
     * A blank description is accepted and sent as is. Cancelling the prompt sends nothing.
     */
    public static void fineManutenzione(Context context, Handler handler_co, boolean offline, Articolo_Chiamata articolo, Runnable refresh_view) {
        try {
            if (Utils.getBooleanPreference(context, "descrizione_Fine_Chiamata")) {
                handler_co.post(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.common_description));
                    final EditText input = new EditText(context);
                    input.setHint(context.getString(R.string.man_insert_description));
                    input.setLines(4);
                    input.setGravity(Gravity.TOP);
                    builder.setView(input);

                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());

                    builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {
                        String descrizione = input.getText().toString();
                        setStatoManutenzione(context, handler_co, offline, articolo, 1, descrizione, refresh_view);
                        dialog.dismiss();
                    });

                    builder.setCancelable(false);
                    builder.create().show();
                });
            } else {
                setStatoManutenzione(context, handler_co, offline, articolo, 1, "", refresh_view);
            }


        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    public static void rapportinoChiamata(Context context, Handler handler_co, boolean offline, Chiamata chiamata, Articolo_Chiamata articolo_chiamata, boolean direct, boolean privacy, boolean compilabile) {
        // Defaults are: no model type, client type 0 and post_id_internal -1.
        rapportinoChiamata(context, handler_co, offline, chiamata, articolo_chiamata, direct, privacy, compilabile, "", 0, -1);
    }

    static ArrayList<Rapportino> filterRapportini(ArrayList<Rapportino> rapportini, String tipo_modello, int tipo_cliente) {
        ArrayList<Rapportino> rap_finali = new ArrayList<>();
        for (Rapportino rapp : rapportini) {
            // A report is kept when a non-empty model type matches it, or when a non-zero client
            // type matches it.
            if ((!tipo_modello.equals("") && rapp.id_tipo_modello.equals(tipo_modello)) || (tipo_cliente != 0 && rapp.id_tipo_cliente == tipo_cliente)) {
                rap_finali.add(rapp);
            }
        }
        return rap_finali;
    }

    static String titleFromType(Context context, String tipo_modello, int tipo_cliente) {
        if (tipo_modello.equals("") && tipo_cliente == 0)
            return context.getString(R.string.common_reports);
        else if (tipo_modello.equals("tmi"))
            return context.getString(R.string.man_no_int_reports);
        else return context.getString(R.string.common_reports);
    }

    /**
     * With direct set, the list is skipped and the report opens at once, with edit true. Otherwise
     * the candidate reports are loaded on a worker thread and offered in a dialog on handler_co.
     */
    public static void rapportinoChiamata(Context context, Handler handler_co, boolean offline, Chiamata chiamata, Articolo_Chiamata articolo_chiamata, boolean direct, boolean privacy, boolean compilabile, String tipo_modello, int tipo_cliente, int post_id_internal) {
        if (direct) {
            startRapportino(context, offline, "", "", chiamata.ID_Cliente, chiamata.ID_Chiamata, articolo_chiamata != null ? articolo_chiamata.ID : 0, articolo_chiamata, true, privacy, chiamata, compilabile, post_id_internal);
        } else {
            new Thread("rapportinoChiamata") {
                public void run() {
                    try {
                        ArrayList<Rapportino> rapportini = new ArrayList<>();
                        handler_co.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_search)));
                        try {
                            if (offline) {
                                rapportini = getRapportiniOffline(context, articolo_chiamata, privacy);
                            } else {
                                rapportini = new EvoWebService(context).MANUTENZIONI_GET_RAPPORTINI_CHIAMATA(chiamata.ID_Chiamata, privacy);
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                        rapportini = filterRapportini(rapportini, tipo_modello, tipo_cliente);
                        ArrayList<Rapportino> finalRapportini = rapportini;
                        handler_co.post(() -> {
                            try {
                                ArrayList<String> temp = new ArrayList<>();
                                ArrayList<Rapportino> newRap = new ArrayList<>(finalRapportini);
                                // The placeholder with id "0" is added last, so it is the entry
                                // that the last-index check below opens as a new report.
                                if (newRap.size() == 0 && compilabile)
                                    newRap.add(new Rapportino("0", context.getString(R.string.man_insert_new), ""));
                                final ArrayList<Rapportino> finalNewRap = newRap;
                                if (finalNewRap.size() > 0) {
                                    for (Rapportino rap : finalNewRap) {
                                        temp.add(rap.descrizione_rapportino);
                                    }

                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle(titleFromType(context, tipo_modello, tipo_cliente));
                                    builder.setItems(temp.toArray(new String[temp.size()]), (dialog, which) -> {
                                        if (compilabile && which == temp.size() - 1) {
                                            startRapportino(context, offline, "", "", chiamata.ID_Cliente, chiamata.ID_Chiamata, articolo_chiamata != null ? articolo_chiamata.ID : 0, articolo_chiamata, false, privacy, chiamata, false, post_id_internal);
                                        } else {
                                            Rapportino rap = finalNewRap.get(which);
                                            // Offline the call's client id is used; online the
                                            // report's own client id is used.
                                            startRapportino(context, offline, rap.ID_rapportino, rap.descrizione_rapportino, offline ? chiamata.ID_Cliente : rap.id_cliente, chiamata.ID_Chiamata, articolo_chiamata != null ? articolo_chiamata.ID : 0, articolo_chiamata, false, privacy, chiamata, false, post_id_internal);
                                        }
                                        dialog.dismiss();
                                    });
                                    builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> dialog.dismiss());
                                    builder.create().show();
                                } else {
                                    if (compilabile)
                                        startRapportino(context, offline, "", "", chiamata.ID_Cliente, chiamata.ID_Chiamata, articolo_chiamata != null ? articolo_chiamata.ID : 0, articolo_chiamata, false, privacy, chiamata, false, post_id_internal);
                                    else
                                        Utils.toastShort(context, handler_co, context.getString(R.string.man_rap_none));
                                }
                            } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                            }
                        });
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                    // Posted after the list runnable, so the progress dialog closes only after the
                    // chooser has been shown.
                    handler_co.post(() -> progress.cancel());
                }

                ProgressDialog progress;
            }.start();
        }
    }

    /**
     * Reports tied to the article are tried first. If there are none, or there is no article, the
     * lookup falls back to ID_Rapportino and privacy, with 0 as the id when there is no article. A
     * null cursor from the first query returns the empty list without trying the fallback.
     */
    static ArrayList<Rapportino> getRapportiniOffline(Context context, Articolo_Chiamata articolo_chiamata, boolean privacy) {
        ArrayList<Rapportino> rapportini = new ArrayList<>();
        try {
            if (articolo_chiamata != null) {
                Cursor cursorRapOffline = DatabaseHelper.getInstance(context).getRapportiniOfflineManutenzione(articolo_chiamata.ID);
                if (cursorRapOffline == null) {
                    return rapportini;
                }
                try {
                    while (cursorRapOffline.moveToNext()) {
                        String id = String.valueOf(cursorRapOffline.getInt(cursorRapOffline.getColumnIndexOrThrow("ID")));
                        String desc = cursorRapOffline.getString(cursorRapOffline.getColumnIndexOrThrow("DESCRIZIONE"));
                        String note = cursorRapOffline.getString(cursorRapOffline.getColumnIndexOrThrow("NOTE"));
                        rapportini.add(new Rapportino(id, desc, note));
                    }
                } finally {
                    cursorRapOffline.close();
                }
            }
            int id_rapportino = articolo_chiamata != null ? articolo_chiamata.ID_Rapportino : 0;
            if (rapportini.size() == 0) {
                Cursor cursorRapOffline = DatabaseHelper.getInstance(context).getRapportiniOffline(id_rapportino, privacy);
                try {
                    while (cursorRapOffline.moveToNext()) {
                        String id = String.valueOf(cursorRapOffline.getInt(cursorRapOffline.getColumnIndexOrThrow("ID")));
                        String desc = cursorRapOffline.getString(cursorRapOffline.getColumnIndexOrThrow("DESCRIZIONE"));
                        String note = cursorRapOffline.getString(cursorRapOffline.getColumnIndexOrThrow("NOTE"));
                        rapportini.add(new Rapportino(id, desc, note));
                    }
                } finally {
                    cursorRapOffline.close();
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return rapportini;
    }

    /**
     * Toggles the missed-intervention flag on the call, always through the web service. "OK" in
     * any case counts as success; any other response text is shown as a toast.
     */
    public static void impostaMancatoIntervento(Context context, Handler handler_co, Chiamata chiamata, Runnable refresh_view) {
        boolean set = !chiamata.mancato_intervento;
        Utils.genericQuest(context, handler_co, context.getString(R.string.man_no_int), set ? context.getString(R.string.man_set_no_int) : context.getString(R.string.man_unset_int),
                () -> new Thread("impostaMancatoIntervento") {
                    ProgressDialog progress;

                    public void run() {
                        handler_co.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_ongoing_set)));
                        try {
                            String response = new EvoWebService(context).CHIAMATE_SET_MANCATO_INTERVENTO(chiamata.ID_Chiamata, set);
                            if (response.equalsIgnoreCase("OK")) {
                                // refresh_view runs on this worker thread.
                                if (refresh_view != null) refresh_view.run();
                                Utils.toastShort(context, handler_co, set ? context.getString(R.string.man_no_int_setted) : context.getString(R.string.man_unset_int_success));
                                // Only after setting the flag, not clearing it, the user is
                                // offered a "tmi" report, which is not compilable.
                                if (set)
                                    Utils.genericQuest(context, handler_co, context.getString(R.string.man_report_set), context.getString(R.string.man_set_no_int_quest),
                                            () -> rapportinoChiamata(context, handler_co, chiamata.offline, chiamata, null, false, false, false, "tmi", 0, -1)
                                            , null);
                            } else {
                                Utils.toastShort(context, handler_co, response);
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                        handler_co.post(() -> progress.dismiss());
                    }
                }.start(), null);
    }

    /**
     * tmi picks request code 15 instead of 12 and is also sent as the "privacy" extra. With tmi
     * set and an empty id, origin's id_rapportino is used, so origin must not be null in that
     * case. context must be an Activity because of the cast.
     */
    static void startRapportino(Context context, Boolean offline, String id_rapportino, String desc_rapportino, int cliente, int chiamata, int detail, Articolo_Chiamata articolo_chiamata, boolean edit, boolean tmi, Chiamata origin, boolean getFromServer, int post_id_internal) {
        Intent intent = new Intent(context, RapportiniActivity.class);
        intent.putExtra("id_rapportino", tmi && id_rapportino.equals("") ? String.valueOf(origin.id_rapportino) : id_rapportino);
        intent.putExtra("desc_rapportino", desc_rapportino);
        intent.putExtra("id_cliente_rap", cliente);
        intent.putExtra("id_chiamata", chiamata);
        intent.putExtra("id_manutenzione_detail", detail);
        intent.putExtra("rapportino_offline", offline);
        intent.putExtra("manutenzioni_offline", offline);
        intent.putExtra("articolo", articolo_chiamata);
        intent.putExtra("edit", edit);
        intent.putExtra("privacy", tmi);
        intent.putExtra("chiamata", origin);
        // getFromServer travels under the key "compilabile".
        intent.putExtra("compilabile", getFromServer);
        intent.putExtra("id_chiamata_sqlite", post_id_internal);
        int request_code = tmi ? 15 : 12;
        // A second call made while the flag is set starts nothing.
        if (!Manutenzioni.activityRapportiniOpen) {
            Manutenzioni.activityRapportiniOpen = true;
            ((Activity) context).startActivityForResult(intent, request_code);
        }
    }

    public static void riepilogoLavorazioniChiamata(Context context, Handler handler_co, boolean offline, Chiamata chiamata) {
        new Thread("") {
            ProgressDialog progress;
            ArrayList<String[]> riepilogo_lavorazioni = new ArrayList<>();

            public void run() {
                handler_co.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_search)));
                try {
                    if (offline) {
                        try (Cursor cursor = DatabaseHelper.getInstance(context).getArticoliLavorazioniManutenzioniOffline(chiamata.ID_Chiamata)) {
                            while (cursor.moveToNext())
                                riepilogo_lavorazioni.add(new String[]{cursor.getString(0), String.valueOf(cursor.getInt(1)), cursor.getString(2)});
                        }
                    } else {
                        // The web service result replaces the list. Offline rows are read from
                        // columns 0 to 2, with column 1 read as an int.
                        riepilogo_lavorazioni = new EvoWebService(context).MANUTENZIONI_GET_RIEPILOGO_LAVORAZIONI(chiamata.ID_Chiamata);
                    }
                    handler_co.post(() -> {
                        try {
                            ArrayList<String> temp = new ArrayList<>();
                            if (riepilogo_lavorazioni.size() > 0) {
                                for (String[] str : riepilogo_lavorazioni) {
                                    // For example, the row {"A", "2", "B"} is shown as "2 x A B".
                                    temp.add(str[1] + " x " + str[0] + " " + str[2]);
                                }
                            } else {
                                temp.add(context.getString(R.string.man_no_process_present));
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(context.getString(R.string.man_rep_processing));
                            builder.setMessage(TextUtils.join("\n", temp));
                            builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> dialog.dismiss());
                            builder.create().show();
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    });

                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
                handler_co.post(() -> progress.cancel());
            }
        }.start();
    }
}
