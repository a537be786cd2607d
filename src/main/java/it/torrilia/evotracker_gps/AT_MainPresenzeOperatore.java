/*
 * Lets the user pick the operator for attendance and returns that operator to the calling
 * activity, choosing among several modes. onCreate enables the mode buttons from preferences and
 * computes a default mode, which the caller can override with a "default_mode" extra, and runs
 * that mode at once. The modes are: a searchable list dialog filled from the database on a worker
 * thread (GetOperatori); the operator saved in preferences; a barcode scan whose "id##nome" text
 * arrives through a broadcast; and a green pass check whose result comes back to onActivityResult
 * with request code 2019. Each selection ends in SetActivityResult. It puts the operator id, name
 * and green-pass flag into the result intent, sets one of the RESULT_CODE_* values and finishes.
 */
package it.torrilia.evotracker_gps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.core.content.ContextCompat;

import it.torrilia.type.Operatore;

import java.util.ArrayList;

public class AT_MainPresenzeOperatore extends Activity {

    private Context context;
    private Handler mHandler;

    /**
     * The values are the mode numbers matched by the switch in onCreate and by the "default_mode"
     * extra; NESSUNO (-1) means no mode is started automatically.
     */
    private enum BUTTON {
        NESSUNO(-1),
        ELENCO(1),
        SISTEMA(2),
        BARCODE(3),
        NFC(4),
        GREENPASS(5);

        private final int value;

