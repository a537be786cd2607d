/*
 * Keeps four radio buttons and a radio group captured at construction, and on every checked-state
 * change passes all five, the button that changed and its new state to
 * AT_MainAzioniAvanzate._lambda$InviaAzione$44.
 */
package it.torrilia.evotracker_gps;

import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class AT_MainAzioniAvanzateInviaAzioneListener implements CompoundButton.OnCheckedChangeListener {
    public final RadioButton firstButton;
    public final RadioButton secondButton;
    public final RadioButton thirdButton;
    public final RadioGroup group;
    public final RadioButton fourthButton;

    public AT_MainAzioniAvanzateInviaAzioneListener(RadioButton rb_fotografia, RadioButton rb_moduli, RadioButton rb_ispezioni, RadioGroup cmd_radiogroup_1, RadioButton rb_nfc) {
        this.firstButton = rb_fotografia;
        this.secondButton = rb_moduli;
        this.thirdButton = rb_ispezioni;
        this.group = cmd_radiogroup_1;
        this.fourthButton = rb_nfc;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // No work is done here. Everything the change causes is decided by the static method,
        // which gets the fields in constructor order followed by the event arguments.
        AT_MainAzioniAvanzate._lambda$InviaAzione$44(this.firstButton,this.secondButton,this.thirdButton,this.group,this.fourthButton,compoundButton,isChecked);
    }
}
