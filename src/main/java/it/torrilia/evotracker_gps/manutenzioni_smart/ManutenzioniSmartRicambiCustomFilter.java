/*
 * Filters the spare-part list by description for ManutenzioniSmartRicambiAdapter. Matching runs on
 * the Filter worker thread over the list given at construction. The results go back to the adapter
 * on the main thread through refreshListaRicambi, and the source list stays in place.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.widget.Filter;

import it.torrilia.type.Ricambio_Articolo;

import java.util.ArrayList;

public class ManutenzioniSmartRicambiCustomFilter extends Filter {
    ManutenzioniSmartRicambiAdapter adapter;
    /**
     * Full source list; each search scans this, not the previous result.
     */
    ArrayList<Ricambio_Articolo> array;

    public ManutenzioniSmartRicambiCustomFilter(ArrayList<Ricambio_Articolo> filterList, ManutenzioniSmartRicambiAdapter adapter)
    {
        this.array = filterList;
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        try {
            // Case-insensitive substring match: "fil" matches "Filtro olio". An empty or null
            // constraint returns the whole source list.
            if(constraint != null && constraint.length() > 0) {
                constraint = constraint.toString().toLowerCase();
                ArrayList<Ricambio_Articolo> filteredArr = new ArrayList<>();
                String check = constraint.toString().toLowerCase();
                int size = array.size();
                for(int i=0; i<size; i++) {
                    Ricambio_Articolo ricambio = array.get(i);
                    if ((ricambio.Descrizione.toLowerCase()).contains(check)) {
                        filteredArr.add(ricambio);
                    }
                }
                results.count = filteredArr.size();
                results.values = filteredArr;
            } else {
                results.count = array.size();
                results.values = array;
            }
        } catch (Exception e) {
            // Any error yields an empty result instead of failing.
            results.count = 0;
            results.values = new ArrayList<Ricambio_Articolo>();
        }

        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results)
    {
        // Passing false keeps this filter and its source list in place.
        adapter.refreshListaRicambi((ArrayList<Ricambio_Articolo>) results.values, false);
    }
}
