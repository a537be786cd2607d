package it.torrilia.evotracker_gps.consegne;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import it.torrilia.evotracker_gps.Global;
import it.torrilia.type.ConsegneOperazione;

import java.util.ArrayList;

/**
 * One page per enabled operation of the Consegne screen, in the order of the tabs: INSEGNE shows
 * an InsegneFragment, PULSANTE_1 and PULSANTE_2 an EventiPulsanteFragment for that button. Pages
 * get the default tags "f0", "f1", ... by position.
 */
public class ConsegneCollectionAdapter extends FragmentStateAdapter {

    private final ArrayList<ConsegneOperazione> operazioni;

    public ConsegneCollectionAdapter(AppCompatActivity activity, ArrayList<ConsegneOperazione> operazioni) {
        super(activity);
        this.operazioni = operazioni;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Global.LISTA_CONSEGNE lista = operazioni.get(position).getLista();
        if (lista == Global.LISTA_CONSEGNE.INSEGNE)
            return new InsegneFragment();
        return EventiPulsanteFragment.newInstance(lista == Global.LISTA_CONSEGNE.PULSANTE_1 ? 1 : 2);
    }

    @Override
    public int getItemCount() {
        return operazioni.size();
    }
}
