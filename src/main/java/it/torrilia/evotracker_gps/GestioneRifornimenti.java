/*
 * Manages refuelling requests for one zone, showing them in a list tab and a map tab that share a
 * ViewPager, and lets the operator change their state. The zone comes from preferences or from the
 * RIFORNIMENTO_GET_ZONE web service. updateZona stores the zone, moves the Firebase topic
 * subscription and triggers bindingRichieste. bindingRichieste waits briefly for a GPS fix
 * delivered by the broadcast receiver, calls RIFORNIMENTO_GET_RICHIESTE and pushes the result into
 * both fragments. Network calls run on worker threads, and dialogs and titles are posted to
 * handler on the main looper; every state change or returning sub-activity ends by reloading the
 * requests.
 */
package it.torrilia.evotracker_gps;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.messaging.FirebaseMessaging;

import it.torrilia.type.WebServiceResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GestioneRifornimenti extends FragmentActivity
        implements GestioneRifornimentiListFragment.OnFragmentInteractionListener,
        GestioneRifornimentiMapFragment.OnFragmentInteractionListener {

    /**
     * State codes are compared with each item's rifornimento_stato in gestioneAzioni and sent as
     * p_stato by presaInCarico. A request in STATO_COMPLETATA gets only the contact and navigate
     * options.
     */
    public static final int STATO_IN_ATTESA = 0;
    public static final int STATO_PRESA_IN_CARICO = 1;
    public static final int STATO_COMPLETATA = 2;

    Context context;

    ViewPager myPager;
    NfcReader nfcReader;
    LocationActionBar locationActionBar;
    GestioneRifornimentiListFragment listFragment;
    GestioneRifornimentiMapFragment mapFragment;
    /**
     * Written by the receiver on each "it.torrilia.GPS" broadcast and read by the bindingRichieste
     * worker thread; it stays null until the first fix arrives.
     */
    Location lastKnownLocationFix;

    /**
     * A zone id of 0 means no zone: subscribeFCM skips the topic and the title shows "Nessuna
     * zona".
     */
    int g_id_zona = 0;
    String g_desc_zona = "";
    /**
     * These keep their previous values when a response lacks the "richieste" or "route" key, so
     * the fragments then receive the older data again.
     */
    JSONArray g_richieste;
    JSONObject g_route;

    /**
     * Holds the last scanned text, trimmed when it comes from the QR result and taken untrimmed
     * from the NFC broadcast.
     */
    String g_filtro = "";

    /**
     * Request codes that onActivityResult uses to tell the returning activities apart.
     */
    final int REQUEST_QR = 1;
    final int REQUEST_PLACE_PICKER = 2;
    final int REQUEST_RIFORNIMENTO = 3;

    final int MENU_ZONA = 1;
    final int MENU_AGGIORNA = 2;

    boolean dati_aggiornati = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            context = this;
            setTheme(Global.THEME);
            setContentView(R.layout.activity_gestione_rifornimenti);

            listFragment = (GestioneRifornimentiListFragment) Fragment.instantiate(context, GestioneRifornimentiListFragment.class.getName());
            mapFragment = (GestioneRifornimentiMapFragment) Fragment.instantiate(context, GestioneRifornimentiMapFragment.class.getName());
            // After a recreation the pager reuses the fragments restored by the fragment manager,
            // so those instances are the ones that must receive the data.
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof GestioneRifornimentiListFragment) listFragment = (GestioneRifornimentiListFragment) f;
                else if (f instanceof GestioneRifornimentiMapFragment) mapFragment = (GestioneRifornimentiMapFragment) f;
            }

            // Insertion order sets the page index (0 list, 1 map), which must match the order of
            // the tabs added below so that tab positions and page positions agree.
            fragments.add(listFragment);
            fragments.add(mapFragment);
            this.pagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);

            this.myPager = (ViewPager) super.findViewById(R.id.viewPager);
            this.myPager.setAdapter(this.pagerAdapter);
            // A swipe selects the matching tab, and the tab listener moves the pager back the
            // other way, keeping the two in step.
            this.myPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    getActionBar().setSelectedNavigationItem(position);
                }
            });
            // CATTURA INTENT
            IntentFilter filter = new IntentFilter();
            filter.addAction("it.torrilia.NFC_READED");
            filter.addAction("it.torrilia.evotracker_gps.RIFORNIMENTI_UPDATE");
            filter.addAction("it.torrilia.GPS");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(receiver, filter);

            locationActionBar = new LocationActionBar(context, "Gestione rifornimenti");

            ActionBar actionBar = this.getActionBar();

            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // for each of the sections in the app, add a tab to the action bar.
            ActionBar.TabListener tabListener = new ActionBar.TabListener() {
                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    // Show the given tab, say by calling setCurrentItem()
                    GestioneRifornimenti.this.myPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }
            };

            actionBar.addTab(actionBar.newTab().setText("Lista").setTabListener(tabListener));
            actionBar.addTab(actionBar.newTab().setText("Mappa").setTabListener(tabListener));

            nfcReader = new NfcReader(context);

            // A saved zone id above 0 is reused without asking the server. Otherwise the zone is
            // reset to 0 and ricercaZona lets the server or the user choose one.
            if (Utils.getIntPreference(context, "rifornimenti_id_zona") > 0)
                updateZona(Utils.getIntPreference(context, "rifornimenti_id_zona"), Utils.getStringPreference(context, "rifornimenti_desc_zona"));
            else {
                updateZona(0, "");
                ricercaZona();
            }

            // Runs after the zone is set up so the list fragment shows the destination saved in
            // preferences.
            listFragment.updateDestinazione();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // NFC reading is active only while the activity is in the foreground, between onResume and
        // onPause.
        if (nfcReader != null)
            nfcReader.startNfc();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcReader != null)
            nfcReader.stopNfc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the topic here stops zone notifications once the screen is gone. The receiver
        // registered in onCreate is unregistered as well.
        unsubscribeFCM();
        locationActionBar.stop();
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ZONA, 1, "Cambia zona");
        menu.add(Menu.NONE, MENU_AGGIORNA, 2, "Aggiorna lista richieste");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case MENU_ZONA:
                ricercaZona();
                return true;
            case MENU_AGGIORNA:
                bindingRichieste();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void selezionaDestinazione() {
        try {
            PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

            float latitudine = Utils.getFloatPreference(this.context, "rifornimenti_destinazione_latitudine");
            float longitudine = Utils.getFloatPreference(this.context, "rifornimenti_destinazione_longitudine");

            if (latitudine > 0 && longitudine > 0)
                builder.setLatLngBounds(new LatLngBounds(new LatLng(latitudine, longitudine),
                        new LatLng(latitudine, longitudine)));

            startActivityForResult(builder.build((Activity) context), REQUEST_PLACE_PICKER);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        try {
            switch (requestCode) {
                case REQUEST_QR:
                    if (resultCode == RESULT_OK)
                        g_filtro = intent.getStringExtra("SCAN_RESULT").trim();
                    break;
                case REQUEST_PLACE_PICKER:
                    if (resultCode == RESULT_OK) {
                        Place place = PlacePicker.getPlace(this.context, intent);
                        if (place != null) {
                            LatLng latitudineLongitudine = place.getLatLng();
                            String indirizzo = place.getAddress().toString();

                            // The destination is stored as floats in preferences, because
                            // bindingRichieste reads it from there as p_latitudine_dest and
                            // p_longitudine_dest. The reload that follows sends the new point.
                            Utils.putFloatPreference(this.context, "rifornimenti_destinazione_latitudine", (float) latitudineLongitudine.latitude);
                            Utils.putFloatPreference(this.context, "rifornimenti_destinazione_longitudine", (float) latitudineLongitudine.longitude);
                            Utils.putStringPreference(this.context, "rifornimenti_destinazione_indirizzo", indirizzo);

                            Utils.toastShort(this.context, this.handler, "Destinazione aggiornata");

                            listFragment.updateDestinazione();

                            bindingRichieste();
                        }
                    }
                    break;
                case REQUEST_RIFORNIMENTO:
                    bindingRichieste();
                    break;
            }
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }

    }

    //region "Handler/Messages"
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message t) {
        }
    };
    //endregion

    private static class PagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments;

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }

    /**
     * The same list object is given to the adapter, so its order is the page order.
     */
    List<Fragment> fragments = new Vector<Fragment>();

    PagerAdapter pagerAdapter;

    /**
     * Runs on a worker thread and branches on the number of zones returned: none shows a warning,
     * exactly one is selected directly, and several open a choice dialog. If the response has
     * neither an error nor a "zone" key, nothing happens apart from the progress dialog.
     */
    private void ricercaZona() {
        new Thread("") {
            ProgressDialog progress;

            @Override
            public void run() {
                // The dialog is created on the main thread, and progress is assigned inside the
                // posted runnable, not on this thread.
                handler.post(() -> progress = ProgressDialog.show(context, "", "Caricamento..."));

                try {
                    final HashMap<String, String> parametri = new HashMap<String, String>();

                    final String nomeFunzione = "RIFORNIMENTO_GET_ZONE";
                    EvoWebService ws = new EvoWebService(context);

                    final WebServiceResponse wsRes = ws.CALL_WS_JSON(nomeFunzione, parametri);

                    // Three failure forms are checked in order: a transport error carrying the raw
                    // response text, then an "error" field in the JSON, and only then the zone
                    // list.
                    if (wsRes.error)
                        Utils.genericAlert(context, handler, "Errore", wsRes.response);
                    else if (wsRes.json.has("error"))
                        Utils.genericAlert(context, handler, "Errore", wsRes.json.getString("error"));
                    else if (wsRes.json.has("zone")) {
                        final JSONArray zone = wsRes.json.getJSONArray("zone");

                        if (zone.length() == 0)
                            Utils.genericAlert(context, handler, "Attenzione", "Non sono presenti zone");
                        else if (zone.length() == 1)
                            selezionaZona(zone.getJSONObject(0));
                        else
                            selezionaMultiZona(zone);
                    }
                } catch (Exception ex) {
                    Utils.gestioneEccezioni(context, ex);
                }

                // Both posts go to the same main-thread queue, so this cancel always runs after
                // the show that assigned progress, even when the call above fails quickly.
                handler.post(() -> progress.cancel());
            }
        }.start();
    }

    /**
     * Labels are built in array order, so the index the dialog returns is also the index into
     * zone. For example, tapping the second name selects zone.getJSONObject(1).
     */
    private void selezionaMultiZona(JSONArray zone) {
        handler.post(() -> {
            try {
                ArrayList<String> ragione_sociale_list = new ArrayList<String>();

                for (int i = 0; i < zone.length(); i++)
                    ragione_sociale_list.add(zone.getJSONObject(i).getString("ragione_sociale"));

                final CharSequence[] items = new CharSequence[ragione_sociale_list.size()];
                ragione_sociale_list.toArray(items);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setCancelable(true);
                alertDialog.setTitle("Seleziona zona");
                alertDialog.setItems(items, (dialog, which) -> {
                    dialog.dismiss();

                    try {
                        selezionaZona(zone.getJSONObject(which));
                    } catch (Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                    }
                });
                alertDialog.setPositiveButton("Annulla", (dialog, which) -> dialog.dismiss());
                alertDialog.create().show();
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        });
    }

    /**
     * Can run on the ricercaZona worker thread when only one zone exists. updateZona posts its UI
     * work for that reason.
     */
    private void selezionaZona(JSONObject zona) {
        try {
            updateZona(zona.getInt("id"), zona.getString("ragione_sociale"));
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    private void subscribeFCM() {
        if (g_id_zona > 0) {
            // The topic combines the client id and the zone, for example client 7 and zone 3 give
            // "rifornimenti_7_3". It is saved so unsubscribeFCM can find it later, even in a new
            // activity instance.
            final String topic = "rifornimenti_" + Utils.getIdCliente(context) + "_" + g_id_zona;
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
            Utils.putStringPreference(context, "rifornimenti_topic", topic);
        }
    }

    private void unsubscribeFCM() {
        // An empty stored topic means there is no active subscription, so nothing is removed.
        final String topic = Utils.getStringPreference(context, "rifornimenti_topic");

        if (!topic.equalsIgnoreCase("")) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            Utils.putStringPreference(context, "rifornimenti_topic", "");
        }
    }

    private void updateZona(int id_zona, String desc_zona) {
        this.g_id_zona = id_zona;
        this.g_desc_zona = desc_zona;

        Utils.putIntPreference(context, "rifornimenti_id_zona", id_zona);
        Utils.putStringPreference(context, "rifornimenti_desc_zona", g_desc_zona);

        // The order matters: subscribeFCM overwrites the stored topic, so subscribing first would
        // make unsubscribeFCM drop the new topic instead of the old one. With zone 0 the old topic
        // is only removed.
        unsubscribeFCM();
        subscribeFCM();

        // Posted because callers include worker threads. Requests are loaded only when a real zone
        // is set.
        handler.post(() -> {
            if (g_id_zona == 0)
                locationActionBar.setTitle("Nessuna zona");
            else {
                locationActionBar.setTitle(g_desc_zona);
                bindingRichieste();
            }
        });
    }

    /**
     * Loads the zone's requests for this operator, sorted or filtered server-side by current
     * position and destination. It is started by zone changes, the menu, returning activities,
     * state changes, the update broadcast and the fragment callback, and each call starts its own
     * thread and progress dialog.
     */
    private void bindingRichieste() {
        new Thread("") {
            ProgressDialog progress;

            @Override
            public void run() {
                handler.post(() -> progress = ProgressDialog.show(context, "", "Caricamento..."));

                try {
                    final HashMap<String, String> parametri = new HashMap<String, String>();
                    parametri.put("p_id_zona", String.valueOf(g_id_zona));
                    parametri.put("p_id_operatore", String.valueOf(Utils.getIdOperatore(context)));

                    // Attendiamo la latitudine/longitudine
                    int nCount = 50;
                    while (lastKnownLocationFix == null && nCount > 0) {
                        nCount--;
                        Thread.sleep(100);
                    }

                    // Without a fix the web service is not called; the retry dialog calls
                    // bindingRichieste again, which waits another 5 seconds.
                    if (lastKnownLocationFix != null) {
                        parametri.put("p_latitudine", String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLatitude())));
                        parametri.put("p_longitudine", String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLongitude())));
                        parametri.put("p_latitudine_dest", String.valueOf(Utils.getFloatPreference(context, "rifornimenti_destinazione_latitudine")));
                        parametri.put("p_longitudine_dest", String.valueOf(Utils.getFloatPreference(context, "rifornimenti_destinazione_longitudine")));

                        final String nomeFunzione = "RIFORNIMENTO_GET_RICHIESTE";
                        EvoWebService ws = new EvoWebService(context);

                        final WebServiceResponse wsRes = ws.CALL_WS_JSON(nomeFunzione, parametri);

                        // Only the transport error flag is checked here. On a transport error
                        // nothing is shown and the fragments keep their current data.
                        if (!wsRes.error) {
                            dati_aggiornati = true;

                            if (wsRes.json.has("route"))
                                g_route = wsRes.json.getJSONObject("route");
                            if (wsRes.json.has("richieste"))
                                g_richieste = wsRes.json.getJSONArray("richieste");

                            listFragment.updateRichieste(g_richieste);
                            mapFragment.updateRichieste(g_richieste, g_route);
                        }
                    } else
                        Utils.genericRetry(context, handler, "Attenzione", "Ricerca annullata per mancanza di segnale GPS.\nRiprovare?", () -> bindingRichieste());
                } catch (Exception ex) {
                    Utils.gestioneEccezioni(context, ex);
                }

                handler.post(() -> progress.cancel());
            }
        }.start();
    }

    @Override
    public void gestioneAzioni(final JSONObject item) {
        handler.post(new Runnable() {
            final int PRESA_IN_CARICO = 1;
            final int RIFORNIMENTO = 2;
            final int CONTATTA_OPERATORE = 3;
            final int NAVIGA_VERSO = 4;
            final int ANNULLA_PRESA_IN_CARICO = 5;

            // These lists belong to this one runnable, which runs once, so they are filled only
            // once per dialog.
            final ArrayList<String> options_list = new ArrayList<String>();
            final ArrayList<Integer> options_id_list = new ArrayList<Integer>();

            @Override
            public void run() {
                try {
                    // OPZIONI
                    switch (item.getInt("rifornimento_stato")) {
                        case STATO_IN_ATTESA:
                            options_list.add("Prendi in carico");
                            options_id_list.add(PRESA_IN_CARICO);
                            break;
                        case STATO_PRESA_IN_CARICO:
                            options_list.add("Rifornimento");
                            options_id_list.add(RIFORNIMENTO);

                            options_list.add("Annulla presa in carico");
                            options_id_list.add(ANNULLA_PRESA_IN_CARICO);
                            break;
                    }
                    options_list.add("Contatta operatore");
                    options_id_list.add(CONTATTA_OPERATORE);

                    options_list.add("Naviga verso...");
                    options_id_list.add(NAVIGA_VERSO);

                    final CharSequence[] options = new CharSequence[options_list.size()];
                    options_list.toArray(options);

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle(item.getString("veicolo"));
                    alertDialog.setItems(options, (dialog, which) -> {
                        dialog.dismiss();

                        try {
                            int option_id = options_id_list.get(which);

                            switch (option_id) {
                                case PRESA_IN_CARICO: {
                                    presaInCarico(item, STATO_PRESA_IN_CARICO);
                                    break;
                                }
                                case ANNULLA_PRESA_IN_CARICO: {
                                    presaInCarico(item, STATO_IN_ATTESA);
                                    break;
                                }
                                case CONTATTA_OPERATORE: {
                                    if (item.has("cellulare")) {
                                        // ACTION_CALL starts the call directly instead of only
                                        // opening the dialer. Any failure to start it ends in
                                        // gestioneEccezioni.
                                        final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + item.getString("cellulare")));
                                        context.startActivity(callIntent);
                                    } else
                                        Utils.toastShort(context, handler, "Numero di telefono non presente per l'operatore");
                                    break;
                                }
                                case NAVIGA_VERSO: {
                                    Utils.navigaVersoLatLon(context, String.valueOf(item.getDouble("richiesta_latitudine")), String.valueOf(item.getDouble("richiesta_longitudine")));
                                    break;
                                }
                                case RIFORNIMENTO: {
                                    // The request travels as a JSON string extra. Its return is
                                    // caught under REQUEST_RIFORNIMENTO, which reloads the list.
                                    final Intent intent = new Intent(context, GestioneRifornimentiConsegna.class);
                                    intent.putExtra("item", item.toString());
                                    startActivityForResult(intent, REQUEST_RIFORNIMENTO);
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    });

                    alertDialog.setNegativeButton("Annulla", (dialog, which) -> {
                        dialog.dismiss();
                    });
                    alertDialog.setCancelable(true);
                    alertDialog.create().show();
                } catch (Exception ex) {
                    Utils.gestioneEccezioni(context, ex);
                }
            }
        });
    }

    /**
     * Sends the new state for one request. On success it calls bindingRichieste, which starts a
     * second thread with its own progress dialog, while this one cancels its own.
     */
    private void presaInCarico(final JSONObject item, int stato) {
        new Thread("") {
            ProgressDialog progress;

            @Override
            public void run() {
                handler.post(() -> progress = ProgressDialog.show(context, "", "Richiesta in corso..."));

                try {
                    final HashMap<String, String> parametri = new HashMap<String, String>();
                    parametri.put("p_id_richiesta", item.getString("id"));
                    parametri.put("p_id_operatore", String.valueOf(Utils.getIdOperatore(context)));
                    parametri.put("p_stato", String.valueOf(stato));

                    final String nomeFunzione = "RIFORNIMENTO_SET_STATO";
                    EvoWebService ws = new EvoWebService(context);

                    final WebServiceResponse wsRes = ws.CALL_WS_JSON(nomeFunzione, parametri);

                    if (wsRes.error)
                        Utils.genericAlert(context, handler, "Errore", wsRes.response);
                    else if (wsRes.json.has("error"))
                        Utils.genericAlert(context, handler, "Errore", wsRes.json.getString("error"));
                    else
                        bindingRichieste();
                } catch (Exception ex) {
                    Utils.gestioneEccezioni(context, ex);
                }

                handler.post(() -> progress.cancel());
            }
        }.start();
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread. Actions are matched
     * case-insensitively: NFC results become the filter, update notices reload the requests, and
     * GPS broadcasts store the latest fix for bindingRichieste.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equalsIgnoreCase("it.torrilia.NFC_READED"))
                g_filtro = intent.getStringExtra("result");
            else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.RIFORNIMENTI_UPDATE"))
                bindingRichieste();
            else if (action.equalsIgnoreCase("it.torrilia.GPS"))
                lastKnownLocationFix = intent.getParcelableExtra("locationFix");
        }
    };

    @Override
    public void updateRichieste() {
        bindingRichieste();
    }
}
