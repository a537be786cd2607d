/*
 * Serializable holder for three strings, all set only through the single constructor and left as
 * public mutable fields afterwards.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Consegna implements Serializable {
	private static final long serialVersionUID = 1L;
	public String Dataora;
	public String Coordinate;
	public String Descrizione;
	
	public Consegna(String dataora, String coordinate, String descrizione) {
		Dataora = dataora;
		Coordinate = coordinate;
		Descrizione = descrizione;
	}

}
