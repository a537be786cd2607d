/*
 * Shows a diagnostic screen of device and connectivity state, refreshed once a second. onCreate
 * wires two buttons to system settings screens and starts a Timer whose ticks call bindingData,
 * which posts the view updates to the UI thread. onResume refreshes at once and onDestroy cancels
 * the timer. Each refresh shows the clock, the last_reboot and secure-transmission preferences,
 * network, APN, GPS and airplane-mode state, and the device make and model. cambiaAPN and the
 * nested APNAdapter make a two-step dialog for choosing a default APN.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.type.APN;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Diagnostica extends Activity {

    private EvoUtils evo = new EvoUtils();
    private Context context;
    /**
     * Kept as a field so onDestroy can cancel it.
     */
    private Timer timer;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.diagnostica);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Button btn_1 = findViewById(R.id.btn_1);
        // btn_1 opens the wireless settings and btn_2 the APN settings. Both only start system
        // activities and read nothing back.
        btn_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                apriSetting();
            }
        });

        Button btn_2 = findViewById(R.id.btn_2);
        btn_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                apriApnSetting();
            }
        });

        timer = new Timer();
        // The first tick comes after 1000 ms and then every 1000 ms on the Timer's own thread,
        // which is why bindingData goes through runOnUiThread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                bindingData();
            }
        }, 1000, 1000);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes at once, so the screen fills without waiting for the first timer tick.
        bindingData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks, so the timer thread no longer posts updates after destruction.
        timer.cancel();
    }

    private void bindingData(){

        try {
            // Views may only be touched on the UI thread. The try around this call covers only the
            // posting, so it does not catch an exception thrown inside run().
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Day/month/year with 24-hour time, used for both the current time and the
                    // last reboot.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                    TextView txt_data = findViewById(R.id.txt_data);
                    String dataOggi = formatter.format(System.currentTimeMillis());
                    txt_data.setText(dataOggi);

                    TextView txt_reboot = findViewById(R.id.txt_reboot);
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // Read as milliseconds. When the preference is missing, 0 formats as the epoch
                    // start in the device's time zone.
                    long lastEvent = sharedPreferences.getLong("last_reboot",0);
                    txt_reboot.setText(formatter.format(lastEvent));

                    TextView txt_connessione = findViewById(R.id.txt_connessione);
                    boolean online = evo.checkNetwork(context);
                    txt_connessione.setText(online ? "online" : "offline");
                    txt_connessione.setTextColor(online ? Color.GREEN : Color.RED);

                    String apn = "";
                    UT_ApnManager apnManager = new UT_ApnManager(context);
                    apn = apnManager.GetDefaultAPNName();
                    TextView txt_apn = findViewById(R.id.txt_apn);
                    txt_apn.setText(apn);

                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    TextView txt_gps = findViewById(R.id.txt_gps);
                    txt_gps.setText(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "abilitato" : "disabilitato");
                    txt_gps.setTextColor(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? Color.GREEN : Color.RED );

                    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Null when no network is active, which leaves the three network fields blank.
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                    TextView txt_internet = findViewById(R.id.txt_internet);
                    txt_internet.setText(activeNetwork!=null ? activeNetwork.getTypeName() : "");
                    TextView txt_internet_2 = findViewById(R.id.txt_internet_2);
                    txt_internet_2.setText(activeNetwork!=null ? activeNetwork.getSubtypeName() : "");
                    TextView txt_state = findViewById(R.id.txt_state);
                    txt_state.setText(activeNetwork!=null ? activeNetwork.getDetailedState().name() : "");

                    // A non-zero value means airplane mode is on. The colours are inverted here:
                    // red when on, green when off.
                    boolean isEnabled = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
                    TextView txt_aereo = findViewById(R.id.txt_aereo);
                    txt_aereo.setText(isEnabled ? "abilitata" : "disabilitata");
                    txt_aereo.setTextColor(isEnabled ? Color.RED : Color.GREEN );

                    TextView txt_marca = findViewById(R.id.txt_marca);
                    txt_marca.setText(android.os.Build.MANUFACTURER);
                    TextView txt_modello = findViewById(R.id.txt_modello);
                    txt_modello.setText(android.os.Build.MODEL);

                    TextView txt_tx_sicura = findViewById(R.id.txt_tx_sicura);
                    // A missing preference defaults to false, which shows "non abilitata" in red.
                    txt_tx_sicura.setText(!Utils.getPreference(context).getBoolean("Trasmissione_Sicura_Dev", false) ? "non abilitata" : "abilitata" );
                    txt_tx_sicura.setTextColor(!Utils.getPreference(context).getBoolean("Trasmissione_Sicura_Dev", false) ? Color.RED : Color.GREEN );

                    Log.d("","");
                }
            });

        } catch (Exception e) {

            Log.d("","");

        }

    }

    private void apriApnSetting(){
        Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
        startActivity(intent);
    }

    private void apriSetting(){
        Intent in = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
        startActivity(in);
    }

    /**
     * Lists the APNs from UT_ApnManager in a dialog. Tapping one closes it and asks for
     * confirmation, and only Ok calls SetDefaultAPN with that entry's ID. Any exception while
     * building the dialog ends the method with nothing shown and nothing logged.
     */
    private void cambiaAPN(){

        try {

            final UT_ApnManager apnManager = new UT_ApnManager(context);
            ListView listView = new ListView(context);
            ArrayList<APN> array_apn = apnManager.GetApnArray();
            APNAdapter adapter = new APNAdapter(context, array_apn);

            listView.setAdapter(adapter);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Modifica APN");
            builder.setView(listView);
            builder.setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

                    // getItemAtPosition goes through the adapter and returns the APN for that row.
                    final APN apn_selected = (APN) arg0.getItemAtPosition(position);
                    dialog.dismiss();

                    AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                    builder2.setTitle("Modifica APN");
                    builder2.setMessage("Impostare " + apn_selected.APN + " come APN predefinito?");
                    builder2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the captured final apn_selected and apnManager. The dialog
                            // parameter here shadows the outer dialog.
                            apnManager.SetDefaultAPN(apn_selected.ID);
                            dialog.dismiss();
                        }
                    });
                    builder2.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog2 = builder2.create();
                    dialog2.show();
                }
            });

        } catch (Exception e) {
        }

    }

    /**
     * An inner class, so each instance keeps a reference to the enclosing activity.
     */
    public class APNAdapter extends ArrayAdapter<APN> {
        private final Context context;
        private final ArrayList<APN> values;

        public APNAdapter(Context context, ArrayList<APN> values) {
            super(context, android.R.layout.simple_list_item_1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView= inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            TextView textView = rowView.findViewById(android.R.id.text1);
            textView.setText(values.get(position).APN);
            return rowView;
        }
    }

}
