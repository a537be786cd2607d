/*
 * Serializable record of an int ID_Evento, five strings and a boolean, all set by one constructor
 * that copies each argument.
 */
package it.torrilia.type;

import java.io.Serializable;

public class InspectorCC_Non_Conformita implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID_Evento;
	public String Coordinate;
	public String Indirizzo;
	public String Descrizione;
	/**
	 * DataOra is a String, so ordering or comparing entries by it depends on the text layout
	 * callers choose.
	 */
	public String DataOra;
	public String Motivazione;
	public boolean Chiusa;

	public InspectorCC_Non_Conformita(int ID_Evento, String Coordinate, String Indirizzo, String Descrizione, String DataOra, String Motivazione, boolean Chiusa) {
		this.ID_Evento = ID_Evento;
		this.Coordinate = Coordinate;
		this.Indirizzo = Indirizzo;
		this.Descrizione = Descrizione;
		this.DataOra = DataOra;
		this.Motivazione = Motivazione;
		this.Chiusa = Chiusa;
	}
}
