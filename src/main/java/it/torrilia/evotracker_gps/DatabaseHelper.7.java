package it.torrilia.evotracker_gps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Opens the app's SQLite database. Every public method opens its own readable or writable handle,
 * and most errors go to Utils.gestioneEccezioni instead of propagating.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Passed to Utils only when reporting errors.
	 */
	private final Context context;

	// DICHIARAZIONE TABELLE

	public interface TableUbicazioniLettura extends BaseColumns {
		// LETTURA UBICAZIONI (POSIZIONI DA LEGGERE)
		String TABLE_NAME = "UbicazioniLettura";
		/**
		 * External identifier used in WHERE clauses; _ID is the local autoincrement key.
		 */
		String ID = "ID";
		String RAGIONE_SOCIALE = "ragione_sociale";
		String INDIRIZZO = "indirizzo";
		String COORDINATE = "coordinate";
		String PERSONA_RIFERIMENTO = "persona_riferimento";
		String NOTE = "note";
		String ESPORTAZIONE_CODICE = "esportazione_codice";
		String ULTIMA_DATAORA_RAPPORTINO = "ultima_dataora_rapportino";
		String ULTIMA_DATAORA_FOTO_UB = "ultima_dataora_foto_ub";

		/**
		 * Array order fixes the column indexes of cursors from getUbicazioniLettura.
		 */
		String[] COLUMNS = { _ID, ID, RAGIONE_SOCIALE, INDIRIZZO, COORDINATE, PERSONA_RIFERIMENTO, NOTE, ESPORTAZIONE_CODICE, ULTIMA_DATAORA_RAPPORTINO, ULTIMA_DATAORA_FOTO_UB };
	}

	public interface TableGenericWs extends BaseColumns {
		// TABELLA PER LA GESTIONE DI WEB SERVICE GENERICI
		String TABLE_NAME = "GenericWs";
		String URL = "url";
		String POST = "post";
		String JSON = "json";

		String[] COLUMNS = { _ID, URL, POST, JSON };
	}

	public interface TableEccezioni extends BaseColumns {
		// TABELLA PER TENERE I LOG DELLE ECCEZIONI DELLA APP
		String TABLE_NAME = "Eccezioni";
		String Routine = "Routine";
		String Message = "Message";
		String LocalizedMessage = "LocalizedMessage";
		/**
		 * The constant is named toString but the column is "String".
		 */
		String toString = "String";
		String VersionCode = "VersionCode";
		String VersionName = "VersionName";
		String VersionDb = "VersionDb";
		String DataOra = "DataOra";
		String Timestamp = "Timestamp";

		String[] COLUMNS = { _ID, Routine, Message, LocalizedMessage, toString, VersionCode, VersionName, VersionDb, DataOra, Timestamp };
	}

	// METODI DI AGGIORNAMENTO DATABASE

	private void alterTableUbicazioniLettura_171211(SQLiteDatabase db) {
		// Every schema step catches its own exception, so one failing ALTER or CREATE is logged
		// and later steps still run.
		try {
			String updateQuery = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", TableUbicazioniLettura.TABLE_NAME, TableUbicazioniLettura.ESPORTAZIONE_CODICE);
			db.execSQL(updateQuery);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void alterTableUbicazioniLettura_180531(SQLiteDatabase db) {
		try {
			String updateQuery = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", TableUbicazioniLettura.TABLE_NAME, TableUbicazioniLettura.ULTIMA_DATAORA_RAPPORTINO);
			db.execSQL(updateQuery);

			updateQuery = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", TableUbicazioniLettura.TABLE_NAME, TableUbicazioniLettura.ULTIMA_DATAORA_FOTO_UB);
			db.execSQL(updateQuery);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	// GESTIONE UbicazioniLettura
	public void inserisciUbicazioniLettura(int iId, String sRagioneSociale, String sIndirizzo, String sCoordinate, String sPersonaRiferimento, String sNote, String sEsportazioneCodice) {
		try {
			ContentValues values = new ContentValues();
			values.put(TableUbicazioniLettura.ID, iId);
			values.put(TableUbicazioniLettura.RAGIONE_SOCIALE, sRagioneSociale);
			values.put(TableUbicazioniLettura.INDIRIZZO, sIndirizzo);
			values.put(TableUbicazioniLettura.COORDINATE, sCoordinate);
			values.put(TableUbicazioniLettura.PERSONA_RIFERIMENTO, sPersonaRiferimento);
			values.put(TableUbicazioniLettura.NOTE, sNote);
			values.put(TableUbicazioniLettura.ESPORTAZIONE_CODICE, sEsportazioneCodice);
			// Empty text instead of NULL, so these columns compare equal to ''.
			values.put(TableUbicazioniLettura.ULTIMA_DATAORA_RAPPORTINO, "");
			values.put(TableUbicazioniLettura.ULTIMA_DATAORA_FOTO_UB, "");
			getWritableDatabase().insert(TableUbicazioniLettura.TABLE_NAME, null, values);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	public Cursor getUbicazioniLettura(String filtro) {
		// The same filter is matched as a substring against five columns, joined with OR.
		String sSearchQuery = TableUbicazioniLettura.RAGIONE_SOCIALE + "  LIKE '%" + RV(filtro) + "%'" + " OR " + TableUbicazioniLettura.INDIRIZZO + "  LIKE '%" + RV(filtro) + "%'" + " OR " + TableUbicazioniLettura.PERSONA_RIFERIMENTO + "  LIKE '%" + RV(filtro) + "%'" + " OR " + TableUbicazioniLettura.NOTE + "  LIKE '%" + RV(filtro) + "%'" + " OR " + TableUbicazioniLettura.ESPORTAZIONE_CODICE + "  LIKE '%" + RV(filtro) + "%'";
		return getReadableDatabase().query(TableUbicazioniLettura.TABLE_NAME, TableUbicazioniLettura.COLUMNS, sSearchQuery, null, null, null, null);
	}

	public void deleteUbicazioniLettura() {
		try {
			getWritableDatabase().delete(TableUbicazioniLettura.TABLE_NAME, null, null);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	public int getNumeroUbicazioniLettura() {
		int iTot = -1;
		try {
			// COUNT always yields exactly one row, so moveToNext succeeds even on an empty table
			// and gives 0. -1 means the query failed.
			Cursor mCount = getReadableDatabase().rawQuery("SELECT COUNT(_id) as ID FROM UbicazioniLettura", null);
			mCount.moveToNext();
			iTot = mCount.getInt(0);
			mCount.close();
		} catch (Exception ex) {
			iTot = -1;
		}
		return iTot;
	}

	public void updateUbicazioniLetturaRapportino(int iId) {
		try {
			ContentValues values = new ContentValues();
			// Default-locale day-first text, not sortable by time; also used by setRecapitoInviato
			// and inserisciEccezione.
			values.put(TableUbicazioniLettura.ULTIMA_DATAORA_RAPPORTINO, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
			// Matches the external ID column, not _id, so every row sharing that ID is updated.
			String whereClause = TableUbicazioniLettura.ID + " = " + iId;
			getWritableDatabase().update(TableUbicazioniLettura.TABLE_NAME, values, whereClause, null);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);

		}
	}

	// GESTIONE Recapiti
	public void inserisciRecapito(int iId, String sDataIns, int iGiro, int iIdCliente, String sDescCliente, double dLatitudine, double dLongitudine, int iSequenza, String sIndirizzo, String sBarcode, String sDataEsec, int iStato, double dLatitudineEsec, double dLongitudineEsec, boolean bGpsStato, int iGpsDistanza, int iGpsPrecisione, int iGpsTempo, int iIdLavorazione, String sNote) {
		try {
			ContentValues values = new ContentValues();
			values.put("ID", iId);
			values.put("Data_Ins", sDataIns);
			values.put("Giro", iGiro);
			values.put("Cod_Cliente", iIdCliente);
			values.put("Desc_cliente", sDescCliente);
			values.put("Lat", dLatitudine);
			values.put("Lon", dLongitudine);
			values.put("Sequenza", iSequenza);
			values.put("Indirizzo", sIndirizzo);
			values.put("Barcode", sBarcode);
			values.put("Data_Esec", sDataEsec);
			values.put("Stato", iStato);
			values.put("Lat_Esec", dLatitudineEsec);
			values.put("Lon_Esec", dLongitudineEsec);
			values.put("Gps_Stato", bGpsStato);
			values.put("Gps_Distanza", iGpsDistanza);
			values.put("Gps_Precisione", iGpsPrecisione);
			values.put("Gps_Tempo", iGpsTempo);
			values.put("ID_Lavorazione", iIdLavorazione);
			values.put("Da_Inviare", false);
			// A delivery inserted with a nonzero state counts as already sent and never queued.
			// deleteRecapiti will therefore remove it.
			values.put("Inviato", (iStato > 0));
			values.put("Data_Invio", "");
			values.put("Note", sNote);
			getWritableDatabase().insert("Recapiti", null, values);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	public boolean setRecapitoInviato(int iId) {
		boolean bReturn = false;
		try {
			ContentValues values = new ContentValues();
			values.put("Inviato", true);
			values.put("Data_Invio", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
			String whereClause = "ID = " + iId;
			// True only if at least one row was changed; an unknown ID and an error both give
			// false.
			bReturn = (getWritableDatabase().update("Recapiti", values, whereClause, null) > 0);
		} catch (Exception ex) {
			bReturn = false;
			Utils.gestioneEccezioni(context, ex);
		}
		return bReturn;
	}

	public void deleteRecapiti() {
		try {
			// Keeps only rows with Da_Inviare = 1 and Inviato = 0, the ones
			// getRecapitiDaTrasmettere still returns. Rows whose flag is NULL also survive,
			// because a comparison with NULL is never true.
			String sWhereClause = "(Da_Inviare = 1 AND Inviato = 1)" + " OR " + "(Da_Inviare = 0 AND Inviato = 0)" + " OR " + "(Da_Inviare = 0 AND Inviato = 1)";
			getWritableDatabase().delete("Recapiti", sWhereClause, null);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	public boolean checkExistRecapito(int iId) {
		int iTot;
		boolean bReturn = false;
		try {
			Cursor mCount = getReadableDatabase().rawQuery("SELECT COUNT(_id) as ID FROM Recapiti WHERE ID=" + iId, null);
			mCount.moveToNext();
			iTot = mCount.getInt(0);
			mCount.close();
			bReturn = (iTot > 0);
		} catch (Exception ex) {
			bReturn = false;
		}
		return bReturn;
	}

	public int checkSaltoRecapito(int iId, String sDataIns) {
		int iTot;
		try {
			// Counts earlier IDs with the same Data_Ins that are still in state 0. Returns -1 on
			// error, so callers must not treat a negative value as a count. A null sDataIns
			// becomes the text "null".
			Cursor mCount = getReadableDatabase().rawQuery("SELECT COUNT(_id) as ID FROM Recapiti WHERE ID<" + iId + " AND Stato = 0 AND Data_Ins=?", new String[] { String.valueOf(sDataIns) });
			mCount.moveToNext();
			iTot = mCount.getInt(0);
			mCount.close();
		} catch (Exception ex) {
			iTot = -1;
		}
		return iTot;
	}

	public boolean checkPrimoRecapito() {
		int iTot;
		boolean ritorna = false;
		try {
			Cursor mCount = getReadableDatabase().rawQuery("SELECT COUNT(_id) as ID FROM Recapiti WHERE Data_Esec <> ''" , null);
			mCount.moveToNext();
			iTot = mCount.getInt(0);
			mCount.close();
			// True only when no row has a non-empty Data_Esec; an empty table also gives true.
			// NULL values do not match <> '', so they count as not executed. Any error gives
			// false.
			if (iTot == 0) {
				ritorna = true;
			}
		} catch (Exception ex) {
			ritorna = false;
		}
		return ritorna;
	}

	public boolean checkUltimoRecapito() {
		int iTot;
		boolean ritorna = false;
		try {
			Cursor mCount = getReadableDatabase().rawQuery("SELECT COUNT(_id) as ID FROM Recapiti WHERE Data_Esec = '' " , null);
			mCount.moveToNext();
			iTot = mCount.getInt(0);
			mCount.close();
			// True when at most one delivery still has an empty Data_Esec, including none at all.
			// Rows with NULL Data_Esec are not counted by = ''.
			if (iTot <= 1) {
				ritorna = true;
			}
		} catch (Exception ex) {
			ritorna = false;
		}
		return ritorna;
	}

	public Cursor getRecapiti() {
		Cursor ritorna;
		try {
			// Returns null on error, so callers must check before use.
			ritorna =  getReadableDatabase().query("Recapiti", TableRecapiti.COLUMNS, null, null, null, null, "ID");
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
			ritorna = null;
		}
		return ritorna;
	}

	public Cursor getRecapitiDaTrasmettere() {
		return getReadableDatabase().query("Recapiti", TableRecapiti.COLUMNS, "Da_Inviare = 1" + " AND " + "Inviato = 0", null, null, null, "ID");
	}

	public boolean setStatoRecapito(int iId, int iStato, String sDataEsec, double dLatitudineEsec, double dLongitudineEsec, int iGpsDistanza, int iGpsPrecisione, int iGpsTempo, int iIdLavorazione, int iTipoAvviso) {
		boolean bReturn = false;
		try {
			ContentValues values = new ContentValues();
			values.put("Stato", iStato);
			values.put("Data_Esec", sDataEsec);
			values.put("Lat_Esec", dLatitudineEsec);
			values.put("Lon_Esec", dLongitudineEsec);
			// Gps_Stato is always reset to 0, whatever the previous value.
			values.put("Gps_Stato", 0);
			values.put("Gps_Distanza", iGpsDistanza);
			values.put("Gps_Precisione", iGpsPrecisione);
			values.put("Gps_Tempo", iGpsTempo);
			values.put("ID_Lavorazione", iIdLavorazione);
			// Queues the row for getRecapitiDaTrasmettere. Inviato is left unchanged, so a row
			// inserted with iStato > 0 keeps Inviato = 1 and is not selected.
			values.put("Da_Inviare", true);
			values.put("Tipo_Avviso", iTipoAvviso);
			String whereClause = "ID = " + iId;
			bReturn = (getWritableDatabase().update("Recapiti", values, whereClause, null) > 0);
		} catch (Exception ex) {
			// Failures here return false without being passed to Utils.gestioneEccezioni.
			bReturn = false;
		}
		return bReturn;
	}

	// GESTIONE TableGenericWs
	// ALTER TABLE
	private void alterGenericWs_180730(SQLiteDatabase db) {
		try {
			// SQLite adds a NOT NULL column only when a non-null default is given; existing rows
			// get 0.
			String updateQuery = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} BIT NOT NULL DEFAULT 0", TableGenericWs.TABLE_NAME, TableGenericWs.POST);
			db.execSQL(updateQuery);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	// INSERT
	public boolean inserisciGenericWs(String sURL, boolean bPost, boolean bJson) {
		boolean bReturn = false;
		try {
			ContentValues values = new ContentValues();
			values.put(TableGenericWs.URL, sURL);
			values.put(TableGenericWs.POST, bPost);
			values.put(TableGenericWs.JSON, bJson);
			getWritableDatabase().insert(TableGenericWs.TABLE_NAME, null, values);
			// True means no exception was thrown; the row id returned by insert is not inspected.
			bReturn = true;
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
			bReturn = false;
		}
		return bReturn;
	}

	/**
	 * JSON is not written, so the new row takes the column's default.
	 */
	public boolean inserisciGenericWs(String sURL, boolean bPost) {
		boolean bReturn = false;
		try {
			ContentValues values = new ContentValues();
			values.put(TableGenericWs.URL, sURL);
			values.put(TableGenericWs.POST, bPost);
			getWritableDatabase().insert(TableGenericWs.TABLE_NAME, null, values);
			bReturn = true;
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
			bReturn = false;
		}
		return bReturn;
	}

	boolean inserisciGenericWs(String sURL) {
		return inserisciGenericWs(sURL, false);
	}

	// SELECT ALL
	public Cursor getGenericWs() {
		// Ordered by _ID, which is insertion order.
		return getReadableDatabase().query(TableGenericWs.TABLE_NAME, TableGenericWs.COLUMNS, null, null, null, null, TableGenericWs._ID);
	}

	// DELETE
	public void deleteGenericWsbyID(long iId) {
		try {
			// Deletes by the local _ID key, not by URL.
			getWritableDatabase().delete(TableGenericWs.TABLE_NAME, TableGenericWs._ID + " = " + iId, null);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	// GESTIONE Eccezioni
	public void inserisciEccezione(String Routine, String Message, String LocalizedMessage, String toString, int VersionCode, String VersionName) {
		try {
			ContentValues values = new ContentValues();
			values.put(TableEccezioni.Routine, Routine);
			values.put(TableEccezioni.Message, Message);
			values.put(TableEccezioni.LocalizedMessage, LocalizedMessage);
			values.put(TableEccezioni.toString, toString);
			values.put(TableEccezioni.VersionCode, VersionCode);
			values.put(TableEccezioni.VersionName, VersionName);
			values.put(TableEccezioni.VersionDb, this.getVersion());
			values.put(TableEccezioni.DataOra, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));
			// Epoch milliseconds, the only column getEccezione24H filters on. DataOra is display
			// text in dd/MM/yyyy order and does not sort by time.
			values.put(TableEccezioni.Timestamp, System.currentTimeMillis());
			getWritableDatabase().insert(TableEccezioni.TABLE_NAME, null, values);
		} catch (Exception ex) {
			// A failure to store the exception only reaches Utils.writeLog, and the row is lost.
			Utils.writeLog(context, ex.getMessage());
		}
	}

	public Cursor getEccezione24H() {
		try {
			// 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int. Multiplying by 25
			// days or more would overflow before widening to long.
			long lActualTime = System.currentTimeMillis() - (1000 * 60 * 60 * 24);
			return getReadableDatabase().query(TableEccezioni.TABLE_NAME, TableEccezioni.COLUMNS, TableEccezioni.Timestamp + " > " + lActualTime,  null,  null,  null, null);
		} catch (Exception ex) {
			return null;
		}
	}

	// CREA TABELLE MANUTENZIONI OFFLINE

	private void creaTableArticoliManutenzioniOffline(SQLiteDatabase db) {
		try {
			// No IF NOT EXISTS: running this against an existing table throws, and the error is
			// only logged.
			db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} INTEGER NOT NULL,{4} TEXT NOT NULL,{5} TEXT NOT NULL)", "ArticoliManutenzioniOffline", BaseColumns._ID, "ID_CHIAMATA", "ID", "DESCRIZIONE", "VALORE"));
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void creaTableRicambiManutenzioniOffline(SQLiteDatabase db) {
		try {
			db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} TEXT NOT NULL,{4} TEXT NOT NULL,{5} REAL NOT NULL,{6} REAL NOT NULL)", "RicambiManutenzioniOffline", BaseColumns._ID, "ID", "DESCRIZIONE", "UNITA_MISURA", "PREZZO_COSTO", "PREZZO_VENDITA"));
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void creaTableMacchineRicambiManutenzioniOffline(SQLiteDatabase db) {
		try {
			db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} INTEGER NOT NULL)", "MacchineRicambiManutenzioniOffline", BaseColumns._ID, "ID_MACCHINA", "ID_RICAMBIO"));
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void creaTableLavorazioniManutenzioniOffline(SQLiteDatabase db) {
		try {
			db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} TEXT NOT NULL,{4} INTEGER NOT NULL)", "LavorazioniManutenzioniOffline", BaseColumns._ID, "ID", "DESCRIZIONE", "ID_MACCHINA_TIPO"));
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void creaTableRicambiManutenzione(SQLiteDatabase db) {
		try {
			db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} TEXT NOT NULL,{4} INTEGER NOT NULL,{5} TEXT NOT NULL,{6} BIT NOT NULL,{7} TEXT NOT NULL,{8} REAL NOT NULL,{9} REAL NOT NULL,{10} INT NOT NULL,{11} INT NOT NULL,{12} INT NOT NULL,{13} INT NOT NULL,{14} TEXT NOT NULL,{15} REAL NOT NULL)", "RicambiManutenzione", BaseColumns._ID, "ID", "DESCRIZIONE", "ID_TIPO_RICAMBIO", "TIPOLOGIA_RICAMBIO", "CONSUMO", "UNITA_MISURA", "COSTO_UNITARIO", "PREZZO_VENDITA", "IVA", "QUANTITA", "ID_MACCHINA", "ID_MANUTENZIONE_DETAIL", "DESC_TIPO_MANUTENZIONE", "QUANTITA_REAL"));
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void creaTableRapportiniOffline(SQLiteDatabase db) {
		try {
			db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} TEXT NOT NULL,{4} TEXT NOT NULL, {5} INT NOT NULL DEFAULT 0,{6} TEXT NULL,{7} INT NOT NULL DEFAULT 0,{8} INT NOT NULL DEFAULT 0)", "RapportiniOffline", BaseColumns._ID, "ID", "DESCRIZIONE", "NOTE", "ID_MANUTENZIONE_DETAIL", "ID_TIPO_MODELLO", "ID_TIPO_CLIENTE", "PRIVACY"));
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void alterTableRapportinoOffline_200129(SQLiteDatabase db) {
		try {
			// On a table built by creaTableRapportiniOffline this column already exists. The
			// duplicate-column error is caught and only logged, so the upgrade goes on.
			String updateQuery = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INT NOT NULL DEFAULT 0", "RapportiniOffline", "ID_MANUTENZIONE_DETAIL");
			db.execSQL(updateQuery);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void creaTableRapportiniDetailOffline(SQLiteDatabase db) {
		try {
			db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} INTEGER NOT NULL,{4} TEXT NOT NULL,{5} INTEGER NOT NULL,{6} TEXT NOT NULL,{7} TEXT NOT NULL, {8} TEXT NOT NULL, {9} INTEGER NOT NULL,{10} INTEGER NOT NULL DEFAULT 0)", "RapportiniDetailOffline", BaseColumns._ID, "ID", "ID_RAPPORTINI_MODELLO", "ETICHETTA", "TIPO", "ELENCO", "VALORE_DEFAULT", "COLORE", "ORDINAMENTO", "ID_FLAG_ENABLE"));
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void alterTableRapportinoDetailOffline_170601(SQLiteDatabase db) {
		try {
			// Also present in creaTableRapportiniDetailOffline; the same duplicate-column catch
			// applies to the ORDINAMENTO and ID_FLAG_ENABLE additions below.
			String updateQuery = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", "RapportiniDetailOffline", "COLORE");
			db.execSQL(updateQuery);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void alterTableRapportinoDetailOffline_180511(SQLiteDatabase db) {
		try {
			String updateQuery = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", "RapportiniDetailOffline", "ORDINAMENTO");
			db.execSQL(updateQuery);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void alterTableRapportinoDetailOffline_200204(SQLiteDatabase db) {
		try {
			String updateQuery = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER NOT NULL DEFAULT 0", "RapportiniDetailOffline", "ID_FLAG_ENABLE");
			db.execSQL(updateQuery);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private void alterTableWebServiceManutenzioniOffline_221214(SQLiteDatabase db) {
		try {
			String updateQuery = MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT NULL", "WebServiceManutenzioniOffline", "PARAMETRI");
			db.execSQL(updateQuery);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

}
