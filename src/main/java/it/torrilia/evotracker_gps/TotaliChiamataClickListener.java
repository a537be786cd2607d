/*
 * Holds a totals object and seven text views captured at creation and, when a dialog button is
 * pressed, passes them together with the dialog and the button index to the static
 * confermaRettifica of Manutenzioni.totaliChiamata.
 */
package it.torrilia.evotracker_gps;

import android.content.DialogInterface;
import android.widget.TextView;

public final class TotaliChiamataClickListener implements DialogInterface.OnClickListener {
    public final Manutenzioni.totaliChiamata totaliChiamata;
    public final TextView txt_durata_h;
    public final TextView txt_durata_m;
    public final TextView txt_durata_s;
    public final TextView txt_viaggio_h;
    public final TextView txt_viaggio_m;
    public final TextView txt_viaggio_s;
    public final TextView txt_distanza;

    /**
     * The views are stored by reference, so confermaRettifica sees them in their state at click
     * time, not as they were at construction.
     */
    public TotaliChiamataClickListener(Manutenzioni.totaliChiamata totaliChiamata, TextView txt_durata_h, TextView txt_durata_m, TextView txt_durata_s, TextView txt_viaggio_h, TextView txt_viaggio_m, TextView txt_viaggio_s, TextView txt_distanza) {
        this.totaliChiamata = totaliChiamata;
        this.txt_durata_h = txt_durata_h;
        this.txt_durata_m = txt_durata_m;
        this.txt_durata_s = txt_durata_s;
        this.txt_viaggio_h = txt_viaggio_h;
        this.txt_viaggio_m = txt_viaggio_m;
        this.txt_viaggio_s = txt_viaggio_s;
        this.txt_distanza = txt_distanza;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // Forwards the stored values, then the dialog and pressed button index, to the confirm step
        // of Manutenzioni.totaliChiamata.
        Manutenzioni.totaliChiamata.confermaRettifica(this.totaliChiamata, this.txt_durata_h, this.txt_durata_m, this.txt_durata_s, this.txt_viaggio_h, this.txt_viaggio_m, this.txt_viaggio_s, this.txt_distanza, dialog, which);
    }
}
