/*
 * Serializable flat record of nineteen public fields, set by one constructor whose parameters
 * follow the field order exactly, with no defaults or checks.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Ispezione_Via implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID_ISPEZIONE;
	public int ID_CAMPAGNA;
	public String VIA_PARTENZA;
	public String COMUNE;
	public String PROVINCIA;
	public String ISTAT;
	public String DESCRIZIONE_ZONA;
	public String CARTINA_ZONA;
	/**
	 * DATAORA_INIZIO and the CC_ date-time values are plain Strings, so no parsing or time-zone
	 * handling happens in this class.
	 */
	public String DATAORA_INIZIO;
	/**
	 * STATO and CC_STATO are separate ints; nothing here keeps the CC_-prefixed fields in step
	 * with the base ones.
	 */
	public int STATO;
	public int CC_STATO;
	public String CC_DATAORA_INIZIO;
	public String CC_DATAORA_FINE;
	public String CC_ID_DISPOSITIVO;
	public int CC_CONSEGNATI;
	public boolean CC_CONTROLLO;
	public String GRUPPO;
	/**
	 * SEQUENZA is stored as given; ordering several records by it is left to whatever code sorts
	 * them.
	 */
	public int SEQUENZA;
	public String VERSIONE_VOLANTINO;
	
	public Ispezione_Via(int ID_ISPEZIONE, int ID_CAMPAGNA, String VIA_PARTENZA, String COMUNE, 
			String PROVINCIA, String ISTAT, String DESCRIZIONE_ZONA,String CARTINA_ZONA, String DATAORA_INIZIO,
			int STATO,int CC_STATO, String CC_DATAORA_INIZIO, String CC_DATAORA_FINE, String CC_ID_DISPOSITIVO,
			int CC_CONSEGNATI, boolean CC_CONTROLLO, String GRUPPO, int SEQUENZA, String VERSIONE_VOLANTINO) {
		this.ID_ISPEZIONE = ID_ISPEZIONE;
		this.ID_CAMPAGNA = ID_CAMPAGNA;
		this.VIA_PARTENZA = VIA_PARTENZA;
		this.COMUNE = COMUNE;
		this.PROVINCIA = PROVINCIA;
		this.ISTAT = ISTAT;
		this.DESCRIZIONE_ZONA = DESCRIZIONE_ZONA;
		this.CARTINA_ZONA = CARTINA_ZONA;
		this.DATAORA_INIZIO = DATAORA_INIZIO;
		this.STATO = STATO;
		this.CC_STATO = CC_STATO;
		this.CC_DATAORA_INIZIO = CC_DATAORA_INIZIO;
		this.CC_DATAORA_FINE = CC_DATAORA_FINE;
		this.CC_ID_DISPOSITIVO = CC_ID_DISPOSITIVO;
		this.CC_CONSEGNATI = CC_CONSEGNATI;
		this.CC_CONTROLLO = CC_CONTROLLO;
		this.GRUPPO = GRUPPO;
		this.SEQUENZA = SEQUENZA;
		this.VERSIONE_VOLANTINO = VERSIONE_VOLANTINO;
	}
}
