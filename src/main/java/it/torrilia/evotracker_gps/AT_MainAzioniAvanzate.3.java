package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import it.torrilia.type.Azione;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Cliente;
import it.torrilia.type.Lavorazione;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Handles the advanced action menu: dispatch by ID_Azione, the photo chain, and the end-of-work
 * flow, which can resume from data saved in shared preferences.
 */
public class AT_MainAzioniAvanzate extends Activity {

    public Context context;
    public DatabaseHelper databaseHelper;

    /**
     * Searched by GestisciAzione for an open call of a client; Stato below 3 counts as open.
     */
    ArrayList<Chiamata> l_array_chiamate = new ArrayList<>();

    /**
     * Null means no fix yet; gestioneFoto then builds a placeholder.
     */
    private Location lastKnownLocationFix;

    /**
     * Runs the chosen action for a call or, when chiamata is null, for a client, so cliente must
     * then be non-null. When azione.controllo_rete is set and checkNetwork() fails, only a toast
     * is shown. IDs without a case do nothing.
     */
    private void GestisciAzione(Azione azione, Chiamata chiamata, Cliente cliente) {
        try {
            // Controllo rete se richiesta
            if (azione.controllo_rete && !checkNetwork()) {
                Toast.makeText(context, "L'azione necessita di una connessione dati attiva", android.widget.Toast.LENGTH_SHORT).show();
            } else {
                // The pattern has no letters between year and hour, only "%20", which
                // SimpleDateFormat copies as literal text. Every timestamp formatted with dvcola
                // therefore carries a percent-encoded space between date and time.
                SimpleDateFormat dvcola = new SimpleDateFormat("dd/MM/yyyy%20HH:mm:ss", Locale.getDefault());
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

                if (chiamata != null) {
                    // The provider name "EVO" marks a location built from stored coordinates
                    // rather than from a fix; gestioneFotoC tests for it.
                    Location location = new Location("EVO");
                    // Coordinate must be "latitude,longitude", e.g. "45.46,9.19" gives 45.46 and
                    // 9.19. A value with no comma or a non-number throws. The outer catch passes
                    // it to Utils.gestioneEccezioni and the action is not run.
                    location.setLatitude(Double.parseDouble(chiamata.Coordinate.split(",")[0]));
                    location.setLongitude(Double.parseDouble(chiamata.Coordinate.split(",")[1]));

                    switch (azione.ID_Azione) {
                        case 1: // Inizia lavoro
                            // Only states 0 and 1 start work; any other state ignores the action
                            // without a message.
                            if (chiamata.Stato == 1 || chiamata.Stato == 0) { // Non gia' iniziato ...
                                InizioLavoroA(chiamata, dvcola.format(System.currentTimeMillis()), location);
                            }
                            break;
                        case 2: // Fine LAVORO
                            FineLavoro(chiamata);
                            break;
                        case 5: // Lettura barcode
                            start_barcode_activity(chiamata, 0, "", "", 0, 0);
                            break;
                        case 6: // Scatta Foto
                            start_foto_activity(false, chiamata, null, false);
                            break;
                        case 7: // Seleziona Foto
                            start_foto_activity(true, chiamata, null, false);
                            break;
                        case 8:
                            Toast.makeText(context, "Funzione non abilitata", android.widget.Toast.LENGTH_SHORT).show();
                            break;
                        case 9: // Rapportino
                            Rapportino(chiamata);
                            break;
                        case 10: // Dettagli
                            DettagliChiamata(chiamata);
                            break;
                        case 11: // Aggiorna posizione cliente
                            AggiornaPosizioneCliente(chiamata.Coordinate, chiamata.ID_Cliente, chiamata.RagioneSociale);
                            break;
                        case 12: // Altra chiamata stesso cliente
                            NuovaChiamata(chiamata, null, location);
                            break;
                        case 13: // Inserisci articolo con descrizione
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Descrizione");
                            final EditText input = new EditText(context);
                            input.setHint("descrizione");
                            input.setLines(4);
                            input.setGravity(Gravity.TOP);
                            alert.setView(input);

                            alert.setNegativeButton("Annulla", (dialog, whichButton) -> dialog.dismiss());

                            // Listener code runs after this method has returned, so the
                            // surrounding catch does not cover exceptions thrown inside it.
                            alert.setPositiveButton("Ok", (dialog, whichButton) -> {
                                String value = input.getText().toString();
                                // The barcode is left empty and the typed text is inserted even
                                // when empty.
                                InsertArticolo(chiamata.ID_Chiamata, "", value);
                            });

                            // Not cancelable, so the dialog closes only through its buttons, not
                            // through back or a tap outside.
                            alert.setCancelable(false);
                            alert.create().show();
                            break;
                        case 14: // Vai a
                            start_nav_activity(location, chiamata.RagioneSociale);
                            break;
                        case 16: // Leggi Strumento
                            start_barcode_activity(chiamata, 3, "", "", 0, 0);
                            break;
                        case 20: // Deviazione
                            deviazione(chiamata.ID_Chiamata);
                            break;
                        case 21: // Consegna carburante
                            start_consegna_carburante_activity(chiamata);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Commesse da un elenco di commesse/clienti
                    if (cliente.Tipo == 2) {
                        // Tipo 2 entries have their own, smaller action set; IDs from the other
                        // lists with no case here do nothing.
                        Location location = new Location("EVO");
                        location.setLatitude(Double.parseDouble(cliente.Coordinate.split(",")[0]));
                        location.setLongitude(Double.parseDouble(cliente.Coordinate.split(",")[1]));

                        switch (azione.ID_Azione) {
                            case 1://Nuova Commessa
                                NuovaCommissione(cliente, location);
                                break;
                            case 7://scegli foto
                                start_foto_activity(true, null, cliente, false);
                                break;
                            case 11://Aggiorna posizione cliente
                                AggiornaPosizioneCliente(cliente.Coordinate, cliente.ID, cliente.Ragione_Sociale);
                                break;
                            case 14://vai a
                                start_nav_activity(location, cliente.Ragione_Sociale);
                                break;
                            case 15://Informazioni cliente
                                InfoCliente(cliente);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Da un elenco clienti
                        Location location = new Location("EVO");
                        location.setLatitude(Double.parseDouble(cliente.Coordinate.split(",")[0]));
                        location.setLongitude(Double.parseDouble(cliente.Coordinate.split(",")[1]));

                        // Controllo se esiste gia' una chiamata x il cliente
                        Chiamata cc = null;
                        // The loop does not stop at the first match. When a client has several
                        // calls with Stato below 3, the last one in l_array_chiamate is used.
                        for (int i = 0; i < l_array_chiamate.size(); i++) {
                            if (l_array_chiamate.get(i).ID_Cliente == cliente.ID && l_array_chiamate.get(i).Stato < 3) {
                                cc = l_array_chiamate.get(i);
                            }
                        }

                        switch (azione.ID_Azione) {
                            case 1://inizia lavoro
                                // With no open call a new call is created instead of starting an
                                // existing one. In both branches the flag is 1 or 0 following
                                // barcode_inizio_Chiamata.
                                if (cc == null) {
                                    // Emulo l'inserimento di una nuova chiamata
                                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("barcode_inizio_Chiamata", false)) {
                                        // "id_dispositivo" defaults to an empty string and
                                        // "ID_Operatore" to 0 when not stored.
                                        new NuovaChiamataThread(cliente.ID, dvcola.format(System.currentTimeMillis()), "",
                                                sp.getString("id_dispositivo", ""), String.valueOf(sp.getInt("ID_Operatore", 0)), location, 1,
                                                dvcola.format(System.currentTimeMillis()), null, false, 0).start();
                                    } else {
                                        new NuovaChiamataThread(cliente.ID, dvcola.format(System.currentTimeMillis()), "",
                                                sp.getString("id_dispositivo", ""), String.valueOf(sp.getInt("ID_Operatore", 0)), location, 0,
                                                dvcola.format(System.currentTimeMillis()), null, false, 0).start();
                                    }
                                } else {
                                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("barcode_inizio_Chiamata", false)) {
                                        new InizioLavoroThread(cc.ID_Chiamata, dvcola.format(System.currentTimeMillis()), location, 1).start();
                                    } else { // Se Barcode non attivo
                                        new InizioLavoroThread(cc.ID_Chiamata, dvcola.format(System.currentTimeMillis()), location, 0).start();
                                    }
                                }
                                break;
                            case 6://scatta foto
                                if (cc != null) {
                                    start_foto_activity(false, cc, null, false);
                                } else {
                                    start_foto_activity(false, null, cliente, false);
                                }
                                break;
                            case 7://scegli foto
                                start_foto_activity(true, null, cliente, false);
                                break;
                            case 9://Rapportino
                                // An existing report blocks a new one only when
                                // Rapportino_Unico_Ubicazione is set. Otherwise both paths open a
                                // report on a placeholder call with ID 0 built from the client
                                // fields.
                                if (cliente.ID_Rapportino > 0) {
                                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Rapportino_Unico_Ubicazione", false)) {
                                        Toast_Short("E' gi\u00e0 presente un rapportino per l'ubicazione selezionata");
                                    } else {
                                        Rapportino(new Chiamata(0, cliente.ID, cliente.Ragione_Sociale, 0, cliente.Indirizzo,
                                                cliente.Coordinate, "", 0, 0, "", "", "", "",
                                                "", "", "", "", "", "", false, false,
                                                false, false, "", "", 0, false, ""));
                                    }
                                } else {
                                    Rapportino(new Chiamata(0, cliente.ID, cliente.Ragione_Sociale, 0, cliente.Indirizzo,
                                            cliente.Coordinate, "", 0, 0, "", "", "", "",
                                            "", "", "", "", "", "", false, false,
                                            false, false, "", "", 0, false, ""));
                                }
                                break;
                            case 11://Aggiorna posizione cliente
                                AggiornaPosizioneCliente(cliente.Coordinate, cliente.ID, cliente.Ragione_Sociale);
                                break;
                            case 12://Nuova chiamata
                                NuovaChiamata(null, cliente, location);
                                break;
                            case 14://vai a
                                start_nav_activity(location, cliente.Ragione_Sociale);
                                break;
                            case 15://Informazioni cliente
                                InfoCliente(cliente);
                                break;
                            case 16://Leggi Barcode
                                // Unlike the other placeholders, this one leaves RagioneSociale
                                // and Indirizzo empty.
                                start_barcode_activity(new Chiamata(0, cliente.ID, "", 0, "",
                                        cliente.Coordinate, "", 0, 0, "", "", "", "",
                                        "", "", "", "", "", "", false, false,
                                        false, false, "", "", 0, false, ""), 3, "", "", 0, 0);
                                break;
                            case 21://Consegna carburante
                                // Fuel delivery is offered only for clients with Tipo 1.
                                if (cliente.Tipo == 1) {
                                    start_consegna_carburante_activity(new Chiamata(0, cliente.ID, cliente.Ragione_Sociale, 0, cliente.Indirizzo,
                                            cliente.Coordinate, "", 0, 0, "", "", "", "",
                                            "", "", "", "", "", "", false, false,
                                            false, false, "", "", 0, false, ""));
                                } else {
                                    Toast_Short("Funzione non abilitata per l'ubicazione selezionata");
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * With richiestaRapporto the user is asked whether to fill a report first, and cliente is
     * read, so that path needs a client. Otherwise the photo goes straight to send_photo when
     * UploadImmediato is set, or else through the description and processing dialogs.
     */
    private void gestioneFoto(String pathFoto, Chiamata chiamata, Cliente cliente, boolean richiestaRapporto, boolean UploadImmediato, byte[] photo) {
        try {
            if (!richiestaRapporto) {
                // With no fix yet, a placeholder with provider "EVO" and zero latitude and
                // longitude is used. gestioneFotoC later replaces those with the call or client
                // coordinates. On the immediate upload path it is not used at all.
                Location myL = lastKnownLocationFix;
                if (myL == null) {
                    myL = new Location("EVO");
                    myL.setAccuracy(0);
                    myL.setSpeed(0);
                    myL.setTime(System.currentTimeMillis());
                    myL.setAltitude(0);
                }

                if (UploadImmediato) {
                    if (chiamata != null) {
                        // "%27s" left-pads to 27 characters and never truncates, so client 42
                        // gives "42.jpg" after 21 spaces. The name comes from ID_Cliente even when
                        // a call is given, so photos of different calls for one client get the
                        // same name.
                        send_photo(photo, String.format("%27s", chiamata.ID_Cliente + ".jpg"));
                    } else if (cliente != null) {
                        send_photo(photo, String.format("%27s", cliente.ID + ".jpg"));
                    }
                } else {
                    gestioneFotoA(pathFoto, chiamata, cliente, photo, myL);
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Rapportino");
                builder.setMessage("Compilare il rapportino?");
                builder.setPositiveButton("Si", (dialog, which) -> start_rapportino("0", "", 0, 0, true, cliente, photo));
                builder.setNegativeButton("No", (dialog, id) -> {
                    if (databaseHelper.inserisciCensimentoOffline(cliente.Ragione_Sociale, cliente.Coordinate, "", photo, null)) {
                        Toast_Short("Ubicazione salvata correttamente");
                        dialog.dismiss();
                    } else {
                        Toast_Short("ATTENZIONE! Ubicazione NON salvata.");
                    }
                });
                builder.create().show();
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * First of three steps: optional description, optional processing list, then storing and
     * sending. Annulla in either dialog drops the photo, so nothing is stored or sent.
     */
    private void gestioneFotoA(String pathFoto, Chiamata chiamata, Cliente cliente, byte[] photo, Location myL) {
        try {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("descrizione_Foto_Chiamata", false)) {
                final AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Descrizione foto");

                final EditText input = new EditText(context);
                input.setHint("descrizione");
                input.setLines(4);
                input.setGravity(Gravity.TOP);
                alert.setView(input);

                alert.setNegativeButton("Annulla", (dialog, whichButton) -> dialog.dismiss());

                alert.setPositiveButton("Ok", (dialog, whichButton) -> {
                    String value = input.getText().toString();
                    gestioneFotoB(pathFoto, chiamata, cliente, photo, myL, value);
                });

                alert.setCancelable(false);
                alert.create().show();
            } else {
                gestioneFotoB(pathFoto, chiamata, cliente, photo, myL, "");
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void gestioneFotoB(String pathFoto, Chiamata chiamata, Cliente cliente, byte[] photo, Location myL, String value) {
        try {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lavorazione_Foto_Chiamata", false)) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
                builderSingle.setTitle("Lavorazione");

                ArrayList<String> lista_lavorazioni = new ArrayList<>();

                // Carico lavorazioni
                try (Cursor curs = databaseHelper.getDescrizioni()) {
                    while (curs.moveToNext()) {
                        // Columns 1 to 4 of getDescrizioni are read and only the description is
                        // kept for the list. try-with-resources closes the cursor even if a row
                        // fails.
                        lista_lavorazioni.add(new Lavorazione(curs.getInt(1), curs.getString(2), curs.getInt(3) > 0, curs.getInt(4)).Descrizione);
                    }
                }

                final ListView lv = new ListView(context);
                // Several entries can be checked.
                lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                lv.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, lista_lavorazioni));
                builderSingle.setView(lv);

                builderSingle.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());

                builderSingle.setPositiveButton("Ok", (dialog, which) -> {
                    StringBuilder result = new StringBuilder();
                    // Each checked description is followed by a newline, so checking "A" and "B"
                    // gives "A\nB\n" and checking none gives "".
                    int count = lv.getCount();
                    for (int i = 0; i < count; i++) {
                        if (lv.isItemChecked(i)) {
                            result.append((String) lv.getItemAtPosition(i)).append("\n");
                        }
                    }
                    gestioneFotoC(pathFoto, chiamata, cliente, photo, myL, value, result.toString());
                });

                builderSingle.setCancelable(false);
                builderSingle.create().show();
            } else {
                gestioneFotoC(pathFoto, chiamata, cliente, photo, myL, value, "");
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void gestioneFotoC(String pathFoto, Chiamata chiamata, Cliente cliente, byte[] photo, Location myL, String value, String result) {
        try {
            if (chiamata != null) {
                // Only "EVO" locations get the stored coordinates; a real fix keeps its own
                // position.
                if (myL.getProvider().equals("EVO")) {
                    myL.setLatitude(Double.parseDouble(chiamata.Coordinate.split(",")[0]));
                    myL.setLongitude(Double.parseDouble(chiamata.Coordinate.split(",")[1]));
                }

                // Chiamata attiva
                ChiamateSetFoto(chiamata.ID_Chiamata, pathFoto, value, result, chiamata.ID_Cliente);
            } else if (cliente != null) {
                if (myL.getProvider().equals("EVO")) {
                    myL.setLatitude(Double.parseDouble(cliente.Coordinate.split(",")[0]));
                    myL.setLongitude(Double.parseDouble(cliente.Coordinate.split(",")[1]));
                }

                // Scatto foto commessa
                ChiamateSetFoto(0, pathFoto, value, result, cliente.ID);
            }

            // Spedisco info
            tracker(10, pathFoto, false, myL);

            send_photo(photo, pathFoto);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * The timestamp arrives already formatted with the dvcola pattern. The last argument is 1 when
     * barcode_inizio_Chiamata is set, 0 otherwise.
     */
    private void InizioLavoroA(final Chiamata chiamata, String dvcola, Location myL) {
        try {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("barcode_inizio_Chiamata", false)) {
                new InizioLavoroThread(chiamata.ID_Chiamata, dvcola, myL, 1).start();
            } else { // Se Barcode non attivo
                new InizioLavoroThread(chiamata.ID_Chiamata, dvcola, myL, 0).start();
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void FineLavoro(Chiamata chiamata) {
        try {
            // A positive saved call ID means an earlier end-of-work attempt left data in
            // preferences. Annulla leaves that data untouched, so the same question comes up next
            // time.
            if (PreferenceManager.getDefaultSharedPreferences(context).getInt("chiamata_chiusura_id_chiamata", 0) > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Attenzione!");
                builder.setMessage("Sono presenti dati salvati nel precedente tentativo di fine lavoro.\r\n\r\nUtilizzare i dati precedenti per la chiusura della chiamata?");
                builder.setCancelable(false);
                builder.setPositiveButton("Si", (dialog, which) -> {
                    // Utilizzo i dati precedentemente salvati
                    FineLavoro_A(null, true);
                    dialog.dismiss();
                });
                builder.setNeutralButton("No", (dialog, which) -> {
                    // Cancello i dati salvati e i vecchi parametri vari
                    FineLavoro_A(chiamata, false);
                    dialog.dismiss();
                });
                builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());

                builder.create().show();
            } else {
                FineLavoro_A(chiamata, false);
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void FineLavoro_A(Chiamata chiamata, boolean datiPrec) {
        try {
            if (datiPrec) {
                // The saved barcode is recorded as an article only when one was stored; an empty
                // string means none.
                if (!PreferenceManager.getDefaultSharedPreferences(context).getString("chiamata_chiusura_barcode", "").equals("")) {
                    InsertArticolo(PreferenceManager.getDefaultSharedPreferences(context).getInt("chiamata_chiusura_id_chiamata", 0),
                            PreferenceManager.getDefaultSharedPreferences(context).getString("chiamata_chiusura_barcode", ""),
                            "Fine Lavoro");
                }

                FineLavoro_D(
                        PreferenceManager.getDefaultSharedPreferences(context).getInt("chiamata_chiusura_id_chiamata", 0),
                        PreferenceManager.getDefaultSharedPreferences(context).getString("chiamata_chiusura_DataOra", ""),
                        PreferenceManager.getDefaultSharedPreferences(context).getString("Descrizione", ""),
                        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("chiamata_chiusura_sentinel_stato", false),
                        PreferenceManager.getDefaultSharedPreferences(context).getInt("chiamata_chiusura_sentinel_distanza", 0),
                        PreferenceManager.getDefaultSharedPreferences(context).getInt("chiamata_chiusura_sentinel_precisione", 0),
                        PreferenceManager.getDefaultSharedPreferences(context).getInt("chiamata_chiusura_sentinel_tempo_invalid", 0),
                        PreferenceManager.getDefaultSharedPreferences(context).getString("chiamata_chiusura_latitudine", ""),
                        PreferenceManager.getDefaultSharedPreferences(context).getString("chiamata_chiusura_longitudine", ""), null);
            } else {
                // No saved data is kept once the user chooses a fresh end of work.
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // Resetto valori salvataggio dati
                SharedPreferences.Editor editor = sp.edit();
                // Setting the ID back to 0 is what stops FineLavoro from offering the saved data
                // again. apply() updates the in-memory preferences at once and writes to disk in
                // the background.
                editor.putInt("chiamata_chiusura_id_chiamata", 0);
                editor.putString("chiamata_chiusura_DataOra", "");
                editor.putString("chiamata_chiusura_Descrizione", "");
                editor.putBoolean("chiamata_chiusura_sentinel_stato", false);
                editor.putInt("chiamata_chiusura_sentinel_distanza", 0);
                editor.putInt("chiamata_chiusura_sentinel_precisione", 0);
                editor.putInt("chiamata_chiusura_sentinel_tempo_invalid", 0);
                editor.putString("chiamata_chiusura_latitudine", "");
                editor.putString("chiamata_chiusura_longitudine", "");
                editor.putString("chiamata_chiusura_barcode", "");
                editor.apply();

                // With the end barcode enabled, the barcode activity is started with mode 2
                // instead of calling FineLavoro_B, so FineLavoro_B is not reached from here.
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("barcode_fine_Chiamata", false)) {
                    start_barcode_activity(chiamata, 2, "", "", 0, 0);
                } else {
                    FineLavoro_B(chiamata);
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Optional description for end of work. Annulla stops the closing, and with the option off an
     * empty description is passed on.
     */
    private void FineLavoro_B(final Chiamata chiamata) {
        try {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("descrizione_Fine_Chiamata", false)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Descrizione");
                final EditText input = new EditText(context);
                input.setHint("Scrivi descrizione");
                input.setLines(4);
                input.setGravity(Gravity.TOP);
                alert.setView(input);

                alert.setNegativeButton("Annulla", (dialog, whichButton) -> dialog.dismiss());

                alert.setPositiveButton("Ok", (dialog, whichButton) -> {
                    String v = input.getText().toString();
                    FineLavoro_B_2(chiamata, v);
                    dialog.dismiss();
                });

                alert.setCancelable(false);
                alert.create().show();
            } else {
                FineLavoro_B_2(chiamata, "");
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }
}
