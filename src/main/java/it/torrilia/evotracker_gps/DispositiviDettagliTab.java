/*
 * Loads one installed device's live data from a web service and passes it to the tab fragments of
 * this screen. onCreate reads the device from the launching intent, titles the screen and trims
 * the five action bar tabs to a set chosen by ID_Dispositivo, keeping tabs and ViewPager pages in
 * step. Each timer tick starts a worker thread that requests DISPOSITIVI_GET_DETAIL, parses the
 * XML reply into the g_ fields, then posts a message that mHandler turns into a package-local
 * broadcast on the UI thread. The g_ fields are the only state passed from worker to UI, and
 * onCreate must set context and g_dispositivo before the first tick.
 */
package it.torrilia.evotracker_gps;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import it.torrilia.type.DispositivoInstallato;
import it.torrilia.type.DispositivoInstallatoDetail;
import it.torrilia.type.DispositivoInstallatoParametri;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Shows one device across up to five tabs, chosen by ID_Dispositivo. While resumed, it fetches
 * DISPOSITIVI_GET_DETAIL every 10 s and broadcasts the parsed device, detail and parameters to the
 * tabs with action it.torrilia.DISPOSITIVI_DETAIL.
 */
public class DispositiviDettagliTab extends FragmentActivity implements ActionBar.TabListener {
    /**
     * Set to this activity in onCreate. The fetch thread uses it to read preferences, server
     * settings and timeouts, and mHandler uses it to show toasts. If onCreate throws before the
     * assignment, the field stays null.
     */
    private Context context = null;
    private EvoUtils evo = new EvoUtils();

    /**
     * Pages and tabs share one index. onTabSelected passes a tab position to setCurrentItem, and
     * onPageSelected passes a page index to setSelectedNavigationItem. After the removals in
     * onCreate, a remaining tab's position is therefore also the page it opens, so changing which
     * tabs are removed changes which pages they reach.
     */
    private ViewPager viewPager;
    /**
     * Built with ID_Dispositivo. Which pages it supplies for that value, and how many, is decided
     * inside TabsPagerAdapter, not here.
     */
    private TabsPagerAdapter mAdapter;
    /**
     * The framework action bar that holds the tabs. The page-change listener reads it, so it must
     * be assigned before any swipe can happen.
     */
    private ActionBar actionBar;

    // Tab titles
    private String[] tabs = { "Dettagli", "In/Out", "Analogici", "OBD II", "Parametri"};

    /**
     * These fields are written by the fetch thread and read by mHandler on the UI thread. Each
     * fetch may replace the first two and replaces the list with a newly filled one.
     */
    DispositivoInstallato g_dispositivo = null;
    /**
     * Null until a response containing a DETAIL record has been parsed, so any broadcast sent
     * before then carries a null detail extra.
     */
    DispositivoInstallatoDetail g_dispositivo_detail = null;
    /**
     * Starts as an empty list rather than null, so the parametri extra is never null. Each fetch
     * swaps in a new list object instead of clearing this one, so a list that was already
     * broadcast is not emptied by a later fetch.
     */
    ArrayList<DispositivoInstallatoParametri> g_dispositivo_parametri = new ArrayList<DispositivoInstallatoParametri>();

    /**
     * Null until the first onResume. Cancelled timers are not set back to null, so stopTimer and
     * setTimer may cancel the same timer twice, which Timer allows.
     */
    Timer timer_update = null;

    /**
     * Message code for a finished fetch. It is distinct from codes 1 and 2, which mHandler treats
     * as toast requests.
     */
    final int HANDLER_UPDATE_DATA = 99;

    private EvoWebService ws = null;


