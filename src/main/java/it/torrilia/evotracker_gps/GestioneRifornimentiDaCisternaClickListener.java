package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

// Parametri esterni estratti dalla lambda
public final class GestioneRifornimentiDaCisternaClickListener implements View.OnClickListener {

    // Campi per mantenere i riferimenti alle variabili catturate
    public final GestioneRifornimentiDaCisterna gestioneRifornimentiDaCisterna;
    /**
     * Fields are final and set once, so each click forwards the same references.
     */
    public final EditText editText;
    public final EditText editText2;
    public final SwitchCompat switchCompat;
    public final LinearLayout linearLayout;
    public final SwitchCompat switchCompat2;
    public final LinearLayout linearLayout2;
    public final SwitchCompat switchCompat3;
    public final AlertDialog alertDialog;

    // Costruttore per assegnare i valori iniziali a questa classe
    public GestioneRifornimentiDaCisternaClickListener(
        GestioneRifornimentiDaCisterna gestioneRifornimentiDaCisterna,
        EditText editText, EditText editText2, SwitchCompat switchCompat,
        LinearLayout linearLayout, SwitchCompat switchCompat2,
        LinearLayout linearLayout2, SwitchCompat switchCompat3,
        AlertDialog alertDialog
    ) {
        this.gestioneRifornimentiDaCisterna = gestioneRifornimentiDaCisterna;
        this.editText = editText;
        this.editText2 = editText2;
        this.switchCompat = switchCompat;
        this.linearLayout = linearLayout;
        this.switchCompat2 = switchCompat2;
        this.linearLayout2 = linearLayout2;
        this.switchCompat3 = switchCompat3;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        // Chiama il metodo statico della lambda
        GestioneRifornimentiDaCisterna.handleClick(
            this.gestioneRifornimentiDaCisterna, this.editText, this.editText2, this.switchCompat, this.linearLayout,
            this.switchCompat2, this.linearLayout2, this.switchCompat3, this.alertDialog, view
        );
    }
}
