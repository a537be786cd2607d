/*
 * Shows the scheduled maintenance entries (JSON objects) in a vertical RecyclerView, or an overlay
 * layout in its place when there are none. The two views are looked up once the fragment's view
 * exists, and each updateList call builds a fresh adapter around the list it is given. A host such
 * as a pager must therefore call updateList only after onViewCreated has run. getAdapter returns
 * the adapter from the latest call.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.torrilia.evotracker_gps.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentManutenzioniSmartProgrammate extends Fragment {

    /**
     * Null until the first updateList call, then replaced, not updated, on each later call.
     */
    private CustomRecyclerViewAdapterManutenzioniSmartProgrammate adapter;
    private RecyclerView list;
    private LinearLayout iv;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mauntenzioni_programmate, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // These two fields are set only here, so an updateList call made before this point finds
        // them null.
        list = view.findViewById(R.id.rv_programmate);
        iv = view.findViewById(R.id.ll_overlay);

    }

    public void updateList(Context context,ArrayList<JSONObject> listaInterventi) {
        adapter = new CustomRecyclerViewAdapterManutenzioniSmartProgrammate(context, listaInterventi);
        // Rows run top to bottom, not reversed.
        LinearLayoutManager horizontalManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(horizontalManager);
        list.setAdapter(adapter);

        DividerItemDecoration decoration = new DividerItemDecoration(list.getContext(), DividerItemDecoration.VERTICAL);
        list.addItemDecoration(decoration);

        // An empty list hides the RecyclerView and shows the overlay, and any entry does the
        // opposite, so after each call exactly one of the two is visible.
        if(listaInterventi.size() == 0) {
            list.setVisibility(View.GONE);
            iv.setVisibility(View.VISIBLE);
        }
        else {
            list.setVisibility(View.VISIBLE);
            iv.setVisibility(View.GONE);
        }
    }

    public CustomRecyclerViewAdapterManutenzioniSmartProgrammate getAdapter() {
        return adapter;
    }
}
