/*
 * Serializable pairing of an int ID_Fornitore with a Gruppo string, both set by the only
 * constructor.
 */
package it.torrilia.type;

import java.io.Serializable;

public class InspectorCC_Gruppi implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID_Fornitore;
	public String Gruppo;
	
	public InspectorCC_Gruppi(int idFornitore, String gruppo) {
		this.ID_Fornitore = idFornitore;
		this.Gruppo = gruppo;
	}
}
