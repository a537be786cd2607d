package it.torrilia.evotracker_gps;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import it.torrilia.type.Presenza;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

/**
 * Attendance screen. The user chooses operator, location and work, records entries, exits and
 * breaks, takes photos and receipts, and the screen drives the BLE vehicle alarm.
 */
public class AT_MainPresenze extends AppCompatActivity {

    private DatabaseHelper databaseHelper;
    private Context context;
    private LinearLayout ll_1;
    private LinearLayout ll_3;
    private LinearLayout ll_4;
    private LinearLayout ll_odl;
    private LinearLayout ll_note;
    private LinearLayout ll_entrata;
    private LinearLayout ll_uscita;
    private LinearLayout ll_inizio_pausa;
    private LinearLayout ll_fine_pausa;
    private LinearLayout ll_cambio_cdc;
    private LinearLayout ll_ristorante;
    private LinearLayout ll_altro;
    SharedPreferences preference;
    PowerManager.WakeLock wakeLock;
    /**
     * Set while the settings screen is open, and cleared when it returns.
     */
    boolean impostazioni = false;
    private boolean bleReceiverRegistered = false;
    private int greenPassValidatedOperatorId = -1;
    private static Presenza g_presenza;
    private Button btn_ubicazione;
    private Button btn_operatore;
    private Button btn_lavorazione;
    private Button btn_sponde;
    private Timer timer_allarme_ble;
    //handler per l'interfaccia utente
    private final Handler handler = new OwnHandler(this);
    String lastPhotoPath;
    // Gestione del rapportino
    private boolean memorizzaIdRapportinoUscita = false;
    private int idRapportinoUscita = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Releases the wake lock only while it is held.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            if (timer_allarme_ble != null)
                timer_allarme_ble.cancel();

