package it.torrilia.evotracker_gps;

import android.content.DialogInterface;
import android.widget.TextView;

/**
 * Dialog button listener holding the totals object and seven text views for use when the button is
 * pressed.
 */
public final class TotaliChiamataClickListener implements DialogInterface.OnClickListener {
    public final Manutenzioni.totaliChiamata totaliChiamata;
    public final TextView textView1;
    public final TextView textView2;
    public final TextView textView3;
    public final TextView textView4;
    public final TextView textView5;
    public final TextView textView6;
    public final TextView textView7;

    public TotaliChiamataClickListener(Manutenzioni.totaliChiamata totaliChiamata, TextView textView1, TextView textView2, TextView textView3, TextView textView4, TextView textView5, TextView textView6, TextView textView7) {
        this.totaliChiamata = totaliChiamata;
        this.textView1 = textView1;
        this.textView2 = textView2;
        this.textView3 = textView3;
        this.textView4 = textView4;
        this.textView5 = textView5;
        this.textView6 = textView6;
        this.textView7 = textView7;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Forwards the stored values, then the dialog and pressed button index, to the confirm step
        // of Manutenzioni.totaliChiamata.
        Manutenzioni.totaliChiamata.confermaRettifica(this.totaliChiamata, this.textView1, this.textView2, this.textView3, this.textView4, this.textView5, this.textView6, this.textView7, dialogInterface, i);
    }
}
