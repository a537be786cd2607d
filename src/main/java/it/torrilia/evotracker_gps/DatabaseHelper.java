package it.torrilia.evotracker_gps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import java.text.MessageFormat;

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
    private final Context context;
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

}
