package it.torrilia.evotracker_gps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import it.torrilia.type.Dispositivo;
import it.torrilia.type.Rapportino;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Each table is described by a nested interface whose constants feed both the queries and the
 * CREATE statements. Methods returning a Cursor, except getOperatoreByPersonalData, let exceptions
 * propagate. The others pass them to Utils.gestioneEccezioni and signal failure through their
 * return value.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Used here only to hand to Utils.gestioneEccezioni.
     */
    private final Context context;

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
        String[] COLUMNS = {_ID, ID_OPERATORE, NOME_OPERATORE, MANSIONE_OPERATORE, NOME, COGNOME, DATA_NASCITA};
    }


    //tabella dispositivi
    public interface TableDispositivi extends BaseColumns {
        // id dispositivo del sistema
        String ID_DISPOSITIVO = "id_dispositivo";
        // descrizione del dispositivo
        String DESC_DISPOSITIVO = "desc_dispositivo";
        // codice per esportazione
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

}
