/*
 * Pager adapter that creates one maintenance tab for each entry of the given list. It keeps a
 * handle to the last fragment made of each kind so the activity can reach the tabs and fill them.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import it.torrilia.evotracker_gps.Global;

import java.util.ArrayList;

public class ManutenzioniSmartCollectionAdapter extends FragmentStateAdapter {

    private final ArrayList<Global.MANUTENZIONI> listaManutenzioni;
    /**
     * Fixed when the adapter is built, so later changes to the list do not change the page count.
     */
    private final int elCount;

    private FragmentManutenzioniSmartFatte fatteFragment;
    private FragmentManutenzioniSmartProgrammate programmateFragment;
    private FragmentManutenzioniSmartScadenza scadenzaFragment;

    public ManutenzioniSmartCollectionAdapter(@NonNull AppCompatActivity activity, ArrayList<Global.MANUTENZIONI> listaManutenzioni) {
        super(activity);
        this.listaManutenzioni = listaManutenzioni;
        this.elCount = listaManutenzioni.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = null;
        // FATTE and PROGRAMMATE get their own fragment types, and every other value becomes a
        // due-list tab. Each creation overwrites the matching field, so a page rebuilt by the
        // pager replaces the old handle.
        Global.MANUTENZIONI scheda = listaManutenzioni.get(position);
        if(scheda == Global.MANUTENZIONI.MANUTENZIONI_FATTE) {
            fragment = fatteFragment = new FragmentManutenzioniSmartFatte();
        }
        else if(scheda == Global.MANUTENZIONI.MANUTENZIONI_PROGRAMMATE) {
            fragment = programmateFragment = new FragmentManutenzioniSmartProgrammate();
        }
        else {
            fragment = scadenzaFragment = new FragmentManutenzioniSmartScadenza();
        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        return elCount;
    }

    public FragmentManutenzioniSmartFatte getFatteFragment() {
        return fatteFragment;
    }

    /**
     * Null until ViewPager2 has created this page. Calling updateList on the result also needs
     * that fragment's view to exist already.
     */
    public FragmentManutenzioniSmartProgrammate getProgrammateFragment() {
        return programmateFragment;
    }

    /**
     * Same as above: null until the due page is created, and its view must exist before
     * updateList.
     */
    public FragmentManutenzioniSmartScadenza getScadenzaFragment() {
        return scadenzaFragment;
    }
}
