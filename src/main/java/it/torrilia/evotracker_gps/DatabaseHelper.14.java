package it.torrilia.evotracker_gps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Open helper for the app's SQLite file. It also holds the table and column names as nested
 * interfaces. Each one extends BaseColumns, so it inherits _ID ("_id") beside its own names.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private final Context context;
    /**
     * Shared instance. deleteDB closes it and sets it to null, so it must be non-null when
     * deleteDB runs.
     */
    private static DatabaseHelper sInstance = null;

    /**
     * Created on the main looper, so anything posted to it runs on the UI thread even when the
     * helper is called from a worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Wipes the whole file, and with it every table, then reopens through checkDB so
     * SQLiteOpenHelper builds the schema again from an empty file.
     */
    public void deleteDB() {
        // Closed before the file is deleted, so no open connection still points at the old file.
        sInstance.close();
        sInstance = null;
        // Context.deleteDatabase also removes the journal files that sit beside the database.
        context.deleteDatabase("evotracker.db");
        // Reopening here runs onCreate on the new empty file. The result is ignored, so a failed
        // reopen goes unnoticed.
        checkDB();
    }

    /**
     * Empties the listed tables but keeps their structure. Tables not named here, such as
     * presenze, Log, ConsegneCertificate and the rapportino_tx tables, keep their rows. Some
     * tables are named by literals instead of their Table* constants, so renaming a constant does
     * not update this list. There is no transaction: if one delete throws, the earlier tables stay
     * empty, the later ones keep their rows, and no toast is shown.
     */
    public void clearDB() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            // A null where clause deletes every row in the table.
            db.delete("Articoli", null, null);
            db.delete("ArticoliContatori", null, null);
            db.delete("ArticoliLavorazioniManutenzioniOffline", null, null);
            db.delete("ArticoliManutenzioniOffline", null, null);
            db.delete("ChiamateCampiPersonalizzati", null, null);
            db.delete("EventiTouch", null, null);
            db.delete("EventiTratti", null, null);
            db.delete("Ispezioni", null, null);
            db.delete("IspezioniAggregazioni", null, null);
            db.delete("IspezioniNegozi", null, null);
            db.delete("IspezioniNonConf", null, null);
            db.delete("LavorazioniManutenzioniOffline", null, null);
            db.delete(TableMacchineClientiOpzioni.TABLE_NAME, null, null);
            db.delete(TableMacchineRicambiManutenzioniOffline.TABLE_NAME, null, null);
            db.delete(TableRapportiniOffline.TABLE_NAME, null, null);
            db.delete(TableRecapiti.TABLE_NAME, null, null);
            db.delete(TableRicambiManutenzioniOffline.TABLE_NAME, null, null);
            db.delete("clienti_rapportino_modello", null, null);
            db.delete("lavorazioni", null, null);
            db.delete("lavorazioni_detail", null, null);
            db.delete("lavorazioni_dispositivi", null, null);
            db.delete("lavorazioni_mansioni", null, null);
            db.delete("lavorazioni_ubicazioni", null, null);
            db.delete("operatori", null, null);
            db.delete("rapportini", null, null);
            db.delete(TableRapportiniOffline.TABLE_NAME, null, null);
            db.delete(TableRapportiniDetailOffline.TABLE_NAME, null, null);
            db.delete(TableUbicazioniLettura.TABLE_NAME, null, null);
            db.delete("ubicazioni", null, null);
            db.delete(TableOdl.TABLE_NAME, null, null);
            db.delete(TableOdlDispositivi.TABLE_NAME, null, null);
            db.delete(TableOdlOperatori.TABLE_NAME, null, null);
            db.delete("custom_menu", null, null);
            db.delete("gestione_rifornimento_cisterna", null, null);
            db.delete("green_pass_keys", null, null);
            Utils.toastShort(context, handler, "Database anagrafiche ripristinato");
        }
        catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * True once the database can be opened, or created or upgraded, for writing and its version
     * can be read. Any exception gives false and is not reported.
     */
    public boolean checkDB() {
        try {
            this.getWritableDatabase();
            @SuppressWarnings("unused") int checkDbVersion = this.getReadableDatabase().getVersion();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * The table name is concatenated into the SQL, not bound, so it must be a plain identifier. A
     * missing table throws, is reported, and gives false.
     */
    private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
        try {
            // LIMIT 0 returns no rows, but the cursor still carries the column names, so no data
            // is read.
            try (Cursor mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null)) {
                return mCursor.getColumnIndex(columnToCheck) != -1;
            }
        }
        catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            return false;
        }
    }

    /**
     * The column order here is relied on by getConsegneCertificate, which reads ID_CONSEGNA by
     * position 1. There is no IF NOT EXISTS, so a second call fails; the error is reported and
     * swallowed.
     */
    private void creaTableConsegneCertificate(SQLiteDatabase database) {
        try {
            database.execSQL(
                    MessageFormat.format(
                            "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NOT NULL,{3} TEXT NOT NULL)",
                            "ConsegneCertificate",
                            "_id",
                            "ID_CONSEGNA",
                            "DATA_INSERIMENTO"));
        }
        catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * A null id breaks the NOT NULL constraint, and a null date makes format throw. Either way the
     * result is false.
     */
    public boolean inserisciConsegnaCertificata(String sIdConsegna, Date dDataInserimento) {
        boolean esito = false;
        try {
            ContentValues values = new ContentValues();
            values.put("ID_CONSEGNA", sIdConsegna);
            // This fixed-width, most-significant-first pattern lets deleteConsegnaCertificata
            // compare stored dates as plain strings.
            String sDataOra = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dDataInserimento);
            values.put("DATA_INSERIMENTO", sDataOra);
            SQLiteDatabase mSqLiteDatabase = this.getWritableDatabase();
            // insertOrThrow returns the new row id. AUTOINCREMENT ids start at 1, so a value above
            // 0 means a row was added.
            esito = mSqLiteDatabase.insertOrThrow("ConsegneCertificate", null, values) > 0;
        }
        catch (Exception e) {
            // failures are reported only through the return value
        }
        return esito;
    }

    /**
     * Deletes rows inserted before now minus iOlderThanDays. For example, with 7 at 10:30 on the
     * 15th, every row stamped before 10:30 on the 8th goes. With 0, every row stamped before now
     * goes. A negative value moves the cutoff into the future. The method returns true however
     * many rows were removed.
     */
    public boolean deleteConsegnaCertificata(int iOlderThanDays) {
        try {
            Calendar mCalendar = Calendar.getInstance();
            Date dNowDate = new Date();
            mCalendar.setTime(dNowDate);
            // Moving DAY_OF_YEAR backwards rolls over month and year borders. For example, 5 days
            // before the 3rd of a month lands on the 29th or 26th-to-30th of the month before,
            // depending on its length.
            mCalendar.add(Calendar.DAY_OF_YEAR, -iOlderThanDays);
            String sThresholdDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(mCalendar.getTime());
            // A string comparison is correct here only because both sides use the same "yyyy-MM-dd
            // HH:mm:ss" layout.
            this.getWritableDatabase().delete("ConsegneCertificate", "DATA_INSERIMENTO < '" + sThresholdDate + "'", null);
            return true;
        }
        catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            return false;
        }
    }

    /**
     * Returns only the ID_CONSEGNA values. There is no ORDER BY, so the order is not guaranteed.
     * The list is empty when the table has no rows or the query fails.
     */
    public ArrayList<String> getConsegneCertificate() {
        ArrayList<String> arrList = new ArrayList<>();
        try {
            SQLiteDatabase mSqLiteDatabase = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM ConsegneCertificate";
            Cursor mCursor = mSqLiteDatabase.rawQuery(selectQuery,null);
            while (mCursor.moveToNext()) {
                // Position 1 is ID_CONSEGNA because of the column order in
                // creaTableConsegneCertificate.
                String sIdConsegna = mCursor.getString(1);
                arrList.add(sIdConsegna);
            }
            mCursor.close();
        }
        catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return arrList;
    }

    public interface TableWebServiceManutenzioniOffline extends BaseColumns {
        String TABLE_NAME = "WebServiceManutenzioniOffline";
        String URL = "URL";
        String DATAORA = "DATAORA";
        String RESPONSE = "RESPONSE";
        String DATAORA_RESPONSE = "DATAORA_RESPONSE";
        String ID_CHIAMATA = "ID_CHIAMATA";
        String ID_MANUTENZIONE_DETAIL = "ID_MANUTENZIONE_DETAIL";
        String TIPO = "TIPO";
        String OBJ = "OBJ";
        String PARAMETRI = "PARAMETRI";
        /**
         * COLUMNS is the projection order, so reads by index follow this array.
         */
        String[] COLUMNS = {_ID, URL, DATAORA, RESPONSE, DATAORA_RESPONSE, ID_CHIAMATA, ID_MANUTENZIONE_DETAIL, TIPO, OBJ, PARAMETRI};
    }

    public interface TableUbicazioniPolyline extends BaseColumns {
        String TABLE_NAME = "UbicazioniPolyline";
        String ID_CLIENTE = "ID_CLIENTE";
        String LATITUDINE = "LATITUDINE";
        String LONGITUDINE = "LONGITUDINE";
        String[] COLUMNS = {_ID, ID_CLIENTE, LATITUDINE, LONGITUDINE};
    }

    public interface TableUbicazioniLettura extends BaseColumns {
        String TABLE_NAME = "UbicazioniLettura";
        String ID = "ID";
        String RAGIONE_SOCIALE = "ragione_sociale";
        String INDIRIZZO = "indirizzo";
        String COORDINATE = "coordinate";
        String PERSONA_RIFERIMENTO = "persona_riferimento";
        String NOTE = "note";
        String ESPORTAZIONE_CODICE = "esportazione_codice";
        String ULTIMA_DATAORA_RAPPORTINO = "ultima_dataora_rapportino";
        String ULTIMA_DATAORA_FOTO_UB =  "ultima_dataora_foto_ub";
        String[] COLUMNS = {_ID, ID, RAGIONE_SOCIALE, INDIRIZZO, COORDINATE, PERSONA_RIFERIMENTO, NOTE, ESPORTAZIONE_CODICE, ULTIMA_DATAORA_RAPPORTINO, ULTIMA_DATAORA_FOTO_UB};
    }

    public interface TableUbicazioni extends BaseColumns {
        String TABLE_NAME = "ubicazioni";
        String ID_UBICAZIONE = "id_ubicazione";
        String RAGIONE_SOCIALE = "ragione_sociale";
        String INDIRIZZO = "indirizzo";
        String COORDINATE = "coordinate";
        String TELEFONO = "telefono";
        String[] COLUMNS = {_ID, ID_UBICAZIONE, RAGIONE_SOCIALE, INDIRIZZO, COORDINATE, TELEFONO};
    }

    public interface TableRicambiManutenzioniOffline extends BaseColumns {
        String TABLE_NAME = "RicambiManutenzioniOffline";
        String ID = "ID";
        String ID_ARTICOLO = "ID_ARTICOLO";
        String DESCRIZIONE = "DESCRIZIONE";
        String UNITA_MISURA = "UNITA_MISURA";
        String PREZZO_VENDITA = "PREZZO_VENDITA";
        String PREZZO_COSTO = "PREZZO_COSTO";
    }

    public interface TableRicambiManutenzione extends BaseColumns {
        String TABLE_NAME = "RicambiManutenzione";
        String ID = "ID";
        String ID_MACCHINA = "ID_MACCHINA";
        String DESCRIZIONE = "DESCRIZIONE";
        String ID_TIPO_RICAMBIO = "ID_TIPO_RICAMBIO";
        String TIPOLOGIA_RICAMBIO = "TIPOLOGIA_RICAMBIO";
        String CONSUMO = "CONSUMO";
        String UNITA_MISURA = "UNITA_MISURA";
        String COSTO_UNITARIO = "COSTO_UNITARIO";
        String PREZZO_VENDITA = "PREZZO_VENDITA";
        String IVA = "IVA";
        String QUANTITA = "QUANTITA";
        String ID_MANUTENZIONE_DETAIL = "ID_MANUTENZIONE_DETAIL";
        String DESC_TIPO_MANUTENZIONE = "DESC_TIPO_MANUTENZIONE";
        String QUANTITA_REAL = "QUANTITA_REAL";
        /**
         * ID_MACCHINA comes after QUANTITA here, not in declaration order. Reads by index must
         * follow this array.
         */
        String[] COLUMNS = {_ID, ID, DESCRIZIONE, ID_TIPO_RICAMBIO, TIPOLOGIA_RICAMBIO, CONSUMO, UNITA_MISURA, COSTO_UNITARIO, PREZZO_VENDITA, IVA, QUANTITA, ID_MACCHINA, ID_MANUTENZIONE_DETAIL, DESC_TIPO_MANUTENZIONE, QUANTITA_REAL};
    }

    public interface TableRedemption extends BaseColumns {
        String TABLE_NAME = "redemption";
        String DATO = "dato";
    }

    public interface TableRecapiti extends BaseColumns {
        String TABLE_NAME = "Recapiti";
        String ID = "ID";
        String DATA_INS = "Data_Ins";
        String GIRO = "Giro";
        String COD_CLIENTE = "Cod_Cliente";
        String DESC_CLIENTE = "Desc_cliente";
        String LAT = "Lat";
        String LON = "Lon";
        String SEQUENZA = "Sequenza";
        String INDIRIZZO = "Indirizzo";
        String BARCODE = "Barcode";
        String DATA_ESEC = "Data_Esec";
        String STATO = "Stato";
        String LAT_ESEC = "Lat_Esec";
        String LON_ESEC = "Lon_Esec";
        String GPS_STATO = "Gps_Stato";
        String GPS_DISTANZA = "Gps_Distanza";
        String GPS_PRECISIONE = "Gps_Precisione";
        String GPS_TEMPO = "Gps_Tempo";
        String ID_LAVORAZIONE = "ID_Lavorazione";
        String DA_INVIARE = "Da_Inviare";
        String INVIATO = "Inviato";
        String DATA_INVIO = "Data_Invio";
        String TIPO_AVVISO = "Tipo_Avviso";
        String NOTE = "Note";
        String[] COLUMNS = {_ID, ID, DATA_INS, GIRO, COD_CLIENTE, DESC_CLIENTE, LAT, LON, SEQUENZA, INDIRIZZO, BARCODE, DATA_ESEC, STATO, LAT_ESEC, LON_ESEC, GPS_STATO, GPS_DISTANZA, GPS_PRECISIONE, GPS_TEMPO, ID_LAVORAZIONE, DA_INVIARE, INVIATO, DATA_INVIO, TIPO_AVVISO, NOTE};
    }

    public interface TableRapportinoTxDetail extends BaseColumns {
        String TABLE_NAME = "rapportino_tx_detail";
        String ID_RAPPORTINO = "id_rapportino";
        String ID_DETAIL = "id_detail";
        String VALORE = "valore";
        String[] COLUMNS = {_ID, ID_RAPPORTINO, ID_DETAIL, VALORE};
    }

    public interface TableRapportinoTx extends BaseColumns {
        String TABLE_NAME = "rapportino_tx";
        String ID_RAPPORTINI_MODELLO = "id_rapportini_modello";
        String DESC_RAPPORTINI_MODELLO = "desc_rapportini_modello";
        String ID_CLIENTE_RAP = "id_cliente_rap";
        String ID_CHIAMATA = "id_chiamata";
        String ID_MANUTENZIONE_DETAIL = "id_manutenzione_detail";
        String ID_EV_RAPP = "id_ev_rapp";
        String ID_RAPP_SERVER = "id_rapp_server";
        String TIMESTAMP_INS = "timestamp_ins";
        String ID_CHIAMATA_SQLITE = "id_chiamata_sqlite";
        String[] COLUMNS = {_ID, ID_RAPPORTINI_MODELLO, DESC_RAPPORTINI_MODELLO, ID_CLIENTE_RAP, ID_CHIAMATA, ID_MANUTENZIONE_DETAIL, ID_EV_RAPP, ID_RAPP_SERVER, TIMESTAMP_INS, ID_CHIAMATA_SQLITE};
    }

    public interface TableRapportinoOffline extends BaseColumns {
        String TABLE_NAME = "rapportino_offline";
        String ID_CAMPO = "id_campo";
        String ID_RAPPORTINI_MODELLO = "id_rapportini_modello";
        String ETICHETTA = "etichetta";
        String TIPO = "tipo";
        String ELENCO = "elenco";
        String VALORE_DEFAULT = "valore_default";
        String COLORE = "colore";
        String ORDINAMENTO = "ordinamento";
        String[] COLUMNS = {_ID, ID_CAMPO, ID_RAPPORTINI_MODELLO, ETICHETTA, TIPO, ELENCO, VALORE_DEFAULT, COLORE, ORDINAMENTO};
    }

    public interface TableRapportiniOffline extends BaseColumns {
        String TABLE_NAME = "RapportiniOffline";
        String ID = "ID";
        String DESCRIZIONE = "DESCRIZIONE";
        String NOTE = "NOTE";
        String ID_MANUTENZIONE_DETAIL = "ID_MANUTENZIONE_DETAIL";
        String ID_TIPO_MODELLO = "ID_TIPO_MODELLO";
        String ID_TIPO_CLIENTE = "ID_TIPO_CLIENTE";
        String PRIVACY = "PRIVACY";
        String[] COLUMNS = {_ID, ID, DESCRIZIONE, NOTE, ID_MANUTENZIONE_DETAIL, ID_TIPO_MODELLO, ID_TIPO_CLIENTE, PRIVACY};
    }

    public interface TableRapportiniDetailOffline extends BaseColumns {
        String TABLE_NAME = "RapportiniDetailOffline";
        String ID = "ID";
        String ID_RAPPORTINI_MODELLO = "ID_RAPPORTINI_MODELLO";
        String ETICHETTA = "ETICHETTA";
        String TIPO = "TIPO";
        String ELENCO = "ELENCO";
        String VALORE_DEFAULT = "VALORE_DEFAULT";
        String COLORE = "COLORE";
        String ORDINAMENTO = "ORDINAMENTO";
        String ID_FLAG_ENABLE = "ID_FLAG_ENABLE";
        String[] COLUMNS = {_ID, ID, ID_RAPPORTINI_MODELLO, ETICHETTA, TIPO, ELENCO, VALORE_DEFAULT, COLORE, ORDINAMENTO, ID_FLAG_ENABLE};
    }

    public interface TableRapportini extends BaseColumns {
        String TABLE_NAME = "rapportini";
        String DATO = "dato";
        String[] COLUMNS = {_ID, DATO};
    }

    public interface TablePresenze extends BaseColumns {
        String TABLE_NAME = "presenze";
        String TIPO = "tipo";
        String DATAORA = "dataora";
        String ID_UBICAZIONE = "id_ubicazione";
        String ID_OPERATORE = "id_operatore";
        String ID_LAVORAZIONE = "id_lavorazione";
        String DESC_UBICAZIONE = "desc_ubicazione";
        String DESC_OPERATORE = "desc_operatore";
        String DESC_LAVORAZIONE = "desc_lavorazione";
        String COORDINATE = "coordinate";
        String INVIATA = "inviata";
        String PRECISIONE = "precisione";
        String TEMPO_INVALID = "tempo_invalid";
        String ID_LAVORAZIONE_DETAIL = "id_lavorazione_detail";
        String DESC_LAVORAZIONE_DETAIL = "desc_lavorazione_detail";
        String LAVORAZIONE_DETAIL_DIMENSIONE = "lavorazione_detail_dimensione";
        String LAVORAZIONE_DETAIL_DIMENSIONE_DEC = "lavorazione_detail_dimensione_dec";
        String ID_DISPOSITIVO = "id_dispositivo";
        String NOTE = "note";
        String TIPO_PRESENZA = "tipo_presenza";
        String ESPORTA = "esporta";
        String SPONDA_DX = "sponda_dx";
        String SPONDA_SX = "sponda_sx";
        String SPONDA_INTERVENTO = "sponda_intervento";
        String DISTANZA_INDENNITA = "distanza_indennita";
        String NOME_FILE_INDENNITA = "nome_file_indennita";
        String IMPORTO_INDENNITA = "importo_indennita";
        String ODL = "odl";
        String GREEN_PASS_CHECKED = "green_pass_checked";
        String ID_DB = "id_db";
        /**
         * Reads by index follow this array, not the order of the constants above.
         */
        String[] COLUMNS = {_ID, TIPO, DATAORA, ID_UBICAZIONE, ID_OPERATORE, ID_LAVORAZIONE, DESC_UBICAZIONE, DESC_OPERATORE, DESC_LAVORAZIONE, COORDINATE, INVIATA, PRECISIONE, TEMPO_INVALID, ID_LAVORAZIONE_DETAIL, DESC_LAVORAZIONE_DETAIL, LAVORAZIONE_DETAIL_DIMENSIONE_DEC, ID_DISPOSITIVO, NOTE, TIPO_PRESENZA, ESPORTA, SPONDA_DX, SPONDA_SX, SPONDA_INTERVENTO, DISTANZA_INDENNITA, NOME_FILE_INDENNITA, IMPORTO_INDENNITA, ODL, GREEN_PASS_CHECKED, ID_DB };
    }

    public interface TableOperatoriTarghe extends BaseColumns {
        String TABLE_NAME = "OperatoriTarghe";
        String ID = "ID";
        String ID_OPERATORE = "ID_OPERATORE";
        String TARGA = "TARGA";
        String[] COLUMNS = {_ID, ID, ID_OPERATORE, TARGA};
    }

    public interface TableOperatori extends BaseColumns {
        String TABLE_NAME = "operatori";
        String ID_OPERATORE = "id_operatore";
        String NOME_OPERATORE = "nome_operatore";
        String MANSIONE_OPERATORE = "mansione_operatore";
        String NOME = "nome";
        String COGNOME = "cognome";
        String DATA_NASCITA = "data_nascita";
        String[] COLUMNS = {_ID, ID_OPERATORE, NOME_OPERATORE, MANSIONE_OPERATORE, NOME, COGNOME, DATA_NASCITA};
    }

    /**
     * No COLUMNS array here, so queries on this table build their own projection.
     */
    public interface TableOdlOperatori extends BaseColumns {
        String TABLE_NAME = "OdlOperatori";
        String ID = "ID";
        String ID_ODL = "ID_ODL";
        String ID_OPERATORE = "ID_OPERATORE";
    }


    public interface TableOdlDispositivi extends BaseColumns {
        String TABLE_NAME = "OdlDispositivi";
        String ID = "ID";
        String ID_ODL = "ID_ODL";
        String ID_DISPOSITIVO = "ID_DISPOSITIVO";
    }

    public interface TableOdl extends BaseColumns {
        String TABLE_NAME = "Odl";
        String ID = "ID";
        String CODICE_ESPORTAZIONE = "CODICE_ESPORTAZIONE";
        String DESCRIZIONE = "DESCRIZIONE";
        String NOTE = "NOTE";
        String RICHIEDENTE = "RICHIEDENTE";
        String DATA_INIZIO = "DATA_INIZIO";
        String DATA_FINE = "DATA_FINE";
        String ID_CLIENTE = "ID_CLIENTE";
        String[] COLUMNS = {_ID, ID, CODICE_ESPORTAZIONE, DESCRIZIONE, NOTE, RICHIEDENTE, DATA_INIZIO, DATA_FINE, ID_CLIENTE};
    }

    /**
     * No COLUMNS array here, so queries on this table build their own projection.
     */
    public interface TableMacchineRicambiManutenzioniOffline extends BaseColumns {
        String TABLE_NAME = "MacchineRicambiManutenzioniOffline";
        String ID_MACCHINA = "ID_MACCHINA";
        String ID_RICAMBIO = "ID_RICAMBIO";
    }

    public interface TableMacchineClientiOpzioni extends BaseColumns {
        String TABLE_NAME = "MacchineClientiOpzioni";
        String DESCRIZIONE_CAMPO = "DESCRIZIONE_CAMPO";
        String LABEL = "LABEL";
        String ABILITATO = "ABILITATO";
        String CENSIMENTO = "CENSIMENTO";
        String ID_MACCHINA = "ID_MACCHINA";
        String[] COLUMNS = {_ID, DESCRIZIONE_CAMPO, LABEL, ABILITATO, CENSIMENTO, ID_MACCHINA};
    }

    public interface TableLog extends BaseColumns {
        String TABLE_NAME = "Log";
        String DATAORA = "DATAORA";
        String LOG = "LOG";
        String[] COLUMNS = {_ID, DATAORA, LOG};
    }


}
