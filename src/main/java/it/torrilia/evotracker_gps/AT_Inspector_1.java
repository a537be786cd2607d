/*
 * Shows inspection groups and their shops in an expandable list, filtered by the text typed in a
 * search field. A worker thread can first download shops and groups as XML from a web service,
 * replace the local SQLite tables with them, and then read the groups back through the database
 * helper. Each group gets a synthetic "SELEZIONA TUTTI" child ahead of its shops. On the UI thread
 * a new adapter is installed, the group last expanded is found again by description and
 * re-expanded, and the scroll offset is restored. Tapping a child either broadcasts a whole-group
 * selection or opens a dialog whose choice broadcasts a shop selection.
 */
package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import it.torrilia.type.Ispezione_Gruppo;
import it.torrilia.type.Ispezione_Negozio;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AT_Inspector_1 extends Fragment {

    /**
     * Backs the adapter currently installed; each reload replaces it on the UI thread with the
     * list built by getGruppi.
     */
    ArrayList<Ispezione_Gruppo> array_gruppi = new ArrayList<>();
    /**
     * Last text typed in the filter field, passed to the local query on every keystroke.
     */
    public  String current_filter = "";
    public DatabaseHelper databaseHelper;

    private ExpandableListView ExpandList;
    private Context context;
    private ExpandListAdapter ExpAdapter;
    /**
     * Position of the expanded group, or -1 when none has been expanded yet; used so that only one
     * group stays open at a time.
     */
    private int current_exp = -1;
    /**
     * Description of the last expanded group, kept across reloads because group positions change
     * when the filter changes, so the group is found again by this text rather than by index.
     */
    private String current_exp_desc = "";
    /**
     * Makes the web-service download run only on the first onActivityCreated of this fragment
     * instance; later calls skip the network load.
     */
    private boolean gruppi_aggiornati = false;
    /**
     * First visible flat position and the pixel top of that row, captured on the worker thread
     * before a reload and restored afterwards with setSelectionFromTop.
     */
    private int mListPosition = 0;
    private int mItemPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container the fragment is not placed in a layout, so no view is inflated.
        if (container == null) return null;
        final View view = inflater.inflate(R.layout.inspector_1, container, false);
        ExpandList = (ExpandableListView) view.findViewById(R.id.exp_gruppi);
        ExpandList.setDividerHeight(0);

        final EditText txt_filtro = (EditText) view.findViewById(R.id.txt_filtro);
        // Each edit reloads from the local database only (ws false) and without a progress dialog,
        // so typing never triggers a download or a dialog.
        txt_filtro.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                current_filter = s.toString();
                aggiornaListaGruppi(false, current_filter, true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        txt_filtro.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key only hides the keyboard; returning false leaves the default editor
                // action handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txt_filtro.getWindowToken(), 0);
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity serves as the context for every dialog, broadcast and database call
        // here, and it is set before onCreateView and onActivityCreated use it.
        context = this.getActivity();
        databaseHelper = DatabaseHelper.getInstance(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!gruppi_aggiornati) {
            // The first load downloads from the web service (ws true), uses no filter and shows
            // the progress dialog.
            aggiornaListaGruppi(true, "", false);
            gruppi_aggiornati = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    //region Azioni

    private void selezioneID(int ID_Aggregazione, int ID_Negozio) {
        // Broadcasts the INSPECTOR_ID_AGGREGAZIONE_MAIN action with both ids. Within this class it
        // is called as (ID_Aggregazione, 0) from the "SELEZIONA TUTTI" row and as (0, shop ID)
        // from the "Lista ispezioni" choice, so only one of the two ids is nonzero in these calls.
        try {
            final Intent intent = new Intent();
            intent.setAction("it.torrilia.INSPECTOR_ID_AGGREGAZIONE_MAIN");
            intent.putExtra("ID_Aggregazione", ID_Aggregazione);
            intent.putExtra("ID_Negozio", ID_Negozio);
            context.sendBroadcast(intent);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    private void selezioneIDLibera(int ID_Negozio, String Desc_Negozio) {
        // Broadcasts a free inspection for one shop, carrying its id and description instead of a
        // group id.
        try {
            final Intent intent = new Intent();
            intent.setAction("it.torrilia.INSPECTOR_ID_NEGOZIO_MAIN");
            intent.putExtra("ID_Negozio", ID_Negozio);
            intent.putExtra("Desc_Negozio", Desc_Negozio);
            context.sendBroadcast(intent);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    private void azioneNegozio(final Ispezione_Negozio negozio) {
        try {
            // Labels and action codes are parallel arrays indexed by the tapped row: tapping
            // "Ispezione libera" gives which = 1, azioni[1] = 2, and so selezioneIDLibera runs.
            String[] labels = new String[]{"Lista ispezioni", "Ispezione libera"};
            final int[] azioni = new int[]{1, 2};
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setTitle("Azione");
            builder.setItems(labels, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (azioni[which]) {
                        case 1:
                            selezioneID(0, negozio.ID);
                            break;
                        case 2:
                            selezioneIDLibera(negozio.ID, negozio.Descrizione);
                            break;
                    }
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    //endregion


    //region ISPEZIONI_GET_NEGOZI
    public void ISPEZIONI_GET_NEGOZI() {
        // Blocking network and XML work, so it must run off the UI thread; here it is reached only
        // through getGruppi on the worker thread. With no network it returns at once and the local
        // tables keep their old content.
        if (Utils.checkNetwork(context)) {
            // The URL is built from stored settings as scheme, server, endpoint and client id; the
            // username and password parameters are sent empty.
            String target = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/ISPEZIONI_GET_NEGOZI";
            target += "?p_Cliente=" + Utils.getIdCliente(context);
            target += "&p_Username=";
            target += "&p_Password=";
            try {
                // Only spaces (to %20) and newlines (to %0d) are rewritten before the URL is
                // built; no other character is encoded.
                HttpURLConnection connection = (HttpURLConnection) new URL(target.replace(" ","%20").replace(String.valueOf('\n'), "%0d")).openConnection();
                // The same configured value limits both connecting and waiting for data.
                connection.setConnectTimeout(Utils.getTimeoutWs(context));
                connection.setReadTimeout(Utils.getTimeoutWs(context));
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.connect();
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // no DOCTYPE, so no external entities
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // feature not supported by this parser
                }
                Document doc = factory.newDocumentBuilder().parse(connection.getInputStream());
                // Both tables are cleared only after the response has been parsed, so a failed
                // connection or malformed XML throws earlier and the old rows stay. A later
                // exception while reading records stops the loop and leaves only the rows inserted
                // up to that point.
                databaseHelper.deleteAllIspezioniAggregazioni();
                databaseHelper.deleteAllIspezioniNegozi();

                // Without a NewDataSet element the tables stay empty after the deletes above.
                if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
                    NodeList nl = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                    for (int i = 0; i < nl.getLength(); i++) {
                        // NEGOZI and AGGREGAZIONI records can appear in any order under
                        // NewDataSet; any other child node, such as whitespace text, matches
                        // neither branch and is skipped.
                        if (nl.item(i).getNodeName().equals("NEGOZI")) {
                            //reset varibili
                            String Descrizione = "";
                            String Sigla = "";
                            int ID = 0;
                            int ID_Aggregazione = 0;

                            //scrivi variabili
                            NodeList nl2 = nl.item(i).getChildNodes();
                            for (int i2 = 0; i2 < nl2.getLength(); i2++) {
                                if (nl2.item(i2).getNodeName().equals("ID")) {
                                    // ID is parsed without a hasChildNodes check, so an empty ID
                                    // element or non-numeric text throws. The catch below then
                                    // ends the whole import.
                                    ID = Integer.parseInt(nl2.item(i2).getFirstChild().getNodeValue());
                                } else if (nl2.item(i2).getNodeName().equals("Descrizione")) {
                                    if (nl2.item(i2).hasChildNodes()) {
                                        Descrizione = nl2.item(i2).getFirstChild().getNodeValue();
                                    }
                                } else if (nl2.item(i2).getNodeName().equals("Sigla")) {
                                    if (nl2.item(i2).hasChildNodes()) {
                                        Sigla = nl2.item(i2).getFirstChild().getNodeValue();
                                    }
                                } else if (nl2.item(i2).getNodeName().equals("ID_Aggregazione")) {
                                    if (nl2.item(i2).hasChildNodes()) {
                                        // A shop without ID_Aggregazione keeps 0 as its group id.
                                        ID_Aggregazione = Integer.parseInt(nl2.item(i2).getFirstChild().getNodeValue());
                                    }
                                }
                            }

                            // SQLITE UPDATE
                            if (ID > 0) {
                                databaseHelper.inserisciIspezioniNegozi(ID, Descrizione, Sigla, ID_Aggregazione);
                            }
                        } else if (nl.item(i).getNodeName().equals("AGGREGAZIONI")) {
                            //reset varibili
                            String Descrizione = "";
                            int ID = 0;

                            //scrivi variabili
                            NodeList nl2 = nl.item(i).getChildNodes();
                            for (int i2 = 0; i2 < nl2.getLength(); i2++) {
                                if (nl2.item(i2).getNodeName().equals("ID")) {
                                    ID = Integer.parseInt(nl2.item(i2).getFirstChild().getNodeValue());
                                } else if (nl2.item(i2).getNodeName().equals("Descrizione")) {
                                    if (nl2.item(i2).hasChildNodes()) {
                                        Descrizione = nl2.item(i2).getFirstChild().getNodeValue();
                                    }
                                }
                            }

                            // SQLITE UPDATE
                            if (ID > 0) {
                                // As with shops, only groups with a positive ID are inserted.
                                databaseHelper.inserisciIspezioniAggregazioni(ID, Descrizione);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }
    }
    //endregion


    //region aggiornaListaGruppi
    public void aggiornaListaGruppi(final boolean ws, final String txt_filtro, final boolean noprogressdialog) {
        try {
            // The reload runs on a new thread so that the download and database reads stay off the
            // UI. Every view change is posted back with runOnUiThread. Each call starts its own
            // thread, so fast typing can run several reloads at once, and the view ends up showing
            // whichever one posts last.
            new Thread("aggiornaListaGruppi") {
                ProgressDialog progress;

                @Override
                public void run() {
                    try {
                        // The scroll state is captured before any list is replaced so that it can
                        // be restored after the new adapter is set.
                        mListPosition = ExpandList.getFirstVisiblePosition();
                        View v = ExpandList.getChildAt(0);
                        mItemPosition = (v == null) ? 0 : v.getTop();

                        // The dialog is shown through the UI queue. The cancel in the finally
                        // block goes through the same queue, so it runs after the show.
                        if (!noprogressdialog) {
                            FragmentActivity va = getActivity();
                            if (va != null) {
                                va.runOnUiThread(new Runnable() {
                                    public void run() {
                                        progress = ProgressDialog.show(context, "",
                                                "Caricamento elenco...");
                                    }
                                });
                            }
                        }

                        // getGruppi handles its own exceptions and returns whatever it built, so
                        // an empty list means either no data or a failed load.
                        final ArrayList<Ispezione_Gruppo> gruppi = getGruppi(ws, txt_filtro);

                        // With no groups, a dialog reports that there is no data, and "Riprova"
                        // reruns the reload with the same arguments.
                        if (gruppi.size() > 0) {
                            FragmentActivity va = getActivity();
                            if (va != null) {
                                va.runOnUiThread(new Runnable() {
                                    public void run() {
                                        array_gruppi.clear();
                                        array_gruppi = gruppi;
                                        // A new adapter and new listeners are set on each reload,
                                        // and the adapter holds the freshly built list.
                                        ExpAdapter = new ExpandListAdapter(context, array_gruppi);
                                        ExpandList.setAdapter(ExpAdapter);

                                        ExpandList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                                            @Override
                                            public void onGroupExpand(int groupPosition) {
                                                // Keeps a single group open: with group 2 expanded,
                                                // expanding group 5 collapses group 2 and sets
                                                // current_exp to 5.
                                                if (current_exp > -1 && current_exp != groupPosition) {
                                                    ExpandList.collapseGroup(current_exp);
                                                }
                                                current_exp = groupPosition;

                                                //memorizza descrizione gruppo selezionato
                                                Object item = ExpandList.getExpandableListAdapter().getGroup(groupPosition);
                                                // The description is saved so that a later reload
                                                // can find this group even if its position has
                                                // changed.
                                                current_exp_desc = ((Ispezione_Gruppo) item).Descrizione;
                                            }
                                        });

                                        ExpandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                                            @Override
                                            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                                                Ispezione_Gruppo gruppo = (Ispezione_Gruppo) parent.getItemAtPosition(groupPosition);
                                                Ispezione_Negozio negozio = gruppo.Negozi.get(childPosition);

                                                // A positive shop ID is a real shop and opens the
                                                // action dialog. ID 0 is the synthetic "SELEZIONA
                                                // TUTTI" row, which broadcasts its group's
                                                // ID_Aggregazione.
                                                if (negozio.ID > 0) {
                                                    azioneNegozio(negozio);
                                                } else {
                                                    selezioneID(negozio.ID_Aggregazione, 0);
                                                }
                                                // Returning false does not consume the click, so the
                                                // list's default handling still runs.
                                                return false;
                                            }
                                        });

                                        //riposiziona lista (prima dell'espansione)
                                        try {
                                            // Every group whose description matches the saved one
                                            // is expanded and selected. Expanding fires the expand
                                            // listener above, which updates current_exp and
                                            // collapses any other group.
                                            if (!current_exp_desc.equals("")) {
                                                int groupCount = ExpandList.getCount();
                                                for (int i = 0; i < groupCount; i++) {
                                                    Object item = ExpandList.getExpandableListAdapter().getGroup(i);
                                                    String desc = ((Ispezione_Gruppo) item).Descrizione;
                                                    if (desc.equals(current_exp_desc)) {
                                                        ExpandList.expandGroup(i);
                                                        ExpandList.setSelectedGroup(i); // Scroll to last clicked group
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            Utils.gestioneEccezioni(context, ex);
                                        }

                                        //riposiziona lista
                                        ExpandList.setSelectionFromTop(mListPosition, mItemPosition);
                                    }
                                });
                            }
                        } else {
                            FragmentActivity fa = getActivity();
                            if (fa != null) {
                                fa.runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                                        dlg.setTitle("Gruppi");
                                        dlg.setMessage("Dati non presenti");
                                        dlg.setCancelable(false);
                                        dlg.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                aggiornaListaGruppi(ws, txt_filtro, noprogressdialog);
                                                dialog.dismiss();
                                            }
                                        });
                                        dlg.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        });
                                        AlertDialog pdlg = dlg.create();
                                        pdlg.show();
                                    }
                                });
                            }
                        }
                    } catch (final Exception ex) {
                        // The error dialog shows the exception text and offers the same retry as
                        // the empty-data dialog.
                        Utils.gestioneEccezioni(context, ex);
                        FragmentActivity fa = getActivity();
                        if (fa != null) {
                            fa.runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                                    dlg.setTitle("Gruppi");
                                    dlg.setMessage(ex.toString());
                                    dlg.setCancelable(false);
                                    dlg.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            aggiornaListaGruppi(ws, txt_filtro, noprogressdialog);
                                            dialog.dismiss();
                                        }
                                    });
                                    dlg.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog pdlg = dlg.create();
                                    pdlg.show();
                                }
                            });
                        }
                    } finally {
                        // Runs on every path, including errors, so the dialog opened for this
                        // reload is closed.
                        if (!noprogressdialog) {
                            FragmentActivity va = getActivity();
                            if (va != null) {
                                va.runOnUiThread(new Runnable() {
                                    public void run() {
                                        progress.cancel();
                                    }
                                });
                            }
                        }
                    }
                }
            }.start();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }
    //endregion


    //region getGruppi
    private ArrayList<Ispezione_Gruppo> getGruppi(boolean ws, String filter) {
        // Returned even when partly filled, or empty if an exception occurs before the first
        // group.
        ArrayList<Ispezione_Gruppo> listaGruppi = new ArrayList<>();

        try {
            if (ws) {
                //web service
                ISPEZIONI_GET_NEGOZI();
            }

            //cursore
            try (Cursor cursorIspezioniAggregazioni = databaseHelper.getIspezioniAggregazioni(filter)) {
                while (cursorIspezioniAggregazioni.moveToNext()) {
                    // Columns 1 and 2 of the group cursor are read as id and description, and
                    // column 0 is not used.
                    int gruppoID = cursorIspezioniAggregazioni.getInt(1);
                    String gruppoDescrizione = cursorIspezioniAggregazioni.getString(2);
                    ArrayList<Ispezione_Negozio> listaNegozi = new ArrayList<>();
                    // Each group's children start with a synthetic row with ID 0 and the Gruppo
                    // flag set. It gets a different background and selects the whole group when
                    // tapped.
                    listaNegozi.add(new Ispezione_Negozio(0, "SELEZIONA TUTTI", "", gruppoID, true));
                    // Shops are queried by group id alone; the text filter narrows only the group
                    // query.
                    try (Cursor cursorIspezioniNegozi = databaseHelper.getIspezioniNegozi(gruppoID)) {
                        while (cursorIspezioniNegozi.moveToNext()) {
                            int negozioID = cursorIspezioniNegozi.getInt(1);
                            String negozioDescrizione = cursorIspezioniNegozi.getString(2);
                            String negozioSigla = cursorIspezioniNegozi.getString(3);
                            int negozioIdAggregazione = cursorIspezioniNegozi.getInt(4);
                            listaNegozi.add(new Ispezione_Negozio(negozioID, negozioDescrizione, negozioSigla, negozioIdAggregazione, false));
                        }
                    }
                    listaGruppi.add(new Ispezione_Gruppo(gruppoID, gruppoDescrizione, listaNegozi));
                }
            }
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }

        return listaGruppi;
    }
    //endregion


    //region Classe ExpandListAdapter
    public static class ExpandListAdapter extends BaseExpandableListAdapter {
        /**
         * The list is shared by reference with the fragment, which swaps in a new adapter rather
         * than changing it.
         */
        private final Context context;
        private final ArrayList<Ispezione_Gruppo> groups;

        public ExpandListAdapter(Context context, ArrayList<Ispezione_Gruppo> groups) {
            this.context = context;
            this.groups = groups;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).Negozi.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are positions, and hasStableIds reports true for them.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            Ispezione_Negozio child = (Ispezione_Negozio) getChild(groupPosition, childPosition);
            View rowview = convertView;

            // A recycled row is reused, and a new one is inflated only when none is passed in.
            if (rowview == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowview = inflater.inflate(R.layout.exp_gruppi_detail_item, null);
            }

            TextView col1 = (TextView) rowview.findViewById(R.id.txt_1);
            col1.setText(child.Descrizione);

            TextView col2 = (TextView) rowview.findViewById(R.id.txt_2);
            col2.setText(child.Sigla);

            LinearLayout ll = (LinearLayout) rowview.findViewById(R.id.ll_back);

            // The Gruppo flag separates the synthetic "SELEZIONA TUTTI" row, with the second
            // background, from shop rows, which use the first.
            if (child.Gruppo) {
                ll.setBackgroundResource(R.drawable.exp_child_item_2);
            } else {
                ll.setBackgroundResource(R.drawable.exp_child_item_1);
            }

            return rowview;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).Negozi.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Ispezione_Gruppo group = (Ispezione_Gruppo) getGroup(groupPosition);
            View rowview = convertView;

            if (rowview == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowview = inflater.inflate(R.layout.exp_gruppi_master_item, null);
            }

            TextView col1 = (TextView) rowview.findViewById(R.id.txt_1);
            col1.setText(group.Descrizione);

            return rowview;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        public void addItem(Ispezione_Negozio child, Ispezione_Gruppo group) {
        }
    }
    //endregion
}
