/*
 * Lets the user pick an operator from a list fetched from the web service and shows the choice in
 * a layout that holds an operator name view and an operator id view. gestisciOperatore fills those
 * views from the operator stored by Utils and makes the operator row clickable. Each click calls
 * scegliOperatore, which fetches on a background thread and posts every view change to the
 * handler. The dialog's search box filters the loaded list in the adapter without a new request,
 * and tapping a row writes the name and id back into the layout.
 */
package it.torrilia.evotracker_gps.gestione_attivita.selector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import it.torrilia.evotracker_gps.EvoWebService;
import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.evotracker_gps.manutenzioni_smart.ManutenzioniSmartScegliOperatoreAdapter;
import it.torrilia.type.Operatore;

import java.util.ArrayList;
import java.util.Locale;

public class selectorOperatore
{
    /**
     * Creates a new thread on each call, so every click starts a new fetch and opens a new dialog.
     */
    private static void scegliOperatore(Context context, View layout, Handler handler)
    {

        Thread thread = new Thread("scegliOperatore")
        {
            // These fields of the anonymous thread are shared between run and the runnables it
            // posts. progress and dialog are assigned on the handler's thread; array is assigned
            // on the worker thread.
            ProgressDialog progress;
            Dialog dialog;
            ArrayList<Operatore> array = new ArrayList<>();

            @Override
            public void run()
            {
                try
                {
                    // The progress dialog is shown through the handler because run executes on the
                    // worker thread.
                    handler.post(()->
                                 {
                                     progress = ProgressDialog.show(context, "",
                                                                    context.getResources().getString(R.string.caricamento_operatori));
                                 });

                    EvoWebService webService = new EvoWebService(context);
                    // The network request runs here on the worker thread, with an empty string and
                    // the stored operator id as arguments.
                    array = webService.OPERATORI_GET_3("", Utils.getIdOperatore(context));

                    // Only a non-empty result opens the dialog; an empty result posts a toast
                    // instead.
                    if(array.size() > 0)
                    {
                        // The dialog is built in a posted runnable, queued behind the progress
                        // runnable on the same handler, so it runs after the progress dialog has
                        // been created.
                        handler.post(()->
                                     {

                                         LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                         View mylist = inflater.inflate(R.layout.dialog_searchable_list, null);

                                         ListView listview = mylist.findViewById(R.id.lv_list);

                                         ManutenzioniSmartScegliOperatoreAdapter adapter =
                                             new ManutenzioniSmartScegliOperatoreAdapter(context, array);

                                         listview.setAdapter(adapter);

                                         listview.setOnItemClickListener((parent, view, position, id)->
                                                                         {
                                                                             TextView txt_Operatore =
                                                                                 layout.findViewById(R.id.txt_operatore_modale);
                                                                             TextView txt_ID_operatore =
                                                                                 layout.findViewById(R.id.txt_id_operatore_modale);

                                                                             // position refers to the adapter's current items,
                                                                             // which may be filtered. A null item leaves the id
                                                                             // view unchanged and shows the placeholder in dark
                                                                             // red.
                                                                             Operatore operatore = adapter.getItem(position);

                                                                             if(operatore == null)
                                                                             {
                                                                                 txt_Operatore.setText(context.getResources().getString(R.string.seleziona_operatore));
                                                                                 txt_Operatore.setTextColor(context.getResources().getColor(R.color.rosso_scuro));
                                                                             }
                                                                             else
                                                                             {
                                                                                 txt_Operatore.setText(operatore.Nome_Operatore);
                                                                                 txt_ID_operatore.setText(String.valueOf(operatore.ID_Operatore));
                                                                             }

                                                                             // Dismisses the dialog field that is assigned
                                                                             // further down; a tap can only happen once the
                                                                             // dialog is shown, so the field is set by then.
                                                                             dialog.dismiss();
                                                                         });

                                         EditText etSearch = mylist.findViewById(R.id.et_search);
                                         etSearch.addTextChangedListener(new TextWatcher()
                                         {
                                             @Override
                                             public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
                                             {
                                                 /* NIENTE */
                                             }

                                             @Override
                                             public void onTextChanged(CharSequence charSequence, int start, int before, int count)
                                             {
                                                 /* NIENTE */
                                             }

                                             @Override
                                             public void afterTextChanged(Editable editable)
                                             {
                                                 // The adapter filters the list it already holds;
                                                 // typing makes no new web request.
                                                 adapter.getFilter().filter(editable.toString());
                                             }
                                         });

                                         AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                         builder.setTitle(context.getResources().getString(R.string.titolo_operatore));
                                         builder.setTitle(context.getResources().getString(R.string.scegli_operatore));
                                         builder.setIcon(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_person, context.getTheme()));

                                         // The lambda's dialog parameter is the dialog that was
                                         // clicked, not the thread's dialog field.
                                         builder.setNegativeButton(context.getResources().getString(R.string.txt_annulla), (dialog, which) -> dialog.dismiss());

                                         builder.setView(mylist);
                                         dialog = builder.create();
                                         dialog.show();
                                     });
                    }
                    else
                    {
                        handler.post(()-> Utils.toastShort(context,
                                                           handler,
                                                           context.getResources().getString(R.string.nessun_operatore_trovato)));
                    }
                }
                catch(Exception ex)
                {
                    Utils.gestioneEccezioni(context, ex);
                    Utils.toastShort(context, handler, context.getResources().getString(R.string.txt_alert_toast_eccezione));
                }
                finally
                {
                    // Runs on success and on failure. It is posted after the show runnable on the
                    // same handler, so it executes after progress has been assigned.
                    handler.post(()->progress.cancel());
                }
            }
        };

        thread.start();
    }
    /**
     * Entry point for the screen: fills the operator views and wires the click that opens the
     * picker. The click lambda keeps ctx, layout and handler for every later open.
     */
    public static void gestisciOperatore(Context ctx, View layout, Handler handler)
    {

        TextView txt_Operatore = layout.findViewById(R.id.txt_operatore_modale);
        TextView txt_ID_operatore = layout.findViewById(R.id.txt_id_operatore_modale);
        LinearLayout ll_operatori = layout.findViewById(R.id.ll_operatore_modale);

        String s_desc_operatore = Utils.getDescOperatore(ctx);
        // An empty stored description shows the "select operator" placeholder instead of a blank
        // label.
        txt_Operatore.setText(s_desc_operatore.equals("")
                                  ? ctx.getResources().getString(R.string.seleziona_operatore)
                                  : s_desc_operatore);
        // The stored id is formatted with %d in the default locale, so an id of 12 is shown as
        // "12".
        txt_ID_operatore.setText(String.format(Locale.getDefault(),
                                               "%d",
                                               Utils.getIdOperatore(ctx)));

        // Nothing is fetched until the row is tapped; each tap starts a new fetch.
        ll_operatori.setOnClickListener(v->
                                        {
                                            scegliOperatore(ctx, layout, handler);
                                        });
    }
}
