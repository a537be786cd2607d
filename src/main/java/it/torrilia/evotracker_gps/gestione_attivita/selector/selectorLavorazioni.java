/*
 * Shows a searchable dialog for picking a lavorazione and writes the choice into two TextViews
 * from the caller, one for the description and one for the ID. Construction at once posts
 * showDialog to the handler, which builds the dialog and calls bindList; every change to the
 * search field stores the text in filter and calls bindList again. bindList reloads l_array from
 * the database through one of three queries, with a placeholder row first, and either installs
 * CustomAdapter with its click handler or hands it the new list.
 */
package it.torrilia.evotracker_gps.gestione_attivita.selector;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.torrilia.evotracker_gps.DatabaseHelper;
import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.type.Lavorazione;

import java.util.ArrayList;
import java.util.Locale;

public class selectorLavorazioni {

    //region Variabili globali
    final int id_operatore;
    /**
     * Together with id_ubicazione, picks the query in bindList; a value of 0 or less skips that
     * filter.
     */
    final int id_mansione;
    final int id_ubicazione;
    Context context;
    Handler handler;
    Dialog dialog;
    Lavorazione lavorazione;
    ListView listView;
    /**
     * Current search text, passed to every query; empty at first.
     */
    String filter = "";
    ArrayList<Lavorazione> l_array = new ArrayList<Lavorazione>();
    DatabaseHelper db;
    TextView txt_lavorazione_info;
    TextView txt_id_lavorazione_info;
    //endregion

    public selectorLavorazioni(Context context, Handler handler, DatabaseHelper db, TextView txt_id_lavorazione_info, TextView txt_lavorazione_info, int id_operatore, int id_mansione, int id_ubicazione) {
        this.context = context;
        this.handler = handler;
        this.db=db;
        this.txt_lavorazione_info=txt_lavorazione_info;
        this.txt_id_lavorazione_info=txt_id_lavorazione_info;
        this.id_operatore=id_operatore;
        this.id_mansione = id_mansione;
        this.id_ubicazione = id_ubicazione;
        // The dialog is requested at once, so the caller only needs to construct the object.
        showDialog();
    }

