package it.torrilia.evotracker_gps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * SQLite helper for the offline queue. Rows in coordinate hold both GPS fixes (tracker = 1) and
 * events (tracker = 0), with tx = 0 until sent. Every date column except timestamp_ins is a
 * "yyyy-MM-dd HH:mm:ss" string, so range filters compare text. That only orders correctly because
 * the format is fixed-width and zero-padded, so any caller-supplied bound must use the same
 * format.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    //context
    private final Context context;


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

}
