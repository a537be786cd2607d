package it.torrilia.evotracker_gps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.google.gson.Gson;
import it.torrilia.type.Chiamata;
import it.torrilia.type.UploadParameter;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;

/**
 * Local SQLite store for offline calls, their documents, queued uploads and GeoLogger readings,
 * DDTs and movements. Most methods catch their own exceptions and pass them to
 * Utils.gestioneEccezioni. Methods returning a Cursor return null on failure, and the caller must
 * close any cursor it gets.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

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

    public interface TableChiamateOffline extends BaseColumns {

        String TABLE_NAME = "ChiamateOffline";

        String ID_CHIAMATA = "ID_CHIAMATA";

        String CONTENT = "CONTENT";

        String OFFLINE = "OFFLINE";

        String[] COLUMNS = {

                _ID,
                ID_CHIAMATA,
                CONTENT,
                OFFLINE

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
     * In the code shown, this is used only to report exceptions.
     */
    private final Context context;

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

}
