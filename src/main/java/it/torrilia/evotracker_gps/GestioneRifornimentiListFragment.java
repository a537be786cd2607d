/*
 * Shows a swipe-to-refresh list of request records held as JSON objects, together with a rounded
 * litre total and a destination card. The host activity must implement
 * OnFragmentInteractionListener. A swipe asks the host for fresh data, and the host pushes it back
 * through updateRichieste. That call stores the array in g_richieste and then posts work to the
 * fragment's handler, which recomputes the total and hands the same array to the adapter. The
 * adapter turns each JSON object into a row and sends row taps to gestioneAzioni, while the
 * destination card reads its text from stored preferences and opens a dialog that either delegates
 * to the host or clears those preferences.
 */
package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class GestioneRifornimentiListFragment extends Fragment {

    Context context;
    TextView txt_destinazione, txt_litri_totali;
    CardView card_destinazione;
    SwipeRefreshLayout swipeLayout;

    /**
     * Holds the latest array given to updateRichieste. It is swapped by reference, and the posted
     * runnables read it only when they run, so they see whichever array is current at that moment.
     */
    JSONArray g_richieste = new JSONArray();

    private OnFragmentInteractionListener mListener;
    private RecyclerView recycler_list;
    private RecyclerRifornimentiAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * This handler is used only through post(), and its handleMessage does nothing. Because it is
     * built with the no-argument constructor, the posted runnables run on the looper of the thread
     * that created the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Both parameters are ignored and no arguments bundle is set, so this returns the same result
     * as the public constructor.
     */
    public static GestioneRifornimentiListFragment newInstance(String param1, String param2) {
        GestioneRifornimentiListFragment fragment = new GestioneRifornimentiListFragment();
        return fragment;
    }

    public GestioneRifornimentiListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter, dialogs and preference calls all use this context, and it stays null until
        // onCreate has run.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gestione_rifornimenti_list, container, false);

        txt_destinazione = (TextView) view.findViewById(R.id.txt_destinazione);
        txt_litri_totali = (TextView) view.findViewById(R.id.txt_litri_totali);
        card_destinazione = (CardView) view.findViewById(R.id.card_destinazione);

        recycler_list = (RecyclerView) view.findViewById(R.id.recycler_list);
        recycler_list.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(context);
        recycler_list.setLayoutManager((RecyclerView.LayoutManager) mLayoutManager);
        // The adapter starts with an empty array, so getItemCount is 0 and no rows appear until
        // setData installs real data.
        mAdapter = new RecyclerRifornimentiAdapter(new JSONArray());
        recycler_list.setAdapter(mAdapter);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The refresh spinner keeps turning until the host calls updateRichieste,
                        // which stops it even when that call passes null.
                        mListener.updateRichieste();
                    }
                });

        // The label and click handler appear only after this method has returned, because
        // updateDestinazione posts its work instead of running it at once.
        updateDestinazione();

        return view;
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails immediately with a
        // RuntimeException, so every later use of mListener can assume the cast succeeded.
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
        // Swipe and tap handlers read mListener when the event fires, not when the handler is
        // created, so after detach they see null.
        mListener = null;
    }

    /**
     * Binds each JSONObject in dataset to one inflated list row and forwards a tap on that row to
     * the host listener.
     */
    public class RecyclerRifornimentiAdapter extends RecyclerView.Adapter<RecyclerRifornimentiAdapter.MyViewHolder> {

        private JSONArray dataset;

        /**
         * The incoming timestamp must match the parser pattern including seconds, and the
         * formatter shows it without them. For example, a value ending 14:07:59 is displayed
         * ending 14:07.
         */
        private SimpleDateFormat parser = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        private SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        /**
         * This is separate from the fragment's handler, and setData queues the data swap and
         * notification on it.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };

        public RecyclerRifornimentiAdapter(JSONArray dataset) {
            this.dataset = dataset;
        }

        /**
         * Only the reference is replaced, and no copy is taken. The swap and the change
         * notification are posted to the handler together rather than done in this call.
         */
        public void setData(final JSONArray dataset) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerRifornimentiAdapter.this.dataset = dataset;
                    RecyclerRifornimentiAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public RecyclerRifornimentiAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gestione_rifornimenti_listitem, parent, false);
            return new RecyclerRifornimentiAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(GestioneRifornimentiListFragment.RecyclerRifornimentiAdapter.MyViewHolder holder, final int position) {
            try {
                JSONObject element = dataset.getJSONObject(position);
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            mListener.gestioneAzioni(dataset.getJSONObject(position));
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    }
                });

                // The badge shows "R" for waiting, the ordering number for in charge and "C" for
                // completed. For any other value the badge is not touched and keeps what the
                // recycled view last showed.
                switch (element.getInt("rifornimento_stato")) {
                    case GestioneRifornimenti.STATO_IN_ATTESA:
                        holder.txt_ordinamento.setBackgroundResource(R.drawable.rifornimenti_0);
                        holder.txt_ordinamento.setText("R");
                        break;
                    case GestioneRifornimenti.STATO_PRESA_IN_CARICO:
                        holder.txt_ordinamento.setBackgroundResource(R.drawable.rifornimenti_1);
                        holder.txt_ordinamento.setText(String.valueOf(element.getInt("rifornimento_ordinamento")));
                        break;
                    case GestioneRifornimenti.STATO_COMPLETATA:
                        holder.txt_ordinamento.setBackgroundResource(R.drawable.rifornimenti_2);
                        holder.txt_ordinamento.setText("C");
                        break;
                }

                holder.txt_data.setText(formatter.format(parser.parse(element.getString("richiesta_dataora"))));
                holder.txt_veicolo.setText(element.getString("veicolo"));
                holder.txt_operatore.setText(element.getString("operatore"));
                holder.txt_cellulare.setText(element.getString("cellulare"));

                // An empty note hides the note view. VISIBLE is set again in the other branch
                // because recycled rows may arrive with the view hidden.
                String note=element.getString("richiesta_note");
                if(note.equalsIgnoreCase("")) {
                    holder.txt_note.setVisibility(View.GONE);
                }
                else {
                    holder.txt_note.setVisibility(View.VISIBLE);
                    holder.txt_note.setText(element.getString("richiesta_note"));
                }

                // The litres are compared as text, so only the exact string "0" hides the value
                // and its label. A value such as "0.0" would still be shown.
                String litri=element.getString("richiesta_litri");
                if(litri.equalsIgnoreCase("0")) {
                    holder.txt_litri.setVisibility(View.GONE);
                    holder.txt_litri_label.setVisibility(View.GONE);
                }
                else {
                    holder.txt_litri.setVisibility(View.VISIBLE);
                    holder.txt_litri_label.setVisibility(View.VISIBLE);
                    holder.txt_litri.setText(litri);
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        @Override
        public int getItemCount() {
            // The row count is the current array length. It changes only when a posted setData
            // runnable replaces the array.
            return dataset.length();
        }

        /**
         * Looks up the row's eight text views once per inflated row, so binding does not search
         * the view tree again.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView txt_ordinamento, txt_data, txt_veicolo, txt_operatore, txt_note, txt_cellulare, txt_litri, txt_litri_label;

            public MyViewHolder(View view) {
                super(view);
                mView = view;
                txt_ordinamento = (TextView) view.findViewById(R.id.txt_ordinamento);
                txt_data = (TextView) view.findViewById(R.id.txt_data);
                txt_veicolo = (TextView) view.findViewById(R.id.txt_veicolo);
                txt_operatore = (TextView) view.findViewById(R.id.txt_operatore);
                txt_cellulare = (TextView) view.findViewById(R.id.txt_cellulare);
                txt_note = (TextView) view.findViewById(R.id.txt_note);
                txt_litri = (TextView) view.findViewById(R.id.txt_litri);
                txt_litri_label = (TextView) view.findViewById(R.id.txt_litri_label);
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }
    }

    /**
     * The spinner is stopped on every call. A null array leaves g_richieste, the total and the
     * list unchanged. The assignment happens on the caller's thread, and the total and list are
     * refreshed later by posted runnables.
     */
    public void updateRichieste(JSONArray richieste) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(false);
            }
        });
        if(richieste != null) {
            g_richieste = richieste;
            updateTotali();
            updateList();
        }
    }

    /**
     * Adds up richiesta_litri only for requests in STATO_PRESA_IN_CARICO and shows the rounded
     * sum. For example, 12.4 and 7.3 give 19.7, which is shown as "20". A single bad element stops
     * the whole loop and leaves the previous total on screen.
     */
    private void updateTotali() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                double litri_totali=0;

                try {
                    for(int i = 0; i < g_richieste.length(); i++) {
                        if(((JSONObject) g_richieste.get(i)).getInt("rifornimento_stato")==GestioneRifornimenti.STATO_PRESA_IN_CARICO) {
                            litri_totali += ((JSONObject) g_richieste.get(i)).getDouble("richiesta_litri");
                        }
                    }
                    txt_litri_totali.setText(String.valueOf(Math.round(litri_totali)));
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        });
    }

    /**
     * Sets the card's click handler and the destination label on the handler's thread. A click
     * posts again before it builds the dialog, so the dialog is created one turn later.
     */
    public void updateDestinazione() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    card_destinazione.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String[] items={"Modifica destinazione","Resetta destinazione"};

                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setCancelable(true);
                                        builder.setTitle("Destinazione");
                                        builder.setItems(items, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int item) {
                                                dialog.dismiss();

                                                // Choice 0 hands the change to the host. Choice 1
                                                // removes the stored latitude, longitude and
                                                // address, then runs this method again so the label
                                                // falls back and the click handler is set fresh.
                                                switch (item) {
                                                    case 0:
                                                        mListener.selezionaDestinazione();
                                                        break;
                                                    case 1:
                                                        Utils.removePreference(context, "rifornimenti_destinazione_latitudine");
                                                        Utils.removePreference(context, "rifornimenti_destinazione_longitudine");
                                                        Utils.removePreference(context, "rifornimenti_destinazione_indirizzo");
                                                        updateDestinazione();
                                                        break;
                                                }
                                            }
                                        });
                                        // Despite being the positive button, this one only
                                        // dismisses the dialog.
                                        builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.create().show();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    });

                    String indirizzo=Utils.getStringPreference(context,"rifornimenti_destinazione_indirizzo");
                    // When the stored address is empty, the fixed text "Posizione attuale" is
                    // shown instead.
                    if(indirizzo.equalsIgnoreCase("")) {
                        txt_destinazione.setText("Posizione attuale");
                    }
                    else {
                        txt_destinazione.setText(indirizzo);
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        });
    }

    /**
     * This posts once, and setData posts again on the adapter's handler. As a result, the list
     * swap runs after the updateTotali runnable that updateRichieste queued earlier.
     */
    private void updateList() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.setData(g_richieste);
            }
        });
    }

    /**
     * The host implements all three methods. updateRichieste is the swipe request for new data,
     * selezionaDestinazione is the dialog's change choice, and gestioneAzioni receives the JSON of
     * a tapped row.
     */
    public interface OnFragmentInteractionListener {
        void updateRichieste();

        void selezionaDestinazione();

        void gestioneAzioni(JSONObject element);
    }
}
