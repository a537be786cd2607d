package it.torrilia.evotracker_gps;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import it.torrilia.type.Chiamata;
import it.torrilia.type.ChiamateTotali;
import it.torrilia.type.WebServiceResponse;
import java.util.HashMap;

public class Manutenzioni {




    public static class setDescrizioneIntervento {
        EditText txt_descrizione;
        AlertDialog dialog;

        Context context;
        String descrizione;
        Runnable callback;
        Chiamata chiamata;

        /**
         * Main-thread handler. It shows the dialogs, and it is passed to
         * azioniDescrizioneIntervento on long press. A message with what 100 replaces the stored
         * description with String.valueOf(obj).
         */
        private final Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message message) {
                if (message.what == 100) {
                    descrizione = String.valueOf(message.obj);

                    // Before the dialog is built the field is null, so only the stored text
                    // changes. showInputWindow then picks it up.
                    if (txt_descrizione != null) {
                        handler.post(() -> txt_descrizione.setText(descrizione));
                    }
                }
            }
        };

        /**
         * Opening the dialog is a side effect of construction. chiamata must be non-null because
         * it is read straight away.
         */
        public setDescrizioneIntervento(Context _context, Chiamata _chiamata, Runnable _callback) {
            context = _context;
            chiamata = _chiamata;
            callback = _callback;

            descrizione = chiamata.Descrizione_Intervento;

            showInputWindow();
        }

        private void showInputWindow() {
            // Built through the main-looper handler, so the constructor may be called from any
            // thread.
            handler.post(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(context.getString(R.string.man_int_desc));

                txt_descrizione = new EditText(context);
                txt_descrizione.setText(descrizione);
                txt_descrizione.setHint(context.getString(R.string.man_insert_int_desc));
                txt_descrizione.setLines(10);
                txt_descrizione.setGravity(Gravity.TOP);

                // Copies the unsaved text into chiamata before opening the actions, so this write
                // stays even if the dialog is later cancelled. Returning false leaves the long
                // click unconsumed.
                txt_descrizione.setOnLongClickListener(view -> {
                    chiamata.Descrizione_Intervento = txt_descrizione.getText().toString();
                    new azioniDescrizioneIntervento(context, chiamata, handler);
                    return false;
                });

                builder.setView(txt_descrizione);

                builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());
                // Only OK updates descrizione and sends it. Cancel leaves descrizione as it was.
                builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {
                    dialog.dismiss();
                    descrizione = txt_descrizione.getText().toString();

                    setDescrizione();
                });
                // Back and outside taps do not close it, so only the two buttons end the dialog.
                builder.setCancelable(false);

                dialog = builder.create();
                dialog.show();
            });

        }

        private void setDescrizione() {
            // Runs the web call off the main thread.
            new Thread("setDescrizione") {
                ProgressDialog progress;

                public void run() {
                    // Show and the cancel at the end are both posted to the same main-looper
                    // handler. They run in that order, so progress is set before cancel reads it.
                    handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_send)));

                    try {
                        HashMap<String, String> param = new HashMap<>();
                        param.put("p_id_chiamata", String.valueOf(chiamata.ID_Chiamata));
                        param.put("p_descrizione", descrizione);

                        WebServiceResponse resp = new EvoWebService(context).CALL_WS("CHIAMATE_SET_DESCRIZIONE", param, false);

                        // Offline calls are not judged by resp.response. The request url is queued
                        // locally with the call id, the local copy is updated, and the callback
                        // runs.
                        if (chiamata.offline) {
                            DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(resp.url, chiamata.ID_Chiamata, 0);

                            chiamata.Descrizione_Intervento = descrizione;
                            DatabaseHelper.getInstance(context).updateChiamataOffline(chiamata);

                            if (callback != null) {
                                callback.run();
                            }
                        } else {
                            // Online, only an exact "OK" counts as success. In this branch
                            // chiamata.Descrizione_Intervento is not changed here.
                            if (resp.response.equals("OK")) {
                                if (callback != null) {
                                    callback.run();
                                }
                            } else {
                                // Retry calls setDescrizione again, which starts a new thread with
                                // its own progress dialog.
                                Utils.genericRetry(context, handler, context.getString(R.string.man_inter_desc), resp.response, () -> setDescrizione());
                            }
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }

                    // Outside the try, so the progress dialog is closed after an exception as
                    // well.
                    handler.post(() -> progress.cancel());
                }
            }.start();
        }
    }


    /**
     * Starting with the constructor, this chain runs: totals (if manutenzioni_Totali), optional
     * adjustment, then document sending (if doc_Invio). The handler must belong to the main thread
     * because every dialog is posted through it.
     */
    public static class totaliChiamata {
        Context context;
        Handler handler;

        int p_id_chiamata;


        public totaliChiamata(final Context _context, Handler _handler, int _p_id_chiamata) {
            context = _context;
            handler = _handler;
            p_id_chiamata = _p_id_chiamata;

            richiestaTotali();
        }

        private void richiestaTotali() {
            try {
                //Check main flag
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("manutenzioni_Totali", false)) {
                    richiestaTotali_a();
                } else {
                    inviaDocumenti();
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        private void richiestaTotali_a() {
            try {
                new Thread() {
                    ProgressDialog progress;

                    @Override
                    public void run() {
                        try {
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_ongoing_calc_totals)));

                            ChiamateTotali Totali = new EvoWebService(context).CHIAMATE_GET_TOTALI(p_id_chiamata);

                            // A null result shows no dialog and never reaches inviaDocumenti, so
                            // the chain stops here.
                            if (Totali != null) {
                                rettificaTotali(Totali);
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        } finally {
                            // In finally, so the progress dialog closes on success, on a null
                            // result and on an exception.
                            handler.post(() -> progress.cancel());
                        }
                    }
                }
                        .start();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        private void rettificaTotali(ChiamateTotali p_chiamate_totali) {
            try {
                handler.post(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle(context.getString(R.string.man_calls_total));
                    builder.setMessage(context.getString(R.string.man_int_duration) + p_chiamate_totali.Tot_Durata_Calc + "\r\n" +
                            context.getString(R.string.man_journey_duration) + p_chiamate_totali.Tot_Viaggio_Calc + "\r\n" +
                            context.getString(R.string.man_distance) + p_chiamate_totali.Tot_Distanza_Calc + "km");
                    builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {
                        dialog.dismiss();
                        inviaDocumenti();
                    });

                    //Check Flag rettifica totali
                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("manutenzioni_Totali_Rettifica", false)) {
                        builder.setNeutralButton(context.getString(R.string.common_adjust), (dialog, which) -> {
                            rettificaTotali_a(p_chiamate_totali);
                            dialog.dismiss();
                        });
                    }

                    // Cancel also goes on to document sending, just like OK.
                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> {
                        dialog.dismiss();
                        inviaDocumenti();
                    });
                    builder.create().show();
                });
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        private void rettificaTotali_a(ChiamateTotali p_chiamate_totali) {
            try {
                handler.post(() -> {
                    View view = (View) ((LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.dialog_rettifica_totali, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    String buffore = null;

                    //Durata
                    int Durata_Ore = 0;
                    int Durata_Minute = 0;
                    int Durata_Secondi = 0;

                    // Parses text such as "1h 05m 30s". Spaces are stripped to "1h05m30s", giving
                    // 1, 5 and 30. A missing unit stays 0, so "45m" gives 0, 45, 0. The h, m, s
                    // order matters: each step cuts off the part already read. Searching "s" first
                    // would try to parse "1h05m30".
                    buffore = p_chiamate_totali.Tot_Durata_Calc.replace(" ", "");
                    if (buffore.contains("h")) {
                        Durata_Ore = Integer.parseInt(buffore.substring(0, buffore.indexOf("h")));
                        buffore = buffore.substring(buffore.indexOf("h") + 1);
                    }

                    if (buffore.contains("m")) {
                        Durata_Minute = Integer.parseInt(buffore.substring(0, buffore.indexOf("m")));
                        buffore = buffore.substring(buffore.indexOf("m") + 1);
                    }

                    if (buffore.contains("s")) {
                        Durata_Secondi = Integer.parseInt(buffore.substring(0, buffore.indexOf("s")));
                    }

                    //Viaggio
                    int Viaggio_Ore = 0;
                    int Viaggio_Minute = 0;
                    int Viaggio_Secondi = 0;

                    // Same parsing as the duration, applied to the travel time.
                    buffore = p_chiamate_totali.Tot_Viaggio_Calc.replace(" ", "");
                    if (buffore.contains("h")) {
                        Viaggio_Ore = Integer.parseInt(buffore.substring(0, buffore.indexOf("h")));
                        buffore = buffore.substring(buffore.indexOf("h") + 1);
                    }

                    if (buffore.contains("m")) {
                        Viaggio_Minute = Integer.parseInt(buffore.substring(0, buffore.indexOf("m")));
                        buffore = buffore.substring(buffore.indexOf("m") + 1);
                    }

                    if (buffore.contains("s")) {
                        Viaggio_Secondi = Integer.parseInt(buffore.substring(0, buffore.indexOf("s")));
                    }

                    final TextView txt_durata_h = (TextView) view.findViewById(R.id.txt_durata_h);
                    txt_durata_h.setText(String.valueOf(Durata_Ore));

                    final TextView txt_durata_m = (TextView) view.findViewById(R.id.txt_durata_m);
                    txt_durata_m.setText(String.valueOf(Durata_Minute));

                    final TextView txt_durata_s = (TextView) view.findViewById(R.id.txt_durata_s);
                    txt_durata_s.setText(String.valueOf(Durata_Secondi));

                    final TextView txt_viaggio_h = (TextView) view.findViewById(R.id.txt_viaggio_h);
                    txt_viaggio_h.setText(String.valueOf(Viaggio_Ore));

                    final TextView txt_viaggio_m = (TextView) view.findViewById(R.id.txt_viaggio_m);
                    txt_viaggio_m.setText(String.valueOf(Viaggio_Minute));

                    final TextView txt_viaggio_s = (TextView) view.findViewById(R.id.txt_viaggio_s);
                    txt_viaggio_s.setText(String.valueOf(Viaggio_Secondi));

                    final TextView txt_distanza = (TextView) view.findViewById(R.id.txt_distanza);
                    txt_distanza.setText(String.valueOf(p_chiamate_totali.Tot_Distanza_Calc));

                    builder.setPositiveButton(context.getString(R.string.common_confirm), (dialog, which) -> {
                        try {

                            // Rebuilds the values in the same shape that was parsed, e.g. "1h 5m
                            // 30s". A distance that is not a number throws, and the error is
                            // reported. Document sending then happens only after a successful
                            // save.
                            rettificaTotali_b(txt_durata_h.getText().toString() + "h " + txt_durata_m.getText().toString() + "m " + txt_durata_s.getText().toString() + "s",
                                    txt_viaggio_h.getText().toString() + "h " + txt_viaggio_m.getText().toString() + "m " + txt_viaggio_s.getText().toString() + "s",
                                    Double.parseDouble(txt_distanza.getText().toString()));

                            dialog.dismiss();
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    });

                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> {
                        dialog.dismiss();
                        inviaDocumenti();
                    });

                    builder.setTitle(context.getString(R.string.man_adjust_total));

                    builder.setView(view);
                    builder.create().show();
                });
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        private void rettificaTotali_b(final String p_durata, final String p_viaggio, final double p_distanza) {
            try {
                new Thread() {
                    ProgressDialog progress;

                    String ret;

                    @Override
                    public void run() {
                        try {
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_ongoing_adjust_totals)));

                            // The thread fields ret and progress let the posted lambdas read
                            // values assigned inside run.
                            ret = new EvoWebService(context).CHIAMATE_SET_TOTALI(p_id_chiamata, p_durata, p_viaggio, p_distanza);

                            // "OK" shows a toast and moves on to documents. Any other text is
                            // shown as a warning.
                            if (ret.equals("OK")) {
                                Utils.toastShort(context, handler, context.getString(R.string.man_adjust_successful));

                                inviaDocumenti();
                            } else {
                                handler.post(() -> {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                    dialog.setTitle(context.getString(R.string.common_warning));
                                    dialog.setMessage(ret);

                                    dialog.setCancelable(true);
                                    dialog.setPositiveButton(context.getString(R.string.common_retry),
                                            (dialogInterface, i) -> {
                                                // Retry resends the same values the user confirmed.
                                                // Cancel ends the chain without sending documents.
                                                rettificaTotali_b(p_durata, p_viaggio, p_distanza);
                                                dialogInterface.dismiss();
                                            });
                                    dialog.setNegativeButton(context.getString(R.string.common_cancel),
                                            (dialogInterface, i) -> dialogInterface.dismiss());
                                    dialog.create().show();
                                });
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        } finally {
                            handler.post(() -> progress.cancel());
                        }
                    }
                }.start();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        private void inviaDocumenti() {
            try {
                //Check main flag
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("doc_Invio", false)) {
                    handler.post(() -> {
                        View view = (View) ((LayoutInflater) context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.dialog_invio_documento, null);

                        final CheckBox txt_fax = (CheckBox) view.findViewById(R.id.check_fax);
                        final CheckBox txt_mail = (CheckBox) view.findViewById(R.id.check_mail);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        // The checkboxes are read when OK is pressed. Leaving both unchecked still
                        // sends the request with false, false.
                        builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {
                            boolean invia_fax = txt_fax.isChecked();
                            boolean invia_mail = txt_mail.isChecked();

                            inviaDocumentiThread(invia_fax, invia_mail);

                            dialog.dismiss();
                        });

                        // Cancel skips sending. Nothing else follows in the chain.
                        builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());

                        builder.setTitle(context.getString(R.string.common_send_doc));
                        builder.setView(view);
                        builder.create().show();
                    });
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        private void inviaDocumentiThread(final boolean invia_fax, final boolean invia_email) {
            try {
                new Thread("inviaDocumenti") {
                    ProgressDialog progress;

                    String ret;

                    @Override
                    public void run() {
                        try {
                            // Same ordering as the other threads: show is posted before the cancel
                            // in finally, and both run on the same handler.
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_sending_doc)));

                            ret = new EvoWebService(context).CHIAMATE_SEND_REPORT(p_id_chiamata, invia_fax, invia_email);

                            // Only "OK" shows success. Otherwise the server text is shown, and
                            // retry resends with the same fax and mail choices.
                            if (ret.equals("OK")) {
                                Utils.toastShort(context, handler, context.getString(R.string.man_doc_sended));
                            } else {
                                handler.post(() -> {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                    dialog.setTitle(context.getString(R.string.common_warning));
                                    dialog.setMessage(ret);

                                    dialog.setCancelable(true);
                                    dialog.setPositiveButton(context.getString(R.string.common_retry),
                                            (dialogInterface, i) -> {
                                                inviaDocumentiThread(invia_fax, invia_email);
                                                dialogInterface.dismiss();
                                            });
                                    dialog.setNegativeButton(context.getString(R.string.common_cancel),
                                            (dialogInterface, i) -> dialogInterface.dismiss());
                                    dialog.create().show();
                                });
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        } finally {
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
