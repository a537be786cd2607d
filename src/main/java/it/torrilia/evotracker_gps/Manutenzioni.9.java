package it.torrilia.evotracker_gps;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.material.chip.Chip;
import it.torrilia.type.Ricambio_Articolo;
import it.torrilia.type.Soglie;
import java.util.ArrayList;

public class Manutenzioni {

    /**
     * Only one of each dialog is kept. Opening another overwrites the field, and listeners that
     * read it then act on the newest one.
     */
    static AlertDialog dialogAzioniRicambi;
    static AlertDialog filtraRicambiDialog;

    /**
     * Lets spare parts and consumables be searched, filtered by category and saved against a
     * maintenance job, offline or online.
     */
    public static class Ricambi {

        public Chip cp_catture;
        private LinearLayout ll_azioni_ricambi;
        private ManutenzioniRicambiAdapter mManutenzioniRicambiAdapter;
        ImageButton ricambi_btn_barcode;
        ImageButton ricambi_btn_manuale;

        public androidx.appcompat.widget.SearchView searchView;

        String p_descrizione = "";
        int p_id_art_ricambio = 0;
        /**
         * Static flag, cleared whenever the search text changes.
         */
        static boolean filtraTipologie = false;

        ArrayList<Ricambio_Articolo> array_temp = new ArrayList<>();

        Context context;
        Handler handler;
        int p_id_manutenzione;
        int p_id_chiamata;
        int p_id_articolo;
        boolean p_offline;

