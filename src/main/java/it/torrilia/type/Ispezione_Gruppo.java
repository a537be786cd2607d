/*
 * Holds an ID, a Descrizione and a list of Ispezione_Negozio; the constructor stores its Gruppo
 * argument as Descrizione and keeps the list reference as given.
 */
package it.torrilia.type;

import java.io.Serializable;
import java.util.ArrayList;

public class Ispezione_Gruppo implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public String Descrizione;
	public ArrayList<Ispezione_Negozio> Negozi;
	
	public Ispezione_Gruppo(int ID, String Gruppo, ArrayList<Ispezione_Negozio> Negozi) {
		this.ID = ID;
		this.Descrizione = Gruppo;
		this.Negozi = Negozi;
	}
}