    private void showDialog(){
        // Posted to the handler, so the dialog and views are built on the thread that handler runs
        // on.
        handler.post(() -> {
            try {
                AlertDialog.Builder builder_sml = new AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                @SuppressLint("InflateParams") View convertView = inflater.inflate(R.layout.selector_list, null);
                listView = convertView.findViewById(R.id.listview);
                TextView search = convertView.findViewById(R.id.txt_ricerca);
                search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    public void afterTextChanged(Editable s) {
                        // code to execute after the text is changed...
                        filter=s.toString();
                        bindList();
                    }
                });

                builder_sml.setView(convertView);
                builder_sml.setTitle(context.getResources().getString(R.string.seleziona_lavorazione));

                builder_sml.setNegativeButton(context.getResources().getString(R.string.txt_annulla),
                        (dialog1, which) -> dialog1.dismiss());

                builder_sml.setNeutralButton(context.getResources().getString(R.string.txt_reset),
                        (dialog1, which) -> {
                            // Reset restores the not-selected state: default text, ID 0, dark grey
                            // colour.
                            txt_lavorazione_info.setText(context.getResources().getString(R.string.txt_non_selezionata));
                            txt_id_lavorazione_info.setText("0");
                            txt_lavorazione_info.setTextColor(context.getResources().getColor(R.color.grigio_scuro));
                            dialog1.dismiss();
                        });

                dialog=builder_sml.create();
                dialog.show();

                // Focus goes to the search field once the dialog is visible.
                search.requestFocus();

                // First load with the empty filter; listView is assigned above, so bindList can
                // use it.
                bindList();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
                Utils.toastShort(context, handler, context.getResources().getString(R.string.txt_alert_toast_eccezione));
            }
        });
    }

    private void bindList(){
        try {
            Cursor cursor;
            l_array.clear();
            // The placeholder with ID -1 is always the first row, so picking it writes -1 into the
            // ID view.
            l_array.add(new Lavorazione(-1,"Nessuna lavorazione",false,0));

            // Priority: by mansione when set and its preference is on, otherwise by ubicazione
            // under its own preference, otherwise all rows; each query gets the search text.
            if (id_mansione>0 && Utils.getBooleanPreference(context,"attivita_lavorazione_mansione")==true)
                cursor=db.getLavorazioniMansione(id_mansione,filter);
            else {
                if (id_ubicazione>0  && Utils.getBooleanPreference(context,"pres_lav_ubicazione")==true)
                    cursor = db.getLavorazioniUbicazione(id_ubicazione, filter);
                else
                    cursor = db.getLavorazioni(filter);
            }
            try {
                while (cursor.moveToNext()) {
                    // Column 0 is not read; columns 1 to 4 give the ID, the description, a flag
                    // true when above 0 and a further integer.
                    Lavorazione lavorazione = new Lavorazione(cursor.getInt(1), cursor.getString(2), cursor.getInt(3) > 0 ? true : false, cursor.getInt(4));
                    l_array.add(lavorazione);
                }
            } finally {
                // The cursor is closed even when building a row throws.
                cursor.close();
            }

            if (l_array.size() > 0) {
                // Adattatore con un layout creato appositamente; setItems aggiorna il dataset.
                CustomAdapter adapterLista = (CustomAdapter) listView.getAdapter();
                // Only the first bind creates the adapter and click handler; later binds swap the
                // list, so the existing handler stays.
                if (adapterLista == null) {
                    listView.setAdapter(new CustomAdapter(context, R.layout.selector_item_1, l_array));
                    listView.setOnItemClickListener((parent, view, position, id) -> {
                        // questo è l'evento chiamato al click sulla voce selezionata
                        // nell'elenco delle lavorazioni
                        dialog.dismiss();
                        // The tapped row comes from the adapter's own copy through getItem.
                        lavorazione = (Lavorazione) parent.getItemAtPosition(position);

                        txt_lavorazione_info.setText(lavorazione.Descrizione);
                        txt_lavorazione_info.setTextColor(context.getResources().getColor(R.color.verde_scuro));
                        // Written as a plain integer formatted with the default locale.
                        txt_id_lavorazione_info.setText(String.format(Locale.getDefault(),"%d",lavorazione.ID));
                    });
                } else {
                    adapterLista.setItems(l_array);
                }
            } else {
                Utils.toastShort(context, handler, context.getResources().getString(R.string.nessuna_lavorazione_disponibile));
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            Utils.toastShort(context, handler, context.getResources().getString(R.string.txt_alert_toast_eccezione));
        }
    }

    /**
     * Keeps its own copy of the rows; getView, getItem and getCount read that copy, so the list
     * given to super does not decide what shows.
     */
    private static class CustomAdapter extends ArrayAdapter<Lavorazione> {
        ArrayList<Lavorazione> l_array;
        final int textViewResourceId;
        final Context context;

        public CustomAdapter(Context context, int textViewResourceId, ArrayList<Lavorazione> l_array) {
            super(context, textViewResourceId, l_array);
            // Copied, so later clears of the caller's list do not change the rows shown.
            this.l_array = new ArrayList<Lavorazione>(l_array);
            this.textViewResourceId = textViewResourceId;
            this.context = context;
        }

        @Override
        public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View v;
            // Reuses a recycled row when given one and inflates only otherwise.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(textViewResourceId, parent, false);
            } else {
                v = convertView;
            }

            Lavorazione p = l_array.get(position);
            ((TextView) v.findViewById(R.id.txt_1)).setText(p.Descrizione);

            return v;
        }

        public void setItems(ArrayList<Lavorazione> l_array) {
            this.l_array = new ArrayList<Lavorazione>(l_array);
            // Both notifications follow the swap, so the ListView redraws from the new copy.
            notifyDataSetInvalidated();
            notifyDataSetChanged();
        }

        @Override
        public @NonNull Lavorazione getItem(int i) {
            return l_array.get(i);
        }

        @Override
        public int getCount() {
            return l_array.size();
        }
    }
}
