/*
 * Runs the delivery screen: it turns barcode reads, hardware or on-screen button presses and
 * photos into tracked events and keeps GPS, battery, Bluetooth and counter readouts current.
 * Broadcasts reach one receiver, which stores the latest fix and no-signal time; the scan, button
 * and photo paths read that state and then call tracker, which builds a payload string and hands
 * it to Utils.saveTrack. The selected clients come from the fragment tagged "f0" when it is an
 * InsegneFragment, and are attached to every event and to the Bluetooth service intents.
 * Background threads and callbacks reach the views only through the main-thread handler, and
 * tracker saves nothing until at least one fix has arrived.
 */
package it.torrilia.evotracker_gps.consegne;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import it.torrilia.evotracker_gps.ConsegneWaypoint;
import it.torrilia.evotracker_gps.Consegne_Bluetooth_Service;
import it.torrilia.evotracker_gps.CustomAdapters;
import it.torrilia.evotracker_gps.DatabaseHelper;
import it.torrilia.evotracker_gps.EvoUtils;
import it.torrilia.evotracker_gps.EvoWebService;
import it.torrilia.evotracker_gps.Global;
import it.torrilia.evotracker_gps.PermissionsRequestManager;
import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.UT_BluetoothDeviceList;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.evotracker_gps.camerax.mlkit.CameraScanner;
import it.torrilia.evotracker_gps.camerax.mlkit.scanner.CameraXService;
import it.torrilia.evotracker_gps.gestioneCapogruppo;
import it.torrilia.type.Capogruppo;
import it.torrilia.type.Committente;
import it.torrilia.type.ConsegneOperazione;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements TextToSpeech.OnInitListener so the engine built in onCreate reports readiness to
 * onInit, which sets the Italian language only when initialisation did not fail.
 */
public class Consegne extends AppCompatActivity implements TextToSpeech.OnInitListener {

    /**
     * Built only inside the aggiornaDbEventiTouch callback, so the pager has no adapter until that
     * refresh completes.
     */
    private ConsegneCollectionAdapter consegneCollectionAdapter;
    private ViewPager2 viewPager;
    /**
     * Spinner shown while aggiornaDbEventiTouch runs; it is dismissed at the start of that call's
     * completion callback.
     */
    private ProgressDialog progress_evt;

    /**
     * Seconds without a valid signal, copied from each "it.torrilia.GPS" broadcast (0 when the
     * extra is missing). updateLocation compares it with TIMER_START_NO_GPS, and tracker passes it
     * to Utils.saveTrack with every event.
     */
    private int time_invalid = 0;
    /**
     * Item ids for the options menu, matched in onOptionsItemSelected; the value 3 is not used.
     */
    private final int MENU_RESET = 1, MENU_TX = 2, MENU_TRACKING = 4, MENU_BLUETOOTH_BARCODE = 5, MENU_BLUETOOTH_EVOKEY = 6, MENU_CAPOGRUPPO = 7;
    /**
     * Once time_invalid exceeds this value, updateLocation switches to no-GPS scan mode; for
     * example, 6 seconds switches and 5 does not.
     */
    private final int TIMER_START_NO_GPS = 5;
    /**
     * Upper bound on array_scanner; salvaBarcode drops the oldest entry as soon as the list grows
     * past it.
     */
    public final int BUFFER_SIZE = 10000;
    /**
     * Message code that the handler turns into an updateContatori call; tracker posts it after
     * each saved event.
     */
    private final int UPDATE_CONTATORI = 1;
    /**
     * Request codes for the Bluetooth device picker; onActivityResult uses them to decide whether
     * the chosen device is stored as the scanner or as the evokey.
     */
    private final int REQUEST_CONNECT_BARCODE = 1, REQUEST_CONNECT_EVOKEY = 2;
    /**
     * Last battery level shown, used to skip redrawing when a battery broadcast carries the same
     * value; starts at 0.
     */
    private int livello_batteria = 0;
    /**
     * Tracking state: -2 unknown at start, -1 just toggled by the user, 0 off, 1 on. The next GPS
     * broadcast resolves a negative value, and it shows a toast only for -1, so the first
     * broadcast after start sets the state silently.
     */
    private int tracking_status = -2;
    /**
     * Read once in onCreate from the "check_barcode" preference; when true, checkBarcode rejects
     * barcodes already in array_scanner.
     */
    private boolean checkDoubleBarcode;
    /**
     * One progress dialog reused across Bluetooth status updates, created lazily on the first
     * "connecting" update.
     */
    private ProgressDialog progress_bt;
    /**
     * Virtual second button, disabled in onCreate and enabled by the first GPS broadcast.
     */
    private Button btn_evokey_2;
    /**
     * Clients chosen in the last selection dialog, replaced each time that dialog is confirmed.
     */
    private ArrayList<Committente> array_committenti = new ArrayList<>();
    private Context context;
    private DatabaseHelper databaseHelper;
    /**
     * Barcodes already scanned: seeded from the certified deliveries in onCreate and appended by
     * salvaBarcode, so duplicate checks also cover scans from earlier sessions.
     */
    private final ArrayList<String> array_scanner = new ArrayList<>();
    /**
     * Lets updateContatori skip its database queries while the screen is off.
     */
    private PowerManager powerManager;

    /**
     * Request code for the text-to-speech voice-data check, handled in onActivityResult.
     */
    private static final int RESULT_TTS = 1212;
    private TextToSpeech textToSpeech;
    /**
     * Set by onInit; true unless the engine reported ERROR.
     */
    private boolean ttsStatusOk = false;

    /**
     * Number of scans accepted while in no-GPS mode; checkBarcode raises it and updateLocation
     * resets it to 0 once the signal is back within TIMER_START_NO_GPS.
     */
    private int scan_with_gps_off_counter = 0;
    /**
     * True while time_invalid exceeds TIMER_START_NO_GPS. In that state checkBarcode limits how
     * many scans are accepted.
     */
    private boolean start_scan_with_no_gps = false;
    /**
     * Latest fix from the GPS broadcast, null until one arrives. tracker saves nothing while it is
     * null, and the camera, photo and waypoint buttons refuse to act.
     */
    private Location lastKnownLocationFix;
    /**
     * Starts true, so updateLocation does not start the camera scanner on its own. After the user
     * starts it with a long press this becomes false, and updateLocation restarts the service
     * whenever it is found stopped while the signal is good.
     */
    private boolean manuallyStoppedService = true;
    /**
     * Camera scanner created by the QR button or by updateLocation, and stopped in onDestroy when
     * present.
     */
    private CameraScanner TestCamera;
    /**
     * Repeating alarm-sound timer while an alarm is active; null when none is running.
     */
    private Timer timer_alarm;
    /**
     * Path returned by Utils.scattaFoto; the request-999 branch of onActivityResult reads it and
     * clears it.
     */
    private String lastPhotoPath;

