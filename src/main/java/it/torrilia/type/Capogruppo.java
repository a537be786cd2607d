/*
 * Serializable ID and description pair, filled through its single constructor, whose public fields
 * stay writable afterwards.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Capogruppo implements Serializable {

	private static final long serialVersionUID = 1L;
	public int ID;
	public String Descrizione;
	
	public Capogruppo (int ID, String Descrizione) {
		this.ID = ID;
		this.Descrizione = Descrizione;
	}
	
}
