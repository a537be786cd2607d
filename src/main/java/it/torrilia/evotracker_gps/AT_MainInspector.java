/*
 * Hosts a portrait ViewPager of three inspector fragments and acts as the broker between them. A
 * page broadcasts an action ending in _MAIN, the registered receiver switches to the matching page
 * and shows or hides the refresh button, then rebroadcasts the same intent under a new action for
 * the fragment to handle. onCreate also starts a background thread that downloads the
 * non-conformity list as XML and, only when at least one entry arrives, replaces the local table
 * through DatabaseHelper. The options menu leads to a transmit broadcast, a password-gated
 * settings screen, a navigation dialog and, when a preference allows it, client reports, which
 * receive the last GPS fix caught by the receiver. Tracking starts in onResume according to a
 * preference and stops in onDestroy, where the receiver is also unregistered.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.torrilia.type.NonConformita;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AT_MainInspector extends FragmentActivity {

    /** Menu Trasmetti Dati */
    private static final int MENU_TX = 0;

    /** Menu Setup */
    private static final int MENU_SETUP = Menu.FIRST;

    /** Menu Naviga verso... */
    private static final int MENU_NAV = Menu.FIRST+1;

    /** Menu Ubicazioni */
    private static final int MENU_UB = Menu.FIRST+2;

    /** Pulsante di refresh */
    private Button btn_refresh;

    /**
     * Set to this activity in onCreate. Dialogs, the refresh handler, the background thread and
     * the network calls all use it as their Context.
     */
    Context context;

    ViewPager myPager;
    /**
     * The same list object is handed to PagerAdapter, so the fragments the pager shows are the
     * ones the activity casts and calls directly.
     */
    List<Fragment> fragments = new Vector<Fragment>();
    PagerAdapter pagerAdapter;

	public DatabaseHelper databaseHelper;

    /**
     * Stays null until the first it.torrilia.GPS broadcast. The receiver writes it and
     * startSegnalazioniClienti reads it.
     */
    private Location lastKnownLocationFix = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so that the inflated layout picks it up.
        setTheme(Global.THEME);
        setContentView(R.layout.main_inspector_pager);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        context = this;

        // The three pages are created once, or taken back from the fragment manager after a
        // restore, and their position in this list is their page index.
        // The refresh button, onActivityResult and the receiver cast getItem(0..2) to these exact
        // types, so reordering breaks them.
        FragmentFactory factory = new FragmentFactory();
        fragments.add(factory.instantiate(AT_Inspector_1.class.getClassLoader(), AT_Inspector_1.class.getName()));
        fragments.add(factory.instantiate(AT_Inspector_2.class.getClassLoader(), AT_Inspector_2.class.getName()));
        fragments.add(factory.instantiate(AT_Inspector_3.class.getClassLoader(), AT_Inspector_3.class.getName()));
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof AT_Inspector_1) fragments.set(0, f);
            else if (f instanceof AT_Inspector_2) fragments.set(1, f);
            else if (f instanceof AT_Inspector_3) fragments.set(2, f);
        }

        pagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);

        myPager = (ViewPager)super.findViewById(R.id.cmd_pager);
        myPager.setAdapter(pagerAdapter);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("it.torrilia.INSPECTOR_ID_AGGREGAZIONE_MAIN");
        intentFilter.addAction("it.torrilia.INSPECTOR_ID_ISPEZIONE_MAIN");
        intentFilter.addAction("it.torrilia.INSPECTOR_RETURN_COMUNI");
        intentFilter.addAction("it.torrilia.INSPECTOR_NAVIGA_VERSO");
        intentFilter.addAction("it.torrilia.INSPECTOR_ID_NEGOZIO_MAIN");
        intentFilter.addAction("it.torrilia.INSPECTOR_RETURN_GRUPPI");
        intentFilter.addAction("it.torrilia.GPS");
        // With RECEIVER_NOT_EXPORTED only broadcasts sent from inside this app reach the receiver.
        // Registration here is paired with unregisterReceiver in onDestroy.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		// databaseHelper has to be assigned before the next call, because the thread that call
		// starts writes through it.
		databaseHelper = DatabaseHelper.getInstance(context);
        aggiorna_tabella_non_conformita();

        btn_refresh = (Button)findViewById(R.id.btn_refresh);
        btn_refresh.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            // Only the first two pages are refreshed. Page 2 hides the button and
                            // has no case here, so a tap there does nothing. Each page reloads
                            // using its own current_filter.
                            switch(myPager.getCurrentItem()) {
                                case 0:
                                    AT_Inspector_1 fragment_inspector_1 = (AT_Inspector_1)pagerAdapter.getItem(0);
                                    fragment_inspector_1.aggiornaListaGruppi(true, fragment_inspector_1.current_filter, false);
                                    break;
                                case 1:
                                    AT_Inspector_2 fragment_inspector_2 = (AT_Inspector_2)pagerAdapter.getItem(1);
                                    fragment_inspector_2.aggiornaListaComuni(true, fragment_inspector_2.current_filter, false);
                                    break;
                            }
                        }
                        catch (Exception ex) {
                            Utils.gestioneEccezioni(context,ex);
                        }
                    } } );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Inizio Tracking
        Utils.Tracking(context, PreferenceManager.getDefaultSharedPreferences(context).getBoolean("inspector_Tracking_Automatico", false));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop Tracking
        Utils.Tracking(context, false);

        unregisterReceiver(broadcastReceiver);
    }

    /**
     * super.onBackPressed is never called. Page 0 asks before closing the activity, and pages 1
     * and 2 each step back one page and show the refresh button again.
     */
    @Override
    public void onBackPressed() {
        Log.w("EVOTracker", "Indietro");

        switch(myPager.getCurrentItem()) {
            case 0:
                AlertDialog.Builder alertExitFornitore = new AlertDialog.Builder(context);
                alertExitFornitore.setTitle("Inspector");
                alertExitFornitore.setMessage("Uscire dal modulo inspector?");
                alertExitFornitore.setCancelable(true);
                alertExitFornitore.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void  onClick(DialogInterface dialog, int buttonID){
                        dialog.dismiss();
                        finish();
                    }
                });
                alertExitFornitore.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    @Override
                    public void  onClick(DialogInterface dialog, int buttonID) {
                        dialog.dismiss();
                    }
                });
                alertExitFornitore.create().show();
                break;
            case 1:
                btn_refresh.setVisibility(View.VISIBLE);
                myPager.setCurrentItem(0);
                break;
            case 2:
                btn_refresh.setVisibility(View.VISIBLE);
                myPager.setCurrentItem(1);
                break;
        }
    }

    /**
     * Creazione del menù
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The IDs are 0, 1, 2 and 3 because Menu.FIRST is 1, so they never collide in
        // onOptionsItemSelected.
        menu.add(0, MENU_TX, 0, "Trasmetti Dati").setIcon(android.R.drawable.ic_menu_upload);
        menu.add(0, MENU_SETUP, 1, "Impostazioni").setIcon(android.R.drawable.ic_menu_manage);
        menu.add(0, MENU_NAV, 2, "Naviga verso...").setIcon(android.R.drawable.ic_menu_compass);
        // The preference is read every time the menu is built, so the client-reports entry only
        // appears while the option is on.
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("inspector_Ubicazioni", false)) {
            menu.add(0, MENU_UB, 3, "Segnalazioni clienti").setIcon(android.R.drawable.ic_menu_myplaces);
        }
        return true;
    }

    /**
     * Gestione selezione voci di menù
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_TX:
                AlertDialog.Builder alertNum = new AlertDialog.Builder(context);
                alertNum.setTitle("Trasmissione");
                alertNum.setMessage("Trasmettere i dati al server?");
                alertNum.setCancelable(true);
                alertNum.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
                    @Override
                    public void  onClick(DialogInterface dialog, int buttonID){
                        trasmetti_buffer();
                    }
                });
                alertNum.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    @Override
                    public void  onClick(DialogInterface dialog, int buttonID) {
                        dialog.dismiss();
                    }
                });
                alertNum.create().show();
                return true;
            case MENU_SETUP:
                launchImpostazioni();
                return true;
            case MENU_NAV:
                navigaVerso("");
                return true;
            case MENU_UB:
                startSegnalazioniClienti();
                return true;
            // The action-bar home button follows the same page-by-page back logic as the hardware
            // back key.
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Client reports start with request code 0, which onActivityResult ignores.
     */
    private void startSegnalazioniClienti() {

        Intent intent;

        try {
            intent = new Intent(context, InspectorSegnalazioniUbicazioni.class);

            // When no fix has arrived yet, the intent carries no location extra at all.
            if(lastKnownLocationFix != null)
                intent.putExtra("location", lastKnownLocationFix);

            startActivityForResult(intent, 0);
        }
        catch (Exception ex) {
            Utils.gestioneEccezioni(context,ex);
        }
    }

    /**
     * The broadcast is fire-and-forget, and no result comes back to this activity.
     */
    private void trasmetti_buffer() {
        Intent intent = new Intent();
        intent.setAction("it.torrilia.TRASMETTI_BUFFER");
        context.sendBroadcast(intent);
    }

    /**
     * The typed text is compared exactly with the stored Password_Opzioni preference. A match
     * opens OP_Inspector with request code 0, otherwise a toast is shown, and in both cases the
     * field is cleared.
     */
    private void launchImpostazioni() {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Impostazioni"); alert.setMessage("Inserisci password:");

            final EditText input = new EditText(this);

            input.setTransformationMethod(new PasswordTransformationMethod());
            // Unlike setInputType, setRawInputType leaves the password transformation set on the
            // line above in place, so digits stay masked while a numeric keyboard is offered.
            input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            alert.setView(input);

            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    String password = preferences.getString("Password_Opzioni", "");
                    if(value.equals(password)) {
                        Intent intent = new Intent(getApplicationContext(), OP_Inspector.class);
                        startActivityForResult(intent, 0);
                    }
                    else {
                        Toast.makeText(context,"Password errata", Toast.LENGTH_SHORT).show();
                    }
                    input.setText("");
                }
            });

            alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.create().show();
        }
        catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Gestito il solo risultato dell'activity della fotocamera
        if( requestCode == 10 && resultCode == Activity.RESULT_OK) {
            try {
                AT_Inspector_3 fragment_inspector_3 = (AT_Inspector_3)pagerAdapter.getItem(2);
                fragment_inspector_3.gestioneFoto();
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context,ex);
            }
        }
    }

    /**
     * Called with an empty string from the menu, and with the destination extra from the
     * INSPECTOR_NAVIGA_VERSO broadcast so that the field comes pre-filled.
     */
    private void navigaVerso(String dest) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        try {
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View ll = layoutInflater.inflate(R.layout.list_ispezioni_nav, (ViewGroup) findViewById(R.id.ll_1));

            final EditText edit_destinazione = (EditText) ll.findViewById(R.id.edit_dest);
            edit_destinazione.setText(dest);

            // Set Positive Button and its action
            alert.setPositiveButton("Naviga", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String destinazione = edit_destinazione.getText().toString();
                    // Empty input only shows a toast and no navigation intent is sent.
                    if (destinazione.equals("")) {
                        Toast.makeText(context, "Inserire una destinazione", Toast.LENGTH_SHORT).show();
                    } else {
                        navigaVersoDestinazione(destinazione);
                        dialog.dismiss();
                    }
                }
            });

            // Set Negative Button and its action
            alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alert.setCancelable(true);
            alert.setTitle("Naviga verso...");
            alert.setView(ll);

            final AlertDialog alertDialog = alert.create();
            alertDialog.show();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context,ex);
        }
    }

    private void navigaVersoDestinazione(String destinazione) {

        // The raw text is appended without encoding. For example, "Roma" gives
        // google.navigation:q=Roma, and that intent goes to whatever app handles ACTION_VIEW for
        // it.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + destinazione));
        startActivity(intent);
    }

    private void toastLong(String msg) {
        Intent intent = new Intent();
        intent.setAction("it.torrilia.evotracker_gps.TOAST_LONG");
        intent.putExtra("msg", msg);
        sendBroadcast(intent);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The first three checks are separate ifs, and the else-if chain hangs off the third
            // one. Each action matches only one string, so exactly one branch runs. The
            // replacement actions are not in this receiver's filter, so a rebroadcast never comes
            // back here.
            try {
                String action = intent.getAction();

                if(action.equals("it.torrilia.INSPECTOR_ID_AGGREGAZIONE_MAIN")) {
                    btn_refresh.setVisibility(View.VISIBLE);
                    // Reusing the received intent object keeps every extra the sender added, so
                    // the page-1 fragment gets the same payload under INSPECTOR_ID_AGGREGAZIONE.
                    myPager.setCurrentItem(1, true);
                    intent.setAction("it.torrilia.INSPECTOR_ID_AGGREGAZIONE");
                    sendBroadcast(intent);
                }
                if(action.equals("it.torrilia.INSPECTOR_ID_ISPEZIONE_MAIN")) {
                    // The refresh button is hidden on page 2 because the refresh handler has no
                    // case for that page.
                    btn_refresh.setVisibility(View.GONE);
                    myPager.setCurrentItem(2, true);
                    intent.setAction("it.torrilia.INSPECTOR_ID_ISPEZIONE");
                    sendBroadcast(intent);
                }
                if(action.equals("it.torrilia.INSPECTOR_ID_NEGOZIO_MAIN")) {
                    btn_refresh.setVisibility(View.GONE);
                    myPager.setCurrentItem(2, true);
                    intent.setAction("it.torrilia.INSPECTOR_ID_NEGOZIO");
                    sendBroadcast(intent);
                }
                else if(action.equals("it.torrilia.INSPECTOR_RETURN_COMUNI")) {
                    myPager.setCurrentItem(1, true);
                    btn_refresh.setVisibility(View.VISIBLE);
                    intent.setAction("it.torrilia.INSPECTOR_AGGIORNA_COMUNI");
                    // background=false is added to the reused intent before page 1 is told to
                    // reload its list.
                    intent.putExtra("background", false);
                    sendBroadcast(intent);
                }
                else if(action.equals("it.torrilia.INSPECTOR_RETURN_GRUPPI")) {
                    btn_refresh.setVisibility(View.VISIBLE);
                    myPager.setCurrentItem(0, true);
                }
                else if(action.equals("it.torrilia.INSPECTOR_NAVIGA_VERSO")) {
                    navigaVerso(intent.getStringExtra("destinazione"));
                }
                else if(action.equalsIgnoreCase("it.torrilia.GPS")) {
                    // getParcelableExtra returns null when the extra is missing, so a GPS
                    // broadcast without locationFix clears the stored fix.
                    lastKnownLocationFix = intent.getParcelableExtra("locationFix");
                }
            }
            catch (Exception ex) {
                // Here context is the receiver's parameter, which shadows the activity field.
                Utils.gestioneEccezioni(context,ex);
            }
        }
    };

    /**
     * getItem returns items from the shared list. Because onCreate swaps restored fragments into
     * that list, the activity's casts reach the same instances the pager shows.
     */
    public static class PagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments;

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            // With this behaviour only the visible page is resumed, and the other pages stop at
            // STARTED.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int i) {
            return this.fragments.get(i);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }

    /**
     * Runs on a separate thread because ISPEZIONI_GET_NON_CONFORMITA does blocking network I/O. An
     * empty result, which is also what any error produces, leaves the existing table untouched.
     */
    private void aggiorna_tabella_non_conformita() {

        Thread tTL = new Thread() {

            String msg = "";
            ArrayList<NonConformita> l_array = new ArrayList<NonConformita>();

            public void run() {

                try {
                    l_array = ISPEZIONI_GET_NON_CONFORMITA();

                    if(l_array.size() > 0) {
                        msg = "Tabella non conformità aggiornata";
                        // The delete happens only after a non-empty download, so the table is
                        // never left empty because of a failed fetch.
                        databaseHelper.deleteAllIspezioniNonConf();

                        //l_array non è vuoto
                        for(int x=0;x<l_array.size();x++) {
                            databaseHelper.inserisciIspezioniNonConf(l_array.get(x).ID, l_array.get(x).Descrizione);
                        }
                    }
                    else {
                        msg = "Tabella non conformità non aggiornata";
                    }
                } catch (Exception ex) {
                    Utils.gestioneEccezioni(context,ex);
                }
            }

        };
        tTL.start();
    }

    /**
     * Recupero elenco non conformità disponibili per un cliente
     */
    public ArrayList<NonConformita> ISPEZIONI_GET_NON_CONFORMITA() {

        ArrayList<NonConformita> retList = new ArrayList<NonConformita>();

        try {
            // When the network check fails, no request is made and the empty list is returned.
            if(checkNetwork()) {

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                StringBuilder completeUrl = new StringBuilder();
                completeUrl.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/");
                completeUrl.append("ISPEZIONI_GET_NON_CONFORMITA?");
                completeUrl.append("p_Cliente=" + preferences.getString("id_cliente", "") + "&");
                completeUrl.append("p_Username=" + ("") + "&");
                completeUrl.append("p_Password=" + (""));

                HttpURLConnection conn = null;

                try {
                    // Spaces become %20 and newlines are replaced by %0d, and every other
                    // character is sent as is. For example, the client id "A B" becomes
                    // p_Cliente=A%20B.
                    URL url = new URL(completeUrl.toString().replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(Utils.getTimeoutWs(context));
                    conn.setReadTimeout(Utils.getTimeoutWs(context));
                    conn.setRequestMethod("GET");
                    conn.setDoOutput(false);
                    conn.setDoInput(true);
                    conn.connect();

                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // Blocca DOCTYPE ed entità esterne dove il parser lo consente
                    try {
                        // If the parser rejects this feature, the exception is swallowed and
                        // parsing goes on without it.
                        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                    }
                    DocumentBuilder builder;
                    builder = dbf.newDocumentBuilder();
                    Document doc;
                    // try-with-resources closes the stream before the finally block disconnects
                    // the connection.
                    try (InputStream in = conn.getInputStream()) {
                        doc = builder.parse(in);
                    }

                    // Only the first NewDataSet element is read, and if there is none the list
                    // stays empty. The expected shape is NewDataSet > NON_CONFORMITA > ID and
                    // Descrizione.
                    if(doc.getElementsByTagName("NewDataSet").item(0) != null) {
                        NodeList nl = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                        for (int i=0; i<nl.getLength(); i++){
                            // Child lists include whitespace text nodes, and the name checks skip
                            // them.
                            if(nl.item(i).getNodeName().equals("NON_CONFORMITA")) {
                                NodeList nl2 = nl.item(i).getChildNodes();
                                String Descrizione = "";
                                // Both values are reset for each NON_CONFORMITA element, so one
                                // entry never inherits a value from the previous one.
                                int id = 0;
                                for (int i2=0; i2<nl2.getLength(); i2++) {
                                    if(nl2.item(i2).getNodeName().equals("ID")) {
                                        // A non-numeric ID, or an ID or Descrizione element with
                                        // no text, throws here. The inner catch then returns an
                                        // empty list.
                                        id = Integer.parseInt(nl2.item(i2).getFirstChild().getNodeValue());
                                    }
                                    else if(nl2.item(i2).getNodeName().equals("Descrizione")) {
                                        Descrizione = nl2.item(i2).getFirstChild().getNodeValue();
                                    }
                                }
                                // Entries without an ID, or with an ID of zero or below such as
                                // -1, are dropped and never reach the table.
                                if(id > 0) {
                                    retList.add(new NonConformita(id, Descrizione));
                                }
                            }
                        }
                    }
                }
                catch (Exception e1) {
                    Utils.gestioneEccezioni(context,e1);
                    // Partial results are discarded, so callers get either the whole parsed list
                    // or nothing, and aggiorna_tabella_non_conformita then keeps the old table.
                    retList.clear();
                }
                finally {
                    if(conn != null) conn.disconnect();
                }
            }
        }
        catch (Exception ex) {
            Utils.gestioneEccezioni(context,ex);
            // The outer catch covers failures outside the request, such as in the network check or
            // while reading preferences.
            retList.clear();
        }

        return retList;
    }

    /**
     * Controllo della connettività
     */
    private boolean checkNetwork() {

        // A new UT_Networking is created on every call, and nothing is cached between checks.
        return new UT_Networking().CheckInternet(context);
    }
}
