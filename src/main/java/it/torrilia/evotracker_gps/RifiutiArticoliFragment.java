/*
 * Shows a list of located waste articles above a panel of four checkboxes that switch search
 * filters on and off: locations, radius, text filter and hiding finished items. Each checkbox
 * stores its state as a boolean preference and then asks the host activity, through the listener
 * interface, to reload the articles. The host sends the new results back through updateItems. The
 * three aggiorna methods rebuild the filter labels from the stored preferences. Tapping a label
 * asks the host to open the matching filter editor. The host must implement the listener, which
 * onAttach enforces.
 */
package it.torrilia.evotracker_gps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.torrilia.type.RifiutiArticoliUbicati;

import java.util.ArrayList;
import java.util.List;

public class RifiutiArticoliFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so the checkbox and label callbacks only work while
     * the fragment is attached.
     */
    private OnListFragmentInteractionListener mListener;
    /**
     * Created in onCreateView, so updateItems needs the view to exist before it is called.
     */
    MyRifiutiArticoliRecyclerViewAdapter mAdapter;
    Context context;

    RecyclerView recyclerView;
    TextView txt_ubicazioni,txt_raggio,txt_filtro;

    public RifiutiArticoliFragment() {
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_rifiutiarticoli_list, container, false);

        try {
            // Set the adapter
                context = view.getContext();
                recyclerView = view.findViewById(R.id.list);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                // Starts with an empty list and is filled later by updateItems; it receives the
                // listener that is current at this point.
                mAdapter = new MyRifiutiArticoliRecyclerViewAdapter(
                        new ArrayList<>(),
                        mListener,context);
                recyclerView.setAdapter(mAdapter);

                CheckBox cb_ubicazioni = view.findViewById(R.id.cb_ubicazioni);
                cb_ubicazioni.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The preference is written before the label refresh and the host reload,
                        // so both of them read the new state.
                        Utils.putBooleanPreference(context,"rifiuti_map_ricerca_ubicazioni_abilita",isChecked);
                        aggiornaUbicazioni();
                        mListener.fragmentAggiornaArticoli();
                    }
                });
                txt_ubicazioni = view.findViewById(R.id.txt_ubicazioni);
                txt_ubicazioni.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.fragmentFiltroUbicazioni();
                    }
                });

                CheckBox cb_raggio = view.findViewById(R.id.cb_raggio);
                cb_raggio.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Utils.putBooleanPreference(context,"rifiuti_map_ricerca_raggio_abilita",isChecked);
                                aggiornaRaggio();
                                mListener.fragmentAggiornaArticoli();
                    }
                });
                txt_raggio=view.findViewById(R.id.txt_raggio);
                txt_raggio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.fragmentFiltroRaggio();
                    }
                });

                CheckBox cb_filtro = view.findViewById(R.id.cb_filtro_testuale);
                cb_filtro.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Utils.putBooleanPreference(context,"rifiuti_map_ricerca_filtro_abilita",isChecked);
                        aggiornaFiltroTesto();
                        mListener.fragmentAggiornaArticoli();
                    }
                });
                txt_filtro = view.findViewById(R.id.txt_filtro);
                txt_filtro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.fragmentFiltroTesto();
                    }
                });

                CheckBox cb_nascondi_terminate = view.findViewById(R.id.cb_nascondi_terminate);
                cb_nascondi_terminate.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // This filter has no label, so toggling it only saves the preference and
                        // triggers a reload.
                        Utils.putBooleanPreference(context,"rifiuti_map_ricerca_nascondi_terminate",isChecked);
                        mListener.fragmentAggiornaArticoli();
                    }
                });

                // The listeners are attached before the saved state is restored, so any box
                // restored to checked fires its listener: it re-saves the same value, refreshes
                // its label and asks the host to reload.
                cb_ubicazioni.setChecked(Utils.getBooleanPreference(context,"rifiuti_map_ricerca_ubicazioni_abilita"));
                cb_raggio.setChecked(Utils.getBooleanPreference(context,"rifiuti_map_ricerca_raggio_abilita"));
                cb_filtro.setChecked(Utils.getBooleanPreference(context,"rifiuti_map_ricerca_filtro_abilita"));
                cb_nascondi_terminate.setChecked(Utils.getBooleanPreference(context,"rifiuti_map_ricerca_nascondi_terminate"));

                // Every label is refreshed here because boxes whose preference is false do not
                // change state and so never fire a listener.
                aggiornaFiltroTesto();
                aggiornaUbicazioni();
                aggiornaRaggio();

        }catch(Exception e){
            Log.d("","");
        }

        return view;
    }

    public void aggiornaUbicazioni(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                String[] valori=new String[0];
                // The empty check matters because splitting an empty string gives one empty
                // element, which would show "1 selezionate". For example, "3,7,12" gives 3.
                if(!Utils.getStringPreference(context,"rifiuti_ubicazioni_ids").equals("")) {
                    valori=Utils.getStringPreference(context,"rifiuti_ubicazioni_ids").split(",");
                }
                txt_ubicazioni.setText(String.valueOf(valori.length)+" selezionate");
                // Orange means the filter is on and has values, dark grey means it is on but
                // empty, and light grey means it is off. The same scheme is used for the radius
                // and text labels.
                if(Utils.getBooleanPreference(context,"rifiuti_map_ricerca_ubicazioni_abilita")){
                    if(valori.length>0){
                        txt_ubicazioni.setTextColor(context.getResources().getColor(R.color.arancione));
                    }else{
                        txt_ubicazioni.setTextColor(context.getResources().getColor(R.color.grigio_scuro));
                    }
                }else{
                    txt_ubicazioni.setTextColor(context.getResources().getColor(R.color.grigio_chiaro));
                }
            }
        });


    }

    public void aggiornaRaggio(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Falls back to 500 metres when no radius has been saved.
                int raggio=Utils.getPreference(context).getInt("rifiuti_raggio_ricerca",500);
                txt_raggio.setText(String.valueOf(raggio)+" metri");
                if(Utils.getBooleanPreference(context,"rifiuti_map_ricerca_raggio_abilita")){
                    // A radius of 0 counts as empty, so the label turns dark grey even while the
                    // filter is on.
                    if(raggio>0){
                        txt_raggio.setTextColor(context.getResources().getColor(R.color.arancione));
                    }else{
                        txt_raggio.setTextColor(context.getResources().getColor(R.color.grigio_scuro));
                    }
                }else{
                    txt_raggio.setTextColor(context.getResources().getColor(R.color.grigio_chiaro));
                }
            }
        });


    }

    public void aggiornaFiltroTesto(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                String filtro=Utils.getPreference(context).getString("rifiuti_filtro_ricerca","");
                // An empty filter shows "Nessun filtro" instead of blank text.
                if(!filtro.equalsIgnoreCase("")) {
                    txt_filtro.setText(String.valueOf(filtro));
                }else{
                    txt_filtro.setText("Nessun filtro");
                }
                if(Utils.getBooleanPreference(context,"rifiuti_map_ricerca_filtro_abilita")){
                    if(!filtro.equalsIgnoreCase("")){
                        txt_filtro.setTextColor(context.getResources().getColor(R.color.arancione));
                    }else{
                        txt_filtro.setTextColor(context.getResources().getColor(R.color.grigio_scuro));
                    }
                }else{
                    txt_filtro.setTextColor(context.getResources().getColor(R.color.grigio_chiaro));
                }
            }
        });


    }

    /**
     * handleMessage does nothing; the handler is only used through post, so the label refreshes
     * run as Runnables on the handler's looper thread and not inline with the caller.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){

        };
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails straight away
        // with a RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callbacks to the host: one for an item being selected, one to reload the list after a filter
     * change, and three to open the location, radius and text filter editors.
     */
    public interface OnListFragmentInteractionListener {
        void onArticleSelected(RifiutiArticoliUbicati item);
        void fragmentAggiornaArticoli();
        void fragmentFiltroUbicazioni();
        void fragmentFiltroRaggio();
        void fragmentFiltroTesto();

    }

    /**
     * Passes the host's latest results to the adapter, replacing what the list currently shows.
     */
    public void updateItems(List<RifiutiArticoliUbicati> items){
        mAdapter.setData(items);
    }

}
