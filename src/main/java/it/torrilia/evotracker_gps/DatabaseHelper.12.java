package it.torrilia.evotracker_gps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;

import it.torrilia.type.Attivita;
import it.torrilia.type.OperatoreTarga;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * thread calls into this helper; the toast helper is given it for that reason.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;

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

}
