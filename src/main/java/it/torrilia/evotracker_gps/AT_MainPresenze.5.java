package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import it.torrilia.type.LavorazioneDetail;
import it.torrilia.type.Presenza;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AT_MainPresenze extends AppCompatActivity {

    /**
     * Static, so the current attendance is shared by every instance of this activity and survives
     * its recreation.
     */
    private static Presenza g_presenza;
    private final Handler handler = new OwnHandler(this);
    public Timer timer_ubicazione_timeout;
    private int attivita_Velocita_Max = 0;
    private boolean g_veicolo_selezionato = false;
    private String g_mac_selezionato = "";
    private boolean g_avviso_utilizzatore_mezzi_visualizzato = false;
    SharedPreferences preference;
    private DatabaseHelper databaseHelper;
    private Context context;
    private Button btn_lavorazione, btn_operatore, btn_ubicazione, btn_sponde;
    private LinearLayout ll_3, ll_4, ll_note;
    private int greenPassValidatedOperatorId = -1;
    private boolean memorizzaIdRapportinoUscita = false;
    private int     idRapportinoUscita          = 0;

    // region Lavorazioni
    private void updateLavorazione() {
        try {
            // ID 0 means no lavorazione chosen.
            if (g_presenza.ID_LAVORAZIONE == 0)
                btn_lavorazione.setText("Selezionare...");
            else {
                String desc_lavorazione = "" + g_presenza.DESC_LAVORAZIONE;

                if (!g_presenza.DESC_LAVORAZIONE_DETAIL.equals(""))
                    desc_lavorazione += "\n" + g_presenza.DESC_LAVORAZIONE_DETAIL;

                // A dimension of 0 is left out. For example, a description "Taglio", detail
                // "Lama", dimension 2.5 with unit "m" and max 30 show "Taglio\nLama - 2.5m - MAX:
                // 30 km/h".
                if (g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE > 0)
                    desc_lavorazione += " - " + g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE + g_presenza.DIMENSIONE_UNITA_MISURA;

                // Sulla lavorazione mostro la velocita max
                if (attivita_Velocita_Max > 0)
                    desc_lavorazione += " - MAX: " + attivita_Velocita_Max + " km/h";

                btn_lavorazione.setText(desc_lavorazione);
            }

            // The lavorazione is saved only when it is meant to be kept. ResetCampi then skips
            // resetLavorazione, so this selection carries over to the next attendance.
            if (preference.getBoolean("pres_mantieni_lavorazione", false)) {
                SharedPreferences.Editor editor = preference.edit();

                editor.putInt("pres_id_lav_save", g_presenza.ID_LAVORAZIONE);
                editor.putString("pres_desc_lav_save", g_presenza.DESC_LAVORAZIONE);
                editor.putInt("pres_id_lav_det_save", g_presenza.ID_LAVORAZIONE_DETAIL);
                editor.putString("pres_desc_lav_det_save", g_presenza.DESC_LAVORAZIONE_DETAIL);
                editor.putFloat("pres_lav_dim_save", g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE);
                editor.putInt("pres_attivita_Velocita_Max_save", attivita_Velocita_Max);

                editor.apply();
            }

            btn_lavorazione.setEnabled(true);
            ll_3.setEnabled(true);

            checkEnableEntrataUscita();

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void updateSponde() {
        try {
            // The placeholder appears only when all three fields are empty. Otherwise an empty
            // side is shown as "NO", for example "Intervento X\nSINISTRA NO - DESTRA Y".
            if (g_presenza.SPONDA_INTERVENTO.equalsIgnoreCase("") &&
                    g_presenza.SPONDA_SX.equalsIgnoreCase("") &&
                    g_presenza.SPONDA_DX.equalsIgnoreCase(""))
                btn_sponde.setText("Selezionare...");
            else {
                String desc_sponde = "Intervento " + g_presenza.SPONDA_INTERVENTO + "\n";

                desc_sponde += "SINISTRA " + (!g_presenza.SPONDA_SX.equalsIgnoreCase("") ? g_presenza.SPONDA_SX : "NO") + " - ";
                desc_sponde += "DESTRA " + (!g_presenza.SPONDA_DX.equalsIgnoreCase("") ? g_presenza.SPONDA_DX : "NO");

                btn_sponde.setText(desc_sponde);
            }

            checkEnableEntrataUscita();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void setOperatore(int id_operatore, String desc_operatore, boolean play) {
        try {
            if (verificaEsistenzaOperatore(id_operatore)) {
                g_presenza.ID_OPERATORE = id_operatore;
                g_presenza.DESC_OPERATORE = desc_operatore;

                // Id 0, the generic operator, is never persisted, so it cannot overwrite the saved
                // operator.
                if (id_operatore != 0) {
                    preference.edit().putInt("pres_id_operatore", id_operatore).apply();
                    preference.edit().putString("pres_desc_operatore", desc_operatore).apply();
                }

                if (id_operatore == 0)
                    btn_operatore.setText(getNomeOperatore());
                else
                    btn_operatore.setText(desc_operatore);

                checkEnableEntrataUscita();

                if (play)
                    Utils.playSound(context, handler, R.raw.beep_evokey_1);
            } else {
                Utils.toastLong(context, handler, "Operatore " + desc_operatore + " non presente");
                // An unknown operator falls back to id 0. verificaEsistenzaOperatore always
                // accepts 0, so this recursion stops after one level; the 2-argument overload also
                // plays the beep.
                setOperatore(0, "");
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void setOperatore(int id_operatore, String desc_operatore) {
        setOperatore(id_operatore, desc_operatore, true);
    }

    private boolean verificaEsistenzaOperatore(int id_operatore) {
        boolean esistente = false;

        try {
            // Se id_operatore =0 ritorno true per inserire l'operatore generico in sostituzione
            if (id_operatore <= 0)
                esistente = true;
            else
                esistente = databaseHelper.testOperatore(id_operatore);
        } catch (Exception e) {
            // Nop
        }

        return esistente;
    }

    @SuppressWarnings("ConstantConditions")
    private void setDispositivo(String id_dispositivo, String desc_dispositivo, String mac_dispositivo) {
        try {
            Utils.putStringPreference(context, "pres_id_dispositivo", id_dispositivo);
            Utils.putStringPreference(context, "pres_desc_dispositivo", desc_dispositivo);
            Utils.putStringPreference(context, "pres_mac_dispositivo", mac_dispositivo);

            // The device preferences are written before this early return, so the stored
            // description and MAC are refreshed even when the same device is selected again;
            // everything below runs only when the device id actually changes.
            if (id_dispositivo.equals(g_presenza.ID_DISPOSITIVO))
                return;

            // This call runs with the outgoing device id and true, before ID_DISPOSITIVO is
            // overwritten. The matching call at the end uses the new id and false, so the two
            // calls must keep this order around the assignment.
            Utils.checkAllarmeDispositivo(context, handler, g_presenza.ID_DISPOSITIVO, true, null);

            g_presenza.ID_DISPOSITIVO = id_dispositivo;
            // An empty ID_DISPOSITIVO means no vehicle. Leaving the vehicle re-arms the
            // vehicle-user warning so it can appear again.
            g_veicolo_selezionato = !g_presenza.ID_DISPOSITIVO.equals("");
            if (!g_veicolo_selezionato)
                g_avviso_utilizzatore_mezzi_visualizzato = false;

            // Invio sentinel quando cambia veicolo
            Bundle data = new Bundle();
            data.putString("id_veicolo_corrente", id_dispositivo);
            data.putString("dataora_veicolo_corrente", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
            Utils.sendSentinel(context, data, true);

            g_mac_selezionato = mac_dispositivo;

            // Se non c'è veicolo selezionato deseleziono il mac
            // Permette di abilitare tutte le letture (BLE/NFC) dei dispositivi
            if (g_presenza.ID_DISPOSITIVO.equals("")) {
                g_mac_selezionato = "";

                // Inizializzazione timer su uscita veicolo
                int ble_scan_timeout = 20000;
                Utils.toastShort(context, handler, "La ricerca BLE sarà riattivata tra " + Math.round(ble_scan_timeout / 1000f) + " secondi");
                handler.postDelayed(this::setAntifurtoBle, ble_scan_timeout);
            }

            resetLavorazione();
            resetSponde();

            handler.post(() -> {
                LinearLayout ll_0 = findViewById(R.id.ll_0);
                // Visualizzo il nome del dispositivo e l'icona per sapere se si è connesso tramite NFC o BLE
                ll_0.setBackgroundColor(getResources().getColor(R.color.verde_chiaro));
                TextView txt_db = findViewById(R.id.txt_dispositivo_db);
                txt_db.setText("");

                TextView txt_info = findViewById(R.id.txt_dispositivo_info);
                ImageView img_ic = findViewById(R.id.img_dispositivo_tipo);

                // An empty MAC means the device came from an NFC read; any MAC means BLE.
                if (g_mac_selezionato.equalsIgnoreCase("")) {// NFC
                    txt_info.setText("NFC");
                    img_ic.setImageResource(R.drawable.nfc);
                } else {// BLE
                    txt_info.setText("");
                    img_ic.setImageResource(R.drawable.bluetooth);
                }

                // The vehicle banner is hidden whenever no device is selected.
                findViewById((R.id.ll_0)).setVisibility(id_dispositivo.equals("") ? View.GONE : View.VISIBLE);

                findViewById((R.id.ll_0)).setOnClickListener(view -> {
                    HashMap<String, String> map_dati_veicolo = new HashMap<>();
                    map_dati_veicolo.put("id_veicolo", Utils.getStringPreference((context), "pres_id_dispositivo"));
                    map_dati_veicolo.put("desc_veicolo", Utils.getStringPreference((context), "pres_desc_dispositivo"));

                    Intent intent = new Intent((context), SicurezzaMezziInclinazione.class);
                    intent.putExtra("data", map_dati_veicolo);
                    startActivity(intent);
                });

                TextView txt_dispositivo = findViewById(R.id.txt_dispositivo);
                txt_dispositivo.setText(desc_dispositivo + " [" + id_dispositivo + "]");
            });

            // Visualizzo ll_3 lavorazione
            ll_3.setVisibility(View.VISIBLE);

            // With "lavorazione per veicolo" enabled, the lavorazione row is hidden while no
            // vehicle is selected.
            if (preference.getBoolean("pres_visualizza_lav_veicolo", false) && g_presenza.ID_DISPOSITIVO.equals(""))
                ll_3.setVisibility(View.GONE);

            // Visualizzo sponde con selezione_sponde
            if (preference.getBoolean("pres_selezione_sponde", false)) {
                // The sponde row appears only when sponde selection is enabled and a vehicle is
                // selected.
                if (g_presenza.ID_DISPOSITIVO.equals(""))
                    ll_4.setVisibility(View.GONE);
                else
                    ll_4.setVisibility(View.VISIBLE);
            } else
                ll_4.setVisibility(View.GONE);

            // TIPO_PRESENZA is 1 only when vehicle activity is enabled and a vehicle is selected;
            // in every other case it is 0.
            if (preference.getBoolean("pres_attivita_veicolo", false) && g_veicolo_selezionato)
                g_presenza.TIPO_PRESENZA = 1;
            else
                g_presenza.TIPO_PRESENZA = 0;

            checkEnableEntrataUscita();

            // Se scelgo un dispositivo (senza sentinella), rimuovo eventuale blocco d allarme
            Utils.checkAllarmeDispositivo(context, handler, g_presenza.ID_DISPOSITIVO, false, null);
        } catch (Exception e) {
            // Errors here are only logged, not passed to gestioneEccezioni as in the other
            // methods.
            Utils.logTxt(context, e.toString());
        }
    }

    private void setNote(String note) {
        try {
            g_presenza.NOTE = note;

            // Visualizzo il tasto note su richiesta dell'utente
            if (note.equals("") && !preference.getBoolean("pres_visualizza_note", false))
                ll_note.setVisibility(View.GONE);
            else
                ll_note.setVisibility(View.VISIBLE);

            if (note.equalsIgnoreCase(""))
                ((TextView) findViewById(R.id.txt_note)).setText("Inserisci note");
            else
                ((TextView) findViewById(R.id.txt_note)).setText(note);
        } catch (Exception e) {
            Utils.logTxt(context, e.toString());
        }
    }
    // endregion

    // region Lavorazione Detail
    private void selectLavorazioneDetail(int id_lavorazione) {
        try {
            handler.post(new Runnable() {
                final ArrayList<LavorazioneDetail> l_array = new ArrayList<>();

                @Override
                public void run() {
                    Cursor cursor;

                    if (preference.getBoolean("pres_lav_det_veicolo", false) && !g_presenza.ID_DISPOSITIVO.equals(""))
                        cursor = databaseHelper.getLavorazioniDetailDispositivi(id_lavorazione, g_presenza.ID_DISPOSITIVO);
                    else cursor = databaseHelper.getLavorazioniDetail(id_lavorazione);

                    if (cursor != null) {
                        try {
                            while (cursor.moveToNext()) {
                                LavorazioneDetail lav_detail;

                                // Con 9 colonne è presente anche la velocita max dell'attività
                                if (cursor.getColumnCount() == 9)
                                    lav_detail = new LavorazioneDetail(cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getFloat(4), cursor.getFloat(5), cursor.getFloat(6), cursor.getString(7), cursor.getInt(8));
                                else
                                    lav_detail = new LavorazioneDetail(cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getFloat(4), cursor.getFloat(5), cursor.getFloat(6), cursor.getString(7), 0);

                                l_array.add(lav_detail);

                            }
                        } finally {
                            cursor.close();
                        }
                    }

                    // A single accessory is applied without asking. With no rows nothing is
                    // selected, and the current detail stays as it is.
                    if (l_array.size() == 1)
                        selectLavorazioneDetail(l_array.get(0));
                    else if (l_array.size() > 0) {

                        final String[] l_list = new String[l_array.size()];
                        final LavorazioneDetail[] lD_list = new LavorazioneDetail[l_array.size()];

                        for (int i = 0, l = l_array.size(); i < l; i++) {
                            l_list[i] = l_array.get(i).Descrizione;
                            lD_list[i] = l_array.get(i);
                        }

                        handler.post(() -> {
                            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
                            dialog.setCancelable(false);
                            dialog.setTitle("Accessorio");
                            // item indexes lD_list, which was filled in the same order as l_list,
                            // so the chosen label maps to its own LavorazioneDetail.
                            dialog.setItems(l_list, (dialog1, item) -> {
                                dialog1.dismiss();

                                selectLavorazioneDetail(lD_list[item]);
                            });
                            dialog.create().show();
                        });
                    }
                }
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void selectLavorazioneDetail(LavorazioneDetail lavorazione) {

        setLavorazioneDetail(lavorazione.ID, lavorazione.Descrizione);
        attivita_Velocita_Max = lavorazione.attivita_Velocita_Max;

        // The dimension is asked for only when both limits are positive. If either is 0, the
        // default dimension is applied silently.
        if (lavorazione.Dimensione_max > 0 && lavorazione.Dimensione_min > 0)
            setLavorazioneDimensione(lavorazione);
        else setLavorazioneDetailDim(lavorazione.Dimensione_default);

        // setLavorazioneDetail already calls updateLavorazione, but attivita_Velocita_Max is
        // assigned only afterwards. This final call is what shows and saves the new max speed.
        updateLavorazione();
    }

    private void setLavorazioneDetail(int LavorazioneDetailId, String LavorazioneDetailDesc) {
        try {
            g_presenza.ID_LAVORAZIONE_DETAIL = LavorazioneDetailId;
            g_presenza.DESC_LAVORAZIONE_DETAIL = LavorazioneDetailDesc;

            updateLavorazione();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void setLavorazioneDetailDim(float LavorazioneDetailDim) {
        g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE = LavorazioneDetailDim;

        updateLavorazione();
    }

    private void setLavorazioneDimensione(LavorazioneDetail lavorazione) {
        try {
            handler.post(new Runnable() {
                // dialog_dimensione is assigned at create() before show(), so it is set by the
                // time the focus listener can fire.
                AlertDialog dialog_dimensione;

                @Override
                public void run() {
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
                    dialog.setCancelable(false);
                    dialog.setTitle("Dimensione");
                    dialog.setMessage("Inserire un valore compreso tra " + lavorazione.Dimensione_min + lavorazione.Dimensione_unita_misura + " e " + lavorazione.Dimensione_max + lavorazione.Dimensione_unita_misura);

                    final EditText edittext = new EditText(context);
                    edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    edittext.setHint(String.valueOf(lavorazione.Dimensione_default));

                    edittext.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus)
                            dialog_dimensione.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    });

                    dialog.setView(edittext);

                    dialog.setPositiveButton("Ok", (dialogInterface, which) -> {

                        String string_dim = edittext.getText().toString();

                        if (Utils.isFloat(string_dim)) {
                            float dim = Float.parseFloat(string_dim);

                            // Both limits are inclusive. With min 2 and max 5, 5 is accepted and
                            // 5.1 reopens the dialog.
                            if (dim >= lavorazione.Dimensione_min && dim <= lavorazione.Dimensione_max) {
                                dialogInterface.dismiss();
                                setLavorazioneDetailDim(dim);
                            } else {
                                Utils.toastShort(context, handler, "Inserire un valore compreso tra " + lavorazione.Dimensione_min + lavorazione.Dimensione_unita_misura + " e " + lavorazione.Dimensione_max + lavorazione.Dimensione_unita_misura);
                                // An out-of-range value opens a fresh dialog for the same
                                // accessory, so the user cannot leave without a valid number.
                                setLavorazioneDimensione(lavorazione);
                            }
                        } else
                            setLavorazioneDetailDim(lavorazione.Dimensione_default);
                    });

                    dialog_dimensione = dialog.create();
                    dialog_dimensione.show();
                }
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }
    // endregion

    protected void ReloadOperatore() {
        try {
            // Ricarica automatica dell'operatore di sistema
            if (preference.getBoolean("pres_ricarica_op_sistema", false))
                setOperatore(Utils.getIdOperatore(context), Utils.getDescOperatore(context));
            else
                setOperatore(preference.getInt("pres_id_operatore", 0), preference.getString("pres_desc_operatore", getNomeOperatore()));

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

    }

    private void ResetCampi() {
        try {
            // The stored exit report id is cleared on every reset, so it never carries over to the
            // next attendance.
            memorizzaIdRapportinoUscita = false;
            idRapportinoUscita          = 0;

            resetUbicazione();
            resetOperatore();

            // Gestione lavorazioni
            if (!preference.getBoolean("pres_mantieni_lavorazione", false))
                resetLavorazione();

            // Solo se non è abilitata la selezione sponde
            if (!preference.getBoolean("pres_selezione_sponde", false))
                resetSponde();

            setNote("");

            checkEnableEntrataUscita();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void checkUbicazioneTimeout() {
        try {
            if (preference.getInt("pres_ub_Minuti", 0) > 0) {
                int init = preference.getInt("pres_ub_Minuti", 0);

                // Only one timeout is ever pending. Each call cancels the previous timer and
                // restarts the countdown.
                if (timer_ubicazione_timeout != null)
                    timer_ubicazione_timeout.cancel();

                timer_ubicazione_timeout = new Timer();
                timer_ubicazione_timeout.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's own thread, so the view and g_presenza
                        // changes are moved to the UI thread.
                        runOnUiThread(() -> {
                            g_presenza.ID_UBICAZIONE = 0;
                            g_presenza.DESC_UBICAZIONE = "";
                            btn_ubicazione.setText("Selezionare...");
                            Utils.toastShort(context, handler, "Ubicazione deselezionata");
                            checkEnableEntrataUscita();
                        });
                    }
                }, ((long) init * 60L * 1000L));
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void resetUbicazione() {
        try {
            // When a timeout in minutes is configured, the location is not cleared on reset and is
            // left to the timer.
            if (preference.getInt("pres_ub_Minuti", 0) == 0) {
                g_presenza.ID_UBICAZIONE = 0;
                g_presenza.DESC_UBICAZIONE = "";

                btn_ubicazione.setText("Selezionare...");
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void resetOperatore() {
        try {
            // Resetta lo stato di verifica Green Pass ad ogni reset operatore
            greenPassValidatedOperatorId = -1;
            g_presenza.GREEN_PASS_CHECKED = false;

            // Ripristino 'Mantieni operatore'
            if (Utils.getBooleanPreference(context, "pres_op_mantieni") && Utils.getIntPreference(context, "pres_id_operatore") > 0)
                setOperatore(Utils.getIntPreference(context, "pres_id_operatore"), Utils.getStringPreference(context, "pres_desc_operatore"));
            else {
                g_presenza.ID_OPERATORE = 0;
                g_presenza.DESC_OPERATORE = "";

                btn_operatore.setText(getNomeOperatore());
            }

            checkEnableEntrataUscita();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void resetLavorazione() {
        try {
            // pres_lav_mod 0 marks the lavorazione as not required, 1 loads the default from
            // preferences, and 2 leaves the choice free. Any other value keeps the current
            // lavorazione but still clears the detail below.
            switch (preference.getInt("pres_lav_mod", 0)) {
                case 1:
                    g_presenza.ID_LAVORAZIONE = preference.getInt("pref_pres_lav_default_id", 0);
                    g_presenza.DESC_LAVORAZIONE = preference.getString("pref_pres_lav_default_name", "Selezionare...");

                    btn_lavorazione.setText(g_presenza.DESC_LAVORAZIONE);
                    break;
                case 2:
                    g_presenza.ID_LAVORAZIONE = 0;
                    g_presenza.DESC_LAVORAZIONE = "";

                    btn_lavorazione.setText("Selezionare...");
                    btn_lavorazione.setEnabled(true);
                    ll_3.setEnabled(true);
                    break;
                case 0:
                    g_presenza.ID_LAVORAZIONE = 0;
                    g_presenza.DESC_LAVORAZIONE = "";

                    btn_lavorazione.setText("Non richiesta");
                    btn_lavorazione.setEnabled(false);
                    ll_3.setEnabled(false);
                    break;
                default:
                    break;
            }

            // The detail, dimension and max speed are cleared in every mode, because they belong
            // to the previous lavorazione.
            g_presenza.ID_LAVORAZIONE_DETAIL = 0;
            g_presenza.DESC_LAVORAZIONE_DETAIL = "";
            g_presenza.LAVORAZIONE_DETAIL_DIMENSIONE = 0;
            attivita_Velocita_Max = 0;

            updateLavorazione();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void setSponde(String SPONDA_DX, String SPONDA_SX, String SPONDA_INTERVENTO) {
        try {
            g_presenza.SPONDA_INTERVENTO = SPONDA_INTERVENTO;
            g_presenza.SPONDA_DX = SPONDA_DX;
            g_presenza.SPONDA_SX = SPONDA_SX;

            updateSponde();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void resetSponde() {
        try {
            setSponde("", "", "");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }
}
