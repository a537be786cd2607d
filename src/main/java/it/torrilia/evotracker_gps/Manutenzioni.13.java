package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.widget.EditText;

import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.WebServiceResponse;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Notes editor for a set of maintenance articles of one call: it asks for a note, then sends it to
 * every article in the list.
 */
public class Manutenzioni {

    public static class ModificaNote
    {
        String p_note = "";
        Context context;
        Handler handler;
        int p_id_chiamata;
        ArrayList<Articolo_Chiamata> p_array_manutenzioni;
        boolean p_offline;
        Runnable callback;

        public ModificaNote(Context context, Handler handler, int p_id_chiamata, ArrayList<Articolo_Chiamata> p_array_manutenzioni,
                            boolean p_offline, Runnable callback)
        {
            this.context = context;
            this.handler = handler;
            this.p_id_chiamata = p_id_chiamata;
            this.p_array_manutenzioni = p_array_manutenzioni;
            this.p_offline = p_offline;
            this.callback = callback;

            // Constructing the object shows the dialog at once; no separate call is needed.
            dialogNote();
        }

        protected void dialogNote()
        {
            try
            {
                // The dialog is built and shown on the handler's thread, whatever thread the
                // constructor runs on.
                handler.post(() -> {
                    try
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setTitle(context.getString(R.string.common_note));

                        final EditText input = new EditText(context);
                        input.setHint(context.getString(R.string.man_insert_note));
                        input.setLines(3);
                        input.setGravity(Gravity.TOP);

                        builder.setView(input);
                        builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());
                        builder.setPositiveButton(context.getString(R.string.common_confirm), (dialog, which) -> {
                            // The note is kept in a field so that a retry of setNoteThread resends
                            // the same text without asking again.
                            p_note = input.getText().toString();
                            dialog.dismiss();
                            setNoteThread();
                        });

                        // Only the two buttons close the dialog. Cancel sends nothing and never
                        // runs the callback.
                        builder.setCancelable(false);
                        builder.create().show();
                    }
                    catch(Exception e)
                    {
                        Utils.gestioneEccezioni(context, e);
                    }
                });
            }
            catch(Exception e)
            {
                Utils.gestioneEccezioni(context, e);
            }
        }

        protected void setNoteThread()
        {
            try
            {
                // The web service calls run off the handler's thread; every UI change is posted
                // back through the handler.
                new Thread()
                {
                    ProgressDialog progress;
                    WebServiceResponse response;
                    boolean ok = false;

                    @Override
                    public void run()
                    {
                        try
                        {
                            // progress is assigned inside a posted task. The cancel in finally is
                            // posted to the same handler later, so it runs after this show.
                            handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_send)));

                            // One call per article, all with the same note.
                            for(Articolo_Chiamata articolo_chiamata : p_array_manutenzioni)
                            {
                                HashMap<String, String> params = new HashMap<>();
                                params.put("p_cliente", Utils.getIdCliente(context));
                                params.put("p_id_articolo_ub", String.valueOf(articolo_chiamata.ID_Articolo_Ub));
                                params.put("p_note", p_note);

                                response = new EvoWebService(context).CALL_WS("MANUTENZIONI_SET_DATE", params, p_offline);

                                // Se sono offline, inserisco le info sull'upload nella tabella a parte
                                if(p_offline)
                                {
                                    DatabaseHelper db = DatabaseHelper.getInstance(context);

                                    db.inserisciWebServiceManutenzioniOffline(response.url, p_id_chiamata, articolo_chiamata.ID);

                                    db.aggiornaCampoArticoliManutenzioniOffline(p_id_chiamata, articolo_chiamata.ID, "Note", p_note);

                                    // Offline, the queued request always counts as success,
                                    // whatever the response holds.
                                    ok = true;
                                }
                                else if(response.response.equals("OK"))
                                    ok = true;
                                else
                                {
                                    // Al primo errore interrompo l'invio
                                    ok = false;
                                    // Online, ok is true only if every article answered "OK". A
                                    // retry resends all articles, including those already
                                    // accepted.
                                    break;
                                }
                            }

                            if(ok)
                            {
                                Utils.genericAlert(context, handler, context.getString(R.string.common_dates), context.getString(R.string.man_note_updated));

                                // Aggiorno la lista
                                handler.post(() -> {
                                    Intent intent = new Intent();
                                    intent.setAction("it.torrilia.AGGIORNA_MANUTENZIONI");
                                    intent.putExtra("mantieni_check", true);
                                    context.sendBroadcast(intent);
                                });
                            }
                            else
                                Utils.genericRetry(context, handler, context.getString(R.string.common_error), response.response, () -> setNoteThread());

                            // The callback runs on this worker thread after both success and
                            // failure.
                            if(callback != null)
                                callback.run();
                        }
                        catch(Exception e)
                        {
                            Utils.gestioneEccezioni(context, e);
                        }
                        finally
                        {
                            handler.post(() -> progress.cancel());
                        }
                    }
                }.start();
            }
            catch(Exception e)
            {
                Utils.gestioneEccezioni(context, e);
            }
        }
    }

}
