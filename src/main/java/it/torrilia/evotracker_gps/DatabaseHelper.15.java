package it.torrilia.evotracker_gps;

import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * Nested interfaces that define the table names and column name constants
 * used by the database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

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
     * ID ("ID") is a separate column from the inherited _ID ("_id"). The two names stay distinct
     * even under SQLite's case-insensitive identifier matching.
     */
    public interface TableArticoliContatori extends BaseColumns {
        String TABLE_NAME = "ArticoliContatori";
        String ID = "ID";
        String ID_CLIENTE = "id_cliente";
        String ID_DISPOSITIVO = "id_dispositivo";
        String RAGIONE_SOCIALE = "ragione_sociale";
        String MATRICOLA = "matricola";
        String DESC_DISPOSITIVO = "desc_dispositivo";
        String KM = "km";
        String KM_DATAORA = "km_dataora";
        String ORE = "ore";
        String ORE_DATAORA = "ore_dataora";
        /**
         * The order here differs from the declarations. RAGIONE_SOCIALE and MATRICOLA come before
         * ID_DISPOSITIVO, which therefore sits at index 5 rather than 3. Reads by position must
         * follow this array; lookups by column name are unaffected.
         */
        String[] COLUMNS = new String[]{
                _ID,
                ID,
                ID_CLIENTE,
                RAGIONE_SOCIALE,
                MATRICOLA,
                ID_DISPOSITIVO,
                DESC_DISPOSITIVO,
                KM,
                KM_DATAORA,
                ORE,
                ORE_DATAORA
        };
    }

    public interface TableArticoli extends BaseColumns {
        String TABLE_NAME = "Articoli";
        String ID = "ID";
        String DESCRIZIONE = "DESCRIZIONE";
        String[] COLUMNS = new String[]{
                _ID,
                ID,
                DESCRIZIONE
        };
    }

    public interface TableArticoliManutenzioniOffline extends BaseColumns {
        String TABLE_NAME = "ArticoliManutenzioniOffline";
        String ID = "ID";
        String ID_CHIAMATA = "ID_CHIAMATA";
        String DESCRIZIONE = "DESCRIZIONE";
        String VALORE = "VALORE";
        /**
         * ID_CHIAMATA comes before ID here, so ID_CHIAMATA is index 1 and ID is index 2, the
         * reverse of the declarations above.
         */
        String[] COLUMNS = new String[]{
                _ID,
                ID_CHIAMATA,
                ID,
                DESCRIZIONE,
                VALORE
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

    public interface TableAccountInspectorCC extends BaseColumns {
        String TABLE_NAME = "AccountInspectorCC";
        String ALIAS = "alias";
        String CLIENTE = "cliente";
        String USERNAME = "username";
        String PASSWORD = "password";
        String[] COLUMNS = new String[]{
                _ID,
                ALIAS,
                CLIENTE,
                USERNAME,
                PASSWORD
        };
    }

    public interface TableAttivitaFoto extends BaseColumns {
        String TABLE_NAME = "AttivitaFoto";
        String foto = "foto";
        String chiave = "chiave";
        String id_chiamata = "id_chiamata";
        String[] COLUMNS = new String[]{
                _ID,
                foto,
                chiave,
                id_chiamata
        };
    }

    public interface TableCensimentoOffline extends BaseColumns {
        String TABLE_NAME = "censimento_offline";
        String RAGIONE_SOCIALE = "ragione_sociale";
        String COORDINATE = "coordinate";
        String NOTE = "note";
        String FOTO = "foto";
        String URL_RAPPORTINO = "url_rapportino";
        String[] COLUMNS = new String[]{
                _ID,
                RAGIONE_SOCIALE,
                COORDINATE,
                NOTE,
                FOTO,
                URL_RAPPORTINO
        };
    }

    public interface TableChiamateCampiPersonalizzati extends BaseColumns {
        String TABLE_NAME = "ChiamateCampiPersonalizzati";
        String ID = "ID";
        String DESCRIZIONE_CAMPO = "descrizione_campo";
        String LABEL = "label";
        String ABILITATO_ANDROID = "abilitato_android";
        String ABILITATO_EVOGPS = "abilitato_evogps";
        String ELENCO = "elenco";
        String[] COLUMNS = new String[]{
                _ID,
                ID,
                DESCRIZIONE_CAMPO,
                LABEL,
                ABILITATO_ANDROID,
                ABILITATO_EVOGPS,
                ELENCO
        };
    }

    public interface TableChiamateOffline extends BaseColumns {
        String TABLE_NAME = "ChiamateOffline";
        String ID_CHIAMATA = "ID_CHIAMATA";
        String CONTENT = "CONTENT";
        String OFFLINE = "OFFLINE";
        String[] COLUMNS = new String[]{
                _ID,
                ID_CHIAMATA,
                CONTENT,
                OFFLINE
        };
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

    public interface TableCoordinate extends BaseColumns {
        String TABLE_NAME = "coordinate";
        String DATO = "dato";
        String CHIAVE = "chiave";
        String TRACKER = "tracker";
        String TX = "tx";
        String DATAORA_INS = "dataora_ins";
        String DATAORA_TX = "dataora_tx";
        String ID_EVENTO = "id_evento";
        String NO_COUNTER = "no_counter";
        String ID_COMMITTENTE = "id_committente";
        String COMMITTENTI = "committenti";
        /**
         * CHIAVE is declared second but sits at index 8 here, after ID_COMMITTENTE. Positional
         * reads follow this array, not the declarations.
         */
        String[] COLUMNS = new String[]{
                _ID,
                DATO,
                TRACKER,
                TX,
                DATAORA_INS,
                DATAORA_TX,
                ID_EVENTO,
                ID_COMMITTENTE,
                CHIAVE,
                NO_COUNTER,
                COMMITTENTI
        };
    }

    public interface TableCredenziali extends BaseColumns {
        String TABLE_NAME = "Credenziali";
        String ID_DISPOSITIVO = "id_dispositivo";
        String CLIENTE = "cliente";
        String NOTE = "note";
        String[] COLUMNS = new String[]{
                _ID,
                ID_DISPOSITIVO,
                CLIENTE,
                NOTE
        };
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

    public interface TableCustomSezioni extends BaseColumns {
        String TABLE_NAME = "custom_sezioni";
        String sezione = "sezione";
        String label_originale = "label_originale";
        String label = "label";
        String[] COLUMNS = new String[]{
                _ID,
                sezione,
                label_originale,
                label
        };
    }

    public interface TableDispositivi extends BaseColumns {
        String TABLE_NAME = "dispositivi";
        String ID_DISPOSITIVO = "id_dispositivo";
        String DESC_DISPOSITIVO = "desc_dispositivo";
        /**
         * SQLite matches identifiers case-insensitively, so this column and ESPORTAZIONE_CODICE in
         * TableGeoLoggerMovimenti are the same name in a join and need a table qualifier.
         */
        String ESPORTAZIONE_CODICE = "esportazione_codice";
        String[] COLUMNS = new String[]{
                _ID,
                ID_DISPOSITIVO,
                DESC_DISPOSITIVO,
                ESPORTAZIONE_CODICE
        };
    }

    public interface TableDocumentiOffline extends BaseColumns {
        String TABLE_NAME = "DocumentiOffline";
        String ID_CHIAMATA = "ID_CHIAMATA";
        String TABELLA_TIPO = "TABELLA_TIPO";
        String TABELLA_ID = "TABELLA_ID";
        String CONTENT = "CONTENT";
        String LOCAL_PATH = "LOCAL_PATH";
        String[] COLUMNS = new String[]{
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
        String[] COLUMNS = new String[]{
                _ID,
                LINK,
                BYTES,
                PARAMS
        };
    }

    public interface TableEccezioni extends BaseColumns {
        String TABLE_NAME = "Eccezioni";
        String Routine = "Routine";
        String Message = "Message";
        String LocalizedMessage = "LocalizedMessage";
        /**
         * The constant is named toString, but the column it names is "String". As a field it does
         * not clash with Object.toString(), because Java keeps fields and methods in separate
         * namespaces.
         */
        String toString = "String";
        String VersionCode = "VersionCode";
        String VersionName = "VersionName";
        String VersionDb = "VersionDb";
        String DataOra = "DataOra";
        String Timestamp = "Timestamp";
        String[] COLUMNS = new String[]{
                _ID,
                Routine,
                Message,
                LocalizedMessage,
                toString,
                VersionCode,
                VersionName,
                VersionDb,
                DataOra,
                Timestamp
        };
    }

    public interface TableEventiTouch extends BaseColumns {
        String TABLE_NAME = "EventiTouch";
        String ID_EVENTO = "id_evento";
        String DESCRIZIONE = "descrizione";
        String COLORE = "colore";
        String ID_EVENTO_ASSOCIATO = "id_evento_associato";
        String OPERAZIONE = "operazione";
        String ID_RAPPORTINO = "id_rapportino";
        String TIPO = "tipo";
        String[] COLUMNS = new String[]{
                _ID,
                ID_EVENTO,
                DESCRIZIONE,
                COLORE,
                ID_EVENTO_ASSOCIATO,
                OPERAZIONE,
                ID_RAPPORTINO,
                TIPO
        };
    }

    public interface TableEventiTratti extends BaseColumns {
        String TABLE_NAME = "EventiTratti";
        String ID_EVENTO = "id_evento";
        String DESCRIZIONE = "descrizione";
        String ID_EVENTO_2 = "id_evento_2";
        String DESCRIZIONE_2 = "descrizione_2";
        /**
         * The trailing comma after DESCRIZIONE_2 is legal Java and adds no element; the array has
         * 5 entries.
         */
        String[] COLUMNS = new String[]{
                _ID,
                ID_EVENTO,
                DESCRIZIONE,
                ID_EVENTO_2,
                DESCRIZIONE_2,
        };
    }

    public interface TableFileUpload extends BaseColumns {
        String TABLE_NAME = "file_upload";
        String name = "name";
        String path = "path";
        String id_chiamata = "id_chiamata";
        String[] COLUMNS = new String[]{
                _ID,
                name,
                path,
                id_chiamata
        };
    }

    public interface TableFoto extends BaseColumns {
        /**
         * The table and one of its columns share the name "foto". TableAttivitaFoto also has a
         * "foto" column, so a join between the two must qualify it.
         */
        String TABLE_NAME = "foto";
        String DATO = "dato";
        String FOTO = "foto";
        String[] COLUMNS = new String[]{
                _ID,
                DATO,
                FOTO
        };
    }

    public interface TableGenericWs extends BaseColumns {
        String TABLE_NAME = "GenericWs";
        String URL = "url";
        String POST = "post";
        String JSON = "json";
        String[] COLUMNS = new String[]{
                _ID,
                URL,
                POST,
                JSON
        };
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

    public interface TableGeoLoggerLog extends BaseColumns {
        String TABLE_NAME = "GeoLoggerLog";
        String CODICE = "CODICE";
        String SENSORE = "SENSORE";
        String DATAORA = "DATAORA";
        String VALORE = "VALORE";
        String DATAORA_SQL = "DATAORA_SQL";
        String[] COLUMNS = new String[]{
                _ID,
                CODICE,
                SENSORE,
                DATAORA,
                VALORE,
                DATAORA_SQL
        };
    }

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
        String[] COLUMNS = new String[]{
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

    public interface TableGestioneRifornimentoDaCisterna extends BaseColumns {
        String TABLE_NAME = "gestione_rifornimento_cisterna";
        String DATI = "dati";
        String DATAORA_INSERIMENTO = "dataora_inserimento";
        String[] COLUMNS = new String[]{
                _ID,
                DATI,
                DATAORA_INSERIMENTO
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

    public interface TableIspezioniAggregazioni extends BaseColumns {
        String TABLE_NAME = "IspezioniAggregazioni";
        String ID_AGGREGAZIONE = "id_aggregazione";
        String DESCRIZIONE = "descrizione";
        String[] COLUMNS = new String[]{
                _ID,
                ID_AGGREGAZIONE,
                DESCRIZIONE
        };
    }

    public interface TableIspezioniNegozi extends BaseColumns {
        String TABLE_NAME = "IspezioniNegozi";
        String ID_NEGOZIO = "id_negozio";
        String DESCRIZIONE = "descrizione";
        String SIGLA = "sigla";
        String ID_AGGREGAZIONE = "id_aggregazione";
        String[] COLUMNS = new String[]{
                _ID,
                ID_NEGOZIO,
                DESCRIZIONE,
                SIGLA,
                ID_AGGREGAZIONE
        };
    }

    public interface TableIspezioniNonConf extends BaseColumns {
        String TABLE_NAME = "IspezioniNonConf";
        String ID_NON_CONF = "id_non_conf";
        String DESC_NON_CONF = "desc_non_conf";
        String[] COLUMNS = new String[]{
                _ID,
                ID_NON_CONF,
                DESC_NON_CONF
        };
    }

    public interface TableLavorazioni extends BaseColumns {
        String TABLE_NAME = "lavorazioni";
        String ID_LAVORAZIONE = "id_lavorazione";
        String DESCRIZIONE = "descrizione";
        String CHECK_DEFAULT = "check_default";
        String TIPO = "tipo";
        String[] COLUMNS = new String[]{
                _ID,
                ID_LAVORAZIONE,
                DESCRIZIONE,
                CHECK_DEFAULT,
                TIPO
        };
    }

    public interface TableLavorazioniDetail extends BaseColumns {
        String TABLE_NAME = "lavorazioni_detail";
        String ID = "id";
        String ID_LAVORAZIONE = "id_lavorazione";
        String DESCRIZIONE = "descrizione";
        String DIMENSIONE_DEFAULT = "dimensione_default";
        String DIMENSIONE_MIN = "dimensione_min";
        String DIMENSIONE_MAX = "dimensione_max";
        String DIMENSIONE_UNITA_MISURA = "dimensione_unita_misura";
        String[] COLUMNS = new String[]{
                _ID,
                ID,
                ID_LAVORAZIONE,
                DESCRIZIONE,
                DIMENSIONE_DEFAULT,
                DIMENSIONE_MIN,
                DIMENSIONE_MAX,
                DIMENSIONE_UNITA_MISURA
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
