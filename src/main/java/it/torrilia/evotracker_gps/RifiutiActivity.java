/*
 * Drives a landscape waste-collection screen that lists nearby containers and lets the operator
 * record actions on them. It first makes sure a vehicle and a set of container types are stored in
 * preferences. Once both are set, it creates a search object that asks a web service for
 * containers around the latest GPS fix and pushes the result to a list fragment and a map
 * fragment. Picking a container opens an action menu, and each action runs a chain of dialogs on
 * the main thread with web calls on worker threads. All UI work is posted through one main-thread
 * Handler, and each worker thread shows a ProgressDialog that it cancels when it ends.
 */
package it.torrilia.evotracker_gps;

import android.annotation.SuppressLint;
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
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import it.torrilia.type.Dispositivo;
import it.torrilia.type.RifiutiArticoliUbicati;
import it.torrilia.type.WebServiceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the listener for the navigation drawer and for callbacks from the list fragment and
 * the map fragment. Those callbacks all lead into the dialogs and the search object defined below.
 */
public class RifiutiActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        RifiutiArticoliFragment.OnListFragmentInteractionListener,
        RifiutiMapFragment.OnFragmentInteractionListener {

    /**
     * Static, so it keeps no reference to the activity. Its handleMessage ignores every message,
     * because the code only posts Runnables to it.
     */
    private static class OwnHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
        }

    }

    /**
     * Created while the activity object is being constructed, which happens on the main thread.
     * The no-argument Handler constructor binds to the calling thread's Looper, so every Runnable
     * posted here, including ones posted from worker threads, runs on the UI thread.
     */
    private final Handler handler = new RifiutiActivity.OwnHandler();
    /**
     * Set to this in onCreate and read by every inner class. Worker threads cast it to Activity to
     * call runOnUiThread.
     */
    Context context;
    /**
     * Remembers the last plug state seen, so the keep-screen-on flag and the toast change only on
     * a transition and not on every battery broadcast.
     */
    boolean charging = false;
    NavigationView navigationView;
    /**
     * Holds the vehicle id read from the "rifiuti_id_veicolo" preference. The emptying and
     * missed-emptying requests send it as p_id_dispositivo.
     */
    String g_id_veicolo;
    String g_desc_veicolo;
    Toolbar toolbar;
    Menu menu;
    // Last location fix
    Location lastKnownLocationFix;
    /**
     * Copied from the "time_invalid" int extra of each GPS broadcast, and 0 when that extra is
     * absent.
     */
    long timeInvalid;
    /**
     * Request codes passed to Utils.scattaFoto and matched in onActivityResult; the article-photo
     * code is handled there directly, while the other two are relayed as a broadcast.
     */
    static final int REQUEST_FOTO_RITIRO_CONSEGNA = 1;
    static final int REQUEST_FOTO_ARTICOLO = 2;
    static final int REQUEST_FOTO_MANCATO_SVUOTAMENTO = 3;
    /**
     * Broadcast action used to hand a camera result from onActivityResult to the receiver that
     * azioneMancatoSvuotamento registers while it waits for a photo.
     */
    final String fotoIntentFilter = "it.torrilia.RifiutiActivity.FOTO";
    /**
     * lastPhotoPath and lastPhotoArticolo carry state across the camera round trip for
     * REQUEST_FOTO_ARTICOLO. fotoArticolo sets them, and onActivityResult reads them and resets
     * them.
     */
    String lastPhotoPath = "";
    RifiutiArticoliUbicati lastPhotoArticolo;

    /**
     * Stays null until verificaTipologieSelezionate finds a saved type list. Every use in this
     * class checks for null first, so refresh requests made before setup are simply dropped.
     */
    AggiornamentoArticoli aggiornamento_articoli;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Forces landscape before the layout is inflated, so the activity is not recreated on
        // rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_rifiuti);

        /* Impostazione TOOLBAR */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /* Impostazione DRAWER */
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the toolbar's navigation icon to the drawer. syncState makes the icon match whether
        // the drawer is open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        gestioneDrawer();

        // One receiver is registered under two filters, so onReceive tells them apart by action.
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current plug state is delivered
        // right after registration.
        registerReceiver(receiver, new IntentFilter("it.torrilia.GPS"));
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Starts the setup chain: vehicle first, then container types, then the periodic search
        // object.
        verificaSelezioneVeicolo();
    }

    private void gestioneDrawer() {
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        menu = navigationView.getMenu();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the single registerReceiver target used in onCreate. The pending periodic search
        // is removed so that delay_runnable does not start another search after the activity is
        // gone.
        unregisterReceiver(receiver);
        if(aggiornamento_articoli!=null){
            handler.removeCallbacks(aggiornamento_articoli.delay_runnable);
        }
    }

    @Override
    public void onBackPressed() {
        // The back button first closes an open drawer and leaves the activity only when the drawer
        // is already closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rifiuti, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The manual refresh item does nothing until the search object exists, which requires
            // a vehicle and at least one type to be set.
            case R.id.action_tx_data:
                Utils.forzaTrasmissioneDati(context);
                return true;
            case R.id.action_aggiorna:
                if(aggiornamento_articoli!=null){
                    aggiornamento_articoli.Update();
                }
                return true;
            case R.id.action_veicolo:
                selezionaVeicolo();
                return true;
            case R.id.action_operatore:
                Intent intent = new Intent(context, OperatoreActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;
            // Reopens the container-type filter, the same dialog shown at setup when no types are
            // saved.
            case R.id.action_filter:
                apriFiltroArticoliUbicati();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent i;

        // Both entries start their screens with request code 0, which matches no case in
        // onActivityResult, so their results are ignored.
        switch (id) {
            case R.id.menu_censimento:
                i = new Intent(context, CensimentoArticoli.class);
                startActivityForResult(i, 0);
                break;
            case R.id.menu_segnalazione:
                i = new Intent(context, ManPA_main.class);
                startActivityForResult(i, 0);
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer is closed for every item, including ids that match no case, and true marks
        // the item as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Handles both GPS fixes and battery changes. A null action is ignored, so only these two
     * filters reach the branches below.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null)
                return;

            if (action.equalsIgnoreCase("it.torrilia.GPS")) {
                // Each fix replaces lastKnownLocationFix, which the distance check and the
                // pickup/delivery flow read later. The fix is then forwarded to the search object,
                // which decides whether to search again.
                lastKnownLocationFix = intent.getParcelableExtra("locationFix");
                timeInvalid = intent.getIntExtra("time_invalid", 0);

                if(aggiornamento_articoli!=null) {
                    aggiornamento_articoli.UpdateLocation(lastKnownLocationFix);
                }

            } else if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {

                // EXTRA_PLUGGED is 0 when running on battery and positive when a power source is
                // attached. The -1 default for a missing extra therefore counts as not charging.
                // For example, a value of 2 while charging is false sets the keep-screen-on flag
                // and shows one toast; further broadcasts with 2 change nothing.
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                if (plugged > 0 && charging == false) {
                    charging = true;
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Utils.toastShort(context, handler, "Dispositivo in carica");
                } else if (plugged <= 0 && charging == true) {
                    charging = false;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Utils.toastShort(context, handler, "Dispositivo non in carica");
                }
            }
        }
    };
    /**
     * Reads the saved vehicle. An empty id opens the vehicle picker, and a pick saves it and calls
     * this method again, so the chain moves on to the type check only once a vehicle id exists.
     */
    private void verificaSelezioneVeicolo() {
        try{
            g_id_veicolo = Utils.getStringPreference(context, "rifiuti_id_veicolo");
            if(g_id_veicolo.equalsIgnoreCase("")){
                selezionaVeicolo();
            } else {
                g_desc_veicolo = Utils.getStringPreference(context, "rifiuti_desc_veicolo");
                updateToolbarTitle();

                verificaTipologieSelezionate();
            }
        } catch (Exception e){
            // A failure reading preferences is passed to the shared exception handler, and the
            // type check is skipped for this call.
            Utils.gestioneEccezioni(context,e);
        }
    }
    /**
     * An empty type list opens the type dialog, whose confirm button calls this method again. The
     * first call with types saved creates the search object; later calls only trigger a new
     * search.
     */
    private void verificaTipologieSelezionate() {
        if(Utils.getStringPreference(context, "rifiuti_tipologie_id").equalsIgnoreCase("")){
            Utils.toastShort(context,handler,"Selezionare almeno una tipologia");
            apriFiltroArticoliUbicati();
        } else {
            updateToolbarTitle();

            if(aggiornamento_articoli!=null){
                aggiornamento_articoli.Update();
            } else {
                // Creating the object does not search yet, because it has no location. The first
                // GPS fix reaching UpdateLocation starts the first search.
                aggiornamento_articoli = new AggiornamentoArticoli();
            }
        }
    }

    /**
     * Loads the vehicle list on a worker thread and shows it as a single-choice dialog on the main
     * thread. Picking a vehicle stores its id and description and restarts
     * verificaSelezioneVeicolo.
     */
    private void selezionaVeicolo() {
        Thread t = new Thread("selezionaVeicolo") {
            ProgressDialog progress;
            ArrayList<Dispositivo> array = new ArrayList<>();
            @Override
            public void run() {
                try {
                    // Show progress dialog
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            progress = ProgressDialog.show(context, "", "Caricamento...");
                        }
                    });

                    EvoWebService evows = new EvoWebService(context);
                    array = evows.DISPOSITIVI_GET_VEHICLE("");

                    // Two parallel arrays share an index: the dialog shows options[i], and the
                    // click handler saves values[i] at the same position.
                    final String[] options  = new String[array.size()];
                    final String[] values  = new String[array.size()];

                    for(int i=0;i<array.size();i++) {
                        values[i] = array.get(i).ID_Dispositivo;
                        options[i] = array.get(i).Desc_dispositivo;
                    }

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setCancelable(true);
                            builder.setTitle("Veicolo");

                            builder.setItems(options, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Both the id and the description are saved before the check
                                    // runs again, so the toolbar header picks up the new
                                    // description.
                                    Utils.putStringPreference(context, "rifiuti_id_veicolo", String.valueOf(values[which]));
                                    Utils.putStringPreference(context, "rifiuti_desc_veicolo", options[which]);
                                    verificaSelezioneVeicolo();
                                }
                            });

                            builder.setPositiveButton("Annulla",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });

                } catch (Exception e){
                    Utils.gestioneEccezioni(context,e);
                } finally {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            progress.cancel();
                        }
                    });
                }
            }

        };
        t.start();
    }

    /**
     * Posts to the main handler, so it may be called from any thread. It refreshes the operator
     * and vehicle labels in the drawer header and puts the saved type descriptions in the toolbar
     * title.
     */
    private void updateToolbarTitle(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                View hView = navigationView.getHeaderView(0);
                TextView op = hView.findViewById(R.id.txt_operatore);
                op.setText(Utils.getDescOperatore(context));
                TextView vei = hView.findViewById(R.id.txt_veicolo);
                vei.setText(g_desc_veicolo);

                toolbar.setTitle("Raccolta Rifiuti [ "+Utils.getStringPreference(context,"rifiuti_tipologie_desc")+"]");
            }
        });
    }
    /**
     * Loads all container types on a worker thread and shows them as a multi-choice dialog with
     * the saved ones pre-checked. Confirming stores the checked ids and their descriptions as two
     * comma-joined preferences.
     */
    private void apriFiltroArticoliUbicati() {
        Thread t = new Thread("apriFiltroArticoliUbicati") {
            ProgressDialog progress;
            HashMap<Integer,String> array = new HashMap<>();
            String[] options;
            int[] values;
            boolean[] selected;

            // Starts as the saved selection and is edited by each checkbox click. The confirm
            // button writes exactly its contents.
            final HashMap<Integer,String> array_selected = new HashMap<>();
            @Override
            public void run() {
                try {
                    // Show progress dialog
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            progress = ProgressDialog.show(context, "", "Caricamento...");
                        }
                    });

                    EvoWebService evows = new EvoWebService(context);
                    array = evows.RIFIUTI_GET_ARTICOLI();

                    // The saved ids are split on commas and compared as strings. For example,
                    // "3,7" becomes ["3","7"], so types 3 and 7 start checked. An empty preference
                    // splits into one empty string, which matches no id.
                    ArrayList<String> tipologie = new ArrayList<>(Arrays.asList(Utils.getStringPreference(context, "rifiuti_tipologie_id").split(",")));

                    options  = new String[array.size()];
                    values  = new int[array.size()];
                    selected  = new boolean[array.size()];

                    // options, values and selected are filled at the same index in HashMap
                    // iteration order, so the dialog order follows that map and not the ids.
                    Iterator<Integer> iterator = array.keySet().iterator();

                    int count = 0;
                    while (iterator.hasNext()) {
                        Integer key = iterator.next();
                        options[count] = array.get(key);
                        values[count] = key;
                        selected[count] = tipologie.contains(String.valueOf(values[count]));
                        if(selected[count]){
                            array_selected.put(values[count],options[count]);
                        }
                        count++;
                    }

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setCancelable(true);
                            builder.setTitle("Tipologie");

                            builder.setMultiChoiceItems(options, selected, new DialogInterface.OnMultiChoiceClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    // Checking adds the type unless it is already present, and
                                    // unchecking removes it. Clicks on the same row therefore
                                    // cannot create duplicates.
                                    if(isChecked && !array_selected.containsKey(values[which]))
                                        array_selected.put(values[which],options[which]);
                                    else if(!isChecked){
                                        array_selected.remove(values[which]);
                                    }
                                }
                            });

                            builder.setPositiveButton("Conferma",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // keySet and values of the same HashMap iterate in the
                                            // same order, so the n-th id and the n-th description
                                            // still belong together after joining. Confirming with
                                            // nothing checked saves an empty list, and
                                            // verificaTipologieSelezionate then reopens this
                                            // dialog.
                                            Utils.putStringPreference(context, "rifiuti_tipologie_id", TextUtils.join(",",array_selected.keySet().toArray()));
                                            Utils.putStringPreference(context, "rifiuti_tipologie_desc", TextUtils.join(",",array_selected.values().toArray()));
                                            verificaTipologieSelezionate();
                                            dialog.dismiss();
                                        }
                                    });

                            builder.setNegativeButton("Annulla",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });

                } catch (Exception e){
                    Utils.gestioneEccezioni(context,e);
                } finally {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            progress.cancel();
                        }
                    });
                }
            }

        };
        t.start();
    }
    /**
     * Shows a seek bar preloaded with the saved search radius, defaulting to 250. Confirming saves
     * it, recomputes the search object's movement threshold, and updates the list fragment's
     * radius label.
     */
    private void apriModificaRaggio(){
        handler.post(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Raggio ricerca");
                builder.setMessage("Modifica il raggio di ricerca:");
                LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The seek bar's range comes from the rifiuti_raggio layout. The label is set here
                // once and then follows every change of the bar.
                final View layout_raggio = factory.inflate(R.layout.rifiuti_raggio, new LinearLayout(context), true);

                int raggio = Utils.getPreference(context).getInt("rifiuti_raggio_ricerca",250);

                final TextView txt_raggio = layout_raggio.findViewById(R.id.txt_raggio);
                txt_raggio.setText(String.format(Locale.getDefault(), "%d metri",raggio));

                final SeekBar seek_raggio = layout_raggio.findViewById(R.id.seek_raggio);
                seek_raggio.setProgress(raggio);
                seek_raggio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        txt_raggio.setText(String.format(Locale.getDefault(), "%d metri",i));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                builder.setView(layout_raggio);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int progress = seek_raggio.getProgress();
                        // The progress value itself is stored as the radius. For example, 400 is
                        // saved as 400, and UpdateRaggio then derives a movement threshold of 200.
                        Utils.putIntPreference(context,"rifiuti_raggio_ricerca",progress);

                        if(aggiornamento_articoli!=null)
                            aggiornamento_articoli.UpdateRaggio();

                        updateFragmentRaggio();
                    }
                });
                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            }
        });
    }
    /**
     * Builds a one-field dialog in code for the free-text search filter. Ok saves the typed text,
     * and the neutral button saves an empty string, which clears the filter; both refresh the
     * search object and the fragment label.
     */
    private void apriModificaFiltroTesto(){
        handler.post(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Filtro ricerca");
                builder.setMessage("Modifica il filtro di ricerca:");

                LinearLayout layout = new LinearLayout(context);
                layout.setPadding(16, 16, 16, 16);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(params);

                String filtro = Utils.getPreference(context).getString("rifiuti_filtro_ricerca","");

                final EditText txt_filtro = new EditText(context);
                txt_filtro.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                txt_filtro.setText(filtro);
                txt_filtro.setHint("Filtro testuale...");
                layout.addView(txt_filtro);

                builder.setView(layout);

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = txt_filtro.getText().toString();

                        Utils.putStringPreference(context,"rifiuti_filtro_ricerca",value);
                        if(aggiornamento_articoli!=null)
                            aggiornamento_articoli.UpdateFiltro();

                        updateFragmentFiltro();
                    }
                });

                builder.setNeutralButton("Annulla filtro", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Utils.putStringPreference(context,"rifiuti_filtro_ricerca","");

                        if(aggiornamento_articoli!=null)
                            aggiornamento_articoli.UpdateFiltro();

                        updateFragmentFiltro();
                    }
                });

                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

            }
        });
    }
    private void apriFltroUbicazioni() {
        // The constructor loads the saved selection and opens the dialog, so nothing else is
        // needed here.
        new FiltroUbicazioni();
    }
    /**
     * Dialog state for choosing client locations. Search results and chosen items sit in two
     * lists, and a tap moves an entry from one list to the other. Ok persists the chosen ids and
     * descriptions as two parallel comma-joined preferences that the search object sends as
     * p_clienti.
     */
    private class FiltroUbicazioni {
        TextView txt_ricerca;
        Button btn_ricerca;
        AlertDialog dialog;
        ListView list_ricerca;
        ListView list_selezionati;

        String filtro = "";
        ArrayList<Pair<Integer,String>> hash_risultati = new ArrayList<>();
        ArrayList<Pair<Integer,String>> hash_selezionati = new ArrayList<>();
        EvoWebService evows;

        public FiltroUbicazioni(){
            evows = new EvoWebService(context);

            // The saved selection is restored only when both preferences are non-empty.
            // Descriptions are split with limit -1, so trailing empty strings are kept and stay
            // aligned with their ids. For example, ids "12,40" with descriptions "A," give
            // [12:"A", 40:""].
            if(!Utils.getStringPreference(context,"rifiuti_ubicazioni_ids").equals("") && !Utils.getStringPreference(context,"rifiuti_ubicazioni_desc").equals("")){
                String[] ids = Utils.getStringPreference(context,"rifiuti_ubicazioni_ids").split(",");
                String[] desc = Utils.getStringPreference(context,"rifiuti_ubicazioni_desc").split(",", -1);
                for (int i=0;i<ids.length;i++){
                    hash_selezionati.add(new Pair<>(Integer.parseInt(ids[i]),desc[i]));
                }
            }

            showDialog();
        }

        private void showDialog() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Selezione ubicazioni");

                    LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View layout = factory.inflate(R.layout.dialog_rifiuti_ricerca_ubicazione, new LinearLayout(context), true);

                    txt_ricerca = layout.findViewById(R.id.txt_ricerca);
                    txt_ricerca.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                        }
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // A search starts as soon as more than two characters are typed, and
                            // every later keystroke starts another search thread. The button
                            // searches with any text, including an empty one.
                            if (s.length()>2) {
                                filtro = s.toString();
                                ricercaClienti();
                            }

                        }
                    });

                    btn_ricerca = layout.findViewById(R.id.btn_ricerca);
                    btn_ricerca.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            filtro = txt_ricerca.getText().toString();
                            ricercaClienti();
                        }
                    });

                    list_ricerca = layout.findViewById(R.id.list_ricerca);
                    list_ricerca.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The adapter holds a copy of hash_risultati made at bind time, so the
                            // position also indexes hash_risultati. The picked item goes to the
                            // head of the selected list and is removed from the results, and each
                            // list is then rebound.
                            MyAdapter adapter = (MyAdapter) parent.getAdapter();
                            Pair<Integer,String> item = adapter.getItem(position);

                            hash_selezionati.add(0,item);
                            bindListSelezionati();

                            hash_risultati.remove(position);
                            bindListRicerca();
                        }
                    });

                    list_selezionati = layout.findViewById(R.id.list_selezionati);
                    list_selezionati.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The reverse move puts a chosen item back at the head of the results.
                            // Both rebinds are posted, so they run after this click handler
                            // returns.
                            MyAdapter adapter = (MyAdapter) parent.getAdapter();
                            Pair<Integer,String> item = adapter.getItem(position);

                            hash_risultati.add(0,item);
                            bindListRicerca();

                            hash_selezionati.remove(position);
                            bindListSelezionati();
                        }
                    });

                    builder.setView(layout);
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Ids and descriptions are copied at the same index. Commas in
                                    // descriptions become spaces, so splitting the saved string
                                    // later gives one description per id.
                                    final String[] ids = new String[hash_selezionati.size()];
                                    final String[] descs = new String[hash_selezionati.size()];

                                    for (int i=0;i<ids.length;i++){
                                        ids[i] = String.valueOf(hash_selezionati.get(i).first);
                                        descs[i] = hash_selezionati.get(i).second.replace(","," ");
                                    }

                                    Utils.putStringPreference(context,"rifiuti_ubicazioni_ids", TextUtils.join(",",ids));
                                    Utils.putStringPreference(context,"rifiuti_ubicazioni_desc", TextUtils.join(",",descs));
                                    updateFragmentUbicazioni();

                                    if(aggiornamento_articoli!=null) {
                                        aggiornamento_articoli.Update();
                                    }

                                }
                            });
                    // Clears both preferences, so the saved selection becomes empty and the next
                    // search sends an empty p_clienti.
                    builder.setNeutralButton("Rimuovi selezionate",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Utils.putStringPreference(context,"rifiuti_ubicazioni_ids", "");
                                    Utils.putStringPreference(context,"rifiuti_ubicazioni_desc", "");
                                    updateFragmentUbicazioni();

                                    if(aggiornamento_articoli!=null) {
                                        aggiornamento_articoli.Update();
                                    }

                                    dialog.dismiss();
                                }
                            });
                    builder.setNegativeButton("Annulla",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    dialog = builder.create();
                    dialog.show();
                    // The dialog opens with the restored selection already shown; the results list
                    // stays empty until the first search.
                    bindListSelezionati();
                }
            });
        }
        /**
         * Runs the client search with the current filtro on a worker thread and shows the matches
         * in the results list. A service error is shown as a toast, and the progress dialog is
         * cancelled in finally.
         */
        private void ricercaClienti() {
            Thread t = new Thread("ricercaClienti") {
                ProgressDialog progress;

                @Override
                public void run() {
                    try {
                        // Show progress dialog
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                progress = ProgressDialog.show(context, "", "Ricerca in corso...");
                            }
                        });

                        HashMap<String,String> map = new HashMap<>();
                        map.put("p_filtro",filtro);

                        WebServiceResponse wsr = evows.CALL_WS_JSON("RIFIUTI_GET_CLIENTI",map);

                        if(!wsr.error) {
                            // The results are collected on the worker thread and copied into the
                            // results list on the main thread before bindListRicerca redraws it. A
                            // missing id becomes 0 and a missing name "".
                            final ArrayList<Pair<Integer,String>> risultati = new ArrayList<>();

                            JSONArray arr_json = wsr.json.getJSONArray("CLIENTI");
                            for(int i = 0; i < arr_json.length(); i++){
                                JSONObject r = arr_json.getJSONObject(i);
                                int id = 0;
                                if (r.has("id")) {
                                    id = r.getInt("id");
                                }

                                String rag_soc = "";
                                if (r.has("ragione_sociale")) {
                                    rag_soc = r.getString("ragione_sociale");
                                }
                                risultati.add(new Pair<>(id,rag_soc));
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hash_risultati.clear();
                                    hash_risultati.addAll(risultati);
                                }
                            });
                            bindListRicerca();
                        } else {
                            Utils.toastShort(context,handler,wsr.response);
                        }
                    } catch (Exception e){
                        Utils.gestioneEccezioni(context,e);
                    } finally {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                progress.cancel();
                            }
                        });
                    }
                }
            };
            t.start();
        }
        /**
         * Each bind builds a new adapter from a copy of the list, so later edits to the list do
         * not show until the next bind.
         */
        private void bindListRicerca() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MyAdapter adapter = new MyAdapter(hash_risultati);
                    list_ricerca.setAdapter(adapter);
                }
            });
        }
        private void bindListSelezionati() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MyAdapter adapter = new MyAdapter(hash_selezionati);
                    list_selezionati.setAdapter(adapter);
                }
            });
        }
        /**
         * Copies the list it is given, so its positions stay fixed even while the source list
         * changes. getItemId returns 0 for every row, and rows show only the description.
         */
        private class MyAdapter extends BaseAdapter {
            private final ArrayList<Pair<Integer,String>> mData;
            public MyAdapter(ArrayList<Pair<Integer,String>> data) {
                mData = new ArrayList<>();
                mData.addAll(data);
            }
            @Override
            public int getCount() {
                return mData.size();
            }
            @Override
            public Pair<Integer,String> getItem(int position) {
                return mData.get(position);
            }
            @Override
            public long getItemId(int position) {
                return 0;
            }
            @SuppressLint("InflateParams")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                // Reuses the recycled row view when the ListView supplies one and inflates a new
                // row only otherwise.
                if (convertView == null) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_rifiuti_ricerca_ubicazione_item_ricerca, parent, false);
                } else {
                    view = convertView;
                }

                Pair<Integer,String> item = getItem(position);

                TextView txt_descrizione = view.findViewById(R.id.txt_descrizione);
                txt_descrizione.setText(item.second);

                return view;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            switch (requestCode) {
                // The saved path and article are copied and the fields reset before the result
                // code is checked, so a cancelled capture leaves no stale state behind. Processing
                // starts only on RESULT_OK with a non-empty path.
                case REQUEST_FOTO_ARTICOLO:

                    String foto_path = lastPhotoPath;
                    lastPhotoPath = "";

                    RifiutiArticoliUbicati articolo = lastPhotoArticolo;
                    lastPhotoArticolo = null;

                    if (resultCode == RESULT_OK && !foto_path.equals("")) {
                        elaboraFotoArticolo(articolo,foto_path);
                    }

                    break;
                // These two codes are not processed here; their result code is broadcast on
                // fotoIntentFilter for whichever receiver is waiting for it.
                case REQUEST_FOTO_RITIRO_CONSEGNA:
                case REQUEST_FOTO_MANCATO_SVUOTAMENTO:
                    Bundle extras = new Bundle();
                    extras.putInt("resultCode", resultCode);
                    Utils.sendBroadcast(context, fotoIntentFilter, extras);
                    break;
            }

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }
    /**
     * Turns a captured article photo into JPEG bytes on a worker thread, names it, and hands it to
     * Utils.setFotoArticolo together with a callback that refreshes the article list. The progress
     * dialog is cancelled after the try, and every Exception is caught, so it is cancelled whether
     * processing fails or not.
     */
    private void elaboraFotoArticolo(final RifiutiArticoliUbicati articolo,final String foto_local_path){
        Thread t = new Thread("elaborazione_foto") {
            ProgressDialog progress;

            @Override
            public void run() {
                // Show progress dialog
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        progress = ProgressDialog.show(context, "", "Elaborazione foto...");
                    }
                });
                try {

                    if(!foto_local_path.equals("")) {
                        Bitmap bmp = Utils.rotateAndScalePhoto(context,foto_local_path);

                        if (bmp != null) {
                            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                            // Compresses at quality 100, then recycles the bitmap once its bytes
                            // are in the array.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytearrayoutputstream);
                            byte[] bytearray = bytearrayoutputstream.toByteArray();
                            bmp.recycle();

                            // The name is the article id, an underscore, a yyMMddHHmmss timestamp
                            // and ".jpg". For example, article 57 gives "57_" followed by twelve
                            // digits and ".jpg".
                            String foto = articolo.id+"_"+new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(System.currentTimeMillis())+".jpg";

                            Utils.setFotoArticolo(
                                    context, articolo.id,3,bytearray,"","",true,foto,new Runnable() {
                                        @Override
                                        public void run() {
                                            if(aggiornamento_articoli!=null){
                                                aggiornamento_articoli.Update();
                                            }
                                        }
                                    }
                            );

                            Utils.freeMemory(context);
                        }
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }

                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        progress.cancel();
                    }
                });
            }
        };
        t.start();
    }

    @Override
    public void onArticleSelected(RifiutiArticoliUbicati item) {
        // The list fragment reports a tapped article, and the action menu opens for it.
        azioniArticolo(item);
    }

    @Override
    public void fragmentFiltroRaggio() {
        apriModificaRaggio();
    }
    @Override
    public void fragmentFiltroTesto() {
        apriModificaFiltroTesto();
    }
    @Override
    public void fragmentFiltroUbicazioni() {
        apriFltroUbicazioni();
    }

    @Override
    public void fragmentAggiornaArticoli() {
        if(aggiornamento_articoli!=null){
            aggiornamento_articoli.Update();
        }
    }

    /**
     * Returns false and shows an alert when the device is farther from the container than the
     * "rifiuti_raggio_azioni" preference allows. A limit of 0 or less, or no GPS fix yet, lets the
     * action go ahead. For example, with a limit of 50 and a distance of 73.4 m the alert reports
     * 73 metres and the method returns false.
     */
    public boolean verificaDistanzaAzione(RifiutiArticoliUbicati item){
        int dist_consentita = Utils.getIntPreference(context,"rifiuti_raggio_azioni");
        if(dist_consentita > 0 && lastKnownLocationFix!=null) {
            Location loc_articolo = new Location("EVO");
            loc_articolo.setLatitude(item.latitudine);
            loc_articolo.setLongitude(item.longitudine);

            // Location.distanceTo returns metres, the same unit as the preference.
            double distanza = lastKnownLocationFix.distanceTo(loc_articolo);

            if(distanza > dist_consentita){
                Utils.genericAlert(context,handler,"ATTENZIONE","Il cassonetto è troppo distante ("+Math.round(distanza)+" metri) per effettuare delle azioni.\nLa distanza massima consentita è di "+dist_consentita+" metri.");
                return false;
            }

        }
        return true;

    }
    /**
     * Builds and shows the action menu for one container on the main thread. Ids and labels are
     * collected in two parallel lists, so the menu can leave out entries while the switch still
     * works on stable ids rather than on positions.
     */
    public void azioniArticolo(final RifiutiArticoliUbicati item) {
        handler.post(new Runnable() {

            // Action ids used only by the switch below. The value 5 is not used.
            final int SVUOTAMENTO = 1;
            final int MANCATO_SVUOTAMENTO = 2;
            final int RITIRO = 3;
            final int CONSEGNA = 4;
            final int CENTRA_MAPPA = 6;
            final int NAVIGA_VERSO = 7;
            final int STREET_VIEW = 8;
            final int AGGIORNA_POSIZIONE = 9;
            final int AGGIORNA_FOTO = 10;


            @Override
            public void run() {
                ArrayList<Integer> azioni_ids = new ArrayList<>();
                ArrayList<String> azioni_desc = new ArrayList<>();

                azioni_ids.add(SVUOTAMENTO);
                azioni_desc.add("Svuotamento");

                azioni_ids.add(MANCATO_SVUOTAMENTO);
                azioni_desc.add("Mancato svuotamento");

                // A container with a client id above 0 offers pickup, and any other offers
                // delivery. For example, with id_cliente 0 the third row is "Consegna cassonetto",
                // which maps to CONSEGNA.
                if(item.id_cliente>0) {
                    azioni_ids.add(RITIRO);
                    azioni_desc.add("Ritiro cassonetto");
                } else {
                    azioni_ids.add(CONSEGNA);
                    azioni_desc.add("Consegna cassonetto");
                }

                azioni_ids.add(CENTRA_MAPPA);
                azioni_desc.add("Centra mappa su cassonetto");

                azioni_ids.add(NAVIGA_VERSO);
                azioni_desc.add("Naviga verso cassonetto");

                azioni_ids.add(STREET_VIEW);
                azioni_desc.add("Street view");

                azioni_ids.add(AGGIORNA_POSIZIONE);
                azioni_desc.add("Aggiorna posizione");

                azioni_ids.add(AGGIORNA_FOTO);
                azioni_desc.add("Aggiorna foto");

                final Integer[] azioni_ids_array = new Integer[azioni_ids.size()];
                azioni_ids.toArray(azioni_ids_array);

                final String[] azioni_desc_array = new String[azioni_desc.size()];
                azioni_desc.toArray(azioni_desc_array);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true);
                builder.setTitle("Azioni "+item.matricola);
                builder.setItems(azioni_desc_array, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Turns the tapped row back into an action id through the array built
                        // above.
                        int id = azioni_ids_array[which];
                        dialog.dismiss();

                        switch (id){
                            case SVUOTAMENTO:
                                // Only emptying and missed emptying are gated by the distance
                                // check; the other actions run whatever the distance.
                                if(verificaDistanzaAzione(item))
                                    new azioneSvuotamento(context,handler,item);
                                break;
                            case MANCATO_SVUOTAMENTO:
                                if(verificaDistanzaAzione(item))
                                    new azioneMancatoSvuotamento(context,handler,item);
                                break;
                            case RITIRO:
                                new azioneRitiroConsegna(context,handler,item,azioneRitiroConsegna.RITIRO);
                                break;
                            case CONSEGNA:
                                new azioneRitiroConsegna(context,handler,item,azioneRitiroConsegna.CONSEGNA);
                                break;
                            case CENTRA_MAPPA:
                                azioneCentraMappa(item);
                                break;
                            case NAVIGA_VERSO:
                                Utils.navigaVersoLatLon(context,String.valueOf(item.latitudine),String.valueOf(item.longitudine));
                                break;
                            case STREET_VIEW:
                                Utils.startStreetView(context,String.valueOf(item.latitudine),String.valueOf(item.longitudine));
                                break;
                            case AGGIORNA_POSIZIONE:
                                // Passes the current fix, which may still be null, and refreshes
                                // the search when the update completes.
                                Manutenzioni.aggiornaPosizioneArticolo(context, handler, null, item.id, lastKnownLocationFix, new Runnable() {
                                    @Override
                                    public void run() {
                                        if(aggiornamento_articoli!=null){
                                            aggiornamento_articoli.Update();
                                        }
                                    }
                                });
                                break;
                            case AGGIORNA_FOTO:
                                fotoArticolo(item);
                                break;
                        }

                    }
                });

                builder.setPositiveButton("Annulla",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }
    /**
     * Records how full a container was. It loads the allowed fill levels, lets the operator pick
     * one, and sends it. On a failure the operator can retry the step or cancel, and cancelling
     * reopens the action menu for the same container.
     */
    private class azioneSvuotamento {
        Context context;
        RifiutiArticoliUbicati item;
        Handler handler;

        /**
         * The chosen fill level; it stays 0 until a level is picked in the dialog.
         */
        int valore_svuotamento = 0;
        public azioneSvuotamento(Context context, Handler handler, RifiutiArticoliUbicati item) {
            this.context = context;
            this.item = item;
            this.handler = handler;
            getMacchineConsumi();
        }

        private void getMacchineConsumi(){
            Thread t = new Thread("getMacchineConsumi") {
                ProgressDialog progress;

                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress = ProgressDialog.show(context, "", "Caricamento...");
                        }
                    });

                    try {
                        HashMap<String,String> map = new HashMap<>();
                        map.put("p_id_articolo",String.valueOf(item.id));

                        EvoWebService evows = new EvoWebService(context);
                        WebServiceResponse wsr = evows.CALL_WS_JSON("RIFIUTI_GET_CONSUMI_ARTICOLO",map);
                        // A service error and an empty level list both show the same retry prompt.
                        // Retrying calls getMacchineConsumi again on a new thread.
                        if(wsr.error) {
                            Utils.genericRetry(context,handler,"Attenzione","Non sono disponibili le quantità per la tipologia di cassonetto",new Runnable() {
                                @Override
                                public void run() {
                                    getMacchineConsumi();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    azioniArticolo(item);
                                }
                            });
                        } else {
                            final JSONArray arr_json = wsr.json.getJSONArray("CONSUMI");
                            if(arr_json.length()==0) {
                                Utils.genericRetry(context,handler,"Attenzione","Non sono disponibili le quantità per la tipologia di cassonetto",new Runnable() {
                                    @Override
                                    public void run() {
                                        getMacchineConsumi();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        azioniArticolo(item);
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each entry's "soglia" is stored as the value and shown
                                        // with a percent sign. For example, 75 is shown as "75%"
                                        // and sent as 75. An entry that fails to parse leaves 0
                                        // and null at its index.
                                        final int[] valori = new int[arr_json.length()];
                                        final String[] desc = new String[arr_json.length()];
                                        for (int i = 0; i < arr_json.length(); i++) {
                                            try {
                                                JSONObject r = arr_json.getJSONObject(i);

                                                valori[i] = r.getInt("soglia");
                                                desc[i] = (r.getInt("soglia")) + "%";
                                            } catch (Exception e) {
                                                Utils.gestioneEccezioni(context,e);
                                            }
                                        }
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setCancelable(true);
                                        builder.setTitle("Stato di riempimento " + item.matricola);
                                        builder.setItems(desc, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                valore_svuotamento = valori[which];
                                                inviaDati();
                                            }
                                        });

                                        builder.setPositiveButton("Annulla",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context,e);
                    }

                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.cancel();
                        }
                    });
                }
            };
            t.start();
        }
        /**
         * Sends the chosen level with the article, machine, maintenance, operator and vehicle ids.
         * Only a response equal to "OK", ignoring case, counts as success; anything else offers a
         * retry or a return to the action menu.
         */
        private void inviaDati(){
            Thread t = new Thread("inviaDati") {
                ProgressDialog progress;

                @Override
                public void run() {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress = ProgressDialog.show(context, "", "Caricamento...");
                        }
                    });

                    try {
                        HashMap<String,String> map = new HashMap<>();
                        map.put("p_id_macchina_detail",String.valueOf(item.id));
                        map.put("p_id_operatore",String.valueOf(Utils.getIdOperatore(context)));
                        map.put("p_id_macchina",String.valueOf(item.id_macchina));
                        map.put("p_id_manutenzione_detail",String.valueOf(item.id_manutenzione));
                        map.put("p_quantita",String.valueOf(valore_svuotamento));
                        // Uses the activity's vehicle id; the pickup/delivery request instead
                        // sends the id from Utils.getIdDispositivo.
                        map.put("p_id_dispositivo",g_id_veicolo);

                        EvoWebService evows = new EvoWebService(context);
                        WebServiceResponse wsr = evows.CALL_WS("RIFIUTI_SET_CONSUMI_ARTICOLO",map, false);
                        if(wsr.error || !wsr.response.equalsIgnoreCase("OK")) {
                            Utils.genericRetry(context,handler,"Attenzione",wsr.response,new Runnable() {
                                @Override
                                public void run() {
                                    inviaDati();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    azioniArticolo(item);
                                }
                            });
                        } else {
                            Utils.toastShort(context,handler,"Operazione completata");
                            if(aggiornamento_articoli!=null)
                                aggiornamento_articoli.Update();
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context,e);
                    }

                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.cancel();
                        }
                    });
                }
            };
            t.start();
        }
    }
    /**
     * Records why a container was not emptied. It loads the possible reasons, lets the operator
     * pick one, asks whether to attach a photo, uploads the photo if one is taken, and then sends
     * the record. It has its own lastPhotoPath and receiver, which hide the activity's fields of
     * the same name inside this class.
     */
    private class azioneMancatoSvuotamento {
        Context context;
        RifiutiArticoliUbicati item;
        Handler handler;

        /**
         * The chosen reason id, and the uploaded photo name, which stays "" when no photo is
         * attached.
         */
        int id_lavorazione = 0;
        String lastPhotoPath = "";
        String foto = "";
        public azioneMancatoSvuotamento(Context context, Handler handler, RifiutiArticoliUbicati item) {
            this.context = context;
            this.item = item;
            this.handler = handler;

            getMacchineLavorazioni();
        }


        private void getMacchineLavorazioni(){
            Thread t = new Thread("getMacchineLavorazioni") {
                ProgressDialog progress;

                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress = ProgressDialog.show(context, "", "Caricamento...");
                        }
                    });

                    try {
                        HashMap<String,String> map = new HashMap<>();
                        map.put("p_id_articolo",String.valueOf(item.id));

                        EvoWebService evows = new EvoWebService(context);
                        WebServiceResponse wsr = evows.CALL_WS_JSON("RIFIUTI_GET_LAVORAZIONI_ARTICOLO",map);
                        // Unlike the emptying flow, a service error here shows the response text
                        // itself in the retry prompt.
                        if(wsr.error) {
                            Utils.genericRetry(context,handler,"Attenzione",wsr.response,new Runnable() {
                                @Override
                                public void run() {
                                    getMacchineLavorazioni();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    azioniArticolo(item);
                                }
                            });
                        } else {
                            final JSONArray arr_json = wsr.json.getJSONArray("LAVORAZIONI");
                            if(arr_json.length()==0) {
                                Utils.genericRetry(context,handler,"Attenzione","Non sono disponibili lavorazioni per la tipologia di cassonetto",new Runnable() {
                                    @Override
                                    public void run() {
                                        getMacchineLavorazioni();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        azioniArticolo(item);
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        final int[] ids = new int[arr_json.length()];
                                        final String[] desc = new String[arr_json.length()];
                                        for (int i = 0; i < arr_json.length(); i++) {
                                            try {
                                                JSONObject r = arr_json.getJSONObject(i);

                                                // Reason ids and descriptions share an index, so the
                                                // tapped row selects ids[which].
                                                ids[i] = r.getInt("id");
                                                desc[i] = r.getString("descrizione");
                                            } catch (Exception e) {
                                                Utils.gestioneEccezioni(context,e);
                                            }
                                        }
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setCancelable(true);
                                        builder.setTitle("Motivazione mancato svuotamento " + item.matricola);
                                        builder.setItems(desc, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                id_lavorazione = ids[which];
                                                richiediFoto();
                                            }
                                        });

                                        builder.setPositiveButton("Annulla",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context,e);
                    }

                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.cancel();
                        }
                    });
                }
            };
            t.start();
        }
        /**
         * Yes leads to the camera; no sends the record right away with an empty photo name.
         */
        private void richiediFoto(){
            Utils.genericQuest(context,handler,"Foto", "Vuoi allegare una foto?", new Runnable() {
                @Override
                public void run() {
                    scattaFoto();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    inviaDati();
                }
            });
        }
        /**
         * A photo is allowed only with a GPS fix. The receiver is registered before the camera
         * starts, so the result relayed by onActivityResult on fotoIntentFilter reaches this
         * object.
         */
        private void scattaFoto(){
            if(lastKnownLocationFix!=null) {
                registerReceiver(receiver, new IntentFilter(fotoIntentFilter));
                lastPhotoPath = Utils.scattaFoto(context, REQUEST_FOTO_MANCATO_SVUOTAMENTO);
            } else {
                Utils.toastShort(context, handler,"Segnale GPS assente");
            }
        }
        /**
         * Handles exactly one relayed result per registration, because it unregisters itself
         * before doing anything else. A cancelled capture asks the question again, and a
         * successful one becomes a JPEG upload followed by sending the record.
         */
        private final BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();

                unregisterReceiver(this);

                if (action.equals(fotoIntentFilter)) {

                    String foto_path = lastPhotoPath;
                    lastPhotoPath = "";

                    int resultCode = intent.getIntExtra("resultCode", -1);

                    // A new question means a new scattaFoto call, which registers the receiver
                    // again.
                    if(resultCode != RESULT_OK){
                        // Chiede un' altra foto
                        richiediFoto();
                        return;
                    }

                    if (foto_path.equals("")) {
                        return;
                    }

                    // A missing file only causes a toast. The flow still continues and stops below
                    // if the bitmap cannot be built.
                    File file = new File(foto_path);
                    if (!file.exists()) {
                        Utils.toastShort(ctx, handler, "Il file " + foto_path + " non esiste");
                    }

                    Bitmap bmp = Utils.rotateAndScalePhoto(ctx, foto_path);
                    if (bmp == null) {
                        Utils.toastShort(ctx, handler, "Bitmap non processato");
                        return;
                    }

                    // The upload name is the file's last path segment with hyphens removed. For
                    // example, a path ending in "a-b.jpg" gives "ab.jpg".
                    foto = Uri.parse(foto_path).getLastPathSegment().replace("-","");

                    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytearrayoutputstream);
                    byte[] bytearray = bytearrayoutputstream.toByteArray();

                    bmp.recycle();

                    // inviaDati runs only from the upload callback, so the record is sent with the
                    // photo name set.
                    Utils.uploadFoto(ctx,foto, bytearray, new Runnable() {
                        @Override
                        public void run() {
                            inviaDati();
                        }
                    });
                }
            }
        };
        private void inviaDati(){
            Thread t = new Thread("inviaDati") {
                ProgressDialog progress;

                @Override
                public void run() {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress = ProgressDialog.show(context, "", "Caricamento...");
                        }
                    });

                    try {
                        HashMap<String,String> map = new HashMap<>();
                        map.put("p_id_macchina_detail",String.valueOf(item.id));
                        map.put("p_id_operatore",String.valueOf(Utils.getIdOperatore(context)));
                        map.put("p_id_macchina",String.valueOf(item.id_macchina));
                        map.put("p_id_manutenzione_detail",String.valueOf(item.id_manutenzione));
                        map.put("p_id_lavorazione",String.valueOf(id_lavorazione));
                        map.put("p_id_dispositivo",String.valueOf(g_id_veicolo));
                        map.put("p_foto",String.valueOf(foto));

                        EvoWebService evows = new EvoWebService(context);
                        WebServiceResponse wsr = evows.CALL_WS("RIFIUTI_SET_LAVORAZIONE_ARTICOLO",map, false);
                        // Failure here is an error flag, an empty response or "0". Any other
                        // response counts as success.
                        if(wsr.error || wsr.response.equalsIgnoreCase("") || wsr.response.equalsIgnoreCase("0")) {
                            Utils.genericRetry(context,handler,"Attenzione",wsr.response,new Runnable() {
                                @Override
                                public void run() {
                                    inviaDati();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    azioniArticolo(item);
                                }
                            });
                        } else {
                            Utils.toastShort(context,handler,"Operazione completata");
                            if(aggiornamento_articoli!=null)
                                aggiornamento_articoli.Update();
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context,e);
                    }

                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.cancel();
                        }
                    });
                }
            };
            t.start();
        }
    }
    /**
     * Records that a container was picked up from a client or delivered to one. Pickup goes
     * straight to the address step with client id 0. Delivery first asks for the client. Both then
     * ask for an editable address and for notes before sending, and no step starts without a GPS
     * fix.
     */
    private class azioneRitiroConsegna {
        /**
         * Compile-time constants, allowed as static members of this inner class. azioniArticolo
         * passes them as the tipo argument.
         */
        public static final int RITIRO = 1;
        public static final int CONSEGNA = 2;
        Context context;
        RifiutiArticoliUbicati item;
        int tipo;
        Handler handler;
        int id_cliente = 0;
        String descrizione = "";
        String foto = "";
        String indirizzo = "";
        AlertDialog dialog_clienti;
        ListView list_ricerca;
        TextView txt_ricerca;
        Button btn_ricerca;

        ArrayList<Pair<Integer,String>> hash_risultati = new ArrayList<>();
        String filtro_clienti = "";
        public azioneRitiroConsegna(Context context, Handler handler, RifiutiArticoliUbicati item, int tipo) {
            this.context = context;
            this.item = item;
            this.handler = handler;

            this.tipo = tipo;

            // Without a fix the constructor only shows a toast and stops, because the address
            // lookup and the request both read the fix coordinates.
            if(lastKnownLocationFix==null){
                Utils.toastLong(context,handler,"Attendere localizzazione gps...");
                return;
            }

            switch (tipo) {
                case RITIRO:
                    calcolaIndirizzo();
                    break;
                case CONSEGNA:
                    selezionaCliente();
                    break;
            }
        }
        /**
         * Shows a searchable client list. Tapping a client stores its id, starts the address step,
         * and closes the list dialog.
         */
        private void selezionaCliente(){

            handler.post(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Selezione ubicazione");

                    LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View layout = factory.inflate(R.layout.dialog_rifiuti_seleziona_ubicazione, new LinearLayout(context), true);

                    txt_ricerca = layout.findViewById(R.id.txt_ricerca);
                    txt_ricerca.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                        }
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // The same rule as the location filter: a search starts as soon as
                            // more than two characters are typed, or on a button press.
                            if (s.length()>2) {
                                filtro_clienti = s.toString();
                                ricercaClienti();
                            }

                        }
                    });

                    btn_ricerca = layout.findViewById(R.id.btn_ricerca);
                    btn_ricerca.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            filtro_clienti = txt_ricerca.getText().toString();
                            ricercaClienti();
                        }
                    });

                    list_ricerca = layout.findViewById(R.id.list_ricerca);
                    list_ricerca.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            MyAdapter adapter = (MyAdapter) parent.getAdapter();
                            Pair<Integer,String> item = adapter.getItem(position);

                            id_cliente = item.first;
                            calcolaIndirizzo();

                            dialog_clienti.dismiss();
                        }
                    });

                    builder.setView(layout);
                    builder.setNegativeButton("Annulla",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    dialog_clienti = builder.create();
                    dialog_clienti.show();
                }
            });
        }
        /**
         * Loads matching clients and rebinds the list with a new adapter that copies
         * hash_risultati on the main thread. A service error is shown as a toast.
         */
        private void ricercaClienti() {
            Thread t = new Thread("ricercaClienti") {
                ProgressDialog progress;

                @Override
                public void run() {
                    try {
                        // Show progress dialog
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                progress = ProgressDialog.show(context, "", "Ricerca in corso...");
                            }
                        });

                        HashMap<String,String> map = new HashMap<>();
                        map.put("p_filtro",filtro_clienti);

                        EvoWebService evows = new EvoWebService(context);
                        WebServiceResponse wsr = evows.CALL_WS_JSON("RIFIUTI_GET_CLIENTI",map);

                        if(!wsr.error) {
                            hash_risultati.clear();

                            JSONArray arr_json = wsr.json.getJSONArray("CLIENTI");
                            for(int i = 0; i < arr_json.length(); i++){
                                JSONObject r = arr_json.getJSONObject(i);
                                int id = 0;
                                if (r.has("id")) {
                                    id = r.getInt("id");
                                }

                                String rag_soc = "";
                                if (r.has("ragione_sociale")) {
                                    rag_soc = r.getString("ragione_sociale");
                                }
                                hash_risultati.add(new Pair<>(id,rag_soc));
                            }


                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MyAdapter adapter = new MyAdapter(hash_risultati);
                                    list_ricerca.setAdapter(adapter);
                                }
                            });
                        } else {
                            Utils.toastShort(context,handler,wsr.response);
                        }
                    } catch (Exception e){
                        Utils.gestioneEccezioni(context,e);
                    } finally {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                progress.cancel();
                            }
                        });
                    }
                }
            };
            t.start();
        }
        /**
         * Reverse-geocodes the current fix through Utils.calcolaIndirizzo. The no-argument
         * callback does nothing; the Address callback opens an editable address field prefilled
         * with the first address line, with ", Italia" removed.
         */
        private void calcolaIndirizzo(){
            Utils.calcolaIndirizzo(context, handler, lastKnownLocationFix.getLatitude(), lastKnownLocationFix.getLongitude(), new Utils.calcolaIndirizzoRunnable() {
                @Override
                public void run() {

                }

                @Override
                public void run(final Address fetchedAddress) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Indirizzo");

                            final EditText input = new EditText(context);
                            input.setHint("Indirizzo...");
                            input.setLines(4);
                            input.setGravity(Gravity.TOP);
                            input.setText(fetchedAddress.getAddressLine(0).replace(", Italia",""));

                            builder.setView(input);
                            builder.setNegativeButton("Annulla",
                                    new DialogInterface.OnClickListener() {
                                        // Cancel keeps indirizzo as it was ("" at first) but still
                                        // goes on to the notes step. The dialog cannot be
                                        // dismissed any other way, so the flow always moves
                                        // forward.
                                        public void onClick(DialogInterface dialog, int id) {
                                            aggiungiDescrizione();
                                            dialog.dismiss();
                                        }
                                    });

                            builder.setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            indirizzo = input.getText().toString();
                                            aggiungiDescrizione();
                                            dialog.dismiss();
                                        }
                                    });

                            builder.setCancelable(false);
                            AlertDialog alert = builder.create();
                            alert.show();

                        }
                    });

                }
            });
        }
        /**
         * Asks for optional notes. Like the address step, both buttons continue, and only Ok
         * stores the typed text in descrizione.
         */
        private void aggiungiDescrizione(){

            handler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Note");

                    final EditText input = new EditText(context);
                    input.setHint("Note...");
                    input.setLines(4);
                    input.setGravity(Gravity.TOP);

                    builder.setView(input);
                    builder.setNegativeButton("Annulla",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    richiediFoto();
                                    dialog.dismiss();
                                }
                            });
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    descrizione = input.getText().toString();
                                    richiediFoto();
                                    dialog.dismiss();
                                }
                            });

                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

        }
        /**
         * Goes straight to sending, so foto stays "" in this flow.
         */
        private void richiediFoto(){
            inviaDati();
        }
        /**
         * Sends the pickup or delivery with a timestamp and the current fix coordinates. The
         * timestamp is formatted as dd/MM/yyyy HH:mm:ss using the device locale. Only an "OK"
         * response, ignoring case, counts as success.
         */
        private void inviaDati(){
            Thread t = new Thread("inviaDati") {
                ProgressDialog progress;

                @Override
                public void run() {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress = ProgressDialog.show(context, "", "Caricamento...");
                        }
                    });

                    try {
                        HashMap<String,String> map = new HashMap<>();
                        map.put("p_id_articolo_ub",String.valueOf(item.id));
                        map.put("p_id_cliente_articolo",String.valueOf(id_cliente));
                        map.put("p_dataora",new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
                        map.put("p_latitudine",String.valueOf(lastKnownLocationFix.getLatitude()));
                        map.put("p_longitudine",String.valueOf(lastKnownLocationFix.getLongitude()));
                        map.put("p_id_dispositivo",Utils.getIdDispositivo(context));
                        map.put("p_id_operatore",String.valueOf(Utils.getIdOperatore(context)));
                        map.put("p_descrizione",descrizione);
                        map.put("p_foto",foto);
                        map.put("p_indirizzo",indirizzo);

                        EvoWebService evows = new EvoWebService(context);
                        WebServiceResponse wsr = evows.CALL_WS("RIFIUTI_RITIRO_CONSEGNA_ARTICOLO",map, false);
                        if(wsr.error || !wsr.response.equalsIgnoreCase("OK")) {
                            Utils.genericRetry(context,handler,"Attenzione",wsr.response,new Runnable() {
                                @Override
                                public void run() {
                                    inviaDati();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    azioniArticolo(item);
                                }
                            });
                        } else {
                            Utils.toastShort(context,handler,"Operazione completata");
                            if(aggiornamento_articoli!=null)
                                aggiornamento_articoli.Update();
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context,e);
                    }

                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.cancel();
                        }
                    });
                }
            };
            t.start();
        }

        /**
         * Shows the client search results with the same row layout and copy-on-construction rule
         * as the location filter's adapter.
         */
        private class MyAdapter extends BaseAdapter {
            private final ArrayList<Pair<Integer,String>> mData;
            public MyAdapter(ArrayList<Pair<Integer,String>> data) {
                mData = new ArrayList<>();
                mData.addAll(data);
            }
            @Override
            public int getCount() {
                return mData.size();
            }
            @Override
            public Pair<Integer,String> getItem(int position) {
                return mData.get(position);
            }
            @Override
            public long getItemId(int position) {
                return 0;
            }
            @SuppressLint("InflateParams")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                if (convertView == null) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_rifiuti_ricerca_ubicazione_item_ricerca, parent, false);
                } else {
                    view = convertView;
                }

                Pair<Integer,String> item = getItem(position);

                TextView txt_descrizione = view.findViewById(R.id.txt_descrizione);
                txt_descrizione.setText(item.second);

                return view;
            }
        }
    }

    /**
     * Stores the article and the returned path before the camera activity returns, so
     * onActivityResult can pair the photo with the article under REQUEST_FOTO_ARTICOLO.
     */
    private void fotoArticolo(RifiutiArticoliUbicati item){
        try {
            lastPhotoArticolo = item;
            lastPhotoPath = Utils.scattaFoto(context, REQUEST_FOTO_ARTICOLO);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }
    private void azioneCentraMappa(RifiutiArticoliUbicati articolo){
        // The map fragment may be absent from the layout, in which case the action does nothing.
        RifiutiMapFragment fragment = (RifiutiMapFragment) getSupportFragmentManager().findFragmentById(R.id.rifiuti_fragment_map);
        if (fragment != null) {
            fragment.centraMappaArticolo(articolo);
        }
    }

    /**
     * Runs the container search and decides when to repeat it. A search starts on the first fix,
     * when the device moves far enough from the last search point, 60 seconds after the previous
     * search, or on request. Each search reads the current preferences and pushes the parsed list
     * to both fragments.
     */
    private class AggiornamentoArticoli {
        /**
         * distanza_massima is half the radius in metres and is the distance that triggers a new
         * search. lastSeachLocation is where the last radius search was made, and lastLocation is
         * the latest fix received.
         */
        int distanza_metri = 0;
        int distanza_massima = 0;
        int raggio = 0;
        Location lastLocation;
        Location lastSeachLocation;
        /**
         * The 60 is multiplied by 1000 in startTimer, giving a 60000 ms delay.
         */
        int secondi_timer = 60;
        EvoWebService evows;
        String filtro;
        /**
         * Runs on the main thread through the handler and only starts a new search thread, so the
         * network work stays off the UI thread.
         */
        Runnable delay_runnable = new Runnable() {
            @Override
            public void run() {
                ricercaArticoliThread();
            }
        };

        /**
         * Reads the saved filter and radius. No search is made here, because lastLocation is still
         * null.
         */
        public AggiornamentoArticoli() {
            evows = new EvoWebService(context);
            filtro = Utils.getPreference(context).getString("rifiuti_filtro_ricerca","");

            UpdateRaggio();
        }

        public void UpdateRaggio(){
            raggio = Utils.getPreference(context).getInt("rifiuti_raggio_ricerca",250);
            // Rounds half the radius. For example, 250 gives 125 and 251 gives 126 (125.5 rounded
            // up).
            distanza_massima = Math.round(raggio / 2f);

            // With a known position the map circle is redrawn and a new search runs at once;
            // before the first fix only the values are stored.
            if(lastLocation!=null) {
                updateRicercaMappa(raggio,lastLocation.getLatitude(),lastLocation.getLongitude());
                ricercaArticoliThread();
            }
        }
        public void UpdateFiltro(){
            filtro = Utils.getPreference(context).getString("rifiuti_filtro_ricerca","");

            if(lastLocation!=null) {
                updateRicercaMappa(raggio,lastLocation.getLatitude(),lastLocation.getLongitude());
                ricercaArticoliThread();
            }
        }

        /**
         * Removing before posting keeps at most one timer pending. Every search calls this, so the
         * 60-second wait restarts after each search, whatever started it.
         */
        public void startTimer() {
            handler.removeCallbacks(delay_runnable);
            handler.postDelayed(delay_runnable,secondi_timer*1000);
        }
        public void UpdateLocation(Location loc){
            try {
                // The first fix sets both positions and searches at once.
                if(this.lastLocation==null){
                    this.lastLocation = loc;
                    this.lastSeachLocation = loc;
                    ricercaArticoliThread();
                    return;
                }
                // A fix with exactly the same coordinates as the previous one is ignored.
                if(loc.getLatitude() == this.lastLocation.getLatitude() && loc.getLongitude() == lastLocation.getLongitude())
                    return;

                // Distance is measured from the last search point, not from the previous fix. For
                // example, with a 250 m radius, moving 130 m from the last search point triggers a
                // search, while several short moves only trigger one once they add up to 125 m
                // from that point.
                if (lastSeachLocation.distanceTo(loc) >= distanza_massima){
                    ricercaArticoliThread();
                }

                this.lastLocation = loc;
            } catch (Exception e) {
                Utils.gestioneEccezioni(context,e);
            }
        }
        public void Update(){
            ricercaArticoliThread();
        }
        /**
         * Builds the request from preferences on a worker thread, calls the zone search service,
         * parses each returned container, and hands the list to the fragments. The timer is
         * restarted first, so even a failed search is retried 60 seconds later.
         */
        private void ricercaArticoliThread(){
            Thread t = new Thread("ricercaArticoliThread") {
                String LOG_TAG = "ricercaArticoliThread";

                @Override
                public void run() {
                    try {
                        Log.d("EVO_RIFIUTI",LOG_TAG);
                        startTimer();

                        distanza_metri = 0;

                        String tipologie = Utils.getStringPreference(context,"rifiuti_tipologie_id");
                        String operatore = String.valueOf(Utils.getIdOperatore(context));

                        // The saved locations are sent only when location filtering is enabled;
                        // otherwise p_clienti is empty.
                        String clienti = (Utils.getBooleanPreference(context, "rifiuti_map_ricerca_ubicazioni_abilita"))?Utils.getStringPreference(context,"rifiuti_ubicazioni_ids"):"";

                        String raggio = "0";
                        String lat = "0";
                        String lon = "0";
                        // With radius search disabled or no position yet, the radius and
                        // coordinates stay "0". lastSeachLocation moves only when a search
                        // actually uses the position.
                        if(Utils.getBooleanPreference(context,"rifiuti_map_ricerca_raggio_abilita") && lastLocation!=null) {
                            lastSeachLocation = lastLocation;
                            raggio = String.valueOf(AggiornamentoArticoli.this.raggio);
                            lat = String.valueOf(lastLocation.getLatitude());
                            lon = String.valueOf(lastLocation.getLongitude());
                        }

                        // The text filter is sent only when it is enabled and a position is known.
                        String filtro = (Utils.getBooleanPreference(context,"rifiuti_map_ricerca_filtro_abilita") && lastLocation!=null)?AggiornamentoArticoli.this.filtro:"";


                        HashMap<String,String> map = new HashMap<>();
                        map.put("p_tipologie", tipologie);
                        map.put("p_raggio", raggio);
                        map.put("p_lat", lat);
                        map.put("p_lon", lon);
                        map.put("p_id_operatore", operatore);
                        map.put("p_clienti", clienti);
                        map.put("p_filtro", filtro);
                        // p_terminate is the opposite of the hide-finished preference: when hiding
                        // is on, "false" is sent.
                        map.put("p_terminate", String.valueOf(!Utils.getBooleanPreference(context,"rifiuti_map_ricerca_nascondi_terminate")));

                        // Tells the map which area was searched. The strings are parsed back, so a
                        // disabled radius shows as radius 0 at coordinates 0,0.
                        updateRicercaMappa(Integer.parseInt(raggio),Double.parseDouble(lat),Double.parseDouble(lon));

                        ArrayList<RifiutiArticoliUbicati> listItem = new ArrayList<>();

                        WebServiceResponse wsr = evows.CALL_WS_JSON("RIFIUTI_GET_ARTICOLI_UBICATI_ZONA",map);

                        if(wsr.error) {
                            Utils.toastShort(context,handler,wsr.response);
                        }
                        else if(wsr.json!=null) {
                            // A response without the ARTICOLI_UBICATI key returns early, and both
                            // fragments keep their previous list.
                            if(!wsr.json.has("ARTICOLI_UBICATI"))
                                return;

                            JSONArray arr_json = wsr.json.getJSONArray("ARTICOLI_UBICATI");
                            for(int i = 0; i < arr_json.length(); i++){
                                RifiutiArticoliUbicati item = new RifiutiArticoliUbicati();

                                JSONObject r = arr_json.getJSONObject(i);

                                if (r.has("id")) {
                                    item.id = r.getInt("id");
                                }

                                if (r.has("id_macchina")) {
                                    item.id_macchina = r.getInt("id_macchina");
                                }

                                if (r.has("matricola")) {
                                    item.matricola = r.getString("matricola");
                                }

                                if (r.has("barcode")) {
                                    item.barcode = r.getString("barcode");
                                }

                                // Text fields that arrive as the literal string "null" are
                                // skipped, so the item keeps its default value.
                                if (r.has("note") && !r.getString("note").equalsIgnoreCase("null")) {
                                    item.note = r.getString("note");
                                }

                                if (r.has("codice_macchina")) {
                                    item.codice_macchina = r.getString("codice_macchina");
                                }

                                if (r.has("desc_macchina")) {
                                    item.desc_macchina = r.getString("desc_macchina");
                                }

                                if (r.has("latitudine")) {
                                    item.latitudine = r.getDouble("latitudine");
                                }

                                if (r.has("longitudine")) {
                                    item.longitudine = r.getDouble("longitudine");
                                }

                                // link is read only when a distance is present.
                                if (r.has("distanza")) {
                                    item.distanza = r.getDouble("distanza");
                                    if (r.has("link") && !r.getString("link").equalsIgnoreCase("null"))
                                        item.link = r.getString("link");
                                }

                                // Numeric fields use isNull, so a JSON null leaves the default
                                // instead of failing getInt.
                                if (r.has("id_manutenzione") && !r.isNull("id_manutenzione")) {
                                    item.id_manutenzione= r.getInt("id_manutenzione");
                                }

                                if (r.has("stato_manutenzione") && !r.isNull("stato_manutenzione")) {
                                    item.stato_manutenzione= r.getInt("stato_manutenzione");
                                }

                                if (r.has("note") && !r.getString("note").equalsIgnoreCase("null")) {
                                    item.note= r.getString("note");
                                }

                                if (r.has("descrizione") && !r.getString("descrizione").equalsIgnoreCase("null")) {
                                    item.descrizione= r.getString("descrizione");
                                }

                                if (r.has("quantita") && !r.isNull("quantita")) {
                                    item.quantita= r.getInt("quantita");
                                }

                                if (r.has("id_cliente") && !r.isNull("id_cliente")) {
                                    item.id_cliente= r.getInt("id_cliente");
                                }

                                if (r.has("desc_cliente") && !r.isNull("desc_cliente")) {
                                    item.desc_cliente= r.getString("desc_cliente");
                                }

                                if (r.has("indirizzo") && !r.isNull("indirizzo")) {
                                    item.indirizzo= r.getString("indirizzo");
                                }

                                listItem.add(item);
                            }

                            // Called on the search's worker thread with the complete list.
                            updateFragmentList(listItem);
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context,e);
                    }
                }
            };
            t.start();
        }
        /**
         * Sends the same list to the list fragment and to the map fragment, skipping any fragment
         * that is not in the layout.
         */
        private void updateFragmentList(List<RifiutiArticoliUbicati> items) {
            RifiutiArticoliFragment fragment = (RifiutiArticoliFragment) getSupportFragmentManager().findFragmentById(R.id.rifiuti_fragment_list);
            if (fragment != null) {
                fragment.updateItems(items);
            }
            RifiutiMapFragment fragment_mappa = (RifiutiMapFragment) getSupportFragmentManager().findFragmentById(R.id.rifiuti_fragment_map);
            if (fragment_mappa != null) {
                fragment_mappa.updateItems(items);
            }
        }
        private void updateRicercaMappa(int raggio,double lat,double lon) {
            RifiutiMapFragment fragment = (RifiutiMapFragment) getSupportFragmentManager().findFragmentById(R.id.rifiuti_fragment_map);
            if (fragment != null) {
                fragment.updateUltimaRicerca(raggio,lat,lon);
            }
        }
    }


    /**
     * The three helpers below ask the list fragment, when present, to refresh the label for
     * locations, radius or text filter after the matching preference changes.
     */
    private void updateFragmentUbicazioni() {
        RifiutiArticoliFragment fragment = (RifiutiArticoliFragment) getSupportFragmentManager().findFragmentById(R.id.rifiuti_fragment_list);
        if (fragment != null) {
            fragment.aggiornaUbicazioni();
        }
    }
    private void updateFragmentRaggio() {
        RifiutiArticoliFragment fragment = (RifiutiArticoliFragment) getSupportFragmentManager().findFragmentById(R.id.rifiuti_fragment_list);
        if (fragment != null) {
            fragment.aggiornaRaggio();
        }
    }
    private void updateFragmentFiltro() {
        RifiutiArticoliFragment fragment = (RifiutiArticoliFragment) getSupportFragmentManager().findFragmentById(R.id.rifiuti_fragment_list);
        if (fragment != null) {
            fragment.aggiornaFiltroTesto();
        }
    }

}
