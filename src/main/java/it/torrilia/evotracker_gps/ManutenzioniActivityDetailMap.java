/*
 * Shows the articles of a maintenance call as clustered markers on a map and lets the user act on
 * each one. onCreate reads the article list and the call from the starting Intent, binds three
 * toggles to shared preferences, registers a GPS broadcast receiver and, once the map is ready,
 * draws the articles with articoliToMap. Tapping a marker goes through clusterItemInfobox, which
 * may check the distance against an action radius, and then gestisciAzioneArticolo, whose actions
 * mostly end by calling getArticoliChiamata to reload the list and redraw it. The latest fix in
 * lastKnownLocationFix is shared by the distance check, position updates and photo tracking, and a
 * photo passes from fotoArticolo to onActivityResult through lastPhotoPath and lastPhotoArticolo.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.Chiamata;
import it.torrilia.type.EvoCluster;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Map and dialog work is posted to handler so it runs on the main thread, while reloads and photo
 * processing run on their own threads and come back through handler or runOnUiThread.
 */
public class ManutenzioniActivityDetailMap extends FragmentActivity {
    /**
     * Built in the constructor so the same instance exists for registration in onCreate and for
     * unregistration in onDestroy.
     */
    private final BroadcastReceiver receiver;

    private GoogleMap map;
    /**
     * Filled only by the GPS broadcast and null until the first one arrives; clusterItemInfobox
     * then asks the user to wait, and onActivityResult builds a zeroed Location in its place.
     */
    private Location lastKnownLocationFix;
    private ToggleButton toggle_utente;
    private ToggleButton toggle_orientamento;
    private ToggleButton toggle_articoli;
    private Chiamata g_chiamata;
    private Context context;
    /**
     * Starts as the Intent's "array" extra and is later replaced as a whole by getArticoliChiamata
     * on a worker thread; articoliToMap reads whatever list is current when it runs.
     */
    private ArrayList<Articolo_Chiamata> g_array = new ArrayList<>();
    /**
     * Read from the "offline" extra; it picks the shorter action lists and is passed on to every
     * Manutenzioni call.
     */
    private boolean OFFLINE_MODE = false;
    /**
     * Copied from each GPS broadcast and handed to Utils.saveTrack by tracker, so a photo point
     * records the value of the latest broadcast.
     */
    private int time_invalid = 0;
    /**
     * Set by fotoArticolo and cleared by onActivityResult as soon as it is read, so each camera
     * result uses the path at most once.
     */
    private String lastPhotoPath = "";
    /**
     * Article the pending photo belongs to; it is used when the photo is linked to the call
     * through Utils.chiamateSetFoto.
     */
    private Articolo_Chiamata lastPhotoArticolo = null;
    /**
     * The same id is used when the menu item is added and when onOptionsItemSelected picks it.
     */
    final int MENU_MAP = 3;
    private ClusterManager<EvoCluster> mClusterManager;
    /**
     * IDs of the articles first received; every reload sends this same set, so the scope stays
     * fixed even after g_array is replaced.
     */
    private ArrayList<Integer> g_array_id_manutenzioni = new ArrayList<>();
    /**
     * Compared in metres with Location.distanceTo; a value of 0 or less turns the distance check
     * off.
     */
    private int g_raggio_azione = 0;
    /**
     * Created in onCreate and stopped in onDestroy.
     */
    private LocationActionBar locationActionBar;

    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted here
     * runs on that thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                int what = msg.what;
            } catch (Exception ignored) {
            }
        }
    };


    /**
     * Only the receiver is set up here; registration waits until onCreate.
     */
    public ManutenzioniActivityDetailMap() {
        // Messaggi che provengono dal servizio gps
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Only "it.torrilia.GPS" is handled. It keeps the latest fix, and time_invalid
                    // falls back to 0 when the extra is missing.
                    if (intent.getAction().equalsIgnoreCase("it.torrilia.GPS")) {
                        lastKnownLocationFix = intent.getParcelableExtra("locationFix");
                        time_invalid = intent.getIntExtra("time_invalid",0);
                    }
                } catch (Exception e) {
                    // Failures while reading the broadcast are handed to the shared exception
                    // handler and the previous fix is kept.
                    Utils.gestioneEccezioni(context, e);
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: the theme is set before setContentView so the layout is
        // inflated with it, and the views exist before the toggles are looked up.
        super.onCreate(savedInstanceState);

        try {
            setTheme(Global.THEME);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.manutenzioni_plan_map);

            context = this;

            // The action bar title is the custom label of "sezione_manutenzioni", or
            // "Manutenzioni" when no custom label is stored.
            locationActionBar = new LocationActionBar(context, DatabaseHelper.getInstance(context).getCustomSezione("sezione_manutenzioni", "Manutenzioni"));

            // Without the "array" extra the method returns here, so no toggles, receiver or map
            // callback are set up; the action bar above is already built for onDestroy to stop.
            g_array = (ArrayList<Articolo_Chiamata>) getIntent().getSerializableExtra("array");
            if (g_array == null)
                return;

            // popolo l'array che contiene i soli record da scaricare
            for (int i = 0; i <  g_array.size();i++)
                g_array_id_manutenzioni.add(g_array.get(i).ID);

            // chiamata
            g_chiamata = (Chiamata) getIntent().getSerializableExtra("chiamata");

            // Raggio di azione
            g_raggio_azione = Utils.getIntPreference(context,"manutenzioni_raggio_azioni_mappa");

            // Each toggle is restored with setChecked before its listener is attached, so
            // restoring the saved state writes no preference and does not redraw.
            toggle_utente = findViewById(R.id.toggle_utente);
            toggle_utente.setChecked(Utils.getBooleanPreference(context,"manutenzioni_map_center_utente"));
            toggle_utente.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Centring on the user and centring on the articles exclude each other. If
                    // articles-centring is on and the user checks this toggle, the articles toggle
                    // is unchecked, its listener stores false and posts a redraw, and that redraw
                    // then keeps the current camera because its preference is already false.
                    if (isChecked)
                        toggle_articoli.setChecked(false);

                    Utils.putBooleanPreference(context,"manutenzioni_map_center_utente",isChecked);
                }
            });

            toggle_orientamento = findViewById(R.id.toggle_orientamento);
            // Only the my-location listener reads this preference, so a change applies from the
            // next location update.
            toggle_orientamento.setChecked(Utils.getBooleanPreference(context,"manutenzioni_map_center_rotazione"));
            toggle_orientamento.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Utils.putBooleanPreference(context,"manutenzioni_map_center_rotazione",isChecked);
                }
            });

            toggle_articoli = findViewById(R.id.toggle_articoli);
            toggle_articoli.setChecked(Utils.getBooleanPreference(context,"manutenzioni_map_center_articoli"));
            toggle_articoli.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Same mutual exclusion as the user toggle, in the other direction.
                    if (isChecked)
                        toggle_utente.setChecked(false);

                    Utils.putBooleanPreference(context,"manutenzioni_map_center_articoli",isChecked);

                    // Rebuilds all markers; the camera fits the articles only if the preference
                    // just stored is true.
                    articoliToMap(true);
                }
            });

            // Read before the receiver is registered and before the map is drawn, since both the
            // action menus and the reloads depend on it.
            OFFLINE_MODE = getIntent().getBooleanExtra("offline",false);

            // register the broadcast receiver
            ContextCompat.registerReceiver(this, this.receiver, new IntentFilter("it.torrilia.GPS"), ContextCompat.RECEIVER_NOT_EXPORTED);

            // check play services
            int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
            // When Play services are not available the error dialog is shown with request code 10
            // and the map is never requested, so map stays null.
            if (code != ConnectionResult.SUCCESS)
                GooglePlayServicesUtil.getErrorDialog(code, this, 10).show();
            else
                handler.post(() -> {
                    // Try to obtain the map from the SupportMapFragment.
                    SupportMapFragment mFragElement = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                    // map is assigned only inside this callback, and articoliToMap reads it, so
                    // the first drawing is started from here.
                    mFragElement.getMapAsync(gMap -> {
                        map = gMap;

                        map.setMyLocationEnabled(true);
                        // The map type comes from "manu_map_mode", hybrid when unset;
                        // changeMapMode writes the same key.
                        map.setMapType(Utils.getPreference(context).getInt("manu_map_mode", GoogleMap.MAP_TYPE_HYBRID));
                        // The preferences are read again on each location update, so toggling them
                        // takes effect without registering a new listener.
                        map.setOnMyLocationChangeListener(location -> {
                            if (Utils.getBooleanPreference(context, "manutenzioni_map_center_utente")) {
                                float azimuth = 0.0f;
                                float tilt = 0.0f;

                                // centra la mappa sulla posizione
                                if (Utils.getBooleanPreference(context, "manutenzioni_map_center_rotazione")) {
                                    // With rotation on, the camera is tilted 30 degrees and turned
                                    // to the travel bearing; a fix without a bearing gives 0,
                                    // which is north up.
                                    tilt = 30.0f;
                                    azimuth = location.hasBearing() ? location.getBearing() : 0.0f;
                                }

                                LatLng latlon = new LatLng(location.getLatitude(), location.getLongitude());
                                // Zoom 20 is a close street-level view; the move is animated over
                                // 200 ms.
                                CameraPosition cameraPosition = new CameraPosition(latlon, 20.0f, tilt, azimuth);
                                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 200, null);
                            }
                        });
                        // First drawing, asking to fit the articles; the preference still decides
                        // whether the camera moves.
                        articoliToMap(true);
                    });
                });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered and the action bar stopped when the activity goes away.
        super.onDestroy();

        if (this.receiver != null)
            try {
                // When onCreate returned early the receiver was never registered, and
                // unregisterReceiver then throws IllegalArgumentException, which is ignored.
                unregisterReceiver(this.receiver);
            } catch (IllegalArgumentException ignored) {
            }

        locationActionBar.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The only menu entry; its id MENU_MAP is matched in onOptionsItemSelected.
        menu.add(Menu.NONE, MENU_MAP, 3, "Tipo mappa").setIcon(android.R.drawable.ic_menu_mapmode);
        return true;
    }

    //cambia stato mappa
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other id goes to the default handling.
        switch (item.getItemId()) {
            case MENU_MAP:
                changeMapMode();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cambia lo stato di visualizzazione della mappa
     */
    private void changeMapMode() {
        // The dialog is built and shown from the handler, so it runs on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Tipo mappa")
                            .setItems(R.array.map_type_str, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The map_type array runs parallel to the map_type_str labels:
                                    // picking the label at index which parses the value at the
                                    // same index. The value is stored for later sessions and
                                    // applied at once only if the map is already there.
                                    int map_type_int = Integer.parseInt(getResources().getStringArray(R.array.map_type)[which]);
                                    Utils.getPreference(context)
                                            .edit()
                                            .putInt("manu_map_mode", map_type_int)
                                            .apply();
                                    if (map != null)
                                        map.setMapType(map_type_int);
                                }
                            });
                    builder.create().show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        });
    }


    /**
     * Carica gli articoli della chiamata nella mappa
     *
     * @param centra_mappa <code>true<code> se la mappa si deve centrare sull'array degli articoli caricati
     */
    private void articoliToMap(final boolean centra_mappa) {
        // Each call clears the map and builds a new ClusterManager, renderer and listeners. The
        // bounds builder and has_points are fields of this Runnable, so they start empty on every
        // call.
        handler.post(new Runnable() {
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            boolean has_points = false;
            String message_error = "";

            public void run() {
                try {
                    // Keeps the list current when the Runnable runs, so a reload that replaces
                    // g_array from another thread does not change the loop below.
                    ArrayList<Articolo_Chiamata> local = g_array;

                    // A fresh manager on every redraw drops all earlier cluster items, so only the
                    // current list is shown.
                    mClusterManager = new ClusterManager<>(context, map);
                    mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<EvoCluster>() {
                        @Override
                        public boolean onClusterClick(Cluster<EvoCluster> cluster) {
                            clusterInfobox(cluster);
                            // Returning false leaves the click unconsumed, so the clustering
                            // library's default handling still runs.
                            return false;
                        }
                    });
                    mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<EvoCluster>() {
                        @Override
                        public boolean onClusterItemClick(EvoCluster evoCluster) {
                            clusterItemInfobox(evoCluster);
                            return false;
                        }
                    });

                    // The renderer picks each marker icon from the article's Stato.
                    mClusterManager.setRenderer(new ClusterRenderer(context, map, mClusterManager));

                    // Camera idle and marker click events are routed to the manager, so it
                    // re-clusters after zoom changes and forwards clicks to the two listeners
                    // above.
                    map.setOnCameraIdleListener(mClusterManager);
                    map.setOnMarkerClickListener(mClusterManager);
                    // Removes every marker on the map, including a drag marker added by
                    // aggiornaPosizioneMappa.
                    map.clear();

                    for (Articolo_Chiamata el : local) {
                        // A coordinate that is NaN or exactly 0 counts as missing. For example, an
                        // article at latitude 0.0 and longitude 12.5 gets no marker, and its
                        // Matricola goes into message_error.
                        if (!Double.isNaN(el.Latitudine) && el.Latitudine != 0 && !Double.isNaN(el.Longitudine) && el.Longitudine != 0) {
                            EvoCluster element = new EvoCluster(el.Latitudine, el.Longitudine, el);
                            mClusterManager.addItem(element);
                            // The bounds grow to cover every article that has a marker.
                            builder.include(element.getPosition());
                            has_points = true;
                        } else
                            message_error += el.Matricola + " senza coordinate\n";
                    }

                    // Centres on the articles when asked to, or when there is only one article,
                    // and only while the "manutenzioni_map_center_articoli" preference is on.
                    // LatLngBounds.Builder.build() needs at least one included point, so this path
                    // is taken only when at least one article has coordinates.
                    if ((centra_mappa || local.size() == 1) && has_points && Utils.getBooleanPreference(context, "manutenzioni_map_center_articoli")) {
                        // prepara l'animazione della mappa
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
                                map.animateCamera(cu);
                            }
                        }, 500);
                    }
                    else {
                        // mantiene la posizione corrente della mappa
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CameraUpdate cu = CameraUpdateFactory.newLatLng(map.getCameraPosition().target);
                                map.animateCamera(cu);
                            }
                        }, 500);
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Reloads the articles on a worker thread: it shows a progress dialog on the main thread,
     * fetches the list for the fixed ID set through Manutenzioni, replaces g_array, posts a redraw
     * and then closes the dialog. Every action callback calls it with false, so after an action
     * the camera moves only if there is exactly one article and articles-centring is on.
     */
    private void getArticoliChiamata(final boolean centra_mappa) {
        new Thread("getArticoliChiamata") {
            ProgressDialog progress;

            @Override
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress = ProgressDialog.show(context, "", "Caricamento articoli in corso...");
                        }
                    });

                    // The IDs are joined in their original order; for example [12, 7, 30] becomes
                    // "12,7,30".
                    String str_ids = TextUtils.join(",", g_array_id_manutenzioni.toArray());
                    // Runs synchronously on this thread; OFFLINE_MODE decides where Manutenzioni
                    // reads from.
                    g_array = Manutenzioni.getArticoliChiamata(context, handler, OFFLINE_MODE,g_chiamata.ID_Chiamata, str_ids);
                    // articoliToMap posts to handler, so the drawing still happens on the main
                    // thread.
                    articoliToMap(centra_mappa);
                } catch (Exception ignored) {
                }

                // Outside the try, so the dialog is closed even when the reload fails. Both
                // runOnUiThread posts come from this thread and run in order, so show always runs
                // before cancel.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.cancel();
                    }
                });
            }
        }.start();
    }


    /**
     * Presenta i possibili azioni da effettuare su un articolo nella lista di manutenzione
     *
     * @param p_articolo riferimento all'oggetto scelto
     */
    private void gestisciAzioneArticolo(final Articolo_Chiamata p_articolo) {
        // Builds a menu of actions for one article from the custom rows of
        // "manutenzioni"/"azioni_articolo", keeping only the actions allowed for the article's
        // Stato and mode.
        try {
            handler.post(new Runnable() {
                // This field is initialised when the Runnable is created, so the database is read
                // on the calling thread before the post.
                final ArrayList<JSONObject> menu = DatabaseHelper.getInstance(context).getCustomMenu("manutenzioni", "azioni_articolo");

                // These codes must match the "azione" numbers stored in the custom menu rows; they
                // are compared with those numbers, not with a position in the list.
                final int INIZIO_MANUTENZIONE = 0;
                final int MAPPA = 1;
                final int FINE_MANUTENZIONE = 2;
                final int DOCUMENTI = 3;
                final int RICAMBI = 4;
                final int POSIZIONE = 5;
                final int POSIZIONE_MAPPA = 12;
                final int MANUTENZIONE = 6;
                final int MODIFICA = 7;
                final int LAVORAZIONI = 8;
                final int RAPPORTINO = 9;
                final int NOTE = 10;
                final int FOTO = 11;
                final int NAVIGA_VERSO = 13;
                final int MODIFICA_RAPPORTINO = 14;
                final int STORICO_CONSUMI = 16;

                // Stays empty when Stato is not 0–3, and the dialog then lists no actions.
                int[] events_temp = {};

                public void run() {
                    // azioni disponibili in base allo stato dell'articolo
                    if (!OFFLINE_MODE) {
                        switch (p_articolo.Stato) {
                            case 0:
                            case 1:
                                events_temp = new int[]{INIZIO_MANUTENZIONE, RICAMBI, STORICO_CONSUMI, LAVORAZIONI, NOTE, DOCUMENTI, FOTO, RAPPORTINO, MODIFICA_RAPPORTINO, POSIZIONE, POSIZIONE_MAPPA, MANUTENZIONE, MODIFICA, NAVIGA_VERSO};
                                break;
                            case 2:
                                events_temp = new int[]{FINE_MANUTENZIONE, RICAMBI, STORICO_CONSUMI, LAVORAZIONI, NOTE, DOCUMENTI, FOTO, RAPPORTINO, MODIFICA_RAPPORTINO, POSIZIONE, POSIZIONE_MAPPA, MANUTENZIONE, MODIFICA, NAVIGA_VERSO};
                                break;
                            case 3:
                                events_temp = new int[]{INIZIO_MANUTENZIONE, RICAMBI, STORICO_CONSUMI, LAVORAZIONI, NOTE, DOCUMENTI, FOTO, RAPPORTINO, MODIFICA_RAPPORTINO, POSIZIONE, POSIZIONE_MAPPA, MANUTENZIONE, MODIFICA, NAVIGA_VERSO};
                                break;
                        }

                    } else {
                        switch (p_articolo.Stato) {
                            case 0:
                            case 1:
                                events_temp = new int[]{INIZIO_MANUTENZIONE, RICAMBI, LAVORAZIONI, NOTE, FOTO, RAPPORTINO, MODIFICA_RAPPORTINO, NAVIGA_VERSO};
                                break;
                            case 2:
                                events_temp = new int[]{FINE_MANUTENZIONE, RICAMBI, LAVORAZIONI, NOTE, FOTO, RAPPORTINO, MODIFICA_RAPPORTINO, NAVIGA_VERSO};
                                break;
                            case 3:
                                events_temp = new int[]{INIZIO_MANUTENZIONE, RICAMBI, LAVORAZIONI, NOTE, FOTO, RAPPORTINO, MODIFICA_RAPPORTINO, NAVIGA_VERSO};
                                break;
                        }
                    }

                    ArrayList<String> items_check = new ArrayList<>();
                    ArrayList<Integer> events_check = new ArrayList<>();

                    // The dialog follows the order of the menu rows, not of events_temp. A row is
                    // shown only if it is not marked "nascondi" and its action is allowed; a row
                    // with no "azione" reads as 0 and is treated as INIZIO_MANUTENZIONE.
                    for (JSONObject json : menu) {
                        int event_id = json.optInt("azione");
                        if (!json.optBoolean("nascondi") && ArrayUtils.contains(events_temp, event_id)) {
                            items_check.add(json.optString("label"));
                            events_check.add(event_id);
                        }
                    }

                    // items and events are parallel arrays, so the label at index which runs the
                    // action events[which].
                    final String[] items = new String[items_check.size()];
                    final Integer[] events = new Integer[events_check.size()];

                    items_check.toArray(items);
                    events_check.toArray(events);

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setCancelable(true);
                    // The title shows the description and the serial number on two lines.
                    alertDialog.setTitle(p_articolo.DescArticolo + "\n" + p_articolo.Matricola);
                    alertDialog.setItems(items,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                    switch (events[which]) {
                                        case INIZIO_MANUTENZIONE:
                                            // The last GPS fix is stored through Utils before the
                                            // state change, so the start of the work can use it;
                                            // state 0 and an empty text are passed, and the list
                                            // is reloaded afterwards.
                                            Utils.setLastLocation(context, lastKnownLocationFix);

                                            Manutenzioni.setStatoManutenzione(context, handler, OFFLINE_MODE, p_articolo, 0, "", new Runnable() {
                                                @Override
                                                public void run() {
                                                    getArticoliChiamata(false);
                                                }
                                            });
                                            break;
                                        case MAPPA:
                                            break;
                                        case FINE_MANUTENZIONE:
                                            // Like the start action, the fix is stored first, and
                                            // the callback reloads the list when the end of the
                                            // work is recorded.
                                            Utils.setLastLocation(context, lastKnownLocationFix);


                                            Manutenzioni.fineManutenzione(context, handler, OFFLINE_MODE, p_articolo, () -> {
                                                getArticoliChiamata(false);
                                            });
                                            break;
                                        case DOCUMENTI:
                                            // The constant 2 goes to Manutenzioni.documenti
                                            // together with the article ID and its call.
                                            Manutenzioni.documenti(context, 2, p_articolo.ID, OFFLINE_MODE, p_articolo.ID_Chiamata);
                                            break;
                                        case RICAMBI:
                                            // Call-level IDs come from g_chiamata, machine IDs
                                            // from the article.
                                            new Manutenzioni.Ricambi(context, handler, g_chiamata.ID_Chiamata, p_articolo.ID, OFFLINE_MODE, g_chiamata.ID_Cliente, p_articolo.ID_Macchina, null, false);
                                            break;
                                        case STORICO_CONSUMI:
                                            new Manutenzioni.StoricoConsumi(context, handler, g_chiamata, p_articolo);
                                            break;
                                        case POSIZIONE:
                                            // Uses the current GPS fix as the article's new
                                            // position and reloads so the marker moves.
                                            Manutenzioni.aggiornaPosizioneArticolo(context, handler, g_chiamata, p_articolo.ID_Articolo_Ub, lastKnownLocationFix, new Runnable() {
                                                @Override
                                                public void run() {
                                                    getArticoliChiamata(false);
                                                }
                                            });
                                            break;
                                        case POSIZIONE_MAPPA:
                                            // Lets the user drag a marker to the new position
                                            // instead of using GPS.
                                            aggiornaPosizioneMappa(p_articolo);
                                            break;
                                        case MANUTENZIONE:
                                            new Manutenzioni.nuovaManutenzione(context, handler, p_articolo.ID_Articolo_Ub);
                                            break;
                                        case MODIFICA:
                                            Manutenzioni.modificaArticoloChiamata(context, handler, p_articolo);
                                            break;
                                        case LAVORAZIONI:
                                            new Manutenzioni.Lavorazioni(context, handler, g_chiamata.ID_Chiamata, p_articolo.ID, p_articolo.ID_Macchina, p_articolo.Tipo_Macchina, OFFLINE_MODE, new Runnable() {
                                                @Override
                                                public void run() {
                                                    getArticoliChiamata(false);
                                                }
                                            });
                                            break;
                                        case NOTE:
                                            new Manutenzioni.DescrizioneManutenzione(context, handler, g_chiamata.ID_Chiamata, p_articolo.ID, p_articolo.ID_Macchina, p_articolo.Tipo_Macchina, OFFLINE_MODE);
                                            break;
                                        case FOTO:
                                            fotoArticolo(p_articolo);
                                            break;
                                        case RAPPORTINO:
                                            Manutenzioni.rapportinoChiamata(context, handler, OFFLINE_MODE, g_chiamata, p_articolo, false, false, false);
                                            break;
                                        case MODIFICA_RAPPORTINO:
                                            // Differs from RAPPORTINO only by passing true as the
                                            // first flag.
                                            Manutenzioni.rapportinoChiamata(context, handler, OFFLINE_MODE, g_chiamata, p_articolo, true, false, false);
                                            break;
                                        case NAVIGA_VERSO:
                                            // Coordinates are passed as strings built from the
                                            // article's doubles.
                                            Utils.navigaVersoLatLon(context, String.valueOf(p_articolo.Latitudine), String.valueOf(p_articolo.Longitudine));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });

                    // "Annulla" only closes the dialog; tapping outside does the same, since the
                    // dialog is cancelable.
                    alertDialog.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Maps each drag marker to its article, so the single shared drag listener knows which article
     * was moved.
     */
    HashMap<Marker,Articolo_Chiamata> array_move_marker = new HashMap<>();


    /**
     * Assegna la nuova posizione di un articolo di una chiamata.
     * Permette di muovere il punto nella mappa su cui si deve assegnare la posizione
     *
     * @param p_articolo riferimento al punto della mappa da muovere
     */
    private void aggiornaPosizioneMappa(final Articolo_Chiamata p_articolo) {
        try {
            // Shows how to start the drag before the marker appears.
            Utils.toastLong(context, handler, "Tieni premuto sul punto viola per iniziare la modifica");

            final LatLng latLng = new LatLng(p_articolo.Latitudine,p_articolo.Longitudine);
            // A 36-pixel icon, larger than the 32-pixel cluster icons, so the drag marker stands
            // out.
            Bitmap bmp = Bitmap.createBitmap(36, 36, Bitmap.Config.ARGB_8888);
            Drawable drawable = getResources().getDrawable(R.drawable.articolo_chiamata_move_map);
            drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
            drawable.draw(new Canvas(bmp));

            // Added straight to the map rather than to the cluster manager, so it can be dragged;
            // the next redraw removes it with map.clear.
            Marker new_marker = map.addMarker(
                new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                    .draggable(true));

            array_move_marker.put(new_marker, p_articolo);

            // Setting the listener replaces any earlier one; it serves all drag markers and relies
            // on array_move_marker to find the article.
            map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {
                    Utils.toastShort(context,handler,"Trascina il punto sulla nuova posizione");
                }

                @Override
                public void onMarkerDrag(Marker marker) {

                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    Articolo_Chiamata aggiTemp = array_move_marker.get(marker);
                    LatLng pos = marker.getPosition();

                    // sostituisco i valori della nuova posizione
                    Location location = new Location("EVO");
                    location.setLatitude(pos.latitude);
                    location.setLongitude(pos.longitude);

                    // Unlike the GPS position action, null is passed for the call. The reload
                    // afterwards redraws the map and so removes the drag marker.
                    Manutenzioni.aggiornaPosizioneArticolo(context, handler, null, aggiTemp.ID_Articolo_Ub, location, new Runnable() {
                        @Override
                        public void run() {
                            getArticoliChiamata(false);
                        }
                    });
                }
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Permette di scegliere l'articolo del cluster su cui introdurre la manutenzione o altra azione.
     * Se è previsto un raggio di azione (diverso da zero), verifica se il dispositivo è abbastanza
     * vicino all'articolo.
     *
     * @param p_cluster riferimento all'articolo selezionato
     */
    protected void clusterItemInfobox(EvoCluster p_cluster) {
        try {
            // Distance check only when a radius is set: a fix 80 m away with a radius of 50 m
            // shows "(80m > 50m)" and opens no menu. The distance is rounded first, so 49.6 m
            // becomes 50 and passes a 50 m radius.
            if (g_raggio_azione > 0) {
                if (lastKnownLocationFix == null) {
                    Utils.toastShort(context, handler, "Attendi una posizione GPS valida...");
                    return;
                }

                Location article_location = new Location("evo");
                article_location.setLatitude(p_cluster.getPosition().latitude);
                article_location.setLongitude(p_cluster.getPosition().longitude);

                int distance = Math.round(lastKnownLocationFix.distanceTo(article_location));
                if (distance > g_raggio_azione) {
                    Utils.genericAlert(context, handler, "ATTENZIONE", "Sei troppo distante dall'articolo da manutenzionare (" + String.valueOf(distance) + "m > " + String.valueOf(g_raggio_azione) + "m)");
                    return;
                }
            }

            gestisciAzioneArticolo(p_cluster.getArticoloChiamata());
        }
        catch (Exception e) {
            Log.d("","");
        }
    }

    protected void clusterInfobox(final Cluster<EvoCluster> cluster) {
    }

    /**
     * Builds its three icons once per renderer, and so once per redraw, by drawing each drawable
     * into a 32x32 bitmap.
     */
    private class ClusterRenderer extends DefaultClusterRenderer<EvoCluster> {
        BitmapDescriptor icon_0;
        BitmapDescriptor icon_2;
        BitmapDescriptor icon_3;

        public ClusterRenderer(Context context, GoogleMap map, ClusterManager<EvoCluster> clusterManager) {
            super(context, map, clusterManager);

            Bitmap bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            Drawable drawable = getResources().getDrawable(R.drawable.articolo_chiamata_0_map);
            drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
            drawable.draw(new Canvas(bmp));
            icon_0 = BitmapDescriptorFactory.fromBitmap(bmp);

            bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            drawable = getResources().getDrawable(R.drawable.articolo_chiamata_2_map);
            drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
            drawable.draw(new Canvas(bmp));
            icon_2 = BitmapDescriptorFactory.fromBitmap(bmp);

            bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            drawable = getResources().getDrawable(R.drawable.articolo_chiamata_3_map);
            drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
            drawable.draw(new Canvas(bmp));
            icon_3 = BitmapDescriptorFactory.fromBitmap(bmp);
        }

        @Override
        protected void onBeforeClusterItemRendered(EvoCluster item, MarkerOptions markerOptions) {
            // States 0 and 1 share one icon; any other Stato keeps the renderer's default marker.
            switch (item.getArticoloChiamata().Stato) {
                case 0:
                case 1:
                    markerOptions.icon(icon_0);
                    break;
                case 2:
                    markerOptions.icon(icon_2);
                    break;
                case 3:
                    markerOptions.icon(icon_3);
                    break;
            }
        }
    }


    /**
     * Scatta la foto dell'articolo della chiamata
     *
     * @param p_articolo Riferimento all'articolo
     */
    private void fotoArticolo(Articolo_Chiamata p_articolo) {
        try {
            // The article is stored first so onActivityResult can attach the photo to it; request
            // code 1 is the one onActivityResult handles.
            lastPhotoArticolo = p_articolo;
            lastPhotoPath = Utils.scattaFoto(context, 1);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Gestisce la foto usando un thread esterno
     * @param requestCode tipo di foto da gestire (1 - foto di un articolo della chiamata)
     * @param resultCode codice di ritorno dall'attività della foto
     * @param data Intent con i dettagli sulla foto
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled here; other codes stop after the super call.
        if (requestCode == 1) {
            try {
                // The path is copied and cleared before any work, so a later result for code 1
                // finds no pending path.
                final String photoPath = lastPhotoPath;
                lastPhotoPath = "";

                if (resultCode == RESULT_OK) {
                    if (photoPath != "") {
                        // Processing runs on a worker thread behind a progress dialog: the photo
                        // is rotated and scaled, compressed to JPEG and then either saved straight
                        // away or, when the preference asks for it, after a description dialog.
                        new Thread("elaborazione_foto") {
                            ProgressDialog progress;

                            @Override
                            public void run() {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress = ProgressDialog.show(context, "", "Elaborazione foto...");
                                    }
                                });

                                try {
                                    if (photoPath != "") {
                                        final Bitmap bitmap = Utils.rotateAndScalePhoto(context, photoPath);
                                        if (bitmap != null) {
                                            Location location;
                                            // Without a fix, a Location with the current time and
                                            // zero accuracy, speed and altitude is used; its
                                            // latitude and longitude stay at their default of 0.
                                            if (lastKnownLocationFix != null) {
                                                location = lastKnownLocationFix;
                                            } else {
                                                location = new Location("EVO");
                                                location.setAccuracy(0);
                                                location.setSpeed(0);
                                                location.setTime(System.currentTimeMillis());
                                                location.setAltitude(0);
                                            }

                                            final Location loc = location;
                                            // The name is the last path segment with hyphens
                                            // removed, for example ".../foto-a-b.jpg" becomes
                                            // "fotoab.jpg".
                                            final String nome_foto = Uri.parse(photoPath).getLastPathSegment().replace("-","");

                                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                            // Quality 100 keeps the most detail; the byte array is
                                            // what gets stored, so the bitmap can be recycled
                                            // afterwards.
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                            final byte[] byteArray = stream.toByteArray();
                                            bitmap.recycle();

                                            // Off by default, which takes the direct save path.
                                            boolean descrizione_Foto_Chiamata = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("descrizione_Foto_Chiamata", false);

                                            if (descrizione_Foto_Chiamata) {
                                                // The description dialog must run on the main
                                                // thread. It cannot be cancelled by tapping outside;
                                                // "Annulla" discards the photo, so nothing is
                                                // tracked or stored.
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                        builder.setTitle("Descrizione foto");
                                                        EditText input = new EditText(context);
                                                        input.setHint("Descrizione");
                                                        input.setLines(4);
                                                        input.setGravity(Gravity.TOP);
                                                        builder.setView(input);

                                                        builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                String descrizione = input.getText().toString();

                                                                // Motive 10 records a track point whose note is the
                                                                // photo name, then the bytes are stored and the
                                                                // photo is linked to the call and article.
                                                                tracker(10,nome_foto,false,loc);
                                                                sendFoto(byteArray,nome_foto);
                                                                Utils.chiamateSetFoto(context,g_chiamata,lastPhotoArticolo,nome_foto,"",false);
                                                                bitmap.recycle();

                                                                Utils.freeMemory(context);
                                                                dialog.dismiss();
                                                            }
                                                        });

                                                        builder.setCancelable(false);
                                                        AlertDialog alertDialog = builder.create();
                                                        alertDialog.show();
                                                    }
                                                });
                                            } else {
                                                // Same three steps as the dialog's Ok button: track
                                                // point, stored bytes, link to the article in
                                                // lastPhotoArticolo.
                                                tracker(10,nome_foto,false,loc);
                                                sendFoto(byteArray,nome_foto);
                                                Utils.chiamateSetFoto(context,g_chiamata,lastPhotoArticolo,nome_foto,"",false);

                                                Utils.freeMemory(context);
                                            }
                                        }
                                    }
                                } catch (Exception ignored) {}

                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.cancel();
                                    }
                                });
                            }
                        }.start();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Aggiunge un nuovo punto al tracciamento del motivo indicato
     *
     * @param motivo codice del motivo di tracciamento
     * @param descrizione testo aggiunto alle note del punto
     */
    public void tracker(int motivo, String descrizione, boolean push,  Location location) {
        // A non-empty description gets "&" appended, so "fotoab.jpg" becomes "fotoab.jpg&"; an
        // empty one stays empty.
        String note = !descrizione.equals("") ? descrizione + "&" : descrizione;

        // The point is saved with the time_invalid value from the latest GPS broadcast.
        Utils.saveTrack(context,motivo,location,time_invalid, note);
    }

    /**
     * Salva la foto nel database per il successivo invio
     *
     * @param foto Byte JPEG della foto
     * @param nome Nome della foto completo di estensione
     */
    public void sendFoto(final byte[] foto, String nome) {
        try {
            // The name is wrapped in markers before storing, so "fotoab.jpg" is saved as
            // "*%*fotoab.jpg*#*"; any database failure is ignored.
            String nomeFotoDb = "*%*" + nome + "*#*";
            DatabaseHelper.getInstance(context).inserisciFoto(nomeFotoDb, foto);
        } catch (Exception ignored) { }
    }



}
