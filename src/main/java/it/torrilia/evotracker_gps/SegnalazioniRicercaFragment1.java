/*
 * Shows report search results as a scrolling list and passes row taps to the host activity. The
 * host must implement OnFragmentInteractionListener, which onAttach checks, and later hands a
 * JSONArray to updateLista. That array goes through a posted Runnable to RecyclerAdapter.setData,
 * which swaps the dataset and posts notifyDataSetChanged. onBindViewHolder then reads one
 * JSONObject per row to fill date, elapsed days, event, address, note, optional photo, colour
 * strip and call state. The adapter is built in onCreateView with an empty array, so the list
 * starts empty and updateLista needs the view to exist first.
 */
package it.torrilia.evotracker_gps;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SegnalazioniRicercaFragment1#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SegnalazioniRicercaFragment1 extends Fragment {
    private RecyclerView recycler_list;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerAdapter mAdapter;
    /**
     * Set from getActivity() in onCreate and used as the layout manager's context.
     */
    Context context;


    private OnFragmentInteractionListener mListener;


    public SegnalazioniRicercaFragment1() {
        // Required empty public constructor
    }

    /**
     * Both arguments are ignored; the fragment is returned with no arguments bundle.
     */
    public static SegnalazioniRicercaFragment1 newInstance(String param1, String param2) {
        SegnalazioniRicercaFragment1 fragment = new SegnalazioniRicercaFragment1();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_segnalazione_ricerca_fragment1, container, false);

        recycler_list = (RecyclerView) v.findViewById(R.id.recycler_list);
        // Tells RecyclerView that adapter changes don't change its own size, so a data swap
        // refreshes rows without relaying out the list itself.
        recycler_list.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(context);
        recycler_list.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new RecyclerAdapter(new JSONArray());
        // Starts with an empty array, so getItemCount returns 0 until updateLista supplies
        // results.
        recycler_list.setAdapter(mAdapter);

        return v;
    }

    public void onButtonPressed(Uri uri) {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; list row clicks are sent to it with
        // SOURCE_LISTA.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }


    /**
     * Implemented by the host; item is the tapped report and source tells the host which view sent
     * it.
     */
    public interface OnFragmentInteractionListener {
        public void gestioneAzioni(JSONObject item, int source);
    }

    /**
     * Built with the fragment, so it posts to the looper of the thread that created the fragment;
     * handleMessage is empty because only Runnables are posted.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * The swap is posted rather than run at once, so the adapter is touched on the handler's
     * thread; setData then posts again for the refresh, so the redraw lands two queue turns later.
     */
    public void updateLista(final JSONArray segnalazioni) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                 mAdapter.setData(segnalazioni);

            }
        });
    }

    /**
     * Binds one report JSONObject per row and reports any binding error through
     * Utils.gestioneEccezioni instead of throwing.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.MyViewHolder> {
        private JSONArray dataset;

        /**
         * Reads the dataora string of each row to compute elapsed days; a string not matching
         * day/month/year with seconds makes parse throw, which ends binding for that row.
         */
        private SimpleDateFormat parser=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        private SimpleDateFormat formatter=new SimpleDateFormat("dd/MM/yyyy HH:mm");
        /**
         * Read when the adapter is built in onCreateView, after onAttach, so getContext() returns
         * the host; it feeds Glide and error reporting.
         */
        Context context = getContext();

        /**
         * Looks up each row's views once, so binding only sets values.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final LinearLayout ll_colore;
            public final ImageView img_segnalazione;
            public final TextView txt_evento;
            public final TextView txt_dataora;
            public final TextView txt_dataora2;
            public final TextView txt_indirizzo;
            public final TextView txt_note;
            public final TextView txt_stato_chiamata;
            public MyViewHolder(View v) {
                super(v);

                mView = v;
                ll_colore = (LinearLayout) v.findViewById(R.id.ll_colore);
                img_segnalazione = (ImageView) v.findViewById(R.id.img_segnalazione);
                txt_evento = (TextView) v.findViewById(R.id.txt_evento);
                txt_dataora = (TextView) v.findViewById(R.id.txt_dataora);
                txt_dataora2 = (TextView) v.findViewById(R.id.txt_dataora2);
                txt_indirizzo = (TextView) v.findViewById(R.id.txt_indirizzo);
                txt_note = (TextView) v.findViewById(R.id.txt_note);
                txt_stato_chiamata = (TextView) v.findViewById(R.id.txt_stato_chiamata);
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }

        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {


            }
        };

        // Provide a suitable constructor (depends on the kind of dataset)
        public RecyclerAdapter(JSONArray myDataset) {
            dataset = myDataset;
        }

        /**
         * The dataset reference changes immediately while notifyDataSetChanged is posted, so
         * getItemCount may already report the new length before the refresh runs.
         */
        public void setData(final JSONArray myDataset) {
            dataset = myDataset;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
            // attachToRoot is false because RecyclerView adds the row to the parent itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.segnalazioni_list_item, parent, false);


            return new RecyclerAdapter.MyViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final RecyclerAdapter.MyViewHolder holder, final int position) {
            try{

                // A JSONException from a missing key, a parse error or a bad colour jumps to the
                // catch below, leaving the remaining fields of this row as the recycled view last
                // showed them.
                final JSONObject jsonObject = dataset.getJSONObject(position);
                // The listener reads dataset again at click time, so after setData it sends
                // whatever entry now sits at this position.
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            mListener.gestioneAzioni(dataset.getJSONObject(position), SegnalazioniRicercaActivity.SOURCE_LISTA);

                        }catch (Exception e1){
                            Utils.gestioneEccezioni(context, e1);
                        }
                    }
                });

                holder.txt_dataora.setText(jsonObject.getString("dataora"));
                Long t=parser.parse(jsonObject.getString("dataora")).getTime();
                // Whole days elapsed: the long divisions truncate before Math.round sees the
                // value, so 36 hours gives 129600000 ms, 129600 s, 2160 min, 36 h and then 1 day.
                long giorni = Math.round((System.currentTimeMillis()-t)/1000/60/60/24);
                holder.txt_dataora2.setText(String.valueOf(giorni) + " giorni");
                holder.txt_evento.setText(jsonObject.getString("evento"));
                holder.txt_indirizzo.setText(jsonObject.getString("indirizzo"));

                // An empty note hides the view, and the else branch makes it visible again, so a
                // recycled row never keeps a previous row's visibility.
                if(jsonObject.getString("note").equals("")) {
                    holder.txt_note.setVisibility(View.GONE);
                } else {
                    holder.txt_note.setText(jsonObject.getString("note"));
                    holder.txt_note.setVisibility(View.VISIBLE);
                }

                String dato = jsonObject.getString("dato");
                // Only values containing .jpg are loaded, from an address built from the client id
                // Utils returns and the file name; Glide keeps both original and resized images in
                // its disk cache.
                if(dato.contains(".jpg")){
                    Glide.with(context)
                            .load("https://images.example/" + Utils.getIdCliente(context) + "/" + dato)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.img_segnalazione);
                    holder.img_segnalazione.setVisibility(View.VISIBLE);
                } else {
                    holder.img_segnalazione.setVisibility(View.GONE);
                }


                // colore_shape holds hex digits without the hash, e.g. FF0000 becomes #FF0000;
                // when the key is missing optString gives an empty string and parseColor throws
                // into the catch.
                holder.ll_colore.setBackgroundColor(Color.parseColor("#" + jsonObject.optString("colore_shape")));

                // A positive id_chiamata means a call is linked and stato_chiamata 0 to 6 picks
                // label and colour; any other state sets nothing, so the view keeps its earlier
                // text. Without a call, optInt gives 0 and the row shows IN ATTESA.
                if(jsonObject.optInt("id_chiamata")>0) {
                    switch (jsonObject.optInt("stato_chiamata")){
                        case 0:
                              holder.txt_stato_chiamata.setText("DA INOLTRARE");
                              holder.txt_stato_chiamata.setTextColor(getResources().getColor(R.color.rosso_chiaro));
                            break;
                        case 1:
                            holder.txt_stato_chiamata.setText("INOLTRATA");
                            holder.txt_stato_chiamata.setTextColor(getResources().getColor(R.color.blu_chiaro));
                            break;
                        case 2:
                            holder.txt_stato_chiamata.setText("IN ESECUZIONE");
                            holder.txt_stato_chiamata.setTextColor(getResources().getColor(R.color.giallo));
                            break;
                        case 3:
                            holder.txt_stato_chiamata.setText("TERMINATA");
                            holder.txt_stato_chiamata.setTextColor(getResources().getColor(R.color.verde_chiaro));
                            break;
                        case 4:
                            holder.txt_stato_chiamata.setText("ANNULLATA");
                            holder.txt_stato_chiamata.setTextColor(getResources().getColor(R.color.grigio_scuro));
                            break;
                        case 5:
                            holder.txt_stato_chiamata.setText("DA VERIFICARE");
                            holder.txt_stato_chiamata.setTextColor(getResources().getColor(R.color.arancione));
                            break;
                        case 6:
                            holder.txt_stato_chiamata.setText("PRESA IN CARICO");
                            holder.txt_stato_chiamata.setTextColor(getResources().getColor(R.color.viola_chiaro));
                            break;
                    }

                } else {
                    holder.txt_stato_chiamata.setText("IN ATTESA");
                    holder.txt_stato_chiamata.setTextColor(getResources().getColor(R.color.blu_1));
                }


            } catch (Exception e){
                // Errors are reported instead of propagating, so one malformed entry doesn't stop
                // the other rows from binding.
                Utils.gestioneEccezioni(context, e);
            }

        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return dataset.length();
        }

    }

}
