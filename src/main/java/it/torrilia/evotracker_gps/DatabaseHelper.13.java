package it.torrilia.evotracker_gps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import it.torrilia.type.Attivita;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;

/**
 * Local SQLite store for activities (Attivita), photos, upload files, custom menus and labels,
 * tank refuelling records, green pass keys and the log. Most methods report failures through
 * Utils.gestioneEccezioni instead of throwing. Methods that return a Cursor leave closing it to
 * the caller.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passed to Utils.gestioneEccezioni whenever an operation fails.
     */
    private final Context context;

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
}
