/*
 * Serializable triple linking a report ID to a model ID with a description, set through its only
 * constructor and stored as given without checks.
 */
package it.torrilia.type;

import java.io.Serializable;

public class ChiamateRapportini implements Serializable {

	private static final long serialVersionUID = 1L;
	public int ID_Rapportino;
	public int ID_Modello;
	public String Descrizione;
	
	public ChiamateRapportini(int ID_Rapportino, 
			int ID_Modello, 
			String Descrizione) {
		
		this.ID_Rapportino = ID_Rapportino;
		this.ID_Modello = ID_Modello;
		this.Descrizione = Descrizione;
	}
}
