/*
 * Serializable record of an ID, an int Stato and five strings, with Data_programmata kept as
 * unparsed text; the single constructor copies every argument as given.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Manutenzione implements Serializable {
	private static final long serialVersionUID = 1L;

	public int ID;
	public String Descrizione;
	public String Note;
	public String Ricambi;
	public int Stato;
	public String Data_programmata;
	public String Descrizione_tipo;
	
	public Manutenzione(int ID, String Descrizione, String Note, String Ricambi, int Stato, String Data_programmata, String Descrizione_tipo) {
		this.ID = ID;
		this.Descrizione = Descrizione;
		this.Note = Note;
		this.Ricambi = Ricambi;
		this.Stato = Stato;
		this.Data_programmata = Data_programmata;
		this.Descrizione_tipo = Descrizione_tipo;
	}
}
