/*
 * Serializable ID and description pair with a selection flag and a counter that start at false and
 * 0.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Committente implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public boolean Selezionato = false;
	public int Consegne = 0;
	public int ID;
	public String Descrizione;
	
	public Committente (int ID, String Descrizione) {
		this.ID = ID;
		this.Descrizione=Descrizione;
	}
}
