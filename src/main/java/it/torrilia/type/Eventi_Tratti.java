/*
 * Serializable pair of id-and-description couples, ID with Descrizione and ID_2 with
 * Descrizione_2, all copied as given by the constructor.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Eventi_Tratti implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public String Descrizione;
	public int ID_2;
	public String Descrizione_2;

	public Eventi_Tratti(int id, String descrizione, int id_2, String descrizione_2) {
		ID = id;
		Descrizione = descrizione;
		ID_2 = id_2;
		Descrizione_2 = descrizione_2;
	}
}