    /**
     * Handler bound to the main looper. Receivers, background threads and SDK callbacks post their
     * view work through it, and tracker sends UPDATE_CONTATORI to it.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only UPDATE_CONTATORI is handled; any other message code is ignored.
            switch (msg.what) {
                case UPDATE_CONTATORI: updateContatori(); break;
            }
        }
    };

    //BROADCAST RECEIVER
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Dispatches on the action string, compared without regard to case. Any exception in a
        // branch is passed to Utils.gestioneEccezioni, so a malformed intent does not end the
        // activity.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // Intents without an action are ignored.
                if (action == null) {
                    return;
                }
                if (action.equalsIgnoreCase("it.torrilia.GPS")) {
                    // A GPS broadcast is what enables the virtual second button, so it stays
                    // unusable until location updates start arriving.
                    if(!btn_evokey_2.isEnabled()) {
                        btn_evokey_2.setEnabled(true);
                    }
                    // The fix may be null if the broadcast lacks the "locationFix" extra; later
                    // users check for that.
                    lastKnownLocationFix = intent.getParcelableExtra("locationFix");
                    time_invalid = intent.getIntExtra("time_invalid", 0);
                    // The tracking flag in the intent is read only while the state is unresolved
                    // (negative). Once it is 0 or 1, later broadcasts leave it alone until
                    // gestioneTracking sets it back to -1.
                    if (tracking_status < 0) {
                        if (intent.getBooleanExtra("tracking", false)) {
                            // The toast appears only after a user toggle (-1), not for the initial
                            // -2 state, so opening the screen does not announce the tracking
                            // state.
                            if (tracking_status == -1) { Utils.toastShort(context, handler, "Tracking abilitato"); }
                            tracking_status = 1;
                        } else {
                            if (tracking_status == -1) { Utils.toastShort(context, handler, "Tracking disabilitato"); }
                            tracking_status = 0;
                        }
                    }
                    // Redraws coordinates and precision and sets or clears no-GPS mode from the
                    // values just stored.
                    updateLocation();
                }
                else if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
                    // The level defaults to 0 when the extra is missing; the broadcast's scale is
                    // not applied, so the value is shown as a raw percentage.
                    int livello = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    // Unchanged levels skip the view updates.
                    if (livello != livello_batteria) {
                        livello_batteria = livello;
                        ((TextView) findViewById(R.id.txt_batt)).setText(String.format("%s%%", livello));
                        // 30 or below is shown in dark red and anything above in blue; for
                        // example, 30 is red and 31 is blue.
                        if(livello <= 30) {
                            ((TextView) findViewById(R.id.txt_batt)).setTextColor(getResources().getColor(R.color.rosso_scuro));
                        } else {
                            ((TextView) findViewById(R.id.txt_batt)).setTextColor(getResources().getColor(R.color.blu_1));
                        }
                    }
                }
                else if (action.equalsIgnoreCase("it.torrilia.UPDATE_TRACKING") || action.equalsIgnoreCase("it.torrilia.UPDATE_EVENTI_TX")) {
                    // Tracking and transmission updates only refresh the counters.
                    updateContatori();
                }
                else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.BT_SERVICE_UPDATE")) {
                    // Bluetooth service status codes are handled in gestioneBtUpdate.
                    gestioneBtUpdate(intent);
                }
                else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.EVENTI_UPDATE")) {
                    updateContatori();
                }
                else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.SET_CAPOGRUPPO")) {
                    // A new group leader arrives as a Serializable Capogruppo under "capogruppo";
                    // bundles without it are ignored.
                    Bundle bundle = intent.getExtras();
                    if(bundle != null) {
                        if(bundle.containsKey("capogruppo")) {
                            Capogruppo capogruppo = (Capogruppo) bundle.getSerializable("capogruppo");
                            updateCapogruppoUI(capogruppo);
                        }
                    }
                }
                else if(action.equalsIgnoreCase("it.torrilia.SCANNER_READ")) {
                    // A scanner read carries the barcode under "result". It goes through the
                    // optional area limit here, then through salvaBarcode's own checks.
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) { return; }
                    if(bundle.containsKey("result")) {
                        String result = bundle.getString("result");
                        //gestione area scansione evento
                        if(Utils.getBooleanPreference(context, "consegne_scansioni_area_abilita")) {
                            double distanza = checkPosizioneInArea();
                            // A negative distance means no anchor point was stored yet, since
                            // checkPosizioneInArea has just stored the current fix in that case.
                            // That case, or a distance beyond the radius (default 10 m), counts as
                            // leaving the area: the counter restarts at 0 and the anchor moves to
                            // the current fix.
                            if(distanza < 0 || (distanza > Utils.getIntPreference(context, "consegne_scansioni_area_metri", 10))) {
                                Utils.putIntPreference(context, "scan_zone_gps_counter", 0);
                                Utils.putStringPreference(context, "longitudine_attuale", "" + lastKnownLocationFix.getLongitude());
                                Utils.putStringPreference(context, "latitudine_attuale", "" + lastKnownLocationFix.getLatitude());
                            } else {
                                // Inside the radius, the stored counter counts scans made at this
                                // anchor. With the default maximum of 10, a counter of 9 is raised
                                // to 10 and the scan proceeds, while a counter of 10 rejects it.
                                int scan_zone_counter = Utils.getIntPreference(context, "scan_zone_gps_counter", 0);
                                if(scan_zone_counter >= (Utils.getIntPreference(context, "consegne_scansioni_area_max_eventi", 10))) {
                                    Utils.toastShort(context, handler, "SCANSIONE NON PERMESSA! MAX AREA");
                                    Utils.playSound(context, handler, R.raw.beep_3);
                                    // Rejecting here also skips salvaBarcode, so no event is
                                    // created and array_scanner is not touched.
                                    return;
                                } else {
                                    Utils.putIntPreference(context, "scan_zone_gps_counter", scan_zone_counter+1);
                                }
                            }
                        }
                        // salvataggio evento barcode
                        salvaBarcode(result);
                    }
                }
                else if (action.equalsIgnoreCase("it.torrilia.evotracker.evokey")) {
                    // Events from the evokey arrive as an int under "evento"; bundles without it
                    // are ignored.
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) {
                        return;
                    }
                    else {
                        if (!bundle.containsKey("evento")) {
                            return;
                        }
                        // Creates the event with no barcode and quantity 0, which tracker turns
                        // into 1, tagged with the selected clients and the current group leader
                        // ID.
                        tracker(
                                bundle.getInt("evento"),
                                "",
                                0,
                                "",
                                lastKnownLocationFix,
                                TextUtils.join(",", getListaCommittentiSelezionati()),
                                new gestioneCapogruppo(context).getCapogruppo().ID);
                    }
				}
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    };

    /**
     * Returns true when a scan may be saved. The no-GPS limit is checked before the duplicate
     * check. Each rejection plays beep_3 with a toast, and acceptance plays beep_5.
     */
    private boolean checkBarcode(String barcode) {
        boolean scan_enabled = true;
		// In no-GPS mode, scans are allowed only while the counter is below "eventi_max_posizione"
		// (default 20). With the default, the 20th scan is accepted and the 21st is refused until
		// updateLocation resets the counter.
		if(start_scan_with_no_gps && !checkScanGpsOff()) {
			scan_enabled = false;
		}
        if(!scan_enabled) {
            Utils.playSound(context, handler, R.raw.beep_3);
            Utils.toastShort(context, handler, "SCANSIONE NON PERMESSA! VERIFICA SEGNALE GPS");
            return false;
        }
        // The duplicate check runs only when enabled and only for a non-null barcode; it compares
        // against everything in array_scanner, including entries loaded from the database.
        if(checkDoubleBarcode && barcode != null && array_scanner.contains(barcode)) {
            Utils.playSound(context, handler, R.raw.beep_3);
            Utils.toastShort(context, handler, "BARCODE GIA' PRESENTE  (" + barcode + ")");
            return false;
        }
        Utils.playSound(context, handler, R.raw.beep_5);
        // Only accepted scans in no-GPS mode count toward the limit.
        if(start_scan_with_no_gps) scan_with_gps_off_counter++;
        return true;
    }

	private boolean checkScanGpsOff() {
		// Read on every check, so a change to the preference takes effect at the next scan.
		int MaxEventi = Utils.getIntPreference(context, "eventi_max_posizione", 20);
		return scan_with_gps_off_counter < MaxEventi;
	}

    //CREATE
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because lambdas and inner classes below need the activity as a Context.
        this.context = this;

        databaseHelper = DatabaseHelper.getInstance(this);

        setContentView(R.layout.consegne);
        // The title comes from a configurable section name, with "Consegne" as the fallback.
        setTitle(databaseHelper.getCustomSezione("sezione_consegne", "Consegne"));

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Passing this as the listener means onInit runs when the engine is ready; until then the
        // engine is not configured.
        textToSpeech = new TextToSpeech(this, this);

        //barcode double check
        checkDoubleBarcode = Utils.getBooleanPreference(context, "check_barcode", false);

        btn_evokey_2 = findViewById(R.id.btn_evokey_2);
        // Stays disabled until the receiver gets its first GPS broadcast.
        btn_evokey_2.setEnabled(false);

        //aggiornamento database consegne
        boolean check_backup_db = databaseHelper.deleteConsegnaCertificata(Utils.getIntPreference(context, "consegne_giorni_reset_backup_database", 1));

        // deleteConsegnaCertificata is given the retention in days from preferences (default 1)
        // and returns whether the cleanup succeeded; a toast reports either result.
        if (check_backup_db) {
            Utils.toastShort(context, handler, "Database consegne aggiornato correttamente");
        } else {
            Utils.toastShort(context, handler, "ERRORE! Database consegne non aggiornato!");
        }

        //caricamento barcode certificati
        ArrayList<String> array = databaseHelper.getConsegneCertificate();
        // Loads the certified barcodes still in the database into the duplicate buffer after the
        // cleanup above, so only barcodes that survived it count as duplicates.
        if(array.size() > 0) {
            array_scanner.addAll(array);
        }