    /**
     * Sets up the screen once, in this order: theme and layout, the device from the intent, the
     * pager and the tab set for the device type, then the swipe listener. Everything sits in one
     * try with an empty catch. A failure at any step, such as a missing intent extra or a theme
     * without an action bar, ends setup there silently. The screen is then left partly built
     * rather than closed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The theme is set before setContentView so the inflated layout and the action bar use
            // it. Setting it afterwards would not restyle views already created.
            setTheme(Global.THEME);
            setContentView(R.layout.dispositivi_dettagli);

            // Stored before any timer can start, because onResume runs after onCreate and the
            // fetch thread needs a Context for preferences.
            context = this;

            // The device comes from the launching intent under the key "dispositivo". If the extra
            // is absent, the cast yields null and the next line throws, so the rest of onCreate is
            // skipped. Later ticks then fail when they read its ID.
            g_dispositivo = (DispositivoInstallato)getIntent().getSerializableExtra("dispositivo");
            setTitle(g_dispositivo.Descrizione);

            // Initilization
            viewPager = (ViewPager) findViewById(R.id.pager);
            // The support fragment manager is used because this is an androidx FragmentActivity.
            // The adapter's fragments live in it, while the tabs live in the framework action bar.
            mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), g_dispositivo.ID_Dispositivo);

            // The adapter is attached before any tab is added. The pager therefore already has
            // pages when adding the first tab selects it and onTabSelected calls setCurrentItem.
            viewPager.setAdapter(mAdapter);
            // getActionBar returns the framework action bar only when the theme provides one. A
            // null here is caught by the outer catch and leaves the pager without tabs.
            actionBar = getActionBar();
            actionBar.setHomeButtonEnabled(false);
            // Tab navigation mode makes the action bar show the tabs added below, and
            // onTabSelected is how a tap on them reaches the pager.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            // Adding Tabs
            for (String tab_name : tabs) {
                // All five tabs are added in array order: 0 Dettagli, 1 In/Out, 2 Analogici, 3 OBD
                // II, 4 Parametri. Each uses this activity as its listener. The removals below
                // work on these indices, and every removal shifts the later tabs one place to the
                // left.
                actionBar.addTab(actionBar.newTab().setText(tab_name).setTabListener(this));
            }

            // Remove the tabs not used by the device type
            if (g_dispositivo.ID_Dispositivo == 8) {
                // The device-type checks below test distinct values, so at most one block runs,
                // and any ID_Dispositivo not listed keeps all five tabs. Here index 1 is removed
                // four times. In/Out goes first, then Analogici, OBD II and Parametri each slide
                // into index 1 in turn, leaving only Dettagli.
                actionBar.removeTab(actionBar.getTabAt(1));
                actionBar.removeTab(actionBar.getTabAt(1));
                actionBar.removeTab(actionBar.getTabAt(1));
                actionBar.removeTab(actionBar.getTabAt(1));
            }

            if ((g_dispositivo.ID_Dispositivo == 2)||(g_dispositivo.ID_Dispositivo == 3)||(g_dispositivo.ID_Dispositivo == 4) ||
                (g_dispositivo.ID_Dispositivo == 6)||(g_dispositivo.ID_Dispositivo == 7)) {
                // For these five types, index 2 is removed three times: Analogici first, then OBD
                // II and Parametri as each slides into index 2. Dettagli and In/Out remain at 0
                // and 1.
                actionBar.removeTab(actionBar.getTabAt(2));
                actionBar.removeTab(actionBar.getTabAt(2));
                actionBar.removeTab(actionBar.getTabAt(2));
            }

            if (g_dispositivo.ID_Dispositivo == 16) {
                // Three removals at index 1 take In/Out, Analogici and OBD II in that order.
                // Parametri slides down to index 1, so the result is Dettagli and Parametri.
                actionBar.removeTab(actionBar.getTabAt(1));
                actionBar.removeTab(actionBar.getTabAt(1));
                actionBar.removeTab(actionBar.getTabAt(1));
            }

            // The result for these three types is Dettagli, In/Out and Analogici at indices 0 to
            // 2.
            if ((g_dispositivo.ID_Dispositivo == 9)||(g_dispositivo.ID_Dispositivo == 10)||(g_dispositivo.ID_Dispositivo == 12)) {
                // Remove OBD II and Parametri
                actionBar.removeTab(actionBar.getTabAt(3));
                // After the first removal takes OBD II, Parametri moves from index 4 to 3, which
                // is why the same index is removed again.
                actionBar.removeTab(actionBar.getTabAt(3));
            }

            // The result for these two types is Dettagli, In/Out and Parametri, with Parametri now
            // at index 2.
            if ((g_dispositivo.ID_Dispositivo == 17) || (g_dispositivo.ID_Dispositivo == 18)) {
                // Remove Analogici and OBD II
                actionBar.removeTab(actionBar.getTabAt(2));
                // Removing Analogici moves OBD II from index 3 to 2, so index 2 is removed a
                // second time to take it.
                actionBar.removeTab(actionBar.getTabAt(2));
            }

            // The result for this type is Dettagli, In/Out and OBD II.
            if (g_dispositivo.ID_Dispositivo == 13) {
                // Remove Analogici and Parametri
                actionBar.removeTab(actionBar.getTabAt(2));
                // Once Analogici has gone, OBD II sits at 2 and Parametri at 3. Index 3 here
                // therefore removes Parametri and leaves OBD II in place.
                actionBar.removeTab(actionBar.getTabAt(3));
            }

            // The same four removals at index 1 as for type 8, each taking the tab that has just
            // slid into that slot.
            if (g_dispositivo.ID_Dispositivo == 15) {
                // Keep only Dettagli
                actionBar.removeTab(actionBar.getTabAt(1));
                actionBar.removeTab(actionBar.getTabAt(1));
                actionBar.removeTab(actionBar.getTabAt(1));
                actionBar.removeTab(actionBar.getTabAt(1));
            }

            /**
             * on swiping the viewpager make respective tab selected
             * */
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                // A swipe selects the matching tab, which calls onTabSelected and then
                // setCurrentItem with the page already shown, so the exchange stops there. A tap
                // goes the other way: tab first, then this callback, which reselects the same tab.
                // onTabReselected is empty, so that ends it.
                @Override
                public void onPageSelected(int position) {
                    // on changing the page
                    // make respected tab selected
                    actionBar.setSelectedNavigationItem(position);
                }

