/*
 * The fragment argument chooses the preference key, and the list is built once per view:
 * "Predefinito" (ID 0) first, then the events read from the database. The stored ID chooses the
 * ticked row, and each tap writes the tapped event's ID straight back.
 */
package it.torrilia.evotracker_gps.consegne;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.torrilia.evotracker_gps.DatabaseHelper;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.type.Eventi;

import java.util.ArrayList;

/**
 * "SUCCESSO" / "PROBLEMA" page of the Consegne screen: picks the event that EVOKEY button 1 or 2
 * (and the virtual button 2) records, among the touch events Consegne loads at start. The choice
 * goes to the preference "evento_pulsante_1" or "evento_pulsante_2"; "Predefinito" stores 0, so
 * the button records its default event (21 or 22).
 */
public class EventiPulsanteFragment extends Fragment {

    private static final String ARG_PULSANTE = "pulsante";

    /**
     * The button number is kept in the arguments so that the fragment still has it when the
     * framework re-creates it.
     */
    public static EventiPulsanteFragment newInstance(int pulsante) {
        EventiPulsanteFragment fragment = new EventiPulsanteFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PULSANTE, pulsante);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // For example, pulsante 2 gives the key "evento_pulsante_2".
        final String preferenza = "evento_pulsante_" + requireArguments().getInt(ARG_PULSANTE);
        ListView listView = new ListView(requireContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        final ArrayList<Eventi> eventi = new ArrayList<>();
        // Row 0 stands for the stored value 0, so ticking it puts the button back on its default
        // event.
        eventi.add(new Eventi(0, "Predefinito", ""));
        // Cursor columns 1, 2 and 3 are read as ID, description and the third Eventi field. If the
        // query fails, the list keeps the rows read so far, at least "Predefinito".
        try (Cursor cursor = DatabaseHelper.getInstance(requireContext()).getEventiTouch()) {
            while (cursor.moveToNext())
                eventi.add(new Eventi(cursor.getInt(1), cursor.getString(2), cursor.getString(3)));
        } catch (Exception e) {
            Utils.gestioneEccezioni(requireContext(), e);
        }

        ArrayList<String> descrizioni = new ArrayList<>();
        int selezionato = 0;
        // If the stored ID matches no event, selezionato stays 0 and "Predefinito" is ticked, but
        // the preference keeps its old value until the user taps a row.
        int corrente = Utils.getIntPreference(requireContext(), preferenza, 0);
        for (int i = 0; i < eventi.size(); i++) {
            descrizioni.add(eventi.get(i).Descrizione);
            if (eventi.get(i).ID == corrente)
                selezionato = i;
        }
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, descrizioni));
        listView.setItemChecked(selezionato, true);
        // position indexes eventi directly because descrizioni was built in the same order.
        listView.setOnItemClickListener((parent, view, position, id) ->
                Utils.putIntPreference(requireContext(), preferenza, eventi.get(position).ID));
        return listView;
    }
}
