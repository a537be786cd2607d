/*
 * Serializable id and descrizione pair; the constructor takes an int id, which widens to the long
 * ID field.
 */
package it.torrilia.type;

import java.io.Serializable;

public class InspectorCC_Motivazione implements Serializable {
	private static final long serialVersionUID = 1L;
	public long ID;
	public String Descrizione;
	
	public InspectorCC_Motivazione(int id, String descrizione) {
		this.ID = id;
		this.Descrizione = descrizione;
	}
}
