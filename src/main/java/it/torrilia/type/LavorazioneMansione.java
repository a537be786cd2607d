/*
 * Serializable triple of int ids joining an ID_Lavorazione to an ID_Mansione under its own ID, set
 * only by the constructor.
 */
package it.torrilia.type;

import java.io.Serializable;

public class LavorazioneMansione implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public int ID_Lavorazione;
	public int ID_Mansione;
	
	public LavorazioneMansione(int ID, int ID_Lavorazione, int ID_Mansione) {
		this.ID = ID;
		this.ID_Lavorazione = ID_Lavorazione;
		this.ID_Mansione = ID_Mansione;
	}
}
