/*
 * Shows a device's parameter list in a fragment tab, filled from an app-internal broadcast rather
 * than from its own request. While the fragment is resumed, a receiver listens for the
 * DISPOSITIVI_DETAIL action. It stores the device, detail and parameter extras in fields and posts
 * bindData to run after onReceive returns. bindData hides the progress layout, shows the data
 * layout, and either creates the list adapter or hands it the new list. The receiver is registered
 * in onResume and removed in onPause, so broadcasts sent while the tab is paused are not seen.
 */
package it.torrilia.evotracker_gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import it.torrilia.type.DispositivoInstallato;
import it.torrilia.type.DispositivoInstallatoDetail;
import it.torrilia.type.DispositivoInstallatoParametri;

import java.util.ArrayList;

public class DispositiviDettagliTab5 extends Fragment{

    /**
     * Set from getActivity in onCreate; it is used to register and unregister the receiver and to
     * build the adapter, so it is null before onCreate runs.
     */
    Context context;
    ListView listview;
    LinearLayout ll_progress, ll_data;
    /**
     * Starts empty and is replaced whole by each broadcast's "parametri" extra; the adapter
     * displays its own copy, not this list.
     */
    ArrayList<DispositivoInstallatoParametri> g_dispositivo_parametri = new ArrayList<>();
    DispositiviCustomAdapter adapter;
    DispositivoInstallato g_dispositivo;
    DispositivoInstallatoDetail g_dispositivo_detail;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("it.torrilia.DISPOSITIVI_DETAIL")){
                // The three extras are replaced together. If "parametri" is missing, the list
                // field becomes null and building or updating the adapter throws, which bindData's
                // catch absorbs.
                g_dispositivo = (DispositivoInstallato)(intent.getSerializableExtra("dispositivo"));
                g_dispositivo_detail = (DispositivoInstallatoDetail)(intent.getSerializableExtra("detail"));
                g_dispositivo_parametri = (ArrayList<DispositivoInstallatoParametri>) intent.getSerializableExtra("parametri");

                // The Handler binds to the looper of the thread running onReceive, which is the
                // main thread for a receiver registered without a handler. bindData therefore runs
                // on the UI thread just after this callback returns.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bindData(g_dispositivo_parametri);
                    }
                });

            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        // The views cached here are the ones bindData touches; the receiver is registered only in
        // onResume, which comes after this, so they are set before any broadcast arrives.
        View root_view = inflater.inflate(R.layout.dispositivi_dettagli_tab_5, container, false);

        ll_progress = (LinearLayout)root_view.findViewById(R.id.ll_progress);
        ll_data = (LinearLayout)root_view.findViewById(R.id.ll_data);

        listview = (ListView)root_view.findViewById(R.id.listview);

        return root_view;
    }

    public DispositiviDettagliTab5() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("it.torrilia.DISPOSITIVI_DETAIL");
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action; each onResume
        // registers and each onPause unregisters this same receiver object.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    public void onPause(){
        super.onPause();
        context.unregisterReceiver(receiver);
    }

    /**
     * Displays g_dispositivo_parametri: the first call creates and attaches the adapter, and later
     * calls give the adapter a fresh copy and notify it. Any exception is caught and dropped,
     * leaving the views as they were.
     */
    protected void bindData(ArrayList<DispositivoInstallatoParametri> p_param){

        try{

            ll_progress.setVisibility(View.GONE);
            ll_data.setVisibility(View.VISIBLE);

            if(adapter == null){
                adapter = new DispositiviCustomAdapter(context,R.layout.dispositivi_parametri_item,g_dispositivo_parametri);
                listview.setAdapter(adapter);
            }
            else{
                adapter.setData(g_dispositivo_parametri);
            }


            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int positon, long id) {

                }
            });


        }
        catch(Exception ex){

        }
    }


    /**
     * Keeps a private clone of the list; getCount, getItem and getView read only that clone, so
     * changes to the caller's list are not shown until setData is called.
     */
    public class DispositiviCustomAdapter extends ArrayAdapter<DispositivoInstallatoParametri> {

        ArrayList<DispositivoInstallatoParametri> l_array = new ArrayList<>();
        int textViewResourceId;

        public DispositiviCustomAdapter(Context c, int textViewResourceId, ArrayList<DispositivoInstallatoParametri> l_array){
            super(c, textViewResourceId, l_array);
            this.l_array = (ArrayList<DispositivoInstallatoParametri>)l_array.clone();
            this.textViewResourceId = textViewResourceId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // A new row is inflated only when the ListView offers no recycled one; recycled
                // rows get all their fields refilled below.
                convertView = getActivity().getLayoutInflater().inflate(textViewResourceId, parent, false);
            }

            DispositivoInstallatoParametri g_dip = l_array.get(position);

            TextView txt_desc = (TextView)convertView.findViewById(R.id.txt_descrizione);
            txt_desc.setText(g_dip.Descrizione);

            TextView txt_valore = (TextView)convertView.findViewById(R.id.txt_valore);

            // Tipo 0 and 2 show Valore as is. Tipo 1 shows "Attivo" only when Valore equals "1"
            // and "Non attivo" for anything else, including null; for example, "0" gives "Non
            // attivo". Other Tipo values set no text here.
            switch(g_dip.Tipo){
                case 0:
                    txt_valore.setText(g_dip.Valore);
                    break;
                case 1:
                    txt_valore.setText("1".equals(g_dip.Valore)?"Attivo":"Non attivo");
                    break;
                case 2:
                    txt_valore.setText(g_dip.Valore);
                    break;
            }

            TextView txt_um = (TextView)convertView.findViewById(R.id.txt_um);
            txt_um.setText(g_dip.Um);

            return convertView;

        }



        public int getCount() {
            return this.l_array.size();
        }


        public DispositivoInstallatoParametri getItem(int position) {
            DispositivoInstallatoParametri mitem = this.l_array.get(position);
            return mitem;
        }


        public void setData(ArrayList<DispositivoInstallatoParametri> l_arr){
            // Cloning means the caller may change its list afterwards without affecting the rows;
            // notifyDataSetChanged makes the ListView query getCount and getView again.
            this.l_array = (ArrayList<DispositivoInstallatoParametri>)l_arr.clone();
            notifyDataSetChanged();
        }

    }

}
