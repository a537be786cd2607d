/*
 * Serializable triple of an int ID, a Ragione_Sociale and an Indirizzo string; the constructor's
 * ragioneSociale parameter fills Ragione_Sociale.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Fornitore implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public String Ragione_Sociale;
	public String Indirizzo;

	public Fornitore(int id, String ragioneSociale, String indirizzo) {
		ID = id;
		Ragione_Sociale = ragioneSociale;
		Indirizzo = indirizzo;
	}
	
}
