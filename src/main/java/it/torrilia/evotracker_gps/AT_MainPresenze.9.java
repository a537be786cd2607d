package it.torrilia.evotracker_gps;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.Presenza;
import java.util.ArrayList;

public class AT_MainPresenze extends AppCompatActivity {

    private static Presenza g_presenza;

    private DatabaseHelper databaseHelper;
    private boolean g_veicolo_selezionato = false;
    private ProgressDialog progress;
    private Context context;
    SharedPreferences preference;
    private final Handler handler = new OwnHandler(this);

    private class LavorazioniSelector {
        int id_operatore;
        int id_mansione;
        Dialog dialog;
        ListView listView;
        Lavorazione lavorazione;
        String filter = "";
        ArrayList<Lavorazione> l_array = new ArrayList<>();
        ArrayList<Lavorazione> arrayLavTemp = new ArrayList<>();

        @SuppressWarnings("unchecked")
        public LavorazioniSelector(int id_operatore) {
            this.id_operatore = id_operatore;
            this.id_mansione = databaseHelper.getMansioneOperatore(id_operatore);
            String idMezzo = Utils.getStringPreference(context, "pres_id_dispositivo");

            // With a vehicle set, the list comes from the web service instead of the local database
            if (preference.getBoolean("pres_lav_veicolo", false) && !idMezzo.equals("")) {
                // The web call must not run on the main thread, so it runs here while the progress
                // dialog is shown and cancelled through runOnUiThread.
                new Thread("getLavorazioniMezzo") {
                    @Override
                    public void run() {
                        runOnUiThread(() -> {
                            progress = ProgressDialog.show(context, "", getString(R.string.txt_caricamento));
                        });

                        arrayLavTemp = new EvoWebService(getOuter().context).LAVORAZIONI_GET_6("", idMezzo);
                        runOnUiThread(() -> progress.cancel());

                        // Called from the worker thread; showDialog posts its UI work through
                        // handler rather than touching views from here.
                        showDialog(arrayLavTemp);
                    }
                }.start();
            } else {
                showDialog(null);
            }
        }

