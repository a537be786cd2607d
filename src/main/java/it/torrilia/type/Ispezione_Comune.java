/*
 * Groups a Descrizione with an ArrayList of Ispezione_Via; the constructor stores the list
 * reference itself, so later changes to that list show through this object.
 */
package it.torrilia.type;

import java.io.Serializable;
import java.util.ArrayList;

public class Ispezione_Comune implements Serializable {
	private static final long serialVersionUID = 1L;
	public String Descrizione;
	public ArrayList<Ispezione_Via> Ispezioni;
	
	public Ispezione_Comune(String Descrizione, ArrayList<Ispezione_Via> Ispezioni) {
		this.Descrizione = Descrizione;
		this.Ispezioni = Ispezioni;
	}
}
