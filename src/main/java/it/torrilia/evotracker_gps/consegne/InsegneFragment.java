/*
 * The adapter outlives the view: updateList replaces it and attaches it only if a view exists, and
 * onCreateView attaches any adapter already made.
 */
package it.torrilia.evotracker_gps.consegne;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.torrilia.evotracker_gps.R;
import it.torrilia.type.Committente;

import java.util.ArrayList;

/**
 * "INSEGNE" page of the Consegne screen: the committenti chosen with the Insegne button, shown by
 * a CustomAdapterCommittentiMain. Until the first choice there is no adapter.
 */
public class InsegneFragment extends Fragment {

    private CustomAdapterCommittentiMain adapter;
    private ListView listView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.insegnefragment, container, false);
        listView = view.findViewById(R.id.lv_insegne);
        // The empty text shows while there is no adapter or the list is empty.
        listView.setEmptyView(view.findViewById(R.id.txt_insegne_vuoto));
        if (adapter != null)
            listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a later updateList only stores the adapter instead of touching a
        // destroyed view.
        listView = null;
    }

    public CustomAdapterCommittentiMain getAdapter() {
        return adapter;
    }

    public void updateList(Context context, ArrayList<Committente> array_committenti) {
        // A new adapter is made on every call, so getAdapter returns null until the first call.
        adapter = new CustomAdapterCommittentiMain(context, array_committenti);
        if (listView != null)
            listView.setAdapter(adapter);
    }
}