        private void showDialog(ArrayList<Lavorazione> arrayLavMezzo) {
            handler.post(() -> {
                try {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.selector_list, null);
                    listView = view.findViewById(R.id.listview);
                    TextView editText = view.findViewById(R.id.txt_ricerca);
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            filter = editable.toString();
                            // Only the web-service list is filtered in memory. The local list
                            // (null here) is filtered by the database query, which reads the
                            // filter field inside bindList.
                            if (arrayLavMezzo != null && arrayLavMezzo.size() > 0) {
                                ArrayList<Lavorazione> l_array_filtered = new ArrayList<>();
                                for (Lavorazione l : arrayLavMezzo) {
                                    if (l.Descrizione.toLowerCase().contains(filter.toLowerCase()))
                                        l_array_filtered.add(l);
                                }
                                bindList(l_array_filtered);
                            } else {
                                bindList(arrayLavMezzo);
                            }
                        }
                    });
                    editText.setOnFocusChangeListener((view2, b) -> {
                        if (b) {
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                        }
                    });
                    builder.setView(view);
                    builder.setTitle("Seleziona lavorazione");
                    builder.setNegativeButton("Annulla", (dialogInterface, i) -> dialogInterface.dismiss());
                    dialog = builder.create();
                    dialog.show();
                    editText.requestFocus();
                    // The list is bound after the dialog is created, so the item click listener
                    // always finds dialog set.
                    bindList(arrayLavMezzo);
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            });
        }

        @SuppressWarnings("unchecked")
        private void bindList(ArrayList<Lavorazione> arrayLavMezzo) {
            try {
                this.l_array.clear();
                if (arrayLavMezzo != null) {
                    // A copy is kept so later edits to l_array never change the caller's list.
                    this.l_array = new ArrayList<>(arrayLavMezzo);
                } else {
                    Cursor cursor;
                    // Source priority: the operator's mansione list, then the presence's
                    // ubicazione list, then all lavorazioni, each gated by its own preference.
                    if (id_mansione > 0 && preference.getBoolean("pres_lav_mansione", false)) {
                        cursor = databaseHelper.getLavorazioniMansione(id_mansione, filter);
                    } else {
                        if (g_presenza.ID_UBICAZIONE > 0 && preference.getBoolean("pres_lav_ubicazione", false)) {
                            cursor = databaseHelper.getLavorazioniUbicazione(g_presenza.ID_UBICAZIONE, filter);
                        } else {
                            cursor = databaseHelper.getLavorazioni(filter);
                        }
                    }
                    try {
                        while (cursor.moveToNext()) {
                            // Columns 1 to 4 are read by position, so the query's column order
                            // must match; column 3 becomes a boolean when it is above zero.
                            Lavorazione lavorazione = new Lavorazione(cursor.getInt(1), cursor.getString(2), cursor.getInt(3) > 0, cursor.getInt(4));
                            l_array.add(lavorazione);
                        }
                    } finally {
                        cursor.close();
                    }
                }

                if (l_array.size() > 0) {
                    // The adapter is created once per dialog. Later filter changes only swap its
                    // items, so the click listener is attached just once.
                    CustomAdapter customAdapter = (CustomAdapter) listView.getAdapter();
                    if (customAdapter == null) {
                        listView.setAdapter(new CustomAdapter(context, R.layout.selector_item_1, l_array));
                        listView.setOnItemClickListener((adapterView, view, i, l) -> {
                            dialog.dismiss();
                            lavorazione = (Lavorazione) adapterView.getItemAtPosition(i);
                            // The previous detail choice is cleared before the new lavorazione is
                            // set, so a stale detail never stays paired with it.
                            g_presenza.ID_LAVORAZIONE_DETAIL = 0;
                            g_presenza.DESC_LAVORAZIONE_DETAIL = "";
                            g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE = 0;
                            setLavorazione(lavorazione.ID, lavorazione.Descrizione);
                            if (databaseHelper.getNumeroLavorazioniDetail(lavorazione.ID) > 0) {
                                // The detail picker opens only when the preference and the vehicle
                                // state agree: true with a vehicle selected, or false with none.
                                // Any mixed pair skips it.
                                if ((preference.getBoolean("pres_visualizza_lav_det_veicolo", false) && g_veicolo_selezionato) || (!preference.getBoolean("pres_visualizza_lav_det_veicolo", false) && !g_veicolo_selezionato))
                                    selectLavorazioneDetail(lavorazione.ID);
                            }
                        });
                    } else {
                        customAdapter.setItems(l_array);
                    }
                } else {
                    // On an empty result the adapter is left untouched, so the list still shows
                    // the previous items under the new filter.
                    Utils.toastShort(context, handler, "Nessuna lavorazione disponibile");
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        private class CustomAdapter extends ArrayAdapter<Lavorazione> {
            ArrayList<Lavorazione> larray;
            int textViewResourceId;
            Context context;

            public CustomAdapter(Context context, int textViewResourceId, ArrayList<Lavorazione> objects) {
                super(context, textViewResourceId, objects);
                // The adapter reads its own copy in getView, getItem and getCount rather than the
                // list handed to the superclass.
                this.larray = new ArrayList<>(objects);
                this.textViewResourceId = textViewResourceId;
                this.context = context;
            }

            @Override
            public View getView(int position, View v, ViewGroup parent) {
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(textViewResourceId, parent, false);
                }
                Lavorazione object = larray.get(position);
                TextView txt_item = (TextView) v.findViewById(R.id.txt_1);
                txt_item.setText(object.Descrizione);
                return v;
            }

            public void setItems(ArrayList<Lavorazione> larray) {
                this.larray = new ArrayList<>(larray);
                // Both notifications are sent after the copy is replaced, since the superclass
                // never sees the new items.
                notifyDataSetInvalidated();
                notifyDataSetChanged();
            }

            @Override
            public Lavorazione getItem(int position) {
                return this.larray.get(position);
            }

            @Override
            public int getCount() {
                return this.larray.size();
            }
        }

        final AT_MainPresenze getOuter() {
            return AT_MainPresenze.this;
        }
    }
}
