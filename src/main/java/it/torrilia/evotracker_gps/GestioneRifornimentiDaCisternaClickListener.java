/*
 * Click handler for the confirmation button of a refuelling dialog. It keeps the owning
 * GestioneRifornimentiDaCisterna, the dialog and its input views and switches, and on each click
 * it forwards them all, together with the clicked view, to the static
 * GestioneRifornimentiDaCisterna.handleClick, which does the work.
 */
package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

// Click su "Conferma" del dialog di rifornimento: passa le viste del dialog a handleClick
public final class GestioneRifornimentiDaCisternaClickListener implements View.OnClickListener {

    // Riferimenti all'activity e alle viste del dialog
    public final GestioneRifornimentiDaCisterna gestioneRifornimentiDaCisterna;
    /**
     * All references are final and set only in the constructor, so every click works on the views
     * of the dialog this listener was built for.
     */
    public final EditText et_litri;
    public final EditText et_lettura;
    public final SwitchCompat sw_lettura;
    public final LinearLayout ll_lettura;
    public final SwitchCompat sw_note;
    public final LinearLayout ll_note;
    public final SwitchCompat sw_contaore;
    public final AlertDialog dialog;

    // Costruttore per assegnare i valori iniziali a questa classe
    public GestioneRifornimentiDaCisternaClickListener(
        GestioneRifornimentiDaCisterna gestioneRifornimentiDaCisterna,
        EditText et_litri, EditText et_lettura, SwitchCompat sw_lettura,
        LinearLayout ll_lettura, SwitchCompat sw_note,
        LinearLayout ll_note, SwitchCompat sw_contaore,
        AlertDialog dialog
    ) {
        this.gestioneRifornimentiDaCisterna = gestioneRifornimentiDaCisterna;
        this.et_litri = et_litri;
        this.et_lettura = et_lettura;
        this.sw_lettura = sw_lettura;
        this.ll_lettura = ll_lettura;
        this.sw_note = sw_note;
        this.ll_note = ll_note;
        this.sw_contaore = sw_contaore;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Passa i riferimenti a GestioneRifornimentiDaCisterna.handleClick
        GestioneRifornimentiDaCisterna.handleClick(
            this.gestioneRifornimentiDaCisterna, this.et_litri, this.et_lettura, this.sw_lettura, this.ll_lettura,
            this.sw_note, this.ll_note, this.sw_contaore, this.dialog, view
        );
    }
}
