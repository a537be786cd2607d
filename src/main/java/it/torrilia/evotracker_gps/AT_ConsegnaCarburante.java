/*
 * Records a fuel delivery from a tank vehicle to a destination vehicle and operator, then sends it
 * to a web service and can print a receipt. The tank, destination vehicle and destination operator
 * are each chosen through a filter prompt, a web-service search and a list dialog (ricerca). Each
 * choice is stored in SharedPreferences by setPref, and rebindButtons copies it onto the buttons.
 * trasmettiRapportino checks the form on a background thread and calls CARBURANTE_INSERT, which
 * must answer "OK". On success it saves the end reading as the next start reading and resets the
 * form. If a printer address is stored, it offers a Bluetooth receipt through StampaThread, which
 * waits on stato_stampante as mHandler updates it. GPS broadcasts feed lastKnownLocationFix, which
 * drives the signal display and the coordinates that are sent.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.util.Pair;

import it.torrilia.type.Cliente;
import it.torrilia.type.Operatore;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fields are shared by the UI thread, the GPS broadcast receiver and background Thread objects
 * used for network calls and printing. Dialogs opened from a background thread are shown through
 * mHandler, a ricerca handler or runOnUiThread.
 */
public class AT_ConsegnaCarburante extends Activity {
    /**
     * The selection kinds 1, 2 and 3 are also the tipo argument of getPref, setPref and ricerca.
     * rebindButtons, resetFields and trasmettiRapportino pass them as plain literals, so changing
     * a value here breaks those calls.
     */
    private static final int DESTINATARIO_OPERATORE = 3;
    private static final int DESTINATARIO_VEICOLO = 2;
    /**
     * These message codes share the switch in mHandler with the printer connection codes 11, 12,
     * 13 and 15, so they must not take any of those values.
     */
    private static final int BT_WRITE = 5;
    private static final int TOAST_SHORT = 6;
    private static final int TOAST_LONG = 7;
    private static final int CISTERNA = 1;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Set to this in onCreate. Threads and inner classes cast it to Activity to reach
     * runOnUiThread, and use it to build dialogs and read preferences.
     */
    public Context context;
    // COMPONENTI
    ProgressDialog dialog_caricamento;
    AlertDialog dialog;
    Button btn_trasmetti;
    TextView txt_litri;
    TextView txt_cont_iniziale;
    TextView txt_cont_finale;
    TextView txt_data;
    TextView txt_ora;
    TextView txt_ore_km;
    Button btn_cisterna;
    Button btn_destinatario_veicolo;
    Button btn_destinatario_operatore;
    /**
     * Created anew on the UI thread by StampaThread for each connection attempt, so it stays null
     * until the first print. onDestroy checks for null before stopping it.
     */
    private UT_BluetoothService mBTService = null;
    /**
     * Printer state: 0 means waiting or unknown, 1 connected, 2 connection failed, 3 disconnected.
     * mHandler writes it on the main thread and StampaThread busy-waits on it, so volatile is what
     * makes each write visible to the waiting thread.
     */
    private volatile int stato_stampante = 0;
    /**
     * The latest fix from the GPS broadcast. While it is null, updateLocation shows nothing and
     * trasmettiRapportino sends empty coordinates.
     */
    private Location lastKnownLocationFix;
    /**
     * The date and time pickers read these fields back by splitting on "/" and ":", so changing
     * either pattern also means changing that parsing in onCreate.
     */
    SimpleDateFormat SDF_data = new SimpleDateFormat("dd/MM/yyyy");
    SimpleDateFormat SDF_ora = new SimpleDateFormat("HH:mm");
    /**
     * Compared with 60 and divided by 60 in updateLocation. A value of 150 shows "perso da 2
     * minuti" because of integer division.
     */
    private int time_invalid = 0;
    /**
     * Registered in onCreate for the "it.torrilia.GPS" action. It keeps the Location passed under
     * "locationFix" and refreshes the GPS labels.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only the "it.torrilia.GPS" broadcast is handled. Any exception, including an
                // intent with no action, is ignored.
                if (intent.getAction().equalsIgnoreCase("it.torrilia.GPS")) {
                    // getParcelableExtra returns null when the extra is missing, and
                    // updateLocation then leaves the labels as they were.
                    lastKnownLocationFix = intent.getParcelableExtra("locationFix");
                    updateLocation();
                }
            } catch (Exception ex) {
            }
        }
    };

    // OnCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup runs as one try block with an empty catch. If a step throws, the later steps are
        // skipped and no message is shown; views wired before that point keep their listeners.
        super.onCreate(savedInstanceState);
        try {
            // Assigned before anything else because dialogs, preference reads and threads below
            // all reach the activity through this field.
            context = this;
            // The theme is set before setContentView so the layout is inflated with it.
            setTheme(Global.THEME);
            setContentView(R.layout.consegna_carburante);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            txt_cont_iniziale = (TextView) findViewById(R.id.txt_cont_iniziale);
            txt_cont_finale = (TextView) findViewById(R.id.txt_cont_finale);
            txt_litri = (TextView) findViewById(R.id.txt_litri);

            txt_data = (TextView) findViewById(R.id.txt_data);
            // Tapping the date opens a DatePicker seeded from the current text. The text changes
            // only when Ok is pressed.
            txt_data.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Data");
                            final DatePicker datePicker = new DatePicker(context);
                            datePicker.setCalendarViewShown(false);
                            // resetFields and the Ok button below always write the text as
                            // dd/MM/yyyy, so the split yields day, month and year in that order.
                            String[] temp_data = txt_data.getText().toString().split("/");

                            int year = Integer.parseInt(temp_data[2]);
                            // DatePicker months are 0-based, so a month field of 03 becomes 2 here
                            // and Ok adds the 1 back.
                            int month = Integer.parseInt(temp_data[1]) - 1;
                            int day = Integer.parseInt(temp_data[0]);
                            try {
                                // The listener is null because picker changes are copied back only
                                // when Ok is pressed.
                                datePicker.init(year, month, day, null);
                            } catch (Exception ex) {
                            }
                            builder.setView(datePicker);
                            builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Rebuilds the dd/MM/yyyy shape with zero padding. Day 5 and
                                    // month index 2 give "05/03/" followed by the year, which the
                                    // next opening splits back correctly.
                                    txt_data.setText(String.format("%02d", datePicker.getDayOfMonth()) + "/" + String.format("%02d", (datePicker.getMonth() + 1)) + "/" + String.valueOf(datePicker.getYear()));
                                    dialog.dismiss();

                                }
                            });
                            builder.setCancelable(true);
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();

                        }
                    }
            );
            txt_ora = (TextView) findViewById(R.id.txt_ora);
            txt_ora.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Ora");
                            final TimePicker timePicker = new TimePicker(context);
                            // The 24-hour view matches the HH pattern of SDF_ora, so hours above
                            // 12 round-trip unchanged.
                            timePicker.setIs24HourView(true);
                            // The text is in HH:mm form as written by resetFields or the Ok
                            // button, so part 0 is the hour and part 1 the minute.
                            String[] temp_ora = txt_ora.getText().toString().split(":");
                            int hour = Integer.parseInt(temp_ora[0]);
                            int minute = Integer.parseInt(temp_ora[1]);
                            try {
                                timePicker.setCurrentHour(hour);
                                timePicker.setCurrentMinute(minute);
                            } catch (Exception ex) {
                            }
                            builder.setView(timePicker);
                            builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Zero padding keeps the HH:mm shape: hour 9 and minute 5 give
                                    // "09:05".
                                    txt_ora.setText(String.format("%02d", timePicker.getCurrentHour()) + ":" + String.format("%02d", timePicker.getCurrentMinute()));
                                    dialog.dismiss();

                                }
                            });
                            builder.setCancelable(true);
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();

                        }
                    }
            );

            btn_cisterna = (Button) findViewById(R.id.btn_cisterna);
            btn_cisterna.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Constructing a ricerca starts the whole flow at once: filter prompt,
                    // web-service lookup, list dialog, then setPref. The object is not kept.
                    ricerca ric_cisterna = new ricerca(CISTERNA);
                }
            });
            btn_destinatario_veicolo = (Button) findViewById(R.id.btn_destinatario_veicolo);
            btn_destinatario_veicolo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ricerca ric_destinatario = new ricerca(DESTINATARIO_VEICOLO);
                }
            });
            btn_destinatario_operatore = (Button) findViewById(R.id.btn_destinatario_operatore);
            btn_destinatario_operatore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ricerca ric_op_carburante = new ricerca(DESTINATARIO_OPERATORE);
                }
            });

            // Computes the dispensed litres as the final reading minus the initial reading. A
            // field that Utils.isDouble rejects counts as 0. For example, 1200.5 and 1250 give
            // "49.50" in dark green, while equal readings give "0.00" in dark red. String.format
            // uses the default locale, so the decimal separator may be a comma;
            // trasmettiRapportino turns it back into a dot.
            TextWatcher contatoriWatcher = new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    String text_i = txt_cont_iniziale.getText().toString();
                    String text_f = txt_cont_finale.getText().toString();
                    // While either reading is empty, txt_litri keeps its previous text;
                    // resetFields is what clears it.
                    if (!text_i.equals("") && !text_f.equals("")) {
                        double contatore_iniziale = (Utils.isDouble(text_i) ? Double.parseDouble(text_i) : 0);
                        double contatore_finale = (Utils.isDouble(text_f) ? Double.parseDouble(text_f) : 0);
                        double litri = contatore_finale - contatore_iniziale;
                        txt_litri.setText(String.format("%.2f", litri));
                        if (litri > 0) {
                            txt_litri.setTextColor(getResources().getColor(R.color.verde_scuro));
                        } else {
                            txt_litri.setTextColor(getResources().getColor(R.color.rosso_scuro));
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            };
            // The same watcher is attached to both fields, so editing either one recomputes the
            // litres.
            txt_cont_iniziale.addTextChangedListener(contatoriWatcher);
            txt_cont_finale.addTextChangedListener(contatoriWatcher);

            txt_ore_km = (TextView) findViewById(R.id.txt_ore_km);

            // The send button starts trasmettiRapportino, which does the checks and the network
            // call on its own thread.
            btn_trasmetti = (Button) findViewById(R.id.btn_trasmetti);
            btn_trasmetti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trasmettiRapportino();
                }
            });

            // resetFields posts its work to mHandler, so the fields are filled after onCreate
            // returns.
            resetFields();

            // Reset Pulsanti
            rebindButtons();

            // GPS
            registerReceiver(broadcastReceiver, new IntentFilter("it.torrilia.GPS"));

        } catch (Exception e) {
        }
    }

    // Destroy
    @Override
    protected void onDestroy() {
        // Stops the Bluetooth service only when one exists and reports a connection.
        super.onDestroy();

        // Stop the Bluetooth services
        if (mBTService != null && mBTService.isConnected())
            mBTService.stop();
    }

    // *********************
    // *** GESTIONE MENU ***
    // *********************

    // Click back
    @Override
    public void onBackPressed() {
        // Back leaves the module only if the user confirms in Utils.genericQuest; finish is the
        // Runnable passed for that answer.
        Utils.genericQuest(context, mHandler, "Attenzione", "Uscire dal modulo",
                new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                },
                null);
    }

    /**
     * Posts to mHandler so the views change on the main thread even though the receiver triggers
     * it. Thresholds are in metres of reported accuracy: 50 gives low accuracy in violet, 25 gives
     * medium in orange, 12 gives high in dark green. When time_invalid is above 60, the
     * signal-lost message takes precedence over all of these.
     */
    protected void updateLocation() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (lastKnownLocationFix != null) {
                    // COMPONENTI
                    TextView textview_gps = (TextView) findViewById(R.id.txt_gps);
                    TextView textview_precision = (TextView) findViewById(R.id.txt_prec);

                    // LETTURA VALORI
                    String gps_signal = "";
                    // Only the "gps" provider is labelled [GPS]; any other provider, such as
                    // network, is shown as [GSM].
                    if (lastKnownLocationFix.getProvider().equals("gps")) {
                        gps_signal = "[GPS]";
                    } else {
                        gps_signal = "[GSM]";
                    }

                    // CALCOLI
                    if (time_invalid > 60) {
                        textview_gps.setText(gps_signal + " perso da " + time_invalid / 60 + " minuti");
                        textview_gps.setTextColor(getResources().getColor(R.color.viola_scuro));
                        textview_precision.setTextColor(getResources().getColor(R.color.viola_scuro));
                    } else if (lastKnownLocationFix.getAccuracy() > 40) {
                        textview_gps.setText(gps_signal + " PRECISIONE BASSA");
                        textview_gps.setTextColor(getResources().getColor(R.color.viola_scuro));
                        textview_precision.setTextColor(getResources().getColor(R.color.viola_scuro));
                    } else if (lastKnownLocationFix.getAccuracy() <= 16) {
                        textview_gps.setText(gps_signal + " PRECISIONE ALTA");
                        textview_gps.setTextColor(getResources().getColor(R.color.verde_scuro));
                        textview_precision.setTextColor(getResources().getColor(R.color.verde_scuro));
                    } else {
                        textview_gps.setText(gps_signal + " PRECISIONE MEDIA");
                        textview_gps.setTextColor(getResources().getColor(R.color.arancione));
                        textview_precision.setTextColor(getResources().getColor(R.color.arancione));
                    }

                    // RESOCONTO FINALE
                    textview_precision.setText(String.valueOf((int) lastKnownLocationFix.getAccuracy()) + "m");
                }
            }
        });
    }

    // ********************************************
    // *** METODI GESTIONE (SETTINGS , PREFS...) ***
    // ********************************************

    // RESET Fields
    private void resetFields() {
        // Posted to mHandler because trasmettiRapportino calls this from its background thread
        // after a successful send.
        try {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // PREFERENCES CONTATORE
                        SharedPreferences SP_Pref_Dispositivo = PreferenceManager.getDefaultSharedPreferences(context);
                        // Holds the end reading saved after the last successful send. setPref
                        // writes 0 under the same key name through Utils.getPreference when a tank
                        // is chosen.
                        Float lettura_memo = SP_Pref_Dispositivo.getFloat("pref_ubicazione_cisterna_cont_float", 0);

                        // A stored value of 0 or less means there is no reading, so the start
                        // field is left empty. A stored 1250 shows as "1250.0" through
                        // String.valueOf.
                        if (lettura_memo > 0) {
                            txt_cont_iniziale.setText(String.valueOf(lettura_memo));
                        } else {
                            txt_cont_iniziale.setText("");
                        }

                        txt_cont_finale.setText("");
                        txt_ore_km.setText("");
                        txt_litri.setText("");
                        // Date and time restart at the current moment in the same patterns the
                        // pickers parse.
                        txt_data.setText(SDF_data.format(System.currentTimeMillis()));
                        txt_ora.setText(SDF_ora.format(System.currentTimeMillis()));
                        // Clears the destination vehicle (kind 2) with id 0, which
                        // trasmettiRapportino treats as not selected. The tank and destination
                        // operator choices carry over to the next delivery.
                        setPref(2, 0, "");
                        ((ScrollView) findViewById(R.id.scrollView)).fullScroll(ScrollView.FOCUS_UP);
                    } catch (Exception ex) {
                        Log.d("", "");
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    // Rebind Pulsanti
    private void rebindButtons() {
        // Shows each stored description, or "Selezionare..." when it is empty. If getPref returns
        // null, the dereference throws, the empty catch ends the method, and the remaining buttons
        // keep their old text.
        try {
            Pair<Integer, String> coppia = this.getPref(1);
            if (coppia.second.toString().equals("")) {
                btn_cisterna.setText("Selezionare...");
            } else {
                btn_cisterna.setText(coppia.second.toString());
            }
            coppia = this.getPref(2);
            if (coppia.second.toString().equals("")) {
                btn_destinatario_veicolo.setText("Selezionare...");
            } else {
                btn_destinatario_veicolo.setText(coppia.second.toString());
            }
            coppia = this.getPref(3);
            if (coppia.second.toString().equals("")) {
                btn_destinatario_operatore.setText("Selezionare...");
            } else {
                btn_destinatario_operatore.setText(coppia.second.toString());
            }
        } catch (Exception e) {
        }
    }

    // Set PreferencesPref
    private void setPref(int tipo, int id, String desc) {
        // Saves the chosen id and description for one kind, then calls rebindButtons so the button
        // labels follow. Choosing a tank also stores 0 as the saved counter reading. A tipo other
        // than 1 to 3 writes nothing, but the commit and the rebind still run.
        try {
            SharedPreferences p = Utils.getPreference(this.context);
            SharedPreferences.Editor editor = p.edit();
            switch (tipo) {
                case CISTERNA:
                    editor.putInt("pref_id_ubicazione_cisterna", id);
                    editor.putString("pref_ubicazione_cisterna", desc);
                    editor.putFloat("pref_ubicazione_cisterna_cont_float", 0);
                    break;
                case DESTINATARIO_VEICOLO:
                    editor.putInt("pref_carburante_destinatario_veicolo_id", id);
                    editor.putString("pref_carburante_destinatario_veicolo", desc);
                    break;
                case DESTINATARIO_OPERATORE:
                    editor.putInt("pref_carburante_destinatario_operatore_id", id);
                    editor.putString("pref_carburante_destinatario_operatore", desc);
                    break;
            }
            // commit writes synchronously, so rebindButtons right after it reads the new values.
            editor.commit();

            // Reset Pulsanti
            rebindButtons();
        } catch (Exception e) {
        }
    }

    // Get Preferences
    private Pair<Integer, String> getPref(int tipo) {
        // Returns null for a tipo other than 1 to 3, or when a Utils call throws. Callers
        // dereference the result inside their own try blocks.
        Pair<Integer, String> coppia = null;
        try {
            switch (tipo) {
                case CISTERNA:
                    coppia = new Pair<Integer, String>(Utils.getIntPreference(this.context, "pref_id_ubicazione_cisterna"), Utils.getStringPreference(this.context, "pref_ubicazione_cisterna"));
                    break;
                case DESTINATARIO_VEICOLO:
                    coppia = new Pair<Integer, String>(Utils.getIntPreference(this.context, "pref_carburante_destinatario_veicolo_id"), Utils.getStringPreference(this.context, "pref_carburante_destinatario_veicolo"));
                    break;
                case DESTINATARIO_OPERATORE:
                    coppia = new Pair<Integer, String>(Utils.getIntPreference(this.context, "pref_carburante_destinatario_operatore_id"), Utils.getStringPreference(this.context, "pref_carburante_destinatario_operatore"));
                    break;
            }
        } catch (Exception e) {
        }
        return coppia;
    }

    // *************************
    // *** METODI DI RICERCA ***
    // *************************

    // Classe Ricerca Interna
    public class ricerca {
        /**
         * tipo selects what is searched and where the choice is stored. filtro holds the text
         * typed in the filter prompt.
         */
        int tipo;
        Handler handler;
        String filtro;

        // Costruttore Classe
        public ricerca(int ricerca) {
            // The handler is bound to the main looper, so the constructor can post the filter
            // dialog whatever thread creates the object.
            this.tipo = ricerca;
            this.handler = new Handler(Looper.getMainLooper());
            filtro();
        }

        // Filtro Ricerca
        private void filtro() {
            // Ok stores the typed text (possibly empty) and starts ricercaWS. Annulla ends the
            // flow with no lookup and no change to the stored choice.
            this.handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                                alertDialog.setTitle("Filtro");
                                final EditText input = new EditText(context);
                                alertDialog.setView(input);
                                alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        filtro = input.getText().toString();
                                        dialog.dismiss();
                                        ricercaWS();
                                    }
                                });
                                alertDialog.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();

                                    }
                                });
                                alertDialog.create().show();
                            } catch (Exception ex) {

                            }
                        }
                    }
            );
        }

        // Ricerca WebService
        private void ricercaWS() {
            // Runs the lookup off the UI thread. It fills options and options_id as parallel
            // arrays, so index i of both comes from the same record, then posts the list dialog to
            // the main thread.
            new Thread("") {
                ProgressDialog progress;
                String[] options;
                int[] options_id;

                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // runOnUiThread from a background thread queues the runnable
                                    // on the main thread. Because the cancel at the end is queued
                                    // the same way and later, the dialog is shown before it is
                                    // cancelled.
                                    progress = ProgressDialog.show(context, "", "Caricamento...");
                                }
                            }
                    );
                    try {
                        ArrayList<Cliente> lista_clienti;
                        ArrayList<Operatore> lista_operatori;

                        switch (tipo) {
                            // Tank and destination vehicle both search clients with
                            // CLIENTI_GET_ZONA_2. Ragione_Sociale labels each item and ID is the
                            // id that gets stored.
                            case CISTERNA: // VEICOLI
                                lista_clienti = CLIENTI_GET_ZONA_2(filtro);
                                options = new String[lista_clienti.size()];
                                options_id = new int[lista_clienti.size()];
                                for (int i = 0; i < lista_clienti.size(); i++) {
                                    options[i] = lista_clienti.get(i).Ragione_Sociale;
                                    options_id[i] = lista_clienti.get(i).ID;
                                }
                                break;
                            case DESTINATARIO_VEICOLO: // VEICOLI
                                lista_clienti = CLIENTI_GET_ZONA_2(filtro);
                                options = new String[lista_clienti.size()];
                                options_id = new int[lista_clienti.size()];
                                for (int i = 0; i < lista_clienti.size(); i++) {
                                    options[i] = lista_clienti.get(i).Ragione_Sociale;
                                    options_id[i] = lista_clienti.get(i).ID;
                                }
                                break;
                            case DESTINATARIO_OPERATORE: // OPERATORI
                                // Operators come from EvoWebService.OPERATORI_GET with the same
                                // filter. Nome_Operatore labels each item and ID_Operatore is the
                                // stored id.
                                lista_operatori = new EvoWebService(context).OPERATORI_GET(filtro);
                                options = new String[lista_operatori.size()];
                                options_id = new int[lista_operatori.size()];
                                for (int i = 0; i < lista_operatori.size(); i++) {
                                    options[i] = lista_operatori.get(i).Nome_Operatore;
                                    options_id[i] = lista_operatori.get(i).ID_Operatore;
                                }
                                break;
                        }
                        // Posted only when the lookup finished without an exception. Otherwise the
                        // progress dialog is cancelled and no list appears.
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setCancelable(true);

                                        switch (tipo) {
                                            case CISTERNA:
                                                builder.setTitle("[CISTERNA] Veicolo");
                                                break;
                                            case DESTINATARIO_VEICOLO:
                                                builder.setTitle("[DESTINATARIO] Veicolo");
                                                break;
                                            case DESTINATARIO_OPERATORE:
                                                builder.setTitle("[DESTINATARIO] Operatore");
                                                break;
                                        }
                                        // Choosing item i stores options_id[i] and options[i]
                                        // through setPref under the same tipo. If two clients come
                                        // back and the second is tapped, its ID and
                                        // Ragione_Sociale are stored.
                                        builder.setItems(options, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int item) {
                                                dialog.dismiss();
                                                setPref(tipo, options_id[item], options[item]);
                                            }
                                        });
                                        // The positive button is labelled Annulla and only closes
                                        // the list, leaving the stored choice as it was.
                                        builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                }
                        );
                    } catch (Exception e) {
                    }
                    ((Activity) context).runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Queued after the show at the start of run, so it always
                                    // finds the dialog that was opened there.
                                    progress.cancel();
                                }
                            }
                    );
                }
            }.start();
        }
    }

    // *********************
    // *** METODI RETE ***
    // *********************

    // Trasmissione rapportino
    private void trasmettiRapportino() {
        // The thread copies the form and preference values into its own fields before sending. The
        // receipt built later from those fields therefore shows what was sent, even after
        // resetFields has cleared the form.
        new Thread("") {

            String latitude;
            String longitude;
            String desc_cisterna;
            String desc_destinazione;
            String desc_op_cisterna;
            String desc_op_destinazione;
            String lettura_iniziale;
            String lettura_finale;
            String litri_erogati;
            String data;
            String ora;
            String km_percorsi;
            String desc_dispositivo;
            String id_dispositivo;
            ProgressDialog progress;

            @Override
            public void run() {
                ((Activity) context).runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                progress = ProgressDialog.show(context, "", "Invio in corso...");
                            }
                        }
                );
                try {
                    // ARRAYS OPERATORI / CLIENTI
                    Pair<Integer, String> coppia_cisterna = getPref(1);
                    Pair<Integer, String> coppia_dest_veicolo = getPref(2);
                    Pair<Integer, String> coppia_dest_op = getPref(3);

                    this.desc_cisterna = coppia_cisterna.second.toString();
                    this.desc_destinazione = coppia_dest_veicolo.second.toString();
                    // The tank-side operator is not chosen in this form. Its name comes from
                    // Utils.getDescOperatore and its id, in the insert call below, from
                    // Utils.getIdOperatore.
                    this.desc_op_cisterna = Utils.getDescOperatore(context);
                    this.desc_op_destinazione = coppia_dest_op.second.toString();

                    // OPERATORE LETTURE/DEPOSITANTE CISTERNA VIRTUALE
                    this.lettura_iniziale = txt_cont_iniziale.getText().toString();
                    // An empty reading is sent and printed as "0".
                    if (lettura_iniziale.equalsIgnoreCase("")) {
                        lettura_iniziale = "0";
                    }
                    this.lettura_finale = txt_cont_finale.getText().toString();
                    if (lettura_finale.equalsIgnoreCase("")) {
                        lettura_finale = "0";
                    }
                    this.litri_erogati = txt_litri.getText().toString();
                    this.data = txt_data.getText().toString();
                    this.ora = txt_ora.getText().toString();
                    this.km_percorsi = txt_ore_km.getText().toString();
                    // Device description and id come from the default preferences and are empty
                    // when unset.
                    this.desc_dispositivo = PreferenceManager.getDefaultSharedPreferences(context).getString("desc_dispositivo", "");
                    this.id_dispositivo = PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "");

                    // COORDINATE STAMPA
                    if (lastKnownLocationFix != null) {
                        // Coordinates are rounded to five decimals by Utils.round5Decimals.
                        // Without a fix both stay empty, and the receipt leaves out its coordinate
                        // line.
                        this.latitude = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLatitude()));
                        this.longitude = String.valueOf(Utils.round5Decimals(lastKnownLocationFix.getLongitude()));
                    } else {
                        this.latitude = "";
                        this.longitude = "";
                    }

                    // CONTROLLO DATI MANCANTI
                    String error_text = "";
                    if (coppia_cisterna.first == 0) {
                        error_text = "Selezionare cisterna!";
                    } else if (coppia_dest_veicolo.first == 0) {
                        error_text = "Selezionare veicolo destinatario!";
                    } else if (coppia_dest_op.first == 0) {
                        error_text = "Selezionare operatore destinatario!";
                    } else if (km_percorsi.equals("")) {
                        error_text = "Inserire ore lavoro o km percorsi";
                    }

                    if (!error_text.equals("")) {
                        // On a validation error the progress dialog is cancelled here, because the
                        // return skips the cancel at the end of run.
                        Utils.toastLong(context, mHandler, error_text);
                        ((Activity) context).runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.cancel();
                                    }
                                }
                        );
                        return;
                    }

                    // Invio rapportino
                    String text_risposta = CARBURANTE_INSERT(coppia_cisterna.first, coppia_dest_veicolo.first, Utils.getIdOperatore(context), coppia_dest_op.first, this.lettura_iniziale.replace(",","."), this.lettura_finale.replace(",","."), this.litri_erogati.replace(",","."), this.data + " " + this.ora, this.latitude, this.longitude, this.id_dispositivo, this.km_percorsi);

                    // Only the exact text "OK" counts as success. Any other reply, including the
                    // exception text that CARBURANTE_INSERT returns, goes to genericRetry, whose
                    // Runnable reruns trasmettiRapportino and reads the form again.
                    if (text_risposta.equals("OK")) {
                        Utils.toastShort(context, mHandler, "Report inviato!");
                        // Set PreferencesPref
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        // The end reading, with a dot, becomes the next start reading; an empty
                        // reading was already turned into "0", which resetFields treats as no
                        // reading. If the text is not a number, parseFloat throws: the success
                        // toast has already been requested, but the reset and the print prompt are
                        // skipped.
                        editor.putFloat("pref_ubicazione_cisterna_cont_float", Float.parseFloat(this.lettura_finale.replace(",", ".")));
                        editor.commit();
                        resetFields();

                        // Se presente stampante -> Chiedere se stampare scontrino
                        String text_stampante = PreferenceManager.getDefaultSharedPreferences(context).getString("stampante_associata", "");
                        // The receipt prompt appears only when a printer address is stored;
                        // StampaThread reads the same preference to connect.
                        if (!text_stampante.equals("")) {
                            final AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Stampa ricevuta");
                            alert.setMessage("E' stata trovata una stampante associata.\nStampare la ricevuta?");
                            alert.setPositiveButton("Stampa", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String str_stampa = "";
                                    // Each labelled row pads its value so the line is 23
                                    // characters wide when the value fits. For example, "Da: " (4)
                                    // plus %19s gives 23, and "Litri Iniziali:" (15) plus %8s
                                    // gives 23. %Ns never truncates, so longer values simply
                                    // extend the line.
                                    str_stampa = str_stampa + " EROGAZIONE CARBURANTE " + "\r\n";                           // LOGO
                                    str_stampa = str_stampa + "    " + data + " " + ora + "   " + "\r\n" + "\r\n";             // DATA
                                    // The padding width is 23 minus the description length, so an
                                    // 8-character description right-aligns the device id in 15
                                    // columns. An empty description gives %23s.
                                    str_stampa = str_stampa + desc_dispositivo + String.format("%" + String.valueOf(23 - desc_dispositivo.length()) + "s", id_dispositivo) + "\r\n";
                                    // The coordinate line is printed only when a fix existed at
                                    // send time.
                                    str_stampa = str_stampa + (!latitude.equals("") ? latitude + "," + longitude + "\r\n" : "");                // LATITUDINE - LONGITUDINE
                                    str_stampa = str_stampa + "Da: " + String.format("%19s", desc_cisterna) + "\r\n";        // CISTERNA
                                    str_stampa = str_stampa + "A: " + String.format("%20s", desc_destinazione) + "\r\n" + "\r\n";        // VEICOLO/CISTERNA DESTINATARIA
                                    str_stampa = str_stampa + "Litri Iniziali:" + String.format("%8s", lettura_iniziale) + "\r\n";
                                    str_stampa = str_stampa + "Litri Finali:" + String.format("%10s", lettura_finale) + "\r\n";
                                    str_stampa = str_stampa + "Litri Erogati:" + String.format("%9s", litri_erogati) + "\r\n";
                                    str_stampa = str_stampa + "Ore lav/Km perc:" + String.format("%7s", km_percorsi) + "\r\n" + "\r\n";
                                    str_stampa = str_stampa + "Op.Cisterna" + "\r\n";                  // OP.CISTERNA
                                    str_stampa = str_stampa + desc_op_cisterna + "\r\n" + "\r\n" + "\r\n";
                                    str_stampa = str_stampa + "________________________" + "\r\n" + "\r\n";    // FIRMA OP.CISTERNA
                                    str_stampa = str_stampa + "Op.Destinatario" + "\r\n";               // OP.DESTINATARIO
                                    str_stampa = str_stampa + desc_op_destinazione + "\r\n" + "\r\n" + "\r\n";
                                    str_stampa = str_stampa + "________________________" + "\r\n";      // FIRMA OP.DESTINATARIO
                                    str_stampa = str_stampa + "\r\n" + "\r\n" + "\r\n" + "\r\n";
                                    // Started from the dialog click on the UI thread. The
                                    // connection and the wait for its result happen on the new
                                    // thread.
                                    StampaThread qs = new StampaThread(str_stampa);
                                    qs.start();
                                    dialog.dismiss();
                                }
                            });
                            alert.setNegativeButton("Non stampare", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                            // The dialog cannot be dismissed without choosing, and it is shown
                            // through mHandler because this code runs on the send thread.
                            alert.setCancelable(false);
                            mHandler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            alert.create().show();
                                        }
                                    }
                            );
                        } else {
                            Utils.toastShort(context, mHandler, "Nessuna stampante associata");
                        }
                    } else {
                        Utils.genericRetry(context, mHandler, "Attenzione!", text_risposta,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The retry starts a whole new send thread, so validation
                                        // and the form snapshot run again.
                                        trasmettiRapportino();
                                    }
                                });
                    }

                } catch (Exception ex) {
                }
                ((Activity) context).runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Reached after success, a non-OK reply or an exception. Only the
                                // validation return cancels on its own.
                                progress.cancel();
                            }
                        }
                );
            }
        }.start();
    }

    // Trasmetti Rapporto
    public String CARBURANTE_INSERT(int id_cisterna, int id_destinazione, int id_op_cisterna, int id_op_destinazione, String lettura_iniziale, String lettura_finale, String litri_erogati, String datetime, String latitude, String longitude, String id_dispositivo, String km_percorsi) {

        // Builds a GET request to the configured server with the client id from preferences and
        // empty credentials. It returns the text of the root element's first child, so a reply of
        // <string>OK</string> yields "OK". An Exception yields its toString, which the caller
        // shows in the retry dialog; any other Throwable yields "". The finally disconnects the
        // connection on every path, including the early return.
        String StringaXML = "";
        HttpURLConnection huc = null;
        try {
            SharedPreferences SP_Pref_Imip = PreferenceManager.getDefaultSharedPreferences(context);

            //CARBURANTE_INSERT - PARAMETRI METODO
            String metodo = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/" + "CARBURANTE_INSERT?";
            String parametri_metodo = "";
            parametri_metodo = parametri_metodo + "p_Cliente=" + SP_Pref_Imip.getString("id_cliente", "") + "&";
            parametri_metodo = parametri_metodo + "p_Username=&";
            parametri_metodo = parametri_metodo + "p_Password=&";
            // Ids are sent as plain decimal integers; 0 never reaches here because
            // trasmettiRapportino rejects it first.
            parametri_metodo = parametri_metodo + "p_ID_Cisterna=" + String.valueOf(id_cisterna) + "&";
            parametri_metodo = parametri_metodo + "p_ID_Destinazione=" + String.valueOf(id_destinazione) + "&";
            parametri_metodo = parametri_metodo + "p_ID_Operatore_Cisterna=" + String.valueOf(id_op_cisterna) + "&";
            parametri_metodo = parametri_metodo + "p_ID_Operatore_Destinazione=" + String.valueOf(id_op_destinazione) + "&";
            parametri_metodo = parametri_metodo + "p_Litri_Iniziali=" + URLEncoder.encode(lettura_iniziale, "UTF-8") + "&";
            parametri_metodo = parametri_metodo + "p_Litri_Finali=" + URLEncoder.encode(lettura_finale, "UTF-8") + "&";
            parametri_metodo = parametri_metodo + "p_Litri_Erogati=" + litri_erogati + "&";
            // The datetime is "dd/MM/yyyy HH:mm". Its single space becomes %20 through the replace
            // below; the slashes and the colon are left as they are.
            parametri_metodo = parametri_metodo + "p_DataOra=" + datetime + "&";
            parametri_metodo = parametri_metodo + "p_Latitudine=" + latitude + "&";
            parametri_metodo = parametri_metodo + "p_Longitudine=" + longitude + "&";
            parametri_metodo = parametri_metodo + "p_ID_Dispositivo=" + id_dispositivo + "&";
            parametri_metodo = parametri_metodo + "p_Ore_Km_Lavoro=" + URLEncoder.encode(km_percorsi, "UTF-8");

            metodo = metodo + parametri_metodo;
            // The typed readings and hours/km go through URLEncoder. For the other values only
            // spaces and line breaks are escaped.
            metodo = metodo.replace(" ", "%20");            // Fix spazzi
            metodo = metodo.replace("\n", "%0d");           // Fix A Capo
            URL url = new URL(metodo);

            huc = (HttpURLConnection) url.openConnection();
            // The same value from Utils.getTimeoutWs bounds both connecting and reading, in
            // milliseconds.
            huc.setConnectTimeout(Utils.getTimeoutWs(context));
            huc.setReadTimeout(Utils.getTimeoutWs(context));
            huc.setRequestMethod("GET");
            huc.setDoOutput(false);
            huc.setDoInput(true);
            huc.connect();

            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = db.parse(huc.getInputStream());
            // doc.getFirstChild is taken as the root element. If that root has no child, n is null
            // and the resulting exception text is returned instead of a reply.
            Node result = doc.getFirstChild();
            Node n = result.getFirstChild();
            return n.getNodeValue().toString();
        } catch (Exception e) {
            StringaXML = e.toString();
        } catch (Throwable t) {
            StringaXML = "";
        } finally {
            if (huc != null) huc.disconnect();
        }
        return StringaXML;
    }

    // CLIENTI_GET - WEB SERVICE
    public ArrayList<Cliente> CLIENTI_GET_ZONA_2(String stringa_ricerca) {
        // Searches clients with the filter, no coordinates, radius 0 and p_carburante=true.
        // Because the return sits in finally, every path ends by returning the list, even if
        // something other than an Exception is thrown inside.
        ArrayList<Cliente> lista_clienti = new ArrayList<Cliente>();
        HttpURLConnection huc = null;
        try {
            SharedPreferences SP_Pref_Imip = PreferenceManager.getDefaultSharedPreferences(context);

            //CLIENTI - METODO
            String metodo = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/" + "CLIENTI_GET_ZONA_2?";
            String parametri_metodo = "";
            parametri_metodo = parametri_metodo + "p_Cliente=" + SP_Pref_Imip.getString("id_cliente", "") + "&";
            parametri_metodo = parametri_metodo + "p_Username=&";
            parametri_metodo = parametri_metodo + "p_Password=&";
            parametri_metodo = parametri_metodo + "p_Latitudine=&";
            parametri_metodo = parametri_metodo + "p_Longitudine=&";
            parametri_metodo = parametri_metodo + "p_raggio=0&";
            // Filtro codificato: caratteri come '&' o '=' non alterano la query
            parametri_metodo = parametri_metodo + "p_filtro=" + URLEncoder.encode(String.valueOf(stringa_ricerca), "UTF-8") + "&";
            parametri_metodo = parametri_metodo + "p_carburante=true";
            metodo = metodo + parametri_metodo;
            metodo = metodo.replace(" ", "%20");    // Fix spazzi
            metodo = metodo.replace("\n", "%0d");   // Fix A Capo
            final URL url = new URL(metodo);

            // Connection
            huc = (HttpURLConnection) url.openConnection();
            huc.setConnectTimeout(Utils.getTimeoutWs(context));
            huc.setReadTimeout(Utils.getTimeoutWs(context));
            huc.setRequestMethod("GET");
            huc.setDoOutput(false);
            huc.setDoInput(true);
            huc.connect();

            // Parsing risposta WS
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = db.parse(huc.getInputStream());
            // A reply without a NewDataSet element, for example one with no matches, gives an
            // empty list.
            if (doc.getElementsByTagName("NewDataSet").item(0) == null) {
                return lista_clienti;
            }

            // Analisi ArrayList<Cliente>
            Node result = doc.getElementsByTagName("NewDataSet").item(0);
            NodeList NodoList = result.getChildNodes();

            // Only children named CLIENTI become records; whitespace text nodes and other elements
            // are passed over by the name check.
            for (int i = 0; i < NodoList.getLength(); i++) {
                Node currentNode = NodoList.item(i);
                String currentNodeName = currentNode.getNodeName();

                if (currentNodeName.equals("CLIENTI")) {
                    // LISTA CAMPI CLIENTE
                    NodeList listJob = currentNode.getChildNodes();
                    // VARIABILI DI SUPPORTO
                    int id = 0;
                    String rag_sociale = "";
                    String indirizzo = "";
                    String coordinate = "";
                    String telefono = "-";
                    String cellulare = "-";
                    String eMail = "-";
                    int tipo_cliente = 0;

                    for (int k = 0; k < listJob.getLength(); k++) {
                        // Inizializzo il nodo corrente
                        Node currentJobNode = listJob.item(k);
                        // Prelevo il nome del tag
                        String currentJobNodeName = currentJobNode.getNodeName();
                        // Controllo se tag
                        if (currentJobNodeName.equals("ID")) {
                            // ID, Ragione_Sociale and Coordinate must contain text. An empty one
                            // throws, and the catch below empties the entire list.
                            id = Integer.parseInt(currentJobNode.getFirstChild().getNodeValue());
                        } else if (currentJobNodeName.equals("Ragione_Sociale")) {
                            rag_sociale = currentJobNode.getFirstChild().getNodeValue();
                        } else if (currentJobNodeName.equals("Indirizzo")) {
                            if (currentJobNode.hasChildNodes()) indirizzo = currentJobNode.getFirstChild().getNodeValue();
                        } else if (currentJobNodeName.equals("Coordinate")) {
                            coordinate = currentJobNode.getFirstChild().getNodeValue();
                        } else if (currentJobNodeName.equals("Telefono")) {
                            if (currentJobNode.hasChildNodes()) telefono = currentJobNode.getFirstChild().getNodeValue();
                        } else if (currentJobNodeName.equals("Cellulare")) {
                            if (currentJobNode.hasChildNodes()) cellulare = currentJobNode.getFirstChild().getNodeValue();
                        } else if (currentJobNodeName.equals("eMail")) {
                            if (currentJobNode.hasChildNodes()) eMail = currentJobNode.getFirstChild().getNodeValue();
                        } else if (currentJobNodeName.equals("Tipo_funzione")) {
                            if (currentJobNode.hasChildNodes()) tipo_cliente = Integer.parseInt(currentJobNode.getFirstChild().getNodeValue());
                        }
                    }
                    // SET DATI IN CLIENTE
                    if (id > 0) lista_clienti.add(new Cliente(id, rag_sociale, indirizzo, coordinate, telefono, cellulare, eMail, tipo_cliente, 0, ""));
                }
            }
        } catch (Exception ex) {
            // Shows the exception as a long toast and clears the list, so results parsed before
            // the failure are not returned.
            Utils.toastLong(context, mHandler, ex.toString());
            lista_clienti.clear();
        } finally {
            if (huc != null) huc.disconnect();
            return lista_clienti;
        }
    }

    // ********************
    // *** METODI STAMPA ***
    // ********************

    // Bluetooth Handler
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            try {
                switch (msg.what) {
                    case BT_WRITE:
                        // A write request is carried out only while the service reports a
                        // connection; otherwise the text is not sent. If mBTService is still null,
                        // the exception is swallowed by the catch.
                        if (mBTService.isConnected()) {
                            mBTService.write(msg.obj.toString());
                        }
                        break;
                    case TOAST_SHORT:
                        Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    case TOAST_LONG:
                        Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
                        break;
                    case 11: // connessione in corso
                        Utils.toastShort(context, mHandler, "Connessione alla stampante in corso...");
                        break;
                    case 12: // connessa
                        Utils.toastShort(context, mHandler, "Stampante connessa");
                        // These assignments end the wait loop in StampaThread, which then branches
                        // on the value.
                        stato_stampante = 1;
                        break;
                    case 13: // connessione non riuscita
                        Utils.toastShort(context, mHandler, "Connessione alla stampante non riuscita");
                        stato_stampante = 2;
                        break;
                    case 15: // disconnessa
                        Utils.toastShort(context, mHandler, "Stampante disconnessa");
                        stato_stampante = 3;
                        break;
                }
            } catch (Exception e) {
            }
        }
    };

    // Stampa Thread
    public class StampaThread extends Thread {
        String str_stampa;
        ProgressDialog progress;

        public StampaThread(String str_stampa) {
            this.str_stampa = str_stampa;
        }

        @Override
        public void run() {
            try {
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                progress = ProgressDialog.show(context, "", "Connessione alla stampante in corso...");
                            }
                        }
                );
                // A value of 1 means an earlier connection from this activity is still marked
                // open, so the else branch prints without reconnecting.
                if (stato_stampante != 1) {     // SE NON C'E' COLLEGAMENTO ESEGUE CONNECT
                    stato_stampante = 0;

                    // RUNONUITHREAD::BT_SERVICE
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Initialize the BluetoothService to perform bluetooth connections
                                    mBTService = new UT_BluetoothService(context, mHandler);
                                    String address = PreferenceManager.getDefaultSharedPreferences(context).getString("stampante_associata", "");

                                    int deviceType = 1;
                                    // The connection mode comes from "pref_bt_mode_stampante"
                                    // stored as text, parsed to an int, and defaults to 1; the
                                    // device type is always 1.
                                    int mode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_bt_mode_stampante", "1"));
                                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

                                    // Attempt to connect to the device
                                    try {
                                        mBTService.connect(device, mode, deviceType);
                                    } catch (Exception e) {
                                    }

                                }
                            });
                    // FINE RUNONUITHREAD::BT_SERVICE

                    while (stato_stampante == 0) {

                    } // Attende l'esito della connessione

                    // The empty loop above spins until mHandler moves stato_stampante off 0, so it
                    // waits only while the state is 0. The state is reset to 0 before each new
                    // attempt, so an earlier failure or disconnection is not read as the outcome.
                    switch (stato_stampante) {
                        case 1: // connessa
                            // The write itself happens on the main thread in mHandler, which
                            // checks the connection again first.
                            mHandler.obtainMessage(BT_WRITE, 0, 0, str_stampa).sendToTarget();
                            final AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Stampa ricevuta");
                            alert.setMessage("Stampare un altra copia della ricevuta?");
                            // Another copy starts a new StampaThread. With stato_stampante still 1
                            // it takes the else branch and prints without reconnecting.
                            alert.setPositiveButton("Stampa ancora", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    StampaThread qs = new StampaThread(str_stampa);
                                    qs.start();
                                    dialog.dismiss();
                                }
                            });
                            alert.setNegativeButton("Fine", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    // In this branch Fine stops the Bluetooth service and leaves
                                    // the activity open.
                                    mBTService.stop();
                                }
                            });
                            alert.setCancelable(false);
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            alert.create().show();
                                        }
                                    }
                            );
                            break;
                        // Retry resets the state to 0 before the new thread starts, so that thread
                        // reconnects. Non stampare closes the activity. A 3 that ends the wait
                        // matches no case, so no dialog follows.
                        case 2: // non connessa
                            AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                            alert2.setTitle("Stampa ricevuta");
                            alert2.setMessage("Collegamento alla stampante non riuscito. Assicurarsi che la stampante sia accesa.");
                            alert2.setPositiveButton("Ritenta", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    stato_stampante = 0;
                                    StampaThread qs = new StampaThread(str_stampa);
                                    qs.start();
                                    dialog.dismiss();
                                }
                            });
                            alert2.setNegativeButton("Non stampare", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            alert2.setCancelable(false);
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            alert2.create().show();
                                        }
                                    }
                            );
                            break;
                    }

                } else {    // SE C'E' COLLEGAMENTO STAMPA
                    // Already marked connected: the receipt is written straight away, with no
                    // wait.
                    mHandler.obtainMessage(BT_WRITE, 0, 0, str_stampa).sendToTarget();
                    final AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("Stampa ricevuta");
                    alert.setMessage("Stampare un altra copia della ricevuta?");
                    alert.setPositiveButton("Stampa ancora", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            StampaThread qs = new StampaThread(str_stampa);
                            qs.start();
                            dialog.dismiss();
                        }
                    });
                    alert.setNegativeButton("Fine", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // In this branch Fine closes the activity and leaves the Bluetooth
                            // connection to onDestroy.
                            finish();
                        }
                    });
                    alert.setCancelable(false);
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    alert.create().show();
                                }
                            }
                    );
                }

            } catch (Exception ex) {
                // Any exception on this thread is reported as a short toast with its text.
                Utils.toastShort(context, mHandler, ex.toString());
            } finally {

                // Queued after the show posted at the start of run, so the progress dialog is
                // shown before it is cancelled.
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                progress.cancel();
                            }
                        }
                );
            }

        }

    }

    // *******************
    // *** METODI TOOL ***
    // *******************

    // Converti Data XML (yyyy-MM-ddTHH:mm:ss+...) in dd/MM/yyyy HH:mm:ss
    public String ConvertiDataXML(String dataXML) {

        // Keeps the text before the first "+", turns "T" into a space, parses it and reformats it.
        // The offset is dropped, not applied, so yyyy-MM-ddT08:30:00+02:00 keeps its day, month
        // and year and becomes dd/MM/yyyy 08:30:00. An input with no "+", such as a negative
        // offset, makes substring throw, and the result is "".
        String dataSQLite = "";
        try {
            SimpleDateFormat originFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat destFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String data_localtime_sortable_ = dataXML.substring(0, dataXML.indexOf("+")).replace("T", " ");
            Date d = originFormat.parse(data_localtime_sortable_);
            dataSQLite = destFormat.format(d);
        } catch (Throwable T) {
        } finally {
            // Returning from finally means any Throwable above still ends in a return, with ""
            // when conversion failed.
            return dataSQLite;
        }
    }

}
