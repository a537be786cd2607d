/*
 * Lists operators by name for a searchable chooser. operatori holds the full list and
 * operatori_cloned the rows on screen, and both start as the same list. The filter always searches
 * operatori and replaces operatori_cloned with a new list of matches, so a shorter search can
 * widen again. getCount, getItem and getView all read operatori_cloned, so their positions match
 * what is shown.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.type.Operatore;

import java.util.ArrayList;

public class ManutenzioniSmartScegliOperatoreAdapter extends ArrayAdapter<Operatore> {
    Context context;
    ArrayList<Operatore> operatori;
    /**
     * Rows currently displayed.
     */
    ArrayList<Operatore> operatori_cloned;
    public ManutenzioniSmartScegliOperatoreAdapter(@NonNull Context context, @NonNull ArrayList<Operatore> operatori) {
        super(context, 0 , operatori);
        this.context = context;
        this.operatori = operatori;
        this.operatori_cloned = operatori;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View view, @NonNull ViewGroup parent) {
        // A recycled view is reused; only a missing view is inflated.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_manutenzioni_operatore, parent, false);
        }

        try {
            Operatore operatore = operatori_cloned.get(position);
            TextView txt_operatore = view.findViewById(R.id.txt_operatore);

            // A null entry still gets a row, labelled "Nessun nome".
            if (operatore == null) {
                txt_operatore.setText("Nessun nome");
            } else {
                txt_operatore.setText(operatore.Nome_Operatore);
            }

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is returned on every call; the state it changes lives in the adapter
        // fields.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Case-insensitive substring match that upper-cases both sides, so "ros" matches
                // "Rossi". Empty or null text restores the full list.
                if (constraint != null && constraint.length() > 0) {
                        String up = constraint.toString().toUpperCase();
                        ArrayList<Operatore> filtrati = new ArrayList<>();
                        for (int i=0; i < operatori.size(); i++) {
                            Operatore o = operatori.get(i);
                            if (o.Nome_Operatore.toUpperCase().contains(up)) {
                                filtrati.add(o);
                            }
                        }
                        results.count = filtrati.size();
                        results.values = filtrati;
                } else {
                    results.count = operatori.size();
                    results.values = operatori;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // operatori_cloned is replaced here, on the main thread, with the filtered list.
                operatori_cloned = (ArrayList<Operatore>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getCount() {
        return operatori_cloned.size();
    }

    @Nullable
    @Override
    public Operatore getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position < 0 || position >= operatori_cloned.size()) {
            return null;
        }
        return operatori_cloned.get(position);
    }
}
