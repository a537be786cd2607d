/*
 * Shows Operatore names in list rows and supports filtering. getFilter gives the full copy to
 * CustomAdapterOperatoriFilter, and setItems swaps in the displayed list.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import it.torrilia.type.Operatore;

import java.util.ArrayList;

/**
 * l_array_operatori is the unfiltered source given to the filter. l_array_operatori_cloned is the
 * displayed list, the only one getView, getCount, getItem and getItemAtPosition read.
 */
public class CustomAdapterOperatori extends ArrayAdapter<Operatore> implements Filterable, CustomAdapterOperatoriInterface {

    private Context mContext;
    private int textViewResourceId;
    private ArrayList<Operatore> l_array_operatori;
    private ArrayList<Operatore> l_array_operatori_cloned;
    private CustomAdapterOperatoriFilter filter;

    public CustomAdapterOperatori(Context context, int textViewResourceId, ArrayList<Operatore> array_operatori) {

        super(context, textViewResourceId, array_operatori);

        this.mContext = context;
        // Both are shallow copies, so filtering never changes the caller's list. The superclass
        // still holds array_operatori, but the overridden getCount and getItem read the displayed
        // copy.
        l_array_operatori = new ArrayList<>(array_operatori);
        l_array_operatori_cloned = new ArrayList<>(array_operatori);
        this.textViewResourceId = textViewResourceId;
    }

    public View getView(int pos,View convertView,ViewGroup parent) {
        View row=convertView;
        if(row==null){
            // The cast needs the adapter to be built with an Activity context.
            LayoutInflater inflater=((Activity)mContext).getLayoutInflater();
            row = inflater.inflate(textViewResourceId,parent,false);
        }
        Operatore operatoreCurrent=l_array_operatori_cloned.get(pos);
        TextView nameTextView=row.findViewById(R.id.txt_nome_operatore);
        nameTextView.setText(operatoreCurrent.Nome_Operatore);
        return row;
    }


    public Operatore getItemAtPosition(int pos) {
        return l_array_operatori_cloned.get(pos);
    }

    @Override
    public int getCount() {
        return l_array_operatori_cloned.size();
    }

    @Override
    public Operatore getItem(int position) {
        return l_array_operatori_cloned.get(position);
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so its source stays the l_array_operatori list taken at
        // construction.
        if (filter == null) {
            filter = new CustomAdapterOperatoriFilter(l_array_operatori, this);
        }
        return filter;
    }

    @Override
    public void setItems(ArrayList<Operatore> filteredItems) {
        // Stores the given reference without copying, and notifyDataSetChanged makes the view
        // reread getCount and getView.
        l_array_operatori_cloned = filteredItems;
        notifyDataSetChanged();
    }
}
