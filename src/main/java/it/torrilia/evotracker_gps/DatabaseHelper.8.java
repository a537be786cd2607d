package it.torrilia.evotracker_gps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import it.torrilia.type.MACCHINE_RICAMBI;
import it.torrilia.type.Ricambio_Articolo;

import java.text.MessageFormat;
import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * In the code shown, this is passed only to Utils.gestioneEccezioni for error reporting.
     */
    private final Context context;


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

}