        // The virtual second button exists only when "consegne_evokey_2_virtual" is set; otherwise
        // it is hidden and has no listeners.
        if(Utils.getBooleanPreference(context,"consegne_evokey_2_virtual")) {
            btn_evokey_2.setOnClickListener(view
                    -> Utils.toastShort(context, handler,"Tieni premuto per inviare un evento PULSANTE 2"));
            // A long press plays the optional sound and vibration (both on by default) and records
            // an event. The code is "evento_pulsante_2" when non-zero, otherwise 22. onCreate
            // later writes 0 to that preference, so 22 is used unless it is set again afterwards.
            btn_evokey_2.setOnLongClickListener(v -> {
                if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("evokey_sonoro_2", true)) {
                    Utils.playSound(context, new Handler(), R.raw.alarm_2);
                }
                if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("evokey_vibrazione_2", true)) {
                    Utils.vibro(context, new Handler(), 100);
                }

                //CREA EVENTO
                tracker(
                        Utils.getIntPreference(context, "evento_pulsante_2") != 0 ? Utils.getIntPreference(context, "evento_pulsante_2") : 22,
                        "",
                        0,
                        "",
                        lastKnownLocationFix,
                        TextUtils.join(",", getListaCommittentiSelezionati()),
                        new gestioneCapogruppo(context).getCapogruppo().ID);
                // The toast follows the tracker call whatever tracker did with it.
                Utils.toastShort(context, handler, "Evento PULSANTE 2 salvato");
                return true;
            });
        } else {
            btn_evokey_2.setVisibility(View.GONE);
        }

        //REGISTRAZIONE BROADCAST RECEIVER
        IntentFilter filter = new IntentFilter();
        // Every action listed here is dispatched by the receiver above; an action missing from the
        // filter never reaches it.
        filter.addAction("it.torrilia.GPS");
        filter.addAction("it.torrilia.UPDATE_TRACKING");
        filter.addAction("it.torrilia.UPDATE_EVENTI_TX");
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("it.torrilia.evotracker_gps.BT_SERVICE_UPDATE");
        filter.addAction("it.torrilia.evotracker_gps.EVENTI_UPDATE");
        filter.addAction("it.torrilia.evotracker_gps.SET_CAPOGRUPPO");
        filter.addAction("it.torrilia.SCANNER_READ");
        filter.addAction("it.torrilia.evotracker.evokey");
        // Registered with RECEIVER_NOT_EXPORTED, so other apps cannot deliver to it, while system
        // broadcasts such as battery changes still arrive; the sticky battery intent delivers the
        // current level right after registration.
        ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //pulsanti click listener
        gestionePulsanti();

        //check se resettare contatori in base a preferenze
        checkContatori();

        //reset evento pulsanti
        Utils.putIntPreference(context, "evento_pulsante_1", 0);
        // Both button-event preferences are cleared each time the screen is created, so no code
        // from an earlier session carries over.
        Utils.putIntPreference(context, "evento_pulsante_2", 0);

        //LISTA OPERAZIONI
        ArrayList<ConsegneOperazione> array_consegne = new ArrayList<>();

        //inserisci in lista operazioni invio insegna se da preferenze
        if (!Utils.getBooleanPreference(context, "consegne_insegne")) {
            // With insegne disabled, the client button is hidden and no INSEGNE tab is created, so
            // lookups for the fragment tagged "f0" find no InsegneFragment and events carry no
            // clients.
            ImageButton btn_insegna = findViewById(R.id.btn_insegna);
            btn_insegna.setEnabled(false);
            btn_insegna.setVisibility(View.GONE);
        } else {
            // Tab order is INSEGNE, PULSANTE_1, PULSANTE_2, each included only when its preference
            // is set, so the client list can only ever sit at position 0.
            array_consegne.add(new ConsegneOperazione(
                    "INSEGNE",
                    Global.LISTA_CONSEGNE.INSEGNE,
                    R.drawable.ic_shopping_cart));
        }

        //inserisci in lista operazioni pulsante 1 se da preferenze
        if (Utils.getBooleanPreference(context, "consegne_pulsante_1")) {
            array_consegne.add(new ConsegneOperazione(
                    "SUCCESSO",
                    Global.LISTA_CONSEGNE.PULSANTE_1,
                    R.drawable.ic_check));
        }

        //inserisci in lista operazioni pulsante 2 se da preferenze
        if (Utils.getBooleanPreference(context, "consegne_pulsante_2")) {
            array_consegne.add(new ConsegneOperazione(
                    "PROBLEMA",
                    Global.LISTA_CONSEGNE.PULSANTE_2,
                    R.drawable.ic_close_x));
        }

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ImageView iv_overlay = findViewById(R.id.iv_overlay);
        viewPager = findViewById(R.id.pager);
        // With no operations enabled, an overlay image replaces the tabs and pager, and no event
        // refresh is started.
        if (array_consegne.size() == 0) {
            iv_overlay.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
        } else {
            // The spinner stays up until the event database refresh reports back.
            progress_evt = ProgressDialog.show(context, "", "Caricamento eventi...");

            iv_overlay.setVisibility(View.GONE);
            tabLayout.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);

            //MANDA EVENTI DA AGGIORNARE
            new EvoUtils().aggiornaDbEventiTouch(context, () -> {
				// The dismissal happens before the adapter work is posted, so the spinner can
				// close a moment before the tabs appear.
				if (progress_evt != null && progress_evt.isShowing()) {
					progress_evt.dismiss();
				}
                // Adapter and tab setup are posted to the main-thread handler because views may
                // only be touched there, whichever thread runs the callback.
                handler.post(() -> {
					//CREAZIONE FRAGMENT
					consegneCollectionAdapter = new ConsegneCollectionAdapter((AppCompatActivity) context, array_consegne);
					viewPager.setAdapter(consegneCollectionAdapter);

					//AGGIORNAMENTO TAB
					new TabLayoutMediator(tabLayout, viewPager,
							(tab, position) -> {
								// Each tab gets a custom view whose text and left icon come from
								// the ConsegneOperazione at the same position.
								RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.custom_tab_layout, null);
								TextView tv_tab = relativeLayout.findViewById(R.id.tv_tab);
								ConsegneOperazione consegneOperazione = array_consegne.get(position);
								tv_tab.setText(consegneOperazione.getText());
								tv_tab.setCompoundDrawablesWithIntrinsicBounds(consegneOperazione.getIcon(), 0, 0, 0);
								tab.setCustomView(relativeLayout);
							}).attach();
                });
            });
        }

        // When the group-leader feature is enabled, the stored leader is shown at start;
        // updateCapogruppoUI hides the label when its ID is not positive.
        if (new gestioneCapogruppo(context).getEnabled()) {
            updateCapogruppoUI(new gestioneCapogruppo(context).getCapogruppo());
        }
    }

    //RESUME
    @Override
    public void onResume() {
        super.onResume();
        // Counters are refreshed each time the screen returns to the foreground, which catches
        // events saved while it was hidden.
        updateContatori();
    }

    //DESTROY
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            // The receiver was registered in onCreate, so it is unregistered here to stop
            // broadcasts reaching a destroyed activity.
            unregisterReceiver(broadcastReceiver);
        }
        if (TestCamera != null) {
            // Stops the camera scanner service if this screen ever created one.
            TestCamera.stopForegroundService();
        }
        // Cancels any repeating alarm so its timer thread stops playing sounds once the screen is
        // gone.
        disabilitaAllarme();
        try {
            // The engine created in onCreate is always shut down here.
            if (textToSpeech != null) {
                textToSpeech.shutdown();
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not call the superclass: leaving happens only through the confirmation
        // dialog's "Esci" button.
        handler.post(() -> {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
            builder1.setTitle("Attenzione");
            builder1.setMessage("Uscire dal modulo?");
            builder1.setCancelable(true);
            builder1.setPositiveButton(
                    "Esci",
                    (dialog, id) -> {
                        //ferma eventuali connessioni bluetooth
                        Intent intent = new Intent();
                        // Before finishing, a disconnect broadcast asks the Bluetooth service to
                        // drop any scanner or evokey connection.
                        intent.setAction("it.torrilia.evotracker_gps.BT_SERVICE_DISCONNECT");
                        sendBroadcast(intent);
                        finish();
                        dialog.dismiss();
                    });
            builder1.setNegativeButton(
                    "Annulla",
                    (dialog, id) -> dialog.dismiss());
            AlertDialog alert11 = builder1.create();
            alert11.show();
        });
    }

    //CREAZIONE MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The third argument sets display order, so items appear by that value rather than by the
        // order of these calls.
        menu.add(Menu.NONE, MENU_TX, 2, "Trasmetti dati");
        menu.add(Menu.NONE, MENU_RESET, 1, "Reset contatori");
        menu.add(Menu.NONE, MENU_BLUETOOTH_BARCODE, 5, "Associa lettore barcode");
        menu.add(Menu.NONE, MENU_BLUETOOTH_EVOKEY, 6, "Associa evokey");
        // Tracking management is offered only when Utils.nascondiTracking returns false.
        if(!Utils.nascondiTracking(context)) {
            menu.add(Menu.NONE, MENU_TRACKING, 4, "Gestione tracking");
        }
        // Group-leader selection is offered only when that feature is enabled.
        if (new gestioneCapogruppo(context).getEnabled()) {
            menu.add(Menu.NONE, MENU_CAPOGRUPPO, 7, "Selezione capogruppo");
        }
        return true;
    }

    //MENU CLICK LISTENER
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_TX:
                Intent intent = new Intent();
                // Transmission is requested by broadcast; this screen does not send anything
                // itself.
                intent.setAction("it.torrilia.TRASMETTI_BUFFER");
                sendBroadcast(intent);
                return true;
            case MENU_RESET: resetContatori(); return true;
            case MENU_BLUETOOTH_BARCODE: associaScannerBT(); return true;
            case MENU_BLUETOOTH_EVOKEY: associaEvokeyBT(); return true;
            case MENU_TRACKING: gestioneTracking(); return true;
            case MENU_CAPOGRUPPO: new gestioneCapogruppo(context).selezioneCapogruppo(); return true;
            // The toolbar home arrow goes through the same exit confirmation as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //GESTIONE TRACKING DIALOG
    private void gestioneTracking() {
        try {
            handler.post(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Tracking");
                // The prompt depends on the current state: 1 asks to disable, while 0 and the
                // unresolved negative states ask to enable.
                builder.setMessage(tracking_status > 0 ? "Disattivare tracking?" : "Attivare tracking?");
                builder.setPositiveButton("Ok",
                        (dialog, which) -> {
                            // Confirming passes true when tracking is not on. From state 1, for
                            // example, Tracking(false) is called. The state then becomes -1, so
                            // the next GPS broadcast reads the real state and shows a toast.
                            Utils.Tracking(context, tracking_status <= 0);
                            tracking_status = -1;
                            dialog.cancel();
                        });
                builder.setNegativeButton("Annulla", (dialog, which) -> dialog.cancel());
                // Not cancelable, so only Ok or Annulla closes it.
                builder.setCancelable(false);
                builder.create().show();
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * The anchor point for the scan area is kept in preferences as strings, with "0" meaning not
     * set. Returns the distance in metres from the anchor to the current fix, or -1 after storing
     * the current fix as the first anchor.
     */
    private double checkPosizioneInArea() {
        // The anchor coordinates are stored as text and parsed back each time; an unset preference
        // reads as "0".
        double latitudine_attuale = Double.parseDouble(Utils.getStringPreference(context, "latitudine_attuale", "0"));
        double longitudine_attuale = Double.parseDouble(Utils.getStringPreference(context, "longitudine_attuale", "0"));
        double distanza = -1;
        if (longitudine_attuale == 0 && latitudine_attuale == 0) {
            Utils.putStringPreference(context, "longitudine_attuale", "" + lastKnownLocationFix.getLongitude());
            Utils.putStringPreference(context, "latitudine_attuale", "" + lastKnownLocationFix.getLatitude());
        } else {
            float[] results = new float[1];
            // distanceBetween writes the distance in metres into results[0]; only that element is
            // used.
            Location.distanceBetween(latitudine_attuale, longitudine_attuale, lastKnownLocationFix.getLatitude(), lastKnownLocationFix.getLongitude(), results);
            distanza = results[0];
        }
        return distanza;
    }

    private void salvaBarcode(String barcode) {
        // The pattern has no decimals, so formatting rounds the km/h value to a whole number
        // before it is parsed back to an int.
        DecimalFormat df = new DecimalFormat("##0");
        // Speed in m/s times 3.6 gives km/h. For example, 1.5 m/s gives 5.4, shown as 5, which
        // meets the default limit of 5 and rejects the scan; 1.2 m/s gives 4.32, shown as 4, which
        // passes.
        int velocita_scan = Integer.parseInt(df.format(lastKnownLocationFix.getSpeed() * 3.6));
        // The speed check runs before checkBarcode, so a scan refused for speed does not count
        // toward the no-GPS limit.
        if (velocita_scan >= Utils.getIntPreference(context, "evokey_Consegne_Velocita", 5)) {
            Utils.toastShort(context, handler, "SCANSIONE NON PERMESSA! VELOCITA' ECCESSIVA!");
            Utils.playSound(context, handler, R.raw.beep_3);
            return;
        }

        //controllo barcode doppio se abilitato
        if (!checkBarcode(barcode)) {
            // checkBarcode has already given the audio and toast feedback for the rejection.
            return;
        }
        //salva barcode nel buffer delle scansioni
        array_scanner.add(barcode);
        // The buffer keeps at most BUFFER_SIZE entries; once the 10001st barcode arrives, the
        // oldest one is dropped, and later duplicates of it are no longer detected by the
        // in-memory check.
        if (array_scanner.size() > BUFFER_SIZE) {
            array_scanner.remove(0);
        }

        //salva consegna certificata
        databaseHelper.inserisciConsegnaCertificata(barcode, Calendar.getInstance().getTime());

        //crea evento
        tracker(
                11,
                barcode,
                0,
                "",
                lastKnownLocationFix,
                TextUtils.join(",", getListaCommittentiSelezionati()),
                new gestioneCapogruppo(context).getCapogruppo().ID);

        //output grafico
        handler.post(() -> {
            // The last accepted barcode is shown on screen; the update is posted because this
            // method can run from the receiver.
            TextView txt_barcode = findViewById(R.id.txt_barcode);
            txt_barcode.setText(barcode);
        });
        // A save is reported with a toast that includes the barcode; the event itself is created
        // with code 11 and quantity 0, which tracker records as 1.
        Utils.toastShort(context, handler, "Consegna salvata (" + barcode + ")");
    }

    //ACTIVITY RESULT
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Besides the two Bluetooth picker codes, this handles RESULT_TTS for the voice-data
            // check and 999 for a returned photo; any other request code does nothing.
            switch (requestCode) {
                case REQUEST_CONNECT_BARCODE:
                    // A confirmed picker result stores the chosen scanner's address and name, then
                    // opens the connect dialog for it.
                    if (resultCode == RESULT_OK) {
                        String address = data.getExtras().getString(UT_BluetoothDeviceList.EXTRA_DEVICE_ADDRESS);
                        String name = data.getExtras().getString(UT_BluetoothDeviceList.EXTRA_DEVICE_NAME);
                        Utils.getPreference(context).edit().putString("dispositivo_associato", address).apply();
                        Utils.getPreference(context).edit().putString("dispositivo_associato_name", name).apply();

                        connectScannerBT();
                    }
                    break;
                case REQUEST_CONNECT_EVOKEY:
                    // Same flow for the evokey, stored under separate preference keys so both
                    // devices can be remembered at once.
                    if (resultCode == RESULT_OK) {
                        String address = data.getExtras().getString(UT_BluetoothDeviceList.EXTRA_DEVICE_ADDRESS);
                        String name = data.getExtras().getString(UT_BluetoothDeviceList.EXTRA_DEVICE_NAME);
                        Utils.getPreference(context).edit().putString("evokey_associato", address).apply();
                        Utils.getPreference(context).edit().putString("evokey_associato_name", name).apply();
                        connectEvokeyBT();
                    }
                    break;
                case RESULT_TTS:
                    // When voice data is present, a fresh engine is created, and onInit runs again
                    // for it; otherwise the system installer for voice data is opened.
                    if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                        // success, create the TTS instance
                        textToSpeech = new TextToSpeech(this, this);
                    } else {
                        // missing data, install it
                        Intent installIntent = new Intent();
                        installIntent.setAction(
                                TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        startActivity(installIntent);
                    }
                    break;
                case 999:
                    // The pending path is taken and cleared before the result code is checked, so
                    // a cancelled capture does not leave a stale path for the next result.
                    final String final_photo_path = this.lastPhotoPath;
                    this.lastPhotoPath = "";
                    if (resultCode == RESULT_OK) {
                        handler.post(() -> {
                            // An empty path means no photo was pending; a missing one (the screen was
                            // recreated meanwhile) has lost it. Either way nothing is saved.
                            if (final_photo_path != null && !final_photo_path.equals("")) {
                                // A null bitmap means the file could not be loaded; in that case
                                // only memory is freed and nothing is saved.
                                Bitmap bitmap = Utils.rotateAndScalePhoto(context, final_photo_path);
                                if (bitmap != null) {

                                    // When "descrizione_Foto_Chiamata" is set, saving waits for a
                                    // description dialog; cancelling it discards the photo without
                                    // creating an event.
                                    if (Utils.getBooleanPreference(context, "descrizione_Foto_Chiamata")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setTitle("Descrizione foto");
                                        final EditText input = new EditText(context);
                                        input.setHint("Descrizione");
                                        input.setLines(4);
                                        input.setGravity(Gravity.TOP);
                                        builder.setView(input);
                                        builder.setNegativeButton("Annulla",
                                                (dialog, which) -> dialog.dismiss());
                                        builder.setPositiveButton("Ok",
                                                (dialog, which) -> {
                                                    String descrizione_foto = input.getText().toString();
                                                    // SALVO FOTO
                                                    salvaFoto(bitmap, final_photo_path, descrizione_foto);
                                                    // The bitmap is released after saving, and
                                                    // Utils.freeMemory is called to reclaim memory.
                                                    bitmap.recycle();
                                                    Utils.freeMemory(context);
                                                    dialog.dismiss();
                                                });
                                        builder.setCancelable(false);
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    } else {
                                        // SALVO FOTO
                                        salvaFoto(bitmap, final_photo_path, "");
                                        bitmap.recycle();
                                        Utils.freeMemory(context);
                                    }

                                }
                                else {
                                    Utils.freeMemory(context);
                                }
                            }
                        });

                    }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    //UPDATE CAPOGRUPPO
    protected void updateCapogruppoUI(Capogruppo c) {
        try {
            handler.post(() -> {
                TextView txtCapogruppo = findViewById(R.id.txt_capogruppo);
                // Only a positive ID shows the leader's description; zero or negative hides the
                // label.
                if (c.ID > 0) {
                    txtCapogruppo.setVisibility(View.VISIBLE);
                    txtCapogruppo.setText(c.Descrizione);
                } else {
                    txtCapogruppo.setVisibility(View.GONE);
                }
                // Tapping the label reopens leader selection; the selection result comes back
                // through the SET_CAPOGRUPPO broadcast.
                txtCapogruppo.setOnClickListener(view -> new gestioneCapogruppo(context).selezioneCapogruppo());
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    //GESTIONE UPDATE BLUETOOTH
    protected void gestioneBtUpdate(Intent intent) {
        //gestione stato connessione da  servizio
        try {
            // The service reports status codes 1 to 8 under "action", and a missing extra reads as
            // 0, which the default branch ignores. The "Bluetooth_connesso" preference set in each
            // case decides whether a long press on the Bluetooth button connects or disconnects.
            int action = intent.getIntExtra("action", 0);
            String msg = intent.getStringExtra("msg");
            switch (action) {
                // Connecting: marks the device as not connected, shows a non-cancelable spinner
                // with the service's message, and greys the button.
                case 1: { //connessione in corso
                    Utils.getPreference(context).edit().putBoolean("Bluetooth_connesso", false).apply();
                    handler.post(() -> {
                        if (progress_bt == null) {
                            progress_bt = new ProgressDialog(context);
                        }
                        progress_bt.setMessage(msg);
                        progress_bt.setCancelable(false);
                        if (!progress_bt.isShowing()) {
                            progress_bt.show();
                        }
                        findViewById(R.id.btn_bt).setBackgroundResource(R.drawable.btn_generic_new_disabled);
                    });
                }
                break;
                // Connected: closes the spinner, turns the button on and shows the message as a
                // toast.
                case 2: { //connesso
                    Utils.getPreference(context).edit().putBoolean("Bluetooth_connesso", true).apply();
                    handler.post(() -> {
                        if (progress_bt != null) {
                            if (progress_bt.isShowing()) {
                                progress_bt.cancel();
                            }
                        }
                        findViewById(R.id.btn_bt).setBackgroundResource(R.drawable.btn_on_new);
                    });
                    Utils.toastShort(context, handler, msg);
                    // The sentinel broadcast follows connection changes in cases 2 to 5 and the
                    // battery warning in case 7.
                    sendSentinel();
                }
                break;
                // Connection failure: shows the message in a dialog that needs Ok, and sets the
                // button to its off style.
                case 3: {
                    Utils.getPreference(context).edit().putBoolean("Bluetooth_connesso", false).apply();
                    handler.post(() -> {
                        if (progress_bt != null) {
                            if (progress_bt.isShowing()) {
                                progress_bt.cancel();
                            }
                        }
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("Bluetooth");
                        alert.setMessage(msg);
                        alert.setPositiveButton("Ok", (dialogInterface, i) -> dialogInterface.cancel());
                        alert.setCancelable(false);
                        alert.create().show();
                        findViewById(R.id.btn_bt).setBackgroundResource(R.drawable.btn_generic_new_4);
                    });
                    sendSentinel();
                }
                break;
                // Same as the failure case, but the repeating alarm starts first and runs until
                // the dialog's Ok calls disabilitaAllarme.
                case 4: { //con allarme sonoro
                    Utils.getPreference(context).edit().putBoolean("Bluetooth_connesso", false).apply();
                    handler.post(() -> {
                        abilitaAllarme();
                        if (progress_bt != null) {
                            if (progress_bt.isShowing()) {
                                progress_bt.cancel();
                            }
                        }
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("Bluetooth");
                        alert.setCancelable(false);
                        alert.setMessage(msg);
                        alert.setPositiveButton("Ok", (dialogInterface, i) -> {
                            disabilitaAllarme();
                            dialogInterface.cancel();
                        });
                        alert.setCancelable(false);
                        alert.create().show();
                        findViewById(R.id.btn_bt).setBackgroundResource(R.drawable.btn_generic_new_4);
                    });
                    sendSentinel();
                }
                break;
                // Disconnection reported only as a toast, with the button set to its off style.
                case 5: {
                    Utils.getPreference(context).edit().putBoolean("Bluetooth_connesso", false).apply();
                    handler.post(() -> {
                        if (progress_bt != null) {
                            if (progress_bt.isShowing()) {
                                progress_bt.cancel();
                            }
                        }
                        findViewById(R.id.btn_bt).setBackgroundResource(R.drawable.btn_generic_new_4);
                    });
                    Utils.toastShort(context, handler, msg);
                    sendSentinel();
                }
                break;
                // Data received: marks the device connected, refreshes counters and shows the
                // received text in the barcode field.
                case 6: { //dato ricevuto
                    Utils.getPreference(context).edit().putBoolean("Bluetooth_connesso", true).apply();
                    updateContatori();
                    handler.post(() -> {
                        TextView txt_barcode = findViewById(R.id.txt_barcode);
                        txt_barcode.setText(msg);
                    });
                }
                break;
                // Evokey battery warning: the message is shown in the barcode field, and the
                // repeating alarm with a dialog follows only when "evokey_allarme_batteria" is
                // set.
                case 7: { //batteria evokey
                    handler.post(() -> {
                        TextView txt_barcode = findViewById(R.id.txt_barcode);
                        txt_barcode.setText(msg);
                        if (Utils.getBooleanPreference(context, "evokey_allarme_batteria")) {
                            abilitaAllarme();
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                            builder1.setTitle("EVOKEY");
                            builder1.setCancelable(false);
                            builder1.setMessage("ATTENZIONE! Batteria al 25%");
                            builder1.setNegativeButton("Ok", (dialog, id) -> {
                                disabilitaAllarme();
                                dialog.dismiss();
                            });
                            AlertDialog alert11 = builder1.create();
                            alert11.show();
                        }
                    });
                    sendSentinel();
                }
                break;
                // Evokey alarm: plays the alarm once and shows the message with the local time in
                // HH:mm:ss; the connection preference is not changed.
                case 8: { //allarme evokey
                    Utils.playSound(context, handler, R.raw.alarm);
                    handler.post(() -> {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                        builder1.setTitle("ALLARME!");
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                        String sdf_time = sdf.format(System.currentTimeMillis());
                        builder1.setMessage(sdf_time + "\n" + msg);
                        builder1.setCancelable(false);
                        builder1.setNegativeButton("Ok",
                                (dialog, id) -> dialog.dismiss());
                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    });
                }
                break;
                default:
                    break;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void checkContatori() {
        boolean mantieni_contatori = Utils.getBooleanPreference(context, "eventi_mantieni_contatori");
        // Unless counters are kept between sessions, a reset is offered; resetContatori only asks,
        // so nothing is cleared without confirmation.
        if(!mantieni_contatori) {
            resetContatori();
        }
    }

    private void abilitaAllarme() {
        // Any running alarm timer is cancelled first, so repeated calls never stack more than one
        // sound loop.
        if (timer_alarm != null) {
            timer_alarm.purge();
            timer_alarm.cancel();
        }
        timer_alarm = new Timer();
        // Plays the alarm at once (delay 0) and then every 2500 ms until disabilitaAllarme.
        timer_alarm.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        Utils.playSound(context, handler, R.raw.alarm);
                    }
                }, 0, 2500);
    }

    private void disabilitaAllarme() {
        if (timer_alarm != null) {
            timer_alarm.purge();
            timer_alarm.cancel();
        }
        // Clearing the field lets the next abilitaAllarme start from a clean state.
        timer_alarm = null;
    }

    /**
     * Broadcasts "it.torrilia.SENTINEL" with no extras after Bluetooth state changes.
     */
    private void sendSentinel() {
        Intent intent = new Intent();
        intent.setAction("it.torrilia.SENTINEL");
        sendBroadcast(intent);
    }

    //RESET CONTATORI
    private void resetContatori() {
        handler.post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Contatori");
            builder.setMessage("Resettare i contatori delle consegne?");
            builder.setPositiveButton("Ok",
                    (dialog, which) -> {
                        // The database reset runs only after confirmation, followed by a counter
                        // refresh.
                        databaseHelper.resetCounterConsegne();
                        updateContatori();
                        dialog.dismiss();
                    });
            builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
            builder.create().show();
        });
    }

    //UPDATE CONTATORI
    protected void updateContatori() {
        // Skipping while the screen is off avoids database queries nobody can see; onResume
        // refreshes once the screen is back.
        if (!powerManager.isScreenOn()) {
            return;
        }
        new Thread("updateContatori") {
            @Override
            public void run() {
                try {
                    // Each counter is queried with argument 0 and argument 1, and the label shows
                    // them as "first/second", for example "120/15". The queries run on this worker
                    // thread.
                    int consegnate_tot = databaseHelper.getNumeroConsegne(0);
                    int tracking_tot = databaseHelper.getNumeroCoordinateTracking(0);
                    int foto_tot = databaseHelper.getNumeroFotoEventi(0);

                    int consegnate_day = databaseHelper.getNumeroConsegne(1);
                    int tracking_day = databaseHelper.getNumeroCoordinateTracking(1);
                    int foto_day = databaseHelper.getNumeroFotoEventi(1);

                    // Views are updated through the main-thread handler because this code runs on
                    // a worker thread.
                    handler.post(() -> {
                        ((TextView) findViewById(R.id.txt_consegne)).setText(String.format(Locale.getDefault(), "%s/%s", consegnate_tot, consegnate_day));
                        ((TextView) findViewById(R.id.txt_tracking)).setText(String.format(Locale.getDefault(), "%s/%s", tracking_tot, tracking_day));
                        ((TextView) findViewById(R.id.txt_foto)).setText(String.format(Locale.getDefault(), "%s/%s", foto_tot, foto_day));

                        // Per-client totals are refreshed only when the fragment tagged "f0" is an
                        // InsegneFragment with an adapter; otherwise only the three labels change.
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + 0);
                        if (!(fragment instanceof InsegneFragment)) return;
                        CustomAdapterCommittentiMain adapter = ((InsegneFragment) fragment).getAdapter();
                        if(adapter == null) return;
                        ArrayList<Committente> array_committenti = adapter.getArray();
                        // Only selected clients get a fresh daily count, and that query runs here
                        // on the main thread; unselected entries keep their previous value.
                        for (int i = 0; i < array_committenti.size(); i++) {
                            if(array_committenti.get(i).Selezionato) {
                                int tot = databaseHelper.getConsegneGiornoCommittente(array_committenti.get(i).ID);
                                array_committenti.get(i).Consegne = tot;
                            }
                        }
                        adapter.setArray(array_committenti);
                    });
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        }.start();
    }

    //UPDATE LOCATION
    protected void updateLocation() {
        handler.post(() -> {
            // A null fix leaves every view unchanged.
            if (lastKnownLocationFix != null) {
                TextView txt_coordinate = findViewById(R.id.txt_coordinate);
                // Five decimal places; commas are replaced because DecimalFormat follows the
                // default locale, which may use a comma as the decimal separator.
                DecimalFormat df = new DecimalFormat("###.00000");
                DecimalFormat df2 = new DecimalFormat("##0");
                String lat = df.format(lastKnownLocationFix.getLatitude()).replace(",", ".");
                String lng = df.format(lastKnownLocationFix.getLongitude()).replace(",", ".");
                String spe = df2.format(lastKnownLocationFix.getSpeed() * 3.6);
                txt_coordinate.setText(lat + " - " + lng + "      " + spe + "km/h");

                TextView txt_gps = findViewById(R.id.txt_gps);
                TextView txt_prec = findViewById(R.id.txt_prec);

                // Any provider other than "gps" is labelled [GSM].
                String tipo_loc = "[GPS]";
                if (!lastKnownLocationFix.getProvider().equals("gps")) {
                    tipo_loc = "[GSM]";
                }

                // More than TIMER_START_NO_GPS seconds without signal turns on no-GPS mode and
                // shows how long the signal has been lost.
                if (time_invalid > TIMER_START_NO_GPS) {
                    start_scan_with_no_gps = true;
                    txt_gps.setText(tipo_loc + " segnale perso da " + time_invalid + " sec");
                    txt_gps.setTextColor(getResources().getColor(R.color.viola_scuro));
                    txt_prec.setTextColor(getResources().getColor(R.color.viola_scuro));
                } else {
                    // A good signal ends no-GPS mode and clears its scan counter, so
                    // checkBarcode's limit starts again from zero next time.
                    start_scan_with_no_gps = false;
                    scan_with_gps_off_counter = 0;
                    // Accuracy above 40 m is low, 16 m or less is high, and anything in between is
                    // medium; for example, 25 m shows PRECISIONE MEDIA in orange.
                    if (lastKnownLocationFix.getAccuracy() > 40) {
                        txt_gps.setText(tipo_loc + " PRECISIONE BASSA");
                        txt_gps.setTextColor(getResources().getColor(R.color.blu_scuro));
                        txt_prec.setTextColor(getResources().getColor(R.color.blu_scuro));
                    } else if (lastKnownLocationFix.getAccuracy() <= 16) {
                        txt_gps.setText(tipo_loc + " PRECISIONE ALTA");
                        txt_gps.setTextColor(getResources().getColor(R.color.verde_scuro));
                        txt_prec.setTextColor(getResources().getColor(R.color.verde_scuro));
                    } else {
                        txt_gps.setText(tipo_loc + " PRECISIONE MEDIA");
                        txt_gps.setTextColor(getResources().getColor(R.color.arancione));
                        txt_prec.setTextColor(getResources().getColor(R.color.arancione));
                    }
                    // The camera scanner is restarted only while the signal is good, the service
                    // is not running and the user has not switched it off by hand.
                    if (!CameraXService.StartedService && !manuallyStoppedService) {
                        findViewById(R.id.btn_qr).setBackgroundResource(R.drawable.btn_on_new);
                        TestCamera = new CameraScanner(context, "Barcode Scanning", new int[]{256, 16}, true);
                        TestCamera.startCameraService();
                    }
                }
                // Accuracy is truncated to whole metres for display.
                txt_prec.setText((int) lastKnownLocationFix.getAccuracy() + "m");
            }
        });
    }

    private void gestionePulsanti() {
        try {
            // Each button follows the same pattern: a short press only explains what it does, and
            // a long press acts.
            ImageButton btn_camera = findViewById(R.id.btn_qr);
            btn_camera.setOnClickListener(view
                    -> Utils.toastShort(context, handler,"Tieni premuto per attivare o disattivare la scansione QR Code"));
            btn_camera.setOnLongClickListener(view -> {
                // Camera scanning needs a fix, and on Android M and later it also needs the camera
                // permission; when the permission request is still pending, nothing else happens.
                if (lastKnownLocationFix != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        //CAMERA PERMISSION
                        boolean can_go = PermissionsRequestManager.requestPermission(context, new String[]{Manifest.permission.CAMERA}, new Handler(Looper.getMainLooper()), 2, context.getString(R.string.request_camera_msg), context.getString(R.string.request_camera_title), R.drawable.ic_camera_blu);
                        if (can_go) {
                            // The long press toggles the service using the static StartedService
                            // flag. manuallyStoppedService records the user's choice so
                            // updateLocation respects it.
                            if (!CameraXService.StartedService) {
                                findViewById(R.id.btn_qr).setBackgroundResource(R.drawable.btn_on_new);
                                TestCamera = new CameraScanner(context, "Barcode Scanning", new int[]{256, 16}, true);
                                TestCamera.startCameraService();
                                manuallyStoppedService = false;
                            } else {
                                manuallyStoppedService = true;
                                findViewById(R.id.btn_qr).setBackgroundResource(R.drawable.btn_generic_new_4);
                                TestCamera.stopForegroundService();
                            }
                        }
                    } else {
                        Utils.toastShort(context, handler, "La tua versione di Android non supporta questa funzionalità");
                    }
                } else {
                    Utils.toastShort(context, handler, "Segnale GPS non valido");
                }
                return true;
            });
            // With "consegne_lettore_qr" off, the button is hidden, but its listeners stay
            // attached.
            if (!Utils.getBooleanPreference(context, "consegne_lettore_qr")) {
                btn_camera.setVisibility(View.GONE);
            }

            //BT PULSANTE
            ImageButton btn_bt = findViewById(R.id.btn_bt);
            btn_bt.setOnClickListener(view
                    -> Utils.toastShort(context, handler,"Tieni premuto per attivare o disattivare l'associazione Bluetooth"));
            btn_bt.setOnLongClickListener(view -> {
				// The stored connection flag decides the action: a connected device is offered for
				// disconnection, otherwise connection starts.
				if (Utils.getPreference(context).getBoolean("Bluetooth_connesso", false)) {
					disconnectBluetooth();
				} else {
					connectBluetooth();
				}
                return true;
            });

            //FOTO PULSANTE
            ImageButton btn_photo = findViewById(R.id.btn_photo);
            btn_photo.setOnClickListener(view
                    -> Utils.toastShort(context, handler,"Tieni premuto per accedere alla galleria foto"));
            btn_photo.setOnLongClickListener(view -> {
                // A photo is allowed only with a fix, because the photo event needs a location.
                if (lastKnownLocationFix != null) {
                    Foto();
                } else {
                    Utils.toastShort(context, handler, "Segnale GPS non valido");
                }
                return true;
            });

            //WAYPOINT
            ImageButton btn_waypoint = findViewById(R.id.btn_waypoint);
            // The waypoint button appears only when "sezione_consegna_euristica" is set.
            if(!Utils.getBooleanPreference(context,"sezione_consegna_euristica")) {
                btn_waypoint.setVisibility(View.GONE);
            } else {
                btn_waypoint.setOnClickListener(view
                    -> Utils.toastShort(context, handler,"Tieni premuto per accedere alla consegna WayPoint"));
                btn_waypoint.setOnLongClickListener(view -> {

                    if(lastKnownLocationFix == null) {
                        Utils.toastShort(context, handler, "In attesa di segnale GPS valido...");
                        return true;
                    } else {
                        // The waypoint screen receives the selected clients under "array" only
                        // when the client fragment and its adapter exist; otherwise it opens
                        // without them.
                        Intent intent = new Intent(context, ConsegneWaypoint.class);
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + 0);
                        if (fragment instanceof InsegneFragment) {
                            CustomAdapterCommittentiMain adapter = ((InsegneFragment) fragment).getAdapter();
                            if(adapter != null) {
                                intent.putExtra("array", adapter.getSelected());
                            }
                        }
                        startActivity(intent);
                        return true;
                    }

                });
            }

            //INSEGNA PULSANTE
            ImageButton btn_insegna = findViewById(R.id.btn_insegna);
            btn_insegna.setOnClickListener(view
                    -> Utils.toastShort(context, handler,"Tieni premuto per aprire la selezione dei committenti"));
            btn_insegna.setOnLongClickListener(view -> {
                // Opens client selection with active clients only; the dialog offers a switch to
                // all clients.
                selezioneCommittenti(true);
                return true;
            });

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    protected void disconnectBluetooth() {
        handler.post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Dispositivo Bluetooth");
            builder.setMessage("Disconnettere il dispositivo bluetooth?");
            builder.setCancelable(true);
            builder.setPositiveButton("Disconnetti",
                    (dialog, id) -> {
                        Intent intent = new Intent();
                        // Only broadcasts the request; the service's status broadcast then updates
                        // the button and the "Bluetooth_connesso" preference.
                        intent.setAction("it.torrilia.evotracker_gps.BT_SERVICE_DISCONNECT");
                        sendBroadcast(intent);
                        dialog.dismiss();
                    });
            builder.setNegativeButton("Annulla", (dialog, id) -> dialog.dismiss());
            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    protected void connectBluetooth() {
        try {
            String scanner_address = Utils.getPreference(context).getString("dispositivo_associato", "");
            String evokey_address = Utils.getPreference(context).getString("evokey_associato", "");
            // With both devices remembered, the user picks which one to connect; with neither, the
            // user picks which one to pair; with exactly one, its connect dialog opens directly.
            if (!scanner_address.equals("") && !evokey_address.equals("")) {
                //se ci sono entrambi
                handler.post(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Dispositivo Bluetooth");
                    builder.setMessage("Ci sono 2 dispositivi bluetooth associati. Quale vuoi connettere?");
                    builder.setCancelable(true);
                    builder.setPositiveButton("BARCODE",
                            (dialog, id) -> {
                                connectScannerBT();
                                dialog.dismiss();
                            });
                    builder.setNeutralButton("EVOKEY",
                            (dialog, id) -> {
                                connectEvokeyBT();
                                dialog.dismiss();
                            });
                    builder.setNegativeButton("Annulla", (dialog, id) -> dialog.dismiss());
                    AlertDialog alert = builder.create();
                    alert.show();
                });
            } else if (scanner_address.equals("") && evokey_address.equals("")) {
                //se non ci sono nessuno dei due
                handler.post(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Dispositivo Bluetooth");
                    builder.setMessage("Non ci sono dispositivi bluetooth associati. Vuoi associarne uno?");
                    builder.setCancelable(true);
                    builder.setPositiveButton("BARCODE",
                            (dialog, id) -> {
                                associaScannerBT();
                                dialog.dismiss();
                            });
                    builder.setNeutralButton("EVOKEY",
                            (dialog, id) -> {
                                associaEvokeyBT();
                                dialog.dismiss();
                            });
                    builder.setNegativeButton("Annulla", (dialog, id) -> dialog.dismiss());
                    AlertDialog alert = builder.create();
                    alert.show();
                });
            } else {
                //se ce n'è uno solo
                if (!scanner_address.equals("")) {
                    connectScannerBT();
                } else {
                    connectEvokeyBT();
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void connectScannerBT() {
        handler.post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("BARCODE");
            // The confirmation shows the stored name and address, which are empty strings if
            // nothing was stored.
            builder.setMessage(Utils.getPreference(context).getString("dispositivo_associato_name", "") + "\n" + Utils.getPreference(context).getString("dispositivo_associato", "") + "\n\nConnettere?");
            builder.setCancelable(true);
            builder.setPositiveButton("Connetti",
                    (dialog, id) -> {
                        Intent intent = new Intent(context, Consegne_Bluetooth_Service.class);
                        intent.putExtra("device_mac", Utils.getPreference(context).getString("dispositivo_associato", ""));
                        intent.putExtra("device_name", Utils.getPreference(context).getString("dispositivo_associato_name", ""));
                        // Device type 1 marks a scanner for the service; the selected client IDs
                        // travel with the intent.
                        intent.putExtra("device_type", 1); //tipo scanner
                        intent.putExtra("committenti", getListaCommittentiSelezionati());
                        startService(intent);
                        dialog.dismiss();
                    });
            builder.setNeutralButton("Connetti altro",
                    (dialog, id) -> {
                        associaScannerBT();
                        dialog.dismiss();
                    });
            builder.setNegativeButton("Annulla", (dialog, id) -> dialog.dismiss());
            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    private void connectEvokeyBT() {
        handler.post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("EVOKEY");
            builder.setMessage(Utils.getPreference(context).getString("evokey_associato_name", "") + "\n" + Utils.getPreference(context).getString("evokey_associato", "") + "\n\nConnettere?");
            builder.setCancelable(true);
            builder.setPositiveButton("Connetti",
                    (dialog, id) -> {
                        Intent intent = new Intent(context, Consegne_Bluetooth_Service.class);
                        intent.putExtra("device_mac", Utils.getPreference(context).getString("evokey_associato", ""));
                        intent.putExtra("device_name", Utils.getPreference(context).getString("evokey_associato_name", ""));
                        // Device type 2 marks an evokey; otherwise the flow matches
                        // connectScannerBT.
                        intent.putExtra("device_type", 2); //tipo evokey
                        intent.putExtra("committenti", getListaCommittentiSelezionati());
                        startService(intent);
                        dialog.dismiss();
                    });
            builder.setNeutralButton("Connetti altro",
                    (dialog, id) -> {
                        associaEvokeyBT();
                        dialog.dismiss();
                    });
            builder.setNegativeButton("Annulla", (dialog, id) -> dialog.dismiss());
            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    private void associaScannerBT() {
        // The picker's result comes back to onActivityResult with REQUEST_CONNECT_BARCODE, where
        // the address is stored and the connect dialog opens.
        Intent serverIntent = new Intent(getApplicationContext(), UT_BluetoothDeviceList.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_BARCODE);
    }

    private void associaEvokeyBT() {
        Intent serverIntent = new Intent(getApplicationContext(), UT_BluetoothDeviceList.class);
        // Same picker, but its result is stored as the evokey.
        startActivityForResult(serverIntent, REQUEST_CONNECT_EVOKEY);
    }

    /**
     * Builds the event payload barcode&qty@description^ and appends clients¶ and leader> only when
     * present. For example, barcode "ABC", qty 0, empty description, clients "3,7" and leader 0
     * give "ABC&1@^3,7¶".
     */
    public void tracker(int event, String barcode, int qta, String descrizione,
                        Location loc, String committenti, int capogruppo) {

        // Without a location nothing is saved and counters are not refreshed, and the caller gets
        // no sign of it.
        if (loc == null) {
            return;
        }

        try {
            //elaborazione informazioni
            String stringa = "";
            stringa += barcode + "&";
            // A quantity of 0 is recorded as 1; other values, negative ones included, pass through
            // unchanged.
            if (qta == 0) {
                qta = 1;
            }
            stringa += qta + "@" + descrizione + "^";
            if (!committenti.equals("")) {
                stringa += committenti + "¶";
            }
            if (capogruppo > 0) {
                stringa += capogruppo + ">";
            }
            String foto_ogg = "";

            // Saved with the current no-signal time, an empty photo field and the
            // "consegne_key_uuid" key.
            Utils.saveTrack(context, event, loc, time_invalid, stringa, foto_ogg, "consegne_key_uuid");

            // The counter refresh is queued on the main handler instead of called directly, since
            // tracker can run from dialogs and receivers.
            handler.obtainMessage(UPDATE_CONTATORI, 0, 0).sendToTarget();

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    protected void Foto() {
        // The returned path is kept until onActivityResult handles request 999.
        lastPhotoPath = Utils.scattaFoto(context);
    }

    private void salvaFoto(Bitmap bitmap, String path, String descrizione_foto) {
        try {
            // GET DATI FOTO
            String nomefoto = Uri.parse(path).getLastPathSegment();
            String pulito = nomefoto.replace("-", "");

            // CREO TRACK EVENTO FOTO
            ArrayList<Integer> array_temp_committenti_id = getListaCommittentiSelezionati();

            // Photo events use code 10 with quantity 1 and the optional description, and are
            // tagged like scans with clients and leader.
            tracker(
                    10,
                    pulito,
                    1,
                    descrizione_foto,
                    lastKnownLocationFix,
                    TextUtils.join(",", array_temp_committenti_id),
                    new gestioneCapogruppo(context).getCapogruppo().ID);

            // CREO IMMAGINE DA SALVARE
            String data = "*%*" + pulito + "*#*";
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Compressed at JPEG quality 100 into memory, so the whole image is held as a byte
            // array before insertion.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            bitmap.recycle();

            // SALVO FOTO CREATA
            databaseHelper.inserisciFoto(data, byteArray);

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void selezioneCommittenti(boolean visualizza_attivi) {
        try {
            // The web call runs on this worker thread, and every dialog step is posted to the main
            // handler.
            new Thread("selezioneCommittenti") {
                ArrayList<Committente> array_temp = new ArrayList<>();
                ProgressDialog progress;
                AlertDialog.Builder builder;
                Dialog dialog;

                @Override
                public void run() {
                    try {
                        // The spinner is created by a posted task; the cancel in finally is posted
                        // later to the same looper, so it runs after the spinner exists.
                        handler.post(() -> progress = ProgressDialog.show(context, "", "Caricamento..."));

                        // visualizza_attivi decides whether only active clients or all clients are
                        // requested.
                        array_temp = new EvoWebService(context).COMMITTENTI_GET(visualizza_attivi);

                        if (array_temp.size() > 0) {
                            handler.post(() -> {
                                LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                                if(inflater == null) { return; }
                                View v = inflater.inflate(R.layout.list_generic_new, null);
                                final ListView listView = v.findViewById(R.id.listview);
                                listView.setAdapter(new CustomAdapters.CustomAdapterCommittenti(context, R.layout.list_committenti_item, array_temp));

                                builder = new AlertDialog.Builder(context);
                                builder.setTitle("Insegne");
                                builder.setPositiveButton("Ok", (dialog, which) -> {
                                    // The selected clients have their Selezionato flags cleared
                                    // before being handed to the fragment list.
                                    array_committenti = ((CustomAdapters.CustomAdapterCommittenti) listView.getAdapter()).getSelected();
                                    for (int j = 0; j < array_committenti.size(); j++) {
                                        array_committenti.get(j).Selezionato = false;
                                    }
                                    aggiornaListaCommittenti(array_committenti);
                                    dialog.dismiss();
                                });
                                // "Visualizza tutti" appears only in the active-only view and
                                // reopens the selection with all clients.
                                if(visualizza_attivi) {
                                    builder.setNeutralButton("Visualizza tutti", (dialog, id) -> {
                                        selezioneCommittenti(false);
                                        dialog.dismiss();
                                    });
                                }
                                builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
                                builder.setView(v);
                                dialog = builder.create();
                                dialog.show();
                            });
                        } else {
                            // An empty result gives only a toast, and the current client list is
                            // left unchanged.
                            handler.post(() -> Utils.toastShort(context, handler, "Nessun risultato trovato"));
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    } finally {
                        handler.post(() -> progress.cancel());
                    }
                }
            }.start();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void aggiornaListaCommittenti(ArrayList<Committente> array_committenti) {
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + 0);
            // Without an InsegneFragment at tag "f0" the selection is dropped; otherwise the
            // fragment list is replaced, the adapter sends its update and counters refresh.
            if (!(fragment instanceof InsegneFragment)) return;
            ((InsegneFragment) fragment).updateList(context, array_committenti);
            CustomAdapterCommittentiMain adapter = ((InsegneFragment) fragment).getAdapter();
            if(adapter == null) return;
            adapter.sendUpdateCommittenti();
            updateContatori();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private ArrayList<Integer> getListaCommittentiSelezionati() {
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + 0);
            // Returns an empty list when no client fragment or adapter exists, so events then
            // carry no clients and tracker leaves out the clients¶ part.
            if (!(fragment instanceof InsegneFragment)) return new ArrayList<>();
            if(((InsegneFragment) fragment).getAdapter() == null) return new ArrayList<>();
            return ((InsegneFragment) fragment).getAdapter().getIdSelected();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            return new ArrayList<>();
        }
    }

    //TEXT TO SPEECH ON INIT (SINTESI VOCALE)
    @Override
    public void onInit(int status) {
        // Any status other than ERROR counts as ready.
        ttsStatusOk = status != TextToSpeech.ERROR;
        if (ttsStatusOk) {
            // The language is set only on a successful start, and this runs again for each engine
            // created after the voice-data check.
            textToSpeech.setLanguage(Locale.ITALIAN);
        }
    }

}