            unregisterReceiver(receiver);
            try {
                // The BLE receiver is registered only under some conditions, so the flag guards
                // the unregister. It has its own try so a failure here still lets the stop
                // broadcast below go out.
                if (bleReceiverRegistered) {
                    unregisterReceiver(ble_receiver);
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
            // Stops the BLE anti-theft service once this screen is gone.
            Utils.sendBroadcast(context, "it.torrilia.ANTIFURTO_BLE_STOP_SERVICE", null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asks for a 32-bit RGBA window surface.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }


    /**
     * Results are routed by request code. For the operator, location and work pickers, result code
     * 1 means a selection was made. Any exception is reported through gestioneEccezioni instead of
     * ending the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            switch (requestCode) {
                case 4: // impostazioni
                    // Returning from settings clears the flag and re-arms the BLE alarm.
                    impostazioni = false;
                    attivaAntifurtoBle();
                    break;
                case 998:
                    // Any result other than OK closes this screen.
                    if (resultCode != Activity.RESULT_OK) {
                        finish();
                    }
                    break;
                case 2: // operatore
                    if (resultCode == 1) {
                        // Remembers which operator passed Green Pass validation. The field stays
                        // at -1 while no operator has been validated.
                        if (data.getBooleanExtra("is_green_pass", false)) {
                            greenPassValidatedOperatorId = data.getIntExtra("id_operatore", 0);
                        }
                        setOperatore(data.getIntExtra("id_operatore", 0), data.getStringExtra("nome_operatore"), false);
                    } else if (resultCode == 10) {
                        Utils.toastLong(context, handler, "OPERATORE NON RICONOSCIUTO");
                    } else if (resultCode == 3) {
                        // Result code 3 restores the operator from their last attendance record.
                        // If the last record has tipo 1 (an entry), the operator is kept. If it
                        // has tipo 2 (an exit), the operator is kept only when their last entry is
                        // no older than 20 hours. Example: an entry at 08:00 followed by a rescan
                        // at 03:00 the next day is 19 hours, so the operator is restored; a rescan
                        // at 05:00 is 21 hours, so it is not.
                        try (Cursor cursor = databaseHelper.getLastPresenzaOp(data.getIntExtra("id_operatore", 0))) {
                            if (cursor.moveToNext()) {
                                int stato = cursor.getInt(cursor.getColumnIndex("tipo"));
                                if (stato == 1) {//se l'ultima operazione e' una entrata mantengo l'operatore
                                    setOperatore(data.getIntExtra("id_operatore", 0), data.getStringExtra("nome_operatore"), false);
                                } else if (stato == 2) { //se l'ultima operazione e' una uscita mantengo l'operatore solo se l'ultima entrata e' recente
                                    final Cursor presenza = databaseHelper.getLastEntrata(data.getIntExtra("id_operatore", 0));
                                    if (presenza != null && presenza.moveToFirst()) {
                                        // The stored timestamp is parsed in the device's default
                                        // locale and time zone. A string that doesn't match this
                                        // pattern throws, the catch below reports it, and no
                                        // operator is set.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.add(Calendar.HOUR, -20);
                                        String timestampString = presenza.getString(cursor.getColumnIndex("dataora"));
                                        Date timestamp = sdf.parse(timestampString);
                                        if (timestamp != null) {
                                            // Se il badge viene riletto entro 20 ore dall'ultima entrata, ripristinare l'operatore
                                            if (!timestamp.before(calendar.getTime()))
                                                setOperatore(data.getIntExtra("id_operatore", 0), data.getStringExtra("nome_operatore"), false);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    }
                    break;
                case 1: // ubicazione
                    if (resultCode == 1) {
                        setUbicazione(data.getIntExtra("id_ubicazione", 0), data.getStringExtra("nome_ubicazione"));
                    }
                    break;
                case 3: // lavorazione
                    if (resultCode == 1) {
                        setLavorazione(data.getIntExtra("id_lavorazione", 0), data.getStringExtra("nome_lavorazione"));
                    }
                    break;
                case 99: // allarme
                    attivaAntifurtoBle();
                    break;
                case 12: // rapportino
                    // Memorizzo l'id del rapportino di uscita
                    if (memorizzaIdRapportinoUscita) {
                        memorizzaIdRapportinoUscita = false;
                        idRapportinoUscita = 0;
                        if ((resultCode == Activity.RESULT_OK) && data.hasExtra("id")) {
                            // The id comes back as a long and is narrowed to int.
                            idRapportinoUscita = (int) data.getLongExtra("id", 0);
                            int compila_rapportino = Utils.getIntPreference(context, "pres_rapportino_fine_chiamata");
                            // With preference value 3 the report is mandatory, so a saved report
                            // retries the exit straight away.
                            if (compila_rapportino == 3)
                                UscitaClick();
                        } else {
                            int compila_rapportino = Utils.getIntPreference(context, "pres_rapportino_fine_chiamata");
                            if (compila_rapportino == 3) {
                                Utils.toastShort(context, handler, "E' necessario compilare il rapportino");
                            }
                        }
                    }
                    break;
                case 6: // note vocali
                    if (resultCode == Activity.RESULT_OK) {
                        ArrayList<String> voiceInText = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        // Nothing is saved when the recognizer returns no list. The first entry is
                        // taken as the note; an empty list throws and is reported by the outer
                        // catch.
                        if (voiceInText == null)
                            return;
                        String note = voiceInText.get(0);
                        setNote(note);
                    }
                    break;
                case 5: // foto scontrino ristorante
                    if (resultCode == Activity.RESULT_OK) {
                        handler.post(new Runnable() {
                            // This is a field rather than a local so the focus listener can reach
                            // the dialog, which is only created further down. The listener can
                            // fire only after show(), by which time the field is set.
                            AlertDialog dialog_indennita;

                            @Override
                            public void run() {
                                // The path is read and cleared at once so the same photo can't be
                                // processed twice. An empty path means there is nothing to handle.
                                String photoPath = lastPhotoPath;
                                lastPhotoPath = "";
                                if (!photoPath.equals("")) {
                                    Bitmap bitmap = Utils.rotateAndScalePhoto(context, photoPath);
                                    if (bitmap != null) {
                                        MaterialAlertDialogBuilder dialog_importo_builder = new MaterialAlertDialogBuilder(context);
                                        dialog_importo_builder.setTitle("Importo scontrino fiscale");

                                        final EditText editText = new EditText(context);
                                        editText.setHint("Inserisci l'importo");
                                        editText.setLines(1);
                                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                        editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        editText.setOnFocusChangeListener((view, b) -> {
                                            if (b)
                                                dialog_indennita.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                        });

                                        LinearLayout ll = new LinearLayout(context);
                                        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                        ll.setPadding(8, 8, 8, 8);
                                        ll.addView(editText);

                                        dialog_importo_builder.setView(ll);
                                        dialog_importo_builder.setPositiveButton("Conferma", (d, which) -> {
                                            try {
                                                if (!Utils.isFloat(editText.getText().toString())) {
                                                    Utils.toastShort(context, handler, "Inserire un importo valido (es. 12,34)");
                                                    return;
                                                }
                                                float importo = Float.parseFloat(editText.getText().toString());

                                                String originalPath = salvaFoto(bitmap, photoPath, "");

                                                inserisciRichiestaRistorante(9, originalPath, importo);

                                                // The bitmap is recycled only after salvaFoto has
                                                // used it, so this must stay after the save.
                                                bitmap.recycle();
                                                d.dismiss();
                                            } catch (Exception e) {
                                                Utils.gestioneEccezioni(context, e);
                                            }
                                        });
                                        // Not cancelable: the dialog can be closed only through
                                        // its button.
                                        dialog_importo_builder.setCancelable(false);
                                        dialog_indennita = dialog_importo_builder.create();
                                        dialog_indennita.show();
                                    }
                                }
                            }
                        });
                    }
                    break;
                case 999: // foto
                    if (resultCode == Activity.RESULT_OK) {
                        handler.post(() -> {

                            String photoPath = lastPhotoPath;
                            lastPhotoPath = "";
                            if (!photoPath.equals("")) {
                                Bitmap bitmap = Utils.rotateAndScalePhoto(context, photoPath);
                                if (bitmap != null) {
                                    // This preference decides whether the user is asked for a
                                    // description before the photo is saved. "Annulla" closes the
                                    // dialog without saving.
                                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("descrizione_Foto_Chiamata", false)) {
                                        MaterialAlertDialogBuilder dialog_builder = new MaterialAlertDialogBuilder(context);
                                        dialog_builder.setTitle("Descrizione foto");
                                        final EditText editText = new EditText(context);
                                        editText.setHint("Descrizione");
                                        editText.setLines(4);
                                        editText.setGravity(Gravity.TOP);
                                        dialog_builder.setView(editText);
                                        dialog_builder.setNegativeButton("Annulla", (d, which) -> d.dismiss());
                                        dialog_builder.setPositiveButton("Ok", (d, which) -> {
                                            String descrizione = editText.getText().toString();

                                            salvaFoto(bitmap, photoPath, descrizione);

                                            // The bitmap is recycled only after the save.
                                            bitmap.recycle();
                                            d.dismiss();
                                        });
                                        dialog_builder.setCancelable(false);
                                        AlertDialog dialog_foto = dialog_builder.create();
                                        dialog_foto.show();
                                    } else {
                                        salvaFoto(bitmap, photoPath, "");

                                        bitmap.recycle();
                                    }
                                }
                            }
                        });

                    }
                    break;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Binds every view and listener on the main screen. Action tiles start disabled and must be
     * enabled before the user can record entries, exits or breaks.
     */
    private void UserInterfaceHandler() {
        try {
            LinearLayout ll_data_ora = findViewById(R.id.ll_data_ora);
            // A long press on the date/time area opens the service menu. Each item's order
            // argument equals its id, so the menu is always shown in id order (0, 2, 3, 4, ...),
            // whatever order the items are added in. Ids must stay in step with the switch cases
            // below.
            ll_data_ora.setOnLongClickListener(v -> {
                handler.post(() -> {
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.popup);
                    PopupMenu menu = new PopupMenu(wrapper, findViewById(R.id.txt_giorno));
                    if (Utils.getBooleanPreference(context, "pres_menu_presenze_giornaliere"))
                        menu.getMenu().add(0, 0, 0, "Presenze giornaliere");
                    menu.getMenu().add(0, 3, 3, "Impostazioni");
                    menu.getMenu().add(0, 2, 2, "Trasmetti Dati");
                    menu.getMenu().add(0, 4, 4, "Aggiorna Dati");
                    if (!Utils.nascondiTracking(context))
                        menu.getMenu().add(0, 5, 5, "Tracker");
                    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
                    if (preference.getBoolean("sezione_contabilizza_percorsi", false))
                        menu.getMenu().add(0, 9, 9, "Cont. percorsi");
                    menu.getMenu().add(0, 6, 6, "Naviga verso...");
                    menu.getMenu().add(0, 7, 7, "Foto");
                    menu.getMenu().add(0, 8, 8, "Abilita allarme veicolo");
                    menu.getMenu().add(0, 11, 11, "Visualizza veicoli vicini");
                    if (preference.getBoolean("sezione_segnalazioni_av", false))
                        menu.getMenu().add(0, 10, 10, databaseHelper.getCustomSezione("sezione_segnalazioni_avanzate", "Segnalazioni"));
                    menu.setOnMenuItemClickListener(item -> {
                        switch (item.getItemId()) {
                            case 0:
                                PresenzeClick();
                                return true;
                            case 2:
                                Utils.trasmettiDati(context, handler);
                                return true;
                            case 3:
                                ImpostazioniClick();
                                return true;
                            case 4:
                                AggiornaDatiClick();
                                return true;
                            case 5:
                                Utils.startTrackingActivity(context);
                                return true;
                            case 6:
                                Utils.navigaVersoRequest(context, handler);
                                return true;
                            case 7:
                                Foto();
                                return true;
                            case 8:
                                Utils.requestSetAllarmeDispositivo(context, handler, g_presenza.ID_DISPOSITIVO, true, null);
                                return true;
                            case 9:
                                Intent intent2 = new Intent(context, Contabilizza_Percorsi.class);
                                startActivityForResult(intent2, 0);
                                return true;
                            case 10:
                                Intent intent = new Intent(context, Segnalazioni.class);
                                startActivityForResult(intent, 0);
                                return true;
                            case 11:
                                showBleDevices(2, true);
                                return true;
                        }
                        return false;
                    });
                    menu.show();
                });
                // Returning true consumes the long press.
                return true;
            });
            gestioneDataOra();

            btn_ubicazione = findViewById(R.id.btn_ubicazione);
            btn_ubicazione.setOnClickListener(v -> UbicazioneClick());
            ll_1 = findViewById(R.id.ll_1);
            ll_1.setOnClickListener(v -> UbicazioneClick());

            btn_operatore = findViewById(R.id.btn_operatore);
            btn_operatore.setOnClickListener(v -> OperatoreClick());
            btn_operatore.setText(getNomeOperatore());
            LinearLayout ll_2 = findViewById(R.id.ll_2);
            ll_2.setOnClickListener(v -> OperatoreClick());

            btn_lavorazione = findViewById(R.id.btn_lavorazione);
            btn_lavorazione.setOnClickListener(v -> LavorazioneClick());
            ll_3 = findViewById(R.id.ll_3);
            ll_3.setOnClickListener(v -> LavorazioneClick());
            // Hides the work row when this preference is on.
            if (preference.getBoolean("pres_visualizza_lav_veicolo", false))
                ll_3.setVisibility(View.GONE);

            btn_sponde = findViewById(R.id.btn_sponde);
            btn_sponde.setOnClickListener(v -> SpondeClick());
            ll_4 = findViewById(R.id.ll_4);
            ll_4.setOnClickListener(v -> LavorazioneClick());
            // Both of these rows start hidden.
            ll_4.setVisibility(View.GONE);

            ll_odl = findViewById(R.id.ll_odl);
            ll_odl.setOnClickListener(v -> OdlClick());
            ll_odl.setVisibility(View.GONE);

            ll_note = findViewById(R.id.ll_note);
            ll_note.setOnClickListener(v -> noteClick());
            ll_note.setOnLongClickListener(view -> {
                noteVocaliClick();
                return false;
            });
            // The notes row is shown only when the preference enables it.
            if (!preference.getBoolean("pres_visualizza_note", false))
                ll_note.setVisibility(View.GONE);
            ImageView img_note_vocali = findViewById(R.id.img_note_vocali);
            img_note_vocali.setOnClickListener(view -> noteVocaliClick());

            ll_entrata = findViewById(R.id.ll_entrata);
            ll_entrata.setOnClickListener(v -> EntrataClick());
            ll_entrata.setEnabled(false);

            ll_uscita = findViewById(R.id.ll_uscita);
            ll_uscita.setOnClickListener(v -> UscitaClick());
            ll_uscita.setEnabled(false);

            ll_inizio_pausa = findViewById(R.id.ll_inizio_pausa);
            ll_inizio_pausa.setOnClickListener(v -> inizioPausaClick());
            ll_inizio_pausa.setEnabled(false);

            ll_fine_pausa = findViewById(R.id.ll_fine_pausa);
            ll_fine_pausa.setOnClickListener(v -> finePausaClick());
            ll_fine_pausa.setEnabled(false);

            ll_cambio_cdc = findViewById(R.id.ll_cambio_cdc);
            // A cost-centre change goes through the same path as an entry.
            ll_cambio_cdc.setOnClickListener(v -> EntrataClick());
            ll_cambio_cdc.setEnabled(false);

            ll_ristorante = findViewById(R.id.ll_ristorante);
            ll_ristorante.setOnClickListener(v -> ristorante());
            ll_ristorante.setEnabled(false);

            ll_altro = findViewById(R.id.ll_altro);
            ll_altro.setOnClickListener(v -> altroClick());
            ll_altro.setEnabled(false);

            ImageView img_pres_reload = findViewById(R.id.img_pres_reload);
            img_pres_reload.setOnClickListener(v -> {
                ReloadOperatore();
            });
            // The reload button is hidden on a fixed workstation.
            if (Utils.postazioneFissa(context)) {
                img_pres_reload.setVisibility(View.GONE);
            }
            ImageView img_pres_close = findViewById(R.id.img_pres_close);
            // Closing clears the operator (id 0) and puts the placeholder label back.
            img_pres_close.setOnClickListener(v -> setOperatore(0, getNomeOperatore()));

            ImageView img_lav_close = findViewById(R.id.img_lav_close);
            img_lav_close.setOnClickListener(v -> resetLavorazione());

            ImageView img_veic_close = findViewById(R.id.img_veic_close);
            img_veic_close.setOnClickListener(v -> {
                // The device is told to disconnect before the vehicle fields are cleared.
                Utils.sendBroadcast(context, "it.torrilia.DISCONNECT_DEVICE", null);
                setDispositivo("", "", "");
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Placeholder text for the operator button. The Green Pass label is used only when none of the
     * System, List or Barcode modes is enabled. With no mode enabled, the generic prompt is shown.
     */
    private String getNomeOperatore() {
        if (preference.getBoolean("pres_op_mod_Sistema", false) ||
                preference.getBoolean("pres_op_mod_Elenco", false) ||
                preference.getBoolean("pres_op_mod_Barcode", false))
            return "Selezionare...";
        else if (preference.getBoolean("pres_op_mod_GreenPass", false))
            return "Verifica Green Pass";
        return "Selezionare...";
    }

}
