/*
 * Serializable record of two strings, two boolean flags and an ID_Macchina, copied unchanged by
 * one constructor; Abilitato and Censimento are independent, so any combination of the two can be
 * stored.
 */
package it.torrilia.type;

import java.io.Serializable;

public class MACCHINE_CLIENTI_OPZIONI implements Serializable {
	private static final long serialVersionUID = 1L;
	public String Descrizione_Campo;
	public String Label;
	public boolean Abilitato;
	public boolean Censimento;
	public int ID_Macchina;
	
	public MACCHINE_CLIENTI_OPZIONI(String Descrizione_Campo, String Label, boolean Abilitato, boolean Censimento, int ID_Macchina) {
		this.Descrizione_Campo = Descrizione_Campo;
		this.Label = Label;
		this.Abilitato = Abilitato;
		this.Censimento = Censimento;
		this.ID_Macchina = ID_Macchina;
	}
}