        BUTTON(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static final int REQUEST_BARCODE = 3;
    /**
     * These codes are passed to setResult so the caller can tell apart success, going back, an
     * invalid green pass and an operator not found; SUCCESS is 1, the same number as
     * Activity.RESULT_FIRST_USER.
     */
    public static final int RESULT_CODE_SUCCESS = 1;
    public static final int RESULT_CODE_BACK = 2;
    public static final int RESULT_CODE_NOT_VALID = 3;
    public static final int RESULT_CODE_UNSUCCESS = 10;

    public static final int GENERIC_MESSAGE_TOAST_SHORT = 90;

    /**
     * 0 means no mode enabled yet, a positive value means exactly one enabled so far, and -1 means
     * more than one. E.g. only Barcode on gives 0, 0, 3, while Elenco and Barcode on give 1, 1,
     * -1, so no mode is auto-started.
     */
    private int g_default_button = 0;

    public DatabaseHelper databaseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            context = this;
            databaseHelper = DatabaseHelper.getInstance(this);

            // Impostazione tema dell'app
            setTheme(Global.THEME);

            // Hide title bar
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (Utils.postazioneFissa(context)) {
                // Hide notification bar
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            setContentView(R.layout.presenze_operatore);
            // The no-argument constructor binds to the calling thread's looper, here the main
            // thread, which lets the worker and the receiver post toasts.
            mHandler = new Handler();

            //Disattiva il pulsante green pass
            Button btn_greenPass = (Button) findViewById(R.id.btn_green_pass);
            // The green pass button is disabled whatever the preferences say.
            btn_greenPass.setEnabled(false);

            Button btn_1 = (Button) findViewById(R.id.btn_1);
            btn_1.setOnClickListener(v -> Btn1Click());
            // Elenco is read straight from the default SharedPreferences with false as default,
            // while the other modes go through Utils.getBooleanPreference.
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pres_op_mod_Elenco", false))
                btn_1.setEnabled(false);
            else if (g_default_button == 0)
                g_default_button = BUTTON.ELENCO.getValue();
            else g_default_button = BUTTON.NESSUNO.getValue();

            Button btn_2 = (Button) findViewById(R.id.btn_2);
            btn_2.setOnClickListener(v -> Btn2Click());
            if (!Utils.getBooleanPreference(context, "pres_op_mod_Sistema"))
                btn_2.setEnabled(false);
            else if (g_default_button == 0)
                g_default_button = BUTTON.SISTEMA.getValue();
            else g_default_button = BUTTON.NESSUNO.getValue();

            Button btn_3 = (Button) findViewById(R.id.btn_3);
            btn_3.setOnClickListener(view -> Btn3Click());
            if (!Utils.getBooleanPreference(context, "pres_op_mod_Barcode"))
                btn_3.setEnabled(false);
            else if (g_default_button == 0)
                g_default_button = BUTTON.BARCODE.getValue();
            else g_default_button = BUTTON.NESSUNO.getValue();

            Button btn_4 = (Button) findViewById(R.id.btn_4);
            btn_4.setOnClickListener(view -> Btn4Click());
            // The NFC button is always hidden; its preference only changes the enabled state and
            // never the default mode.
            btn_4.setVisibility(View.GONE);
            if (!Utils.getBooleanPreference(context, "pres_op_mod_NFC"))
                btn_4.setEnabled(false);

            Intent intent = getIntent();
            // The caller's extra replaces the computed default even when that mode's button is
            // disabled, e.g. "default_mode" 3 starts a scan with pres_op_mod_Barcode off.
            if(intent.hasExtra("default_mode")) {
                g_default_button = intent.getIntExtra("default_mode", 0);
            }

            // Cases 1 to 4 match the BUTTON values; 0, -1 or any other value starts nothing and
            // waits for a button press.
            switch (g_default_button) {
                case 1:
                    Btn1Click();
                    break;
                case 2:
                    Btn2Click();
                    break;
                case 3:
                    Btn3Click();
                    break;
                case 4:
                    Btn4Click();
                    break;
                default:
                    break;
            }

            // Associa una funzione di BroadCast per intercettare le letture dello scanner laser del telefono
            IntentFilter ScanIntentFilter = new IntentFilter("it.torrilia.SCANNER_READ");
            // Registered after any auto-started mode; it is unregistered in onDestroy.
            ContextCompat.registerReceiver(this, receiver, ScanIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 2019 is handled here; results for REQUEST_BARCODE are not read,
        // because scans are delivered through the broadcast receiver instead.
        if (requestCode == 2019) {
            try {
                // A missing intent or missing "isValid" is treated as the user going back; name
                // fields that are absent stay empty strings in the lookup.
                if(data != null && data.hasExtra("isValid")) {
                    String name = "";
                    String surname = "";
                    String dateOfBirth = "";

                    if(data.hasExtra("dateOfBirth"))
                        dateOfBirth = data.getStringExtra("dateOfBirth");

                    if(data.hasExtra("name"))
                        name = data.getStringExtra("name");

                    if(data.hasExtra("surname"))
                        surname = data.getStringExtra("surname");

                    DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
                    Cursor oCursor = dbHelper.getOperatoreByPersonalData(name, surname, dateOfBirth);

                    // The first matching row decides the operator. A valid pass gives SUCCESS with
                    // is_green_pass true, an invalid one gives NOT_VALID, and no match gives
                    // UNSUCCESS with id -1.
                    if(oCursor != null && oCursor.moveToFirst()) {
                        int operatorId = oCursor.getInt(oCursor.getColumnIndex("id_operatore"));
                        String operatorName = oCursor.getString(oCursor.getColumnIndex("nome_operatore"));

                        if(data.getBooleanExtra("isValid", false)) {
                            SetActivityResult(operatorId, operatorName, RESULT_CODE_SUCCESS, true);
                        } else {
                            SetActivityResult(operatorId, operatorName, RESULT_CODE_NOT_VALID);
                        }

                    } else {
                        SetActivityResult(-1, "", RESULT_CODE_UNSUCCESS);
                    }
                } else {
                    SetActivityResult(-1, "", RESULT_CODE_BACK);
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        //Obtain a handle to the default window container
        Window windowContainer = this.getWindow();

        //Set the window and pixel formats
        windowContainer.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void Btn1Click() {
        try {
            GetOperatori();

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void Btn2Click() {
        try {
            // Returns the operator saved in preferences; the id must be greater than 0, otherwise
            // only a toast is shown and the activity stays open.
            int id_operatore = Utils.getIntPreference(context, "ID_Operatore");
            String nome_operatore = Utils.getStringPreference(context, "Nome_Operatore");

            if (id_operatore > 0)
                SetActivityResult(id_operatore, nome_operatore, RESULT_CODE_SUCCESS);
            else
                Utils.toastShort(context, mHandler, "Nessun operatore associato");

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void Btn3Click() {
        try {
            startBarcodeActivity();

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void Btn4Click() {}

    /**
     * Every result except the valid green pass goes through this overload, with is_green_pass
     * false.
     */
    private void SetActivityResult(int id_operatore, String nome_operatore, int result_code) {
        SetActivityResult(id_operatore, nome_operatore, result_code, false);
    }

    /**
     * The intent always carries all three extras, including the -1 and "" placeholders on the back
     * and not-found paths.
     */
    private void SetActivityResult(int id_operatore, String nome_operatore, int result_code, boolean isGreenPass) {
        try {
            Intent intent_to_send = new Intent();
            intent_to_send.putExtra("id_operatore", id_operatore); // Scrivo nell'Intent il risultato
            intent_to_send.putExtra("nome_operatore", nome_operatore); // Scrivo nell'Intent il risultato
            intent_to_send.putExtra("is_green_pass", isGreenPass); // Scrivo nell'Intent il risultato
            setResult(result_code, intent_to_send); // Restituisco l'Intent all'activity chiamante
            finish();// Elimino l'attivita' e torno all'activity chiamante

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void GetOperatori() {
        try {
            // The builder, dialog, dialog reference and list are fields shared between run and the
            // UI-thread lambdas; the thread name only identifies it.
            final Thread thread = new Thread("getOperatoriPresenze") {
                final ArrayList<Operatore> array = new ArrayList<>();
                ProgressDialog progress;
                AlertDialog.Builder builder;
                Dialog dialog;

                @Override
                public void run() {
                    try {
                        runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Caricamento operatori in corso..."));

                        // Columns are looked up by name, so their order in the query does not
                        // matter; the fourth constructor argument is always an empty string.
                        try (Cursor cursor = databaseHelper.getOperatori()) {
                            while (cursor.moveToNext()) {
                                Operatore operatore = new Operatore(
                                        cursor.getInt(cursor.getColumnIndex("id_operatore")),                        // ID Operatore
                                        cursor.getString(cursor.getColumnIndex("nome_operatore")),                    // Nome Operatore
                                        cursor.getInt(cursor.getColumnIndex("mansione_operatore")),                  // Mansione Operatore
                                        "",
                                        cursor.getString(cursor.getColumnIndex("nome")),                                             // Nome
                                        cursor.getString(cursor.getColumnIndex("cognome")),                                         // Cognome
                                        cursor.getString(cursor.getColumnIndex("data_nascita")));                                 // Data di nascita

                                array.add(operatore);
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }

                        // The cancel here is followed by a second one in finally; both are posted
                        // after the show, so progress is already set when each runs.
                        if (array.size() == 0) {
                            runOnUiThread(() -> progress.cancel());
                            Utils.toastShort(context, mHandler,"Nessun operatore disponibile");

                        } else {
                            // Runnable per la creazione della finestra di scelta dell'operatore,
                            // lo devo eseguire su un thread UI
                            runOnUiThread(() -> {
                                 // The adapter and the inflated view are created inside the
                                 // UI-thread runnable, because views may only be built there.
                                 CustomAdapterOperatori adapter = new CustomAdapterOperatori(context, R.layout.list_operatori_item_2, array);
                                 LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                                 @SuppressLint("InflateParams") View innerView = layoutInflater.inflate(R.layout.list_operatori, null, false);
                                 ListView ListView = innerView.findViewById(R.id.listview_operatori);
                                 ListView.setAdapter(adapter);

                                 ListView.setOnItemClickListener((a, v, position, id) -> {
                                     Operatore operatore = adapter.getItemAtPosition(position);
                                     // dialog is assigned below before show(), and a click can
                                     // only happen once the dialog is visible, so the field is set
                                     // by then.
                                     dialog.dismiss();
                                     SetActivityResult(operatore.ID_Operatore, operatore.Nome_Operatore, RESULT_CODE_SUCCESS);
                                 });

                                 SearchView riscerca_lista = innerView.findViewById(R.id.sv_search);

                                 riscerca_lista.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                     @Override
                                     public boolean onQueryTextChange(String txt) {
                                         // Each change in the search text re-filters the adapter;
                                         // submit is consumed with no further action.
                                         adapter.getFilter().filter(txt);
                                         return true;
                                     }

                                     @Override
                                     public boolean onQueryTextSubmit(String s) {
                                         return true;
                                     }
                                 });

                                 builder = new AlertDialog.Builder(context);
                                 builder.setTitle("Operatori");
                                 // The lambda parameter shadows the dialog field and closes
                                 // whatever dialog the button belongs to.
                                 builder.setPositiveButton("Chiudi", (dialog, i) -> dialog.dismiss());
                                 builder.setView(innerView);

                             if(array.size() > 0){
                                 dialog = builder.create();
                                 dialog.show();
                             }
                            });
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    } finally {
                        // Runs after both branches and after a caught exception, always queued
                        // after the show posted at the start of run.
                        runOnUiThread(() -> progress.cancel());
                    }
                }
            };

            thread.start();

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) return;

            String action = intent.getAction();

            // Only the scanner action is handled; other REQUEST tags and missing tags both get the
            // "Codice non valido" toast.
            if (action.equalsIgnoreCase("it.torrilia.SCANNER_READ")) {
                // Leggiamo l'extra del broadcast, da qui potremmo leggere da dove arriva
                String req = intent.getStringExtra("REQUEST");

                // An exact match on "PRESENZE-OPERATORE", the tag set by startBarcodeActivity,
                // unlike the looser contains() check in the work-type screen.
                if ((req != null) && (req.equals("PRESENZE-OPERATORE"))) {
                    // Il codice letto si trova nella chiave SCAN_RESULT, nel formato id##nome
                    String data = intent.getStringExtra("SCAN_RESULT");

                    // For example "12##Nome" gives id 12 and name "Nome". "12##" splits to a
                    // single element and the index 1 access throws, and "ab##Nome" throws
                    // NumberFormatException; both are caught, reported and shown as a toast.
                    if ((data != null) && (data.contains("##"))) {
                        try {
                            int id_operatore = Integer.parseInt(data.split("##")[0]);
                            String nome_operatore = data.split("##")[1];
                            SetActivityResult(id_operatore, nome_operatore, RESULT_CODE_SUCCESS);

                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                            Utils.toastShort(context, mHandler, e.toString());
                        }

                    } else
                        Utils.toastShort(context, mHandler, "Codice non valido");

                } else
                    Utils.toastShort(context, mHandler, "Codice non valido");
            }
        }
    };


    /**
     * Intent per avvio dell'activity per la lettura del codice a barre
     */
    public void startBarcodeActivity() {
        // Opens the reader for a single read; its REQUEST tag is the value the receiver compares
        // exactly.
        final Intent intent = new Intent(context, ZxingBarcodeReader.class);
        intent.putExtra("REQUEST", "PRESENZE-OPERATORE");
        intent.putExtra("MULTIPLA", false);
        startActivityForResult(intent, REQUEST_BARCODE);
    }

    /**
     * Public, void, with a single View parameter: the signature Android requires for a handler
     * named in a layout's android:onClick attribute.
     */
    public void btn_messaggi_Click(View v) {
        Utils.launchEvoMessenger(context);
    }
}
