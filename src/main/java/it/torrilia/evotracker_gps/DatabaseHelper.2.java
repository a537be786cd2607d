package it.torrilia.evotracker_gps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.MessageFormat;

/**
 * SQLite helper whose onUpgrade walks the schema from any older version up to the current one,
 * recording the outcome in the database_ok preference.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Bound to the main looper so the completion toast has a main-thread handler, whatever thread
     * opened the database and triggered the upgrade.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Context context;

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


}
