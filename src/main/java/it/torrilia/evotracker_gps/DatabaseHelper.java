package it.torrilia.evotracker_gps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import java.text.MessageFormat;
import android.util.Log;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import it.torrilia.type.Dispositivo;
import it.torrilia.type.Rapportino;
import java.util.ArrayList;
import it.torrilia.type.Presenza;
import java.text.ParseException;
import it.torrilia.type.MACCHINE_RICAMBI;
import it.torrilia.type.Ricambio_Articolo;
import android.text.TextUtils;
import com.google.gson.Gson;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.RapportinoItem;
import it.torrilia.type.Ricambio;
import java.util.Collections;
import org.json.JSONObject;
import it.torrilia.type.UploadParameter;
import it.torrilia.type.MACCHINE_CLIENTI_OPZIONI;
import it.torrilia.type.Attivita;
import it.torrilia.type.OperatoreTarga;
import java.util.Objects;
import org.json.JSONArray;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Changing this name makes the helper open a new, empty database and run onCreate again,
     * leaving the data in the old file behind.
     */
    public static final String DATABASE_NAME = "evotracker.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. onCreate runs only when
     * no database exists yet, and a higher value here sends existing installs through onUpgrade
     * instead. A table added to onCreate therefore also needs an upgrade path.
     */
    private static final int SCHEMA_VERSION = 116;
    //context
    /**
     * Passed to Utils.gestioneEccezioni whenever an exception is caught.
     */
    private final Context context;
    /**
     * Shared instance. deleteDB closes it and sets it to null, so it must be non-null when
     * deleteDB runs.
     */
    private static DatabaseHelper sInstance;
    /**
     * Bound to the main looper so work posted from onCreate reaches the UI thread even when the
     * database is first opened from a background thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Lazily builds the one shared helper. It is synchronized so two threads calling at once
     * cannot create two helpers over the same file. If construction throws, the error is reported
     * and null is returned, and the next call tries again.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        try {
            if (sInstance == null) {
                // The application context is kept instead of the caller's, so this static instance
                // never holds an Activity alive.
                sInstance = new DatabaseHelper(context.getApplicationContext());
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return sInstance;
    }

    /**
     * Private so getInstance is the only way to obtain a helper, keeping one helper per process
     * for this file.
     */
    private DatabaseHelper(Context context) {
        // The null CursorFactory means queries return the default SQLiteCursor.
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
        this.context = context;
    }

    /**
     * Called by SQLiteOpenHelper inside its own transaction the first time the database is opened
     * and the file has no stored version.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every statement below is built with MessageFormat, so {n} is replaced by the n-th
        // argument, which is a table or column name. A single quote in the pattern opens a quoted
        // section and is dropped from the output. An SQL literal such as DEFAULT 'x' must
        // therefore be written with doubled quotes ('') or SQLite receives it unquoted. All
        // arguments are strings, so no locale number formatting is applied.
        try {
            // Tabella delle coordinate da trasmettere
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NOT NULL,{3} BIT NOT NULL,{4} BIT NOT NULL,{5} TEXT NOT NULL,{6} TEXT NOT NULL,{7} INTEGER NOT NULL DEFAULT 0,{8} INTEGER NOT NULL DEFAULT 0,{9} INTEGER NOT NULL DEFAULT 0,{10} BIT NOT NULL DEFAULT 0, {11} TEXT NULL);", "coordinate", "_id", "dato", "tracker", "tx", "dataora_ins", "dataora_tx", "id_evento", "id_committente", "chiave", "no_counter", "committenti"));

            // Tabella delle foto da trasmettere
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL, {3} BLOB NOT NULL);", "foto", "_id", "dato", "foto"));

            // Tabella delle redemption da trasmettere
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL );", "redemption", "_id", "dato"));

            // Tabella dei rapportini da trasmettere
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL);", "rapportini", "_id", "dato"));

            // Tabella dei censimenti offline
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL, {3} TEXT NOT NULL,  {4} TEXT NOT NULL,  {5} BLOB NULL,  {6} TEXT NULL)", "censimento_offline", "_id", "ragione_sociale", "coordinate", "note", "foto", "url_rapportino"));

            // Tabella dei rapportini offline - modello
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NOT NULL,{3} TEXT NOT NULL, {4} TEXT NOT NULL, {5} TEXT NOT NULL, {6} TEXT NOT NULL, {7} TEXT NOT NULL, {8} TEXT NOT NULL, {9} INTEGER NOT NULL)", "rapportino_offline", "_id", "id_campo", "id_rapportini_modello", "etichetta", "tipo", "elenco", "valore_default", "colore", "ordinamento"));

            // Tabella delle ubicazioni
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} TEXT NOT NULL,  {4} TEXT NOT NULL,  {5} TEXT NOT NULL,  {6} TEXT NOT NULL)", "ubicazioni", "_id", "id_ubicazione", "ragione_sociale", "indirizzo", "coordinate", "telefono"));

            // Tabella degli operatori
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} TEXT NOT NULL, {4} INTEGER NOT NULL, {5} TEXT, {6} TEXT, {7} TEXT)", "operatori", "_id", "id_operatore", "nome_operatore", "mansione_operatore", "nome", "cognome", "data_nascita"));

            // Tabella delle presenze
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INT NOT NULL, {3} TEXT NOT NULL, {4} INT NOT NULL, {5} INT NOT NULL, {6} INT NOT NULL, {7} TEXT NOT NULL, {8} TEXT NOT NULL, {9} TEXT NOT NULL, {10} TEXT NOT NULL, {11} BIT NOT NULL DEFAULT 0, {12} INTEGER NOT NULL DEFAULT 0, {13} INTEGER NOT NULL DEFAULT 0, {14} INTEGER NOT NULL DEFAULT 0, {15} TEXT NOT NULL, {16} INTEGER NOT NULL DEFAULT 0, {17} TEXT NOT NULL,  {18} TEXT NOT NULL, {19} INTEGER NOT NULL DEFAULT 0, {20} BIT NOT NULL DEFAULT 0, {21} TEXT NULL, {22} TEXT NULL, {23} TEXT NULL, {24} REAL NOT NULL DEFAULT 0,  {25} TEXT NULL,  {26} REAL NOT NULL DEFAULT 0,  {27} REAL NOT NULL DEFAULT 0,  {28} INT NOT NULL DEFAULT 0,  {29} BIT NOT NULL DEFAULT 0,  {30} BIT NULL)", "presenze", "_id", "tipo", "dataora", "id_ubicazione", "id_operatore", "id_lavorazione", "desc_ubicazione", "desc_operatore", "desc_lavorazione", "coordinate", "inviata", "precisione", "tempo_invalid", "id_lavorazione_detail", "desc_lavorazione_detail", "lavorazione_detail_dimensione", "id_dispositivo", "note", "tipo_presenza", "esporta", "sponda_dx", "sponda_sx", "sponda_intervento", "distanza_indennita", "nome_file_indennita", "importo_indennita", "lavorazione_detail_dimensione_dec", "odl", "green_pass_checked", "id_db"));

            // Tabella delle lavorazioni
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INT NOT NULL, {3} TEXT NOT NULL, {4} BIT NOT NULL, {5} INT NOT NULL)", "lavorazioni", "_id", "id_lavorazione", "descrizione", "check_default", "tipo"));

            // Tabella Aggregazioni Ispezioni
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INT NOT NULL, {3} TEXT NOT NULL)", "IspezioniAggregazioni", "_id", "id_aggregazione", "descrizione"));

            // Tabella Negozi per Ispezioni
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INT NOT NULL, {3} TEXT NOT NULL, {4} TEXT NOT NULL, {5} INT NOT NULL)", "IspezioniNegozi", "_id", "id_negozio", "descrizione", "sigla", "id_aggregazione"));

            // Tabella delle ispezioni
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} INTEGER NOT NULL, {4} TEXT NOT NULL, {5} TEXT NOT NULL, {6} TEXT NOT NULL, {7} TEXT NOT NULL, {8} TEXT NOT NULL, {9} TEXT NOT NULL, {10} TEXT NOT NULL, {11} INTEGER NOT NULL, {12} INTEGER NOT NULL DEFAULT 0, {13} TEXT NOT NULL, {14} TEXT NOT NULL, {15} TEXT NOT NULL, {16} INTEGER NOT NULL DEFAULT 0, {17} BIT NOT NULL DEFAULT 0, {18} TEXT NOT NULL, {19} INTEGER NOT NULL DEFAULT 0,  {20} TEXT NOT NULL)", "Ispezioni", "_id", "id_ispezione", "id_campagna", "via_partenza", "comune", "provincia", "istat", "descrizione_zona", "cartina_zona", "dataora_inizio", "stato", "cc_stato", "cc_dataora_inizio", "cc_dataora_fine", "cc_id_dispositivo", "cc_consegnati", "cc_controllo", "gruppo", "sequenza", "versione_volantino"));

            // Tabella Motivi Non conf Ispezioni
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} TEXT NOT NULL)", "IspezioniNonConf", "_id", "id_non_conf", "desc_non_conf"));

            // Tabella Credenziali
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL, {3} TEXT NOT NULL, {4} TEXT NOT NULL)", "Credenziali", "_id", "id_dispositivo", "cliente", "note"));

            // Tabella Eventi Touch
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} TEXT NOT NULL, {4} TEXT NOT NULL, {5} INTEGER NOT NULL, {6} INTEGER NOT NULL, {7} INTEGER NOT NULL,  {8} TEXT NOT NULL)", "EventiTouch", "_id", "id_evento", "descrizione", "colore", "id_evento_associato", "operazione", "id_rapportino", "tipo"));

            // Tabella Eventi Tratti
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} TEXT NOT NULL, {4} INTEGER NOT NULL, {5} TEXT NOT NULL)", "EventiTratti", "_id", "id_evento", "descrizione", "id_evento_2", "descrizione_2"));

            // Tabella Account CC
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL, {3} TEXT NOT NULL, {4} TEXT NOT NULL, {5} TEXT NOT NULL)", "AccountInspectorCC", "_id", "alias", "cliente", "username", "password"));

            // Tabella Generic Service
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL,  {3} BIT NOT NULL DEFAULT 0,  {4} BIT NOT NULL DEFAULT 0)", "GenericWs", "_id", "url", "post", "json"));

            // Tabella Contatori Articoli
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} INTEGER NOT NULL,{4} TEXT NOT NULL,{5} TEXT NOT NULL,{6} TEXT NOT NULL,{7} TEXT NOT NULL,{8} REAL NOT NULL,{9} TEXT NOT NULL,{10} REAL NOT NULL,{11} TEXT NOT NULL)", "ArticoliContatori", "_id", "ID", "id_cliente", "ragione_sociale", "matricola", "id_dispositivo", "desc_dispositivo", "km", "km_dataora", "ore", "ore_dataora"));

            // Tabella geolocalizzazioni lettura
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} TEXT NOT NULL,{4} TEXT NOT NULL,{5} TEXT NOT NULL,{6} TEXT NOT NULL,{7} TEXT NOT NULL,{8} TEXT NOT NULL,{9} TEXT NOT NULL,{10} TEXT NOT NULL)", "UbicazioniLettura", "_id", "ID", "ragione_sociale", "indirizzo", "coordinate", "persona_riferimento", "note", "esportazione_codice", "ultima_dataora_rapportino", "ultima_dataora_foto_ub"));

            // Tabella delle lavorazioni aggiuntive
            creaTableLavorazioneDetail_181208(db);

            // Tabella delle mansioni associate alle lavorazioni
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} INTEGER NOT NULL,{4} INTEGER NOT NULL)", "lavorazioni_mansioni", "_id", "id", "id_lavorazione", "id_mansione"));

            // Tabella dei recapiti
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL DEFAULT 0,{3} TEXT NULL,{4} INTEGER NOT NULL DEFAULT 0,{5} INTEGER NOT NULL DEFAULT 0,{6} TEXT NULL,{7} REAL NOT NULL DEFAULT 0,{8} REAL NOT NULL DEFAULT 0,{9} INTEGER NOT NULL DEFAULT 0,{10} TEXT NULL,{11} TEXT NULL,{12} TEXT NULL,{13} INTEGER NOT NULL DEFAULT 0,{14} REAL NOT NULL DEFAULT 0,{15} REAL NOT NULL DEFAULT 0,{16} BIT NOT NULL DEFAULT 0,{17} INTEGER NOT NULL DEFAULT 0,{18} INTEGER NOT NULL DEFAULT 0,{19} INTEGER NOT NULL DEFAULT 0,{20} INTEGER NOT NULL DEFAULT 0,{21} BIT NOT NULL DEFAULT 0,{22} BIT NOT NULL DEFAULT 0,{23} TEXT NULL,{24} INTEGER NOT NULL DEFAULT 0,{25} TEXT NULL)", "Recapiti", "_id", "ID", "Data_Ins", "Giro", "Cod_Cliente", "Desc_cliente", "Lat", "Lon", "Sequenza", "Indirizzo", "Barcode", "Data_Esec", "Stato", "Lat_Esec", "Lon_Esec", "Gps_Stato", "Gps_Distanza", "Gps_Precisione", "Gps_Tempo", "ID_Lavorazione", "Da_Inviare", "Inviato", "Data_Invio", "Tipo_Avviso", "Note"));

            // Tabella Eventi Problematici
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NULL,{3} TEXT NULL,{4} TEXT NULL,{5} TEXT NULL,{6} INTEGER NOT NULL DEFAULT 0,{7} TEXT NULL,{8} INTEGER NOT NULL DEFAULT 0,{9} TEXT NULL,{10} INTEGER NOT NULL DEFAULT 0)", "Eccezioni", "_id", "Routine", "Message", "LocalizedMessage", "String", "VersionCode", "VersionName", "VersionDb", "DataOra", "Timestamp"));

            // Tabella degli id_dispositivo associati alle lavorazioni
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} INTEGER NOT NULL,{4} TEXT NOT NULL,{5} INTEGER NOT NULL)", "lavorazioni_dispositivi", "_id", "id", "id_lavorazione_detail", "id_dispositivo", "attivita_velocita_max"));

            // Tabelle per le Manutenzioni
            creaTableArticoliManutenzioniOffline(db);
            creaTableRicambiManutenzioniOffline(db);
            creaTableMacchineRicambiManutenzioniOffline(db);
            creaTableLavorazioniManutenzioniOffline(db);
            creaTableWebServiceManutenzioniOffline(db);

            creaTableRapportiniOffline(db);
            creaTableRapportiniDetailOffline(db);
            creaTableGeoLoggerLog(db);
            creaTableGeoLoggerMovimenti(db);
            creaTableGeoLoggerDDT(db);

            creaTableArticoli(db);
            creaTableMacchineClientiOpzioni(db);
            creaTableGeoLoggerConsegne(db);
            creaTableArticoliLavorazioniManutenzioniOffline(db);

            creaTableLavorazioniUbicazioni(db);

            creaTableDispositivi(db);
            creaTableClientiRapportinoModello(db);

            // Tabella per la memorizzazione dei numeri di telefono personalizzati
            creaTableChiamateCampiPersonalizzati(db);

            // Tabella per la memoria delle precedenti posizioni
            creaTableUbicazioniPolyline(db);

            // memoria per gli ID TARGHE (operatori)
            creaTableOperatoriTarghe(db);

            // memoria per i log
            creaTableLog(db);

            // Scarico di lavoro
            creaTableOdl(db);

            // Operatori di un lavoro
            creaTableOdlOperatori(db);

            // Attrezzi di un lavoro
            creaTableOdlDispositivi(db);

            creaTableRapportinoTx(db);

            creaTableRapportinoTxDetail(db);

            creaTableAttivita(db);

            creaTableAttivitaFoto(db);

            creaTableCustomMenu(db);

            creaTableCustomSezioni(db);

            creaTableChiamateOffline(db);

            creaTableDocumentiOffline(db);
            creaTableDocumentiSend(db);
            creaTableFileUpload(db);

            creaTableGestioneRifornimentoDaCisterna(db);

            creaTableGreenPassKeys(db);

            creaTableConsegneCertificate(db);

            creaTableRicambiManutenzione(db);

            // Reached only when every CREATE above succeeded, so database_ok becomes true only for
            // a complete schema. The main-thread handler is passed along because onCreate runs on
            // whichever thread first opened the database.
            Utils.toastShort(context, handler, "Database inizializzato");
            Utils.putBooleanPreference(context, "database_ok", true);
            Utils.writeLog(context, "Database creato");
        } catch (Exception e) {
            // The exception is not rethrown, so SQLiteOpenHelper treats onCreate as finished. It
            // commits the tables already created and stores SCHEMA_VERSION, so onCreate will not
            // run again for this file. After that, this false flag is the only mark of an
            // incomplete schema.
            Utils.putBooleanPreference(context, "database_ok", false);
            Utils.gestioneEccezioni(context, e);
        }
    }


    /**
     * SQLite helper whose onUpgrade walks the schema from any older version up to the current one,
     * recording the outcome in the database_ok preference.
     */


    // Brings the schema up to date step by step, starting from the version the database was at.
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // One try wraps every step. The first step that throws skips all later ones and clears
        // database_ok. Because the exception is caught here, onUpgrade still returns normally, so
        // SQLiteOpenHelper commits the steps already run and stores newVersion as the database
        // version.
        try {

            // Each step is a separate "if (oldVersion < N)", not else-if. A database at version 10
            // therefore runs every step from 11 up, in file order. New steps must be appended with
            // a higher N, and existing steps must never be reordered or renumbered.
            if (oldVersion < 2) {
                // MessageFormat treats a single quote as a quoting character, so any SQL string
                // literal added to these patterns must double it ('') or it is dropped from the
                // output. All arguments are strings, so no locale number formatting applies.
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL);", "rapportini", "_id", "dato"));
            }

            if (oldVersion < 3) {
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL, {3} TEXT NOT NULL,  {4} BLOB NULL,  {5} TEXT NULL)", "censimento_offline", "_id", "ragione_sociale", "coordinate", "foto", "url_rapportino"));
            }

            if (oldVersion < 4) {
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL, {3} TEXT NOT NULL,  {4} TEXT NOT NULL,  {5} TEXT NOT NULL,  {6} TEXT NOT NULL,  {7} TEXT NOT NULL)", "rapportino_offline", "_id", "id_campo", "id_rapportini_modello", "etichetta", "tipo", "elenco", "valore_default"));
            }

            if (oldVersion < 5) {
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} TEXT NOT NULL,  {4} TEXT NOT NULL,  {5} TEXT NOT NULL)", "ubicazioni", "_id", "id_ubicazione", "ragione_sociale", "indirizzo", "coordinate"));
            }

            if (oldVersion < 6) {
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} TEXT NOT NULL)", "operatori", "_id", "id_operatore", "nome_operatore"));
            }

            if (oldVersion < 7) {
                // Under SQLite affinity rules the declared type BIT gets NUMERIC affinity and INT
                // gets INTEGER affinity, so the flag column "inviata" stores 0/1 as integers.
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INT NOT NULL, {3} TEXT NOT NULL, {4} INT NOT NULL, {5} INT NOT NULL, {6} INT NOT NULL, {7} TEXT NOT NULL, {8} TEXT NOT NULL, {9} TEXT NOT NULL, {10} TEXT NOT NULL, {11} BIT NOT NULL)", "presenze", "_id", "tipo", "dataora", "id_ubicazione", "id_operatore", "id_lavorazione", "desc_ubicazione", "desc_operatore", "desc_lavorazione", "coordinate", "inviata"));
            }

            if (oldVersion < 8) {
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INT NOT NULL, {3} TEXT NOT NULL, {4} BIT NOT NULL)", "lavorazioni", "_id", "id_lavorazione", "descrizione", "check_default"));
            }

            if (oldVersion < 9) {
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INT NOT NULL, {3} TEXT NOT NULL)", "IspezioniAggregazioni", "_id", "id_aggregazione", "descrizione"));

                database.execSQL(MessageFormat.format("CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INT NOT NULL, {3} TEXT NOT NULL, {4} TEXT NOT NULL, {5} INT NOT NULL)", "IspezioniNegozi", "_id", "id_negozio", "descrizione", "sigla", "id_aggregazione"));
            }

            if (oldVersion < 10) {
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} INTEGER NOT NULL, {4} TEXT NOT NULL, {5} TEXT NOT NULL, {6} TEXT NOT NULL, {7} TEXT NOT NULL, {8} TEXT NOT NULL, {9} TEXT NOT NULL, {10} TEXT NOT NULL, {11} INTEGER NOT NULL)", "Ispezioni", "_id", "id_ispezione", "id_campagna", "via_partenza", "comune", "provincia", "istat", "descrizione_zona", "cartina_zona", "dataora_inizio", "stato"));
            }

            if (oldVersion < 11) {
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} TEXT NOT NULL)", "IspezioniNonConf", "_id", "id_non_conf", "desc_non_conf"));
            }

            if (oldVersion < 12) {
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL, {3} TEXT NOT NULL, {4} TEXT NOT NULL)", "Credenziali", "_id", "id_dispositivo", "cliente", "note"));
            }

            if (oldVersion < 13) {
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} TEXT NOT NULL, {4} TEXT NOT NULL)", "EventiTouch", "_id", "id_evento", "descrizione", "colore"));
            }

            if (oldVersion < 14) {
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} TEXT NOT NULL, {4} INTEGER NOT NULL, {5} TEXT NOT NULL)", "EventiTratti", "_id", "id_evento", "descrizione", "id_evento_2", "descrizione_2"));
            }

            if (oldVersion < 15) {
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL, {3} TEXT NOT NULL, {4} TEXT NOT NULL, {5} TEXT NOT NULL)", "AccountInspectorCC", "_id", "alias", "cliente", "username", "password"));
            }

            if (oldVersion < 16) {
                // SQLite only accepts ADD COLUMN ... NOT NULL when a non-null DEFAULT is given.
                // Existing Ispezioni rows get 0 here, and the TEXT columns below get NULL.
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", "Ispezioni", "cc_stato"));
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT", "Ispezioni", "cc_dataora_inizio"));
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT", "Ispezioni", "cc_dataora_fine"));
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT", "Ispezioni", "cc_id_dispositivo"));
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", "Ispezioni", "cc_consegnati"));
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} BIT NOT NULL DEFAULT 0", "Ispezioni", "cc_controllo"));
            }

            if (oldVersion < 17) {
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL)", "GenericWs", "_id", "url", "post"));
            }

            if (oldVersion < 18) {
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", "presenze", "precisione"));
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", "presenze", "tempo_invalid"));
            }

            if (oldVersion < 19) {
                // Only this step has its own try. If it fails, for example because
                // censimento_offline already has a note column, the error is absorbed, the later
                // steps still run and database_ok is still set to true.
                try {
                    database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT", "censimento_offline", "note"));
                }
                catch (Exception e) {
                    Log.d("", "");
                }
            }

            if (oldVersion < 20) {
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT", "Ispezioni", "gruppo"));
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NOT NULL DEFAULT 0", "Ispezioni", "sequenza"));
            }

            if (oldVersion < 21) {
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NOT NULL DEFAULT 0", "operatori", "mansione_operatore"));
            }

            if (oldVersion < 22) {
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NOT NULL DEFAULT 0", "lavorazioni", "tipo"));
            }

            if (oldVersion < 23) {
                // No step in this method creates the coordinate table, so it must already exist at
                // this version. Otherwise the outer catch ends the upgrade here and every later
                // step is skipped.
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} BIT NOT NULL DEFAULT 0", "coordinate", "tx"));
            }

            if (oldVersion < 24) {
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", "coordinate", "dataora_ins"));
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", "coordinate", "dataora_tx"));
            }

            if (oldVersion < 25) {
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} INTEGER NOT NULL,{4} TEXT NOT NULL,{5} TEXT NOT NULL,{6} TEXT NOT NULL,{7} TEXT NOT NULL,{8} REAL NOT NULL,{9} TEXT NOT NULL,{10} REAL NOT NULL,{11} TEXT NOT NULL)", "ArticoliContatori", "_id", "ID", "id_cliente", "ragione_sociale", "matricola", "id_dispositivo", "desc_dispositivo", "km", "km_dataora", "ore", "ore_dataora"));
            }

            if (oldVersion < 26) {
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", "EventiTouch", "id_evento_associato"));
            }

            if (oldVersion < 27) {
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", "EventiTouch", "operazione"));
            }

            if (oldVersion < 28) {
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", "EventiTouch", "id_rapportino"));
            }

            if (oldVersion < 29) {
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} TEXT NOT NULL,{4} TEXT NOT NULL,{5} TEXT NOT NULL,{6} TEXT NOT NULL,{7} TEXT NOT NULL)", "UbicazioniLettura", "_id", "ID", "ragione_sociale", "indirizzo", "coordinate", "persona_riferimento", "note"));
            }

            if (oldVersion < 30) {
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", "ubicazioni", "telefono"));
            }

            if (oldVersion < 31) {
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} INTEGER NOT NULL,{4} TEXT NOT NULL,{5} INTEGER NOT NULL,{6} INTEGER NOT NULL,{7} INTEGER NOT NULL,{8} TEXT NOT NULL)", "lavorazioni_detail", "_id", "id", "id_lavorazione", "descrizione", "dimensione_default", "dimensione_max", "dimensione_min", "dimensione_unita_misura"));
            }

            if (oldVersion < 32) {
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", "presenze", "id_lavorazione_detail"));
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", "presenze", "desc_lavorazione_detail"));
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", "presenze", "lavorazione_detail_dimensione"));
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", "presenze", "id_dispositivo"));
            }

            // Version 33 has no step of its own. A database at 32 or 33 goes straight to this one.
            if (oldVersion < 34) {
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", "presenze", "note"));
            }
            if (oldVersion < 35) {
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", "presenze", "tipo_presenza"));
            }

            if (oldVersion < 36) {
                database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} INTEGER NOT NULL,{4} INTEGER NOT NULL)", "lavorazioni_mansioni", "_id", "id", "id_lavorazione", "id_mansione"));
            }

            // Version 37 has no step. Every Recapiti column except _id has a DEFAULT or allows
            // NULL, so an insert may omit any of them.
            if(oldVersion < 38){
                database.execSQL(MessageFormat.format("CREATE TABLE {0} (" +
                        "{1} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "{2} INTEGER NOT NULL DEFAULT 0," +
                        "{3} TEXT NULL," +
                        "{4} INTEGER NOT NULL DEFAULT 0," +
                        "{5} INTEGER NOT NULL DEFAULT 0," +
                        "{6} TEXT NULL," +
                        "{7} REAL NOT NULL DEFAULT 0," +
                        "{8} REAL NOT NULL DEFAULT 0," +
                        "{9} INTEGER NOT NULL DEFAULT 0," +
                        "{10} TEXT NULL," +
                        "{11} TEXT NULL," +
                        "{12} TEXT NULL," +
                        "{13} INTEGER NOT NULL DEFAULT 0," +
                        "{14} REAL NOT NULL DEFAULT 0," +
                        "{15} REAL NOT NULL DEFAULT 0," +
                        "{16} BIT NOT NULL DEFAULT 0," +
                        "{17} INTEGER NOT NULL DEFAULT 0," +
                        "{18} INTEGER NOT NULL DEFAULT 0," +
                        "{19} INTEGER NOT NULL DEFAULT 0," +
                        "{20} INTEGER NOT NULL DEFAULT 0," +
                        "{21} BIT NOT NULL DEFAULT 0," +
                        "{22} BIT NOT NULL DEFAULT 0," +
                        "{23} TEXT NULL," +
                        "{24} INTEGER NOT NULL DEFAULT 0)"
                        , "Recapiti", "_id", "ID", "Data_Ins", "Giro", "Cod_Cliente"
                        , "Desc_cliente", "Lat", "Lon", "Sequenza", "Indirizzo", "Barcode"
                        , "Data_Esec", "Stato", "Lat_Esec", "Lon_Esec", "Gps_Stato", "Gps_Distanza"
                        , "Gps_Precisione", "Gps_Tempo", "ID_Lavorazione", "Da_Inviare", "Inviato",
                        "Data_Invio", "Tipo_Avviso"));
            }

            // Columns for recording caught exceptions, tagged with app and database version.
            if(oldVersion < 39){
               database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                       "{2} TEXT NULL," +
                       "{3} TEXT NULL," +
                       "{4} TEXT NULL," +
                       "{5} TEXT NULL," +
                       "{6} INTEGER NOT NULL DEFAULT 0," +
                       "{7} TEXT NULL," +
                       "{8} INTEGER NOT NULL DEFAULT 0," +
                       "{9} TEXT NULL," +
                       "{10} INTEGER NOT NULL DEFAULT 0)",
                       "Eccezioni", "_id", "Routine", "Message", "LocalizedMessage", "String", "VersionCode",
                       "VersionName", "VersionDb", "DataOra", "Timestamp"));
            }

            if(oldVersion < 40){
               database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                       "{2} INTEGER NOT NULL," +
                       "{3} INTEGER NOT NULL," +
                       "{4} TEXT NOT NULL)",
                       "lavorazioni_dispositivi", "_id", "id", "id_lavorazione_detail", "id_dispositivo"));
            }

            if(oldVersion < 41){
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", "Recapiti", "Note"));
            }

            // Version 42 has no step.
            if(oldVersion < 43){
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", "Ispezioni", "versione_volantino"));
            }

            if(oldVersion < 44){
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} BIT NOT NULL DEFAULT 0", "presenze", "esporta"));
            }

            if(oldVersion < 45){
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", "lavorazioni_dispositivi", "attivita_velocita_max"));
            }

            if(oldVersion < 46){
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", "EventiTouch", "tipo"));
            }

            if(oldVersion < 47){
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", "coordinate", "id_evento"));
            }

            if(oldVersion < 48){
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", "coordinate", "id_committente"));
            }

            if(oldVersion < 49){
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", "coordinate", "chiave"));
            }

            if(oldVersion < 50){
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} BIT NOT NULL DEFAULT 0", "coordinate", "no_counter"));
            }
            if(oldVersion < 51){
                database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", "coordinate", "committenti"));
            }
            // The four tables are created together, so a database below 52 gets all of them in
            // this one step.
            if(oldVersion < 52){
                creaTableArticoliManutenzioniOffline(database);
                creaTableRicambiManutenzioniOffline (database);
                creaTableMacchineRicambiManutenzioniOffline(database);
                creaTableLavorazioniManutenzioniOffline(database);
            }
            if(oldVersion < 53){
                creaTableWebServiceManutenzioniOffline(database);
            }
            if(oldVersion < 54){
                creaTableRapportiniOffline(database);
                creaTableRapportiniDetailOffline(database);
            }
            if(oldVersion < 55){
                creaTableGeoLoggerLog(database);
            }
            if(oldVersion < 56){
                creaTableGeoLoggerMovimenti(database);
                creaTableGeoLoggerDDT(database);
            }
            if(oldVersion < 57){
                creaTableArticoli(database);
            }
            if(oldVersion < 58){
                creaTableMacchineClientiOpzioni(database);
            }
            // Must come after step 56, which creates the GeoLogger DDT and movimenti tables these
            // alters change. A database between 56 and 58 already has them and only runs this
            // block.
            if(oldVersion < 59){
                creaTableGeoLoggerConsegne(database);
                alterTableGeoLoggerDDT_170123(database);
                alterTableGeoLoggerMovimenti_170123(database);
            }
            if(oldVersion < 60){
                alterTableRapportinoOffline_170530(database);
            }
            if(oldVersion < 61){
                alterTableRapportinoDetailOffline_170601(database);
            }
            if(oldVersion < 62){
                alterTablePresenze_170830(database);
            }
            if(oldVersion < 63){
                creaTableArticoliLavorazioniManutenzioniOffline(database);
            }
            if(oldVersion < 64){
                creaTableLavorazioniUbicazioni(database);
            }
            if(oldVersion < 65){
                creaTableDispositivi(database);
            }
            if(oldVersion < 66){
                alterTableUbicazioniLettura_171211(database);
            }
            // Versions 67 and 69 have no step.
            if(oldVersion < 68){
                creaTableClientiRapportinoModello(database);
            }
            if(oldVersion < 70){
                alterTableRapportinoOffline_180511(database);
                alterTableRapportinoDetailOffline_180511(database);
            }
            if(oldVersion < 71){
                alterTableUbicazioniLettura_180531(database);
            }
            if(oldVersion < 72){
                creaTableChiamateCampiPersonalizzati(database);
            }
            if(oldVersion < 73){
                alterTablePresenze_180702(database);
            }
            if(oldVersion < 74){
                alterTablePresenze_180702_2(database);
            }
            if(oldVersion < 75){
                alterTablePresenze_180705(database);
            }
            if(oldVersion < 76){
                alterTablePresenze_180705_2(database);
            }
            if(oldVersion < 77){
                creaTableUbicazioniPolyline(database);
            }
            // Version 78 has no step.
            if(oldVersion < 79){

                //Forzo update imposte su lavorazione
                Utils.putLongPreference(context, "pres_update_lavorazioni", 0L);

                // The table is dropped and rebuilt, so its existing rows are not carried over. The
                // drop must come before the create in the next line.
                deleteTableLavorazioneDetail_181208(database);
                creaTableLavorazioneDetail_181208(database);
            }
            if(oldVersion < 80){

                creaTableOperatoriTarghe(database);
            }
            if(oldVersion < 81){
                alterGenericWs_180730(database);
            }
            if(oldVersion < 82){
                creaTableLog(database);
            }
            // Version 83 has no step. The three ODL tables are created in one block.
            if(oldVersion < 84){
                creaTableOdl(database);
                creaTableOdlOperatori(database);
                creaTableOdlDispositivi(database);
            }
            if(oldVersion < 85){
                alterTablePresenze_190418(database);
            }
            if(oldVersion < 86){
                alterTableChiamateCampiPersonalizzati_191119(database);
            }
            if(oldVersion < 87){
                creaTableRapportinoTx(database);
                creaTableRapportinoTxDetail(database);
            }
            if(oldVersion < 88){
                creaTableAttivita(database);
            }
            if(oldVersion < 89){
                creaTableAttivitaFoto(database);
            }
            if(oldVersion < 90){
                alterTableRapportinoOffline_200129(database);
            }
            if(oldVersion < 91) {
                alterTableRapportinoDetailOffline_200204(database);
            }
            if(oldVersion < 92){
                alterTableWebServiceManutenzioniOffline_200402(database);
            }
            if(oldVersion < 93){
                creaTableCustomMenu(database);
            }
            if(oldVersion < 94){
                creaTableCustomSezioni(database);
            }
            if(oldVersion < 95){
                creaTableChiamateOffline(database);
            }
            if(oldVersion < 96){
                creaTableDocumentiOffline(database);
            }
            if(oldVersion < 97){
                creaTableDocumentiSend(database);
            }
            if(oldVersion < 98){
                alterTableWebServiceManutenzioniOffline_200615(database);
            }
            if(oldVersion < 99){
                creaTableFileUpload(database);
            }
            if(oldVersion < 100){
                alterTableWebServiceManutenzioniOffline_2000720(database);
            }
            if(oldVersion < 101)
            {
                creaTableGestioneRifornimentoDaCisterna(database);
            }
            // Versions 102 to 104 have no step. Both alters of this block run together, in this
            // order.
            if(oldVersion < 105)
            {
                alterTableModelliRapportino_210713(database);
                alterTableModelliRapportino_210805(database);
            }
            if(oldVersion < 106)
            {
                creaTableGreenPassKeys(database);
            }
            if(oldVersion < 107)
            {
                alterTableOperatori_211006(database);
            }
            if(oldVersion < 108){
                alterTablePresenze_220218(database);
            }
            if(oldVersion < 109)
            {
                creaTableConsegneCertificate(database);
            }

            // Presenze and RapportinoTx are both altered in this one step.
            if(oldVersion < 110)
            {
                alterTablePresenze_221102(database);
                alterTableRapportinoTx_221102(database);
            }

            if(oldVersion < 111){
                alterTableAttivita_221017(database);
            }

            if(oldVersion < 112){
                alterTableGenericWs(database);
            }

            if(oldVersion < 113){
                alterTableAttivita_221026(database);
            }

            if(oldVersion < 114){
                creaTableRicambiManutenzione(database);
            }

            if(oldVersion < 115){
                alterTableWebServiceManutenzioniOffline_221214(database);
            }

            if(oldVersion < 116){
                alterTableRicambiManutenzione_230109(database);
            }

            // Reached only when no step outside the guarded version-19 block threw. newVersion is
            // what SQLiteOpenHelper stores once this method returns.
            Utils.toastShort(context, handler, "Database aggiornato");
            Utils.putBooleanPreference(context, "database_ok", true);
            Utils.writeLog(context, "Database aggiornato v." + newVersion);
        }
        catch (Exception e) {
            // The flag is cleared and the exception is passed to Utils.gestioneEccezioni instead
            // of being rethrown, so opening the database does not fail.
            Utils.putBooleanPreference(context, "database_ok", false);
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * SQLite helper for the offline queue. Rows in coordinate hold both GPS fixes (tracker = 1) and
     * events (tracker = 0), with tx = 0 until sent. Every date column except timestamp_ins is a
     * "yyyy-MM-dd HH:mm:ss" string, so range filters compare text. That only orders correctly because
     * the format is fixed-width and zero-padded, so any caller-supplied bound must use the same
     * format.
     */


    /**
     * Column names for the offline report-template table. COLUMNS is the projection used by
     * getRapportinoOffline.
     */
    public interface TableRapportinoOffline extends BaseColumns
    {
        String TABLE_NAME = "rapportino_offline";
        String ID_CAMPO = "id_campo";
        String ID_RAPPORTINI_MODELLO = "id_rapportini_modello";
        String ETICHETTA = "etichetta";
        String TIPO = "tipo";
        String ELENCO = "elenco";
        String VALORE_DEFAULT = "valore_default";
        String COLORE = "colore";
        String ORDINAMENTO = "ordinamento";

        String[] COLUMNS = new String[]{_ID, ID_CAMPO, ID_RAPPORTINI_MODELLO, ETICHETTA, TIPO, ELENCO, VALORE_DEFAULT, COLORE, ORDINAMENTO };
    }

    public interface TableRapportini extends BaseColumns
    {
        String TABLE_NAME = "rapportini";
        String DATO = "dato";
        String[] COLUMNS = new String[]{_ID, DATO };
    }

    public interface TableFoto extends BaseColumns
    {
        /**
         * The table and one of its columns share the name "foto". TableAttivitaFoto also has a
         * "foto" column, so a join between the two must qualify it.
         */
        String TABLE_NAME = "foto";
        String DATO = "dato";
        String FOTO = "foto";
        String[] COLUMNS = new String[]{_ID, DATO, FOTO};
    }

    /**
     * Shared table for GPS fixes and events. tracker and tx are stored as 0/1, because boolean
     * ContentValues become integers in SQLite.
     */
    public interface TableCoordinate extends BaseColumns
    {
        String TABLE_NAME = "coordinate";
        String DATO = "dato";
        String TRACKER = "tracker";
        String TX = "tx";
        String DATAORA_INS = "dataora_ins";
        String DATAORA_TX = "dataora_tx";
        String ID_EVENTO = "id_evento";
        String ID_COMMITTENTE = "id_committente";
        String CHIAVE = "chiave";
        String NO_COUNTER = "no_counter";
        String COMMITTENTI = "committenti";

        /**
         * CHIAVE is declared second but sits at index 8 here, after ID_COMMITTENTE. Positional
         * reads follow this array, not the declarations.
         */
        String[] COLUMNS = new String[]{_ID, DATO, TRACKER, TX, DATAORA_INS, DATAORA_TX, ID_EVENTO, ID_COMMITTENTE, CHIAVE, NO_COUNTER, COMMITTENTI};
    }

    boolean inserisciCoordinata(String dato)
    {
        boolean bOk=false;
        try
        {
            // Gets the data repository in write mode
            SQLiteDatabase db = this.getWritableDatabase();
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put(TableCoordinate.DATO, dato);
            values.put(TableCoordinate.TRACKER, true);
            values.put(TableCoordinate.TX, false);
            // Passing the long to format(Object) works because DateFormat accepts a Number as
            // epoch milliseconds.
            values.put(TableCoordinate.DATAORA_INS, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
            // A row is stored unsent. tx and dataora_tx are filled later by setTxEvent or
            // setTxEventByDate.
            values.put(TableCoordinate.DATAORA_TX, "");
            values.put(TableCoordinate.ID_EVENTO, 0);
            // Insert the new row, returning the primary key value of the new row
            long newRowId = db.insert(TableCoordinate.TABLE_NAME, null, values);
            // insert returns -1 on failure, so true means the row exists.
            if (newRowId >= 0)
                bOk=true;
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
        }
        return bOk;
    }

    boolean inserisciEvento(String dato, int idEvento, String committenti, String chiave)
    {
        boolean bOk=false;
        try
        {
            // Gets the data repository in write mode
            SQLiteDatabase db = this.getWritableDatabase();
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put(TableCoordinate.DATO, dato);
            // false marks this row as an event, not a GPS fix, which the counters and deletes rely
            // on.
            values.put(TableCoordinate.TRACKER, false);
            values.put(TableCoordinate.TX, false);
            values.put(TableCoordinate.DATAORA_INS, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
            values.put(TableCoordinate.DATAORA_TX, "");
            values.put(TableCoordinate.ID_EVENTO, idEvento);
            values.put(TableCoordinate.COMMITTENTI, committenti);
            values.put(TableCoordinate.CHIAVE, chiave);
            // Insert the new row
            db.insert(TableCoordinate.TABLE_NAME, null, values);
            // This is false only when an exception is thrown. The insert's return value is not
            // checked.
            bOk=true;
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
        }
        return bOk;
    }


    /**
     * The caller owns the returned cursor and must close it. It covers every row, sent and unsent.
     */
    public Cursor getDati() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor kpi = db.query(TableCoordinate.TABLE_NAME, TableCoordinate.COLUMNS, null, null, null, null, null);
        return kpi;
    }


    public int getNumeroCoordinate()
    {
        Cursor cc = null;
        try
        {
            SQLiteDatabase db=this.getReadableDatabase();
            // COUNT always yields one row, so moveToNext succeeds even on an empty table. -1
            // signals an error, not zero rows.
            cc = db.rawQuery("SELECT COUNT(_id) as ID FROM " + TableCoordinate.TABLE_NAME +" WHERE tracker = 1 AND " + TableCoordinate.TX + " = 0", null);
            cc.moveToNext();

            int numcoord = cc.getInt(0);

            cc.close();
            return numcoord;

        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
            return -1;
        }
    }

    public int getNumeroEventi()
    {
        Cursor cc = null;
        try
        {
            SQLiteDatabase db=this.getReadableDatabase();
                cc = db.rawQuery("SELECT COUNT(_id) as ID FROM " + TableCoordinate.TABLE_NAME +" WHERE tracker = 0 AND " + TableCoordinate.TX + " = 0", null);
            cc.moveToNext();

            int numcoord = cc.getInt(0);

            cc.close();
            return numcoord;

        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
            return -1;
        }
    }

    public int getNumeroEventiByIdData(int idEvento, long dataora_ins, int solo_eventi_non_tx)
    {
        Cursor cc = null;
        try
        {
            SQLiteDatabase db=this.getReadableDatabase();
            // This is formatted even for case 2, where it goes unused.
            String dataora= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dataora_ins);
            String query= "SELECT COUNT(_id) as ID FROM " + TableCoordinate.TABLE_NAME +" WHERE id_evento = "+idEvento;
            // With 0, count from dataora_ins onward. With 1, also require tx = 1. With 2, ignore
            // the date and count only unsent rows. Any other value adds no filter, so every row
            // with this id_evento is counted.
            switch (solo_eventi_non_tx)
            {
                case 0:
                    query=query+" AND "+TableCoordinate.DATAORA_INS+" >= '"+dataora+"' ";
                    break;
                case 1:
                    query=query+" AND "+TableCoordinate.DATAORA_INS+" >= '"+dataora+"' AND tx = 1 ";
                    break;
                case 2:
                    query=query+" AND "+TableCoordinate.TX+" = 0 ";
                    break;
            }
            cc = db.rawQuery(query, null);
            cc.moveToNext();

            int numcoord = cc.getInt(0);

            cc.close();
            return numcoord;

        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
            return -1;
        }
    }

    public void deleteAllCoordinate() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // This removes GPS fixes whether or not they were sent.
            db.delete(TableCoordinate.TABLE_NAME, TableCoordinate.TRACKER + " = 1", null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    public void deleteAllEventi() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // This removes events whether or not they were sent.
            db.delete(TableCoordinate.TABLE_NAME, TableCoordinate.TRACKER + " = 0", null);
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
            }

            public Cursor getDatiNoTx()
            {
                Cursor dati_coordinate=null;
                try
                {
                    SQLiteDatabase db=this.getReadableDatabase();
                    String[] projection={TableCoordinate._ID, TableCoordinate.DATO, TableCoordinate.TRACKER, TableCoordinate.TX, TableCoordinate.DATAORA_INS, TableCoordinate.DATAORA_TX, TableCoordinate.ID_EVENTO, TableCoordinate.ID_COMMITTENTE, TableCoordinate.CHIAVE, TableCoordinate.NO_COUNTER, TableCoordinate.COMMITTENTI};
                    String where = TableCoordinate.TX +" = 0 ";
                    String order= TableCoordinate._ID +" ASC";
                    // This returns null if the query throws, so callers must check before use.
                    // Sent and unsent rows alike come back in insertion order.
                    dati_coordinate = db.query(TableCoordinate.TABLE_NAME, projection, where, null, null, null, order);
                }
                catch (Exception e)
                {
                    Utils.gestioneEccezioni(context,e);
                }
                return dati_coordinate;
            }

          public void setTxEvent(long id)
            {
        try
        {
            SQLiteDatabase db=this.getWritableDatabase();
            ContentValues values= new ContentValues();
            values.put(TableCoordinate.TX, true);//TX
            values.put(TableCoordinate.DATAORA_TX, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));//DATAORA_TX
            // The row goes from unsent to sent, stamped with the current local time. An unknown id
            // updates nothing.
            db.update(TableCoordinate.TABLE_NAME, values, TableCoordinate._ID+" = " + id, null);
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
        }
    }

    public void checkOldEvent()
    {
        try
        {
            //sottraggo 7 giorni alla data attuale
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // Calendar.add rolls across month and year boundaries, so this is always exactly seven
            // calendar days back.
            cal.add(Calendar.DATE, -7);
            Date oldDate = cal.getTime();
            String dataora_tx= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(oldDate);
            SQLiteDatabase db=this.getWritableDatabase();
            // Only rows already sent are pruned, so unsent data is never lost here. Both
            // setTxEvent and setTxEventByDate write dataora_tx whenever they set tx = 1.
            String where= TableCoordinate.DATAORA_TX + " < '"+dataora_tx+"' AND "+TableCoordinate.TX+ "= 1";
            db.delete(TableCoordinate.TABLE_NAME, where, null);
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
        }
    }

    public int getNumTrackingDate(String dataInizio, String dataFine)
    {
        Cursor cc = null;
        try
        {
            SQLiteDatabase db=this.getReadableDatabase();
            // This returns -1 on error without logging. Both bounds are inclusive text
            // comparisons.
            String query="SELECT COUNT(_id) as ID FROM " + TableCoordinate.TABLE_NAME + " WHERE tracker = 1 AND "+TableCoordinate.DATAORA_INS+" >= ? AND " + TableCoordinate.DATAORA_INS+" <= ?";
            cc = db.rawQuery(query, new String[]{String.valueOf(dataInizio), String.valueOf(dataFine)});
            cc.moveToNext();

            int numcoord = cc.getInt(0);

            cc.close();
            return numcoord;

        }
        catch (Exception e)
        {
            return -1;
        }

    }

    public int getNumEventiDate(String dataInizio, String dataFine)
    {
        Cursor cc = null;
        try
        {
            SQLiteDatabase db=this.getReadableDatabase();
            // This returns -1 on error without logging. Only events are counted.
            String query="SELECT COUNT(_id) as ID FROM " + TableCoordinate.TABLE_NAME + " WHERE tracker = 0 AND "+TableCoordinate.DATAORA_INS+" >= ? AND " + TableCoordinate.DATAORA_INS+" <= ?";
            cc = db.rawQuery(query, new String[]{String.valueOf(dataInizio), String.valueOf(dataFine)});
            cc.moveToNext();

            int numcoord = cc.getInt(0);

            cc.close();
            return numcoord;

        }
        catch (Exception e)
        {
            return -1;
        }

    }


    public Cursor getDatiByDate(String dataInizio, String dataFine)
    {
        Cursor dati_eventi=null;
        try
        {
            SQLiteDatabase db=this.getReadableDatabase();
            String where= TableCoordinate.DATAORA_INS+" >= ? AND "+ TableCoordinate.DATAORA_INS+" <= ?";

            String order= TableCoordinate._ID+" ASC";
            // The exception is swallowed silently and null is returned. Coordinates and events are
            // both included.
            dati_eventi = db.query(TableCoordinate.TABLE_NAME, TableCoordinate.COLUMNS, where, new String[]{String.valueOf(dataInizio), String.valueOf(dataFine)}, null, null, order);
        }
        catch (Exception e)
        {
        }
        return dati_eventi;
    }

    public void setTxEventByDate(String dataInizio, String dataFine )
    {
        try
        {
            SQLiteDatabase db=this.getWritableDatabase();
            ContentValues values= new ContentValues();
            values.put(TableCoordinate.TX, true);//TX
            values.put(TableCoordinate.DATAORA_TX, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));//DATAORA_TX
            // Both bounds are inclusive, and coordinates and events alike are marked sent. The
            // bounds must be in the stored date format or the text comparison misorders.
            db.update(TableCoordinate.TABLE_NAME, values,TableCoordinate.DATAORA_INS+" >= ? AND "+ TableCoordinate.DATAORA_INS+" <= ?", new String[]{String.valueOf(dataInizio), String.valueOf(dataFine)});
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
        }
    }

    public int getNumeroCoordinateTracking(int tx)
    {
        Cursor cc = null;
        try
        {
            SQLiteDatabase db=this.getReadableDatabase();
            // tx selects unsent (0) or sent (1) rows. Rows excluded by resetCounterConsegne are
            // not counted.
            cc = db.rawQuery("SELECT COUNT(_id) as ID FROM " + TableCoordinate.TABLE_NAME +" WHERE tracker = 1 AND " + TableCoordinate.TX + " = "+ tx + " AND " + TableCoordinate.NO_COUNTER + " = 0", null);
            cc.moveToNext();

            int numcoord = cc.getInt(0);

            cc.close();
            return numcoord;

        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
            return -1;
        }
    }

    public int getNumeroConsegne(int tx)
    {
        Cursor cc = null;
        try
        {
            String query="SELECT COUNT(_id) FROM " + TableCoordinate.TABLE_NAME +" WHERE tracker = 0 AND " + TableCoordinate.TX + " = "+ tx + " AND "+TableCoordinate.NO_COUNTER+" = 0"+" AND ("+TableCoordinate.ID_EVENTO+" IN (11,21,22) OR "+TableCoordinate.CHIAVE+" LIKE 'consegne_key_uuid')";
            SQLiteDatabase db=this.getReadableDatabase();
            cc = db.rawQuery(query, null);
            cc.moveToNext();

            int numcoord = 0;
            // COUNT never yields NULL, so this guard always passes. 0 remains the fallback.
            if (!cc.isNull(0))
                numcoord = cc.getInt(0);

            cc.close();
            return numcoord;

        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
            return -1;
        }
    }

    public int getNumeroFotoEventi(int tx)
    {
        Cursor cc = null;
        try
        {
            // Only events with id_evento 10 are counted, sharing the tx and no_counter filters of
            // getNumeroConsegne.
            String query="SELECT COUNT(_id) FROM " + TableCoordinate.TABLE_NAME +" WHERE tracker = 0 AND " + TableCoordinate.TX + " = "+ tx + " AND "+TableCoordinate.NO_COUNTER+" = 0"+" AND "+TableCoordinate.ID_EVENTO+" = 10 ";
            SQLiteDatabase db=this.getReadableDatabase();
            cc = db.rawQuery(query, null);
            cc.moveToNext();

            int numcoord = 0;
            if (!cc.isNull(0))
                numcoord = cc.getInt(0);

            cc.close();
            return numcoord;

        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
            return -1;
        }
    }

    public int getConsegneGiornoCommittente(int idCommittente)
    {
        Cursor cc = null;
        try
        {
            String dataOra= new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.getDefault()).format(System.currentTimeMillis());
            // A committente matches only as "#<id>@" inside the committenti text. For example, id
            // 5 matches "...#5@..." but not "#15@", because the '#' must come right before the
            // digits. Midnight comes from the literal 00:00:00 in the pattern, so only today's
            // rows are counted.
            String query="SELECT COUNT(_id) as ID FROM " + TableCoordinate.TABLE_NAME +" WHERE tracker = 0 AND "+TableCoordinate.NO_COUNTER+" = 0 AND "+TableCoordinate.COMMITTENTI+" LIKE '%#"+idCommittente+"@%' AND "+TableCoordinate.DATAORA_INS+" >= '"+dataOra+"' AND ("+TableCoordinate.ID_EVENTO+" IN (11,21,22) OR "+TableCoordinate.CHIAVE+" LIKE 'consegne_key_uuid')";
            SQLiteDatabase db=this.getReadableDatabase();
            cc = db.rawQuery(query, null);
            cc.moveToNext();

            int numcoord = cc.getInt(0);

            cc.close();
            return numcoord;

        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
            return -1;
        }

    }

    public int getConsegneMin(int minuti)
    {
        Cursor cc = null;
        // This int product overflows once minuti exceeds 35791, because 35792*60000 is more than
        // 2^31-1. For example, 15 minutes gives 900000 ms.
        int wait=minuti*60*1000;
        try
        {
            String dataOra= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()-wait);
            // Deliveries are rows with id_evento 11, 21 or 22, or with chiave equal to
            // 'consegne_key_uuid'. The pattern has no wildcards, so LIKE acts as an ASCII
            // case-insensitive equality. The same rule appears in getNumeroConsegne and
            // getConsegneGiornoCommittente and must stay identical in all three.
            String query="SELECT COUNT(_id) FROM " + TableCoordinate.TABLE_NAME +" WHERE tracker = 0 AND "+TableCoordinate.DATAORA_INS+" >= '"+dataOra+"' AND ("+TableCoordinate.ID_EVENTO+" IN (11,21,22) OR "+TableCoordinate.CHIAVE+" LIKE 'consegne_key_uuid')";
            SQLiteDatabase db=this.getReadableDatabase();
            cc = db.rawQuery(query, null);
            cc.moveToNext();

            int numcoord = cc.getInt(0);

            cc.close();
            return numcoord;

        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
            return -1;
        }
    }

    public void resetCounterConsegne()
    {
        try
        {
            SQLiteDatabase db=this.getWritableDatabase();
            ContentValues values=new ContentValues();
            values.put(TableCoordinate.NO_COUNTER, true);//NO_COUNTER
            // After this runs, transmitted rows drop out of every counter that filters on
            // no_counter = 0. Unsent rows keep counting until they are sent and a later reset
            // covers them.
            String where=TableCoordinate.NO_COUNTER + " = 0 AND " + TableCoordinate.TX + " = 1";
            db.update(TableCoordinate.TABLE_NAME, values,where,null);
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
        }
    }

    public int getCountEventiDataora(int idEvento, String dataIniziale, String dataFinale)
    {
        SQLiteDatabase database;
        Cursor cursor=null;
        String query;
        // -1 stays the result if anything throws before the count is read.
        int countEventi=-1;
        try
        {
            database=this.getReadableDatabase();
            query="SELECT COUNT("+TableCoordinate._ID+") as ID FROM "+TableCoordinate.TABLE_NAME+" WHERE "+TableCoordinate.DATAORA_INS+" >= ? AND "+TableCoordinate.DATAORA_INS+" <= ? AND "+TableCoordinate.ID_EVENTO+" = "+idEvento;
            cursor = database.rawQuery(query, new String[]{String.valueOf(dataIniziale), String.valueOf(dataFinale)});
            cursor.moveToNext();
            countEventi = cursor.getInt(0);
            cursor.close();
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
        }
        return countEventi;
    }

    public int getCountEventiFromDate(int idEvento, long millisData)
    {
        SQLiteDatabase database;
        Cursor cursor=null;
        String query;
        int countEventi=-1;
        try
        {
            database=this.getReadableDatabase();
            String DATA= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(millisData);
            // The start bound is inclusive, and there is no upper bound.
            query="SELECT COUNT("+TableCoordinate._ID+") as ID FROM "+TableCoordinate.TABLE_NAME+" WHERE "+TableCoordinate.DATAORA_INS+" >= '"+DATA+"' AND "+TableCoordinate.ID_EVENTO+" = "+idEvento;
            cursor = database.rawQuery(query, null);
            cursor.moveToNext();
            countEventi = cursor.getInt(0);
            cursor.close();
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
        }
        return countEventi;
    }

    public String getOraPrimoEventoFromDate(int idEvento, long millisData)
    {
        SQLiteDatabase database;
        Cursor cursor=null;
        String query;
        // This returns "" when no row matches or on error. Otherwise it returns the earliest
        // dataora_ins at or after millisData.
        String oraPrimoEvento="";
        try
        {
            database=this.getReadableDatabase();
            String DATA= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(millisData);
            // Ordering by the text date gives chronological order because of the fixed-width
            // format.
            query="SELECT "+TableCoordinate.DATAORA_INS+" FROM "+TableCoordinate.TABLE_NAME+" WHERE "+TableCoordinate.DATAORA_INS+" >= '"+DATA+"' AND "+TableCoordinate.ID_EVENTO+" = "+idEvento+" ORDER BY "+TableCoordinate.DATAORA_INS;
            cursor = database.rawQuery(query, null);
            if (cursor!=null)
            {
                if (cursor.moveToNext())
                {
                    oraPrimoEvento = cursor.getString(0);
                    cursor.close();
                }
            }
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
        }
        return oraPrimoEvento;
    }

    /**
     * The photo is stored as a blob next to its dato. This is false only when an exception is
     * thrown.
     */
    public boolean inserisciFoto(String dato, byte[] Blob)
    {
        boolean bOk=false;
        try
        {
            final SQLiteDatabase db = this.getWritableDatabase();
            final ContentValues values = new ContentValues();
            values.put(TableFoto.DATO, dato);
            values.put(TableFoto.FOTO, Blob);
            db.insert(TableFoto.TABLE_NAME, null, values);
            bOk=true;
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context, e);
        }
        return bOk;
    }

    public Cursor getTop100Foto() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Without ORDER BY, SQL does not fix which 100 rows come back.
        Cursor kpi = db.query(TableFoto.TABLE_NAME, TableFoto.COLUMNS, null, null, null, null, null, "100");
        return kpi;
    }

    public Cursor getFotoCliente(String dato) {
        SQLiteDatabase db = this.getReadableDatabase();
        // dato is used as a LIKE pattern, so '%' and '_' inside it act as wildcards, and ASCII
        // letters match case-insensitively.
        Cursor kpi = db.query(TableFoto.TABLE_NAME, TableFoto.COLUMNS, TableFoto.DATO+" like ?", new String[]{String.valueOf(dato)}, null, null, null);
        return kpi;
    }

    public Cursor getFoto()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor kpi = db.query(TableFoto.TABLE_NAME, TableFoto.COLUMNS, null, null, null, null, null);
        return kpi;
    }

    public int getNumeroFoto()
    {
        Cursor cc = null;
        try
        {
            // This returns -1 on error, which callers must tell apart from an empty table.
            SQLiteDatabase db=this.getReadableDatabase();
            cc = db.rawQuery("SELECT COUNT(_id) as ID FROM " + TableFoto.TABLE_NAME , null);
            cc.moveToNext();

            int numcoord = cc.getInt(0);

            cc.close();
            return numcoord;

        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
            return -1;
        }
    }

    public void deleteIndexFoto(long index)
    {
        try
        {
            SQLiteDatabase db=this.getWritableDatabase();
            // index is a numeric row id, so no quoting is needed. A missing id deletes nothing.
            String where=TableFoto._ID + " = " + index;
            db.delete(TableFoto.TABLE_NAME, where, null);
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
        }
    }

    public void deleteAllFoto()
    {
        try
        {
            SQLiteDatabase db=this.getWritableDatabase();
            db.delete(TableFoto.TABLE_NAME, null,null);
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
        }
    }


    public void inserisciRapportino(String dato)
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put(TableRapportini.DATO, dato);
            SQLiteDatabase db = this.getWritableDatabase();
            db.insert(TableRapportini.TABLE_NAME, null, values);
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context, e);
        }
    }

    public Cursor getRapportini()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor kpi = db.query(TableRapportini.TABLE_NAME, TableRapportini.COLUMNS, null, null, null, null, null);
        return kpi;
    }

    public int getNumeroRapportini()
    {
        Cursor cc = null;
        try
        {
            SQLiteDatabase db=this.getReadableDatabase();
            cc = db.rawQuery("SELECT COUNT(_id) as ID FROM " + TableRapportini.TABLE_NAME , null);
            cc.moveToNext();

            int numcoord = cc.getInt(0);

            cc.close();
            return numcoord;

        }
        catch (Exception e)
        {
            // This returns -1 on error without logging.
            return -1;
        }
    }

    public void deleteIndexRapportini(long index)
    {
        try
        {
            SQLiteDatabase db=this.getWritableDatabase();
            String where=TableRapportini._ID + " = " + index;
            db.delete(TableRapportini.TABLE_NAME, where, null);
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context, e);
        }
    }

    public void deleteAllRapportini()
    {
        try
        {
            SQLiteDatabase db=this.getWritableDatabase();
            db.delete(TableRapportini.TABLE_NAME, null,null);
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
        }
    }

    private void alterTableRapportinoOffline_170530(SQLiteDatabase _db)
    {
        try
        {
            // An exception, for example when the column already exists, is logged and swallowed,
            // so the caller's upgrade goes on.
            _db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", TableRapportinoOffline.TABLE_NAME, TableRapportinoOffline.COLORE));
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
        }
    }

    private void alterTableRapportinoOffline_180511(SQLiteDatabase _db)
    {
        try
        {
            // SQLite rejects ADD COLUMN ... NOT NULL unless it has a non-null default, which is
            // why DEFAULT 0 is needed. Existing rows get 0.
            _db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", TableRapportinoOffline.TABLE_NAME, TableRapportinoOffline.ORDINAMENTO));
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
        }
    }


    /**
     * This is only a local copy of one template field. Failures are logged and otherwise ignored.
     */
    void inserisciRapportinoOffline(String id_campo, String id_rapportini_modello, String etichetta, String tipo, String elenco, String valore_default, String colore, int ordinamento)
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put(TableRapportinoOffline.ID_CAMPO, id_campo);
            values.put(TableRapportinoOffline.ID_RAPPORTINI_MODELLO, id_rapportini_modello);
            values.put(TableRapportinoOffline.ETICHETTA, etichetta);
            values.put(TableRapportinoOffline.TIPO, tipo);
            values.put(TableRapportinoOffline.ELENCO, elenco);
            values.put(TableRapportinoOffline.VALORE_DEFAULT, valore_default);
            values.put(TableRapportinoOffline.COLORE, colore);
            values.put(TableRapportinoOffline.ORDINAMENTO, ordinamento);
            SQLiteDatabase db = this.getWritableDatabase();
            db.insert(TableRapportinoOffline.TABLE_NAME, null, values);
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
        }
    }

    public Cursor getRapportinoOffline()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Fields come back in ordinamento order, with id_campo breaking ties. Rows that predate
        // the ordinamento column have 0 and sort first.
        Cursor kpi = db.query(TableRapportinoOffline.TABLE_NAME, TableRapportinoOffline.COLUMNS, null, null, null, null, TableRapportinoOffline.ORDINAMENTO+", "+TableRapportinoOffline.ID_CAMPO);
        return kpi;
    }

    public void deleteAllRapportinoOffline()
    {
        try
        {
            SQLiteDatabase db=this.getWritableDatabase();
            db.delete(TableRapportinoOffline.TABLE_NAME, null,null);
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
        }
    }

    private void creaTableRapportinoTx (SQLiteDatabase _db)
    {
        try
        {
            // MessageFormat treats single quotes as escapes, so any quote added to this pattern
            // must be doubled. Placeholders {0} to {10} map to the eleven arguments in order.
            _db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INT DEFAULT 0,{3} TEXT NULL, {4} INT DEFAULT 0,{5} INT DEFAULT 0, {6} INT DEFAULT 0, {7} TEXT NULL, {8} INT DEFAULT 0, {9} INT DEFAULT 0, {10} INT NULL)", "rapportino_tx", "_id", "id_rapportini_modello", "desc_rapportini_modello", "id_cliente_rap", "id_chiamata", "id_manutenzione_detail", "id_ev_rapp", "id_rapp_server", "timestamp_ins", "id_chiamata_sqlite"));
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
        }
    }

    private void alterTableRapportinoTx_221102(SQLiteDatabase _db)
    {
        try
        {
            // The create statement already includes id_chiamata_sqlite, so this fails on a table
            // built by creaTableRapportinoTx. The exception is caught and logged, and the caller
            // continues.
            _db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NULL", "rapportino_tx", "id_chiamata_sqlite"));
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
        }
    }


    public long inserisciRapportinoTx(int id_rapportini_modello, String desc_rapportini_modello, int id_cliente_rap, int id_chiamata, int id_manutenzione_detail, String id_ev_rapp, int id_rapp_server, int id_chiamata_sqlite)
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put("id_rapportini_modello", id_rapportini_modello);
            values.put("desc_rapportini_modello", desc_rapportini_modello);
            values.put("id_cliente_rap", id_cliente_rap);
            values.put("id_chiamata", id_chiamata);
            values.put("id_manutenzione_detail", id_manutenzione_detail);
            values.put("id_ev_rapp", id_ev_rapp);
            values.put("id_rapp_server", id_rapp_server);
            // This is epoch milliseconds, not the formatted string used elsewhere.
            // getRapportiniTxSingle sorts on it numerically.
            values.put("timestamp_ins", System.currentTimeMillis());
            // -1 means no local call id: stored as NULL
            if (id_chiamata_sqlite==-1)
                values.put("id_chiamata_sqlite", (Integer)null);
            else
                values.put("id_chiamata_sqlite", id_chiamata_sqlite);
            SQLiteDatabase db = this.getWritableDatabase();
            // This returns the new row id, or -1 when the insert fails or throws.
            return db.insert("rapportino_tx", null, values);
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context,e);
            return -1;
        }
    }


    public Cursor getRapportiniTxSingle(int id_cliente_rap, int id_chiamata, int id_manutenzione_detail)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String where= "id_cliente_rap="+id_cliente_rap+" AND id_chiamata="+id_chiamata+" AND id_manutenzione_detail="+id_manutenzione_detail;
        // The newest row comes first, so callers wanting the latest report read only the first
        // row.
        Cursor kpi = db.query("rapportino_tx", TableRapportinoTx.COLUMNS, where, null, null, null, "timestamp_ins DESC");
        return kpi;
    }

    /**
     * Each table is described by a nested interface whose constants feed both the queries and the
     * CREATE statements. Methods returning a Cursor, except getOperatoreByPersonalData, let exceptions
     * propagate. The others pass them to Utils.gestioneEccezioni and signal failure through their
     * return value.
     */


    //tabella ubicazioni
    public interface TableUbicazioni extends BaseColumns {
        // ID ubicazione
        String ID_UBICAZIONE= "id_ubicazione";
        // ragione sociale
        String RAGIONE_SOCIALE = "ragione_sociale";
        // indirizzo
        String INDIRIZZO = "indirizzo";
        // Coordinate
        String COORDINATE = "coordinate";
        //telefono
        String TELEFONO = "telefono";


        //Nome tabella
        String TABLE_NAME = "ubicazioni";
        String[] COLUMNS = {_ID, ID_UBICAZIONE, RAGIONE_SOCIALE, INDIRIZZO, COORDINATE, TELEFONO};
    }


    //tabella rapportino_tx_detail
    public interface TableRapportinoTxDetail extends BaseColumns {
        String ID_RAPPORTINO = "id_rapportino";
        String ID_DETAIL= "id_detail";
        String VALORE = "valore";

        //Nome tabella
        String TABLE_NAME = "rapportino_tx_detail";
        String[] COLUMNS = {_ID, ID_RAPPORTINO, ID_DETAIL, VALORE};
    }

    /**
     * Links every rapportino_tx row whose id_chiamata_sqlite equals the local presenze id to the
     * given database id. Returns true whenever no exception is thrown, also when no row matched.
     */
    public boolean updateRapportiniChiamataSQLite(int idPresenza, int idDB){
        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("id_chiamata", idDB);
           db.update("rapportino_tx", values, "id_chiamata_sqlite = ?", new String[] { String.valueOf(idPresenza) });

            return true;
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
        return false;
    }

    /**
     * Resolves the -1 placeholder in id_chiamata. For each rapportino that only knows its local
     * presenze row through id_chiamata_sqlite, the id_db of that presenze row is copied into
     * id_chiamata. Rows whose presenze row is missing keep -1 and are retried on the next call.
     */
    public boolean updateRapportiniChiamateSQLite(){
        try {
            //tutti gli elementi con valore id_chiamata_sqlite non nullo e id_chiamata = -1
            Cursor rapportini = getReadableDatabase().query(
                    "rapportino_tx",
                    TableRapportinoTx.COLUMNS,
                    "id_chiamata_sqlite IS NOT NULL AND id_chiamata = -1",
                    null,        // selection args
                    null,        // don't group the rows
                    null,        // don't filter by row groups
                    null);       // The sort order

            while (rapportini.moveToNext()) {
                //potrebbero essercene più di uno, considero l'ultimo
                int idChiamataSQLite = rapportini.getInt(rapportini.getColumnIndexOrThrow("id_chiamata_sqlite"));

                // The id comes from an int column, so concatenating it into the selection needs no
                // quoting.
                Cursor presenze = getReadableDatabase().query(
                        "presenze",
                        TablePresenze.COLUMNS,
                        TablePresenze._ID + " = " + idChiamataSQLite,
                        null,        // selection args
                        null,        // don't group the rows
                        null,        // don't filter by row groups
                        null);       // The sort order

                // With no matching presenze row the rapportino is left untouched.
                if (presenze.moveToLast()) {
                    //prendo il valore ID del DB
                    int idChiamataDB = presenze.getInt(presenze.getColumnIndexOrThrow("id_db"));
                    //aggiorno il record nella tabella rapportino_tx
                    updateRapportiniChiamataSQLite(idChiamataSQLite, idChiamataDB);
                }
                presenze.close();
            }
            rapportini.close();

            return true;
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
        return false;
    }

    /**
     * Stores the local presenze id on one rapportino. updateRapportiniChiamateSQLite later turns
     * it into the database id while id_chiamata is still -1.
     */
    public void setRapportiniIdChiamataSQLite(int idRapportino, int idPresenza){
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id_chiamata_sqlite", idPresenza);
            db.update("rapportino_tx", values, TableRapportinoTx._ID + " = ?", new String[] { String.valueOf(idRapportino) });

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    //metodo che ritorna i rapportini Tx associati a una chiamata
    public Cursor getRapportiniTx() {
        // -1 in id_chiamata marks a rapportino not yet tied to a call. Rows with a NULL
        // id_chiamata are also left out, since a comparison with NULL is never true in SQL. The
        // caller owns the returned cursor and must close it.
        Cursor rapportini = getReadableDatabase().query(
                "rapportino_tx",
                TableRapportinoTx.COLUMNS,
                "id_chiamata != -1",
                null,        // selection args
                null,        // don't group the rows
                null,        // don't filter by row groups
                null);       // The sort order
        return rapportini;
    }

    public Cursor getRapportinoById(long idRapportino) {
        Cursor rapportini = getReadableDatabase().query(
                "rapportino_tx",
                TableRapportinoTx.COLUMNS,
                TableRapportinoTx._ID + " = " + idRapportino,
                null,        // selection args
                null,        // don't group the rows
                null,        // don't filter by row groups
                null);       // The sort order
        return rapportini;
    }

    public Cursor getRapportinoManutenzioneById(long idManutenzione) {
        // idManutenzione is matched against id_manutenzione_detail, the column that
        // updateAllunTxRapportiniNoChiamata fills.
        Cursor rapportini = getReadableDatabase().query(
                "rapportino_tx",
                TableRapportinoTx.COLUMNS,
                "id_manutenzione_detail = " + idManutenzione,
                null,        // selection args
                null,        // don't group the rows
                null,        // don't filter by row groups
                null);       // The sort order
        return rapportini;
    }


    /**
     * cancella i rapportini Tx relativi alla manutenzione
     */
    public boolean deleteTableRapportinoManutenzioneTx(long idManutenzione){
        // Each rapportino is removed together with its detail rows through
        // deleteTableRapportinoTx. That method catches its own errors, so one failing delete does
        // not stop the loop. True is returned also when nothing matched.
        try{
            Cursor rapportini = getRapportinoManutenzioneById(idManutenzione);
            while(rapportini.moveToNext()) {
                deleteTableRapportinoTx(rapportini.getInt(rapportini.getColumnIndexOrThrow(TableRapportinoTx._ID)));
            }

            return true;
        }
        catch (Exception ex){
            Utils.gestioneEccezioni(context, ex);

            return false;
        }
    }

    /**
     * Assigns the given call and maintenance detail to every rapportino still marked id_chiamata =
     * -1. Updated rows no longer match the selection, so a second call only touches rapportini
     * created in between.
     */
    public void updateAllunTxRapportiniNoChiamata(int idCHiamataDB, int idManutenzioneDetail) {
        try {
            Cursor rapportini = getReadableDatabase().query(
                    "rapportino_tx",
                    new String[]{TableRapportinoTx._ID},
                    "id_chiamata = -1",
                    null,        // selection args
                    null,        // don't group the rows
                    null,        // don't filter by row groups
                    null);       // The sort order

            String[] idRapportiniAllUnTx;
            // The same two values are put on each pass, so one ContentValues serves every row.
            ContentValues values = new ContentValues();
            while (rapportini.moveToNext()) {
                // Per-row try: a failing update is reported and the loop goes on with the next
                // row.
                try {

                    idRapportiniAllUnTx = new String[]{rapportini.getString(0)};

                    values.put("id_chiamata", idCHiamataDB);
                    values.put("id_manutenzione_detail", idManutenzioneDetail);

                    //aggiorno il record nella tabella rapportino_tx
                    getWritableDatabase().update("rapportino_tx", values, TableRapportinoTx._ID + " = ?", idRapportiniAllUnTx);
                } catch (Exception ex) {
                    Utils.gestioneEccezioni(context, ex);
                }
            }
            rapportini.close();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * cancella i rapportini Tx senza chiamata (id_chiamata = -1)
     */
    public void deleteAllUnTxRapportiniNoChiamata() {
        // A failing row does not stop the others. Each delete also removes that rapportino's
        // detail rows.
        try {
            Cursor rapportini = getReadableDatabase().query(
                    "rapportino_tx",
                    new String[]{TableRapportinoTx._ID},
                    "id_chiamata = -1",
                    null,        // selection args
                    null,        // don't group the rows
                    null,        // don't filter by row groups
                    null);       // The order

            while (rapportini.moveToNext()) {
                try {
                    // Column 0 is the only selected column, _ID; its text form is parsed back to a
                    // long.
                    deleteTableRapportinoTx(Long.parseLong(rapportini.getString(0)));
                } catch (Exception ex) {
                    Utils.gestioneEccezioni(context, ex);
                }
            }
            rapportini.close();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     *
     * @param idRapportinoTx id rapportino Tx da cancellare
     * @return numero di righe cancellate, altrimenti -1 in caso di errore
     */
    public int deleteTableRapportinoTx(long idRapportinoTx) {
        // The result is the sum of both deletes. A rapportino with three detail rows gives 1 + 3 =
        // 4, and an id with neither gives 0.
        int ret = -1;
        try {
            //cancello il rapportino
            ret = getWritableDatabase().delete("rapportino_tx", TableRapportinoTx._ID + " = " + idRapportinoTx, null);
            //cancello i detail
            ret += getWritableDatabase().delete(TableRapportinoTxDetail.TABLE_NAME, TableRapportinoTxDetail.ID_RAPPORTINO + " = " + idRapportinoTx, null);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
            ret = -1;
        }
        return ret;
    }

    /**
     * MessageFormat replaces {0} to {4} with the names below. An apostrophe added to the pattern
     * would be read as MessageFormat quoting and must be doubled.
     */
    private void creaTableRapportinoTxDetail(SQLiteDatabase db) {
        try {
            //creo la query
            String sql = MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "{2} INT DEFAULT 0," +
                            "{3} INT DEFAULT 0," +
                            "{4} TEXT DEFAULT 0 )",
                    TableRapportinoTxDetail.TABLE_NAME,
                    TableRapportinoTxDetail._ID,
                    TableRapportinoTxDetail.ID_RAPPORTINO,
                    TableRapportinoTxDetail.ID_DETAIL,
                    TableRapportinoTxDetail.VALORE);

            //creo la tabella
            db.execSQL(sql);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * Inserisce il rapportinoTxDetail
     */
    public void inserisciRapportinoTxDetail(long rapportinoTxId, String idDetail, String sValore) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            //Valori da inserire
            ContentValues values = new ContentValues();
            values.put(TableRapportinoTxDetail.ID_RAPPORTINO, rapportinoTxId);
            // idDetail arrives as a String. The column's INT affinity stores numeric text as an
            // integer, while other text stays text.
            values.put(TableRapportinoTxDetail.ID_DETAIL, idDetail);
            values.put(TableRapportinoTxDetail.VALORE, sValore);

            //Inserisco il rapportinoTxDetail nel db.
            db.insert(TableRapportinoTxDetail.TABLE_NAME, null, values);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    //metodo che ritorna i rapportinoTxDetail del rapportino Tx
    public Cursor getRapportiniTxDetail(long idRapportinoTx) {
        // The caller owns the returned cursor and must close it.
        return getReadableDatabase().query(
                TableRapportinoTxDetail.TABLE_NAME,
                TableRapportinoTxDetail.COLUMNS,
                TableRapportinoTxDetail.ID_RAPPORTINO + "=" +idRapportinoTx,
                null,        // selection args
                null,        // don't group the rows
                null,        // don't filter by row groups
                null);       // The order
    }

    /**
     * The argument is matched against id_rapportino of the detail table. Only detail rows are
     * deleted; the rapportino_tx row itself stays.
     */
    public void deleteRapportinoTx(long idPresenza) {
        try {
            //cancello rapportino Tx Detail
            getWritableDatabase().delete(TableRapportinoTxDetail.TABLE_NAME, TableRapportinoTxDetail.ID_RAPPORTINO + " = " + idPresenza, null);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    // ************************************************************
    // CENSIMENTO OFFLINE
    //************************************************************

    public interface TableCensimentoOffline extends BaseColumns {
        //Ragione Sociale
        String RAGIONE_SOCIALE = "ragione_sociale";
        // Coordinate
        String COORDINATE = "coordinate";
        //note
        String NOTE = "note";
        //foto in bytes
        String FOTO = "foto";
        //url rapportino
        String URL_RAPPORTINO = "url_rapportino";

        //Nome tabella
        String TABLE_NAME = "censimento_offline";
        String[] COLUMNS = {_ID, RAGIONE_SOCIALE, COORDINATE, NOTE, FOTO, URL_RAPPORTINO};
    }

    /**
     * foto is stored as a BLOB. True means no exception was thrown: SQLiteDatabase.insert reports
     * a failed insert by returning -1, and that result is not read.
     */
    boolean inserisciCensimentoOffline(String ragionesociale, String coordinate, String note, byte[] foto, String urlRapportino){
        try {
            SQLiteDatabase db = getWritableDatabase();

            //Valori da inserire
            ContentValues values = new ContentValues();
            values.put(TableCensimentoOffline.RAGIONE_SOCIALE, ragionesociale);
            values.put(TableCensimentoOffline.COORDINATE, coordinate);
            values.put(TableCensimentoOffline.NOTE, note);
            values.put(TableCensimentoOffline.FOTO, foto);
            values.put(TableCensimentoOffline.URL_RAPPORTINO, urlRapportino);

            //Inserisco il censimento nel db.
            db.insert(TableCensimentoOffline.TABLE_NAME, null, values);

            return true;
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

            return false;
        }
    }

    //metodo che ritorna tutti i censimenti offline
    public Cursor getCensimentoOffline() {

        Cursor c = getReadableDatabase().query(
                TableCensimentoOffline.TABLE_NAME,
                TableCensimentoOffline.COLUMNS,
                null,        // no selection
                null,        // selection args
                null,        // don't group the rows
                null,        // don't filter by row groups
                null);       // The sort order

        return c;
    }

    //metodo che cancella l'item nella tabella censimento_offline
    public int deleteIndexCensimentoOffline(long index) {
        try {

            // Returns the rows deleted: 1 for an existing id, 0 for an unknown one, -1 if an
            // exception was caught.
            return getWritableDatabase().delete(TableCensimentoOffline.TABLE_NAME, TableCensimentoOffline._ID+" = "+index, null);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

            return -1;
        }
    }

    // ****************************************************************
    // UBICAZIONI
    // ****************************************************************

    public void inserisciUbicazione(int idUbicazione, String ragioneSociale, String indirizzo, String coordinate, String telefono) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            //Valori da inserire
            ContentValues values = new ContentValues();
            values.put(TableUbicazioni.ID_UBICAZIONE, idUbicazione);
            values.put(TableUbicazioni.RAGIONE_SOCIALE, ragioneSociale);
            values.put(TableUbicazioni.INDIRIZZO, indirizzo);
            values.put(TableUbicazioni.COORDINATE, coordinate);
            values.put(TableUbicazioni.TELEFONO, telefono);

            //Inserisco la ubicazione nel db.
            db.insert(TableUbicazioni.TABLE_NAME, null, values);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }
    }

    //metodo che ritorna tutte le ubicazioni
    public Cursor getUbicazioni() {
        Cursor c = getReadableDatabase().query(
                TableUbicazioni.TABLE_NAME,
                TableUbicazioni.COLUMNS,
                null,        // no selection
                null,        // selection args
                null,        // don't group the rows
                null,        // don't filter by row groups
                null);       // The sort order

        return c;
    }

    //metodo che prende le ubicazioni filtrate
    public Cursor getUbicazioniFiltro(String filtro) {
        // filtro must not be null, since equals is called on it outside any try. An empty filter
        // becomes %%%%, which matches every non-null ragione_sociale or indirizzo, the same rows a
        // plain % would. SQLite LIKE ignores case for ASCII letters. The caller owns the cursor.
        Cursor c = getReadableDatabase().query(
                TableUbicazioni.TABLE_NAME,
                TableUbicazioni.COLUMNS,
                TableUbicazioni.RAGIONE_SOCIALE + " LIKE '%" + (filtro.equals("") ? "%%" : RV(filtro)) + "%' OR " + TableUbicazioni.INDIRIZZO + " LIKE '%" + (filtro.equals("") ? "%%" : RV(filtro)) + "%'",
                null,        // selection args
                null,        // don't group the rows
                null,        // don't filter by row groups
                null);       // The sort order

        return c;
    }


    public int getNumeroUbicazioni(){

        Cursor c;
        int numero = -1;
        try {
            // COUNT always yields exactly one row, which moveToNext positions on. 0 means an empty
            // table, and -1 is kept for an exception.
            c = getReadableDatabase().rawQuery("SELECT COUNT(_id) as ID FROM ubicazioni", null);
            c.moveToNext();

            numero = c.getInt(0);
            c.close();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
            numero = -1;
        }
        return numero;
    }

    public void deleteAllUbicazioni() {

        try {

            // A null where clause removes every row of ubicazioni.
            getWritableDatabase().delete(TableUbicazioni.TABLE_NAME, null, null);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }
    }

    // ****************************************************************
    // OPERATORI
    // ****************************************************************

    /**
     * Inserisce l'operatore nella relazione operatori
     */
    public void inserisciOperatore(int idOperatore, String nomeOperatore, int mansione) {
        // nome, cognome and data_nascita are not set here and get whatever the column defaults
        // give.
        try {
            SQLiteDatabase db = getWritableDatabase();

            //Valori da inserire
            ContentValues values = new ContentValues();
            values.put(TableOperatori.ID_OPERATORE, idOperatore);
            values.put(TableOperatori.NOME_OPERATORE, nomeOperatore);
            values.put(TableOperatori.MANSIONE_OPERATORE, mansione);

            //Inserisco l'operatore nel db.
            db.insert(TableOperatori.TABLE_NAME, null, values);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }
    }

    public void inserisciOperatore(int idOperatore, String nomeOperatore, int mansione, String nome, String cognome, String dataNascita) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            //Valori da inserire
            ContentValues values = new ContentValues();
            values.put(TableOperatori.ID_OPERATORE, idOperatore);
            values.put(TableOperatori.NOME_OPERATORE, nomeOperatore);
            values.put(TableOperatori.MANSIONE_OPERATORE, mansione);
            values.put(TableOperatori.NOME, nome);
            values.put(TableOperatori.COGNOME, cognome);
            values.put(TableOperatori.DATA_NASCITA, dataNascita);

            //Inserisco l'operatore nel db.
            db.insert(TableOperatori.TABLE_NAME, null, values);

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);
        }
    }

    //metodo che ritorna tutti gli operatori
    public Cursor getOperatori() {
        Cursor c = getReadableDatabase().query(
                TableOperatori.TABLE_NAME,
                TableOperatori.COLUMNS,
                null,        // no selection
                null,        // selection args
                null,        // don't group the rows
                null,        // don't filter by row groups
                null);       // The sort order

        return c;
    }

    //metodo che prende gli operatori filtrati
    public Cursor getOperatoriFiltro(String filtro) {
        // The bound argument keeps quotes in filtro from breaking the SQL, but % and _ typed in
        // filtro still act as LIKE wildcards. Results come sorted by nome_operatore.
        Cursor c = getReadableDatabase().query(
                TableOperatori.TABLE_NAME,
                TableOperatori.COLUMNS,
                TableOperatori.NOME_OPERATORE + " LIKE ?",
                new String[]{"%" + filtro + "%"},        // selection args
                null,        // don't group the rows
                null,        // don't filter by row groups
                TableOperatori.NOME_OPERATORE);       // The sort order

        return c;
    }

    //metodo che torna l'operatore con i detentori nome, cognome e data nascita
    public Cursor getOperatoreByPersonalData(String nome, String cognome, String dataNascita) {
        // Stays null if the query throws, so callers must check for null before using the cursor.
        Cursor c = null;
        try {
            // nome and cognome are partial matches with single quotes doubled to stay inside the
            // SQL literal, while the birth date must match exactly. A null nome or cognome throws
            // inside the try, so null is returned. A null dataNascita becomes the text "null"
            // through String.valueOf and is compared as such.
            c = getReadableDatabase().query(
                    TableOperatori.TABLE_NAME,
                    TableOperatori.COLUMNS,
                    TableOperatori.NOME + " LIKE '%" + nome.replaceAll("'","''") + "%' AND " + TableOperatori.COGNOME + " LIKE '%" + cognome.replaceAll("'","''") + "%' AND " +
                            TableOperatori.DATA_NASCITA + " = ?",
                    new String[]{String.valueOf(dataNascita)},        // selection args
                    null,        // don't group the rows
                    null,        // don't filter by row groups
                    TableOperatori.NOME_OPERATORE);       // The sort order
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }

        return c;
    }


    public int getNumeroOperatori(){

        Cursor c;
        int numero = -1;
        try {
            // As in getNumeroUbicazioni, 0 is an empty table and -1 an error.
            c = getReadableDatabase().rawQuery("SELECT COUNT(_id) as ID FROM operatori", null);
            c.moveToNext();

            numero = c.getInt(0);
            c.close();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
            numero = -1;
        }
        return numero;
    }


    public int deleteAllOperatori() {
        try {
            return getWritableDatabase().delete(TableOperatori.TABLE_NAME, null, null);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }
        return -1;
    }

    //tabella operatori
    /**
     * Tabella operatori.
     */
    public interface TableOperatori extends BaseColumns {
        // id operatore del sistema
        String ID_OPERATORE = "id_operatore";
        // nome dell'operatore
        String NOME_OPERATORE = "nome_operatore";
        // id mansione operatore del sistema
        String MANSIONE_OPERATORE = "mansione_operatore";
        //altri dati dell'operatore
        String NOME = "nome";
        String COGNOME = "cognome";
        String DATA_NASCITA = "data_nascita";

        //Nome tabella
        String TABLE_NAME = "operatori";
        /**
         * Queries that pass COLUMNS get the columns in this order, so reordering the array shifts
         * positional getters in callers. _ID is the "_id" column from BaseColumns.
         */
        String[] COLUMNS = {_ID, ID_OPERATORE, NOME_OPERATORE, MANSIONE_OPERATORE, NOME, COGNOME, DATA_NASCITA};
    }


    //tabella dispositivi
    public interface TableDispositivi extends BaseColumns {
        // id dispositivo del sistema
        String ID_DISPOSITIVO = "id_dispositivo";
        // descrizione del dispositivo
        String DESC_DISPOSITIVO = "desc_dispositivo";
        // codice per esportazione
        /**
         * SQLite matches identifiers case-insensitively, so this column and ESPORTAZIONE_CODICE in
         * TableGeoLoggerMovimenti are the same name in a join and need a table qualifier.
         */
        String ESPORTAZIONE_CODICE = "esportazione_codice";

        //Nome tabella
        String TABLE_NAME = "dispositivi";
        /**
         * getDispositivoByValue reads indexes 1 to 3 in this order, so reordering the array
         * changes what it builds.
         */
        String[] COLUMNS = {_ID, ID_DISPOSITIVO, DESC_DISPOSITIVO, ESPORTAZIONE_CODICE};
    }

    /**
     * All three data columns are NOT NULL, so a null argument to inserisciDispositivo fails the
     * insert. insert signals that with -1 instead of an exception, so it never reaches the catch
     * there.
     */
    private void creaTableDispositivi(SQLiteDatabase db) {
        try {
            //creo la query
            String sql = MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "{2} TEXT NOT NULL," +
                            "{3} TEXT NOT NULL," +
                            "{4} TEXT NOT NULL)",
                    TableDispositivi.TABLE_NAME,
                    TableDispositivi._ID,
                    TableDispositivi.ID_DISPOSITIVO,
                    TableDispositivi.DESC_DISPOSITIVO,
                    TableDispositivi.ESPORTAZIONE_CODICE);

            //creo la tabella
            db.execSQL(sql);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * Inserisce il dispositivo nella relazione dispostivi
     */
    public void inserisciDispositivo(String idDispositivo, String descDispositivo, String esportazioneCodice) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            //Valori da inserire
            ContentValues values = new ContentValues();
            values.put(TableDispositivi.ID_DISPOSITIVO, idDispositivo);
            values.put(TableDispositivi.DESC_DISPOSITIVO, descDispositivo);
            values.put(TableDispositivi.ESPORTAZIONE_CODICE, esportazioneCodice);

            //Inserisco il dispositivo nel db.
            db.insert(TableDispositivi.TABLE_NAME, null, values);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }
    }


    public int getNumeroDispositivi(){

        Cursor c;
        int numero = -1;
        try {
            c = getReadableDatabase().rawQuery("SELECT COUNT(_id) as ID FROM dispositivi", null);
            c.moveToNext();

            numero = c.getInt(0);
            c.close();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
            numero = -1;
        }
        return numero;
    }


    //metodo che ritorna il dispositivo
    public Cursor getDispositivo() {
        Cursor c = getReadableDatabase().query(
                TableDispositivi.TABLE_NAME,
                TableDispositivi.COLUMNS,
                null,        // no selection
                null,        // selection args
                null,        // don't group the rows
                null,        // don't filter by row groups
                null);       // The sort order

        return c;
    }


    //metodo che ritorna i dispositivi filtrati per codice, descrizione o codice di esportazione
    public Cursor getDispositivoByFiltro(String filtro) {

        // The filter is wrapped in % once here. The description clause adds another % on each
        // side, which matches the same rows, since consecutive % behave like one.
        filtro = "%" + RV(filtro) + "%";
        Cursor c = getReadableDatabase().query(
                TableDispositivi.TABLE_NAME,
                TableDispositivi.COLUMNS,
                TableDispositivi.ID_DISPOSITIVO + " LIKE '" + filtro + "' OR " + TableDispositivi.DESC_DISPOSITIVO + " LIKE '%" + filtro + "%'  OR " + TableDispositivi.ESPORTAZIONE_CODICE + "  LIKE '" + filtro + "' ",
                null,        // selection args
                null,        // don't group the rows
                null,        // don't filter by row groups
                null);       // The sort order

        return c;
    }


    /**
     * Torna il dispositivo che ha come codice identificativo, descrizione o codice di esportazione il valore dato;
     * se non lo trova torna null
     */
    public Dispositivo getDispositivoByValue(String valore) {

        Dispositivo dispositivo = null;

        try {
            // Exact match against any of the three columns.
            Cursor c = getReadableDatabase().query(
                    TableDispositivi.TABLE_NAME,
                    TableDispositivi.COLUMNS,
                    TableDispositivi.ID_DISPOSITIVO + " = '" + RV(valore) + "' OR " +
                            TableDispositivi.DESC_DISPOSITIVO + " = '" + RV(valore) + "' OR " +
                            TableDispositivi.ESPORTAZIONE_CODICE + " = '" + RV(valore) + "'", // where
                    null,
                    null,
                    null,
                    null);

            //torno il risultato
            while (c.moveToNext()) {
                // If several rows match, each overwrites the previous one and the last row read
                // wins. null remains when nothing matches or an exception is caught.
                dispositivo= new Dispositivo(c.getString(1),
                        c.getString(2),
                        c.getString(3));
            }
            c.close();

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }
        return dispositivo;
    }

    public int deleteAllDispositivi() {

        try {
            //cancello la tabella
            return getWritableDatabase().delete(TableDispositivi.TABLE_NAME, null, null);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }
        return -1;
    }

    /**
     * Link table between id_cliente and id_rapportino_modello, read by
     * getRapportiniOfflineByCliente through a join on RapportiniOffline.ID.
     */
    private void creaTableClientiRapportinoModello(SQLiteDatabase db) {
        try {
            //creo la query
            String sql = MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "{2} INTEGER NOT NULL," +
                            "{3} INTEGER NOT NULL)",
                    "clienti_rapportino_modello",
                    "_id",
                    "id_cliente",
                    "id_rapportino_modello");

            //creo la tabella
            db.execSQL(sql);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }
    }

    /**
     * Inserisce la relazione clienti-rapportino modello
     */
    public void inserisciClientiRapportinoModello(Integer idCliente, Integer idRapportinoModello) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            //Valori da inserire
            ContentValues values = new ContentValues();
            values.put("id_cliente", idCliente);
            values.put("id_rapportino_modello", idRapportinoModello);

            //Inserisco la relazione nel db.
            db.insert("clienti_rapportino_modello", null, values);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }
    }

    /**
     * metodo che torna i rapportini offline per cliente
     *
     * @param id del cliente
     */
    public ArrayList<Rapportino> getRapportiniOfflineByCliente(Integer id) {
        ArrayList<Rapportino> rapportini = new ArrayList<>();
        try {
            Cursor c;

            // A null id is concatenated as the text null, and id_cliente=null is never true, so
            // the result is empty. Sorting on lower(DESCRIZIONE) makes the order ignore case.
            String sql = "SELECT * FROM RapportiniOffline" +
                    " INNER JOIN clienti_rapportino_modello ON " +
                    "RapportiniOffline.ID=clienti_rapportino_modello.id_rapportino_modello" +
                    " WHERE id_cliente=" + id + " ORDER BY lower(RapportiniOffline.DESCRIZIONE)";
            c = getReadableDatabase().rawQuery(sql, null);

            //torno il risultato
            while (c.moveToNext()) {
                // SELECT * lists RapportiniOffline columns before those of
                // clienti_rapportino_modello, so indexes 1 to 3 are its second to fourth columns.
                rapportini.add(new Rapportino(c.getString(1), c.getString(2), c.getString(3)));
            }
            c.close();


        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }

        // The list is empty both when nothing matches and when an exception was caught.
        return rapportini;
    }


    public void deleteAllClientiRapportinoModello() {
        try {
            getWritableDatabase().delete("clienti_rapportino_modello", null, null);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }
    }

    /**
     * ADD COLUMN fails if the column already exists. The three statements share one try, so if the
     * first fails, for example because sponda_dx is already there, the other two are not run.
     */
    private void alterTablePresenze_170830(SQLiteDatabase db) {
        try {
            String sql = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL",
                    "presenze",
                    "sponda_dx");
            db.execSQL(sql);

            sql = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL",
                    "presenze",
                    "sponda_sx");
            db.execSQL(sql);

            sql = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL",
                    "presenze",
                    "sponda_intervento");
            db.execSQL(sql);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }
    }


    /**
     * SQLite refuses to add a NOT NULL column without a non-null default, so DEFAULT 0 is required
     * here. Existing rows get 0.
     */
    private void alterTablePresenze_180702(SQLiteDatabase db){

        try {
            String sql = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} REAL NOT NULL DEFAULT 0",
                    "presenze",
                    "distanza_indennita");
            db.execSQL(sql);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }
    }

    private void alterTablePresenze_180702_2(SQLiteDatabase db){

        try {
            String sql = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL",
                    "presenze",
                    "nome_file_indennita");
            db.execSQL(sql);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }
    }

    /**
     * Without NOT NULL, existing rows get 0 while later inserts may still store NULL explicitly.
     */
    private void alterTablePresenze_180705(SQLiteDatabase db){

        try {
            String sql = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} REAL DEFAULT 0",
                    "presenze",
                    "importo_indennita");
            db.execSQL(sql);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }
    }

    private void alterTablePresenze_180705_2(SQLiteDatabase db){

        try {
            String sql = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} REAL DEFAULT 0",
                    "presenze",
                    "lavorazione_detail_dimensione_dec");
            db.execSQL(sql);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }
    }

    private void alterTablePresenze_190418(SQLiteDatabase db){

        try {
            String sql = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT DEFAULT 0",
                    "presenze",
                    "odl");
            db.execSQL(sql);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }
    }

    /**
     * BIT is not a SQLite type name, so the column takes NUMERIC affinity. NOT NULL needs the
     * DEFAULT 0, which also fills existing rows.
     */
    private void alterTablePresenze_220218(SQLiteDatabase db){

        try {
            String sql = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} BIT NOT NULL DEFAULT 0",
                    "presenze",
                    "green_pass_checked");
            db.execSQL(sql);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }
    }

    /**
     * The column is nullable with no default, so existing presenze rows read NULL in id_db until
     * updated.
     */
    private void alterTablePresenze_221102(SQLiteDatabase db){

        try {
            String sql = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NULL",
                    "presenze",
                    "id_db");
            db.execSQL(sql);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);

        }
    }

    /**
     * Wraps the app's local SQLite database. Most methods catch exceptions, report them through
     * Utils.gestioneEccezioni and return a sentinel (false, 0, -1 or null) instead of throwing.
     * Methods returning a Cursor leave closing it to the caller.
     */


    /**
     * Tabella lavorazioni.
     */
    public interface TableLavorazioni extends BaseColumns {
        String TABLE_NAME = "lavorazioni";
        String ID_LAVORAZIONE = "id_lavorazione";
        String DESCRIZIONE = "descrizione";
        String CHECK_DEFAULT = "check_default";
        String TIPO = "tipo";

        /**
         * Same positional rule as TableOperatori.COLUMNS.
         */
        String[] COLUMNS = {_ID,
                ID_LAVORAZIONE,
                DESCRIZIONE,
                CHECK_DEFAULT,
                TIPO
        };
    }

    /**
     * Aggiunge la colonna id_chiamata alla tabella Attivita.
     */
    private void alterTableAttivita_221017(SQLiteDatabase db) {
        // ADD COLUMN fails if the column already exists. The exception is reported and swallowed,
        // so the rest of the upgrade still runs.
        try {
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NULL", "Attivita", "id_chiamata"));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Aggiorna l'id del database remoto di una presenza.
     *
     * @return true se e' stata aggiornata esattamente una riga
     */
    public boolean aggiornaIdPresenza(int idPresenza, int idDb) {
        try {
            SQLiteDatabase db;
            ContentValues cv;

            db = this.getWritableDatabase();
            cv = new ContentValues();
            cv.put("id_db", idDb);

            // false when no row has this _id, and also when more than one does. The id is bound as
            // a parameter.
            return db.update("presenze", cv, "_id = ?", new String[]{String.valueOf(idPresenza)}) == 1;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            return false;
        }
    }

    /**
     * Aggiunge la colonna flag_editato alla tabella Attivita.
     */
    private void alterTableAttivita_221026(SQLiteDatabase db) {
        try {
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NULL", "Attivita", "flag_editato"));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Aggiunge la colonna QUANTITA alla tabella RicambiManutenzione.
     */
    private void alterTableRicambiManutenzione_221122(SQLiteDatabase db) {
        try {
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NULL", "RicambiManutenzione",
                    "QUANTITA"));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Aggiunge la colonna IVA alla tabella RicambiManutenzione.
     */
    private void alterTableRicambiManutenzione_231122(SQLiteDatabase db) {
        try {
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NULL", "RicambiManutenzione",
                    "IVA"));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Aggiunge la colonna json alla tabella GenericWs.
     */
    private void alterTableGenericWs(SQLiteDatabase db) {
        try {
            // SQLite only lets ADD COLUMN declare NOT NULL when it also gives a non-null default,
            // so DEFAULT 0 is required here; every existing row gets json = 0.
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} BIT NOT NULL DEFAULT 0", "GenericWs",
                    "json"));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Returns true only when the row was inserted. It is false for an unparsable dataora or for
     * any caught exception. odl and green_pass_checked are not written by this overload.
     */
    public boolean inserisciPresenza(int tipo, String dataora, int id_ubicazione, int id_operatore, int id_lavorazione,
                                   String desc_ubicazione, String desc_operatore, String desc_lavorazione, String coordinate,
                                   boolean inviata, int precisione, int tempo_invalid, int id_lavorazione_detail, String desc_lavorazione_detail,
                                   float lavorazione_detail_dimensione, String id_dispositivo, String note, int tipo_presenza, boolean esporta,
                                   String sponda_dx, String sponda_sx, String sponda_intervento,
                                   float distanza_indennita, String nome_file_indennita, float importo_indennita) {
        boolean inserito = false;
        SQLiteDatabase db;
        ContentValues cv;
        try {
            SimpleDateFormat dateFormat;
            SimpleDateFormat dateFormatDb;

            //formatto la data nel pattern del database sqlite (yyyy-MM-dd HH:mm:ss)
            dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            dateFormatDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = dateFormat.parse(dataora);
            // The day/month/year input is rewritten as year-month-day with fixed-width fields, so
            // text comparisons on dataora (BETWEEN, >=, ORDER BY) match chronological order. An
            // unparsable string throws ParseException, which is caught below, so no row is written
            // and false is returned.
            dataora = dateFormatDb.format(date == null ? "" : date);

            cv = new ContentValues();
            cv.put("tipo", tipo);
            cv.put("dataora", dataora);
            cv.put("id_ubicazione", id_ubicazione);
            cv.put("id_operatore", id_operatore);
            cv.put("id_lavorazione", id_lavorazione);
            cv.put("desc_ubicazione", desc_ubicazione);
            cv.put("desc_operatore", desc_operatore);
            cv.put("desc_lavorazione", desc_lavorazione);
            cv.put("coordinate", coordinate);
            cv.put("inviata", inviata);
            cv.put("precisione", precisione);
            cv.put("tempo_invalid", tempo_invalid);
            cv.put("id_lavorazione_detail", id_lavorazione_detail);
            cv.put("desc_lavorazione_detail", desc_lavorazione_detail);
            cv.put("id_dispositivo", id_dispositivo);
            cv.put("note", note);
            cv.put("tipo_presenza", tipo_presenza);
            cv.put("esporta", esporta);
            cv.put("sponda_dx", sponda_dx);
            cv.put("sponda_sx", sponda_sx);
            cv.put("sponda_intervento", sponda_intervento);
            cv.put("distanza_indennita", distanza_indennita);
            cv.put("nome_file_indennita", nome_file_indennita);
            cv.put("importo_indennita", importo_indennita);
            cv.put("lavorazione_detail_dimensione_dec", lavorazione_detail_dimensione);

            db = this.getWritableDatabase();
            // insert returns the new row id, or -1 on failure.
            if (db.insert("presenze", null, cv) > -1) {
                inserito = true;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return inserito;
    }


    public void inserisciPresenza(int tipo, String dataora, int id_ubicazione, int id_operatore, int id_lavorazione,
                                  String desc_ubicazione, String desc_operatore, String desc_lavorazione, String coordinate,
                                  boolean inviata, int precisione, int tempo_invalid, int id_lavorazione_detail,
                                  String desc_lavorazione_detail, float lavorazione_detail_dimensione, String id_dispositivo, String note,
                                  int tipo_presenza, boolean esporta, String sponda_dx, String sponda_sx, String sponda_intervento) {
        // Supplies 0f, "" and 0f for the indemnity fields. The insert result is discarded, so a
        // failed insert is invisible to the caller.
        inserisciPresenza(tipo, dataora, id_ubicazione, id_operatore, id_lavorazione,
                desc_ubicazione, desc_operatore, desc_lavorazione, coordinate,
                inviata, precisione, tempo_invalid, id_lavorazione_detail,
                desc_lavorazione_detail, lavorazione_detail_dimensione, id_dispositivo, note,
                tipo_presenza, esporta, sponda_dx, sponda_sx, sponda_intervento,
                0f, "", 0f);
    }


    /**
     * Returns the new row id, -1 when SQLite rejects the insert, and 0 when an exception is
     * caught. Callers must treat both 0 and -1 as "not inserted". Unlike the other overloads, this
     * one also writes odl and green_pass_checked.
     */
    public long inserisciPresenza(Presenza presenza) {
        long id = 0;
        SQLiteDatabase db;
        ContentValues cv;
        try {
            SimpleDateFormat dateFormat;
            SimpleDateFormat dateFormatDb;

            //formatto la data nel pattern del database sqlite (yyyy-MM-dd HH:mm:ss)
            dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            dateFormatDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = dateFormat.parse(presenza.DATAORA);
            // This overwrites DATAORA on the caller's object, so after the call it holds the
            // database format (yyyy-MM-dd HH:mm:ss), not the dd/MM/yyyy HH:mm:ss it came in with.
            presenza.DATAORA = dateFormatDb.format(date == null ? "" : date);

            cv = new ContentValues();
            cv.put("tipo", presenza.TIPO);
            cv.put("dataora", presenza.DATAORA);
            cv.put("id_ubicazione", presenza.ID_UBICAZIONE);
            cv.put("id_operatore", presenza.ID_OPERATORE);
            cv.put("id_lavorazione", presenza.ID_LAVORAZIONE);
            cv.put("desc_ubicazione", presenza.DESC_UBICAZIONE);
            cv.put("desc_operatore", presenza.DESC_OPERATORE);
            cv.put("desc_lavorazione", presenza.DESC_LAVORAZIONE);
            cv.put("coordinate", presenza.COORDINATE);
            cv.put("inviata", presenza.INVIATA);
            cv.put("precisione", presenza.PRECISIONE);
            cv.put("tempo_invalid", presenza.TEMPO_INVALID);
            cv.put("id_lavorazione_detail", presenza.ID_LAVORAZIONE_DETAIL);
            cv.put("desc_lavorazione_detail", presenza.DESC_LAVORAZIONE_DETAIL);
            cv.put("lavorazione_detail_dimensione_dec", presenza.LAVORAZIONE_DETAIL_DIMENSIONE);
            cv.put("id_dispositivo", presenza.ID_DISPOSITIVO);
            cv.put("note", presenza.NOTE);
            cv.put("tipo_presenza", presenza.TIPO_PRESENZA);
            cv.put("esporta", presenza.ESPORTA);
            cv.put("sponda_dx", presenza.SPONDA_DX);
            cv.put("sponda_sx", presenza.SPONDA_SX);
            cv.put("sponda_intervento", presenza.SPONDA_INTERVENTO);
            cv.put("distanza_indennita", presenza.DISTANZA_INDENNITA);
            cv.put("nome_file_indennita", presenza.NOME_FILE_INDENNITA);
            cv.put("importo_indennita", presenza.IMPORTO_INDENNITA);
            cv.put("odl", presenza.ODL);
            cv.put("green_pass_checked", presenza.GREEN_PASS_CHECKED);

            db = this.getWritableDatabase();
            id = db.insert("presenze", null, cv);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            id = 0;
        }
        return id;
    }


    /*****
     * Segna la presenza come inviata.
     */
    public void setPresenzaInviata(int idPresenza) {
        SQLiteDatabase db;
        ContentValues cv;
        try {
            cv = new ContentValues();
            // Marks the row as sent, so it no longer matches the inviata = 0 queries.
            cv.put("inviata", "1");
            db = this.getWritableDatabase();
            db.update("presenze", cv, "_id = " + idPresenza, null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /*****
     * Numero di presenze da inviare al server.
     *
     * @return il numero di presenze da inviare (eventuali errori ritorna -1)
     */
    public int getPresenzeNonInviateNum() {
        int numero = -1;
        try {
            SQLiteDatabase db;
            Cursor c;

            db = this.getReadableDatabase();
            // COUNT always returns one row, so -1 is returned only when an exception is caught.
            c = db.rawQuery("SELECT COUNT(_id) as ID FROM presenze WHERE inviata = 0 ", null);

            if (c.moveToNext()) {
                numero = c.getInt(0);
            }

            c.close();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return numero;
    }

    /****
     * Elenco presenze da inviare al server.
     *
     * @return la lista della presenze da inviare
     */
    public Cursor getPresenzeNonInviate() {
        SQLiteDatabase db;
        Cursor cu;

        db = this.getReadableDatabase();

        // inviate = false = 0
        cu = db.query("presenze", TablePresenze.COLUMNS,
                "inviata = 0 ", null, null, null,
                "dataora ASC");

        return cu;
    }

    /***
     * Elenco presenze.
     *
     * @return elenco delle presenze
     */
    public Cursor getPresenze() {
        SQLiteDatabase db;
        Cursor cu;

        db = this.getReadableDatabase();

        // No filter or order, so row order is whatever SQLite returns. The caller must close the
        // cursor.
        cu = db.query("presenze", TablePresenze.COLUMNS,
                null, null, null, null, null);

        return cu;
    }


    /***
     * Elenco presenze comprese da dataOra -> dataOra(s)
     *
     * @param dataOraInizio data e ora iniziali (dd/MM/yyyy HH:mm:ss)
     * @param dataOraFine   data e ora finali (dd/MM/yyyy HH:mm:ss)
     * @return le presenze nell'intervallo, null se le date non sono valide
     */
    public Cursor getPresenzeDataOra(String dataOraInizio, String dataOraFine) {
        // Returns null when either date cannot be parsed. Only ParseException is caught, so
        // database errors reach the caller. A non-null cursor must be closed by the caller.
        Cursor cu = null;
        try {
            SQLiteDatabase db;
            SimpleDateFormat dateFormat;
            SimpleDateFormat dateFormatDb;
            Date date1;
            Date date2;
            String appInizio;
            String appFine;

            //formatto la data nel pattern del database sqlite (yyyy-MM-dd HH:mm:ss)
            dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            dateFormatDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            date1 = dateFormat.parse(dataOraInizio);
            date2 = dateFormat.parse(dataOraFine);

            //solo se entrambe le date sono valide
            if (date1 != null && date2 != null) {
                appInizio = dateFormatDb.format(date1);
                appFine = dateFormatDb.format(date2);

                db = this.getReadableDatabase();
                cu = db.query("presenze", TablePresenze.COLUMNS,
                        "dataora BETWEEN \"" + appInizio + "\" AND \"" + appFine + "\"", null, null, null, null);
            }
        } catch (ParseException e) {
            Utils.gestioneEccezioni(context, e);
        }
        return cu;
    }


    /*****
     * Ritorna true se per questo operatore ha già fatto un uscita mensa oggi
     */
    public boolean getIndennitaMensaGiorno(int id_operatore) {
        boolean exist = false;

        try {
            SQLiteDatabase db;
            Cursor c;
            SimpleDateFormat dateFormat;
            SimpleDateFormat dateFormatDb;
            String query;

            // The digits in these patterns are literals, so the two strings are today's date at
            // 00:00:00 and at 23:59:59. Together they bound the current calendar day in the
            // database format.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.getDefault());
            dateFormatDb = new SimpleDateFormat("yyyy-MM-dd 23:59:59", Locale.getDefault());
            query = "SELECT COUNT(_id) as ID FROM presenze WHERE dataora BETWEEN \"" +
                    dateFormat.format(System.currentTimeMillis()) + "\" AND \"" +
                    dateFormatDb.format(System.currentTimeMillis()) + "\"" +
                    " AND id_operatore=" + id_operatore +
                    " AND (tipo = 6 OR tipo = 7)";

            db = this.getReadableDatabase();
            c = db.rawQuery(query, null);
            // COUNT always yields exactly one row, so this move always succeeds.
            c.moveToNext();
            int numero = c.getInt(0);

            if (numero > 0) {
                exist = true;
            }

            c.close();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return exist;
    }

    /**
     * Ritorna true se esiste una presenza con green pass verificato nelle ultime ore indicate.
     */
    public boolean isLastPresenzaEntroOre(int operatore, int ubicazione, String id_dispositivo, int ore) {
        try {

            // ottengo la data e l'ora corrente
            Calendar cal = Calendar.getInstance();
            Date date2 = cal.getTime();

            // sottraggo le ore indicate
            cal.add(Calendar.HOUR, -ore);
            Date date1 = cal.getTime();

            // formato data per il database
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String strDate1 = simpleDateFormat.format(date1);
            String strDate2 = simpleDateFormat.format(date2);

            // controllo se esiste presenza con green pass nelle ultime ore
            try (Cursor cursor = this.getReadableDatabase().query(
                    "presenze", TablePresenze.COLUMNS,
                    "id_operatore=" + operatore
                            + " AND id_ubicazione=" + ubicazione
                            + " AND id_dispositivo=?"
                            + " AND green_pass_checked=1"
                            + " AND dataora BETWEEN '" + strDate1 + "' AND '" + strDate2 + "'",
                    new String[]{String.valueOf(id_dispositivo)}, null, null, "_id DESC")) {
                // true when at least one matching row exists. The try-with-resources also closes
                // the cursor on exceptions.
                boolean result = cursor.moveToNext();
                cursor.close();
                return result;
            }

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            return false;
        }
    }

    /*****
     * Ritorna l'ultima presenza dell'operatore nel cantiere dal dispositivo indicato
     */
    public Cursor getLastPresenza(int id_operatore, int id_ubicazione, String id_dispositivo) {
        // Rows are sorted by _id descending, so the first row is the most recently inserted one,
        // not necessarily the one with the latest dataora. The cursor is null on error; otherwise
        // the caller must close it.
        Cursor cursor = null;
        try {
            SQLiteDatabase db;

            db = this.getReadableDatabase();

            cursor = db.query("presenze", TablePresenze.COLUMNS,
                    "id_operatore=" + id_operatore +
                            " AND id_ubicazione=" + id_ubicazione +
                            " AND id_dispositivo=?", new String[]{String.valueOf(id_dispositivo)}, null, null,
                    "_id DESC");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            cursor = null;
        }
        return cursor;
    }

    /*****
     * Ritorna l'ultima presenza dell'operatore nel cantiere
     */
    public Cursor getLastPresenza(int id_operatore, int id_ubicazione) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db;

            db = this.getReadableDatabase();

            cursor = db.query("presenze", TablePresenze.COLUMNS,
                    "id_operatore=" + id_operatore +
                            " AND id_ubicazione=" + id_ubicazione, null, null, null,
                    "_id DESC");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            cursor = null;
        }
        return cursor;
    }

    /**
     * Ritorna l'ultima presenza (entrata o uscita) dell'operatore
     */
    public Cursor getLastPresenzaOp(int id_operatore) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db;

            db = this.getReadableDatabase();

            // Only tipo 1 and 2 are considered, newest _id first.
            cursor = db.query("presenze", TablePresenze.COLUMNS,
                    "id_operatore=" + id_operatore
                            + " AND tipo IN (1,2)", null, null, null,
                    "_id DESC");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            cursor = null;
        }

        return cursor;
    }

    /**
     * Ritorna l'ultima presenza di tipo entrata dell'operatore
     */
    public Cursor getLastEntrata(int id_operatore) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db;

            db = this.getReadableDatabase();

            // Only tipo 1 is considered, newest _id first.
            cursor = db.query("presenze", TablePresenze.COLUMNS,
                    "id_operatore=" + id_operatore
                            + " AND tipo = 1", null, null, null,
                    "_id DESC");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            cursor = null;
        }

        return cursor;
    }


    /**
     * Returns true when a record of the same operator, location and tipo exists at or after
     * dataora, meaning the new one would be a duplicate. It returns false when dataora cannot be
     * parsed. Only ParseException is caught; other exceptions reach the caller.
     */
    public boolean testPresenzeDoppie(int id_operatore, int id_ubicazione, int tipo, String dataora) {
        boolean notExist = false;
        try {
            SQLiteDatabase db;
            SimpleDateFormat dateFormat;
            SimpleDateFormat dateFormatDb;
            Cursor cu;
            Date date;

            //formatto la data nel pattern del database sqlite (yyyy-MM-dd HH:mm:ss)
            dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            dateFormatDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            date = dateFormat.parse(dataora);

            if (date != null) {
                dataora = dateFormatDb.format(date);

                db = this.getReadableDatabase();

                cu = db.query("presenze", TablePresenze.COLUMNS,
                        "dataora >= \"" + dataora + "\""
                                + " AND id_operatore=" + id_operatore
                                + " AND id_ubicazione=" + id_ubicazione
                                + " AND tipo=" + tipo, null, null, null, null);

                // true means a matching record was found, despite the variable name.
                notExist = cu.moveToNext();

                cu.close();
            }
        } catch (ParseException e) {
            Utils.gestioneEccezioni(context, e);
        }


        return notExist;
    }


    public boolean testOperatore(int id_operatore) {
        boolean operatore = false;

        try {
            SQLiteDatabase db;
            Cursor cu;

            db = this.getReadableDatabase();

            // true as soon as one row with this id_operatore exists.
            cu = db.query(TableOperatori.TABLE_NAME, TableOperatori.COLUMNS,
                    TableOperatori.ID_OPERATORE + " = " + id_operatore, null,
                    null, null, null);

            operatore = cu.moveToNext();

            cu.close();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return operatore;
    }

    /**
     * Returns -1 when the operator is missing or any error occurs. With no row, getInt throws and
     * lands in the catch. The error is not passed to Utils.gestioneEccezioni.
     */
    public int getMansioneOperatore(int id_operatore) {
        int mansione;
        try {
            SQLiteDatabase db;
            Cursor cu;

            db = this.getReadableDatabase();

            cu = db.query(TableOperatori.TABLE_NAME, new String[]{TableOperatori.MANSIONE_OPERATORE},
                    TableOperatori.ID_OPERATORE + " = " + id_operatore, null,
                    null, null, null);

            cu.moveToNext();
            mansione = cu.getInt(0);
            cu.close();
        } catch (Exception e) {
            mansione = -1;
        }

        return mansione;
    }

    /**
     * Inserisce una lavorazione.
     *
     * @param id_lavorazione - identificativo della lavorazione
     * @param descrizione    della lavorazione
     */
    public void inserisciLavorazione(int id_lavorazione, String descrizione, boolean check_default, int tipo) {
        try {
            SQLiteDatabase db;
            ContentValues cv;

            cv = new ContentValues();
            cv.put(TableLavorazioni.ID_LAVORAZIONE, id_lavorazione);
            cv.put(TableLavorazioni.DESCRIZIONE, descrizione);
            cv.put(TableLavorazioni.CHECK_DEFAULT, check_default);
            cv.put(TableLavorazioni.TIPO, tipo);

            db = this.getWritableDatabase();
            // The insert result is not checked, so a rejected row is silently dropped.
            db.insert(TableLavorazioni.TABLE_NAME, null, cv);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /***
     * Elenco delle lavorazioni (descrizioni) in ordine alfabetico.
     *
     * @return elenco delle lavorazioni
     */
    public Cursor getDescrizioni() {
        SQLiteDatabase db;
        Cursor cu;

        db = this.getReadableDatabase();

        // TIPO partitions the lavorazioni table. 1 is read here, 0 by getLavorazioni and
        // getNumeroLavorazioni, and 2 by getRiferimenti.
        cu = db.query(TableLavorazioni.TABLE_NAME, TableLavorazioni.COLUMNS,
                TableLavorazioni.TIPO + " = 1 ", null, null, null,
                "lower(" + TableLavorazioni.DESCRIZIONE + ")");

        return cu;
    }

    /***
     * Elenco della lavorazioni in ordine alfabetico.
     */
    public Cursor getLavorazioni() {
        SQLiteDatabase db;
        Cursor cu;

        db = this.getReadableDatabase();

        cu = db.query(TableLavorazioni.TABLE_NAME, TableLavorazioni.COLUMNS,
                TableLavorazioni.TIPO + " = 0 ", null, null, null,
                "lower(" + TableLavorazioni.DESCRIZIONE + ")");

        return cu;
    }

    /**
     * Lavorazioni filtrate per descrizione
     */
    public Cursor getLavorazioni(String descrizione) {
        SQLiteDatabase db;
        Cursor cu;

        // Spaces become wildcards, so "ab cd" turns into "%ab%cd%": the words must appear in this
        // order but may have anything between them. A null descrizione throws NullPointerException
        // to the caller.
        descrizione = "%" + descrizione.replace(" ", "%") + "%";
        db = this.getReadableDatabase();

        cu = db.query(TableLavorazioni.TABLE_NAME, TableLavorazioni.COLUMNS,
                TableLavorazioni.TIPO + " = 0 " +
                        " AND " + TableLavorazioni.DESCRIZIONE + " LIKE ? ", new String[]{descrizione}, null, null,
                "lower(" + TableLavorazioni.DESCRIZIONE + ")");

        return cu;
    }


    public Cursor getLavorazioniMansione(int mansione, String descrizione) {
        String query;
        SQLiteDatabase db;

        descrizione = "%" + descrizione.replace(" ", "%") + "%";

        // SELECT * over a join returns the columns of both tables, so both contribute an
        // id_lavorazione column.
        query = "SELECT * FROM lavorazioni" +
                " INNER JOIN lavorazioni_mansioni" +
                " ON lavorazioni.id_lavorazione=lavorazioni_mansioni.id_lavorazione" +
                " WHERE id_mansione=" + mansione + " AND " +
                "descrizione LIKE ? " +
                " ORDER BY lower(descrizione)";

        db = this.getReadableDatabase();

        return db.rawQuery(query, new String[]{descrizione});
    }


    public Cursor getLavorazioniUbicazione(int ubicazione, String descrizione) {
        String query;
        SQLiteDatabase db;

        // Same wildcard rule as getLavorazioni(String): "ab cd" becomes "%ab%cd%".
        descrizione = "%" + descrizione.replace(" ", "%") + "%";

        query = "SELECT * FROM lavorazioni" +
                " INNER JOIN lavorazioni_ubicazioni" +
                " ON lavorazioni.id_lavorazione=lavorazioni_ubicazioni.id_lavorazione" +
                " WHERE id_cliente=" + ubicazione + " AND " +
                "descrizione LIKE ? " +
                " ORDER BY lower(descrizione)";

        db = this.getReadableDatabase();

        return db.rawQuery(query, new String[]{descrizione});
    }

    /**
     * Ritorna la lista dei riferimenti in ordine alfabetico
     *
     * @return Cursor con i riferimenti
     */
    public Cursor getRiferimenti(String filtro_descrizione) {
        SQLiteDatabase db;
        Cursor cu;

        db = this.getReadableDatabase();

        // Unlike the other description filters, spaces are not turned into wildcards here. The
        // sort key is the raw description with no lower(), so with the default binary collation
        // every upper-case initial sorts before any lower-case one.
        cu = db.query(TableLavorazioni.TABLE_NAME, TableLavorazioni.COLUMNS,
                TableLavorazioni.TIPO + " = 2 AND " +
                        TableLavorazioni.DESCRIZIONE + " LIKE ?", new String[]{"%" + filtro_descrizione + "%"}, null, null,
                TableLavorazioni.DESCRIZIONE);

        return cu;
    }

    /**
     * Conta del numero delle lavorazioni.
     *
     * @return il numero di lavorazioni salvate (eventuali errori ritorna -1)
     */
    public int getNumeroLavorazioni() {
        int numero;
        try {
            SQLiteDatabase db;
            Cursor c;

            db = this.getReadableDatabase();
            // Counts only TIPO 0 rows, not the whole table.
            c = db.rawQuery("SELECT COUNT(" + TableLavorazioni._ID + ") as ID FROM " +
                    TableLavorazioni.TABLE_NAME + " WHERE " +
                    TableLavorazioni.TIPO + " = 0 ", null);

            c.moveToNext();
            numero = c.getInt(0);

            c.close();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            numero = -1;
        }


        return numero;
    }


    /*****
     * Cancella tutte le lavorazioni
     * @return il numero di righe cancellate (eventuali errori ritorna -1)
     */
    public int deleteAllLavorazioni() {
        int cancellati;
        try {
            SQLiteDatabase db;
            db = this.getWritableDatabase();
            // A null where clause deletes every row, whatever its TIPO, and delete returns how
            // many rows were removed.
            cancellati = db.delete(TableLavorazioni.TABLE_NAME, null, null);

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            cancellati = -1;
        }

        return cancellati;
    }

    /**
     * Elimina la tabella lavorazioni_detail.
     */
    private void deleteTableLavorazioneDetail_181208(SQLiteDatabase db) {
        // Must run before creaTableLavorazioneDetail_181208, because that CREATE TABLE has no IF
        // NOT EXISTS and fails if the table is still there.
        try {
            db.execSQL("DROP TABLE IF EXISTS lavorazioni_detail");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }


    /**
     * Crea la tabella lavorazioni_detail.
     */
    private void creaTableLavorazioneDetail_181208(SQLiteDatabase db) {
        try {
            // Argument positions follow the placeholders: {5} is dimensione_default, {6}
            // dimensione_max and {7} dimensione_min. The column order is not the order used by
            // inserisciLavorazioneDetail.
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ("
                            + "{1} INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "{2} INTEGER NOT NULL,"
                            + "{3} INTEGER NOT NULL,"
                            + "{4} TEXT NOT NULL,"
                            + "{5} REAL NOT NULL,"
                            + "{6} REAL NOT NULL,"
                            + "{7} REAL NOT NULL,"
                            + "{8} TEXT NOT NULL"
                            + ")",
                    "lavorazioni_detail",
                    "_id",
                    "id",
                    "id_lavorazione",
                    "descrizione",
                    "dimensione_default",
                    "dimensione_max",
                    "dimensione_min",
                    "dimensione_unita_misura"));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }


    public boolean inserisciLavorazioneDetail(int id, int idlavorazione,
                                              String descrizione,
                                              float defaultDimensione,
                                              float dimensioneMin,
                                              float dimensioneMax,
                                              String um) {
        boolean inserito = false;

        try {
            SQLiteDatabase db;
            ContentValues cv;

            cv = new ContentValues();
            cv.put("id", id);
            cv.put("id_lavorazione", idlavorazione);
            cv.put("descrizione", descrizione);
            cv.put("dimensione_default", defaultDimensione);
            cv.put("dimensione_min", dimensioneMin);
            cv.put("dimensione_max", dimensioneMax);
            cv.put("dimensione_unita_misura", um);

            db = this.getWritableDatabase();
            // insert returns -1 on failure, so any id >= 0 means the row was written.
            if (db.insert("lavorazioni_detail", null, cv) >= 0) {
                inserito = true;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return inserito;
    }

    /**
     * ID ("id") is the key carried with the row, separate from the local _id.
     * lavorazioni_dispositivi.id_lavorazione_detail joins on ID, not _ID.
     */
    public interface TableLavorazioniDetail extends BaseColumns {
        public static final String TABLE_NAME = "lavorazioni_detail";
        public static final String ID = "id";
        public static final String ID_LAVORAZIONE = "id_lavorazione";
        public static final String DESCRIZIONE = "descrizione";
        public static final String DIMENSIONE_DEFAULT = "dimensione_default";
        public static final String DIMENSIONE_MIN = "dimensione_min";
        public static final String DIMENSIONE_MAX = "dimensione_max";
        public static final String DIMENSIONE_UNITA_MISURA = "dimensione_unita_misura";

        /**
         * The order here fixes the cursor column indexes for every query using COLUMNS.
         * getLavorazioniDetailDispositivi adds one more column right after the last entry, so
         * appending here moves that column's index.
         */
        public static final String[] COLUMNS = new String[] { _ID,
                TableLavorazioniDetail.ID, TableLavorazioniDetail.ID_LAVORAZIONE,
                TableLavorazioniDetail.DESCRIZIONE,
                TableLavorazioniDetail.DIMENSIONE_DEFAULT,
                TableLavorazioniDetail.DIMENSIONE_MIN,
                TableLavorazioniDetail.DIMENSIONE_MAX,
                TableLavorazioniDetail.DIMENSIONE_UNITA_MISURA };
    }

    public Cursor getLavorazioniDetail(int idLavorazione) {
        // Sorting on lower(descrizione) orders without regard to case. SQLite's default comparison
        // would put every uppercase initial before any lowercase one.
        return getReadableDatabase().query(TableLavorazioniDetail.TABLE_NAME, TableLavorazioniDetail.COLUMNS, TableLavorazioniDetail.ID_LAVORAZIONE + " = " + idLavorazione, null, null, null, "lower(" + TableLavorazioniDetail.DESCRIZIONE + ")");
    }

    public int getNumeroLavorazioniDetail(int idLavorazione) {
        // -1 is returned only when the query throws, so a caller can tell a failure apart from a
        // lavorazione with 0 detail rows.
        int numeroLavorazioniDetail = -1;
        try {
            Cursor result = getReadableDatabase().rawQuery("SELECT COUNT(" + TableLavorazioniDetail._ID + ") as ID FROM " + TableLavorazioniDetail.TABLE_NAME + " WHERE " + TableLavorazioniDetail.ID_LAVORAZIONE + " = " + idLavorazione, null);
            // COUNT always yields exactly one row, so one moveToNext positions on it and column 0
            // holds the count. The ID alias is never read.
            result.moveToNext();
            numeroLavorazioniDetail = result.getInt(0);
            result.close();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
        return numeroLavorazioniDetail;
    }

    /**
     * A null where clause deletes every row, and the count of deleted rows is returned. -1 means
     * the delete threw.
     */
    public int deleteLavorazioniDetail() {
        int result = 0;
        try {
            result = getWritableDatabase().delete(TableLavorazioniDetail.TABLE_NAME, null, null);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
            result = -1;
        }
        return result;
    }

    public void inserisciLavorazioniMansioni(int id, int idLavorazione, int idMansione) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", id);
            cv.put("id_lavorazione", idLavorazione);
            cv.put("id_mansione", idMansione);
            getWritableDatabase().insert("lavorazioni_mansioni", null, cv);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    public int deleteLavorazioniMansioni() {
        try {
            return getWritableDatabase().delete("lavorazioni_mansioni",
                    null, null);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
            return -1;
        }
    }

    /**
     * All three data columns are NOT NULL, so every insert must supply id, id_lavorazione and
     * id_cliente. inserisciLavorazioniUbicazioni always sets all three. _id is assigned by SQLite.
     */
    private void creaTableLavorazioniUbicazioni(SQLiteDatabase db) {
        try {
            // MessageFormat substitutes {0} to {4} in order: table name, then _id, id,
            // id_lavorazione, id_cliente. A single quote in the pattern would be taken as
            // MessageFormat quoting, not as SQL.
            db.execSQL(MessageFormat
                    .format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INT NOT NULL,{3} INT NOT NULL,{4} INT NOT NULL)",
                            "lavorazioni_ubicazioni",
                            "_id",
                            "id",
                            "id_lavorazione",
                            "id_cliente"));
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    public void inserisciLavorazioniUbicazioni(int id, int idLavorazione,
                                               int idCliente) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", id);
            cv.put("id_lavorazione", idLavorazione);
            cv.put("id_cliente", idCliente);
            getWritableDatabase().insert("lavorazioni_ubicazioni", null, cv);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * Returns -1 on failure without passing the exception to Utils.gestioneEccezioni, unlike
     * deleteLavorazioniMansioni.
     */
    public int deleteLavorazioniUbicazioni() {
        try {
            return getWritableDatabase().delete("lavorazioni_ubicazioni", null, null);
        } catch (Exception ex) {
            return -1;
        }
    }

    boolean inserisciLavorazioniDispositivi(int id, int idLavorazioneDetail, String idDispositivo, int attivitaVelMax) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", id);
            cv.put("id_lavorazione_detail", idLavorazioneDetail);
            cv.put("id_dispositivo", idDispositivo);
            cv.put("attivita_velocita_max", attivitaVelMax);

            long result = getWritableDatabase().insert("lavorazioni_dispositivi", null, cv);
            // insert returns the new row id, or -1 when the row could not be written, so any
            // non-negative value counts as success.
            return result >= 0 ? true : false;
        } catch (Exception ex) {
            return false;
        }
    }

    public int deleteLavorazioniDispositivi() {
        try {
            return getWritableDatabase().delete("lavorazioni_dispositivi", null, null);
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Returns the detail rows of one lavorazione that are linked to one device, each with that
     * device's attivita_velocita_max. Returns null when building or running the query throws, so
     * callers must check for null before using the cursor.
     */
    public Cursor getLavorazioniDetailDispositivi(int idLavorazione, String idDispositivo) {
        try {
            String query = "";
            String queryColumns = "";
            // Builds "lavorazioni_detail._id,lavorazioni_detail.id,..." with a comma between names
            // and none after the last, keeping the order of COLUMNS.
            for (int i = 0; i < TableLavorazioniDetail.COLUMNS.length; i++) {
                queryColumns += TableLavorazioniDetail.TABLE_NAME + "." + TableLavorazioniDetail.COLUMNS[i];
                if (i < TableLavorazioniDetail.COLUMNS.length - 1) queryColumns += ",";
            }
            // The detail columns are table-qualified because the joined tables also have
            // id_lavorazione, and lavorazioni_dispositivi also has an id column. Unqualified names
            // would be ambiguous to SQLite. The speed column is appended last, so with the 8
            // detail columns at indexes 0 to 7 it is read at index 8.
            queryColumns += ", lavorazioni_dispositivi.attivita_velocita_max";
            query = "SELECT " + queryColumns + " FROM " + TableLavorazioniDetail.TABLE_NAME
                    + " INNER JOIN lavorazioni ON " + TableLavorazioniDetail.TABLE_NAME +
                    "." + TableLavorazioniDetail.ID_LAVORAZIONE + "=lavorazioni.id_lavorazione"
                    + " INNER JOIN lavorazioni_dispositivi ON lavorazioni_dispositivi.id_lavorazione_detail="
                    + TableLavorazioniDetail.TABLE_NAME + "." + TableLavorazioniDetail.ID
                    + " WHERE id_dispositivo=? AND lavorazioni.id_lavorazione="
                    + idLavorazione + " ORDER BY lower(" + TableLavorazioniDetail.TABLE_NAME + "."
                    + TableLavorazioniDetail.DESCRIZIONE + ")";
            // the device id is bound as an argument instead of being concatenated into the SQL
            Cursor cursor = getReadableDatabase().rawQuery(query, new String[] { String.valueOf(idDispositivo) });
            return cursor;
        } catch (Exception ex) {
            // Any failure yields null instead of a cursor.
            return null;
        }
    }

    public interface TableIspezioniAggregazioni extends BaseColumns {
        public static final String TABLE_NAME = "IspezioniAggregazioni";
        public static final String ID_AGGREGAZIONE = "id_aggregazione";
        public static final String DESCRIZIONE = "descrizione";
        public static final String[] COLUMNS = new String[] { _ID, ID_AGGREGAZIONE, DESCRIZIONE };
    }

    void inserisciIspezioniAggregazioni(int idAggregazione, String descrizione) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableIspezioniAggregazioni.ID_AGGREGAZIONE, idAggregazione);
            cv.put(TableIspezioniAggregazioni.DESCRIZIONE, descrizione);
            getWritableDatabase().insert(TableIspezioniAggregazioni.TABLE_NAME, null, cv);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * Wildcards on both sides make descrizione a substring match.
     */
    public Cursor getIspezioniAggregazioni(String descrizione) {
        return getReadableDatabase().query(TableIspezioniAggregazioni.TABLE_NAME,
                TableIspezioniAggregazioni.COLUMNS, TableIspezioniAggregazioni.DESCRIZIONE +
                        " LIKE '%" + RV(descrizione) + "%'", null, null, null, null);
    }

    public void deleteAllIspezioniAggregazioni() {
        try {
            getWritableDatabase().delete(TableIspezioniAggregazioni.TABLE_NAME, null, null);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    public interface TableIspezioniNegozi extends BaseColumns {
        public static final String TABLE_NAME = "IspezioniNegozi";
        public static final String ID_NEGOZIO = "id_negozio";
        public static final String DESCRIZIONE = "descrizione";
        public static final String SIGLA = "sigla";
        public static final String ID_AGGREGAZIONE = "id_aggregazione";

        public static final String[] COLUMNS = new String[] { _ID, ID_NEGOZIO, DESCRIZIONE, SIGLA, ID_AGGREGAZIONE };
    }

    boolean inserisciIspezioniNegozi(int idNegozio, String descrizione, String sigla, int idAggregazione) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableIspezioniNegozi.ID_NEGOZIO, idNegozio);
            cv.put(TableIspezioniNegozi.DESCRIZIONE, descrizione);
            cv.put(TableIspezioniNegozi.SIGLA, sigla);
            cv.put(TableIspezioniNegozi.ID_AGGREGAZIONE, idAggregazione);
            // The row id returned by insert is not checked, so true means only that no exception
            // reached here. The insert reports its own failure as -1.
            getWritableDatabase().insert(TableIspezioniNegozi.TABLE_NAME, null, cv);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    public Cursor getIspezioniNegozi(int idAggregazione) {
        return getReadableDatabase().query(TableIspezioniNegozi.TABLE_NAME,
                TableIspezioniNegozi.COLUMNS, TableIspezioniNegozi.ID_AGGREGAZIONE +
                        " = " + String.valueOf(idAggregazione), null,null, null, null);
    }

    /**
     * Counts all shops regardless of aggregation.
     */
    public int getNumeroIspezioniNegozi() {
        // Starts at 0 rather than -1: an Exception returns -1, but any other Throwable falls
        // through and returns this 0.
        int numeroNegozi = 0;
        try {
            Cursor result = getReadableDatabase().rawQuery("SELECT COUNT(" + TableIspezioniNegozi._ID + ") as ID FROM " + TableIspezioniNegozi.TABLE_NAME, null);
            result.moveToNext();
            numeroNegozi = result.getInt(0);
            result.close();
        } catch (Exception ex) {
            return -1;
        } catch (Throwable ex) {
        }
        return numeroNegozi;
    }

    public int deleteAllIspezioniNegozi() {
        try {
            return getWritableDatabase().delete(TableIspezioniNegozi.TABLE_NAME, null, null);
        } catch (Exception ex) {
            return -1;
        }
    }

    boolean inserisciIspezioni(int idIspezione, int idCampagna, String viaPartenza, String comune,
                               String provincia, String istat, String descrizioneZona, String cartinaZona,
                               String dataOraInizio, int stato, int ccStato, String ccDataoraInizio,
                               String ccDataoraFine, String ccIdDispositivo, int ccConsegnati,
                               boolean ccControllo, String gruppo, int sequenza, String versioneVolantino) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("id_ispezione", idIspezione);
            cv.put("id_campagna", idCampagna);
            cv.put("via_partenza", viaPartenza);
            cv.put("comune", comune);
            cv.put("provincia", provincia);
            cv.put("istat", istat);
            cv.put("descrizione_zona", descrizioneZona);
            cv.put("cartina_zona", cartinaZona);
            cv.put("dataora_inizio", dataOraInizio);
            cv.put("stato", stato);
            cv.put("cc_stato", ccStato);
            cv.put("cc_dataora_inizio", ccDataoraInizio);
            cv.put("cc_dataora_fine", ccDataoraFine);
            cv.put("cc_id_dispositivo", ccIdDispositivo);
            cv.put("cc_consegnati", ccConsegnati);
            // The boolean is stored by SQLite as integer 1 or 0.
            cv.put("cc_controllo", ccControllo);
            cv.put("gruppo", gruppo);
            cv.put("sequenza", sequenza);
            cv.put("versione_volantino", versioneVolantino);
            getWritableDatabase().insert("Ispezioni", null, cv);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * An empty comune becomes '%%', which matches every non-null comune. Any other value has no
     * wildcards added, so it must match the whole stored text; SQLite's LIKE ignores ASCII case. A
     * null comune throws at equals. Rows sort by dataora_inizio as stored, so text values sort
     * character by character.
     */
    public Cursor getIspezioni(String comune) {
        return getReadableDatabase().query("Ispezioni",
                TableIspezioni.COLUMNS,
                "comune like '" + (comune.equals("") ? "%%" : RV(comune)) + "'",
                null, null, null, "dataora_inizio");
    }

    /**
     * Wildcards on both sides make this a substring match. Grouping by comune yields one row per
     * distinct comune; the other columns in that row come from whichever grouped row SQLite picks.
     */
    public Cursor getIspezioniComuni(String comune) {
        return getReadableDatabase().query("Ispezioni",
                TableIspezioni.COLUMNS, "comune like '%" +
                        RV(comune) + "%'",
                null, "comune", null, null);
    }

    public int deleteAllIspezioni() {
        try {
            return getWritableDatabase().delete("Ispezioni", null, null);
        } catch (Exception ex) {
            return -1;
        }
    }

    public interface TableIspezioniNonConf extends BaseColumns {
        public static final String TABLE_NAME = "IspezioniNonConf";
        public static final String ID_NON_CONF = "id_non_conf";
        public static final String DESC_NON_CONF = "desc_non_conf";
        public static final String[] COLUMNS = new String[] { _ID, ID_NON_CONF, DESC_NON_CONF };
    }

    boolean inserisciIspezioniNonConf(int idNonConf, String descNonConf) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableIspezioniNonConf.ID_NON_CONF, idNonConf);
            cv.put(TableIspezioniNonConf.DESC_NON_CONF, descNonConf);
            getWritableDatabase().insert(TableIspezioniNonConf.TABLE_NAME, null, cv);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    public Cursor getIspezioniNonConf() {
        return getReadableDatabase().query(TableIspezioniNonConf.TABLE_NAME,
                TableIspezioniNonConf.COLUMNS, null, null, null, null, null);
    }

    public int deleteAllIspezioniNonConf() {
        try {
            return getWritableDatabase().delete(TableIspezioniNonConf.TABLE_NAME, null, null);
        } catch (Exception ex) {
            return -1;
        }
    }

    public interface TableCredenziali extends BaseColumns {
        public static final String TABLE_NAME = "Credenziali";
        public static final String ID_DISPOSITIVO = "id_dispositivo";
        public static final String CLIENTE = "cliente";
        public static final String NOTE = "note";

        public static final String[] COLUMNS = new String[] { _ID,
                TableCredenziali.ID_DISPOSITIVO, CLIENTE, NOTE };
    }

    boolean inserisciCredenziali(String idDispositivo, String cliente, String note) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableCredenziali.ID_DISPOSITIVO, idDispositivo);
            cv.put(TableCredenziali.CLIENTE, cliente);
            cv.put(TableCredenziali.NOTE, note);
            getWritableDatabase().insert(TableCredenziali.TABLE_NAME, null, cv);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    public Cursor getCredenziali() {
        return getReadableDatabase().query(TableCredenziali.TABLE_NAME,
                TableCredenziali.COLUMNS, null, null, null, null, null);
    }

    /**
     * Deletes by the local _id; an id with no row deletes nothing.
     */
    public void deleteCredenziali(int id) {
        try {
            getWritableDatabase().delete(TableCredenziali.TABLE_NAME, TableCredenziali._ID + " = " + String.valueOf(id), null);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * Returns the number of stored credentials, or -1 when the query throws.
     */
    public int getcountCredenziali() {
        try {
            Cursor result = getReadableDatabase().rawQuery("SELECT COUNT(" + TableCredenziali._ID + ") as ID FROM " + TableCredenziali.TABLE_NAME, null);
            result.moveToNext();
            int r = result.getInt(0);
            result.close();
            return r;
        } catch (Exception ex) {
            return -1;
        }
    }

    // ==================== EVENTI / TOUCH ====================

    public interface TableEventiTouch extends BaseColumns {
        public static final String TABLE_NAME = "EventiTouch";
        public static final String ID_EVENTO = "id_evento";
        public static final String DESCRIZIONE = "descrizione";
        public static final String COLORE = "colore";
        public static final String ID_EVENTO_ASSOCIATO = "id_evento_associato";
        public static final String OPERAZIONE = "operazione";
        public static final String ID_RAPPORTINO = "id_rapportino";
        public static final String TIPO = "tipo";

        public static final String[] COLUMNS = new String[] { _ID, ID_EVENTO,
                DESCRIZIONE, COLORE, ID_EVENTO_ASSOCIATO, OPERAZIONE,
                ID_RAPPORTINO, TIPO };
    }

    /**
     * Fills id_evento_associato, operazione and id_rapportino with 0 and leaves tipo unset. With
     * operazione 0 these rows never match getEventiTouch (8), getEventiSegnalazioni (13, 14),
     * getEventiInaccessibile (15) or getEventiCensimento (20).
     */
    public void inserisciEventiTouch(int idEvento, String descrizione, String colore) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableEventiTouch.ID_EVENTO, idEvento);
            cv.put(TableEventiTouch.DESCRIZIONE, descrizione);
            cv.put(TableEventiTouch.COLORE, colore);
            cv.put(TableEventiTouch.ID_EVENTO_ASSOCIATO, 0);
            cv.put(TableEventiTouch.OPERAZIONE, 0);
            cv.put(TableEventiTouch.ID_RAPPORTINO, 0);
            getWritableDatabase().insert(TableEventiTouch.TABLE_NAME, null, cv);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    public void inserisciEventiTouch(int idEvento, String descrizione, String colore,
                                     int idEventoAssociato, int operazione, int idRapportino, String tipo) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableEventiTouch.ID_EVENTO, idEvento);
            cv.put(TableEventiTouch.DESCRIZIONE, descrizione);
            cv.put(TableEventiTouch.COLORE, colore);
            cv.put(TableEventiTouch.ID_EVENTO_ASSOCIATO, idEventoAssociato);
            cv.put(TableEventiTouch.OPERAZIONE, operazione);
            cv.put(TableEventiTouch.ID_RAPPORTINO, idRapportino);
            cv.put(TableEventiTouch.TIPO, tipo);
            getWritableDatabase().insert(TableEventiTouch.TABLE_NAME, null, cv);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    public Cursor getEventiTouch() {
        return getReadableDatabase().query(TableEventiTouch.TABLE_NAME,
                TableEventiTouch.COLUMNS, TableEventiTouch.OPERAZIONE + "= 8",
                null, null, null, null);
    }

    public Cursor getEventiTouchInaccessibile() {
        return getReadableDatabase().query(TableEventiTouch.TABLE_NAME,
                TableEventiTouch.COLUMNS, TableEventiTouch.OPERAZIONE + "= 15",
                null, null, null, null);
    }

    /**
     * Rows whose operazione is NULL are left out too, because NULL <> 16 is not true in SQL. Rows
     * written by the short inserisciEventiTouch overload have operazione 0, so they appear here
     * and in no other operazione filter below.
     */
    public Cursor getEventiManPA() {
        return getReadableDatabase().query(TableEventiTouch.TABLE_NAME,
                TableEventiTouch.COLUMNS, TableEventiTouch.OPERAZIONE + "<> 16",
                null, null, null, null);
    }

    /**
     * Segnalazioni are the rows with operazione 13 or 14.
     */
    public Cursor getEventiSegnalazioni() {
        return getReadableDatabase().query(TableEventiTouch.TABLE_NAME,
                TableEventiTouch.COLUMNS, TableEventiTouch.OPERAZIONE + " IN (13, 14)",
                null, null, null, null);
    }

    public Cursor getEventiCensimento() {
        return getReadableDatabase().query(TableEventiTouch.TABLE_NAME,
                TableEventiTouch.COLUMNS, TableEventiTouch.OPERAZIONE + "= 20",
                null, null, null, null);
    }

    /**
     * Filters on id_evento, not _id, so this returns every row sharing that event id, possibly
     * none or several.
     */
    public Cursor getEventoAssociato(int id) {
        return getReadableDatabase().query(TableEventiTouch.TABLE_NAME,
                TableEventiTouch.COLUMNS, TableEventiTouch.ID_EVENTO + "=" + id,
                null, null, null, null);
    }

    public int deleteAllEventiTouch() {
        try {
            return getWritableDatabase().delete(TableEventiTouch.TABLE_NAME, null, null);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
            return -1;
        }
    }

    // ==================== EVENTI / TRATTI ====================

    public interface TableEventiTratti extends BaseColumns {
        public static final String TABLE_NAME = "EventiTratti";
        public static final String ID_EVENTO = "id_evento";
        public static final String DESCRIZIONE = "descrizione";
        public static final String ID_EVENTO_2 = "id_evento_2";
        public static final String DESCRIZIONE_2 = "descrizione_2";

        /**
         * The trailing comma after DESCRIZIONE_2 is legal Java and adds no element; the array has
         * 5 entries.
         */
        public static final String[] COLUMNS = new String[] { _ID, ID_EVENTO,
                DESCRIZIONE, ID_EVENTO_2, DESCRIZIONE_2 };
    }

    public void inserisciEventiTratti(int idEvento, String descrizione, int idEvento2,
                                      String descrizione2) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableEventiTratti.ID_EVENTO, idEvento);
            cv.put(TableEventiTratti.DESCRIZIONE, descrizione);
            cv.put(TableEventiTratti.ID_EVENTO_2, idEvento2);
            cv.put(TableEventiTratti.DESCRIZIONE_2, descrizione2);
            getWritableDatabase().insert(TableEventiTratti.TABLE_NAME, null, cv);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    public Cursor getEventiTratti() {
        return getReadableDatabase().query(TableEventiTratti.TABLE_NAME,
                TableEventiTratti.COLUMNS, null, null, null, null, null);
    }

    public int deleteAllEventiTratti() {
        try {
            return getWritableDatabase().delete(TableEventiTratti.TABLE_NAME, null, null);
        } catch (Exception ex) {
            return -1;
        }
    }

    // ==================== ACCOUNT INSPECTOR CC ====================

    public interface TableAccountInspectorCC extends BaseColumns {
        public static final String TABLE_NAME = "AccountInspectorCC";
        public static final String ALIAS = "alias";
        public static final String CLIENTE = "cliente";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";

        public static final String[] COLUMNS = new String[] { _ID, ALIAS, CLIENTE, USERNAME, PASSWORD };
    }

    public void inserisciAccountInspectorCC(String alias, String cliente, String username, String password) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableAccountInspectorCC.ALIAS, alias);
            cv.put(TableAccountInspectorCC.CLIENTE, cliente);
            cv.put(TableAccountInspectorCC.USERNAME, username);
            cv.put(TableAccountInspectorCC.PASSWORD, password);
            getWritableDatabase().insert(TableAccountInspectorCC.TABLE_NAME, null, cv);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    public void updateAccountInspectorCCbyID(long id, String alias, String cliente, String username, String password) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableAccountInspectorCC.ALIAS, alias);
            cv.put(TableAccountInspectorCC.CLIENTE, cliente);
            cv.put(TableAccountInspectorCC.USERNAME, username);
            cv.put(TableAccountInspectorCC.PASSWORD, password);
            // Matches on the local _id; if no row has that id nothing changes and no error is
            // raised.
            getWritableDatabase().update(TableAccountInspectorCC.TABLE_NAME, cv, TableAccountInspectorCC._ID + " = " + id, null);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    public Cursor getAccountInspectorCC() {
        return getReadableDatabase().query(TableAccountInspectorCC.TABLE_NAME,
                TableAccountInspectorCC.COLUMNS, null, null, null, null, null);
    }

    public Cursor getAccountInspectorCCbyID(long id) {
        return getReadableDatabase().query(TableAccountInspectorCC.TABLE_NAME,
                TableAccountInspectorCC.COLUMNS, TableAccountInspectorCC._ID + " = " + id, null, null, null, null);
    }

    public void deleteAccountInspectorCCbyID(long id) {
        try {
            getWritableDatabase().delete(TableAccountInspectorCC.TABLE_NAME, TableAccountInspectorCC._ID + " = " + id, null);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    // ==================== ARTICOLI CONTATORI ====================

    /**
     * ID ("ID") is a separate column from the inherited _ID ("_id"). The two names stay distinct
     * even under SQLite's case-insensitive identifier matching.
     */
    public interface TableArticoliContatori extends BaseColumns {
        public static final String TABLE_NAME = "ArticoliContatori";
        /**
         * SQLite column names ignore case, so "ID" names the same column as "id" would. It stays
         * distinct from BaseColumns._ID, "_id".
         */
        public static final String ID = "ID";
        public static final String ID_CLIENTE = "id_cliente";
        public static final String RAGIONE_SOCIALE = "ragione_sociale";
        public static final String MATRICOLA = "matricola";
        public static final String ID_DISPOSITIVO = "id_dispositivo";
        public static final String DESC_DISPOSITIVO = "desc_dispositivo";
        public static final String KM = "km";
        public static final String KM_DATAORA = "km_dataora";
        public static final String ORE = "ore";
        public static final String ORE_DATAORA = "ore_dataora";

        /**
         * The order here differs from the declarations. RAGIONE_SOCIALE and MATRICOLA come before
         * ID_DISPOSITIVO, which therefore sits at index 5 rather than 3. Reads by position must
         * follow this array; lookups by column name are unaffected.
         */
        public static final String[] COLUMNS = new String[] { _ID,
                TableArticoliContatori.ID, TableArticoliContatori.ID_CLIENTE,
                TableArticoliContatori.RAGIONE_SOCIALE,
                TableArticoliContatori.MATRICOLA,
                TableArticoliContatori.ID_DISPOSITIVO,
                TableArticoliContatori.DESC_DISPOSITIVO,
                TableArticoliContatori.KM,
                TableArticoliContatori.KM_DATAORA,
                TableArticoliContatori.ORE,
                TableArticoliContatori.ORE_DATAORA };
    }

    boolean inserisciArticoliContatori(int id, int idCliente, String ragioneSociale,
                                       String matricola, String idDispositivo, String descDispositivo,
                                       double km, String kmDataora, double ore, String oreDataora) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableArticoliContatori.ID, id);
            cv.put(TableArticoliContatori.ID_CLIENTE, idCliente);
            cv.put(TableArticoliContatori.RAGIONE_SOCIALE, ragioneSociale);
            cv.put(TableArticoliContatori.MATRICOLA, matricola);
            cv.put(TableArticoliContatori.ID_DISPOSITIVO, idDispositivo);
            cv.put(TableArticoliContatori.DESC_DISPOSITIVO, descDispositivo);
            // km and ore are stored as doubles, so fractional readings keep their decimals.
            cv.put(TableArticoliContatori.KM, km);
            cv.put(TableArticoliContatori.KM_DATAORA, kmDataora);
            cv.put(TableArticoliContatori.ORE, ore);
            cv.put(TableArticoliContatori.ORE_DATAORA, oreDataora);
            getWritableDatabase().insert(TableArticoliContatori.TABLE_NAME, null, cv);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Grouping by id_cliente gives one row per client, sorted by ragione_sociale. The remaining
     * columns, such as matricola or km, come from one row of the group that SQLite picks.
     */
    public Cursor getArticoliContatoriUbicazioni() {
        return getReadableDatabase().query(TableArticoliContatori.TABLE_NAME,
                TableArticoliContatori.COLUMNS, null, null, TableArticoliContatori.ID_CLIENTE,
                null, TableArticoliContatori.RAGIONE_SOCIALE);
    }

    /**
     * Returns the counters of one client, ordered by matricola.
     */
    public Cursor getArticoliContatoriDaUbicazione(int idCliente) {
        return getReadableDatabase().query(TableArticoliContatori.TABLE_NAME,
                TableArticoliContatori.COLUMNS, TableArticoliContatori.ID_CLIENTE +
                        "=" + idCliente, null, null, null,
                TableArticoliContatori.MATRICOLA);
    }

    public int deleteArticoliContatori() {
        try {
            int result = getWritableDatabase().delete(
                    TableArticoliContatori.TABLE_NAME, null, null);
            return result;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Opens the app's SQLite database. Every public method opens its own readable or writable handle,
     * and most errors go to Utils.gestioneEccezioni instead of propagating.
     */


	// DICHIARAZIONE TABELLE

	public interface TableUbicazioniLettura extends BaseColumns {
		// LETTURA UBICAZIONI (POSIZIONI DA LEGGERE)
		String TABLE_NAME = "UbicazioniLettura";
		/**
		 * External identifier used in WHERE clauses; _ID is the local autoincrement key.
		 */
		String ID = "ID";
		String RAGIONE_SOCIALE = "ragione_sociale";
		String INDIRIZZO = "indirizzo";
		String COORDINATE = "coordinate";
		String PERSONA_RIFERIMENTO = "persona_riferimento";
		String NOTE = "note";
		String ESPORTAZIONE_CODICE = "esportazione_codice";
		String ULTIMA_DATAORA_RAPPORTINO = "ultima_dataora_rapportino";
		String ULTIMA_DATAORA_FOTO_UB = "ultima_dataora_foto_ub";

		/**
		 * Array order fixes the column indexes of cursors from getUbicazioniLettura.
		 */
		String[] COLUMNS = { _ID, ID, RAGIONE_SOCIALE, INDIRIZZO, COORDINATE, PERSONA_RIFERIMENTO, NOTE, ESPORTAZIONE_CODICE, ULTIMA_DATAORA_RAPPORTINO, ULTIMA_DATAORA_FOTO_UB };
	}

	public interface TableGenericWs extends BaseColumns {
		// TABELLA PER LA GESTIONE DI WEB SERVICE GENERICI
		String TABLE_NAME = "GenericWs";
		String URL = "url";
		String POST = "post";
		String JSON = "json";

		String[] COLUMNS = { _ID, URL, POST, JSON };
	}

	public interface TableEccezioni extends BaseColumns {
		// TABELLA PER TENERE I LOG DELLE ECCEZIONI DELLA APP
		String TABLE_NAME = "Eccezioni";
		String Routine = "Routine";
		String Message = "Message";
		String LocalizedMessage = "LocalizedMessage";
		/**
		 * The constant is named toString but the column is "String".
		 */
		String toString = "String";
		String VersionCode = "VersionCode";
		String VersionName = "VersionName";
		String VersionDb = "VersionDb";
		String DataOra = "DataOra";
		String Timestamp = "Timestamp";

		String[] COLUMNS = { _ID, Routine, Message, LocalizedMessage, toString, VersionCode, VersionName, VersionDb, DataOra, Timestamp };
	}

	// METODI DI AGGIORNAMENTO DATABASE

	private void alterTableUbicazioniLettura_171211(SQLiteDatabase db) {
		// Every schema step catches its own exception, so one failing ALTER or CREATE is logged
		// and later steps still run.
		try {
			String updateQuery = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", TableUbicazioniLettura.TABLE_NAME, TableUbicazioniLettura.ESPORTAZIONE_CODICE);
			db.execSQL(updateQuery);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void alterTableUbicazioniLettura_180531(SQLiteDatabase db) {
		try {
			String updateQuery = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", TableUbicazioniLettura.TABLE_NAME, TableUbicazioniLettura.ULTIMA_DATAORA_RAPPORTINO);
			db.execSQL(updateQuery);

			updateQuery = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", TableUbicazioniLettura.TABLE_NAME, TableUbicazioniLettura.ULTIMA_DATAORA_FOTO_UB);
			db.execSQL(updateQuery);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	// GESTIONE UbicazioniLettura
	public void inserisciUbicazioniLettura(int iId, String sRagioneSociale, String sIndirizzo, String sCoordinate, String sPersonaRiferimento, String sNote, String sEsportazioneCodice) {
		try {
			ContentValues values = new ContentValues();
			values.put(TableUbicazioniLettura.ID, iId);
			values.put(TableUbicazioniLettura.RAGIONE_SOCIALE, sRagioneSociale);
			values.put(TableUbicazioniLettura.INDIRIZZO, sIndirizzo);
			values.put(TableUbicazioniLettura.COORDINATE, sCoordinate);
			values.put(TableUbicazioniLettura.PERSONA_RIFERIMENTO, sPersonaRiferimento);
			values.put(TableUbicazioniLettura.NOTE, sNote);
			values.put(TableUbicazioniLettura.ESPORTAZIONE_CODICE, sEsportazioneCodice);
			// Empty text instead of NULL, so these columns compare equal to ''.
			values.put(TableUbicazioniLettura.ULTIMA_DATAORA_RAPPORTINO, "");
			values.put(TableUbicazioniLettura.ULTIMA_DATAORA_FOTO_UB, "");
			getWritableDatabase().insert(TableUbicazioniLettura.TABLE_NAME, null, values);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	public Cursor getUbicazioniLettura(String filtro) {
		// The same filter is matched as a substring against five columns, joined with OR.
		String sSearchQuery = TableUbicazioniLettura.RAGIONE_SOCIALE + "  LIKE '%" + RV(filtro) + "%'" + " OR " + TableUbicazioniLettura.INDIRIZZO + "  LIKE '%" + RV(filtro) + "%'" + " OR " + TableUbicazioniLettura.PERSONA_RIFERIMENTO + "  LIKE '%" + RV(filtro) + "%'" + " OR " + TableUbicazioniLettura.NOTE + "  LIKE '%" + RV(filtro) + "%'" + " OR " + TableUbicazioniLettura.ESPORTAZIONE_CODICE + "  LIKE '%" + RV(filtro) + "%'";
		return getReadableDatabase().query(TableUbicazioniLettura.TABLE_NAME, TableUbicazioniLettura.COLUMNS, sSearchQuery, null, null, null, null);
	}

	public void deleteUbicazioniLettura() {
		try {
			getWritableDatabase().delete(TableUbicazioniLettura.TABLE_NAME, null, null);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	public int getNumeroUbicazioniLettura() {
		int iTot = -1;
		try {
			// COUNT always yields exactly one row, so moveToNext succeeds even on an empty table
			// and gives 0. -1 means the query failed.
			Cursor mCount = getReadableDatabase().rawQuery("SELECT COUNT(_id) as ID FROM UbicazioniLettura", null);
			mCount.moveToNext();
			iTot = mCount.getInt(0);
			mCount.close();
		} catch (Exception ex) {
			iTot = -1;
		}
		return iTot;
	}

	public void updateUbicazioniLetturaRapportino(int iId) {
		try {
			ContentValues values = new ContentValues();
			// Default-locale day-first text, not sortable by time; also used by setRecapitoInviato
			// and inserisciEccezione.
			values.put(TableUbicazioniLettura.ULTIMA_DATAORA_RAPPORTINO, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
			// Matches the external ID column, not _id, so every row sharing that ID is updated.
			String whereClause = TableUbicazioniLettura.ID + " = " + iId;
			getWritableDatabase().update(TableUbicazioniLettura.TABLE_NAME, values, whereClause, null);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);

		}
	}

	// GESTIONE Recapiti
	public void inserisciRecapito(int iId, String sDataIns, int iGiro, int iIdCliente, String sDescCliente, double dLatitudine, double dLongitudine, int iSequenza, String sIndirizzo, String sBarcode, String sDataEsec, int iStato, double dLatitudineEsec, double dLongitudineEsec, boolean bGpsStato, int iGpsDistanza, int iGpsPrecisione, int iGpsTempo, int iIdLavorazione, String sNote) {
		try {
			ContentValues values = new ContentValues();
			values.put("ID", iId);
			values.put("Data_Ins", sDataIns);
			values.put("Giro", iGiro);
			values.put("Cod_Cliente", iIdCliente);
			values.put("Desc_cliente", sDescCliente);
			values.put("Lat", dLatitudine);
			values.put("Lon", dLongitudine);
			values.put("Sequenza", iSequenza);
			values.put("Indirizzo", sIndirizzo);
			values.put("Barcode", sBarcode);
			values.put("Data_Esec", sDataEsec);
			values.put("Stato", iStato);
			values.put("Lat_Esec", dLatitudineEsec);
			values.put("Lon_Esec", dLongitudineEsec);
			values.put("Gps_Stato", bGpsStato);
			values.put("Gps_Distanza", iGpsDistanza);
			values.put("Gps_Precisione", iGpsPrecisione);
			values.put("Gps_Tempo", iGpsTempo);
			values.put("ID_Lavorazione", iIdLavorazione);
			values.put("Da_Inviare", false);
			// A delivery inserted with a nonzero state counts as already sent and never queued.
			// deleteRecapiti will therefore remove it.
			values.put("Inviato", (iStato > 0));
			values.put("Data_Invio", "");
			values.put("Note", sNote);
			getWritableDatabase().insert("Recapiti", null, values);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	public boolean setRecapitoInviato(int iId) {
		boolean bReturn = false;
		try {
			ContentValues values = new ContentValues();
			values.put("Inviato", true);
			values.put("Data_Invio", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
			String whereClause = "ID = " + iId;
			// True only if at least one row was changed; an unknown ID and an error both give
			// false.
			bReturn = (getWritableDatabase().update("Recapiti", values, whereClause, null) > 0);
		} catch (Exception ex) {
			bReturn = false;
			Utils.gestioneEccezioni(context, ex);
		}
		return bReturn;
	}

	public void deleteRecapiti() {
		try {
			// Keeps only rows with Da_Inviare = 1 and Inviato = 0, the ones
			// getRecapitiDaTrasmettere still returns. Rows whose flag is NULL also survive,
			// because a comparison with NULL is never true.
			String sWhereClause = "(Da_Inviare = 1 AND Inviato = 1)" + " OR " + "(Da_Inviare = 0 AND Inviato = 0)" + " OR " + "(Da_Inviare = 0 AND Inviato = 1)";
			getWritableDatabase().delete("Recapiti", sWhereClause, null);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	public boolean checkExistRecapito(int iId) {
		int iTot;
		boolean bReturn = false;
		try {
			Cursor mCount = getReadableDatabase().rawQuery("SELECT COUNT(_id) as ID FROM Recapiti WHERE ID=" + iId, null);
			mCount.moveToNext();
			iTot = mCount.getInt(0);
			mCount.close();
			bReturn = (iTot > 0);
		} catch (Exception ex) {
			bReturn = false;
		}
		return bReturn;
	}

	public int checkSaltoRecapito(int iId, String sDataIns) {
		int iTot;
		try {
			// Counts earlier IDs with the same Data_Ins that are still in state 0. Returns -1 on
			// error, so callers must not treat a negative value as a count. A null sDataIns
			// becomes the text "null".
			Cursor mCount = getReadableDatabase().rawQuery("SELECT COUNT(_id) as ID FROM Recapiti WHERE ID<" + iId + " AND Stato = 0 AND Data_Ins=?", new String[] { String.valueOf(sDataIns) });
			mCount.moveToNext();
			iTot = mCount.getInt(0);
			mCount.close();
		} catch (Exception ex) {
			iTot = -1;
		}
		return iTot;
	}

	public boolean checkPrimoRecapito() {
		int iTot;
		boolean ritorna = false;
		try {
			Cursor mCount = getReadableDatabase().rawQuery("SELECT COUNT(_id) as ID FROM Recapiti WHERE Data_Esec <> ''" , null);
			mCount.moveToNext();
			iTot = mCount.getInt(0);
			mCount.close();
			// True only when no row has a non-empty Data_Esec; an empty table also gives true.
			// NULL values do not match <> '', so they count as not executed. Any error gives
			// false.
			if (iTot == 0) {
				ritorna = true;
			}
		} catch (Exception ex) {
			ritorna = false;
		}
		return ritorna;
	}

	public boolean checkUltimoRecapito() {
		int iTot;
		boolean ritorna = false;
		try {
			Cursor mCount = getReadableDatabase().rawQuery("SELECT COUNT(_id) as ID FROM Recapiti WHERE Data_Esec = '' " , null);
			mCount.moveToNext();
			iTot = mCount.getInt(0);
			mCount.close();
			// True when at most one delivery still has an empty Data_Esec, including none at all.
			// Rows with NULL Data_Esec are not counted by = ''.
			if (iTot <= 1) {
				ritorna = true;
			}
		} catch (Exception ex) {
			ritorna = false;
		}
		return ritorna;
	}

	public Cursor getRecapiti() {
		Cursor ritorna;
		try {
			// Returns null on error, so callers must check before use.
			ritorna =  getReadableDatabase().query("Recapiti", TableRecapiti.COLUMNS, null, null, null, null, "ID");
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
			ritorna = null;
		}
		return ritorna;
	}

	public Cursor getRecapitiDaTrasmettere() {
		return getReadableDatabase().query("Recapiti", TableRecapiti.COLUMNS, "Da_Inviare = 1" + " AND " + "Inviato = 0", null, null, null, "ID");
	}

	public boolean setStatoRecapito(int iId, int iStato, String sDataEsec, double dLatitudineEsec, double dLongitudineEsec, int iGpsDistanza, int iGpsPrecisione, int iGpsTempo, int iIdLavorazione, int iTipoAvviso) {
		boolean bReturn = false;
		try {
			ContentValues values = new ContentValues();
			values.put("Stato", iStato);
			values.put("Data_Esec", sDataEsec);
			values.put("Lat_Esec", dLatitudineEsec);
			values.put("Lon_Esec", dLongitudineEsec);
			// Gps_Stato is always reset to 0, whatever the previous value.
			values.put("Gps_Stato", 0);
			values.put("Gps_Distanza", iGpsDistanza);
			values.put("Gps_Precisione", iGpsPrecisione);
			values.put("Gps_Tempo", iGpsTempo);
			values.put("ID_Lavorazione", iIdLavorazione);
			// Queues the row for getRecapitiDaTrasmettere. Inviato is left unchanged, so a row
			// inserted with iStato > 0 keeps Inviato = 1 and is not selected.
			values.put("Da_Inviare", true);
			values.put("Tipo_Avviso", iTipoAvviso);
			String whereClause = "ID = " + iId;
			bReturn = (getWritableDatabase().update("Recapiti", values, whereClause, null) > 0);
		} catch (Exception ex) {
			// Failures here return false without being passed to Utils.gestioneEccezioni.
			bReturn = false;
		}
		return bReturn;
	}

	// GESTIONE TableGenericWs
	// ALTER TABLE
	private void alterGenericWs_180730(SQLiteDatabase db) {
		try {
			// SQLite adds a NOT NULL column only when a non-null default is given; existing rows
			// get 0.
			String updateQuery = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} BIT NOT NULL DEFAULT 0", TableGenericWs.TABLE_NAME, TableGenericWs.POST);
			db.execSQL(updateQuery);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	// INSERT
	public boolean inserisciGenericWs(String sURL, boolean bPost, boolean bJson) {
		boolean bReturn = false;
		try {
			ContentValues values = new ContentValues();
			values.put(TableGenericWs.URL, sURL);
			values.put(TableGenericWs.POST, bPost);
			values.put(TableGenericWs.JSON, bJson);
			getWritableDatabase().insert(TableGenericWs.TABLE_NAME, null, values);
			// True means no exception was thrown; the row id returned by insert is not inspected.
			bReturn = true;
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
			bReturn = false;
		}
		return bReturn;
	}

	/**
	 * JSON is not written, so the new row takes the column's default.
	 */
	public boolean inserisciGenericWs(String sURL, boolean bPost) {
		boolean bReturn = false;
		try {
			ContentValues values = new ContentValues();
			values.put(TableGenericWs.URL, sURL);
			values.put(TableGenericWs.POST, bPost);
			getWritableDatabase().insert(TableGenericWs.TABLE_NAME, null, values);
			bReturn = true;
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
			bReturn = false;
		}
		return bReturn;
	}

	boolean inserisciGenericWs(String sURL) {
		return inserisciGenericWs(sURL, false);
	}

	// SELECT ALL
	public Cursor getGenericWs() {
		// Ordered by _ID, which is insertion order.
		return getReadableDatabase().query(TableGenericWs.TABLE_NAME, TableGenericWs.COLUMNS, null, null, null, null, TableGenericWs._ID);
	}

	// DELETE
	public void deleteGenericWsbyID(long iId) {
		try {
			// Deletes by the local _ID key, not by URL.
			getWritableDatabase().delete(TableGenericWs.TABLE_NAME, TableGenericWs._ID + " = " + iId, null);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	// GESTIONE Eccezioni
	public void inserisciEccezione(String Routine, String Message, String LocalizedMessage, String toString, int VersionCode, String VersionName) {
		try {
			ContentValues values = new ContentValues();
			values.put(TableEccezioni.Routine, Routine);
			values.put(TableEccezioni.Message, Message);
			values.put(TableEccezioni.LocalizedMessage, LocalizedMessage);
			values.put(TableEccezioni.toString, toString);
			values.put(TableEccezioni.VersionCode, VersionCode);
			values.put(TableEccezioni.VersionName, VersionName);
			values.put(TableEccezioni.VersionDb, this.getVersion());
			values.put(TableEccezioni.DataOra, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
			// Epoch milliseconds, the only column getEccezione24H filters on. DataOra is display
			// text in dd/MM/yyyy order and does not sort by time.
			values.put(TableEccezioni.Timestamp, System.currentTimeMillis());
			getWritableDatabase().insert(TableEccezioni.TABLE_NAME, null, values);
		} catch (Exception ex) {
			// A failure to store the exception only reaches Utils.writeLog, and the row is lost.
			Utils.writeLog(context, ex.getMessage());
		}
	}

	public Cursor getEccezione24H() {
		try {
			// 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int. Multiplying by 25
			// days or more would overflow before widening to long.
			long lActualTime = System.currentTimeMillis() - (1000 * 60 * 60 * 24);
			return getReadableDatabase().query(TableEccezioni.TABLE_NAME, TableEccezioni.COLUMNS, TableEccezioni.Timestamp + " > " + lActualTime,  null,  null,  null, null);
		} catch (Exception ex) {
			return null;
		}
	}

	// CREA TABELLE MANUTENZIONI OFFLINE

	private void creaTableArticoliManutenzioniOffline(SQLiteDatabase db) {
		try {
			// No IF NOT EXISTS: running this against an existing table throws, and the error is
			// only logged.
			db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} INTEGER NOT NULL,{4} TEXT NOT NULL,{5} TEXT NOT NULL)", "ArticoliManutenzioniOffline", BaseColumns._ID, "ID_CHIAMATA", "ID", "DESCRIZIONE", "VALORE"));
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void creaTableRicambiManutenzioniOffline(SQLiteDatabase db) {
		try {
			db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} TEXT NOT NULL,{4} TEXT NOT NULL,{5} REAL NOT NULL,{6} REAL NOT NULL)", "RicambiManutenzioniOffline", BaseColumns._ID, "ID", "DESCRIZIONE", "UNITA_MISURA", "PREZZO_COSTO", "PREZZO_VENDITA"));
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void creaTableMacchineRicambiManutenzioniOffline(SQLiteDatabase db) {
		try {
			db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} INTEGER NOT NULL)", "MacchineRicambiManutenzioniOffline", BaseColumns._ID, "ID_MACCHINA", "ID_RICAMBIO"));
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void creaTableLavorazioniManutenzioniOffline(SQLiteDatabase db) {
		try {
			db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} TEXT NOT NULL,{4} INTEGER NOT NULL)", "LavorazioniManutenzioniOffline", BaseColumns._ID, "ID", "DESCRIZIONE", "ID_MACCHINA_TIPO"));
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void creaTableRicambiManutenzione(SQLiteDatabase db) {
		try {
			db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} TEXT NOT NULL,{4} INTEGER NOT NULL,{5} TEXT NOT NULL,{6} BIT NOT NULL,{7} TEXT NOT NULL,{8} REAL NOT NULL,{9} REAL NOT NULL,{10} INT NOT NULL,{11} INT NOT NULL,{12} INT NOT NULL,{13} INT NOT NULL,{14} TEXT NOT NULL,{15} REAL NOT NULL)", "RicambiManutenzione", BaseColumns._ID, "ID", "DESCRIZIONE", "ID_TIPO_RICAMBIO", "TIPOLOGIA_RICAMBIO", "CONSUMO", "UNITA_MISURA", "COSTO_UNITARIO", "PREZZO_VENDITA", "IVA", "QUANTITA", "ID_MACCHINA", "ID_MANUTENZIONE_DETAIL", "DESC_TIPO_MANUTENZIONE", "QUANTITA_REAL"));
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void creaTableRapportiniOffline(SQLiteDatabase db) {
		try {
			db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} TEXT NOT NULL,{4} TEXT NOT NULL, {5} INT NOT NULL DEFAULT 0,{6} TEXT NULL,{7} INT NOT NULL DEFAULT 0,{8} INT NOT NULL DEFAULT 0)", "RapportiniOffline", BaseColumns._ID, "ID", "DESCRIZIONE", "NOTE", "ID_MANUTENZIONE_DETAIL", "ID_TIPO_MODELLO", "ID_TIPO_CLIENTE", "PRIVACY"));
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void alterTableRapportinoOffline_200129(SQLiteDatabase db) {
		try {
			// On a table built by creaTableRapportiniOffline this column already exists. The
			// duplicate-column error is caught and only logged, so the upgrade goes on.
			String updateQuery = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NOT NULL DEFAULT 0", "RapportiniOffline", "ID_MANUTENZIONE_DETAIL");
			db.execSQL(updateQuery);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void creaTableRapportiniDetailOffline(SQLiteDatabase db) {
		try {
			db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} INTEGER NOT NULL,{4} TEXT NOT NULL,{5} INTEGER NOT NULL,{6} TEXT NOT NULL,{7} TEXT NOT NULL, {8} TEXT NOT NULL, {9} INTEGER NOT NULL,{10} INTEGER NOT NULL DEFAULT 0)", "RapportiniDetailOffline", BaseColumns._ID, "ID", "ID_RAPPORTINI_MODELLO", "ETICHETTA", "TIPO", "ELENCO", "VALORE_DEFAULT", "COLORE", "ORDINAMENTO", "ID_FLAG_ENABLE"));
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void alterTableRapportinoDetailOffline_170601(SQLiteDatabase db) {
		try {
			// Also present in creaTableRapportiniDetailOffline; the same duplicate-column catch
			// applies to the ORDINAMENTO and ID_FLAG_ENABLE additions below.
			String updateQuery = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", "RapportiniDetailOffline", "COLORE");
			db.execSQL(updateQuery);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void alterTableRapportinoDetailOffline_180511(SQLiteDatabase db) {
		try {
			String updateQuery = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", "RapportiniDetailOffline", "ORDINAMENTO");
			db.execSQL(updateQuery);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void alterTableRapportinoDetailOffline_200204(SQLiteDatabase db) {
		try {
			String updateQuery = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", "RapportiniDetailOffline", "ID_FLAG_ENABLE");
			db.execSQL(updateQuery);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void alterTableWebServiceManutenzioniOffline_221214(SQLiteDatabase db) {
		try {
			String updateQuery = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", "WebServiceManutenzioniOffline", "PARAMETRI");
			db.execSQL(updateQuery);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

    /**
     * _ID comes from BaseColumns and names the "_id" autoincrement key, which is separate from the
     * ID column.
     */
    public interface TableArticoliManutenzioniOffline extends BaseColumns {
        String TABLE_NAME = "ArticoliManutenzioniOffline";
        String ID_CHIAMATA = "ID_CHIAMATA";
        String ID = "ID";
        String DESCRIZIONE = "DESCRIZIONE";
        String VALORE = "VALORE";
        /**
         * ID_CHIAMATA comes before ID here, so ID_CHIAMATA is index 1 and ID is index 2, the
         * reverse of the declarations above.
         */
        String[] COLUMNS = { _ID, ID_CHIAMATA, ID, DESCRIZIONE, VALORE };
    }

    private void alterTableRicambiManutenzione_230109(SQLiteDatabase db) {
        try {
            // There is no existence guard. Running this again throws a duplicate-column error,
            // which is reported through gestioneEccezioni.
            db.execSQL(MessageFormat.format( "ALTER TABLE {0} ADD COLUMN {1} REAL NULL", "RicambiManutenzione", "QUANTITA_REAL"));
        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }
    }

    private void creaTableWebServiceManutenzioniOffline(SQLiteDatabase db){
        try {
            // The column list already includes ID_CHIAMATA, ID_MANUTENZIONE_DETAIL, TIPO and OBJ,
            // which the dated alters add to an older table. A new table and an upgraded one only
            // match while both are kept in step.
            final String CREATE_TABLE =  MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "{2} TEXT NOT NULL,{3} TEXT NOT NULL,{4} TEXT NULL,{5} TEXT NULL,{6} INT NOT NULL DEFAULT 0," +
                            "{7} INT NOT NULL DEFAULT 0,{8} TEXT NULL,{9} BLOB NULL,{10} TEXT NULL)",
                    "WebServiceManutenzioniOffline", "_id",
                    "URL", "DATAORA", "RESPONSE", "DATAORA_RESPONSE",
                    "ID_CHIAMATA", "ID_MANUTENZIONE_DETAIL", "TIPO",
                    "OBJ", "PARAMETRI" );

            db.execSQL(CREATE_TABLE);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }
    }

    private void alterTableWebServiceManutenzioniOffline_200402(SQLiteDatabase db){
        try {
            // There is no existence guard here. If the first ALTER throws because the column
            // exists, the second ALTER is skipped, since both share one try.
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NOT NULL DEFAULT 0", "WebServiceManutenzioniOffline", "ID_CHIAMATA"));
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NOT NULL DEFAULT 0", "WebServiceManutenzioniOffline", "ID_MANUTENZIONE_DETAIL"));
        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }
    }

    private void alterTableWebServiceManutenzioniOffline_200615(SQLiteDatabase db) {
        try {
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", "WebServiceManutenzioniOffline", "TIPO"));
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} BLOB NULL", "WebServiceManutenzioniOffline", "OBJ"));
        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }
    }

    private void alterTableWebServiceManutenzioniOffline_2000720(SQLiteDatabase db) {
        try {
            // The guard lets this run after _200615 has already added OBJ, or on a table created
            // with OBJ, without raising a duplicate-column error.
            if( ! existsColumnInTable(db, "WebServiceManutenzioniOffline", "OBJ")) {
                db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} BLOB NULL", "WebServiceManutenzioniOffline", "OBJ"));
            }
        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }
    }

    private void alterTableModelliRapportino_210713(SQLiteDatabase db) {
        try {
            // Each column is checked separately, so one that already exists does not stop the
            // other from being added.
            if( ! existsColumnInTable(db, "RapportiniOffline", "ID_TIPO_MODELLO")) {
                db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", "RapportiniOffline", "ID_TIPO_MODELLO"));
            }
            if( ! existsColumnInTable(db, "RapportiniOffline", "ID_TIPO_CLIENTE")) {
                db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NOT NULL DEFAULT 0", "RapportiniOffline", "ID_TIPO_CLIENTE"));
            }
        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }
    }

    private void alterTableModelliRapportino_210805(SQLiteDatabase db) {
        try {
            if( ! existsColumnInTable(db, "RapportiniOffline", "PRIVACY")) {
                db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NOT NULL DEFAULT 0", "RapportiniOffline", "PRIVACY"));
            }

        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }
    }

    private void alterTableOperatori_211006(SQLiteDatabase db) {
        try {
            // The checks make the step repeatable. Only columns not yet in the table are added.
            if( ! existsColumnInTable(db, "operatori", "nome")) {
                db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT", "operatori", "nome"));
            }

            if( ! existsColumnInTable(db, "operatori", "cognome")) {
                db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT", "operatori", "cognome"));
            }

            if( ! existsColumnInTable(db, "operatori", "data_nascita")) {
                db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT", "operatori", "data_nascita"));
            }

        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }
    }

    public boolean inserisciArticoliManutenzioniOffline( int id_chiamata, int id, String descrizione, String valore )
    {
        boolean result = false;

        try {

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(TableArticoliManutenzioniOffline.ID_CHIAMATA, id_chiamata);
            values.put(TableArticoliManutenzioniOffline.ID, id);
            values.put(TableArticoliManutenzioniOffline.DESCRIZIONE, descrizione);
            values.put(TableArticoliManutenzioniOffline.VALORE, valore);

            long rowID = db.insert(TableArticoliManutenzioniOffline.TABLE_NAME, null, values);
            // db.insert returns -1 on failure, so only a positive row id counts as success.
            result = rowID > 0;

        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }

        return result;
    }


    /**
     * @param id_manutenzioni comma-separated list of IDs; when empty, filters by call instead
     */
    public Cursor getArticoliManutenzioniOfflineChiamataIdManutenzioni( int id_chiamata, String id_manutenzioni )
    {
        try {

            // An empty string filters by call. Otherwise the text is placed as is inside IN (...),
            // so it must be a comma-separated list of integers. For example, "12,15" gives ID IN
            // (12,15). A null argument throws, and the method then returns null.
            String where =  id_manutenzioni.equalsIgnoreCase("")? TableArticoliManutenzioniOffline.DESCRIZIONE + " = 'Stato' AND " +
                                                TableArticoliManutenzioniOffline.ID_CHIAMATA + " = " + String.valueOf(id_chiamata)
                    : TableArticoliManutenzioniOffline.DESCRIZIONE + " = 'Stato' AND " +
                            TableArticoliManutenzioniOffline.ID + " IN (" + id_manutenzioni + ")";
            SQLiteDatabase db = this.getReadableDatabase();
            // Only the ID column is projected, ordered by VALORE.
            return db.query(TableArticoliManutenzioniOffline.TABLE_NAME, new String[]{TableArticoliManutenzioniOffline.ID}, where, null, null, null, TableArticoliManutenzioniOffline.VALORE );

        } catch (Exception ex) {}

        return null;
    }

    public Cursor getArticoliManutenzioniOfflineChiamata( int id_chiamata )
    {
        try {

            SQLiteDatabase db = this.getReadableDatabase();
            return db.query(TableArticoliManutenzioniOffline.TABLE_NAME, TableArticoliManutenzioniOffline.COLUMNS, TableArticoliManutenzioniOffline.ID + " = " + String.valueOf(id_chiamata), null, null, null, TableArticoliManutenzioniOffline.ID );

        } catch (Exception ex) {}

        return null;
    }

    public int deleteArticoliManutenzioniOffline( int id_chiamata )
    {
        try {

            SQLiteDatabase db = this.getWritableDatabase();
            return db.delete(TableArticoliManutenzioniOffline.TABLE_NAME, TableArticoliManutenzioniOffline.ID_CHIAMATA + " = " + id_chiamata, null);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }

        // -1 marks an exception. Otherwise the number of deleted rows is returned.
        return -1;
    }

    public int aggiornaCampoArticoliManutenzioniOffline( int id_chiamata, int id, String descrizione, String valore )
    {
        try {
            // This is an upsert keyed on (ID, DESCRIZIONE). Only the update branch returns a row
            // count. The insert branch falls through to -1 whatever the insert result was.
            if( existCampoArticoliManutenzioniOffline( id, descrizione ) ){

                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(TableArticoliManutenzioniOffline.VALORE, valore);
                return  db.update(TableArticoliManutenzioniOffline.TABLE_NAME, values, TableArticoliManutenzioniOffline.ID + " = " + id + " AND " +
                                TableArticoliManutenzioniOffline.DESCRIZIONE + " = ?",
                        new String[]{ String.valueOf(descrizione) });

            }else
                inserisciArticoliManutenzioniOffline( id_chiamata, id, descrizione, valore );

        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }

        return -1;
    }

    public boolean existCampoArticoliManutenzioniOffline( int id, String descrizione )
    {
        boolean result = false;

        try {

            SQLiteDatabase db = this.getReadableDatabase();
            String SQLString =
                    "SELECT COUNT(_id) as ID FROM " + TableArticoliManutenzioniOffline.TABLE_NAME + " WHERE " +
                            TableArticoliManutenzioniOffline.DESCRIZIONE + " = ? AND " + TableArticoliManutenzioniOffline.ID + " = " + id;
            Cursor cur = db.rawQuery(SQLString, new String[]{ String.valueOf(descrizione) });
            // COUNT always yields exactly one row, so moveToNext cannot leave the cursor empty
            // here.
            cur.moveToNext();
            // True when at least one row has this ID and DESCRIZIONE. False on error as well.
            result = cur.getInt(0) > 0;
            cur.close();

        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }

        return result;
    }

    public String getCampoArticoliManutenzioniOffline( int id, String descrizione )
    {
        String result = "";

        try {

            SQLiteDatabase db = this.getReadableDatabase();
            String SQLString =
                    "SELECT " + TableArticoliManutenzioniOffline.VALORE + " FROM " + TableArticoliManutenzioniOffline.TABLE_NAME + " WHERE " +
                            TableArticoliManutenzioniOffline.DESCRIZIONE + " = ? AND " + TableArticoliManutenzioniOffline.ID + " = '" + id + "'";
            Cursor cur = db.rawQuery(SQLString, new String[]{ String.valueOf(descrizione) });
            // When no row matches, reading the empty cursor throws, and the result falls back to
            // "". A stored NULL is returned as null.
            cur.moveToNext();
            result = cur.getString(0);
            cur.close();

        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
            result = "";
        }

        return result;
    }

    public int getIdCampoArticoliManutenzioniOfflineByValore( String descrizione, Object valore )
    {
        int result = -1;

        try {

            SQLiteDatabase db = this.getReadableDatabase();
            String SQLString =
                    "SELECT " + TableArticoliManutenzioniOffline.ID + " FROM " + TableArticoliManutenzioniOffline.TABLE_NAME + " WHERE " +
                            TableArticoliManutenzioniOffline.DESCRIZIONE + " = ? AND " +
                            TableArticoliManutenzioniOffline.VALORE + " = ?";

            // A null valore is bound as the text "null". When no row matches, reading the empty
            // cursor throws, and the result stays -1.
            Cursor cur = db.rawQuery(SQLString, new String[]{ String.valueOf(descrizione), String.valueOf(valore) });
            cur.moveToNext();
            result = cur.getInt(0);
            cur.close();

        } catch (Exception ex) {
            result = -1;
        }

        return result;
    }

    /**
     * Counts the maintenance items of a call whose 'Stato' value is still at most 2.
     */
    public int getNumeroManutenzioniDaTerminareChiamata(int id_chiamata)
    {
        int numero = -1;

        try {

            SQLiteDatabase db = this.getReadableDatabase();
            String SQLString = "SELECT count(_id) FROM " + TableArticoliManutenzioniOffline.TABLE_NAME +
                    " WHERE " + TableArticoliManutenzioniOffline.DESCRIZIONE + " = 'Stato' AND " + TableArticoliManutenzioniOffline.VALORE + " <= 2 AND " +
                    TableArticoliManutenzioniOffline.ID_CHIAMATA + " = '" + id_chiamata + "'";

            // Returns -1 on error and 0 when the call has no matching items, so callers can tell
            // the two apart.
            Cursor cur = db.rawQuery(SQLString, null);
            cur.moveToNext();
            numero = cur.getInt(0);
            cur.close();

        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
            numero = -1;
        }

        return numero;
    }


    private void creaTableArticoliLavorazioniManutenzioniOffline(SQLiteDatabase db){

        try {

            final String CREATE_TABLE =  MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "{2} INT NOT NULL,{3} INT NOT NULL,{4} TEXT NOT NULL)" ,
                    "ArticoliLavorazioniManutenzioniOffline", "_id", "ID_CHIAMATA",
                    "ID_MANUTENZIONE", "LAVORAZIONE" );

            db.execSQL(CREATE_TABLE);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }
    }

    public boolean inserisciArticoliLavorazioniManutenzioniOffline(int id_chiamata, int id_manutenzione, String lavorazione )
    {
        boolean result = false;

        try {

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("ID_CHIAMATA", id_chiamata);
            values.put("ID_MANUTENZIONE", id_manutenzione);
            values.put("LAVORAZIONE", lavorazione);

            long rowID = db.insert("ArticoliLavorazioniManutenzioniOffline", null, values);
            result = rowID > 0;

        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }

        return result;
    }

    /**
     * Deletes by maintenance when id_manutenzione is positive, otherwise by call when id_chiamata is positive.
     */
    public boolean eliminaArticoliLavorazioniManutenzioniOffline( int id_chiamata, int id_manutenzione )
    {
        try {

            // id_manutenzione takes priority over id_chiamata. When both are 0 or less, nothing is
            // deleted and the method returns false.
            if( id_manutenzione > 0 ){

                SQLiteDatabase db = this.getWritableDatabase();
                return db.delete("ArticoliLavorazioniManutenzioniOffline",
                        "ID_MANUTENZIONE = " + id_manutenzione, null) > 0;

            }else if( id_chiamata > 0 ) {

                SQLiteDatabase db = this.getWritableDatabase();
                return db.delete("ArticoliLavorazioniManutenzioniOffline",
                        "ID_CHIAMATA = " + id_chiamata, null) > 0;

            }

        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }

        return false;
    }

    public Cursor getArticoliLavorazioniManutenzioniOffline( int id_chiamata )
    {
        Cursor cursor = null;

        try {

            // The inner join keeps only lavorazioni whose maintenance has a 'DescArticolo' row.
            // count_id is the number of lavorazione rows for each (LAVORAZIONE, article) pair.
            String SQLString = "SELECT LAVORAZIONE, COUNT(ArticoliLavorazioniManutenzioniOffline._id) as count_id, VALORE as articolo" +
                    " FROM ArticoliLavorazioniManutenzioniOffline" +
                    " INNER JOIN ArticoliManutenzioniOffline ON ArticoliManutenzioniOffline.ID=ArticoliLavorazioniManutenzioniOffline.ID_MANUTENZIONE" +
                    " AND ArticoliManutenzioniOffline.DESCRIZIONE='DescArticolo'" +
                    " WHERE ArticoliLavorazioniManutenzioniOffline.ID_CHIAMATA = " + id_chiamata +
                    " GROUP BY ArticoliLavorazioniManutenzioniOffline.LAVORAZIONE, VALORE" +
                    " ORDER BY ArticoliLavorazioniManutenzioniOffline.LAVORAZIONE, VALORE";

            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(SQLString, null);

        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }

        return cursor;
    }

    public boolean inserisciMacchineRicambiManutenzioniOffline( MACCHINE_RICAMBI macchineRicambi )
    {
        boolean result = false;

        try {

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("ID_MACCHINA", macchineRicambi.ID_Macchina);
            values.put("ID_RICAMBIO", macchineRicambi.ID_Ricambio);
            long rowID = db.insert("MacchineRicambiManutenzioniOffline", null, values);
            result = rowID > 0;

        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }

        return result;
    }

    public int deleteMacchineRicambiManutenzioniOffline( int id_macchina ){

        try {

            SQLiteDatabase db = this.getWritableDatabase();
            return db.delete("MacchineRicambiManutenzioniOffline", "ID_MACCHINA=" + id_macchina, null);

        } catch (Exception ex) {
            // A failure is reported only as -1 and is not passed to gestioneEccezioni.
            return -1;
        }
    }

    /**
     * There is no try here, unlike most methods in this class, so a query failure reaches the
     * caller.
     */
    public int getRicambiConsumiManutenzione( boolean consumo ){

        int result = 0;

        String query =  "SELECT COUNT(ID) FROM RicambiManutenzione WHERE CONSUMO=" + (consumo?1:0);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // The count is read only when the cursor has a row. Otherwise the result stays 0.
        if(cursor != null && cursor.getCount()!=0) {
            cursor.moveToFirst();
            result = cursor.getInt(0);
        }
        if(cursor != null) cursor.close();
        return result;
    }

    /**
     * Returns the lowest ID below -1 among the spare parts, or -1 if there is none.
     */
    public int getLastIdRicambioGenerico() {

        int id = -1;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("RicambiManutenzione", TableRicambiManutenzione.COLUMNS,
                "ID < -1",
                null, null, null, null);

        try {
            // The lowest ID wins. For example, rows -2 and -5 give -5. The starting value -1 is
            // returned when no row is below -1.
            while (cursor.moveToNext()) {

                Ricambio_Articolo ricambio = getRicambiManutenzioneCursor(cursor);

                if(ricambio.ID < id)
                    id = ricambio.ID;
            }
        } finally {
            if( cursor != null) cursor.close();
        }

        return id;
    }

    public ArrayList<Ricambio_Articolo> getRicambiManutenzione()
    {
        ArrayList<Ricambio_Articolo> result = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        // An empty selection applies no filter, so all spare parts are returned, sorted by
        // description. The try-with-resources closes the cursor.
        try (Cursor cursor = db.query("RicambiManutenzione", TableRicambiManutenzione.COLUMNS,
                "", null, null, null, "DESCRIZIONE")) {
            while (cursor.moveToNext()) {

                Ricambio_Articolo ricambio = getRicambiManutenzioneCursor(cursor);
                result.add(ricambio);
            }
        }

        return result;
    }

    public Ricambio_Articolo getRicambioGenerico(){
        Ricambio_Articolo ricambio = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // LIKE with no wildcard compares the whole text, ignoring ASCII case. If several rows
        // match, the last one read is returned. If none match, the result is null.
        Cursor cursor = db.query("RicambiManutenzione", TableRicambiManutenzione.COLUMNS,
                "DESCRIZIONE LIKE 'Ricambio generico'", null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ricambio = getRicambiManutenzioneCursor(cursor);
            }
        } finally {
            if( cursor != null) cursor.close();
        }

        return ricambio;
    }

    public ArrayList<String> getTipologieRicambiManutenzione( boolean consumo)
    {
        ArrayList<String> ricambioArticoloArrayList = new ArrayList<>();

        try {

            SQLiteDatabase db = this.getReadableDatabase();
            String SQLString = "SELECT DISTINCT TIPOLOGIA_RICAMBIO FROM RicambiManutenzione WHERE CONSUMO = " + (consumo ? 1 : 0);

            try (Cursor cur = db.rawQuery(SQLString, null)) {
                while (cur.moveToNext()) {

                    String tipologia = getTipologieRicambiCursor(cur);
                    ricambioArticoloArrayList.add(tipologia);
                }
            }

            return ricambioArticoloArrayList;

            } catch(Exception ex){
                Utils.gestioneEccezioni(this.context, ex);
            }

        // Returns an empty list when no rows match and null only on error. Callers have to handle
        // both.
        return null;
    }

    public int deleteRicambiManutenzione(){

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // An empty where clause removes every spare part in the table.
            return db.delete("RicambiManutenzione",  "", null);

        } catch (Exception ex) {

        }
        return -1;
    }

    /**
     * Any mapping failure, such as a missing column, leaves that field and the ones after it at
     * their defaults. The partly filled object is still returned.
     */
    private Ricambio_Articolo getRicambiManutenzioneCursor(Cursor cursor){

        Ricambio_Articolo articolo = new Ricambio_Articolo();
        try {
            articolo.ID = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
            articolo.Descrizione = cursor.getString(cursor.getColumnIndexOrThrow("DESCRIZIONE"));
            articolo.Prezzo_Vendita = cursor.getDouble(cursor.getColumnIndexOrThrow("PREZZO_VENDITA"));
            articolo.Tipologia = cursor.getString(cursor.getColumnIndexOrThrow("TIPOLOGIA_RICAMBIO"));
            // Only a stored 1 counts as a consumable. Any other value maps to false.
            articolo.Ricambio_Consumo = cursor.getInt(cursor.getColumnIndexOrThrow("CONSUMO")) == 1;
            articolo.Unita_Misura = cursor.getString(cursor.getColumnIndexOrThrow("UNITA_MISURA"));
            articolo.Prezzo_Costo = cursor.getDouble(cursor.getColumnIndexOrThrow("COSTO_UNITARIO"));
            articolo.Quantita = cursor.getInt(cursor.getColumnIndexOrThrow("QUANTITA"));
            articolo.iva = cursor.getInt(cursor.getColumnIndexOrThrow("IVA"));
        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
        }
        return articolo;
    }

    private String getTipologieRicambiCursor(Cursor cursor){

        String tipologia = "";
        try {

            tipologia = cursor.getString(cursor.getColumnIndexOrThrow("TIPOLOGIA_RICAMBIO"));
        } catch (Exception ex) {
            Utils.gestioneEccezioni(this.context, ex);
            tipologia = "";
        }
        return tipologia;
    }

    public void inserisciAllRicambiManutenzione( ArrayList<Ricambio_Articolo> ricambioArticoloArrayList)
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        // Every insert runs in one transaction. An exception before setTransactionSuccessful makes
        // endTransaction roll back all rows of the list. db.insert reports a failed row by
        // returning -1 without throwing, so such a row is skipped and the rest are still
        // committed.
        db.beginTransaction();
        try {
            // One ContentValues is reused for every row, and each key is overwritten on every
            // pass. Any column added here must be put on every iteration, or the previous part's
            // value is inserted again for the next one.
            ContentValues values = new ContentValues();

            for (Ricambio_Articolo articolo : ricambioArticoloArrayList) {

                values.put("ID", articolo.ID);
                values.put("DESCRIZIONE", articolo.Descrizione);
                values.put("ID_TIPO_RICAMBIO", articolo.id_tipologia);
                values.put("TIPOLOGIA_RICAMBIO", articolo.Tipologia);
                // The boolean is stored as 1 or 0, which is what getRicambiManutenzioneCursor and
                // the CONSUMO filters compare against.
                values.put("CONSUMO", articolo.Ricambio_Consumo);
                values.put("UNITA_MISURA", articolo.Unita_Misura);
                values.put("COSTO_UNITARIO", Double.valueOf(articolo.Prezzo_Costo));
                values.put("PREZZO_VENDITA", Double.valueOf(articolo.Prezzo_Vendita));
                values.put("IVA", articolo.iva);
                values.put("QUANTITA", Double.valueOf(articolo.Quantita));

                // These fields are written here, but getRicambiManutenzioneCursor does not read
                // them back.
                values.put("ID_MACCHINA", articolo.id_macchina);
                values.put("ID_MANUTENZIONE_DETAIL", articolo.ID_Manutenzione_Detail);
                // DESC_TIPO_MANUTENZIONE is always written as an empty string.
                values.put("DESC_TIPO_MANUTENZIONE", "");
                db.insert("RicambiManutenzione", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Local SQLite store for offline maintenance data. Most methods pass exceptions to
     * Utils.gestioneEccezioni and return false, -1 or null instead of throwing.
     */


    public interface TableWebServiceManutenzioniOffline extends BaseColumns {

        public static final String TABLE_NAME = "WebServiceManutenzioniOffline";
        public static final String URL = "URL";
        public static final String DATAORA = "DATAORA";
        public static final String RESPONSE = "RESPONSE";
        public static final String DATAORA_RESPONSE = "DATAORA_RESPONSE";
        public static final String ID_CHIAMATA = "ID_CHIAMATA";
        public static final String ID_MANUTENZIONE_DETAIL = "ID_MANUTENZIONE_DETAIL";
        public static final String TIPO = "TIPO";
        public static final String OBJ = "OBJ";
        public static final String PARAMETRI = "PARAMETRI";

        /**
         * COLUMNS is the projection order, so reads by index follow this array.
         */
        public static final String[] COLUMNS = {
                _ID,
                URL,
                DATAORA,
                RESPONSE,
                DATAORA_RESPONSE,
                ID_CHIAMATA,
                ID_MANUTENZIONE_DETAIL,
                TIPO,
                OBJ,
                PARAMETRI
        };
    }

    public interface TableRapportiniOffline extends BaseColumns {

        public static final String TABLE_NAME = "RapportiniOffline";
        public static final String ID = "ID";
        public static final String DESCRIZIONE = "DESCRIZIONE";
        public static final String NOTE = "NOTE";
        public static final String ID_MANUTENZIONE_DETAIL = "ID_MANUTENZIONE_DETAIL";
        public static final String ID_TIPO_MODELLO = "ID_TIPO_MODELLO";
        public static final String ID_TIPO_CLIENTE = "ID_TIPO_CLIENTE";
        public static final String PRIVACY = "PRIVACY";

        public static final String[] COLUMNS = {
                _ID,
                ID,
                DESCRIZIONE,
                NOTE,
                ID_MANUTENZIONE_DETAIL,
                ID_TIPO_MODELLO,
                ID_TIPO_CLIENTE,
                PRIVACY
        };
    }

    public interface TableRapportiniDetailOffline extends BaseColumns {

        public static final String TABLE_NAME = "RapportiniDetailOffline";
        public static final String ID = "ID";
        public static final String ID_RAPPORTINI_MODELLO = "ID_RAPPORTINI_MODELLO";
        public static final String ETICHETTA = "ETICHETTA";
        public static final String TIPO = "TIPO";
        public static final String ELENCO = "ELENCO";
        public static final String VALORE_DEFAULT = "V" +
                "ALORE_DEFAULT";
        public static final String COLORE = "COLORE";
        public static final String ORDINAMENTO = "ORDINAMENTO";
        public static final String ID_FLAG_ENABLE = "ID_FLAG_ENABLE";

        public static final String[] COLUMNS = {
                _ID,
                ID,
                ID_RAPPORTINI_MODELLO,
                ETICHETTA,
                TIPO,
                ELENCO,
                VALORE_DEFAULT,
                COLORE,
                ORDINAMENTO,
                ID_FLAG_ENABLE
        };
    }


    public boolean inserisciRicambiManutenzione(Ricambio_Articolo ric) {

        boolean cont = false;
        try {
            ContentValues values = new ContentValues();
            values.put("ID", ric.ID);
            values.put("DESCRIZIONE", ric.Descrizione);
            values.put("ID_TIPO_RICAMBIO", ric.id_tipologia);
            values.put("TIPOLOGIA_RICAMBIO", ric.Tipologia);
            values.put("CONSUMO", ric.Ricambio_Consumo);
            values.put("UNITA_MISURA", ric.Unita_Misura);
            values.put("COSTO_UNITARIO", ric.Prezzo_Costo);
            values.put("PREZZO_VENDITA", ric.Prezzo_Vendita);
            values.put("IVA", ric.iva);
            values.put("QUANTITA", ric.Quantita);
            values.put("ID_MACCHINA", ric.id_macchina);
            values.put("ID_MANUTENZIONE_DETAIL", ric.ID_Manutenzione_Detail);
            values.put("DESC_TIPO_MANUTENZIONE", "");

            // insert returns -1 on failure and rowids start at 1, so a value above 0 means the row
            // was written.
            long idItem = getWritableDatabase().insert("RicambiManutenzione", null, values);

            if (idItem > 0) {
                cont = true;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return cont;
    }

    /**
     * With a machine id the query joins through MacchineRicambiManutenzioniOffline and returns the
     * columns of both tables. Without one it returns a distinct subset of columns. Results are
     * capped at 100.
     */
    public Cursor getRicambiManutenzioniOfflineChiamata(String filtro, int idmacchina) {
        try {
            String query = "";
            if (idmacchina > 0) {
                query = "SELECT *  FROM RicambiManutenzioniOffline INNER JOIN MacchineRicambiManutenzioniOffline ON RicambiManutenzioniOffline.ID=MacchineRicambiManutenzioniOffline.ID_RICAMBIO WHERE MacchineRicambiManutenzioniOffline.ID_MACCHINA="
                        + idmacchina
                        + " AND RicambiManutenzioniOffline.DESCRIZIONE LIKE ?"
                        + "  ORDER BY lower(RicambiManutenzioniOffline.DESCRIZIONE) LIMIT 100";
            } else {
                query = "SELECT DISTINCT ID,DESCRIZIONE,UNITA_MISURA,PREZZO_COSTO,PREZZO_VENDITA  FROM RicambiManutenzioniOffline  WHERE RicambiManutenzioniOffline.DESCRIZIONE LIKE ?"
                        + "  ORDER BY lower(RicambiManutenzioniOffline.DESCRIZIONE) LIMIT 100";
            }

            // The filter is wrapped in % for a substring match, so % or _ typed by the user act as
            // wildcards. SQLite LIKE ignores case only for ASCII. Returns null on error; otherwise
            // the caller closes the cursor.
            Cursor cs = getReadableDatabase().rawQuery(query, new String[]{"%" + filtro + "%"});
            return cs;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return null;
    }

    public boolean inserisciLavorazioniManutenzioniOffline(Lavorazione lav) {
        boolean cont = false;
        try {
            ContentValues values = new ContentValues();
            values.put("ID", lav.ID);
            values.put("DESCRIZIONE", lav.Descrizione);
            values.put("ID_MACCHINA_TIPO", lav.ID_Macchina_Tipo);

            long idItem = getWritableDatabase().insert("LavorazioniManutenzioniOffline", null, values);
            if (idItem > 0) {
                cont = true;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return cont;
    }

    /**
     * Returns the number of rows deleted, or -1 after the error is reported.
     */
    public int deleteLavorazioniManutenzioniOffline(int ID_Macchina_Tipo) {
        try {

            return getWritableDatabase().delete("LavorazioniManutenzioniOffline", "ID_MACCHINA_TIPO=" + ID_Macchina_Tipo, null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return -1;
    }

    public Cursor getLavorazioniManutenzioniOfflineChiamata(String IDList) {
        try {
            String[] columns = new String[]{
                    "ID", "DESCRIZIONE"
            };
            String[] ids = elencoParametri(IDList);
            // One ? per id keeps the placeholders and bind values the same length: "4,7" gives IN
            // (?,?). An empty list gives IN (), which SQLite accepts and which matches no rows.
            String query = "SELECT DISTINCT " + TextUtils.join(",", columns) + " FROM LavorazioniManutenzioniOffline"
                    + "  WHERE ID_MACCHINA_TIPO IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")  ORDER BY lower(LavorazioniManutenzioniOffline.DESCRIZIONE)";
            Cursor cs = getReadableDatabase().rawQuery(query, ids);
            return cs;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return null;
    }

    /**
     * Splits a comma list, trims each item and drops empty ones, so "3, ,5" gives ["3","5"] and ""
     * gives an empty array. A null list throws NullPointerException.
     */
    private static String[] elencoParametri(String lista) {
        ArrayList<String> valori = new ArrayList<String>();
        for (String v : lista.split(",")) {
            String t = v.trim();
            if (t.length() > 0) {
                valori.add(t);
            }
        }
        return valori.toArray(new String[0]);
    }

    /**
     * This overload leaves TIPO and OBJ unset, so getRicambiChiamataOffline never returns these
     * rows.
     */
    public void inserisciWebServiceManutenzioniOffline(String URL, int ID_Chiamata, int ID_Manutenzione_Detail) {
        try {
            ContentValues values = new ContentValues();
            values.put(TableWebServiceManutenzioniOffline.URL, URL);
            values.put(TableWebServiceManutenzioniOffline.DATAORA, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
            values.put(TableWebServiceManutenzioniOffline.ID_CHIAMATA, ID_Chiamata);
            values.put(TableWebServiceManutenzioniOffline.ID_MANUTENZIONE_DETAIL, ID_Manutenzione_Detail);

            getWritableDatabase().insert(TableWebServiceManutenzioniOffline.TABLE_NAME, null, values);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * obj must be non-null, because getClass() is called on it.
     */
    public void inserisciWebServiceManutenzioniOffline(String URL, int ID_Chiamata, int ID_Manutenzione_Detail, Object obj) {
        try {
            ContentValues values = new ContentValues();
            values.put(TableWebServiceManutenzioniOffline.URL, URL);
            values.put(TableWebServiceManutenzioniOffline.DATAORA, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
            values.put(TableWebServiceManutenzioniOffline.ID_CHIAMATA, ID_Chiamata);
            values.put(TableWebServiceManutenzioniOffline.ID_MANUTENZIONE_DETAIL, ID_Manutenzione_Detail);
            values.put(TableWebServiceManutenzioniOffline.TIPO, obj.getClass().getName());
            // The JSON is stored as bytes in the platform default charset;
            // getRicambiChiamataOffline decodes with new String(bytes), which uses the same
            // default, so both sides must change together.
            values.put(TableWebServiceManutenzioniOffline.OBJ, new Gson().toJson(obj).getBytes());
            getWritableDatabase().insert(TableWebServiceManutenzioniOffline.TABLE_NAME, null, values);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * LIKE with no wildcards matches the whole description, ignoring ASCII case, and can update
     * several rows. Exceptions reach the caller.
     */
    public boolean setQuantitaRicambio(double QUANTITA, String DESCRIZIONE) {
        ContentValues values = new ContentValues();
        values.put("QUANTITA_REAL", QUANTITA);
        return getWritableDatabase().update("RicambiManutenzione", values, "DESCRIZIONE" +
                " LIKE ?", new String[]{String.valueOf(DESCRIZIONE)}) > 0;
    }

    /**
     * Returns the row that comes last in _ID order among the matches, or null if none match or an
     * error occurs.
     */
    public Ricambio_Articolo getDescrizioneRicambio(String DESCRIZIONE) {


        Ricambio_Articolo articoli = null;

        try {

            Cursor cs = getReadableDatabase().query("RicambiManutenzione",
                    TableRicambiManutenzione.COLUMNS,
                    "DESCRIZIONE LIKE ?",
                    new String[]{String.valueOf(DESCRIZIONE)}, null, null, BaseColumns._ID

            );
            while (cs.moveToNext()) {

                articoli = getRicambiManutenzioneCursor(cs);
            }
            cs.close();

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return articoli;
    }

    public ArrayList<Ricambio> getRicambiChiamataOffline(int ID_Chiamata) {
        ArrayList<Ricambio> ric = new ArrayList<Ricambio>();
        try {
            // ritornare gli obj pronti per essere inseriti
            Cursor cs = getReadableDatabase().query(TableWebServiceManutenzioniOffline.TABLE_NAME,
                    TableWebServiceManutenzioniOffline.COLUMNS,
                    TableWebServiceManutenzioniOffline.ID_CHIAMATA + " =  " + ID_Chiamata + " AND " + TableWebServiceManutenzioniOffline.TIPO + "='" + Ricambio.class.getName() + "'",
                    null, null, null, BaseColumns._ID);
            while (cs.moveToNext()) {
                byte[] objbytes = cs.getBlob(cs.getColumnIndexOrThrow(TableWebServiceManutenzioniOffline.OBJ));
                String json = new String(objbytes);
                Ricambio t = new Gson().fromJson(json, Ricambio.class);
                // The row's own _id replaces the ID decoded from JSON, so a caller can pass t.ID
                // to deleteRicambioChiamataOffline to drop this queued entry.
                t.ID = cs.getInt(cs.getColumnIndexOrThrow(TableWebServiceManutenzioniOffline._ID));
                ric.add(t);
            }

            cs.close();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return ric;
    }

    /**
     * Returns true only when a row was removed. Exceptions reach the caller.
     */
    public boolean deleteRicambioChiamataOffline(int ID) {
        return getWritableDatabase().delete(DatabaseHelper.TableWebServiceManutenzioniOffline.TABLE_NAME,
                BaseColumns._ID + " = " + ID,
                null) > 0;
    }

    /**
     * The detail id takes precedence over the call id. If both are zero or negative, nothing is
     * deleted.
     */
    public void eliminaWebServiceManutenzioniOffline(int ID_Chiamata, int ID_Manutenzione_Detail) {
        try {
            if (ID_Manutenzione_Detail > 0) {
                getWritableDatabase().delete(TableWebServiceManutenzioniOffline.TABLE_NAME,
                        TableWebServiceManutenzioniOffline.ID_MANUTENZIONE_DETAIL + " = " + ID_Manutenzione_Detail,
                        null);
            } else if (ID_Chiamata > 0) {
                getWritableDatabase().delete(TableWebServiceManutenzioniOffline.TABLE_NAME, TableWebServiceManutenzioniOffline.ID_CHIAMATA + " = " + ID_Chiamata, null);
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    public int getWebServiceManutenzioniOfflineCounter() {
        int cnt;
        try {
            // Must use the same condition as getWebServiceToSendManutenzioniOffline, or the count
            // will not match the rows actually sent. Returns -1 on error.
            String query = "SELECT COUNT(_id) as ID FROM WebServiceManutenzioniOffline WHERE RESPONSE IS NULL AND DATAORA_RESPONSE IS NULL AND ID_CHIAMATA = 0 ";

            Cursor cs = getReadableDatabase().rawQuery(query, null);
            // COUNT always yields exactly one row, so the result of moveToNext is not checked.
            cs.moveToNext();
            cnt = cs.getInt(0);
            cs.close();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            cnt = -1;
        }
        return cnt;
    }

    /**
     * Pending rows have no response yet and ID_CHIAMATA = 0. They come back in _ID order, which is
     * insertion order. The caller closes the cursor.
     */
    public Cursor getWebServiceToSendManutenzioniOffline() {
        return getReadableDatabase().query(TableWebServiceManutenzioniOffline.TABLE_NAME, TableWebServiceManutenzioniOffline.COLUMNS,
                TableWebServiceManutenzioniOffline.RESPONSE + " IS NULL AND " + TableWebServiceManutenzioniOffline.DATAORA_RESPONSE + " IS NULL AND " +
                        TableWebServiceManutenzioniOffline.ID_CHIAMATA + " = 0 "
                , null, null, null, BaseColumns._ID);
    }

    /**
     * Purges rows whose DATAORA_RESPONSE is more than one month old. Rows still waiting have a
     * NULL DATAORA_RESPONSE, the comparison never holds for them, and so they are never removed
     * here.
     */
    public int deleteWebServiceManutenzioniOfflinebyData() {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.MONTH, -1);
            Date d = calendar.getTime();
            return getWritableDatabase().delete(TableWebServiceManutenzioniOffline.TABLE_NAME
                    , TableWebServiceManutenzioniOffline.DATAORA_RESPONSE + " < '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"
                            , Locale.getDefault()).format(d) + "'", null);

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return -1;
    }

    /**
     * Setting RESPONSE and its timestamp takes the row out of the pending queries and makes it
     * eligible for the one-month purge. Returns the number of rows updated, or -1 on error.
     */
    public int aggiornaWebServiceManutenzioniOffline(long _id, String Response) {
        try {
            ContentValues values = new ContentValues();
            values.put(TableWebServiceManutenzioniOffline.RESPONSE, Response);
            values.put(TableWebServiceManutenzioniOffline.DATAORA_RESPONSE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
            return getWritableDatabase().update(TableWebServiceManutenzioniOffline.TABLE_NAME, values, TableWebServiceManutenzioniOffline._ID + " = " + _id, null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return -1;
    }

    /**
     * Same pending condition as the send queue, but for the rows of one call instead of
     * ID_CHIAMATA = 0.
     */
    public Cursor getWebServiceManutenzioniOfflineChiamata(int ID_Chiamata) {
        return getReadableDatabase().query(TableWebServiceManutenzioniOffline.TABLE_NAME, TableWebServiceManutenzioniOffline.COLUMNS,
                TableWebServiceManutenzioniOffline.RESPONSE + " IS NULL AND " + TableWebServiceManutenzioniOffline.DATAORA_RESPONSE + " IS NULL AND " +
                        TableWebServiceManutenzioniOffline.ID_CHIAMATA + " = " + ID_Chiamata
                , null, null, null, BaseColumns._ID);
    }

    /**
     * Returns -1 on failure without passing the exception to gestioneEccezioni.
     */
    public int deleteRapportiniOfflineID(String ID) {
        try {
            return getWritableDatabase().delete(TableRapportiniOffline.TABLE_NAME, TableRapportiniOffline.ID + "=?", new String[]{ID});
        } catch (Exception e) {
            return -1;
        }
    }

    public int deleteRapportiniDetailOfflineID(int ID_Rapportini_Modello) {
        try {
            return getWritableDatabase().delete(TableRapportiniDetailOffline.TABLE_NAME, TableRapportiniDetailOffline.ID_RAPPORTINI_MODELLO + "=" + ID_Rapportini_Modello, null);
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean inserisciRapportiniOffline(Rapportino rap) {


        boolean cont = false;
        try {
            ContentValues values = new ContentValues();
            values.put(TableRapportiniOffline.ID, rap.ID);
            values.put(TableRapportiniOffline.DESCRIZIONE, rap.Descrizione);
            values.put(TableRapportiniOffline.NOTE, rap.Note);
            values.put(TableRapportiniOffline.ID_MANUTENZIONE_DETAIL, rap.id_manutenzione_detail);
            values.put(TableRapportiniOffline.ID_TIPO_MODELLO, rap.id_tipo_modello);
            values.put(TableRapportiniOffline.ID_TIPO_CLIENTE, rap.id_tipo_cliente);
            values.put(TableRapportiniOffline.PRIVACY, rap.privacy);
            long idItem = getWritableDatabase().insert(TableRapportiniOffline.TABLE_NAME, null, values);

            if (idItem > 0) {
                cont = true;
            }
        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }

        return cont;
    }

    /**
     * agg_privacy takes precedence, and the id is then ignored. The id is matched against the ID
     * column, not ID_MANUTENZIONE_DETAIL. In every case only rows with ID_MANUTENZIONE_DETAIL = 0
     * are returned, sorted without regard to case.
     */
    public Cursor getRapportiniOffline(int id_manutenzione_detail, boolean agg_privacy) {
        try {
            String whereclause = "";
            if (agg_privacy) {
                whereclause = " AND " + TableRapportiniOffline.PRIVACY + " = 1";
            } else if (id_manutenzione_detail > 0) {

                whereclause = " AND " + TableRapportiniOffline.ID + " = " + id_manutenzione_detail;
            }
            return getReadableDatabase().query(TableRapportiniOffline.TABLE_NAME,
                    TableRapportiniOffline.COLUMNS,
                    TableRapportiniOffline.ID_MANUTENZIONE_DETAIL + " = 0" + whereclause, null, null, null, "lower(" + TableRapportiniOffline.DESCRIZIONE + ")");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return null;
    }

    public Cursor getRapportiniOfflineManutenzione(int ID_Manutenzione_Detail) {
        try {

            // A zero or negative id passes a null selection, which returns every row.
            return getReadableDatabase().query(TableRapportiniOffline.TABLE_NAME,
                    TableRapportiniOffline.COLUMNS,
                    ID_Manutenzione_Detail > 0 ? TableRapportiniOffline.ID_MANUTENZIONE_DETAIL + " = " + ID_Manutenzione_Detail : null, null, null, null, "lower(" + TableRapportiniOffline.DESCRIZIONE + ")");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return null;
    }

    public Cursor getRapportiniDetailOffline(String ID_Rapportini_Modello) {
        try {
            // COLUMNS[0] is _ID, so copying from index 1 leaves it out. DISTINCT then compares
            // only the data columns, and the returned cursor has no _id column.
            String[] col_RapportiniDetailOffline = new String[TableRapportiniDetailOffline.COLUMNS.length - 1];
            System.arraycopy(TableRapportiniDetailOffline.COLUMNS, 1, col_RapportiniDetailOffline, 0, col_RapportiniDetailOffline.length);
            // Rows are ordered by ORDINAMENTO, with ID breaking ties between equal ORDINAMENTO
            // values.
            return getReadableDatabase().query(true, TableRapportiniDetailOffline.TABLE_NAME,
                    col_RapportiniDetailOffline
                    , TableRapportiniDetailOffline.ID_RAPPORTINI_MODELLO + " = ?"
                    , new String[]{ID_Rapportini_Modello}, null, null, TableRapportiniDetailOffline.ORDINAMENTO + "," + TableRapportiniDetailOffline.ID, null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return null;
    }

    public boolean inserisciRapportiniDetailOffline(RapportinoItem detres) {

        boolean cont = false;
        try {
            ContentValues values = new ContentValues();
            values.put(TableRapportiniDetailOffline.ID, detres.ID);
            values.put(TableRapportiniDetailOffline.ID_RAPPORTINI_MODELLO, detres.ID_Rapportini_Modello);
            values.put(TableRapportiniDetailOffline.ETICHETTA, detres.Etichetta);
            values.put(TableRapportiniDetailOffline.TIPO, detres.Tipo);
            values.put(TableRapportiniDetailOffline.ELENCO, detres.Elenco);
            values.put(TableRapportiniDetailOffline.VALORE_DEFAULT, detres.Valore_Default);
            values.put(TableRapportiniDetailOffline.COLORE, detres.Colore);
            values.put(TableRapportiniDetailOffline.ORDINAMENTO, detres.Ordinamento);
            long idItem = getWritableDatabase().insert(TableRapportiniDetailOffline.TABLE_NAME, null, values);

            if (idItem > 0) {
                cont = true;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return cont;
    }

    /**
     * Missing keys become 0 through optInt and "" through optString. The keys "colore" and
     * "id_flag_enable" are lowercase, unlike the others. Only this path writes ID_FLAG_ENABLE.
     */
    public void inserisciRapportiniDetailOfflineJSON(JSONObject json) {

        try {
            ContentValues values = new ContentValues();
            values.put(TableRapportiniDetailOffline.ID, json.optInt("ID"));
            values.put(TableRapportiniDetailOffline.ID_RAPPORTINI_MODELLO, json.optInt("ID_Rapportini_Modello"));
            values.put(TableRapportiniDetailOffline.ETICHETTA, json.optString("Etichetta"));
            values.put(TableRapportiniDetailOffline.TIPO, json.optInt("Tipo"));
            values.put(TableRapportiniDetailOffline.ELENCO, json.optString("Elenco"));
            values.put(TableRapportiniDetailOffline.VALORE_DEFAULT, json.optString("Valore_Default"));
            values.put(TableRapportiniDetailOffline.COLORE, json.optString("colore"));
            values.put(TableRapportiniDetailOffline.ORDINAMENTO, json.optInt("Ordinamento"));
            values.put(TableRapportiniDetailOffline.ID_FLAG_ENABLE, json.optInt("id_flag_enable"));
            getWritableDatabase().insert(TableRapportiniDetailOffline.TABLE_NAME, null, values);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }


     public interface TableChiamateOffline extends BaseColumns{
        public static final String TABLE_NAME = "ChiamateOffline";
        public static final String ID_CHIAMATA = "ID_CHIAMATA";
        public static final String CONTENT = "CONTENT";
         public static final String OFFLINE = "OFFLINE";

         public static final String[] COLUMNS = {
                TableChiamateOffline._ID,
                TableChiamateOffline.ID_CHIAMATA,
                TableChiamateOffline.CONTENT,
                TableChiamateOffline.OFFLINE
        };
    }

    /**
     * MessageFormat treats single quotes as escapes, so any quoted literal added to createStr must
     * be written with doubled quotes.
     */
    private void creaTableChiamateOffline(SQLiteDatabase db) {
        try {
            String createStr = "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                                                "{2} INTEGER NOT NULL," +
                                                "{3} BLOB NOT NULL," +
                                                "{4} BIT NOT NULL DEFAULT 0)";
            String qeurystr = MessageFormat.format(createStr,
                                                TableChiamateOffline.TABLE_NAME,
                                                TableChiamateOffline._ID,
                                                TableChiamateOffline.ID_CHIAMATA,
                                                TableChiamateOffline.CONTENT,
                                                TableChiamateOffline.OFFLINE);

            db.execSQL(qeurystr);

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Only rows with OFFLINE = 0 are removed, so calls marked offline survive. Exceptions reach
     * the caller.
     */
    public Integer deleteChiamateOffline(){
        return getWritableDatabase().delete(TableChiamateOffline.TABLE_NAME
                , TableChiamateOffline.OFFLINE + "= 0"
                ,null);
    }

    public Integer deleteChiamataOffline(int ID_Chiamata){
        return getWritableDatabase().delete(TableChiamateOffline.TABLE_NAME
                , TableChiamateOffline.ID_CHIAMATA + "= " + ID_Chiamata
                ,null);
    }

    public void inserisciChiamataOffline(Chiamata ch, boolean toOffline){
        try {
            //Serializzo la CHIAMATA in JSON
            String strJSON = new Gson().toJson(ch);

            //Inserisco la chiamata nel DB locale
            ContentValues values = new ContentValues();
            // The table has no unique constraint on ID_CHIAMATA, so inserting the same call twice
            // stores two rows.
            values.put(TableChiamateOffline.ID_CHIAMATA, ch.ID_Chiamata);
            values.put(TableChiamateOffline.CONTENT, strJSON.getBytes());
            values.put(TableChiamateOffline.OFFLINE, toOffline);

            // insertOrThrow raises on failure, so the error reaches gestioneEccezioni instead of
            // being reported as -1.
            getWritableDatabase().insertOrThrow(TableChiamateOffline.TABLE_NAME,null,values);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);

        }
    }

    public boolean setChiamataOffline(int ID_Chiamata, boolean offline){
        ContentValues values = new ContentValues();
        values.put(TableChiamateOffline.OFFLINE, offline);
        return getWritableDatabase().update(TableChiamateOffline.TABLE_NAME, values, TableChiamateOffline.ID_CHIAMATA+" = " + ID_Chiamata, null) > 0;
    }

    /**
     * Delete then insert replaces every row of the call with a single one, and always marks it
     * offline whatever its flag was before.
     */
    public boolean updateChiamataOffline(Chiamata chiamata){
        try{
            deleteChiamataOffline(chiamata.ID_Chiamata);
            inserisciChiamataOffline(chiamata, true);

            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * IDs come back in insertion order and can repeat if a call was stored more than once.
     * Exceptions reach the caller.
     */
    public ArrayList<Integer> getIdChiamateOffline() {
        ArrayList<Integer> chIDs = new ArrayList<Integer>();
        Cursor cs = getReadableDatabase().query(TableChiamateOffline.TABLE_NAME, TableChiamateOffline.COLUMNS, null, null, null, null, BaseColumns._ID);
        while(cs.moveToNext()){
            int chiamataID = cs.getInt(cs.getColumnIndexOrThrow(TableChiamateOffline.ID_CHIAMATA));
            chIDs.add(chiamataID);
        }
        cs.close();
        return chIDs;
    }

    /**
     * Local SQLite store for offline calls, their documents, queued uploads and GeoLogger readings,
     * DDTs and movements. Most methods catch their own exceptions and pass them to
     * Utils.gestioneEccezioni. Methods returning a Cursor return null on failure, and the caller must
     * close any cursor it gets.
     */


    /**
     * Columns of DocumentiOffline. The reads below locate columns with getColumnIndexOrThrow, so
     * they do not depend on the order of COLUMNS.
     */
    public interface TableDocumentiOffline extends BaseColumns {

        String TABLE_NAME = "DocumentiOffline";

        String ID_CHIAMATA = "ID_CHIAMATA";

        String TABELLA_TIPO = "TABELLA_TIPO";

        String TABELLA_ID = "TABELLA_ID";

        String CONTENT = "CONTENT";

        String LOCAL_PATH = "LOCAL_PATH";

        String[] COLUMNS = {

                _ID,
                ID_CHIAMATA,
                TABELLA_TIPO,
                TABELLA_ID,
                CONTENT,
                LOCAL_PATH

        };

    }


    public interface TableDocumentiSend extends BaseColumns {

        String TABLE_NAME = "DocumentiSend";

        String LINK = "LINK";

        String BYTES = "BYTES";

        String PARAMS = "PARAMS";

        String[] COLUMNS = {

                _ID,
                LINK,
                BYTES,
                PARAMS

        };

    }

    public interface TableGeoLoggerLog extends BaseColumns {

        String TABLE_NAME = "GeoLoggerLog";

        String CODICE = "CODICE";

        String SENSORE = "SENSORE";

        String DATAORA = "DATAORA";

        String VALORE = "VALORE";

        String DATAORA_SQL = "DATAORA_SQL";

        String[] COLUMNS = {

                _ID,
                CODICE,
                SENSORE,
                DATAORA,
                VALORE,
                DATAORA_SQL

        };

    }

    // GeoLoggerMovimenti ///////////////////////////////////////////////////
    public interface TableGeoLoggerMovimenti extends BaseColumns {

        String TABLE_NAME = "GeoLoggerMovimenti";

        String CODICE = "CODICE";

        String CODICE_DDT = "CODICE_DDT";

        String ESPORTAZIONE_CODICE = "ESPORTAZIONE_CODICE";

        String TIPO = "TIPO";

        String VERSO = "VERSO";

        String DATAORA = "DATAORA";

        String DATAORA_INSERIMENTO = "DATAORA_INSERIMENTO";

        String QUANTITA = "QUANTITA";

        /**
         * QUANTITA is last because alterTableGeoLoggerMovimenti_170123 appends it to older tables.
         * Fresh tables put it in the same position.
         */
        String[] COLUMNS = {

                _ID,
                CODICE,
                CODICE_DDT,
                ESPORTAZIONE_CODICE,
                TIPO,
                VERSO,
                DATAORA,
                DATAORA_INSERIMENTO,
                QUANTITA

        };

    }


    /**
     * Returns the calls in insertion order (_ID ascending). Any non-zero OFFLINE value maps to
     * true.
     */
    public ArrayList<Chiamata> getChiamateOffline() {

        ArrayList<Chiamata> chiamate = new ArrayList<>();

        Cursor cursor = getReadableDatabase().query(TableChiamateOffline.TABLE_NAME, TableChiamateOffline.COLUMNS, null, null, null, null, TableChiamateOffline._ID);

        while (cursor.moveToNext()) {

            Chiamata chiamata = (new Gson()).fromJson(new String(cursor.getBlob(cursor.getColumnIndexOrThrow(TableChiamateOffline.CONTENT))), Chiamata.class);

            chiamata.offline = (cursor.getInt(cursor.getColumnIndexOrThrow(TableChiamateOffline.OFFLINE)) > 0);

            chiamate.add(chiamata);
        }

        cursor.close();

        return chiamate;
    }

    private void creaTableDocumentiOffline(SQLiteDatabase sqLiteDatabase) {

        try {

            // MessageFormat treats a single quote as an escape character. A SQL string literal
            // added to any of these templates would need its quotes doubled.
            sqLiteDatabase.execSQL(MessageFormat.format(

                    "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} INTEGER NOT NULL,{4} INTEGER NOT NULL,{5} BLOB NOT NULL,{6} TEXT NOT NULL)",

                    TableDocumentiOffline.TABLE_NAME,
                    TableDocumentiOffline._ID,
                    TableDocumentiOffline.ID_CHIAMATA,
                    TableDocumentiOffline.TABELLA_TIPO,
                    TableDocumentiOffline.TABELLA_ID,
                    TableDocumentiOffline.CONTENT,
                    TableDocumentiOffline.LOCAL_PATH

            ));

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

        }
    }

    /**
     * Returns false on any failure, including a duplicate or constraint error thrown by
     * insertOrThrow, without reporting it.
     */
    public boolean inserisciDocumentiOffline(int idChiamata, JSONObject content, String localPath) {

        try {

            ContentValues values = new ContentValues();

            values.put(TableDocumentiOffline.ID_CHIAMATA, idChiamata);

            values.put(TableDocumentiOffline.CONTENT, content.toString().getBytes());

            // optInt yields 0 when the key is missing or not numeric. Such documents are stored
            // with TABELLA_TIPO and TABELLA_ID of 0.
            values.put(TableDocumentiOffline.TABELLA_TIPO, content.optInt("Tabella_Tipo"));

            values.put(TableDocumentiOffline.TABELLA_ID, content.optInt("Tabella_ID"));

            values.put(TableDocumentiOffline.LOCAL_PATH, localPath);

            long rowId = getWritableDatabase().insertOrThrow(TableDocumentiOffline.TABLE_NAME, null, values);

            // insertOrThrow throws instead of returning -1. AUTOINCREMENT ids start at 1, so this
            // is true for every row that is written.
            return rowId > 0;

        } catch (Exception exc) {

            return false;

        }
    }

    /**
     * Deletes every document of the call and returns the number of rows removed.
     */
    public Integer deleteDocumentiOffline(int idChiamata) {

        return getWritableDatabase().delete(TableDocumentiOffline.TABLE_NAME, TableDocumentiOffline.ID_CHIAMATA + " = " + idChiamata, null);

    }

    public ArrayList<JSONObject> getDocumentiOffline(int idChiamata, int tabellaTipo, int tabellaId) {

        ArrayList<JSONObject> array = new ArrayList<>();

        String where = TableDocumentiOffline.ID_CHIAMATA + " = " + idChiamata;

        // Only a tabellaTipo above 1 narrows the result to one record. With 0 or 1, every document
        // of the call is returned and tabellaId is ignored.
        if (tabellaTipo > 1)

            where += " AND " + TableDocumentiOffline.TABELLA_TIPO + " = " + tabellaTipo + " AND " + TableDocumentiOffline.TABELLA_ID + " = " + tabellaId;


        Cursor cursor = getReadableDatabase().query(TableDocumentiOffline.TABLE_NAME, TableDocumentiOffline.COLUMNS, where, null, null, null, TableDocumentiOffline.ID_CHIAMATA);

        while (cursor.moveToNext()) {

            try {

                // The blob is decoded with the same default charset that encoded it in
                // inserisciDocumentiOffline.
                JSONObject document = new JSONObject(new String(cursor.getBlob(cursor.getColumnIndexOrThrow(TableDocumentiOffline.CONTENT))));

                // The stored path is exposed to callers under the key "local_path", which is not
                // part of the saved JSON.
                document.put("local_path", cursor.getString(cursor.getColumnIndexOrThrow(TableDocumentiOffline.LOCAL_PATH)));

                array.add(document);

            } catch (Exception ex) {

                Utils.gestioneEccezioni(context, ex);

            }
        }

        cursor.close();

        return array;
    }

    private void creaTableDocumentiSend(SQLiteDatabase sqLiteDatabase) {

        try {

            sqLiteDatabase.execSQL(MessageFormat.format(

                    "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NOT NULL,{3} BLOB NOT NULL,{4} TEXT NOT NULL)",

                    TableDocumentiSend.TABLE_NAME,
                    TableDocumentiSend._ID,
                    TableDocumentiSend.LINK,
                    TableDocumentiSend.BYTES,
                    TableDocumentiSend.PARAMS

            ));

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

        }
    }

    /**
     * Queues an upload. Gson serializes a null parameter list as the text "null", which satisfies
     * the NOT NULL column on PARAMS.
     */
    public void inserisciDocumentiSend(String link, byte[] bytes, ArrayList<UploadParameter> parameters) {

        try {

            Gson gson = new Gson();

            String params = gson.toJson(parameters);

            ContentValues values = new ContentValues();

            values.put(TableDocumentiSend.LINK, link);

            values.put(TableDocumentiSend.BYTES, bytes);

            values.put(TableDocumentiSend.PARAMS, params);

            getWritableDatabase().insertOrThrow(TableDocumentiSend.TABLE_NAME, null, values);

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

        }
    }

    /**
     * Oldest queued upload first. The caller owns and closes the cursor.
     */
    public Cursor getDocumentiSend() {

        return getReadableDatabase().query(TableDocumentiSend.TABLE_NAME, TableDocumentiSend.COLUMNS, null, null, null, null, TableDocumentiSend._ID);

    }

    public Integer deleteDocumentiSend(int id) {

        return getWritableDatabase().delete(TableDocumentiSend.TABLE_NAME, TableDocumentiSend._ID + "= " + id, null);

    }

    private void creaTableGeoLoggerLog(SQLiteDatabase sqLiteDatabase) {

        try {

            sqLiteDatabase.execSQL(MessageFormat.format(

                    "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NOT NULL,{3} INT NOT NULL,{4} TEXT NOT NULL,{5} REAL NOT NULL,{6} TEXT NOT NULL)",

                    TableGeoLoggerLog.TABLE_NAME,
                    TableGeoLoggerLog._ID,
                    TableGeoLoggerLog.CODICE,
                    TableGeoLoggerLog.SENSORE,
                    TableGeoLoggerLog.DATAORA,
                    TableGeoLoggerLog.VALORE,
                    TableGeoLoggerLog.DATAORA_SQL

            ));

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

        }
    }

    /**
     * dataora must be "dd/MM/yyyy HH:mm:ss". An unparsable value throws and is reported, and
     * nothing is inserted.
     */
    public void inserisciGeoLoggerLog(String codice, int sensore, String dataora, double valore) {

        try {

            // Data

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

            Date date = sdf.parse(dataora);

            if (date == null) return;

            // Stores a second copy as "yyyy-MM-dd HH:mm:ss". In that form, text comparison and
            // sorting follow time order, which the dd/MM/yyyy form does not.
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            String dataora_sql = sdf.format(date);

            // insert

            ContentValues values = new ContentValues();

            values.put(TableGeoLoggerLog.CODICE, codice);

            values.put(TableGeoLoggerLog.SENSORE, sensore);

            values.put(TableGeoLoggerLog.DATAORA, dataora);

            values.put(TableGeoLoggerLog.VALORE, valore);

            values.put(TableGeoLoggerLog.DATAORA_SQL, dataora_sql);

            getWritableDatabase().insert(TableGeoLoggerLog.TABLE_NAME, null, values);

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

        }
    }

    public Cursor getGeoLoggerLogByCodice(String codice) {

        try {

            // String.valueOf turns a null codice into the text "null", so the query matches that
            // literal rather than failing.
            return getReadableDatabase().query(TableGeoLoggerLog.TABLE_NAME, TableGeoLoggerLog.COLUMNS, TableGeoLoggerLog.CODICE + " = ?", new String[]{String.valueOf(codice)}, null, null, TableGeoLoggerLog.DATAORA);

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

            return null;
        }
    }

    public void deleteGeoLoggerLogByCodice(String codice) {

        try {

            getWritableDatabase().delete(TableGeoLoggerLog.TABLE_NAME, TableGeoLoggerLog.CODICE + " = ?", new String[]{String.valueOf(codice)});

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

        }
    }

    /**
     * Creates DOCUMENTO_TRASPORTO and NUMERO_CONSEGNA as TEXT NULL, the same as
     * alterTableGeoLoggerDDT_170123. This keeps new tables identical to altered ones.
     */
    private void creaTableGeoLoggerDDT(SQLiteDatabase sqLiteDatabase) {

        try {

            sqLiteDatabase.execSQL(MessageFormat.format(

                    "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NOT NULL,{3} TEXT NOT NULL,{4} TEXT NOT NULL,{5} INT NOT NULL,{6} INT NOT NULL,{7} TEXT NOT NULL,{8} INT NOT NULL,{9} TEXT NOT NULL,{10} TEXT NOT NULL,{11} TEXT NOT NULL,{12} TEXT NOT NULL,{13} TEXT NOT NULL,{14} TEXT NOT NULL,{15} TEXT NULL,{16} TEXT NULL)",

                    "GeoLoggerDDT",
                    TableGeoLoggerDDT._ID,
                    "CODICE_DDT",
                    "CODICE_MITTENTE",
                    "CODICE_DESTINATARIO",
                    "ID_GIRO",
                    "TIPO",
                    "ID_DISPOSITIVO",
                    "ID_OPERATORE",
                    "ID_VEICOLO",
                    "DATAORA_INIZIO",
                    "DATAORA_FINE",
                    "DATAORA_TRASMISSIONE",
                    "FIRMA_CONSEGNA",
                    "FIRMA_RICEZIONE",
                    "DOCUMENTO_TRASPORTO",
                    "NUMERO_CONSEGNA"

            ));

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

        }
    }

    /**
     * Both ALTERs share one try block. If the first throws, for example because the column already
     * exists, the second is not run.
     */
    private void alterTableGeoLoggerDDT_170123(SQLiteDatabase sqLiteDatabase) {

        try {

            sqLiteDatabase.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", "GeoLoggerDDT",
                    "DOCUMENTO_TRASPORTO"));

            sqLiteDatabase.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", "GeoLoggerDDT",
                    "NUMERO_CONSEGNA"));

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

        }
    }

    /**
     * DATAORA_FINE, DATAORA_TRASMISSIONE and the document fields are compared with '' by the
     * queries below. An empty string marks "not yet set", so callers should pass "" rather than
     * null.
     */
    public boolean inserisciGeoLoggerDDT(String codice_ddt, String codice_mittente, String codice_destinatario, int id_giro, int tipo, String id_dispositivo, int id_operatore, String id_veicolo, String dataora_inizio, String dataora_fine, String dataora_trasmissione, String firma_consegna, String documentoTrasporto, String numeroConsegna) {

        try {

            ContentValues values = new ContentValues();

            values.put("CODICE_DDT", codice_ddt);

            values.put("CODICE_MITTENTE", codice_mittente);

            values.put("CODICE_DESTINATARIO", codice_destinatario);

            values.put("ID_GIRO", id_giro);

            values.put("TIPO", tipo);

            values.put("ID_DISPOSITIVO", id_dispositivo);

            values.put("ID_OPERATORE", id_operatore);

            values.put("ID_VEICOLO", id_veicolo);

            values.put("DATAORA_INIZIO", dataora_inizio);

            values.put("DATAORA_FINE", dataora_fine);

            values.put("DATAORA_TRASMISSIONE", dataora_trasmissione);

            values.put("FIRMA_CONSEGNA", firma_consegna);

            // Receipt signature starts empty to satisfy NOT NULL. aggiornaFineGeoLoggerDDT fills
            // it when the DDT is closed.
            values.put("FIRMA_RICEZIONE", "");

            values.put("DOCUMENTO_TRASPORTO", documentoTrasporto);

            values.put("NUMERO_CONSEGNA", numeroConsegna);

            // insert returns -1 on failure, hence the id > 0 check.
            long id = getWritableDatabase().insert("GeoLoggerDDT", null, values);

            return id > 0;

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

        }

        return false;
    }

    /**
     * Stores "" for both document fields. Only such rows are selected by
     * getGeoLoggerDDTGiornalieri and getGeoLoggerDDTDaTrasmettere.
     */
    public boolean inserisciGeoLoggerDDT(String codice_ddt, String codice_mittente, String codice_destinatario, int id_giro, int tipo, String id_dispositivo, int id_operatore, String id_veicolo, String dataora_inizio, String dataora_fine, String dataora_trasmissione, String firma_consegna) {

        return inserisciGeoLoggerDDT(codice_ddt, codice_mittente, codice_destinatario, id_giro, tipo, id_dispositivo, id_operatore, id_veicolo, dataora_inizio, dataora_fine, dataora_trasmissione, firma_consegna, "", "");

    }

    public Cursor getGeoLoggerDDTGiornalieriByUbicazione(String ubicazione) {

        try {

            // The range below relies on DATAORA_INIZIO being stored as "yyyy-MM-dd HH:mm:ss" text.
            // Both bounds are inclusive and cover today on the device clock.
            String data = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(System.currentTimeMillis());

            return getReadableDatabase().query("GeoLoggerDDT", new String[]{"CODICE_DDT"}, "(CODICE_MITTENTE = ? OR CODICE_DESTINATARIO = ?) AND (DATAORA_INIZIO >= '" + data + " 00:00:00' AND DATAORA_INIZIO <= '" + data + " 23:59:59')", new String[]{String.valueOf(ubicazione), String.valueOf(ubicazione)}, null, null, TableGeoLoggerDDT._ID);

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

            return null;
        }
    }

    public Cursor getGeoLoggerDDTGiornalieri() {

        try {

            String data = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(System.currentTimeMillis());

            return getReadableDatabase().query("GeoLoggerDDT", new String[]{"CODICE_DDT", "DATAORA_INIZIO", "DATAORA_FINE"}, "(DATAORA_INIZIO >= '" + data + " 00:00:00' AND DATAORA_INIZIO <= '" + data + " 23:59:59')" + " AND DOCUMENTO_TRASPORTO = ''" + " AND NUMERO_CONSEGNA = ''", null, null, null, "CODICE_DDT");

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

            return null;
        }
    }

    /**
     * To transmit means closed (DATAORA_FINE set), not yet sent, and not tied to a transport
     * document.
     */
    public Cursor getGeoLoggerDDTDaTrasmettere() {

        try {

            return getReadableDatabase().query("GeoLoggerDDT", new String[]{"CODICE_DDT"}, "DATAORA_TRASMISSIONE = '' AND DATAORA_FINE <> '' AND DOCUMENTO_TRASPORTO = '' AND NUMERO_CONSEGNA = '' ", null, null, null, TableGeoLoggerDDT._ID);

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

            return null;
        }
    }

    public Cursor getGeoLoggerDDTByCodice(String codice_ddt) {

        try {

            return getReadableDatabase().query("GeoLoggerDDT", TableGeoLoggerDDT.COLUMNS, "CODICE_DDT = ?", new String[]{String.valueOf(codice_ddt)}, null, null, TableGeoLoggerDDT._ID);

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

            return null;
        }
    }

    public Cursor getGeoLoggerDDTByDocViaggio(String docViaggio, String numeroConsegna) {

        try {

            return getReadableDatabase().query("GeoLoggerDDT", TableGeoLoggerDDT.COLUMNS, "DOCUMENTO_TRASPORTO = ? AND NUMERO_CONSEGNA = ?", new String[]{String.valueOf(docViaggio), String.valueOf(numeroConsegna)}, null, null, TableGeoLoggerDDT._ID);

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

            return null;
        }
    }

    public boolean checkExistDDT(String codice_ddt) {

        try {

            // COUNT always returns exactly one row, so moveToNext and getInt(0) work on an empty
            // table and give 0.
            Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(" + TableGeoLoggerDDT._ID + ") as ID FROM GeoLoggerDDT WHERE CODICE_DDT = ?", new String[]{String.valueOf(codice_ddt)});

            cursor.moveToNext();

            int result = cursor.getInt(0);

            cursor.close();

            return result > 0;

        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);

            return false;
        }
    }

    public boolean checkStatusOpenDDT(String codice_ddt) {

        try {

            // Open means DATAORA_FINE is still empty. In SQLite, == is the same as =.
            Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(" + TableGeoLoggerDDT._ID + ") as ID FROM GeoLoggerDDT WHERE CODICE_DDT = ? AND DATAORA_FINE == ''", new String[]{String.valueOf(codice_ddt)});

            cursor.moveToNext();

            int result = cursor.getInt(0);

            cursor.close();

            return result > 0;

        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);

            return false;
        }
    }

    /**
     * Updates every row sharing codice_ddt, not a single row.
     */
    public void aggiornaFineGeoLoggerDDT(String codice_ddt, String dataora_fine, String firma_ricezione) {

        try {

            ContentValues values = new ContentValues();

            values.put("DATAORA_FINE", dataora_fine);

            values.put("FIRMA_RICEZIONE", firma_ricezione);

            getWritableDatabase().update("GeoLoggerDDT", values, "CODICE_DDT = ?", new String[]{String.valueOf(codice_ddt)});

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

        }
    }

    public void setGeoLoggerDDTSentByCodice(String codice_ddt) {

        try {

            ContentValues values = new ContentValues();

            // Any non-empty value removes the DDT from getGeoLoggerDDTDaTrasmettere. Only the date
            // is stored, without a time.
            values.put(

                    "DATAORA_TRASMISSIONE",

                    new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(System.currentTimeMillis())

            );

            getWritableDatabase().update("GeoLoggerDDT", values, "CODICE_DDT = ?", new String[]{String.valueOf(codice_ddt)});

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

        }
    }

    private void creaTableGeoLoggerMovimenti(SQLiteDatabase sqLiteDatabase) {

        try {

            sqLiteDatabase.execSQL(MessageFormat.format(

                    "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NOT NULL,{3} TEXT NOT NULL,{4} TEXT NOT NULL,{5} INT NOT NULL,{6} INT NOT NULL,{7} TEXT NOT NULL,{8} TEXT NOT NULL,{9} INT NOT NULL DEFAULT 0)",

                    TableGeoLoggerMovimenti.TABLE_NAME,
                    TableGeoLoggerMovimenti._ID,
                    TableGeoLoggerMovimenti.CODICE,
                    TableGeoLoggerMovimenti.CODICE_DDT,
                    TableGeoLoggerMovimenti.ESPORTAZIONE_CODICE,
                    TableGeoLoggerMovimenti.TIPO,
                    TableGeoLoggerMovimenti.VERSO,
                    TableGeoLoggerMovimenti.DATAORA,
                    TableGeoLoggerMovimenti.DATAORA_INSERIMENTO,
                    TableGeoLoggerMovimenti.QUANTITA

            ));

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

        }
    }

    private void alterTableGeoLoggerMovimenti_170123(SQLiteDatabase sqLiteDatabase) {

        try {

            // SQLite refuses ADD COLUMN ... NOT NULL without a default. DEFAULT 0 is required
            // here, and existing rows get 0.
            sqLiteDatabase.execSQL(MessageFormat.format(

                    "ALTER TABLE {0} ADD COLUMN {1} INT NOT NULL DEFAULT 0",

                    TableGeoLoggerMovimenti.TABLE_NAME,
                    TableGeoLoggerMovimenti.QUANTITA

            ));

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

        }
    }

    public boolean inserisciGeoLoggerMovimenti(String codice, String codice_ddt, String esportazione_codice, int tipo, int verso, String dataora, String dataora_inserimento, int quantita) {

        try {

            ContentValues values = new ContentValues();

            values.put(TableGeoLoggerMovimenti.CODICE, codice);

            values.put(TableGeoLoggerMovimenti.CODICE_DDT, codice_ddt);

            values.put(TableGeoLoggerMovimenti.ESPORTAZIONE_CODICE, esportazione_codice);

            values.put(TableGeoLoggerMovimenti.TIPO, tipo);

            values.put(TableGeoLoggerMovimenti.VERSO, verso);

            values.put(TableGeoLoggerMovimenti.DATAORA, dataora);

            values.put(TableGeoLoggerMovimenti.DATAORA_INSERIMENTO, dataora_inserimento);

            values.put(TableGeoLoggerMovimenti.QUANTITA, quantita);

            long id = getWritableDatabase().insert(TableGeoLoggerMovimenti.TABLE_NAME, null, values);

            return id > 0;

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

            return false;
        }
    }

    /**
     * Quantity 0 matches the column default.
     */
    public boolean inserisciGeoLoggerMovimenti(String codice, String codice_ddt, String esportazione_codice, int tipo, int verso, String dataora, String dataora_inserimento) {

        return inserisciGeoLoggerMovimenti(codice, codice_ddt, esportazione_codice, tipo, verso, dataora, dataora_inserimento, 0);

    }

    /**
     * Unlike the other readers, this one returns null on failure without reporting it.
     */
    public Cursor getGeoLoggerMovimenti() {

        try {

            return getReadableDatabase().query(TableGeoLoggerMovimenti.TABLE_NAME, TableGeoLoggerMovimenti.COLUMNS, null, null, null, null, TableGeoLoggerMovimenti._ID);

        } catch (Exception ignored) {

        }

        return null;
    }

    public Cursor getGeoLoggerMovimentiByDDTeUbicazione(String codice_ddt, String codice_ubicazione) {

        try {

            // Bind order follows the WHERE clause: codice_ubicazione fills ESPORTAZIONE_CODICE and
            // codice_ddt fills CODICE_DDT, the reverse of the parameter order.
            return getReadableDatabase().query(TableGeoLoggerMovimenti.TABLE_NAME, TableGeoLoggerMovimenti.COLUMNS, TableGeoLoggerMovimenti.ESPORTAZIONE_CODICE + " = ? AND " + TableGeoLoggerMovimenti.CODICE_DDT + " = ?", new String[]{String.valueOf(codice_ubicazione), String.valueOf(codice_ddt)}, null, null, TableGeoLoggerMovimenti._ID);

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

            return null;
        }
    }

    public Cursor getGeoLoggerMovimentiVersoByDDT(String codice_ddt, int verso) {

        try {

            // verso is an int, so it is concatenated directly. Only codice_ddt is bound.
            return getReadableDatabase().query(TableGeoLoggerMovimenti.TABLE_NAME, TableGeoLoggerMovimenti.COLUMNS, TableGeoLoggerMovimenti.CODICE_DDT + " = ? AND " + TableGeoLoggerMovimenti.VERSO + " = " + verso, new String[]{String.valueOf(codice_ddt)}, null, null, TableGeoLoggerMovimenti._ID);

        } catch (Exception ex) {

            Utils.gestioneEccezioni(context, ex);

            return null;
        }
    }

    /**
     * Each table section pairs a column-name interface with its create, insert, update and query
     * methods. On failure, methods return a null cursor, false, -1 or "" instead of throwing. Callers
     * own returned cursors and must close them.
     */


    public Cursor getGeoLoggerMovimentiSonde() {
        Cursor cursor = null;
        try {
            // Matches only rows whose DATAORA is the empty string. A NULL DATAORA never satisfies
            // "= ''", so such rows are left out.
            String where = TableGeoLoggerMovimenti.DATAORA + " = '' AND " + TableGeoLoggerMovimenti.VERSO + " = 1 AND " + TableGeoLoggerMovimenti.CODICE + " LIKE 'CO%'";
            // Results are ordered by _id, i.e. insertion order. A null cursor means the query
            // failed and was reported.
            cursor = getReadableDatabase().query(TableGeoLoggerMovimenti.TABLE_NAME, new String[]{TableGeoLoggerMovimenti.CODICE}, where, null, null, null, TableGeoLoggerMovimenti._ID);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return cursor;
    }

    public Cursor getGeoLoggerMovimentiByDDT(String codiceDDT) {
        Cursor cursor = null;
        try {
            String where = TableGeoLoggerMovimenti.CODICE_DDT + " = ?";
            // Sorting by CODICE then VERSO puts the VERSO 0 row of a code before its VERSO 1 row.
            cursor = getReadableDatabase().query(TableGeoLoggerMovimenti.TABLE_NAME, TableGeoLoggerMovimenti.COLUMNS, where, new String[]{String.valueOf(codiceDDT)}, null, null, TableGeoLoggerMovimenti.CODICE + " ASC, " + TableGeoLoggerMovimenti.VERSO + " ASC");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return cursor;
    }

    public Cursor getGeoLoggerMovimentiByDDTSingle(String codiceDDT) {
        Cursor cursor = null;
        try {
            String where = TableGeoLoggerMovimenti.CODICE_DDT + " = ? AND " + TableGeoLoggerMovimenti.VERSO + " = 0 ";
            cursor = getReadableDatabase().query(TableGeoLoggerMovimenti.TABLE_NAME, TableGeoLoggerMovimenti.COLUMNS, where, new String[]{String.valueOf(codiceDDT)}, null, null, TableGeoLoggerMovimenti.CODICE + " ASC, " + TableGeoLoggerMovimenti.VERSO + " ASC");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return cursor;
    }

    public Cursor getGeoLoggerColliByDDT(String codiceDDT) {
        Cursor cursor = null;
        try {
            String where = TableGeoLoggerMovimenti.CODICE_DDT + " = ? AND " + TableGeoLoggerMovimenti.VERSO + "=1";
            // No ORDER BY, so row order is whatever SQLite returns.
            cursor = getReadableDatabase().query(TableGeoLoggerMovimenti.TABLE_NAME, TableGeoLoggerMovimenti.COLUMNS, where, new String[]{String.valueOf(codiceDDT)}, null, null, null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return cursor;
    }

    public void aggiornaDataGeoLoggerMovimenti(String codice, String codiceDDT, int verso, String data_ora_scansione) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(TableGeoLoggerMovimenti.DATAORA, data_ora_scansione);
            // verso is an int and is concatenated directly. The other two values are bound as
            // arguments. Every row matching the three values gets the same DATAORA.
            String where = TableGeoLoggerMovimenti.CODICE_DDT + " = ? AND " + TableGeoLoggerMovimenti.CODICE + " = ? AND " + TableGeoLoggerMovimenti.VERSO + " = " + verso;
            getWritableDatabase().update(TableGeoLoggerMovimenti.TABLE_NAME, contentValues, where, new String[]{String.valueOf(codiceDDT), String.valueOf(codice)});
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    // GeoLoggerConsegne ///////////////////////////////////////////////////
    private boolean creaTableGeoLoggerConsegne(SQLiteDatabase db) {
        try {
            // MessageFormat treats single quotes in the pattern as escapes, so this pattern must
            // not contain any. Only the columns written by inserisciGeoLoggerConsegne are NOT
            // NULL. The rest stay NULL until the later update methods fill them.
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NOT NULL,{3} TEXT NOT NULL,{4} TEXT NOT NULL,{5} TEXT NOT NULL,{6} TEXT NOT NULL,{7} TEXT NOT NULL,{8} TEXT NOT NULL,{9} TEXT NOT NULL,{10} TEXT NOT NULL,{11} INT NULL,{12} TEXT NULL,{13} INT NULL,{14} TEXT NULL,{15} TEXT NULL,{16} TEXT NULL,{17} TEXT NULL,{18} TEXT NULL,{19} TEXT NULL)",
                    "GeoLoggerConsegne", "_id", "DOCUMENTO_TRASPORTO", "NUMERO", "DATA", "CDC_CARICO",
                    "INDIRIZZO_CARICO", "CODICE_CARICO", "CDC_SCARICO", "INDIRIZZO_SCARICO", "CODICE_SCARICO",
                    "ID_GIRO", "ID_DISPOSITIVO", "ID_OPERATORE", "ID_VEICOLO", "DATAORA_INIZIO", "DATAORA_FINE",
                    "DATAORA_TRASMISSIONE", "FIRMA_CONSEGNA", "FIRMA_RICEZIONE"));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            return false;
        }

        return true;
    }

    public boolean inserisciGeoLoggerConsegne(String documento_trasporto,
                                              String numero,
                                              String data,
                                              String cdc_carico,
                                              String indirizzo_carico,
                                              String codice_carico,
                                              String cdc_scarico,
                                              String indirizzo_scarico,
                                              String codice_scarico) {
        try {
            long result;
            ContentValues contentValues = new ContentValues();
            contentValues.put("DOCUMENTO_TRASPORTO", documento_trasporto);
            contentValues.put("NUMERO", numero);
            contentValues.put("DATA", data);
            contentValues.put("CDC_CARICO", cdc_carico);
            contentValues.put("INDIRIZZO_CARICO", indirizzo_carico);
            contentValues.put("CODICE_CARICO", codice_carico);
            contentValues.put("CDC_SCARICO", cdc_scarico);
            contentValues.put("INDIRIZZO_SCARICO", indirizzo_scarico);
            contentValues.put("CODICE_SCARICO", codice_scarico);

            result = getWritableDatabase().insert("GeoLoggerConsegne", null, contentValues);
            // insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so a positive result
            // means a row was written. Exceptions here are swallowed without being reported.
            if (result > 0) return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Only the row with this document and number is changed. The result is the affected row count,
     * 0 when nothing matches, or -1 on error.
     */
    public int aggiornaGeoLoggerConsegneRitiro(String documento_trasporto,
                                               String numero,
                                               String dataora_inizio,
                                               int id_giro,
                                               String id_dispositivo,
                                               int id_operatore,
                                               String id_veicolo,
                                               String firma_consegna) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("DATAORA_INIZIO", dataora_inizio);
            contentValues.put("ID_GIRO", id_giro);
            contentValues.put("ID_DISPOSITIVO", id_dispositivo);
            contentValues.put("ID_OPERATORE", id_operatore);
            contentValues.put("ID_VEICOLO", id_veicolo);
            contentValues.put("FIRMA_CONSEGNA", firma_consegna);

            String whereClause = "";
            whereClause += "DOCUMENTO_TRASPORTO = ?";
            whereClause += " AND NUMERO = ?";

            return getWritableDatabase().update("GeoLoggerConsegne", contentValues, whereClause, new String[]{String.valueOf(documento_trasporto), String.valueOf(numero)});
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return -1;
    }

    /**
     * Updates every row of the document whatever its NUMERO. Returns the number of rows changed, 0
     * if none, or -1 on error.
     */
    public int aggiornaGeoLoggerConsegneRitiroTUTTE(String documento_trasporto,
                                                    String dataora_inizio,
                                                    int id_giro,
                                                    String id_dispositivo,
                                                    int id_operatore,
                                                    String id_veicolo,
                                                    String firma_consegna) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("DATAORA_INIZIO", dataora_inizio);
            contentValues.put("ID_GIRO", id_giro);
            contentValues.put("ID_DISPOSITIVO", id_dispositivo);
            contentValues.put("ID_OPERATORE", id_operatore);
            contentValues.put("ID_VEICOLO", id_veicolo);
            contentValues.put("FIRMA_CONSEGNA", firma_consegna);
            String whereClause = "";
            whereClause += "DOCUMENTO_TRASPORTO = ?";
            return getWritableDatabase().update("GeoLoggerConsegne", contentValues, whereClause, new String[]{String.valueOf(documento_trasporto)});
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return -1;
    }

    /**
     * Setting DATAORA_FINE makes the row eligible for getGeoLoggerConsegneDaTrasmettere.
     */
    public int aggiornaGeoLoggerConsegneConsegna(String documento_trasporto,
                                                 String numero,
                                                 String dataora_fine,
                                                 String firma_ricezione) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("DATAORA_FINE", dataora_fine);
            contentValues.put("FIRMA_RICEZIONE", firma_ricezione);

            String whereClause = "";
            whereClause += "DOCUMENTO_TRASPORTO = ?";
            whereClause += " AND NUMERO = ?";

            return getWritableDatabase().update("GeoLoggerConsegne", contentValues, whereClause, new String[]{String.valueOf(documento_trasporto), String.valueOf(numero)});
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return -1;
    }

    public Cursor getGeoLoggerConsegneGiornaliere() {
        Cursor cursor = null;
        try {
            String f = "dd/MM/yyyy";
            String data = new SimpleDateFormat(f, Locale.getDefault()).format(System.currentTimeMillis());
            // Rows qualify by text comparison, so this day window only works if DATAORA_FINE is
            // stored as "dd/MM/yyyy HH:mm:ss". For example, "dd/MM/yyyy 14:10:00" sorts between
            // the "00:00:00" and "23:59:59" bounds of the same day. The OR branches keep any
            // unfinished or untransmitted row whatever its day. DATAORA_TRASMISSIONE is only
            // tested for NULL here, so its different format does not matter.
            String whereClause =
                    "(DATAORA_FINE >= '" + data + " 00:00:00' AND " +
                            "DATAORA_FINE <= '" + data + " 23:59:59')" +
                            " OR DATAORA_FINE IS NULL" +
                            " OR DATAORA_TRASMISSIONE IS NULL";
            // SQLite sorts NULL first in ascending order, so unfinished deliveries come before
            // finished ones. DATA and _id break ties.
            cursor = getReadableDatabase().query("GeoLoggerConsegne", TableGeoLoggerConsegne.COLUMNS, whereClause, null, null, null, "DATAORA_FINE, DATA, _id");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return cursor;
    }

    public int getNumeroGeoLoggerConsegne(String documento_trasporto) {
        int result = -1;
        try {
            String sql = "SELECT COUNT(_id) as ID FROM GeoLoggerConsegne";
            sql += " WHERE DOCUMENTO_TRASPORTO = ?";

            Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(documento_trasporto)});
            // COUNT always yields exactly one row, so this step succeeds even when there are no
            // deliveries, and the result is 0. -1 only signals an exception.
            cursor.moveToNext();
            result = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            return -1;
        }
        return result;
    }

    public Cursor getGeoLoggerConsegneDaTrasmettere() {
        Cursor cursor = null;
        try {
            // The transmission queue: finished deliveries not yet sent, oldest _id first.
            // setGeoLoggerConsegneSentByID removes a row from this set by stamping
            // DATAORA_TRASMISSIONE.
            String where = "DATAORA_TRASMISSIONE IS NULL AND DATAORA_FINE IS NOT NULL";
            cursor = getReadableDatabase().query("GeoLoggerConsegne", TableGeoLoggerConsegne.COLUMNS, where, null, null, null, "_id");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return cursor;
    }

    public void setGeoLoggerConsegneSentByID(int id) {
        // Deliveries are never deleted: they are only marked as transmitted
        try {
            ContentValues contentValues = new ContentValues();
            // Stamped as "yyyy-MM-dd HH:mm:ss", unlike the "dd/MM/yyyy" form used for
            // DATAORA_FINE.
            contentValues.put("DATAORA_TRASMISSIONE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));

            // id is an int, so concatenating it cannot introduce quotes into the clause.
            String whereClause = "_id = " + id;
            getWritableDatabase().update("GeoLoggerConsegne", contentValues, whereClause, null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    // Articoli /////////////////////////////////////////////////////////////
    public interface TableArticoli extends BaseColumns {
        String TABLE_NAME = "Articoli";
        String ID = "ID";
        String DESCRIZIONE = "DESCRIZIONE";

        String[] COLUMNS = new String[]{_ID, ID, DESCRIZIONE};
    }

    private boolean creaTableArticoli(SQLiteDatabase db) {
        try {
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INT NOT NULL,{3} TEXT NOT NULL)",
                    TableArticoli.TABLE_NAME,
                    TableArticoli._ID,
                    TableArticoli.ID,
                    TableArticoli.DESCRIZIONE
            ));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            return false;
        }

        return true;
    }

    public boolean inserisciArticoli(int id_articolo, String descrizione) {
        try {
            long result;
            ContentValues contentValues = new ContentValues();
            contentValues.put(TableArticoli.ID, id_articolo);
            contentValues.put(TableArticoli.DESCRIZIONE, descrizione);

            result = getWritableDatabase().insert(TableArticoli.TABLE_NAME, null, contentValues);
            if (result > 0) return true;
        } catch (Exception e) {
        }
        return false;
    }

    public Cursor getArticoli(String descrizione) {
        Cursor cursor = null;
        try {
            // The value from RV is placed between % wildcards, giving a substring match. Errors
            // are swallowed and yield a null cursor.
            String where = TableArticoli.DESCRIZIONE + " LIKE '%" + RV(descrizione) + "%'";
            cursor = getReadableDatabase().query(TableArticoli.TABLE_NAME, TableArticoli.COLUMNS, where, null, null, null, TableArticoli._ID);
        } catch (Exception e) {
        }
        return cursor;
    }

    public int deleteArticoli() {
        try {
            // A null where clause deletes every row and returns how many were removed, or -1 on
            // error.
            return getWritableDatabase().delete(TableArticoli.TABLE_NAME, null, null);
        } catch (Exception e) {
        }
        return -1;
    }

    // Opzioni Campi Chiamate ///////////////////////////////////////////////
    public interface TableMacchineClientiOpzioni extends BaseColumns {
        String TABLE_NAME = "MacchineClientiOpzioni";
        String DESCRIZIONE_CAMPO = "DESCRIZIONE_CAMPO";
        String LABEL = "LABEL";
        String ABILITATO = "ABILITATO";
        String CENSIMENTO = "CENSIMENTO";
        String ID_MACCHINA = "ID_MACCHINA";

        String[] COLUMNS = new String[]{_ID, DESCRIZIONE_CAMPO, LABEL, ABILITATO, CENSIMENTO, ID_MACCHINA};
    }

    private boolean creaTableMacchineClientiOpzioni(SQLiteDatabase db) {
        try {
            // SQLite gives BIT columns numeric affinity, so flags are kept as numbers.
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NOT NULL,{3} TEXT NOT NULL,{4} BIT NOT NULL,{5} BIT NOT NULL,{6} INTEGER NOT NULL)",
                    TableMacchineClientiOpzioni.TABLE_NAME,
                    TableMacchineClientiOpzioni._ID,
                    TableMacchineClientiOpzioni.DESCRIZIONE_CAMPO,
                    TableMacchineClientiOpzioni.LABEL,
                    TableMacchineClientiOpzioni.ABILITATO,
                    TableMacchineClientiOpzioni.CENSIMENTO,
                    TableMacchineClientiOpzioni.ID_MACCHINA
            ));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            return false;
        }

        return true;
    }

    public boolean inserisciMacchineClientiOpzioni(MACCHINE_CLIENTI_OPZIONI opzioni) {
        try {
            long result;
            ContentValues contentValues = new ContentValues();
            contentValues.put(TableMacchineClientiOpzioni.DESCRIZIONE_CAMPO, opzioni.Descrizione_Campo);
            contentValues.put(TableMacchineClientiOpzioni.LABEL, opzioni.Label);
            contentValues.put(TableMacchineClientiOpzioni.ABILITATO, opzioni.Abilitato);
            contentValues.put(TableMacchineClientiOpzioni.CENSIMENTO, opzioni.Censimento);
            contentValues.put(TableMacchineClientiOpzioni.ID_MACCHINA, opzioni.ID_Macchina);

            result = getWritableDatabase().insert(TableMacchineClientiOpzioni.TABLE_NAME, null, contentValues);
            if (result > 0) return true;
        } catch (Exception e) {
        }
        return false;
    }

    public boolean aggiornaMacchineClientiOpzioni(MACCHINE_CLIENTI_OPZIONI opzioni) {
        try {
            long result;
            ContentValues contentValues = new ContentValues();
            contentValues.put(TableMacchineClientiOpzioni.LABEL, opzioni.Label);
            contentValues.put(TableMacchineClientiOpzioni.ABILITATO, opzioni.Abilitato);
            contentValues.put(TableMacchineClientiOpzioni.CENSIMENTO, opzioni.Censimento);

            // false covers both "no matching row" and an exception. Only LABEL, ABILITATO and
            // CENSIMENTO change; the key columns stay as they are.
            result = getWritableDatabase().update(TableMacchineClientiOpzioni.TABLE_NAME, contentValues, TableMacchineClientiOpzioni.ID_MACCHINA + "=" + opzioni.ID_Macchina + " AND " + TableMacchineClientiOpzioni.DESCRIZIONE_CAMPO + "=?", new String[]{String.valueOf(opzioni.Descrizione_Campo)});
            if (result > 0) return true;
        } catch (Exception e) {
        }
        return false;
    }

    public Cursor getMacchineClientiOpzioni() {
        Cursor cursor = null;
        try {
            String where = null;
            cursor = getReadableDatabase().query(TableMacchineClientiOpzioni.TABLE_NAME, TableMacchineClientiOpzioni.COLUMNS, where, null, null, null, TableMacchineClientiOpzioni._ID);
        } catch (Exception e) {
        }
        return cursor;
    }

    public Cursor getMacchineClientiOpzioniByID(int id_macchina) {
        Cursor cursor = null;
        try {
            String where = TableMacchineClientiOpzioni.ID_MACCHINA + " = " + String.valueOf(id_macchina);
            cursor = getReadableDatabase().query(TableMacchineClientiOpzioni.TABLE_NAME, TableMacchineClientiOpzioni.COLUMNS, where, null, null, null, TableMacchineClientiOpzioni._ID);
        } catch (Exception e) {
        }
        return cursor;
    }

    public int deleteMacchineClientiOpzioni() {
        try {
            return getWritableDatabase().delete(TableMacchineClientiOpzioni.TABLE_NAME, null, null);
        } catch (Exception e) {
        }
        return -1;
    }

    // Utils ///////////////////////////////////////
    public int getNumeroDatiDaTrasmettere() {
        int result = -1;
        try {
            String sql = "SELECT COUNT(_id) as ID FROM coordinate WHERE tx = 0 ";

            // Only rows of coordinate with tx = 0 are counted. Any failure returns -1 without
            // being reported.
            Cursor cursor = getReadableDatabase().rawQuery(sql, null);
            cursor.moveToNext();
            result = cursor.getInt(0);
            cursor.close();

        } catch (Exception e) {
            return -1;
        }

        return result;
    }

    // ChiamateCampiPersonalizzati //////////////////////////////////////////
    public interface TableChiamateCampiPersonalizzati extends BaseColumns {
        String TABLE_NAME = "ChiamateCampiPersonalizzati";
        String ID = "ID";
        String DESCRIZIONE_CAMPO = "descrizione_campo";
        String LABEL = "label";
        /**
         * SQLite column names are case-insensitive, so lower-case names here behave like the
         * upper-case ones elsewhere.
         */
        String ABILITATO_ANDROID = "abilitato_android";
        String ABILITATO_EVOGPS = "abilitato_evogps";
        String ELENCO = "elenco";

        String[] COLUMNS = new String[]{_ID, ID, DESCRIZIONE_CAMPO, LABEL, ABILITATO_ANDROID, ABILITATO_EVOGPS, ELENCO};
    }

    private boolean creaTableChiamateCampiPersonalizzati(SQLiteDatabase db) {
        try {
            // ELENCO is part of the fresh schema. alterTableChiamateCampiPersonalizzati_191119
            // adds it only to tables created without it.
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INT NOT NULL,{3} TEXT NOT NULL,{4} TEXT NOT NULL,{5} BIT NOT NULL DEFAULT 0,{6} BIT NOT NULL DEFAULT 0,{7} TEXT NULL )",
                    TableChiamateCampiPersonalizzati.TABLE_NAME,
                    TableChiamateCampiPersonalizzati._ID,
                    TableChiamateCampiPersonalizzati.ID,
                    TableChiamateCampiPersonalizzati.DESCRIZIONE_CAMPO,
                    TableChiamateCampiPersonalizzati.LABEL,
                    TableChiamateCampiPersonalizzati.ABILITATO_ANDROID,
                    TableChiamateCampiPersonalizzati.ABILITATO_EVOGPS,
                    TableChiamateCampiPersonalizzati.ELENCO
            ));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            return false;
        }

        return true;
    }

    private boolean alterTableChiamateCampiPersonalizzati_191119(SQLiteDatabase db) {
        try {
            // Run on a table that already has ELENCO, SQLite rejects the duplicate column. The
            // error is reported and the method returns false.
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL",
                    TableChiamateCampiPersonalizzati.TABLE_NAME,
                    TableChiamateCampiPersonalizzati.ELENCO
            ));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            return false;
        }
        return true;
    }

    public boolean inserisciChiamateCampiPersonalizzati(int id, String descrizione_campo, String label, boolean abilitato_android, boolean abilitato_evogps, String elenco) {
        try {
            long result;
            ContentValues contentValues = new ContentValues();
            contentValues.put(TableChiamateCampiPersonalizzati.ID, id);
            contentValues.put(TableChiamateCampiPersonalizzati.DESCRIZIONE_CAMPO, descrizione_campo);
            contentValues.put(TableChiamateCampiPersonalizzati.LABEL, label);
            // ContentValues stores booleans as 1 or 0.
            contentValues.put(TableChiamateCampiPersonalizzati.ABILITATO_ANDROID, abilitato_android);
            contentValues.put(TableChiamateCampiPersonalizzati.ABILITATO_EVOGPS, abilitato_evogps);
            contentValues.put(TableChiamateCampiPersonalizzati.ELENCO, elenco);

            result = getWritableDatabase().insert(TableChiamateCampiPersonalizzati.TABLE_NAME, null, contentValues);
            if (result > 0) return true;
        } catch (Exception e) {
        }
        return false;
    }

    public Cursor getChiamateCampiPersonalizzati() {
        Cursor cursor = null;
        try {
            String where = null;
            cursor = getReadableDatabase().query(TableChiamateCampiPersonalizzati.TABLE_NAME, TableChiamateCampiPersonalizzati.COLUMNS, where, null, null, null, TableChiamateCampiPersonalizzati._ID);
        } catch (Exception e) {
        }
        return cursor;
    }

    public String getLabelChiamateCampiPersonalizzati(String descrizione_campo) {
        String result = "";
        try {
            String where = TableChiamateCampiPersonalizzati.DESCRIZIONE_CAMPO + " = ?";
            Cursor cursor = getReadableDatabase().query(TableChiamateCampiPersonalizzati.TABLE_NAME, new String[]{TableChiamateCampiPersonalizzati.LABEL}, where, new String[]{String.valueOf(descrizione_campo)}, null, null, TableChiamateCampiPersonalizzati._ID);
            // If no row matches, moveToNext returns false and getString throws. The catch then
            // turns "not found" into "". With several matches, the row with the lowest _id wins.
            cursor.moveToNext();
            result = cursor.getString(0);
            cursor.close();
        } catch (Exception e) {
            return "";
        }
        return result;
    }

    public String getElencoChiamateCampiPersonalizzati(String descrizione_campo) {
        String result = "";
        try {
            String where = TableChiamateCampiPersonalizzati.DESCRIZIONE_CAMPO + " = ?";
            Cursor cursor = getReadableDatabase().query(TableChiamateCampiPersonalizzati.TABLE_NAME, new String[]{TableChiamateCampiPersonalizzati.ELENCO}, where, new String[]{String.valueOf(descrizione_campo)}, null, null, TableChiamateCampiPersonalizzati._ID);
            cursor.moveToNext();
            // A NULL elenco comes back as null from getString, not as "". Callers must handle
            // both.
            result = cursor.getString(0);
            cursor.close();
        } catch (Exception e) {
            return "";
        }
        return result;
    }

    public boolean getEnabledChiamateCampiPersonalizzati(String descrizione_campo) {
        boolean result = false;
        try {
            String where = TableChiamateCampiPersonalizzati.DESCRIZIONE_CAMPO + " = ?";
            Cursor cursor = getReadableDatabase().query(TableChiamateCampiPersonalizzati.TABLE_NAME, new String[]{TableChiamateCampiPersonalizzati.ABILITATO_ANDROID}, where, new String[]{String.valueOf(descrizione_campo)}, null, null, TableChiamateCampiPersonalizzati._ID);
            cursor.moveToNext();
            // The boolean was stored as 1 or 0 by ContentValues, so any positive value means
            // enabled. A missing row or any error gives false.
            result = cursor.getInt(0) > 0;
            cursor.close();
        } catch (Exception e) {
            return false;
        }
        return result;
    }

    public int deleteChiamateCampiPersonalizzati() {
        try {
            return getWritableDatabase().delete(TableChiamateCampiPersonalizzati.TABLE_NAME, null, null);
        } catch (Exception e) {
        }
        return -1;
    }

    // UbicazioniPolyline ///////////////////////////////////////////////////
    private boolean creaTableUbicazioniPolyline(SQLiteDatabase db) {
        try {
            // Coordinates are stored as REAL, one row per point, grouped by ID_CLIENTE.
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INT NOT NULL,{3} REAL NOT NULL,{4} REAL NOT NULL)",
                    "UbicazioniPolyline", "_id", "ID_CLIENTE", "LATITUDINE", "LONGITUDINE"));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            return false;
        }

        return true;
    }

    // OperatoriTarghe //////////////////////////////////////////////////////
    private void creaTableOperatoriTarghe(SQLiteDatabase db) {
        // Unlike the other create methods, this one reports no success flag. Failure is only
        // passed to Utils.gestioneEccezioni.
        try {
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INT NOT NULL,{3} INT NOT NULL,{4} TEXT NOT NULL)",
                    "OperatoriTarghe", "_id", "ID", "ID_OPERATORE", "TARGA"));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    public boolean inserisciOperatoriTarghe(int id, int id_operatore, String targa) {
        try {
            long result;
            ContentValues contentValues = new ContentValues();
            contentValues.put("ID", id);
            contentValues.put("ID_OPERATORE", id_operatore);
            contentValues.put("TARGA", targa);

            // Any exception yields false with no report, the same as a failed insert.
            result = getWritableDatabase().insert("OperatoriTarghe", null, contentValues);
            if (result > 0) return true;
        } catch (Exception e) { }
        return false;
    }

    /**
     * Column names for the OperatoriTarghe table; _id comes from BaseColumns and is separate from
     * ID.
     */
    public interface TableOperatoriTarghe extends BaseColumns {
        String TABLE_NAME = "OperatoriTarghe";

        String ID = "ID";
        String ID_OPERATORE = "ID_OPERATORE";
        String TARGA = "TARGA";

        /**
         * Order here is the projection order used by queries; lookups go by name through
         * getColumnIndexOrThrow, so reordering does not break reads.
         */
        String[] COLUMNS = {_ID, ID, ID_OPERATORE, TARGA};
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

    /*==========================================================================================================================
    Tabella OperatoriTarghe
    ==========================================================================================================================*/

    public ArrayList<OperatoreTarga> getOperatoriTarghe(int id_operatore) {
        ArrayList<OperatoreTarga> operatoreTarga;

        try {
            operatoreTarga = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();// read ability

            Cursor cursor = db.query(TableOperatoriTarghe.TABLE_NAME, TableOperatoriTarghe.COLUMNS, TableOperatoriTarghe.ID_OPERATORE + " = " + id_operatore, null, null, null, TableOperatoriTarghe.TARGA);

            try {
                while (cursor.moveToNext()) {
                    OperatoreTarga targa = new OperatoreTarga();
                    targa.id = cursor.getInt(cursor.getColumnIndexOrThrow(TableOperatoriTarghe.ID));
                    targa.id_operatore = cursor.getInt(cursor.getColumnIndexOrThrow(TableOperatoriTarghe.ID_OPERATORE));
                    targa.targa = cursor.getString(cursor.getColumnIndexOrThrow(TableOperatoriTarghe.TARGA));
                    operatoreTarga.add(targa);
                }
            } finally {
                cursor.close();
            }

        } catch (Exception e) {
            operatoreTarga = null;
        }
        return operatoreTarga;
    }

    /**
     * Returns the number of rows removed, or -1 if opening the database or the delete threw.
     */
    public int deleteOperatoriTarghe() {
        try {
            SQLiteDatabase db = this.getWritableDatabase(); //Write ability

            return db.delete(TableOperatoriTarghe.TABLE_NAME, null, null);
        } catch (Exception e) {
            return -1;
        }
    }

    /*==========================================================================================================================
    Tabella Odl
    ==========================================================================================================================*/

    private void creaTableOdl(SQLiteDatabase db) {
        try {
            // Placeholders {0} to {9} take the ten arguments in order; a new column needs both a
            // placeholder and an argument at the same position. MessageFormat treats single quotes
            // as escapes, so a quoted SQL literal here would lose its quotes.
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INT NULL,{3} TEXT NULL,{4} TEXT NULL, {5} TEXT NULL, {6} TEXT NULL, {7} TEXT NULL, {8} TEXT NULL, {9} INT NULL)",
                    TableOdl.TABLE_NAME, TableOdl._ID, TableOdl.ID, TableOdl.CODICE_ESPORTAZIONE, TableOdl.DESCRIZIONE, TableOdl.NOTE, TableOdl.RICHIEDENTE, TableOdl.DATA_INIZIO, TableOdl.DATA_FINE, TableOdl.ID_CLIENTE));

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /*==========================================================================================================================
    Tabella OdlOperatori
    ==========================================================================================================================*/

    private void creaTableOdlOperatori(SQLiteDatabase db) {
        try {
            // The table and column names are plain strings, so they must match the ones used in
            // inserisciOdlOperatori, deleteOdl and the join in getOdlGiornalieriOperatore.
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INT NULL,{3} INT NULL,{4} INT NULL)",
                    "OdlOperatori", "_id", "ID", "ID_OPERATORE", "ID_ODL"));

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /*==========================================================================================================================
    Tabella OdlDispositivi
    ==========================================================================================================================*/

    private void creaTableOdlDispositivi(SQLiteDatabase db) {
        try {
            // Names must match those in inserisciOdlDispositivi and deleteOdl.
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INT NULL,{3} INT NULL,{4} INT NULL)",
                    "OdlDispositivi", "_id", "ID", "ID_DISPOSITIVO", "ID_ODL"));

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }


    /**
     * Returns only CODICE_ESPORTAZIONE and DESCRIZIONE of the first row with this ID; null when
     * there is no row or an exception was caught.
     */
    public JSONObject getOdl(int id_odl) {
        JSONObject jsonObject = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();// read ability

            Cursor cursor = db.query(TableOdl.TABLE_NAME, TableOdl.COLUMNS, TableOdl.ID + " = " + id_odl, null, null, null, null);

            try {
                while (cursor.moveToNext()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put(TableOdl.CODICE_ESPORTAZIONE, cursor.getString(cursor.getColumnIndexOrThrow(TableOdl.CODICE_ESPORTAZIONE)));
                        obj.put(TableOdl.DESCRIZIONE, cursor.getString(cursor.getColumnIndexOrThrow(TableOdl.DESCRIZIONE)));
                        jsonObject = obj;
                        // Stops after the first row, so duplicates of the same ID are ignored.
                        break;
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return jsonObject;
    }


    /**
     * Lists orders whose DATA_INIZIO..DATA_FINE range contains the current time and whose code or
     * description matches valPerm; null is returned on any exception, including a null valPerm.
     */
    public JSONArray getOdlGiornalieriOperatore(int id_operatore, String valPerm) {
        JSONArray jsonArray;

        try {
            jsonArray = new JSONArray();

            // Each space becomes a wildcard, so "ab cd" turns into "%ab%cd%" and matches both
            // words in that order with anything in between; an empty valPerm gives "%%", which
            // matches every non-null value.
            String f = "%" + valPerm.replace(" ", "%") + "%";

            String query =
                    "SELECT DISTINCT " +
                            "Odl.ID, Odl.CODICE_ESPORTAZIONE, Odl.DESCRIZIONE " +
                            "FROM Odl " +
                            "INNER JOIN OdlOperatori ON Odl.ID=OdlOperatori.ID_ODL " +
                            "WHERE " +
                            (id_operatore > 0 ? "OdlOperatori.ID_OPERATORE=" + id_operatore + " AND " : "") +
                            " '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()) + "'" +
                            " BETWEEN Odl.DATA_INIZIO AND Odl.DATA_FINE AND" +
                            "  (Odl.CODICE_ESPORTAZIONE LIKE ? OR Odl.DESCRIZIONE LIKE ? )" + " " +
                            "ORDER BY lower(Odl.CODICE_ESPORTAZIONE)";

            SQLiteDatabase db = this.getReadableDatabase();
            // the search text is bound as a parameter, not concatenated into the SQL
            Cursor cursor = db.rawQuery(query, new String[]{f, f});

            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();
                obj.put(TableOdl.ID, cursor.getString(cursor.getColumnIndexOrThrow(TableOdl.ID)));
                obj.put(TableOdl.CODICE_ESPORTAZIONE, cursor.getString(cursor.getColumnIndexOrThrow(TableOdl.CODICE_ESPORTAZIONE)));
                obj.put(TableOdl.DESCRIZIONE, cursor.getString(cursor.getColumnIndexOrThrow(TableOdl.DESCRIZIONE)));
                jsonArray.put(obj);
            }
            cursor.close();

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            jsonArray = null;
        }
        return jsonArray;
    }

    /**
     * Clears the three order tables; each delete runs on its own, so an exception stops the ones
     * after it.
     */
    public void deleteOdl() {
        try {
            SQLiteDatabase db = this.getWritableDatabase(); //Write ability
            db.delete(TableOdl.TABLE_NAME, null, null);
            db.delete("OdlOperatori", null, null);
            db.delete("OdlDispositivi", null, null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * data_inizio and data_fine must be in "dd/MM/yyyy HH:mm:ss"; a value that does not parse
     * throws, is reported, and nothing is inserted.
     */
    public void inserisciOdl(int id, String codice_esportazione, String descrizione, String note, String richiedente,
                             String data_inizio, String data_fine, int id_cliente) {
        try {
            SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            // The time digits in these patterns are not pattern letters and are copied literally,
            // so a start of 14:30:05 is stored as 00:00:00 of the same day and an end as 23:59:59,
            // making the range cover whole days for the BETWEEN test.
            SimpleDateFormat sdi = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.getDefault());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 23:59:59", Locale.getDefault());

            Date di = sd.parse(data_inizio);
            String data_inizio_locale = sdi.format(di);
            Date df = sd.parse(data_fine);

            String data_fine_locale = sdf.format(df);

            ContentValues dati = new ContentValues();
            dati.put(TableOdl.ID, id);
            dati.put(TableOdl.CODICE_ESPORTAZIONE, codice_esportazione);
            dati.put(TableOdl.DESCRIZIONE, descrizione);
            dati.put(TableOdl.NOTE, note);
            dati.put(TableOdl.RICHIEDENTE, richiedente);
            dati.put(TableOdl.DATA_INIZIO, data_inizio_locale);
            dati.put(TableOdl.DATA_FINE, data_fine_locale);
            dati.put(TableOdl.ID_CLIENTE, id_cliente);

            SQLiteDatabase db = this.getWritableDatabase(); //Write ability

            db.insert(TableOdl.TABLE_NAME, null, dati);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    public void inserisciOdlOperatori(int id, int id_operatore, int id_odl) {
        try {
            ContentValues dati = new ContentValues();
            dati.put("ID", id);
            dati.put("ID_OPERATORE", id_operatore);
            dati.put("ID_ODL", id_odl);

            SQLiteDatabase db = this.getWritableDatabase(); //Write ability

            db.insert("OdlOperatori", null, dati);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    public void inserisciOdlDispositivi(int id, int id_dispositivo, int id_odl) {
        try {
            ContentValues dati = new ContentValues();
            dati.put("ID", id);
            dati.put("ID_DISPOSITIVO", id_dispositivo);
            dati.put("ID_ODL", id_odl);

            SQLiteDatabase db = this.getWritableDatabase(); //Write ability

            db.insert("OdlDispositivi", null, dati);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

/*==========================================================================================================================
   Tabella Attivita
==========================================================================================================================*/

    private void creaTableAttivita(SQLiteDatabase db) {
        try {
            db.execSQL(MessageFormat.format(
                    "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INT NULL,{3} TEXT NULL,{4} INT NULL,{5} TEXT NULL,{6} TEXT NULL, {7} TEXT NULL, {8} INT NULL,{9} TEXT NULL,{10} TEXT NULL," +
                            "{11} TEXT NULL, {12} REAL NULL,{13} REAL NULL,{14} REAL NULL,{15} TEXT NULL,{16} REAL NULL,{17} REAL NULL,{18} REAL NULL,{19} INT NULL,{20} BIT NULL," +
                            "{21} TEXT NULL,{22} TEXT NULL,{23} TEXT NULL,{24} INT NULL,{25} INT NULL)",
                    "Attivita", "_id", "id_operatore", "desc_operatore", "id_ubicazione", "desc_ubicazione",
                    "id_dispositivo", "desc_dispositivo", "id_lavorazione", "desc_lavorazione", "note",
                    "dataora_inizio", "latitudine_inizio", "longitudine_inizio", "precisione_inizio", "dataora_fine", "latitudine_fine",
                    "longitudine_fine", "precisione_fine", "stato", "tx", "dataora_tx",
                    "tx_resp", "temp_id", "id_chiamata", "flag_editato"));

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            Utils.toastShort(context, handler, "Errore! Azione interrotta");
        }
    }

    /**
     * Dates arrive as "dd/MM/yyyy HH:mm:ss" and are stored as "yyyy-MM-dd HH:mm:ss" so the range
     * queries below can compare them as text.
     */
    public boolean inserisciAttivita(Attivita attivita) {
        try {
            SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            ContentValues dati = new ContentValues();
            dati.put("id_operatore", attivita.id_operatore);
            dati.put("desc_operatore", attivita.desc_operatore);
            dati.put("id_ubicazione", attivita.id_ubicazione);
            dati.put("desc_ubicazione", attivita.desc_ubicazione);
            dati.put("id_dispositivo", attivita.id_dispositivo);
            dati.put("desc_dispositivo", attivita.desc_dispositivo);
            dati.put("id_lavorazione", attivita.id_lavorazione);
            dati.put("desc_lavorazione", attivita.desc_lavorazione);
            dati.put("note", attivita.note);
            dati.put("dataora_inizio", sdf.format(Objects.requireNonNull(sd.parse(attivita.dataora_inizio))));
            dati.put("latitudine_inizio", attivita.latitudine_inizio);
            dati.put("longitudine_inizio", attivita.longitudine_inizio);
            dati.put("precisione_inizio", attivita.precisione_inizio);
            dati.put("id_chiamata", attivita.id_chiamata);
            dati.put("flag_editato", attivita.flag_editato);

            // An empty end time is stored as an empty string rather than parsed; a null one throws
            // here, and the method then returns false.
            if (!attivita.dataora_fine.equals("")) {
                dati.put("dataora_fine", sdf.format(Objects.requireNonNull(sd.parse(attivita.dataora_fine))));
            }else{
                dati.put("dataora_fine", attivita.dataora_fine);
            }
            dati.put("latitudine_fine", attivita.latitudine_fine);
            dati.put("longitudine_fine", attivita.longitudine_fine);
            dati.put("precisione_fine", attivita.precisione_fine);
            dati.put("stato", attivita.stato);
            dati.put("temp_id", attivita.temp_id);
            // Every new row starts with tx at 0.
            dati.put("tx", 0);

            SQLiteDatabase db = this.getWritableDatabase(); //Write ability

            // SQLiteDatabase.insert returns -1 on failure and the new row id otherwise.
            return db.insert("Attivita", null, dati)>=0 ? true:false;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            Utils.toastShort(context, handler, "Errore! Azione interrotta");
            return false;
        }
    }

    /**
     * Returns the row in stato 2 with the latest dataora_fine, or null if none; exceptions are not
     * caught here and reach the caller.
     */
    public Attivita getAttivitaEsecuzione(int id_operatore) {
        Attivita attivita = null;

        SQLiteDatabase db = this.getReadableDatabase();// read ability

        // stato has INT affinity, so the text literal '2' is converted and matches the integer 2.
        Cursor cursor = db.query("Attivita", TableAttivita.COLUMNS, "id_operatore = " + id_operatore + " AND stato='2'", null, null, null, "dataora_fine DESC");

        try {
            if (cursor.moveToNext()) {
                attivita = getAttivitaCursor(cursor);
            }
        } finally {
            cursor.close();
        }
        return attivita;
    }

    /**
     * Matches on _id. The result is true whenever no exception was thrown, even if no row had that
     * _id; an empty or unparsable dataora_fine returns false.
     */
    public boolean aggiornaAttivita(int id_attivita, Attivita attivita) {
        try {
            SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            ContentValues dati = new ContentValues();
            dati.put("dataora_fine", sdf.format(Objects.requireNonNull(sd.parse(attivita.dataora_fine))));
            dati.put("latitudine_fine", attivita.latitudine_fine);
            dati.put("longitudine_fine", attivita.longitudine_fine);
            dati.put("precisione_fine", attivita.precisione_fine);
            dati.put("note", attivita.note);
            dati.put("stato", attivita.stato);

            SQLiteDatabase db = this.getWritableDatabase(); // write ability

            db.update("Attivita", dati, "_id=" + id_attivita, null);
            return true;
        } catch (Exception e) {
            Utils.toastShort(context, handler, "Errore! Azione interrotta");
            return false;
        }
    }

    /**
     * Only dataora_inizio and stato change; dataora_inizio must be in "dd/MM/yyyy HH:mm:ss".
     */
    public boolean aggiornaAttivitaAttesa(int _id, Attivita attivita) {
        try {
            SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            ContentValues dati = new ContentValues();

            dati.put("dataora_inizio", sdf.format(Objects.requireNonNull(sd.parse(attivita.dataora_inizio))));
            dati.put("stato", attivita.stato);

            SQLiteDatabase db = this.getWritableDatabase(); // write ability

            db.update("Attivita", dati, "_id=" + _id, null);
            return true;
        } catch (Exception e) {
            Utils.toastShort(context, handler, "Errore! Azione interrotta");
            return false;
        }
    }

    /**
     * Rows are matched on id_chiamata, not _id, so every row sharing that value is overwritten.
     * Both dataora_inizio and dataora_fine must parse, otherwise nothing is written and false is
     * returned.
     */
    public boolean modificaAttivita(int _id, Attivita attivita) {
        try {
            SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            ContentValues dati = new ContentValues();
            dati.put("id_operatore", attivita.id_operatore);
            dati.put("desc_operatore", attivita.desc_operatore);
            dati.put("id_ubicazione", attivita.id_ubicazione);
            dati.put("desc_ubicazione", attivita.desc_ubicazione);
            dati.put("id_dispositivo", attivita.id_dispositivo);
            dati.put("desc_dispositivo", attivita.desc_dispositivo);
            dati.put("id_lavorazione", attivita.id_lavorazione);
            dati.put("desc_lavorazione", attivita.desc_lavorazione);
            dati.put("note", attivita.note);
            dati.put("dataora_inizio", sdf.format(Objects.requireNonNull(sd.parse(attivita.dataora_inizio))));
            dati.put("dataora_fine", sdf.format(Objects.requireNonNull(sd.parse(attivita.dataora_fine))));
            dati.put("latitudine_inizio", attivita.latitudine_inizio);
            dati.put("longitudine_inizio", attivita.longitudine_inizio);
            dati.put("precisione_inizio", attivita.precisione_inizio);
            dati.put("flag_editato", attivita.flag_editato);

            dati.put("latitudine_fine", attivita.latitudine_fine);
            dati.put("longitudine_fine", attivita.longitudine_fine);
            dati.put("precisione_fine", attivita.precisione_fine);


            dati.put("stato", attivita.stato);
            dati.put("temp_id", attivita.temp_id);

            SQLiteDatabase db = this.getWritableDatabase(); // write ability

            db.update("Attivita", dati, "id_chiamata=" + _id, null);
            return true;
        } catch (Exception e) {
            Utils.toastShort(context, handler, "Errore! Azione interrotta");
            return false;
        }
    }

    /**
     * Updates only the descriptive fields of one row by _id; dates, positions and stato stay as
     * they are.
     */
    public boolean modificaAttivitaLocale(int _id, Attivita attivita) {
        try {
            ContentValues dati = new ContentValues();
            dati.put("id_operatore", attivita.id_operatore);
            dati.put("desc_operatore", attivita.desc_operatore);
            dati.put("id_ubicazione", attivita.id_ubicazione);
            dati.put("desc_ubicazione", attivita.desc_ubicazione);
            dati.put("id_dispositivo", attivita.id_dispositivo);
            dati.put("desc_dispositivo", attivita.desc_dispositivo);
            dati.put("id_lavorazione", attivita.id_lavorazione);
            dati.put("desc_lavorazione", attivita.desc_lavorazione);
            dati.put("note", attivita.note);

            SQLiteDatabase db = this.getWritableDatabase(); // write ability

            db.update("Attivita", dati, "_id=" + _id, null);
            return true;
        } catch (Exception e) {
            Utils.toastShort(context, handler, "Errore! Azione interrotta");
            return false;
        }
    }

    /**
     * Matches on id_chiamata, so all rows sharing that value get the same flag.
     */
    public void modificaAttivitaFlag(int int_id_temp, int flag) {
        try {
            ContentValues dati = new ContentValues();
            dati.put("flag_editato", flag);

            SQLiteDatabase db = this.getWritableDatabase(); // write ability

            db.update("Attivita", dati, "id_chiamata=" + int_id_temp, null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            Utils.toastShort(context, handler, "Errore! Azione interrotta");
        }
    }

    /**
     * Returns the operator's rows that start at or after today's midnight, newest _id first; rows
     * dated later than today are included too.
     */
    public ArrayList<Attivita> getAttivitaOperatoreGiorno(int id_operatore) {
        ArrayList<Attivita> attivita = new ArrayList<>();

        // Yields today's date followed by a literal 00:00:00, which is the lower bound for the
        // text comparison.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.getDefault());

        SQLiteDatabase db = this.getReadableDatabase();// read ability
        Cursor cursor = db.query("Attivita", TableAttivita.COLUMNS,
                "id_operatore = " + id_operatore + " AND dataora_inizio>='" + sd.format(System.currentTimeMillis())+"'",
                null, null, null, "_id DESC");

        try {
            while (cursor.moveToNext()) {
                attivita.add(getAttivitaCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return attivita;
    }

    /**
     * Returns the rows whose start falls on the calendar day of data, from 00:00:00 to 23:59:59
     * inclusive; an id_operatore of 0 or less includes every operator.
     */
    public ArrayList<Attivita> getAttivitaOperatore(int id_operatore, Date data) {
        ArrayList<Attivita> attivita = new ArrayList<>();

        SimpleDateFormat sdi = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.getDefault());
        String dataInizio = sdi.format(data);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 23:59:59", Locale.getDefault());
        String dataFine = sdf.format(data);

        SQLiteDatabase db = this.getReadableDatabase();// read ability


        Cursor cursor = db.query("Attivita", TableAttivita.COLUMNS,
                "dataora_inizio>='" + dataInizio + "' AND " +
                        "dataora_inizio<='" + dataFine + "'" +
                        (id_operatore>0 ? " AND id_operatore = " + id_operatore : ""),
                null, null, null, "_id DESC");

        try {
            while (cursor.moveToNext()) {
                attivita.add(getAttivitaCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return attivita;
    }

    /**
     * True when at least one row is in stato 2; an id_operatore of 0 or less checks every
     * operator.
     */
    public boolean checkAttivitaEsecuzione(int id_operatore) {
        Attivita attivita;
        ArrayList<Attivita> lista_attivita = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();// read ability
        Cursor cursor = db.query("Attivita", TableAttivita.COLUMNS,
                "stato==2" +
                        (id_operatore>0 ? " AND id_operatore = " + id_operatore : ""),
                null, null, null, "_id DESC");

        try {
            while (cursor.moveToNext()) {
                attivita = getAttivitaCursor(cursor);
                lista_attivita.add(attivita);
            }
        } finally {
            cursor.close();
        }

        return lista_attivita.size() > 0;
    }

    /**
     * Local SQLite store for activities (Attivita), photos, upload files, custom menus and labels,
     * tank refuelling records, green pass keys and the log. Most methods report failures through
     * Utils.gestioneEccezioni instead of throwing. Methods that return a Cursor leave closing it to
     * the caller.
     */


    // File upload
    public interface TableFileUpload extends BaseColumns {
        String TABLE_NAME = "file_upload";
        //colonne
        String name = "name";
        String path = "path";
        String id_chiamata = "id_chiamata";
        String[] COLUMNS = {_ID, name,path,id_chiamata};
    }

    public boolean deleteAttivitaLocale(int id) {
        try {
            getWritableDatabase().delete("Attivita", "_id = "+id, null);
            return true;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
            return false;
        }
    }

    public interface TableAttivitaFoto extends BaseColumns {
        String TABLE_NAME = "AttivitaFoto";
        //colonne
        String foto = "foto";
        String chiave = "chiave";
        String id_chiamata = "id_chiamata";

        String[] COLUMNS = {
                _ID,
                foto,
                chiave,
                id_chiamata
        };
    }

    public ArrayList<Attivita> getAttivitaNonInviate() {
        ArrayList<Attivita> output = new ArrayList<Attivita>();
        // Returns only rows with tx = 0 and stato = 3, oldest _id first. setAttivitaResp puts tx
        // back to 0, so a row whose send failed comes back here on the next call.
        try (Cursor cursor = getReadableDatabase().query("Attivita",TableAttivita.COLUMNS,"tx = 0 AND stato=3",null,null,null,BaseColumns._ID + " ASC")) {
            while (cursor.moveToNext()) {
                output.add(getAttivitaCursor(cursor));
            }
        }
        return output;
    }

    public void setAttivitaInviata(int id, int idChiamata) {
        try {
            ContentValues values = new ContentValues();
            // Setting tx to 1 removes the row from getAttivitaNonInviate. It also makes the row a
            // candidate for deleteAttivitaOld, which compares against the dataora_tx written here.
            values.put("tx","1");
            values.put("id_chiamata",idChiamata);
            values.put("dataora_tx", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
            getWritableDatabase().update("Attivita", values, "_id = " + id, null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
    }

    public void setAttivitaResp(int id, String errore) {
        try {
            ContentValues values = new ContentValues();
            // Records the send error in tx_resp and keeps the row queued for sending.
            values.put("tx","0");
            values.put("tx_resp",errore);
            values.put("dataora_tx", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
            getWritableDatabase().update("Attivita", values, "_id = " + id, null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
    }

    public void setAttivitaUbicazione(int idChiamata, int id, String desc) {
        try {
            ContentValues values = new ContentValues();
            values.put("id_ubicazione",id);
            values.put("desc_ubicazione",desc);
            // Matches on id_chiamata, so every activity of that call gets the location. The second
            // parameter is the location id, not a row id.
            getWritableDatabase().update("Attivita", values, "id_chiamata = " + idChiamata, null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
    }

    public Attivita getAttivitaOperatoreUltima(int idOperatore) {
        // "Latest" here means highest _id, i.e. last inserted, not the latest by time.
        try (Cursor cursor = getReadableDatabase().query("Attivita",TableAttivita.COLUMNS,"id_operatore = " + idOperatore,null,null,null, "_id DESC")) {
            if (cursor.moveToNext()) {
                return getAttivitaCursor(cursor);
            }
        }
        return null;
    }

    public Attivita getAttivitaOperatoreUltima(int idOperatore, Date data) {
        String cond = "23:59:59";
        // Any time of day on the given date becomes that date at 23:59:59, so activities started
        // at any time up to the end of that day qualify.
        String dataora = new SimpleDateFormat("yyyy-MM-dd "+cond, Locale.getDefault()).format(data);
        // The text comparison and ordering match time order only because both sides use the
        // zero-padded "yyyy-MM-dd HH:mm:ss" form. SQLite sorts NULL lowest, so rows without
        // dataora_fine come last in DESC order.
        try (Cursor cursor = getReadableDatabase().query("Attivita",TableAttivita.COLUMNS,"id_operatore = " + idOperatore+ " AND dataora_inizio<='"+dataora+"'",null,null,null, "dataora_fine DESC")) {
            if (cursor.moveToNext()) {
                return getAttivitaCursor(cursor);
            }
        }
        return null;
    }

    private Attivita getAttivitaCursor(Cursor cursor) {
        Attivita attivita = new Attivita();
        // If a column is missing or unreadable, the exception is reported and the partly filled
        // object is still returned, never null.
        try {
            attivita.id_db = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            attivita.id_operatore = cursor.getInt(cursor.getColumnIndexOrThrow("id_operatore"));
            attivita.desc_operatore = cursor.getString(cursor.getColumnIndexOrThrow("desc_operatore"));
            attivita.id_ubicazione = cursor.getInt(cursor.getColumnIndexOrThrow("id_ubicazione"));
            attivita.desc_ubicazione = cursor.getString(cursor.getColumnIndexOrThrow("desc_ubicazione"));
            attivita.id_dispositivo = cursor.getString(cursor.getColumnIndexOrThrow("id_dispositivo"));
            attivita.desc_dispositivo = cursor.getString(cursor.getColumnIndexOrThrow("desc_dispositivo"));
            attivita.id_lavorazione = cursor.getInt(cursor.getColumnIndexOrThrow("id_lavorazione"));
            attivita.desc_lavorazione = cursor.getString(cursor.getColumnIndexOrThrow("desc_lavorazione"));
            attivita.note = cursor.getString(cursor.getColumnIndexOrThrow("note"));
            attivita.dataora_inizio = cursor.getString(cursor.getColumnIndexOrThrow("dataora_inizio"));
            attivita.latitudine_inizio = cursor.getDouble(cursor.getColumnIndexOrThrow("latitudine_inizio"));
            attivita.longitudine_inizio = cursor.getDouble(cursor.getColumnIndexOrThrow("longitudine_inizio"));
            attivita.precisione_inizio = cursor.getFloat(cursor.getColumnIndexOrThrow("precisione_inizio"));
            attivita.dataora_fine = cursor.getString(cursor.getColumnIndexOrThrow("dataora_fine"));
            attivita.latitudine_fine = cursor.getDouble(cursor.getColumnIndexOrThrow("latitudine_fine"));
            attivita.longitudine_fine = cursor.getDouble(cursor.getColumnIndexOrThrow("longitudine_fine"));
            attivita.precisione_fine = cursor.getFloat(cursor.getColumnIndexOrThrow("precisione_fine"));
            attivita.stato = cursor.getInt(cursor.getColumnIndexOrThrow("stato"));
            // Only a stored 1 counts as sent.
            attivita.tx = cursor.getInt(cursor.getColumnIndexOrThrow("tx")) == 1;
            attivita.tx_resp = cursor.getString(cursor.getColumnIndexOrThrow("tx_resp"));
            attivita.temp_id = cursor.getString(cursor.getColumnIndexOrThrow("temp_id"));
            attivita.id_chiamata = cursor.getInt(cursor.getColumnIndexOrThrow("id_chiamata"));
            attivita.flag_editato = cursor.getInt(cursor.getColumnIndexOrThrow("flag_editato"));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
        return attivita;
    }

    public int getNumeroFotoChiave(String testo) {
        String query = "SELECT COUNT(_id) FROM coordinate WHERE chiave = ? AND id_evento = 10";
        try {
            Cursor cursor = getReadableDatabase().rawQuery(query, new String[]{String.valueOf(testo)});
            cursor.moveToNext();
            // COUNT always yields one row, so the first moveToNext lands on it. A return of 0
            // means no rows.
            int output = cursor.isNull(0) ? 0 : cursor.getInt(0);
            cursor.close();
            return output;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
            // -1 distinguishes a failure from a count of zero.
            return -1;
        }
    }

    public boolean deleteAttivita(String idChiamata) {
        try {
            // idChiamata is inserted into the clause unquoted, so it must be numeric text.
            getWritableDatabase().delete("Attivita", "id_chiamata = "+idChiamata, null);
            return true;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
            return false;
        }
    }

    public void deleteAttivitaOld() {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            // Calendar clamps the day, e.g. the 31st minus one month becomes the last day of the
            // previous month.
            c.add(Calendar.MONTH, -1);
            Date dataora = c.getTime();

            String dataoraStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dataora);

            // Only activities already sent (tx = 1) and sent more than a month ago are removed.
            // Unsent rows are kept whatever their age.
            getWritableDatabase().delete("Attivita", "dataora_tx < '"+dataoraStr+"' AND tx = 1", null);

        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
    }

    private void creaTableAttivitaFoto(SQLiteDatabase database) {
        try {
            // A failure is reported and not rethrown, so the caller continues without this table.
            database.execSQL(MessageFormat.format(
                    "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NULL,{3} TEXT NULL, {4} INT NOT NULL DEFAULT 0 )",
                    TableAttivitaFoto.TABLE_NAME, TableAttivitaFoto._ID, TableAttivitaFoto.foto, TableAttivitaFoto.chiave, TableAttivitaFoto.id_chiamata
            ));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
    }

    public boolean inserisciAttivitaFoto(String foto, String chiave) throws Exception {

        ContentValues values = new ContentValues();
        values.put(TableAttivitaFoto.foto, foto);
        values.put(TableAttivitaFoto.chiave, chiave);
        // id_chiamata is left at its column default of 0. The photo stays out of getFotoAttivita
        // until updateFotoAttivita links it to a call through chiave. insert returns -1 on
        // failure, which gives false here.
        long dbId = getWritableDatabase().insert(TableAttivitaFoto.TABLE_NAME, null, values);

        return dbId >= 0;
    }

    public void updateFotoAttivita(String chiave, int id_chiamata) {
        try {
            ContentValues values = new ContentValues();
            values.put(TableAttivitaFoto.id_chiamata, id_chiamata);
            // Links every photo row sharing this chiave, not just one.
            getWritableDatabase().update(TableAttivitaFoto.TABLE_NAME, values, TableAttivitaFoto.chiave + " = ?", new String[]{String.valueOf(chiave)});
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    public Cursor getFotoAttivita() throws Exception {
        // Only photos already linked to a call (id_chiamata > 0) are returned, in insertion order.
        return getReadableDatabase().query(TableAttivitaFoto.TABLE_NAME, TableAttivitaFoto.COLUMNS, TableAttivitaFoto.id_chiamata + " > 0", null, null, null, BaseColumns._ID + " ASC");
    }

    public int deleteFotoAttivita(long putId) {
        try {
            // Returns the number of rows deleted, 0 if the id is absent, or -1 on an exception,
            // which is not reported.
            return getWritableDatabase().delete(TableAttivitaFoto.TABLE_NAME, BaseColumns._ID + "=" + putId, null);
        } catch (Exception ignored) {
        }
        return -1;
    }

    private void creaTableCustomMenu(SQLiteDatabase database) {
        try {
            database.execSQL(MessageFormat.format(
                    "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NULL,{3} TEXT NULL, {4} INT NULL, {5} TEXT NULL, {6} BIT NULL, {7} INT NULL )",
                    "custom_menu", "_id", "sezione", "menu", "azione", "label", "nascondi", "ordinamento"
            ));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
    }

    public boolean aggiornaCustomMenu(ArrayList<JSONObject> menu) {
        try {
            // All menu rows are removed before reloading. If the delete reports -1, nothing is
            // inserted and the old rows remain. The method still returns true.
            int riga = deleteCustomMenu();
            if (riga>=0) {
                for (JSONObject voce : menu) {
                    ContentValues values = new ContentValues();
                    values.put("sezione", voce.optString("sezione"));
                    values.put("menu", voce.optString("menu"));
                    values.put("azione", voce.optInt("azione"));
                    values.put("label", voce.optString("label"));
                    values.put("nascondi", voce.optBoolean("nascondi"));
                    values.put("ordinamento", voce.optInt("ordinamento"));
                    // Each insert runs on its own, so an exception midway leaves the rows inserted
                    // so far. Missing JSON keys are stored as "", 0 or false by the opt* calls.
                    getWritableDatabase().insert("custom_menu", null, values);
                }
            }
            return true;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
        return false;
    }

    public int deleteCustomMenu() {
        try {
            return getWritableDatabase().delete("custom_menu", null, null);
        } catch (Exception ignored) {
        }
        return -1;
    }

    public ArrayList<JSONObject> getCustomMenu(String sezione, String menu) throws Exception {
        ArrayList<JSONObject> output = new ArrayList<>();

        // A distinct query, so identical rows count once. sezione and menu are filtered on and not
        // copied into the returned objects.
        Cursor cursor = getReadableDatabase().query(true, "custom_menu",
                new String[]{"sezione", "menu", "azione", "label", "nascondi", "ordinamento"},
                "sezione = ? and menu = ? ", new String[]{sezione, menu}, null, null, "ordinamento ASC", null);

        while (cursor.moveToNext()) {
            JSONObject voce = new JSONObject();
            voce.put("azione", cursor.getInt(cursor.getColumnIndexOrThrow("azione")));
            voce.put("label", cursor.getString(cursor.getColumnIndexOrThrow("label")));
            // Any positive stored value reads as hidden.
            voce.put("nascondi", cursor.getInt(cursor.getColumnIndexOrThrow("nascondi")) > 0);
            voce.put("ordinamento", cursor.getInt(cursor.getColumnIndexOrThrow("ordinamento")));
            output.add(voce);
        }
        cursor.close();

        return output;
    }


    public interface TableCustomSezioni extends BaseColumns {
        String TABLE_NAME = "custom_sezioni";
        //colonne
        String sezione = "sezione";
        String label_originale = "label_originale";
        String label = "label";
        String[] COLUMNS = {_ID, sezione, label_originale, label};
    }

    private void creaTableCustomSezioni(SQLiteDatabase database) {
        try {
            database.execSQL(MessageFormat.format(
                    "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NULL,{3} TEXT NULL, {4} TEXT NULL )",
                    TableCustomSezioni.TABLE_NAME, TableCustomSezioni._ID, TableCustomSezioni.sezione, TableCustomSezioni.label_originale, TableCustomSezioni.label
            ));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
    }

    public boolean aggiornaCustomSezioni(ArrayList<JSONObject> jSezioni) {
        try {
            deleteCustomSezioni();

            for (JSONObject voce : jSezioni) {
                ContentValues values = new ContentValues();
                values.put(TableCustomSezioni.sezione, voce.optString("sezione"));
                values.put(TableCustomSezioni.label_originale, voce.optString("label_originale"));
                values.put(TableCustomSezioni.label, voce.optString("label"));
                getWritableDatabase().insert(TableCustomSezioni.TABLE_NAME, null, values);
            }
            return true;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
        return false;
    }

    public void deleteCustomSezioni() {
        try {
            getWritableDatabase().delete(TableCustomSezioni.TABLE_NAME, null, null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
    }

    public String getCustomSezione(String sezioniLabel, String labelOriginale) {
        try {
            Cursor cursor = getReadableDatabase().query(TableCustomSezioni.TABLE_NAME, TableCustomSezioni.COLUMNS, TableCustomSezioni.sezione + " = ? ", new String[]{sezioniLabel}, null, null, null);
            if (cursor.moveToNext()) {
                // An empty label falls back to labelOriginale. A NULL label throws on equals and
                // reaches the catch, which also returns labelOriginale. Only the first row for the
                // section is read.
                if (cursor.getString(cursor.getColumnIndexOrThrow(TableCustomSezioni.label)).equals("")) {
                    cursor.close();
                    return labelOriginale;
                }
                String output = cursor.getString(cursor.getColumnIndexOrThrow(TableCustomSezioni.label));
                cursor.close();
                return output;
            } else {
                cursor.close();
                return labelOriginale;
            }

        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
        return labelOriginale;
    }

    private void creaTableFileUpload(SQLiteDatabase database) {
        try {
            database.execSQL(MessageFormat.format(
                    "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NULL,{3} TEXT NULL, {4} INT NOT NULL DEFAULT 0 )",
                    TableFileUpload.TABLE_NAME, TableFileUpload._ID, TableFileUpload.name, TableFileUpload.path, TableFileUpload.id_chiamata
            ));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
    }

    public void inserisciFileUpload(String name, String path, int id_chiamata) {
        //cancello file con stesso nome per sovrascrivere
        getWritableDatabase().delete(TableFileUpload.TABLE_NAME, TableFileUpload.name+"=? AND "+TableFileUpload.id_chiamata+" = "+id_chiamata, new String[]{String.valueOf(name)});
        //inserisco
        ContentValues values = new ContentValues();
        values.put(TableFileUpload.name, name);
        values.put(TableFileUpload.path, path);
        values.put(TableFileUpload.id_chiamata, id_chiamata);
        getWritableDatabase().insert(TableFileUpload.TABLE_NAME, null, values);
    }

    public Cursor getFileUploadChiamata(int id_chiamata) {
        return getReadableDatabase().query(TableFileUpload.TABLE_NAME, TableFileUpload.COLUMNS, TableFileUpload.id_chiamata+" = "+id_chiamata, null, null, null, BaseColumns._ID+" ASC");
    }

    public int deleteFileUpload(long putId) {
        try {
            return getWritableDatabase().delete(TableFileUpload.TABLE_NAME, BaseColumns._ID+"="+putId, null);
        } catch (Exception ignored) {}
        return -1;
    }


    //dati di rifornimento da cisterna
    public interface TableGestioneRifornimentoDaCisterna extends BaseColumns {
        String TABLE_NAME = "gestione_rifornimento_cisterna";
        //colonne
        String dati = "dati";
        String dataora_inserimento = "dataora_inserimento";
        String[] COLUMNS = {_ID, dati, dataora_inserimento};
    }

    private void creaTableGestioneRifornimentoDaCisterna(SQLiteDatabase database) {
        try {
            database.execSQL(MessageFormat.format(
                    "CREATE TABLE {0} (" +
                            "{1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "{2} TEXT NULL," +
                            "{3} TEXT NULL)",
                    TableGestioneRifornimentoDaCisterna.TABLE_NAME,
                    TableGestioneRifornimentoDaCisterna._ID, TableGestioneRifornimentoDaCisterna.dati, TableGestioneRifornimentoDaCisterna.dataora_inserimento
            ));

        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
    }

    public void inserisciRifornimentoDaCisterna(JSONObject dati) {
        try {
            Calendar calendar = Calendar.getInstance();
            ContentValues values = new ContentValues();

            values.put(TableGestioneRifornimentoDaCisterna.dati, dati.toString());

            // This column uses dd/MM/yyyy, unlike the other tables. Text comparison or sorting on
            // it does not follow date order.
            values.put(TableGestioneRifornimentoDaCisterna.dataora_inserimento, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(calendar.getTimeInMillis()));

            getWritableDatabase().insert(TableGestioneRifornimentoDaCisterna.TABLE_NAME, null, values);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
    }

    public Cursor getRifornimentiDaCisterna() {
        return getReadableDatabase().query(TableGestioneRifornimentoDaCisterna.TABLE_NAME, TableGestioneRifornimentoDaCisterna.COLUMNS, null, null, null, null, BaseColumns._ID + " ASC");
    }

    public void deleteRifornimentoDaCisterna(long id) {
        try {
            getWritableDatabase().delete(TableGestioneRifornimentoDaCisterna.TABLE_NAME, BaseColumns._ID + "=" + id, null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
    }


    //gestione tabella key green pass
    public void creaTableGreenPassKeys(SQLiteDatabase database) {
        try {
            database.execSQL(MessageFormat.format(
                    "CREATE TABLE {0} ({1} TEXT PRIMARY KEY,{2} TEXT NULL)",
                    "green_pass_keys",
                    "kid", "key"
            ));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
    }

    public String getGreenPassKey(String id_kid) {
        String output = null;
        try {
            // kid is matched with LIKE, so "%" and "_" in id_kid act as wildcards. SQLite's LIKE
            // also ignores ASCII case. Only the first match is used.
            String query = "SELECT * FROM green_pass_keys WHERE kid LIKE ? LIMIT 1";
            Cursor cursor = getReadableDatabase().rawQuery(query, new String[]{String.valueOf(id_kid)});
            if (cursor.moveToFirst()) {
                // Column 1 is "key", by position in the CREATE order (kid, key) of
                // green_pass_keys.
                output = cursor.getString(1);
            }
            cursor.close();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
        return output;
    }

    public void insertGreenPassKey(String kid, String key) {
        try {
            ContentValues values = new ContentValues();
            values.put("kid", kid);
            values.put("key", key);

            // kid is the primary key, so replace overwrites the stored key for an existing kid
            // instead of adding a second row.
            getWritableDatabase().replace("green_pass_keys", null, values);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
    }

    /**
     * Builds one "?" per kid, e.g. three kids give "kid NOT IN (?,?,?)". With an empty list,
     * substring(0, -1) throws. The exception is reported and no key is deleted.
     */
    public void deleteAllGreenPassKeysExcept(ArrayList<String> kids){
        try {
            StringBuilder ids = new StringBuilder();
            String[] args = new String[kids.size()];
            int index = 0;
            for(String kid: kids){
                ids.append("?,");
                args[index++] = String.valueOf(kid);
            }
            String strIds = ids.toString();
            strIds = strIds.substring(0, strIds.length() - 1);

            getWritableDatabase().delete("green_pass_keys", "kid NOT IN ("+strIds+")", args);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
    }


    // INIZIO SEZIONE LOG

    public interface TableLog extends BaseColumns {
        String TABLE_NAME = "Log";
        String DATAORA = "DATAORA";
        String LOG = "LOG";

        String[] COLUMNS = {
                _ID,
                DATAORA,
                LOG
        };
    }

    private void creaTableLog(SQLiteDatabase database) {
        try {
            database.execSQL(MessageFormat.format(
                    "CREATE TABLE {0} (" +
                            "{1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "{2} TEXT NULL," +
                            "{3} TEXT NULL)",
                    TableLog.TABLE_NAME,
                    TableLog._ID, TableLog.DATAORA, TableLog.LOG
            ));

        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
    }

    /**
     * Returns at once. The insert runs only when checkDB() is true, and a failure is reported from
     * the background thread without reaching the caller.
     */
    void inserisciLog(final String LOG) {
        // Write the log entry on a background thread
        Thread t = new Thread("inserisciLog") {
            @Override
            public void run() {
                try {
                    ContentValues values = new ContentValues();
                    values.put(TableLog.LOG, LOG);
                    values.put(TableLog.DATAORA, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
                    if (checkDB()) {
                        getWritableDatabase().insert(TableLog.TABLE_NAME, null, values);
                    }

                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        };

        t.start();
    }

    public Cursor getLogs() {
        // Rows come in _id order, which is insertion order.
        return getReadableDatabase().query(TableLog.TABLE_NAME, TableLog.COLUMNS, null, null, null, null, TableLog._ID);
    }

    public void deleteLogsOld() {

        Thread t = new Thread("deleteLogsOld") {
            @Override
            public void run() {
                try {
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date());
                    c.add(Calendar.MONTH, -1);
                    Date dataora = c.getTime();

                    String dataoraStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dataora);
                    if (checkDB()) {
                        // Same one-month cut as deleteAttivitaOld. The text comparison relies on
                        // DATAORA being written as "yyyy-MM-dd HH:mm:ss".
                        getWritableDatabase().delete(TableLog.TABLE_NAME, TableLog.DATAORA + " < '" + dataoraStr + "'", null);
                    }

                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        };

        t.start();
    }
    // FINE SEZIONE LOG

    // Escapes single quotes for use inside an SQL string literal
    private String RV(String input) {
        // Example: "O'Neil" becomes "O''Neil". An existing pair '' is first turned into two double
        // quotes, so it is not doubled again.
        String singleQuoted = input.replace("''", "\"\"");
        return singleQuoted.replace("'", "''");
    }

    public int getVersion() {
        // getReadableDatabase opens the database first if needed, running the helper's create or
        // upgrade.
        return getReadableDatabase().getVersion();
    }

    /**
     * Open helper for the app's SQLite file. It also holds the table and column names as nested
     * interfaces. Each one extends BaseColumns, so it inherits _ID ("_id") beside its own names.
     */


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


    public interface TableUbicazioniPolyline extends BaseColumns {
        String TABLE_NAME = "UbicazioniPolyline";
        String ID_CLIENTE = "ID_CLIENTE";
        String LATITUDINE = "LATITUDINE";
        String LONGITUDINE = "LONGITUDINE";
        String[] COLUMNS = {_ID, ID_CLIENTE, LATITUDINE, LONGITUDINE};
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


    /**
     * No COLUMNS array here, so queries on this table build their own projection.
     */
    public interface TableMacchineRicambiManutenzioniOffline extends BaseColumns {
        String TABLE_NAME = "MacchineRicambiManutenzioniOffline";
        String ID_MACCHINA = "ID_MACCHINA";
        String ID_RICAMBIO = "ID_RICAMBIO";
    }

    /**
     * Nested interfaces that define the table names and column name constants
     * used by the database.
     */


    /**
     * Each table interface extends BaseColumns, so _ID ("_id") is inherited rather than declared,
     * and every COLUMNS array starts with it. Interface constants are implicitly public static
     * final, so a class implementing one of these interfaces can use the column names unqualified.
     */
    public interface TableAttivita extends BaseColumns {
        String TABLE_NAME = "Attivita";
        String id_operatore = "id_operatore";
        String desc_operatore = "desc_operatore";
        String id_ubicazione = "id_ubicazione";
        String desc_ubicazione = "desc_ubicazione";
        /**
         * id_dispositivo and desc_dispositivo also name columns in TableDispositivi and
         * TableArticoliContatori, so SQL that joins these tables must qualify them with the table
         * name.
         */
        String id_dispositivo = "id_dispositivo";
        String desc_dispositivo = "desc_dispositivo";
        String id_lavorazione = "id_lavorazione";
        String desc_lavorazione = "desc_lavorazione";
        String note = "note";
        String dataora_inizio = "dataora_inizio";
        String latitudine_inizio = "latitudine_inizio";
        String longitudine_inizio = "longitudine_inizio";
        String precisione_inizio = "precisione_inizio";
        String dataora_fine = "dataora_fine";
        String latitudine_fine = "latitudine_fine";
        String longitudine_fine = "longitudine_fine";
        String precisione_fine = "precisione_fine";
        String stato = "stato";
        String tx = "tx";
        String dataora_tx = "dataora_tx";
        String tx_resp = "tx_resp";
        String temp_id = "temp_id";
        String id_chiamata = "id_chiamata";
        String flag_editato = "flag_editato";
        /**
         * Holds _ID plus the 24 names above, 25 entries, in declaration order, so flag_editato is
         * index 24 in a cursor projected with this array. The array is one shared static instance,
         * and writing into an element changes the projection for every caller.
         */
        String[] COLUMNS = new String[]{
                _ID,
                id_operatore,
                desc_operatore,
                id_ubicazione,
                desc_ubicazione,
                id_dispositivo,
                desc_dispositivo,
                id_lavorazione,
                desc_lavorazione,
                note,
                dataora_inizio,
                latitudine_inizio,
                longitudine_inizio,
                precisione_inizio,
                dataora_fine,
                latitudine_fine,
                longitudine_fine,
                precisione_fine,
                stato,
                tx,
                dataora_tx,
                tx_resp,
                temp_id,
                id_chiamata,
                flag_editato
        };
    }


    /**
     * No COLUMNS array is declared, so there is no ready-made projection. Queries on this table
     * have to list their columns themselves.
     */
    public interface TableArticoliLavorazioniManutenzioniOffline extends BaseColumns {
        String TABLE_NAME = "ArticoliLavorazioniManutenzioniOffline";
        String ID_MANUTENZIONE = "ID_MANUTENZIONE";
        String ID_CHIAMATA = "ID_CHIAMATA";
        String LAVORAZIONE = "LAVORAZIONE";
    }


    /**
     * Declares no COLUMNS array; queries list the columns explicitly.
     */
    public interface TableClientiRapportinoModello extends BaseColumns {
        String TABLE_NAME = "clienti_rapportino_modello";
        String ID_CLIENTE = "id_cliente";
        String ID_RAPPORTINO_MODELLO = "id_rapportino_modello";
    }

    /**
     * Declares no COLUMNS array; queries list the columns explicitly.
     */
    public interface TableConsegnaCertificata extends BaseColumns {
        String TABLE_NAME = "ConsegneCertificate";
        String ID_CONSEGNA = "ID_CONSEGNA";
        /**
         * The constant name DATA_INSERT differs from the column it holds, "DATA_INSERIMENTO".
         * Hand-written SQL must use the value, not the constant's name.
         */
        String DATA_INSERT = "DATA_INSERIMENTO";
    }


    /**
     * Declares no COLUMNS array; queries list the columns explicitly.
     */
    public interface TableCustomMenu extends BaseColumns {
        String TABLE_NAME = "custom_menu";
        String sezione = "sezione";
        String menu = "menu";
        String label = "label";
        String azione = "azione";
        String ordinamento = "ordinamento";
        String nascondi = "nascondi";
    }


    /**
     * ID_GIRO, ID_DISPOSITIVO, ID_OPERATORE, ID_VEICOLO, the DATAORA_* columns, the FIRMA_*
     * columns and DOCUMENTO_TRASPORTO also exist in TableGeoLoggerDDT. SQL touching both tables
     * must qualify these names.
     */
    public interface TableGeoLoggerConsegne extends BaseColumns {
        String TABLE_NAME = "GeoLoggerConsegne";
        String DOCUMENTO_TRASPORTO = "DOCUMENTO_TRASPORTO";
        String NUMERO = "NUMERO";
        String DATA = "DATA";
        String CDC_CARICO = "CDC_CARICO";
        String INDIRIZZO_CARICO = "INDIRIZZO_CARICO";
        String CODICE_CARICO = "CODICE_CARICO";
        String CDC_SCARICO = "CDC_SCARICO";
        String INDIRIZZO_SCARICO = "INDIRIZZO_SCARICO";
        String CODICE_SCARICO = "CODICE_SCARICO";
        String ID_GIRO = "ID_GIRO";
        String ID_DISPOSITIVO = "ID_DISPOSITIVO";
        String ID_OPERATORE = "ID_OPERATORE";
        String ID_VEICOLO = "ID_VEICOLO";
        String DATAORA_INIZIO = "DATAORA_INIZIO";
        String DATAORA_FINE = "DATAORA_FINE";
        String DATAORA_TRASMISSIONE = "DATAORA_TRASMISSIONE";
        String FIRMA_CONSEGNA = "FIRMA_CONSEGNA";
        String FIRMA_RICEZIONE = "FIRMA_RICEZIONE";
        String[] COLUMNS = new String[]{
                _ID,
                DOCUMENTO_TRASPORTO,
                NUMERO,
                DATA,
                CDC_CARICO,
                INDIRIZZO_CARICO,
                CODICE_CARICO,
                CDC_SCARICO,
                INDIRIZZO_SCARICO,
                CODICE_SCARICO,
                ID_GIRO,
                ID_DISPOSITIVO,
                ID_OPERATORE,
                ID_VEICOLO,
                DATAORA_INIZIO,
                DATAORA_FINE,
                DATAORA_TRASMISSIONE,
                FIRMA_CONSEGNA,
                FIRMA_RICEZIONE
        };
    }

    public interface TableGeoLoggerDDT extends BaseColumns {
        String TABLE_NAME = "GeoLoggerDDT";
        String CODICE_DDT = "CODICE_DDT";
        String CODICE_MITTENTE = "CODICE_MITTENTE";
        String CODICE_DESTINATARIO = "CODICE_DESTINATARIO";
        String ID_GIRO = "ID_GIRO";
        String ID_DISPOSITIVO = "ID_DISPOSITIVO";
        String ID_OPERATORE = "ID_OPERATORE";
        String ID_VEICOLO = "ID_VEICOLO";
        String DATAORA_INIZIO = "DATAORA_INIZIO";
        String DATAORA_FINE = "DATAORA_FINE";
        String DATAORA_TRASMISSIONE = "DATAORA_TRASMISSIONE";
        String FIRMA_CONSEGNA = "FIRMA_CONSEGNA";
        String FIRMA_RICEZIONE = "FIRMA_RICEZIONE";
        String DOCUMENTO_TRASPORTO = "DOCUMENTO_TRASPORTO";
        String NUMERO_CONSEGNA = "NUMERO_CONSEGNA";
        String TIPO = "TIPO";
        /**
         * TIPO is declared last but placed at index 5, right after ID_GIRO. DOCUMENTO_TRASPORTO
         * and NUMERO_CONSEGNA close the array at indexes 14 and 15.
         */
        String[] COLUMNS = new String[]{
                _ID,
                CODICE_DDT,
                CODICE_MITTENTE,
                CODICE_DESTINATARIO,
                ID_GIRO,
                TIPO,
                ID_DISPOSITIVO,
                ID_OPERATORE,
                ID_VEICOLO,
                DATAORA_INIZIO,
                DATAORA_FINE,
                DATAORA_TRASMISSIONE,
                FIRMA_CONSEGNA,
                FIRMA_RICEZIONE,
                DOCUMENTO_TRASPORTO,
                NUMERO_CONSEGNA
        };
    }


    /**
     * Declares no COLUMNS array; queries list the columns explicitly.
     */
    public interface TableGreenPassKeys extends BaseColumns {
        String TABLE_NAME = "green_pass_keys";
        String KID = "kid";
        String KEY = "key";
    }

    public interface TableIspezioni extends BaseColumns {
        String TABLE_NAME = "Ispezioni";
        String ID_ISPEZIONE = "id_ispezione";
        String ID_CAMPAGNA = "id_campagna";
        String VIA_PARTENZA = "via_partenza";
        String COMUNE = "comune";
        String PROVINCIA = "provincia";
        String ISTAT = "istat";
        String DESCRIZIONE_ZONA = "descrizione_zona";
        String CARTINA_ZONA = "cartina_zona";
        String DATAORA_INIZIO = "dataora_inizio";
        String STATO = "stato";
        String CC_STATO = "cc_stato";
        String CC_DATAORA_INIZIO = "cc_dataora_inizio";
        String CC_DATAORA_FINE = "cc_dataora_fine";
        String CC_ID_DISPOSITIVO = "cc_id_dispositivo";
        String CC_CONSEGNATI = "cc_consegnati";
        String CC_CONTROLLO = "cc_controllo";
        String GRUPPO = "gruppo";
        String SEQUENZA = "sequenza";
        String VERSIONE_VOLANTINO = "versione_volantino";
        String[] COLUMNS = new String[]{
                _ID,
                ID_ISPEZIONE,
                ID_CAMPAGNA,
                VIA_PARTENZA,
                COMUNE,
                PROVINCIA,
                ISTAT,
                DESCRIZIONE_ZONA,
                CARTINA_ZONA,
                DATAORA_INIZIO,
                STATO,
                CC_STATO,
                CC_DATAORA_INIZIO,
                CC_DATAORA_FINE,
                CC_ID_DISPOSITIVO,
                CC_CONSEGNATI,
                CC_CONTROLLO,
                GRUPPO,
                SEQUENZA,
                VERSIONE_VOLANTINO
        };
    }


    public interface TableLavorazioniDispositivi extends BaseColumns {
        String TABLE_NAME = "lavorazioni_dispositivi";
        String ID = "id";
        String ID_LAVORAZIONE_DETAIL = "id_lavorazione_detail";
        String ID_DISPOSITIVO = "id_dispositivo";
        String ATTIVITA_VELOCITA_MAX = "attivita_velocita_max";
        String[] COLUMNS = new String[]{
                _ID,
                ID,
                ID_LAVORAZIONE_DETAIL,
                ID_DISPOSITIVO,
                ATTIVITA_VELOCITA_MAX
        };
    }

    /**
     * Declares no COLUMNS array; queries list the columns explicitly.
     */
    public interface TableLavorazioniMansioni extends BaseColumns {
        String TABLE_NAME = "lavorazioni_mansioni";
        String ID = "id";
        String ID_LAVORAZIONE = "id_lavorazione";
        String ID_MANSIONE = "id_mansione";
    }

    /**
     * Declares no COLUMNS array; queries list the columns explicitly.
     */
    public interface TableLavorazioniManutenzioniOffline extends BaseColumns {
        String TABLE_NAME = "LavorazioniManutenzioniOffline";
        String ID = "ID";
        String DESCRIZIONE = "DESCRIZIONE";
        String ID_MACCHINA_TIPO = "ID_MACCHINA_TIPO";
    }

    /**
     * Declares no COLUMNS array; queries list the columns explicitly.
     */
    public interface TableLavorazioniUbicazioni extends BaseColumns {
        String TABLE_NAME = "lavorazioni_ubicazioni";
        String ID = "id";
        String ID_LAVORAZIONE = "id_lavorazione";
        String ID_CLIENTE = "id_cliente";
    }
}
