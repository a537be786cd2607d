/*
 * A fragment holding the list of completed maintenance items, which shows either a RecyclerView or
 * an overlay layout when there are no items. onViewCreated finds both views. updateList must be
 * called after that: it builds a fresh adapter for the given JSON list each time and picks which
 * view to show.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.torrilia.evotracker_gps.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentManutenzioniSmartFatte extends Fragment {
    private CustomRecyclerViewAdapterManutenzioniSmartFatte adapter;
    private RecyclerView list;
    private LinearLayout iv;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_manutenzioni_fatte, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        list = view.findViewById(R.id.rv_fatte);
        iv = view.findViewById(R.id.ll_overlay);
    }

    /**
     * Each call replaces the adapter and layout manager. If called before onViewCreated, list is
     * still null and this throws a NullPointerException.
     */
    public void updateList(Context context, ArrayList<JSONObject> l_array) {
        adapter = new CustomRecyclerViewAdapterManutenzioniSmartFatte(context, l_array);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(linearLayoutManager);
        list.setAdapter(adapter);
        // The 1 is the vertical orientation, so a divider is drawn between rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(list.getContext(), 1);
        list.addItemDecoration(dividerItemDecoration);

        // An empty list hides the RecyclerView and shows ll_overlay in its place; a non-empty one
        // does the reverse.
        if (l_array.size() == 0) {
            list.setVisibility(View.GONE);
            iv.setVisibility(View.VISIBLE);
        } else {
            list.setVisibility(View.VISIBLE);
            iv.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null until updateList has been called once.
     */
    public CustomRecyclerViewAdapterManutenzioniSmartFatte getAdapter() {
        return adapter;
    }
}
