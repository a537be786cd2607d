/*
 * Serializable customer record with an ID, seven text fields and two int codes, filled in one
 * positional constructor call.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Cliente implements Serializable {

	private static final long serialVersionUID = 1L;
	public int ID;
	public String Ragione_Sociale, Indirizzo, Coordinate, Telefono, Cellulare, eMail, Note;
	public int Tipo, ID_Rapportino;
	
	/**
	 * The parameter order differs from the declaration order: Tipo and ID_Rapportino come between
	 * eMail and Note.
	 */
	public Cliente (int ID, 
			String Ragione_Sociale, 
			String Indirizzo, 
			String Coordinate, 
			String Telefono, 
			String Cellulare, 
			String eMail, 
			int Tipo, 
			int ID_Rapportino,
			String Note) {
		
		this.ID = ID;
		this.Ragione_Sociale = Ragione_Sociale;
		this.Indirizzo = Indirizzo;
		this.Coordinate = Coordinate;
		this.Telefono = Telefono;
		this.Cellulare = Cellulare;
		this.eMail = eMail;
		this.Tipo = Tipo;
		this.ID_Rapportino = ID_Rapportino;
		this.Note = Note;
		
	}
	
}
