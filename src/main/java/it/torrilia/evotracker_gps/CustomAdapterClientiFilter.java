/*
 * Filters a fixed Cliente list for an adapter. performFiltering builds the matching subset, and
 * publishResults passes it on through CustomAdapterClientiInterface.setItems.
 */
package it.torrilia.evotracker_gps;

import android.widget.Filter;

import it.torrilia.type.Cliente;

import java.util.ArrayList;

public class CustomAdapterClientiFilter extends Filter {

    CustomAdapterClientiInterface adapter;
    ArrayList<Cliente> filterList;


    //CONSTRUCTOR
    public CustomAdapterClientiFilter(ArrayList<Cliente> filterList, CustomAdapterClientiInterface adapter)
    {
        this.adapter=adapter;
        this.filterList=filterList;

    }

    //FILTER METHOD
    @Override
    protected FilterResults performFiltering(CharSequence constraint)
    {
        FilterResults results=new FilterResults();

        //CHECK CONSTRAINT VALIDITY
        if (constraint != null && constraint.length() > 0)
        {
            //CHANGE TO LOWER
            String filter_string = constraint.toString().toLowerCase();
            ArrayList<Cliente> filteredItems = new ArrayList<>();
            int filter_length = filterList.size();
            for (int i=0;i<filter_length;i++)
            {
                Cliente item = filterList.get(i);
                // Case-insensitive substring match on either field, so "ros" matches "Rossi Srl"
                // or "Via Rosa".
                if (item.Ragione_Sociale.toLowerCase().contains(filter_string) || item.Indirizzo.toLowerCase().contains(filter_string)) {
                    filteredItems.add(item);
                }
            }
            results.count=filteredItems.size();
            results.values=filteredItems;
        } else {
            // A null or empty constraint returns the original list instance itself, not a copy.
            results.count=filterList.size();
            results.values=filterList;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results)
    {
        // Android runs this on the UI thread after performFiltering has run on a worker thread.
        adapter.setItems((ArrayList<Cliente>) results.values);
    }
}
