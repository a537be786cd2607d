/*
 * Serializable record of an int ID with Descrizione and Sigla strings, all from the one
 * constructor.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Negozio implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public String Descrizione;
	public String Sigla;
	
	public Negozio(int ID, String Descrizione, String Sigla) {
		this.ID = ID;
		this.Descrizione = Descrizione;
		this.Sigla = Sigla;
	}
}
