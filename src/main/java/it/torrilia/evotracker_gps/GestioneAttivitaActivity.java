/*
 * Records an operator's work activities, either by starting and ending them live with a GPS fix or
 * by typing a date and start and end hours, depending on the "gestione_attivita_manuale"
 * preference. All input paths write into the shared field g_attivita: selector dialogs, NFC tag
 * reads, time and date pickers and the note fields. refreshUi then repaints the form from it.
 * verificaUltimaAttivita seeds g_attivita from the operator's last stored activity, and
 * getAttivitaOperatore reloads the list and the hours total on a background thread. Saving inserts
 * or updates through DatabaseHelper, then reloads and re-seeds in that order, and usually forces a
 * data transmission.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import it.torrilia.type.Attivita;
import it.torrilia.type.Dispositivo;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.Mansione;
import it.torrilia.type.Operatore;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GestioneAttivitaActivity extends Activity {

    /**
     * This activity, kept in a field so that anonymous listeners, worker threads and inner
     * selector classes can reach it, since their own "this" is a different object.
     */
    Context context;
    /**
     * Latest fix delivered by the GPS broadcast, or null until the first one arrives. It gates the
     * photo button and, when "attivita_obbligo_gps" is on, starting an activity; its coordinates
     * are copied into the start or end of g_attivita.
     */
    Location lastKnownLocationFix;

    /**
     * Menu item ids that onOptionsItemSelected switches on; all four values, 0 to 3, are distinct,
     * so each item reaches its own case.
     */
    private static final int MENU_TX = 0;
    private static final int MENU_TX_MANS = 3;
    private static final int AGGIORNA_LAVORAZIONI = 1;
    private static final int AGGIORNA_DISPOSITIVI = 2;

    /**
     * Request code handed to Utils.scattaFoto and matched again in onActivityResult to find the
     * photo result.
     */
    private static final int ACTIVITY_RESULT_FOTO = 1;

    DatabaseHelper db;

    /**
     * Path returned when the camera is launched; the photo thread in onActivityResult reads it
     * after the capture returns, so it must be set before the result arrives.
     */
    String lastPhotoPath = "";

    TextView txt_desc_attivita;
    EditText txt_note;
    EditText txt_note_input;
    ImageButton btn_reset_note;
    ImageButton btn_reset_note2;
    Button btn_salva, btn_inizia, btn_termina, btn_foto;
    ListView list_attivita;

    LocationActionBar locationActionBar;

    LinearLayout ll_input, ll_termina, ll_posizione, ll_lavorazione, ll_ubicazione, ll_operatore, ll_mezzo, ll_operatori;
    LinearLayout ll_data, ll_ora_inizio, ll_ora_fine;
    TextView txt_mezzo, txt_operatore, txt_operatori, txt_ubicazione, txt_lavorazione, txt_posizione, txt_data, txt_ora_inizio, txt_ora_fine;
    TextView txt_totale_ore;
    LinearLayout ll_note_input;

    /**
     * Values of Attivita.stato: ESECUZIONE marks a started activity with no end yet, TERMINATA a
     * finished one. refreshUi, the list adapter and verificaUltimaAttivita all branch on them.
     */
    final int STATO_ESECUZIONE = 2;
    final int STATO_TERMINATA = 3;

    /**
     * g_attivita is the activity shown in the form and is replaced wholesale by setAttivitaDefault
     * or by assignment in verificaUltimaAttivita, so listeners read the field each time instead of
     * keeping a reference. g_attivita_precedente is the operator's last stored activity.
     */
    Attivita g_attivita, g_attivita_precedente;

    /**
     * Operator cache shared across OperatoriSelector instances; it is fetched from the web service
     * only while empty, or again on that dialog's "Aggiorna" button.
     */
    ArrayList<Operatore> l_array_operatori = new ArrayList<Operatore>();

    /**
     * Task filter for the lavorazioni list, read from preferences at start and changed only in
     * memory by selezionaMansione; 0 means no filter.
     */
    int g_id_mansione = 0;
    NfcReader nfcReader;
    Boolean gestione_attivita_manuale = false;

    /**
     * Day whose activities are listed and seeded in manual mode. It starts as the current moment,
     * the date picker replaces it, and selezioneOra puts the picked hour and minute onto it.
     */
    Date data_selezionata;

    /**
     * Two layouts of the same instant: sdf_it writes "dd/MM/yyyy HH:mm:ss" when saving or starting
     * an activity, while sdf_db reads and writes "yyyy-MM-dd HH:mm:ss", the form parsed from
     * stored rows and written by the time picker.
     */
    SimpleDateFormat sdf_it = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
    SimpleDateFormat sdf_db = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Becomes true after the user confirms a date; from then on refreshUi stops overwriting the
     * date, hour and note input fields with values from g_attivita.
     */
    boolean data_manuale = false;
    boolean attivita_operatori_multipli = false;

    /**
     * Setup order matters. The database comes first, then g_attivita is created before any
     * listener can dereference it, and data_selezionata is set before the seeding and list loading
     * that read it. Any exception goes to Utils.gestioneEccezioni, and every view after the
     * failing step is left unbound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated layout is styled with it.
        setTheme(Global.THEME);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_gestione_attivita);

        context = this;

        try {
            db = DatabaseHelper.getInstance(this);

            attivita_operatori_multipli = Utils.getBooleanPreference(context, "attivita_operatori_multipli");

            // This needs context to be set already, because it reads the current operator id and
            // name from preferences.
            setAttivitaDefault();

            locationActionBar = new LocationActionBar(context, db.getCustomSezione("sezione_gestione_attivita", "Gestione attività"));

            gestione_attivita_manuale = Utils.getBooleanPreference(context, "gestione_attivita_manuale");
            g_id_mansione = Utils.getIntPreference(context, "Mansione_Operatore");
            // The current moment, which makes manual mode open on today's activities until the
            // date picker changes it.
            data_selezionata = new Date();

            ll_input = (LinearLayout) findViewById(R.id.ll_input);
            ll_termina = (LinearLayout) findViewById(R.id.ll_termina);
            ll_posizione = (LinearLayout) findViewById(R.id.ll_posizione);

            ll_data = (LinearLayout) findViewById(R.id.ll_data);
            ll_data.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selezioneData();
                }
            });
            ll_ora_inizio = (LinearLayout) findViewById(R.id.ll_ora_inizio);
            ll_ora_inizio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selezioneOra(1);
                }
            });
            ll_ora_fine = (LinearLayout) findViewById(R.id.ll_ora_fine);
            ll_ora_fine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selezioneOra(2);
                }
            });

            ll_operatore = (LinearLayout) findViewById(R.id.ll_operatore);
            ll_operatore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selezioneOperatore();
                }
            });

            ll_ubicazione = (LinearLayout) findViewById(R.id.ll_ubicazione);
            ll_ubicazione.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selezioneUbicazione();
                }
            });

            ll_mezzo = (LinearLayout) findViewById(R.id.ll_mezzo);
            ll_mezzo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectMezzo();
                }
            });

            ll_lavorazione = (LinearLayout) findViewById(R.id.ll_lavorazione);
            ll_lavorazione.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectLavorazione();
                }
            });

            ll_operatori = (LinearLayout) findViewById(R.id.ll_operatori);
            ll_operatori.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectOperatori();
                }
            });

            ll_note_input = (LinearLayout) findViewById(R.id.ll_note_input);
            btn_reset_note = (ImageButton) findViewById(R.id.btn_reset_note);
            btn_reset_note2 = (ImageButton) findViewById(R.id.btn_reset_note2);
            // One listener is shared by both reset buttons. It empties the note in the model and
            // in both edit fields, whichever mode is showing, then repaints.
            View.OnClickListener ocl = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    g_attivita.note = "";
                    txt_note.setText("");
                    txt_note_input.setText("");
                    refreshUi();
                }
            };
            btn_reset_note.setOnClickListener(ocl);
            btn_reset_note2.setOnClickListener(ocl);

            txt_desc_attivita = (TextView) findViewById(R.id.txt_desc_attivita);
            txt_data = (TextView) findViewById(R.id.txt_data);
            txt_ora_inizio = (TextView) findViewById(R.id.txt_ora_inizio);
            txt_ora_fine = (TextView) findViewById(R.id.txt_ora_fine);
            txt_mezzo = (TextView) findViewById(R.id.txt_mezzo);
            txt_operatore = (TextView) findViewById(R.id.txt_operatore);
            txt_operatori = (TextView) findViewById(R.id.txt_operatori);
            txt_ubicazione = (TextView) findViewById(R.id.txt_ubicazione);
            txt_lavorazione = (TextView) findViewById(R.id.txt_lavorazione);
            txt_posizione = (TextView) findViewById(R.id.txt_posizione);

            txt_note = (EditText) findViewById(R.id.txt_note);
            // Keeps g_attivita.note in step with every edit of txt_note; refreshUi's setText on
            // this field also fires the watcher, which writes the same text back.
            txt_note.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    g_attivita.note = editable.toString();
                }
            });

            txt_note_input = (EditText) findViewById(R.id.txt_note_input);

            txt_totale_ore = (TextView) findViewById(R.id.txt_totale_ore);

            btn_salva = (Button) findViewById(R.id.btn_salva);
            btn_salva.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    salvaAttivita();
                }
            });
            btn_inizia = (Button) findViewById(R.id.btn_inizia);
            btn_inizia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confermaInizioAttivita();
                }
            });
            btn_termina = (Button) findViewById(R.id.btn_termina);
            btn_termina.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confermaFineAttivita();
                }
            });
            // A photo requires a GPS fix because the result handler passes lastKnownLocationFix to
            // Utils.saveTrackChiave together with the photo name.
            btn_foto = (Button) findViewById(R.id.btn_foto);
            btn_foto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (lastKnownLocationFix != null) {
                        lastPhotoPath = Utils.scattaFoto(context, ACTIVITY_RESULT_FOTO);
                    } else {
                        Utils.toastShort(context, handler, "Per aggiungere una foto è necessaria la localizzazione GPS");
                    }
                }
            });

            list_attivita = (ListView) findViewById(R.id.list_attivita);

            // Manual mode shows the save button and the date, hour and note inputs, and hides the
            // live position row. Automatic mode shows the start button and the position row
            // instead.
            if (gestione_attivita_manuale) {

                btn_salva.setVisibility(View.VISIBLE);
                btn_inizia.setVisibility(View.GONE);

                ll_posizione.setVisibility(View.GONE);
                ll_data.setVisibility(View.VISIBLE);
                ll_ora_inizio.setVisibility(View.VISIBLE);
                ll_ora_fine.setVisibility(View.VISIBLE);
                ll_note_input.setVisibility(View.VISIBLE);

                // Exactly one of the single-operator row and the operator-list row is shown,
                // chosen by "attivita_operatori_multipli"; this choice is made only in manual
                // mode.
                ll_operatore.setVisibility(attivita_operatori_multipli ? View.GONE : View.VISIBLE);
                ll_operatori.setVisibility(attivita_operatori_multipli ? View.VISIBLE : View.GONE);

            } else {

                btn_salva.setVisibility(View.GONE);
                btn_inizia.setVisibility(View.VISIBLE);

                ll_posizione.setVisibility(View.VISIBLE);
                ll_data.setVisibility(View.GONE);
                ll_ora_inizio.setVisibility(View.GONE);
                ll_ora_fine.setVisibility(View.GONE);
                ll_note_input.setVisibility(View.GONE);
            }

            // A single receiver handles GPS fixes, NFC reads and the end of a buffer transmission;
            // onDestroy unregisters it.
            IntentFilter myFilter = new IntentFilter();
            myFilter.addAction("it.torrilia.GPS");
            myFilter.addAction("it.torrilia.NFC_READED");
            myFilter.addAction("it.torrilia.evotracker_gps.TRASMETTI_BUFFER_FINISH");
            // From Android 13 the receiver must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED keeps it unreachable from other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, myFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, myFilter);
            }

            // Seeding runs before checkDati. Through refreshUi it also schedules the first list
            // load, and checkDati may then start downloads if the local lavorazioni or device
            // tables are empty.
            verificaUltimaAttivita();
            checkDati();

            // The NFC reader is created last; onResume and onPause test it for null because an
            // exception earlier in setup leaves it unset.
            nfcReader = new NfcReader(context);

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * The list is reloaded each time the activity comes back to the foreground, so rows saved or
     * transmitted meanwhile appear. NFC reading runs only while the activity is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getAttivitaOperatore();

        if (nfcReader != null) nfcReader.startNfc();
    }

    /**
     * Stops NFC reading when the activity leaves the foreground; it is the counterpart of startNfc
     * in onResume.
     */
    public void onPause() {
        super.onPause();

        if (nfcReader != null) nfcReader.stopNfc();
    }

    /**
     * Releases the location bar and the receiver registered in onCreate; unregisterReceiver throws
     * if onCreate failed before registering it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        locationActionBar.stop();

        unregisterReceiver(receiver);
    }

    /**
     * Back asks for confirmation instead of calling super, so the activity closes only through the
     * "Esci" button, which calls finish.
     */
    @Override
    public void onBackPressed() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Attenzione");
            builder.setMessage("Vuoi uscire dal modulo?");
            builder.setCancelable(true);
            builder.setPositiveButton("Esci", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * The fourth argument orders the items 0 to 3; the item ids are the constants that
     * onOptionsItemSelected tests.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_TX, 0, "Trasmetti Dati");
        menu.add(0, AGGIORNA_LAVORAZIONI, 1, "Aggiorna lavorazioni");
        menu.add(0, AGGIORNA_DISPOSITIVI, 2, "Aggiorna mezzi");
        menu.add(0, MENU_TX_MANS, 3, "Seleziona Mansione");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home arrow goes through the same exit confirmation as the back key.
            case android.R.id.home: //Freccia home
                onBackPressed();
                return true;
            case MENU_TX: {
                Utils.forzaTrasmissioneDati(context);
                return true;
            }
            case AGGIORNA_LAVORAZIONI:
                Utils.updateLavorazioniDbProgress(context);
                return true;
            case AGGIORNA_DISPOSITIVI:
                Utils.updateMezziDbProgress(context);
                return true;
            case MENU_TX_MANS:
                selezionaMansione();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only successful results are handled; a cancelled capture leaves lastPhotoPath unused and
     * changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case ACTIVITY_RESULT_FOTO:
                try {
                    // Photo processing runs off the UI thread. It rotates and scales the file,
                    // compresses it to JPEG at quality 75, sends the bytes, links the photo name
                    // to the running activity's temp_id and saves a track entry with the current
                    // fix. A null bitmap skips every step.
                    new Thread("elaborazioneFotoAttivita") {
                        ProgressDialog progress;

                        @Override
                        public void run() {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progress = ProgressDialog.show(context, "","Elaborazione foto...");
                                }
                            });

                            try {
                                Bitmap bitmap = Utils.rotateAndScalePhoto(context, lastPhotoPath);
                                if (bitmap != null) {
                                    // The name is the file's last path segment with hyphens
                                    // removed; for a path ending in "IMG-12-34.jpg" the name is
                                    // "IMG1234.jpg".
                                    String nomeFoto = Uri.parse(lastPhotoPath).getLastPathSegment().replace("-", "");
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
                                    byte[] bytes = baos.toByteArray();

                                    Utils.sendFoto(context, bytes, nomeFoto);

                                    // The photo is stored under g_attivita.temp_id, the same key
                                    // refreshUi later counts to show "(n foto)" on the button.
                                    db.inserisciAttivitaFoto(nomeFoto,g_attivita.temp_id);

                                    // The key passed to the track entry is the photo name followed
                                    // by "&".
                                    String jsonChiave =  nomeFoto + "&";
                                    Utils.saveTrackChiave(context, 10, lastKnownLocationFix, 0, jsonChiave, g_attivita.temp_id);
                                }
                            } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                            }

                            // Repaints so that the photo count on the button includes the new
                            // photo; refreshUi posts to the handler, so calling it from this
                            // thread is allowed.
                            refreshUi();

                            // The dialog is closed through the same handler that showed it; posted
                            // runnables run in order, so the show at the start of the thread has
                            // already run.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progress.cancel();
                                }
                            });
                        }
                    }.start();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
                break;
        }
    }

    /**
     * Dispatches on the intent action. A GPS intent stores the fix, and only the first one turns
     * the position label green. An NFC intent passes its "result" text to gestioneNfc. The end of
     * a transmission reloads the list so that the sent-state icons update.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The label is changed only while no fix has been stored yet; later fixes just replace
            // lastKnownLocationFix.
            if (action.equalsIgnoreCase("it.torrilia.GPS")) {
                if (lastKnownLocationFix == null) {
                    txt_posizione.setText("AGGIORNATA");
                    txt_posizione.setTextColor(getResources().getColor(R.color.verde_scuro));
                }
                lastKnownLocationFix = intent.getParcelableExtra("locationFix");
            } else if (action.equalsIgnoreCase("it.torrilia.NFC_READED")) {
                String result = intent.getStringExtra("result");
                gestioneNfc(result);
            } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.TRASMETTI_BUFFER_FINISH")) {
                getAttivitaOperatore();
            }
        }
    };

    /**
     * The separator in the tag text decides the field. "12##Name" sets operator id 12 and name
     * "Name", ";;" sets the location and "%%" sets the device, whose id stays a string. The tests
     * run in that order, so a text holding several separators follows the first one matched.
     */
    private void gestioneNfc(String result) {
        try {
            // The id part is parsed as an int for operator and location; a non-numeric id throws,
            // so the beep and repaint are skipped.
            if (result.contains("##")) {
                g_attivita.id_operatore = Integer.parseInt(result.split("##")[0]);
                g_attivita.desc_operatore = result.split("##")[1];
            } else if (result.contains(";;")) {
                g_attivita.id_ubicazione = Integer.parseInt(result.split(";;")[0]);
                g_attivita.desc_ubicazione = result.split(";;")[1];
            } else if (result.contains("%%")) {
                g_attivita.id_dispositivo = result.split("%%")[0];
                g_attivita.desc_dispositivo = result.split("%%")[1];
            } else {
                // Plain text with no separator is looked up as a device value; when nothing
                // matches, no field changes, but the beep still plays.
                Dispositivo m = db.getDispositivoByValue(result);
                if (m != null) {
                    g_attivita.id_dispositivo = m.ID_Dispositivo;
                    g_attivita.desc_dispositivo = m.Desc_dispositivo;
                }
            }

            // The beep confirms a read that got past parsing, including a device lookup that found
            // nothing.
            Utils.playSound(context, handler, R.raw.beep_evokey_1);

            refreshUi();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Saves a manually entered activity as finished. It requires a lavorazione and, in
     * multi-operator mode, at least one operator, and rejects a start later than the end; equal
     * times pass. For example 08:00 to 07:30 on the same date is refused, while 08:00 to 10:20 is
     * stored.
     */
    private void salvaAttivita() {
        try {
            if (g_attivita.id_lavorazione == 0) {
                Utils.toastShort(context, handler, "Lavorazione obbligatoria");
                return;
            }

            // The operator check applies only when the manual and multi-operator preferences are
            // both on, matching the row onCreate shows in that case.
            if (gestione_attivita_manuale && attivita_operatori_multipli) {
                if (g_attivita.operatori.length == 0) {
                    Utils.toastShort(context, handler, "Selezionare almeno un operatore");
                    return;
                }
            }

            // CONTROLLO ORARIO
            String data = txt_data.getText().toString();
            String ora_inizio = txt_ora_inizio.getText().toString();
            String ora_fine = txt_ora_fine.getText().toString();

            // The pattern matches the "dd/MM/yyyy" date text plus the "HH:mm" hour texts; text
            // that does not fit makes parse throw, and the catch below ends the save.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            Date date_inizio = simpleDateFormat.parse(data + " " + ora_inizio);
            Date date_fine = simpleDateFormat.parse(data + " " + ora_fine);

            // When both dates parse, the start and end are stored in sdf_it form, overriding
            // whatever the time pickers wrote in sdf_db form.
            if (date_inizio != null && date_fine != null) {
                if (date_inizio.after(date_fine)) {
                    Utils.toastShort(context, handler, "L'orario finale deve essere maggiore dell'orario iniziale");
                    return;
                }
                g_attivita.dataora_inizio = sdf_it.format(date_inizio);
                g_attivita.dataora_fine = sdf_it.format(date_fine);
            }

            // In manual mode the note comes from txt_note_input, not from txt_note, which the
            // watcher mirrors.
            g_attivita.note = txt_note_input.getText().toString();

            g_attivita.stato = STATO_TERMINATA;

            // With a single operator the one g_attivita is inserted as is; after success the list
            // is reloaded, the form is re-seeded from the new last activity and a transmission is
            // forced.
            if (!attivita_operatori_multipli) {
                if (!db.inserisciAttivita(g_attivita)) {
                    Utils.toastShort(context, handler, "Errore nel salvataggio");
                } else {
                    Utils.toastShort(context, handler, "Attivita salvata");
                    getAttivitaOperatore();
                    verificaUltimaAttivita();
                    Utils.forzaTrasmissioneDati(context);
                }
            } else {

                // The same g_attivita object is inserted once per chosen operator, with its id and
                // name rewritten before each insert. The first failure stops the loop, leaving
                // earlier rows stored, and afterwards g_attivita holds the last operator's id.
                for (Operatore operatore : g_attivita.operatori) {
                    g_attivita.id_operatore = operatore.ID_Operatore;
                    g_attivita.desc_operatore = operatore.Nome_Operatore;
                    if (!db.inserisciAttivita(g_attivita)) {
                        Utils.toastShort(context, handler, "Errore nel salvataggio");
                        return;
                    }
                }
                Utils.toastShort(context, handler, "Attivita salvate");
                getAttivitaOperatore();
                verificaUltimaAttivita();
                Utils.forzaTrasmissioneDati(context);
            }

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Starts a live activity: it checks the GPS requirement and the lavorazione, stamps the id,
     * start time and start position, and inserts the row in the running state.
     */
    private void confermaInizioAttivita() {
        try {

            // The fix is mandatory only when the "attivita_obbligo_gps" preference is on;
            // otherwise the start is saved without coordinates.
            if (Utils.getBooleanPreference(context, "attivita_obbligo_gps") && lastKnownLocationFix == null) {
                Utils.toastShort(context, handler, "Localizzazione GPS obbligatoria.\nAttendere ricezione segnale GPS...");
                return;
            }

            if (g_attivita.id_lavorazione == 0) {
                Utils.toastShort(context, handler, "Lavorazione obbligatoria");
                return;
            }

            // The temporary id is the device id followed by a 12-digit yyMMddHHmmss timestamp, so
            // a device with id "ABC" starting at 08:30:05 gets "ABC" plus the date digits plus
            // "083005". Photos attach to the activity through this key.
            g_attivita.temp_id = Utils.getIdDispositivo(context) + new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(System.currentTimeMillis());

            g_attivita.dataora_inizio = sdf_it.format(System.currentTimeMillis());

            // Without a fix the start coordinates keep whatever g_attivita already held.
            if (lastKnownLocationFix != null) {
                g_attivita.latitudine_inizio = lastKnownLocationFix.getLatitude();
                g_attivita.longitudine_inizio = lastKnownLocationFix.getLongitude();
                g_attivita.precisione_inizio = lastKnownLocationFix.getAccuracy();
            }

            g_attivita.note = "";

            // After inserting, verificaUltimaAttivita reloads this row as the operator's last one;
            // since its state is ESECUZIONE, g_attivita becomes the stored object, which carries
            // the id_db that confermaFineAttivita updates.
            g_attivita.stato = STATO_ESECUZIONE;

            // A failed insert shows nothing here; the form stays as it was.
            if (db.inserisciAttivita(g_attivita)) {
                Utils.toastShort(context, handler, "Attivita salvata");
                getAttivitaOperatore();
                verificaUltimaAttivita();
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Ends the running activity: it stamps the end time, the note and the end position, marks it
     * finished and updates the stored row found by g_attivita.id_db.
     */
    private void confermaFineAttivita() {
        try {

            g_attivita.dataora_fine = sdf_it.format(System.currentTimeMillis());

            // In automatic mode the note is read from txt_note, whose watcher already mirrors it
            // into g_attivita.
            g_attivita.note = txt_note.getText().toString();

            if (lastKnownLocationFix != null) {
                g_attivita.latitudine_fine = lastKnownLocationFix.getLatitude();
                g_attivita.longitudine_fine = lastKnownLocationFix.getLongitude();
                g_attivita.precisione_fine = lastKnownLocationFix.getAccuracy();
            }

            g_attivita.stato = STATO_TERMINATA;

            // After a successful update the list reload and re-seeding find a finished last
            // activity, so the form goes back to input mode with device and lavorazione carried
            // over.
            if (db.aggiornaAttivita(g_attivita.id_db, g_attivita)) {
                Utils.toastShort(context, handler, "Attivita salvata");
                getAttivitaOperatore();
                verificaUltimaAttivita();
                Utils.forzaTrasmissioneDati(context);
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Seeds g_attivita from the operator's last stored activity: on the selected day in manual
     * mode, or overall in automatic mode. When none exists, g_attivita is left as it is. refreshUi
     * runs at the end unless an exception was thrown first.
     */
    private void verificaUltimaAttivita() {
        try {
            // Manual mode passes data_selezionata so that the seed comes from the day being
            // edited.
            if (gestione_attivita_manuale) {
                g_attivita_precedente = db.getAttivitaOperatoreUltima(Utils.getIdOperatore(context), data_selezionata);
            } else {
                g_attivita_precedente = db.getAttivitaOperatoreUltima(Utils.getIdOperatore(context));
            }

            if (g_attivita_precedente != null) {
                // Manual mode starts a fresh activity that copies device, lavorazione and note,
                // then places its start at the previous end.
                if (gestione_attivita_manuale) {
                    setAttivitaDefault();
                    g_attivita.id_dispositivo = g_attivita_precedente.id_dispositivo;
                    g_attivita.desc_dispositivo = g_attivita_precedente.desc_dispositivo;
                    g_attivita.id_lavorazione = g_attivita_precedente.id_lavorazione;
                    g_attivita.desc_lavorazione = g_attivita_precedente.desc_lavorazione;
                    g_attivita.note = g_attivita_precedente.note;

                    // The stored end is parsed as sdf_db; an empty or differently shaped value
                    // throws, which skips the start time and refreshUi.
                    Date date_fine = sdf_db.parse(g_attivita_precedente.dataora_fine);

                    // Midnight of the selected day, which the previous end is compared with.
                    Calendar dataScelta = Calendar.getInstance();
                    dataScelta.setTime(data_selezionata);
                    dataScelta.set(Calendar.HOUR_OF_DAY, 0);
                    dataScelta.set(Calendar.MINUTE, 0);
                    dataScelta.set(Calendar.SECOND, 0);

                    // If the previous activity ended before the selected day, start and end both
                    // become that day's midnight; for example, yesterday 17:00 with today selected
                    // gives 00:00. An end today at 10:15 makes the new start 10:15.
                    if (date_fine != null && date_fine.before(dataScelta.getTime())) {
                        g_attivita.dataora_inizio = sdf_db.format(dataScelta.getTime());
                        g_attivita.dataora_fine = sdf_db.format(dataScelta.getTime());
                    } else {
                        g_attivita.dataora_inizio = g_attivita_precedente.dataora_fine;
                    }
                } else {
                    // In automatic mode a running last activity is resumed: g_attivita becomes
                    // that stored object, and its end coordinates are zeroed so no stale end
                    // position is kept.
                    if (g_attivita_precedente.stato == STATO_ESECUZIONE) {
                        // g_attivita and g_attivita_precedente now refer to the same object, so
                        // later edits to the form change both.
                        g_attivita = g_attivita_precedente;
                        g_attivita.latitudine_fine = 0;
                        g_attivita.longitudine_fine = 0;
                        g_attivita.precisione_fine = 0;
                        g_attivita.note = g_attivita_precedente.note;
                    } else if (g_attivita_precedente.stato == STATO_TERMINATA) {
                        setAttivitaDefault();
                        g_attivita.id_dispositivo = g_attivita_precedente.id_dispositivo;
                        g_attivita.desc_dispositivo = g_attivita_precedente.desc_dispositivo;
                        g_attivita.id_lavorazione = g_attivita_precedente.id_lavorazione;
                        g_attivita.desc_lavorazione = g_attivita_precedente.desc_lavorazione;
                        g_attivita.note = g_attivita_precedente.note;
                    }
                }
            }
            refreshUi();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Loads the list on a background thread and posts the adapter update and the hours total to
     * the UI thread. The query depends on mode: manual with several operators passes operator 0
     * with the date, manual with one operator passes the current operator with the date, and
     * automatic mode asks for the operator's day.
     */
    private void getAttivitaOperatore() {
        new Thread("getAttivitaOperatore") {
            ArrayList<Attivita> array;

            @Override
            public void run() {
                try {
                    // Operator id 0 is what this method passes in multi-operator manual mode.
                    if (gestione_attivita_manuale) {
                        if (attivita_operatori_multipli) {
                            array = db.getAttivitaOperatore(0, data_selezionata);
                        } else {
                            array = db.getAttivitaOperatore(Utils.getIdOperatore(context), data_selezionata);
                        }
                    } else {
                        array = db.getAttivitaOperatoreGiorno(Utils.getIdOperatore(context));
                    }
                    // Views may be touched only on the UI thread, so the query result is handed
                    // over through the handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The adapter is created on the first load; later loads swap its
                                // items, which keeps the same ListView adapter.
                                CustomAdapter adapter = (CustomAdapter) list_attivita.getAdapter();
                                if (adapter == null) {
                                    list_attivita.setAdapter(new CustomAdapter(context, R.layout.attivita_list_item, array));
                                } else {
                                    adapter.setItems(array);
                                }

                                // Each activity's length is rounded to whole minutes, summed, and
                                // then split into hours and minutes. For example, 140 and 45
                                // minutes make 185, shown as "3h 5m". A row with an empty end
                                // fails to parse and stops the total.
                                int minuti = 0;
                                for (int i = 0, l = array.size(); i < l; i++) {
                                    long l_inizio = sdf_db.parse(array.get(i).dataora_inizio).getTime();
                                    long l_fine = sdf_db.parse(array.get(i).dataora_fine).getTime();
                                    // Milliseconds are converted to minutes and rounded half up,
                                    // so 90 seconds counts as 2 minutes.
                                    minuti += Math.round((double) (l_fine - l_inizio) / 1000 / 60);
                                }
                                // The floor of the minutes over 60 gives the hours, and the
                                // remainder is kept as minutes.
                                int ore = (int) Math.floor((double) minuti / 60);
                                minuti = minuti % 60;
                                txt_totale_ore.setText(String.format("%sh %sm", ore, minuti));
                            } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                            }
                        }
                    });
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }

            // The list adapter keeps its own clone of the rows; getCount, getItem and getView read
            // that clone, so setItems replaces the displayed data without touching the list held
            // by the ArrayAdapter superclass.
            class CustomAdapter extends ArrayAdapter<Attivita> {
                ArrayList<Attivita> l_array;
                int textViewResourceId;
                final SimpleDateFormat sdf_ora = new SimpleDateFormat("HH:mm", Locale.getDefault());

                public CustomAdapter(Context context, int textViewResourceId, ArrayList<Attivita> items) {
                    super(context, textViewResourceId, items);
                    // The list is cloned so that later changes to the caller's list do not alter
                    // the displayed rows.
                    this.l_array = (ArrayList<Attivita>) items.clone();
                    this.textViewResourceId = textViewResourceId;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView;
                    if (view == null) {
                        LayoutInflater vi = getLayoutInflater();
                        view = vi.inflate(textViewResourceId, parent, false);
                    }
                    Attivita a = l_array.get(position);
                    TextView attivita_operatore = (TextView) view.findViewById(R.id.txt_operatore);
                    TextView attivita_ubicazione = (TextView) view.findViewById(R.id.txt_ubicazione);
                    TextView attivita_mezzo = (TextView) view.findViewById(R.id.txt_mezzo);
                    TextView attivita_lavorazione = (TextView) view.findViewById(R.id.txt_lavorazione);
                    TextView attivita_stato = (TextView) view.findViewById(R.id.txt_stato);
                    TextView attivita_dataora = (TextView) view.findViewById(R.id.txt_dataora);
                    TextView attivita_note = (TextView) view.findViewById(R.id.txt_note);
                    ImageView img_tx = (ImageView) view.findViewById(R.id.img_tx);

                    try {
                        // The operator name is hidden on the current operator's own rows and shown
                        // only on rows of other operators, as in multi-operator lists.
                        attivita_operatore.setVisibility(a.id_operatore == Utils.getIdOperatore(context) ? View.GONE : View.VISIBLE);
                        attivita_operatore.setText(a.desc_operatore);
                        // Rows with location -1 or 0 keep the location text hidden; only a real
                        // location id shows its description.
                        switch (a.id_ubicazione) {
                            case -1: {
                                attivita_ubicazione.setText("Ubicazione automatica");
                                attivita_ubicazione.setVisibility(View.GONE);
                            }
                            break;
                            case 0: {
                                attivita_ubicazione.setText("Nessuna ubicazione");
                                attivita_ubicazione.setVisibility(View.GONE);
                            }
                            break;
                            default: {
                                attivita_ubicazione.setText(a.desc_ubicazione);
                                attivita_ubicazione.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Device and note rows are hidden when their text is empty, and an empty
                        // lavorazione shows "Nessuna lavorazione".
                        if (!a.desc_dispositivo.equals("")) {
                            attivita_mezzo.setText(a.desc_dispositivo);
                            attivita_mezzo.setVisibility(View.VISIBLE);
                        } else {
                            attivita_mezzo.setVisibility(View.GONE);
                        }
                        if (!a.note.equals("")) {
                            attivita_note.setText(a.note);
                            attivita_note.setVisibility(View.VISIBLE);
                        } else {
                            attivita_note.setVisibility(View.GONE);
                        }
                        if (!a.desc_lavorazione.equals("")) {
                            attivita_lavorazione.setText(a.desc_lavorazione);
                        } else {
                            attivita_lavorazione.setText("Nessuna lavorazione");
                        }
                        // A running row shows its start time, and a finished one shows the start
                        // and end times in "HH:mm - HH:mm" form, both parsed from the sdf_db
                        // layout.
                        switch (a.stato) {
                            case STATO_ESECUZIONE: {
                                attivita_stato.setText("IN ESECUZIONE");
                                attivita_stato.setTextColor(getResources().getColor(R.color.giallo));
                                attivita_dataora.setText(sdf_ora.format(sdf_db.parse(a.dataora_inizio)));
                            }
                            break;
                            case STATO_TERMINATA: {
                                attivita_stato.setText("TERMINATA");
                                attivita_stato.setTextColor(getResources().getColor(R.color.verde_scuro));
                                attivita_dataora.setText(String.format("%s - %s", sdf_ora.format(sdf_db.parse(a.dataora_inizio)), sdf_ora.format(sdf_db.parse(a.dataora_fine))));
                            }
                            break;
                        }
                        img_tx.setVisibility(a.tx ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                    return view;
                }

                /**
                 * Clones the new rows and notifies the list so that it redraws from them.
                 */
                public void setItems(ArrayList<Attivita> aList) {
                    l_array = (ArrayList) aList.clone();
                    this.notifyDataSetInvalidated();
                    this.notifyDataSetChanged();
                }

                @Override
                public Attivita getItem(int i) {
                    return l_array.get(i);
                }

                @Override
                public int getCount() {
                    return l_array.size();
                }
            }
        }.start();
    }

    /**
     * Starts a blank activity for the current operator from preferences, with location -1, which
     * refreshUi shows as "AUTOMATICA".
     */
    private void setAttivitaDefault() {
        try {
            g_attivita = new Attivita();
            g_attivita.id_operatore = Utils.getIdOperatore(context);
            g_attivita.desc_operatore= Utils.getDescOperatore(context);
            // -1 is the automatic-location value that both refreshUi and the list adapter test
            // for.
            g_attivita.id_ubicazione = -1;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Copies g_attivita into the form on the UI thread, so it can be called from any thread. The
     * manual fields come first, then operator, location, device, note, lavorazione and operator
     * count with their colours. The running state switches the panel to the end button. It
     * finishes by reloading the list.
     */
    private void refreshUi() {
        handler.post(new Runnable() {
            final SimpleDateFormat sdf_data = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            final SimpleDateFormat sdf_ora = new SimpleDateFormat("HH:mm", Locale.getDefault());

            @Override
            public void run() {
                try {

                    // Manual fields are filled from the model only until the user picks a date.
                    if (gestione_attivita_manuale && !data_manuale) {
                        Date inizio;
                        Date fine;
                        if (!g_attivita.dataora_inizio.equals("")) {
                            inizio = sdf_db.parse(g_attivita.dataora_inizio);
                        } else {
                            // An empty start shows today's midnight. An empty end shows the same
                            // moment as the start, so both hour fields read 00:00.
                            Calendar dataScelta = Calendar.getInstance();
                            dataScelta.set(Calendar.HOUR_OF_DAY, 0);
                            dataScelta.set(Calendar.MINUTE, 0);
                            dataScelta.set(Calendar.SECOND, 0);
                            inizio = dataScelta.getTime();
                        }
                        if (!g_attivita.dataora_fine.equals("")) {
                            fine = sdf_db.parse(g_attivita.dataora_fine);
                        } else {
                            // An empty end shows the same moment as the start.
                            fine = inizio;
                        }
                        txt_data.setText(sdf_data.format(inizio));
                        txt_ora_inizio.setText(sdf_ora.format(inizio));
                        txt_ora_fine.setText(sdf_ora.format(fine));
                        txt_note_input.setText(g_attivita.note);
                    }

                    // Operator id 0 counts as not selected and is shown in dark red.
                    if (g_attivita.id_operatore == 0) {
                        txt_operatore.setText("NON SELEZIONATO");
                        txt_operatore.setTextColor(getResources().getColor(R.color.rosso_scuro));
                    } else {
                        txt_operatore.setText(g_attivita.desc_operatore);
                        txt_operatore.setTextColor(getResources().getColor(R.color.verde_scuro));
                    }

                    switch (g_attivita.id_ubicazione) {
                        case -1: {
                            txt_ubicazione.setText("AUTOMATICA");
                            txt_ubicazione.setTextColor(getResources().getColor(R.color.verde_scuro));
                        }
                        break;
                        case 0: {
                            txt_ubicazione.setText("NON SELEZIONATA");
                            txt_ubicazione.setTextColor(getResources().getColor(R.color.rosso_scuro));
                        }
                        break;
                        default: {
                            txt_ubicazione.setText(g_attivita.desc_ubicazione);
                            txt_ubicazione.setTextColor(getResources().getColor(R.color.verde_scuro));
                        }
                        break;
                    }

                    // An empty device id counts as not selected and is shown in grey, unlike the
                    // red used for operator and location.
                    if (g_attivita.id_dispositivo.equals("")) {
                        txt_mezzo.setText("NON SELEZIONATO");
                        txt_mezzo.setTextColor(getResources().getColor(R.color.grigio));
                    } else {
                        txt_mezzo.setText(g_attivita.desc_dispositivo);
                        txt_mezzo.setTextColor(getResources().getColor(R.color.verde_scuro));
                    }

                    // This setText also fires the txt_note watcher, which writes the same text
                    // back to g_attivita.note.
                    txt_note.setText(g_attivita.note);

                    // Lavorazione -1 shows "NON NECESSARIO" and 0 shows "NON SELEZIONATA"; both
                    // block saving only when the id is 0, as checked in salvaAttivita and
                    // confermaInizioAttivita.
                    switch (g_attivita.id_lavorazione) {
                        case -1: {
                            txt_lavorazione.setText("NON NECESSARIO");
                            txt_lavorazione.setTextColor(getResources().getColor(R.color.grigio));
                        }
                        break;
                        case 0: {
                            txt_lavorazione.setText("NON SELEZIONATA");
                            txt_lavorazione.setTextColor(getResources().getColor(R.color.grigio));
                        }
                        break;
                        default: {
                            txt_lavorazione.setText(g_attivita.desc_lavorazione);
                            txt_lavorazione.setTextColor(getResources().getColor(R.color.verde_scuro));
                        }
                        break;
                    }

                    if (g_attivita.operatori.length == 0) {
                        txt_operatori.setText("NON SELEZIONATI");
                        txt_operatori.setTextColor(getResources().getColor(R.color.grigio));
                    } else {
                        txt_operatori.setText(String.valueOf(g_attivita.operatori.length) + " operatori");
                        txt_operatori.setTextColor(getResources().getColor(R.color.verde_scuro));
                    }

                    // The running state hides the input panel and shows the end panel with its
                    // summary and photo button; every other state shows the input panel.
                    switch (g_attivita.stato) {
                        case STATO_ESECUZIONE: {
                            ll_input.setVisibility(View.GONE);
                            ll_termina.setVisibility(View.VISIBLE);

                            ArrayList<String> dati = new ArrayList<String>();
                            if (!g_attivita.desc_dispositivo.equals("")) dati.add(g_attivita.desc_dispositivo);
                            if (!g_attivita.desc_lavorazione.equals("")) dati.add(g_attivita.desc_lavorazione);

                            // The non-empty texts are joined with " - "; a device "Truck 3" and a
                            // lavorazione "Mowing" read "Truck 3 - Mowing", and an empty one is
                            // left out.
                            String[] sArray = new String[dati.size()];
                            dati.toArray(sArray);
                            txt_desc_attivita.setText(TextUtils.join(" - ", sArray));

                            // The count uses the same temp_id the photo thread stores, so a new
                            // photo raises it after the next repaint.
                            int num_foto = db.getNumeroFotoChiave(g_attivita.temp_id);
                            btn_foto.setText("AGGIUNGI FOTO" +  (num_foto > 0 ? " (" + num_foto + " foto)" : ""));
                        }
                        break;
                        default: {
                            ll_input.setVisibility(View.VISIBLE);
                            ll_termina.setVisibility(View.GONE);
                        }
                        break;
                    }

                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }

                // The list reload sits outside the try, so it runs even if a view update threw.
                getAttivitaOperatore();
            }
        });
    }

    private void selezioneOperatore() {

    }

    /**
     * The selector is kept in a field so that selezioneUbicazioneCallback can read its choice when
     * it fires.
     */
    private void selezioneUbicazione() {
        ubicazioniOperatoreSelector = new UbicazioniOperatoreSelector(handler, context, selezioneUbicazioneCallback);
    }

    /**
     * Each selector's constructor opens its own dialog, so creating one is all these methods need.
     */
    private void selectMezzo() {
        new MezzoSelector();
    }

    /**
     * The current operator and the task filter decide which lavorazioni the dialog lists.
     */
    private void selectLavorazione() {
        new LavorazioniSelector(Utils.getIdOperatore(context), g_id_mansione);
    }

    /**
     * The current operator id is passed to the web-service request that loads the selectable
     * operators.
     */
    private void selectOperatori() {
        new OperatoriSelector(Utils.getIdOperatore(context));
    }

    /**
     * Starts the downloads with progress only when the local lavorazioni or device table is empty,
     * so a first run has data to choose from.
     */
    private void checkDati() {
        if (db.getNumeroLavorazioni() == 0) {
            Utils.updateLavorazioniDbProgress(context);
        }
        if (db.getNumeroDispositivi() == 0) {
            Utils.updateMezziDbProgress(context);
        }
    }

    /**
     * Set by selezioneUbicazione and read by the callback below.
     */
    UbicazioniOperatoreSelector ubicazioniOperatoreSelector;
    /**
     * Reads the chosen location from the selector's JSON: "id", which defaults to -1 and then
     * shows as "AUTOMATICA", and "ragione_sociale", which defaults to an empty string. It then
     * repaints.
     */
    private final Runnable selezioneUbicazioneCallback = new Runnable() {
        @Override
        public void run() {
            g_attivita.id_ubicazione = ubicazioniOperatoreSelector.getUbicazioneScelta().optInt("id", -1);
            g_attivita.desc_ubicazione = ubicazioniOperatoreSelector.getUbicazioneScelta().optString("ragione_sociale", "");
            refreshUi();
        }
    };

    /**
     * Handles no messages and is used only through post, which runs work on the thread that built
     * the activity, that is the main thread.
     */
    private static class OwnHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        }
    }
    /**
     * The shared handler through which background threads and selectors reach the UI thread.
     */
    private final Handler handler = new OwnHandler();

    /**
     * Device picker dialog: each change to the search text re-queries the database and rebinds the
     * list. Tapping a row copies its id and description into g_attivita, "Reset" clears both, and
     * both paths repaint.
     */
    private class MezzoSelector {
        Dialog dialog;
        ListView listView;
        Dispositivo dispositivo;
        String filter = "";
        ArrayList<Dispositivo> l_array = new ArrayList<>();

        /**
         * Creating the object shows the dialog; callers keep no reference.
         */
        public MezzoSelector() {
            showDialog();
        }

        private void showDialog() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.selector_list, null);
                        listView = (ListView) view.findViewById(R.id.listview);
                        TextView txt_ricerca = (TextView) view.findViewById(R.id.txt_ricerca);
                        txt_ricerca.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                filter = editable.toString();
                                bindList();
                            }
                        });
                        // When the search field takes focus, the dialog's window is told to keep
                        // the soft keyboard open.
                        txt_ricerca.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                if (b) {
                                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                }
                            }
                        });
                        builder.setView(view);
                        builder.setTitle("Seleziona mezzo");
                        builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        // "Reset" empties the device id, which refreshUi shows as not selected.
                        builder.setNeutralButton("Reset", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                g_attivita.id_dispositivo = "";
                                g_attivita.desc_dispositivo = "";
                                refreshUi();
                                dialog.dismiss();
                            }
                        });
                        // The dialog must exist before bindList runs, because the row click
                        // handler dismisses it.
                        dialog = builder.create();
                        dialog.show();
                        txt_ricerca.requestFocus();
                        bindList();
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                }
            });
        }

        /**
         * Rebuilds the rows from a filtered query and closes the cursor in finally, even when
         * reading a row throws. The first non-empty result creates the adapter and click handler,
         * and later ones swap items. An empty result shows a toast and leaves the previous rows on
         * screen.
         */
        private void bindList() {
            try {
                l_array.clear();
                // The current search text is the filter; the first call uses the empty initial
                // text.
                Cursor cursor = db.getDispositivoByFiltro(filter);
                try {
                    while (cursor.moveToNext()) {
                        Dispositivo l = new Dispositivo(
                                cursor.getString(cursor.getColumnIndex("id_dispositivo")),
                                cursor.getString(cursor.getColumnIndex("desc_dispositivo")),
                                cursor.getString(cursor.getColumnIndex("esportazione_codice"))
                        );
                        l_array.add(l);
                    }

                } finally {
                    cursor.close();
                }
                // When the first query is empty, no adapter is set, so the next non-empty query
                // creates it.
                if (l_array.size() > 0) {
                    CustomAdapter adapter = (CustomAdapter) listView.getAdapter();
                    if (adapter == null) {
                        listView.setAdapter(new CustomAdapter(context, R.layout.selector_item_1, l_array));
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                dialog.dismiss();
                                // The item comes from the adapter's own copy of the rows, through
                                // the overridden getItem.
                                dispositivo = (Dispositivo) parent.getItemAtPosition(position);
                                g_attivita.id_dispositivo = dispositivo.ID_Dispositivo;
                                g_attivita.desc_dispositivo = dispositivo.Desc_dispositivo;
                                refreshUi();
                            }
                        });
                    } else {
                        adapter.setItems(l_array);
                    }
                } else {
                    Utils.toastShort(context, handler, "Nessun mezzo disponibile");
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        /**
         * The device row adapter shows only the description; it keeps a clone of its rows as the
         * list adapter above does.
         */
        private class CustomAdapter extends ArrayAdapter<Dispositivo> {
            Context context;
            ArrayList<Dispositivo> l_array;
            int textViewResourceId;

            public CustomAdapter(Context context, int textViewResourceId, ArrayList<Dispositivo> items) {
                super(context, textViewResourceId, items);
                // The rows are cloned, so clearing l_array in bindList does not empty the
                // displayed list.
                this.l_array = (ArrayList<Dispositivo>) items.clone();
                this.textViewResourceId = textViewResourceId;
                this.context = context;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(textViewResourceId, parent, false);
                }

                Dispositivo item = l_array.get(position);

                TextView txt_1 = (TextView) view.findViewById(R.id.txt_1);
                txt_1.setText(item.Desc_dispositivo);

                return view;
            }

            public void setItems(ArrayList<Dispositivo> aList) {
                l_array = (ArrayList) aList.clone();
                this.notifyDataSetInvalidated();
                this.notifyDataSetChanged();
            }

            @Override
            public Dispositivo getItem(int i) {
                return l_array.get(i);
            }

            @Override
            public int getCount() {
                return l_array.size();
            }
        }
    }

    /**
     * Lavorazione picker dialog, built like the device picker; its row source depends on the task,
     * the chosen location and two preferences.
     */
    private class LavorazioniSelector {
        Dialog dialog;
        ListView listView;
        Lavorazione lavorazione;
        String filter = "";
        ArrayList<Lavorazione> l_array = new ArrayList<>();

        int id_operatore;
        int id_mansione;

        /**
         * The dialog shows at once; the ids are stored first because bindList reads them.
         */
        public LavorazioniSelector(int id_operatore, int id_mansione) {
            this.id_operatore = id_operatore;
            this.id_mansione = id_mansione;
            showDialog();
        }

        private void showDialog() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.selector_list, null);
                        listView = (ListView) view.findViewById(R.id.listview);
                        TextView txt_ricerca = (TextView) view.findViewById(R.id.txt_ricerca);
                        txt_ricerca.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                filter = editable.toString();
                                bindList();
                            }
                        });
                        builder.setView(view);
                        builder.setTitle("Seleziona lavorazione");
                        builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.setNeutralButton("Reset", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                g_attivita.id_lavorazione = 0;
                                g_attivita.desc_lavorazione = "";
                                refreshUi();
                                dialog.dismiss();
                            }
                        });
                        dialog = builder.create();
                        dialog.show();
                        txt_ricerca.requestFocus();
                        bindList();
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                }
            });
        }

        /**
         * Picks the row source in order. A task above 0 with "attivita_lavorazione_mansione" on
         * lists that task's lavorazioni; otherwise a location above 0 with "pres_lav_ubicazione"
         * on lists that location's; otherwise all lavorazioni. The search text filters each case.
         */
        private void bindList() {
            try {
                l_array.clear();
                Cursor cursor;
                // A task of 0 means no task chosen, so the location or full list is used.
                if (id_mansione > 0 && Utils.getBooleanPreference(context, "attivita_lavorazione_mansione")) {
                    cursor = db.getLavorazioniMansione(id_mansione, filter);
                } else {
                    if (g_attivita.id_ubicazione > 0  && Utils.getBooleanPreference(context, "pres_lav_ubicazione")) {
                        cursor = db.getLavorazioniUbicazione(g_attivita.id_ubicazione, filter);
                    } else {
                        cursor = db.getLavorazioni(filter);
                    }
                }
                try {
                    // Columns are read by position 1 to 4, and column 3 becomes a boolean when it
                    // is greater than 0; the queries must return their columns in this order.
                    while (cursor.moveToNext()) {
                        Lavorazione l = new Lavorazione(
                                cursor.getInt(1),
                                cursor.getString(2),
                                cursor.getInt(3) > 0,
                                cursor.getInt(4)
                        );
                        l_array.add(l);
                    }

                } finally {
                    cursor.close();
                }
                if (l_array.size() > 0) {
                    CustomAdapter adapter = (CustomAdapter) listView.getAdapter();
                    if (adapter == null) {
                        listView.setAdapter(new CustomAdapter(context, R.layout.selector_item_1, l_array));
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                dialog.dismiss();
                                lavorazione = (Lavorazione) parent.getItemAtPosition(position);
                                g_attivita.id_lavorazione = lavorazione.ID;
                                g_attivita.desc_lavorazione = lavorazione.Descrizione;
                                refreshUi();
                            }
                        });
                    } else {
                        adapter.setItems(l_array);
                    }
                } else {
                    Utils.toastShort(context, handler, "Nessuna lavorazione disponibile");
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        /**
         * Row adapter showing each lavorazione's description, with the same clone-and-replace
         * handling as the device adapter.
         */
        private class CustomAdapter extends ArrayAdapter<Lavorazione> {
            Context context;
            ArrayList<Lavorazione> l_array;
            int textViewResourceId;

            public CustomAdapter(Context context, int textViewResourceId, ArrayList<Lavorazione> items) {
                super(context, textViewResourceId, items);
                this.l_array = (ArrayList<Lavorazione>) items.clone();
                this.textViewResourceId = textViewResourceId;
                this.context = context;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(textViewResourceId, parent, false);
                }

                Lavorazione item = l_array.get(position);

                TextView txt_1 = (TextView) view.findViewById(R.id.txt_1);
                txt_1.setText(item.Descrizione);

                return view;
            }

            public void setItems(ArrayList<Lavorazione> aList) {
                l_array = (ArrayList) aList.clone();
                this.notifyDataSetInvalidated();
                this.notifyDataSetChanged();
            }

            @Override
            public Lavorazione getItem(int i) {
                return l_array.get(i);
            }

            @Override
            public int getCount() {
                return l_array.size();
            }
        }
    }

    /**
     * Fetches tasks from the web service on a worker thread, showing progress and posting dialog
     * work to the UI thread. "Nessuna mansione" resets the filter to 0, and tapping a row sets
     * g_id_mansione to that task's id. The choice stays in memory only.
     */
    private void selezionaMansione() {
        try {
            Thread thread = new Thread() {
                ProgressDialog progress;
                ArrayList<Mansione> l_array = new ArrayList<>();
                AlertDialog alertdialog;

                @Override
                public void run() {
                    try {
                        // The progress dialog is shown through runOnUiThread because this code
                        // runs on the worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress = ProgressDialog.show(context, "","Caricamento...");
                            }
                        });
                        // The web-service call runs on the worker thread, so the network request
                        // does not block the UI.
                        EvoWebService evoWebService = new EvoWebService(context);
                        l_array = evoWebService.MANSIONI_GET();
                        if (l_array.size() > 0) {
                            final ListView listView = new ListView(context);
                            listView.setAdapter(new CustomAdapters.MansioniAdapter(context, l_array));
                            final AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Seleziona mansione");
                            alert.setView(listView);
                            // The button's own dialog argument is ignored; the posted runnable
                            // dismisses the dialog kept in alertdialog, set when it was shown.
                            alert.setPositiveButton("Nessuna mansione", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            g_id_mansione = 0;
                                            alertdialog.dismiss();
                                        }
                                    });
                                }
                            });
                            alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                            // Dialog creation and show are posted to the UI thread; alertdialog is
                            // assigned there, before any button or row tap can use it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    alertdialog = alert.create();
                                    alertdialog.show();
                                }
                            });

                            // A row tap stores the chosen task id and then dismisses the dialog
                            // through the handler.
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                    Mansione mansione = (Mansione) adapterView.getItemAtPosition(position);
                                    g_id_mansione = mansione.ID;
                                    handler.post(new Runnable()
                                            {
                                                public void run()
                                                {
                                                    alertdialog.dismiss();
                                                }
                                            }
                                    );
                                }
                            });
                        } else {
                            Utils.toastShort(context, handler, "Nessuna mansione disponibile");
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    } finally {
                        // The progress dialog is cancelled in finally, so it closes after success,
                        // an empty result or an exception.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.cancel();
                            }
                        });
                    }
                }
            };
            thread.start();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Multi-operator picker. It loads the shared operator cache once from the web service, then
     * shows a multiple-choice list. "Conferma" copies the checked rows into g_attivita.operatori,
     * and "Aggiorna" reloads the cache and reopens the dialog.
     */
    private class OperatoriSelector {
        Dialog dialog;
        ListView listView;
        int id_operatore;

        public OperatoriSelector(int id_operatore) {
            this.id_operatore = id_operatore;

            // An empty cache triggers a download, which opens the dialog when it finishes;
            // otherwise the dialog opens at once.
            if (l_array_operatori.size() == 0) {
                aggiornaOperatori();
            } else {
                showDialog();
            }
        }

        /**
         * Downloads the operators on a worker thread with a progress dialog, replaces the shared
         * cache and then shows the picker.
         */
        private void aggiornaOperatori() {
            new Thread("aggiornaOperatori") {
                // This local handler, bound to the main looper, is the one the thread's progress
                // posts use; showDialog still posts through the activity's handler.
                final Handler handler = new Handler(Looper.getMainLooper());
                ProgressDialog progress;

                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress = ProgressDialog.show(context, "", "Aggiornamento in corso...");
                        }
                    });

                    EvoWebService evoWebService = new EvoWebService(context);
                    // The result replaces the shared cache, so later pickers reuse it without a
                    // new request.
                    l_array_operatori = evoWebService.OPERATORI_GET_3("", id_operatore);

                    // showDialog posts its work, so calling it from this worker thread is allowed.
                    showDialog();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.cancel();
                        }
                    });
                }
            }.start();
        }

        /**
         * Builds the multiple-choice dialog on the UI thread; its buttons write the selection,
         * close it, or reload the operator cache.
         */
        private void showDialog() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.list_generic_new, null);

                        listView = (ListView) view.findViewById(R.id.listview);

                        builder.setView(view);
                        builder.setTitle("Seleziona operatori");
                        // Every position is checked, and the checked operators become a new array
                        // in list order. Confirming with none checked leaves an empty array, which
                        // refreshUi shows as "NON SELEZIONATI".
                        builder.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ArrayList<Operatore> l_scelti = new ArrayList<Operatore>();
                                for (int i = 0; i < listView.getCount(); i++) {
                                    if (listView.isItemChecked(i)) l_scelti.add((Operatore) listView.getItemAtPosition(i));
                                }
                                g_attivita.operatori = new Operatore[l_scelti.size()];
                                for (int i = 0; i < l_scelti.size(); i++)
                                    g_attivita.operatori[i] = l_scelti.get(i);
                                refreshUi();
                            }
                        });
                        builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        // "Aggiorna" refetches from the web service; the download opens a new
                        // dialog when it is done.
                        builder.setNeutralButton("Aggiorna", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                aggiornaOperatori();
                                dialog.dismiss();
                            }
                        });
                        dialog = builder.create();
                        dialog.show();
                        bindList();
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                }
            });
        }

        /**
         * Binds the cached operators with the platform's multiple-choice row layout, whose
         * ArrayAdapter labels each row with the operator's toString.
         */
        private void bindList() {
            try {
                if (l_array_operatori.size() > 0) {
                    CustomAdapter adapter = (CustomAdapter) listView.getAdapter();
                    if (adapter == null) {
                        // Multiple choice mode is what makes isItemChecked report the ticked rows
                        // in the "Conferma" handler.
                        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        ArrayAdapter<Operatore> adp = new ArrayAdapter<Operatore>(context, android.R.layout.simple_list_item_multiple_choice, l_array_operatori);
                        listView.setAdapter(adp);
                    } else {
                        adapter.setItems(l_array_operatori);
                    }
                } else {
                    Utils.toastShort(context, handler, "Nessuna lavorazione disponibile");
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        /**
         * Operator row adapter showing each operator's name, with the same clone-and-replace
         * handling as the other selectors.
         */
        private class CustomAdapter extends ArrayAdapter<Operatore> {
            Context context;
            ArrayList<Operatore> l_array;
            int textViewResourceId;

            public CustomAdapter(Context context, int textViewResourceId, ArrayList<Operatore> items) {
                super(context, textViewResourceId, items);
                this.l_array = (ArrayList<Operatore>) items.clone();
                this.textViewResourceId = textViewResourceId;
                this.context = context;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(textViewResourceId, parent, false);
                }

                Operatore item = l_array.get(position);

                TextView txt_1 = (TextView) view.findViewById(R.id.txt_1);
                txt_1.setText(item.Nome_Operatore);

                return view;
            }

            public void setItems(ArrayList<Operatore> aList) {
                l_array = (ArrayList) aList.clone();
                this.notifyDataSetInvalidated();
                this.notifyDataSetChanged();
            }

            @Override
            public Operatore getItem(int i) {
                return l_array.get(i);
            }

            @Override
            public int getCount() {
                return l_array.size();
            }
        }
    }

    /**
     * Time picker for the start (tipo 1) or end (tipo 2) hour. It starts from the field's current
     * "HH:mm" text placed on data_selezionata. Confirming writes the text field and the matching
     * g_attivita time in sdf_db form; "Annulla" changes nothing.
     */
    private void selezioneOra(final int tipo) {
        handler.post(new Runnable() {
            // One Calendar is shared by the picker's change listener and the confirm button, so
            // the confirm reads the last time the user chose.
            final Calendar c = Calendar.getInstance();

            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Seleziona ora");

                    final TimePicker picker = new TimePicker(context);

                    // Any tipo other than 1 or 2 leaves the text empty, and parsing its hour then
                    // throws, so no dialog opens.
                    String hm_data = "";
                    switch (tipo) {
                        case 1 : hm_data = txt_ora_inizio.getText().toString(); break;
                        case 2 : hm_data = txt_ora_fine.getText().toString(); break;
                    }
                    // "08:05" splits into hour 8 and minute 5; text without a colon throws on the
                    // second index, and the catch ends the dialog.
                    String[] hm_array = hm_data.split(":");

                    c.setTime(data_selezionata);
                    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm_array[0]));
                    c.set(Calendar.MINUTE, Integer.parseInt(hm_array[1]));
                    c.set(Calendar.SECOND, 0);

                    picker.setIs24HourView(true);
                    picker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                    picker.setCurrentMinute(c.get(Calendar.MINUTE));
                    // Every wheel change updates the shared Calendar, with seconds held at 0.
                    picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                        @Override
                        public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            c.set(Calendar.MINUTE, minute);
                            c.set(Calendar.SECOND, 0);
                        }
                    });

                    builder.setView(picker);

                    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    // The hour is written back as two-digit "HH:mm", so 8 and 5 become "08:05",
                    // and the model gets the full sdf_db date and time.
                    builder.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            switch (tipo) {
                                case 1: {
                                    txt_ora_inizio.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
                                    g_attivita.dataora_inizio = sdf_db.format(c.getTime());
                                }
                                break;
                                case 2: {
                                    txt_ora_fine.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
                                    g_attivita.dataora_fine = sdf_db.format(c.getTime());
                                }
                                break;
                            }
                        }
                    });

                    // The dialog cannot be dismissed by tapping outside or pressing back; only its
                    // buttons close it.
                    builder.setCancelable(false);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        });
    }

    /**
     * Date picker for manual mode, capped at today. Confirming sets data_selezionata, marks the
     * date as manual, shows it, then re-seeds the form and reloads that day's list.
     */
    private void selezioneData() {
        handler.post(new Runnable() {
             @Override
             public void run() {
                 try {
                     AlertDialog.Builder builder = new AlertDialog.Builder(context);
                     builder.setTitle("Seleziona data");
                     final DatePicker datePicker = new DatePicker(context);
                     // Today is the latest selectable date, so future days cannot be chosen.
                     datePicker.setMaxDate(System.currentTimeMillis());
                     Calendar c = Calendar.getInstance();
                     c.setTime(data_selezionata);
                     datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                     datePicker.setCalendarViewShown(false);

                     builder.setView(datePicker);

                     builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                             dialog.dismiss();
                         }
                     });

                     builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                             // The picked year, month and day are set on the current moment, so
                             // the time of day comes from when the button was pressed.
                             Calendar c = Calendar.getInstance();
                             c.set(Calendar.YEAR, datePicker.getYear());
                             c.set(Calendar.MONTH, datePicker.getMonth());
                             c.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                             // Once set, this stops refreshUi from overwriting the date and hour
                             // fields, so the seeding below changes the model but not the hour
                             // fields on screen.
                             data_manuale = true;
                             data_selezionata = c.getTime();
                             txt_data.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(data_selezionata));

                             // Re-seeding uses the new date and, through refreshUi, reloads the
                             // list; the direct reload that follows queries the same day again.
                             verificaUltimaAttivita();
                             getAttivitaOperatore();

                             dialog.dismiss();
                         }
                     });

                     builder.setCancelable(false);
                     AlertDialog alertDialog = builder.create();
                     alertDialog.show();

                 } catch (Exception e) {
                     Utils.gestioneEccezioni(context, e);
                 }
             }
        });
    }

}
