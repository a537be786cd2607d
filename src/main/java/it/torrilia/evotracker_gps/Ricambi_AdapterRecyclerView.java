/*
 * Shows a list of spare parts as RecyclerView rows, one row per element in list order. The
 * constructor keeps the caller's list, or an empty one when given null. onCreateViewHolder
 * inflates a row and hides its remove icon. onBindViewHolder fills that row's description and
 * quantity for its position.
 */
package it.torrilia.evotracker_gps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.torrilia.type.Ricambio_Articolo;

import java.util.ArrayList;

/**
 * Read-only list of the spare parts of a call (description and quantity), with the same rows
 * FineChiamataFirma draws for the offline parts: list_ricambi_item with the remove icon hidden.
 */
public class Ricambi_AdapterRecyclerView extends RecyclerView.Adapter<Ricambi_AdapterRecyclerView.ViewHolder> {

    private final Context context;
    private final ArrayList<Ricambio_Articolo> ricambi;

    public Ricambi_AdapterRecyclerView(Context context, ArrayList<Ricambio_Articolo> ricambi) {
        this.context = context;
        // Null becomes an empty list, so getItemCount returns 0 instead of failing. A non-null
        // list is kept as given, so later changes by the caller show up after a notify.
        this.ricambi = ricambi != null ? ricambi : new ArrayList<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_ricambi_item, parent, false);
        // The icon is hidden once, when the holder is created. Binding never shows it again, so
        // recycled rows keep it hidden.
        view.findViewById(R.id.img_remove).setVisibility(View.GONE);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Ricambio_Articolo ricambio = ricambi.get(position);
        holder.txt_descrizione.setText(ricambio.Descrizione);
        holder.txt_quantita.setText(String.valueOf(ricambio.Quantita));
    }

    @Override
    public int getItemCount() {
        return ricambi.size();
    }

    /**
     * Holds the two text views, so binding does not search the row's views each time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txt_descrizione;
        final TextView txt_quantita;

        ViewHolder(View view) {
            super(view);
            txt_descrizione = view.findViewById(R.id.txt_descrizione);
            txt_quantita = view.findViewById(R.id.txt_quantita);
        }
    }
}
