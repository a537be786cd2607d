package it.torrilia.evotracker_gps;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import it.torrilia.type.GeoLoggerGiroUbicazioni;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeoLogger extends FragmentActivity  implements
        ActionBar.TabListener {

	private Context context;
	ProgressDialog progress;

	/**
	 * Clients known to the route, unique by esportazione_codice. Both searches add clients here,
	 * and verificaCdcGiro adds them from a background thread.
	 */
	ArrayList<GeoLoggerGiroUbicazioni>  g_array_giro = new ArrayList<GeoLoggerGiroUbicazioni>();

    /**
     * handleMessage is empty, so this handler is only useful for post().
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

	// Drives the dialogs and barcode steps for a manual delivery note.
	public class BollettaManuale{
        int quantita = 1;
        String g_filtro = "";
        ArrayList<String> codice_colli = new ArrayList<String>();
        String codice_bolletta;
        ArrayList<GeoLoggerGiroUbicazioni> array_ubicazioni = new ArrayList<GeoLoggerGiroUbicazioni>();
        int stato_letture = 0;
        String codice_mittente;
        TextView txt_bolla;
        TextView txt_message;
        TextView txt_mittente;
        TextView txt_destinatario;
        LinearLayout ll_colli;
        String codice_destinatario;
        String nome_operatore;
        Context context;
        View view;
        private Dialog dialog;
        Handler handler;

        /**
         * Lists the known locations for the current step. An empty array_ubicazioni skips the list
         * and opens the free search directly.
         */
        private void showUbicazioni() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<String> listItems = new ArrayList<String>();
                        // items is built in the same order as array_ubicazioni, so the clicked
                        // index picks the matching location below.
                        for (GeoLoggerGiroUbicazioni object : array_ubicazioni) {
                            listItems.add("\n" + object.ragione_sociale + "\n");
                        }
                        String[] items = new String[listItems.size()];
                        listItems.toArray(items);
                        if (listItems.size() > 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            switch (stato_letture) {
                                case 1:
                                    builder.setTitle("SELEZIONE MITTENTE");
                                    break;
                                case 2:
                                    builder.setTitle("SELEZIONE DESTINATARIO");
                                    break;
                            }
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    dialog.dismiss();
                                    switch (stato_letture) {
                                        case 1:
                                            codice_mittente = array_ubicazioni.get(item).esportazione_codice;
                                            richiestaBarcodeUbicazioneDestinatario();
                                            break;
                                        case 2:
                                            codice_destinatario = array_ubicazioni.get(item).esportazione_codice;
                                            richiestaBarcodeColli();
                                            break;
                                    }
                                }
                            });
                            builder.setNeutralButton("Indietro", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    indietro();
                                }
                            });
                            builder.setPositiveButton("Fuori giro", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    ricercaUbicazione();
                                }
                            });
                            builder.setCancelable(false);
                            // Only one dialog is kept in the dialog field. Any dialog still
                            // showing is closed before it is replaced, so steps never stack.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            dialog = builder.create();
                            dialog.show();
                        } else {
                            ricercaUbicazione();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

        /**
         * Free-text or barcode search for the current step. "Annulla" returns to the location
         * list, and "Indietro" ends the reading through terminaLettura.
         */
        private void ricercaUbicazione(){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        switch (stato_letture) {
                            case 1:
                                builder.setTitle("RICERCA MITTENTE");
                                break;
                            case 2:
                                builder.setTitle("RICERCA DESTINATARIO");
                                break;
                        }
                        final EditText input2 = new EditText(context);
                        input2.setHint("Inserisci filtro o leggi barcode...");
                        // Prefilled with the last filter, so a search that found nothing can be
                        // edited instead of retyped.
                        input2.setText(g_filtro);
                        input2.setLines(1);
                        input2.setGravity(Gravity.TOP);

                        // LayoutParams per il posizionamento
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(8, 8, 8, 8);
                        input2.setLayoutParams(lp);

                        builder.setView(input2);
                        builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                showUbicazioni();
                            }
                        });
                        builder.setNeutralButton("Indietro", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                terminaLettura();
                            }
                        });
                        builder.setPositiveButton("Ricerca", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The text is read before dismissing and kept in g_filtro so a
                                // reopened search box can show it again.
                                g_filtro = input2.getText().toString();
                                dialog.dismiss();
                                ricercaUbicazioneFiltro(g_filtro);
                            }
                        });
                        builder.setCancelable(false);
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        dialog = builder.create();
                        dialog.show();
                    } catch (Exception e) {
                    }
                }
            });
        }

        /**
         * Runs the client search on its own thread because it calls the web service. The progress
         * dialog is shown and dismissed through runOnUiThread, so context must be an Activity.
         */
        private void ricercaUbicazioneFiltro(final String p_filtro){
            Thread thread = new Thread("ricercaUbicazioneFiltro") {
                // This progress field belongs to the thread object and is separate from
                // GeoLogger.progress.
                ProgressDialog progress;
                ArrayList<GeoLoggerGiroUbicazioni> array = new ArrayList<GeoLoggerGiroUbicazioni>();
                public void run() {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress = ProgressDialog.show(context, "",
                                    "Caricamento...");
                        }
                    });
                    try {
                        if (Utils.checkNetwork(context)) {
                            array = new EvoWebService(context).SENSORI_GET_CLIENTI(p_filtro);
                            if (array != null && array.size() > 0) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
                                            switch (stato_letture) {
                                                case 1:
                                                    builderSingle.setTitle("SELEZIONE MITTENTE");
                                                    break;
                                                case 2:
                                                    builderSingle.setTitle("SELEZIONE DESTINATARIO");
                                                    break;
                                            }
                                            ListView list = new ListView(context);
                                            list.setAdapter(new CustomAdapters.CustomAdapterGiro(context, R.layout.list_chiamate_giro_new_item, array));
                                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    // The listener gets no dialog argument, so this
                                                    // dismisses the field dialog that was assigned just
                                                    // below.
                                                    dialog.dismiss();
                                                    boolean is_found = false;
                                                    GeoLoggerGiroUbicazioni giro = (GeoLoggerGiroUbicazioni) parent.getItemAtPosition(position);
                                                    // g_array_giro is kept free of duplicate
                                                    // esportazione_codice values. A client picked twice
                                                    // is added only once.
                                                    for (GeoLoggerGiroUbicazioni cliente : g_array_giro) {
                                                        if (cliente.esportazione_codice.equals(giro.esportazione_codice)) {
                                                            is_found = true;
                                                            break;
                                                        }
                                                    }
                                                    if (is_found == false)
                                                        g_array_giro.add(giro);

                                                    // Clears the filter so the next search box opens
                                                    // empty after a successful pick.
                                                    g_filtro = "";
                                                    switch (stato_letture) {
                                                        case 1:
                                                            codice_mittente = giro.esportazione_codice;
                                                            richiestaBarcodeUbicazioneDestinatario();
                                                            break;
                                                        case 2:
                                                            codice_destinatario = giro.esportazione_codice;
                                                            richiestaBarcodeColli();
                                                            break;
                                                    }
                                                }
                                            });
                                            builderSingle.setView(list);

                                            builderSingle.setNegativeButton("Indietro", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    ricercaUbicazione();
                                                }
                                            });
                                            builderSingle.setCancelable(false);
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                            dialog = builderSingle.create();
                                            dialog.show();
                                        } catch (Exception e) {
                                            Utils.gestioneEccezioni(context, e);
                                        }
                                    }
                                });
                            } else {
                                Utils.toastShort(context, handler, "Nessun risultato");
                                ricercaUbicazione();
                            }
                        } else {
                            Utils.toastShort(context, handler, "Connessione dati assente");
                            ricercaUbicazione();
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    });
                }
            };

            thread.start();
        }

        /**
         * The code is cleared and the state set before showing the list, because showUbicazioni
         * and its click handler branch on stato_letture.
         */
        private void richiestaBarcodeUbicazioneMittente(){
            codice_mittente = "";
            stato_letture = 1;
            showUbicazioni();
        }

        private void richiestaBarcodeUbicazioneDestinatario(){
            codice_destinatario = "";
            stato_letture = 2;
            showUbicazioni();
        }

        /**
         * Enters state 3 and redraws the summary. The package list is rebuilt from codice_colli
         * each time, so a removal in indietro shows up at once.
         */
        private void richiestaBarcodeColli() {
            stato_letture = 3;
            checkDialog();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        txt_bolla.setText(codice_bolletta);
                        txt_mittente.setText(codice_mittente);
                        txt_destinatario.setText(codice_destinatario);
                        // Shows the number of the next package, for example "LEGGERE BARCODE COLLO
                        // 3..." after two codes have been read.
                        txt_message.setText("LEGGERE BARCODE COLLO " + String.valueOf(codice_colli.size() + 1) + "...");

                        ll_colli.removeAllViews();
                        for (int i = 0; i < codice_colli.size(); i++) {
                            TextView textView = new TextView(context);
                            textView.setText("COLLO " + String.valueOf(i + 1) + ": " + codice_colli.get(i));
                            textView.setTextSize(16);
                            ll_colli.addView(textView);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

        /**
         * Steps one stage back. From the sender it ends the reading, and from the recipient it
         * returns to the sender, clearing it. From the package step it first drops the last
         * package read, then returns to the recipient once none are left. State 0 does nothing.
         */
        private void indietro()
        {
            try
            {
                switch (stato_letture)
                {
                    case 1:
                        terminaLettura();
                        break;
                    case 2:
                        richiestaBarcodeUbicazioneMittente();
                        break;
                    case 3:
                        if (codice_colli.size() > 0)
                        {
                            codice_colli.remove(codice_colli.size() - 1);
                            richiestaBarcodeColli();
                        }
                        else
                        {
                            richiestaBarcodeUbicazioneDestinatario();
                        }
                        break;
                }
            }
            catch (Exception e)
            {
                Utils.gestioneEccezioni(context, e);
            }
        }

        /**
         * Asks for the picked-up package count and then the operator name. A non-numeric answer
         * shows a toast and reopens this dialog.
         */
        private void richiestaQuantita(){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    EditText txt_qta;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Numero colli ritirati");
                    txt_qta = new EditText(context);
                    txt_qta.setInputType(InputType.TYPE_CLASS_NUMBER);
                    txt_qta.setHint("Inserire il numero di colli ritirati");
                    builder.setView(txt_qta);
                    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            indietro();
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String value = txt_qta.getText().toString();
                            // Only text accepted by Utils.isInteger reaches parseInt, so quantita
                            // keeps its previous value (1 at start) on rejected input.
                            if (Utils.isInteger(value)) {
                                quantita = Integer.parseInt(value);
                                richiestaNome();
                            } else {
                                Utils.toastShort(context, handler, "Inserire un valore numerico");
                                richiestaQuantita();
                            }
                        }
                    });
                    builder.setCancelable(false);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = builder.create();
                    dialog.show();
                }
            });
        }

        /**
         * The name entered here is passed to richiestaFirma with a "MITT. " prefix, for example
         * "MITT. " + "Rossi" gives "MITT. Rossi".
         */
        private void richiestaNome(){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    EditText txt_filtro;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Nome operatore mittente");
                    txt_filtro = new EditText(context);
                    txt_filtro.setHint("Inserire il nome dell'operatore");
                    builder.setView(txt_filtro);
                    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            indietro();
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            nome_operatore = txt_filtro.getText().toString();
                            richiestaFirma(context, codice_bolletta, "MITT. " + nome_operatore);
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = builder.create();
                    dialog.show();
                }
            });
        }
        /**
         * Resolves the code chosen in the current step (1 = sender, 2 = recipient) into
         * g_array_giro before verificaCdcGiroEnd runs. In any other state the code stays "" and
         * that empty string is what gets searched.
         */
        private void verificaCdcGiro(){
            Thread thread = new Thread("verificaCdcGiro") {
                ProgressDialog progress;
                ArrayList<GeoLoggerGiroUbicazioni> array = new ArrayList<GeoLoggerGiroUbicazioni>();
                public void run() {
                    String g_cdc = "";
                    switch (stato_letture) {
                        case 1:
                            g_cdc = codice_mittente;
                            break;
                        case 2:
                            g_cdc = codice_destinatario;
                            break;
                    }

                    boolean is_found = false;
                    for(GeoLoggerGiroUbicazioni cliente : g_array_giro)
                        if (cliente.esportazione_codice.equals(g_cdc)) {
                            is_found = true;
                            break;
                        }

                    // A code already in g_array_giro skips the network call and the progress
                    // dialog entirely.
                    if (is_found)
                        verificaCdcGiroEnd();
                    else {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress = ProgressDialog.show(context, "",
                                        "Caricamento...");
                            }
                        });
                        try {
                            if (Utils.checkNetwork(context)) {
                                array = new EvoWebService(context).SENSORI_GET_CLIENTI(g_cdc);
                                if (array != null && array.size() > 0) {
                                    // Only an exact esportazione_codice match is added.
                                    // verificaCdcGiroEnd still runs when the service returns rows
                                    // but none matches exactly.
                                    for (GeoLoggerGiroUbicazioni giro : array)
                                        if (giro.esportazione_codice.equals(g_cdc)) {
                                            g_array_giro.add(giro);
                                            break;
                                        }

                                    verificaCdcGiroEnd();
                                } else
                                    Utils.genericRetry(context, handler, "ATTENZIONE", "CDC non trovato", new Runnable() {
                                        @Override
                                        public void run() {
                                            verificaCdcGiro();
                                        }
                                    });
                            } else
                                Utils.genericRetry(context, handler, "ATTENZIONE", "Connessione dati assente", new Runnable() {
                                    @Override
                                    public void run() {
                                        verificaCdcGiro();
                                    }
                                });
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                            }
                        });
                    }
                }
            };
            thread.start();
        }
    }
}
