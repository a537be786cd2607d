/*
 * Serializable ID and Descrizione pair set only by its constructor.
 */
package it.torrilia.type;

import java.io.Serializable;

public class NonConformita implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public String Descrizione;
	
	public NonConformita(int ID, String Descrizione) {
		this.ID = ID;
		this.Descrizione = Descrizione;
	}
}
