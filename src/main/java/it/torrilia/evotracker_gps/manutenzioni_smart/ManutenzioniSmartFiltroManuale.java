/*
 * Opens a cancelable search dialog where the user types a serial number or starts a QR scan. The
 * dialog is returned so the caller can keep and close it. Starting a search does not dismiss it.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;

public class ManutenzioniSmartFiltroManuale {

    public static AlertDialog selezionaFiltro(Context context, Handler handler){
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root the layout's root parameters are not applied, and the dialog
            // supplies the container.
            View convertView = inflater.inflate(R.layout.manutenzioni_smart_ricerca, null);
            alertDialog.setView(convertView);

            EditText txt_matricola = convertView.findViewById(R.id.txt_matricola);
            ImageButton btn_qr = convertView.findViewById(R.id.btn_qr);
            btn_qr.setOnClickListener(view ->
                Utils.startQrCodeReaderSingle(context, 1)
            );
            ImageButton btn_search = convertView.findViewById(R.id.btn_search);
            btn_search.setOnClickListener(view ->
                ManutenzioniSmartRicercaArticolo.ricercaArticoloSmart(
                    txt_matricola.getText().toString(),
                    context,
                    handler
                )
            );
            alertDialog.setNegativeButton("Annulla", (dialog, id) -> dialog.dismiss());

            AlertDialog dialog = alertDialog.create();

            dialog.show();
            return dialog;
        }
        catch (Exception err) {
            Utils.gestioneEccezioni(context, err);
        }
        // Null is returned after the error is reported when building or showing the dialog failed,
        // so callers must allow for it.
        return null;
    }
}
