package it.torrilia.evotracker_gps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.text.MessageFormat;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passed to Utils.gestioneEccezioni whenever an exception is caught.
     */
    private final Context context;

    /**
     * ID ("id") is the key carried with the row, separate from the local _id.
     * lavorazioni_dispositivi.id_lavorazione_detail joins on ID, not _ID.
     */
    public interface TableLavorazioniDetail extends BaseColumns {
        public static final String TABLE_NAME = "lavorazioni_detail";
        public static final String ID = "id";
        public static final String ID_LAVORAZIONE = "id_lavorazione";
        public static final String DESCRIZIONE = "descrizione";
        public static final String DIMENSIONE_DEFAULT = "dimensione_default";
        public static final String DIMENSIONE_MIN = "dimensione_min";
        public static final String DIMENSIONE_MAX = "dimensione_max";
        public static final String DIMENSIONE_UNITA_MISURA = "dimensione_unita_misura";

        /**
         * The order here fixes the cursor column indexes for every query using COLUMNS.
         * getLavorazioniDetailDispositivi adds one more column right after the last entry, so
         * appending here moves that column's index.
         */
        public static final String[] COLUMNS = new String[] { _ID,
                TableLavorazioniDetail.ID, TableLavorazioniDetail.ID_LAVORAZIONE,
                TableLavorazioniDetail.DESCRIZIONE,
                TableLavorazioniDetail.DIMENSIONE_DEFAULT,
                TableLavorazioniDetail.DIMENSIONE_MIN,
                TableLavorazioniDetail.DIMENSIONE_MAX,
                TableLavorazioniDetail.DIMENSIONE_UNITA_MISURA };
    }

    public Cursor getLavorazioniDetail(int idLavorazione) {
        // Sorting on lower(descrizione) orders without regard to case. SQLite's default comparison
        // would put every uppercase initial before any lowercase one.
        return getReadableDatabase().query(TableLavorazioniDetail.TABLE_NAME, TableLavorazioniDetail.COLUMNS, TableLavorazioniDetail.ID_LAVORAZIONE + " = " + idLavorazione, null, null, null, "lower(" + TableLavorazioniDetail.DESCRIZIONE + ")");
    }

    public int getNumeroLavorazioniDetail(int idLavorazione) {
        // -1 is returned only when the query throws, so a caller can tell a failure apart from a
        // lavorazione with 0 detail rows.
        int numeroLavorazioniDetail = -1;
        try {
            Cursor result = getReadableDatabase().rawQuery("SELECT COUNT(" + TableLavorazioniDetail._ID + ") as ID FROM " + TableLavorazioniDetail.TABLE_NAME + " WHERE " + TableLavorazioniDetail.ID_LAVORAZIONE + " = " + idLavorazione, null);
            // COUNT always yields exactly one row, so one moveToNext positions on it and column 0
            // holds the count. The ID alias is never read.
            result.moveToNext();
            numeroLavorazioniDetail = result.getInt(0);
            result.close();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
        return numeroLavorazioniDetail;
    }

    /**
     * A null where clause deletes every row, and the count of deleted rows is returned. -1 means
     * the delete threw.
     */
    public int deleteLavorazioniDetail() {
        int result = 0;
        try {
            result = getWritableDatabase().delete(TableLavorazioniDetail.TABLE_NAME, null, null);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
            result = -1;
        }
        return result;
    }

    public void inserisciLavorazioniMansioni(int id, int idLavorazione, int idMansione) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", id);
            cv.put("id_lavorazione", idLavorazione);
            cv.put("id_mansione", idMansione);
            getWritableDatabase().insert("lavorazioni_mansioni", null, cv);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    public int deleteLavorazioniMansioni() {
        try {
            return getWritableDatabase().delete("lavorazioni_mansioni",
                    null, null);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
            return -1;
        }
    }

    /**
     * All three data columns are NOT NULL, so every insert must supply id, id_lavorazione and
     * id_cliente. inserisciLavorazioniUbicazioni always sets all three. _id is assigned by SQLite.
     */
    private void creaTableLavorazioniUbicazioni(SQLiteDatabase db) {
        try {
            // MessageFormat substitutes {0} to {4} in order: table name, then _id, id,
            // id_lavorazione, id_cliente. A single quote in the pattern would be taken as
            // MessageFormat quoting, not as SQL.
            db.execSQL(MessageFormat
                    .format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INT NOT NULL,{3} INT NOT NULL,{4} INT NOT NULL)",
                            "lavorazioni_ubicazioni",
                            "_id",
                            "id",
                            "id_lavorazione",
                            "id_cliente"));
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    public void inserisciLavorazioniUbicazioni(int id, int idLavorazione,
                                               int idCliente) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", id);
            cv.put("id_lavorazione", idLavorazione);
            cv.put("id_cliente", idCliente);
            getWritableDatabase().insert("lavorazioni_ubicazioni", null, cv);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * Returns -1 on failure without passing the exception to Utils.gestioneEccezioni, unlike
     * deleteLavorazioniMansioni.
     */
    public int deleteLavorazioniUbicazioni() {
        try {
            return getWritableDatabase().delete("lavorazioni_ubicazioni", null, null);
        } catch (Exception ex) {
            return -1;
        }
    }

    boolean inserisciLavorazioniDispositivi(int id, int idLavorazioneDetail, String idDispositivo, int attivitaVelMax) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", id);
            cv.put("id_lavorazione_detail", idLavorazioneDetail);
            cv.put("id_dispositivo", idDispositivo);
            cv.put("attivita_velocita_max", attivitaVelMax);

            long result = getWritableDatabase().insert("lavorazioni_dispositivi", null, cv);
            // insert returns the new row id, or -1 when the row could not be written, so any
            // non-negative value counts as success.
            return result >= 0 ? true : false;
        } catch (Exception ex) {
            return false;
        }
    }

    public int deleteLavorazioniDispositivi() {
        try {
            return getWritableDatabase().delete("lavorazioni_dispositivi", null, null);
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Returns the detail rows of one lavorazione that are linked to one device, each with that
     * device's attivita_velocita_max. Returns null when building or running the query throws, so
     * callers must check for null before using the cursor.
     */
    public Cursor getLavorazioniDetailDispositivi(int idLavorazione, String idDispositivo) {
        try {
            String query = "";
            String queryColumns = "";
            // Builds "lavorazioni_detail._id,lavorazioni_detail.id,..." with a comma between names
            // and none after the last, keeping the order of COLUMNS.
            for (int i = 0; i < TableLavorazioniDetail.COLUMNS.length; i++) {
                queryColumns += TableLavorazioniDetail.TABLE_NAME + "." + TableLavorazioniDetail.COLUMNS[i];
                if (i < TableLavorazioniDetail.COLUMNS.length - 1) queryColumns += ",";
            }
            // The detail columns are table-qualified because the joined tables also have
            // id_lavorazione, and lavorazioni_dispositivi also has an id column. Unqualified names
            // would be ambiguous to SQLite. The speed column is appended last, so with the 8
            // detail columns at indexes 0 to 7 it is read at index 8.
            queryColumns += ", lavorazioni_dispositivi.attivita_velocita_max";
            query = "SELECT " + queryColumns + " FROM " + TableLavorazioniDetail.TABLE_NAME
                    + " INNER JOIN lavorazioni ON " + TableLavorazioniDetail.TABLE_NAME +
                    "." + TableLavorazioniDetail.ID_LAVORAZIONE + "=lavorazioni.id_lavorazione"
                    + " INNER JOIN lavorazioni_dispositivi ON lavorazioni_dispositivi.id_lavorazione_detail="
                    + TableLavorazioniDetail.TABLE_NAME + "." + TableLavorazioniDetail.ID
                    + " WHERE id_dispositivo=? AND lavorazioni.id_lavorazione="
                    + idLavorazione + " ORDER BY lower(" + TableLavorazioniDetail.TABLE_NAME + "."
                    + TableLavorazioniDetail.DESCRIZIONE + ")";
            // the device id is bound as an argument instead of being concatenated into the SQL
            Cursor cursor = getReadableDatabase().rawQuery(query, new String[] { String.valueOf(idDispositivo) });
            return cursor;
        } catch (Exception ex) {
            // Any failure yields null instead of a cursor.
            return null;
        }
    }

    public interface TableIspezioniAggregazioni extends BaseColumns {
        public static final String TABLE_NAME = "IspezioniAggregazioni";
        public static final String ID_AGGREGAZIONE = "id_aggregazione";
        public static final String DESCRIZIONE = "descrizione";
        public static final String[] COLUMNS = new String[] { _ID, ID_AGGREGAZIONE, DESCRIZIONE };
    }

    void inserisciIspezioniAggregazioni(int idAggregazione, String descrizione) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableIspezioniAggregazioni.ID_AGGREGAZIONE, idAggregazione);
            cv.put(TableIspezioniAggregazioni.DESCRIZIONE, descrizione);
            getWritableDatabase().insert(TableIspezioniAggregazioni.TABLE_NAME, null, cv);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * Wildcards on both sides make descrizione a substring match.
     */
    public Cursor getIspezioniAggregazioni(String descrizione) {
        return getReadableDatabase().query(TableIspezioniAggregazioni.TABLE_NAME,
                TableIspezioniAggregazioni.COLUMNS, TableIspezioniAggregazioni.DESCRIZIONE +
                        " LIKE '%" + RV(descrizione) + "%'", null, null, null, null);
    }

    public void deleteAllIspezioniAggregazioni() {
        try {
            getWritableDatabase().delete(TableIspezioniAggregazioni.TABLE_NAME, null, null);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    public interface TableIspezioniNegozi extends BaseColumns {
        public static final String TABLE_NAME = "IspezioniNegozi";
        public static final String ID_NEGOZIO = "id_negozio";
        public static final String DESCRIZIONE = "descrizione";
        public static final String SIGLA = "sigla";
        public static final String ID_AGGREGAZIONE = "id_aggregazione";

        public static final String[] COLUMNS = new String[] { _ID, ID_NEGOZIO, DESCRIZIONE, SIGLA, ID_AGGREGAZIONE };
    }

    boolean inserisciIspezioniNegozi(int idNegozio, String descrizione, String sigla, int idAggregazione) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableIspezioniNegozi.ID_NEGOZIO, idNegozio);
            cv.put(TableIspezioniNegozi.DESCRIZIONE, descrizione);
            cv.put(TableIspezioniNegozi.SIGLA, sigla);
            cv.put(TableIspezioniNegozi.ID_AGGREGAZIONE, idAggregazione);
            // The row id returned by insert is not checked, so true means only that no exception
            // reached here. The insert reports its own failure as -1.
            getWritableDatabase().insert(TableIspezioniNegozi.TABLE_NAME, null, cv);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    public Cursor getIspezioniNegozi(int idAggregazione) {
        return getReadableDatabase().query(TableIspezioniNegozi.TABLE_NAME,
                TableIspezioniNegozi.COLUMNS, TableIspezioniNegozi.ID_AGGREGAZIONE +
                        " = " + String.valueOf(idAggregazione), null,null, null, null);
    }

    /**
     * Counts all shops regardless of aggregation.
     */
    public int getNumeroIspezioniNegozi() {
        // Starts at 0 rather than -1: an Exception returns -1, but any other Throwable falls
        // through and returns this 0.
        int numeroNegozi = 0;
        try {
            Cursor result = getReadableDatabase().rawQuery("SELECT COUNT(" + TableIspezioniNegozi._ID + ") as ID FROM " + TableIspezioniNegozi.TABLE_NAME, null);
            result.moveToNext();
            numeroNegozi = result.getInt(0);
            result.close();
        } catch (Exception ex) {
            return -1;
        } catch (Throwable ex) {
        }
        return numeroNegozi;
    }

    public int deleteAllIspezioniNegozi() {
        try {
            return getWritableDatabase().delete(TableIspezioniNegozi.TABLE_NAME, null, null);
        } catch (Exception ex) {
            return -1;
        }
    }

    boolean inserisciIspezioni(int idIspezione, int idCampagna, String viaPartenza, String comune,
                               String provincia, String istat, String descrizioneZona, String cartinaZona,
                               String dataOraInizio, int stato, int ccStato, String ccDataoraInizio,
                               String ccDataoraFine, String ccIdDispositivo, int ccConsegnati,
                               boolean ccControllo, String gruppo, int sequenza, String versioneVolantino) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("id_ispezione", idIspezione);
            cv.put("id_campagna", idCampagna);
            cv.put("via_partenza", viaPartenza);
            cv.put("comune", comune);
            cv.put("provincia", provincia);
            cv.put("istat", istat);
            cv.put("descrizione_zona", descrizioneZona);
            cv.put("cartina_zona", cartinaZona);
            cv.put("dataora_inizio", dataOraInizio);
            cv.put("stato", stato);
            cv.put("cc_stato", ccStato);
            cv.put("cc_dataora_inizio", ccDataoraInizio);
            cv.put("cc_dataora_fine", ccDataoraFine);
            cv.put("cc_id_dispositivo", ccIdDispositivo);
            cv.put("cc_consegnati", ccConsegnati);
            // The boolean is stored by SQLite as integer 1 or 0.
            cv.put("cc_controllo", ccControllo);
            cv.put("gruppo", gruppo);
            cv.put("sequenza", sequenza);
            cv.put("versione_volantino", versioneVolantino);
            getWritableDatabase().insert("Ispezioni", null, cv);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * An empty comune becomes '%%', which matches every non-null comune. Any other value has no
     * wildcards added, so it must match the whole stored text; SQLite's LIKE ignores ASCII case. A
     * null comune throws at equals. Rows sort by dataora_inizio as stored, so text values sort
     * character by character.
     */
    public Cursor getIspezioni(String comune) {
        return getReadableDatabase().query("Ispezioni",
                TableIspezioni.COLUMNS,
                "comune like '" + (comune.equals("") ? "%%" : RV(comune)) + "'",
                null, null, null, "dataora_inizio");
    }

    /**
     * Wildcards on both sides make this a substring match. Grouping by comune yields one row per
     * distinct comune; the other columns in that row come from whichever grouped row SQLite picks.
     */
    public Cursor getIspezioniComuni(String comune) {
        return getReadableDatabase().query("Ispezioni",
                TableIspezioni.COLUMNS, "comune like '%" +
                        RV(comune) + "%'",
                null, "comune", null, null);
    }

    public int deleteAllIspezioni() {
        try {
            return getWritableDatabase().delete("Ispezioni", null, null);
        } catch (Exception ex) {
            return -1;
        }
    }

    public interface TableIspezioniNonConf extends BaseColumns {
        public static final String TABLE_NAME = "IspezioniNonConf";
        public static final String ID_NON_CONF = "id_non_conf";
        public static final String DESC_NON_CONF = "desc_non_conf";
        public static final String[] COLUMNS = new String[] { _ID, ID_NON_CONF, DESC_NON_CONF };
    }

    boolean inserisciIspezioniNonConf(int idNonConf, String descNonConf) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableIspezioniNonConf.ID_NON_CONF, idNonConf);
            cv.put(TableIspezioniNonConf.DESC_NON_CONF, descNonConf);
            getWritableDatabase().insert(TableIspezioniNonConf.TABLE_NAME, null, cv);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    public Cursor getIspezioniNonConf() {
        return getReadableDatabase().query(TableIspezioniNonConf.TABLE_NAME,
                TableIspezioniNonConf.COLUMNS, null, null, null, null, null);
    }

    public int deleteAllIspezioniNonConf() {
        try {
            return getWritableDatabase().delete(TableIspezioniNonConf.TABLE_NAME, null, null);
        } catch (Exception ex) {
            return -1;
        }
    }

    public interface TableCredenziali extends BaseColumns {
        public static final String TABLE_NAME = "Credenziali";
        public static final String ID_DISPOSITIVO = "id_dispositivo";
        public static final String CLIENTE = "cliente";
        public static final String NOTE = "note";

        public static final String[] COLUMNS = new String[] { _ID,
                TableCredenziali.ID_DISPOSITIVO, CLIENTE, NOTE };
    }

    boolean inserisciCredenziali(String idDispositivo, String cliente, String note) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableCredenziali.ID_DISPOSITIVO, idDispositivo);
            cv.put(TableCredenziali.CLIENTE, cliente);
            cv.put(TableCredenziali.NOTE, note);
            getWritableDatabase().insert(TableCredenziali.TABLE_NAME, null, cv);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    public Cursor getCredenziali() {
        return getReadableDatabase().query(TableCredenziali.TABLE_NAME,
                TableCredenziali.COLUMNS, null, null, null, null, null);
    }

    /**
     * Deletes by the local _id; an id with no row deletes nothing.
     */
    public void deleteCredenziali(int id) {
        try {
            getWritableDatabase().delete(TableCredenziali.TABLE_NAME, TableCredenziali._ID + " = " + String.valueOf(id), null);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * Returns the number of stored credentials, or -1 when the query throws.
     */
    public int getcountCredenziali() {
        try {
            Cursor result = getReadableDatabase().rawQuery("SELECT COUNT(" + TableCredenziali._ID + ") as ID FROM " + TableCredenziali.TABLE_NAME, null);
            result.moveToNext();
            int r = result.getInt(0);
            result.close();
            return r;
        } catch (Exception ex) {
            return -1;
        }
    }

    // ==================== EVENTI / TOUCH ====================

    public interface TableEventiTouch extends BaseColumns {
        public static final String TABLE_NAME = "EventiTouch";
        public static final String ID_EVENTO = "id_evento";
        public static final String DESCRIZIONE = "descrizione";
        public static final String COLORE = "colore";
        public static final String ID_EVENTO_ASSOCIATO = "id_evento_associato";
        public static final String OPERAZIONE = "operazione";
        public static final String ID_RAPPORTINO = "id_rapportino";
        public static final String TIPO = "tipo";

        public static final String[] COLUMNS = new String[] { _ID, ID_EVENTO,
                DESCRIZIONE, COLORE, ID_EVENTO_ASSOCIATO, OPERAZIONE,
                ID_RAPPORTINO, TIPO };
    }

    /**
     * Fills id_evento_associato, operazione and id_rapportino with 0 and leaves tipo unset. With
     * operazione 0 these rows never match getEventiTouch (8), getEventiSegnalazioni (13, 14),
     * getEventiInaccessibile (15) or getEventiCensimento (20).
     */
    public void inserisciEventiTouch(int idEvento, String descrizione, String colore) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableEventiTouch.ID_EVENTO, idEvento);
            cv.put(TableEventiTouch.DESCRIZIONE, descrizione);
            cv.put(TableEventiTouch.COLORE, colore);
            cv.put(TableEventiTouch.ID_EVENTO_ASSOCIATO, 0);
            cv.put(TableEventiTouch.OPERAZIONE, 0);
            cv.put(TableEventiTouch.ID_RAPPORTINO, 0);
            getWritableDatabase().insert(TableEventiTouch.TABLE_NAME, null, cv);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    public void inserisciEventiTouch(int idEvento, String descrizione, String colore,
                                     int idEventoAssociato, int operazione, int idRapportino, String tipo) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableEventiTouch.ID_EVENTO, idEvento);
            cv.put(TableEventiTouch.DESCRIZIONE, descrizione);
            cv.put(TableEventiTouch.COLORE, colore);
            cv.put(TableEventiTouch.ID_EVENTO_ASSOCIATO, idEventoAssociato);
            cv.put(TableEventiTouch.OPERAZIONE, operazione);
            cv.put(TableEventiTouch.ID_RAPPORTINO, idRapportino);
            cv.put(TableEventiTouch.TIPO, tipo);
            getWritableDatabase().insert(TableEventiTouch.TABLE_NAME, null, cv);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    public Cursor getEventiTouch() {
        return getReadableDatabase().query(TableEventiTouch.TABLE_NAME,
                TableEventiTouch.COLUMNS, TableEventiTouch.OPERAZIONE + "= 8",
                null, null, null, null);
    }

    public Cursor getEventiTouchInaccessibile() {
        return getReadableDatabase().query(TableEventiTouch.TABLE_NAME,
                TableEventiTouch.COLUMNS, TableEventiTouch.OPERAZIONE + "= 15",
                null, null, null, null);
    }

    /**
     * Rows whose operazione is NULL are left out too, because NULL <> 16 is not true in SQL. Rows
     * written by the short inserisciEventiTouch overload have operazione 0, so they appear here
     * and in no other operazione filter below.
     */
    public Cursor getEventiManPA() {
        return getReadableDatabase().query(TableEventiTouch.TABLE_NAME,
                TableEventiTouch.COLUMNS, TableEventiTouch.OPERAZIONE + "<> 16",
                null, null, null, null);
    }

    /**
     * Segnalazioni are the rows with operazione 13 or 14.
     */
    public Cursor getEventiSegnalazioni() {
        return getReadableDatabase().query(TableEventiTouch.TABLE_NAME,
                TableEventiTouch.COLUMNS, TableEventiTouch.OPERAZIONE + " IN (13, 14)",
                null, null, null, null);
    }

    public Cursor getEventiCensimento() {
        return getReadableDatabase().query(TableEventiTouch.TABLE_NAME,
                TableEventiTouch.COLUMNS, TableEventiTouch.OPERAZIONE + "= 20",
                null, null, null, null);
    }

    /**
     * Filters on id_evento, not _id, so this returns every row sharing that event id, possibly
     * none or several.
     */
    public Cursor getEventoAssociato(int id) {
        return getReadableDatabase().query(TableEventiTouch.TABLE_NAME,
                TableEventiTouch.COLUMNS, TableEventiTouch.ID_EVENTO + "=" + id,
                null, null, null, null);
    }

    public int deleteAllEventiTouch() {
        try {
            return getWritableDatabase().delete(TableEventiTouch.TABLE_NAME, null, null);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
            return -1;
        }
    }

    // ==================== EVENTI / TRATTI ====================

    public interface TableEventiTratti extends BaseColumns {
        public static final String TABLE_NAME = "EventiTratti";
        public static final String ID_EVENTO = "id_evento";
        public static final String DESCRIZIONE = "descrizione";
        public static final String ID_EVENTO_2 = "id_evento_2";
        public static final String DESCRIZIONE_2 = "descrizione_2";

        public static final String[] COLUMNS = new String[] { _ID, ID_EVENTO,
                DESCRIZIONE, ID_EVENTO_2, DESCRIZIONE_2 };
    }

    public void inserisciEventiTratti(int idEvento, String descrizione, int idEvento2,
                                      String descrizione2) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableEventiTratti.ID_EVENTO, idEvento);
            cv.put(TableEventiTratti.DESCRIZIONE, descrizione);
            cv.put(TableEventiTratti.ID_EVENTO_2, idEvento2);
            cv.put(TableEventiTratti.DESCRIZIONE_2, descrizione2);
            getWritableDatabase().insert(TableEventiTratti.TABLE_NAME, null, cv);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    public Cursor getEventiTratti() {
        return getReadableDatabase().query(TableEventiTratti.TABLE_NAME,
                TableEventiTratti.COLUMNS, null, null, null, null, null);
    }

    public int deleteAllEventiTratti() {
        try {
            return getWritableDatabase().delete(TableEventiTratti.TABLE_NAME, null, null);
        } catch (Exception ex) {
            return -1;
        }
    }

    // ==================== ACCOUNT INSPECTOR CC ====================

    public interface TableAccountInspectorCC extends BaseColumns {
        public static final String TABLE_NAME = "AccountInspectorCC";
        public static final String ALIAS = "alias";
        public static final String CLIENTE = "cliente";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";

        public static final String[] COLUMNS = new String[] { _ID, ALIAS, CLIENTE, USERNAME, PASSWORD };
    }

    public void inserisciAccountInspectorCC(String alias, String cliente, String username, String password) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableAccountInspectorCC.ALIAS, alias);
            cv.put(TableAccountInspectorCC.CLIENTE, cliente);
            cv.put(TableAccountInspectorCC.USERNAME, username);
            cv.put(TableAccountInspectorCC.PASSWORD, password);
            getWritableDatabase().insert(TableAccountInspectorCC.TABLE_NAME, null, cv);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    public void updateAccountInspectorCCbyID(long id, String alias, String cliente, String username, String password) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableAccountInspectorCC.ALIAS, alias);
            cv.put(TableAccountInspectorCC.CLIENTE, cliente);
            cv.put(TableAccountInspectorCC.USERNAME, username);
            cv.put(TableAccountInspectorCC.PASSWORD, password);
            // Matches on the local _id; if no row has that id nothing changes and no error is
            // raised.
            getWritableDatabase().update(TableAccountInspectorCC.TABLE_NAME, cv, TableAccountInspectorCC._ID + " = " + id, null);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    public Cursor getAccountInspectorCC() {
        return getReadableDatabase().query(TableAccountInspectorCC.TABLE_NAME,
                TableAccountInspectorCC.COLUMNS, null, null, null, null, null);
    }

    public Cursor getAccountInspectorCCbyID(long id) {
        return getReadableDatabase().query(TableAccountInspectorCC.TABLE_NAME,
                TableAccountInspectorCC.COLUMNS, TableAccountInspectorCC._ID + " = " + id, null, null, null, null);
    }

    public void deleteAccountInspectorCCbyID(long id) {
        try {
            getWritableDatabase().delete(TableAccountInspectorCC.TABLE_NAME, TableAccountInspectorCC._ID + " = " + id, null);
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    // ==================== ARTICOLI CONTATORI ====================

    public interface TableArticoliContatori extends BaseColumns {
        public static final String TABLE_NAME = "ArticoliContatori";
        /**
         * SQLite column names ignore case, so "ID" names the same column as "id" would. It stays
         * distinct from BaseColumns._ID, "_id".
         */
        public static final String ID = "ID";
        public static final String ID_CLIENTE = "id_cliente";
        public static final String RAGIONE_SOCIALE = "ragione_sociale";
        public static final String MATRICOLA = "matricola";
        public static final String ID_DISPOSITIVO = "id_dispositivo";
        public static final String DESC_DISPOSITIVO = "desc_dispositivo";
        public static final String KM = "km";
        public static final String KM_DATAORA = "km_dataora";
        public static final String ORE = "ore";
        public static final String ORE_DATAORA = "ore_dataora";

        public static final String[] COLUMNS = new String[] { _ID,
                TableArticoliContatori.ID, TableArticoliContatori.ID_CLIENTE,
                TableArticoliContatori.RAGIONE_SOCIALE,
                TableArticoliContatori.MATRICOLA,
                TableArticoliContatori.ID_DISPOSITIVO,
                TableArticoliContatori.DESC_DISPOSITIVO,
                TableArticoliContatori.KM,
                TableArticoliContatori.KM_DATAORA,
                TableArticoliContatori.ORE,
                TableArticoliContatori.ORE_DATAORA };
    }

    boolean inserisciArticoliContatori(int id, int idCliente, String ragioneSociale,
                                       String matricola, String idDispositivo, String descDispositivo,
                                       double km, String kmDataora, double ore, String oreDataora) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TableArticoliContatori.ID, id);
            cv.put(TableArticoliContatori.ID_CLIENTE, idCliente);
            cv.put(TableArticoliContatori.RAGIONE_SOCIALE, ragioneSociale);
            cv.put(TableArticoliContatori.MATRICOLA, matricola);
            cv.put(TableArticoliContatori.ID_DISPOSITIVO, idDispositivo);
            cv.put(TableArticoliContatori.DESC_DISPOSITIVO, descDispositivo);
            // km and ore are stored as doubles, so fractional readings keep their decimals.
            cv.put(TableArticoliContatori.KM, km);
            cv.put(TableArticoliContatori.KM_DATAORA, kmDataora);
            cv.put(TableArticoliContatori.ORE, ore);
            cv.put(TableArticoliContatori.ORE_DATAORA, oreDataora);
            getWritableDatabase().insert(TableArticoliContatori.TABLE_NAME, null, cv);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Grouping by id_cliente gives one row per client, sorted by ragione_sociale. The remaining
     * columns, such as matricola or km, come from one row of the group that SQLite picks.
     */
    public Cursor getArticoliContatoriUbicazioni() {
        return getReadableDatabase().query(TableArticoliContatori.TABLE_NAME,
                TableArticoliContatori.COLUMNS, null, null, TableArticoliContatori.ID_CLIENTE,
                null, TableArticoliContatori.RAGIONE_SOCIALE);
    }

    /**
     * Returns the counters of one client, ordered by matricola.
     */
    public Cursor getArticoliContatoriDaUbicazione(int idCliente) {
        return getReadableDatabase().query(TableArticoliContatori.TABLE_NAME,
                TableArticoliContatori.COLUMNS, TableArticoliContatori.ID_CLIENTE +
                        "=" + idCliente, null, null, null,
                TableArticoliContatori.MATRICOLA);
    }

    public int deleteArticoliContatori() {
        try {
            int result = getWritableDatabase().delete(
                    TableArticoliContatori.TABLE_NAME, null, null);
            return result;
        } catch (Exception ex) {
            return -1;
        }
    }

}
