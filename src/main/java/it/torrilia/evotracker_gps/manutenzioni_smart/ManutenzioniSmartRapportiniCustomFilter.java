/*
 * Filters a list of reports for an adapter by a case-insensitive text match. performFiltering
 * keeps the reports whose Descrizione or Note contains the lower-cased query, and publishResults
 * hands the chosen list to the adapter's setItems.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.widget.Filter;

import it.torrilia.type.Rapportino;

import java.util.ArrayList;

public class ManutenzioniSmartRapportiniCustomFilter extends Filter {

    /**
     * Full list searched on every query. A null or empty query returns this list itself rather
     * than a copy.
     */
    ArrayList<Rapportino> filterList;
    ManutenzioniSmartListaRapportiniAdapter adapter;

    //constructor
    public ManutenzioniSmartRapportiniCustomFilter(ArrayList<Rapportino> filterList, ManutenzioniSmartListaRapportiniAdapter adapter) {
        this.filterList = filterList;
        this.adapter = adapter;
    }

    // FILTERING OCCURS
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();

        try {
            //CHECK CONSTRAINT VALIDITY
            if (constraint != null && constraint.length() > 0) {

                //CHANGE TO LOWER
                constraint = constraint.toString().toLowerCase();
                //STORE OUR FILTERED RAPPORTINI
                ArrayList<Rapportino> filteredRapportini = new ArrayList<>();

                String filter = constraint.toString().toLowerCase();

                final int n = filterList.size();
                for (int i = 0; i < n; i++) {
                    Rapportino r = filterList.get(i);

                    // Substring match: the query "Olio" matches a Note "cambio olio motore". A
                    // null Descrizione or Note throws, and the catch then turns the whole result
                    // into an empty list.
                    if (r.Descrizione.toLowerCase().contains(filter) || r.Note.toLowerCase().contains(filter)) {
                        //ADD RAPPORTINO TO FILTERED RAPPORTINI
                        filteredRapportini.add(filterList.get(i));
                    }
                }

                results.count = filteredRapportini.size();
                results.values = filteredRapportini;

            } else {
                results.count = filterList.size();
                results.values = filterList;
            }
        } catch (Exception e) {
            results.count = 0;
            results.values = new ArrayList<Rapportino>();

        }

        return results;

    }

    /**
     * Android runs this on the UI thread after performFiltering has finished on a worker thread,
     * so setItems may update views.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {

        // REFRESH
        adapter.setItems((ArrayList<Rapportino>) results.values);

    }

}
