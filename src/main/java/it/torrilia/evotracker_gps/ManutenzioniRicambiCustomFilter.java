/*
 * Narrows a list of Ricambio_Articolo items for a search box and hands the result to
 * ManutenzioniRicambiAdapter. performFiltering builds the matching list from the filterList given
 * at construction. publishResults then passes that list to adapter.refreshListaRicambi, together
 * with the riepilogo flag stored at construction. The match rule is chosen on each call by the
 * static Manutenzioni.Ricambi.filtraTipologie.
 */
package it.torrilia.evotracker_gps;

import android.widget.Filter;

import it.torrilia.type.Ricambio_Articolo;

import java.util.ArrayList;

public class ManutenzioniRicambiCustomFilter extends Filter {

    ManutenzioniRicambiAdapter adapter;
    ArrayList<Ricambio_Articolo> filterList;
    boolean riepilogo = false;

    public ManutenzioniRicambiCustomFilter(ArrayList<Ricambio_Articolo> filterList, ManutenzioniRicambiAdapter adapter, boolean riepilogo)
    {
        this.filterList = filterList;
        this.adapter = adapter;
        this.riepilogo = riepilogo;
    }

    //FILTERING OCURRS
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results=new FilterResults();

        //CHECK CONSTRAINT VALIDITY
        try {
            // A null or empty constraint returns the full filterList itself, not a copy. Any
            // exception, such as a null Descrizione or Tipologia, gives an empty list with count
            // 0.
            if (constraint != null && constraint.length() > 0) {
                //CHANGE TO LOWER
                constraint=constraint.toString().toLowerCase();
                //STORE OUR FILTERED ITEMS
                ArrayList<Ricambio_Articolo> filteredPlayers=new ArrayList<>();

                String c = constraint.toString().toLowerCase();
                for (int i=0;i<filterList.size();i++)
                {

                    // Filtro su ricambio singolo
                    Ricambio_Articolo ui = filterList.get(i);
                    // Type mode needs an exact, case-insensitive match on Tipologia; otherwise a
                    // substring of Descrizione or Tipologia is enough. For the search "filtro", a
                    // part described "Filtro olio" with type "Motore" passes only in substring
                    // mode.
                    if (Manutenzioni.Ricambi.filtraTipologie) {
                        String tp = ui.Tipologia.toLowerCase();
                        if (tp.equals(c)) {
                            filteredPlayers.add(ui);
                        }
                    } else {
                        String ds = ui.Descrizione.toLowerCase();
                        String tp = ui.Tipologia.toLowerCase();
                        if (ds.contains(c) || tp.contains(c)) {
                            //ADD ITEM TO FILTERED ITEMS
                            filteredPlayers.add(ui);
                        }
                    }
                }

                results.count = filteredPlayers.size();
                results.values= filteredPlayers;
            }
            else
            {
                results.count = filterList.size();
                results.values = filterList;

            }
        }
        catch(Exception e)
        {
            results.count=0;
            results.values=new ArrayList<Ricambio_Articolo>();
        }

        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {

        // Android's Filter calls this on the UI thread after performFiltering has run on a worker
        // thread, so the adapter refresh happens on the UI thread.
        adapter.refreshListaRicambi((ArrayList<Ricambio_Articolo>) results.values, false, riepilogo);

    }
}
