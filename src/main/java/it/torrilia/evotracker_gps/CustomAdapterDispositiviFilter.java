/*
 * Filters devices for an adapter that implements CustomAdapterDispositiviInterface. Android's
 * Filter runs performFiltering on a worker thread over the list given to the constructor, then
 * publishResults passes the result to the adapter's setItems on the UI thread. The list and the
 * adapter are held by reference, not copied.
 */
package it.torrilia.evotracker_gps;

import android.widget.Filter;

import it.torrilia.type.Dispositivo;

import java.util.ArrayList;

/**
 * Case-insensitive substring filter over Desc_dispositivo. The source list is never modified.
 */
public class CustomAdapterDispositiviFilter extends Filter {

    CustomAdapterDispositiviInterface adapter;
    ArrayList<Dispositivo> filterList;


    //CONSTRUCTOR
    public CustomAdapterDispositiviFilter(ArrayList<Dispositivo> filterList, CustomAdapterDispositiviInterface adapter)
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
            // Each call fills a new list in source order, so the source list itself is left
            // untouched.
            ArrayList<Dispositivo> filteredItems = new ArrayList<>();
            for (int i=0;i<filterList.size();i++)
            {
                Dispositivo item = filterList.get(i);
                // A device without description never matches. Example: "fiat" matches "FIAT Panda".
                if (item.Desc_dispositivo != null && item.Desc_dispositivo.toLowerCase().contains(filter_string)) {
                    filteredItems.add(item);
                }
            }
            results.count=filteredItems.size();
            results.values=filteredItems;
        } else {
            // A null or empty constraint hands back the source list itself, so the adapter then
            // holds that same instance.
            results.count=filterList.size();
            results.values=filterList;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results)
    {
        // The cast holds because performFiltering only ever stores an ArrayList of devices in
        // values.
        adapter.setItems((ArrayList<Dispositivo>) results.values);
    }
}
