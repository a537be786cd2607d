package it.torrilia.evotracker_gps;

import android.widget.Filter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Case-insensitive substring filter over "ragione_sociale" and "indirizzo" of the location
 * objects. The source array is never modified.
 */
public class UbicazioniCustomFilter extends Filter {

    UbicazioneAdapter adapter;
    JSONArray filterList;

    public UbicazioniCustomFilter(JSONArray filterList, UbicazioneAdapter adapter)
    {
        this.adapter = adapter;
        this.filterList = filterList;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint)
    {
        FilterResults results = new FilterResults();

        if (constraint != null && constraint.length() > 0)
        {
            String filter_string = constraint.toString().toLowerCase();
            JSONArray filteredItems = new JSONArray();
            for (int i = 0; i < filterList.length(); i++)
            {
                JSONObject item = filterList.optJSONObject(i);
                // Missing keys read as empty strings and never match. Example: "roma" matches the
                // address "Via Roma 1".
                if (item != null && (item.optString("ragione_sociale").toLowerCase().contains(filter_string)
                        || item.optString("indirizzo").toLowerCase().contains(filter_string))) {
                    filteredItems.put(item);
                }
            }
            results.count = filteredItems.length();
            results.values = filteredItems;
        } else {
            // A null or empty constraint returns the source array itself, not a copy.
            results.count = filterList.length();
            results.values = filterList;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results)
    {
        adapter.setItems((JSONArray) results.values);
    }
}
