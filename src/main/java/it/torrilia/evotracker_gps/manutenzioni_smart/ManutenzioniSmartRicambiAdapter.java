/*
 * Backs a searchable list of spare parts in which each row has a checkbox, a quantity field with
 * minus and plus buttons, a unit and a cost. The adapter shows listaRicambiFiltered, which
 * ManutenzioniSmartRicambiCustomFilter replaces through refreshListaRicambi.
 * listaRicambiSelezionati, the list the caller passed in, records the chosen parts and their piece
 * counts, and getListaRicambi returns it. Each notifyDataSetChanged moves selected parts to the
 * top. Row listeners are attached once per inflated view and find the current part through a tag
 * holding its ID, so recycled rows act on whatever part they last displayed.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.type.Ricambio_Articolo;

import java.util.ArrayList;
import java.util.Locale;

public class ManutenzioniSmartRicambiAdapter extends ArrayAdapter<Ricambio_Articolo> {
    /**
     * Rows actually displayed and counted. Filtering rebuilds them and sortRicambiChecked reorders
     * them, so positions here can differ from the list handed to the superclass.
     */
    ArrayList<Ricambio_Articolo> listaRicambiFiltered;
    /**
     * Chosen parts with their counts. This is the same list object the caller passed in, and
     * aggiungiRicambio and rimuoviRicambio change it in place.
     */
    ArrayList<Ricambio_Articolo> listaRicambiSelezionati;
    ArrayList<Ricambio_Articolo> selezionati;
    Context context;
    /**
     * getFilter creates this lazily, and refreshListaRicambi rebuilds it when resetArray is true.
     */
    ManutenzioniSmartRicambiCustomFilter filter;

    public ManutenzioniSmartRicambiAdapter(@NonNull Context context, @NonNull ArrayList<Ricambio_Articolo> elenco_materiali, ArrayList<Ricambio_Articolo> ricambi_selezionati) {
        super(context, 0 , elenco_materiali);
        // Copied, so sorting and filtering leave elenco_materiali untouched.
        listaRicambiFiltered = new ArrayList<>(elenco_materiali);
        this.context = context;
        this.listaRicambiSelezionati = ricambi_selezionati;
        this.selezionati = ricambi_selezionati;
        // Selected parts appear first even before the first refresh.
        sortRicambiChecked();
    }

    @Override
    public int getCount() {
        // Counts the filtered, sorted rows, matching the positions getView reads.
        return listaRicambiFiltered.size();
    }

    @Override
    public void notifyDataSetChanged() {
        this.setNotifyOnChange(false);
        // Every notification re-sorts first, so the list view redraws with selected parts on top.
        sortRicambiChecked();
        this.setNotifyOnChange(true);
        super.notifyDataSetChanged();
    }

    // Mette in testa i ricambi già selezionati
    private void sortRicambiChecked() {
        ArrayList<Ricambio_Articolo> checked = new ArrayList<>();
        ArrayList<Ricambio_Articolo> notChecked = new ArrayList<>();
        ArrayList<Ricambio_Articolo> listaRicambi = new ArrayList<>();
        int size = listaRicambiFiltered.size();
        for (int i = 0; i < size; i++) {
            // For a selected part the instance from the selected list is kept, so the row shows
            // its recorded count. Example: filtered A, B, C with only C selected gives C, A, B,
            // and each group keeps its original order.
            Ricambio_Articolo r = getRicambio(listaRicambiFiltered.get(i).ID, listaRicambiSelezionati);
            if (r == null) {
                notChecked.add(listaRicambiFiltered.get(i));
            } else {
                checked.add(r);
            }
        }
        listaRicambi.addAll(checked);
        listaRicambi.addAll(notChecked);
        listaRicambiFiltered = listaRicambi;
    }
    @NonNull
    @Override
    public View getView(final int position, @Nullable View view, @NonNull ViewGroup parent) {
        try {
            Ricambio_Articolo ricambioRiga = listaRicambiFiltered.get(position);
            // A null entry yields an empty placeholder view instead of a row.
            if (ricambioRiga == null) return new View(context);

            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.adapter_manutenzioni_smart_ricambi, parent, false);
            }

            final TextView txt_desc = view.findViewById(R.id.txt_desc);
            final CheckBox check = view.findViewById(R.id.ck_selected);
            final EditText number = view.findViewById(R.id.et_number);
            ImageButton btn_minus = view.findViewById(R.id.btn_minus);
            ImageButton btn_add = view.findViewById(R.id.btn_add);
            TextView txt_um = view.findViewById(R.id.txt_um);
            TextView txt_costo = view.findViewById(R.id.txt_costo);

            // Listeners are attached only the first time a view is inflated. The textwatcher tag
            // marks views already wired, so recycling never stacks duplicate listeners.
            if(number.getTag(R.string.textwatcher) == null) {
                number.addTextChangedListener(new ManutenzioniSmartRicambiAdapterTextWatcher(number) {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The row is reached by walking up from the field: its parent holds the
                        // count field and that parent's parent holds the checkbox, so the layout
                        // must keep this nesting.
                        LinearLayout ll = (LinearLayout) getParentView();
                        EditText number = ll.findViewById(R.id.et_number);
                        LinearLayout llCk = (LinearLayout) ll.getParent();
                        CheckBox check = llCk.findViewById(R.id.ck_selected);
                        // The minus and plus buttons set this tag before calling setText. The text
                        // change that follows is skipped once here because the button has already
                        // updated the part.
                        if (number.getTag(R.string.clicked) != null) {
                            number.setTag(R.string.clicked, null);
                            return;
                        }
                        String num = s.toString();
                        // An empty field counts as zero.
                        num = num.equals("") ? "0" : num;
                        int numPezzi = Integer.parseInt(num);
                        if (number.getTag(R.string.id) != null) {
                            int id = (int) number.getTag(R.string.id);
                            if (id <= 0) return;
                            // The part is looked up by the row's current ID tag, not by the
                            // position captured when the listeners were attached.
                            Ricambio_Articolo ricambio = getRicambio(id, listaRicambiFiltered);
                            if (ricambio == null) return;
                            ricambio.setNumPezzi(numPezzi);
                            // Zero unchecks the box from code, and the checkbox listener ignores
                            // changes that are not pressed. Any other count adds or updates the
                            // part in the selected list.
                            if (numPezzi == 0) {
                                check.setChecked(false);
                            } else {
                                aggiungiRicambio(ricambio);
                            }
                        }
                    }
                });
                btn_minus.setOnClickListener(v -> {
                    LinearLayout ll = (LinearLayout) v.getParent();
                    EditText numberRiga = ll.findViewById(R.id.et_number);
                    LinearLayout llCk = (LinearLayout) ll.getParent();
                    CheckBox checkRiga = llCk.findViewById(R.id.ck_selected);
                    numberRiga.setTag(R.string.clicked, true);
                    String num = numberRiga.getText().toString();
                    num = num.equals("") ? "0": num;
                    int numPezzi = Integer.parseInt(num);
                    // The count never drops below zero: 3 becomes 2, and 0 stays 0.
                    numPezzi = numPezzi > 0 ? numPezzi-1 : numPezzi;
                    if (numberRiga.getTag(R.string.id) != null) {
                        int id = (int) numberRiga.getTag(R.string.id);
                        if (id <= 0) return;
                        Ricambio_Articolo ricambio = getRicambio(id, listaRicambiFiltered);
                        if (ricambio == null) return;
                        ricambio.setNumPezzi(numPezzi);
                        if (numPezzi == 0) checkRiga.setChecked(false);
                        else aggiungiRicambio(ricambio);
                        // Written after the model update, so the skip tag set above covers exactly
                        // this text change.
                        numberRiga.setText(String.valueOf(numPezzi));
                    }
                });

                btn_add.setOnClickListener(v -> {
                    LinearLayout ll = (LinearLayout) v.getParent();
                    EditText numberRiga = ll.findViewById(R.id.et_number);
                    LinearLayout llCk = (LinearLayout) ll.getParent();
                    CheckBox checkRiga = llCk.findViewById(R.id.ck_selected);
                    numberRiga.setTag(R.string.clicked, true);
                    String num = numberRiga.getText().toString();
                    num = num.equals("") ? "0": num;
                    // An empty field becomes 0, so the first press gives 1.
                    int numPezzi = Integer.parseInt(num) + 1;
                    if (numberRiga.getTag(R.string.id) != null) {
                        int id = (int) numberRiga.getTag(R.string.id);
                        if (id <= 0) return;
                        Ricambio_Articolo ricambio = getRicambio(id, listaRicambiFiltered);
                        if (ricambio == null) return;
                        ricambio.setNumPezzi(numPezzi);
                        // Any positive count marks the row selected.
                        checkRiga.setChecked(true);
                        aggiungiRicambio(ricambio);
                        numberRiga.setText(String.valueOf(numPezzi));
                    }
                });

                check.setOnCheckedChangeListener((checkBox, isChecked) -> {
                    // Only touches by the user act here; setChecked calls from binding or from the
                    // other listeners leave the model alone.
                    if (!checkBox.isPressed()) return;
                    LinearLayout ll = (LinearLayout) checkBox.getParent();
                    EditText numberRiga = ll.findViewById(R.id.et_number);
                    if (!isChecked) {
                        if (numberRiga.getTag(R.string.id) != null) {
                            int id = (int) numberRiga.getTag(R.string.id);
                            if (id <= 0) return;
                            Ricambio_Articolo ricambio = getRicambio(id, listaRicambiFiltered);
                            if (ricambio == null) return;
                            // Unchecking clears the count and drops the part from the selected
                            // list.
                            ricambio.setNumPezzi(0);
                            rimuoviRicambio(ricambio);
                            numberRiga.setText("0");
                        }
                    } else {
                        String num = numberRiga.getText().toString();
                        num = num.equals("") ? "0": num;
                        // Checking a row that reads 0 starts it at one piece; a row already above
                        // zero is left as is.
                        if (num.equals("0")) {
                            if (numberRiga.getTag(R.string.id) != null) {
                                int id = (int) numberRiga.getTag(R.string.id);
                                if (id <= 0) return;
                                Ricambio_Articolo ricambio = getRicambio(id, listaRicambiFiltered);
                                if (ricambio == null) return;
                                ricambio.setNumPezzi(1);
                                aggiungiRicambio(ricambio);
                                numberRiga.setText("1");
                            }
                        }
                    }
                });

                number.setTag(R.string.textwatcher, true);
            }

            // Set before the setText calls below, because setText fires the watcher, which finds
            // the part through this tag.
            number.setTag(R.string.id, ricambioRiga.ID);
            // Selected state and count come from the selected list, so a reused view shows this
            // part's own values.
            Ricambio_Articolo r = getRicambio(ricambioRiga.ID, listaRicambiSelezionati);
            if (r != null) {
                number.setText(String.valueOf(r.pezzi));
                check.setChecked(true);
            } else {
                number.setText("0");
                check.setChecked(false);
            }

            txt_desc.setText(ricambioRiga.Descrizione);

            // An empty unit hides its label and a zero cost hides the price, so rows without them
            // leave no blank space.
            if (ricambioRiga.Unita_Misura.equals("")) {
                txt_um.setVisibility(View.GONE);
            } else {
                txt_um.setVisibility(View.VISIBLE);
                txt_um.setText(ricambioRiga.Unita_Misura);
            }

            if (ricambioRiga.Prezzo_Costo == 0) {
                txt_costo.setVisibility(View.GONE);
            } else {
                txt_costo.setVisibility(View.VISIBLE);
                // Two decimals in the device locale: 12.5 shows as 12.50€, or as 12,50€ under an
                // Italian locale.
                txt_costo.setText(String.format(Locale.getDefault(), "%.2f€", ricambioRiga.Prezzo_Costo));
            }

        } catch (Exception e) {
            // The error is reported and the possibly half-filled view is still returned.
            Utils.gestioneEccezioni(context, e);
        }
        return view == null ? new View(context) : view;
    }

    /**
     * Linear search by ID that returns the first match, or null when there is none.
     */
    private Ricambio_Articolo getRicambio(int id, ArrayList<Ricambio_Articolo> elenco) {
        for (Ricambio_Articolo r : elenco) {
            if (r.ID == id) {
                return r;
            }
        }
        return null;
    }

    public ArrayList<Ricambio_Articolo> getListaRicambi() {
        // Returns the live selected list, the same object passed to the constructor, not a copy.
        return this.listaRicambiSelezionati;
    }

    private int getIndexRicambioSelezionati(Ricambio_Articolo ricambio,
                                            ArrayList<Ricambio_Articolo> listaRicambiSelezionati) {
        int index = -1; //non trovato
        int size = listaRicambiSelezionati.size();
        for (int i = 0; i<size; i++) {
            if (listaRicambiSelezionati.get(i).ID == ricambio.ID) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * A new part is added at the end. For a part already present, the stored entry gets the new
     * count and is then replaced by r at the end, so the list keeps one entry per ID.
     */
    private void aggiungiRicambio(Ricambio_Articolo r) {
        int index = getIndexRicambioSelezionati(r, listaRicambiSelezionati);
        if (index == -1) {
            listaRicambiSelezionati.add(r); //aggiungo il nuovo oggetto
        } else {
            listaRicambiSelezionati.get(index).setNumPezzi(r.pezzi);
            listaRicambiSelezionati.remove(index);
            listaRicambiSelezionati.add(r);
        }
    }

    private void rimuoviRicambio(Ricambio_Articolo r) {
        int index = getIndexRicambioSelezionati(r, listaRicambiSelezionati);
        // Nothing happens if the part was not selected.
        if (index > -1) {
            listaRicambiSelezionati.remove(index); //rimuovo l'oggetto
        }
    }

    /**
     * Replaces the displayed rows with a copy of array. When resetArray is true the filter is also
     * rebuilt over the new list, so later searches start from it. When it is false, as when filter
     * results are published, the filter keeps its full source list, so a narrower search can widen
     * again.
     */
    public void refreshListaRicambi(ArrayList<Ricambio_Articolo> array, boolean resetArray) {
        listaRicambiFiltered = new ArrayList<>(array);
        if (resetArray) {
            filter = new ManutenzioniSmartRicambiCustomFilter(listaRicambiFiltered, this);
        }
        // notifyDataSetChanged then re-sorts the new rows before the redraw.
        notifyDataSetInvalidated();
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter()
    {
        // Built lazily over the rows shown when searching first starts.
        if (filter == null) {
            filter = new ManutenzioniSmartRicambiCustomFilter(listaRicambiFiltered,this);
        }
        return filter;
    }
}
