/*
 * Backs a dropdown or autocomplete field of items with an id and a description, using a list that
 * typed text can narrow. The constructor stores the full list. Every view, count and item lookup
 * reads the visible list, which starts as that same list object. The filter builds a new list from
 * the full one in performFiltering and swaps it in during publishResults. getIdByDesc maps a
 * description back to an id by searching the full list, so it gives the same answer whatever
 * filter is active.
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

import it.torrilia.evotracker_gps.R;
import it.torrilia.type.ManutenzioniSmartInterventoSpinnerItem;

import java.util.ArrayList;

public class SpinnerItemAdapter extends ArrayAdapter<ManutenzioniSmartInterventoSpinnerItem> {
    /**
     * Full, unfiltered list; both the filter and getIdByDesc always search this one.
     */
    private final ArrayList<ManutenzioniSmartInterventoSpinnerItem> mListaSpinnerAll;
    /**
     * List currently shown; publishResults replaces it as a whole, so positions passed to getCount
     * and getItem refer to it.
     */
    private ArrayList<ManutenzioniSmartInterventoSpinnerItem> mListaSpinnerFiltered;

    public SpinnerItemAdapter(Context context, ArrayList<ManutenzioniSmartInterventoSpinnerItem> listaSpinnerAll) {
        super(context, 0, listaSpinnerAll);
        this.mListaSpinnerAll = listaSpinnerAll;
        this.mListaSpinnerFiltered = listaSpinnerAll;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        return mListaSpinnerFiltered.size();
    }

    @Override
    public ManutenzioniSmartInterventoSpinnerItem getItem(int position) {
        return mListaSpinnerFiltered.get(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Inflates autocomplete_item only when no recycled view is passed in, then writes the item's
     * description into its text1 view; a null item returns the view unchanged.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        ManutenzioniSmartInterventoSpinnerItem currentItem = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.autocomplete_item, parent, false
            );
        }

        if (currentItem == null) {
            return convertView;
        }

        TextView txtName = convertView.findViewById(android.R.id.text1);
        txtName.setText(currentItem.descrizione);

        return convertView;
    }

    /**
     * Case-insensitive exact match on the description: among duplicates the first one wins, and 0
     * comes back when nothing matches, e.g. "tire" finds an item described "TIRE" but not "Tire
     * change".
     */
    public int getIdByDesc(String desc) {
        for (ManutenzioniSmartInterventoSpinnerItem current : mListaSpinnerAll) {
            if (current.descrizione.equalsIgnoreCase(desc)) {
                return current.id;
            }
        }

        return 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                ArrayList<ManutenzioniSmartInterventoSpinnerItem> sug = new ArrayList<>();
                // The new list is filled here and becomes the visible one in publishResults.

                if (charSequence != null) {
                    for (ManutenzioniSmartInterventoSpinnerItem item : mListaSpinnerAll) {
                        // Case-insensitive substring test: typing "ire" keeps both "Tire" and
                        // "Wire".
                        if (item.descrizione.toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            sug.add(item);
                        }
                    }

                    results.values = sug;
                    results.count = sug.size();
                } else {
                    // A null constraint makes the full list itself, not a copy, the visible one.
                    results.count = mListaSpinnerAll.size();
                    results.values = mListaSpinnerAll;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The adapter switches to the new list on the main thread, then refreshes.
                mListaSpinnerFiltered = (ArrayList<ManutenzioniSmartInterventoSpinnerItem>) filterResults.values;
                SpinnerItemAdapter.this.notifyDataSetChanged();
            }
        };
    }
}
