/*
 * Serializable record of one call with dozens of public fields, built through eight overloaded
 * constructors whose positional parameter lists grow from 2 to 60 arguments. Each longer form adds
 * fields at the end or just before the last ones. Every constructor first gives a fixed default
 * (false, "" or 0) to the later-added fields it takes no argument for, then copies its arguments.
 * Those two groups never share a field, so their order has no effect. Fields in neither group keep
 * Java's null, 0 or false. Some fields have no parameter in any overload and change only by direct
 * assignment.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Chiamata implements Serializable {

	/**
	 * The fixed value 1L lets standard Java serialization treat edited versions of this class as
	 * compatible, so fields added later read back as null, 0 or false from older streams, while a
	 * changed field type can make reading fail.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * These ints get no range checks here; id_rapportino is taken from an argument only by the
	 * 60-argument constructor and is 0 after every other one.
	 */
	public int ID_Chiamata, ID_Cliente, Icona, ID_Pianificazione, Stato, Priorita, Tipo, id_rapportino;
	/**
	 * None of these strings is checked or parsed, so date-like values stay whatever text the
	 * caller passes. Several are fed by parameters that differ only in letter case, e.g. Indirizzo
	 * into indirizzo, Operatore into operatore and Data_Fine into data_fine, so a rename has to be
	 * made on both sides.
	 */
	public String RagioneSociale, Coordinate, Note, Dispositivo, data_richiesta, data_inizio, data_fine, telefono,
	              cellulare, indirizzo, operatore, eMail, ID_Dispositivo, Data_prevista, Richiedente, Ordine_Cliente,
	              Indirizzo_Alternativo, Coordinate_Alternative, Descrizione_Intervento;
	/**
	 * Declared Manutenzione before Commissione, whereas every long constructor takes Commissione
	 * first; both are boolean, so swapping the two arguments compiles and silently inverts them.
	 */
	public boolean Manutenzione, Commissione, Pausa, Reperibilita, Flag_Alternativo, Problemi_Pagamento;
	/**
	 * Emergenza has no parameter in any overload; every constructor sets it to false.
	 */
	public boolean Emergenza, addebitare, risolutivo, pasto, pernottamento, garanzia, preventivo;
	/**
	 * ID_lavorazione likewise is set to 0 by every constructor and changes only through direct
	 * assignment.
	 */
	public int ID_lavorazione;
	public String Note_Aggiuntive, Destinatari_mail;
	public boolean report_stampato;
	/**
	 * firmatario is never a parameter and starts as an empty string in all eight constructors.
	 */
	public String persona_riferimento, priorita_desc, firmatario;
	public boolean economia, pronto_intervento, inutile, flag_1, flag_2, flag_3, flag_4, flag_5;
	/**
	 * elenco_1 to elenco_5 are empty after any constructor; only testo_1 to testo_5 can be
	 * supplied, and only to the longest overload.
	 */
	public String testo_1, testo_2, testo_3, testo_4, testo_5, elenco_1, elenco_2, elenco_3, elenco_4, elenco_5;
	/**
	 * Neither value is ever a parameter, so both start at 0 in every overload.
	 */
	public int manut_da_eseguire, id_contatto_cliente;
	/**
	 * offline always starts false; mancato_intervento is false unless passed to the longest
	 * overload.
	 */
	public boolean offline, mancato_intervento;
	/**
	 * Only the 60-argument constructor takes this value; every other one sets it to 0.
	 */
	public int id_tipo_cliente;
	
	/**
	 * Takes only the two IDs. The block below fills the later-added fields, but RagioneSociale,
	 * indirizzo, the four dates, the contact fields and Dispositivo stay null, and Icona, Stato,
	 * Priorita and Tipo stay 0, so code reading an object built this way must cope with null
	 * strings.
	 */
	public Chiamata (int ID_Chiamata, int ID_Cliente) {
		// Defaults for the fields added after the basic set. Each longer overload repeats this
		// block minus the fields it takes as arguments, so a newly added field needs a default
		// line in every overload that does not accept it, or it stays null, 0 or false there.
		this.Problemi_Pagamento = false;
		this.Emergenza          = false;
		this.ID_lavorazione     = 0;
		this.Note_Aggiuntive    = "";
		this.Destinatari_mail   = "";
		this.addebitare         = false;
		this.risolutivo         = false;
		this.pasto              = false;
		this.pernottamento      = false;
		this.garanzia           = false;
		this.preventivo         = false;
		this.report_stampato 	= false;
		this.persona_riferimento= "";
		this.priorita_desc      = "";
		this.firmatario         = "";
		this.economia           = false;
		this.pronto_intervento  = false;
		this.inutile            = false;
		this.flag_1             = false;
		this.flag_2             = false;
		this.flag_3             = false;
		this.flag_4             = false;
		this.flag_5             = false;
		this.testo_1            = "";
		this.testo_2            = "";
		this.testo_3            = "";
		this.testo_4            = "";
		this.testo_5            = "";
		this.elenco_1           = "";
		this.elenco_2           = "";
		this.elenco_3           = "";
		this.elenco_4           = "";
		this.elenco_5           = "";
		this.manut_da_eseguire  = 0;
		this.id_contatto_cliente = 0;
		this.offline             = false;
		this.mancato_intervento  = false;
		this.id_tipo_cliente     = 0;
		
		
		// The two IDs are the only values this overload takes; nothing checks them for 0 or
		// negative values.
		this.ID_Chiamata = ID_Chiamata;
		this.ID_Cliente = ID_Cliente;
	}
	
	/**
	 * Takes the 28 basic values in a fixed positional order. Many neighbours share a type, e.g.
	 * Indirizzo and Coordinate, or the four date strings ordered richiesta, prevista, inizio,
	 * fine, so a misplaced argument compiles and lands in the wrong field.
	 */
	public Chiamata(int ID_Chiamata, int ID_Cliente, String RagioneSociale, int Icona,
			String Indirizzo, String Coordinate,
			String Note, int ID_Pianificazione, int Stato,
			String Data_richiesta,
			String Data_prevista,String Data_inizio, String Data_Fine,String Operatore,
			String Telefono,String Cellulare,String eMail,
			String ID_Dispositivo,String Dispositivo,
			boolean Commissione,boolean Manutenzione,boolean Pausa,boolean Reperibilita,String Richiedente,
			String Ordine_Cliente,int Priorita, boolean Flag_Alternativo,String Indirizzo_Alternativo) {
		
		// Same default block as the two-argument form, Problemi_Pagamento included, since this
		// overload has no parameter for it.
		this.Problemi_Pagamento = false;
		this.Emergenza          = false;
		this.ID_lavorazione     = 0;
		this.Note_Aggiuntive    = "";
		this.Destinatari_mail   = "";
		this.addebitare         = false;
		this.risolutivo         = false;
		this.pasto              = false;
		this.pernottamento      = false;
		this.garanzia           = false;
		this.preventivo         = false;
		this.report_stampato 	= false;
		this.persona_riferimento= "";
		this.priorita_desc      = "";
		this.firmatario         = "";
		this.economia           = false;
		this.pronto_intervento  = false;
		this.inutile            = false;
		this.flag_1             = false;
		this.flag_2             = false;
		this.flag_3             = false;
		this.flag_4             = false;
		this.flag_5             = false;
		this.testo_1            = "";
		this.testo_2            = "";
		this.testo_3            = "";
		this.testo_4            = "";
		this.testo_5            = "";
		this.elenco_1           = "";
		this.elenco_2           = "";
		this.elenco_3           = "";
		this.elenco_4           = "";
		this.elenco_5           = "";
		this.manut_da_eseguire  = 0;
		this.id_contatto_cliente = 0;
		this.offline             = false;
		this.mancato_intervento  = false;
		this.id_tipo_cliente     = 0;
		
		
		// Each argument is stored as given, with no null or blank check, so a null passed in stays
		// null in the object.
		this.ID_Chiamata = ID_Chiamata;
		this.ID_Cliente = ID_Cliente;
		this.RagioneSociale = RagioneSociale;
		this.Icona = Icona;
		this.Coordinate = Coordinate;
		this.Note = Note;
		this.ID_Pianificazione = ID_Pianificazione;
		this.Stato = Stato;
		this.data_richiesta = Data_richiesta;
		this.data_inizio    = Data_inizio;
		this.data_fine      = Data_Fine;
		this.indirizzo      = Indirizzo;
		this.operatore      = Operatore;
		this.telefono       = Telefono;
		this.cellulare      = Cellulare;
		this.eMail          = eMail;
		this.ID_Dispositivo = ID_Dispositivo;
		this.Dispositivo    = Dispositivo;
		this.Data_prevista = Data_prevista;
		this.Commissione=Commissione;
		this.Manutenzione = Manutenzione;
		this.Pausa=Pausa;
		this.Reperibilita=Reperibilita;
		this.Richiedente = Richiedente;
		this.Ordine_Cliente = Ordine_Cliente;
		this.Priorita = Priorita;
		
		// An alternate address can be passed but its coordinates cannot, so Coordinate_Alternative
		// is blanked even when Flag_Alternativo is true.
		this.Flag_Alternativo = Flag_Alternativo;
		this.Indirizzo_Alternativo = Indirizzo_Alternativo;
		this.Coordinate_Alternative = "";
		
		// This overload has no parameters for the intervention description or Tipo, so they get ""
		// and 0 rather than staying null.
		this.Descrizione_Intervento ="";
		this.Tipo=0;
		
	}

	/**
	 * The 28-argument list with Descrizione_Intervento and Tipo appended as the last two
	 * arguments; everything else, including the blanked alternate coordinates, matches that form.
	 */
	public Chiamata(int ID_Chiamata, int ID_Cliente, String RagioneSociale, int Icona,
			String Indirizzo, String Coordinate,
			String Note, int ID_Pianificazione, int Stato,
			String Data_richiesta,
			String Data_prevista,String Data_inizio, String Data_Fine,String Operatore,
			String Telefono,String Cellulare,String eMail,
			String ID_Dispositivo,String Dispositivo,
			boolean Commissione,boolean Manutenzione,boolean Pausa,boolean Reperibilita,String Richiedente,
			String Ordine_Cliente,int Priorita, boolean Flag_Alternativo,String Indirizzo_Alternativo,
			String Descrizione_Intervento, int Tipo) {
		
		// This block is identical to the 28-argument form's, since the two new arguments were
		// never part of it.
		this.Problemi_Pagamento = false;
		this.Emergenza          = false;
		this.ID_lavorazione     = 0;
		this.Note_Aggiuntive    = "";
		this.Destinatari_mail   = "";
		this.addebitare         = false;
		this.risolutivo         = false;
		this.pasto              = false;
		this.pernottamento      = false;
		this.garanzia           = false;
		this.preventivo         = false;
		this.report_stampato 	= false;
		this.persona_riferimento= "";
		this.priorita_desc      = "";
		this.firmatario         = "";
		this.economia           = false;
		this.pronto_intervento  = false;
		this.inutile            = false;
		this.flag_1             = false;
		this.flag_2             = false;
		this.flag_3             = false;
		this.flag_4             = false;
		this.flag_5             = false;
		this.testo_1            = "";
		this.testo_2            = "";
		this.testo_3            = "";
		this.testo_4            = "";
		this.testo_5            = "";
		this.elenco_1           = "";
		this.elenco_2           = "";
		this.elenco_3           = "";
		this.elenco_4           = "";
		this.elenco_5           = "";
		this.manut_da_eseguire  = 0;
		this.id_contatto_cliente = 0;
		this.offline             = false;
		this.mancato_intervento  = false;
		this.id_tipo_cliente     = 0;
		
		
		this.ID_Chiamata = ID_Chiamata;
		this.ID_Cliente = ID_Cliente;
		this.RagioneSociale = RagioneSociale;
		this.Icona = Icona;
		this.Coordinate = Coordinate;
		this.Note = Note;
		this.ID_Pianificazione = ID_Pianificazione;
		this.Stato = Stato;
		this.data_richiesta = Data_richiesta;
		this.data_inizio    = Data_inizio;
		this.data_fine      = Data_Fine;
		this.indirizzo      = Indirizzo;
		this.operatore      = Operatore;
		this.telefono       = Telefono;
		this.cellulare      = Cellulare;
		this.eMail          = eMail;
		this.ID_Dispositivo = ID_Dispositivo;
		this.Dispositivo    = Dispositivo;
		this.Data_prevista = Data_prevista;
		this.Commissione=Commissione;
		this.Manutenzione = Manutenzione;
		this.Pausa=Pausa;
		this.Reperibilita=Reperibilita;
		this.Richiedente = Richiedente;
		this.Ordine_Cliente = Ordine_Cliente;
		this.Priorita = Priorita;
		
		this.Flag_Alternativo = Flag_Alternativo;
		this.Indirizzo_Alternativo = Indirizzo_Alternativo;
		// Alternate coordinates still have no parameter at this length and are blanked.
		this.Coordinate_Alternative = "";
		
		this.Descrizione_Intervento = Descrizione_Intervento;
		this.Tipo=Tipo;
	}

	/**
	 * Adds Coordinate_Alternative as the 29th argument, placed before Descrizione_Intervento
	 * rather than at the end. Both are Strings, so a call extended from the 30-argument form by
	 * putting the coordinates after the description still compiles, but it stores the description
	 * as the coordinates and the coordinates as the description.
	 */
	public Chiamata(int ID_Chiamata, int ID_Cliente, String RagioneSociale, int Icona,
			String Indirizzo, String Coordinate,
			String Note, int ID_Pianificazione, int Stato,
			String Data_richiesta,
			String Data_prevista,String Data_inizio, String Data_Fine,String Operatore,
			String Telefono,String Cellulare,String eMail,
			String ID_Dispositivo,String Dispositivo,
			boolean Commissione,boolean Manutenzione,boolean Pausa,boolean Reperibilita,String Richiedente,
			String Ordine_Cliente,int Priorita, boolean Flag_Alternativo,String Indirizzo_Alternativo,
			String Coordinate_Alternative, String Descrizione_Intervento, int Tipo) {
		
		this.Problemi_Pagamento = false;
		this.Emergenza          = false;
		this.ID_lavorazione     = 0;
		this.Note_Aggiuntive    = "";
		this.Destinatari_mail   = "";
		this.addebitare         = false;
		this.risolutivo         = false;
		this.pasto              = false;
		this.pernottamento      = false;
		this.garanzia           = false;
		this.preventivo         = false;
		this.report_stampato 	= false;
		this.persona_riferimento= "";
		this.priorita_desc      = "";
		this.firmatario         = "";
		this.economia           = false;
		this.pronto_intervento  = false;
		this.inutile            = false;
		this.flag_1             = false;
		this.flag_2             = false;
		this.flag_3             = false;
		this.flag_4             = false;
		this.flag_5             = false;
		this.testo_1            = "";
		this.testo_2            = "";
		this.testo_3            = "";
		this.testo_4            = "";
		this.testo_5            = "";
		this.elenco_1           = "";
		this.elenco_2           = "";
		this.elenco_3           = "";
		this.elenco_4           = "";
		this.elenco_5           = "";
		this.manut_da_eseguire  = 0;
		this.id_contatto_cliente = 0;
		this.offline             = false;
		this.mancato_intervento  = false;
		this.id_tipo_cliente     = 0;
		
		
		this.ID_Chiamata = ID_Chiamata;
		this.ID_Cliente = ID_Cliente;
		this.RagioneSociale = RagioneSociale;
		this.Icona = Icona;
		this.Coordinate = Coordinate;
		this.Note = Note;
		this.ID_Pianificazione = ID_Pianificazione;
		this.Stato = Stato;
		this.data_richiesta = Data_richiesta;
		this.data_inizio    = Data_inizio;
		this.data_fine      = Data_Fine;
		this.indirizzo      = Indirizzo;
		this.operatore      = Operatore;
		this.telefono       = Telefono;
		this.cellulare      = Cellulare;
		this.eMail          = eMail;
		this.ID_Dispositivo = ID_Dispositivo;
		this.Dispositivo    = Dispositivo;
		this.Data_prevista = Data_prevista;
		this.Commissione=Commissione;
		this.Manutenzione = Manutenzione;
		this.Pausa=Pausa;
		this.Reperibilita=Reperibilita;
		this.Richiedente = Richiedente;
		this.Ordine_Cliente = Ordine_Cliente;
		this.Priorita = Priorita;
		
		this.Flag_Alternativo = Flag_Alternativo;
		this.Indirizzo_Alternativo = Indirizzo_Alternativo;
		// From this form on the alternate coordinates come from the caller instead of being forced
		// to "".
		this.Coordinate_Alternative = Coordinate_Alternative;
		
		this.Descrizione_Intervento = Descrizione_Intervento;
		this.Tipo=Tipo;
	}

	
	/**
	 * Same as the 31-argument form plus Problemi_Pagamento as the final argument.
	 */
	public Chiamata(int ID_Chiamata, int ID_Cliente, String RagioneSociale, int Icona,
			String Indirizzo, String Coordinate,
			String Note, int ID_Pianificazione, int Stato,
			String Data_richiesta,
			String Data_prevista,String Data_inizio, String Data_Fine,String Operatore,
			String Telefono,String Cellulare,String eMail,
			String ID_Dispositivo,String Dispositivo,
			boolean Commissione,boolean Manutenzione,boolean Pausa,boolean Reperibilita,String Richiedente,
			String Ordine_Cliente,int Priorita, boolean Flag_Alternativo,String Indirizzo_Alternativo,
			String Coordinate_Alternative, String Descrizione_Intervento, int Tipo, boolean Problemi_Pagamento) {
		
		// From here on each default block leaves out exactly the fields its overload takes as
		// arguments; at this length Problemi_Pagamento is the one dropped.
		this.Emergenza          = false;
		this.ID_lavorazione     = 0;
		this.Note_Aggiuntive    = "";
		this.Destinatari_mail   = "";
		this.addebitare         = false;
		this.risolutivo         = false;
		this.pasto              = false;
		this.pernottamento      = false;
		this.garanzia           = false;
		this.preventivo         = false;
		this.report_stampato 	= false;
		this.persona_riferimento= "";
		this.priorita_desc      = "";
		this.firmatario         = "";
		this.economia           = false;
		this.pronto_intervento  = false;
		this.inutile            = false;
		this.flag_1             = false;
		this.flag_2             = false;
		this.flag_3             = false;
		this.flag_4             = false;
		this.flag_5             = false;
		this.testo_1            = "";
		this.testo_2            = "";
		this.testo_3            = "";
		this.testo_4            = "";
		this.testo_5            = "";
		this.elenco_1           = "";
		this.elenco_2           = "";
		this.elenco_3           = "";
		this.elenco_4           = "";
		this.elenco_5           = "";
		this.manut_da_eseguire  = 0;
		this.id_contatto_cliente = 0;
		this.offline             = false;
		this.mancato_intervento  = false;
		this.id_tipo_cliente     = 0;
		
		
		this.ID_Chiamata = ID_Chiamata;
		this.ID_Cliente = ID_Cliente;
		this.RagioneSociale = RagioneSociale;
		this.Icona = Icona;
		this.Coordinate = Coordinate;
		this.Note = Note;
		this.ID_Pianificazione = ID_Pianificazione;
		this.Stato = Stato;
		this.data_richiesta = Data_richiesta;
		this.data_inizio    = Data_inizio;
		this.data_fine      = Data_Fine;
		this.indirizzo      = Indirizzo;
		this.operatore      = Operatore;
		this.telefono       = Telefono;
		this.cellulare      = Cellulare;
		this.eMail          = eMail;
		this.ID_Dispositivo = ID_Dispositivo;
		this.Dispositivo    = Dispositivo;
		this.Data_prevista = Data_prevista;
		this.Commissione=Commissione;
		this.Manutenzione = Manutenzione;
		this.Pausa=Pausa;
		this.Reperibilita=Reperibilita;
		this.Richiedente = Richiedente;
		this.Ordine_Cliente = Ordine_Cliente;
		this.Priorita = Priorita;
		
		this.Flag_Alternativo = Flag_Alternativo;
		this.Indirizzo_Alternativo = Indirizzo_Alternativo;
		this.Coordinate_Alternative = Coordinate_Alternative;
		
		this.Descrizione_Intervento = Descrizione_Intervento;
		this.Tipo=Tipo;
		this.Problemi_Pagamento = Problemi_Pagamento;
	}	

	/**
	 * Appends Note_Aggiuntive after Problemi_Pagamento; Destinatari_mail and every later field
	 * still come from defaults.
	 */
	public Chiamata(int ID_Chiamata, int ID_Cliente, String RagioneSociale, int Icona,
			String Indirizzo, String Coordinate,
			String Note, int ID_Pianificazione, int Stato,
			String Data_richiesta,
			String Data_prevista,String Data_inizio, String Data_Fine,String Operatore,
			String Telefono,String Cellulare,String eMail,
			String ID_Dispositivo,String Dispositivo,
			boolean Commissione,boolean Manutenzione,boolean Pausa,boolean Reperibilita,String Richiedente,
			String Ordine_Cliente,int Priorita, boolean Flag_Alternativo,String Indirizzo_Alternativo,
			String Coordinate_Alternative, String Descrizione_Intervento, int Tipo, boolean Problemi_Pagamento,
			String Note_Aggiuntive) {
		
		this.Emergenza          = false;
		this.ID_lavorazione     = 0;
		this.Destinatari_mail   = "";
		this.addebitare         = false;
		this.risolutivo         = false;
		this.pasto              = false;
		this.pernottamento      = false;
		this.garanzia           = false;
		this.preventivo         = false;
		this.report_stampato 	= false;
		this.persona_riferimento= "";
		this.priorita_desc      = "";
		this.firmatario         = "";
		this.economia           = false;
		this.pronto_intervento  = false;
		this.inutile            = false;
		this.flag_1             = false;
		this.flag_2             = false;
		this.flag_3             = false;
		this.flag_4             = false;
		this.flag_5             = false;
		this.testo_1            = "";
		this.testo_2            = "";
		this.testo_3            = "";
		this.testo_4            = "";
		this.testo_5            = "";
		this.elenco_1           = "";
		this.elenco_2           = "";
		this.elenco_3           = "";
		this.elenco_4           = "";
		this.elenco_5           = "";
		this.manut_da_eseguire  = 0;
		this.id_contatto_cliente = 0;
		this.offline             = false;
		this.mancato_intervento  = false;
		this.id_tipo_cliente     = 0;
		
		
		this.ID_Chiamata = ID_Chiamata;
		this.ID_Cliente = ID_Cliente;
		this.RagioneSociale = RagioneSociale;
		this.Icona = Icona;
		this.Coordinate = Coordinate;
		this.Note = Note;
		this.ID_Pianificazione = ID_Pianificazione;
		this.Stato = Stato;
		this.data_richiesta = Data_richiesta;
		this.data_inizio    = Data_inizio;
		this.data_fine      = Data_Fine;
		this.indirizzo      = Indirizzo;
		this.operatore      = Operatore;
		this.telefono       = Telefono;
		this.cellulare      = Cellulare;
		this.eMail          = eMail;
		this.ID_Dispositivo = ID_Dispositivo;
		this.Dispositivo    = Dispositivo;
		this.Data_prevista = Data_prevista;
		this.Commissione=Commissione;
		this.Manutenzione = Manutenzione;
		this.Pausa=Pausa;
		this.Reperibilita=Reperibilita;
		this.Richiedente = Richiedente;
		this.Ordine_Cliente = Ordine_Cliente;
		this.Priorita = Priorita;
		
		this.Flag_Alternativo = Flag_Alternativo;
		this.Indirizzo_Alternativo = Indirizzo_Alternativo;
		this.Coordinate_Alternative = Coordinate_Alternative;
		
		this.Descrizione_Intervento = Descrizione_Intervento;
		this.Tipo=Tipo;
		this.Problemi_Pagamento = Problemi_Pagamento;
		this.Note_Aggiuntive = Note_Aggiuntive;
	}

	/**
	 * Appends Destinatari_mail and six booleans in the order addebitare, risolutivo, pasto,
	 * pernottamento, garanzia, preventivo. With six adjacent booleans the order is easy to get
	 * wrong: ending a call with ("x", true, false, false, false, false, false) sets
	 * Destinatari_mail to "x" and only addebitare to true.
	 */
	public Chiamata(int ID_Chiamata, int ID_Cliente, String RagioneSociale, int Icona,
			String Indirizzo, String Coordinate,
			String Note, int ID_Pianificazione, int Stato,
			String Data_richiesta,
			String Data_prevista,String Data_inizio, String Data_Fine,String Operatore,
			String Telefono,String Cellulare,String eMail,
			String ID_Dispositivo,String Dispositivo,
			boolean Commissione,boolean Manutenzione,boolean Pausa,boolean Reperibilita,String Richiedente,
			String Ordine_Cliente,int Priorita, boolean Flag_Alternativo,String Indirizzo_Alternativo,
			String Coordinate_Alternative, String Descrizione_Intervento, int Tipo, boolean Problemi_Pagamento,
			String Note_Aggiuntive,
			String Destinatari_mail,boolean addebitare,boolean risolutivo,boolean pasto,boolean pernottamento,boolean garanzia,boolean preventivo) {
		
		// The block now holds only fields added after this overload, from report_stampato onward,
		// plus those no overload takes.
		this.Emergenza          = false;
		this.ID_lavorazione     = 0;
		this.report_stampato 	= false;
		this.persona_riferimento= "";
		this.priorita_desc      = "";
		this.firmatario         = "";
		this.economia           = false;
		this.pronto_intervento  = false;
		this.inutile            = false;
		this.flag_1             = false;
		this.flag_2             = false;
		this.flag_3             = false;
		this.flag_4             = false;
		this.flag_5             = false;
		this.testo_1            = "";
		this.testo_2            = "";
		this.testo_3            = "";
		this.testo_4            = "";
		this.testo_5            = "";
		this.elenco_1           = "";
		this.elenco_2           = "";
		this.elenco_3           = "";
		this.elenco_4           = "";
		this.elenco_5           = "";
		this.manut_da_eseguire = 0;
		this.id_contatto_cliente=0;
		this.offline             = false;
		this.mancato_intervento  = false;
		this.id_tipo_cliente     = 0;
		
		
		this.ID_Chiamata = ID_Chiamata;
		this.ID_Cliente = ID_Cliente;
		this.RagioneSociale = RagioneSociale;
		this.Icona = Icona;
		this.Coordinate = Coordinate;
		this.Note = Note;
		this.ID_Pianificazione = ID_Pianificazione;
		this.Stato = Stato;
		this.data_richiesta = Data_richiesta;
		this.data_inizio    = Data_inizio;
		this.data_fine      = Data_Fine;
		this.indirizzo      = Indirizzo;
		this.operatore      = Operatore;
		this.telefono       = Telefono;
		this.cellulare      = Cellulare;
		this.eMail          = eMail;
		this.ID_Dispositivo = ID_Dispositivo;
		this.Dispositivo    = Dispositivo;
		this.Data_prevista = Data_prevista;
		this.Commissione=Commissione;
		this.Manutenzione = Manutenzione;
		this.Pausa=Pausa;
		this.Reperibilita=Reperibilita;
		this.Richiedente = Richiedente;
		this.Ordine_Cliente = Ordine_Cliente;
		this.Priorita = Priorita;
		
		this.Flag_Alternativo = Flag_Alternativo;
		this.Indirizzo_Alternativo = Indirizzo_Alternativo;
		this.Coordinate_Alternative = Coordinate_Alternative;
		
		this.Descrizione_Intervento = Descrizione_Intervento;
		this.Tipo=Tipo;
		this.Problemi_Pagamento = Problemi_Pagamento;
		this.Note_Aggiuntive = Note_Aggiuntive;
		// Destinatari_mail is kept as one string; nothing here splits or checks it.
		this.Destinatari_mail = Destinatari_mail;
		this.addebitare=addebitare;
		this.risolutivo=risolutivo;
		this.pasto=pasto;
		this.pernottamento=pernottamento;
		this.garanzia=garanzia;
		this.preventivo=preventivo;
	}	

	
	/**
	 * Longest overload: every field of the class is assigned, either from an argument or from a
	 * fixed default. It adds report_stampato, persona_riferimento, priorita_desc, the economia to
	 * flag_5 booleans, testo_1 to testo_5, id_rapportino, mancato_intervento and id_tipo_cliente.
	 * From riservato through flag_5 there are nine booleans in a row, so their order must match
	 * exactly.
	 */
	public Chiamata(int ID_Chiamata, int ID_Cliente, String RagioneSociale, int Icona,
			String Indirizzo, String Coordinate,
			String Note, int ID_Pianificazione, int Stato,
			String Data_richiesta,
			String Data_prevista,String Data_inizio, String Data_Fine,String Operatore,
			String Telefono,String Cellulare,String eMail,
			String ID_Dispositivo,String Dispositivo,
			boolean Commissione,boolean Manutenzione,boolean Pausa,boolean Reperibilita,String Richiedente,
			String Ordine_Cliente,int Priorita, boolean Flag_Alternativo,String Indirizzo_Alternativo,
			String Coordinate_Alternative, String Descrizione_Intervento, int Tipo, boolean Problemi_Pagamento,
			String Note_Aggiuntive,
			String Destinatari_mail,boolean addebitare,boolean risolutivo,boolean pasto,boolean pernottamento,boolean garanzia,boolean preventivo,
			boolean report_stampato, 
			String persona_riferimento,
			String priorita_desc,
			// accepted but not stored
			boolean riservato,
			boolean economia,boolean pronto_intervento,boolean inutile,boolean flag_1, boolean flag_2, boolean flag_3, boolean flag_4, boolean flag_5,
			String testo_1, String testo_2, String testo_3, String testo_4, String testo_5, int id_rapportino, boolean mancato_intervento, int id_tipo_cliente) {
		
		// What remains in this block is exactly the set of fields no overload takes as a
		// parameter; direct assignment after construction is the only way to change them.
		this.Emergenza          = false;
		this.ID_lavorazione     = 0;
		this.firmatario         = "";
		this.elenco_1           = "";
		this.elenco_2           = "";
		this.elenco_3           = "";
		this.elenco_4           = "";
		this.elenco_5           = "";
		this.manut_da_eseguire = 0;
		this.id_contatto_cliente=0;
		this.offline             = false;
		
		this.ID_Chiamata = ID_Chiamata;
		this.ID_Cliente = ID_Cliente;
		this.RagioneSociale = RagioneSociale;
		this.Icona = Icona;
		this.Coordinate = Coordinate;
		this.Note = Note;
		this.ID_Pianificazione = ID_Pianificazione;
		this.Stato = Stato;
		this.data_richiesta = Data_richiesta;
		this.data_inizio    = Data_inizio;
		this.data_fine      = Data_Fine;
		this.indirizzo      = Indirizzo;
		this.operatore      = Operatore;
		this.telefono       = Telefono;
		this.cellulare      = Cellulare;
		this.eMail          = eMail;
		this.ID_Dispositivo = ID_Dispositivo;
		this.Dispositivo    = Dispositivo;
		this.Data_prevista = Data_prevista;
		this.Commissione=Commissione;
		this.Manutenzione = Manutenzione;
		this.Pausa=Pausa;
		this.Reperibilita=Reperibilita;
		this.Richiedente = Richiedente;
		this.Ordine_Cliente = Ordine_Cliente;
		this.Priorita = Priorita;
		
		this.Flag_Alternativo = Flag_Alternativo;
		this.Indirizzo_Alternativo = Indirizzo_Alternativo;
		this.Coordinate_Alternative = Coordinate_Alternative;
		
		this.Descrizione_Intervento = Descrizione_Intervento;
		this.Tipo=Tipo;
		this.Problemi_Pagamento = Problemi_Pagamento;
		this.Note_Aggiuntive = Note_Aggiuntive;
		this.Destinatari_mail = Destinatari_mail;
		this.addebitare=addebitare;
		this.risolutivo=risolutivo;
		this.pasto=pasto;
		this.pernottamento=pernottamento;
		this.garanzia=garanzia;
		this.preventivo=preventivo;
		this.report_stampato = report_stampato;
		this.persona_riferimento = persona_riferimento;
		this.priorita_desc = priorita_desc;
		this.economia = economia;
		this.pronto_intervento = pronto_intervento;
		this.inutile = inutile;
		this.flag_1 = flag_1;
		this.flag_2 = flag_2;
		this.flag_3 = flag_3;
		this.flag_4 = flag_4;
		this.flag_5 = flag_5;
		this.testo_1 = testo_1;
		this.testo_2 = testo_2;
		this.testo_3 = testo_3;
		this.testo_4 = testo_4;
		this.testo_5 = testo_5;		
		// Only this overload fills id_rapportino; every shorter one leaves it at 0, because it is
		// missing from their default blocks too.
		this.id_rapportino = id_rapportino;
		this.mancato_intervento = mancato_intervento;
		this.id_tipo_cliente = id_tipo_cliente;

	}
}
