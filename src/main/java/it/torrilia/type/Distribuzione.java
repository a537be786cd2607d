/*
 * Serializable record whose constructor copies three ints and five Strings into public fields;
 * Data_Inizio and Data_Fine stay Strings, so any ordering check between them is left to callers.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Distribuzione implements Serializable {
    private static final long serialVersionUID = 1L;
	public int ID;
	public String Modello;
	public String Descrizione;
	public String Note;
	public String Data_Inizio;
	public String Data_Fine;
	public int ID_Insegna;
	public int ID_Committente;

	public Distribuzione(int id, String modello, String descrizione, String note, String data_Inizio, String data_Fine, int id_insegna, int id_committente) {
		ID = id;
		Modello = modello;
		Descrizione = descrizione;
		Note = note;
		Data_Inizio = data_Inizio;
		Data_Fine = data_Fine;
		ID_Insegna = id_insegna;
		ID_Committente = id_committente;
	}
}
