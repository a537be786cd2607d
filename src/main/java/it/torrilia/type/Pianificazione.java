/*
 * Serializable record of an ID, two date strings and Note; the three-argument constructor sets
 * Note to "", while the four-argument one stores the given Note as passed.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Pianificazione implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID_Pianificazione;
	public String Data_inserimento;
	public String Data_prevista;
	public String Note;
	
	public Pianificazione(int ID_Pianificazione, String Data_inserimento, String Data_prevista) {
		this.Note = "";
		this.ID_Pianificazione = ID_Pianificazione;
		this.Data_inserimento = Data_inserimento;
		this.Data_prevista = Data_prevista;
	}
	
	public Pianificazione(int ID_Pianificazione, String Data_inserimento, String Data_prevista, String Note) {
		this.ID_Pianificazione = ID_Pianificazione;
		this.Data_inserimento = Data_inserimento;
		this.Data_prevista = Data_prevista;
		this.Note = Note;
	}
}
