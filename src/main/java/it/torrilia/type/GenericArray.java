/*
 * Serializable pairing of an int ID with a Descrizione string, both set once by the constructor.
 */
package it.torrilia.type;

import java.io.Serializable;

public class GenericArray implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public String Descrizione;

	public GenericArray(int id, String descrizione) {
		ID = id;
		Descrizione = descrizione;
	}
}
