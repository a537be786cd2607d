package it.torrilia.evotracker_gps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.gson.Gson;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.Rapportino;
import it.torrilia.type.RapportinoItem;
import it.torrilia.type.Ricambio;
import it.torrilia.type.Ricambio_Articolo;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;

/**
 * Local SQLite store for offline maintenance data. Most methods pass exceptions to
 * Utils.gestioneEccezioni and return false, -1 or null instead of throwing.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public interface TableWebServiceManutenzioniOffline extends BaseColumns {

        public static final String TABLE_NAME = "WebServiceManutenzioniOffline";
        public static final String URL = "URL";
        public static final String DATAORA = "DATAORA";
        public static final String RESPONSE = "RESPONSE";
        public static final String DATAORA_RESPONSE = "DATAORA_RESPONSE";
        public static final String ID_CHIAMATA = "ID_CHIAMATA";
        public static final String ID_MANUTENZIONE_DETAIL = "ID_MANUTENZIONE_DETAIL";
        public static final String TIPO = "TIPO";
        public static final String OBJ = "OBJ";
        public static final String PARAMETRI = "PARAMETRI";

        public static final String[] COLUMNS = {
                _ID,
                URL,
                DATAORA,
                RESPONSE,
                DATAORA_RESPONSE,
                ID_CHIAMATA,
                ID_MANUTENZIONE_DETAIL,
                TIPO,
                OBJ,
                PARAMETRI
        };
    }

    public interface TableRapportiniOffline extends BaseColumns {

        public static final String TABLE_NAME = "RapportiniOffline";
        public static final String ID = "ID";
        public static final String DESCRIZIONE = "DESCRIZIONE";
        public static final String NOTE = "NOTE";
        public static final String ID_MANUTENZIONE_DETAIL = "ID_MANUTENZIONE_DETAIL";
        public static final String ID_TIPO_MODELLO = "ID_TIPO_MODELLO";
        public static final String ID_TIPO_CLIENTE = "ID_TIPO_CLIENTE";
        public static final String PRIVACY = "PRIVACY";

        public static final String[] COLUMNS = {
                _ID,
                ID,
                DESCRIZIONE,
                NOTE,
                ID_MANUTENZIONE_DETAIL,
                ID_TIPO_MODELLO,
                ID_TIPO_CLIENTE,
                PRIVACY
        };
    }

    public interface TableRapportiniDetailOffline extends BaseColumns {

        public static final String TABLE_NAME = "RapportiniDetailOffline";
        public static final String ID = "ID";
        public static final String ID_RAPPORTINI_MODELLO = "ID_RAPPORTINI_MODELLO";
        public static final String ETICHETTA = "ETICHETTA";
        public static final String TIPO = "TIPO";
        public static final String ELENCO = "ELENCO";
        public static final String VALORE_DEFAULT = "V" +
                "ALORE_DEFAULT";
        public static final String COLORE = "COLORE";
        public static final String ORDINAMENTO = "ORDINAMENTO";
        public static final String ID_FLAG_ENABLE = "ID_FLAG_ENABLE";

        public static final String[] COLUMNS = {
                _ID,
                ID,
                ID_RAPPORTINI_MODELLO,
                ETICHETTA,
                TIPO,
                ELENCO,
                VALORE_DEFAULT,
                COLORE,
                ORDINAMENTO,
                ID_FLAG_ENABLE
        };
    }

    private final Context context;


    public boolean inserisciRicambiManutenzione(Ricambio_Articolo ric) {

        boolean cont = false;
        try {
            ContentValues values = new ContentValues();
            values.put("ID", ric.ID);
            values.put("DESCRIZIONE", ric.Descrizione);
            values.put("ID_TIPO_RICAMBIO", ric.id_tipologia);
            values.put("TIPOLOGIA_RICAMBIO", ric.Tipologia);
            values.put("CONSUMO", ric.Ricambio_Consumo);
            values.put("UNITA_MISURA", ric.Unita_Misura);
            values.put("COSTO_UNITARIO", ric.Prezzo_Costo);
            values.put("PREZZO_VENDITA", ric.Prezzo_Vendita);
            values.put("IVA", ric.iva);
            values.put("QUANTITA", ric.Quantita);
            values.put("ID_MACCHINA", ric.id_macchina);
            values.put("ID_MANUTENZIONE_DETAIL", ric.ID_Manutenzione_Detail);
            values.put("DESC_TIPO_MANUTENZIONE", "");

            // insert returns -1 on failure and rowids start at 1, so a value above 0 means the row
            // was written.
            long idItem = getWritableDatabase().insert("RicambiManutenzione", null, values);

            if (idItem > 0) {
                cont = true;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return cont;
    }

    /**
     * With a machine id the query joins through MacchineRicambiManutenzioniOffline and returns the
     * columns of both tables. Without one it returns a distinct subset of columns. Results are
     * capped at 100.
     */
    public Cursor getRicambiManutenzioniOfflineChiamata(String filtro, int idmacchina) {
        try {
            String query = "";
            if (idmacchina > 0) {
                query = "SELECT *  FROM RicambiManutenzioniOffline INNER JOIN MacchineRicambiManutenzioniOffline ON RicambiManutenzioniOffline.ID=MacchineRicambiManutenzioniOffline.ID_RICAMBIO WHERE MacchineRicambiManutenzioniOffline.ID_MACCHINA="
                        + idmacchina
                        + " AND RicambiManutenzioniOffline.DESCRIZIONE LIKE ?"
                        + "  ORDER BY lower(RicambiManutenzioniOffline.DESCRIZIONE) LIMIT 100";
            } else {
                query = "SELECT DISTINCT ID,DESCRIZIONE,UNITA_MISURA,PREZZO_COSTO,PREZZO_VENDITA  FROM RicambiManutenzioniOffline  WHERE RicambiManutenzioniOffline.DESCRIZIONE LIKE ?"
                        + "  ORDER BY lower(RicambiManutenzioniOffline.DESCRIZIONE) LIMIT 100";
            }

            // The filter is wrapped in % for a substring match, so % or _ typed by the user act as
            // wildcards. SQLite LIKE ignores case only for ASCII. Returns null on error; otherwise
            // the caller closes the cursor.
            Cursor cs = getReadableDatabase().rawQuery(query, new String[]{"%" + filtro + "%"});
            return cs;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return null;
    }

    public boolean inserisciLavorazioniManutenzioniOffline(Lavorazione lav) {
        boolean cont = false;
        try {
            ContentValues values = new ContentValues();
            values.put("ID", lav.ID);
            values.put("DESCRIZIONE", lav.Descrizione);
            values.put("ID_MACCHINA_TIPO", lav.ID_Macchina_Tipo);

            long idItem = getWritableDatabase().insert("LavorazioniManutenzioniOffline", null, values);
            if (idItem > 0) {
                cont = true;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return cont;
    }

    /**
     * Returns the number of rows deleted, or -1 after the error is reported.
     */
    public int deleteLavorazioniManutenzioniOffline(int ID_Macchina_Tipo) {
        try {

            return getWritableDatabase().delete("LavorazioniManutenzioniOffline", "ID_MACCHINA_TIPO=" + ID_Macchina_Tipo, null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return -1;
    }

    public Cursor getLavorazioniManutenzioniOfflineChiamata(String IDList) {
        try {
            String[] columns = new String[]{
                    "ID", "DESCRIZIONE"
            };
            String[] ids = elencoParametri(IDList);
            // One ? per id keeps the placeholders and bind values the same length: "4,7" gives IN
            // (?,?). An empty list gives IN (), which SQLite accepts and which matches no rows.
            String query = "SELECT DISTINCT " + TextUtils.join(",", columns) + " FROM LavorazioniManutenzioniOffline"
                    + "  WHERE ID_MACCHINA_TIPO IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")  ORDER BY lower(LavorazioniManutenzioniOffline.DESCRIZIONE)";
            Cursor cs = getReadableDatabase().rawQuery(query, ids);
            return cs;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return null;
    }

    /**
     * Splits a comma list, trims each item and drops empty ones, so "3, ,5" gives ["3","5"] and ""
     * gives an empty array. A null list throws NullPointerException.
     */
    private static String[] elencoParametri(String lista) {
        ArrayList<String> valori = new ArrayList<String>();
        for (String v : lista.split(",")) {
            String t = v.trim();
            if (t.length() > 0) {
                valori.add(t);
            }
        }
        return valori.toArray(new String[0]);
    }

    /**
     * This overload leaves TIPO and OBJ unset, so getRicambiChiamataOffline never returns these
     * rows.
     */
    public void inserisciWebServiceManutenzioniOffline(String URL, int ID_Chiamata, int ID_Manutenzione_Detail) {
        try {
            ContentValues values = new ContentValues();
            values.put(TableWebServiceManutenzioniOffline.URL, URL);
            values.put(TableWebServiceManutenzioniOffline.DATAORA, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
            values.put(TableWebServiceManutenzioniOffline.ID_CHIAMATA, ID_Chiamata);
            values.put(TableWebServiceManutenzioniOffline.ID_MANUTENZIONE_DETAIL, ID_Manutenzione_Detail);

            getWritableDatabase().insert(TableWebServiceManutenzioniOffline.TABLE_NAME, null, values);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * obj must be non-null, because getClass() is called on it.
     */
    public void inserisciWebServiceManutenzioniOffline(String URL, int ID_Chiamata, int ID_Manutenzione_Detail, Object obj) {
        try {
            ContentValues values = new ContentValues();
            values.put(TableWebServiceManutenzioniOffline.URL, URL);
            values.put(TableWebServiceManutenzioniOffline.DATAORA, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
            values.put(TableWebServiceManutenzioniOffline.ID_CHIAMATA, ID_Chiamata);
            values.put(TableWebServiceManutenzioniOffline.ID_MANUTENZIONE_DETAIL, ID_Manutenzione_Detail);
            values.put(TableWebServiceManutenzioniOffline.TIPO, obj.getClass().getName());
            // The JSON is stored as bytes in the platform default charset;
            // getRicambiChiamataOffline decodes with new String(bytes), which uses the same
            // default, so both sides must change together.
            values.put(TableWebServiceManutenzioniOffline.OBJ, new Gson().toJson(obj).getBytes());
            getWritableDatabase().insert(TableWebServiceManutenzioniOffline.TABLE_NAME, null, values);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * LIKE with no wildcards matches the whole description, ignoring ASCII case, and can update
     * several rows. Exceptions reach the caller.
     */
    public boolean setQuantitaRicambio(double QUANTITA, String DESCRIZIONE) {
        ContentValues values = new ContentValues();
        values.put("QUANTITA_REAL", QUANTITA);
        return getWritableDatabase().update("RicambiManutenzione", values, "DESCRIZIONE" +
                " LIKE ?", new String[]{String.valueOf(DESCRIZIONE)}) > 0;
    }

    /**
     * Returns the row that comes last in _ID order among the matches, or null if none match or an
     * error occurs.
     */
    public Ricambio_Articolo getDescrizioneRicambio(String DESCRIZIONE) {


        Ricambio_Articolo articoli = null;

        try {

            Cursor cs = getReadableDatabase().query("RicambiManutenzione",
                    TableRicambiManutenzione.COLUMNS,
                    "DESCRIZIONE LIKE ?",
                    new String[]{String.valueOf(DESCRIZIONE)}, null, null, BaseColumns._ID

            );
            while (cs.moveToNext()) {

                articoli = getRicambiManutenzioneCursor(cs);
            }
            cs.close();

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return articoli;
    }

    public ArrayList<Ricambio> getRicambiChiamataOffline(int ID_Chiamata) {
        ArrayList<Ricambio> ric = new ArrayList<Ricambio>();
        try {
            // ritornare gli obj pronti per essere inseriti
            Cursor cs = getReadableDatabase().query(TableWebServiceManutenzioniOffline.TABLE_NAME,
                    TableWebServiceManutenzioniOffline.COLUMNS,
                    TableWebServiceManutenzioniOffline.ID_CHIAMATA + " =  " + ID_Chiamata + " AND " + TableWebServiceManutenzioniOffline.TIPO + "='" + Ricambio.class.getName() + "'",
                    null, null, null, BaseColumns._ID);
            while (cs.moveToNext()) {
                byte[] objbytes = cs.getBlob(cs.getColumnIndexOrThrow(TableWebServiceManutenzioniOffline.OBJ));
                String json = new String(objbytes);
                Ricambio t = new Gson().fromJson(json, Ricambio.class);
                // The row's own _id replaces the ID decoded from JSON, so a caller can pass t.ID
                // to deleteRicambioChiamataOffline to drop this queued entry.
                t.ID = cs.getInt(cs.getColumnIndexOrThrow(TableWebServiceManutenzioniOffline._ID));
                ric.add(t);
            }

            cs.close();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return ric;
    }

    /**
     * Returns true only when a row was removed. Exceptions reach the caller.
     */
    public boolean deleteRicambioChiamataOffline(int ID) {
        return getWritableDatabase().delete(DatabaseHelper.TableWebServiceManutenzioniOffline.TABLE_NAME,
                BaseColumns._ID + " = " + ID,
                null) > 0;
    }

    /**
     * The detail id takes precedence over the call id. If both are zero or negative, nothing is
     * deleted.
     */
    public void eliminaWebServiceManutenzioniOffline(int ID_Chiamata, int ID_Manutenzione_Detail) {
        try {
            if (ID_Manutenzione_Detail > 0) {
                getWritableDatabase().delete(TableWebServiceManutenzioniOffline.TABLE_NAME,
                        TableWebServiceManutenzioniOffline.ID_MANUTENZIONE_DETAIL + " = " + ID_Manutenzione_Detail,
                        null);
            } else if (ID_Chiamata > 0) {
                getWritableDatabase().delete(TableWebServiceManutenzioniOffline.TABLE_NAME, TableWebServiceManutenzioniOffline.ID_CHIAMATA + " = " + ID_Chiamata, null);
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    public int getWebServiceManutenzioniOfflineCounter() {
        int cnt;
        try {
            // Must use the same condition as getWebServiceToSendManutenzioniOffline, or the count
            // will not match the rows actually sent. Returns -1 on error.
            String query = "SELECT COUNT(_id) as ID FROM WebServiceManutenzioniOffline WHERE RESPONSE IS NULL AND DATAORA_RESPONSE IS NULL AND ID_CHIAMATA = 0 ";

            Cursor cs = getReadableDatabase().rawQuery(query, null);
            // COUNT always yields exactly one row, so the result of moveToNext is not checked.
            cs.moveToNext();
            cnt = cs.getInt(0);
            cs.close();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            cnt = -1;
        }
        return cnt;
    }

    /**
     * Pending rows have no response yet and ID_CHIAMATA = 0. They come back in _ID order, which is
     * insertion order. The caller closes the cursor.
     */
    public Cursor getWebServiceToSendManutenzioniOffline() {
        return getReadableDatabase().query(TableWebServiceManutenzioniOffline.TABLE_NAME, TableWebServiceManutenzioniOffline.COLUMNS,
                TableWebServiceManutenzioniOffline.RESPONSE + " IS NULL AND " + TableWebServiceManutenzioniOffline.DATAORA_RESPONSE + " IS NULL AND " +
                        TableWebServiceManutenzioniOffline.ID_CHIAMATA + " = 0 "
                , null, null, null, BaseColumns._ID);
    }

    /**
     * Purges rows whose DATAORA_RESPONSE is more than one month old. Rows still waiting have a
     * NULL DATAORA_RESPONSE, the comparison never holds for them, and so they are never removed
     * here.
     */
    public int deleteWebServiceManutenzioniOfflinebyData() {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.MONTH, -1);
            Date d = calendar.getTime();
            return getWritableDatabase().delete(TableWebServiceManutenzioniOffline.TABLE_NAME
                    , TableWebServiceManutenzioniOffline.DATAORA_RESPONSE + " < '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"
                            , Locale.getDefault()).format(d) + "'", null);

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return -1;
    }

    /**
     * Setting RESPONSE and its timestamp takes the row out of the pending queries and makes it
     * eligible for the one-month purge. Returns the number of rows updated, or -1 on error.
     */
    public int aggiornaWebServiceManutenzioniOffline(long _id, String Response) {
        try {
            ContentValues values = new ContentValues();
            values.put(TableWebServiceManutenzioniOffline.RESPONSE, Response);
            values.put(TableWebServiceManutenzioniOffline.DATAORA_RESPONSE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
            return getWritableDatabase().update(TableWebServiceManutenzioniOffline.TABLE_NAME, values, TableWebServiceManutenzioniOffline._ID + " = " + _id, null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return -1;
    }

    /**
     * Same pending condition as the send queue, but for the rows of one call instead of
     * ID_CHIAMATA = 0.
     */
    public Cursor getWebServiceManutenzioniOfflineChiamata(int ID_Chiamata) {
        return getReadableDatabase().query(TableWebServiceManutenzioniOffline.TABLE_NAME, TableWebServiceManutenzioniOffline.COLUMNS,
                TableWebServiceManutenzioniOffline.RESPONSE + " IS NULL AND " + TableWebServiceManutenzioniOffline.DATAORA_RESPONSE + " IS NULL AND " +
                        TableWebServiceManutenzioniOffline.ID_CHIAMATA + " = " + ID_Chiamata
                , null, null, null, BaseColumns._ID);
    }

    /**
     * Returns -1 on failure without passing the exception to gestioneEccezioni.
     */
    public int deleteRapportiniOfflineID(String ID) {
        try {
            return getWritableDatabase().delete(TableRapportiniOffline.TABLE_NAME, TableRapportiniOffline.ID + "=?", new String[]{ID});
        } catch (Exception e) {
            return -1;
        }
    }

    public int deleteRapportiniDetailOfflineID(int ID_Rapportini_Modello) {
        try {
            return getWritableDatabase().delete(TableRapportiniDetailOffline.TABLE_NAME, TableRapportiniDetailOffline.ID_RAPPORTINI_MODELLO + "=" + ID_Rapportini_Modello, null);
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean inserisciRapportiniOffline(Rapportino rap) {


        boolean cont = false;
        try {
            ContentValues values = new ContentValues();
            values.put(TableRapportiniOffline.ID, rap.ID);
            values.put(TableRapportiniOffline.DESCRIZIONE, rap.Descrizione);
            values.put(TableRapportiniOffline.NOTE, rap.Note);
            values.put(TableRapportiniOffline.ID_MANUTENZIONE_DETAIL, rap.id_manutenzione_detail);
            values.put(TableRapportiniOffline.ID_TIPO_MODELLO, rap.id_tipo_modello);
            values.put(TableRapportiniOffline.ID_TIPO_CLIENTE, rap.id_tipo_cliente);
            values.put(TableRapportiniOffline.PRIVACY, rap.privacy);
            long idItem = getWritableDatabase().insert(TableRapportiniOffline.TABLE_NAME, null, values);

            if (idItem > 0) {
                cont = true;
            }
        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }

        return cont;
    }

    /**
     * agg_privacy takes precedence, and the id is then ignored. The id is matched against the ID
     * column, not ID_MANUTENZIONE_DETAIL. In every case only rows with ID_MANUTENZIONE_DETAIL = 0
     * are returned, sorted without regard to case.
     */
    public Cursor getRapportiniOffline(int id_manutenzione_detail, boolean agg_privacy) {
        try {
            String whereclause = "";
            if (agg_privacy) {
                whereclause = " AND " + TableRapportiniOffline.PRIVACY + " = 1";
            } else if (id_manutenzione_detail > 0) {

                whereclause = " AND " + TableRapportiniOffline.ID + " = " + id_manutenzione_detail;
            }
            return getReadableDatabase().query(TableRapportiniOffline.TABLE_NAME,
                    TableRapportiniOffline.COLUMNS,
                    TableRapportiniOffline.ID_MANUTENZIONE_DETAIL + " = 0" + whereclause, null, null, null, "lower(" + TableRapportiniOffline.DESCRIZIONE + ")");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return null;
    }

    public Cursor getRapportiniOfflineManutenzione(int ID_Manutenzione_Detail) {
        try {

            // A zero or negative id passes a null selection, which returns every row.
            return getReadableDatabase().query(TableRapportiniOffline.TABLE_NAME,
                    TableRapportiniOffline.COLUMNS,
                    ID_Manutenzione_Detail > 0 ? TableRapportiniOffline.ID_MANUTENZIONE_DETAIL + " = " + ID_Manutenzione_Detail : null, null, null, null, "lower(" + TableRapportiniOffline.DESCRIZIONE + ")");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return null;
    }

    public Cursor getRapportiniDetailOffline(String ID_Rapportini_Modello) {
        try {
            // COLUMNS[0] is _ID, so copying from index 1 leaves it out. DISTINCT then compares
            // only the data columns, and the returned cursor has no _id column.
            String[] col_RapportiniDetailOffline = new String[TableRapportiniDetailOffline.COLUMNS.length - 1];
            System.arraycopy(TableRapportiniDetailOffline.COLUMNS, 1, col_RapportiniDetailOffline, 0, col_RapportiniDetailOffline.length);
            // Rows are ordered by ORDINAMENTO, with ID breaking ties between equal ORDINAMENTO
            // values.
            return getReadableDatabase().query(true, TableRapportiniDetailOffline.TABLE_NAME,
                    col_RapportiniDetailOffline
                    , TableRapportiniDetailOffline.ID_RAPPORTINI_MODELLO + " = ?"
                    , new String[]{ID_Rapportini_Modello}, null, null, TableRapportiniDetailOffline.ORDINAMENTO + "," + TableRapportiniDetailOffline.ID, null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return null;
    }

    public boolean inserisciRapportiniDetailOffline(RapportinoItem detres) {

        boolean cont = false;
        try {
            ContentValues values = new ContentValues();
            values.put(TableRapportiniDetailOffline.ID, detres.ID);
            values.put(TableRapportiniDetailOffline.ID_RAPPORTINI_MODELLO, detres.ID_Rapportini_Modello);
            values.put(TableRapportiniDetailOffline.ETICHETTA, detres.Etichetta);
            values.put(TableRapportiniDetailOffline.TIPO, detres.Tipo);
            values.put(TableRapportiniDetailOffline.ELENCO, detres.Elenco);
            values.put(TableRapportiniDetailOffline.VALORE_DEFAULT, detres.Valore_Default);
            values.put(TableRapportiniDetailOffline.COLORE, detres.Colore);
            values.put(TableRapportiniDetailOffline.ORDINAMENTO, detres.Ordinamento);
            long idItem = getWritableDatabase().insert(TableRapportiniDetailOffline.TABLE_NAME, null, values);

            if (idItem > 0) {
                cont = true;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return cont;
    }

    /**
     * Missing keys become 0 through optInt and "" through optString. The keys "colore" and
     * "id_flag_enable" are lowercase, unlike the others. Only this path writes ID_FLAG_ENABLE.
     */
    public void inserisciRapportiniDetailOfflineJSON(JSONObject json) {

        try {
            ContentValues values = new ContentValues();
            values.put(TableRapportiniDetailOffline.ID, json.optInt("ID"));
            values.put(TableRapportiniDetailOffline.ID_RAPPORTINI_MODELLO, json.optInt("ID_Rapportini_Modello"));
            values.put(TableRapportiniDetailOffline.ETICHETTA, json.optString("Etichetta"));
            values.put(TableRapportiniDetailOffline.TIPO, json.optInt("Tipo"));
            values.put(TableRapportiniDetailOffline.ELENCO, json.optString("Elenco"));
            values.put(TableRapportiniDetailOffline.VALORE_DEFAULT, json.optString("Valore_Default"));
            values.put(TableRapportiniDetailOffline.COLORE, json.optString("colore"));
            values.put(TableRapportiniDetailOffline.ORDINAMENTO, json.optInt("Ordinamento"));
            values.put(TableRapportiniDetailOffline.ID_FLAG_ENABLE, json.optInt("id_flag_enable"));
            getWritableDatabase().insert(TableRapportiniDetailOffline.TABLE_NAME, null, values);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }


     public interface TableChiamateOffline extends BaseColumns{
        public static final String TABLE_NAME = "ChiamateOffline";
        public static final String ID_CHIAMATA = "ID_CHIAMATA";
        public static final String CONTENT = "CONTENT";
         public static final String OFFLINE = "OFFLINE";

         public static final String[] COLUMNS = {
                TableChiamateOffline._ID,
                TableChiamateOffline.ID_CHIAMATA,
                TableChiamateOffline.CONTENT,
                TableChiamateOffline.OFFLINE
        };
    }

    /**
     * MessageFormat treats single quotes as escapes, so any quoted literal added to createStr must
     * be written with doubled quotes.
     */
    private void creaTableChiamateOffline(SQLiteDatabase db) {
        try {
            String createStr = "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                                                "{2} INTEGER NOT NULL," +
                                                "{3} BLOB NOT NULL," +
                                                "{4} BIT NOT NULL DEFAULT 0)";
            String qeurystr = MessageFormat.format(createStr,
                                                TableChiamateOffline.TABLE_NAME,
                                                TableChiamateOffline._ID,
                                                TableChiamateOffline.ID_CHIAMATA,
                                                TableChiamateOffline.CONTENT,
                                                TableChiamateOffline.OFFLINE);

            db.execSQL(qeurystr);

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Only rows with OFFLINE = 0 are removed, so calls marked offline survive. Exceptions reach
     * the caller.
     */
    public Integer deleteChiamateOffline(){
        return getWritableDatabase().delete(TableChiamateOffline.TABLE_NAME
                , TableChiamateOffline.OFFLINE + "= 0"
                ,null);
    }

    public Integer deleteChiamataOffline(int ID_Chiamata){
        return getWritableDatabase().delete(TableChiamateOffline.TABLE_NAME
                , TableChiamateOffline.ID_CHIAMATA + "= " + ID_Chiamata
                ,null);
    }

    public void inserisciChiamataOffline(Chiamata ch, boolean toOffline){
        try {
            //Serializzo la CHIAMATA in JSON
            String strJSON = new Gson().toJson(ch);

            //Inserisco la chiamata nel DB locale
            ContentValues values = new ContentValues();
            // The table has no unique constraint on ID_CHIAMATA, so inserting the same call twice
            // stores two rows.
            values.put(TableChiamateOffline.ID_CHIAMATA, ch.ID_Chiamata);
            values.put(TableChiamateOffline.CONTENT, strJSON.getBytes());
            values.put(TableChiamateOffline.OFFLINE, toOffline);

            // insertOrThrow raises on failure, so the error reaches gestioneEccezioni instead of
            // being reported as -1.
            getWritableDatabase().insertOrThrow(TableChiamateOffline.TABLE_NAME,null,values);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);

        }
    }

    public boolean setChiamataOffline(int ID_Chiamata, boolean offline){
        ContentValues values = new ContentValues();
        values.put(TableChiamateOffline.OFFLINE, offline);
        return getWritableDatabase().update(TableChiamateOffline.TABLE_NAME, values, TableChiamateOffline.ID_CHIAMATA+" = " + ID_Chiamata, null) > 0;
    }

    /**
     * Delete then insert replaces every row of the call with a single one, and always marks it
     * offline whatever its flag was before.
     */
    public boolean updateChiamataOffline(Chiamata chiamata){
        try{
            deleteChiamataOffline(chiamata.ID_Chiamata);
            inserisciChiamataOffline(chiamata, true);

            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * IDs come back in insertion order and can repeat if a call was stored more than once.
     * Exceptions reach the caller.
     */
    public ArrayList<Integer> getIdChiamateOffline() {
        ArrayList<Integer> chIDs = new ArrayList<Integer>();
        Cursor cs = getReadableDatabase().query(TableChiamateOffline.TABLE_NAME, TableChiamateOffline.COLUMNS, null, null, null, null, BaseColumns._ID);
        while(cs.moveToNext()){
            int chiamataID = cs.getInt(cs.getColumnIndexOrThrow(TableChiamateOffline.ID_CHIAMATA));
            chIDs.add(chiamataID);
        }
        cs.close();
        return chIDs;
    }
}