        /**
         * Asks for a text filter before searching. The last accepted filter is kept in preferences
         * so it can be reused.
         */
        protected void ricambiListaFiltro() {
            handler.post(() -> {
                try {
                    AlertDialog.Builder alert;
                    alert = new AlertDialog.Builder(context);
                    alert.setTitle(context.getString(R.string.man_rep_con));
                    final EditText input = new EditText(context);
                    input.setHint(context.getString(R.string.man_rec_filter));
                    input.setLines(1);
                    input.setGravity(Gravity.TOP);
                    // The field is pre-filled with the last accepted filter saved under
                    // "manutenzioni_filtro_ricambi".
                    input.setText(Utils.getPreference(context).getString("manutenzioni_filtro_ricambi", ""));
                    alert.setView(input);
                    // The null listener is replaced after show() (see below). A listener set here
                    // would always close the dialog, even on a rejected filter.
                    alert.setPositiveButton(context.getString(R.string.common_search), null);
                    alert.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> {
                        input.setText("");
                        filtraRicambiDialog.dismiss();
                    });
                    alert.setNeutralButton(context.getString(R.string.commons_tutti), (dialog, which) -> {
                        input.setText("");
                        dialog.dismiss();
                        // "All" clears the saved filter so the next opening starts empty, then
                        // searches with "" to list every item.
                        Utils.getPreference(context).edit().putString("manutenzioni_filtro_ricambi", "").apply();
                        ricambiListaRicerca("");
                    });
                    alert.setCancelable(false);
                    filtraRicambiDialog = alert.create();
                    filtraRicambiDialog.show();
                    // The positive button is given its own listener only after show(), because
                    // getButton returns the button only once the dialog is shown. Overriding it
                    // this way keeps the dialog open when the filter is rejected.
                    filtraRicambiDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                        String filtro = input.getText().toString();
                        // Filters shorter than 3 characters only show a toast and leave the dialog
                        // open. The empty string is rejected here too; the "All" button is the
                        // only way to search without a filter.
                        if (filtro.equals("") || filtro.length() < 3) {
                            Utils.toastShort(context, handler, "Inserire almeno 3 caratteri!");
                        } else {
                            input.setText("");
                            filtraRicambiDialog.dismiss();
                            Utils.getPreference(context).edit().putString("manutenzioni_filtro_ricambi", filtro).apply();
                            ricambiListaRicerca(filtro);
                        }
                    });
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            });
        }

        /**
         * These counts and type lists are static, so they are shared by every Ricambi instance.
         * The first count above zero decides which category is preselected.
         */
        static int qtRicambi, qtConsumi, qtCatture, qtCisterneCarburante,
                qtFornitoriCarburante, qtTipologieGeneriche, qtTipologieGenericheContatori,
                qtVeicoli;

        static ArrayList<String> arrayTipoRicambi = new ArrayList<>();
        static ArrayList<String> arrayTipoConsumi = new ArrayList<>();
        static ArrayList<String> arrayTipoCatture = new ArrayList<>();
        static ArrayList<String> arrayTipoCisterneCarb = new ArrayList<>();
        static ArrayList<String> arrayTipoFornitoriCarb = new ArrayList<>();
        static ArrayList<String> arrayTipoTipologieGen = new ArrayList<>();
        static ArrayList<String> arrayTipoTipologieGenCont = new ArrayList<>();
        static ArrayList<String> arrayTipoVeicoli = new ArrayList<>();
        static ArrayList<Ricambio_Articolo> ricambiArticoliSelezionati;

        /**
         * Loads on a worker thread and builds every dialog through handler. In offline mode it
         * searches by article, otherwise by maintenance and call.
         */
        protected void ricambiListaRicerca(String filtro) {
            try {
                // The database work runs off the main thread. Every view change is posted back
                // through handler.
                Thread thread = new Thread("ricambiListaRicerca") {
                    final DatabaseHelper db = DatabaseHelper.getInstance(context);
                    // These are fields of the anonymous Thread, not locals. That lets the posted
                    // lambdas assign them, which they could not do to effectively-final locals.
                    ArrayList<Ricambio_Articolo> array = new ArrayList<>();
                    ProgressDialog pd;
                    AlertDialog.Builder alert;
                    Dialog ddRicambi;

                    @Override
                    public void run() {
                        try {
                            // Showing and cancelling the progress dialog are both posted to the
                            // same handler. The show runs first, so pd is already assigned when
                            // the cancel in finally runs, even if loading fails.
                            handler.post(() -> pd = ProgressDialog.show(context, "", "Caricamento ricambi..."));

                            // This runs on the worker thread before either branch, so both the
                            // offline and online paths start from the same cleared state.
                            db.deleteRicambiManutenzione();

                            if (p_offline) {
                                array = getRicambiOffline(filtro, p_id_articolo);
                                if (array.size() > 0) {
                                    //RICAMBI OFFLINE
                                    handler.post(() -> {
                                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                                        View convertView = inflater.inflate(R.layout.list_generic_new, null);
                                        ListView lv = (ListView) convertView.findViewById(R.id.listview);
                                        CustomAdapters.CustomAdapterRicambi ca = new CustomAdapters.CustomAdapterRicambi(context, R.layout.list_generic_new_item, array);
                                        lv.setAdapter(ca);
                                        // Selecting an item asks for its quantity
                                        lv.setOnItemClickListener((parent, view1, position, id) -> {
                                            // The chosen description and ID are stored in fields
                                            // before ricambiQuantita(), which follows on from this
                                            // selection.
                                            Ricambio_Articolo item = (Ricambio_Articolo) parent.getItemAtPosition(position); // Get the item out of the adapter
                                            p_descrizione = item.Descrizione; //Change the value of the String
                                            p_id_art_ricambio = item.ID; //Change the value of the ID

                                            ricambiQuantita();

                                            ddRicambi.dismiss(); // Close the dialog
                                        });
                                        lv.setOnItemLongClickListener((parent, view1, position, id) -> {
                                            Ricambio_Articolo item = (Ricambio_Articolo) parent.getItemAtPosition(position); // Get the item out of the adapter
                                            // A long press only shows the cost and sale prices and
                                            // consumes the event, so no selection follows.
                                            Utils.toastLong(context, handler, item.Descrizione + context.getString(R.string.man_cost_price) + item.Prezzo_Costo + context.getString(R.string.man_ven_price) + item.Prezzo_Vendita + "€");
                                            return true;
                                        });
                                        alert = new AlertDialog.Builder(context);
                                        alert.setTitle(context.getString(R.string.man_rep_con));
                                        alert.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> {
                                            dialog.dismiss(); // Close the dialog
                                            // Cancelling the list returns to the filter dialog
                                            // instead of leaving the flow.
                                            ricambiListaFiltro(); //Go back to the Filter
                                        });
                                        alert.setView(convertView);
                                        ddRicambi = alert.create();
                                        ddRicambi.show();
                                    });
                                } else {
                                    handler.post(() -> {
                                        Utils.toastShort(context, handler, context.getString(R.string.man_no_rec_found));
                                        // With no results, the filter dialog is reopened so
                                        // another filter can be tried.
                                        ricambiListaFiltro(); //Go back to the Filter
                                    });
                                }
                            } else {

                                array = getRicambiChiamataMan(context, handler, p_id_manutenzione, p_id_chiamata, false, filtro, false);
                                // array_temp keeps the full unfiltered result. array is replaced
                                // below by the filtered subset, and filtering by category needs
                                // the whole list to start from.
                                array_temp = new ArrayList<>(array);

                                handler.post(() -> {

                                    if (array.size() > 0) {
                                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                                        View convertView = inflater.inflate(R.layout.manutenzioni_lista_azioni_ricambi, null);
                                        // Only the first category with a count above zero is
                                        // preselected, checked in the order 1 to 8. Only ricambi
                                        // passes true to getChipsFiltriTipologie. If every count
                                        // is 0, array stays unfiltered and no category chips are
                                        // built here.
                                        if (qtRicambi > 0) {
                                            array = filtraRicambi(1, array_temp);
                                            getChipsFiltriTipologie(inflater, convertView, arrayTipoRicambi, true);
                                        } else if (qtConsumi > 0) {
                                            array = filtraRicambi(2, array_temp);
                                            getChipsFiltriTipologie(inflater, convertView, arrayTipoConsumi, false);
                                        } else if (qtCatture > 0) {
                                            array = filtraRicambi(3, array_temp);
                                            getChipsFiltriTipologie(inflater, convertView, arrayTipoCatture, false);
                                        } else if (qtCisterneCarburante > 0) {
                                            array = filtraRicambi(4, array_temp);
                                            getChipsFiltriTipologie(inflater, convertView, arrayTipoCisterneCarb, false);
                                        } else if (qtFornitoriCarburante > 0) {
                                            array = filtraRicambi(5, array_temp);
                                            getChipsFiltriTipologie(inflater, convertView, arrayTipoFornitoriCarb, false);
                                        } else if (qtTipologieGeneriche > 0) {
                                            array = filtraRicambi(6, array_temp);
                                            getChipsFiltriTipologie(inflater, convertView, arrayTipoTipologieGen, false);
                                        } else if (qtTipologieGenericheContatori > 0) {
                                            array = filtraRicambi(7, array_temp);
                                            getChipsFiltriTipologie(inflater, convertView, arrayTipoTipologieGenCont, false);
                                        } else if (qtVeicoli > 0) {
                                            array = filtraRicambi(8, array_temp);
                                            getChipsFiltriTipologie(inflater, convertView, arrayTipoVeicoli, false);
                                        }
                                        alert = new AlertDialog.Builder(context);
                                        alert.setTitle(context.getString(R.string.man_rep_con));

                                        searchView = convertView.findViewById(R.id.sv_search);
                                        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
                                            @Override
                                            public boolean onQueryTextSubmit(String query) {
                                                return true;
                                            }
                                            @Override
                                            public boolean onQueryTextChange(String newText) {
                                                // The adapter is assigned further down, before the
                                                // dialog is shown. This listener only fires on
                                                // typing, so it runs after that. Any text change
                                                // also clears the category-filter flag.
                                                mManutenzioniRicambiAdapter.getFilter().filter(newText);
                                                filtraTipologie = false;
                                                return true;
                                            }
                                        });

                                        ll_azioni_ricambi = convertView.findViewById(R.id.ll_azioni_ricambi);
                                        ll_azioni_ricambi.setVisibility(View.VISIBLE);

                                        LinearLayout ll_ricambi = convertView.findViewById(R.id.ll_ricambi);
                                        // In this layout only the actions panel is shown and the
                                        // other section is hidden.
                                        ll_ricambi.setVisibility(View.GONE);

                                        ricambi_btn_manuale = convertView.findViewById(R.id.ricambi_btn_manuale);
                                        ricambi_btn_manuale.setBackgroundColor(context.getResources().getColor(R.color.grigio_chiaro));

                                        ricambi_btn_barcode = convertView.findViewById(R.id.ricambi_btn_barcode);
                                        ricambi_btn_barcode.setBackgroundColor(context.getResources().getColor(R.color.grigio_chiaro));

                                        ricambi_btn_manuale.setOnClickListener(view -> {
                                            ricambi_btn_manuale.setBackgroundColor(context.getResources().getColor(R.color.blu_chiaro));
                                            ricambi_btn_barcode.setBackgroundColor(context.getResources().getColor(R.color.grigio_chiaro));

                                            // Clearing the query without submitting still triggers
                                            // onQueryTextChange. That resets the adapter filter
                                            // before the mode switches.
                                            searchView.setQuery("", false);

                                            ricambiManuale();
                                        });

                                        ricambi_btn_barcode.setOnClickListener(view -> {
                                            ricambi_btn_manuale.setBackgroundColor(context.getResources().getColor(R.color.grigio_chiaro));
                                            ricambi_btn_barcode.setBackgroundColor(context.getResources().getColor(R.color.blu_chiaro));

                                            // Same reset as for the manual button, so barcode mode
                                            // starts from the unfiltered list.
                                            searchView.setQuery("", false);

                                            ricambiBarcode();
                                        });

                                        ListView lv_ricambi = convertView.findViewById(R.id.lv_ricambi);
                                        mManutenzioniRicambiAdapter = new ManutenzioniRicambiAdapter(context, array, ricambiArticoliSelezionati, cp_catture);
                                        lv_ricambi.setAdapter(mManutenzioniRicambiAdapter);

                                        // Selecting an item asks for its quantity
                                        lv_ricambi.setOnItemClickListener((parent, view, position, id) -> {
                                            Ricambio_Articolo item = (Ricambio_Articolo) parent.getItemAtPosition(position); // Get the item out of the adapter
                                            p_descrizione = item.Descrizione; //Change the value of the String
                                            p_id_art_ricambio = item.ID; //Change the value of the ID

                                            ricambiQuantita();

                                            ddRicambi.dismiss(); // Close the dialog
                                        });

                                        lv_ricambi.setOnItemLongClickListener((parent, view, position, id) -> {
                                            Ricambio_Articolo item = (Ricambio_Articolo) parent.getItemAtPosition(position); // Get the item out of the adapter
                                            Utils.toastLong(context, handler, item.Descrizione + context.getString(R.string.man_cost_price) + item.Prezzo_Costo + context.getString(R.string.man_ven_price) + item.Prezzo_Vendita + "€");
                                            return true;
                                        });

                                        setChips(convertView, inflater);

                                        alert.setView(convertView);
                                        alert.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> {
                                            dialog.dismiss();
                                            // Cancelling here goes back through ricambi(true)
                                            // instead of the filter dialog.
                                            ricambi(true);
                                        });
                                        // This empty listener is replaced after show() by the
                                        // threshold check. The dialog then stays open when the
                                        // warning is declined.
                                        alert.setPositiveButton(context.getString(R.string.common_confirm), (dialog, which) -> {
                                        });
                                        // The null listener is overridden after show(), so asking
                                        // to confirm the reset does not close the main dialog.
                                        alert.setNeutralButton(context.getString(R.string.txt_reset), null);
                                        alert.setCancelable(true);
                                        dialogAzioniRicambi = alert.create();
                                        dialogAzioniRicambi.show();

                                        dialogAzioniRicambi.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {

                                            // The items to check come from the adapter's static
                                            // selection list, not from array.
                                            ArrayList<Ricambio_Articolo> listaRicambi = ManutenzioniRicambiAdapter.getListaRicambi();

                                            boolean superiAMax = false;

                                            for (int i = 0; i < listaRicambi.size(); i++) {
                                                // The last Soglie entry of an item is taken as its
                                                // maximum threshold. Items with no thresholds are
                                                // never flagged.
                                                ArrayList<Soglie> arrSoglie = new ArrayList<>(listaRicambi.get(i).soglie);
                                                if (arrSoglie.size() > 0) {
                                                    // Quantita is cast to int before comparing, so the
                                                    // fraction is dropped. For example, 5.9 against a
                                                    // maximum of 5 compares as 5 and is not flagged,
                                                    // while 6 is.
                                                    if ((int) listaRicambi.get(i).Quantita > arrSoglie.get(arrSoglie.size() - 1).valore) {
                                                        superiAMax = true;
                                                    }
                                                }
                                            }

                                            if (superiAMax) {
                                                AlertDialog.Builder alert1;
                                                alert1 = new AlertDialog.Builder(context);
                                                alert1.setTitle(context.getString(R.string.common_warning));
                                                alert1.setMessage("Alcune quantità di catture che hai inserito superano la soglia Max prevista, verrà inserito il valore Max di soglia, vuoi confermare?");
                                                alert1.setCancelable(true);
                                                alert1.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {
                                                    for (int i = 0; i < listaRicambi.size(); i++) {
                                                        ArrayList<Soglie> arrSoglie = new ArrayList<>(listaRicambi.get(i).soglie);
                                                        if (arrSoglie.size() > 0) {
                                                            if ((int) listaRicambi.get(i).Quantita > arrSoglie.get(arrSoglie.size() - 1).valore) {
                                                                // Quantities over the maximum are replaced by the
                                                                // maximum itself. For example, 12 with a maximum of
                                                                // 10 is saved as 10.
                                                                listaRicambi.get(i).setQuantita(arrSoglie.get(arrSoglie.size() - 1).valore);
                                                            }
                                                        }
                                                    }
                                                    dialog.dismiss();
                                                    dialogAzioniRicambi.dismiss();
                                                    // The main dialog is dismissed before saving. This
                                                    // is the only point where ricambiThread runs after a
                                                    // clamp.
                                                    ricambiThread();
                                                });
                                                alert1.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> {
                                                    // Declining rechecks the catture chip and leaves the
                                                    // main dialog open so the quantities can be edited.
                                                    cp_catture.setChecked(true);
                                                    dialog.dismiss();
                                                });
                                                alert1.create().show();
                                            } else {
                                                dialogAzioniRicambi.dismiss();
                                                ricambiThread();
                                            }
                                        });

                                        dialogAzioniRicambi.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                                            AlertDialog.Builder alert12;
                                            alert12 = new AlertDialog.Builder(context);
                                            alert12.setTitle(context.getString(R.string.common_warning));
                                            alert12.setMessage("Sei sicuro di voler deselezionare tutti i ricambi/consumi della lista?");
                                            alert12.setCancelable(true);
                                            alert12.setPositiveButton(context.getString(R.string.txt_elimina), (dialog, which) -> {
                                                mManutenzioniRicambiAdapter.resetSelection();
                                                dialog.dismiss();
                                            });
                                            alert12.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());
                                            alert12.create().show();
                                        });

                                    } else {
                                        handler.post(() -> Utils.toastShort(context, handler, context.getString(R.string.man_no_rec_found)));
                                    }
                                });
                            }
                        } catch (final Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        } finally {
                            // Posted rather than called directly because the worker thread must
                            // not touch the dialog.
                            handler.post(() -> pd.cancel());
                        }
                    }
                };
                thread.start();

            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    }
}
