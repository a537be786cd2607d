package it.torrilia.evotracker_gps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import it.torrilia.type.MACCHINE_CLIENTI_OPZIONI;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Each table section pairs a column-name interface with its create, insert, update and query
 * methods. On failure, methods return a null cursor, false, -1 or "" instead of throwing. Callers
 * own returned cursors and must close them.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private final Context context;

    // GeoLoggerMovimenti ///////////////////////////////////////////////////
    public interface TableGeoLoggerMovimenti extends BaseColumns {
        String TABLE_NAME = "GeoLoggerMovimenti";
        String CODICE = "CODICE";
        String CODICE_DDT = "CODICE_DDT";
        String ESPORTAZIONE_CODICE = "ESPORTAZIONE_CODICE";
        String DATAORA = "DATAORA";
        String DATAORA_INSERIMENTO = "DATAORA_INSERIMENTO";
        String TIPO = "TIPO";
        String VERSO = "VERSO";
        String QUANTITA = "QUANTITA";

        /**
         * Used as the projection, so this order is the column order of returned cursors.
         */
        String[] COLUMNS = new String[]{_ID, CODICE, CODICE_DDT, ESPORTAZIONE_CODICE, TIPO, VERSO, DATAORA, DATAORA_INSERIMENTO, QUANTITA};
    }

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

}
