/*
 * Shows a dialog listing several found articles and loads the one the user taps. All the work is
 * posted to the handler, so it can be called from the search thread. The JSON array is copied into
 * a list for CustomAdapterListaArticoli. A tap hands the chosen object to
 * ManutenzioniSmartCaricaArticolo and closes the dialog.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManutenzioniSmartVisualizzaListaArticoli {
    public static void visualizzaListaArticoliSmart(Context context, Handler handler, JSONArray articoli) {
        handler.post(() -> {
            try {
                ArrayList<JSONObject> elenco = new ArrayList<>();
                int size = articoli.length();
                for (int i = 0; i < size; i++) {
                    elenco.add(articoli.getJSONObject(i));
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setCancelable(true);
                alert.setTitle("Articoli");
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.list_generic_new, null);
                alert.setView(dialogView);

                // The only button, labelled Annulla, just closes the dialog.
                alert.setPositiveButton("Annulla", (dialog, which) -> dialog.dismiss());

                AlertDialog alertDialog = alert.create();
                alertDialog.show();

                // The dialog is already shown, and the list view is looked up in dialogView, which
                // was inflated before the dialog was created.
                ListView listview = dialogView.findViewById(R.id.listview);
                listview.setAdapter(new CustomAdapterListaArticoli(context, R.layout.list_generic_new_item_3, elenco));
                listview.setOnItemClickListener((parent, view1, position, id) -> {
                    // The item is cast back to the JSONObject placed in elenco.
                    ManutenzioniSmartCaricaArticolo.caricaArticoloSmart(context, (JSONObject) parent.getItemAtPosition(position), handler);
                    alertDialog.dismiss();
                });
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        });
    }
}
