/*
 * Serializable pair of an int ID and a Mansione string, both set by the single constructor.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Mansione implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public String Mansione;
	
	public Mansione(int ID, String Mansione) {
		this.ID = ID;
		this.Mansione = Mansione;
	}
}