                // Scroll progress and scroll-state changes need no handling; only the settled page
                // is mirrored to the tabs.
                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });

        }
        catch (Exception e) {
        }
    }

    // --------------------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        // Each resume starts a fresh schedule whose first fetch runs at once. Returning to the
        // screen therefore refreshes the data without waiting for the 10 s period.
        super.onResume();
        setTimer();
    }

    @Override
    protected void onDestroy () {
        // Stops further ticks when the activity goes away. A fetch thread that has already started
        // keeps running, and its message still reaches mHandler afterwards.
        super.onDestroy();
        stopTimer();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called. Back only stops the timer and then closes the screen
        // through finish.
        stopTimer();
        finish();
    };

    /**
     * tab.getPosition gives the tab's index after the removals in onCreate, and that index is used
     * directly as the pager page index.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // on tab selected
        // show respected fragment view
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * Left empty, so a reselect does nothing, including the one that follows a tap via
     * onPageSelected.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    // --------------------------------------------------------------------------------------------------------
    private void setTimer() {
        // Any previous timer is cancelled first, so repeated resumes do not stack several
        // schedules that each fire their own fetches.
        try {
            if (timer_update != null) {
                timer_update.cancel();
                timer_update.purge();
            }

            // A cancelled Timer cannot accept new tasks, so a new instance is created each time
            // rather than rescheduling the old one.
            timer_update = new Timer();

            // Esegue un Thread ogni 10 sec (10000 msec)
            timer_update.scheduleAtFixedRate(new TimerTask() {
                // run executes on the Timer's own background thread. The schedule starts with no
                // delay and repeats every 10000 ms at a fixed rate. If one tick is late, the
                // following ones may run closer together to keep the average rate.
                @Override
                public void run() {
                    UpdateThread();
                }
            }, 0, 10000);
        }
        catch (Exception e) {
            // A scheduling failure is swallowed here, and the screen then receives no updates.
            Log.d("", "");
        }
    }

    /**
     * Stops future ticks only; a fetch thread that has already started is not interrupted.
     */
    private void stopTimer() {
        try {
            if (timer_update != null) {
                // cancel lets a task that is running at that moment finish, and purge removes the
                // cancelled tasks from the timer's queue.
                timer_update.cancel();
                timer_update.purge();
            }
        }
        catch (Exception e) {
            Log.d("", "");
        }
    }

    // --------------------------------------------------------------------------------------------------------
    private void UpdateThread() {
        // Runs the request on its own thread so the Timer thread stays free for the next tick.
        // Nothing waits for the previous thread, so a request slower than 10 s lets two fetches
        // run at once, each writing the g_ fields.
        try {
            Thread t = new Thread(){
                public void run () {
                    // g_dispositivo is read when the thread runs, so once a response has replaced
                    // it, the next request uses the ID of the new object. The surrounding try
                    // covers only creating and starting the thread, not this call.
                    DISPOSITIVI_GET_SINOTTICO(g_dispositivo.ID);

                    // Posted after every fetch attempt, successful or not, because
                    // DISPOSITIVI_GET_SINOTTICO handles its own exceptions. mHandler then
                    // broadcasts whatever the g_ fields hold at that moment.
                    mHandler.obtainMessage(HANDLER_UPDATE_DATA, 0, 0).sendToTarget();
                }
            };

            t.start();
        }
        catch (Exception e) {
        }
    }

    /**
     * Performs one blocking HTTP GET of DISPOSITIVI_GET_DETAIL for the given device ID. It parses
     * the XML reply with DOM and stores the results in g_dispositivo, g_dispositivo_detail and
     * g_dispositivo_parametri. It returns nothing and reports no errors: every exception ends the
     * run in the final catch. It must run off the UI thread because it waits on the network.
     */
    protected void DISPOSITIVI_GET_SINOTTICO(String id_dispositivo) {
        try {
            // The list is emptied before anything else. A failed or empty response therefore
            // leaves no parameters, while g_dispositivo and g_dispositivo_detail keep whatever
            // they held before.
            ArrayList<DispositivoInstallatoParametri> parametri = new ArrayList<DispositivoInstallatoParametri>();
            g_dispositivo_parametri = new ArrayList<DispositivoInstallatoParametri>();

            // The client code comes from default preferences under "id_cliente". When it is
            // absent, the default makes the parameter read p_Cliente= with no value.
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String HttpMethod = Utils.getHttpMethod(context);
            String EvoWS = Utils.getServerWs(context);
            String webServiceFunction = "DISPOSITIVI_GET_DETAIL";
            String webServiceUrl = HttpMethod + "://" + EvoWS + "/";

            String par1 = "p_Cliente=" + mPrefs.getString("id_cliente", "") + "&";
            // Username and password are always sent with no value. Each part ends in &, so the
            // pieces join into one query string.
            String par2 = "p_Username=&p_Password=&";
            String par4 = "p_ID_Dispositivo=" + id_dispositivo;

            // For client 7 and device ID 42, the text after the base URL becomes
            // DISPOSITIVI_GET_DETAIL?p_Cliente=7&p_Username=&p_Password=&p_ID_Dispositivo=42.
            String strURL = webServiceUrl + webServiceFunction + "?" + par1 + par2 + par4;
            // Only spaces and line-feed characters are escaped; any other character in the client
            // code or ID goes into the URL unchanged.
            strURL = strURL.replace(" ", "%20");
            strURL = strURL.replace(String.valueOf((char) 10), "%0d");

            // A malformed result, such as an unknown scheme from the settings, makes new URL throw
            // and ends the fetch in the outer catch.
            URL url = new URL(strURL);
            HttpURLConnection request = (HttpURLConnection) url.openConnection();
            // The same value from Utils.getTimeoutWs sets both the connect and the read timeout.
            // HttpURLConnection takes both in milliseconds, and an expiry throws into the outer
            // catch.
            request.setConnectTimeout(Utils.getTimeoutWs(context));
            request.setReadTimeout(Utils.getTimeoutWs(context));
            // A plain GET with no request body; all inputs travel in the query string.
            request.setRequestMethod("GET");
            request.setDoOutput(false);
            request.setDoInput(true);
            // The response code is not inspected. For an HTTP error status, getInputStream throws,
            // which also ends the fetch.
            request.connect();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations where the parser supports it
            try {
                // With this feature on, a response that carries a DOCTYPE makes parse throw. A
                // parser that does not know the feature throws ParserConfigurationException, which
                // is ignored so parsing continues with its defaults.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException pce) {
            }
            // Apart from the DOCTYPE feature, the builder uses the factory defaults, so namespaces
            // are not processed and element names are compared exactly as written.
            DocumentBuilder db = factory.newDocumentBuilder();
            Document doc = null;

            try {
                // Parsing reads straight from the connection's stream. The finally block
                // disconnects whether parse succeeds or throws, and an exception still reaches the
                // outer catch afterwards.
                doc = db.parse(request.getInputStream());
            }
            finally {
                request.disconnect();
            }

            // parse either returns a document or throws, so doc is not null here.
            // getElementsByTagName searches the whole document, and item(0) is null when no
            // NewDataSet element exists. The early return then leaves the empty list set at the
            // start of the method.
            if (doc.getElementsByTagName("NewDataSet").item(0) == null) {
                // No data
                return;
            }

            // Only the direct children of the first NewDataSet are visited. Whitespace between
            // records appears as text nodes whose names match no branch below, so they are
            // skipped.
            NodeList data = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();

            // Records are handled in document order by element name. DISPOSITIVI replaces
            // g_dispositivo, DETAIL replaces g_dispositivo_detail, and each IO_PARAMETRI adds one
            // list entry. With several records of one kind, the last one parsed wins; for
            // DISPOSITIVI that means the last one with an ID.
            for (int i = 0; i < data.getLength(); i++) {
                // ------------------
                // DISPOSITIVO
                // ------------------
                if (data.item(i).getNodeName().equals("DISPOSITIVI")) {
                    // Every field below starts as an empty string, 0 or false, and keeps that
                    // value when its element is missing or empty. The hasChildNodes checks skip
                    // empty elements such as <Lat/>.
                    NodeList elem_camp = data.item(i).getChildNodes();

                    String p_id             = "";
                    String p_descrizione    = "";
                    String p_lat            = "";
                    String p_lon            = "";

                    String p_descrizione_sonda_1 = "";
                    String p_data_ora_1 = "";
                    String p_simbolo_1 = "";
                    String p_descrizione_sonda_1_def = "";
                    String p_allarme_testo_min_1 = "";
                    String p_allarme_testo_max_1 = "";

                    String p_descrizione_sonda_2 = "";
                    String p_data_ora_2 = "";
                    String p_simbolo_2 = "";
                    String p_descrizione_sonda_2_def = "";
                    String p_allarme_testo_min_2 = "";
                    String p_allarme_testo_max_2 = "";

                    String p_stato = "";
                    String p_minuti_sosta = "";
                    String p_trasmissione = "";

                    // Numeric fields default to 0, which the result cannot tell apart from a real
                    // 0 sent by the server.
                    double p_valore_1 = 0;
                    double p_allarme_valore_min_1 = 0;
                    double p_allarme_valore_max_1 = 0;

                    double p_valore_2 = 0;
                    double p_allarme_valore_min_2 = 0;
                    double p_allarme_valore_max_2 = 0;

                    int p_id_dispositivo = 0;
                    boolean p_tracker_forza_sosta = false;
                    boolean p_power_saving = false;
                    boolean p_acceso = false;
                    boolean p_bluetooth_attivo = false;

                    boolean p_sinottico_visualizza_1 = false;
                    boolean p_allarme_abilita_min_1 = false;
                    boolean p_allarme_abilita_max_1 = false;

                    boolean p_sinottico_visualizza_2 = false;
                    boolean p_allarme_abilita_min_2 = false;
                    boolean p_allarme_abilita_max_2 = false;

                    int p_id_tipo_utilizzo = 0;
                    int p_output_1_temporizzatore = 0;
                    int p_output_2_temporizzatore = 0;
                    int p_output_3_temporizzatore = 0;
                    int p_output_4_temporizzatore = 0;
                    int p_output_5_temporizzatore = 0;

                    boolean p_stazione = false;

                    // Fields are matched by exact, case-sensitive element name. Unknown elements
                    // are ignored, and a repeated element overwrites the earlier value.
                    // getFirstChild takes the element's first text node as the value.
                    for (int y = 0; y < elem_camp.getLength(); y++) {
                        if (elem_camp.item(y).getNodeName().equals("ID")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_id = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("ID_Dispositivo")) {
                            // Integer.parseInt accepts only an optional sign and digits. A value
                            // like 8.0, or one with surrounding spaces, throws
                            // NumberFormatException and ends the whole fetch, not just this
                            // record.
                            if (elem_camp.item(y).hasChildNodes())
                                p_id_dispositivo = Integer.parseInt(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Valore_1")) {
                            // Double.parseDouble always uses a dot as the decimal separator,
                            // whatever the device locale. Unlike Integer.parseInt, it tolerates
                            // leading and trailing whitespace.
                            if (elem_camp.item(y).hasChildNodes())
                                p_valore_1 = Double.parseDouble(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Allarme_Valore_Min_1")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_allarme_valore_min_1 = Double.parseDouble(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Allarme_Valore_Max_1")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_allarme_valore_max_1 = Double.parseDouble(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Valore_2")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_valore_2 = Double.parseDouble(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Allarme_Valore_Min_2")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_allarme_valore_min_2 = Double.parseDouble(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Allarme_Valore_Max_2")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_allarme_valore_max_2 = Double.parseDouble(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Tracker_Forza_Sosta")) {
                            if (elem_camp.item(y).hasChildNodes()) {
                                // Only the exact text true gives true; True, TRUE, 1 or any other
                                // text gives false. The same rule applies to every boolean field
                                // in this method.
                                p_tracker_forza_sosta = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                            }
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Power_Saving")) {
                            if (elem_camp.item(y).hasChildNodes()) {
                                p_power_saving = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                            }
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Acceso")) {
                            if (elem_camp.item(y).hasChildNodes()) {
                                p_acceso = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                            }
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Bluetooth_attivo")) {
                            if (elem_camp.item(y).hasChildNodes()) {
                                p_bluetooth_attivo = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                            }
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Sinottico_Visualizza_1")) {
                            if (elem_camp.item(y).hasChildNodes()) {
                                p_sinottico_visualizza_1 = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                            }
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Allarme_Abilita_Min_1")) {
                            if (elem_camp.item(y).hasChildNodes()) {
                                p_allarme_abilita_min_1 = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                            }
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Allarme_Abilita_Max_1")) {
                            if (elem_camp.item(y).hasChildNodes()) {
                                p_allarme_abilita_max_1 = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                            }
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Sinottico_Visualizza_2")) {
                            if (elem_camp.item(y).hasChildNodes()) {
                                p_sinottico_visualizza_2 = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                            }
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Allarme_Abilita_Min_2")) {
                            if (elem_camp.item(y).hasChildNodes()) {
                                p_allarme_abilita_min_2 = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                            }
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Allarme_Abilita_Max_2")) {
                            if (elem_camp.item(y).hasChildNodes()) {
                                p_allarme_abilita_max_2 = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                            }
                        }
                        else if (elem_camp.item(y).getNodeName().equals("DataOra_1")) {
                            if (elem_camp.item(y).hasChildNodes()) {
                                String dt = elem_camp.item(y).getFirstChild().getNodeValue();
                                // The value is expected as an ISO-style timestamp with a plus-sign
                                // offset. The text from the first + onward is cut off and T
                                // becomes a space, leaving yyyy-MM-dd HH:mm:ss for the parser. The
                                // offset is discarded, so the time is shown as the server wrote
                                // it. A value without +, such as one ending in Z or carrying a
                                // negative offset, makes substring throw and ends the fetch.
                                p_data_ora_1 = dt.substring(0, dt.indexOf("+")).replace("T", " ");

                                // A new formatter is made per field, so no SimpleDateFormat
                                // instance is shared between threads. It uses the default locale
                                // and time zone for both parse and format, so the wall-clock value
                                // carries over unchanged.
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                java.util.Date d = formatter.parse(p_data_ora_1);
                                // The same formatter switches to the display pattern, which drops
                                // the seconds. For DataOra_1 and DataOra_2 the result is
                                // day/month/year hours:minutes.
                                formatter.applyPattern("dd/MM/yyyy HH:mm");
                                p_data_ora_1 = formatter.format(d);
                            }
                        }
                        else if (elem_camp.item(y).getNodeName().equals("DataOra_2")) {
                            if (elem_camp.item(y).hasChildNodes()) {
                                String dt = elem_camp.item(y).getFirstChild().getNodeValue();
                                p_data_ora_2 = dt.substring(0, dt.indexOf("+")).replace("T", " ");

                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                java.util.Date d = formatter.parse(p_data_ora_2);
                                formatter.applyPattern("dd/MM/yyyy HH:mm");
                                p_data_ora_2 = formatter.format(d);
                            }
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Trasmissione")) {
                            if (elem_camp.item(y).hasChildNodes()) {
                                String dt = elem_camp.item(y).getFirstChild().getNodeValue();
                                p_trasmissione = dt.substring(0, dt.indexOf("+")).replace("T", " ");

                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                java.util.Date d = formatter.parse(p_trasmissione);
                                // Unlike the sensor timestamps, Trasmissione keeps the seconds in
                                // its display form.
                                formatter.applyPattern("dd/MM/yyyy HH:mm:ss");
                                p_trasmissione = formatter.format(d);
                            }
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Descrizione")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_descrizione = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Lat")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_lat = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Lon")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_lon = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Descrizione_Sonda_1")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_descrizione_sonda_1 = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Simbolo_1")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_simbolo_1 = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Descrizione_Sonda_1_Def")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_descrizione_sonda_1_def = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Allarme_Testo_Min_1")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_allarme_testo_min_1 = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Allarme_Testo_Max_1")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_allarme_testo_max_1 = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Descrizione_Sonda_2")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_descrizione_sonda_2 = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Simbolo_2")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_simbolo_2 = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Descrizione_Sonda_2_Def")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_descrizione_sonda_2_def = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Allarme_Testo_Min_2")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_allarme_testo_min_2 = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Allarme_Testo_Max_2")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_allarme_testo_max_2 = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Stato")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_stato = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Minuti_Sosta")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_minuti_sosta = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("ID_Tipo_Utilizzo")) {
                            // ID_Tipo_Utilizzo and the five Output_n_Temporizzatore values are
                            // integers and follow the same parseInt rule as ID_Dispositivo.
                            if (elem_camp.item(y).hasChildNodes())
                                p_id_tipo_utilizzo = Integer.parseInt(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Output_1_Temporizzatore")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_output_1_temporizzatore = Integer.parseInt(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Output_2_Temporizzatore")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_output_2_temporizzatore = Integer.parseInt(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Output_3_Temporizzatore")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_output_3_temporizzatore = Integer.parseInt(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Output_4_Temporizzatore")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_output_4_temporizzatore = Integer.parseInt(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Output_5_Temporizzatore")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_output_5_temporizzatore = Integer.parseInt(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Stazione")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_stazione = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                        }
                    }

                    // A record replaces g_dispositivo only when an ID element with text was read.
                    // A record without one leaves the previous device object in place, including
                    // the one from the intent.
                    if (p_id != "") {
                        // Arguments are passed by position, so their order must match the
                        // DispositivoInstallato constructor exactly. Swapping two fields of the
                        // same type, such as two strings or two doubles, would still compile but
                        // silently mislabel the data.
                        g_dispositivo = new DispositivoInstallato(
                                            p_id,
                                            p_descrizione,
                                            p_tracker_forza_sosta,
                                            p_power_saving,
                                            p_id_dispositivo,
                                            p_acceso,
                                            p_bluetooth_attivo,
                                            p_lat,
                                            p_lon,

                                            p_sinottico_visualizza_1,
                                            p_valore_1,
                                            p_descrizione_sonda_1,
                                            p_data_ora_1,
                                            p_simbolo_1,
                                            p_descrizione_sonda_1_def,
                                            p_allarme_abilita_min_1,
                                            p_allarme_abilita_max_1,
                                            p_allarme_valore_min_1,
                                            p_allarme_valore_max_1,
                                            p_allarme_testo_min_1,
                                            p_allarme_testo_max_1,

                                            p_sinottico_visualizza_2,
                                            p_valore_2,
                                            p_descrizione_sonda_2,
                                            p_data_ora_2,
                                            p_simbolo_2,
                                            p_descrizione_sonda_2_def,
                                            p_allarme_abilita_min_2,
                                            p_allarme_abilita_max_2,
                                            p_allarme_valore_min_2,
                                            p_allarme_valore_max_2,
                                            p_allarme_testo_min_2,
                                            p_allarme_testo_max_2,

                                            p_stato,
                                            p_minuti_sosta,
                                            p_trasmissione,
                                            p_id_tipo_utilizzo,
                                            p_output_1_temporizzatore,
                                            p_output_2_temporizzatore,
                                            p_output_3_temporizzatore,
                                            p_output_4_temporizzatore,
                                            p_output_5_temporizzatore,
                                            p_stazione );
                    }
                }
                else if (data.item(i).getNodeName().equals("DETAIL")) {
                    // Unlike DISPOSITIVI, a DETAIL record always replaces g_dispositivo_detail. If
                    // none of its elements are present, every field holds its default.
                    NodeList elem_camp = data.item(i).getChildNodes();

                    String p_evento_1_dataora = "";
                    String p_evento_2_dataora = "";
                    String p_evento_3_dataora = "";
                    String p_output_1_descrizione = "";
                    String p_output_2_descrizione = "";
                    String p_output_3_descrizione = "";
                    String p_output_4_descrizione = "";
                    String p_output_5_descrizione = "";
                    String p_desc_ev_1 = "";
                    String p_desc_ev_2 = "";
                    String p_desc_ev_3 = "";
                    String p_desc_ev_4 = "";
                    String p_desc_ev_5 = "";
                    String p_targa = "";
                    String p_telaio = "";
                    String p_modello = "";
                    String p_label = "";
                    String p_rpm = "";
                    String p_engine_load = "";
                    String p_engine_coolant = "";
                    String p_fuel_consumption = "";
                    String p_intake_air = "";
                    String p_oil_pressure = "";
                    String p_atmospheric_pressure = "";
                    String p_intake_tube = "";
                    String p_air_flow = "";
                    String p_throttle_position = "";
                    String p_mileage = "";
                    String p_remain_fuel = "";

                    boolean p_evento_1_stato = false;
                    boolean p_evento_2_stato = false;
                    boolean p_evento_3_stato = false;
                    boolean p_evento_4_stato = false;
                    boolean p_evento_5_stato = false;
                    boolean p_output_1 = false;
                    boolean p_output_2 = false;
                    boolean p_output_3 = false;
                    boolean p_output_4 = false;
                    boolean p_output_5 = false;

                    int p_op_1 = 0;
                    int p_op_2 = 0;
                    int p_op_3 = 0;
                    int p_op_4 = 0;
                    int p_op_5 = 0;
                    int p_ev_as_1 = 0;
                    int p_ev_as_2 = 0;
                    int p_ev_as_3 = 0;
                    int p_ev_as_4 = 0;
                    int p_ev_as_5 = 0;

                    // The five Evento_n_Stato branches and the five Output_n branches read
                    // getFirstChild without a hasChildNodes check. An empty element with one of
                    // those names gives a null child and a NullPointerException that ends the
                    // fetch. All other branches skip empty elements.
                    for (int y = 0; y < elem_camp.getLength(); y++) {
                        if (elem_camp.item(y).getNodeName().equals("Evento_1_Dataora")) {
                            if (elem_camp.item(y).hasChildNodes()) {
                                String dt = elem_camp.item(y).getFirstChild().getNodeValue();
                                // Event timestamps use the same conversion as DataOra_1: the
                                // offset is cut at +, T is replaced, and the value is reformatted
                                // to day/month/year hours:minutes.
                                p_evento_1_dataora = dt.substring(0, dt.indexOf("+")).replace("T", " ");

                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                java.util.Date d = formatter.parse(p_evento_1_dataora);
                                formatter.applyPattern("dd/MM/yyyy HH:mm");
                                p_evento_1_dataora = formatter.format(d);
                            }
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Evento_2_Dataora")) {
                            if (elem_camp.item(y).hasChildNodes()) {
                                String dt = elem_camp.item(y).getFirstChild().getNodeValue();
                                p_evento_2_dataora = dt.substring(0, dt.indexOf("+")).replace("T", " ");

                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                java.util.Date d = formatter.parse(p_evento_2_dataora);
                                formatter.applyPattern("dd/MM/yyyy HH:mm");
                                p_evento_2_dataora = formatter.format(d);
                            }
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Evento_3_Dataora")) {
                            if (elem_camp.item(y).hasChildNodes()) {
                                String dt = elem_camp.item(y).getFirstChild().getNodeValue();
                                p_evento_3_dataora = dt.substring(0, dt.indexOf("+")).replace("T", " ");

                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                java.util.Date d = formatter.parse(p_evento_3_dataora);
                                formatter.applyPattern("dd/MM/yyyy HH:mm");
                                p_evento_3_dataora = formatter.format(d);
                            }
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Evento_1_Stato")) {
                            // Event states come from Evento_1_Stato to Evento_5_Stato, while
                            // timestamps exist only for events 1 to 3.
                            p_evento_1_stato = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Evento_2_Stato")) {
                            p_evento_2_stato = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Evento_3_Stato")) {
                            p_evento_3_stato = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Evento_4_Stato")) {
                            p_evento_4_stato = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Evento_5_Stato")) {
                            p_evento_5_stato = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Output_1")) {
                            p_output_1 = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Output_2")) {
                            p_output_2 = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Output_3")) {
                            p_output_3 = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Output_4")) {
                            p_output_4 = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Output_5")) {
                            p_output_5 = elem_camp.item(y).getFirstChild().getNodeValue().equals("true") ? true : false;
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Output_1_Descrizione")) {
                            // Output descriptions, event descriptions and vehicle data such as
                            // Targa are kept as raw text, with an empty string when missing.
                            if (elem_camp.item(y).hasChildNodes())
                                p_output_1_descrizione = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Output_2_Descrizione")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_output_2_descrizione = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Output_3_Descrizione")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_output_3_descrizione = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Output_4_Descrizione")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_output_4_descrizione = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Output_5_Descrizione")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_output_5_descrizione = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("desc_ev_1")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_desc_ev_1 = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("desc_ev_2")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_desc_ev_2 = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("desc_ev_3")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_desc_ev_3 = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("desc_ev_4")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_desc_ev_4 = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("desc_ev_5")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_desc_ev_5 = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("op_1")) {
                            // op_n and ev_as_n are parsed as integers under the same rule as the
                            // other integer fields, so non-numeric text here ends the fetch.
                            if (elem_camp.item(y).hasChildNodes())
                                p_op_1 = Integer.parseInt(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("op_2")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_op_2 = Integer.parseInt(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("op_3")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_op_3 = Integer.parseInt(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("op_4")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_op_4 = Integer.parseInt(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("op_5")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_op_5 = Integer.parseInt(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("ev_as_1")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_ev_as_1 = Integer.parseInt(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("ev_as_2")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_ev_as_2 = Integer.parseInt(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("ev_as_3")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_ev_as_3 = Integer.parseInt(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("ev_as_4")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_ev_as_4 = Integer.parseInt(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("ev_as_5")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_ev_as_5 = Integer.parseInt(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Targa")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_targa = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Telaio")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_telaio = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Modello")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_modello = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Label")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_label = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        // OBD II
                        else if (elem_camp.item(y).getNodeName().equals("Rpm")) {
                            // OBD II readings are stored as the server's text without conversion,
                            // so an unexpected number format here cannot end the fetch.
                            if (elem_camp.item(y).hasChildNodes())
                                p_rpm = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Engine_Load")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_engine_load = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Engine_Coolant")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_engine_coolant = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Fuel_Consumption")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_fuel_consumption = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Intake_Air")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_intake_air = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Oil_Pressure")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_oil_pressure = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Atmospheric_Pressure")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_atmospheric_pressure = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Intake_Tube")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_intake_tube = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Air_Flow")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_air_flow = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Throttle_Position")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_throttle_position = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Mileage")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_mileage = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Remain_Fuel")) {
                            if (elem_camp.item(y).hasChildNodes())
                                p_remain_fuel = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                    }

                    // Arguments are positional here too, so their order must match the
                    // DispositivoInstallatoDetail constructor.
                    g_dispositivo_detail = new DispositivoInstallatoDetail(
                        p_evento_1_dataora,
                        p_evento_2_dataora,
                        p_evento_3_dataora,
                        p_evento_1_stato,
                        p_evento_2_stato,
                        p_evento_3_stato,
                        p_evento_4_stato,
                        p_evento_5_stato,
                        p_output_1,
                        p_output_2,
                        p_output_3,
                        p_output_4,
                        p_output_5,
                        p_output_1_descrizione,
                        p_output_2_descrizione,
                        p_output_3_descrizione,
                        p_output_4_descrizione,
                        p_output_5_descrizione,
                        p_desc_ev_1,
                        p_desc_ev_2,
                        p_desc_ev_3,
                        p_desc_ev_4,
                        p_desc_ev_5,
                        p_op_1,
                        p_op_2,
                        p_op_3,
                        p_op_4,
                        p_op_5,
                        p_ev_as_1,
                        p_ev_as_2,
                        p_ev_as_3,
                        p_ev_as_4,
                        p_ev_as_5,
                        p_targa,
                        p_telaio,
                        p_modello,
                        p_label,
                        p_rpm,
                        p_engine_load,
                        p_engine_coolant,
                        p_fuel_consumption,
                        p_intake_air,
                        p_oil_pressure,
                        p_atmospheric_pressure,
                        p_intake_tube,
                        p_air_flow,
                        p_throttle_position,
                        p_mileage,
                        p_remain_fuel
                    );
                    // Label is also set directly on the new object, so it holds p_label whatever
                    // the constructor does with that argument.
                    g_dispositivo_detail.Label = p_label;
                }
                // ------------------
                // IO_PARAMETRI
                // ------------------
                else if (data.item(i).getNodeName().equals("IO_PARAMETRI")) {
                    // Each IO_PARAMETRI record yields one entry even when all its elements are
                    // missing. Such an entry has empty strings and tipo 0.
                    NodeList elem_camp = data.item(i).getChildNodes();

                    String id          = "";
                    String descrizione = "";
                    String valore      = "";
                    String dataora     = "";
                    String um          = "";
                    int    tipo        = 0;

                    for (int y = 0; y < elem_camp.getLength(); y++) {
                        if (elem_camp.item(y).getNodeName().equals("ID")) {
                            if (elem_camp.item(y).hasChildNodes())
                                id = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Descrizione")) {
                            if (elem_camp.item(y).hasChildNodes())
                                descrizione = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Valore")) {
                            if (elem_camp.item(y).hasChildNodes())
                                valore = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Dataora")) {
                            if (elem_camp.item(y).hasChildNodes()) {
                                String dt = elem_camp.item(y).getFirstChild().getNodeValue();
                                // The offset is stripped as for the other timestamps, so a value
                                // without + ends the fetch here too.
                                dataora = dt.substring(0, dt.indexOf("+")).replace("T", " ");

                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                java.util.Date d = formatter.parse(dataora);
                                // Parameters show only the date, as day/month/year, with the time
                                // dropped.
                                formatter.applyPattern("dd/MM/yyyy");
                                dataora = formatter.format(d);
                            }
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Um")) {
                            if (elem_camp.item(y).hasChildNodes())
                                um = elem_camp.item(y).getFirstChild().getNodeValue();
                        }
                        else if (elem_camp.item(y).getNodeName().equals("Tipo")) {
                            // Tipo is the only integer field of a parameter record, and
                            // non-numeric text in it ends the fetch.
                            if (elem_camp.item(y).hasChildNodes())
                                tipo = Integer.parseInt(elem_camp.item(y).getFirstChild().getNodeValue());
                        }
                    }

                    DispositivoInstallatoParametri item = new DispositivoInstallatoParametri(
                            id,
                            descrizione,
                            valore,
                            dataora,
                            um,
                            tipo);

                    // Entries are appended in document order. The local list holds only this
                    // response's IO_PARAMETRI records.
                    parametri.add(item);
                }
            }
            // The new list is published only after every record has parsed. If anything throws
            // earlier, this line is skipped and the field keeps the empty list set at the start.
            // g_dispositivo or g_dispositivo_detail may still have been replaced by records read
            // before the failure.
            g_dispositivo_parametri = parametri;
        }
        catch (Exception e) {
            // Every failure, from network to parsing, ends here without reaching the caller.
            // UpdateThread still posts HANDLER_UPDATE_DATA afterwards.
            Log.d("", "");
        }
    }


    // --------------------------------------------------------------------------------------------------------
    private Handler mHandler = new Handler() {
        // The handler is created with the no-argument constructor while the activity is
        // constructed, so it is bound to the main looper. This method therefore runs on the UI
        // thread, where the broadcast and the toasts happen.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String s;

            switch (msg.what) {
                //========================================================================================
                case HANDLER_UPDATE_DATA:
                    //------------------------------------------------------------------------------
                    Intent eventUpdateIntent = new Intent();
                    // Receivers must register for this action. setPackage limits delivery to
                    // receivers inside this application.
                    eventUpdateIntent.setAction("it.torrilia.DISPOSITIVI_DETAIL");
                    eventUpdateIntent.setPackage(getPackageName());
                    // The three extras mirror the g_ fields at the moment the message is handled.
                    // If two fetches overlapped, they may already hold a later fetch's values. The
                    // dispositivo key is the same one onCreate reads from the launching intent.
                    eventUpdateIntent.putExtra("dispositivo", g_dispositivo);
                    eventUpdateIntent.putExtra("detail", g_dispositivo_detail);
                    eventUpdateIntent.putExtra("parametri", g_dispositivo_parametri);
                    // sendBroadcast only queues delivery; the handler does not wait for the tabs
                    // to process it.
                    sendBroadcast(eventUpdateIntent);

                    break;
                //========================================================================================
                case 1:
                    // Codes 1 and 2 expect a String in msg.obj and show it as a toast. Any other
                    // object type would throw ClassCastException on the UI thread.
                    s = (String) msg.obj;
                    Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                    break;
                //========================================================================================
                case 2:
                    s = (String)msg.obj;
                    // Code 2 differs from code 1 only in showing the text for the long duration.
                    Toast.makeText(context, s, Toast.LENGTH_LONG).show();
                    break;
                //========================================================================================
                default:
                    // Any other message code is ignored.
                    break;
            }
        }
    };
    // --------------------------------------------------------------------------------------------------------
}
