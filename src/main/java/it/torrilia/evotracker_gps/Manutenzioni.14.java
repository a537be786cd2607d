package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.WebServiceResponse;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Manutenzioni {

    /*
     * ------------------------------------------------------
     * -------------------- INNER CLASS ---------------------
     * ------------------------------------------------------
     */

    /**
     * Dialog per visualizzare e modificare le date di manutenzione (revisione, collaudo,
     * ricarica e anno di fabbricazione) di uno o più articoli, inviando poi le modifiche
     * al web service oppure memorizzandole offline.
     */
    public static class ModificaDate {
        Context context;
        Handler handler;
        int p_id_chiamata;
        ArrayList<Articolo_Chiamata> p_array_manutenzioni;
        boolean p_offline = false;
        Runnable callback;

        Calendar calendar_revisione;
        Calendar calendar_collaudo;
        Calendar calendar_ricarica;
        /**
         * Despite the names, anno_revisione, anno_collaudo and anno_ricarica hold full dd/MM/yyyy
         * dates. anno_fabbricazione holds only a year.
         */
        String anno_revisione;
        String anno_collaudo;
        String anno_ricarica;
        String anno_fabbricazione;
        Calendar calendar = Calendar.getInstance();
        /**
         * A true flag means the field is sent as an empty string and its row shows the reset text
         * in red.
         */
        boolean azzera_data_revisione = false;
        boolean azzera_data_collaudo = false;
        boolean azzera_data_ricarica = false;
        boolean azzera_anno_fabbricazione = false;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        // Grafiche
        ImageButton img_revisione;
        ImageButton img_ricarica;
        ImageButton img_collaudo;
        ImageButton img_anno_fabbricazione;
        TextView txt_data_revisione;
        TextView txt_data_collaudo;
        TextView txt_data_ricarica;
        TextView txt_anno_fabbricazione;

        private final View.OnClickListener btn_onclick = new View.OnClickListener() {
            // This holds the last button clicked. The confirm lambda reads it only when the user
            // accepts, so it decides which field is reset.
            ImageButton btn;

            @Override
            public void onClick(View v) {
                // Only the four reset ImageButtons use this listener. Any other id falls through
                // the switch and changes nothing.
                btn = (ImageButton) v;

                // Alert di avviso
                Utils.genericQuest(context, handler,
                        context.getString(R.string.man_reset_date),
                        context.getString(R.string.man_reset_date_quest),
                        () -> handler.post(() -> {
                            // Imposta il testo della textview
                            switch (btn.getId()) {
                                case R.id.img_revisione:
                                    azzera_data_revisione = true;
                                    txt_data_revisione.setText(context.getText(R.string.common_reset));
                                    txt_data_revisione.setTextColor(context.getResources().getColor(R.color.rosso_scuro));
                                    break;

                                case R.id.img_collaudo:
                                    azzera_data_collaudo = true;
                                    txt_data_collaudo.setText(context.getText(R.string.common_reset));
                                    txt_data_collaudo.setTextColor(context.getResources().getColor(R.color.rosso_scuro));
                                    break;

                                case R.id.img_ricarica:
                                    azzera_data_ricarica = true;
                                    txt_data_ricarica.setText(context.getText(R.string.common_reset));
                                    txt_data_ricarica.setTextColor(context.getResources().getColor(R.color.rosso_scuro));
                                    break;

                                case R.id.img_anno_fabbricazione:
                                    azzera_anno_fabbricazione = true;
                                    txt_anno_fabbricazione.setText(context.getText(R.string.common_reset));
                                    txt_anno_fabbricazione.setTextColor(context.getResources().getColor(R.color.rosso_scuro));
                                    break;
                            }
                        }), null);
            }
        };

        /**
         * Constructing the object is enough to show the dialog, because the constructor ends by
         * calling selezionaDate(). p_array_manutenzioni must be non-null, because size() is called
         * on it.
         */
        public ModificaDate(Context context, Handler handler, int p_id_chiamata, ArrayList<Articolo_Chiamata> p_array_manutenzioni, boolean p_offline, Runnable callback) {
            // Imposta i parametri della classe
            this.context = context;
            this.handler = handler;
            this.p_id_chiamata = p_id_chiamata;
            this.p_array_manutenzioni = p_array_manutenzioni;
            this.p_offline = p_offline;
            this.callback = callback;
            // calendar is always today, and it only supplies the default day of the date pickers.
            calendar.setTime(new Date());

            // Se sono stati passati soltanto 1 articolo nell'array, configuro le date
            if (p_array_manutenzioni.size() == 1) {
                // Ciclo le date ed eventualmente imposto i calendar
                Articolo_Chiamata articolo = p_array_manutenzioni.get(0);
                // Converte le date testuali in calendar
                if (!articolo.Data_Revisione.equals("")) {
                    Date date = null;
                    try {
                        // The text is parsed and formatted again, so anno_revisione always holds
                        // dd/MM/yyyy. For example, "5/3/2021" becomes "05/03/2021". On a
                        // ParseException the field stays null, and the row shows no date.
                        date = sdf.parse(articolo.Data_Revisione);
                        if (date != null) {
                            anno_revisione = sdf.format(date);
                            calendar_revisione = Calendar.getInstance();
                            calendar_revisione.setTime(date);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (!articolo.Data_Collaudo.equals("")) {
                    Date date = null;
                    try {
                        date = sdf.parse(articolo.Data_Collaudo);
                        if (date != null) {
                            anno_collaudo = sdf.format(date);
                            calendar_collaudo = Calendar.getInstance();
                            calendar_collaudo.setTime(date);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (!articolo.Data_Ricarica.equals("")) {
                    Date date = null;
                    try {
                        date = sdf.parse(articolo.Data_Ricarica);
                        if (date != null) {
                            anno_ricarica = sdf.format(date);
                            calendar_ricarica = Calendar.getInstance();
                            calendar_ricarica.setTime(date);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // An Anno_Fabbricazione of 0 means no year is set, so anno_fabbricazione stays
                // null and the text view keeps its layout default.
                if (articolo.Anno_Fabbricazione != 0) {
                    try {
                        anno_fabbricazione = Integer.toString(articolo.Anno_Fabbricazione);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            selezionaDate();
        }

        /**
         * All view work is posted to the handler, so this may be called from any thread. The text
         * views are looked up again each time the dialog is built.
         */
        private void selezionaDate() {
            handler.post(() -> {
                try {
                    // Creo l'alert dialog
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    // set title
                    alertDialogBuilder.setTitle(context.getString(R.string.man_mod_dates_arts));
                    String esegui = context.getString(R.string.man_click_dates);
                    alertDialogBuilder.setMessage(esegui);

                    // Configuro il layout
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.dialog_manutenzioni_date, null);

                    // RIFERIMENTI
                    txt_data_revisione = (TextView) layout.findViewById(R.id.txt_data_revisione);
                    txt_data_collaudo = (TextView) layout.findViewById(R.id.txt_data_collaudo);
                    txt_data_ricarica = (TextView) layout.findViewById(R.id.txt_data_ricarica);
                    txt_anno_fabbricazione = (TextView) layout.findViewById(R.id.txt_anno_fabbricazione);

                    // REVISIONE
                    img_revisione = (ImageButton) layout.findViewById(R.id.img_revisione);
                    img_revisione.setOnClickListener(btn_onclick);
                    // COLLAUDO
                    img_collaudo = (ImageButton) layout.findViewById(R.id.img_collaudo);
                    img_collaudo.setOnClickListener(btn_onclick);
                    // RICARICA
                    img_ricarica = (ImageButton) layout.findViewById(R.id.img_ricarica);
                    img_ricarica.setOnClickListener(btn_onclick);
                    // ANNNO FAB
                    img_anno_fabbricazione = (ImageButton) layout.findViewById(R.id.img_anno_fabbricazione);
                    img_anno_fabbricazione.setOnClickListener(btn_onclick);

                    // DATA REVISIONE
                    LinearLayout ll_revisione = (LinearLayout) layout.findViewById(R.id.ll_revisione);
                    // Se esiste una data impostata la setto
                    if (anno_revisione != null && !anno_revisione.equals(""))
                        txt_data_revisione.setText(anno_revisione);
                    // OCL
                    ll_revisione.setOnClickListener(view -> {
                        // DATE PICKER
                        final DatePickerDialog dialog_selezione = new DatePickerDialog(
                                context,
                                (datePicker, year, month, day) -> {
                                    calendar_revisione = Calendar.getInstance();
                                    // The month comes from the DatePicker and is 0-based, as
                                    // Calendar.set expects. The time of day stays at the current
                                    // time, but only the dd/MM/yyyy form is ever used.
                                    calendar_revisione.set(year, month, day);
                                    // Picking a date cancels an earlier reset of the same field,
                                    // so the chosen date is what gets sent.
                                    azzera_data_revisione = false;
                                    handler.post(() -> {
                                        txt_data_revisione.setText(sdf.format(calendar_revisione.getTime()));
                                        txt_data_revisione.setTextColor(context.getResources().getColor(R.color.blu_1));
                                    });
                                },
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH)
                        );
                        // Se gia selezionata l'imposto
                        if (calendar_revisione != null)
                            dialog_selezione.updateDate(
                                    calendar_revisione.get(Calendar.YEAR),
                                    calendar_revisione.get(Calendar.MONTH),
                                    calendar_revisione.get(Calendar.DAY_OF_MONTH));
                        dialog_selezione.show();
                    });

                    // DATA COLLAUDO
                    LinearLayout ll_collaudo = (LinearLayout) layout.findViewById(R.id.ll_collaudo);
                    // Se esiste una data impostata la setto
                    if (anno_collaudo != null && !anno_collaudo.equals(""))
                        txt_data_collaudo.setText(anno_collaudo);
                    // OCL
                    ll_collaudo.setOnClickListener(view -> {
                        // DATE PICKER
                        final DatePickerDialog dialog_selezione = new DatePickerDialog(
                                context,
                                (datePicker, year, month, day) -> {
                                    calendar_collaudo = Calendar.getInstance();
                                    calendar_collaudo.set(year, month, day);
                                    azzera_data_collaudo = false;
                                    handler.post(() -> {
                                        txt_data_collaudo.setText(sdf.format(calendar_collaudo.getTime()));
                                        txt_data_collaudo.setTextColor(context.getResources().getColor(R.color.blu_1));
                                    });
                                },
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH)
                        );
                        // Se gia selezionata l'imposto
                        if (calendar_collaudo != null)
                            dialog_selezione.updateDate(
                                    calendar_collaudo.get(Calendar.YEAR),
                                    calendar_collaudo.get(Calendar.MONTH),
                                    calendar_collaudo.get(Calendar.DAY_OF_MONTH));
                        dialog_selezione.show();
                    });

                    // DATA RICARICA
                    LinearLayout ll_ricarica = (LinearLayout) layout.findViewById(R.id.ll_ricarica);
                    // Se esiste una data impostata la setto
                    if (anno_ricarica != null && !anno_ricarica.equals(""))
                        txt_data_ricarica.setText(anno_ricarica);
                    // OCL
                    ll_ricarica.setOnClickListener(view -> {
                        // DATE PICKER
                        final DatePickerDialog dialog_selezione = new DatePickerDialog(
                                context,
                                (datePicker, year, month, day) -> {
                                    calendar_ricarica = Calendar.getInstance();
                                    calendar_ricarica.set(year, month, day);
                                    azzera_data_ricarica = false;
                                    handler.post(() -> {
                                        txt_data_ricarica.setText(sdf.format(calendar_ricarica.getTime()));
                                        txt_data_ricarica.setTextColor(context.getResources().getColor(R.color.blu_1));
                                    });
                                },
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH)
                        );
                        // Se gia selezionata l'imposto
                        if (calendar_ricarica != null)
                            dialog_selezione.updateDate(
                                    calendar_ricarica.get(Calendar.YEAR),
                                    calendar_ricarica.get(Calendar.MONTH),
                                    calendar_ricarica.get(Calendar.DAY_OF_MONTH));
                        dialog_selezione.show();
                    });

                    // ANNO FABBRICAZIONE
                    LinearLayout ll_anno_fabbricazione = (LinearLayout) layout.findViewById(R.id.ll_anno_fabbricazione);
                    // Se esiste una data impostata la setto
                    if (anno_fabbricazione != null && !anno_fabbricazione.equals("0"))
                        txt_anno_fabbricazione.setText(anno_fabbricazione);
                    // OCL
                    ll_anno_fabbricazione.setOnClickListener(view -> {
                        // Ritorna le attività in background alla modalità UI
                        handler.post(() -> {
                            // Genera i 10 anni in lista
                            final String[] anni = new String[10];
                            // The list offers the current year and the nine before it, newest
                            // first. A current year of Y gives Y, Y-1, …, Y-9. Older years cannot
                            // be picked here.
                            int anno = Calendar.getInstance().get(Calendar.YEAR);
                            for (int uu = 0; uu < 10; uu++) {
                                anni[uu] = String.valueOf(anno);
                                anno--;
                            }

                            // DIALOG
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setCancelable(true);
                            builder.setTitle(context.getString(R.string.man_year_fab));
                            builder.setItems(anni,
                                    (dialog, which) -> {
                                        // cancel old dialog
                                        dialog.dismiss();
                                        // Memorizza l'anno selezionato e aggiorna la textview
                                        anno_fabbricazione = anni[which];
                                        handler.post(() -> {
                                            txt_anno_fabbricazione.setText(anno_fabbricazione);
                                            txt_anno_fabbricazione.setTextColor(context.getResources().getColor(R.color.blu_1));
                                        });
                                    });
                            // Pulsante cancella
                            builder.setPositiveButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());
                            // show it
                            builder.create().show();
                        });

                    });

                    // Imposto i pulsanti e il layout
                    alertDialogBuilder.setPositiveButton(context.getString(R.string.common_confirm),
                            (dialog, id) -> {
                                // setDateThread only starts a worker thread, so the dialog is
                                // dismissed without waiting for the sends.
                                setDateThread();
                                dialog.dismiss();
                            });
                    alertDialogBuilder.setView(layout);
                    alertDialogBuilder.setNegativeButton(context.getString(R.string.common_cancel),
                            (dialog, id) -> dialog.dismiss());

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } catch (Exception e) {
                    // Any failure while building the dialog goes to the common exception handler,
                    // and no dialog is shown.
                    Utils.gestioneEccezioni(context, e);
                }
            });
        }

        /**
         * The web service calls run on a new thread. UI updates are posted back through handler.
         */
        protected void setDateThread() {
            try {
                new Thread() {
                    ProgressDialog progress;
                    WebServiceResponse response;
                    boolean ok = false;

                    @Override
                    public void run() {
                        try {
                            // The ProgressDialog is created inside a posted runnable because this
                            // code runs on the worker thread and views must be created on the
                            // handler's thread.
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_send)));

                            // Ciclo gli articoli e invio le date modificate; al primo errore mi fermo
                            for (Articolo_Chiamata tempArticoli : p_array_manutenzioni) {
                                // Imposto l'hashmap per il web service
                                HashMap<String, String> param = new HashMap<>();
                                // Setta i dati
                                param.put("p_cliente", Utils.getIdCliente(context));
                                param.put("p_id_articolo_ub", String.valueOf(tempArticoli.ID_Articolo_Ub));
                                // REVISIONE
                                if (azzera_data_revisione)
                                    param.put("p_data_revisione", "");
                                else if (calendar_revisione != null)
                                    param.put("p_data_revisione", sdf.format(calendar_revisione.getTime()));
                                // COLLAUDO
                                if (azzera_data_collaudo)
                                    param.put("p_data_collaudo", "");
                                else if (calendar_collaudo != null)
                                    param.put("p_data_collaudo", sdf.format(calendar_collaudo.getTime()));
                                // RICARICA
                                if (azzera_data_ricarica)
                                    param.put("p_data_ricarica", "");
                                else if (calendar_ricarica != null)
                                    param.put("p_data_ricarica", sdf.format(calendar_ricarica.getTime()));
                                // ANNO FABBRICAZIONE
                                if (azzera_anno_fabbricazione)
                                    param.put("p_anno_fabbricazione", "");
                                else if (anno_fabbricazione != null)
                                    param.put("p_anno_fabbricazione", anno_fabbricazione);

                                // Chiama il web service
                                EvoWebService service = new EvoWebService(context);
                                // p_offline is passed to CALL_WS as well. In offline mode only
                                // response.url is used below.
                                response = service.CALL_WS("MANUTENZIONI_SET_DATE", param, p_offline);
                                // In modalità offline memorizza la richiesta e i dati nel database
                                if (p_offline) {
                                    // Ottiene l'istanza del database
                                    DatabaseHelper db = DatabaseHelper.getInstance(context);
                                    // Memorizza i dati nel database
                                    db.inserisciWebServiceManutenzioniOffline(response.url, p_id_chiamata, tempArticoli.ID);
                                    // Imposta i dati nell'articolo chiamata
                                    if (calendar_revisione != null)
                                        db.aggiornaCampoArticoliManutenzioniOffline(p_id_chiamata, tempArticoli.ID, "Data_Revisione", sdf.format(calendar_revisione.getTime()));
                                    if (calendar_collaudo != null)
                                        db.aggiornaCampoArticoliManutenzioniOffline(p_id_chiamata, tempArticoli.ID, "Data_Collaudo", sdf.format(calendar_collaudo.getTime()));
                                    if (calendar_ricarica != null)
                                        db.aggiornaCampoArticoliManutenzioniOffline(p_id_chiamata, tempArticoli.ID, "Data_Ricarica", sdf.format(calendar_ricarica.getTime()));
                                    if (anno_fabbricazione != null)
                                        db.aggiornaCampoArticoliManutenzioniOffline(p_id_chiamata, tempArticoli.ID, "Anno_Fabbricazione", anno_fabbricazione);
                                    // Operazione riuscita
                                    ok = true;
                                } else if (response.response.equals("OK")) ok = true;
                                else {
                                    ok = false;
                                    // The loop stops at the first response that is not "OK".
                                    // Articles already sent keep their new dates, and the rest are
                                    // not sent.
                                    break;
                                }
                            }

                            if (ok) {
                                String res_ok = context.getString(R.string.man_date_updated);
                                // The success alert is shown through Utils with handler, so it can
                                // be called from the worker thread.
                                Utils.genericAlert(context, handler, "Date", res_ok);

                                // Ritorna in UI
                                handler.post(() -> {
                                    // Notifica l'aggiornamento delle manutenzioni
                                    Intent intent = new Intent();
                                    intent.setAction("it.torrilia.AGGIORNA_MANUTENZIONI");
                                    intent.putExtra("mantieni_check", true);
                                    context.sendBroadcast(intent);
                                });


                            } else {
                                // Notifica
                                String res_genericerror = context.getString(R.string.common_error);
                                // Retrying calls setDateThread again, which resends every article
                                // from the first one. The loop keeps no record of which articles
                                // already succeeded.
                                Utils.genericRetry(context, handler, res_genericerror, response.response, () -> setDateThread());
                            }

                            // The callback runs after both success and failure (including the
                            // retry prompt). It runs before the progress dialog is cancelled. It
                            // does not run if an exception is thrown above.
                            if (callback != null) callback.run();

                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        } finally {
                            // The cancel is posted to the same handler that posted the show at the
                            // start of run(), so it queues behind it. Calling progress.cancel()
                            // directly here could find progress still null, because the show may
                            // not have run yet.
                            handler.post(() -> progress.cancel());
                        }
                    }
                }.start();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    }

}
