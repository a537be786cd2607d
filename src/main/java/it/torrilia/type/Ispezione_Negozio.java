/*
 * Serializable record of two ints, two strings and a boolean, set by one constructor.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Ispezione_Negozio implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public String Descrizione;
	public String Sigla;
	public boolean Gruppo;
	public int ID_Aggregazione;
	
	/**
	 * Parameters put ID_Aggregazione before the boolean Gruppo, the reverse of the field
	 * declarations; positional callers must follow this order.
	 */
	public Ispezione_Negozio(int ID, String Descrizione, String Sigla, int ID_Aggregazione, boolean Gruppo) {
		this.ID = ID;
		this.Descrizione = Descrizione;
		this.Sigla = Sigla;
		this.Gruppo = Gruppo;
		this.ID_Aggregazione = ID_Aggregazione;
	}
}
