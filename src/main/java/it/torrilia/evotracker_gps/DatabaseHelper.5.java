package it.torrilia.evotracker_gps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import it.torrilia.type.Presenza;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Wraps the app's local SQLite database. Most methods catch exceptions, report them through
 * Utils.gestioneEccezioni and return a sentinel (false, 0, -1 or null) instead of throwing.
 * Methods returning a Cursor leave closing it to the caller.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Used only to hand caught exceptions to Utils.gestioneEccezioni.
     */
    private final Context context;

    /**
     * Tabella operatori.
     */
    public interface TableOperatori extends BaseColumns {
        String TABLE_NAME = "operatori";
        String ID_OPERATORE = "id_operatore";
        String NOME_OPERATORE = "nome_operatore";
        String MANSIONE_OPERATORE = "mansione_operatore";
        String NOME = "nome";
        String COGNOME = "cognome";
        String DATA_NASCITA = "data_nascita";

        /**
         * Queries that pass COLUMNS get the columns in this order, so reordering the array shifts
         * positional getters in callers. _ID is the "_id" column from BaseColumns.
         */
        String[] COLUMNS = {_ID,
                ID_OPERATORE,
                NOME_OPERATORE,
                MANSIONE_OPERATORE,
                NOME,
                COGNOME,
                DATA_NASCITA};
    }

    /**
     * Tabella lavorazioni.
     */
    public interface TableLavorazioni extends BaseColumns {
        String TABLE_NAME = "lavorazioni";
        String ID_LAVORAZIONE = "id_lavorazione";
        String DESCRIZIONE = "descrizione";
        String CHECK_DEFAULT = "check_default";
        String TIPO = "tipo";

        /**
         * Same positional rule as TableOperatori.COLUMNS.
         */
        String[] COLUMNS = {_ID,
                ID_LAVORAZIONE,
                DESCRIZIONE,
                CHECK_DEFAULT,
                TIPO
        };
    }

    /**
     * Aggiunge la colonna id_chiamata alla tabella Attivita.
     */
    private void alterTableAttivita_221017(SQLiteDatabase db) {
        // ADD COLUMN fails if the column already exists. The exception is reported and swallowed,
        // so the rest of the upgrade still runs.
        try {
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NULL", "Attivita", "id_chiamata"));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Aggiorna l'id del database remoto di una presenza.
     *
     * @return true se e' stata aggiornata esattamente una riga
     */
    public boolean aggiornaIdPresenza(int idPresenza, int idDb) {
        try {
            SQLiteDatabase db;
            ContentValues cv;

            db = this.getWritableDatabase();
            cv = new ContentValues();
            cv.put("id_db", idDb);

            // false when no row has this _id, and also when more than one does. The id is bound as
            // a parameter.
            return db.update("presenze", cv, "_id = ?", new String[]{String.valueOf(idPresenza)}) == 1;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            return false;
        }
    }

    /**
     * Aggiunge la colonna flag_editato alla tabella Attivita.
     */
    private void alterTableAttivita_221026(SQLiteDatabase db) {
        try {
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NULL", "Attivita", "flag_editato"));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Aggiunge la colonna QUANTITA alla tabella RicambiManutenzione.
     */
    private void alterTableRicambiManutenzione_221122(SQLiteDatabase db) {
        try {
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NULL", "RicambiManutenzione",
                    "QUANTITA"));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Aggiunge la colonna IVA alla tabella RicambiManutenzione.
     */
    private void alterTableRicambiManutenzione_231122(SQLiteDatabase db) {
        try {
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NULL", "RicambiManutenzione",
                    "IVA"));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Aggiunge la colonna json alla tabella GenericWs.
     */
    private void alterTableGenericWs(SQLiteDatabase db) {
        try {
            // SQLite only lets ADD COLUMN declare NOT NULL when it also gives a non-null default,
            // so DEFAULT 0 is required here; every existing row gets json = 0.
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} BIT NOT NULL DEFAULT 0", "GenericWs",
                    "json"));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Returns true only when the row was inserted. It is false for an unparsable dataora or for
     * any caught exception. odl and green_pass_checked are not written by this overload.
     */
    public boolean inserisciPresenza(int tipo, String dataora, int id_ubicazione, int id_operatore, int id_lavorazione,
                                   String desc_ubicazione, String desc_operatore, String desc_lavorazione, String coordinate,
                                   boolean inviata, int precisione, int tempo_invalid, int id_lavorazione_detail, String desc_lavorazione_detail,
                                   float lavorazione_detail_dimensione, String id_dispositivo, String note, int tipo_presenza, boolean esporta,
                                   String sponda_dx, String sponda_sx, String sponda_intervento,
                                   float distanza_indennita, String nome_file_indennita, float importo_indennita) {
        boolean inserito = false;
        SQLiteDatabase db;
        ContentValues cv;
        try {
            SimpleDateFormat dateFormat;
            SimpleDateFormat dateFormatDb;

            //formatto la data nel pattern del database sqlite (yyyy-MM-dd HH:mm:ss)
            dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            dateFormatDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = dateFormat.parse(dataora);
            // The day/month/year input is rewritten as year-month-day with fixed-width fields, so
            // text comparisons on dataora (BETWEEN, >=, ORDER BY) match chronological order. An
            // unparsable string throws ParseException, which is caught below, so no row is written
            // and false is returned.
            dataora = dateFormatDb.format(date == null ? "" : date);

            cv = new ContentValues();
            cv.put("tipo", tipo);
            cv.put("dataora", dataora);
            cv.put("id_ubicazione", id_ubicazione);
            cv.put("id_operatore", id_operatore);
            cv.put("id_lavorazione", id_lavorazione);
            cv.put("desc_ubicazione", desc_ubicazione);
            cv.put("desc_operatore", desc_operatore);
            cv.put("desc_lavorazione", desc_lavorazione);
            cv.put("coordinate", coordinate);
            cv.put("inviata", inviata);
            cv.put("precisione", precisione);
            cv.put("tempo_invalid", tempo_invalid);
            cv.put("id_lavorazione_detail", id_lavorazione_detail);
            cv.put("desc_lavorazione_detail", desc_lavorazione_detail);
            cv.put("id_dispositivo", id_dispositivo);
            cv.put("note", note);
            cv.put("tipo_presenza", tipo_presenza);
            cv.put("esporta", esporta);
            cv.put("sponda_dx", sponda_dx);
            cv.put("sponda_sx", sponda_sx);
            cv.put("sponda_intervento", sponda_intervento);
            cv.put("distanza_indennita", distanza_indennita);
            cv.put("nome_file_indennita", nome_file_indennita);
            cv.put("importo_indennita", importo_indennita);
            cv.put("lavorazione_detail_dimensione_dec", lavorazione_detail_dimensione);

            db = this.getWritableDatabase();
            // insert returns the new row id, or -1 on failure.
            if (db.insert("presenze", null, cv) > -1) {
                inserito = true;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return inserito;
    }


    public void inserisciPresenza(int tipo, String dataora, int id_ubicazione, int id_operatore, int id_lavorazione,
                                  String desc_ubicazione, String desc_operatore, String desc_lavorazione, String coordinate,
                                  boolean inviata, int precisione, int tempo_invalid, int id_lavorazione_detail,
                                  String desc_lavorazione_detail, float lavorazione_detail_dimensione, String id_dispositivo, String note,
                                  int tipo_presenza, boolean esporta, String sponda_dx, String sponda_sx, String sponda_intervento) {
        // Supplies 0f, "" and 0f for the indemnity fields. The insert result is discarded, so a
        // failed insert is invisible to the caller.
        inserisciPresenza(tipo, dataora, id_ubicazione, id_operatore, id_lavorazione,
                desc_ubicazione, desc_operatore, desc_lavorazione, coordinate,
                inviata, precisione, tempo_invalid, id_lavorazione_detail,
                desc_lavorazione_detail, lavorazione_detail_dimensione, id_dispositivo, note,
                tipo_presenza, esporta, sponda_dx, sponda_sx, sponda_intervento,
                0f, "", 0f);
    }


    /**
     * Returns the new row id, -1 when SQLite rejects the insert, and 0 when an exception is
     * caught. Callers must treat both 0 and -1 as "not inserted". Unlike the other overloads, this
     * one also writes odl and green_pass_checked.
     */
    public long inserisciPresenza(Presenza presenza) {
        long id = 0;
        SQLiteDatabase db;
        ContentValues cv;
        try {
            SimpleDateFormat dateFormat;
            SimpleDateFormat dateFormatDb;

            //formatto la data nel pattern del database sqlite (yyyy-MM-dd HH:mm:ss)
            dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            dateFormatDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = dateFormat.parse(presenza.DATAORA);
            // This overwrites DATAORA on the caller's object, so after the call it holds the
            // database format (yyyy-MM-dd HH:mm:ss), not the dd/MM/yyyy HH:mm:ss it came in with.
            presenza.DATAORA = dateFormatDb.format(date == null ? "" : date);

            cv = new ContentValues();
            cv.put("tipo", presenza.TIPO);
            cv.put("dataora", presenza.DATAORA);
            cv.put("id_ubicazione", presenza.ID_UBICAZIONE);
            cv.put("id_operatore", presenza.ID_OPERATORE);
            cv.put("id_lavorazione", presenza.ID_LAVORAZIONE);
            cv.put("desc_ubicazione", presenza.DESC_UBICAZIONE);
            cv.put("desc_operatore", presenza.DESC_OPERATORE);
            cv.put("desc_lavorazione", presenza.DESC_LAVORAZIONE);
            cv.put("coordinate", presenza.COORDINATE);
            cv.put("inviata", presenza.INVIATA);
            cv.put("precisione", presenza.PRECISIONE);
            cv.put("tempo_invalid", presenza.TEMPO_INVALID);
            cv.put("id_lavorazione_detail", presenza.ID_LAVORAZIONE_DETAIL);
            cv.put("desc_lavorazione_detail", presenza.DESC_LAVORAZIONE_DETAIL);
            cv.put("lavorazione_detail_dimensione_dec", presenza.LAVORAZIONE_DETAIL_DIMENSIONE);
            cv.put("id_dispositivo", presenza.ID_DISPOSITIVO);
            cv.put("note", presenza.NOTE);
            cv.put("tipo_presenza", presenza.TIPO_PRESENZA);
            cv.put("esporta", presenza.ESPORTA);
            cv.put("sponda_dx", presenza.SPONDA_DX);
            cv.put("sponda_sx", presenza.SPONDA_SX);
            cv.put("sponda_intervento", presenza.SPONDA_INTERVENTO);
            cv.put("distanza_indennita", presenza.DISTANZA_INDENNITA);
            cv.put("nome_file_indennita", presenza.NOME_FILE_INDENNITA);
            cv.put("importo_indennita", presenza.IMPORTO_INDENNITA);
            cv.put("odl", presenza.ODL);
            cv.put("green_pass_checked", presenza.GREEN_PASS_CHECKED);

            db = this.getWritableDatabase();
            id = db.insert("presenze", null, cv);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            id = 0;
        }
        return id;
    }


    /*****
     * Segna la presenza come inviata.
     */
    public void setPresenzaInviata(int idPresenza) {
        SQLiteDatabase db;
        ContentValues cv;
        try {
            cv = new ContentValues();
            // Marks the row as sent, so it no longer matches the inviata = 0 queries.
            cv.put("inviata", "1");
            db = this.getWritableDatabase();
            db.update("presenze", cv, "_id = " + idPresenza, null);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /*****
     * Numero di presenze da inviare al server.
     *
     * @return il numero di presenze da inviare (eventuali errori ritorna -1)
     */
    public int getPresenzeNonInviateNum() {
        int numero = -1;
        try {
            SQLiteDatabase db;
            Cursor c;

            db = this.getReadableDatabase();
            // COUNT always returns one row, so -1 is returned only when an exception is caught.
            c = db.rawQuery("SELECT COUNT(_id) as ID FROM presenze WHERE inviata = 0 ", null);

            if (c.moveToNext()) {
                numero = c.getInt(0);
            }

            c.close();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return numero;
    }

    /****
     * Elenco presenze da inviare al server.
     *
     * @return la lista della presenze da inviare
     */
    public Cursor getPresenzeNonInviate() {
        SQLiteDatabase db;
        Cursor cu;

        db = this.getReadableDatabase();

        // inviate = false = 0
        cu = db.query("presenze", TablePresenze.COLUMNS,
                "inviata = 0 ", null, null, null,
                "dataora ASC");

        return cu;
    }

    /***
     * Elenco presenze.
     *
     * @return elenco delle presenze
     */
    public Cursor getPresenze() {
        SQLiteDatabase db;
        Cursor cu;

        db = this.getReadableDatabase();

        // No filter or order, so row order is whatever SQLite returns. The caller must close the
        // cursor.
        cu = db.query("presenze", TablePresenze.COLUMNS,
                null, null, null, null, null);

        return cu;
    }


    /***
     * Elenco presenze comprese da dataOra -> dataOra(s)
     *
     * @param dataOraInizio data e ora iniziali (dd/MM/yyyy HH:mm:ss)
     * @param dataOraFine   data e ora finali (dd/MM/yyyy HH:mm:ss)
     * @return le presenze nell'intervallo, null se le date non sono valide
     */
    public Cursor getPresenzeDataOra(String dataOraInizio, String dataOraFine) {
        // Returns null when either date cannot be parsed. Only ParseException is caught, so
        // database errors reach the caller. A non-null cursor must be closed by the caller.
        Cursor cu = null;
        try {
            SQLiteDatabase db;
            SimpleDateFormat dateFormat;
            SimpleDateFormat dateFormatDb;
            Date date1;
            Date date2;
            String appInizio;
            String appFine;

            //formatto la data nel pattern del database sqlite (yyyy-MM-dd HH:mm:ss)
            dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            dateFormatDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            date1 = dateFormat.parse(dataOraInizio);
            date2 = dateFormat.parse(dataOraFine);

            //solo se entrambe le date sono valide
            if (date1 != null && date2 != null) {
                appInizio = dateFormatDb.format(date1);
                appFine = dateFormatDb.format(date2);

                db = this.getReadableDatabase();
                cu = db.query("presenze", TablePresenze.COLUMNS,
                        "dataora BETWEEN \"" + appInizio + "\" AND \"" + appFine + "\"", null, null, null, null);
            }
        } catch (ParseException e) {
            Utils.gestioneEccezioni(context, e);
        }
        return cu;
    }


    /*****
     * Ritorna true se per questo operatore ha già fatto un uscita mensa oggi
     */
    public boolean getIndennitaMensaGiorno(int id_operatore) {
        boolean exist = false;

        try {
            SQLiteDatabase db;
            Cursor c;
            SimpleDateFormat dateFormat;
            SimpleDateFormat dateFormatDb;
            String query;

            // The digits in these patterns are literals, so the two strings are today's date at
            // 00:00:00 and at 23:59:59. Together they bound the current calendar day in the
            // database format.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.getDefault());
            dateFormatDb = new SimpleDateFormat("yyyy-MM-dd 23:59:59", Locale.getDefault());
            query = "SELECT COUNT(_id) as ID FROM presenze WHERE dataora BETWEEN \"" +
                    dateFormat.format(System.currentTimeMillis()) + "\" AND \"" +
                    dateFormatDb.format(System.currentTimeMillis()) + "\"" +
                    " AND id_operatore=" + id_operatore +
                    " AND (tipo = 6 OR tipo = 7)";

            db = this.getReadableDatabase();
            c = db.rawQuery(query, null);
            // COUNT always yields exactly one row, so this move always succeeds.
            c.moveToNext();
            int numero = c.getInt(0);

            if (numero > 0) {
                exist = true;
            }

            c.close();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return exist;
    }

    /**
     * Ritorna true se esiste una presenza con green pass verificato nelle ultime ore indicate.
     */
    public boolean isLastPresenzaEntroOre(int operatore, int ubicazione, String id_dispositivo, int ore) {
        try {

            // ottengo la data e l'ora corrente
            Calendar cal = Calendar.getInstance();
            Date date2 = cal.getTime();

            // sottraggo le ore indicate
            cal.add(Calendar.HOUR, -ore);
            Date date1 = cal.getTime();

            // formato data per il database
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String strDate1 = simpleDateFormat.format(date1);
            String strDate2 = simpleDateFormat.format(date2);

            // controllo se esiste presenza con green pass nelle ultime ore
            try (Cursor cursor = this.getReadableDatabase().query(
                    "presenze", TablePresenze.COLUMNS,
                    "id_operatore=" + operatore
                            + " AND id_ubicazione=" + ubicazione
                            + " AND id_dispositivo=?"
                            + " AND green_pass_checked=1"
                            + " AND dataora BETWEEN '" + strDate1 + "' AND '" + strDate2 + "'",
                    new String[]{String.valueOf(id_dispositivo)}, null, null, "_id DESC")) {
                // true when at least one matching row exists. The try-with-resources also closes
                // the cursor on exceptions.
                boolean result = cursor.moveToNext();
                cursor.close();
                return result;
            }

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            return false;
        }
    }

    /*****
     * Ritorna l'ultima presenza dell'operatore nel cantiere dal dispositivo indicato
     */
    public Cursor getLastPresenza(int id_operatore, int id_ubicazione, String id_dispositivo) {
        // Rows are sorted by _id descending, so the first row is the most recently inserted one,
        // not necessarily the one with the latest dataora. The cursor is null on error; otherwise
        // the caller must close it.
        Cursor cursor = null;
        try {
            SQLiteDatabase db;

            db = this.getReadableDatabase();

            cursor = db.query("presenze", TablePresenze.COLUMNS,
                    "id_operatore=" + id_operatore +
                            " AND id_ubicazione=" + id_ubicazione +
                            " AND id_dispositivo=?", new String[]{String.valueOf(id_dispositivo)}, null, null,
                    "_id DESC");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            cursor = null;
        }
        return cursor;
    }

    /*****
     * Ritorna l'ultima presenza dell'operatore nel cantiere
     */
    public Cursor getLastPresenza(int id_operatore, int id_ubicazione) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db;

            db = this.getReadableDatabase();

            cursor = db.query("presenze", TablePresenze.COLUMNS,
                    "id_operatore=" + id_operatore +
                            " AND id_ubicazione=" + id_ubicazione, null, null, null,
                    "_id DESC");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            cursor = null;
        }
        return cursor;
    }

    /**
     * Ritorna l'ultima presenza (entrata o uscita) dell'operatore
     */
    public Cursor getLastPresenzaOp(int id_operatore) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db;

            db = this.getReadableDatabase();

            // Only tipo 1 and 2 are considered, newest _id first.
            cursor = db.query("presenze", TablePresenze.COLUMNS,
                    "id_operatore=" + id_operatore
                            + " AND tipo IN (1,2)", null, null, null,
                    "_id DESC");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            cursor = null;
        }

        return cursor;
    }

    /**
     * Ritorna l'ultima presenza di tipo entrata dell'operatore
     */
    public Cursor getLastEntrata(int id_operatore) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db;

            db = this.getReadableDatabase();

            // Only tipo 1 is considered, newest _id first.
            cursor = db.query("presenze", TablePresenze.COLUMNS,
                    "id_operatore=" + id_operatore
                            + " AND tipo = 1", null, null, null,
                    "_id DESC");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            cursor = null;
        }

        return cursor;
    }


    /**
     * Returns true when a record of the same operator, location and tipo exists at or after
     * dataora, meaning the new one would be a duplicate. It returns false when dataora cannot be
     * parsed. Only ParseException is caught; other exceptions reach the caller.
     */
    public boolean testPresenzeDoppie(int id_operatore, int id_ubicazione, int tipo, String dataora) {
        boolean notExist = false;
        try {
            SQLiteDatabase db;
            SimpleDateFormat dateFormat;
            SimpleDateFormat dateFormatDb;
            Cursor cu;
            Date date;

            //formatto la data nel pattern del database sqlite (yyyy-MM-dd HH:mm:ss)
            dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            dateFormatDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            date = dateFormat.parse(dataora);

            if (date != null) {
                dataora = dateFormatDb.format(date);

                db = this.getReadableDatabase();

                cu = db.query("presenze", TablePresenze.COLUMNS,
                        "dataora >= \"" + dataora + "\""
                                + " AND id_operatore=" + id_operatore
                                + " AND id_ubicazione=" + id_ubicazione
                                + " AND tipo=" + tipo, null, null, null, null);

                // true means a matching record was found, despite the variable name.
                notExist = cu.moveToNext();

                cu.close();
            }
        } catch (ParseException e) {
            Utils.gestioneEccezioni(context, e);
        }


        return notExist;
    }


    public boolean testOperatore(int id_operatore) {
        boolean operatore = false;

        try {
            SQLiteDatabase db;
            Cursor cu;

            db = this.getReadableDatabase();

            // true as soon as one row with this id_operatore exists.
            cu = db.query(TableOperatori.TABLE_NAME, TableOperatori.COLUMNS,
                    TableOperatori.ID_OPERATORE + " = " + id_operatore, null,
                    null, null, null);

            operatore = cu.moveToNext();

            cu.close();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return operatore;
    }

    /**
     * Returns -1 when the operator is missing or any error occurs. With no row, getInt throws and
     * lands in the catch. The error is not passed to Utils.gestioneEccezioni.
     */
    public int getMansioneOperatore(int id_operatore) {
        int mansione;
        try {
            SQLiteDatabase db;
            Cursor cu;

            db = this.getReadableDatabase();

            cu = db.query(TableOperatori.TABLE_NAME, new String[]{TableOperatori.MANSIONE_OPERATORE},
                    TableOperatori.ID_OPERATORE + " = " + id_operatore, null,
                    null, null, null);

            cu.moveToNext();
            mansione = cu.getInt(0);
            cu.close();
        } catch (Exception e) {
            mansione = -1;
        }

        return mansione;
    }

    /**
     * Inserisce una lavorazione.
     *
     * @param id_lavorazione - identificativo della lavorazione
     * @param descrizione    della lavorazione
     */
    public void inserisciLavorazione(int id_lavorazione, String descrizione, boolean check_default, int tipo) {
        try {
            SQLiteDatabase db;
            ContentValues cv;

            cv = new ContentValues();
            cv.put(TableLavorazioni.ID_LAVORAZIONE, id_lavorazione);
            cv.put(TableLavorazioni.DESCRIZIONE, descrizione);
            cv.put(TableLavorazioni.CHECK_DEFAULT, check_default);
            cv.put(TableLavorazioni.TIPO, tipo);

            db = this.getWritableDatabase();
            // The insert result is not checked, so a rejected row is silently dropped.
            db.insert(TableLavorazioni.TABLE_NAME, null, cv);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /***
     * Elenco delle lavorazioni (descrizioni) in ordine alfabetico.
     *
     * @return elenco delle lavorazioni
     */
    public Cursor getDescrizioni() {
        SQLiteDatabase db;
        Cursor cu;

        db = this.getReadableDatabase();

        // TIPO partitions the lavorazioni table. 1 is read here, 0 by getLavorazioni and
        // getNumeroLavorazioni, and 2 by getRiferimenti.
        cu = db.query(TableLavorazioni.TABLE_NAME, TableLavorazioni.COLUMNS,
                TableLavorazioni.TIPO + " = 1 ", null, null, null,
                "lower(" + TableLavorazioni.DESCRIZIONE + ")");

        return cu;
    }

    /***
     * Elenco della lavorazioni in ordine alfabetico.
     */
    public Cursor getLavorazioni() {
        SQLiteDatabase db;
        Cursor cu;

        db = this.getReadableDatabase();

        cu = db.query(TableLavorazioni.TABLE_NAME, TableLavorazioni.COLUMNS,
                TableLavorazioni.TIPO + " = 0 ", null, null, null,
                "lower(" + TableLavorazioni.DESCRIZIONE + ")");

        return cu;
    }

    /**
     * Lavorazioni filtrate per descrizione
     */
    public Cursor getLavorazioni(String descrizione) {
        SQLiteDatabase db;
        Cursor cu;

        // Spaces become wildcards, so "ab cd" turns into "%ab%cd%": the words must appear in this
        // order but may have anything between them. A null descrizione throws NullPointerException
        // to the caller.
        descrizione = "%" + descrizione.replace(" ", "%") + "%";
        db = this.getReadableDatabase();

        cu = db.query(TableLavorazioni.TABLE_NAME, TableLavorazioni.COLUMNS,
                TableLavorazioni.TIPO + " = 0 " +
                        " AND " + TableLavorazioni.DESCRIZIONE + " LIKE ? ", new String[]{descrizione}, null, null,
                "lower(" + TableLavorazioni.DESCRIZIONE + ")");

        return cu;
    }


    public Cursor getLavorazioniMansione(int mansione, String descrizione) {
        String query;
        SQLiteDatabase db;

        descrizione = "%" + descrizione.replace(" ", "%") + "%";

        // SELECT * over a join returns the columns of both tables, so both contribute an
        // id_lavorazione column.
        query = "SELECT * FROM lavorazioni" +
                " INNER JOIN lavorazioni_mansioni" +
                " ON lavorazioni.id_lavorazione=lavorazioni_mansioni.id_lavorazione" +
                " WHERE id_mansione=" + mansione + " AND " +
                "descrizione LIKE ? " +
                " ORDER BY lower(descrizione)";

        db = this.getReadableDatabase();

        return db.rawQuery(query, new String[]{descrizione});
    }


    public Cursor getLavorazioniUbicazione(int ubicazione, String descrizione) {
        String query;
        SQLiteDatabase db;

        // Same wildcard rule as getLavorazioni(String): "ab cd" becomes "%ab%cd%".
        descrizione = "%" + descrizione.replace(" ", "%") + "%";

        query = "SELECT * FROM lavorazioni" +
                " INNER JOIN lavorazioni_ubicazioni" +
                " ON lavorazioni.id_lavorazione=lavorazioni_ubicazioni.id_lavorazione" +
                " WHERE id_cliente=" + ubicazione + " AND " +
                "descrizione LIKE ? " +
                " ORDER BY lower(descrizione)";

        db = this.getReadableDatabase();

        return db.rawQuery(query, new String[]{descrizione});
    }

    /**
     * Ritorna la lista dei riferimenti in ordine alfabetico
     *
     * @return Cursor con i riferimenti
     */
    public Cursor getRiferimenti(String filtro_descrizione) {
        SQLiteDatabase db;
        Cursor cu;

        db = this.getReadableDatabase();

        // Unlike the other description filters, spaces are not turned into wildcards here. The
        // sort key is the raw description with no lower(), so with the default binary collation
        // every upper-case initial sorts before any lower-case one.
        cu = db.query(TableLavorazioni.TABLE_NAME, TableLavorazioni.COLUMNS,
                TableLavorazioni.TIPO + " = 2 AND " +
                        TableLavorazioni.DESCRIZIONE + " LIKE ?", new String[]{"%" + filtro_descrizione + "%"}, null, null,
                TableLavorazioni.DESCRIZIONE);

        return cu;
    }

    /**
     * Conta del numero delle lavorazioni.
     *
     * @return il numero di lavorazioni salvate (eventuali errori ritorna -1)
     */
    public int getNumeroLavorazioni() {
        int numero;
        try {
            SQLiteDatabase db;
            Cursor c;

            db = this.getReadableDatabase();
            // Counts only TIPO 0 rows, not the whole table.
            c = db.rawQuery("SELECT COUNT(" + TableLavorazioni._ID + ") as ID FROM " +
                    TableLavorazioni.TABLE_NAME + " WHERE " +
                    TableLavorazioni.TIPO + " = 0 ", null);

            c.moveToNext();
            numero = c.getInt(0);

            c.close();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            numero = -1;
        }


        return numero;
    }


    /*****
     * Cancella tutte le lavorazioni
     * @return il numero di righe cancellate (eventuali errori ritorna -1)
     */
    public int deleteAllLavorazioni() {
        int cancellati;
        try {
            SQLiteDatabase db;
            db = this.getWritableDatabase();
            // A null where clause deletes every row, whatever its TIPO, and delete returns how
            // many rows were removed.
            cancellati = db.delete(TableLavorazioni.TABLE_NAME, null, null);

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            cancellati = -1;
        }

        return cancellati;
    }

    /**
     * Elimina la tabella lavorazioni_detail.
     */
    private void deleteTableLavorazioneDetail_181208(SQLiteDatabase db) {
        // Must run before creaTableLavorazioneDetail_181208, because that CREATE TABLE has no IF
        // NOT EXISTS and fails if the table is still there.
        try {
            db.execSQL("DROP TABLE IF EXISTS lavorazioni_detail");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }


    /**
     * Crea la tabella lavorazioni_detail.
     */
    private void creaTableLavorazioneDetail_181208(SQLiteDatabase db) {
        try {
            // Argument positions follow the placeholders: {5} is dimensione_default, {6}
            // dimensione_max and {7} dimensione_min. The column order is not the order used by
            // inserisciLavorazioneDetail.
            db.execSQL(MessageFormat.format("CREATE TABLE {0} ("
                            + "{1} INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "{2} INTEGER NOT NULL,"
                            + "{3} INTEGER NOT NULL,"
                            + "{4} TEXT NOT NULL,"
                            + "{5} REAL NOT NULL,"
                            + "{6} REAL NOT NULL,"
                            + "{7} REAL NOT NULL,"
                            + "{8} TEXT NOT NULL"
                            + ")",
                    "lavorazioni_detail",
                    "_id",
                    "id",
                    "id_lavorazione",
                    "descrizione",
                    "dimensione_default",
                    "dimensione_max",
                    "dimensione_min",
                    "dimensione_unita_misura"));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }


    public boolean inserisciLavorazioneDetail(int id, int idlavorazione,
                                              String descrizione,
                                              float defaultDimensione,
                                              float dimensioneMin,
                                              float dimensioneMax,
                                              String um) {
        boolean inserito = false;

        try {
            SQLiteDatabase db;
            ContentValues cv;

            cv = new ContentValues();
            cv.put("id", id);
            cv.put("id_lavorazione", idlavorazione);
            cv.put("descrizione", descrizione);
            cv.put("dimensione_default", defaultDimensione);
            cv.put("dimensione_min", dimensioneMin);
            cv.put("dimensione_max", dimensioneMax);
            cv.put("dimensione_unita_misura", um);

            db = this.getWritableDatabase();
            // insert returns -1 on failure, so any id >= 0 means the row was written.
            if (db.insert("lavorazioni_detail", null, cv) >= 0) {
                inserito = true;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return inserito;
    }


}
