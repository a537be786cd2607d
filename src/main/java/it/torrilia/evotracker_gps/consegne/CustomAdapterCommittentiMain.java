package it.torrilia.evotracker_gps.consegne;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.type.Committente;

import java.util.ArrayList;

/**
 * The committenti ("insegne") of the Consegne screen: a tick marks the ones the next deliveries
 * belong to, and each shows how many deliveries it got today (Consegne). Every tick change is
 * broadcast to the services as "it.torrilia.evotracker_gps.EVENTI_COMMITTENTI_UPDATE" with the
 * selected IDs in "committenti".
 */
public class CustomAdapterCommittentiMain extends ArrayAdapter<Committente> {

    private final Context context;
    private final ArrayList<Committente> l_array;

    public CustomAdapterCommittentiMain(Context context, ArrayList<Committente> l_array) {
        super(context, R.layout.list_committenti_item, l_array);
        this.context = context;
        this.l_array = l_array;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null)
            rowView = LayoutInflater.from(context).inflate(R.layout.list_committenti_item, parent, false);

        Committente committente = l_array.get(position);

        TextView txt_consegne_comm = rowView.findViewById(R.id.txt_consegne_comm);
        txt_consegne_comm.setText(String.valueOf(committente.Consegne));
        txt_consegne_comm.setVisibility(committente.Consegne > 0 ? View.VISIBLE : View.GONE);

        CheckBox checkBox = rowView.findViewById(R.id.checkBox1);
        checkBox.setText(committente.Descrizione);
        // The state comes from the item, so a recycled row does not keep the previous tick.
        checkBox.setChecked(committente.Selezionato);
        checkBox.setOnClickListener(view -> {
            committente.Selezionato = ((CheckBox) view).isChecked();
            sendUpdateCommittenti();
        });
        return rowView;
    }

    public ArrayList<Committente> getArray() {
        return l_array;
    }

    public void setArray(ArrayList<Committente> array) {
        if (array != l_array) {
            l_array.clear();
            l_array.addAll(array);
        }
        notifyDataSetChanged();
    }

    public ArrayList<Committente> getSelected() {
        ArrayList<Committente> selezionati = new ArrayList<>();
        for (Committente c : l_array)
            if (c.Selezionato)
                selezionati.add(c);
        return selezionati;
    }

    public ArrayList<Integer> getIdSelected() {
        ArrayList<Integer> id = new ArrayList<>();
        for (Committente c : l_array)
            if (c.Selezionato)
                id.add(c.ID);
        return id;
    }

    public void sendUpdateCommittenti() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("committenti", getIdSelected());
        Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.EVENTI_COMMITTENTI_UPDATE", bundle);
    }
}
